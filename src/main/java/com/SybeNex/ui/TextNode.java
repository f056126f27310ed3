package com.SybeNex.ui;

/**
 * Plain field holder with no behavior; nodes chain through next.
 */
final class TextNode {
   short[] xs;
   short[] ys;

   String text;
   short left, top;
   short width, height;

   byte style;

   // 链表中的下一个节点
   TextNode next;
   byte align;

   byte red, green, blue, alpha;
}
