/*
 * Runs the game's screens on one canvas. A background thread calls tick about every 50 ms, which
 * maps the last key press and passes it to the handler of the current screen, then refresh redraws
 * through drawGame. All state is static and shared with GameState, which owns the map and the
 * planning and heist rules, while Game moves between screens by setting screen. update must run
 * first: it loads images, text and units and starts the thread, and drawGame draws nothing before
 * that. A message set by showMessage takes the next key and holds back every screen's input until
 * it is closed.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Game：画布与游戏循环，标题菜单和各个画面。
public final class Game extends GameCanvas implements Runnable {
	public static MIDlet midlet;
	/**
	 * Set when a game is started or loaded, and cleared in endGame.
	 */
	public static boolean gameStarted;
	public static boolean hintsEnabled;
	public static boolean extraEnabled;
	/**
	 * Read from save slot 1 in update; when true the title menu offers entry 3, whose choice calls
	 * loadGame.
	 */
	public static boolean hasSaveFile;
	// [0] hints shown when a map is planned
	public static boolean[] optionFlags = { true };
	/**
	 * Reset to 0 for a new game and raised after each heist that banks loot.
	 */
	public static byte stage;
	public static byte currentMap;
	/**
	 * Kind of the thief the planning follows, an index into units; GameState.selectUnit keeps it
	 * equal to GameState.selectedUnit's kind.
	 */
	public static byte selectedUnit;
	/**
	 * Starts at 300 in a new game, is spent in buyItem and raised by GameState.bankLoot, and is
	 * the score entered in the winners table.
	 */
	public static int gold;
	/**
	 * Thieves of the current game; GameState.initMap copies them into GameState.followers.
	 */
	public static final Vector party = new Vector();
	/**
	 * One Unit per kind 0..4, built once in update; a null at index 0 means setup has not run,
	 * which drawGame checks.
	 */
	public static final Unit[] units = new Unit[5];
	/**
	 * Wraps through 0..11, one step per tick.
	 */
	public static int frameCounter;
	/**
	 * Raw code of the last press, consumed by tick; 999999 means no key.
	 */
	public static int pressedKey = 999999;
	/**
	 * Raw code of a repeating key, reset to 999999 on release; plan reads it so a held direction
	 * keeps moving.
	 */
	public static int heldKey = 999999;
	// by item (114 jammer, 115 drill): [0] price, [1] weight, [2] unused, [3] frameTable row of its use
	public static final byte[][] itemTable = { { 60, 2, 0, 6 }, { 40, 3, 0, 7 } };

	/**
	 * Values of screen; tick and drawGame switch on them.
	 */
	private static final byte TITLE = 0;
	private static final byte HELP = 1;
	private static final byte ABOUT = 2;
	private static final byte OPTIONS = 3;
	private static final byte WINNERS = 4;
	private static final byte EQUIP = 5;
	private static final byte PLANNING = 6;
	private static final byte HEIST = 7;
	private static final byte PLAN_MENU = 8;

	private static byte screen;
	/**
	 * Text ids of the entries on show, shared by the title menu and the plan menu; menuChoice
	 * returns the id under menuIndex.
	 */
	private static final Vector menu = new Vector();
	private static int menuIndex;
	/**
	 * First wrapped line shown on the help screen.
	 */
	private static int scroll;
	/**
	 * Index into GameState.followers of the highlighted thief on the equip screen.
	 */
	private static int equipUnit;
	private static int equipItem;
	/**
	 * Set by pauseGame and cleared by update; while set, run skips tick and refresh but keeps
	 * sleeping.
	 */
	private static boolean paused;
	/**
	 * Set once playStep reports the heist over; the next heist tick then leaves the map.
	 */
	private static boolean heistDone;
	private static int heistTicks;
	private static int heistLoot;
	/**
	 * Built with the app version when the about screen is chosen.
	 */
	private static short[] aboutText;
	/**
	 * Non-null while a message is shown; tick then sends the next key to closing it.
	 */
	private static short[] messageText;
	private static short messageTitle;
	private static short[] messageKeys;
	private static byte[] messagePortrait;
	/**
	 * Shown at game end when the score makes the table; commandAction recognizes it by identity.
	 */
	private static TextBox nameBox;

	/**
	 * On the first call (units[0] still null) does the one-time setup, and on every call resumes
	 * the loop. Images 0..6 and the language text load before units are built and before the
	 * command labels are read, and the thread starts last so tick never sees half-built state.
	 */
	public final void update() {
		if (units[0] == null) {
			GameState.screenWidth = getWidth();
			GameState.screenHeight = getHeight();
			for (int i = 0; i < 7; i++) {
				GameUtil.loadImage(i);
			}
			GameUtil.loadLanguage();
			for (byte kind = 0; kind < units.length; kind++) {
				units[kind] = new Unit(kind);
			}
			loadOptions();
			hasSaveFile = GameUtil.hasSave(1);
			addCommand(new Command(GameUtil.getTextString((short) 126), Command.OK, 1));
			addCommand(new Command(GameUtil.getTextString((short) 19), Command.SCREEN, 1));
			setCommandListener(this);
			showTitle();
			new Thread(this).start();
		}
		paused = false;
	}

	public static void pauseGame() {
		paused = true;
	}

	/**
	 * Keeps the flags in record 1 of the "option" store. An empty store gets the current defaults
	 * written as one byte each, 1 for true and 0 for false; otherwise each stored byte sets its
	 * flag, reading only as far as the shorter of record and array. A store error leaves the flags
	 * unchanged.
	 */
	private static void loadOptions() {
		try {
			RecordStore store = RecordStore.openRecordStore("option", true);
			if (store.getNumRecords() == 0) {
				byte[] data = new byte[optionFlags.length];
				for (int i = 0; i < data.length; i++) {
					data[i] = (byte) (optionFlags[i] ? 1 : 0);
				}
				store.addRecord(data, 0, data.length);
			} else {
				byte[] data = store.getRecord(1);
				for (int i = 0; i < data.length && i < optionFlags.length; i++) {
					optionFlags[i] = data[i] == 1;
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Maps an item code to its itemTable row: 114 gives 0, 115 gives 1.
	 */
	public static int itemIndex(byte code) {
		return code - 114;
	}

	/**
	 * Formats the text with inputs, or with none when inputs is null, and keeps portrait, soft
	 * keys and title for drawMessage.
	 */
	public static void showMessage(byte type, byte[] portrait, short text, Object[] inputs, short[] softKeys, short title) {
		messageText = GameUtil.formatString(text, inputs == null ? new Object[0] : inputs);
		messagePortrait = portrait;
		messageKeys = softKeys;
		messageTitle = title;
	}

	/**
	 * Passes the no-key marker 999999 through unmapped.
	 */
	public final int mapHeldKey(int keyCode) {
		return keyCode == 999999 ? 999999 : mapKey(keyCode);
	}

	protected void keyPressed(int keyCode) {
		pressedKey = keyCode;
	}

	protected void keyRepeated(int keyCode) {
		heldKey = keyCode;
	}

	/**
	 * Any release clears the held key, whichever key it was.
	 */
	protected void keyReleased(int keyCode) {
		heldKey = 999999;
	}

	/**
	 * The name box's OK enters the winner, drops the box and gives the display back to this
	 * canvas; other commands go to GameCanvas.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (displayable == nameBox) {
			enterWinner(nameBox.getString());
			nameBox = null;
			Display.getDisplay(midlet).setCurrent(this);
			return;
		}
		super.commandAction(command, displayable);
	}

	/**
	 * Aims at one frame per 50 ms: the time tick and refresh took is subtracted, and at least 1 ms
	 * is slept so the thread always yields. A 35 ms frame sleeps 15 ms, a 70 ms frame sleeps 1 ms.
	 * An exception in tick is printed and the frame still redraws.
	 */
	public void run() {
		while (midlet != null) {
			long start = System.currentTimeMillis();
			if (!paused) {
				try {
					tick();
				} catch (Exception e) {
					e.printStackTrace();
				}
				refresh();
			}
			long wait = 50 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Entry 3 leads only when a save exists, then 2, 8, 6, 4, 5, 275 and 7 follow in that order,
	 * with 275 kept only when extraEnabled and platformRequestEnabled are both set.
	 */
	static void showTitle() {
		GameState.state = 1;
		screen = TITLE;
		menu.removeAllElements();
		if (hasSaveFile) {
			menu.addElement(new Short((short) 3));
		}
		short[] entries = { 2, 8, 6, 4, 5, 275, 7 };
		for (int i = 0; i < entries.length; i++) {
			if (entries[i] != 275 || extraEnabled && platformRequestEnabled) {
				menu.addElement(new Short(entries[i]));
			}
		}
		menuIndex = 0;
	}

	/**
	 * Keys 2 and 3 move the cursor back or forward with wrap; adding size-1 instead of subtracting
	 * 1 keeps the index non-negative, so from 0 in a 7-entry menu key 2 gives 6. Keys 10 and 12
	 * return the id under the cursor, and anything else returns 0, which no menu entry uses.
	 */
	private static short menuChoice(int key) {
		if (key == 2) {
			menuIndex = (menuIndex + menu.size() - 1) % menu.size();
		} else if (key == 3) {
			menuIndex = (menuIndex + 1) % menu.size();
		} else if (key == 10 || key == 12) {
			return ((Short) menu.elementAt(menuIndex)).shortValue();
		}
		return 0;
	}

	void tick() {
		frameCounter = (frameCounter + 1) % 12;
		// A press is mapped once here and cleared at the end, so each press is handled on one tick
		// only.
		int key = pressedKey == 999999 ? 999999 : mapKey(pressedKey);
		// While a message is up, any key only closes it and the screen gets no input that tick.
		if (messageText != null) {
			if (key != 999999) {
				messageText = null;
				pressedKey = 999999;
			}
			return;
		}
		switch (screen) {
		case TITLE:
			titleChoice(menuChoice(key));
			break;
		case HELP:
			// The help text is wrapped to the screen width to count its lines, so with 40 lines
			// and 10 visible the scroll stops at 30.
			int lines = GameUtil.countLines(GameUtil.getTextData((short) 1), textWidth());
			if (key == 2 && scroll > 0) {
				scroll--;
			} else if (key == 3 && scroll < lines - textLines(4)) {
				scroll++;
			} else if (key == 13 || key == 12) {
				showTitle();
			}
			break;
		case ABOUT:
			if (key == 12) {
				openWebsite();
			} else if (key == 13) {
				showTitle();
			}
			break;
		case OPTIONS:
			if (key == 10 || key == 12) {
				optionFlags[0] = !optionFlags[0];
			} else if (key == 13) {
				// Flags are written only on leaving with key 13; toggling alone changes them in
				// memory.
				GameUtil.saveOptions();
				showTitle();
			}
			break;
		case WINNERS:
			if (key != 999999) {
				showTitle();
			}
			break;
		case EQUIP:
			equip(key);
			break;
		case PLANNING:
			plan(key);
			break;
		case PLAN_MENU:
			// Key 13 returns to planning before the choice counts; 9 starts the heist, 10 rewinds
			// the selected plan and reselects the thief so the shown step follows, 11 saves the
			// paths and goes to the title.
			short choice = menuChoice(key);
			if (key == 13) {
				screen = PLANNING;
			} else if (choice == 9) {
				GameState.startHeist();
				heistDone = false;
				heistTicks = 0;
				screen = HEIST;
			} else if (choice == 10) {
				GameState.selectedUnit.rewind();
				GameState.selectUnit(GameState.selectedUnit);
				screen = PLANNING;
			} else if (choice == 11) {
				GameUtil.savePath();
				showTitle();
			}
			break;
		case HEIST:
			heist();
			break;
		}
		// The message branch above returns early and clears the key itself.
		pressedKey = 999999;
	}

	private static void titleChoice(short choice) {
		// Every title choice starts help at its top.
		scroll = 0;
		// A new game deletes the save and paths, gives 300 gold and puts kinds 1..4 in the party
		// with empty slots; map 1 is entered before the save, so the save holds the fresh map.
		if (choice == 2) {
			GameUtil.deleteSave();
			GameUtil.deletePath();
			stage = 0;
			gold = 300;
			selectedUnit = 1;
			party.removeAllElements();
			for (int kind = 1; kind < units.length; kind++) {
				units[kind].clearItems(false);
				party.addElement(units[kind]);
			}
			gameStarted = true;
			equipUnit = 0;
			equipItem = 0;
			GameState.enterMap((byte) 1);
			GameUtil.saveGame();
			screen = EQUIP;
		} else if (choice == 3) {
			// A load reads the save and the planned paths; if phase is 1 after loadPath, the map
			// is set up again for planning.
			gameStarted = true;
			GameUtil.loadGame();
			GameState.initMap(true);
			GameUtil.loadPath();
			if (GameState.phase == 1) {
				GameState.initMap(true);
			}
			// selectUnit falls back to the first follower if the saved kind is not in the party.
			GameState.selectUnit(units[selectedUnit]);
			screen = PLANNING;
		} else if (choice == 8) {
			screen = WINNERS;
		} else if (choice == 6) {
			screen = OPTIONS;
		} else if (choice == 4) {
			screen = HELP;
		} else if (choice == 5) {
			aboutText = GameUtil.formatString((short) 144, new Object[] { MM.appVersion });
			screen = ABOUT;
		} else if (choice == 275) {
			openDefaultPage();
		} else if (choice == 7) {
			((MM) midlet).destroyApp(true);
			midlet.notifyDestroyed();
			// With midlet null, run's loop ends after this frame.
			midlet = null;
		}
	}

	/**
	 * Keys 2 and 3 step the highlighted thief with wrap, 4 and 5 switch the offered item, 10 buys
	 * it, 11 empties the thief's slots, 12 goes to planning and 13 saves paths and returns to the
	 * title.
	 */
	private static void equip(int key) {
		int count = GameState.followers.size();
		Unit unit = (Unit) GameState.followers.elementAt(equipUnit);
		if (key == 2 || key == 3) {
			equipUnit = (equipUnit + (key == 2 ? count - 1 : 1)) % count;
		} else if (key == 4 || key == 5) {
			// Flips between 0 and 1, the two itemTable rows.
			equipItem = 1 - equipItem;
		} else if (key == 10) {
			buyItem(unit, (byte) (114 + equipItem));
		} else if (key == 11) {
			unit.clearItems(true);
		} else if (key == 12) {
			screen = PLANNING;
			GameState.selectUnit(GameState.selectedUnit);
			// The hint needs both hintsEnabled and the first option flag.
			if (hintsEnabled && optionFlags[0]) {
				showMessage((byte) 0, null, (short) 31, null, new short[] { 126 }, (short) 137);
			}
		} else if (key == 13) {
			GameUtil.savePath();
			showTitle();
		}
	}

	/**
	 * Puts code in the thief's first slot holding 116, the free marker. Refusals are tested in
	 * order, no free slot among 3, too little gold, then too much weight, and only the first is
	 * shown. A kind-2 thief carries 8: at weight 6 a jammer (weight 2) fits but a drill (weight 3)
	 * is refused. On success the price leaves gold and the weight is recomputed.
	 */
	private static void buyItem(Unit unit, byte code) {
		byte[] item = itemTable[itemIndex(code)];
		int slot = 0;
		while (slot < 3 && unit.items[slot] != 116) {
			slot++;
		}
		short refusal = 0;
		if (slot == 3) {
			refusal = 22;
		} else if (gold < item[0]) {
			refusal = 20;
		} else if (unit.computeWeight() + item[1] > GameState.unitStats[unit.kind][0]) {
			refusal = 21;
		}
		if (refusal != 0) {
			showMessage((byte) 0, new byte[] { 5, unit.kind }, refusal, null, new short[] { 126 }, (short) (41 + unit.kind));
			return;
		}
		unit.items[slot] = code;
		gold -= item[0];
		unit.updateWeight();
	}

	/**
	 * While a move animates, each tick adds 4 to frame, so on the third tick (4, 8, 12) the move
	 * is committed and afterStep runs; keys are ignored meanwhile.
	 */
	private void plan(int key) {
		Unit unit = GameState.selectedUnit;
		if (unit.busy && unit.action == 1) {
			unit.frame += 4;
			if (unit.frame >= 12) {
				unit.frame = 0;
				unit.commitAction((byte) 1, true);
				afterStep(unit);
			}
			return;
		}
		// With no fresh press a held key counts as a move, so holding a direction repeats; the
		// other keys need a fresh press.
		int move = pressedKey == 999999 ? mapHeldKey(heldKey) : key;
		if (key == 12) {
			screen = PLAN_MENU;
			menu.removeAllElements();
			menu.addElement(new Short((short) 9));
			menu.addElement(new Short((short) 10));
			menu.addElement(new Short((short) 11));
			menuIndex = 0;
		} else if (key == 1) {
			// Key 1 cycles to the next follower with wrap and saves a checkpoint.
			int next = (GameState.followers.indexOf(unit) + 1) % GameState.followers.size();
			GameState.selectUnit((Unit) GameState.followers.elementAt(next));
			GameUtil.saveCheckpoint();
		} else if (key == 0) {
			// Key 0 undoes one plan step, only when there is one.
			if (Unit.pathLength > 0) {
				unit.stepBack();
				GameState.updateState();
			}
		} else if (key == 6 || key == 7) {
			// Key 6 steps the slot back by adding 2 mod 3, key 7 forward: from slot 0, key 6 gives
			// 2 and key 7 gives 1.
			unit.selectedItem = (byte) ((unit.selectedItem + (key == 6 ? 2 : 1)) % 3);
		} else if (key == 11) {
			// Places the selected item as an object on the thief's cell, facing its way, when the
			// slot is not free and the plan is below 599 steps.
			if (unit.items[unit.selectedItem] != 116 && Unit.pathLength < 599) {
				unit.action = 5;
				unit.target = new MapObject((byte) 9, unit.x, unit.y, unit.direction, (byte) 1, unit.items[unit.selectedItem], (byte) 0);
				unit.commitAction(GameState.actionCost(unit), true);
				afterStep(unit);
			}
		} else if (move >= 2 && move <= 5 || move == 10) {
			// Plans stop at 599 steps; the status line shows them against 600.
			if (Unit.pathLength >= 599) {
				return;
			}
			// A true result starts the animated move finished above; otherwise action 2 is
			// committed as one step, and any other action only refreshes the state.
			if (unit.handleInput()) {
				unit.busy = true;
				unit.frame = 0;
			} else if (unit.action == 2) {
				unit.commitAction((byte) 1, true);
				afterStep(unit);
			} else {
				afterStep(unit);
			}
		}
	}

	/**
	 * Clears busy, recomputes the shown state, then shows and clears any message GameState left,
	 * with the thief's portrait and name as title.
	 */
	private static void afterStep(Unit unit) {
		unit.busy = false;
		GameState.updateState();
		if (GameState.pendingMessage != 0) {
			showMessage((byte) 0, new byte[] { 5, unit.kind }, GameState.pendingMessage, null, new short[] { 126 }, (short) (41 + unit.kind));
			GameState.pendingMessage = 0;
		}
	}

	/**
	 * Once done, no loot replays the map from the equip screen; loot with maps left raises stage,
	 * empties every thief's slots, enters the next map, saves and drops the old paths; loot on the
	 * last map ends the game. With mapCount 2, loot on map 1 leads to map 2 and loot on map 2 to
	 * the end.
	 */
	private static void heist() {
		if (heistDone) {
			if (heistLoot == 0) {
				GameState.initMap(true);
				screen = EQUIP;
			} else if (currentMap < GameState.mapCount) {
				stage++;
				for (int i = 0; i < units.length; i++) {
					units[i].clearItems(false);
				}
				GameState.enterMap((byte) (currentMap + 1));
				GameUtil.saveGame();
				GameUtil.deletePath();
				screen = EQUIP;
			} else {
				stage++;
				endGame();
			}
			return;
		}
		GameState.countDown();
		// Odd ticks only set every follower's frame to 6 and even ticks play a step, so one heist
		// step takes two ticks, about 100 ms.
		if (++heistTicks % 2 == 1) {
			for (int i = 0; i < GameState.followers.size(); i++) {
				((Unit) GameState.followers.elementAt(i)).frame = 6;
			}
		} else if (GameState.playStep()) {
			// The text chosen depends on whether any loot was banked.
			heistLoot = GameState.bankLoot();
			heistDone = true;
			showMessage((byte) 0, null, (short) (heistLoot > 0 ? 26 : 27), new Object[] { String.valueOf(heistLoot) }, new short[] { 126 }, (short) 137);
		}
	}

	/**
	 * Save and paths go first, so a finished game cannot be continued.
	 */
	private static void endGame() {
		GameUtil.deleteSave();
		GameUtil.deletePath();
		gameStarted = false;
		Vector table = GameUtil.loadWinners();
		showTitle();
		screen = WINNERS;
		// The name box opens when the table is empty or gold beats the fifth score.
		if (table.size() == 0 || gold > ((int[]) table.elementAt(1))[4]) {
			nameBox = new TextBox(GameUtil.getTextString((short) 30), "", 5, TextField.ANY);
			nameBox.addCommand(new Command(GameUtil.getTextString((short) 126), Command.OK, 1));
			nameBox.setCommandListener(MM.canvas);
			Display.getDisplay(midlet).setCurrent(nameBox);
		}
	}

	// the money as a score goes into the table of five, best first
	public static void enterWinner(String name) {
		// Finds the first place whose score is below gold, so a tie ranks below the older entry;
		// place 5 means no room. Lower entries shift down and the fifth drops: scores 500, 400,
		// 300, 200, 100 and gold 350 give place 2, moving 300 and 200 down. The name is cut or
		// padded with -1 to 5 codes.
		Vector table = GameUtil.loadWinners();
		short[][] names = table.size() > 0 ? (short[][]) table.elementAt(0) : new short[5][5];
		int[] scores = table.size() > 0 ? (int[]) table.elementAt(1) : new int[5];
		int place = 0;
		while (place < 5 && scores[place] >= gold) {
			place++;
		}
		if (place == 5) {
			return;
		}
		for (int i = 4; i > place; i--) {
			names[i] = names[i - 1];
			scores[i] = scores[i - 1];
		}
		short[] encoded = GameUtil.encodeString(name);
		names[place] = new short[5];
		for (int i = 0; i < 5; i++) {
			names[place][i] = i < encoded.length ? encoded[i] : -1;
		}
		scores[place] = gold;
		GameUtil.saveWinners(names, scores);
	}

	/**
	 * Characters per line: screen width less 12 pixels, divided by the width of the first
	 * character of text 46; 176 pixels at 8 per character gives 20.
	 */
	private static int textWidth() {
		return (GameState.screenWidth - 12) / Font.getDefaultFont().charWidth(GameUtil.getTextString((short) 46).charAt(0));
	}

	/**
	 * Lines that fit below top with two line heights kept free at the bottom: height 208, top 4
	 * and charHeight 12 give (208-4-24)/12 = 15.
	 */
	private static int textLines(int top) {
		return (GameState.screenHeight - top - GameUtil.charHeight * 2) / GameUtil.charHeight;
	}

	private static void drawText(Graphics g, short id, int x, int y) {
		GameUtil.drawChars(g, GameUtil.getTextData(id), x, y);
	}

	/**
	 * Entries sit charHeight+4 apart and the highlight bar starts 2 pixels above its text; the
	 * clip is reset so the bar is not cut by an earlier clip.
	 */
	private static void drawMenu(Graphics g, int y) {
		for (int i = 0; i < menu.size(); i++) {
			short id = ((Short) menu.elementAt(i)).shortValue();
			if (i == menuIndex) {
				g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
				g.setColor(0x8a2020);
				g.fillRect(20, y + i * (GameUtil.charHeight + 4) - 2, GameState.screenWidth - 40, GameUtil.charHeight + 4);
			}
			drawText(g, id, 30, y + i * (GameUtil.charHeight + 4));
		}
	}

	/**
	 * Id 0 draws no label on that side; the right label starts two character widths plus 4 pixels
	 * from the right edge.
	 */
	private static void drawSoftKeys(Graphics g, short left, short right) {
		int y = GameState.screenHeight - GameUtil.charHeight - 2;
		if (left != 0) {
			drawText(g, left, 2, y);
		}
		if (right != 0) {
			drawText(g, right, GameState.screenWidth - GameUtil.charWidth * 2 - 4, y);
		}
	}

	/**
	 * Clears the screen, draws the current screen, then draws any message last so it covers it;
	 * the plan menu draws its box over the map, and planning and heist use the default branch.
	 */
	public void drawGame(Graphics g) {
		if (units[0] == null) {
			return;
		}
		int width = GameState.screenWidth;
		int height = GameState.screenHeight;
		g.setClip(0, 0, width, height);
		g.setColor(0x202030);
		g.fillRect(0, 0, width, height);
		switch (screen) {
		case TITLE:
			drawText(g, (short) 46, width / 2 - GameUtil.charWidth * 3, 12);
			drawMenu(g, 40);
			drawSoftKeys(g, (short) 18, (short) 0);
			break;
		case HELP:
			GameUtil.drawWrappedText(g, GameUtil.getTextData((short) 1), scroll, 6, 4, textWidth(), textLines(4), GameUtil.charHeight);
			drawSoftKeys(g, (short) 0, (short) 19);
			break;
		case ABOUT:
			GameUtil.drawWrappedText(g, aboutText, 0, 6, 20, textWidth(), GameUtil.countLines(aboutText, textWidth()), GameUtil.charHeight);
			// The left key label shows only when platform requests are enabled.
			drawSoftKeys(g, platformRequestEnabled ? (short) 35 : 0, (short) 19);
			break;
		case OPTIONS:
			drawText(g, (short) 12, 20, 40);
			drawText(g, optionFlags[0] ? (short) 13 : (short) 14, width - 50, 40);
			drawSoftKeys(g, (short) 18, (short) 19);
			break;
		case WINNERS:
			drawWinners(g);
			drawSoftKeys(g, (short) 0, (short) 19);
			break;
		case EQUIP:
			drawEquip(g);
			break;
		case PLAN_MENU:
			drawMap(g);
			GameUtil.drawBox(g, 14, 30, width - 28, menu.size() * (GameUtil.charHeight + 4) + 16, true, 0x202030);
			drawMenu(g, 38);
			break;
		default:
			drawMap(g);
		}
		if (messageText != null) {
			drawMessage(g);
		}
	}

	/**
	 * The table is reloaded on every frame; with no saved table only the heading is drawn.
	 */
	private static void drawWinners(Graphics g) {
		Vector table = GameUtil.loadWinners();
		drawText(g, (short) 8, 20, 10);
		for (int i = 0; table.size() > 0 && i < 5; i++) {
			int y = 36 + i * (GameUtil.charHeight + 6);
			GameUtil.drawChars(g, ((short[][]) table.elementAt(0))[i], 20, y);
			GameUtil.drawString(g, String.valueOf(((int[]) table.elementAt(1))[i]), 110, y);
		}
	}

	/**
	 * Each thief takes two lines, name with weight over capacity then its three slots, and the
	 * highlight covers both; the offered item with price and weight sits above the soft keys.
	 */
	private static void drawEquip(Graphics g) {
		int line = GameUtil.charHeight + 4;
		GameUtil.drawString(g, GameUtil.getTextString((short) 33) + " " + GameUtil.getTextString((short) 17) + gold, 4, 4);
		for (int i = 0; i < GameState.followers.size(); i++) {
			Unit unit = (Unit) GameState.followers.elementAt(i);
			int y = 8 + (i * 2 + 1) * line;
			if (i == equipUnit) {
				g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
				g.setColor(0x8a2020);
				g.fillRect(0, y - 2, GameState.screenWidth, line * 2);
			}
			GameUtil.drawString(g, GameUtil.getTextString((short) (41 + unit.kind)) + " " + GameUtil.getTextString((short) 16)
					+ unit.computeWeight() + "/" + GameState.unitStats[unit.kind][0], 4, y);
			for (int slot = 0; slot < 3; slot++) {
				drawText(g, itemName(unit.items[slot]), 12 + slot * 52, y + line - 2);
			}
		}
		byte[] item = itemTable[equipItem];
		int y = GameState.screenHeight - line * 2 - 4;
		GameUtil.drawString(g, "< " + GameUtil.getTextString(itemName((byte) (114 + equipItem))) + " > " + GameUtil.getTextString((short) 34)
				+ item[0] + " " + GameUtil.getTextString((short) 16) + item[1], 4, y);
		drawSoftKeys(g, (short) 36, (short) 19);
	}

	/**
	 * 25 for the free marker 116, else 23 plus the itemTable row, so 114 gives 23 and 115 gives
	 * 24.
	 */
	private static short itemName(byte code) {
		return code == 116 ? (short) 25 : (short) (23 + itemIndex(code));
	}

	/**
	 * Draws the map area in a colour per phase, then map objects, placed objects and thieves, each
	 * cell 24 pixels. Both overlap flags are cleared before the thieves draw, and if either is set
	 * afterwards the object on the base cell is drawn again on top.
	 */
	private static void drawMap(Graphics g) {
		int width = GameState.screenWidth;
		g.setClip(0, 0, width, GameState.screenHeight);
		g.setColor(GameState.phase == 0 ? 0xdce8f8 : 0x707060);
		g.fillRect(GameState.originX, GameState.originY, GameState.mapWidth * 24, GameState.mapHeight * 24);
		MapObject base = (MapObject) GameState.mapObjects.get(GameState.cellKey(GameState.baseX, GameState.baseY));
		Enumeration objects = GameState.mapObjects.elements();
		while (objects.hasMoreElements()) {
			((MapObject) objects.nextElement()).draw(g);
		}
		objects = GameState.placedObjects.elements();
		while (objects.hasMoreElements()) {
			((MapObject) objects.nextElement()).draw(g);
		}
		GameState.overlapUp = false;
		GameState.overlapDown = false;
		for (int i = 0; i < GameState.followers.size(); i++) {
			((Unit) GameState.followers.elementAt(i)).draw(g);
		}
		if (base != null && (GameState.overlapUp || GameState.overlapDown)) {
			base.draw(g);
		}
		Unit unit = GameState.selectedUnit;
		int y = GameState.originY + GameState.mapHeight * 24 + 2;
		// Planning shows the selected plan's length, the heist its clock.
		short step = GameState.phase == 0 ? Unit.pathLength : (short) GameState.timer;
		GameUtil.drawString(g, GameUtil.getTextString((short) 15) + step + "/600 " + GameUtil.getTextString((short) 17) + gold, 2, y);
		GameUtil.drawString(g, GameUtil.getTextString((short) (41 + unit.kind)) + " " + GameUtil.getTextString((short) 16) + unit.weight + "/"
				+ GameState.unitStats[unit.kind][0] + " " + GameUtil.getTextString(itemName(unit.items[unit.selectedItem])), 2, y + GameUtil.charHeight + 1);
		// In the heist, an interacting thief's target shows its progress arc, 8 steps for placing
		// and actionCost otherwise.
		if (GameState.phase == 1 && unit.isInteraction() && unit.target != null) {
			unit.target.drawCooldownArc(g, (byte) (unit.action == 5 ? 8 : GameState.actionCost(unit)), unit.action != 5);
		}
	}

	/**
	 * Height is the wrapped lines plus 3 line heights and 8 pixels, anchored 4 pixels above the
	 * bottom; text wraps one character narrower than elsewhere. The portrait sits 30 pixels above
	 * the box at the right, and only the first soft key label is drawn.
	 */
	private static void drawMessage(Graphics g) {
		int width = GameState.screenWidth;
		int lines = GameUtil.countLines(messageText, textWidth() - 1);
		int height = (lines + 3) * GameUtil.charHeight + 8;
		int top = GameState.screenHeight - height - 4;
		GameUtil.drawBox(g, 2, top, width - 4, height, true, 0x303858);
		drawText(g, messageTitle, 8, top + 4);
		if (messagePortrait != null) {
			GameUtil.drawGlyphAt(g, messagePortrait[0], messagePortrait[1], width - 40, top - 30);
		}
		GameUtil.drawWrappedText(g, messageText, 0, 8, top + 6 + GameUtil.charHeight, textWidth() - 1, lines, GameUtil.charHeight);
		if (messageKeys != null) {
			drawText(g, messageKeys[0], 8, top + height - GameUtil.charHeight - 4);
		}
	}
}
