// Stand-in for io.realm.RealmObject of Realm Java (io.realm:realm-android-library): the base class of the stored
// models. The stand-in never subclasses models, so a model's own fields hold its values.
package io.realm;

/**
 * Empty here; Realm's RealmObject has instance methods such as isValid and deleteFromRealm.
 */
public abstract class RealmObject implements RealmModel {
}
