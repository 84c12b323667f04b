/*
 * Binds stored feeding and care records to list rows. getView inflates a row, fills in the start
 * time (and the end time if enabled) and the first-entry text, then hands the row to bindEntity.
 * bindEntity switches on the record's type code to set the label, its coloured background, the
 * amount or duration text and the memo. A separate entities list, supplied through setEntities,
 * decides which rows also show the time elapsed since start. For feeding, bottle and pumping rows
 * it also decides which show the next due time, taken from the alarm intervals in the settings. An
 * exception while binding is reported to Crashlytics and logged, and the partly filled row is
 * still returned.
 */
package com.obnefen.milktime;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obnefen.milktime.model.Entity;
import com.obnefen.milktime.model.MilkTimerPref;
import com.obnefen.milktime.module.FeedingHelper;
import com.obnefen.milktime.module.RecordLabels;
import com.obnefen.milktime.module.TimeUtils;
import com.obnefen.milktime.module.UnitConverter;

import io.realm.OrderedRealmCollection;
import io.realm.RealmBaseAdapter;

import java.util.Date;
import java.util.List;

public class EntityListAdapter extends RealmBaseAdapter<Entity> implements ListAdapter {

    Context context;
    LayoutInflater inflater;
    List<Entity> entities;
    MilkTimerPref settings;
    /**
     * The unit suffix is derived from the settings, so setSettings recomputes it whenever the
     * settings are replaced.
     */
    String unitSuffix;
    /**
     * Screen density is used to convert dp sizes to pixels.
     */
    private final float density;

    public EntityListAdapter(OrderedRealmCollection<Entity> data, Context context, MilkTimerPref settings) {
        super(data);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.settings = settings;
        unitSuffix = FeedingHelper.getAmountLabel(context, settings.getSettingUnitDisplay());
        density = context.getResources().getDisplayMetrics().density;
    }

