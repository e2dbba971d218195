package com.fenvetra.ee.util.javaspecific.collections;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The agent's concurrent hash map.
 */
public class ADConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {
}
