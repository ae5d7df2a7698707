/*
 * Reads, changes and writes back a list of game entries stored in a content provider, and reads
 * two string columns from that provider's user table. Each public game operation loads every row
 * through getGames, builds a changed copy of the whole list with copy(), and sends the complete
 * list back as one JSON value through updateGames. Nothing holds a lock between that read and that
 * write. setLastPlayDate, setNextGameOnFire and setInterstitialDate change lastPlayed, the onFire
 * flag with highestDueDate, and the interstitial timestamps, while getAllGames and
 * getCurrentGameOnFire only read. RSA helpers parse a PEM public key and Base64-encode or decode
 * the cipher output.
 */
package com.dravitia.androidplugin

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import javax.crypto.Cipher

/**
 * Suppresses the lint check that asks for Log calls to be wrapped in a condition, so every Log.d
 * here runs and its message string is built unconditionally.
 */
@SuppressLint("LogConditional")
object ContentProviderHelper {
    /**
     * Games table URI, parsed again on every query and update; getGames and updateGames both
     * target it, so each read and the write that follows it go to the same table.
     */
    private const val GAMES_TABLE_URL = "content://com.dravitia.cuze.provider.games/games_table"
    /**
     * User table URI, parsed once into CONTENT_URI and read by getRefCode and getUserId.
     */
    private const val URL: String = "content://com.dravitia.cuze.provider/user_table"
    val CONTENT_URI: Uri = Uri.parse(URL)

