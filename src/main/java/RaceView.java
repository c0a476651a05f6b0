/*
 * Draws a pseudo-3D racing scene and runs the race around it: opponent movement, player
 * collisions, pickups, ramps, crashes and the HUD. Each frame, paint calls buildTrack, which
 * projects every visible track row, object and opponent into screen coordinates stored in columns,
 * columnObjects and rowObjects. drawTrack then walks those rows from far to near, painting road,
 * roadside, posts, finish arch, ramps, tunnel walls and lights, opponents, the player, popups and
 * the HUD. updateOpponents and checkCollisions are separate public steps that change opponents,
 * the Rider and track objects; a collected item has its type set to 666, which the drawing code
 * then skips. Track positions are 8.8 fixed-point units, where distance >> 8 gives units and 40
 * units make one segment, and the static screenWidth and screenHeight feed every projection and
 * clip.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * progressImage and waterFrames are static, so every instance shares them, and release on any
 * instance clears waterFrames for all of them.
 */
public class RaceView {
	/** 场景数据 */
	public TrackData trackData;

	/**  跑者图片：各级别横坐标、宽度  */
	private static final int[] runnerRegions = { 0,29, 29,21, 50,13, 63,7, 70,4 };

	/** 路边物体：各世界、各级别横坐标、宽度 */
	private static final int[] objectRegions = { 0,27,27,16, 43,9, 52,5, 0,39,39,22, 61,11, 72,7, 0,54,54,26, 80,13, 93,5 };

	/** 道具图片：各类型、各级别横坐标、宽度 */
	public static final int[] spriteRegions = { 0,24,24,16, 40,12, 52,8, 60,4, 0,22,22,15, 37,11, 48,8, 56,5, 0,19,19,13, 32,9, 41,7, 48,4, 0,14,0,14 };

	/** 位置排名数字宽度 */
	private static final int POSNUM_WIDTH = 17;

	/** 画布、图像上下文 */
	public Graphics graphics;
	public GraphicsContext graphicsContext;
	public int level; //当前等级

	/** 背景层 */
	private BackgroundLayer backdrop;
	/** 提示图标 */
	private Vector popups;
	private Image skyImage;
	private Image picnicImage;
	private Image lightImage;
	public Image[] pieceImages;
	private Image objectSheet;
	private Image iconSheet;
	/** 状态文字 */
	public Image statusImage;
	/**
	 * Static and reloaded by every constructor; the HUD bar pieces and the rising icons in
	 * drawEffects are both cut from this sheet at fixed x offsets.
	 */
	public static Image progressImage;
	/** 位置排名数字 */
	public Image numberImage;
	/** 水面动画帧 */
	private static Image[] waterFrames;
	private boolean playerActive = true;
	/**
	 * Copy of the player's sway, taken in paint just before drawWater, which uses it with
	 * trackOffset to scroll the water tiles.
	 */
	private int scrollOffset;

	/** 场景宽、高 */
	public static int screenWidth = -1;
	/**
	 * Both sizes start at -1 and are read by init, by every projection in buildTrack and by
	 * drawClipped, so they need setting before a RaceView is built.
	 */
	public static int screenHeight = -1;

	private RandomSource game;
	/** 每行赛道的屏幕坐标及附属数据 */
	private int[][] columns;
	/**
	 * Per-row vectors from trackData.objectsInColumn; buildTrack writes each object's screen x and
	 * bottom y into entries 2 and 3 of its int[], and drawTrack reads those along with the
	 * position in entry 1 and the type in entry 4.
	 */
	private Vector[] columnObjects;
	/**
	 * Thirteen colours rebuilt for each row in drawTrack so they shift with depth; roadside
	 * nibbles in columns[row][16] and trackData.variant select from it.
	 */
	private int[] palette;
	/**
	 * Set by buildTrack when any visible row lies in a tunnel; insideTunnel additionally hides the
	 * backdrop, sky and water.
	 */
	private boolean hasTunnel;
	private boolean insideTunnel;
	/**
	 * Row index where a tunnel starts, meaning the first visible tunnel segment whose previous
	 * segment has none, or -1; the opening rectangle and facade height below belong to that row
	 * and are clamped to the top of the screen.
	 */
	private int portalRow;
	private int openingLeftX;
	private int openingRightX;
	private int openingTopY;
	private int facadeTopY;
	/**
	 * Tunnel rows with the innermost left and right road edges (leftWallX is the largest left x,
	 * rightWallX the smallest right x), or -1; drawTrack blacks out the screen outside these edges
	 * and isOccluded hides lights beyond them.
	 */
	private int leftWallRow;
	private int rightWallRow;
	/**
	 * Top y of the tunnel ceiling above the exit; drawTrack fills black from the top of the screen
	 * down to it between the walls.
	 */
	private int exitTopY;
	private int leftWallX;
	private int rightWallX;
	/**
	 * Nearest visible row whose curve value marks the track end, or -1; the finish arch is drawn
	 * on that row.
	 */
	private int archRow = -1;
	/**
	 * Extremes of the projected road over the visible rows, each stored with the depth value of
	 * the row that set it; minYBase is the highest road top and serves as the horizon for the
	 * backdrop, sky and water.
	 */
	private int positionXRow;
	private int minXRow;
	private int minYRow;
	private int positionX;
	private int minX;
	private int minYBase;
	/**
	 * Lateral drift of the scenery: buildTrack lowers it by the nearest row's curve each frame,
	 * and the backdrop, sky and water scroll with it, so the background moves against the bend.
	 */
	private int trackOffset;
	/**
	 * Set of roadside water sides seen by buildTrack, 1 for the left and 2 for the right; any
	 * non-zero value makes paint draw the water strip.
	 */
	private int waterSides;
	private short[] waterHeights;
	/**
	 * Grows by 16 * speed whenever the water is drawn.
	 */
	private int flashCount = 0;
	/** 撞车时飞散的道具 */
	private int[][] crashPieces;
	/**
	 * crashPieces holds eight debris pieces thrown by crash, each as x and y in 8.8 fixed point,
	 * remaining life, x velocity and y velocity. crashTimer is set to 9216 by crash and lowered by
	 * speed in drawEffects; zero means the rider is drawn normally.
	 */
	private int crashTimer = 0;
	/**
	 * crashFrom is the sway at impact and crashTarget (the v passed to crash) the sway the rider
	 * is eased back to during the last 4608 of the countdown.
	 */
	private int crashTarget;
	private int crashFrom;
	private boolean withOpponents;
	/** 跑者 */
	private Image runnerImage;
	/** 0横偏 1距离 2屏幕横坐标 3屏幕纵坐标 4速度 5目标横偏 6横向速度 7 8编号 */
	private int[][] opponents;
	/**
	 * In opponents, entry 1 is 16.16 fixed point: the high half is the segment and the low half
	 * the fraction of it, so 32768 is halfway through segment 0; entry 8 indexes this array. Each
	 * entry here is the time that opponent last touched a ramp; within 1800 ms the opponent
	 * neither accelerates nor collides with the player and is drawn bouncing.
	 */
	private long[] opponentHitTimes;
	/**
	 * Opponents present in each visible row, rebuilt by buildTrack and kept in increasing order of
	 * entry 1.
	 */
	private Vector[] rowObjects;
	/**
	 * Frame step factor from setSpeed; each per-frame change in this class, such as opponent
	 * speed, crash countdown and popup motion, is multiplied by it and shifted down.
	 */
	private int speed;
	/**
	 * Curve sum of the nearest row, as computed by buildTrack.
	 */
	public int slope;
	/**
	 * Count of opponents more than 35 units ahead of the player, recomputed by updateRacers;
	 * resetState sets it to 6.
	 */
	public int opponentsAhead;
	/**
	 * Ring buffer of start times for the rising icons drawn by drawEffects; flashIndex keeps
	 * counting and is taken modulo the length, so the eleventh entry overwrites the first.
	 */
	private long[] flashTimes = new long[10];
	private int flashIndex = 0;
	/**
	 * Type index and time of the last collected item, set in checkCollisions.
	 */
	private int hitIndex;
	private long lastHitTime;

	/**
	 * Loads the track from resource /d.b for the given level, then images named after
	 * trackData.version, so trackData has to exist before init and before the version-dependent
	 * loads. withOpponents is set before resetState, which reads it to build the opponent arrays.
	 */
	public RaceView(RandomSource game, Graphics graphics, GraphicsContext graphicsContext, int level, boolean withOpponents) {
		this.game = game;
		progressImage = GameCanvas.loadImage("tutka");
		this.level = level;
		this.trackData = new TrackData(getClass().getResourceAsStream( "/d.b" ), level);
		// Ten rows is the most buildTrack may project; each row has 20 slots for edges, heights,
		// post, light, bank, ramp and roadside data.
		this.columns = new int[10][20];
		this.columnObjects = new Vector[10];
		this.palette = new int[13];
		init(graphics, graphicsContext, this.trackData.mode);
		lightImage = GameCanvas.loadImage("z");
	/////////////////////原场景背景///////////////////////
		skyImage = GameCanvas.loadImage("bg" + trackData.version);
		objectSheet = GameCanvas.loadImage("o" + trackData.version);
	/////////////////////障碍物图片///////////////////////
		pieceImages = new Image[4];
		// Slot type - 1 holds the sheet for item type 1 to 4 as stored in object entry 4.
		for (int i = 0; i < pieceImages.length - 1; i++) {
			pieceImages[i] = GameCanvas.loadImage("b"+ (i + 1));
		}
		pieceImages[3] = GameCanvas.loadImage("b4");
		
		// waterFrames is loaded only when null, so instances share one copy; release nulls it and
		// the next constructor loads it again.
		if(waterFrames == null){
			waterFrames = new Image[3];
			waterFrames[0] = GameCanvas.loadImage("water_1");
			waterFrames[1] = GameCanvas.loadImage("water_2");
			waterFrames[2] = GameCanvas.loadImage("water_3");
		}
		this.withOpponents = withOpponents;
		runnerImage = GameCanvas.loadImage("e1");
		iconSheet = GameCanvas.loadImage("hud");
		// Stays null until loadStatusImages runs, and paint needs it for the title screen.
		statusImage = null;
		numberImage = GameCanvas.loadImage("posnum");
		resetState();
	}

