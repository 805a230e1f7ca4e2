/*
 * Bound service that exposes a single UTKAuthenticator to the system's AccountManager. onCreate
 * builds it before any bind, so onBind always returns its binder.
 */
package io.utk.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UTKAuthenticatorService extends Service {

    private UTKAuthenticator utkAuthenticator;

    @Override
    public void onCreate() {
        utkAuthenticator = new UTKAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Get the IBinder for incoming Intent
        return utkAuthenticator.getIBinder();
    }
}
