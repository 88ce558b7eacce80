/*
 * Plays the first level through the phone and robot provided by InPlay. Each test taps keys or
 * sets game fields, then polls the fields of the game and its actors until a condition holds or
 * the time limit fails the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first level's world: its enemy, its switch and gates, damage and failure, and the pause menu. */
public class WorldTest extends InPlay {
	/**
	 * Indices passed to phone.actor.
	 */
	private static final int ENEMY = 4, GATE_A = 15, GATE_B = 16, SWITCH = 17;

	/** Stands the robot on the enemy's platform, 60 px to its left: the test's own shortcut there. */
	private Object meetTheEnemy() throws Exception {
		Object enemy = phone.actor(ENEMY);
		// Positions are fixed point with 8 fractional bits: 900 << 8 = 230400 means x 900, and y
		// is 503 - 15 = 488.
		robot.getClass().getField("posX").setInt(robot, 900 << 8);
		robot.getClass().getField("posY").setInt(robot, (503 - 15) << 8);
		return enemy;
	}

	@Test
	public void theEnemyChasesAttacksIsHurtByPunchesAndKilledByAShot() throws Exception {
		Object enemy = meetTheEnemy();
		int enemyX = x(enemy);
		// The enemy must move at least 5 px left of where it started.
		phone.waitFor("the enemy to come at the robot", 5000, () -> x(enemy) < enemyX - 4);
		// 167 is the full health bar, as the retry test asserts.
		phone.waitFor("its attack to hurt", 10000, () -> phone.num("health") < 167);

		phone.waitFor("the enemy near", 5000, () -> x(enemy) - x(robot) < 40);
		phone.tap('5');
		phone.waitFor("the punch to take a hit point", 3000, () -> Phone.numOf(enemy, "hitPoints") < 4);

		// Taps '0' up to 20 times, each time waiting for robot state 1, until the robot reaches
		// state 15.
		for (int i = 0; i < 20 && Phone.numOf(robot, "state") != 15; i++) {
			phone.waitFor("the robot standing", 3000, () -> Phone.numOf(robot, "state") == 1);
			phone.tap('0');
		}
		phone.waitFor("the man", 5000, () -> phone.num("controlledIndex") == 1 && Phone.numOf(phone.actor(1), "state") == 0);
		// When the man's first flag is set, RIGHT is tapped before shooting.
		if (((boolean[]) Phone.of(phone.actor(1), "flags"))[0]) {
			phone.tap(Phone.RIGHT);
		}
		Object man = phone.actor(1);
		Object shot = phone.actor(3);
		// The whole shooting loop is bounded by 30 s. A tap that launches no shot within 2 s
		// simply goes round the loop again.
		long end = System.currentTimeMillis() + 30000;
		while (Phone.numOf(enemy, "hitPoints") > 0) {
			assertTrue("a shot kills it", System.currentTimeMillis() < end);
			phone.waitFor("the man ready to shoot", 10000, () -> Phone.numOf(man, "state") == 0 && !Phone.active(shot));
			phone.tap('5');
			if (phone.within(2000, () -> Phone.active(shot))) {
				phone.waitFor("the shot to pass", 10000, () -> !Phone.active(shot) || Phone.numOf(enemy, "hitPoints") <= 0);
			}
		}
		// Either of states 5 and 11 counts as dead.
		assertTrue("it dies", Phone.numOf(enemy, "state") == 5 || Phone.numOf(enemy, "state") == 11);
		phone.waitFor("the body to go", 3000, () -> !Phone.active(enemy));
	}

	@Test
	public void theSwitchOpensItsGatesWhichStayOpenWhenAFailedMissionIsRetried() throws Exception {
		Object gate = phone.actor(GATE_A);
		assertEquals("the gates stand", 1, Phone.numOf(gate, "state"));
		// Holds RIGHT until the switch leaves state 2.
		phone.hold(Phone.RIGHT, "the robot at the switch", () -> Phone.numOf(phone.actor(SWITCH), "state") != 2);
		phone.waitFor("both gates to open and go", 3000, () -> !Phone.active(gate) && !Phone.active(phone.actor(GATE_B)));
		assertEquals(2, Phone.numOf(gate, "state"));

		// Health of 10 lets the enemy fail the mission quickly.
		phone.set("GameScreen", "health", 10);
		meetTheEnemy();
		phone.waitFor("the mission to fail", 15000, () -> phone.state() == 9 && phone.flag("missionFailed"));
		// SOFT_RIGHT retries; afterwards the bar is full, the robot is back at x 40, the gates are
		// still gone and the enemy is active.
		phone.tap(Phone.SOFT_RIGHT);
		phone.waitFor("the level's story again", 10000, () -> phone.state() == 7 && phone.flag("showingText"));
		phone.tap(Phone.SOFT_RIGHT);
		phone.waitFor("play", 3000, () -> !phone.flag("showingText"));
		assertEquals("a full bar", 167, phone.num("health"));
		assertEquals("the robot at its start", 40, x(phone.actor(0)));
		assertFalse("the gates stay open", Phone.active(phone.actor(GATE_A)) || Phone.active(phone.actor(GATE_B)));
		assertTrue(Phone.active(phone.actor(ENEMY)));

		// Re-reads actor 0, so that meetTheEnemy moves the robot now in play.
		robot = phone.actor(0);
		phone.set("GameScreen", "health", 10);
		meetTheEnemy();
		phone.waitFor("the mission to fail again", 15000, () -> phone.state() == 9 && phone.flag("missionFailed"));
		// SOFT_LEFT on the fail screen leads to state 5 and clears missionFailed.
		phone.tap(Phone.SOFT_LEFT);
		phone.waitState(5, 3000);
		assertFalse(phone.flag("missionFailed"));
	}

	@Test
	public void pauseMenuResumesTogglesSoundShowsHelpAndLeavesForTheTitle() throws Exception {
		// SOFT_LEFT opens state 9 with menuIndex 1; SELECT there returns to state 7.
		phone.tap(Phone.SOFT_LEFT);
		phone.waitState(9, 2000);
		assertEquals(1, phone.num("menuIndex"));
		phone.tap(Phone.SELECT);
		phone.waitState(7, 2000);

		phone.tap(Phone.SOFT_LEFT);
		phone.waitState(9, 2000);
		phone.tap(Phone.SOFT_RIGHT);
		phone.waitFor("back closes it too", 2000, () -> phone.state() == 7);

		phone.tap(Phone.SOFT_LEFT);
		phone.waitState(9, 2000);
		// After two DOWN taps, SELECT flips soundOn and the menu stays in state 9.
		phone.tap(Phone.DOWN);
		phone.tap(Phone.DOWN);
		boolean sound = phone.flag("soundOn");
		phone.tap(Phone.SELECT);
		phone.waitFor("sound toggled", 2000, () -> phone.flag("soundOn") != sound);
		assertEquals(9, phone.state());

		// One more DOWN reaches help, which shows creditsPage 5 in state 11.
		phone.tap(Phone.DOWN);
		phone.tap(Phone.SELECT);
		phone.waitState(11, 2000);
		assertEquals("help", 5, phone.num("creditsPage"));
		phone.tap(Phone.SOFT_RIGHT);
		phone.waitState(9, 2000);

		// Two UP taps must give menuIndex 2, whose SELECT leads to state 5.
		phone.tap(Phone.UP);
		phone.tap(Phone.UP);
		assertEquals(2, phone.num("menuIndex"));
		phone.tap(Phone.SELECT);
		phone.waitState(5, 2000);
	}
}