	/**
	 * Can be called again to switch the drawing target; it also builds a new backdrop for the
	 * given mode and refills waterHeights.
	 */
	public void init(Graphics graphics, GraphicsContext graphicsContext, int mode) {
		/** 初始化游戏画布、图像上下文 */
		this.graphics = graphics;
		this.graphicsContext = graphicsContext;
		backdrop = new BackgroundLayer(mode);
		
		waterHeights = new short[screenWidth * (screenHeight>>1)];
		for(int i=0;i< waterHeights.length; i++){
			waterHeights[i] = 0x7000; 
		}
	}

	/** 加载状态图片 */
	public void loadStatusImages(int showEnd) {
		// Loads the two images that paint draws when called without a player; Graphics.drawImage
		// throws NullPointerException on a null image, so this has to run before a title-screen
		// paint.
		picnicImage = GameCanvas.loadImage("es");
		statusImage = GameCanvas.loadImage("ej");
	}
	
	public void setSpeed(int speed) {
		this.speed = speed;
	}

	/** 状态初始化 */
	public void resetState() {
		// Prepares a new race: opponents are rebuilt in alternating lanes near the start, crash
		// state and counters are cleared, and trackData.finishLoad is called.
		popups = new Vector();
	/////////////////////对手数据初始化////////////////////////
		if (withOpponents) {
			opponents = new int[6][9];
			for (int i = 0; i < 6; i++) {
				opponents[i][8] = i;
			}
			opponentHitTimes = new long[6];
			rowObjects = new Vector[10];
			for (int i = 0; i < 6; i++) {
				// Even-numbered opponents start left of centre and odd ones right, 1536 units out.
				opponents[i][0] = (i & 1) == 0 ? -1536 : 1536;
				// Start positions in 16.16: opponent i is (20 + 5i) / 40 of a segment in, so
				// opponent 0 sits at 32768, half a segment, and opponent 4 at 65536, the start of
				// segment 1.
				opponents[i][1] = ((20 + i * 5) << 16) / 40;
				// Shift binds looser than addition, so this is (32 + r) >> 2 with r from 0 to 63,
				// giving 8 to 23.
				opponents[i][6] = 32 + (RandomSource.next() & 63) >> 2;
			}
		}
		crashTimer = 0;
		slope = 0;
		opponentsAhead = 6;
		trackOffset = 0;
		trackData.finishLoad();
		crashPieces = new int[8][5];
	}

	/** 释放资源 */
	public void release() {
		// After release the view can't be painted, since columns and trackData are null; clearing
		// the static waterFrames also affects other instances.
		if (backdrop != null) {
			backdrop.release();
		}
		backdrop = null;
		waterHeights = null;
		skyImage = null;
		lightImage = null;
		picnicImage = null;
		objectSheet = null;
		if(trackData != null){
			trackData.objects = null;
		}
		trackData =null;
		columns = null;
		if (waterFrames != null) {
			waterFrames[2] = waterFrames[1] = waterFrames[0] = null;
		}
		waterFrames = null;
	}

	/** 对手逻辑 */
	public void updateOpponents(Rider player) {
		// Without opponents there is nothing to move.
		if (withOpponents) {
			updateRacers(player);
		}
	}

