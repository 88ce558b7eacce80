// 游戏中所有动态对象（玩家、敌人、拾取物等）
public final class Actor {
	// 动画和渲染相关
	public FrameSet animation;  // 动画帧集合，包括帧数据、碰撞偏移等

// 角色位置和运动相关（固定点坐标系统，8位小数）
	public int posX, posY;  // 角色在世界坐标系中的位置（需要右移8位得到像素坐标）
	/**
	 * Velocities use the same 8-bit fixed point as the position. update() applies acceleration
	 * after move() has used the old velocity, then clamps velY to 4096, which is 16 pixels per
	 * update.
	 */
	public int velX, velY;  // 角色的速度
	public int accelX, accelY;  // 角色的加速度

// 状态标志位（boolean数组）
// flags[0]: 左右翻转标志（true=向左，false=向右）
// flags[1]: 上下翻转标志
// flags[3]: 角色是否激活
	public boolean[] flags;

// 碰撞检测相关
	public int[] hitBox;  // 碰撞盒边界 [left, top, right, bottom]（相对于角色位置的偏移量）

// 动画状态
	public int frame;      // 当前显示的帧ID
	/**
	 * A negative value freezes the animation: advanceFrame returns -1 without counting ticks.
	 * stopAnimation(true) sets it to -1.
	 */
	public byte frameTick;    // 当前帧的已显示时间Tick数
	public int state = 1;      // 角色当前状态ID（对应FrameSet的不同动画状态）
	/**
	 * Target state remembered while state 8 plays. updateRobot switches to it when that animation
	 * ends.
	 */
	public int nextState;  // 切换模式后要进入的状态
	public int frameIndex; // 当前帧的索引（在状态中的索引）
	/**
	 * Chooses the per-kind routine in update() and indexes Level.frames in load().
	 */
	public int kind;       // 角色类型
	public boolean animEnded; // 动画是否已结束

// 输入和意识状态
	public boolean showEnergy; // 是否显示能量条
	/**
	 * Grows by 27 on each update that inFrameWindow finds inside its cell window and drops to 0
	 * outside it. Three updates in the window give 81.
	 */
	public int energy;        // 能量条数值

	/**
	 * setState resets this to 0. updateMan counts it only while state is 0, so state 12 starts
	 * after 91 unbroken updates in state 0.
	 */
	public int idleTime;      // 处于Idle状态的时间帧数
	/**
	 * Counts consecutive updates with a move key held. A run only starts when it exceeds 2, so the
	 * third held update starts it.
	 */
	public int stallCount;    // 连续按住方向键的计数器
	public boolean holdLastFrame; // 动画播完后是否停在最后一帧

// 分层和联动相关
	public Actor platform;    // 玩家当前站立的平台对象
	/**
	 * Four indexes into Level.layers[levelIndex]. updateTrigger visits all four, and a 0 entry
	 * addresses layer slot 0.
	 */
	public byte[] linked;    // 连接的其他角色ID列表

// 碰撞记录
	public byte wallLeft;    // 左边是否撞到墙
	public byte wallUp;      // 上边是否撞到墙
	public byte wallRight;   // 右边是否撞到墙
	public byte wallDown;    // 下边是否撞到墙

// 受伤和状态相关
	public int hitPoints;    // 剩余可承受的攻击次数
	/**
	 * update() lowers this by one per call. While it is non-zero, onEvent ignores attack events.
	 */
	public int invulnTimer;  // 无敌激活帧数（受伤后的无敌时间）

	/**
	 * Signed speed handed on through transferPartner and applyFacingX; a negative value goes with
	 * facing left. setFlip negates it.
	 */
	public int runSpeed = 44;
	/**
	 * Set per state (-102, -34, 17, 25, 34) and never read in this class.
	 */
	public int lookOffset = -34;

	/**
	 * Second box, filled by computeBodyBox from bytes 4..7 of the frame's offset record.
	 * overlapsWith tests it against the other actor's hitBox.
	 */
	public int bodyBox[];    // 另一个碰撞盒（用于被攻击判定）

	public int hostage;
	public boolean enabled = false;

	public long timestamp;
	public long lastTimestamp;
	public int pressIndex;
	/**
	 * Margins that entryMargin returns, chosen by pressIndex after clamping it to 0..3.
	 */
	public final byte[] pressPattern = {12, 13, 9, 1};

	/**
	 * Added to this actor's x only in collidesWith.
	 */
	public int offsetX = 0;

	/**
	 * The four-element arrays are allocated once here. reset() clears them in place, so the same
	 * arrays are reused.
	 */
	public Actor() {
		flags = new boolean[4];
		hitBox = new int[4];
		linked = new byte[4];
		bodyBox = new int[4];
	}

	/**
	 * Returns most fields to zero. hitPoints, energy, runSpeed, lookOffset, the wall fields,
	 * platform and offsetX keep their values. pressIndex becomes -1, which entryMargin treats as
	 * unset.
	 */
	public final void reset() {
		animation = null;
		posX = 0;
		posY = 0;
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
		stallCount = 0;
		for (int i = 0; i < 4; i++) {
			flags[i] = false;
			hitBox[i] = 0;
			linked[i] = 0;
			bodyBox[i] = 0;
		}
		frame = 0;
		frameTick = 0;
		state = 0;
		nextState = 0;
		frameIndex = 0;
		kind = 0;
		showEnergy = false;
		timestamp = 0L;
		lastTimestamp = 0L;
		pressIndex = -1;
		idleTime = 0;
		holdLastFrame = false;
		animEnded = false;
		invulnTimer = 0;
	}

