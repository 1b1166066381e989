/*
 * Holds log lines in memory as a StateFlow list, and every level method goes through add.
 */
package com.brivatix.vpndnsandroidclient.helpers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Collects the app's log lines, each stamped with its time and level, for the Logs screen.
 */
class LogService {
    private val _lines = MutableStateFlow<List<String>>(emptyList())
    val lines: StateFlow<List<String>> = _lines

    fun debug(message: String) = add("DEBUG", message)
    fun info(message: String) = add("INFO", message)
    fun warning(message: String) = add("WARN", message)
    fun error(message: String) = add("ERROR", message)

    private fun add(level: String, message: String) {
        // A new formatter is made for each call because SimpleDateFormat is not thread-safe.
        val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        // update retries its lambda until the swap succeeds, so concurrent adds are not lost, and
        // each add publishes a new list to collectors.
        _lines.update { it + "$time [$level] $message" }
    }
}
