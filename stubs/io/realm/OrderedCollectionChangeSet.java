// Stand-in for io.realm.OrderedCollectionChangeSet of Realm Java (io.realm:realm-android-library): what one commit did
// to a RealmResults. Deletions index the old rows, insertions and changes the new ones; rows that changed their order
// count as deleted and inserted.
package io.realm;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class OrderedCollectionChangeSet {

    public enum State {
        INITIAL,
        UPDATE,
        ERROR
    }

    public static final class Range {

        public final int startIndex;
        public final int length;

        Range(int startIndex, int length) {
            this.startIndex = startIndex;
            this.length = length;
        }
    }

    private final int[] deletions;
    private final int[] insertions;
    private final int[] changes;

    private OrderedCollectionChangeSet(int[] deletions, int[] insertions, int[] changes) {
        this.deletions = deletions;
        this.insertions = insertions;
        this.changes = changes;
    }

    /**
     * Compares two results of one query by object identity; a row is changed when changed says so.
     */
    static OrderedCollectionChangeSet between(List<?> before, List<?> after, Predicate<Object> changed) {
        Map<Object, Integer> newIndex = new IdentityHashMap<>();
        for (int i = 0; i < after.size(); i++) {
            newIndex.put(after.get(i), i);
        }
        Map<Object, Boolean> kept = new IdentityHashMap<>();
        int last = -1;
        boolean inOrder = true;
        for (Object row : before) {
            Integer index = newIndex.get(row);
            if (index != null) {
                inOrder &= index > last;
                last = index;
                kept.put(row, true);
            }
        }
        List<Integer> deleted = new ArrayList<>();
        for (int i = 0; i < before.size(); i++) {
            // Once any kept row has moved relative to another, every old index counts as deleted
            // and every new one as inserted, and no changes are reported; Realm reports as deleted
            // and inserted only the rows that moved.
            if (!inOrder || !kept.containsKey(before.get(i))) {
                deleted.add(i);
            }
        }
        List<Integer> inserted = new ArrayList<>();
        List<Integer> modified = new ArrayList<>();
        for (int i = 0; i < after.size(); i++) {
            Object row = after.get(i);
            if (!inOrder || !kept.containsKey(row)) {
                inserted.add(i);
            } else if (changed.test(row)) {
                modified.add(i);
            }
        }
        return new OrderedCollectionChangeSet(toArray(deleted), toArray(inserted), toArray(modified));
    }

    private static int[] toArray(List<Integer> indices) {
        int[] array = new int[indices.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = indices.get(i);
        }
        return array;
    }

    private static Range[] ranges(int[] indices) {
        List<Range> ranges = new ArrayList<>();
        int i = 0;
        while (i < indices.length) {
            int start = i;
            while (i + 1 < indices.length && indices[i + 1] == indices[i] + 1) {
                i++;
            }
            ranges.add(new Range(indices[start], i - start + 1));
            i++;
        }
        return ranges.toArray(new Range[0]);
    }

    boolean isEmpty() {
        return deletions.length == 0 && insertions.length == 0 && changes.length == 0;
    }

    public State getState() {
        // Always UPDATE here; Realm also reports INITIAL and ERROR states.
        return State.UPDATE;
    }

    public int[] getDeletions() {
        return deletions.clone();
    }

    public int[] getInsertions() {
        return insertions.clone();
    }

    public int[] getChanges() {
        return changes.clone();
    }

    public Range[] getDeletionRanges() {
        return ranges(deletions);
    }

    public Range[] getInsertionRanges() {
        return ranges(insertions);
    }

    public Range[] getChangeRanges() {
        return ranges(changes);
    }
}
