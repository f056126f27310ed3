/*
 * Lazily loads and shows a slot-selection overlay over the game scene. update requests the scene
 * once, guarded by loading under this object's lock; after that it re-shows the overlay and
 * requests any slot icon that is missing or stale. The scene arrives as event -31 in onEvent,
 * which builds the stage, seeds the icon ids and places the focus frame by the configuration's
 * rotation. A touch in getStatValue sends the chosen slot with the callback and hides the overlay,
 * and getSlotValue drops the stage so the next update reloads it.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class SceneLoader extends Element implements BattleCallback
{
	boolean loading;
	Panel stage;
	byte mode8;
	short resId;
	FrameSprite focusSprite;
	GameScene game;
	Player data;
	SkillWheelScene config;
	ResourceInfo callback;

	/**
	 * mode8 0 picks scene resource 16 with the hud configuration; any other value picks resource
	 * 15 with skillWheel.
	 */
	public SceneLoader(GameScene game,byte mode8,ResourceInfo callback)
	{
		this.mode8 = mode8;
		this.game = game;
		this.data = GameScene.mapRenderer;
		if(this.mode8 == 0)
		{
			resId = 16;
			config = this.data.hud;
		}else{
			resId = 15;
			config = this.data.skillWheel;
		}
		this.callback = callback;
		this.loading = false;
	}
	
	public final int getSlotValue(Panel parent, short slotIndex) {
		this.stage = null;
		this.focusSprite = null;
		return 0;
	}
	
	protected final void onEvent(int x, int y, int eventType, int z, Object payload) 
	{
		switch(eventType)
		{
			 case -31:
				byte[] data = (byte[]) ((CacheEntry) payload).value;
				
				// Clearing loading lets the next update re-show the stage instead of returning
				// early.
				this.stage = Engine.sceneLoader.load(data, 0, this);
				this.loading = false;
				for(int i = 0;i < config.skills.length;i ++)
				{
					if(config.skills[i] != null)
					{
						((AnimSprite)this.stage.getChild(i+30)).pendingId = config.skills[i].iconId;
					}
				}
				this.focusSprite = (FrameSprite) this.stage.getChild(20);
				// Rotation 0, 1 or 2 puts the focus frame directly above child 21, 22 or 23; any
				// other value leaves it where it is.
				switch(config.rotation)
				{
					case 0:
						this.focusSprite.contentY = (short) (this.stage.getChild(21).contentY - this.focusSprite.height2);
						break;
					case 1:
						this.focusSprite.contentY = (short) (this.stage.getChild(22).contentY - this.focusSprite.height2);
						break;
					case 2:
						this.focusSprite.contentY = (short) (this.stage.getChild(23).contentY - this.focusSprite.height2);
						break;
				}
				this.stage.onEvent(0, 0, -5, 0, null);
				this.game.activateSprite(this.stage,true);
				break;
		}
	}

	public final boolean draw(Canvas g, Paint paint, int key) 
	{
		return false;
	}

	public final byte checkHit(int x, int y, byte type) 
	{
		return 0;
	}

	public final int getLength(int index) 
	{
		return 0;
	}

	protected final byte update() 
	{
		synchronized(this)
		{
			if(loading)
			{
				return 0;
			}
			if(stage == null)
			{
				loading = true;
				// Requests the scene only when no stage exists; the reply comes back as event -31.
				Engine.requestScene(resId, (byte) 2, -31, this, (short)0, (byte) 1, (byte) 3);
			}else{
				if(stage.visible)
				{
					this.game.moveSpriteToList(stage);
				}else{
					Element2.setActiveRecursive(stage, true);
					this.game.activateSprite(stage, true);
				}
				for(int i = 0;i < config.skills.length;i ++)
				{
					if(config.skills[i] != null)
					{
						final AnimSprite slot = (AnimSprite) this.stage.getChild(i+30);
						// Compares the loaded sheet's listenerArg with the icon id, so only
						// missing or changed icons are requested, each delivered as event -21 to
						// its slot.
						if(slot.sheet == null || slot.sheet.listenerArg != config.skills[i].iconId)
						{
							Engine.requestScene(config.skills[i].iconId, (byte) 1, -21, slot, (short)0, (byte) 1, (byte) 3);
						}
					}
				}
				return 0;
			}
		}
		return 0;
	}
	
	protected final void reset() 
	{
		
	}

	public final void release() 
	{
		
	}

	public final int getDamageRange(Element2 speile, short skillId, int arg1, int p1) 
	{
		return 0;
	}

	public final int getDefense(Element2 speile, short skillId)
	{
		return 0;
	}

	public final int getHitChance(Element2 speile, short skillId) 
	{
		return 0;
	}

	public final int getStatValue(Element2 speile, short skillId) 
	{
		if(speile.type == -62)
		{
			// skillId is the 1-based slot number and is sent zero-based.
			GameScene.packetSender.sendCommandR((byte) (skillId - 1), callback);
			// the item wheel's slot holds the item now (its count and use: SkillWheelScene.update)
			if(this.mode8 != 0)
			{
				config.skills[skillId - 1] = callback;
				config.update();
			}
			Element2.setActiveRecursive(stage, false);
			game.removeSprite(stage);
		}
		return 0;
	}

	public final int getTeamId(Element2 speile)
	{
		return 0;
	}

	public final int getCritChance(Element2 speile, short skillId) 
	{
		return 0;
	}
	
	public final int getSpeed(Element2 speile, short skillId) 
	{
		return 0;
	}
}