	/**
	 * Record layout from offset: kind, state, flag bits, link count, link offset, then x and y as
	 * two-byte values. kind also picks the FrameSet, which setState needs at the end to load the
	 * first cell and the motion values.
	 */
	public final void load(byte[] data, int offset) {
		kind = data[offset++];
		animation = Level.frames[kind];

		state = data[offset++];

		byte flagByte = data[offset++]; // 读取标志位字节

		flags[0] = (flagByte & 1) != 0; // 最低位作为布尔值
		flags[1] = (flagByte & 2) != 0; // 第二位作为布尔值
		flags[2] = (flagByte & 4) != 0; // 第三位作为布尔值
		flags[3] = (flagByte & 8) != 0; // 第四位作为布尔值

		byte linkCount = data[offset++]; // 关联角色数量
		byte linkOffset = data[offset++]; // 关联ID列表偏移量

		// Shifting left 8 turns whole pixels into fixed point, so x 100 becomes 25600.
		posX = GameScreen.readUnsignedShort(data, offset) << 8;
		offset += 2;
		posY = GameScreen.readUnsignedShort(data, offset) << 8;
		hitPoints = 4;

		// 联动相关
		if (linkCount > 0) {
			for (int k = 0; k < 4; k++) {
				linked[k] = 0;
			}
			System.arraycopy(GameScreen.linkedIds[GameScreen.levelIndex], linkOffset, linked, 0, linkCount);
		}

		setState(state, 1);
	}

	/**
	 * Writes only the state byte (offset+1) and the flag byte (offset+2) of the layout load()
	 * reads. For kind 6 in state 2, or kind 5 above state 2, the state is stored and flags[3] is
	 * cleared first, so the saved flag byte marks that actor inactive.
	 */
	public final void save(byte[] data, int offset) {
		offset++;
		if (kind == 6 ? state == 2 : kind == 5 && state > 2) {
			flags[3] = false;
			data[offset] = (byte) state;
		}
		offset++;
		// Packs the flags into the same bits load() tests: flags[0] and flags[3] set give 1 + 8 =
		// 9.
		byte savedFlags = 0;
		if (flags[0]) {
			savedFlags = 1;
		}
		if (flags[1]) {
			savedFlags += 2;
		}
		if (flags[2]) {
			savedFlags += 4;
		}
		if (flags[3]) {
			savedFlags += 8;
		}
		data[offset] = savedFlags;
	}

	/**
	 * The camera offset is subtracted from the pixel position. The animation only advances here,
	 * and only while screenState is 7, so animation timing is tied to rendering rather than to
	 * update().
	 */
	public final void render(int cx, int cy) {
		int cx2 = (posX >> 8) - cx;
		int cy2 = (posY >> 8) - cy;
		if (showEnergy) {
			GameScreen.drawStatusEnergy(cx2, cy2, energy);
		}
		animation.drawFrame(cx2, cy2, flags[0], flags[1], frame);
		if (GameScreen.screenState == 7) {
			advanceFrame(false);
		}
	}

	/**
	 * Counts ticks on the current cell and steps to the next cell once getCellTicks is reached.
	 * With a 3-tick cell, the calls with tick 1 and 2 keep the frame and the third advances it.
	 * forceNext skips the count. Past the last cell it wraps to 0, or holds when holdLastFrame is
	 * set, and raises animEnded.
	 */
	private int advanceFrame(boolean forceNext) {
		if (frame == -1) {
			return -1;
		}
		// A negative frameTick (set by stopAnimation(true)) freezes the animation. frame -1 (state -1)
		// stops both animation and update.
		if (frameTick < 0) {
			return -1;
		}
		if (!forceNext) {
			frameTick++;
			if (frameTick < animation.getCellTicks(state, frameIndex)) {
				return frame;
			}
		}
		frameIndex++;
		if (frameIndex >= animation.cellCounts[state]) {
			// With holdLastFrame set, the animation holds on its last frame instead of looping, but
			// animEnded is still raised.
			frameIndex = holdLastFrame ? frameIndex - 1 : 0;
			animEnded = true;
		}
		frame = animation.getCellFrame(state, frameIndex);
		frameTick = 0;
		return frame;
	}

	/**
	 * Attack state for each robot mode: mode 0 gives 0, mode 1 gives 5, any other mode gives 12.
	 */
	private static int fireStateFor(int mode) {
		if (mode == 0) {
			return 0;
		}
		if (mode == 1) {
			return 5;
		}
		return 12;
	}

	/**
	 * Hands activity from this actor to dst at the given position and speed. A null dst returns
	 * before the banner starts and leaves both actors unchanged.
	 */
	private void transferPartner(Actor dst, int dstState, int dstX, int dstY, int dstSpeed) {
		if (dst == null) {
			return;
		}
		GameScreen.startBanner();
		flags[3] = false;
		dst.flags[3] = true;
		dst.flags[0] = flags[0];
		// Facing is copied before setState, so the motion values that setState loads are mirrored
		// for the right direction.
		dst.setState(dstState, 1);
		dst.posX = dstX;
		dst.posY = dstY;
		dst.runSpeed = dstSpeed;
	}

	/**
	 * True in the last margin cells. With 10 cells and a margin of 3, that is frameIndex 7 and
	 * above.
	 */
	private boolean isAnimLast(int margin) {
		return frameIndex >= animation.cellCounts[state] - margin;
	}

	/**
	 * Returns the state that follows a mode-change animation. Mode 0 also sets pressIndex to -1.
	 */
	private int modeChangeStateFor(int mode) {
		if (mode == 0) {
			pressIndex = -1;
			return 1;
		}
		if (mode == 1) {
			return 14;
		}
		return 4;
	}

	/**
	 * Inclusive window on frameIndex. It also updates energy, so callers should call it once per
	 * update.
	 */
	private boolean inFrameWindow(int lo, int hi) {
		if (frameIndex < lo || frameIndex > hi) {
			energy = 0;
			return false;
		}
		energy += 27;
		return true;
	}

	// 根据按住的方向键设置朝向和速度，然后切换状态
	private void applyFacingX(int newState, int speed) {
		// Mask 0x1010 is left and 0x2040 is right; they are the same bits isLeftPressed and
		// isMoveKey use. When both are held, left wins.
		if ((GameScreen.keyState & 0x1010) != 0) {
			flags[0] = true;
			runSpeed = -speed;
		} else if ((GameScreen.keyState & 0x2040) != 0) {
			runSpeed = speed;
			flags[0] = false;
		}
		stallCount = 0;
		setState(newState, 1);
	}

	/**
	 * Moves posX straight away (512 is 2 pixels) as well as setting runSpeed.
	 */
	private void steerAirborne(boolean facing, int offset, int speed) {
		flags[0] = facing;
		posX += offset;
		runSpeed = speed;
	}