    private GradientDrawable createRoundedBackground(int colorResId) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ContextCompat.getColor(context, colorResId));
        // The corner radius is 5 dp; at density 2.0, for example, it is 10 px.
        drawable.setCornerRadius(5f * density);
        return drawable;
    }

    /**
     * The due time is the record's start plus the alarm interval. It is compared with the current
     * time as adjusted by TimeUtils.addTwelveMinutes. If that time is past the due time, the row
     * shows how late it is in red; otherwise it shows "next" and the due time as HH:mm in dark
     * grey.
     */
    private void showNextTime(TextView textViewNextTime, Date startTime, int settingAlarm) {
        // The field is cleared first so that an interval of zero or less leaves it blank.
        textViewNextTime.setText("");

        if (settingAlarm > 0) {
            Date nextAlarmTime = TimeUtils.addTime(startTime, 0, 0, settingAlarm);
            Date now = TimeUtils.addTwelveMinutes(new Date());
            if (now.compareTo(nextAlarmTime) > 0) {
                String timeAgo = TimeUtils.formatTimeAgo(
                        now, nextAlarmTime, context.getResources(), false);
                textViewNextTime.setText(timeAgo + " " + context.getString(R.string.late));
                textViewNextTime.setTextColor(Color.RED);
            } else {
                textViewNextTime.setText(context.getString(R.string.nextTime)
                        + " " + TimeUtils.formatDate(nextAlarmTime, context.getString(R.string.HHmm))
                );
                textViewNextTime.setTextColor(Color.DKGRAY);
            }
        }
    }

    /**
     * Returns false at the first record Realm reports as no longer valid, such as a deleted one.
     * An empty list returns true.
     */
    private Boolean allValid(List<Entity> entities) {
        for (Entity entity : entities
        ) {
            if (!entity.isValid()) return false;
        }
        return true;
    }

    private void bindEntity(Entity entity, View convertView) {
        int type = entity.getType();
        TextView typeText = convertView.findViewById(R.id.ktype);
        TextView rootBreastText = convertView.findViewById(R.id.rootBreastFeeding);
        TextView memoText = convertView.findViewById(R.id.memo);
        TextView totalTimeText = convertView.findViewById(R.id.totalTime);
        TextView nextTimeText = convertView.findViewById(R.id.nextTime);
        totalTimeText.setText("");
        memoText.setText("");
        nextTimeText.setText("");
        typeText.setText(RecordLabels.getTypeName(context.getResources(), type));
        typeText.setTextSize(13);

        TextView durationTimeText = convertView.findViewById(R.id.duractionTime);
        durationTimeText.setText("");
        // Elapsed time appears only when the entities list is set, non-empty, entirely valid and
        // contains this record. If any one record in it is invalid, no row shows elapsed time. The
        // feeding, bottle and pumping cases then use a non-empty elapsed text as their gate for
        // showing the next due time.
        if (entities != null && entities.size() > 0
                && allValid(entities)
                && entities.contains(entity)) {
            durationTimeText.setText(TimeUtils.formatSince(entity.getStartTime(),
                    context.getResources()));
        }
        // Any type code without a case falls to default and is shown as a memo row.
        switch (type) {
            case 0:
                // The total is the left and right durations added together; for example, 7 + 5
                // gives 12, which is passed to formatMinutes.
                int totalTime = entity.getLeftTime() + entity.getRightTime();
                totalTimeText.setText(TimeUtils.formatMinutes(context, totalTime));
                typeText.setBackgroundResource(R.drawable.rounded_textview_bf);
                rootBreastText.setText(FeedingHelper.describeFirstEntry(context.getResources(),
                        entity.getRootBreastFeeding(), entity.getType()));
                // nextTime
                if (!TextUtils.isEmpty(durationTimeText.getText())) {
                    showNextTime(nextTimeText, entity.getStartTime(), settings.getSettingAlarmBf());
                }
                break;
            // Types 1 and 2 share one branch, and both overwrite the type name with the bottle
            // label.
            case 1:
            case 2:
                totalTimeText.setText(UnitConverter.formatFloat(entity.getAmount())
                        + unitSuffix);
                typeText.setBackgroundResource(R.drawable.rounded_textview_bottle);
                typeText.setText(context.getResources().getString(R.string.bottle));
                rootBreastText.setText(FeedingHelper.describeFirstEntry(context.getResources(),
                        entity.getRootBreastFeeding(), entity.getType()));

                // nextTime
                if (!TextUtils.isEmpty(durationTimeText.getText())) {
                    showNextTime(nextTimeText, entity.getStartTime(), settings.getSettingAlarmBottle());
                }
                break;
            case 5:
                totalTimeText.setText(UnitConverter.formatFloat(entity.getAmount())
                        + unitSuffix);
                typeText.setBackgroundResource(R.drawable.rounded_textview_pump);
                // nextTime
                if (!TextUtils.isEmpty(durationTimeText.getText())) {
                    showNextTime(nextTimeText, entity.getStartTime(), settings.getSettingAlarmPump());
                }
                break;
            // Cases like this one draw their rounded background in code from a colour resource
            // rather than using a drawable resource.
            case 10:
                memoText.setText(entity.getMemo());
                typeText.setText(context.getString(R.string.BabyFood));
                typeText.setBackground(createRoundedBackground(R.color.colorBabyFood));
                break;
            case 4:
                // Pee/poo codes 2–5 set their own label and background. Any other code keeps the
                // type name from RecordLabels and the layout's default background. Code 4 also
                // shrinks the label text to size 8.
                switch (entity.getPooPeeType()) {
                    case 2:
                        typeText.setText(context.getResources().getString(R.string.pooPeeTypePoo));
                        typeText.setBackgroundResource(R.drawable.rounded_textview_poo);
                        break;
                    case 3:
                        typeText.setText(context.getResources().getString(R.string.pooPeeTypePee));
                        typeText.setBackgroundResource(R.drawable.rounded_textview_pee);
                        break;
                    case 4:
                        typeText.setTextSize(8);
                        typeText.setText(context.getResources().getString(R.string.pooPeeTypePooPee));
                        typeText.setBackgroundResource(R.drawable.rounded_textview_poopee);
                        break;
                    case 5:
                        typeText.setText(context.getResources().getString(R.string.pooPeeTypeNone));
                        typeText.setBackgroundResource(R.drawable.rounded_textview_poopeenone);
                        break;
                }
                memoText.setText(entity.getMemo());
                break;
            case 6:
                memoText.setText(entity.getMemo());
                typeText.setBackgroundResource(R.drawable.rounded_textview_memo);
                break;
            case 9:
                memoText.setText(entity.getMemo());
                typeText.setText(context.getString(R.string.Vaccination));
                typeText.setBackground(createRoundedBackground(R.color.colorVaccinamtion));
                break;
            case 11:
                totalTimeText.setText(entity.getTemperature() + settings.getTempDisplayUnit());
                typeText.setBackground(createRoundedBackground(R.color.colorTemperature));
                typeText.setText(context.getString(R.string.Temperature));
                break;
            case 13:
                memoText.setText(entity.getMemo());
                typeText.setText(context.getString(R.string.Bath));
                typeText.setBackground(createRoundedBackground(R.color.colorBath));
                break;
            case 7:
                totalTimeText.setText(UnitConverter.formatWithUnit(entity.getHeight(),
                        entity.getUnit(), true, settings.getHeightUnit(),
                        settings.getHeightDisplayUnit()));
                typeText.setBackground(createRoundedBackground(R.color.colorHeight));
                typeText.setText(context.getString(R.string.Height));
                break;
            case 12:
                memoText.setText(entity.getMemo());
                typeText.setText(context.getString(R.string.Medicine));
                typeText.setBackground(createRoundedBackground(R.color.colorMeidicine));
                break;
            case 14:
                // The walk duration is formatted as the span from start to end, with the end time
                // passed in place of "now".
                totalTimeText.setText(TimeUtils.formatTimeAgo(entity.getEndTime(),
                        entity.getStartTime(), context.getResources(), false));
                memoText.setText(entity.getMemo());
                typeText.setText(context.getString(R.string.Walk));
                typeText.setBackground(createRoundedBackground(R.color.colorWalk));
                break;
            case 8:
                totalTimeText.setText(UnitConverter.formatWeightWithUnit(entity.getWeight(),
                        entity.getUnit(), true, settings.getWeightUnit(),
                        settings.getWeightDisplayUnit()));
                typeText.setBackground(createRoundedBackground(R.color.colorWeight));
                typeText.setText(context.getString(R.string.Weight));
                break;
            case 3:
                // A start equal to the end marks a sleep that is still in progress, so the row
                // shows the sleeping label instead of a duration.
                if (entity.getStartTime().compareTo(entity.getEndTime()) == 0) {
                    totalTimeText.setText(context.getResources().getString(R.string.Sleeping));
                } else {
                    String timeAgo = TimeUtils.formatTimeAgo(
                            entity.getEndTime(), entity.getStartTime(),
                            context.getResources(), false);
                    totalTimeText.setText(timeAgo);
                }

                typeText.setBackgroundResource(R.drawable.rounded_textview_sleep);
                break;
            default:
                memoText.setText(entity.getMemo());
                typeText.setText(context.getString(R.string.kType_Memo));
                typeText.setBackgroundResource(R.drawable.rounded_textview_memo);
                break;
        }

    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A fresh row is inflated on every call and convertView is ignored, so any field
        // bindEntity does not touch keeps its layout default. Inflating with a null parent drops
        // the root's layout parameters.
        View listRow = inflater.inflate(R.layout.listrow, null);
        TextView startTimeText = listRow.findViewById(R.id.startTime);
        String startTimeStr = TimeUtils.formatTime(adapterData.get(i).getStartTime());
        // The end time is appended only when the setting is on and the record has an end, giving
        // the start text, "-", then the end text.
        if (settings.isDisplayEndTime() && adapterData.get(i).getEndTime() != null) {
            String endTimeStr = TimeUtils.formatTime(adapterData.get(i).getEndTime());
            startTimeStr += "-" + endTimeStr;
        }
        startTimeText.setText(startTimeStr);
        TextView durationTimeText = listRow.findViewById(R.id.duractionTime);
        durationTimeText.setText("");
        TextView rootBreastText = listRow.findViewById(R.id.rootBreastFeeding);
        // The first-entry text is set here for every row, and bindEntity sets it again for types
        // 0–2.
        rootBreastText.setText(FeedingHelper.describeFirstEntry(context.getResources(),
                adapterData.get(i).getRootBreastFeeding(), adapterData.get(i).getType()));
        // Without this catch, one record that fails to bind would throw out of getView; instead
        // the error is reported and the row is returned as filled so far.
        try {
            bindEntity(adapterData.get(i), listRow);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("Error", "Error Occured", e);
        }

        return listRow;
    }

    /**
     * Until this is called, or if it is given null, no row shows elapsed or next-due time.
     */
    public void setEntities(List<Entity> entities) {
        this.entities = entities;
    }

    /**
     * The unit suffix is recomputed here so that rows bound after this call use the new amount
     * unit.
     */
    public void setSettings(MilkTimerPref settings) {
        this.settings = settings;
        unitSuffix = FeedingHelper.getAmountLabel(context, settings.getSettingUnitDisplay());
    }

    public void updateData(OrderedRealmCollection<Entity> data) {

        super.updateData(data);

    }

}
