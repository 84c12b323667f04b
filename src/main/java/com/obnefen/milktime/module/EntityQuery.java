/*
 * Reads entities from the given Realm and answers "which entry of a type started last". Each query
 * filters by type, sorts by startTime newest first and takes the first result, which is null when
 * no row matches. The getLastStartTime methods reduce that entity to its start time, keeping null
 * for an empty result.
 */
package com.obnefen.milktime.module;

import com.obnefen.milktime.model.Entity;

import io.realm.Realm;
import io.realm.Sort;

import java.util.Date;

public class EntityQuery {
    Realm realm;

    public EntityQuery(Realm realm) {
        this.realm = realm;
    }

    public Entity findLatest(int type) {
        return queryLatest(type);
    }

    public Entity findLatestOfEitherType(int type, int otherType) {
        return queryLatestOfEitherType(type, otherType);
    }

    public Entity queryLatest(int type) {
        return realm.where(Entity.class) .equalTo("type", type) .sort("startTime", Sort.DESCENDING) .findFirst();
    }

    /**
     * Matches rows whose type equals either value, then sorts them together. The result is the
     * newest entry across both types, whichever type it has.
     */
    public Entity queryLatestOfEitherType(int type, int otherType) {
        return realm.where(Entity.class)
                .equalTo("type", type)
                .or()
                .equalTo("type", otherType)
                .sort("startTime", Sort.DESCENDING)
                .findFirst();
    }

    public Date getLastStartTime(int type) {
        Entity entity = findLatest(type);
        return entity != null ? entity.getStartTime() : null;
    }

    public Date getLastStartTimeOfEitherType(int type, int otherType) {
        Entity entity = findLatestOfEitherType(type, otherType);
        return entity != null ? entity.getStartTime() : null;
    }
}
