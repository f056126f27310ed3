/*
 * Runs one player character on the map: it binds a character image sheet, lays equipment image
 * batches over a working copy of its frame cells, and loads title and level label images. Movement
 * comes in through enqueueStep, which adds to a linked queue under this object's lock. The
 * ticker-driven timer event in onEvent takes one node per tile, works out direction, step delay
 * and per-step pixel offsets, and advances the idle, walk, action and fallen animations. Loads
 * finish asynchronously as onEvent cases -21 and -22, which keep a result only if it matches the
 * pending request. draw and drawContent render the sprite and its labels, and release frees every
 * held cache entry.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

/** 游戏角色精灵类，管理角色的移动、动画和资源加载
 */
public final class PlayerSprite extends BaseSprite {
	/** 角色帧动画渲染器 */
	FrameAnimator frameAnimator;
	
	/** 倒下动作的开始时间，0 表示未开始 */
	long iconTimer;
	
	/** 名字文字的X偏移（居中后） */
	short labelX;
	
	/** 行走时每步的时间间隔 */
	short stepDelay;
	
	/** 普通动画帧间隔 */
	short frameDelay;
	
	/** 半步切换标志 */
	boolean phaseCounterB;
	
	/** 横向走一格的步数 */
	byte stepsPerTile;
	
	/** 纵向走一格的步数 */
	byte halfSteps;
	
	/** 当前这一格的步数 */
	byte halfSize;
	
	/** 当前格内已走的步数 */
	byte phaseCounter;
	
	/**
	 * Horizontal direction of the current tile step: -1, 0 or 1. It is the sign of the new tile's
	 * column minus the column just left. A positive value adds stepsX to startY, which holds the
	 * horizontal pixel position.
	 */
	byte dirX;
	
	/**
	 * Vertical direction of the current tile step: -1, 0 or 1. It is the sign of the new row minus
	 * the row just left. It moves startX, which holds the vertical pixel position.
	 */
	byte dirY;
	
	/** 附加贴图精灵 */
	TileMap anchorSprite;
	
	/**
	 * Frame of the title image now drawn. The timer steps it every 250 ms and wraps it to 0 at
	 * nameSprite.tileIds[0] frames.
	 */
	byte nameFrame;
	
	/**
	 * Frame of the level image now drawn, cycled in step with nameFrame against
	 * levelSprite.tileIds[0].
	 */
	byte levelFrame;
	
	/** 标签标志位：1=有称号图片，2=有等级图片 */
	byte flags;
	
	/**
	 * Line height when a title text or title image exists, otherwise 0. drawContent draws the
	 * title only when this is nonzero.
	 */
	short labelHeight;
	
	/**
	 * Amount subtracted from the name baseline to place the title image. It is lineHeight -
	 * fontAscent with a title and -fontAscent without one.
	 */
	short labelBaseY;
	
	/**
	 * Amount subtracted from the baseline to place the level image: labelBaseY + lineHeight while
	 * a level label exists, 0 otherwise.
	 */
	short levelBaseY;
	
	/** 称号文字X坐标 */
	short secondNameX;
	
	/** 称号图片X坐标 */
	short nameX;
	
	/** 等级图片X坐标 */
	short levelX;
	
	/**
	 * Cache entry that owns the title image. Its lastUsed is compared with nameId so that the same
	 * image is not requested twice.
	 */
	CacheEntry nameBatchPacket;
	
	/**
	 * Cache entry that owns the level image. Its lastUsed is compared with levelId before a
	 * reload.
	 */
	CacheEntry levelPacket;
	
	/** 称号标签精灵 */
	TileMap nameSprite;
	
	/** 等级标签精灵 */
	TileMap levelSprite;
	
	/** 标签动画上次换帧的时间戳 */
	long nameLastUsed;
	
	/**
	 * Start of the hidden period; the timer clears isLocked once flashDuration ms have passed
	 * since this time.
	 */
	long flashStart;
	
	/**
	 * Length in ms of the hidden period measured from flashStart.
	 */
	int flashDuration;
	
	/** 每走完一格目标坐标的增量 */
	byte tileStep;
	
	/**
	 * When nonzero, actions 2 to 6 also draw altCells at the anchor position. It is cleared
	 * whenever one of those actions reaches its last frame.
	 */
	byte hasExtra;
	
	/**
	 * Index into stepsX and stepsY, and the walk frame drawn from cells[1]. It starts at an offset
	 * chosen by moveState and moves forward once every two walk ticks.
	 */
	byte stepPhase;
	
	/**
	 * Current frame of action 2. From frame 3 on, the frame also draws altCells[rowIndex][frame -
	 * 2]; for example frame 4 draws altCells[row][2].
	 */
	byte frame2Index;
	
	/**
	 * Current frame of action 3, with the same altCells pairing as frame2Index.
	 */
	byte frame3Index;
	
	/**
	 * Current frame of action 4, with the same altCells pairing as frame2Index.
	 */
	byte frame4Index;
	
	/**
	 * Current frame of action 5, with the same altCells pairing as frame2Index.
	 */
	byte frame5Index;
	
	/**
	 * Current frame of action 6, with the same altCells pairing as frame2Index.
	 */
	byte frame6Index;
	
	/**
	 * Current frame of action 7. Its altCells overlay depends on bit 1 of typeFlag, not on
	 * hasExtra.
	 */
	byte frame7Index;
	
	/** 动作结束后的停顿计数 */
	byte pauseTicks;
	
	/**
	 * While typeFlag is 0, this sprite's actionDone is set to 1 each time actions 2 to 7 reach
	 * their last frame.
	 */
	BaseSprite linkedSprite;
	
	/** 路径队列长度 */
	short queueSize;
	
	short spareCount;
	
	/** 路径队列头 */
	Node2 pathHead;
	
	/** 路径队列尾 */
	Node2 pathTail;
	
	/**
	 * Pending load for the slot-8 equipment batch. A finished batch is kept only if its lastUsed
	 * equals this request's resourceId.
	 */
	ActorNode feetRequest;
	
	/**
	 * Pending load for the slot-5 equipment batch, matched by resourceId in the -22 handler.
	 */
	ActorNode bodyRequest;
	
	/**
	 * Pending load for the slot-4 equipment batch, matched by resourceId in the -22 handler.
	 */
	ActorNode headRequest;
	
	/** 角色形象加载请求 */
	ActorNode popupRequest;
	
	/**
	 * Overlay cells indexed by [rowIndex][frame - 2] and drawn at anchorX and anchorY during
	 * actions.
	 */
	Cell[][][] altCells;
	
	/** 角色形象原始精灵 */
	TileMap sprite;
	
	/**
	 * Ticker task from GameScene.ticker3 that fires the -9 timer event. Its interval always holds
	 * the current frame or step delay in ms.
	 */
	Effect drawableObj;
	
	/** 附加贴图相对角色的偏移 */
	short anchorDx;
	
	/**
	 * Vertical offset of the attached sprite from the character, taken from the difference of
	 * their anchor points.
	 */
	short anchorDy;
	
	/** 附加贴图屏幕坐标 */
	short anchorX;
	
	/**
	 * Screen Y of the attached sprite, recomputed each time offsetY changes.
	 */
	short anchorY;
	
	/** 行走X步长数组 */
	byte[] stepsX;
	
	/** 行走Y步长数组 */
	byte[] stepsY;
	
	/** 各动作帧数 */
	byte[] frameCounts;
	
	/**
	 * Slot-5 batch now applied to cells. Its listenerArg is the item ID, so requestItem can skip a
	 * load of the same item.
	 */
	ImageBatchLoader bodyBatch;
	
	/**
	 * Slot-4 batch now applied to cells; its listenerArg holds the item ID.
	 */
	ImageBatchLoader headBatch;
	
	/**
	 * Slot-8 batch now applied to cells; its listenerArg holds the item ID.
	 */
	ImageBatchLoader feetBatch;
	
	/**
	 * Cache entry owning the character sheet now bound; it is released with releaseGl before a
	 * replacement is taken.
	 */
	CacheEntry loadPacket;
	
	/**
	 * Cache entry for bodyBatch, released with releaseFu rather than releaseGl.
	 */
	CacheEntry bodyPacket;
	
	/**
	 * Cache entry for headBatch, released with releaseFu.
	 */
	CacheEntry headPacket;
	
	/**
	 * Cache entry for feetBatch, released with releaseFu.
	 */
	CacheEntry feetPacket;
	
	CacheEntry sparePacket;
	
	/** 称号标签图片ID */
	short nameId;
	
	/** 等级标签图片ID */
	short levelId;
	
	/** 称号文字 */
	String nameText;
	
	/**
	 * Gap in pixels between the title image and the title text. A negative byte is stored as
	 * unsigned, so -56 becomes 200.
	 */
	short nameSpacing;
	
	short startB;
	
	short startA;
	
	short startC;
	
	/** 起步相位 */
	byte moveState;
	
	/**
	 * Set when the idle loop switched the timer to a random pause. The next idle tick then
	 * restores frameDelay and clears it.
	 */
	boolean hasRedirect;
	
	/**
	 * Together with interactMode, decides whether a click only targets this actor (getMaxWidth) or
	 * also selects it.
	 */
	boolean isTargeting;
	
	/** 移动目标格子 */
	short targetX;
	
	/**
	 * Row of the tile being left during a step. The timer sets it before moveActor and compares it
	 * with originY to find dirY.
	 */
	short targetY;
	
	short halfSpan;
	
	/**
	 * Bit 1 enables the action-7 overlay. A value of 0 lets finished actions notify linkedSprite.
	 */
	byte typeFlag;
	/** 为1时点击本角色不设为目标 */
	byte interactMode;
	
	/**
	 * Equipment ID requested for slot 4 when positive.
	 */
	short moveSpeed;
	
	/**
	 * Equipment ID requested for slot 8 when positive.
	 */
	short extraCode;
	
