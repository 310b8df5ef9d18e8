package api;

/**
 * Where requests are sent: a scheme ("http" or "https") and a host name.
 */
public interface Endpoint {
    String getHost();

    String getScheme();
}
