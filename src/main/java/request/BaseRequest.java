package request;

import http.HttpConnector;
import http.MediaType;
import parser.ResponseParser;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One call to the web API: a path, parameters, the content type expected back and the parser
 * that reads the answer. The parameters travel in the query string, or, for a request whose
 * getQuery gives null, form-encoded in a POST body.
 */
public abstract class BaseRequest {
    private final Map<String, String> params = new LinkedHashMap<>();

    public abstract String getPath();

    public abstract ResponseParser getResponseParser();

    /**
     * The content type accepted in the response; null accepts any.
     */
    public MediaType getContentType() {
        return null;
    }

    /**
     * Replaces the parameters with a copy of the given ones; null clears them.
     */
    public void setParams(Map params) {
        this.params.clear();
        if (params != null) {
            this.params.putAll(params);
        }
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    protected String buildQuery() {
        return HttpConnector.encodeParams(params, StandardCharsets.UTF_8);
    }

    public String getQuery() {
        return buildQuery();
    }

    public String getBody() {
        return getQuery() == null ? buildQuery() : null;
    }

    public String getMethod() {
        return getBody() != null ? "POST" : "GET";
    }
}
