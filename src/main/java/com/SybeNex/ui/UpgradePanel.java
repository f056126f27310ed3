/*
 * Shows a level list as a table whose layout is loaded on demand: the first update requests data,
 * and onEvent turns the returned bytes into a Panel, takes its grid child and fills one row for
 * the player plus one row per status record in skills. Row 0 reads its record from
 * skills.stacks[4] and row a (a ≥ 1) from skills.stacks[a - 1]. Column 3 shows a rank icon and
 * column 4 a mark whose frame state is 0 when the record's flags equal 1 or when selectRow picks
 * the row, and 1 otherwise. The row-editing methods return without doing anything while scene is
 * null, and they redraw through update only when the scene is visible. The battle-query callbacks
 * all return fixed values.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

// 等级列表面板对象
public final class UpgradePanel extends Element implements BattleCallback {
    /**
     * Null until the requested data arrives in onEvent; every row method checks it before touching
     * table.
     */
    Panel scene; // 场景
    GridWidget table; // 表格对象
    /**
     * Source of the rows: depth gives the record count, stacks the records, and leftBase the icon
     * sprite for column 3.
     */
    GameTable skills;
    boolean pending; // 标记是否正在等待资源数据加载
    GameScene manager; // 全局资源缓存器
    /**
     * Supplies the level, name and title shown in row 0.
     */
    Player style;

    public UpgradePanel( GameTable skills )
    {
        this.skills = skills;
        manager = Engine.sceneLoader;
        style = GameScene.mapRenderer;
        pending = false;
    }

    @Override
    protected final void onEvent( int sub, int key, int x, int depth, Object source )
    {
        StatusRecord cur;
        MenuItem cl;
        byte lockY;
        // The entry is taken out of the shared cache before its bytes are parsed.
        ObjLoader.cache.remove( (CacheEntry)source );
        byte[] value = (byte[])((CacheEntry)source).value;

        // 解析并初始化表格样式数据
        scene = manager.parseSprite( value, 0, (BattleCallback)skills );

        scene.onEvent( 0, 0, -5, 0, null );
        
        pending = false;

        // 取出表格对象
        table = (GridWidget)scene.findChild( 10 );
        // Centers the icon vertically in its cell, e.g. cellSize 24 and sprite height 16 give an
        // offset of 4.
        lockY = (byte)( (table.cellSize - skills.leftBase.height) / 2 );
        // With no records the table is left empty, so not even the player row is added.
        if( skills.depth > 0 )
        {
            // 初始化表格第一行数据
            table.addCellCount( skills.depth + 1 );
            cur = skills.stacks[4];
            table.cells[0][0].text = String.valueOf( style.player.level ) + "级";
            table.cells[0][1].text = style.playerName;
            table.cells[0][2].text = style.ownerTitle;
            cl = table.cells[0][3];
            cl.frameSprites = new TileMap[ 1 ];
            cl.frameImages = new CacheEntry[ 1 ];
            cl.frameSprites[0] = skills.leftBase;
            cl.spriteOffsetY = lockY;
            // frameStates must exist before updateRowIcon runs, because updateRowIcon writes into
            // frameStates[0].
            cl.frameStates = new byte[ 1 ];
            updateRowIcon( 0, false );
            cl.frameIndices = new byte[ 1 ];
            cl.frameIndices[0] = 0;

            cl = table.cells[0][4];
            cl.frameSprites = new TileMap[ 1 ];
            cl.frameImages = new CacheEntry[ 1 ];
            cl.frameSprites[0] = Engine.markSprite;
            cl.frameStates = new byte[ 1 ];
            if( cur.flags == 1 )
                cl.frameStates[0] = 0;
            else
                cl.frameStates[0] = 1;
            cl.frameIndices = new byte[ 1 ];
            cl.frameIndices[0] = 0;

            for( int a = 1; a <= skills.depth; a++ )
            {
                cur = skills.stacks[a - 1];
                table.cells[a][0].text = String.valueOf( cur.weight ) + "级";
                table.cells[a][1].text = cur.label;
                table.cells[a][2].text = cur.title;

                cl = table.cells[a][3];
                cl.frameSprites = new TileMap[ 1 ];
                cl.frameImages = new CacheEntry[ 1 ];
                cl.frameSprites[0] = skills.leftBase;
                cl.frameStates = new byte[ 1 ];
                cl.spriteOffsetY = lockY;
                cl.frameIndices = new byte[ 1 ];
                cl.frameIndices[0] = 0;
                updateRowIcon( a, false );

                cl = table.cells[a][4];
                cl.frameSprites = new TileMap[ 1 ];
                cl.frameImages = new CacheEntry[ 1 ];
                cl.frameSprites[0] = Engine.markSprite;
                cl.frameStates = new byte[ 1 ];
                if( cur.flags == 1 )
                    cl.frameStates[0] = 0;
                else
                    cl.frameStates[0] = 1;
                cl.frameIndices = new byte[ 1 ];
                cl.frameIndices[0] = 0;
            }
        }
        // Registers and shows the freshly built scene; pending was cleared above, so later update
        // calls take the loaded path.
        manager.activateSprite( scene, true );
    }
    
    final void selectRow( int row )
    {
        int a;

        if( scene == null || table.rowCount <= 0 )
            return;

        // Exactly one row gets state 0; a row index outside the table leaves every row at 1.
        for( a = 0;a < table.rowCount;a++ )
        {
            if( a == row )
                table.cells[a][4].frameStates[0] = 0;
            else
                table.cells[a][4].frameStates[0] = 1;
        }
        if( scene.visible )
            update();
    }

    final void refreshRow( int rIdx )
    {
        StatusRecord scCur;

        if( scene == null || table.rowCount <= 0 )
            return;

        // Uses the same row-to-record mapping as onEvent; only the title column is rewritten.
        if( rIdx == 0 )
            scCur = skills.stacks[4];
        else
            scCur = skills.stacks[rIdx - 1];
        table.cells[rIdx][2].text = scCur.title;
        if( scene.visible )
            update();
    }

    final void reset2()
    {
        if( scene == null )
            return;
        table.clearCells();
        if( scene.visible )
            update();
    }

    final void removeRow( int rIdx )
    {
        if( scene == null || table.rowCount <= 0 )
            return;
        table.removeRow( rIdx );
        if( scene.visible )
            update();
    }

    final void addRow( StatusRecord scCur )
    {
        MenuItem cl;
        int rCur;

        if( scene == null )
            return;

        // No rowCount check is needed here because this call adds the row being filled.
        table.addCellCount( 1 );

        // 初始化新增行数据
        rCur = table.rowCount - 1;
        table.cells[rCur][0].text = String.valueOf( scCur.weight ) + "级";
        table.cells[rCur][1].text = scCur.label;
        table.cells[rCur][2].text = scCur.title;
        cl = table.cells[rCur][3];
        cl.frameSprites = new TileMap[ 1 ];
        cl.frameImages = new CacheEntry[ 1 ];
        cl.frameSprites[0] = skills.leftBase;
        cl.frameStates = new byte[ 1 ];
        // Same centering offset as lockY in onEvent.
        cl.spriteOffsetY = (byte)( (table.cellSize - skills.leftBase.height) / 2 );
        cl.frameIndices = new byte[ 1 ];
        cl.frameIndices[0] = 0;
        // The icon state is looked up from skills.stacks[rCur - 1], not from scCur, so the entry
        // at that index decides the icon.
        updateRowIcon( rCur, false );

        cl = table.cells[rCur][4];
        cl.frameSprites = new TileMap[ 1 ];
        cl.frameImages = new CacheEntry[ 1 ];
        cl.frameSprites[0] = Engine.markSprite;
        cl.frameStates = new byte[ 1 ];
        if( scCur.flags == 1 )
            cl.frameStates[0] = 0;
        else
            cl.frameStates[0] = 1;
        cl.frameIndices = new byte[ 1 ];
        cl.frameIndices[0] = 0;
        
        if( scene.visible )
            update();
    }

    final void updateRowIcon( int rCur, boolean bUpdate )
    {
        StatusRecord scCur;
        MenuItem cl;

        if( scene == null || table.rowCount <= 0 )
            return;

        if( rCur == 0 )
            scCur = skills.stacks[4];
        else
            scCur = skills.stacks[rCur - 1];

        cl = table.cells[rCur][3];
        // A kind of -1 counts as 0. For example, rank 1, level 2, kind 3 gives 2*5+3 = 13, and
        // rank 2, level 0, kind -1 gives (0+2)*5 = 10. Other ranks leave the state unchanged.
        switch( scCur.rank )
        {
            case 0:
                cl.frameStates[0] = 20;
                break;
            case 1:
                cl.frameStates[0] = (byte)( scCur.level * 5 + (scCur.kind == -1 ? 0 : (byte)scCur.kind) );
                break;
            case 2:
                cl.frameStates[0] = (byte)( (scCur.level + 2) * 5 + (scCur.kind == -1 ? 0 : (byte)scCur.kind) );
                break;
        }

        // bUpdate is false while rows are being built, so a batch of icon changes causes no redraw
        // per row.
        if( scene.visible && bUpdate )
            update();
    }

    @Override
    public final byte checkHit( int x, int y, byte touchIndex )
    {
        // Reports a hit for every point and touch index.
        return (byte)1;
    }

    @Override
    public final int getLength( int len )
    {
        return 1;
    }
    
    @Override
    protected final void reset()
    {
    }

    // 同步组件状态
    @Override
    protected final byte update()
    {
        // Returns 1 when the call did its work, or 0 when a data request is already outstanding.
        boolean result = false;
        
        // pending is checked and set under this lock, so two callers cannot both send a request.
        synchronized( this )
        {
            if( !pending ) {
                if( scene == null )
                {
                    // 场景尚未加载，请求资源数据
                    pending = true;
                    // The reply arrives later through onEvent on this object.
                    Engine.requestData( 112, (byte)2, 0, this, (short)0, (byte)1, (byte)3 );
                } else {
                    if( scene.visible )
                    {
                        // A visible scene is refreshed and moved in the manager's sprite list,
                        // while a hidden one is re-activated as a whole.
                        scene.refresh();
                        manager.moveSpriteToList( scene );
                    } else {
                        Element2.setActiveRecursive( scene, true );
                        manager.activateSprite( scene, true );
                    }
                }

                result = true;
            }
        }

        return (byte)(result ? 1 : 0);
    }

    // 渲染组件
    @Override
    public final boolean draw( Canvas gr, Paint rr, int cmd )
    {
        // Draws nothing itself; what appears on screen is the parsed scene registered with
        // manager.
        return false;
    }

    @Override
    public final void release()
    {
        // Reverses the hidden branch of update. scene is kept, so a later update activates the
        // same scene again without reloading it.
        manager.removeSprite( scene );
        Element2.setActiveRecursive( scene, false );
    }

    @Override
    public final int getTeamId( Element2 scene ) {
        // This callback and those after it return the constant 1 whatever their arguments.
        return 1;
    }

    @Override
    public final int getStatValue( Element2 scene, short id ) {
        return 1;
    }

    @Override
    public final int getHitChance( Element2 scene, short id ) {
        return 1;
    }

    @Override
    public final int getDamageRange( Element2 scene, short defense, int attack, int accuracy ) {
        return 1;
    }

    @Override
    public final int getDefense( Element2 scene, short defense ) {
        return 1;
    }

    @Override
    public final int getSpeed( Element2 scene, short defense ) {
        return 1;
    }

    @Override
    public final int getSlotValue( Panel scene, short slot ) {
        return 1;
    }

    @Override
    public final int getCritChance( Element2 scene, short slot ) {
        return 1;
    }
}
