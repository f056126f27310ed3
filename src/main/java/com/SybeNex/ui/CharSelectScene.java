/*
 * Runs the role-selection screen. open hands a role-list packet to onEvent. onEvent parses a
 * layout through the scene loader, gathers the four slots and their icon, badge, highlight, name
 * and level children, fills them from the packet, loads pending textures and models, and shows the
 * scene. Taps come back through getStatValue, which moves the selection, dresses the avatar from a
 * copied base sheet and asks for outfit, mount and weapon looks through sendCommand. Those replies
 * return to onEvent with request id -22 and reach applyUpdates only if their key still matches the
 * role being shown.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Only one static instance is live at a time: open and close release the old one, and getSlotValue
 * drops every reference it holds.
 */
public final class CharSelectScene extends Element implements BattleCallback
{
    /**
     * Layout child 100. When the avatar has a cache matrix, getStatValue scales the avatar and
     * places it inside this sprite's box.
     */
    AnimSprite anchor;
    /**
     * Layout child 60. Its tag first holds layout bytes whose first byte gives the zoom, and after
     * a selection it holds the shown role's ConfigEntry (null when no role is shown). Its sheet is
     * the copy that applyUpdates edits.
     */
    AnimSprite avatar;
    /**
     * Per-slot children are indexed 0 to 3 for slots 1 to 4: highlights are children 51-54, names
     * 31-34 and levels 41-44. The name and level tags hold the label text that onEvent renders
     * into bitmaps.
     */
    FrameSprite[] slotHighlights;
    FrameSprite[] slotLevels;
    FrameSprite[] slotNames;
    /**
     * One of the slots, or null. While a slot is selected, its animIndex sits one above its
     * baseFrame.
     */
    AnimSprite selectedSlot;
    Panel scene;
    AnimSprite[] slotBadges;
    AnimSprite[] slotIcons;
    AnimSprite[] slots;
    /**
     * Unedited male or female sheet behind the avatar's copy. applyUpdates reads cell positions
     * from it, so applying a header twice gives the same place instead of adding the shift again.
     */
    TileMap baseLayout;

    public static CharSelectScene instance;
    /**
     * Newest look reply per part: pendingLeft for modes 1-2, pendingRight for modes 3-4,
     * pendingCenter for the rest. Each is held so its cache entry can be released when a newer
     * reply for the same part arrives or when release runs.
     */
    CacheEntry pendingLeft;
    CacheEntry pendingCenter;
    CacheEntry pendingRight;
    /**
     * Font sizes for the slot name and level labels, picked by Engine.textSizeIndex when onEvent
     * renders them.
     */
    public static final int[] slotSizes = { 14, 12, 22, 22, 30, 22, 30 };
    /** The delete warning's first option (its second, 2, only closes it). */
    static final short DELETE = 56;

    public CharSelectScene()
    {
    }

    /**
     * Replaces any previous screen. The packet is read from byte 6 with request id 0, which takes
     * onEvent's build path.
     */
    public static void open(byte[] packet)
    {
        if (instance != null)
            instance.release();
        instance = new CharSelectScene();
        instance.onEvent(6, 0, 0, 0, packet);
    }

    /**
     * Releases the screen and forgets the instance; does nothing when no screen is open.
     */
    public static void close()
    {
        if (instance != null)
        {
            instance.release();
            instance = null;
        }
    }

    /**
     * Toggles touch input, not drawing. The four slots and the avatar always take the flag, but a
     * highlight takes it only if shown, so the hidden highlights of empty slots stay untouchable.
     * Returns quietly when no screen is open.
     */
    public static void setVisible(boolean enabled)
    {
        if (instance == null)
            return;
        for (int i = 0; ; i++)
        {
            if (i >= 4)
                return;
            instance.slots[i].touchable = enabled;
            if (instance.slotHighlights[i].visible)
                instance.slotHighlights[i].touchable = enabled;
            instance.avatar.touchable = enabled;
        }
    }

