/*
 * Turns chat packets into rich text lines and mirrors each message into up to four TextFields: the
 * floating list messageList, the all-channel bar barSprites[0], the bar of the message's channel,
 * and the field of a private ChatPanel session. appendPacket reads a fixed byte layout and
 * appendMessage reads a header followed by typed body segments; both then reset the floating panel
 * to its saved position and dock it above the bottom edge of the screen. update must run before
 * either of them, because it loads the layout and sets screen, messageList, owner, savedY and
 * topY, and it also schedules the timer that drives onEvent. onEvent hides the panel once
 * DISMISS_TIMEOUT has passed since the last message and otherwise scrolls a full list upward. Taps
 * on the links and icons added here come back through getStatValue.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

/** 聊天消息浮窗：解析收到的聊天消息（名字、表情、坐标、链接等），
 *  同步写入各聊天面板，并在屏幕底部短暂显示浮窗 */
public final class ChatScene extends Element implements BattleCallback {

    // 频道数量
    private static final int MAX_ENTRIES = 8;
    /**
     * Time in milliseconds, compared in onEvent against System.currentTimeMillis() minus lastTime;
     * a message that arrives inside this window keeps the panel open.
     */
    private static final int DISMISS_TIMEOUT = 4000;

    /**
     * screen is the root of the floating panel that update parses. When overlay is non-null and
     * visible, its height2 is added to the bottom margin so the panel sits above it.
     */
    Panel screen, overlay;
    /**
     * Owns the per-channel bars in barSprites, the flipped voice flags in iconSprites,
     * advanceCooldown, and the chatScene whose visibility decides whether flushDirty runs.
     */
    ChatScene2 context;
    /**
     * Child 1 of screen, cast to TextField in update. It is the only field whose entries are
     * trimmed when full, scrolled by onEvent and cleared by hide.
     */
    TextField messageList;
    /**
     * Handle returned by ticker1.schedule(this, 200). hide cancels it and nulls it, and update
     * schedules a new one when the panel is shown again.
     */
    Effect timer;

    /** 为true的频道不显示消息 */
    public static boolean[] busy = new boolean[MAX_ENTRIES];

    /** 浮窗中已显示的消息数，最多为5 */
    byte phase;
    /** 玩家对象，用于比对“对话中的自己” */
    Player owner;
    /** 消息满后已向上滚动的距离 */
    short scroll;
    /** 最近一条消息到来的时间，用于超时隐藏浮窗 */
    long lastTime;

    /** 上次点击链接的时间，限制1秒内重复点击 */
    long lastLinkTime;
    /** 面板初始的Y坐标和高度 */
    short savedY, topY;
    /**
     * Captured once, when the object is created, from Engine.sceneLoader. Every add, move and
     * remove of screen goes through this reference.
     */
    GameScene stage = Engine.sceneLoader;
    /** 点击玩家名字时使用 */
    public static PlayerActionMenu pool;

    /**
     * Only stores context and resets the counter; the layout is not loaded until update runs.
     * Because pool is static, each new instance replaces the menu that every instance uses for
     * name taps.
     */
    public ChatScene(ChatScene2 context) {
        phase = 0;
        this.context = context;
        pool = new PlayerActionMenu((short) 41, null);
    }

