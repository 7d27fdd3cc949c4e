// Stand-in for the GCM client library's GCMBaseIntentService: it hands registration intents to
// onRegistered, onUnregistered and onError, and received pushes (their extras) to onMessage.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * Sender ids are ignored here; the library's class keeps them for getSenderIds.
     */
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (RECEIVE.equals(intent.getAction())) {
            onMessage(this, intent);
        } else if (GCMRegistrar.REGISTRATION.equals(intent.getAction())) {
            String id = intent.getStringExtra("registration_id");
            if (intent.getStringExtra("error") != null) {
                // Every error reaches onError here; the library sends SERVICE_NOT_AVAILABLE to
                // onRecoverableError and retries.
                onError(this, intent.getStringExtra("error"));
            } else if (id != null) {
                getSharedPreferences(GCMRegistrar.PREFERENCES, 0).edit().putString("regId", id).commit();
                onRegistered(this, id);
            } else {
                getSharedPreferences(GCMRegistrar.PREFERENCES, 0).edit().remove("regId").commit();
                onUnregistered(this, intent.getStringExtra("unregistered"));
            }
        }
    }
}
