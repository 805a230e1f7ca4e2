// Stand-in for io.realm.RealmConfiguration of Realm Java (io.realm:realm-android-library). The stand-in keeps its
// data in memory, one store per configuration name ("default.realm", Realm's default), shared by every Realm
// instance opened with that name.
package io.realm;

public class RealmConfiguration {

    private final String name;

    private RealmConfiguration(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    public static class Builder {

        private final String name = "default.realm";

        /**
         * Works before Realm.init has run; Realm's Builder throws IllegalStateException then.
         */
        public Builder() {
        }

        /**
         * An in-memory store has no schema on disk to migrate, so there is never anything to delete.
         */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(name);
        }
    }
}