	/** 场景绘制，player 为 null 时绘制标题画面 */
	public void paint(Rider player) {
		// The player's sway is the horizontal camera offset used for the parallax and the water
		// scroll.
		int visualOffset;
		if (player != null) {
			visualOffset = player.sway;
			buildTrack(visualOffset, player.distance, player.speed);
		} else {
			visualOffset = 0;
			// With no player, the horizon is fixed at mid-screen and waterSides = 1 makes the water
			// strip draw on the title screen.
			minYBase = screenHeight >> 1;
			waterSides = 1;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		/////////////////////背景视差滚动////////////////////////////////////
		if (!insideTunnel) {
			if (player == null) {
				backdrop.paint(graphics, 0, 0, screenWidth, minYBase, 0);
			} else {
				// The backdrop scrolls by the camera offset minus trackOffset, divided by 1024, so
				// it moves much slower than the road.
				backdrop.paint(graphics, 0, 0, screenWidth, minYBase, -((visualOffset - trackOffset) >> 10));
			}
		}
		if (!insideTunnel) {
			// Java % keeps the sign, so skyX lies between -width and width; skyX2 is the
			// neighbouring copy one width to the right when skyX is at most 0, or one width to the
			// left when it is positive. With width 100 and skyX 30 the copies go at 30 and -70,
			// and a third at 130 if that is still left of the screen's right edge.
			int skyX = (((visualOffset >> 2) + trackOffset) >> 7) % skyImage.getWidth();
			int skyX2 = skyX + skyImage.getWidth();
			if (skyX > 0) {
				skyX2 -= (skyImage.getWidth() << 1);
			}
			graphics.drawImage(skyImage, skyX, minYBase, Graphics.LEFT|Graphics.BOTTOM);
			graphics.drawImage(skyImage, skyX2, minYBase, Graphics.LEFT|Graphics.BOTTOM);
			if (skyX > 0 && skyX + skyImage.getWidth() < screenWidth) {
				graphics.drawImage(skyImage, skyX + skyImage.getWidth(), minYBase, Graphics.LEFT|Graphics.BOTTOM);
			} else if (skyX2 + skyImage.getWidth() < screenWidth) {
				graphics.drawImage(skyImage, skyX2 + skyImage.getWidth(), minYBase, Graphics.LEFT|Graphics.BOTTOM);
			}
		}
			
		/////////////////////水面///////////////////
		if (waterSides != 0 && !insideTunnel) {
			if(player == null){
				playerActive = false;
			}else {
				playerActive = true;
			}
			scrollOffset = visualOffset;
			// Water tiles start at the horizon and take the sky image's height.
			drawWater(0, minYBase, screenWidth, skyImage.getHeight());
			flashCount += (16 * speed);
		}
		
		if (player != null) {
			drawTrack(player);
		} else {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// The status banner enters from 10 px past the right edge and moves one pixel left for
			// every 128 ms since RandomSource.startTime.
			graphics.drawImage(statusImage, screenWidth + 10 - (int) ((System.currentTimeMillis() - RandomSource.startTime) >> 7), 84, Graphics.LEFT|Graphics.TOP);
			graphics.drawImage(picnicImage, screenWidth>>1, screenHeight, Graphics.HCENTER|Graphics.BOTTOM);
			// One rising icon is queued every 16 frames so the title screen keeps showing them.
			if ((RandomSource.frame & 0xf) == 0) {
				flashTimes[(flashIndex++) % flashTimes.length] = System.currentTimeMillis();
			}
			// With a null player drawEffects only draws the rising icons, shifted 22 px left.
			drawEffects(null);
		}
	}
	
	/** 计算各行赛道的屏幕坐标 */
	private void buildTrack(int sway, int distance, int speed) {
		// Walks visible rows from near to far, accumulating curve and hill sums so each farther
		// row bends and rises more, and writes screen geometry for road, objects, opponents,
		// posts, ramps, tunnel and arch into the per-row arrays. It also records the extremes and
		// tunnel rows that drawTrack and isOccluded need, and moves trackOffset and slope from the
		// nearest row.
		hasTunnel = false;
		insideTunnel = false;
		exitTopY = -1;
		rightWallRow = -1;
		leftWallRow = -1;
		portalRow = -1;
		leftWallX = 0;
		rightWallX = screenWidth;
		archRow = -1;
		waterSides = 0;
		int curveSum = 0;
		int hillSum = 0;
		int scale = 0;
		// depth starts at minus the camera's position within its segment and grows by 40 per row:
		// for distance >> 8 = 1234 it is -34, so row 0 uses scale 1, row 1 scale 6 and row 2 scale
		// 46.
		int depth = -((distance >> 8) % 40);
		positionX = 0;
		minX = screenWidth;
		minYBase = screenHeight;
		int iRow = 0;
		// settings[3] is the number of visible rows and must not exceed 10, the size of columns,
		// columnObjects and rowObjects.
		while (iRow < GameCanvas.settings[3]) {
			// Clamped to at least 1 so the divisions below never divide by zero; a row starting
			// behind the camera therefore projects at full size.
			scale = depth <= 0 ? 1 : depth;
			boolean alt = false;
			// Only row 0 passes true to the track tables' valueAt.
			if (iRow == 0) {
				alt = true;
			}
			int sideColors = 0;
			int segment = (distance >> 8) / 40 + iRow;
			// Width code from the surface table: 1 gives half-width 2048, 5 gives 1280, any other
			// code 3072; checkCollisions and updateRacers use the same mapping.
			int widthType = trackData.surfaceTable.valueAt(segment, alt);
			int halfWidth = 3072;
			if (widthType == 1) {
				halfWidth = 2048;
			} else if (widthType == 5) {
				halfWidth = 1280;
			}
			columns[iRow][17] = widthType;
			// Dividing by scale is the perspective step: the same lateral offset shrinks toward
			// the centre as rows get farther away.
			int leftEdgeX = (sway - halfWidth) / scale;
			int rightEdgeX = (sway + halfWidth) / scale;
			// lift is how far below mid-screen the row's road lies: 1280 px at scale 1, 27 at
			// scale 46.
			int lift = 1280 / scale;
			if (leftEdgeX == 0) {
				leftEdgeX = 1;
			}
			if (rightEdgeX == 0) {
				rightEdgeX = 1;
			}
			// Table values are centred on 256; raw values 0 and 1 become -256 and -255 and are
			// treated as the track end below.
			int curve = trackData.xTable.valueAt(segment, alt) - 256;
			int hill = trackData.yTable.valueAt(segment, alt) - 256;
			// 赛道结束段
			if (curve == -256 || curve == -255) {
				curve = 0;
				hill = 0;
				// archRow keeps the nearest row carrying the end marker.
				if (archRow == -1 || archRow > iRow) {
					archRow = iRow;
				}
			}
			// The sums run over all nearer rows, so a bend in row 2 also shifts rows 3 onward.
			curveSum += curve;
			hillSum += hill;
			if (iRow == 0) {
				// Only the nearest row drives the background drift: with curveSum 20 and speed 64
				// it moves 20 * 9 >> 7 = 1 unit this frame.
				trackOffset -= curveSum * ((speed >> 3) + 1) >> 7;
				slope = curveSum;
			}
			// Dividing by lift (1280 / scale) scales the bend up with depth: curveSum 100 shifts a
			// row at scale 1 by 0 px but one at scale 46 (lift 27) by 3 px.
			int shiftLeft = curveSum / lift;
			int shiftRight = curveSum / lift;
			// The hill sum moves the row vertically by hillSum divided by 4000 / scale, in integer
			// steps.
			int shiftY = hillSum / (4000 / scale);
			int top_leftX = leftEdgeX + ((screenWidth >> 1) + shiftLeft);
			int top_rightX = rightEdgeX + ((screenWidth >> 1) + shiftRight);
			int top_topY = lift + ((screenHeight >> 1) + shiftY);
			// positionX, minX and minYBase keep the visible extremes, each with the depth of the
			// row that set it.
			if (top_leftX > positionX) {
				positionX = top_leftX;
				positionXRow = depth;
			}
			if (top_rightX < minX) {
				minX = top_rightX;
				minXRow = depth;
			}
			if (top_topY < minYBase) {
				minYBase = top_topY;
				minYRow = depth;
			}
			columns[iRow][0] = top_leftX;
			columns[iRow][2] = top_rightX;
			columns[iRow][1] = top_topY;
			/////////////////////存储障碍物///////////////////
			columnObjects[iRow] = trackData.objectsInColumn(segment, alt);
			// Objects get the same projection with their own depth: the row depth plus their
			// offset in the segment, entry 1 modulo 40.
			for(int j=0;j<columnObjects[iRow].size();j++){
				int[] tempData = (int[]) columnObjects[iRow].elementAt(j);
				int scale1 = depth + tempData[1] % 40;
				if (scale1 <= 0) {
					scale1 = 1;
				}
				int objectX = (sway + tempData[0]) / scale1;
				int objectLift = 1280 / scale1;
				if (objectLift <= 0) {
					objectLift = 1;
				}
				tempData[2] = objectX + (curveSum / objectLift + (screenWidth >> 1));
				tempData[3] = objectLift + (hillSum / (4000 / scale1) + (screenHeight >> 1));
			}
			/////////////////////对手///////////////////
			if (withOpponents) {
				// Cleared each frame, so a row with no opponent in its segment holds null, which
				// drawTrack checks.
				rowObjects[iRow] = null;
				for (int j = 0; j < 6; j++) {
					if (opponents[j][1] >> 16 == segment) {
						boolean needsSort = false;
						if (rowObjects[iRow] == null) {
							rowObjects[iRow] = new Vector();
						} else {
							needsSort = true;
						}
						// The low 16 bits are the fraction of a segment, scaled here to 0..39
						// units: 32768 gives 20.
						int opponentDepth = depth + ((opponents[j][1] & 0xffff) * 40 >> 16);
						if (opponentDepth <= 0) {
							opponentDepth = 1;
						}
						int opponentX = (sway + opponents[j][0]) / opponentDepth;
						int opponentLift = 1280 / opponentDepth;
						if (opponentLift <= 0) {
							opponentLift = 1;
						}
						opponents[j][2] = opponentX + (curveSum / opponentLift + (screenWidth >> 1));
						opponents[j][3] = opponentLift + (hillSum / (4000 / opponentDepth) + (screenHeight >> 1));
						// The vector holds the opponent's own array, not a copy, until a sort swap
						// below replaces it.
						rowObjects[iRow].addElement(opponents[j]);
						// Bubble sort by entry 1, needed only once a second opponent shares the
						// row; drawTrack walks the list backwards, so the farthest opponent is
						// drawn first.
						if (needsSort) {
							for (int pass = 1; pass < rowObjects[iRow].size(); pass++) {
								for (int k = 0; k < rowObjects[iRow].size() - pass; k++) {
									if (((int[]) rowObjects[iRow].elementAt(k + 1))[1] < ((int[]) rowObjects[iRow].elementAt(k))[1]) {
										// The swap stores a fresh copy of element k + 1; drawTrack
										// reads only entries 1, 2, 3, 6 and 8, all of which are
										// copied, and rowObjects is rebuilt next frame.
										int[] copy = new int[9];
										System.arraycopy(rowObjects[iRow].elementAt(k + 1), 0, copy, 0, 9);
										rowObjects[iRow].setElementAt(rowObjects[iRow].elementAt(k), k + 1);
										rowObjects[iRow].setElementAt(copy, k);
									}
								}
							}
						}
					}
				}
			}
			/////////////////////路边柱子///////////////////
			columns[iRow][4] = columns[iRow][6] = 0;
			// Bank flags are zeroed each row and set to 3 only on tunnel rows. Bits 16 to 19 of
			// the block table select roadside features: 1 to 3 are posts on the left, right or
			// both at 4272 units from centre; 4 to 6 store heights and, on even segments, flag 7
			// on the same sides, only from scale 10 outwards.
			int poleType = (trackData.blockTable.valueAt(segment, alt) & 0xf0000) >> 16;
			if (poleType != 0) {
				if (poleType <= 3) {
					if (poleType != 2) {
						// Columns 8 and 9 are the left post's x span and 10 and 11 the right's,
						// each 384 units wide before projection.
						columns[iRow][8] = (sway - 4272 - 192) / scale + shiftLeft + (screenWidth >> 1);
						columns[iRow][9] = (sway - 4272 + 192) / scale + shiftRight + (screenWidth >> 1);
					}
					if (poleType != 1) {
						columns[iRow][10] = (sway + 4272 - 192) / scale + shiftLeft + (screenWidth >> 1);
						columns[iRow][11] = (sway + 4272 + 192) / scale + shiftRight + (screenWidth >> 1);
					}
					// Post top: 1280 units above mid-screen at this depth, shifted by the hill.
					columns[iRow][12] = -1280 / scale + (screenHeight >> 1) + shiftY;
					if (poleType == 3) {
						// Flag 2 in columns 13 and 14 makes drawTrack draw the left and right
						// post.
						columns[iRow][13] = columns[iRow][14] = 2;
					} else if (poleType == 1) {
						columns[iRow][13] = 2;
						columns[iRow][14] = 0;
					} else if (poleType == 2) {
						columns[iRow][14] = 2;
						columns[iRow][13] = 0;
					}
				} else if (poleType <= 6) {
					if (scale < 10) {
						columns[iRow][13] = columns[iRow][14] = 0;
					} else {
						int nearScale = scale + 2;
						if (nearScale == 0) {
							nearScale = 1;
						}
						columns[iRow][8] = -768 / nearScale + (screenHeight >> 1) + hillSum / (4000 / nearScale);
						int farScale = scale - 2;
						if (farScale == 0) {
							farScale = 1;
						}
						columns[iRow][9] = -768 / farScale + (screenHeight >> 1) + hillSum / (4000 / farScale);
						columns[iRow][12] = -1024 / scale + (screenHeight >> 1) + hillSum / (4000 / scale);
						if (poleType - 3 == 3) {
							if ((segment & 1) == 0) {
								columns[iRow][13] = columns[iRow][14] = 7;
							} else {
								columns[iRow][13] = columns[iRow][14] = 0;
							}
						} else if (poleType - 3 == 1) {
							if ((segment & 1) == 0) {
								columns[iRow][13] = 7;
							} else {
								columns[iRow][13] = 0;
							}
							columns[iRow][14] = 0;
						} else if (poleType - 3 == 2) {
							if ((segment & 1) == 0) {
								columns[iRow][14] = 7;
							} else {
								columns[iRow][14] = 0;
							}
							columns[iRow][13] = 0;
						}
					}
				}
			} else {
				columns[iRow][13] = columns[iRow][14] = 0;
			}
			/////////////////////跳台///////////////////
			int status = trackData.objectTable.valueAt(segment, alt);
			// Ramp code from the object table: drawTrack draws code 1 on the left half and 2 on
			// the right; column 19 is the ramp top, projected at scale + 2.
			if (status != 0) {
				int scale1 = scale + 2;
				columns[iRow][19] = 512 / scale1 + (screenHeight >> 1) + hillSum / (4000 / scale1);
			}
			columns[iRow][18] = status;
			/////////////////////隧道///////////////////
			int tunnel = trackData.tunnelLayer.valueAt(segment, alt);
			if (tunnel != 0) {
				hasTunnel = true;
				// A tunnel segment after a non-tunnel segment is the portal; its road edges become
				// the sides of the opening.
				if (trackData.tunnelLayer.valueAt(segment - 1, false) == 0) {
					portalRow = iRow;
					openingLeftX = top_leftX;
					openingRightX = top_rightX;
					openingTopY = -640 / scale + (screenHeight >> 1) + shiftY;
					facadeTopY = -1664 / scale + (screenHeight >> 1) + shiftY;
					if (openingTopY < 0) {
						openingTopY = 0;
					}
					if (facadeTopY < 0) {
						facadeTopY = 0;
					}
				}
				// Tunnel codes 2, 3 and 4 put light flags 4, 5 and 6 into column 13: 4 is one
				// light on the centre line, 5 two light positions 1280 units to each side, 6 a
				// height in column 12.
				if (tunnel == 2) {
					columns[iRow][13] = 4;
					columns[iRow][8] = sway / scale + shiftLeft + (screenWidth >> 1);
				} else if (tunnel == 3) {
					columns[iRow][13] = 5;
					columns[iRow][8] = (sway - 1280) / scale + shiftLeft + (screenWidth >> 1);
					columns[iRow][9] = (sway + 1280) / scale + shiftRight + (screenWidth >> 1);
				} else if (tunnel == 4) {
					columns[iRow][13] = 6;
					columns[iRow][12] = 320 / scale + (screenHeight >> 1) + shiftY;
				}
				/////////////////////各线段的范围///////////////////
				if (top_leftX > leftWallX) {
					// The innermost road edges over all tunnel rows bound the black walls drawn by
					// drawTrack.
					leftWallX = top_leftX;
					leftWallRow = iRow;
				}
				if (top_rightX < rightWallX) {
					rightWallX = top_rightX;
					rightWallRow = iRow;
				}
				// On the last tunnel segment the exit row replaces the wall row when it lies
				// nearer, and exitTopY becomes the exit's top.
				if (trackData.tunnelLayer.valueAt(segment + 1, false) == 0) {
					if (leftWallRow > iRow) {
						leftWallX = top_leftX;
						leftWallRow = iRow;
					}
					if (rightWallRow > iRow) {
						rightWallX = top_rightX;
						rightWallRow = iRow;
					}
					exitTopY = -640 / scale + (screenHeight >> 1) + shiftY;
				}
				// Bank flag 3 on both sides, with both bank heights 640 units above mid-screen;
				// drawTrack draws bank lines and tunnel lights at these heights.
				columns[iRow][4] = 3;
				columns[iRow][6] = 3;
				columns[iRow][5] = -640 / scale + (screenHeight >> 1) + shiftY;
				columns[iRow][7] = -640 / scale + (screenHeight >> 1) + shiftY;
			}
			/////////////////////两侧路边///////////////////
			int edges = trackData.edgeTable.valueAt(segment, alt);
			// High byte is the left roadside and low byte the right; 64 marks water, any other
			// value's low nibble is a palette index kept in column 16 (bits 12 to 15 left, 8 to 11
			// right).
			int leftEdge = (edges & 0xff00) >> 8;
			int rightEdge = edges & 0xff;
			if (leftEdge == 64) {
				// waterSides ends as 1 for water on the left, 2 for the right, 3 for both; each side
				// adds at most once.
				if (waterSides != 1 && waterSides != 3) {
					waterSides++;
				}
			} else {
				sideColors |= (leftEdge & 0xf) << 12; 
			}
			if (rightEdge == 64) {
				if (waterSides != 2 && waterSides != 3) {
					waterSides += 2;
				}
			} else {
				sideColors |= (rightEdge & 0xf) << 8; 
			}
			columns[iRow][15] = edges;
			// The arch row overwrites columns 5, 7, 8 and 9 with banner bottom, banner top and
			// post x positions 3328 units to each side.
			if (archRow == iRow) {
				columns[iRow][8] = (sway - 3328) / scale + shiftLeft + (screenWidth >> 1);
				columns[iRow][9] = (sway + 3328) / scale + shiftRight + (screenWidth >> 1);
				columns[iRow][5] = -1024 / scale + (screenHeight >> 1) + shiftY;
				columns[iRow][7] = -1792 / scale + (screenHeight >> 1) + shiftY;
			}
			columns[iRow][16] = sideColors;
			iRow++;
			depth += 40;
		}
		
		// When no tunnel exit is visible, exitTopY defaults to the height of the farthest row.
		if (exitTopY == -1) {
			exitTopY = -640 / scale + (screenHeight >> 1);
		}

		// A tunnel whose entrance is behind the camera and whose wall reaches the far row means
		// the player is inside it, so insideTunnel suppresses the sky and water.
		if (hasTunnel && portalRow == -1
				&& (leftWallRow == GameCanvas.settings[3] - 1
						|| rightWallRow == GameCanvas.settings[3] - 1)) {
			insideTunnel = true;
		}
	}
	
	/** 由远及近绘制赛道 */
	private void drawTrack(Rider player) {
		int distance = player.distance; 
		int lastRow = GameCanvas.settings[3] - 1;
		// The farthest row only seeds these previous-row edges; each pass fills the band between
		// the previous row's top and its own, so rows go from lastRow - 1 down to 0 and nearer
		// bands cover farther ones.
		int leftColumnX = columns[lastRow][0];
		int rightColumnX = columns[lastRow][2];
		int topColumnY = columns[lastRow][1];
		// bankY carries the previous row's bank height so bank lines can join consecutive rows.
		int bankY = 0;
		if (columns[lastRow][4] != 0 || columns[lastRow][6] != 0) {
			bankY = columns[lastRow][5];
		}
		int poleLeftX = 0;
		int poleLeftEnd = 0;
		int poleRightX = 0;
		int poleRightEnd = 0;
		// poleTopY stays 0 until a row with a post has been drawn, so 0 means there is no earlier
		// post to wire to.
		int poleTopY = 0;
		if (columns[lastRow][13] != 0 || columns[lastRow][14] != 0) {
			poleTopY = columns[lastRow][12];
			poleLeftX = columns[lastRow][8];
			poleLeftEnd = columns[lastRow][9];
			poleRightX = columns[lastRow][10];
			poleRightEnd = columns[lastRow][11];
		}
		boolean drewPlayer = false;
		/////////////////////行循环///////////////////
		for (int iRow = GameCanvas.settings[3] - 2; iRow >= 0; --iRow) {
			int segment = (distance >> 8) / 40 + iRow;
			// fade grows by 10 and fadeStrong by 13 per row, so row 0 gets the base colours. Since
			// + binds tighter than << and << tighter than |, each line builds 0xffRRGGBB from
			// channel sums: palette[1] at row 3 has red 255 - 39 = 216, giving 0xffd80000.
			int fade = iRow * 10;
			int fadeStrong = iRow * 13;
			palette[0] = 0xff000000 | 159 + (fadeStrong >> 1) << 16 | 111 + fade << 8 | fadeStrong;
			palette[1] = 0xff000000 | 255 - fadeStrong << 16;
			palette[2] = 0xff000000 | 79 + fade << 16 | 79 + fadeStrong << 8;
			palette[3] = 0xff000000 | 255 - fade << 16 | 255 - fade << 8 | 255 - fadeStrong;
			palette[4] = 0xff000000 | 143 + fade << 16 | 95 + fade << 8;
			palette[5] = 0xff000000 | 255 - fade << 16 | 255 - fade << 8 | fade >> 1;
			palette[6] = 0xff000000 | 159 - (fade >> 1) << 16 | 175 - fadeStrong << 8 | 175 - fadeStrong << 8;
			palette[7] = 0xff000000 | 143 - fade << 16 | 143 - fade << 8 | 143 - fade;
			palette[8] = 0xff000000 | 143 + (fadeStrong >> 1) << 16 | 47 + fadeStrong << 8 | 31 + fade;
			palette[9] = 0xff000000 | 111 + (fade >> 1) << 16 | 31 + fade << 8 | 15 + fade;
			palette[10] = 0xff000000 | 47 + (fadeStrong >> 1) << 16 | 111 + fade << 8 | fade >> 2;
			palette[11] = 0xff000000 | 175 - fade << 16 | 191 - fadeStrong << 8 | 143 - fade;
			palette[12] = 0xff000000 | 111 - fade << 16 | 111 - fade << 8 | 111 - fade;
			/////////////////////赛道///////////////////
			int leftX = columns[iRow][0];
			int topY = columns[iRow][1];
			int rightX = columns[iRow][2];
			int edges = columns[iRow][15];
			int leftEdge = edges >> 8;
			int rightEdge = edges & 0xff;

			// Roadside strips are skipped for rows inside the tunnel, between the portal and the
			// wall rows.
			if (!hasTunnel || iRow < portalRow
					|| (iRow >= rightWallRow && iRow >= leftWallRow)) {
				if (leftEdge > 0 && leftEdge < 64) {
					// The strip reaches 2 px past the wider of the two rows' edges so no gap shows
					// along the slanted road edge.
					int edgeX = (leftX > leftColumnX ? leftX : leftColumnX) + 2;
					graphics.setColor(palette[(columns[iRow][16] & 0xf000) >> 12]);
					graphics.fillRect(0, topColumnY, edgeX, topY - topColumnY);
				}
				if (rightEdge > 0 && rightEdge < 64) {
					int edgeX = (rightX < rightColumnX ? rightX : rightColumnX) - 2;
					graphics.setColor(palette[(columns[iRow][16] & 0xf00) >> 8]);
					graphics.fillRect(edgeX, topColumnY, screenWidth - edgeX, topY - topColumnY);
				}
			}

			int height = topY - topColumnY;
			// settings[4] == 1 draws every scanline; any other value draws every second line with
			// doubled steps.
			int step = GameCanvas.settings[4] == 1 ? 1 : 2;
			int leftStep;
			int rightStep;
			if (height != 0) {
				// Edge steps in 16.16 fixed point per drawn line: a left edge moving from 100 to
				// 70 over 15 lines at step 1 gives -131072, 2 px left per line.
				leftStep = (leftX - leftColumnX << 16) * step / height;
				rightStep = (rightX - rightColumnX << 16) * step / height;
			} else {
				rightStep = 0;
				leftStep = 0;
			}
			// A band only 1 px high at step 2 gets 1-pixel lines so it doesn't overdraw the next
			// band.
			int lineHeight = height < step ? step - 1 : step;
			int leftColumn = leftColumnX << 16;
			int rightColumn = rightColumnX << 16;
			int lineY = topColumnY;
			graphics.setColor(palette[trackData.variant]);
			for (int j = 0; j < height; j += step) {
				leftColumn += leftStep;
				rightColumn += rightStep;
				graphics.fillRect(leftColumn >> 16, lineY, rightColumn - leftColumn >> 16, lineHeight);
				// When both sides are water the road gets 2-pixel borders in palette[2], and the
				// road colour is restored for the next line.
				if (leftEdge == 64 && rightEdge == 64) {
					graphics.setColor(palette[2]);
					graphics.fillRect(leftColumn >> 16, lineY, 2, lineHeight);
					graphics.fillRect((rightColumn >> 16) - 2, lineY, 2, lineHeight);
					graphics.setColor(palette[trackData.variant]);
				}
				if ((lineY += step) > screenHeight) {
					break;
				}
			}
			/////////////////////中线///////////////////
			int widthType = columns[iRow][17];
			// Centre line joined from the previous row's midpoint: width codes 2 and 3 draw dashes
			// on even segments in palette[3] or palette[5], code 4 a solid line in palette[4].
			if (widthType > 1) {
				int prevMid = leftColumnX + (rightColumnX - leftColumnX >> 1);
				int mid = leftX + (rightX - leftX >> 1);
				if (widthType != 2 && widthType != 3) {
					if (widthType == 4) {
						graphics.setColor(palette[4]);
						graphics.drawLine(prevMid, topColumnY, mid, topY);
					}
				} else {
					graphics.setColor(widthType == 2 ? palette[3] : palette[5]);
					if ((segment & 1) == 0) {
						graphics.drawLine(prevMid, topColumnY, mid, topY);
					}
				}
			}
			// Tunnel facade: both sides of the opening down to this row's top, and the wall band
			// above the opening.
			if (portalRow != -1 && (portalRow == iRow || iRow == GameCanvas.settings[3] - 1)) {
				graphics.setColor(palette[11]);
				graphics.fillRect(0, openingTopY, openingLeftX, topY - openingTopY);
				graphics.fillRect(openingRightX, openingTopY, screenWidth - openingRightX, topY - openingTopY);
				graphics.fillRect(0, facadeTopY, screenWidth, openingTopY - facadeTopY);
			}
			/////////////////////隧道剪切区域///////////////////
			if (hasTunnel) {
				graphics.setColor(0);
				if (portalRow != -1) {
					// Black fills are clipped to the opening while the portal is visible, so the
					// walls only show through it; the clip is reset afterwards.
					graphics.setClip(openingLeftX, openingTopY, openingRightX - openingLeftX, columns[portalRow][1] - openingTopY);
				}
				// The loop never visits the farthest row, so a wall row there is handled one row
				// nearer.
				if (leftWallRow == iRow
						|| (leftWallRow == GameCanvas.settings[3] - 1 && leftWallRow == iRow + 1)) {
					graphics.fillRect(0, 0, leftWallX, screenHeight);
				}
				if (rightWallRow == iRow
						|| (rightWallRow == GameCanvas.settings[3] - 1 && rightWallRow == iRow + 1)) {
					graphics.fillRect(rightWallX, 0, screenWidth - rightWallX, screenHeight);
				}
				// The ceiling between the walls is filled once, on the first pass.
				if (iRow == GameCanvas.settings[3] - 2) {
					graphics.fillRect(leftWallX, 0, rightWallX - leftWallX, exitTopY);
				}
				if (portalRow != -1) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
				}
				// Bank lines join this row's bank height to the previous row's along each edge,
				// only while the previous row also has a bank and the edge lies inside the
				// opening.
				if (columns[iRow][4] == 3
						|| columns[iRow][6] == 3) {
					int rowBankY = columns[iRow][5];
					graphics.setColor(-10535168);
					if ((columns[iRow + 1][4] == 3
							|| columns[iRow + 1][4] == 1)
							&& leftColumnX > openingLeftX) {
						graphics.drawLine(leftX, rowBankY, leftColumnX, bankY);
					}
					if ((columns[iRow + 1][6] == 3
							|| columns[iRow + 1][6] == 1)
							&& rightColumnX < openingRightX) {
						graphics.drawLine(rightX, rowBankY, rightColumnX, bankY);
					}
					bankY = rowBankY;
				}
			}

			/////////////////////画物品///////////////////
			Vector line = columnObjects[iRow];
			for (int j = line.size() - 1; j >= 0; --j) {
				int[] p = (int[]) line.elementAt(j);
				// n is the object's distance from the camera in units: its offset in the segment
				// plus 40 per row minus the camera's offset; 10 + 80 - 34 = 56 picks tier 0 for
				// scenery (kind 1) but tier 2 for items (kind 4).
				int n = p[1] % 40 + iRow * 40 - (distance >> 8) % 40;
				n = sizeTier(p[4] == 0 ? 1 : 4, n);//距离判断动态绘制图片
				int s1 = p[2];
				int s2 = p[3];
				// Type 0 is scenery and 666 a collected item that isn't drawn; other types use
				// pieceImages[type - 1]. Each sprite is centred on its screen x with its bottom on
				// the projected y.
				if (p[4] == 0) {
					// objectRegions holds eight entries per track version, four tiers of x and
					// width, read at (version - 1) * 8 + (tier << 1); version 2 at tier 1 reads
					// entries 10 and 11, x 39 and width 22.
					drawClipped(objectSheet,
							objectRegions[(trackData.version - 1) * 8 + (n << 1)],
							0,
							objectRegions[(trackData.version - 1) * 8 + 1 + (n << 1)],
							objectSheet.getHeight(),
							graphics,
							s1 - (objectRegions[(trackData.version - 1) * 8 + 1 + (n << 1)] >> 1),
							s2 - objectSheet.getHeight()
						);
				} else if (p[4] != 666) {
					// spriteRegions holds ten entries per item type for types 1 to 3, five tiers
					// of x and width, read at (type - 1) * 10 + (tier << 1); the last four entries
					// belong to type 4.
					drawClipped(pieceImages[p[4] - 1],
							spriteRegions[(p[4] - 1) * 10 + (n << 1)],
							0,
							spriteRegions[(p[4] - 1) * 10 + (n << 1) + 1],
							pieceImages[p[4] - 1].getHeight(),
							graphics,
							s1 - (spriteRegions[(p[4] - 1) * 10 + (n << 1) + 1] >> 1),
							s2 - pieceImages[p[4] - 1].getHeight()
							);
				}
			}

			/////////////////////路边柱子///////////////////
			boolean leftPole = columns[iRow][13] == 2;
			boolean rightPole = columns[iRow][14] == 2;
			if (leftPole || rightPole) {
				int rowPoleLeftX = columns[iRow][8];
				int rowPoleLeftEnd = columns[iRow][9];
				int rowPoleRightX = columns[iRow][10];
				int rowPoleRightEnd = columns[iRow][11];
				int rowPoleTopY = columns[iRow][12];
				// Posts are filled on every fourth segment, or when no earlier post has been
				// drawn.
				if (((distance >> 8) / 40 + iRow & 3) == 0 || poleTopY == 0) {
					graphics.setColor(-6336768);
					if (leftPole) {
						graphics.fillRect(rowPoleLeftX, rowPoleTopY, rowPoleLeftEnd - rowPoleLeftX, topY - rowPoleTopY);
					}
					if (rightPole) {
						graphics.fillRect(rowPoleRightX, rowPoleTopY, rowPoleRightEnd - rowPoleRightX, topY - rowPoleTopY);
					}
				}
				// Each post is joined by a line from its centre top to the previous post's.
				if (poleTopY != 0) {
					graphics.setColor(-15790289);
					if (leftPole) {
						graphics.drawLine(rowPoleLeftX + (rowPoleLeftEnd - rowPoleLeftX >> 1), rowPoleTopY,
								poleLeftX + (poleLeftEnd - poleLeftX >> 1), poleTopY);
					}
					if (rightPole) {
						graphics.drawLine(rowPoleRightX + (rowPoleRightEnd - rowPoleRightX >> 1), rowPoleTopY,
								poleRightX + (poleRightEnd - poleRightX >> 1), poleTopY);
					}
				}
				// These become the previous post for the next nearer row.
				poleLeftX = rowPoleLeftX;
				poleLeftEnd = rowPoleLeftEnd;
				poleRightX = rowPoleRightX;
				poleRightEnd = rowPoleRightEnd;
				poleTopY = rowPoleTopY;
			}

			/////////////////////终点拱门///////////////////
			if (archRow == iRow) {
				// Posts are filled from the arch posts to the road edges, the banner fills the top
				// half of its band, and a 16 by 5 checker covers three quarters of the road width,
				// starting an eighth of it in.
				graphics.setColor(palette[7]);
				int bannerBottom = columns[iRow][5];
				int bannerTop = columns[iRow][7];
				int postLeft = columns[iRow][8];
				int postRight = columns[iRow][9];
				graphics.fillRect(postLeft, bannerTop, leftX - postLeft, topY - bannerTop);
				graphics.fillRect(rightX, bannerTop, postRight - rightX, topY - bannerTop);
				graphics.fillRect(postLeft, bannerTop, postRight - postLeft, bannerBottom - bannerTop >> 1);
				int checkWidth = rightX - leftX - (rightX - leftX >> 2);
				int parity = 0;
				int cellY = bannerTop << 8;
				// Cell sizes are 8.8 fixed point, and adding 128 rounds each drawn size to the
				// nearest pixel.
				int cellWidth = (checkWidth << 8) / 16;
				int cellHeight = (bannerBottom - bannerTop << 8) / 5;
				// 黑白格子
				for (int r = 0; r < 5; r++) {
					int cellX = leftX + (rightX - leftX >> 3) << 8;
					for (int c = 0; c < 16; c++) {
						graphics.setColor((parity++ & 1) == 0 ? -1 : -16777216);
						graphics.fillRect(cellX >> 8, cellY >> 8, cellWidth + 128 >> 8, cellHeight + 128 >> 8);
						cellX += cellWidth;
					}
					// With 16 cells per row every row would start on the same colour; the extra
					// increment alternates it.
					parity++;
					cellY += cellHeight;
				}
			}

			/////////////////////跳台///////////////////
			int ramp = columns[iRow][18];
			// Code 1 spans from the centre to the left edge and code 2 to the right edge, inset on
			// both sides: with centre 88 and edge 140, rampLeft = 88 + 13 = 101 and rampRight =
			// 140 - 9 = 131.
			if (ramp != 0 && (ramp == 1 || ramp == 2)) {
				int midX = leftX + (rightX - leftX >> 1);
				int sideX = rightX;
				if (ramp == 1) {
					sideX = leftX;
				}
				int rampTop = columns[iRow][19];
				int rampY = rampTop + (topY - rampTop >> 1);
				int fromX = midX;
				int toX = sideX;
				if (toX < fromX) {
					int swap = fromX;
					fromX = toX;
					toX = swap;
				}
				int rampLeft = fromX + (toX - fromX >> 2);
				int rampRight = toX - (toX - rampLeft >> 2);
				// Body, then a black bottom quarter and a lighter top quarter; when the ramp lies
				// wholly to one side of screen centre, an ellipse one eighth of that distance wide
				// is added on its side facing the centre.
				graphics.setColor(-12644593);
				graphics.fillRect(rampLeft, rampY, rampRight - rampLeft, topY - rampY);
				graphics.setColor(0);
				graphics.fillRect(rampLeft, rampY + topY - rampY - (topY - rampY >> 2), rampRight - rampLeft, topY - rampY >> 2);
				graphics.setColor(-9482481);
				graphics.fillRect(rampLeft, rampY, rampRight - rampLeft, topY - rampY >> 2);
				graphics.setColor(-12644593);
				if (rampLeft > screenWidth >> 1) {
					int arcWidth = rampLeft - (screenWidth >> 1) >> 3;
					graphics.fillArc(rampLeft - (arcWidth >> 1), rampY, arcWidth, topY - rampY, 0, 360);
				} else if (rampRight < screenWidth >> 1) {
					int arcWidth = (screenWidth >> 1) - rampRight >> 3;
					graphics.fillArc(rampRight - (arcWidth >> 1), rampY, arcWidth, topY - rampY, 0, 360);
				}
			}

			/////////////////////隧道灯///////////////////
			if (hasTunnel) {
				int lightType = columns[iRow][13];
				if (lightType != 0) {
					// Light size comes from sizeTier kind 3, tiers 0 to 3, matching the four
					// lightWidths.
					int tier = sizeTier(3, iRow * 40 - (distance >> 8) % 40);
					int[] lightWidths = {16, 13, 9, 5};
					int lightX = 0;
					if (lightType == 4 || lightType == 5) {
						// lightX is the source x of the chosen size in the light strip: the sum
						// of the widths of the larger tiers, for example 16 + 13 = 29 for tier 2.
						for (int t = 0; t < tier; t++) {
							lightX += lightWidths[t];
						}
					}
					switch (lightType) {
						case 4: {
							int x = columns[iRow][8];
							int y = columns[iRow][7];
							if (!isOccluded(x, y, iRow)) {
								drawClipped(lightImage, lightX, 0, lightWidths[tier], lightImage.getHeight(), graphics,
										x - (lightWidths[tier] >> 1), y - (lightImage.getHeight() >> 1));
							}
							break;
						}
						case 5: {
							int y = columns[iRow][7];
							// Code 5 alternates by segment: even segments light the left position,
							// odd ones the right.
							if ((segment & 1) == 0) {
								int x = columns[iRow][8];
								if (!isOccluded(x, y, iRow)) {
									drawClipped(lightImage, lightX, 0, lightWidths[tier], lightImage.getHeight(), graphics,
											x - (lightWidths[tier] >> 1), y - (lightImage.getHeight() >> 1));
								}
								break;
							}
							int x = columns[iRow][9];
							if (!isOccluded(x, y, iRow)) {
								drawClipped(lightImage, lightX, 0, lightWidths[tier], lightImage.getHeight(), graphics,
										x - (lightWidths[tier] >> 1), y - (lightImage.getHeight() >> 1));
							}
							break;
						}
						default:
							break;
					}
				}
			}

			// This row's edges become the previous edges for the next nearer row, after every use
			// above.
			leftColumnX = leftX;
			rightColumnX = rightX;
			topColumnY = topY;
			/////////////////////画对手///////////////////
			if (withOpponents && rowObjects[iRow] != null) {
				for (int j = rowObjects[iRow].size() - 1; j >= 0; --j) {
					int[] racer = (int[]) rowObjects[iRow].elementAt(j);
					// Opponent distance from the camera in units, from its row, its segment
					// fraction and the camera's offset; distance % 10240 is the camera's position
					// inside its segment in 8.8.
					int n = iRow * 40 + ((((racer[1] & 0xffff) >> 8) * 40 - distance % 10240) >> 8);
					int tier = sizeTier(2, n);//距离判断动态绘制图片
					int p2 = racer[2];
					int s2 = racer[3];
					// 比玩家更近的对手要盖在玩家上面
					if (s2 > 112 && !drewPlayer) {
						// drewPlayer keeps the player to one draw; if no opponent lies lower on
						// screen, the call after the loop draws it.
						drewPlayer = true;
						drawEffects(player);
					}
					// An opponent whose lateral speed is not positive is drawn only on even
					// frames, so it flickers.
					if (racer[6] > 0 || (RandomSource.frame & 1) == 0) {
						int bounce = 0;
						// Within 1800 ms of a ramp hit the sprite is lifted by a sine looked up at
						// diff / 10, an index from 0 to 179, divided by n so far opponents bounce
						// less; n = 0 is raised to 1.
						int diff = (int) (System.currentTimeMillis() - opponentHitTimes[racer[8]]);
						if (diff > 0 && diff < 1800) {
							if (n == 0) {
								n = 1;
							}
							bounce = MathTables.sin[diff / 10] / n >> 5;
						}
						// runnerRegions holds an x and width pair per size tier 0 to 4, read at
						// tier << 1 with the tier from sizeTier kind 2, so tier 0 is the widest,
						// nearest frame.
						drawClipped(runnerImage, runnerRegions[tier << 1], 0, runnerRegions[(tier << 1) + 1], 
								runnerImage.getHeight(), 
								graphics, p2 - (runnerRegions[(tier << 1) + 1] >> 1), s2 - bounce - runnerImage.getHeight());
					}
				}
			}
		}
		if (!drewPlayer) {
			drawEffects(player);
		}
		
		drawPopups(player);
		drawHud(player);
	}

