package com.lanrebex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Class MultiMap.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class MultiMap<K, V> {
    
    /** The map. */
    private LinkedHashMap<K, List<V>> map;    
    
    /** The max entries. */
    private int maxEntries;

    /**
     * Instantiates a new multi map.
     */
    public MultiMap() {
        // Keys keep insertion order, and each key maps to its values in the order they were added.
        map = new LinkedHashMap<K, List<V>>();
    }

    /**
     * Instantiates a new multi map.
     *
     * @param initialCapacity the initial capacity
     */
    public MultiMap(int initialCapacity) {
        map = new LinkedHashMap<K, List<V>>(initialCapacity);
    }

    /**
     * Instantiates a new multi map that keeps at most maxEntries keys, dropping the least recently accessed.
     *
     * @param initialCapacity the initial capacity
     * @param maxEntries the max entries
     */
    public MultiMap(int initialCapacity, int maxEntries) {
        // maxEntries is read only by removeEldestEntry below. The other constructors leave it 0
        // and unused.
        this.maxEntries = maxEntries;
        float accessOrderLoadFactor = 0.75f;

        // true selects access order: get, and put of an existing key, move that key to the end,
        // while containsKey does not. After each insertion the eldest key is dropped once size
        // exceeds maxEntries. With maxEntries 2, put a, put b, get a, put c drops b.
        map = new LinkedHashMap<K, List<V>>(initialCapacity, accessOrderLoadFactor, true) {
            private static final long serialVersionUID = 1L;
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, List<V>> eldest) {
                return size() > maxEntries;
            }
        };
    }

    /**
     * Clear.
     */
    public void clear() {
        map.clear();
    }

    /**
     * Put all.
     *
     * @param key the key
     * @param value the value
     */
    public void putAll(K key, List<V> value) {
        if (value == null) {
            return;
        }

        // A new key stores the caller's list itself, so later put calls for that key add into it.
        // An unmodifiable list then throws UnsupportedOperationException.
        if (map.containsKey(key)) {
            map.get(key).addAll(value);
        } else {
            map.put(key, value);
        }
    }

    /**
     * Sort.
     *
     * @param key the key
     */
    public void sort(K key) {
        List<V> vals = get(key);
        if (vals != null) {
            // Values must be non-null and mutually Comparable, else NullPointerException or
            // ClassCastException is thrown.
            Collections.sort((List) vals);
        }
    }

    /**
     * Put.
     *
     * @param key the key
     * @param value the value
     */
    public void put(K key, V value) {
        // Duplicate and null values are kept.
        if (map.containsKey(key)) {
            map.get(key).add(value);
        } else {
            List<V> values = new ArrayList<V>();
            values.add(value);
            map.put(key, values);
        }
    }

    /**
     * Gets the values for the key.
     *
     * @param key the key
     * @return the list
     */
    public List<V> get(K key) {
        // Returns the live list, or null for an unknown key.
        return map.get(key);
    }

    /**
     * Gets the first.
     *
     * @param key the key
     * @return the first
     */
    public V getFirst(K key) {
        List<V> values = map.get(key);
        if (values != null) {
            // put never stores an empty list, but putAll can, and then this throws
            // IndexOutOfBoundsException.
            return values.get(0);
        }
        return null;
    }

    /**
     * Gets the last.
     *
     * @param key the key
     * @return the last
     */
    public Object getLast(K key) {
        List<V> values = map.get(key);
        if (values != null) {
            return values.get(values.size() - 1);
        }
        return null;
    }

    /**
     * Values.
     *
     * @return the list
     */
    public List<V> values() {
        List<V> vals = new ArrayList<V>();
        for (List<V> values : map.values()) {
            vals.addAll(values);
        }
        return vals;
    }

    /**
     * Key set.
     *
     * @return the key set
     */
    public Set<K> keySet() {
        // Live view: removing a key from it removes that key's values.
        return map.keySet();
    }

    /**
     * Contains key.
     *
     * @param key the key
     * @return true, if successful
     */
    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    /**
     * Removes the key.
     *
     * @param key the key
     * @return the list
     */
    public List<V> remove(K key) {
        return map.remove(key);
    }

    /**
     * Gets the values of all keys matching ignoring case.
     *
     * @param key the key
     * @return the values
     */
    public List<V> getIgnoreCase(K key) {
        List<V> store = new ArrayList<V>();
        for (Map.Entry<K, List<V>> entry : map.entrySet()) {
            // Compares by toString, so neither the argument nor any stored key may be null.
            if (key.toString().equalsIgnoreCase(entry.getKey().toString())) {
                store.addAll(entry.getValue());
            }
        }
        return store;
    }

    /**
     * Size.
     *
     * @return the int
     */
    public int size() {
        // Counts keys, not values.
        return map.size();
    }

    /**
     * Removes all keys matching ignoring case.
     *
     * @param key the key
     */
    public void removeAllIgnoreCase(K key) {
        Iterator<K> it = map.keySet().iterator();
        while (it.hasNext()) {
            if (key.toString().equalsIgnoreCase(it.next().toString())) {
                // Removing through the iterator avoids ConcurrentModificationException.
                it.remove();
            }
        }
    }

    /**
     * To string.
     *
     * @param nameValueDelimiter the name value delimiter
     * @param pairsDelimiter the pairs delimiter
     * @param trailingPairDelimiter the trailing pair delimiter
     * @param nullValue the null value
     * @return the string
     */
    public String toString(String nameValueDelimiter,
                           String pairsDelimiter,
                           boolean trailingPairDelimiter,
                           String nullValue) {
        // With {a=[1,2], b=[null]} and "=", "&", false, "-", this gives a=1&a=2&b=-. The delimiter
        // precedes every pair but the first. With trailing set, an empty map yields just the
        // delimiter.
        StringBuffer sb = new StringBuffer();
        // Keys are copied because in access order map.get changes the map, which would break
        // iteration over the live key set.
        List<K> keys = new ArrayList<K>(keySet());
        String value;
        for (int i = 0; i < keys.size(); i++) {
            K key = keys.get(i);
            List<V> vals = map.get(key);
            for (int j = 0; j < vals.size(); j++) {
                value = vals.get(j) != null ? vals.get(j).toString() : nullValue;
                if (i != 0 || j != 0) {
                    sb.append(pairsDelimiter);
                }
                sb.append(key + nameValueDelimiter + value);
            }
        }
        if (trailingPairDelimiter) sb.append(pairsDelimiter);
        return sb.toString();
    }

    @Override
    public String toString() {
        // One key:value line per value, with no trailing newline.
        return toString(":", "\n", false, "null");
    }
}
