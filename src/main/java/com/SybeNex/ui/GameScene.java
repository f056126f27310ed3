package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class GameScene extends Element {
    protected void onEvent(int a,int b,int c,int d,Object o){}
    public int getLength(int p){return 0;}
    protected byte update(){return 0;}
    protected void reset(){}
    public byte checkHit(int x,int y,byte k){return 0;}
    public boolean draw(Canvas c,Paint p,int s){return false;}
    public void release(){}
}
