/*
 * Defines the app's fixed palette as opaque ARGB colors (the leading 0xFF is full alpha), grouped
 * by role; the theme turns these into a Material color scheme, and the status and resolver colors
 * can be used directly.
 */
package com.brivatix.vpndnsandroidclient.ui.theme

import androidx.compose.ui.graphics.Color

// Primary - Teal
val VpnPrimary = Color(0xFF00BFA5)
val VpnPrimaryDark = Color(0xFF00897B)
val VpnPrimaryLight = Color(0xFF64FFDA)

// Secondary - Blue
val VpnSecondary = Color(0xFF2196F3)
val VpnSecondaryDark = Color(0xFF1565C0)

// Background
val VpnBackground = Color(0xFF121212)
val VpnSurface = Color(0xFF1E1E2E)
val VpnSurfaceVariant = Color(0xFF2D2D3F)
val VpnCardBackground = Color(0xFF252540)

// Status colors
val VpnConnected = Color(0xFF4CAF50)
/**
 * VpnDisconnected and ResolverUnhealthy have the same value, so those two states look identical.
 */
val VpnDisconnected = Color(0xFFEF5350)
val VpnConnecting = Color(0xFFFFB74D)
val VpnError = Color(0xFFE53935)

// Text
val VpnTextPrimary = Color(0xFFF5F5F5)
val VpnTextSecondary = Color(0xFFBDBDBD)
val VpnTextOnPrimary = Color(0xFF000000)

// Resolver status
val ResolverHealthy = Color(0xFF66BB6A)
val ResolverUnhealthy = Color(0xFFEF5350)
val ResolverWarning = Color(0xFFFFCA28)
