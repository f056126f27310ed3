package com.SybeNex.ui;

/**
 * 物品信息
 */
final class ItemInfo {
    /** 物品ID */
    int id;
    /** 物品名称 */
    String name;
    /** X坐标 */
    short x;
    /** Y坐标 */
    short y;
    /** 物品描述 */
    String description;
    /** 物品类型A */
    byte kindA;
    /** 物品类型B */
    byte kindB;
    /** 等级 */
    byte level;
    /** 数量 */
    byte count;
    /** 状态标志 */
    byte flags;
    /** 物品动画精灵 */
    AnimSprite sprite;
    /** 另一个动画精灵 */
    AnimSprite altSprite;
}
