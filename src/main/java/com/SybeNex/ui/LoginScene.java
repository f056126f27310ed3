/*
 * Builds and runs a server-selection screen from a server-list packet. start replaces any current
 * instance and calls onEvent with a non-tick type, which loads the scene, clones sprites for each
 * server past the second, fills every cell from the packet and schedules a repeating timer. Each
 * tick comes back into onEvent as type -7 and either shows a remaining countdown as an
 * hours-minutes-seconds caption or unlocks the entry when it reaches zero. Cells are drawn through
 * paint, which colours each caption by its entry's flags. Touches arrive in getStatValue,
 * getLength restores touch after a login reply, and getSlotValue drops all references and cancels
 * the timer.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public final class LoginScene extends Element implements BattleCallback, Painter
{
	/**
	 * Root of the loaded scene: children 1 to 4 are the summary sprites, child 5 the summary cell
	 * and child 6 the list panel.
	 */
	Panel stage;
	/**
	 * The single live screen; start replaces it, and stop and getSlotValue clear it.
	 */
	public static LoginScene instance;
	Paint paint;
	/**
	 * Summary entry button (stage child 2); its touch is turned off while a login is pending.
	 */
	AnimSprite focusSprite;
	BitmapSprite panel;
	/**
	 * One cell per server, followed by the summary cell at index serverCount, which shares the
	 * selected server's ItemInfo.
	 */
	FrameSprite[] cells;
	Effect timer;
	/**
	 * Wall-clock seconds at build time; every countdown is measured from this one value.
	 */
	long startTime;

	public final boolean draw(Canvas g, Paint paint, int key) 
	{
		return false;
	}

	/**
	 * Gives back the touch that getStatValue turns off when it sends a login. Index 1 or 2 also
	 * shows the matching error dialog; any other index only restores touch.
	 */
	public final int getLength(int index) 
	{
		focusSprite.touchable = true;
		panel.touchable = true;
		switch (index) 
		{
			case 1:
				SimpleDialog.updateSlot("出错啦", "登陆失败，登陆超时了!请重试", (byte) 1);
				break;
			case 2:
				SimpleDialog.updateSlot("出错啦", "连接服务器失败，请检查您的网络", (byte) 1);
				break;
		}
		return 1;
	}
    
	protected final byte update() 
	{
        return 1;
	}
	
	protected final void reset() 
	{
		
	}

	/**
	 * Only hides the stage; references stay until getSlotValue clears them.
	 */
	public final void release() 
	{
		if(stage != null)
		{
			stage.hide();
		}
	}
	
	/**
	 * Releases any earlier screen, then builds a new one from data starting at byte offset start.
	 * Passing type 0 sends onEvent down the build path rather than the tick path.
	 */
	public static void start(byte[] data,int start)
	{
		if(LoginScene.instance != null)
		{
			LoginScene.instance.release();
		}
		LoginScene.instance = new LoginScene();
		LoginScene.instance.onEvent(start, 0, 0, 0, data);
	}
	
	public static void stop()
	{
		if(LoginScene.instance != null)
		{
			LoginScene.instance.release();
			LoginScene.instance = null;
		}
	}

	/**
	 * Type -7 is a timer tick. Any other type builds the scene, with arg0 as the read offset into
	 * the byte array arg4.
	 */
	protected final void onEvent(int arg0, int arg1, int type, int arg3, Object arg4) 
	{
		// timer tick: update the remaining-time captions
		if(type == -7)
		{
			// Collects whether any caption changed, so the layout is redone at most once per tick.
			boolean refresh = false;
			// A cell without info is skipped.
			for(int i = 0; i < this.cells.length; i++)
			{
				ItemInfo info = (ItemInfo) this.cells[i].tag;
				if(info == null)
				{
					continue;
				}
				
				if(info.id > 0)
				{
					// info.id is read as the seconds remaining at build time; for example, id 100
					// with 30 seconds elapsed leaves endTime 70.
					long endTime = info.id - ((System.currentTimeMillis() / 1000) - startTime);
			
					if(endTime <= 0)
					{
						// flags becomes 1 only once. A cell whose caption is not yet the
						// description also switches over, since the summary shares its info.
						if(info.flags != 1 || this.cells[i].caption != info.description)
						{
							refresh = true;
							info.flags = 1;
							this.cells[i].caption = info.description;
							// The last cell is the summary, so its unlock also updates the summary
							// sprites on the stage.
							if(i == this.cells.length-1)
							{
								((AnimSprite) this.stage.getChild(2)).touchable = true;
								((AnimSprite) this.stage.getChild(2)).animIndex = info.kindB;
								((AnimSprite) this.stage.getChild(1)).animIndex = info.level;
							}
							info.sprite.touchable = true;
							info.sprite.animIndex = info.kindB;
							info.altSprite.animIndex = info.level;
						}
					}
					else if(endTime <= 43200){
						refresh = true;
						// flags 0 becomes 2, so paint draws a running countdown in yellow.
						if(info.flags == 0)
						{
							info.flags = 2;
						}
						
						// Each part is zero-padded below 10; for example, endTime 3725 gives
						// 3725/3600 = 1, 125/60 = 2 and 3725%60 = 5, so the caption is
						// "01时02分05秒".
						long endTime2 = endTime/3600;
						String caption = endTime2 > 9 ?endTime2+"时":"0"+endTime2+"时";
						endTime2 = endTime%3600/60;
						caption = endTime2 > 9 ?caption+endTime2+"分":caption + "0"+endTime2+"分";
						endTime2 = endTime%60;
						caption = endTime2 > 9 ?caption+endTime2+"秒":caption + "0"+endTime2+"秒";
						this.cells[i].caption = caption;
					}
				}
			}
			
			if(refresh)
			{
				this.stage.refreshLayout();
			}
			return;
		}
		byte[] data = Engine.buildRequest(2, (byte) 9, new ActorNode());
		// The build time is taken once here, so all countdowns share one reference.
		startTime = System.currentTimeMillis() / 1000;
		this.stage = Engine.sceneLoader.load(data, 0, this);
		
		// staticChars are stage children 1 to 4. chars2 and chars22 are the panel's two template
		// entries (children 1 to 4 and 6 to 9), with frames f2 and f22 as their cells.
		AnimSprite[] staticChars = new AnimSprite[4];
		AnimSprite[] chars2 = new AnimSprite[4];
		AnimSprite[] chars22 = new AnimSprite[4];
		int j;

		for (j = 0; j < 4; j++)
		{
			staticChars[j] = (AnimSprite) this.stage.getChild(j+1);
		}
		FrameSprite selectedCell = (FrameSprite) this.stage.getChild(5);
		this.focusSprite = staticChars[1];
		this.focusSprite.listenerArg = 20;
		
		this.panel = (BitmapSprite) this.stage.getChild(6);
		for (j = 0; j < 4; j++)
		{
			chars2[j] = (AnimSprite) this.panel.getChild(j+1);
		}
		FrameSprite f2 = (FrameSprite) this.panel.getChild(5);
		
		for (j = 0; j < 4; j++)
		{
			chars22[j] = (AnimSprite) this.panel.getChild(j+6);
		} 
		
		FrameSprite f22 = (FrameSprite) this.panel.getChild(10);

		// server list: count, selected index, then one record per entry
		byte[] serverData = (byte[]) arg4;
		
		short serverCount = GameConnection.readShort(serverData, arg0);
		arg0 += 2;
		
		short selectedServerIndex = GameConnection.readShort(serverData, arg0);
		arg0 += 2;
		
		// cells has one extra slot for the summary cell. cs holds the four sprites of each server
		// entry, and entries 0 and 1 reuse the templates.
		this.cells = new FrameSprite[serverCount+1];
		AnimSprite[][] cs = new AnimSprite[serverCount][];
		cs[0] = chars2;
		this.cells[0] = f2;
		this.cells[0].fallbackRenderer = this;
		this.cells[serverCount] = selectedCell;
		this.cells[serverCount].fallbackRenderer = this;

		// With one server, the second template is hidden instead of filled, and cells[1] is then
		// the summary cell.
		if (serverCount <= 1) 
		{
			for (j = 0; j < 4; j++) 
			{
				chars22[j].useClip = false;
			}
			f22.useClip = false;
		} else {
			cs[1] = chars22;
			this.cells[1] = f22;
			this.cells[1].fallbackRenderer = this;
		}

		// The vertical step between clones is read as a short from the first template's tag bytes.
		short layoutSpotY = GameConnection.readShort((byte[]) chars2[0].tag, 0);
		int layoutY = chars2[0].baseY;
		// Entries 2 and up are cloned at runtime. Each entry with j % 2 == 0 moves layoutY down by
		// layoutSpotY and clones the first template, while the others clone the second. Only the k
		// == 0 sprite takes layoutY; the rest keep the template baseY.
		for (j = 2; j < serverCount; j++) 
		{
			cs[j] = new AnimSprite[4];
			FrameSprite cloneZ;
			boolean sym = j % 2 == 0;
			if (sym)
			{
				layoutY += layoutSpotY;
				for (int k = 0; k < 4; k++) 
				{
					AnimSprite cloneA = chars2[k];
					
					// pack the anchor and align fields into one short
					short aMergedBits = (short) (cloneA.anchorY << 2);
					aMergedBits = (short) (aMergedBits + cloneA.anchorX);
					aMergedBits = (short) (aMergedBits << 2);
					aMergedBits = (short) (aMergedBits + cloneA.alignY);
					aMergedBits = (short) (aMergedBits << 3);
					aMergedBits = (short) (aMergedBits + cloneA.alignX);
					
					if (k == 0)
					{
						cs[j][k] = new AnimSprite(this, cloneA.textColor, null, (byte) 0, (byte) 0, aMergedBits, cloneA.marginLeft, cloneA.marginTop, (byte) 1, (char) cloneA.pendingId, cloneA.baseFrame, cloneA.overrideFrame, cloneA.startFrame, cloneA.variant, cloneA.baseX, layoutY, cloneA.baseWidth, cloneA.baseHeight, (short) 20, chars22[0].flags, "", this.panel, null, null);
					} else {
						cs[j][k] = new AnimSprite(this, cloneA.textColor, null, (byte) 0, (byte) 0, aMergedBits, cloneA.marginLeft, cloneA.marginTop, (byte) 1, (char) cloneA.pendingId, cloneA.baseFrame, cloneA.overrideFrame, cloneA.startFrame, cloneA.variant, cloneA.baseX, cloneA.baseY, cloneA.baseWidth, cloneA.baseHeight, (short) 20, chars22[0].flags, "", this.panel, null, null);
					}
					this.panel.addChild(cs[j][k]);
				}
				cloneZ = f2;
			} else {
				for (int k = 0; k < 4; k++) 
				{
					AnimSprite cloneA = chars22[k];
					
					short aMergedBits = (short) (cloneA.anchorY << 2);
					aMergedBits = (short) (aMergedBits + cloneA.anchorX);
					aMergedBits = (short) (aMergedBits << 2);
					aMergedBits = (short) (aMergedBits + cloneA.alignY);
					aMergedBits = (short) (aMergedBits << 3);
					aMergedBits = (short) (aMergedBits + cloneA.alignX);
					
					if (k == 0)
					{
						cs[j][k] = new AnimSprite(this, cloneA.textColor, null, (byte) 0, (byte) 0, aMergedBits, cloneA.marginLeft, cloneA.marginTop, (byte) 1, (char) cloneA.pendingId, cloneA.baseFrame, cloneA.overrideFrame, cloneA.startFrame, cloneA.variant, cloneA.baseX, layoutY, cloneA.baseWidth, cloneA.baseHeight, (short) 20, chars22[0].flags, "", this.panel, null, null);
					} else {
						cs[j][k] = new AnimSprite(this, cloneA.textColor, null, (byte) 0, (byte) 0, aMergedBits, cloneA.marginLeft, cloneA.marginTop, (byte) 1, (char) cloneA.pendingId, cloneA.baseFrame, cloneA.overrideFrame, cloneA.startFrame, cloneA.variant, cloneA.baseX, cloneA.baseY, cloneA.baseWidth, cloneA.baseHeight, (short) 20, chars22[0].flags, "", this.panel, null, null);
					}
					this.panel.addChild(cs[j][k]);
				}
				cloneZ = f22;
			}
			// The cell frame is packed the same way, but it copies the template's baseY rather
			// than layoutY.
			short e1Bits = (short) (cloneZ.anchorY << 2);
			e1Bits = (short) (e1Bits + cloneZ.anchorX);
			e1Bits = (short) (e1Bits << 2);
			e1Bits = (short) (e1Bits + cloneZ.alignY);
			e1Bits = (short) (e1Bits << 3);
			e1Bits = (short) (e1Bits + cloneZ.alignX);

			this.cells[j] = new FrameSprite(this,null,e1Bits,(short) 0,(short) 0,
					(byte) 1,
					(short) 0,null,(short) 0,(short) 0,cloneZ.baseX,
					cloneZ.baseY,cloneZ.baseWidth,cloneZ.baseHeight,(short) 20,f22.flags,"",
					this.panel,"",null);
			
			this.cells[j].fallbackRenderer = this;
			this.panel.addChild(this.cells[j]);
		}

		// Index -1 means no server is selected, so the summary sprites and summary cell are
		// hidden.
		if(selectedServerIndex == -1)
		{
			staticChars[0].useClip = false;
			staticChars[1].useClip = false;
			staticChars[2].useClip = false;
			staticChars[3].useClip = false;
			this.cells[serverCount].useClip = false;
		}
		
		// Each record holds an int, two shorts, five single bytes, one skipped byte, a Unicode
		// string and an ASCII string.
		for (j = 0; j < serverCount; j++) 
		{
			ItemInfo info = new ItemInfo();
			
			info.id = GameConnection.readInt(serverData, arg0);
			arg0 += 4;
			
			info.x = GameConnection.readShort(serverData, arg0);arg0 += 2;
			info.y = GameConnection.readShort(serverData, arg0);arg0 += 2;
			
			info.kindA = serverData[arg0++];
			info.kindB = serverData[arg0++];
			info.level = serverData[arg0++];
			info.count = serverData[arg0++];
			info.flags = serverData[arg0++];
			
			arg0 += 1;
			info.description = GameConnection.readUnicodeString(serverData, arg0);
			// The offset advances by 2+2*length after the description and by length+1 after the
			// name. For example, a 3-char description and a 5-char name make a record of
			// 4+2+2+5+1+8+6 = 28 bytes.
			arg0 += (2+info.description.length()*2);
			
			info.name = GameConnection.readAsciiString(serverData, arg0);
			arg0 += (info.name.length()+1);

			
			// The cell and its status sprite share one ItemInfo, so getStatValue reads it from the
			// touched sprite and ticks update both.
			this.cells[j].tag = info;
			this.cells[j].caption = info.description;
			
			info.sprite = cs[j][1];
			info.altSprite = cs[j][0];
			
			cs[j][1].tag = info;
			cs[j][1].listenerArg = 20;
			// Entries with flags 0 are locked: animation 3 with touch off until a tick unlocks
			// them.
			if(info.flags == 0)
			{
				cs[j][1].animIndex = 3;
				cs[j][1].touchable = false;
				cs[j][0].animIndex = 0;
			}else{
				cs[j][1].touchable = true;
				cs[j][1].animIndex = info.kindB;
				cs[j][0].animIndex = info.level;
			}
			
			cs[j][3].animIndex = info.kindA;
			cs[j][2].animIndex = info.count;
			
			// The selected entry is mirrored into the summary sprites and copies its listenerArg
			// 20, so touching the summary also logs in.
			if(j == selectedServerIndex)
			{
				staticChars[1].tag = cs[j][1].tag;
				staticChars[1].listenerArg = 20;
				
				staticChars[1].touchable = cs[j][1].touchable;
				staticChars[1].animIndex = cs[j][1].animIndex;
				staticChars[3].animIndex = info.kindA;
				staticChars[2].animIndex = info.count;
				staticChars[0].animIndex = info.level;
				
				// The summary cell gets the same ItemInfo object. When a tick unlocks the entry,
				// the summary caption no longer matches, so it switches too.
				this.cells[serverCount].tag = info;
				this.cells[serverCount].caption = info.description;
			}
		}
		
		this.stage.imageHolder = ObjLoader.requestTexture(this.stage.delayFrames);
		// delayFrames carried the texture id and is zeroed once the request is made.
		this.stage.delayFrames = 0;
		if (this.stage.imageHolder != null)
		{
			this.stage.bitmap = (Bitmap) this.stage.imageHolder.value;
		}
		// Each AnimSprite trades its pendingId for a loaded sheet, and the id is then zeroed. This
		// must come before the layout passes below, which skip sprites without a sheet.
		for (Element2 ac = (Element2) this.panel.topItems; ac != null; ac = (Element2) ac.prev) 
		{
			// -62 marks an AnimSprite
			if (ac.type == -62)
			{
				((AnimSprite) ac).cacheEntry = ObjLoader.requestModel(((AnimSprite) ac).pendingId);
				if (((AnimSprite) ac).cacheEntry != null)
				{
					((AnimSprite) ac).sheet = (TileMap) ((AnimSprite) ac).cacheEntry.value;
				}
				((AnimSprite) ac).pendingId = 0;
			}
		}

		for (Element2 ac = (Element2) this.stage.topItems; ac != null; ac = (Element2) ac.prev) 
		{
			if (ac.type == -62)
			{
				((AnimSprite) ac).cacheEntry = ObjLoader.requestModel(((AnimSprite) ac).pendingId);
				if (((AnimSprite) ac).cacheEntry != null)
				{
					((AnimSprite) ac).sheet = (TileMap) ((AnimSprite) ac).cacheEntry.value;
				}
				((AnimSprite) ac).pendingId = 0;
			}
		}
		// The -5 event goes to the stage before any AnimSprite with a sheet recomputes its layout.
		this.stage.onEvent(0, 0, -5, 0, null);
		for (Element2 ac = (Element2) this.stage.topItems; ac != null; ac = (Element2) ac.prev) 
		{
			if ((ac.type == -62) && (((AnimSprite) ac).sheet != null))
			{
				((AnimSprite) ac).updateLayout(false);
			}
		}
		for (Element2 ac = (Element2) this.panel.topItems; ac != null; ac = (Element2) ac.prev)
		{
			if ((ac.type == -62) && (((AnimSprite) ac).sheet != null)) 
			{
				((AnimSprite) ac).updateLayout(false);
			}
		}

		// Caption paint; its colour is overwritten per cell in paint.
		this.paint = new Paint();
		this.paint.setColor(Color.GREEN);
		this.paint.setTextSize(Engine.textSizes[Engine.textSizeIndex]);
		this.paint.setTypeface(Typeface.DEFAULT);
		this.paint.setAntiAlias(true);
		
		LoadingDialog.dismiss();
		AppState.mainView.visible = false;
		Engine.sceneLoader.show(this.stage, true);
		ResourceUpdateScreen.instance.release();
		// Ticks only trigger a refresh, and countdowns read the wall clock, so a late tick doesn't
		// skew them.
		timer = GameScene.ticker1.schedule(this, 1000);
	}


	public final byte checkHit(int x, int y, byte type) {
		return 1;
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

	
	/**
	 * Shifts the frame offsets by 1 and 2, relays out, blocks the calling thread for
	 * Engine.delay(150), then restores both offsets.
	 */
	public static void pressAnimate(AnimSprite animSprite2) 
	{
		animSprite2.frameX++;
		animSprite2.frameY += 2;
		animSprite2.parent.onLayoutChanged();
		Engine.delay(150);
		animSprite2.frameX--;
		animSprite2.frameY -= 2;
		animSprite2.parent.onLayoutChanged();
	}
	
	/**
	 * The stage itself is ignored. Action 20 sends a login with the touched sprite's ItemInfo and
	 * disables touch until getLength restores it. Action 50 closes the screen and shows the main
	 * view again. Every path returns 1.
	 */
	public final int getStatValue(Element2 speile, short skillId) {
		if (speile == this.stage) {
			return 0;
		}
		switch(skillId)
		{
			case 20:
				LoginScene.pressAnimate((AnimSprite) speile);
				this.focusSprite.touchable = false;
				this.panel.touchable = false;
				ItemInfo info = (ItemInfo) speile.tag;
				GameScene.packetSender.loginAccount(info,GameScene.messageRelay.loginName,GameScene.messageRelay.loginPassword,this);
				break;
			case 50:
				((AnimSprite) speile).frameNum = 1;
				LoginScene.pressAnimate((AnimSprite) speile);
				release();
				AppState.mainView.visible = true;
				break;
		}
		return 1;
	}

	public final int getTeamId(Element2 speile) 
	{
		return 1;
	}

	public final int getCritChance(Element2 speile, short skillId) 
	{
		return 1;
	}

	/**
	 * Clears every reference, including the static instance. The timer is cancelled because a
	 * later tick would read cells.
	 */
	public final int getSlotValue(Panel parent, short slotIndex) {
		this.stage = null;
		LoginScene.instance = null;
		this.focusSprite = null;
		this.cells = null;
		this.paint = null;
		
		if(timer != null)
		{
			TaskScheduler.cancel(timer);
			timer = null;
		}
		
		return 1;
	}

	public final int getSpeed(Element2 speile, short skillId) 
	{
		return 1;
	}


	/**
	 * Centres the caption in the element; for example, width2 200, text width 80 and originX 10
	 * give textX 70. Flags 0, 1 and 2 select white, green or yellow, and other values keep the
	 * last colour set.
	 */
	public final boolean paint(Element2 speile, Canvas g, Paint paint) 
	{
		ItemInfo info = (ItemInfo) speile.tag;
		int textY = (speile.height2 - Engine.fontHeight) / 2 + speile.contentY - Engine.fontAscent;
		int textX = (int) ((speile.width2-this.paint.measureText(speile.caption)) / 2 + speile.originX);
		switch(info.flags)
		{
			case 0:
				this.paint.setColor(Color.WHITE);
				break;
			case 1:
				this.paint.setColor(0xFF00F000);
				break;
			case 2:
				this.paint.setColor(Color.YELLOW);
				break;
		}
		g.drawText(speile.caption, textX, textY, this.paint);
		return false;
	}
}