    /** 解析一条定长格式的聊天消息，写入各聊天面板并显示浮窗 */
    public final void appendPacket(byte[] data) {
        // Stamped before the busy check, so a message that gets dropped for a busy channel still
        // delays the timeout hide.
        lastTime = System.currentTimeMillis();
        // Fixed layout: the channel at byte 4, the sender string from byte 6, a long at 24, ints
        // at 32, 36, 40 and 44 (the player id is last), and for channel 0 a flag byte at 48.
        byte chatChannel = data[4];
        String sender = GameConnection.readUnicodeString(data, 6);

        // These four values are not interpreted here; they go unchanged into addCountdown on every
        // target field as the message body.
        long childId = GameConnection.readLong(data, 24);
        int posX = GameConnection.readInt(data, 32);
        int posY = GameConnection.readInt(data, 36);
        int colorAndSkin = GameConnection.readInt(data, 40);
        int playerId = GameConnection.readInt(data, 44);

        boolean voiceEnabled = false;
        ChatPanel chatUI = null;
        byte channel = chatChannel;
        // Channels 8 and 9 are the private variants and are filtered as channel 1. For example,
        // chatChannel 9 is dropped whenever busy[1] is true.
        if (chatChannel == 8 || chatChannel == 9) {
            channel = 1;
        }
        // Checking the bounds first keeps busy[channel] from throwing; any channel below 0 or at
        // MAX_ENTRIES (8) or above returns before anything is written.
        if (channel < 0 || channel >= ChatScene.busy.length || ChatScene.busy[channel]) {
            return;
        }

        TextField inputSlot = null;
        TextField voiceSlot = null;
        // barSprites[0] receives every message that passes the filter, whatever its channel.
        TextField bigAvatarSlot = context.barSprites[0];
        // Private messages use the channel-1 bar and the channel-1 cooldown. They also open or
        // create the session keyed by playerId, and that session's inputField becomes voiceSlot.
        if (chatChannel == 8 || chatChannel == 9) {
            inputSlot = context.barSprites[1];
            context.advanceCooldown((byte) 1);
            chatUI = ChatPanel.getOrCreateSession(playerId, sender);
            if (chatUI != null) {
                voiceSlot = chatUI.inputField;
                chatUI.activate();
            }
        } else {
            // Channel 0 gets no channel bar and no session, so only messageList and barSprites[0]
            // receive it, although its cooldown is still advanced below.
            if (chatChannel != 0) {
                inputSlot = context.barSprites[chatChannel];
                // Voice playback is enabled by the channel icon's flipped flag. For channel 1
                // only, the session's scrollBar flag can also turn it on.
                voiceEnabled = context.iconSprites[chatChannel].flipped;
                if (chatChannel == 1) {
                    chatUI = ChatPanel.getOrCreateSession(playerId, sender);
                    if (chatUI != null) {
                        voiceSlot = chatUI.inputField;
                        chatUI.activate();
                        if (!voiceEnabled) {
                            voiceEnabled = chatUI.scrollBar.flipped;
                        }
                    }
                }
            }
            context.advanceCooldown(chatChannel);
        }

        // phase equals 5 once the list holds five messages. Walking backward from itemHead through
        // prev, each item is released until the first item of type 3 is found. itemHead then moves
        // to that item's prev and next is cleared, which unlinks the type-3 item as well.
        if (phase == 5) {
            // 浮窗已满：从头部移除条目，直到遇到类型为3的条目
            Element2 item = messageList.itemHead;
            while (item != null) {
                if (item.type == 3) {
                    messageList.itemHead = (Element2) item.prev;
                    messageList.itemHead.next = null;
                    break;
                }
                item.release();
                item = (Element2) item.prev;
            }
        }

        // 频道标签和发送者名字
        if (chatChannel > 0) {
            // The entry pairs the sender name with playerId. It becomes the tag of every name
            // link, so a tap can hand it to pool.bind.
            NamedEntry entry = new NamedEntry();
            entry.label = sender;
            entry.value = playerId;
            // The channel tag text, in the channel's tag color, starts the line in every field
            // that this message reaches.
            messageList.addLine(GameConstants.tagNames[chatChannel], GameConstants.tagColors[chatChannel]);
            bigAvatarSlot.addLine(GameConstants.tagNames[chatChannel], GameConstants.tagColors[chatChannel]);
            if (inputSlot != null) {
                inputSlot.addLine(GameConstants.tagNames[chatChannel], GameConstants.tagColors[chatChannel]);
            }
            if (voiceSlot != null) {
                voiceSlot.addLine(GameConstants.tagNames[chatChannel], GameConstants.tagColors[chatChannel]);
            }
            // Channel 1 is an incoming private message rendered as tag, name link, then "对你说：".
            // Channel 9 reverses it to tag, "你对", name link, "说：". Channel 8 and every other
            // positive channel fall to the last branch.
            if (chatChannel == 1) {
                TextLabel2 parent = messageList.addLink(entry.label, GameConstants.borderColors[chatChannel]);
                parent.tag = entry;
                parent.listenerArg = 1;
                if (inputSlot != null) {
                    TextLabel2 parentA = inputSlot.addLink(entry.label, GameConstants.borderColors[chatChannel]);
                    parentA.tag = entry;
                    parentA.listenerArg = 1;
                }
                if (voiceSlot != null) {
                    TextLabel2 parentB = voiceSlot.addLink(entry.label, GameConstants.borderColors[chatChannel]);
                    parentB.tag = entry;
                    parentB.listenerArg = 1;
                }
                TextLabel2 parentC = bigAvatarSlot.addLink(entry.label, GameConstants.borderColors[chatChannel]);
                parentC.tag = entry;
                parentC.listenerArg = 1;
                messageList.addLine("对你说：", GameConstants.tagColors[chatChannel]);
                if (inputSlot != null) {
                    inputSlot.addLine("对你说：", GameConstants.tagColors[chatChannel]);
                }
                if (voiceSlot != null) {
                    voiceSlot.addLine("对你说：", GameConstants.tagColors[chatChannel]);
                }
                bigAvatarSlot.addLine("对你说：", GameConstants.tagColors[chatChannel]);
            } else if (chatChannel == 9) {
                messageList.addLine("你对", GameConstants.tagColors[chatChannel]);
                if (inputSlot != null) {
                    inputSlot.addLine("你对", GameConstants.tagColors[chatChannel]);
                }
                if (voiceSlot != null) {
                    voiceSlot.addLine("你对", GameConstants.tagColors[chatChannel]);
                }
                bigAvatarSlot.addLine("你对", GameConstants.tagColors[chatChannel]);
                TextLabel2 parent = messageList.addLink(entry.label, GameConstants.borderColors[chatChannel]);
                parent.tag = entry;
                parent.listenerArg = 1;
                if (inputSlot != null) {
                    TextLabel2 parentA = inputSlot.addLink(entry.label, GameConstants.borderColors[chatChannel]);
                    parentA.tag = entry;
                    parentA.listenerArg = 1;
                }
                if (voiceSlot != null) {
                    TextLabel2 parentB = voiceSlot.addLink(entry.label, GameConstants.borderColors[chatChannel]);
                    parentB.tag = entry;
                    parentB.listenerArg = 1;
                }
                TextLabel2 parentC = bigAvatarSlot.addLink(entry.label, GameConstants.borderColors[chatChannel]);
                parentC.tag = entry;
                parentC.listenerArg = 1;
                messageList.addLine("说：", GameConstants.tagColors[chatChannel]);
                if (inputSlot != null) {
                    inputSlot.addLine("说：", GameConstants.tagColors[chatChannel]);
                }
                if (voiceSlot != null) {
                    voiceSlot.addLine("说：", GameConstants.tagColors[chatChannel]);
                }
                bigAvatarSlot.addLine("说：", GameConstants.tagColors[chatChannel]);
            } else {
                // A sender id equal to owner.level means the local player, whose name is written
                // as plain text in the shadow color and gets no tappable link. Neither this branch
                // nor its alternative writes voiceSlot.
                if (entry.value == owner.level) {
                    messageList.addLine(entry.label + "：", GameConstants.shadowColors[chatChannel]);
                    if (inputSlot != null) {
                        inputSlot.addLine(entry.label + "：", GameConstants.shadowColors[chatChannel]);
                    }
                    bigAvatarSlot.addLine(entry.label + "：", GameConstants.shadowColors[chatChannel]);
                } else {
                    TextLabel2 parent = messageList.addLink(entry.label, GameConstants.borderColors[chatChannel]);
                    parent.tag = entry;
                    parent.listenerArg = 1;
                    if (inputSlot != null) {
                        TextLabel2 parentA = inputSlot.addLink(entry.label, GameConstants.borderColors[chatChannel]);
                        parentA.tag = entry;
                        parentA.listenerArg = 1;
                    }
                    TextLabel2 parentB = bigAvatarSlot.addLink(entry.label, GameConstants.borderColors[chatChannel]);
                    parentB.tag = entry;
                    parentB.listenerArg = 1;
                    messageList.addLine("：", GameConstants.tagColors[chatChannel]);
                    if (inputSlot != null) {
                        inputSlot.addLine("：", GameConstants.tagColors[chatChannel]);
                    }
                    bigAvatarSlot.addLine("：", GameConstants.tagColors[chatChannel]);
                }
            }
        } else {
            // Channel 0 has no sender block. Byte 48 decides whether the tag is shown at all, and
            // only the values 0 and 1 show it.
            byte skipCount = data[48];
            if (skipCount == 0 || skipCount == 1) {
                messageList.addLine(GameConstants.tagNames[chatChannel], GameConstants.tagColors[chatChannel]);
                if (inputSlot != null) {
                    inputSlot.addLine(GameConstants.tagNames[chatChannel], GameConstants.tagColors[chatChannel]);
                }
                bigAvatarSlot.addLine(GameConstants.tagNames[chatChannel], GameConstants.tagColors[chatChannel]);
            }
        }

        // 消息正文
        messageList.addCountdown(childId, colorAndSkin, posX, posY);
        // Each optional field gets the same body only when it exists.
        if (inputSlot != null) {
            inputSlot.addCountdown(childId, colorAndSkin, posX, posY);
        }
        if (voiceSlot != null) {
            voiceSlot.addCountdown(childId, colorAndSkin, posX, posY);
        }
        // Only the countdown added to barSprites[0] is kept. It is the handle that is queued for
        // voice download at the end.
        Countdown countdown = bigAvatarSlot.addCountdown(childId, colorAndSkin, posX, posY);

        // messageList is finished without the bracketed player-name line. The other fields append
        // "[playerName]" first and then finish, so their layout includes it.
        messageList.finishLayout();
        String name = "[" + GameScene.mapRenderer.playerName + "]";
        if (inputSlot != null) {
            inputSlot.addLine(name, 634639315);
            inputSlot.finishLayout();
        }
        if (voiceSlot != null) {
            voiceSlot.addLine(name, 634639315);
            voiceSlot.finishLayout();
        }
        bigAvatarSlot.addLine(name, 634639315);
        bigAvatarSlot.finishLayout();

        // Capped at 5. The next message then trims the list, and onEvent starts scrolling it.
        if (phase < 5) {
            phase++;
        }

        // 把浮窗和消息列表恢复到初始位置
        screen.baseY = savedY;
        // Every append restores the panel's vertical fields to savedY, the value captured in
        // update. New content therefore lays out from the original spot, however far onEvent had
        // scrolled.
        screen.originY = savedY;
        screen.startY = savedY;
        screen.contentY = savedY;
        screen.itemY = savedY;

        // The list's own position fields are reset to the same baseline, and scrollOffset is
        // zeroed, before setOrigin aligns it with the panel's animated position.
        messageList.lineTop = savedY;
        messageList.contentY = savedY;
        messageList.originY = savedY;
        messageList.startX = savedY;

        messageList.scrollOffset = 0;
        messageList.setOrigin(screen.animX, screen.animY);
        // Docking: if the content is taller than scrollTop, the panel gets height scrollTop and
        // top screenHeight minus scrollTop minus 5, with no overlay margin. For example, with
        // screenHeight 800 and scrollTop 120 the top is 675 and the bottom is 795. Otherwise it
        // gets height topY and is moved only if originY or bottom differs from the
        // overlay-adjusted target. With topY 100 and an overlay of 40 the top is 655 and the
        // bottom is 755.
        short scrollAdjust = 0;
        if (overlay != null && overlay.visible) {
            scrollAdjust = overlay.height2;
        }
        // 内容超出可视高度时按可视高度贴底，否则按初始高度贴底
        if (messageList.contentHeight > messageList.scrollTop) {
            messageList.scrollOffset = 0;
            screen.viewHeight = screen.height2 = messageList.scrollTop;
            screen.moveTo(screen.startX, (short) (Engine.screenHeight - messageList.scrollTop - 5));
            screen.bottom = Engine.screenHeight - 5;
        } else {
            screen.viewHeight = screen.height2 = topY;
            messageList.applyScroll();
            if (screen.originY != savedY - scrollAdjust) {
                screen.moveTo(screen.startX, (short) (Engine.screenHeight - screen.viewHeight - scrollAdjust - 5));
                screen.bottom = Engine.screenHeight - scrollAdjust - 5;
            } else if (screen.bottom != Engine.screenHeight - scrollAdjust - 5) {
                screen.moveTo(screen.startX, (short) (Engine.screenHeight - screen.viewHeight - scrollAdjust - 5));
                screen.bottom = Engine.screenHeight - scrollAdjust - 5;
            }
        }

        // Clears the distance onEvent has scrolled, so scrolling of a full list starts over from
        // zero after each new message.
        scroll = 0;
        screen.refresh();
        // Dirty bars are flushed only while the chat scene is visible.
        if (context.chatScene.visible) {
            context.flushDirty();
        }
        // chatUI and voiceSlot are set together, so voiceSlot is non-null here and the session's
        // field is scrolled back before its voice starts.
        if (chatUI != null) {
            voiceSlot.resetScroll();
            chatUI.startVoice();
        }
        // Voice is queued only when a flag enabled it and input is not locked. appendMessage has
        // no such step.
        if (voiceEnabled && !Engine.inputLocked) {
            VoiceManager.instance.enqueueDownload(countdown);
        }
    }

