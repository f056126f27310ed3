/*
 * Builds, scrolls and paints a table of MenuItem cells, and turns pointer, drag and key input into
 * cursor moves and selections. The constructor parses a byte block for column widths, selection
 * slots, colours and header captions, while readState, addCells, addRowWithTexts, appendRow and
 * removeRow replace the cells array. layoutCells and the -4 layout event then derive content
 * totals, scroll bars, the visible row and column ranges and each cell's position, which draw uses
 * to paint only visible cells. Scroll changes reach the cells through updateCellPositions, and
 * cells linked after cellListHead receive the -7 animation tick. Most changes end by calling the
 * parent container's onLayoutChanged.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.lang.reflect.Array;

/**
 * A scrollable grid of MenuItem cells, rowCount by columnsPerRow, indexed cells[row][col].
 * cursorRow and column2 mark the cursor through state bit 0x02. activeRow, activeColumn and activeCells
 * hold the selection, which uses state 3. Methods that reshape cells synchronize on this, as draw
 * does.
 */
public final class GridWidget extends Element2
{

    /**
     * Value read by readState; the -4 layout event hands it once to Engine.dispatch with event
     * code -21 and argument 1, then zeroes it so later layouts do not repeat the call.
     */
    short pendingRemoveRows;
    /**
     * The vertical bar, placed at the right edge (x = originX + viewWidth) and ranged over
     * totalRowsHeight; rightScrollBar is the horizontal bar along the bottom, ranged over
     * totalColumnsWidth. Both are rebuilt on every layout in which content overflows the view.
     */
    ProgressBar2 leftScrollBar;
    ProgressBar2 rightScrollBar;
    /**
     * Filled by event -21: with y 0 the previous pair is set, otherwise the current pair; release
     * hands the cached entries back.
     */
    TileMap previousAnim;
    TileMap currentAnim;
    CacheEntry previousImage;
    CacheEntry currentImage;
    /**
     * Time of the latest -7 tick and the time animFrame last advanced; their gap is compared with
     * effectId in milliseconds.
     */
    long lastFrameTime;
    long lastAnimTime;
    String label;
    short labelWidth;
    short labelX;
    short labelY;
    /**
     * Together with firstVisibleColumn, firstVisibleRow and lastVisibleRow, an inclusive visible
     * range that bounds draw's loops. The last indexes are clamped to the last real row or column,
     * so an empty grid gives lastVisibleRow -1 and no row is drawn.
     */
    byte lastVisibleColumn;
    /**
     * Sum of columnWidths; dragging keeps scrollX within 0 to totalColumnsWidth - viewWidth.
     */
    short totalColumnsWidth;
    /**
     * Content height plus 2 px; with fixed rows, 10 rows of 20 px give 202.
     */
    short totalRowsHeight;
    /**
     * Height of the cell area, height2 minus headerHeight, set by the -4 layout event, which also
     * sets viewWidth to width2.
     */
    short viewHeight;
    short viewWidth;
    /**
     * Current frame of currentAnim, wrapping to 0 when it reaches currentAnim.tileIds[0].
     */
    byte animFrame;
    /**
     * Pixel offsets of the content inside the view; cell positions subtract them from the grid
     * origin.
     */
    short scrollY;
    short scrollX;
    /**
     * Counterpart of pendingRemoveRows, dispatched with argument 0 by layoutCells or the -4 event
     * and then zeroed.
     */
    short pendingAddRows;
    /**
     * Indexed [row][column]; each row built by the shown methods holds columnsPerRow cells, even
     * when cellCount leaves part of the last row unused.
     */
    MenuItem[][] cells;
    short rowCount;
    /**
     * Count of cells in use; rows are sized to the ceiling of cellCount / columnsPerRow, and draw
     * paints at most this many cells.
     */
    short cellCount;
    short cursorRow;
    short firstVisibleRow;
    short lastVisibleRow;
    byte column2;
    byte firstVisibleColumn;
    /**
     * Colour ints used by draw; a backgroundColor of -1 means no background fill. A colour block
     * in the data may replace them.
     */
    int backgroundColor = -1;
    int drawColor = -15724528;
    int textColor = -1044736;
    int headerColor = -16773376;
    int fifthColor = -16776976;
    int sixthColor = -1048576;
    int highlightColor = -6250336;
    int gridColor = -6287344;
    int highlightBorderColor = -987120;
    int spareColor = -16715760;
    int pressedColor = -16076886;
    Engine owner;
    byte columnCount;
    /**
     * Fixed row height in pixels, used for every row unless variableRowHeight is set.
     */
    short cellSize;
    byte columnsPerRow;
    /**
     * When set, selection changes call its refreshIcon, and handleKey and reset hide its child
     * sprite.
     */
    ButtonCell listener;
    boolean hasLabel;
    boolean showBorder;
    /**
     * Pixel width of each column, read from the data block; cell x positions are running sums of
     * these.
     */
    short[] columnWidths;
    /**
     * When true, row heights come from each row's column-0 currentHeight instead of cellSize, and
     * handleKey walks the selected cell's children.
     */
    boolean variableRowHeight;
    /**
     * Number of selection slots: exactly 1 gives single selection that replaces the previous one,
     * other values let cells toggle in and out of activeCells, and 0 or less leaves no slot at
     * all.
     */
    byte animCount;
    short activeRow;
    byte activeColumn;
    MenuItem[] activeCells;
    /**
     * Fill colour of the active-row highlight; it starts as highlightColor and update switches it
     * to pressedColor.
     */
    int drawColor2;
    boolean showHighlight;
    boolean showFrame;
    boolean hasHeader;
    boolean showGridLines;
    /**
     * Pixel height of the header strip, lineHeight + 2 when hasHeader is set and 0 otherwise; cell
     * positions and pointer-to-row mapping are offset by it.
     */
    byte headerHeight;
    boolean showScrollBars;
    /**
     * Per-column captions and the x offsets that centre each caption in its column.
     */
    String[] headerTexts;
    short[] headerOffsets;
    /**
     * Sentinel of a doubly linked list of animated cells; it is never unlinked, so every linked
     * cell has a non-null prev, which the -7 unlinking relies on.
     */
    MenuItem cellListHead;

    /**
     * Reads the layout block scanDx: byte 0 columnCount, bytes 1–2 cellSize, byte 3 columnsPerRow,
     * then two bytes per column width, one byte animCount, two bytes of initial selection index
     * and, when present, a colour block. With 3 columns the widths sit at bytes 4–9, animCount at
     * 10, the selection at 11–12 and colours from 13.
     */
    public GridWidget(BattleCallback callback, Engine engine, byte[] data, short left, short top,
            short layer, byte exploreState, byte[] scanDx, int width, int height, int offsetX, int offsetY,
            short kind, int options, String text, ScrollContainer owner, ButtonCell listener, Object tag)
    {
        super(callback, data, left, top, layer, exploreState, width, height, offsetX, offsetY, kind, options, text, owner,
                (byte) 0, tag);
        this.owner = engine;
        this.columnCount = scanDx[0];
        this.cellSize = GameConnection.readShort(scanDx, 1);
        this.columnsPerRow = scanDx[3];
        // Clamping to 1 keeps the divisions and remainders by columnsPerRow below, in getCell and
        // in every row count from dividing by zero.
        if (this.columnsPerRow < 1)
        {
            this.columnsPerRow = 1;
        }
        // a grid starts with no rows, as clearCells leaves it; the screens add them
        this.cells = new MenuItem[0][this.columnsPerRow];
        this.listener = listener;
        this.effectId = 0;
        this.hasLabel = false;
        int pos = 4;
        this.showBorder = false;
        this.columnWidths = new short[this.columnsPerRow];
        for (int col = 0; col < this.columnsPerRow; ++col)
        {
            this.columnWidths[col] = GameConnection.readShort(scanDx, pos);
            pos += 2;
        }
        this.variableRowHeight = false;
        int next = pos + 1;
        this.animCount = scanDx[pos];
        short selected = GameConnection.readShort(scanDx, next);
        next += 2;
        // The selection index is row-major: with 3 columns, index 7 gives activeRow 2 and
        // activeColumn 1.
        this.activeRow = ((short) (selected / this.columnsPerRow));
        this.activeColumn = ((byte) (selected % this.columnsPerRow));
        // A negative animCount gives an empty slot array, so no selection can be stored.
        this.activeCells = new MenuItem[Math.max(0, this.animCount)];
        // optional colour block stored after the column data
        if (scanDx.length == this.columnsPerRow * 2 + 41)
        {
            // The colour block is recognised only by the exact length columnsPerRow * 2 + 41; any
            // other length keeps the field defaults. Background is read as a 4-byte int and the
            // other colours as 3-byte ints, and three bytes after sixthColor are stepped over.
            this.backgroundColor = GameConnection.readInt(scanDx, next);
            next += 4;
            this.drawColor = GameConnection.readInt24(scanDx, next);
            next += 3;
            this.textColor = GameConnection.readInt24(scanDx, next);
            next += 3;
            this.headerColor = GameConnection.readInt24(scanDx, next);
            next += 3;
            this.fifthColor = GameConnection.readInt24(scanDx, next);
            next += 3;
            this.sixthColor = GameConnection.readInt24(scanDx, next);
            // With the block present, highlightColor, spareColor and pressedColor become 0 instead
            // of being read.
            this.highlightColor = 0;
            next += 3 + 3;
            this.gridColor = GameConnection.readInt24(scanDx, next);
            this.highlightBorderColor = GameConnection.readInt24(scanDx, next + 3);
            this.spareColor = 0;
            this.pressedColor = 0;
        }
        // Flag bit 1 overrides any parsed background with -1, so draw paints no background.
        if (GameConnection.hasFlag(this.flags, 1))
        {
            this.backgroundColor = -1;
        }
        // A non-positive row height from the data falls back to one text line plus 2 px.
        if (this.cellSize <= 0)
        {
            this.cellSize = ((short) (Engine.lineHeight + 2));
        }
        this.drawColor2 = this.highlightColor;
        // Flag bits used here: 0x40000 highlight bar, 4 frame, 2 header, 0x20000 grid lines and,
        // below, 512 scroll bars.
        this.showHighlight = GameConnection.hasFlag(this.flags, 0x40000);
        this.showFrame = GameConnection.hasFlag(this.flags, 4);
        this.hasHeader = GameConnection.hasFlag(this.flags, 2);
        this.showGridLines = GameConnection.hasFlag(this.flags, 0x20000);
        if (this.hasHeader)
        {
            this.headerHeight = ((byte) (Engine.lineHeight + 2));
        }
        this.type = -59;
        this.showScrollBars = GameConnection.hasFlag(this.flags, 512);
        this.showFrame = GameConnection.hasFlag(this.flags, 4);
        if (this.hasHeader)
        {
            // header captions are separated by '|'
            char[] chars = this.caption.toCharArray();
            int index = 0;
            this.headerTexts = new String[this.columnsPerRow];
            this.headerOffsets = new short[this.columnsPerRow];
            StringBuffer buffer = new StringBuffer();
            for (int ch = 0; ch < chars.length; ++ch)
            {
                // The index guard keeps surplus separators in the last caption: "A|B|C|D" over 3
                // columns gives "A", "B" and "C|D".
                if (chars[ch] == 124 && index < this.columnsPerRow - 1)
                {
                    this.headerTexts[index] = buffer.toString();
                    // The centring offset is half the spare width: a 100 px column with 40 px text
                    // gives 30, and text wider than its column gives a negative offset.
                    this.headerOffsets[index] = ((short) ((((float) this.columnWidths[index]) - Engine.textPaint.measureText(this.headerTexts[index]))
                            / 2.0f));
                    ++index;
                    buffer.setLength(0);
                } else
                {
                    buffer.append(chars[ch]);
                }
            }

            // The text after the last separator fills the slot at index, closing the final
            // caption.
            this.headerTexts[index] = buffer.toString();
            this.headerOffsets[index] = ((short) ((((float) this.columnWidths[index]) - Engine.textPaint.measureText(this.headerTexts[index]))
                    / 2.0f));
            this.caption = null;
        }
        // A fresh sentinel node; linkCell inserts animated cells after it.
        this.cellListHead = new MenuItem();
        // no rows until cells are added
        this.cells = new MenuItem[0][this.columnsPerRow];
    }

