/*
 * Holds the last parse error code and message in static fields shared by all callers; LyricsParser
 * sets the code first and then the message.
 */
package app.lyrics;

/**
 * 解析状態を扱うクラス
 */
/* package */ abstract class ParseStatus
{
	/** エラーコード (0:OK、それ以外：エラーコード) */
	private static int errorCode = 0;

	/** エラーに対するメッセージ */
	private static String errorMessage = "";

	/**
	 * エラーコードをセットする. 0の場合はエラーメッセージも消去する
	 */
	public static void setErrorCode(final int code)
	{
		errorCode = code;

		// 初期化
		if (errorCode == 0)
		{
			errorMessage = "";
		}
	}

	// ***********************************************************************
	/**
	 * エラーメッセージをセットする
	 */
	// ***********************************************************************
	public static void setErrorMessage(final String message)
	{
		// A null message is stored as an empty string, so the field is never null.
		if (message != null) { errorMessage = message; }
		else { errorMessage = ""; }
	}

}
