package com.SybeNex.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;

/**
 * 引擎：静态部分是全局状态（屏幕与字体尺寸、画笔、资源路径、共享图集、调试开关）和资源接口；
 * 实例是绘制游戏的 View，也是它显示的世界（镜头、地图物件、精灵格子）。
 *
 * The static settings are filled in by the start (MainActivity) before any thread runs.
 */
public final class Engine extends View {

	// ---- run and debug flags ----
	static boolean running;
	static boolean debug;
	static boolean debugLog;
	static boolean debugMode;
	static boolean debugLoop;
	static boolean testMode;
	static boolean logEnabled;
	/** 0 shows the quit dialog for script opcode 503, any other value leaves through the Activity. */
	static int platform;

	// ---- device, screen and layout metrics ----
	static Context context;
	static int deviceWidth;
	static int deviceHeight;
	static short screenWidth;
	static short screenHeight;
	/** map-to-screen scale of the world */
	static float scale;
	static float scaleFactor;
	static float scaleX;
	static float scaleY;
	static float viewScale;
	static byte unitSize;
	/** screen size class 0..6, the index of every 7-entry metric table */
	static int sizeIndex;
	/** rows per size class: the drag slop for the three settings of the settings page */
	static byte[][] dragSlopLevels;
	static int badgeGap;
	static int rowGap;
	static int cellPadding;
	static int autoScrollStep;
	static int shakeLimit;
	static int shakeStep;
	static int maxLineWidth;
	/** a sprite whose x is at or beyond this has not been placed yet */
	static int offscreenX;
	static int labelOffset;
	static int baseOffset;
	/** cell counts of the bag lists */
	static int bagCapacity;
	static int cellCount;
	static int defaultCellCount;
	static int cellTemplate;
	static int listSettings;
	/** the row of dragSlopLevels for this device */
	static int deviceClass;
	static int keyCodeA;
	static int keyCodeB;

	// ---- text ----
	static Paint textPaint;
	static Paint bitmapPaint;
	static float[] textSizes;
	static int textSizeIndex;
	static float textSize;
	static short lineHeight;
	static short fontHeight;
	static short charWidth;
	/** subtracted from a text top to get the y that drawText takes */
	static short fontAscent;

	// ---- resource files: basePath + dirNames[type] + id + extSuffixes[type] ----
	static String basePath;
	static String[] dirNames;
	static String[] extSuffixes;
	/** the file type of single pictures: the code names none, this client uses 2 (no other use of 2 is seen) */
	static final byte PICTURE_TYPE = 2;
	/** the file type of local data blocks (ScheduleController) */
	static final byte BLOCK_TYPE = 19;
	/** the file type of the maps (loadMap), the next after the types above */
	static final byte MAP_TYPE = 20;
	/** bytes of one effect record read by setSpriteData: the TimedEffect constructor's fields */
	static int itemSize = 22;

	// ---- update-server identity ----
	static short appId;
	static byte channelId;
	static byte langIndex;
	static byte[] keys;
	static int rechargeCmd;

	// ---- state shared by screens ----
	static boolean adShown;
	static boolean locked;
	static boolean inputLocked;
	static boolean cancelled;
	/** the scene manager (root scene, panel list) */
	static GameScene sceneLoader;
	/** the input thread; it also owns the text bubble and the targeting state */
	static CursorThread cursor;

	// ---- shared sheets: model files (type 10) numbered from SHEET_BASE in the order loadSheets reads them, else placeholders ----
	static final short SHEET_BASE = 30000;
	/** the base looks (fused batches, file type 8) put on the avatar sheets: Player.defaultBodyA (male) and defaultBodyB (female) */
	static final short MALE_LOOK = 30000;
	static final short FEMALE_LOOK = 30001;
	/** pictures (type 2) of the widgets' shared images: the ListCell check box strip, the ButtonCell arrow */
	static final short SELECT_PICTURE = 30121;
	static final short DRAG_PICTURE = 30122;
	static TileMap altFont, avatarFemale, avatarMale, backgroundSprite, badgeSheet, bgSprite, bgSpriteAlt,
			blankSprite, boundIcon, buttonSheet, defaultAnim, defaultFont, defaultSheet, defaultSlotImage,
			defaultSprite, defaultTile, emblemSheet, emoteSheet, emptyFrame, emptySprite, gridAnim, iconA, iconB,
			iconActive, iconLocked, iconNormal, iconSheet, iconSprite, lockSprite, markSprite, qualityOverlay,
			rowFrame, rowIcon, selectSprite, selectedFrame, slotBackground, slotFrame, slotOverlay, smallFont,
			socketSheet, spriteA, spriteB, spriteCache, starSuitFrames, suitFrames, tileA, tileB, tileC,
			tileRenderer, tileTemplate;
	/** the overlay drawn in low quality mode: qualityOverlay or null */
	static TileMap activeOverlay;

