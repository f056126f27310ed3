package com.SybeNex.ui;

/**
 * 精灵槽
 */
public final class SpriteSlot {
    /** 精灵关联 */
    Element2 sprite;
    /** 索引 */
    int index;
}
