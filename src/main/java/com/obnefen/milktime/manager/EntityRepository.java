package com.obnefen.milktime.manager;

import android.content.Context;
import android.text.TextUtils;

import com.obnefen.milktime.model.AppStatus;
import com.obnefen.milktime.model.Entity;
import com.obnefen.milktime.model.UserEntity;
import com.obnefen.milktime.module.PreferenceStore;
import com.obnefen.milktime.module.RecordLabels;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * Holds one Realm for its whole life. Results returned by the query methods stay tied to it, so
 * they should not be read after close().
 */
public class EntityRepository {

    private final Context context;
    private final Realm realm;

    public EntityRepository(Context context) {
        this.context = context;
        this.realm = Realm.getDefaultInstance();
    }

    public void close() {
        if (realm != null) {
            realm.close();
        }
    }

    /**
     * Queries entities for the current user restricted to the given day and filtered by type(s).
     * Without a date or a user id, all entities are returned unfiltered.
     * @param date the day to restrict on (inclusive). May be null.
     * @param chkFilter boolean array where index corresponds to the position in RecordLabels.typeIds; true means include that type. Can be null.
     * @return ordered collection sorted by startTime desc, endTime desc
     */
    public OrderedRealmCollection<Entity> queryEntities(LocalDateTime date, boolean[] chkFilter) {
        PreferenceStore ps = new PreferenceStore(context);
        AppStatus appStatus = ps.getAppStatus();
        String userId = appStatus.getUserId();

        if (date != null && !TextUtils.isEmpty(userId)) {
            Calendar end = Calendar.getInstance();
            // The upper bound is one day minus one second after the lower bound. A start of
            // 00:00:00 gives 23:59:59 on the same day, so a record starting at the next midnight
            // is left out.
            end.setTime(date.toDate());
            end.add(Calendar.DAY_OF_MONTH, 1);
            end.add(Calendar.SECOND, -1);

            RealmQuery<Entity> query = realm.where(Entity.class)
                    .equalTo("userId", userId)
                    .between("startTime", date.toDate(), end.getTime());

            if (chkFilter != null) {
                // beginGroup() is called only before the first checked type, and or() only between
                // checked types. So three checked types give one beginGroup(), two or() calls and
                // one endGroup(). An all-false array adds no type condition, which returns every
                // type for the day, the same as null.
                int filterCount = 0;
                boolean isFilterExist = false;
                for (int i = 0; i < chkFilter.length; i++) {
                    if (chkFilter[i]) {
                        if (!isFilterExist) {
                            query = query.beginGroup();
                        }
                        isFilterExist = true;
                        if (filterCount > 0) {
                            query = query.or();
                        }
                        // A true at index i selects RecordLabels.typeIds[i]. A true past the end
                        // of typeIds throws ArrayIndexOutOfBoundsException.
                        query = query.equalTo("type", RecordLabels.typeIds[i]);
                        filterCount++;
                    }
                }
                if (isFilterExist) {
                    query = query.endGroup();
                }
            }

            RealmResults<Entity> sortedEntries = query
                .findAll()
                .sort("startTime", Sort.DESCENDING, "endTime", Sort.DESCENDING);

            return sortedEntries;
        }

        return realm.where(Entity.class)
                .findAll()
                .sort("startTime", Sort.DESCENDING, "endTime", Sort.DESCENDING);
    }

    public List<Entity> findLatestPerType() {
        PreferenceStore ps = new PreferenceStore(context);
        AppStatus appStatus = ps.getAppStatus();
        String userId = appStatus.getUserId();

        List<Entity> entityList = new ArrayList<>();

        // Types 2 and 1 are left out here and looked up together below. The loop bound 13 must
        // match this array's length.
        int[] targetList = new int[]{0, 5, 4, 3, 6, 7, 8, 11, 10, 9, 12, 13, 14};

        for (int j = 0; j < 13; j++) {
            int type = targetList[j];
            Entity one = realm.where(Entity.class)
                    .equalTo("userId", userId)
                    .equalTo("type", type)
                    .sort("startTime", Sort.DESCENDING)
                    .findFirst();

            // Types with no record are skipped, so the list follows targetList order, may be
            // shorter than 14, and ends with the combined 2/1 entry.
            if (one != null) {
                entityList.add(one);
            }
        }

        // Types 2 and 1 are looked up together and yield a single entry
        Entity bottle = realm.where(Entity.class)
                .equalTo("userId", userId)
                .beginGroup()
                .equalTo("type", 2)
                .or()
                .equalTo("type", 1)
                .endGroup()
                .sort("startTime", Sort.DESCENDING)
                .findFirst();

        if (bottle != null) {
            entityList.add(bottle);
        }

        return entityList;
    }

    /**
     * Finds the latest entity of a given type that starts before the day after the provided date.
     */
    public Entity findByTypeOnDate(int type, LocalDateTime date) {
        PreferenceStore ps = new PreferenceStore(context);
        AppStatus appStatus = ps.getAppStatus();
        String userId = appStatus.getUserId();

        // There is no lower bound, so a day without a record of this type returns an older one. A
        // null date throws NullPointerException.
        Date nextDayStart = date.withTime(0, 0, 0, 0).plusDays(1).toDate();

        Entity one = realm.where(Entity.class)
                .equalTo("userId", userId)
                .equalTo("type", type)
                .lessThan("startTime", nextDayStart)
                .sort("startTime", Sort.DESCENDING)
                .findFirst();

        return one;
    }

    public UserEntity findFirstUserEntity() {
        // "First" means the lowest userId in ascending order, not the earliest created.
        return realm.where(UserEntity.class).sort("userId", Sort.ASCENDING).findFirst();
    }

    public Entity findLatestAnyType() {
        PreferenceStore ps = new PreferenceStore(context);
        AppStatus appStatus = ps.getAppStatus();
        String userId = appStatus.getUserId();

        Entity one = realm.where(Entity.class)
                .equalTo("userId", userId)
                .in("type", new Integer[]{0, 2, 1, 5, 4, 3, 6, 7, 8, 11, 10, 9, 12, 13, 14})
                .sort("startTime", Sort.DESCENDING)
                .findFirst();

        return one;
    }

    public Entity findHeightOnDate(LocalDateTime date) {
        return findByTypeOnDate(7, date);
    }

    public Entity findWeightOnDate(LocalDateTime date) {
        return findByTypeOnDate(8, date);
    }

    public float getTemperatureOnDate(LocalDateTime date) {
        Entity target = findByTypeOnDate(11, date);
        // 0.0f means no type 11 record up to that day. A recorded 0 reads the same.
        return target != null ? target.getTemperature() : 0.0f;
    }

    public UserEntity findUserById(String id) {
        return realm.where(UserEntity.class)
                .equalTo("userId", id)
                .findFirst();
    }
}
