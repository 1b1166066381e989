/*
 * Connection states; the dashboard shows each name verbatim as its label.
 */
package com.brivatix.vpndnsandroidclient.models.enums

enum class ConnectionStatus { Disconnected, Connecting, Connected }
