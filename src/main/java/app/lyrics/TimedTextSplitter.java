package app.lyrics;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TimedTextSplitter {

	/**
	 * Fast path that splits like String.split on one literal character: a single non-meta
	 * character, or a backslash followed by a meta character. It returns null for any other
	 * delimiter, so the caller falls back to the regex.
	 */
	public static TimedLine[] splitLiteral(final String delimregex, final TimedLine timedText,
			final int limit) {
		final int delim_length = delimregex.length();
		if (delim_length == 0) {
			return null;
		}
		final char delim0 = delimregex.charAt(0);
		String s = "\\?*+[](){}^$.|";
		char delim = delim0;
		// only a single non-meta character or an escaped meta character is split literally
		if (delim_length != 1 || s.indexOf(delim0) != -1) {
			if (delim_length != 2 || delim0 != '\\') {
				return null;
			}
			delim = delimregex.charAt(1);
			if (s.indexOf(delim) == -1) {
				return null;
			}
		}
		// Empty text gives one empty piece, as String.split does.
		if (timedText.isTextEmpty()) {
			return new TimedLine[] { TimedLine.EMPTY };
		}
		// now we can be sure we need to do a real split

		// see how many splits we're looking at
		int index = 0;
		int count = 0;
		// Counts delimiters, capped at limit - 1 when limit is positive; index ends just past the
		// last one counted.
		while (true) {
			final int next = count + 1;
			if (next == limit) {
				break;
			}
			final int found = timedText.indexOf((int)delim, index);
			if (found == -1) {
				break;
			}
			index = found + 1;
			count = next;
		}

		// trailing stuff to discard?
		int end = timedText.length();
		// With limit 0, trailing empty pieces are removed. Example: "a,b,," split on ',' gives
		// count 3 and index 4; index backs off to 2, count becomes 1 and end 2, so the result is
		// "a", "b".
		if (limit == 0 && index == end) {
			// if we have every character be a delimiter, we shouldn't return
			// anything
			// if the counted occurrences (maybe capped) == the length, we return
			// nothing, otherwise for each character we pop an array element
			if (count == end) {
				return TimedLine.EMPTY_ARRAY;
			}
			// remove trailing consecutive occurrences
			do {
				--index;
			} while (timedText.charAt(index-1) == delim);
			count -= end - index;
			end = index;
		}
		
		// split by moving along the delimiters
		TimedLine[] ret = new TimedLine[count+1];
		// start index
		int s_index = 0;
		int e_index = 0;
		for (int i = 0; i != count; ++i) {
			// end index
			e_index = timedText.indexOf((int)delim, s_index);
			ret[i] = timedText.subText(s_index, e_index);
			s_index = e_index + 1;
		}
		ret[count] = timedText.subText(s_index, end);
		return ret;
	}

	/**
	 * k is the limit. Any remainder becomes the last piece. At the end of the text, a non-zero
	 * limit keeps one empty trailing piece, while limit 0 drops all trailing empty pieces.
	 */
	private static TimedLine[] finishSplit(final List<TimedLine> list,
			final TimedLine timedText, int index, int k) {
		if (index < timedText.length()) {
			list.add(timedText.subTextFrom(index));
		} else {
			if (k != 0) {
				list.add(timedText.subText(timedText.length(), timedText.length()));
			} else {
				// drop trailing empty pieces
				for (int i = list.size() - 1; i >= 0 && list.get(i).isTextEmpty(); --i) {
					list.remove(i);
				}
			}
		}
		return (TimedLine[]) list.toArray((Object[]) new TimedLine[list.size()]);
	}

	public static TimedLine[] splitPattern(final Pattern pattern, final String s,
			final TimedLine timedText, final int limit) {
		final TimedLine[] array = splitLiteral(s, timedText, limit);
		if (array != null) {
			return array;
		}
		if (timedText.isTextEmpty()) {
			return new TimedLine[] { TimedLine.EMPTY };
		}
		final ArrayList<TimedLine> subtextList = new ArrayList<TimedLine>();
		int startIndex = 0;
		final Matcher matcher = pattern.matcher(timedText);
		// size + 1 never equals a limit of 0 or less, so such limits split at every match. A
		// positive limit stops at limit - 1 pieces and leaves the rest to finishSplit.
		while (subtextList.size() + 1 != limit && matcher.find()) {
			final int start = matcher.start();
			final int end = matcher.end();
			final TimedLine value = timedText.subText(startIndex, start);
			subtextList.add(value);
			startIndex = end;
		}
		return finishSplit(subtextList, timedText, startIndex, limit);
	}
}
