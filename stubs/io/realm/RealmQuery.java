// Stand-in for io.realm.RealmQuery of Realm Java (io.realm:realm-android-library): a query over the stored objects
// of one class. Conditions follow each other with an implied and(), which binds tighter than or();
// beginGroup()/endGroup() bracket them. Field names are the Java field names, and sort also takes a path through
// links ("lastMessage.time"). Numbers compare by value; nulls sort first ascending, as in Realm.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

public class RealmQuery<E> {

    private final Realm realm;
    private final Class<E> clazz;
    /** Open groups, innermost last; a group is a list of alternatives, each a list of conditions all must meet. */
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private String sortPath;
    private Sort sortOrder;
    private long limit = -1;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.push(newGroup());
    }

    /**
     * The field's type is not checked, so a field holding a non-number simply never matches; Realm
     * rejects the query when the field is not of a fitting type.
     */
    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return condition(fieldName, fieldValue -> RealmStore.same(fieldValue, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, fieldValue -> RealmStore.same(fieldValue, value));
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return condition(fieldName, fieldValue -> fieldValue != null && RealmStore.compare(fieldValue, value) > 0);
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> or() {
        List<List<Predicate<Object>>> group = groups.peek();
        if (group.get(group.size() - 1).isEmpty()) {
            throw new UnsupportedOperationException("Missing left-hand side of OR");
        }
        group.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.push(newGroup());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() == 1) {
            throw new UnsupportedOperationException("Subqueries are not allowed: endGroup without beginGroup");
        }
        Predicate<Object> group = toPredicate(groups.pop());
        return add(group);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        RealmStore.checkPath(clazz, fieldName);
        this.sortPath = fieldName;
        this.sortOrder = sortOrder;
        return this;
    }

    /**
     * Here the limit always applies after sorting, whatever the call order; Realm applies sort and
     * limit in the order they were called.
     */
    public RealmQuery<E> limit(long limit) {
        if (limit < 1) {
            throw new IllegalArgumentException("Only positive numbers above 0 are allowed. Yours was: " + limit);
        }
        this.limit = limit;
        return this;
    }

    /**
     * Neither findAll nor findFirst checks that the Realm is still open; Realm's throw
     * IllegalStateException on a closed Realm.
     */
    public RealmResults<E> findAll() {
        final Predicate<Object> filter = finish();
        final Comparator<Object> order = comparator();
        final long max = limit;
        final RealmStore store = realm.store();
        return new RealmResults<>(realm, () -> store.select(clazz, filter, order, max));
    }

    public E findFirst() {
        List<E> rows = realm.store().select(clazz, finish(), comparator(), 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private RealmQuery<E> condition(final String fieldName, final Predicate<Object> test) {
        RealmStore.checkPath(clazz, fieldName);
        return add(row -> test.test(RealmStore.read(row, fieldName)));
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    private Predicate<Object> finish() {
        if (groups.size() != 1) {
            throw new UnsupportedOperationException("Missing an ending bracket: beginGroup without endGroup");
        }
        return toPredicate(groups.peek());
    }

    private Comparator<Object> comparator() {
        if (sortPath == null) {
            return null;
        }
        final String path = sortPath;
        Comparator<Object> ascending = (a, b) -> {
            Object x = RealmStore.read(a, path);
            Object y = RealmStore.read(b, path);
            if (x == null || y == null) {
                return x == null ? (y == null ? 0 : -1) : 1;
            }
            return RealmStore.compare(x, y);
        };
        return sortOrder == Sort.DESCENDING ? ascending.reversed() : ascending;
    }

    private static List<List<Predicate<Object>>> newGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        return group;
    }

    private static Predicate<Object> toPredicate(List<List<Predicate<Object>>> group) {
        final List<List<Predicate<Object>>> alternatives = new ArrayList<>();
        for (List<Predicate<Object>> conditions : group) {
            alternatives.add(new ArrayList<>(conditions));
        }
        return row -> {
            for (List<Predicate<Object>> conditions : alternatives) {
                boolean all = true;
                for (Predicate<Object> condition : conditions) {
                    if (!condition.test(row)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    return true;
                }
            }
            return false;
        };
    }
}
