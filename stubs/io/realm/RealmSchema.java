/* Stand-in for Realm Java's RealmSchema (see Realm.java). */
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

public class RealmSchema {
    final Map<String, RealmObjectSchema> tables = new LinkedHashMap<>();

    /** The class's schema, or null when the file has no such class. */
    public RealmObjectSchema get(String className) {
        return tables.get(className);
    }

    public RealmObjectSchema create(String className) {
        RealmObjectSchema table = new RealmObjectSchema(className, null, this);
        tables.put(className, table);
        return table;
    }
}