	/** 绘制玩家、撞车效果及加分提示 */
	private void drawEffects(Rider player) {
		if (player != null) {
			// While crashTimer is non-zero the rider isn't drawn; the timer drops by speed each
			// frame, and over its last 4608 the sway eases linearly from crashFrom to crashTarget.
			// At 2304 the factor is (2304 << 8) / 4608 = 128, putting the sway halfway. Once it
			// reaches zero the sway snaps to the target and running resumes.
			if (crashTimer == 0) {
				player.drawRider(graphics, graphicsContext, screenWidth, screenHeight);
			} else if ((crashTimer -= speed) <= 0) {
				crashTimer = 0;
				player.sway = crashTarget;
				player.running = true;
			} else if (crashTimer > 0 && crashTimer < 4608) {
				player.sway = crashTarget 
						+ (((crashFrom - crashTarget) * ((crashTimer<<8)/4608) >> 8));
			}
			if (crashTimer > 0) {
				// Debris uses tier 1 of the first three item sheets, moves by its velocity each
				// frame, falls through the growing y velocity and shifts with the sway change
				// divided by 16.
				for (int y = 0; y < 8; y++) {
					if (crashPieces[y][2] > 0) {
						drawClipped(pieceImages[y % 3], 
								spriteRegions[(y % 3) * 10 + 2], 
								0,
								spriteRegions[(y % 3) * 10 + 3], 
								pieceImages[y % 3].getHeight(),
								graphics,
								(crashPieces[y][0] >> 8)
								+ (player.sway - crashFrom >> 4)
								- (spriteRegions[(y % 3) * 10 + 3] >> 1),
								(crashPieces[y][1] >> 8)
								- (pieceImages[y % 3].getHeight() >> 1));
						crashPieces[y][2] -= speed;
						crashPieces[y][0] += (crashPieces[y][3] * speed) >> 8;
						crashPieces[y][1] += (crashPieces[y][4] * speed) >> 8;
						crashPieces[y][4] += speed;
					}
				}
			}
		}
		
		// Each queued time shows two icons rising 1 px per 64 ms from y 70 and swaying by a sine:
		// the first from 0 to 1400 ms, the second from 800 to 2200 ms.
		for(int z=0; z<flashTimes.length; z++){
			try{
				int age = (int) (System.currentTimeMillis() - flashTimes[z]);
				int shiftX = (player == null ? -22 : 0);
				if(age < 1400){
					int rise = age >> 6;
					drawClipped(progressImage, 80, 0, 9, 12, graphics, 
							(screenWidth>>1) 
							+ (MathTables.sin[((RandomSource.tick>>7) + (rise<<3))%360] >> 13) - 6 + shiftX, 
							70 - rise);
				}
				if(age > 800 && age < 2200){
					int secondRise = age - 800 >> 6;
					drawClipped(progressImage, 80, 0, 9, 12, graphics,
							(screenWidth>>1)
							+ (MathTables.sin[((RandomSource.tick>>7) + (secondRise<<3))%360] >> 13) -6 + shiftX, 
							70 - secondRise);
				}
			}catch(Exception e){}
		}
	}
	