    /** 重新计算浮窗的高度和位置 */
    public final void updateLayout() {
        // A null screen means update has not loaded the layout yet, so there is nothing to
        // position. Otherwise the docking is the same as at the end of appendPacket: in the
        // overflowing branch, height and position come from scrollTop with no overlay margin.
        if (screen != null) {
            short localHeight2 = 0;
            if (overlay != null && overlay.visible) {
                localHeight2 = overlay.height2;
            }
            if (messageList.contentHeight > messageList.scrollTop) {
                messageList.scrollOffset = 0;
                screen.viewHeight = screen.height2 = messageList.scrollTop;
                screen.moveTo(screen.startX, (short) (Engine.screenHeight - messageList.scrollTop - 5));
                screen.bottom = Engine.screenHeight - 5;
            } else {
                screen.viewHeight = screen.height2 = topY;
                messageList.applyScroll();
                if (screen.originY != savedY - localHeight2) {
                    screen.moveTo(screen.startX, (short) (Engine.screenHeight - screen.viewHeight - localHeight2 - 5));
                    screen.bottom = Engine.screenHeight - localHeight2 - 5;
                } else if (screen.bottom != Engine.screenHeight - localHeight2 - 5) {
                    screen.moveTo(screen.startX, (short) (Engine.screenHeight - screen.viewHeight - localHeight2 - 5));
                    screen.bottom = Engine.screenHeight - localHeight2 - 5;
                }
            }
        }
    }

