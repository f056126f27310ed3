/*
 * Runs the in-game mail window. Mail headers are kept as a singly linked list of Node records from
 * mailHead to mailTail, with mailCount as the count, and the grid rows are rebuilt from that list.
 * Button codes become packets in getStatValue, and server replies arrive through onMailList,
 * onMailDelete, onMailUpdate, onMailDetail, onSendResult and onTakeAttachResult, each of which
 * edits the list or widgets and then redraws. update must have parsed the window before any
 * handler touches widgets, because it binds every widget field by child id. A status -7 event in
 * onEvent removes expired mail.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Passed as the callback to every sprite it parses, so widget codes arrive in getStatValue and
 * panel closings in getSlotValue.
 */
public final class MailScreen extends Element implements BattleCallback {
    /**
     * Set by the constructor; openCompose builds the screen on first use, and other screens reach
     * it through this field.
     */
    public static MailScreen instance;

    /**
     * The list, delete and expiry handlers keep this in step with the chain, and refreshRows walks
     * exactly this many nodes from mailHead.
     */
    int mailCount;
    /**
     * Batches with newer ids are linked in front of this head, older ones behind mailTail.
     */
    Node mailHead;
    Node mailTail;
    /**
     * Mail of the row that was active when the action popup opened; the popup actions read its id
     * and flags.
     */
    Node selectedMail;

    ScrollMenu mailWindow;
    GridWidget mailList;
    AnimSprite refreshButton;
    FrameSprite collectButton;
    FrameSprite deleteButton;

    TextField recipientField;
    TextField titleField;
    TextField contentField;
    TextField moneyField;
    FrameSprite sendButton;

    ListCell chargeCheckbox;
    ListCell freeCheckbox;
    ListCell noAttachCheckbox;

    Panel attachWindow;
    Panel detailWindow;
    TextBlock detailText;

    /**
     * Three parallel arrays for the four compose attachment slots. attachSlots holds the Item in
     * its tag, slotIcons the quality frame, and slotDigits a three-digit count in which frame 10
     * is blank.
     */
    AnimSprite[] attachSlots;
    AnimSprite[] slotIcons;
    FrameSprite[] slotDigits;

    /**
     * When set, showing the window asks for mail above the highest known id instead of only
     * redrawing.
     */
    boolean pendingRefresh;
    /**
     * Set when expiry changed mailCount while the window was hidden, so that the next update
     * redraws the rows.
     */
    boolean countChanged;
    Effect refreshTimer;
    /**
     * Parsed popup bytes are cached here and in detailData, so a closed popup can be rebuilt
     * without loading its data again.
     */
    byte[] attachWindowData;
    byte[] detailData;
    /**
     * Recipient preset by openCompose.
     */
    NamedEntry composeTarget;
    /**
     * Index 0 to 3 of the attachment slot tapped last.
     */
    byte selectedSlot;

    public MailScreen() {
        mailHead = null;
        mailCount = 0;
        instance = this;
        mailTail = null;
        pendingRefresh = false;
        countChanged = false;
        attachWindow = null;
        detailWindow = null;
        attachWindowData = null;
        composeTarget = null;
        // Schedules this screen on the shared ticker with 60000 and keeps the returned handle.
        refreshTimer = GameScene.ticker1.schedule(this, 60000);
    }

    /**
     * Opens the compose side, creating the screen if needed. update runs first so the text fields
     * exist before they are filled.
     */
    public static void openCompose(NamedEntry target, String title) {
        if (instance == null) {
            new MailScreen();
        }
        instance.composeTarget = target;
        instance.update();

        if (target != null) {
            // With a target, the recipient and title are filled with editing off. The target stays
            // in the field's tag so the send code can pass its id while the name is unchanged.
            instance.recipientField.setEditing(false);
            instance.recipientField.setText(target.label, 0xFF000000);
            instance.recipientField.updateText();
            instance.recipientField.tag = target;

            instance.titleField.setEditing(false);
            instance.titleField.setText(title, 0xFF000000);
            instance.titleField.updateText();
        }
        instance.mailWindow.selectItem(1); //显示邮件界面
    }

