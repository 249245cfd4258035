/*
 * Passes AdManager.getSettings() to parseSettings, shows a white canvas and fetches an ad on a new
 * thread. When the fetch leaves status at 1, the canvas draws the ad image centred and one
 * impression is counted. On exit, the whole seconds since startApp are added to gameTime before
 * the settings are saved.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class UrbanCombat_N60 extends MIDlet implements Runnable {

	Display display;
	Canvas gameScreen;
	AdManager adManager;
	long startTime;
	static int screenState;

	public UrbanCombat_N60() {
		display    = Display.getDisplay(this);
		gameScreen = new Canvas() {
			protected void paint(Graphics g) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, getWidth(), getHeight());
				if (adManager.status == 1)
					g.drawImage(adManager.image, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
			}
		};
	}

	protected void startApp() {
		adManager = new AdManager(this);
		adManager.parseSettings(AdManager.getSettings());
		startTime = System.currentTimeMillis();
		display.setCurrent(gameScreen);
		new Thread(this).start();
	}

	public void run() {
		adManager.requestAd();
		// the fetched ad is on the game screen now: one impression
		if (adManager.status == 1)
			adManager.adImpression++;
		gameScreen.repaint();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// Integer division drops the remainder, so 2999 ms played adds 2 seconds.
		adManager.gameTime += (int)((System.currentTimeMillis() - startTime) / 1000);
		adManager.saveSettings();
	}
}
