/*
 * Holds one track's lyrics split into lines, with an optional translation and romanization kept
 * beside the original in an EnumMap. create builds it from TrackDetails and drops any companion
 * track whose line count differs, so a line index is valid in every kept track. Line count, sync
 * type and line time ranges are all read from the original track, with fallbacks when it is
 * absent.
 */
package com.valvotia.android.sdk;

import app.lyrics.TimedLine;

import gesture.IntParsing;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class LyricsContent
{
    /**
     * When built by create, always contains ORIGINAL.
     */
    private final Map tracks;
    private final TrackDetails source;
    private static final LyricsType[] displayOrder;
    
    private LyricsContent(final TrackDetails source_, final Map tracks_) {
        this.source = source_;
        this.tracks = tracks_;
    }
    
    public int getLineCount() {
        final LyricsTrack track = this.getTrack(LyricsType.ORIGINAL);
        return (track == null) ? 0 : track.lines.length;
    }
    
    public SyncType getSyncType() {
        final LyricsTrack track = this.getTrack(LyricsType.ORIGINAL);
        return (track == null) ? SyncType.UNSPECIFIED : track.type;
    }
    
    public boolean hasTrack(final LyricsType lyricsType) {
        return this.tracks.containsKey(lyricsType);
    }
    
    public TrackDetails getSource() {
        return this.source;
    }
    
    // Translation and romanization are only kept when their line count matches the original.
    static LyricsContent create(final TrackDetails trackDetails) {
        // Null here means there is no usable original, either because its segment is null or
        // because its type code is unknown, and then there is no content at all.
        final LyricsTrack originalTrack = LyricsTrack.fromLines(trackDetails.timedLyrics);
        if (originalTrack == null) {
            return null;
        }
        final EnumMap<LyricsType, LyricsTrack> enumMap = new EnumMap<LyricsType, LyricsTrack>(LyricsType.class);
        enumMap.put(LyricsType.ORIGINAL, originalTrack);
        final LyricsTrack translationTrack = LyricsTrack.fromLines(trackDetails.translation);
        // A mismatched track is dropped and reported only at debug level. For example, 12
        // translated lines against 10 original ones leaves the translation out.
        if (translationTrack != null && translationTrack.lines.length == originalTrack.lines.length) {
            enumMap.put(LyricsType.TRANSLATION, translationTrack);
        }
        if (translationTrack != null && translationTrack.lines.length != originalTrack.lines.length) {
            Logger.debug("translation has %d lines but the original has %d lines", Logger.packArgs(translationTrack.lines.length, originalTrack.lines.length));
        }
        final LyricsTrack romanizationTrack = LyricsTrack.fromLines(trackDetails.romanization);
        if (romanizationTrack != null && romanizationTrack.lines.length == originalTrack.lines.length) {
            enumMap.put(LyricsType.ROMANIZATION, romanizationTrack);
        }
        if (romanizationTrack != null && romanizationTrack.lines.length != originalTrack.lines.length) {
            Logger.debug("romanization has %d lines but the original has %d lines", Logger.packArgs(romanizationTrack.lines.length, originalTrack.lines.length));
        }
        return new LyricsContent(trackDetails, enumMap);
    }
    
    static {
        // Romanization goes above the original and the translation below it.
        displayOrder = new LyricsType[] { LyricsType.ROMANIZATION, LyricsType.ORIGINAL, LyricsType.TRANSLATION };
    }
    
    static List getDisplayOrder() {
        // Each call returns a new read-only view over the shared array, so callers cannot reorder
        // it.
        return Collections.unmodifiableList(Arrays.asList(LyricsContent.displayOrder));
    }
    
    LyricsTrack getTrack(final LyricsType lyricsType) {
        return (LyricsTrack)this.tracks.get(lyricsType);
    }
    
    IntPair getLineTimeRange(final int lineIndex) {
        final LyricsTrack track = this.getTrack(LyricsType.ORIGINAL);
        // Null for a missing original, a negative index, or an index at or past the line count.
        return (track == null || lineIndex < 0 || track.lines.length <= lineIndex) ? null : IntPair.fromBounds(track.lines[lineIndex]);
    }
    
    public enum SyncType
    {
        /**
         * Each constant holds its numeric code, whether it is timed, and a step in milliseconds
         * that is -1 for the untimed types.
         */
        UNSPECIFIED(-1, false, -1L), 
        TEXT(1, false, -1L), 
        LINE(2, true, 100L), 
        WORD(3, true, 10L);
        
        public final boolean timed;
        public final int value;
        final long stepMillis;
        
        public static SyncType fromName(final String s) {
            // Text that does not parse becomes -1 and so UNSPECIFIED; for example "2" gives LINE.
            return fromCode(IntParsing.parseInt(s, -1));
        }
        
        private SyncType(final int value, final boolean timed, final long stepMillis) {
            this.value = value;
            this.timed = timed;
            this.stepMillis = stepMillis;
        }
        
        public static SyncType fromCode(final int code) {
            SyncType syncType = null;
            // Codes 1 to 3 map to TEXT, LINE and WORD, and any other code, including -1, gives
            // UNSPECIFIED.
            switch (code) {
                case 1: {
                    syncType = SyncType.TEXT;
                    break;
                }
                case 2: {
                    syncType = SyncType.LINE;
                    break;
                }
                case 3: {
                    syncType = SyncType.WORD;
                    break;
                }
                default: {
                    syncType = SyncType.UNSPECIFIED;
                    break;
                }
            }
            return syncType;
        }
    }
    
    static final class LyricsTrack
    {
        final int offset;
        final SyncType type;
        final TimedLine[] lines;
        final boolean untimed;
        
        static LyricsTrack fromLines(final TimedLine segment) {
            if (segment == null) {
                return null;
            }
            final SyncType fromCode = SyncType.fromCode(segment.getType());
            // An unknown type code gives null, so that track is treated as absent.
            return fromCode.equals(SyncType.UNSPECIFIED) ? null : new LyricsTrack(fromCode, segment.split(IntParsing.LINE_BREAK, -1), LyricsUtils.isUntimed(segment), LyricsUtils.findTrailingNewline(segment));
        }
        
        LyricsTrack(final SyncType syncType_, final TimedLine[] lines_, final boolean untimed_, final int offset_) {
            this.type = syncType_;
            this.lines = lines_;
            this.untimed = untimed_;
            this.offset = offset_;
        }
    }
    
    public enum LyricsType
    {
        ORIGINAL, 
        TRANSLATION, 
        ROMANIZATION;
    }
}
