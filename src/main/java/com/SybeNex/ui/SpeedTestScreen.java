/*
 * Measures latency to each host in a comma-separated server list and lets the player save one as
 * the connection channel. show reuses or creates the single instance, and update requests the
 * scene, which onEvent fills with one row per host. Starting a test schedules a 2000 ms timer
 * whose ticks also arrive in onEvent. Each host in turn is connected, sent ten status samples and
 * timed until ten matching replies reach onSampleReceived or the stall limit runs out.
 * onPingResult records each result, moves to the next host and, after the last one, selects the
 * fastest row.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class SpeedTestScreen extends Element implements BattleCallback
{
    Panel scene;            // The loaded UI scene for the speed test
    GridWidget resultList;   // List showing per-server names and latencies
    TextBlock selectedBlock;// Displays the currently selected server name
    TextBlock bestBlock;    // Displays the server with the lowest measured latency
    TextBlock channelBlock; // Displays the currently active channel name
    Effect timerEffect;      // Schedules periodic sample sends
    FrameSprite firstButton;    // Action button, disabled while a test runs
    FrameSprite secondButton;   // Action button, disabled while a test runs
    AnimSprite progressInfo;     // Progress indicator shown during test
    String[] serverNames;   // Entries of the server list; hosts start at index 1
    int currentIndex;       // Index of the server currently being tested (1-based)
    int sampleCount;        // Number of replies received for the current server (up to 10)
    long startTime;         // System time when the current test batch started (millis)
    int state2;             // Samples sent for the current server (0–10), or -1 meaning "connect now"
    int stallCount;         // Number of ticks without a pong response (stall detector)
    /**
     * Set while a scene request is pending so that a second update does not send it again; onEvent
     * clears it once the scene loads.
     */
    boolean running;
    public static SpeedTestScreen instance;

    /** Opens the speed test screen, creating it on first use. */
    public static void show()
    {
        if (SpeedTestScreen.instance == null) {
            SpeedTestScreen.instance = new SpeedTestScreen();
        }
        // Clearing running first means each show either requests the scene, if none is loaded, or
        // passes the loaded scene to removeSprite.
        SpeedTestScreen.instance.running = false;
        SpeedTestScreen.instance.update();
    }

    @Override
    protected final void onEvent(int x, int y, int eventType, int i, Object p)
    {
        if (eventType != -7) {
        ObjLoader.cache.remove((CacheEntry)p);
        byte[] data = (byte[])((CacheEntry)p).value;
        this.scene = Engine.sceneLoader.load(data, 0, (BattleCallback)this);
        this.running = false;
        this.resultList = (GridWidget)this.scene.getChild(4);
        this.selectedBlock = (TextBlock)this.scene.getChild(3);
        this.bestBlock = (TextBlock)this.scene.getChild(2);
        this.channelBlock = (TextBlock)this.scene.getChild(1);
        this.progressInfo = (AnimSprite)this.scene.getChild(5);
        this.firstButton = (FrameSprite)this.scene.getChild(10);
        this.secondButton = (FrameSprite)this.scene.getChild(11);
        // Entry 0 of the list gets no row; it names the record written when a channel is saved, so
        // row r shows entry r + 1. Example: three entries give two rows, with row 0 tagged by
        // entry 1 and row 1 by entry 2.
        this.serverNames = GameConnection.serverHost.split(",");
        this.resultList.addCellCount(this.serverNames.length - 1);
        for (int n = 1; n < this.serverNames.length; ++n) {
            // The channel caption takes the name of whichever listed host matches the current
            // connection, ignoring case; if none matches, it keeps its loaded value.
            if (this.serverNames[n].equalsIgnoreCase(GameScene.packetSender.host)) {
                this.channelBlock.caption = GameConstants.lineNames[n - 1];
            }
            MenuItem[][] rows = this.resultList.cells;
            int row = n - 1;
            MenuItem cell = rows[row][0];
            String text = GameConstants.lineNames[row];
            cell.text = text;
            String tag;
            cell.tag = tag = this.serverNames[n];
            // The latency column starts with a placeholder, and its tag stays unset until
            // onPingResult fills it.
            this.resultList.cells[n - 1][1].text = "---";
        }
        this.scene.onEvent(0, 0, -5, 0, (Object)null);
        Engine.sceneLoader.show(this.scene, true);
        }
        else {
            if (this.state2 == -1) { // Start test for the current server.
                GameScene.packetSender.closeSocket(true);
                // Timing starts before the connection is made, so connection time counts toward
                // the measured latency.
                this.startTime = System.currentTimeMillis();
                GameScene.packetSender.connectTo(this.serverNames[this.currentIndex]);
                this.sampleCount = 0;
                this.state2 = 0;
            }
            if (this.state2 < 10) { // Tick up to 10 samples, resending every tick.
                // The first sample goes out on the same tick that connects. The stall count
                // restarts only on a send, so after the tenth send the host has 15 ticks, about
                // 30000 ms at the 2000 ms period, before it times out.
                this.stallCount = 0;
                ++this.state2;
                GameScene.packetSender.sendStatus((byte)this.currentIndex);
            }
            else if (++this.stallCount >= 15) { // 15 ticks of stall — treat as done.
                this.onPingResult(-1);
            }
        }
    }

    @Override
    public final int getSlotValue(Panel p, short cmd)
    {
        // If a test timer is still scheduled, it is cancelled here.
        if (this.timerEffect != null) {
            TaskScheduler scheduler = GameScene.ticker1;
            Effect effect = this.timerEffect;
            TaskScheduler.cancel(effect);
            this.timerEffect = null;
        }
        if (!GameScene.packetSender.loggedIn) {
            GameScene.packetSender.loggedIn = true;
        }
        // Dropping the singleton makes the next show build a new instance and request the scene
        // again.
        SpeedTestScreen.instance = null;
        this.scene = null;
        return 0;
    }

    @Override
    public final int getStatValue(Element2 e, short cmd)
    {
        if (e != this.scene) {
            switch (cmd) {
                case 10: // Ask for confirmation before starting the test.
                    SimpleDialog.showWithCallback("提示", "确定;取消", "测算网络需要断开当前角色的网络连接，并且可能需要1-2分钟时间，确认要测算吗？", this);
                    break;

                case 1: // Start test.
                    GameScene.packetSender.closeSocket(true);
                    this.progressInfo.visible = true;
                    this.firstButton.touchable = false;
                    this.secondButton.touchable = false;
                    // The first tick, 2000 ms later, sees state2 at -1 and connects to entry 1,
                    // the first host.
                    this.timerEffect = GameScene.ticker1.schedule(this, 2000);
                    this.state2 = -1;
                    this.currentIndex = 1;
                    break;

                case 4: // List selection: copy the chosen server into the selected block.
                    // Acts only when the list has cells and a row is active; the selected block
                    // then holds that row's name and host tag.
                    if (this.resultList.cellCount > 0 && this.resultList.activeCells[0] != null) {
                        this.selectedBlock.lines[0] = this.resultList.cells[this.resultList.activeRow][0].text;
                        this.selectedBlock.tag = this.resultList.cells[this.resultList.activeRow][0].tag;
                    }
                    break;

                case 11: // Store the selected server as the current channel.
                    if (this.selectedBlock.tag == null) break;
                    // When logged in and the chosen name equals the current channel caption, only
                    // a notice is shown. Otherwise the host is written as ASCII bytes under the
                    // record named by list entry 0, and the scene closes.
                    if (GameScene.packetSender.loggedIn && this.selectedBlock.lines[0].equalsIgnoreCase(this.channelBlock.caption)) {
                        SimpleDialog.updateSlot("提示", "要设置的通道和当期使用的通道一致，无需设置", (byte)1);
                    } else {
                        String host = (String)this.selectedBlock.tag;
                        GameScene.packetSender.closeSocket(true);
                        GameConnection.writeRecord(GameConnection.serverHost.split(",")[0], GameConnection.toBytesAscii(host));
                        GameScene.packetSender.loggedIn = true;
                        this.scene.release();
                    }
                    break;
            }
        }
        return 0;
    }

    /** Called when a server latency test completes, or after a stall timeout. */
    private void onPingResult(int elapsedMs)
    {
        // A timeout is tagged 100000, which is below the 1000000 seed used when choosing the best
        // row, so a row is still picked when every host times out: the first one.
        if (elapsedMs == -1) {
            MenuItem cell = this.resultList.cells[this.currentIndex - 1][1];
            cell.text = "超时";
            int latency = 100000;
            cell.tag = latency;
        }
        else {
            MenuItem cell = this.resultList.cells[this.currentIndex - 1][1];
            // The ten samples go out on ticks 2000 ms apart, so the tenth leaves about 18000 ms
            // after the start; dividing by 9 and subtracting 2000 removes that spacing. Example:
            // 20000 ms elapsed gives 2222 - 2000 = 222 ms, and anything under 18000 ms clamps to
            // 0.
            int latency = elapsedMs / 9 - 2000;
            if (latency < 0) {
                latency = 0;
            }
            cell.text = String.valueOf(latency) + "ms";
            cell.tag = latency;
        }
        // Advancing the index and setting state2 to -1 makes the next tick connect to the
        // following host.
        this.currentIndex++;
        GameScene.packetSender.closeSocket(true);
        this.state2 = -1;
        // currentIndex runs from 1 up to the list length, so equality means every host now has a
        // result.
        if (this.currentIndex == this.serverNames.length) {
            this.firstButton.touchable = true;
            this.secondButton.touchable = true;
            this.progressInfo.visible = false;
            TaskScheduler scheduler = GameScene.ticker1;
            Effect effect = this.timerEffect;
            TaskScheduler.cancel(effect);
            this.timerEffect = null;
            int bestRow = -1;
            int bestLatency = 1000000;
            for (int i = 0; i < this.resultList.rowCount; ++i) {
                int latency;
                // Strict less-than keeps the earlier row on a tie. The tags are Integers stored by
                // this method, and the cast unboxes them.
                if ((latency = (int)this.resultList.cells[i][1].tag) < bestLatency) {
                    bestLatency = latency;
                    bestRow = i;
                }
            }
            if (bestRow != -1) {
                GridWidget resultList2 = this.resultList;
                int row = bestRow;
                int column = 0;
                resultList2.selectCell((short)row, (short)column);
                this.bestBlock.lines[0] = GameConstants.lineNames[bestRow];
                // Row r maps back to list entry r + 1 because entry 0 has no row.
                this.bestBlock.tag = this.serverNames[bestRow + 1];
                this.selectedBlock.lines[0] = GameConstants.lineNames[bestRow];
                this.selectedBlock.tag = this.serverNames[bestRow + 1];
            }
        }
    }

    public final void onSampleReceived(byte b)
    {
        // Replies carrying another host's index are ignored, and the tenth matching reply ends the
        // test for this host.
        if (this.currentIndex == b) {
            ++this.sampleCount;
            if (this.sampleCount == 10) {
                this.onPingResult((int)(System.currentTimeMillis() - this.startTime));
            }
        }
    }


    @Override public final byte checkHit(int x, int y, byte edge) { return 0; }

    @Override public final boolean draw(Canvas c, Paint p, int v) { return false; }

    @Override public final int getLength(int t) { return 0; }

    @Override protected final byte update()
    {
        synchronized (this)
        {
            if (this.running)
            {
                return 0;
            }
            if (this.scene == null)
            {
                this.running = true;
                Engine.requestData(47, (byte)2, -31, this, (short)0, (byte)1, (byte)3);
                return 0;
            }
            // With a scene already loaded, update passes it to removeSprite instead of requesting
            // a new one.
            Engine.sceneLoader.removeSprite(this.scene);
        }
        return 0;
    }

    @Override protected final void reset() {}

    @Override public final void release() {}

    /**
     * The battle queries have no role on this screen, and each one reports 0.
     */
    @Override public final int getTeamId(Element2 e) { return 0; }
    @Override public final int getHitChance(Element2 e, short cmd) { return 0; }
    @Override public final int getDamageRange(Element2 e, short cmd, int n2, int n3) { return 0; }
    @Override public final int getDefense(Element2 e, short cmd) { return 0; }
    @Override public final int getSpeed(Element2 e, short cmd) { return 0; }
    @Override public final int getCritChance(Element2 e, short cmd) { return 0; }
}
