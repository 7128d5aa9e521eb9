/*
 * Plans map 1 through Host key presses and plays the heist with Host.playHeist until the timer
 * stops. It then checks where each thief ended, the loot, the gold, the control mode and where the
 * result screen leads. Several tests call Unit.commitAction directly or set statics such as
 * effectSteps and weight to reach a case quickly. The last test fills the winners table straight
 * from Game.enterWinner.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

// The heist: the plans played back together, loot, results and the table of winners.
public class HeistTest {
	/**
	 * From the base at 0,7 the thief goes right, then up to 1,6, pushes twice against the display
	 * case at 2,6, and goes down and left back to the base.
	 */
	private static final int[] TAKE_DISPLAY_AND_RETURN = { Host.RIGHT, Host.UP, Host.RIGHT, Host.RIGHT, Host.DOWN, Host.LEFT };

	@Test
	public void twoPlansPlayTogetherAndTheLootAtTheBaseIsBanked() throws Exception {
		Unit first = Host.planning();
		Host.keys(TAKE_DISPLAY_AND_RETURN);
		// '#' selects the second thief, who walks three cells right to 3,7.
		Host.keys(new int[] { '#', Host.RIGHT, Host.RIGHT, Host.RIGHT });
		Unit second = GameState.selectedUnit;
		Host.playHeist();
		assertEquals(1, first.gains[3]);
		assertEquals(0, first.x);
		assertEquals(7, first.y);
		assertEquals(3, second.x);
		assertEquals(7, second.y);
		// The 150 banked at the base is added to the starting 300, giving 450.
		assertEquals(150, GameState.counters[3]);
		assertEquals(450, Game.gold);
		Host.press(Host.FIRE);
		// FIRE accepts the result, and the empty tick lets the game move on to map 2, where it
		// saves.
		Host.press(999999);
		assertEquals(2, Game.currentMap);
		assertEquals(1, Game.stage);
		assertEquals(0, GameState.phase);
		assertTrue(GameUtil.hasSave(1));
	}

	@Test
	public void aHeistWithNothingBroughtBackIsPlannedAgain() throws Exception {
		Unit first = Host.planning();
		Host.keys(new int[] { Host.RIGHT, Host.UP, Host.RIGHT, Host.RIGHT });
		Host.heist();
		assertEquals(1, Game.currentMap);
		assertEquals(300, Game.gold);
		assertEquals(0, GameState.phase);
		// The plan is cut back to its starting step.
		assertEquals(1, first.steps.size());
	}

	@Test
	public void transferGainIsRefusedBeyondTheLoad() throws Exception {
		Unit first = Host.planning();
		// The case's loot weighs 3. With a load of 8, 8 + 3 = 11 is refused and the case keeps its
		// count of 8; with 7, 7 + 3 = 10 is taken.
		first.target = (MapObject) GameState.mapObjects.get(GameState.cellKey(2, 6));
		first.weight = 8;
		assertFalse(first.transferGain());
		assertEquals(0, first.gains[3]);
		assertEquals(8, first.target.counts[1]);
		first.weight = 7;
		assertTrue(first.transferGain());
		assertEquals(1, first.gains[3]);
		assertEquals(10, first.weight);
	}

	private static Unit planThroughTheLasers() throws Exception {
		Unit unit = Host.placeJammer();
		// Five waits let the jammer's five-step countdown run out before UP enters row 2.
		Host.keys(new int[] { '5', '5', '5', '5', '5', Host.UP });
		assertEquals(2, unit.y);
		return unit;
	}

	@Test
	public void aPlacedItemCountsDownAndSwitchesTheLasersOff() throws Exception {
		Unit unit = planThroughTheLasers();
		Host.playHeist();
		assertEquals(2, unit.y);
		assertEquals(0, GameState.controlMode);
		assertTrue(GameState.stunTimer > 0);
		MapObject placed = (MapObject) GameState.placedObjects.get(GameState.cellKey(1, 3));
		assertEquals(0, placed.counts[0]);
		assertEquals(0, placed.counts[1]);
	}

	@Test
	public void aThiefInALaserIsStunnedAndTheAlarmSendsEveryoneBack() throws Exception {
		Unit unit = planThroughTheLasers();
		GameState.effectSteps[0] = 0;
		try {
			Host.playHeist();
		} finally {
			// effectSteps is static and outlives this test, so the finally restores 2 even if the
			// heist throws.
			GameState.effectSteps[0] = 2;
		}
		assertEquals(2, GameState.controlMode);
		assertEquals(0, unit.x);
		assertEquals(7, unit.y);
		// The alarm returns the stunned thief to the base at 0,7 with action 0.
		assertEquals(0, unit.action);
	}

	@Test
	public void theClockStopsEveryoneAtStepSixHundred() throws Exception {
		Unit unit = Host.planning();
		Host.press(Host.RIGHT);
		unit.action = 2;
		// Seven 100-step commits plan well past step 600, so the heist clock, not the plan, ends
		// the play.
		unit.commitAction((byte) 100, true);
		for (int i = 0; i < 6; i++) {
			unit.commitAction((byte) 100, true);
		}
		Host.playHeist();
		assertEquals(600, GameState.timer);
		assertEquals(3, GameState.controlMode);
		assertEquals(2, unit.action);
	}

	@Test
	public void winnersAreKeptBestFirstFiveAtMost() throws Exception {
		Host.start();
		// Seven scores go in and the table keeps the five best, highest first. So 100 and 50 drop
		// out, and P1 with 900 leads.
		int[] golds = { 500, 900, 100, 700, 300, 800, 50 };
		for (int i = 0; i < golds.length; i++) {
			Game.gold = golds[i];
			Game.enterWinner("P" + i);
		}
		Vector table = GameUtil.loadWinners();
		int[] scores = (int[]) table.elementAt(1);
		short[][] names = (short[][]) table.elementAt(0);
		assertEquals(900, scores[0]);
		assertEquals(800, scores[1]);
		assertEquals(700, scores[2]);
		assertEquals(500, scores[3]);
		assertEquals(300, scores[4]);
		assertEquals("P1", GameUtil.decodeChars(names[0]));
	}
}
