package com.SybeNex.ui;

/**
 * 列表节点2
 */
final class ListNode2 {
    /** 关联的精灵 */
    ActorSprite payload;
    /** 后一个节点 */
    ListNode2 next;
    /** 前一个节点 */
    ListNode2 prev;
}
