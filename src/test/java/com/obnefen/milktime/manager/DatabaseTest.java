/*
 * Robolectric tests that run the app's Realm code: EntityRepository's day and latest-per-type
 * queries, EntityQuery's last-start lookups, a cancelled transaction, reopening the file under a
 * new configuration, and InitApplication's migration of a first-version file. The setup stores
 * baby-1 as the current user in PreferenceStore, which the repository queries are expected to
 * filter by, and opens the default Realm that record() writes through. Every record() call has to
 * sit between beginTransaction and a commit or cancel.
 */
package com.obnefen.milktime.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obnefen.milktime.InitApplication;
import com.obnefen.milktime.model.AppStatus;
import com.obnefen.milktime.model.Entity;
import com.obnefen.milktime.model.SyncEntity;
import com.obnefen.milktime.model.UserEntity;
import com.obnefen.milktime.module.EntityQuery;
import com.obnefen.milktime.module.PreferenceStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/** The database replacement through the app's own queries, configuration and migration. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Realm realm;

    @Before
    public void chooseBaby() {
        AppStatus status = new AppStatus();
        status.setUserId("baby-1");
        new PreferenceStore(context).saveAppStatus(status);
        realm = Realm.getDefaultInstance();
    }

    /**
     * Creates a row for the given user, type and start, with an end ten minutes later; the id
     * joins the three values, e.g. baby-1 and type 0 give "baby-10" followed by the start's text,
     * so repeating all three repeats the id.
     */
    private Entity record(String baby, int type, LocalDateTime start) {
        Entity e = realm.createObject(Entity.class);
        e.realmSet$id(baby + type + start);
        e.setUserId(baby);
        e.setType(type);
        e.setStartTime(start.toDate());
        e.setEndTime(start.plusMinutes(10).toDate());
        return e;
    }

    @Test
    public void dayQueryKeepsTheBabysRecordsOfThatDayAndTheCheckedTypesNewestFirst() {
        // Midnight of the day; a record at the next midnight belongs to the next day, one at
        // 23:59:59 still to this one.
        LocalDateTime day = new LocalDateTime(2024, 3, 5, 0, 0, 0);
        realm.beginTransaction();
        record("baby-1", 0, day.withTime(8, 0, 0, 0));
        record("baby-1", 3, day.withTime(13, 0, 0, 0));
        record("baby-1", 4, day.withTime(23, 59, 59, 0));
        record("baby-1", 0, day.plusDays(1));              // next midnight: another day
        record("baby-2", 0, day.withTime(9, 0, 0, 0));     // another baby
        realm.commitTransaction();

        EntityRepository repository = new EntityRepository(context);
        // A null type filter keeps every type: baby-1's three records that day, newest first, so
        // 23:59:59 (type 4) leads and 08:00 (type 0) comes last.
        List<Entity> all = repository.queryEntities(day, null);
        assertEquals(3, all.size());
        assertEquals(4, all.get(0).getType());
        assertEquals(0, all.get(2).getType());

        boolean[] breastfeedAndDiaper = new boolean[15];
        breastfeedAndDiaper[0] = true;
        breastfeedAndDiaper[4] = true;  // RecordLabels.typeIds[4] is the diaper type
        // With only slots 0 and 4 checked, the 13:00 type 3 record is expected to drop out,
        // leaving two.
        List<Entity> filtered = repository.queryEntities(day, breastfeedAndDiaper);
        assertEquals(2, filtered.size());

        // live: a committed record shows up in the results already handed out
        realm.beginTransaction();
        record("baby-1", 6, day.withTime(20, 0, 0, 0));
        realm.commitTransaction();
        // The list fetched before the commit now has four entries without a new query; a change
        // here means results are no longer live.
        assertEquals(4, all.size());
        repository.close();
    }

    @Test
    public void latestPerTypeGivesOneRowPerTypeAndOneForBothBottleTypes() {
        LocalDateTime t = new LocalDateTime(2024, 3, 5, 8, 0, 0);
        realm.beginTransaction();
        record("baby-1", 0, t);
        record("baby-1", 0, t.plusHours(2));
        record("baby-1", 2, t.plusHours(1));
        record("baby-1", 1, t.plusHours(3));
        record("baby-2", 5, t.plusHours(4));
        realm.commitTransaction();

        List<Entity> latest = new EntityRepository(context).findLatestPerType();
        // Types 1 and 2 share a row, so baby-1's four records give two: the 10:00 type 0 record
        // rather than the 08:00 one, then the 11:00 type 1, which beats type 2 at 09:00; baby-2's
        // type 5 is left out.
        assertEquals(2, latest.size());
        assertEquals(t.plusHours(2).toDate(), latest.get(0).getStartTime());
        assertEquals(1, latest.get(1).getType());

        // EntityQuery ignores the baby and takes the newest of either type
        assertEquals(t.plusHours(4).toDate(), new EntityQuery(realm).getLastStartTime(5));
        // Type 1 at 11:00 is newer than type 2 at 09:00, so its start is the one returned.
        assertEquals(t.plusHours(3).toDate(), new EntityQuery(realm).getLastStartTimeOfEitherType(2, 1));
        // No type 3 record was written in this test, so the result is null rather than a default
        // date.
        assertNull(new EntityQuery(realm).getLastStartTime(3));
    }

    @Test
    public void cancelledTransactionPutsBackRowsAndValues() {
        realm.beginTransaction();
        Entity kept = record("baby-1", 0, new LocalDateTime(2024, 1, 1, 9, 0));
        kept.setMemo("before");
        realm.commitTransaction();

        realm.beginTransaction();
        kept.setMemo("after");
        realm.deleteAll();
        record("baby-1", 3, new LocalDateTime(2024, 1, 1, 10, 0));
        // The cancel must undo all three steps: the memo change, the deletion of every row and the
        // new type 3 row.
        realm.cancelTransaction();

        List<Entity> rows = realm.where(Entity.class).findAll();
        assertEquals(1, rows.size());
        assertTrue(kept.isValid());
        assertEquals("before", rows.get(0).getMemo());
    }

    @Test
    public void rowsSurviveANewInstanceOnTheSameFile() {
        realm.beginTransaction();
        record("baby-1", 8, new LocalDateTime(2024, 1, 1, 9, 0)).setWeight(4.25f);
        realm.createObject(SyncEntity.class).setLastSyncedDate(new Date(1234000L));
        realm.commitTransaction();

        // A new default configuration with schema version 3 and no file name given, so the next
        // default instance opens the same default file as realm.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().schemaVersion(3).build());
        Realm reopened = Realm.getDefaultInstance();
        Entity stored = reopened.where(Entity.class).equalTo("type", 8).findFirst();
        // Each instance hands out its own object for a row, so the same row read through two
        // instances is not the same Java object.
        assertFalse(stored == realm.where(Entity.class).findFirst());
        // 4.25 is exact in float, so a zero delta checks the stored value is unchanged.
        assertEquals(4.25f, stored.getWeight(), 0f);
        assertEquals(new Date(1234000L), reopened.where(SyncEntity.class).findFirst().getLastSyncedDate());
    }

    @Test
    public void versionZeroFileIsMigratedByTheAppsMigration() throws Exception {
        // a file as the first schema version wrote it: no growth, sync or unit columns, integer amounts
        String oldFile = "{\"version\":0,\"tables\":{"
                + "\"Entity\":{\"class\":\"com.obnefen.milktime.model.Entity\",\"fields\":{"
                + "\"id\":\"STRING\",\"startTime\":\"DATE\",\"endTime\":\"DATE\",\"amount\":\"INTEGER\","
                + "\"leftAmount\":\"INTEGER\",\"rightAmount\":\"INTEGER\",\"leftTime\":\"INTEGER\",\"milkTime\":\"INTEGER\","
                + "\"rightTime\":\"INTEGER\",\"pooPeeType\":\"INTEGER\",\"type\":\"INTEGER\",\"memo\":\"STRING\","
                + "\"rootBreastFeeding\":\"STRING\",\"userId\":\"STRING\",\"other\":\"STRING\"},"
                + "\"rows\":[{\"id\":\"r1\",\"type\":5,\"userId\":\"baby-1\",\"startTime\":1700000000000,"
                + "\"amount\":120,\"leftAmount\":50,\"rightAmount\":70,\"leftTime\":7,\"rightTime\":9}]},"
                + "\"UserEntity\":{\"class\":\"com.obnefen.milktime.model.UserEntity\",\"fields\":{"
                + "\"userId\":\"STRING\",\"name\":\"STRING\",\"birthDay\":\"DATE\",\"other\":\"STRING\",\"memo\":\"STRING\"},"
                + "\"rows\":[{\"userId\":\"baby-1\",\"name\":\"Hana\"}]}}}";
        // Closed first, so no instance from this test is still open on the default file while it
        // is overwritten.
        realm.close();
        File file = new File(context.getFilesDir(), "default.realm");
        Files.write(file.toPath(), oldFile.getBytes(StandardCharsets.UTF_8));

        ((InitApplication) context).onCreate();   // the app's configuration and migration

        Realm migrated = Realm.getDefaultInstance();
        Entity pump = migrated.where(Entity.class).equalTo("id", "r1").findFirst();
        // The old integer amounts 120, 50 and 70 are expected to come back as the same float
        // values.
        assertEquals(120f, pump.getAmount(), 0f);
        assertEquals(50f, pump.getLeftAmount(), 0f);
        assertEquals(70f, pump.getRightAmount(), 0f);
        assertEquals("Hana", migrated.where(UserEntity.class).findFirst().getName());
        assertEquals(9, pump.getRightTime());
        assertEquals("Hana", migrated.where(UserEntity.class).findFirst().getName());
        // The version 0 file has no SyncEntity table, so after migration that class has no rows.
        assertNull(migrated.where(SyncEntity.class).findFirst());
    }
}
