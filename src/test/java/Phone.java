import static org.junit.Assert.fail;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game the way the phone does, cMIDlet in the emulator's Headless app with the 240x320
 * device and the emulator's own class loader, then plays it with the device's key events and
 * reads the game's fields, waiting a bounded time for each change.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	final MIDlet midlet;
	final Canvas canvas;
	private final DisplayAccess device;

	interface Condition {
		boolean holds() throws Exception;
	}

	private Phone(MIDlet midlet) {
		this.midlet = midlet;
		this.canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
		this.device = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static Phone start() throws Exception {
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", "memory", "--device", "org/microemu/device/large/device.xml", "cMIDlet"});
		long end = System.currentTimeMillis() + 10000;
		while (MIDletBridge.getCurrentMIDlet() == before || Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == null) {
			if (System.currentTimeMillis() > end) {
				fail("the MIDlet did not show its screen");
			}
			Thread.sleep(20);
		}
		return new Phone(MIDletBridge.getCurrentMIDlet());
	}

	/** A new game in play on the first level, the robot standing on its floor. */
	static Phone play() throws Exception {
		final Phone phone = start();
		phone.toPlay();
		phone.waitFor("the robot standing", 3000, new Condition() {
			public boolean holds() throws Exception {
				return numOf(phone.actor(0), "state") == 1;
			}
		});
		return phone;
	}

	/** Ends the game through its own exit state, which stops its loop. */
	void quit() throws Exception {
		set("GameScreen", "screenState", 0);
		Thread.sleep(600);
	}

	Class<?> type(String name) throws Exception {
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	private Field field(String cls, String name) throws Exception {
		Field f = type(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object get(String cls, String name) throws Exception {
		return field(cls, name).get(null);
	}

	void set(String cls, String name, Object value) throws Exception {
		field(cls, name).set(null, value);
	}

	int state() throws Exception {
		return num("screenState");
	}

	/** A static int or byte of GameScreen. */
	int num(String name) throws Exception {
		return num("GameScreen", name);
	}

	int num(String cls, String name) throws Exception {
		return ((Number) get(cls, name)).intValue();
	}

	boolean flag(String name) throws Exception {
		return ((Boolean) get("GameScreen", name)).booleanValue();
	}

	/** An instance field of the one GameScreen. */
	Object screenField(String name) throws Exception {
		Field f = type("GameScreen").getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas);
	}

	/** Actor i of the current level. */
	Object actor(int i) throws Exception {
		Object[][] layers = (Object[][]) get("Level", "layers");
		return layers[num("levelIndex")][i];
	}

	int actorCount() throws Exception {
		return Array.getLength(((Object[][]) get("Level", "layers"))[num("levelIndex")]);
	}

	static Object of(Object actor, String name) throws Exception {
		return actor.getClass().getField(name).get(actor);
	}

	static int numOf(Object actor, String name) throws Exception {
		return ((Number) of(actor, name)).intValue();
	}

	static boolean active(Object actor) throws Exception {
		return ((boolean[]) of(actor, "flags"))[3];
	}

	/** Whether the condition comes to hold within the time. */
	boolean within(long millis, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
		return true;
	}

	void waitFor(String what, long millis, Condition condition) throws Exception {
		if (!within(millis, condition)) {
			fail("waited " + millis + " ms for " + what + " (screen state " + state() + ")");
		}
	}

	void waitState(final int state, long millis) throws Exception {
		waitFor("screen state " + state, millis, new Condition() {
			public boolean holds() throws Exception {
				return state() == state;
			}
		});
	}

	/** Waits until n more frames have been drawn. */
	void frames(int n) throws Exception {
		for (int i = 0; i <= n; i++) {
			final Object last = screenField("lastFrameTime");
			waitFor("a frame", 2000, new Condition() {
				public boolean holds() throws Exception {
					return !last.equals(screenField("lastFrameTime"));
				}
			});
		}
	}

	/** A key event from the device: queued, like the keypad's, with the screen's paints. */
	void press(int key) {
		device.keyPressed(key);
	}

	void release(int key) {
		device.keyReleased(key);
	}

	/**
	 * Presses a key once the screen takes keys (no input lock, no slide running on the options
	 * screen), holds it until a frame has seen it (or a screen change has locked the keys), then
	 * releases it and waits for the next frame, so every tap acts exactly once.
	 */
	void tap(int key) throws Exception {
		java.lang.reflect.Method map = type("GameScreen").getDeclaredMethod("mapKeyCode", int.class);
		map.setAccessible(true);
		final int mask = ((Integer) map.invoke(canvas, key)).intValue();
		waitFor("keys unlocked", 3000, new Condition() {
			public boolean holds() throws Exception {
				return num("inputLock") == 0 && (state() != 5 || num("slideTimer") == 0) && (num("keysPrevious") & mask) == 0;
			}
		});
		press(key);
		try {
			waitFor("a frame to see the key", 3000, new Condition() {
				public boolean holds() throws Exception {
					return (num("keysPrevious") & mask) != 0 || num("inputLock") > 0;
				}
			});
		} finally {
			release(key);
		}
		waitFor("the next frame", 3000, new Condition() {
			public boolean holds() throws Exception {
				return (num("keysPrevious") & mask) == 0 || state() == 0;
			}
		});
	}

	/** Holds a key until the condition holds. */
	void hold(int key, String what, Condition until) throws Exception {
		press(key);
		try {
			waitFor(what, 30000, until);
		} finally {
			release(key);
		}
		frames(1);
	}

	/** From the splash through the sound prompt (yes) and loading to the main menu. */
	void toMenu() throws Exception {
		waitState(5, 5000);
		tap(SOFT_LEFT);
		waitFor("the main menu", 15000, new Condition() {
			public boolean holds() throws Exception {
				return state() == 5 && num("menuMode") == 1 && num("sceneId") == 6;
			}
		});
	}

	/** Starts a new game from the main menu and skips the level story into play. */
	void toPlay() throws Exception {
		toMenu();
		tap(SELECT);
		waitFor("the level story", 10000, new Condition() {
			public boolean holds() throws Exception {
				return state() == 7 && flag("showingText");
			}
		});
		tap(SOFT_RIGHT);
		waitFor("play", 3000, new Condition() {
			public boolean holds() throws Exception {
				return !flag("showingText");
			}
		});
	}
}
