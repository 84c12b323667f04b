/*
 * Part of the Realm Java stand-in (see Realm.java): the rows of one configuration's file, their
 * transactions, and the file itself.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {
    private static final Map<String, RealmStore> open = new HashMap<>();

    final RealmConfiguration configuration;
    final ReentrantLock writeLock = new ReentrantLock();
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private final List<Runnable> listeners = new ArrayList<>();
    private final Map<Runnable, Handler> listenerHandlers = new IdentityHashMap<>();
    private long version;

    private RealmStore(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    static synchronized RealmStore open(RealmConfiguration configuration) {
        String path = configuration.file.getAbsolutePath();
        RealmStore store = open.get(path);
        // A second configuration for the same file path quietly replaces the cached store here,
        // whereas Realm Java throws IllegalArgumentException when a file already open under one
        // configuration is opened with a different one.
        if (store == null || store.configuration != configuration) {
            store = new RealmStore(configuration);
            store.load();
            open.put(path, store);
        }
        return store;
    }

    // ---- rows

    synchronized long version() {
        return version;
    }

    synchronized <E extends RealmObject> List<E> rows(Class<E> clazz) {
        List<RealmObject> table = tables.get(clazz);
        List<E> copy = new ArrayList<>();
        if (table != null) {
            for (RealmObject object : table) copy.add(clazz.cast(object));
        }
        return copy;
    }

    synchronized void add(RealmObject object) {
        tables.computeIfAbsent(object.getClass(), c -> new ArrayList<>()).add(object);
        object.store = this;
        object.markDeleted(false);
        version++;
    }

    synchronized void remove(RealmObject object) {
        List<RealmObject> table = tables.get(object.getClass());
        if (table != null && table.remove(object)) {
            object.markDeleted(true);
            version++;
        }
    }

    synchronized void deleteAll() {
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject object : table) object.markDeleted(true);
            table.clear();
        }
        version++;
    }

    // ---- transactions

    static final class Snapshot {
        final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
        final Map<RealmObject, Object[]> values = new IdentityHashMap<>();
    }

    synchronized Snapshot snapshot() {
        Snapshot snapshot = new Snapshot();
        for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
            snapshot.tables.put(table.getKey(), new ArrayList<>(table.getValue()));
            List<Field> fields = fields(table.getKey());
            for (RealmObject object : table.getValue()) {
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) values[i] = get(fields.get(i), object);
                snapshot.values.put(object, values);
            }
        }
        return snapshot;
    }

    synchronized void restore(Snapshot snapshot) {
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject object : table) object.markDeleted(true);
        }
        tables.clear();
        for (Map.Entry<Class<?>, List<RealmObject>> table : snapshot.tables.entrySet()) {
            List<Field> fields = fields(table.getKey());
            for (RealmObject object : table.getValue()) {
                Object[] values = snapshot.values.get(object);
                for (int i = 0; i < values.length; i++) set(fields.get(i), object, values[i]);
                object.markDeleted(false);
            }
            tables.put(table.getKey(), new ArrayList<>(table.getValue()));
        }
        version++;
    }

    void commit() {
        synchronized (this) {
            version++;
            save();
        }
        notifyListeners();
    }

    // ---- change listeners (called on the looper of the thread that added them)

    synchronized void addListener(Runnable listener) {
        listeners.add(listener);
        listenerHandlers.put(listener, new Handler(Looper.myLooper()));
    }

    synchronized void removeListener(Runnable listener) {
        listeners.remove(listener);
        listenerHandlers.remove(listener);
    }

    private void notifyListeners() {
        List<Runnable> current;
        synchronized (this) {
            current = new ArrayList<>(listeners);
        }
        for (Runnable listener : current) {
            Handler handler;
            synchronized (this) {
                handler = listenerHandlers.get(listener);
            }
            if (handler != null) handler.post(listener);
        }
    }

    // ---- model reflection

    private static final Map<Class<?>, List<Field>> fieldCache = new HashMap<>();

    static synchronized List<Field> fields(Class<?> clazz) {
        List<Field> fields = fieldCache.get(clazz);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) continue;
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            fieldCache.put(clazz, fields);
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) return field;
        }
        throw new IllegalArgumentException("No field " + name + " in " + clazz.getSimpleName());
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static <E> E newInstance(Class<E> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    static <E extends RealmObject> E copy(E object) {
        E copy = (E) newInstance(object.getClass());
        for (Field field : fields(object.getClass())) set(field, copy, get(field, object));
        return copy;
    }

    // ---- the file: {"version": n, "tables": {"Entity": {"class": ..., "fields": {name: TYPE}, "rows": [{...}]}}}

    private void load() {
        // The file is read and written as JSON text, not Realm's binary file format, so a file
        // written by Realm Java cannot be opened here, nor can Realm Java open one written here.
        File file = configuration.file;
        version = 0;
        if (!file.exists()) return;
        JsonObject root;
        try {
            root = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        DynamicRealm dynamicRealm = new DynamicRealm(root.getAsJsonObject("tables"));
        long fileVersion = root.get("version").getAsLong();
        if (fileVersion > configuration.schemaVersion) {
            throw new IllegalStateException("The file's schema version " + fileVersion + " is newer than " + configuration.schemaVersion);
        }
        boolean migrated = fileVersion < configuration.schemaVersion;
        if (migrated && configuration.migration != null) {
            configuration.migration.migrate(dynamicRealm, fileVersion, configuration.schemaVersion);
        }
        for (RealmObjectSchema table : dynamicRealm.getSchema().tables.values()) {
            Class<?> clazz = table.modelClass();
            if (clazz == null) continue;
            checkSchema(table, clazz);
            for (Map<String, Object> row : table.rows) {
                RealmObject object = (RealmObject) newInstance(clazz);
                for (Field field : fields(clazz)) {
                    if (row.containsKey(field.getName())) set(field, object, toField(field.getType(), row.get(field.getName())));
                }
                add(object);
            }
        }
        if (migrated) save();
    }

    /** As Realm does, a file whose columns differ from the model class is not opened. */
    private static void checkSchema(RealmObjectSchema table, Class<?> clazz) {
        Map<String, RealmFieldType> expected = new LinkedHashMap<>();
        for (Field field : fields(clazz)) expected.put(field.getName(), RealmFieldType.of(field.getType()));
        if (!expected.equals(table.fields)) {
            // Realm Java throws RealmMigrationNeededException for a model that differs from the
            // file, not IllegalStateException, so code that catches that exception type will not
            // see this failure.
            throw new IllegalStateException("Migration is required for " + clazz.getSimpleName()
                    + ": the file has " + table.fields + ", the model " + expected);
        }
    }

    private void save() {
        JsonObject tablesJson = new JsonObject();
        for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
            JsonObject fieldsJson = new JsonObject();
            List<Field> fields = fields(table.getKey());
            for (Field field : fields) fieldsJson.addProperty(field.getName(), RealmFieldType.of(field.getType()).name());
            JsonArray rows = new JsonArray();
            for (RealmObject object : table.getValue()) {
                JsonObject row = new JsonObject();
                for (Field field : fields) row.add(field.getName(), toJson(get(field, object)));
                rows.add(row);
            }
            JsonObject tableJson = new JsonObject();
            tableJson.addProperty("class", table.getKey().getName());
            tableJson.add("fields", fieldsJson);
            tableJson.add("rows", rows);
            tablesJson.add(table.getKey().getSimpleName(), tableJson);
        }
        JsonObject root = new JsonObject();
        root.addProperty("version", configuration.schemaVersion);
        root.add("tables", tablesJson);
        File file = configuration.file;
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            File temporary = new File(file.getPath() + ".tmp");
            Files.write(temporary.toPath(), new Gson().toJson(root).getBytes(StandardCharsets.UTF_8));
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    static JsonElement toJson(Object value) {
        if (value == null) return com.google.gson.JsonNull.INSTANCE;
        if (value instanceof Date) return new JsonPrimitive(((Date) value).getTime());
        if (value instanceof Number) return new JsonPrimitive((Number) value);
        if (value instanceof Boolean) return new JsonPrimitive((Boolean) value);
        return new JsonPrimitive(value.toString());
    }

    /** A stored value as the model field's type; numbers convert between int and float columns. */
    static Object toField(Class<?> type, Object value) {
        if (value == null) {
            if (!type.isPrimitive()) return null;
            return type == boolean.class ? Boolean.FALSE : toField(type, 0);
        }
        if (type == Date.class) return value instanceof Date ? value : new Date(((Number) value).longValue());
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == long.class || type == Long.class) return number.longValue();
            if (type == float.class || type == Float.class) return number.floatValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
            if (type == short.class || type == Short.class) return number.shortValue();
            if (type == byte.class || type == Byte.class) return number.byteValue();
        }
        return value;
    }
}
