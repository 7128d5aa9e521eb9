/*
 * Plans on the blueprints through Host key presses and checks the statics that planning keeps:
 * Unit.pathLength, the selected thief's steps and position, and the step stamps takenStep and
 * itemStep on map objects. The steps list also holds a starting step, so a fresh plan has
 * pathLength 0 and one step. Some tests set fields or call handleBlocked and commitAction directly
 * to reach a case without long key sequences.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Planning on the blueprint of map 1 (base 0,7; lasers on row 2; display case at 2,6) and map 2.
public class PlanningTest {
	/**
	 * Returns null where the cell holds no object.
	 */
	private static MapObject at(int x, int y) {
		return (MapObject) GameState.mapObjects.get(GameState.cellKey(x, y));
	}

	@Test
	public void mapIsReadWithItsObjects() throws Exception {
		Unit unit = Host.planning();
		assertEquals(7, GameState.mapWidth);
		assertEquals(8, GameState.mapHeight);
		assertEquals(0, unit.x);
		assertEquals(7, unit.y);
		assertEquals(6, at(3, 2).type);
		assertEquals(3, at(2, 6).content);
		assertEquals(4, GameState.followers.size());
		// scriptedSteps rows hold PackedState steps, and the first step of row 1 has action 1 and
		// direction 3.
		assertEquals(1, GameState.scriptedSteps[1][0].getAction());
		assertEquals(3, GameState.scriptedSteps[1][0].getDirection());
	}

	@Test
	public void movesWaitsAndSelectsThieves() throws Exception {
		Unit unit = Host.planning();
		// Two moves and a wait count three steps and leave the thief at 1,6.
		Host.keys(new int[] { Host.RIGHT, Host.UP, '5' });
		assertEquals(3, Unit.pathLength);
		assertEquals(1, unit.x);
		assertEquals(6, unit.y);
		// '#' selects the next thief, whose empty plan shows pathLength 0. Three more presses
		// cycle through the four followers back to the first, whose 3 steps are intact.
		Host.press('#');
		assertEquals(2, GameState.selectedUnit.kind);
		assertEquals(0, Unit.pathLength);
		Host.keys(new int[] { '#', '#', '#' });
		assertEquals(unit, GameState.selectedUnit);
		assertEquals(3, Unit.pathLength);
		// The second menu entry throws the plan away, going back to the starting step at the base.
		Host.keys(new int[] { Host.SOFT_LEFT, Host.DOWN, Host.FIRE });
		assertEquals(0, Unit.pathLength);
		assertEquals(1, unit.steps.size());
		assertEquals(0, unit.x);
	}

	@Test
	public void wallsAndLasersOnMakeTheThiefWait() throws Exception {
		Unit unit = Host.planning();
		// Each move into the wall below row 7 still costs a step, and the thief stays put.
		Host.keys(new int[] { Host.DOWN, Host.DOWN });
		assertEquals(2, Unit.pathLength);
		assertEquals(7, unit.y);
		// The first four UPs reach row 3. The fifth, into the lasers on row 2, costs a step as a
		// wait, giving 2 + 1 + 5 = 8.
		Host.keys(new int[] { Host.RIGHT, Host.UP, Host.UP, Host.UP, Host.UP, Host.UP });
		assertEquals(3, unit.y);
		assertEquals(8, Unit.pathLength);
	}

	@Test
	public void takingLootTakesItsStepsAndUndoRemovesThemAtOnce() throws Exception {
		Unit unit = Host.planning();
		Host.keys(new int[] { Host.RIGHT, Host.UP, Host.RIGHT });
		assertEquals(3, Unit.pathLength);
		// The second RIGHT toward the case at 2,6 takes its loot, which costs unitCosts[3][0]
		// steps and stamps takenStep.
		Host.press(Host.RIGHT);
		assertEquals(3 + Unit.unitCosts[3][0], Unit.pathLength);
		assertEquals(Unit.pathLength, at(2, 6).takenStep);
		Host.press('5');
		assertEquals(3, unit.weight);
		assertEquals(1, GameState.resourceCounts[3]);
		// Two undos remove the wait and the whole take, however many steps the take cost. Two more
		// go back to one step at 1,7.
		Host.keys(new int[] { '*', '*' });
		assertEquals(3, Unit.pathLength);
		assertEquals(0, at(2, 6).takenStep);
		Host.keys(new int[] { '*', '*' });
		assertEquals(1, Unit.pathLength);
		assertEquals(1, unit.x);
		assertEquals(7, unit.y);
	}

	@Test
	public void aPlacedItemSwitchesLasersOffFiveStepsLaterAndUndoTakesItBack() throws Exception {
		Unit unit = Host.placeJammer();
		assertEquals(114, unit.items[0]);
		// The thief makes five moves, and then the placing costs unitCosts[9][9] steps.
		int placed = 5 + Unit.unitCosts[9][9];
		assertEquals(placed, Unit.pathLength);
		assertNotNull(GameState.placedObjects.get(GameState.cellKey(1, 3)));
		// The lasers at 1,2 and 3,2 switch off five steps after the placing, while the one at 4,2
		// keeps 0.
		assertEquals(placed + 5, at(1, 2).itemStep);
		assertEquals(placed + 5, at(3, 2).itemStep);
		assertEquals(0, at(4, 2).itemStep);
		Host.press('0');
		assertEquals(placed, Unit.pathLength);
		// UP stays at row 3 while the lasers are still on. After four more waits pass the
		// switch-off, UP reaches row 2.
		Host.keys(new int[] { Host.FIRE, Host.UP });
		assertEquals(3, unit.y);
		Host.keys(new int[] { '5', '5', '5', '5', Host.UP });
		assertEquals(2, unit.y);
		// Seven undos go back to the five moves, taking the placed object off the map and clearing
		// the laser's stamp.
		Host.keys(new int[] { '*', '*', '*', '*', '*', '*', '*' });
		assertEquals(5, Unit.pathLength);
		assertNull(GameState.placedObjects.get(GameState.cellKey(1, 3)));
		assertEquals(0, at(1, 2).itemStep);
	}

	@Test
	public void takingMoreThanTheThiefCarriesWarns() throws Exception {
		Host.newGame();
		Host.keys(new int[] { Host.DOWN, Host.RIGHT, Host.FIRE });
		// The thief is chosen by setting Game.selectedUnit before map 2 is entered.
		Game.selectedUnit = 2;
		GameState.enterMap((byte) 2);
		Host.keys(new int[] { Host.SOFT_LEFT, Host.FIRE });
		Unit unit = GameState.selectedUnit;
		Host.keys(new int[] { Host.RIGHT, Host.UP, Host.RIGHT, Host.RIGHT, Host.UP, Host.UP, Host.RIGHT, Host.UP, Host.UP, Host.LEFT });
		assertEquals(6, unit.weight);
		unit.selectedItem = 0;
		unit.direction = 1;
		// Calls handleBlocked as if the thief pushed with slot 0 in direction 1, which sets action
		// 4 and queues message 185. With 114 in slot 1 and the load recomputed, the same push
		// queues 186.
		GameState.handleBlocked(unit);
		assertEquals(4, unit.action);
		assertEquals(185, GameState.pendingMessage);
		Host.press('*');
		unit.items[1] = 114;
		unit.updateWeight();
		unit.direction = 1;
		GameState.pendingMessage = 0;
		GameState.handleBlocked(unit);
		assertEquals(186, GameState.pendingMessage);
	}

	@Test
	public void noStepPastTheSixHundredth() throws Exception {
		Unit unit = Host.planning();
		unit.action = 2;
		// 99 + 5 × 100 makes 599 steps. The RIGHT and the wait after it are refused, and steps
		// holds 600 entries including the starting one.
		unit.commitAction((byte) 99, true);
		for (int i = 0; i < 5; i++) {
			unit.commitAction((byte) 100, true);
		}
		assertEquals(599, Unit.pathLength);
		Host.keys(new int[] { Host.RIGHT, '5' });
		assertEquals(599, Unit.pathLength);
		assertEquals(0, unit.x);
		assertTrue(unit.steps.size() == 600);
	}
}
