// Stand-in for io.realm.internal.RealmObjectProxy of Realm Java (io.realm:realm-android-library): the interface of the
// generated managed subclasses. The in-memory stand-in makes none, so no model object is ever one.
package io.realm.internal;

import io.realm.RealmModel;

/**
 * Unlike Realm's interface, declares no realmGet$proxyState().
 */
public interface RealmObjectProxy extends RealmModel {

    void realm$injectObjectContext();
}