    /** 从指定位置解析一条由多个正文段组成的聊天消息，写入各聊天面板并显示浮窗 */
    public final void appendMessage(byte[] data, short pos) {
        // As in appendPacket, the time is stamped before the busy check.
        lastTime = System.currentTimeMillis();
        short cursor = pos;
        // Layout from pos: the channel byte, then for positive channels one byte that is skipped,
        // an 18-byte sender name and a 4-byte id. Channel 0 instead has a skipped byte followed by
        // a tag flag byte. Body segments follow either header.
        byte chatChannel = data[cursor++];
        byte channel = chatChannel;
        if (chatChannel == 8 || chatChannel == 9) {
            channel = 1;
        }
        if (channel < 0 || channel >= ChatScene.busy.length || ChatScene.busy[channel]) {
            return;
        }

        TextField inputSlot = null;
        TextField voiceSlot = null;
        TextField bigAvatarSlot = context.barSprites[0];
        ChatPanel chatUI = null;
        // The sender and id are read here, ahead of cursor, only to find the session. They are
        // read again and the cursor is advanced in the header branch below.
        if (chatChannel == 8 || chatChannel == 9) {
            inputSlot = context.barSprites[1];
            context.advanceCooldown((byte) 1);
            String sender = GameConnection.readUnicodeString(data, cursor + 1);
            chatUI = ChatPanel.getOrCreateSession(GameConnection.readInt(data, cursor + 1 + 18), sender);
            if (chatUI != null) {
                voiceSlot = chatUI.inputField;
                chatUI.activate();
            }
        } else {
            if (chatChannel != 0) {
                inputSlot = context.barSprites[chatChannel];
                if (chatChannel == 1) {
                    String sender = GameConnection.readUnicodeString(data, cursor + 1);
                    chatUI = ChatPanel.getOrCreateSession(GameConnection.readInt(data, cursor + 1 + 18), sender);
                    if (chatUI != null) {
                        voiceSlot = chatUI.inputField;
                        chatUI.activate();
                    }
                }
            }
            context.advanceCooldown(chatChannel);
        }
        short skipCount;

        // Same trimming as appendPacket: items are released from the head until a type-3 item is
        // found and unlinked.
        if (phase == 5) {
            // 浮窗已满：从头部移除条目，直到遇到类型为3的条目
            Element2 item = messageList.itemHead;
            while (item != null) {
                if (item.type == 3) {
                    messageList.itemHead = (Element2) item.prev;
                    messageList.itemHead.next = null;
                    break;
                }
                item.release();
                item = (Element2) item.prev;
            }
        }

        // Example: with pos 10, the channel is at 10, the name at 12 to 29 and the id at 30 to 33,
        // and segment parsing starts at 34.
        if (chatChannel > 0) {
            NamedEntry entry = new NamedEntry();
            entry.label = GameConnection.readUnicodeString(data, cursor + 1);
            // 发送者名字占固定的18字节
            cursor = (short) (cursor + 1 + 18);
            // The id read here decides whether the name is shown as a link, and it is the value
            // pool.bind receives on a tap.
            entry.value = GameConnection.readInt(data, cursor);
            cursor = (short) (cursor + 4);
            messageList.addLine(GameConstants.tagNames[chatChannel], GameConstants.tagColors[chatChannel]);
            bigAvatarSlot.addLine(GameConstants.tagNames[chatChannel], GameConstants.tagColors[chatChannel]);
            if (inputSlot != null) {
                inputSlot.addLine(GameConstants.tagNames[chatChannel], GameConstants.tagColors[chatChannel]);
            }
            if (voiceSlot != null) {
                voiceSlot.addLine(GameConstants.tagNames[chatChannel], GameConstants.tagColors[chatChannel]);
            }
            if (chatChannel == 1) {
                TextLabel2 parent = messageList.addLink(entry.label, GameConstants.borderColors[chatChannel]);
                parent.tag = entry;
                parent.listenerArg = 1;
                if (inputSlot != null) {
                    TextLabel2 parentA = inputSlot.addLink(entry.label, GameConstants.borderColors[chatChannel]);
                    parentA.tag = entry;
                    parentA.listenerArg = 1;
                }
                if (voiceSlot != null) {
                    TextLabel2 parentB = voiceSlot.addLink(entry.label, GameConstants.borderColors[chatChannel]);
                    parentB.tag = entry;
                    parentB.listenerArg = 1;
                }
                TextLabel2 parentC = bigAvatarSlot.addLink(entry.label, GameConstants.borderColors[chatChannel]);
                parentC.tag = entry;
                parentC.listenerArg = 1;
                messageList.addLine("对你说：", GameConstants.tagColors[chatChannel]);
                if (inputSlot != null) {
                    inputSlot.addLine("对你说：", GameConstants.tagColors[chatChannel]);
                }
                if (voiceSlot != null) {
                    voiceSlot.addLine("对你说：", GameConstants.tagColors[chatChannel]);
                }
                bigAvatarSlot.addLine("对你说：", GameConstants.tagColors[chatChannel]);
            } else if (chatChannel == 9) {
                messageList.addLine("你对", GameConstants.tagColors[chatChannel]);
                if (inputSlot != null) {
                    inputSlot.addLine("你对", GameConstants.tagColors[chatChannel]);
                }
                if (voiceSlot != null) {
                    voiceSlot.addLine("你对", GameConstants.tagColors[chatChannel]);
                }
                bigAvatarSlot.addLine("你对", GameConstants.tagColors[chatChannel]);
                TextLabel2 parent = messageList.addLink(entry.label, GameConstants.borderColors[chatChannel]);
                parent.tag = entry;
                parent.listenerArg = 1;
                if (inputSlot != null) {
                    TextLabel2 parentA = inputSlot.addLink(entry.label, GameConstants.borderColors[chatChannel]);
                    parentA.tag = entry;
                    parentA.listenerArg = 1;
                }
                if (voiceSlot != null) {
                    TextLabel2 parentB = voiceSlot.addLink(entry.label, GameConstants.borderColors[chatChannel]);
                    parentB.tag = entry;
                    parentB.listenerArg = 1;
                }
                TextLabel2 parentC = bigAvatarSlot.addLink(entry.label, GameConstants.borderColors[chatChannel]);
                parentC.tag = entry;
                parentC.listenerArg = 1;
                messageList.addLine("说：", GameConstants.tagColors[chatChannel]);
                if (inputSlot != null) {
                    inputSlot.addLine("说：", GameConstants.tagColors[chatChannel]);
                }
                if (voiceSlot != null) {
                    voiceSlot.addLine("说：", GameConstants.tagColors[chatChannel]);
                }
                bigAvatarSlot.addLine("说：", GameConstants.tagColors[chatChannel]);
            } else {
                if (entry.value == owner.level) {
                    messageList.addLine(entry.label + "：", GameConstants.shadowColors[chatChannel]);
                    if (inputSlot != null) {
                        inputSlot.addLine(entry.label + "：", GameConstants.shadowColors[chatChannel]);
                    }
                    bigAvatarSlot.addLine(entry.label + "：", GameConstants.shadowColors[chatChannel]);
                } else {
                    TextLabel2 parent = messageList.addLink(entry.label, GameConstants.borderColors[chatChannel]);
                    parent.tag = entry;
                    parent.listenerArg = 1;
                    if (inputSlot != null) {
                        TextLabel2 parentA = inputSlot.addLink(entry.label, GameConstants.borderColors[chatChannel]);
                        parentA.tag = entry;
                        parentA.listenerArg = 1;
                    }
                    TextLabel2 parentB = bigAvatarSlot.addLink(entry.label, GameConstants.borderColors[chatChannel]);
                    parentB.tag = entry;
                    parentB.listenerArg = 1;
                    messageList.addLine("：", GameConstants.tagColors[chatChannel]);
                    if (inputSlot != null) {
                        inputSlot.addLine("：", GameConstants.tagColors[chatChannel]);
                    }
                    bigAvatarSlot.addLine("：", GameConstants.tagColors[chatChannel]);
                }
            }
        } else {
            // The flag is read one byte past the cursor and the cursor then skips both bytes. With
            // pos 10, the flag is at 12 and segments start at 13.
            skipCount = data[cursor + 1];
            cursor = (short) (cursor + 2);
            if (skipCount == 0 || skipCount == 1) {
                messageList.addLine(GameConstants.tagNames[chatChannel], GameConstants.tagColors[chatChannel]);
                if (inputSlot != null) {
                    inputSlot.addLine(GameConstants.tagNames[chatChannel], GameConstants.tagColors[chatChannel]);
                }
                bigAvatarSlot.addLine(GameConstants.tagNames[chatChannel], GameConstants.tagColors[chatChannel]);
            }
        }

        // 正文段：每段以类型字节开头，段头共2字节
        while (cursor < data.length) {
            // Each segment begins with a type byte inside a 2-byte header. Types -1, 0 and any
            // unknown value end the loop by jumping the cursor to the end.
            switch (data[cursor]) {
                case -1: {
                    cursor = (short) data.length;
                    break;
                }
                case 0:
                default: {
                    cursor = (short) data.length;
                    break;
                }
                case 1: {
                    cursor = (short) (cursor + 2);
                    // The cursor advances by 2 bytes per character plus 2. For example, "hi"
                    // consumes 6 bytes.
                    String text = GameConnection.readUnicodeString(data, cursor);
                    cursor = (short) (cursor + (text.length() * 2 + 2));
                    addRichText(chatChannel, text, messageList, inputSlot, bigAvatarSlot, voiceSlot);
                    break;
                }
                case 2: {
                    // Coordinate segment: a short that is read and discarded, int x, int y, short
                    // speed, byte direction, byte colorIndex, then the display name.
                    cursor = (short) (cursor + 2);
                    Coord coord = new Coord();
                    GameConnection.readShort(data, cursor);
                    cursor = (short) (cursor + 2);
                    coord.x = GameConnection.readInt(data, cursor);
                    cursor = (short) (cursor + 4);
                    coord.y = GameConnection.readInt(data, cursor);
                    cursor = (short) (cursor + 4);
                    coord.speed = GameConnection.readShort(data, cursor);
                    cursor = (short) (cursor + 2);
                    coord.direction = data[cursor++];
                    byte colorIndex = data[cursor++];
                    String name = GameConnection.readUnicodeString(data, cursor);
                    cursor = (short) (cursor + (name.length() * 2 + 2));
                    // If 2 bytes or fewer remain after the name, parsing stops. A trailing header
                    // with no payload is therefore never read as a segment.
                    if (data.length - cursor <= 2) {
                        cursor = (short) data.length;
                    }
                    // Coordinate links use listenerArg 2, so a tap sends the coordinate through
                    // sendRequest.
                    TextLabel2 label = messageList.addLink(name, GameConstants.colorPalette[colorIndex]);
                    label.tag = coord;
                    label.listenerArg = 2;
                    if (inputSlot != null) {
                        TextLabel2 label2 = inputSlot.addLink(name, GameConstants.colorPalette[colorIndex]);
                        label2.tag = coord;
                        label2.listenerArg = 2;
                    }
                    if (voiceSlot != null) {
                        TextLabel2 label3 = voiceSlot.addLink(name, GameConstants.colorPalette[colorIndex]);
                        label3.tag = coord;
                        label3.listenerArg = 2;
                    }
                    TextLabel2 label4 = bigAvatarSlot.addLink(name, GameConstants.colorPalette[colorIndex]);
                    label4.tag = coord;
                    label4.listenerArg = 2;
                    break;
                }
                case 3: {
                    cursor = (short) (cursor + 2);
                    // Player-name segment: a string plus a 4-byte id, linked with listenerArg 1 in
                    // borderColors[3], just like the sender link in the header.
                    NamedEntry entry = new NamedEntry();
                    entry.label = GameConnection.readUnicodeString(data, cursor);
                    cursor = (short) (cursor + (entry.label.length() * 2 + 2));
                    entry.value = GameConnection.readInt(data, cursor);
                    cursor = (short) (cursor + 4);
                    TextLabel2 label = messageList.addLink(entry.label, GameConstants.borderColors[3]);
                    label.tag = entry;
                    label.listenerArg = 1;
                    if (inputSlot != null) {
                        TextLabel2 label2 = inputSlot.addLink(entry.label, GameConstants.borderColors[3]);
                        label2.tag = entry;
                        label2.listenerArg = 1;
                    }
                    if (voiceSlot != null) {
                        TextLabel2 label3 = voiceSlot.addLink(entry.label, GameConstants.borderColors[3]);
                        label3.tag = entry;
                        label3.listenerArg = 1;
                    }
                    TextLabel2 label4 = bigAvatarSlot.addLink(entry.label, GameConstants.borderColors[3]);
                    label4.tag = entry;
                    label4.listenerArg = 1;
                    break;
                }
                case 4: {
                    cursor = (short) (cursor + 2);
                    // Text-link segment: the visible text, short id, short target, byte type and a
                    // short payload length. Together these form the packet sent on a tap with
                    // listenerArg 3.
                    LinkData link = new LinkData();
                    String linkText = GameConnection.readUnicodeString(data, cursor);
                    cursor = (short) (cursor + (linkText.length() * 2 + 2));
                    link.id = GameConnection.readShort(data, cursor);
                    cursor = (short) (cursor + 2);
                    link.target = GameConnection.readShort(data, cursor);
                    cursor = (short) (cursor + 2);
                    link.type = data[cursor];
                    cursor++;
                    short dataLen = GameConnection.readShort(data, cursor);
                    cursor = (short) (cursor + 2);
                    // A length of 0 or less leaves the payload null and copies nothing. A positive
                    // length copies that many bytes and skips past them.
                    if (dataLen > 0) {
                        link.data = new byte[dataLen];
                        System.arraycopy(data, cursor, link.data, 0, dataLen);
                        cursor = (short) (cursor + dataLen);
                    } else {
                        link.data = null;
                    }
                    TextLabel2 label = messageList.addLink(linkText, GameConstants.colorPalette[3]);
                    label.tag = link;
                    label.listenerArg = 3;
                    if (inputSlot != null) {
                        TextLabel2 label2 = inputSlot.addLink(linkText, GameConstants.colorPalette[3]);
                        label2.tag = link;
                        label2.listenerArg = 3;
                    }
                    if (voiceSlot != null) {
                        TextLabel2 label3 = voiceSlot.addLink(linkText, GameConstants.colorPalette[3]);
                        label3.tag = link;
                        label3.listenerArg = 3;
                    }
                    TextLabel2 label4 = bigAvatarSlot.addLink(linkText, GameConstants.colorPalette[3]);
                    label4.tag = link;
                    label4.listenerArg = 3;
                    break;
                }
                case 5: {
                    // Icon segment: width short, height byte, stride short, hasLink short, then a
                    // linkFlag byte. A positive linkFlag is followed by a link in the same form as
                    // a text link but without the text.
                    cursor = (short) (cursor + 2);
                    short width = GameConnection.readShort(data, cursor);
                    cursor = (short) (cursor + 2);
                    byte height = data[cursor];
                    cursor++;
                    short stride = GameConnection.readShort(data, cursor);
                    cursor = (short) (cursor + 2);
                    short hasLink = GameConnection.readShort(data, cursor);
                    cursor = (short) (cursor + 2);
                    byte linkFlag = data[cursor];
                    cursor++;
                    LinkData link = null;
                    if (linkFlag > 0) {
                        link = new LinkData();
                        link.id = GameConnection.readShort(data, cursor);
                        cursor = (short) (cursor + 2);
                        link.target = GameConnection.readShort(data, cursor);
                        cursor = (short) (cursor + 2);
                        link.type = data[cursor];
                        cursor++;
                        short dataLen = GameConnection.readShort(data, cursor);
                        cursor = (short) (cursor + 2);
                        if (dataLen > 0) {
                            link.data = new byte[dataLen];
                            System.arraycopy(data, cursor, link.data, 0, dataLen);
                            cursor = (short) (cursor + dataLen);
                        } else {
                            link.data = null;
                        }
                    }
                    // The icon is added whatever the flag says; only a positive linkFlag gives it
                    // a tag and listenerArg 4, which makes a tap send the link.
                    ObstacleSprite imgA = messageList.addIcon(width, height, stride, hasLink);
                    if (linkFlag > 0) {
                        imgA.tag = link;
                        imgA.listenerArg = 4;
                    }
                    if (inputSlot != null) {
                        ObstacleSprite img2 = inputSlot.addIcon(width, height, stride, hasLink);
                        if (linkFlag > 0) {
                            img2.tag = link;
                            img2.listenerArg = 4;
                        }
                    }
                    if (voiceSlot != null) {
                        ObstacleSprite img3 = voiceSlot.addIcon(width, height, stride, hasLink);
                        if (linkFlag > 0) {
                            img3.tag = link;
                            img3.listenerArg = 4;
                        }
                    }
                    ObstacleSprite img4 = bigAvatarSlot.addIcon(width, height, stride, hasLink);
                    if (linkFlag > 0) {
                        img4.tag = link;
                        img4.listenerArg = 4;
                    }
                    break;
                }
            }
        }

        // Same finishing as appendPacket: messageList is finished as is, and the other fields get
        // the bracketed player name first.
        messageList.finishLayout();
        String tag = "[" + GameScene.mapRenderer.playerName + "]";
        if (inputSlot != null) {
            inputSlot.addLine(tag, 634639315);
            inputSlot.finishLayout();
        }
        if (voiceSlot != null) {
            voiceSlot.addLine(tag, 634639315);
            voiceSlot.finishLayout();
        }
        bigAvatarSlot.addLine(tag, 634639315);
        bigAvatarSlot.finishLayout();

        if (phase < 5) {
            phase++;
        }

        screen.baseY = savedY;
        screen.originY = savedY;
        screen.startY = savedY;
        screen.contentY = savedY;
        screen.itemY = savedY;

        messageList.lineTop = savedY;
        messageList.contentY = savedY;
        messageList.originY = savedY;
        messageList.startX = savedY;

        messageList.scrollOffset = 0;
        messageList.setOrigin(screen.animX, screen.animY);
        short scrollAdjust = 0;
        if (overlay != null && overlay.visible) {
            scrollAdjust = overlay.height2;
        }
        // Unlike appendPacket and updateLayout, the overflowing branch here also subtracts the
        // overlay height from the top and from the bottom.
        if (messageList.contentHeight > messageList.scrollTop) {
            messageList.scrollOffset = 0;
            screen.viewHeight = screen.height2 = messageList.scrollTop;
            screen.moveTo(screen.startX, (short) (Engine.screenHeight - messageList.scrollTop - scrollAdjust - 5));
            screen.bottom = Engine.screenHeight - scrollAdjust - 5;
        } else {
            screen.viewHeight = screen.height2 = topY;
            messageList.applyScroll();
            if (screen.originY != savedY - scrollAdjust) {
                screen.moveTo(screen.startX, (short) (Engine.screenHeight - screen.viewHeight - scrollAdjust - 5));
                screen.bottom = Engine.screenHeight - scrollAdjust - 5;
            } else if (screen.bottom != Engine.screenHeight - scrollAdjust - 5) {
                screen.moveTo(screen.startX, (short) (Engine.screenHeight - screen.viewHeight - scrollAdjust - 5));
                screen.bottom = Engine.screenHeight - scrollAdjust - 5;
            }
        }

        scroll = 0;
        screen.refresh();
        if (context.chatScene.visible) {
            context.flushDirty();
        }
        if (chatUI != null) {
            voiceSlot.resetScroll();
            chatUI.startVoice();
        }
    }