	/** 是否被隧道遮挡 */
	private boolean isOccluded(int x, int y, int row) {
		// A light is hidden when it lies outside a wall edge on a row beyond that wall's row, or
		// at or below minYBase with row greater than minYRow.
		if (x <= leftWallX && row > leftWallRow || x >= rightWallX && row > rightWallRow || y >= minYBase && row > minYRow) {
			return true;
		}
		return false;
	}

	/** 按距离选择图片级别 */
	private int sizeTier(int kind, int distance) {
		// Maps distance to a frame tier, higher meaning farther and smaller: kinds 1 (scenery) and
		// 3 (tunnel lights) return 0 to 3, kinds 2 (runners) and 4 (items) return 0 to 4, any
		// other kind 0. Kind 2 at distance 50 gives 2.
		switch (kind) {
		case 1:
			return distance > 180 ? 3 : distance > 110 ? 2
					: distance > 60 ? 1 : 0;
		case 2:
			return distance > 160 ? 4 : distance > 80 ? 3
					: distance > 35 ? 2 : distance > 20 ? 1 : 0;
		case 3:
			return distance > 200 ? 3 : distance > 120 ? 2
					: distance > 50 ? 1 : 0;
		case 4:
			return distance > 140 ? 4 : distance > 85 ? 3
					: distance > 45 ? 2 : distance > 25 ? 1 : 0;
		}
		return 0;
	}
	
