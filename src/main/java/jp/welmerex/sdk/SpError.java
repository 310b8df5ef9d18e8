/*
 * Base checked exception for these errors, holding a public integer code that stays -1 unless a
 * constructor sets it.
 */
package jp.welmerex.sdk;

/**
 * 各種処理にエラーが発生した際におきるExceptions
 *
 */
public class SpError extends Exception {
    public int code = -1;

    @SuppressWarnings("unused")
    public SpError() {
        super();
    }

    public SpError(String message, int code) {
        super(message);
        this.code = code;
    }

    public SpError(Throwable throwable, int code) {
        super(throwable);
        this.code = code;
    }

    @Override
    public String getMessage() {
        // Appends the code in brackets, so an empty error gives "null[-1]".
        return super.getMessage() + "[" + code + "]";
    }
}
