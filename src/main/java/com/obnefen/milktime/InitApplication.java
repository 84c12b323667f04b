/*
 * Sets up the whole process when it starts: it installs the default Realm configuration with its
 * schema migration, builds one shared ad view, registers a process lifecycle observer and creates
 * notification channels. The single AdView built in initAds is reused by every screen:
 * attachAdView moves it into whichever container asks, and setAdVisibility shows or hides it.
 * onCreate creates adManager before initAds because the ad request comes from it. lastSyncTime is
 * only held here for other code to read and write.
 */
package com.obnefen.milktime;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.obnefen.milktime.manager.AdConsentManager;
import com.obnefen.milktime.notification.NotificationChannelsKt;
import com.obnefen.milktime.utils.ApplicationLifecycleObserver;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmFieldType;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;

import java.util.Date;

import org.joda.time.LocalDateTime;

public class InitApplication extends Application {
    private LocalDateTime lastSyncTime;
    /**
     * Version passed to Realm; a database stored at a lower version runs the migration below when
     * opened.
     */
    private static int schemaVersion = 3;
    private AdView adView;
    private RelativeLayout.LayoutParams adLayoutParams;
    /**
     * Created while the application object is built on the main thread, so runnables posted here
     * run on that thread.
     */
    private Handler handler = new Handler();
    private AdConsentManager adManager;

    private void initAds()
    {
        MobileAds.initialize(getApplicationContext());
        adView = new AdView(this);
        // Devices counted as tablets by isTablet get a medium rectangle, all others a standard
        // banner.
        if( InitApplication.isTablet( getApplicationContext()))
        {
            adView.setAdSize( AdSize.MEDIUM_RECTANGLE );
        }else {
            adView.setAdSize( AdSize.BANNER );
        }
        adView.setAdUnitId( getResources().getString(R.string.banner_ad_unit_id) );
        // Kept in a field so attachAdView can reapply the same bottom-centred placement each time
        // it moves the view.
        adLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        adLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        adView.setLayoutParams(adLayoutParams);
        // The ad is requested once here; later screens reuse this already loading or loaded view.
        adView.loadAd(adManager.createAdRequest());
    }

