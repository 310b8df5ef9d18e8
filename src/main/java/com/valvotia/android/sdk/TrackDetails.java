package com.valvotia.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.valvotia.android.sdk.LyricSegment;
import com.valvotia.android.sdk.LyricsCodec;

/**
 * Immutable record of one track's metadata plus up to three optional lyric variants. It is built
 * through TrackDetailsBuilder or rebuilt from a Parcel. Every field appears in several places: the
 * full constructor, the Parcel constructor, writeToParcel, equals, hashCode, and the builder (its
 * field, the copy constructor and a setter). A field added to some of these and not the others
 * breaks Parcel round trips, equality or copying.
 */
public final class TrackDetails implements Parcelable {
    /**
     * Parcelable factory. It delegates to the private Parcel constructor, which reads values back
     * in exactly the order writeToParcel wrote them.
     */
    public static final Creator<TrackDetails> CREATOR = new Creator<TrackDetails>() {
        @Override
        public TrackDetails createFromParcel(Parcel source) {
            return new TrackDetails(source);
        }

        @Override
        public TrackDetails[] newArray(int size) {
            // Only allocates the array; every slot starts null.
            return new TrackDetails[size];
        }
    };

    /**
     * The write order is the whole wire format. The Parcel constructor reads the same sequence
     * back with no field names or length prefixes. Reordering, inserting or dropping a single
     * write shifts every later read onto the wrong value. Null strings are carried by writeString
     * itself, so string fields need no separate marker.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.songId);
        dest.writeString(this.title);
        dest.writeString(this.artistName);
        dest.writeString(this.albumName);
        dest.writeString(this.composer);
        dest.writeString(this.lyricist);
        dest.writeString(this.arranger);
        dest.writeString(this.producer);
        dest.writeString(this.label);
        dest.writeString(this.copyright);
        dest.writeString(this.isrc);
        dest.writeString(this.genre);
        dest.writeString(this.language);
        dest.writeString(this.country);
        dest.writeString(this.publisher);
        dest.writeString(this.coverUrl);
        dest.writeString(this.lyricsUrl);
        dest.writeString(this.thumbnailUrl);
        dest.writeString(this.webUrl);
        dest.writeString(this.shareUrl);
        // durationMillis is the only long in the sequence. Writing or reading it with a different
        // width would misalign everything after it.
        dest.writeLong(this.durationMillis);
        dest.writeInt(this.trackNumber);
        dest.writeString(this.year);
        dest.writeString(this.status);
        // Each of the three LyricSegment fields starts with a presence byte. 0 means null and
        // nothing follows. 1 is followed by the id, the toString() text and the encoded segment
        // list. The reader only tests for 0, so any other byte counts as present.
        if (this.timedLyrics == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.timedLyrics.getId());
            // The reader passes this string straight back as the second LyricSegment constructor
            // argument. A round trip therefore depends on toString() yielding what that argument
            // expects.
            dest.writeString(this.timedLyrics.toString());
            // The segment list travels as a single string. LyricsCodec.encode produces it here,
            // and LyricsCodec.decode restores it on the reading side.
            dest.writeString(LyricsCodec.encode(this.timedLyrics.getSegments()));
        }

        if (this.translation == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.translation.getId());
            dest.writeString(this.translation.toString());
            dest.writeString(LyricsCodec.encode(this.translation.getSegments()));
        }

        if (this.romanization == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.romanization.getId());
            dest.writeString(this.romanization.toString());
            dest.writeString(LyricsCodec.encode(this.romanization.getSegments()));
        }

        // These trailing strings come after the three optional lyric blocks. If a block writes a
        // different number of values than its reader consumes, all of them are read wrong.
        dest.writeString(this.credits);
        dest.writeString(this.notes);
        dest.writeString(this.tags);
        dest.writeString(this.keywords);
        dest.writeString(this.description);
        dest.writeString(this.copyrightNotice);
        dest.writeString(this.license);
        dest.writeString(this.source);
        dest.writeString(this.attribution);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Package-private; code outside the package goes through TrackDetailsBuilder. Arguments are
     * stored exactly as given: no null checks, defaults or copies of the LyricSegment objects.
     */
    TrackDetails(int songId,
                 String title,
                 String artistName,
                 String albumName,
                 String composer,
                 String lyricist,
                 String arranger,
                 String producer,
                 String label,
                 String copyright,
                 String isrc,
                 String genre,
                 String language,
                 String country,
                 String publisher,
                 String coverUrl,
                 String lyricsUrl,
                 String thumbnailUrl,
                 String webUrl,
                 String shareUrl,
                 long durationMillis,
                 int trackNumber,
                 String year,
                 String status,
                 LyricSegment timedLyrics,
                 LyricSegment translation,
                 LyricSegment romanization,
                 String credits,
                 String notes,
                 String tags,
                 String keywords,
                 String description,
                 String copyrightNotice,
                 String license,
                 String source,
                 String attribution) {
        this.songId = songId;
        this.title = title;
        this.artistName = artistName;
        this.albumName = albumName;

        this.composer = composer;
        this.lyricist = lyricist;
        this.arranger = arranger;
        this.producer = producer;
        this.label = label;
        this.copyright = copyright;
        this.isrc = isrc;
        this.genre = genre;
        this.language = language;
        this.country = country;
        this.publisher = publisher;

        this.coverUrl = coverUrl;
        this.lyricsUrl = lyricsUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.webUrl = webUrl;
        this.shareUrl = shareUrl;
        this.durationMillis = durationMillis;
        this.trackNumber = trackNumber;
        this.year = year;
        this.status = status;

        this.timedLyrics = timedLyrics;
        this.translation = translation;
        this.romanization = romanization;

        this.credits = credits;
        this.notes = notes;
        this.tags = tags;
        this.keywords = keywords;
        this.description = description;

        this.copyrightNotice = copyrightNotice;
        this.license = license;
        this.source = source;
        this.attribution = attribution;
    }

