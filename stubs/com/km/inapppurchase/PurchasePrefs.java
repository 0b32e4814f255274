/*
 * Stand-in for the in-app purchase flag (com.km.inapppurchase), which is not served here: it
 * answers unpaid. Nothing in the app writes the flag it reads; only a test's own call can set it.
 */
package com.km.inapppurchase;

import android.content.Context;

public class PurchasePrefs {

    public static boolean isPurchased(Context context) {
        return context.getSharedPreferences("inapppurchase", Context.MODE_PRIVATE)
                .getBoolean("purchased", false);
    }
}
