/*
 * Plays a looping or one-shot tile-map animation, either attached to an owner sprite or placed on
 * the screen. update schedules the first tick after startTime and turns startTime and expireTime
 * into wall-clock times. It also loads the TileMap from ObjLoader.cache or requests it; the reply
 * arrives as event -21. Each -7 event advances the frame once the tile is attached, and the effect
 * ends at the last frame when expireTime is 0 or its deadline has passed. draw renders the current
 * frame while active; release runs once, returns the cache entry and cancels the schedule.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class TimedEffect extends Element {
	Engine engine;

	byte slot;
	byte frameLimit;
	private byte frame;
	byte xMode;
	byte yMode;
	private byte alphaMode;
	private byte animIndex;
	byte dataA;
	byte dataB;
	short curX;
	short curY;
	short extraA;
	short extraB;
	short requestId;
	long startTime;
	long expireTime;
	boolean repeat;
	boolean active;
	Effect effect;
	CacheEntry entry;
	TileMap tileMap;
	BaseSprite owner;

	public TimedEffect(BaseSprite target, int startTime, int duration, short effectId, short extra1, short extra2, short x, short y, byte xMode, byte yMode, byte animationId, byte totalFrames) {
		this.engine = GameScene.game;

		// The sign of duration picks the mode: 0 ends after one pass, -1 loops forever, 5000 loops
		// for 5 s, and -5000 plays once and then holds the last frame until 5 s have passed.
		if (duration >= 0 || duration == -1) {
			this.expireTime = duration;
			this.repeat = true;
		} else {
			
			this.expireTime = -duration;
			this.repeat = false;
		}

		this.startTime = startTime;
		this.owner = target;
		this.requestId = effectId;
		this.extraA = extra1;
		this.extraB = extra2;
		this.frame = (byte) 0;
		this.effect = null;
		this.active = false;

		this.curX = x;
		this.curY = y;
		this.xMode = xMode;
		this.yMode = yMode;
		this.animIndex = animationId;

		this.startX = x;
		this.startY = y;
		// A slot of -1 means no packet is sent when the effect ends.
		this.slot = (byte) -1;
		this.frameLimit = totalFrames;
	}

	public TimedEffect() {
	}

	/**
	 * Re-reads the owner's anchor for yMode 1 to 3. Without an owner or tile map nothing changes,
	 * and other modes keep the start position.
	 */
	public final void updateOffset() {
		if(owner==null){
			return;
		}else if(tileMap==null){
			return;
		}
		this.curX = this.startX;
		this.curY = this.startY;
		
		switch (this.yMode) {
			case 1:
				this.curX += (short) (this.owner.graphicsDef.anchorX - this.tileMap.centerX);
				this.curY += (short) (this.owner.graphicsDef.centerY - this.tileMap.centerY);
				break;
			case 2:
				this.curX += (short) (this.owner.graphicsDef.cellWidth - this.tileMap.centerX);
				this.curY += (short) (this.owner.graphicsDef.cellHeight - this.tileMap.centerY);
				break;
			case 3:
				this.curX += (short) (this.owner.graphicsDef.anchorX - this.tileMap.centerX);
				this.curY += (short) (this.owner.graphicsDef.anchorY - this.tileMap.centerY);
		}
	}
	
	private void attachTile(TileMap tile) {
		this.tileMap = tile;
		this.frame = (byte) 0;
		this.curX = this.startX;
		this.curY = this.startY;

		if (this.owner != null) {
			// Blocks the calling thread in 5-tick waits until the owner has graphics.
			while (this.owner.graphicsDef == null) {
				Engine.waitTicks(5);
			}

			switch (this.yMode) {
				case 1:
					this.curX += (short) (this.owner.graphicsDef.anchorX - this.tileMap.centerX);
					this.curY += (short) (this.owner.graphicsDef.centerY - this.tileMap.centerY);
					break;
				case 2:
					this.curX += (short) (this.owner.graphicsDef.cellWidth - this.tileMap.centerX);
					this.curY += (short) (this.owner.graphicsDef.cellHeight - this.tileMap.centerY);
					break;
				case 3:
					this.curX += (short) (this.owner.graphicsDef.anchorX - this.tileMap.centerX);
					this.curY += (short) (this.owner.graphicsDef.anchorY - this.tileMap.centerY);
			}
		} else {
			int screenWidth = Engine.screenWidth;
			int screenHeight = Engine.screenHeight;
			
			
			// Without an owner, the modes align the tile on screen. With width 800 and a 200-wide
			// tile, mode 1 adds 0, mode 2 adds 600 and mode 3 adds 300.
			switch (this.xMode) {
				case 1:
					this.curX += (short) (0);
					break;
				case 2:
					this.curX += (short) ((short) (screenWidth + 0) - this.tileMap.width);
					break;
				case 3:
					this.curX += (short) (((screenWidth + 0) - this.tileMap.width)/2);
			}
			
			switch (this.yMode) {
			case 1:
				this.curY += (short) (0);
				break;
			case 2:
				this.curY += (short) ((short) (screenHeight + 0) - this.tileMap.height);
				break;
			case 3:
				this.curY += (short) (((screenHeight + 0) - this.tileMap.height)/2);
			}
		}
		
		// When this animation has 8 cells, draw passes its alpha argument as the row; otherwise it
		// uses row 0.
		if(this.tileMap.cells[this.animIndex].length==8){
			this.alphaMode=(byte)8;
		}else{
			this.alphaMode=0;
		}
		
		// A zero frame count means the tile map's own count for animIndex is used.
		if(this.frameLimit==0){
			this.frameLimit=this.tileMap.tileIds[this.animIndex];
		}
		
	}

	@Override
	protected final void onEvent(int p1, int p2, int eventId, int p4, Object p5) {

		switch (eventId) {
			// Reply to the request made in update; if the effect was released in the meantime, the
			// entry goes straight back to the cache.
			case -21:
				if (this.releaseFlag == 1) {
					ObjLoader.cache.releaseEntry((CacheEntry) p5);
				} else {
					this.entry = (CacheEntry) p5;
					TileMap tile = (TileMap) this.entry.value;
					if(tile!=null){
						this.attachTile(tile);
					}
				}
				break;
			case -7:
				
				if(!this.active){
					// Until the tile arrives, ticks retry every 200 ms without advancing. After
					// that each frame takes zoneA*50 ms, so zoneA 2 gives 100 ms.
					if(this.tileMap==null){
						this.effect.interval=200;
						break;
					}else{
						this.effect.interval=this.tileMap.zoneA*50;
						this.active=true;
					}
				}
				
				if(this.frame>=this.frameLimit-1){
					if(this.expireTime==0||(this.expireTime>0&&System.currentTimeMillis()>=this.expireTime)){
						//播放结束后销毁自身
						this.release();
						if(this.slot>=0){
							// Sends the slot with dataA and dataB after releasing, then returns
							// without advancing the engine.
							GameScene.packetSender.sendPacketWithBody(this.slot, this.dataA, this.dataB,null);
						}
						return;
					}else if(this.repeat){
						this.frame=0;
					}
				}else{
					this.frame++;
				}
				// Screen-placed effects call engine.finish instead of advance.
				if(this.owner==null){
					this.engine.finish();
					return;
				}
				this.engine.advance();
				break;

		}
	}

	@Override
	public final byte checkHit(int x, int y, byte flag) {
		return 0;
	}

	@Override
	public final int getLength(int p1) {
		return 0;
	}

	@Override
	protected final byte update() {
		// Cancels any earlier schedule so only one tick chain runs; the delay is passed on before
		// startTime becomes absolute.
		if (this.effect != null) {
			TaskScheduler.cancel(effect);
		}
		this.effect = GameScene.ticker1.schedule(this, (int) this.startTime);
		
		if(this.expireTime>0){
			this.expireTime+=System.currentTimeMillis();
		}
		this.startTime+=System.currentTimeMillis();
		
		// Cleared after one attempt, so later update() calls never reload. If ObjLoader.memState[7]
		// is nonzero, the effect releases itself without loading.
		if (this.requestId > 0) {
			if (ObjLoader.memState[7] == 0) {
				this.entry = ObjLoader.cache.acquireGl((short) this.requestId, (byte) 7);

				if (this.entry == null) {
					Engine.requestEntry((short) this.requestId, (byte) 1, -21, this, (short) 0,
							(byte) 7, (byte) 3);
				} else {
					TileMap tile = (TileMap) this.entry.value;
					this.attachTile(tile);
				}
			} else {
				release();
			}
			this.requestId = 0;
		}
		return 0;
	}
	
	@Override
	protected final void reset() {
		
	}
	
	@Override
	public final boolean draw(Canvas canvas, Paint paint, int alpha) {
		
		if (active) {
			
			if (this.owner == null) {
				// Effects without an owner draw at a screen position; owned ones add the owner's
				// offset on each frame, so they follow it.
				if (tileMap.releaseFlag == 1) {
					this.release();
					return false;
				}
				this.tileMap.drawCell(this.curX,
						this.curY,
						this.animIndex, (byte)0, this.frame, canvas);
			} else {
				if (this.owner.releaseFlag == 1||this.tileMap.releaseFlag==1) {
					this.release();
					return false;
				}
				if(alphaMode==0){
					this.tileMap.drawCell(this.owner.offsetX+this.curX, //绘制位置X
							this.owner.offsetY+this.curY, //绘制位置Y
							this.animIndex, (byte)0, this.frame, canvas);
				}else{
					this.tileMap.drawCell(this.owner.offsetX+this.curX, //绘制位置X
							this.owner.offsetY+this.curY, //绘制位置Y
							this.animIndex, (byte)alpha, this.frame, canvas);
				}
			}
			
		}
		return true;
	}
	
	@Override
	public final void release() {
		// Second and later calls return at once.
		if (releaseFlag == 1) {
			return;
		}	
		releaseFlag = 1;
		if (this.entry != null) {
			ObjLoader.cache.releaseEntry(this.entry);
			this.entry=null;
		}

		if (this.effect != null) {
			TaskScheduler.cancel(this.effect);
			this.effect=null;
		}
		this.active=false;
	}
}