	/** 进度条、排名 */
	private void drawHud(Rider player) {
		// The bar is 64 px wide at x 27; the marker advances 53 px over (trackData.position - 2) *
		// 40 units, so with position 52 a player at 1000 units sits at 28 + 26 = 54.
		// trackData.position must exceed 2 or the division fails.
		drawClipped(progressImage, 0, 0, 64, 12, graphics, 27, 7);
		drawClipped(progressImage, 72, 0, 8, 12, graphics,
				28 + 53 * (player.distance >> 8) / ((trackData.position - 2) * 40), 7);
		
		if (withOpponents) {
			// The ranking cell is 6 - opponentsAhead, so with nobody ahead cell 6 of the 17
			// px-wide digit strip is shown.
			drawClipped(numberImage, (6 - opponentsAhead) * POSNUM_WIDTH, 0, POSNUM_WIDTH, 12, graphics, 5, 7);
			for (int p = 5; p >= 0; --p) {
				// Opponent markers use the same scale and are clamped to the bar, 27 to 82.
				int x = 28 + 53 * (opponents[p][1] * 40 >> 16) / ((trackData.position - 2) * 40);
				if (x > 82) {
					x = 82;
				} else if (x < 27) {
					x = 27;
				}
				drawClipped(progressImage, 64, 0, 8, 12, graphics, x, 7);
			}
		}
	}

	/** 平铺水面动画 */
	private void drawWater(int x, int y, int width, int height) {
		// The frame index cycles 0, 1, 2 every 150 ms; tiling starts one tile width left of the
		// scrolled offset so the left edge is covered for any offset.
		int phase = (int) (System.currentTimeMillis() % 450L / 150L);
		for (int waterX = ((scrollOffset >> 2) + trackOffset >> 8) % waterFrames[phase].getWidth() - waterFrames[phase].getWidth();
				waterX < screenWidth; waterX += waterFrames[phase].getWidth()) {
			graphics.drawImage(waterFrames[phase], waterX, y, Graphics.LEFT|Graphics.TOP);
		}
	}

