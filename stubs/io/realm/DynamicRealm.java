/*
 * Stand-in for Realm Java's DynamicRealm (see Realm.java): the raw tables of a file while its
 * migration runs.
 */
package io.realm;

import com.google.gson.JsonObject;

public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    DynamicRealm(JsonObject tables) {
        if (tables == null) return;
        for (String name : tables.keySet()) {
            schema.tables.put(name, new RealmObjectSchema(name, tables.getAsJsonObject(name), schema));
        }
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
