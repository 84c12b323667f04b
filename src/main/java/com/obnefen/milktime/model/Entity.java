/*
 * Stores one timed record per row in a Realm database, with a single class serving every kind of
 * record: feed amounts and side times, a diaper kind, height, weight, temperature and free text
 * share the row, and queries select a kind through the int type field. Each public getter and
 * setter goes through a realmGet$ or realmSet$ method. On a plain instance these just read and
 * write the private fields, while a Realm proxy subclass overrides them so that the same calls
 * reach stored data. The same object is also mapped by Gson and Firestore annotations.
 */
package com.obnefen.milktime.model;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.ServerTimestamp;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.com_obnefen_milktime_model_EntityRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

public class Entity extends RealmObject implements com_obnefen_milktime_model_EntityRealmProxyInterface {
    /**
     * Gson maps this field to the JSON key entityId instead of id. It is public and has no getId
     * or setId, so other code reads and writes it directly or through realmGet$id and realmSet$id.
     */
    @SerializedName("entityId")
    public String id;
    /**
     * EntityRepository names startTime, endTime, type and userId as strings in its queries and
     * sorts, so renaming one of these fields would break those queries without a compile error.
     */
    private Date startTime;
    private Date endTime;
    private float amount;
    private float leftAmount;
    private float rightAmount;
    private int leftTime;
    private int milkTime;
    private int rightTime;
    private int pooPeeType;
    /**
     * EntityRepository reads this as a kind code: findHeightOnDate asks findByTypeOnDate for type
     * 7, and getTemperatureOnDate reads getTemperature from the newest type 11 record.
     */
    private int type;
    private String memo;
    private String rootBreastFeeding;
    private String userId;

    private String other;
    private float height;
    private float weight;
    private String unit;
    /**
     * getTemperatureOnDate returns 0.0f when it finds no record, so a stored 0.0f and a missing
     * record look the same to its callers.
     */
    private float temperature;

    @ServerTimestamp private Date createdAt;
    @ServerTimestamp private Date updatedAt;

    private int status;
    /**
     * The public path for writing this is setSynced, which can turn true into false;
     * realmSet$isSynced writes the value without that check.
     */
    private boolean isSynced;

    /**
     * Every getter returns realmGet$ rather than the field, so on a Realm-managed proxy the value
     * comes from the database.
     */
    public float getAmount() {
        return realmGet$amount();
    }

    public Date getCreatedAt() {
        return realmGet$createdAt();
    }

    public Date getEndTime() {
        return realmGet$endTime();
    }

    public float getHeight() {
        return realmGet$height();
    }

    public float getLeftAmount() {
        return realmGet$leftAmount();
    }

    public int getLeftTime() {
        return realmGet$leftTime();
    }

    public String getMemo() {
        return realmGet$memo();
    }

    public int getMilkTime() {
        return realmGet$milkTime();
    }

    public String getOther() {
        return realmGet$other();
    }

    public int getPooPeeType() {
        return realmGet$pooPeeType();
    }

    public float getRightAmount() {
        return realmGet$rightAmount();
    }

    public int getRightTime() {
        return realmGet$rightTime();
    }

    public String getRootBreastFeeding() {
        return realmGet$rootBreastFeeding();
    }

    public Date getStartTime() {
        return realmGet$startTime();
    }

    public int getStatus() {
        return realmGet$status();
    }

    public float getTemperature() {
        return realmGet$temperature();
    }

    public int getType() {
        return realmGet$type();
    }

    public String getUnit() {
        return realmGet$unit();
    }

    public Date getUpdatedAt() {
        return realmGet$updatedAt();
    }

    public String getUserId() {
        return realmGet$userId();
    }

    public float getWeight() {
        return realmGet$weight();
    }

    public boolean isSynced() {
        return realmGet$isSynced();
    }

    /**
     * Setters likewise go through realmSet$. On a managed object Realm accepts such writes only
     * inside a write transaction and throws otherwise.
     */
    public void setAmount(float amount) {
        realmSet$amount(amount);
    }

    public void setCreatedAt(Date createdAtMs) {
        realmSet$createdAt(createdAtMs);
    }

