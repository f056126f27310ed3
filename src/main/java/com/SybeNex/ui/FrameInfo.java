package com.SybeNex.ui;

/**
 * 帧信息
 */
final class FrameInfo {
    /** 开始时间 */
    long startTime;
    /** 结束时间 */
    long endTime;
    /** X轴偏移量 */
    short offsetX;
    /** Y轴偏移量 */
    short offsetY;
    /** 宽度 */
    short width;
    /** 高度 */
    short height;
    /** 状态 */
    byte state;
    /** 层级 */
    byte level;
    /** 标志位 */
    byte flags;
    /** 最大宽度 */
    short maxWidth;
    /** 最大高度 */
    short maxHeight;
    /** 类型 */
    byte kind;
}
