/*
 * Shows one shared countdown popup and, when time runs out, can send a single command packet to
 * the server. start() fills the static instance with the command fields and then builds the layout
 * through the -31 event, which also schedules a one-second repeating task on GameScene.ticker1.
 * Each -7 event works out the remaining seconds from the wall clock and redraws the
 * minutes-and-seconds text. At zero it sends the packet and releases the popup. releaseFlag stops
 * any further ticks, and dismissIfShown() closes the popup early only for dismissMode 1.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class CountdownScreen extends Element implements BattleCallback {
    public static CountdownScreen instance;
    Effect timerTask;
    Panel layout;
    TextBlock timeText;
    /**
     * Shown as plain text in child 1 of the layout and not used in the timing.
     */
    int timeLimit;
    /**
     * Total countdown length in milliseconds, counted from startTimeMillis.
     */
    int durationMs;
    /**
     * Used as the packet code when the countdown ends; a negative value means nothing is sent.
     */
    int commandId;
    int commandType;
    int commandSlot;
    int commandArg;
    int dismissMode;
    long startTimeMillis;
    /**
     * Layout bytes, loaded once when the instance is first created and parsed again on each
     * start(), so the imageId of later start() calls is not used.
     */
    byte[] payload;

    public static void start(int imageId, int timeLimit, int durationMs, int commandId, int commandType, int commandSlot, int commandArg, int dismissMode) {
        // A popup still on screen is released first, so its old timer task is cancelled before a
        // new one is scheduled.
        if (instance != null) {
            if (instance.layout != null) {
                instance.release();
            }
        } else {
            instance = new CountdownScreen();
            instance.payload = Engine.loadBytes(imageId, (byte) 9, new ActorNode());
        }
        // release() leaves releaseFlag at 1, and both the -7 branch and TaskScheduler ignore a
        // released target, so the flag must be cleared before the new timer is scheduled.
        instance.releaseFlag = (byte) 0;
        instance.timeLimit = timeLimit;
        instance.durationMs = durationMs;
        instance.commandId = commandId;
        instance.commandType = commandType;
        instance.commandSlot = commandSlot;
        instance.commandArg = commandArg;
        instance.dismissMode = dismissMode;
        instance.onEvent(0, 0, -31, 0, null);
    }

    public static void dismissIfShown() {
        // Only popups started with dismissMode 1 close this way; the others stay until they time
        // out or start() is called again.
        if (instance != null && instance.layout != null && instance.dismissMode == 1) {
            instance.release();
        }
    }

    @Override
    protected final void onEvent(int id, int arg1, int eventType, int arg3, Object arg4) {
        switch (eventType) {
            case -31:
                byte[] b = this.payload;
                this.layout = Engine.sceneLoader.parseSprite(b, 0, this);
                this.layout.findChild(1).caption = String.valueOf(this.timeLimit);
                this.timeText = (TextBlock) this.layout.findChild(2);
                this.layout.onEvent(0, 0, -5, 0, null);
                // Whole seconds, truncated: durationMs 125000 gives m = 125 and the text 2分5秒.
                long m = this.durationMs / 1000;
                this.timeText.lines[0] = (m / 60) + "分" + (m % 60) + "秒";
                // The clock starts after the layout is built, and the first tick comes about one
                // second later.
                this.startTimeMillis = System.currentTimeMillis();
                this.timerTask = GameScene.ticker1.schedule(this, 1000);
                Engine.sceneLoader.activateSprite(this.layout, true);
                return;
            case -7:
                // A tick that arrives after release() would find layout and timeText null, so it
                // is ignored.
                if (this.releaseFlag != 1) {
                    // Integer division truncates, so the command fires once less than a full
                    // second remains: with durationMs 10000 and 9200 ms elapsed, 800 / 1000 gives
                    // 0.
                    long m2 = (this.durationMs - (System.currentTimeMillis() - this.startTimeMillis)) / 1000;
                    if (m2 <= 0) {
                        if (this.commandId >= 0) {
                            // The body is just commandArg as a 4-byte int at offset 0.
                            byte[] data = new byte[4];
                            GameConnection.writeInt(this.commandArg, data, 0);
                            GameScene.packetSender.sendPacketWithBody((short) this.commandId, (short) this.commandSlot, (byte) this.commandType, data);
                        }
                        release();
                        return;
                    }
                    this.timeText.lines[0] = (m2 / 60) + "分" + (m2 % 60) + "秒";
                    this.layout.refreshLayout();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * From here on the overrides return fixed values and read no state.
     */
    @Override
    public final boolean draw(Canvas canvas, Paint paint, int pass) {
        return false;
    }

    @Override
    public final int getStatValue(Element2 target, short stat) {
        return 1;
    }

    @Override
    public final int getTeamId(Element2 target) {
        return 1;
    }

    @Override
    public final int getHitChance(Element2 target, short stat) {
        return 0;
    }

    @Override
    public final int getDamageRange(Element2 target, short stat, int type, int amount) {
        return 0;
    }

    @Override
    public final int getDefense(Element2 target, short stat) {
        return 0;
    }

    @Override
    public final int getSpeed(Element2 target, short stat) {
        return 0;
    }

    @Override
    public final int getSlotValue(Panel target, short slot) {
        return 0;
    }

    @Override
    public final int getCritChance(Element2 target, short stat) {
        return 0;
    }

    @Override
    public final byte checkHit(int targetX, int targetY, byte ammoId) {
        return (byte) 1;
    }

    @Override
    public final int getLength(int type) {
        return 1;
    }

    @Override
    protected final byte update() {
        return (byte) 1;
    }

    @Override
    protected final void reset() {
    }

    @Override
    public final void release() {
        // The releaseFlag guard lets a second call, such as a timeout after dismissIfShown(),
        // return without touching the nulled layout.
        if (this.releaseFlag != 1) {
            this.releaseFlag = (byte) 1;
            TaskScheduler taskScheduler = GameScene.ticker1;
            // cancel only flags the task, and the scheduler unlinks it the next time it falls due.
            TaskScheduler.cancel(this.timerTask);
            this.timerTask = null;
            this.layout.hide();
            // A null layout is what start() and dismissIfShown() read as the popup being closed.
            this.layout = null;
            this.timeText = null;
        }
    }
}
