package com.SybeNex.ui;

import android.graphics.Bitmap;

public final class ObjLoader extends Thread {
	public static byte[] memState; // Per-category state: 0=normal, 2=paused (chained to the next category), 3=paused
	public static final String[] categoryNames = {"地图", "对话框", "NPC形象", "怪物形象", "武器形象", "发型形象", "坐骑形象", "技能特效", "服装形象"};
	public static final Bitmap blankBitmap = Bitmap.createBitmap( 1, 1, Bitmap.Config.ARGB_8888); //Used to fill missing tiles
	static ObjLoader instance;
	static BitmapCacheThread cache = null;

	long[] typeStartTimes; //all set to the construction time
	Stub[] loaders;

	// Cache pipeline locks (one per caching sub-process)
	Object textureLock = new Object();  // loadTexture()
	Object pieceLock = new Object();   // loadRaw()
	Object rawLock = new Object();  // fused images in run()
	Object modelLock = new Object();   // loadModel()
	Object[] typeLocks; //one per loader
	Object queueLock = new Object();  // enqueue()/run()

	private ActorNode[] queueHead = new ActorNode[9];
	private ActorNode[] pendingHead = new ActorNode[9];
	private ActorNode[] queueTail = new ActorNode[9];
	public long lastRequestTime = 0;
	public long lastLowMemTime;
	public long[] retryUntil = new long[9]; // Time to suspend requests after low memory was detected in requested category

	public ObjLoader() {
		// A second construction replaces the shared memState, cache and instance.
		memState = new byte[9];
		loaders = new Stub[4];
		typeLocks = new Object[4];
		typeStartTimes = new long[4];
		typeStartTimes[0] = System.currentTimeMillis();
		for (int i = 0; i < 4; i++) {
			typeLocks[i] = new Object();
			typeStartTimes[i] = typeStartTimes[0];
		}
		cache = new BitmapCacheThread();
		instance = this;
	}

	// Loads a texture at once; refused for 15 s after a low-memory failure.
	public static CacheEntry requestTexture(short picId) {
		// Runs on the caller's thread and bypasses the queue, as category 0 with one attempt;
		// instance must already be constructed. The 15 s window is shared with the loader thread,
		// which also stamps lastRequestTime.
		long now = System.currentTimeMillis();
		CacheEntry result = null;
		if ((now - instance.lastRequestTime) < 15000L)
			return result; // Avoid load request frequency, return to let loader release memory.
		ActorNode req = new ActorNode();
		req.maxAttempts = 1;
		req.category = 0;
		req.group = 0;
		req.dataType = 0;
		req.resourceId = picId;
		instance.loadTexture(req);
		// Only failCode 1 starts the 15 s refusal; any failure returns null.
		if (req.failCode == 1)
			instance.lastRequestTime = System.currentTimeMillis();
		return req.entry;
	}

	// Loads a sprite model at once; refused for 15 s after a low-memory failure.
	public static CacheEntry requestModel(short modelId) {
		long now = System.currentTimeMillis();
		CacheEntry result = null;
		if ((now - instance.lastRequestTime) < 15000L)
			return result; //Avoid request frequency
		ActorNode req = new ActorNode();
		req.maxAttempts = 1;
		req.category = 0;
		req.group = 0;
		req.dataType = 1;
		req.resourceId = modelId;
		instance.loadModel(req);
		if (req.failCode == 1)
			instance.lastRequestTime = System.currentTimeMillis();
		return req.entry;
	}

	// Loads a skill effect model at once; refused while category 7 is paused.
	public static CacheEntry requestSkillEffect(short skillfx_id) {
		long now = System.currentTimeMillis();
		CacheEntry result = null;
		// Also refused while category 7 has a pause deadline still ahead.
		if ((now < instance.retryUntil[7]) || ((now - instance.lastRequestTime) < 15000L))
			return result; //No request permission because of previous low memory or avoid too much requests
		ActorNode req = new ActorNode();
		req.maxAttempts = 1;
		req.category = 7;
		req.group = 0;
		req.dataType = 1;
		req.resourceId = skillfx_id;
		instance.loadModel(req);
		if (req.failCode == 1) {
			// Unlike the other two, a low-memory failure here also pauses categories; the 3 s
			// sleep hint is ignored.
			instance.handleLowMemory(req);
			instance.lastRequestTime = now;
		}
		return req.entry;
	}

