package com.pelbetix.touda.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the DFS file server, which can't be had here; not the real server. It listens on
 * 127.0.0.1, port 8078 for uploads and 8079 for managing files, and keeps the files in a folder:
 * <ul>
 * <li>POST /upload/J_UPLOAD_001_0001: multipart, each file part stored under a new file id, the
 * metaData part JSON with busiCode; the maxFileSize header limits a file's bytes.</li>
 * <li>POST /file/J_FILE_003_0001 (bind), _0002 (delete), _0003 (show URL), JSON body {appId, fileId:
 * "a,b"}.</li>
 * <li>GET /download/&lt;fileId&gt;: the stored bytes (the show URL).</li>
 * </ul>
 * Start by hand: {@code main [folder]}.
 */
public class DfsFileServerStub {

	public static final int UPLOAD_PORT = 8078;
	public static final int MANAGE_PORT = 8079;
	public static final String SUCCESS = "000000";
	static final String BIND = "J_FILE_003_0001";
	static final String DELETE = "J_FILE_003_0002";
	static final String SHOW_URL = "J_FILE_003_0003";
	static final String JSON_TYPE = "application/json;charset=UTF-8";

	private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
	private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

	private final File folder;
	/** fileId → file name */
	private final Map<String, String> files = new ConcurrentHashMap<String, String>();
	private final List<HttpServer> servers = new ArrayList<HttpServer>();

	public DfsFileServerStub(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : "target/dfs-files");
		new DfsFileServerStub(folder).start();
		System.out.println("DFS file server stand-in on 127.0.0.1:" + UPLOAD_PORT + " and :" + MANAGE_PORT
				+ ", files in " + folder.getAbsolutePath());
	}

	public void start() throws IOException {
		folder.mkdirs();
		HttpServer upload = HttpServer.create(new InetSocketAddress("127.0.0.1", UPLOAD_PORT), 0);
		upload.createContext("/upload/J_UPLOAD_001_0001", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				reply(exchange, 200, JSON_TYPE, upload(exchange).toJSONString().getBytes(StandardCharsets.UTF_8));
			}
		});
		HttpServer manage = HttpServer.create(new InetSocketAddress("127.0.0.1", MANAGE_PORT), 0);
		manage.createContext("/file/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				JSONObject answer = manage(exchange);
				reply(exchange, answer == null ? 404 : 200, JSON_TYPE,
						answer == null ? new byte[0] : answer.toJSONString().getBytes(StandardCharsets.UTF_8));
			}
		});
		manage.createContext("/download/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String fileId = exchange.getRequestURI().getPath().substring("/download/".length());
				boolean known = files.containsKey(fileId);
				reply(exchange, known ? 200 : 404, "application/octet-stream", known ? Files.readAllBytes(new File(folder, fileId).toPath()) : new byte[0]);
			}
		});
		servers.add(upload);
		servers.add(manage);
		upload.start();
		manage.start();
	}

	public void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
		servers.clear();
	}

	private JSONObject upload(HttpExchange exchange) throws IOException {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = read(exchange.getRequestBody());
		String maxFileSize = exchange.getRequestHeaders().getFirst("maxFileSize");
		JSONObject metaData = null;
		List<Object[]> uploads = new ArrayList<Object[]>();
		for (Object[] part : parseMultipart(body, contentType)) {
			if (part[1] == null && "metaData".equals(part[0])) {
				metaData = JSON.parseObject(new String((byte[]) part[2], StandardCharsets.UTF_8));
			} else if (part[1] != null) {
				uploads.add(part);
			}
		}
		if (metaData == null || metaData.getString("busiCode") == null || metaData.getString("busiCode").isEmpty()) {
			return answer("100001", "metaData must hold busiCode");
		}
		for (Object[] part : uploads) {
			if (maxFileSize != null && ((byte[]) part[2]).length > Long.parseLong(maxFileSize.trim())) {
				return answer("100002", "file " + part[1] + " is over maxFileSize " + maxFileSize);
			}
		}
		List<JSONObject> storeInfo = new ArrayList<JSONObject>();
		for (Object[] part : uploads) {
			String fileId = UUID.randomUUID().toString().replace("-", "");
			Files.write(new File(folder, fileId).toPath(), (byte[]) part[2]);
			files.put(fileId, (String) part[1]);
			JSONObject info = new JSONObject();
			info.put("fileId", fileId);
			info.put("fileName", part[1]);
			storeInfo.add(info);
		}
		JSONObject answer = answer(SUCCESS, "uploaded " + storeInfo.size() + " file(s)");
		answer.put("storeInfo", JSON.toJSONString(storeInfo));
		return answer;
	}

	/**
	 * Bind, delete or show URL; null for an unknown service.
	 */
	private JSONObject manage(HttpExchange exchange) throws IOException {
		String service = exchange.getRequestURI().getPath().substring("/file/".length());
		if (!Arrays.asList(BIND, DELETE, SHOW_URL).contains(service)) {
			return null;
		}
		JSONObject request = JSON.parseObject(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
		String fileIds = request == null ? "" : String.valueOf(request.getString("fileId"));
		List<String> known = new ArrayList<String>();
		for (String fileId : fileIds.split(",")) {
			if (files.containsKey(fileId.trim())) {
				known.add(fileId.trim());
			}
		}
		if (known.isEmpty()) {
			return answer("100003", "unknown fileId " + fileIds);
		}
		JSONObject answer = answer(SUCCESS, "success");
		if (service.equals(SHOW_URL)) {
			InetSocketAddress local = exchange.getLocalAddress();
			answer.put("fileId", "http://" + local.getHostString() + ":" + local.getPort() + "/download/" + known.get(0));
			return answer;
		}
		if (service.equals(DELETE)) {
			for (String fileId : known) {
				files.remove(fileId);
				new File(folder, fileId).delete();
			}
		}
		answer.put("fileId", String.join(",", known));
		return answer;
	}

	private static JSONObject answer(String returnCode, String returnMsg) {
		JSONObject answer = new JSONObject();
		answer.put("returnCode", returnCode);
		answer.put("returnMsg", returnMsg);
		return answer;
	}

	/**
	 * Each part as {name, file name or null, bytes}.
	 */
	static List<Object[]> parseMultipart(byte[] body, String contentType) {
		List<Object[]> parts = new ArrayList<Object[]>();
		String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).split(";")[0]
				.replace("\"", "").trim();
		byte[] dashBoundary = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, dashBoundary, 0) + dashBoundary.length;
		while (start >= dashBoundary.length && start + 1 < body.length && !(body[start] == '-' && body[start + 1] == '-')) {
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delimiter, headerEnd);
			if (headerEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			Matcher name = NAME.matcher(headers);
			Matcher fileName = FILE_NAME.matcher(headers);
			byte[] data = new byte[next - headerEnd - 4];
			System.arraycopy(body, headerEnd + 4, data, 0, data.length);
			parts.add(new Object[] { name.find() ? name.group(1) : null, fileName.find() ? fileName.group(1) : null, data });
			start = next + delimiter.length;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
