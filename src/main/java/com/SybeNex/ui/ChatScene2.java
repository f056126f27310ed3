/*
 * Runs the chat window with eight channel tabs. On first use, update builds the window from a
 * layout packet; after that it either brings the window forward or, if hidden, flushes changed
 * message rows and shows it. Taps reach getStatValue, which closes the window, opens text input,
 * launches the emote and item pickers, sends typed text or follows links in messages. getSpeed
 * starts and stops voice recording while the talk button is held. advanceCooldown and flushDirty
 * share per-channel counters and dirty flags that track message rows between shows.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.SybeNex.downjoy.MainActivity;

public final class ChatScene2 extends Element implements BattleCallback
{
    ScrollMenu chatScene;
    /**
     * Per-tab widgets: barSprites are the message rows (child 1), textFields the input fields
     * (child 2, set only for tabs 2-7), and iconSprites child 5 for tabs 1-7.
     */
    TextField[] barSprites;
    TextField[] textFields;
    /** The panel whose talk button is held (this window or a private chat): it makes way while the voice is recorded. */
    public static Panel lobbyScene;
    /**
     * Lines counted per channel, capped at GameConstants.defaultCounts. activeFlags marks channels
     * whose row changed since the last flush.
     */
    short[] cooldowns;
    byte[] activeFlags;
    ListCell[] iconSprites;
    /**
     * Time of the last accepted link tap, used for the one-second throttle.
     */
    long lastClickTime;
    GameScene sceneManager = Engine.sceneLoader;
    /**
     * The talk button being held; non-null only while recording.
     */
    FrameSprite talkButton;

    public ChatScene2()
    {
        this.textFields = new TextField[8];
        this.barSprites = new TextField[8];
        this.iconSprites = new ListCell[8];
        this.cooldowns = new short[8];
        this.activeFlags = new byte[8];
    }

    protected final void onEvent(int offset, int arg, int requestId, int extra, Object data)
    {
    }

    public final byte checkHit(int x, int y, byte mode)
    {
        return 1;
    }

    public final int getLength(int errorCode)
    {
        return 1;
    }

    /**
     * Releases items from the head back along prev until the first item of type 3. That item
     * becomes the head with its next link cut, and lineCount returns to 0.
     */
    private static void clearRow(TextField row)
    {
        for (Element2 v = row.itemHead; v != null; v = (Element2)v.prev)
        {
            if (v.type == 3)
            {
                row.itemHead = (Element2)v.prev;
                row.itemHead.next = null;
                break;
            }
            v.release();
        }
        row.lineCount = 0;
    }

    /**
     * Counts a new line for channel 0 and, if different, for the given channel too, marking each
     * dirty. Once a counter equals its limit it stops rising, and each further call clears that
     * row instead.
     */
    public final void advanceCooldown(byte channel)
    {
        if (cooldowns[0] == GameConstants.defaultCounts[0])
            clearRow(barSprites[0]);
        else
            cooldowns[0]++;
        activeFlags[0] = 1;
        if (channel != 0)
        {
            if (cooldowns[channel] == GameConstants.defaultCounts[channel])
                clearRow(barSprites[channel]);
            else
                cooldowns[channel]++;
            activeFlags[channel] = 1;
        }
    }

    /**
     * Flushes only the dirty rows and clears their flags, then refreshes the current page once.
     */
    public final void flushDirty()
    {
        for (int i = 0; ; i++)
        {
            if (i >= 8)
            {
                chatScene.currentItem.refresh();
                return;
            }
            if (activeFlags[i] == 1)
            {
                activeFlags[i] = 0;
                barSprites[i].flush();
            }
        }
    }

    /**
     * Builds only once. The window starts inactive; every tab's row gets its colours, tabs 2-7 get
     * an input field, and tabs 1-7 get an icon.
     */
    protected final void initScene()
    {
        int i;
        if (chatScene == null)
        {
            byte[] scenedata = Engine.newPacket(116, (byte)9, new ActorNode());
            chatScene = ((ScrollMenu)Engine.sceneLoader.parseSprite(scenedata, 0, this));
            chatScene.onEvent(0, 0, -5, 0, null);
            Element2.setActiveRecursive(this.chatScene, false);
            for (i = 0;; i++)
            {
                if (i >= 8)
                {
                    for (i = 2; i < 8; i++)
                    {
                        this.textFields[i] = ((TextField)this.chatScene.items[i].findChild(2));
                        this.textFields[i].strokeColor = -1342177536;
                        this.textFields[i].textColor = GameConstants.tagColors[i];
                        this.textFields[i].backgroundColor = GameConstants.alphaColors[i];
                    }
                    break;
                }
                this.barSprites[i] = ((TextField)chatScene.items[i].findChild(1));
                this.barSprites[i].backgroundColor = GameConstants.alphaColors[i];
                this.barSprites[i].strokeColor = -7351049;
                this.barSprites[i].effectId = 100;
            }
            for (i = 1; ; i++)
            {
                if (i >= 8)
                    return;
                iconSprites[i] = ((ListCell)chatScene.items[i].findChild(5));
                iconSprites[i].textColor = -638422;
            }
        }
    }

    /**
     * Synchronized on this so the lazy build cannot run twice at once. A visible window is moved
     * in the sprite list; a hidden one has its dirty rows flushed before it is shown.
     */
    protected final byte update()
    {
        synchronized (this)
        {
            if (chatScene == null)
            {
                initScene();
            }
            if (chatScene.visible)
            {
                sceneManager.moveSpriteToList(chatScene);
            }
            else
            {
                flushDirty();
                Element2.setActiveRecursive(chatScene, true);
                sceneManager.show(chatScene, true);
            }
        }
        return 1;
    }

    protected final void reset()
    {
    }

    public final boolean draw(Canvas canvas, Paint paint, int layer)
    {
        return false;
    }

    public final void release()
    {
    }

    /**
     * Returns 0 for close (event 50) and for a tap on a link to the current level, and 1
     * otherwise. Cases 20 to 22 use the selected tab's input field, so that tab must be one of
     * 2-7, where initScene set a field.
     */
    public final int getStatValue(Element2 targetNode, short eventType)
    {
        int i;
        if (eventType == 50)
        {
            sceneManager.removeSprite(this.chatScene);
            Element2.setActiveRecursive(this.chatScene, false);
            i = 0;
        }
        else
        {
            switch (eventType)
            {
            case 2:
            	if (targetNode.type == -58) {
            		TextField field = (TextField)targetNode;
            		MainActivity.instance.showInputBox(field, field.caption, field.inputType);
            		return 1;
            	}
            	break;
            case 6:
            	ChatScene.busy[this.chatScene.selectedIndex] = ((ListCell)targetNode).flipped;
            	break;
            case 20:
            	// The emote picker appends its chosen code to this tab's input field.
            	new NameGenerateScene(this.textFields[this.chatScene.selectedIndex]).update();
                flashButton((AnimSprite)targetNode);
                return 1;
            case 21:
            	new ItemLoadScene(this.textFields[this.chatScene.selectedIndex]).update();
                flashButton((AnimSprite)targetNode);
                return 1;
            case 22:
            	// Blank or whitespace-only text is dropped; sent text clears the field.
            	String message = this.textFields[this.chatScene.selectedIndex].caption.trim();
                if (message.length() == 0) 
                    return 1;
                GameScene.packetSender.sendChatMessage(this.chatScene.selectedIndex, GameScene.mapRenderer.level, message);
                this.textFields[this.chatScene.selectedIndex].setText("", true);
                return 1;
            case 23:
            	Engine.cursor.setText("长按开始讲话");
                return 1;
            default:
            	break;
            }
            switch (targetNode.type)
            {
            case 1:
            case 2:
            	// Nodes of type 1 or 2 are links in messages, and their tag carries the link's
            	// data.
            	switch (eventType) {
                case 1:
                	if (((NamedEntry)targetNode.tag).value == GameScene.mapRenderer.level)
                        return 0;
                	ChatScene.pool.bind((NamedEntry)targetNode.tag, null);
                	break;
                case 2:
                    ChatScene.sendRequest((Coord)targetNode.tag);
                    break;
                case 3:
                case 4:
                	// At most one link request goes out per second. With taps at 5000 ms and 5600
                	// ms, the second is refused and lastClickTime stays 5000, so a tap at 6100 ms
                	// is sent.
                	if(System.currentTimeMillis() - lastClickTime < 1000L) {
                		Player.showMessage("链接点击太频繁", 0);
                		break;
                	}
                    lastClickTime = System.currentTimeMillis();
                    LinkData link = (LinkData)targetNode.tag;
                    GameScene.packetSender.sendPacketWithBody(link.id, link.target, link.type, link.data);
                    break;
                default:
                	break;
            	}
            	break;
            default:
            	break;
            }
            i = 1;
        }
        return i;
    }

    public final int getTeamId(Element2 node)
    {
        return 0;
    }

    public final int getHitChance(Element2 node, short eventType)
    {
        return 0;
    }

    public final int getDamageRange(Element2 node, short eventType, int x, int y)
    {
        return 0;
    }

    public final int getDefense(Element2 node, short eventType)
    {
        return 0;
    }

    /**
     * Shows frame 1 for the Engine.pauseFor(150) pause, then frame 0.
     */
    public static void flashButton(AnimSprite button)
    {
        button.animIndex = 1;
        Engine.pauseFor(150);
        button.animIndex = 0;
    }

    /**
     * Hold-to-talk. A null target ends recording and restores the held button. Event 23 with no
     * button held starts recording on the selected tab at the current level and sets lobbyScene to
     * this window. Always returns 0.
     */
    public final int getSpeed(Element2 targetNode, short eventType)
    {
        if (targetNode == null)
        {
            if (talkButton != null)
            {
                talkButton.frameSequence[0] = 1;
                talkButton = null;
                chatScene.currentItem.focusedItem = null;
            }
            VoiceManager.instance.stopRecording();
        }
        else if ((eventType == 23) && (this.talkButton == null))
        {
            this.talkButton = ((FrameSprite)targetNode);
            this.talkButton.frameSequence[0] = 0;
            Engine.cursor.listener = this;
            lobbyScene = chatScene;
            VoiceManager.instance.startRecording(this.chatScene.selectedIndex, GameScene.mapRenderer.level);
        }
        return 0;
    }

    /**
     * Acts on whatever lobbyScene holds, so getSpeed must have set it first.
     */
    public static void hideLobby() {
        Engine.sceneLoader.removeSprite(lobbyScene);
        Element2.setActiveRecursive(lobbyScene, false);
    }

    public static void showLobby() {
        Element2.setActiveRecursive(lobbyScene, true);
        Engine.sceneLoader.show(lobbyScene, false);
    }

    public final int getSlotValue(Panel panel, short eventType)
    {
        return 0;
    }

    public final int getCritChance(Element2 targetNode, short eventType)
    {
        return 0;
    }
}
