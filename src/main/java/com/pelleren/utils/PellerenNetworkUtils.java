package com.pelleren.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * calls of the Pelleren web service; its address is the system property
 * pelleren.server
 * 
 */
public class PellerenNetworkUtils {

	static final String SERVER_PROPERTY = "pelleren.server";
	static final String DEFAULT_SERVER = "http://localhost:8080";

	/**
	 * registers a new install or version of the app
	 * 
	 * @param params
	 * @param data
	 * @return the service's answer
	 * @throws PellerenError
	 */
	public static JSONObject initConfig(String params, String data)
			throws PellerenError {
		return PellerenNetworkUtils.post("init", params, data);
	}

	/**
	 * asks for the app's update configuration
	 * 
	 * @param request
	 * @return the service's answer
	 * @throws PellerenError
	 */
	public static JSONObject config(String request) throws PellerenError {
		return PellerenNetworkUtils.post("config", null, request);
	}

	/**
	 * sends crash reports
	 * 
	 * @param params
	 * @param data
	 * @return the service's answer
	 * @throws PellerenError
	 */
	public static JSONObject submitLogs(String params, String data)
			throws PellerenError {
		return PellerenNetworkUtils.post("crash", params, data);
	}

	/**
	 * sends feedback
	 * 
	 * @param params
	 * @param data
	 * @return the service's answer
	 * @throws PellerenError
	 */
	public static JSONObject submitFeedback(String params, String data)
			throws PellerenError {
		return PellerenNetworkUtils.post("feedback", params, data);
	}

	/**
	 * posts params and data as a form to the service
	 * 
	 * @param path
	 * @param params
	 * @param data
	 * @return the service's answer
	 * @throws PellerenError
	 *             when the service refuses or can't be reached
	 */
	private static JSONObject post(String path, String params, String data)
			throws PellerenError {
		try {
			String form = "data=" + URLEncoder.encode(data, "UTF-8");
			if (params != null) {
				form += "&params=" + URLEncoder.encode(params, "UTF-8");
			}
			URL url = new URL(System.getProperty(
					PellerenNetworkUtils.SERVER_PROPERTY,
					PellerenNetworkUtils.DEFAULT_SERVER)
					+ "/" + path);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();

			int code = c.getResponseCode();
			InputStream in = (code < 400) ? c.getInputStream() : c
					.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while (in != null && (read = in.read(buffer)) > 0) {
				body.write(buffer, 0, read);
			}
			c.disconnect();

			JSONObject result = new JSONObject(body.toString("UTF-8"));
			if (code != HttpURLConnection.HTTP_OK) {
				throw new PellerenError(path + " refused: "
						+ result.optString("error", "HTTP " + code));
			}
			return result;
		} catch (IOException e) {
			throw new PellerenError(path + " failed: " + e.getMessage());
		} catch (JSONException e) {
			throw new PellerenError(path + " answered no JSON");
		}
	}
}