    /**
     * Overload taking the timestamp first that simply delegates; the parameter types differ in
     * order, so both JVM signatures can coexist and callers may pass arguments either way.
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun setLastPlayDate(
        timestamp: Double,
        currentGameBundle: String,
        contentResolver: ContentResolver
    ) = setLastPlayDate(currentGameBundle, timestamp, contentResolver)

    @JvmStatic
    @Throws(InterruptedException::class)
    fun setLastPlayDate(
        currentGameBundle: String,
        timestamp: Double,
        contentResolver: ContentResolver
    ) {

        // Truncates toward zero, for example 1234.9 becomes 1234; every stored timestamp is a
        // whole Long in seconds.
        val value = timestamp.toLong()
        Log.d(
            "ContentProviderHelper",
            "----------------------------------------------" +
            "\n---> setLastPlayDate(currentGameBundle = $currentGameBundle, value = $value)"
        )
        // getGames sleeps 100 ms before querying and returns an empty list when the cursor is null
        // or has no rows.
        val allGames = getGames(contentResolver)
        Log.d(
            "ContentProviderHelper",
            "---> setLastPlayDate() ${allGames.size} games loaded from db"
        )
        // With no rows nothing is written back.
        if (allGames.isEmpty()) return


        Log.d(
            "ContentProviderHelper",
            "---> setLastPlayDate() gamesData: \n${
                allGames.map { game ->
                    " \n" +
                            "${game.bundle}" +
                            " | lastPlayed = ${game.lastPlayed}" +
                            " | isHighest = ${game.onFire}" +
                            " | highestDueDate = ${game.highestDueDate}" +
                            " | inters = ${game.interstitials?.let { parseDates(it) }}"
                }
            }"
        )


        // If no entry has this bundle the method returns without writing; if several share it,
        // find takes the first, but the map below changes all of them.
        val currentGame = allGames.find { it.bundle == currentGameBundle } ?: return
        Log.d(
            "ContentProviderHelper",
            "---> setLastPlayDate() currentGame = ${currentGame.bundle}"
        )

        // Every entry is kept in the new list because updateGames sends the full list as a single
        // JSON value, so each entry must be present in it.
        val updated = allGames.map { g ->
            if (g.bundle == currentGame.bundle) g.copy(lastPlayed = value) else g
        }

        Log.d(
            "ContentProviderHelper",
            "---> setLastPlayDate() updatedGames: \n${
                updated.map { game ->
                    "\n" +
                            "${game.bundle}" +
                            " | lastPlayed = ${game.lastPlayed}" +
                            " | isHighest = ${game.onFire}" +
                            " | highestDueDate = ${game.highestDueDate}" +
                            " | inters = ${game.interstitials?.let { parseDates(it) }}"
                }
            }"
        )
        // The write happens only after the whole list is built; a failure earlier leaves the
        // stored data unchanged.
        updateGames(contentResolver, updated)
        Log.d(
            "ContentProviderHelper",
            "---> setLastPlayDate() finished"
        )
    }

    /**
     * Picks one entry to become onFire, clears onFire and highestDueDate on all others, and
     * returns the chosen bundle, or null without writing anything.
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun setNextGameOnFire(
        currentGameBundle: String,
        timestamp: Double,
        contentResolver: ContentResolver
    ): String? {

        // This value becomes the highestDueDate of the chosen entry only.
        val value = timestamp.toLong()
        Log.d(
            "ContentProviderHelper",
            "----------------------------------------------" +
            "\n---> setNextGameOnFire(currentGameBundle = $currentGameBundle, value = $value)"
        )

        val allGames = getGames(contentResolver)
        Log.d(
            "ContentProviderHelper",
            "---> setNextGameOnFire() ${allGames.size} games loaded from db"
        )
        // An empty table returns null and leaves storage untouched.
        if (allGames.isEmpty()) return null


        Log.d(
            "ContentProviderHelper",
            "---> setNextGameOnFire() gamesData: \n${
                allGames.map { game ->
                    " \n" +
                            "${game.bundle}" +
                            " | lastPlayed = ${game.lastPlayed}" +
                            " | isHighest = ${game.onFire}" +
                            " | highestDueDate = ${game.highestDueDate}" +
                            " | inters = ${game.interstitials?.let { parseDates(it) }}"
                }
            }"
        )


        // Entries whose onFire is true and the entry for currentGameBundle can never be chosen.
        var filteredGames = allGames
            .filter { g -> !g.onFire && g.bundle != currentGameBundle }

        // Games that were never played take priority, in random order
        if (filteredGames.any { it.lastPlayed == null }) {
            filteredGames =  filteredGames.filter { it.lastPlayed == null }.shuffled()
        }

        Log.d(
            "ContentProviderHelper",
            "---> setNextGameOnFire() filtered games:\n${
                filteredGames.map { game ->
                    " \n" +
                            "${game.bundle}" +
                            " | lastPlayed = ${game.lastPlayed}" +
                            " | isHighest = ${game.onFire}" +
                            " | highestDueDate = ${game.highestDueDate}" +
                            " | inters = ${game.interstitials?.let { parseDates(it) }}"
                }
            }"
        )

        // An entry whose lastPlayed is null ranks as 0 and so comes first. minByOrNull keeps the
        // first minimum, so among several null entries the shuffled order decides. If the filter
        // left nothing, for example when the only entry is the current bundle, null is returned.
        val nextGameOnFire = filteredGames.minByOrNull { it.lastPlayed ?: 0L } ?: return null
        // Matching below is by bundle, so if two entries share this bundle both end up onFire.
        val nextGameOnFireBundle = nextGameOnFire.bundle
        Log.d(
            "ContentProviderHelper",
            "---> setNextGameOnFire() nextGameOnFireBundle: $nextGameOnFireBundle"
        )

        // Example: A is current, B is onFire, C has lastPlayed 50, D has lastPlayed 20. The filter
        // leaves C and D, neither is null, so D (20) is chosen. D is written with onFire true and
        // highestDueDate = value, while A, B and C get onFire false and highestDueDate null.
        val updated = allGames.map { g ->
            if (g.bundle == nextGameOnFireBundle) g.copy(onFire = true, highestDueDate = value)
            else g.copy(onFire = false, highestDueDate = null)
        }

        Log.d(
            "ContentProviderHelper",
            "---> setNextGameOnFire() updatedGames: \n${
                updated.map { game ->
                    " \n" +
                            "${game.bundle}" +
                            " | lastPlayed = ${game.lastPlayed}" +
                            " | isHighest = ${game.onFire}" +
                            " | highestDueDate = ${game.highestDueDate}" +
                            " | inters = ${game.interstitials?.let { parseDates(it) }}"
                }
            }"
        )
        // Reached only when a game was chosen; both null returns above skip the write, so the
        // previous onFire entry stays as it was.
        updateGames(contentResolver, updated)


        Log.d(
            "ContentProviderHelper",
            "---> setNextGameOnFire() return: $nextGameOnFireBundle"
        )
        return nextGameOnFireBundle
    }

    /**
     * Appends the timestamp to the current entry's interstitials and returns true only when that
     * completes a cycle and some other entry still has interstitials inside the window.
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun setInterstitialDate(
        currentGameBundle: String,
        timestamp: Double,
        cycleDuration: Double,
        contentResolver: ContentResolver
    ): Boolean {

        val value = timestamp.toLong()
        Log.d(
            "ContentProviderHelper",
            "----------------------------------------------" +
            "\n---> setInterstitialDate(currentGameBundle = $currentGameBundle, value = $value, cycleDuration = $cycleDuration)"
        )
        val allGames = getGames(contentResolver)
        Log.d(
            "ContentProviderHelper",
            "---> setInterstitialDate() ${allGames.size} games loaded from db"
        )
        // Empty table or unknown bundle returns false without writing.
        if (allGames.isEmpty()) return false


        Log.d(
            "ContentProviderHelper",
            "---> setInterstitialDate() gamesData: \n${
                allGames.map { game ->
                    " \n" +
                            "${game.bundle}" +
                            " | lastPlayed = ${game.lastPlayed}" +
                            " | isHighest = ${game.onFire}" +
                            " | highestDueDate = ${game.highestDueDate}" +
                            " | inters = ${game.interstitials?.let { parseDates(it) }}"
                }
            }"
        )


        val currentGame = allGames.find { it.bundle == currentGameBundle } ?: return false
        Log.d(
            "ContentProviderHelper",
            "---> setInterstitialDate() currentGame = ${currentGame.bundle}"
        )

        // A null list counts as empty; toMutableList makes a new list, so the list held by
        // currentGame is not changed by the add.
        var curGameInters = currentGame.interstitials ?: emptyList()
        curGameInters = curGameInters.toMutableList().apply { add(value) }
        Log.d(
            "ContentProviderHelper",
            "---> setInterstitialDate() upd: currentGameInterstitials = ${parseDates(curGameInters)}"
        )


        // The cycle is finished once the recorded interstitials span at least cycleDuration
        val isCycleFinished = curGameInters.sorted().let { it.last() - it.first() } >= cycleDuration
        Log.d(
            "ContentProviderHelper",
            "---> setInterstitialDate() isCycleFinished = $isCycleFinished"
        )

        // Example: stored [100, 400], value 700, cycleDuration 600 gives sorted [100, 400, 700]
        // with span 600 >= 600, so the cycle is finished. A single timestamp spans 0 and finishes
        // only when cycleDuration is 0 or less.
        if (isCycleFinished) {
            // The trimming window uses the device clock in seconds, not the timestamp passed in,
            // so the two can disagree if the caller's clock differs.
            val now = System.currentTimeMillis() / 1000

            // On a finished cycle every entry's list is trimmed, not just the current one.
            val updated = allGames.map { g ->

                val interstitials =
                    if (g.bundle == currentGame.bundle) curGameInters
                    else g.interstitials ?: emptyList()

                // Keep only the interstitials that fall within the last cycleDuration seconds
                val interstitialDates = interstitials.filter {
                    // Example: now = 1000 and cycleDuration = 600.5, which toLong makes 600, so
                    // dates of 400 or later are kept and older ones are dropped.
                    val isDatePassed = it >= now - cycleDuration.toLong()
                    Log.d(
                        "ContentProviderHelper",
                        "---> setInterstitialDate() filter -> interstitialDate = $it, isDatePassed = $isDatePassed"
                    )
                    isDatePassed
                }

                Log.d(
                    "ContentProviderHelper",
                    "---> setInterstitialDate() map -> interstitialDates = ${parseDates(interstitialDates)}"
                )

                // The current entry also gets lastPlayed = value; the other entries keep their
                // lastPlayed.
                g.copy(
                    lastPlayed = if (g.bundle == currentGame.bundle) value else g.lastPlayed,
                    interstitials = interstitialDates
                )
            }

            Log.d(
                "ContentProviderHelper",
                "---> setInterstitialDate() updatedGames: \n${
                    updated.map { game ->
                        " \n" +
                                "${game.bundle}" +
                                " | lastPlayed = ${game.lastPlayed}" +
                                " | isHighest = ${game.onFire}" +
                                " | highestDueDate = ${game.highestDueDate}" +
                                " | inters = ${game.interstitials?.let { parseDates(it) }}"
                    }
                }"
            )

            val otherGames = updated.filter { it.bundle != currentGame.bundle }
            // True when some other entry still has a non-empty list after the trimming above.
            val isOtherGameRanInCycle = otherGames.any { !it.interstitials.isNullOrEmpty() }
            Log.d(
                "ContentProviderHelper",
                "---> setInterstitialDate() isOtherGameRanInCycle = $isOtherGameRanInCycle"
            )

            // Storage is updated before the result is returned, so the trimmed lists persist
            // whether the result is true or false.
            updateGames(contentResolver, updated)
            Log.d(
                "ContentProviderHelper",
                "---> setInterstitialDate() updated games after finished cycle, " +
                        "isOtherGameRanInCycle = $isOtherGameRanInCycle"
            )
            return isOtherGameRanInCycle
        } else {

            // On an unfinished cycle only the current entry changes, getting lastPlayed = value
            // and the appended list; other entries' lists are left untrimmed.
            val updated = allGames.map { g ->
                if (g.bundle == currentGame.bundle)
                    g.copy(lastPlayed = value, interstitials = curGameInters)
                else
                    g
            }
            Log.d(
                "ContentProviderHelper",
                "---> setInterstitialDate() updatedGames: \n${
                    updated.map { game ->
                        "\n" +
                                "${game.bundle}" +
                                " | lastPlayed = ${game.lastPlayed}" +
                                " | isHighest = ${game.onFire}" +
                                " | highestDueDate = ${game.highestDueDate}" +
                                " | inters = ${game.interstitials?.let { parseDates(it) }}" +
                                "\n"
                    }
                }"
            )
            updateGames(contentResolver, updated)
            Log.d(
                "ContentProviderHelper",
                "---> setInterstitialDate() updated games, isOtherGameRanInCycle = false"
            )
            // An unfinished cycle always reports false.
            return false
        }
    }


    /**
     * Returns all entries as a JSON array, which is "[]" when the table is empty or the cursor is
     * null.
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun getAllGames(contentResolver: ContentResolver): String {

        val gamesData: List<GameData> = getGames(contentResolver)

        // The TypeToken keeps the element type so that Gson serializes the list as List<GameData>.
        val listType = object : TypeToken<List<GameData>>() {}.type

        return Gson().toJson(gamesData, listType)
    }


    /**
     * Read-only; nothing is written back.
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun getCurrentGameOnFire(contentResolver: ContentResolver): String? {
        Log.d("ContentProviderHelper", "---> getCurrentGameOnFire()")
        val gamesData = getGames(contentResolver)
        Log.d(
            "ContentProviderHelper",
            "----------------------------------------------\n---> getCurrentGameOnFire() gamesData: \n${
                gamesData.map { game ->
                    " \n" +
                            "${game.bundle}" +
                            " | lastPlayed = ${game.lastPlayed}" +
                            " | isHighest = ${game.onFire}" +
                            " | highestDueDate = ${game.highestDueDate}" +
                            " | inters = ${game.interstitials?.let { parseDates(it) }}"
                }
            }"
        )


        // Returns the first entry whose onFire is true, or null when there is none.
        val currentGameOnFire = gamesData.find { it.onFire }

        // Null when no entry is onFire, including when the table is empty.
        val currentGameOnFireBundle = currentGameOnFire?.bundle
        Log.d(
            "ContentProviderHelper",
            "---> getCurrentGameOnFire() onFire = $currentGameOnFireBundle"
        )
        return currentGameOnFireBundle
    }


    /**
     * The 100 ms sleep blocks the calling thread on every public game operation; an interruption
     * during it propagates as InterruptedException, which is why callers declare it.
     */
    @Throws(InterruptedException::class)
    private fun getGames(contentResolver: ContentResolver): List<GameData> {
        Thread.sleep(100)

        // Null projection, selection and sort order: every column of every row, in whatever order
        // the provider returns them.
        val cursor: Cursor? = contentResolver.query(
            Uri.parse(GAMES_TABLE_URL),
            null, null, null, null
        )


        val gameDatas = mutableListOf<GameData>()

        if (cursor != null && cursor.count > 0) {
            while (cursor.moveToNext()) {

                // One GameData per row, in cursor order, which is the list order all the updates
                // keep.
                gameDatas.add(GameData.fromCursor(cursor))
            }
        }
        cursor?.close()

        return gameDatas
    }

