/*
 * Stand-in for Realm Java's RealmObject (see Realm.java). A managed object is the stored row
 * itself; its bookkeeping fields are transient so Gson leaves them out.
 */
package io.realm;

public abstract class RealmObject {
    transient RealmStore store;
    private transient boolean deleted;

    /** Removes this row; the object is no longer valid afterwards. */
    public void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("This object is not managed by Realm");
        }
        store.remove(this);
    }

    void markDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isValid() {
        return !deleted;
    }
}
