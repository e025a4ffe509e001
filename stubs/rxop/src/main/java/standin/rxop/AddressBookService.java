// Stand-in device: the address-book web service of the devices, JSON over HTTP. One server listens on each
// given loopback address, all on one port; a request is for the device whose address it came in on, and that
// device's entries are the JSON array addressbook.json in its DeviceFolder.
//   GET    /addressbook/entries?name=&entryKind=&loginName=&mailAddress=  -> 200 {"entries":[entry...]} (all given filters match)
//   POST   /addressbook/entries  body entry                              -> 201 the entry with its new entryId
//                                (and docAclData {"aclCount":0,"aclInfo":[]} when it had none)
//   DELETE /addressbook/entries/{entryId}                                -> 204, or 404 when there is no such entry
// Usage: java standin.rxop.AddressBookService <port> <ip>...
package standin.rxop;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class AddressBookService {

	private static final String PATH = "/addressbook/entries";

	/** Where a filter looks in an entry, by query parameter. */
	private static final Map<String, String> FILTERS = Map.of("name", "/name", "loginName", "/userCodeData/loginName",
			"mailAddress", "/mailData/mailAddress");

	private AddressBookService() {
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
	}

	public static List<HttpServer> start(int port, String... ips) throws IOException {
		List<HttpServer> servers = new ArrayList<>();
		for (String ip : ips) {
			DeviceFolder.of(ip);
			HttpServer server = HttpServer.create(new InetSocketAddress(ip, port), 0);
			server.createContext(PATH, AddressBookService::handle);
			server.start();
			servers.add(server);
		}
		return servers;
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			Path file = DeviceFolder.of(exchange.getLocalAddress().getAddress().getHostAddress()).resolve("addressbook.json");
			JSONArray book = new JSONArray(Files.exists(file) ? Files.readString(file) : "[]");
			String path = exchange.getRequestURI().getPath();
			switch (exchange.getRequestMethod() + (path.equals(PATH) ? "" : " id")) {
				case "GET":
					reply(exchange, 200, new JSONObject().put("entries", filter(book, exchange.getRequestURI().getRawQuery())));
					break;
				case "POST":
					JSONObject entry = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
					int id = 0;
					for (int i = 0; i < book.length(); i++) {
						id = Math.max(id, Integer.parseInt(book.getJSONObject(i).getString("entryId")));
					}
					entry.put("entryId", String.valueOf(id + 1));
					if (!entry.has("docAclData")) {
						entry.put("docAclData", new JSONObject().put("aclCount", 0).put("aclInfo", new JSONArray()));
					}
					Files.writeString(file, book.put(entry).toString(2));
					reply(exchange, 201, entry);
					break;
				case "DELETE id":
					String entryId = URLDecoder.decode(path.substring(PATH.length() + 1), StandardCharsets.UTF_8);
					for (int i = 0; i < book.length(); i++) {
						if (entryId.equals(book.getJSONObject(i).getString("entryId"))) {
							book.remove(i);
							Files.writeString(file, book.toString(2));
							reply(exchange, 204, null);
							return;
						}
					}
					reply(exchange, 404, null);
					break;
				default:
					reply(exchange, 405, null);
			}
		}
	}

	private static JSONArray filter(JSONArray book, String query) {
		Map<String, String> filters = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] split = pair.split("=", 2);
			filters.put(split[0], URLDecoder.decode(split.length > 1 ? split[1] : "", StandardCharsets.UTF_8));
		}
		JSONArray found = new JSONArray();
		for (int i = 0; i < book.length(); i++) {
			JSONObject entry = book.getJSONObject(i);
			boolean match = true;
			for (Map.Entry<String, String> filter : filters.entrySet()) {
				JSONArray kinds = entry.optJSONArray("entryKind");
				match &= "entryKind".equals(filter.getKey()) ? kinds != null && kinds.toList().contains(filter.getValue())
						: FILTERS.containsKey(filter.getKey()) && filter.getValue().equals(entry.optQuery(FILTERS.get(filter.getKey())));
			}
			if (match) {
				found.put(entry);
			}
		}
		return found;
	}

	private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