    /**
     * Pushes the cell right after the sentinel, so the newest cell is ticked first on -7. That
     * tick unlinks any listed cell whose releaseFlag is 1, so released cells leave the list
     * without a separate call.
     */
    public final void linkCell(MenuItem cell)
    {
        cell.next = this.cellListHead.next;
        if (this.cellListHead.next != null)
        {
            this.cellListHead.next.prev = cell;
        }
        cell.prev = this.cellListHead;
        this.cellListHead.next = cell;
    }

    /**
     * Left edge of column count in content pixels, the sum of the widths before it: widths 50, 80,
     * 60 and count 2 give 130.
     */
    private short sumColumnWidths(byte count)
    {
        short total = 0;
        for (int col = 0; col < count; ++col)
        {
            total += this.columnWidths[col];
        }

        return total;
    }

    /**
     * Returns the first column whose right edge reaches offset, so a shared edge belongs to the
     * left column; past the last edge it returns columnsPerRow, which callers clamp or reject.
     * With widths 50, 80, 60, offset 50 gives 0, 51 gives 1, 200 gives 3, and a negative offset
     * gives 0.
     */
    private short columnAtOffset(short offset)
    {
        short total = 0;
        for (byte col = 0; col < this.columnsPerRow; ++col)
        {
            total += this.columnWidths[col];
            if (total >= offset)
            {
                return col;
            }
        }

        return (short) this.columnsPerRow;
    }

    /**
     * With variableRowHeight it runs the same edge search over column-0 heights, returning
     * rowCount past the end. With fixed rows it divides by cellSize, truncating toward zero: at 20
     * px, offset 45 gives row 2, -5 gives 0 and -25 gives -1, so callers test for negative rows.
     */
    private short rowAtOffset(short offset)
    {
        if (this.variableRowHeight)
        {
            short total = 0;
            for (short row = 0; row < this.rowCount; ++row)
            {
                total += this.cells[row][0].currentHeight;
                if (total >= offset)
                {
                    return row;
                }
            }

            return this.rowCount;
        } else
        {
            return (short) (offset / this.cellSize);
        }
    }

    /**
     * Releases every cell, then empties the array and zeroes counts, cursor, selection, scroll and
     * visible ranges. It runs no layout, so totals and scroll bars keep their old values until the
     * next layout.
     */
    public final void clearCells()
    {
        synchronized (this)
        {
            for (int i = 0; i < this.rowCount; ++i)
            {
                for (int j = 0; j < this.columnsPerRow; ++j)
                {
                    this.cells[i][j].release();
                }
            }

            this.rowCount = 0;
            this.cellCount = 0;
            int[] dims = {0,0};
            this.cells = (MenuItem[][]) Array.newInstance(
                    MenuItem.class, dims);
            this.cursorRow = 0;
            this.activeRow = 0;
            this.column2 = 0;
            this.activeColumn = 0;
            this.scrollY = 0;
            this.scrollX = 0;
            this.firstVisibleRow = 0;
            this.lastVisibleRow = 0;
            this.firstVisibleColumn = 0;
            this.lastVisibleColumn = 0;
        }
    }

    /**
     * Recomputes content size, scroll bars and visible ranges, then sends event -4 to every cell
     * with the scrolled grid origin and that cell's row top. addRowWithTexts and readState do not
     * call it, so after them a layout must still run before positions and ranges match the cells.
     */
    protected final void layoutCells()
    {
        // Both locals read the same parent scroll position, used as the starting position of any
        // new bar.
        short scrollPos = this.parent.scrollPos;
        short scrollPos2 = this.parent.scrollPos;
        this.totalColumnsWidth = 0;
        for (int col = 0; col < this.columnsPerRow; ++col)
        {
            this.totalColumnsWidth += this.columnWidths[col];
        }

        if (this.variableRowHeight)
        {
            short total = 0;
            for (short row = 0; row < this.rowCount; ++row)
            {
                total += this.cells[row][0].currentHeight;
            }

            this.totalRowsHeight = ((short) (total + 2));
        } else
        {
            this.totalRowsHeight = ((short) (this.rowCount * this.cellSize + 2));
        }
        // A vertical bar is built when content is taller than the view, a horizontal one when it
        // is wider, and both when both hold; no bar is built while content fits.
        if (this.showScrollBars)
        {
            if (this.totalRowsHeight > this.viewHeight)
            {
                if (this.totalColumnsWidth > this.viewWidth)
                {
                    this.rightScrollBar = new ProgressBar2(this.originX + 1, this.originY + this.headerHeight + this.viewHeight,
                            this.viewWidth - 2);
                    this.rightScrollBar.setRange(this.totalColumnsWidth, this.viewWidth, scrollPos2, true);
                }
                this.leftScrollBar = new ProgressBar2(this.originX + this.viewWidth, this.originY + this.headerHeight + 1,
                        this.viewHeight - 2);
                this.leftScrollBar.setRange(this.totalRowsHeight, this.viewHeight, scrollPos2, false);
            } else if (this.totalColumnsWidth > this.viewWidth)
            {
                if (this.totalRowsHeight > this.viewHeight)
                {
                    this.leftScrollBar = new ProgressBar2(this.originX + this.viewWidth, this.originY + this.headerHeight + 1,
                            this.viewHeight - 2);
                    this.leftScrollBar.setRange(this.totalRowsHeight, this.viewHeight, scrollPos, false);
                }
                this.rightScrollBar = new ProgressBar2(this.originX + 1, this.originY + this.headerHeight + this.viewHeight,
                        this.viewWidth - 2);
                this.rightScrollBar.setRange(this.totalColumnsWidth, this.viewWidth, scrollPos, true);
            }
        }
        if (this.pendingAddRows > 0)
        {
            // Dispatched once per pending value and cleared, so repeated layouts trigger it only
            // once.
            Engine.dispatch(this.pendingAddRows, (byte) 1, -21, this, (short) 0, (byte) 1, (byte) 3);
            this.pendingAddRows = 0;
        }
        // Example: scrollY 30, viewHeight 100 and 20 px rows give first row 1 and last row 6; with
        // only 5 rows the last is clamped to 4.
        this.firstVisibleRow = this.rowAtOffset(this.scrollY);
        this.lastVisibleRow = this.rowAtOffset((short) (this.scrollY + this.viewHeight));
        if (this.lastVisibleRow >= this.rowCount)
        {
            this.lastVisibleRow = ((short) (this.rowCount - 1));
        }
        this.firstVisibleColumn = ((byte) this.columnAtOffset(this.scrollX));
        this.lastVisibleColumn = ((byte) this.columnAtOffset((short) (this.scrollX + this.viewWidth)));
        if (this.lastVisibleColumn >= this.columnsPerRow)
        {
            this.lastVisibleColumn = ((byte) (this.columnsPerRow - 1));
        }
        if (this.leftScrollBar != null)
        {
            this.leftScrollBar.scrollOffset = this.scrollY;
        }
        // Cells get the grid origin shifted by the scroll and moved below the header; each row's
        // top is the running sum of column-0 heights, passed as the event parameter.
        int baseX = this.originX - this.scrollX;
        int baseY = this.contentY - this.scrollY + this.headerHeight;
        int cellTop = 0;
        for (int row = 0; row < this.rowCount; ++row)
        {
            for (int col = 0; col < this.columnsPerRow; ++col)
            {
                this.cells[row][col].onEvent(baseX, baseY, -4, cellTop, null);
            }

            cellTop += this.cells[row][0].currentHeight;
        }

        if (this.leftScrollBar != null)
        {
            this.leftScrollBar.scrollOffset = this.scrollY;
        }
        if (this.rightScrollBar != null)
        {
            this.rightScrollBar.scrollOffset = this.scrollX;
        }
    }

