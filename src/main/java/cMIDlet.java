import javax.microedition.midlet.MIDlet;

// 游戏入口：应用管理器加载的 MIDlet
public class cMIDlet extends MIDlet {
	public static cMIDlet midlet;
	private GameScreen screen;

	public cMIDlet() {
		midlet = this;
	}

	// The first start creates the one GameScreen, which shows itself and starts the game loop. A
	// later start (after pauseApp) shows it again.
	protected void startApp() {
		if (screen == null) {
			screen = new GameScreen();
		} else {
			screen.showCanvas();
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