    /**
     * Used only by build(). A number the builder never set arrives as 0, and every other unset
     * value arrives as null.
     */
    private TrackDetails(TrackDetails.TrackDetailsBuilder builder) {
        this(builder.songId,
                builder.title,
                builder.artistName,
                builder.albumName,
                builder.composer,
                builder.lyricist,
                builder.arranger,
                builder.producer,
                builder.label,
                builder.copyright,
                builder.isrc,
                builder.genre,
                builder.language,
                builder.country,
                builder.publisher,
                builder.coverUrl,
                builder.lyricsUrl,
                builder.thumbnailUrl,
                builder.webUrl,
                builder.shareUrl,
                builder.durationMillis,
                builder.trackNumber,
                builder.year,
                builder.status,
                builder.timedLyrics,
                builder.translation,
                builder.romanization,
                builder.credits,
                builder.notes,
                builder.tags,
                builder.keywords,
                builder.description,
                builder.copyrightNotice,
                builder.license,
                builder.source,
                builder.attribution);
    }

    /**
     * Mirror of writeToParcel. Each read must sit at the same position as its matching write, and
     * the read method must match the write method (writeLong to readLong, and so on).
     */
    private TrackDetails(Parcel dest) {
        this.songId = dest.readInt();
        this.title = dest.readString();
        this.artistName = dest.readString();
        this.albumName = dest.readString();

        this.composer = dest.readString();
        this.lyricist = dest.readString();
        this.arranger = dest.readString();
        this.producer = dest.readString();
        this.label = dest.readString();
        this.copyright = dest.readString();
        this.isrc = dest.readString();
        this.genre = dest.readString();
        this.language = dest.readString();
        this.country = dest.readString();
        this.publisher = dest.readString();

        this.coverUrl = dest.readString();
        this.lyricsUrl = dest.readString();
        this.thumbnailUrl = dest.readString();
        this.webUrl = dest.readString();
        this.shareUrl = dest.readString();
        this.durationMillis = dest.readLong();
        this.trackNumber = dest.readInt();
        this.year = dest.readString();
        this.status = dest.readString();

        // A 0 byte means the segment was null when written, and no further values belong to it.
        if (dest.readByte() == 0) {
            this.timedLyrics = null;
        } else {
            // Java evaluates arguments left to right, so readInt and the two readString calls
            // consume id, text and encoded segments in the order they were written.
            this.timedLyrics = new LyricSegment(dest.readInt(), dest.readString(), LyricsCodec.decode(dest.readString()));
        }

        if (dest.readByte() == 0) {
            this.translation = null;
        } else {
            this.translation = new LyricSegment(dest.readInt(), dest.readString(), LyricsCodec.decode(dest.readString()));
        }

        if (dest.readByte() == 0) {
            this.romanization = null;
        } else {
            this.romanization = new LyricSegment(dest.readInt(), dest.readString(), LyricsCodec.decode(dest.readString()));
        }

        this.credits = dest.readString();
        this.notes = dest.readString();
        this.tags = dest.readString();
        this.keywords = dest.readString();
        this.description = dest.readString();
        this.copyrightNotice = dest.readString();
        this.license = dest.readString();
        this.source = dest.readString();
        this.attribution = dest.readString();
    }

