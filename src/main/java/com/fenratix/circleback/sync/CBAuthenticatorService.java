/*
 * Hands the framework the binder of a new CBAuthenticator, created afresh on each bind.
 */
package com.fenratix.circleback.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CBAuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        CBAuthenticator authenticator = new CBAuthenticator(this);
        return authenticator.getIBinder();
    }
}
