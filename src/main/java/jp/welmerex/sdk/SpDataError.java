/*
 * Final SpError for data failures, created empty or from a cause and code.
 */
package jp.welmerex.sdk;

/**
 * データの処理にエラーが発生した際に通知されるエラー
 *
 */
public final class SpDataError extends SpError {

    public SpDataError() {
        super();
    }

    public SpDataError(Throwable throwable, int code) {
        super(throwable, code);
    }
}