	/** Loads every shared sheet and requests the base looks; run by the start once ObjLoader exists. */
	static void loadSheets() {
		short i = SHEET_BASE;
		altFont = loadSheet(i++); avatarFemale = loadSheet(i++); avatarMale = loadSheet(i++);
		backgroundSprite = loadSheet(i++); badgeSheet = loadSheet(i++); bgSprite = loadSheet(i++);
		bgSpriteAlt = loadSheet(i++); blankSprite = loadSheet(i++); boundIcon = loadSheet(i++);
		buttonSheet = loadSheet(i++); defaultAnim = loadSheet(i++); defaultFont = loadSheet(i++);
		defaultSheet = loadSheet(i++); defaultSlotImage = loadSheet(i++); defaultSprite = loadSheet(i++);
		defaultTile = loadSheet(i++); emblemSheet = loadSheet(i++); emoteSheet = loadSheet(i++);
		emptyFrame = loadSheet(i++); emptySprite = loadSheet(i++); gridAnim = loadSheet(i++);
		iconA = loadSheet(i++); iconB = loadSheet(i++); iconActive = loadSheet(i++);
		iconLocked = loadSheet(i++); iconNormal = loadSheet(i++); iconSheet = loadSheet(i++);
		iconSprite = loadSheet(i++); lockSprite = loadSheet(i++); markSprite = loadSheet(i++);
		qualityOverlay = loadSheet(i++); rowFrame = loadSheet(i++); rowIcon = loadSheet(i++);
		selectSprite = loadSheet(i++); selectedFrame = loadSheet(i++); slotBackground = loadSheet(i++);
		slotFrame = loadSheet(i++); slotOverlay = loadSheet(i++); smallFont = loadSheet(i++);
		socketSheet = loadSheet(i++); spriteA = loadSheet(i++); spriteB = loadSheet(i++);
		spriteCache = loadSheet(i++); starSuitFrames = loadSheet(i++); suitFrames = loadSheet(i++);
		tileA = loadSheet(i++); tileB = loadSheet(i++); tileC = loadSheet(i++);
		tileRenderer = loadSheet(i++); tileTemplate = loadSheet(i++);
		badgeIcon = loadSheet(i++); goldIcon = loadSheet(i++); expIcon = loadSheet(i++);
		nodeA = loadSheet(i++); nodeB = loadSheet(i++); nodeC = loadSheet(i++);
		badgeMap = loadSheet(i++); placeholderMap = loadSheet(i++); defaultTileMap = loadSheet(i++);
		defaultOwner = loadSheet(i++); loadA = loadSheet(i++); loadB = loadSheet(i++);
		spriteSheet = loadSheet(i++); sheetMale = loadSheet(i++); sheetFemale = loadSheet(i++);
		// the check box strip that ListCells draw (four frames side by side: unticked and ticked
		// with the box, then without it) and the drop-down arrow that ButtonCells draw
		GameScene.selectBitmap = loadPicture(SELECT_PICTURE, lineHeight * 4, lineHeight);
		GameScene.dragBitmap = loadPicture(DRAG_PICTURE, lineHeight, lineHeight);
		// the base looks come through ObjLoader's batch loader to Player.onEvent (slot 1 male, 2 female)
		requestResource(MALE_LOOK, (byte) 3, -22, GameScene.mapRenderer, (short) 1, (byte) 8, (byte) 3);
		requestResource(FEMALE_LOOK, (byte) 3, -22, GameScene.mapRenderer, (short) 2, (byte) 8, (byte) 3);
	}

	/** The picture pictureId from the picture files, or a w x h placeholder of one solid colour. */
	static Bitmap loadPicture(short pictureId, int w, int h) {
		Bitmap picture = requestBitmap(pictureId, new ActorNode());
		if (picture == null) {
			picture = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
			picture.eraseColor(Color.GRAY);
		}
		return picture;
	}

	/** The model modelId from the model files, or a one-cell placeholder of one solid colour. */
	static TileMap loadSheet(short modelId) {
		CacheEntry entry = ObjLoader.requestModel(modelId);
		if (entry != null && entry.value != null) {
			return (TileMap) entry.value;
		}
		short size = (short) (lineHeight > 0 ? lineHeight : 16);
		Bitmap solid = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		solid.eraseColor(Color.GRAY);
		Cell cell = new Cell();
		cell.bitmap = solid;
		cell.width = size;
		cell.height = size;
		TileMap sheet = new TileMap(size, size);
		sheet.tileIds = new byte[] { 1 };
		sheet.cells = new Cell[][][][] { { { { cell.copy() } } } };
		return sheet;
	}

	// ---- sleeping ----
	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	static void delay(int ms) { sleep(ms); }
	static void pause(int ms) { sleep(ms); }
	static void pauseFor(int ms) { sleep(ms); }
	static void waitTicks(int ms) { sleep(ms); }
	static void sleepFrames(int ms) { sleep(ms); }

	/** Shows the current frame (a pressed widget's offset) for ms, then returns. */
	static void playFeedback(int ms) {
		GameScene.game.redraw();
		sleep(ms);
	}

	static void vibrate(int ms) {
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (v != null) {
			v.vibrate(ms);
		}
	}

	// ---- synchronous resource reads ----
	static String resourcePath(int id, byte fileType) {
		return basePath + dirNames[fileType] + id + extSuffixes[fileType];
	}

