// A plain stand-in for Urban Combat's ad server, which can't be had here; not the real service.
// Start: java stubs/AdServer.java PORT. The game reaches it as its HTTP proxy
// (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT), so AdManager's URL stays as it is.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class AdServer {
	static long nextUid = System.currentTimeMillis() / 1000;

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", AdServer::handle);
		server.start();
		System.out.println("ad server stand-in on localhost:" + args[0]);
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String type = "text/plain";
		byte[] body;
		if (path.endsWith("/enrapturesubmit2.asp")) {
			Map<String, String> query = new HashMap<>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
			System.out.println("Adimpression=" + query.get("Adimpression") + " Gametime=" + query.get("Gametime")
					+ " adid=" + query.get("adid") + " UID=" + query.get("UID"));
			String uid = "0".equals(query.get("UID")) ? String.valueOf(++nextUid) : query.get("UID");
			int id = Integer.parseInt(query.get("adid")) + 1;
			body = ("http://www.adserver.example/ads/" + id + ".png~" + uid + "*" + id).getBytes("UTF-8");
		} else if (path.matches("/ads/\\d+\\.png")) {
			type = "image/png";
			body = drawAd(path.substring(5, path.length() - 4));
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	// a plain box with the ad id on it
	static byte[] drawAd(String id) throws IOException {
		BufferedImage image = new BufferedImage(160, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x2060C0));
		g.fillRect(0, 0, 160, 60);
		g.setColor(Color.WHITE);
		g.drawRect(2, 2, 155, 55);
		g.drawString("Ad " + id, 60, 35);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
