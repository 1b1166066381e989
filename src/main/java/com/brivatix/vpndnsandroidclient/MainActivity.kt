/*
 * Starts the app: the activity obtains one MainViewModel and draws MainApp inside the app theme,
 * and every screen receives that same view model. MainApp keeps two pieces of remembered state:
 * the visible screen and an optional help section key. A bottom-bar tap sets the screen and clears
 * the key. The dashboard's help callback sets the key and then shows Help, which receives it.
 */
package com.brivatix.vpndnsandroidclient

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelProvider
import com.brivatix.vpndnsandroidclient.ui.navigation.Screen
import com.brivatix.vpndnsandroidclient.ui.screens.ChannelScreen
import com.brivatix.vpndnsandroidclient.ui.screens.DashboardScreen
import com.brivatix.vpndnsandroidclient.ui.screens.HelpScreen
import com.brivatix.vpndnsandroidclient.ui.screens.LogsScreen
import com.brivatix.vpndnsandroidclient.ui.screens.ResolversScreen
import com.brivatix.vpndnsandroidclient.ui.screens.SettingsScreen
import com.brivatix.vpndnsandroidclient.ui.theme.VPNDNSAndroidClientTheme
import com.brivatix.vpndnsandroidclient.ui.theme.VpnBackground
import com.brivatix.vpndnsandroidclient.ui.viewmodel.MainViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider scoped to the activity returns the same instance after a configuration
        // change such as rotation, so data held there outlives the recreated activity.
        val viewModel = ViewModelProvider(this)[MainViewModel::class.java]
        setContent {
            VPNDNSAndroidClientTheme {
                MainApp(viewModel)
            }
        }
    }
}

/**
 * The order of this list is the order of the tabs in the bottom bar.
 */
private val screens = listOf(Screen.Dashboard, Screen.Channel, Screen.Resolvers, Screen.Logs, Screen.Settings, Screen.Help)

@Composable
fun MainApp(viewModel: MainViewModel) {
    // Plain remember, not rememberSaveable, so after the activity is recreated the app opens on
    // Dashboard again with no help section.
    var current by remember { mutableStateOf<Screen>(Screen.Dashboard) }
    var helpSection by remember { mutableStateOf<String?>(null) }
    Scaffold(
        containerColor = VpnBackground,
        bottomBar = {
            NavigationBar {
                screens.forEach { screen ->
                    NavigationBarItem(
                        selected = current == screen,
                        onClick = {
                            current = screen
                            helpSection = null
                        },
                        icon = { Icon(screen.icon, contentDescription = null) },
                        label = { Text(screen.title) }
                    )
                }
            }
        }
    ) { padding ->
        Box(Modifier.padding(padding)) {
            // A screen added to the list above also needs a branch here before it can show
            // anything.
            when (current) {
                // The dashboard's callback passes a section key, which is stored before the switch
                // so Help opens at it; opening Help from its tab passes null instead.
                Screen.Dashboard -> DashboardScreen(viewModel) { section ->
                    helpSection = section
                    current = Screen.Help
                }
                Screen.Channel -> ChannelScreen(viewModel)
                Screen.Resolvers -> ResolversScreen(viewModel)
                Screen.Logs -> LogsScreen(viewModel)
                Screen.Settings -> SettingsScreen(viewModel)
                Screen.Help -> HelpScreen(viewModel, helpSection)
            }
        }
    }
}