	/**
	 * The bytes of resource id of file type fileType, or null. On failure req.failCode tells
	 * ObjLoader what to do: 0 = no such file (give up), 1 = out of memory, 2 = read error (retry).
	 */
	static byte[] loadData(int id, byte fileType, ActorNode req) {
		File f = new File(resourcePath(id, fileType));
		FileInputStream in = null;
		try {
			in = new FileInputStream(f);
			byte[] data = new byte[(int) f.length()];
			int pos = 0;
			while (pos < data.length) {
				int n = in.read(data, pos, data.length - pos);
				if (n < 0) {
					break;
				}
				pos += n;
			}
			return data;
		} catch (FileNotFoundException e) {
			req.failCode = 0;
		} catch (IOException e) {
			req.failCode = 2;
		} catch (OutOfMemoryError e) {
			req.failCode = 1;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	static byte[] loadBytes(int id, byte fileType, ActorNode req) { return loadData(id, fileType, req); }
	static byte[] loadResource(int id, byte fileType, ActorNode req) { return loadData(id, fileType, req); }
	static byte[] loadLayout(int id, byte fileType, ActorNode req) { return loadData(id, fileType, req); }
	static byte[] loadScene(int id, byte fileType, ActorNode req) { return loadData(id, fileType, req); }
	static byte[] loadSceneData(int id, byte fileType, ActorNode req) { return loadData(id, fileType, req); }
	static byte[] loadBlock(int id, byte fileType, ActorNode req) { return loadData(id, fileType, req); }
	static byte[] requestData(int id, byte fileType, ActorNode req) { return loadData(id, fileType, req); }
	static byte[] requestBytes(int id, byte fileType, ActorNode req) { return loadData(id, fileType, req); }
	static byte[] fetchBytes(int id, byte fileType, ActorNode req) { return loadData(id, fileType, req); }
	static byte[] newPacket(int id, byte fileType, ActorNode req) { return loadData(id, fileType, req); }
	static byte[] buildPacket(int id, byte fileType, ActorNode req) { return loadData(id, fileType, req); }
	static byte[] buildRequest(int id, byte fileType, ActorNode req) { return loadData(id, fileType, req); }
	static byte[] createPacket(int id, byte fileType, ActorNode req) { return loadData(id, fileType, req); }
	static byte[] createPool(int id, byte fileType, ActorNode req) { return loadData(id, fileType, req); }
	static byte[] allocate(int id, byte fileType, ActorNode req) { return loadData(id, fileType, req); }

	/** Writes local data block index (file type 19), read back with loadBlock. */
	static void storeBlock(int index, byte[] data) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(resourcePath(index, BLOCK_TYPE));
			out.write(data);
		} catch (IOException e) {
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Decodes picture pictureId for the loader thread; null (with req.failCode) on failure. */
	static Bitmap requestBitmap(short pictureId, ActorNode req) {
		byte[] data = loadData(pictureId, PICTURE_TYPE, req);
		if (data == null) {
			return null;
		}
		try {
			Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bm == null) {
				req.failCode = 0;
			}
			return bm;
		} catch (OutOfMemoryError e) {
			req.failCode = 1;
			return null;
		}
	}

	// ---- asynchronous requests: the owner hears onEvent(id, slot, eventCode, dataType, entry) ----
	/**
	 * Queues a load on ObjLoader and returns the request (its cancelled flag drops it). dataType 0 = bitmap, 1 = model, 2 = layout/raw bytes, 3 = fused
	 * image batch; category is the queue 0..8; maxAttempts of 0 or less never gives up.
	 */
	static ActorNode requestResource(int id, byte dataType, int eventCode, Element owner, short slot, byte category,
			byte maxAttempts) {
		ActorNode node = new ActorNode();
		node.resourceId = id;
		node.dataType = dataType;
		node.eventCode = eventCode;
		node.owner = owner;
		node.slot = slot;
		node.category = category;
		node.maxAttempts = maxAttempts;
		ObjLoader.instance.enqueue(node);
		return node;
	}

	static ActorNode requestScene(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode requestScreen(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode requestSprite(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode requestEntry(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode requestLoad(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode requestPacket(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode requestLayout(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode requestData(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode request(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode loadResource(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode loadLayout(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode loadImage(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode loadIcon(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode loadUnit(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode loadItemIcon(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode enqueueRequest(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode submitRequest(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode submitTask(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode sendRequest(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode sendEvent(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode postEvent(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode postRequest(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode queueRequest(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode openRequest(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode scheduleTask(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode dispatch(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode dispatchEvent(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode dispatchAction(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode openWindow(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }
	static ActorNode attachSprite(int id, byte t, int ev, Element o, short s, byte c, byte m) { return requestResource(id, t, ev, o, s, c, m); }

	// ---- text helpers ----
	/** How many leading chars of s fit in maxWidth pixels with textPaint. */
	static int fitChars(String s, int maxWidth) {
		return textPaint.breakText(s, true, maxWidth, null);
	}

	static int findBreak(String s, int maxWidth) { return fitChars(s, maxWidth); }

	/** A w x h bitmap with text centred on it in the given size (the name labels of the select screen). */
	static Bitmap createText(short w, short h, int size, String text) {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		Paint p = new Paint(textPaint);
		p.setTextSize(size);
		p.setColor(Color.WHITE);
		Paint.FontMetrics fm = p.getFontMetrics();
		float x = (w - p.measureText(text)) / 2.0f;
		float y = (h - (fm.descent - fm.ascent)) / 2.0f - fm.ascent;
		c.drawText(text, x, y, p);
		return bm;
	}

	// ---- effect lists: a head TimedEffect, the effects linked through prev ----
	static void addToList(TimedEffect list, TimedEffect item, int flag) {
		item.prev = list.prev;
		list.prev = item;
		item.update();
	}

	/** Draws the list's effects in direction row, unlinking those released. */
	static void drawList(Canvas g, Paint p, TimedEffect list, int row) {
		Element before = list;
		Element node = list.prev;
		while (node != null) {
			if (node.releaseFlag == 1 || !node.draw(g, p, row)) {
				before.prev = node.prev;
			} else {
				before = node;
			}
			node = node.prev;
		}
	}

	static void drawEffects(Canvas g, Paint p, TimedEffect list, int row) { drawList(g, p, list, row); }

	/** Releases every effect of the list and empties it. */
	static void removeList(TimedEffect list) {
		for (Element node = list.prev; node != null; node = node.prev) {
			node.release();
		}
		list.prev = null;
	}

	static void releaseEffects(TimedEffect list) { removeList(list); }

	/** Re-places the list's effects on the sprite after its look changed. */
	static void attachEffects(BaseSprite sprite, TimedEffect list) {
		for (Element node = list.prev; node != null; node = node.prev) {
			((TimedEffect) node).owner = sprite;
			((TimedEffect) node).updateOffset();
		}
	}

	/**
	 * Adds count effects read from data at off, itemSize bytes each, in the TimedEffect
	 * constructor's order: int start, int duration, short effectId, short extraA, short extraB,
	 * short x, short y, byte xMode, byte yMode, byte animation, byte frames.
	 */
	static void setSpriteData(BaseSprite sprite, TimedEffect list, byte count, byte[] data, int off) {
		for (int i = 0; i < count; i++, off += itemSize) {
			addToList(list, new TimedEffect(sprite, GameConnection.readInt(data, off), GameConnection.readInt(data, off + 4),
					GameConnection.readShort(data, off + 8), GameConnection.readShort(data, off + 10),
					GameConnection.readShort(data, off + 12), GameConnection.readShort(data, off + 14),
					GameConnection.readShort(data, off + 16), data[off + 18], data[off + 19], data[off + 20],
					data[off + 21]), 0);
		}
	}

	static void loadEffects(BaseSprite sprite, TimedEffect list, byte count, byte[] data, int off) { setSpriteData(sprite, list, count, data, off); }

	/** The facing row from (x0, y0) towards (x1, y1). */
	static byte directionFor(short x0, short y0, short x1, short y1) {
		return Player.directionFor((byte) Integer.signum(x1 - x0), (byte) Integer.signum(y1 - y0));
	}

	// =================================================================================
	// The instance: the view the game is drawn on, and the world it shows.
	// =================================================================================

	/** 0 = login phase (RestartHandler restarts with startSession), 1 = in the world (restartSession) */
	int mode;
	/** the thread that runs the session loop; RestartHandler replaces it after a crash */
	Thread restartThread;
	/** 0 = normal view; otherwise the low-quality setting also changes the world's paint */
	byte viewMode;

	/** the camera: the world pixel shown at the top left of the view */
	int cameraX;
	int cameraY;
	/** the lower edge of the camera and the culling ranges around it */
	int cameraBottom;
	int cullRangeX;
	int cullRangeY;

	/** the map's sprites in buckets per tile, each bucket linked through prev */
	BaseSprite[][] spriteGrid = new BaseSprite[0][0];
	/** Guards spriteGrid's buckets; the grid itself is replaced when a map is entered. */
	final Object gridLock = new Object();
	int gridWidth;
	int gridHeight;

	/** the map's object records */
	SaveRecord[] records;
	short recordCount;
	/** the map's walk targets (x = id, y = level, width/height = tile, text = name) */
	TextEntry[] textEntries;

	/** the local player and its sprite's uid */
	Player player;
	long roleId;
	/** tiles around the player searched by auto hunt */
	int searchRadius;
	/** model loads the map's effects still wait for */
	int pendingLoads;
	/** effects shown on the world without a sprite list of their own (spawnItem) */
	final TimedEffect worldEffects = new TimedEffect();

	/** the last frame of the view, for screens that show it behind them */
	Bitmap screenBitmap;
	private Canvas screenCanvas;
	final Paint worldPaint = new Paint();
	final Random random = new Random();

	// digit and icon sheets of the world (floating numbers, look defaults); see loadSheets
	static TileMap badgeIcon, goldIcon, expIcon, nodeA, nodeB, nodeC, badgeMap, placeholderMap, defaultTileMap,
			defaultOwner, loadA, loadB, spriteSheet, sheetMale, sheetFemale;

	public Engine(Context ctx) {
		super(ctx);
		setFocusable(true);
		setFocusableInTouchMode(true);
		worldPaint.setFilterBitmap(true);
	}

	// ---- the session loop ----
	/** Runs the session from the login phase: the loop that keeps the view drawn while running. */
	final void startSession() {
		this.mode = 0;
		runSession();
	}

	/** Runs the session again in the world (after a crash of the session thread). */
	final void restartSession() {
		this.mode = 1;
		runSession();
	}

	private void runSession() {
		this.restartThread = Thread.currentThread();
		while (running) {
			redraw();
			sleep(50);
		}
	}

	// ---- drawing ----
	/** Asks for a new frame; safe from any thread. */
	final void redraw() {
		postInvalidate();
	}

	final void refresh() { redraw(); }
	final void repaint() { redraw(); }
	final void requestRedraw() { redraw(); }
	/** An effect stepped a frame. */
	final void advance() { redraw(); }
	/** An effect without a sprite stepped a frame. */
	final void finish() { redraw(); }

	final void setLowQuality(boolean low) {
		worldPaint.setFilterBitmap(!low);
		worldPaint.setAntiAlias(!low);
		redraw();
	}

	/** Draws the world, then the shown panels, then the pointer. */
	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		if (w <= 0 || h <= 0) {
			return;
		}
		if (screenBitmap == null || screenBitmap.getWidth() != w || screenBitmap.getHeight() != h) {
			screenBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			screenCanvas = new Canvas(screenBitmap);
		}
		Canvas g = screenCanvas;
		g.drawColor(Color.BLACK);
		g.save();
		if (scale > 0) {
			g.scale(scale, scale);
		}
		// the minimap, when its tick asked for it: the map's picture, then the marks, then the labels
		MapView minimap = this.player == null ? null : this.player.sceneLoader;
		boolean mini = minimap != null && minimap.dirty && MapView.cachedBitmap != null;
		if (mini) {
			minimap.dirty = false;
			minimap.clearCanvas();
			minimap.drawMap();
		}
		// one pass, phase 1: each sprite places itself from the camera (and culls) before it
		// draws; rows from the top down, so that nearer sprites cover farther ones
		synchronized (gridLock) {
			// the ground: each tile in view filled with its paint
			byte[][] ground = Player.colorMap;
			if (ground != null && this.mode == 1) {
				int tw = Player.tileWidth, th = Player.tileHeight;
				for (int x = Math.max(0, cameraX / tw); x < Math.min(ground.length, (cameraX + w) / tw + 1); x++) {
					for (int y = Math.max(0, cameraY / th); y < Math.min(ground[x].length, (cameraY + h) / th + 1); y++) {
						g.drawRect(x * tw - cameraX, y * th - cameraY, (x + 1) * tw - cameraX, (y + 1) * th - cameraY, Player.paintColors[ground[x][y]]);
					}
				}
			}
			for (int y = 0; y < gridHeight; y++) {
				for (int x = 0; x < gridWidth; x++) {
					for (BaseSprite bs = spriteGrid[x][y]; bs != null; bs = (BaseSprite) bs.prev) {
						bs.draw(g, worldPaint, 1);
					}
				}
			}
			// the names over the others, above every figure (the hero draws its own)
			for (int y = 0; y < gridHeight; y++) {
				for (int x = 0; x < gridWidth; x++) {
					for (BaseSprite bs = spriteGrid[x][y]; bs != null; bs = (BaseSprite) bs.prev) {
						if (bs != this.player) {
							bs.drawContent(g, worldPaint);
						}
					}
				}
			}
			if (mini) {
				for (int i = 0; i < this.recordCount; i++) {
					if (this.records[i].enabled < 9) {
						minimap.drawEffect(this.records[i].enabled, (short) (this.records[i].gridX * Player.tileWidth), (short) (this.records[i].gridY * Player.tileHeight));
					}
				}
				minimap.drawSprite((byte) 0, (short) (this.player.originX * Player.tileWidth), (short) (this.player.originY * Player.tileHeight));
				minimap.drawOverlay();
			}
		}
		drawList(g, worldPaint, worldEffects, 0);
		g.restore();
		if (activeOverlay != null) {
			activeOverlay.drawCell(0, 0, (byte) 0, (byte) 0, (byte) 0, g);
		}
		if (sceneLoader != null) {
			sceneLoader.draw(g, worldPaint, 0);
		}
		if (cursor != null) {
			cursor.draw(g);
		}
		canvas.drawBitmap(screenBitmap, 0, 0, null);
	}

	/** Down and up go to the input thread's onTouch, moves to its onDrag. */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (cursor == null) {
			return false;
		}
		int x = (int) e.getX();
		int y = (int) e.getY();
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			cursor.onTouch(x, y, true);
			break;
		case MotionEvent.ACTION_MOVE:
			cursor.onDrag(x, y);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			cursor.onTouch(x, y, false);
			break;
		}
		return true;
	}

	/** Back and menu (keyCodeA, keyCodeB) go to the input thread, which hands them to the topmost shown panel. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		if (cursor == null || keyCode != keyCodeA && keyCode != keyCodeB) {
			return super.onKeyDown(keyCode, e);
		}
		cursor.onKey(keyCode);
		return true;
	}

	// ---- camera ----
	final void moveCamera(int x, int y) {
		this.cameraX = x;
		this.cameraY = y;
		this.cameraBottom = y + (int) (screenHeight / (scale > 0 ? scale : 1.0f));
		redraw();
	}

	@Override
	public final void scrollBy(int dx, int dy) {
		moveCamera(this.cameraX + dx, this.cameraY + dy);
	}

	// ---- the sprite grid ----
	/** A new, empty grid of width x height tiles (a map is entered). */
	final void setGrid(int width, int height) {
		synchronized (gridLock) {
			spriteGrid = new BaseSprite[width][height];
			gridWidth = width;
			gridHeight = height;
		}
		redraw();
	}

	/** Puts the sprite on the bucket of its tile (originX, originY). */
	final void addSprite(BaseSprite s) {
		synchronized (gridLock) {
			if (inGrid(s.originX, s.originY)) {
				s.prev = spriteGrid[s.originX][s.originY];
				spriteGrid[s.originX][s.originY] = s;
			}
		}
		redraw();
	}

	private boolean inGrid(int x, int y) {
		return x >= 0 && y >= 0 && x < gridWidth && y < gridHeight;
	}

	/** Unlinks the sprite uid from the bucket of tile (x, y); null when it is not there. */
	private BaseSprite unlink(long uid, int x, int y) {
		synchronized (gridLock) {
			if (!inGrid(x, y)) {
				return null;
			}
			BaseSprite before = null;
			for (BaseSprite bs = spriteGrid[x][y]; bs != null; bs = (BaseSprite) bs.prev) {
				if (bs.uid == uid) {
					if (before == null) {
						spriteGrid[x][y] = (BaseSprite) bs.prev;
					} else {
						before.prev = bs.prev;
					}
					bs.prev = null;
					return bs;
				}
				before = bs;
			}
		}
		return null;
	}

	final boolean hasObjectAt(short x, short y) {
		synchronized (gridLock) {
			return inGrid(x, y) && spriteGrid[x][y] != null;
		}
	}

	final void removeObject(long uid, short x, short y) {
		unlink(uid, x, y);
		redraw();
	}

	/** Moves the unit uid from the bucket of (x0, y0) to that of (x1, y1). */
	final void moveUnit(long uid, short x0, short y0, short x1, short y1) {
		synchronized (gridLock) {
			BaseSprite s = unlink(uid, x0, y0);
			if (s != null && inGrid(x1, y1)) {
				s.prev = spriteGrid[x1][y1];
				spriteGrid[x1][y1] = s;
				// the walkers compare their tile before and after the move to face their step
				s.originX = x1;
				s.originY = y1;
			}
		}
		redraw();
	}

	final void moveActor(long uid, short x0, short y0, short x1, short y1) { moveUnit(uid, x0, y0, x1, y1); }

	/** A unit's death animation ended: it leaves the map. */
	final void finishMove(long uid, short x, short y) {
		BaseSprite s = unlink(uid, x, y);
		if (s != null) {
			leave(s);
		}
		redraw();
	}

	/**
	 * A sprite leaves the map: the target frame closes on it (it draws the sprite's art without a
	 * hold of its own), the hero no longer aims at it (the skill wheel's centre goes back to its
	 * no-target state 0, as Player.changeMode puts it), and the sprite lets its art go.
	 */
	final void leave(BaseSprite s) {
		if (this.player.panels[0].currentEvent == s) {
			this.player.panels[0].release();
		}
		if (this.player.targetSprite == s || this.player.clickTarget == s) {
			this.player.cancelTarget();
			this.player.hud.setStateCode(0);
		}
		s.release();
	}

	/** The sprite uid in the bucket of tile (x, y). */
	final BaseSprite findAt(long uid, short x, short y) {
		synchronized (gridLock) {
			if (!inGrid(x, y)) {
				return null;
			}
			for (BaseSprite bs = spriteGrid[x][y]; bs != null; bs = (BaseSprite) bs.prev) {
				if (bs.uid == uid) {
					return bs;
				}
			}
		}
		return null;
	}

	final BaseSprite findSprite(long uid, short x, short y) { return findAt(uid, x, y); }

	/** The sprite uid anywhere on the map, or null. */
	final BaseSprite findByUid(long uid) {
		synchronized (gridLock) {
			for (int x = 0; x < gridWidth; x++) {
				for (int y = 0; y < gridHeight; y++) {
					for (BaseSprite bs = spriteGrid[x][y]; bs != null; bs = (BaseSprite) bs.prev) {
						if (bs.uid == uid) {
							return bs;
						}
					}
				}
			}
		}
		return null;
	}

	/** The first sprite on tile (x, y). */
	final BaseSprite findSpriteAt(short x, short y) {
		synchronized (gridLock) {
			return inGrid(x, y) ? spriteGrid[x][y] : null;
		}
	}

	/** The first sprite on tile (x, y) whose layer is layer. */
	final BaseSprite findSpriteAt(short layer, short x, short y) {
		synchronized (gridLock) {
			if (!inGrid(x, y)) {
				return null;
			}
			for (BaseSprite bs = spriteGrid[x][y]; bs != null; bs = (BaseSprite) bs.prev) {
				if (bs.layerIndex == layer) {
					return bs;
				}
			}
		}
		return null;
	}

	final BaseSprite tileAt(short layer, short x, short y) { return findSpriteAt(layer, x, y); }

	/** Where the sprite with id id is: the tile of its bucket, or null. */
	final GridPos locate(int id) {
		synchronized (gridLock) {
			for (int x = 0; x < gridWidth; x++) {
				for (int y = 0; y < gridHeight; y++) {
					for (BaseSprite bs = spriteGrid[x][y]; bs != null; bs = (BaseSprite) bs.prev) {
						if (bs.listenerArg == id) {
							GridPos pos = new GridPos();
							pos.row = (short) x;
							pos.col = (short) y;
							return pos;
						}
					}
				}
			}
		}
		return null;
	}

	/** The sprite with id id anywhere on the map. */
	final BaseSprite findSprite(int id) {
		synchronized (gridLock) {
			GridPos pos = locate(id);
			if (pos == null) {
				return null;
			}
			for (BaseSprite bs = spriteGrid[pos.row][pos.col]; bs != null; bs = (BaseSprite) bs.prev) {
				if (bs.listenerArg == id) {
					return bs;
				}
			}
		}
		return null;
	}

	final BaseSprite findById(int id) { return findSprite(id); }

	/** The map's object record with id id. */
	final SaveRecord findTarget(int id) {
		for (int i = 0; i < recordCount; i++) {
			if (records[i] != null && records[i].listenerArg == id) {
				return records[i];
			}
		}
		return null;
	}

	/*
	 * MAP FORMAT (file type 20, MAP_TYPE: t20/<map id>.bin, read by loadMap when the role enters a
	 * map). Big-endian; a string is UTF-16BE ended by 00 00, bytes = [short n][n bytes].
	 *   string name                      Player.mapName
	 *   short  width, height             in tiles: Player.mapWidth/mapHeight and the sprite grid
	 *   byte   n, n x int ARGB           Player.paintColors: the ground's colours
	 *   width x height x byte            each tile's paint, row by row (y outer): Player.colorMap[x][y]
	 *   byte   n, n objects (SaveRecord, records): long uid, short id (listenerArg), byte type
	 *          (6 portal, 4 acted on by its tile), byte listed (dirty: 1 on the list's first tab),
	 *          byte kind (1: its title is a map label), byte badge (enabled: 9 none), short model
	 *          (resourceId), short x, y (gridX/gridY), short width, height (pixels), short reach x,
	 *          y (widthTiles/heightTiles), string title, bytes payload (sent when it is acted on;
	 *          a portal's: int map id, short x, short y, where it leads)
	 *   byte   n, n walk targets (TextEntry, textEntries, read by loadTextEntries): short id,
	 *          short level, short x, short y, string name
	 */
	/** where the walk targets start in the map's bytes (MapView.mapData) */
	int targetsAt;

	/**
	 * Reads map mapId: its objects, ground and labels; the sprite grid takes the map's size and
	 * is empty; the minimap gets the map's picture (the ground at MapView.tileSize world pixels a
	 * pixel). The walk targets are read on first use.
	 */
	final void loadMap(int mapId) {
		byte[] data = loadData(mapId, MAP_TYPE, new ActorNode());
		String name = GameConnection.readUnicodeString(data, 0);
		int pos = name.length() * 2 + 2;
		short width = GameConnection.readShort(data, pos);
		short height = GameConnection.readShort(data, pos + 2);
		pos += 4;
		Paint[] paints = new Paint[data[pos++]];
		for (int i = 0; i < paints.length; i++, pos += 4) {
			paints[i] = new Paint();
			paints[i].setColor(GameConnection.readInt(data, pos));
		}
		byte[][] ground = new byte[width][height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				ground[x][y] = data[pos++];
			}
		}
		SaveRecord[] objects = new SaveRecord[data[pos++] & 0xFF];
		ArrayList<SaveSlot> labels = new ArrayList<SaveSlot>();
		for (int i = 0; i < objects.length; i++) {
			SaveRecord r = objects[i] = new SaveRecord();
			r.uid = GameConnection.readLong(data, pos);
			r.listenerArg = GameConnection.readShort(data, pos + 8);
			r.type = data[pos + 10];
			r.dirty = data[pos + 11];
			r.kind = data[pos + 12];
			r.enabled = data[pos + 13];
			r.resourceId = GameConnection.readShort(data, pos + 14);
			r.gridX = GameConnection.readShort(data, pos + 16);
			r.gridY = GameConnection.readShort(data, pos + 18);
			r.width = GameConnection.readShort(data, pos + 20);
			r.height = GameConnection.readShort(data, pos + 22);
			r.widthTiles = GameConnection.readShort(data, pos + 24);
			r.heightTiles = GameConnection.readShort(data, pos + 26);
			r.title = GameConnection.readUnicodeString(data, pos + 28);
			pos += 28 + r.title.length() * 2 + 2;
			byte[] payload = new byte[GameConnection.readShort(data, pos)];
			System.arraycopy(data, pos + 2, payload, 0, payload.length);
			r.payload = payload;
			pos += 2 + payload.length;
			// a title that is a map label, in the colour that ActorSprite gives the object's name
			if (r.kind == 1) {
				SaveSlot label = new SaveSlot();
				label.entry = r;
				label.index = r.type == 3 ? -7155971 : -15139109;
				label.startX = r.gridX * Player.tileWidth / MapView.tileSize;
				label.startY = r.gridY * Player.tileHeight / MapView.tileSize;
				labels.add(label);
			}
		}
		BigMapDialog.positionsReady = false;
		Bitmap picture = Bitmap.createBitmap(width * Player.tileWidth / MapView.tileSize, height * Player.tileHeight / MapView.tileSize, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(picture);
		c.scale((float) Player.tileWidth / MapView.tileSize, (float) Player.tileHeight / MapView.tileSize);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				c.drawRect(x, y, x + 1, y + 1, paints[ground[x][y]]);
			}
		}
		CacheEntry entry = new CacheEntry();
		entry.key = mapId;
		entry.value = data;
		// the draw pass reads the ground, the grid and the minimap's labels under the grid's lock
		synchronized (gridLock) {
			this.recordCount = 0;
			this.records = objects;
			this.recordCount = (short) objects.length;
			this.textEntries = null;
			this.targetsAt = pos;
			MapView.floatingTexts.clear();
			MapView.floatingTexts.addAll(labels);
			Player.paintColors = paints;
			Player.colorMap = ground;
			this.player.mapName = name;
			this.player.mapWidth = width;
			this.player.mapHeight = height;
			// the sprites of the map left go (the hero stays); the map's objects stand on their tiles
			for (int x = 0; x < gridWidth; x++) {
				for (int y = 0; y < gridHeight; y++) {
					for (BaseSprite bs = spriteGrid[x][y]; bs != null; bs = (BaseSprite) bs.prev) {
						if (bs != this.player) {
							leave(bs);
						}
					}
				}
			}
			setGrid(width, height);
			for (int i = 0; i < objects.length; i++) {
				addSprite(new ActorSprite(this, objects[i]));
			}
		}
		this.player.sceneLoader.setMap(picture, entry);
	}

	/** The map's walk targets, read from its bytes (MapView.mapData) at targetsAt. */
	final void loadTextEntries() {
		byte[] data = (byte[]) MapView.mapData.value;
		int pos = this.targetsAt;
		TextEntry[] entries = new TextEntry[data[pos++] & 0xFF];
		for (int i = 0; i < entries.length; i++) {
			TextEntry e = entries[i] = new TextEntry();
			e.x = GameConnection.readShort(data, pos);
			e.y = GameConnection.readShort(data, pos + 2);
			e.width = GameConnection.readShort(data, pos + 4);
			e.height = GameConnection.readShort(data, pos + 6);
			e.text = GameConnection.readUnicodeString(data, pos + 8);
			pos += 8 + e.text.length() * 2 + 2;
		}
		this.textEntries = entries;
	}

	final void loadCharacters() { loadTextEntries(); }

	/**
	 * The quest badge of the NPC record npcId: cell mark * 3 + status of the badge map, the same
	 * three cells per mark that the quest page's rows use. Cells 9 and up draw no badge, so
	 * status 9 with mark 0 takes it off. ActorSprite and the NPC list read the cell from enabled.
	 */
	final void setNpcState(short npcId, byte status, byte mark) {
		SaveRecord record = findTarget(npcId);
		if (record != null) {
			record.enabled = (byte) (mark * 3 + status);
			redraw();
		}
	}

	/** Shows an effect on the sprite uid (or on the screen when it is not on the map). */
	static void spawnItem(long uid, TimedEffect effect, int flag) {
		Engine world = GameScene.game;
		synchronized (world.gridLock) {
			for (int x = 0; x < world.gridWidth && effect.owner == null; x++) {
				for (int y = 0; y < world.gridHeight && effect.owner == null; y++) {
					for (BaseSprite bs = world.spriteGrid[x][y]; bs != null; bs = (BaseSprite) bs.prev) {
						if (bs.uid == uid) {
							effect.owner = bs;
							break;
						}
					}
				}
			}
		}
		addToList(world.worldEffects, effect, flag);
	}

	// ---- random numbers ----
	/** A random int from min to max inclusive. */
	final int randomBetween(int min, int max) {
		return max <= min ? min : min + random.nextInt(max - min + 1);
	}

	final int getDelay(int min, int max) { return randomBetween(min, max); }
	final int randomDelay(int min, int max) { return randomBetween(min, max); }
	/** The pause between two cycles of a map effect, between the sheet's two bounds. */
	final int resolveDuration(short min, short max) { return randomBetween(min, max); }

	/** A random int from min up to, not including, max. */
	final int randomInt(int min, int max) {
		return max <= min ? min : min + random.nextInt(max - min);
	}

	/** Ends the threads (they loop while running) and both server links. */
	public static void stopGame() {
		running = false;
		GameScene.packetSender.disconnect(true);
		GameScene.messageRelay.disconnect(true);
	}

	/**
	 * The files that ship with the program (assets/res, in the same tree as on the device) go to
	 * the files folder where one is missing, so that the first screens have their layouts before
	 * the update server is asked.
	 */
	private static void copyAssets(Activity activity, String from, String to) {
		try {
			String[] names = activity.getAssets().list(from);
			for (int i = 0; i < names.length; i++) {
				String path = from + "/" + names[i];
				String[] inner = activity.getAssets().list(path);
				if (inner != null && inner.length > 0) {
					new File(to + names[i]).mkdirs();
					copyAssets(activity, path, to + names[i] + "/");
				} else if (!new File(to + names[i]).exists()) {
					InputStream in = activity.getAssets().open(path);
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(to + names[i]);
						byte[] buf = new byte[8192];
						for (int n; (n = in.read(buf)) > 0;) {
							out.write(buf, 0, n);
						}
						out.close();
						out = null;
					} catch (IOException e) {
						if (out != null) {
							try {
								out.close();
							} catch (IOException e2) {
							}
						}
						new File(to + names[i]).delete();
						throw e;
					} finally {
						in.close();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// ---- the start ----
	/**
	 * Fills in the global state from the display and the settings, makes the program's parts, joins
	 * them where their callers look for them and sets the threads going; then shows the update
	 * screen. The settings name the servers (serverHosts, updatePort, gameHost, gamePort, loginPort)
	 * and the ids (appId, channelId, langIndex, clientVersion).
	 */
	public static Engine startGame(Activity activity, Properties settings) {
		context = activity;
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		deviceWidth = dm.widthPixels;
		deviceHeight = dm.heightPixels;
		screenWidth = (short) deviceWidth;
		screenHeight = (short) deviceHeight;
		scale = 1.0f;
		viewScale = 1.0f;
		scaleFactor = scaleX = scaleY = dm.density;
		unitSize = (byte) Math.max(1, Math.round(dm.density));
		// size class 0..6 by screen width: up to 240, 320, 480, 640, 800, 960, wider
		int[] widths = { 240, 320, 480, 640, 800, 960 };
		sizeIndex = 0;
		while (sizeIndex < widths.length && Math.max(screenWidth, screenHeight) > widths[sizeIndex]) {
			sizeIndex++;
		}
		deviceClass = sizeIndex;
		dragSlopLevels = new byte[7][];
		for (int i = 0; i < 7; i++) {
			dragSlopLevels[i] = new byte[] { (byte) (4 + i), (byte) (8 + 2 * i), (byte) (16 + 4 * i) };
		}
		textSizes = new float[] { 12, 12, 14, 16, 18, 20, 22 };
		for (int i = 0; i < textSizes.length; i++) {
			textSizes[i] *= dm.density;
		}
		textSizeIndex = sizeIndex;
		textSize = textSizes[textSizeIndex];
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(textSize);
		bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		fontAscent = (short) Math.floor(fm.ascent);
		fontHeight = lineHeight = (short) Math.ceil(fm.descent - fm.ascent);
		charWidth = (short) Math.max(1, Math.ceil(textPaint.measureText("\u56fd")));
		badgeGap = rowGap = labelOffset = unitSize * 2;
		cellPadding = lineHeight;
		autoScrollStep = shakeStep = unitSize * 2;
		shakeLimit = lineHeight;
		// a text run starts on the next row when the room left on its row is no wider than a character
		maxLineWidth = charWidth;
		offscreenX = Short.MAX_VALUE;
		baseOffset = 0;
		bagCapacity = cellCount = defaultCellCount = cellTemplate = listSettings = 40;
		keyCodeA = KeyEvent.KEYCODE_BACK;
		keyCodeB = KeyEvent.KEYCODE_MENU;
		platform = 0;

		// resource files and local records under the app's own files folder
		basePath = activity.getFilesDir().getAbsolutePath() + "/";
		dirNames = new String[21];
		extSuffixes = new String[21];
		for (int t = 0; t < 21; t++) {
			dirNames[t] = "t" + t + "/";
			extSuffixes[t] = ".bin";
			new File(basePath + dirNames[t]).mkdirs();
		}
		extSuffixes[0] = ".res";
		extSuffixes[1] = ".apk";
		extSuffixes[17] = ".spx";
		copyAssets(activity, "res", basePath);
		GameConnection.recordDir = basePath + "records";

		// ids and servers
		appId = Short.parseShort(settings.getProperty("appId", "1"));
		channelId = Byte.parseByte(settings.getProperty("channelId", "1"));
		langIndex = Byte.parseByte(settings.getProperty("langIndex", "0"));
		keys = new byte[] { 1, 2, 3, 4 };
		rechargeCmd = 1;
		UpdateClient.clientVersion = Integer.parseInt(settings.getProperty("clientVersion", "1"));
		UpdateClient.sessionKey = new byte[16];
		new SecureRandom().nextBytes(UpdateClient.sessionKey);
		UpdateClient.serverHosts = settings.getProperty("serverHosts");
		UpdateClient.serverPort = Integer.parseInt(settings.getProperty("updatePort"));
		GameConnection.serverHost = settings.getProperty("gameHost");
		GameConnection.serverPort = Integer.parseInt(settings.getProperty("gamePort"));
		ServerConnection.loginPort = Integer.parseInt(settings.getProperty("loginPort"));
		SystemSettingsPage.settingsBytes = GameConnection.readRecord("SystemSet");
		if (SystemSettingsPage.settingsBytes == null || SystemSettingsPage.settingsBytes.length < 6) {
			SystemSettingsPage.settingsBytes = new byte[] { 0, 0, 1, -1, 0, 0 };
		}

		// the parts, where their callers look for them
		Thread.setDefaultUncaughtExceptionHandler(new CrashLogger());
		Engine view = new Engine(activity);
		GameScene.game = view;
		activity.setContentView(view);
		// the keys (back, menu) go to the view that has the focus
		view.requestFocus();
		GameScene.mapRenderer = new Player(view);
		view.player = GameScene.mapRenderer;
		sceneLoader = new GameScene();
		// the role's data comes after the scene: its chat panels keep Engine.sceneLoader when made
		GameScene.mapRenderer.player = new PacketHandler(GameScene.mapRenderer);
		GameScene.packetSender = new GameConnection();
		GameScene.messageRelay = new ServerConnection();
		GameScene.netHandler = new ScriptExecutor(sceneLoader, view, GameScene.packetSender, GameScene.messageRelay);
		GameConnection.dispatcher = new PacketDispatcher();
		cursor = new CursorThread(view);

		// the threads
		running = true;
		GameScene.ticker1 = new TaskScheduler(-7);
		GameScene.ticker2 = new TaskScheduler(-8);
		GameScene.ticker3 = new TaskScheduler(-9);
		GameScene.ticker1.start();
		GameScene.ticker2.start();
		GameScene.ticker3.start();
		new ObjLoader().start();
		loadSheets();
		cursor.start();
		Thread session = new Thread() {
			@Override
			public void run() {
				GameScene.game.startSession();
			}
		};
		session.setUncaughtExceptionHandler(new RestartHandler());
		session.start();

		ResourceUpdateScreen.open();
		return view;
	}
}
