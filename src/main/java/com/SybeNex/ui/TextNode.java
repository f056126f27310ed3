/*
 * Plain data node, chained through next into a singly linked list, that carries text, bounds,
 * colour bytes, quest fields and requirement arrays.
 */
package com.SybeNex.ui;

final class TextNode {
   short[] requiredItems;
   short[] requiredCounts;

   String text;
   short left, top;
   short width, height;

   byte style;

   // 链表中的下一个节点
   TextNode next;
   byte align;

   byte red, green, blue, alpha;

   // 任务节点：任务号、所在地图、NPC、排序键
   short questId, mapId, npcId, sortKey;
   // 任务状态、标记类型、分类、需求物品数、附加字节
   byte status, markType, category, requirementCount, extra;
}
