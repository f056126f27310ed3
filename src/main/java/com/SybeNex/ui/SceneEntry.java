/*
 * Groups the text layers, frame sprites, progress bar, bitmap and sprite of one scene.
 */
package com.SybeNex.ui;

/**
 * 场景条目
 */
final class SceneEntry {
    TextBlock topLayer;
    TextBlock bottomLayer;
    FrameSprite bounds;
    FrameSprite layout;
    ProgressBar effect;
    BitmapSprite screen;
    /** 动画精灵 */
    AnimSprite sprite;

}
