package com.callenia.util;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Reads data appended to an APK in its APK Signing Block: each ID-value pair of the block whose
 * value is a JSON object is searched for the key.
 */
public class ApkAppendDataReader {
	private static final long MAGIC_LO = 0x20676953204b5041L; // "APK Sig "
	private static final long MAGIC_HI = 0x3234206b636f6c42L; // "Block 42"

	/**
	 * @return the value stored under key, or null when the APK has no such data.
	 */
	public static String readAppendData(File apk, String key) {
		try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
			ByteBuffer eocd = ApkCommentReader.findEndOfCentralDirectory(file);
			if (eocd == null) {
				return null;
			}
			long centralDirectory = eocd.getInt(16) & 0xffffffffL;
			if (centralDirectory < 32) {
				return null;
			}
			ByteBuffer footer = read(file, centralDirectory - 24, 24);
			if (footer.getLong(8) != MAGIC_LO || footer.getLong(16) != MAGIC_HI) {
				return null;
			}
			long blockSize = footer.getLong(0);
			long blockStart = centralDirectory - blockSize - 8;
			if (blockSize < 24 || blockStart < 0) {
				return null;
			}
			ByteBuffer pairs = read(file, blockStart + 8, (int) (blockSize - 24));
			while (pairs.remaining() >= 12) {
				int length = (int) pairs.getLong();
				if (length < 4 || length > pairs.remaining()) {
					return null;
				}
				pairs.getInt(); // the pair's id
				byte[] value = new byte[length - 4];
				pairs.get(value);
				String found = findKey(new String(value, Charset.forName("UTF-8")), key);
				if (found != null) {
					return found;
				}
			}
		} catch (IOException e) {
			LogUtil.log("ApkAppendDataReader: " + e);
		}
		return null;
	}

	private static String findKey(String value, String key) {
		try {
			JSONObject json = new JSONObject(value);
			return json.has(key) ? json.getString(key) : null;
		} catch (Exception notJson) {
			return null;
		}
	}

	private static ByteBuffer read(RandomAccessFile file, long offset, int length) throws IOException {
		byte[] bytes = new byte[length];
		file.seek(offset);
		file.readFully(bytes);
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}
}
