/*
 * Static factories that write a fixed debug log entry naming the call, then construct and return a
 * new instance from their single argument, so each construction is logged first.
 */
package com.ironsource;

import com.safedk.android.utils.Logger;

public class SafeIronSourceu130ronsourceBridge {
    public static hp$b com_ironsource_hp$b_jsonObjectInit(boolean flag) {
        // The message never includes the flag value, so every call logs identical text.
        Logger.d("IronSourceNetwork|SafeDK: Partial-Network> Lcom/ironsource/SafeIronSource\u0130ronsourceBridge;->com_ironsource_hp$b_jsonObjectInit(Z)Lcom/ironsource/hp$b;");
        return new hp$b(flag);
    }

    /**
     * The outer instance goes straight to the constructor, with no null check here.
     */
    public static tc$a$a com_ironsource_tc$a$a_jsonObjectInit(tc$a outer) {
        Logger.d("IronSourceNetwork|SafeDK: Partial-Network> Lcom/ironsource/SafeIronSource\u0130ronsourceBridge;->com_ironsource_tc$a$a_jsonObjectInit(Lcom/ironsource/tc$a;)Lcom/ironsource/tc$a$a;");
        return new tc$a$a(outer);
    }
}
