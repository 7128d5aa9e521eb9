/*
 * Saves and restores through the game's record stores and the title menu's first entry.
 * leaveAndContinue ends the midlet with destroyApp and clears the party and map in memory, so only
 * stored data can bring them back. The tests check a saved game, a plan left midway and resumed
 * with its steps, stamps and placed object, and a damaged plan record that falls back to the saved
 * game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Continue a saved game, and resume a plan after leaving the program.
public class SaveTest {
	private static MapObject at(int x, int y) {
		return (MapObject) GameState.mapObjects.get(GameState.cellKey(x, y));
	}

	private static void leaveAndContinue() throws Exception {
		new MM().destroyApp(true);
		Game.party.removeAllElements();
		Game.currentMap = 0;
		Game.showTitle();
		// '#' clears a message left on screen, as in Host.newGame.
		Host.press('#');
		Host.press(Host.FIRE);
	}

	@Test
	public void aSavedGameComesBack() throws Exception {
		Host.newGame();
		Game.stage = 1;
		Game.gold = 777;
		Game.selectedUnit = 3;
		Game.party.removeElementAt(0);
		GameUtil.saveGame();
		// deletePath drops the stored plan, so the load below comes from the saved game alone.
		GameUtil.deletePath();
		Game.stage = 0;
		Game.gold = 0;
		Game.party.removeAllElements();
		Game.currentMap = 0;
		GameUtil.loadGame();
		assertEquals(1, Game.stage);
		assertEquals(1, Game.currentMap);
		assertEquals(777, Game.gold);
		assertEquals(3, Game.selectedUnit);
		assertEquals(3, Game.party.size());
		// units[2] leads the party after the load, so both the removal of the first member and the
		// order survive the save.
		assertEquals(Game.units[2], Game.party.elementAt(0));
	}

	@Test
	public void aPlanLeftMidwayIsResumedByContinue() throws Exception {
		Host.placeJammer();
		Host.keys(new int[] { '#', Host.RIGHT, Host.UP, Host.RIGHT, Host.RIGHT });
		Unit first = Game.units[1];
		Unit second = Game.units[2];
		int firstLength = first.steps.size();
		int secondLength = second.steps.size();
		// Step 6 is the placing of the jammer, which comes after the starting step and five moves.
		byte placedPacked = first.getStep(6).packed;
		short taken = at(2, 6).takenStep;
		short laserOff = at(1, 2).itemStep;
		leaveAndContinue();
		assertEquals(second, GameState.selectedUnit);
		// The second thief is reselected, and pathLength is again its step count less the starting
		// step.
		assertEquals(secondLength - 1, Unit.pathLength);
		assertEquals(firstLength, first.steps.size());
		assertEquals(secondLength, second.steps.size());
		assertEquals(placedPacked, first.getStep(6).packed);
		assertEquals(1, first.x);
		assertEquals(3, first.y);
		assertEquals(1, second.x);
		assertEquals(6, second.y);
		assertEquals(114, first.items[0]);
		assertEquals(taken, at(2, 6).takenStep);
		assertEquals(laserOff, at(1, 2).itemStep);
		MapObject placed = (MapObject) GameState.placedObjects.get(GameState.cellKey(1, 3));
		assertNotNull(placed);
		assertEquals(114, placed.content);
		// Three '#' presses go round the four followers back to the first thief. '*' then undoes
		// its placing, which empties placedObjects and clears the laser's stamp.
		Host.keys(new int[] { '#', '#', '#', '*' });
		assertTrue(GameState.placedObjects.isEmpty());
		assertEquals(0, at(1, 2).itemStep);
	}

	@Test
	public void aDamagedPlanFallsBackToTheSavedGame() throws Exception {
		Unit unit = Host.planning();
		Host.keys(new int[] { Host.RIGHT, Host.UP });
		new MM().destroyApp(true);
		RecordStore store = RecordStore.openRecordStore("path", false);
		// Record 1 of "path" is overwritten with three bytes. Continue then falls back to map 1
		// with the thief at its starting step.
		store.setRecord(1, new byte[] { 1, 0, 0 }, 0, 3);
		store.closeRecordStore();
		Game.party.removeAllElements();
		Game.currentMap = 0;
		Game.showTitle();
		Host.press(Host.FIRE);
		assertEquals(1, Game.currentMap);
		assertEquals(4, GameState.followers.size());
		assertEquals(1, unit.steps.size());
		assertEquals(0, Unit.pathLength);
	}
}
