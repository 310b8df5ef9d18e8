/*
 * Builds an AlbumSearchResult from a stream of element events (start, text, end) delivered through
 * the StatusParser callbacks. Each callback first offers the field to the superclass and acts only
 * when that call returns false. A "songs" start creates the list, each "song" start opens a
 * TrackDetailsBuilder, and text events either set builder fields directly or hold raw lyrics and
 * presing strings as pending state. A "song" end parses those pending strings into timed text,
 * optionally encrypts presing data with the key, adds the built track and clears the per-song
 * state. The "songs" end stores the list with the list-level counts, name, dates and country code
 * in payload.
 */
package com.valvotia.android.sdk;

import com.valvotia.internal.data.TimedTextFactoryException;

import java.util.ArrayList;

import app.lyrics.TimedLine;
import app.lyrics.TimedTextParser;
import gesture.IntParsing;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for server responses containing a list of songs.
 * 
 */
final class SongSearchHandler extends StatusParser {
    /**
     * Password used to encrypt presing data; when it is null, presing encryption is skipped for
     * every song.
     */
    private final String key;

    /**
     * Null until a "songs" start; any song that ends before then is discarded.
     */
    private ArrayList songs = null;
    private String songName = null;
    private String date = null;
    private String startDate = null;
    private String endDate = null;
    private String countryCode = null;
    /**
     * Stays -1 when the element never arrives; -1 is also the fallback passed to
     * IntParsing.parseInt.
     */
    private int matchedCount = -1;
    private int returnedCount = -1;

    /**
     * Non-null only between a "song" start and its end; per-song text events outside that span are
     * ignored.
     */
    private TrackDetails.TrackDetailsBuilder currentSong = null;
    /**
     * Pending raw strings held until the song ends, because lyrics parsing needs the type and the
     * data together.
     */
    private String lyricsType = null;
    private String lyricsData = null;
    private String translatedLyricsData = null;
    private String romanizedLyricsData = null;
    private String presingData = null;

    SongSearchHandler(String key) {
        this.key = key;
    }

    @Override
    protected boolean onElementEnd(final String fieldName) throws TimedTextFactoryException, JSONException {
        if(super.onElementEnd(fieldName)) {
            return true;
        } else if("songs".equals(fieldName)) {
            // Uses whatever list-level fields have arrived by now; if no "songs" start was seen,
            // songs is null here.
            payload = new AlbumSearchResult(songs, matchedCount, returnedCount,
                                               songName, date, startDate, endDate, countryCode);
            return true;
        } else if("song".equals(fieldName)) {
            // A song without an open list or builder is dropped, but the per-song state below is
            // still cleared.
            if(songs != null && currentSong != null) {
                // The type chooses the parse format through SyncType.fromName; data without a
                // type, or a type without data, sets no timed lyrics.
                if(lyricsType != null && lyricsData != null) {
                    final TimedLine timedText = LyricsUtils.parseByFormat(LyricsContent.SyncType.fromName(lyricsType), lyricsData);
                    currentSong.setTimedLyrics(timedText);
                }

                // Translation and romanization use the plain parse, not the type-specific one.
                if(translatedLyricsData != null) {
                    final TimedLine timedText = LyricsUtils.parse(translatedLyricsData);
                    currentSong.setTranslation(timedText);
                }

                if(romanizedLyricsData != null) {
                    final TimedLine timedText = LyricsUtils.parse(romanizedLyricsData);
                    currentSong.setRomanization(timedText);
                }

                if(presingData != null && key != null) {
                    final JSONObject presing = new JSONObject();
                    try {
                        // The timed-lyrics step above runs before this, so lyrics parsed for this
                        // song are already on the builder.
                        final TimedLine lyricsSegment = currentSong.getTimedLyrics();
                        // This local lyricsData is a JSONObject that hides the String field of the
                        // same name inside this block, which is why the next line uses
                        // this.presingData.
                        final JSONObject lyricsData = lyricsSegment == null ? null : TimedTextParser.toJson(lyricsSegment);
                        final JSONObject presingLyrics = this.presingData == null ? null : new JSONObject(this.presingData);
                        final JSONObject phoneticData = presingLyrics == null ? null : presingLyrics.optJSONObject("phoneticData");
                        final JSONObject rubyData = presingLyrics == null ? null : presingLyrics.optJSONObject("rubyData");
                        // In org.json, put with a null value removes the key, so parts that are
                        // missing are simply absent from the object.
                        presing.put("lyricsData", lyricsData).put("phoneticData", phoneticData).put("rubyData", rubyData);
                    } catch (JSONException e) {
                        Logger.warnThrowable(e, e.getMessage());
                    }

                    try {
                        // If encryption fails, the failure is logged and the song is still added,
                        // without encrypted presing data.
                        currentSong.setEncryptedPresingData(AesPasswordCrypto.encrypt(presing.toString(), key.toCharArray()));
                    } catch (SdkException e) {
                        Logger.warnThrowable(e, e.getMessage());
                    }
                }

                songs.add(currentSong.build());
            }
            // Resetting here keeps one song's lyrics, translation or presing data from leaking
            // into the next song.
            currentSong = null;
            lyricsType = null;
            lyricsData = null;
            translatedLyricsData = null;
            romanizedLyricsData = null;
            presingData = null;
            return true;
        }

        // False tells the caller this element end was not handled.
        return false;
    }

    @Override
    protected boolean onElementStart(final String fieldName) {
        if(super.onElementStart(fieldName)) {
            return true;
        }

        // A second "songs" start replaces the list and drops the songs collected so far; this
        // branch does not return true, so the start is reported as unhandled.
        if("songs".equals(fieldName)) {
            songs = new ArrayList();
        }
        if("song".equals(fieldName)) {
            currentSong = new TrackDetails.TrackDetailsBuilder();
            return true;
        }

        return false;
    }

