/*
 * Builds and runs the family merit exchange screen through one shared instance. enter stores a
 * byte record and calls update, which either schedules the screen layout load (reply code -31) or
 * re-shows a scene that is already built. onEvent parses the layout, reads the header and the
 * first item record into the template slot, then clones that template through buildSlot for each
 * further record, two per row. Taps on an exchange button check merit and stock before opening
 * FamilyDetailView. applyMerit later updates merit and one slot's stock from a reply record, and
 * getSlotValue tears everything down, including instance.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class FamilyManager extends Element implements BattleCallback
{
    /**
     * Set by enter and cleared by getSlotValue, so after a teardown the next enter creates a new
     * manager and loads the layout again.
     */
    public static FamilyManager instance;

    /**
     * Resource id passed to Engine.scheduleTask when the screen layout is requested.
     */
    public static short typeId;
    /**
     * Record passed to enter: the header is at bytes 4–15, the first item record at 16–47, and
     * further 32-byte records start at 48.
     */
    byte[] data;
    short rankValue;

    Panel scene;

    /**
     * panel is the scroll container (scene child 1). innerPanel is its child 1, the first slot,
     * and its children serve as templates for every cloned slot.
     */
    BitmapSprite panel, innerPanel;
    FrameSprite exchangeButton, cancelButton;

    TextBlock nameLabel, valueLabel, meritLabel, countLabel;
    AnimSprite itemIcon, countIcon;

    FamilyDetailView detailView;

    /**
     * Current merit, compared with a slot's cost before the detail dialog opens and replaced by
     * applyMerit.
     */
    int merit;
    short level;
    /**
     * Stops update from scheduling the layout twice while a request is pending. enter resets it.
     */
    boolean loading;

    static
    {
        typeId = (short)23;
    }

    /**
     * Handles taps on type -53 elements. A null tag closes the whole scene. Otherwise the tag is
     * the slot sprite, and its cost and stock decide whether the detail dialog opens.
     */
    public int getStatValue(Element2 sprite, short param)
    {
        if (sprite.type == -53)
        {
            if (sprite.tag == null)
            {
                scene.release();

            }
            else
            {

                BitmapSprite item = (BitmapSprite)sprite.tag;

                // The cost is read back from the slot's cost label, found under the child id that
                // the template cost label holds in listenerArg. A caption that is not a plain
                // integer makes parseInt throw NumberFormatException.
                int cost = Integer.parseInt(item.getChild(countLabel.listenerArg).caption);

                if (cost > merit)
                {
                    GameScene.mapRenderer.player.sendChatMessage("抱歉，您的家族功勋值不够，不能兑换", 0);
                    return 0;
                }

                TextBlock count2 = (TextBlock)item.getChild(4);

                // counts is {stock left, total}, set by onEvent or buildSlot and changed by
                // applyMerit.
                short[] counts = (short[])count2.tag;

                if (counts[0] == 0)
                {
                    GameScene.mapRenderer.player.sendChatMessage("家族仓库的装备你已经领空了哦！", 0);
                    return 0;
                }

                TextBlock itemName = (TextBlock)item.getChild(nameLabel.listenerArg);

                if (detailView == null)
                {
                    detailView = new FamilyDetailView();
                }

                // The dialog object is reused across taps, so every field that draw reads is
                // overwritten here before draw runs.
                detailView.title = itemName.caption;
                detailView.color = itemName.color;
                detailView.requiredMerit = cost;
                detailView.itemId = param;

                AnimSprite icon = (AnimSprite)item.getChild(countIcon.listenerArg);

                detailView.sheet = icon.sheet;

                AnimSprite icon2 = (AnimSprite)item.getChild(itemIcon.listenerArg);

                detailView.frame = icon2.baseFrame;

                // listenerArg and level come from header bytes 12 and 14 and travel with the
                // exchange request.
                detailView.listenerArg = listenerArg;
                detailView.level = level;
                detailView.rankValue = rankValue;
                detailView.merit = merit;

                detailView.services = Engine.sceneLoader;

                // Locking detailView and testing loading keeps a second tap during the load from
                // queueing another one. When the reply reaches FamilyDetailView.onEvent, the
                // dialog draws itself.
                synchronized (detailView)
                {
                    if (!detailView.loading)
                    {
                        if (detailView.data == null)
                        {
                            detailView.loading = true;

                            // Requests layout resource 24 with detailView as owner and a single
                            // attempt.
                            ActorNode node = new ActorNode();
                            node.dataType = 2;
                            node.resourceId = 24;
                            node.eventCode = 0;
                            node.slot = 0;
                            node.owner = detailView;
                            node.category = 1;
                            node.maxAttempts = 1;
                            ObjLoader.instance.enqueue(node);

                        }
                        else
                        {
                            detailView.draw(null, null, 0);
                        }
                    }
                }
            }
        }

        return 0;
    }

    public static void enter(byte[] data)
    {
        if (instance == null)
        {
            instance = new FamilyManager();
        }

        instance.data = data;
        // Clearing loading lets update request the layout again even if an earlier request is
        // pending. onEvent then drops the duplicate reply.
        instance.loading = false;
        instance.update();
    }

    public void release()
    {

    }

    protected void reset()
    {

    }

    public boolean draw(Canvas canvas, Paint paint, int param)
    {
        return false;
    }

    public byte checkHit(int x, int y, byte value)
    {
        return (byte)0;
    }

    public int getLength(int value)
    {
        return 0;
    }

    public int getTeamId(Element2 sprite)
    {
        return 0;
    }

    public int getHitChance(Element2 sprite, short param)
    {
        // A press on any element other than the scene or the scroll container marks the list as
        // dragging.
        if ((sprite != scene) && (sprite != panel))
        {
            panel.dragging = true;
        }

        return 0;
    }

    public int getDamageRange(Element2 sprite, short param, int x, int y)
    {
        // Only type -102 elements that carry a tag scroll the list, moving it by the vertical
        // amount y.
        if ((sprite.type == -102) && (sprite.tag != null))
        {
            panel.scrollBy(y);
        }

        return 0;
    }

    public int getDefense(Element2 sprite, short param)
    {
        // Returns 1 after ending a drag on such an element, and 0 otherwise.
        if ((sprite.type == -102) && (sprite.tag != null))
        {
            panel.resetDrag();
        }
        else
        {
            return 0;
        }

        return 1;
    }

    public int getSpeed(Element2 sprite, short param)
    {
        return 0;
    }

    public int getSlotValue(Panel scene, short id)
    {
        // Clearing the static instance makes the next enter start over. An open detail dialog is
        // hidden before its reference is dropped.
        data = null;

        instance = null;
        this.scene = null;
        panel = null;
        meritLabel = null;
        this.innerPanel = null;
        nameLabel = null;
        itemIcon = null;
        countIcon = null;
        valueLabel = null;
        countLabel = null;
        exchangeButton = null;
        cancelButton = null;

        if (detailView != null)
        {
            if (detailView.panel != null)
            {
                detailView.panel.hide();
            }

            detailView = null;
        }

        return 0;
    }

    public int getCritChance(Element2 sprite, short param)
    {
        return 0;
    }

    protected byte update()
    {
        synchronized (this)
        {
            if (!loading)
            {
                if (scene == null)
                {
                    loading = true;

                    // The reply reaches onEvent with type -31 and carries the layout bytes in a
                    // CacheEntry.
                    Engine.scheduleTask(typeId, (byte)2, -31, this, (short)0, (byte)1, (byte)1);
                }
                else
                {
                    // The scene is already built, so it is moved back into the sprite list instead
                    // of being loaded again.
                    Engine.sceneLoader.moveSpriteToList(scene);
                }
            }
        }

        return (byte)0;
    }

    protected void onEvent(int param1, int param2, int type, int param4, Object packet)
    {
        CacheEntry clientPacket;
        BitmapSprite clientThread;

        if (type == -31)
        {
            clientPacket = (CacheEntry)packet;

            // The entry is released before the duplicate check, so both paths give it back to the
            // cache.
            ObjLoader.cache.release(clientPacket);

            // A second enter before the first layout arrived asked for it again: built once.
            if (scene != null)
            {
                return;
            }

            packet = clientPacket.value;

            scene = Engine.sceneLoader.parseSprite((byte[])packet, 0, this);

            loading = false;

            // Header layout: merit is an int at 4, rankValue at 8, item count at 10, listenerArg
            // at 12 and level at 14, each a short except merit.
            merit = GameConnection.readInt(data, 4);// 功勋值

            meritLabel = (TextBlock)scene.getChild(4);
            meritLabel.caption = String.valueOf(merit);

            rankValue = GameConnection.readShort(data, 8);

            short itemCount = GameConnection.readShort(data, 10);// 物品数量

            listenerArg = GameConnection.readShort(data, 12);

            level = GameConnection.readShort(data, 14);// level

            panel = (BitmapSprite)scene.getChild(1);

            // With a count of zero or less the template slot is hidden and nothing past byte 15 is
            // read.
            if (itemCount > 0)
            {
                innerPanel = (BitmapSprite)panel.getChild(1);

                nameLabel = (TextBlock)innerPanel.getChild(1);
                itemIcon = (AnimSprite)innerPanel.getChild(6);
                countIcon = (AnimSprite)innerPanel.getChild(2);
                exchangeButton = (FrameSprite)innerPanel.getChild(5);
                cancelButton = (FrameSprite)innerPanel.getChild(7);
                valueLabel = (TextBlock)innerPanel.getChild(4);
                countLabel = (TextBlock)innerPanel.getChild(3);

                innerPanel.tag = this;
                // Slot key = item type shifted left 8 plus the color id. For example, type 3 and
                // color 2 give 768 + 2 = 770. buildSlot and applyMerit use the same key.
                innerPanel.listenerArg = GameConnection.readShort(data, 16);
                innerPanel.listenerArg <<= (byte)8;

                byte colorId = data[18];// colorId

                clientThread = innerPanel;
                clientThread.listenerArg = (short)(clientThread.listenerArg + colorId);

                nameLabel.color = GameConstants.colorPalette[colorId];

                // colorId picks both the palette entry for the name and the icon frames, so both
                // share one index.
                itemIcon.overrideFrame = colorId;
                itemIcon.baseFrame = colorId;
                itemIcon.animIndex = colorId;

                countLabel.caption = String.valueOf(GameConnection.readInt(data, 20));

                short soundId = GameConnection.readShort(data, 24);

                // The short at byte 24 is the resource id loaded into the count icon (reply code
                // -21).
                Engine.scheduleTask(soundId, (byte)1, -21, countIcon, (short)0, (byte)1, (byte)1);

                short count = GameConnection.readShort(data, 26);

                short counts2 = GameConnection.readShort(data, 28);// counts2

                // Stock and total are kept on the label's tag, so taps and applyMerit can read and
                // change them without parsing the caption.
                short[] data1 = new short[2];
                data1[0] = count;
                data1[1] = counts2;

                valueLabel.tag = data1;

                valueLabel.color = nameLabel.color;

                valueLabel.caption = String.valueOf(count) + "/" + String.valueOf(counts2) + "件";

                exchangeButton.listenerArg = innerPanel.listenerArg;// 换ID
                exchangeButton.tag = innerPanel;

                nameLabel.caption = GameConnection.readUnicodeString(data, 30);

                // The first record spans bytes 16–47 (2+1+1+4+2+2+2+18), so the second starts at
                // 48. Each buildSlot call returns the start of the next record.
                int index = 48;

                int top = 0;
                int left;

                // Slots are laid out two per row: odd slots go to the right column, even slots start a new row.
                for (int i = 1; i < itemCount; )
                {
                    // Record 0 already filled the template, so i starts at 1. With baseX 5,
                    // baseWidth 100, baseY 4 and baseHeight 60: slot 1 gets left 105, top 0; slot
                    // 2 gets left 0, top 64; slot 3 gets left 105, top 64.
                    if (i % 2 == 0)
                    {
                        top += innerPanel.baseY + innerPanel.baseHeight;
                        left = 0;
                    }
                    else
                    {
                        left = innerPanel.baseWidth + innerPanel.baseX;
                    }

                    index = buildSlot(panel, data, index, top, left);

                    ++i;
                }

            }
            else
            {
                panel.getChild(1).visible = false;
                panel.getChild(1).useClip = false;
            }

            // The -5 event and activation come after every slot has been added to panel.
            scene.onEvent(0, 0, -5, 0, null);

            Engine.sceneLoader.activateSprite(scene, true);
        }
    }

    /**
     * Reads one 32-byte item record at offset and clones the template slot and its seven children
     * for it. The clone sits at the template position shifted by xOffset and yOffset, and the
     * method returns offset + 32.
     */
    private int buildSlot(ScrollContainer container, byte[] buf, int offset, int yOffset, int xOffset)
    {
        short itemType = GameConnection.readShort(buf, offset);

        offset += 2;
        byte colorId = buf[offset];// 颜色Id

        // The cast to short wraps item types of 128 or more to negative keys.
        short itemId = (short)(itemType << 8);
        itemId = (short)(itemId + colorId);// ItemId

        // The byte after the color id is skipped.
        ++offset;
        offset += 1;

        int count1 = GameConnection.readInt(buf, offset);// Count1

        offset += 4;
        short soundId = GameConnection.readShort(buf, offset);

        offset += 2;
        short count2 = GameConnection.readShort(buf, offset);// Count2

        offset += 2;
        short counts = GameConnection.readShort(buf, offset);// Counts

        offset += 2;
        String itemName = GameConnection.readUnicodeString(buf, offset);// ItemName

        // The name takes a fixed 18-byte field, whatever the length of its text.
        offset += 18;

        short[] data = new short[2];
        data[0] = count2;
        data[1] = counts;

        // The slot sprite is built with this record's key, itemId. Its children copy the
        // template's geometry and flags but take this record's color, name, icons and counts.
        BitmapSprite token = new BitmapSprite(this,
                
                innerPanel.scrollHost,
                FamilyManager.packKey(innerPanel),
                (short)0,
                (short)0,
                (byte)3,
                innerPanel.backColor,
                (short)0,
                (short)0,
                (short)(innerPanel.baseX + xOffset),
                (short)(innerPanel.baseY + yOffset),
                innerPanel.baseWidth,
                innerPanel.baseHeight,
                innerPanel.flags,
                itemId,
                container,
                null,
                (byte)0,
                (byte)0,
                (byte)0,
                this);

        container.addItem(token);

        TextBlock nameLabel2 = new TextBlock(this,
                
                null,
                FamilyManager.packKey(nameLabel),
                (short)0,
                (short)0,
                (byte)1,
                GameConstants.colorPalette[colorId],
                nameLabel.baseX, nameLabel.baseY,
                nameLabel.baseWidth, nameLabel.baseHeight,
                nameLabel.listenerArg, nameLabel.flags,
                 itemName, token, (byte)0, null,
                null);

        AnimSprite itemIcon2 = new AnimSprite(this, 0, null,
                (byte)0,
                (byte)0,
                FamilyManager.packKey(itemIcon), (short)0,
                (short)0, (byte)1, (char)(itemIcon.pendingId),
                (byte)colorId, (byte)colorId, itemIcon.startFrame,
                itemIcon.variant, itemIcon.baseX, itemIcon.baseY,
                itemIcon.baseWidth, itemIcon.baseHeight,
                itemIcon.listenerArg, itemIcon.flags, itemIcon.caption,
                token, null,
                null);

        AnimSprite countIcon2 = new AnimSprite(this, 0, null, (byte)0,
                (byte)0, FamilyManager.packKey(countIcon), (short)0,
                (short)0, (byte)1, (char)soundId, countIcon.baseFrame,
                  countIcon.overrideFrame, countIcon.startFrame, countIcon.variant,
                countIcon.baseX, countIcon.baseY, countIcon.baseWidth,
                countIcon.baseHeight, countIcon.listenerArg, countIcon.flags,
                countIcon.caption, token, null,
                null);

        TextBlock counts1Label = new TextBlock(this,
                
                null, FamilyManager.packKey(valueLabel),
                (short)0, (short)0, (byte)1, GameConstants.colorPalette[colorId],
                valueLabel.baseX, valueLabel.baseY, valueLabel.baseWidth,
                valueLabel.baseHeight, valueLabel.listenerArg,
                valueLabel.flags, String.valueOf(count2) + "/" + String.valueOf(counts) + "件",
                token, (byte)0, null,
                null);
        counts1Label.tag = data;

        TextBlock countLabel2 = new TextBlock(this,
                
                null, FamilyManager.packKey(countLabel),
                (short)0, (short)0, (byte)1, countLabel.color, countLabel.baseX,
                countLabel.baseY, countLabel.baseWidth, countLabel.baseHeight,
                countLabel.listenerArg, countLabel.flags, String.valueOf(count1),
                token, (byte)0, null,
                null);

        // Passed itemId and, as its last argument, token, mirroring the template's
        // exchangeButton.tag = innerPanel. The cancel copy below gets null in that position.
        FrameSprite exchangeButton2 = new FrameSprite(this,
                
                null,
                FamilyManager.packKey(exchangeButton),
                (short)exchangeButton.marginLeft,
                (short)exchangeButton.marginTop,
                (byte)3,
                exchangeButton.pendingId,
                exchangeButton.frameSequence,
                exchangeButton.frameWidth,
                exchangeButton.frameHeight,
                exchangeButton.baseX,
                exchangeButton.baseY,
                exchangeButton.baseWidth,
                exchangeButton.baseHeight,
                itemId,
                (int)exchangeButton.flags,
                exchangeButton.caption,
                token,
                null,
                token);

        FrameSprite cancelButton2 = new FrameSprite(this,
                
                null,
                FamilyManager.packKey(cancelButton),
                (short)cancelButton.marginLeft,
                (short)cancelButton.marginTop,
                (byte)3, cancelButton.pendingId,
                cancelButton.frameSequence,
                cancelButton.frameWidth,
                cancelButton.frameHeight,
                cancelButton.baseX,
                cancelButton.baseY,
                cancelButton.baseWidth,
                cancelButton.baseHeight,
                cancelButton.listenerArg,
                cancelButton.flags,
                cancelButton.caption,
                token,
                null,
                null);

        token.addItem(nameLabel2);
        token.addItem(itemIcon2);
        token.addItem(countIcon2);
        token.addItem(counts1Label);
        token.addItem(countLabel2);
        token.addItem(exchangeButton2);
        token.addItem(cancelButton2);

        return offset;
    }

    // Packs the element's anchor and alignment values into a single lookup key.
    private static short packKey(Element2 obj)
    {
        // Example: anchorY 1, anchorX 2, alignY 3, alignX 4 give 256 + 128 + 24 + 4 = 412. Values
        // of alignX or alignY above 7 carry into the next field.
        short keyValue = (short)(obj.anchorY << 8);
        keyValue = (short)((short)(keyValue + (obj.anchorX << 6)) + (obj.alignY << 3) + obj.alignX);

        return keyValue;
    }

    /**
     * Applies a reply record: new merit at bytes 4–7, the slot key from bytes 8 and 9, and a stock
     * change at 10–11 added to that slot. It needs onEvent to have built the scene first, since it
     * uses meritLabel.
     */
    final void applyMerit(byte[] buf)
    {
        int newMerit = GameConnection.readInt(buf, 4);// 功勋值
        byte count = buf[8];
        byte badge = buf[9];

        short itemId = GameConnection.readShort(buf, 10);

        meritLabel.lines[0] = String.valueOf(newMerit);

        BitmapSprite item = innerPanel;
        short key = (short)((short)(count << 8) + badge);

        merit = newMerit;

        // Walks prev links starting from the template slot until a key matches. If none matches,
        // or there are no slots, only the merit changes.
        while (item != null)
        {
            if (item.listenerArg != key)
            {
                item = (BitmapSprite)item.prev;
            }
            else
            {
                TextBlock stockLabel = (TextBlock)item.getChild(4);

                short[] counts = (short[])stockLabel.tag;

                // The value is added, so a negative change lowers the stock. For example, 5 plus
                // -1 shows 4/total.
                counts[0] += itemId;

                stockLabel.lines[0] = String.valueOf(counts[0]) + "/" + String.valueOf(counts[1]) + "件";

                stockLabel.tag = counts;

                break;
            }
        }
    }
}
