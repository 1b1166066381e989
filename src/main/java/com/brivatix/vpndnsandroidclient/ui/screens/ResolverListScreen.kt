package com.brivatix.vpndnsandroidclient.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivatix.vpndnsandroidclient.ui.theme.VpnCardBackground
import com.brivatix.vpndnsandroidclient.ui.theme.VpnDisconnected
import com.brivatix.vpndnsandroidclient.ui.theme.VpnTextSecondary
import com.brivatix.vpndnsandroidclient.ui.viewmodel.MainViewModel

// The resolvers screen's fixed labels. This file is not named ResolversScreen.kt, whose own
// lambdas would take the JVM name of that object.
private val L = `ComposableSingletons$ResolversScreenKt`

/**
 * The resolver list: add, import, scan, ping, deep test, clear, reset and the resolver cache.
 */
@Composable
fun ResolversScreen(viewModel: MainViewModel) {
    val resolvers by viewModel.resolvers.collectAsState()
    val pings = viewModel.resolverPings.collectAsState()
    val proven = viewModel.stressProven.collectAsState()
    val work by viewModel.resolverWork.collectAsState()
    var newIp by remember { mutableStateOf("") }
    var dialog by remember { mutableStateOf<String?>(null) }
    val close = { dialog = null }

    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(newIp, { newIp = it }, Modifier.weight(1f), placeholder = L.`lambda$-925509683`, singleLine = true)
            IconButton(onClick = { if (viewModel.addResolver(newIp)) newIp = "" }, content = L.`lambda$-1106142604`)
        }
        Row {
            TextButton(onClick = { dialog = "scan" }, content = L.`lambda$-689512387`)
            TextButton(onClick = { dialog = "import" }) { Text("Import", fontSize = 12.sp) }
            TextButton(onClick = { dialog = "cache" }) { Text("Cache", fontSize = 12.sp) }
            TextButton(onClick = { dialog = "reset" }) { Text("Reset", fontSize = 12.sp) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${resolvers.size} resolvers", Modifier.weight(1f), VpnTextSecondary, 12.sp)
            IconButton(onClick = viewModel::pingAll, content = L.`lambda$-438963038`)
            IconButton(onClick = viewModel::deepTest, content = L.`lambda$-1050555669`)
            IconButton(onClick = { dialog = "clear" }, content = L.`lambda$-424767925`)
        }
        if (work != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    if (work == "test") {
                        Card(colors = CardDefaults.cardColors(containerColor = VpnCardBackground), content = L.`lambda$236124734`)
                    } else {
                        Text("Scanning...", color = VpnTextSecondary, fontSize = 12.sp)
                    }
                }
                TextButton(onClick = viewModel::cancelResolverWork, content = L.`lambda$-1870754150`)
            }
        }
        LazyColumn(contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (resolvers.isEmpty()) item(content = L.`lambda$-610245367`)
            val row = ResolverItemContent(resolvers, pings, viewModel, proven)
            items(resolvers.size, ResolverItemKey({ it }, resolvers), ResolverItemContentType(DefaultContentType, resolvers)) { row(this, it) }
            if (resolvers.isNotEmpty() && work == null) {
                item { TextButton(onClick = viewModel::deepTest, content = L.`lambda$676609376`) }
            }
        }
    }

    when (dialog) {
        "clear" -> AlertDialog(
            onDismissRequest = close,
            title = L.`lambda$1975641770`,
            confirmButton = { TextButton(onClick = { viewModel.clearResolvers(); close() }, content = L.`lambda$-134301423`) },
            dismissButton = { TextButton(onClick = close, content = L.`lambda$283587279`) }
        )
        "reset" -> AlertDialog(
            onDismissRequest = close,
            title = L.`lambda$-1242772117`,
            text = L.`lambda$1113655882`,
            confirmButton = { TextButton(onClick = { viewModel.resetResolvers(); close() }, content = L.`lambda$942251986`) },
            dismissButton = { TextButton(onClick = close, content = L.`lambda$1360140688`) }
        )
        "import" -> ImportDialog(viewModel, close)
        "scan" -> ScanDialog(viewModel, close)
        "cache" -> AlertDialog(
            onDismissRequest = close,
            title = L.`lambda$1114743951`,
            text = {
                Column {
                    TextButton(onClick = { viewModel.loadCachedResolvers(); close() }, content = L.`lambda$721323592`)
                    TextButton(onClick = { viewModel.clearCacheAndRetest(); close() }, content = L.`lambda$867927814`)
                }
            },
            confirmButton = L.`lambda$293523219`,
            dismissButton = { TextButton(onClick = close, content = L.`lambda$-199600588`) }
        )
    }
}

@Composable
private fun ImportDialog(viewModel: MainViewModel, close: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    var text by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = close,
        title = L.`lambda$75608292`,
        text = {
            Column {
                TextButton(onClick = { text = clipboard.getText()?.text.orEmpty() }, content = L.`lambda$2000353713`)
                OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), placeholder = L.`lambda$-741228460`, minLines = 4)
            }
        },
        confirmButton = { TextButton(onClick = { viewModel.importResolvers(text); close() }, content = L.`lambda$-2081089187`) },
        dismissButton = { TextButton(onClick = close, content = L.`lambda$808686431`) }
    )
}

@Composable
private fun ScanDialog(viewModel: MainViewModel, close: () -> Unit) {
    var picked by remember { mutableStateOf(setOf<String>()) }
    var menuOpen by remember { mutableStateOf(false) }
    var cidr by remember { mutableStateOf("") }
    var invalid by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = close,
        title = L.`lambda$-587124952`,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Box {
                    OutlinedButton(onClick = { menuOpen = true }, shape = RoundedCornerShape(8.dp)) {
                        if (picked.isEmpty()) L.`lambda$-656988851`(this) else Text(picked.joinToString(), fontSize = 13.sp)
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        viewModel.ispRanges.keys.forEach { isp ->
                            DropdownMenuItem(
                                text = { Text((if (isp in picked) "✓ " else "") + isp) },
                                onClick = { picked = if (isp in picked) picked - isp else picked + isp }
                            )
                        }
                    }
                }
                OutlinedTextField(
                    cidr,
                    { cidr = it; invalid = false },
                    placeholder = L.`lambda$-499676611`,
                    isError = invalid,
                    singleLine = true
                )
                if (invalid) Text("Not a valid range", color = VpnDisconnected, fontSize = 12.sp)
                Button(
                    onClick = { if (viewModel.scan(picked, cidr)) close() else invalid = true },
                    enabled = picked.isNotEmpty() || cidr.isNotBlank(),
                    content = L.`lambda$-1642938458`
                )
                TextButton(onClick = { viewModel.scanDefaultResolvers(); close() }) {
                    Text("Scan Default Resolvers", fontSize = 12.sp)
                }
            }
        },
        confirmButton = L.`lambda$635413164`,
        dismissButton = { TextButton(onClick = close, content = L.`lambda$663460877`) }
    )
}
