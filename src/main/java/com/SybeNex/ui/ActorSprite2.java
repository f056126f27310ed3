/*
 * Keeps a tile map for one object and hands copies of its cells to a panel instead of drawing
 * anything itself, since update, draw, drawContent and the size getters do nothing useful. The
 * constructor takes the map from the shared cache; on a miss it starts from the owner's default
 * map and requests the real one, which arrives through onEvent as event -21. Event -101 drops the
 * cached map back to the default. After each swap the cells are copied again, and panel 3 or panel
 * 4 of the map renderer is told if its owner id matches this uid.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class ActorSprite2 extends BaseSprite {
    CacheEntry cacheEntry;
    byte layer;
    byte variant;

    public ActorSprite2( long uniqueId, short level, short tileTableId, byte layer, byte variant)
    {
        this.type = (byte)0x8;
        
       this.owner = GameScene.game;
        
        this.listenerArg = tileTableId;

        this.level = level;
        
        this.uid = uniqueId;
        
        this.layer = layer;
        this.variant = variant;

        // A cached entry is held until release or event -101 gives it back; the cells are copied
        // after either branch, so they always match whichever map was chosen.
        this.cacheEntry = ObjLoader.cache.acquireGl(tileTableId, 3);
        if(this.cacheEntry == null)
        {
            this.graphicsDef = this.owner.defaultTileMap;

            // The default map stays in use until this request completes.
            Engine.requestResource(this.listenerArg, (byte)1, -21, this, (short)0, (byte)3, (byte)3);
        }
        else
        {
            this.graphicsDef = (TileMap)this.cacheEntry.value;
        }
        
        this.cells = this.graphicsDef.copyCells();
    }

    @Override
    protected void onEvent(int q, int w, int event, int arg, Object obj)
    {
        if(event == -21)
        {
            this.cacheEntry = (CacheEntry)obj;
            
            this.graphicsDef = (TileMap)this.cacheEntry.value;
            
            Player p = GameScene.mapRenderer;
            
            this.cells = this.graphicsDef.copyCells();

            // At most one panel is notified: panel 4 is checked only when panel 3 is absent or
            // belongs to another object.
            if(p.panels[3] != null
                    && p.panels[3].ownerId == this.uid)
            {
                p.panels[3].onEvent(0, this.type, 1, 0, this);
            }
            else
            {
                if(p.panels[4] == null
                        || p.panels[4].ownerId != this.uid)
                    return;

                p.panels[4].onEvent(0, this.type, 1, 0, this);
            }

        }
        else if(event == -101
                && this.cacheEntry != null)
        {
            // Runs only while a cached entry is held, so a second -101 in a row does nothing.
            ObjLoader.cache.release(this.cacheEntry);
            
            this.cacheEntry = null;
            
            this.graphicsDef = this.owner.defaultTileMap;
            
            Player p = GameScene.mapRenderer;
            
            this.cells = this.graphicsDef.copyCells();

            if(p.panels[3] != null
                    && p.panels[3].ownerId == this.uid)
            {
                p.panels[3].onEvent(0, this.type, 1, 0, this);
            }
            else
            {
                // When neither panel owns this sprite, the map is requested again so that a later
                // -21 can restore it.
                if(p.panels[4] == null
                        || p.panels[4].ownerId != this.uid)
                {
                    // load the default table again
                   Engine.requestResource(this.listenerArg, (byte)1, -21, this, (short)0, (byte)3, (byte)3);
                    
                    return;
                }

                p.panels[4].onEvent(0, this.type, 1, 0, this);
            }
        }
    }

    @Override
    protected byte update()
    {
        return 0;
    }

    @Override
    public boolean draw(Canvas canvas, Paint paint, int args)
    {
        return false;
    }

    @Override
    protected void drawContent(Canvas canvas, Paint paint)
    {
    }

    @Override
    protected int getMaxWidth()
    {
        return 0;
    }

    @Override
    protected int getMaxHeight()
    {
        return 0;
    }

    @Override
    public void release()
    {
        // The null check gives the entry back only once, so calling release twice does not release
        // it again.
        if(this.cacheEntry != null)
        {
            ObjLoader.cache.release(this.cacheEntry);
            this.cacheEntry = null;
        }

        this.cells = null;
    }
}
