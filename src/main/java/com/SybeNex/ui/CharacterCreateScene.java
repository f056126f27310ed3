/*
 * Builds the new-character screen from a scene layout. The player picks one of two genders and one
 * of six classes, and the name, gender and class are sent to the server. create() replaces any
 * earlier singleton and calls onEvent at once, which loads the layout, resolves the child images,
 * picks a random gender and class, and shows the window. Clicks arrive in getStatValue as command
 * codes, and the result of the create request comes back through getLength. getSlotValue drops the
 * singleton and all widget references.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class CharacterCreateScene extends Element implements BattleCallback {
    /**
     * Singleton used by the static helpers; set by create() and cleared in getSlotValue.
     */
    public static CharacterCreateScene instance;
    Panel window;
    AnimSprite genderToggle;
    TextField nameField;
    /**
     * Its touchable flag is switched off while a create request is pending and switched back on in
     * getLength.
     */
    FrameSprite portrait;
    /** Array of two: the gender choices */
    AnimSprite[] genderItems;
    /** List of classes */
    AnimSprite[] classItems;

    /**
     * Hides any previous screen first so two windows never stack, then loads and shows the new one
     * immediately.
     */
    public static void create() {
        if (instance != null) {
            instance.release();
        }
        instance = new CharacterCreateScene();
        instance.onEvent(0, 0, 0, 0, null);
    }

    public static void dispose() {
        if (instance != null) {
            instance.release();
        }
    }

    /**
     * Despite the name, this toggles whether the portrait accepts touches; it does nothing when no
     * screen exists.
     */
    public static void setPortraitVisible(boolean b) {
        if (instance != null) {
            instance.portrait.touchable = b;
        }
    }

    @Override
    protected final void reset() {
    }

    @Override
    protected final void onEvent(final int action, final int v, final int v2, final int v3, final Object obj) {
        // Layout children are looked up by fixed ids: 1-2 gender items, 11-16 class items, 20
        // gender toggle, 21 name field, 22 portrait.
        final byte[] buf = Engine.buildPacket(5, (byte) 9, new ActorNode());
        window = Engine.sceneLoader.parseSprite(buf, 0, this);
        genderToggle = (AnimSprite) window.findChild(20);
        nameField = (TextField) window.findChild(21);
        nameField.cursorPos = 0;
        nameField.textColor = 0xFFF0F000;
        portrait = (FrameSprite) window.findChild(22);
        // Get the two gender items and select one at random
        genderItems = new AnimSprite[2];
        for (int i = 0; i < 2; ++i) {
            genderItems[i] = (AnimSprite) window.findChild(i + 1);
        }

        // Get all base class items and select one at random.
        classItems = new AnimSprite[6];
        for (int i = 0; i < 6; ++i) {
            classItems[i] = (AnimSprite) window.findChild(i + 11);
        }
        // Loop through all the children, checking their image sets.
        Element2 el = window.topItems;
        while (el != null) {
            switch (el.type) {
                case -53: {
                    if (((FrameSprite) el).pendingId > 0) {
                        ((FrameSprite) el).bitmapRef = ObjLoader.requestTexture(((FrameSprite) el).pendingId);
                        if (((FrameSprite) el).bitmapRef != null) {
                            ((FrameSprite) el).bitmap = (Bitmap) ((FrameSprite) el).bitmapRef.value;
                        }
                        ((FrameSprite) el).pendingId = 0;
                    }
                    break;
                }
                case -62: {
                    if (((AnimSprite) el).pendingId > 0) {
                        ((AnimSprite) el).cacheEntry = ObjLoader.requestModel(((AnimSprite) el).pendingId);
                        if (((AnimSprite) el).cacheEntry != null) {
                            ((AnimSprite) el).sheet = (TileMap) ((AnimSprite) el).cacheEntry.value;
                        }
                        ((AnimSprite) el).pendingId = 0;
                    }
                    break;
                }
                default:
                    break;
            }
            el = (Element2) el.prev;
        }
        // The window's own background texture id is kept in delayFrames; it is requested and
        // zeroed the same way as the children's ids.
        window.imageHolder = ObjLoader.requestTexture(window.delayFrames);
        window.delayFrames = 0;
        if (window.imageHolder != null) {
            window.bitmap = (Bitmap) window.imageHolder.value;
        }
        window.onEvent(0, 0, -5, 0, null);
        // Second pass runs after the window layout event and only prepares children whose resource
        // actually loaded; a null bitmap or sheet is skipped.
        el = window.topItems;
        while (el != null) {
            switch (el.type) {
                case -53: {
                    if (((FrameSprite) el).bitmap != null) {
                        ((FrameSprite) el).initFrames(false);
                    }
                    break;
                }
                case -62: {
                    if (((AnimSprite) el).sheet != null) {
                        ((AnimSprite) el).updateLayout(false);
                    }
                    break;
                }
                default:
                    break;
            }
            el = (Element2) el.prev;
        }
        // Hides the character-select scene behind this one; case 50 makes it visible again.
        CharSelectScene.instance.scene.visible = false;
        // A value in 0..999 taken mod 2 gives 0 or 1; index 0 sends gender 2 and index 1 sends
        // gender 1 to the server.
        final int genderIndex = ((int) (Math.random() * 1000) % 2);
        if (genderIndex == 0) {
            GameScene.packetSender.sendCommand4004((byte) 2);
        } else {
            GameScene.packetSender.sendCommand4004((byte) 1);
        }
        Engine.sceneLoader.activateSprite(window, true);
        // Feeds each chosen item's own listener code into getStatValue as if it were clicked, so
        // the frames and toggle show the random pick; mod 6 gives a class index of 0..5.
        getStatValue(genderItems[genderIndex], genderItems[genderIndex].listenerArg);
        final int classIndex = ((int) (Math.random() * 1000) % 6);
        getStatValue(classItems[classIndex], classItems[classIndex].listenerArg);
    }

    @Override
    public final byte checkHit(final int v, final int v2, final byte b) {
        return 1;
    }

    @Override
    public final int getLength(final int length) {
        // Receives the outcome of the create request: 1 shows a timeout message, 2 shows a network
        // failure message, and other values show nothing; in every case the portrait becomes
        // touchable again.
        setPortraitVisible(true);
        switch (length) {
            case 1:
                SimpleDialog.showMessage("出错啦", "创建角色超时了!请重试", (byte) 1);
                break;
            case 2:
                SimpleDialog.showMessage("出错啦", "创建角色失败，请检查您的网络", (byte) 1);
                break;
            default:
                break;
        }
        return 1;
    }

    @Override
    protected final byte update() {
        return 1;
    }

    @Override
    public final boolean draw(final Canvas g, final Paint p, final int f) {
        return false;
    }

    @Override
    public final void release() {
        // Only hides the window; references are cleared later in getSlotValue.
        if (window != null)
            window.hide();
    }

    @Override
    public final int getStatValue(final Element2 act, final short cmd) {
        // Events raised by the window itself are ignored and return 0.
        if (act == window) return 0;
        switch (cmd) {
            case 1: {
                // Gender items act as a pair: the clicked one gets frame 1 and the other gets
                // frame 0, and the toggle's animIndex records the choice (0 after code 1, 1 after
                // code 2).
                genderItems[1].frameNum = genderItems[1].startFrame = 0;
                genderItems[0].frameNum = genderItems[0].startFrame = 1;
                genderToggle.baseFrame = genderToggle.animIndex = 0;
                break;
            }
            case 2: {
                genderItems[1].frameNum = genderItems[1].startFrame = 1;
                genderItems[0].frameNum = genderItems[0].startFrame = 0;
                genderToggle.baseFrame = genderToggle.animIndex = 1;
                break;
            }
            // 检查名字并创建角色
            case 22: {
                // Length is counted in UTF-16 units, so 2 to 8 characters of either script pass; a
                // 9-letter name goes straight to the error dialog.
                if (nameField.caption.length() <= 8 && nameField.caption.length() >= 2) {
                    String name = nameField.caption;
                    char[] lowCasechars = name.toCharArray();
                    char[] desCasechars = "`~!@#$%^&*()_+={[}]|\\;:'\"<,>.?/\uff0c\uff1c\uff0e\uff1e\uff0f\uff1f\uff07\uff02\uff1b\uff1a\uff5c\uff3c\uff5d\uff3d\uff5b\uff3b\uff0b\uff1d\uff09\uff08\uff0a\uff06\uff3e\uff05\uff04\uff03\uff20\uff01\uff5e\uff40"
                            .toCharArray();
                    boolean flag = true;
                    int i = 0;
                    // Rejects a space or any control character (code 32 or lower), DEL, and any
                    // character in the ASCII and full-width punctuation list; once flag is false
                    // the name is refused.
                    while (i < lowCasechars.length) {
                        if (lowCasechars[i] <= 32 || lowCasechars[i] == 127) {
                            flag = false;
                            break;
                        } else {
                            for (int j = 0; j < desCasechars.length; j++) {
                                if (lowCasechars[i] == desCasechars[j]) {
                                    flag = false;
                                    break;
                                }
                            }
                        }
                        i++;
                    }
                    if (flag) {
                        // The length check guarantees two characters here. Names starting with two
                        // particular code points, or containing any of three reserved substrings,
                        // are refused.
                        if ((lowCasechars[0] == 31649 && lowCasechars[1] == 29702)
                                ||
                                (
                                        name.indexOf("管理员") >= 0
                                                || name.indexOf("石勒大帝") >= 0
                                                || name.indexOf("网管") >= 0
                                )
                                ) {
                            flag = false;
                        }
                        if (flag) {
                            // Portrait touch stays off until getLength reports back.
                            setPortraitVisible(false);
                            // animIndex 0 maps to gender 2, anything else to 1.
                            byte gender = (byte) ((genderToggle.animIndex == 0) ? 2 : 1);
                            byte job = 1;
                            // The class is the first item showing frame 1, counted from 1; if the
                            // third item is selected, job is 3. If no item is selected, job stays
                            // 1.
                            for (i = 0; i < 6; i++) {
                                if (classItems[i].frameNum == 1) {
                                    job = (byte) (i + 1);
                                    break;
                                }
                            }
                            // This screen is passed as the callback, so the outcome arrives in
                            // getLength.
                            GameScene.packetSender.createCharacter(nameField.caption, gender, job, this);
                            return 1;
                        }
                    }
                }
                // Reached for a bad length, a bad character or a reserved name; returns 0 instead
                // of 1.
                SimpleDialog.showMessage("错误", "名字错误（名字规范：2-8个中文或英文字符，不能包含不可见字符，标点符号，特殊名称等)",
                        (byte) 0);
                return 0;
            }
            case 23: {
                // Resends the current gender with the same 2/1 mapping and plays the button press.
                byte gender = (byte) ((genderToggle.animIndex == 0) ? 2 : 1);
                GameScene.packetSender.sendCommand4004(gender);
                LoginScene.pressAnimate((AnimSprite) act);
                break;
            }
            // 返回角色选择界面
            case 50: {
                ((AnimSprite) act).frameNum = 1;
                LoginScene.pressAnimate((AnimSprite) act);
                release();
                CharSelectScene.setVisible(true);
                CharSelectScene.instance.scene.visible = true;
                Engine.cursor.engine = CharSelectScene.instance.scene;
                break;
            }
            // A job was clicked
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16: {
                // 取消选中
                for (int i = 0; i < classItems.length; i++) {
                    classItems[i].frameNum = classItems[i].startFrame = 0;
                }
                // 选中
                classItems[cmd - 11].frameNum = classItems[cmd - 11].startFrame = 1;
                break;
            }
            default:
                break;
        }
        return 1;
    }

    @Override
    public final int getTeamId(final Element2 act) {
        return 1;
    }

    @Override
    public final int getHitChance(final Element2 act, final short s2) {
        return 1;
    }

    @Override
    public final int getDamageRange(final Element2 act, final short cmd, final int v, final int v2) {
        return 1;
    }

    @Override
    public final int getDefense(final Element2 act, final short s2) {
        return 1;
    }

    @Override
    public final int getSpeed(final Element2 act, final short s2) {
        return 1;
    }

    @Override
    public final int getSlotValue(final Panel p, final short slot) {
        // Drops the singleton and every widget reference whatever panel is passed, so a later
        // create() builds everything again.
        instance = null;
        window = null;
        genderToggle = null;
        nameField = null;
        classItems = null;
        portrait = null;
        genderItems = null;
        return 1;
    }

    @Override
    public final int getCritChance(final Element2 act, final short s2) {
        return 1;
    }
}
