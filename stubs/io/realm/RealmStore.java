// Not a Realm class: the in-memory database behind the Realm stand-in (it stands in for the native core of
// io.realm:realm-android-library). Rows are kept per class in insertion order, by the value of the primary key
// field "id" (see Realm) or, in a class without one, each under a key of its own.
package io.realm;

import io.realm.annotations.Ignore;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

final class RealmStore {

    private static final String PRIMARY_KEY = "id";
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> STORED_FIELDS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, List<Field>> IGNORED_FIELDS = new ConcurrentHashMap<>();

    private final Map<Class<?>, LinkedHashMap<Object, Object>> tables = new HashMap<>();
    private final List<WeakReference<RealmResults<?>>> watched = new ArrayList<>();
    private volatile long version;

    // The open write transaction: the tables and field values as they were before it changed them, and the
    // objects it wrote.
    private Map<Class<?>, LinkedHashMap<Object, Object>> savedTables;
    private Map<Object, Object[]> savedValues;
    private Set<Object> written;

    static synchronized RealmStore forName(String name) {
        return STORES.computeIfAbsent(name, n -> new RealmStore());
    }

    long version() {
        return version;
    }

    // ---- transactions (the caller holds this store's lock) ----

    void begin() {
        if (written != null) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        savedTables = new HashMap<>();
        savedValues = new IdentityHashMap<>();
        written = Collections.newSetFromMap(new IdentityHashMap<>());
    }

    Set<Object> commit() {
        Set<Object> done = written;
        savedTables = null;
        savedValues = null;
        written = null;
        return done;
    }

    void rollback() {
        tables.putAll(savedTables);
        for (Map.Entry<Object, Object[]> saved : savedValues.entrySet()) {
            Object row = saved.getKey();
            List<Field> fields = allFields(row.getClass());
            for (int i = 0; i < fields.size(); i++) {
                set(fields.get(i), row, saved.getValue()[i]);
            }
        }
        version++;
        commit();
    }

    @SuppressWarnings("unchecked")
    <E> E upsert(E object, Map<Object, Object> copies) {
        Object done = copies.get(object);
        if (done != null) {
            return (E) done;
        }
        Class<?> type = object.getClass();
        Field key = field(type, PRIMARY_KEY);
        // A class with no "id" field gets a new key, so every call adds a row and nothing is
        // updated; Realm's copyToRealmOrUpdate throws IllegalArgumentException when the object
        // passed in has no primary key.
        Object id = key == null ? new Object() : get(key, object);
        LinkedHashMap<Object, Object> table = changeTable(type);
        Object row = table.get(id);
        if (row == null) {
            row = instantiate(type);
            table.put(id, row);
        } else {
            // Ignored fields are not stored: an updated object reads as a freshly loaded one.
            remember(row);
            for (Field field : ignoredFields(type)) {
                set(field, row, emptyValue(field.getType()));
            }
        }
        copies.put(object, row);
        for (Field field : storedFields(type)) {
            set(field, row, copy(get(field, object), copies));
        }
        written.add(row);
        version++;
        return (E) row;
    }

