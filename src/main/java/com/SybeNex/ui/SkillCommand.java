package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Skill command overlay. Its scene is built once, on the first update, and later updates only show
 * it again; widget actions close it or switch the map's scene loader.
 */
public final class SkillCommand extends BaseScene implements SceneCallback {
    ResourceLoader scene;

    public SkillCommand(short listenerArg) {
        this.listenerArg = listenerArg;
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int flags) {
        return false;
    }

    @Override
    public final int getCritChance(Scene widget, short id) {
        return 0;
    }

    @Override
    public final int getLength(int value) {
        return 0;
    }

    @Override
    public final int getTeamId(Scene widget) {
        return 0;
    }

    @Override
    public final int getSlotValue(ResourceLoader loader, short id) {
        return 0;
    }

    @Override
    public final int getHitChance(Scene widget, short id) {
        return 0;
    }

    @Override
    public final int getDamageRange(Scene widget, short id, int x, int y) {
        return 0;
    }

    @Override
    public final int getDefense(Scene widget, short id) {
        return 0;
    }

    @Override
    public final int getSpeed(Scene widget, short id) {
        return 0;
    }

    @Override
    public final byte checkHit(int x, int y, byte flag) {
        return (byte) 0;
    }

    @Override
    protected final byte update() {
        synchronized (this) {
            // The first call builds the scene from data block 9 for listenerArg; later calls only
            // re-show it. The lock keeps two overlapping calls from loading it twice.
            if (scene == null) {
                byte[] bs = Game.requestData(listenerArg, (byte) 9, new ActorNode());
                scene = Game.sceneManager.load(bs, 0, this);
                // 加载子部件引用的资源
                for (Scene child = scene.firstChild; child != null; child = (Scene) child.prev)
                    switch (child.type) {
                        // Textures and models are resolved before the -5 event, and pendingId is
                        // set to 0 once resolved.
                        case -53:
                            ((Sprite2) child).bitmapRef = Packets.requestTexture(((Sprite2) child).pendingId);
                            ((Sprite2) child).bitmap = (Bitmap) ((Sprite2) child).bitmapRef.value;
                            ((Sprite2) child).pendingId = (short) 0;
                            break;
                        case -62:
                            ((PrizeInfo) child).cacheEntry = Packets.requestModel(((PrizeInfo) child).pendingId);
                            ((PrizeInfo) child).sheet = (Sprite) ((PrizeInfo) child).cacheEntry.value;
                            ((PrizeInfo) child).pendingId = (short) 0;
                            break;
                    }
                scene.onEvent(0, 0, -5, 0, null);
                // This second pass runs after the -5 event, so layout and frames are built with
                // the bitmaps and sheets already in place.
                for (Scene child = scene.firstChild; child != null; child = (Scene) child.prev)
                    switch (child.type) {
                        case -62:
                            ((PrizeInfo) child).updateLayout(false);
                            break;
                        case -53:
                            ((Sprite2) child).initFrames(false);
                            break;
                    }
                Game.sceneManager.activateSprite(scene, true);
            } else if (!scene.visible) {
                Scene.setActiveRecursive(scene, true);
                Game.sceneManager.show(scene);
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
    public final int getStatValue(Scene widget, short action) {
        switch (action) {
            // Closes the overlay and switches the scene loader on.
            case 2: {
                Services.mapRenderer.skillWheel.update();
                Services.mapRenderer.sceneLoader.setLoading(true);
                Scene.setActiveRecursive(scene, false);
                Game.sceneManager.hide(scene);
                break;
            }
            // Flips the scene loader's loading state.
            case 3:
                if (Services.mapRenderer.sceneLoader.loading)
                    Services.mapRenderer.sceneLoader.setLoading(false);
                else
                    Services.mapRenderer.sceneLoader.setLoading(true);
                break;
            // The widget must be a PrizeInfo here, or the cast throws.
            case 125: {
                SkillWheelScene wheelScene = Services.mapRenderer.wheelScene;
                wheelScene.bounceSprite((PrizeInfo) widget);
                Services.mapRenderer.prizeInfo.setTimerEnabled(true);
                Services.mapRenderer.wheelScene.setLocked(true);
                Scene.setActiveRecursive(scene, false);
                Game.sceneManager.hide(scene);
                Services.mapRenderer.skillWheel.setStateCode(0);
                break;
            }
        }
        // Always 0, whatever the action.
        return 0;
    }
}
