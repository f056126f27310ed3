/*
 * Shows one shared countdown panel for a stage and a cost limit. show() keeps a single instance:
 * it releases any open layout, loads the layout bytes and sends event -31 to itself. That event
 * builds the panel, stamps startTime and schedules a 1000 ms task on ticker1. Event -7 rewrites
 * the time label until release() sets releaseFlag to 1, cancels the task and closes the layout.
 * Buttons 4 and 5 send command 61 with a one-byte choice when sceneType is 8, and otherwise close
 * the panel.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class TimerScreen extends Element implements BattleCallback {
	public static TimerScreen instance;
	int stage;
	int limit;
	int mode3;
	byte[] layoutData;
	Effect timer;
	TextBlock timeLabel;
	Panel layout;
	long startTime;

    /**
     * For show(2, -50), layoutId becomes 158, limit becomes 50, and the panel captions read "3"
     * and "50".
     */
    public static void show(int stage, int limit) {
	   // a negative limit selects the alternate layout
	   int layoutId = 7;
	   if(limit < 0) {
	      layoutId = 158;
	      limit = -limit;
	   }

	   // An open layout is released first so its scheduled task is cancelled before a new one is
	   // scheduled. The null check is needed because release() closes the layout once past its
	   // flag.
	   if(instance != null) {
	      if(instance.layout != null) {
	         instance.release();
	      }

	      if(instance.mode3 != layoutId) {
	         instance.layoutData = Engine.loadData(layoutId, (byte)9, new ActorNode());
	      }
	   } else {
	      instance = new TimerScreen();
	      instance.layoutData = Engine.loadData(layoutId, (byte)9, new ActorNode());
	   }

	   // Cleared so the -7 handler and release() work again after an earlier release.
	   instance.releaseFlag = 0;
	   instance.stage = stage;
	   instance.limit = limit;
	   instance.onEvent(0, 0, -31, 0, (Object)null);
	   GameScene.mapRenderer.refresh();
    }

    public static void hide() {
        if(instance != null && instance.layout != null) {
            instance.release();
        }

    }

    @Override
    protected final void onEvent(int x, int y, int event, int arg, Object data) {
	   switch(event) {
	case -31:
		byte[] layoutBytes = this.layoutData;
		this.layout = Engine.sceneLoader.parseSprite(layoutBytes, 0, this);
		this.layout.getChild(1).caption = String.valueOf(this.stage + 1);
		this.layout.getChild(2).caption = String.valueOf(this.limit);
		this.timeLabel = (TextBlock)this.layout.getChild(3);
		FrameSprite button = (FrameSprite)this.layout.getChild(4);
		// Button 4 is disabled only when both balances are below the limit. With limit 50,
		// boundMoney 30 and gold 60, it stays usable.
		if(GameScene.mapRenderer.boundMoney < this.limit && GameScene.mapRenderer.gold < this.limit) {
			button.touchable = false;
			button.frameSequence[0] = 2;
			button.frameSequence[1] = 2;
		}

		this.layout.onEvent(0, 0, -5, 0, (Object)null);
		this.startTime = System.currentTimeMillis();
		this.timer = GameScene.ticker1.schedule(this, 1000);
		Engine.sceneLoader.showPanel(this.layout, true);
		return;
	case -7:
		// Once released, this case falls into default and does nothing, so a later tick never
		// touches the nulled label.
		if(this.releaseFlag != 1) {
			// seconds left of a five-minute countdown
			long remaining = 300L - (System.currentTimeMillis() - this.startTime) / 1000L;
			if(remaining < 0L) {
				remaining = 0L;
			}

			// With 125,400 ms elapsed, 300 - 125 = 175, which shows as 2 minutes 55 seconds.
			// Partial seconds are dropped.
			this.timeLabel.lines[0] = remaining / 60L + "分" + remaining % 60L + "秒";
			this.layout.repaint();
			return;
		}
	default:
	}
    }

    @Override
    public final byte checkHit(int x, int y, byte mode) {
        return 1;
    }

    @Override
    public final int getLength(int index) {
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
    public final boolean draw(Canvas canvas, Paint paint, int flags) {
        return false;
    }

    @Override
    public final void release() {
	   // The flag makes repeated calls harmless; only the first one cancels the task and closes
	   // the layout.
	   if(this.releaseFlag != 1) {
	      this.releaseFlag = 1;
	      TaskScheduler scheduler = GameScene.ticker1;
	      Effect pending = this.timer;
	      TaskScheduler.cancel(pending);
	      this.timer = null;
	      this.layout.close();
	      this.layout = null;
	      this.timeLabel = null;
	   }
	}

    @Override
    public final int getStatValue(Element2 source, short id) {
	   // Events from the panel itself close it unless sceneType is 8.
	   if(source == this.layout) {
	      if(GameScene.mapRenderer.sceneType != 8) {
	         this.release();
	      }
	   } else {
	      switch(id) {
	      // Button 4 sends payload byte 0 and button 5 sends 1, and each then disables its own
	      // button so the request is not repeated.
	      case 4:
	         if(GameScene.mapRenderer.sceneType == 8) {
	            byte[] request = new byte[1];
	            GameScene.packetSender.send((short)0, (short)61, (byte)1, request);
	            this.layout.getChild(4).touchable = false;
	         } else {
	            this.release();
	         }
	         break;
	      case 5:
	         if(GameScene.mapRenderer.sceneType == 8) {
	            byte[] request = new byte[]{(byte)1};
	            GameScene.packetSender.send((short)0, (short)61, (byte)1, request);
	            this.layout.getChild(5).touchable = false;
	         } else {
	            this.release();
	         }
	      }
	   }

	   // Every path returns 1.
	   return 1;
	}

    @Override
    public final int getTeamId(Element2 source) {
	   return 1;
	}

    @Override
    public final int getHitChance(Element2 source, short id) {
	   return 0;
	}

    @Override
    public final int getDamageRange(Element2 source, short id, int x, int y) {
	   return 0;
	}

    @Override
    public final int getDefense(Element2 source, short id) {
	   return 0;
	}

    @Override
    public final int getSpeed(Element2 source, short id) {
	   return 0;
	}

    @Override
    public final int getSlotValue(Panel panel, short id) {
	   return 0;
	}

    @Override
    public final int getCritChance(Element2 source, short id) {
	   return 0;
	}
}
