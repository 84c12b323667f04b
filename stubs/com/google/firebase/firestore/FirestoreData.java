/* Part of the in-process cloud-database replacement (see FirebaseFirestore.java): the documents, their listeners and value mapping. */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.Timestamp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Supplier;

/**
 * Each write reruns every listener's check on the writing thread and posts any changed result to
 * the main thread; unlike Firestore, no server confirms a write later, so nothing is ever pending.
 */
final class FirestoreData {
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Runnable> watchers = new ArrayList<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    // ---- documents

    synchronized boolean exists(String path) {
        return documents.containsKey(path);
    }

    synchronized DocumentSnapshot snapshot(DocumentReference reference) {
        Map<String, Object> data = documents.get(reference.path);
        return new DocumentSnapshot(reference, data == null ? null : new LinkedHashMap<>(data));
    }

    /** The documents directly in a collection, by path. */
    synchronized Map<String, Map<String, Object>> children(String collection) {
        Map<String, Map<String, Object>> children = new LinkedHashMap<>();
        String prefix = collection + "/";
        for (Map.Entry<String, Map<String, Object>> document : documents.subMap(prefix, prefix + Character.MAX_VALUE).entrySet()) {
            if (document.getKey().indexOf('/', prefix.length()) < 0) {
                children.put(document.getKey(), new LinkedHashMap<>(document.getValue()));
            }
        }
        return children;
    }

    void write(String path, Map<String, Object> data, boolean merge) {
        List<Object[]> writes = new ArrayList<>();
        writes.add(new Object[]{path, data, merge});
        writeAll(writes);
    }

    @SuppressWarnings("unchecked")
    void writeAll(List<Object[]> writes) {
        synchronized (this) {
            for (Object[] write : writes) {
                String path = (String) write[0];
                Map<String, Object> data = new LinkedHashMap<>((Map<String, Object>) write[1]);
                Map<String, Object> old = documents.get(path);
                // The merge is top-level only, so an update key such as a.b is stored as that
                // literal name, where Firestore's update treats it as a path into the nested map
                // a.
                if ((Boolean) write[2] && old != null) {
                    Map<String, Object> merged = new LinkedHashMap<>(old);
                    merged.putAll(data);
                    data = merged;
                }
                documents.put(path, data);
            }
        }
        changed();
    }

    void delete(String path) {
        synchronized (this) {
            documents.remove(path);
        }
        changed();
    }

    // ---- listeners: each watcher compares what it last reported with the data now

    private void changed() {
        List<Runnable> current;
        synchronized (this) {
            current = new ArrayList<>(watchers);
        }
        for (Runnable watcher : current) watcher.run();
    }

    /** Events still queued when the listener is removed are not delivered. */
    private static final class Watcher implements ListenerRegistration {
        final Runnable check;
        volatile boolean removed;
        FirestoreData data;

        Watcher(Runnable check) {
            this.check = check;
        }

        <T> void deliver(EventListener<T> listener, T value) {
            main.post(() -> {
                if (!removed) listener.onEvent(value, null);
            });
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (data) {
                data.watchers.remove(check);
            }
        }
    }

    private ListenerRegistration watch(Watcher watcher) {
        watcher.data = this;
        synchronized (this) {
            watchers.add(watcher.check);
        }
        watcher.check.run();
        return watcher;
    }

    ListenerRegistration listen(Supplier<DocumentSnapshot> read, EventListener<DocumentSnapshot> listener) {
        final Object[] last = {new Object()};
        final Watcher[] self = new Watcher[1];
        return watch(self[0] = new Watcher(() -> {
            DocumentSnapshot snapshot = read.get();
            if (Objects.equals(last[0], snapshot.data)) return;
            last[0] = snapshot.data;
            self[0].deliver(listener, snapshot);
        }));
    }

    ListenerRegistration listenQuery(Query query, EventListener<QuerySnapshot> listener) {
        final List<List<QueryDocumentSnapshot>> last = new ArrayList<>();
        final Watcher[] self = new Watcher[1];
        return watch(self[0] = new Watcher(() -> {
            List<QueryDocumentSnapshot> documents = query.run();
            List<QueryDocumentSnapshot> before = last.isEmpty() ? null : last.get(0);
            List<DocumentChange> changes = changes(before, documents);
            if (before != null && changes.isEmpty()) return;
            last.clear();
            last.add(documents);
            self[0].deliver(listener, new QuerySnapshot(documents, changes));
        }));
    }

