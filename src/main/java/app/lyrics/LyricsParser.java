/*
 * Parses a binary lyrics blob into per-line timestamps and strings. getSyncData runs readHeader
 * and then readLyrics on the same byte array, stopping at the first nonzero return; readHeader
 * fills header.flags, which decodeTimeInfo and readLyrics read afterwards, so that order is
 * required. Multi-byte integers are little-endian and decoded byte by byte. Each failure records a
 * code and message in the static ParseStatus fields and returns that code; on success the results
 * sit in the lines and timestamps arrays exposed by the two getters.
 */
package app.lyrics;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * 歌詞データを解析するクラス
 * <p>
 * ヘッダー部<br>
 *   0: 識別子(8byte) MHDROBJT<br>
 *   8: サイズ(4byte、リトルエンディアン) 常に44<br>
 *   12: バージョン(4byte) "2.00"<br>
 *   24: 暗号化フラグ(1byte) 1:暗号化あり<br>
 *   25: 圧縮フラグ(1byte)<br>
 *   26: コード(2byte、リトルエンディアン) 暗号解除に使う値の元<br>
 * 歌詞部<br>
 *   44: 識別子(8byte) MLRCOBJT<br>
 *   52: サイズ(4byte)<br>
 *   56: 行数(4byte)<br>
 *   64: 時間情報(2byte)<br>
 *   66: 一行のバイト数(2byte)<br>
 *   204: 行ごとの時刻(2byte×行数)<br>
 *   その後: 行ごとの歌詞(一行のバイト数×行数) UTF-16LE<br>
 */
