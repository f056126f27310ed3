/*
 * Builds on-screen dialogs from server packet bytes, queues them in the static dialogs list,
 * positions each one next to its target and runs its follow-up work when it closes. open and
 * openCached parse the shared header (effect, target, group key), then build the content: open
 * uses a shared script with control overrides, a cached resource script or an inline panel or
 * window, while openCached always uses one shared sprite script. Both show the new dialog at once
 * only when it is first in the queue or joins the running group. step places the bubble and
 * scrolls the map if it would leave the screen. getSlotValue then removes the head, runs its
 * script and cue, and starts the next waiting entries, using the static groupId, groupRefCount and
 * cameraShifted state that every dialog shares.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * Dialogs opened from server packets are queued in dialogs. Only the head is shown at a time, plus
 * later entries that share its positive group key; the rest wait with started false until getSlotValue
 * activates them. kind is 1 for a panel bubble, 2 for the built-in animated bubble and 3 for a
 * plain panel or window.
 */
public final class Dialog extends Element implements BattleCallback {

    /**
     * Loaded once, on the first isPanelType 1 dialog, and reused after that; its first byte
     * selects the panel type and the panel is parsed from offset 1.
     */
    static byte[] scriptBytes;
    /**
     * Shared by every kind 2 bubble; loaded on first use, and while the load fails every
     * openCached call returns without queuing anything.
     */
    static byte[] fallbackScript;
    /**
     * Set only when the texture request returns an entry; while it is null, kind 1 sprites keep
     * their parsed bitmap and step skips initFrames.
     */
    static Bitmap frameBitmap;
    /**
     * Assigned as the sheet of every kind 2 sprite in step; it stays null if the model request
     * returned nothing.
     */
    static TileMap template;
    /**
     * Written by positionBubble as the frame it picked: 1 when the entity lies past
     * mapRenderer.startY, else 0; this class never reads it.
     */
    static byte lastTailSide;
    /**
     * Becomes 1 once step has scrolled the map for any dialog, so that getSlotValue restores the
     * view when the queue empties and then clears it.
     */
    static byte cameraShifted;
    /**
     * Group key of the dialog group now shown; only a positive value lets later entries be shown
     * alongside the head.
     */
    static short groupId;
    /**
     * Set by getSlotValue to the closed dialog's key, or to 0 when its group has just finished;
     * this class never reads it.
     */
    static short closingGroup;
    /**
     * Number of dialogs of the current group still open; every change happens inside
     * synchronized(dialogs).
     */
    static short groupRefCount;

    byte kind;

    public static ArrayList<Dialog> dialogs;

    /**
     * Passed to ticker1.schedule when positive, and the returned effect is kept in ambientEffect
     * until getSlotValue cancels it.
     */
    int effectId;

    /**
     * 0 means the target is targetId, where id 0 uses mapRenderer.placeBubble; 1 means a scene
     * object found by targetHash at targetRow and targetCol.
     */
    byte targetType;
    short targetId;
    long targetHash;
    short targetRow;
    short targetCol;

    /**
     * Read from the packet and compared with groupId; getSlotValue sets it to 0 when this dialog
     * was the last open member of its group.
     */
    short groupKey;
    /**
     * -1 means no cue. Otherwise the cue is sent on close: a transition of 255 selects sendCue
     * with cueArg narrowed to a byte, and any other value selects sendPacketWithBody.
     */
    short cueId;
    short cueArg;
    byte transition;
    /**
     * 1 selects the shared-script panel whose two bars slide in; other values lead to a kind 3
     * panel or window.
     */
    byte isPanelType;
    /**
     * Start frame of the kind 2 sprite; step narrows it to a byte.
     */
    short animFrame;

    /**
     * Child positioned by step: child 2 of the panel for kind 1 and child 1 of the sprite for kind
     * 2. Kind 3 dialogs leave it unset.
     */
    Element2 view;
    Panel content;