    /**
     * Drops one row while keeping cursor and selection on the same cells where possible; a row
     * index at or past rowCount is ignored. The array is rebuilt, laid out and the scroll clamped
     * before the parent is told.
     */
    public final void removeRow(int row)
    {
        synchronized (this)
        {
            if (row < this.rowCount)
            {
                this.rowCount = ((short) (this.rowCount - 1));
                // A cursor on or past the new last row moves to it, which is -1 when the grid
                // empties; e.g. 5 rows, cursor 4, removing row 4 leaves cursor 3.
                if (this.cursorRow >= this.rowCount)
                {
                    this.cursorRow = ((short) (this.rowCount - 1));
                } else if (row < this.cursorRow)
                {
                    // the rows below move up one, and the cursor and selection with them
                    --this.cursorRow;
                }
                // Same rule for the selection, except that an emptied grid resets it to 0 instead
                // of -1.
                if (this.activeRow >= this.rowCount)
                {
                    this.activeRow = ((short) (this.rowCount - 1));
                    if (this.rowCount == 0)
                    {
                        this.activeRow = 0;
                    }
                } else if (row < this.activeRow)
                {
                    --this.activeRow;
                }
                // Every selection slot is emptied, whatever row it pointed at, so later selections
                // start from free slots.
                for (int index = 0; index < this.activeCells.length; ++index)
                {
                    this.activeCells[index] = null;
                }

                // One full row of cells leaves the count, and the new array is one row shorter.
                this.cellCount = ((short) (this.cellCount - this.columnsPerRow));
                int[] dims = {this.rowCount,this.columnsPerRow };
                MenuItem[][] newCells = (MenuItem[][]) Array.newInstance(
                        MenuItem.class, dims);
                for (int index = 0; index < row; ++index)
                {
                    System.arraycopy(this.cells[index], 0, newCells[index], 0, this.columnsPerRow);
                }
                // Only the removed row's cells are released; later rows keep their cells, moved up
                // one index and up cellSize pixels.
                for (int col = 0; col < this.columnsPerRow; ++col)
                {
                    this.cells[row][col].release();
                }
                for (int index = row + 1; index < this.cells.length; ++index)
                {
                    for (int col = 0; col < this.cells[index].length; ++col)
                    {
                        MenuItem cell = this.cells[index][col];
                        cell.originY = ((short) (cell.originY - this.cellSize));
                    }
                    System.arraycopy(this.cells[index], 0, newCells[index - 1], 0, this.columnsPerRow);
                }
                this.cells = newCells;
                this.layoutCells();
                // The scroll is pulled back into the rows left, by the drag's rule (at 0 it is
                // already in, however few the rows).
                if (this.scrollY > 0 && this.scrollY > this.totalRowsHeight - this.viewHeight)
                {
                    // Example: 4 rows of 20 px give totalRowsHeight 82; with viewHeight 60 a
                    // scrollY of 40 drops to 22, and layout runs again so visible ranges match the
                    // new scroll.
                    this.scrollY = ((short) Math.max(0, this.totalRowsHeight - this.viewHeight));
                    this.layoutCells();
                }
                ScrollContainer container = this.parent;
                short boundsLeft = this.originX;
                short boundsTop = this.contentY;
                short boundsWidth = this.width2;
                short boundsHeight = this.height2;
                container.onLayoutChanged();
            }
        }
    }

    /**
     * Adds one row of columnsPerRow cells at index 0, moving existing rows down one index, then
     * lays out; the new cells get y = old row count × cellSize. A row is added only when the count
     * exceeds capacity: with 3 columns, cellCount 4 and 2 rows, adding 3 gives 7 > 6 and a third
     * row.
     */
    public final void appendRow()
    {
        synchronized (this)
        {
            this.cellCount = ((short) (this.cellCount + this.columnsPerRow * 1));
            if (this.cellCount > this.rowCount * this.columnsPerRow)
            {
                if (this.cellCount % this.columnsPerRow == 0)
                {
                    this.rowCount = ((short) (this.cellCount / this.columnsPerRow));
                } else
                {
                    this.rowCount = ((short) (this.cellCount / this.columnsPerRow + 1));
                }

                int[] dims = {this.rowCount,this.columnsPerRow };
                MenuItem[][] newCells = (MenuItem[][]) Array.newInstance(
                        MenuItem.class, dims);
                for (int row = 1; row < newCells.length; ++row)
                {
                    System.arraycopy(this.cells[row - 1], 0, newCells[row], 0, this.columnsPerRow);
                }

                // Vertical text offset that centres one text line in a cell: a 22 px cell with an
                // 18 px line gives 2.
                byte textOffset = ((byte) ((this.cellSize - Engine.lineHeight) / 2));
                short cellY = ((short) (this.cells.length * this.cellSize));
                for (int pass = 0; pass <= 0; ++pass)
                {
                    short cellX = 0;
                    for (int col = 0; col < this.columnsPerRow; ++col)
                    {
                        newCells[0][col] = new MenuItem(this, cellX, cellY, this.columnWidths[col], this.cellSize);
                        (newCells[0][col]).style = textOffset;
                        cellX = (short) (this.columnWidths[col] + cellX);
                    }

                    short height = this.cellSize;
                }
                this.cells = newCells;
            }
            this.layoutCells();
        }
    }

    /**
     * Turns a row count into a cell count (rows × columnsPerRow) and grows through addCells with a
     * relayout.
     */
    public final void addCellCount(int rows)
    {
        this.addCells(this.columnsPerRow * rows, true);
    }

    /**
     * Centres the label horizontally on the last text line of the widget. A width2 of 200 and text
     * 80 px wide give labelX 60. hasLabel is set here, and draw shows the label while hasLabel is
     * true.
     */
    public final void setLabel(String text)
    {
        this.hasLabel = true;
        this.label = text;
        this.labelWidth = ((short) Engine.textPaint.measureText(text));
        this.labelX = ((short) ((this.width2 - this.labelWidth) / 2));
        this.labelY = ((short) (this.height2 - Engine.lineHeight));
    }

    /**
     * Appends exactly one row whose cells take consecutive entries of texts and share userData as
     * their tag. texts needs at least columnsPerRow entries; surplus entries raise cellCount
     * without adding cells. No layout runs here, so totals, visible ranges and positions wait for
     * the next layoutCells or -4 event.
     */
    public final void addRowWithTexts(String[] texts, Object userData)
    {
        synchronized (this)
        {
            this.cellCount = ((short) (this.cellCount + texts.length));
            ++this.rowCount;
            int[] dims = {this.rowCount,this.columnsPerRow };
            MenuItem[][] newCells = (MenuItem[][]) Array.newInstance(
                    MenuItem.class, dims);
            for (int row = 0; row < this.cells.length; ++row)
            {
                System.arraycopy(this.cells[row], 0, newCells[row], 0, this.columnsPerRow);
            }

            byte textOffset = ((byte) ((this.cellSize - Engine.lineHeight) / 2));
            // The new row starts at the old bottom edge, cells.length × cellSize.
            short cellY = ((short) (this.cells.length * this.cellSize));
            int textIndex = 0;
            for (int row = this.cells.length; row < newCells.length; ++row)
            {
                short cellX = 0;
                for (int col = 0; col < this.columnsPerRow; ++col)
                {
                    newCells[row][col] = new MenuItem(this, cellX, cellY, this.columnWidths[col], this.cellSize);
                    (newCells[row][col]).style = textOffset;
                    (newCells[row][col]).text = texts[textIndex];
                    (newCells[row][col]).tag = userData;
                    cellX = (short) (this.columnWidths[col] + cellX);
                    ++textIndex;
                }
                cellY = ((short) (this.cellSize + cellY));
            }

            this.cells = newCells;
        }
    }

    /**
     * Adds count cells, growing rows to the ceiling of cellCount / columnsPerRow and building
     * cells only for new rows, then lays out when relayout is true. With 4 columns and 6 cells (2
     * rows), adding 3 makes 9 > 8, so a third row is built; adding 2 makes 8, which fits, so only
     * the count changes. Both returns give true.
     */
    public final boolean addCells(int count, boolean relayout)
    {
        // A zero count returns before taking the lock or touching the count.
        if (count == 0)
        {
            return true;
        }
        synchronized (this)
        {
            this.cellCount = ((short) (this.cellCount + count));
            if (this.cellCount > this.rowCount * this.columnsPerRow)
            {
                if (this.cellCount % this.columnsPerRow == 0)
                {
                    this.rowCount = ((short) (this.cellCount / this.columnsPerRow));
                } else
                {
                    this.rowCount = ((short) (this.cellCount / this.columnsPerRow + 1));
                }
                int[] dims = {this.rowCount,this.columnsPerRow };
                MenuItem[][] newCells = (MenuItem[][]) Array.newInstance(
                        MenuItem.class, dims);
                for (int row = 0; row < this.cells.length; ++row)
                {
                    System.arraycopy(this.cells[row], 0, newCells[row], 0, this.columnsPerRow);
                }

                byte textOffset = ((byte) ((this.cellSize - Engine.lineHeight) / 2));
                short cellY = ((short) (this.cells.length * this.cellSize));
                // New rows go below the old ones, each cellSize lower, with x the running sum of
                // column widths.
                for (int row = this.cells.length; row < newCells.length; ++row)
                {
                    short cellX = 0;
                    for (int col = 0; col < this.columnsPerRow; ++col)
                    {
                        newCells[row][col] = new MenuItem(this, cellX, cellY, this.columnWidths[col], this.cellSize);
                        (newCells[row][col]).style = textOffset;
                        cellX = (short) (this.columnWidths[col] + cellX);
                    }

                    cellY = ((short) (this.cellSize + cellY));
                }

                this.cells = newCells;
            }
            if (relayout)
            {
                this.layoutCells();
            }
            return true;
        }
    }

