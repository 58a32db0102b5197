/*
 * Exposes StubAccountAuthenticator to the system. onCreate builds the authenticator and onBind
 * returns its binder, relying on the service lifecycle calling onCreate before onBind.
 */
package com.ls.iris.apps.recorder.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stub authenticator service, to allow creation of account.
 */
public final class StubAuthenticatorService extends Service {

    /**
     * Null until onCreate runs; onBind dereferences it.
     */
    private StubAccountAuthenticator authenticator;

    //----< Service >--------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new StubAccountAuthenticator(this);
    }
}
