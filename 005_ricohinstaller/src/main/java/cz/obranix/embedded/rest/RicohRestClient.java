package cz.obranix.embedded.rest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cz.obranix.embedded.rest.data.EntriesDatum;

/**
 * <p>Client of the device's address-book web service: JSON over HTTP (HTTPS when asked) at
 * /addressbook/entries on the device's address. The port is the system property ricoh.rest.port, or the
 * scheme's default when it is not set. A user is sent as HTTP basic authentication.</p>
 * <p>No method throws a checked exception: a failed call or an HTTP status other than 2xx is a
 * RuntimeException.</p>
 */
public class RicohRestClient {

	private final String url;
	private final String authorization;

	public RicohRestClient(String host, String user, String pass, boolean https) {
		String port = System.getProperty("ricoh.rest.port");
		url = (https ? "https://" : "http://") + host + (port == null ? "" : ":" + port) + "/addressbook/entries";
		authorization = user == null ? null
				: "Basic " + Base64.getEncoder().encodeToString((user + ":" + (pass == null ? "" : pass)).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return the entries that match every filter given; a null filter matches all
	 */
	public List<EntriesDatum> filterEntries(String name, String entryKind, String loginName, String mailAddress) {
		String[][] filters = {{"name", name}, {"entryKind", entryKind}, {"loginName", loginName}, {"mailAddress", mailAddress}};
		StringBuilder query = new StringBuilder();
		for (String[] filter : filters) {
			if (filter[1] != null) {
				query.append(query.length() == 0 ? '?' : '&').append(filter[0]).append('=').append(encode(filter[1]));
			}
		}
		JSONArray entries = new JSONObject(call("GET", url + query, null)).getJSONArray("entries");
		List<EntriesDatum> list = new ArrayList<>();
		for (int i = 0; i < entries.length(); i++) {
			list.add(new EntriesDatum(entries.getJSONObject(i)));
		}
		return list;
	}

	/**
	 * @return the entry as the device stored it, with its entryId
	 */
	public EntriesDatum createEntry(EntriesDatum entry) {
		return new EntriesDatum(new JSONObject(call("POST", url, entry.toJson().toString())));
	}

	public void deleteEntry(String entryId) {
		call("DELETE", url + "/" + encode(entryId), null);
	}

	private String call(String method, String target, String body) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod(method);
			if (authorization != null) {
				connection.setRequestProperty("Authorization", authorization);
			}
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = connection.getResponseCode();
			if (status / 100 != 2) {
				throw new IllegalStateException(method + " " + target + ": HTTP " + status);
			}
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(method + " " + target, e);
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