    /**
     * Value equality over every field, where null equals only null. It must stay in step with
     * hashCode: a field compared here has to be hashed there, or equal objects could hash
     * differently.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // An instanceof check is enough because the class is final, so no subclass can make the
        // comparison asymmetric.
        if (!(o instanceof TrackDetails)) return false;
        final TrackDetails other = (TrackDetails)o;
        if (this.songId != other.songId) return false;
        if (!(this.title == null ? other.title == null : this.title.equals(other.title))) return false;
        if (!(this.artistName == null ? other.artistName == null : this.artistName.equals(other.artistName)))
            return false;
        if (!(this.albumName == null ? other.albumName == null : this.albumName.equals(other.albumName)))
            return false;
        if (!(this.composer == null ? other.composer == null : this.composer.equals(other.composer)))
            return false;
        if (!(this.lyricist == null ? other.lyricist == null : this.lyricist.equals(other.lyricist)))
            return false;
        if (!(this.arranger == null ? other.arranger == null : this.arranger.equals(other.arranger)))
            return false;
        if (!(this.producer == null ? other.producer == null : this.producer.equals(other.producer)))
            return false;
        if (!(this.label == null ? other.label == null : this.label.equals(other.label))) return false;
        if (!(this.copyright == null ? other.copyright == null : this.copyright.equals(other.copyright)))
            return false;
        if (!(this.isrc == null ? other.isrc == null : this.isrc.equals(other.isrc))) return false;
        if (!(this.genre == null ? other.genre == null : this.genre.equals(other.genre))) return false;
        if (!(this.language == null ? other.language == null : this.language.equals(other.language)))
            return false;
        if (!(this.country == null ? other.country == null : this.country.equals(other.country))) return false;
        if (!(this.publisher == null ? other.publisher == null : this.publisher.equals(other.publisher)))
            return false;
        if (!(this.coverUrl == null ? other.coverUrl == null : this.coverUrl.equals(other.coverUrl)))
            return false;
        if (!(this.lyricsUrl == null ? other.lyricsUrl == null : this.lyricsUrl.equals(other.lyricsUrl)))
            return false;
        if (!(this.thumbnailUrl == null ? other.thumbnailUrl == null : this.thumbnailUrl.equals(other.thumbnailUrl)))
            return false;
        if (!(this.webUrl == null ? other.webUrl == null : this.webUrl.equals(other.webUrl))) return false;
        if (!(this.shareUrl == null ? other.shareUrl == null : this.shareUrl.equals(other.shareUrl)))
            return false;
        // durationMillis is compared as a full 64-bit value.
        if (this.durationMillis != other.durationMillis) return false;
        if (this.trackNumber != other.trackNumber) return false;
        if (!(this.year == null ? other.year == null : this.year.equals(other.year))) return false;
        if (!(this.status == null ? other.status == null : this.status.equals(other.status)))
            return false;
        // For the lyric fields, equality is whatever LyricSegment.equals decides.
        if (!(this.timedLyrics == null ? other.timedLyrics == null : this.timedLyrics.equals(other.timedLyrics)))
            return false;
        if (!(this.translation == null ? other.translation == null : this.translation.equals(other.translation)))
            return false;
        if (!(this.romanization == null ? other.romanization == null : this.romanization.equals(other.romanization)))
            return false;
        if (!(this.credits == null ? other.credits == null : this.credits.equals(other.credits)))
            return false;
        if (!(this.notes == null ? other.notes == null : this.notes.equals(other.notes))) return false;
        if (!(this.tags == null ? other.tags == null : this.tags.equals(other.tags))) return false;
        if (!(this.keywords == null ? other.keywords == null : this.keywords.equals(other.keywords)))
            return false;
        if (!(this.description == null ? other.description == null : this.description.equals(other.description)))
            return false;
        if (!(this.copyrightNotice == null ? other.copyrightNotice == null : this.copyrightNotice.equals(other.copyrightNotice)))
            return false;
        if (!(this.license == null ? other.license == null : this.license.equals(other.license)))
            return false;
        if (!(this.source == null ? other.source == null : this.source.equals(other.source)))
            return false;
        if (!(this.attribution == null ? other.attribution == null : this.attribution.equals(other.attribution)))
            return false;
        return true;
    }

    /**
     * Computes result = result * 59 + fieldHash over the same fields equals compares. A null field
     * contributes 43, so it differs from an empty string, whose hash is 0. Int overflow wraps
     * silently, which this arithmetic tolerates. Example: songId 7 gives 1 * 59 + 7 = 66 after the
     * first step.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.songId;
        result = result * PRIME + (this.title == null ? 43 : this.title.hashCode());
        result = result * PRIME + (this.artistName == null ? 43 : this.artistName.hashCode());
        result = result * PRIME + (this.albumName == null ? 43 : this.albumName.hashCode());
        result = result * PRIME + (this.composer == null ? 43 : this.composer.hashCode());
        result = result * PRIME + (this.lyricist == null ? 43 : this.lyricist.hashCode());
        result = result * PRIME + (this.arranger == null ? 43 : this.arranger.hashCode());
        result = result * PRIME + (this.producer == null ? 43 : this.producer.hashCode());
        result = result * PRIME + (this.label == null ? 43 : this.label.hashCode());
        result = result * PRIME + (this.copyright == null ? 43 : this.copyright.hashCode());
        result = result * PRIME + (this.isrc == null ? 43 : this.isrc.hashCode());
        result = result * PRIME + (this.genre == null ? 43 : this.genre.hashCode());
        result = result * PRIME + (this.language == null ? 43 : this.language.hashCode());
        result = result * PRIME + (this.country == null ? 43 : this.country.hashCode());
        result = result * PRIME + (this.publisher == null ? 43 : this.publisher.hashCode());
        result = result * PRIME + (this.coverUrl == null ? 43 : this.coverUrl.hashCode());
        result = result * PRIME + (this.lyricsUrl == null ? 43 : this.lyricsUrl.hashCode());
        result = result * PRIME + (this.thumbnailUrl == null ? 43 : this.thumbnailUrl.hashCode());
        result = result * PRIME + (this.webUrl == null ? 43 : this.webUrl.hashCode());
        result = result * PRIME + (this.shareUrl == null ? 43 : this.shareUrl.hashCode());
        // Folds the long into an int by XOR-ing its upper and lower 32 bits. For 0x100000005 that
        // is 1 ^ 0x100000005 = 0x100000004, and the int cast keeps 4.
        result = result * PRIME + (int)(this.durationMillis >>> 32 ^ this.durationMillis);
        result = result * PRIME + this.trackNumber;
        result = result * PRIME + (this.year == null ? 43 : this.year.hashCode());
        result = result * PRIME + (this.status == null ? 43 : this.status.hashCode());
        result = result * PRIME + (this.timedLyrics == null ? 43 : this.timedLyrics.hashCode());
        result = result * PRIME + (this.translation == null ? 43 : this.translation.hashCode());
        result = result * PRIME + (this.romanization == null ? 43 : this.romanization.hashCode());
        result = result * PRIME + (this.credits == null ? 43 : this.credits.hashCode());
        result = result * PRIME + (this.notes == null ? 43 : this.notes.hashCode());
        result = result * PRIME + (this.tags == null ? 43 : this.tags.hashCode());
        result = result * PRIME + (this.keywords == null ? 43 : this.keywords.hashCode());
        result = result * PRIME + (this.description == null ? 43 : this.description.hashCode());
        result = result * PRIME + (this.copyrightNotice == null ? 43 : this.copyrightNotice.hashCode());
        result = result * PRIME + (this.license == null ? 43 : this.license.hashCode());
        result = result * PRIME + (this.source == null ? 43 : this.source.hashCode());
        result = result * PRIME + (this.attribution == null ? 43 : this.attribution.hashCode());
        return result;
    }

    /**
     * Mutable accumulator with a fluent setter per field. Each setter returns the same builder
     * instance, so calls can be chained. Unset fields keep Java defaults: 0 for the numbers, null
     * for the rest.
     */
    public static final class TrackDetailsBuilder {
        private int songId;
        private String title;
        private String artistName;
        private String albumName;
        private String composer;
        private String lyricist;
        private String arranger;
        private String producer;
        private String label;
        private String copyright;
        private String isrc;
        private String genre;
        private String language;
        private String country;
        private String publisher;
        private String coverUrl;
        private String lyricsUrl;
        private String thumbnailUrl;
        private String webUrl;
        private String shareUrl;
        private long durationMillis;
        private int trackNumber;
        private String year;
        private String status;
        private LyricSegment timedLyrics;
        private LyricSegment translation;
        private LyricSegment romanization;
        private String credits;
        private String notes;
        private String tags;
        private String keywords;
        private String description;
        private String copyrightNotice;
        private String license;
        private String source;
        private String attribution;

