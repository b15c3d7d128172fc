/*
 * Checks a server for an upgrade package and downloads it into a supdata folder on external
 * storage, resuming partial downloads and checking each result against the server's MD5; zip
 * packages are then extracted and the installer can be launched. downloadUpgrade drives the whole
 * flow. It deletes older package files, loads the last recorded MD5 into savedMd5, asks the server
 * for package details through httpGet, and then calls downloadFile. downloadFile depends on prefs
 * and savedMd5 being set beforehand and hands its result to verifyDownload and fileMd5.
 * fetchServerVersion separately reads a version parameter, and status text reaches the caller as
 * Handler messages with what 200 through sendProgress.
 */
package app.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances keep state between calls: downloadUpgrade fills prefs and savedMd5, and downloadFile
 * and verifyDownload read and reset them, so downloadFile expects downloadUpgrade to have run
 * first on the same instance.
 */
public class UpgradeHelper {
	/**
	 * 保存或者读取已下载的文件的md5值的key
	 */
	public String md5Key = "MD5_TAG";

	/**
	 * Opened in downloadUpgrade under prefsName in private mode; it holds the MD5 stored under
	 * md5Key.
	 */
	public SharedPreferences prefs;

	public String prefsName = "supuse28";

	/**
	 * MD5 of the package whose download last began; matching it against the server's MD5 decides
	 * whether downloadFile may resume.
	 */
	public String savedMd5;

	/**
	 * 下载升级文件，文件保存在SD卡的supdata目录下，该目录中文件名排在
	 * filepackagename+"_"+version 之前的旧apk/zip文件会被删除。
	 * 如果下载的是zip文件，下载完成后将其解压，返回解压出的第一个文件。
	 * 已下载文件的MD5与服务器端不一致时重新下载，一致时断点续传。
	 * 
	 * @param uri
	 *            服务器地址
	 * @param clientcode
	 *            客户代码
	 * @param filepackagename
	 *            包名，如果此值为空或空白则包名为客户代码作为包名
	 * @param version
	 *            版本号
	 * @param ext
	 *            包文件类型 如果为空或null则默认为.apk
	 * @param isziped
	 *            作为isziped参数传给服务器，并决定解压时是否报告进度
	 * @param autoOpen
	 *            布尔类型，true表示apk下载完成后自动安装并结束当前Activity，false表示不自动安装。
	 * @param handler
	 *            消息句柄，可以为空，返回升级文件的下载状态，下载进度和错误消息
	 * @return 返回包含status、message和filefullpath(升级文件全路径)的JSON字符串
	 * @throws JSONException
	 */
	public String downloadUpgrade(Context context, String uri,
			String clientcode, String filepackagename, String version,
			String ext, boolean isziped, boolean autoOpen,
			Handler handler) throws JSONException {

		boolean status = true;
		String message = "";
		String filefullpath = "";
		try {
			if (filepackagename == null
					|| filepackagename.equalsIgnoreCase("")) {
				filepackagename = clientcode;
			}
			String updFilePkgName = String.format("%s_%s.apk",
					filepackagename, version);
			String updZipFileName = String.format("%s_%s.zip",
					filepackagename, version);
			String cachedir = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + File.separator + "supdata"
					+ File.separator;

			// Pruning compares lowercased names as strings against the target name, so
			// "app_1.9.apk" is deleted when the target is "app_2.0.apk" ('1' sorts before '2').
			// This applies to any .apk or .zip in the folder, whichever package it belongs to, and
			// it runs before the argument checks below.
			File file = new File(cachedir);
			if (file.exists()) {
				File[] files = file.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						String filename = files[i].getName().toLowerCase();
						if (filename.endsWith(".apk")) {
							if (filename.compareTo(updFilePkgName) < 0) {
								files[i].delete();
							}
						} else if (filename.endsWith(".zip")) {
							if (filename.compareTo(updZipFileName) < 0) {
								files[i].delete();
							}
						}
					}
				}
			} else {
				file.mkdirs();
			}
			// The stored MD5 must be loaded before downloadFile compares it with the server's
			// value.
			prefs = context.getSharedPreferences(prefsName,
					Context.MODE_PRIVATE);
			savedMd5 = prefs.getString(md5Key, "");