	@Override
	public final void run() {
		ActorNode req, parent;
		long now;
		// Entering run() a second time would start the same cache thread again, which
		// Thread.start() refuses with an exception.
		cache.start();
		
		while (Engine.running) {
			now = System.currentTimeMillis();
			synchronized (queueLock) {
				for (int i = 0; i < 9; i++) {
					if (pendingHead[i] != null) {
						// The pending batch is spliced in front of the live queue, so requests
						// enqueued since the last cycle are tried before older ones. Clearing the
						// tail makes the next enqueue start a new batch.
						queueTail[i].parent = queueHead[i];
						queueHead[i] = pendingHead[i];
						pendingHead[i] = null;
						queueTail[i] = null;
					}
				}
			}
			// Categories are served in index order each cycle, lower numbers first.
			for (int idx = 0; idx < 9; idx++) {
				req = queueHead[idx];
				parent = null;
				if (now < retryUntil[idx]) { //Category paused: serve cached copies only
					while (req != null) {
						//Dispatch the queue
						if (req.cancelled == 1 || req.owner == null || req.owner.releaseFlag == 1) { //Cancelled or owner released: drop it
							if (parent == null)
								queueHead[idx] = req.parent;
							else
								parent.parent = req.parent;
							req = req.parent;
						} else if (dispatchTask(req)) {
							//Move on when done
							if (parent == null)
								queueHead[idx] = req.parent;
							else
								parent.parent = req.parent;
							req = req.parent;
						} else {
							parent = req;
							req = req.parent;
						}
					}
					//Chain the pause to the next category
					if (memState[idx] == 2 && idx < 8) {
						// This runs every cycle while idx stays paused, so the next category's 90
						// s pause keeps being renewed. Because idx + 1 is visited later in the
						// same cycle, a state-2 pause spreads down to category 8 at once.
						memState[idx + 1] = 2;
						retryUntil[idx + 1] = now + 90000L;
					}
				} else if ((now - lastRequestTime) < 15000L) {
					//Too soon after a low-memory failure; wait.
				} else { //Retry needs to be performed
					// A deadline in the past means the pause has run out, and the category returns
					// to state 0 before its queue is walked.
					if (retryUntil[idx] > 0) { // suppressed due to low memory, try again
						retryUntil[idx] = 0;
						memState[idx] = 0; //Enter normal loading mode
						if (memState[idx] == 2 && idx < 8) {
							memState[idx + 1] = 2; //Chain-suppress the next-lower priority
							retryUntil[idx + 1] = now + 90000L;
						}
					}
					parent = null;
					while (req != null) { //the queue is not empty
						// Checked before the owner test, so a flush node needs no owner. It is
						// only handled while the category is not paused.
						if (req.dataType == 6) { //Special request: flush
							GameScene.packetSender.flush();
							if (parent == null)
								queueHead[idx] = req.parent;
							else
								parent.parent = req.parent;
							req = req.parent;
							continue;
						}
						if (req.cancelled == 1 || req.owner == null || req.owner.releaseFlag == 1) { //Skip till next node in queue.
							if (parent == null)
								queueHead[idx] = req.parent;
							else
								parent.parent = req.parent;
							req = req.parent;
							continue;
						}
						// Load from the cache or the source
						switch (req.dataType) { // 0=texture, 1=model, 2=raw data, 3=fused image
						case 0:
							loadTexture(req);
							break;
						case 1:
							loadModel(req);
							break;
						case 2:
							loadRaw(req);
							break;
						case 3:
							// Lock order is rawLock then textureLock (through loadTexture below),
							// and loadModel takes modelLock then textureLock, so textureLock must
							// never be held while taking either of the others.
							synchronized (rawLock) {
								try {
									req.entry = cache.acquireFu(req.resourceId, req.category);
									if (req.entry == null) {
										req.attempts++;
										byte[] preData = Engine.requestData(req.resourceId, (byte) 8, req);
										if (preData != null) {
											req.entry = new CacheEntry();
											req.entry.key = req.resourceId;
											req.entry.type = 2;
											req.entry.category = req.category;
											// Layout: batch id byte, member count byte, then a
											// 4-byte record per member (short image id, group
											// byte, mode byte), then 17-byte frame records to the
											// end.
											int pos = 2;
											byte batchId = preData[0];
											byte tb = preData[1];
											BitmapSlot[] tBitmaps = new BitmapSlot[tb];
											for (int t = 0; t < tb; t++) {
												tBitmaps[t] = new BitmapSlot();
												tBitmaps[t].imageId = GameConnection.readShort(preData, pos);
												pos += 2;
												tBitmaps[t].group = preData[pos++];
												tBitmaps[t].offsetX = preData[pos++];
											}
											ImageBatchLoader batch = new ImageBatchLoader(req, batchId);
											req.entry.value = batch;
											// Load all member bitmaps.
											batch.cacheEntries = new CacheEntry[tb];
											batch.slots = tBitmaps;
											boolean batchAbort = false;
											ActorNode subNode;
											// Members are loaded here on this thread rather than
											// queued. Slot t tells the batch where each bitmap
											// goes, and the first failure cancels the batch and
											// passes its failCode to the outer request.
											for (int t = 0; t < tb; t++) {
												subNode = new ActorNode();
												subNode.dataType = 0;
												subNode.resourceId = tBitmaps[t].imageId;
												subNode.eventCode = -20;
												subNode.slot = (short) t;
												subNode.owner = batch;
												subNode.group = tBitmaps[t].group;
												subNode.category = req.category;
												subNode.maxAttempts = req.maxAttempts;
												loadTexture(subNode);
												if (subNode.entry == null) {
													batchAbort = true;
													req.failCode = subNode.failCode;
													break;
												} else
													batch.onEvent(subNode.resourceId, subNode.slot, subNode.eventCode, subNode.dataType, subNode.entry);
											}
											if (batchAbort) {
												batch.release();
												req.entry = null;
											} else {
												// 17-byte frame records
												batch.frameHeaders = new FrameHeader[(preData.length - pos) / 17];
												for (int t = 0; t < batch.frameHeaders.length; t++) {
													batch.frameHeaders[t] = new FrameHeader();
													batch.frameHeaders[t].type = preData[pos++];
													batch.frameHeaders[t].flagB = preData[pos++];
													batch.frameHeaders[t].flagC = preData[pos++];
													batch.frameHeaders[t].slotIndex = preData[pos++];
													batch.frameHeaders[t].flagE = preData[pos++];
													batch.frameHeaders[t].shiftX = GameConnection.readShort(preData, pos);
													pos += 2;
													batch.frameHeaders[t].shiftY = GameConnection.readShort(preData, pos);
													pos += 2;
													batch.frameHeaders[t].srcX = GameConnection.readShort(preData, pos);
													pos += 2;
													batch.frameHeaders[t].srcY = GameConnection.readShort(preData, pos);
													pos += 2;
													batch.frameHeaders[t].width = GameConnection.readShort(preData, pos);
													pos += 2;
													batch.frameHeaders[t].height = GameConnection.readShort(preData, pos);
													pos += 2;
												}
												BitmapCacheThread cacheThread = ObjLoader.cache;
												CacheEntry tag = req.entry;
												// The batch is linked into fusedTable only after
												// every member loaded, with refCount 1 for this
												// request's hold; lastUsed is in seconds.
												tag.refCount = 1;
												tag.lastUsed = (int)(System.currentTimeMillis() / 1000L);
												int accelIndex = tag.key % 50; // link at the head of its bucket
												// Each bucket is a doubly linked list through next
												// and prev, one row per category.
												synchronized (cacheThread.fuBuckets) {
													tag.prev = cacheThread.fuBuckets[tag.category][accelIndex];
													if (cacheThread.fuBuckets[tag.category][accelIndex] != null)
														cacheThread.fuBuckets[tag.category][accelIndex].next = tag;
													cacheThread.fuBuckets[tag.category][accelIndex] = tag;
												}
											}
										}
									}
								} catch (Exception e) {
									// Exceptions are swallowed and reported only when
									// Engine.debugLog is set; the request then proceeds as a
									// failed load.
									if (req.entry != null && req.entry.value instanceof ImageBatchLoader)
										((ImageBatchLoader) req.entry.value).release();
									req.entry = null;
									if (Engine.debugLog) {
										StackTraceElement[] stes = e.getStackTrace();
										String errDesc = "ObjLoader-Run:" + e.toString() + ":==>";
										for (int idx2 = 0; idx2 < stes.length; idx2++)
											errDesc += stes[idx2].getClassName() + "." + stes[idx2].getMethodName() + "()[" + stes[idx2].getLineNumber() + "].";
										GameScene.mapRenderer.player.sendChatMessage(errDesc, 0);
										System.err.println(errDesc);
									}
								}
							}
							break;
						}

						if (req.entry == null) { //Load failed
							// failCode 0 gives up at once; a maxAttempts of zero or less never
							// gives up by count.
							if (req.failCode == 0 || (req.maxAttempts > 0 && req.attempts >= req.maxAttempts)) { //Give up: no failure code or max attempts reached, remove current node from queue.
								if (parent == null)
									queueHead[idx] = req.parent;
								else
									parent.parent = req.parent;
								// The node was already unlinked above, so an out-of-memory give-up
								// drops it; the rest of this category's queue is left for the next
								// cycle.
								if (req.failCode == 1) { //Out of Memory
									// A true result holds this thread for 3 s. Stamping
									// lastRequestTime also sends every later, unpaused category of
									// this cycle into the waiting branch, and makes the static
									// request methods return null for 15 s.
									if (handleLowMemory(req))
										Engine.pauseFor(3000);
									lastRequestTime = now; //Trigger so any continued requests will wait.
									break; //Wait till next cycle
								}
								req = req.parent;
							} else if (req.failCode == 1) { //Temporarily Out of Memory.
								// The node stays linked and is tried again once the 15 s wait
								// ends.
								if (handleLowMemory(req))
									Engine.pauseFor(3000);
								lastRequestTime = now; //Trigger so any continued requests will wait.
								break; //Wait till next cycle
							} else {// Retry later, back to queue
								// Any other failure code keeps the node for a later cycle and
								// moves past it.
								parent = req;
								req = req.parent;
							}
						} else {//Success: deliver to the owner
							try {
								if (req.owner.releaseFlag == 1) { //Owner already released: give the entry back to the cache.
									switch (req.dataType) {
									case 0: //tex
										cache.releaseBitmap(req.entry);
										break;
									case 1: //model
										cache.releaseGl(req.entry);
										break;
									case 2: //raw data
										cache.releasePending(req.entry);
										break;
									case 3: //fused tex
										cache.releaseFu(req.entry);
										break;
									}
								} else
									req.owner.onEvent(req.resourceId, req.slot, req.eventCode, req.dataType, req.entry);
							} catch (Exception e) {
								if (Engine.debugLog) {
									StackTraceElement[] stes = e.getStackTrace();
									String errDesc = "ObjLoader-Run:" + e.toString() + ":==>";
									for (int idx2 = 0; idx2 < stes.length; idx2++)
										errDesc += stes[idx2].getClassName() + "." + stes[idx2].getMethodName() + "()[" + stes[idx2].getLineNumber() + "].";
									GameScene.mapRenderer.player.sendChatMessage(errDesc, 0);
									System.err.println(errDesc);
								}
							}
							// The node is unlinked whether or not delivery threw.
							if (parent == null)
								queueHead[idx] = req.parent;
							else
								parent.parent = req.parent;
							req = req.parent;
						}
					}
				}
			}//for(queueHead...)
			Engine.pauseFor(100);
		}
	}
	