    /**
     * Script taken from the last control override. It runs once against content and is then set to
     * null, so it can never run twice.
     */
    byte[] pendingScript;

    /**
     * Scheduled on ticker3 with 100 only for a head dialog with sliding bars; cancelled once both
     * bars settle, or when the dialog closes.
     */
    Effect pulseEffect;
    Effect ambientEffect;

    /**
     * openLimit and closeLimit hold the resting contentY of the two bars, saved before the bars
     * are moved off screen. openStep and closeStep are a fifth of each bar's height, so a bar
     * starting one height away settles after five slide events.
     */
    short openLimit;
    short closeLimit;
    short openStep;
    short closeStep;

    /**
     * True once the dialog is shown; getSlotValue activates only entries where this is still
     * false.
     */
    boolean started;

    /**
     * Children 10 and 11 of the content, set only for kind 1 and kind 2; this is why getSlotValue
     * checks kind != 3 before touching them.
     */
    ProgressBar leftSlider;
    ProgressBar rightSlider;

    /**
     * When 0, open runs an isPanelType 1 dialog's script and cue straight away and drops its
     * panel, and openCached ignores the packet.
     */
    static byte enabled;

    static {
        Dialog.dialogs = new ArrayList<Dialog>();
        Dialog.enabled = 1;
    }

