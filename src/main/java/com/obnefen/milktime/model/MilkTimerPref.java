/*
 * Holds timer state and display settings as one Serializable bean: start flags and start dates for
 * the bf, milk, pump, sleep and poopee timers, running second counts, amounts, alarm values, and
 * the height, weight and temperature units. SettingModel loads it from PreferenceStore, copies
 * fields in or out, and saves it back. Most accessors just read or write a field. A few getters
 * substitute defaults: two start dates fall back to the current time, and the three display labels
 * fall back to cm, kg and °C. isRunning combines the five start flags into one answer.
 */
package com.obnefen.milktime.model;

import java.io.Serializable;
import java.util.Date;

public class MilkTimerPref implements Serializable {

    /**
     * Unlike bfStartTimerDate, this date has no fallback, so its getter returns whatever was
     * stored, including null.
     */
    private Date bfTimerDate;
    private int bfTimerSecond;
    private boolean bfTimerCurrent;
    private int bfTimerCurrentSecond;
    private String bfTimerStartBreast;
    private boolean bfTimerPause;
    private int bfTimerLeftSecond;
    private int bfTimerRightSecond;
    private String bfTimerMemo;
    /**
     * bfStartTimerDate and bfMilkStartTimerDate may stay null because their getters return the
     * current time in that case; bfPumpStartTimerDate has no such fallback.
     */
    private Date bfStartTimerDate;
    private Date bfMilkStartTimerDate;
    private Date bfPumpStartTimerDate;
    private int milkSegment;
    private float milkAmount;
    /**
     * SettingModel.saveInstance fills these from the model's breastFeeding, bottle and pump
     * settings, and createInstance reads them back.
     */
    private int settingAlarmBf;
    private int settingAlarmBottle;
    private int settingAlarmPump;
    private String settingUnitDisplay;
    private boolean isDisplayEndTime;
    /**
     * These are wrapper Booleans, unlike the primitive flags below. They start as null and their
     * getters can return null, so unboxing the result straight into a boolean throws
     * NullPointerException until a setter has stored a value.
     */
    private Boolean isBoth;
    private Boolean pumpBothSwitch;
    private float leftPumpAmount;
    private float rightPumpAmount;
    /**
     * These are start flags: isRunning is true while any one of these five, including sleepStart
     * and poopeeStart, is set.
     */
    private boolean isBfStart;
    private boolean isMilkStart;
    private boolean poopeeStart;
    private boolean sleepStart;
    private boolean isPumpStart;
    private boolean showPump;
    private int counterCount;

    /**
     * SettingModel maps these to its notification values, and saveInstance and createInstance copy
     * them in each direction.
     */
    private int bfAlarmMinutes;
    private int milkAlarmMinutes;
    private int pumpAlarmMinutes;

    /**
     * The int codes default to 0 as plain fields. The label getters below replace a null or empty
     * stored string with a fixed default.
     */
    private int heightUnit;
    private String heightDisplayUnit;
    private int weightUnit;
    private String weightDisplayUnit;
    private int tempUnit;
    private String tempDisplayUnit;

    public boolean isSleepStart() {
        return sleepStart;
    }

    public void setSleepStart(boolean sleepStart) {
        this.sleepStart = sleepStart;
    }

    public int getBfAlarmMinutes() {
        return bfAlarmMinutes;
    }

    public int getBfTimerCurrentSecond() {
        return bfTimerCurrentSecond;
    }

    public int getMilkAlarmMinutes() {
        return milkAlarmMinutes;
    }

    public int getPumpAlarmMinutes() {
        return pumpAlarmMinutes;
    }

    public int getCounterCount() {

        return counterCount;
    }

    public boolean isShowPump() {
        return showPump;
    }

    public void setShowPump(boolean showPump) {
        this.showPump = showPump;
    }

    public Boolean getPumpBothSwitch() {
        return pumpBothSwitch;
    }

    public Boolean getIsBoth() {
        return isBoth;
    }

