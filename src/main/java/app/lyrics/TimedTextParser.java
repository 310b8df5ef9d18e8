/*
 * Converts lyric data between several formats and TimedLine. parseJson walks a JSON object of
 * lines and words through a right-to-left TimedTextBuilder. parseBinary and parseXml turn
 * timestamped lines, from LyricsParser or from XML events, into segments for the lines and the
 * separators between them. parsePlainText gives an untimed line. formatSpans and parseSpans store
 * segment lists as compact hex strings, and toJson writes the JSON shape that parseJsonObject
 * reads.
 */
package app.lyrics;

import com.valvotia.internal.data.TimedTextFactoryException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParserException;

import gesture.CursorChecks;
import gesture.IntParsing;
import app.lyrics.TimedLine.TimedSegment;
import parser.ResponseParser;

public abstract class TimedTextParser {

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
			'e', 'f' };

	/**
	 * Reads groups of four values in the format formatSpans writes. At the first unreadable value
	 * it returns the complete groups so far and drops the partial one.
	 */
	public static List<TimedSegment> parseSpans(final String string) {
		if (CursorChecks.isNullOrEmpty(string)) {
			return Collections.emptyList();
		}
		final int length = string.length();
		final List<TimedSegment> list = new ArrayList<TimedSegment>();
		int n = 0;
		while (n < length) {
			int[] readHexValue = readHexValue(string, n);
			if (readHexValue[0] < 0) {
				return list;
			}
			final int n2 = readHexValue[0];
			readHexValue = readHexValue(string, readHexValue[1]);
			if (readHexValue[0] < 0) {
				return list;
			}
			final int n3 = readHexValue[0];
			readHexValue = readHexValue(string, readHexValue[1]);
			if (readHexValue[0] < 0) {
				return list;
			}
			final int n4 = readHexValue[0];
			readHexValue = readHexValue(string, readHexValue[1]);
			if (readHexValue[0] < 0) {
				return list;
			}
			final int n5 = readHexValue[0];
			n = readHexValue[1];
			list.add(new TimedSegment(n2, n3, n4, n5));
		}
		return list;
	}

	/**
	 * Example: (0,5,100,250) becomes "0;5;46;af;", since 100 is 0x64 and 250 is 0xFA, each written
	 * low digit first.
	 */
	public static String formatSpans(final List<TimedSegment> spans) {
		if (CursorChecks.isNullOrEmptyList(spans)) {
			return "";
		}
		final StringBuilder sb = new StringBuilder();
		for (final TimedSegment segment : spans) {
			appendHex(sb, segment.startIndex);
			appendHex(sb, segment.endIndex);
			appendHex(sb, segment.startTime);
			appendHex(sb, segment.endTime);
		}
		return sb.toString();
	}

	// writes the value as hex digits, least significant first, followed by ';'
	private static void appendHex(final StringBuilder sb, final int value) {
		// Zero needs its own case because the digit loop below writes nothing for it.
		if (value == 0) {
			sb.append("0;");
		} else if (value > 0) {
			int val = value;
			while (val != 0) {
				final int digit = val & 0xF;
				val >>>= 4;
				sb.append(HEX_DIGITS[digit]);
			}
			sb.append(";");
		}
	}

	public static TimedLine parseJson(final String string) throws TimedTextFactoryException, JSONException {
		return parseJson(string, 0);
	}

	/**
	 * Null gives null and an empty string gives EMPTY; a top-level value that is not a JSON object
	 * is rejected.
	 */
	public static TimedLine parseJson(final String string, int endTime)
			throws TimedTextFactoryException, JSONException {
		if (CursorChecks.isNull(string)) {
			return null;
		}
		if (string.isEmpty()) {
			return TimedLine.EMPTY;
		}
		final Object value = new JSONTokener(string).nextValue();
		if (!(value instanceof JSONObject)) {
			throw new TimedTextFactoryException("invalid data");
		}
		final JSONObject jsonObject = (JSONObject) value;
		return parseJsonObject(jsonObject, endTime);
	}

	/**
	 * Reads {"type":n,"lines":[{"time":t,"words":[{"string":s,"start":a,"end":b}]}]}; non-object
	 * entries are skipped, and missing numbers read as 0. Right-to-left mode keeps word times as
	 * given instead of raising them to the previous end.
	 */
	public static TimedLine parseJsonObject(final JSONObject object, int defaultEndTime) throws TimedTextFactoryException {
		if (object == null) {
			return null;
		}
		if (object.length() == 0)
			return TimedLine.EMPTY;
		try {
			final TimedTextBuilder builder = new TimedTextBuilder().toggleRightToLeft();
			builder.setType(object.optInt("type", 0));
			final JSONArray JSONArrayLyrics = object.optJSONArray("lines");
			if (CursorChecks.isNotNull(JSONArrayLyrics)) {
				final int length = JSONArrayLyrics.length();
				for (int i = 0; i < length; ++i) {
					final JSONObject line = JSONArrayLyrics.optJSONObject(i);
					if (CursorChecks.isNotNull(line)) {
						final JSONArray jwords = line.optJSONArray("words");
						if (CursorChecks.isNotNull(jwords)) {
							final int iWordCount = jwords.length();
							// classic word encoding (one item)
							final boolean singleItemClassic = iWordCount == 1;
							final JSONObject classicWord = singleItemClassic ? jwords.optJSONObject(0) : null;
							// A one-word line that has a start or end key is timed word by word
							// instead.
							final boolean classicMode = singleItemClassic && classicWord != null
									&& !classicWord.has("start") && !classicWord.has("end");
							if (classicMode) {
								// classic: set the time for the word when the
								// line starts
								final int startTime = line.optInt("time");
								// if it is not the last line, use the next
								// line's startTime
								int endTime;
								// Example: lines timed 1000, 4000 and 9000 span 1000 to 4000, 4000
								// to 9000, then 9000 to defaultEndTime, or to 0 if that is
								// negative.
								if (i < length - 1) {
									final JSONObject nextLine = JSONArrayLyrics.optJSONObject(i + 1);
									endTime = nextLine != null ? nextLine.optInt("time") : 0;
								} else {
									endTime = Math.max(0, defaultEndTime);
								}
								final String content = jwords.getJSONObject(0).optString("string");
								builder.append(content, startTime, endTime);
							} else {
								for (int j = 0; j < iWordCount; ++j) {
									final JSONObject wordObject = jwords.optJSONObject(j);
									if (CursorChecks.isNotNull(wordObject)) {
										final String s4 = wordObject.optString("string");
										final int startTime2 = wordObject.optInt("start");
										final int endTime2 = wordObject.optInt("end");
										builder.append(s4, startTime2, endTime2);
									}
								}
							}
						}
					}
					// append a reserved string for new line if it is not the
					// last line
					if (i != length - 1) {
						// No separator is added before the first segment exists; the separator's
						// start and end both equal the previous segment's end.
						final TimedSegment lastSpan = builder.getLastSpan();
						if (CursorChecks.isNotNull(lastSpan)) {
							final String reservedString = IntParsing.LINE_BREAK;
							final int referenceTime = lastSpan.endTime;
							builder.append(reservedString, referenceTime, referenceTime);
						}
					}
				}
			}
			return builder.build();
		} catch (ClassCastException e) {
			throw new TimedTextFactoryException(e);
		} catch (JSONException e2) {
			throw new TimedTextFactoryException(e2);
		}
	}

	/**
	 * Reads lowercase hex digits, least significant first, up to ';' and returns the value and the
	 * index after the ';'. Any other character, or a missing ';', returns {-1, length}. Example:
	 * "46;" gives 4 + (6 << 4) = 100.
	 */
	private static int[] readHexValue(final String string, final int startIndex) {
		final int length = string.length();
		int n = 0;
		int n2 = 0;
		for (int i = startIndex; i < length; ++i) {
			int n3 = string.charAt(i);
			switch (n3) {
			case ';': {
				final int[] array = { n, i + 1 };
				return array;
			}
			default: {
				if (n3 >= 48 && n3 <= 57) {
					n3 -= 48;
				} else {
					if (n3 < 97 || n3 > 102) {
						return new int[] { -1, length };
					}
					n3 = 10 + n3 - 97;
				}
				n += (n3 << n2);
				n2 += 4;
				break;
			}
			}
		}
		return new int[] { -1, length };
	}
 
	/**
	 * Passing -1 leaves the last line open until Integer.MAX_VALUE.
	 */
	public static TimedLine parseBinary(final byte[] array) throws TimedTextFactoryException {
		return parseBinary(array, -1);
	}

	public static TimedLine parseBinary(final byte[] array, int endTime) throws TimedTextFactoryException {
		final LyricsParser lrc = new LyricsParser();
		if (lrc.getSyncData(array) != 0) {
			throw new TimedTextFactoryException("invalid data");
		}
		final String[] lyricsStrings = lrc.getLines();
		final int[] lyricsTimes = lrc.getTimestamps();
		// Lines and timestamps are paired only up to the shorter array.
		final int n = Math.min(lyricsStrings.length, lyricsTimes.length);
		final List<TimedSegment> list = new ArrayList<TimedSegment>(n);
		if (endTime < 0) {
			endTime = Integer.MAX_VALUE;
		}
		int start = 0;
		for (int i = 0; i < n; ++i) {
			final boolean lastLine = i == n - 1;
			// Arguments evaluate left to right, so startIndex takes start before += advances it.
			// Example: "ab" and "c" timed 100 and 400 give (0,2,100,400), then (2,3,400,400), then
			// (3,4,400,Integer.MAX_VALUE).
			final TimedSegment t = new TimedSegment(start, start += lyricsStrings[i].length(), lyricsTimes[i], lastLine ? endTime : lyricsTimes[i + 1]);
			list.add(t);
			if (!lastLine) {
				// Covers the one separator character between lines, matching the '\n' passed to
				// join; ++start moves past it.
				final TimedSegment ts = new TimedSegment(start, ++start, lyricsTimes[i + 1], lyricsTimes[i + 1]);
				list.add(ts);
			}
		}
		final String string = IntParsing.join('\n', lyricsStrings);
		return new TimedLine(2, string, (List<TimedSegment>)list);
	}

	public static TimedLine parsePlainText(final String replaceAll) throws TimedTextFactoryException {
		if (CursorChecks.isNull(replaceAll)) {
			throw new TimedTextFactoryException("null");
		}
		// Carriage returns are removed and no timing is kept.
		return new TimedLine(1, replaceAll.replaceAll("\\r", ""), Collections.<TimedSegment> emptyList());
	}

	/**
	 * Pull-parser, I/O and null pointer failures are all rethrown as TimedTextFactoryException.
	 */
	public static TimedLine parseXml(final String s) throws TimedTextFactoryException, JSONException {
		final XmlLyricsHandler handler = new XmlLyricsHandler();
		try {
			handler.parse(s);
		} catch (XmlPullParserException e2) {
			throw new TimedTextFactoryException((Throwable) e2);
		} catch (IOException e) {
			throw new TimedTextFactoryException((Throwable) e);
		} catch (NullPointerException cause) {
			throw new TimedTextFactoryException(cause);
		}
		return new TimedLine(3, handler.text.toString(), handler.spans);
	}

	/**
	 * A negative limit keeps empty and trailing lines as JSON lines. A line without segments
	 * becomes one word timed at the previous line's last end, or 0 for the first line. Every word
	 * carries start and end, so parseJsonObject reads the result word by word rather than in
	 * classic mode.
	 */
	public static JSONObject toJson(final TimedLine timedText) throws JSONException {
		if (timedText == null) {
			return null;
		}
		final JSONObject jData = new JSONObject();
		jData.put("type", timedText.getType());
		final JSONArray lyricsData = new JSONArray();
		final TimedLine[] paragraphs = timedText.split("\n", -1);
		final int paragraphCount = paragraphs.length;
		for (int i = 0; i < paragraphCount; ++i) {
			final TimedLine lyricsLine = paragraphs[i];
			final JSONObject jLine = new JSONObject();
			final JSONArray jWords = new JSONArray();
			final List<TimedSegment> karaokeList = lyricsLine.getSpans();
			final boolean lineIsEmpty = karaokeList.isEmpty();
			if (lineIsEmpty) {
				// no timing info
				final JSONObject jWord = new JSONObject();
				int localStart = 0;
				// get end of last segment
				if (i > 0) {
					final JSONObject jPrevLine = lyricsData.getJSONObject(i - 1);
					final JSONArray jPrevWords = jPrevLine.getJSONArray("words");
					final JSONObject prevLastWord = jPrevWords.getJSONObject(jPrevWords.length() - 1);
					localStart = prevLastWord.getInt("end");
				}
				final String Str = lyricsLine.toString();
				jWord.put("string", Str).put("start", localStart).put("end", localStart);
				jWords.put(jWord);
			} else {
				// iterate spans of this line
				for (final TimedSegment segment : karaokeList) {
					final JSONObject jWord = new JSONObject();
					// Segment indices are used against the split piece's own text.
					final String Str = lyricsLine.substring(segment.startIndex, segment.endIndex);
					final int localStart = segment.startTime;
					final int localEnd = segment.endTime;
					jWord.put("string", Str).put("start", localStart).put("end", localEnd);
					jWords.put(jWord);
				}
			}
			jLine.put("words", jWords);
			// jWords always holds at least one word here, from either branch.
			jLine.put("time", ((JSONObject) jWords.get(0)).getInt("start"));
			lyricsData.put(jLine);
		}
		jData.put("lines", lyricsData);
		return jData;
	}

	/**
	 * Each wordstring's text is appended to the text. Closing a word records a segment from where
	 * its wordstring began to the current end, timed by the latest starttime and endtime.
	 */
	private static class XmlLyricsHandler extends ResponseParser {
		private final StringBuilder text;
		private final List<TimedSegment> spans;
		private int lineCount = 0;
		private int lineIndex = 0;
		private int wordStart = 0;
		private int wordEnd = 0;
		private int startTime = 0;
		private int endTime = 0;

		XmlLyricsHandler() {
			this.text = new StringBuilder();
			this.spans = new ArrayList<TimedSegment>();
			this.lineCount = 0;
			this.lineIndex = 0;
			this.wordStart = 0;
			this.wordEnd = 0;
			this.startTime = 0;
			this.endTime = 0;
		}

		@Override
		protected boolean onElementEnd(final String s) {
			if ("line".equals(s)) {
				// Between lines, counted against linenum, a '\n' segment is added with zero length
				// at the last endTime. Without linenum, lineCount stays 0 and no separators are
				// added.
				if (this.lineIndex < this.lineCount - 1) {
					this.wordStart = this.text.length();
					this.text.append('\n');
					this.wordEnd = this.text.length();
					this.startTime = this.endTime;
					this.addSpan();
				}
				++this.lineIndex;
				return true;
			}
			if ("word".equals(s)) {
				this.wordEnd = this.text.length();
				this.addSpan();
				return true;
			}
			return false;
		}

		@Override
		protected boolean onElementStart(final String s) {
			if ("wordstring".equals(s)) {
				this.wordStart = this.text.length();
				return true;
			}
			return false;
		}

		@Override
		protected boolean onElementText(final String tag, final String value) {
			if ("starttime".equals(tag)) {
				this.startTime = IntParsing.parseInt(value);
				return true;
			}
			if ("endtime".equals(tag)) {
				this.endTime = IntParsing.parseInt(value);
				return true;
			}
			if ("wordstring".equals(tag)) {
				this.text.append(value);
				return true;
			}
			if ("linenum".equals(tag)) {
				this.lineCount = IntParsing.parseInt(value);
				return true;
			}
			return false;
		}

		private void addSpan() {
			final TimedSegment segment = new TimedSegment(this.wordStart, this.wordEnd, this.startTime, this.endTime);
			this.spans.add(segment);
		}
	}
}
