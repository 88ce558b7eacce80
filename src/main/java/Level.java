// 关卡世界：所有角色、摄像机和关卡流程
public final class Level {
	private static final int RECORD_SIZE = 17;  // bytes per actor record in GameScreen.levelData

	public static FrameSet[] frames;            // by actor kind, from /a.bin
	// One row per level, in levelData record order: 0 robot, 1 man, 2 effect, 3 the man's shot.
	public static Actor[][] layers = new Actor[4][];
	public static int shakeTimer;
	public static int cameraX;
	public static int cameraY;

	public static void loadLevel(byte[] data, int length) {
		Actor[] actors = new Actor[length / RECORD_SIZE];
		for (int i = 0; i < actors.length; i++) {
			actors[i] = new Actor();
			actors[i].load(data, i * RECORD_SIZE);
		}
		layers[GameScreen.levelIndex] = actors;
	}

	// Writes the current level's actors back into its levelData, so opened gates, removed blocks
	// and dead enemies stay so when the level loads again. The four player-side actors are written
	// only when withPlayers is set.
	public static void commitState(boolean withPlayers) {
		Actor[] actors = layers[GameScreen.levelIndex];
		for (int i = withPlayers ? 0 : 4; i < actors.length; i++) {
			actors[i].save(GameScreen.levelData[GameScreen.levelIndex], i * RECORD_SIZE);
		}
	}

	public static void clearLevel() {
		Actor[] actors = layers[GameScreen.levelIndex];
		for (int i = 0; i < actors.length; i++) {
			actors[i].reset();
		}
		cameraX = 0;
		cameraY = 0;
		shakeTimer = 0;
	}

	public void reloadLevel() {
		Actor[] actors = layers[GameScreen.levelIndex];
		for (int i = 0; i < actors.length; i++) {
			actors[i].load(GameScreen.levelData[GameScreen.levelIndex], i * RECORD_SIZE);
		}
	}

	/**
	 * Updates every actor, then moves the camera onto the controlled actor: centred across, and
	 * down by its lookOffset, kept inside the map and jolted while shakeTimer counts down.
	 * Reaching the map's last column ends the level: the next one loads with its story, and after
	 * the last level the ending shows.
	 */
	public void updateSprites() {
		Actor[] actors = layers[GameScreen.levelIndex];
		for (int i = 0; i < actors.length; i++) {
			actors[i].update();
		}
		Actor controlled = actors[GameScreen.controlledIndex];
		int x = (controlled.posX >> 8) - 120;
		int y = (controlled.posY >> 8) + controlled.lookOffset - 160;
		if (shakeTimer > 0) {
			y += (shakeTimer & 1) == 0 ? 4 : -4;
			shakeTimer--;
		}
		cameraX = Math.max(0, Math.min(x, GameScreen.mapWidth * GameScreen.tileWidth - 240));
		cameraY = Math.max(0, Math.min(y, GameScreen.mapHeight * GameScreen.tileHeight - 320));
		if ((controlled.posX >> 8) / GameScreen.tileWidth >= GameScreen.mapWidth - 1 && GameScreen.screenState == 7) {
			if (GameScreen.levelIndex == layers.length - 1) {
				GameScreen.gameOver = true;
				return;
			}
			GameScreen.levelIndex++;
			GameScreen.subState = 0;
			GameScreen.screenState = 2;
		}
	}

	public static void drawAll() {
		Actor[] actors = layers[GameScreen.levelIndex];
		for (int i = 0; i < actors.length; i++) {
			if (actors[i].flags[3]) {
				actors[i].render(cameraX, cameraY);
			}
		}
	}

	// The first active actor of the current level, other than target, whose body box touches
	// target's box.
	public static Actor findAttacker(Actor target) {
		Actor[] actors = layers[GameScreen.levelIndex];
		for (int i = 0; i < actors.length; i++) {
			Actor a = actors[i];
			if (a != target && a.flags[3] && target.overlapsWith(a)) {
				return a;
			}
		}
		return null;
	}

	// Whether the controlled actor or the man's shot is active and touches trigger.
	public static boolean touchesPickup(Actor trigger) {
		Actor[] actors = layers[GameScreen.levelIndex];
		Actor controlled = actors[GameScreen.controlledIndex];
		Actor shot = actors[3];
		return controlled.flags[3] && trigger.overlapsAt(controlled) || shot.flags[3] && trigger.overlapsAt(shot);
	}
}