    /**
     * Returns column index 1 of the user table; the loop overwrites on each row, so the last row
     * wins, and no rows, a null cursor or a null value all give "".
     */
    @JvmStatic
    fun getRefCode(contentResolver: ContentResolver): String {
        var refCode: String? = null
        val cursor: Cursor? = contentResolver.query(
            CONTENT_URI, null,
            null, null, null
        )
        if (cursor != null && cursor.count > 0) {
            while (cursor.moveToNext()) {
                refCode = cursor.getString(1)
            }
        }
        cursor?.close()
        return refCode ?: ""
    }

    /**
     * Same reading rule as getRefCode, but column index 0.
     */
    @JvmStatic
    fun getUserId(contentResolver: ContentResolver): String {
        var userId: String? = null
        val cursor: Cursor? = contentResolver.query(
            CONTENT_URI, null,
            null, null, null
        )
        if (cursor != null && cursor.count > 0) {
            while (cursor.moveToNext()) {
                userId = cursor.getString(0)
            }
        }
        cursor?.close()
        return userId ?: ""
    }


    /**
     * Encrypts the text's UTF-8 bytes with RSA-OAEP under the given PEM public key and
     * Base64-encodes the result. An unparsable key, or input longer than the key size allows,
     * yields null instead of an exception.
     */
    @JvmStatic
    fun encrypt(stringToEncrypt: String, clientPubKeyStr: String): String? {

        return runCatching {
            val clientPubKey = getPublicKeyFromString(clientPubKeyStr)
            clientPubKey?.let {
                val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
                cipher.init(Cipher.ENCRYPT_MODE, clientPubKey)
                Base64.getEncoder()
                    .encodeToString(cipher.doFinal(stringToEncrypt.toByteArray()))
            }
        }.getOrNull()
    }