	/**
	 * Equipment ID for slot 5 when positive. In bindSprite, 0 selects the default body and -1
	 * selects body handling that depends on slot 8.
	 */
	short extraValue;
	
	/**
	 * Index into Player.tagNames for kindName. onSuccess compares it with gameState.ownKind.
	 */
	byte kindCode;
	
	/** the role's class, an index of Player.raceNames (the job counted from 0): ACTOR_PLAYER's */
	byte raceIndex;
	
	/**
	 * Scene state captured once from GameScene.mapRenderer. It serves lock checks, the mini-map,
	 * panels and marker drawing.
	 */
	Player gameState;
	
	/**
	 * Effect holder passed to attachEffects and loadEffects, drawn every frame and released with
	 * the actor.
	 */
	TimedEffect pathData;
	
	byte slotMode;
	
	/** 是否正在沿路径移动 */
	boolean moving;
	
	/**
	 * Current frame of the idle animation. It wraps at graphicsDef.tileIds[0].
	 */
	byte idleFrame;
	
	/**
	 * Chooses between the A and B defaults. A value of 1 maps to the A batches and 2 to the B
	 * batches and loadA.
	 */
	byte ownerType;
	
	/**
	 * Tag text drawn before the name, looked up from Player.tagNames by kindCode.
	 */
	String kindName;
	
	/**
	 * Effect data that the first bindSprite consumes once and then sets to null.
	 */
	byte[] pendingData;
	
	/**
	 * When 1, every bound sheet and every finished batch has its full equipment applied again. A
	 * positive value with extraValue -1 also clears the body when a slot-8 batch arrives.
	 */
	byte loadMode;
	
	byte extraFlag;
	
	/** 名字颜色 */
	int colorValue;
	
	/** 地图标记状态 */
	byte state;
	
	/**
	 * Frame of the fallen animation (stepIndex 8). It wraps at frameCounts[8].
	 */
	byte idleCounter;

	
	/**
	 * 构造角色精灵，初始化角色基本数据并发起资源加载请求
	 *
	 * @param game       游戏对象
	 * @param name       角色名称
	 * @param uid        角色UID
	 * @param level      角色在玩家列表中的ID
	 * @param levelId    等级标签图片ID
	 * @param nameId     称号标签图片ID
	 * @param label      称号文字
	 * @param nameProp   称号文字与图片的间距
	 * @param moveSpeed  类型4的装备ID
	 * @param extraCode  类型8的装备ID
	 * @param extraValue 类型5的装备ID
	 * @param headId     角色形象ID
	 * @param halfSpan   附加值
	 * @param originX    初始列坐标
	 * @param originY    初始行坐标
	 * @param ownerType  角色形象类别
	 * @param slotMode   形象模式
	 * @param rowIndex   初始方向
	 * @param kindCode   角色身份标识
	 * @param startA     附加值A
	 * @param startB     附加值B
	 * @param startC     附加值C
	 * @param flags      非0时以倒地动作出现
	 * @param loadMode   装备加载模式
	 * @param extraFlag  附加标志
	 * @param statusIdx  名字颜色索引
	 * @param isVip      是否暂时隐藏
	 * @param petFlags   待加载的效果数据
	 */
	public PlayerSprite(Engine game, String name, long uid, int level, short levelId, short nameId, 
	                   String label, byte nameProp, short moveSpeed, short extraCode, short extraValue,
	                   short headId, short halfSpan, short originX, short originY, byte ownerType, byte slotMode,
	                   byte rowIndex, byte kindCode, short startA, short startB, short startC, byte flags,
	                   byte loadMode, byte extraFlag, byte statusIdx, boolean isVip, byte[] petFlags) {
		
		// 初始化字段
		this.owner = game;
		// While isLocked is true, draw and drawContent render nothing. The timer clears it after
		// flashDuration.
		isLocked = isVip;
		this.level = level;
		this.nameId = nameId;
		this.levelId = levelId;
		nameText = label;
		// Converts the signed byte to 0..255 in the same way as setName.
		nameSpacing = (short)(nameProp<0 ? nameProp+256 : nameProp);
		listenerArg = 0;
		phase = 0;
		this.uid = uid;
		this.startB = startB;
		this.startA = startA;
		this.startC = startC;
		moveState = 0;
		hasRedirect = false;
		isTargeting = false;
		this.originX = originX;
		this.originY = originY;
		// The target begins equal to the origin, so the first comparison of a step sees no pending
		// move.
		targetX = this.originX;
		targetY = this.originY;
		this.halfSpan = halfSpan;
		typeFlag = 0;
		this.moveSpeed = moveSpeed;
		this.extraCode = extraCode;
		this.extraValue = extraValue;
		this.kindCode = kindCode;
		gameState = GameScene.mapRenderer;
		this.label = name.trim();
		this.rowIndex = rowIndex;
		releaseFlag = 0;
		mode = 0;
		type = 0;
		// pathData has to exist before bindSprite runs, because bindSprite passes it to
		// Engine.attachEffects.
		pathData = new TimedEffect();
		this.slotMode = slotMode;
		isActive = true;
		isVisible = true;
		moving = false;
		
		// 设置初始动画状态
		if (flags == 0) {
			idleFrame = 0;
			stepIndex = 0;
		} else {
			// A nonzero flags starts the actor fallen: stepIndex 8 together with mode 1 makes draw
			// use cells[8], and the timer skips all animation.
			idleCounter = 0;
			stepIndex = 8;
			mode = 1;
		}
		
		this.ownerType = ownerType;
		// kindCode must be a valid index into Player.tagNames.
		kindName = Player.tagNames[this.kindCode];
		this.pendingData = petFlags;
		this.loadMode = loadMode;
		
		// bindSprite has to come first: it fills cells, schedules drawableObj and creates
		// frameAnimator. applyBatchSequential does nothing while cells is null.
		if (ownerType == 2) {
			bindSprite(game.loadA);
		} else {
			bindSprite(game.loadB);
		}
		
		if (ownerType == 2) {
			applyBatchSequential(Player.defaultBodyB);
		} else {
			applyBatchSequential(Player.defaultBodyA);
		}
		
		// Two specific head IDs skip setHead, which leaves the default sheet bound.
		if (headId != 5053 && headId != 5054) {
			setHead(headId, slotMode);
		}
		
		// Stored here as well because setHead, which also sets it, is skipped for the two excluded
		// head IDs.
		this.slotMode = slotMode;
		
		// Each positive ID starts an asynchronous equipment load. The result comes back as event
		// -22 and is matched by resourceId.
		if (this.moveSpeed > 0) {
			requestItem(this.moveSpeed, (byte)4);
		}
		
		if (this.extraCode > 0) {
			requestItem(this.extraCode, (byte)8);
		}
		
		if (this.extraValue > 0) {
			requestItem(this.extraValue, (byte)5);
		}
		
		this.extraFlag = extraFlag;
		// statusIdx must be a valid index into GameConstants.statusColors.
		colorValue = GameConstants.statusColors[statusIdx];
		
		// 在小地图的玩家表中查找该角色并标记为在场
		boolean foundRecord = false;
		// Looks up this actor's row in the mini-map table by level, the player-list ID. Setting
		// its level to 0 marks the actor present and refreshes that row's icon.
		GameTable miniMap = gameState.player.gameTable;

		for (int i = 0; i < miniMap.depth; i++) {
			if (miniMap.stacks[i].value == level) {
				miniMap.stacks[i].level = 0;
				
				miniMap.controller.updateRowIcon(i + 1,  true);
				miniMap.setFaceDown(false);
				foundRecord = true;
				break;
			}
		}
		
		// A row found in the table gets marker state 3. Otherwise onSuccess picks the state from
		// kindCode.
		if (foundRecord) {
			state = 3;
		} else {
			onSuccess();
		}
		// Marks the scene loader dirty so the map markers are redrawn.
		gameState.sceneLoader.dirty = true;
		
		// Runs last because both calls measure against graphicsDef from bindSprite, and setLevel
		// builds on the labelBaseY that setName sets.
		setName(this.nameId, nameSpacing, this.nameText);
		setLevel(this.levelId);
	}
	
	/** 根据身份标识设置地图标记状态 */
	public final void onSuccess() {
		
		// Own kind gives state 1, friendly kinds 7 and others 6. draw passes the state to
		// sceneLoader.drawSprite.
		if (kindCode == gameState.ownKind) {
			state = 1;
		} else if(Player.isFriendly(kindCode)){
			state = 7;
		}else {
			state = 6;
		}
	}
	
	/**
	 * 加入一步路径（PacketDispatcher.ACTOR_MOVE）：走到格子 (x, y)
	 * @param delay 这一格已用去的毫秒
	 */
	final void enqueueStep(short x, short y, short delay) {
		// The node's fields carry the step: left is the column, top the row and depth the ms
		// already used.
		Node2 node = new Node2();
		node.left = x;
		node.top = y;
		node.depth = delay;
		// Uses the same lock as pollPath and the timer's recheck of moving, so the queue and
		// moving change together.
		synchronized (this) {
			if (pathTail == null) {
				pathHead = pathTail = node;
			} else {
				pathTail.next = node;
				pathTail = node;
			}
			queueSize++;
			// 空闲时下一次定时即起步
			if (!moving) {
				// Only an idle actor is woken. The 20 ms interval makes the next timer tick come
				// soon, while an actor already walking picks the node up at the end of its tile.
				moving = true;
				drawableObj.interval = 20;
			}
		}
	}

	/**
	 * 从路径队列中弹出一个节点
	 * @return 队列头节点；队列为空返回null
	 */
	private Node2 pollPath() {
		Node2 node = null;
		synchronized (this) {
			if (pathHead != null) {
				node = pathHead;
				pathHead = node.next;
				// Clearing the tail once the queue is empty lets enqueueStep start again from the
				// head.
				if (pathHead == null) {
					pathTail = null;
				}
				queueSize--;
			}
		}
		return node;
	}

