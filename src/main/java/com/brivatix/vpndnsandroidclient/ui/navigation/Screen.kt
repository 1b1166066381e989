/*
 * Defines the closed set of app destinations, each object pairing a route string with the title
 * and Material icon shown for it; since the class is sealed, a `when` over Screen must cover all
 * six objects.
 */
package com.brivatix.vpndnsandroidclient.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

sealed class Screen(val route: String, val title: String, val icon: ImageVector) {
    /**
     * The title "Home" differs from the object name and route "dashboard", so display text comes
     * from title.
     */
    object Dashboard : Screen("dashboard", "Home", Icons.Default.Home)
    object Channel : Screen("channel", "Channel", Icons.Default.Favorite)
    object Resolvers : Screen("resolvers", "Resolvers", Icons.Default.List)
    object Logs : Screen("logs", "Logs", Icons.Default.Info)
    object Settings : Screen("settings", "Settings", Icons.Default.Settings)
    object Help : Screen("help", "Help", Icons.Default.Star)
}
