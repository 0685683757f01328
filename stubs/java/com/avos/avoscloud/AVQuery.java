/*
 * Stand-in for the LeanCloud SDK's AVQuery: a query over one cloud class. It fetches the class's
 * objects (GET /1.1/classes/{name} on the stand-in server) and evaluates its conditions and order
 * on them here.
 */
package com.avos.avoscloud;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Conditions are ANDed; AVQuery.or matches an object that any of its queries matches. Dates
 * compare with Date fields ({"__type": "Date", "iso": ...}) and with createdAt / updatedAt.
 */
public class AVQuery<T extends AVObject> {

    private interface Condition {
        boolean matches(JSONObject object);
    }

    private final String className;
    private final List<Condition> conditions = new ArrayList<>();
    private final List<String> descending = new ArrayList<>();

    public AVQuery(String className) {
        this.className = className;
    }

    /** A null value matches a field that is null or missing. */
    public AVQuery<T> whereEqualTo(final String key, final Object value) {
        conditions.add(new Condition() {
            @Override
            public boolean matches(JSONObject o) {
                if (value == null) return o.isNull(key);
                Integer c = compareField(o, key, value);
                return c != null && c == 0;
            }
        });
        return this;
    }

    public AVQuery<T> whereLessThanOrEqualTo(final String key, final Object value) {
        conditions.add(new Condition() {
            @Override
            public boolean matches(JSONObject o) {
                Integer c = compareField(o, key, value);
                return c != null && c <= 0;
            }
        });
        return this;
    }

    public AVQuery<T> whereGreaterThan(final String key, final Object value) {
        conditions.add(new Condition() {
            @Override
            public boolean matches(JSONObject o) {
                Integer c = compareField(o, key, value);
                return c != null && c > 0;
            }
        });
        return this;
    }

    /** The string field contains substring. */
    public AVQuery<T> whereContains(final String key, final String substring) {
        conditions.add(new Condition() {
            @Override
            public boolean matches(JSONObject o) {
                return substring != null && !o.isNull(key) && o.optString(key).contains(substring);
            }
        });
        return this;
    }

    public AVQuery<T> whereDoesNotExist(final String key) {
        conditions.add(new Condition() {
            @Override
            public boolean matches(JSONObject o) {
                return !o.has(key);
            }
        });
        return this;
    }

    /** Later keys order objects that the earlier keys rank equal; a missing field goes last. */
    public AVQuery<T> addDescendingOrder(String key) {
        descending.add(key);
        return this;
    }

    /** A query of the first query's class matching what any of the queries matches. */
    public static <T extends AVObject> AVQuery<T> or(final List<AVQuery<T>> queries) {
        AVQuery<T> q = new AVQuery<>(queries.get(0).className);
        q.conditions.add(new Condition() {
            @Override
            public boolean matches(JSONObject o) {
                for (AVQuery<T> each : queries) {
                    if (each.matchesAll(o)) return true;
                }
                return false;
            }
        });
        return q;
    }

    /** The first object found, or OBJECT_NOT_FOUND when there is none. */
    public void getFirstInBackground(final GetCallback<T> callback) {
        findInBackground(new FindCallback<T>() {
            @Override
            public void done(List<T> list, AVException e) {
                if (e != null) {
                    callback.done(null, e);
                } else if (list.isEmpty()) {
                    callback.done(null, new AVException(AVException.OBJECT_NOT_FOUND, "no " + className + " found"));
                } else {
                    callback.done(list.get(0), null);
                }
            }
        });
    }

    /**
     * Hands back every matching object with no cap on the count, unlike LeanCloud, whose queries
     * return at most 100 objects by default.
     */
    public void findInBackground(final FindCallback<T> callback) {
        Cloud.get("/1.1/classes/" + Uri.encode(className), new Cloud.Done() {
            @Override
            public void done(Object data, AVException e) {
                if (e != null) {
                    callback.done(null, e);
                } else if (!(data instanceof JSONArray)) {
                    callback.done(null, new AVException(AVException.CONNECTION_FAILED, "no objects in answer"));
                } else {
                    callback.done(evaluate((JSONArray) data), null);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private List<T> evaluate(JSONArray objects) {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < objects.length(); i++) {
            JSONObject o = objects.optJSONObject(i);
            if (o != null && matchesAll(o)) found.add(o);
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                for (String key : descending) {
                    Object x = comparable(a, key);
                    Object y = comparable(b, key);
                    if (x == null || y == null) {
                        if (x != y) return x == null ? 1 : -1;
                        continue;
                    }
                    Integer c = AVQuery.compare(x, y);
                    if (c != null && c != 0) return -c;
                }
                return 0;
            }
        });
        List<T> result = new ArrayList<>();
        for (JSONObject o : found) result.add((T) new AVObject(o));
        return result;
    }

    private boolean matchesAll(JSONObject o) {
        for (Condition c : conditions) {
            if (!c.matches(o)) return false;
        }
        return true;
    }

    private static Integer compareField(JSONObject o, String key, Object value) {
        Object field = comparable(o, key);
        return field == null || value == null ? null : compare(field, comparable(value));
    }

    /** Numbers by value, Dates as epoch millis, strings by text; other pairs do not compare. */
    private static Integer compare(Object a, Object b) {
        if (a instanceof Double && b instanceof Double) return Double.compare((Double) a, (Double) b);
        if (a instanceof String && b instanceof String) return ((String) a).compareTo((String) b);
        if (a instanceof Boolean && b instanceof Boolean) return a.equals(b) ? 0 : 1;
        return null;
    }

    /** A field's value in a form compare() takes; null when missing. */
    private static Object comparable(JSONObject o, String key) {
        if (o.isNull(key)) return null;
        Object v = o.opt(key);
        JSONObject date = v instanceof JSONObject ? (JSONObject) v : null;
        if (date != null && "Date".equals(date.optString("__type"))) return isoMillis(date.optString("iso"));
        if (("createdAt".equals(key) || "updatedAt".equals(key)) && v instanceof String) return isoMillis((String) v);
        return comparable(v);
    }

    private static Object comparable(Object v) {
        if (v instanceof Date) return (double) ((Date) v).getTime();
        if (v instanceof Number) return ((Number) v).doubleValue();
        return v;
    }

    private static Object isoMillis(String iso) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return (double) format.parse(iso).getTime();
        } catch (ParseException e) {
            return iso;
        }
    }
}