    public void setEndTime(Date endTime) {
        realmSet$endTime(endTime);
    }

    public void setHeight(float height) {
        realmSet$height(height);
    }

    public void setLeftAmount(float leftAmount) {
        realmSet$leftAmount(leftAmount);
    }

    public void setLeftTime(int leftTime) {
        realmSet$leftTime(leftTime);
    }

    public void setMemo(String memo) {
        realmSet$memo(memo);
    }

    public void setMilkTime(int milkTime) {
        realmSet$milkTime(milkTime);
    }

    public void setOther(String other) {
        realmSet$other(other);
    }

    public void setPooPeeType(int pooPeeType) {
        realmSet$pooPeeType(pooPeeType);
    }

    public void setRightAmount(float rightAmount) {
        realmSet$rightAmount(rightAmount);
    }

    public void setRightTime(int rightTime) {
        realmSet$rightTime(rightTime);
    }

    public void setRootBreastFeeding(String rootBreastFeeding) {
        realmSet$rootBreastFeeding(rootBreastFeeding);
    }

    public void setStartTime(Date startTime) {
        realmSet$startTime(startTime);
    }

    public void setStatus(int status) {
        realmSet$status(status);
    }

    public void setSynced(boolean isSynced) {
        // A true value is stored only when FirebaseAuth.getInstance().getCurrentUser() is non-null. Otherwise
        // false is stored instead. A false value is always stored as given, so callers cannot rely
        // on isSynced() reading back what they passed.
        if (isSynced && FirebaseAuth.getInstance().getCurrentUser() == null) {
            realmSet$isSynced(false);
        } else {
            realmSet$isSynced(isSynced);
        }
    }

    public void setTemperature(float temperature) {
        realmSet$temperature(temperature);
    }

    public void setType(int type) {
        realmSet$type(type);
    }

    public void setUnit(String unit) {
        realmSet$unit(unit);
    }

    public void setUpdatedAt(Date updatedAtMs) {
        realmSet$updatedAt(updatedAtMs);
    }

    public void setUserId(String userId) {
        realmSet$userId(userId);
    }

    public void setWeight(float weight) {
        realmSet$weight(weight);
    }

    /**
     * Reads through realmGet$, so a managed object prints its stored values. All 23 fields are
     * included, and a null string prints inside quotes, for example memo='null'.
     */
    @Override
    public String toString() {
        return "Entity{" +
                "id='" + realmGet$id() + '\'' +
                ", startTime=" + realmGet$startTime() +
                ", endTime=" + realmGet$endTime() +
                ", amount=" + realmGet$amount() +
                ", leftAmount=" + realmGet$leftAmount() +
                ", rightAmount=" + realmGet$rightAmount() +
                ", leftTime=" + realmGet$leftTime() +
                ", milkTime=" + realmGet$milkTime() +
                ", rightTime=" + realmGet$rightTime() +
                ", pooPeeType=" + realmGet$pooPeeType() +
                ", type=" + realmGet$type() +
                ", memo='" + realmGet$memo() + '\'' +
                ", rootBreastFeeding='" + realmGet$rootBreastFeeding() + '\'' +
                ", userId='" + realmGet$userId() + '\'' +
                ", other='" + realmGet$other() + '\'' +
                ", height=" + realmGet$height() +
                ", weight=" + realmGet$weight() +
                ", unit=" + realmGet$unit() +
                ", temperature=" + realmGet$temperature() +
                ", isSynced=" + realmGet$isSynced() +
                ", status=" + realmGet$status() +
                ", createdAt=" + realmGet$createdAt() +
                ", updatedAt=" + realmGet$updatedAt() +
                '}';
    }

    /**
     * Only a proxy subclass calls realm$injectObjectContext() here. A plain Entity skips the call,
     * so a new unmanaged instance starts with Java defaults: null dates and strings, zero numbers,
     * isSynced false.
     */
    public Entity() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * These realmGet$ methods are the plain-field versions of the proxy interface. A proxy
     * subclass replaces them, so logic added here runs only for unmanaged instances.
     */
    @Override
    public float realmGet$amount() {
        return amount;
    }

