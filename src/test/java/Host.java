import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// Starts MM once in MicroEmulator's headless context (record stores in memory), then steps the game
// loop by hand: each tick is Game.tick() and a paint, as the loop does, with its own thread paused.
public final class Host {
	/**
	 * MicroEmulator's negative key codes for the arrows, fire and the two soft keys.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	private static Graphics screen;

	public static synchronized void start() throws Exception {
		// The emulator and MM start only once per JVM. Later calls only pause the loop again.
		if (MM.canvas == null) {
			Headless headless = new Headless();
			// Reaches the private emulator field to set up in-memory record stores before the
			// MIDlet starts.
			Field field = Headless.class.getDeclaredField("emulator");
			field.setAccessible(true);
			ArrayList params = new ArrayList();
			params.add("--rms");
			params.add("memory");
			((Common) field.get(headless)).initParams(params,
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			new MM().startApp();
			screen = Image.createImage(GameState.screenWidth, GameState.screenHeight).getGraphics();
		}
		Game.pauseGame();
		// Gives the loop thread time to stop, so it never ticks alongside the test.
		Thread.sleep(120);
	}

	public static void tick(int keyCode) {
		Game.pressedKey = keyCode;
		MM.canvas.tick();
		MM.canvas.drawGame(screen);
	}

	// a key, then the ticks until a move it started is drawn and recorded
	public static void press(int keyCode) {
		tick(keyCode);
		// A move (action 1) spans several ticks, so ticking goes on until it is finished and
		// recorded.
		while (GameState.selectedUnit != null && GameState.selectedUnit.busy && GameState.selectedUnit.action == 1) {
			tick(999999);
		}
	}

	// a new game from the title menu ('#' first takes away a message left by another test)
	public static void newGame() throws Exception {
		start();
		Game.showTitle();
		press('#');
		if (Game.hasSaveFile) {
			press(DOWN);
		}
		press(FIRE);
	}

	// a new game, planning map 1 with the first thief at the base
	public static Unit planning() throws Exception {
		newGame();
		press(SOFT_LEFT);
		press(FIRE);
		return GameState.selectedUnit;
	}

	// a new game whose first thief buys a jammer and puts it down at 1,3, below the lasers of map 1
	public static Unit placeJammer() throws Exception {
		newGame();
		press(FIRE);
		keys(new int[] { SOFT_LEFT, FIRE, RIGHT, UP, UP, UP, UP, '0' });
		return GameState.selectedUnit;
	}

	public static void keys(int[] keyCodes) {
		for (int i = 0; i < keyCodes.length; i++) {
			press(keyCodes[i]);
		}
	}

	// from planning: start the heist from the menu and tick until the clock stops under its result
	public static void playHeist() {
		press(SOFT_LEFT);
		press(FIRE);
		// Ends once the timer has stayed the same for 4 ticks in a row.
		for (int still = 0, last = -1; still < 4; ) {
			still = GameState.timer == last ? still + 1 : 0;
			last = GameState.timer;
			tick(999999);
		}
	}

	// and then take the result: the map is done or planned again
	public static void heist() {
		playHeist();
		press(FIRE);
		press(999999);
	}
}
