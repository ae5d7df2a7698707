/*
 * Drives every ContentProviderHelper static and both bridge factories once against in-memory
 * providers, printing each result instead of asserting it. It seeds one user and three games,
 * updates play dates, moves the fire, records two interstitials and dumps all games, then encrypts
 * with a fresh RSA key. The order matters: setNextGameOnFire and setInterstitialDate act on the
 * play dates written just before them.
 */
package com.dravitia.androidplugin

import android.content.ContentValues
import android.net.Uri
import com.dravitia.cuze.CuzeProvider
import com.ironsource.SafeIronSourceu130ronsourceBridge
import com.ironsource.`tc$a`
import java.security.KeyPairGenerator
import java.util.Base64
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * The engine's part, run under Robolectric (the Android host here): it registers the other app's
 * provider stand-in, seeds one user and three games, calls each static of the plug-in as the
 * engine does and prints what comes back. Not a test: run it with the README's command.
 */
@RunWith(RobolectricTestRunner::class)
class EngineExample {
    @Test
    fun run() {
        // Sends android.util.Log output, including the bridge's log lines, to standard output next
        // to the printed results.
        ShadowLog.stream = System.out
        Robolectric.setupContentProvider(CuzeProvider::class.java, "com.dravitia.cuze.provider")
        Robolectric.setupContentProvider(CuzeProvider::class.java, "com.dravitia.cuze.provider.games")
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // Seconds as a Double, the form the statics take.
        val now = (System.currentTimeMillis() / 1000).toDouble()

        resolver.insert(ContentProviderHelper.CONTENT_URI, ContentValues().apply {
            put("userId", "user-1")
            put("refCode", "REF42")
        })
        val games = Uri.parse("content://com.dravitia.cuze.provider.games/games_table")
        // com.game.three is never played, so by the rule the tests check it is the game expected
        // to be set on fire at the next step.
        for ((bundle, lastPlayed) in listOf("com.game.one" to 100L, "com.game.two" to 50L, "com.game.three" to null)) {
            resolver.insert(games, ContentValues().apply {
                put("bundle", bundle)
                put("lastPlayed", lastPlayed)
                put("onFire", 0)
            })
        }

        println("getUserId: " + ContentProviderHelper.getUserId(resolver))
        println("getRefCode: " + ContentProviderHelper.getRefCode(resolver))
        ContentProviderHelper.setLastPlayDate("com.game.one", now, resolver)
        ContentProviderHelper.setLastPlayDate(now, "com.game.two", resolver)
        println("setNextGameOnFire: " + ContentProviderHelper.setNextGameOnFire("com.game.one", now, resolver))
        println("getCurrentGameOnFire: " + ContentProviderHelper.getCurrentGameOnFire(resolver))
        // The first interstitial lies one full 3600 s cycle before the second.
        println("setInterstitialDate: " + ContentProviderHelper.setInterstitialDate("com.game.one", now - 3600, 3600.0, resolver))
        println("setInterstitialDate: " + ContentProviderHelper.setInterstitialDate("com.game.one", now, 3600.0, resolver))
        println("getAllGames: " + ContentProviderHelper.getAllGames(resolver))

        val key = KeyPairGenerator.getInstance("RSA").genKeyPair().public
        val pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(key.encoded) +
            "\n-----END PUBLIC KEY-----"
        println("encrypt: " + ContentProviderHelper.encrypt("hello", pem))
        // "bad" is not a ciphertext for this key; the printed result shows how decrypt handles
        // such input.
        println("decrypt of a bad string: " + ContentProviderHelper.decrypt("bad", pem))

        // Each factory builds its object and also logs its own signature, which
        // SafeIronSourceBridgeTest checks.
        println("hp\$b: " + SafeIronSourceu130ronsourceBridge.`com_ironsource_hp$b_jsonObjectInit`(true))
        println("tc\$a\$a: " + SafeIronSourceu130ronsourceBridge.`com_ironsource_tc$a$a_jsonObjectInit`(`tc$a`()))
    }
}
