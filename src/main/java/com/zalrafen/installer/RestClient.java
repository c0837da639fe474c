/*
 * Sends one HTTP request to a base URL joined with a service path, with any headers collected
 * beforehand, and keeps the body as a string. Callers set the path and headers, call Execute, then
 * read getResponse. An HTTP error status or a network failure makes Execute throw, and the earlier
 * response is kept.
 */
package com.zalrafen.installer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class RestClient {

	/**
	 * Each constant's name() is passed as the HTTP verb, so a constant must be spelled exactly
	 * like the verb.
	 */
	public enum RequestMethod {
		GET
	}

	/* Connect and read timeout in milliseconds */
	public int ConnectionTimeout = 0;

	private String url;
	/**
	 * Empty by default, so url + method is just the base URL when setMethod is never called.
	 */
	private String method = "";
	/**
	 * Insertion order is kept when the headers are sent. Adding the same name again replaces the
	 * earlier value rather than sending the header twice.
	 */
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	/**
	 * Stays null until an Execute call reads a whole body.
	 */
	private String response;

	public RestClient(String url) {
		this.url = url;
	}

	/* The service method, appended to the base URL */
	public void setMethod(String method) {
		this.method = method;
	}

	public void AddHeader(String name, String value) {
		headers.put(name, value);
	}

	public String getResponse() {
		return response;
	}

	public void Execute(RequestMethod requestMethod) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url + method).openConnection();
		try {
			c.setRequestMethod(requestMethod.name());
			// With the default of 0, HttpURLConnection waits without limit for both the connect
			// and the read.
			c.setConnectTimeout(ConnectionTimeout);
			c.setReadTimeout(ConnectionTimeout);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				c.setRequestProperty(header.getKey(), header.getValue());
			}
			/* getInputStream throws on an HTTP error status */
			InputStream is = c.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops the line terminators and '\n' is added back after each line. A
				// body without a final newline gains one, and CRLF endings become LF.
				body.append(line).append('\n');
			}
			reader.close();
			response = body.toString();
		} finally {
			// Runs on the failure path too, so a thrown status or read error still releases the
			// connection.
			c.disconnect();
		}
	}
}
