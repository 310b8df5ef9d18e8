/*
 * Locates and slices timed segments by character position, with segments expected in position
 * order. compareRange orders a position against one segment, findStartIndex binary-searches with
 * it, getSpansInRange maps a character range to a sublist, and splitSpans copies that sublist,
 * re-basing positions at an offset and interpolating times at cut edges. Zero-length segments act
 * as markers at one position and get special handling at range edges.
 */
package app.lyrics;

import gesture.RangeChecks;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * カラオケデータの操作
 */
/* package */ abstract class KaraokeSpans
{
	/**
	 * 指定の文字位置を含むカラオケ要素のインデックスを二分探索で取得する.
	 * @param syllables カラオケ要素
	 * @param position 検索する文字位置
	 * @return 見つかった場合はインデックス, 見つからない場合は -(挿入位置) - 1, 要素が無い場合は -1
	 */
	static int findStartIndex(@NotNull final List<TimedLine.TimedSegment> syllables, final int position)
	{
		// An empty list returns -1, the same value as a miss at insertion point 0.
		if (syllables.isEmpty())
		{
			return -1;
		}
		int low = 0;
		int high = syllables.size() - 1;
		int mid = syllables.size();
		int cmp = -1;
		while (low <= high)
		{
			mid = (low + high) >>> 1;
			final TimedLine.TimedSegment span = syllables.get(mid);
			// Negated so that cmp > 0 means the position lies after the segment and the search
			// moves right.
			cmp = -compareRange(span.startIndex, span.endIndex, position);
			if (cmp > 0)
			{
				low = mid + 1;
			}
			else if (cmp == 0)
			{
				return mid;
			}
			else
			{
				high = mid - 1;
			}
		}

		// A miss encodes the insertion point: mid + 1 if the last probe lay before the position,
		// else mid. Example: [0,2),[2,4) with position 5 ends with mid 1 and cmp 1, giving -3,
		// insertion point 2.
		return -mid - (cmp >= 0 ? 2 : 1);
	}

	/**
	 * 文字位置[from, to)に含まれるカラオケ要素を切り出し、開始文字位置をoffsetから詰め直す.
	 * 範囲の境界で切れる要素の値は線形補間する.
	 * @param sourceSyllables 切断対象
	 * @param textLength テキスト長
	 * @param from 切り出し開始文字位置
	 * @param to 切り出し終了文字位置
	 * @param offset 切り出した要素の開始文字位置
	 * @return 切断結果
	 */
	@NotNull
	static ArrayList<TimedLine.TimedSegment> splitSpans(@NotNull final List<TimedLine.TimedSegment> sourceSyllables, final int textLength, final int from, final int to, final int offset)
	{
		final ArrayList<TimedLine.TimedSegment> output = new ArrayList<>();
		int textOffset = offset;
		for (final TimedLine.TimedSegment syllable : getSpansInRange(sourceSyllables, textLength, from, to))
		{
			// Adds the overlap of the segment with [from, to) to the running offset; a zero-length
			// segment adds 0.
			final int textEnd = Math.max(0, Math.min(to, syllable.endIndex) - Math.max(from, syllable.startIndex)) + textOffset;
			final int srcStartValue = syllable.startTime;
			final int srcEndValue = syllable.endTime;
			final int srcStart = syllable.startIndex;
			final int startValue;
			if (srcStart < from && from < syllable.endIndex)
			{
				// Example: [2,6) timed 100 to 500 cut at from 4 starts at 100 + 400 * 2 / 4 = 300;
				// the long product keeps large times from overflowing.
				final int srcEnd = syllable.endIndex;
				// 切断位置の値を補間する
				startValue = (int) ((long) (srcEndValue - srcStartValue) * (from - srcStart) / (srcEnd - srcStart)) + srcStartValue;
			}
			else
			{
				startValue = srcStartValue;
			}

			final int endValue;
			if (srcStart < to && to < syllable.endIndex)
			{
				final int srcEnd = syllable.endIndex;
				// 切断位置の値を補間する
				endValue = (int) ((long) (srcEndValue - srcStartValue) * (to - srcStart) / (srcEnd - srcStart)) + srcStartValue;
			}
			else
			{
				endValue = srcEndValue;
			}


			// An unchanged segment is reused, so the output may share objects with the input.
			if (textOffset == srcStart && textEnd == syllable.endIndex
					&& startValue == srcStartValue && endValue == srcEndValue)
			{
				output.add(syllable);
			}
			else
			{
				output.add(new TimedLine.TimedSegment(textOffset, textEnd, startValue, endValue));
			}

			textOffset = textEnd;
		}

		return output;
	}

	/**
	 * 文字位置[from, to)に含まれるカラオケ要素を取得する.
	 * @param syllables カラオケ要素
	 * @param textLength テキスト長
	 * @param from 参照範囲開始文字位置
	 * @param to 参照範囲終了文字位置
	 * @return 文字位置に対応するカラオケ要素
	 */
	@NotNull
	static List<TimedLine.TimedSegment> getSpansInRange(@NotNull final List<TimedLine.TimedSegment> syllables, final int textLength, final int from, final int to)
	{
		RangeChecks.checkRange(from, to, textLength);

		int karaokeFrom = findStartIndex(syllables, from);
		final int karaokeTo;
		// An empty range yields at most the zero-length segment sitting exactly at from; a longer
		// segment there gives an empty result.
		if (from == to)
		{
			if (karaokeFrom >= 0)
			{
				// 長さのある要素に当たった場合は、直前に同じ位置の長さ0の要素があればそれを対象とする
				final TimedLine.TimedSegment e = syllables.get(karaokeFrom);
				if (e.startIndex < e.endIndex)
				{
					if (karaokeFrom > 0)
					{
						karaokeFrom--;
						final TimedLine.TimedSegment prevSyllable = syllables.get(karaokeFrom);
						final int zeroLength = prevSyllable.startIndex;
						if (zeroLength != from || zeroLength != prevSyllable.endIndex)
						{
							karaokeFrom = -1;
						}
					}
					else
					{
						karaokeFrom = -1;
					}
				}

				karaokeTo  = karaokeFrom;
			}
			else
			{
				karaokeTo =  karaokeFrom;
			}
		}
		else
		{
			// A zero-length segment just before the first match, at position from, is pulled in
			// too.
			int start = karaokeFrom;
			if (karaokeFrom > 0)
			{
				// 直前に開始位置と同じ位置の長さ0の要素があれば、それも対象に含める
				final TimedLine.TimedSegment e = syllables.get(karaokeFrom);
				if (e.startIndex < e.endIndex)
				{
					final TimedLine.TimedSegment prevSyllable = syllables.get(karaokeFrom - 1);
					final int zeroLength = prevSyllable.startIndex;
					if (zeroLength == from && zeroLength == prevSyllable.endIndex)
					{
						start = karaokeFrom - 1;
					}
				}
			}

			// to is exclusive: with [0,2),[2,4), to 3 keeps index 1 but to 2 stops at 0, since the
			// segment holding to counts only when to passes the previous end.
			final int pos = findStartIndex(syllables, to);
			if (pos > 0)
			{
				final TimedLine.TimedSegment e = syllables.get(pos);
				if (e.startIndex <= to && to < e.endIndex)
				{
					// 終了位置を含む要素は、直前の要素の終了位置を超えている場合だけ対象とする
					final TimedLine.TimedSegment prevSyllable = syllables.get(pos - 1);
					karaokeTo = (to > prevSyllable.endIndex) ? pos : pos - 1;
				}
				else
				{
					karaokeTo = pos;
				}
			}
			else if (pos < -1
						&& to == textLength)
			{
				// When to equals textLength and no segment holds it, the range runs to the last
				// segment.
				karaokeTo = syllables.size() - 1;
			}
			else
			{
				karaokeTo = pos;
			}

			karaokeFrom = start;
		}

		final List<TimedLine.TimedSegment> syllableSpans;
		// Any negative bound, such as from lying outside every segment, gives an empty list.
		if (karaokeFrom < 0 || karaokeTo < 0)
		{
			syllableSpans = new ArrayList<>(0);
		}
		else
		{
			try
			{
				syllableSpans = syllables.subList(karaokeFrom, karaokeTo + 1);
			}
			catch (final IndexOutOfBoundsException e)
			{
				// Rethrows with the positions and list so the bad bounds are visible; karaokeTo +
				// 1 is the exclusive end.
				throw new IndexOutOfBoundsException(String.format("charBegin=%d, charEnd=%d, karaokeFrom=%d, karaokeTo=%d\n%s",
						from, to, karaokeFrom, karaokeTo + 1, syllables));
			}
			catch (final IllegalArgumentException e)
			{
				throw new IllegalArgumentException(String.format("charBegin=%d, charEnd=%d, karaokeFrom=%d, karaokeTo=%d\n%s",
						from, to, karaokeFrom, karaokeTo + 1, syllables));
			}
		}
		return syllableSpans;
	}

	/**
	 * 比較
	 * @param spanStart カラオケ要素の開始文字位置
	 * @param spanEnd カラオケ要素の終了文字位置
	 * @param position 検索位置
	 * @return 比較結果
	 */
	static int compareRange(final int spanStart, final int spanEnd, final int position)
	{
		// Returns 1 when the position precedes the segment, -1 when past its last character, 0
		// inside; [2,4) gives 0 for 2 and 3, -1 for 4.
		if (spanStart < spanEnd)
		{
			// [spanStart, spanEnd)
			if (position < spanStart)
			{
				return 1;
			}
			if (spanEnd - 1 < position)
			{
				return -1;
			}
			return 0;

		}
		// A zero-length or inverted segment matches only position == spanStart.
		if (position < spanStart)
		{
			return 1;
		}
		if (spanStart < position)
		{
			return -1;
		}
		return 0;
	}
}