    @Override
    public final int getStatValue(Element2 element, short code) {
        switch (code) {
            case 13:
                // request starting from the lowest known mail id
                int minId = Integer.MAX_VALUE;
                for (Node current = mailHead; current != null; current = current.next) {
                    if (current.id < minId) {
                        minId = current.id;
                    }
                }
                // With an empty list, minId stays Integer.MAX_VALUE and is sent as is. The refresh
                // indicator stays visible until onMailList hides it.
                GameScene.packetSender.setTimerValue(minId);
                refreshButton.visible = true;
                element.touchable = false;
                break;
            case 12:
                // Sends the negated highest id. For an empty list this is 0, the same value update
                // sends for the first request.
                GameScene.packetSender.setTimerValue(-getMaxMailId());
                refreshButton.visible = true;
                element.touchable = false;
                break;
            case 11:
                // Opens the action popup for the active row. The popup is built once from data 142
                // and reused until getSlotValue or case 50 drops the reference.
                if ((mailList.cellCount != 0) && (mailList.activeCells[0] != null)) {
                    selectedMail = (Node) mailList.cells[mailList.activeRow][0].tag;
                    if (attachWindow == null) {
                        if (attachWindowData == null) {
                            attachWindowData = Engine.loadData(142, (byte) 9, new ActorNode());
                        }
                        attachWindow = Engine.sceneLoader.parseSprite(attachWindowData, 0, this);

                        detailText = (TextBlock) attachWindow.getChild(1);

                        // Frame sprites (type -53) get their textures before the -5 event and
                        // their frames after it; the slot popup below uses the same order.
                        for (Element2 child = attachWindow.topItems; child != null; child = (Element2) child.prev) {
                            if (child.type == -53) {
                                CacheEntry texEntry = ObjLoader.requestTexture(((FrameSprite) child).pendingId);
                                ((FrameSprite) child).bitmap = (Bitmap) texEntry.value;
                                ((FrameSprite) child).pendingId = 0;
                            }
                        }

                        attachWindow.onEvent(0, 0, -5, 0, null);

                        for (Element2 child = attachWindow.topItems; child != null; child = (Element2) child.prev) {
                            if (child.type == -53) {
                                ((FrameSprite) child).initFrames(false);
                            }
                        }

                        Engine.sceneLoader.showScene(attachWindow, true);
                    }

                    // hasAttach 1 shows the red with-attachment label; any other value shows the
                    // white no-attachment label.
                    if (selectedMail.hasAttach == 1) {
                        detailText.lines[0] = "【有附件】";
                        detailText.color = 0xAFFF0000;
                    } else {
                        detailText.lines[0] = "【无附件】";
                        detailText.color = 0xAFFFFFFF;
                    }

                    int posX = Engine.cursor.cursorX;
                    int posY = Engine.cursor.cursorY;

                    // Keeps the popup on screen. With the cursor at (700, 400), a 200 by 150 popup
                    // and an 800 by 480 screen, 400+150 > 480 moves y to 250, and 700+200 > 800
                    // moves x to 600. A y still negative after moving up is clamped to 0.
                    if (attachWindow.height + posY > Engine.screenHeight) {
                        posY -= attachWindow.height;
                    }

                    if (attachWindow.width + posX > Engine.screenWidth) {
                        posX = (short) (Engine.screenWidth - attachWindow.width);
                    }

                    if (posY < 0) {
                        posY = 0;
                    }

                    attachWindow.moveTo((short) posX, (short) posY);
                    attachWindow.layout();
                }
                break;
            // Takes attachments with opcode 55 from the list button; it is refused locally when
            // the selected mail has none.
            case 72:
                if (mailList.cellCount != 0) {
                    if (selectedMail.hasAttach == 0) {
                        SimpleDialog.show("提示", "附件是空的哦", (byte) 1);
                    } else {
                        GameScene.packetSender.sendPacketWithInt((short) 0, (short) 55, (byte) 1, selectedMail.id);
                        element.touchable = false;
                    }
                }
                break;
            // Sends opcode 51 with the selected mail id, then closes the action popup.
            case 51:
                if (mailList.cellCount != 0) {
                    GameScene.packetSender.sendPacketWithInt((short) 0, (short) 51, (byte) 1, selectedMail.id);
                    attachWindow.release();
                }
                break;
            // Returns mail to its sender with opcode 56. fromSystem 0 marks system mail, and a
            // title starting with '【' marks mail that was itself returned; both are refused with a
            // dialog.
            case 54:
                if (mailList.cellCount != 0) {
                    if (selectedMail.fromSystem == 0) {
                        SimpleDialog.show("提示", "系统邮件，不能退回", (byte) 1);
                    } else if ((selectedMail.title.length() > 0) && (selectedMail.title.charAt(0) == '【')) {
                        SimpleDialog.show("提示", "既然对方已经退信了，您何必还要再退呢！", (byte) 1);
                    } else {
                        GameScene.packetSender.sendPacketWithInt((short) 0, (short) 56, (byte) 1, selectedMail.id);
                        attachWindow.release();
                    }
                }
                break;
            // Same return request as case 54, but it locks the pressed widget and closes the
            // ShopListScreen view instead of the popup.
            case 70:
                if (mailList.cellCount != 0) {
                    if (selectedMail.fromSystem == 0) {
                        SimpleDialog.show("提示", "系统邮件，不能退回", (byte) 1);
                    } else if ((selectedMail.title.length() > 0) && (selectedMail.title.charAt(0) == '【')) {
                        SimpleDialog.show("提示", "既然对方已经退信了，您何必还要再退呢！", (byte) 1);
                    } else {
                        element.touchable = false;
                        GameScene.packetSender.sendPacketWithInt((short) 0, (short) 56, (byte) 1, selectedMail.id);
                        ShopListScreen.instance.release();
                    }
                }
                break;
            // Reply: clears the compose form, then presets the sender's name and id (fromSystem
            // holds the sender id) and a title made from the mail's title with a reply prefix.
            case 71:
                if (mailList.cellCount != 0) {
                    if (selectedMail.fromSystem == 0) {
                        SimpleDialog.show("提示", "系统邮件，不能回复", (byte) 1);
                    } else {
                        resetCompose();
                        NamedEntry newTarget = new NamedEntry();
                        newTarget.label = selectedMail.sender;
                        newTarget.value = selectedMail.fromSystem;
                        openCompose(newTarget, "回复:" + selectedMail.title);
                        element.touchable = false;
                        ShopListScreen.instance.release();
                    }
                }
                break;
            // Delete with opcode 52 is sent only when the mail carries no attachment.
            case 53:
                if (mailList.cellCount != 0) {
                    if (selectedMail.hasAttach == 1) {
                        SimpleDialog.show("提示", "邮件中含有附件，请提取附件后再删除", (byte) 1);
                    } else {
                        GameScene.packetSender.sendPacketWithInt((short) 0, (short) 52, (byte) 1, selectedMail.id);
                        attachWindow.release();
                    }
                }
                break;
            // Takes attachments from the popup; works like case 72 but closes the popup instead of
            // locking the widget.
            case 52:
                if (mailList.cellCount != 0) {
                    if (selectedMail.hasAttach == 0) {
                        SimpleDialog.show("提示", "附件是空的哦", (byte) 1);
                    } else {
                        GameScene.packetSender.sendPacketWithInt((short) 0, (short) 55, (byte) 1, selectedMail.id);
                        attachWindow.release();
                    }
                }
                break;
            case 50:
                // The window is deactivated and removed, not discarded: its widget fields stay
                // bound, and update reactivates it with setActiveRecursive true.
                Element2.setActiveRecursive(mailWindow, false);
                Engine.sceneLoader.removeSprite(mailWindow);
                resetCompose();
                if (SendPanel.instance != null) {
                    SendPanel.instance.release();
                }
                if (ShopListScreen.instance != null && ShopListScreen.instance.scene != null) {
                    ShopListScreen.instance.scene.hide();
                }
                // Nulled so both popups are rebuilt from their cached data next time;
                // getSlotValue does the same for ids 142 and 144.
                attachWindow = null;
                detailWindow = null;
                break;
            case 60:
                // Closes only the ShopListScreen view; mail state is untouched.
                ShopListScreen.instance.release();
                break;
            case 35:
                // Send checks come in order: at least 500 silver for postage, a non-blank
                // recipient that is not the player's own name, and a parseable money field.
                if (GameScene.mapRenderer.silver < 500) {
                    SimpleDialog.show("错误", "哦，你连支付邮费的银锭都不够了！", (byte) 0);
                } else if (recipientField.caption.trim().length() == 0) {
                    SimpleDialog.show("错误", "请输入接收者的名字！", (byte) 0);
                } else if (recipientField.caption.trim().equalsIgnoreCase(GameScene.mapRenderer.playerName)) {
                    SimpleDialog.show("错误", "自己还要给自己发邮件？系统不同意哦！", (byte) 0);
                } else {
                    NamedEntry target = (NamedEntry) recipientField.tag;
                    int amount = 0;

                    // An empty money field leaves amount 0. Text that does not parse aborts the
                    // send with an error dialog, and the sign of a parsed value is dropped.
                    if (moneyField.caption.length() > 0) {
                        try {
                            amount = Math.abs(Integer.parseInt(moneyField.caption));
                        } catch (Exception e) {
                            SimpleDialog.show("错误", "输入的钱数有误", (byte) 0);
                            return 0;
                        }
                    }

                    // With noAttach selected, amount 0 is sent. Charge mode keeps it positive;
                    // otherwise it is negated. In charge mode gold must cover amount plus 10%:
                    // amount 1000 needs 1100, and gold 2200 allows at most 2200*100/110 = 2000. A
                    // total below 0, as when amount*110 overflows int, is also rejected.
                    if (!noAttachCheckbox.flipped) {
                        if (chargeCheckbox.flipped) {
                            int total = amount * 110 / 100;
                            if (GameScene.mapRenderer.gold < total || total < 0) {
                                SimpleDialog.show("错误", "你的金锭不足以支付给对方指定的金锭(税金10%),你最多可以支付:" + GameScene.mapRenderer.gold * 100 / 110, (byte) 0);
                                return 0;
                            }
                        } else {
                            amount = -amount;
                        }
                    } else {
                        amount = 0;
                    }

                    // Packs the filled slots into items in slot order, so a gap among the four
                    // slots leaves no null entry.
                    Item[] items = new Item[4];
                    byte itemCount = 0;

                    for (int i = 0; i < 4; i++) {
                        if (attachSlots[i].tag != null) {
                            items[itemCount] = (Item) attachSlots[i].tag;
                            itemCount++;
                        }
                    }

                    // Mail with no items, no title, no content and zero money is rejected.
                    if ((itemCount == 0) && (titleField.caption.length() == 0) && (amount == 0) && (contentField.caption.length() == 0)) {
                        SimpleDialog.show("错误", "不能发送空邮件", (byte) 0);
                    } else {
                        // Size is two ints, then each string at two bytes per char plus a two-byte
                        // terminator, one count byte and three bytes per item. Recipient "Bob",
                        // title "Hi", empty content and one item give 8+8+6+2+1+3 = 28 bytes.
                        int bufferSize = 8 + recipientField.caption.length() * 2 + 2 + titleField.caption.length() * 2 + 2 + contentField.caption.length() * 2 + 2 + 1 + itemCount * 3;
                        byte[] buffer = new byte[bufferSize];

                        int offset = 0;
                        // The preset target's id is sent only if the recipient text still matches
                        // its label; a typed or edited name sends 0.
                        GameConnection.writeInt((target != null) && target.label.trim().equals(recipientField.caption.trim()) ? target.value : 0, buffer, offset);
                        offset += 4;

                        GameConnection.writeInt(amount, buffer, offset);
                        offset += 4;

                        GameConnection.writeUnicode(recipientField.caption, buffer, offset);
                        offset += (recipientField.caption.length() * 2 + 2);

                        GameConnection.writeUnicode(titleField.caption, buffer, offset);
                        offset += (titleField.caption.length() * 2 + 2);

                        GameConnection.writeUnicode(contentField.caption, buffer, offset);
                        offset += (contentField.caption.length() * 2 + 2);

                        buffer[offset] = itemCount;
                        offset++;

                        for (int i = 0; i < itemCount; i++) {
                            Item item = items[i];
                            // Each item record is its short id followed by its slot byte.
                            GameConnection.writeShort(item.itemId, buffer, offset);
                            offset += 2;
                            buffer[offset] = item.slot;
                            offset++;
                        }

                        // The send button stays disabled until onSendResult re-enables it.
                        refreshButton.visible = true;
                        sendButton.touchable = false;
                        GameScene.packetSender.sendPacketWithBody((short) 0, (short) 49, (byte) 1, buffer);
                    }
                }
                break;
            case 100: //附件装备
                // Item picked in SendPanel for the selected slot. The slot's previous contents are
                // released first, then the model, quality frame and count digits are set.
                Item attachitem = (Item) (element.tag);
                clearSlot(selectedSlot);
                attachSlots[selectedSlot].tag = attachitem;
                attachSlots[selectedSlot].cacheEntry = ObjLoader.requestModel(attachitem.iconId);
                attachSlots[selectedSlot].frameNum = 0;
                attachSlots[selectedSlot].sheet = (TileMap) attachSlots[selectedSlot].cacheEntry.value;
                attachSlots[selectedSlot].updateLayout(true);
                slotIcons[selectedSlot].frameNum = 0;
                slotIcons[selectedSlot].animIndex = attachitem.quality;
                // Digits are right-aligned, with 10 as blank. Count 123 gives 1,2,3; 45 gives
                // 10,4,5; 7 gives 10,10,7; a count of 1 or less shows no digits.
                if (attachitem.count > 1) {
                    if (attachitem.count > 99) {
                        slotDigits[selectedSlot].frameSequence[0] = (byte) (attachitem.count / 100);
                        slotDigits[selectedSlot].frameSequence[1] = (byte) (attachitem.count % 100 / 10);
                        slotDigits[selectedSlot].frameSequence[2] = (byte) (attachitem.count % 10);
                    } else if (attachitem.count > 9) {
                        slotDigits[selectedSlot].frameSequence[0] = 10;
                        slotDigits[selectedSlot].frameSequence[1] = (byte) (attachitem.count / 10);
                        slotDigits[selectedSlot].frameSequence[2] = (byte) (attachitem.count % 10);
                    } else { // count < 10
                        slotDigits[selectedSlot].frameSequence[0] = 10;
                        slotDigits[selectedSlot].frameSequence[1] = 10;
                        slotDigits[selectedSlot].frameSequence[2] = (byte) (attachitem.count);
                    }
                } else {
                    slotDigits[selectedSlot].frameSequence[0] = 10;
                    slotDigits[selectedSlot].frameSequence[1] = 10;
                    slotDigits[selectedSlot].frameSequence[2] = 10;
                }
                attachSlots[selectedSlot].parent.refreshLayout();
                // Code 50 is sent to SendPanel once the slot is filled.
                SendPanel.instance.getStatValue(null, (short) 50);
                break;
            case 68:
            case 67:
            case 66:
            case 65:
                // Codes 65 to 68 carry a Glyph built by onMailDetail in the tag, or nothing. The
                // 5-byte body is the glyph's ownerId (the mail id) followed by its type byte, sent
                // as opcode 54.
                if (element.tag != null) {
                    Glyph attachglyphAttach = (Glyph) (element.tag);
                    byte[] bodyTakeFalcon = new byte[5];
                    GameConnection.writeInt(attachglyphAttach.ownerId, bodyTakeFalcon, 0);
                    bodyTakeFalcon[4] = attachglyphAttach.type;
                    GameScene.packetSender.sendPacketWithBody((short) 0, (short) 54, (byte) 1, bodyTakeFalcon);
                }
                break;
            case 27:
            case 26:
            case 25:
            case 24:
                // Codes 24 to 27 map to slots 0 to 3. A filled slot opens the slot popup from data
                // 144 at the cursor, placed like the action popup. An empty slot opens SendPanel.
                selectedSlot = (byte) (code - 24);
                if (attachSlots[selectedSlot].tag != null) {
                    if (detailWindow == null) {
                        if (detailData == null) {
                            detailData = Engine.loadData(144, (byte) 9, new ActorNode());
                        }
                        detailWindow = Engine.sceneLoader.parseSprite(detailData, 0, this);

                        for (Element2 child = detailWindow.topItems; child != null; child = (Element2) child.prev) {
                            if (child.type == -53) {
                                CacheEntry texEntry = ObjLoader.requestTexture(((FrameSprite) child).pendingId);
                                ((FrameSprite) child).bitmap = (Bitmap) texEntry.value;
                                ((FrameSprite) child).pendingId = 0;
                            }
                        }

                        detailWindow.onEvent(0, 0, -5, 0, null);

                        for (Element2 child = detailWindow.topItems; child != null; child = (Element2) child.prev) {
                            if (child.type == -53) {
                                ((FrameSprite) child).initFrames(false);
                            }
                        }

                        Engine.sceneLoader.showScene(detailWindow, true);
                    }

                    int posX = Engine.cursor.cursorX;
                    int posY = Engine.cursor.cursorY;

                    if (detailWindow.height + posY > Engine.screenHeight) {
                        posY -= detailWindow.height;
                    }
                    if (detailWindow.width + posX > Engine.screenWidth) {
                        posX = (short) (Engine.screenWidth - detailWindow.width);
                    }

                    if (posY < 0) {
                        posY = 0;
                    }

                    detailWindow.moveTo((short) posX, (short) posY);
                    detailWindow.layout();
                } else {
                    // Collects the item slot bytes of the filled slots into an exact-size array;
                    // slots 0 and 2 filled give a two-byte array.
                    byte tempName[] = new byte[4];
                    byte count = 0;
                    for (byte i = 0; i < 4; i++) {
                        if (attachSlots[i].tag != null) {
                            tempName[count] = ((Item) (attachSlots[i].tag)).slot;
                            count++;
                        }
                    }
                    byte Name[] = new byte[count];
                    for (byte i = 0; i < count; i++) {
                        Name[i] = tempName[i];
                    }
                    SendPanel.start(this, Name);
                }

                break;
            case 111:
                // Like the empty-slot path of cases 24 to 27, but leaves out the selected slot's
                // item, then closes the slot popup.
                byte tempName[] = new byte[4];
                byte count = 0;
                for (byte i = 0; i < 4; i++) {
                    if (i != selectedSlot && attachSlots[i].tag != null) {
                        tempName[count] = ((Item) (attachSlots[i].tag)).slot;
                        count++;
                    }
                }
                byte Name[] = new byte[count];
                for (byte i = 0; i < count; i++) {
                    Name[i] = tempName[i];
                }
                SendPanel.start(this, Name);
                if (detailWindow != null) {
                    detailWindow.release();
                }

                break;
            case 110:
                // Empties the selected slot and closes the slot popup; does nothing if the popup
                // is already gone.
                if (detailWindow != null) {
                    clearSlot(selectedSlot);
                    attachSlots[selectedSlot].parent.refreshLayout();
                    detailWindow.release();
                }

                break;
        }
        return 0;
    }