			// The checks do not stop at the first failure, so when several arguments are missing
			// the later message overwrites the earlier one and a missing version is the one
			// reported.
			if (uri == null || uri.equalsIgnoreCase("")) {
				status = false;
				message = "URI不能为空！";
			}
			if (clientcode == null || clientcode.equalsIgnoreCase("")) {
				status = false;
				message = "客户代码不能为空！";
			}
			if (version == null || version.equalsIgnoreCase("")) {
				status = false;
				message = "版本号不能为空！";
			}
			if (ext == null || ext.equalsIgnoreCase("")) {
				ext = ".apk";
			}
			if (!status) {
				JSONObject datainfo = new JSONObject();
				datainfo.put("status", status);
				datainfo.put("message", message);
				datainfo.put("filefullpath", filefullpath);
				return datainfo.toString();
			}

			// Parameters are concatenated as given, with no URL encoding.
			String url = uri
					+ "/api/File/GetDownFileInfor?packageName="
					+ filepackagename
					+ "&clientCode="
					+ clientcode
					+ "&version="
					+ version
					+ "&fileExt="
					+ ext
					+ "&isziped="
					+ String.valueOf(isziped);
			Log.i("downUrl", url);
			// httpGet returns "" for any non-200 status, and new JSONObject("") then throws a
			// JSONException, which is rethrown to the caller rather than returned as a status
			// JSON.
			String strResp = httpGet(url, 60 * 1000);

			JSONObject jsonobj = new JSONObject(strResp);