    /**
     * effectId and the target fields are read at fixed positions 4, 8, 16 and 18, while offset
     * moves past the same widths, so the fields after them are read relative to the caller's
     * offset. For example, with offset 4 and targetMode 0: groupKey at 10, cueId 12, cueArg 14,
     * transition 16, isPanelType 17, resource id 18.
     */
    static void open(final byte[] data, int offset, final int targetMode) {
        final Dialog dialog = new Dialog();
        dialog.effectId = GameConnection.readInt(data, 4);
        offset += 4;
        if (targetMode == 0) {
            dialog.targetType = 0;
            dialog.targetId = GameConnection.readShort(data, 8);
            offset += 2;
        }
        else {
            dialog.targetType = 1;
            dialog.targetHash = GameConnection.readLong(data, 8);
            offset += 8;
            dialog.targetRow = GameConnection.readShort(data, 16);
            dialog.targetCol = GameConnection.readShort(data, 18);
            offset += 4;
        }
        dialog.groupKey = GameConnection.readShort(data, offset);
        offset += 2;
        dialog.cueId = GameConnection.readShort(data, offset);
        offset += 2;
        dialog.cueArg = GameConnection.readShort(data, offset);
        offset += 2;
        dialog.transition = data[offset++];
        dialog.isPanelType = data[offset++];
        Panel panel;
        // If the shared script cannot be loaded, the method returns before queuing; the next
        // packet of this type tries the load again because scriptBytes is still null.
        if (dialog.isPanelType == 1) {
            final short resourceId = GameConnection.readShort(data, offset);
            if (Dialog.scriptBytes == null) {
                Dialog.scriptBytes = Engine.loadData(resourceId, (byte) 9, new ActorNode());
                final CacheEntry texture = ObjLoader.requestTexture((short) 20330);
                if (texture != null) {
                    Dialog.frameBitmap = (Bitmap) texture.value;
                }
            }
            offset += 2;
            if (Dialog.scriptBytes == null) {
                return;
            }
            // Each of the count records holds a four-byte child-id path, then a control id, then
            // control data that parseControls consumes; parseControls returns the next offset, or
            // -1 to abort the whole dialog.
            final byte count = data[offset++];
            switch (Dialog.scriptBytes[0]) {
                case 2: {
                    panel = (Panel) Engine.sceneLoader.parsePanel(Dialog.scriptBytes, 1, null, dialog).element;
                    panel.listenerArg = resourceId;
                    for (byte index = 0; index < count; index++) {
                        // Up to four child ids lead to the container of the control.
                        byte childId = data[offset];
                        byte depth = 0;
                        ScrollContainer container = panel;
                        // The walk stops at the first id that is not positive, or after four
                        // levels. Path bytes 3, 5, 0, 0 descend to child 3 and then to its child
                        // 5.
                        while (childId > 0) {
                            depth++;
                            container = (ScrollContainer) container.getChild(childId);
                            childId = data[offset + depth];
                            if (depth == 4) {
                                break;
                            }
                        }
                        // The control id always sits four bytes after the start of the record,
                        // however short the path is.
                        final int controlPos = offset + 4;
                        final byte controlId = data[controlPos];
                        final ScrollContainer control = (ScrollContainer) container.getChild(controlId);
                        if (control == null) {
                            System.err.println("Panel控件ID无效:" + (int) controlId);
                            return;
                        }
                        offset = Engine.sceneLoader.parseControls(data, controlPos + 1, control, dialog);
                        if (offset == -1) {
                            return;
                        }
                        // Overwritten by each record, so only the last record's script is kept.
                        dialog.pendingScript = control.getChild(1).dataA;
                    }
                    // Child 2 is the bubble sprite. When the shared frame bitmap exists it
                    // replaces the sprite's bitmap, and pendingId is reset to 0.
                    dialog.view = panel.getChild(2);
                    if (Dialog.frameBitmap != null) {
                        ((FrameSprite) dialog.view).bitmap = Dialog.frameBitmap;
                        ((FrameSprite) dialog.view).pendingId = 0;
                    }
                    // When dialogs are disabled the panel is never shown, but its script and cue
                    // still run at once, as getSlotValue would run them.
                    if (Dialog.enabled == 0) {
                        if (dialog.pendingScript != null) {
                            GameScene.netHandler.execute(panel, dialog.pendingScript, 0, (short) 0);
                            dialog.pendingScript = null;
                        }
                        if (dialog.cueId != -1) {
                            if ((dialog.transition & 0xFF) == 255) {
                                GameScene.packetSender.sendCue(dialog.cueId, (byte) dialog.cueArg);
                            }
                            else {
                                GameScene.packetSender.sendPacketWithBody(dialog.cueId, dialog.cueArg, dialog.transition, null);
                            }
                        }
                        panel.host = null;
                        panel.release();
                        return;
                    }
                    // Only this branch reaches the queue as kind 1; its bars are children 10 and
                    // 11 of the parsed panel.
                    dialog.kind = 1;
                    dialog.leftSlider = (ProgressBar) panel.getChild(10);
                    dialog.rightSlider = (ProgressBar) panel.getChild(11);
                    break;
                }
                default: {
                    System.err.println("非法的对话框类型");
                    return;
                }
            }
        }
        else {
            // A positive resource id loads the panel script through the pending cache. On a miss
            // the script is loaded and added as a type 2, category 1 entry keyed by the id, so
            // later dialogs with the same id reuse the bytes.
            final short resourceId = GameConnection.readShort(data, offset);
            offset += 2;
            if (resourceId > 0) {
                final CacheEntry cached = ObjLoader.cache.acquirePending(resourceId, 1);
                byte[] script;
                if (cached == null) {
                    new CacheEntry();
                    script = Engine.loadData(resourceId, (byte) 9, new ActorNode());
                    if (script == null) {
                        return;
                    }
                    final CacheEntry entry = new CacheEntry();
                    entry.key = resourceId;
                    entry.type = 2;
                    entry.value = script;
                    entry.category = 1;
                    ObjLoader.cache.addToPending(entry);
                }
                else {
                    script = (byte[]) cached.value;
                }
                final byte count = data[offset++];
                switch (script[0]) {
                    case 2: {
                        panel = (Panel) Engine.sceneLoader.parsePanel(script, 1, null, dialog).element;
                        panel.listenerArg = resourceId;
                        for (byte index = 0; index < count; index++) {
                            byte childId = data[offset];
                            byte depth = 0;
                            ScrollContainer container = panel;
                            while (childId > 0) {
                                depth++;
                                container = (ScrollContainer) container.getChild(childId);
                                childId = data[offset + depth];
                                if (depth == 4) {
                                    break;
                                }
                            }
                            // Same record layout as the shared-script branch: skip the four path
                            // bytes, then read the control id.
                            offset += 4;
                            final byte controlId = data[offset];
                            final ScrollContainer control = (ScrollContainer) container.getChild(controlId);
                            if (control == null) {
                                System.err.println("Panel控件ID无效:" + (int) controlId);
                                return;
                            }
                            offset = Engine.sceneLoader.parseControls(data, offset + 1, control, dialog);
                            if (offset == -1) {
                                return;
                            }
                        }
                        break;
                    }
                    default: {
                        System.err.println("非法的对话框类型");
                        return;
                    }
                }
            }
            else {
                // A resource id of 0 or less means the panel is defined inline. Seven bytes are
                // skipped, then a type byte picks a panel (2) or a window (7), parsed from the
                // packet itself.
                offset += 7;
                final ElementSlot slot;
                switch (data[offset++]) {
                    case 2: {
                        slot = Engine.sceneLoader.parsePanel(data, offset, null, dialog);
                        break;
                    }
                    case 7: {
                        slot = Engine.sceneLoader.parseWindow(data, offset, null, dialog);
                        break;
                    }
                    default: {
                        System.err.println("非法的对话框类型");
                        return;
                    }
                }
                panel = (Panel) slot.element;
            }
            // Kind 3 gets its -5 event here straight away; kind 1 and kind 2 get it from step,
            // after positioning.
            dialog.kind = 3;
            panel.onEvent(0, 0, -5, 0, null);
        }
        // Object-targeted dialogs tag the panel with the target hash.
        if (targetMode != 0) {
            panel.tag = dialog.targetHash;
        }
        dialog.content = panel;
        Dialog.dialogs.add(dialog);
        // A dialog that is alone in the queue is shown at once, and its positive group key starts
        // the group count at 1.
        if (Dialog.dialogs.size() == 1) {
            GameScene.mapRenderer.halt();
            step(dialog);
            Engine.sceneLoader.show(panel, true);
            if (dialog.effectId > 0) {
                dialog.ambientEffect = GameScene.ticker1.schedule(dialog, dialog.effectId);
            }
            Dialog.groupId = dialog.groupKey;
            synchronized (Dialog.dialogs) {
                if (Dialog.groupId > 0) {
                    Dialog.groupRefCount = 1;
                }
            }
            dialog.started = true;
            // The bars' resting positions are saved, then the left bar moves just above the screen
            // (-height) and the right bar to screenHeight. For example, a height2 of 50 gives a
            // step of 10, so a bar resting at 0 arrives there after five slide events.
            if (dialog.isPanelType == 1) {
                dialog.pulseEffect = GameScene.ticker3.schedule(dialog, 100);
                dialog.openLimit = dialog.leftSlider.contentY;
                dialog.closeLimit = dialog.rightSlider.contentY;
                dialog.leftSlider.contentY = (short) (-dialog.leftSlider.height2);
                dialog.rightSlider.contentY = Engine.screenHeight;
                dialog.openStep = (short) (dialog.leftSlider.height2 / 5);
                dialog.closeStep = (short) (dialog.rightSlider.height2 / 5);
            }
        }
        else if (dialog.groupKey > 0 && Dialog.groupId == dialog.groupKey) {
            synchronized (Dialog.dialogs) {
                ++Dialog.groupRefCount;
            }
            GameScene.mapRenderer.halt();
            step(dialog);
            Engine.sceneLoader.show(panel, true);
            if (dialog.effectId > 0) {
                dialog.ambientEffect = GameScene.ticker1.schedule(dialog, dialog.effectId);
            }
            dialog.started = true;
            if (dialog.isPanelType == 1) {
                dialog.leftSlider.touchable = false;
                dialog.rightSlider.touchable = false;
            }
        }
    }

