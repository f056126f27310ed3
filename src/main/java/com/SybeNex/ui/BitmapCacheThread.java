/*
 * Runs a background thread that owns four reference-counted caches: bitmaps, TileMap values,
 * ImageBatchLoader values and a pending table, each split into 9 ranks by 50 hash slots. Callers
 * pair an acquire or addToPending call with a release call; acquiring raises refCount, and
 * releasing lowers it and stamps lastUsed in seconds. Every 500 ms the loop expires idle entries.
 * requestClear and requestRelease instead make it purge all unreferenced entries or drop a whole
 * rank, and they block the caller until that pass ends. Each table is guarded by locking its own
 * array.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;

public final class BitmapCacheThread extends Thread
{
	/**
	 * Each table is indexed [rank][key % 50]. A slot holds the newest entry of a chain: older
	 * entries are reached through prev and newer ones through next. Unlinking must patch both
	 * links, and must move the slot to prev when the head goes. Values in this table are Bitmap
	 * objects, recycled on removal.
	 */
	CacheEntry bitmapBuckets[][] = new com.SybeNex.ui.CacheEntry[9][50];
	/**
	 * Entries here hold TileMap values, released through TileMap.release unless their releaseFlag
	 * is already 1.
	 */
	CacheEntry glBuckets[][] = new com.SybeNex.ui.CacheEntry[9][50];
	/**
	 * Entries here hold ImageBatchLoader values, released the same way as the TileMap ones.
	 */
	CacheEntry fuBuckets[][] = new com.SybeNex.ui.CacheEntry[9][50];
	/**
	 * Removing a pending entry only unlinks it; its value is never touched.
	 */
	CacheEntry pendingBuckets[][] = new com.SybeNex.ui.CacheEntry[9][50];
	/**
	 * Set by requestClear and reset by run once purgeAll and the GC request finish, which is what
	 * lets requestClear return.
	 */
	boolean clearRequested;
	/**
	 * Rank to drop on the next pass, with 0 meaning none. run resets it to 0 when done, which
	 * unblocks requestRelease.
	 */
	byte releasePriority;
	
	public BitmapCacheThread()
	{
		clearRequested = false;
		releasePriority = 0;
		setUncaughtExceptionHandler(new CrashHandler());	//子线程的异常处理
	}
	
	@Override
	public final void run()
	{
		// Each pass does exactly one of three things (full purge, rank release or idle expiry) and
		// then sleeps 500 ms.
		while (Engine.running) 
		{
			if (clearRequested) 
			{
				// Removes every entry with refCount 0 or below, whatever its idle time, from all
				// ranks of all four tables.
				purgeAll();
				System.gc();
				clearRequested = false;
				Engine.sleep(500);
			} 
			else if (releasePriority > 0)//优先级的值达到了对应值，才释放相应的属性
			{
				// Read once, so the whole pass works on one rank even if releasePriority is
				// written meanwhile.
				byte rpRank = releasePriority;
				
				//1.释放相应的G文件
				synchronized (glBuckets) 
				{
					for (int i = 0; i < 50; i++) 
					{
						// Every TileMap entry of this rank is released below and its chain
						// dropped, whether held or not. Entries still referenced are first
						// announced to the matching sprites with event -101, passing the rank and
						// the entry.
						for (CacheEntry bucket = glBuckets[rpRank][i]; bucket != null; bucket = bucket.prev) 
						{
							if (bucket.refCount <= 0)
								bucket.type = -1;//标记为无效
							if (bucket.type != -1) 
							{
								// Each break inside a case's synchronized block exits the switch,
								// so no case falls through. Ranks 0, 1 and 7 notify nobody, and
								// ranks 4, 5 and 8 only print a debug message.
								switch (rpRank) 
								{
								case 2: 
								{
									BaseSprite buckets[][] = GameScene.game.spriteGrid;
									int gridWidth = GameScene.game.gridWidth;
									int gridHeight = GameScene.game.gridHeight;
									// The sprite grid is locked while glBuckets is still held, so
									// this pass takes glBuckets before the grid.
									synchronized (buckets) 
									{
										for (int x = 0; x < gridWidth; x++) 
										{
											for (int y = 0; y < gridHeight; y++) 
											{
												// Sprites sharing a grid cell form a chain linked
												// through prev.
												for (BaseSprite bs = buckets[x][y]; bs != null; bs = (BaseSprite) bs.prev) 
												{
													if (bs.type == 2)
														bs.onEvent(0, 0, -101, 2, bucket);
												}
											}
										}
										break;
									}
								}
								case 3: 
								{
									BaseSprite buckets[][] = GameScene.game.spriteGrid;
									int gridWidth = GameScene.game.gridWidth;
									int gridHeight = GameScene.game.gridHeight;
									Player player = GameScene.mapRenderer;
									// For each live entry, panels 3 and 4 of the map renderer
									// whose type is 8 get event -101 with argument 0 and
									// themselves as the object, before the type-1 sprites are
									// told.
									MapScene mapScene = player.panels[3];
									if (mapScene != null && mapScene.type == 8) 
										mapScene.onEvent(0, 0, -101, 0, mapScene);
									mapScene = player.panels[4];
									if (mapScene != null && mapScene.type == 8)
										mapScene.onEvent(0, 0, -101, 0, mapScene);
									synchronized (buckets) 
									{
										for (int x = 0; x < gridWidth; x++) 
										{
											for (int y = 0; y < gridHeight; y++) 
											{
												for (BaseSprite bs = buckets[x][y]; bs != null; bs = (BaseSprite) bs.prev) 
												{
													if (bs.type == 1)
														bs.onEvent(0, 0, -101, 3, bucket);
												}
											}
										}
										break;
									}
								}
								case 4: 
									if (Engine.debug) {Player.showMessage("G文件优先级错误，设置到PRIOR_WEAPON", 0);}
									break;
								case 5: 
									if (Engine.debug) {Player.showMessage("G文件优先级错误，设置到PRIOR_HAIR", 0);}
									break;

								case 6: 
								{
									BaseSprite buckets[][] = GameScene.game.spriteGrid;
									int gridWidth = GameScene.game.gridWidth;
									int gridHeight = GameScene.game.gridHeight;
									synchronized (buckets) 
									{
										for (int x = 0; x < gridWidth; x++) 
										{
											for (int y = 0; y < gridHeight; y++) 
											{
												for (BaseSprite bs = buckets[x][y]; bs != null; bs = (BaseSprite) bs.prev) 
												{
													if (bs.type == 0)
														bs.onEvent(0, 0, -101, 6, bucket);
												}
											}
										}
										break;
									}
								}
								case 8: 
									if (Engine.debug) {Player.showMessage("G文件优先级错误，设置到PRIOR_BODY", 0);}
									break;
								}
							}
							// Runs for live and unreferenced entries alike. The releaseFlag check
							// keeps a TileMap from being released twice.
							if (bucket.value != null && ((TileMap) bucket.value).releaseFlag != 1)//从来没有被释放过才去释放
								((TileMap) bucket.value).release();
						}
						
						// Clearing the slot head discards the whole chain at once, without
						// unlinking each entry.
						glBuckets[rpRank][i] = null;
					}
				}
				//2.释放相应的R文件
				synchronized (fuBuckets) 
				{
					for (int i = 0; i < 50; i++) 
					{
						// Same scheme as the TileMap pass, but with event -102. Ranks 4, 5 and 8
						// notify type-0 sprites, and any other rank only prints in debug mode.
						for (CacheEntry bucket = fuBuckets[rpRank][i]; bucket != null; bucket = bucket.prev) 
						{
							if (bucket.refCount <= 0)
								bucket.type = -1;
							if (bucket.type != -1) 
							{
								switch (rpRank) 
								{
								case 4: 
									
									BaseSprite buckets[][] = GameScene.game.spriteGrid;
									int gridWidth = GameScene.game.gridWidth;
									int gridHeight = GameScene.game.gridHeight;
									synchronized (buckets) 
									{
										for (int x = 0; x < gridWidth; x++) 
										{
											for (int y = 0; y < gridHeight; y++) 
											{
												for (BaseSprite bs = buckets[x][y]; bs != null; bs = (BaseSprite) bs.prev) 
												{
													if (bs.type == 0)
														bs.onEvent(0, 0, -102, 4, bucket);
												}
											}
										}
										break;
									}
								
								case 5: 
									
									BaseSprite buckets2[][] = GameScene.game.spriteGrid;
									int gridWidth2 = GameScene.game.gridWidth;
									int gridHeight2 = GameScene.game.gridHeight;
									synchronized (buckets2) 
									{
										for (int x = 0; x < gridWidth2; x++) 
										{
											for (int y = 0; y < gridHeight2; y++) 
											{
												for (BaseSprite bs = buckets2[x][y]; bs != null; bs = (BaseSprite) bs.prev) 
												{
													if (bs.type == 0)
														bs.onEvent(0, 0, -102, 5, bucket);
												}
											}
										}
										break;
									}
								
								case 8: 
									
									BaseSprite buckets3[][] = GameScene.game.spriteGrid;
									int gridWidth3 = GameScene.game.gridWidth;
									int gridHeight3 = GameScene.game.gridHeight;
									synchronized (buckets3) 
									{
										for (int x = 0; x < gridWidth3; x++) 
										{
											for (int y = 0; y < gridHeight3; y++) 
											{
												for (BaseSprite bs = buckets3[x][y]; bs != null; bs = (BaseSprite) bs.prev) 
												{
													if (bs.type == 0)
														bs.onEvent(0, 0, -102, 8, bucket);
												}
											}
										}
										break;
									}

								default:
									if (Engine.debug)
										Player.showMessage("R文件优先级错误，设置到" + rpRank, 0);
									break;
								}
							}
							if (bucket.value != null && ((ImageBatchLoader) bucket.value).releaseFlag != 1)
								((ImageBatchLoader) bucket.value).release();
						}

						fuBuckets[rpRank][i] = null;
					}

				}
				//3.释放bitmap
				synchronized (bitmapBuckets) 
				{
					for (int i = 0; i < 50; i++) 
					{
						// Unlike the other tables, live bitmaps of this rank survive. Only entries
						// with refCount 0 or below, or already marked -1, are recycled and
						// unlinked.
						for (CacheEntry bucket = bitmapBuckets[rpRank][i]; bucket != null; bucket = bucket.prev) 
						{
							if (bucket.refCount <= 0)
								bucket.type = -1;
							if (bucket.type == -1) 
							{
								((Bitmap) bucket.value).recycle();
								bucket.value = null;
								CacheEntry nextEnt = bucket.next;
								CacheEntry lastEnt = bucket.prev;
								// A null next means this entry is the slot head, so the slot moves
								// to the older entry; otherwise its neighbours are linked past it.
								// The loop then goes on from bucket.prev, which unlinking leaves
								// intact.
								if (nextEnt == null) 
								{
									bitmapBuckets[rpRank][i] = lastEnt;
									if (lastEnt != null)
										lastEnt.next = null;
								} 
								else 
								{
									nextEnt.prev = lastEnt;
									if (lastEnt != null)
										lastEnt.next = nextEnt;
								}
							}
						}
					}

				}
				//4.释放加入待列表
				synchronized (pendingBuckets) 
				{
					for (int i = 0; i < 50; i++) 
					{
						// Marks unreferenced pending entries, then drops every chain of this rank.
						for (CacheEntry bucket = pendingBuckets[rpRank][i]; bucket != null; bucket = bucket.prev) 
						{
							if (bucket.refCount <= 0)
								bucket.type = -1;
						}

						pendingBuckets[rpRank][i] = null;
					}

				}
				//--------------结束---------------
				purgeAll();
				// Reset only after the final purge, which also clears unreferenced entries of
				// every other rank.
				releasePriority = 0;
				System.gc();
				Engine.sleep(500);
			} 
			else //进入正常的管理
			{
				// An entry with refCount 0 or below expires after more than 10 s idle in the
				// TileMap table, or 5 s in the other three. A referenced entry of type 1 expires
				// after 90 s idle. For example, lastUsed 1000 with refCount 0 expires at timestamp
				// 1011 in the TileMap table but already at 1006 elsewhere.
				for (int priorityIdx = 0; priorityIdx < 9; priorityIdx++) 
				{
					// Whole seconds since the epoch, cast to int, the same unit the release
					// methods stamp into lastUsed. It is taken once per rank.
					int timeStamp = (int) (System.currentTimeMillis() / 1000L);
					for (int i = 0; i < 50; i++) 
					{
						synchronized (glBuckets) 
						{
						for (CacheEntry bucket = glBuckets[priorityIdx][i]; bucket != null; bucket = bucket.prev) 
						{
							if (bucket.refCount <= 0) 
							{
								if (timeStamp - bucket.lastUsed > 10)
									bucket.type = -1;
							} 
							else if (bucket.type == 1 && timeStamp - bucket.lastUsed > 90)
								bucket.type = -1;
							if (bucket.type == -1) 
							{
								// Locking glBuckets again here is reentrant and adds nothing.
								synchronized (glBuckets) 
								{
									CacheEntry nextEnt2 = bucket.next;
									CacheEntry lastEnt2 = bucket.prev;
									if (bucket.value != null && ((TileMap) bucket.value).releaseFlag != 1)
										((TileMap) bucket.value).release();
									bucket.value = null;
									if (nextEnt2 == null) 
									{
										glBuckets[priorityIdx][i] = lastEnt2;
										if (lastEnt2 != null)
											lastEnt2.next = null;
									} 
									else 
									{
										nextEnt2.prev = lastEnt2;
										if (lastEnt2 != null)
											lastEnt2.next = nextEnt2;
									}
								}
							}
						}
						}

						synchronized (fuBuckets) 
						{
						for (CacheEntry bucket = fuBuckets[priorityIdx][i]; bucket != null; bucket = bucket.prev) 
						{
							if (bucket.refCount <= 0) 
							{
								if (timeStamp - bucket.lastUsed > 5)
									bucket.type = -1;
							} 
							else if (bucket.type == 1) 
							{
								if (timeStamp - bucket.lastUsed > 90)
									bucket.type = -1;
							}
							if (bucket.type == -1) 
							{
								synchronized (fuBuckets) 
								{
									CacheEntry nextEnt3 = bucket.next;
									CacheEntry lastEnt3 = bucket.prev;
									if (bucket.value != null && ((ImageBatchLoader) bucket.value).releaseFlag != 1)
										((ImageBatchLoader) bucket.value).release();
									if (nextEnt3 == null) 
									{
										fuBuckets[priorityIdx][i] = lastEnt3;
										if (lastEnt3 != null)
											lastEnt3.next = null;
									} 
									else 
									{
										nextEnt3.prev = lastEnt3;
										if (lastEnt3 != null)
											lastEnt3.next = nextEnt3;
									}
								}
							}
						}
						}

						synchronized (bitmapBuckets) 
						{
						for (CacheEntry bucket = bitmapBuckets[priorityIdx][i]; bucket != null; bucket = bucket.prev) 
						{
							
							if (bucket.refCount <= 0) 
							{
								if (timeStamp - bucket.lastUsed > 5)
									bucket.type = -1;
							} 
							else if (bucket.type == 1) 
							{
								if (timeStamp - bucket.lastUsed > 90)
									bucket.type = -1;
							}
							if (bucket.type == -1) 
							{
								synchronized (bitmapBuckets) 
								{
									((Bitmap) bucket.value).recycle();
									bucket.value = null;
									CacheEntry nextEnt4 = bucket.next;
									CacheEntry lastEnt4 = bucket.prev;
									if (nextEnt4 == null) 
									{
										bitmapBuckets[priorityIdx][i] = lastEnt4;
										if (lastEnt4 != null)
											lastEnt4.next = null;
									} 
									else 
									{
										nextEnt4.prev = lastEnt4;
										if (lastEnt4 != null)
											lastEnt4.next = nextEnt4;
									}
								}
							}
						}
						}

						for (CacheEntry bucket = pendingBuckets[priorityIdx][i]; bucket != null; bucket = bucket.prev) 
						{
							
							if (bucket.refCount <= 0) 
							{
								if (timeStamp - bucket.lastUsed > 5)
									bucket.type = -1;
							} 
							else if (bucket.type == 1) 
							{
								if (timeStamp - bucket.lastUsed > 90)
									bucket.type = -1;
							}
							if (bucket.type == -1) 
							{
								synchronized (pendingBuckets) 
								{
									CacheEntry nextEnt5 = bucket.next;
									CacheEntry lastEnt5 = bucket.prev;
									if (nextEnt5 == null) 
									{
										pendingBuckets[priorityIdx][i] = lastEnt5;
										if (lastEnt5 != null)
											lastEnt5.next = null;
									} 
									else 
									{
										nextEnt5.prev = lastEnt5;
										if (lastEnt5 != null)
											lastEnt5.next = nextEnt5;
									}
								}
							}
						}

					}

				}
				Engine.sleep(500);
			}
		}
	}

	/**
	 * Registers an entry in the pending table under rank bucket.category. refCount starts at 1, so
	 * expiry keeps the entry until the caller calls releasePending, and the idle clock starts now.
	 */
	public final void addToPending(CacheEntry bucket) 
	{
		bucket.refCount = 1;
		bucket.lastUsed = (int) (System.currentTimeMillis() / 1000L);
		int i = bucket.key % 50;
		synchronized (pendingBuckets) 
		{
			// Pushes the entry as the new slot head: its prev is the old head, and the old head's
			// next points back to it. category must be 0 to 8 and key non-negative, since Java's %
			// keeps the sign.
			bucket.prev = pendingBuckets[bucket.category][i];
			if (pendingBuckets[bucket.category][i] != null)
				pendingBuckets[bucket.category][i].next = bucket;
			pendingBuckets[bucket.category][i] = bucket;
		}
	}

	/**
	 * Searches slot key % 50 of rank bucketIdx first, then ranks 0 to 8 in order, skipping
	 * bucketIdx. For key 123 and bucketIdx 3 that is slot 23 of rank 3, then of ranks 0, 1, 2 and
	 * 4 to 8. The first match gets refCount raised and is returned, and null means no rank has it.
	 * lastUsed is left alone; releaseBitmap stamps it.
	 */
	public final CacheEntry acquireBitmap(int key, int bucketIdx) 
	{
		int i = key % 50;
		synchronized (bitmapBuckets) 
		{
			for (CacheEntry bucket = bitmapBuckets[bucketIdx][i]; bucket != null; bucket = bucket.prev) 
			{
				if (bucket.key == key) 
				{
					bucket.refCount++;
					return bucket;
				}
			}

			for (int j = 0; j < 9; j++) 
			{
				if (j != bucketIdx)
					for (CacheEntry bucket = bitmapBuckets[j][i]; bucket != null; bucket = bucket.prev)
						if (bucket.key == key) 
						{
							bucket.refCount++;
							return bucket;
						}
			}

		}
		return null;
	}

	/**
	 * Same lookup as acquireBitmap over the TileMap table; each non-null result needs a matching
	 * releaseGl.
	 */
	public final CacheEntry acquireGl(int key, int bucketIdx) 
	{
		int i = key % 50;
		synchronized (glBuckets) 
		{
			for (CacheEntry bucket = glBuckets[bucketIdx][i]; bucket != null; bucket = bucket.prev) 
			{
				if (bucket.key == key) 
				{
					bucket.refCount++;
					return bucket;
				}
			}

			for (int j = 0; j < 9; j++) 
			{
				if (j != bucketIdx)
					for (CacheEntry bucket = glBuckets[j][i]; bucket != null; bucket = bucket.prev) 
					{
						if (bucket.key == key) 
						{
							bucket.refCount++;
							return bucket;
						}
					}
			}

		}
		return null;
	}

	/**
	 * Same lookup over the ImageBatchLoader table; each non-null result needs a matching
	 * releaseFu.
	 */
	public final CacheEntry acquireFu(int key, int bucketIdx) 
	{
		int i = key % 50;
		synchronized (fuBuckets) 
		{
			for (CacheEntry bucket = fuBuckets[bucketIdx][i]; bucket != null; bucket = bucket.prev) 
			{
				if (bucket.key == key) 
				{
					bucket.refCount++;
					return bucket;
				}
			}

			for (int j = 0; j < 9; j++) 
			{
				if (j != bucketIdx)
					for (CacheEntry bucket = fuBuckets[j][i]; bucket != null; bucket = bucket.prev)
						if (bucket.key == key) 
						{
							bucket.refCount++;
							return bucket;
						}
			}

		}
		return null;
	}

	/**
	 * Same lookup over the pending table, on top of the one reference addToPending already counts.
	 */
	public final CacheEntry acquirePending(int key, int bucketIdx) 
	{
		int i = key % 50;
		synchronized (pendingBuckets) 
		{
			for (CacheEntry bucket = pendingBuckets[bucketIdx][i]; bucket != null; bucket = bucket.prev) 
			{
				if (bucket.key == key) 
				{
					bucket.refCount++;
					return bucket;
				}
			}

			for (int j = 0; j < 9; j++) 
			{
				if (j != bucketIdx)
					for (CacheEntry bucket = pendingBuckets[j][i]; bucket != null; bucket = bucket.prev)
						if (bucket.key == key) 
						{
							bucket.refCount++;
							return bucket;
						}
			}

		}
		return null;
	}

	/**
	 * Restarts the idle clock here, so expiry counts from the last release and not the last
	 * acquire. refCount is lowered under the table lock.
	 */
	public final void releaseBitmap(CacheEntry bucket) 
	{
		bucket.lastUsed = (int) (System.currentTimeMillis() / 1000L);
		synchronized (bitmapBuckets) 
		{
			bucket.refCount--;
		}
	}

	public final void releaseFu(CacheEntry bucket) 
	{
		bucket.lastUsed = (int) (System.currentTimeMillis() / 1000L);
		synchronized (fuBuckets) 
		{
			bucket.refCount--;
		}
	}
	

	public final void releaseGl(CacheEntry bucket) 
	{
		bucket.lastUsed = (int) (System.currentTimeMillis() / 1000L);
		synchronized (glBuckets) 
		{
			bucket.refCount--;
		}
	}

	public final void releasePending(CacheEntry bucket) 
	{
		bucket.lastUsed = (int) (System.currentTimeMillis() / 1000L);
		synchronized (pendingBuckets) 
		{
			bucket.refCount--;
		}
	}

	/**
	 * For callers that do not know which table holds the entry. The four locks are taken in the
	 * purge order, so this cannot deadlock with purgeAll.
	 */
	public final void release(CacheEntry bucket) 
	{
		bucket.lastUsed = (int) (System.currentTimeMillis() / 1000L);
		synchronized (glBuckets) 
		{
			synchronized (fuBuckets) 
			{
				synchronized (bitmapBuckets) 
				{
					synchronized (pendingBuckets) 
					{
						bucket.refCount--;
					}
				}
			}
		}
	}

	/**
	 * Six aliases, each forwarding to release.
	 */
	public final void remove(CacheEntry bucket) { release(bucket); }
	public final void releaseEntry(CacheEntry bucket) { release(bucket); }
	public final void freeSprite(CacheEntry bucket) { release(bucket); }
	public final void recycle(CacheEntry bucket) { release(bucket); }
	public final void evict(CacheEntry bucket) { release(bucket); }
	public final void releaseRef(CacheEntry bucket) { release(bucket); }

	/**
	 * Polls every 50 ms until run has finished a full purge and cleared the flag. Called from the
	 * cache thread itself it would never return, since run is the only code that clears the flag.
	 */
	public final void requestClear() 
	{
		for (clearRequested = true; clearRequested;)
			Engine.sleep(50);
	}

	/**
	 * Blocks the same way until the rank pass ends. A rank of 0 or below returns at once with no
	 * pass, and the rank must be below 9 because it indexes the tables.
	 */
	public final void requestRelease(byte rank) 
	{
		for(releasePriority = rank; releasePriority > 0;)
			Engine.sleep(50);
	}

	/**
	 * Holds glBuckets throughout and nests the fu, bitmap and pending locks one after another.
	 * Every entry with refCount 0 or below, or marked -1, is removed regardless of idle time:
	 * TileMap and ImageBatchLoader values are released and bitmaps recycled.
	 */
	private void purgeAll() 
	{
		synchronized (glBuckets) 
		{
			for (int i = 0; i < 9; i++) 
			{
				for (int j = 0; j < 50; j++) 
				{
					for (CacheEntry bucket = glBuckets[i][j]; bucket != null; bucket = bucket.prev) 
					{
						if (bucket.refCount <= 0)
							bucket.type = -1;
						if (bucket.type == -1) 
						{
							CacheEntry nextEnt6 = bucket.next;
							CacheEntry lastEnt6 = bucket.prev;
							if (bucket.value != null
									&& ((TileMap) bucket.value).releaseFlag != 1)//瓦片释放
								((TileMap) bucket.value).release();
							bucket.value = null;
							if (nextEnt6 == null) 
							{
								glBuckets[i][j] = lastEnt6;
								if (lastEnt6 != null)
									lastEnt6.next = null;
							} 
							else 
							{
								nextEnt6.prev = lastEnt6;
								if (lastEnt6 != null)
									lastEnt6.next = nextEnt6;
							}
						}
					}

				}

			}

			synchronized (fuBuckets) 
			{
				for (int i = 0; i < 9; i++) 
				{
					for (int j = 0; j < 50; j++) 
					{
						for (CacheEntry bucket = fuBuckets[i][j]; bucket != null; bucket = bucket.prev) 
						{
							if (bucket.refCount <= 0)
								bucket.type = -1;
							if (bucket.type == -1) 
							{
								CacheEntry nextEnt7 = bucket.next;
								CacheEntry lastEnt7 = bucket.prev;
				
								if (bucket.value != null
										&& ((ImageBatchLoader) bucket.value).releaseFlag != 1)
									((ImageBatchLoader) bucket.value).release();
								if (nextEnt7 == null) 
								{
									fuBuckets[i][j] = lastEnt7;
									if (lastEnt7 != null)
										lastEnt7.next = null;
								} 
								else 
								{
									nextEnt7.prev = lastEnt7;
									if (lastEnt7 != null)
										lastEnt7.next = nextEnt7;
								}
							}
						}

					}

				}

			}
			synchronized (bitmapBuckets) 
			{
				for (int i = 0; i < 9; i++) 
				{
					for (int j = 0; j < 50; j++) 
					{
						
						for (CacheEntry bucket = bitmapBuckets[i][j]; bucket != null; bucket = bucket.prev) 
						{
							if (bucket.refCount <= 0)
								bucket.type = -1;
							if (bucket.type == -1) 
							{
								((Bitmap) bucket.value).recycle();
								bucket.value = null;
								CacheEntry nextEnt8 = bucket.next;
								CacheEntry lastEnt8 = bucket.prev;
								if (nextEnt8 == null) 
								{
									bitmapBuckets[i][j] = lastEnt8;
									if (lastEnt8 != null)
										lastEnt8.next = null;
								} 
								else 
								{
									nextEnt8.prev = lastEnt8;
									if (lastEnt8 != null)
										lastEnt8.next = nextEnt8;
								}
							}
						}

					}

				}

			}
			synchronized (pendingBuckets) 
			{
				for (int i = 0; i < 9; i++) 
				{
					for (int j = 0; j < 50; j++) 
					{
						for (CacheEntry bucket = pendingBuckets[i][j]; bucket != null; bucket = bucket.prev) 
						{
							if (bucket.refCount <= 0)
								bucket.type = -1;
							if (bucket.type == -1) 
							{
								CacheEntry nextEnt9 = bucket.next;
								CacheEntry lastEnt9 = bucket.prev;
								if (nextEnt9 == null) 
								{
									pendingBuckets[i][j] = lastEnt9;
									if (lastEnt9 != null)
										lastEnt9.next = null;
								} 
								else 
								{
									nextEnt9.prev = lastEnt9;
									if (lastEnt9 != null)
										lastEnt9.next = nextEnt9;
								}
							}
						}

					}

				}

				return;
			}
		}
	}
}