    /**
     * Writes each frame header of a loaded image batch into the avatar's copied sheet. The cell is
     * found by type, then row = flagB / tileIds[type] and col = flagB % tileIds[type]: with
     * tileIds[type] = 5 and flagB = 12 that is row 2, col 2. Position is the base layout's
     * position plus the header's shift; the source rectangle, group and bitmap come from the
     * header and its bitmap slot. Returns without change if the avatar has no sheet.
     */
    private void applyUpdates(ImageBatchLoader loader)
    {
        BitmapSlot[] bitmapSlots = loader.slots;
        FrameHeader[] frameHeaders = loader.frameHeaders;
        if ((avatar == null) || (avatar.sheet == null))
            return;
        Cell[][][][] cells = avatar.sheet.cells;
        int count = frameHeaders.length;
        // the last header is not applied in these modes
        if ((loader.mode == 1) || (loader.mode == 2))
            count = frameHeaders.length - 1;
        for (int i = 0; i < count; i++)
        {
            FrameHeader header = frameHeaders[i];
            int row = header.flagB / avatar.sheet.tileIds[header.type];
            int col = header.flagB % avatar.sheet.tileIds[header.type];
            int layer = header.flagC;
            if ((layer >= cells[header.type][row][col].length) || (cells[header.type][row][col][layer].id != header.flagE))
            {
                // look the cell up by its id instead
                for (int j = cells[header.type][row][col].length - 1; j >= 0; j--)
                {
                    if (cells[header.type][row][col][j].id == header.flagE)
                    {
                        layer = j;
                        break;
                    }
                }
            }
            Cell target = cells[header.type][row][col][layer];
            Cell base = baseLayout.cells[header.type][row][col][layer];
            // A base x of 10 with shiftX -3 gives 7. Reading from baseLayout keeps earlier updates
            // from stacking.
            target.x = ((short)(base.x + header.shiftX));
            target.y = ((short)(base.y + header.shiftY));
            target.srcX = header.srcX;
            target.srcY = header.srcY;
            target.width = header.width;
            target.height = header.height;
            target.group = bitmapSlots[header.slotIndex].offsetX;
            target.setBitmap(bitmapSlots[header.slotIndex].bitmap);
        }
    }

    /**
     * Handles the outcome of a deletion. The loading dialog goes and touches come back either way,
     * but slots change only when the short at byte 4 is 0. In that case the name at byte 6 is
     * matched, ignoring case, against each filled slot, and the first match is emptied.
     */
    protected final void onDeleted(byte[] packet)
    {
        LoadingDialog.dismiss();
        CharSelectScene.setVisible(true);
        if (GameConnection.readShort(packet, 4) == 0)
        {
            String str = GameConnection.readUnicodeString(packet, 6);
            for (int i = 0; ; i++)
            {
                if (i >= 4)
                    return;
                if ((slots[i].tag == null) || (!((ConfigEntry)slots[i].tag).name.equalsIgnoreCase(str)))
                    continue;
                // The selected slot gets frame 25, one above the 24 given to other emptied slots,
                // matching the one frame that selection adds. The avatar is cleared because its
                // role is gone.
                if (selectedSlot == slots[i])
                {
                    avatar.sheet = null;
                    avatar.tag = null;
                    slots[i].baseFrame = 25;
                    slots[i].animIndex = 25;
                }
                else
                {
                    slots[i].baseFrame = 24;
                    slots[i].animIndex = 24;
                }
                slotBadges[i].baseFrame = 5;
                slotBadges[i].animIndex = 5;
                slotIcons[i].baseFrame = 6;
                slotIcons[i].animIndex = 6;
                slotHighlights[i].touchable = false;
                slotHighlights[i].visible = false;
                slotNames[i].tag = null;
                slotNames[i].bitmap = null;
                slotLevels[i].tag = null;
                slotLevels[i].bitmap = null;
                slots[i].tag = null;
                return;
            }
        }
    }