    /**
     * Reads the same header as open, followed by groupKey and animFrame. These bubbles carry no
     * cue and no script, so closing them only advances the queue.
     */
    static void openCached(final byte[] data, int offset, final int targetMode) {
        if (Dialog.enabled == 0) {
            return;
        }
        final Dialog dialog = new Dialog();
        dialog.kind = 2;
        dialog.effectId = GameConnection.readInt(data, 4);
        offset += 4;
        if (targetMode == 0) {
            dialog.targetType = 0;
            dialog.targetId = GameConnection.readShort(data, 8);
            offset += 2;
        }
        else {
            dialog.targetType = 1;
            dialog.targetHash = GameConnection.readLong(data, 8);
            offset += 8;
            dialog.targetRow = GameConnection.readShort(data, 16);
            dialog.targetCol = GameConnection.readShort(data, 18);
            offset += 4;
        }
        dialog.groupKey = GameConnection.readShort(data, offset);
        final int frameOffset = offset + 2;
        dialog.animFrame = GameConnection.readShort(data, frameOffset);
        dialog.cueId = -1;
        dialog.pendingScript = null;
        if (Dialog.fallbackScript == null) {
            Dialog.fallbackScript = Engine.loadData(130, (byte) 9, new ActorNode());
            final CacheEntry model = ObjLoader.requestModel((short) 64);
            if (model != null) {
                Dialog.template = (TileMap) model.value;
            }
        }
        if (Dialog.fallbackScript == null) {
            return;
        }
        dialog.content = Engine.sceneLoader.parseSprite(Dialog.fallbackScript, 0, (BattleCallback) dialog);
        dialog.view = dialog.content.getChild(1);
        ((AnimSprite) dialog.view).pendingId = 0;
        dialog.leftSlider = (ProgressBar) dialog.content.getChild(10);
        dialog.rightSlider = (ProgressBar) dialog.content.getChild(11);
        // Queued even when it cannot be shown yet; getSlotValue starts it later.
        Dialog.dialogs.add(dialog);
        if (Dialog.dialogs.size() == 1) {
            GameScene.mapRenderer.halt();
            step(dialog);
            Engine.sceneLoader.show(dialog.content, true);
            if (dialog.effectId > 0) {
                dialog.ambientEffect = GameScene.ticker1.schedule(dialog, dialog.effectId);
            }
            dialog.started = true;
            Dialog.groupId = dialog.groupKey;
            synchronized (Dialog.dialogs) {
                if (Dialog.groupId > 0) {
                    Dialog.groupRefCount = 1;
                }
            }
            // Only a bubble that starts as head gets the slide effect and the bars moved off
            // screen; group followers keep their bars where they were parsed.
            dialog.pulseEffect = GameScene.ticker3.schedule(dialog, 100);
            dialog.openLimit = dialog.leftSlider.contentY;
            dialog.closeLimit = dialog.rightSlider.contentY;
            dialog.leftSlider.contentY = (short) (-dialog.leftSlider.height2);
            dialog.rightSlider.contentY = Engine.screenHeight;
            dialog.openStep = (short) (dialog.leftSlider.height2 / 5);
            dialog.closeStep = (short) (dialog.rightSlider.height2 / 5);
        }
        else {
            if (dialog.groupKey <= 0 || Dialog.groupId != dialog.groupKey) {
				return;
			}
            synchronized (Dialog.dialogs) {
                ++Dialog.groupRefCount;
            }
            GameScene.mapRenderer.halt();
            step(dialog);
            Engine.sceneLoader.show(dialog.content, true);
            if (dialog.effectId > 0) {
                dialog.ambientEffect = GameScene.ticker1.schedule(dialog, dialog.effectId);
            }
            dialog.started = true;
            dialog.leftSlider.touchable = false;
            dialog.rightSlider.touchable = false;
        }
    }

