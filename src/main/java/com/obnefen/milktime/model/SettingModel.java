/*
 * Carries user, unit, alarm, display and filter settings, and converts them to and from the two
 * stored objects, MilkTimerPref and AppStatus, that PreferenceStore loads and saves.
 * createInstance builds a model by reading both objects, and saveInstance writes those same values
 * back and saves both. saveDisplayUnit writes only the unit labels and the end-time flag into
 * MilkTimerPref. Each save method loads the current stored object first and changes only the
 * fields it copies, so other stored fields keep their values. The filter list is kept in AppStatus
 * as a boolean array and rebuilt as a list of indices on load.
 */
package com.obnefen.milktime.model;

import android.content.Context;

import com.obnefen.milktime.module.FeedingHelper;
import com.obnefen.milktime.module.PreferenceStore;
import com.obnefen.milktime.module.RecordLabels;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SettingModel implements Serializable {
    private String userId;
    private String userName;
    private Date birthday;
    /**
     * createInstance sets this to 1 when the resolved amount label is "ml" in any letter case, and
     * to 0 otherwise.
     */
    private int unit;
    // amount unit as displayed
    private String displayUnit;
    /**
     * Stored in MilkTimerPref as isDisplayEndTime.
     */
    private boolean showEndtime;

    /**
     * Codes and labels are copied one to one between this model and MilkTimerPref; no value is
     * converted between units here.
     */
    private int heightUnit;
    private String heightDisplayUnit;
    private int weightUnit;
    private String weightDisplayUnit;
    private int tempUnit;
    private String tempDisplayUnit;
    // timer
    private int breastFeedingSetting;
    private int bottleSetting;
    private int pumpSetting;
    // general
    private boolean makeMoreDark;
    private int makeMoreDarkLevel;
    private boolean noSleep;
    private int sensitivity;
    private boolean disableSleep;

    /**
     * Holds the indices of the filter slots that are on. saveInstance and createInstance convert
     * it to and from AppStatus's boolean array.
     */
    private List<Integer> filterList;
    // notification
    private int notificationBreastFeeding;
    private int notificationBottle;
    private int notificationPump;


    public boolean isShowEndtime() {
        return showEndtime;
    }

    public void setShowEndtime(boolean showEndtime) {
        this.showEndtime = showEndtime;
    }

    public String getUserId() {
        return userId;
    }

    public int getHeightUnit() {
        return heightUnit;
    }

    public void setHeightUnit(int heightUnit) {
        this.heightUnit = heightUnit;
    }

    public String getHeightDisplayUnit() {
        return heightDisplayUnit;
    }

    public void setHeightDisplayUnit(String heightDisplayUnit) {
        this.heightDisplayUnit = heightDisplayUnit;
    }

    public int getWeightUnit() {
        return weightUnit;
    }

    public void setWeightUnit(int weightUnit) {
        this.weightUnit = weightUnit;
    }

    public String getWeightDisplayUnit() {
        return weightDisplayUnit;
    }

    public void setWeightDisplayUnit(String weightDisplayUnit) {
        this.weightDisplayUnit = weightDisplayUnit;
    }

    public int getTempUnit() {
        return tempUnit;
    }

    public void setTempUnit(int tempUnit) {
        this.tempUnit = tempUnit;
    }

    public String getTempDisplayUnit() {
        return tempDisplayUnit;
    }

    public void setTempDisplayUnit(String tempDisplayUnit) {
        this.tempDisplayUnit = tempDisplayUnit;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public String getDisplayUnit() {
        return displayUnit;
    }

    public void setDisplayUnit(String displayUnit) {
        this.displayUnit = displayUnit;
    }

    public int getBreastFeedingSetting() {
        return breastFeedingSetting;
    }

    public void setBreastFeedingSetting(int breastFeedingSetting) {
        this.breastFeedingSetting = breastFeedingSetting;
    }

    public int getBottleSetting() {
        return bottleSetting;
    }

    public void setBottleSetting(int bottleSetting) {
        this.bottleSetting = bottleSetting;
    }

    public int getPumpSetting() {
        return pumpSetting;
    }

    public void setPumpSetting(int pumpSetting) {
        this.pumpSetting = pumpSetting;
    }

    public boolean isMakeMoreDark() {
        return makeMoreDark;
    }

    public void setMakeMoreDark(boolean makeMoreDark) {
        this.makeMoreDark = makeMoreDark;
    }

    public void setMakeMoreDarkLevel(int makeMoreDarkLevel) {
        this.makeMoreDarkLevel = makeMoreDarkLevel;
    }

    public boolean isNoSleep() {
        return noSleep;
    }

    public void setNoSleep(boolean noSleep) {
        this.noSleep = noSleep;
    }

    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }

    public void setDisableSleep(boolean disableSleep) {
        this.disableSleep = disableSleep;
    }

    /**
     * Never returns null. A null field gives a new empty list that is not stored, so adding to
     * that returned list leaves the model unchanged until setFilterList is called.
     */
    public List<Integer> getFilterList() {
        if (filterList != null) {
            return filterList;
        }
        return new ArrayList<>();
    }

    public void setFilterList(List<Integer> filterList) {
        this.filterList = filterList;
    }

    public int getNotificationBreastFeeding() {
        return notificationBreastFeeding;
    }

    public void setNotificationBreastFeeding(int notificationBreastFeeding) {
        this.notificationBreastFeeding = notificationBreastFeeding;
    }

    public int getNotificationBottle() {
        return notificationBottle;
    }

    public void setNotificationBottle(int notificationBottle) {
        this.notificationBottle = notificationBottle;
    }

    public int getNotificationPump() {
        return notificationPump;
    }

    public void setNotificationPump(int notificationPump) {
        this.notificationPump = notificationPump;
    }

    /**
     * Reads the stored MilkTimerPref and overwrites only the amount label, the end-time flag, and
     * the height, weight and temperature codes and labels, then saves it. Alarm fields and
     * AppStatus are left as they were.
     */
    public static void saveDisplayUnit(SettingModel model, PreferenceStore store) {
        MilkTimerPref milkTimerPref = store.getMilkTimerPref();
        milkTimerPref.setSettingUnitDisplay(model.getDisplayUnit());
        milkTimerPref.setDisplayEndTime(model.isShowEndtime());

        milkTimerPref.setHeightUnit(model.getHeightUnit());
        milkTimerPref.setHeightDisplayUnit(model.getHeightDisplayUnit());
        milkTimerPref.setWeightUnit(model.getWeightUnit());
        milkTimerPref.setWeightDisplayUnit(model.getWeightDisplayUnit());
        milkTimerPref.setTempUnit(model.getTempUnit());
        milkTimerPref.setTempDisplayUnit(model.getTempDisplayUnit());


        store.saveMilkTimerPref(milkTimerPref);
    }

    /**
     * Mirrors createInstance: each value read there is written back here to the same stored field,
     * except makeMoreDarkLevel, sensitivity and disableSleep, which this method does not write.
     */
    public static void saveInstance(SettingModel model, PreferenceStore store, Date updateBirthday) {
        MilkTimerPref milkTimerPref = store.getMilkTimerPref();
        AppStatus appStatus = store.getAppStatus();

        milkTimerPref.setSettingUnitDisplay(model.getDisplayUnit());
        milkTimerPref.setDisplayEndTime(model.isShowEndtime());

        milkTimerPref.setHeightUnit(model.getHeightUnit());
        milkTimerPref.setHeightDisplayUnit(model.getHeightDisplayUnit());
        milkTimerPref.setWeightUnit(model.getWeightUnit());
        milkTimerPref.setWeightDisplayUnit(model.getWeightDisplayUnit());
        milkTimerPref.setTempUnit(model.getTempUnit());
        milkTimerPref.setTempDisplayUnit(model.getTempDisplayUnit());

        milkTimerPref.setSettingAlarmBf(model.getBreastFeedingSetting());
        milkTimerPref.setSettingAlarmBottle(model.getBottleSetting());
        milkTimerPref.setSettingAlarmPump(model.getPumpSetting());

        appStatus.setScreenMoreDark(model.isMakeMoreDark());
        appStatus.setNotSleep(model.isNoSleep());

        milkTimerPref.setBfAlarmMinutes(model.getNotificationBreastFeeding());
        milkTimerPref.setMilkAlarmMinutes(model.getNotificationBottle());
        milkTimerPref.setPumpAlarmMinutes(model.getNotificationPump());

        appStatus.setUserId(model.getUserId());
        appStatus.setUserName(model.getUserName());
        // A given updateBirthday (the restored baby's own) wins over the model's birthday.
        appStatus.setUserBirthDay(updateBirthday != null ? updateBirthday : model.getBirthday());

        // One slot per record type. Slot i is true when the filter list contains the Integer i.
        // For example, the list [0, 3] gives slots 0 and 3 true and the rest false.
        boolean[] filter = new boolean[RecordLabels.typeIds.length];
        // List values outside 0 to filter.length - 1 are dropped, and duplicates count once.
        // getFilterList is called once per slot, and if the list is null each call gives a new
        // empty list, so every slot ends false.
        for (int i = 0; i < filter.length; i++) {
            filter[i] = model.getFilterList().contains(i);
        }
        appStatus.setFilterChk(filter);

        // MilkTimerPref is saved first and AppStatus second, and both are saved only after all
        // fields are set.
        store.saveMilkTimerPref(milkTimerPref);
        store.saveAppStatus(appStatus);
    }

    /**
     * Builds a new model from the stored MilkTimerPref and AppStatus, using the given context to
     * resolve the amount label through FeedingHelper.
     */
    public static SettingModel createInstance(Context context, PreferenceStore store) {
        MilkTimerPref milkTimerPref = store.getMilkTimerPref();
        AppStatus appStatus = store.getAppStatus();

        String unit = FeedingHelper.getAmountLabel(context, milkTimerPref.getSettingUnitDisplay());
        unit = unit.toLowerCase();
        SettingModel model = new SettingModel();
        // The comparison runs on the lowercased label, so "mL" or "ML" gives 1, while "oz" gives
        // 0.
        model.setUnit(unit.equals("ml") ? 1 : 0);
        model.setDisplayUnit(milkTimerPref.getSettingUnitDisplay());

        model.setHeightUnit(milkTimerPref.getHeightUnit());
        // The display-label getters already substitute cm, kg and °C for null or empty stored
        // labels, so a later saveInstance writes those defaults into the stored fields.
        model.setHeightDisplayUnit(milkTimerPref.getHeightDisplayUnit());
        model.setWeightUnit(milkTimerPref.getWeightUnit());
        model.setWeightDisplayUnit(milkTimerPref.getWeightDisplayUnit());
        model.setTempUnit(milkTimerPref.getTempUnit());
        model.setTempDisplayUnit(milkTimerPref.getTempDisplayUnit());

        model.setShowEndtime(milkTimerPref.isDisplayEndTime());

        model.setBreastFeedingSetting(milkTimerPref.getSettingAlarmBf());
        model.setBottleSetting(milkTimerPref.getSettingAlarmBottle());
        model.setPumpSetting(milkTimerPref.getSettingAlarmPump());

        model.setMakeMoreDark(appStatus.isScreenMoreDark());
        // These are fixed values and are not read from either stored object.
        model.setMakeMoreDarkLevel(0);
        model.setNoSleep(appStatus.isNotSleep());
        model.setSensitivity(0);
        model.setDisableSleep(false);

        model.setNotificationBreastFeeding(milkTimerPref.getBfAlarmMinutes());
        model.setNotificationBottle(milkTimerPref.getMilkAlarmMinutes());
        model.setNotificationPump(milkTimerPref.getPumpAlarmMinutes());

        model.setUserId(appStatus.getUserId());
        model.setUserName(appStatus.getUserName());
        model.setBirthday(appStatus.getUserBirthDay());

        // Rebuilds the list of set slots in ascending order: [true, false, true] gives [0, 2]. The
        // array length here comes from AppStatus, while saveInstance sizes it from
        // RecordLabels.typeIds, so a stored array of another length is read as it is.
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < appStatus.getFilterChk().length; ++i) {
            if (appStatus.getFilterChk()[i]) {
                list.add(i);
            }
        }
        model.setFilterList(list);
        return model;
    }
}
