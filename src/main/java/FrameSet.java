import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One actor kind's animations, read from /a.bin. After the file's 16-bit count of sets, each set
 * is, big-endian:
 * <pre>
 * byte   image: 0 robot, 1 man, 2 metalman, 3 misc, 4 impact
 * short  frame count F, then F frames of 16 bytes:
 *          short clipX, short clipY, byte width, byte height  (the clip on the image)
 *          byte dx, byte dy        (clip's top-left from the actor's position when not flipped)
 *          8 bytes                 (hit box l, t, r, b, then body box l, t, r, b)
 * byte   state count S, then S states:
 *          byte cell count C, then C cells of byte frame id, byte ticks shown
 *          4 shorts                (velX, velY, accelX, accelY, 1/256 px)
 * </pre>
 */
public final class FrameSet {
	private int image;
	private short[] clips;       // 4 per frame: clipX, clipY, width, height
	private byte[] anchors;      // 2 per frame: dx, dy
	public byte[] offsets;       // 8 per frame: hit box, then body (attack) box
	public int[] cellCounts;
	private byte[][] cells;      // per state: frame id, ticks, frame id, ticks...
	public int[] motions;        // 4 per state: velX, velY, accelX, accelY

	public int read(InputStream stream) {
		image = GameScreen.readByte(stream);
		int frameCount = GameScreen.readShort(stream);
		clips = new short[frameCount * 4];
		anchors = new byte[frameCount * 2];
		offsets = new byte[frameCount * 8];
		for (int f = 0; f < frameCount; f++) {
			clips[f * 4] = (short) GameScreen.readShort(stream);
			clips[f * 4 + 1] = (short) GameScreen.readShort(stream);
			clips[f * 4 + 2] = (short) GameScreen.readByte(stream);
			clips[f * 4 + 3] = (short) GameScreen.readByte(stream);
			GameScreen.readInto(stream, anchors, f * 2, 2);
			GameScreen.readInto(stream, offsets, f * 8, 8);
		}
		int stateCount = GameScreen.readByte(stream);
		int length = 4 + frameCount * 16;
		cellCounts = new int[stateCount];
		cells = new byte[stateCount][];
		motions = new int[stateCount * 4];
		for (int s = 0; s < stateCount; s++) {
			cellCounts[s] = GameScreen.readByte(stream);
			cells[s] = new byte[cellCounts[s] * 2];
			GameScreen.readInto(stream, cells[s], 0, cells[s].length);
			for (int i = 0; i < 4; i++) {
				motions[s * 4 + i] = (short) GameScreen.readShort(stream);
			}
			length += 1 + cells[s].length + 8;
		}
		return length;
	}

	public int getCellFrame(int state, int index) {
		return cells[state][index * 2];
	}

	public int getCellTicks(int state, int index) {
		return cells[state][index * 2 + 1];
	}

	// Draws the frame's clip for an actor at screen position (x, y), mirrored about x when flipX
	// and about y when flipY. Frame -1 draws nothing.
	public void drawFrame(int x, int y, boolean flipX, boolean flipY, int frame) {
		Image img = imageFor(image);
		if (frame == -1 || img == null) {
			return;
		}
		int w = clips[frame * 4 + 2];
		int h = clips[frame * 4 + 3];
		int dx = anchors[frame * 2];
		int dy = anchors[frame * 2 + 1];
		int transform = Sprite.TRANS_NONE;
		if (flipX) {
			dx = -dx - w;
			transform = Sprite.TRANS_MIRROR;
		}
		if (flipY) {
			dy = -dy - h;
			transform ^= Sprite.TRANS_MIRROR_ROT180;
		}
		GameScreen.gfx.setClip(0, 0, 240, 320);
		GameScreen.gfx.drawRegion(img, clips[frame * 4], clips[frame * 4 + 1], w, h, transform, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
	}

	private static Image imageFor(int id) {
		switch (id) {
			case 0:
				return GameScreen.robotImage;
			case 1:
				return GameScreen.manImage;
			case 2:
				return GameScreen.metalmanImage;
			case 3:
				return GameScreen.miscImage;
			default:
				return GameScreen.impactImage;
		}
	}
}
