package com.pelbetix.touda.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * STAND-IN for the service governor, which commands other machines and is not rebuilt here; not the
 * real governor. It listens on 127.0.0.1 and answers the subscription service J_RSY_001_0001 (any
 * path ending in it), body {appId, serviceName}, with the providers of that service read from a
 * JSON file it is started with:
 * 
 * <pre>
 * {"&lt;service full name&gt;": {"balancePolicy": "SampleRoundRobinRule", "routeFlag": "1",
 *                            "urls": ["http://127.0.0.1:8078/...?env=1"]}}
 * </pre>
 * 
 * A service the file doesn't name gets a returnCode other than 000000. Start by hand:
 * {@code main providersFile [port]} (port 8070 by default).
 */
public class GovernorStub {

	public static final int DEFAULT_PORT = 8070;

	private final File providersFile;
	private final int port;
	private HttpServer server;

	public GovernorStub(File providersFile, int port) {
		this.providersFile = providersFile;
		this.port = port;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
		new GovernorStub(new File(args[0]), port).start();
		System.out.println("governor stand-in on 127.0.0.1:" + port + ", providers from " + args[0]);
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				if (!exchange.getRequestURI().getPath().endsWith("J_RSY_001_0001")) {
					DfsFileServerStub.reply(exchange, 404, DfsFileServerStub.JSON_TYPE, new byte[0]);
					return;
				}
				JSONObject request = JSON.parseObject(new String(DfsFileServerStub.read(exchange.getRequestBody()),
						StandardCharsets.UTF_8));
				DfsFileServerStub.reply(exchange, 200, DfsFileServerStub.JSON_TYPE,
						providers(request == null ? null : request.getString("serviceName")).toJSONString()
								.getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The ServiceProvidersList of the service, read from the file on every request.
	 */
	private JSONObject providers(String serviceName) throws IOException {
		JSONObject all = JSON.parseObject(new String(Files.readAllBytes(providersFile.toPath()), StandardCharsets.UTF_8));
		JSONObject service = serviceName == null ? null : all.getJSONObject(serviceName);
		JSONObject answer = new JSONObject();
		if (service == null) {
			answer.put("returnCode", "100404");
			answer.put("returnMsg", "unknown service " + serviceName);
			return answer;
		}
		answer.put("returnCode", DfsFileServerStub.SUCCESS);
		answer.put("returnMsg", "success");
		JSONObject serviceInfo = new JSONObject();
		serviceInfo.put("T_balancePolicy", service.getString("balancePolicy"));
		serviceInfo.put("T_state", "1");
		answer.put("serviceInfo", serviceInfo);
		JSONObject customerInfo = new JSONObject();
		customerInfo.put("T_state", "1");
		answer.put("customerInfo", customerInfo);
		JSONArray providerList = new JSONArray();
		for (Object url : service.getJSONArray("urls")) {
			JSONObject provider = new JSONObject();
			provider.put("T_url", url);
			providerList.add(provider);
		}
		answer.put("providerList", providerList);
		answer.put("routeFlag", service.getString("routeFlag"));
		answer.put("routeInfo", new JSONObject());
		return answer;
	}
}