	/**
	 * Input is handled first. Bits 2 and 8 of keysPressed cycle robotMode backward or forward,
	 * wrapping across 0..2. Fire starts the current mode's attack, or a mode-change animation if
	 * the mode differs from lastRobotMode. The state machine then runs on the resulting state.
	 */
	private void updateRobot() {
		int mode = GameScreen.robotMode;
		int lastMode = GameScreen.lastRobotMode;
		int pressed = GameScreen.keysPressed;
		if (pressed != 0) {
			int prevKey = pressed & 2;
			int nextKey = pressed & 8;
			if (prevKey == 0 && nextKey == 0) {
				if (isFirePressed() && state != 13 && state != 0 && state != 5 && state != 17) {
					// When the mode has changed, state 11 goes through state 8, which switches to
					// nextState when its animation ends.
					if (mode == lastMode) {
						state = fireStateFor(mode);
					} else {
						GameScreen.lastRobotMode = GameScreen.robotMode;
						nextState = modeChangeStateFor(GameScreen.robotMode);
						if (state == 11) {
							state = 8;
						} else {
							state = nextState;
						}
					}
					setState(state, 1);
				}
			} else if (nextKey != 0) {
				mode++;
				// Wraps forward: mode 2 becomes 3 % 3 = 0.
				GameScreen.selectedItem = GameScreen.robotMode = mode % 3;
			} else {
				// Wraps backward: 0 becomes 2.
				if (--mode < 0) {
					mode = 2;
				}
				GameScreen.robotMode = mode;
				GameScreen.selectedItem = mode;
			}
		}
		switch (state) {
			case 0://人物入场
				// The entry animation ends entryMargin cells before its last cell.
				if (isAnimLast(entryMargin())) {
					setState(1, 1);
					resetKeyTimer();
				}
				return;
			case 1:
			case 14: {
				int idleState = 1;
				if (state == 14) {
					idleState = 7;
				}
				// wallDown is 3 only when move() found solid ground under the box. Without it the
				// actor falls into state 17, which lands into state 18.
				if (wallDown != 3) {
					setState(17, 1);
					return;
				}
				// A held move key runs only from state 1. State 14 can turn but never runs.
				if (isMoveKey(true) && state == 1) {
					if (++stallCount > 2) {
						applyFacingX(2, 44);
						return;
					}
				} else {
					stallCount = 0;
				}
				// Note the inverted argument: isMoveKey(false) reads keysPressed. A fresh press
				// therefore only turns the actor and restarts the idle state.
				if (isMoveKey(false)) {
					setFlip(isLeftPressed());
					setState(idleState, 1);
					return;
				}
				if (state == 1) {
					if (isSpecialPressed()) {
						setState(15, 1);
						return;
					}
					if (isUpKey(true)) {
						setState(6, 1);
						return;
					}
					// Reads the held keys, so the downward look lasts while the key is down and
					// falls back to -34 once it is released.
					if (isDownKey(false)) {
						lookOffset = 34;
						return;
					}
					lookOffset = -34;
				}
				return;
			}
			case 2:
			case 7: {
				int idleState = 16;
				if (state == 7) {
					idleState = 14;
				}
				if (!isMoveKey(true)) {
					setState(idleState, 1);
					return;
				}
				if (wallDown != 3) {
					setState(17, 1);
					return;
				}
				// On the last run cell the index is set back to 1, so the next advance shows cell
				// 2. With 6 cells, the loop then repeats cells 2..5.
				if (isAnimLast(1) && state == 2) {
					frameIndex = 1;
				}
				return;
			}
			case 3:
				if (animEnded) {
					setState(1, 1);
				}
				return;
			case 4:
			case 5:
			case 6:
			case 8:
			case 10:
			case 12:
			case 16:
				// These effects fire on every update of the state. Sound 2 and the shake happen
				// while frameIndex is 2.
				if (state == 10) {
					spawnEffect(1);
				} else if (state == 5 && frameIndex == 2) {
					GameScreen.playSound(2);
					Level.shakeTimer = 8;
				} else if (state == 12) {
					GameScreen.playSound(1);
				}
				// Transitions on animation end: 4 and 12 go to 11, 5 to 14, 6 to 13, 8 to
				// nextState, and the rest to 1.
				if (animEnded) {
					int next;
					switch (state) {
						case 4:
						case 12:
							next = 11;
							// Holding fire when the animation ends restarts state 12 instead of
							// going to 11.
							if (state == 12 && isFirePressed()) {
								next = 12;
							}
							break;
						case 5:
							next = 14;
							break;
						case 6:
							next = 13;
							break;
						case 8:
							next = nextState;
							break;
						default:
							next = 1;
							break;
					}
					setState(next, 1);
				}
				return;
			case 13:
				if (wallDown != 3) {
					// In the air the actor steers each update. Pressing up flips accelY and sets
					// velY to -1536, rising 6 pixels per update. Otherwise accelY is forced
					// positive.
					if ((GameScreen.keyState & 0x1010) != 0) {
						steerAirborne(true, -512, -44);
					} else if ((GameScreen.keyState & 0x2040) != 0) {
						steerAirborne(false, 512, 44);
					}
					if (isUpKey(true)) {
						accelY = -accelY;
						velY = -1536;
						return;
					}
					accelY = Math.abs(accelY);
					return;
				}
				setState(1, 1);
				return;
			case 15:
				if (animEnded) {
					// Control passes to layer slot 1 in state 7 at this position with speed 0.
					transferPartner(Level.layers[GameScreen.levelIndex][1], 7, posX, posY, 0);
					return;
				}
				// The energy bar shows only during cells 3..5.
				showEnergy = inFrameWindow(3, 5);
				return;
			case 17:
				if (wallDown == 3) {
					lookOffset = 25;
					setState(18, 1);
				}
				return;
			case 18:
				if (animEnded) {
					setState(1, 1);
				}
				return;
			case 19:
				if (animEnded) {
					setState(9, 1);
				}
				return;
			default:
				return;
		}
	}

