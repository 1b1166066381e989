/*
 * Draws the home screen from four view-model flows collected as Compose state, so a new status,
 * MTU stage, hunt flag or live resolver list recomposes it. Buttons call straight back into
 * MainViewModel, and help icons pass a section key to onHelp. Connection status drives the most:
 * the button's label, color and action, the proxy row, and whether the resolver list exists at
 * all. HomeCard gives the cards one shape, and LiveResolverCard draws a single resolver row.
 */
package com.brivatix.vpndnsandroidclient.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivatix.vpndnsandroidclient.models.display.ResolverInfoItem
import com.brivatix.vpndnsandroidclient.models.enums.ConnectionStatus
import com.brivatix.vpndnsandroidclient.ui.theme.VpnCardBackground
import com.brivatix.vpndnsandroidclient.ui.theme.VpnConnected
import com.brivatix.vpndnsandroidclient.ui.theme.VpnConnecting
import com.brivatix.vpndnsandroidclient.ui.theme.VpnDisconnected
import com.brivatix.vpndnsandroidclient.ui.theme.VpnPrimary
import com.brivatix.vpndnsandroidclient.ui.theme.VpnTextSecondary
import com.brivatix.vpndnsandroidclient.ui.viewmodel.MainViewModel

/**
 * Home: connection status and button, the MTU card, the Telegram proxy link and, while connected,
 * the resolvers in use. onHelp opens Help at a HelpSections key.
 */
@Composable
fun DashboardScreen(viewModel: MainViewModel, onHelp: (String) -> Unit) {
    val status by viewModel.status.collectAsState()
    val stage by viewModel.mtuStage.collectAsState()
    val huntWaiting by viewModel.huntWaiting.collectAsState()
    val live by viewModel.liveResolvers.collectAsState()
    val clipboard = LocalClipboardManager.current
    // Only Disconnected counts here, so while Connecting the button already reads Disconnect and
    // calls disconnect().
    val disconnected = status == ConnectionStatus.Disconnected
    // Exhaustive over ConnectionStatus, so a new state will not compile until it gets a color
    // here.
    val statusColor = when (status) {
        ConnectionStatus.Connected -> VpnConnected
        ConnectionStatus.Connecting -> VpnConnecting
        ConnectionStatus.Disconnected -> VpnDisconnected
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            HomeCard(horizontalAlignment = Alignment.CenterHorizontally) {
                // Shows the enum name as it is, for example Connecting, so renaming a constant
                // changes the label.
                Text(status.name, color = statusColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = { if (disconnected) viewModel.connect() else viewModel.disconnect() },
                    colors = ButtonDefaults.buttonColors(containerColor = if (disconnected) VpnPrimary else VpnDisconnected)
                ) {
                    Text(if (disconnected) "Connect" else "Disconnect")
                }
                // The proxy row and its copy button exist only while Connected.
                if (status == ConnectionStatus.Connected) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("SOCKS5 ${MainViewModel.PROXY_HOST}:${MainViewModel.PROXY_PORT}", color = VpnTextSecondary, fontSize = 12.sp)
                        // Copies host:port without the SOCKS5 prefix shown in the text beside it.
                        IconButton(
                            onClick = { clipboard.setText(AnnotatedString("${MainViewModel.PROXY_HOST}:${MainViewModel.PROXY_PORT}")) },
                            content = copyIconContent
                        )
                    }
                }
            }
        }
        item {
            HomeCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The stage number comes from the mtuStage flow, so this line recomposes on
                    // every stage change.
                    Text("MTU  ·  Stage $stage", Modifier.weight(1f), Color.White, 14.sp, fontWeight = FontWeight.Bold)
                    // The key goes through MainApp, which stores it and switches to Help.
                    IconButton(onClick = { onHelp(HelpSections.ANTI_DPI) }, content = questionMarkLarge)
                }
                // These MTU figures are read from viewModel.mtu directly rather than collected
                // here, so this text is rebuilt whenever this item recomposes, for instance after
                // a stage change.
                Text(
                    "Upload ${viewModel.mtu.currentUploadMtu}  ·  Download ${viewModel.mtu.currentDownloadMtu}  ·  DNS ${viewModel.mtu.currentDnsTypeName}",
                    color = VpnTextSecondary,
                    fontSize = 12.sp
                )
                Row {
                    TextButton(onClick = viewModel::mtuDown, content = downButtonContent)
                    TextButton(onClick = viewModel::mtuUp, content = upButtonContent)
                    TextButton(onClick = viewModel::mtuReset, content = resetButtonContent)
                }
                // Shown only while huntWaiting is true; huntNext and huntCancel are the two ways
                // out of that wait that this card offers.
                if (huntWaiting) {
                    Text("No Telegram answer at this stage yet", color = VpnConnecting, fontSize = 12.sp)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Button(onClick = viewModel::huntNext, content = reconnectButtonContent)
                        TextButton(onClick = viewModel::huntCancel, content = cancelButtonContent)
                    }
                }
            }
        }
        // The Telegram proxy card is added whatever the status.
        item(content = telegramProxyCardItem)
        if (status == ConnectionStatus.Connected) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Resolvers in use", Modifier.weight(1f), Color.White, 14.sp, fontWeight = FontWeight.Bold)
                    IconButton(onClick = { onHelp(HelpSections.DEEP_SCAN) }, content = questionMarkSmall)
                }
            }
            // Each row is keyed by its ip, so rows keep their identity when the list reorders.
            // LazyColumn requires keys to be unique, so live must not hold the same ip twice.
            items(
                live.size,
                ResolverItemsKey({ (it as ResolverInfoItem).ip }, live),
                ResolverItemsContentType(ResolverItemsNullContentType, live)
            ) { ResolverItemsContent(live)(this, it) }
        }
    }
}

/**
 * Shared shell for the dashboard cards; the status card is the only caller here that overrides the
 * default Start alignment, to center its content.
 */
@Composable
private fun HomeCard(
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = VpnCardBackground)
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = horizontalAlignment) { content() }
    }
}

/**
 * One resolver in use, its dot and RTT coloured with the thresholds of ResolverItemContent.
 */
@Composable
fun LiveResolverCard(item: ResolverInfoItem) {
    val rtt = item.rttMs
    // Checked in order: null gives VpnTextSecondary, a negative value VpnDisconnected, under 200
    // ms VpnConnected, under 500 ms the literal ARGB color, and anything else VpnDisconnected. For
    // example, 150 gives VpnConnected, 350 the literal color, and 800 the same color as a timeout.
    val color = when {
        rtt == null -> VpnTextSecondary
        rtt < 0L -> VpnDisconnected
        rtt < 200L -> VpnConnected
        rtt < 500L -> Color(0xFFFF9800)
        else -> VpnDisconnected
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = VpnCardBackground)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(color))
            Spacer(Modifier.width(10.dp))
            Text(item.ip, Modifier.weight(1f), Color.White, 14.sp)
            // %.0f rounds to a whole percent, so 12.4 shows as loss 12%. String.format uses the
            // device's default locale, unlike LogService's fixed Locale.US, so the digits may
            // follow that locale.
            Text("loss ${"%.0f".format(item.lossPercent)}%", color = VpnTextSecondary, fontSize = 12.sp)
            Spacer(Modifier.width(8.dp))
            // Mirrors the color cases: null shows a dash, a negative value shows timeout, and
            // anything else shows the number with ms, for example 150ms.
            Text(if (rtt == null) "–" else if (rtt < 0L) "timeout" else "${rtt}ms", color = color, fontSize = 12.sp)
        }
    }
}
