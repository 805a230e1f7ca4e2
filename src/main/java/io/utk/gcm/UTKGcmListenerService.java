/*
 * Extends the GCM listener service without overriding any of its methods.
 */
package io.utk.gcm;

import com.google.android.gms.gcm.GcmListenerService;

public class UTKGcmListenerService extends GcmListenerService{
}