    public void setIsBoth(Boolean isBoth) {
        this.isBoth = isBoth;
    }

    public float getLeftPumpAmount() {
        return leftPumpAmount;
    }

    public float getRightPumpAmount() {
        return rightPumpAmount;
    }

    public float getMilkAmount() {
        return milkAmount;
    }

    public int getMilkSegment() {
        return milkSegment;
    }

    /**
     * A null stored date yields a new Date for the current moment. The field stays null, so every
     * call builds a fresh Date, and two calls can differ by milliseconds.
     */
    public Date getBfStartTimerDate() {
        if (bfStartTimerDate != null) {
            return bfStartTimerDate;
        } else {
            return new Date();
        }

    }

    /**
     * This uses the same current-time fallback as getBfStartTimerDate when nothing was stored.
     */
    public Date getBfMilkStartTimerDate() {
        if (bfMilkStartTimerDate != null) {
            return bfMilkStartTimerDate;
        } else {
            return new Date();
        }
    }

    public boolean isPoopeeStart() {
        return poopeeStart;
    }

    public void setPoopeeStart(boolean poopeeStart) {
        this.poopeeStart = poopeeStart;
    }

    public boolean isPumpStart() {
        return isPumpStart;
    }

    public void setPumpStart(boolean pumpStart) {
        isPumpStart = pumpStart;
    }

    public boolean isBfStart() {
        return isBfStart;
    }

    public void setBfStart(boolean bfStart) {
        isBfStart = bfStart;
    }

    public boolean isMilkStart() {
        return isMilkStart;
    }

    public void setMilkStart(boolean milkStart) {
        isMilkStart = milkStart;
    }

    public boolean isBfTimerCurrent() {
        return bfTimerCurrent;
    }

    public boolean isBfTimerPause() {
        return bfTimerPause;
    }

    public boolean isDisplayEndTime() {
        return isDisplayEndTime;
    }

    public void setDisplayEndTime(boolean displayEndTime) {
        isDisplayEndTime = displayEndTime;
    }

    public String getBfTimerStartBreast() {
        return bfTimerStartBreast;
    }

    public int getBfTimerLeftSecond() {
        return bfTimerLeftSecond;
    }

    public int getBfTimerRightSecond() {
        return bfTimerRightSecond;
    }

    public String getBfTimerMemo() {
        return bfTimerMemo;
    }

    public int getSettingAlarmBf() {
        return settingAlarmBf;
    }

    public void setSettingAlarmBf(int settingAlarmBf) {
        this.settingAlarmBf = settingAlarmBf;
    }

    public int getSettingAlarmBottle() {
        return settingAlarmBottle;
    }

    public void setSettingAlarmBottle(int settingAlarmBottle) {
        this.settingAlarmBottle = settingAlarmBottle;
    }

    public int getSettingAlarmPump() {
        return settingAlarmPump;
    }

    public void setSettingAlarmPump(int settingAlarmPump) {
        this.settingAlarmPump = settingAlarmPump;
    }

    public String getSettingUnitDisplay() {
        return settingUnitDisplay;
    }

    public void setSettingUnitDisplay(String settingUnitDisplay) {
        this.settingUnitDisplay = settingUnitDisplay;
    }

    public Date getBfTimerDate() {
        return bfTimerDate;
    }

    public int getBfTimerSecond() {
        return bfTimerSecond;
    }

    public void setBfTimerDate(Date bfTimerDate) {
        this.bfTimerDate = bfTimerDate;
    }

    public void setBfTimerSecond(int bfTimerSecond) {
        this.bfTimerSecond = bfTimerSecond;
    }

    public void setBfTimerCurrent(boolean bfTimerCurrent) {
        this.bfTimerCurrent = bfTimerCurrent;
    }

    public void setBfTimerCurrentSecond(int bfTimerCurrentSecond) {
        this.bfTimerCurrentSecond = bfTimerCurrentSecond;
    }