	/**
	 * 绘制角色精灵
	 * @param canvas Android画布对象
	 * @param paint  画笔对象
	 * @param layer  绘制图层，1 时先更新屏幕坐标
	 * @return 总是返回 true
	 */
	@Override
	public final boolean draw(Canvas canvas, Paint paint, int layer) {
		// A hidden or released actor draws nothing but still returns true.
		if (isLocked || releaseFlag == 1) {
			return true;
		}
		
		// Only layer 1 recomputes screen positions; other layers reuse them. startY holds the
		// pixel X and startX the pixel Y, so offsetX comes from startY.
		if (layer == 1) {
			// 计算屏幕坐标
			offsetX = (short)(startY - owner.cameraX);
			offsetY = (short)(startX - owner.cameraY);
			
			frameAnimator.startY = (short)(offsetX + frameAnimator.posX);
			frameAnimator.startX = (short)(offsetY + frameAnimator.posY);
			
			if (anchorSprite != null) {
				anchorX = (short)(offsetX + anchorDx);
				anchorY = (short)(offsetY + anchorDy);
			}
		}
		
		// 按所在格子选取画笔
		final Paint tilePaint = Player.paintColors[Player.colorMap[originX][originY]];
		
		frameAnimator.draw(canvas, tilePaint, layer);
		
		// mode 1 forces the fallen frames whatever stepIndex holds.
		if (mode != 1) {
			// 根据动作和方向选择帧
			switch (stepIndex) {
				// stepIndex picks the action set and rowIndex the direction. The last index is the
				// frame: idleFrame for idle, stepPhase for walking, frameN for actions and
				// idleCounter for fallen.
				case 0:
					TileMap.drawCells(offsetX, offsetY, cells[0][rowIndex][idleFrame], canvas, tilePaint);
					break;
					
				case 1:
					TileMap.drawCells(offsetX, offsetY, cells[1][rowIndex][stepPhase], canvas, tilePaint);
					break;
					
				case 2:
					TileMap.drawCells(offsetX, offsetY, cells[2][rowIndex][frame2Index], canvas, tilePaint);
					if (hasExtra != 0 && frame2Index > 2) {
						TileMap.drawCells(anchorX, anchorY, altCells[rowIndex][frame2Index - 2], canvas, tilePaint);
					}
					break;
					
				case 3:
					TileMap.drawCells(offsetX, offsetY, cells[3][rowIndex][frame3Index], canvas, tilePaint);
					if (hasExtra != 0 && frame3Index > 2) {
						TileMap.drawCells(anchorX, anchorY, altCells[rowIndex][frame3Index - 2], canvas, tilePaint);
					}
					break;
					
				case 4:
					TileMap.drawCells(offsetX, offsetY, cells[4][rowIndex][frame4Index], canvas, tilePaint);
					if (hasExtra != 0 && frame4Index > 2) {
						TileMap.drawCells(anchorX, anchorY, altCells[rowIndex][frame4Index - 2], canvas, tilePaint);
					}
					break;
					
				case 5:
					TileMap.drawCells(offsetX, offsetY, cells[5][rowIndex][frame5Index], canvas, tilePaint);
					if (hasExtra != 0 && frame5Index > 2) {
						TileMap.drawCells(anchorX, anchorY, altCells[rowIndex][frame5Index - 2], canvas, tilePaint);
					}
					break;
					
				case 6:
					TileMap.drawCells(offsetX, offsetY, cells[6][rowIndex][frame6Index], canvas, tilePaint);
					if (hasExtra != 0 && frame6Index > 2) {
						TileMap.drawCells(anchorX, anchorY, altCells[rowIndex][frame6Index - 2], canvas, tilePaint);
					}
					break;
					
				case 7:
					TileMap.drawCells(offsetX, offsetY, cells[7][rowIndex][frame7Index], canvas, tilePaint);
					// Action 7 tests bit 1 of typeFlag instead of hasExtra before it draws the
					// overlay.
					if ((typeFlag & 1) > 0 && frame7Index > 2) {
						TileMap.drawCells(anchorX, anchorY, altCells[rowIndex][frame7Index - 2], canvas, tilePaint);
					}
					break;
					
				case 8:
					TileMap.drawCells(offsetX, offsetY, cells[8][rowIndex][idleCounter], canvas, tilePaint);
					break;
			}
		} else {
			TileMap.drawCells(offsetX, offsetY, cells[8][rowIndex][idleCounter], canvas, tilePaint);
		}
		
		// 绘制附加元素，同时移除已释放的节点
		Element node3 = null;
		Element node = this.parent;
		
		while (node != null) {
			if (node.releaseFlag == 1) {
				if (node3 == null) {
					this.parent = node.prev;
				} else {
					node3.prev = node.prev;
				}
				node = node.prev;
			} else {
				node.draw(canvas, tilePaint, 0);
				node3 = node;
				node = node.prev;
			}
		}
		
		// Attached effects are drawn after the sprite and its elements, so they appear on top.
		Engine.drawEffects(canvas, tilePaint, pathData, rowIndex);
		
		// 添加地图标记
		gameState.sceneLoader.drawSprite(state, startY, startX);
		
		return true;
	}

	/**
	 * 绘制名字、身份和称号/等级标签
	 *
	 * @param canvas 画布
	 * @param paint  画笔
	 */
	@Override
	protected final void drawContent(Canvas canvas, Paint paint) {
		if (isLocked || !isActive || !isVisible) {
			return;
		}
		
		// Text baseline: the top of the sprite, plus the text offset from the hit box of the
		// current action and direction, minus the font ascent.
		int y = offsetY + 1 + hitBoxes[stepIndex][rowIndex].textOffset - Engine.fontAscent;
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFFFF00FF);
		
		// 绘制身份文字
		canvas.drawText(kindName, offsetX + labelX - Player.tagOffset, y, paint);
		
		// 绘制主名字
		paint.setColor(0xFF000000);  // 阴影
		// A black copy shifted one pixel left and the coloured copy one pixel up together give a
		// shadow.
		canvas.drawText(label, offsetX + labelX - 1, y, paint);
		
		paint.setColor(colorValue);  // 主色调
		canvas.drawText(label, offsetX + labelX, y - 1, paint);
		
		// 绘制称号
		if (labelHeight != 0) {
			if (secondNameX > 0) {
				paint.setColor(0xFFECDB18);
				canvas.drawText(nameText, offsetX + secondNameX, 
				               y - labelHeight, paint);
			}
			
			final TileMap nameSprite = this.nameSprite;
			if (nameSprite != null) {
				nameSprite.drawFrame(offsetX + nameX, y - labelBaseY, 
				            (byte)0, (byte)0, nameFrame, canvas);
			}
		}
		
