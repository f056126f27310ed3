package com.SybeNex.ui;

/**
 * Plain field holder with no behaviour.
 */
final class ConfigEntry {
   short id;
   short x;
   short y;
   short w;
   short h;
   short flags;
   byte kind;
   byte level;
   String name;
   String description;
}
