/*
 * Picks a Material 3 color scheme and wraps the content in MaterialTheme with that scheme and the
 * app Typography. Wallpaper-based dynamic schemes are used only when the caller opts in and the
 * device runs Android 12 (API level S) or newer. Otherwise the fixed scheme built from the app
 * palette applies, whatever the dark flag says.
 */
package com.brivatix.vpndnsandroidclient.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

private val VpnDarkColorScheme = darkColorScheme(
    primary = VpnPrimary,
    onPrimary = VpnTextOnPrimary,
    primaryContainer = VpnPrimaryDark,
    secondary = VpnSecondary,
    onSecondary = VpnTextOnPrimary,
    secondaryContainer = VpnSecondaryDark,
    background = VpnBackground,
    onBackground = VpnTextPrimary,
    surface = VpnSurface,
    onSurface = VpnTextPrimary,
    surfaceVariant = VpnSurfaceVariant,
    onSurfaceVariant = VpnTextSecondary,
    error = VpnError,
    onError = VpnTextPrimary
)

private val VpnLightColorScheme: ColorScheme = darkColorScheme(
    primary = VpnPrimaryDark,
    onPrimary = VpnTextOnPrimary,
    primaryContainer = VpnPrimary,
    secondary = VpnSecondaryDark,
    onSecondary = VpnTextOnPrimary,
    background = VpnBackground,
    onBackground = VpnTextPrimary,
    surface = VpnSurface,
    onSurface = VpnTextPrimary,
    surfaceVariant = VpnSurfaceVariant,
    onSurfaceVariant = VpnTextSecondary,
    error = VpnError,
    onError = VpnTextPrimary
)

@Composable
fun VPNDNSAndroidClientTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // The dynamic check comes first, so on supported devices it overrides the palette, and
    // darkTheme then only chooses between the dynamic dark and light variants.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> VpnDarkColorScheme
        else -> VpnDarkColorScheme  // Default to dark mode
    }

    // Everything composed inside content reads these values through MaterialTheme, so this call
    // must wrap the screens.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
