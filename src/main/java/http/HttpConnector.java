/*
 * Validates and sends HTTP requests through HttpURLConnection, and offers helpers for URL-encoding
 * form parameters and assembling URL strings. execute checks the protocol, method and timeouts,
 * then configureConnection opens the connection. It goes through the proxy when one is given,
 * copies the header lists into request properties and uses the method and body to decide whether
 * to send output. execute then writes the whole body and closes the stream, leaving the response
 * to be read from the returned connection.
 */
package http;

import gesture.Preconditions;

import io.StreamUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class HttpConnector {
    /**
     * Writes name=value pairs joined by '&' in the map's iteration order, encoding with encodePlus
     * true so spaces become '+'; a null or empty key or value leaves that side blank, e.g. {a="x
     * y", b=""} gives a=x+y&b=.
     */
    private static void appendParams(StringBuilder sb, Map params, Charset encoding) {
        boolean first = true;
        Iterator iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (first) {
                first = false;
            } else {
                sb.append('&');
            }
            String key = (String) entry.getKey();
            if (key != null && key.length() > 0) {
                sb.append(urlEncode(key, true, encoding));
            }
            sb.append('=');
            String value = (String) entry.getValue();
            if (value != null && value.length() > 0) {
                sb.append(urlEncode(value, true, encoding));
            }
        }
    }

    public static String encodeParams(Map params, Charset encoding) {
        // Null or empty maps return null before the charset is checked, so a null charset is only
        // rejected when there is something to encode.
        if (params == null || params.isEmpty()) {
            return null;
        }
        Preconditions.checkNotNull(encoding);
        StringBuilder sbUrl = new StringBuilder();
        appendParams(sbUrl, params, encoding);
        return sbUrl.toString();
    }

    public static String buildUrl(String protocol, String host, int port, String pathAndQuery, String query, String fragment) {
        Preconditions.checkNotNull(protocol);
        StringBuilder value = new StringBuilder(protocol);
        value.append("://");
        if (host != null) {
            value.append(host);
        }
        if (port >= 0) {
            value.append(':');
            value.append(port);
        }
        if (pathAndQuery != null && pathAndQuery.length() > 0) {
            value.append(pathAndQuery);
        }
        if (query != null && query.length() > 0) {
            value.append('?');
            value.append(query);
        }
        if (fragment != null && fragment.length() > 0) {
            value.append('#');
            value.append(fragment);
        }
        return value.toString();
    }

    private static String checkMethod(String method) {
        Preconditions.checkNotNull(method, "Method cannot be null");
        // Matching is exact and case-sensitive, so "get" fails here with IllegalArgumentException,
        // while CONNECT passes as known and is then refused with UnsupportedOperationException.
        if (!HttpMethod.isKnownMethod(method)) {
            throw new IllegalArgumentException("Invalid method: " + method);
        }
        if ("CONNECT".equals(method)) {
            throw new UnsupportedOperationException("Unsupported method: " + method);
        }
        return method;
    }

    private static URL checkUrl(URL url) {
        Preconditions.checkNotNull(url, "URL cannot be null");
        String protocol = url.getProtocol();
        // The comparison ignores case, so HTTP is accepted; any other protocol, such as ftp, is
        // refused.
        if (!("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol))) {
            throw new UnsupportedOperationException("Unsupported protocol: " + protocol);
        }
        return url;
    }

    /**
     * Returns false for HEAD and CONNECT, where permitsResponseBody is false, and for 1xx, 204 and
     * 304 statuses.
     */
    public static boolean hasResponseBody(String method, int statusCode) {
        // An unknown method does not yield false; permitsResponseBody throws
        // IllegalArgumentException for it.
        return HttpMethod.permitsResponseBody(method) && !HttpStatus.isInformational(statusCode) && statusCode != HttpURLConnection.HTTP_NO_CONTENT && statusCode != HttpURLConnection.HTTP_NOT_MODIFIED;
    }

    private static HttpURLConnection configureConnection(URL url, Proxy proxy, String method, final Map headers, byte[] requestBody, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection conn = openConnection(url, proxy);
        conn.setRequestMethod(method);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setDoInput(true);
        if (headers != null && !headers.isEmpty()) {
            for(Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
                String key = (String)entry.getKey();
                // Entries with a null name are skipped; a null or empty value list still sends the
                // header, with an empty value.
                if(key != null){
                    List values = (List)entry.getValue();
                    if(values != null && !values.isEmpty()) {
                        String value = (String)values.get(0);
                        if(value == null){
                            value = "";
                        }
                        // The first value replaces any property already set under this name and
                        // later values are added beside it, so [a, b] sends both; null values go
                        // out as empty strings.
                        conn.setRequestProperty(key, value);
                        int valuesCount = values.size();
                        for (int i = 1; i < valuesCount; i++) {
                            value = (String) values.get(i);
                            if(value == null) value = "";
                            conn.addRequestProperty(key, value);
                        }
                    } else {
                        conn.setRequestProperty(key, "");
                    }
                }
            }
        }
        // Output is enabled only for POST and PUT with a non-null body, so a body passed with GET
        // or DELETE is not sent; fixed-length streaming sends exactly requestBody.length bytes
        // without buffering them.
        if (requestBody == null || !HttpMethod.requiresRequestBody(method)) {
            conn.setDoOutput(false);
        } else {
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(requestBody.length);
        }
        if (conn.getDoOutput() && HttpMethod.isOptionsOnly(method)) {
            String contentType = conn.getRequestProperty("Content-Type");
            if (contentType == null || contentType.length() == 0) {
                throw new IllegalArgumentException(method + " method without Content-Type");
            }
        }
        // Only GET and HEAD let the connection use caches.
        if (HttpMethod.isCacheable(method)) {
            conn.setUseCaches(true);
        } else {
            conn.setUseCaches(false);
        }
        return conn;
    }

    public static HttpURLConnection execute(URL url, Proxy proxy, String method, Map headers, byte[] requestBody, int connectTimeout, int readTimeout) throws IOException {
        url = checkUrl(url);
        method = checkMethod(method);
        connectTimeout = Preconditions.checkNonNegative(connectTimeout, "Connect timeout can not be negative");
        readTimeout = Preconditions.checkNonNegative(readTimeout, "Read timeout can not be negative");
        HttpURLConnection conn = configureConnection(url, proxy, method, headers, requestBody, connectTimeout, readTimeout);
        if(conn.getDoOutput()) {
            OutputStream stream = conn.getOutputStream();
            try {
                stream.write(requestBody, 0, requestBody.length);
            } finally {
                // Closing in finally runs even when write throws, and the IOException from write
                // still reaches the caller.
                StreamUtils.closeQuietly(stream);
            }
        }
        return conn;
    }

    /**
     * URLEncoder uses form encoding with '+' for spaces; with encodePlus false those become %20,
     * e.g. "a b+c" gives a+b%2Bc or a%20b%2Bc. Null or empty input comes back unchanged, as does
     * the input for an unsupported charset name.
     */
    public static String urlEncode(String str, boolean encodePlus, Charset charset) {
        if (str == null || str.length() == 0) {
            return str;
        }
        Preconditions.checkNotNull(charset);
        try {
            String str2 = URLEncoder.encode(str, charset.name());
            return !encodePlus ? str2.replace("+", "%20") : str2;
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    private static HttpURLConnection openConnection(URL url, Proxy proxy) throws IOException {
        if (proxy == null) {
            return (HttpURLConnection) url.openConnection();
        }
        return (HttpURLConnection) url.openConnection(proxy);
    }

}
