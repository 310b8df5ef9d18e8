/*
 * Accumulates text and timed segments piece by piece, then turns them into a TimedLine. Each
 * append records one segment covering exactly the characters it adds. Unless right-to-left mode is
 * on, each append also raises the new segment's times to at least the previous segment's end.
 */
package app.lyrics;

import java.util.ArrayList;
import java.util.List;

import app.lyrics.TimedLine.TimedSegment;

public class TimedTextBuilder implements CharSequence {
	public static final Sentinel BLANK = new Sentinel() {};
	public static final Sentinel PLAIN = new Sentinel() {};
	public static final Sentinel UNSET = new Sentinel() {};
	private int consecutiveEmpty = 0;
	private boolean rightToLeft = false;
	private Sentinel currentSentinel = BLANK;
	private final ArrayList<TimedSegment> spans;
	private final StringBuilder text;
	private int type;

	public interface Sentinel {
	}

	public TimedTextBuilder() {
		this.spans = new ArrayList<TimedLine.TimedSegment>();
		this.text = new StringBuilder();
		this.type = 0;
	}

	/**
	 * Floor for new times: the previous segment's end, or 0 in right-to-left mode or before any
	 * segment exists.
	 */
	private int lastEndTime() {
		return (this.rightToLeft || this.spans.size() <= 0) ? 0 : this.spans.get(this.spans.size() - 1).endTime;
	}

	public TimedTextBuilder append(final String text, final int startTime, final int endTime) {
		if (text == null)
			return this;
		// An empty string adds a zero-length segment once; further empties in a row are dropped
		// until a non-empty string resets the counter.
		if (text.isEmpty()) {
			if (this.consecutiveEmpty++ > 0)
				return this;
		} else {
			this.consecutiveEmpty = 0;
		}
		final int start = this.text.length();
		final int leastEndTime = this.lastEndTime();
		// Example: the previous segment ends at 500, and "la" is appended at offset 4 with times
		// 300 and 450; the result is (4,6,500,500).
		this.spans.add(new TimedSegment(start, text.length() + start, Math.max(startTime, leastEndTime), Math.max(endTime, leastEndTime)));
		this.text.append(text);
		return this;
	}

	public TimedSegment getLastSpan() {
		return (this.spans.size() > 0) ? this.spans.get(this.spans.size() - 1) : null;
	}

	@Override
	public char charAt(int arg0) {
		final char Char = this.text.charAt(arg0);
		return Char;
	}

	public TimedTextBuilder toggleRightToLeft() {
		return this.setRightToLeft(!this.rightToLeft);
	}

	public TimedTextBuilder setRightToLeft(final boolean rightToLeft) {
		this.rightToLeft = rightToLeft;
		return this;
	}

	/**
	 * The line shares this builder's span list through an unmodifiable view, so later appends also
	 * appear in it.
	 */
	public TimedLine build() {
		final TimedLine msg = new TimedLine(this.type, this.text.toString(), (List<TimedSegment>)this.spans);
		return msg;
	}

	public TimedTextBuilder setType(final int n) {
		this.type = n;
		return this;
	}

	@Override
	public int length() {
		final int n = this.text.length();
		return n;
	}

	@Override
	public CharSequence subSequence(int arg0, int arg1) {
		final CharSequence charSequence = this.text.subSequence(arg0, arg1);
		return charSequence;
	}

	@Override
	public String toString() {
		final String s = this.text.toString();
		return s;
	}
}
