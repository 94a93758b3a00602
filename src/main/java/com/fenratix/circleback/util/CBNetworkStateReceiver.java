/*
 * Receives the broadcasts it is registered for. It only reads the intent's extras and discards
 * them, with no other effect.
 */
package com.fenratix.circleback.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

@SuppressWarnings("UnusedDeclaration")
public class CBNetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getExtras();
    }

}
