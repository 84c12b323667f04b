/*
 * Stand-in for Realm Java (io.realm), whose native library runs only on Android devices: a small
 * working replacement with the members this app calls. Rows are kept in memory as the model
 * objects themselves and written to the configuration's file (JSON) after every commit.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }
    }

    static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;
    private static final ThreadLocal<Realm> threadInstance = new ThreadLocal<>();

    final RealmStore store;
    private int references = 1;
    private RealmStore.Snapshot snapshot;

    private Realm(RealmStore store) {
        this.store = store;
    }

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /** One reference-counted instance per thread and configuration; close() drops one reference. */
    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init() and setDefaultConfiguration() first");
        }
        RealmStore store = RealmStore.open(defaultConfiguration);
        Realm current = threadInstance.get();
        if (current != null && current.store == store) {
            current.references++;
            return current;
        }
        Realm realm = new Realm(store);
        threadInstance.set(realm);
        return realm;
    }

    @Override
    public void close() {
        if (--references == 0 && threadInstance.get() == this) {
            threadInstance.remove();
        }
    }

    public boolean isInTransaction() {
        return snapshot != null;
    }

    public void beginTransaction() {
        if (snapshot != null) {
            throw new IllegalStateException("Nested transactions are not allowed");
        }
        store.writeLock.lock();
        snapshot = store.snapshot();
    }

    public void commitTransaction() {
        checkInTransaction();
        snapshot = null;
        try {
            store.commit();
        } finally {
            store.writeLock.unlock();
        }
    }

    /** Puts back every row and every field value as they were at beginTransaction. */
    public void cancelTransaction() {
        checkInTransaction();
        store.restore(snapshot);
        snapshot = null;
        store.writeLock.unlock();
    }

    private void checkInTransaction() {
        if (snapshot == null) {
            throw new IllegalStateException("Not in a transaction");
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        E object = RealmStore.newInstance(clazz);
        store.add(object);
        return object;
    }

    public void insert(RealmObject object) {
        checkInTransaction();
        store.add(RealmStore.copy(object));
    }

    public void insert(Collection<? extends RealmObject> objects) {
        for (RealmObject object : objects) {
            insert(object);
        }
    }

    public void deleteAll() {
        checkInTransaction();
        store.deleteAll();
    }

    /** A detached copy with its fields filled, no longer tied to the database. */
    public <E extends RealmObject> E copyFromRealm(E object) {
        return RealmStore.copy(object);
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(RealmStore.copy(object));
        }
        return copies;
    }

    /**
     * Runs the transaction on a worker thread with that thread's own instance; onSuccess then runs
     * on the calling thread's looper. A failed transaction is rolled back and reports nothing.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess) {
        final Handler caller = new Handler(Looper.myLooper());
        final RealmConfiguration configuration = store.configuration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Realm realm = new Realm(RealmStore.open(configuration));
                realm.beginTransaction();
                try {
                    transaction.execute(realm);
                    realm.commitTransaction();
                } catch (RuntimeException e) {
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    return;
                }
                if (onSuccess != null) {
                    caller.post(new Runnable() {
                        @Override
                        public void run() {
                            onSuccess.onSuccess();
                        }
                    });
                }
            }
        }, "realm-async").start();
    }
}
