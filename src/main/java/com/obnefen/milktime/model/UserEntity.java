/*
 * Stores one user profile as a Realm object that also carries Firestore server timestamps. Each
 * public getter and setter passes through the matching realmGet$ or realmSet$ method, so a
 * RealmObjectProxy subclass overriding those reads and writes the database, while an unmanaged
 * instance uses its fields. setSynced is the one setter with logic: it makes the stored synced
 * flag depend on whether a Firebase user is signed in. memo, other and status have setters but no
 * public getters; they are read only through realmGet$.
 */
package com.obnefen.milktime.model;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.ServerTimestamp;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_obnefen_milktime_model_UserEntityRealmProxyInterface;

import java.util.Date;

public class UserEntity extends RealmObject implements com_obnefen_milktime_model_UserEntityRealmProxyInterface {
    private String userId;
    private String name;
    private Date birthDay;
    private int gender;
    private String other;
    private int status;
    private String memo;
    /**
     * When this object is written to Firestore with this field null, the server fills in its own
     * timestamp; a non-null value is written as it is.
     */
    @ServerTimestamp
    private Date createdAt;
    /**
     * Filled by the server in the same way when it is null at write time.
     */
    @ServerTimestamp
    private Date updatedAt;
    /**
     * setSynced never stores true without a signed-in Firebase user, but the public
     * realmSet$isSynced writes the field with no such check.
     */
    private boolean isSynced;

    public UserEntity() {
        // a managed proxy needs its object context set up
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public Date getBirthDay() {
        return realmGet$birthDay();
    }

    public Date getCreatedAt() {
        return realmGet$createdAt();
    }

    public int getGender() {
        return realmGet$gender();
    }

    public String getName() {
        return realmGet$name();
    }

    public Date getUpdatedAt() {
        return realmGet$updatedAt();
    }

    public String getUserId() {
        return realmGet$userId();
    }

    /**
     * Returns the stored flag, not the current sign-in state; signing out later does not clear it.
     */
    public boolean isSynced() {
        return realmGet$isSynced();
    }

    public void setBirthDay(Date birthDay) {
        realmSet$birthDay(birthDay);
    }

    public void setCreatedAt(Date createdAt) {
        realmSet$createdAt(createdAt);
    }

    public void setGender(int gender) {
        realmSet$gender(gender);
    }

    public void setMemo(String memo) {
        realmSet$memo(memo);
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public void setOther(String other) {
        realmSet$other(other);
    }

    public void setStatus(int status) {
        realmSet$status(status);
    }

    /**
     * A request for true is stored as false when FirebaseAuth.getInstance().getCurrentUser() returns null at
     * the time of the call. false is always stored unchanged.
     */
    public void setSynced(boolean synced) {
        if (synced) {
            if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                realmSet$isSynced(false);
                return;
            }
        }
        realmSet$isSynced(synced);
    }

    public void setUpdatedAt(Date updatedAt) {
        realmSet$updatedAt(updatedAt);
    }

    public void setUserId(String userId) {
        realmSet$userId(userId);
    }

    /**
     * The realmGet$ and realmSet$ pairs below are the field accessors of an unmanaged instance.
     * The public methods above reach the fields only through them.
     */
    @Override
    public Date realmGet$birthDay() {
        return birthDay;
    }

    @Override
    public Date realmGet$createdAt() {
        return createdAt;
    }

    @Override
    public int realmGet$gender() {
        return gender;
    }

    @Override
    public boolean realmGet$isSynced() {
        return isSynced;
    }

    @Override
    public String realmGet$memo() {
        return memo;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$other() {
        return other;
    }

    @Override
    public int realmGet$status() {
        return status;
    }

    @Override
    public Date realmGet$updatedAt() {
        return updatedAt;
    }

    @Override
    public String realmGet$userId() {
        return userId;
    }

    @Override
    public void realmSet$birthDay(Date birthDay) {
       this.birthDay = birthDay;
    }

    @Override
    public void realmSet$createdAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public void realmSet$gender(int gender) {
        this.gender = gender;
    }

    @Override
    public void realmSet$isSynced(boolean isSynced) {
        this.isSynced = isSynced;
    }

    @Override
    public void realmSet$memo(String memo) {
        this.memo = memo;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$other(String other) {
        this.other = other;
    }

    @Override
    public void realmSet$status(int status) {
        this.status = status;
    }

    @Override
    public void realmSet$updatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public void realmSet$userId(String userId) {
        this.userId = userId;
    }
}
