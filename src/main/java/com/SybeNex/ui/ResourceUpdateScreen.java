/*
 * Runs the start-up update screen. open builds the panel, starts an UpdateClient and checks
 * versions on a background thread, which reports failure through getLength. The other methods are
 * called as the update moves on; each changes captions or visibility and then calls redraw. ask
 * stores the open question in pending and shows OK and cancel. When OK arrives in getStatValue,
 * pending decides whether to retry, update the client, resume a download or start one. A ticker1
 * task set up by startLoad sends keep-alives through onEvent until launchGame or release cancels
 * it and disconnects.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.SybeNex.downjoy.MainActivity;

/**
 * The update screen, shown first at start-up and driven by its UpdateClient: one row per resource
 * pack (version digits, a pending marker, a done mark), a status line, a progress line and OK /
 * cancel buttons. It is built in code from FrameSprites (captions and borders, digits drawn as
 * text), so it needs no downloaded art. It stays behind the login screen until the server list
 * releases it.
 */
public final class ResourceUpdateScreen extends Element implements BattleCallback, Painter {
    /**
     * Set by open; each call to open replaces it.
     */
    public static ResourceUpdateScreen instance;

    /**
     * The ids given to the OK and cancel sprites, which getStatValue dispatches on.
     */
    static final short OK = 61;
    static final short CANCEL = 62;
    /**
     * What the OK button answers.
     */
    static final byte ASK_NONE = 0;
    static final byte ASK_CLIENT = 1;
    static final byte ASK_PACK = 2;
    static final byte ASK_RETRY = 3;

    UpdateClient client;
    Panel panel;
    FrameSprite[] digitSprites;
    FrameSprite[] buttons;
    FrameSprite[] checkmarks;
    FrameSprite cancelButton;
    FrameSprite okButton;
    FrameSprite statusText;
    FrameSprite progressText;
    FrameSprite statusSprite;
    /**
     * The repeating task from ticker1, or null when none is scheduled; startLoad checks it so a
     * second call does not schedule another.
     */
    Effect heartbeat;
    /**
     * Holds one of the ASK_ values; getStatValue reads it and resets it to ASK_NONE.
     */
    byte pending;
    /**
     * Once showTotalProgress sets it, the progress line also shows the overall kilobyte totals;
     * nothing here clears it.
     */
    boolean showTotal;
    /**
     * currentFileName, doneBytes and totalBytes describe the file in progress; beginFileProgress
     * resets them for each file.
     */
    String currentFileName;
    long doneBytes;
    long totalBytes;
    /**
     * Version of a resource archive whose download was accepted and which may still wait to be
     * unpacked; 0 when none.
     */
    int resVersion;

    /**
     * Shows the screen, starts the update thread and asks the update server for the versions.
     */
    public static void open() {
        // The order matters: checkVersion needs statusText from buildScene and a started client.
        instance = new ResourceUpdateScreen();
        instance.buildScene();
        instance.client = new UpdateClient();
        instance.client.start();
        instance.checkVersion();
    }

    private void checkVersion() {
        this.statusText.caption = "正在检查版本信息...";
        this.redraw();
        // The version check runs off the calling thread; on failure it reports error 2, the
        // unreachable-server message.
        new Thread() {
            @Override
            public final void run() {
                if (!ResourceUpdateScreen.this.client.checkVersion()) {
                    ResourceUpdateScreen.this.getLength(2);
                }
            }
        }.start();
    }

    /**
     * Writes value into the digit cells right-aligned; the cells on its left get 10 (blank).
     */
    static void setDigitsRight(int value, FrameSprite digits) {
        // Example with 8 cells and value 305: cell 7 gets 5, cell 6 gets 0, cell 5 gets 3, and
        // cells 0 to 4 get 10. The number is right-aligned, and a value of 0 still writes a single
        // 0 in the last cell.
        byte[] cells = digits.frameSequence;
        for (int i = cells.length - 1; i >= 0; i--) {
            if (value > 0 || i == cells.length - 1) {
                cells[i] = (byte) (value % 10);
                value /= 10;
            } else {
                cells[i] = 10;
            }
        }
    }

    private FrameSprite add(int y, int x, int width, int height, byte style, int flags, short id, String caption) {
        // Each item is created with this screen as callback and the current panel as owner, and is
        // added to the panel in creation order.
        FrameSprite item = new FrameSprite(this, null, (short) 4, (short) 0, (short) 0, style, (short) 0, null, (short) 0,
                (short) 0, x, y, width, height, id, flags, caption, this.panel, null, null);
        this.panel.addItem(item);
        return item;
    }

