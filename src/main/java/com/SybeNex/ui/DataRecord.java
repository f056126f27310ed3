package com.SybeNex.ui;

/**
 * 数据记录
 */
final class DataRecord {
    /** 代码 */
    short extra;
    /** 类型 */
    byte kind;
    /** 数量 */
    int value;
    /** 时间戳 */
    long timestamp;
}
