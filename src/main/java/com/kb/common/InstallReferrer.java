package com.kb.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's install-referrer broadcast and keeps the referrer until Backgammon hands it
 * to the core and clears it.
 */
public class InstallReferrer extends BroadcastReceiver {

    /**
     * Static, so it lives only as long as the process.
     */
    public static String ReffererUrl = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        // A broadcast without a referrer keeps any value already held.
        if (referrer != null)
            ReffererUrl = referrer;
    }
}