    /**
     * Returns a slot to empty. It drops the Item, releases the cached model, cancels any running
     * effect, and resets the icon to frame set 7 and all three digits to blank 10.
     */
    private void clearSlot(byte slotIndex) {
        attachSlots[slotIndex].tag = null;
        if (attachSlots[slotIndex].cacheEntry != null) {
            ObjLoader.cache.release(attachSlots[slotIndex].cacheEntry);
            attachSlots[slotIndex].cacheEntry = null;
        }
        if (attachSlots[slotIndex].effectHandle != null) {
            GameScene.ticker1.cancel(attachSlots[slotIndex].effectHandle);
            attachSlots[slotIndex].effectHandle = null;
        }
        attachSlots[slotIndex].sheet = null;
        slotIcons[slotIndex].frameNum = 0;
        slotIcons[slotIndex].animIndex = 7;
        slotDigits[slotIndex].frameSequence[0] = 10;
        slotDigits[slotIndex].frameSequence[1] = 10;
        slotDigits[slotIndex].frameSequence[2] = 10;
    }

    /**
     * Empties all four slots and every text field with editing off, and sets the checkboxes back
     * to the no-attachment choice; chargeCheckbox's groupIndex is set to 2.
     */
    private void resetCompose() {
        for (byte i = 0; i < 4; i++) {
            clearSlot(i);
        }
        recipientField.tag = null;
        recipientField.setEditing(false);
        recipientField.caption = "";
        titleField.setEditing(false);
        titleField.caption = "";
        contentField.setEditing(false);
        contentField.caption = "";
        moneyField.setEditing(false);
        moneyField.caption = "";
        chargeCheckbox.groupIndex = 2;
        chargeCheckbox.flipped = false;
        freeCheckbox.flipped = false;
        noAttachCheckbox.flipped = true;
    }

