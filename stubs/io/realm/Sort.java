// Stand-in for io.realm.Sort of Realm Java (io.realm:realm-android-library): the order RealmQuery.sort takes.
package io.realm;

/**
 * Unlike Realm's enum, carries no boolean value or getValue().
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
