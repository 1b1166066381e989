/*
 * Renders the channel feed screen from the state flows of MainViewModel. It switches between a
 * not-connected notice, a loading spinner, an error with retry, and a scrollable message list. Two
 * effects drive loading: the first asks for tabs once connected while none are known, and the
 * second asks for the selected tab's messages when connected, tabs exist and the list is empty.
 * The header is a scrollable tab row for two or more tabs, a plain title for one, or the channel
 * name when there are none. The chosen tab is kept locally as an index into the tabs, and tab
 * clicks, retry and refresh pass that tab's id back to the view model; MessageCard formats each
 * message's timestamp and view count through formatViews.
 */
package com.brivatix.vpndnsandroidclient.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivatix.vpndnsandroidclient.models.enums.ConnectionStatus
import com.brivatix.vpndnsandroidclient.services.ChannelReaderService
import com.brivatix.vpndnsandroidclient.ui.theme.VpnBackground
import com.brivatix.vpndnsandroidclient.ui.theme.VpnConnecting
import com.brivatix.vpndnsandroidclient.ui.theme.VpnDisconnected
import com.brivatix.vpndnsandroidclient.ui.theme.VpnPrimary
import com.brivatix.vpndnsandroidclient.ui.theme.VpnSurface
import com.brivatix.vpndnsandroidclient.ui.theme.VpnTextPrimary
import com.brivatix.vpndnsandroidclient.ui.theme.VpnTextSecondary
import com.brivatix.vpndnsandroidclient.ui.viewmodel.MainViewModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun ChannelScreen(viewModel: MainViewModel) {
    val status by viewModel.status.collectAsState()
    val messages by viewModel.channelMessages.collectAsState()
    val loading by viewModel.channelLoading.collectAsState()
    val hasMore by viewModel.channelHasMore.collectAsState()
    val channelName by viewModel.channelName.collectAsState()
    val error by viewModel.channelError.collectAsState()
    val tabs by viewModel.channelTabs.collectAsState()
    // The selected index lives only in this composable's remembered state, not in the view model,
    // so it starts at 0 whenever the screen enters composition again.
    var selectedTab by remember { mutableIntStateOf(0) }

    // Load tabs once connected, then messages of the selected tab
    LaunchedEffect(status) {
        // The effect is keyed only on status, so it reads tabs at the moment status changes; the
        // isEmpty guard means a reconnect does not reload tabs that are already held.
        if (status == ConnectionStatus.Connected && tabs.isEmpty()) {
            viewModel.loadChannelTabs()
        }
    }
    // This restarts on any change of status, selectedTab or tabs, but the messages.isEmpty() guard
    // makes it fetch only when nothing is shown. Tab clicks therefore fetch on their own, and
    // getOrNull yields null, skipping the fetch, when the index is past the end of tabs.
    LaunchedEffect(status, selectedTab, tabs) {
        if (status == ConnectionStatus.Connected && tabs.isNotEmpty()) {
            val tabId = tabs.getOrNull(selectedTab)?.id
            if (tabId != null && messages.isEmpty()) {
                viewModel.refreshChannelMessages(tabId)
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(VpnBackground)
    ) {
        // Tab bar at the top, scrollable
        if (tabs.size > 1) {
            // The index is clamped into the tab range, so a stale selectedTab of 3 with two tabs
            // highlights index 1 instead of failing.
            ScrollableTabRow(
                selectedTabIndex = selectedTab.coerceIn(0, (tabs.size - 1).coerceAtLeast(0)),
                containerColor = VpnSurface,
                contentColor = VpnTextPrimary,
                edgePadding = 8.dp
            ) {
                tabs.forEachIndexed { index, tab ->
                    Tab(
                        selected = selectedTab == index,
                        onClick = {
                            if (selectedTab != index) {
                                selectedTab = index
                                viewModel.refreshChannelMessages(tab.id)
                            }
                        },
                        text = {
                            Text(
                                tab.title,
                                fontSize = 13.sp,
                                fontWeight = if (selectedTab == index) FontWeight.Bold else FontWeight.Normal,
                                maxLines = 1
                            )
                        }
                    )
                }
            }
        } else if (tabs.size == 1) {
            // Single tab — show its title
            Spacer(Modifier.height(12.dp))
            Text(
                tabs[0].title,
                color = VpnTextPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
            )
        } else {
            Spacer(Modifier.height(12.dp))
            // With no tabs, the title falls back to the literal "Channel" when the view model's
            // name is empty.
            Text(
                channelName.ifEmpty { "Channel" },
                color = VpnTextPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
            )
        }

        // Content area with horizontal padding
        Column(modifier = Modifier.padding(horizontal = 12.dp)) {

        // Branch order matters: being disconnected hides everything else, and the loading and
        // error screens take over only while no messages are held. Once messages exist, loading
        // shows inline in the refresh header and errors are not displayed at all.
        when {
            status != ConnectionStatus.Connected -> {
                // Not connected
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("\ud83d\udd0c", fontSize = 48.sp)
                        Spacer(Modifier.height(16.dp))
                        Text("Connect VPN to view channel", color = VpnTextSecondary, fontSize = 16.sp)
                    }
                }
            }
            loading && messages.isEmpty() -> {
                // Loading
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = VpnPrimary)
                        Spacer(Modifier.height(12.dp))
                        Text("Loading...", color = VpnTextSecondary)
                    }
                }
            }
            error != null && messages.isEmpty() -> {
                // Error
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("\u26a0\ufe0f", fontSize = 48.sp)
                        Spacer(Modifier.height(12.dp))
                        // error is a delegated property and cannot be smart-cast after the null
                        // check, so an elvis fallback supplies a non-null String.
                        Text(
                            error ?: "",
                            color = VpnDisconnected,
                            fontSize = 14.sp
                        )
                        Spacer(Modifier.height(16.dp))
                        // Retry sends the selected tab's id, or null when there is no tab at that
                        // index, such as when no tabs have loaded.
                        Button(
                            onClick = { viewModel.refreshChannelMessages(tabs.getOrNull(selectedTab)?.id) },
                            colors = ButtonDefaults.buttonColors(containerColor = VpnPrimary)
                        ) {
                            Text("Retry")
                        }
                    }
                }
            }
            else -> {
                // Messages list
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Refresh button header
                    item {
                        // This header is the list's first item. It is disabled while loading, so a
                        // second refresh cannot start from here until the loading flag clears.
                        TextButton(
                            onClick = { viewModel.refreshChannelMessages(tabs.getOrNull(selectedTab)?.id) },
                            enabled = !loading,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            if (loading) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    color = VpnPrimary,
                                    strokeWidth = 2.dp
                                )
                                Spacer(Modifier.width(8.dp))
                            }
                            Text(
                                if (loading) "Refreshing..." else "\u21bb Refresh",
                                color = VpnPrimary,
                                fontSize = 13.sp
                            )
                        }
                    }

                    // Items are keyed by message id so their identity stays stable across
                    // refreshes and appended pages; LazyColumn rejects two items with the same
                    // key.
                    items(messages, key = { it.id }) { msg ->
                        MessageCard(msg)
                    }

                    // The Load More footer is added only while the view model reports more pages,
                    // and it too is disabled during loading.
                    if (hasMore) {
                        item {
                            TextButton(
                                onClick = { viewModel.loadMoreChannelMessages() },
                                enabled = !loading,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 8.dp)
                            ) {
                                Text(
                                    if (loading) "Loading..." else "Load More \u2193",
                                    color = VpnConnecting,
                                    fontSize = 14.sp
                                )
                            }
                        }
                    }

                    // Bottom spacer
                    item { Spacer(Modifier.height(100.dp)) }
                }
            }
        }
        } // end of padded content column
    }
}

