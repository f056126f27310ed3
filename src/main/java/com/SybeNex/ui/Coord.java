package com.SybeNex.ui;

/**
 * 坐标
 */
final class Coord {
    /** 速度 */
    short speed;
    /** X坐标 */
    int x;
    /** Y坐标 */
    int y;
    /** 方向 */
    byte direction;

}