/* package */ class LyricsParser
{
	/// "2.00"
	private static final byte[] versionBytes = new byte[] { '2', '.', '0', '0' };
	/// "MHDROBJT"
	private static final byte[] headerMagic = new byte[] { 'M', 'H', 'D', 'R', 'O', 'B', 'J', 'T' };
	/// "MLRCOBJT"
	private static final byte[] lyricsMagic = new byte[] { 'M', 'L', 'R', 'C', 'O', 'B', 'J', 'T' };


	/// ヘッダー部のデータ
	private LyricsHeader header = null;

	/// 歌詞部のデータ
	private LyricsInfo lyricsInfo = null;

	/// 解析済のタイムスタンプ
	private int[] timestamps = null;

	/// 解析済の歌詞
	private String[] lines = null;

	/**
	 * コンストラクター
	 */
	@SuppressWarnings("WeakerAccess")
	public LyricsParser()
	{
		// The header object is built once here and shared by both read steps; readHeader writes
		// version and flags into it rather than allocating a new one.
		header = new LyricsHeader();

		// ヘッダー部分で使用するオブジェクトを作成する
		header.setLineInfo(new LineTag());
		header.flags = new TagFlags();
		header.setPadding(new HeaderPadding());

		lyricsInfo = new LyricsInfo();
	}

	/**
	 * ヘッダー部を読み込みデータ設定
	 * @param data 対象データ
	 * @return エラーコード 0：正常終了 以外：エラー発生
	 */
	@SuppressWarnings("WeakerAccess")
	private int readHeader(final byte[] data)
	{
		final String errObjName  = "ReadHeaderObjt";
		final String paramError  = "Data Parameter is Null Error.";
		final String blankError  = "Data Parameter is Blank Error.";
		final String matchingErr = "Header Matching is Error.";

		// Every failure in this method returns this one code, so the ParseStatus message is what
		// tells the failing step apart.
		final int lyricsHeaderID = 90001;

		// 共通の定義
		final int HEADER_FULL_LENGTH = 8;
		final int HEADER_WORD_LENGTH = 4;

		// 引数チェック
		if (data == null)
		{
			ParseStatus.setErrorCode(lyricsHeaderID);
			ParseStatus.setErrorMessage(errObjName + ":" + paramError);

			return lyricsHeaderID;
		}

		if (data.equals(""))
		{
			ParseStatus.setErrorCode(lyricsHeaderID);
			ParseStatus.setErrorMessage(errObjName + ":" + blankError);

			return lyricsHeaderID;
		}

		// ファイルフォーマット判別部
		int i;
		// 共通のオブジェクト定義
		final byte[] binMHDCHar = new byte[HEADER_FULL_LENGTH];
		// 文字列の指定位置から指定数分のBinaryを取得しbyte配列にCopyする
		try
		{
			// Data shorter than 8 bytes makes arraycopy throw, which is turned into an error
			// return instead of escaping.
			System.arraycopy(data, 0, binMHDCHar, 0, HEADER_FULL_LENGTH);
		}
		catch(IndexOutOfBoundsException e)
		{
			ParseStatus.setErrorCode(lyricsHeaderID);
			ParseStatus.setErrorMessage(errObjName + "::Header IndexOutOfBounds:" + e.getMessage());
			return lyricsHeaderID;
		}
		catch(ArrayStoreException e)
		{
			ParseStatus.setErrorCode(lyricsHeaderID);
			ParseStatus.setErrorMessage(errObjName + "::Header ArrayStore:" + e.getMessage());
			return lyricsHeaderID;
		}
		catch(NullPointerException e)
		{
			ParseStatus.setErrorCode(lyricsHeaderID);
			ParseStatus.setErrorMessage(errObjName + "::Header NullPointer:" + e.getMessage());
			return lyricsHeaderID;
		}

		if (!Arrays.equals(binMHDCHar, headerMagic))
		{
			ParseStatus.setErrorCode(lyricsHeaderID);
			ParseStatus.setErrorMessage(errObjName + ":" + matchingErr);

			return lyricsHeaderID;
		}

		int size = 0;

		// 共通のオブジェクトのbyte配列
		final byte[] tmpBinBytes = new byte[HEADER_WORD_LENGTH];
		// サイズ取得
		// 文字列の指定位置から指定数分のBinaryを取得しbyte配列にCopyする
		try
		{
			// Bytes 8 to 11 hold the header size; this 4-byte buffer is reused later for the
			// 2-byte code.
			System.arraycopy(data, HEADER_FULL_LENGTH, tmpBinBytes, 0, HEADER_WORD_LENGTH);
		}
		catch(IndexOutOfBoundsException e)
		{
			ParseStatus.setErrorCode(lyricsHeaderID);
			ParseStatus.setErrorMessage(errObjName + "::Size IndexOutOfBounds:" + e.getMessage());
			return lyricsHeaderID;
		}
		catch(ArrayStoreException e)
		{
			ParseStatus.setErrorCode(lyricsHeaderID);
			ParseStatus.setErrorMessage(errObjName + "::Size ArrayStore:" + e.getMessage());
			return lyricsHeaderID;
		}
		catch(NullPointerException e)
		{
			ParseStatus.setErrorCode(lyricsHeaderID);
			ParseStatus.setErrorMessage(errObjName + "::Size NullPointer:" + e.getMessage());
			return lyricsHeaderID;
		}

		for(i = 0; i < HEADER_WORD_LENGTH; i++)
		{
			// Reads from index 3 down to 0, so the last byte is most significant; adding 256 and
			// taking the remainder turns a signed byte such as -1 into 255. Example: bytes 2C 00
			// 00 00 give 44.
			size = (size << 8) + (tmpBinBytes[3 - i] + 256) % 256;
		}
		// ヘッダーサイズ (44)
		final int sizeCheck = (HEADER_FULL_LENGTH * 5) + 4;

		// The size must be exactly 8 * 5 + 4 = 44; any other value is rejected.
		if (size != sizeCheck)
		{
			ParseStatus.setErrorCode(lyricsHeaderID);
			ParseStatus.setErrorMessage(errObjName + ":Header Size is Error.");

			return lyricsHeaderID;
		}

		// Version取得
		// 文字列の指定位置から指定数分のBinaryを取得しbyte配列にCopyする
		try
		{
			// Version bytes are copied straight into header.version, then must equal the four
			// bytes of "2.00".
			System.arraycopy(data, 12, header.version, 0, 4);
		}
		catch(IndexOutOfBoundsException e)
		{
			ParseStatus.setErrorCode(lyricsHeaderID);
			ParseStatus.setErrorMessage(errObjName + "::Version IndexOutOfBounds:" + e.getMessage());
			return lyricsHeaderID;
		}
		catch(ArrayStoreException e)
		{
			ParseStatus.setErrorCode(lyricsHeaderID);
			ParseStatus.setErrorMessage(errObjName + "::Version ArrayStore:" + e.getMessage());
			return lyricsHeaderID;
		}
		catch(NullPointerException e)
		{
			ParseStatus.setErrorCode(lyricsHeaderID);
			ParseStatus.setErrorMessage(errObjName + "::Version NullPointer:" + e.getMessage());
			return lyricsHeaderID;
		}
		// Versionチェック
		if (!Arrays.equals(header.version, versionBytes))
		{
			ParseStatus.setErrorCode(lyricsHeaderID);
			ParseStatus.setErrorMessage(errObjName + ":Version is Error.");

			return lyricsHeaderID;
		}

		// 暗号化、圧縮Flag取得
		if (data.length < 26)
		{
			ParseStatus.setErrorCode(lyricsHeaderID);
			ParseStatus.setErrorMessage(errObjName + "::Flags IndexOutOfBounds");
			return lyricsHeaderID;
		}
		// Offsets 24 and 25 are read by direct indexing outside any try block, so the length check
		// above must stay ahead of these lines to keep an ArrayIndexOutOfBoundsException from
		// escaping.
		header.flags.encrypted = data[24];     // Set ecrypt Flag
		header.flags.packed = data[25];     // Set pack Flag

		// コード取得
		// 文字列の指定位置から指定数分のBinaryを取得しbyte配列にCopyする
		try
		{
			// The code is a 2-byte value at offsets 26 and 27, read into the first two slots of
			// the 4-byte buffer.
			System.arraycopy(data, 26, tmpBinBytes, 0, 2);
		}
		catch(IndexOutOfBoundsException e)
		{
			ParseStatus.setErrorCode(lyricsHeaderID);
			ParseStatus.setErrorMessage(errObjName + "::Value IndexOutOfBounds:" + e.getMessage());
			return lyricsHeaderID;
		}
		catch(ArrayStoreException e)
		{
			ParseStatus.setErrorCode(lyricsHeaderID);
			ParseStatus.setErrorMessage(errObjName + "::Value ArrayStore:" + e.getMessage());
			return lyricsHeaderID;
		}
		catch(NullPointerException e)
		{
			ParseStatus.setErrorCode(lyricsHeaderID);
			ParseStatus.setErrorMessage(errObjName + "::Value NullPointer:" + e.getMessage());
			return lyricsHeaderID;
		}

		for(i = 0; i < 2; i++)
		{
			final int data1 = (tmpBinBytes[1 - i] + 256) % 256;
			// Builds code from index 1 then 0; on a new parser code starts at 0, so bytes 34 12
			// give 0x1234.
			header.flags.code = (header.flags.code << 8) + data1;
		}

		// 正常終了
		ParseStatus.setErrorCode(0);
		// Success is reported both by this return value and through ParseStatus, whose message is
		// cleared when the code is set to 0.
		return 0;
	}

	/**
	 * 歌詞部を読み込みデータ設定
	 * @param data 対象のbinary
	 * @return エラーコード 0：正常終了 以外：エラー発生
	 */
	@SuppressWarnings("ForLoopReplaceableByForEach")
	private int readLyrics(final byte[] data)
	{
		// Reads the lyrics section at fixed offsets from 44 onward and relies on readHeader having
		// already filled header.flags.
		final String errObjName = "ReadLyricsObjt";
		final String paramError = "Data Parameter is Null Error.";
		final String blankError = "Data Parameter is Blank Error.";
		final String matchingErr = "Header Matching is Error.";

		final int lyricsDataID  = 90001;

		// 読み込み時のエラーチェック
		if (data == null)
		{
			ParseStatus.setErrorCode(lyricsDataID);
			ParseStatus.setErrorMessage(errObjName + ":" + paramError);

			return lyricsDataID;
		}

		if (data.equals(""))
		{
			ParseStatus.setErrorCode(lyricsDataID);
			ParseStatus.setErrorMessage(errObjName + ":" + blankError);

			return lyricsDataID;
		}

		// 歌詞データ部分の取得
		int i;

		// 歌詞部の識別子
		final byte[] binMIRCChar = new byte[8];

		// 文字列の指定位置から指定数分のBinaryを取得しbyte配列にCopyする
		try
		{
			// The lyrics magic must start right after the 44-byte header.
			System.arraycopy(data, 44, binMIRCChar, 0, 8);
		}
		catch(IndexOutOfBoundsException e)
		{
			ParseStatus.setErrorCode(lyricsDataID);
			ParseStatus.setErrorMessage(errObjName + "::Lyrics IndexOutOfBounds:" + e.getMessage());
			return lyricsDataID;
		}
		catch(ArrayStoreException e)
		{
			ParseStatus.setErrorCode(lyricsDataID);
			ParseStatus.setErrorMessage(errObjName + "::Lyrics ArrayStore:" + e.getMessage());
			return lyricsDataID;
		}
		catch(NullPointerException e)
		{
			ParseStatus.setErrorCode(lyricsDataID);
			ParseStatus.setErrorMessage(errObjName + "::Lyrics NullPointer:" + e.getMessage());
			return lyricsDataID;
		}

		if (!Arrays.equals(binMIRCChar, lyricsMagic))
		{
			ParseStatus.setErrorCode(lyricsDataID);
			ParseStatus.setErrorMessage(errObjName + ":" + matchingErr);
			return lyricsDataID;
		}
		int size = 0;


		// 歌詞部分のサイズ取得
		final byte[] tmpBinBytes = new byte[4];     // 共通のオブジェクト
		// 文字列の指定位置から指定数分のBinaryを取得しbyte配列にCopyする
		try
		{
			System.arraycopy(data, 44 + 8, tmpBinBytes, 0, 4);
		}
		catch(IndexOutOfBoundsException e)
		{
			ParseStatus.setErrorCode(lyricsDataID);
			ParseStatus.setErrorMessage(errObjName + "::Size IndexOutOfBounds:" + e.getMessage());
			return lyricsDataID;
		}
		catch(ArrayStoreException e)
		{
			ParseStatus.setErrorCode(lyricsDataID);
			ParseStatus.setErrorMessage(errObjName + "::Size ArrayStore:" + e.getMessage());
			return lyricsDataID;
		}
		catch(NullPointerException e)
		{
			ParseStatus.setErrorCode(lyricsDataID);
			ParseStatus.setErrorMessage(errObjName + "::Size NullPointer:" + e.getMessage());
			return lyricsDataID;
		}

		for(i = 0; i < 4; i++)
		{
			final int data1 = (tmpBinBytes[3 - i] + 256) % 256;
			size = (size << 8) + data1;
		}

		// サイズチェックは行わない

		// 行数の取得
		// 文字列の指定位置から指定数分のBinaryを取得しbyte配列にCopyする
		try
		{
			// Line count sits at offsets 56 to 59 and is decoded little-endian into
			// lyricsInfo.lineCount.
			System.arraycopy(data, 44 + 8 + 4, tmpBinBytes, 0, 4);
		}
		catch(IndexOutOfBoundsException e)
		{
			ParseStatus.setErrorCode(lyricsDataID);
			ParseStatus.setErrorMessage(errObjName + "::Allline IndexOutOfBounds:" + e.getMessage());
			return lyricsDataID;
		}
		catch(ArrayStoreException e)
		{
			ParseStatus.setErrorCode(lyricsDataID);
			ParseStatus.setErrorMessage(errObjName + "::Allline ArrayStore:" + e.getMessage());
			return lyricsDataID;
		}
		catch(NullPointerException e)
		{
			ParseStatus.setErrorCode(lyricsDataID);
			ParseStatus.setErrorMessage(errObjName + "::Allline NullPointer:" + e.getMessage());
			return lyricsDataID;
		}

		for(i = 0; i < 4; i++)
		{
			final int data1 = (tmpBinBytes[3 - i] + 256) % 256;
			lyricsInfo.lineCount = (lyricsInfo.lineCount << 8) + data1;
		}

		// 行ごとの時刻がデータ内に収まらない行数は受け付けない
		if (lyricsInfo.lineCount < 0 || lyricsInfo.lineCount > Math.max(0, (data.length - 204) / 2))
		{
			// Reached when the count is negative, from a high top byte, or exceeds (length - 204)
			// / 2, since each line needs a 2-byte time from offset 204; 210 bytes allow at most 3
			// lines.
			ParseStatus.setErrorCode(lyricsDataID);
			ParseStatus.setErrorMessage(errObjName + ":Line Count is Error.");
			return lyricsDataID;
		}

		// 行数分の領域を作成する
		int tmpBin0 = lyricsInfo.lineCount % 2;
		tmpBin0 = lyricsInfo.lineCount;

		// Both arrays are sized from the validated count before any line is read, so a later
		// failure leaves them partly filled and still visible through the getters.
		timestamps = new int[tmpBin0];
		lines = new String[tmpBin0];

		// 暗号解除に使う値
		final int padTime = decodeTimeInfo();

		// 時間情報の取得
		// 文字列の指定位置から指定数分のBinaryを取得しbyte配列にCopyする
		try
		{
			// The key padTime, computed just above from header.flags, is shared by the timestamp
			// loop and the text loop below.
			System.arraycopy(data, 64, tmpBinBytes, 0, 2);
		}
		catch(IndexOutOfBoundsException e)
		{
			ParseStatus.setErrorCode(lyricsDataID);
			ParseStatus.setErrorMessage(errObjName + "::TimeInfo IndexOutOfBounds:" + e.getMessage());
			return lyricsDataID;
		}
		catch(ArrayStoreException e)
		{
			ParseStatus.setErrorCode(lyricsDataID);
			ParseStatus.setErrorMessage(errObjName + "::TimeInfo ArrayStore:" + e.getMessage());
			return lyricsDataID;
		}
		catch(NullPointerException e)
		{
			ParseStatus.setErrorCode(lyricsDataID);
			ParseStatus.setErrorMessage(errObjName + "::TimeInfo NullPointer:" + e.getMessage());
			return lyricsDataID;
		}

		for(i = 0; i < 2; i++)
		{
			final int data1 = (tmpBinBytes[1 - i] + 256) % 256;
			lyricsInfo.timeInfo = (lyricsInfo.timeInfo << 8) + data1;
		}

		// 一行のバイト数の取得
		// 文字列の指定位置から指定数分のBinaryを取得しbyte配列にCopyする
		try
		{
			// lineLength from offsets 66 and 67 fixes the byte width of every line slot, so line l
			// starts at 204 + 2 * lineCount + l * lineLength.
			System.arraycopy(data, 66, tmpBinBytes, 0, 2);
		}
		catch(IndexOutOfBoundsException e)
		{
			ParseStatus.setErrorCode(lyricsDataID);
			ParseStatus.setErrorMessage(errObjName + "::Oneline IndexOutOfBounds:" + e.getMessage());
			return lyricsDataID;
		}
		catch(ArrayStoreException e)
		{
			ParseStatus.setErrorCode(lyricsDataID);
			ParseStatus.setErrorMessage(errObjName + "::Oneline ArrayStore:" + e.getMessage());
			return lyricsDataID;
		}
		catch(NullPointerException e)
		{
			ParseStatus.setErrorCode(lyricsDataID);
			ParseStatus.setErrorMessage(errObjName + "::Online NullPointer:" + e.getMessage());
			return lyricsDataID;
		}

		for(i = 0; i < 2; i++)
		{
			final int data1 = (tmpBinBytes[1 - i] + 256) % 256;
			lyricsInfo.lineLength = (lyricsInfo.lineLength << 8) + data1;
		}

		// bigCount and latterTimeInfo carry across iterations: bigCount counts the 65536 wraps so
		// far and latterTimeInfo holds the previous unwrapped time.
		int cutTimeInfo = 0;
		int bigCount    = 0;
		int latterTimeInfo = 0;
		int postTime;
		// 行ごとの歌詞のバイト数 (0x00 0x00 の手前まで)
		int j = 0;

		for(i = 0; i < tmpBin0; i++)
		{
			// 行ごとの時刻は204バイト目から2バイトずつ並ぶ
			final int datax = 204 + (i * 2);
			// 文字列の指定位置から指定数分のBinaryを取得しbyte配列にCopyする
			try
			{
				// The count check above keeps 204 + 2 * lineCount within the data, so each 2-byte
				// time read here lies inside it.
				System.arraycopy(data, datax, tmpBinBytes, 0, 2);
			}
			catch(IndexOutOfBoundsException e)
			{
				ParseStatus.setErrorCode(lyricsDataID);
				ParseStatus.setErrorMessage(errObjName + "::Data IndexOutOfBounds:" + e.getMessage());
				return lyricsDataID;
			}
			catch(ArrayStoreException e)
			{
				ParseStatus.setErrorCode(lyricsDataID);
				ParseStatus.setErrorMessage(errObjName + "::Data ArrayStore:" + e.getMessage());
				return lyricsDataID;
			}
			catch(NullPointerException e)
			{
				ParseStatus.setErrorCode(lyricsDataID);
				ParseStatus.setErrorMessage(errObjName + "::Data NullPointer:" + e.getMessage());
				return lyricsDataID;
			}
			cutTimeInfo = 0;
			for(j = 0; j < 2; j++)
			{
				final int data1 = (tmpBinBytes[1 - j] + 256) % 256;
				cutTimeInfo = (cutTimeInfo << 8) + data1;

			}

			// Only flag value 1 triggers decryption, and the XOR is applied to the 16-bit time
			// before wrap handling.
			if (header.flags.encrypted == 1)
			{
				// 暗号化されていた場合はpadTimeとXORを取る
				cutTimeInfo = cutTimeInfo ^ padTime;
			}

			do      // 前の時刻より小さい場合は65536ずつ繰り上げて単調増加にする
			{
				// Example: previous 65530 and raw 5 gives bigCount 1 and time 65541; bigCount
				// never decreases, so later times keep that offset.
				postTime = cutTimeInfo + (bigCount * 65536);

				if (latterTimeInfo > postTime)
				{
					bigCount++;
				}
			} while (latterTimeInfo > postTime);
			latterTimeInfo = postTime;

			// Each stored timestamp is the unwrapped value multiplied by 10.
			timestamps[i] = latterTimeInfo * 10;
		}

		// 歌詞の取得 (バッファは全行で使い回す)
		final byte[] cutLyrics = new byte[Math.max(66, lyricsInfo.lineLength + 2)];
		// The shared buffer has 2 bytes beyond lineLength so the terminator write and the j + 1
		// read at the last pair stay in bounds; each line copies exactly lineLength bytes from its
		// own slot, so reuse does not mix lines.
		for(int l = 0; l < lyricsInfo.lineCount; l++)
		{
			final int dataz        = 204 + (tmpBin0 * 2) + (l * lyricsInfo.lineLength);

			try
			{
				System.arraycopy(data, dataz, cutLyrics, 0, lyricsInfo.lineLength);
			}
			catch(IndexOutOfBoundsException e)
			{
				ParseStatus.setErrorCode(lyricsDataID);
				ParseStatus.setErrorMessage(errObjName + "::Data2 IndexOutOfBounds:" + e.getMessage());
				return lyricsDataID;
			}
			catch(ArrayStoreException e)
			{
				ParseStatus.setErrorCode(lyricsDataID);
				ParseStatus.setErrorMessage(errObjName + "::Data2 ArrayStore:" + e.getMessage());
				return lyricsDataID;
			}
			catch(NullPointerException e)
			{
				ParseStatus.setErrorCode(lyricsDataID);
				ParseStatus.setErrorMessage(errObjName + "::Data2 NullPointer:" + e.getMessage());
				return lyricsDataID;
			}

			if (header.flags.encrypted == 1)
			{
				// The zero-pair test runs on the raw bytes before XOR, so an encrypted line ends
				// at a stored 00 00; j finishes as the byte length of the text.
				for(j = 0; j < lyricsInfo.lineLength; )
				{
					// 0x00 0x00 を終了データとする
					if (((cutLyrics[j] & 0xFF) == 0) && ((cutLyrics[j + 1] & 0xFF) == 0)) { break; }

					// 1文字 = 2バイトごとにXORする
					cutLyrics[j] = (byte)(cutLyrics[j] ^ (byte)(padTime & 0x00FF));
					// The first byte of each pair uses bits 0 to 7 of padTime, the second byte
					// bits 8 to 15.
					cutLyrics[j + 1] = (byte)(cutLyrics[j + 1] ^ (byte)((padTime & 0x00FF00) >> 8));

					j = j + 2;
				}

				if (j == lyricsInfo.lineLength)
				{
					// When no terminator was found, a zero pair is written just past the line
					// inside the 2-byte slack; the String below still uses only j bytes.
					cutLyrics[j    ] = '\0';
					cutLyrics[j + 1] = '\0';
				}
			}
			else
			{
				// 暗号化されていない行も 0x00 0x00 までを歌詞とする
				for (j = 0; j < lyricsInfo.lineLength && (cutLyrics[j] != 0 || cutLyrics[j + 1] != 0); j += 2)
				{
				}
			}

			try
			{
				// Decodes only the first j bytes, dropping the 00 00 pair and anything after it;
				// afterwards only CRLF pairs are removed, while a lone CR or LF stays.
				lines[l] = new String(cutLyrics, 0, j, "UTF-16LE");
			}
			catch (final UnsupportedEncodingException e)
			{
				ParseStatus.setErrorCode(lyricsDataID);
				ParseStatus.setErrorMessage(errObjName + "::Exception:" + e.getMessage());
				return lyricsDataID;
			}

			// \r\n改行コードを取り除く
			lines[l] = lines[l].replaceAll("\r\n", "");
		}

		// 正常終了
		ParseStatus.setErrorCode(0);
		return 0;
	}

	/**
	* ヘッダー部から暗号解除に使用する値を抽出する.
	* @return 暗号解除に使用する値
	*/
	private int decodeTimeInfo()
	{
		// With encryption off the raw code is returned; readLyrics applies the key only when
		// encrypted is 1.
		if (header.flags.encrypted == 0)
		{
			return header.flags.code;
		}

		// Packed data swaps neighbouring 2-bit groups of the code: bits 13-12 trade with 11-10,
		// 9-8 with 7-6, and 5-4 with 3-2, while 15-14 and 1-0 stay. Example: 0x0C00 becomes
		// 0x3000. The byte casts hold values 0 to 3, so they change nothing.
		if(header.flags.packed == 1)
		{
			// 暗号化されているがPackされているものでない場合もあるため
			// Encryptedで条件を分け

			return
					((byte)((header.flags.code & 0xc000) >> 14) << 14)
							|
					((byte)((header.flags.code & 0x0c00) >> 10) << 12)
							|
					((byte)((header.flags.code & 0x3000) >> 12) << 10)
							|
					((byte)((header.flags.code & 0x00c0) >>  6) <<  8)
							|
					((byte)((header.flags.code & 0x0300) >>  8) <<  6)
							|
					((byte)((header.flags.code & 0x000c) >>  2) <<  4)
							|
					((byte)((header.flags.code & 0x0030) >>  4) <<  2)
							|
					((byte)((header.flags.code & 0x0003)      )      )
			;
		}
		else
		{
			// Encrypted but with a packed flag other than 1: the code is used unchanged.
			return header.flags.code;
		}
	}

	/**
	 * 解析処理
	 * @param data 歌詞データ
	 * @return 解析状態
	 */
	@SuppressWarnings("WeakerAccess")
	public int getSyncData(final byte[] data)
	{
		// Checks for null here as well as in each read step, then runs readHeader before
		// readLyrics, because readLyrics and decodeTimeInfo depend on the flags that readHeader
		// fills.
		final String errObjName  = "getSyncData";
		final String paramError  = "Data Parameter is Null Error.";
		final String blankError  = "Data Parameter is Blank Error.";

		final int lyricsDataID = 90001;

		// 読み込み時のエラーチェック
		if (data == null)
		{
			ParseStatus.setErrorCode(lyricsDataID);
			ParseStatus.setErrorMessage(errObjName + ":" + paramError);

			return lyricsDataID;
		}

		if (data.equals(""))
		{
			ParseStatus.setErrorCode(lyricsDataID);
			ParseStatus.setErrorMessage(errObjName + ":" + blankError);

			return lyricsDataID;
		}

		int ret;

		// ヘッダー情報の取得設定
		ret = this.readHeader(data);
		if (ret != 0)
		{
			// The first failing step's code is returned as is, leaving that step's message in
			// ParseStatus.
			return ret;
		}

		// 歌詞情報の取得
		ret = this.readLyrics(data);
		if (ret != 0)
		{
			return ret;
		}

		// 返戻値の設定
		ParseStatus.setErrorCode(0);
		return 0;
	}

	/**
	 * Getter(ライン)の取得
	 * @return ライン
	 */
	@SuppressWarnings("WeakerAccess")
	public String[] getLines()
	{
		// Returns the internal array itself: null until readLyrics allocates it, and after success
		// one entry per line in file order.
		return lines;
	}

	/**
	 * Getter(TimeStamps)の取得
	 * @return タイムスタンプ
	 */
	@SuppressWarnings("WeakerAccess")
	public int[] getTimestamps()
	{
		// Returns the internal array, with the same length and order as getLines; each entry is
		// the scaled, unwrapped time for that line.
		return timestamps;
	}

	/**
	 * ヘッダー部分
	 */
	private class LyricsHeader
	{
		/// バージョン
		byte[] version = new byte [4];
		/// Line Info
		private LineTag lineInfo = new LineTag();
		/// Flag info
		TagFlags flags = new TagFlags();
		/// Padding Info
		private HeaderPadding padding = new HeaderPadding();

		/**
		 * 行情報設定
		 * @param value 行情報
		 */
		@SuppressWarnings("unused")
		public void setLineInfo(final LineTag value)
		{
			lineInfo = value;
		}

		/**
		 * パディング情報設定
		 * @param value パディング情報
		 */
		public void setPadding(final HeaderPadding value) { padding = value; }
	}

	/**
	 * パディング情報
	 */
	public class HeaderPadding
	{
		byte[] prefix = new byte[2];
		byte[] body = new byte[6];
	}

	/**
	 * Flag情報
	 */
	public class TagFlags
	{
		/// 暗号化Flg
		byte encrypted = 0;
		/// 圧縮Flg
		byte packed = 0;
		/// コード
		int code = 0;

	}

	/**
	 * 行情報
	 */
	public class LineTag
	{
		byte mode = 0;
		int count = 0;
		byte flag = 0;
	}

	/**
	 * 歌詞部の情報
	 */
	private class LyricsInfo
	{
		// 行数
		int lineCount = 0;
		// 時間情報
		int timeInfo  = 0;
		// 一行のバイト数
		int lineLength= 0;
	}



}