    /**
     * Maps a row-major index to its cell: with 3 columns, index 7 is row 2, column 1. An index in
     * the unused part of the last row still returns that row's cell; an index past the last row
     * returns null.
     */
    public final MenuItem getCell(int index)
    {
        int row = index / this.columnsPerRow;
        int col = index % this.columnsPerRow;
        if (row < this.rowCount && col < this.columnsPerRow)
        {
            return this.cells[row][col];
        } else
        {
            return null;
        }
    }

    /**
     * Rebuilds the grid from a block starting at offset and returns the offset just past it. The
     * block holds a short cell count (negative read as 0), shorts for pendingAddRows and
     * pendingRemoveRows, then one record per used cell in row-major order; cells beyond the count
     * in the last row are built empty. It neither locks nor lays out, and cursor and selection are
     * left unchanged.
     */
    protected final int readState(byte[] data, int offset)
    {
        short cellY = 0;
        short remaining = GameConnection.readShort(data, offset);
        if (remaining < 0)
        {
            remaining = 0;
        }
        this.cellCount = remaining;
        offset += 2;
        this.pendingAddRows = GameConnection.readShort(data, offset);
        offset += 2;
        this.pendingRemoveRows = GameConnection.readShort(data, offset);
        offset += 2;
        if (remaining % this.columnsPerRow == 0)
        {
            this.rowCount = ((short) (remaining / this.columnsPerRow));
        } else
        {
            this.rowCount = ((short) (remaining / this.columnsPerRow + 1));
        }
        int[] dims = {this.rowCount,this.columnsPerRow };
        this.cells = (MenuItem[][]) Array.newInstance(
                MenuItem.class, dims);
        byte textOffset = ((byte) ((this.cellSize - Engine.lineHeight) / 2));
        for (short row = 0; row < this.rowCount; ++row)
        {
            short cellX = 0;
            for (short col = 0; col < this.columnsPerRow; ++col)
            {
                MenuItem cell = new MenuItem(this, cellX, cellY, this.columnWidths[col], this.cellSize);
                this.cells[row][col] = cell;
                if (remaining > 0)
                {
                    // low bits: which optional parts follow, high nibble: frame count
                    byte mask = data[offset++];
                    // Record size follows the mask: bit 1 adds 8 raw bytes, bit 2 a string and an
                    // align byte, bit 4 a 2-byte value, and each frame 3 bytes. Mask 0x25
                    // therefore spans 1 + 8 + 2 + 6 = 17 bytes.
                    if ((mask & 1) > 0)
                    {
                        cell.pixelData = new byte[8];
                        System.arraycopy(data, offset, cell.pixelData, 0, 8);
                        offset += 8;
                    }
                    if ((mask & 2) > 0)
                    {
                        // The string is stepped over as a 2-byte prefix plus two bytes per
                        // character; a null string skips only the prefix and leaves the cell's
                        // text offset style unset.
                        cell.text = GameConnection.readString(data, offset);
                        offset += 2;
                        if (cell.text != null)
                        {
                            offset += cell.text.length() * 2;
                            cell.style = textOffset;
                        }
                        cell.textAlign = data[offset++];
                    }
                    if ((mask & 4) > 0)
                    {
                        cell.value = GameConnection.readShort(data, offset);
                        offset += 2;
                    }
                    // Masking with 0xFF before the shift stops a byte with its top bit set from
                    // giving a negative count, so frame counts run 0 to 15.
                    byte frames = ((byte) ((mask & 0xFF) >> 4));
                    cell.frameDelays = new short[frames];
                    cell.frameStates = new byte[frames];
                    cell.frameIndices = new byte[frames];
                    for (short frame = 0; frame < frames; ++frame)
                    {
                        cell.frameDelays[frame] = GameConnection.readShort(data, offset);
                        offset += 2;
                        cell.frameStates[frame] = data[offset++];
                    }
                    --remaining;
                }
                cellX = (short) (this.columnWidths[col] + cellX);
            }
            cellY = ((short) (this.cellSize + cellY));
        }

        return offset;
    }

    /**
     * Moves the cursor cell to the cell under Engine.cursor. The pointer is turned into content
     * coordinates by subtracting the grid's start, adding the scroll and removing the header:
     * startY 100, scrollY 40, header 22, pointer y 150 and 20 px rows give row 3. Returns 1 in
     * every case.
     */
    @Override
    protected final byte update()
    {
        if (this.rowCount == 0)
        {
            return 1;
        }
        // From here on the highlight bar is filled with pressedColor.
        this.drawColor2 = this.pressedColor;
        if (this.cursorRow >= 0)
        {
            this.cells[this.cursorRow][this.column2].state &= 0xFD;
        }
        short touchX = Engine.cursor.cursorX;
        short touchY = Engine.cursor.cursorY;
        short col = this.columnAtOffset((short) (touchX - this.startX + this.scrollX));
        short row = this.rowAtOffset((short) (touchY - this.startY + this.scrollY - this.headerHeight));
        // Outside the grid the old cursor cell keeps its bit cleared while cursorRow and column2
        // still point at it.
        if (row >= 0 && row < this.rowCount && col < this.columnsPerRow)
        {
            this.cells[row][col].state |= 2;
            this.cursorRow = row;
            this.column2 = ((byte) col);
        }
        // A non-null soundOn is dispatched through netHandler instead of the host callback, which
        // needs both a non-zero listenerArg and a host.
        if (this.soundOn != null)
        {
            GameScene.netHandler.dispatch(this, this.soundOn, 0, this.listenerArg);
        } else if (this.listenerArg != 0 && this.host != null)
        {
            this.host.getSpeed(this, this.listenerArg);
        }
        ScrollContainer container = this.parent;
        short boundsLeft = this.originX;
        short boundsTop = this.contentY;
        short boundsWidth = this.width2;
        short boundsHeight = this.height2;
        container.onLayoutChanged();
        return 1;
    }

    /**
     * Returns the dispatch result when soundScroll is set; otherwise tells the host when
     * listenerArg is non-zero and returns 0.
     */
    @Override
    protected final int handleRelease(int code, short arg)
    {
        if (this.soundScroll != null)
        {
            return GameScene.netHandler.dispatch(this, this.soundScroll, code, arg);
        }
        if (this.listenerArg != 0 && this.host != null)
        {
            this.host.getTeamId(this);
        }
        return 0;
    }

    /**
     * Selects the cell at row lod, column alpha. With one slot the new cell replaces the old
     * selection; with several it toggles, dropping a held cell back to cursor state 2 with
     * activeRow -1, or taking a free slot. An empty grid or negative index changes nothing; an
     * index past the grid only clears the old cursor bit.
     */
    public final void selectCell(short lod, short alpha)
    {
        if (this.rowCount == 0 || lod < 0 || alpha < 0)
        {
            return;
        }
        if (this.cursorRow >= 0)
        {
            this.cells[this.cursorRow][this.column2].state &= 0xFD;
        }
        int changed = 0;
        if (lod < this.rowCount && alpha < this.columnsPerRow)
        {
            if (this.animCount != 1)
            {
                MenuItem cell = this.cells[lod][alpha];
                int index = 0;
                // freeSlot ends as the last empty slot seen before any match, since each empty
                // slot overwrites it.
                int freeSlot = -1;
                while (index < this.activeCells.length)
                {
                    if (this.activeCells[index] == cell)
                    {
                        this.activeCells[index] = null;
                        cell.state = 2;
                        this.cursorRow = lod;
                        this.column2 = ((byte) alpha);
                        this.activeRow = -1;
                        changed = 1;
                        break;
                    }
                    if (this.activeCells[index] == null)
                    {
                        freeSlot = index;
                    }
                    ++index;
                }

                if (changed == 0)
                {
                    if (freeSlot >= 0)
                    {
                        cell.state = 3;
                        this.activeRow = lod;
                        this.cursorRow = lod;
                        this.column2 = (this.activeColumn = ((byte) alpha));
                        this.activeCells[freeSlot] = cell;
                        changed = 1;
                    } else
                    {
                        // With every slot full the cell only becomes the cursor; changed stays 0,
                        // so neither listener nor soundFocus hears of it, though the parent is
                        // still told.
                        this.cursorRow = lod;
                        this.column2 = ((byte) alpha);
                        cell.state = 2;
                        ScrollContainer container = this.parent;
                        short boundsLeft = this.originX;
                        short boundsTop = this.contentY;
                        short boundsWidth = this.width2;
                        short boundsHeight = this.height2;
                        container.onLayoutChanged();
                    }
                }
            } else
            {
                // Single-slot mode zeroes the previous selection's whole state, cursor bit
                // included, before marking the new cell with 3.
                if (this.activeRow >= 0)
                {
                    this.cells[this.activeRow][this.activeColumn].state = 0;
                }
                this.cells[lod][alpha].state = 3;
                this.activeRow = lod;
                this.cursorRow = lod;
                this.column2 = (this.activeColumn = ((byte) alpha));
                this.activeCells[0] = this.cells[lod][alpha];
                changed = 1;
            }
        }
        if (changed != 0)
        {
            ScrollContainer container = this.parent;
            short boundsLeft = this.originX;
            short boundsTop = this.contentY;
            short boundsWidth = this.width2;
            short boundsHeight = this.height2;
            container.onLayoutChanged();
        }
        // A listener, when present, takes the place of the soundFocus dispatch; either runs only
        // after a change.
        if (this.listener != null)
        {
            if (changed != 0)
            {
                this.listener.refreshIcon();
            }
        } else if (changed != 0 && this.soundFocus != null)
        {
            GameScene.netHandler.dispatch(this, this.soundFocus, 0, (short) 0);
        }
    }