    /**
     * Takes one of two paths. A request id other than -22 builds the whole screen from the
     * role-list bytes in data at offset. A request id of -22, the id sendCommand uses, means data
     * is a CacheEntry holding a loaded look batch.
     */
    protected final void onEvent(int offset, int arg, int requestId, int extra, Object data)
    {
        if (requestId != -22)
        {
            // Look replies from an earlier build are forgotten, and the login stage is hidden
            // before the layout is parsed.
            byte[] layoutData = Engine.newPacket(4, (byte)9, new ActorNode());
            pendingCenter = null;
            pendingRight = null;
            pendingLeft = null;
            LoginScene.instance.stage.visible = false;
            scene = Engine.sceneLoader.parseSprite(layoutData, 0, this);
            avatar = ((AnimSprite)scene.findChild(60));
            if (avatar.tag != null)
            {
                // The zoom percent is the first tag byte read unsigned, so a byte of -106 gives
                // 150.
                int zoom = 0xFF & ((byte[])avatar.tag)[0];
                avatar.zoomPercent = (short)zoom;
            }
            anchor = ((AnimSprite)scene.findChild(100));
            // Slots are children 1-4, icons 11-14 and badges 21-24. The arrays are always four
            // long, so the packet's role count must not exceed four.
            slots = new AnimSprite[4];
            for (int k = 0; k < 4; k++)
                slots[k] = ((AnimSprite)scene.findChild(k + 1));
            slotIcons = new AnimSprite[4];
            for (int m = 0; m < 4; m++)
                slotIcons[m] = ((AnimSprite)scene.findChild(m + 11));
            slotBadges = new AnimSprite[4];
            for (int n = 0; n < 4; n++)
                slotBadges[n] = ((AnimSprite)scene.findChild(n + 21));
            slotHighlights = new FrameSprite[4];
            for (int i1 = 0; i1 < 4; i1++)
                slotHighlights[i1] = ((FrameSprite)scene.findChild(i1 + 51));
            slotNames = new FrameSprite[4];
            for (int i3 = 0; i3 < 4; i3++)
                slotNames[i3] = ((FrameSprite)scene.findChild(i3 + 31));
            slotLevels = new FrameSprite[4];
            for (int i5 = 0; i5 < 4; i5++)
                slotLevels[i5] = ((FrameSprite)scene.findChild(i5 + 41));
            selectedSlot = null;
            byte[] bytes = (byte[])data;
            byte count = bytes[offset];
            // Entries start two bytes past offset. Each holds six shorts, an icon byte, a gender
            // byte, an 18-byte name field and a NUL-ended ASCII key. From offset 6, the first
            // entry's level is at byte 8, gender at 21, name at 22 and key at 40, and a
            // three-letter key puts the next entry at 44.
            int pos = 1 + (offset + 1);
            int slotIndex = 0;
            for(int i=0; i<count; i++) {
            	ConfigEntry entry = new ConfigEntry();
            	entry.level = GameConnection.readShort(bytes, pos);
            	pos+=2;
            	entry.roleId = GameConnection.readShort(bytes, pos);
            	pos+=2;
            	entry.weaponLook = GameConnection.readShort(bytes, pos);
            	pos+=2;
            	entry.mountLook = GameConnection.readShort(bytes, pos);
            	pos+=2;
            	entry.outfitLook = GameConnection.readShort(bytes, pos);
            	pos+=2;
            	entry.jobIndex = (byte)GameConnection.readShort(bytes, pos);
            	pos+=2;
            	entry.iconFrame = bytes[pos];
            	pos++;
            	entry.gender = bytes[pos];
            	pos++;
            	entry.name = GameConnection.readUnicodeString(bytes, pos);
            	pos+=18;
            	entry.loginKey = GameConnection.readAsciiString(bytes, pos);
            	pos+=entry.loginKey.length() + 1;
            	
            	slots[slotIndex].tag = entry;
            	if(entry.jobIndex >= 0){
            		// Roles with a job use frame (gender - 1) * 10 + jobIndex * 2, so gender 2
            		// with job 3 gives 16. Roles with a negative job use (gender - 1) * 2 + 20 and
            		// badge 5. Every base is even, and selection raises it by one.
            		slots[slotIndex].animIndex = slots[slotIndex].baseFrame = (byte) ((entry.gender - 1) * 10 + entry.jobIndex * 2);
            		slotBadges[slotIndex].animIndex = slotBadges[slotIndex].baseFrame = (byte) entry.jobIndex;
            	}else{
            		slots[slotIndex].animIndex = slots[slotIndex].baseFrame = (byte) ((entry.gender - 1) * 2 + 20);
            		slotBadges[slotIndex].animIndex = slotBadges[slotIndex].baseFrame = 5;
            	}
            	slotIcons[slotIndex].animIndex = slotIcons[slotIndex].baseFrame = entry.iconFrame;
                // The highlight becomes touchable now but stays hidden until the slot is selected.
                slotHighlights[slotIndex].touchable = true;
                slotNames[slotIndex].tag = entry.name;
                slotLevels[slotIndex].tag = String.valueOf(entry.level);
            	slotIndex++;
            }
            // Walks the layout's top items through prev. Sprites of type -62 with a pendingId get
            // their model sheet. Sprites of type -53 get their texture, or, lacking an id, a text
            // bitmap from their tag. pendingId is zeroed so each request is made only once.
            for (Element2 v = scene.topItems; v != null; v = (Element2) v.prev) {
				switch (v.type) {
				case -62:
					if (((AnimSprite) v).pendingId > 0) {
						((AnimSprite) v).cacheEntry = ObjLoader.requestModel(((AnimSprite) v).pendingId);
						if (((AnimSprite) v).cacheEntry != null)
							((AnimSprite) v).sheet = ((TileMap) ((AnimSprite) v).cacheEntry.value);
						((AnimSprite) v).pendingId = 0;
					}
					break;
				case -53:
					if (((FrameSprite) v).pendingId > 0) {
						((FrameSprite) v).bitmapRef = ObjLoader
								.requestTexture(((FrameSprite) v).pendingId);
						if (((FrameSprite) v).bitmapRef != null)
							((FrameSprite) v).bitmap = ((Bitmap) ((FrameSprite) v).bitmapRef.value);
						((FrameSprite) v).pendingId = 0;
					} else if (v.tag != null)
						((FrameSprite) v).bitmap = Engine.createText(v.width2,
								v.height2, slotSizes[Engine.textSizeIndex], (String) v.tag);
					break;
				default:
					break;
				}
			}
            // The scene's background texture id is carried in delayFrames and cleared once it has
            // been requested.
            scene.imageHolder = ObjLoader.requestTexture(scene.delayFrames);
            scene.delayFrames = 0;
            if (scene.imageHolder != null)
                scene.bitmap = ((Bitmap)scene.imageHolder.value);
            scene.onEvent(0, 0, -5, 0, null);
            LoadingDialog.dismiss();
            // A second walk lays out each loaded sprite. At the end of the list the scene is
            // shown, and if slot 1 holds a role it is selected as if tapped, by calling
            // getStatValue with its listenerArg.
            for (Element2 node = this.scene.topItems; ; node = (Element2)node.prev)
            {
                if (node == null)
                {
                    Engine.sceneLoader.show(this.scene, true);
                    if (slots[0].tag != null)
                    {
                        getStatValue(slots[0], slots[0].listenerArg);
                    }
                    return;
                }
                switch (node.type)
                {
                    case -62:
                        if (((AnimSprite)node).sheet != null)
                            ((AnimSprite)node).updateLayout(false);
                        continue;

                    case -53:
                        if (((FrameSprite)node).bitmap == null)
                            continue;
                        ((FrameSprite)node).initFrames(false);
                        continue;

                }
            }
        }
        // Look-reply path. If the screen or the shown role is gone, the entry is released at once
        // because nothing will hold it.
        CacheEntry cacheentry = (CacheEntry)data;
        ImageBatchLoader imagebatchloader = (ImageBatchLoader)cacheentry.value;
        if (((scene == null) ? 1 : 0) != 0 || ((avatar == null) ? 1 : 0) != 0 || ((avatar.tag == null) ? 1 : 0) != 0) {
            ObjLoader.cache.release(cacheentry);
            return;
        }
        ConfigEntry configentry = (ConfigEntry) avatar.tag;
        // Each part keeps only its newest reply and releases the older one. The new entry is
        // stored even when its key no longer matches the shown role's look, so it is still
        // released later, but only a match reaches applyUpdates.
        switch (imagebatchloader.mode) {
        case 1:
        case 2:
            if (pendingLeft != null) {
                ObjLoader.cache.release(pendingLeft);
                pendingLeft = null;
            }
            pendingLeft = cacheentry;
            if (configentry.weaponLook != cacheentry.key)
                return;
            break;
        case 3:
        case 4:
            if (pendingRight != null) {
                ObjLoader.cache.release(pendingRight);
                pendingRight = null;
            }
            pendingRight = cacheentry;
            if (configentry.mountLook != cacheentry.key)
                return;
            break;
        default:
            if (pendingCenter != null) {
                ObjLoader.cache.release(pendingCenter);
                pendingCenter = null;
            }
            pendingCenter = cacheentry;
            if (configentry.outfitLook != cacheentry.key) {
                return;
            }
        }
        applyUpdates(imagebatchloader);
    }

