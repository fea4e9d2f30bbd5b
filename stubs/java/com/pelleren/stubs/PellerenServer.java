/*
 * STAND-IN: this is not the Pelleren web service but a small working
 * replacement of it that runs on this machine, for the tests and for tries of
 * the SDK. It knows the registered apps from a JSON data file (stubs/apps.json),
 * refuses unknown keys, stores the init, crash and feedback records it receives
 * in memory and lists them back for a key, answers config by comparing the
 * app's version code with the newest one, and serves the update file.
 */
package com.pelleren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * stand-in Pelleren web service, a plain HTTP server on localhost
 * 
 */
public class PellerenServer {

	private final HttpServer server;
	private final File dataFile;
	private final JSONObject apps;
	private final Map<String, JSONArray> records = new HashMap<String, JSONArray>();

	/**
	 * starts the server
	 * 
	 * @param dataFile
	 *            the registered apps, by key
	 * @param port
	 *            0 for any free port
	 * @throws IOException
	 * @throws JSONException
	 */
	public PellerenServer(File dataFile, int port) throws IOException,
			JSONException {
		this.dataFile = dataFile;
		this.apps = new JSONObject(new String(Files.readAllBytes(dataFile
				.toPath()), "UTF-8"));
		this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		this.server.createContext("/", exchange -> PellerenServer.this.handle(exchange));
		this.server.start();
	}

	/**
	 * 
	 * @return the address that the SDK's pelleren.server setting takes
	 */
	public String getAddress() {
		return "http://localhost:" + this.server.getAddress().getPort();
	}

	public void stop() {
		this.server.stop(0);
	}

	/**
	 * answers one request
	 * 
	 * @param exchange
	 * @throws IOException
	 */
	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			Map<String, String> form = PellerenServer.parseForm(exchange
					.getRequestURI().getRawQuery());
			if ("POST".equals(exchange.getRequestMethod())) {
				form.putAll(PellerenServer.parseForm(new String(exchange
						.getRequestBody().readAllBytes(), "UTF-8")));
			}
			String data = form.getOrDefault("data", "");
			JSONObject request = data.trim().startsWith("{") ? new JSONObject(
					data) : new JSONObject();
			String key = form.containsKey("params") ? new JSONObject(
					form.get("params")).optString("secret_key") : form
					.getOrDefault("secret_key", request.optString("secret_key"));

			JSONObject app = this.apps.optJSONObject(key);
			if (app == null
					|| !app.getString("package").equals(
							request.optString("app_package", app.getString("package")))) {
				this.answer(exchange, 403, new JSONObject().put("error",
						"unknown secret_key or package"));
			} else if (path.equals("/download")) {
				byte[] file = Files.readAllBytes(new File(this.dataFile
						.getParentFile(), app.getString("update_file")).toPath());
				exchange.sendResponseHeaders(200, file.length);
				exchange.getResponseBody().write(file);
				exchange.close();
			} else if (path.equals("/records")) {
				this.answer(exchange, 200, new JSONObject().put("records",
						this.getRecords(key)));
			} else if (path.equals("/config")) {
				this.answer(exchange, 200, this.config(exchange, key, app, request));
			} else if (path.equals("/init") || path.equals("/crash")
					|| path.equals("/feedback")) {
				this.getRecords(key).put(
						new JSONObject().put("type", path.substring(1)).put(
								"data", data));
				JSONObject result = new JSONObject().put("status", "ok");
				if (path.equals("/feedback")) {
					result.put("body", new JSONObject().put("message",
							"Thank you for your feedback"));
				}
				this.answer(exchange, 200, result);
			} else {
				this.answer(exchange, 404, new JSONObject().put("error",
						"no such call " + path));
			}
		} catch (JSONException e) {
			this.answer(exchange, 400, "{\"error\":\"bad request\"}");
		}
	}

	/**
	 * 
	 * @param exchange
	 * @param key
	 * @param app
	 * @param request
	 * @return show_update, with the app's update message when its version code
	 *         is below the newest one
	 * @throws JSONException
	 */
	private JSONObject config(HttpExchange exchange, String key,
			JSONObject app, JSONObject request) throws JSONException {
		int versionCode = Integer.parseInt(request.optString(
				"app_version_code", "0"));
		boolean showUpdate = versionCode < app.getInt("version_code");
		JSONObject result = new JSONObject().put("show_update", showUpdate);
		if (showUpdate) {
			JSONObject message = new JSONObject(app.getJSONObject("update_msg")
					.toString());
			if (message.optBoolean("update_from_server")) {
				message.put("target_url", "http://"
						+ exchange.getRequestHeaders().getFirst("Host")
						+ "/download?secret_key=" + key);
			}
			result.put("update_msg", message);
		}
		return result;
	}

	/**
	 * 
	 * @param key
	 * @return the records stored for the key
	 */
	private synchronized JSONArray getRecords(String key) {
		if (!this.records.containsKey(key)) {
			this.records.put(key, new JSONArray());
		}
		return this.records.get(key);
	}

	/**
	 * 
	 * @param exchange
	 * @param status
	 * @param body
	 * @throws IOException
	 */
	private void answer(HttpExchange exchange, int status, Object body)
			throws IOException {
		byte[] bytes = body.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/**
	 * 
	 * @param form
	 *            a url-encoded form, or null
	 * @return its fields
	 * @throws IOException
	 */
	private static Map<String, String> parseForm(String form) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		if (form != null && !form.isEmpty()) {
			for (String field : form.split("&")) {
				int eq = field.indexOf('=');
				fields.put(URLDecoder.decode(field.substring(0, eq), "UTF-8"),
						URLDecoder.decode(field.substring(eq + 1), "UTF-8"));
			}
		}
		return fields;
	}

	/**
	 * runs the server: PellerenServer [data file] [port]
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		PellerenServer server = new PellerenServer(new File(
				args.length > 0 ? args[0] : "stubs/apps.json"),
				args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Pelleren stand-in service at " + server.getAddress());
	}
}