    /**
     * Linear scan starting from 0, so it returns 0 for an empty list and never reports an id at or
     * below 0.
     */
    private int getMaxMailId() {
        int maxId = 0;
        for (Node current = mailHead; current != null; current = current.next) {
            if (current.id > maxId) {
                maxId = current.id;
            }
        }
        return maxId;
    }

    /**
     * Reply to a take-attachments request: the mail id is at offset 4 and the result byte at 8,
     * where 1 means success.
     */
    public final void onTakeAttachResult(byte[] buffer) {
        int mailId = GameConnection.readInt(buffer, 4);
        if (buffer[8] == 1) {
            if (mailWindow != null) {
                // On success, the mail's flag and its row's attachment frame are cleared in place,
                // stopping at the first match.
                for (int i = 0; i < mailList.rowCount; i++) {
                    MenuItem row = mailList.cells[i][0];
                    Node mail = (Node) row.tag;
                    if (mail.id == mailId) {
                        mail.hasAttach = 0;
                        row.frameStates[0] = mail.hasAttach;
                        row.refresh();
                        break;
                    }
                }
            }
            // If the ShopListScreen view is showing, its four item slots and money readout are
            // cleared and its item count and money set to 0.
            if (ShopListScreen.instance != null && ShopListScreen.instance.scene != null && ShopListScreen.instance.scene.visible) {
                ShopListScreen shop = ShopListScreen.instance;
                for (int i = 0; i < 4; i++) {
                    shop.itemSlots[i].sheet = null;
                    shop.countDigits[i].frameSequence[0] = 10;
                    shop.countDigits[i].frameSequence[1] = 10;
                    shop.countDigits[i].frameSequence[2] = 10;
                }

                for (int i = 0; i < shop.data.count; i++) {
                    shop.itemSlots[i].tag = null;
                    shop.itemSlots[i].sheet = null;
                    shop.slotStates[i].frameNum = 0;
                    shop.slotStates[i].animIndex = 7;
                }

                shop.data.count = 0;
                shop.data.money = 0;
                shop.moneyCaption.lines[0] = "金钱：";
                shop.moneyValue.lines[0] = "0";
                shop.scene.layout();
            }
        } else {
            // On failure, the view's third badge is made touchable again and a dialog names lack
            // of money or bag space.
            if (ShopListScreen.instance != null && ShopListScreen.instance.scene != null && ShopListScreen.instance.scene.visible) {
                ShopListScreen.instance.badges[2].touchable = true;
            }
            SimpleDialog.show("提取邮件附件", "提取邮件附件失败:钱不够支付或者背包格子不够", (byte) 1);
        }
    }