    private Object copy(Object value, Map<Object, Object> copies) {
        if (value instanceof RealmModel) {
            return upsert(value, copies);
        }
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object element : (RealmList<?>) value) {
                list.add(copy(element, copies));
            }
            return list;
        }
        return value;
    }

    /**
     * Removes the rows; links to them become null and lists drop them, as in Realm.
     */
    void delete(Collection<?> rows) {
        Set<Object> doomed = Collections.newSetFromMap(new IdentityHashMap<>());
        doomed.addAll(rows);
        Set<Class<?>> types = new HashSet<>();
        for (Object row : rows) {
            types.add(row.getClass());
        }
        for (Class<?> type : types) {
            changeTable(type).values().removeIf(doomed::contains);
        }
        for (LinkedHashMap<Object, Object> table : tables.values()) {
            for (Object row : table.values()) {
                for (Field field : storedFields(row.getClass())) {
                    Object value = get(field, row);
                    if (value != null && doomed.contains(value)) {
                        remember(row);
                        set(field, row, null);
                        written.add(row);
                    } else if (value instanceof RealmList && ((RealmList<?>) value).stream().anyMatch(doomed::contains)) {
                        RealmList<Object> kept = new RealmList<>();
                        for (Object element : (RealmList<?>) value) {
                            if (!doomed.contains(element)) {
                                kept.add(element);
                            }
                        }
                        remember(row);
                        set(field, row, kept);
                        written.add(row);
                    }
                }
            }
        }
        version++;
    }

    private LinkedHashMap<Object, Object> changeTable(Class<?> type) {
        LinkedHashMap<Object, Object> table = tables.computeIfAbsent(type, t -> new LinkedHashMap<>());
        savedTables.computeIfAbsent(type, t -> new LinkedHashMap<>(table));
        return table;
    }

    private void remember(Object row) {
        if (!savedValues.containsKey(row)) {
            List<Field> fields = allFields(row.getClass());
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = get(fields.get(i), row);
            }
            savedValues.put(row, values);
        }
    }

    // ---- reading ----

    synchronized <E> List<E> select(Class<E> type, Predicate<Object> filter, Comparator<Object> order, long limit) {
        List<E> rows = new ArrayList<>();
        LinkedHashMap<Object, Object> table = tables.get(type);
        if (table != null) {
            // Unsorted results come back in insertion order here; Realm guarantees no order for
            // results that are not sorted.
            for (Object row : table.values()) {
                if (filter.test(row)) {
                    rows.add(type.cast(row));
                }
            }
        }
        if (order != null) {
            rows.sort(order);
        }
        if (limit >= 0 && rows.size() > limit) {
            rows = new ArrayList<>(rows.subList(0, (int) limit));
        }
        return rows;
    }

    /**
     * Whether the commit wrote the row or an object it links to.
     */
    boolean changed(Object row, Set<Object> written) {
        if (written.contains(row)) {
            return true;
        }
        for (Field field : storedFields(row.getClass())) {
            Object value = get(field, row);
            if (value != null && written.contains(value)) {
                return true;
            }
            if (value instanceof RealmList && ((RealmList<?>) value).stream().anyMatch(written::contains)) {
                return true;
            }
        }
        return false;
    }

    // ---- change listeners ----

    synchronized void watch(RealmResults<?> results) {
        watched.add(new WeakReference<>(results));
    }

    synchronized void unwatch(RealmResults<?> results) {
        watched.removeIf(ref -> ref.get() == null || ref.get() == results);
    }

    void notifyResults(Set<Object> written) {
        List<RealmResults<?>> all = new ArrayList<>();
        synchronized (this) {
            watched.removeIf(ref -> ref.get() == null);
            for (WeakReference<RealmResults<?>> ref : watched) {
                RealmResults<?> results = ref.get();
                if (results != null) {
                    all.add(results);
                }
            }
        }
        for (RealmResults<?> results : all) {
            results.committed(written);
        }
    }

    // ---- fields by reflection ----

    /**
     * Reads a field, or a path of fields through links ("lastMessage.time"); null when a link on the way is null.
     */
    static Object read(Object row, String path) {
        Object value = row;
        for (String name : path.split("\\.")) {
            if (value == null) {
                return null;
            }
            value = get(field(value.getClass(), name), value);
        }
        return value;
    }

    /**
     * Throws as Realm does when a query names a field the class does not store.
     */
    static void checkPath(Class<?> type, String path) {
        Class<?> current = type;
        for (String name : path.split("\\.")) {
            Field field = current == null ? null : field(current, name);
            if (field == null) {
                throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '"
                        + (current == null ? path : current.getSimpleName()) + "'.");
            }
            // Only a to-one link leads on, so a path through a RealmList field fails at its next
            // name; Realm queries may step through to-many links.
            current = RealmModel.class.isAssignableFrom(field.getType()) ? field.getType() : null;
        }
    }

    static boolean same(Object fieldValue, Object value) {
        if (fieldValue == null || value == null) {
            return fieldValue == value;
        }
        if (fieldValue instanceof Number && value instanceof Number) {
            return compare(fieldValue, value) == 0;
        }
        return fieldValue.equals(value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    private static Field field(Class<?> type, String name) {
        for (Field field : storedFields(type)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    private static List<Field> storedFields(Class<?> type) {
        return STORED_FIELDS.computeIfAbsent(type, t -> fields(t, false));
    }

    private static List<Field> ignoredFields(Class<?> type) {
        return IGNORED_FIELDS.computeIfAbsent(type, t -> fields(t, true));
    }

    private static List<Field> allFields(Class<?> type) {
        List<Field> fields = new ArrayList<>(storedFields(type));
        fields.addAll(ignoredFields(type));
        return fields;
    }

    private static List<Field> fields(Class<?> type, boolean ignored) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                    continue;
                }
                if (field.isAnnotationPresent(Ignore.class) == ignored) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Object get(Field field, Object row) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object row, Object value) {
        try {
            field.set(row, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object emptyValue(Class<?> type) {
        return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
    }

    private static Object instantiate(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            // A private or protected no-argument constructor is accepted here; Realm's annotation
            // processor rejects a model that has custom constructors but no public no-argument
            // one.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Realm needs a no-argument constructor in " + type.getName(), e);
        }
    }
}
