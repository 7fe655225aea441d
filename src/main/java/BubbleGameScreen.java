/*
 * Runs one table's bubble-shooting round on a phone canvas: handleMessage and updateSeat take
 * server data in, update advances input and the board once per tick, and paint redraws only the
 * regions whose dirty flags are set. The state field drives everything: 0 resets on the next tick,
 * 1 plays, 2 waits after this player is out, 3 and 4 show a won or lost result, and 5 is the seat
 * and ready screen. Shots move in pixels and placeBubble snaps them to an 11x7 offset grid.
 * popMatches and markFloating then choose the cells that updateLanding clears after a short
 * animation. enter must run before setup message 144000, which must arrive before update.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class BubbleGameScreen extends BaseCanvas {
	// 结算界面文本
	private Vector messages = new Vector(5, 5); // 文本行列表
	/**
	 * Set by the setup message to 92 / GameScreen.lineHeight, the number of message lines that fit
	 * the 92-pixel-high list area of drawResult; a line height of 13 gives 7.
	 */
	private int visibleLineCount; // 可见行数
	/**
	 * Index of the first message line drawn; up and down keep it between 0 and messages.size() -
	 * visibleLineCount.
	 */
	private int scrollOffset; // 滚动偏移量
	/**
	 * Starts at 0 and rises by one per up or down press in the message list, capped at 2. A press
	 * moves scrollOffset only while the value is 0 or 2, so on a fresh screen the first press
	 * scrolls and the second does not. resetGame does not reset it.
	 */
	private byte listMode; // 列表模式

	// 声音
	private Player bombSound; // 炸弹声音

	// 图片
	private Image titleIcon; // 标题图标
	private Image chairIcon; // 椅子图标
	private Image readyIcon; // "ready"图标
	private Image pushButtonIcon; // 推按钮图标
	private Image gameOverWordIcon; // 游戏结束字样图标
	private Image gameOverTeamIcon; // 游戏结束队伍图标
	private Image gameOverNikeIcon; // 游戏结束勾选图标
	private Image meIcon; // "me"图标
	private Image arrowIcon; // 箭头图标
	private Image gameOverSelectBg; // 游戏结束选择背景图标

	private Random random; // 随机数生成器
	private byte state; // 状态（0=开始, 1=游戏中, 2=等待本局结束, 3=胜利, 4=失败, 5=结束选择）
	private byte mode; // 输入模式（0=游戏, 1=选择魔法目标, 2=选择短语）
	private boolean seatsDirty; // 重绘座位
	private boolean scoreDirty; // 重绘分数
	private boolean magicSlotsDirty; // 重绘魔法栏
	private boolean buttonsDirty; // 重绘按钮
	private boolean powerActive; // 水晶/炸弹泡泡提示是否激活
	/**
	 * Counted by updateTimers; the crystal or bomb notice ends when it passes 20.
	 */
	private byte powerTick; // 水晶/炸弹泡泡提示计时器
	/**
	 * -1 means no notice. requestRedraw resets it to -1, and while it holds 0 to 4 the chat line,
	 * the notice and the seat banners in the ticker box neither draw nor advance.
	 */
	private byte pendingPower; // 当前显示的魔法
	/**
	 * FIFO of two-character strings queued by message 144040: the caster's seat, then the magic
	 * type. updateHits plays them one at a time.
	 */
	private Vector pendingHits; // 待处理的被施放魔法
	/**
	 * Counts up to 20 while a hit plays; drawSeats shows the magic icon when hitTimer % 10 is 5 to
	 * 9, so it blinks every 5 ticks.
	 */
	private int hitTimer; // 被施放魔法计时器
	private int hitSeat; // 施放魔法的座位
	private int hitType; // 被施放的魔法类型
	private boolean hitActive; // 是否正在被施放魔法
	/**
	 * Five slots, -1 for empty. addMagic fills the first empty slot and castMagic always uses slot
	 * 0 and shifts the rest left, so the slots behave as a queue.
	 */
	private byte[] magicSlots; // 魔法栏
	private byte slotBlinkTick; // 魔法栏闪烁计时器
	private byte autoMagicTick; // 自动施放魔法计时器
	private boolean hasResult; // 是否有本局所获文本
	private boolean resultShown; // 是否显示结果列表
	private boolean resultDirty; // 重绘结果
	private byte magicUsed; // 使用魔法次数
	private byte magicReceived; // 被施放魔法次数
	private long gameTime; // 游戏开始时间，结束后为游戏秒数
	private int wins; // 赢的局数
	private int losses; // 输的局数
	private String statsText; // 统计文本
	private int selectedIndex; // 结果列表中选中的行
	/**
	 * Reset to 40, the left edge of the text clip in drawResult; it only decreases while a long
	 * line scrolls.
	 */
	private int resultScrollX; // 滚动X坐标偏移
	private int scrollDelay; // 滚动延迟
	private String resultText; // 本局获得的物品文本
	private boolean initialized; // 是否初始化

	// 座位数据
	private boolean[] seatEmpty; // 座位是否为空
	private Image[] seatBubbleIcons; // 座位图标（22x22）
	private Image[] seatIcons; // 游戏中的座位图标（18x18）
	private String[] seatNames; // 用户昵称
	private int[] seatScores; // 用户分数
	private int[] seatLastDelta; // 用户本局分数变化
	/**
	 * Team number per seat. Sprites are indexed by the value minus 1, and seats with value 0 or 1
	 * count as opponents even when the value equals the own one (see message 144020 and
	 * castMagic).
	 */
	private int[] seatColors; // 队伍
	private boolean[] seatReady; // 是否已经准备
	private int[] seatPopped; // 消除泡泡数量
	/**
	 * Seat index within this table, 0 to seatsPerTable - 1; every per-seat array here uses the
	 * same index.
	 */
	private int mySeat; // 自己的位置
	private Image[] resultSeatIcons; // 结果图标
	private String[] resultSeatTexts; // 结果文本
	private int[] resultScores; // 结果分数
	private int[] resultDeltas; // 结果分数变化
	/**
	 * Ticker texts for the other occupied seats; the own seat and empty seats hold null, which
	 * nextBanner skips.
	 */
	private String[] seatBanners; // 座位介绍文本
	private int bannerTick; // 座位介绍移动计时器
	/**
	 * Starts at 109, just right of the 88-pixel ticker box at x 20, and moves 15 px left every 10
	 * paints.
	 */
	private int bannerX; // 座位介绍X坐标偏移
	private int bannerWidth; // 座位介绍宽度
	private int bannerIndex; // 座位介绍索引

	/**
	 * Zero-based team index, clamped to 0 .. teamCount - 1 and sent as selectedTeam + 1 when
	 * getting ready.
	 */
	private int selectedTeam; // 选择的队伍
	private boolean meReady; // 自己是否已准备
	private byte pushButtonTick; // 推按钮动画计时器
	private boolean shootRequested; // 是否请求发射
	private boolean moveLeft; // 向左转动
	private boolean moveRight; // 向右转动
	private byte aimRepeatTimer; // 按住转动计时器

	// 游戏桌面
	private byte[][] board; // 游戏桌面数据
	/**
	 * Scratch marks for popMatches, in the same 11x7 shape as board; popMatches clears every cell
	 * again before it returns.
	 */
	private boolean[][] visited; // 是否已经访问
	/**
	 * Cells found cut off from row 0. They are drawn sliding down during the landing animation,
	 * and updateLanding empties them without awarding their treasure marks.
	 */
	private boolean[][] removing; // 是否被消除
	/**
	 * Penalty bubbles added by addPenaltyRows. The flag only affects drawing and is cleared when
	 * the landing animation ends.
	 */
	private boolean[][] falling; // 是否掉落
	/**
	 * Cells already reached by the current isFloating search, each stored as the string row^col;
	 * markFloating resets it before each start cell.
	 */
	private Vector searchStack; // 悬空检测已访问的格子
	/**
	 * Bubbles removed by the current shot, floating ones added by markFloating included; the total
	 * is sent to the server after each pop.
	 */
	private int popCount; // 本次消除的泡泡数
	private byte nextColor; // 下一个颜色
	private byte currentColor; // 当前颜色
	/**
	 * Colour of the bubble in flight: 1 to 7, or 10 for a crystal and 11 for a bomb as set by
	 * applyPower.
	 */
	private byte shootColor; // 射出的颜色
	private int bubbleX; // 泡泡X坐标
	private int bubbleY; // 泡泡Y坐标
	/**
	 * Pixels moved per sub-step; moveBubble takes three sub-steps per tick and flips bubbleVX at
	 * the side walls.
	 */
	private int bubbleVX; // 泡泡X轴速度
	private int bubbleVY; // 泡泡Y轴速度
	private boolean bubbleActive; // 泡泡是否在飞行
	private int landRow; // 泡泡落定的行
	private int landCol; // 泡泡落定的列
	/**
	 * Ranges over -11 to 11 and wraps from one end to the other; 0 shoots straight up.
	 */
	private byte aimAngle; // 发射角度
	private boolean landing; // 是否在播放消除/掉落动画
	private byte landTimer; // 动画计时器
	private byte landDuration; // 动画持续时间
	private boolean redrawBoard; // 重绘游戏桌面
	/**
	 * Ticks left before update forces a shot. Reset to 75 on every shot, it counts only while no
	 * bubble flies and no animation plays.
	 */
	private short shootDelay; // 自动发射倒计时
	/**
	 * Penalty bubbles still to add, set from another player's pop count; addPenaltyRows adds at
	 * most one row's worth and zeroes it.
	 */
	private byte newRowPending; // 待加入的泡泡数
	/**
	 * Flipped on every penalty batch, so batches alternate between the right and left ends of a
	 * row, starting from the right.
	 */
	private boolean addFromLeft; // 新泡泡是否从左边加入
	/**
	 * Minimum opponent pop count, read from setup message char 1, that gives this board penalty
	 * bubbles.
	 */
	private byte minChainLen; // 使对手加泡泡的最少消除数

	private Image gameFailIcon; // 游戏失败图标
	private Image gameBgImage; // 游戏背景图片
	private Image magicIcon; // 魔法图片
	private Image buttonSheet; // 按钮图片
	private Image teamBallIcon; // 队伍球体图标
	private Image smallNumberSheet; // 小数字图片
	private Image scoreBgIcon; // 分数背景图片
	private Image bubbleIcon; // 泡泡图片
	/**
	 * Offscreen copy of the 49x100 play field. drawBoard rebuilds it only when redrawBoard is set
	 * and otherwise just blits it at (56, 7).
	 */
	private Image boardImage; // 游戏桌面缓冲图片
	private Graphics boardGraphics; // 游戏桌面图形上下文

	// 魔法效果
	private boolean stoneRowPending; // 石头泡泡
	private byte stoneRowTimer; // 石头泡泡计时器
	/**
	 * Row that turns to stone after the 20-tick warning; applyPower picks the row below the lowest
	 * stone row and caps it at 9.
	 */
	private byte stoneRow; // 变为石头的行
	private boolean colorBlindActive; // 色盲泡泡
	private byte colorBlindTimer; // 色盲泡泡计时器
	private boolean aimHidden; // 迷路泡泡
	private byte aimHiddenTimer; // 迷路泡泡计时器
	/**
	 * Per-cell treasure mark, -1 for none, else a magic type 0 to 4. A marked bubble that pops
	 * normally (value 8) gives that magic through addMagic.
	 */
	private byte[][] bubbleMarks; // 泡泡上的宝物标记
	/**
	 * Compared as random % 100 <= specialChance, so 0 still gives a 1 in 100 chance per landing
	 * and 99 or more always passes. A setup char above 127 turns negative after the byte cast and
	 * never passes.
	 */
	private int specialChance; // 出现宝物标记的概率
	private int specialLimit; // 宝物标记上限
	private int specialUsed; // 已出现的宝物标记数
	private byte markBlinkTick; // 宝物标记闪烁计时器
	/**
	 * 0 on ticks 0 to 2 and 1 on ticks 3 to 6 of the 7-tick markBlinkTick cycle; drawMarks draws
	 * marks only in phase 0.
	 */
	private byte flashPhase; // 闪烁阶段
	private boolean redrawBackground; // 重绘背景
	private boolean[] seatKnockedOut; // 是否已经出局

	/**
	 * Loads shared images and allocates the board arrays and the five magic slots. Seat arrays,
	 * the game background and the chair icon come later from setup message 144000. The 49x100
	 * buffer covers the board area that drawBoard blits at (56, 7).
	 */
	public final void enter() {
		// 加载图片
		GameScreen.waitingImage = GameScreen.loadImage("waiting");
		titleIcon = GameScreen.loadImage("game_title_icon");
		readyIcon = GameScreen.loadImage("room_ready");
		pushButtonIcon = GameScreen.loadImage("push_button");
		gameOverWordIcon = GameScreen.loadImage("game_over_word");
		gameOverTeamIcon = GameScreen.loadImage("game_over_team");
		gameOverNikeIcon = GameScreen.loadImage("game_over_nike");
		meIcon = GameScreen.loadImage("me");
		arrowIcon = GameScreen.loadImage("arrow");
		gameOverSelectBg = GameScreen.loadImage("game_over_select_bg");

		// 初始化变量
		magicSlots = new byte[5];
		pendingHits = new Vector(3, 2);
		state = 0;
		mode = 0;
		gameFailIcon = GameScreen.loadImage("game_fail");
		magicIcon = GameScreen.loadImage("ppt_magic");
		buttonSheet = GameScreen.loadImage("ppt_game_button");
		smallNumberSheet = GameScreen.loadImage("small_number");
		scoreBgIcon = GameScreen.loadImage("game_score_bg");
		teamBallIcon = GameScreen.loadImage("game_team_ball");
		bubbleIcon = GameScreen.loadImage("ppt_paopao");

		// 初始化游戏桌面
		boardImage = Image.createImage(49, 100);
		boardGraphics = boardImage.getGraphics();
		board = new byte[11][7];
		visited = new boolean[11][7];
		removing = new boolean[11][7];
		falling = new boolean[11][7];
		searchStack = new Vector(5, 1);
		bubbleMarks = new byte[11][7];
	}

	/**
	 * Drops every image, array and queue this screen holds, clears the shared BaseCanvas chat,
	 * notice and phrase state, closes the bomb sound and stops music. Playing again needs enter
	 * and a new setup message.
	 */
	public final void exit() {
		GameScreen.waitingImage = null;
		titleIcon = null;
		chairIcon = null;
		readyIcon = null;
		pushButtonIcon = null;
		gameOverWordIcon = null;
		gameOverTeamIcon = null;
		gameOverNikeIcon = null;
		meIcon = null;
		arrowIcon = null;
		gameOverSelectBg = null;
		if (bombSound != null) {
			bombSound.close();
			bombSound = null;
		}
		seatEmpty = null;
		GameFlow.releaseArray(seatBubbleIcons);
		seatBubbleIcons = null;
		GameFlow.releaseArray(seatIcons);
		seatIcons = null;
		GameFlow.releaseArray(seatNames);
		seatNames = null;
		seatScores = null;
		seatLastDelta = null;
		seatColors = null;
		seatReady = null;
		resultSeatIcons = null;
		resultSeatTexts = null;
		resultScores = null;
		resultDeltas = null;
		GameFlow.releaseArray(seatBanners);
		seatBanners = null;
		messages.removeAllElements();
		messages = null;
		statsText = null;
		resultText = null;
		BaseCanvas.scrollQueue.removeAllElements();
		BaseCanvas.scrollText = null;
		BaseCanvas.scrolling = false;
		BaseCanvas.optionIndex = 0;
		GameFlow.releaseArray(BaseCanvas.options);
		BaseCanvas.options = null;
		BaseCanvas.noticeActive = false;
		BaseCanvas.noticeText = null;
		BaseCanvas.noticeQueue.removeAllElements();
		// With -1, update and paint take none of their branches.
		state = -1;
		magicSlots = null;
		pendingHits.removeAllElements();
		pendingHits = null;
		if (GameFlow.musicEnabled) {
			GameFlow.stopMusic();
		}
		gameFailIcon = null;
		gameBgImage = null;
		magicIcon = null;
		buttonSheet = null;
		smallNumberSheet = null;
		scoreBgIcon = null;
		teamBallIcon = null;
		bubbleIcon = null;
		boardImage = null;
		boardGraphics = null;
		board = null;
		visited = null;
		removing = null;
		falling = null;
		searchStack.removeAllElements();
		searchStack = null;
		bubbleMarks = null;
		seatKnockedOut = null;
	}

	/**
	 * Runs once per tick. State 0 only resets the round and moves to 1, so play begins on the
	 * following tick. The board simulation runs in state 1 and also in any state while a landing
	 * animation runs, so the last pop finishes after this player goes out. States 2 to 5 handle
	 * their own screens, and their key branches call resetKeys so one press acts once.
	 */
	public final void update() {
		if (state == 0) {
			resetGame();
			state = 1;
			return;
		}
		if (state != 1 && !landing) {
			if (state == 2) {
				// Any key, meaning lastKeyPressed other than 99999, gets an alert while waiting;
				// chat and notices keep scrolling.
				if (GameScreen.lastKeyPressed != 99999) {
					GameFlow.showAlert(String.valueOf('\0') + '\0' + "请等待本局结束，在此之前您不能进行操作！");
				}

				// 更新消息滚动
				updateChat();
				updateNotice();
				GameScreen.resetKeys(false);
				return;
			}
			if (state != 3 && state != 4) {
				if (state == 5) {
					// Seat screen. Left and right move the team choice within 0 .. teamCount - 1.
					// Fire or the left soft key sends the ready or unready request, and the right
					// soft key sends 30100. No key acts while awaitingSeatReply is set; updateSeat
					// clears it when the reply for this seat arrives.
					if (GameScreen.leftPressed && !GameScreen.awaitingSeatReply) {
						if (GameScreen.teamCount > 0) {
							selectedTeam--;
							if (selectedTeam < 0) {
								selectedTeam = 0;
							}
						}
					} else if (GameScreen.rightPressed && !GameScreen.awaitingSeatReply) {
						if (GameScreen.teamCount > 0) {
							selectedTeam++;
							if (selectedTeam > GameScreen.teamCount - 1) {
								selectedTeam = GameScreen.teamCount - 1;
							}
						}
					} else if (!GameScreen.softLeftPressed && !GameScreen.firePressed
							|| GameScreen.awaitingSeatReply) {
						if (GameScreen.softRightPressed && !GameScreen.awaitingSeatReply) {
							GameFlow.sendCommand("30100");
							GameScreen.awaitingSeatReply = true;
						}
					} else {
						// A player who is already ready sends 20400. Otherwise the request is
						// 20300 + gameId followed by a team character: 0 when there are no teams,
						// else selectedTeam + 1, so team index 1 sends char 2.
						if (meReady) {
							GameFlow.sendCommand("20400");
						} else if (GameScreen.teamCount == 0) {
							GameFlow.sendCommand(String.valueOf(20300 + GameScreen.gameId)
									+ '\0');
						} else {
							GameFlow.sendCommand(String.valueOf(20300 + GameScreen.gameId)
									+ String.valueOf((char) (selectedTeam + 1)));
						}
						GameScreen.awaitingSeatReply = true;
					}
					GameScreen.resetKeys(false);
				}
			} else {
				// Result screens step on fire or a soft key. First, if item text was shown, the
				// statistics lines are appended. Then the per-seat list opens on the own seat. A
				// further press frees the result snapshots and goes to the seat screen.
				if (GameScreen.firePressed || GameScreen.softLeftPressed || GameScreen.softRightPressed) {
					if (hasResult) {
						hasResult = false;
						GameScreen.addWrappedLines(statsText, messages, 116);
					} else if (!resultShown) {
						resultShown = true;
						selectedIndex = mySeat;
						resultDirty = true;
					} else {
						GameFlow.releaseArray(resultSeatIcons);
						resultSeatIcons = null;
						GameFlow.releaseArray(resultSeatTexts);
						resultSeatTexts = null;
						resultScores = null;
						resultDeltas = null;
						state = 5;
					}
					GameScreen.resetKeys(false);
					return;
				}
				if (GameScreen.upPressed || GameScreen.downPressed) {
					if (resultShown) {
						resultDirty = true;
						// Wraps around the list and skips null icons, which stand for empty seats;
						// it stops only on a non-null icon, so at least one must exist.
						do {
							if (GameScreen.upPressed) {
								selectedIndex--;
								if (selectedIndex < 0) {
									selectedIndex = resultSeatIcons.length - 1;
								}
							} else {
								selectedIndex++;
								if (selectedIndex > resultSeatIcons.length - 1) {
									selectedIndex = 0;
								}
							}
						} while (resultSeatIcons[selectedIndex] == null);
						// A new selection restarts its text at the clip's left edge and restarts
						// the pause before scrolling.
						resultScrollX = 40;
						scrollDelay = 0;
						GameScreen.resetKeys(false);
						return;
					}
					if (GameScreen.upPressed) {
						if (listMode == 0 || listMode == 2) {
							scrollOffset--;
							if (scrollOffset < 0) {
								scrollOffset = 0;
							}
						}
					} else {
						// Scrolls down only while lines remain below: with 12 lines, 7 visible and
						// offset 5, size - visible is 5 and the offset stays.
						int size;
						if (GameScreen.downPressed && (listMode == 0 || listMode == 2)
								&& (size = messages.size()) > visibleLineCount
								&& scrollOffset < size - visibleLineCount) {
							scrollOffset++;
						}
					}
					listMode++;
					if (listMode > 2) {
						listMode = 2;
					}
					GameScreen.resetKeys(true);
					return;
				}
			}
			return;
		}
		// Effect timers run before the stone check. Colour blindness and the hidden aim line last
		// 100 ticks. The stone row warns for 20 ticks, then its cells become value 12 with no
		// treasure marks.
		if (colorBlindActive) {
			colorBlindTimer++;
			if (colorBlindTimer > 100) {
				colorBlindTimer = 0;
				colorBlindActive = false;
				redrawBoard = true;
			}
		}
		if (aimHidden) {
			aimHiddenTimer++;
			if (aimHiddenTimer > 100) {
				aimHiddenTimer = 0;
				aimHidden = false;
			}
		}
		if (stoneRowPending) {
			stoneRowTimer++;
			if (stoneRowTimer > 20) {
				stoneRowTimer = 0;
				stoneRowPending = false;
				// Odd rows hold only 6 cells because they are shifted half a cell right.
				int colCount = 7;
				if (stoneRow % 2 != 0) {
					colCount = 6;
				}
				for (int col = 0; col < colCount; col++) {
					board[stoneRow][col] = 12;
					bubbleMarks[stoneRow][col] = -1;
				}
				redrawBoard = true;
			}
		} else {
			// No input, aiming, penalty rows or movement happen during the stone warning. Penalty
			// rows and the auto-shot countdown act only when no bubble flies and no animation
			// plays. shoot launches before moveBubble moves the bubble, and updateLanding runs
			// last, so an animation started this tick counts its first frame at once.
			handleGameKeys();
			updateAim();
			addPenaltyRows();
			updateShootDelay();
			shoot();
			moveBubble();
			updateLanding();
		}

		// 更新定时器
		updateHits();
		// Hit effects, timers and text scrolling run on every tick of play, the stone warning
		// included.
		updateTimers();
		updateChat();
		updateNotice();
		GameScreen.resetKeys(false);
	}

	/**
	 * Holds the lock, so showResult, eliminateSelf and updateSeat, which synchronize on the same
	 * object, cannot change state or seat arrays mid-frame. The play screen keeps drawing in
	 * states 1 and 2 and during a landing animation, and most of its parts paint only when their
	 * dirty flag is set.
	 */
	public final void paint(Graphics graphics) {
		synchronized (this) {
			if (state != 1 && state != 2 && !landing) {
				if (state == 3) {
					drawResult(graphics, true);
				} else if (state == 4) {
					drawResult(graphics, false);
				} else if (state == 5) {
					drawGameOver(graphics);
				}
			} else {
				// The full background is painted only after requestRedraw; each part drawn later
				// repaints its own region over it.
				if (redrawBackground) {
					graphics.drawImage(gameBgImage, 0, 0, 0);
					redrawBackground = false;
				}
				drawBoard(graphics);
				drawShooter(graphics);
				drawFlyingBubble(graphics);
				drawMarks(graphics);
				drawStoneRow(graphics);
				drawSeats(graphics);
				drawScores(graphics);
				drawButtons(graphics);
				drawTicker(graphics);
				drawMagicSlots(graphics);
				drawPowerNotice(graphics);
				drawPhraseSelector(graphics);
				if (state == 2) {
					drawWaiting(graphics);
				}
			}
		}
	}

	/**
	 * In phrase mode, shows the chosen phrase centred at x 64 in the 88x12 ticker box, with left
	 * and right arrows only when more phrases exist on that side.
	 */
	private void drawPhraseSelector(Graphics graphics) {
		if (mode == 2) {
			graphics.setColor(0);
			graphics.drawRect(19, 114, 89, 13);
			graphics.setColor(16777215);
			graphics.fillRect(20, 115, 88, 12);
			graphics.setClip(19, 114, 90, 14);
			GameScreen.drawOutlinedText(graphics, 26316, 16777215,
					16777215, BaseCanvas.options[BaseCanvas.optionIndex], 64, 121, 17);
			if (BaseCanvas.optionIndex > 0) {
				GameScreen.drawImageClamped(graphics, arrowIcon, 20, 115,
						13, 13, 0);
			}
			if (BaseCanvas.optionIndex < BaseCanvas.options.length - 1) {
				GameScreen.drawImageClamped(graphics, arrowIcon, 95,
						115, 13, 13, 1);
			}
		}
	}

	/**
	 * Fills the ticker box in priority order: a notice, then a scrolling chat line, then the
	 * rotating seat banners. None of them draws while a magic notice (pendingPower) shows or
	 * phrase mode is open.
	 */
	private void drawTicker(Graphics graphics) {
		if (BaseCanvas.noticeActive && mode != 2 && pendingPower == -1) {
			graphics.setColor(0);
			graphics.drawRect(19, 114, 89, 13);
			if (BaseCanvas.noticeKind == 0) {
				graphics.setColor(14021116);
			} else {
				graphics.setColor(16764159);
			}
			graphics.fillRect(20, 115, 88, 12);
			GameScreen.setColorByIndex(graphics, BaseCanvas.noticeColorIndex);
			graphics.setClip(19, 114, 90, 14);
			GameScreen.drawCenteredText(graphics, BaseCanvas.noticeText, BaseCanvas.noticeX,
					121, false);
			GameScreen.setFullClip(graphics);
			return;
		}
		if (!BaseCanvas.noticeActive && pendingPower == -1 && mode != 2 && BaseCanvas.scrolling) {
			graphics.setColor(0);
			graphics.drawRect(19, 114, 89, 13);
			graphics.setColor(16777215);
			graphics.fillRect(20, 115, 88, 12);
			graphics.setClip(19, 114, 90, 14);
			graphics.setColor(0);
			GameScreen.drawCenteredText(graphics, BaseCanvas.scrollText, BaseCanvas.scrollX,
					121, false);
			GameScreen.setFullClip(graphics);
			return;
		}
		if (pendingPower == -1 && mode != 2) {
			graphics.setColor(0);
			graphics.drawRect(19, 114, 89, 13);
			graphics.setColor(16777215);
			graphics.fillRect(20, 115, 88, 12);
			graphics.setClip(19, 114, 90, 14);
			if (seatBanners != null) {
				// The banner advances here in paint, 15 px every 10 frames, so its speed follows
				// the paint rate. It switches once its right end passes x 19: a 60 px banner
				// starting at 109 must fall below -41, which takes 11 moves, 110 frames.
				bannerTick++;
				if (bannerTick >= 10) {
					bannerTick = 0;
					bannerX -= 15;
					if (-(bannerX - 19) > bannerWidth) {
						nextBanner();
					}
				}
				graphics.setColor(0);
				GameScreen.drawCenteredText(graphics, seatBanners[bannerIndex],
						bannerX, 121, false);
			}
			GameScreen.setFullClip(graphics);
		}
	}

	/**
	 * Draws each occupied seat's popped-bubble count on its score plate, 17 px apart from y 45,
	 * with the team ball and the own-seat marker.
	 */
	private void drawScores(Graphics graphics) {
		if (scoreDirty) {
			scoreDirty = false;
			int y = 45;
			for (int i = 0; i < seatEmpty.length; i++) {
				if (!seatEmpty[i]) {
					graphics.drawImage(scoreBgIcon, 31, y, 0);

					int x;
					// The start x moves left for wider numbers so they stay centred: 7 starts at
					// 39, 42 starts at 36 with digits at 36 and 41, and 123 starts at 34.
					if (seatPopped[i] >= 100) {
						x = 34;
					} else if (seatPopped[i] >= 10) {
						x = 36;
					} else {
						x = 39;
					}
					String text = Integer.toString(seatPopped[i]);
					int len = text.length();
					for (int p = 0; p < len; p++) {
						// Each character is turned back into its digit value to pick a frame of
						// the 4x5 digit sheet.
						int digit = Integer.parseInt(new Character(text
								.charAt(p)).toString());
						GameScreen.drawImageClamped(graphics, smallNumberSheet, x, y + 3, 4,
								5, digit);
						x += 5;
					}
					GameScreen.drawImageClamped(graphics, teamBallIcon, 26, y + 3, 6, 6,
							seatColors[i] - 1);
					if (mySeat == i) {
						graphics.drawImage(meIcon, 35, y - 5, 0);
					}
				}
				y += 17;
			}
		}
	}

	/**
	 * Repaints seat icons, 27 px apart from y 6. With seatsDirty set, all occupied seats repaint;
	 * during a hit only the caster's seat repaints, on every tick, so it can blink.
	 */
	private void drawSeats(Graphics graphics) {
		if (seatsDirty || hitActive) {
			for (int idx = 0; idx < seatEmpty.length; idx++) {
				if (!seatEmpty[idx]
						&& (seatsDirty || hitActive && hitSeat == idx)) {
					// While a hit plays, the caster's seat is wiped to background instead of
					// showing its icon; once this player is out, the seat draws normally.
					if (hitActive && hitSeat == idx && !seatKnockedOut[mySeat]) {
						graphics.setClip(2, 6 + 27 * idx, 20, 19);
						graphics.drawImage(gameBgImage, 0, 0, 0);
						GameScreen.setFullClip(graphics);
					} else {
						if (seatKnockedOut[idx]) {
							graphics.setClip(2, 6 + 27 * idx, 20, 19);
							graphics.drawImage(gameBgImage, 0, 0, 0);
							GameScreen.setFullClip(graphics);
						}
						graphics.drawImage(
								seatKnockedOut[idx] ? gameFailIcon : seatIcons[idx],
								4, 7 + 27 * idx, 0);
						if (mySeat == idx) {
							graphics.drawImage(meIcon, 13, 6 + 27 * idx,
									0);
						}
						GameScreen.drawLevelBar(graphics, 2, 6 + 27 * idx,
								seatScores[idx]);
					}
					// On ticks where hitTimer % 10 is 5 to 9 the magic icon is drawn over each
					// seat repainted in this pass.
					if (hitActive && hitTimer % 10 >= 5
							&& !seatKnockedOut[mySeat]) {
						GameScreen.drawImageClamped(graphics, magicIcon, 8, 10 + 27 * idx, 7, 7,
								hitType);
					}
					GameScreen.drawImageClamped(graphics, teamBallIcon, 11, 26 + 27 * idx, 6, 6,
							seatColors[idx] - 1);
				}
			}
			seatsDirty = false;
		}
	}

	/**
	 * Seat and ready screen with four frames 24 px apart. Seats past the table size show chair
	 * frame 5, empty seats frame 0, and occupied ones their icon, level bar, name and ready mark.
	 * The own marker shows only until this player is ready.
	 */
	private void drawGameOver(Graphics graphics) {
		GameScreen.drawBackground(graphics);
		GameScreen.drawFrame(graphics, 4, 6, 120, 108);
		int y = 2;

		for (int i = 0; i < 4; i++) {
			graphics.setColor(12893);
			graphics.drawRect(8, y - 1, 23, 23);
			if (i < seatEmpty.length) {
				if (!seatEmpty[i]) {
					graphics.drawImage(seatBubbleIcons[i], 9, y, 0);
					if (i == mySeat && !seatReady[mySeat]) {
						graphics.drawImage(meIcon, 23, y - 2, 0);
					}
					GameScreen.drawLevelBar(graphics, 5, y + 3, seatScores[i]);
					graphics.setColor(0);
					GameScreen.drawCenteredText(graphics, seatNames[i], 35,
							y + 11, false);
					if (seatReady[i]) {
						graphics.drawImage(readyIcon, 28, y - 2, 0);
					}
				} else {
					GameScreen.drawImageClamped(graphics, chairIcon, 9, y, 22, 22, 0);
				}
			} else {
				// 不存在的座位
				GameScreen.drawImageClamped(graphics, chairIcon, 9, y, 22, 22, 5);
			}

			y += 24;
		}
		if (meReady) {
			GameScreen.drawImageClamped(graphics, gameOverWordIcon, 5, 114, 45,
					12, 0);
		} else {
			GameScreen.drawImageClamped(graphics, gameOverWordIcon, 5, 114, 45,
					12, 1);
		}
		GameScreen.drawImageClamped(graphics, gameOverWordIcon, 78, 114, 45, 12, 2);
		// Team choices appear only before getting ready. The first team image is 37 px wide and
		// the next one starts 42 px on, later ones 25 px on; the check mark sits 30 or 13 px into
		// its image.
		if (GameScreen.teamCount > 0 && !meReady) {
			int teamX = 8;

			for (int team = 0; team < GameScreen.teamCount; team++) {
				GameScreen.drawImageClamped(graphics, gameOverTeamIcon, teamX, 99, 37, 14, team);
				if (team == selectedTeam) {
					graphics.drawImage(gameOverNikeIcon,
							team == 0 ? teamX + 30 : teamX + 13, 97, 0);
				}

				if (team == 0) {
					teamX += 42;
				} else {
					teamX += 25;
				}
			}
		}

		// While a request waits for its seat reply, the waiting image is drawn on top.
		if (GameScreen.awaitingSeatReply) {
			graphics.drawImage(GameScreen.waitingImage, 58, 56, 0);
		}

	}

	/**
	 * Result screen for a won or lost round. The header repaints until the seat list opens and
	 * afterwards only when resultDirty is set; the push-button hint animates every frame. With the
	 * list open, all rows repaint when dirty, but the selected row repaints every frame so its
	 * text can scroll. Otherwise the wrapped message lines are shown.
	 */
	private void drawResult(Graphics graphics, boolean won) {
		if (!resultShown || resultDirty) {
			GameScreen.drawDialogSmall(graphics);

			if (won) {
				GameScreen.drawImageClamped(graphics, titleIcon, 5, 2, 24, 14, 1);
				GameScreen.drawOutlinedText(graphics, 16711680, 16777215, 16777215,
						"你赢了！", 31, 9, 0);
			} else {
				GameScreen.drawImageClamped(graphics, titleIcon, 5, 2, 24, 14, 2);
				GameScreen.drawOutlinedText(graphics, 39219, 16777215, 16777215,
						"你输了！", 31, 9, 0);
			}
		}
		drawPushButton(graphics);
		if (resultShown) {
			if (resultDirty) {
				resultDirty = false;
				int y = 17;

				for (int i = 0; i < 4; i++) {
					graphics.setColor(12893);
					graphics.drawRect(8, y - 1, 23, 23);
					if (i < resultSeatIcons.length) {
						if (resultSeatIcons[i] != null) {
							graphics.drawImage(resultSeatIcons[i], 9, y, 0);
							if (i == mySeat) {
								graphics.drawImage(meIcon, 23, y - 2, 0);
							}
							GameScreen.drawLevelBar(graphics, 5, y + 3, resultScores[i]);
							if (resultDeltas[i] > 0) {
								graphics.setColor(16711680);
							} else {
								graphics.setColor(0);
							}
							GameScreen.drawImageClamped(graphics, gameOverSelectBg, 34, 18 + 24 * i, 87, 22, 1);
							graphics.setClip(40, 20 + 24 * i, 75, 18);
							// The selected row's text is skipped here because the block below
							// draws it with its own scroll offset.
							if (i != selectedIndex) {
								GameScreen.drawCenteredText(graphics, resultSeatTexts[i], 40, 20 + 24 * i + 9, false);
							}
							GameScreen.setFullClip(graphics);
						} else {
							GameScreen.drawImageClamped(graphics, chairIcon, 9, y, 22, 22, 0);
						}
					} else {
						GameScreen.drawImageClamped(graphics, chairIcon, 9, y, 22, 22, 5);
					}
					y += 24;
				}
			}

			if (resultDeltas[selectedIndex] > 0) {
				graphics.setColor(16711680);
			} else {
				graphics.setColor(0);
			}

			GameScreen.drawImageClamped(graphics, gameOverSelectBg, 34, 18 + 24 * selectedIndex, 87, 22, 0);
			graphics.setClip(40, 20 + 24 * selectedIndex, 75, 18);
			// After 6 frames the delay holds at 6, and a line wider than the 75 px clip slides 4
			// px per frame until its right end is 4 px inside the clip. A 95 px line stops at x
			// 16: moving to 12 would shift it 28 px, more than 95 - 75 + 4 = 24.
			scrollDelay++;
			if (scrollDelay > 5) {
				scrollDelay--;
				int textWidth;
				if ((textWidth = GameScreen.font.stringWidth(resultSeatTexts[selectedIndex])) > 75) {
					resultScrollX -= 4;
					if (-(resultScrollX - 40) > textWidth - 75 + 4) {
						resultScrollX += 4;
					}
				}
			}
			GameScreen.drawCenteredText(graphics, resultSeatTexts[selectedIndex], resultScrollX,
					20 + 24 * selectedIndex + 9, false);
			GameScreen.setFullClip(graphics);
			return;
		}
		graphics.setClip(6, 18, 116, 92);
		graphics.setColor(2249984);
		int textY = 18;
		int size = messages.size();
		int count = size;
		boolean hasMore = false;

		if (size - scrollOffset > visibleLineCount) {
			count = scrollOffset + visibleLineCount;
			hasMore = true;
		}

		for (int i = scrollOffset; i < count; i++) {
			graphics.drawString((String) messages.elementAt(i), 6, textY, 0);
			textY += GameScreen.lineHeight;
		}

		GameScreen.setFullClip(graphics);

		if (scrollOffset > 0) {
			GameScreen.drawArrow(graphics, 105, 12, 0, true);
		}

		if (hasMore) {
			GameScreen.drawArrow(graphics, 105, 110, 1, true);
		}

	}

	/**
	 * Handles the key event directly, outside update. Left or right steps the aim once and sets
	 * the repeat flag read by updateAim; fire only requests a shot, which update performs. All
	 * three act only in state 1 and mode 0.
	 */
	public final void onKeyPressed(int keyCode) {
		int gameAction;
		// Stepping past -11 wraps to 11, and past 11 wraps to -11.
		if ((gameAction = GameScreen.instance.getGameAction(keyCode)) == Canvas.LEFT) {
			if (state == 1 && mode == 0) {
				moveLeft = true;
				aimAngle--;
				if (aimAngle < -11) {
					aimAngle = 11;
					return;
				}
			}
		} else if (gameAction == Canvas.RIGHT) {
			if (state == 1 && mode == 0) {
				moveRight = true;
				aimAngle++;
				if (aimAngle > 11) {
					aimAngle = -11;
					return;
				}
			}
		} else if (gameAction == Canvas.FIRE && state == 1 && mode == 0
				&& !shootRequested) {
			shootRequested = true;
		}
	}

	/**
	 * Any release during play stops aim repeat and restarts its delay.
	 */
	public final void onKeyReleased(int keyCode) {
		if (state == 1) {
			moveLeft = false;
			moveRight = false;
			aimRepeatTimer = 0;
		}
	}

	/**
	 * Marks every region dirty and also cancels a magic notice by setting pendingPower to -1;
	 * drawPowerNotice relies on this to end its banner.
	 */
	public final void requestRedraw() {
		redrawBackground = true;
		redrawBoard = true;
		pendingPower = -1;
		scoreDirty = true;
		seatsDirty = true;
		magicSlotsDirty = true;
		buttonsDirty = true;
		resultDirty = true;
	}

	/**
	 * Dispatches server messages by numeric code; the string holds raw characters whose values are
	 * numbers, such as seat indexes and counts.
	 */
	public final void handleMessage(int code, String message) {
		switch (code) {
			// Setup for a round. The first time, it builds the seat arrays from this table's cells
			// and the phrase list. Every time, it reseeds the random generator, reads the round
			// settings and rebuilds the banners, then sets state 0 so the next update resets the
			// board.
			case 144000: {
				if (!initialized) {
					GameFlow.showScreen((byte) 1, "...正在进入游戏...", null);
					if (GameFlow.musicEnabled) {
						GameFlow.startMusic();
					}
					seatBubbleIcons = new Image[GameScreen.seatsPerTable];
					seatIcons = new Image[GameScreen.seatsPerTable];
					seatNames = new String[GameScreen.seatsPerTable];
					seatScores = new int[GameScreen.seatsPerTable];
					seatLastDelta = new int[GameScreen.seatsPerTable];
					seatColors = new int[GameScreen.seatsPerTable];
					seatEmpty = new boolean[GameScreen.seatsPerTable];
					seatReady = new boolean[GameScreen.seatsPerTable];
					seatPopped = new int[GameScreen.seatsPerTable];
					seatBanners = new String[GameScreen.seatsPerTable];
					seatKnockedOut = new boolean[GameScreen.seatsPerTable];
					// Seat cells are grouped per table: with 4 seats per table, global seat 10 is
					// table 2, local seat 2, and cells 8 to 11 are read.
					int group = GameScreen.mySeat / GameScreen.seatsPerTable;
					mySeat = GameScreen.mySeat - group * GameScreen.seatsPerTable;
					gameBgImage = GameScreen.loadImage("ppt_game_bg");
					chairIcon = GameScreen.loadImage("room_chair_small");
					int seatIndex = 0;
					for (int cell = group * GameScreen.seatsPerTable; cell < group
							* GameScreen.seatsPerTable + GameScreen.seatsPerTable; cell++) {
						// A cell equal to 0 marks an empty seat. Otherwise field 11 fills the
						// name, field 7 the score, field 18 the team, and field 15 is drawn with
						// drawGlyphText.
						if (!GameScreen.seatCells[cell].equals("0")) {
							seatEmpty[seatIndex] = false;
							seatNames[seatIndex] = GameScreen.extractField(
									GameScreen.seatCells[cell], 11);
							seatScores[seatIndex] = Integer
									.parseInt(GameScreen.extractField(
											GameScreen.seatCells[cell], 7));
							seatColors[seatIndex] = Integer
									.parseInt(GameScreen.extractField(
											GameScreen.seatCells[cell], 18));
							// The 22x22 icon is the chair frame for the seat's team with glyph
							// text on top; the 18x18 in-game icon is the game background shifted
							// by 3 px with the same text.
							Image img = Image.createImage(22, 22);
							Graphics g = img.getGraphics();
							GameScreen.drawImageUnclamped(g, chairIcon, 0, 0, 22, 22,
									seatColors[seatIndex]);
							GameScreen.drawGlyphText(g, 2, 3, GameScreen
									.extractField(GameScreen.seatCells[cell], 15));
							seatBubbleIcons[seatIndex] = img;
							Image img2 = Image.createImage(18, 18);
							Graphics g2 = img2.getGraphics();
							g2.drawImage(gameBgImage, -3, -3, 0);
							GameScreen.drawGlyphText(g2, 0, 0, GameScreen
									.extractField(GameScreen.seatCells[cell], 15));
							seatIcons[seatIndex] = img2;
						} else {
							seatEmpty[seatIndex] = true;
						}
						seatIndex++;
					}
					visibleLineCount = 92 / GameScreen.lineHeight;
					GameFlow.releaseArray(GameScreen.seatCells);
					GameScreen.seatCells = null;
				}
				// The glyph sheet is dropped after the icons are built; loadSeat loads it again
				// before drawing a new seat.
				GameScreen.glyphImage = null;
				random = null;
				// java.util.Random is deterministic, so the same seed character gives the same
				// starting board, shot colours, penalty colours and treasure positions.
				random = new Random(message.charAt(0));
				minChainLen = (byte) message.charAt(1);
				specialLimit = message.charAt(2);
				specialChance = (byte) message.charAt(3);
				if (!initialized) {
					initialized = true;
					// Phrases start at char 6, each ended by char 65534, and get a k. prefix, so
					// the first becomes 0.text.
					char phraseCount = message.charAt(4);
					BaseCanvas.options = new String[phraseCount];
					int pos = 6;

					for (int k = 0; k < phraseCount; k++) {
						int end = message.indexOf((char) 65534, pos);
						BaseCanvas.options[k] = new StringBuffer().append("")
								.append(k).append(".")
								.append(message.substring(pos, end)).toString();
						pos = end + 1;
					}
				}

				// Banner text starts with a compass name when showSeatDirections is set, else with
				// the seat number plus 号, and continues with the name, score and rank title.
				String[] dirs = { "东", "南", "西", "北" };
				for (int seat = 0; seat < seatEmpty.length; seat++) {
					if (!seatEmpty[seat] && seat != mySeat) {
						seatBanners[seat] = (GameScreen.showSeatDirections ? dirs[seat]
								: String.valueOf(seat + 1).concat("号"))
								.concat("： ")
								.concat(seatNames[seat])
								.concat(" ， ")
								.concat(String.valueOf(seatScores[seat]))
								.concat("分 ， ")
								.concat(GameFlow.rankTitle(seatScores[seat]));
					} else {
						seatBanners[seat] = null;
					}
				}

				System.gc();
				Thread.yield();
				// State 0 makes the next update call resetGame.
				state = 0;
				GameFlow.showScreen((byte) 18, null, null);
				return;
			}
			case 144010:
				showResult(message, true);
				return;
			case 144011:
				showResult(message, false);
				return;
			// Another player is out; the seat index is the first character's value.
			case 144012:
				seatKnockedOut[message.charAt(0)] = true;
				seatsDirty = true;
				return;
			// Another player's pop count, added to their score plate. If their team differs, or
			// their team value is 0 or 1, and the count reaches minChainLen, the same number of
			// penalty bubbles is set, replacing any not yet added: with minChainLen 4, a pop of 5
			// sets newRowPending to 5.
			case 144020: {
				char seat = message.charAt(0);
				char delta = message.charAt(1);
				if (seat != mySeat) {
					seatPopped[seat] += delta;
					if ((seatColors[seat] != seatColors[mySeat]
							|| seatColors[seat] == 1 || seatColors[seat] == 0)
							&& delta >= minChainLen) {
						newRowPending = (byte) delta;
					}
				}
				scoreDirty = true;
				return;
			}
			// A magic cast. Only one aimed at this seat by someone else, while playing and not yet
			// out, is queued for updateHits.
			case 144040:
				if (state == 1) {
					char from = message.charAt(0);
					char target;
					if ((target = message.charAt(1)) == mySeat
							&& from != mySeat && !seatKnockedOut[mySeat]) {
						char magic = message.charAt(2);
						pendingHits.addElement(new StringBuffer().append(
								String.valueOf(from)).append(magic).toString());
						return;
					}
				}
				break;
			// Chat lines wait in the shared queue until updateChat shows them.
			case 144100:
				BaseCanvas.scrollQueue.addElement(message);
				break;
			default:
				break;
		}
	}

	/**
	 * Applies the round's results. The message holds score entries, char 65534, bonus entries,
	 * char 65534, then item text. Each entry ends with char 65533, and a piece after the last
	 * 65533 is ignored.
	 */
	private synchronized void showResult(String message, boolean won) {
		// Only a player still in state 1 converts the start time to seconds here; eliminateSelf
		// has already done it for a player who went out.
		if (state == 1) {
			gameTime = (System.currentTimeMillis() - gameTime) / 1000L;
		}
		if (won) {
			state = 3;
			wins++;
		} else {
			state = 4;
			losses++;
		}
		if (GameFlow.musicEnabled) {
			GameFlow.stopMusic();
		}
		int sep1 = message.indexOf((char) 65534);
		int sep2 = message.indexOf((char) 65534, sep1 + 1);
		String scorePart = message.substring(0, sep1);
		String bonusPart = message.substring(sep1 + 1, sep2);
		resultText = message.substring(sep2 + 1);
		int end1;
		// Score entry: seat, kind, value. Kind 0 adds the value, any other kind subtracts it. For
		// the own seat the global totals change too, with the score floored at 0.
		for (int p1 = 0; (end1 = scorePart.indexOf((char) 65533, p1)) != -1; p1 = end1 + 1) {
			String entry;
			char entrySeat = (entry = scorePart.substring(p1, end1)).charAt(0);
			char entryKind = entry.charAt(1);
			char entryValue = entry.charAt(2);
			if (entryKind == '\0') {
				seatScores[entrySeat] += entryValue;
				seatLastDelta[entrySeat] = entryValue;
				if (entrySeat == mySeat) {
					GameFlow.myScore += entryValue;
					GameFlow.myRounds++;
					GameFlow.myWins++;
					GameFlow.gamesPlayed++;
				}
			} else {
				seatScores[entrySeat] -= entryValue;
				seatLastDelta[entrySeat] = -entryValue;
				if (entrySeat == mySeat) {
					GameFlow.myScore -= entryValue;
					if (GameFlow.myScore < 0) {
						GameFlow.myScore = 0;
					}
					GameFlow.lossCount++;
					GameFlow.gamesPlayed++;
				}
			}
		}

		// Bonus entry: seat at 0, kind at 1, value at 2, crystals at 4. A kind-0 positive value
		// adds to the seat's score and shows as (+value). The own seat's value and crystals are
		// kept for the summary whatever the kind.
		resultSeatTexts = new String[seatBubbleIcons.length];
		char scoreBonus = '\0';
		char crystalBonus = '\0';
		int end2;
		for (int p2 = 0; (end2 = bonusPart.indexOf((char) 65533, p2)) != -1; p2 = end2 + 1) {
			String entry2;
			char seat2 = (entry2 = bonusPart.substring(p2, end2)).charAt(0);
			char kind2 = entry2.charAt(1);
			char value2 = entry2.charAt(2);
			entry2.charAt(3);
			char gems2 = entry2.charAt(4);
			if (kind2 == '\0' && value2 > '\0') {
				resultSeatTexts[seat2] = new StringBuffer().append("(+")
						.append((int) value2).append(")").toString();
				seatScores[seat2] += value2;
			}
			if (seat2 == mySeat) {
				scoreBonus = value2;
				crystalBonus = gems2;
				GameFlow.myCrystals += gems2;
				GameFlow.myCrystalsTotal += gems2;
			}
		}

		// Snapshots the seat arrays, so the result list keeps this round's values while updateSeat
		// replaces entries in the live arrays.
		resultSeatIcons = new Image[seatBubbleIcons.length];
		System.arraycopy(seatBubbleIcons, 0, resultSeatIcons, 0,
				seatBubbleIcons.length);
		resultScores = new int[seatScores.length];
		System.arraycopy(seatScores, 0, resultScores, 0, seatScores.length);
		resultDeltas = new int[seatLastDelta.length];
		System.arraycopy(seatLastDelta, 0, resultDeltas, 0,
				seatLastDelta.length);

		// Builds each row as name, delta, optional bonus and total. Rows for empty seats are built
		// too, but drawResult shows the chair instead because their icon is null.
		for (int i = 0; i < resultSeatTexts.length; i++) {
			resultSeatTexts[i] = new StringBuffer()
					.append(seatNames[i])
					.append(" 得分：")
					.append(seatLastDelta[i])
					.append(
							resultSeatTexts[i] == null ? ""
									: resultSeatTexts[i]).append(" 总分：")
					.append(seatScores[i]).toString();
		}
		for (int i = 0; i < seatReady.length; i++) {
			seatReady[i] = false;
		}

		// The team choice starts at the team just played.
		selectedTeam = seatColors[mySeat] - 1;
		// When there are items or a bonus, that text is shown first and the statistics follow on
		// the next key press; otherwise the statistics are shown at once.
		if (resultText.equals("") && scoreBonus <= '\0' && crystalBonus <= '\0') {
			hasResult = false;
		} else {
			String text = "--本局所获--";
			hasResult = true;
			if (!resultText.equals("")) {
				text = new StringBuffer().append(text)
						.append("<br>您获得了：<br>").append(resultText).toString();
			}
			if (scoreBonus > '\0' || crystalBonus > '\0') {
				text = new StringBuffer().append(text)
						.append("<br>您装备的宝物发生作用，您获得了：").toString();
			}
			if (scoreBonus > '\0') {
				text = new StringBuffer().append(text).append("<br>积分：")
						.append((int) scoreBonus).toString();
			}
			if (crystalBonus > '\0') {
				text = new StringBuffer().append(text).append("<br>水晶：")
						.append((int) crystalBonus).toString();
			}
			GameScreen.addWrappedLines(text, messages, 116);
		}
		// gameTime now holds seconds: 135 becomes 2分15秒.
		int minutes = (int) (gameTime / 60L);
		int seconds = (int) (gameTime % 60L);
		statsText = new StringBuffer().append("---技术统计---<br>游戏时间： ")
				.append(minutes).append("分").append(seconds).append(
						"秒<br>消除泡泡： ").append(seatPopped[mySeat]).append(
						"个<br>使用魔法： ").append(magicUsed).append(
						"次<br>被施放魔法： ").append(magicReceived).append(
						"次<br>在本桌已玩： ").append(wins + losses).append(
						"局<br>赢： ").append(wins).append("局  输： ").append(
						losses).append("局").toString();
		if (!hasResult) {
			GameScreen.addWrappedLines(statsText, messages, 116);
		}
	}

	/**
	 * Puts a fresh round in place: clears messages, timers, magic, effects and shared chat state,
	 * refills the board from the seeded generator and restarts the auto-shot countdown. Needs the
	 * seat arrays and random from setup message 144000.
	 */
	private void resetGame() {
		requestRedraw();
		scrollOffset = 0;
		messages.removeAllElements();
		// Starting from the last index lets nextBanner wrap to the first non-null banner.
		bannerIndex = seatBanners.length - 1;
		nextBanner();
		resultText = null;
		selectedTeam = 0;
		meReady = false;
		GameScreen.awaitingSeatReply = false;
		hasResult = false;
		resultShown = false;
		magicUsed = 0;
		magicReceived = 0;
		gameTime = System.currentTimeMillis();
		statsText = null;
		selectedIndex = 0;
		resultScrollX = 40;
		powerActive = false;
		GameScreen.resetKeys(false);
		pendingPower = -1;
		autoMagicTick = 0;
		hitTimer = 0;
		hitActive = false;
		pendingHits.removeAllElements();
		BaseCanvas.scrollQueue.removeAllElements();
		BaseCanvas.scrollText = null;
		BaseCanvas.scrolling = false;
		BaseCanvas.optionIndex = 0;
		BaseCanvas.noticeActive = false;
		BaseCanvas.noticeText = null;
		BaseCanvas.noticeQueue.removeAllElements();
		for (int idx = 0; idx < seatPopped.length; idx++) {
			seatPopped[idx] = 0;
		}
		for (int idx = 0; idx < 5; idx++) {
			magicSlots[idx] = -1;
		}
		mode = 0;
		specialUsed = 0;
		stoneRowPending = false;
		stoneRowTimer = 0;
		colorBlindActive = false;
		colorBlindTimer = 0;
		aimHidden = false;
		aimHiddenTimer = 0;
		// Board values: 0 empty, 1 to 7 colours, 8 popped and waiting for updateLanding, 10
		// crystal, 11 bomb, 12 stone.
		for (int idx = 0; idx < board.length; idx++) {
			for (int col = 0; col < board[idx].length; col++) {
				// Only the two top rows start filled; odd row 1 leaves column 6 empty because odd
				// rows use 6 cells.
				if (idx < 2
						&& (col != board[idx].length - 1 || idx % 2 == 0)) {
					// The unsigned shift keeps the random value non-negative, so % 7 + 1 gives 1
					// to 7.
					board[idx][col] = (byte) ((random.nextInt() >>> 1) % 7 + 1);
				} else {
					board[idx][col] = 0;
				}
			}
		}
		currentColor = (byte) ((random.nextInt() >>> 1) % 7 + 1);
		nextColor = (byte) ((random.nextInt() >>> 1) % 7 + 1);
		aimAngle = 0;
		bubbleActive = false;
		popCount = 0;
		landing = false;
		landTimer = 0;
		searchStack.removeAllElements();
		redrawBoard = true;
		shootDelay = 75;
		newRowPending = 0;
		shootRequested = false;
		moveLeft = false;
		moveRight = false;
		addFromLeft = false;
		clearMarks();
		for (int idx = 0; idx < seatKnockedOut.length; idx++) {
			seatKnockedOut[idx] = false;
		}
	}

	/**
	 * Shows a magic notice in the ticker box. The banner is painted on the tick its effect timer
	 * reads 1 and stays, since the ticker area is not repainted while pendingPower is set. Once
	 * the effect ends, requestRedraw resets pendingPower and repaints the screen.
	 */
	private void drawPowerNotice(Graphics graphics) {
		if (pendingPower != -1) {
			// Types 2 to 4 follow their effect timers; types 0 and 1 follow powerTick.
			if (pendingPower != 0 && pendingPower != 1) {
				if (stoneRowPending && stoneRowTimer == 1 || colorBlindActive && colorBlindTimer == 1
						|| aimHidden && aimHiddenTimer == 1) {
					drawPowerBanner(graphics, pendingPower);
					return;
				}
				// Stone, colour-blind and lost-aim notices end only when none of the three effects
				// is active.
				if (!stoneRowPending && !colorBlindActive && !aimHidden) {
					requestRedraw();
				}
			} else {
				if (powerActive && powerTick == 1) {
					drawPowerBanner(graphics, pendingPower);
					return;
				}
				if (!powerActive) {
					requestRedraw();
					return;
				}
			}
		}
	}

	/**
	 * Skipped in phrase mode so the phrase box stays visible. Crystal and bomb use one three-band
	 * colour set, types 2 to 4 another.
	 */
	private void drawPowerBanner(Graphics graphics, int power) {
		if (mode != 2) {
			graphics.setColor(0);
			graphics.drawRect(19, 114, 89, 13);
			if (pendingPower != 0 && pendingPower != 1) {
				graphics.setColor(14032128);
				graphics.fillRect(20, 115, 88, 12);
				graphics.setColor(16711692);
				graphics.fillRect(20, 117, 88, 8);
				graphics.setColor(16731220);
				graphics.fillRect(20, 119, 88, 4);
			} else {
				graphics.setColor(5363200);
				graphics.fillRect(20, 115, 88, 12);
				graphics.setColor(9502464);
				graphics.fillRect(20, 117, 88, 8);
				graphics.setColor(11665228);
				graphics.fillRect(20, 119, 88, 4);
			}
			String title = null;
			switch (power) {
				case 0:
					title = "水晶泡泡";
					break;
				case 1:
					title = "炸弹泡泡";
					break;
				case 2:
					title = "石头泡泡";
					break;
				case 3:
					title = "色盲泡泡";
					break;
				case 4:
					title = "迷路泡泡";
					break;
				default:
					break;
			}
			GameScreen.drawOutlinedText(graphics, 5376883, 16777215, 16777215, title, 64, 121, 17);
		}
	}

	/**
	 * Soft-key hints in the two bottom corners: frames 0 and 1 during play, 2 and 3 while choosing
	 * a target or a phrase.
	 */
	private void drawButtons(Graphics graphics) {
		if (buttonsDirty) {
			buttonsDirty = false;
			graphics.setClip(4, 116, 9, 9);
			graphics.drawImage(gameBgImage, 0, 0, 0);
			graphics.setClip(115, 116, 9, 9);
			graphics.drawImage(gameBgImage, 0, 0, 0);
			GameScreen.setFullClip(graphics);
			if (mode == 0) {
				GameScreen.drawImageClamped(graphics, buttonSheet, 4, 116, 9, 9, 0);
				GameScreen.drawImageClamped(graphics, buttonSheet, 115, 116, 9, 9, 1);
				return;
			}
			if (mode == 1 || mode == 2) {
				GameScreen.drawImageClamped(graphics, buttonSheet, 4, 116, 9, 9, 2);
				GameScreen.drawImageClamped(graphics, buttonSheet, 115, 116, 9, 9, 3);
			}
		}
	}

	/**
	 * Repaints the five slots 14 px apart from y 15. In target mode a frame around slot 0 shows on
	 * ticks 0 and 1 of the 6-tick slotBlinkTick cycle, and the flag stays set so the slots repaint
	 * every frame.
	 */
	private void drawMagicSlots(Graphics graphics) {
		if (magicSlotsDirty) {
			magicSlotsDirty = false;
			graphics.setClip(109, 12, 16, 68);
			graphics.drawImage(gameBgImage, 0, 0, 0);
			int y = 15;
			for (int slot = 0; slot < 5; slot++) {
				if (magicSlots[slot] != -1) {
					GameScreen.drawImageClamped(graphics, magicIcon, 114, y, 7, 7, magicSlots[slot]);
				}
				y += 14;
			}
			GameScreen.setFullClip(graphics);
			if (mode == 1) {
				if (slotBlinkTick >= 0 && slotBlinkTick < 2) {
					graphics.setColor(16711680);
					graphics.drawRect(110, 13, 13, 9);
				}
				magicSlotsDirty = true;
			}
		}
	}

	/**
	 * Marks this player out: state 2 if still playing, the seat flagged, the start time turned
	 * into seconds, and the pop count sent as decimal text after 44010.
	 */
	private synchronized void eliminateSelf() {
		if (state == 1) {
			state = 2;
		}
		seatKnockedOut[mySeat] = true;
		seatsDirty = true;
		scoreDirty = true;
		pendingPower = -1;
		if (state == 2) {
			gameTime = (System.currentTimeMillis() - gameTime) / 1000L;
		}
		GameFlow.sendCommand(new StringBuffer().append("44010").append(
				seatPopped[mySeat]).toString());
	}

	/**
	 * Starts a magic effect on this board and shows its notice. Types 0 and 1 swap the bubble
	 * waiting in the shooter for a crystal (10) or a bomb (11); 2 schedules a stone row; 3 hides
	 * colours for 100 ticks; 4 hides the aim line for 100 ticks.
	 */
	private void applyPower(int power) {
		requestRedraw();
		pendingPower = (byte) power;
		switch (power) {
			case 0:
				currentColor = 10;
				powerTick = 0;
				powerActive = true;
				return;
			case 1:
				currentColor = 11;
				powerTick = 0;
				powerActive = true;
				return;
			case 2: {
				// 找到最下面的石头行，在它下面一行变成石头
				int row = 10;
				// Scans up from row 10 for the lowest row that holds a stone and picks the row
				// below it: stones in row 3 give row 4. With no stone, the scan reaches row 0
				// column 6 and picks row 0.
				l2: while (row >= 0) {
					int col = 0;
					while (true) {
						if (col >= 7) {
							row--;
							continue l2;
						}
						if (board[row][col] == 12) {
							stoneRow = (byte) (row + 1);
							break;
						}
						if (row == 0 && col == 6) {
							stoneRow = 0;
						}
						col++;
					}
					break;
				}
				// Capped so row 10, where a landing bubble puts the player out, never turns to
				// stone.
				if (stoneRow > 9) {
					stoneRow = 9;
				}
				stoneRowPending = true;
				return;
			}
			case 3:
				colorBlindActive = true;
				redrawBoard = true;
				return;
			case 4:
				aimHidden = true;
				break;
			default:
				break;
		}
	}

	/**
	 * Puts a magic into the first empty slot; with all five full, it is dropped.
	 */
	private void addMagic(int type) {
		for (int idx = 0; idx < 5; idx++) {
			if (magicSlots[idx] == -1) {
				magicSlots[idx] = (byte) type;
				magicSlotsDirty = true;
				return;
			}
		}
	}

	/**
	 * Per-tick counters. The crystal or bomb notice lasts 21 ticks. With autoMagic on, slot 0 is
	 * cast at an automatic target every 8 ticks. The slot blink and the mark blink cycle every 6
	 * and 7 ticks.
	 */
	private void updateTimers() {
		if (powerActive) {
			powerTick++;
			if (powerTick > 20) {
				powerTick = 0;
				powerActive = false;
			}
		}
		if (GameFlow.autoMagic) {
			autoMagicTick++;
			if (autoMagicTick > 7) {
				autoMagicTick = 0;
				if (magicSlots[0] != -1) {
					castMagic(-1);
				}
			}
		}
		slotBlinkTick++;
		if (slotBlinkTick > 5) {
			slotBlinkTick = 0;
		}
		markBlinkTick++;
		if (markBlinkTick > 6) {
			markBlinkTick = 0;
		}
		if (markBlinkTick >= 0 && markBlinkTick < 3) {
			flashPhase = 0;
			return;
		}
		flashPhase = 1;
	}

	/**
	 * Reads the keys update collected this tick, by mode. Play: any direction or fire key stops
	 * music, the left soft key opens target choice unless autoMagic is on, and the right one opens
	 * phrases. Phrase mode: left and right pick within the list, fire or the left soft key sends
	 * 44100 with the index as a character, and the right soft key cancels. Target mode: keys 1 to
	 * 4 cast at seats 0 to 3 when occupied.
	 */
	private void handleGameKeys() {
		if (mode == 0) {
			if ((GameScreen.leftPressed || GameScreen.rightPressed || GameScreen.upPressed || GameScreen.downPressed
					|| GameScreen.firePressed) && GameFlow.musicEnabled) {
				GameFlow.stopMusic();
			}
			if (GameScreen.softLeftPressed) {
				if (GameFlow.autoMagic) {
					GameFlow.showAlert(String.valueOf('\0') + '\0' + "当前设置为自动发送魔法！不能手动发送！");
					return;
				}
				mode = 1;
				buttonsDirty = true;
				magicSlotsDirty = true;
				return;
			}
			if (GameScreen.softRightPressed) {
				mode = 2;
				requestRedraw();
				buttonsDirty = true;
				return;
			}
		} else if (mode == 2) {
			if (GameScreen.leftPressed) {
				BaseCanvas.optionIndex--;
				if (BaseCanvas.optionIndex < 0) {
					BaseCanvas.optionIndex = 0;
					return;
				}
			} else if (GameScreen.rightPressed) {
				BaseCanvas.optionIndex++;
				if (BaseCanvas.optionIndex > BaseCanvas.options.length - 1) {
					BaseCanvas.optionIndex = (byte) (BaseCanvas.options.length - 1);
					return;
				}
			} else {
				if (GameScreen.firePressed || GameScreen.softLeftPressed) {
					GameFlow.sendCommand(new StringBuffer().append("44100")
							.append((char) BaseCanvas.optionIndex).toString());
					mode = 0;
					buttonsDirty = true;
					return;
				}
				if (GameScreen.softRightPressed) {
					mode = 0;
					buttonsDirty = true;
					return;
				}
			}
		} else if (mode == 1) {
			// 数字键1-4选择目标座位
			if (GameScreen.lastKeyPressed == Canvas.KEY_NUM1) {
				if (!seatEmpty[0]) {
					castMagic(0);
					return;
				}
			} else if (GameScreen.lastKeyPressed == Canvas.KEY_NUM2) {
				if (!seatEmpty[1]) {
					castMagic(1);
					return;
				}
			} else if (GameScreen.lastKeyPressed == Canvas.KEY_NUM3) {
				if (seatEmpty.length > 2 && !seatEmpty[2]) {
					castMagic(2);
					return;
				}
			} else if (GameScreen.lastKeyPressed == Canvas.KEY_NUM4) {
				if (seatEmpty.length > 3 && !seatEmpty[3]) {
					castMagic(3);
					return;
				}
			} else {
				// Fire and the left soft key cast slot 0 at the automatic target; the right soft
				// key cancels.
				if (GameScreen.firePressed) {
					castMagic(-1);
					return;
				}
				if (GameScreen.softLeftPressed) {
					castMagic(-1);
					return;
				}
				if (GameScreen.softRightPressed) {
					mode = 0;
					buttonsDirty = true;
					magicSlotsDirty = true;
				}
			}
		}
	}

	/**
	 * Uses the magic in slot 0. Target -1 picks automatically: types 2 to 4 go to the opponent
	 * with the most popped bubbles, and crystal and bomb go to this player. The slots then shift
	 * left, so [3, 0, -1, -1, -1] becomes [0, -1, -1, -1, -1]. Mode returns to play even when slot
	 * 0 is empty.
	 */
	private void castMagic(int target) {
		if (magicSlots[0] != -1) {
			if (target == -1) {
				if (magicSlots[0] != 0 && magicSlots[0] != 1) {
					// 自动选择消除泡泡最多的对手
					int best = 0;
					int bestSeat = 0;
					// Candidates are occupied, not out, not this seat, and on another team or with
					// team value 0 or 1. The >= lets a later seat win ties, and if none qualifies,
					// seat 0 is chosen.
					for (int seat = 0; seat < seatEmpty.length; seat++) {
						if (!seatEmpty[seat] && seat != mySeat && !seatKnockedOut[seat]
								&& (seatColors[seat] != seatColors[mySeat] || seatColors[seat] == 1
										|| seatColors[seat] == 0)
								&& seatPopped[seat] >= best) {
							best = seatPopped[seat];
							bestSeat = seat;
						}
					}
					target = bestSeat;
				} else {
					applyPower(magicSlots[0]);
					target = mySeat;
				}
			} else if (target == mySeat) {
				// Casting at the own seat applies even types 2 to 4 to this board.
				applyPower(magicSlots[0]);
			}
			// The cast is sent as target-seat and magic-type characters only while playing;
			// crystal and bomb cast automatically report the own seat.
			if (state == 1) {
				GameFlow.sendCommand(new StringBuffer().append("44040").append((char) target)
						.append((char) magicSlots[0]).toString());
			}
			// Shifts left so the next magic moves into slot 0 and the last slot empties.
			for (int idx = 0; idx < magicSlots.length - 1; idx++) {
				magicSlots[idx] = magicSlots[idx + 1];
			}
			magicSlots[magicSlots.length - 1] = -1;
			magicUsed++;
		}
		mode = 0;
		buttonsDirty = true;
		magicSlotsDirty = true;
	}

	/**
	 * Creates the player on first use and reuses it afterwards. It plays only when music is
	 * enabled, and failures from start are printed, not thrown.
	 */
	private void playBombSound() {
		if (GameFlow.musicEnabled) {
			if (bombSound == null) {
				bombSound = GameFlow.createPlayer("ppt_bomb", 1);
			}
			try {
				if (bombSound != null) {
					bombSound.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Applies a seat change under the paint lock. A change for the own seat ends the wait for a
	 * seat reply. Action 0 loads a seat as not ready, 2 empties it, and 4 and 5 set ready or not
	 * ready and reload the seat; other actions change nothing.
	 */
	public final void updateSeat(int seat, String info, int action) {
		synchronized (this) {
			if (seat == mySeat) {
				GameScreen.awaitingSeatReply = false;
			}
			switch (action) {
				case 0:
					loadSeat(seat, info);
					seatReady[seat] = false;
					break;
				// A seat leaving clears its data and repaints everything; nextBanner moves the
				// ticker off a banner that may now be null.
				case 2:
					seatEmpty[seat] = true;
					seatBubbleIcons[seat] = null;
					seatIcons[seat] = null;
					seatNames[seat] = null;
					seatColors[seat] = 0;
					seatReady[seat] = false;
					seatBanners[seat] = null;
					requestRedraw();
					nextBanner();
					break;
				case 4:
					if (seat == mySeat) {
						meReady = true;
					}
					seatReady[seat] = true;
					loadSeat(seat, info);
					break;
				case 5:
					if (seat == mySeat) {
						meReady = false;
					}
					seatReady[seat] = false;
					loadSeat(seat, info);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Reloads one seat from its info string, with the same fields and icon drawing as the setup
	 * message.
	 */
	private void loadSeat(int seat, String info) {
		// Loads GameScreen.glyphImage again before drawGlyphText is used, since the setup message
		// sets it to null.
		GameScreen.glyphImage = GameFlow.loadGlyphSheet();
		seatEmpty[seat] = false;
		seatNames[seat] = GameScreen.extractField(info, 11);
		seatScores[seat] = Integer.parseInt(GameScreen.extractField(info, 7));
		seatColors[seat] = Integer.parseInt(GameScreen.extractField(info, 18));
		Image img = Image.createImage(22, 22);
		Graphics g = img.getGraphics();
		GameScreen.drawImageUnclamped(g, chairIcon, 0, 0, 22, 22, seatColors[seat]);
		GameScreen.drawGlyphText(g, 2, 3, GameScreen.extractField(info, 15));
		seatBubbleIcons[seat] = null;
		seatBubbleIcons[seat] = img;
		Image img2 = Image.createImage(18, 18);
		Graphics g2 = img2.getGraphics();
		g2.drawImage(gameBgImage, -3, -3, 0);
		GameScreen.drawGlyphText(g2, 0, 0, GameScreen.extractField(info, 15));
		seatIcons[seat] = null;
		seatIcons[seat] = img2;
		System.gc();
		Thread.yield();
	}

	/**
	 * Moves bannerIndex to the next non-null banner after it, wrapping once to index 0. With
	 * [null, A, null, B] and index 3, it wraps and stops at 1. If the current banner is the only
	 * one, the index stays; if all are null, it ends at the last entry and the width keeps its old
	 * value.
	 */
	private void nextBanner() {
		bannerX = 109;
		boolean wrapped = false;
		// The loop restarts once from 0 by setting idx to -1; the current index itself is skipped.
		for (int idx = bannerIndex; idx < seatBanners.length; idx++) {
			if (seatBanners[idx] != null && bannerIndex != idx) {
				bannerIndex = idx;
				break;
			}
			if (idx == seatBanners.length - 1 && !wrapped) {
				wrapped = true;
				idx = -1;
				bannerIndex = seatBanners.length - 1;
			}
		}
		if (seatBanners[bannerIndex] != null) {
			bannerWidth = GameScreen.font.stringWidth(seatBanners[bannerIndex]);
		}
		bannerTick = 0;
	}

	/**
	 * Steps a 6-frame counter in paint and shows frame 0 for counts 0 to 2 and frame 1 for counts
	 * 3 to 5.
	 */
	private void drawPushButton(Graphics graphics) {
		pushButtonTick++;
		if (pushButtonTick > 5) {
			pushButtonTick = 0;
		}
		graphics.setColor(8433872);
		graphics.fillRect(59, 113, 10, 13);
		GameScreen.drawImageClamped(graphics, pushButtonIcon, 59, 113, 10, 13, pushButtonTick <= 2 ? 0 : 1);
	}

	/**
	 * Overlay drawn over the board in state 2.
	 */
	private void drawWaiting(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(25, 16, 101, 20);
		graphics.setColor(3355443);
		graphics.drawRect(25, 16, 100, 19);
		GameScreen.drawImageClamped(graphics, titleIcon, 27, 20, 24, 14, 0);
		GameScreen.drawOutlinedText(graphics, 16777215, 26316, 26316, "请等待...", 56, 26, 0);
	}

	/**
	 * Plays queued hits one at a time. A hit shows for 21 ticks, then its effect is applied to
	 * this board and counted, and the next one starts on the following tick.
	 */
	private void updateHits() {
		if (hitActive) {
			hitTimer++;
			if (hitTimer > 20) {
				applyPower(hitType);
				magicReceived++;
				hitActive = false;
				return;
			}
		} else if (!hitActive && pendingHits.size() > 0) {
			String hit = (String) pendingHits.firstElement();
			pendingHits.removeElementAt(0);
			hitSeat = hit.charAt(0);
			hitType = hit.charAt(1);
			hitTimer = 0;
			hitActive = true;
		}
	}

	private void updateChat() {
		if (!BaseCanvas.noticeActive && mode != 2 && BaseCanvas.scrolling
				&& pendingPower == -1) {
			BaseCanvas.scrollTick++;
			if (BaseCanvas.scrollTick >= 10) {
				BaseCanvas.scrollTick = 0;
				BaseCanvas.scrollX -= 20;
				// A 100 px line starting at 109 must fall below -81, which takes ten moves of 20,
				// so 100 ticks.
				if (-(BaseCanvas.scrollX - 19) > BaseCanvas.scrollWidth) {
					BaseCanvas.scrolling = false;
					BaseCanvas.scrollText = null;
					requestRedraw();
					return;
				}
			}
		} else if (!BaseCanvas.noticeActive && !BaseCanvas.scrolling
				&& !BaseCanvas.scrollQueue.isEmpty() && pendingPower == -1) {
			String chatLine = (String) BaseCanvas.scrollQueue.firstElement();
			BaseCanvas.scrollQueue.removeElementAt(0);
			// The first character of a queued line is dropped; the rest is shown from x 109.
			chatLine.charAt(0);
			BaseCanvas.scrollText = chatLine.substring(1);
			BaseCanvas.scrollWidth = GameScreen.font.stringWidth(BaseCanvas.scrollText);
			BaseCanvas.scrollX = 109;
			BaseCanvas.scrolling = true;
		}
	}

	/**
	 * Notices take over the ticker box. A queued notice carries its kind at char 0, a colour index
	 * at char 2 and its text after char 65535. It scrolls 40 px every 5 ticks and ends like a chat
	 * line, repainting only if no other notice is waiting.
	 */
	private void updateNotice() {
		if (!BaseCanvas.noticeActive && BaseCanvas.noticeQueue.size() > 0 && pendingPower == -1) {
			BaseCanvas.noticeText = (String) BaseCanvas.noticeQueue.firstElement();
			BaseCanvas.noticeQueue.removeElementAt(0);
			BaseCanvas.noticeKind = BaseCanvas.noticeText.charAt(0);
			BaseCanvas.noticeColorIndex = BaseCanvas.noticeText.charAt(2);
			int sep = BaseCanvas.noticeText.indexOf((char) 65535);
			BaseCanvas.noticeText = BaseCanvas.noticeText.substring(sep + 1);
			BaseCanvas.noticeWidth = GameScreen.font.stringWidth(BaseCanvas.noticeText);
			BaseCanvas.noticeTick = 0;
			BaseCanvas.noticeX = 109;
			BaseCanvas.noticeActive = true;
			requestRedraw();
			return;
		}
		if (BaseCanvas.noticeActive && mode != 2 && pendingPower == -1) {
			BaseCanvas.noticeTick++;
			if (BaseCanvas.noticeTick >= 5) {
				BaseCanvas.noticeTick = 0;
				BaseCanvas.noticeX -= 40;
				if (-(BaseCanvas.noticeX - 19) > BaseCanvas.noticeWidth) {
					BaseCanvas.noticeActive = false;
					BaseCanvas.noticeText = null;
					if (BaseCanvas.noticeQueue.size() == 0) {
						requestRedraw();
					}
				}
			}
		}
	}

	/**
	 * Auto-repeat for held keys. After onKeyPressed has stepped once, the timer reaches 4 on the
	 * fourth tick and then stays there, stepping the aim once per tick.
	 */
	private void updateAim() {
		if (moveLeft || moveRight) {
			aimRepeatTimer++;
			if (aimRepeatTimer > 3) {
				aimRepeatTimer--;
				if (moveLeft) {
					aimAngle--;
					if (aimAngle < -11) {
						aimAngle = 11;
						return;
					}
				} else if (moveRight) {
					aimAngle++;
					if (aimAngle > 11) {
						aimAngle = -11;
					}
				}
			}
		}
	}

	/**
	 * Adds waiting penalty bubbles when no bubble flies and no animation plays.
	 */
	private void addPenaltyRows() {
		if (newRowPending > 0 && !bubbleActive && !landing) {
			// 找到最下面一行有泡泡的行
			int rows = 0;
			// Finds the row just below the lowest row holding a bubble, ignoring popped cells:
			// bubbles down to row 4 give 5, and an empty board gives 0. When that row is 10, this
			// player is put out and the bubbles are still added.
			int scanRow = 10;
			l1: while (scanRow >= 0) {
				int scanCol = 6;
				while (true) {
					if (scanCol < 0) {
						rows = scanRow;
						scanRow--;
						continue l1;
					}
					if (board[scanRow][scanCol] != 0
							&& board[scanRow][scanCol] != 8) {
						break;
					}
					scanCol--;
				}
				break;
			}
			if (rows >= 10) {
				eliminateSelf();
			}
			byte count = newRowPending;
			newRowPending = 0;
			// At most one full row: 7 cells, or 6 on an odd row.
			if (count > 7) {
				count = 7;
			}
			if (count == 7 && rows % 2 != 0) {
				count = 6;
			}
			int fromCol;
			byte toCol;
			// Batches alternate ends. From the right, count 3 on odd row 5 fills columns 3 to 5;
			// from the left, columns 0 to count - 1.
			if (addFromLeft) {
				fromCol = 0;
				toCol = count;
				addFromLeft = false;
			} else {
				if (rows % 2 != 0) {
					fromCol = 6 - count;
					toCol = 6;
				} else {
					fromCol = 7 - count;
					toCol = 7;
				}
				addFromLeft = true;
			}
			// Each column gets a random colour and is tried at the target row, then one row higher
			// at a time, until placeBubble succeeds; the placed cell is drawn falling.
			for (int col = fromCol; col < toCol; col++) {
				byte type = (byte) ((random.nextInt() >>> 1) % 7 + 1);
				for (int row = rows; row >= 0; row--) {
					String landed;
					if (!(landed = placeBubble(col * 7 + 56, row * 7 + 7, type, 0))
							.equals("")) {
						falling[landed.charAt(0)][landed.charAt(1)] = true;
						break;
					}
				}
			}
			// A short animation, so the new bubbles settle before play continues.
			landDuration = 3;
			landing = true;
		}
	}

	/**
	 * Auto-shot countdown: after 75 idle ticks a shot is requested.
	 */
	private void updateShootDelay() {
		if (!landing && !bubbleActive) {
			shootDelay--;
			if (shootDelay <= 0) {
				shootDelay = 75;
				shootRequested = true;
			}
		}
	}

	/**
	 * Ends the animation after landDuration + 1 ticks. Popped cells (8) become empty and award
	 * their treasure mark, detached cells become empty without an award, and falling flags clear.
	 * While treasures remain, a new mark may then be placed.
	 */
	private void updateLanding() {
		if (landing) {
			redrawBoard = true;
			landTimer++;
			if (landTimer > landDuration) {
				landTimer = 0;
				landing = false;
				// The scan runs bottom-up, so among several popped marked cells the lower ones
				// take magic slots first.
				for (int row = 10; row >= 0; row--) {
					for (int col = 6; col >= 0; col--) {
						if (board[row][col] == 8) {
							board[row][col] = 0;
							if (bubbleMarks[row][col] != -1) {
								addMagic(bubbleMarks[row][col]);
								bubbleMarks[row][col] = -1;
							}
						}
						if (removing[row][col]) {
							removing[row][col] = false;
							board[row][col] = 0;
							bubbleMarks[row][col] = -1;
						}
						if (falling[row][col]) {
							falling[row][col] = false;
						}
					}
				}
				// The chance test uses a new unseeded Random, separate from the seeded generator
				// that placeTreasure uses for the position.
				if (specialUsed < specialLimit
						&& ((new Random()).nextInt() >>> 1) % 100 <= specialChance) {
					placeTreasure();
					specialUsed++;
				}
			}
		}
	}

	/**
	 * Launches the shooter bubble when a shot is requested and none is flying.
	 */
	private void shoot() {
		if (shootRequested && !landing) {
			shootRequested = false;
			if (!bubbleActive) {
				bubbleActive = true;
				shootDelay = 75;
				// Velocity from the aim: vx = angle / 2 + angle % 2, and vy = -(6 - |angle / 2|)
				// held within -6 .. -3. Angle 7 gives vx 4, vy -3; angle -5 gives vx -3, vy -4;
				// angle 11 gives vx 6 and vy -1, raised to -3.
				bubbleVX = aimAngle / 2 + aimAngle % 2;
				if (bubbleVX > 6) {
					bubbleVX = 6;
				}
				bubbleVY = -(6 - Math.abs(aimAngle / 2));
				if (bubbleVY < -6) {
					bubbleVY = -6;
				} else if (bubbleVY > -3) {
					bubbleVY = -3;
				}
				// The start point matches where drawShooter draws the waiting bubble.
				bubbleX = 77 + 1 * aimAngle;
				bubbleY = 80 + 1 * Math.abs(aimAngle);
				advanceColors();
			}
		}
	}

	/**
	 * Moves the flying bubble three sub-steps per tick. After each sub-step placeBubble tries to
	 * lock it, receiving vx so the direction of travel can decide between neighbouring cells.
	 */
	private void moveBubble() {
		if (bubbleActive && !landing) {
			for (int step = 0; step < 3; step++) {
				bubbleX += bubbleVX;
				bubbleY += bubbleVY;
				// A bubble past a side wall is set back on the wall, moved down by the overshoot
				// and bounced: x 100 becomes 98 and y grows by 2.
				if (bubbleX <= 56 || bubbleX >= 98) {
					if (bubbleX <= 56) {
						bubbleY += 56 - bubbleX;
						bubbleX = 56;
					} else if (bubbleX >= 98) {
						bubbleY += bubbleX - 98;
						bubbleX = 98;
					}
					bubbleVX = -bubbleVX;
				}
				// Clamped to the ceiling so placeBubble can snap the bubble into row 0.
				if (bubbleY <= 7) {
					bubbleY = 7;
				}
				// A non-empty result means the bubble now sits in board[landRow][landCol].
				if (!placeBubble(bubbleX, bubbleY, shootColor, bubbleVX).equals("")) {
					bubbleActive = false;
					redrawBoard = true;
					// Crystal: it pops itself and every bubble with the colour of an upper
					// neighbour. On even rows the upper-left cell is tried first, on odd rows the
					// cell straight up, then the other upper neighbour. A stone or empty choice,
					// or landing in row 0, pops only the crystal.
					if (shootColor == 10) {
						// 水晶泡泡：消除所有与上方泡泡同色的泡泡
						playBombSound();
						board[landRow][landCol] = 8;
						popCount = 1;
						landDuration = 2;
						landing = true;
						if (landRow > 0) {
							byte target;
							if (landRow % 2 == 0) {
								if (landCol == 0 || (target = board[landRow - 1][landCol - 1]) == 0) {
									target = board[landRow - 1][landCol];
								}
							} else if ((target = board[landRow - 1][landCol]) == 0) {
								target = board[landRow - 1][landCol + 1];
							}
							if (target != 12 && target != 0) {
								for (int r = 0; r < board.length; r++) {
									for (int c = 0; c < board[r].length; c++) {
										if (board[r][c] == target) {
											board[r][c] = 8;
											popCount++;
											bubbleMarks[r][c] = -1;
										}
									}
								}
								markFloating();
							}
						}
						seatPopped[mySeat] += popCount;
						scoreDirty = true;
						GameFlow.sendCommand(new StringBuffer().append("44020")
								.append((char) popCount).toString());
						return;
					}
					// Bomb: it pops itself and at most one bubble above it, trying the two upper
					// neighbours in the same order as the crystal and skipping stone.
					if (shootColor == 11) {
						// 炸弹泡泡：炸掉上方的一个泡泡
						playBombSound();
						board[landRow][landCol] = 8;
						popCount = 1;
						landDuration = 2;
						landing = true;
						if (landRow > 0) {
							if (landRow % 2 == 0) {
								if (landCol > 0 && board[landRow - 1][landCol - 1] != 0
										&& board[landRow - 1][landCol - 1] != 12) {
									board[landRow - 1][landCol - 1] = 8;
									bubbleMarks[landRow - 1][landCol - 1] = -1;
									popCount++;
								} else if (board[landRow - 1][landCol] != 0
										&& board[landRow - 1][landCol] != 12) {
									board[landRow - 1][landCol] = 8;
									bubbleMarks[landRow - 1][landCol] = -1;
									popCount++;
								}
							} else if (board[landRow - 1][landCol] != 0
									&& board[landRow - 1][landCol] != 12) {
								board[landRow - 1][landCol] = 8;
								bubbleMarks[landRow - 1][landCol] = -1;
								popCount++;
							} else if (board[landRow - 1][landCol + 1] != 0
									&& board[landRow - 1][landCol + 1] != 12) {
								board[landRow - 1][landCol + 1] = 8;
								bubbleMarks[landRow - 1][landCol + 1] = -1;
								popCount++;
							}
							// Floating bubbles are looked for only when the bomb removed a bubble
							// above it.
							if (popCount > 1) {
								markFloating();
							}
						}
						seatPopped[mySeat] += popCount;
						scoreDirty = true;
						GameFlow.sendCommand(new StringBuffer().append("44020")
								.append((char) popCount).toString());
						return;
					}
					// A normal bubble stopping in row 10 puts this player out.
					if (landRow >= 10) {
						eliminateSelf();
						return;
					}
					// Three or more connected bubbles of one colour pop. The landed bubble, the
					// group and the floating bubbles are reported together with 44020; a smaller
					// group leaves the bubble in place.
					if (popMatches()) {
						playBombSound();
						landDuration = 2;
						landing = true;
						markFloating();
						seatPopped[mySeat] += popCount;
						scoreDirty = true;
						GameFlow.sendCommand(new StringBuffer().append("44020")
								.append((char) popCount).toString());
						return;
					}
					return;
				}
			}
		}
	}

	// 标记不再与顶部相连的泡泡
	private void markFloating() {
		// Marks occupied cells that isFloating finds cut off from row 0, adding each one to
		// popCount. A second pass is made because isFloating's answer depends on cells already
		// marked removing, and the first pass marks them only as it goes.
		for (int pass = 0; pass < 2; pass++) {
			for (int row = 10; row >= 0; row--) {
				for (int col = 6; col >= 0; col--) {
					if (board[row][col] != 0 && board[row][col] != 8
							&& !removing[row][col]) {
						// searchStack is reset to just the start cell, so each cell gets a fresh
						// search.
						searchStack.removeAllElements();
						searchStack.addElement(new StringBuffer().append("")
								.append(row).append("^").append(col).toString());
						if (isFloating(row, col)) {
							removing[row][col] = true;
							popCount++;
						}
					}
				}
			}
		}
	}

	/**
	 * Depth-first test for whether (row, col) fails to reach row 0 through occupied cells.
	 * Directions 0 to 5 are up, upper diagonal, left, right, lower diagonal and down, with
	 * diagonals leaning left on even rows and right on odd rows. A direction that would leave the
	 * grid leaves the cell itself, which the check skips. Popped cells (8) count as empty.
	 */
	private boolean isFloating(int row, int col) {
		if (row == 0) {
			return false;
		}
		for (int dir = 0; dir < 6; dir++) {
			int nr = row;
			int nc = col;
			switch (dir) {
				case 0:
					if (nr - 1 >= 0) {
						nr--;
					}
					break;
				case 1:
					if (nr % 2 == 0) {
						if (nc - 1 >= 0 && nr - 1 >= 0) {
							nc--;
							nr--;
						}
						break;
					}
					if (nc + 1 < 7 && nr - 1 >= 0) {
						nc++;
						nr--;
					}
					break;
				case 2:
					if (nc - 1 >= 0) {
						nc--;
					}
					break;
				case 3:
					if (nc + 1 < 7) {
						nc++;
					}
					break;
				case 4:
					if (nr % 2 == 0) {
						if (nc - 1 >= 0 && nr + 1 < 11) {
							nc--;
							nr++;
						}
						break;
					}
					if (nc + 1 < 7 && nr + 1 < 11) {
						nc++;
						nr++;
					}
					break;
				case 5:
					if (nr + 1 < 11) {
						nr++;
					}
					break;
				default:
					break;
			}
			// An unvisited occupied neighbour is searched; if it reaches row 0, so does this cell.
			// searchStack keeps the search from cycling.
			if (!removing[nr][nc]
					&& !searchStack.contains(new StringBuffer().append("")
							.append(nr).append("^").append(nc).toString())
					&& board[nr][nc] != 0 && board[nr][nc] != 8
					&& (nr != row || nc != col)) {
				searchStack.addElement(new StringBuffer().append("").append(nr)
						.append("^").append(nc).toString());
				if (!isFloating(nr, nc)) {
					return false;
				}
			}
			// Meeting a neighbour already marked removing ends the search with floating, without
			// trying the later directions.
			if (removing[nr][nc]) {
				return true;
			}
		}
		return true;
	}

	/**
	 * Counts the same-coloured group around the landed cell with straight-line walks up, down,
	 * left and right from it and from its neighbouring column. At three or more, every visited
	 * cell becomes 8; visited is cleared in both cases.
	 */
	private boolean popMatches() {
		byte type;
		if ((type = board[landRow][landCol]) != 0) {
			popCount = 1;
			visited[landRow][landCol] = true;
			floodMark(landRow, landCol, 0, type, true);
			floodMark(landRow, landCol, 1, type, true);
			floodMark(landRow, landCol, 2, type, true);
			floodMark(landRow, landCol, 3, type, true);
			// Odd rows sit 3 px right of even ones, so the second diagonal of an even row runs
			// through column col - 1 and that of an odd row through col + 1.
			if (landRow % 2 == 0) {
				floodMark(landRow, landCol - 1, 0, type, true);
				floodMark(landRow, landCol - 1, 1, type, true);
			} else {
				floodMark(landRow, landCol + 1, 0, type, true);
				floodMark(landRow, landCol + 1, 1, type, true);
			}
			// Visited cells turn to 8 only when the group reached 3, such as the landed bubble
			// plus two same-coloured neighbours.
			for (int row = 10; row >= 0; row--) {
				for (int col = 6; col >= 0; col--) {
					if (visited[row][col] && popCount >= 3) {
						board[row][col] = 8;
						visited[row][col] = false;
					} else if (visited[row][col]) {
						visited[row][col] = false;
					}
				}
			}
			if (popCount >= 3) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks from (row, col) in one direction (0 up, 1 down, 2 left, 3 right) over matching cells,
	 * counting each new one. With recurse set, each new cell starts walks at right angles and
	 * along the neighbouring column; the walks started by direction 3 do not recurse. The start
	 * cell is not checked, and a start outside the grid returns at once, as when landCol - 1 is
	 * -1.
	 */
	private void floodMark(int row, int col, int dir, int type, boolean recurse) {
		while (row >= 0 && row < 11 && col >= 0 && col < 7) {
			switch (dir) {
				case 0:
					if (row - 1 >= 0) {
						row--;
						if (board[row][col] == type) {
							if (!visited[row][col]) {
								visited[row][col] = true;
								popCount++;
								if (recurse) {
									floodMark(row, col, 2, type, true);
									floodMark(row, col, 3, type, true);
									if (row % 2 == 0) {
										floodMark(row, col - 1, 0, type, true);
										continue;
									}
									floodMark(row, col + 1, 0, type, true);
								}
							}
							continue;
						}
					}
					break;
				case 1:
					if (row + 1 < 11) {
						row++;
						if (board[row][col] == type) {
							if (!visited[row][col]) {
								visited[row][col] = true;
								popCount++;
								if (recurse) {
									floodMark(row, col, 2, type, true);
									floodMark(row, col, 3, type, true);
									if (row % 2 == 0) {
										floodMark(row, col - 1, 1, type, true);
										continue;
									}
									floodMark(row, col + 1, 1, type, true);
								}
							}
							continue;
						}
					}
					break;
				case 2:
					if (col - 1 >= 0) {
						col--;
						if (board[row][col] == type) {
							if (!visited[row][col]) {
								visited[row][col] = true;
								popCount++;
								if (recurse) {
									floodMark(row, col, 0, type, true);
									floodMark(row, col, 1, type, true);
									if (row % 2 == 0) {
										floodMark(row, col - 1, 0, type, true);
										floodMark(row, col - 1, 1, type, true);
									}
								}
							}
							continue;
						}
					}
					break;
				case 3:
					if (col + 1 < 7) {
						col++;
						if (board[row][col] == type) {
							if (!visited[row][col]) {
								visited[row][col] = true;
								popCount++;
								if (recurse) {
									floodMark(row, col, 0, type, false);
									floodMark(row, col, 1, type, false);
									if (row % 2 != 0) {
										floodMark(row, col + 1, 0, type, false);
										floodMark(row, col + 1, 1, type, false);
									}
								}
							}
							continue;
						}
					}
					break;
				default:
					continue;
			}
			break;
		}
	}

	// 尝试在像素坐标处放置泡泡，成功时返回行列组成的字符串，否则返回空字符串
	private String placeBubble(int x, int y, byte color, int dir) {
		// Snaps a pixel position to a cell and fills it with color when a rule allows, returning
		// the row and column as two chars, or an empty string when nothing was placed. Positions
		// are relative to (56, 7) with 7-pixel cells, and odd rows shift 3 px right, so x 59 to 65
		// on an odd row maps to column 0.
		String result = "";
		int relX = x - 56;
		int rowY;
		int row = (rowY = y - 7) / 7;
		int col = relX / 7;
		if (row % 2 != 0) {
			relX -= 3;
			col = relX / 7;
		}

		if (row < 11 && row >= 0 && col >= 0 && col < 7) {
			// A bubble pressed against the ceiling takes its own cell, or else the nearest free
			// one to the right, then to the left.
			if (row == 0 && rowY == 0) {
				if (board[row][col] == 0) {
					board[row][col] = color;
					landRow = row;
					landCol = col;
				} else if (col + 1 < 7 && board[row][col + 1] == 0) {
					board[row][col + 1] = color;
					landRow = row;
					landCol = col + 1;
				} else if (col - 1 >= 0 && board[row][col - 1] == 0) {
					board[row][col - 1] = color;
					landRow = row;
					landCol = col - 1;
				}

				result = new StringBuffer().append((char) landRow)
						.append("").append((char) landCol).toString();
			} else if (row == 0 && board[row][col] == 0) {
				board[row][col] = color;
				landRow = row;
				landCol = col;
				result = new StringBuffer().append((char) landRow)
						.append("").append((char) landCol).toString();
			} else if (board[row][col] != 0
					&& (relX % 7 <= 4 || dir < 0)) {
				// Hitting an occupied cell within its left five pixels or while moving left takes
				// the right neighbour if that is the row's last cell. Otherwise it does so when
				// the cell's lower neighbours are free and the bubble is at pixel 3 or more;
				// failing both, placeRight searches below.
				if ((col + 1 == 5 && row % 2 != 0
						|| col + 1 == 6 && row % 2 == 0)
						&& board[row][col + 1] == 0) {
					board[row][col + 1] = color;
					landRow = row;
					landCol = col + 1;
					result = new StringBuffer().append((char) landRow)
							.append("").append((char) landCol).toString();
				}

				if (result.equals("") && isCellFree(row, col)
						&& relX % 7 >= 3
						&& col + 1 < 7
						&& (row % 2 == 0 || col < 5)
						&& board[row][col + 1] == 0) {
					board[row][col + 1] = color;
					landRow = row;
					landCol = col + 1;
					result = new StringBuffer().append((char) landRow)
							.append("").append((char) landCol).toString();
				}

				if (result.equals("")) {
					result = placeRight(row, col, color);
				}

			} else if (col + 1 < 7
					&& board[row][col + 1] != 0
					&& (relX % 7 > 2 || dir > 0)) {
				// Mirror case when the cell to the right is occupied and the bubble is past its
				// pixel 2 or moving right. Column 0 is taken at once; otherwise the current cell
				// is taken if the right cell's lower neighbours are free, and failing that
				// placeLeft searches below.
				if (col == 0 && board[row][col] == 0) {
					board[row][col] = color;
					landRow = row;
					landCol = col;
					result = new StringBuffer().append((char) landRow)
							.append("").append((char) landCol).toString();
				}

				if (result.equals("") && isCellFree(row, col + 1)
						&& relX % 7 <= 4 && col >= 0
						&& board[row][col] == 0) {
					board[row][col] = color;
					landRow = row;
					landCol = col;
					result = new StringBuffer().append((char) landRow)
							.append("").append((char) landCol).toString();
				}

				if (result.equals("")) {
					result = placeLeft(row, col + 1, color);
				}

			}
		}

		return result;
	}

	/**
	 * True when the cells touching (row, col) from below are empty: the same column and col - 1 on
	 * even rows, the same column and col + 1 on odd rows. A cell in the bottom row always counts
	 * as free.
	 */
	private boolean isCellFree(int row, int col) {
		int nextRow;
		if ((nextRow = row + 1) < 11) {
			if (board[nextRow][col] != 0) {
				return false;
			}

			if (row % 2 == 0) {
				if (col - 1 >= 0 && board[nextRow][col - 1] != 0) {
					return false;
				}
			} else if (col + 1 < 7 && board[nextRow][col + 1] != 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Searches below and right of a hit cell for a free spot in a fixed order: lower-right,
	 * straight down, lower-left at the right edge, lower-right with looser limits, the same row to
	 * the right, then two rows down. The (row + 1) % 2 and col tests keep column 6 out of odd
	 * rows.
	 */
	private String placeRight(int row, int col, byte color) {
		String result;
		if (row + 1 < 11 && (row + 1) % 2 == 0 && col < 6
				&& board[row + 1][col + 1] == 0) {
			board[row + 1][col + 1] = color;
			landRow = row + 1;
			landCol = col + 1;
			result = new StringBuffer().append((char) landRow).append("")
					.append((char) landCol).toString();
		} else if (row + 1 < 11 && ((row + 1) % 2 == 0 || col < 6)
				&& board[row + 1][col] == 0) {
			board[row + 1][col] = color;
			landRow = row + 1;
			landCol = col;
			result = new StringBuffer().append((char) landRow).append("")
					.append((char) landCol).toString();
		} else if (col == 6 && row + 1 < 11 && col - 1 >= 0 && row % 2 == 0
				&& board[row + 1][col - 1] == 0) {
			board[row + 1][col - 1] = color;
			landRow = row + 1;
			landCol = col - 1;
			result = new StringBuffer().append((char) landRow).append("")
					.append((char) landCol).toString();
		} else if (row + 1 < 11 && col + 1 < 7 && ((row + 1) % 2 == 0 || col < 5)
				&& board[row + 1][col + 1] == 0) {
			board[row + 1][col + 1] = color;
			landRow = row + 1;
			landCol = col + 1;
			result = new StringBuffer().append((char) landRow).append("")
					.append((char) landCol).toString();
		} else if (col + 1 < 7 && (row % 2 == 0 || col < 5)
				&& board[row][col + 1] == 0) {
			board[row][col + 1] = color;
			landRow = row;
			landCol = col + 1;
			result = new StringBuffer().append((char) landRow).append("")
					.append((char) landCol).toString();
		} else if (row + 2 < 11 && ((row + 1) % 2 == 0 || col < 6)
				&& board[row + 2][col] == 0) {
			board[row + 2][col] = color;
			landRow = row + 2;
			landCol = col;
			result = new StringBuffer().append((char) landRow).append("")
					.append((char) landCol).toString();
		} else {
			// Nothing free nearby: the same search repeats one row lower.
			result = placeRight(row + 1, col, color);
		}

		return result;
	}

	/**
	 * Left-hand counterpart of placeRight, trying lower-left, straight down, lower-left on any
	 * row, the same row to the left and two rows down before moving one row lower.
	 */
	private String placeLeft(int row, int col, byte color) {
		String result;
		if (row + 1 < 11 && col - 1 >= 0 && row % 2 == 0
				&& board[row + 1][col - 1] == 0) {
			board[row + 1][col - 1] = color;
			landRow = row + 1;
			landCol = col - 1;
			result = new StringBuffer().append((char) landRow).append("")
					.append((char) landCol).toString();
		} else if (row + 1 < 11 && (row % 2 != 0 || col < 6)
				&& board[row + 1][col] == 0) {
			board[row + 1][col] = color;
			landRow = row + 1;
			landCol = col;
			result = new StringBuffer().append((char) landRow).append("")
					.append((char) landCol).toString();
		} else if (row + 1 < 11 && col - 1 >= 0 && board[row + 1][col - 1] == 0) {
			board[row + 1][col - 1] = color;
			landRow = row + 1;
			landCol = col - 1;
			result = new StringBuffer().append((char) landRow).append("")
					.append((char) landCol).toString();
		} else if (col - 1 >= 0 && board[row][col - 1] == 0) {
			board[row][col - 1] = color;
			landRow = row;
			landCol = col - 1;
			result = new StringBuffer().append((char) landRow).append("")
					.append((char) landCol).toString();
		} else if (row + 2 < 11 && ((row + 2) % 2 != 0 || col < 6)
				&& board[row + 2][col] == 0) {
			board[row + 2][col] = color;
			landRow = row + 2;
			landCol = col;
			result = new StringBuffer().append((char) landRow).append("")
					.append((char) landCol).toString();
		} else {
			result = placeLeft(row + 1, col, color);
		}

		return result;
	}

	/**
	 * Moves the queue on: the shooter bubble flies, the preview moves into the shooter, and a new
	 * random colour 1 to 7 fills the preview. A crystal or bomb set by applyPower is therefore the
	 * next bubble fired.
	 */
	private void advanceColors() {
		shootColor = currentColor;
		currentColor = nextColor;
		nextColor = (byte) ((random.nextInt() >>> 1) % 7 + 1);
	}

	private void drawFlyingBubble(Graphics graphics) {
		if (bubbleActive) {
			drawBubble(graphics, bubbleX, bubbleY, shootColor);
		}
	}

	/**
	 * Draws the aim line, the shooter bubble and the next-colour preview. The board clip set here
	 * bounds only the aim line, since drawBubble sets its own clip.
	 */
	private void drawShooter(Graphics graphics) {
		graphics.setClip(56, 7, 49, 100);
		// The aim line runs from (80, 94) to a point 4 px out per angle step and is hidden by the
		// lost-aim magic.
		int aimX = 77 + 4 * aimAngle;
		int aimY = 46 + 4 * Math.abs(aimAngle);
		int dirX = 77 + 1 * aimAngle;
		int dirY = 80 + 1 * Math.abs(aimAngle);
		if (!aimHidden) {
			graphics.setColor(14490423);
			graphics.drawLine(80, 94, aimX + 3, aimY + 3);
		}
		// 即将自动发射时闪烁
		if (shootDelay >= 30 || shootDelay % 5 != 0) {
			// Blinks the shooter bubble when fewer than 30 ticks remain before the auto shot,
			// hiding it on multiples of 5.
			drawBubble(graphics, dirX, dirY, currentColor);
		}
		// Preview of the next colour at (34, 20), left of the board.
		drawBubble(graphics, 34, 20, nextColor);
		GameScreen.setFullClip(graphics);
	}

	/**
	 * Rebuilds the offscreen board only when redrawBoard is set, then always blits it. Cells are
	 * drawn at 7 px steps, with odd rows 3 px right.
	 */
	private void drawBoard(Graphics graphics) {
		if (redrawBoard) {
			redrawBoard = false;
			// The background is copied with the board's offset, so the buffer matches the screen
			// beneath it.
			boardGraphics.drawImage(gameBgImage, -56, -7, 0);
			int rowY = 0;
			for (int row = 0; row < board.length; row++) {
				int x;
				if (row % 2 == 0) {
					x = 0;
				} else {
					x = 3;
				}
				for (int col = 0; col < board[row].length; col++) {
					if (board[row][col] != -1) {
						// Detached cells slide down 5 px per animation tick.
						if (removing[row][col]) {
							drawBubble(boardGraphics, x, rowY
									+ landTimer * 5, board[row][col]);
						} else if (falling[row][col]) {
							// Falling penalty cells start lower the further left they are and rise
							// into place: column 2 is drawn 18 px low at tick 0, 12 at tick 1, 8
							// at tick 2, and 6 at ticks 3 and 4.
							drawBubble(boardGraphics, x, rowY + 28 - col
									* 5 - landTimer
									* (7 - landTimer), board[row][col]);
						} else {
							drawBubble(boardGraphics, x, rowY,
									board[row][col]);
						}
					}
					x += 7;
				}
				rowY += 7;
			}
		}
		graphics.drawImage(boardImage, 56, 7, 0);
	}

	/**
	 * Draws one 7x7 cell through a 7x7 clip. Types 1 to 9 take frame type - 1 of the bubble sheet.
	 * Type 0 shifts the sheet 7 px down, so nothing falls inside the clip and empty cells draw
	 * nothing. Types 10 and up take frame type - 10 of the magic sheet, so stone (12) uses frame
	 * 2.
	 */
	private void drawBubble(Graphics graphics, int x, int y, int type) {
		// Under colour blindness every non-empty cell uses the same frame, row 3 of the magic
		// sheet.
		if (colorBlindActive && type > 0) {
			graphics.setClip(x, y, 7, 7);
			graphics.drawImage(magicIcon, x, y - 21, 0);
		} else if (type < 10) {
			graphics.setClip(x, y, 7, 7);
			graphics.drawImage(bubbleIcon, x, y - (type - 1) * 7, 0);
		} else {
			type -= 10;
			graphics.setClip(x, y, 7, 7);
			graphics.drawImage(magicIcon, x, y - type * 7, 0);
		}
		GameScreen.setFullClip(graphics);
	}

	/**
	 * Flashes a solid bar over the stone row every 5 ticks of the warning.
	 */
	private void drawStoneRow(Graphics graphics) {
		if (stoneRowPending && stoneRowTimer % 5 == 0) {
			graphics.setColor(16777215);
			graphics.fillRect(56, 7 + 7 * stoneRow, 49, 7);
		}
	}

	private void clearMarks() {
		for (int row = 10; row >= 0; row--) {
			for (int col = 6; col >= 0; col--) {
				bubbleMarks[row][col] = -1;
			}
		}
	}

	/**
	 * When items are enabled, puts a treasure mark on a random bubble, trying up to 100 more
	 * random cells to find one that is occupied, unmarked, below 10 and not colour 3 or 5. The
	 * colour picks the magic: 1 gives 1, 2 gives 4, 4 gives 3, 6 gives 0 and 7 gives 2.
	 */
	private void placeTreasure() {
		if (GameScreen.itemsEnabled) {
			int tries = 0;
			int row = (random.nextInt() >>> 1) % 11;
			int col = (random.nextInt() >>> 1) % 7;
			while (bubbleMarks[row][col] != -1
					|| board[row][col] == 0
					|| board[row][col] == 3
					|| board[row][col] == 5
					|| board[row][col] >= 10) {
				row = (random.nextInt() >>> 1) % 11;
				col = (random.nextInt() >>> 1) % 7;
				if (++tries > 100) {
					break;
				}
			}

			// After 101 failed tries the loop breaks with tries at 101, and no mark is placed.
			if (tries <= 100) {
				int magicType = 0;
				switch (board[row][col]) {
					case 1:
						magicType = 1;
						break;
					case 2:
						magicType = 4;
						break;
					case 4:
						magicType = 3;
						break;
					case 6:
						magicType = 0;
						break;
					case 7:
						magicType = 2;
						break;
					default:
						break;
				}

				bubbleMarks[row][col] = (byte) magicType;
			}
		}
	}

	/**
	 * Draws marks during the visible blink phase, using frame 8 of the bubble sheet over each
	 * marked cell at the board's offsets.
	 */
	private void drawMarks(Graphics graphics) {
		if (flashPhase == 0) {
			int y = 7;
			for (int row = 0; row < bubbleMarks.length; row++) {
				int x;
				if (row % 2 == 0) {
					x = 56;
				} else {
					x = 59;
				}

				for (int col = 0; col < bubbleMarks[row].length; col++) {
					if (bubbleMarks[row][col] != -1) {
						graphics.setClip(x, y, 7, 7);
						graphics.drawImage(bubbleIcon, x, y - 56, 0);
					}

					x += 7;
				}

				y += 7;
			}

			GameScreen.setFullClip(graphics);
		}
	}
}
