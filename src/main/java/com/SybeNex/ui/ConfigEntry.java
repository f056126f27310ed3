/*
 * Plain mutable holder of one character's level, looks, job, gender, name and login key.
 */
package com.SybeNex.ui;

final class ConfigEntry {
   short level;
   short roleId;
   short weaponLook;
   short mountLook;
   short outfitLook;
   short jobIndex;
   byte iconFrame;
   byte gender;
   String name;
   String loginKey;
}
