// In-memory stand-in for the Firebase client: an immutable copy of the data at a location or query.
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value; // a private copy: leaf, or map in the order the children come

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        Object v = value;
        for (String seg : Store.split(path)) {
            v = v instanceof Map ? ((Map<?, ?>) v).get(seg) : null;
        }
        return new DataSnapshot(ref.child(path), v);
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> list = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                list.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
            }
        }
        return list;
    }

    /** String, Long, Double, Boolean, List (children keyed 0..n-1), Map, or null. */
    public Object getValue() {
        return Mapper.plain(value);
    }

    /** Also takes primitive classes (int.class gives an Integer); null when there is no value. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) Mapper.fromTree(value, type);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> indicator) {
        Type t = indicator.getClass().getGenericSuperclass();
        while (!(t instanceof ParameterizedType
                && ((ParameterizedType) t).getRawType() == GenericTypeIndicator.class)) {
            Type raw = t instanceof ParameterizedType ? ((ParameterizedType) t).getRawType() : t;
            if (!(raw instanceof Class) || raw == Object.class) {
                throw new DatabaseException("GenericTypeIndicator needs a type argument");
            }
            t = ((Class<?>) raw).getGenericSuperclass();
        }
        return (T) Mapper.fromTree(value, ((ParameterizedType) t).getActualTypeArguments()[0]);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}
