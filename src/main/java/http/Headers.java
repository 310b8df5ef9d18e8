/*
 * Keeps HTTP headers as an insertion-ordered map from name to a list of string values. Every name
 * passes through normalizeName on put, get, containsKey and remove, so lookups ignore case. The
 * static helpers addValue, setValue and firstValue work on any Map of lists. The instance methods
 * add, set and first pass this map to them, so their lookups are normalized too. Bulk input from
 * the copy constructor or putAll goes through putList, so source names that differ only by case
 * collapse into one entry, and the later one wins.
 */
package http;

import gesture.IntParsing;
import gesture.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Headers implements Map {
    /**
     * Backing map whose keys are already normalized, so keySet and entrySet expose forms such as
     * Content-type rather than the spelling the caller used.
     */
    private Map entries;

    public Headers() {
        entries = new LinkedHashMap();
    }

    public Headers(int initialCapacity) {
        entries = new LinkedHashMap(initialCapacity);
    }

    public Headers(Map headers) {
        // Sizing from the source avoids rehashing while copying; a null source fails in
        // checkNotNull before anything is copied.
        this(((Map) Preconditions.checkNotNull(headers)).size());
        putAll(headers);
    }

    /**
     * Appends to the existing list in place, or creates one when the name is absent; the put
     * stores a new list and re-stores an existing one.
     */
    public static void addValue(Map headers, String name, String value) {
        List values = (List) ((Map) Preconditions.checkNotNull(headers)).get(name);
        if (values == null) {
            values = new ArrayList();
        }
        values.add(value);
        headers.put(name, values);
    }

    public static String firstValue(Map headers, String name) {
        if (headers == null || headers.isEmpty()) {
            return null;
        }
        List values = (List) headers.get(name);
        if (values == null || values.isEmpty()) {
            return null;
        }
        return (String) values.get(0);
    }

    // Upper-cases the first character and lower-cases the rest.
    public static String normalizeName(Object value) {
        if (value == null) {
            return null;
        }
        String s = value.toString();
        int len = s.length();
        if (len == 0) {
            return s;
        }
        // Example: "content-TYPE" becomes "Content-type", so "Content-Type" and "CONTENT-TYPE"
        // reach the same key.
        char[] buf = s.toCharArray();
        buf[0] = Character.toUpperCase(buf[0]);
        for (int i = 1; i < len; i++) {
            buf[i] = Character.toLowerCase(buf[i]);
        }
        return new String(buf);
    }

    public static void setValue(Map headers, String name, String value) {
        List values = (List) ((Map) Preconditions.checkNotNull(headers)).get(name);
        if (values == null) {
            values = new ArrayList();
        } else {
            // Clearing in place, rather than replacing the list, means any holder of the old list
            // reference also sees only the new value.
            values.clear();
        }
        values.add(value);
        headers.put(name, values);
    }

    public void add(String name, String value) {
        addValue(this, name, value);
    }

    public int getContentLength() {
        return IntParsing.parseInt(first("Content-Length"), -1);
    }

    public String getContentType() {
        return first("Content-Type");
    }

    public void clear() {
        entries.clear();
    }

    public boolean containsKey(Object key) {
        return entries.containsKey(normalizeName(key));
    }

    public boolean containsValue(Object value) {
        return entries.containsValue(value);
    }

    @Override
    public List get(Object key) {
        return (List) entries.get(normalizeName(key));
    }

    public Set entrySet() {
        return entries.entrySet();
    }

    public String first(String name) {
        return firstValue(this, name);
    }

    public List putList(String name, List value) {
        return (List) entries.put(normalizeName(name), value);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public Set keySet() {
        return entries.keySet();
    }

    public List remove(Object key) {
        return (List) entries.remove(normalizeName(key));
    }

    @Override
    public Object put(Object name, Object value) {
        return putList((String) name, (List) value);
    }

    @Override
    public int size() {
        return entries.size();
    }

    public Collection values() {
        return entries.values();
    }

    public void putAll(Map h) {
        if (h == null || h.isEmpty()) {
            return;
        }
        Iterator iterator = h.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            putList((String) entry.getKey(),(List) entry.getValue());
        }
    }

    public void set(String name, String value) {
        setValue(this, name, value);
    }
}