        public TrackDetailsBuilder() {
        }

        /**
         * Starts from an existing TrackDetails so a modified copy can be built. The LyricSegment
         * references are shared with the source, not duplicated.
         */
        public TrackDetailsBuilder(final TrackDetails details) {
            this.songId = details.songId;
            this.title = details.title;
            this.artistName = details.artistName;
            this.albumName = details.albumName;
            this.composer = details.composer;
            this.durationMillis = details.durationMillis;
            this.lyricist = details.lyricist;
            this.arranger = details.arranger;
            this.producer = details.producer;
            this.label = details.label;
            this.copyright = details.copyright;
            this.isrc = details.isrc;
            this.genre = details.genre;
            this.language = details.language;
            this.country = details.country;
            this.publisher = details.publisher;
            this.coverUrl = details.coverUrl;
            this.trackNumber = details.trackNumber;
            this.lyricsUrl = details.lyricsUrl;
            this.thumbnailUrl = details.thumbnailUrl;
            this.webUrl = details.webUrl;
            this.shareUrl = details.shareUrl;
            this.year = details.year;
            this.status = details.status;
            this.timedLyrics = details.timedLyrics;
            this.translation = details.translation;
            this.romanization = details.romanization;
            this.credits = details.credits;
            this.notes = details.notes;
            this.tags = details.tags;
            this.keywords = details.keywords;
            this.description = details.description;
            this.copyrightNotice = details.copyrightNotice;
            this.license = details.license;
            this.source = details.source;
            this.attribution = details.attribution;
        }