	// Serves a request from the cache only; returns true when an entry was found.
	private static boolean dispatchTask(ActorNode req) {
		boolean result = false;
		switch (req.dataType) {
		case 0:
			req.entry = cache.acquireBitmap(req.resourceId, req.category);
			break; //Texture
		case 1:
			req.entry = cache.acquireGl(req.resourceId, req.category);
			break; //Model
		case 2:
			req.entry = cache.acquirePending(req.resourceId, req.category);
			break; //Raw Data
		case 3:
			req.entry = cache.acquireFu(req.resourceId, req.category);
			break; //Fused tex
		}
		if (req.entry != null) {
			try {
				if (req.owner.releaseFlag == 1) { //Owner already released: give the entry back to the cache.
					switch (req.dataType) {
					case 0:
						cache.releaseBitmap(req.entry);
						break; //tex
					case 1:
						cache.releaseGl(req.entry);
						break; //model
					case 2:
						cache.releasePending(req.entry);
						break; //raw data
					case 3:
						cache.releaseFu(req.entry);
						break; //fused tex
					}
				} else
					req.owner.onEvent(req.resourceId, req.slot, req.eventCode, req.dataType, req.entry);
			} catch (Exception e) {
				if (Engine.debugLog) {
					StackTraceElement[] stes = e.getStackTrace();
					String errDesc = "ObjLoader-Run:" + e.toString() + ":==>";
					for (int idx2 = 0; idx2 < stes.length; idx2++)
						errDesc += stes[idx2].getClassName() + "." + stes[idx2].getMethodName() + "()[" + stes[idx2].getLineNumber() + "].";
					GameScene.mapRenderer.player.sendChatMessage(errDesc, 0);
					System.err.println(errDesc);
				}

			}
			result = true;
		}
		return result;
	}