	/**
	 * Raises opponent i's speed unless it hit a ramp within the last 1800 ms; a negative time
	 * difference also allows it. Below 17920 (70 * 256) the gain is (1720 - i * (56 + 2i) - speed
	 * / 32) * frame speed >> 8, so higher-numbered opponents gain less: i = 2 starts from 1600.
	 * Above that a gentler formula applies, with smaller constants on level 0.
	 */
	private void accelerate(Rider player, int i) {
		long now = System.currentTimeMillis();
		if (((now - opponentHitTimes[i]) < 0L) || (now - opponentHitTimes[i]) > 1800L) {
			if (opponents[i][4] < 70 * 256) { // accelerate
				opponents[i][4] += (((1720 - (i * (56 + (i << 1)))) - (opponents[i][4] >> 5)) * speed >> 8);
			} else if (level == 0) {
				opponents[i][4] += (((948 - (i * (54 + (i << 1)))) - (opponents[i][4] >> 6)) * speed >> 8);
			} else {
				opponents[i][4] += (((1063 - (i * (56 + (i << 1)))) - (opponents[i][4] >> 6)) * speed >> 8);
			}
		}
	}

	private void decelerate(Rider player, int i) {
		// Braking lowers speed by 1022 * frame speed >> 8 per call, not below zero.
		opponents[i][4] -= (1022 * speed >> 8);
		if (opponents[i][4] < 0) {
			opponents[i][4] = 0;
		}
	}

	/**
	 * An opponent may speed up only before the last two segments and while its speed divided by
	 * 1430 stays within 64 minus the curve size; with curve 40 it brakes from 35750 upward.
	 */
	private boolean isClear(Rider player, int i, int curve) {
		if ((opponents[i][1] >> 16) > trackData.position - 2)
			return false;
		if ((64 - Math.abs(curve)) < (opponents[i][4] / 1430))
			return false;

		return true;
	}

	/**
	 * Runs each opponent through speed choice, lateral steering, forward motion, ramp checks and
	 * player contact, then recounts opponentsAhead. The curve is read ahead by speed * frame speed
	 * >> 21 segments, so opponents brake before reaching a bend.
	 */
	private void updateRacers(Rider player) {
		opponentsAhead = 0;
		for (int i = 0; i < 6; ++i) {
			int widthType = trackData.surfaceTable.valueAt(opponents[i][1] >> 16, false);
			int halfWidth = 3072;
			if (widthType == 1) {
				halfWidth = 2048;
			} else if (widthType == 5) {
				halfWidth = 1280;
			}
			int curve = trackData.xTable.valueAt((opponents[i][1] >> 16)
					+ (opponents[i][4] * speed >> 21), false) - 256;
			if (curve == -256 || curve == -255) {
				curve = 0;
			}

			int yPos = opponents[i][1];
			int oldScreenY = opponents[i][3];
			int oldScreenX = opponents[i][2];

			if (opponents[i][6] >= 0) {
				if (isClear(player, i, curve)) {
					accelerate(player, i);
				} else {
					decelerate(player, i);
				}
			}

			int chosenSpeed = opponents[i][6];
			if (chosenSpeed < 0) {
				chosenSpeed = 64;
			}

			// Steers toward the target in entry 5 at the lateral speed in entry 6 (64 if
			// negative); on passing the target, resetOpponent may choose a new one.
			if (opponents[i][0] < opponents[i][5]) {
				if ((opponents[i][0] += (chosenSpeed * speed >> 8)) > opponents[i][5]) {
					resetOpponent(i, curve, halfWidth);
				}
			} else if ((opponents[i][0] -= (chosenSpeed * speed >> 8)) < opponents[i][5]) {
				resetOpponent(i, curve, halfWidth);
			}

			// Forward motion in 16.16: speed 17920 at frame speed 256 gives 1120, shifted to
			// 286720 and divided by 40, which is 7168, about 0.11 segment per frame.
			opponents[i][1] += ((opponents[i][4] * speed >> 12) << 8) / 40;

			if (opponents[i][6] >= 0) {
				int row = opponents[i][1] >> 16;
				int oldRow = yPos >> 16;
				int fromRow = oldRow + 1;
				int toRow = row;
				// Every segment crossed this frame is checked, so a fast opponent can't skip a
				// ramp; a move of one segment or less checks only the current one.
				if (row - oldRow <= 1) {
					fromRow = row;
				}
				for (int r = fromRow; r <= toRow; r++) {
					int ramp = trackData.objectTable.valueAt(r, false);
					// A ramp hit only records the time; the jump behaviour comes from
					// opponentHitTimes.
					if (ramp != 0 && overlaps(opponents[i][0], (opponents[i][1] >> 8) * 40, (yPos >> 8) * 40,
							ramp == 2 ? -halfWidth >> 1 : halfWidth >> 1, row * 40 << 8, halfWidth, 2560, 0)) {
						opponentHitTimes[i] = System.currentTimeMillis();
					}
				}
			}

			long now = System.currentTimeMillis();
			boolean opponentJumping = ((now - opponentHitTimes[i]) > 0L)
					&& ((now - opponentHitTimes[i]) < 1800L);
			boolean playerJumping = ((now - player.lastJumpTime) > 0L)
					&& ((now - player.lastJumpTime) < 1800L);
			if (opponents[i][6] >= 0 && !opponentJumping && !playerJumping) {
				// Contact is tested only while neither side is in a ramp jump, and only for an
				// opponent whose previous screen position lay in this box; v is its new screen y,
				// and crossing y 112 between frames decides who hit whom.
				if (oldScreenY > 84 && oldScreenY < 224 && oldScreenX > 48 && oldScreenX < 64) {
					int y = -((player.distance >> 8) % 40) + ((opponents[i][1] & 0xffff) * 40 >> 16);
					if (y <= 0) {
						y = 1;
					}
					int scale1 = 1280 / y;
					if (scale1 <= 0) {
						scale1 = 1;
					}
					int v = scale1 + (screenHeight >> 1);
					int rowsAhead = (opponents[i][1] >> 16) - (player.distance / 40 >> 8);
					// 对手从后方撞上玩家
					if (oldScreenY <= 112 && v >= 112 && rowsAhead * 40 < minYRow) {
						// The player takes three quarters of the opponent's speed and a 2560
						// cooldown; the sound and device option fire at most once per 500 ms, the
						// vibration every time.
						player.speed = opponents[i][4] - (opponents[i][4] >> 2);
						player.cooldown = 2560;
						if (System.currentTimeMillis() - player.lastActionTime > 500L) {
							player.lastActionTime = System.currentTimeMillis();
							GameCanvas.applyDeviceOption(1, 6);
							game.canvas.soundManager.playSound(5, 1);
						}
						GameCanvas.vibrate(100);
					}
					// 玩家从后方撞上对手
					if (oldScreenY >= 112 && v <= 112) {
						// The opponent is pushed 10 units aside and takes three quarters of the
						// player's speed.
						opponents[i][0] -= 10;
						opponents[i][4] = player.speed - (player.speed >> 2);
					}
				}
				if (opponents[i][1] * 41 < 0) {
					opponents[i][1] = 52377648;
				}
			}

			// Ahead means more than (6400 + 2560) >> 8 = 35 units past the player's position.
			if ((opponents[i][1] * 40 >> 16) > (player.distance + 6400 + 2560 >> 8)) {
				++opponentsAhead;
			}
		}
	}

	/** 在弯道较缓时重新选择横向目标 */
	private void resetOpponent(int i, int curve, int halfWidth) {
		if (Math.abs(curve) < 15) {
			// The target starts at -halfWidth + halfWidth / 4 and spans 1.5 halfWidth, so
			// half-width 3072 with a non-negative draw gives -2304 to 3071; lateral speed becomes
			// 32 to 95. On a sharper curve nothing changes and the old target stays.
			opponents[i][5] = -halfWidth + (halfWidth >> 2)
					+ (RandomSource.next() % ((halfWidth << 1) - (halfWidth >> 1)));
			opponents[i][6] = 32 + (RandomSource.next() & 63);
			opponents[i][7] = i * (16 + (RandomSource.next() & 15))
					+ (RandomSource.next() & 7);
		}
	}

	/** 提示图标的进入、排列与退出 */
	private void drawPopups(Rider player) {
		// The index is the segment 25 units ahead of the player; as in checkCollisions, every
		// segment crossed since the previous distance is visited so none is missed.
		int index = ((player.distance >> 8) + 25) / 40;
		int previous = ((player.previousDistance >> 8) + 25) / 40;
		int from = previous + 1;
		int to = index;
		if (index - previous <= 1) {
			from = index;
		}

		for (int i = from; i <= to; ++i) {
			// A segment whose heights value is above -5 spawns a popup of [state 2 entering, x in
			// 8.8 at the next free slot, y -21 px, icon code, segment]; the value then drops by
			// 64, so a value up to 58 won't spawn again.
			if (trackData.heights[i] > -5) {
				popups.addElement(new int[] {
						2,
						(screenWidth >> 1) - ((popups.size() + 1) * 21 >> 1) + popups.size() * 21 << 8,
						-5376, trackData.heights[i], i});
				trackData.heights[i] -= 64;
			}
		}

		for (int p = 0; p < popups.size(); ++p) {
			int[] popup = (int[]) popups.elementAt(p);
			// Ten segments past its own, a popup switches to leaving.
			if (index > popup[4] + 10) {
				popup[0] = 3;
			}
			if (popup[0] == 2) { // entering the screen
				// Entering popups slide down by 1500 * frame speed >> 8 until y 20 px (5120) and
				// then settle in state 0; leaving ones slide up and are removed once above the
				// icon height, with p-- keeping the loop on the next element.
				if (popup[2] < 5120 && (popup[2] += 1500 * speed >> 8) > 5120) {
					popup[2] = 5120;
					popup[0] = 0;
				}
			} else if (popup[0] == 3) { // leaving the screen
				if ((popup[2] -= 1500 * speed >> 8) < -(iconSheet.getHeight() << 8)) {
					popups.removeElementAt(p--);
					continue;
				}
			} else {
				// Settled popups glide 2 px per 256 of frame speed toward evenly spaced 22 px
				// slots centred on the screen, so the others close up after one leaves.
				int dims = 22;
				int x = (screenWidth >> 1) - (popups.size() * dims >> 1) + p * dims << 8;
				if (popup[1] < x) {
					if ((popup[1] += 512 * speed >> 8) > x) {
						popup[1] = x;
					}
				} else if (popup[1] > x && (popup[1] -= 512 * speed >> 8) < x) {
					popup[1] = x;
				}
			}
			// Icon source x: a code c >= 0 reads c * 21 and a negative one -c * 21 + 42, so -2
			// reads from 84.
			drawClipped(iconSheet, popup[3] >= 0 ? popup[3] * 21 : -popup[3] * 21 + 42, 0, 21, 21, graphics,
					popup[1] >> 8, popup[2] >> 8);
		}
	}

