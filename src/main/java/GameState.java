/*
 * Holds the map and the rules of both phases as static state shared with Game and Unit. enterMap
 * reads a map stream into size, base, tiles, objects keyed by cellKey and scripted steps, then
 * initMap resets objects and thieves for planning. In planning, selectUnit and updateState place
 * the other thieves and count the loot taken at the step the selected plan has reached. In the
 * heist, startHeist resets play and playStep moves every follower one step until all are idle or
 * the clock reaches 600, after which bankLoot values what the thieves on the base carry.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// GameState：地图、计划阶段与行动阶段的规则，以及画面状态。
public final class GameState {
	// 0 planning blueprint, 1 no level in progress, 2 heist
	public static byte state = 1;
	// 0 planning, 1 heist
	public static byte phase;
	/**
	 * Set from the canvas in Game.update.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Top-left pixel of the map; enterMap centres it horizontally.
	 */
	public static int originX;
	public static int originY;
	public static byte mapWidth;
	public static byte mapHeight;
	/**
	 * Cell of the base, where bankLoot counts the thieves.
	 */
	public static byte baseX;
	public static byte baseY;
	public static final byte mapCount = 2;
	/**
	 * One 26-byte row per map, at index map-1.
	 */
	public static final byte[][] tiles = new byte[mapCount][];
	/**
	 * Keyed by cellKey(column, row), so a second object on a cell replaces the first.
	 */
	public static final Hashtable mapObjects = new Hashtable();
	/**
	 * Cleared by initMap and startHeist.
	 */
	public static final Hashtable placedObjects = new Hashtable();
	// 0 left, 1 up, 2 right, 3 down
	public static final byte[][] directionDeltas = { { -1, 0, 1, 0 }, { 0, -1, 0, 1 } };
	// by content: loot kinds 1..5, and the item codes of placed objects
	public static final int[] resourceCounts = new int[117];
	// by loot kind: [0] value, [1] weight
	public static final int[][] resourceStats = { { 0, 0 }, { 100, 4 }, { 60, 2 }, { 150, 3 }, { 80, 5 }, { 40, 1 } };
	// by unit kind: [0] how much a thief carries
	public static final byte[][] unitStats = { { 0 }, { 10 }, { 8 }, { 12 }, { 9 } };
	// by action (0 idle, 1 move, 2 wait, 3 take, 4 use, 5 place, 6 and 7 item use), 14 and 15 stunned
	public static final byte[][] frameTable = new byte[16][];
	/**
	 * Per kind 1..4, three steps read from the map.
	 */
	public static final PackedState[][] scriptedSteps = new PackedState[5][3];
	// by variant of a placed item: its icon, and for how many steps the lasers stay off each time it shows in place
	public static final byte[] icons = { 0 };
	public static final int[] effectSteps = { 2 };
	/**
	 * Laser-off steps waiting to start; playStep moves them into stunTimer at the next step.
	 */
	public static int pendingEffect;
	public static Unit selectedUnit;
	public static final Vector followers = new Vector();
	/**
	 * Text id for Game to show after a planning action, 0 for none; Game clears it once shown.
	 */
	public static short pendingMessage;
	/**
	 * Steps left in which canEnter lets heist thieves through laser cells.
	 */
	public static int stunTimer;
	// 0 plans, 2 scripted steps (alarm), 3 everyone waits
	public static byte controlMode;
	public static boolean overlapUp;
	public static boolean overlapDown;
	// loot banked by kind
	public static final int[] counters = new int[6];
	// the heist clock in steps
	public static int timer;

	static {
		// Rows sharing an array share frames: action 2 uses row 0, actions 4..7 row 3, and the
		// stunned rows 14 and 15 have one frame.
		frameTable[0] = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		frameTable[1] = new byte[] { 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2 };
		frameTable[2] = frameTable[0];
		frameTable[3] = new byte[] { 3, 3, 3, 3, 3, 3, 0, 0, 0, 0, 0, 0 };
		frameTable[4] = frameTable[3];
		frameTable[5] = frameTable[3];
		frameTable[6] = frameTable[3];
		frameTable[7] = frameTable[3];
		frameTable[14] = new byte[] { 16 };
		frameTable[15] = frameTable[14];
	}

	/**
	 * x goes up 8 bits and y keeps its low byte, so (3,5) gives 3*256+5 = 773.
	 */
	public static Integer cellKey(int x, int y) {
		return new Integer(x << 8 | y & 0xff);
	}

	/**
	 * Reads width, height, base x and y, 26 tile bytes, an object count with 7 bytes per object,
	 * then 3 packed steps for each kind 1..4. A read error stops reading, and currentMap, the
	 * origin and initMap are set regardless.
	 */
	public static void enterMap(byte map) {
		try {
			DataInputStream in = GameUtil.openMapStream(map);
			mapWidth = in.readByte();
			mapHeight = in.readByte();
			baseX = in.readByte();
			baseY = in.readByte();
			tiles[map - 1] = new byte[26];
			in.readFully(tiles[map - 1]);
			mapObjects.clear();
			for (int count = in.readByte(); count > 0; count--) {
				MapObject object = new MapObject(in.readByte(), in.readByte(), in.readByte(), in.readByte(),
						in.readByte(), in.readByte(), in.readByte());
				mapObjects.put(cellKey(object.column, object.row), object);
			}
			for (int kind = 1; kind < 5; kind++) {
				for (int i = 0; i < 3; i++) {
					byte packed = in.readByte();
					// The low 3 bits and the bits above become two fields: 0x1B gives 3 and 3.
					scriptedSteps[kind][i] = new PackedState((byte) 0, (byte) 0, (byte) (packed & 7), (byte) (packed >> 3), (byte) 0);
				}
			}
			in.close();
		} catch (Exception e) {
		}
		Game.currentMap = map;
		// Width 176 with 6 columns of 24 pixels gives originX (176-144)/2 = 16.
		originX = (screenWidth - mapWidth * 24) / 2;
		originY = 0;
		initMap(true);
	}

	/**
	 * Each object gets both resets. Followers are rebuilt from Game.party; only clearPlans resets
	 * a thief's plan, but each is restarted, its gains cleared and turned to direction 0. Banked
	 * loot, phase, timers and messages return to planning values before the selected kind is
	 * reselected.
	 */
	public static void initMap(boolean clearPlans) {
		placedObjects.clear();
		Enumeration objects = mapObjects.elements();
		while (objects.hasMoreElements()) {
			MapObject object = (MapObject) objects.nextElement();
			object.reset(true);
			object.reset(false);
		}
		followers.removeAllElements();
		for (int i = 0; i < Game.party.size(); i++) {
			Unit unit = (Unit) Game.party.elementAt(i);
			followers.addElement(unit);
			if (clearPlans) {
				unit.reset();
			}
			unit.restart();
			unit.clearGains();
			unit.direction = 0;
		}
		for (int i = 0; i < counters.length; i++) {
			counters[i] = 0;
		}
		phase = 0;
		state = 0;
		controlMode = 0;
		stunTimer = 0;
		pendingEffect = 0;
		timer = 0;
		pendingMessage = 0;
		if (followers.size() > 0) {
			selectUnit(Game.units[Game.selectedUnit]);
		}
	}

	// the planning follows this thief: the step shown is the end of its plan
	public static void selectUnit(Unit unit) {
		// A thief outside the party falls back to the first follower, so followers must not be
		// empty here.
		if (!followers.contains(unit)) {
			unit = (Unit) followers.elementAt(0);
		}
		selectedUnit = unit;
		Game.selectedUnit = unit.kind;
		// The last step index: a plan holding only its start has length 0.
		Unit.pathLength = (short) (unit.steps.size() - 1);
		recordAction(unit, true);
		updateState();
	}

	/**
	 * Placing looks at the thief's own cell among placed items; other actions look at the cell
	 * ahead, so at (4,2) facing 1 that is (4,1).
	 */
	public static MapObject findTarget(Unit unit) {
		if (unit.action == 5) {
			return (MapObject) placedObjects.get(cellKey(unit.x, unit.y));
		}
		return (MapObject) mapObjects.get(cellKey(unit.x + directionDeltas[0][unit.direction], unit.y + directionDeltas[1][unit.direction]));
	}

	/**
	 * Blocked when the unit can't move, or when the cell at Unit.targetX and targetY holds an
	 * object of type below 22 other than 4 and 6.
	 */
	public static boolean isBlocked(Unit unit, boolean planning) {
		if (!unit.canMove()) {
			return true;
		}
		MapObject object = (MapObject) mapObjects.get(cellKey(Unit.targetX, Unit.targetY));
		return object != null && object.type != 4 && object.type != 6 && object.type < 22;
	}

	// how many steps the unit's action on its target takes; 0 where it can't be done
	public static byte actionCost(Unit unit) {
		// Placing reads unitCosts[9][9]; use (action 4) reads column 4 of the target type's row,
		// other actions column kind-1.
		if (unit.action == 5) {
			return Unit.unitCosts[9][9];
		}
		if (unit.target == null) {
			return 0;
		}
		return Unit.unitCosts[unit.target.type][unit.action == 4 ? 4 : unit.kind - 1];
	}

	/**
	 * Only an object with no takenStep and no itemStep is eligible. Use (4) stays when the
	 * selected item is 115 and costs more than 0; else take (3) when the object has content, a
	 * positive variant and a cost; otherwise wait (2), which is not committed.
	 */
	public static void handleBlocked(Unit unit) {
		unit.target = findTarget(unit);
		unit.action = 2;
		if (unit.target != null && unit.target.takenStep == 0 && unit.target.itemStep == 0) {
			unit.action = 4;
			if (unit.items[unit.selectedItem] != 115 || actionCost(unit) == 0) {
				unit.action = 3;
				if (unit.target.content == 0 || unit.target.variant <= 0 || actionCost(unit) == 0) {
					unit.action = 2;
				}
			}
		}
		if (unit.action != 2) {
			unit.commitAction(actionCost(unit), true);
		}
	}

	/**
	 * Only laser cells (type 6) refuse entry, and none do when this map's tile 25 is 32. Planning
	 * needs the laser off at a step from 1 to the plan's length; the heist needs stunTimer
	 * running.
	 */
	public static boolean canEnter(Unit unit, boolean planning) {
		MapObject object = (MapObject) mapObjects.get(cellKey(Unit.targetX, Unit.targetY));
		if (object == null || object.type != 6 || tiles[Game.currentMap - 1][25] == 32) {
			return true;
		}
		if (planning) {
			return object.itemStep > 0 && object.itemStep <= Unit.pathLength;
		}
		return stunTimer > 0;
	}

	// a placed item switches off the lasers in the ring around it from a step on
	public static void markCells(int x, int y, boolean lasers, boolean clear, int fromStep, boolean wide, boolean outerRing) {
		// Only lasers on the border at distance ring are touched: ring 1 is the 8 cells around,
		// ring 2 the 16 cells of the 5x5 border.
		int ring = outerRing ? 2 : 1;
		for (int dx = -ring; dx <= ring; dx++) {
			for (int dy = -ring; dy <= ring; dy++) {
				MapObject object = (MapObject) mapObjects.get(cellKey(x + dx, y + dy));
				if ((Math.abs(dx) == ring || Math.abs(dy) == ring) && object != null && object.type == 6) {
					object.itemStep = (short) (clear ? 0 : fromStep);
				}
			}
		}
	}

	/**
	 * Puts the thief on the cell of its last recorded step.
	 */
	public static void recordAction(Unit unit, boolean record) {
		PackedState last = (PackedState) unit.steps.lastElement();
		unit.x = last.x;
		unit.y = last.y;
	}

	// loot taken before the current step, and where the others stand at it
	public static void updateState() {
		// Rebuilt from zero on each call.
		for (int i = 0; i < resourceCounts.length; i++) {
			resourceCounts[i] = 0;
		}
		for (int i = 0; i < followers.size(); i++) {
			Unit unit = (Unit) followers.elementAt(i);
			unit.updateWeight();
			// Other thieves stand idle at the selected plan's step, or at their own last step if
			// their plan is shorter.
			if (unit != selectedUnit) {
				PackedState step = unit.getStep(Math.min(Unit.pathLength, unit.steps.size() - 1));
				unit.x = step.x;
				unit.y = step.y;
				unit.direction = step.getDirection();
				unit.action = 0;
			}
		}
		Enumeration objects = mapObjects.elements();
		while (objects.hasMoreElements()) {
			MapObject object = (MapObject) objects.nextElement();
			// Taken at takenStep, else itemStep; only steps after 0 and before the current one
			// count. Each thief that faced the object at step taken-1 gains its weight, 5 for loot
			// kind 4.
			int taken = object.takenStep > 0 ? object.takenStep : object.itemStep;
			if (object.content > 0 && object.variant > 0 && taken > 0 && taken < Unit.pathLength) {
				resourceCounts[object.content]++;
				for (int i = 0; i < followers.size(); i++) {
					Unit unit = (Unit) followers.elementAt(i);
					PackedState step = unit.getStep(taken - 1);
					if (step != null && step.x + directionDeltas[0][step.getDirection()] == object.column
							&& step.y + directionDeltas[1][step.getDirection()] == object.row) {
						unit.weight += resourceStats[object.content][1];
					}
				}
			}
		}
		// The selected thief's weight at this step is kept as savedWeight.
		selectedUnit.savedWeight = selectedUnit.weight;
	}
	/**
	 * Placed items are removed, objects get reset(false), each follower restarts with no gains,
	 * and timers and control mode go to 0.
	 */
	public static void startHeist() {
		phase = 1;
		state = 2;
		placedObjects.clear();
		Enumeration objects = mapObjects.elements();
		while (objects.hasMoreElements()) {
			((MapObject) objects.nextElement()).reset(false);
		}
		for (int i = 0; i < followers.size(); i++) {
			Unit unit = (Unit) followers.elementAt(i);
			unit.restart();
			unit.clearGains();
		}
		controlMode = 0;
		stunTimer = 0;
		pendingEffect = 0;
		timer = 0;
	}

	// one step of the heist for every thief; true when all is played out
	public static boolean playStep() {
		// A pending stun replaces stunTimer after the countdown, so it runs its full length; at
		// 600 steps controlMode 3 ends play on this call.
		timer++;
		if (stunTimer > 0) {
			stunTimer--;
		}
		if (pendingEffect > 0) {
			stunTimer = pendingEffect;
			pendingEffect = 0;
		}
		if (timer >= 600) {
			controlMode = 3;
		}
		boolean done = true;
		for (int i = 0; i < followers.size(); i++) {
			Unit unit = (Unit) followers.elementAt(i);
			unit.frame = 0;
			// The move chosen on the previous step is applied before the next step loads.
			if (unit.action == 1) {
				unit.x += directionDeltas[0][unit.direction];
				unit.y += directionDeltas[1][unit.direction];
			}
			// A thief held by effectTimer waits, skips its plan and keeps play going.
			if (unit.effectTimer > 0) {
				unit.effectTimer--;
				unit.action = 2;
				done = false;
				continue;
			}
			unit.loadStep(false);
			PackedState step = unit.getStep(unit.stepIndex);
			// first is true when the packed step differs from the previous one, so an interaction
			// spread over equal steps starts once.
			boolean first = unit.stepIndex == 0 || step == null || unit.getStep(unit.stepIndex - 1).packed != step.packed;
			if (unit.action == 1) {
				// In mode 2 only turnCounts for the kind rises; otherwise skipSteps runs and
				// stepIndex moves back so the same plan step is retried.
				if (isBlocked(unit, false)) {
					if (controlMode == 2) {
						Unit.turnCounts[unit.kind]++;
					} else {
						unit.skipSteps((byte) 1, unit.direction);
						unit.stepIndex--;
					}
					unit.action = 2;
				} else if (!canEnter(unit, false)) {
					unit.effectTimer = 20;
					unit.skipSteps((byte) 1, unit.direction);
					unit.stepIndex--;
					unit.action = 2;
					controlMode = 2;
				}
			} else if (unit.isInteraction() && controlMode == 0) {
				if (first) {
					unit.target = findTarget(unit);
					if (unit.action == 5) {
						unit.commitAction(actionCost(unit), false);
					} else if (unit.target != null) {
						unit.target.counts[0] = actionCost(unit);
					}
				}
				// The counter drops once per step; reaching 0 hands the gain to the thief, except
				// when placing.
				if (unit.target != null && unit.target.counts[0] > 0 && --unit.target.counts[0] == 0 && unit.action != 5) {
					unit.transferGain();
				}
			}
			unit.stepIndex++;
			if (unit.action != 0) {
				done = false;
			}
		}
		// Ends when every follower's action is 0 this step, or the clock ran out.
		return done || controlMode == 3;
	}

	// a placed item counts down once it is in place
	public static void countDown() {
		// counts[1] drops only once counts[0] is 0, and stops at 0.
		Enumeration objects = placedObjects.elements();
		while (objects.hasMoreElements()) {
			MapObject object = (MapObject) objects.nextElement();
			if (object.counts[0] <= 0 && object.counts[1] > 0) {
				object.counts[1]--;
			}
		}
	}

	// the loot of the thieves standing on the base is valued and banked
	public static int bankLoot() {
		// Each kind adds count times value: 2 of kind 1 and 1 of kind 3 give 2*100+150 = 350,
		// added to that kind's counters, the total and Game.gold.
		int total = 0;
		for (int i = 0; i < followers.size(); i++) {
			Unit unit = (Unit) followers.elementAt(i);
			if (unit.x == baseX && unit.y == baseY) {
				for (int kind = 1; kind < unit.gains.length; kind++) {
					counters[kind] += unit.gains[kind] * resourceStats[kind][0];
					total += unit.gains[kind] * resourceStats[kind][0];
				}
			}
		}
		Game.gold += total;
		return total;
	}
}
