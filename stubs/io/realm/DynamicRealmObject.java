/* Stand-in for Realm Java's DynamicRealmObject (see Realm.java): one raw row under migration. */
package io.realm;

import java.util.Map;

public class DynamicRealmObject {
    private final Map<String, Object> row;

    DynamicRealmObject(Map<String, Object> row) {
        this.row = row;
    }

    public int getInt(String fieldName) {
        return ((Number) row.get(fieldName)).intValue();
    }

    public void setFloat(String fieldName, float value) {
        row.put(fieldName, (double) value);
    }
}
