/*
 * Provides the form for posting a new challenge. open() queues an asynchronous load of the layout,
 * and onEvent builds it with the first cost group selected. getStatValue code 12 checks the
 * entered level, the remaining daily counts on ChallengeBoard and the player's gold, then sends
 * the post and closes the form. The single static instance is cleared by any close code.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class ChallengePublisher extends Element implements BattleCallback {
    public static ChallengePublisher instance;
	Panel window;
    /**
     * Gold needed per cost group, indexed by channelInfo.groupIndex; group 0 costs nothing and is
     * the free post.
     */
    public static final int[] levelCosts = new int[]{0, 500, 1000, 2000, 3000, 5000, 10000, 20000, 50000};
    ListCell channelInfo;
    TextField levelInput;
    boolean loading;
    byte targetType;
	
	public static void open(byte targetType) {
		if (instance == null) {
			instance = new ChallengePublisher();
		}
		instance.loading = false;
		instance.update();
		// Stored after update(), which only queues the load, so it is set by the time a post is
		// sent.
		instance.targetType = targetType;
	}

	@Override
    public final byte checkHit(int x, int y, byte flag) {
        return 0;
    }

	/**
	 * Any slot code is taken as the window closing; it drops the shared instance so open() builds
	 * a new one.
	 */
	@Override
    public final int getSlotValue(Panel source, short code) {
        instance = null;
        return 0;
    }

	@Override
    public final int getDamageRange(Element2 element, short code, int x, int y) {
        return 0;
    }

	@Override
    public final boolean draw(Canvas canvas, Paint paint, int value) {
        return false;
    }

	@Override
    public final int getLength(int value) {
        return 0;
    }

	@Override
    public final int getSpeed(Element2 element, short code) {
        return 0;
    }

	@Override
    public final int getDefense(Element2 element, short code) {
        return 0;
    }

	@Override
    public final int getTeamId(Element2 element) {
        return 0;
    }

	@Override
    public final int getHitChance(Element2 element, short code) {
        return 0;
    }

	@Override
    public final int getCritChance(Element2 element, short code) {
        return 0;
    }

	@Override
    protected final void reset() {
    }

	@Override
    public final void release() {
    }

	@Override
    public final int getStatValue(Element2 element, short code) {
        switch (code) {
			case 12:
				int level = 0;
				try {
					// A caption that does not parse, including an empty one, shows the 0-30 notice
					// and stops.
					level = Integer.parseInt(this.levelInput.caption);
                } catch (Exception e) {
                    SimpleDialog.updateSlot("提示", "请输入0-30的数字", (byte) 1);
                    return 0;
                }
                if (level <= 30 && level >= 0) {
                    // Group 0 needs a free post left and any other group needs a gold post. Both
                    // checks use the world counters whatever the target type.
                    if (this.channelInfo.groupIndex == 0) {
                        if (ChallengeBoard.freeWorldCount == 0) {
                            SimpleDialog.updateSlot("提示", "抱歉!你今天不能再发布免费的挑战令了", (byte) 1);
                            return 0;
                        }
                    } else if (ChallengeBoard.goldWorldCount == 0) {
                        SimpleDialog.updateSlot("提示", "抱歉!你今天不能再发布擂金挑战令了", (byte) 1);
                        return 0;
                    }
                    // For example, group 3 needs at least 2000 gold, while group 0 always passes
                    // since its cost is 0.
                    if (GameScene.mapRenderer.gold < levelCosts[this.channelInfo.groupIndex]) {
                        SimpleDialog.updateSlot("提示", "你已经没有足够的金锭发布擂金挑战令了", (byte) 1);
                    } else {
						// Three-byte body of target type, cost group and level, sent as message
						// 79.
						byte[] payload = {this.targetType, this.channelInfo.groupIndex, (byte) level};
                        GameScene.packetSender.sendPacketWithBody((short) 0, (short) 79, (byte) 1, payload);
                        this.window.release();
                    }
                } else {
					SimpleDialog.updateSlot("提示", "等级要介于0-30之间", (byte) 1);
                }
                break;
        }
        return 0;
    }

	@Override
    protected final void onEvent(int x, int y, int code, int extra, Object data) {
        if (code == -31) {
            ObjLoader.cache.releasePending((CacheEntry) data);
			if (this.window != null) {
				return;
			}
			byte[] bytes = (byte[]) ((CacheEntry) data).value;
			this.window = Engine.sceneLoader.load(bytes, 0, (BattleCallback) this);
			this.loading = false;
			this.levelInput = (TextField) this.window.getChild(13);
			this.channelInfo = (ListCell) ((ScrollContainer) this.window.getChild(10)).findItemById(1);
            this.window.onEvent(0, 0, -5, 0, null);
			// Selects the first, free group, so a post made without a choice is checked against
			// the free count.
			this.channelInfo.groupIndex = 0;
            Engine.sceneLoader.activateSprite(this.window, true);
        }
    }

	/**
	 * Same guard as the board: queues the load once while loading is unset, otherwise brings the
	 * existing window forward.
	 */
	@Override
    protected final byte update() {
		synchronized (this) {
			if (!this.loading) {
				if (this.window == null) {
					this.loading = true;
					Engine.enqueueRequest(76, (byte) 2, -31, this, (short) 0, (byte) 1, (byte) 3);
				} else {
					Engine.sceneLoader.moveSpriteToList(this.window);
				}
			}
		}
		return 0;
    }
}
