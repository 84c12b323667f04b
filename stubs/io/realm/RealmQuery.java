/*
 * Stand-in for Realm Java's RealmQuery (see Realm.java). Conditions are joined by AND unless or()
 * stands between them (AND binds tighter); beginGroup/endGroup nest.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    interface Condition {
        boolean matches(Object row);
    }

    /** Alternatives (or) of conjunctions (and). */
    private static final class Group implements Condition {
        final List<List<Condition>> alternatives = new ArrayList<>();

        Group() {
            alternatives.add(new ArrayList<>());
        }

        void add(Condition condition) {
            alternatives.get(alternatives.size() - 1).add(condition);
        }

        @Override
        public boolean matches(Object row) {
            for (List<Condition> all : alternatives) {
                boolean ok = true;
                for (Condition condition : all) {
                    if (!condition.matches(row)) {
                        ok = false;
                        break;
                    }
                }
                if (ok) return true;
            }
            return false;
        }
    }

    final RealmStore store;
    final Class<E> clazz;
    private final Group root = new Group();
    private final List<Group> open = new ArrayList<>(Arrays.asList(root));
    private String[] sortFields = new String[0];
    private Sort[] sortOrders = new Sort[0];

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    private RealmQuery<E> add(String fieldName, final java.util.function.Predicate<Object> test) {
        final Field field = RealmStore.field(clazz, fieldName);
        open.get(open.size() - 1).add(row -> test.test(RealmStore.get(field, row)));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> v == null ? value == null : value != null && ((Number) v).longValue() == value.longValue());
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    /** Inclusive at both ends. */
    public RealmQuery<E> between(String fieldName, Date from, Date to) {
        return add(fieldName, v -> v != null && !((Date) v).before(from) && !((Date) v).after(to));
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return add(fieldName, v -> v != null && ((Date) v).before(value));
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return add(fieldName, v -> {
            for (Integer value : values) {
                if (v != null && value != null && ((Number) v).longValue() == value.longValue()) return true;
            }
            return false;
        });
    }

    public RealmQuery<E> beginGroup() {
        Group group = new Group();
        open.get(open.size() - 1).add(group);
        open.add(group);
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (open.size() == 1) throw new IllegalStateException("endGroup() without beginGroup()");
        open.remove(open.size() - 1);
        return this;
    }

    public RealmQuery<E> or() {
        open.get(open.size() - 1).alternatives.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        sortFields = new String[]{fieldName};
        sortOrders = new Sort[]{sortOrder};
        return this;
    }

    /** Live: the results run this query again after every change to the database. */
    public RealmResults<E> findAll() {
        return new RealmResults<>(this, sortFields, sortOrders);
    }

    public E findFirst() {
        List<E> rows = run(sortFields, sortOrders);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return run(new String[0], new Sort[0]).size();
    }

    /**
     * Filters and sorts on whichever thread calls it, with no check that the Realm is still open
     * or belongs to the calling thread, whereas Realm Java throws IllegalStateException in both
     * cases.
     */
    List<E> run(String[] fields, Sort[] orders) {
        List<E> rows = new ArrayList<>();
        for (E row : store.rows(clazz)) {
            if (root.matches(row)) rows.add(row);
        }
        if (fields.length > 0) {
            final Field[] sortBy = new Field[fields.length];
            for (int i = 0; i < fields.length; i++) sortBy[i] = RealmStore.field(clazz, fields[i]);
            rows.sort((a, b) -> {
                for (int i = 0; i < sortBy.length; i++) {
                    int c = compare(RealmStore.get(sortBy[i], a), RealmStore.get(sortBy[i], b));
                    if (c != 0) return orders[i] == Sort.ASCENDING ? c : -c;
                }
                return 0;
            });
        }
        return rows;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null) return b == null ? 0 : -1;
        if (b == null) return 1;
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }
}
