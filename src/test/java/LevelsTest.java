import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Level flow: the right edge ends a level, the trial gate holds the second, and play behind it. */
public class LevelsTest {
	private Phone phone;

	@After
	public void quit() throws Exception {
		phone.quit();
	}

	/**
	 * Plays the controlled robot to the right edge of the current level: it runs right, punches an
	 * enemy in its way until it falls, and jumps where a wall stops it. The health bar is kept full
	 * by the test, so only the level's way is tried here.
	 */
	private void playToRightEdge() throws Exception {
		final int level = phone.num("levelIndex");
		long end = System.currentTimeMillis() + 90000;
		while (phone.num("levelIndex") == level && !phone.flag("gameOver")) {
			assertTrue("the robot reaches the right edge in time", System.currentTimeMillis() < end);
			assertFalse(phone.flag("missionFailed"));
			phone.set("GameScreen", "health", 167);
			final Object robot = phone.actor(0);
			Object enemy = enemyAhead(robot);
			if (enemy != null) {
				phone.tap('5');
				continue;
			}
			int x = Phone.numOf(robot, "posX") >> 8;
			phone.hold(Phone.RIGHT, "a few steps", new Phone.Condition() {
				int checks;

				public boolean holds() throws Exception {
					return ++checks > 60 || enemyAhead(robot) != null || phone.num("levelIndex") != level;
				}
			});
			if ((Phone.numOf(robot, "posX") >> 8) < x + 4 && enemyAhead(robot) == null) {
				phone.tap(Phone.UP);
				phone.hold(Phone.RIGHT, "the jump to land", () -> {
					int s = Phone.numOf(robot, "state");
					return s != 6 && s != 13 || phone.num("levelIndex") != level;
				});
			}
		}
	}

	private Object enemyAhead(Object robot) throws Exception {
		int x = Phone.numOf(robot, "posX") >> 8;
		int y = Phone.numOf(robot, "posY") >> 8;
		for (int i = 4; i < phone.actorCount(); i++) {
			Object a = phone.actor(i);
			int dx = (Phone.numOf(a, "posX") >> 8) - x;
			int dy = (Phone.numOf(a, "posY") >> 8) - y;
			int s = Phone.numOf(a, "state");
			if (Phone.numOf(a, "kind") == 2 && Phone.active(a) && s != 5 && s != 11 && dx >= -5 && dx < 50 && Math.abs(dy) < 30) {
				return a;
			}
		}
		return null;
	}

	/** From a new game, the first level's right edge loads the second, where the dialog stands. */
	private void toPurchaseDialog() throws Exception {
		phone = Phone.start();
		phone.toPlay();
		playToRightEdge();
		assertEquals(1, phone.num("levelIndex"));
		phone.waitFor("the purchase dialog in place of the second level", 10000,
				() -> phone.state() == 7 && (Boolean) phone.screenField("tutorialDone"));
	}

	@Test
	public void refusingThePurchaseReturnsToTheTitle() throws Exception {
		toPurchaseDialog();
		Object robot = phone.actor(0);
		int x = Phone.numOf(robot, "posX");
		phone.frames(3);
		assertEquals("play is held", x, Phone.numOf(robot, "posX"));
		phone.tap(Phone.SOFT_RIGHT);
		phone.waitState(5, 3000);
		assertFalse((Boolean) phone.screenField("paidUnlock"));
	}

	@Test
	public void aRefusedSmsLeavesThePurchaseUnpaid() throws Exception {
		toPurchaseDialog();
		phone.tap(Phone.SOFT_LEFT);
		phone.waitState(5, 5000);
		assertEquals("a send was tried", 1, phone.num("purchaseResult"));
		assertFalse((Boolean) phone.screenField("paidUnlock"));
		assertEquals("no message was counted", 0, phone.num("levelCount"));
		assertFalse("nothing was stored", (Boolean) phone.type("SmsTrigger").getMethod("hasRecords").invoke(null));
	}

	@Test
	public void aStoredCounterPlaysOnThroughEveryLevelToTheEnding() throws Exception {
		phone = Phone.start();
		phone.toMenu();
		// Two sent messages, stored by the test itself in the game's record store.
		RecordStore store = RecordStore.openRecordStore("sms", true);
		store.addRecord(new byte[] {0, 2}, 0, 2);
		store.closeRecordStore();

		phone.tap(Phone.SELECT);
		for (int level = 0; level < 4; level++) {
			final int expected = level;
			phone.waitFor("the story of level " + level, 15000,
					() -> phone.state() == 7 && phone.flag("showingText") && phone.num("levelIndex") == expected);
			phone.tap(Phone.SOFT_RIGHT);
			assertFalse("no dialog", (Boolean) phone.screenField("tutorialDone"));
			playToRightEdge();
		}
		assertTrue(phone.flag("gameOver"));
		assertEquals(7, phone.state());
		phone.tap(Phone.SOFT_LEFT);
		phone.waitState(5, 3000);
		assertFalse(phone.flag("gameOver"));
	}
}