    public final byte checkHit(int x, int y, byte mode)
    {
        return 1;
    }

    /**
     * Connection-failure hook. Touches come back first; then code 1 shows a login timeout message
     * and code 2 a network failure message, while other codes show nothing.
     */
    public final int getLength(int errorCode)
    {
        setVisible(true);
        switch (errorCode)
        {
	        case 1:
	            SimpleDialog.updateSlot("出错啦", "登陆失败，登陆超时了!请重试", (byte)1);
	            break;
	        case 2:
	            SimpleDialog.updateSlot("出错啦", "连接服务器失败，请检查您的网络", (byte)1);
	            break;
	        default:
	            break;
        }
        return 1;
    }

    protected final byte update()
    {
        return 1;
    }

    protected final void reset()
    {
    }

    public final boolean draw(Canvas canvas, Paint paint, int layer)
    {
        return false;
    }

    /**
     * Releases the held look replies and hides the scene. It leaves instance and the references
     * set; close and getSlotValue clear those. Does nothing before a scene is built.
     */
    public final void release()
    {
        if (scene != null)
        {
            if (pendingLeft != null)
                ObjLoader.cache.release(pendingLeft);
            if (pendingRight != null)
                ObjLoader.cache.release(pendingRight);
            if (pendingCenter != null)
                ObjLoader.cache.release(pendingCenter);
            pendingLeft = null;
            pendingRight = null;
            pendingCenter = null;
            scene.hide();
        }
    }

