// Stand-in for io.realm.RealmList of Realm Java (io.realm:realm-android-library): the list type of a model's to-many
// field. A stored copy holds a new RealmList of the stored elements.
package io.realm;

import java.util.ArrayList;

/**
 * A stored list takes writes outside a transaction; Realm's managed RealmList throws then.
 */
public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }
}
