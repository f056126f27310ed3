package com.SybeNex.ui;

/**
 * 角色状态
 */
final class ActorState extends ResourceInfo {
    /** 时间 */
    int timeMs;
    /** 持续时间 */
    int durationMs;
    /** 起始X坐标 */
    short startX;
    /** 起始Y坐标 */
    short startY;
    /** 资源缓存 */
    CacheEntry cacheEntry;
    /** 结束X坐标 */
    short endX;

    /** 结束Y坐标 */
    short endY;
    /** 速度 */
    short speed;
    /** 状态 */
    byte state;

    /** 标志位 */
    byte flags;
    /** 起始帧 */
    byte frameStart;
    /** 结束帧 */
    byte frameEnd;

    /** 循环次数 */
    byte loopCount;
    /**
     * A signed byte, like the other byte fields here, so its value is limited to -128 to 127.
     */
    byte easing;

    /** 延迟 */
    byte delay;
    /** 重复 */
    byte repeat;

    /** 阶段 */
    byte phase;

    /** 层级 */
    byte layer;

    /** 优先级 */
    byte priority;

    /** 分组 */
    byte group;

    /** 在技能界面(99)中的页号 */
    byte page;
    /** 在该页中的子元素编号 */
    short index;
    /** 升级所需金钱 */
    int cost;

}
