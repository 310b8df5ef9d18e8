/*
 * Classifies status codes by half-open ranges: 100–199 informational, 200–299 successful.
 */
package http;

public abstract class HttpStatus {
    public static boolean isInformational(int code) {
        return 100 <= code && code < 200;
    }

    public static boolean isSuccessful(int code) {
        return 200 <= code && code < 300;
    }
}
