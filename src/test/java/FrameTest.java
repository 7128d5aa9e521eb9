/*
 * Checks the program frame inside the shared headless emulator: what start reads, key mapping,
 * pausing the loop, text wrapping and formatting, the options menu and a modal message. Host.start
 * pauses the loop before each test, so most tests advance it only by Host ticks. The pause test
 * restarts the real loop with update.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

// The frame of the program: start, keys, pause, help, about, options, messages.
public class FrameTest {
	@Before
	public void start() throws Exception {
		Host.start();
	}

	@Test
	public void startLoadsImagesLanguageAndSettings() throws Exception {
		assertNotNull(GameUtil.images[0]);
		assertNotNull(GameUtil.images[6]);
		assertEquals("新游戏", GameUtil.getTextString((short) 2));
		assertEquals(-6, GameCanvas.softKeyLeft);
		assertEquals(-7, GameCanvas.softKeyRight);
		assertTrue(Game.hintsEnabled);
		assertTrue(GameCanvas.platformRequestEnabled);
		assertTrue(Game.extraEnabled);
		// Start leaves exactly one record in the "option" store, and the options test reads it
		// back as record 1.
		RecordStore store = RecordStore.openRecordStore("option", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}

	@Test
	public void keysMapToGameKeys() {
		assertEquals(12, MM.canvas.mapKey(Host.SOFT_LEFT));
		assertEquals(13, MM.canvas.mapKey(Host.SOFT_RIGHT));
		assertEquals(2, MM.canvas.mapKey(Host.UP));
		assertEquals(3, MM.canvas.mapKey(Host.DOWN));
		assertEquals(10, MM.canvas.mapKey(Host.FIRE));
		assertEquals(10, MM.canvas.mapKey('5'));
		assertEquals(0, MM.canvas.mapKey('*'));
		// 999999 is the code Host ticks with when no key is pressed, and it is passed through
		// unchanged.
		assertEquals(999999, MM.canvas.mapHeldKey(999999));
		// keyRepeated stores the raw code in Game.heldKey, which mapHeldKey turns into 5.
		// keyReleased then puts 999999 back.
		MM.canvas.keyRepeated(Host.RIGHT);
		assertEquals(5, MM.canvas.mapHeldKey(Game.heldKey));
		MM.canvas.keyReleased(Host.RIGHT);
		assertEquals(999999, Game.heldKey);
	}

	@Test
	public void pauseStopsTheLoopAndUpdateGoesOn() throws Exception {
		MM.canvas.update();
		Thread.sleep(200);
		Game.pauseGame();
		// The wait lets the loop come to rest before the frame counter is sampled.
		Thread.sleep(120);
		int frame = Game.frameCounter;
		Thread.sleep(200);
		assertEquals(frame, Game.frameCounter);
		MM.canvas.update();
		Thread.sleep(200);
		Game.pauseGame();
		assertTrue(frame != Game.frameCounter);
	}

	@Test
	public void textWrapsAtLineBreaksAndWidth() {
		short[] help = GameUtil.getTextData((short) 1);
		assertTrue(help.length > 100);
		// '_' forces a break, so "ab_cd" takes 2 lines even at width 10.
		assertEquals(2, GameUtil.countLines(GameUtil.encodeString("ab_cd"), 10));
		assertEquals(3, GameUtil.countLines(GameUtil.encodeString("被盗六十秒被盗六十秒"), 5));
		assertTrue(GameUtil.countLines(help, 14) > GameUtil.countLines(help, 28));
	}

	@Test
	public void aboutShowsTheVersion() {
		String about = GameUtil.decodeChars(GameUtil.formatString((short) 144, new Object[] { MM.appVersion }));
		assertTrue(about, about.indexOf("本: 1.0") > 0);
		assertEquals("行动成功！带回的战利品值120元。", GameUtil.decodeChars(GameUtil.formatString((short) 26, new Object[] { "120" })));
	}

	@Test
	public void optionsAreToggledAndKept() throws Exception {
		Game.showTitle();
		Host.keys(new int[] { Host.DOWN, Host.DOWN });
		// A saved game adds a menu entry ahead of the options, so one more DOWN is needed to reach
		// them.
		if (Game.hasSaveFile) {
			Host.press(Host.DOWN);
		}
		Host.press(Host.FIRE);
		boolean before = Game.optionFlags[0];
		Host.press(Host.FIRE);
		// SOFT_RIGHT leaves the menu and stores the flags, with the record's first byte 1 for on
		// and 0 for off.
		Host.press(Host.SOFT_RIGHT);
		assertEquals(!before, Game.optionFlags[0]);
		RecordStore store = RecordStore.openRecordStore("option", false);
		assertEquals(before ? 0 : 1, store.getRecord(1)[0]);
		store.closeRecordStore();
		// Turns the flag back on and saves it, so the shared record store no longer depends on
		// this test's toggle.
		Game.optionFlags[0] = true;
		GameUtil.saveOptions();
	}

	@Test
	public void aMessageStaysUntilAKey() throws Exception {
		Unit unit = Host.planning();
		Host.press(Host.RIGHT);
		assertEquals(1, Unit.pathLength);
		// While the message shows, a RIGHT only dismisses it, and the path grows only on the next
		// RIGHT.
		Game.showMessage((byte) 0, null, (short) 172, null, new short[] { 126 }, (short) 137);
		Host.press(Host.RIGHT);
		assertEquals(1, Unit.pathLength);
		Host.press(Host.RIGHT);
		assertEquals(2, Unit.pathLength);
		assertFalse(unit.busy);
	}
}
