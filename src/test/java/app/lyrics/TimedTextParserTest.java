/*
 * Checks the three lyrics parsers against small inputs by comparing each result's text, its type
 * code and its list of timed segments, where each segment holds a start and end character offset
 * and a start and end time in milliseconds.
 */
package app.lyrics;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.lyrics.LyricsLibrary;

/** The three lyrics formats the server sends: plain, line-synced (binary) and word-synced (XML). */
@RunWith(RobolectricTestRunner.class)
public class TimedTextParserTest {
    @Test
    public void plainTextHasNoTiming() throws Exception {
        // CRLF line breaks come out as LF, and plain text is type 1 with no segments.
        TimedLine text = TimedTextParser.parsePlainText("Quiet rooms\r\nopen doors");
        assertEquals("Quiet rooms\nopen doors", text.toString());
        assertEquals(1, text.getType());
        assertEquals(Collections.emptyList(), text.getSpans());
    }

    @Test
    public void lineSyncedLinesRunToTheNextLine() throws Exception {
        // Traced: "ab" starts at 1500 ms and ends at the next line's 3000 ms, the newline at
        // offset 2 is a zero-length span at 3000, and the last line "c" runs to Integer.MAX_VALUE.
        TimedLine text = TimedTextParser.parseBinary(LyricsLibrary.lineSynced("[00:01.50]ab\n[00:03.00]c\n"));
        assertEquals("ab\nc", text.toString());
        assertEquals(2, text.getType());
        assertEquals(Arrays.asList(
                new TimedLine.TimedSegment(0, 2, 1500, 3000),
                new TimedLine.TimedSegment(2, 3, 3000, 3000),
                new TimedLine.TimedSegment(3, 4, 3000, Integer.MAX_VALUE)), text.getSpans());
    }

    @Test
    public void wordSyncedWordsKeepTheirTimes() throws Exception {
        // The newline between lines gets a zero-length span at the previous word's end (900 ms),
        // and the trailing space stays in the "ab " segment, offsets 0 to 3.
        TimedLine text = TimedTextParser.parseXml("<lyrics><linenum>2</linenum>"
                + "<line><word><wordstring>ab </wordstring><starttime>100</starttime><endtime>400</endtime></word>"
                + "<word><wordstring>c</wordstring><starttime>400</starttime><endtime>900</endtime></word></line>"
                + "<line><word><wordstring>d</wordstring><starttime>1000</starttime><endtime>1500</endtime></word></line>"
                + "</lyrics>");
        assertEquals("ab c\nd", text.toString());
        assertEquals(3, text.getType());
        assertEquals(Arrays.asList(
                new TimedLine.TimedSegment(0, 3, 100, 400),
                new TimedLine.TimedSegment(3, 4, 400, 900),
                new TimedLine.TimedSegment(4, 5, 900, 900),
                new TimedLine.TimedSegment(5, 6, 1000, 1500)), text.getSpans());
    }
}
