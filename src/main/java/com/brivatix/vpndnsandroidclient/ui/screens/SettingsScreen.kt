package com.brivatix.vpndnsandroidclient.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivatix.vpndnsandroidclient.models.enums.EncryptionMethod
import com.brivatix.vpndnsandroidclient.ui.theme.VpnCardBackground
import com.brivatix.vpndnsandroidclient.ui.theme.VpnConnecting
import com.brivatix.vpndnsandroidclient.ui.theme.VpnDisconnected
import com.brivatix.vpndnsandroidclient.ui.theme.VpnTextSecondary
import com.brivatix.vpndnsandroidclient.ui.viewmodel.MainViewModel

/**
 * Server configs (pick the active one, add a manual one, import a locked one, remove) and the
 * channel server's address.
 */
@Composable
fun SettingsScreen(viewModel: MainViewModel) {
    val profiles by viewModel.profiles.collectAsState()
    val server by viewModel.channelServer.collectAsState()
    var name by remember { mutableStateOf("") }
    var domain by remember { mutableStateOf("") }
    var key by remember { mutableStateOf("") }
    var method by remember { mutableStateOf(EncryptionMethod.ChaCha20) }
    var locked by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var host by remember(server) { mutableStateOf(server.first) }
    var port by remember(server) { mutableStateOf(server.second.toString()) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item { Heading("Server Configs") }
        items(profiles) { profile ->
            Card(
                modifier = Modifier.fillMaxWidth().clickable { viewModel.selectProfile(profile) },
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = VpnCardBackground)
            ) {
                Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = profile.isActive, onClick = { viewModel.selectProfile(profile) })
                    Column(Modifier.weight(1f)) {
                        Text(profile.name, color = Color.White, fontSize = 14.sp)
                        Text(
                            when {
                                profile.isBuiltIn -> "Built-in"
                                profile.isLocked -> "Locked"
                                else -> "${profile.domain}  ·  ${profile.encryptionMethod.name}"
                            },
                            color = VpnTextSecondary,
                            fontSize = 12.sp
                        )
                    }
                    if (!profile.isBuiltIn) {
                        IconButton(onClick = { viewModel.removeProfile(profile) }) {
                            Icon(Icons.Default.Delete, contentDescription = "Remove ${profile.name}", tint = VpnDisconnected)
                        }
                    }
                }
            }
        }
        item {
            Heading("Add Manual Config")
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Display name") })
            OutlinedTextField(domain, { domain = it }, Modifier.fillMaxWidth(), label = { Text("Server domain") })
            OutlinedTextField(key, { key = it }, Modifier.fillMaxWidth(), label = { Text("Encryption key") })
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Encryption", color = VpnTextSecondary, fontSize = 13.sp)
                TextButton(onClick = { method = EncryptionMethod.entries[(method.ordinal + 1) % EncryptionMethod.entries.size] }) {
                    Text(method.name)
                }
            }
            Button(onClick = {
                message = viewModel.addProfile(name, domain, key, method) ?: "Config added".also {
                    name = ""
                    domain = ""
                    key = ""
                }
            }) { Text("Add Config") }
        }
        item {
            Heading("Import Locked Config")
            OutlinedTextField(locked, { locked = it }, Modifier.fillMaxWidth(), label = { Text("Locked config") })
            Button(onClick = {
                val added = viewModel.importLockedConfig(locked)
                message = if (added > 0) "Imported $added config(s)" else "Not a valid locked config"
                if (added > 0) locked = ""
            }) { Text("Import") }
        }
        message?.let { item { Text(it, color = VpnConnecting, fontSize = 13.sp) } }
        item {
            Heading("Channel Server")
            OutlinedTextField(host, { host = it }, Modifier.fillMaxWidth(), label = { Text("Host") })
            OutlinedTextField(port, { port = it }, Modifier.fillMaxWidth(), label = { Text("Port") })
            Button(onClick = {
                val number = port.trim().toIntOrNull()
                if (host.isBlank() || number == null || number !in 1..65535) {
                    message = "Enter a host and a port from 1 to 65535"
                } else {
                    viewModel.setChannelServer(host.trim(), number)
                    message = "Channel server saved"
                }
            }) { Text("Save Channel Server") }
        }
    }
}

@Composable
private fun Heading(text: String) {
    Text(text, Modifier.padding(top = 8.dp), Color.White, 16.sp, fontWeight = FontWeight.Bold)
}
