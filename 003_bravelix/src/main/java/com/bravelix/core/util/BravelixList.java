/*
 * An ArrayList with lookups relative to a member (its neighbours, the items before or after it,
 * its 1-based position), set-like adding and removing, chunking, and joining into text. Several
 * methods return raw BravelixLists.
 */
package com.bravelix.core.util;

import com.atlassian.json.jsonorg.JSONArray;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BravelixList<E> extends ArrayList<E> {

	public BravelixList() {
		super();
	}

	public BravelixList(List<? extends E> aList) {
		super(aList);
	}

	public BravelixList(E[] contents) {
		super(Arrays.asList(contents));
	}

	public BravelixList(Set<? extends E> aSet) {
		super(aSet);
	}

	/**
	 * The strings of a JSON array such as ["a","b"]; blank text gives an empty list.
	 */
	public static BravelixList<String> fromJsonString(String json) {
		BravelixList<String> list = new BravelixList<String>();
		if (!BravelixString.isSet(json)) {
			return list;
		}
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}

	public E after(Object member) {
		int location = indexOf(member);
		return location < (size() - 1) ? get(location + 1) : null;
	}

	public E before(Object member) {
		int location = indexOf(member);
		// A member that is absent or first gives null, since indexOf then returns -1 or 0.
		return location <= 0 ? null : get(location - 1);
	}

	public BravelixList chunk(int chunkSize) {
		BravelixList chunks = new BravelixList();
		BravelixList chunk = null;
		// index starts equal to chunkSize so the first element opens a new chunk; five items with
		// chunkSize 2 give [[a, b], [c, d], [e]], and an empty list gives no chunks.
		int index = chunkSize;
		for (Object obj : this) {
			if (index == chunkSize) {
				chunk = new BravelixList();
				chunks.add(chunk);
				index = 0;
			}
			chunk.add(obj);
			index++;
		}
		return chunks;
	}

	public void ensureContains(List addList) {
		for (Iterator i = addList.iterator(); i.hasNext();) {
			Object obj = i.next();
			if (!contains(obj)) {
				// ensureContains(Object) checks again, so an item listed twice in addList is still
				// added only once.
				ensureContains(obj);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void ensureContains(Object anObject) {
		if (!this.contains(anObject)) {
			add((E) anObject);
		}
	}

	public E first() {
		return isEmpty() ? null : get(0);
	}

	public boolean isFirst(Object anObject) {
		return anObject != null && anObject.equals(first());
	}

	public boolean isLast(Object anObject) {
		return anObject != null && anObject.equals(last());
	}

	public String join() {
		return join(" ");
	}

	public String join(String aSeparator) {
		StringBuilder joinBuffer = new StringBuilder();
		for (Iterator i = iterator(); i.hasNext();) {
			Object theObject = i.next();
			if (theObject == null) {
				continue;
			}
			// The separator goes only before a non-empty item that follows earlier text: ["a", "",
			// " b "] with " " joins to "a b".
			if (TextUtils.stringSet(theObject.toString()) && joinBuffer.length() > 0) {
				joinBuffer.append(aSeparator);
			}
			joinBuffer.append(theObject.toString().trim());
		}
		return joinBuffer.toString();
	}

	public E last() {
		return isEmpty() ? null : get(size() - 1);
	}

	public BravelixList objectsAfter(Object startObject) {
		int location = indexOf(startObject);
		return location < size() ? new BravelixList(subList(location + 1, size()))
				: new BravelixList();
	}

	public BravelixList objectsBefore(Object endObject) {
		int location = indexOf(endObject);
		return location <= 0 ? new BravelixList() : new BravelixList(subList(0,
				location));
	}

	public Object position(Object member) {
		// Counts from 1, and an absent member gives 0.
		return indexOf(member) + 1;
	}

	public void subtract(List blackList) {
		for (Iterator i = blackList.iterator(); i.hasNext();) {
			Object obj = i.next();
			if (this.contains(obj)) {
				// obj is typed Object, so remove(Object) runs rather than remove(int) even for
				// Integer items; each listed entry removes one matching occurrence.
				remove(obj);
			}
		}
	}

}