    /** 点击坐标链接时发送坐标请求 */
    public static final void sendRequest(Coord coord) {
        // The body is 13 bytes: x at 0, y at 4, speed at 8 and direction at 10, with bytes 11 and
        // 12 left at zero.
        byte[] data = new byte[13];
        GameConnection.writeInt(coord.x, data, 0);
        GameConnection.writeInt(coord.y, data, 4);
        GameConnection.writeShort(coord.speed, data, 8);
        data[10] = coord.direction;
        GameScene.packetSender.sendPacketWithBody((short) 0, (short) 26, (byte) 1, data);
    }

    /** 把文本写入各面板，"#"后跟两位数字的部分显示为表情 */
    private static void addRichText(byte chatChannel, String text,
                                     TextField messageList, TextField inputSlot, TextField bigAvatarSlot, TextField voiceSlot) {
        // Splits the text at every "#" followed by two digits. Plain runs are added as lines in
        // the channel tag color and each code becomes an emote icon. For example, "hi#05x" yields
        // "hi", emote 5 and "x".
        char[] chars = text.toCharArray();
        int start = 0;
        for (int i = 0; i < chars.length; i++) {
            // Checking i against length minus 2 first ensures that both following characters exist
            // before they are read.
            if (chars[i] != '#' || i >= chars.length - 2
                    || chars[i + 1] < '0' || chars[i + 1] > '9'
                    || chars[i + 2] < '0' || chars[i + 2] > '9') {
                continue;
            }
            // The plain text between the end of the previous code and this "#" is flushed before
            // the icon, so the order is kept.
            if (i > 0) {
                String segment = text.substring(start, i);
                messageList.addLine(segment, GameConstants.tagColors[chatChannel]);
                if (inputSlot != null) {
                    inputSlot.addLine(segment, GameConstants.tagColors[chatChannel]);
                }
                if (voiceSlot != null) {
                    voiceSlot.addLine(segment, GameConstants.tagColors[chatChannel]);
                }
                bigAvatarSlot.addLine(segment, GameConstants.tagColors[chatChannel]);
            }
            // Two digit characters give a value from 0 to 99. For example, '4' and '2' give 42.
            short iconId = (short) ((chars[i + 1] - '0') * 10 + (chars[i + 2] - '0'));
            // An id beyond the sheet's tile count is not drawn as an icon; the three characters
            // are shown literally instead.
            if (Engine.emoteSheet.tileIds.length > iconId) {
                ObstacleSprite imgM = messageList.addIcon(
                    (short) 0, (byte) iconId,
                    Engine.emoteSheet.offsetX, Engine.emoteSheet.offsetY);
                imgM.animation = Engine.emoteSheet;
                if (inputSlot != null) {
                    ObstacleSprite imgA = inputSlot.addIcon(
                        (short) 0, (byte) iconId,
                        Engine.emoteSheet.offsetX, Engine.emoteSheet.offsetY);
                    imgA.animation = Engine.emoteSheet;
                }
                if (voiceSlot != null) {
                    ObstacleSprite imgB = voiceSlot.addIcon(
                        (short) 0, (byte) iconId,
                        Engine.emoteSheet.offsetX, Engine.emoteSheet.offsetY);
                    imgB.animation = Engine.emoteSheet;
                }
                ObstacleSprite imgC = bigAvatarSlot.addIcon(
                    (short) 0, (byte) iconId,
                    Engine.emoteSheet.offsetX, Engine.emoteSheet.offsetY);
                imgC.animation = Engine.emoteSheet;
            } else {
                String fallback = text.substring(i, i + 3);
                messageList.addLine(fallback, GameConstants.tagColors[chatChannel]);
                if (inputSlot != null) {
                    inputSlot.addLine(fallback, GameConstants.tagColors[chatChannel]);
                }
                if (voiceSlot != null) {
                    voiceSlot.addLine(fallback, GameConstants.tagColors[chatChannel]);
                }
                bigAvatarSlot.addLine(fallback, GameConstants.tagColors[chatChannel]);
            }
            // Together with the loop's own increment, this lands i just past the two digits, and
            // start marks where the next plain run begins.
            i += 2;
            start = i + 1;
        }
        // Any text after the last code, or the whole string if it held no code, is added here.
        if (start < text.length()) {
            String rest = text.substring(start, text.length());
            messageList.addLine(rest, GameConstants.tagColors[chatChannel]);
            if (inputSlot != null) {
                inputSlot.addLine(rest, GameConstants.tagColors[chatChannel]);
            }
            if (voiceSlot != null) {
                voiceSlot.addLine(rest, GameConstants.tagColors[chatChannel]);
            }
            bigAvatarSlot.addLine(rest, GameConstants.tagColors[chatChannel]);
        }
    }

