package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Minimap. The map bitmap, tiles and floating texts are drawn into an offscreen RGB_565 buffer
 * that serves as the map sprite's bitmap.
 */
public final class MapView extends BaseScene implements SceneCallback {
    /**
     * World coordinates are divided by this to get map pixels: a touchX of 900 lands on map pixel
     * 50.
     */
    public static short tileSize = (short) 18;
    static Paint textPaint;
    static Bitmap cachedBitmap;
    static Packet mapData;
    static ArrayList<SaveSlot> floatingTexts;
    static short mapIndex;
    static long lastTime = 0L;
    long frameStamp;
    ResourceLoader scene;
    Sprite tileSet;
    BigMapDialog popup;
    Tables host;
    Canvas canvas;
    Bitmap buffer;
    PrizeInfo mapNode;
    Paint labelPaint;
    short bitmapW;
    short bitmapH;
    short halfW;
    short halfH;
    short textBaseline;
    short maxX;
    short maxY;
    boolean visible;
    boolean pendingRedraw;
    int offsetY;
    int offsetX;
    boolean drawn;
    NetworkPingScreen dialog;

    public MapView(Tables host) {

        // These static fields are shared, and every new MapView resets them.
        floatingTexts = new ArrayList<>();
        this.host = host;
        this.drawn = false;
        this.popup = null;
        textPaint = new Paint();
        textPaint.setTextSize((float) Game.textSizes[Game.textSizeIndex]);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setAntiAlias(true);
    }

    public final void clearCanvas() {//清理画布
        // -16777216 is 0xFF000000, opaque black.
        this.canvas.drawColor(-16777216);
    }

    /**
     * 设置地图
     *
     * @param bitmap 地图背景
     * @param packet 地图数据
     */
    public final void setMap(Bitmap bitmap, Packet packet) {
        cachedBitmap = bitmap;
        mapData = packet;
        // maxX and maxY are the largest offsets that keep the view inside the bitmap. With a
        // 400-wide map and a 120-wide view, maxX is 280. bitmapW and bitmapH are only set in
        // update(), so that must run first.
        this.maxX = (short) (cachedBitmap.getWidth() - this.bitmapW);
        this.maxY = (short) (cachedBitmap.getHeight() - this.bitmapH);
    }

    /**
     * 绘制地图
     */
    public final void drawMap() {
        if (this.visible && cachedBitmap != null) {
            // Centres the view on the player and clamps it. For 900 / 18 - 60 = -10, left becomes
            // 0. The upper clamp runs last, so a map smaller than the view ends up with a negative
            // offset.
            int left = host.touchX / tileSize - this.halfW;
            int top = host.touchY / tileSize - this.halfH;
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
            this.canvas.drawBitmap(cachedBitmap, (float) (-left), (float) (-top), null);
            // drawn lets the sprite, effect and overlay calls draw in this frame; drawOverlay
            // clears it. The order per frame is drawMap, then sprites and effects, then
            // drawOverlay.
            this.drawn = true;
        }
    }

    /**
     * 绘制图块
     *
     * @param id 图块编号
     */
    public final void drawSprite(byte id, short x, short y) {
        // Converts world coordinates to map pixels relative to the current offset.
        if (this.drawn)
            this.tileSet.drawCell(x / tileSize - this.offsetX, y / tileSize - this.offsetY, id, (byte) 0, (byte) 0, this.canvas);
    }

    /**
     * 绘制格子
     */
    public final void drawEffect(byte id, short x, short y) {
        if (this.drawn)
            Game.tileRenderer.drawCell(x / tileSize - this.offsetX, y / tileSize - this.offsetY, (byte) (0 + id), (byte) 0, (byte) 0, this.canvas);
    }

    public final void drawOverlay() {
        if (this.drawn) {
            // Marks the last overlay draw, which onEvent compares against.
            this.frameStamp = System.currentTimeMillis();
            Iterator<SaveSlot> iterator = floatingTexts.iterator();
            SaveSlot floatingText;
            while (iterator.hasNext()) {
                floatingText = iterator.next();
                // Only kind-1 entries are drawn, coloured by index. Their start coordinates are
                // already in map pixels, so only the offset is subtracted.
                if (floatingText.entry.kind == (byte) 1) {
                    textPaint.setColor(floatingText.index);
                    this.canvas.drawText(floatingText.entry.label, (float) (floatingText.startX - this.offsetX), (float) (floatingText.startY - this.offsetY), textPaint);
                }
            }
            String str = (this.host.level) + this.host.playerName + "[" + this.host.mapX + "," + this.host.mapY + "]";
            this.canvas.drawText(str, 18.0F, this.textBaseline, this.labelPaint);
            this.drawn = false;
        }
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int flags) {
        return false;
    }

    @Override
    public final int getCritChance(Scene widget, short id) {
        return 0;
    }

