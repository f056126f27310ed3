package com.SybeNex.ui;

/**
 * 缓存条目
 * 用于ObjLoader的资源缓存管理
 */
public final class CacheEntry {
    /** 缓存键 */
    int key;
    /** 缓存值 */
    Object value;
    /** 状态：2为已载入，-1为已失效 */
    byte type;
    /** 引用计数 */
    int refCount;
    /** 最近使用标志 */
    int lastUsed;
    /** 前一个节点 */
    CacheEntry prev;
    /** 后一个节点 */
    CacheEntry next;
    /** 分类，即所在缓存表的行 */
    byte category;
}
