// Stand-in for the Firebase Firestore SDK (not served here): the in-memory document store behind
// the stand-in classes, kept for the process. Values are stored as Firestore returns them: whole
// numbers as Long, other numbers as Double, lists as ArrayList, maps as HashMap, Date and server
// time as com.google.firebase.Timestamp. Results are real Tasks completed later on the main thread.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

@SuppressWarnings("unchecked")
final class FirestoreStore {
    enum Mode { SET, MERGE, UPDATE }

    /** What lookup() returns for a field the document does not have (a null field is present). */
    static final Object MISSING = new Object();

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random RANDOM = new SecureRandom();
    /** collection name -> document id -> fields */
    private static final Map<String, TreeMap<String, HashMap<String, Object>>> COLLECTIONS = new HashMap<>();
    private static Timestamp lastServerTime;

    private FirestoreStore() {
    }

    static synchronized void clear() {
        COLLECTIONS.clear();
        lastServerTime = null;
    }

    static String newId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        return id.toString();
    }

    /** A Task that completes with the result (or fails with the error) after the call returns, on the main thread. */
    static <T> Task<T> complete(T result, Exception error) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            if (error != null) throw error;
            return result;
        });
    }

    static synchronized DocumentSnapshot snapshot(String collection, String id) {
        TreeMap<String, HashMap<String, Object>> documents = COLLECTIONS.get(collection);
        HashMap<String, Object> data = documents == null ? null : documents.get(id);
        return new DocumentSnapshot(id, data == null ? null : (Map<String, Object>) copy(data));
    }

    /** Applies one write; returns the error the write's Task fails with, or null. */
    static synchronized Exception write(String collection, String id, Object data, Mode mode) {
        // Only Map data is accepted in this stub; the real SDK's set and add also take custom
        // objects and turn their getters or public fields into document fields.
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("The stand-in stores Map data only, got " + (data == null ? "null" : data.getClass().getName()));
        }
        TreeMap<String, HashMap<String, Object>> documents = COLLECTIONS.get(collection);
        HashMap<String, Object> old = documents == null ? null : documents.get(id);
        if (mode == Mode.UPDATE && old == null) {
            return new FirebaseFirestoreException("NOT_FOUND: No document to update: " + collection + "/" + id);
        }
        HashMap<String, Object> document = mode == Mode.SET || old == null ? new HashMap<>() : (HashMap<String, Object>) copy(old);
        Timestamp now = serverTime();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
            if (!(entry.getKey() instanceof String)) {
                throw new IllegalArgumentException("Field names must be Strings");
            }
            // Each key is stored as one literal field name, so an update key such as "a.b" makes a
            // top-level field named "a.b"; the real update reads a dotted key as a path and
            // changes field b inside map a.
            put(document, (String) entry.getKey(), entry.getValue(), mode == Mode.MERGE, now);
        }
        COLLECTIONS.computeIfAbsent(collection, name -> new TreeMap<>()).put(id, document);
        return null;
    }

    static synchronized void delete(String collection, String id) {
        TreeMap<String, HashMap<String, Object>> documents = COLLECTIONS.get(collection);
        if (documents != null) {
            documents.remove(id);
        }
    }

    static synchronized QuerySnapshot query(Query query) {
        List<Map.Entry<String, HashMap<String, Object>>> hits = new ArrayList<>();
        TreeMap<String, HashMap<String, Object>> documents = COLLECTIONS.get(query.collection);
        if (documents != null) {
            for (Map.Entry<String, HashMap<String, Object>> document : documents.entrySet()) {
                if (matches(query, document.getValue())) {
                    hits.add(document);
                }
            }
        }
        List<Query.Order> orders = new ArrayList<>(query.orders);
        for (Query.Filter filter : query.filters) { // an inequality orders by its field when no orderBy is given
            if (orders.isEmpty() && filter.op.equals(">=")) {
                orders.add(new Query.Order(filter.field, false));
            }
        }
        boolean lastDescending = !orders.isEmpty() && orders.get(orders.size() - 1).descending;
        Comparator<Map.Entry<String, HashMap<String, Object>>> order = (a, b) -> {
            for (Query.Order o : orders) {
                int result = compare(lookup(a.getValue(), o.field), lookup(b.getValue(), o.field));
                if (result != 0) {
                    return o.descending ? -result : result;
                }
            }
            int byId = a.getKey().compareTo(b.getKey());
            return lastDescending ? -byId : byId;
        };
        Collections.sort(hits, order);
        List<QueryDocumentSnapshot> results = new ArrayList<>();
        for (Map.Entry<String, HashMap<String, Object>> hit : hits) {
            if (query.limit >= 0 && results.size() >= query.limit) {
                break;
            }
            results.add(new QueryDocumentSnapshot(hit.getKey(), (Map<String, Object>) copy(hit.getValue())));
        }
        return new QuerySnapshot(results);
    }

    private static boolean matches(Query query, Map<String, Object> document) {
        for (Query.Order order : query.orders) { // orderBy leaves out documents without the field
            if (lookup(document, order.field) == MISSING) {
                return false;
            }
        }
        for (Query.Filter filter : query.filters) {
            Object value = lookup(document, filter.field);
            if (value == MISSING) {
                return false;
            }
            boolean ok;
            if (filter.op.equals("==")) {
                ok = compare(value, filter.value) == 0;
            } else if (filter.op.equals(">=")) {
                ok = rank(value) == rank(filter.value) && compare(value, filter.value) >= 0;
            } else {
                ok = value instanceof List && indexOf((List<?>) value, filter.value) >= 0;
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** The field's value, or MISSING. Field names are plain names (no "a.b" paths: the app uses none). */
    static Object lookup(Map<String, Object> document, String field) {
        return document.containsKey(field) ? document.get(field) : MISSING;
    }

    private static void put(HashMap<String, Object> parent, String field, Object value, boolean merge, Timestamp now) {
        if (value instanceof FieldValue) {
            parent.put(field, apply((FieldValue) value, parent.get(field), now));
        } else if (merge && value instanceof Map) {
            if (!(parent.get(field) instanceof HashMap)) {
                parent.put(field, new HashMap<String, Object>());
            }
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Field names must be Strings");
                }
                put((HashMap<String, Object>) parent.get(field), (String) entry.getKey(), entry.getValue(), true, now);
            }
        } else {
            parent.put(field, convert(value, now, true));
        }
    }

    /** A FieldValue's result given the field's current value (null when absent). */
    private static Object apply(FieldValue fieldValue, Object current, Timestamp now) {
        switch (fieldValue.kind) {
            case SERVER_TIMESTAMP:
                return now;
            case INCREMENT:
                if (current instanceof Long) {
                    return (Long) current + fieldValue.amount;
                }
                if (current instanceof Double) {
                    return (Double) current + fieldValue.amount;
                }
                return fieldValue.amount;
            default:
                ArrayList<Object> list = current instanceof List ? new ArrayList<>((List<?>) current) : new ArrayList<>();
                for (Object element : fieldValue.elements) {
                    Object value = convert(element, now, false);
                    int index;
                    if (fieldValue.kind == FieldValue.Kind.ARRAY_UNION) {
                        if (indexOf(list, value) < 0) {
                            list.add(value);
                        }
                    } else {
                        while ((index = indexOf(list, value)) >= 0) {
                            list.remove(index);
                        }
                    }
                }
                return list;
        }
    }

    /** The value as Firestore stores it; FieldValues (where allowed) resolved. */
    static Object convert(Object value, Timestamp now, boolean fieldValuesAllowed) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long
                || value instanceof Double || value instanceof Timestamp) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Date) {
            return new Timestamp((Date) value);
        }
        if (value instanceof FieldValue && fieldValuesAllowed) {
            return apply((FieldValue) value, null, now);
        }
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Field names must be Strings");
                }
                map.put((String) entry.getKey(), convert(entry.getValue(), now, fieldValuesAllowed));
            }
            return map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(convert(element, now, false));
            }
            return list;
        }
        // GeoPoint, Blob and DocumentReference values, which real Firestore stores, end in this
        // exception in this stub.
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName()
                + (value instanceof FieldValue ? " (FieldValues are not supported inside arrays or queries)" : ""));
    }

    /** Deep copy of a stored value, so snapshots do not change with later writes. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(copy(element));
            }
            return list;
        }
        return value;
    }

    /** Server time for one write: never earlier than the last one, and distinct from it. */
    private static Timestamp serverTime() {
        // Server time comes from the device clock in this stub, pushed 1000 ns past the previous
        // write's time when the clock has not moved on; the real service sets it from its own
        // clock when it commits the write.
        Timestamp now = Timestamp.now();
        if (lastServerTime != null && now.compareTo(lastServerTime) <= 0) {
            long nanos = lastServerTime.getNanoseconds() + 1000;
            now = new Timestamp(lastServerTime.getSeconds() + nanos / 1_000_000_000, (int) (nanos % 1_000_000_000));
        }
        lastServerTime = now;
        return now;
    }

    private static int indexOf(List<?> list, Object value) {
        for (int i = 0; i < list.size(); i++) {
            if (compare(list.get(i), value) == 0) {
                return i;
            }
        }
        return -1;
    }

    /** Firestore's order of values: null, booleans, numbers (NaN first), timestamps, strings, arrays, maps. */
    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        if (value instanceof Timestamp) {
            return 3;
        }
        if (value instanceof String) {
            return 4;
        }
        return value instanceof List ? 5 : 6;
    }

    /**
     * Compares stored values; 0 means equal (3, 3L and 3.0 are equal). Two lists, or two maps, are not told apart:
     * no query or array write of the app compares one.
     */
    static int compare(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return Integer.compare(rankA, rankB);
        }
        switch (rankA) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) {
                    return Long.compare((Long) a, (Long) b);
                }
                double x = ((Number) a).doubleValue();
                double y = ((Number) b).doubleValue();
                if (Double.isNaN(x) || Double.isNaN(y)) {
                    return Boolean.compare(!Double.isNaN(x), !Double.isNaN(y));
                }
                return x < y ? -1 : x > y ? 1 : 0;
            case 3:
                return ((Timestamp) a).compareTo((Timestamp) b);
            case 4:
                return ((String) a).compareTo((String) b);
            default:
                return 0;
        }
    }
}
