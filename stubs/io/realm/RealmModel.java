// Stand-in for io.realm.RealmModel of Realm Java (io.realm:realm-android-library), whose native core and bytecode
// transformer cannot run on the JVM: marks a class whose objects the in-memory Realm stand-in stores.
package io.realm;

public interface RealmModel {
}
