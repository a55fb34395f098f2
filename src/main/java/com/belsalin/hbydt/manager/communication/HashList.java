package com.belsalin.hbydt.manager.communication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Values grouped by the key that a KeySort gives each of them. Groups keep the order their keys
 * were first seen in until sortKeyComparator reorders them; values keep their adding order inside
 * a group.
 */
public class HashList<K, V> {
    private final KeySort<K, V> mKeySort;
    private final List<K> mKeys = new ArrayList<>();
    private final Map<K, List<V>> mGroups = new HashMap<>();

    public HashList(KeySort<K, V> keySort) {
        mKeySort = keySort;
    }

    public void add(V value) {
        K key = mKeySort.getKey(value);
        List<V> group = mGroups.get(key);
        if (group == null) {
            group = new ArrayList<>();
            mGroups.put(key, group);
            mKeys.add(key);
        }
        group.add(value);
    }

    /**
     * The number of groups.
     */
    public int size() {
        return mKeys.size();
    }

    public void sortKeyComparator(Comparator<K> comparator) {
        Collections.sort(mKeys, comparator);
    }

    /**
     * The keys in group order.
     */
    public Object[] toArray() {
        return mKeys.toArray();
    }

    /**
     * The group's index, or -1 when no value has this key.
     */
    public int indexOfKey(K key) {
        return mKeys.indexOf(key);
    }

    public List<V> getValueListIndex(int group) {
        return mGroups.get(mKeys.get(group));
    }

    public V getValueIndex(int group, int child) {
        return getValueListIndex(group).get(child);
    }
}
