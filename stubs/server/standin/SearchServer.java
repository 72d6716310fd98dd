// Stand-in for the YouTube Data API's search and its thumbnail host, which cannot be reached here.
// An HTTPS server on 127.0.0.1:443 that searches stubs/catalogue.tsv (kind, id, title and
// description, tab-separated) and serves a plain image for each thumbnail. The JVM settings in
// pom.xml map www.googleapis.com and i.ytimg.com to 127.0.0.1 and trust its certificate.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SearchServer {
	private static HttpsServer server;

	/** Starts the server unless it already runs in this JVM. */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/youtube/v3/search", SearchServer::search);
		server.createContext("/vi/", SearchServer::thumbnail);
		server.start();
	}

	/** Stops the server, so that fetches fail until the next start. */
	public static synchronized void stop() {
		server.stop(0);
		server = null;
	}

	/**
	 * GET /youtube/v3/search?q=...&type=K&maxResults=N&pageToken=T: the entries of kind K holding
	 * every word of q, N at a time. A page's nextPageToken, present while more entries match, is
	 * the number of matching entries before the next page.
	 */
	private static void search(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		// The key parameter is never checked, while the real API refuses a request without a valid
		// key.
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
		}
		List<String> words = Arrays.asList(query.getOrDefault("q", "").toLowerCase().split("\\s+"));
		int max = Integer.parseInt(query.getOrDefault("maxResults", "5"));
		int start = query.getOrDefault("pageToken", "").isEmpty() ? 0 : Integer.parseInt(query.get("pageToken"));
		int skip = start;
		String type = query.get("type");
		String next = "";
		JSONArray items = new JSONArray();
		for (String line : Files.readAllLines(Paths.get("stubs/catalogue.tsv"))) {
			String[] f = line.split("\t");
			List<String> text = Arrays.asList((f[2] + " " + f[3]).toLowerCase().split("[^\\p{L}\\p{N}]+"));
			if (!text.containsAll(words) || type != null && !type.equals(f[0]) || skip-- > 0) {
				continue;
			}
			if (items.length() == max) {
				next = "\"nextPageToken\":\"" + (start + max) + "\",";
				break;
			}
			try {
				JSONObject id = new JSONObject().put("kind", "youtube#" + f[0])
						.put(f[0].equals("playlist") ? "playlistId" : "videoId", f[1]);
				JSONObject thumbnail = new JSONObject().put("url", "https://i.ytimg.com/vi/" + f[1] + "/default.jpg");
				JSONObject snippet = new JSONObject().put("title", f[2]).put("description", f[3])
						.put("thumbnails", new JSONObject().put("default", thumbnail));
				// Items carry only id and a snippet with title, description and one thumbnail; the
				// real API also sends fields such as kind, etag and publishedAt.
				items.put(new JSONObject().put("id", id).put("snippet", snippet));
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		send(exchange, "application/json; charset=UTF-8", ("{" + next + "\"items\":" + items + "}").getBytes(StandardCharsets.UTF_8));
	}

	/** GET /vi/ID/default.jpg: a 120x90 image of one colour, made from ID. */
	private static void thumbnail(HttpExchange exchange) throws IOException {
		String id = exchange.getRequestURI().getPath().split("/")[2];
		BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(new Color(id.hashCode() * 0x9E3779B1 & 0xFFFFFF));
		g.fillRect(0, 0, 120, 90);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The body is a PNG under a .jpg path, while the real host sends JPEG.
		ImageIO.write(image, "png", png);
		send(exchange, "image/png", png.toByteArray());
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}
}