    // Places the bubble next to its target: the player, a map entity or a scene object.
    private void positionBubble(FrameSprite sprite) {
        if (targetType == 0) {
            if (targetId == 0) {
                GameScene.mapRenderer.placeBubble(sprite);
            }
            else {
                GridPos location = GameScene.game.locate(targetId);
                if (location != null) {
                    BaseSprite entity = GameScene.game.findAt(targetId, location.row, location.col);
                    if (entity == null) {
                        entity = GameScene.game.findById(targetId);
                    }
                    if (entity != null) {
                        // Wait until the entity's sprite has been placed.
                        while (entity.graphicsDef == null || entity.offsetX >= Engine.offscreenX) {
                            Engine.sleep(50);
                        }
                        // The bubble's bottom sits at the entity's top plus its text offset,
                        // relative to the camera and scaled. For example, startX 100, textOffset
                        // 4, cameraY 20, scale 2 and sprite height 30 give baseY (100+1+4-20)*2-30
                        // = 140.
                        sprite.baseY = (short) (int) ((entity.startX + 1 + entity.hitBoxes[0][0].textOffset - GameScene.game.cameraY) * Engine.scale - sprite.height);
                        sprite.baseX = (short) (int) ((entity.startY - GameScene.game.cameraX + entity.graphicsDef.width / 2) * Engine.scale);
                        // The frame and the horizontal shift depend on whether the entity lies
                        // past mapRenderer.startY: frame 1 shifts the bubble left by its width
                        // minus the size offset, and frame 0 shifts it by the offset only.
                        if (entity.startY > GameScene.mapRenderer.startY) {
                            sprite.frameSequence[0] = 1;
                            sprite.baseX -= sprite.width - Player.dialogOffsets[Engine.sizeIndex];
                            lastTailSide = 1;
                            return;
                        }
                        sprite.frameSequence[0] = 0;
                        sprite.baseX -= Player.dialogOffsets[Engine.sizeIndex];
                        lastTailSide = 0;
                        return;
                    }
                }
            }
        }
        else {
            // If no object matches, the sprite keeps its parsed position.
            Anchor object = (Anchor) GameScene.game.findAt(targetHash, targetRow, targetCol);
            if (object != null) {
                object.attachBubble(sprite);
            }
        }
    }

