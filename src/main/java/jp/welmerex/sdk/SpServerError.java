/*
 * Final SpError for server failures, created empty or from a message and code.
 */
package jp.welmerex.sdk;

/**
 * サーバにてエラーが発生した際に通知されるエラー
 *
 */
public final class SpServerError extends SpError {

    public SpServerError() {
        super();
    }

    public SpServerError(String message, int code) {
        super(message, code);
    }
}
