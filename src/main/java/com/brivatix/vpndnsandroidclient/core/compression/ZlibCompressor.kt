/*
 * Compresses with raw deflate, which has no zlib header or checksum, so the decompressing side
 * must also use the nowrap setting. compress returns deflated bytes tagged with type 3 only when
 * they are strictly shorter than the input; otherwise it returns the original array with type 0.
 * decompress counts as a success only when the inflater reaches the end of the deflate stream.
 */
package com.brivatix.vpndnsandroidclient.core.compression

import java.io.ByteArrayOutputStream
import java.util.zip.Deflater
import java.util.zip.Inflater

class ZlibCompressor : ICompressionProvider {
    override val compressionType: Int = 3

    override fun compress(data: ByteArray, minSize: Int): CompressionResult {
        // Inputs of minSize bytes or fewer are never compressed; with the default of 100, a
        // 100-byte payload comes back unchanged.
        if (data.isEmpty() || data.size <= minSize) {
            return CompressionResult(data, 0)
        }

        return try {
            val deflater = Deflater(Deflater.BEST_SPEED, true) // Use raw deflate, no header
            deflater.setInput(data)
            deflater.finish()

            val outputStream = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            // Drains output in 1 KB chunks; the finish() call above is what lets finished()
            // eventually turn true.
            while (!deflater.finished()) {
                val count = deflater.deflate(buffer)
                outputStream.write(buffer, 0, count)
            }
            deflater.end()

            val compressed = outputStream.toByteArray()

            // compression is worth it only if compressed size is smaller than original
            if (compressed.size < data.size) {
                CompressionResult(compressed, compressionType)
            } else {
                CompressionResult(data, 0)
            }
        } catch (e: Exception) {
            // Any exception falls back to the uncompressed input with type 0, so callers never see
            // a failure from compress.
            CompressionResult(data, 0)
        }
    }

    override fun decompress(data: ByteArray): DecompressionResult {
        if (data.isEmpty()) {
            return DecompressionResult(data, true)
        }

        val inflater = Inflater(true) // raw deflate
        return try {
            inflater.setInput(data)

            val outputStream = ByteArrayOutputStream()
            val buffer = ByteArray(1024)

            while (!inflater.finished()) {
                val count = inflater.inflate(buffer)
                // A zero count means the inflater needs more input or a dictionary, so the loop
                // stops here instead of spinning forever.
                if (count == 0) {
                    break
                }
                outputStream.write(buffer, 0, count)
            }
            // A stream that runs out of input before its end is incomplete, not a success.
            DecompressionResult(outputStream.toByteArray(), inflater.finished())
        } catch (e: Exception) {
            // Corrupt input makes inflate throw, which is reported as an empty, failed result.
            DecompressionResult(ByteArray(0), false)
        } finally {
            // Releases the inflater's native memory on every path.
            inflater.end()
        }
    }
}
