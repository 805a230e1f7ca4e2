// Stand-in for io.realm.OrderedRealmCollectionChangeListener of Realm Java (io.realm:realm-android-library): like
// RealmChangeListener, and also told which rows were deleted, inserted and changed.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {

    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
