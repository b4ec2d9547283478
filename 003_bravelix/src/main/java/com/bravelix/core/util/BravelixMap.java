/*
 * A HashMap with comparison helpers that accept null maps and views derived from its contents: an
 * inverted map, and keys or values sorted by natural order.
 */
package com.bravelix.core.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BravelixMap<K, V> extends HashMap<K, V> {

	public static void removeBlanks(Map<String, String> aMap) {
		Iterator<String> i = aMap.values().iterator();
		while (i.hasNext()) {
			String value = i.next();
			if (!BravelixString.isSet(value)) {
				// Removing through the values iterator deletes the whole entry from the map
				// itself; null and unset values both go.
				i.remove();
			}
		}
	}

	public BravelixMap() {
		super();
	}

	public BravelixMap(Map aMap) {
		// A null map gives an empty BravelixMap instead of an exception.
		super((aMap == null) ? new HashMap() : aMap);
	}

	public static boolean equals(Map lhsMap, Map rhsMap) {
		return lhsMap == null ? rhsMap == null : lhsMap.equals(rhsMap);
	}

	public static boolean equalsKeySubset(Map lhsMap, Map rhsMap, List keyList) {
		if (lhsMap == null && rhsMap == null) {
			return true;
		}
		if (lhsMap == null || rhsMap == null) {
			return false;
		}

		boolean isEquals = true;
		for (Iterator i = keyList.iterator(); i.hasNext();) {
			Object key = i.next();
			Object lhsObject = lhsMap.get(key);
			Object rhsObject = rhsMap.get(key);

			// A key missing from both maps counts as equal; a key present in only one map makes
			// the result false, as does any unequal pair.
			if (lhsObject == null && rhsObject == null) {
				continue;
			}
			if (lhsObject == null || rhsObject == null) {
				isEquals = false;
				continue;
			}

			isEquals = (isEquals && lhsObject.equals(rhsObject));
		}
		return isEquals;
	}

	public List getKeysSortedByValues() {
		Map inverseMap = invert();
		List keysSortedByValues = new ArrayList();
		for (Iterator i = sortedValues().iterator(); i.hasNext();) {
			Object key = i.next();
			// Each sorted value maps back through invert to a single key, so values held by
			// several keys repeat that same key in the result.
			keysSortedByValues.add(inverseMap.get(key));
		}
		return keysSortedByValues;
	}

	public Map invert() {
		Map newMap = new HashMap();
		for (Object key : keySet()) {
			// The first key found for a value wins
			if (!newMap.containsKey(get(key))) {
				newMap.put(get(key), key);
			}
		}
		return newMap;
	}

	public List sortedKeys() {
		List keyList = new ArrayList();
		keyList.addAll(keySet());
		// Sorting needs mutually comparable keys; otherwise Collections.sort throws
		// ClassCastException.
		Collections.sort(keyList);
		return keyList;
	}

	public List sortedValues() {
		List contentList = new ArrayList();
		contentList.addAll(values());
		Collections.sort(contentList);
		return contentList;
	}

}
