/*
 * Final SpError for network failures, created empty or from a cause and code.
 */
package jp.welmerex.sdk;

/**
 * ネットワーク通信にてエラーが発生した際に通知されるエラー
 *
 */
public final class SpNetworkError extends SpError {

    public SpNetworkError() {
        super();
    }

    public SpNetworkError(Throwable throwable, int code) {
        super(throwable, code);
    }
}
