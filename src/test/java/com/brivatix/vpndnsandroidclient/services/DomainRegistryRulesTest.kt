package com.brivatix.vpndnsandroidclient.services

import com.brivatix.vpndnsandroidclient.models.configuration.DomainProfile
import com.brivatix.vpndnsandroidclient.models.enums.EncryptionMethod
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class DomainRegistryRulesTest {
    @Before
    fun clear() = DomainRegistry.clearUserProfiles()

    private fun active() = DomainRegistry.getAllProfiles().single { it.isActive }.domain

    @Test
    fun duplicatesAreCaseInsensitive_removingTheActiveOneFallsBack() {
        assertFalse(DomainRegistry.addUserProfile(DomainProfile("x", "T.Example.COM", "k", EncryptionMethod.Xor)))
        assertTrue(DomainRegistry.addUserProfile(DomainProfile("", "x.example.org", "k", EncryptionMethod.Xor)))
        assertFalse(DomainRegistry.addUserProfile(DomainProfile("y", "X.EXAMPLE.ORG", "k", EncryptionMethod.Xor)))
        assertEquals("x.example.org", DomainRegistry.getUserProfiles().single().name)
        DomainRegistry.setActiveProfile("x.example.org")
        assertTrue(DomainRegistry.removeUserProfile("X.example.ORG"))
        assertEquals("t.example.com", active())
    }

    @Test
    fun legacyLinesAreMigratedAndTheFileRewritten() {
        val dir = Files.createTempDirectory("profiles").toString()
        File(dir, "domain_profiles.txt").writeText("legacy.example|key1\nBuilt|t.example.com|k|Xor|0\nNew|n.example|k|Bogus|1")
        DomainRegistry.loadUserProfiles(dir)
        assertEquals(
            listOf(
                DomainProfile("legacy.example", "legacy.example", "key1", EncryptionMethod.Xor),
                DomainProfile("New", "n.example", "k", EncryptionMethod.Xor, isLocked = true)
            ),
            DomainRegistry.getUserProfiles()
        )
        assertEquals("legacy.example|legacy.example|key1|Xor|0\nNew|n.example|k|Xor|1", File(dir, "domain_profiles.txt").readText())
    }

    @Test
    fun maskForLogHidesBuiltInAndLockedDomainsOnly() {
        DomainRegistry.addUserProfile(DomainProfile("m", "m.example", "k", EncryptionMethod.Xor))
        DomainRegistry.addUserProfile(DomainProfile("l", "l.example", "k", EncryptionMethod.Xor, isLocked = true))
        assertEquals(
            listOf("[internal-1]", "m.example", "[locked-2]"),
            listOf("t.example.com", "m.example", "L.example").map(DomainRegistry::maskForLog)
        )
    }
}