	//dataType==2: raw data, cached as bytes.
	private void loadRaw(ActorNode req) {
		synchronized (pieceLock) {
			try {
				// Raw data is handed to cache.addToPending instead of being linked into a table
				// here.
				if ((req.entry = cache.acquirePending(req.resourceId, req.category)) == null) {
					byte[] preData = Engine.requestData(req.resourceId, (byte) 9, req);
					req.attempts++;
					if (preData != null) {
						req.entry = new CacheEntry();
						req.entry.key = req.resourceId;
						req.entry.category = req.category;
						req.entry.value = preData;
						req.entry.type = 2;
						cache.addToPending(req.entry);
					}
				}
			} catch (Exception e) {
				if (Engine.debugLog) {
					StackTraceElement[] stes = e.getStackTrace();
					String errDesc = "ObjLoader-Run:" + e.toString() + ":==>";
					for (int idx2 = 0; idx2 < stes.length; idx2++)
						errDesc += stes[idx2].getClassName() + "." + stes[idx2].getMethodName() + "()[" + stes[idx2].getLineNumber() + "].";
					GameScene.mapRenderer.player.sendChatMessage(errDesc, 0);
					System.err.println(errDesc);
				}
			}
		}
	}

	//dataType==1: parses a sprite model into a TileMap and loads its tier images.
	private void loadModel(ActorNode req) {
		synchronized (modelLock) {
			try {
				if ((req.entry = cache.acquireGl(req.resourceId, req.category)) == null) { //Cache miss
					req.attempts++;
					byte[] preData = Engine.requestData(req.resourceId, (byte) 10, req);
					if (preData != null) {
						req.entry = new CacheEntry();
						req.entry.key = req.resourceId;
						req.entry.type = 2;
						req.entry.category = req.category;

						int pos = 0;
						short canvasW = GameConnection.readShort(preData, pos); 
						pos += 2;
						short canvasH = GameConnection.readShort(preData, pos); 
						pos += 2;
						short topImageId = GameConnection.readShort(preData, pos);
						pos += 2;
						short uL = 0;
						short vL = 0;
						short uR = 0;
						short vR = 0;
						// A top id of -1 has no following short. Otherwise both values are scaled
						// by 50, so ids 3 and 2 become 150 and 100.
						if (topImageId != -1) {
							topImageId *= 50;
							uL = (short) (GameConnection.readShort(preData, pos) * 50); 
							pos += 2;
						}
						// Mask bit 1 and bit 2 become two flag bytes passed to TileMap; bit 4 says
						// a pair of shorts follows the station fields. A station id of -1 has no
						// following short.
						byte layersMask = preData[pos++];
						short stationId = GameConnection.readShort(preData, pos); 
						pos += 2;
						if (stationId != -1) {
							vL = GameConnection.readShort(preData, pos); 
							pos += 2;
						}
						if ((layersMask & 4) != 0) {
							uR = GameConnection.readShort(preData, pos); 
							pos += 2;
							vR = GameConnection.readShort(preData, pos); 
							pos += 2;
						}
						byte tierCnt = preData[pos++];
						byte colGrid = preData[pos++];
						byte rowGrid = preData[pos++];

						// tileMap and tileMask are each colGrid bytes long and follow one another.
						byte[] tileMap = new byte[colGrid];
						byte[] tileMask = new byte[colGrid];
						System.arraycopy(preData, pos, tileMap, 0, colGrid);
						pos += colGrid;
						System.arraycopy(preData, pos, tileMask, 0, colGrid);
						pos += colGrid;
						byte CellCount = preData[pos++];
						LevelTier[] kmaps = new LevelTier[CellCount]; //holds the tier images of this model; cells reference them by index
						byte tierLoadCnt = 0; // tiers that have an image to load
						// Each tier record is 3 bytes, a group then a short image id. Id 0 means
						// the tier has no image, and it is neither counted nor loaded.
						for (int tierIdx = 0; tierIdx < CellCount; tierIdx++) {
							kmaps[tierIdx] = new LevelTier();
							kmaps[tierIdx].group = preData[pos++];
							kmaps[tierIdx].imageId = GameConnection.readShort(preData, pos); 
							pos += 2;
							if (kmaps[tierIdx].imageId != 0)
								tierLoadCnt++;
						}
						byte lastHasTiles = preData[pos++];
						byte[] tileRotateIds = new byte[lastHasTiles];
						Cell[][][][] resolvedCells = new Cell[lastHasTiles][][][];
						// Per tier: direction count and frame count bytes, then, per direction and
						// frame, an unsigned cell count followed by that many cells.
						for (int tierIdx = 0; tierIdx < lastHasTiles; tierIdx++) {
							byte directionCells = preData[pos++];
							byte tiles = preData[pos++];
							byte tr = tileRotateIds[tierIdx] = tiles;
							resolvedCells[tierIdx] = new Cell[directionCells][][];

							for (int c = 0; c < directionCells; c++) {
								resolvedCells[tierIdx][c] = new Cell[tr][];
								for (int f = 0; f < tr; f++) {
									int usedCells = GameConnection.readUByte(preData, pos);
									resolvedCells[tierIdx][c][f] = new Cell[usedCells];
									pos++;
									for (int idx3 = 0; idx3 < usedCells; idx3++) {
										// Build cell
										Cell cell = new Cell();
										cell.bitmap = null;
										// tileId indexes kmaps, so it must be below CellCount.
										cell.id = preData[pos++];
										cell.mirror = preData[pos++];
										if (cell.mirror != -1) { //six shorts: source, destination and size
											cell.group = kmaps[cell.id].group;
											cell.srcX = GameConnection.readShort(preData, pos);
											pos += 2;
											cell.srcY = GameConnection.readShort(preData, pos); 
											pos += 2;
											cell.x = GameConnection.readShort(preData, pos); 
											pos += 2;
											cell.y = GameConnection.readShort(preData, pos); 
											pos += 2;
											cell.width = GameConnection.readShort(preData, pos);
											pos += 2;
											cell.height = GameConnection.readShort(preData, pos);
											pos += 2;
										} else { // only the source position is kept
											cell.srcX = GameConnection.readShort(preData, pos);
											pos += 2;
											cell.srcY = GameConnection.readShort(preData, pos);
											pos += 2;

											// The other four shorts are still present and skipped,
											// so every cell is 14 bytes; a frame with 3 cells
											// takes 1 + 3*14 = 43 bytes.
											pos += 2 + 2 + 2 + 2;
											cell.x = 0;
											cell.y = 0;
											cell.width = 1;
											cell.height = 1;
											//Placeholder image so the cell is always drawable
											cell.setBitmap(blankBitmap);
										}
										resolvedCells[tierIdx][c][f][idx3] = cell;
									}
								}
							}
						}
						Anchor2[][] extraPoints = null;
						short minDelta = Short.MAX_VALUE;

						// Optional trailing anchor list, one per direction
						if (pos < preData.length) {
							Anchor2 anchor;
							short delta;
							// Each anchor record is 8 bytes, one per direction of every tier, and
							// they are read only when bytes remain after the cells.
							extraPoints = new Anchor2[resolvedCells.length][];
							for (int tierIdx = 0; tierIdx < resolvedCells.length; tierIdx++) {
								byte directionCells = (byte) resolvedCells[tierIdx].length;
								extraPoints[tierIdx] = new Anchor2[directionCells];

								for (int c = 0; c < directionCells; c++) {
									// short1=X, short2=Y, short3=width, short4=height
									anchor = new Anchor2();
									anchor.left = GameConnection.readShort(preData, pos); 
									pos += 2;
									anchor.top = GameConnection.readShort(preData, pos); 
									pos += 2;
									anchor.width = GameConnection.readShort(preData, pos);
									pos += 2;
									anchor.height = GameConnection.readShort(preData, pos); 
									pos += 2;
									// With baseOffset 30 and y values 40 and 25, the deltas are 10
									// and -5, so -5 ends up in tm.tileCount.
									delta = (short) (anchor.top - Engine.baseOffset);
									anchor.textOffset = delta;
									if (minDelta > delta)
										minDelta = delta;
									extraPoints[tierIdx][c] = anchor;
								}
							}
						} else // no anchors
							minDelta = 0;
						TileMap tm = new TileMap(req, canvasH, canvasW, topImageId, uL, stationId, vL, uR, vR, (byte) (layersMask & 1), (layersMask & 2) > 0 ? (byte) 1 : (byte) 0, tierCnt, rowGrid, tileRotateIds, resolvedCells, extraPoints);
						req.entry.value = tm;
						tm.startInsets = tileMap;
						tm.endInsets = tileMask;
						tm.tileCount = minDelta; /*smallest anchor offset*/
						// pendingCount counts every tier, loadTotal only tiers with an image.
						tm.pendingCount = CellCount;
						tm.loadTotal = tierLoadCnt;
						tm.images = new CacheEntry[CellCount];
						// Load in the tiles. If an error occurs, release the model.
						ActorNode subNode;
						boolean batchAbort = false;
						// Tier images load on this thread with slot = tier index. On the first
						// failure the model is released, nothing is cached and the failCode passes
						// to the outer request.
						for (int i = 0; i < CellCount; i++) {
							if (kmaps[i].imageId != 0) {
								subNode = new ActorNode(); //This is exclusive node that's not collected by the queue array.
								subNode.dataType = 0;
								subNode.resourceId = kmaps[i].imageId;
								subNode.eventCode = -20;
								subNode.slot = (short) i;
								subNode.owner = tm;
								subNode.group = kmaps[i].group;
								subNode.category = req.category;
								subNode.maxAttempts = req.maxAttempts;
								loadTexture(subNode);
								if (subNode.entry == null) {
									req.failCode = subNode.failCode;
									batchAbort = true;
									break;
								} else
									tm.onEvent(subNode.resourceId, subNode.slot, subNode.eventCode, subNode.dataType, subNode.entry);
							}
						}
						if (batchAbort) { /*Problem cropped up*/
							tm.release();
							req.entry = null;
						} else {
							BitmapCacheThread cacheThread = ObjLoader.cache;
							CacheEntry tag = req.entry;
							// The model is linked into modelTable only after all its tier images
							// loaded, with refCount 1 for this request.
							tag.refCount = 1;
							tag.lastUsed = (int)(System.currentTimeMillis() / 1000L);
							int accelIndex = tag.key % 50; // link at the head of its bucket
							synchronized (cacheThread.glBuckets) {
								tag.prev = cacheThread.glBuckets[tag.category][accelIndex];
								if (cacheThread.glBuckets[tag.category][accelIndex] != null)
									cacheThread.glBuckets[tag.category][accelIndex].next = tag;
								cacheThread.glBuckets[tag.category][accelIndex] = tag;
							}
						}
					}
				
				}
			} catch (Exception e) {
				if (req.entry != null && req.entry.value instanceof TileMap)
					((TileMap) req.entry.value).release();
				req.entry = null;
				if (Engine.debugLog) {
					StackTraceElement[] stes = e.getStackTrace();
					String errDesc = "ObjLoader-Run:" + e.toString() + ":==>";
					for (int idx2 = 0; idx2 < stes.length; idx2++)
						errDesc += stes[idx2].getClassName() + "." + stes[idx2].getMethodName() + "()[" + stes[idx2].getLineNumber() + "].";
					GameScene.mapRenderer.player.sendChatMessage(errDesc, 0);
					System.err.println(errDesc);
				}
			}
		}
	}

