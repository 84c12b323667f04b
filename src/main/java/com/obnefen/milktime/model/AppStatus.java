/*
 * Holds per-user settings obtained from PreferenceStore, among them the current user id that
 * EntityRepository uses to scope its queries by user. Most members are plain accessors.
 * getFilterChk is the exception: it repairs and resizes the filter array when read, so that its
 * indexes line up with RecordLabels.typeIds as EntityRepository.queryEntities expects.
 */
package com.obnefen.milktime.model;

import com.obnefen.milktime.module.RecordLabels;

import java.util.Date;

public class AppStatus {
    private String userId;
    private String userName;
    private Date userBirthDay;
    private boolean isNotSleep;
    private boolean isScreenMoreDark;
    private int screenBrightness;
    private float screenSensitivity;
    private Date updatedAt;
    private boolean isNewFilterAdded;
    private boolean isBathWalkFilterAdded;
    /**
     * Index i stands for RecordLabels.typeIds[i], the same mapping that queryEntities applies to
     * its chkFilter argument.
     */
    private boolean[] filterChk;

    /**
     * Callers get the field itself, not a copy, so changing one of its elements changes the stored
     * state.
     */
    public boolean[] getFilterChk()
    {
        // A missing array becomes all true, which selects every type.
        if (this.filterChk == null)
        {
            this.filterChk = new boolean[RecordLabels.typeIds.length];

            for (int i = 0; i < RecordLabels.typeIds.length; i++)
                this.filterChk[i] = true;
        }

        boolean isOneTrue = false;
        for(boolean b : this.filterChk)
        {
            if(b)
            {
                isOneTrue = true;
                break;
            }
        }

        // An array with every entry false is reset to all true, so reading the filter cannot leave
        // the user with no type selected.
        if(!isOneTrue)
        {
            for(int i = 0; i < this.filterChk.length; i++)
            {
                this.filterChk[i] = true;
            }
        }

        // Until both flags have been set to true through their setters, every call rebuilds the
        // array at the current typeIds length, keeping the old entries and making the new slots
        // true. Example: a stored array of 10 entries with typeIds now 12 long returns 12 entries,
        // with positions 10 and 11 true. The getter never sets the flags itself.
        if (!this.isNewFilterAdded || !this.isBathWalkFilterAdded) {
            boolean[] newFilterChk = new boolean[RecordLabels.typeIds.length];
            for (int i = 0; i < RecordLabels.typeIds.length; i++)
                newFilterChk[i] = true;
            for (int i = 0; i < this.filterChk.length; i++)
                newFilterChk[i] = this.filterChk[i];
            this.filterChk = newFilterChk;
        }
        return this.filterChk;
    }

    public int getScreenBrightness() {
        return screenBrightness;
    }

    public float getScreenSensitivity() {
        return screenSensitivity;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Date getUserBirthDay() {
        return userBirthDay;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isBathWalkFilterAdded() {
        return isBathWalkFilterAdded;
    }

    public boolean isNewFilterAdded() {
        return isNewFilterAdded;
    }

    public boolean isNotSleep() {
        return isNotSleep;
    }

    public boolean isScreenMoreDark() {
        return isScreenMoreDark;
    }

    public void setBathWalkFilterAdded(boolean bathWalkFilterAdded) {
        isBathWalkFilterAdded = bathWalkFilterAdded;
    }

    public void setFilterChk(boolean[] filterChk) {
        this.filterChk = filterChk;
    }

    public void setNewFilterAdded(boolean newFilterAdded) {
        isNewFilterAdded = newFilterAdded;
    }

    public void setNotSleep(boolean notSleep) {
        isNotSleep = notSleep;
    }

    public void setScreenBrightness(int screenBrightness) {
        this.screenBrightness = screenBrightness;
    }

    public void setScreenMoreDark(boolean screenMoreDark) {
        isScreenMoreDark = screenMoreDark;
    }

    public void setScreenSensitivity(float screenSensitivity) {
        this.screenSensitivity = screenSensitivity;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUserBirthDay(Date userBirthDay) {
        this.userBirthDay = userBirthDay;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

}
