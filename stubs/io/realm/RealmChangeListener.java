// Stand-in for io.realm.RealmChangeListener of Realm Java (io.realm:realm-android-library): told after a committed
// write transaction changed the results it listens to.
package io.realm;

public interface RealmChangeListener<T> {

    void onChange(T t);
}