    /** 定时回调：无新消息超时后隐藏浮窗，否则在浮窗已满时向上滚动条目 */
    @Override
    protected final void onEvent(int lastTime, int duration, int direction, int count, Object ability) {
        // Only direction -7 is handled; every other value does nothing.
        switch (direction) {
            case -7: {
                // Once DISMISS_TIMEOUT (4000 ms) has passed since the last message, the panel is
                // hidden.
                if (System.currentTimeMillis() - this.lastTime >= DISMISS_TIMEOUT) {
                    hide();
                } else if (phase == 5 && scroll <= Engine.shakeLimit) {
                    // When the list is full, every item is shifted up by shakeStep while scroll
                    // stays at or below shakeLimit. If shakeStep were 2 and shakeLimit 10, six
                    // shifts would occur before scroll reached 12 and stopped them.
                    Element2 item = messageList.itemHead;
                    scroll += Engine.shakeStep;
                    while (item != null) {
                        item.contentY -= Engine.shakeStep;
                        item.startX -= Engine.shakeStep;
                        item = (Element2) item.prev;
                    }
                }
                break;
            }
        }
    }

    /** 隐藏浮窗并清空消息（超时或打开主菜单时） */
    public final void hide() {
        // A null screen means the layout was never loaded, so there is nothing to hide.
        if (screen == null) {
            return;
        }
        // The timer is cancelled first so that no onEvent tick runs against a list that is being
        // cleared. update schedules a new one when the panel is shown again.
        TaskScheduler.cancel(timer);
        stage.removeSprite(screen);
        messageList.clearEntries();
        Element2.setActiveRecursive(screen, false);
        timer = null;
        // Resetting phase makes the next messages count up from empty, so trimming and scrolling
        // stay off until five more arrive.
        phase = 0;
    }

