package com.payssion.android.sdk;

/**
 * Stand-in for the Payssion SDK's configuration (the SDK is not served by any registry here).
 * It keeps the language the payment screens would use.
 */
public class PayssionConfig {

    private static String sLanguage;

    public static void setLanguage(String language) {
        sLanguage = language;
    }

}
