/*
 * Holds one track's metadata as an immutable object: identity, credits, links, duration, song-list
 * fields and up to three TimedLine lyric layers. Instances come either from TrackDetailsBuilder,
 * whose build passes every builder value through the private builder constructor into the full
 * package-private constructor, or from a Parcel through CREATOR and the private Parcel
 * constructor. writeToParcel and that constructor share one fixed field order with no tags, so
 * they must change together. equals and hashCode cover the same complete field set with the same
 * null handling.
 */
package com.valvotia.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import app.lyrics.TimedLine;
import app.lyrics.TimedTextParser;

/**
 * Adding a field means updating the field list, the full constructor, the builder fields, the
 * builder copy constructor, the builder-to-constructor call, writeToParcel, the Parcel
 * constructor, equals and hashCode. Missing one either misaligns parceling, drops the field from
 * copies, or lets comparisons ignore it.
 */
public final class TrackDetails implements Parcelable {
    /**
     * Android finds this public static field by name to rebuild instances from a Parcel.
     * createFromParcel hands the whole Parcel to the private constructor, which must consume
     * exactly the values writeToParcel produced, in the same order.
     */
    public static final Creator<TrackDetails> CREATOR = new Creator<TrackDetails>() {
        @Override
        public TrackDetails createFromParcel(Parcel source) {
            return new TrackDetails(source);
        }

        @Override
        public TrackDetails[] newArray(int size) {
            // Returns an array of the given size whose slots are all null; Parcel code uses it
            // when a typed array of TrackDetails is read.
            return new TrackDetails[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes every field positionally, with no names or lengths, so the Parcel constructor
        // must read the same sequence with matching types. Example: if a string were written after
        // title here but not read there, the reader would put that string into artistName and
        // every later field would shift by one place.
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
        // The long and the int sit between strings. writeLong and writeInt must pair with readLong
        // and readInt at the same positions, because a long takes more room in the Parcel than an
        // int and a mismatch misaligns everything after it.
        dest.writeLong(this.durationMillis);
        dest.writeInt(this.trackNumber);
        // Written as the string it holds; nothing in this class decrypts, checks or alters
        // encryptedPresingData.
        dest.writeString(this.encryptedPresingData);
        dest.writeString(this.status);
        // Each of the three TimedLine fields starts with a presence byte. 0 means null and
        // nothing follows. 1 is followed by the type, the toString() text and the encoded segment
        // list. The reader only tests for 0, so any other byte counts as present.
        if (this.timedLyrics == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            // getType() goes out as an int and comes back through readInt as the first TimedLine
            // constructor argument.
            dest.writeInt(this.timedLyrics.getType());
            // The reader passes this string straight back as the second TimedLine constructor
            // argument. A round trip therefore depends on toString() yielding what that argument
            // expects.
            dest.writeString(this.timedLyrics.toString());
            // The segment list travels as a single string. TimedTextParser.formatSpans produces it
            // here, and TimedTextParser.parseSpans restores it on the reading side.
            dest.writeString(TimedTextParser.formatSpans(this.timedLyrics.getSpans()));
        }

        // Translation and romanization repeat the timed-lyrics layout, each with its own presence
        // byte. The three blocks stay in the order timed lyrics, translation, romanization, which
        // matches the order of the three flag checks in the Parcel constructor.
        if (this.translation == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.translation.getType());
            dest.writeString(this.translation.toString());
            dest.writeString(TimedTextParser.formatSpans(this.translation.getSpans()));
        }

        if (this.romanization == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.romanization.getType());
            dest.writeString(this.romanization.toString());
            dest.writeString(TimedTextParser.formatSpans(this.romanization.getSpans()));
        }

        // The trailing fields follow the last lyric block, so where they start depends on which
        // layers were present; a null layer contributes only its presence byte.
        dest.writeString(this.credits);
        dest.writeString(this.notes);
        dest.writeString(this.tags);
        dest.writeString(this.keywords);
        dest.writeString(this.description);
        dest.writeString(this.copyrightNotice);
        dest.writeString(this.license);
        dest.writeString(this.source);
        dest.writeString(this.attribution);
        dest.writeString(this.lyricsId);
        dest.writeString(this.artistId);
        dest.writeString(this.releaseDate);
        dest.writeString(this.jancode);
        dest.writeString(this.isOfficial);
        dest.writeString(this.postUserId);
        dest.writeString(this.postUserName);
        dest.writeString(this.uploadDate);
        dest.writeString(this.kashiMesse);
        dest.writeString(this.availableLyricsType);
        dest.writeString(this.preferredLyricsType);
        dest.writeString(this.lyricsType);
        // viewCount is the only int among the trailing fields and must stay between lyricsType and
        // isPresing on both the writing and the reading side.
        dest.writeInt(this.viewCount);
        dest.writeString(this.isPresing);
        dest.writeString(this.affiliateUrl);
        dest.writeString(this.lfId);
        dest.writeString(this.lfWriter);
        dest.writeString(this.lfPublisher);
        dest.writeString(this.lfTerritory);
        dest.writeString(this.lfLicenseString);
        // Last value written. The Parcel constructor also reads lfShowRights last, so a new field
        // belongs after this line in both places.
        dest.writeString(this.lfShowRights);
    }

