/*
 * Implements a tabbed container panel: it holds a fixed number of child panels, shows only the
 * selected one in a content area, and draws a strip of tabs along the top, bottom, left or right
 * edge according to layoutType. The constructor turns the gap/length pairs of itemLayout into tab
 * runs and, under one setting, the content rectangle. The -4 and -5 cases of onEvent later
 * recompute that rectangle, gather the children into items and derive each tab's rectangle. Touch
 * and update calls try the content area first and then the tabs; a hit on another tab swaps
 * currentItem and notifies a script or the host.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public final class ScrollMenu extends Panel
{
  /**
   * 标签文字
   * */
  String[] labels;
  /**
   * 标签文字居中偏移
   * */
  byte labelInset;
  /**
   * Number of tabs and child panels; as a byte it caps at 127, and it sizes every per-tab array
   * below.
   */
  byte itemCount;
  /**
   * Index into items of the shown child; selectItem and handleTouch change it, and drawLabels
   * picks the focus image for it.
   */
  byte selectedIndex;
  /**
   * Tab rectangles, one entry per tab in lefts, tops, widths and heights, rebuilt in the -5 case
   * of onEvent from itemStarts and itemSizes; lefts includes originX while tops is relative and
   * gets contentY and frameOffset added when drawn.
   */
  short[] lefts;
  short[] tops;
  short[] widths;
  short[] heights;
  /**
   * Offset that centres a caption inside its tab, horizontal for layouts 0 and 1 and vertical for
   * 2 and 3; only filled for text tabs.
   */
  byte[] labelOffsets;
  /**
   * Running start of each tab along the strip, cumulative over the gaps and lengths from
   * itemLayout; never changed after the constructor, so each -5 pass starts from the same values.
   */
  short[] itemStarts;
  /**
   * Tab length along the strip as given in itemLayout; zero lets a text tab size itself from its
   * caption.
   */
  short[] itemSizes;
  /**
   * Child panels in the order found by following prev from topItems; filled in the -5 case.
   */
  Panel[] items;
  /**
   * The visible child, items[selectedIndex] once the -5 case has run; the input and event methods
   * dereference it without a null check, so they need that pass first.
   */
  Panel currentItem;
  /**
   * Tab edge: 0 top, 1 bottom, 2 left, 3 right, as shown by where each case places the content
   * area and the tabs; other values leave that geometry and the tab rectangles unset.
   */
  byte layoutType;
  /**
   * True when tab images were requested; then tabs are drawn from normalBitmap and focusBitmap and
   * no caption text is collected.
   */
  boolean hasLabels;
  /**
   * One image holding all unselected tabs side by side (layouts 0, 1) or stacked (2, 3);
   * drawLabels clips out one slice per tab.
   */
  Bitmap normalBitmap;
  /**
   * Same arrangement as normalBitmap, used only for the selected tab's slice.
   */
  Bitmap focusBitmap;
  /**
   * Cache entry backing normalBitmap, kept so release can return it to the cache.
   */
  CacheEntry leftImage;
  /**
   * Cache entry backing focusBitmap, returned to the cache in release.
   */
  CacheEntry rightImage;

  /**
   * Passes the shared settings to Panel, then requests the tab and background images and sizes
   * every per-tab array to itemCount. itemLayout must hold 2*itemCount values. currentItem stays
   * null here; it is assigned in the -5 case of onEvent.
   */
  public ScrollMenu(BattleCallback callback, Engine engine, byte[] data, byte layoutType, short left, short top, short layer, byte style, byte itemCount, int color, short backgroundId, short backgroundMode, short normalTabId, short focusTabId, short[] itemLayout, int boundLeft, int boundTop, int boundRight, int boundBottom, short tabHeight, int optionFlags, short handlerId, int extraValue, String text, ScrollContainer container, byte alignFlag, byte styleFlag, byte modeFlag, Object extra)
  {
    super(callback, engine, data, left, top, layer, style, color, backgroundId, backgroundMode, boundLeft, boundTop, boundRight, boundBottom, tabHeight, optionFlags, handlerId, extraValue, text, container, alignFlag, styleFlag, modeFlag, extra);
    this.layoutType = layoutType;
    this.selectedIndex = 0;
    this.padding = 0;
    // With no gridLayout, the border flag reserves a 3-pixel inset; drawContent draws two 1-pixel
    // outlines on the outer pixels when hasFlagFour is set and pieceLayout is null, so content
    // starts inside them.
    if (this.gridLayout == null)
    {
      if (this.hasFlagFour)
      {
        this.topOffset = 3;
      }
      else
      {
        this.topOffset = 0;
      }
    }
    this.hasLabels = false;
    this.itemCount = itemCount;
    this.leftImage = null;
    this.rightImage = null;
    this.focusedItem = null;
    this.type = -101;
    // The values 10, 0 and 1 passed as the short argument are the same keys the -20 case of
    // onEvent switches on to store the background, normal-tab and focus-tab images.
    if (backgroundId > 0) {
      engine.requestResource(backgroundId, (byte)0, -20,
              this, (short)10, (byte)1, (byte)3);
    }
    if (normalTabId > 0)
    {
      this.hasLabels = true;
      engine.requestResource(normalTabId, (byte)0, -20, this,//获取正常标签图片
              (short)0, (byte)1, (byte)3);
      engine.requestResource(focusTabId, (byte)0, -20, this,//获取焦点标签图片
              (short)1, (byte)1, (byte)3);
    }
    else {
      // Text tabs: captions are copied from each child in the -5 case, so only this branch
      // allocates labels.
      this.labels = new String[this.itemCount];
    }
    this.items = new Panel[this.itemCount];//存放容器内的元素
    this.widths = new short[this.itemCount];
    this.tops = new short[this.itemCount];
    this.lefts = new short[this.itemCount];
    this.heights = new short[this.itemCount];
    this.labelOffsets = new byte[this.itemCount];
    this.itemStarts = new short[this.itemCount];
    this.itemSizes = new short[this.itemCount];
    short offset = 0;
    short index = 0;
    // 每项占两个值：与前一项的间隔和自身长度
    for (int i = 0; i < this.itemCount; ++i)
    {
      // Example: itemLayout {2, 40, 4, 30} gives start 2 and size 40 for tab 0, then offset 42, so
      // tab 1 starts at 4 + 42 = 46 with size 30.
      this.itemStarts[i] = (short)(itemLayout[(index++)] + offset);
      this.itemSizes[i] = itemLayout[(index++)];
      offset = (short)(this.itemStarts[i] + this.itemSizes[i]);
    }
    // An automatic strip thickness (-1) for left or right tabs becomes one font height plus 3
    // pixels; otherwise iconSize keeps the value it already had.
    if ((tabHeight == -1) && ((this.layoutType == 2) || (this.layoutType == 3)))
    {
      this.iconSize = (byte)(engine.fontHeight + 3);
    }

    // Content geometry is computed here only when unusedByte is nonzero; the -4 case repeats these
    // formulas with padding added to the width. contentX/contentY2 is the content's top-left,
    // scrollOffset its width, viewHeight its height, and iconSize is removed on the axis holding
    // the tabs. Example for layout 0 with height2 200, topOffset 3, iconSize 20, frameOffset 0:
    // content starts 23 below originY and viewHeight is 200 - 3 - 3 - 20 - 0 = 174.
    if (this.unusedByte != 0)
    {
      switch (this.layoutType)
      {
      case 0:
        this.contentY2 = (this.itemY = (short)(this.originY + this.topOffset + this.iconSize + this.frameOffset));
        this.contentX = (short)(this.originX + this.topOffset);
        this.viewHeight = (short)(this.height2 - this.topOffset - this.topOffset - this.iconSize - this.frameOffset);
        this.scrollOffset = (short)(this.width2 - this.topOffset - this.topOffset);
        this.contentBottom = (short)(this.itemY + this.viewHeight);
        // Half the spare room between the strip thickness and charWidth; iconSize 20 with
        // charWidth 14 gives an inset of 3.
        this.labelInset = (byte)((this.iconSize - engine.charWidth) / 2);
        break;
      case 1:
        // Tabs sit below the content, so content starts at the top edge but still loses iconSize
        // from its height.
        this.contentY2 = (this.itemY = (short)(this.originY + this.topOffset + this.frameOffset));
        this.contentX = (short)(this.originX + this.topOffset);
        this.viewHeight = (short)(this.height2 - this.topOffset - this.topOffset - this.iconSize - this.frameOffset);
        this.scrollOffset = (short)(this.width2 - this.topOffset - this.topOffset);
        this.contentBottom = (short)(this.itemY + this.viewHeight);
        this.labelInset = (byte)((this.iconSize - engine.charWidth) / 2);
        break;
      case 2:
        this.contentY2 = (this.itemY = (short)(this.topOffset + this.originY + this.frameOffset));
        // Tabs on the left push the content right by iconSize and narrow it by the same amount.
        this.contentX = (short)(this.originX + this.iconSize + this.topOffset);
        this.viewHeight = (short)(this.height2 - this.topOffset - this.topOffset - this.frameOffset);
        this.scrollOffset = (short)(this.width2 - this.topOffset - this.topOffset - this.iconSize);
        this.contentBottom = (short)(this.itemY + this.viewHeight);
        this.labelInset = (byte)((this.iconSize - engine.fontHeight) / 2);
        break;
      case 3:
        this.contentY2 = (this.itemY = (short)(this.topOffset + this.originY + this.frameOffset));
        // Tabs on the right narrow the content but leave its left edge in place.
        this.contentX = (short)(this.originX + this.topOffset);
        this.viewHeight = (short)(this.height2 - this.topOffset - this.topOffset - this.frameOffset);
        this.scrollOffset = (short)(this.width2 - this.topOffset - this.topOffset - this.iconSize);
        this.contentBottom = (short)(this.itemY + this.viewHeight);
        this.labelInset = (byte)((this.iconSize - engine.fontHeight) / 2);
        break;
      default:
        break;
      }
    }
  }

  /**
   * Handles a press: a point inside the content area goes to currentItem.update, a point on
   * another tab switches to it through selectItem, and anything else, including the already
   * selected tab, falls to Panel.update and returns 1 without scripts. After a content hit or a
   * tab switch the soundOn script runs if set, otherwise the host's getSpeed is called when
   * listenerArg is nonzero. Every path returns 1.
   */
  @Override
  protected final byte update()
  {
    this.pressed = true;
    short touchX = Engine.cursor.cursorX;
    short touchY = Engine.cursor.cursorY;
    // Hit tests compare the distance from the centre with half the size. Edges are therefore
    // excluded, and an odd size loses a pixel to integer division. startX and startY include the
    // parent's shift, so these sums convert the pointer into content coordinates.
    if ((Math.abs(touchX - this.startX - this.contentX + this.originX - this.scrollOffset / 2) < this.scrollOffset / 2) && (Math.abs(touchY - this.startY - this.contentY2 + this.originY - this.viewHeight / 2) < this.viewHeight / 2))
    {
      this.currentItem.update();
    }
    else
    {
      // 查找被点中的标签
      int i = 0;
      // Linear scan of the tab rectangles; i ends as the first hit or -1. The y test adds
      // frameOffset, the same offset drawLabels adds when drawing tabs.
      while (true)
      {
        if (i >= this.items.length)
        {
          i = -1;
          break;
        }
        if ((Math.abs(touchX - this.startX - this.lefts[i] + this.originX + this.topOffset - this.padding - this.widths[i] / 2) < this.widths[i] / 2) && (Math.abs(touchY - this.startY - this.tops[i] - this.frameOffset - this.heights[i] / 2) < this.heights[i] / 2)) break;
        ++i;
      }
      // Tapping the selected tab is no change, so it is treated like a miss.
      if ((i < 0) || (i == this.selectedIndex))
      {
        super.update();
        return 1;
      }

      selectItem(i);
    }
    if (this.soundOn != null)
    {
      GameScene.netHandler.runScript(this, this.soundOn, 0, this.listenerArg);
    }
    else if ((this.listenerArg != 0) && (this.host != null))
    {
      this.host.getSpeed(this, this.listenerArg);
    }
    return 1;
  }

  /**
   * Switches the shown child to items[index]; does nothing when index is already selected. The old
   * child is reset and deactivated with its descendants, the new one made visible, sent event -6
   * and updated, then event -1 on this menu repaints it. Finally the new child's dataA script
   * runs, or the host's getCritChance is called when there is no script and listenerArg is
   * nonzero. index must lie in 0..itemCount-1 and is stored as a byte.
   */
  protected final void selectItem(int index)
  {
    if (index != this.selectedIndex)
    {
      this.currentItem.reset();//移除原先的选中项状态
      setActiveRecursive(this.currentItem, false);

      this.currentItem = this.items[index];//设置新的选中项
      this.selectedIndex = (byte)index;
      this.currentItem.visible = true;
      this.currentItem.updateEffect(true);
      this.currentItem.onEvent(0, 0, -6, 0, null);

      this.currentItem.update();

      // Event -1 calls onScrollChanged or onLayoutChanged, so the tab strip is repainted with the
      // new focus image.
      onEvent(0, 0, -1, 0, null);

      if (this.currentItem.dataA != null)
        GameScene.netHandler.runScript(this.currentItem, this.currentItem.dataA, 0, this.listenerArg);
      else if ((this.listenerArg != 0) && (this.host != null))
        this.host.getCritChance(this, this.listenerArg);
    }
  }

  /**
   * Clears the cursor text, then either releases the whole menu when flag 128 is set or drops
   * focus: the focused child moves to focusedChild before its reset, currentItem is reset, and the
   * soundOff script runs if present.
   */
  @Override
  protected final void reset()
  {
    Engine.cursor.setText((String)null);
    if (GameConnection.hasFlag(this.flags, 128))
    {
      release();//移除容器
    }
    else
    {
      if (this.focusedItem != null)
      {
        this.focusedChild = this.focusedItem;
        this.focusedItem = null;
        this.focusedChild.reset();
      }
      this.currentItem.reset();
      if (this.soundOff != null)
        GameScene.netHandler.runScript(this, this.soundOff, 0, this.listenerArg);
    }
  }

  /**
   * Routes a key to a touchable focused child first, otherwise to currentItem only when the cursor
   * lies inside its screen rectangle, edges included; any other case returns 0.
   */
  @Override
  protected final int handleKey(int key, short value)
  {
    if ((this.focusedItem != null) && (this.focusedItem.touchable))
      return this.focusedItem.handleKey(key, value);
    short touchX = Engine.cursor.cursorX;
    short touchY = Engine.cursor.cursorY;
    if ((this.currentItem.screenX <= touchX) && (this.currentItem.screenX + this.currentItem.width >= touchX) && (this.currentItem.screenY <= touchY) && (this.currentItem.screenY + this.currentItem.height >= touchY))
      return this.currentItem.handleKey(key, value);
    return 0;
  }

  /**
   * Unlike handleKey, release events reach currentItem without a cursor bounds check when no
   * touchable child holds focus.
   */
  @Override
  protected final int handleRelease(int key, short value)
  {
    if ((this.focusedItem != null) && (this.focusedItem.touchable))
      return this.focusedItem.handleRelease(key, value);
    return this.currentItem.handleRelease(key, value);
  }

  /**
   * Same routing as handleRelease: a touchable focused child first, else currentItem.
   */
  @Override
  protected final int handleAction(int key, short value)
  {
    if ((this.focusedItem != null) && (this.focusedItem.touchable))
      return this.focusedItem.handleAction(key, value);
    return this.currentItem.handleAction(key, value);
  }

  /**
   * Handles a touch inside the menu's screen rectangle in priority order: focused child, then any
   * touchable body item under the point, then the content area, then the tab strip. A touch
   * outside resets the menu and returns 0 when unusedFlag is set, else -1. Returns 1 when focus or
   * the selected tab changes here, otherwise the child's result or 0.
   */
  @Override
  protected final byte handleTouch(int dx, int dy, int touchX, int touchY)
  {
    if ((this.screenX <= touchX) && (this.screenX + this.width >= touchX) && (this.screenY <= touchY) && (this.screenY + this.height >= touchY))
    {
      Element2 node;
      // Focused child's result: -1 drops focus and falls through to hit testing, 100 asks to move
      // focus, 0 and 1 are returned as is, and any other value also falls through.
      if (this.focusedItem != null)
        switch (this.focusedItem.handleTouch(dx, dy, touchX, touchY))
        {
        case -1:
          this.focusedItem = null;
          break;
        case 100:
          // 焦点移到下一个或上一个可触控的元素
          if ((dx < 0) || (dy < 0))
          {
            node = (Element2)this.focusedItem.next;
            while (node != null)
            {
              if ((node.visible) && (node.touchable))
              {
                this.focusedItem.reset();
                node.update();
                this.focusedItem = node;
                return 1;
              }
              node = (Element2)node.next;
            }
            return 0;
          }
          if ((dx > 0) || (dy > 0))
          {
            node = (Element2)this.focusedItem.prev;
            while (node != null)
            {
              if ((node.visible) && (node.touchable))
              {
                this.focusedItem.reset();
                node.update();
                this.focusedItem = node;
                return 1;
              }
              node = (Element2)node.prev;
            }
            return 0;
          }
          return 0;
        case 0:
          return 0;
        case 1:
          return 1;
        default:
          break;
        }

      // Body items are scanned from bodyTail along next; the first touchable one containing the
      // point gains focus and is updated.
      node = this.bodyTail;
      while (node != null)
      {
        if ((node.touchable) && (node.screenX <= touchX) && (node.screenX + node.width >= touchX) && (node.screenY <= touchY) && (node.screenY + node.height >= touchY))
        {
          this.focusedItem = node;
          node.update();
          return 1;
        }
        node = (Element2)node.next;
      }
      // Same centre-distance test as update, so a touch in the content area goes to the shown
      // child.
      if ((Math.abs(touchX - this.startX - this.contentX + this.originX - this.scrollOffset / 2) < this.scrollOffset / 2) && (Math.abs(touchY - this.startY - this.contentY2 + this.originY - this.viewHeight / 2) < this.viewHeight / 2))
      {
        return this.currentItem.handleTouch(dx, dy, touchX, touchY);
      }
      int i = 0;
      while (true)
      {
        if (i >= this.items.length)
        {
          i = -1;
          break;
        }
        if ((Math.abs(touchX - this.startX - this.lefts[i] + this.originX + this.topOffset - this.padding - this.widths[i] / 2) < this.widths[i] / 2) && (Math.abs(touchY - this.startY - this.tops[i] - this.frameOffset - this.heights[i] / 2) < this.heights[i] / 2)) break;
        ++i;
      }
      // Same switch as selectItem, done inline; 1 reports the change, while a miss or the selected
      // tab returns 0.
      if ((i >= 0) && (i != this.selectedIndex))
      {
        this.currentItem.reset();
        setActiveRecursive(this.currentItem, false);

        this.currentItem = this.items[i];
        this.selectedIndex = (byte)i;
        this.currentItem.visible = true;
        this.currentItem.updateEffect(true);
        this.currentItem.onEvent(0, 0, -6, 0, null);

        this.currentItem.update();

        onEvent(0, 0, -1, 0, null);

        if (this.currentItem.dataA != null)
          GameScene.netHandler.runScript(this.currentItem, this.currentItem.dataA, 0, this.listenerArg);
        else if ((this.listenerArg != 0) && (this.host != null))
          this.host.getCritChance(this, this.listenerArg);
        return 1;
      }
      return 0;
    }

    // Touch outside: reset drops focus, or releases the menu when flag 128 is set.
    reset();

    if (this.unusedFlag)
      return 0;
    return -1;
  }

  /**
   * Draws the tab strip: an optional fill in backColor, a separator line between strip and
   * content, then for image tabs one slice of the normal or focus image per tab. Layouts 0 and 1
   * use a horizontal strip iconSize tall and scrollOffset+padding wide; layouts 2 and 3 use a
   * vertical strip iconSize wide and viewHeight plus twice padding tall.
   */
  private void drawLabels(Canvas canvas, Paint paint)
  {
    if ((this.layoutType == 0) || (this.layoutType == 1))
    {
      int stripWidth = this.scrollOffset + this.padding;
      int stripX = this.originX + this.topOffset - this.padding;
      // The strip's y follows the first tab's row, and contentY makes it move with scrolling.
      int stripY = this.contentY + this.tops[0] + this.frameOffset;
      if (this.backColor != -1)
      {
        paint.setColor(this.backColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(stripX, stripY, stripX + stripWidth, stripY + this.iconSize, paint);
        paint.setStyle(Paint.Style.STROKE);
      }
      paint.setColor(-8403737);
      // For horizontal strips the line runs along the strip's bottom edge from the first tab's
      // left edge to the strip's right end.
      canvas.drawLine(stripX + this.lefts[0], stripY + this.iconSize, stripX + stripWidth, stripY + this.iconSize, paint);
    }
    else
    {
      int stripHeight = this.viewHeight + this.padding + this.padding;
      int stripX = this.originX + this.topOffset - this.padding;
      int lineX = this.originX + this.iconSize + this.padding;
      int stripY = this.contentY + this.tops[0] + this.frameOffset;
      if (this.backColor != -1)
      {
        paint.setColor(this.backColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(stripX, stripY, stripX + this.iconSize, stripY + stripHeight, paint);
        paint.setStyle(Paint.Style.STROKE);
      }
      paint.setColor(-8403737);
      // For vertical strips the line is a full-height rule at originX + iconSize + padding.
      canvas.drawLine(lineX, stripY, lineX, stripY + stripHeight, paint);
    }
    if (this.hasLabels)
    {
      // 标签图片按各项长度依次截取
      int shift = 0;
      int tabX;
      int tabY;
      Bitmap bitmap;
      for (int k = 0; k < this.itemCount; ++k)
      {
        if (k == this.selectedIndex)
          bitmap = this.focusBitmap;
        else
          bitmap = this.normalBitmap;
        // A tab whose image has not arrived yet is skipped; the -20 case of onEvent calls
        // onScrollChanged or onLayoutChanged once it is stored.
        if (bitmap == null) {
          continue;
        }
        switch (this.layoutType)
        {
        case 0:
        case 1:
          // save and restore keep each tab's clip from narrowing the next draw.
          canvas.save();
          tabX = this.lefts[k];
          tabY = this.contentY + this.tops[k] + this.frameOffset;
          canvas.clipRect(tabX, tabY, tabX + this.widths[k], tabY + bitmap.getHeight());
          canvas.drawBitmap(bitmap, tabX - shift, tabY, null);
          canvas.restore();
          shift += this.widths[k];
          break;
        case 2:
        case 3:
          canvas.save();
          tabX = this.lefts[k];
          tabY = this.contentY + this.tops[k] + this.frameOffset;
          canvas.clipRect(tabX, tabY, tabX + bitmap.getWidth(), tabY + this.heights[k]);
          canvas.drawBitmap(bitmap, tabX, tabY - shift, null);
          canvas.restore();
          shift += this.heights[k];
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * Dispatches menu events: -1 repaints, -5 lays out children and tabs, -20 stores a requested
   * image, -14 applies scroll and animation shifts, -10 to -12 go to the shown child, -4 places
   * the menu in a parent's flow; -100 is ignored and any other event goes to Panel with obj
   * replaced by null.
   */
  @Override
  public final void onEvent(int argX, int argY, int event, int arg, Object obj)
  {
    switch (event)
    {
    case -1:
      if (this.parent == null)
      {
        onScrollChanged();
      }
      else
      {
        short left = this.originX;
        short top = this.contentY;
        short w = this.width2;
        short h = this.height2;
        onLayoutChanged();
      }
      break;
    case -5:
    {
      // 排列子项并计算各标签的位置
      this.ready = false;
      // Screen bounds extend the drawn area by the margin on each side: width2 100 with marginLeft
      // 4 gives width 108 starting 4 to the left.
      this.screenX = (short)(this.startX - this.marginLeft);
      this.screenY = (short)(this.startY - this.marginTop);
      this.width = (short)(this.width2 + this.marginLeft + this.marginLeft);
      this.height = (short)(this.height2 + this.marginTop + this.marginTop);
      Panel child = (Panel)this.topItems;
      int index = 0;
      this.state5 = 1;
      // Children are gathered by following prev from topItems; the chain must hold exactly
      // itemCount panels, since items has that size and every slot is used below. Each child is
      // fitted to this menu's content rectangle, shifted by the combined scroll offset, stripped
      // of its own frame inset and hidden until chosen.
      while (child != null)
      {
        this.items[index] = child;
        child.originX = this.contentX;
        child.originY = this.contentY2;
        child.width2 = this.scrollOffset;
        child.height2 = this.viewHeight;
        child.contentX = this.contentX;
        child.itemY = this.contentY2;
        child.contentY2 = this.contentY2;
        // A bordered child loses iconPadding from its inner height.
        if (child.hasBorder)
          child.viewHeight = (short)(child.height2 - child.iconPadding);
        else
          child.viewHeight = child.height2;
        child.contentBottom = (short)(child.itemY + child.viewHeight);
        child.scrollOffset = child.width2;
        // The child scrolls with this menu: its content is drawn itemOffset above its origin.
        child.itemOffset = (short)(this.scrollPos + this.itemOffset);
        child.contentY = (short)(child.originY - child.itemOffset);
        child.itemY -= child.itemOffset;
        child.contentBottom -= child.itemOffset;
        child.startY = (short)(child.contentY + child.animY);
        child.startX = (short)(child.originX + child.animX);
        child.hasIcon = false;
        child.hasFlagFour = false;
        child.topOffset = 0;
        child.visible = false;
        // Children draw with the menu's canvas and paint and clip to the content rectangle.
        child.canvas = this.canvas;
        child.paint = this.paint;
        child.left = child.originX;
        child.top = child.contentY;
        child.right = (child.originX + child.width2);
        child.bottom = (child.originY + child.height2);

        child = (Panel)child.prev;
        ++index;
      }
      // The soundClick script runs on the first layout pass only and is then cleared.
      if (this.soundClick != null)
      {
        GameScene.netHandler.runScript(this, this.soundClick, 0, this.listenerArg);
        this.soundClick = null;
      }
      // Only the selected child becomes visible; the loop above hid all the others.
      this.currentItem = this.items[this.selectedIndex];//关联当前关联项
      this.currentItem.visible = true;
      // Each child lays out its own contents through its own -5 event.
      for (int j = 0; j < this.items.length; ++j) {
        this.items[j].onEvent(0, 0, -5, 0, null);
      }
      // Shared 13-entry flow record: 4 and 5 give the origin, 6 and 7 the area size, 8 and 9
      // scroll offsets, 10 and 11 the animation shift, 12 the running bottom. The -4 case shows a
      // child writing its rectangle into 0 to 3 and raising 12, so the record is refilled before
      // the side items.
      short[] layout = new short[13];
      if (this.bodyItems != null)
      {
        layout[0] = this.originX;
        layout[1] = this.originY;
        layout[2] = 0;
        layout[3] = 0;
        layout[4] = this.originX;
        layout[5] = this.originY;
        layout[6] = this.width2;
        layout[7] = this.height2;
        layout[8] = 0;
        layout[9] = this.itemOffset;
        layout[12] = this.originY;
        layout[10] = this.animX;
        layout[11] = this.animY;
        layoutItems(layout, this.bodyItems);
      }
      if (this.sideItems != null)
      {
        layout[0] = this.originX;
        layout[1] = this.originY;
        layout[2] = 0;
        layout[3] = 0;
        layout[4] = this.originX;
        layout[5] = this.originY;
        layout[6] = this.width2;
        layout[7] = this.height2;
        layout[8] = 0;
        layout[9] = this.itemOffset;
        layout[12] = this.originY;
        layout[10] = this.animX;
        layout[11] = this.animY;
        layoutItems(layout, this.sideItems);
      }
      // tabX is absolute and tabY relative to contentY; both step out by padding and in by
      // topOffset.
      int tabX = this.originX + this.topOffset - this.padding;
      int tabY = this.topOffset - this.padding;
      // lefts and widths restart from the constructor's runs on every pass, so the additions below
      // never accumulate.
      System.arraycopy(this.itemStarts, 0, this.lefts, 0, this.itemCount);
      System.arraycopy(this.itemSizes, 0, this.widths, 0, this.itemCount);
      for (int n = 0; n < this.items.length; ++n)
        switch (this.layoutType)
        {
        // Top tabs: one row at tabY, each iconSize tall. A text tab's offset centres its caption,
        // so width 60 with text 40 wide gives 10; a zero width becomes the text width plus 5.
        case 0:
          if (!this.hasLabels)
          {
            this.labels[n] = this.items[n].caption;
            this.labelOffsets[n] = (byte)(int)((this.widths[n] - this.scrollHost.textPaint.measureText(this.labels[n])) / 2.0F);
            if (this.widths[n] == 0) {
              this.widths[n] = (short)(int)(this.scrollHost.textPaint.measureText(this.labels[n]) + 5.0F);
            }
          }
          this.tops[n] = (short)tabY;
          this.lefts[n] += (short)tabX;
          this.heights[n] = this.iconSize;
          break;
        case 1:
          if (!this.hasLabels)
          {
            this.labels[n] = this.items[n].caption;
            this.labelOffsets[n] = (byte)(int)((this.widths[n] - this.scrollHost.textPaint.measureText(this.labels[n])) / 2.0F);
            if (this.widths[n] == 0) {
              this.widths[n] = (short)(int)(this.scrollHost.textPaint.measureText(this.labels[n]) + 5.0F);
            }
          }
          // Bottom tabs: the row sits below the content, viewHeight plus twice padding down from
          // tabY, less frameOffset because drawLabels adds it back.
          this.tops[n] = (short)(this.viewHeight + tabY + this.padding + this.padding - this.frameOffset);
          this.lefts[n] += (short)tabX;
          this.heights[n] = this.iconSize;
          break;
        case 2:
          // Left tabs turn the runs sideways: the run start becomes the tab's top, the run length
          // its height and iconSize its width. A text tab with zero length gets charWidth per
          // character plus 5.
          if (!this.hasLabels)
          {
            this.labels[n] = this.items[n].caption;
            this.labelOffsets[n] = (byte)((this.heights[n] - this.scrollHost.charWidth * this.labels[n].length()) / 2);
            if (this.widths[n] == 0) {
              this.heights[n] = (short)(this.scrollHost.charWidth * this.labels[n].length() + 5);
            }
            else
              this.heights[n] = this.widths[n];
          }
          else {
            this.heights[n] = this.widths[n];
          }
          this.widths[n] = this.iconSize;
          this.tops[n] = (short)(this.lefts[n] + tabY);
          this.lefts[n] = (short)tabX;
          break;
        case 3:
          if (!this.hasLabels)
          {
            this.labels[n] = this.items[n].caption;
            this.labelOffsets[n] = (byte)((this.heights[n] - this.scrollHost.charWidth * this.labels[n].length()) / 2);
            if (this.widths[n] == 0) {
              this.heights[n] = (short)(this.scrollHost.charWidth * this.labels[n].length() + 5);
            }
            else
              this.heights[n] = this.widths[n];
          }
          else {
            this.heights[n] = this.widths[n];
          }
          this.widths[n] = this.iconSize;
          this.tops[n] = (short)(this.lefts[n] + tabY);
          // Right tabs match left tabs but sit scrollOffset to the right of tabX, past the
          // content.
          this.lefts[n] = (short)(this.scrollOffset + tabX);
          break;
        default:
          break;
        }

      // The effect timer is scheduled once; later passes find effectHandle already set.
      if ((this.layoutMode > 0) && (this.effectHandle == null))
      {
        this.effectHandle = GameScene.ticker1.schedule(this, this.effectId);
      }

      this.ready = true;
      // Only a root menu repaints here.
      if (this.parent == null) onScrollChanged();
      break;
    }
    case -20:
      // An image arriving after release (releaseFlag 1) goes straight back to the cache instead of
      // being kept.
      if (this.releaseFlag == 1)
      {
        ObjLoader.cache.releaseBitmap((CacheEntry)obj);
      }
      else
      {
        switch (argY)
        {
        case 0:
          this.leftImage = ((CacheEntry)obj);
          this.normalBitmap = ((Bitmap)this.leftImage.value);
          break;
        case 1:
          this.rightImage = ((CacheEntry)obj);
          this.focusBitmap = ((Bitmap)this.rightImage.value);
          break;
        // The background image returns without a repaint, unlike the tab images.
        case 10:
          this.imageHolder = ((CacheEntry)obj);
          this.bitmap = ((Bitmap)this.imageHolder.value);
          return;
        default:
          break;
        }
        if (this.parent == null)
        {
          onScrollChanged();
        }
        else
        {
          short left = this.originX;
          short top = this.contentY;
          short w = this.width2;
          short h = this.height2;
          onLayoutChanged();
        }
      }
      break;
    case -100:
      break;
    case -14:
    {
      // mode scales the parent's scrollPos, so mode 0 ignores the parent's scrolling; argX and
      // argY are the animation shift.
      this.itemOffset = (short)(this.parent.itemOffset + this.parent.scrollPos * this.mode);
      this.animX = (short)argX;
      this.animY = (short)argY;
      this.contentY = (short)(this.originY - this.itemOffset);
      // Layout 1 starts content at topOffset; every other layout also skips iconSize.
      if (this.layoutType == 1)
        this.itemY = (short)(this.contentY + this.topOffset);
      else
        this.itemY = (short)(this.contentY + this.iconSize + this.topOffset);
      this.contentBottom = (short)(this.itemY + this.viewHeight);
      this.startY = (short)(this.contentY + argY);
      this.startX = (short)(this.originX + argX);
      this.screenX = (short)(this.startX - this.marginLeft);
      this.screenY = (short)(this.startY - this.marginTop);
      // Visibility is a vertical overlap test: the distance between centres must be below half the
      // summed heights. Example: a parent area 100 tall at 0 and this menu 40 tall at 90 give
      // centres 50 and 110, and 60 < 70, so it is visible. mode 1 tests against the parent's view
      // area, other modes against its whole content.
      if (this.useClip)
      {
        if (this.mode == 1) {
          this.visible = (Math.abs(this.height2 / 2 + this.contentY - (this.parent.viewHeight / 2 + this.parent.itemY)) < (this.parent.viewHeight + this.height2) / 2);
        }
        else {
          this.visible = (Math.abs(this.height2 / 2 + this.contentY - (this.parent.height2 / 2 + this.parent.contentY)) < (this.parent.height2 + this.height2) / 2);
        }
      }
      else {
        this.visible = false;
      }
      // The shift is forwarded to the shown child and every body and side item, passing this menu
      // as obj.
      this.currentItem.onEvent(argX, argY, -14, 0, this);

      Element node = this.bodyItems;
      while (node != null)
      {
        node.onEvent(argX, argY, -14, 0, this);

        node = node.prev;
      }

      for (node = this.sideItems; node != null; node = node.prev)
      {
        node.onEvent(argX, argY, -14, 0, this);
      }
      break;
    }
    case -12:
    case -11:
    case -10:
      // Events -10 to -12 concern only the shown child.
      this.currentItem.onEvent(argX, argY, event, arg, obj);
      break;
    case -4:
    {
      // 按父容器传入的排版信息重新定位
      short[] bounds = (short[])obj;
      if (this.originY > bounds[12])
        bounds[12] = this.originY;
      // Wraps to a new row when mode is 1 and the menu is wider than the room left, unless it
      // already starts at the row's left edge. Example: a row from x 0 with width 300 and originX
      // 220 leaves 80, so width2 100 moves to x 0 at the y in bounds[12].
      int remaining = bounds[6] + bounds[4] - this.originX;
      if ((this.width2 > remaining) && (this.mode == 1) && (bounds[6] > remaining))
      {
        this.originX = bounds[4];
        this.originY = bounds[12];
      }
      // Same geometry as the constructor, but the content width includes padding and text metrics
      // come from scrollHost.
      switch (this.layoutType)
      {
      case 0:
        this.contentY2 = (this.itemY = (short)(this.originY + this.topOffset + this.iconSize + this.frameOffset));
        this.contentX = (short)(this.originX + this.topOffset);
        this.viewHeight = (short)(this.height2 - this.topOffset - this.topOffset - this.iconSize - this.frameOffset);
        this.scrollOffset = (short)(this.width2 - this.topOffset - this.topOffset + this.padding);
        this.contentBottom = (short)(this.itemY + this.viewHeight);
        this.labelInset = (byte)((this.iconSize - this.scrollHost.charWidth) / 2);
        break;
      case 1:
        this.contentY2 = (this.itemY = (short)(this.originY + this.topOffset + this.frameOffset));
        this.contentX = (short)(this.originX + this.topOffset);
        this.viewHeight = (short)(this.height2 - this.topOffset - this.topOffset - this.iconSize - this.frameOffset);
        this.scrollOffset = (short)(this.width2 - this.topOffset - this.topOffset + this.padding);
        this.contentBottom = (short)(this.itemY + this.viewHeight);
        this.labelInset = (byte)((this.iconSize - this.scrollHost.charWidth) / 2);
        break;
      case 2:
        this.contentY2 = (this.itemY = (short)(this.topOffset + this.originY + this.frameOffset));
        this.contentX = (short)(this.originX + this.iconSize + this.topOffset);
        this.viewHeight = (short)(this.height2 - this.topOffset - this.topOffset - this.frameOffset);
        this.scrollOffset = (short)(this.width2 - this.topOffset - this.topOffset - this.iconSize + this.padding);
        this.contentBottom = (short)(this.itemY + this.viewHeight);
        this.labelInset = (byte)((this.iconSize - this.scrollHost.fontHeight) / 2);
        break;
      case 3:
        this.contentY2 = (this.itemY = (short)(this.topOffset + this.originY + this.frameOffset));
        this.contentX = (short)(this.originX + this.topOffset);
        this.viewHeight = (short)(this.height2 - this.topOffset - this.topOffset - this.frameOffset);
        this.scrollOffset = (short)(this.width2 - this.topOffset - this.topOffset - this.iconSize + this.padding);
        this.contentBottom = (short)(this.itemY + this.viewHeight);
        this.labelInset = (byte)((this.iconSize - this.scrollHost.fontHeight) / 2);
        break;
      default:
        break;
      }
      // The parent offsets in bounds[8] and bounds[9] shift everything up by their sum.
      this.itemOffset = (short)(bounds[9] + bounds[8]);
      this.contentY = (short)(this.originY - this.itemOffset);
      this.itemY -= this.itemOffset;
      this.contentBottom -= this.itemOffset;
      this.startY = (short)(this.contentY + this.animY);
      this.startX = (short)(this.originX + this.animX);
      // Hidden when clipping is off or the parent is hidden; otherwise the same overlap test as
      // -14, against a parent area whose top is bounds[5] less the offsets.
      if ((!this.useClip) || (!this.parent.visible))
        this.visible = false;
      else {
        this.visible = (Math.abs(this.height2 / 2 + this.contentY - (bounds[7] / 2 + bounds[5] - bounds[9] - bounds[8])) < (bounds[7] + this.height2) / 2);
      }
      this.screenX = (short)(this.startX - this.marginLeft);
      this.screenY = (short)(this.startY - this.marginTop);
      this.width = (short)(this.width2 + this.marginLeft + this.marginLeft);
      this.height = (short)(this.height2 + this.marginTop + this.marginTop);

      // With positions known, the -5 pass rebuilds children and tabs.
      onEvent(0, 0, -5, 0, null);

      // The running bottom grows to this menu's bottom edge, and entries 0 to 3 report its
      // rectangle back to the parent.
      if (bounds[12] < this.originY + this.height2)
        bounds[12] = (short)(this.originY + this.height2);
      bounds[0] = this.originX;
      bounds[1] = this.originY;
      bounds[2] = this.width2;
      bounds[3] = this.height2;

      // left, top, right and bottom form the clip rectangle used by drawContent.
      this.left = this.originX;
      this.top = this.originY;
      this.right = (this.originX + this.width2);
      this.bottom = (this.originY + this.height2);
      break;
    }
    default:
      super.onEvent(argX, argY, event, arg, null);
    }
  }

  /**
   * Paints nothing while hidden; otherwise clips to left/top/right/bottom and, if that clip is not
   * empty, draws background fill, background image, selected child, visible side items, the tab
   * strip, the frame and visible body items in that order, so body items end on top.
   */
  @Override
  protected final void drawContent(Canvas canvas, Paint paint)
  {
    if (!this.visible)
    {
      return;
    }
    canvas.save();
    if (canvas.clipRect(this.left, this.top, this.right, this.bottom))
    {
      if (this.backColor != -1)
      {
        paint.setColor(this.backColor);
        paint.setStyle(Paint.Style.FILL);
        if (this.gridLayout == null)
          canvas.drawRoundRect(new RectF(this.originX, this.contentY, this.originX + this.width2, this.contentY + this.height2), this.cornerRadius, this.cornerRadius, paint);
        else {
          // gridLayout insets: index 1 is horizontal and index 0 vertical.
          canvas.drawRoundRect(new RectF(this.originX + this.gridLayout.startInsets[1], this.contentY + this.gridLayout.startInsets[0], this.originX + this.width2 - this.gridLayout.endInsets[1], this.contentY + this.height2 - this.gridLayout.endInsets[0]), this.cornerRadius, this.cornerRadius, paint);
        }
        // A translucent backColor leaves its alpha in the shared paint, so alpha is reset to 255
        // for later draws.
        if ((this.backColor & 0xFF000000) != -16777216) paint.setAlpha(255);
      }
      if (this.bitmap != null)
      {
        if (this.gridLayout == null)
          canvas.drawBitmap(this.bitmap, this.originX, this.contentY, null);
        else
          canvas.drawBitmap(this.bitmap, this.originX + this.gridLayout.startInsets[1], this.contentY + this.gridLayout.startInsets[0], null);
      }
      this.items[this.selectedIndex].drawContent(canvas, paint);
      Element2 node = this.sideItems;
      while (node != null)
      {
        if (node.visible) {
          node.draw(canvas, paint, 0);
        }
        node = (Element2)node.prev;
      }
      drawLabels(canvas, paint);
      // A pieceLayout frame takes precedence; without one, hasFlagFour draws borderColor on the
      // outer pixel and focusBorderColor one pixel in.
      if (this.pieceLayout != null)
      {
        this.pieceLayout.drawCell(this.originX, this.contentY, (byte)0, (byte)0, (byte)0, canvas);
      }
      else if (this.hasFlagFour)
      {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(this.borderColor);
        canvas.drawRoundRect(new RectF(this.originX, this.contentY, this.originX + this.width2 - 1, this.contentY + this.height2 - 1), this.cornerRadius, this.cornerRadius, paint);
        paint.setColor(this.focusBorderColor);
        canvas.drawRoundRect(new RectF(this.originX + 1, this.contentY + 1, this.originX + this.width2 - 2, this.contentY + this.height2 - 2), this.cornerRadius, this.cornerRadius, paint);
      }

      for (node = this.bodyItems; node != null; node = (Element2)node.prev)
      {
        if (node.visible)
          node.draw(canvas, paint, 0);
      }
    }
    canvas.restore();
  }

  /**
   * Tears the menu down: runs the soundHover script once, or calls the host's getSlotValue for a
   * root menu with a host; hands the cursor back to sceneLoader if it pointed here; sets
   * releaseFlag so images still arriving are returned; releases every child; returns the cached
   * images; and cancels the effect timer.
   */
  @Override
  public final void release()
  {
    if (this.soundHover != null)
    {
      GameScene.netHandler.runScript(this, this.soundHover, 0, this.listenerArg);
      this.soundHover = null;
    }
    else if ((this.parent == null) && (this.host != null))
    {
      this.host.getSlotValue(this, this.listenerArg);
    }
    if (Engine.cursor.engine == this)
    {
      Engine.cursor.engine = Engine.sceneLoader;
    }

    this.releaseFlag = 1;
    this.visible = false;
    for (int i = 0; i < this.items.length; ++i)
    {
      this.items[i].release();
    }
    // Each entry is nulled after being returned, so a second release does not return it again.
    if (this.leftImage != null)
    {
      ObjLoader.cache.releaseBitmap(this.leftImage);
      this.leftImage = null;
    }
    if (this.rightImage != null)
    {
      ObjLoader.cache.releaseBitmap(this.rightImage);
      this.rightImage = null;
    }
    if (this.imageHolder != null)
    {
      ObjLoader.cache.releaseBitmap(this.imageHolder);
      this.imageHolder = null;
      this.bitmap = null;
    }

    if (this.effectHandle != null)
    {
      GameScene.ticker1.cancel(this.effectHandle);
      this.effectHandle = null;
    }
  }
}