		// 绘制等级标签
		final TileMap levelSprite = this.levelSprite;
		// The level image is drawn whether or not a title exists.
		if (levelSprite != null) {
			levelSprite.drawFrame(offsetX + levelX, y - levelBaseY, 
			             (byte)0, (byte)0, levelFrame, canvas);
		}
	}

	/**
	 * 设置称号，必要时异步加载称号图片
	 * @param nameId   称号图片ID（0表示无图片）
	 * @param nameType 文字与图片的间距
	 * @param label    称号文字
	 */
	public final void setName(short nameId, short nameType, String label) {
		
		// Stores the spacing as unsigned, so -1 becomes 255.
		nameSpacing = (short)(nameType < 0 ? nameType + 256 : nameType);
		
		this.nameId = nameId;
		// Bit 0 of flags marks a title image. Any nonzero flags makes the timer animate the
		// labels.
		if (nameId > 0) {
			flags |= 0x01;
		} else {
			flags &= 0xFE;
		}
		
		nameText = label;
		
		// With neither image nor text, the title is cleared. labelBaseY then becomes -fontAscent
		// so that a level label moves down by one line.
		if (this.nameId <= 0 && nameText.length() <= 0) {
			// 无称号，清除资源
			labelHeight = 0;
			labelBaseY = (short)-Engine.fontAscent;
			nameX = -1;
			secondNameX = -1;
			
			if (nameBatchPacket != null) {
				ObjLoader.cache.releaseGl(nameBatchPacket);
				nameBatchPacket = null;
				nameSprite = null;
			}
		} else {
			labelHeight = (short)Engine.lineHeight;
			labelBaseY = (short)(labelHeight - Engine.fontAscent);
			short lastNameX = nameX;
			
			if (nameText.length() > 0) {
					// Centres the title text plus spacing on the sprite width. For example, width
					// 60, text 30 and spacing 10 give nameX 10 and secondNameX 20.
					nameX = (short)((graphicsDef.width - 
					       (Engine.textPaint.measureText(nameText) + nameSpacing)) / 2.0f) ;
					secondNameX = (short)(nameX + nameSpacing);
			} else {
				nameX = -1;
				secondNameX = -1;
			}
			
			// If the loaded image already has this ID, the old nameX is kept and the method
			// returns before levelBaseY is recomputed.
			if (nameBatchPacket != null) {
				// 同一称号图片已存在，不重复加载
				if (nameBatchPacket.lastUsed == this.nameId) {
					nameX = lastNameX;
					return;
				}
				ObjLoader.cache.releaseGl(nameBatchPacket);
				nameBatchPacket = null;
				nameSprite = null;
			}
			
			if (this.nameId > 0) {
				// The callback event -21 with subtype 0x65 sends the result to the title branch of
				// onEvent.
				Engine.requestResource(this.nameId, (byte)1, -21, this, (short)0x65, (byte)0, (byte)3);
			}
		}
		// 有等级标签时，等级标签放在称号之上
		if (levelBaseY != 0) {
			levelBaseY = (short)(labelBaseY + Engine.lineHeight);
		}
	}

	/**
	 * 设置等级标签，必要时异步加载等级图片
	 * @param levelId 等级标签ID（0表示无等级标签）
	 */
	public final void setLevel(short levelId) {
		
		this.levelId = levelId;
		// Bit 1 of flags marks a level image, which keeps the timer animating the labels.
		if (levelId > 0) {
			flags |= 0x02;
		} else {
			flags &= 0xFD;
		}
		
		if (this.levelId > 0) {
			// The level image sits one line above the title base.
			levelBaseY = (short)(labelBaseY + Engine.lineHeight);
			
			if (levelPacket != null) {
				// 同一等级标签已存在，不重复加载
				if (levelPacket.lastUsed == this.levelId) {
					return;
				}
				ObjLoader.cache.releaseGl(levelPacket);
				levelPacket = null;
				levelSprite = null;
			}
			
			// 异步加载等级图片
			Engine.requestResource(this.levelId, (byte)1, -21, this, (short)0x66, (byte)0, (byte)3);
		} else {
			// A level base of 0 tells setName there is no level label to move.
			levelBaseY = 0;
			
			if (levelPacket != null) {
				ObjLoader.cache.releaseGl(levelPacket);
				levelPacket = null;
				levelSprite = null;
			}
		}
	}

	/**
	 * 立即结束移动：清空路径队列，直接移动到最后一个节点
	 */
	final void finishMove() {
		// An actor that is not moving is left as it is.
		if (!moving) {
			return;
		}
		
		Node2 preNode = null;
		// Empties the queue and keeps only the last node, which is the final destination.
		Node2 newHeadNode = pollPath();
		while (newHeadNode != null) {
			preNode = newHeadNode;
			newHeadNode = pollPath();
		}
		
		moving = false;
		if (preNode != null) {
			// The lines after moveActor read originX and originY as the new tile. Target and pixel
			// position snap to it exactly: tile 5 with tileWidth 32 and centerX 16 gives 144.
			owner.moveActor(uid, originX, originY, preNode.left, preNode.top);
			targetX = originX;
			targetY = originY;
			
			startY = (short)(originX * Player.tileWidth - graphicsDef.centerX);
			startX = (short)(originY * Player.tileHeight - graphicsDef.centerY);
		}
		
		// 设置空闲状态
		idleFrame = 0;
		stepIndex = 0;
		
		// Goes back to the idle frame rate from any walking step delay.
		drawableObj.interval = frameDelay;
	}

	/**
	 * 处理精灵事件
	 *
	 * @param action    参数1
	 * @param action2   参数2
	 * @param eventType 事件类型
	 * @param e1        参数3
	 * @param e2        事件数据
	 */
	@Override
	protected final void onEvent(int action, int action2, int eventType, int e1, Object e2) {
		// The label lets the inner switches of the -22 case leave the whole event at once,
		// skipping invalidate and the loadMode re-apply.
		events:
		switch (eventType) {
			// Ticker tick. Released actors and actors in fallen mode skip all animation.
			case -9: // 定时器事件
				if (releaseFlag == 1 || mode == 1) {
					break;
				}
				
				final long now = System.currentTimeMillis();
				// 更新称号和等级标签的动画帧
				if (flags != 0 && now - nameLastUsed >= 250L) {
					nameLastUsed = now;
					
					if (nameSprite != null) {
						if (nameSprite.tileIds[0] > nameFrame + 1) {
							nameFrame++;
						} else {
							nameFrame = 0;
						}
					}
					
					if (levelSprite != null) {
						if (levelSprite.tileIds[0] > levelFrame + 1) {
							levelFrame++;
						} else {
							levelFrame = 0;
						}
					}
				}
				
				// 隐藏时间结束
				if (isLocked && now - flashStart >= flashDuration) {
					isLocked = false;
				}
				
				// 倒下 400 毫秒后切换到倒地动作
				if (iconTimer > 0L && now - iconTimer >= 400L) {
					stepIndex = 8;
					idleCounter = 0;
					drawableObj.interval = frameDelay;
					owner.invalidate();
					iconTimer = 0L;
					break;
				}
				
				if (moving) {
					// Any nonzero stepIndex counts as a walk in progress. Idle actors go on below
					// to pop their first node.
					if (stepIndex != 0) {
						// The step that completes the current tile.
						if (phaseCounter + 1 >= halfSize) {
							// 走完一格
							if (dirX > 0) {
								targetX += tileStep;
							} else if (dirX < 0) {
								targetX -= tileStep;
							}
							if (dirY > 0) {
								targetY += tileStep;
							} else if (dirY < 0) {
								targetY -= tileStep;
							}
							
							final Node2 path1 = pollPath();
							
							// 路径已走完，回到空闲状态
							if (path1 == null) {
								idleFrame = 0;
								stepIndex = 0;
								drawableObj.interval = frameDelay;
								startY = (short)(originX * Player.tileWidth - graphicsDef.centerX);
								startX = (short)(originY * Player.tileHeight - graphicsDef.centerY);
								offsetX = (short)(startY - owner.cameraX);
								offsetY = (short)(startX - owner.cameraY);
								frameAnimator.startY = (short)(offsetX + frameAnimator.posX);
								frameAnimator.startX = (short)(offsetY + frameAnimator.posY);
								
								if (anchorSprite != null) {
									anchorX = (short)(offsetX + anchorDx);
									anchorY = (short)(offsetY + anchorDy);
								}
								
								owner.invalidate();
								moveState = 0;
								synchronized (this) {
									// Checked again under the lock: enqueueStep does not restart
									// an actor whose moving is still true, so a node added
									// meanwhile has to keep it true here.
									moving = pathHead != null;
								}
								break;
							}
							
							dirX = 0;
							dirY = 0;
							halfSize = stepsPerTile;
							// Spreads the ms left in the step's 400 ms over the tile's steps;
							// depth 100 and stepsPerTile 4 give 75 ms.
							stepDelay = (short)((400 - path1.depth) / stepsPerTile);
							// 队列越长走得越快，最少 20 毫秒
							if (queueSize > 1) {
								stepDelay -= stepDelay * (queueSize * 10) * queueSize / 100;
								if (stepDelay < 20) {
									stepDelay = 20;
								}
							}
							// Keeps the tile being left so the direction can be found after
							// moveActor changes originX and originY.
							targetX = originX;
							targetY = originY;
							owner.moveActor(uid, originX, originY, path1.left, path1.top);
							
							// Compares the old tile with the new; a move from column 5 to 6 gives
							// targetX < originX and so dirX = 1.
							if (targetY > originY) {
								dirY = -1;
							} else if (targetY < originY) {
								dirY = 1;
							}
							
							if (targetX > originX) {
								dirX = -1;
							} else if (targetX < originX) {
								dirX = 1;
							} else {
								// Purely vertical tiles use halfSteps, so halfSize becomes the
								// number of ticks for this tile.
								halfSize = halfSteps;
							}
							
							idleFrame = 0;
							// rowIndex picks the direction row of every frame set drawn
							// afterwards.
							rowIndex = Player.directionFor(dirX, dirY);
							drawableObj.interval = stepDelay;
							phaseCounter = 0;
							phaseCounterB = false;
							
							// 起步相位
							switch (moveState) {
								case 0:
									stepPhase = 0;
									moveState = 1;
									break;
									
								case 1:
									stepPhase = (byte)(halfSize / 2);
									moveState = 2;
									break;
									
								case 2:
									stepPhase = halfSize;
									moveState = 3;
									break;
									
								case 3:
									stepPhase = (byte)(halfSize + halfSize / 2);
									moveState = 0;
									break;
							}
							
							// The first pixel step of the tile is applied on the same tick.
							if (dirX > 0) {
								startY += stepsX[stepPhase];
							} else if (dirX < 0) {
								startY -= stepsX[stepPhase];
							}
							
							// 纵向移动时步长加倍
							if (dirX == 0) {
								if (dirY > 0) {
									startX += stepsY[stepPhase] + stepsY[stepPhase];
								} else if (dirY < 0) {
									startX -= stepsY[stepPhase] + stepsY[stepPhase];
								}
							} else {
								if (dirY > 0) {
									startX += stepsY[stepPhase];
								} else if (dirY < 0) {
									startX -= stepsY[stepPhase];
								}
							}
							
							offsetX = (short)(startY - owner.cameraX);
							offsetY = (short)(startX - owner.cameraY);
							frameAnimator.startY = (short)(offsetX + frameAnimator.posX);
							frameAnimator.startX = (short)(offsetY + frameAnimator.posY);
							
							if (anchorSprite != null) {
								anchorX = (short)(offsetX + anchorDx);
								anchorY = (short)(offsetY + anchorDy);
							}
							stepIndex = 1;
						} else {
							// phaseCounter counts ticks up to halfSize - 1. phaseCounterB toggles,
							// so stepPhase moves on only every second tick.
							stepIndex = 1;
							phaseCounter++;
							// 每两步换一帧
							if(phaseCounterB){
								phaseCounterB = false;
								stepPhase++;
							}else{
								phaseCounterB = true;
							}
							
							if (dirX > 0) {
								startY += stepsX[stepPhase];
							} else if (dirX < 0) {
								startY -= stepsX[stepPhase];
							}
							
							if (dirX == 0) {
								if (dirY > 0) {
									startX += stepsY[stepPhase] + stepsY[stepPhase];
								} else if (dirY < 0) {
									startX -= stepsY[stepPhase] + stepsY[stepPhase];
								}
							} else {
								if (dirY > 0) {
									startX += stepsY[stepPhase];
								} else if (dirY < 0) {
									startX -= stepsY[stepPhase];
								}
							}
							
							offsetX = (short)(startY - owner.cameraX);
							offsetY = (short)(startX - owner.cameraY);
							frameAnimator.startY = (short)(offsetX + frameAnimator.posX);
							frameAnimator.startX = (short)(offsetY + frameAnimator.posY);
							
							if (anchorSprite != null) {
								anchorX = (short)(offsetX + anchorDx);
								anchorY = (short)(offsetY + anchorDy);
							}
						}
						
						owner.invalidate();
						break;
					}
					
					// 从空闲状态开始移动
					final Node2 path1 = pollPath();
					
					// The queue emptied between ticks, so moving is checked again under the lock.
					if (path1 == null) {
						synchronized (this) {
							moving = pathHead != null;
						}
						break;
					}
					
					stepDelay = (short)((400 - path1.depth) / stepsPerTile);
					targetX = originX;
					targetY = originY;
					owner.moveActor(uid, originX, originY, path1.left, path1.top);
					
					// 位置没有变化，直接定位
					if (targetX == originX && targetY == originY) {
						startY = (short)(originX * Player.tileWidth - graphicsDef.centerX);
						startX = (short)(originY * Player.tileHeight - graphicsDef.centerY);
						
						stepIndex = 0;
						
						labelX = (short)((graphicsDef.width - Engine.textPaint.measureText(label)) / 2.0f);
						
						offsetX = (short)(startY - owner.cameraX);
						offsetY = (short)(startX - owner.cameraY);
						
						frameAnimator.startY = (short)(offsetX + frameAnimator.posX);
						frameAnimator.startX = (short)(offsetY + frameAnimator.posY);
						
						if (anchorSprite != null) {
							anchorX = (short)(offsetX + anchorDx);
							anchorY = (short)(offsetY + anchorDy);
						}
						
						owner.invalidate();
						moveState = 0;
						break;
					}
					
					this.dirX = 0;
					this.dirY = 0;
					halfSize = this.stepsPerTile;
					
					if (targetY > originY) {
						dirY = -1;
					} else if (targetY < originY) {
						dirY = 1;
					}
					
					if (targetX > originX) {
						dirX = -1;
					} else if (targetX < originX) {
						dirX = 1;
					} else {
						halfSize = halfSteps;
					}
					
					idleFrame = 0;
					
					rowIndex = Player.directionFor(dirX, dirY);
					
					// Restarting startTime makes the first step interval count from now.
					drawableObj.startTime = System.currentTimeMillis();
					drawableObj.interval = stepDelay;
					
					phaseCounter = 0;
					phaseCounterB = false;
					
					// 起步相位
					switch (moveState) {
						case 0:
							stepPhase = 0;
							moveState = 1;
							break;
							
						case 1:
							stepPhase = (byte)(halfSize / 2);
							moveState = 2;
							break;
							
						case 2:
							stepPhase = halfSize;
							moveState = 3;
							break;
							
						case 3:
							stepPhase = (byte)(halfSize + halfSize / 2);
							moveState = 0;
							break;
					}
					
					if (dirX > 0) {
						startY += stepsX[stepPhase];
					} else if (dirX < 0) {
						startY -= stepsX[stepPhase];
					}
					
					if (dirX == 0) {
						if (dirY > 0) {
							startX += stepsY[stepPhase] + stepsY[stepPhase];
						} else if (dirY < 0) {
							startX -= stepsY[stepPhase] + stepsY[stepPhase];
						}
					} else {
						if (dirY > 0) {
							startX += stepsY[stepPhase];
						} else if (dirY < 0) {
							startX -= stepsY[stepPhase];
						}
					}
					
					offsetX = (short)(startY - owner.cameraX);
					offsetY = (short)(startX - owner.cameraY);
					
					stepIndex = 1;
					frameAnimator.startY = (short)(offsetX + frameAnimator.posX);
					frameAnimator.startX = (short)(offsetY + frameAnimator.posY);
					
					if (anchorSprite != null) {
						anchorX = (short)(offsetX + anchorDx);
						anchorY = (short)(offsetY + anchorDy);
					}
					
					owner.invalidate();
				}
				
				// Frames advance even on ticks where walking code has already run.
				if(isActive){
				// 推进当前动作的帧
				switch (stepIndex) {
					case 0: // 空闲动作
						
						// A random pause has ended, so the normal idle rate comes back.
						if (hasRedirect) {
							drawableObj.interval = frameDelay;
							hasRedirect = false;
						}
						
						// One idle loop has graphicsDef.tileIds[0] frames. graphicsDef.offsetX of
						// -1 turns the random pause off; otherwise offsetX and offsetY are passed
						// as bounds to randomDelay.
						if (idleFrame + 1 >= graphicsDef.tileIds[0]) {
							idleFrame = 0;
							
							// 一轮结束后随机停顿
								if (graphicsDef.offsetX != -1) {
									drawableObj.interval = owner.randomDelay((int)graphicsDef.offsetX, (int)graphicsDef.offsetY);
									hasRedirect = true;
								}
						} else {
							idleFrame++;
						}
						
						owner.invalidate();
						break;
						
					case 2:
						// After the last frame, pauseTicks counts 1 up to 6 while frame 0 shows,
						// then the actor returns to idle.
						if (pauseTicks > 0) {
							pauseTicks++;
							if (pauseTicks > 5) {
								idleFrame = 0;
								stepIndex = 0;
							}
						} else {
							
							// On the last frame: reset to 0, start the pause, restore the idle
							// rate and signal linkedSprite.
							if (frame2Index + 1 >= frameCounts[2]) {
								pauseTicks = 1;
								frame2Index = 0;
								hasExtra = 0;
								drawableObj.interval = frameDelay;
								
								if (typeFlag == 0 && linkedSprite != null) {
									linkedSprite.actionDone = 1;
								}
							} else {
								frame2Index++;
							}
							
							owner.invalidate();
						}
						break;
						
					case 3:
						if (pauseTicks > 0) {
							pauseTicks++;
							if (pauseTicks > 5) {
								idleFrame = 0;
								stepIndex = 0;
							}
						} else {
							
							if (frame3Index + 1 >= frameCounts[3]) {
								pauseTicks = 1;
								hasExtra = 0;
								frame3Index = 0;
								drawableObj.interval = frameDelay;
								
								if (typeFlag == 0 && linkedSprite != null) {
									linkedSprite.actionDone = 1;
								}
							} else {
								frame3Index++;
							}
							
							owner.invalidate();
						}
						break;
						
					case 4:
						if (pauseTicks > 0) {
							pauseTicks++;
							if (pauseTicks > 5) {
								idleFrame = 0;
								stepIndex = 0;
							}
						} else {
							
							if (frame4Index + 1 >= frameCounts[4]) {
								pauseTicks = 1;
								frame4Index = 0;
								hasExtra = 0;
								drawableObj.interval = frameDelay;
								
								if (typeFlag == 0 && linkedSprite != null) {
									linkedSprite.actionDone = 1;
								}
							} else {
								frame4Index++;
							}
							
							owner.invalidate();
						}
						break;
						
					case 5:
						if (pauseTicks > 0) {
							pauseTicks++;
							if (pauseTicks > 5) {
								idleFrame = 0;
								stepIndex = 0;
							}
						} else {
							
							if (frame5Index + 1 >= frameCounts[5]) {
								pauseTicks = 1;
								frame5Index = 0;
								hasExtra = 0;
								drawableObj.interval = frameDelay;
								
								if (typeFlag == 0 && linkedSprite != null) {
									linkedSprite.actionDone = 1;
								}
							} else {
								frame5Index++;
							}
							
							owner.invalidate();
						}
						break;
						
					case 6:
						if (pauseTicks > 0) {
							pauseTicks++;
							if (pauseTicks > 5) {
								idleFrame = 0;
								stepIndex = 0;
							}
						} else {
							
							if (frame6Index + 1 >= frameCounts[6]) {
								pauseTicks = 1;
								frame6Index = 0;
								hasExtra = 0;
								drawableObj.interval = frameDelay;
								
								if (typeFlag == 0 && linkedSprite != null) {
									linkedSprite.actionDone = 1;
								}
							} else {
								frame6Index++;
							}
							
							owner.invalidate();
						}
						break;
						
					// Action 7 leaves hasExtra as it is because its overlay depends on typeFlag.
					case 7:
						if (pauseTicks > 0) {
							pauseTicks++;
							if (pauseTicks > 5) {
								idleFrame = 0;
								stepIndex = 0;
							}
						} else {
							
							if (frame7Index + 1 >= frameCounts[7]) {
								pauseTicks = 1;
								frame7Index = 0;
								drawableObj.interval = frameDelay;
								
								if (typeFlag == 0 && linkedSprite != null) {
									linkedSprite.actionDone = 1;
								}
							} else {
								frame7Index++;
							}
							
							owner.invalidate();
						}
						break;
						
					case 8: // 倒地动作循环
						// Loops without end; only a new state set from outside leaves the fallen
						// loop.
						if (idleCounter + 1 >= frameCounts[8]) {
							idleCounter = 0;
						} else {
							idleCounter++;
						}
						
						owner.invalidate();
						break;
				}
				}
				break;
				
			case -22: { // 装备图片包加载完成
				// A released actor hands the arrived packet straight back to the cache.
				final CacheEntry packet = (CacheEntry)e2;
				if (releaseFlag == 1) {
					ObjLoader.cache.releaseGl(packet);
					break;
				}
				final ImageBatchLoader loader = (ImageBatchLoader)packet.value;
				// Loader mode 1 or 2 fills the slot-5 batch, 3 or 4 the slot-8 batch, and any
				// other mode the slot-4 batch.
				switch (loader.mode) {
					case 1:
					case 2:
						// The body packet held so far is released before the new one is checked
						// against bodyRequest.
						if (bodyPacket != null) {
							ObjLoader.cache.releaseFu(bodyPacket);
							bodyPacket = null;
						}
						
						// Only the packet matching the pending request is kept. Any other is
						// released, and break events skips the re-apply.
						if (bodyRequest != null && packet.lastUsed == bodyRequest.resourceId) {
							bodyRequest = null;
							bodyPacket = packet;
							bodyBatch = loader;
							break;
						}
						ObjLoader.cache.releaseGl(packet);
						break events;
						
					case 3:
					case 4:
						if (feetPacket != null) {
							ObjLoader.cache.releaseFu(feetPacket);
							feetPacket = null;
						}
						
						if (feetRequest != null && packet.lastUsed == feetRequest.resourceId) {
							feetRequest = null;
							feetPacket = packet;
							feetBatch = loader;
							
							// With loadMode > 0 and extraValue -1, a slot-8 arrival clears the
							// body and applies only the last frame of the default body.
							if (loadMode > 0 && extraValue == -1) {
								clearEquipment(2);
								
								if (ownerType == 1) {
									applyBatch(Player.defaultBodyA);
									break;
								}
								applyBatch(Player.defaultBodyB);
							}
							break;
						}
						ObjLoader.cache.releaseGl(packet);
						break events;
					
					default:
						if (headPacket != null) {
							ObjLoader.cache.releaseFu(headPacket);
							headPacket = null;
						}
						
						if (headRequest != null && packet.lastUsed == headRequest.resourceId) {
							headRequest = null;
							headPacket = packet;
							headBatch = loader;
							break;
						}
						ObjLoader.cache.releaseGl(packet);
						break events;
				}
				
				// With loadMode 1 the new batch is laid over the cells; otherwise it is only
				// stored until the next bindSprite.
				if (loadMode == 1) {
					applyBatchSequential(loader);
				}
				owner.invalidate();
				break;
			}
			case -102: // 卸下装备并重新加载
				
				// e1 names the slot to strip and reload: 4, 5 or 8.
				switch (e1) {
					case 4:
						if (headBatch != null) {
							// Read before clearEquipment, which sets headBatch to null.
							final short headItemId = headBatch.listenerArg;
							clearEquipment(1);
							requestItem(headItemId, (byte)4);
							headBatch = null;
						}
						break;
						
					case 5:
						if (bodyBatch != null) {
							if (ownerType == 1) {
								applyBatchSequential(Player.defaultBodyA);
							} else {
								applyBatchSequential(Player.defaultBodyB);
							}
							final short bodyItemId = bodyBatch.listenerArg;
							// Set to null before requestItem so its same-item check does not skip
							// the reload.
							bodyBatch = null;
							requestItem(bodyItemId, (byte)5);
						}
						break;
						
					case 8:
						if (feetBatch != null) {
							if (ownerType == 1) {
								applyBatchSequential(Player.defaultWeaponA);
							} else {
								applyBatchSequential(Player.defaultWeaponB);
							}
							final short feetItemId = feetBatch.listenerArg;
							feetBatch = null;
							requestItem(feetItemId, (byte)8);
						}
						break;
				}
				break;
				
			case -101: // 重新加载角色形象
				
				// Acts only while a sheet packet is held. The default sheet is bound again, then
				// the head sheet is requested again unless it is one of the two excluded IDs.
				if (loadPacket != null) {
					ObjLoader.cache.releaseGl(loadPacket);
					loadPacket = null;
					
					if (ownerType == 2) {
						bindSprite(owner.loadA);
					} else {
						bindSprite(owner.loadB);
					}
					
					if (listenerArg != 5053 && listenerArg != 5054) {
						if (popupRequest != null) {
							popupRequest.cancelled = 1;
						}
						popupRequest = Engine.requestResource(listenerArg, (byte)1, -21, this, (short)0, (byte)6, (byte)3);
					}
				}
				
				break;
				
			// Places the actor on tile (action, action2) at once, with no walking.
			case -39: // 直接放到指定格子
				originX = (short)action;
				originY = (short)action2;
				targetX = originX;
				targetY = originY;
				startY = (short)(originX * Player.tileWidth - graphicsDef.centerX);
				startX = (short)(originY * Player.tileHeight - graphicsDef.centerY);
				stepIndex = 0;
				labelX = (short)((graphicsDef.width - Engine.textPaint.measureText(label)) / 2.0f);
				offsetX = (short)(startY - owner.cameraX);
				offsetY = (short)(startX - owner.cameraY);
				frameAnimator.startY = (short)(offsetX + frameAnimator.posX);
				frameAnimator.startX = (short)(offsetY + frameAnimator.posY);
				if (anchorSprite != null) {
					anchorX = (short)(offsetX + anchorDx);
					anchorY = (short)(offsetY + anchorDy);
				}
				owner.invalidate();
				break;
				
			// Puts the element at the front of the prev-linked chain that draw walks.
			case -38:{
				Element newElement = (Element)e2;
				newElement.prev = parent;
				parent = newElement;
				break;
			}
			
			case -37:
				
				if (frameAnimator != null) {
					frameAnimator.reset();
				}
				owner.invalidate();
				break;
				
			// action2 carries the request subtype: 0 for the character sheet, 0x65 for the title
			// and 0x66 for the level image.
			case -21: { // 图片资源加载完成
				
				if (releaseFlag == 1) {
					ObjLoader.cache.releaseGl((CacheEntry)e2);
					break;
				}
				
				switch (action2) {
					case 0: // 角色形象
						// The old sheet is released even when the arrival does not match
						// popupRequest.
						if (loadPacket != null) {
							ObjLoader.cache.releaseGl(loadPacket);
							loadPacket = null;
						}

						if (popupRequest != null &&
								((CacheEntry)e2).lastUsed == popupRequest.resourceId) {
							popupRequest = null;
							
							if (releaseFlag == 1) {
								ObjLoader.cache.releaseGl((CacheEntry)e2);
								return;
							}
							
							loadPacket = (CacheEntry)e2;
							// Rebinding rebuilds the cells and applies the equipment again.
							bindSprite((TileMap)loadPacket.value);
							
						} else {
							ObjLoader.cache.releaseGl((CacheEntry)e2);
						}
						break;
						
					case 0x65: { // 称号图片
						
						if (nameBatchPacket != null) {
							ObjLoader.cache.releaseGl(nameBatchPacket);
						}
						
						nameBatchPacket = (CacheEntry)e2;
						final TileMap nameSprite = (TileMap)nameBatchPacket.value;
						
						// A nameX of -1 means there is no title text, so the image is centred:
						// width 64 and image 24 give 20.
						if (nameX == -1) {
							nameX = (short)((graphicsDef.width - nameSprite.width) / 2);
						}
						
						nameFrame = 0;
						this.nameSprite = nameSprite;
						// Resets the label frame clock so the new image starts at frame 0 for a
						// full 250 ms.
						nameLastUsed = System.currentTimeMillis();
						break;
					}
					case 0x66: { // 等级图片
						
						if (levelPacket != null) {
							ObjLoader.cache.releaseGl(levelPacket);
						} 
						
						levelPacket = (CacheEntry)e2;
						final TileMap levelSprite = (TileMap)levelPacket.value;
						levelX = (short)((graphicsDef.width - levelSprite.width) / 2) ;
						
						levelFrame = 0;
						this.levelSprite = levelSprite;
						nameLastUsed = System.currentTimeMillis();
						break;
					}
				}
				owner.invalidate();
				break;
			}
			
			case 1:
				owner.invalidate();
				break;
		}
	}

	/**
	 * 选中本角色；其他角色被锁定时只给出提示
	 * @return 0
	 */
	@Override
	protected final byte update() {
		// While another live actor is locked, this actor is not selected and the scene loader
		// handles the update.
		if (gameState.lockedActor != null && gameState.lockedActor.releaseFlag != 1 &&
				gameState.lockedActor != this) {
			Engine.sceneLoader.update();
		} else {
			isVisible = true;
			owner.player.setTarget(this, true, (byte)0);
			frameAnimator.update();
		}
		
		return 0;
	}

	@Override
	protected final void reset() {
	}

	/**
	 * 处理点击本角色：施放待用技能或设为目标
	 * @return 0
	 */
	@Override
	protected final int getMaxWidth() {
		if (gameState.lockedActor != null && gameState.lockedActor.releaseFlag != 1 &&
				gameState.lockedActor != this) {
			Engine.sceneLoader.update();
		} else {
			// A pending cursor skill is cast here. A kind 4 skill targets this actor's tile
			// through a Record wrapped in a MapEffect of type 0x0A; others target the actor.
			if (Engine.cursor.target != null) {
				if(Engine.cursor.target.kind == 4){
					// 技能以格子为目标
					Record record = new Record();
					record.x = originX;
					record.y = originY;
					MapEffect evt = new MapEffect(null, record);
					evt.type = 0x0A;
					this.gameState.castSkill(Engine.cursor.target, evt);
				}else{
					this.gameState.castSkill(Engine.cursor.target, this);
				}
			} else if (interactMode != 1 && isTargeting) {
				if  (gameState.selectedUnit != this) {
					owner.player.setTarget(this, true, (byte)0);
					frameAnimator.update();
				}
				
				gameState.pendingAction = true;
			} else {
				gameState.targetSprite = this;
				gameState.selectUnit(this);
				
				if  (gameState.selectedUnit != this) {
					owner.player.setTarget(this, true, (byte)1);
					frameAnimator.update();
				}
				
				gameState.pendingAction = true;
			}
			
			// Any click handled on an unlocked path clears the cursor overlay.
			Engine.cursor.setOverlay((byte)-1, (short)0, (short)0);
		}
		
		return 0;
	}

	@Override
	protected final int getMaxHeight() {
		return 0;
	}

	/**
	 * 绑定角色形象精灵，初始化位置、动画参数并套用装备
	 * @param source 角色形象精灵
	 */
	private void bindSprite(TileMap source) {
		
		// sprite keeps the source sheet, whose cells give the base positions for equipment
		// offsets. The working cells come from source.copy().
		this.sprite = source;
		final TileMap frames = source.copy();
		cells = frames.cells;
		
		startY = (short)(originX * Player.tileWidth - frames.centerX);
		startX = (short)(originY * Player.tileHeight - frames.centerY);
		// frameDelay is zoneA in 50 ms units, so zoneA 3 gives 150 ms.
		frameDelay = (short)(frames.zoneA * 50);
		// The ticker is scheduled only once; later binds change only its interval.
		if (drawableObj == null) {
			drawableObj = GameScene.ticker3.schedule(this, frameDelay);
		}
		drawableObj.interval = frameDelay;
		
		labelX = (short)((frames.width - Engine.textPaint.measureText(label)) / 2.0f);
		offsetX = (short)(startY - owner.cameraX);
		offsetY = (short)(startX - owner.cameraY);
		hitBoxes = frames.anchors;
		
		if (frameAnimator == null) {
			frameAnimator = new FrameAnimator(this, owner, (byte)5, (byte)1);
		}
		// The frame animator receives the new frames through event -4 before graphicsDef is
		// switched.
		frameAnimator.onEvent(0, 0, -4, 0, frames);
		graphicsDef = frames;
		frameAnimator.startY = (short)(offsetX + frameAnimator.posX);
		frameAnimator.startX = (short)(offsetY + frameAnimator.posY);
		
		tileStep = graphicsDef.zoneB;
		stepsX = graphicsDef.startInsets;
		stepsY = graphicsDef.endInsets;
		frameCounts = graphicsDef.tileIds;
		// A walk of 8 frames gives 4 ticks per horizontal tile and 2 per vertical tile.
		stepsPerTile = (byte)(frameCounts[1] / 2);
		halfSteps = (byte)(stepsPerTile / 2);
		
		// An actor bound again in mid-walk keeps its step rate.
		if (stepIndex == 1) {
			drawableObj.interval = stepDelay;
		}
		// With halfSize 0 the next walk tick sees phaseCounter + 1 >= 0 and begins a new tile with
		// the new step tables.
		halfSize = 0;
		
		// 重新套用装备
		if (loadMode == 1) {
			if (bodyBatch != null) {
				applyBatchSequential(bodyBatch);
			} else {
				// Without a slot-5 item, extraValue 0 applies the full default body. -1 applies it
				// fully without a slot-8 batch, or only its last frame with one.
				if (extraValue == 0) {
					if (ownerType == 1) {
						applyBatchSequential(Player.defaultBodyA);
					} else {
						applyBatchSequential(Player.defaultBodyB);
					}
				}
				if (extraValue == -1) {
					if (feetBatch == null) {
						if (ownerType == 1) {
							applyBatchSequential(Player.defaultBodyA);
						} else {
							applyBatchSequential(Player.defaultBodyB);
						}
					} else if (ownerType == 1) {
						applyBatch(Player.defaultBodyA);
					} else {
						applyBatch(Player.defaultBodyB);
					}
				}
			}
			if (feetBatch != null) {
				applyBatchSequential(feetBatch);
			} else if (ownerType == 1) {
				applyBatchSequential(Player.defaultWeaponA);
			} else {
				applyBatchSequential(Player.defaultWeaponB);
			}
			if (headBatch != null) {
				applyBatchSequential(headBatch);
			}
		}
		
		Engine.attachEffects(this, pathData);
		// The pending effects are loaded once, as many items as length / Engine.itemSize.
		if (pendingData != null) {
			Engine.loadEffects(this, pathData, (byte)(pendingData.length / Engine.itemSize), pendingData, 0);
			pendingData = null;
		}
		TileMap.updateTiles(offsetX, offsetY, cells[stepIndex][rowIndex]);
		
		// The attached sprite is offset by the difference between the two anchor points.
		if (anchorSprite != null) {
			anchorDx = (short)(graphicsDef.anchorX - anchorSprite.anchorX);
			anchorDy = (short)(graphicsDef.anchorY - anchorSprite.anchorY);
			anchorX = (short)(offsetX + anchorDx);
			anchorY = (short)(offsetY + anchorDy);
		}
		
		// The first panel is told to refresh when it shows this actor's uid.
		if (gameState.panels[0] != null && gameState.panels[0].ownerId == uid) {
			gameState.panels[0].onEvent(0, type, 1, 0, this);
		}
		
		// 重新计算标签位置
		if (labelHeight != 0) {
			if (nameText.length() > 0) {
				nameX = (short)((graphicsDef.width - (Engine.textPaint.measureText(nameText) + nameSpacing)) / 2.0f);
				secondNameX = (short)(nameX + nameSpacing);
			} else {
				final TileMap nameSprite = this.nameSprite;
				if (nameSprite != null) {
					nameX = (short)((graphicsDef.width - nameSprite.width) / 2);
				}
			}
		}
		final TileMap levelSprite = this.levelSprite;
		if (levelSprite != null) {
			levelX = (short)((graphicsDef.width - levelSprite.width) / 2);
		}
	}
    
	/**
	 * 卸下指定栏位的装备，恢复原始帧
	 * @param knightId 栏位：0=类型8装备，1=类型4装备，2=身体
	 */
	public final void clearEquipment(int knightId) {
		ImageBatchLoader loader;

		// 0 strips slot 8, 1 slot 4 and 2 the body (the default body when none is loaded). Empty
		// slots and other values return at once.
		switch (knightId) {
			case 0:
				if (feetBatch != null) {
					loader = feetBatch;
					break;
				}
				return;
			
			case 1:
				if (headBatch != null) {
					loader = headBatch;
					break;
				}
				return;
				
			case 2:
				loader = bodyBatch == null ? ownerType == 1 ? Player.defaultBodyA : Player.defaultBodyB : bodyBatch;
				break;
			default:
				return;
		}
		
		FrameHeader[] frameHeaders = loader.frameHeaders;
		if (cells != null) {
			int frameArrayIndex;
			int actionFrameIndex;
			int frameIdx;
			for (int i = 0; i < frameHeaders.length; ++i) {
				FrameHeader header = frameHeaders[i];
				// flagB packs the direction row and frame. With 4 frames in this action, flagB 9
				// gives row 2 and frame 1.
				frameArrayIndex  = header.flagB / sprite.tileIds[header.type];
				actionFrameIndex = header.flagB % sprite.tileIds[header.type];

				// flagC is a hint. If it is out of range or points at a cell with a different id,
				// the cell list is searched backwards for id flagE.
				frameIdx = header.flagC;
				// 按ID查找对应的帧块
				if (frameIdx >= cells[header.type][frameArrayIndex][actionFrameIndex].length ||
						cells[header.type][frameArrayIndex][actionFrameIndex][frameIdx].id
								!= header.flagE) {

					for (int di = cells[header.type][frameArrayIndex][actionFrameIndex].length - 1; 
							di >= 0; --di) {
						if (cells[header.type][frameArrayIndex][actionFrameIndex][di].id
								== header.flagE) {
							frameIdx = di;
							break;
						}
					}
				}
			
				Cell resource = cells[header.type][frameArrayIndex][actionFrameIndex][frameIdx];	
				Cell fallback = sprite.cells[header.type][frameArrayIndex][actionFrameIndex][frameIdx];	
				// The cell gets its base position back and a 1×1 blank bitmap, which hides the
				// equipment piece.
				resource.x = fallback.x;
				resource.y = fallback.y;
				resource.srcX = 0;
				resource.srcY = 0;
				resource.width = 1;
				resource.height = 1;
				resource.group = 0;
				resource.setBitmap(ObjLoader.blankBitmap);
			}
			
			// The slot's cache entry is released and the batch reference set to null, but only
			// when cells existed.
			switch (knightId) {
			case 0:
				if (feetPacket != null) {
					ObjLoader.cache.releaseFu(feetPacket);
					feetPacket = null;
				}
				feetBatch = null;
				break;
			case 1:
				if (headPacket != null) {
					ObjLoader.cache.releaseFu(headPacket);
					headPacket = null;
				}
				headBatch = null;
				break;
			case 2:
				if (bodyPacket != null) {
					ObjLoader.cache.releaseFu(bodyPacket);
					bodyPacket = null;
				}
				bodyBatch = null;
				break;
			}
			
			if (gameState.panels[0] != null && gameState.panels[0].ownerId == uid) {
				gameState.panels[0].onEvent(0, type, 1, 0, this);
			}
		}
	}
	
	/** 只套用装备包中最后一个帧块 */
	public final void applyBatch(ImageBatchLoader loader) {
		BitmapSlot[] slots = loader.slots;
		FrameHeader[] frameHeaders = loader.frameHeaders;
		
		if (cells != null) {
			int ai;
			int i1;
			
				// Only the last frame header is applied; its size comes from the full bitmap of
				// the last slot.
				FrameHeader header = frameHeaders[frameHeaders.length - 1];
				ai = header.flagB / sprite.tileIds[header.type];
				i1 = header.flagB % sprite.tileIds[header.type];

				int k = header.flagC;
				if (k >= cells[header.type][ai][i1].length ||
						cells[header.type][ai][i1][k].id != header.flagE) {

					for (int di = cells[header.type][ai][i1].length - 1; di >= 0; --di) {
						if (cells[header.type][ai][i1][di].id == header.flagE) {
							k = di;
							break;
						}
					}
				}
			
				Cell resource = cells[header.type][ai][i1][k];
				Cell fallback = sprite.cells[header.type][ai][i1][k];
				resource.x = (short)(fallback.x + header.shiftX);
				resource.y = (short)(fallback.y + header.shiftY);
				
				resource.srcX = header.srcX;
				resource.srcY = header.srcY;
				resource.width = (short)slots[slots.length - 1].bitmap.getWidth();
				resource.height = (short)slots[slots.length - 1].bitmap.getHeight();
				resource.group = slots[header.slotIndex].offsetX;
				
				resource.setBitmap(slots[header.slotIndex].bitmap);
		}
	}

	/** 依次套用装备包中的所有帧块 */
	private void applyBatchSequential(ImageBatchLoader loader) {
		BitmapSlot[] slots = loader.slots;
		FrameHeader[] frameHeaders = loader.frameHeaders;
		
		if (cells != null) {
			int ai;
			int i1;
			
			// In body batches (mode 1 or 2) the last header is sized from the full bitmap of the
			// last slot; every other header uses its own width and height.
			if (loader.mode == 1 || loader.mode == 2) {
				// 身体类装备的最后一块按整张图片尺寸套用
				int len = frameHeaders.length - 1;
				for (int i = 0; i < len; ++i) {
					FrameHeader header = frameHeaders[i];
					ai = header.flagB / sprite.tileIds[header.type];
					i1 = header.flagB % sprite.tileIds[header.type];
					
					int k = header.flagC;
					if (k >= cells[header.type][ai][i1].length ||
							cells[header.type][ai][i1][k].id != header.flagE) {
						
						for (int di = cells[header.type][ai][i1].length - 1; di >= 0; --di) {
							if (cells[header.type][ai][i1][di].id == header.flagE) {
								k = di;
								break;
							}
						}
					}
					// A header that fails is logged and skipped, so the rest of the batch is still
					// applied.
					try {
					
					Cell resource = cells[header.type][ai][i1][k];
					Cell fallback = sprite.cells[header.type][ai][i1][k];
					resource.x = (short)(fallback.x + header.shiftX);
					resource.y = (short)(fallback.y + header.shiftY);
					
					resource.srcX = header.srcX;
					resource.srcY = header.srcY;
					resource.width = header.width;
					resource.height = header.height;
					resource.group = slots[header.slotIndex].offsetX;
					
					resource.setBitmap(slots[header.slotIndex].bitmap);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				FrameHeader header = frameHeaders[len];
				ai = header.flagB / sprite.tileIds[header.type];
				i1 = header.flagB % sprite.tileIds[header.type];
				
				int k = header.flagC;
				if (k >= cells[header.type][ai][i1].length ||
						cells[header.type][ai][i1][k].id != header.flagE) {
					
					for (int di = cells[header.type][ai][i1].length - 1; di >= 0; --di) {
						if (cells[header.type][ai][i1][di].id == header.flagE) {
							k = di;
							break;
						}
					}
				}
				try {
					
				Cell resource = cells[header.type][ai][i1][k];
				Cell fallback = sprite.cells[header.type][ai][i1][k];
				resource.x = (short)(fallback.x + header.shiftX);
				resource.y = (short)(fallback.y + header.shiftY);
				
				resource.srcX = header.srcX;
				resource.srcY = header.srcY;
				resource.width = (short)slots[slots.length - 1].bitmap.getWidth();
				resource.height = (short)slots[slots.length - 1].bitmap.getHeight();
				resource.group = slots[header.slotIndex].offsetX;
				
				resource.setBitmap(slots[header.slotIndex].bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} else {
			
				int i;
				for (i = 0; i < frameHeaders.length; ++i) {
					FrameHeader header = frameHeaders[i];
					ai = header.flagB / sprite.tileIds[header.type];
					i1 = header.flagB % sprite.tileIds[header.type];
					int frameIdx = header.flagC;					
					int k = frameIdx;
					if (frameIdx >= cells[header.type][ai][i1].length ||
							cells[header.type][ai][i1][k].id != header.flagE) {
						for (int di = cells[header.type][ai][i1].length - 1; di >= 0; --di) {
							if (cells[header.type][ai][i1][di].id
									== header.flagE) {
								k = di;
								break;
							}
						}
					}
					
					try {
	
					Cell resource = cells[header.type][ai][i1][k];
					Cell fallback = sprite.cells[header.type][ai][i1][k];

					resource.x = (short)(fallback.x + header.shiftX);
					resource.y = (short)(fallback.y + header.shiftY);
					
					resource.srcX = header.srcX;
					resource.srcY = header.srcY;
					resource.width = header.width;
					resource.height = header.height;
					resource.group = slots[header.slotIndex].offsetX;
					
					resource.setBitmap(slots[header.slotIndex].bitmap);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			// After the batch is applied, the first panel refreshes if it shows this actor.
			MapScene kt = gameState.panels[0];
			if (kt != null && kt.ownerId == uid) {
				kt.onEvent(0, type, 1, 0, this);
			}
		}
	}
	
	/**
	 * 设置角色形象ID，优先使用缓存，否则发起加载请求
	 * @param iconId 角色形象ID
	 * @param mode   形象模式
	 */
	public final void setHead(short iconId, byte mode) {
		// Nothing is loaded when the ID is unchanged. A cache hit with type 6 binds at once; a
		// miss requests subtype 0, which the -21 handler routes to the sheet branch.
		if (listenerArg != iconId) {
			this.listenerArg = iconId;
			final CacheEntry cached = ObjLoader.cache.acquireGl(this.listenerArg, 6);
			if (cached == null) {
				// Cancelling the older request means its late arrival cannot match popupRequest.
				if (popupRequest != null) {
					popupRequest.cancelled = 1;  // 取消先前请求
				}
				popupRequest = Engine.requestResource(listenerArg, (byte)1, -21, this, (short)0, (byte)6, (byte)3);
			} else {
				if (popupRequest != null) {
					popupRequest.cancelled = 1;  // 取消先前请求
					popupRequest = null;
				}
				if (loadPacket != null) {
					ObjLoader.cache.releaseGl(loadPacket);
				}
				this.loadPacket = cached;
				bindSprite((TileMap)loadPacket.value);
			}
		}
		
		this.slotMode = mode;
	}
	
	/** 移除角色，释放所有资源 */
	@Override
	public final void release() {
		// A second release returns at once.
		if (releaseFlag == 1) return;
		
        if (gameState.selectedUnit == this) {
            gameState.resetFocus(true);
            GameScene.packetSender.clearTarget();
        }

        mode = 1;
        
        if (Engine.cursor.engine == this) {
            Engine.cursor.engine = Engine.sceneLoader;
        }

        final PlayerListScreen screen = gameState.playerScreen;

        // 从玩家列表中移除
        if (!screen.needsInit) {
        	for (int i = 0; i < screen.playerList.rowCount; ++i) {
        		if (this.level == ((NamedEntry)screen.playerList.cells[i][0].tag).value) {
        			screen.playerList.removeRow(i);
        			break;
        		}
        	}
        }

		final BitmapCacheThread cache = ObjLoader.cache;
        
        // Set before any freeing, so loads arriving later see releaseFlag 1 and return their
        // packets to the cache.
        releaseFlag = 1;
		isVisible = false;
		// Cancelling the ticker stops further timer events for this actor.
		TaskScheduler.cancel(drawableObj);
		
		if (levelPacket != null) {
			cache.releaseGl(levelPacket);
			levelPacket = null;
			levelSprite = null;
		}
		
		if (nameBatchPacket != null) {
			cache.releaseGl(nameBatchPacket);
			nameBatchPacket = null;
			nameSprite = null;
		}

		if (loadPacket != null) {
			cache.releaseGl(loadPacket);
			loadPacket = null;
		}
        
        if (frameAnimator != null) {
        	frameAnimator.release();
        	frameAnimator = null;
        }
        
        if (feetPacket != null) {
			cache.releaseFu(feetPacket);
        	feetPacket = null;
        }
        
        if (headPacket != null) {
        	cache.releaseFu(headPacket);
        	headPacket = null;
        }
		if (bodyPacket != null) {
			cache.releaseFu(bodyPacket);
        	bodyPacket = null;
        }
		
		if (pathData != null) {
			Engine.releaseEffects(pathData);
			pathData = null;
		}
		
		// With cells null, applyBatch, applyBatchSequential and clearEquipment do nothing.
		cells = null;
		
		isActive = false;
		
		gameState.sceneLoader.dirty = true;
		GameTable miniMap = gameState.player.gameTable;
		
		// 在小地图的玩家表中标记为离开
		final int playerId = this.level;

		// The mini-map row for this actor gets level 1, the opposite of the 0 set on arrival.
		for (int i = 0; i < miniMap.depth; i++) {
			if (miniMap.stacks[i].value == playerId) {
				miniMap.stacks[i].level = 1;
				miniMap.controller.updateRowIcon(i+1, true);
				miniMap.setFaceDown(false);
				return;
			}
		}
	}
	
	/**
	 * 请求加载装备图片包
	 * @param targetX 装备ID
	 * @param action  栏位类型：4、5 或 8
	 */
	public final void requestItem(short targetX,byte action) {
		// targetX here is an equipment ID. A load is skipped when the slot already holds that item
		// or a request for it is pending; otherwise any older request is cancelled. Results arrive
		// as event -22.
		switch (action) {
		case 4:
			if (headBatch == null || headBatch.listenerArg != targetX) {
				if (headRequest != null) { //先取消
					if (headRequest.resourceId == targetX) { break; }
					headRequest.cancelled = 1;
				}
				headRequest = Engine.requestResource(targetX, (byte)3, -22, this, (short)0, action, (byte)-1);
			}
			break;
		case 5:
			if (bodyBatch == null || bodyBatch.listenerArg != targetX) {
				if (bodyRequest != null) { //先取消
					if (bodyRequest.resourceId == targetX) { break; }
					bodyRequest.cancelled = 1;
				}
					bodyRequest = Engine.requestResource(targetX, (byte)3, -22, this, (short)0, action, (byte)-1);
			}
			break;
		case 8:
			if (feetBatch == null || feetBatch.listenerArg != targetX) {
				if (feetRequest != null) { //先取消
					if (feetRequest.resourceId == targetX) {
						break;
					}
					feetRequest.cancelled = 1;
				}
					feetRequest = Engine.requestResource(targetX, (byte)3, -22, this, (short)0, action, (byte)-1);
			}
			break;
			
		}
	}

}