    /**
     * Tap dispatcher. Events 1 to 4 name a slot number, so slot n's highlight is slotHighlights[n
     * - 1]. Returns 0 for taps on the scene itself and after a selection change, and 1 otherwise.
     */
    public final int getStatValue(Element2 targetNode, short eventType)
    {
        int i = 0;
        if (targetNode != scene)
        {
            switch (eventType)
            {
            // Event 1 from a node that is not a direct child of the scene enters the game with the
            // selected role. From a direct child, it falls through case 2 into the selection
            // cases.
            case 1:
                if (targetNode.parent != scene)
                {
                    if ((this.selectedSlot != null) && (this.selectedSlot.tag != null))
                    {
                        ConfigEntry entry = (ConfigEntry)this.selectedSlot.tag;
                        setVisible(false);
                        GameScene.packetSender.reconnectSession(entry.name, entry.loginKey, entry.roleId, 0, this);
                    }
                    break;
                }
            case 2:
                if (targetNode.parent != scene)
                    break;
            case 3:
            case 4:
                // A tap on a slot not yet selected moves the selection. A tap on the slot already
                // selected enters that role or, if the slot is empty, opens character creation.
                if (this.selectedSlot != targetNode)
                {
                    if (this.selectedSlot != null)
                    {
                        // Undoes the previous slot's one-frame raise and hides its highlight if it
                        // held a role.
                        this.selectedSlot.animIndex--;
                        if (this.selectedSlot.tag != null)
                        {
                            this.slotHighlights[(-1 + this.selectedSlot.listenerArg)].visible = false;
                            this.slotHighlights[(-1 + this.selectedSlot.listenerArg)].touchable = false;
                        }
                    }
                    this.selectedSlot = ((AnimSprite)targetNode);
                    this.selectedSlot.animIndex++;
                    if (this.selectedSlot.tag != null)
                    {
                        this.slotHighlights[(eventType - 1)].visible = true;
                        this.slotHighlights[(eventType - 1)].touchable = true;
                        ConfigEntry entry = (ConfigEntry)this.selectedSlot.tag;
                        if (entry.gender == 1)
                        {
                            // The avatar edits a copy of the base body sheet, starting from the
                            // default body for that gender; looks arrive later through onEvent.
                            this.avatar.sheet = GameScene.game.sheetMale.copy();
                            this.baseLayout = GameScene.game.sheetMale;
                            applyUpdates(Player.defaultBodyA);
                        }
                        else
                        {
                            this.avatar.sheet = GameScene.game.sheetFemale.copy();
                            this.baseLayout = GameScene.game.sheetFemale;
                            applyUpdates(Player.defaultBodyB);
                        }
                        this.avatar.updateLayout(true);
                        this.avatar.variant = 1;
                        // Without a cache matrix, the avatar is shifted by its sheet's first
                        // anchor. Otherwise it is scaled by zoomPercent and placed with its centre
                        // at 60% of the anchor's width and its bottom on the anchor's bottom. With
                        // anchor originX 100 and width2 200, anchorX is 220, and an avatar width2
                        // of 80 gives left 180.
                        if (this.avatar.cacheMatrix == null)
                        {
                            this.avatar.frameX += -this.avatar.sheet.anchors[0][0].left;
                            this.avatar.frameY += -this.avatar.sheet.anchors[0][0].top;
                        }
                        else
                        {
                            int anchorX = (int)(this.anchor.originX + 0.6D * this.anchor.width2);
                            int anchorY = (int)(this.anchor.contentY + 0.5D * this.anchor.height2);
                            float f = (float)(this.avatar.zoomPercent / 100.0D);
                            short left = (short)(anchorX - this.avatar.width2 / 2);
                            short top = (short)(this.anchor.contentY + this.anchor.height2 - this.avatar.height2);
                            this.avatar.cacheMatrix.setScale(f, f);
                            this.avatar.cacheMatrix.postTranslate(left, top);
                            this.avatar.originX = left;
                            this.avatar.contentY = top;
                            this.avatar.bufferX = (short)(int)((this.avatar.width2 / 2 - this.avatar.sheet.cellWidth * f) / f);
                            this.avatar.bufferY = (short)(int)((anchorY + this.avatar.height2 - this.avatar.sheet.cellHeight * f - (this.anchor.contentY + this.anchor.height2)) / f);
                        }
                        // The tag is set before the requests go out, so onEvent matches their
                        // replies against this role.
                        this.avatar.tag = this.selectedSlot.tag;
                        if (entry.outfitLook > 0)
                            sendCommand(entry.outfitLook, (byte)4);
                        if (entry.mountLook > 0)
                            sendCommand(entry.mountLook, (byte)8);
                        if (entry.weaponLook > 0)
                            sendCommand(entry.weaponLook, (byte)5);
                        return i;
                    }
                    // An empty slot clears the avatar and goes to character creation.
                    this.avatar.sheet = null;
                    this.avatar.tag = null;
                    CharacterCreateScene.create();
                    return i;
                }
                // Touches stay off while the session request or creation screen runs; getLength
                // turns them back on after a connection failure.
                setVisible(false);
                if (targetNode.tag == null)
                    CharacterCreateScene.create();
                else
                {
                    ConfigEntry entry = (ConfigEntry)targetNode.tag;
                    GameScene.packetSender.reconnectSession(entry.name, entry.loginKey, entry.roleId, 0, this);
                }
                break;
            // Back button: shows the pressed frame, releases the screen, and gives the cursor back
            // to the login stage.
            case 50:
                ((AnimSprite)targetNode).frameNum = 1;
                LoginScene.pressAnimate((AnimSprite)targetNode);
                release();
                LoginScene.instance.stage.visible = true;
                Engine.cursor.engine = LoginScene.instance.stage;
                break;
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
                // Asks for confirmation only when a filled slot is selected. The dialog answers
                // through this callback with DELETE.
                if ((this.selectedSlot != null) && (this.selectedSlot.tag != null))
                {
                    String str = "你确认要删除角色：" + '"' + ((ConfigEntry)this.selectedSlot.tag).name + '"' + "吗?" + "(删除角色具有不可逆性，你要三思而后行哦)";
                    SimpleDialog.showWithOptions("删除警告", "删除;取消", str, new short[]{DELETE, 2}, this);
                }
                break;
            // The warning's first option: the selected role is deleted.
            case DELETE:
                // Touches stay off until onDeleted or getLength restores them.
                setVisible(false);
                GameScene.packetSender.deleteRole(((ConfigEntry)this.selectedSlot.tag).name, this);
                break;
            case 60:
                // Tapping the avatar enters the game with the role it shows.
                if (targetNode.tag != null)
                {
                    ConfigEntry entry = (ConfigEntry)targetNode.tag;
                    GameScene.packetSender.reconnectSession(entry.name, entry.loginKey, entry.roleId, 0, this);
                }
                break;
            default:
                break;
            }

            i = 1;
        }
        return i;
    }

