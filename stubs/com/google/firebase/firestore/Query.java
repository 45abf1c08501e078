// Stand-in for the Firebase Firestore SDK (not served here), in-memory: replaces Query. A query is
// immutable; get() evaluates it over the stored documents (FirestoreStore.query).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike Firestore, which throws on these, this stub checks no arguments: a limit of zero or less,
 * a null direction (read as ascending here), or an inequality field that differs from the first
 * orderBy field are all accepted.
 */
public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    static final class Filter {
        final String field;
        final String op; // "==", ">=" or "array-contains"
        final Object value;

        Filter(String field, String op, Object value) {
            this.field = field;
            this.op = op;
            this.value = FirestoreStore.convert(value, null, false);
        }
    }

    static final class Order {
        final String field;
        final boolean descending;

        Order(String field, boolean descending) {
            this.field = field;
            this.descending = descending;
        }
    }

    final String collection;
    final List<Filter> filters;
    final List<Order> orders;
    final long limit; // -1: no limit

    Query(String collection) {
        this(collection, Collections.<Filter>emptyList(), Collections.<Order>emptyList(), -1);
    }

    private Query(String collection, List<Filter> filters, List<Order> orders, long limit) {
        this.collection = collection;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
    }

    private Query with(Filter filter, Order order, long newLimit) {
        List<Filter> newFilters = new ArrayList<>(filters);
        List<Order> newOrders = new ArrayList<>(orders);
        if (filter != null) {
            newFilters.add(filter);
        }
        if (order != null) {
            newOrders.add(order);
        }
        return new Query(collection, newFilters, newOrders, newLimit);
    }

    public Query whereEqualTo(String field, Object value) {
        return with(new Filter(field, "==", value), null, limit);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return with(new Filter(field, ">=", value), null, limit);
    }

    public Query whereArrayContains(String field, Object value) {
        return with(new Filter(field, "array-contains", value), null, limit);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        return with(null, new Order(field, direction == Direction.DESCENDING), limit);
    }

    public Query limit(long limit) {
        return with(null, null, limit);
    }

    public Task<QuerySnapshot> get() {
        return FirestoreStore.complete(FirestoreStore.query(this), null);
    }
}
