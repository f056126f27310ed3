/*
 * Builds and drives a status panel for the current target: a portrait, two fill bars, a
 * three-digit level readout, an optional counter and a row of timed unit icons. The constructor
 * loads the scene bytes and immediately runs draw. draw parses the bytes into the panel, caches
 * its children by id and derives the bar spans, after which the bytes are dropped. onEvent with id
 * 1 swaps in a new target, while id -9 expires timed icons and toggles the portrait frame. The
 * icons form a chain hanging off digitSprite through prev links; addUnit, removeUnit, onEvent and
 * release all walk and relink it while keeping unitCount and lastNode in step.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class MapScene extends Element implements BattleCallback{
	AnimSprite animSprite;
	/**
	 * Newest unit icon in the chain, or digitSprite when no icon is attached; addUnit links each
	 * new icon behind it.
	 */
	Element2 lastNode;
	Player defaultPlace;
	CacheEntry cachedData;
	long[] history;
	FrameSprite countSprite;
	long startTime;
	/**
	 * Blink interval in milliseconds, checked against startTime on each -9 event; zero or less
	 * disables the portrait toggle.
	 */
	int elapsedCount;
	long ownerId;
	Panel panel;
	AnimSprite stateSprite;
	byte[] sceneBytes;
	BaseSprite currentEvent;
	Effect timerTask;
	short startX;
	short startY;
	boolean visible;
	TextBlock statusText;
	/**
	 * Template sprite whose origin, size and contentY place and size every unit icon.
	 */
	AnimSprite sentinel;
	ProgressBar progressBar;
	ProgressBar secondBar;
	FrameSprite digitSprite;
	/**
	 * 0 treats progressBar as a linear bar and 1 as an arc whose start angle moves; read in draw
	 * to pick the span source and again in setStats.
	 */
	byte mode;
	/**
	 * In mode 1 these come from the bars' cornerX (start) and cornerY (span); in mode 0 only the
	 * two spans are set, from fullLength.
	 */
	short startAngle;
	short secondStart;
	short totalSpan;
	short secondSpan;
	byte unitCount;
	AnimSprite extraSprite;

	public MapScene(short mapId,byte mode,short x,short y,boolean visible)
	{
		// Scene type 9 is loaded synchronously so that draw, called below, has bytes to parse.
		this.sceneBytes = Engine.loadScene(mapId,(byte)9,new ActorNode());
		this.defaultPlace = GameScene.mapRenderer;
		this.unitCount = 0;
		this.mode = mode;
		this.history = new long[5];
		this.timerTask = null;
		this.startX = x;
		this.startY = y;
		this.visible = visible;
		// draw serves as a one-time build step here: it ignores the canvas arguments, parses
		// sceneBytes into panel and then sets sceneBytes to null.
		this.draw(null,null,0);
		this.listenerArg = 0;
	}
	/**
	 * Shows value on the three frames of digitSprite, centred for one digit and right-aligned for
	 * two: 7 gives 10,7,10, 42 gives 10,4,2 and 123 gives 1,2,3. A decimal form longer than three
	 * characters leaves the frames as they were. Passing redraw false lets a caller batch several
	 * updates before one panel refresh.
	 */
	public final void setLevel(short value,boolean redraw)
	{
		// digit 10 stands for an empty slot
		char[] source = String.valueOf(value).toCharArray();
		switch(source.length)
		{
		case 1:
			this.digitSprite.frameSequence[0] = 10;
			this.digitSprite.frameSequence[1] = (byte)(source[0] - '0');
			this.digitSprite.frameSequence[2] = 10;
			break;
		case 2:
			this.digitSprite.frameSequence[0] = 10;
			this.digitSprite.frameSequence[1] = (byte)(source[0] - '0');
			this.digitSprite.frameSequence[2] = (byte)(source[1] - '0');
			break;
		case 3:
			this.digitSprite.frameSequence[0] = (byte)(source[0] - '0');
			this.digitSprite.frameSequence[1] = (byte)(source[1] - '0');
			this.digitSprite.frameSequence[2] = (byte)(source[2] - '0');
			break;
		}
		if(redraw)
		{
			this.panel.refresh();
		}
	}
	/**
	 * Only event ids -9 and 1 are handled; any other id is ignored. For id 1 the sprite argument
	 * chooses how the target in param3 is shown.
	 */
	@Override
	protected final void onEvent(int startID, int sprite, int event_id,
			int param2, Object param3) {
		switch(event_id)
		{
			case -9 :
				// drop expired units and shift the following ones left
				AnimSprite temp = (AnimSprite)this.digitSprite.prev;
				long sysTime = System.currentTimeMillis();
				boolean redraw = false;
				while(temp != null)
				{
					if(sysTime >= ((TimerRecord)temp.tag).timeStamp)
					{
						// temp.next exists here because addUnit links every icon in front of
						// digitSprite or an older icon, so only the prev side needs a null check.
						temp.next.prev = temp.prev;
						if(temp.prev != null)
						{
							temp.prev.next = temp.next;
						}
						// Newer icons sit to the right of the removed one, so each moves left by
						// its width: removing the middle of three 20-wide icons at x 100, 120, 140
						// moves the third to 120.
						for(AnimSprite temp2 = (AnimSprite)temp.prev;temp2 != null;temp2 = (AnimSprite)temp2.prev)
						{
							temp2.frameX -= temp.width2;
							temp2.originX = temp2.frameX;
						}
						// If the newest icon expired, the next older one, or digitSprite, becomes
						// the insertion point.
						if(this.lastNode == temp)
						{
							this.lastNode = (Element2)temp.next;
						}
						this.unitCount--;
						temp.release();
						redraw = true;
					}
					temp = (AnimSprite)temp.prev;
				}
				if(this.elapsedCount > 0)
				{
					// Once elapsedCount milliseconds have passed since startTime, each tick flips
					// the portrait between frames 0 and 1; any frame other than 1 becomes 1.
					if(sysTime - this.startTime >= this.elapsedCount)
					{
						if(this.animSprite.frameNum  == 1)
						{
							this.animSprite.frameNum = 0;
						}
						else
						{
							this.animSprite.frameNum = 1;
						}
					}
				}
				if(redraw)
				{
					this.panel.refresh();
				}
				break;
			case 1:
				this.currentEvent = (BaseSprite)param3;
				// A target without graphics only updates ownerId, and the portrait keeps the
				// previous image.
				if(this.currentEvent.graphicsDef == null)
				{
					this.ownerId = this.currentEvent.uid;
					return;
				}
				this.ownerId = this.currentEvent.uid;
				switch(sprite)
				{
				// Every case shows the last cell group of the target's sheet, used both as the
				// override frame and as the animation index.
				case -1:
					this.animSprite.sheet = this.currentEvent.graphicsDef;
					this.animSprite.frameNum = 0;
					this.animSprite.overrideFrame = (byte)(this.currentEvent.graphicsDef.cells.length-1);
					this.animSprite.animIndex = (byte)(this.currentEvent.graphicsDef.cells.length-1);
					this.animSprite.updateLayout(false);
					this.animSprite.frameSets = null;
					this.animSprite.cacheMatrix = null;
					break;
				case 0:
					this.animSprite.sheet = this.currentEvent.graphicsDef;
					this.animSprite.frameNum = 0;
					this.animSprite.overrideFrame = (byte)(this.currentEvent.graphicsDef.cells.length-1);
					this.animSprite.animIndex = (byte)(this.currentEvent.graphicsDef.cells.length-1);
					this.animSprite.updateLayout(false);
					this.animSprite.frameSets = null;
					this.animSprite.cacheMatrix = null;
					this.statusText.lines[0] = this.currentEvent.label;
					if(this.currentEvent.uid != this.defaultPlace.uid)
					{
						// Players other than the local one take their colour from their
						// PlayerSprite, so the cast requires such a target to be a PlayerSprite.
						this.statusText.color = ((PlayerSprite)this.currentEvent).colorValue;
					}
					else
					{
						this.statusText.color = this.defaultPlace.themeColor;
					}
					break;
				case 1:
				case 8:
					this.animSprite.sheet = this.currentEvent.graphicsDef;
					this.animSprite.frameNum = 0;
					this.animSprite.overrideFrame = (byte)(this.currentEvent.graphicsDef.cells.length-1);
					this.animSprite.animIndex = (byte)(this.currentEvent.graphicsDef.cells.length-1);
					// copy the cells of the selected frame
					Cell[][][][] dts = this.currentEvent.cells;
					Cell[][] src = dts[this.animSprite.overrideFrame][0];
					Cell[][] _tempValue = new Cell[src.length][];
					for(int k=0;k<src.length;k++)
					{
						_tempValue[k] = new Cell[src[k].length];
						for(int j=0;j<_tempValue[k].length;j++)
						{
							_tempValue[k][j] = src[k][j].copy();
						}
					}
					this.animSprite.frameSets = _tempValue;
					// Without a cached matrix, the tile map is updated at the portrait's screen
					// position: x is frameX and y is contentY plus frameY.
					if(this.animSprite.cacheMatrix == null)
					{
						TileMap.updateTiles(this.animSprite.frameX,this.animSprite.contentY + this.animSprite.frameY,this.animSprite.frameSets);
					}
					this.animSprite.updateLayout(false);
					if(this.statusText != null)
					{
						this.statusText.lines[0] = this.currentEvent.label;
						this.statusText.color = Anchor.COLORS[((Anchor)this.currentEvent).colorIndex];
					}
					break;
				// Remaining types use the sheet's own copyCellsAt for the current variant and
				// reset the level readout to 60 and both bars to full (1 over 1).
				default:
					this.animSprite.frameNum = 0;
					this.animSprite.sheet = this.currentEvent.graphicsDef;
					this.animSprite.frameNum = 0;
					this.animSprite.overrideFrame = (byte)(this.currentEvent.graphicsDef.cells.length-1);
					this.animSprite.animIndex = (byte)(this.currentEvent.graphicsDef.cells.length-1);
					this.animSprite.frameSets = this.currentEvent.graphicsDef.copyCellsAt(this.animSprite.overrideFrame,this.animSprite.variant);
					if(this.animSprite.cacheMatrix == null)
					{
						TileMap.updateTiles(this.animSprite.frameX,this.animSprite.contentY + this.animSprite.frameY,this.animSprite.frameSets);
					}
					this.animSprite.updateLayout(false);
					this.statusText.lines[0] = this.currentEvent.label;
					this.statusText.color = ((ActorSprite)this.currentEvent).labelColor;
					this.setLevel((short)60,false);
					this.setStats(1,1,1,1,false);
					break;
				}
				// A single refresh covers all the portrait, label and readout changes above.
				this.panel.refresh();
				break;
		}
	}
	/**
	 * Turns each decimal digit of value into a frame index of countSprite, so 305 gives frames
	 * 3,0,5; the sequence length follows the digit count. countSprite is only looked up in draw
	 * when startX is -100.
	 */
	public final void showNumber(int value)
	{
		char[] source = String.valueOf(value).toCharArray();
		byte[] temp = new byte[source.length];
		int i=0;
		for(;i<temp.length;i++)
		{
			temp[i] = (byte)(source[i] - '0');
		}
		this.countSprite.frameSequence = temp;
	}
	/**
	 * Fills progressBar to totalSpan times energy over level and secondBar to secondSpan times
	 * magic over hp, in int arithmetic truncated toward zero; a level or hp of zero throws
	 * ArithmeticException. In mode 1 the arc's start moves so that its end stays at startAngle
	 * plus totalSpan. With startAngle 300, span 120 and a ratio of one half, the fill is 60 and
	 * cornerX is 360, which wraps to 0; the wrap subtracts 360 only once.
	 */
	public final void setStats(int energy,int level,int magic,int hp,boolean redraw)
	{
		if(this.mode == 0)
		{
			this.progressBar.fillLength = (short)(this.totalSpan*energy/level);
		}
		else
		{
			this.progressBar.fillLength = (short)(this.totalSpan*energy/level);
			this.progressBar.cornerX = (short)(this.startAngle+this.totalSpan-this.progressBar.fillLength);
			if(this.progressBar.cornerX >= 360)
			{
				this.progressBar.cornerX -= 360;
			}
		}
		this.secondBar.fillLength = (short)(this.secondSpan*magic/hp);
		if(redraw)
		{
			this.panel.refresh();
		}
	}
	/**
	 * Restarts stateSprite at frame 0 of animation frame and redraws at once.
	 */
	public final void setState(byte frame)
	{
		this.stateSprite.frameNum = 0;
		this.stateSprite.animIndex = frame;
		this.panel.refresh();
	}
	/**
	 * A unit whose priority and slotId match an existing icon only replaces that icon's
	 * TimerRecord, renewing its expiry, with no redraw. Otherwise a new icon is placed to the
	 * right at sentinel.originX plus unitCount times the sentinel width, for example 100 + 2*20 =
	 * 140 for a third 20-wide icon, and linked as the newest node. Nothing happens while panel is
	 * null.
	 */
	public final void addUnit(short playerId,TimerRecord unitInfo)
	{
		if(this.panel != null)
		{
			AnimSprite temp = (AnimSprite)this.digitSprite.prev;
			while(temp != null)
			{
				if(((TimerRecord)temp.tag).priority == unitInfo.priority && ((TimerRecord)temp.tag).slotId == unitInfo.slotId)
				{
					temp.tag = unitInfo;
					return;
				}
				temp = (AnimSprite)temp.prev;
			}
			AnimSprite unit = new AnimSprite(null,0,null,(byte)0,(byte)0,(short)0,(short)0,(short)0,(byte)1,(char)0,(byte)0,(byte)0,(byte)-1,(byte)0,this.sentinel.originX+this.unitCount*this.sentinel.width2,this.sentinel.originY,this.sentinel.width2,this.sentinel.height2,(short)0,0,null,this.panel,null,null);
			unit.visible = true;
			unit.originX = unit.baseX;
			unit.frameX = unit.baseX;
			// unitCount is raised only after the new position was computed from its old value.
			unitCount++;
			this.lastNode.prev = unit;
			unit.next = this.lastNode;
			this.lastNode = unit;
			Engine.loadUnit(playerId,(byte)1,-21,unit,(short)0,(byte)1,(byte)3);
			unit.contentY = this.sentinel.contentY;
			unit.tag = unitInfo;
		}
	}
	/**
	 * Removes the first icon whose TimerRecord has priority hp and slotId playerId, using the same
	 * unlink and left shift as expiry in onEvent; no redraw is requested here.
	 */
	public final void removeUnit(short playerId,short hp)
	{
		if(this.panel != null)
		{
			AnimSprite temp = (AnimSprite)this.digitSprite.prev;
			while(temp != null)
			{
				if(((TimerRecord)temp.tag).priority == hp && ((TimerRecord)temp.tag).slotId == playerId)
				{
					temp.next.prev = temp.prev;
					if(temp.prev != null)
					{
						temp.prev.next = temp.next;
					}
					for(AnimSprite temp2 = (AnimSprite)temp.prev;temp2 != null;temp2 = (AnimSprite)temp2.prev)
					{
						temp2.frameX -= temp.width2;
						temp2.originX = temp2.frameX;
					}
					if(this.lastNode == temp)
					{
						this.lastNode = (Element2)temp.next;
					}
					this.unitCount--;
					temp.release();
					return;
				}
				temp = (AnimSprite)temp.prev;
			}
		}
	}
	@Override
	protected final byte update() {
		if(this.timerTask == null)
		{
			this.timerTask = GameScene.ticker3.schedule(this,200);		
		}
		Panel.setActiveRecursive(this.panel,true);
		Engine.sceneLoader.moveSpriteToList(this.panel);
		return 0;
	}

	@Override
	protected final void reset() {
		
	}

	/**
	 * A tap on the panel acts on the current target by its type. Players bind ChatScene.pool to a
	 * NamedEntry of the player's level and label. Types 1 and 8 lock onto ownerId through the
	 * shared TargetLock, created on first use, passing the layer index or 0. Types 2, 3 and 6 call
	 * getMaxWidth. The local player or no target routes to handleTouchAt(126). Commands from other
	 * hosts react only to 8, which shows MenuPanel.
	 */
	@Override
	public final int getStatValue(Element2 host, short menuCommand) {
		if(host == this.panel)
		{
			if(this.currentEvent == GameScene.mapRenderer)
			{
				Engine.sceneLoader.handleTouchAt(126);
			}
			else if(this.currentEvent != null)
			{
				switch(this.currentEvent.type)
				{
				case 0 :
					PlayerSprite player = (PlayerSprite)this.currentEvent;
					NamedEntry ele = new NamedEntry();
					ele.value = player.level;
					ele.label = player.label;
					ChatScene.pool.bind(ele,player);
					break;
				case 1 :
					if(TargetLock.instance == null)
					{
						TargetLock.instance = new TargetLock();
					}
					TargetLock.instance.setTarget(this.ownerId,((Anchor)this.currentEvent).layerIndex,this.defaultPlace);
					break;
				case 8 :
					if(TargetLock.instance == null)
					{
						TargetLock.instance = new TargetLock();
					}
					TargetLock.instance.setTarget(this.ownerId,(byte)0,this.defaultPlace);
					break;
				case 2 :
				case 3 :
				case 6 :
					this.currentEvent.getMaxWidth();
					break;
				}
			}
			else
			{
				Engine.sceneLoader.handleTouchAt(126);
			}
			return 0;
		}
		if(menuCommand == 8)
		{
			MenuPanel.show();
		}
		return 0;
	}
	@Override
	public final int getSlotValue(Panel host,short slotId) {
		return 0;
	}
	@Override
	public final int getLength(int data3) {
		return 0;
	}
	@Override
	public final byte checkHit(int touchX, int touchY, byte touchEvent) {
		return 0;
	}
	/**
	 * Holds the monitor so teardown does not interleave with another synchronized caller. Every
	 * unit icon is released and the chain is reset to digitSprite alone. The timer is cancelled
	 * and cleared so a later update schedules a new one. Only a type 8 target is released here;
	 * other targets are just dropped.
	 */
	@Override
	public final void release() {
		synchronized(this)
		{
			if(this.panel != null)
			{
				AnimSprite temp = (AnimSprite)this.digitSprite.prev;
				while(temp != null)
				{
					temp.release();
					temp = (AnimSprite)temp.prev;
				}
				this.unitCount = 0;
				this.lastNode = this.digitSprite;
				this.digitSprite.prev = null;
			}
			Panel.setActiveRecursive(this.panel,false);
			Engine.sceneLoader.removeSprite(this.panel);
			if(this.cachedData != null)
			{
				ObjLoader.cache.release(this.cachedData);
				this.cachedData = null;
			}
			this.animSprite.sheet = null;
			this.listenerArg = 0;
			this.ownerId = 0;
			TaskScheduler.cancel(this.timerTask);
			this.timerTask = null;
			if(this.currentEvent != null && this.currentEvent.type == 8)
			{
				this.currentEvent.release();
			}
			this.currentEvent = null;
		}
	}
	/**
	 * A tap routed from the panel gives the same handleTouchAt(126) as an empty target does in
	 * getStatValue.
	 */
	@Override
	public final int getTeamId(Element2 source) {
		if(source == this.panel)
		{
			Engine.sceneLoader.handleTouchAt(126);
		}
		return 0;
	}
	@Override
	public final int getHitChance(Element2 source, short eventCode) {
		return 1;
	}
	@Override
	public final int getCritChance(Element2 source, short eventCode) {
		return 0;
	}
	@Override
	public final int getDamageRange(Element2 currentTarget, short attackType,
			int attackerUid, int attackerId) {
		return 1;
	}
	@Override
	public final int getDefense(Element2 source, short eventCode) {
		return 1;
	}
	@Override
	public final int getSpeed(Element2 source, short eventCode) {
		return 0;
	}
	/**
	 * Builds the panel rather than painting: it ignores the canvas and always returns false. It
	 * needs sceneBytes to be set, because it nulls sceneBytes at the end.
	 */
	@Override
	public final boolean draw(Canvas canvas, Paint paint, int screenHeight) {
		this.panel = Engine.sceneLoader.parseSprite(this.sceneBytes,0,this);
		// -100 keeps the position defined in the scene data
		if(this.startX != -100)
		{
			// A given start moves every position and bound field of the panel, with right and
			// bottom derived from its size.
			this.panel.startX = this.panel.originX = this.panel.baseX = this.startX;
			this.panel.startY = this.panel.originY = this.panel.baseY = this.startY;
			this.panel.contentX = this.startX;
			this.panel.itemY = this.startY;
			this.panel.contentY2 = this.startY;
			this.panel.left = this.startX;
			this.panel.top = this.startY;
			this.panel.right = this.startX + this.panel.width2;
			this.panel.bottom = this.startY + this.panel.height2;
			this.panel.contentY = this.startY;
		}
		else
		{
			// countSprite (child 9) is only looked up when the scene keeps its own position.
			this.countSprite = (FrameSprite)this.panel.getChild(9);
		}
		// Children are fetched by numeric ids from the scene data; each cast requires the id to
		// hold the matching sprite type.
		this.animSprite = (AnimSprite)this.panel.getChild(1);
		this.progressBar = (ProgressBar)this.panel.getChild(2);
		this.secondBar = (ProgressBar)this.panel.getChild(3);
		this.digitSprite = (FrameSprite)this.panel.getChild(4);
		this.sentinel = (AnimSprite)this.panel.getChild(5);
		this.stateSprite = (AnimSprite)this.panel.getChild(8);
		this.statusText = (TextBlock)this.panel.getChild(6);
		this.extraSprite = (AnimSprite)this.panel.getChild(7);
		// The unit chain starts empty, with digitSprite as both anchor and insertion point; its
		// prev link is cleared after the -5 event is sent to the panel.
		this.lastNode = this.digitSprite;
		this.panel.onEvent(0,0,-5,0,null);
		this.lastNode.prev = null;
		this.sentinel.next = null;
		if(this.mode == 1)
		{
			// In mode 1, cornerY holds the sweep and cornerX the start angle of each arc.
			this.totalSpan = this.progressBar.cornerY;
			this.startAngle = this.progressBar.cornerX;
			this.secondStart = this.secondBar.cornerX;
			this.secondSpan = this.secondBar.cornerY;
		}
		else
		{
			this.totalSpan = this.progressBar.fullLength;
			this.secondSpan = this.secondBar.fullLength;
		}
		this.sceneBytes = null;
		return false;
	}
}
