package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The account login stage and its input checks. mainView is the login form (layout LOGIN_LAYOUT:
 * child 1 the account TextField, 2 the password TextField, which its scripts may fill from the
 * records "user"/"pass"; the button with id 20 logs in at the login server, 21 opens the
 * registration screen). The
 * registration screen and the server list hide it while they show, the system menu makes it
 * untouchable. mainScreen is its callback host, null while no login form exists.
 */
public final class AppState extends Element implements BattleCallback {
    static final short LOGIN_LAYOUT = 1;
    static final short LOGIN = 20;
    static final short REGISTER = 21;

    static AppState mainScreen;
    static Panel mainView;

    /**
     * Shows the login form, building it on first use.
     */
    static void open() {
        if (mainScreen == null) {
            mainScreen = new AppState();
            byte[] data = Engine.loadData(LOGIN_LAYOUT, (byte) 9, new ActorNode());
            mainView = Engine.sceneLoader.parseSprite(data, 0, mainScreen);
            mainView.onEvent(0, 0, -5, 0, null);
        }
        mainView.visible = true;
        mainView.touchable = true;
        Engine.sceneLoader.activateSprite(mainView, true);
    }

    /**
     * Letters and digits only; otherwise the player is told and false returned.
     */
    static boolean validateText(String text) {
        boolean valid = text.length() > 0;
        for (int i = 0; valid && i < text.length(); i++) {
            char c = text.charAt(i);
            valid = c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
        }
        if (!valid) {
            SimpleDialog.updateSlot("错误提示", "只能输入字母和数字", (byte) 0);
        }
        return valid;
    }

    private static boolean check(String what, String text, int minLength, int maxLength) {
        if (text.length() < minLength || text.length() > maxLength) {
            SimpleDialog.updateSlot("错误提示", what + "长度必须为" + minLength + "到" + maxLength + "位", (byte) 0);
            return false;
        }
        return validateText(text);
    }

    static boolean checkAccount(String account, int minLength) {
        return check("账号", account, minLength, 20);
    }

    static boolean validatePassword(String password, int minLength) {
        return check("密码", password, minLength, 16);
    }

    static boolean checkPassword(String password) {
        return validatePassword(password, 6);
    }

    @Override
    protected final void onEvent(int x, int y, int event, int arg, Object data) {
    }

    @Override
    public final int getLength(int error) {
        LoadingDialog.dismiss();
        if (error == 1) {
            SimpleDialog.updateSlot("出错啦", "登陆失败，登陆超时了!请重试", (byte) 1);
        } else if (error == 2) {
            SimpleDialog.updateSlot("出错啦", "连接服务器失败，请检查您的网络", (byte) 1);
        }
        return 1;
    }

    @Override
    protected final byte update() {
        return 1;
    }

    @Override
    protected final void reset() {
    }

    @Override
    public final byte checkHit(int x, int y, byte keyCode) {
        return 1;
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int arg) {
        return false;
    }

    @Override
    public final void release() {
        if (mainView != null) {
            mainView.hide();
        }
    }

    @Override
    public final int getStatValue(Element2 sender, short id) {
        if (id == REGISTER) {
            RegisterScreen.recreate();
        } else if (id == LOGIN) {
            String account = ((TextField) mainView.findItemById(1)).caption;
            String password = ((TextField) mainView.findItemById(2)).caption;
            if (checkAccount(account, 4) && checkPassword(password)) {
                LoadingDialog.show("正在登录...", this);
                GameScene.messageRelay.login(account, password, this);
            }
        }
        return 1;
    }

    /**
     * The form was closed: the next open() builds it again.
     */
    @Override
    public final int getSlotValue(Panel panel, short id) {
        mainScreen = null;
        mainView = null;
        return 1;
    }

    @Override
    public final int getTeamId(Element2 sender) {
        return 1;
    }

    @Override
    public final int getDamageRange(Element2 sender, short id, int dx, int dy) {
        return 0;
    }

    @Override
    public final int getHitChance(Element2 sender, short id) {
        return 1;
    }

    @Override
    public final int getDefense(Element2 sender, short id) {
        return 1;
    }

    @Override
    public final int getSpeed(Element2 sender, short id) {
        return 1;
    }

    @Override
    public final int getCritChance(Element2 sender, short id) {
        return 1;
    }
}