    /**
     * Base64-decodes the input, runs RSA with PKCS#1 padding in decrypt mode using the given
     * public key, and builds a UTF-8 string. Bad Base64, a bad key or a padding failure all return
     * null.
     */
    @JvmStatic
    fun decrypt(stringToDecrypt: String, serverPubKeyStr: String): String? {
        return runCatching {
            val serverPubKey = getPublicKeyFromString(serverPubKeyStr)
            serverPubKey?.let {
                val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
                cipher.init(Cipher.DECRYPT_MODE, serverPubKey)
                String(cipher.doFinal(Base64.getDecoder().decode(stringToDecrypt)))
            }
        }.getOrNull()
    }


    /**
     * Strips the PEM header only when it is directly followed by "\n", and strips the footer. The
     * MIME decoder skips the remaining line breaks, and the bytes are read as an X.509
     * SubjectPublicKeyInfo RSA key. runCatching turns any failure into null.
     */
    @Throws(Exception::class)
    fun getPublicKeyFromString(keyString: String): PublicKey? {
        return runCatching {
            val publicKeyPEM: String = keyString
                .replace("-----BEGIN PUBLIC KEY-----\n", "")
                .replace("-----END PUBLIC KEY-----", "")

            val encoded: ByteArray = Base64.getMimeDecoder().decode(publicKeyPEM)
            val keyFactory: KeyFactory = KeyFactory.getInstance("RSA")
            val keySpec = X509EncodedKeySpec(encoded)
            keyFactory.generatePublic(keySpec)
        }.getOrNull()
    }