    /**
     * Code 126 acts on the cell under Engine.cursor, any other code on the cursor cell, with the
     * same selection rules as selectCell; under variableRowHeight the tap also walks the cell's
     * children. Afterwards a listener is refreshed and its child sprite hidden, or else
     * soundFocus, dataA or the host is told. Returns 0 only when a tap maps to a negative row or
     * column, otherwise 1.
     */
    @Override
    protected final int handleKey(int selectedItem, short arg)
    {
        short selectedRow;
        short row;
        int snap;
        if (selectedItem == 126)
        {
            // selectedRow holds the column index here and below, while row holds the row.
            selectedRow = columnAtOffset((short) (Engine.cursor.cursorX - startX + scrollX));
            row = rowAtOffset((short) (Engine.cursor.cursorY - startY + scrollY - headerHeight));
            if (row < 0 || selectedRow < 0)
            {
                return 0;
            }
            // The old cursor cell is bounds-checked because cursorRow becomes -1 when removeRow
            // empties the grid.
            if (cursorRow >= 0 && cursorRow < rowCount && column2 < columnsPerRow)
            {
                cells[cursorRow][column2].state &= 0xFD;
            }
        } else
        {
            selectedRow = column2;
            row = cursorRow;
        }
        if (row >= 0 && row < rowCount && selectedRow < columnsPerRow)
        {
            if (animCount != 1)
            {
                MenuItem itemAtIndex = cells[row][selectedRow];
                int index = 0;
                int availableIndex = -1;
                snap = 0;
                while (index < activeCells.length)
                {
                    if (activeCells[index] == itemAtIndex)
                    {
                        activeCells[index] = null;
                        itemAtIndex.state = 2;
                        cursorRow = row;
                        column2 = ((byte) selectedRow);
                        activeRow = -1;
                        snap = 1;
                        break;
                    }
                    if (activeCells[index] == null)
                    {
                        availableIndex = index;
                    }
                    ++index;
                }

                if (snap == 0)
                {
                    if (availableIndex >= 0)
                    {
                        itemAtIndex.state = 3;
                        activeRow = row;
                        cursorRow = row;
                        column2 = (activeColumn = ((byte) selectedRow));
                        activeCells[availableIndex] = itemAtIndex;
                        snap = 1;
                    } else
                    {
                        cursorRow = row;
                        column2 = ((byte) selectedRow);
                        itemAtIndex.state = 2;
                        ScrollContainer container = parent;
                        short boundsLeft = originX;
                        short boundsTop = contentY;
                        short boundsWidth = this.width2;
                        short boundsHeight = this.height2;
                        container.onLayoutChanged();
                    }
                }
            } else
            {
                if (activeRow >= 0)
                {
                    cells[activeRow][activeColumn].state = 0;
                    // In variable-height mode the old selection is collapsed before the new one is
                    // marked.
                    if (variableRowHeight)
                    {
                        cells[activeRow][0].setExpanded(false);
                    }
                }
                cells[row][selectedRow].state = 3;
                activeRow = row;
                cursorRow = row;
                column2 = (activeColumn = ((byte) selectedRow));
                activeCells[0] = cells[row][selectedRow];
                if (variableRowHeight)
                {
                    // walk down the expanded tree to the entry under the touch point
                    MenuItem cell = activeCells[0];
                    short limit = Engine.cursor.cursorY;
                    walk:
                    while (true)
                    {
                        // Positions here are compared with the pointer y: a node's own line ends
                        // at startX + itemHeight, and each child's currentHeight stacks below it.
                        // A pointer within the node's line toggles its expansion when it has
                        // children; otherwise the child under the pointer becomes selectedChild
                        // with state 1, and the walk descends into it when it has children of its
                        // own.
                        short pos = (short) (cell.startX + cell.itemHeight);
                        // Each node visited first has its previous child selection cleared to
                        // state 0.
                        if (cell.selectedChild != -1)
                        {
                            cell.children[cell.selectedChild].state = 0;
                        }
                        cell.selectedChild = -1;
                        if (pos >= limit)
                        {
                            if (cell.children != null)
                            {
                                cell.setExpanded(!cell.expanded);
                            }
                            break;
                        }
                        for (byte child = 0; ; ++child)
                        {
                            if (child >= cell.children.length)
                            {
                                break walk;
                            }
                            pos += cell.children[child].currentHeight;
                            if (pos >= limit)
                            {
                                cell.selectedChild = child;
                                cell.children[child].frameStates[0] = 3;
                                cell.children[child].state = 1;
                                if (cell.children[child].children != null)
                                {
                                    cell = cell.children[child];
                                    limit = Engine.cursor.cursorY;
                                    break;
                                }
                                break walk;
                            }
                        }
                    }
                }
                snap = 1;
            }
        } else
        {
            snap = 0;
        }
        if (snap != 0)
        {
            ScrollContainer container = parent;
            short boundsLeft = originX;
            short boundsTop = contentY;
            short boundsWidth = this.width2;
            short boundsHeight = this.height2;
            container.onLayoutChanged();
        }
        // With a listener, its child sprite is deactivated and removed on every call, even without
        // a change. Without one, dataA takes precedence over the host's getStatValue.
        if (listener != null)
        {
            if (snap != 0)
            {
                listener.refreshIcon();
            }
            Element2.setActiveRecursive(listener.child, false);
            Engine.sceneLoader.removeSprite(listener.child);
        } else
        {
            if (snap != 0 && soundFocus != null)
            {
                GameScene.netHandler.dispatch(this, soundFocus, selectedItem, arg);
            }
            if (dataA != null)
            {
                GameScene.netHandler.dispatch(this, dataA, selectedItem, arg);
            } else if (listenerArg != 0 && host != null)
            {
                host.getStatValue(this, listenerArg);
            }
        }
        return 1;
    }

    /**
     * Hides the listener's child sprite, or without a listener dispatches soundOff.
     */
    @Override
    protected final void reset()
    {
        if (this.listener != null)
        {
            Element2.setActiveRecursive(this.listener.child, false);
            Engine.sceneLoader.removeSprite(this.listener.child);
        } else if (this.soundOff != null)
        {
            GameScene.netHandler.dispatch(this, this.soundOff, 0, this.listenerArg);
        }
    }

    /**
     * Dispatches dataB when set and returns its result, otherwise returns 0.
     */
    @Override
    protected final int handleAction(int code, short arg)
    {
        if (this.dataB != null)
        {
            return GameScene.netHandler.dispatch(this, this.dataB, code, arg);
        }
        return 0;
    }

