/* Stand-in (see Realm.java): the accessor interface Realm's annotation processor writes for UserEntity. */
package io.realm;

import java.util.Date;

public interface com_obnefen_milktime_model_UserEntityRealmProxyInterface {
    Date realmGet$birthDay();
    Date realmGet$createdAt();
    int realmGet$gender();
    boolean realmGet$isSynced();
    String realmGet$memo();
    String realmGet$name();
    String realmGet$other();
    int realmGet$status();
    Date realmGet$updatedAt();
    String realmGet$userId();
    void realmSet$birthDay(Date birthDay);
    void realmSet$createdAt(Date createdAt);
    void realmSet$gender(int gender);
    void realmSet$isSynced(boolean isSynced);
    void realmSet$memo(String memo);
    void realmSet$name(String name);
    void realmSet$other(String other);
    void realmSet$status(int status);
    void realmSet$updatedAt(Date updatedAt);
    void realmSet$userId(String userId);
}
