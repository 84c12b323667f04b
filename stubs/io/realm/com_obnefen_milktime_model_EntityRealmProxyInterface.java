/* Stand-in (see Realm.java): the accessor interface Realm's annotation processor writes for Entity. */
package io.realm;

import java.util.Date;

public interface com_obnefen_milktime_model_EntityRealmProxyInterface {
    float realmGet$amount();
    Date realmGet$createdAt();
    Date realmGet$endTime();
    float realmGet$height();
    String realmGet$id();
    boolean realmGet$isSynced();
    float realmGet$leftAmount();
    int realmGet$leftTime();
    String realmGet$memo();
    int realmGet$milkTime();
    String realmGet$other();
    int realmGet$pooPeeType();
    float realmGet$rightAmount();
    int realmGet$rightTime();
    String realmGet$rootBreastFeeding();
    Date realmGet$startTime();
    int realmGet$status();
    float realmGet$temperature();
    int realmGet$type();
    String realmGet$unit();
    Date realmGet$updatedAt();
    String realmGet$userId();
    float realmGet$weight();
    void realmSet$amount(float value);
    void realmSet$createdAt(Date value);
    void realmSet$endTime(Date value);
    void realmSet$height(float value);
    void realmSet$id(String value);
    void realmSet$isSynced(boolean value);
    void realmSet$leftAmount(float value);
    void realmSet$leftTime(int value);
    void realmSet$memo(String value);
    void realmSet$milkTime(int value);
    void realmSet$other(String value);
    void realmSet$pooPeeType(int value);
    void realmSet$rightAmount(float value);
    void realmSet$rightTime(int value);
    void realmSet$rootBreastFeeding(String value);
    void realmSet$startTime(Date value);
    void realmSet$status(int value);
    void realmSet$temperature(float value);
    void realmSet$type(int value);
    void realmSet$unit(String value);
    void realmSet$updatedAt(Date value);
    void realmSet$userId(String value);
    void realmSet$weight(float value);
}
