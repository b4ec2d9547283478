/*
 * Stand-in for the Confluence host: a three-way merge of storage format. The text is split into
 * tags and the text between them; the changes from the base to each side are applied together,
 * and changes of both sides to the same place conflict unless they are the same change.
 */
package com.atlassian.confluence.util.diffs;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class Merger {

	public MergeResult mergeContent(String base, String current, String mine) {
		List<String> baseTokens = tokens(base);
		List<AbstractDelta<String>> deltas = new ArrayList<>(DiffUtils.diff(baseTokens, tokens(current)).getDeltas());
		List<AbstractDelta<String>> theirs = new ArrayList<>(deltas);
		for (AbstractDelta<String> delta : DiffUtils.diff(baseTokens, tokens(mine)).getDeltas()) {
			boolean same = false;
			for (AbstractDelta<String> other : theirs) {
				if (other.getSource().equals(delta.getSource()) && other.getTarget().getLines().equals(delta.getTarget().getLines())) {
					same = true;
				} else if (overlap(other, delta)) {
					return new MergeResult(null, true);
				}
			}
			if (!same) {
				deltas.add(delta);
			}
		}
		deltas.sort(Comparator.comparingInt(delta -> delta.getSource().getPosition()));
		StringBuilder merged = new StringBuilder();
		int position = 0;
		for (AbstractDelta<String> delta : deltas) {
			for (; position < delta.getSource().getPosition(); position++) {
				merged.append(baseTokens.get(position));
			}
			delta.getTarget().getLines().forEach(merged::append);
			position += delta.getSource().size();
		}
		for (; position < baseTokens.size(); position++) {
			merged.append(baseTokens.get(position));
		}
		return new MergeResult(merged.toString(), false);
	}

	/** Changes overlap when their base ranges share a token or both start at the same place. */
	private static boolean overlap(AbstractDelta<String> a, AbstractDelta<String> b) {
		int aStart = a.getSource().getPosition();
		int aEnd = aStart + a.getSource().size();
		int bStart = b.getSource().getPosition();
		int bEnd = bStart + b.getSource().size();
		return aStart == bStart || (aStart < bEnd && bStart < aEnd);
	}

	private static List<String> tokens(String storage) {
		List<String> tokens = new ArrayList<>(Arrays.asList((storage == null ? "" : storage).split("(?=<)|(?<=>)")));
		tokens.removeIf(String::isEmpty);
		return tokens;
	}
}
