package com.SybeNex.ui;

/**
 * 名称条目
 * 封装一个字符串名称和一个整型值
 */
class NamedEntry {
    /** 名称 */
    String label;
    /** 整型值 */
    int value;
}