	/** Pauses categories after a low-memory failure. Returns false only when a map request has just paused another category. */
	private boolean handleLowMemory(ActorNode req) {
		long now = System.currentTimeMillis();
		// Categories 0 and 1 are always handled; others at most once per 10 s, and a throttled
		// call still returns true.
		if (req.category <= 1 || (now - lastLowMemTime >= 10000L)) {
			lastLowMemTime = now;
			if (req.category == 8) { //Last category: pause it alone
				retryUntil[req.category] = now + 90000L; //Instruct ObjLoader.run() to skip this one
				// State 3 is not chained onward by run().
				memState[req.category] = 3;
				Player.showMessage("游戏运行内存极低，将暂时停止显示个别 " + categoryNames[8], 0);
				return true;
			}
			//Else, pause the last category (6-8) not paused yet and let the cache release it.
			for (int i = 8; i > 5; i--) {
				if (memState[i] != 2) {
					Player.showMessage("游戏运行内存极低，将暂时停止显示 " + categoryNames[i], 0);
					cache.requestRelease((byte) i);
					retryUntil[i] = now + 90000L;
					memState[i] = 2;
					// A map request is not paused itself, and the false result makes run() skip
					// its 3 s sleep. Any other requester is paused for 30 s in state 2, which
					// run() chains to the categories after it.
					if (req.category == 0)
						return false;
					else {
						retryUntil[req.category] = now + 30000L;
						memState[req.category] = 2;
						return true;
					}
				}
			}
			//Categories 6-8 are all paused: pause the requesting category.
			if (memState[req.category] == 0) {
				Player.showMessage("游戏运行内存极低，将暂时停止显示个别 " + categoryNames[req.category], 0);
				// Only a category still in state 0 is paused here, for 90 s, and the whole cache
				// is then asked to clear.
				retryUntil[req.category] = now + 90000L;
				if (req.category > 0 && memState[req.category - 1] == 2)
					memState[req.category] = 2; //Chain from the previous category
				else
					memState[req.category] = 3;
				cache.requestClear();
			}
			return true;
		} else
			return true;
	}

