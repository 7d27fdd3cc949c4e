// Stand-in for the GCM client library's GCMRegistrar. Google's push service is not rebuilt:
// register() plays its part on this device, making a registration id and handing it to the
// app's GCMIntentService as a registration intent, as the push service's broadcast would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String PREFERENCES = "com.google.android.gcm";

    private GCMRegistrar() {
    }

    /**
     * Empty here; the library throws UnsupportedOperationException on devices without GCM support.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * Empty here; the library throws IllegalStateException when the manifest lacks GCM's
     * permissions or receiver.
     */
    public static void checkManifest(Context context) {
    }

    /** The push service answers one app on one device with the same id, so it is made once. */
    public static void register(Context context, String... senderIds) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, 0);
        if (!prefs.contains("issuedId")) {
            prefs.edit().putString("issuedId", UUID.randomUUID().toString()).commit();
        }
        deliver(context, "registration_id", prefs.getString("issuedId", ""));
    }

    public static void unregister(Context context) {
        deliver(context, "unregistered", getRegistrationId(context));
    }

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCES, 0).getString("regId", "");
    }

    private static void deliver(Context context, String key, String value) {
        Intent intent = new Intent(REGISTRATION).putExtra(key, value);
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        context.startService(intent);
    }
}