    // Places a kind 2 bubble next to its target: the player, a map entity or a scene object.
    private void positionAnim(AnimSprite sprite) {
        if (targetType == 0) {
            if (targetId == 0) {
                GameScene.mapRenderer.placeBubble(sprite);
            }
            else {
                GridPos location = GameScene.game.locate(targetId);
                if (location != null) {
                    BaseSprite entity = GameScene.game.findAt(targetId, location.row, location.col);
                    if (entity != null) {
                        while (entity.graphicsDef == null || entity.offsetX >= Engine.offscreenX) {
                            Engine.sleep(50);
                        }
                        sprite.baseY = (short) (int) ((entity.offsetY + 1 + entity.hitBoxes[0][0].textOffset - Engine.fontAscent - Engine.labelOffset) * Engine.scale - sprite.anchorY);
                        short spriteX = entity.offsetX;
                        sprite.baseX = (short) (int) ((entity.graphicsDef.width / 2 + spriteX) * Engine.scale - sprite.width / 2);
                    }
                }
            }
        }
        else {
            Anchor object = (Anchor) GameScene.game.findAt(targetHash, targetRow, targetCol);
            if (object != null) {
                object.attachBubble(sprite);
            }
        }
    }

    @Override
    public final int getStatValue(Element2 element, short id) {
        if (kind == 1) {
            content.release();
        }
        return 0;
    }

    @Override
    public final int getTeamId(Element2 element) {
        return 0;
    }

    @Override
    public final int getDefense(Element2 element, short id) {
        return 0;
    }

    @Override
    public final int getDamageRange(Element2 element, short id, int dx, int dy) {
        return 0;
    }

