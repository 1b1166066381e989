/*
 * Each call builds a fresh list holding one profile marked isBuiltIn, the flag that defaults to
 * false for every other DomainProfile.
 */
package com.brivatix.vpndnsandroidclient.config

import com.brivatix.vpndnsandroidclient.models.configuration.DomainProfile
import com.brivatix.vpndnsandroidclient.models.enums.EncryptionMethod

/**
 * Server configs that ship with the app. The one here is an example on a documentation domain.
 */
object BuiltInDomains {
    fun getProfiles(): List<DomainProfile> = listOf(
        DomainProfile("Example Server", "t.example.com", "example-key", EncryptionMethod.ChaCha20, isBuiltIn = true)
    )
}
