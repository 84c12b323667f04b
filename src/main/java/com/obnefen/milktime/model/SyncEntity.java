/*
 * Realm object holding one Date, lastSyncedDate. Its getter and setter go through realmGet$ and
 * realmSet$, so a RealmObjectProxy subclass that overrides those reads and writes the database,
 * while an unmanaged instance uses the plain field.
 */
package com.obnefen.milktime.model;

import io.realm.RealmObject;
import io.realm.com_obnefen_milktime_model_SyncEntityRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

public class SyncEntity extends RealmObject implements com_obnefen_milktime_model_SyncEntityRealmProxyInterface {

    private Date lastSyncedDate;

    public SyncEntity() {
        // a managed proxy needs its object context set up
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public Date getLastSyncedDate() {
        return realmGet$lastSyncedDate();
    }

    public void setLastSyncedDate(Date lastSyncedDate) {
        realmSet$lastSyncedDate(lastSyncedDate);
    }

    @Override
    public Date realmGet$lastSyncedDate() {
        return lastSyncedDate;
    }

    @Override
    public void realmSet$lastSyncedDate(Date lastSyncedDate) {
        this.lastSyncedDate = lastSyncedDate;
    }
}