	//Loads a bitmap, from the cache when possible, and caches it.
	private void loadTexture(ActorNode req) {
		int pictureId = req.resourceId;
		synchronized (textureLock) {
			try {
				// Texture entries are linked into bitmapTable as soon as they load, with refCount
				// 1.
				if ((req.entry = cache.acquireBitmap(pictureId, req.category)) == null) { //Cache miss: load the bitmap
					Bitmap bm = Engine.requestBitmap((short) pictureId, req);
					req.attempts++;
					if (bm != null) {
						req.entry = new CacheEntry();
						req.entry.key = pictureId;
						req.entry.value = bm;
						req.entry.type = 2;
						req.entry.category = req.category;
						BitmapCacheThread cacheThread = ObjLoader.cache;
						CacheEntry tag = req.entry;
						tag.refCount = 1;
						tag.lastUsed = (int)(System.currentTimeMillis() / 1000L);
						int accelIndex = tag.key % 50; // link at the head of its bucket
						synchronized (cacheThread.bitmapBuckets) {
							tag.prev = cacheThread.bitmapBuckets[tag.category][accelIndex];
							if (cacheThread.bitmapBuckets[tag.category][accelIndex] != null)
								cacheThread.bitmapBuckets[tag.category][accelIndex].next = tag;
							cacheThread.bitmapBuckets[tag.category][accelIndex] = tag;
						}
					}
				}
			} catch (Exception e) {
				if (Engine.debugLog) {
					StackTraceElement[] stes = e.getStackTrace();
					String errDesc = "ObjLoader-Run:" + e.toString() + ":==>";
					for (int idx2 = 0; idx2 < stes.length; idx2++)
						errDesc += stes[idx2].getClassName() + "." + stes[idx2].getMethodName() + "()[" + stes[idx2].getLineNumber() + "].";
					GameScene.mapRenderer.player.sendChatMessage(errDesc, 0);
					System.err.println(errDesc);
				}
			}
		}
	}

	/**
	 * Appends to the category's pending batch under queueLock, linking through parent; run() moves
	 * the batch in at its next cycle. item.category must be 0 to 8.
	 */
	public final void enqueue(ActorNode item) {
		synchronized (queueLock) {
			if (queueTail[item.category] == null) {
				queueTail[item.category] = item;
				pendingHead[item.category] = item;
			} else {
				queueTail[item.category].parent = item;
				queueTail[item.category] = item;
			}
		}
	}
}
