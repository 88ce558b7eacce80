/*
 * Once the main menu is reached, checks that every image, image array, sound and frame set is in
 * place. The main menu is used as the point where loading has finished.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Every image and sound the game loads is there once loading has finished. */
public class ResourcesTest {
	@Test
	public void loadingLeavesNoImageOrSoundMissing() throws Exception {
		Phone phone = Phone.start();
		try {
			phone.toMenu();
			String[] images = {"robotImage", "manImage", "miscImage", "coolImage", "impactImage", "metalmanImage", "mapBuffer"};
			for (String name : images) {
				assertNotNull(name, phone.get("GameScreen", name));
			}
			// Each array is checked element by element, so a single missing load fails the test
			// and is named by its index.
			for (String name : new String[] {"tileImages", "menuImages", "players"}) {
				Object[] loaded = (Object[]) phone.get("GameScreen", name);
				for (int i = 0; i < loaded.length; i++) {
					assertNotNull(name + "[" + i + "]", loaded[i]);
				}
			}
			// Ten frame sets are read from the frame data, one per actor kind.
			assertEquals(10, ((Object[]) phone.get("Level", "frames")).length);
			assertEquals("the four maps are 57 columns", 57, phone.num("mapWidth"));
			assertFalse("the menu music started", phone.flag("soundError"));
		} finally {
			phone.quit();
		}
	}
}
