/*
 * Writes a small ZIP as the app's base.apk, optionally with an archive comment, a META-INF marker
 * entry or an APK Signing Block holding append data, and reads sign and sid values through
 * SignProvider, SidProvider and SystemUtil. Both providers keep a value in a static cache and in
 * default shared preferences, so setUp clears both. Tests that rewrite the APK and read again
 * clear them in between. Expected precedence runs from append data, to the comment's third field,
 * to the marker entry's suffix, and finally to the caller's default.
 */
package com.callenia.util;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;

/** Identity read from the APK, through the providers the game calls. */
@RunWith(RobolectricTestRunner.class)
public class SignProviderTest {
	/** The app as installed from apk: both of the APK's paths lead to it. */
	private Context app;
	private File apk;

	@Before
	public void setUp() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		// sourceDir and the overriding getPackageCodePath both point at this file, so whichever
		// path a provider reads leads to the APK the test wrote.
		apk = new File(application.getCacheDir(), "base.apk");
		application.getApplicationInfo().sourceDir = apk.getPath();
		app = new ContextWrapper(application) {
			@Override
			public String getPackageCodePath() {
				return apk.getPath();
			}
		};
		// The static caches are private, so reflection clears them; otherwise one test's value
		// would carry into the next.
		clearCache(SignProvider.class, "cachedSign");
		clearCache(SidProvider.class, "cachedSid");
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
	}

	@Test
	public void signFromCommentIsReadThenCached() throws Exception {
		writeApk("chan;web;s1gn", null, "META-INF/cztsign_meta");
		assertEquals("s1gn", SignProvider.getSign(app));

		// The rewritten APK has no sign, yet the earlier value still comes back, first from memory
		// and then, with the static cache cleared, from preferences.
		writeApk(null, null, "META-INF/cztsign_other");
		assertEquals("s1gn", SignProvider.getSign(app));
		clearCache(SignProvider.class, "cachedSign");
		assertEquals("saved for this version", "s1gn", SignProvider.getSign(app));
	}

	@Test
	public void signFromAppendDataWinsOverComment() throws Exception {
		// The sign comes from the append data value's field after the ';', not from the comment's
		// third field.
		writeApk("a;b;fromComment", "{\"YOUR_APPEND_DATA_KEY\":\"x;fromBlock\"}", null);
		assertEquals("fromBlock", SignProvider.getSign(app));
	}

	@Test
	public void signFromMetaInfEntryOrDefault() throws Exception {
		// A comment with only two fields gives no sign, so the marker entry's suffix after
		// cztsign_ is used.
		writeApk("only;two", null, "META-INF/cztsign_k_2");
		assertEquals("k_2", SignProvider.getSign(app));

		clearCache(SignProvider.class, "cachedSign");
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		writeApk(null, null, "assets/x");
		assertEquals("dflt", SignProvider.getSignOrDefault(app, "dflt"));
		// With nothing found, getSign returns the empty string while getSignOrDefault returns the
		// default.
		assertEquals("", SignProvider.getSign(app));
	}

	@Test
	public void sidFromMetaInfEntry() throws Exception {
		writeApk(null, null, "META-INF/cztksid_abc_1");
		assertEquals("abc_1", SidProvider.getSid(app));

		clearCache(SidProvider.class, "cachedSid");
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		// An entry with an empty suffix counts as no sid, so the default is returned.
		writeApk(null, null, "META-INF/cztksid_");
		assertEquals("none", SidProvider.getSidOrDefault(app, "none"));
	}

	@Test
	public void systemQueries() {
		assertTrue(SystemUtil.hasInstallerPackage(app, app.getPackageName()));
		// Expects the SDK level of the Robolectric run, as a string.
		assertEquals("35", SystemUtil.getSystemProperty(app, "ro.build.version.sdk"));
	}

	private static void clearCache(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// Null works as the target because both cache fields are static.
		field.set(null, null);
	}

	/** A ZIP with one entry, an optional comment and an optional signing block holding appendData. */
	private void writeApk(String comment, String appendData, String entryName) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Without a marker entry the ZIP still needs one entry, so a classes.dex placeholder
			// holding one byte is written.
			zip.putNextEntry(new ZipEntry(entryName != null ? entryName : "classes.dex"));
			zip.write(1);
			zip.closeEntry();
			if (comment != null) {
				// The comment is set before the stream closes, which is when ZipOutputStream
				// writes it into the end-of-central-directory record.
				zip.setComment(comment);
			}
		}
		byte[] data = bytes.toByteArray();
		if (appendData != null) {
			data = withSigningBlock(data, appendData.getBytes(StandardCharsets.UTF_8));
		}
		try (FileOutputStream out = new FileOutputStream(apk)) {
			out.write(data);
		}
	}

	private static byte[] withSigningBlock(byte[] zip, byte[] value) {
		ByteBuffer in = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
		// The end-of-central-directory record takes at least 22 bytes, so the search for its
		// signature starts there and walks back past any comment.
		int eocd = zip.length - 22;
		while (in.getInt(eocd) != 0x06054b50) {
			eocd--;
		}
		// Offset 16 of that record holds the start of the central directory, which is where the
		// block is inserted.
		int centralDirectory = in.getInt(eocd + 16);
		long pairLength = 4 + value.length;
		// Follows the APK Signing Block layout: the pair's length field (8), the pair, the
		// repeated size (8) and the 16-byte magic. The leading size field is not counted, hence
		// the extra 8 bytes allocated. For the 38-byte append data in
		// signFromAppendDataWinsOverComment, pairLength is 42, blockSize is 74 and the block is 82
		// bytes.
		long blockSize = 8 + pairLength + 8 + 16;
		ByteBuffer block = ByteBuffer.allocate((int) (blockSize + 8)).order(ByteOrder.LITTLE_ENDIAN);
		block.putLong(blockSize).putLong(pairLength).putInt(0x71777777).put(value).putLong(blockSize);
		block.put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
		ByteBuffer out = ByteBuffer.allocate(zip.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN);
		out.put(zip, 0, centralDirectory).put(block.array()).put(zip, centralDirectory, zip.length - centralDirectory);
		// The end record moves forward by the block's length, so its central directory offset is
		// rewritten at the new position to point past the inserted block.
		out.putInt(eocd + block.capacity() + 16, centralDirectory + block.capacity());
		return out.array();
	}
}