    /**
     * Builds the screen; built again (type 15 from the server), it keeps what the old one showed.
     */
    final void buildScene() {
        // The fields still point at the old sprites until the end of this method, so their state
        // can be copied across.
        Panel old = this.panel;
        int w = Engine.screenWidth;
        int h = Engine.screenHeight;
        // Example: width 800 and lineHeight 20 give column 200 and row 30; x values of -column, 0
        // and column place the three columns.
        int row = Engine.lineHeight + 10;
        int column = w / 4;
        this.panel = new Panel(this, GameScene.game, null, (short) (2 << 6 | 2 << 8), (short) 0, (short) 0, (byte) 3,
                0xFF102030, (short) 0, (short) 0, 0, 0, 0, 0, (short) 0, 0, (short) 0, 0, null, null, (byte) 0, (byte) 0,
                (byte) 0, null);
        this.add(h / 10, 0, column * 3, row, (byte) 5, 2, (short) 0, "资源更新");
        FrameSprite[] digits = new FrameSprite[3];
        FrameSprite[] marks = new FrameSprite[3];
        FrameSprite[] done = new FrameSprite[3];
        for (int i = 0; i < 3; i++) {
            // Continuing the example with height 480, the pack rows sit at y 120, 156 and 192,
            // each spaced row + 6 apart.
            int y = h / 4 + i * (row + 6);
            this.add(y, -column, column - 8, row, (byte) 5, 2, (short) 0, "资源包" + (i + 1));
            digits[i] = this.add(y, 0, column - 8, row, (byte) 5, 0, (short) 0, "");
            // Eight cells each one "0" wide plus 1 pixel; setting fallbackRenderer to this makes
            // paint draw them as text.
            digits[i].frameSequence = new byte[8];
            digits[i].frameWidth = (short) (Engine.textPaint.measureText("0") + 1);
            digits[i].fallbackRenderer = this;
            setDigitsRight(0, digits[i]);
            // The pending marker and the done mark share one position, so only their visibility
            // decides which one shows.
            marks[i] = this.add(y, column, column - 8, row, (byte) 5, 2 | 4, (short) 0, "待更新");
            done[i] = this.add(y, column, column - 8, row, (byte) 5, 2, (short) 0, "已更新");
        }
        // The status line starts one row below the third pack row, at 120 + 3 × 36 + 30 = 258 in
        // the example.
        int y = h / 4 + 3 * (row + 6) + row;
        FrameSprite status = this.add(y, 0, column * 3, row, (byte) 5, 2, (short) 0, "");
        FrameSprite progress = this.add(y + row + 4, 0, column * 3, row, (byte) 5, 2, (short) 0, "");
        FrameSprite installing = this.add(y + 2 * (row + 4), 0, column * 3, row, (byte) 5, 2, (short) 0, "正在安装新版本...");
        FrameSprite ok = this.add(h - 2 * row, -column, column, row + 6, (byte) 7, 2 | 4, OK, "确定");
        FrameSprite cancel = this.add(h - 2 * row, column, column, row + 6, (byte) 7, 2 | 4, CANCEL, "取消");
        this.panel.onEvent(0, 0, -5, 0, null);
        Engine.sceneLoader.activateSprite(this.panel, true);
        // Rebuilding carries over the version digits and the marker states; a first build hides
        // every done mark.
        for (int i = 0; i < 3; i++) {
            if (old != null) {
                System.arraycopy(this.digitSprites[i].frameSequence, 0, digits[i].frameSequence, 0, 8);
                marks[i].visible = this.buttons[i].visible;
                done[i].visible = this.checkmarks[i].visible;
            } else {
                done[i].visible = false;
            }
        }
        if (old != null) {
            status.caption = this.statusText.caption;
            progress.caption = this.progressText.caption;
            progress.visible = this.progressText.visible;
            installing.visible = this.statusSprite.visible;
            ok.visible = this.okButton.visible;
            cancel.visible = this.cancelButton.visible;
            cancel.state = this.cancelButton.state;
            old.hide();
        } else {
            // On a first build only the title, the pack rows and the empty status line are shown.
            progress.visible = installing.visible = ok.visible = cancel.visible = false;
        }
        // These fields are reassigned only after the copying above, which still needed the old
        // sprites.
        this.digitSprites = digits;
        this.buttons = marks;
        this.checkmarks = done;
        this.statusText = status;
        this.progressText = progress;
        this.statusSprite = installing;
        this.okButton = ok;
        this.cancelButton = cancel;
        this.redraw();
    }

