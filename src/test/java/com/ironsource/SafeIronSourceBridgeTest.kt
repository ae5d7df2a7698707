/*
 * Checks that both bridge factories return an object and write a log line that ends in the
 * factory's name and JVM method descriptor.
 */
package com.ironsource

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SafeIronSourceBridgeTest {
    @Test
    fun eachFactoryBuildsItsObjectAndLogsItsSignature() {
        assertNotNull(SafeIronSourceu130ronsourceBridge.`com_ironsource_hp$b_jsonObjectInit`(true))
        assertNotNull(SafeIronSourceu130ronsourceBridge.`com_ironsource_tc$a$a_jsonObjectInit`(`tc$a`()))
        // ShadowLog keeps every android.util.Log call made in the test, and Logger.d passes its
        // messages there.
        val logs = ShadowLog.getLogs().map { it.msg }
        // In the descriptor Z is boolean and L…; names a class, so hp$b is built from a boolean.
        assertTrue(logs.any { it.endsWith("->com_ironsource_hp\$b_jsonObjectInit(Z)Lcom/ironsource/hp\$b;") })
        assertTrue(logs.any { it.endsWith("->com_ironsource_tc\$a\$a_jsonObjectInit(Lcom/ironsource/tc\$a;)Lcom/ironsource/tc\$a\$a;") })
    }
}
