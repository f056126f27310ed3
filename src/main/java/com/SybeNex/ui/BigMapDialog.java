/*
 * Shows a large map dialog with two views, chosen by the scene's selected index: a scrollable map
 * image with place names, unit icons, the player's route and the player's marker, or a single
 * image scaled to fill the area. update builds the scene on its first call by loading textures,
 * copying tile maps and laying out the map, and on later calls raises or reopens it. The scene
 * calls getStatValue for event 10, which tears the dialog down, and for event 11, which sends a
 * map click, calls getDamageRange for drag scrolling, and calls paint to draw. layoutMap sets the
 * scale and scroll offsets that paint, the click handler and scrolling all share, so it runs
 * before the scene is shown. loadPath stores a route read from bytes for paint to draw.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.ArrayList;

// 大地图对话框 (Dlg_BigMap)
public final class BigMapDialog extends Element implements BattleCallback, Painter
{

    /**
     * Built lazily by update; while it is null, update rebuilds everything. Its selectedIndex
     * picks which view paint draws.
     */
    ScrollMenu scene;
    FrameSprite bottomSprite, mapSprite;
    TextBlock infoLabel;

    /**
     * Cache entry for the full-view texture; event 10 removes it from the cache and nulls it, and
     * update requests it again when the dialog reopens.
     */
    CacheEntry bitmapHolder;
    Bitmap mapBitmap;
    Paint textPaint;
    Matrix scaleMatrix, bitmapMatrix;

    /**
     * True on an axis where the laid-out map is at least as large as the view, so dragging may
     * move that offset.
     */
    boolean canScrollX, canScrollY;
    short halfWidth, halfHeight;
    /**
     * Scroll position in map-image pixels; negative on an axis where a smaller map is centred in
     * the view.
     */
    int offsetX, offsetY, mapWidth, mapHeight;
    /**
     * Translation already applied to scaleMatrix, so paint can add only the change since the last
     * frame.
     */
    int lastDrawX, lastDrawY;
    short textAscent;

    Player game;
    MapView mapResources;
    ArrayList<SaveSlot> mapLabels;

    /**
     * Game origin recorded at the last layout; onEvent compares against it to detect a change.
     */
    short lastScreenW, lastScreenH;
    /**
     * World units per map-image pixel; world coordinates divided by it give positions in the
     * laid-out map.
     */
    float scale;

    /* 移动路径动画 */
    TileMap targetAnim;
    /**
     * Size of the map sprite's area, read once when the scene is built.
     */
    short dialogHeight, dialogWidth;
    /**
     * Ticker task scheduled when the dialog is shown; it must be cancelled on close.
     */
    Effect pendingTask;
    /**
     * Current frame of targetAnim, advanced by paint at most every 200 ms.
     */
    byte animFrame;
    long lastAnimTime;
    /**
     * Route from loadPath, drawn with the larger marker size; cleared on close.
     */
    Point2S[] pathPoints;

    /* 地名文字位置是否已计算 */
    public static boolean positionsReady = false;
    /**
     * Private copies of tile maps whose cells draw from bitmaps copied in update.
     */
    TileMap markerAnim, unitAnim;
    short markerSize, selectedMarkerSize;
    /**
     * Marker sizes per screen size class; the sizes are used as horizontal and vertical anchor
     * offsets in paint.
     */
    public static final short[] smallMarkerSizes = { 7, 7, 10, 10, 14, 10, 10 };
    public static final short[] largeMarkerSizes = { 10, 10, 15, 15, 20, 15, 15 };

    /**
     * mapLabels is the same list object as the MapView's floatingTexts, so layoutMap writes label
     * positions into those shared entries. Clearing the static positionsReady makes the next
     * layout recompute them for this dialog.
     */
    public BigMapDialog(Player player, MapView mapView)
    {
      game = player;
      mapResources = mapView;
      mapLabels = mapView.floatingTexts;
      animFrame = 0;
      pathPoints = null;
      positionsReady = false;
      // Engine.sizeIndex indexes both size tables, so it must stay within 0..6.
      markerSize = smallMarkerSizes[Engine.sizeIndex];
      selectedMarkerSize = largeMarkerSizes[Engine.sizeIndex];
    }

    @Override
    public final int getStatValue(Element2 ctx, short eventType)
    {
      switch (eventType)
      {
        // Closes the dialog, but only when it is visible. It cancels the ticker task, deactivates
        // and removes the scene, and gives the texture back to the cache. The null fields force
        // the next update to request the texture again and let layoutMap rebuild scaleMatrix.
        case 10:
          if (scene.visible)
          {
            GameScene.ticker1.cancel(pendingTask);
            Element2.setActiveRecursive(scene, false);
            Engine.sceneLoader.removeSprite(scene);
            if (bitmapHolder != null)
            {
              ObjLoader.cache.remove(bitmapHolder);
              bitmapHolder = null;
              mapBitmap = null;
            }
            pendingTask = null;
            scaleMatrix = null;
            pathPoints = null;
          }
          break;

        case 11:
          // Turns a click into tile coordinates. Cursor minus the sprite start, plus the scroll
          // offset, gives a map pixel; times scale gives a world coordinate; divided by the tile
          // size gives a tile. For example, cursor 150, start 50 and offset 40 give pixel 140;
          // with scale 16 and tile width 32 that is tile 70. The short cast truncates.
          short pixelX = (short) ((Engine.cursor.cursorX + offsetX - ctx.startX) * scale / Player.tileWidth);
          short pixelY = (short) ((Engine.cursor.cursorY + offsetY - ctx.startY) * scale / Player.tileHeight);
          GameScene.netHandler.moveToLocation(game.mapId, pixelX, pixelY);
          break;
      }
      return 0;
    }

    @Override
    public final boolean paint(Element2 ctx, Canvas canvas, Paint paint)
    {
      switch (scene.selectedIndex)
      {
        case 0:
          // Translucent fill behind the map, which shows where a centred map does not cover the
          // area.
          paint.setColor(0xAA332024);
          paint.setStyle(Paint.Style.FILL);
          short rectX = mapSprite.originX;
          short rectY = mapSprite.contentY;
          canvas.drawRect(new Rect(rectX, rectY, rectX + mapSprite.width2, rectY + mapSprite.height2), paint);
          // Without a scale matrix the map bitmap is drawn unscaled and shifted by the offsets. A
          // negative offset moves it right or down, which centres it.
          if (scaleMatrix == null)
          {
            canvas.drawBitmap(MapView.cachedBitmap, rectX - offsetX, rectY - offsetY, null);
          }
          else
          {
            // Because postTranslate adds to the matrix, only the change is applied: lastDrawX
            // holds the previous negated offset. With offsets 0, then 10, then 15, the shifts are
            // -10 and then -5, so the total stays at the origin minus the current offset.
            scaleMatrix.postTranslate(-offsetX - lastDrawX, -offsetY - lastDrawY);
            lastDrawX = -offsetX;
            lastDrawY = -offsetY;
            canvas.drawBitmap(MapView.cachedBitmap, scaleMatrix, null);
          }
          // Label positions already hold the sprite origin from layoutMap, so only the scroll
          // offset is subtracted here. Each label's index field serves as its text colour.
          for (SaveSlot label : mapLabels)
          {
            textPaint.setColor(label.index);
            canvas.drawText(label.entry.title,
                label.endX - offsetX,
                label.endY - offsetY,
                textPaint);
          }
          short unitCount = GameScene.game.recordCount;
          SaveRecord[] units = GameScene.game.records;

          for (int i = 0; i < unitCount; i++)
          {
            // Only records whose enabled value is below 9 are drawn, and that value selects the
            // icon cell. The 5-pixel shift roughly centres the icon on the unit.
            if (units[i].enabled < 9)
            {
              unitAnim.drawCell((int) (units[i].gridX * Player.tileWidth / scale) + rectX - offsetX - 5,
                  (int) (units[i].gridY * Player.tileHeight / scale) + rectY - offsetY - 5,
                  units[i].enabled, (byte) 0, (byte) 0, canvas);
            }
          }

          Point2S[] playerPath = game.path;
          short pathIndex = game.pathIndex;
          // Route markers appear only in map mode 1 and for routes longer than 10 points.
          if (Player.mapMode == 1 && playerPath != null && playerPath.length > 10)
          {
            long now = System.currentTimeMillis();
            int startIndex;
            // Starts at the first multiple of 5 at or after the current path index, so passed
            // points are skipped. Index 7 gives 10, and index 10 stays 10.
            if (pathIndex % 5 > 0)
            {
              startIndex = pathIndex / 5 * 5 + 5;
            }
            else
            {
              startIndex = pathIndex;
            }
            for (int i = startIndex; i <= playerPath.length - 5; i += 5)
            {
              // Subtracting half the marker width and its full height puts the marker's bottom
              // centre on the point.
              markerAnim.drawCell(rectX + (int) (playerPath[i].x * Player.tileWidth / scale) - offsetX - markerSize / 2,
                  rectY + (int) (playerPath[i].y * Player.tileHeight / scale) - offsetY - markerSize,
                  (byte) 11, (byte) 0, (byte) 0, canvas);
            }
            int lastIndex = playerPath.length - 1;

            targetAnim.drawCell(rectX + (int) (playerPath[lastIndex].x * Player.tileWidth / scale) - offsetX - targetAnim.width / 2,
                rectY + (int) (playerPath[lastIndex].y * Player.tileHeight / scale) - offsetY - targetAnim.height,
                (byte) 0, (byte) 0, animFrame, canvas);

            // Advances the target animation at most once per 200 ms of paint calls, and wraps to 0
            // when the frame reaches the count stored in tileIds[0].
            if (now - lastAnimTime >= 200L)
            {
              lastAnimTime = now;
              animFrame++;
              if (animFrame == targetAnim.tileIds[0])
              {
                animFrame = (byte) 0;
              }
            }
          }

          if (pathPoints != null)
          {
            for (int i = 0; i < pathPoints.length; i++)
            {
              markerAnim.drawCell(rectX + (int) (pathPoints[i].x * Player.tileWidth / scale) - offsetX - selectedMarkerSize / 2,
                  rectY + (int) (pathPoints[i].y * Player.tileHeight / scale) - offsetY - selectedMarkerSize,
                  (byte) 3, (byte) 0, (byte) 0, canvas);
            }

          }
          // The player marker takes its horizontal position from game.startY and its vertical
          // position from game.startX, the same pairing layoutMap uses to centre the offsets.
          markerAnim.drawCell(rectX + (int) (game.startY / scale) - offsetX,
              rectY + (int) (game.startX / scale) - offsetY,
              (byte) 0, (byte) 0, (byte) 0, canvas);

          break;

        case 1:
          // Second view: the whole texture, stretched by bitmapMatrix to the view size at the
          // bottom sprite's origin.
          canvas.drawBitmap(mapBitmap, bitmapMatrix, null);
          break;
      }

      // The info line is rebuilt on every paint from the map id, map name and the game origin.
      infoLabel.lines[0] = String.valueOf(game.mapId) + game.mapName + "["+game.originX + "," + game.originY + "]";
      return true;
    }

    // 路径点数量位于偏移4处，每个点为两个short
    final void loadPath(byte[] data, int startPos)
    {
      short count = GameConnection.readShort(data, 4);
      int offset = startPos + 2;
      Point2S[] points = new Point2S[count];
      int idx = 0;
      for (idx = 0; idx < count; ++idx)
      {
        points[idx] = new Point2S();
        points[idx].x = GameConnection.readShort(data, offset);
        offset += 2;
        points[idx].y = GameConnection.readShort(data, offset);
        offset += 2;
      }
      pathPoints = points;
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int animParam)
    {
      return true;
    }

    @Override
    public final int getTeamId(Element2 ctx)
    {
      return 0;
    }

    @Override
    public final int getHitChance(Element2 ctx, short eventType)
    {
      return 0;
    }

    @Override
    public final int getDamageRange(Element2 ctx, short eventType, int deltaX, int deltaY)
    {
      // Drag scrolling only applies to the scrollable view. Each offset moves against the drag and
      // is clamped to 0 through map size minus view size. For example, with a map width of 800 and
      // a view width of 300, offset 480 and a drag of -50 give 530, which is clamped to 500.
      if (scene.selectedIndex == 0)
      {
        if (deltaX != 0 & canScrollX)
        {
          offsetX -= deltaX;
          if (offsetX < 0)
          {
            offsetX = 0;
          }
          if (offsetX > mapWidth - dialogWidth)
          {
            offsetX = (short) (mapWidth - dialogWidth);
          }
        }
        if (deltaY != 0 & canScrollY)
        {
          offsetY -= deltaY;
          if (offsetY < 0)
          {
            offsetY = 0;
          }
          if (offsetY > mapHeight - dialogHeight)
          {
            offsetY = (short) (mapHeight - dialogHeight);
          }
        }
      }
      return 1;
    }

    @Override
    public final int getDefense(Element2 ctx, short eventType)
    {
      return 0;
    }

    @Override
    public final int getSpeed(Element2 ctx, short eventType)
    {
      return 0;
    }

    @Override
    public final int getCritChance(Element2 ctx, short eventType)
    {
      return 0;
    }

    private void layoutMap()
    {
      // Records the origin that onEvent later compares against.
      lastScreenW = game.originX;
      lastScreenH = game.originY;
      canScrollX = false;
      canScrollY = false;
      mapWidth = MapView.cachedBitmap.getWidth();
      mapHeight = MapView.cachedBitmap.getHeight();
      // A map smaller than the view on both axes is scaled up. The axis with the larger
      // map-to-view ratio decides the factor, so that axis exactly fills the view. For example, a
      // 150 by 100 map in a 300 by 300 view gets a factor of 2 and becomes 300 by 200.
      if ((mapWidth < dialogWidth) && (mapHeight < dialogHeight))
      {
        scaleMatrix = new Matrix();
        float scaleFactor;
        if ((float) mapWidth / dialogWidth > (float) mapHeight / dialogHeight)
        {
          scaleFactor = (float) dialogWidth / mapWidth;
          mapWidth = dialogWidth;
          mapHeight = (int) (mapHeight * scaleFactor);
        }
        else
        {
          scaleFactor = (float) dialogHeight / mapHeight;
          mapHeight = dialogHeight;
          mapWidth = (int) (mapWidth * scaleFactor);
        }
        scaleMatrix.postScale(scaleFactor, scaleFactor);
        scaleMatrix.postTranslate(mapSprite.originX, mapSprite.contentY);
        // Scaling the map up means fewer world units per pixel, so scale is divided by the same
        // factor.
        scale = MapView.tileSize / scaleFactor;
        // The matrix has been freshly translated to the sprite origin, so no scroll shift has been
        // applied yet.
        lastDrawX = 0;
        lastDrawY = 0;
      }
      else
      {
        scale = MapView.tileSize;
      }
      // A smaller axis gets a negative offset, which centres the map. With 200 pixels in a
      // 300-pixel view, the offset is -50. Otherwise the offset is centred on the player and
      // clamped into range.
      if (mapWidth < dialogWidth)
      {
        offsetX = (mapWidth - dialogWidth) / 2;
      }
      else
      {
        canScrollX = true;
        offsetX = (short) (int) (game.startY / scale - halfWidth);
        if (offsetX < 0)
        {
          offsetX = 0;
        }
        if (offsetX > mapWidth - dialogWidth)
        {
          offsetX = (short) (mapWidth - dialogWidth);
        }
      }
      if (mapHeight < dialogHeight)
      {
        offsetY = (mapHeight - dialogHeight) / 2;
      }
      else
      {
        canScrollY = true;
        offsetY = (short) (int) (game.startX / scale - halfHeight);
        if (offsetY < 0)
        {
          offsetY = 0;
        }
        if (offsetY > mapHeight - dialogHeight)
        {
          offsetY = (short) (mapHeight - dialogHeight);
        }
      }
      // Place-name positions are computed once per dialog construction with the scale in force at
      // that time. Each name is centred horizontally on its grid point, and the sprite origin is
      // built in.
      if (!positionsReady)
      {
        short originX = mapSprite.originX;
        short originY = mapSprite.contentY;
        for (SaveSlot label : mapLabels)
        {
          label.endX = (int) (originX + label.entry.gridX * Player.tileWidth / scale - textPaint.measureText(label.entry.title) / 2.0F);
          label.endY = (int) (originY + label.entry.gridY * Player.tileHeight / scale);
        }
        positionsReady = true;
      }
    }

    @Override
    protected final byte update()
    {
      // Synchronized, so that build, reopen and the shared fields are not interleaved with other
      // synchronized work on this dialog.
      synchronized (this)
      {
        try
        {
          if (scene == null)
          {
            byte[] menuData = Engine.loadData(70, (byte) 9, new ActorNode());
            bitmapHolder = ObjLoader.requestTexture((short) 25510);
            mapBitmap = (Bitmap) bitmapHolder.value;

            targetAnim = (TileMap) ObjLoader.requestModel((short) 20068).value;  // move target animation
            CacheEntry countTileEntry = ObjLoader.requestModel((short) 20098);
            markerAnim = (TileMap) countTileEntry.value;
            // The model's tile map is copied, and every cell of the copy is pointed at a copied
            // ARGB_8888 bitmap of its first image. The copy then draws from a bitmap held by this
            // dialog, not from the model's image entries.
            markerAnim = markerAnim.copy();
            Bitmap markerTileSheet = (Bitmap) ((TileMap) countTileEntry.value).images[0].value;
            Bitmap markerTileCopy = markerTileSheet.copy(Bitmap.Config.ARGB_8888, false);
            markerAnim.images = null;
            for (int a = 0; a < markerAnim.cells.length; a++)
            {
              for (int b = 0; b < markerAnim.cells[a].length; b++)
              {
                for (int c = 0; c < markerAnim.cells[a][b].length; c++)
                {
                  for (int d = 0; d < markerAnim.cells[a][b][c].length; d++)
                  {
                    markerAnim.cells[a][b][c][d].bitmap = markerTileCopy;
                  }
                }
              }
            }
            // Same copying as for markerAnim, applied to the engine's shared unit tile template.
            unitAnim = Engine.tileTemplate.copy();
            Bitmap unitTileSheet = (Bitmap) Engine.tileTemplate.images[0].value;
            Bitmap unitTileCopy = unitTileSheet.copy(Bitmap.Config.ARGB_8888, false);
            unitAnim.images = null;
            for (int e = 0; e < unitAnim.cells.length; e++)
            {
              for (int f = 0; f < unitAnim.cells[e].length; f++)
              {
                for (int g = 0; g < unitAnim.cells[e][f].length; g++)
                {
                  for (int h = 0; h < unitAnim.cells[e][f][g].length; h++)
                  {
                    unitAnim.cells[e][f][g][h].bitmap = unitTileCopy;
                  }
                }
              }
            }

            scene = (ScrollMenu) Engine.sceneLoader.load(menuData, 0, (BattleCallback) this);
            bottomSprite = (FrameSprite) ((ScrollContainer) ((ScrollContainer) scene.findChild(2)).findItemById(1)).findItemById(12);
            mapSprite = (FrameSprite) ((ScrollContainer) ((ScrollContainer) scene.findChild(1)).findItemById(1)).findItemById(11);
            infoLabel = (TextBlock) scene.findChild(9);
            scene.onEvent(0, 0, -5, 0, null);
            dialogHeight = mapSprite.height2;
            dialogWidth = mapSprite.width2;
            halfWidth = (short) (dialogWidth / 2);
            halfHeight = (short) (dialogHeight / 2);
            // Makes both sprites call this dialog's paint method.
            mapSprite.fallbackRenderer = this;
            bottomSprite.fallbackRenderer = this;
            textPaint = new Paint();
            textPaint.setColor(0xFFF0F0F0);
            textPaint.setTextSize(Engine.textSizes[Engine.sizeIndex]);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setAntiAlias(true);
            textAscent = (short) (-(textPaint.getFontMetrics().ascent) + 1.0F);
            bitmapMatrix = new Matrix();
            lastDrawX = 0;
            lastDrawY = 0;
            // Scales the full texture so that it exactly fills the view size, then places it at
            // the bottom sprite's origin.
            bitmapMatrix.postScale((float) dialogWidth / mapBitmap.getWidth(), (float) dialogHeight / mapBitmap.getHeight());
            bitmapMatrix.postTranslate(bottomSprite.originX, bottomSprite.contentY);
            // layoutMap needs dialogWidth, dialogHeight, halfWidth, halfHeight and textPaint, so
            // it must run after they are set.
            layoutMap();
            Engine.sceneLoader.show(scene, true);
            pendingTask = GameScene.ticker1.schedule(this, 200);
            GameScene.packetSender.flush();
          }
          else if (scene.visible)
          {
            Engine.sceneLoader.moveSpriteToList(scene);
          }
          else
          {
            // Reopening a hidden dialog: reactivates the scene, restores the texture if close
            // released it, and lays out again because the map or origin may have changed.
            Element2.setActiveRecursive(scene, true);
            if (bitmapHolder == null)
            {
              bitmapHolder = ObjLoader.requestTexture((short) 25510);
              mapBitmap = (Bitmap) bitmapHolder.value;
            }
            layoutMap();
            Engine.sceneLoader.show(scene, true);
            pendingTask = GameScene.ticker1.schedule(this, 200);
            GameScene.packetSender.flush();
          }
        }
        catch (Exception ex)
        {
          if (Engine.debugMode == true)
          {
            StackTraceElement[] trace = ex.getStackTrace();
            String msg = "Dlg_BigMap:" + ex.toString() + ":==>";
            for (int frameIdx = 0; frameIdx < trace.length; frameIdx++)
            {
              msg += trace[frameIdx].getClassName() + "." + trace[frameIdx].getMethodName() + "()[" + trace[frameIdx].getLineNumber() + "].";
            }
            GameScene.mapRenderer.player.sendChatMessage(msg, 0);
            System.err.println(msg);
          }
          if (scene != null)
          {
            scene.release();
          }
          scene = null;
        }
        catch (OutOfMemoryError oome)
        {
          if (Engine.debugMode == true)
          {
            StackTraceElement[] trace = oome.getStackTrace();
            String msg = "Dlg_BigMap-OutOfMemoryError:" + oome.toString() + ":==>";
            for (int frameIdx = 0; frameIdx < trace.length; frameIdx++)
            {
              msg += trace[frameIdx].getClassName() + "." + trace[frameIdx].getMethodName() + "()[" + trace[frameIdx].getLineNumber() + "].";
            }
            GameScene.mapRenderer.player.sendChatMessage(msg, 0);
          }
          if (scene != null)
          {
            scene.release();
          }
          scene = null;
          // Unlike the general handler, this one also requests garbage collection after dropping
          // the scene.
          System.gc();
        }
      }
      return 0;
    }

    @Override
    public final void release()
    {
    }

    @Override
    protected final void onEvent(int src, int size, int event, int param2, Object param3)
    {
      switch (event)
      {
        // Relays out the scene only when the game origin has moved since the last layoutMap call.
        case -7:
          if ((Math.abs(game.originX - lastScreenW) > 0) || (Math.abs(game.originY - lastScreenH) > 0))
          {
            scene.onLayoutChanged();
          }
          break;
      }
    }

    @Override
    protected final void reset()
    {
    }

    @Override
    public final byte checkHit(int size, int dest, byte event)
    {
      return 0;
    }

    @Override
    public final int getSlotValue(Panel slot, short param2)
    {
      return 0;
    }

    @Override
    public final int getLength(int eventType)
    {
      return 0;
    }
}
