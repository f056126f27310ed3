package com.SybeNex.ui;

/**
 * 等级阶级
 */
public final class LevelTier {
    /** 图像ID，0表示无图像 */
    short imageId;
    /** 分组 */
    byte group;
}
