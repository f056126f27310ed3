/*
 * Shows a detail panel for one Item and turns its buttons into crafting, selling or item-request
 * actions. The first showDetailed call has no window yet, so it stores its arguments and posts a
 * layout load; onEvent then parses the layout, binds children by fixed index, fills them from the
 * item, positions the window and activates it. Later calls reuse the built window and refresh it
 * in place. getStatValue handles button events, and getSlotValue drops the references so the next
 * showDetailed loads the layout again.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class ForgePanel extends Element implements BattleCallback
{
	/**
	 * Root of the parsed layout. It is null until onEvent runs and is set back to null by
	 * getSlotValue; showDetailed checks it to choose between loading and refreshing.
	 */
	Panel window;
	/**
	 * When 2, events 10 to 14 dismiss the panel and go to listener instead of opening
	 * CraftingScreen; event 14 also passes it on to CraftingScreen.open.
	 */
	byte mode4;
	TextBlock nameText;
	TextBlock levelText;
	AnimSprite iconFrame;
	AnimSprite overlayFrame;
	AnimSprite badgeFrame;
	AnimSprite statusFrame;

	AnimSprite buttonFrame;
	String title;
	/**
	 * Five sprites from children 10 to 14. Slot 4 also acts as a flag: getStatValue reads its
	 * startFrame (4 from refreshFlag, 5 for the linked-skill frames) on event 14.
	 */
	FrameSprite[] slots;

	Item item;
	TileMap image;
	short customWidth;
	boolean hasSlots;
	boolean hasBadge;
	boolean showBadge;
	boolean focused;
	BattleCallback listener;
	/**
	 * Chooses how event 44 requests the item when rawData is null: 0 sends packet 33 with the item
	 * key, -1 forwards to listener, and any other value sends the tier and the negated slot.
	 */
	int tier;
	SceneLoader cache;
	short maxWidth;
	short maxHeight;
	short paddingX;
	short paddingY;
	FrameSprite detailPanel;
	/**
	 * Posted as the id of the layout load; getStatValue treats an event equal to it like 44, since
	 * 6 matches no other case and reaches default.
	 */
	short confirmCode;

	public ForgePanel(BattleCallback caller, String title)
	{
		this.confirmCode = (short) 6;
		this.listener = caller;
		cache = null;
		this.focused = false;
		this.tier = 0;
		this.title = title;
		customWidth = 0;
		hasSlots = false;
		mode4 = 0;
		hasBadge = false;
	}

	/**
	 * Runs when the posted load completes; obja must be a CacheEntry holding the layout bytes, and
	 * item must already be set by showDetailed. Child indexes: 1 name, 2 stars, 3 level, 4 button,
	 * 10 to 14 slots, 42 detail, 43 icon, 44 overlay, 45 badge.
	 */
	@Override
	protected void onEvent(int event,int caller, int src, int size,
		Object obja)
	{
		byte[] ndref = (byte[]) ((CacheEntry) (obja)).value;
		slots = new FrameSprite[5];
		window = Engine.sceneLoader.parseSprite(ndref, 0, this);

		nameText = (TextBlock) window.getChild(1);
		statusFrame = (AnimSprite) window.getChild(2);

		levelText = (TextBlock) window.getChild(3);
		buttonFrame = (AnimSprite) window.getChild(4);
		detailPanel = (FrameSprite) window.getChild(42);
		if (customWidth > 0)
		{
			detailPanel.listenerArg = customWidth;
		}
		iconFrame = (AnimSprite) window.getChild(43);
		int i;
		for (i = 0; i < 5; i++)
		{
			slots[i] = (FrameSprite) window.getChild(i + 10);
			slots[i].useClip = false;
		}
		detailPanel.caption = title;
		overlayFrame = (AnimSprite) window.getChild(44);
		badgeFrame = (AnimSprite) window.getChild(45);
		nameText.caption = this.item.name;
		nameText.color = GameConstants.colorPalette[this.item.quality];
		if (this.item.soulLevel > 0)
		{
			// the element of the soul level, as the item's detail reads it (PacketHandler)
			levelText.caption = GameConstants.elementTags[this.item.soulLevel % 5];
		}
		else
		{
			levelText.caption = "";
		}


		// Runs the window's -5 event before levelText.lines is read. If lines is still null
		// afterwards, one-entry arrays are made so showDetailed can write lines[0] and xOffsets[0]
		// without null checks.
		window.onEvent(0, 0, -5, 0, null);
		if (levelText.lines == null)
		{
			levelText.lines = new String[1];
			levelText.xOffsets = new short[1];
			levelText.yOffsets = new short[1];
			levelText.yOffsets[0] = 0;
		}
		if (this.item.kind == 3 && this.item.quality >= 3)
		{
			// Quality 3 gives animIndex 1, quality 4 gives 2, and so on; lower qualities or
			// non-kind-3 items hide the button.
			buttonFrame.animIndex = (byte) (this.item.quality - 3 + 1);
		}
		else
		{
			buttonFrame.animIndex = 0;
			buttonFrame.visible = false;
		}
		buttonFrame.sheet = Engine.buttonSheet;
		buttonFrame.updateLayout(false);
		iconFrame.sheet = Engine.iconSheet;
		iconFrame.updateLayout(false);
		// Quality picks both the icon animation and a fixed frame.
		iconFrame.animIndex = this.item.quality;
		iconFrame.overrideFrame = this.item.quality;
		overlayFrame.sheet = this.image;
		statusFrame.frameNum = 0;
		statusFrame.animIndex = this.item.stars;
		if (overlayFrame.sheet != null)
		{
			overlayFrame.updateLayout(false);
		}
		overlayFrame.frameNum = 0;
		badgeFrame.sheet = Engine.badgeSheet;
		badgeFrame.updateLayout(false);
		if (this.item.linkedSkill == 1)
		{
			badgeFrame.animIndex = 1;
		}
		else
		{
			badgeFrame.animIndex = 0;
		}
		// startY and startX are the inherited fields that showDetailed sets.
		short startYPos = this.startY;
		short startXPos = this.startX;

		// keep the panel inside the given bounds
		if (window.height2 + startXPos > maxHeight)
		{
			// startX is checked against the window's height2 and maxHeight. Example: startX 300,
			// height2 100, maxHeight 350 and paddingY 10 give 300+100 > 350, so the panel moves to
			// 300-100-10 = 190.
			startXPos = (short) (startXPos - window.height2 - paddingY);
		}
		if (window.width2 + startYPos > maxWidth)
		{
			// Example: startY 400, width2 200 and maxWidth 480 give 280, so the right edge meets
			// maxWidth.
			startYPos = (short) (maxWidth - window.width2);
		}
		// A flip or shift above can go negative, so both values are clamped to 0 afterwards.
		if (startXPos < 0)
		{
			startXPos = 0;
		}
		if (startYPos < 0)
		{
			startYPos = 0;
		}
		window.moveTo(startYPos, startXPos);

		detailPanel.visible = focused;
		// Slot 4 is hidden first so that only the branches below can show it.
		slots[4].visible = false;
		if (this.hasSlots == true)
		{
			// onEvent only turns slots 1 to 3 on and never hides them. Kind 3 with subtype below
			// 11 shows slot 1, slot 2 unless subtype is 5, and slot 3 at quality 3 or more.
			// Subtypes 12 to 15 show slot 1 only, and subtype 11 shows none.
			slots[0].visible = this.showBadge;
			if (this.item.kind == 3)
			{
				if (this.item.subtype < 11)
				{
					slots[1].visible = true;
					if (this.item.subtype != 5)
					{
						slots[2].visible = true;
					}
					if (this.item.quality >= 3)
					{
						slots[3].visible = true;
					}
				}
				else if (this.item.subtype >= 12 && this.item.subtype <= 15)
				{
					slots[1].visible = true;
				}
			}
			// Frames 5 to 11 mark linked-skill kind 3 items of quality 5 or more that are not
			// subtype 11. Other items fall back to the market flag, but only when hasBadge is set.
			if (this.item.kind == 3 && this.item.subtype != 11
					&& this.item.linkedSkill == 1 && this.item.quality >= 5)
			{
				slots[4].visible = true;
				slots[4].startFrame = 5;
				slots[4].endFrame = 11;
				slots[4].currentFrame = 5;
				slots[4].frameSequence[0] = 5;
				slots[4].frameSequence[1] = 11;
			}
			else if (this.hasBadge)
			{
				refreshFlag();
			}
		}
		Engine.sceneLoader.activateSprite(window, true);
	}

	/**
	 * Shows slot 4 with frames 4 to 10 when MarketWindow.findCategoryIndex returns non-null for
	 * the item, and hides it otherwise. Event 14 looks for startFrame 4 to send the item to
	 * SellScreen.
	 */
	private void refreshFlag()
	{
		if (MarketWindow.findCategoryIndex(this.item) != null)
		{
			slots[4].visible = true;
			slots[4].startFrame = 4;
			slots[4].endFrame = 10;
			slots[4].currentFrame = 4;
		}
		else
		{
			slots[4].visible = false;
		}

	}

	/**
	 * Does nothing before the layout is loaded or while the window is hidden.
	 */
	public final void dismiss()
	{
		if (window != null && window.visible)
		{
			Element2.setActiveRecursive(window, false);
		}
	}

	@Override
	public final byte checkHit(int x, int y, byte hit)
	{
		return 0;
	}

	@Override
	public final int getLength(int index)
	{
		return 0;
	}

	@Override
	protected final byte update()
	{
		return 0;
	}

	@Override
	protected final void reset()
	{
	}

	@Override
	public final boolean draw(Canvas graphics, Paint graphics2, int int2)
	{
		return true;
	}

	@Override
	public final void release()
	{
	}

	@Override
	public final int getTeamId(Element2 caller)
	{
		return 0;
	}

	@Override
	public final int getHitChance(Element2 caller, short evt)
	{
		return 0;
	}

	@Override
	public final int getCritChance(Element2 caller, short evt)
	{
		return 0;
	}

	@Override
	public final int getDamageRange(Element2 caller, short evt, int unk1, int unk2)
	{
		return 0;
	}

	@Override
	public final int getDefense(Element2 caller, short evt)
	{
		return 0;
	}

	@Override
	public final int getSpeed(Element2 caller, short evt)
	{
		return 0;
	}

	@Override
	public final int getStatValue(Element2 caller, short evt)
	{
		switch (evt)
		{
		case 10:
			// Events 10 to 13 share one pattern: with mode4 2 the panel is dismissed and listener
			// gets the negated event; otherwise CraftingScreen opens with option evt-10, so 10
			// gives 0 and 13 gives 3.
			if (mode4 == 2)
			{
				dismiss();
				listener.getStatValue(caller, (short) -10);
			}
			else
			{
				CraftingScreen.open(this.item, (byte) 1, (byte) 0);
			}
			break;
		case 11:
			if (mode4 == 2)
			{
				dismiss();
				listener.getStatValue(caller, (short) -11);
			}
			else
			{
				CraftingScreen.open(this.item, (byte) 1, (byte) 1);
			}
			break;
		case 12:
			if (mode4 == 2)
			{
				dismiss();
				listener.getStatValue(caller, (short) -12);
			}
			else
			{
				CraftingScreen.open(this.item, (byte) 1, (byte) 2);
			}
			break;
		case 13:
			if (mode4 == 2)
			{
				dismiss();
				listener.getStatValue(caller, (short) -13);
			}
			else
			{
				CraftingScreen.open(this.item, (byte) 1, (byte) 3);
			}
			break;
		case 14:
			// The market flag takes priority. After that, both paths need an item of kind 2,
			// subtype 5 in the player's inventory; without one, a dialog is shown and nothing else
			// happens.
			if (slots[4].startFrame == 4)
			{
				dismiss();
				SellScreen.open(this.item, overlayFrame.sheet);
			} else if (mode4 == 2)
			{
				dismiss();
				Item[] items = GameScene.mapRenderer.player.items;
				boolean isFind = false;
				
				for (byte i = 0; i < items.length; i = (byte) (i + 1))
				{
					if (items[i] != null && items[i].kind == 2 && items[i].subtype == 5)
					{
						isFind = true;
						break;
					}
				}
				if(!isFind){
					SimpleDialog.updateSlot("需要玄炼精魄","重铸可以重置完美以上装备的属性及加成属性，需要相应颜色的 “玄炼精魄”（高级商人处可购买）才能完成重铸",(byte) 1);
				} else {
					this.listener.getStatValue(caller, (short) -14);
				}
			} else {
				Item[] items = GameScene.mapRenderer.player.items;
				boolean isFind = false;
				
				for (byte i = 0; i < items.length; i = (byte) (i + 1))
				{
					if (items[i] != null && items[i].kind == 2 && items[i].subtype == 5)
					{
						isFind = true;
						break;
					}
				}
				if(!isFind){
					SimpleDialog.updateSlot("需要玄炼精魄","重铸可以重置完美以上装备的属性及加成属性，需要相应颜色的 “玄炼精魄”（高级商人处可购买）才能完成重铸",(byte) 1);
				} else {
					// Outside mode 2, CraftingScreen gets mode4 itself and option 6.
					CraftingScreen.open(this.item, mode4, (byte) 6);
				}
			}
			break;
		case 42:

			this.listener.getStatValue(caller, evt);
			break;
		case 44:
			
			// Stored raw item data is fetched through a RequestTask; otherwise tier decides the
			// request.
			if (this.item.rawData != null)
			{
				new RequestTask(Engine.sceneLoader, (byte) 5, this.item.rawData, 4, 25, null);
				
			}
			else
			{
				switch (tier)
				{
					case 0:
						// Writes the id as a short at offset 0 and the slot at offset 2, leaves
						// byte 3 at zero, sends the key as packet 33, then deactivates the window.
						byte[] itemKey = new byte[4];
						GameConnection.writeShort(this.item.itemId, itemKey, 0);
						itemKey[2] = this.item.slot;
						GameScene.packetSender.sendPacketWithBody((short) 0,
								(short) 33, (byte) 1, itemKey);
						Element2.setActiveRecursive(this.window, false);
						break;
					case -1:
						this.listener.getStatValue(caller,evt);
						return 0;
					default:
						// Example: slot 3 is sent as byte -3 together with the tier.
						GameScene.packetSender.sendIntByte(this.tier, (byte) -this.item.slot);
						break;
				}
			}
				break;
			default:
				// The load id re-enters as event 44; any other event goes straight to listener.
				if (evt == confirmCode)
				{
					getStatValue(caller,(short) 44);
				}
				else
				{
					this.listener.getStatValue(caller,evt);
				}
		}
		return 0;
	}

	/**
	 * show always passes focused true and showBadge false. A customWidth above 0 is later copied
	 * into detailPanel.listenerArg.
	 */
	public final void show(Item item, TileMap image, short startY, short startX,
			short maxWidth, short maxHeight, short paddingX, short paddingY,
			String title, short customWidth)
	{
		this.customWidth = customWidth;
		showDetailed(item, image, startY, startX, maxWidth, maxHeight, paddingX,
				paddingY, true, title, false);
	}

	/**
	 * Every call stores the position, bounds and item. With no window, only the title is kept and
	 * the load is posted, and building happens in onEvent; otherwise the existing children are
	 * updated below.
	 */
	public final void showDetailed(Item item, TileMap image, short startY,
			short startX, short maxWidth, short maxHeight, short paddingX,
			short paddingY, boolean focused, String title, boolean showBadge)
	{
		this.startY = startY;
		this.startX = startX;
		this.image = image;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.paddingX = paddingX;
		this.paddingY = paddingY;
		this.showBadge = showBadge;
		
		this.item = item;
		this.focused = focused;
		if (window == null)
		{
			if (title != null)
			{
				this.title = title;
			}
			// Posts the layout load with confirmCode as id and this as receiver; onEvent runs when
			// it arrives.
			Engine.postEvent(this.confirmCode, (byte) 2, -31, this, (short) 1,
					(byte) 1, (byte) 3);
		}
		else
		{
			// Writes lines[0] directly because the caption has already been laid out into lines.
			nameText.lines[0] = this.item.name;
			if (this.item.kind == 3 && this.item.quality >= 3)
			{
				buttonFrame.visible = true;
				buttonFrame.animIndex = (byte) (this.item.quality - 3 + 1);
			}
			else
			{
				buttonFrame.animIndex = 0;
				buttonFrame.visible = false;
			}
			if (title != null)
			{
				detailPanel.caption = title;
			}
			nameText.color = GameConstants.colorPalette[this.item.quality];
			iconFrame.animIndex = this.item.quality;
			iconFrame.overrideFrame = this.item.quality;
			overlayFrame.sheet = image;
			statusFrame.frameNum = 0;
			statusFrame.animIndex = this.item.stars;
			overlayFrame.frameNum = 0;
			if (overlayFrame.sheet != null)
			{
				overlayFrame.updateLayout(false);
			}
			if (this.item.linkedSkill == 1)
			{
				badgeFrame.animIndex = 1;
			}
			else
			{
				badgeFrame.animIndex = 0;
			}
			if (this.item.soulLevel > 0)
			{
				levelText.lines[0] = GameConstants.elementTags[this.item.soulLevel % 5];
				// The level text starts where the measured name ends, and the button starts after
				// the level text plus baseX. Example: name at x 10 and 60 wide gives level x 70;
				// level 20 wide and baseX 4 give button x 94.
				levelText.xOffsets[0] = (short) (int) (nameText.xOffsets[0]
						+ Engine.textPaint.measureText(nameText.lines[0]));
				if (buttonFrame.visible)
				{
					buttonFrame.originX = (short) (int) (levelText.xOffsets[0]
							+ Engine.textPaint.measureText(levelText.lines[0])
							+ buttonFrame.baseX);
					buttonFrame.frameX = buttonFrame.originX;
				}
				levelText.visible = true;
				levelText.lineCount = 1;
			}
			else
			{
				// Without a soul level, the level line is emptied and hidden, and the button
				// follows the name directly.
				levelText.lineCount = 0;
				levelText.visible = false;
				levelText.lines[0] = "";
				if (buttonFrame.visible)
				{
					buttonFrame.originX = (short) (int) (nameText.xOffsets[0]
							+ Engine.textPaint.measureText(nameText.lines[0])
							+ buttonFrame.baseX);
					buttonFrame.frameX = buttonFrame.originX;
				}
			}
			{
				short startYPos = this.startY;
				short startXPos = this.startX;

				// Same bounds rules as onEvent; the height clamp comes before the width check,
				// which does not change the result because the two axes are independent.
				if (window.height2 + startXPos > this.maxHeight)
				{
					startXPos = (short) (startXPos - window.height2
							- this.paddingY);
				}
				if (startXPos < 0)
				{
					startXPos = 0;
				}
				if (window.width2 + startYPos > this.maxWidth)
				{
					startYPos = (short) (this.maxWidth - window.width2);
				}
				if (startYPos < 0)
				{
					startYPos = 0;
				}
				window.moveTo(startYPos, startXPos);
			}


			Element2.setActiveRecursive(window, true);
			slots[4].visible = false;
			if (hasSlots)
			{
				slots[0].visible = this.showBadge;
				// Unlike onEvent, slots 1 to 3 are hidden first so that visibility from the
				// previous item does not carry over.
				slots[1].visible = false;
				slots[2].visible = false;
				slots[3].visible = false;
				if (this.item.kind == 3)
				{
					if (this.item.subtype < 11)
					{
						slots[1].visible = true;
						if (this.item.subtype != 5)
						{
							slots[2].visible = true;
						}
						if (this.item.quality >= 3)
						{
							slots[3].visible = true;
						}
					}
					else if (this.item.subtype >= 12 && this.item.subtype <= 15)
					{
						slots[1].visible = true;
					}
				}
				// Here the quality-5 linked-skill frames apply to every kind 3 subtype, and
				// frameSequence is left as it was.
				if (this.item.kind == 3 && this.item.linkedSkill == 1)
				{
					if (this.item.quality >= 5)
					{
						slots[4].visible = true;
						slots[4].startFrame = 5;
						slots[4].endFrame = 11;
						slots[4].currentFrame = 5;
					}
					else if (hasBadge)
					{
						refreshFlag();
					}
				}
				else
				{
					if (hasBadge)
					{
						refreshFlag();
					}
				}
			}
			else
			{
				// With hasSlots false, all five slots are hidden.
				slots[0].visible = false;
				slots[1].visible = false;
				slots[2].visible = false;
				slots[3].visible = false;
				slots[4].visible = false;
			}
			if (this.customWidth > 0)
			{
				detailPanel.listenerArg = this.customWidth;
			}
			detailPanel.visible = this.focused;
			// Refreshes the window, moves it in the loader's list and activates it right away
			// without queueing.
			window.refresh();
			Engine.sceneLoader.moveSpriteToList(window);
			GameScene.activateSpriteNoQueue(window);
		}
	}

	/**
	 * Clears the references so the next showDetailed finds window null and posts a new load; it
	 * also dismisses cache.stage if present.
	 */
	@Override
	public int getSlotValue(Panel caller, short evt)
	{
		window = null;
		nameText = null;
		levelText = null;
		iconFrame = null;
		overlayFrame = null;
		badgeFrame = null;
		statusFrame = null;
		item = null;
		image = null;
		if (cache != null && cache.stage != null)
		{
			cache.stage.dismiss();
		}
		cache = null;
		return 0;
	}

}
