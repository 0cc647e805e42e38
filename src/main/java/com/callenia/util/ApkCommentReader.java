package com.callenia.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Reads the comment of an APK's ZIP end-of-central-directory record.
 */
public class ApkCommentReader {
	static final int EOCD_SIGNATURE = 0x06054b50;
	static final int EOCD_SIZE = 22;

	/**
	 * @return the comment, or null when the file has none or can't be read.
	 */
	public static String readComment(File apk) {
		try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
			ByteBuffer eocd = findEndOfCentralDirectory(file);
			if (eocd == null) {
				return null;
			}
			int length = eocd.getShort(20) & 0xffff;
			if (length == 0) {
				return null;
			}
			byte[] comment = new byte[length];
			eocd.position(EOCD_SIZE);
			eocd.get(comment);
			return new String(comment, Charset.forName("UTF-8"));
		} catch (IOException e) {
			LogUtil.log("ApkCommentReader: " + e);
			return null;
		}
	}

	/**
	 * The record with the comment that follows it, little endian, or null when the file is no ZIP.
	 */
	static ByteBuffer findEndOfCentralDirectory(RandomAccessFile file) throws IOException {
		long fileLength = file.length();
		if (fileLength < EOCD_SIZE) {
			return null;
		}
		int tailLength = (int) Math.min(fileLength, EOCD_SIZE + 0xffff);
		byte[] tail = new byte[tailLength];
		file.seek(fileLength - tailLength);
		file.readFully(tail);
		ByteBuffer buffer = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = tailLength - EOCD_SIZE; i >= 0; i--) {
			if (buffer.getInt(i) == EOCD_SIGNATURE
					&& (buffer.getShort(i + 20) & 0xffff) == tailLength - EOCD_SIZE - i) {
				buffer.position(i);
				return buffer.slice().order(ByteOrder.LITTLE_ENDIAN);
			}
		}
		return null;
	}
}
