/*
 * Draws one resolver row of a lazy list from an index: the address comes from items, its latest
 * latency from the resolverPings map and its badge from the stressProven set. Reading both State
 * .value properties during composition makes the row recompose when either one changes. The two
 * buttons pass the address to MainViewModel for pinging or removal.
 */
package com.brivatix.vpndnsandroidclient.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivatix.vpndnsandroidclient.ui.theme.VpnCardBackground
import com.brivatix.vpndnsandroidclient.ui.theme.VpnConnected
import com.brivatix.vpndnsandroidclient.ui.theme.VpnDisconnected
import com.brivatix.vpndnsandroidclient.ui.theme.VpnTextSecondary
import com.brivatix.vpndnsandroidclient.ui.viewmodel.MainViewModel

/**
 * Holds the address list and the shared state, so one instance can draw every row, since each call
 * picks its row by index.
 */
class ResolverItemContent(
    private val items: List<String>,
    private val resolverPings: State<Map<String, Long>>,
    private val viewModel: MainViewModel,
    private val stressProven: State<Set<String>>,
) {
    /**
     * Operator invoke lets an instance be called like a function with the item scope and an index,
     * the two inputs a lazy list gives per row.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, otherwise the list lookup throws
        // IndexOutOfBoundsException.
        val ip: String = items[index]
        // Null means the address has no entry in the map yet; a negative value means a timeout,
        // and other values are milliseconds.
        val pingMs: Long? = resolverPings.value[ip]
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = VpnCardBackground),
            content = {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Status dot: grey when not pinged yet, otherwise coloured by latency
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(
                                when {
                                    pingMs == null -> VpnTextSecondary
                                    // The negative check must come before the 200 check, since a
                                    // negative value would otherwise be coloured as fast.
                                    pingMs < 0L -> VpnDisconnected
                                    pingMs < 200L -> VpnConnected
                                    // For example, 350 ms fails the earlier tests and gets this
                                    // fixed colour, while exactly 500 falls through to
                                    // VpnDisconnected.
                                    pingMs < 500L -> Color(0xFFFF9800)
                                    else -> VpnDisconnected
                                }
                            )
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    // weight(1f) gives this column the width left after the dot, spacer, label and
                    // 32 dp buttons, which keeps those pinned to the right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = ip,
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        // The badge appears only when this exact address string is in the set.
                        if (stressProven.value.contains(ip)) {
                            Text(
                                text = "\u2605 4-Phase Verified",
                                modifier = Modifier.padding(top = 1.dp),
                                color = Color(0xFF00BCD4),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    // An address with no ping result gets no label at all, only the status dot.
                    if (pingMs != null) {
                        // A negative ping means the resolver timed out
                        Text(
                            text = if (pingMs < 0L) "timeout" else "${pingMs}ms",
                            modifier = Modifier.padding(end = 4.dp),
                            color = when {
                                // These thresholds repeat the dot's, so the label colour matches
                                // the dot; changing one set without the other makes them disagree.
                                pingMs < 0L -> VpnDisconnected
                                pingMs < 200L -> VpnConnected
                                pingMs < 500L -> Color(0xFFFF9800)
                                else -> VpnDisconnected
                            },
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                    // The captured ip string identifies the resolver; a new latency shows only
                    // once it reaches the resolverPings map read above.
                    IconButton(
                        onClick = { viewModel.pingResolver(ip) },
                        modifier = Modifier.size(32.dp),
                    ) {
                        Icon(imageVector = Icons.Default.Refresh, contentDescription = "Ping")
                    }
                    IconButton(
                        onClick = { viewModel.removeResolver(ip) },
                        modifier = Modifier.size(32.dp),
                    ) {
                        Icon(imageVector = Icons.Default.Delete, contentDescription = "Remove")
                    }
                }
            },
        )
    }
}
