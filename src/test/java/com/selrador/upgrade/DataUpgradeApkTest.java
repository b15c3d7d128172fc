/*
 * Tests DataUpgradeApk's static calls against an in-process HttpServer that listens on a free port
 * of 127.0.0.1. Before each call, a test sets the fields the server's handler reads: the version
 * answer, the info answer, and the served bytes with their name and MD5. The handler records every
 * request URI and Range header so the assertions can check query strings and resumption. Progress
 * messages go to a main-looper Handler and are collected as text. Packages are expected under the
 * external storage folder supdata, and resume state under the supuse28 preferences.
 */
package com.selrador.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job through DataUpgradeApk's static calls, against an upgrade server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DataUpgradeApkTest {
	/**
	 * Created before and stopped after each test; binding to port 0 lets the system pick a free
	 * port.
	 */
	private HttpServer server;
	private String base;
	/**
	 * Body of every GetParams reply; a test must set it before a version request, since the
	 * handler calls getBytes on it.
	 */
	private String versionAnswer;
	/**
	 * When null, the handler builds a successful info answer from the served bytes; tests set it
	 * only to force a refusal.
	 */
	private String infoAnswer;
	/**
	 * Set together with served and servedMd5 by serve, so the default info answer names the file
	 * whose bytes are sent.
	 */
	private String fileName;
	private byte[] served;
	/**
	 * A test can overwrite this after serve to advertise an MD5 that the bytes do not have.
	 */
	private String servedMd5;
	/**
	 * Every request URI with its query, in arrival order, so index 0 is the first call the library
	 * made.
	 */
	private final List<String> requests = new ArrayList<String>();
	/**
	 * Written inside the handler's branch condition, so it holds the Range header of the last file
	 * request, or null if that request had none.
	 */
	private String range;
	private final List<String> progress = new ArrayList<String>();
	/**
	 * Bound to the main looper, so its messages run only when a test idles that looper.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// For example, a message with what 200 is stored as "200 " followed by its text, which
			// the download test looks for.
			progress.add(msg.what + " " + msg.obj);
		}
	};

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One context on "/" catches both API paths and also the byte download, whatever file path
		// the info answer names.
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			String path = exchange.getRequestURI().getPath();
			byte[] body = served;
			int code = 200;
			if (path.equals("/api/Params/GetParams")) {
				body = versionAnswer.getBytes("UTF-8");
			} else if (path.equals("/api/File/GetDownFileInfor")) {
				// The cnt field is pipe-separated as OK|size|name|path|md5|size; for the
				// 307200-byte package app_2.0.apk it reads
				// OK|307200|app_2.0.apk|files/app_2.0.apk|md5|307200.
				body = (infoAnswer != null ? infoAnswer : "{\"status\":\"true\",\"cnt\":\"OK|" + served.length + "|"
						+ fileName + "|files/" + fileName + "|" + servedMd5 + "|" + served.length + "\"}").getBytes("UTF-8");
			} else if ((range = exchange.getRequestHeaders().getFirst("Range")) != null) {
				// Stripping every non-digit turns "bytes=1000-" into 1000; this relies on the
				// open-ended form with no end offset.
				int from = Integer.parseInt(range.replaceAll("\\D", ""));
				body = Arrays.copyOfRange(served, from, served.length);
				code = 206;
			}
			// The exact length is declared, so the client reads the whole body and then sees its
			// end.
			exchange.sendResponseHeaders(code, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Keeps the name, the bytes and their MD5 consistent for the default info answer.
	 */
	private void serve(String name, byte[] bytes) throws Exception {
		fileName = name;
		served = bytes;
		servedMd5 = md5(bytes);
	}

	private static String md5(byte[] bytes) throws Exception {
		// Signum 1 keeps the digest positive, and %032x restores the leading zeros that BigInteger
		// drops, giving 32 lowercase hex digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
	}

	private static byte[] apkBytes() {
		// 300 * 1024 = 307200 bytes with a varying pattern, so a resume from the wrong offset
		// would change the content and fail the byte comparison.
		byte[] bytes = new byte[300 * 1024];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (i * 31 + i / 977);
		}
		return bytes;
	}

	private static File supdata() {
		return new File(Environment.getExternalStorageDirectory(), "supdata");
	}

	/**
	 * Calls with install and zip both off, then idles the main looper so queued progress messages
	 * reach the list before the assertions run.
	 */
	private JSONObject download(String version) throws Exception {
		JSONObject result = new JSONObject(DataUpgradeApk.getSpeProgram(RuntimeEnvironment.getApplication(), base,
				"c", "app", version, ".apk", false, false, handler));
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	@Test
	public void versionCheckReadsTheVersionParam() throws Exception {
		versionAnswer = "{\"status\":\"true\",\"list\":[{\"paramItem\":\"other\",\"paramVal\":\"9\"},"
				+ "{\"paramItem\":\"version\",\"paramVal\":\"2.0\"}]}";
		JSONObject result = new JSONObject(DataUpgradeApk.getServerVersion(base, "c", "app", handler));
		assertTrue(result.getBoolean("status"));
		assertEquals("2.0", result.getString("version"));
		// Pins the exact path and parameter order of the version request.
		assertEquals("/api/Params/GetParams?packageName=app&clientCode=c", requests.get(0));

		versionAnswer = "{\"status\":\"false\",\"message\":\"没有此包\"}";
		result = new JSONObject(DataUpgradeApk.getServerVersion(base, "c", "app", handler));
		assertFalse(result.getBoolean("status"));
		assertEquals("没有此包", result.getString("message"));
	}

	@Test
	public void apkDownloadChecksMd5ClearsOlderPackagesAndReportsProgress() throws Exception {
		serve("app_2.0.apk", apkBytes());
		supdata().mkdirs();
		File older = new File(supdata(), "app_1.0.apk");
		File newer = new File(supdata(), "app_3.0.apk");
		// Packages older and newer than the one downloaded; the test expects only the older one to
		// be removed.
		assertTrue(older.createNewFile() && newer.createNewFile());

		JSONObject result = download("2.0");
		assertTrue(result.getString("message"), result.getBoolean("status"));
		File file = new File(result.getString("filefullpath"));
		assertEquals(new File(supdata(), "app_2.0.apk").getCanonicalPath(), file.getCanonicalPath());
		assertArrayEquals(served, Files.readAllBytes(file.toPath()));
		assertFalse(older.exists());
		assertTrue(newer.exists());
		// The info request must end with the version, the extension and isziped=false.
		assertTrue(requests.get(0).endsWith("&version=2.0&fileExt=.apk&isziped=false"));
		assertTrue(progress.toString(), progress.contains("200 下载完成，请稍候..."));

		// An empty package name means the client code, for the cleanup too.
		File clientOlder = new File(supdata(), "c_1.0.apk");
		// With "c" as client code and an empty package name, a c_1.0.apk package is expected to be
		// cleared like an older app package.
		assertTrue(clientOlder.createNewFile());
		DataUpgradeApk.getSpeProgram(RuntimeEnvironment.getApplication(), base, "c", "", "2.0", ".apk", false, false,
				handler);
		assertFalse(clientOlder.exists());
	}

	@Test
	public void isInstallOpensTheInstallScreenAndFinishesTheActivity() throws Exception {
		serve("app_2.0.apk", apkBytes());
		// A set-up activity lets its shadow record the started install intent and the finish call.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		JSONObject result = new JSONObject(DataUpgradeApk.getSpeProgram(activity, base, "c", "app", "2.0", ".apk",
				true, false, handler));
		assertTrue(result.getString("message"), result.getBoolean("status"));
		assertTrue(requests.get(0).endsWith("&isziped=false"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The install intent must point at the downloaded file as a file URI with the
		// package-archive type.
		assertEquals("file://" + result.getString("filefullpath"), intent.getDataString());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void md5MismatchDeletesTheFileAndTheSavedMd5() throws Exception {
		serve("app_2.0.apk", apkBytes());
		// The MD5 of one zero byte cannot match the 307200 served bytes, so the download's check
		// must fail.
		servedMd5 = md5(new byte[1]);

		JSONObject result = download("2.0");
		assertFalse(result.getBoolean("status"));
		assertEquals("升级文件下载失败", result.getString("message"));
		assertFalse(new File(supdata(), "app_2.0.apk").exists());
		// After a mismatch, the saved MD5 under MD5_TAG must be removed as well as the file, so
		// the next run starts afresh.
		assertFalse(prefs().contains("MD5_TAG"));
	}

	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("supuse28", Context.MODE_PRIVATE);
	}

	@Test
	public void partialFileWithSavedMd5IsResumed() throws Exception {
		serve("app_2.0.apk", apkBytes());
		supdata().mkdirs();
		// Writes the first 1000 bytes and saves the matching MD5, which looks like an interrupted
		// download of the same package.
		OutputStream out = new FileOutputStream(new File(supdata(), "app_2.0.apk"));
		out.write(served, 0, 1000);
		out.close();
		prefs().edit().putString("MD5_TAG", servedMd5).commit();

		JSONObject result = download("2.0");
		assertTrue(result.getString("message"), result.getBoolean("status"));
		// The resumed request must ask for everything from the existing file length, 1000, on.
		assertEquals("bytes=1000-", range);
		assertArrayEquals(served, Files.readAllBytes(new File(result.getString("filefullpath")).toPath()));
	}

	@Test
	public void serverRefusalsGiveStatusFalseWithTheServersMessage() throws Exception {
		// A refusal at the status level: status false, with the message passed through unchanged.
		infoAnswer = "{\"status\":\"false\",\"message\":\"没有找到升级包\"}";
		JSONObject result = download("2.0");
		assertFalse(result.getBoolean("status"));
		assertEquals("没有找到升级包", result.getString("message"));

		// Status true, but cnt starts with ERR; the text after the pipe is expected as the
		// message.
		infoAnswer = "{\"status\":\"true\",\"cnt\":\"ERR|版本已停用\"}";
		result = download("2.0");
		assertFalse(result.getBoolean("status"));
		assertEquals("版本已停用", result.getString("message"));
	}

	@Test
	public void emptyVersionIsRefusedWithoutARequest() throws Exception {
		// An empty version must be refused before any HTTP request is made.
		JSONObject result = download("");
		assertFalse(result.getBoolean("status"));
		assertEquals("版本号不能为空！", result.getString("message"));
		assertTrue(requests.isEmpty());
	}

	@Test
	public void zipIsUnpackedIntoSupdataButNotOutsideIt() throws Exception {
		// The zip holds an entry that climbs out with "../", a directory entry, the package, and a
		// file inside that directory.
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(zipped);
		zip.putNextEntry(new ZipEntry("../x.apk"));
		zip.write(1);
		zip.putNextEntry(new ZipEntry("d/"));
		zip.putNextEntry(new ZipEntry("app_2.0.apk"));
		zip.write(apkBytes());
		zip.putNextEntry(new ZipEntry("d/y.apk"));
		zip.write(2);
		zip.close();
		serve("app_2.0.zip", zipped.toByteArray());

		JSONObject result = download("2.0");
		assertTrue(result.getString("message"), result.getBoolean("status"));
		File file = new File(result.getString("filefullpath"));
		assertEquals(new File(supdata(), "app_2.0.apk").getCanonicalPath(), file.getCanonicalPath());
		assertArrayEquals(apkBytes(), Files.readAllBytes(file.toPath()));
		// Nothing may be written beside supdata by the "../" entry.
		assertFalse(new File(supdata().getParentFile(), "x.apk").exists());
		// Entries inside directories are expected to be unpacked with their folder.
		assertTrue(new File(supdata(), "d/y.apk").isFile());
	}
}