    /**
     * Reply to a send: the result int is at offset 4. The indicator and send button are restored
     * for any result. Each negative code prints its own failure line in chat, and 1 clears the
     * form and lays out the top panel.
     */
    final void onSendResult(byte[] buffer) {
        int resultCode = GameConnection.readInt(buffer, 4);
        refreshButton.visible = false;
        sendButton.touchable = true;

        switch (resultCode) {
            case -1:
                GameScene.mapRenderer.player.sendChatMessage("金锭不足，邮件发送失败", 0);
                break;
            case -2:
                GameScene.mapRenderer.player.sendChatMessage("附件个数超出最大数量,发送失败", 0);
                break;
            case -3:
                GameScene.mapRenderer.player.sendChatMessage("银锭不够，连邮资都无法支付了", 0);
                break;
            case -4:
                GameScene.mapRenderer.player.sendChatMessage("附件物品有异常，邮件发送失败", 0);
                break;
            case -5:
                GameScene.mapRenderer.player.sendChatMessage("目标玩家不存在，邮件发送失败", 0);
                break;
            case -6:
                GameScene.mapRenderer.player.sendChatMessage("邮件发送失败，数据库异常", 0);
                break;
            case -7:
                GameScene.mapRenderer.player.sendChatMessage("邮件发送失败，金锭数量超过最大限额(1000000)", 0);
                break;
            case 1:
                GameScene.mapRenderer.player.sendChatMessage("邮件发送成功", 0);
                resetCompose();
                ((Panel) mailWindow.topItems).layout();
        }
    }