        /**
         * Setters without public are usable only inside the package, like the package-private
         * fields they feed.
         */
        TrackDetailsBuilder setCopyrightNotice(final String copyrightNotice) {
            this.copyrightNotice = copyrightNotice;
            return this;
        }

        public TrackDetailsBuilder setArtistName(final String artistName) {
            this.artistName = artistName;
            return this;
        }

        public TrackDetailsBuilder setWebUrl(final String webUrl) {
            this.webUrl = webUrl;
            return this;
        }

        public TrackDetailsBuilder setTitle(final String title) {
            this.title = title;
            return this;
        }

        public TrackDetailsBuilder setArranger(final String arranger) {
            this.arranger = arranger;
            return this;
        }

        public TrackDetailsBuilder setLabel(final String label) {
            this.label = label;
            return this;
        }

        public TrackDetailsBuilder setIsrc(final String isrc) {
            this.isrc = isrc;
            return this;
        }

        public TrackDetailsBuilder setYear(final String year) {
            this.year = year;
            return this;
        }

        public TrackDetailsBuilder setThumbnailUrl(final String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
            return this;
        }

        public TrackDetailsBuilder setLanguage(final String language) {
            this.language = language;
            return this;
        }

        TrackDetailsBuilder setNotes(final String notes) {
            this.notes = notes;
            return this;
        }

        TrackDetailsBuilder setAttribution(final String attribution) {
            this.attribution = attribution;
            return this;
        }

        public TrackDetailsBuilder setTrackNumber(final int trackNumber) {
            this.trackNumber = trackNumber;
            return this;
        }

