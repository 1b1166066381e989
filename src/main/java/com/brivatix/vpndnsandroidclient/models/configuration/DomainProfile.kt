package com.brivatix.vpndnsandroidclient.models.configuration

import com.brivatix.vpndnsandroidclient.models.enums.EncryptionMethod

/**
 * One server config: the tunnel server's domain, its key and cipher.
 */
data class DomainProfile(
    val name: String,
    val domain: String,
    val encryptionKey: String,
    val encryptionMethod: EncryptionMethod,
    val isBuiltIn: Boolean = false,
    val isLocked: Boolean = false,
    val isActive: Boolean = false,
    val isEnabled: Boolean = true
)
