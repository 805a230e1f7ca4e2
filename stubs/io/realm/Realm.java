// Stand-in for io.realm.Realm of Realm Java (io.realm:realm-android-library 10.x), whose native core and bytecode
// transformer cannot run on the JVM. An in-memory database with the calls the app makes:
// - one store per RealmConfiguration name, shared by every instance; close() only ends this handle;
// - copyToRealmOrUpdate stores a copy. Primary key: no model declares @PrimaryKey, yet the app upserts Message and
//   RealmConversation, each identified by its field "id" (the message id; the conversation id that
//   RealmConversationFactory derives), so "id" is the key of every class that has such a field. Linked objects and
//   RealmList elements are stored too (upserted by "id", added when they have none); @Ignore fields are not stored;
// - queries read fields by reflection (RealmQuery); results stay live and tell their listeners after each commit;
// - executeTransactionAsync runs the transaction at once on the calling thread.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class Realm {

    public interface Transaction {

        void execute(Realm realm);
    }

    private static RealmConfiguration defaultConfiguration;

    private final RealmStore store;
    private boolean closed;
    private boolean inTransaction;

    private Realm(RealmStore store) {
        this.store = store;
    }

    /**
     * Sets Realm's own default configuration unless one is set already; nothing else needs the context.
     */
    public static synchronized void init(Context context) {
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    /**
     * Each call returns a new handle over the shared store; Realm caches one instance per thread
     * and counts the opens, so its close() ends the instance only after as many closes as gets.
     */
    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm(RealmStore.forName(defaultConfiguration.getName()));
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Runs the transaction and commits it. When it throws, every write it made is undone and the throwable passed on.
     */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        Set<Object> written;
        synchronized (store) {
            store.begin();
            inTransaction = true;
            try {
                transaction.execute(this);
            } catch (Throwable t) {
                store.rollback();
                throw t;
            } finally {
                inTransaction = false;
            }
            written = store.commit();
        }
        store.notifyResults(written);
    }

    /**
     * Runs at once, on the calling thread; the listeners hear of the commit on their own threads.
     */
    public void executeTransactionAsync(Transaction transaction) {
        // Returns nothing; Realm's executeTransactionAsync returns a RealmAsyncTask.
        executeTransaction(transaction);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        return store.upsert(object, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        checkInTransaction();
        List<E> stored = new ArrayList<>();
        IdentityHashMap<Object, Object> copies = new IdentityHashMap<>();
        for (E object : objects) {
            if (object == null) {
                throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
            }
            stored.add(store.upsert(object, copies));
        }
        return stored;
    }

    RealmStore store() {
        return store;
    }

    void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    /**
     * Only the closed flag is checked, so a handle works from any thread; Realm throws
     * IllegalStateException when an instance is used off the thread that opened it.
     */
    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }
}
