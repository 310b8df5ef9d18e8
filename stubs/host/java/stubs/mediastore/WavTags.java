/*
 * Stand-in (host): the tag and duration reader of the MediaStore stand-in's media scanner, for RIFF
 * WAVE files. Tags come from the LIST/INFO chunk (INAM title, IART artist, IPRD album, ITRK track,
 * ICRD year); the duration is the data chunk's size over the fmt chunk's byte rate.
 */
package stubs.mediastore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class WavTags {
    /** INFO ids by four-character code, e.g. "INAM" -> "Harbor Lights". */
    final Map<String, String> info = new HashMap<>();
    long durationMs;

    static WavTags read(File file) throws IOException {
        WavTags tags = new WavTags();
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            if (!"RIFF".equals(id(in)) || in.skipBytes(4) != 4 || !"WAVE".equals(id(in))) {
                throw new IOException("not a WAVE file: " + file);
            }
            long byteRate = 0;
            long dataSize = 0;
            while (in.getFilePointer() + 8 <= in.length()) {
                String id = id(in);
                long size = uint32(in);
                long next = in.getFilePointer() + size + (size & 1);
                if (id.equals("fmt ")) {
                    in.skipBytes(8);
                    byteRate = uint32(in);
                } else if (id.equals("data")) {
                    dataSize = size;
                } else if (id.equals("LIST") && "INFO".equals(id(in))) {
                    while (in.getFilePointer() + 8 <= next) {
                        String key = id(in);
                        int length = (int) uint32(in);
                        byte[] value = new byte[length];
                        in.readFully(value);
                        if ((length & 1) == 1) {
                            in.skipBytes(1);
                        }
                        tags.info.put(key, new String(value, StandardCharsets.UTF_8).replace("\0", "").trim());
                    }
                }
                in.seek(next);
            }
            tags.durationMs = byteRate > 0 ? dataSize * 1000 / byteRate : 0;
        }
        return tags;
    }

    /** The leading number of a tag such as "3" or "3/10", or null. */
    Integer number(String key) {
        String value = info.get(key);
        int end = 0;
        while (value != null && end < value.length() && Character.isDigit(value.charAt(end))) {
            end++;
        }
        return end == 0 ? null : Integer.valueOf(value.substring(0, end));
    }

    private static String id(RandomAccessFile in) throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        return new String(id, StandardCharsets.US_ASCII);
    }

    private static long uint32(RandomAccessFile in) throws IOException {
        return Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
    }
}
