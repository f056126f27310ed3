/*
 * Renders a scrolling minimap into an offscreen RGB_565 bitmap that backs a sprite of a loaded
 * scene, and routes that scene's button actions to other screens. update() must run first: it
 * loads the scene, sizes the buffer and its canvas from scene child 1, and sets the half-size used
 * to centre the view. setMap() then supplies the background bitmap. Each frame is expected to call
 * drawMap(), then any drawSprite()/drawEffect() calls, then drawOverlay(), because the drawn flag
 * set by drawMap() gates the other two and drawOverlay() clears it. The background, its data and
 * the floating-text list are static, so every instance shares them.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Iterator;

public final class MapView extends Element implements BattleCallback {
    /**
     * World units per minimap pixel; world positions are divided by this before the scroll offset
     * is subtracted.
     */
    public static short tileSize = (short) 18;
    static Paint textPaint;
    static Bitmap cachedBitmap;
    static CacheEntry mapData;
    static ArrayList<SaveSlot> floatingTexts;
    static short mapIndex;
    static long lastTime = 0L;
    long frameStamp;
    Panel scene;
    TileMap tileSet;
    BigMapDialog popup;
    Player host;
    Canvas canvas;
    Bitmap buffer;
    AnimSprite mapNode;
    Paint labelPaint;
    short bitmapW;
    short bitmapH;
    short halfW;
    short halfH;
    short textBaseline;
    short maxX;
    short maxY;
    boolean visible;
    boolean dirty;
    int offsetY;
    int offsetX;
    boolean drawn;
    NetworkPingScreen dialog;

    public MapView(Player host) {

        // Each construction replaces the static list and text paint, so entries added through an
        // earlier instance are dropped.
        floatingTexts = new ArrayList<>();
        this.host = host;
        this.drawn = false;
        this.popup = null;
        textPaint = new Paint();
        textPaint.setTextSize((float) Engine.textSizes[Engine.textSizeIndex]);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setAntiAlias(true);
    }

    public final void clearCanvas() {//清理画布
        // drawColor takes an ARGB int; this value is 0xFF000000, opaque black.
        this.canvas.drawColor(-16777216);
    }

    /**
     * 设置地图
     *
     * @param bitmap 地图背景
     * @param packet 地图数据
     */
    public final void setMap(Bitmap bitmap, CacheEntry packet) {
        cachedBitmap = bitmap;
        mapData = packet;
        // How far the background can scroll before its right or bottom edge enters the view; this
        // needs bitmapW/bitmapH from update(). Example: a 300×200 map in a 120×80 view gives maxX
        // 180 and maxY 120, and a map smaller than the view gives negative values.
        this.maxX = (short) (cachedBitmap.getWidth() - this.bitmapW);
        this.maxY = (short) (cachedBitmap.getHeight() - this.bitmapH);
    }

    /**
     * 绘制地图
     */
    public final void drawMap() {
        if (this.visible && cachedBitmap != null) {
            // Centre the view on the host by converting its position to map pixels and stepping
            // back half the view; the left edge comes from startY and the top from startX. Example
            // with tileSize 18: startY 1800 gives 100, and halfW 60 leaves left 40.
            int left = host.startY / tileSize - this.halfW;
            int top = host.startX / tileSize - this.halfH;
            // Clamp to the scroll range. The upper clamp runs last, so a negative maxX or maxY
            // leaves a negative offset and the map is drawn shifted right or down.
            if (left < 0)
                left = 0;
            if (top < 0)
                top = 0;
            if (left > this.maxX)
                left = this.maxX;
            if (top > this.maxY)
                top = this.maxY;
            this.offsetX = left;
            this.offsetY = top;
            // Drawing at the negated offset scrolls the map; offsetX/offsetY are kept so the
            // sprite, effect and overlay calls place world positions in the same view.
            this.canvas.drawBitmap(cachedBitmap, (float) (-left), (float) (-top), null);
            this.drawn = true;
        }
    }

    /**
     * 绘制图块
     *
     * @param id 图块编号
     */
    public final void drawSprite(byte id, short x, short y) {
        // Draws only after drawMap() in the same frame; the cell is the world position over
        // tileSize minus the offset, e.g. x 900 with offsetX 40 gives cell x 10.
        if (this.drawn)
            this.tileSet.drawCell(x / tileSize - this.offsetX, y / tileSize - this.offsetY, id, (byte) 0, (byte) 0, this.canvas);
    }

    /**
     * 绘制格子
     */
    public final void drawEffect(byte id, short x, short y) {
        // Same conversion as drawSprite, but it draws from the engine-wide tile renderer instead
        // of this view's tile set.
        if (this.drawn)
            Engine.tileRenderer.drawCell(x / tileSize - this.offsetX, y / tileSize - this.offsetY, (byte) (0 + id), (byte) 0, (byte) 0, this.canvas);
    }

    public final void drawOverlay() {
        if (this.drawn) {
            // onEvent compares against this time to ignore -7 events that arrive within 400 ms of
            // an overlay draw.
            this.frameStamp = System.currentTimeMillis();
            Iterator<SaveSlot> iterator = floatingTexts.iterator();
            SaveSlot floatingText;
            while (iterator.hasNext()) {
                floatingText = iterator.next();
                // Only entries whose kind is 1 are drawn, coloured by their index field; positions
                // are map pixels, so only the scroll offset is removed.
                if (floatingText.entry.kind == (byte) 1) {
                    textPaint.setColor(floatingText.index);
                    this.canvas.drawText(floatingText.entry.title, (float) (floatingText.startX - this.offsetX), (float) (floatingText.startY - this.offsetY), textPaint);
                }
            }
            String str = (this.host.level) + this.host.playerName + "[" + this.host.originX + "," + this.host.originY + "]";
            this.canvas.drawText(str, 18.0F, this.textBaseline, this.labelPaint);
            // Sprites and effects stop drawing until the next drawMap().
            this.drawn = false;
        }
    }

    /**
     * These BattleCallback queries return constants here: getDamageRange and getDefense return 1,
     * the others 0.
     */
    @Override
    public final boolean draw(Canvas canvas, Paint paint, int flags) {
        return false;
    }

    @Override
    public final int getCritChance(Element2 widget, short id) {
        return 0;
    }

    @Override
    public final int getLength(int value) {
        return 0;
    }

    @Override
    public final int getTeamId(Element2 widget) {
        return 0;
    }

    @Override
    public final int getSlotValue(Panel loader, short id) {
        return 0;
    }

    @Override
    public final int getHitChance(Element2 widget, short id) {
        return 0;
    }

    @Override
    public final int getDamageRange(Element2 widget, short id, int x, int y) {
        return 1;
    }

    @Override
    public final int getDefense(Element2 widget, short id) {
        return 1;
    }

    @Override
    public final int getSpeed(Element2 widget, short id) {
        return 0;
    }

    @Override
    public final byte checkHit(int x, int y, byte flag) {
        return (byte) 0;
    }

    @Override
    protected final byte update() {
        byte[] bs = Engine.requestData(29, (byte) 9, new ActorNode());
        this.tileSet = (TileMap) ObjLoader.requestModel((short) 20066).value;
        this.scene = Engine.sceneLoader.load(bs, 0, this);
        FrameSprite mapSprite = (FrameSprite) this.scene.findChild(1);
        this.mapNode = (AnimSprite) this.scene.findChild(5);
        // The buffer matches child 1's size and replaces that sprite's bitmap, so whatever the
        // canvas draws appears in the scene.
        this.buffer = Bitmap.createBitmap(mapSprite.width, mapSprite.height, Bitmap.Config.RGB_565);
        this.halfW = (short) (mapSprite.width / 2);
        this.halfH = (short) (mapSprite.height / 2);
        this.bitmapW = (short) mapSprite.width;
        this.bitmapH = (short) mapSprite.height;
        this.canvas = new Canvas(this.buffer);
        mapSprite.bitmap = this.buffer;
        this.visible = true;
        // 加载子部件引用的资源
        for (Element2 child = this.scene.topItems; child != null; child = (Element2) child.prev) {
            // Animated children (type -62) hold only a pending model id; each is resolved to its
            // tile sheet and the id zeroed before the -5 event and the layout pass below.
            if (child.type == -62) {
                ((AnimSprite) child).cacheEntry = ObjLoader.requestModel(((AnimSprite) child).pendingId);
                ((AnimSprite) child).sheet = (TileMap) ((AnimSprite) child).cacheEntry.value;
                ((AnimSprite) child).pendingId = (short) 0;
            }
        }
        this.scene.onEvent(0, 0, -5, 0, null);
        for (Element2 child = this.scene.topItems; child != null; child = (Element2) child.prev) {
            if (child.type == -62)
                ((AnimSprite) child).updateLayout(false);
        }
        mapSprite.initFrames(false);
        this.labelPaint = new Paint();
        this.labelPaint.setColor(-256);
        this.labelPaint.setTextSize((float) Engine.textSizes[Engine.textSizeIndex]);
        this.labelPaint.setTypeface(Typeface.DEFAULT);
        this.labelPaint.setAntiAlias(true);
        Paint.FontMetrics font = this.labelPaint.getFontMetrics();
        // ascent is negative, so this baseline puts the top of the label text one pixel below the
        // bitmap's top edge.
        this.textBaseline = (short) (-font.ascent + 1);
        Engine.sceneLoader.moveSpriteToList(this.scene);
        this.dialog = new NetworkPingScreen(this.host.world);

        return 0;
    }

    @Override
    protected final void onEvent(int x, int y, int code, int value, Object data) {
        // Event -7 marks the view dirty only if more than 400 ms have passed since the last
        // overlay draw.
        if (code == -7 && System.currentTimeMillis() - this.frameStamp > 400L)
            this.dirty = true;

    }

    public final void resetScene() {
        this.mapNode.frameNum = (byte) 0;
        this.mapNode.animIndex = (byte) 1;
        if (MailScreen.instance != null)
            MailScreen.instance.pendingRefresh = true;
    }

    /**
     * @param widget 控制的部件
     */
    @Override
    public final int getStatValue(Element2 widget, short action) {
        switch (action) {
            case 2:// 查看地图
                // The large map opens only once setMap() has supplied a background; the dialog is
                // created on first use and reused after that.
                if (cachedBitmap != null) {
                    if (this.popup == null)
                        this.popup = new BigMapDialog(this.host, this);
                    this.popup.update();
                }
                break;
            case 3:
                ((AnimSprite) widget).frameNum = (byte) 1;
                this.scene.refresh();
                Engine.pause(200);
                ((AnimSprite) widget).frameNum = (byte) 0;
                this.scene.refresh();
                if (this.dialog.mapScene != null)
                    Engine.sceneLoader.moveSpriteToList(this.dialog.mapScene);
                else
                    this.dialog.update();
                break;
            case 4:// 技能
                ((AnimSprite) widget).frameNum = (byte) 1;
                this.scene.refresh();
                Engine.pause(200);
                ((AnimSprite) widget).frameNum = (byte) 0;
                this.scene.refresh();
                this.host.skillCommand.update();
                break;
            case 5:// 邮件
                if (MailScreen.instance == null)
                    new MailScreen();
                MailScreen.instance.update();
                break;
            case 6:// 任务
                ScheduleController.ensureInstance();
                break;
            case 7:// 排行榜
                RankPage.open();
                break;
            default:
                // Action codes not listed above are passed on as a touch at 126.
                Engine.sceneLoader.handleTouchAt(126);
                break;
        }
        return 0;
    }

    @Override
    protected final void reset() {
    }

    @Override
    public final void release() {
    }

    public final void setVisible(boolean visible) {
        // The visible flag also gates drawMap(), so hiding the view stops minimap rendering as
        // well as removing the scene.
        Element2.setActiveRecursive(this.scene, visible);
        if (visible)
            Engine.sceneLoader.moveSpriteToList(this.scene);
        else
            Engine.sceneLoader.removeSprite(this.scene);
        this.visible = visible;
    }
}
