/*
 * Tracks bitmap slots being filled for an ActorNode. Each -20 event stores one cache entry, and
 * once every slot is filled the owner's entry becomes type 2. release hands each held bitmap entry
 * back to the cache.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class ImageBatchLoader extends Element
{
	CacheEntry [] cacheEntries;
	BitmapSlot [] slots;
	byte loadedCount;
	FrameHeader [] frameHeaders;
	ActorNode owner;

	public ImageBatchLoader(ActorNode an, byte b) 
	{
		listenerArg = (short) an.resourceId;
		loadedCount = 0;
		mode = b;
		type = -6;
		owner = an;
	}

	@Override
	protected final byte update() 
	{
		return 0;
	}

	@Override
	public final int getLength(int i) {
		return 0;
	}

	@Override
	protected final void reset() {
	}

	@Override
	public final byte checkHit(int i, int j, byte flag) {
		return 0;
	}

	@Override
	public final boolean draw(Canvas c, Paint paint, int i) {
		return false;
	}

	@Override
	protected final void onEvent(int i, int j, int k, int l, Object obj) 
	{
		// Event -20 carries the slot index in j and the loaded CacheEntry in obj.
		if (k == -20) 
		{
			// After release, late arrivals go straight back so their refCount does not stay
			// raised.
			if (releaseFlag == 1)
				ObjLoader.cache.releaseBitmap((CacheEntry) obj);
			else 
			{
				BitmapSlot bitmapslot = slots[j];
				cacheEntries[j] = (CacheEntry) obj;
				bitmapslot.bitmap = (Bitmap) ((CacheEntry) obj).value;
				loadedCount++;
				// With 3 slots, the third arrival makes loadedCount 3, marks the owner's entry and
				// drops the owner.
				if (loadedCount >= slots.length)
				{
					owner.entry.type = 2;
					owner = null;
				}
			}
		}
	}

	@Override
	public final void release() 
	{
		// Set first so later -20 events return their entries. Nulling cacheEntries makes a second
		// call do nothing.
		releaseFlag = 1;
		BitmapCacheThread bitmapcachethread = ObjLoader.cache;
		if (cacheEntries != null) 
		{
			for (int i = 0; i < cacheEntries.length; i++)
				if (cacheEntries[i] != null) 
				{
					bitmapcachethread.releaseBitmap(cacheEntries[i]);
					cacheEntries[i] = null;
				}

			cacheEntries = null;
		}
	}
}
