/*
 * Runs the game headless in MicroEmulator, with a loopback HttpServer set as the HTTP proxy. The
 * server answers .png paths with a blank 16x8 PNG; for any other request it records the query and
 * replies with the answer text. The tests share one game and one request list, and call run and
 * destroyApp directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The game runs in MicroEmulator in this JVM; the test's own loopback server plays the ad server,
// reached as the HTTP proxy, so AdManager's URL stays as it is.
public class UrbanCombatTest {
	static List<String> requests = new Vector<String>();
	/**
	 * The ad server reply has the form url~uid*adid, so the case below sets uid "42" and adId "8".
	 * It is volatile because the server thread reads it.
	 */
	static volatile String answer = "http://www.adserver.example/ads/1.png~42*1";
	static UrbanCombat_N60 game;

	@BeforeClass
	public static void startGame() throws Exception {
		BufferedImage ad = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(ad, "png", png);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = png.toByteArray();
			if (!path.endsWith(".png")) {
				requests.add(exchange.getRequestURI().getQuery());
				body = answer.getBytes("UTF-8");
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		Headless.main(new String[] {"--usesystemclassloader", "UrbanCombat_N60"});
		// Polls every 50 ms, for up to about 10 seconds, until the MIDlet exists and its startup
		// fetch has counted an impression.
		for (int i = 0; i < 200 && (game == null || game.adManager == null || game.adManager.adImpression == 0); i++) {
			game = (UrbanCombat_N60)MIDletBridge.getCurrentMIDlet();
			Thread.sleep(50);
		}
	}

	// the display changes screens on its own event thread, in the order asked
	static Displayable shown() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		game.display.callSerially(done::countDown);
		done.await(5, TimeUnit.SECONDS);
		return game.display.getCurrent();
	}

	@Test
	public void adIsFetchedAndShown() throws Exception {
		// Settings have the form impressions@gametime/uid*adid, so "3@120/42*7" must be sent as
		// Adimpression=3, Gametime=120, adid=7 and UID=42.
		game.adManager.parseSettings("3@120/42*7");
		answer = "http://www.adserver.example/ads/8.png~42*8";
		// Another screen is shown first, so the final assertSame holds only if the fetch brings
		// the game screen back.
		game.display.setCurrent(new Form("elsewhere"));
		game.run();
		assertTrue(requests.get(requests.size() - 1).endsWith("&Adimpression=3&Gametime=120&adid=7&UID=42"));
		assertEquals(1, game.adManager.status);
		assertEquals(16, game.adManager.image.getWidth());
		assertEquals("42", game.adManager.uid);
		assertEquals("8", game.adManager.adId);
		// After this fetch the counters are expected to restart: gametime is 0, and the only
		// impression is the one run adds.
		assertEquals(0, game.adManager.gameTime);
		assertEquals(1, game.adManager.adImpression);
		assertSame(game.gameScreen, shown());
	}

	@Test
	public void badAnswerOrNoServerLeavesStatusZero() throws Exception {
		String port = System.getProperty("http.proxyPort");
		answer = "http://www.adserver.example/ads/9.png";
		// Binds a free port and closes it at the end of the first pass, so the second pass finds
		// nothing listening.
		ServerSocket closed = new ServerSocket(0);
		try {
			for (int tries = 0; tries < 2; tries++) {
				// Status is set to 1 first, so the check shows that run itself clears it.
				game.adManager.status = 1;
				game.display.setCurrent(new Form("elsewhere"));
				game.run();
				assertEquals(0, game.adManager.status);
				assertSame(game.gameScreen, shown());
				// then no server at all: the proxy port is closed
				System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
				closed.close();
			}
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void settingsAreKept() throws Exception {
		// Request 0 is the startup fetch, made before any test changed the settings.
		assertTrue(requests.get(0).endsWith("&Adimpression=0&Gametime=0&adid=0&UID=0"));
		game.adManager.parseSettings("5@60/77*9");
		// Backdating by 2000 ms makes destroyApp add 2 seconds, so a Gametime of 60 is saved as
		// 62.
		game.startTime = System.currentTimeMillis() - 2000;
		game.destroyApp(true);
		RecordStore store = RecordStore.openRecordStore("Enranpture", false);
		assertEquals("5@62/77*9", new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF());
	}
}