    @Override
    public final byte checkHit(int lastTime, int duration, byte direction) {
        return 0;
    }

    @Override
    public final int getLength(int a) {
        return 0;
    }

    /** 首次调用时加载浮窗布局并开始计时，之后重新显示浮窗或将其移到前面 */
    @Override
    protected final byte update() {
        // Locking on this keeps two callers from both seeing a null screen and parsing the layout
        // twice.
        synchronized (this) {
            if (screen == null) {
                owner = GameScene.mapRenderer;
                // On the first call, the layout is loaded and parsed with this object as its
                // callback, so taps and events on its sprites come back to the methods below.
                byte[] data = Engine.loadSceneData(
                    119, (byte) 9, new ActorNode());
                screen = Engine.sceneLoader.parseSprite(
                    data, 0, (BattleCallback) this);
                messageList = (TextField) screen.getChild(1);
                // savedY and topY are captured after this call, so they hold the values it leaves.
                // Every append later restores the panel to them.
                screen.onEvent(0, 0, -5, 0, null);
                savedY = screen.contentY;
                topY = screen.viewHeight;
                messageList.scrollTop = 0;
                stage.activateSprite(screen, false);
                // The panel starts with zero height and is given its real size by the first
                // append.
                screen.height2 = 0;
                screen.viewHeight = 0;
                // The chat scene is created if it is missing, because each append reads
                // context.chatScene.visible.
                if (context.chatScene == null) {
                    context.initScene();
                }
                screen.baseX = screen.startX;
                screen.baseY = screen.startY;
                lastTime = System.currentTimeMillis();
                // The list and this object are put on ticker1 with periods 100 and 200; the handle
                // for this object is kept in timer.
                messageList.effectId = 100;
                messageList.effectHandle = GameScene.ticker1
                    .schedule(messageList, 100);
                timer = GameScene.ticker1.schedule(this, 200);
            } else {
                // On later calls, a visible panel is only moved within the stage list. A hidden
                // one is reactivated with zero height and gets a new timer, since hide cancelled
                // the old one.
                lastTime = System.currentTimeMillis();
                if (screen.visible) {
                    stage.moveSpriteToList(screen);
                } else {
                    screen.viewHeight = 0;
                    Element2.setActiveRecursive(screen, true);
                    stage.activateSprite(screen, false);
                    timer = GameScene.ticker1.schedule(this, 200);
                }
            }
        }
        return 0;
    }

