/*
 * Receives the broadcasts it is registered for and does nothing, because onReceive has an empty
 * body.
 */
package com.fenratix.circleback.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

@SuppressWarnings("UnusedDeclaration")
public class CBInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