    @Override
    protected boolean onElementText(final String fieldName, final String value) {
        if(super.onElementText(fieldName, value)) {
            return true;
        } else if("name".equals(fieldName)) {
            songName = value;
        } else if("date".equals(fieldName)) {
            date = value;
        } else if("matchedCount".equals(fieldName)) {
            matchedCount = IntParsing.parseInt(value, -1);
        } else if("returnedCount".equals(fieldName)) {
            returnedCount = IntParsing.parseInt(value, -1);
        } else if("startDate".equals(fieldName)) {
            startDate = value;
        } else if("endDate".equals(fieldName)) {
            endDate = value;
        } else if("countryCode".equals(fieldName)) {
            countryCode = value;
        }

        else if("order".equals(fieldName)) {
            if(currentSong != null) currentSong.setTrackNumber(IntParsing.parseInt(value, -1));
        }
        else if("lyricsId".equals(fieldName)) {
            if(currentSong != null) currentSong.setLyricsId(value);
        }
        else if("title".equals(fieldName)) {
            if(currentSong != null) currentSong.setTitle(value);
        }
        else if("artistId".equals(fieldName)) {
            if(currentSong != null) currentSong.setArtistId(value);
        }
        else if("artist".equals(fieldName)) {
            if(currentSong != null) currentSong.setArtistName(value);
        }
        else if("album".equals(fieldName)) {
            if(currentSong != null) currentSong.setAlbumName(value);
        }
        else if("writer".equals(fieldName)) {
            if(currentSong != null) currentSong.setLyricist(value);
        }
        else if("composer".equals(fieldName)) {
            if(currentSong != null) currentSong.setComposer(value);
        }
        else if("releaseDate".equals(fieldName)) {
            if(currentSong != null) currentSong.setReleaseDate(value);
        }
        else if("jancode".equals(fieldName)) {
            if(currentSong != null) currentSong.setJancode(value);
        }
        else if("isrc".equals(fieldName)) {
            if(currentSong != null) currentSong.setIsrc(value);
        }
        else if("isOfficial".equals(fieldName)) {
            if(currentSong != null) currentSong.setIsOfficial(value);
        }
        else if("postUserId".equals(fieldName)) {
            if(currentSong != null) currentSong.setPostUserId(value);
        }
        else if("postUserName".equals(fieldName)) {
            if(currentSong != null) currentSong.setPostUserName(value);
        }
        else if("uploadDate".equals(fieldName)) {
            if(currentSong != null) currentSong.setUploadDate(value);
        }
        else if("copyright".equals(fieldName)) {
            if(currentSong != null) currentSong.setCopyright(value);
        }
        else if("kashiMesse".equals(fieldName)) {
            if(currentSong != null) currentSong.setKashiMesse(value);
        }
        else if("availableLyricsType".equals(fieldName)) {
            if(currentSong != null) currentSong.setAvailableLyricsType(value);
        }
        else if("prefferedLyricsType".equals(fieldName)) {
            if(currentSong != null) currentSong.setPreferredLyricsType(value);
        }
        else if("lyricsType".equals(fieldName)) {
            // The type is kept both as pending state for parsing at song end and on the builder,
            // each only while a song is open.
            if(currentSong != null) lyricsType = value; if(currentSong != null) currentSong.setLyricsType(value);
        }
        else if("duration".equals(fieldName)) {
            // Duration is parsed as a long with -1 as the fallback.
            if(currentSong != null) currentSong.setDurationMillis(IntParsing.parseLong(value, -1L));
        }
        else if("viewCount".equals(fieldName)) {
            if(currentSong != null) currentSong.setViewCount(IntParsing.parseInt(value, -1));
        }
        else if("presingData".equals(fieldName)) {
            // These pending values are stored even with no song open and are cleared only at a
            // song end, so one that arrives before a "song" start is applied to that song.
            presingData = value;
        }
        else if("isPresing".equals(fieldName)) {
            if(currentSong != null) currentSong.setIsPresing(value);
        }

        else if("lyricsData".equals(fieldName)) {
            lyricsData = value;
        }
        else if("translatedLyricsData".equals(fieldName)) {
            translatedLyricsData = value;
        }
        else if("romanizedLyricsData".equals(fieldName)) {
            romanizedLyricsData = value;
        }
        else if("thumbnailUrl".equals(fieldName)) {
            if(currentSong != null) currentSong.setThumbnailUrl(value);
        }
        else if("imageUrl".equals(fieldName)) {
            if(currentSong != null) currentSong.setCoverUrl(value);
        }
        else if("affiliateUrl".equals(fieldName)) {
            if(currentSong != null) currentSong.setAffiliateUrl(value);
        }
        else if("lfId".equals(fieldName)) {
            if(currentSong != null) currentSong.setLfId(value);
        }
        else if("lfWriter".equals(fieldName)) {
            if(currentSong != null) currentSong.setLfWriter(value);
        }
        else if("lfPublisher".equals(fieldName)) {
            if(currentSong != null) currentSong.setLfPublisher(value);
        }
        else if("lfTerritory".equals(fieldName)) {
            if(currentSong != null) currentSong.setLfTerritory(value);
        }
        else if("lfLicenseString".equals(fieldName)) {
            if(currentSong != null) currentSong.setLfLicenseString(value);
        }
        else if("lfShowRights".equals(fieldName)) {
            if(currentSong != null) currentSong.setLfShowRights(value);
        }
        else {
            // Unknown names return false; every matched name returns true below, even when it was
            // ignored because no song was open.
            return false;
        }

        return true;
    }
}