    @Override
    public final int getLength(int value) {
        return 0;
    }

    @Override
    public final int getTeamId(Scene widget) {
        return 0;
    }

    @Override
    public final int getSlotValue(ResourceLoader loader, short id) {
        return 0;
    }

    @Override
    public final int getHitChance(Scene widget, short id) {
        return 0;
    }

    @Override
    public final int getDamageRange(Scene widget, short id, int x, int y) {
        return 1;
    }

    @Override
    public final int getDefense(Scene widget, short id) {
        return 1;
    }

    @Override
    public final int getSpeed(Scene widget, short id) {
        return 0;
    }

    @Override
    public final byte checkHit(int x, int y, byte flag) {
        return (byte) 0;
    }

    @Override
    protected final byte update() {
        // Builds the map widgets, the offscreen buffer and its Canvas, and sizes the view from the
        // map sprite.
        byte[] bs = Game.requestData(29, (byte) 9, new ActorNode());
        this.tileSet = (Sprite) Packets.requestModel((short) 20066).value;
        this.scene = Game.sceneManager.load(bs, 0, this);
        Sprite2 mapSprite = (Sprite2) this.scene.findChild(1);
        this.mapNode = (PrizeInfo) this.scene.findChild(5);
        this.buffer = Bitmap.createBitmap(mapSprite.width, mapSprite.height, Bitmap.Config.RGB_565);
        this.halfW = (short) (mapSprite.width / 2);
        this.halfH = (short) (mapSprite.height / 2);
        this.bitmapW = (short) mapSprite.width;
        this.bitmapH = (short) mapSprite.height;
        this.canvas = new Canvas(this.buffer);
        mapSprite.bitmap = this.buffer;
        this.visible = true;
        // 加载子部件引用的资源
        for (Scene child = this.scene.firstChild; child != null; child = (Scene) child.prev) {
            if (child.type == -62) {
                ((PrizeInfo) child).cacheEntry = Packets.requestModel(((PrizeInfo) child).pendingId);
                ((PrizeInfo) child).sheet = (Sprite) ((PrizeInfo) child).cacheEntry.value;
                ((PrizeInfo) child).pendingId = (short) 0;
            }
        }
        this.scene.onEvent(0, 0, -5, 0, null);
        for (Scene child = this.scene.firstChild; child != null; child = (Scene) child.prev) {
            if (child.type == -62)
                ((PrizeInfo) child).updateLayout(false);
        }
        mapSprite.initFrames(false);
        this.labelPaint = new Paint();
        this.labelPaint.setColor(-256);
        this.labelPaint.setTextSize((float) Game.labelSizes[Game.textSizeIndex]);
        this.labelPaint.setTypeface(Typeface.DEFAULT);
        this.labelPaint.setAntiAlias(true);
        Paint.FontMetrics font = this.labelPaint.getFontMetrics();
        // ascent is negative, so with an ascent of -14 the baseline is 15 and the text sits 1 px
        // below the top.
        this.textBaseline = (short) (-font.ascent + 1);
        Game.sceneManager.show(this.scene);
        this.dialog = new NetworkPingScreen(this.host.game);

        return 0;
    }

    @Override
    protected final void onEvent(int x, int y, int code, int value, Object data) {
        // A -7 event within 400 ms of the last overlay draw is ignored; a later one flags a
        // redraw.
        if (code == -7 && System.currentTimeMillis() - this.frameStamp > 400L)
            this.pendingRedraw = true;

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
    public final int getStatValue(Scene widget, short action) {
        switch (action) {
            case 2:// 查看地图
                if (cachedBitmap != null) {
                    if (this.popup == null)
                        this.popup = new BigMapDialog(this.host, this);
                    this.popup.update();
                }
                break;
            case 3:
                ((PrizeInfo) widget).frameNum = (byte) 1;
                // Press feedback: shows frame 1, waits 200 ms on the calling thread, then goes
                // back to frame 0.
                this.scene.refresh();
                Game.pause(200);
                ((PrizeInfo) widget).frameNum = (byte) 0;
                this.scene.refresh();
                if (this.dialog.mapScene != null)
                    Game.sceneManager.activate(this.dialog.mapScene);
                else
                    this.dialog.open();
                break;
            case 4:// 技能
                ((PrizeInfo) widget).frameNum = (byte) 1;
                this.scene.refresh();
                Game.pause(200);
                ((PrizeInfo) widget).frameNum = (byte) 0;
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
                // Any unlisted action opens screen 126.
                Game.sceneManager.open(126);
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

    /**
     * Keeps this visible flag in step with the scene; drawMap checks it before drawing.
     */
    public final void setVisible(boolean visible) {
        Scene.setActiveRecursive(this.scene, visible);
        if (visible)
            Game.sceneManager.show(this.scene);
        else
            Game.sceneManager.hide(this.scene);
        this.visible = visible;
    }
}
