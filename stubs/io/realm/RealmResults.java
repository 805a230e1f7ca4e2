// Stand-in for io.realm.RealmResults of Realm Java (io.realm:realm-android-library): the live result of a
// RealmQuery. It re-runs its query when the data has changed since it last ran, and after each commit that changes
// it, tells its listeners on the thread that added them (at once when that is the committing thread).
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

public class RealmResults<E> extends AbstractList<E> {

    private final Realm realm;
    private final Supplier<List<E>> query;
    private List<E> rows;
    private long version = -1;
    private final List<Object> listeners = new ArrayList<>();
    /** The rows the listeners last heard of. */
    private List<E> notified;
    private Looper looper;

    RealmResults(Realm realm, Supplier<List<E>> query) {
        this.realm = realm;
        this.query = query;
    }

    private List<E> rows() {
        checkValid();
        long current = realm.store().version();
        // A read after any commit, from any thread, re-runs the query; Realm's results move to a
        // new version only when their own thread's Realm refreshes.
        if (rows == null || version != current) {
            rows = query.get();
            version = current;
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    public boolean isValid() {
        return !realm.isClosed();
    }

    /**
     * Queries run at once, so results are always loaded.
     */
    public boolean isLoaded() {
        return true;
    }

    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        List<E> doomed = new ArrayList<>(rows());
        realm.store().delete(doomed);
        return !doomed.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        addListener(listener);
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        addListener(listener);
    }

    public void removeAllChangeListeners() {
        checkValid();
        listeners.clear();
        realm.store().unwatch(this);
    }

    private void addListener(Object listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        checkValid();
        if (listeners.isEmpty()) {
            notified = new ArrayList<>(rows());
            // A thread without a Looper is accepted, and its listeners then run on whichever
            // thread commits; Realm's addChangeListener throws IllegalStateException on such a
            // thread.
            looper = Looper.myLooper();
            realm.store().watch(this);
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Called after a commit with the objects it wrote.
     */
    @SuppressWarnings("unchecked")
    void committed(Set<Object> written) {
        if (!isValid() || listeners.isEmpty()) {
            return;
        }
        final List<E> after = new ArrayList<>(rows());
        final OrderedCollectionChangeSet changeSet = OrderedCollectionChangeSet.between(notified, after,
                row -> realm.store().changed(row, written));
        notified = after;
        if (changeSet.isEmpty()) {
            return;
        }
        Runnable tell = () -> {
            if (!isValid()) {
                return;
            }
            for (Object listener : new ArrayList<>(listeners)) {
                if (listener instanceof RealmChangeListener) {
                    ((RealmChangeListener<RealmResults<E>>) listener).onChange(this);
                } else {
                    ((OrderedRealmCollectionChangeListener<RealmResults<E>>) listener).onChange(this, changeSet);
                }
            }
        };
        if (looper == null || looper == Looper.myLooper()) {
            tell.run();
        } else {
            new Handler(looper).post(tell);
        }
    }

    private void checkValid() {
        if (!isValid()) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }
}
