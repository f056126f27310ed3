/*
 * Builds and runs the account registration screen: a phone field with controls 20 and 21, plus
 * account, password, confirm and code fields. The constructor turns off input on the main view and
 * builds the screen at once through onEvent. onEvent loads layout 46, attaches textures and
 * models, lays out the children and prefills a generated account and password. Control callbacks
 * arrive in getStatValue, which validates input and calls GameScene.packetSender, with the
 * controls locked while a request is pending. getSlotValue tears everything down and restores the
 * main view.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.security.SecureRandom;

public final class RegisterScreen extends Element implements BattleCallback {
    /**
     * SecureRandom supplies the verification code and the suggested password digits.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    public static RegisterScreen instance;
    Panel root;
    FrameSprite codeInput;
    FrameSprite passwordInput;
    TextField phoneField;
    /**
     * Account, password, confirm and verification-code fields, taken from layout ids 11 to 14 in
     * that order.
     */
    TextField[] fields;

    /**
     * Hides the current screen, if any, before a new one is built.
     */
    public static void recreate() {
        if (instance != null) {
            instance.release();
        }

        instance = new RegisterScreen();
    }

    public RegisterScreen() {
        AppState.mainView.touchable = false;
        // The screen is built synchronously here; onEvent ignores its arguments, so this call
        // simply runs the builder.
        this.onEvent(0, 0, 0, 0, (Object) null);
    }

    /**
     * update, getTeamId, checkHit and getLength return 1 here, unlike the other fixed callbacks,
     * which return 0.
     */
    @Override
    protected final byte update() {
        byte result = 1;
        return result;
    }

    @Override
    protected final void reset() {
    }

    /**
     * Toggles touchability of controls 20 and 21, so they cannot be used while a request is
     * pending.
     */
    public final void setInputsEnabled(boolean enabled) {
        this.codeInput.touchable = enabled;
        this.passwordInput.touchable = enabled;
    }

    @Override
    public final int getTeamId(Element2 element) {
        int result = 1;
        return result;
    }

    @Override
    public final byte checkHit(int x, int y, byte mode) {
        byte result = 1;
        return result;
    }

    @Override
    public final int getLength(int index) {
        int result = 1;
        return result;
    }

    @Override
    public final int getHitChance(Element2 element, short id) {
        int result = 0;
        return result;
    }

    @Override
    public final int getDamageRange(Element2 element, short id, int from, int to) {
        int result = 0;
        return result;
    }

    @Override
    public final int getDefense(Element2 element, short id) {
        int result = 0;
        return result;
    }

    @Override
    public final int getSpeed(Element2 element, short id) {
        int result = 0;
        return result;
    }

    @Override
    public final int getSlotValue(Panel panel, short id) {
        // Teardown clears every held reference and the shared instance, and gives the main view
        // back its input and visibility.
        this.root = null;
        instance = null;
        AppState.mainView.touchable = true;
        AppState.mainView.visible = true;
        this.codeInput = null;
        this.passwordInput = null;
        this.phoneField = null;
        this.fields = null;
        int result = 0;
        return result;
    }

    @Override
    public final int getCritChance(Element2 element, short id) {
        int result = 0;
        return result;
    }

    @Override
    public final int getStatValue(Element2 element, short id) {
        byte result = 0;
        // Calls for the root panel itself are ignored and return 0.
        if (element == this.root) {
            return result;
        } else {
            switch (id) {
                case 20:
                    char[] digits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
                    // The phone number must be exactly 11 characters, each '0' to '9'. A wrong
                    // length shows a dialog and still returns 1; a non-digit character returns 0.
                    if (this.phoneField.caption.length() != 11) {
                        SimpleDialog.updateSlot("错误提示", "手机号码长度=11位", (byte) 0);
                    } else {
                        char[] chars = this.phoneField.caption.toCharArray();

                        byte index;
                        for (index = 0; index < 11; ++index) {
                            if (chars[index] > '9' || chars[index] < '0') {
                                SimpleDialog.updateSlot("错误提示", "手机号码不正确", (byte) 0);
                                return result;
                            }
                        }

                        String generatedCode = "";
                        String phone = this.phoneField.caption;

                        // Six random digits; for example, indexes 4, 0, 9, 1, 1, 7 give "409117".
                        // The code is sent together with the phone number.
                        for (index = 0; index < 6; ++index) {
                            generatedCode = String.valueOf(generatedCode) + digits[RANDOM.nextInt(10)];
                        }

                        // The controls stay locked after a successful send; here only a failed
                        // send unlocks them at once.
                        this.setInputsEnabled(false);
                        if (!GameScene.packetSender.requestVerifyCode(phone, generatedCode, this.phoneField.caption, this)) {
                            SimpleDialog.updateSlot("网络错误", "连接服务器失败，请检查您的网络", (byte) 0);
                            this.setInputsEnabled(true);
                        }
                    }
                    break;
                case 21:
                    String account = this.fields[0].caption;
                    String password = this.fields[1].caption;
                    String confirm = this.fields[2].caption;
                    String verifyCode = this.fields[3].caption;
                    // Failing AppState.checkAccount (with argument 8) or AppState.checkPassword
                    // returns 0, and nothing else is done here.
                    if (AppState.checkAccount(account, 8) && AppState.checkPassword(password)) {
                        // compareTo is exact and case-sensitive, so any difference counts as a
                        // mismatch.
                        if (password.compareTo(confirm) != 0) {
                            SimpleDialog.updateSlot("错误提示", "输入的2次密码不一致", (byte) 0);
                            return result;
                        } else {
                            this.setInputsEnabled(false);
                            // Sends the account, password and typed verification code, with the
                            // same lock and unlock pattern as the code request.
                            if (!GameScene.packetSender.loginAccount(account, password, verifyCode, this)) {
                                SimpleDialog.updateSlot("网络错误", "连接服务器失败，请检查您的网络", (byte) 0);
                                this.setInputsEnabled(true);
                            }
                        }
                    } else {
                        return result;
                    }
                    break;
                case 50:
                    // Id 50 restores the main view and hides this screen through release.
                    AppState.mainView.touchable = true;
                    AppState.mainView.visible = true;
                    this.release();
                    break;
            }

            // Every path that reaches here returns 1, including unknown ids.
            result = 1;
            return result;
        }
    }

    @Override
    protected final void onEvent(int x, int y, int eventId, int flags, Object data) {
        // Ignores all its arguments; loads layout 46 and parses it with this as the callback
        // receiver.
        byte[] layout = Engine.loadResource(46, (byte) 9, new ActorNode());
        this.root = Engine.sceneLoader.parseSprite(layout, 0, this);
        AppState.mainView.visible = false;
        // Controls 20 and 21 use the same ids that getStatValue switches on.
        this.codeInput = (FrameSprite) this.root.findById(20);
        this.passwordInput = (FrameSprite) this.root.findById(21);
        // The phone field is id 1; all five text fields get background 0 and the same text color.
        this.phoneField = (TextField) this.root.findById(1);
        this.phoneField.backgroundColor = 0;
        this.phoneField.textColor = -987136;
        this.fields = new TextField[4];

        int index;
        for (index = 0; index < 4; ++index) {
            this.fields[index] = (TextField) this.root.findById(index + 11);
            this.fields[index].backgroundColor = 0;
            this.fields[index].textColor = -987136;
        }

        // First pass, walking from topItems through prev links: type -62 gets its model and -53
        // its texture, and each pendingId is then zeroed. A missing resource leaves the sheet or
        // bitmap unset.
        for (Element2 child = this.root.topItems; child != null; child = (Element2) child.prev) {
            switch (child.type) {
                case -62:
                    ((AnimSprite) child).cacheEntry = ObjLoader.requestModel(((AnimSprite) child).pendingId);
                    if (((AnimSprite) child).cacheEntry != null) {
                        ((AnimSprite) child).sheet = (TileMap) ((AnimSprite) child).cacheEntry.value;
                    }

                    ((AnimSprite) child).pendingId = 0;
                    break;
                case -53:
                    ((FrameSprite) child).bitmapRef = ObjLoader.requestTexture(((FrameSprite) child).pendingId);
                    if (((FrameSprite) child).bitmapRef != null) {
                        ((FrameSprite) child).bitmap = (Bitmap) ((FrameSprite) child).bitmapRef.value;
                    }

                    ((FrameSprite) child).pendingId = 0;
            }
        }

        // The root's texture id is kept in delayFrames and zeroed once it has been requested.
        this.root.imageHolder = ObjLoader.requestTexture(this.root.delayFrames);
        this.root.delayFrames = 0;
        if (this.root.imageHolder != null) {
            this.root.bitmap = (Bitmap) this.root.imageHolder.value;
        }

        // Event -5 is sent only after resources are attached. The second pass then lays out only
        // the children whose sheet or bitmap loaded.
        this.root.onEvent(0, 0, -5, 0, (Object) null);

        for (Element2 child = this.root.topItems; child != null; child = (Element2) child.prev) {
            switch (child.type) {
                case -62:
                    if (((AnimSprite) child).sheet != null) {
                        ((AnimSprite) child).updateLayout(false);
                    }
                    break;
                case -53:
                    if (((FrameSprite) child).bitmap != null) {
                        ((FrameSprite) child).initFrames(false);
                    }
            }
        }

        char[] digits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        String password = "";

        // Six SecureRandom digits, put into both password and confirm so the two match from the
        // start.
        for (index = 0; index < 6; ++index) {
            password = password + digits[RANDOM.nextInt(10)];
        }

        // Suggested account: a letter, the current time in seconds and one digit
        String account = "" + (char) (65 + (int) ((Math.random() * 1000.0) % 20.0));
        // The suggested account is a letter, then the current seconds count, then one digit. The
        // letter index is 0 to 19, so the letter is always 'A' to 'T'; for example, index 2 gives
        // 'C'.
        account = account + String.valueOf((int) (System.currentTimeMillis() / 1000L));
        account = account + digits[(int) ((Math.random() * 1000.0) % 10.0)];

        // The verification-code field is left empty.
        this.fields[0].setText(account, false);
        this.fields[1].setText(password, false);
        this.fields[2].setText(password, false);
        Engine.sceneLoader.activateSprite(this.root, true);
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int layer) {
        boolean result = false;
        return result;
    }

    /**
     * Only hides the root; references and the shared instance are cleared in getSlotValue.
     */
    @Override
    public final void release() {
        if (this.root != null) {
            this.root.hide();
        }

    }
}