    @Override
    protected final void onEvent(int eventType, int eventId, int status, int eventData, Object eventObj) {
        // Status -7 removes expired mail. Remaining seconds are remainTime minus whole seconds
        // since the timestamp: remainTime 120 with 150000 ms elapsed gives -30, so the mail is
        // unlinked. remainTime -1 never expires, and only the first expired mail is removed per
        // event.
        if (status == -7) {
            int previousCount = mailCount;
            if (mailHead != null) { //remove timeover mail
                long now = System.currentTimeMillis();
                Node previous = null;
                // The step stores the current node in previous before advancing, so previous is
                // always the node before mail.
                for (Node mail = mailHead; mail != null; mail = (previous = mail).next) {
                    int remainTime = mail.remainTime - (int) (now - mail.timestamp) / 1000;
                    if (mail.remainTime != -1 && remainTime < 0) {
                        if (mail == mailHead) {
                            mailHead = mail.next;
                        } else {
                            previous.next = mail.next;
                        }
                        // Unlinking the tail moves mailTail back to previous, which is null when
                        // the list had one node.
                        if (mail == mailTail) {
                            mailTail = previous;
                        }
                        mailCount--;
                        break;
                    }
                }
            }
            // While the window is hidden, only countChanged is set; update redraws the rows when
            // the window is shown.
            if (previousCount != mailCount) {
                countChanged = true;
                if (mailWindow.visible) {
                    refreshRows();
                }
            }
        }

    }

    /**
     * This query and the other combat queries below, apart from getSlotValue, have no role for
     * mail and return 0, false or nothing.
     */
    @Override
    public final int getDefense(Element2 element, short code) {
        return 0;
    }

    @Override
    public final int getTeamId(Element2 element) {
        return 0;
    }

    @Override
    public final int getDamageRange(Element2 element, short code, int x, int y) {
        return 0;
    }

    @Override
    public final int getHitChance(Element2 element, short code) {
        return 0;
    }

    @Override
    public final int getSpeed(Element2 element, short code) {
        return 0;
    }

    @Override
    public final int getCritChance(Element2 element, short code) {
        return 0;
    }

    @Override
    public final int getSlotValue(Panel panel, short code) {
        switch (code) {
            case 143:
                ShopListScreen.instance = null;
                break;
            case 142:
                attachWindow = null;
                break;
            case 144:
                detailWindow = null;
        }

        return 0;
    }

    @Override
    public final byte checkHit(int action, int mask, byte flag) {
        return 0;
    }

    @Override
    public final int getLength(int action) {
        return 0;
    }

    @Override
    protected final byte update() {
        synchronized (this) {
            if (mailWindow == null) {
                byte[] data = Engine.loadData(141, (byte) 9, new ActorNode());
                mailWindow = (ScrollMenu) Engine.sceneLoader.parseSprite(data, 0, this);

                ScrollContainer upperPanel = (ScrollContainer) mailWindow.topItems;
                mailList = (GridWidget) upperPanel.getChild(11);
                refreshButton = (AnimSprite) upperPanel.getChild(104);
                collectButton = (FrameSprite) upperPanel.getChild(12);
                deleteButton = (FrameSprite) upperPanel.getChild(13);

                ScrollContainer lowerPanel = (ScrollContainer) mailWindow.topItems.prev;
                recipientField = (TextField) lowerPanel.getChild(21);
                titleField = (TextField) lowerPanel.getChild(22);
                contentField = (TextField) lowerPanel.getChild(23);
                moneyField = (TextField) lowerPanel.getChild(34);
                sendButton = (FrameSprite) lowerPanel.getChild(35);
                chargeCheckbox = (ListCell) lowerPanel.getChild(32);
                freeCheckbox = (ListCell) lowerPanel.getChild(33);
                noAttachCheckbox = (ListCell) lowerPanel.getChild(36);

                // Slot i binds child 24+i for the item, 37+i for the quality icon and 28+i for the
                // digits.
                attachSlots = new AnimSprite[4];
                slotIcons = new AnimSprite[4];
                slotDigits = new FrameSprite[4];

                for (int i = 0; i < 4; i++) {
                    attachSlots[i] = (AnimSprite) lowerPanel.getChild(24 + i);
                    slotIcons[i] = (AnimSprite) lowerPanel.getChild(37 + i);
                    slotDigits[i] = (FrameSprite) lowerPanel.getChild(28 + i);
                }

                mailWindow.onEvent(0, 0, -5, 0, null);
                GameScene.packetSender.setTimerValue(0);
                Engine.sceneLoader.showScene(mailWindow, true);
            } else if (!mailWindow.visible) {
                Element2.setActiveRecursive(mailWindow, true);
                // The send button is re-enabled every time the window is shown again.
                sendButton.touchable = true;
                if (pendingRefresh) {
                    GameScene.packetSender.setTimerValue(-getMaxMailId());
                    refreshButton.visible = true;
                } else {
                    refreshButton.visible = false;
                    if (countChanged) {
                        refreshRows();
                    }
                }
                Engine.sceneLoader.showScene(mailWindow, true);
            } else {
                if (pendingRefresh) {
                    GameScene.packetSender.setTimerValue(-getMaxMailId());
                    refreshButton.visible = true;
                }
                Engine.sceneLoader.moveSpriteToList(mailWindow);
            }
        }
        return 0;
    }

