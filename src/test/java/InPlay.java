import org.junit.After;
import org.junit.Before;

/** Each test plays a new game from the first level, the robot standing on its floor. */
abstract class InPlay {
	Phone phone;
	Object robot;

	@Before
	public void play() throws Exception {
		phone = Phone.play();
		robot = phone.actor(0);
	}

	@After
	public void quit() throws Exception {
		phone.quit();
	}

	static int x(Object actor) throws Exception {
		return Phone.numOf(actor, "posX") >> 8;
	}
}
