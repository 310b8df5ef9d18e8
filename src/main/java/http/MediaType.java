/*
 * Represents a media type such as text/html with optional parameters, built by parse from a
 * Content-Type string or by create from its parts. Type and subtype are lowercased, and parameters
 * are copied into a map with lowercased keys, so parameter lookup ignores case while values keep
 * theirs. create and withParameters validate against HTTP token patterns and drop invalid
 * parameters, but parse keeps whatever its patterns capture. equals and hashCode use only type and
 * subtype.
 */
package http;

import gesture.Preconditions;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaType {
    /**
     * The character class is the set allowed in an HTTP token and is repeated in the patterns
     * below.
     */
    private static final Pattern tokenPattern = Pattern.compile("([!#$%&'*+\\-.0-9A-Z\\^_`a-z{|}~]+)");
    /**
     * Matches either a bare token (group 1) or a double-quoted string without inner quotes (group
     * 2).
     */
    private static final Pattern quotedPattern = Pattern.compile("(?:([!#$%&'*+\\-.0-9A-Z\\^_`a-z{|}~]+)|\"([^\"]*)\")");
    private static final Pattern typePattern = Pattern.compile("(?:([!#$%&'*+\\-.0-9A-Z\\^_`a-z{|}~]+)/([!#$%&'*+\\-.0-9A-Z\\^_`a-z{|}~]+))");
    /**
     * The name=value part is optional, so a lone ';' also matches with null groups, which parse
     * skips; group 2 holds a token value and group 3 the contents of a quoted one.
     */
    private static final Pattern paramPattern = Pattern.compile(";\\s*(?:([!#$%&'*+\\-.0-9A-Z\\^_`a-z{|}~]+)=(?:([!#$%&'*+\\-.0-9A-Z\\^_`a-z{|}~]+)|\"([^\"]*)\"))?");
    /**
     * These constants must stay below the patterns: static fields initialize in textual order, and
     * create needs tokenPattern already set.
     */
    public static final MediaType ANY_SUBTYPE = create("*", "*");
    public static final MediaType TEXT_ANY = create("text", "*");
    public static final MediaType APPLICATION_ANY = create("application", "*");
    public static final MediaType IMAGE_ANY = create("image", "*");
    public static final MediaType AUDIO_ANY = create("audio", "*");
    public static final MediaType VIDEO_ANY = create("video", "*");
    public static final MediaType TEXT_PLAIN = create("text", "plain");
    public static final MediaType TEXT_HTML = create("text", "html");
    public static final MediaType APPLICATION_XHTML = create("application", "xhtml+xml");
    public static final MediaType APPLICATION_XML = create("application", "xml");
    public static final MediaType FORM_URLENCODED = create("application", "x-www-form-urlencoded");
    public static final MediaType APPLICATION_JSON = create("application", "json");
    public static final MediaType IMAGE_JPEG = create("image", "jpeg");
    public static final MediaType IMAGE_GIF = create("image", "gif");
    public static final MediaType IMAGE_PNG = create("image", "png");
    /**
     * Lazy caches for toString and hashCode; a hash of 0 reads as not yet computed and is
     * recalculated on each call.
     */
    private String cachedString;
    private int cachedHash;
    /**
     * Null when there are no parameters, never an empty map.
     */
    private final Map params;
    private final String subtype;
    private final String type;

    /**
     * Lowercases keys with toString().toLowerCase() on every put, get, remove and containsKey, so
     * "Charset" and "charset" name one entry; values are kept as given.
     */
    private static class CaseInsensitiveParams extends LinkedHashMap {
        public CaseInsensitiveParams(Map params) {
            super(((Map) Preconditions.checkNotNull(params)).size());
            putAll(params);
        }

        private static String normalizeKey(Object key) {
            if (key == null) {
                return null;
            }
            return key.toString().toLowerCase();
        }

        @Override
        public String get(Object key) {
            return (String) super.get(normalizeKey(key));
        }

        public String putNormalized(String key, String value) {
            return (String) super.put(normalizeKey(key), value);
        }

        @Override
        public String remove(Object key) {
            return (String) super.remove(normalizeKey(key));
        }

        public boolean containsKey(Object key) {
            return super.containsKey(normalizeKey(key));
        }

        @Override
        public Object put(Object key, Object value) {
                return putNormalized((String) key, (String) value);
        }

        @Override
        public void putAll(Map map) {
            if(map == null || map.isEmpty()) {
                return;
            }
            for(Map.Entry entry : (Set<Map.Entry>)map.entrySet()) {
                putNormalized((String)entry.getKey(), (String)entry.getValue());
            }
        }
    }

    private MediaType(String type, String subtype, Map params){
        this.type = type.toLowerCase();
        this.subtype = subtype.toLowerCase();
        if(params != null && !params.isEmpty()) {
            params = new CaseInsensitiveParams(params);
        } else {
            params = null;
        }
        this.params = params;
    }

    private static Map charsetParams(Charset charset) {
        if (charset == null) {
            return null;
        }
        String name = charset.name();
        if (name == null || name.length() == 0) {
            return null;
        }
        // Example: a charset named UTF-8 yields {charset=utf-8}; find only requires some token
        // character somewhere in the name, not that the whole name is a token.
        name = name.toLowerCase();
        if (quotedPattern.matcher(name).find()) {
            HashMap map = new HashMap(1);
            map.put("charset", name);
            return map;
        }
        return null;
    }

    private static Map sanitizeParams(Map params) {
        Map safeParams = null;
        if (params != null && !params.isEmpty()) {
            safeParams = new HashMap(params.size());
            for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
                String name = (String) entry.getKey();
                String value = (String) entry.getValue();
                // Entries whose name is not a whole token, or whose value is neither a whole token
                // nor a quoted string, are dropped without error; e.g. {q=0.5, "a b"=x} keeps only
                // q.
                if (tokenPattern.matcher(name).matches() && quotedPattern.matcher(value).matches()) {
                    safeParams.put(name, value);
                }
            }
        }
        return safeParams;
    }

    public static MediaType withParameters(MediaType mediaType, Map params) {
        Preconditions.checkNotNull(mediaType);
        // The result carries only the sanitized new parameters; none of mediaType's existing
        // parameters are kept.
        return new MediaType(mediaType.type, mediaType.subtype, sanitizeParams(params));
    }

    // Parses "type/subtype" followed by optional "; name=value" parameters.
    public static MediaType parse(String contentType) {
        Preconditions.checkNotNull(contentType);
        Matcher typeMatcher = typePattern.matcher(contentType);
        // lookingAt anchors type/subtype at the start but allows anything after it, so leading
        // whitespace fails while trailing text is left to the parameter scan.
        if (!typeMatcher.lookingAt()) {
            throw new IllegalArgumentException("Invalid Content-type, \"type/subtype\" not found: " + contentType);
        }
        String type = typeMatcher.group(1);
        String subtype = typeMatcher.group(2);
        // The scan starts at the beginning of the whole string. Example: text/html;
        // Charset="UTF-8" yields text, html and {charset=UTF-8}, with the quotes removed by taking
        // group 3.
        Matcher paramMatcher = paramPattern.matcher(contentType);
        Map params = null;
        while (paramMatcher.find()) {
            String name = paramMatcher.group(1);
            String value = paramMatcher.group(2);
            if (value == null) {
                value = paramMatcher.group(3);
            }
            if (name != null && value != null) {
                if (params == null) {
                    params = new HashMap();
                }
                // Names that differ only by case are separate keys here and merge in the
                // constructor, where which value survives follows HashMap iteration order.
                params.put(name, value);
            }
        }
        return new MediaType(type, subtype, params);
    }

    private static String checkSubtype(String subtype) {
        Preconditions.checkNotNull(subtype);
        // matches() accepts the string only when the whole string is a token.
        if (tokenPattern.matcher(subtype).matches()) {
            return subtype;
        }
        throw new IllegalArgumentException("Invalid subtype: " + subtype);
    }

    private static String checkType(String type) {
        Preconditions.checkNotNull(type);
        if (tokenPattern.matcher(type).matches()) {
            return type;
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    public String getCharset() {
        return getParameter("charset");
    }

    /**
     * Parameters are ignored, so text/html; charset=utf-8 equals text/html, in line with hashCode.
     */
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof MediaType)) {
            return false;
        }
        MediaType mediaType = (MediaType) obj;
        String str = this.type;
        if (str == null ? mediaType.type == null : str.equals(mediaType.type)) {
            str = this.subtype;
            if (str == null ? mediaType.subtype == null : str.equals(mediaType.subtype)) {
                equal = true;
            }
        }
        return equal;
    }

    public boolean isCompatible(MediaType other) {
        if (other == null) {
            return false;
        }
        if (this == other) {
            return true;
        }
        if ((type.equals(other.type) || type.equals("*") || other.type.equals("*")) && (subtype.equals(other.subtype) || subtype.equals("*") || other.subtype.equals("*"))) {
            return true;
        }
        return false;
    }

    public String getParameter(String name) {
        return (params == null || params.isEmpty()) ? null : (String) params.get(name);
    }

    public int hashCode() {
        if (cachedHash == 0) {
            cachedHash = Arrays.hashCode(new String[]{type, subtype});
        }
        return cachedHash;
    }

    public String toString() {
        if (cachedString == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(type);
            sb.append("/");
            sb.append(subtype);
            if (params != null && !params.isEmpty()) {
                // Values are written as stored, so a value parsed from a quoted string appears
                // without its quotes.
                for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
                    sb.append("; ");
                    sb.append((String) entry.getKey());
                    sb.append("=");
                    sb.append((String) entry.getValue());
                }
            }
            cachedString = sb.toString();
        }
        return cachedString;
    }

    public static MediaType create(String type, String subtype) {
        return create(type, subtype, null);
    }

    /**
     * checkType and checkSubtype throw IllegalArgumentException for anything that is not a whole
     * token; '*' is a token character, so wildcards pass.
     */
    public static MediaType create(String type, String subtype, Map params) {
        return new MediaType(checkType(type), checkSubtype(subtype), sanitizeParams(params));
    }

    /**
     * Replaces all parameters with just the charset, or with none when charsetParams returns null.
     */
    public MediaType withCharset(Charset charset) {
        return withParameters(this, charsetParams(charset));
    }

}
