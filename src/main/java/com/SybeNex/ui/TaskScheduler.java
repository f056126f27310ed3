/*
 * Runs repeating timed callbacks on its own thread. schedule() adds a task to a pending chain
 * under the lock. Each pass of run() moves that chain to the front of the live queue, then calls
 * onEvent on every target whose interval has elapsed, passing taskPriority as the event type and
 * the task as arg4. A task repeats every interval until cancel() flags it or its target's
 * releaseFlag is 1, and it is unlinked only on a pass where it is due.
 */
package com.SybeNex.ui;

public final class TaskScheduler extends Thread {
    int taskPriority;
    private Effect pendingHead;
    /**
     * Tail of the pending chain, not of the live queue.
     */
    private Effect queueTail;
    private Effect queueHead;
    /**
     * Milliseconds slept between passes, so a callback can fire up to about this much late.
     */
    int sleepInterval;

    public TaskScheduler(int taskPriority) {
        this.taskPriority = taskPriority;
        this.pendingHead = null;
        this.queueTail = null;
        this.queueHead = null;
        this.sleepInterval = 50;
    }

    @Override
    public final void run() {
        while (Engine.running) {
            synchronized (this) {
                // Pending tasks go in front of the live queue. After the constructor, queueHead is
                // only touched by this thread, outside the lock.
                if (this.pendingHead != null) {
                    this.queueTail.next = this.queueHead;
                    this.queueHead = this.pendingHead;
                    this.pendingHead = null;
                }
            }
            long currentTimeMillis = System.currentTimeMillis();
            Effect p = this.queueHead;
            Effect prev = null;
            while (p != null) {
                if (currentTimeMillis - p.startTime >= p.interval) {
                    Element handler = p.target;
                    if (p.cancelled || handler.releaseFlag == 1) {
                        if (prev == null) {
                            this.queueHead = p.next;
                        } else {
                            prev.next = p.next;
                        }
                        p = p.next;
                        continue;
                    } else {
                        // Resetting startTime to now makes the task run again after another full
                        // interval.
                        p.startTime = currentTimeMillis;
                        try {
                            handler.onEvent(0, 0, this.taskPriority, 0, p);
                        } catch (Exception e) {
                            if (Engine.debugMode) {
                                StackTraceElement[] st = e.getStackTrace();
                                String msg = "AniMovie-Run:" + e.toString() + ":==>";
                                for (int i = 0; i < st.length; i++) {
                                    msg = new StringBuilder(String.valueOf(msg)).append(st[i].getClassName()).append(".").append(st[i].getMethodName()).append("()[").append(st[i].getLineNumber()).append("].").toString();
                                }
                                GameScene.mapRenderer.player.sendChatMessage(msg, 0);
                                System.err.println(msg);
                            }
                        }
                    }
                }
                Effect pn = p.next;
                prev = p;
                p = pn;
            }
            Engine.sleep(this.sleepInterval);
        }
    }

    public final Effect schedule(Element target, int delay) {
        Effect task = new Effect();
        task.target = target;
        task.startTime = System.currentTimeMillis();
        task.interval = delay;
        task.cancelled = false;
        synchronized (this) {
            if (this.pendingHead == null) {
                this.pendingHead = task;
            } else {
                this.queueTail.next = task;
            }
            this.queueTail = task;
        }
        return task;
    }

    /**
     * Null is ignored. The task stays queued until it is next due, when run() drops it without
     * calling its target.
     */
    public static void cancel(Effect task) {
        if (task != null) {
            task.cancelled = true;
        }
    }
}
