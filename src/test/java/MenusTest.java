/*
 * Walks the menus from the splash screen onward and reads GameScreen fields after each key press.
 * Screen state 1 is the splash, 5 the menu screen, 11 the about and help pages, and 9 the pause
 * screen. menuIndex runs over entries 1 to 6, and 0 marks the exit question. The game ends when
 * the emulator drops the MIDlet's context.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the sound prompt, the main menu and its entries, and hiding the game. */
public class MenusTest {
	private Phone phone;

	@Before
	public void start() throws Exception {
		phone = Phone.start();
	}

	@After
	public void quit() throws Exception {
		phone.quit();
	}

	private String label() throws Exception {
		// optionLabels is indexed directly by menuIndex, so this is the text of the entry under
		// the cursor.
		return ((String[]) phone.screenField("optionLabels"))[phone.num("menuIndex")];
	}

	private void choose(int menuIndex) throws Exception {
		// This loop relies on RIGHT cycling through every entry. It would not end if the target
		// entry were never reached.
		while (phone.num("menuIndex") != menuIndex) {
			phone.tap(Phone.RIGHT);
		}
		phone.tap(Phone.SELECT);
	}

	private void assertDestroyed() throws Exception {
		// Once the MIDlet has been destroyed, MIDletBridge has no context for it.
		phone.waitFor("the MIDlet to be destroyed", 3000, () -> MIDletBridge.getMIDletContext(phone.midlet) == null);
	}

	@Test
	public void splashThenSoundPromptYesThenMenuWithSoundOn() throws Exception {
		assertEquals("the splash shows first", 1, phone.state());
		phone.waitState(5, 5000);
		assertEquals("the sound prompt", 0, phone.num("menuMode"));
		phone.toMenu();
		assertTrue(phone.flag("soundOn"));
		assertEquals("the first entry is start game", 1, phone.num("menuIndex"));
	}

	@Test
	public void soundPromptNoTurnsSoundOff() throws Exception {
		phone.waitState(5, 5000);
		phone.tap(Phone.SOFT_RIGHT);
		// The main menu is shown when menuMode is 1 and sceneId is 6.
		phone.waitFor("the main menu", 15000, () -> phone.num("menuMode") == 1 && phone.num("sceneId") == 6);
		assertFalse(phone.flag("soundOn"));
		// Entry 3 turns the sound back on and leaves the cursor where it was.
		choose(3);
		phone.waitFor("sound on", 2000, () -> phone.flag("soundOn"));
		assertEquals(3, phone.num("menuIndex"));
	}

	@Test
	public void leftAndRightCycleTheMenu() throws Exception {
		phone.toMenu();
		String first = label();
		phone.tap(Phone.LEFT);
		assertEquals("left wraps to the last entry", 6, phone.num("menuIndex"));
		phone.tap(Phone.RIGHT);
		assertEquals(1, phone.num("menuIndex"));
		assertEquals(first, label());
		for (int i = 2; i <= 6; i++) {
			phone.tap(Phone.RIGHT);
			assertEquals(i, phone.num("menuIndex"));
		}
		phone.tap(Phone.RIGHT);
		assertEquals("right wraps to the first entry", 1, phone.num("menuIndex"));
	}

	@Test
	public void exitAsksFirst() throws Exception {
		phone.toMenu();
		choose(6);
		// Choosing exit first puts up a question, shown as menuIndex 0. The right soft key goes
		// back to entry 6, and the left soft key confirms.
		phone.waitFor("the question", 2000, () -> phone.num("menuIndex") == 0);
		phone.tap(Phone.SOFT_RIGHT);
		phone.waitFor("the menu again", 2000, () -> phone.num("menuIndex") == 6);
		assertNotNull(MIDletBridge.getMIDletContext(phone.midlet));
		phone.tap(Phone.SELECT);
		phone.waitFor("the question", 2000, () -> phone.num("menuIndex") == 0);
		phone.tap(Phone.SOFT_LEFT);
		assertDestroyed();
	}

	@Test
	public void aboutAndHelpPages() throws Exception {
		phone.toMenu();
		choose(4);
		phone.waitState(11, 2000);
		// creditsPage is the entry that opened state 11. The about page has a single page, so
		// RIGHT does not move it.
		assertEquals(4, phone.num("creditsPage"));
		phone.tap(Phone.RIGHT);
		assertEquals("about is a single page", 0, phone.num("pageIndex"));
		phone.tap(Phone.SOFT_RIGHT);
		phone.waitState(5, 2000);

		choose(5);
		phone.waitState(11, 2000);
		assertEquals(5, phone.num("creditsPage"));
		// On help, the left soft key or DOWN moves forward a page and UP moves back. DOWN on the
		// last page has no effect.
		phone.tap(Phone.SOFT_LEFT);
		phone.waitFor("the second page", 2000, () -> phone.num("pageIndex") == 1);
		phone.tap(Phone.DOWN);
		phone.frames(2);
		assertEquals("no page past the last", 1, phone.num("pageIndex"));
		phone.tap(Phone.UP);
		phone.waitFor("the first page again", 2000, () -> phone.num("pageIndex") == 0);
		phone.tap(Phone.SOFT_RIGHT);
		phone.waitState(5, 2000);
	}

	@Test
	public void qqGameCentreHandsItsAddressToTheDevice() throws Exception {
		phone.toMenu();
		// The device's request shows up on standard output, so the output is captured and restored
		// in finally even if the wait fails.
		PrintStream out = System.out;
		final ByteArrayOutputStream seen = new ByteArrayOutputStream();
		System.setOut(new PrintStream(seen, true));
		try {
			choose(2);
			phone.waitFor("the device to be asked", 3000, () -> seen.toString().contains("http://g.qq.com/g/s?aid=g_index&cid=kjavagame"));
		} finally {
			System.setOut(out);
		}
		phone.frames(2);
		// Afterward the menu screen is still showing, with the cursor on entry 2.
		assertEquals(5, phone.state());
		assertEquals(2, phone.num("menuIndex"));
	}

	@Test
	public void hidingThePlayOpensThePauseScreenWhoseExitEnds() throws Exception {
		phone.toPlay();
		Display display = Display.getDisplay(phone.midlet);
		// Making another screen current hides the canvas, which sets paused. Showing the canvas
		// again brings up the pause screen.
		display.setCurrent(new Form("call"));
		phone.waitFor("the game to pause", 3000, () -> phone.flag("paused"));
		display.setCurrent(phone.canvas);
		phone.waitState(9, 3000);
		assertFalse(phone.flag("missionFailed"));
		// Four DOWN taps move the cursor from entry 1 to entry 5, which is exit.
		for (int i = 1; i < 5; i++) {
			phone.tap(Phone.DOWN);
		}
		assertEquals("exit", 5, phone.num("menuIndex"));
		phone.tap(Phone.SELECT);
		assertDestroyed();
	}
}