	/**
	 * Always returns true. The state machine mirrors updateRobot, with its own state numbers.
	 */
	private boolean updateMan() {
		switch (state) {
			case 0:
			case 12:
				lookOffset = isUpKey(false) ? -102 : -34;
				if (state == 12 && animEnded) {
					setState(0, 1);
					break;
				}
				// State 12 is entered only from state 0. It returns to 0 when its animation ends.
				if (idleTime > 90 && state != 12) {
					setState(12, 1);
					break;
				}
				if (wallDown != 3) {
					setState(9, 1);
					break;
				}
				if (isMoveKey(true)) {
					if (++stallCount > 2) {
						// Speed 0 makes the sign that applyFacingX applies to runSpeed
						// meaningless; only the facing changes.
						applyFacingX(1, 0);
						break;
					}
				} else {
					stallCount = 0;
				}
				if (isMoveKey(false)) {
					setFlip(isLeftPressed());
					setState(0, 1);
					break;
				}
				// A fresh press of down gives runSpeed 66 in the facing direction and state 2,
				// which ends in state 5.
				if (isDownKey(true)) {
					runSpeed = flags[0] ? -66 : 66;
					setState(2, 1);
					break;
				}
				if (isSpecialPressed()) {
					setState(6, 1);
					break;
				}
				if (isFirePressed()) {
					setState(11, 1);
				}
				break;
			case 1:
			case 4:
				if (wallDown != 3) {
					setState(9, 1);
					break;
				}
				if (!isMoveKey(true)) {
					int next = 0;
					if (state == 4) {
						next = 5;
					}
					setState(next, 1);
					break;
				}
				// Re-aims velX toward the pressed side without changing facing or the hit box.
				if (isMoveKey(false) && state == 4) {
					setVelocityDirection(isLeftPressed());
				}
				break;
			case 2:
			case 3:
			case 7: {
				int idleState = 0;
				if (state == 7) {
					spawnEffect(1);
				}
				if (state == 2) {
					idleState = 5;
				}
				if (animEnded) {
					setState(idleState, 1);
				}
				break;
			}
			case 5:
				// Leaving state 5 with up requires no wall within 12 pixels on either side, as
				// checked by isWallAhead.
				if (isUpKey(true) && !isWallAhead(-1, false) && !isWallAhead(1, false)) {
					runSpeed = 0;
					setState(3, 1);
					break;
				}
				if (isMoveKey(false)) {
					setState(4, 1);
					setVelocityDirection(isLeftPressed());
				}
				break;
			case 6:
				if (animEnded) {
					int speed = flags[0] ? -44 : 44;
					// Control passes to layer slot 0 in state 10, with speed 44 toward this
					// actor's facing.
					transferPartner(Level.layers[GameScreen.levelIndex][0], 10, posX, posY, speed);
					break;
				}
				showEnergy = inFrameWindow(6, 8);
				break;
			case 8:
			case 10:
				if (animEnded) {
					setState(0, 1);
				}
				break;
			case 9:
				if (wallDown == 3) {
					lookOffset = 17;
					setState(10, 1);
				}
				break;
			case 11:
				if (animEnded) {
					// Activates layer slot 3 if it is idle, placing it 32 pixels ahead and 40
					// pixels above. setFlip runs before setState, so its motion values are
					// mirrored correctly.
					Actor link = Level.layers[GameScreen.levelIndex][3];
					if (link != null && !link.flags[3]) {
						link.flags[3] = true;
						link.setFlip(flags[0]);
						link.posX = posX + (flags[0] ? -32 * 256 : 32 * 256);
						link.posY = posY - 40 * 256;
						link.setState(0, 1);
					}
					setState(0, 1);
				}
				break;
			case 13:
				if (animEnded) {
					setState(5, 1);
				}
				break;
			default:
				break;
		}
		if (state == 0) {
			idleTime++;
		}
		return true;
	}