    public void setBfTimerStartBreast(String bfTimerStartBreast) {
        this.bfTimerStartBreast = bfTimerStartBreast;
    }

    public void setBfTimerPause(boolean bfTimerPause) {
        this.bfTimerPause = bfTimerPause;
    }

    public void setBfTimerLeftSecond(int bfTimerLeftSecond) {
        this.bfTimerLeftSecond = bfTimerLeftSecond;
    }

    public void setBfTimerRightSecond(int bfTimerRightSecond) {
        this.bfTimerRightSecond = bfTimerRightSecond;
    }

    public void setBfTimerMemo(String bfTimerMemo) {
        this.bfTimerMemo = bfTimerMemo;
    }

    public void setBfStartTimerDate(Date bfStartTimerDate) {
        this.bfStartTimerDate = bfStartTimerDate;
    }

    public void setBfMilkStartTimerDate(Date bfMilkStartTimerDate) {
        this.bfMilkStartTimerDate = bfMilkStartTimerDate;
    }

    public void setBfPumpStartTimerDate(Date bfPumpStartTimerDate) {
        this.bfPumpStartTimerDate = bfPumpStartTimerDate;
    }

    /**
     * Unlike the bf and milk start-date getters, this returns null when no date was set.
     */
    public Date getBfPumpStartTimerDate() {
        return bfPumpStartTimerDate;
    }

    public void setMilkSegment(int milkSegment) {
        this.milkSegment = milkSegment;
    }

    public void setMilkAmount(float milkAmount) {
        this.milkAmount = milkAmount;
    }

    public void setLeftPumpAmount(float leftPumpAmount) {
        this.leftPumpAmount = leftPumpAmount;
    }

    public void setRightPumpAmount(float rightPumpAmount) {
        this.rightPumpAmount = rightPumpAmount;
    }

    public void setCounterCount(int counterCount) {
        this.counterCount = counterCount;
    }

    public void setBfAlarmMinutes(int bfAlarmMinutes) {
        this.bfAlarmMinutes = bfAlarmMinutes;
    }

    public void setMilkAlarmMinutes(int milkAlarmMinutes) {
        this.milkAlarmMinutes = milkAlarmMinutes;
    }

    public void setPumpAlarmMinutes(int pumpAlarmMinutes) {
        this.pumpAlarmMinutes = pumpAlarmMinutes;
    }

    public void setPumpBothSwitch(Boolean pumpBothSwitch) {
        this.pumpBothSwitch = pumpBothSwitch;
    }

    public int getHeightUnit() {
        return heightUnit;
    }

    public void setHeightUnit(int heightUnit) {
        this.heightUnit = heightUnit;
    }

    /**
     * Null or empty gives "cm", and any other text is returned unchanged: "" gives "cm", "in"
     * gives "in", and a string of spaces is returned as is.
     */
    public String getHeightDisplayUnit() {
        if (heightDisplayUnit == null || heightDisplayUnit.isEmpty())
            return "cm";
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

    /**
     * A null or empty stored label gives "kg"; any other value is returned as stored.
     */
    public String getWeightDisplayUnit() {
        if (weightDisplayUnit == null || weightDisplayUnit.isEmpty())
            return "kg";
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

    /**
     * A null or empty stored label gives "°C"; any other value is returned as stored.
     */
    public String getTempDisplayUnit() {
        if (tempDisplayUnit == null || tempDisplayUnit.isEmpty())
            return "°C";
        return tempDisplayUnit;
    }

    public void setTempDisplayUnit(String tempDisplayUnit) {
        this.tempDisplayUnit = tempDisplayUnit;
    }

    /**
     * True when at least one of the bf, milk, poopee, sleep or pump flags is set, and false only
     * when all five are off. It reads through the getters, so it matches what callers see from
     * them.
     */
    public boolean isRunning() {
        return isBfStart() || isMilkStart() || isPoopeeStart() || isSleepStart() || isPumpStart();
    }
}