    @Override
    protected final void reset() {
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int value) {
        return false;
    }

    @Override
    public final void release() {
    }

    /**
     * Rebuilds the rows, then fires the -5 event and lays out again; does nothing before update
     * has built the window.
     */
    private void refreshList() {
        if (mailWindow != null) {
            refreshRows();
            mailWindow.onEvent(0, 0, -5, 0, null);
            mailWindow.layout();
        }
    }

    /**
     * Turns remaining seconds into a label. -1 is permanent; values under 3600, including other
     * negatives, read as under an hour; values under 86400 give whole hours; anything larger gives
     * whole days. 7200 gives 2 hours and 90000 gives 1 day.
     */
    public static String formatRemain(int seconds) {
        if (seconds == -1) {
            return "[永久]";
        } else {
            long now = System.currentTimeMillis();
            seconds += 0;
            if (seconds < 3600) {
                return "[小于1小时]";
            } else if (seconds >= 3600 && seconds < 86400) {
                return "剩余[" + (seconds / 3600) + "小时]";
            } else {
                return "剩余[" + (seconds / 86400) + "天]";
            }
        }
    }

    public final void onMailList(byte[] packet) {
        // Batch of mail headers: the count is a short at offset 4 and the records start at offset
        // 6.
        short mailListCount = GameConnection.readShort(packet, 4);
        // Any list reply resets a map node in state 1 to state 0 with animation 0.
        if (GameScene.mapRenderer.sceneLoader.mapNode.state == 1) {
            MapView mapView = GameScene.mapRenderer.sceneLoader;
            mapView.mapNode.animIndex = 0;
            mapView.mapNode.state = 0;
        }

        // Clears the pending flag and re-enables the buttons even when the batch is empty.
        pendingRefresh = false;
        refreshButton.visible = false;
        collectButton.touchable = true;
        deleteButton.touchable = true;

        if (mailListCount != 0) {
            short offset = 6;
            Node headNode = null;
            Node tailNode = null;
            int firstId = 0;

            // Each record holds the id, remaining seconds and sender id as ints, then the read and
            // attachment bytes, then sender and title strings of two bytes per char plus a
            // two-byte terminator. The running offset is a short.
            for (short i = 0; i < mailListCount; i = (short) (i + 1)) {
                Node mail = new Node();
                // The local receive time is the base that onEvent subtracts from for expiry.
                mail.timestamp = System.currentTimeMillis();
                mail.id = GameConnection.readInt(packet, offset);
                offset += 4;
                mail.remainTime = GameConnection.readInt(packet, offset);
                offset += 4;
                mail.fromSystem = GameConnection.readInt(packet, offset);
                offset += 4;
                mail.read = packet[offset];
                offset++;
                mail.hasAttach = packet[offset];
                offset++;
                mail.sender = GameConnection.readUnicodeString(packet, offset);
                offset = (short) (offset + (mail.sender.length() * 2 + 2));
                mail.title = GameConnection.readUnicodeString(packet, offset);
                offset = (short) (offset + (mail.title.length() * 2 + 2));

                if (mail.title.length() == 0) {
                    mail.title = "[无标题]";
                }

                // The first record's id decides where the whole batch is linked.
                if (firstId == 0) {
                    firstId = mail.id;
                }

                if (headNode == null) {
                    headNode = mail;
                } else {
                    tailNode.next = mail;
                }

                tailNode = mail;
                mailCount++;
            }

            // newer mails go in front of the list, older ones are appended
            if (getMaxMailId() < firstId) {
                // getMaxMailId still sees only the old chain here. With an old maximum of 50, a
                // batch starting at id 60 goes in front and one starting at 40 goes behind
                // mailTail.
                tailNode.next = mailHead;
                mailHead = headNode;
                if (mailTail == null) {
                    mailTail = tailNode;
                }
            } else {
                if (mailTail != null) {
                    mailTail.next = headNode;
                } else {
                    mailHead = headNode;
                }
                mailTail = tailNode;
            }
            refreshList();
        }
    }

    /**
     * Delete reply: unlinks the node whose id is at offset 4, fixing head and tail. An unknown id
     * changes nothing, but the list is still redrawn.
     */
    public final void onMailDelete(byte[] packet) {
        int mailId = GameConnection.readInt(packet, 4);
        Node current = mailHead;
        Node previous = null;

        if (mailHead != null) {
            while (current != null) {
                if (current.id == mailId) {
                    if (previous == null) {
                        mailHead = current.next;
                    } else {
                        previous.next = current.next;
                    }
                    if (current == mailTail) {
                        mailTail = previous;
                    }
                    mailCount--;
                    break;
                }
                previous = current;
                current = current.next;
            }
        }
        refreshList();
    }

    /**
     * Finds the grid row whose tag is the mail with this id and returns that row's cell in the
     * given column; returns null when the window is not built or nothing matches.
     */
    private MenuItem findRow(int mailId, int column) {
        if (mailWindow != null) {
            for (int i = 0; i < mailList.rowCount; i++) {
                MenuItem row = mailList.cells[i][0];
                Node mail = (Node) row.tag;
                if (mail.id == mailId) {
                    return mailList.cells[i][column];
                }
            }
        }
        return null;
    }

