package com.obnefen.milktime.model;

import java.util.List;

/**
 * The contents of milktime_backup.json: every record and baby, and the settings, written and
 * read by Gson under the names entity, user and setting.
 */
public class BackupModel {
    private List<Entity> entity;
    private List<UserEntity> user;
    private SettingModel setting;

    public List<Entity> getEntity() {
        return entity;
    }

    public void setEntity(List<Entity> entity) {
        this.entity = entity;
    }

    public List<UserEntity> getUser() {
        return user;
    }

    public void setUser(List<UserEntity> user) {
        this.user = user;
    }

    public SettingModel getSetting() {
        return setting;
    }

    public void setSetting(SettingModel setting) {
        this.setting = setting;
    }
}