    /**
     * Moves the cursor one cell in the direction given by the signs of dx and dy; dy is checked
     * first, so a vertical step wins over a horizontal one. Returns 1 after a move, 0 at an edge,
     * and -1 after reset when (x, y) lies outside the widget's touch rectangle.
     */
    @Override
    protected final byte handleTouch(int dx, int dy, int x, int y)
    {
        byte result = 0;
        if (this.screenX <= x && this.screenX + this.width >= x && this.screenY <= y && this.screenY
                + this.height >= y)
        {
            if (dy < 0)
            {
                if (this.cursorRow > 0)
                {
                    short newRow = ((short) (this.cursorRow - 1));
                    this.cells[this.cursorRow][this.column2].state &= 0xFD;
                    this.cursorRow = newRow;
                    this.cells[newRow][this.column2].state |= 2;
                    // Reaching the first visible row scrolls so that row sits at the top: row 3
                    // with 20 px rows gives scrollY 60.
                    if (newRow <= this.firstVisibleRow)
                    {
                        this.firstVisibleRow = this.cursorRow;
                        this.scrollY = ((short) (this.firstVisibleRow * this.cellSize));
                        this.lastVisibleRow = this.rowAtOffset((short) (this.scrollY + this.viewHeight));
                        if (this.lastVisibleRow >= this.rowCount)
                        {
                            this.lastVisibleRow = ((short) (this.rowCount - 1));
                        }
                        this.updateCellPositions();
                    }
                    ScrollContainer container = this.parent;
                    short boundsLeft = this.originX;
                    short boundsTop = this.contentY;
                    short boundsWidth = this.width2;
                    short boundsHeight = this.height2;
                    container.onLayoutChanged();
                    result = 1;
                }
            } else if (dy > 0)
            {
                if (this.cursorRow < this.rowCount - 1)
                {
                    short newRow = ((short) (this.cursorRow + 1));
                    this.cells[this.cursorRow][this.column2].state &= 0xFD;
                    this.cursorRow = newRow;
                    this.cells[newRow][this.column2].state |= 2;
                    // Scrolls so the cursor row's bottom meets the view's bottom: row 7, 20 px
                    // rows and viewHeight 100 give 140 - 100 + 20 = 60. A non-positive result pins
                    // the scroll at 0.
                    if (this.cursorRow >= this.lastVisibleRow)
                    {
                        this.lastVisibleRow = this.cursorRow;
                        this.scrollY = ((short) (this.cursorRow * this.cellSize - this.viewHeight + this.cellSize));
                        if (this.scrollY <= 0)
                        {
                            this.scrollY = 0;
                            this.firstVisibleRow = 0;
                        } else
                        {
                            this.firstVisibleRow = this.rowAtOffset(this.scrollY);
                        }
                        this.updateCellPositions();
                    }
                    ScrollContainer container = this.parent;
                    short boundsLeft = this.originX;
                    short boundsTop = this.contentY;
                    short boundsWidth = this.width2;
                    short boundsHeight = this.height2;
                    container.onLayoutChanged();
                    result = 1;
                }
            } else if (dx > 0)
            {
                if (this.column2 < this.columnsPerRow - 1)
                {
                    byte newColumn = ((byte) (this.column2 + 1));
                    this.cells[this.cursorRow][this.column2].state &= 0xFD;
                    this.column2 = newColumn;
                    this.cells[this.cursorRow][newColumn].state |= 2;
                    if (this.column2 >= this.lastVisibleColumn)
                    {
                        this.lastVisibleColumn = this.column2;
                        // Same rule horizontally: with widths 50, 80, 60 and viewWidth 120, column
                        // 2 gives 130 - 120 + 60 = 70.
                        this.scrollX = ((short) (this.sumColumnWidths(this.column2) - this.viewWidth + this.columnWidths[this.column2]));
                        if (this.scrollX <= 0)
                        {
                            this.scrollX = 0;
                            this.firstVisibleColumn = 0;
                        } else
                        {
                            this.firstVisibleColumn = ((byte) this.columnAtOffset(this.scrollX));
                        }
                        this.updateCellPositions();
                    }
                    ScrollContainer container = this.parent;
                    short boundsLeft = this.originX;
                    short boundsTop = this.contentY;
                    short boundsWidth = this.width2;
                    short boundsHeight = this.height2;
                    container.onLayoutChanged();
                    result = 1;
                }
            } else if (dx < 0 && this.column2 > 0)
            {
                byte newColumn = ((byte) (this.column2 - 1));
                this.cells[this.cursorRow][this.column2].state &= 0xFD;
                this.column2 = newColumn;
                this.cells[this.cursorRow][newColumn].state |= 2;
                // Moving left onto the first visible column puts its left edge at the view's left:
                // column 1 of widths 50, 80, 60 gives scrollX 50.
                if (this.column2 <= this.firstVisibleColumn)
                {
                    this.firstVisibleColumn = this.column2;
                    this.scrollX = this.sumColumnWidths(this.firstVisibleColumn);
                    this.lastVisibleColumn = ((byte) this.columnAtOffset((short) (this.scrollX + this.viewWidth)));
                    if (this.lastVisibleColumn >= this.columnsPerRow)
                    {
                        this.lastVisibleColumn = ((byte) (this.columnsPerRow - 1));
                    }
                    this.updateCellPositions();
                }
                ScrollContainer container = this.parent;
                short boundsLeft = this.originX;
                short boundsTop = this.contentY;
                short boundsWidth = this.width2;
                short boundsHeight = this.height2;
                container.onLayoutChanged();
                result = 1;
            }
        } else
        {
            // Outside the touch rectangle the grid resets and reports -1.
            this.reset();
            result = -1;
        }
        return result;
    }

