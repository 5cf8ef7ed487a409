/*
 * Stand-in for the maker's cloud (t.boxhelper.example, dl.boxhelper.example), not the real service.
 * Point http.proxyHost/http.proxyPort at it and HttpURLConnection sends it those hosts' requests:
 * /aaa/token.php gives a fresh dynamic password and a userid, /apk/... serves files from a folder.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudServer {

	/** the query of each token request, oldest first */
	public final List<String> tokenRequests = new CopyOnWriteArrayList<>();
	private final Map<String, String> userIds = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final HttpServer server;

	/** serves /apk/NAME from dir/apk/NAME */
	public CloudServer(File dir) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/aaa/token.php", ex -> {
			String query = ex.getRequestURI().getRawQuery();
			tokenRequests.add(query);
			String mac = param(query, "mac"), userId = param(query, "userid");
			if (userId == null || userId.isEmpty())
				userId = userIds.computeIfAbsent(String.valueOf(mac), m -> String.valueOf(10000 + userIds.size()));
			String token = String.format("%06d", random.nextInt(1000000));
			send(ex, 200, ("{\"token\":\"" + token + "\",\"userid\":\"" + userId + "\"}").getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/apk/", ex -> {
			File file = new File(dir, ex.getRequestURI().getPath());
			if (file.isFile())
				send(ex, 200, Files.readAllBytes(file.toPath()));
			else
				send(ex, 404, new byte[0]);
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static String param(String query, String name) {
		for (String pair : String.valueOf(query).split("&"))
			if (pair.startsWith(name + "="))
				return pair.substring(name.length() + 1);
		return null;
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
