// Stands in for the map SDK's MapsInitializer: records the privacy consent and the key it is given.
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {
    public static boolean privacyShown;
    public static boolean privacyAgreed;
    public static String apiKey;

    public static void updatePrivacyShow(Context context, boolean shown, boolean contained) {
        privacyShown = shown && contained;
    }

    public static void updatePrivacyAgree(Context context, boolean agreed) {
        privacyAgreed = agreed;
    }

    public static void setApiKey(String key) {
        apiKey = key;
    }
}
