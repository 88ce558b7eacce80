/*
 * Drives the first level with keys on a new game that InPlay starts, and reads the actors' public
 * fields through Phone. Positions are kept in 1/256 px, so each read shifts right by 8 to get
 * pixels, and state holds the actor's current state number. The three tests cover the robot
 * running and jumping, stepping through the robot's modes with their stances, and handing control
 * to the man and back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The two characters on the first level, played by keys. */
public class CharactersTest extends InPlay {
	/**
	 * posY is in 1/256 px, so a stored 155648 reads as 608, the robot's floor on this level.
	 */
	private int y(Object actor) throws Exception {
		return Phone.numOf(actor, "posY") >> 8;
	}

	private int state(Object actor) throws Exception {
		return Phone.numOf(actor, "state");
	}

	@Test
	public void robotRunsJumpsAndFallsBackToItsFloor() throws Exception {
		int startX = x(robot);
		phone.tap(Phone.LEFT);
		// flags[0] is the flag this test takes as the turn, and a single tap is enough to set it.
		assertTrue("a short press turns it", ((boolean[]) Phone.of(robot, "flags"))[0]);
		phone.hold(Phone.RIGHT, "running right", () -> state(robot) == 2 && x(robot) > startX + 20);
		phone.waitFor("standing again", 1000, () -> state(robot) == 1);
		int stopX = x(robot);
		// Three more frames with no key held must leave x unchanged, so the robot stops dead
		// instead of drifting.
		phone.frames(3);
		assertEquals(stopX, x(robot));

		phone.tap(Phone.UP);
		// A one-element array, so the lambda can keep the lowest y seen while the jump is polled.
		int[] top = {y(robot)};
		phone.waitFor("back on the floor", 5000, () -> {
			top[0] = Math.min(top[0], y(robot));
			return state(robot) == 1;
		});
		// Smaller y is higher on screen, so the peak has to be more than 30 px above the floor at
		// 608.
		assertTrue("it rose", top[0] < 608 - 30);
		assertEquals(608, y(robot));
	}

	@Test
	public void robotModesStepWithWraparoundAndEachActs() throws Exception {
		// The modes cycle through 0, 1 and 2, with key 1 stepping down and key 3 stepping up,
		// wrapping at both ends.
		phone.tap('1');
		assertEquals("key 1 steps back from mode 0 to 2", 2, phone.num("robotMode"));
		assertEquals("the banner cursor follows", 2, phone.num("selectedItem"));
		phone.tap('3');
		assertEquals("key 3 steps on from 2 to 0", 0, phone.num("robotMode"));
		phone.tap('3');
		assertEquals(1, phone.num("robotMode"));

		// In mode 1 the first press of key 5 takes stance 14, and the second press stomps and sets
		// Level.shakeTimer before the stance returns.
		phone.tap('5');
		phone.waitFor("the mode-1 stance", 2000, () -> state(robot) == 14);
		phone.tap('5');
		phone.waitFor("the stomp to shake the camera", 2000, () -> phone.num("Level", "shakeTimer") > 0);
		phone.waitFor("the mode-1 stance again", 2000, () -> state(robot) == 14);

		phone.tap('3');
		phone.tap('5');
		phone.waitFor("the mode-2 stance", 2000, () -> state(robot) == 11);
		phone.tap('3');
		phone.tap('5');
		phone.waitFor("mode 0 after changing back", 2000, () -> state(robot) == 1);
	}

	@Test
	public void swapToTheManWhoRunsSlidesShootsAndSwapsBack() throws Exception {
		// Actors 1 and 3 of the level are the man and his shot.
		Object man = phone.actor(1);
		Object shot = phone.actor(3);
		phone.tap('0');
		// Key 0 first opens the robot's energy window, and only then does control pass to actor 1.
		phone.waitFor("the energy window", 2000, () -> (Boolean) Phone.of(robot, "showEnergy"));
		phone.waitFor("the banner to flip to the man", 5000, () -> phone.num("controlledIndex") == 1);
		assertFalse(Phone.active(robot));
		assertTrue(Phone.active(man));
		phone.waitFor("the man standing", 3000, () -> state(man) == 0);

		int startX = x(man);
		phone.hold(Phone.RIGHT, "the man running", () -> state(man) == 1 && x(man) > startX + 20);
		phone.waitFor("the man standing", 3000, () -> state(man) == 0);

		int slideX = x(man);
		phone.tap(Phone.DOWN);
		phone.waitFor("crawling after the slide", 3000, () -> state(man) == 5);
		assertTrue("he slid", x(man) > slideX + 10);
		phone.tap(Phone.UP);
		phone.waitFor("standing up", 3000, () -> state(man) == 0);

		phone.tap('5');
		phone.waitFor("the shot", 3000, () -> Phone.active(shot));
		int shotX = x(shot);
		phone.frames(3);
		assertTrue("it flies", x(shot) > shotX);
		// The shot flies until it reaches a wall and goes inactive there.
		phone.waitFor("the shot to stop at the wall", 15000, () -> !Phone.active(shot));

		phone.tap('0');
		phone.waitFor("the robot back", 5000, () -> phone.num("controlledIndex") == 0 && Phone.active(robot));
		assertFalse(Phone.active(man));
	}
}
