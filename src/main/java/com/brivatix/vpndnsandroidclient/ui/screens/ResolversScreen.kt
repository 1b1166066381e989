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

// The resolvers screen's fixed labels.
private val L = ResolversScreenContent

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
            OutlinedTextField(newIp, { newIp = it }, Modifier.weight(1f), placeholder = L.addResolverPlaceholder, singleLine = true)
            IconButton(onClick = { if (viewModel.addResolver(newIp)) newIp = "" }, content = L.addIcon)
        }
        Row {
            TextButton(onClick = { dialog = "scan" }, content = L.openScanLabel)
            TextButton(onClick = { dialog = "import" }) { Text("Import", fontSize = 12.sp) }
            TextButton(onClick = { dialog = "cache" }) { Text("Cache", fontSize = 12.sp) }
            TextButton(onClick = { dialog = "reset" }) { Text("Reset", fontSize = 12.sp) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${resolvers.size} resolvers", Modifier.weight(1f), VpnTextSecondary, 12.sp)
            IconButton(onClick = viewModel::pingAll, content = L.pingAllIcon)
            IconButton(onClick = viewModel::deepTest, content = L.deepTestIcon)
            IconButton(onClick = { dialog = "clear" }, content = L.clearAllIcon)
        }
        if (work != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    if (work == "test") {
                        Card(colors = CardDefaults.cardColors(containerColor = VpnCardBackground), content = L.testingPhasesContent)
                    } else {
                        Text("Scanning...", color = VpnTextSecondary, fontSize = 12.sp)
                    }
                }
                TextButton(onClick = viewModel::cancelResolverWork, content = L.cancelWorkLabel)
            }
        }
        LazyColumn(contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (resolvers.isEmpty()) item(content = L.noResolversItem)
            val row = ResolverItemContent(resolvers, pings, viewModel, proven)
            items(resolvers.size, ResolverItemKey({ it }, resolvers), ResolverItemContentType(DefaultContentType, resolvers)) { row(this, it) }
            if (resolvers.isNotEmpty() && work == null) {
                item { TextButton(onClick = viewModel::deepTest, content = L.rescanLabel) }
            }
        }
    }

    when (dialog) {
        "clear" -> AlertDialog(
            onDismissRequest = close,
            title = L.clearAllTitle,
            confirmButton = { TextButton(onClick = { viewModel.clearResolvers(); close() }, content = L.clearLabel) },
            dismissButton = { TextButton(onClick = close, content = L.clearCancelLabel) }
        )
        "reset" -> AlertDialog(
            onDismissRequest = close,
            title = L.resetTitle,
            text = L.resetText,
            confirmButton = { TextButton(onClick = { viewModel.resetResolvers(); close() }, content = L.resetLabel) },
            dismissButton = { TextButton(onClick = close, content = L.resetCancelLabel) }
        )
        "import" -> ImportDialog(viewModel, close)
        "scan" -> ScanDialog(viewModel, close)
        "cache" -> AlertDialog(
            onDismissRequest = close,
            title = L.cacheTitle,
            text = {
                Column {
                    TextButton(onClick = { viewModel.loadCachedResolvers(); close() }, content = L.loadCachedLabel)
                    TextButton(onClick = { viewModel.clearCacheAndRetest(); close() }, content = L.clearCacheLabel)
                }
            },
            confirmButton = L.cacheConfirmButton,
            dismissButton = { TextButton(onClick = close, content = L.cacheCloseLabel) }
        )
    }
}

@Composable
private fun ImportDialog(viewModel: MainViewModel, close: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    var text by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = close,
        title = L.importTitle,
        text = {
            Column {
                TextButton(onClick = { text = clipboard.getText()?.text.orEmpty() }, content = L.pasteLabel)
                OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), placeholder = L.importPlaceholder, minLines = 4)
            }
        },
        confirmButton = { TextButton(onClick = { viewModel.importResolvers(text); close() }, content = L.importLabel) },
        dismissButton = { TextButton(onClick = close, content = L.importCancelLabel) }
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
        title = L.scanTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Box {
                    OutlinedButton(onClick = { menuOpen = true }, shape = RoundedCornerShape(8.dp)) {
                        if (picked.isEmpty()) L.selectIspsLabel(this) else Text(picked.joinToString(), fontSize = 13.sp)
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
                    placeholder = L.rangePlaceholder,
                    isError = invalid,
                    singleLine = true
                )
                if (invalid) Text("Not a valid range", color = VpnDisconnected, fontSize = 12.sp)
                Button(
                    onClick = { if (viewModel.scan(picked, cidr)) close() else invalid = true },
                    enabled = picked.isNotEmpty() || cidr.isNotBlank(),
                    content = L.startScanLabel
                )
                TextButton(onClick = { viewModel.scanDefaultResolvers(); close() }) {
                    Text("Scan Default Resolvers", fontSize = 12.sp)
                }
            }
        },
        confirmButton = L.scanConfirmButton,
        dismissButton = { TextButton(onClick = close, content = L.scanCloseLabel) }
    )
}