@Composable
private fun MessageCard(message: ChannelReaderService.ChannelMessage) {
    // The formatter is remembered per card, so it is built once rather than on every
    // recomposition, and it uses the device's default locale for the pattern.
    val dateFormat = remember { SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()) }
    // message.date is treated as seconds and scaled to the milliseconds Date expects; the Long
    // literal makes the product a Long. For example, 1_700_000_000 becomes 1_700_000_000_000. The
    // formatting runs even for messages whose empty text makes the card return without drawing.
    val timeStr = dateFormat.format(Date(message.date * 1000L))

    // Skip empty messages
    if (message.text.isEmpty()) return

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = VpnSurface)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            // Header: timestamp + views
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    timeStr,
                    color = VpnTextSecondary,
                    fontSize = 11.sp
                )
                // The views label is omitted when the count is zero or negative.
                if (message.views > 0) {
                    Text(
                        "\ud83d\udc41 ${formatViews(message.views)}",
                        color = VpnTextSecondary,
                        fontSize = 11.sp
                    )
                }
            }

            Spacer(Modifier.height(6.dp))

            // Message text — direction taken from content, RTL by default
            Text(
                text = message.text,
                color = VpnTextPrimary,
                fontSize = 14.sp,
                lineHeight = 22.sp,
                style = LocalTextStyle.current.copy(textDirection = TextDirection.ContentOrRtl)
            )
        }
    }
}

/**
 * The number is scaled to one decimal with a suffix, and the decimal separator follows the default
 * locale. For example, 2_500_000 gives "2.5M", 1_234 gives "1.2K", and 999 stays "999".
 */
private fun formatViews(views: Int): String = when {
    views >= 1_000_000 -> "%.1fM".format(views / 1_000_000.0)
    views >= 1_000 -> "%.1fK".format(views / 1_000.0)
    else -> views.toString()
}