    static List<DocumentChange> changes(List<QueryDocumentSnapshot> before, List<QueryDocumentSnapshot> now) {
        Map<String, QueryDocumentSnapshot> old = new LinkedHashMap<>();
        if (before != null) for (QueryDocumentSnapshot d : before) old.put(d.getId(), d);
        List<DocumentChange> changes = new ArrayList<>();
        for (QueryDocumentSnapshot d : now) {
            QueryDocumentSnapshot previous = old.remove(d.getId());
            if (previous == null) changes.add(new DocumentChange(DocumentChange.Type.ADDED, d));
            else if (!previous.data.equals(d.data)) changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, d));
        }
        for (QueryDocumentSnapshot d : old.values()) changes.add(new DocumentChange(DocumentChange.Type.REMOVED, d));
        return changes;
    }

    // ---- tasks (their listeners run on the main thread)

    static <T> Task<T> done(T result) {
        // Completes at once; Firestore's write tasks complete only once the server has the write.
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }

    static <T> Task<T> failed(Exception e) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setException(e);
        return source.getTask();
    }

    // ---- values: as stored, numbers are Long or Double and dates Timestamps

    @SuppressWarnings("unchecked")
    static Map<String, Object> encode(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) map.put(e.getKey(), encodeValue(e.getValue()));
            return map;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        // Getters and public fields are all stored: only ServerTimestamp is read, while
        // Firestore's mapper also honours Exclude and PropertyName.
        for (Method method : value.getClass().getMethods()) {
            String name = property(method);
            if (name == null) continue;
            Object v = invoke(method, value);
            if (v == null && annotated(value.getClass(), name)) v = FieldValue.serverTimestamp();
            map.put(name, encodeValue(v));
        }
        for (Field field : value.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) map.put(field.getName(), encodeValue(read(field, value)));
        }
        return map;
    }

    static Object encodeValue(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Timestamp) return value;
        // The device clock fills in the time at once; in Firestore a local snapshot shows null for
        // such a field until the server sets its own time.
        if (value instanceof FieldValue) return Timestamp.now();
        if (value instanceof Date) return new Timestamp((Date) value);
        if (value instanceof Float || value instanceof Double) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) list.add(encodeValue(item));
            return list;
        }
        return encode(value);
    }

    private static String property(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0 || method.getDeclaringClass() == Object.class) return null;
        String n = method.getName();
        if (n.startsWith("get") && n.length() > 3 && method.getReturnType() != void.class) return decapitalize(n.substring(3));
        if (n.startsWith("is") && n.length() > 2 && method.getReturnType() == boolean.class) return decapitalize(n.substring(2));
        return null;
    }

    private static String decapitalize(String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    private static boolean annotated(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name).isAnnotationPresent(ServerTimestamp.class);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return false;
    }

    /** Unknown fields are left out; numbers and timestamps take the setter's or field's type. */
    static <T> T toObject(Map<String, Object> data, Class<T> type) {
        T object;
        try {
            object = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No public no-argument constructor in " + type, e);
        }
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String name = entry.getKey();
            Method setter = null;
            for (Method method : type.getMethods()) {
                if (method.getParameterCount() == 1 && method.getName().equals("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1))) setter = method;
            }
            try {
                if (setter != null) {
                    setter.invoke(object, decode(entry.getValue(), setter.getGenericParameterTypes()[0]));
                } else {
                    Field field = type.getField(name);
                    field.set(object, decode(entry.getValue(), field.getGenericType()));
                }
            } catch (NoSuchFieldException e) {
                // not a property of this class
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot set " + name + " of " + type.getSimpleName(), e);
            }
        }
        return object;
    }

    private static Object decode(Object value, Type type) {
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (value == null) return raw.isPrimitive() ? (raw == boolean.class ? false : decode(0L, raw)) : null;
        if (value instanceof Timestamp && raw == Date.class) return ((Timestamp) value).toDate();
        if (value instanceof Number) {
            Number n = (Number) value;
            if (raw == int.class || raw == Integer.class) return n.intValue();
            if (raw == long.class || raw == Long.class) return n.longValue();
            if (raw == float.class || raw == Float.class) return n.floatValue();
            if (raw == double.class || raw == Double.class) return n.doubleValue();
        }
        if (value instanceof List && type instanceof ParameterizedType) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(decode(item, ((ParameterizedType) type).getActualTypeArguments()[0]));
            return list;
        }
        // A nested map is returned as a map, where Firestore would build the target field's class
        // from it.
        return value;
    }

    private static Object invoke(Method method, Object target) {
        try {
            return method.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object read(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Mixed types order by Java class name here and two Booleans tie; Firestore orders null,
     * booleans, numbers, timestamps, then strings, with false before true and NaN before every
     * other number.
     */
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Timestamp && b instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
        if (a instanceof String && b instanceof String) return ((String) a).compareTo((String) b);
        if (a == null) return b == null ? 0 : -1;
        return b == null ? 1 : a.getClass().getName().compareTo(b.getClass().getName());
    }
}