    /**
     * Only 1 maps to true; null, 0 and every other value map to false.
     */
    fun Int?.toBoolean(): Boolean = this == 1


    /**
     * True only when the active network reports the VPN transport; no active network or no
     * capabilities gives false. Reading network capabilities needs the ACCESS_NETWORK_STATE
     * permission.
     */
    @JvmStatic
    private fun isVPNEnabled(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNetwork = cm.activeNetwork
        val capabilities = cm.getNetworkCapabilities(activeNetwork)

        return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    }

    /**
     * Sends the whole list as one GAMES_JSON value with an empty selection and no arguments, so
     * how it is applied is up to the provider; the returned row count is ignored.
     */
    private fun updateGames(contentResolver: ContentResolver, games: List<GameData>) {
        Log.d("ContentProviderHelper", "---> updateGames()")

        val contentValues = ContentValues()
        val type = object : TypeToken<List<GameData>>() {}.type
        contentValues.apply {
            put("GAMES_JSON", Gson().toJson(games, type))
        }
        contentResolver.update(Uri.parse(GAMES_TABLE_URL), contentValues, "", arrayOf())
    }

    // Dates are stored in seconds
    private fun parseDates(l: List<Long>): String {
        // Shows only the time of day in the device's default time zone. Seconds are multiplied by
        // 1000 to get milliseconds, so 3661 formats as 01:01:01 in UTC and shifts in other zones.
        val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.US)
        return l.joinToString(
            prefix = "[",
            postfix = "]",
            separator = ", ") { dateFormat.format(it * 1000).toString() }
    }
}
