package com.brivatix.vpndnsandroidclient.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivatix.vpndnsandroidclient.ui.theme.VpnCardBackground
import com.brivatix.vpndnsandroidclient.ui.theme.VpnConnecting
import com.brivatix.vpndnsandroidclient.ui.theme.VpnDisconnected
import com.brivatix.vpndnsandroidclient.ui.theme.VpnPrimary
import com.brivatix.vpndnsandroidclient.ui.theme.VpnTextSecondary

// Shared, state-free composable content used by the resolvers screen.
object ResolversScreenContent {
    /**
     * Each value here is created once and shared by every composition, so any text or color that
     * has to follow state cannot live in this object. Unlike the other Cancel labels, this one is
     * red and 12sp.
     */
    internal val cancelWorkLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
            color = VpnDisconnected,
            fontSize = 12.sp,
        )
    }

    internal val addResolverPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Add resolver IP",
        )
    }

    internal val addIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Add",
        )
    }

    /**
     * Search is reused here, so only contentDescription tells this action apart from the Scan
     * entries.
     */
    internal val deepTestIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = "Deep Test",
        )
    }

    internal val testingPhasesContent: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The color is a fixed ARGB literal rather than a theme value, so it does not change
            // with the theme. The 16dp size with a 2dp stroke keeps the spinner in line with the
            // 12sp text.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color(0xFF00BCD4),
                strokeWidth = 2.dp,
            )
            Text(
                text = "Testing phases...",
                color = VpnTextSecondary,
                fontSize = 12.sp,
            )
        }
    }

    /**
     * The nested value is read only when this card is composed, after the object has finished
     * initialising, so declaring it later is fine. Reading it outside the lambda body, in this
     * property's own initializer, would get null.
     */
    internal val noResolversItem: @Composable LazyItemScope.() -> Unit = {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = VpnCardBackground),
            content = noResolversContent
        )
    }

    /**
     * The "\n" splits the message into two lines inside the card's 16dp padding.
     */
    internal val noResolversContent: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "No resolvers configured.\nUse Import or Scan to add resolvers.",
            modifier = Modifier.padding(16.dp),
            color = VpnTextSecondary,
            fontSize = 14.sp,
        )
    }

    internal val pingAllIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = "Ping",
            modifier = Modifier.size(18.dp),
            tint = VpnPrimary,
        )
    }

    internal val clearAllIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Remove",
            modifier = Modifier.size(18.dp),
            tint = VpnDisconnected,
        )
    }

    internal val rescanLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Rescan",
        )
    }

    internal val clearAllTitle: @Composable () -> Unit = {
        Text(
            text = "Clear All Resolvers?",
        )
    }

    /**
     * This label shares VpnDisconnected with the Remove icon.
     */
    internal val clearLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Clear",
            color = VpnDisconnected,
        )
    }

    internal val clearCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
        )
    }

    internal val resetTitle: @Composable () -> Unit = {
        Text(
            text = "Reset to Defaults?",
        )
    }

    internal val resetText: @Composable () -> Unit = {
        Text(
            text = "This will replace all resolvers with the default list and clear performance history.",
        )
    }

    /**
     * Reset uses VpnConnecting, which sets it apart from the red Clear.
     */
    internal val resetLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Reset",
            color = VpnConnecting,
        )
    }

    internal val resetCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
        )
    }

    internal val importTitle: @Composable () -> Unit = {
        Text(
            text = "Import Resolvers",
        )
    }

    /**
     * The icon has a null contentDescription because the Text beside it already labels the
     * content, so screen readers announce only "Paste".
     */
    internal val pasteLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Paste",
            fontSize = 12.sp,
        )
    }

    /**
     * This hint shows one address per line.
     */
    internal val importPlaceholder: @Composable () -> Unit = {
        Text(
            text = "8.8.8.8\n1.1.1.1\n...",
        )
    }

    internal val importLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Import",
        )
    }

    internal val importCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
        )
    }

    internal val scanTitle: @Composable () -> Unit = {
        Text(
            text = "Scan for Resolvers",
        )
    }

    /**
     * The description is null because the "Scan" text next to the icon supplies the spoken label.
     */
    internal val openScanLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Scan",
            fontSize = 12.sp,
        )
    }

    internal val selectIspsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Select ISPs to scan...",
            fontSize = 13.sp,
        )
    }

    internal val rangePlaceholder: @Composable () -> Unit = {
        Text(
            text = "e.g. 203.0.113.0/24",
            fontSize = 12.sp,
        )
    }

    internal val startScanLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Scan",
            fontSize = 12.sp,
        )
    }

    /**
     * This emits no UI, so any slot given it renders empty.
     */
    internal val scanConfirmButton: @Composable () -> Unit = {
    }

    internal val scanCloseLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close",
        )
    }

    internal val cacheTitle: @Composable () -> Unit = {
        Text(
            text = "Resolver Cache",
        )
    }

    /**
     * The description is null because the label text is read instead.
     */
    internal val loadCachedLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Load Cached Resolvers",
        )
    }

    /**
     * Both the icon and the text use VpnDisconnected, the same color as the Remove icon and the
     * Clear action.
     */
    internal val clearCacheLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = VpnDisconnected,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Clear Cache & Re-search",
            color = VpnDisconnected,
        )
    }

    /**
     * This emits no UI either. It is kept separate from the other empty lambda, and neither stands
     * in for the other.
     */
    internal val cacheConfirmButton: @Composable () -> Unit = {
    }

    internal val cacheCloseLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close",
        )
    }
}