    /**
     * Inside the widget's clip the order is background, active-row highlight, grid lines, visible
     * cells, header, scroll bars and frame, so the header covers cells scrolled beneath it; the
     * label is painted last. Returns true in every case.
     */
    @Override
    public final boolean draw(Canvas canvas, Paint paint, int tick)
    {
        synchronized (this)
        {
            canvas.save();
            if (canvas.clipRect(this.originX, this.contentY, this.originX + this.width2,
                    this.contentY + this.height2))
            {
                if (this.backgroundColor != -1)
                {
                    paint.setColor(this.backgroundColor);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(this.originX, this.contentY, this.originX + this.width2,
                            this.contentY + this.height2, paint);
                }
                if (this.showHighlight && this.rowCount > 0)
                {
                    paint.setColor(this.drawColor2);
                    int left = this.originX - this.scrollX;
                    // The bar spans all columns in activeRow's fixed-height slot: contentY 100,
                    // scrollY 40, header 22, activeRow 3 and 20 px rows give top 142. It is
                    // filled, then outlined by two rounded rectangles inset 1 and 2 px.
                    int top = this.contentY - this.scrollY + this.headerHeight + this.activeRow * this.cellSize;
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(left + 1, top + 1, left + 1 + this.sumColumnWidths(this.columnsPerRow)
                            - 1, top + 1 + this.cellSize - 1, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(this.highlightBorderColor);
                    canvas.drawRoundRect(new RectF(left + 1, top + 1, left + 1 + this.sumColumnWidths(this.columnsPerRow)
                            - 2, top + 1 + this.cellSize - 2), 6.0f, 6.0f,
                            paint);
                    canvas.drawRoundRect(new RectF(left + 2, top + 2, left + 2 + this.sumColumnWidths(this.columnsPerRow)
                            - 4, top + 2 + this.cellSize - 4), 6.0f, 6.0f,
                            paint);
                }
                if (this.showGridLines && this.rowCount > 0)
                {
                    paint.setColor(this.gridColor);
                    // Here a cell's startY serves as its x and startX as its y: row lines run at
                    // each visible row's startX and column lines at each visible column's startY,
                    // and each set is closed by one extra line at its far edge.
                    short lineLeft = this.cells[0][this.firstVisibleColumn].startY;
                    int lineRight = this.cells[0][this.lastVisibleColumn].startY + this.columnWidths[this.lastVisibleColumn];
                    int row;
                    for (row = this.firstVisibleRow; row <= this.lastVisibleRow; ++row)
                    {
                        canvas.drawLine(lineLeft, this.cells[row][0].startX, lineRight, this.cells[row][0].startX, paint);
                    }
                    int bottomLine = this.cells[row - 1][0].startX + this.cellSize;
                    canvas.drawLine(lineLeft, bottomLine, lineRight, bottomLine, paint);
                    short lineTop = this.cells[this.firstVisibleRow][0].startX;
                    int lineBottom = this.cells[this.lastVisibleRow][0].startX + this.cellSize;
                    int col;
                    for (col = this.firstVisibleColumn; col <= this.lastVisibleColumn; ++col)
                    {
                        canvas.drawLine(this.cells[0][col].startY, lineTop, this.cells[0][col].startY, lineBottom, paint);
                    }
                    int rightLine = this.cells[0][col - 1].startY + this.columnWidths[col - 1];
                    canvas.drawLine(rightLine, lineTop, rightLine, lineBottom, paint);
                }
                // remaining counts down only over cells drawn, so painting stops after cellCount
                // cells counted from the first visible row; from row 0 this skips the unused tail
                // of a partly filled last row.
                int remaining = this.cellCount;
                for (int row = this.firstVisibleRow; row <= this.lastVisibleRow; ++row)
                {
                    for (int col = this.firstVisibleColumn; col <= this.lastVisibleColumn && remaining > 0; ++col, --remaining)
                    {
                        this.cells[row][col].draw(canvas, paint, tick);
                    }
                }
                if (this.hasHeader)
                {
                    paint.setColor(this.headerColor);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(this.originX + 1, this.contentY, this.originX + 1 + this.width2 - 2, this.contentY
                            + this.headerHeight, paint);
                    paint.setColor(this.textColor);
                    int textY = this.contentY + 2 - Engine.fontAscent;
                    // Caption x follows scrollX so captions stay over their columns; separators
                    // are drawn at each column's right edge.
                    int textX = this.originX - this.scrollX;
                    for (int col = 0; col < this.columnsPerRow; ++col)
                    {
                        canvas.drawText(this.headerTexts[col], this.headerOffsets[col] + textX, textY, paint);
                        textX += this.columnWidths[col];
                    }
                    paint.setColor(this.gridColor);
                    int lineX = this.originX - this.scrollX;
                    for (int col = 0; col < this.columnsPerRow; ++col)
                    {
                        lineX += this.columnWidths[col];
                        canvas.drawLine(lineX, this.contentY, lineX, this.contentY + this.headerHeight, paint);
                    }
                    canvas.drawLine(this.originX + 1, (this.contentY + this.headerHeight), this.originX + this.width2
                            - 2, this.contentY + this.headerHeight, paint);
                }
                // showBorder is set by event -10 and cleared by -12, so scroll bars appear only
                // between those events.
                if (this.showBorder)
                {
                    if (this.leftScrollBar != null)
                    {
                        this.leftScrollBar.draw(canvas, paint, tick);
                    }
                    if (this.rightScrollBar != null)
                    {
                        this.rightScrollBar.drawTrack(canvas, paint);
                    }
                }
                if (this.showFrame)
                {
                    paint.setColor(this.drawColor);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(this.originX + 1, this.contentY + 1, this.originX + this.width2 - 2,
                            this.contentY + this.height2 - 2, paint);
                    canvas.drawRect(this.originX, this.contentY, this.originX + this.width2 - 1, this.contentY
                            + this.height2 - 1, paint);
                }
            }
            // The label strip lies labelY below the top, one text line high, with fixed colours.
            if (this.hasLabel)
            {
                paint.setColor(-1442840576);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(new RectF(this.originX, this.contentY + this.labelY, this.originX + this.width2,
                        this.contentY + this.labelY + Engine.lineHeight), paint);
                paint.setColor(-256);
                canvas.drawText(this.label, this.originX + this.labelX, this.contentY + this.labelY - Engine.fontAscent,
                        paint);
            }
            canvas.restore();
        }
        return true;
    }

    /**
     * Dispatches the widget's events; unknown codes go to the parent and -100 is ignored.
     */
    @Override
    protected final void onEvent(int x, int y, int event, int param, Object data)
    {
        switch (event)
        {
            case -100:
                break;
            case -31:
            {
                // The cache entry's value holds the dialog's bytes, opened with this grid as
                // parent.
                Object value = ((CacheEntry) data).value;
                Engine.sceneLoader.handleDialogWithParent((byte[]) value, y, this);
                break;
            }
            case -21:
                // Event -21 carries a CacheEntry: with y 0 it becomes the previous image and each
                // cell whose value is not -1 re-applies it through setValue; any other y makes it
                // the current image, whose zoneA × 50 becomes effectId. Once the grid is released,
                // arriving entries go straight back to the cache.
                if (y == 0)
                {
                    if (this.releaseFlag == 1)
                    {
                        ObjLoader.cache.release((CacheEntry) data);
                    } else
                    {
                        this.previousImage = (CacheEntry) data;
                        this.previousAnim = (TileMap) this.previousImage.value;
                        for (int row = 0; row < this.rowCount; ++row)
                        {
                            for (int col = 0; col < this.columnsPerRow; ++col)
                            {
                                MenuItem cell = this.cells[row][col];
                                if (cell.value != -1)
                                {
                                    cell.setValue(cell.value);
                                }
                            }

                        }

                        // Without an effect handle the parent is told right away.
                        if (this.effectHandle == null)
                        {
                            ScrollContainer container = this.parent;
                            short boundsLeft = this.originX;
                            short boundsTop = this.contentY;
                            short boundsWidth = this.width2;
                            short boundsHeight = this.height2;
                            container.onLayoutChanged();
                        }
                    }
                } else
                {
                    if (this.releaseFlag == 1)
                    {
                        ObjLoader.cache.release((CacheEntry) data);
                    } else
                    {
                        this.currentImage = (CacheEntry) data;
                        this.currentAnim = (TileMap) this.currentImage.value;
                        this.effectId = ((short) (this.currentAnim.zoneA * 50));
                    }
                }
                break;
            case -14:
            {
                // The parent scrolled: contentY moves by itemOffset + scrollPos × mode, and the
                // grid is visible when its vertical centre lies closer to the container's than
                // half their summed heights. In mode 1, height2 80 at contentY 300 against a 400
                // px view at itemY 0 gives centres 340 and 200, 140 apart, under 240, so visible.
                ScrollContainer container = (ScrollContainer) data;
                short shift = ((short) (container.itemOffset + container.scrollPos * this.mode));
                this.contentY = ((short) (this.originY - shift));
                this.startX = ((short) (this.originX + x));
                this.startY = ((short) (this.contentY + y));
                this.screenX = ((short) (this.startX - this.marginLeft));
                this.screenY = ((short) (this.startY - this.marginTop));
                if (this.useClip && this.parent.visible)
                {
                    if (this.mode == 1)
                    {
                        this.visible = Math.abs(this.height2 / 2
                                + this.contentY - (container.viewHeight / 2 + container.itemY)) < (container.viewHeight
                                + this.height2) / 2;
                    } else
                    {
                        this.visible = Math.abs(this.height2 / 2
                                + this.contentY - (container.height2 / 2 + container.contentY)) < (container.height2
                                + this.height2) / 2;
                    }
                } else
                {
                    this.visible = false;
                }
                this.updateCellPositions();
                if (this.leftScrollBar != null)
                {
                    this.leftScrollBar.contentY = ((short) (this.leftScrollBar.originY - shift));
                }
                if (this.rightScrollBar != null)
                {
                    this.rightScrollBar.contentY = ((short) (this.rightScrollBar.originY - shift));
                }
                break;
            }
            case -13:
            {
                // After the base class handles -13, cells and bars follow; the vertical bar is
                // placed 5 px inside the right edge.
                super.onEvent(x, y, event, param, data);
                this.updateCellPositions();
                short shift = ((short) (this.parent.itemOffset + this.parent.scrollPos * this.mode));
                if (this.leftScrollBar != null)
                {
                    this.leftScrollBar.originX = ((short) (this.originX + this.viewWidth - 5));
                    this.leftScrollBar.contentY = ((short) (this.contentY - shift));
                }
                if (this.rightScrollBar != null)
                {
                    this.rightScrollBar.contentY = ((short) (this.contentY - shift));
                }
                break;
            }
            case -12:
                // Event -12 restores cursor sprite 0, tells the host, hides the scroll bars and
                // tells the parent only when a vertical bar exists.
                Engine.cursor.setSpriteIndex((byte) 0);
                if (this.listenerArg != 0 && this.host != null)
                {
                    this.host.getDefense(this, this.listenerArg);
                }
                this.showBorder = false;
                if (this.leftScrollBar != null)
                {
                    ScrollContainer container = this.parent;
                    short boundsLeft = this.originX;
                    short boundsTop = this.contentY;
                    short boundsWidth = this.width2;
                    short boundsHeight = this.height2;
                    container.onLayoutChanged();
                }
                break;
            case -11:
            {
                // A host that returns 1 consumes the drag and suppresses the tap.
                if (this.listenerArg != 0 && this.host != null && this.host.getDamageRange(this, this.listenerArg, x, y) == 1)
                {
                    CursorThread.suppressTap = true;
                    break;
                }

                boolean moved = false;
                // The scroll moves against the drag delta and is clamped to 0 and to content size
                // minus view size; e.g. scrollY 10 with y 25 gives 0. Content smaller than the
                // view never scrolls, since its upper limit is negative.
                if (x > 0)
                {
                    if (this.scrollX > 0)
                    {
                        this.scrollX = ((short) (this.scrollX - x));
                        if (this.scrollX <= 0)
                        {
                            this.scrollX = 0;
                        }
                        moved = true;
                    }
                } else if (x < 0 && this.scrollX < this.totalColumnsWidth - this.viewWidth)
                {
                    this.scrollX = ((short) (this.scrollX - x));
                    if (this.scrollX >= this.totalColumnsWidth - this.viewWidth)
                    {
                        this.scrollX = ((short) (this.totalColumnsWidth - this.viewWidth));
                    }
                    moved = true;
                }
                if (y > 0)
                {
                    if (this.scrollY > 0)
                    {
                        this.scrollY = ((short) (this.scrollY - y));
                        if (this.scrollY <= 0)
                        {
                            this.scrollY = 0;
                        }
                        moved = true;
                    }
                } else if (y < 0 && this.scrollY < this.totalRowsHeight - this.viewHeight)
                {
                    this.scrollY = ((short) (this.scrollY - y));
                    if (this.scrollY >= this.totalRowsHeight - this.viewHeight)
                    {
                        this.scrollY = ((short) (this.totalRowsHeight - this.viewHeight));
                    }
                    moved = true;
                }
                if (moved)
                {
                    this.firstVisibleRow = this.rowAtOffset(this.scrollY);
                    this.lastVisibleRow = this.rowAtOffset((short) (this.scrollY + this.viewHeight));
                    if (this.lastVisibleRow >= this.rowCount)
                    {
                        this.lastVisibleRow = ((short) (this.rowCount - 1));
                    }
                    this.firstVisibleColumn = ((byte) this.columnAtOffset(this.scrollX));
                    this.lastVisibleColumn = ((byte) this.columnAtOffset((short) (this.scrollX + this.viewWidth)));
                    if (this.lastVisibleColumn >= this.columnsPerRow)
                    {
                        this.lastVisibleColumn = ((byte) (this.columnsPerRow - 1));
                    }
                    this.updateCellPositions();
                    ScrollContainer container = this.parent;
                    short boundsLeft = this.originX;
                    short boundsTop = this.contentY;
                    short boundsWidth = this.width2;
                    short boundsHeight = this.height2;
                    container.onLayoutChanged();
                } else
                {
                    // A drag that scrolled nothing also suppresses the tap.
                    CursorThread.suppressTap = true;
                }
                break;
            }
            case -10:
                // Event -10 shows cursor sprite 2, tells the host and sets showBorder so draw
                // paints the scroll bars.
                Engine.cursor.setSpriteIndex((byte) 2);
                if (this.listenerArg != 0 && this.host != null)
                {
                    this.host.getHitChance(this, this.listenerArg);
                }
                this.showBorder = true;
                break;
            case -7:
                // Ticks only while visible; changed records whether any cell ticked or an
                // animation runs, so the parent is told once at the end.
                if (this.visible)
                {
                    boolean changed = false;
                    this.lastFrameTime = System.currentTimeMillis();
                    MenuItem cell = (MenuItem) this.cellListHead.next;
                    while (cell != null)
                    {
                        if (cell.releaseFlag == 1)
                        {
                            // unlink released cells from the animation list
                            cell.prev.next = cell.next;
                            if (cell.next != null)
                            {
                                cell.next.prev = cell.prev;
                            }
                            MenuItem following = (MenuItem) cell.next;
                            cell.next = null;
                            cell.prev = null;
                            cell = following;
                            continue;
                        }
                        cell.onEvent(0, 0, -7, 0, null);
                        changed = true;
                        cell = (MenuItem) cell.next;
                    }
                    if (this.currentAnim != null)
                    {
                        // animFrame advances at most once per effectId milliseconds and wraps at
                        // tileIds[0]: with 4 it runs 0, 1, 2, 3, 0.
                        if (this.lastFrameTime - this.lastAnimTime >= this.effectId)
                        {
                            this.lastAnimTime = this.lastFrameTime;
                            if (this.animFrame + 1 >= this.currentAnim.tileIds[0])
                            {
                                this.animFrame = 0;
                            } else
                            {
                                ++this.animFrame;
                            }
                        }
                        changed = true;
                    }
                    if (changed)
                    {
                        ScrollContainer container = this.parent;
                        short boundsLeft = this.originX;
                        short boundsTop = this.contentY;
                        short boundsWidth = this.width2;
                        short boundsHeight = this.height2;
                        container.onLayoutChanged();
                    }
                }
                break;
            case -4:
            {
                // soundClick is dispatched once and then cleared, so later layouts skip it.
                if (this.soundClick != null)
                {
                    GameScene.netHandler.dispatch(this, this.soundClick, 0, this.listenerArg);
                    this.soundClick = null;
                }
                // Layout pass over a shared short array: layout[12] is a running bottom, raised to
                // cover this widget, and layout[0..3] receive its final rectangle.
                short[] layout = (short[]) data;
                if (this.originY > layout[12])
                {
                    layout[12] = this.originY;
                }
                // In mode 1 a widget wider than the room left on the line moves to x layout[4] at
                // y layout[12], with width capped at layout[6]: layout[4] 0, layout[6] 300,
                // originX 200 and width2 150 leave room 100, so it moves.
                int room = layout[6] + layout[4] - this.originX;
                if (this.width2 > room && this.mode == 1 && layout[6] > room)
                {
                    this.originX = layout[4];
                    this.originY = layout[12];
                    short maxWidth = layout[6];
                    if (this.width2 > maxWidth)
                    {
                        this.width2 = maxWidth;
                    }
                }
                // viewHeight and viewWidth are set only here, so scrolling, visible ranges and
                // scroll bars depend on a -4 pass having run.
                this.viewHeight = ((short) (this.height2 - this.headerHeight));
                this.viewWidth = this.width2;
                short rowShift = layout[9];
                int shift = layout[8] + rowShift;
                this.contentY = ((short) (this.originY - shift));
                this.startX = ((short) (this.originX + layout[10]));
                this.startY = ((short) (this.contentY + layout[11]));
                if (this.useClip && this.parent.visible)
                {
                    this.visible = Math.abs(this.height2 / 2 + this.contentY
                            - (layout[7] / 2 + layout[5] - layout[9] - layout[8])) < (layout[7] + this.height2) / 2;
                } else
                {
                    this.visible = false;
                }
                this.screenX = ((short) (this.startX - this.marginLeft));
                this.screenY = ((short) (this.startY - this.marginTop));
                // The touch rectangle adds marginLeft on both sides and marginTop above and below.
                this.width = ((short) (this.width2 + this.marginLeft + this.marginLeft));
                this.height = ((short) (this.height2 + this.marginTop + this.marginTop));
                if (layout[12] < this.originY + this.height2)
                {
                    layout[12] = ((short) (this.originY + this.height2));
                }
                layout[0] = this.originX;
                layout[1] = this.originY;
                layout[2] = this.width2;
                layout[3] = this.height2;
                this.totalColumnsWidth = 0;
                for (int col = 0; col < this.columnsPerRow; ++col)
                {
                    this.totalColumnsWidth += this.columnWidths[col];
                }

                this.totalRowsHeight = ((short) (this.rowCount * this.cellSize + 2));
                if (this.showScrollBars)
                {
                    if (this.totalRowsHeight > this.viewHeight)
                    {
                        if (this.totalColumnsWidth > this.viewWidth)
                        {
                            this.rightScrollBar = new ProgressBar2(this.originX + 1, this.originY + this.headerHeight + this.viewHeight,
                                    this.viewWidth - 2);
                            this.rightScrollBar.setRange(this.totalColumnsWidth, this.viewWidth, (short) shift, true);
                        }
                        this.leftScrollBar = new ProgressBar2(this.originX + this.viewWidth, this.originY + this.headerHeight + 1,
                                this.viewHeight - 2);
                        this.leftScrollBar.setRange(this.totalRowsHeight, this.viewHeight, (short) shift, false);
                    } else if (this.totalColumnsWidth > this.viewWidth)
                    {
                        if (this.totalRowsHeight > this.viewHeight)
                        {
                            this.leftScrollBar = new ProgressBar2(this.originX + this.viewWidth, this.originY + this.headerHeight + 1,
                                    this.viewHeight - 2);
                            this.leftScrollBar.setRange(this.totalRowsHeight, this.viewHeight, (short) shift, false);
                        }
                        this.rightScrollBar = new ProgressBar2(this.originX + 1, this.originY + this.headerHeight + this.viewHeight,
                                this.viewWidth - 2);
                        this.rightScrollBar.setRange(this.totalColumnsWidth, this.viewWidth, (short) shift, true);
                    }
                }
                if (this.pendingAddRows > 0)
                {
                    Engine.dispatch(this.pendingAddRows, (byte) 1, -21, this, (short) 0, (byte) 1, (byte) 3);
                    this.pendingAddRows = 0;
                }
                if (this.pendingRemoveRows > 0)
                {
                    // pendingRemoveRows is dispatched with argument 1, pendingAddRows above with
                    // 0.
                    Engine.dispatch(this.pendingRemoveRows, (byte) 1, -21, this, (short) 1, (byte) 1, (byte) 3);
                    this.pendingRemoveRows = 0;
                }
                // Without an effect handle the grid schedules itself on ticker1 with 200.
                if (this.effectHandle == null)
                {
                    GameScene.ticker1.schedule(this, 200);
                }
                // Visible ranges and cell positions are then rebuilt the same way as in
                // layoutCells.
                this.firstVisibleRow = this.rowAtOffset(this.scrollY);
                this.lastVisibleRow = this.rowAtOffset((short) (this.scrollY + this.viewHeight));
                if (this.lastVisibleRow >= this.rowCount)
                {
                    this.lastVisibleRow = ((short) (this.rowCount - 1));
                }
                this.firstVisibleColumn = ((byte) this.columnAtOffset(this.scrollX));
                this.lastVisibleColumn = ((byte) this.columnAtOffset((short) (this.scrollX + this.viewWidth)));
                if (this.lastVisibleColumn >= this.columnsPerRow)
                {
                    this.lastVisibleColumn = ((byte) (this.columnsPerRow - 1));
                }
                if (this.leftScrollBar != null)
                {
                    this.leftScrollBar.scrollOffset = this.scrollY;
                }
                int cellTop = 0;
                int baseX = this.originX - this.scrollX;
                int scrolledTop = this.contentY - this.scrollY;
                int baseY = this.headerHeight + scrolledTop;
                for (int row = 0; row < this.rowCount; ++row)
                {
                    for (int col = 0; col < this.columnsPerRow; ++col)
                    {
                        this.cells[row][col].onEvent(baseX, baseY, -4, cellTop, null);
                    }

                    cellTop += this.cells[row][0].currentHeight;
                }

                if (this.leftScrollBar != null)
                {
                    this.leftScrollBar.scrollOffset = this.scrollY;
                }
                if (this.rightScrollBar != null)
                {
                    this.rightScrollBar.scrollOffset = this.scrollX;
                }
                break;
            }
            case -3:
            {
                ScrollContainer container = this.parent;
                short boundsLeft = this.originX;
                short boundsTop = this.contentY;
                short boundsWidth = this.width2;
                short boundsHeight = this.height2;
                container.onLayoutChanged();
                break;
            }
            default:
                this.parent.onEvent(x, y, event, param, data);
                break;
        }
    }

    /**
     * Pushes the current scroll into every cell with event -14, giving each the scrolled grid
     * origin and its row top, then syncs both bars. Run it after changing scrollX, scrollY,
     * contentY or originX.
     */
    final void updateCellPositions()
    {
        int baseX = this.originX - this.scrollX;
        int scrolledTop = this.contentY - this.scrollY;
        int baseY = this.headerHeight + scrolledTop;
        int cellTop = 0;
        for (int row = 0; row < this.rowCount; ++row)
        {
            for (int col = 0; col < this.columnsPerRow; ++col)
            {
                this.cells[row][col].onEvent(baseX, baseY, -14, cellTop, null);
            }
            cellTop += this.cells[row][0].currentHeight;
        }

        if (this.leftScrollBar != null)
        {
            this.leftScrollBar.scrollOffset = this.scrollY;
        }
        if (this.rightScrollBar != null)
        {
            this.rightScrollBar.scrollOffset = this.scrollX;
        }
    }

    /**
     * Dispatches dataC when set and returns its result, otherwise returns 0.
     */
    @Override
    protected final int handleHold(int code, short arg)
    {
        if (this.dataC != null)
        {
            return GameScene.netHandler.dispatch(this, this.dataC, code, arg);
        }
        return 0;
    }

    /**
     * Marks the grid released, returns its cached images, releases every cell, cancels its tick
     * and hides it. With releaseFlag 1, later -21 entries go straight back to the cache.
     */
    @Override
    public final void release()
    {
        this.releaseFlag = 1;
        if (this.previousImage != null)
        {
            ObjLoader.cache.release(this.previousImage);
            this.previousAnim = null;
        }
        if (this.currentImage != null)
        {
            ObjLoader.cache.release(this.currentImage);
            this.currentImage = null;
        }
        for (int row = 0; row < this.rowCount; ++row)
        {
            for (int col = 0; col < this.columnsPerRow; ++col)
            {
                this.cells[row][col].release();
            }
        }
        if (this.effectHandle != null)
        {
            GameScene.ticker1.cancel(this.effectHandle);
        }
        this.visible = false;
        if (this.leftScrollBar != null)
        {
            this.leftScrollBar.releaseFlag = 1;
        }
    }
}
