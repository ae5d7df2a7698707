/*
 * Runs the plugin's ContentProviderHelper statics under Robolectric against in-memory providers
 * and checks both what they return and what ends up stored. Each test seeds rows through the
 * resolver, calls one static, then reads every game back through GameData.fromCursor, so the
 * assertions see the rows exactly as the provider holds them. Times are whole seconds, passed to
 * the statics as Doubles.
 */
package com.dravitia.androidplugin

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import com.dravitia.cuze.CuzeProvider
import com.google.gson.JsonParser
import java.security.KeyPairGenerator
import java.util.Base64
import javax.crypto.Cipher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContentProviderHelperTest {
    /**
     * URI of the games table; user rows go through ContentProviderHelper.CONTENT_URI instead.
     */
    private val games = Uri.parse("content://com.dravitia.cuze.provider.games/games_table")
    /**
     * Seconds since the epoch, the unit that lastPlayed and the interstitial lists hold in these
     * tests.
     */
    private val now = System.currentTimeMillis() / 1000
    private lateinit var resolver: ContentResolver

    @Before
    fun registerProviders() {
        // Both authorities are registered before every test, each as a new provider object with
        // empty tables, so no rows carry over from one test to the next.
        Robolectric.setupContentProvider(CuzeProvider::class.java, "com.dravitia.cuze.provider")
        Robolectric.setupContentProvider(CuzeProvider::class.java, "com.dravitia.cuze.provider.games")
        resolver = RuntimeEnvironment.getApplication().contentResolver
    }

    /**
     * onFire is written as 1 or 0 because GameData.fromCursor reads it as an int and converts it;
     * inters is JSON array text, and a null lastPlayed or inters reads back as null.
     */
    private fun seed(bundle: String, lastPlayed: Long?, onFire: Boolean = false, inters: String? = null) {
        resolver.insert(games, ContentValues().apply {
            put("bundle", bundle)
            put("lastPlayed", lastPlayed)
            put("onFire", if (onFire) 1 else 0)
            put("interstitials", inters)
        })
    }

    /**
     * Keyed by bundle, so two rows with the same bundle would show up as one.
     */
    private fun stored(): Map<String, GameData> {
        val cursor = resolver.query(games, null, null, null, null)!!
        val result = mutableMapOf<String, GameData>()
        while (cursor.moveToNext()) GameData.fromCursor(cursor).let { result[it.bundle] = it }
        return result
    }

    @Test
    fun setLastPlayDateWritesOnlyTheNamedGameInEitherArgumentOrder() {
        seed("a", 10)
        seed("b", 20)
        // 100.7 is expected back as 100, so the fraction is dropped; the reversed-argument call
        // must write only b, and the unknown bundle must neither change a row nor add one.
        ContentProviderHelper.setLastPlayDate("a", 100.7, resolver)
        ContentProviderHelper.setLastPlayDate(200.0, "b", resolver)
        ContentProviderHelper.setLastPlayDate("unknown", 300.0, resolver)
        assertEquals(mapOf("a" to 100L, "b" to 200L), stored().mapValues { it.value.lastPlayed })
    }

    @Test
    fun setNextGameOnFirePrefersNeverPlayedThenLeastRecentlyPlayed() {
        // Candidates leave out the calling game and the one already on fire; fresh has never been
        // played, so it beats old (2), hot (3) and recent (50).
        seed("current", 1)
        seed("old", 2)
        seed("recent", 50)
        seed("fresh", null)
        seed("hot", 3, onFire = true)
        assertEquals("fresh", ContentProviderHelper.setNextGameOnFire("current", 1000.0, resolver))
        var after = stored()
        assertEquals(listOf("fresh"), after.values.filter { it.onFire }.map { it.bundle })
        // Picking fresh takes the fire off hot and gives fresh the passed time, 1000, as its
        // highestDueDate, while hot's stays null.
        assertEquals(1000L, after.getValue("fresh").highestDueDate)
        assertNull(after.getValue("hot").highestDueDate)

        // fresh is now on fire and current is the caller, so old, with the lowest lastPlayed (2)
        // of the rest, is picked, and fresh loses its due date.
        assertEquals("old", ContentProviderHelper.setNextGameOnFire("current", 2000.0, resolver))
        after = stored()
        assertEquals(listOf("old"), after.values.filter { it.onFire }.map { it.bundle })
        assertNull(after.getValue("fresh").highestDueDate)
    }

    @Test
    fun setNextGameOnFireReturnsNullWhenNothingCanBePicked() {
        seed("current", 1)
        seed("hot", 2, onFire = true)
        // With the caller and the game on fire both left out nothing remains, so null comes back
        // and hot keeps its fire.
        assertNull(ContentProviderHelper.setNextGameOnFire("current", 1000.0, resolver))
        assertTrue(stored().getValue("hot").onFire)
    }

    @Test
    fun setInterstitialDateBelowTheCycleOnlyAddsToTheCurrentGame() {
        // Entries 10 s and 100000 s old, against a 3600 s cycle.
        seed("a", 1, inters = "[${now - 10}]")
        seed("b", 1, inters = "[${now - 100000}]")
        // Expected: now is appended to a's list, a's lastPlayed becomes now, b's list is
        // unchanged, and the result is false.
        assertFalse(ContentProviderHelper.setInterstitialDate("a", now.toDouble(), 3600.0, resolver))
        val after = stored()
        assertEquals(listOf(now - 10, now), after.getValue("a").interstitials)
        assertEquals(now, after.getValue("a").lastPlayed)
        assertEquals(listOf(now - 100000), after.getValue("b").interstitials)
    }

    @Test
    fun setInterstitialDateAtTheEndOfACycleTrimsAndTellsWhetherAnotherGameRan() {
        // a's only entry is 4000 s old, past the 3600 s cycle.
        seed("a", 1, inters = "[${now - 4000}]")
        seed("b", 1, inters = "[${now - 100000}]")
        // Expected: a keeps only the new entry, b's stale entry is cleared to an empty list, and
        // the result is false.
        assertFalse(ContentProviderHelper.setInterstitialDate("a", now.toDouble(), 3600.0, resolver))
        val after = stored()
        assertEquals(listOf(now), after.getValue("a").interstitials)
        assertEquals(emptyList<Long>(), after.getValue("b").interstitials)

        seed("c", 1, inters = "[${now - 60}]")
        // Once c holds an interstitial, the call one cycle later is expected to return true.
        assertTrue(ContentProviderHelper.setInterstitialDate("a", (now + 3600).toDouble(), 3600.0, resolver))
    }

    @Test
    fun getAllGamesReturnsTheStoredGamesAsJson() {
        seed("a", 5, inters = "[1,2]")
        seed("b", null, onFire = true)
        // getAllGames returns a JSON array in stored order; fields follow GameData's property
        // order and null fields are left out, so b carries only bundle and onFire.
        val json = JsonParser.parseString(ContentProviderHelper.getAllGames(resolver)).asJsonArray
        assertEquals("""{"bundle":"a","lastPlayed":5,"onFire":false,"interstitials":[1,2]}""", json[0].toString())
        assertEquals("""{"bundle":"b","onFire":true}""", json[1].toString())
    }

    @Test
    fun getCurrentGameOnFireReturnsTheGameOnFireOrNull() {
        seed("a", 5)
        assertNull(ContentProviderHelper.getCurrentGameOnFire(resolver))
        seed("b", 5, onFire = true)
        assertEquals("b", ContentProviderHelper.getCurrentGameOnFire(resolver))
    }

    @Test
    fun getUserIdAndRefCodeReadTheLastUserRow() {
        // With no user rows both getters return the empty string rather than null.
        assertEquals("", ContentProviderHelper.getUserId(resolver))
        assertEquals("", ContentProviderHelper.getRefCode(resolver))
        for (user in listOf("u1" to "r1", "u2" to "r2")) {
            resolver.insert(ContentProviderHelper.CONTENT_URI, ContentValues().apply {
                put("userId", user.first)
                put("refCode", user.second)
            })
        }
        // With two user rows, the values of the last inserted row are returned.
        assertEquals("u2", ContentProviderHelper.getUserId(resolver))
        assertEquals("r2", ContentProviderHelper.getRefCode(resolver))
    }

    @Test
    fun encryptAndDecryptWorkWithPemPublicKeysAndGiveNullOnABadKey() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        // PEM text: base64 of the encoded public key, wrapped into lines by the MIME encoder,
        // between the BEGIN and END lines.
        val pem = "-----BEGIN PUBLIC KEY-----\n" +
            Base64.getMimeEncoder().encodeToString(keys.public.encoded) + "\n-----END PUBLIC KEY-----"

        // encrypt must return standard base64 of an RSA OAEP ciphertext under the public key, so
        // the private key with OAEPPadding recovers the text.
        val encrypted = ContentProviderHelper.encrypt("hello", pem)!!
        val oaep = Cipher.getInstance("RSA/ECB/OAEPPadding").apply { init(Cipher.DECRYPT_MODE, keys.private) }
        assertEquals("hello", String(oaep.doFinal(Base64.getDecoder().decode(encrypted))))

        // decrypt handles the opposite direction: data encrypted with the private key under PKCS#1
        // padding, opened with the public key from the PEM.
        val pkcs1 = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, keys.private) }
        val fromServer = Base64.getEncoder().encodeToString(pkcs1.doFinal("from server".toByteArray()))
        assertEquals("from server", ContentProviderHelper.decrypt(fromServer, pem))

        // A key that doesn't parse makes both statics return null instead of throwing.
        assertNull(ContentProviderHelper.encrypt("hello", "not a key"))
        assertNull(ContentProviderHelper.decrypt(fromServer, "not a key"))
    }
}