    public static boolean isTablet( Context context )
    {
        // A smallest width of 600 dp counts as a tablet, 411 dp does not.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }


    public LocalDateTime getLastSyncTime() {
        return lastSyncTime;
    }

    public void attachAdView(final ViewGroup adContainerView, AdListener adListener) {
        // The move is posted with a 10 ms delay and runs on the container's thread instead of
        // inside the caller.
        adContainerView.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // A view can have only one parent, so it is detached from the previous
                        // screen's container first; addView would throw otherwise.
                        if (adView.getParent() != null) {
                            ((ViewGroup) adView.getParent()).removeView(adView);
                        }
                        adView.setLayoutParams(adLayoutParams);
                        adView.setAdListener(adListener);
                        adContainerView.addView(adView);
                    }
                },
                10);
    }



    /**
     * Created once and reused, so removeCallbacks can find the same instance that was posted.
     */
    private Runnable showAdRunnable;
    public synchronized void setAdVisibility(int visibility)
    {
        // adView is null until onCreate has run initAds, and then the call does nothing.
        if(this.adView == null) return;
        if(this.showAdRunnable == null){
            this.showAdRunnable = new Runnable() {
                @Override
                public void run() {
                    adView.setVisibility(View.VISIBLE);
                }
            };
        }
        if(visibility == View.VISIBLE)
        {
            adView.resume();
            // The ad is resumed at once but made visible only after 300 ms.
            handler.postDelayed(this.showAdRunnable, 300);
        }else
        {
            // Cancelling the pending show first means a hide that comes within 300 ms of a show is
            // not undone later.
            handler.removeCallbacks(this.showAdRunnable);
            this.adView.setVisibility( visibility );
            adView.pause();
        }
    }
    public void setLastSyncTime(LocalDateTime date) {
        lastSyncTime = date;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        this.adManager = new AdConsentManager(getApplicationContext());

        // Realm must be initialised before its configuration builder is used.
        Realm.init(this);
        RealmConfiguration configuration = new RealmConfiguration.Builder()
                .schemaVersion(schemaVersion)
                .migration(new RealmMigration() {
                    @Override
                    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

                        RealmObjectSchema entitySchema = realm.getSchema().get("Entity");

                        // Steps run in order and each raises oldVersion by one, so a version 0
                        // database passes through all three steps in one call.
                        if(oldVersion == 0){

                            // Each hasField check makes an addition a no-op when the field already
                            // exists.
                            if( !entitySchema.hasField("weight"))
                            {
                                entitySchema.addField("weight", float.class);
                            }
                            if( !entitySchema.hasField("height"))
                            {
                                entitySchema.addField("height", float.class);
                            }
                            if( !entitySchema.hasField("temperature"))
                            {
                                entitySchema.addField("temperature", float.class);
                            }
                            oldVersion++;
                        }
                        if( oldVersion == 1)
                        {
                            if(!entitySchema.hasField("isSynced"))
                            {
                                entitySchema.addField("isSynced", boolean.class);
                            }
                            if(!entitySchema.hasField("status"))
                            {
                                entitySchema.addField("status", int.class);
                            }
                            if( !entitySchema.hasField("createdAt"))
                            {
                                entitySchema.addField("createdAt", Date.class);
                            }
                            if( !entitySchema.hasField("updatedAt"))
                            {
                                entitySchema.addField("updatedAt", Date.class);
                            }

                            //SyncEntity
                            RealmObjectSchema syncEntitySchema = realm.getSchema().get("SyncEntity");
                            // SyncEntity is created only when the schema lacks it.
                            if(syncEntitySchema == null)
                            {
                                syncEntitySchema = realm.getSchema().create("SyncEntity");
                                if( !syncEntitySchema.hasField("lastSyncedDate"))
                                {
                                    syncEntitySchema.addField("lastSyncedDate", Date.class);
                                }
                            }

                            RealmObjectSchema userEntitySchema = realm.getSchema().get("UserEntity");
                            if( !userEntitySchema.hasField("isSynced"))
                            {
                                userEntitySchema.addField("isSynced", boolean.class);
                            }
                            if( !userEntitySchema.hasField("status"))
                            {
                                userEntitySchema.addField("status", int.class);
                            }
                            if( !userEntitySchema.hasField("createdAt"))
                            {
                                userEntitySchema.addField("createdAt", Date.class);
                            }
                            if( !userEntitySchema.hasField("updatedAt"))
                            {
                                userEntitySchema.addField("updatedAt", Date.class);
                            }
                            oldVersion++;
                        }

                        // Last step, reaching schema version 3, so oldVersion is not raised
                        // further.
                        if( oldVersion == 2)
                        {
                            RealmObjectSchema userEntitySchema = realm.getSchema().get("UserEntity");
                            if( !userEntitySchema.hasField("gender"))
                            {
                                userEntitySchema.addField("gender", int.class);
                            }
                            if( !entitySchema.hasField("unit"))
                            {
                                entitySchema.addField("unit", String.class);
                            }
                            //leftAmount
                            RealmFieldType type = entitySchema.getFieldType("leftAmount");
                            // An int column cannot change type in place, so a float column is
                            // added, each row's value copied, the old column removed and the new
                            // one renamed: an amount of 120 becomes 120.0. A column already of
                            // type FLOAT is left as it is.
                            if( ! RealmFieldType.FLOAT.equals( type )) {
                                entitySchema.addField("tmp_leftAmount", float.class)
                                        .transform(new RealmObjectSchema.Function() {
                                            @Override
                                            public void apply(DynamicRealmObject obj) {
                                                obj.setFloat("tmp_leftAmount", obj.getInt("leftAmount"));
                                            }
                                        })
                                        .removeField("leftAmount")
                                        .renameField("tmp_leftAmount", "leftAmount");
                            }
                            //rightAmount
                            type = entitySchema.getFieldType("rightAmount");
                            if( ! RealmFieldType.FLOAT.equals( type )) {
                                entitySchema.addField("tmp_rightAmount", float.class)
                                        .transform(new RealmObjectSchema.Function() {
                                            @Override
                                            public void apply(DynamicRealmObject obj) {
                                                obj.setFloat("tmp_rightAmount", obj.getInt("rightAmount"));
                                            }
                                        })
                                        .removeField("rightAmount")
                                        .renameField("tmp_rightAmount", "rightAmount");
                            }
                            //amount
                            type = entitySchema.getFieldType("amount");
                            if( ! RealmFieldType.FLOAT.equals( type )) {
                                entitySchema.addField("tmp_amount", float.class)
                                        .transform(new RealmObjectSchema.Function() {
                                            @Override
                                            public void apply(DynamicRealmObject obj) {
                                                obj.setFloat("tmp_amount", obj.getInt("amount"));
                                            }
                                        })
                                        .removeField("amount")
                                        .renameField("tmp_amount", "amount");
                            }

                        }
                    }
                }).build();
        // Set before any screen opens Realm, so their default instances use this version and
        // migration.
        Realm.setDefaultConfiguration(configuration);

        initAds();

       // The shared observer is told about the whole process moving to the foreground or
       // background, not about single activities.
       ProcessLifecycleOwner.get() .getLifecycle() .addObserver( ApplicationLifecycleObserver.getInstance());

       // Notification channels exist only from Android 8.0 (API 26), so older versions skip
       // creating them.
       if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
           NotificationChannelsKt.createAllChannels(this.getApplicationContext());
       }
    }
}
