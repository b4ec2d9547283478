package com.bravelix.core.util;

import java.util.LinkedHashMap;

/**
 * A map that keeps its entries in the order they were first put.
 */
public class BravelixOrderedMap<K, V> extends LinkedHashMap<K, V> {

}
