package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the app's site server (the wecheat_*.php pages that InternetConsole asks), which
 * can't be had. Its state lives in memory. Start it with a port and the rate addresses, each as
 * mode=address: java site.SiteServer 8080 googlePlay=market://details?id=x
 */
public class SiteServer {
	private final HttpServer server;
	private final Map<String, String> rateAddresses = new HashMap<String, String>();
	/** Each registered identity, mapped to the identity that introduced it, or null. */
	private final Map<String, String> introducers = new LinkedHashMap<String, String>();
	private int lastIdentity = 10000;

	public SiteServer(int port, String... rateAddresses) throws IOException {
		for (String rateAddress : rateAddresses) {
			String[] pair = rateAddress.split("=", 2);
			String known = this.rateAddresses.get(pair[0]);
			this.rateAddresses.put(pair[0], known == null ? pair[1] : known + "\n" + pair[1]);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized String answer(String page, Map<String, String> query) {
		switch (page) {
		case "wecheat_register.php":
			String identity = String.valueOf(++lastIdentity);
			introducers.put(identity, null);
			return identity;
		case "wecheat_introduce.php":
			String introducer = query.get("introducer"), introducee = query.get("introducee");
			if (introducer.equals(introducee))
				return "self introduce";
			if (!introducers.containsKey(introducee))
				return "memberless";
			if (introducers.get(introducee) != null)
				return "has been introduced";
			if (introducee.equals(introducers.get(introducer)))
				return "reverse introduction";
			introducers.put(introducee, introducer);
			return "done";
		case "wecheat_introducerCheck.php":
			return String.valueOf(introducers.containsValue(query.get("introducer")));
		case "wecheat_introduceeCheck.php":
			return String.valueOf(introducers.get(query.get("introducee")) != null);
		case "wecheat_rateAddress.php":
			String addresses = rateAddresses.get(query.get("mode"));
			return addresses != null ? addresses : "yet";
		default:
			return null;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String parameter : raw.split("&")) {
				String[] pair = parameter.split("=", 2);
				query.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
			}
		}
		String answer = answer(exchange.getRequestURI().getPath().substring(1), query);
		byte[] body = (answer != null ? answer : "").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer != null ? 200 : 404, body.length > 0 ? body.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		String[] rateAddresses = new String[args.length - 1];
		System.arraycopy(args, 1, rateAddresses, 0, rateAddresses.length);
		new SiteServer(Integer.parseInt(args[0]), rateAddresses);
		System.out.println("Site server stand-in on port " + args[0]);
	}
}