        public TrackDetailsBuilder setSongId(final int songId) {
            this.songId = songId;
            return this;
        }

        TrackDetailsBuilder setSource(final String source) {
            this.source = source;
            return this;
        }

        public TrackDetailsBuilder setLyricist(final String lyricist) {
            this.lyricist = lyricist;
            return this;
        }

        public TrackDetailsBuilder setComposer(final String composer) {
            this.composer = composer;
            return this;
        }

        TrackDetailsBuilder setRomanization(final LyricSegment romanization) {
            this.romanization = romanization;
            return this;
        }

        public TrackDetailsBuilder setAlbumName(final String albumName) {
            this.albumName = albumName;
            return this;
        }

        public TrackDetailsBuilder setShareUrl(final String shareUrl) {
            this.shareUrl = shareUrl;
            return this;
        }

        /**
         * Stores its argument in lyricsUrl, which is written, compared and hashed like every other
         * field.
         */
        public TrackDetailsBuilder setLyricsUrlPlaceholder(final String lyricsUrl) {
            this.lyricsUrl = lyricsUrl;
            return this;
        }

        public TrackDetailsBuilder setCoverUrl(final String coverUrl) {
            this.coverUrl = coverUrl;
            return this;
        }

        public TrackDetailsBuilder setDurationMillis(final long durationMillis) {
            this.durationMillis = durationMillis;
            return this;
        }

        TrackDetailsBuilder setTags(final String tags) {
            this.tags = tags;
            return this;
        }

        public TrackDetailsBuilder setProducer(final String producer) {
            this.producer = producer;
            return this;
        }

        TrackDetailsBuilder setTimedLyrics(final LyricSegment timedLyrics) {
            this.timedLyrics = timedLyrics;
            return this;
        }

        TrackDetailsBuilder setTranslation(final LyricSegment translation) {
            this.translation = translation;
            return this;
        }

        TrackDetailsBuilder setCredits(final String credits) {
            this.credits = credits;
            return this;
        }

        public TrackDetailsBuilder setStatus(final String status) {
            this.status = status;
            return this;
        }

        TrackDetailsBuilder setKeywords(final String keywords) {
            this.keywords = keywords;
            return this;
        }

        public TrackDetailsBuilder setPublisher(final String publisher) {
            this.publisher = publisher;
            return this;
        }

        TrackDetailsBuilder setLicense(final String license) {
            this.license = license;
            return this;
        }

        public TrackDetailsBuilder setGenre(final String genre) {
            this.genre = genre;
            return this;
        }

        public TrackDetailsBuilder setCountry(final String country) {
            this.country = country;
            return this;
        }

        TrackDetailsBuilder setDescription(final String description) {
            this.description = description;
            return this;
        }

        public TrackDetailsBuilder setCopyright(final String copyright) {
            this.copyright = copyright;
            return this;
        }

        /**
         * Lets package code look at the timed lyrics before build() is called.
         */
        LyricSegment getTimedLyrics() {
            return timedLyrics;
        }

        /**
         * Each call creates a new TrackDetails from the current values. Setter calls made
         * afterwards do not change instances already built.
         */
        public TrackDetails build() {
            return new TrackDetails(this);
        }
    }

    public final String composer;

    public final String lyricist;

    public final String arranger;

    public final String producer;

    public final String label;

    public final String copyright;

    public final String isrc;

    public final String genre;

    public final String language;

    public final String country;

    public final String publisher;

    /**
     * Package-private fields, hidden from callers outside the package. They are still part of the
     * Parcel format, equals and hashCode.
     */
    final LyricSegment timedLyrics;

    final LyricSegment translation;

    final LyricSegment romanization;

    final String credits;

    final String notes;

    final String tags;

    final String keywords;

    final String description;

    final String copyrightNotice;

    final String license;

    final String source;

    final String attribution;

    /**
     * Public fields that callers read directly. Being final, they cannot change after
     * construction.
     */
    public final int songId;

    public final String title;

    public final String artistName;

    public final String albumName;

    public final long durationMillis;

    public final int trackNumber;

    public final String year;

    public final String status;

    public final String webUrl;

    public final String lyricsUrl;

    public final String coverUrl;

    public final String thumbnailUrl;

    public final String shareUrl;

}
