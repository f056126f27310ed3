package com.SybeNex.ui;

/**
 * Field-only record of a team member: id, name, bounds, title and state fields.
 */
final class StatusRecord {
    int id;
    String name;
    byte mode;
    int left, top;
    int right, bottom;
    String title;
    Element2[] items;
    short weight;
    byte rank;
    byte kind;
    byte level;
    byte flags;
    byte state;
}
