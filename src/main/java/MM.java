/*
 * Runs the MIDlet lifecycle: the first startApp reads the version, builds the one Game canvas and
 * shows it, and every start or resume then calls update; pause goes to Game and destroy may save.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Midlet 入口，创建画布并驱动启动与恢复流程。

public final class MM extends MIDlet {
	public static Game canvas;

	public static String appVersion;
 
	private static boolean firstRun = true;
	public final void startApp() {
		System.gc();
		if (firstRun) {
			appVersion = getAppProperty("MIDlet-Version");
			if (appVersion == null) {
				appVersion = "1.0";
			}
			
			Game.midlet = this;
			canvas = new Game();
			Display.getDisplay(this).setCurrent(canvas);
			firstRun = false;
		}
		canvas.update();
	}

	public final void pauseApp() {
		Game.pauseGame();
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) {
		// Saving is skipped when no game has started or while GameState.state is 1.
		if (!Game.gameStarted || GameState.state == 1) {
			return;
		}
		GameUtil.savePath();
	}

	public static final InputStream openResource(String path) {
		return Game.midlet.getClass().getResourceAsStream(path);
	}
}