    @Override
    public final int getHitChance(Element2 element, short id) {
        return 0;
    }

    @Override
    public final int getSpeed(Element2 element, short id) {
        return 0;
    }

    @Override
    public final int getSlotValue(Panel panel, short id) {
        Dialog.dialogs.remove(0);
        if (ambientEffect != null) {
            TaskScheduler.cancel(ambientEffect);
            ambientEffect = null;
        }
        if (pulseEffect != null) {
            TaskScheduler.cancel(pulseEffect);
            pulseEffect = null;
        }
        if (pendingScript != null) {
            GameScene.netHandler.execute(content, pendingScript, 0, (short) 0);
            pendingScript = null;
        }
        if (cueId != -1) {
            if ((transition & 0xFF) == 255) {
                GameScene.packetSender.sendCue(cueId, (byte) cueArg);
            }
            else {
                GameScene.packetSender.sendPacketWithBody(cueId, cueArg, transition, null);
            }
        }
        // With an empty queue, all shared group state is cleared, and the camera is restored if
        // any step scrolled it.
        if (Dialog.dialogs.size() == 0) {
            closingGroup = 0;
            Dialog.groupId = 0;
            Dialog.groupRefCount = 0;
            if (cameraShifted == 1) {
                GameScene.mapRenderer.restoreView();
                cameraShifted = 0;
            }
        }
        else {
            // Closing a member of the current group only drops the count; the queue
            // moves on once the count reaches zero.
            if (groupKey > 0 && groupKey == Dialog.groupId) {
                synchronized (Dialog.dialogs) {
                    if (--Dialog.groupRefCount > 0) {
                        return 0;
                    }
                    groupKey = 0;
                }
            }
            // A group that just finished stores 0 here, because groupKey was set to 0 above.
            closingGroup = groupKey;
            int activated = 0;
            // Entries already started are skipped. The first waiting entry becomes the new head
            // group, whose count is reset to 0 and raised to 1 below. Later waiting entries join
            // only with the same positive key, and the first one that does not match returns,
            // leaving the rest queued. For example, waiting entries A(5), B(5), C(7) show A and B
            // with a count of 2, and C waits.
            for (int index = 0; index < Dialog.dialogs.size(); index++) {
                Dialog next = Dialog.dialogs.get(index);
                if (!next.started) {
                    if (activated == 0) {
                        Dialog.groupId = next.groupKey;
                        GameScene.mapRenderer.halt();
                        synchronized (Dialog.dialogs) {
                            if (Dialog.groupId > 0) {
                                Dialog.groupRefCount = 0;
                            }
                            activated = 1;
                        }
                    }
                    else {
                        // A head with key 0 or less never brings followers along, so only one
                        // dialog is shown.
                        if (Dialog.groupId == 0 || Dialog.groupId != next.groupKey) {
                            return 0;
                        }
                        if (next.kind != 3) {
                            next.leftSlider.touchable = false;
                            next.rightSlider.touchable = false;
                        }
                    }
                    synchronized (Dialog.dialogs) {
                        if (Dialog.groupId > 0) {
                            Dialog.groupRefCount++;
                        }
                    }
                    next.started = true;
                    step(next);
                    Engine.sceneLoader.show(next.content, true);
                    if (next.effectId > 0) {
                        next.ambientEffect = GameScene.ticker1.schedule(next, next.effectId);
                    }
                }
            }
        }
        return 0;
    }

