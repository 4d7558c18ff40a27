// In-memory stand-in for the Firebase client: the process-wide tree, its listeners and their events.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/** Nodes are TreeMaps (never empty) keyed in database key order; leaves are String, Long, Double, Boolean. */
final class Store {
    /** Keys that read as 32-bit integers come first, in numeric order, then the rest as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) return x.equals(y) ? a.compareTo(b) : Integer.compare(x, y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    private static final Map<String, Object> root = new TreeMap<>(KEYS);
    private static final List<Registration> registrations = new ArrayList<>();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static long lastPush;

    /** A listener on a query: a child listener with the children last reported, or a pending single read. */
    private static final class Registration {
        final Query query;
        final Object listener;
        Map<String, Object> last = new LinkedHashMap<>();
        volatile boolean active = true;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    private Store() {
    }

    private static Integer asInt(String s) {
        if (s.isEmpty() || s.length() > 11 || (s.charAt(0) != '-' && !Character.isDigit(s.charAt(0)))) return null;
        if (!s.matches("0|-?[1-9][0-9]{0,9}")) return null;
        long v = Long.parseLong(s);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (int) v : null;
    }

    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    static String join(String base, String path) {
        StringBuilder b = new StringBuilder(base);
        for (String s : split(path)) {
            if (b.length() > 0) b.append('/');
            b.append(s);
        }
        return b.toString();
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Time-based keys: fixed width, ascending alphabet, strictly increasing in this process. */
    static synchronized String pushKey() {
        // Ten time characters, taken from the millisecond clock times 1000, are followed by ten
        // random ones; Firebase push IDs use eight time characters and twelve random ones.
        long t = Math.max(System.currentTimeMillis() * 1000L, lastPush + 1);
        lastPush = t;
        char[] key = new char[20];
        for (int i = 9; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (t & 63));
            t >>>= 6;
        }
        for (int i = 10; i < 20; i++) {
            key[i] = PUSH_CHARS.charAt(random.nextInt(64));
        }
        return new String(key);
    }

    // ---- tree ----

    @SuppressWarnings("unchecked")
    static synchronized void write(String path, Object tree) {
        List<String> segs = split(path);
        if (segs.isEmpty()) {
            root.clear();
            // A non-map value written at the root leaves the root empty here, while Firebase can
            // hold a plain value at the root.
            if (tree instanceof Map) root.putAll((Map<String, Object>) tree);
        } else {
            Map<String, Object> node = root;
            for (int i = 0; i < segs.size() - 1; i++) {
                Object next = node.get(segs.get(i));
                if (!(next instanceof Map)) {
                    next = new TreeMap<String, Object>(KEYS);
                    node.put(segs.get(i), next);
                }
                node = (Map<String, Object>) next;
            }
            String last = segs.get(segs.size() - 1);
            if (tree == null) node.remove(last);
            else node.put(last, tree);
            prune(root, segs, 0);
        }
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.listener instanceof ChildEventListener) report(r);
        }
    }

    @SuppressWarnings("unchecked")
    private static void prune(Map<String, Object> node, List<String> segs, int i) {
        Object child = node.get(segs.get(i));
        if (child instanceof Map) {
            if (i + 1 < segs.size()) prune((Map<String, Object>) child, segs, i + 1);
            if (((Map<?, ?>) child).isEmpty()) node.remove(segs.get(i));
        }
    }

    private static Object node(String path) {
        Object n = root.isEmpty() ? null : root;
        for (String seg : split(path)) {
            n = n instanceof Map ? ((Map<?, ?>) n).get(seg) : null;
        }
        return n;
    }

    /** Deep copy; maps keep their kind, so their order. */
    static Object copy(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> out = v instanceof TreeMap ? new TreeMap<>(KEYS) : new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
            out.put((String) e.getKey(), copy(e.getValue()));
        }
        return out;
    }

    // ---- queries ----

    private static Object at(Object node, String path) {
        for (String seg : split(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(seg) : null;
        }
        return node;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    /** null < false < true < numbers < strings < objects. */
    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    /** Copies of the children that match q, in q's order. */
    @SuppressWarnings("unchecked")
    private static LinkedHashMap<String, Object> children(Query q) {
        List<Map.Entry<String, Object>> list = new ArrayList<>();
        Object n = node(q.path);
        if (n instanceof Map) list.addAll(((Map<String, Object>) n).entrySet());
        if (q.orderBy != null) {
            list.sort((a, b) -> {
                int c = compareValues(at(a.getValue(), q.orderBy), at(b.getValue(), q.orderBy));
                return c != 0 ? c : KEYS.compare(a.getKey(), b.getKey());
            });
        }
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : list) {
            if (q.limit != null && out.size() >= q.limit) break;
            if (q.start != null && bound(q, e, q.start) < 0) continue;
            if (q.end != null && bound(q, e, q.end) > 0) continue;
            out.put(e.getKey(), copy(e.getValue()));
        }
        return out;
    }

    private static int bound(Query q, Map.Entry<String, Object> e, Object limit) {
        // Without orderByChild, bounds compare keys; Firebase's default order is by priority, so
        // there the same bounds would be checked against priorities.
        if (q.orderBy == null) return KEYS.compare(e.getKey(), String.valueOf(limit));
        return compareValues(at(e.getValue(), q.orderBy), limit);
    }

    // ---- listeners ----

    static synchronized void readOnce(Query q, ValueEventListener l) {
        Object value;
        if (q.isFiltered()) {
            LinkedHashMap<String, Object> c = children(q);
            value = c.isEmpty() ? null : c;
        } else {
            value = copy(node(q.path));
        }
        DataSnapshot snap = new DataSnapshot(new DatabaseReference(q.path), value);
        Registration r = new Registration(q, l);
        registrations.add(r);
        post(() -> {
            synchronized (Store.class) {
                if (!r.active) return;
                r.active = false;
                registrations.remove(r);
            }
            // Only onDataChange is ever called; onCancelled, which Firebase calls when a read is
            // refused, never is.
            l.onDataChange(snap);
        });
    }

    static synchronized void listen(Query q, ChildEventListener l) {
        Registration r = new Registration(q, l);
        registrations.add(r);
        report(r);
    }

    static synchronized void unlisten(Query q, Object l) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.listener == l && r.query.sameAs(q)) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    /** Posts the child events that turn r.last into the children matching now. */
    private static void report(Registration r) {
        ChildEventListener l = (ChildEventListener) r.listener;
        Map<String, Object> before = r.last;
        LinkedHashMap<String, Object> now = children(r.query);
        r.last = now;
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                DataSnapshot s = snapshot(r, e.getKey(), e.getValue());
                deliver(r, () -> l.onChildRemoved(s));
            }
        }
        String prev = null;
        // Only added, changed and removed events are posted; Firebase also calls onChildMoved when
        // a child's place in the order changes, and this never does.
        for (Map.Entry<String, Object> e : now.entrySet()) {
            DataSnapshot s = snapshot(r, e.getKey(), e.getValue());
            String p = prev;
            if (!before.containsKey(e.getKey())) {
                deliver(r, () -> l.onChildAdded(s, p));
            } else if (!before.get(e.getKey()).equals(e.getValue())) {
                deliver(r, () -> l.onChildChanged(s, p));
            }
            prev = e.getKey();
        }
    }

    private static DataSnapshot snapshot(Registration r, String key, Object value) {
        return new DataSnapshot(new DatabaseReference(join(r.query.path, key)), copy(value));
    }

    private static void deliver(Registration r, Runnable event) {
        post(() -> {
            if (r.active) event.run();
        });
    }
}
