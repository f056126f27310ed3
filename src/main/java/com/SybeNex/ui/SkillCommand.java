/*
 * Builds a skill command bar on demand and handles its buttons by switching between this bar, the
 * map renderer's skill wheel and its scene loader. update() loads the scene once, using
 * listenerArg as the data id, and resolves each child's texture or model before the layout pass.
 * Later calls reshow the scene if it is hidden. Button handlers that bring up the wheel or loader
 * deactivate this bar's widgets and remove it from the sprite list.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class SkillCommand extends Element implements BattleCallback {
    Panel scene;

    /**
     * listenerArg doubles as the id of the scene data requested in update().
     */
    public SkillCommand(short listenerArg) {
        this.listenerArg = listenerArg;
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int flags) {
        return false;
    }

    @Override
    public final int getCritChance(Element2 widget, short id) {
        return 0;
    }

    @Override
    public final int getLength(int value) {
        return 0;
    }

    @Override
    public final int getTeamId(Element2 widget) {
        return 0;
    }

    @Override
    public final int getSlotValue(Panel loader, short id) {
        return 0;
    }

    @Override
    public final int getHitChance(Element2 widget, short id) {
        return 0;
    }

    @Override
    public final int getDamageRange(Element2 widget, short id, int x, int y) {
        return 0;
    }

    @Override
    public final int getDefense(Element2 widget, short id) {
        return 0;
    }

    @Override
    public final int getSpeed(Element2 widget, short id) {
        return 0;
    }

    @Override
    public final byte checkHit(int x, int y, byte flag) {
        return (byte) 0;
    }

    @Override
    protected final byte update() {
        // Synchronised so that two callers cannot both see a null scene and load it twice.
        synchronized (this) {
            if (scene == null) {
                byte[] bs = Engine.requestData(listenerArg, (byte) 9, new ActorNode());
                scene = Engine.sceneLoader.load(bs, 0, this);
                // 加载子部件引用的资源
                for (Element2 child = scene.topItems; child != null; child = (Element2) child.prev)
                    switch (child.type) {
                        // Children hold only a pending resource id. Image sprites (-53) get a
                        // texture and animated sprites (-62) a tile sheet, and each id is zeroed
                        // once resolved. This must finish before the -5 event and the layout and
                        // frame setup below.
                        case -53:
                            ((FrameSprite) child).bitmapRef = ObjLoader.requestTexture(((FrameSprite) child).pendingId);
                            ((FrameSprite) child).bitmap = (Bitmap) ((FrameSprite) child).bitmapRef.value;
                            ((FrameSprite) child).pendingId = (short) 0;
                            break;
                        case -62:
                            ((AnimSprite) child).cacheEntry = ObjLoader.requestModel(((AnimSprite) child).pendingId);
                            ((AnimSprite) child).sheet = (TileMap) ((AnimSprite) child).cacheEntry.value;
                            ((AnimSprite) child).pendingId = (short) 0;
                            break;
                    }
                scene.onEvent(0, 0, -5, 0, null);
                for (Element2 child = scene.topItems; child != null; child = (Element2) child.prev)
                    switch (child.type) {
                        case -62:
                            ((AnimSprite) child).updateLayout(false);
                            break;
                        case -53:
                            ((FrameSprite) child).initFrames(false);
                            break;
                    }
                Engine.sceneLoader.activateSprite(scene, true);
            } else if (!scene.visible) {
                Element2.setActiveRecursive(scene, true);
                Engine.sceneLoader.moveSpriteToList(scene);
            }
        }
        return (byte) 0;
    }

    @Override
    protected final void onEvent(int x, int y, int code, int value, Object data) {
    }

    @Override
    protected final void reset() {
    }

    @Override
    public final void release() {
    }

    @Override
    public final int getStatValue(Element2 widget, short action) {
        switch (action) {
            // Action 2 refreshes the skill wheel, shows the renderer's scene loader and hides this
            // bar.
            case 2: {
                GameScene.mapRenderer.skillWheel.update();
                GameScene.mapRenderer.sceneLoader.setVisible(true);
                Element2.setActiveRecursive(scene, false);
                Engine.sceneLoader.removeSprite(scene);
                break;
            }
            case 3:
                // Action 3 toggles the renderer's scene loader and leaves this bar as it is.
                if (GameScene.mapRenderer.sceneLoader.visible)
                    GameScene.mapRenderer.sceneLoader.setVisible(false);
                else
                    GameScene.mapRenderer.sceneLoader.setVisible(true);
                break;
            case 125: {
                // Action 125 bounces the pressed widget on the wheel, starts the prize timer,
                // shows the wheel in state 0 and hides this bar.
                SkillWheelScene wheelScene = GameScene.mapRenderer.skillWheel;
                wheelScene.bounceSprite((AnimSprite) widget);
                GameScene.mapRenderer.prizeInfo.setTimerEnabled(true);
                GameScene.mapRenderer.skillWheel.setVisible(true);
                Element2.setActiveRecursive(scene, false);
                Engine.sceneLoader.removeSprite(scene);
                GameScene.mapRenderer.skillWheel.setStateCode(0);
                break;
            }
        }
        return 0;
    }
}