	/**
	 * In state 1, contact gives the controlled actor one attack event and 12 updates of
	 * protection. In state 2 the actor deactivates when its animation ends.
	 */
	private void updateGate() {
		int c = GameScreen.levelIndex;
		switch (state) {
			case 0:
				return;
			case 1:
				if (Level.layers[c][GameScreen.controlledIndex].overlapsWith(this) && Level.layers[c][GameScreen.controlledIndex].invulnTimer == 0) {
					Level.layers[c][GameScreen.controlledIndex].onEvent(3, this);
					// This overwrites the 3 or 15 that onEvent may have just set.
					Level.layers[c][GameScreen.controlledIndex].invulnTimer = 12;
					return;
				}
				break;
			case 2:
				if (animEnded) {
					flags[3] = false;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * True when the controlled actor is within 240 pixels horizontally and 320 pixels vertically.
	 * update() skips kind-2 actors outside this area.
	 */
	private static boolean isNearby(Actor a) {
		Actor controlled = Level.layers[GameScreen.levelIndex][GameScreen.controlledIndex];
		int dx = Math.abs(controlled.posX - a.posX) >> 8;
		int dy = Math.abs(controlled.posY - a.posY) >> 8;
		return dx >= 0 && dx <= 240 && dy >= 0 && dy <= 320;
	}

	/**
	 * Returns false without doing anything when the actor is inactive, its frame is -1, or it is
	 * kind 2 and out of range. Otherwise the order is: timer, tile movement for kinds 0, 1, 2 and
	 * 9, velocity integration, then per-kind logic that reads the wall results move() just
	 * produced.
	 */
	public final boolean update() {
		if (!flags[3]) {
			return false;
		}
		if (frame == -1) {
			return false;
		}
		if (kind == 2 && !isNearby(this)) {
			return false;
		}
		if (invulnTimer > 0) {
			invulnTimer--;
		}
		switch (kind) {
			case 0:
			case 1:
			case 2:
			case 9:
				move(false);
				break;
			default:
				break;
		}
		velX += accelX;
		velY += accelY;
		if (velY > 4096) {
			velY = 4096;
		}
		switch (kind) {
			case 0:
				updateRobot();
				break;
			case 1:
				updateMan();
				break;
			case 2:
				updateEnemy();
				break;
			case 3:
				updateEffect();
				break;
			case 5:
				updateBlock();
				break;
			case 6:
				updateGate();
				break;
			case 7:
				updateTrigger();
				break;
			case 8:
				updatePlatform();
				break;
			case 9:
				updateProjectile();
				break;
			default:
				break;
		}

		return true;
	}

	/**
	 * Uses the single shared actor in layer slot 2 and does nothing while it is active. Index 1
	 * fires only in the caller's last 3 cells and plays effect state 0; index 2 plays state 1.
	 * Both place it 32 pixels above this actor.
	 */
	private void spawnEffect(int index) {
		Actor effect = Level.layers[GameScreen.levelIndex][2];
		if (index == 1) {
			if (effect.flags[3] || frameIndex < animation.cellCounts[state] - 3) {
				return;
			}
			effect.flags[3] = true;
			effect.posX = posX;
			effect.posY = posY - 32 * 256;
			effect.setState(0, 1);
		} else if (index == 2) {
			if (effect.flags[3]) {
				return;
			}
			effect.flags[3] = true;
			effect.posX = posX;
			effect.posY = posY - 32 * 256;
			effect.setState(1, 1);
		}
	}

	/**
	 * Both effect states deactivate the actor when their animation ends.
	 */
	private void updateEffect() {
		switch (state) {
			case 0:
				if (animEnded) {
					flags[3] = false;
				}
				break;
			case 1:
				if (animEnded) {
					flags[3] = false;
				}
				break;
			default:
				break;
		}
	}

	// 检查左右方向的墙，撞墙时把角色推回墙外
	private boolean checkWall(int dir, boolean touch) {
		int x = posX >> 8;
		if (dir == -1) {
			x += hitBox[0];
			if (touch) {
				x--;
			}
		} else if (dir == 1) {
			x += hitBox[2];
			if (touch) {
				x++;
			}
		}
		// Negative x maps to column -1, because integer division would round -3/16 to column 0.
		int col = x < 0 ? -1 : x / GameScreen.tileWidth;
		// The +1 skips a tile row that holds only the box's topmost pixel.
		int top = ((posY >> 8) + hitBox[1] + 1) / GameScreen.tileHeight;
		int bottom = ((posY >> 8) + hitBox[3]) / GameScreen.tileHeight;
		byte tile = 0;
		for (int row = bottom; row >= top; row--) {
			tile = GameScreen.tileAt(col, row);
			if (tile != 3) {
				continue;
			}
			if (row != top && GameScreen.tileAt(col, row - 1) == 3) {
				tile = 4;
			}
			if (dir != -1 && (dir != 0 || !flags[0])) {
				posX = (col * GameScreen.tileWidth - 1 - hitBox[2]) << 8;
			} else {
				posX = ((col + 1) * GameScreen.tileWidth - hitBox[0]) << 8;
			}
			touch = true;
			break;
		}
		// When no solid tile was found, tile holds the last value read (the top row's), or 0 if no
		// row was scanned.
		if (touch) {
			if (dir == -1) {
				wallLeft = tile;
			} else if (dir == 1) {
				wallRight = tile;
			}
		}
		return tile == 3 || tile == 4;
	}

	// 只检查前方是否有墙，不修正位置
	private boolean isWallAhead(int dir, boolean touch) {
		int x = posX >> 8;
		if (dir == -1) {
			x -= 12;
			if (touch) {
				x--;
			}
		} else if (dir == 1) {
			x += 12;
			if (touch) {
				x++;
			}
		}
		int col = x < 0 ? -1 : x / GameScreen.tileWidth;
		int top = ((posY >> 8) - 66 + 1) / GameScreen.tileHeight;
		int bottom = ((posY >> 8) - 5) / GameScreen.tileHeight;
		byte tile = 0;
		for (int row = bottom; row >= top; row--) {
			tile = GameScreen.tileAt(col, row);
			if (tile != 3) {
				continue;
			}
			if (row != top && GameScreen.tileAt(col, row - 1) == 3) {
				tile = 4;
			}
			break;
		}
		return tile == 3 || tile == 4;
	}

	// 检查上下方向的地面/天花板，碰到时把角色推回
	private boolean checkFloor(int dir, boolean touch) {
		int left = ((posX >> 8) + hitBox[0]) / GameScreen.tileWidth;
		int right = ((posX >> 8) + hitBox[2]) / GameScreen.tileWidth;
		int y = posY >> 8;
		int edge;
		if (dir == -1) {
			edge = y + hitBox[1];
			if (touch) {
				edge--;
			}
		} else {
			edge = y + hitBox[3];
			if (touch) {
				edge++;
			}
		}
		int row = edge / GameScreen.tileHeight;
		byte tile = 0;
		for (int col = left; col <= right; col++) {
			tile = GameScreen.walkableTileAt(col, row);
			if (tile != 3) {
				continue;
			}
			if (dir == -1) {
				posY = ((row + 1) * GameScreen.tileHeight - hitBox[1]) << 8;
			} else {
				posY = (row * GameScreen.tileHeight - 1 - hitBox[3]) << 8;
			}
			touch = true;
			break;
		}
		if (touch) {
			if (dir == -1) {
				wallUp = tile;
			} else {
				wallDown = tile;
			}
		}
		return tile == 3;
	}

	// 按速度分步移动并处理与地图的碰撞
	public final boolean move(boolean force) {
		if (!force && velX == 0 && velY == 0) {
			return false;
		}
		int steps = Math.max(Math.abs(velX / GameScreen.tileWidth) >> 8, Math.abs(velY / GameScreen.tileHeight) >> 8) + 1;
		int stepX = velX / steps;
		int stepY = velY / steps;
		wallLeft = -1;
		wallRight = -1;
		wallUp = -1;
		wallDown = -1;
		if (flags[0]) {
			if (checkWall(-1, false) && stepX < 0) {
				stepX = 0;
			}
			if (checkWall(1, false) && stepX > 0) {
				stepX = 0;
			}
		} else {
			if (checkWall(1, false) && stepX > 0) {
				stepX = 0;
			}
			if (checkWall(-1, false) && stepX < 0) {
				stepX = 0;
			}
		}
		for (int i = 0; i < steps; i++) {
			posX += stepX;
			// Tests the velocity, not stepX, so walls are still checked every step after stepX has
			// been zeroed.
			if (velX != 0) {
				if (checkWall(velX > 0 ? 1 : -1, false)) {
					stepX = 0;
				}
			}
			posY += stepY;
			if (velY != 0) {
				if (checkFloor(velY > 0 ? 1 : -1, false)) {
					stepY = 0;
				}
			}
		}
		// stepY is also 0 when |velY| is smaller than steps, so small vertical speeds are dropped.
		// Landing while moving down clears accelY as well.
		if (stepY == 0) {
			if (velY > 0) {
				accelY = 0;
			}
			velY = 0;
		}
		// Sides still at -1 were never hit, so the one-pixel touch probe fills them in.
		if (wallLeft == -1) {
			checkWall(-1, true);
		}
		if (wallRight == -1) {
			checkWall(1, true);
		}
		if (wallUp == -1) {
			checkFloor(-1, true);
		}
		if (wallDown == -1) {
			checkFloor(1, true);
		}
		return true;
	}

	/**
	 * Mask 0x4020 is the fire bits and is read from keysPressed only.
	 */
	private static boolean isFirePressed() {
		return (GameScreen.keysPressed & 0x4020) != 0;
	}

	/**
	 * For isDownKey and isUpKey, true reads keysPressed and false reads the held keyState.
	 */
	private static boolean isDownKey(boolean pressed) {
		int keys = pressed ? GameScreen.keysPressed : GameScreen.keyState;
		return (keys & 0x900) != 0;
	}

	private static boolean isUpKey(boolean pressed) {
		int keys = pressed ? GameScreen.keysPressed : GameScreen.keyState;
		return (keys & 0x404) != 0;
	}

	private static boolean isLeftPressed() {
		return (GameScreen.keysPressed & 0x1010) != 0;
	}

	private static boolean isSpecialPressed() {
		return (GameScreen.keysPressed & 1) != 0;
	}

	/**
	 * The argument runs the other way from isDownKey and isUpKey: true reads the held keyState and
	 * false reads keysPressed.
	 */
	private static boolean isMoveKey(boolean held) {
		int keys = held ? GameScreen.keyState : GameScreen.keysPressed;
		return (keys & 0x3050) != 0;
	}

	/**
	 * Does nothing when the facing is unchanged. Otherwise it mirrors velX, accelX and runSpeed
	 * and rebuilds the hit box, except for kind 2.
	 */
	private void setFlip(boolean left) {
		if (flags[0] == left) {
			return;
		}
		flags[0] = left;
		velX = -velX;
		accelX = -accelX;
		runSpeed = -runSpeed;
		if (kind != 2) {
			computeHitBox();
		}
	}

	private void setVelocityDirection(boolean left) {
		velX = left ? -Math.abs(velX) : Math.abs(velX);
	}

	// mode 的第0位：从动作表载入速度和加速度
	private void setState(int newState, int mode) {
		idleTime = 0;
		animEnded = false;
		state = newState;
		// State -1 sets frame to -1, which stops update() and advanceFrame and leaves an all-zero
		// hit box.
		if (state == -1) {
			frame = -1;
			frameIndex = -1;
			computeHitBox();
			return;
		}
		frameIndex = 0;
		frameTick = 0;
		frame = animation.getCellFrame(state, frameIndex);
		holdLastFrame = false;
		computeHitBox();
		if ((mode & 1) > 0) {
			velX = animation.motions[state * 4 + 0];
			if (flags[0]) {
				velX = -velX;
			}
			velY = animation.motions[state * 4 + 1];
			if (flags[1]) {
				velY = -velY;
			}
			accelX = animation.motions[state * 4 + 2];
			if (flags[0]) {
				accelX = -accelX;
			}
			accelY = animation.motions[state * 4 + 3];
			if (flags[1]) {
				accelY = -accelY;
			}
		}
	}

	/**
	 * Each frame has 8 offset bytes; the first four are left, top, right and bottom. Facing left
	 * swaps and negates the horizontal edges: left -4 and right 10 become -10 and 4.
	 */
	private int[] computeHitBox() {
		for (int i = 0; i < 4; i++) {
			hitBox[i] = 0;
		}
		byte[] offsets = animation.offsets;
		if (frame != -1 && offsets != null) {
			hitBox[1] = offsets[frame * 8 + 1];
			hitBox[3] = offsets[frame * 8 + 3];
			if (flags[0]) {
				hitBox[0] = (byte) -offsets[frame * 8 + 2];
				hitBox[2] = (byte) -offsets[frame * 8 + 0];
			} else {
				hitBox[0] = offsets[frame * 8 + 0];
				hitBox[2] = offsets[frame * 8 + 2];
			}
		}
		return hitBox;
	}

	/**
	 * With flags[0] false, the controlled actor must not be to the right; with it set, it must be
	 * strictly to the right. It must also be within 146 pixels horizontally (37376) and 10 pixels
	 * vertically (2560).
	 */
	private boolean isPlayerInRange() {
		if ((posX < Level.layers[GameScreen.levelIndex][GameScreen.controlledIndex].posX) ^ flags[0]) {
			return false;
		}
		return Math.abs(posX - Level.layers[GameScreen.levelIndex][GameScreen.controlledIndex].posX) < 37376 && isPlayerLevel();
	}

	private boolean isPlayerLevel() {
		return Math.abs(posY - Level.layers[GameScreen.levelIndex][GameScreen.controlledIndex].posY) <= 2560;
	}

	/**
	 * Contact hurts the controlled actor first, on every update. States 0..5 and 6..11 are two
	 * parallel sets; each transition uses a relative step, and checkHit adds 6 when the actor is
	 * above state 5, so an actor stays in its set. A hit returns control early.
	 */
	private void updateEnemy() {
		int c = GameScreen.levelIndex;
		Actor player = Level.layers[c][GameScreen.controlledIndex];
		if (player.overlapsWith(this)) {
			player.onEvent(3, this);
		}
		switch (state) {
			case 0:
			case 6:
				setFlip(posX < player.posX);
				clampPosition();
				if (!checkHit()) {
					setState(state + 1, 1);
					return;
				}
				break;
			case 1:
			case 7:
				clampPosition();
				if (!checkHit()) {
					setFlip(posX < player.posX);
					if (animEnded && isPlayerInRange()) {
						// The reach is 36 pixels. It becomes 80 pixels, or 120 when flags[0] is
						// set, if controlledIndex is 1, the controlled actor is in state 4 or 5
						// and both share flags[0].
						int reach = 9216;
						if (GameScreen.controlledIndex == 1 && (player.state == 4 || player.state == 5)
								&& player.flags[0] == flags[0]) {
							reach = 20480;
							if (player.flags[0]) {
								reach = 30720;
							}
						}
						if (Math.abs(posX - player.posX) <= reach) {
							setState(state + 3, 1);
							return;
						}
						setState(state + 1, 1);
						return;
					}
				}
				break;
			case 2:
			case 8:
				clampPosition();
				if (checkHit()) {
					return;
				}
				// Without floor below, the actor turns and steps 8 pixels (2048) in the new
				// direction. Walls of type 3 or 4 on the facing side also turn it.
				if (wallDown != 3) {
					setFlip(!flags[0]);
					posX += flags[0] ? 2048 : -2048;
				} else if (!flags[0]) {
					if (wallLeft == 3 || wallLeft == 4) {
						setFlip(true);
					}
				} else if (wallRight == 4 || wallRight == 3) {
					setFlip(false);
					return;
				}
				if (isPlayerInRange()) {
					int reach = 9216;
					if (GameScreen.controlledIndex == 1 && (player.state == 4 || player.state == 5) && player.flags[0] == flags[0]) {
						reach = 20480;
						if (player.flags[0]) {
							reach = 30720;
						}
					}
					if (Math.abs(posX - player.posX) <= reach) {
						setState(state - 1, 1);
						return;
					}
				}
				break;
			case 3:
			case 9:
				clampPosition();
				setFlip(posX < player.posX);
				if (animEnded) {
					setState(state - 3, 1);
					return;
				}
				break;
			case 4:
			case 10:
				clampPosition();
				checkHit();
				if (animEnded) {
					setState(state - 4, 1);
					return;
				}
				break;
			case 5:
			case 11:
				if (animEnded) {
					flags[3] = false;
				}
				break;
			default:
				break;
		}
	}

	// 检查是否被攻击，被击中时进入受伤或死亡状态
	private boolean checkHit() {
		Actor attacker = Level.findAttacker(this);
		if (attacker == null) {
			return false;
		}
		switch (attacker.kind) {
			case 0:
				hitPoints--;
				break;
			case 2:
				if (attacker.state == 6 && (attacker.posX > posX) == (attacker.velX < 0)) {
					attacker.setState(6, 1);
					hitPoints--;
					break;
				}
				return false;
			default:
				hitPoints = 0;
				break;
		}
		if (attacker.frameIndex == 10 || attacker.state == 5) {
			spawnEffect(2);
		}
		int offset = 0;
		if (state > 5) {
			offset = 6;
		}
		setState((hitPoints <= 0 ? 5 : 3) + offset, 1);
		return true;
	}

	/**
	 * While fire is pressed, pressIndex grows once per pass until two consecutive
	 * currentTimeMillis readings are equal. It is then clamped to 0..3 and chooses a pressPattern
	 * entry. -1 is read as 0.
	 */
	private int entryMargin() {
		if (isFirePressed()) {
			timestamp = System.currentTimeMillis();
			do {
				lastTimestamp = timestamp;
				pressIndex++;
				timestamp = System.currentTimeMillis();
			} while ((timestamp - lastTimestamp) > 0L);
		}
		int maxIndex = pressPattern.length - 1;
		if (pressIndex == -1) {
			pressIndex = 0;
		} else if (pressIndex > maxIndex) {
			pressIndex = maxIndex;
		}
		return pressPattern[pressIndex];
	}

	/**
	 * Sets pressIndex to 0, whereas reset() sets it to -1.
	 */
	private void resetKeyTimer() {
		timestamp = 0L;
		lastTimestamp = 0L;
		pressIndex = 0;
	}

	/**
	 * hitBox is created in the constructor, so the rebuild here runs only if the public field was
	 * set to null.
	 */
	private int[] getBox() {
		if (hitBox == null) {
			computeHitBox();
		}
		return hitBox;
	}

	// 防止玩家角色穿过自己，把玩家推到碰撞盒外
	private void clampPosition() {
		int c = GameScreen.levelIndex;
		Actor controlled = Level.layers[c][GameScreen.controlledIndex];
		if (Math.abs(posY - controlled.posY) > ((hitBox[3] - hitBox[1]) << 8)) {
			return;
		}
		System.out.println(hitBox[0]);
		System.out.println(controlled.getBox()[2]);
		if (posX > controlled.posX) {
			// This is the largest posX the controlled actor may have: with posX 100, hitBox[0] -8
			// and its right edge 6, f = 100 - 14 = 86 pixels.
			int f = posX + ((hitBox[0] - controlled.getBox()[2]) << 8);
			if (controlled.posX <= f) {
				return;
			}
			if (controlled.posX - f > (8 << 8)) {//控住的角色与其的距离》8
				f = controlled.posX - (8 * 256 + controlled.velX);
			}
			controlled.posX = f;
		} else {
			int f = posX + ((hitBox[2] - controlled.getBox()[0]) << 8);
			if (controlled.posX >= f) {
				return;
			}
			if (f - controlled.posX > (8 << 8)) {
				f = controlled.posX + (8 * 256 - controlled.velX);
			}
			controlled.posX = f;
		}
	}

	/**
	 * Compares boxes in pixels and returns true for any overlap. When moving down with a
	 * penetration no deeper than velY, the actor is lifted onto the other's top and its velocity
	 * and accelY are cleared. A 3-pixel overlap (768) at velY 1024 snaps.
	 */
	private boolean collidesWith(Actor other) {
		int x = posX + offsetX;
		int y = posY;
		x -= other.posX;
		x >>= 8;
		y -= other.posY;
		y >>= 8;
		int[] otherBox = other.getBox();
		if (x + hitBox[0] <= otherBox[2] && x + hitBox[2] >= otherBox[0] && y + hitBox[1] <= otherBox[3] && y + hitBox[3] >= otherBox[1]) {
			if (velY > 0) {
				if (y + hitBox[3] >= otherBox[1]) {
					int h = ((y + hitBox[3]) - otherBox[1]) << 8;
					if (h <= velY) {
						posY -= h;
						wallDown = 3;
						velX = 0;
						velY = 0;
						accelY = 0;
						return true;
					}
				}
			} else if (y + hitBox[3] == otherBox[1]) {
				wallDown = 3;
				return true;
			}
			return true;
		}
		return false;
	}

	/**
	 * In state 0 the actor stays still horizontally. When the controlled actor's box comes within
	 * 16 pixels of it, that actor gets event 1.
	 */
	private void updatePlatform() {
		int c = GameScreen.levelIndex;
		switch (state) {
			case 0:
				velX = 0;
				if (Level.layers[c][GameScreen.controlledIndex].boxOverlaps(posX, posY, getBox(), 16)) {
					Level.layers[c][GameScreen.controlledIndex].onEvent(1, this);
				}
				break;
			default:
				break;
		}
	}

	public final boolean overlapsWith(Actor other) {
		int[] otherBox = other.computeBodyBox();
		return boxOverlaps(other.posX, other.posY, otherBox, 0);
	}

	/**
	 * A box with equal left and right edges never overlaps, which covers the zeroed boxes left by
	 * frame -1 or missing offsets. margin widens this actor's own box on all four sides, and the
	 * edges are inclusive.
	 */
	private boolean boxOverlaps(int x, int y, int box[], int margin) {
		if (box[0] == box[2]) {
			return false;
		}
		int ownBox[] = getBox();
		x -= posX;
		x >>= 8;
		y -= posY;
		y >>= 8;
		return x + box[0] <= ownBox[2] + margin && y + box[1] <= ownBox[3] + margin && x + box[2] >= ownBox[0] - margin && y + box[3] >= ownBox[1] - margin;
	}

	/**
	 * Same test as overlapsWith, but with the other actor's hitBox instead of its bodyBox.
	 */
	public final boolean overlapsAt(Actor other) {
		return boxOverlaps(other.posX, other.posY, other.getBox(), 0);
	}

	private void updateTrigger() {
		int c = GameScreen.levelIndex;
		switch (state) {
			case 0:
				if (animEnded) {
					int n = linked.length;
					// setState changes state to 1 before the loop, so state + 3 passes 4 to linked
					// kind-5 actors.
					setState(1, 1);
					for (int i = 0; i < n; i++) {
						if (Level.layers[c][linked[i]] == null) {
							continue;
						}
						if (Level.layers[c][linked[i]].state != 2 && Level.layers[c][linked[i]].kind == 6) {
							Level.layers[c][linked[i]].setState(2, 1);
						} else if (Level.layers[c][linked[i]].state < 3 && Level.layers[c][linked[i]].kind == 5) {
							Level.layers[c][linked[i]].setState(state + 3, 1);
						}
					}
				}
				break;
			case 2:
				// In state 2 the actor waits until Level.touchesPickup reports contact, then
				// replays state 0.
				if (Level.touchesPickup(this)) {
					setState(0, 1);
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Fills bodyBox from bytes 4..7 of the frame's offset record, mirroring the horizontal edges
	 * when flags[0] is set, as computeHitBox does.
	 */
	private int[] computeBodyBox() {
		byte[] offsets = animation.offsets;
		for (int i = 0; i < 4; i++) {
			bodyBox[i] = 0;
		}
		if (frame != -1 && offsets != null) {
			bodyBox[1] = offsets[frame * 8 + 4 + 1];
			bodyBox[3] = offsets[frame * 8 + 4 + 3];
			if (offsets[frame * 8 + 4 + 2] > 0) {
				offsets[frame * 8 + 4 + 2] &= 0xff;
			}
			if (offsets[frame * 8 + 4 + 0] > 0) {
				offsets[frame * 8 + 4 + 0] &= 0xff;
			}
			if (flags[0]) {
				bodyBox[0] = -offsets[frame * 8 + 4 + 2];
				bodyBox[2] = -offsets[frame * 8 + 4 + 0];
			} else {
				bodyBox[0] = offsets[frame * 8 + 4 + 0];
				bodyBox[2] = offsets[frame * 8 + 4 + 2];
			}
		}
		return bodyBox;
	}

	/**
	 * Pushes the controlled actor out in every state. States 3..5 deactivate the actor once their
	 * animation ends.
	 */
	private void updateBlock() {
		clampPosition();
		switch (state) {
			case 0:
				return;
			case 1:
				return;
			case 2:
				return;
			case 3:
			case 4:
			case 5:
				if (animEnded) {
					flags[3] = false;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * true freezes the current cell through frameTick. false lets the animation finish and hold
	 * its last cell.
	 */
	private void stopAnimation(boolean freeze) {
		if (freeze) {
			frameTick = -1;
			return;
		}
		holdLastFrame = true;
	}

	/**
	 * Event 1 records the platform on the controlled actor and calls collidesWith on this actor,
	 * which updatePlatform makes the controlled one, so it lands on the platform. Event 3 takes 10
	 * from the shared GameScreen.health, not hitPoints. At zero or below, the actor holds its last
	 * frame and the mission fails.
	 */
	private void onEvent(int event, Actor other) {
		int c = GameScreen.levelIndex;
		switch (event) {
			case 1: // 站到平台上
				Level.layers[c][GameScreen.controlledIndex].platform = other;
				collidesWith(Level.layers[c][GameScreen.controlledIndex].platform);
				return;
			case 2:
				return;
			case 3: // 受到攻击
				if (invulnTimer != 0) {
					return;
				}
				// With controlledIndex 0, states 10, 13 and 15 take no damage. Otherwise only
				// states 0, 1, 4 and 5 take damage.
				if (GameScreen.controlledIndex == 0) {
					if (state == 13 || state == 15) {
						return;
					}
					if (state == 10) {
						return;
					}
					GameScreen.health -= 10;
					if (GameScreen.health > 0) {
						setState(3, 1);
						invulnTimer = 3;
						return;
					}
				} else {
					if (state > 1 && state != 4 && state != 5) {
						return;
					}
					GameScreen.health -= 10;
					if (GameScreen.health > 0) {
						// States 0 and 1 go to 8; states 4 and 5 go to 13.
						setState(state < 2 ? 8 : 13, 1);
						invulnTimer = 15;
						return;
					}
				}
				stopAnimation(false);
				GameScreen.failMission();
				return;
			default:
				return;
		}
	}

	/**
	 * Only a type-3 wall on either side deactivates the actor; type 4 does not.
	 */
	private void updateProjectile() {
		if (wallLeft == 3 || wallRight == 3) {
			flags[3] = false;
		}
	}
}
