/*
 * Keeps an in-memory registry of DNS domain profiles: a fixed built-in list plus user-added
 * profiles, with one active domain matched case-insensitively. Reads merge both lists and set
 * isActive on copies. getVisibleProfiles blanks the domain and key of built-in and locked entries,
 * so a picked entry has to be mapped back through resolveVisibleDomain. User profiles are saved as
 * pipe-separated lines in domain_profiles.txt and the active domain in active_profile.txt, both
 * under a caller-given base path. Locked profiles arrive only through importLockedConfig, as a
 * Base64 AES-GCM blob.
 */
package com.brivatix.vpndnsandroidclient.services

import android.util.Base64

import com.brivatix.vpndnsandroidclient.config.BuiltInDomains
import com.brivatix.vpndnsandroidclient.models.configuration.DomainProfile
import com.brivatix.vpndnsandroidclient.models.enums.EncryptionMethod

import java.io.File
import java.security.MessageDigest

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object DomainRegistry {
    private val builtInProfiles: List<DomainProfile> = BuiltInDomains.getProfiles()
    private val userProfiles = mutableListOf<DomainProfile>()
    private var activeDomain: String = ""

    fun getAllProfiles(): List<DomainProfile> {
        val all = builtInProfiles + userProfiles
        // When no domain is active, this read makes the first profile active, so it changes state.
        // With both lists empty, activeDomain stays empty and no entry is marked active.
        if (activeDomain.isEmpty() && all.isNotEmpty()) activeDomain = all[0].domain
        return all.map { it.copy(isActive = it.domain.equals(activeDomain, true)) }
    }

    fun getEnabledProfiles(): List<DomainProfile> {
        return getAllProfiles().filter { it.isEnabled }
    }

    fun getUserProfiles(): List<DomainProfile> {
        return userProfiles.toList()
    }

    /**
     * Built-in entries come first, then unlocked user entries as stored, then locked ones, and the
     * second and third fields (domain and key) are blanked for built-in and locked entries. For
     * example, one built-in, one unlocked and one unnamed locked profile give three entries, the
     * last named "Locked Config". Unlike getAllProfiles, this never sets a default active domain.
     */
    fun getVisibleProfiles(): List<DomainProfile> {
        val result = mutableListOf<DomainProfile>()
        builtInProfiles.forEach { p ->
            result.add(DomainProfile(p.name, "", "", p.encryptionMethod, true, isActive = p.domain.equals(activeDomain, true)))
        }
        userProfiles.filter { !it.isLocked }.forEach { p ->
            result.add(p.copy(isActive = p.domain.equals(activeDomain, true)))
        }
        userProfiles.filter { it.isLocked }.forEach { p ->
            val name = if (p.name.isNotEmpty()) p.name else "Locked Config"
            result.add(DomainProfile(name, "", "", p.encryptionMethod, false, true, p.domain.equals(activeDomain, true)))
        }
        return result
    }

    fun getAllDomains(): List<String> {
        return getEnabledProfiles().map { it.domain }
    }

    /**
     * Unlike getAllDomains, this includes disabled profiles and leaves activeDomain alone.
     */
    fun getAllAvailableDomains(): List<String> {
        return (builtInProfiles + userProfiles).map { it.domain }.distinct()
    }

    fun findByDomain(domain: String): DomainProfile? {
        return getAllProfiles().find { it.domain.equals(domain, true) }
    }

    fun isBuiltIn(domain: String): Boolean {
        return builtInProfiles.any { it.domain.equals(domain, true) }
    }

    fun setActiveProfile(domain: String) {
        activeDomain = domain
    }

    /**
     * A non-empty domain can only come from an unlocked user entry. Otherwise built-ins are
     * matched by exact name, then locked entries by name, where the placeholder name matches a
     * locked entry whose name is empty. When names repeat, the first match wins, and an empty
     * result means no match.
     */
    fun resolveVisibleDomain(visibleProfile: DomainProfile): String {
        if (visibleProfile.domain.isNotEmpty()) return visibleProfile.domain
        val builtIn = builtInProfiles.find { it.name == visibleProfile.name }
        if (builtIn != null) return builtIn.domain
        val locked = userProfiles.find { it.isLocked && (it.name == visibleProfile.name || (it.name.isEmpty() && visibleProfile.name == "Locked Config")) }
        if (locked != null) return locked.domain
        return ""
    }

    fun addUserProfile(profile: DomainProfile): Boolean {
        // Duplicates are checked case-insensitively against built-in and user profiles, so a saved
        // line or an import can never shadow a built-in domain. The check goes through
        // getAllProfiles, so it may also set the default active domain.
        if (getAllProfiles().any { it.domain.equals(profile.domain, true) }) return false
        // A locked profile keeps an empty name, so its domain never stands in for it.
        val normalizedName = if (profile.name.isEmpty() && !profile.isLocked) profile.domain else profile.name
        userProfiles.add(profile.copy(name = normalizedName, isBuiltIn = false))
        return true
    }

    fun removeUserProfile(domain: String): Boolean {
        // Removing the active domain moves activeness to the first remaining profile, built-ins
        // first, or to empty when none remain. Built-in domains are never in userProfiles, so
        // removing one returns false and changes nothing.
        val removed = userProfiles.removeAll { it.domain.equals(domain, true) }
        if (removed && activeDomain.equals(domain, true)) {
            val first = (builtInProfiles + userProfiles).firstOrNull()
            activeDomain = first?.domain ?: ""
        }
        return removed
    }

    fun clearUserProfiles() {
        userProfiles.clear()
        val first = builtInProfiles.firstOrNull()
        // The active domain is reset even when it already pointed at a built-in.
        activeDomain = first?.domain ?: ""
    }

    fun saveUserProfiles(basePath: String) {
        val profiles = File(basePath, "domain_profiles.txt")
        profiles.parentFile?.mkdirs()
        // Each line is name|domain|key|method|locked flag. A field that contains a pipe would
        // shift the later fields when the file is read back.
        val lines = userProfiles.map { "${it.name}|${it.domain}|${it.encryptionKey}|${it.encryptionMethod.name}|${if (it.isLocked) "1" else "0"}" }
        profiles.writeText(lines.joinToString("\n"))
    }

    fun loadUserProfiles(basePath: String) {
        userProfiles.clear()
        val profiles = File(basePath, "domain_profiles.txt")
        if (profiles.exists()) {
            // Legacy lines and stored built-in entries cause the file to be rewritten
            var migrated = false
            profiles.readLines().forEach { line ->
                val parts = line.trim().split("|")
                if (parts.size >= 5) {
                    if (!isBuiltIn(parts[1])) {
                        // An unknown method name falls back to Xor instead of dropping the line.
                        val method = try { EncryptionMethod.valueOf(parts[3]) } catch (_: Exception) { EncryptionMethod.Xor }
                        addUserProfile(DomainProfile(parts[0], parts[1], parts[2], method, isLocked = parts[4] == "1"))
                    } else {
                        migrated = true
                    }
                } else if (parts.size >= 2) {
                    if (!isBuiltIn(parts[0])) {
                        val method = if (parts.size >= 3) {
                            try { EncryptionMethod.valueOf(parts[2]) } catch (_: Exception) { EncryptionMethod.Xor }
                        } else EncryptionMethod.Xor
                        addUserProfile(DomainProfile(parts[0], parts[0], parts[1], method))
                    }
                    migrated = true
                }
            }
            // Rewriting in the five-field format drops the built-in entries and legacy shapes, so
            // the migration runs once.
            if (migrated) saveUserProfiles(basePath)
        }
    }

    fun saveActiveProfile(basePath: String) {
        val file = File(basePath, "active_profile.txt")
        file.parentFile?.mkdirs()
        file.writeText(activeDomain)
    }

    fun loadActiveProfile(basePath: String) {
        val file = File(basePath, "active_profile.txt")
        if (file.exists()) {
            // A saved domain is taken as is, even if no profile has it anymore.
            val saved = file.readText().trim()
            if (saved.isNotEmpty()) {
                activeDomain = saved
                return
            }
        }
        // With no file, or an empty one, the first profile becomes active, and user profiles count
        // only if they were loaded beforehand.
        val first = (builtInProfiles + userProfiles).firstOrNull()
        activeDomain = first?.domain ?: ""
    }

    /**
     * A built-in domain logs as its 1-based place in the built-in list, so the second built-in
     * becomes [internal-2]. A locked domain uses its index in userProfiles, which counts unlocked
     * entries too. All other domains are logged unmasked.
     */
    fun maskForLog(domain: String): String {
        val bIdx = builtInProfiles.indexOfFirst { it.domain.equals(domain, true) }
        if (bIdx >= 0) return "[internal-${bIdx + 1}]"
        val lIdx = userProfiles.indexOfFirst { it.isLocked && it.domain.equals(domain, true) }
        if (lIdx >= 0) return "[locked-${lIdx + 1}]"
        return domain
    }

    private val CONFIG_LOCK_PASSPHRASE = "<CONFIG_LOCK_PASSPHRASE>"

    private fun deriveAesKey(): SecretKeySpec {
        val sha = MessageDigest.getInstance("SHA-256")
        // SHA-256 gives 32 bytes, so the key is AES-256. The same key is rebuilt on each import.
        val keyBytes = sha.digest(CONFIG_LOCK_PASSPHRASE.toByteArray(Charsets.UTF_8))
        return SecretKeySpec(keyBytes, "AES")
    }

    fun importLockedConfig(lockedBase64: String): Int {
        try {
            val data = Base64.decode(lockedBase64.trim(), Base64.NO_WRAP)
            // The blob is a 12-byte nonce followed by ciphertext. Under 13 bytes nothing follows
            // the nonce, so the import returns 0.
            if (data.size < 13) return 0
            val iv = data.copyOfRange(0, 12)
            val ciphertext = data.copyOfRange(12, data.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // doFinal checks the 128-bit tag, so a wrong key or altered data throws and the catch
            // returns 0 with nothing added.
            cipher.init(Cipher.DECRYPT_MODE, deriveAesKey(), GCMParameterSpec(128, iv))
            val plaintext = cipher.doFinal(ciphertext).toString(Charsets.UTF_8)
            var count = 0
            plaintext.split("\n").forEach { line ->
                val parts = line.trim().split("|")
                // Four or more fields are read as name|domain|key|method. Two or three fields are
                // read as domain|key[|method] and get an empty name, so they show as "Locked Config".
                if (parts.size >= 4) {
                    val method = try { EncryptionMethod.valueOf(parts[3]) } catch (_: Exception) { EncryptionMethod.Xor }
                    val added = addUserProfile(DomainProfile(parts[0], parts[1], parts[2], method, isLocked = true))
                    // Only lines that addUserProfile accepts are counted, so domains that already
                    // exist are skipped without notice.
                    if (added) count++
                    return@forEach
                }
                if (parts.size >= 2) {
                    val method = if (parts.size >= 3) {
                        try { EncryptionMethod.valueOf(parts[2]) } catch (_: Exception) { EncryptionMethod.Xor }
                    } else EncryptionMethod.Xor
                    val added = addUserProfile(DomainProfile("", parts[0], parts[1], method, isLocked = true))
                    if (added) count++
                }
            }
            return count
        } catch (_: Exception) {
            return 0
        }
    }
}
