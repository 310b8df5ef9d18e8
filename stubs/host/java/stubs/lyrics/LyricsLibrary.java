/*
 * Stand-in (host): the song store and the answers of the lyrics web API stand-in (LyricsServer).
 * Each file <lyricsId>.txt of the folder is one song: "name: value" lines (title, artist, album,
 * duration in ms, lyricsType and any other song field of the API), an empty line, then the lyrics
 * in the file's lyricsType: 1 plain text, 2 "[mm:ss.xx]text" lines, sent in the binary
 * line-synced format, 3 the word-synced XML document as it is sent. The folder is read on every
 * request.
 */
package stubs.lyrics;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LyricsLibrary {
    static final String STATUS_OK = "00000000";
    /** The status of a request that lacks the parameters it needs. */
    static final String STATUS_BAD_PARAMETER = "00000001";
    /** How far (ms) a song's duration may be from a searched duration. */
    private static final long DURATION_TOLERANCE = 3000;
    private static final String[] TEXT_KEYS = {"title", "artist", "album", "writer", "composer", "jancode"};
    private static final Pattern LRC_LINE = Pattern.compile("\\[(\\d+):(\\d+)(?:\\.(\\d+))?](.*)");

    static final class Answer {
        final int code;
        final String contentType;
        final String body;

        Answer(int code, String contentType, String body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static final class Song {
        final String id;
        final Map<String, String> fields = new LinkedHashMap<>();
        String lyrics;

        Song(String id) {
            this.id = id;
        }

        String get(String name) {
            return fields.getOrDefault(name, "");
        }

        long duration() {
            return Long.parseLong(get("duration"));
        }
    }

    private final File folder;

    LyricsLibrary(File folder) {
        this.folder = folder;
    }

    Answer answer(String path, Map<String, String> params) {
        List<Song> songs;
        try {
            songs = load();
        } catch (IOException | RuntimeException e) {
            return new Answer(500, "text/plain; charset=UTF-8", "lyrics store unavailable: " + e.getMessage());
        }
        switch (path) {
            case "/api/GetSongTextData.php":
                return findSongs(songs, params);
            case "/api/InsertLyricsRequest.php":
                boolean named = !params.getOrDefault("key_title", "").isEmpty()
                        && !params.getOrDefault("key_artist", "").isEmpty();
                return xml(named ? STATUS_OK : STATUS_BAD_PARAMETER, "");
            case "/api/GetArtistList.php":
                return artists(songs, params);
            case "/api/GetEarlyReleaseList.php": {
                String today = LocalDate.now().toString();
                List<Song> coming = new ArrayList<>();
                for (Song song : songs) {
                    if (song.get("releaseDate").compareTo(today) > 0) {
                        coming.add(song);
                    }
                }
                coming.sort(Comparator.comparing(song -> song.get("releaseDate")));
                return xml(STATUS_OK, songList(coming, params, false));
            }
            case "/api/GetRankingList.php":
                songs.sort(Comparator.comparingInt((Song song) -> Integer.parseInt(song.fields.getOrDefault("viewCount", "0"))).reversed());
                return xml(STATUS_OK, songList(songs, params, false));
            case "/api/GetLatestList.php":
                songs.sort(Comparator.comparing((Song song) -> song.get("uploadDate")).reversed());
                return xml(STATUS_OK, songList(songs, params, false));
            default:
                return new Answer(404, "text/plain; charset=UTF-8", "no such endpoint: " + path);
        }
    }

    /**
     * By key_lyricsId, or by the key_title, key_artist, key_album, key_writer, key_composer,
     * key_jancode and key_freeword texts (case-insensitive, contained) and key_duration (within
     * DURATION_TOLERANCE). The lyrics are sent when the request names a lyricsType.
     */
    private Answer findSongs(List<Song> songs, Map<String, String> params) {
        String id = params.getOrDefault("key_lyricsId", "");
        boolean searched = !id.isEmpty() || !params.getOrDefault("key_freeword", "").isEmpty();
        for (String key : TEXT_KEYS) {
            searched |= !params.getOrDefault("key_" + key, "").isEmpty();
        }
        if (!searched) {
            return xml(STATUS_BAD_PARAMETER, "");
        }
        List<Song> found = new ArrayList<>();
        for (Song song : songs) {
            if (!id.isEmpty()) {
                if (song.id.equals(id)) {
                    found.add(song);
                }
                continue;
            }
            boolean match = contains(song.get("title") + "\n" + song.get("artist") + "\n" + song.get("album"),
                    params.get("key_freeword"));
            for (String key : TEXT_KEYS) {
                match &= contains(song.get(key), params.get("key_" + key));
            }
            String duration = params.getOrDefault("key_duration", "");
            if (!duration.isEmpty()) {
                match &= Math.abs(song.duration() - Long.parseLong(duration)) <= DURATION_TOLERANCE;
            }
            if (match) {
                found.add(song);
            }
        }
        return xml(STATUS_OK, songList(found, params, params.containsKey("lyricsType")));
    }

    private static boolean contains(String value, String searched) {
        return searched == null || searched.isEmpty()
                || value.toLowerCase(Locale.ROOT).contains(searched.trim().toLowerCase(Locale.ROOT));
    }

    private Answer artists(List<Song> songs, Map<String, String> params) {
        List<String> names = new ArrayList<>(new TreeSet<>(songs.stream().map(song -> song.get("artist")).toList()));
        int[] page = page(params, names.size());
        StringBuilder out = new StringBuilder("<artists>");
        element(out, "matchedCount", String.valueOf(names.size()));
        element(out, "returnedCount", String.valueOf(page[1] - page[0]));
        for (int i = page[0]; i < page[1]; i++) {
            out.append("<artist>");
            element(out, "order", String.valueOf(i + 1));
            element(out, "artistId", "artist" + (i + 1));
            element(out, "artistName", names.get(i));
            out.append("</artist>");
        }
        return xml(STATUS_OK, out.append("</artists>").toString());
    }

    /** The page [index, index + maxCount) of the songs; both parameters are optional. */
    private static int[] page(Map<String, String> params, int size) {
        int index = Integer.parseInt(params.getOrDefault("index", "0"));
        int max = Integer.parseInt(params.getOrDefault("maxCount", String.valueOf(Integer.MAX_VALUE)));
        int from = Math.min(Math.max(index, 0), size);
        return new int[] {from, (int) Math.min((long) from + Math.max(max, 0), size)};
    }

    private String songList(List<Song> songs, Map<String, String> params, boolean withLyrics) {
        int[] page = page(params, songs.size());
        StringBuilder out = new StringBuilder("<songs>");
        element(out, "matchedCount", String.valueOf(songs.size()));
        element(out, "returnedCount", String.valueOf(page[1] - page[0]));
        for (int i = page[0]; i < page[1]; i++) {
            Song song = songs.get(i);
            out.append("<song>");
            element(out, "order", String.valueOf(i + 1));
            element(out, "lyricsId", song.id);
            for (Map.Entry<String, String> field : song.fields.entrySet()) {
                element(out, field.getKey(), field.getValue());
            }
            if (withLyrics) {
                element(out, "lyricsData", Base64.getEncoder().encodeToString(encode(song)));
            }
            out.append("</song>");
        }
        return out.append("</songs>").toString();
    }

    private static byte[] encode(Song song) {
        if (song.get("lyricsType").equals("2")) {
            return lineSynced(song.lyrics);
        }
        return song.lyrics.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The binary line-synced format, not encrypted: a 44-byte "MHDROBJT" header (size 44, version
     * "2.00"), then "MLRCOBJT" with the line count and the bytes per line; from byte 204 one
     * 16-bit time per line in 10 ms units, then each line in UTF-16LE, zero-padded to the line
     * size. Numbers are little-endian.
     */
    public static byte[] lineSynced(String lrc) {
        List<Integer> times = new ArrayList<>();
        List<byte[]> lines = new ArrayList<>();
        int lineLength = 2;
        for (String line : lrc.split("\n")) {
            Matcher m = LRC_LINE.matcher(line.trim());
            if (!m.matches()) {
                continue;
            }
            String fraction = m.group(3) == null ? "0" : (m.group(3) + "00").substring(0, 2);
            times.add((Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 100 + Integer.parseInt(fraction));
            byte[] text = m.group(4).getBytes(StandardCharsets.UTF_16LE);
            lines.add(text);
            lineLength = Math.max(lineLength, text.length + 2);
        }
        byte[] data = new byte[204 + 2 * lines.size() + lineLength * lines.size()];
        System.arraycopy("MHDROBJT".getBytes(StandardCharsets.US_ASCII), 0, data, 0, 8);
        putLittleEndian(data, 8, 4, 44);
        System.arraycopy("2.00".getBytes(StandardCharsets.US_ASCII), 0, data, 12, 4);
        System.arraycopy("MLRCOBJT".getBytes(StandardCharsets.US_ASCII), 0, data, 44, 8);
        putLittleEndian(data, 52, 4, data.length - 44);
        putLittleEndian(data, 56, 4, lines.size());
        putLittleEndian(data, 66, 2, lineLength);
        for (int i = 0; i < lines.size(); i++) {
            putLittleEndian(data, 204 + 2 * i, 2, times.get(i) & 0xFFFF);
            System.arraycopy(lines.get(i), 0, data, 204 + 2 * lines.size() + i * lineLength, lines.get(i).length);
        }
        return data;
    }

    private static void putLittleEndian(byte[] data, int offset, int size, int value) {
        for (int i = 0; i < size; i++) {
            data[offset + i] = (byte) (value >>> (8 * i));
        }
    }

    private static Answer xml(String status, String content) {
        return new Answer(200, "text/xml; charset=UTF-8",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>" + status + "</status>" + content + "</response>");
    }

    private static void element(StringBuilder out, String name, String value) {
        out.append('<').append(name).append('>')
                .append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(name).append('>');
    }

    private List<Song> load() throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".txt"));
        if (files == null) {
            throw new IOException("no lyrics folder " + folder);
        }
        Arrays.sort(files);
        List<Song> songs = new ArrayList<>();
        for (File file : files) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("\r", "");
            int split = text.indexOf("\n\n");
            Song song = new Song(file.getName().substring(0, file.getName().length() - 4));
            for (String line : text.substring(0, split).split("\n")) {
                int colon = line.indexOf(':');
                song.fields.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            song.lyrics = text.substring(split + 2);
            songs.add(song);
        }
        return songs;
    }
}