    @Override
    public Date realmGet$createdAt() {
        return createdAt;
    }

    @Override
    public Date realmGet$endTime() {
        return endTime;
    }

    @Override
    public float realmGet$height() {
        return height;
    }

    /**
     * Unlike the other fields, no getter wraps this; toString is the only caller shown.
     */
    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public boolean realmGet$isSynced() {
        return isSynced;
    }

    @Override
    public float realmGet$leftAmount() {
        return leftAmount;
    }

    @Override
    public int realmGet$leftTime() {
        return leftTime;
    }

    @Override
    public String realmGet$memo() {
        return memo;
    }

    @Override
    public int realmGet$milkTime() {
        return milkTime;
    }

    @Override
    public String realmGet$other() {
        return other;
    }

    @Override
    public int realmGet$pooPeeType() {
        return pooPeeType;
    }

    @Override
    public float realmGet$rightAmount() {
        return rightAmount;
    }

    @Override
    public int realmGet$rightTime() {
        return rightTime;
    }

    @Override
    public String realmGet$rootBreastFeeding() {
        return rootBreastFeeding;
    }

    @Override
    public Date realmGet$startTime() {
        return startTime;
    }

    @Override
    public int realmGet$status() {
        return status;
    }

    @Override
    public float realmGet$temperature() {
        return temperature;
    }

    @Override
    public int realmGet$type() {
        return type;
    }

    @Override
    public String realmGet$unit() {
        return unit;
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
    public float realmGet$weight() {
        return weight;
    }

    /**
     * Plain-field writes with no checks, so calling one directly skips any rule that the matching
     * public setter adds.
     */
    @Override
    public void realmSet$amount(float value) {
        this.amount = value;
    }

    @Override
    public void realmSet$createdAt(Date value) {
        this.createdAt = value;
    }

    @Override
    public void realmSet$endTime(Date value) {
        this.endTime = value;
    }

    @Override
    public void realmSet$height(float value) {
        this.height = value;
    }

    /**
     * Apart from direct access to the public field, this is the only way shown to write id.
     */
    @Override
    public void realmSet$id(String value) {
        this.id = value;
    }

    /**
     * Unlike setSynced, this writes true even when no Firebase user is signed in.
     */
    @Override
    public void realmSet$isSynced(boolean value) {
        this.isSynced = value;
    }

    @Override
    public void realmSet$leftAmount(float value) {
        this.leftAmount = value;
    }

    @Override
    public void realmSet$leftTime(int value) {
        this.leftTime = value;
    }

    @Override
    public void realmSet$memo(String value) {
        this.memo = value;
    }

    @Override
    public void realmSet$milkTime(int value) {
        this.milkTime = value;
    }

    @Override
    public void realmSet$other(String value) {
        this.other = value;
    }

    @Override
    public void realmSet$pooPeeType(int value) {
        this.pooPeeType = value;
    }

    @Override
    public void realmSet$rightAmount(float value) {
        this.rightAmount = value;
    }

    @Override
    public void realmSet$rightTime(int value) {
        this.rightTime = value;
    }

    @Override
    public void realmSet$rootBreastFeeding(String value) {
        this.rootBreastFeeding = value;
    }

    @Override
    public void realmSet$startTime(Date value) {
        this.startTime = value;
    }

    @Override
    public void realmSet$status(int value) {
        this.status = value;
    }

    @Override
    public void realmSet$temperature(float value) {
        this.temperature = value;
    }

    /**
     * Any int is accepted here; nothing in this class checks that the value is one of the codes
     * the repository queries for.
     */
    @Override
    public void realmSet$type(int value) {
        this.type = value;
    }

    @Override
    public void realmSet$unit(String value) {
        this.unit = value;
    }

    @Override
    public void realmSet$updatedAt(Date value) {
        this.updatedAt = value;
    }

    @Override
    public void realmSet$userId(String value) {
        // Repository queries compare userId with the id from AppStatus using equalTo, which in
        // Realm is case-sensitive by default, so the two strings must match exactly.
        this.userId = value;
    }

    @Override
    public void realmSet$weight(float value) {
        this.weight = value;
    }
}
