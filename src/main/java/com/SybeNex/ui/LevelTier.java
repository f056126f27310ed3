package com.SybeNex.ui;

/**
 * 等级阶级
 */
public final class LevelTier {
    /** 等级 */
    short level;
    /** 阶级 */
    byte tier;
}