    // Positions the dialog on screen, scrolling the map when it would leave the screen.
    private static void step(Dialog dialog) {
        switch (dialog.kind) {
            case 1: {
                FrameSprite sprite = (FrameSprite) dialog.view;
                dialog.positionBubble(sprite);
                int dx;
                if (sprite.baseX < 0) {
                    dx = sprite.baseX;
                }
                else if (sprite.baseX + sprite.width > Engine.screenWidth) {
                    dx = sprite.baseX + sprite.width - Engine.screenWidth;
                }
                else {
                    dx = 0;
                }
                int dy;
                if (sprite.baseY < 0) {
                    dy = sprite.baseY;
                }
                else if (sprite.baseY + sprite.height > Engine.screenHeight) {
                    dy = sprite.baseY + sprite.height - Engine.screenHeight;
                }
                else {
                    dy = 0;
                }
                // After scrolling, the target has moved on screen, so the bubble is placed again.
                // cameraShifted lets the last getSlotValue restore the view.
                if (dx != 0 || dy != 0) {
                    GameScene.game.scrollBy(dx, dy);
                    Engine.sleep(200);
                    dialog.positionBubble(sprite);
                    cameraShifted = 1;
                }
                // The -5 event is sent only after positioning, so it sees the final coordinates.
                dialog.content.onEvent(0, 0, -5, 0, null);
                // initFrames runs only when the shared frame bitmap was loaded.
                if (frameBitmap != null) {
                    sprite.initFrames(false);
                }
                break;
            }
            case 2: {
                AnimSprite sprite = (AnimSprite) dialog.view;
                dialog.positionAnim(sprite);
                // animIndex and startFrame both take animFrame truncated to a byte.
                sprite.animIndex = sprite.startFrame = (byte) dialog.animFrame;
                int dx;
                if (sprite.baseX < 0) {
                    dx = sprite.baseX;
                }
                else if (sprite.baseX + sprite.width > Engine.screenWidth) {
                    dx = sprite.baseX + sprite.width - Engine.screenWidth;
                }
                else {
                    dx = 0;
                }
                int dy;
                if (sprite.baseY < 0) {
                    dy = sprite.baseY;
                }
                else if (sprite.baseY + sprite.height > Engine.screenHeight) {
                    dy = sprite.baseY + sprite.height - Engine.screenHeight;
                }
                else {
                    dy = 0;
                }
                if (dx != 0 || dy != 0) {
                    GameScene.game.scrollBy(dx, dy);
                    Engine.sleep(200);
                    dialog.positionAnim(sprite);
                    cameraShifted = 1;
                }
                dialog.content.onEvent(0, 0, -5, 0, null);
                // The sheet is assigned before updateLayout, which runs with false as in the kind
                // 1 path.
                sprite.sheet = template;
                sprite.updateLayout(false);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final int getCritChance(Element2 element, short id) {
        return 0;
    }

    @Override
    protected final void onEvent(int x, int y, int type, int arg, Object payload) {
        // Each -9 event moves the left bar down by openStep and the right bar up by closeStep,
        // clamping each at its resting value. Once clamped, a bar counts as settled on every later
        // event, so the effect is cancelled when both are settled. For example, left at -50 with
        // step 10 and limit 0 reaches 0 on the fifth event.
        if (type == -9) {
            // Slide both bars toward their resting positions.
            int settled = 0;
            int top = leftSlider.contentY + openStep;
            if (top >= openLimit) {
                leftSlider.contentY = openLimit;
                settled = 1;
            }
            else {
                leftSlider.contentY = (short) top;
            }
            int bottom = rightSlider.contentY - closeStep;
            if (bottom <= closeLimit) {
                rightSlider.contentY = closeLimit;
                settled++;
            }
            else {
                rightSlider.contentY = (short) bottom;
            }
            if (settled == 2 && pulseEffect != null) {
                TaskScheduler.cancel(pulseEffect);
                pulseEffect = null;
            }
        }
        else {
            // Any other event type releases the content panel.
            content.release();
        }
    }

    @Override
    public final byte checkHit(int x, int y, byte action) {
        return 0;
    }

    @Override
    public final int getLength(int keyCode) {
        return 0;
    }

    @Override
    protected final byte update() {
        return 0;
    }

    @Override
    protected final void reset() {}

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int flags) {
        return false;
    }

    @Override
    public final void release() {}
}