			if (jsonobj.getString("status").equalsIgnoreCase("true")) {
				// cnt is pipe-separated: [0] is "OK" on success, [1] the file size in bytes, [3]
				// the relative file path, [4] the MD5 and [5] the unzipped size; [2] is not read.
				// On failure [1] carries the error text.
				String[] pkgs = jsonobj.getString("cnt").split("\\|");
				if (pkgs.length >= 6) {
					if (pkgs[0].equalsIgnoreCase("OK")) {
						long filesize = Long.parseLong(pkgs[1]);
						long unzipsize = Long.parseLong(pkgs[5]);
						// 拼装远程文件路径
						String updatefullpath = pkgs[3];
						if (!uri.endsWith("/")) {
							updatefullpath = uri + "/" + updatefullpath;
						} else {
							updatefullpath = uri + updatefullpath;
						}
						String filename = updatefullpath
								.substring(updatefullpath.lastIndexOf('/') + 1);// 取下载文件名
						sendProgress(handler, 200, "正在下载文件...");

						// downloadFile returns 1 only when the saved file's MD5 matches pkgs[4];
						// otherwise the file has already been deleted.
						if (downloadFile(updatefullpath,
								filename, cachedir, pkgs[4], filesize, handler) == 1) {

							sendProgress(handler, 200, "下载完成，请稍候...");

							// 如果下载成功,将状态置为成功
							status = true;
							message = "升级文件下载成功";
							filefullpath = cachedir + filename;
							File updatefile = new File(filefullpath);
							if (!updatefile.exists()) {
								status = false;
								message = "下载异常，无法找到源文件！";
							} else {
								// For a zip, the path of the first extracted file becomes the
								// result, and the zip itself stays in cachedir.
								if (filename.toLowerCase().endsWith(".zip")) {
									sendProgress(handler, 200, "正在解压文件，请稍候...");
									List<String> fileList = unzipFile(
											updatefile, cachedir
													+ File.separator,
											unzipsize, ext, isziped,
											handler);
									if (fileList != null && fileList.size() > 0) {
										filefullpath = fileList.get(0);
									}
									if (filefullpath == null
											|| filefullpath
													.equalsIgnoreCase("")) {
										message = "解压文件时有错误发生！";
										status = false;
									} else {
										message = "升级文件下载成功";
										status = true;
									}

								} else {
									status = true;
									message = "升级文件下载成功";
								}
							}

							if (filefullpath.toLowerCase().endsWith(".apk")
									&& autoOpen) {
								// 安装新的程序
								Intent intent = new Intent(
										Intent.ACTION_VIEW);
								intent.setDataAndType(
										Uri.parse("file://" + filefullpath),
										"application/vnd.android.package-archive");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
								try {
									((Activity) context).finish();
								} catch (Exception ex) {
									Log.i("finish", ex.toString());
								}
							}
						} else {
							message = "升级文件下载失败";
							status = false;
						}
					} else {
						status = false;
						message = pkgs[1];
					}
				} else if (pkgs.length < 2) {
					status = false;
				} else {
					status = false;
					message = pkgs[1];
				}
			} else {
				status = false;
				message = jsonobj.getString("message");
			}
		} catch (JSONException jex) {
			throw jex;
		} catch (Exception e) {
			e.printStackTrace();
			status = false;
			message = e.getMessage();
		}
		JSONObject datainfo = new JSONObject();
		datainfo.put("status", status);
		datainfo.put("message", message);
		datainfo.put("filefullpath", filefullpath);
		return datainfo.toString();
	}

	/**
	 * get网络请求
	 * 
	 * @param url
	 *            请求地址
	 * @param connectionTimeout
	 *            连接及读取超时(毫秒)
	 * @return 状态码为200时返回响应内容，否则返回空字符串
	 * @throws Exception
	 */
	public String httpGet(String url, int connectionTimeout) throws Exception {
		DefaultHttpClient httpClient = null;
		HttpGet httpGet = null;
		HttpResponse httpResponse = null;
		String httpResp = "";
		try {
			httpClient = new DefaultHttpClient();
			httpGet = new HttpGet(url);
			// The same value serves as both the connect and the read timeout; callers here pass 60
			// 000 ms.
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, connectionTimeout);
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, connectionTimeout);
			httpResponse = httpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				httpResp = EntityUtils.toString(httpResponse.getEntity(),
						"utf-8");
				return httpResp;
			} else {
				return httpResp;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw e;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (httpClient != null) {
				// A new client is created and shut down on every call, so no connection is reused
				// between calls.
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * 获取服务端版本号
	 * 
	 * @param pkgname
	 *            包名
	 * @param handler
	 *            消息对象
	 * @return 返回版本号与状态描述的JSON值
	 * @throws JSONException
	 */
	public String fetchServerVersion(String serverUrl, String clientCode,
			String pkgname, Handler handler) throws JSONException {
		String serverversion = "";
		boolean status = false;
		String message = "";
		try {
			// Scans "list" for the first entry whose paramItem equals "version", ignoring case; if
			// none matches, status stays false and the message stays empty. Parse and network
			// errors are reported as status false rather than thrown.
			String apiurl = serverUrl + "/api/Params/GetParams?packageName="
					+ pkgname + "&clientCode=" + clientCode;
			Log.e("getServerVersion", apiurl);
			String strResp = httpGet(apiurl, 60 * 1000);
			Log.e("getServerVersion", strResp);
			JSONObject jsonobj = new JSONObject(strResp);
			if (jsonobj.getString("status").equals("true")) {
				JSONArray jsonarray = jsonobj.getJSONArray("list");
				for (int i = 0; i < jsonarray.length(); i++) {
					JSONObject jsonobjparam = jsonarray.getJSONObject(i);
					String paramItem = "";
					String paramvalue = "";
					if (jsonobjparam.has("paramItem")) {
						paramItem = jsonobjparam.getString("paramItem");
					}
					if (jsonobjparam.has("paramVal")) {
						paramvalue = jsonobjparam.getString("paramVal");
					}
					if (paramItem.equalsIgnoreCase("version")) {
						serverversion = paramvalue;
						message = "获取版本号成功。";
						status = true;
						break;
					}
				}
			} else {
				status = false;
				message = jsonobj.getString("message");
			}
		} catch (Exception ex) {
			status = false;
			message = ex.getMessage();
		}
		JSONObject datainfo = new JSONObject();
		datainfo.put("status", status);
		datainfo.put("message", message);
		datainfo.put("version", serverversion);
		return datainfo.toString();
	}

	public final void sendProgress(Handler handler, int status, String message) {

		if (handler != null) {
			Message msg = handler.obtainMessage(status);
			// Null or empty text sends nothing, even though a Message was already obtained.
			if (message != null && !message.equalsIgnoreCase("")) {
				msg.obj = message;
				handler.sendMessage(msg);
			}
		}
	}

	public final int downloadFile(String updatefullpath, String filename,
			String savePath, String md5, long filesize, Handler handler)
			throws IOException {
		URL url = new URL(updatefullpath);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// 5 * 16000 gives an 80 000 ms connect and read timeout.
		conn.setConnectTimeout(5 * 16000);
		conn.setReadTimeout(5 * 16000);
		conn.setDoInput(true);
		conn.setRequestMethod("GET");
		conn.setRequestProperty("User-Agent",
				"Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
		// 获取已经下载的文件大小
		long downloadedFileSize = 0;
		File pathfile = new File(savePath);
		if (!pathfile.exists()) {
			pathfile.mkdir();
		}
		File saveFile = new File(pathfile + File.separator + filename);
		if (saveFile.exists()) {
			downloadedFileSize = saveFile.length();
		}
		// 查看本地文件的MD5与服务器端的文件MD5是否一致
		boolean resume = false;
		// 验证MD5是否一致
		if (!md5.equalsIgnoreCase(savedMd5)) {
			resume = false;
			downloadedFileSize = 0;
		} else if (downloadedFileSize > 0) {
			resume = true;
			conn.setRequestProperty("Range", "bytes="
					+ downloadedFileSize + "-");
		}
		// A complete local file is verified without reading from the connection.
		if (resume && filesize == downloadedFileSize) {
			return verifyDownload(saveFile, md5);
		}
		// A 200 reply to a Range request carries the whole file, so writing starts over instead of
		// appending; a 206 reply keeps append mode.
		if (resume && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			resume = false; // 服务器忽略了Range，返回的是整个文件
			downloadedFileSize = 0;
		}
		FileOutputStream fos = null; // 文件输出流
		// 通过是否存在已经下载的文件大小来判断是否使用断点续传的方式
		if (resume) {
			fos = new FileOutputStream(saveFile, true);
		} else {
			fos = new FileOutputStream(saveFile, false);
		}
		byte[] buffer = new byte[1024 * 8];
		int readNum = 0;
		long readSize = 0;
		InputStream inputStream = null; // 输入流
		int readCount = 0;
		inputStream = conn.getInputStream(); // 获取输入流
		boolean saverecord = false;
		while ((readNum = inputStream.read(buffer)) != -1) {
			fos.write(buffer, 0, readNum);
			readSize += readNum; // 累积已读大小
			readCount++;
			// Progress goes out every 20 reads, about 160 KB when buffers are full. For example,
			// with 300 000 bytes already on disk and 20 full 8 KB reads, (300000 + 163840) / 1024
			// shows 452K.
			if (readCount % 20 == 0) {
				sendProgress(handler,
						200,
						String.format("正在下载升级文件，已下载%dK/%dK",
								(downloadedFileSize + readSize) / 1024,
								filesize / 1024));
			}
			// The MD5 is written to prefs on the first non-empty read, so an interrupted download
			// can resume on a later run. The savedMd5 field itself is only refreshed by the next
			// downloadUpgrade.
			if (!saverecord && readNum > 0) {
				saverecord = true;
				prefs.edit().putString(md5Key, md5).commit();
			}
		}
		sendProgress(handler, 200,
				String.format("正在下载升级文件，正在完成下载..."));
		fos.close();
		if (inputStream != null)
			inputStream.close();
		return verifyDownload(saveFile, md5);
	}

	private int verifyDownload(File saveFile, String md5) throws IOException {
		// The server MD5 is trimmed and compared ignoring case with fileMd5's lowercase hex. On a
		// mismatch the file and the recorded MD5 are both cleared, so the next attempt downloads
		// from zero.
		if (md5 != null && md5.trim().equalsIgnoreCase(fileMd5(saveFile))) {
			return 1;
		}
		saveFile.delete();
		prefs.edit().remove(md5Key).commit();
		savedMd5 = "";
		return 0;
	}

	private static String fileMd5(File file) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Wrapping keeps the caller's error handling to IOException alone.
			throw new IOException(e.getMessage());
		}
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[1024 * 8];
			int n;
			while ((n = in.read(buf)) != -1) {
				digest.update(buf, 0, n);
			}
		} finally {
			in.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest()) {
			// Masking with 0xff gives two lowercase hex digits per byte, so byte -1 becomes "ff"
			// and the digest becomes 32 characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * 解压zip文件
	 * 
	 * @param ziplocalfile
	 *            需要解压的文件
	 * @param path
	 *            文件解压的地方
	 * @param allsize
	 *            解压完的文件大小
	 * @param ext
	 *            请求的文件类型
	 * @param reportProgress
	 *            为true且ext不以zip结尾时报告解压进度
	 * @param handler
	 *            消息通知接口
	 * @return 解压出的文件全路径列表
	 * @throws java.lang.Exception
	 */
	public final List<String> unzipFile(File ziplocalfile, String path,
			long allsize, String ext, boolean reportProgress, Handler handler)
			throws Exception {
		List<String> fileList = new ArrayList<String>();
		try {
			int byteread = 0;
			File fpath = new File(path);
			if (!fpath.exists()) {
				fpath.mkdirs();
			}
			// The canonical path with a trailing separator is the prefix that each entry's
			// resolved path must start with, so an entry such as "../x.apk" that resolves outside
			// path is skipped.
			String targetDir = fpath.getCanonicalPath() + File.separator;
			ZipFile zipFile = new ZipFile(ziplocalfile);
			for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries
					.hasMoreElements();) {
				byte[] buffer = new byte[1024 * 8];
				ZipEntry entry = entries.nextElement();
				// path must end with a separator, because the entry name is appended directly.
				String str = path + entry.getName();
				// The name's characters are turned back into ISO-8859-1 bytes and decoded again as
				// GB2312.
				str = new String(str.getBytes("8859_1"), "GB2312");
				File file = new File(str);
				// 跳过解压目标目录之外的条目
				if (!file.getCanonicalPath().startsWith(targetDir)) {
					continue;
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				long bytesReadLength = 0;
				if (!file.exists()) {
					File parent = file.getParentFile();
					if (!parent.exists()) {
						parent.mkdirs();
					}
					file.createNewFile();
				}
				// An existing file at the target is overwritten.
				OutputStream os = new FileOutputStream(file);
				InputStream is = new BufferedInputStream(
						zipFile.getInputStream(entry));
				int count = 0;
				sendProgress(handler, 200, String.format("正在解压压缩文件，请稍候..."));
				while ((byteread = is.read(buffer, 0, buffer.length)) > 0) {
					count++;
					os.write(buffer, 0, byteread);
					bytesReadLength += byteread;
					// The percentage covers only the current entry against allsize: 4 MB written
					// with an allsize of 8 MB shows 50.00%.
					if (reportProgress && !ext.toLowerCase().endsWith("zip")) {
						if (count % 20 == 0) {
							sendProgress(
									handler,
									200,
									String.format("正在解压,已完成%3.2f%%,请稍候...",
											bytesReadLength * 1.0 / allsize
													* 100.0));
						}
					}
				}
				if (reportProgress && !ext.toLowerCase().endsWith("zip")) {
					sendProgress(handler, 200, String.format(
							"正在解压,已完成%3.2f%%,请稍候...", bytesReadLength
									* 1.0 / allsize * 100.0));
				} else {
					sendProgress(handler, 200, String.format("解压完成."));
				}
				is.close();
				os.close();
				// The list follows the zip's entry order and holds only the files that were
				// written, never directories or skipped entries.
				fileList.add(file.getAbsolutePath());
			}
			zipFile.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			// After the stack trace is printed, the exception is passed on to downloadUpgrade,
			// which reports it as a failed status.
			throw ex;
		}
		return fileList;
	}
}
