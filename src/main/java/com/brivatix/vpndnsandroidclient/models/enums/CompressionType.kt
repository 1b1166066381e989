/*
 * Names the two compression choices: none or Zlib.
 */
package com.brivatix.vpndnsandroidclient.models.enums

enum class CompressionType { None, Zlib }