	/** 玩家碰撞检测 */
	public void checkCollisions(Rider player) {
		// Checks run per crossed segment in a fixed order and stop at the first that applies:
		// tunnel entrance, ramp, posts, tunnel walls, water, objects; only the off-road rumble at
		// the end lets the loop go on. -sway is the player's lateral track position, on the same
		// axis as object and post x values.
		int index = ((player.distance >> 8) + 25) / 40;
		int previous = ((player.previousDistance >> 8) + 25) / 40;
		int from = previous + 1;
		int to = index;
		if (index - previous <= 1) {
			from = index;
		}
		for (int i = from; i <= to; ++i) {
			int widthType = trackData.surfaceTable.valueAt(i, false);
			int halfWidth = 3072;
			if (widthType == 1) {
				halfWidth = 2048;
			} else if (widthType == 5) {
				halfWidth = 1280;
			}
			int tunnel = trackData.tunnelLayer.valueAt(i, false);
			int tunnelBefore = trackData.tunnelLayer.valueAt(i - 1, false);
			int tunnelAfter = trackData.tunnelLayer.valueAt(i + 1, false);
			// A crash puts the player's probe point, 6400 ahead of distance, just before the
			// current segment's start: distance becomes index * 40 * 256 - 6400 - 1.
			int obstacle = (index * 40 << 8) - 6400 - 1;
			// 撞上隧道口
			if ((-player.sway < -(halfWidth - 384) || -player.sway > halfWidth - 384)
					&& player.running && tunnel != 0 && tunnelBefore == 0) {
				// Hitting the portal wall while running crashes with fall set, which also zeroes
				// the speed.
				crash(player, 0, obstacle, true);
				return;
			}
			int ramp = trackData.objectTable.valueAt(i, false);
			// The ramp zone is halfWidth / 2 wide, centred halfway to one edge; a new jump starts
			// only if the last began over 1800 ms ago, and queues two icons 1100 ms apart. Contact
			// returns even during a jump.
			if (ramp != 0 && overlapsPlayer(player, ramp == 2 ? halfWidth >> 1 : -halfWidth >> 1, index * 40 << 8, halfWidth - (halfWidth >> 2 << 1), 2560)) {
				long now = System.currentTimeMillis();
				if (((now - player.lastJumpTime) < 0L)
						|| (now - player.lastJumpTime) > 1800L) {
					player.lastJumpTime = now;
					RandomSource.hitCounts[4]++;
					flashTimes[(flashIndex++) % flashTimes.length] = now;
					flashTimes[(flashIndex++) % flashTimes.length] = now + 1100L;
					game.canvas.soundManager.playSound(6, 1);
				}
				return;
			}
			int poleType = (trackData.blockTable.valueAt(i, false) & 0xf0000) >> 16;
			if (poleType != 0) {
				boolean leftPole = false, rightPole = false;
				// Posts collide only on every fourth segment, the ones where drawTrack fills them.
				if (poleType <= 3 && (i & 3) == 0) {
					if (poleType == 3) {
						rightPole = true;
						leftPole = true;
					} else if (poleType == 2) {
						rightPole = true;
					} else if (poleType == 1) {
						leftPole = true;
					}
					if (leftPole && overlapsPlayer(player, -4272, index * 40 << 8, 312, 1280)) {
						crash(player, 0, obstacle, false);
						return;
					}
					if (rightPole && overlapsPlayer(player, 4272, index * 40 << 8, 312, 1280)) {
						crash(player, 0, obstacle, false);
						return;
					}
				}
			}

			int edges = trackData.edgeTable.valueAt(i, false);
			// 隧道内贴墙反弹
			if (tunnel != 0 && tunnelAfter != 0) {
				// Inside a tunnel, leaving the lane clamps the sway back just inside it and calls
				// kick with a sign opposite to the side left.
				if (-player.sway < -(halfWidth - 384)) {
					player.sway = halfWidth - 384 - 1; 
					player.kick(-2);
					return;
				}
				if (-player.sway > halfWidth - 384) {
					player.sway = -halfWidth + 384 + 1;
					player.kick(2);
					return;
				}
			}
			
			long now = System.currentTimeMillis();
			// 落水
			if (crashTimer == 0
					&& (now - player.lastJumpTime < 0L || now - player.lastJumpTime > 1800L)
					&& (-player.sway < -halfWidth && (edges & 0xff00) >> 8 == 64 || -player.sway > halfWidth && (edges & 0xff) == 64)) {
				// Falling into water needs no crash in progress, no jump within 1800 ms, and the
				// player past the road edge on a side marked 64.
				crash(player, 0, obstacle + 1280, false);
				return;
			}
			
			Vector line = trackData.objectsInColumn(i, false);
			for(int k = 0; k<line.size(); k++){
				int[] object = (int[])line.elementAt(k);
				// Scenery (type 0) uses a 768 by 768 box and crashes the player to just before it;
				// items use 1536 wide by 2304 deep and are collected once, outside a jump, by
				// setting type 666, which also hides them.
				if (overlapsPlayer(player, object[0], object[1] << 8, object[4] == 0 ? 768 : 1536, object[4] == 0 ? 768 : 2304)) {
					if (object[4] == 0) {
						crash(player, 0, (object[1] << 8) - 6400 - 768 - 1, false);
					} else if (object[4] != 666
							&& (now - player.lastJumpTime < 0L || now - player.lastJumpTime > 1800L)) {
						hitIndex = object[4] - 1;
						lastHitTime = System.currentTimeMillis();
						RandomSource.hitCounts[hitIndex + 1]++;
						flashTimes[(flashIndex++) % flashTimes.length] = System.currentTimeMillis();
						object[4] = 666;
						game.canvas.soundManager.playSound(8, 1);
					}
					return;
				} 
			}
			// Off the road while not crashing or jumping the device vibrates, and the device
			// option is applied at most once per second since GameCanvas.timeStamp.
			if ((-player.sway < -halfWidth || -player.sway > halfWidth) && crashTimer == 0
					&& (now - player.lastJumpTime < 0L || now - player.lastJumpTime > 1800L)) {
				GameCanvas.vibrate(50);
				if(System.currentTimeMillis() - GameCanvas.timeStamp >= 1000L){
					GameCanvas.applyDeviceOption(1, 11);
				}
			}
		}
	}

	/**
	 * The player's hit probe lies 6400 ahead of its distance.
	 */
	private boolean overlapsPlayer(Rider player, int x, int z, int width, int depth) {
		return overlaps(player.sway, player.distance, player.previousDistance, x, z, width, depth, 6400);
	}

	/** 纵向在范围内且横向有重叠 */
	private boolean overlaps(int sway, int distance, int previousDistance, int x, int z, int width, int depth, int offset) {
		// The depth test passes if z was crossed between previousDistance + 5120 and distance +
		// 5120, or lies within depth of distance + offset. The lateral test widens the player by
		// 192 on each side: at sway -1000 an object at 1500 with width 768 spans 1116 to 1884, and
		// 1000 + 192 = 1192 overlaps it.
		int gap = z - (distance + offset);
		if (gap < 0) {
			gap = -gap;
		}
		if (previousDistance + 5120 <= z && distance + 5120 >= z || gap < depth) {
			int margin = 192;
			if (-sway + margin > x - (width >> 1) && -sway - margin < x + (width >> 1)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ignored while the rider isn't running unless fall is set. A running rider is moved back to
	 * distance and throws eight debris pieces from the bottom centre, each one lowering one of
	 * hitCounts 1 to 3, not below zero; crashTimer restarts at 9216 and running stays false until
	 * drawEffects runs it down.
	 */
	private void crash(Rider player, int v, int distance, boolean fall) {
		if (!player.running && !fall) {
			return;
		}

		game.canvas.soundManager.playSound(3, 1);
		if (player.running) {
			player.distance = distance;
		}
		if(fall)
			player.speed = 0;
		player.kick(0);

		crashTimer = 9216;
		crashFrom = player.sway;
		crashTarget = v;
		if (player.running) {
			for (int i = 0; i < 8; ++i) {
				crashPieces[i][0] = screenWidth >> 1 << 8;
				crashPieces[i][2] = crashTimer;
				crashPieces[i][1] = screenHeight - 20 << 8;
				// Velocities in 8.8: x from -3 to 3 and y from -5 to -14 when next() is
				// non-negative.
				crashPieces[i][3] = -3 + RandomSource.next() % 7 << 8;
				crashPieces[i][4] = -5 - RandomSource.next() % 10 << 8;
				if (--RandomSource.hitCounts[(i % 3) + 1] < 0) {
					RandomSource.hitCounts[(i % 3) + 1] = 0;
				}
			}
		}
		player.running = false;
		GameCanvas.vibrate(500);
	}

	/**
	 * Trims the source rectangle to the screen before GameCanvas.drawImageClipped: a left overhang
	 * shrinks the width and advances the source x, so destX -5 with width 20 becomes width 15 from
	 * source x + 5 at 0. The right edge trims the width, the top works like the left, and a bottom
	 * overhang is only capped at screenHeight.
	 */
	public static void drawClipped(Image image, int x, int y, int width,
			int height, Graphics graphics, int destX, int destY) {
		if (destY + height <= 0 || destY >= screenHeight)
			return; // off-screen
		if (destX >= 0) {
			if (destX > screenWidth) {
				return; // off-screen
			} else if (destX + width > screenWidth) {
				width -= ((destX + width) - screenWidth);
				if (width <= 0) {
					return; // off-screen
				}
			}
		} else {
			width += destX;
			x -= destX;
			destX = 0;
		}
		if (destY >= 0) {
			if (height > screenHeight) {
				height = screenHeight;
			}
		} else {
			height += destY;
			y -= destY;
			destY = 0;
		}

		GameCanvas.drawImageClipped(
			image,
			x, y,
			width, height,
			graphics,
			destX, destY
		);
	}
}