    /**
     * Remaining-time update: the id is at offset 4 and the seconds at 8. The timestamp restarts so
     * onEvent counts from now, and column 3 of the row is redrawn.
     */
    public final void onMailUpdate(byte[] packet) {
        int mailId = GameConnection.readInt(packet, 4);
        int remainTime = GameConnection.readInt(packet, 8);
        Node current = mailHead;
        while (current != null) {
            if (current.id == mailId) {
                current.remainTime = remainTime;
                current.timestamp = System.currentTimeMillis();
                break;
            }
            current = current.next;
        }

        MenuItem row = findRow(mailId, 3);
        if (row != null) {
            row.text = formatRemain(current.remainTime);
            row.refresh();
        }
    }

    /**
     * Mail body reply. The fixed header is read at absolute offsets 4 (mail id), 8 (sender id), 12
     * (money), 16 (kind) and 17 (item count), and the given offset is advanced past those 14
     * bytes.
     */
    final void onMailDetail(byte[] packet, int offset) {
        Font detail = new Font();
        NamedEntry sender = new NamedEntry();
        detail.entry = sender;
        detail.ownerId = GameConnection.readInt(packet, 4);

        // The row is marked read locally by setting its frame index.
        MenuItem row = findRow(detail.ownerId, 0);
        if (row != null) {
            Node mail = (Node) row.tag;
            mail.read = 1;
            row.frameIndices[0] = mail.read;
            row.refresh();
        }

        sender.value = GameConnection.readInt(packet, 8);
        detail.money = GameConnection.readInt(packet, 12);
        detail.kind = packet[16];
        detail.count = packet[17];
        detail.items = new Glyph[detail.count];
        offset += 4 + 4 + 4 + 1 + 1;

        // Each item record is 23 bytes: an 18-byte name field, a short value, then one byte each
        // for type, frame and amount.
        for (int i = 0; i < detail.count; i++) {
            Glyph glyph = new Glyph();
            detail.items[i] = glyph;

            glyph.ownerId = detail.ownerId;
            glyph.text = GameConnection.readUnicodeString(packet, offset);
            offset += 18;
            glyph.value = GameConnection.readShort(packet, offset);
            offset += 2;
            glyph.type = packet[offset];
            offset++;
            glyph.frame = packet[offset];
            offset++;
            glyph.amount = packet[offset];
            offset++;
        }

        // Sender name, title and body follow as terminated two-byte strings; an empty title or
        // body gets a placeholder.
        sender.label = GameConnection.readUnicodeString(packet, offset);
        offset += (sender.label.length() * 2 + 2);
        detail.title = GameConnection.readUnicodeString(packet, offset);
        offset += (detail.title.length() * 2 + 2);

        if (detail.title.length() == 0) {
            detail.title = "[无标题]";
        }

        detail.body = GameConnection.readUnicodeString(packet, offset);
        offset += (detail.body.length() * 2 + 2);

        if (detail.body.length() == 0) {
            detail.body = "[无内容]";
        }

        // A trailing single-byte string goes into extra, and the record is passed to
        // ShopListScreen.open together with this screen.
        detail.extra = GameConnection.readAsciiString(packet, offset);
        ShopListScreen.open(detail, this);
    }

    /**
     * Rebuilds every grid row from the chain, walking mailCount nodes from mailHead, and clears
     * countChanged.
     */
    private void refreshRows() {
        mailList.clearCells();
        countChanged = false;
        if (mailCount != 0) {
            mailList.addCellCount(mailCount);
            Node mail = mailHead;
            int colorIndex = 0;
            for (int i = 0; i < mailCount; i++) {
                MenuItem row = mailList.cells[i][0];
                row.tag = mail;
                // Column 0 gets one frame slot whose state is the attachment flag and whose frame
                // index is the read flag.
                row.frameSprites = new TileMap[1];
                row.frameImages = new CacheEntry[1];
                row.frameSprites[0] = Engine.defaultSprite;
                row.frameStates = new byte[1];
                row.frameStates[0] = mail.hasAttach;
                row.frameIndices = new byte[1];
                row.frameIndices[0] = mail.read;
                // Titles over 8 chars and senders over 6 are cut and end in "..", so a 10-char
                // title shows its first 8 chars plus "..".
                if (mail.title.length() > 8) {
                    mailList.cells[i][1].text = new StringBuilder(mail.title.substring(0, 8)).append("..").toString();
                } else {
                    mailList.cells[i][1].text = mail.title;
                }
                mailList.cells[i][1].inactiveColor = GameConstants.frameColors[colorIndex];
                mailList.cells[i][1].activeColor = GameConstants.frameColors[colorIndex];

                if (mail.sender.length() > 6) {
                    mailList.cells[i][2].text = new StringBuilder(mail.sender.substring(0, 6)).append("..").toString();
                } else {
                    mailList.cells[i][2].text = mail.sender;
                }
                mailList.cells[i][2].inactiveColor = GameConstants.frameColors[colorIndex];
                mailList.cells[i][2].activeColor = GameConstants.frameColors[colorIndex];

                // Rows alternate between frame colours 0 and 1.
                if (colorIndex == 0) {
                    colorIndex = 1;
                } else {
                    colorIndex = 0;
                }

                // Sender id 0 marks system mail, whose time column is shown in yellow.
                if (mail.fromSystem == 0) {
                    mailList.cells[i][3].activeColor = 0xFFFFFF00;
                    mailList.cells[i][3].inactiveColor = 0xFFFFFF00;
                }
                mailList.cells[i][3].text = formatRemain(mail.remainTime);
                mail = mail.next;
            }
        }
    }
}
