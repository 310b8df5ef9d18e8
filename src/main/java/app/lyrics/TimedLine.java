/*
 * Holds one piece of timed lyric text: an immutable string, an int type code, and a list of
 * segments that map character ranges to start and end times. The parsers and TimedTextBuilder
 * build it. subText cuts a range and gets the piece's segments from KaraokeSpans. split passes the
 * line to TimedTextSplitter, which cuts it at a literal character or regex match through repeated
 * subText calls. Being a CharSequence lets a regex Matcher run directly over the text.
 */
package app.lyrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import gesture.Preconditions;

public class TimedLine implements CharSequence {

	/**
	 * Maps the half-open character range startIndex to endIndex of a line's text to the time span
	 * startTime to endTime.
	 */
	public static class TimedSegment {
		public final int startIndex;
		public final int endIndex;
		public final int startTime;
		public final int endTime;

		public TimedSegment(int index1, int index2, int time1, int time2) {
			startIndex = index1;
			endIndex = index2;
			startTime = time1;
			endTime = time2;
		}

		@Override
		public String toString() {
			return String.format("(%d,%d,%d,%d)", startIndex, endIndex, startTime, endTime);
		}

		/**
		 * equals also asks the other object's canEqual, so equality stays symmetric when only one
		 * side is a subclass that overrides this.
		 */
		protected boolean canEqual(final Object other) {
			return other instanceof TimedSegment;
		}

		@Override
		public boolean equals(final Object o) {
			if (o == this)
				return true;
			if (!(o instanceof TimedSegment))
				return false;
			final TimedSegment other = (TimedSegment) o;
			if (!other.canEqual((Object) this))
				return false;
			if (this.startIndex != other.startIndex)
				return false;
			if (this.endIndex != other.endIndex)
				return false;
			if (this.startTime != other.startTime)
				return false;
			if (this.endTime != other.endTime)
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			final int PRIME = 59;
			int result = 1;
			result = result * PRIME + this.startIndex;
			result = result * PRIME + this.endIndex;
			result = result * PRIME + this.startTime;
			result = result * PRIME + this.endTime;
			return result;
		}
	}

	/**
	 * Shared empty line that the parsers return for empty input: type 0, no text and no segments.
	 */
	public static final TimedLine EMPTY = new TimedLine(0, "", Collections.<TimedSegment>emptyList());
	public static final TimedLine[] EMPTY_ARRAY = new TimedLine[0];

	private final String text;
	private final List<TimedSegment> spans;
	private final int type;

	/**
	 * The segment list is wrapped in an unmodifiable view rather than copied, so changes made
	 * through the caller's own reference still show here.
	 */
	public TimedLine(int textType, final String s, final List<TimedSegment> timedSegmentList) {
		Preconditions.checkNotNull(s, "text characters must not be null");
		Preconditions.checkNotNull(timedSegmentList, "karaoke list must not be null");
		type = textType;
		text = s;
		spans = Collections.unmodifiableList(timedSegmentList);
	}

	/**
	 * Checks the range against the text length before cutting; the piece's segments come from
	 * KaraokeSpans.splitSpans, given the full length and the cut range.
	 */
	public TimedLine subText(final int left, final int right) {
		Preconditions.checkRange(left, right, text.length());
		final String substring = substring(left, right);
		final ArrayList<TimedSegment> list = KaraokeSpans.splitSpans(spans, text.length(), left, right, 0);
		return new TimedLine(type, substring, (List<TimedSegment>)list);
	}

	protected boolean canEqual(final Object other) {
		return other instanceof TimedLine;
	}

	/**
	 * Type, text and segments must all match, so the same text with different timing is unequal.
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == this)
			return true;
		if (!(o instanceof TimedLine))
			return false;
		final TimedLine other = (TimedLine) o;
		if (!other.canEqual((Object)this))
			return false;
		if (getType() != other.getType())
			return false;
		final String this$text = this.text;
		final String other$text = other.text;
		if (this$text == null ? other$text != null : !this$text.equals(other$text))
			return false;
		final List<TimedSegment> this$spans = this.getSpans();
		final List<TimedSegment> other$spans = other.getSpans();
		if (this$spans == null ? other$spans != null : !this$spans.equals(other$spans))
			return false;
		return true;
	}
	
	public TimedSegment getFirstSpan() {
		return spans.isEmpty() ? null : spans.get(0);
	}
	
	public List<TimedSegment> getSpans() {
		return this.spans;
	}
	
	@Override
	public char charAt(final int index) {
		return text.charAt(index);
	}
	
	public int getType() {
		return this.type;
	}
	
	public int indexOf(final int ch, final int fromIndex) {
		return text.indexOf(ch, fromIndex);
	}
	
	public boolean isTextEmpty() {
		return text.length() == 0;
	}

	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		result = result * PRIME + this.getType();
		final String $text = text;
		result = result * PRIME + (($text == null) ? 43 : text.hashCode());
		final List<TimedSegment> $spans = this.getSpans();
		result = result * PRIME + (($spans == null) ? 43 : $spans.hashCode());
		return result;
	}
	
	public TimedSegment getLastSpan() {
		return spans.isEmpty() ?  null : spans.get(spans.size()-1);
	}
	
	/**
	 * limit follows String.split: a negative limit keeps trailing empty pieces, zero drops them,
	 * and a positive limit caps the number of pieces.
	 */
	public TimedLine[] split(final String delimregex, int limit) {
		return TimedTextSplitter.splitPattern(Pattern.compile(delimregex), delimregex, this, limit);
	}

	public TimedLine subTextFrom(final int startIndex) {
		return subText(startIndex, length());
	}

	public String substring(final int left, final int right) {
		final String s = text.substring(left, right);
		return s;
	}

	@Override
	public int length() {
		final int s = text.length();
		return s;
	}

	/**
	 * Returns bare text without segments; use subText to keep the timing.
	 */
	@Override
	public CharSequence subSequence(final int arg0, final int arg1) {
		final CharSequence s = text.subSequence(arg0, arg1);
		return s;
	}

	@Override
	public String toString() {
		final String s = text;
		return s;
	}
}