    /**
     * Draws a digit sprite's cells as text; 10 is a blank cell.
     */
    @Override
    public final boolean paint(Element2 layer, Canvas canvas, Paint paint) {
        // Only the digit sprites set this as their fallbackRenderer, so the cast holds.
        FrameSprite digits = (FrameSprite) layer;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFF0F000);
        int y = (digits.height2 - Engine.fontHeight) / 2 + digits.contentY - Engine.fontAscent;
        for (int i = 0; i < digits.frameSequence.length; i++) {
            // A blank cell is skipped but still advances x, which keeps the digits right-aligned.
            if (digits.frameSequence[i] < 10) {
                canvas.drawText(String.valueOf(digits.frameSequence[i]), digits.originX + i * digits.frameWidth, y, paint);
            }
        }
        return true;
    }

    final void redraw() {
        this.panel.onLayoutChanged();
    }

    private void showProgress() {
        String text = this.currentFileName == null ? "" : this.currentFileName;
        // The guard avoids dividing by zero. Example: 512 of 2048 bytes gives "25%".
        if (this.totalBytes > 0) {
            text += "  " + this.doneBytes * 100 / this.totalBytes + "%";
        }
        // Integer kilobytes, for example 3072 of 10240 bytes shows "3K/10K".
        if (this.showTotal && this.client.totalSize > 0) {
            text += "   " + this.client.bytesDownloaded / 1024 + "K/" + this.client.totalSize / 1024 + "K";
        }
        this.progressText.caption = text;
        this.progressText.visible = true;
    }

    /**
     * Everything is current: the login screen opens over this one.
     */
    final void launchGame() {
        LoadingDialog.dismiss();
        // The heartbeat is cancelled and the connection closed; the screen stays up behind the
        // login screen with only the status line visible.
        if (this.heartbeat != null) {
            TaskScheduler.cancel(this.heartbeat);
            this.heartbeat = null;
        }
        this.client.disconnect(true);
        this.okButton.visible = this.cancelButton.visible = this.progressText.visible = false;
        this.statusText.caption = "正在进入游戏...";
        this.redraw();
        AppState.open();
    }

    /**
     * Something is out of date: the server is told the local versions and answers which pack (or
     * client) comes first.
     */
    final void startLoad() {
        LoadingDialog.dismiss();
        // Shows the locally cached version of each pack; pack 0's version is also published as
        // UpdateClient.resourceVersion.
        setDigitsRight(this.client.cacheVersion0, this.digitSprites[0]);
        setDigitsRight(this.client.cacheVersion1, this.digitSprites[1]);
        setDigitsRight(this.client.cacheVersion2, this.digitSprites[2]);
        UpdateClient.resourceVersion = this.client.cacheVersion0;
        this.statusText.caption = "正在连接更新服务器...";
        if (this.heartbeat == null) {
            this.heartbeat = GameScene.ticker1.schedule(this, 10000);
        }
        this.redraw();
        this.client.handshake(this);
    }

    /**
     * Asks for the index of the pack the server named.
     */
    final void checkResources() {
        // resourceIndex is zero-based, so index 0 is shown as pack 1.
        this.statusText.caption = "正在检查资源包" + (this.client.resourceIndex + 1) + "...";
        this.redraw();
        this.client.loadResourceVersion(this.client.resourceIndex);
    }

    final void onUpdateNeeded() {
        LoadingDialog.dismiss();
        this.statusText.caption = "发现新版本客户端，需要更新后才能进入游戏";
        this.ask(ASK_CLIENT);
    }

    final void showDownloadPrompt(byte resourceIndex) {
        // totalSize is shown as whole kilobytes, so 150000 bytes reads as 146K.
        this.statusText.caption = "资源包" + (resourceIndex + 1) + "需要下载" + this.client.totalSize / 1024 + "K，是否现在下载？";
        this.ask(ASK_PACK);
    }

    private void ask(byte what) {
        this.pending = what;
        this.okButton.visible = true;
        this.cancelButton.visible = true;
        // State 5 lets cancel exit; getStatValue ignores cancel only in state 4.
        this.cancelButton.state = 5;
        this.redraw();
    }

    final void beginFileProgress(short id, byte type, int version, int length) {
        // type indexes Engine.extSuffixes, so it must be a valid index.
        this.currentFileName = id + Engine.extSuffixes[type];
        this.doneBytes = 0L;
        this.totalBytes = length;
        this.showProgress();
        this.redraw();
    }

    final void addProgressBytes(int bytes) {
        this.doneBytes += bytes;
        this.showProgress();
        this.redraw();
    }

    final void updateTotalProgress() {
        // Shows how many files have been unpacked out of the record count.
        this.statusText.caption = "正在解压资源 " + this.client.fileCount + "/" + this.client.recordCount;
        this.redraw();
    }

    final void showTotalProgress() {
        this.showTotal = true;
        this.showProgress();
        this.redraw();
    }

    /**
     * Unpacks a downloaded resource archive that is still waiting.
     */
    final void extractResources() {
        this.statusText.caption = "正在解压资源...";
        this.redraw();
        this.client.unpackResources();
        // Cleared once unpackResources returns, meaning no accepted archive is still waiting.
        this.resVersion = 0;
    }

    final void onFinish() {
        this.statusText.caption = "资源更新完成";
        this.launchGame();
    }

    @Override
    protected final void onEvent(int x, int y, int event, int arg, Object data) {
        // ticker1 every 10 s: keeps the update connection alive while the user decides
        if (event == -7) {
            this.client.sendHeartbeat();
        }
    }

    /**
     * 1 timeout, 2 the update server cannot be reached: OK tries again.
     */
    @Override
    public final int getLength(int error) {
        LoadingDialog.dismiss();
        // Error 1 is a timeout; any other value shows the connection-failure message.
        this.statusText.caption = error == 1 ? "连接更新服务器超时" : "连接更新服务器失败，请检查您的网络";
        this.ask(ASK_RETRY);
        return 1;
    }

    @Override
    protected final byte update() {
        return 1;
    }

    @Override
    protected final void reset() {
    }

    @Override
    public final byte checkHit(int x, int y, byte keyCode) {
        return 1;
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int arg) {
        return false;
    }

    @Override
    public final void release() {
        // Cleans up the same way as launchGame, then also hides the panel.
        if (this.heartbeat != null) {
            TaskScheduler.cancel(this.heartbeat);
            this.heartbeat = null;
        }
        this.client.disconnect(true);
        this.panel.hide();
    }

    /**
     * OK (61) answers the open question; UpdateClient also presses it for packs 1 and 2 of an
     * archive download. Cancel (62) leaves the game, except while unpacking (state 4).
     */
    @Override
    public final int getStatValue(Element2 sender, short id) {
        if (id == OK) {
            // pending is cleared before acting. ASK_PACK and ASK_NONE both reach the download
            // branches, so a programmatic OK press with nothing asked starts or resumes a
            // download.
            byte what = this.pending;
            this.pending = ASK_NONE;
            this.okButton.visible = false;
            this.redraw();
            if (what == ASK_RETRY) {
                this.cancelButton.visible = false;
                this.checkVersion();
            } else if (what == ASK_CLIENT) {
                this.client.sendStatus();
            } else if (this.client.resuming) {
                // A resumed download records the accepted version and sends the server the byte
                // count already received, narrowed to int.
                this.resVersion = UpdateClient.nextVersion;
                this.client.sendFileOffset((int) this.client.bytesDownloaded);
            } else {
                this.client.openDownloadFile();
            }
        } else if (id == CANCEL && this.cancelButton.state != 4) {
            this.client.disconnect(true);
            MainActivity.exitGame();
        }
        return 1;
    }

    @Override
    public final int getTeamId(Element2 sender) {
        return 1;
    }

    @Override
    public final int getSlotValue(Panel panel, short id) {
        return 1;
    }

    @Override
    public final int getDamageRange(Element2 sender, short id, int dx, int dy) {
        return 0;
    }

    @Override
    public final int getHitChance(Element2 sender, short id) {
        return 1;
    }

    @Override
    public final int getDefense(Element2 sender, short id) {
        return 1;
    }

    @Override
    public final int getSpeed(Element2 sender, short id) {
        return 1;
    }

    @Override
    public final int getCritChance(Element2 sender, short id) {
        return 1;
    }
}
