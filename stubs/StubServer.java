// Stand-in for the servers the app calls, which can't be had here: the sign-in service
// (/openapi/authdevice.asmx), the playlist service (/openapi/PlayListJson.asmx), the media files
// and the RSS proxy. Plain JDK, on 127.0.0.1. Its answers are computed from the envelopes the app
// sends and from the data files beside it: accounts.txt, playlist.txt and media/.
// Start: java stubs/StubServer.java PORT [DATA_FOLDER]    Stop: kill it.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Routes each request by path: for an .asmx post, the operation is the first element inside
 * soap:Body, answer turns it into a JSON string, and that JSON is XML-escaped into a
 * NameResponse/NameResult envelope, while an unknown name gives a 500. The tokens map is the only
 * state kept between calls, so AuthWithToken succeeds only after GetDeviceToken has signed in with
 * the same DeviceID, and a later sign-in replaces that device's token. GetPlayList and GetPods
 * re-read playlist.txt on every call, and media files and feeds are looked up by base name only.
 */
public class StubServer {
	final File dir;
	final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

	StubServer(File dir) {
		this.dir = dir;
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs"));
		System.out.println("stub server on http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** Starts the server on 127.0.0.1 and the given port (0: a free one). */
	public static HttpServer start(int port, File dir) throws Exception {
		StubServer stub = new StubServer(dir);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", stub::handle);
		server.start();
		return server;
	}

	void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			String host = "http://" + ex.getRequestHeaders().getFirst("Host");
			if (path.endsWith(".asmx")) {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				Matcher op = Pattern.compile("<soap:Body>\\s*<(\\w+)").matcher(body);
				String name = op.find() ? op.group(1) : "";
				String json = answer(name, body, host);
				if (json == null) {
					send(ex, 500, "text/plain", "unknown operation " + name);
					return;
				}
				send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
						+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
						+ "<" + name + "Response xmlns=\"http://tempuri.org/\"><" + name + "Result>" + xml(json)
						+ "</" + name + "Result></" + name + "Response></soap:Body></soap:Envelope>");
			} else if (path.startsWith("/media/")) {
				File f = media(path);
				if (!f.isFile()) {
					send(ex, 404, "text/plain", "no such file");
					return;
				}
				ex.sendResponseHeaders(200, f.length());
				try (OutputStream out = ex.getResponseBody()) {
					Files.copy(f.toPath(), out);
				}
			} else if (path.equals("/rss")) {
				String feed = URLDecoder.decode(ex.getRequestURI().getRawQuery().replaceFirst("^feed=", ""), "UTF-8");
				send(ex, 200, "application/json", rss(media(feed)));
			} else {
				send(ex, 404, "text/plain", "not found");
			}
		} catch (Exception e) {
			try {
				send(ex, 500, "text/plain", e.toString());
			} catch (Exception ignored) {
			}
		}
	}

	String answer(String operation, String body, String host) throws Exception {
		String device = field(body, "DeviceID");
		switch (operation) {
		case "GetDeviceToken":
			return "{\"State\":" + str(signIn(field(body, "UserName"), field(body, "Password"), device)) + "}";
		case "AuthWithToken":
			String token = field(body, "Token");
			boolean valid = !token.isEmpty() && token.equals(tokens.get(device));
			return "{\"Authenticated\":\"" + valid + "\"}";
		case "GetPlayList":
			return playlist(host);
		case "GetPods":
			return pods(host);
		default:
			return null;
		}
	}

	/** A new token for a right password, remembered for the device; else why not. */
	String signIn(String name, String password, String device) throws Exception {
		for (String[] account : rows("accounts.txt")) {
			if (account[0].equals(name)) {
				if (!account[1].equals(password)) {
					return "Bad Password";
				}
				if (Boolean.parseBoolean(account[2])) {
					return "Trial Expired";
				}
				String token = UUID.randomUUID().toString();
				tokens.put(device, token);
				return token;
			}
		}
		return "Not Registered";
	}

	String playlist(String host) throws Exception {
		Map<String, StringBuilder> packs = new LinkedHashMap<String, StringBuilder>();
		Map<String, StringBuilder> panels = new LinkedHashMap<String, StringBuilder>();
		for (String p : new String[] { "B", "C", "D" }) {
			panels.put(p, new StringBuilder());
		}
		for (String[] r : rows("playlist.txt")) {
			String file = r[4];
			String text = r.length > 10 ? r[10] : "";
			boolean feed = r[0].equals("C") && !r[3].equals("2");
			String item = "{\"AssetID\":\"" + r[2] + "\",\"ID\":\"" + r[2] + "\",\"AssetType\":\"" + r[3]
					+ "\",\"Duration\":\"" + r[5] + "\",\"SortOrder\":\"" + r[6] + "\",\"Extension\":"
					+ str(file.replaceFirst(".*\\.", "")) + ",\"Path\":"
					+ str(feed ? host + "/rss?feed=" + file : "") + ",\"AssetDetail\":{\"URL\":"
					+ str(r[0].equals("C") ? "" : host + "/media/" + file) + ",\"ByteCount\":\""
					+ media(file).length() + "\",\"Length\":\"" + r[7]
					+ "\",\"FileName\":" + str(file) + ",\"Height\":\"" + r[9] + "\",\"Width\":\"" + r[8]
					+ "\",\"Description\":" + str(text) + "}}";
			Map<String, StringBuilder> into = r[0].equals("A") ? packs : r[0].equals("P") ? null : panels;
			if (into != null) {
				String key = r[0].equals("A") ? r[1] : r[0];
				StringBuilder items = into.computeIfAbsent(key, k -> new StringBuilder());
				items.append(items.length() == 0 ? "" : ",").append(item);
			}
		}
		StringBuilder json = new StringBuilder("{\"playlist\":{\"Panels\":{\"A\":{\"packs\":[");
		String comma = "";
		for (StringBuilder items : packs.values()) {
			json.append(comma).append("{\"items\":[").append(items).append("]}");
			comma = ",";
		}
		json.append("]}");
		for (Entry<String, StringBuilder> panel : panels.entrySet()) {
			json.append(",\"").append(panel.getKey()).append("\":{\"items\":[").append(panel.getValue()).append("]}");
		}
		return json.append("}}}").toString();
	}

	String pods(String host) throws Exception {
		Map<String, StringBuilder> pods = new LinkedHashMap<String, StringBuilder>();
		for (String[] r : rows("playlist.txt")) {
			if (r[0].equals("P")) {
				StringBuilder videos = pods.computeIfAbsent(r[1], k -> new StringBuilder());
				videos.append(videos.length() == 0 ? "" : ",").append("{\"URL\":" + str(host + "/media/" + r[4])
						+ ",\"FileId\":\"" + r[2] + "\",\"ByteLength\":\""
						+ media(r[4]).length() + "\"}");
			}
		}
		StringBuilder json = new StringBuilder("{\"PODS\":[");
		String comma = "";
		for (StringBuilder videos : pods.values()) {
			json.append(comma).append("{\"Videos\":[").append(videos).append("]}");
			comma = ",";
		}
		return json.append("]}").toString();
	}

	/** The RSS proxy: the feed's items as {"feeditems":[{"Title","Content"}]}. */
	String rss(File feed) throws Exception {
		NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(feed)
				.getElementsByTagName("item");
		StringBuilder json = new StringBuilder("{\"feeditems\":[");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			json.append(i == 0 ? "" : ",").append("{\"Title\":").append(str(text(item, "title")))
					.append(",\"Content\":").append(str(text(item, "description"))).append("}");
		}
		return json.append("]}").toString();
	}

	/** A file of stubs/media, by its name alone. */
	File media(String name) {
		return new File(new File(dir, "media"), new File(name).getName());
	}

	static String text(Element item, String tag) {
		NodeList nodes = item.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	/** A data file's rows, split on white space; the 11th column keeps the rest of the line. */
	List<String[]> rows(String name) throws Exception {
		return Files.readAllLines(new File(dir, name).toPath()).stream()
				.filter(l -> !l.isBlank() && !l.startsWith("#")).map(l -> l.trim().split("\\s+", 11)).toList();
	}

	/** The text of the envelope's first element of that name, entities decoded. */
	static String field(String body, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
		if (!m.find()) {
			return "";
		}
		return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&amp;", "&");
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String str(String s) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < ' ') {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append('"').toString();
	}

	static void send(HttpExchange ex, int status, String type, String body) throws Exception {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
