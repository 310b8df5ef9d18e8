/*
 * Answers yes-or-no questions about a fixed set of eight request method names: OPTIONS, GET, HEAD,
 * POST, PUT, DELETE, TRACE and CONNECT. Names are compared exactly and case-sensitively, and
 * checkNotNull rejects a null name first. isKnownMethod returns false for any other name, while
 * the four other predicates throw IllegalArgumentException for it. For that reason HttpConnector
 * checks isKnownMethod before it uses the others.
 */
package http;

import gesture.Preconditions;

public abstract class HttpMethod {
    /**
     * True only for GET and HEAD; HttpConnector enables connection caching from this.
     */
    public static boolean isCacheable(String method) {
        Preconditions.checkNotNull(method);
        // Each branch is an exact equals check, so a name like "Get" falls through every test to
        // the throw.
        if (method.equals("OPTIONS")) {
            return false;
        }
        if (method.equals("GET")) {
            return true;
        }
        if (method.equals("HEAD")) {
            return true;
        }
        if (method.equals("POST")) {
            return false;
        }
        if (method.equals("PUT")) {
            return false;
        }
        if (method.equals("DELETE")) {
            return false;
        }
        if (method.equals("TRACE")) {
            return false;
        }
        if (method.equals("CONNECT")) {
            return false;
        }
        throw new IllegalArgumentException("Unknown method: " + method);
    }

    /**
     * True only for POST and PUT; HttpConnector sends a request body only when this holds and a
     * body was given.
     */
    public static boolean requiresRequestBody(String method) {
        Preconditions.checkNotNull(method);
        if (method.equals("OPTIONS")) {
            return false;
        }
        if (method.equals("GET")) {
            return false;
        }
        if (method.equals("HEAD")) {
            return false;
        }
        if (method.equals("POST")) {
            return true;
        }
        if (method.equals("PUT")) {
            return true;
        }
        if (method.equals("DELETE")) {
            return false;
        }
        if (method.equals("TRACE")) {
            return false;
        }
        if (method.equals("CONNECT")) {
            return false;
        }
        throw new IllegalArgumentException("Unknown method: " + method);
    }

    /**
     * False only for HEAD and CONNECT; HttpConnector.hasResponseBody combines this with the status
     * code.
     */
    public static boolean permitsResponseBody(String method) {
        Preconditions.checkNotNull(method);
        if (method.equals("OPTIONS")) {
            return true;
        }
        if (method.equals("GET")) {
            return true;
        }
        if (method.equals("HEAD")) {
            return false;
        }
        if (method.equals("POST")) {
            return true;
        }
        if (method.equals("PUT")) {
            return true;
        }
        if (method.equals("DELETE")) {
            return true;
        }
        if (method.equals("TRACE")) {
            return true;
        }
        if (method.equals("CONNECT")) {
            return false;
        }
        throw new IllegalArgumentException("Unknown method: " + method);
    }

    /**
     * The checks run in a different order than in the other methods, but the same eight names
     * return true, and any other name returns false instead of throwing.
     */
    public static boolean isKnownMethod(String method) {
        Preconditions.checkNotNull(method);
        if (method.equals("OPTIONS")) {
            return true;
        }
        if (method.equals("GET")) {
            return true;
        }
        if (method.equals("HEAD")) {
            return true;
        }
        if (method.equals("PUT")) {
            return true;
        }
        if (method.equals("POST")) {
            return true;
        }
        if (method.equals("DELETE")) {
            return true;
        }
        if (method.equals("TRACE")) {
            return true;
        }
        if (method.equals("CONNECT")) {
            return true;
        }
        return false;
    }

    /**
     * True only for OPTIONS.
     */
    public static boolean isOptionsOnly(String method) {
        Preconditions.checkNotNull(method);
        if (method.equals("OPTIONS")) {
            return true;
        }
        if (method.equals("GET")) {
            return false;
        }
        if (method.equals("HEAD")) {
            return false;
        }
        if (method.equals("POST")) {
            return false;
        }
        if (method.equals("PUT")) {
            return false;
        }
        if (method.equals("DELETE")) {
            return false;
        }
        if (method.equals("TRACE")) {
            return false;
        }
        if (method.equals("CONNECT")) {
            return false;
        }
        throw new IllegalArgumentException("Unknown method: " + method);
    }
}
