/* Stand-in for Realm Java's RealmObjectSchema (see Realm.java): one raw table of a file under migration. */
package io.realm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RealmObjectSchema {

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final String name;
    private final RealmSchema schema;
    private String className;
    final Map<String, RealmFieldType> fields = new LinkedHashMap<>();
    final List<Map<String, Object>> rows = new ArrayList<>();

    RealmObjectSchema(String name, JsonObject table, RealmSchema schema) {
        this.name = name;
        this.schema = schema;
        if (table == null) return;
        className = table.has("class") ? table.get("class").getAsString() : null;
        for (Map.Entry<String, JsonElement> field : table.getAsJsonObject("fields").entrySet()) {
            fields.put(field.getKey(), RealmFieldType.valueOf(field.getValue().getAsString()));
        }
        for (JsonElement rowJson : table.getAsJsonArray("rows")) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> value : rowJson.getAsJsonObject().entrySet()) {
                row.put(value.getKey(), fromJson(fields.get(value.getKey()), value.getValue()));
            }
            rows.add(row);
        }
    }

    private static Object fromJson(RealmFieldType type, JsonElement value) {
        if (value == null || value.isJsonNull() || type == null) return null;
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        switch (type) {
            case BOOLEAN: return primitive.getAsBoolean();
            case STRING: return primitive.getAsString();
            case FLOAT:
            case DOUBLE: return primitive.getAsDouble();
            default: return primitive.getAsLong();
        }
    }

    /** The model class of this table; a table the migration created lives beside the others. */
    Class<?> modelClass() {
        String name = className;
        if (name == null) {
            for (RealmObjectSchema other : schema.tables.values()) {
                if (other.className != null) {
                    name = other.className.substring(0, other.className.lastIndexOf('.') + 1) + this.name;
                    break;
                }
            }
        }
        try {
            return name == null ? null : Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        if (hasField(fieldName)) {
            throw new IllegalArgumentException("Field already exists: " + fieldName);
        }
        RealmFieldType type = RealmFieldType.of(fieldType);
        fields.put(fieldName, type);
        for (Map<String, Object> row : rows) row.put(fieldName, type.defaultValue(fieldType.isPrimitive()));
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        fields.remove(fieldName);
        for (Map<String, Object> row : rows) row.remove(fieldName);
        return this;
    }

    public RealmObjectSchema renameField(String currentName, String newName) {
        Map<String, RealmFieldType> renamed = new LinkedHashMap<>();
        for (Map.Entry<String, RealmFieldType> field : fields.entrySet()) {
            renamed.put(field.getKey().equals(currentName) ? newName : field.getKey(), field.getValue());
        }
        fields.clear();
        fields.putAll(renamed);
        for (Map<String, Object> row : rows) row.put(newName, row.remove(currentName));
        return this;
    }

    public RealmFieldType getFieldType(String fieldName) {
        return fields.get(fieldName);
    }

    public RealmObjectSchema transform(Function function) {
        for (Map<String, Object> row : rows) function.apply(new DynamicRealmObject(row));
        return this;
    }
}
