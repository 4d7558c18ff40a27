// In-memory stand-in for the Firebase client: a location with optional ordering, range and limit.
package com.google.firebase.database;

import java.util.Objects;

public class Query {
    final String path;
    final String orderBy;
    final Object start;
    final Object end;
    final Integer limit;

    Query(String path, String orderBy, Object start, Object end, Integer limit) {
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
        this.limit = limit;
    }

    public Query orderByChild(String childPath) {
        return new Query(path, Store.join("", childPath), start, end, limit);
    }

    /**
     * Firebase also takes double and boolean bounds.
     */
    public Query startAt(String value) {
        return new Query(path, orderBy, value, end, limit);
    }

    public Query endAt(String value) {
        return new Query(path, orderBy, start, value, limit);
    }

    public Query equalTo(String value) {
        return new Query(path, orderBy, value, value, limit);
    }

    /**
     * Takes any int; Firebase throws for zero or less, while here a limit of zero yields no
     * children.
     */
    public Query limitToFirst(int limit) {
        return new Query(path, orderBy, start, end, limit);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Store.readOnce(this, listener);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Store.listen(this, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        Store.unlisten(this, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        Store.unlisten(this, listener);
    }

    boolean isFiltered() {
        return orderBy != null || start != null || end != null || limit != null;
    }

    boolean sameAs(Query q) {
        return path.equals(q.path) && Objects.equals(orderBy, q.orderBy) && Objects.equals(start, q.start)
                && Objects.equals(end, q.end) && Objects.equals(limit, q.limit);
    }
}
