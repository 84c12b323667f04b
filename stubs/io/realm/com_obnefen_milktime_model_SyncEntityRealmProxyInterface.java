/* Stand-in (see Realm.java): the accessor interface Realm's annotation processor writes for SyncEntity. */
package io.realm;

import java.util.Date;

public interface com_obnefen_milktime_model_SyncEntityRealmProxyInterface {
    Date realmGet$lastSyncedDate();
    void realmSet$lastSyncedDate(Date lastSyncedDate);
}