    @Override
    protected final void reset() {}

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int direction) {
        return false;
    }

    @Override
    public final void release() {}

    @Override
    public final int getStatValue(Element2 sprite, short direction) {
        // A tap on an element with no tag is passed to handleTouchAt(126). Otherwise the cases
        // match the listenerArg values set above: 1 for a name, 2 for a coordinate, 3 for a text
        // link and 4 for an icon link.
        if (sprite.tag == null) {
            Engine.sceneLoader.handleTouchAt(126);
            return 0;
        }
        switch (direction) {
            case 1: {
                // Tapping your own name does nothing; any other name opens the shared action menu
                // for that entry.
                if (((NamedEntry) sprite.tag).value == owner.level) {
                    break;
                }
                ChatScene.pool.bind((NamedEntry) sprite.tag, null);
                break;
            }
            case 3: {
                // Text links and icon links share one 1-second limit, and lastLinkTime changes
                // only when a send happens. A send at 5000 blocks a tap at 5600 and allows one at
                // 6000.
                if (System.currentTimeMillis() - lastLinkTime < 1000L) {
                    Player.showMessage("链接点击太频繁", 0);
                    break;
                }
                lastLinkTime = System.currentTimeMillis();
                LinkData link = (LinkData) sprite.tag;
                GameScene.packetSender.sendPacketWithBody(
                    link.id, link.target, link.type, link.data);
                break;
            }
            case 4: {
                if (System.currentTimeMillis() - lastLinkTime < 1000L) {
                    Player.showMessage("链接点击太频繁", 0);
                    break;
                }
                lastLinkTime = System.currentTimeMillis();
                LinkData link = (LinkData) sprite.tag;
                GameScene.packetSender.sendPacketWithBody(
                    link.id, link.target, link.type, link.data);
                break;
            }
            // Coordinate taps skip the limit and send the request right away.
            case 2: {
                sendRequest((Coord) sprite.tag);
                break;
            }
        }
        return 0;
    }

    @Override
    public final int getTeamId(Element2 sprite) {
        // Passes Integer.MAX_VALUE to handleTouchAt and returns 0.
        Engine.sceneLoader.handleTouchAt(Integer.MAX_VALUE);
        return 0;
    }

    /**
     * The remaining callback hooks ignore their arguments and return constants.
     */
    @Override
    public final int getHitChance(
        Element2 sprite, short code) { return 1; }
    @Override
    public final int getDamageRange(
        Element2 sprite, short code, int x, int y) { return 1; }
    @Override
    public final int getDefense(
        Element2 sprite, short code) { return 1; }
    @Override
    public final int getSpeed(
        Element2 sprite, short code) { return 0; }
    @Override
    public final int getSlotValue(
        Panel panel, short code) { return 0; }
    @Override
    public final int getCritChance(
        Element2 sprite, short code) { return 0; }
}
