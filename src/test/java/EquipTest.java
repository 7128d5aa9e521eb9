/*
 * Drives the crew-screen shop through Host key presses and checks the results in the shared
 * statics: Game.gold, each follower's items slots and computeWeight. Each test starts from
 * Host.newGame, which the first test shows has gold back at 300. The last test buys first, then
 * enters map 2 and plans against the safe at 1,1 to show that the digit keys choose which slot the
 * thief's action uses.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Buying items on the crew screen before a map, the refund, and the item a thief uses while planning.
public class EquipTest {
	@Test
	public void buyingTakesMoneyAndLoadAndClearingRefunds() throws Exception {
		Host.newGame();
		assertEquals(300, Game.gold);
		// FIRE buys for the first thief, which costs 60 gold (300 − 240) and adds a load of 2.
		Host.press(Host.FIRE);
		Unit first = (Unit) GameState.followers.elementAt(0);
		assertEquals(114, first.items[0]);
		assertEquals(240, Game.gold);
		assertEquals(2, first.computeWeight());
		// '0' clears the slot and returns all 60 gold. The slot then reads 116, the same value a
		// refused purchase leaves.
		Host.press('0');
		assertEquals(116, first.items[0]);
		assertEquals(300, Game.gold);
	}

	@Test
	public void buyingIsRefusedOverTheLoadTheSlotsOrTheMoney() throws Exception {
		Host.newGame();
		Host.keys(new int[] { Host.DOWN, Host.RIGHT, Host.FIRE, Host.FIRE });
		Unit second = (Unit) GameState.followers.elementAt(1);
		assertEquals(6, second.computeWeight());
		// The load is 6 after two purchases, so a third is refused and gold stays at 220, 80 below
		// the start.
		Host.press(Host.FIRE);
		assertEquals(6, second.computeWeight());
		assertEquals(220, Game.gold);
		Host.keys(new int[] { Host.FIRE, Host.DOWN, Host.LEFT, Host.FIRE, Host.FIRE, Host.FIRE, Host.FIRE });
		Unit third = (Unit) GameState.followers.elementAt(2);
		assertEquals(40, Game.gold);
		assertEquals(6, third.computeWeight());
		// With 40 gold left, the fourth thief's purchase is refused: the slot stays at 116 and no
		// gold is taken.
		Host.keys(new int[] { Host.FIRE, Host.DOWN, Host.FIRE });
		assertEquals(116, ((Unit) GameState.followers.elementAt(3)).items[0]);
		assertEquals(40, Game.gold);
	}

	@Test
	public void theSelectedItemIsTheOneUsed() throws Exception {
		Host.newGame();
		Host.keys(new int[] { Host.RIGHT, Host.FIRE });
		GameState.enterMap((byte) 2);
		Host.keys(new int[] { Host.SOFT_LEFT, Host.FIRE, Host.RIGHT, Host.UP, Host.UP, Host.UP, Host.RIGHT, Host.UP, Host.UP, Host.LEFT, '3', Host.UP, Host.UP });
		Unit unit = GameState.selectedUnit;
		MapObject safe = (MapObject) GameState.mapObjects.get(GameState.cellKey(1, 1));
		assertEquals(1, unit.selectedItem);
		assertEquals(2, unit.action);
		assertEquals(0, safe.itemStep);
		int before = Unit.pathLength;
		// '1' switches to slot 0. The next UP into the safe turns the action to 4, adds
		// unitCosts[0][4] steps and stamps the safe's itemStep with the new path length, where
		// slot 1 had left it at 0.
		Host.keys(new int[] { '1', Host.UP });
		assertEquals(0, unit.selectedItem);
		assertEquals(4, unit.action);
		assertEquals(before + Unit.unitCosts[0][4], Unit.pathLength);
		assertEquals(Unit.pathLength, safe.itemStep);
	}
}
