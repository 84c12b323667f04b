/*
 * Stand-in for Realm Java's RealmResults (see Realm.java): a live list that runs its query again
 * whenever the database changed since it last looked.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RealmResults<E extends RealmObject> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final RealmQuery<E> query;
    private final String[] sortFields;
    private final Sort[] sortOrders;
    private final Map<RealmChangeListener<RealmResults<E>>, Runnable> listeners = new IdentityHashMap<>();
    private List<E> rows;
    private long seenVersion = -1;

    RealmResults(RealmQuery<E> query, String[] sortFields, Sort[] sortOrders) {
        this.query = query;
        this.sortFields = sortFields;
        this.sortOrders = sortOrders;
    }

    private List<E> rows() {
        long version = query.store.version();
        if (rows == null || version != seenVersion) {
            rows = query.run(sortFields, sortOrders);
            seenVersion = version;
        }
        return rows;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** As Realm's own iterators: over a snapshot, so rows can be deleted while iterating. */
    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(rows()).iterator();
    }

    @Override
    public boolean isValid() {
        // Always true in this stub, even after the Realm is closed, whereas Realm Java's
        // RealmResults.isValid() returns false once its Realm is closed.
        return true;
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(query, new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmResults<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return new RealmResults<>(query, new String[]{fieldName1, fieldName2}, new Sort[]{sortOrder1, sortOrder2});
    }

    /** Called on this thread's looper after each commit. */
    public void addChangeListener(final RealmChangeListener<RealmResults<E>> listener) {
        Runnable call = () -> listener.onChange(this);
        listeners.put(listener, call);
        query.store.addListener(call);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        Runnable call = listeners.remove(listener);
        if (call != null) query.store.removeListener(call);
    }
}
