/*
 * Extracts the grouping key from a value, such as a list entry's initial letter.
 */
package com.belsalin.hbydt.manager.communication;

public interface KeySort<K, V> {
    K getKey(V value);
}