    @Override
    public int describeContents() {
        // Returns 0 because writeToParcel writes only strings, numbers and bytes, never file
        // descriptors, which is what this bit mask would otherwise report.
        return 0;
    }

    /**
     * Package-private; code outside the package goes through TrackDetailsBuilder. Arguments are
     * stored exactly as given: no null checks, defaults or copies of the TimedLine objects.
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
                 String encryptedPresingData,
                 String status,
                 TimedLine timedLyrics,
                 TimedLine translation,
                 TimedLine romanization,
                 String credits,
                 String notes,
                 String tags,
                 String keywords,
                 String description,
                 String copyrightNotice,
                 String license,
                 String source,
                 String attribution,
                 String lyricsId,
                 String artistId,
                 String releaseDate,
                 String jancode,
                 String isOfficial,
                 String postUserId,
                 String postUserName,
                 String uploadDate,
                 String kashiMesse,
                 String availableLyricsType,
                 String preferredLyricsType,
                 String lyricsType,
                 int viewCount,
                 String isPresing,
                 String affiliateUrl,
                 String lfId,
                 String lfWriter,
                 String lfPublisher,
                 String lfTerritory,
                 String lfLicenseString,
                 String lfShowRights) {
        // Assignments follow the parameter order, which is also the order in which the builder
        // constructor passes its values; keeping them aligned makes a misplaced argument easy to
        // spot.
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
        this.encryptedPresingData = encryptedPresingData;
        this.status = status;

        // Each lyric layer may be null on its own. writeToParcel, equals and hashCode all treat a
        // null layer as a valid state rather than an error.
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
        this.lyricsId = lyricsId;
        this.artistId = artistId;
        this.releaseDate = releaseDate;
        this.jancode = jancode;
        this.isOfficial = isOfficial;
        this.postUserId = postUserId;
        this.postUserName = postUserName;
        this.uploadDate = uploadDate;
        this.kashiMesse = kashiMesse;
        this.availableLyricsType = availableLyricsType;
        this.preferredLyricsType = preferredLyricsType;
        this.lyricsType = lyricsType;
        this.viewCount = viewCount;
        this.isPresing = isPresing;
        this.affiliateUrl = affiliateUrl;
        this.lfId = lfId;
        this.lfWriter = lfWriter;
        this.lfPublisher = lfPublisher;
        this.lfTerritory = lfTerritory;
        this.lfLicenseString = lfLicenseString;
        this.lfShowRights = lfShowRights;
    }

    /**
     * Used only by build. It reads the builder's values once, so setter calls made on the builder
     * afterwards leave this instance unchanged, though the TimedLine objects are the same
     * references the builder holds.
     */
    private TrackDetails(TrackDetails.TrackDetailsBuilder builder) {
        // Arguments must follow the full constructor's parameter order. Most are adjacent Strings,
        // so swapping two, such as lyricist and arranger, still compiles but stores each value in
        // the other's field.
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
                builder.encryptedPresingData,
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
                builder.attribution,
                builder.lyricsId,
                builder.artistId,
                builder.releaseDate,
                builder.jancode,
                builder.isOfficial,
                builder.postUserId,
                builder.postUserName,
                builder.uploadDate,
                builder.kashiMesse,
                builder.availableLyricsType,
                builder.preferredLyricsType,
                builder.lyricsType,
                builder.viewCount,
                builder.isPresing,
                builder.affiliateUrl,
                builder.lfId,
                builder.lfWriter,
                builder.lfPublisher,
                builder.lfTerritory,
                builder.lfLicenseString,
                builder.lfShowRights);
    }

    /**
     * Reads from dest, the Parcel that writeToParcel filled. Each read mirrors one write: same
     * position, same type, and the same presence-flag handling for the three lyric layers.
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
        // readLong and readInt pair with writeLong and writeInt at the same positions; reading
        // durationMillis with readInt would leave every later read misaligned.
        this.durationMillis = dest.readLong();
        this.trackNumber = dest.readInt();
        this.encryptedPresingData = dest.readString();
        this.status = dest.readString();

        // A 0 flag means nothing more was written for this layer, so the next read is the
        // translation flag. Example: without timed lyrics the stream holds flag 0 and then the
        // translation flag; with them it holds flag 1, the type int, two strings, then the
        // translation flag.
        if (dest.readByte() == 0) {
            this.timedLyrics = null;
        } else {
            // Java evaluates arguments left to right, so readInt and the two readString calls
            // consume type, text and encoded segments in the order they were written.
            this.timedLyrics = new TimedLine(dest.readInt(), dest.readString(), TimedTextParser.parseSpans(dest.readString()));
        }

        // Translation and romanization are read in the order they were written; reading them in
        // another order would hand one layer's data to the other.
        if (dest.readByte() == 0) {
            this.translation = null;
        } else {
            this.translation = new TimedLine(dest.readInt(), dest.readString(), TimedTextParser.parseSpans(dest.readString()));
        }

        if (dest.readByte() == 0) {
            this.romanization = null;
        } else {
            this.romanization = new TimedLine(dest.readInt(), dest.readString(), TimedTextParser.parseSpans(dest.readString()));
        }

        // Trailing fields resume only after all three lyric blocks are consumed. If the reads for
        // any block disagree with its writes, every field from here on is misread.
        this.credits = dest.readString();
        this.notes = dest.readString();
        this.tags = dest.readString();
        this.keywords = dest.readString();
        this.description = dest.readString();
        this.copyrightNotice = dest.readString();
        this.license = dest.readString();
        this.source = dest.readString();
        this.attribution = dest.readString();
        this.lyricsId = dest.readString();
        this.artistId = dest.readString();
        this.releaseDate = dest.readString();
        this.jancode = dest.readString();
        this.isOfficial = dest.readString();
        this.postUserId = dest.readString();
        this.postUserName = dest.readString();
        this.uploadDate = dest.readString();
        this.kashiMesse = dest.readString();
        this.availableLyricsType = dest.readString();
        this.preferredLyricsType = dest.readString();
        this.lyricsType = dest.readString();
        // The single int among the trailing strings, matching writeInt in writeToParcel.
        this.viewCount = dest.readInt();
        this.isPresing = dest.readString();
        this.affiliateUrl = dest.readString();
        this.lfId = dest.readString();
        this.lfWriter = dest.readString();
        this.lfPublisher = dest.readString();
        this.lfTerritory = dest.readString();
        this.lfLicenseString = dest.readString();
        this.lfShowRights = dest.readString();
    }

    /**
     * Compares every field that hashCode uses. Numbers use !=, and each reference goes through a
     * null-safe test in which two nulls match and null against non-null does not. Example: a title
     * of null on both sides passes; null on one side and "A" on the other returns false.
     */
    @Override
    public boolean equals(Object o) {
        // Identity shortcut: an instance equals itself without any field being visited.
        if (o == this) return true;
        // instanceof is false for null, so equals(null) returns false. Because TrackDetails is
        // final, no subclass can make this test asymmetric.
        if (!(o instanceof TrackDetails)) return false;
        final TrackDetails other = (TrackDetails)o;
        // Fields are checked in constructor parameter order, and the first mismatch returns false,
        // so later fields are never examined.
        if (this.songId != other.songId) return false;
        // Each string test gives the same answer as java.util.Objects.equals on the two values.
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
        // durationMillis is compared as a full long, so two values that differ only in the high 32
        // bits count as different here even when hashCode folds them to the same int.
        if (this.durationMillis != other.durationMillis) return false;
        if (this.trackNumber != other.trackNumber) return false;
        if (!(this.encryptedPresingData == null ? other.encryptedPresingData == null : this.encryptedPresingData.equals(other.encryptedPresingData))) return false;
        if (!(this.status == null ? other.status == null : this.status.equals(other.status)))
            return false;
        // For the lyric fields, equality is whatever TimedLine.equals decides.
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
        if (!(this.lyricsId == null ? other.lyricsId == null : this.lyricsId.equals(other.lyricsId))) return false;
        if (!(this.artistId == null ? other.artistId == null : this.artistId.equals(other.artistId))) return false;
        if (!(this.releaseDate == null ? other.releaseDate == null : this.releaseDate.equals(other.releaseDate))) return false;
        if (!(this.jancode == null ? other.jancode == null : this.jancode.equals(other.jancode))) return false;
        if (!(this.isOfficial == null ? other.isOfficial == null : this.isOfficial.equals(other.isOfficial))) return false;
        if (!(this.postUserId == null ? other.postUserId == null : this.postUserId.equals(other.postUserId))) return false;
        if (!(this.postUserName == null ? other.postUserName == null : this.postUserName.equals(other.postUserName))) return false;
        if (!(this.uploadDate == null ? other.uploadDate == null : this.uploadDate.equals(other.uploadDate))) return false;
        if (!(this.kashiMesse == null ? other.kashiMesse == null : this.kashiMesse.equals(other.kashiMesse))) return false;
        if (!(this.availableLyricsType == null ? other.availableLyricsType == null : this.availableLyricsType.equals(other.availableLyricsType))) return false;
        if (!(this.preferredLyricsType == null ? other.preferredLyricsType == null : this.preferredLyricsType.equals(other.preferredLyricsType))) return false;
        if (!(this.lyricsType == null ? other.lyricsType == null : this.lyricsType.equals(other.lyricsType))) return false;
        // viewCount is compared as an int, so 0 from an unset builder equals 0 set explicitly.
        if (this.viewCount != other.viewCount) return false;
        if (!(this.isPresing == null ? other.isPresing == null : this.isPresing.equals(other.isPresing))) return false;
        if (!(this.affiliateUrl == null ? other.affiliateUrl == null : this.affiliateUrl.equals(other.affiliateUrl))) return false;
        if (!(this.lfId == null ? other.lfId == null : this.lfId.equals(other.lfId))) return false;
        if (!(this.lfWriter == null ? other.lfWriter == null : this.lfWriter.equals(other.lfWriter))) return false;
        if (!(this.lfPublisher == null ? other.lfPublisher == null : this.lfPublisher.equals(other.lfPublisher))) return false;
        if (!(this.lfTerritory == null ? other.lfTerritory == null : this.lfTerritory.equals(other.lfTerritory))) return false;
        if (!(this.lfLicenseString == null ? other.lfLicenseString == null : this.lfLicenseString.equals(other.lfLicenseString))) return false;
        if (!(this.lfShowRights == null ? other.lfShowRights == null : this.lfShowRights.equals(other.lfShowRights))) return false;
        // Reached only after every field matched.
        return true;
    }

    /**
     * Hashes the same fields equals compares, with the same null handling, so equal instances get
     * equal hashes as long as TimedLine keeps its own equals and hashCode consistent. Each step
     * multiplies the running value by 59 and adds one field's hash, with 43 standing for null;
     * overflow wraps around silently under int arithmetic.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // Example: songId 5 gives 1 * 59 + 5 = 64; a null title then gives 64 * 59 + 43 = 3819.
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
        // >>> binds tighter than ^, so the high 32 bits are XORed with the whole long and the cast
        // keeps the low 32 bits. Example: 1 gives 1, and 4294967296 gives 1 ^ 4294967296 =
        // 4294967297, whose low 32 bits are also 1, so these two durations add the same amount.
        result = result * PRIME + (int)(this.durationMillis >>> 32 ^ this.durationMillis);
        result = result * PRIME + this.trackNumber;
        result = result * PRIME + (this.encryptedPresingData == null ? 43 : this.encryptedPresingData.hashCode());
        result = result * PRIME + (this.status == null ? 43 : this.status.hashCode());
        // The lyric layers add whatever TimedLine.hashCode returns; a null layer adds 43 like any
        // null string.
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
        result = result * PRIME + (this.lyricsId == null ? 43 : this.lyricsId.hashCode());
        result = result * PRIME + (this.artistId == null ? 43 : this.artistId.hashCode());
        result = result * PRIME + (this.releaseDate == null ? 43 : this.releaseDate.hashCode());
        result = result * PRIME + (this.jancode == null ? 43 : this.jancode.hashCode());
        result = result * PRIME + (this.isOfficial == null ? 43 : this.isOfficial.hashCode());
        result = result * PRIME + (this.postUserId == null ? 43 : this.postUserId.hashCode());
        result = result * PRIME + (this.postUserName == null ? 43 : this.postUserName.hashCode());
        result = result * PRIME + (this.uploadDate == null ? 43 : this.uploadDate.hashCode());
        result = result * PRIME + (this.kashiMesse == null ? 43 : this.kashiMesse.hashCode());
        result = result * PRIME + (this.availableLyricsType == null ? 43 : this.availableLyricsType.hashCode());
        result = result * PRIME + (this.preferredLyricsType == null ? 43 : this.preferredLyricsType.hashCode());
        result = result * PRIME + (this.lyricsType == null ? 43 : this.lyricsType.hashCode());
        // viewCount is added as is, like songId and trackNumber.
        result = result * PRIME + this.viewCount;
        result = result * PRIME + (this.isPresing == null ? 43 : this.isPresing.hashCode());
        result = result * PRIME + (this.affiliateUrl == null ? 43 : this.affiliateUrl.hashCode());
        result = result * PRIME + (this.lfId == null ? 43 : this.lfId.hashCode());
        result = result * PRIME + (this.lfWriter == null ? 43 : this.lfWriter.hashCode());
        result = result * PRIME + (this.lfPublisher == null ? 43 : this.lfPublisher.hashCode());
        result = result * PRIME + (this.lfTerritory == null ? 43 : this.lfTerritory.hashCode());
        result = result * PRIME + (this.lfLicenseString == null ? 43 : this.lfLicenseString.hashCode());
        result = result * PRIME + (this.lfShowRights == null ? 43 : this.lfShowRights.hashCode());
        return result;
    }

    /**
     * Mutable collector of field values. Every setter stores its argument as given and returns
     * this for chaining; nothing is validated, and fields never set keep Java defaults: null for
     * references and 0 for songId, durationMillis, trackNumber and viewCount. Setters without
     * public, such as those for the lyric layers, credits and notes, can be called only from this
     * package.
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
        private String encryptedPresingData;
        private String status;
        private TimedLine timedLyrics;
        private TimedLine translation;
        private TimedLine romanization;
        private String credits;
        private String notes;
        private String tags;
        private String keywords;
        private String description;
        private String copyrightNotice;
        private String license;
        private String source;
        private String attribution;
        private String lyricsId;
        private String artistId;
        private String releaseDate;
        private String jancode;
        private String isOfficial;
        private String postUserId;
        private String postUserName;
        private String uploadDate;
        private String kashiMesse;
        private String availableLyricsType;
        private String preferredLyricsType;
        private String lyricsType;
        private int viewCount;
        private String isPresing;
        private String affiliateUrl;
        private String lfId;
        private String lfWriter;
        private String lfPublisher;
        private String lfTerritory;
        private String lfLicenseString;
        private String lfShowRights;

        /**
         * Every field starts at its default, so calling build() right away yields a TrackDetails
         * with null strings, null lyric layers and zero numbers.
         */
        public TrackDetailsBuilder() {
        }

        /**
         * Starts from an existing TrackDetails so a modified copy can be built. The TimedLine
         * references are shared with the source, not duplicated.
         */
        public TrackDetailsBuilder(final TrackDetails details) {
            // Every field is copied, though not in declaration order, since durationMillis and
            // trackNumber come early. A field added to TrackDetails but not here would reset to
            // its default in copies. A null details argument fails with NullPointerException at
            // this first read.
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
            this.encryptedPresingData = details.encryptedPresingData;
            this.status = details.status;
            // The lyric layers can be set only through package-private setters, yet this public
            // constructor carries them over, so code outside the package can build a modified copy
            // that keeps them.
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
            this.lyricsId = details.lyricsId;
            this.artistId = details.artistId;
            this.releaseDate = details.releaseDate;
            this.jancode = details.jancode;
            this.isOfficial = details.isOfficial;
            this.postUserId = details.postUserId;
            this.postUserName = details.postUserName;
            this.uploadDate = details.uploadDate;
            this.kashiMesse = details.kashiMesse;
            this.availableLyricsType = details.availableLyricsType;
            this.preferredLyricsType = details.preferredLyricsType;
            this.lyricsType = details.lyricsType;
            this.viewCount = details.viewCount;
            this.isPresing = details.isPresing;
            this.affiliateUrl = details.affiliateUrl;
            this.lfId = details.lfId;
            this.lfWriter = details.lfWriter;
            this.lfPublisher = details.lfPublisher;
            this.lfTerritory = details.lfTerritory;
            this.lfLicenseString = details.lfLicenseString;
            this.lfShowRights = details.lfShowRights;
        }

        TrackDetailsBuilder setCopyrightNotice(final String copyrightNotice) {
            this.copyrightNotice = copyrightNotice;
            return this;
        }

        /**
         * Public setters like this one cover the fields callers can read. Each overwrites any
         * value copied from an existing TrackDetails.
         */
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

        /**
         * Stores the string untouched. Setting it after copying replaces the copied value, and
         * passing null clears it.
         */
        public TrackDetailsBuilder setEncryptedPresingData(final String encryptedPresingData) {
            this.encryptedPresingData = encryptedPresingData;
            return this;
        }

        public TrackDetailsBuilder setThumbnailUrl(final String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
            return this;
        }

        /**
         * language and country are free text here; no code in this class checks their format.
         */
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

        /**
         * No range check: zero and negative track numbers are stored, parceled and compared
         * unchanged.
         */
        public TrackDetailsBuilder setTrackNumber(final int trackNumber) {
            this.trackNumber = trackNumber;
            return this;
        }

        /**
         * songId stays 0 unless set; this class treats 0 like any other id in equals, hashCode and
         * parceling.
         */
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

        /**
         * Stores the TimedLine reference itself; the built TrackDetails and any copies made from
         * it share that object.
         */
        TrackDetailsBuilder setRomanization(final TimedLine romanization) {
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
         * Sets lyricsUrl to the argument exactly as given; the method does nothing else with the
         * value.
         */
        public TrackDetailsBuilder setLyricsUrlPlaceholder(final String lyricsUrl) {
            this.lyricsUrl = lyricsUrl;
            return this;
        }

        public TrackDetailsBuilder setCoverUrl(final String coverUrl) {
            this.coverUrl = coverUrl;
            return this;
        }

        /**
         * Negative values are accepted and kept. The long is parceled with writeLong and compared
         * in full by equals.
         */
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

        /**
         * Null is allowed and makes writeToParcel emit only a 0 presence byte for the timed
         * lyrics.
         */
        TrackDetailsBuilder setTimedLyrics(final TimedLine timedLyrics) {
            this.timedLyrics = timedLyrics;
            return this;
        }

        TrackDetailsBuilder setTranslation(final TimedLine translation) {
            this.translation = translation;
            return this;
        }

        /**
         * credits, like notes, tags and keywords, has only a package-private setter.
         */
        TrackDetailsBuilder setCredits(final String credits) {
            this.credits = credits;
            return this;
        }

        /**
         * status is a free string; this class assigns no meaning to particular values.
         */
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

        public TrackDetailsBuilder setLyricsId(final String lyricsId) {
            this.lyricsId = lyricsId;
            return this;
        }

        /**
         * artistId is a String here, unlike the int songId, and is compared as text.
         */
        public TrackDetailsBuilder setArtistId(final String artistId) {
            this.artistId = artistId;
            return this;
        }

        public TrackDetailsBuilder setReleaseDate(final String releaseDate) {
            this.releaseDate = releaseDate;
            return this;
        }

        public TrackDetailsBuilder setJancode(final String jancode) {
            this.jancode = jancode;
            return this;
        }

        /**
         * isOfficial is kept as a String, so equals compares it as text: "1" and "true" are
         * different values here.
         */
        public TrackDetailsBuilder setIsOfficial(final String isOfficial) {
            this.isOfficial = isOfficial;
            return this;
        }

        public TrackDetailsBuilder setPostUserId(final String postUserId) {
            this.postUserId = postUserId;
            return this;
        }

        public TrackDetailsBuilder setPostUserName(final String postUserName) {
            this.postUserName = postUserName;
            return this;
        }

        public TrackDetailsBuilder setUploadDate(final String uploadDate) {
            this.uploadDate = uploadDate;
            return this;
        }

        /**
         * kashiMesse is stored and compared like any other string; this class gives it no special
         * handling.
         */
        public TrackDetailsBuilder setKashiMesse(final String kashiMesse) {
            this.kashiMesse = kashiMesse;
            return this;
        }

        /**
         * The three lyrics-type strings are independent; nothing here checks that lyricsType or
         * preferredLyricsType appears in availableLyricsType.
         */
        public TrackDetailsBuilder setAvailableLyricsType(final String availableLyricsType) {
            this.availableLyricsType = availableLyricsType;
            return this;
        }

        public TrackDetailsBuilder setPreferredLyricsType(final String preferredLyricsType) {
            this.preferredLyricsType = preferredLyricsType;
            return this;
        }

        public TrackDetailsBuilder setLyricsType(final String lyricsType) {
            this.lyricsType = lyricsType;
            return this;
        }

        /**
         * No range check: a negative count is stored as given and added unchanged to hashCode.
         */
        public TrackDetailsBuilder setViewCount(final int viewCount) {
            this.viewCount = viewCount;
            return this;
        }

        /**
         * isPresing is also a String rather than a boolean and is parceled between viewCount and
         * affiliateUrl.
         */
        public TrackDetailsBuilder setIsPresing(final String isPresing) {
            this.isPresing = isPresing;
            return this;
        }

        public TrackDetailsBuilder setAffiliateUrl(final String affiliateUrl) {
            this.affiliateUrl = affiliateUrl;
            return this;
        }

        /**
         * The six lf setters store their strings with no checks. The lf fields are parceled,
         * compared and hashed in declaration order, lfId first.
         */
        public TrackDetailsBuilder setLfId(final String lfId) {
            this.lfId = lfId;
            return this;
        }

        public TrackDetailsBuilder setLfWriter(final String lfWriter) {
            this.lfWriter = lfWriter;
            return this;
        }

        public TrackDetailsBuilder setLfPublisher(final String lfPublisher) {
            this.lfPublisher = lfPublisher;
            return this;
        }

        public TrackDetailsBuilder setLfTerritory(final String lfTerritory) {
            this.lfTerritory = lfTerritory;
            return this;
        }

        public TrackDetailsBuilder setLfLicenseString(final String lfLicenseString) {
            this.lfLicenseString = lfLicenseString;
            return this;
        }

        /**
         * Setter for the last parceled field. It returns this like the others, so it can end a
         * chain before build.
         */
        public TrackDetailsBuilder setLfShowRights(final String lfShowRights) {
            this.lfShowRights = lfShowRights;
            return this;
        }

        /**
         * The builder's only getter: package code can read the timed lyrics set or copied so far
         * before deciding what to build. Returns null if none was set.
         */
        TimedLine getTimedLyrics() {
            return timedLyrics;
        }

        /**
         * Each call creates a new TrackDetails from the current values, so the builder can be
         * reused. Two calls with no setter between them return distinct instances that are equal
         * and share the same TimedLine references.
         */
        public TrackDetails build() {
            return new TrackDetails(this);
        }
    }

    /**
     * Public final fields are read directly by callers and never change after construction;
     * nothing stops any of them from being null.
     */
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
     * Package visibility only: code outside the package cannot read the lyric layers, and each may
     * be null.
     */
    final TimedLine timedLyrics;

    final TimedLine translation;

    final TimedLine romanization;

    /**
     * credits through attribution are also package-private and are filled only by package-private
     * setters or by copying an existing instance.
     */
    final String credits;

    final String notes;

    final String tags;

    final String keywords;

    final String description;

    final String copyrightNotice;

    final String license;

    final String source;

    final String attribution;

    public final int songId;

    /**
     * title, artistName and albumName are plain strings and may be null when the builder never set
     * them.
     */
    public final String title;

    public final String artistName;

    public final String albumName;

    public final long durationMillis;

    public final int trackNumber;

    /**
     * Held as an opaque string; this class only copies, parcels, compares and hashes it.
     */
    public final String encryptedPresingData;

    public final String status;

    /**
     * The URL fields are plain strings; nothing here parses, resolves or validates them.
     */
    public final String webUrl;

    public final String lyricsUrl;

    public final String coverUrl;

    public final String thumbnailUrl;

    public final String shareUrl;
    /**
     * Fields of the song list the server sends (see SongSearchHandler).
     */
    public final String lyricsId;
    public final String artistId;
    public final String releaseDate;
    /**
     * jancode is stored as text, so leading zeros survive and equals compares it character by
     * character.
     */
    public final String jancode;
    public final String isOfficial;
    public final String postUserId;
    public final String postUserName;
    /**
     * uploadDate and releaseDate are strings; no parsing or ordering of dates happens in this
     * class.
     */
    public final String uploadDate;
    public final String kashiMesse;
    public final String availableLyricsType;
    public final String preferredLyricsType;
    public final String lyricsType;
    /**
     * Defaults to 0 when never set, so a built instance cannot tell an unset count from a real
     * count of zero.
     */
    public final int viewCount;
    public final String isPresing;
    public final String affiliateUrl;
    /**
     * lfId through lfShowRights are public strings with no checks, written last to the Parcel in
     * this same order.
     */
    public final String lfId;
    public final String lfWriter;
    public final String lfPublisher;
    public final String lfTerritory;
    public final String lfLicenseString;
    public final String lfShowRights;
}
