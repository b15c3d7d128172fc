/*
 * Stand-in for the upgrade server, which can't be had here. It answers only what the library calls,
 * from the packages in FOLDER, laid out as FOLDER/<clientCode>/<packageName>_<version><ext>:
 *   GET /api/Params/GetParams?packageName=P&clientCode=C          the highest version C has for P
 *   GET /api/File/GetDownFileInfor?packageName=P&clientCode=C&version=V&fileExt=E&isziped=Z
 *                                                                 where and what the package is
 *   GET /files/C/<name>, /zips/C/<name>                           its bytes, from N on for Range: bytes=N-
 * Run: java stubs/UpgradeServer.java PORT FOLDER (listens on 127.0.0.1).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpgradeServer {
	private static File folder;
	private static File zips;

	public static void main(String[] args) throws Exception {
		folder = new File(args[1]);
		zips = Files.createTempDirectory("upgrade-zips").toFile();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/api/Params/GetParams", exchange -> {
			Map<String, String> query = query(exchange);
			String version = null;
			String[] names = new File(folder, query.get("clientCode")).list();
			String prefix = query.get("packageName") + "_";
			for (String name : names == null ? new String[0] : names) {
				if (name.startsWith(prefix) && name.lastIndexOf('.') > prefix.length()) {
					String found = name.substring(prefix.length(), name.lastIndexOf('.'));
					if (version == null || compareVersions(found, version) > 0) {
						version = found;
					}
				}
			}
			reply(exchange, version == null ? refusal("没有找到" + query.get("packageName") + "的升级包")
					: "{\"status\":\"true\",\"list\":[{\"paramItem\":\"version\",\"paramVal\":\"" + version + "\"}]}");
		});
		server.createContext("/api/File/GetDownFileInfor", exchange -> {
			Map<String, String> query = query(exchange);
			String clientCode = query.get("clientCode");
			String name = query.get("packageName") + "_" + query.get("version");
			File file = new File(new File(folder, clientCode), name + query.get("fileExt"));
			if (!file.isFile()) {
				reply(exchange, refusal("没有找到升级包" + file.getName()));
				return;
			}
			String path = "files/" + clientCode + "/" + file.getName();
			File served = file;
			if ("true".equals(query.get("isziped"))) {
				served = new File(new File(zips, clientCode), name + ".zip");
				served.getParentFile().mkdirs();
				try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(served.toPath()))) {
					ZipEntry entry = new ZipEntry(file.getName());
					entry.setTime(file.lastModified()); // the same zip each time, so that a resumed download matches
					zip.putNextEntry(entry);
					Files.copy(file.toPath(), zip);
				}
				path = "zips/" + clientCode + "/" + served.getName();
			}
			reply(exchange, "{\"status\":\"true\",\"cnt\":\"OK|" + served.length() + "|" + served.getName() + "|" + path
					+ "|" + md5(served) + "|" + file.length() + "\"}");
		});
		server.createContext("/files/", exchange -> sendFile(exchange, folder));
		server.createContext("/zips/", exchange -> sendFile(exchange, zips));
		server.start();
		System.out.println("upgrade server stand-in on http://127.0.0.1:" + args[0] + " serving " + folder);
	}

	private static void sendFile(HttpExchange exchange, File root) throws IOException {
		File file = new File(root, exchange.getRequestURI().getPath().replaceFirst("^/[^/]+/", ""));
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		String range = exchange.getRequestHeaders().getFirst("Range");
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("^bytes=(\\d+)-.*$", "$1"));
		if (range != null) {
			exchange.getResponseHeaders().set("Content-Range",
					"bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
		}
		exchange.sendResponseHeaders(range == null ? 200 : 206, bytes.length - from);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes, from, bytes.length - from);
		}
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] parts = pair.split("=", 2);
			query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
					parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	/** Compares dotted versions part by part, as numbers where both parts are numbers. */
	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			int d = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q))
					: p.compareTo(q);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static String refusal(String message) {
		return "{\"status\":\"false\",\"message\":\"" + message + "\"}";
	}

	private static String md5(File file) throws IOException {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static void reply(HttpExchange exchange, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