    /**
     * Requests one look resource. The id -22 routes its reply to onEvent's second path, and part
     * is passed along with the request.
     */
    private void sendCommand(short resourceId, byte part)
    {
        Engine.sendRequest(resourceId, (byte)3, -22, this, (short)0, part, (byte)3);
    }

    public final int getTeamId(Element2 node)
    {
        return 1;
    }

    public final int getHitChance(Element2 node, short eventType)
    {
        return 1;
    }

    public final int getDamageRange(Element2 node, short eventType, int x, int y)
    {
        return 1;
    }

    public final int getDefense(Element2 node, short eventType)
    {
        return 1;
    }

    public final int getSpeed(Element2 node, short eventType)
    {
        return 1;
    }

    /**
     * Teardown hook: forgets the static instance and every scene reference. Freeing held look
     * replies is left to release.
     */
    public final int getSlotValue(Panel panel, short eventType)
    {
        instance = null;
        this.scene = null;
        this.avatar = null;
        this.selectedSlot = null;
        this.slots = null;
        this.slotIcons = null;
        this.slotBadges = null;
        this.slotHighlights = null;
        this.slotNames = null;
        this.slotLevels = null;
        this.anchor = null;
        this.baseLayout = null;
        return 1;
    }

    public final int getCritChance(Element2 node, short eventType)
    {
        return 1;
    }
}
