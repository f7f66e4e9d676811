package com.peldevo.shield.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import com.peldevo.shield.utils.CommonUtils;

/**
 * Sends the added params to one url and returns the reply body. Blocking, so call it off the main
 * thread.
 */
public class RestClient {

	public enum RequestMethod {
		GET, POST
	}

	private String url;
	private LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

	public RestClient(String url) {
		this.url = url;
	}

	public void addParam(String name, String value) {
		params.put(name, value);
	}

	/**
	 * POST sends the params form-encoded in the body; GET appends them to the url, which ends in "?".
	 */
	public String execute(RequestMethod method) throws IOException {
		HttpURLConnection connection;
		if (method == RequestMethod.POST) {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(CommonUtils.getParamsToUrl("", params).getBytes(StandardCharsets.UTF_8));
			out.close();
		} else {
			connection = (HttpURLConnection) new URL(CommonUtils.getParamsToUrl(url, params)).openConnection();
		}
		try {
			InputStream in = connection.getInputStream();
			String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			in.close();
			return reply;
		} finally {
			connection.disconnect();
		}
	}
}
