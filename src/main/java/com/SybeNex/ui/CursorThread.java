/*
 * Collects touch, drag and key input from the UI side into a locked linked queue, then replays it
 * on its own thread against the current scene element. onTouch and onDrag sort a press into a tap,
 * a drag past dragSlop, or a release with flick speed, and enqueue appends nodes under the object
 * lock, while run takes the whole list on each pass. Besides dispatch, run fires a long press
 * after one second and slows a flick by ten percent per pass. It also builds a text bubble bitmap
 * when setText marks one dirty, and steps the sprite and overlay animation frames. draw paints the
 * cursor cell, the optional overlay and the bubble.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

// 触摸指针线程：处理触摸事件队列、指针动画与文字气泡
public final class CursorThread extends Thread {
	//屏幕触摸事件队列
    static final byte EVENT_MOVE = 1;
    /**
     * Kind codes stored in QueueNode.kind; run turns MOVE, DRAG_BEGIN and DRAG_MOVE into onEvent
     * calls with codes -12, -10 and -11.
     */
    static final byte EVENT_DOWN = 2;
    static final byte EVENT_TAP = 3;
    static final byte EVENT_DRAG_BEGIN = 4;
    static final byte EVENT_DRAG_MOVE = 5;
    static final byte EVENT_KEY = 6;
    boolean bubbleShown;
    byte gestureState;
    /**
     * Press state shared by onTouch, onDrag and run: state 0 is idle, 1 is pressed but not yet
     * moved past dragSlop, 2 is dragging; pending marks a flick that run is still slowing down.
     */
    DragState gesture;
    /**
     * Set by setText and setTextAt when a new string needs a bubble bitmap; run clears it when it
     * takes the job.
     */
    boolean textDirty;
    
    // 拖动判定阈值（像素）
    public static byte dragSlop = 8;
    
    /**
     * When true at the end of a drag, the release queues a stop, and maybe a tap, instead of
     * starting a flick; every drag move clears it.
     */
    static boolean suppressTap;

    /**
     * Both ends are written only inside synchronized enqueue or inside run's synchronized block.
     */
    QueueNode queueHead;
    QueueNode queueTail;
    
    public static final byte[] levels = {15, 8, 4};
    
    static byte defaultPriority = 3;

    byte hold;

    Engine game;
    public Element engine;//游戏实体

    /**
     * Pointer position in screen pixels; draw uses it as is, while overlay coordinates are world
     * coordinates.
     */
    short cursorX;
    short cursorY;
    
    /**
     * advance moves 1 to 2; in 2 every later tap resets the sprite and drops target.
     */
    byte phase;
    
    TileMap sprite;
    Bitmap bubbleBitmap;
    String text;
    ActorState target;

    /**
     * Press position that onDrag measures against dragSlop while state is 1.
     */
    short anchorX;
    short anchorY;
    BattleCallback listener;

    byte spriteIndex;
    short overlayX;
    short overlayY;
    byte overlayIndex;

    /**
     * Frames wrap to 0 when frame + 1 equals sprite.tileIds for the current index.
     */
    byte frame;
    byte overlayFrame;

    /**
     * run steps frames only after at least frameDelay milliseconds have passed.
     */
    long lastFrameTime;
    short frameDelay;
   
    /**
     * bubbleY of -1 means run still has to choose a place next to the cursor.
     */
    short bubbleX, bubbleY, bubbleWidth, bubbleHeight;

    /**
     * Starts with the cursor at (50, 50), no overlay (-1), sprite row 3, and the scene loader as
     * the event target.
     */
    public CursorThread(final Engine game) {
        this.game = game;
        this.engine = null;
        this.cursorX = 50;
        this.cursorY = 50;
        this.bubbleShown = false;

        this.gesture = new DragState();
        this.gestureState = 0;
        this.hold = 0;
        this.engine = Engine.sceneLoader;
        this.overlayIndex = -1;
        this.spriteIndex = 3;
        phase = 0;
    }

    public final void setCursor(int szSpeed, int szValue) {
        this.cursorX = (short) szSpeed;
        this.cursorY = (short) szValue;
        this.game.redraw();
    }

    /**
     * Called by run on each tap; phases other than 1 and 2 do nothing.
     */
    public final void advance() {
        switch (phase) {
            case 1:
                this.phase = 2;
                break;
            case 2:
                setSpriteIndex((byte) 0);
                this.target = null;
                break;
        }
    }
    /**
     * Drops the selected skill or item and resets the cursor sprite, as phase 2 of advance does.
     */
    public final void clearSelection() {
        setSpriteIndex((byte) 0);
        this.target = null;
    }

    //设置精灵动画序号并重置帧
    public final void setSpriteIndex(final byte spriteIndex) {
        // The wrap test uses ==, so a frame left past the end of a shorter animation would never
        // wrap back to 0.
        this.frame = 0;
        this.spriteIndex = spriteIndex;
    }

    public final void setOverlay(final byte overlayIndex, final short overlayX, final short overlayY) {
        // Reset for the same reason as the sprite frame.
        this.overlayFrame = 0;
        this.overlayIndex = overlayIndex;
        // Coordinates are kept for indexes from 0 up; -1 hides the overlay.
        if (overlayIndex >= 0) {
            this.overlayX = overlayX;
            this.overlayY = overlayY;
        }
    }

    //游戏更新时绘制精灵用
    public final void draw(final Canvas canvas) {
        // The overlay goes from world to screen as (overlayX - cameraX) * scale: overlayX 300,
        // cameraX 100 and scale 1.5 give 300.
        if (sprite != null) {
            sprite.drawCell(this.cursorX, this.cursorY, this.spriteIndex, (byte) 0, this.frame, canvas);
            if (overlayIndex != -1) {
                sprite.drawCell((int)((overlayX - game.cameraX) * Engine.scale), (int)((overlayY - game.cameraY) * Engine.scale),overlayIndex, (byte) 0, overlayFrame, canvas);
            }
        }
        // bubbleShown is only set by run once the bitmap exists and has a place.
        if(bubbleShown){
            canvas.drawBitmap(bubbleBitmap, bubbleX, bubbleY,null);
        }
    }

    /**
     * Null clears the bubble; any other string hides the old bubble and marks the text dirty, so
     * run rebuilds it and places it by the cursor.
     */
    public final void setText(final String setStringContents) {
        if (setStringContents == null) {
            bubbleShown = false;
            text = null;
            bubbleBitmap = null;
            textDirty = false;
            bubbleY = -1;
        } else {
            bubbleShown = false;
            text = setStringContents;
            bubbleBitmap = null;
            textDirty = true;
            bubbleY = -1;
        }
    }

    /**
     * As setText, but node and pointId become bubbleX and bubbleY, which run only pulls back
     * inside the screen.
     */
    public final void setTextAt(final String text, final short node, final short pointId) {
        if (text == null) {
            bubbleShown = false;
            this.text = null;
            bubbleBitmap = null;
            textDirty = false;
            bubbleY = -1;
        } else {
            bubbleShown = false;
            this.text = text;
            bubbleBitmap = null;
            textDirty = true;
            bubbleX = node;
            bubbleY = pointId;
        }
    }
//触摸移动时，让指针跟随
    public final void onDrag(final int newX, final int newY) {
        switch (gesture.state) {
            case 1:
                // Distance from the press point; with dragSlop 8, anchor 100 and newX 108, dx is 8
                // and the drag begins.
                this.gesture.dx = (short) (newX - anchorX);
                this.gesture.dy = (short) (newY - anchorY);
                if (Math.abs(this.gesture.dx) >= dragSlop || Math.abs(this.gesture.dy) >= dragSlop) {
                    this.gesture.state = 2;
                    enqueue(EVENT_DRAG_BEGIN, (short) gesture.dx, (short) gesture.dy);
                    enqueue(EVENT_DRAG_MOVE, (short) gesture.dx, (short) gesture.dy);
                    // cursorX still holds the previous position here, so the next move's delta
                    // counts from it.
                    anchorX = cursorX;
                    anchorY = cursorY;
                }
                break;
            case 2:
                suppressTap = false;
                // Refreshed on each move so the speed at release uses only the time since the last
                // move.
                this.gesture.startTime = System.currentTimeMillis();
                // Each DRAG_MOVE carries only the step since the previous call.
                this.gesture.dx = (short) (newX - this.cursorX);
                this.gesture.dy = (short) (newY - this.cursorY);
                enqueue(EVENT_DRAG_MOVE, (short) gesture.dx, (short) gesture.dy);
                break;
        }
        // The pointer follows in every state, idle included.
        this.cursorX = (short) newX;
        this.cursorY = (short) newY;
        this.game.redraw();
    }
//触摸时让指针改变位置
    public final void onTouch(final int touchX, final int touchXy, final boolean hold) {
        if (hold) {//触摸按下时
            // A flick still moving is stopped at once by a queued EVENT_MOVE, the same -12 call
            // run makes when a flick dies out.
            if (this.gesture.pending) {
                enqueue(EVENT_MOVE, (short) gesture.dx, (short) gesture.dy);
                this.gesture.pending = false;
            }

            this.gesture.state = 1;
            //记录点击位置
            cursorX = (short) touchX;
            cursorY = (short) touchXy;

            anchorX = this.cursorX;
            anchorY = this.cursorY;
            //记录触摸点
            gesture.lastX = (short) touchX;
            gesture.lastY = (short) touchXy;
            //记录时间
            this.gesture.startTime = System.currentTimeMillis();
            this.gesture.downTime = this.gesture.startTime;

            try {
                // -1 from checkHit means nothing was hit, so events go back to the scene loader
                // and run repeats the hit test.
                if (this.engine.checkHit(touchX, touchXy, (byte) 1) == -1) {
                    this.engine = Engine.sceneLoader;
                    enqueue(EVENT_DOWN, cursorX, cursorY);
                }
            } catch (Exception e) {
                // Only in debug mode is the stack flattened into a chat message and stderr;
                // otherwise the error is dropped.
                if (Engine.debugMode) {
                    final StackTraceElement[] ex2 = e.getStackTrace();
                    String ex=("Cursor-Run:" + e.toString() + ":==>");
                    for (int i = 0; i < ex2.length; i++) {
                        ex=(ex + ex2[i].getClassName() + "." + ex2[i].getMethodName() + "()[" + ex2[i].getLineNumber() + "].");
                    }
                    GameScene.mapRenderer.player.sendChatMessage(ex, 0);
                    System.err.println(ex);
                }
            }
        } else {//释放触摸时
            if (this.listener != null) {
                // The listener gets one call with null and 0 at release, then is dropped.
                this.listener.getSpeed(null, (short) 0);
                this.listener = null;
            }
            switch (this.gesture.state) {
                case 1:
                    // Never passed dragSlop, so the release counts as a tap.
                    enqueue(EVENT_TAP, (short) 0, (short) 0);
                    break;
                case 2:
                    cursorX = (short) touchX;
                    cursorY = (short) touchXy;
                    if (suppressTap) {
                        enqueue(EVENT_MOVE, (short) gesture.dx, (short) gesture.dy);
                        // gesture.lastX and lastY still hold the press point, so this is a tap
                        // within 25 px of it and under 300 ms after the press.
                        if (Math.abs(touchX - gesture.lastX) < 25 && Math.abs(touchXy - gesture.lastY) < 25 && System.currentTimeMillis() - gesture.downTime < 300) {
                            enqueue(EVENT_TAP, (short) 0, (short) 0);
                        }
                        break;
                    }
                    // 计算松手时的滑动速度
                    final int cooldownTime = (int) (System.currentTimeMillis() - this.gesture.startTime);
                    // Speed is 50 * dx / ms since the last move, with 0 ms taken as 1: dx 20 over
                    // 10 ms gives 100. lastX and lastY are reused to hold it.
                    this.gesture.lastX = (short) (50 * this.gesture.dx / ((cooldownTime == 0) ? 1 : cooldownTime));
                    this.gesture.lastY = (short) (50 * this.gesture.dy / ((cooldownTime == 0) ? 1 : cooldownTime));
                    this.gesture.pending = true;
                    break;
            }
            // Back to idle on every release, which also stops a pending long press.
            this.gesture.state = 0;
        }
        this.game.redraw();
    }

    /** A key (back or menu) that the game view got. */
    public final void onKey(final int keyCode) {
        // The key code travels in the node's x field.
        enqueue(EVENT_KEY, (short) keyCode, (short) 0);
    }

    /**
     * Shares the object lock with run's swap; adding at the tail keeps events in order.
     */
    private synchronized void enqueue(final byte type, final short node, final short y) {
        final QueueNode n = new QueueNode();
        n.kind = type;
        n.x = node;
        n.y = y;
        if (this.queueTail == null) {
            this.queueHead = n;
            this.queueTail = n;
        } else {
            this.queueTail.next = n;
            this.queueTail = n;
        }
    }

    @Override
    public final void run() {
    	// Fixed at start; the long press uses this scene, while taps and keys read
    	// Engine.sceneLoader each time.
    	GameScene map=Engine.sceneLoader;
    	// Counts passes through the bubble branch; the bubble shows on the tenth, so it appears
    	// after a delay.
    	byte ndk_loop=0;
    	while(Engine.running){
    		try{
    			long now=System.currentTimeMillis();

    			// Take the whole list and start a new one; events added after this are handled on
    			// the next pass.
    			// The touch thread adds under the same lock, so no event is lost in between.
    			QueueNode head, p;
    			synchronized (this) {
    			head = queueHead;
    			queueTail = null;
    			queueHead = null;
    			}

    			// 处理触摸事件队列
    			for (p = head; p != null; p = p.next) {
    				switch (p.kind) {
    				case EVENT_MOVE: {
    					this.engine.onEvent((short) (p.x), (short) (p.y),
    							(byte) -12, 0, null);
    					continue;
    				}

    				case EVENT_DRAG_BEGIN: {
    					this.engine.onEvent((short) (p.x), (short) (p.y),
    							(byte) -10, 0, null);
    					continue;
    				}

    				case EVENT_DRAG_MOVE: {
    					this.engine.onEvent((short) (p.x), (short) (p.y),
    							(byte) -11, 0, null);
    					continue;
    				}

    				// The hit test runs again on this thread.
    				case EVENT_DOWN:
    					this.engine.checkHit((short) (p.x), (short) (p.y),
    							(byte) 1);
    					continue;
    				case EVENT_TAP: {

    					// The target is asked with 126, and only an Integer.MAX_VALUE answer
    					// passes 126 to the scene's handleTouchAt.
    					if (this.engine.getLength(126) == Integer.MAX_VALUE) {
    						Engine.sceneLoader.handleTouchAt(126);
    					}
    					this.advance();
    					continue;
    				}
    				// A key goes to the scene, which hands it to the topmost shown panel.
    				case EVENT_KEY:
    					Engine.sceneLoader.getLength(p.x);
    					continue;
    				}
    			}

    			// Still pressed without moving for over a second counts as a long press; setting
    			// state 0 makes it fire once and leaves nothing for the release to queue.
    			if (this.gesture.state == 1) {
    				if (System.currentTimeMillis() - this.gesture.startTime > 1000) {
    					if (this.engine.getLength(Integer.MAX_VALUE) == Integer.MAX_VALUE) {
    						map.handleTouchAt(Integer.MAX_VALUE);
    					}
    					this.gesture.state = 0;
    				}
    			}
    			else if (queueHead == null && this.gesture.pending) {
    				if (suppressTap) {
    					this.engine.onEvent((short) 0, (short) 0,
    							(byte) -12, 0, null);
    					this.gesture.pending = false;
    					suppressTap = false;
    				} else {
    					// 惯性滑动逐步减速
    					gesture.lastX = (short) (gesture.lastX * 90 /100);
    					gesture.lastY = (short) (gesture.lastY * 90 /100);
    					if (gesture.lastY == 0 && gesture.lastX == 0) {
    						this.engine.onEvent((short) 0, (short) 0,
    								(byte) -12, 0, null);
    						this.gesture.pending = false;
    						suppressTap = false;
    					} else {
    						this.engine.onEvent(gesture.lastX, gesture.lastY,
    								(byte) -11, 0, null);
    					}
    				}
    			}else{
    				if(textDirty){
    					textDirty=false;

    					// The text is split on newlines into at most 15 lines. A line starting
    					// with "C" holds six hex color digits after it, so only the part from
    					// index 7 is measured and drawn.
    					if(text!=null&&text.length()!=0&&bubbleBitmap==null){
    						String winds=text;
    						String[] chathistory=new String[15];
    						Paint nP = new Paint();
    						nP.setStyle(Paint.Style.FILL);
    						nP.setTypeface(Typeface.DEFAULT);
    						nP.setTextSize(Engine.textSize);
    						nP.setAntiAlias(true);//锯齿
    						int chatWidth = 0;
    						int chatleg=0;
    						while(true){
    							int i=winds.indexOf("\n");
    							int chatlegTmp;
    							if(i>=0){
    								chathistory[chatleg]=winds.substring(0, i);
    								winds=winds.substring(i+1);
    								if (chathistory[chatleg].startsWith("C")) {//颜色指令
    									chatlegTmp = (int) nP.measureText(chathistory[chatleg].substring(7));
    								}else{
    									chatlegTmp = (int) nP.measureText(chathistory[chatleg]);
    								}
    							}else{
    								chathistory[chatleg]=winds;
    								winds="";
    								chatlegTmp = (int) nP.measureText(chathistory[chatleg]);
    							}
    							// Keeps the widest line so far as chatWidth.
    							if (chatlegTmp <= chatWidth) {
    								chatlegTmp = chatWidth;
    							}
    							chatleg++;
    							chatWidth = chatlegTmp;

    							// Text past the fifteenth line is dropped.
    							if(winds.length()<=0||chatleg>=chathistory.length)break;
    						}

    						// 3 px of padding on each side; two lines with lineHeight 20 give a
    						// height of 44.
    						this.bubbleWidth=(short)(chatWidth+6);
    						this.bubbleHeight=(short)(Engine.lineHeight*chatleg+4);
    						Bitmap backgroundBitmap=Bitmap.createBitmap(this.bubbleWidth,this.bubbleHeight,Bitmap.Config.ARGB_8888);
    						Canvas R= new Canvas(backgroundBitmap);

    						nP.setColor(-1862271072);
    						nP.setStyle(Paint.Style.FILL);
    						R.drawRect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), nP);
    						nP.setColor(-8158333);
    						nP.setStyle(Paint.Style.STROKE);//不填充
    						// The border is drawn one pixel in so the stroke stays inside the
    						// bitmap.
    						R.drawRect(0, 0, backgroundBitmap.getWidth()-1, backgroundBitmap.getHeight()-1, nP);

    						nP.setColor(-11842741);
    						for(int xv=0;xv<chatleg;xv++) {	
    							if (chathistory[xv].startsWith("C")) {//颜色指令
    								// ORing in 0xFF000000 makes the color opaque; the default
    								// color comes back after each colored line.
    								nP.setColor(0xFF000000 | Integer.parseInt(chathistory[xv].substring(1, 7), 16));	
    								R.drawText(chathistory[xv].substring(7), 3, (Engine.lineHeight*xv)+3 - Engine.fontAscent , nP);
    								nP.setColor(-11842741);
    							}else{
    								R.drawText(chathistory[xv], 3, (Engine.lineHeight*xv)+3 - Engine.fontAscent , nP);
    							}
    						}
    						this.bubbleBitmap=backgroundBitmap;
    					}
    				}
    				//延迟显示气泡
    				ndk_loop++;
    				// Showing is held back until ten passes have gone by.
    				if(ndk_loop>=10){
    					ndk_loop=0;
    					if (!this.bubbleShown && bubbleBitmap != null) {
    						bubbleShown=true;
    						if(bubbleY==-1){
    							// Prefers below the cursor, else above it, else flush with the
    							// bottom: screenHeight 480, cursorY 450 and height 44 leave 30
    							// below, so bubbleY is 406.
    							if(Engine.screenHeight-this.cursorY>this.bubbleHeight){
    								bubbleY =(short)(this.cursorY);
    							}else{
    								if(this.cursorY>this.bubbleHeight){
    									bubbleY =(short)(this.cursorY-this.bubbleHeight);
    								}else{
    									bubbleY =(short)(Engine.screenHeight-this.bubbleHeight);
    								}
    							}
    							// Same choice across: right of the cursor, else left of it, else
    							// flush with the right edge.
    							if(Engine.screenWidth-this.cursorX>this.bubbleWidth){
    								bubbleX =(short)(this.cursorX);
    							}else{
    								if(this.cursorX>this.bubbleWidth){
    									bubbleX =(short)(this.cursorX-this.bubbleWidth);
    								}else{
    									bubbleX =(short)(Engine.screenWidth-this.bubbleWidth);
    								}
    							}
    						}else{
    							// A position from setTextAt is only pulled in so the bubble ends
    							// at the screen edge.
    							if(Engine.screenHeight-bubbleY<this.bubbleHeight){
    								bubbleY =(short)(Engine.screenHeight-this.bubbleHeight);
    							}
    							if(Engine.screenWidth-bubbleX<this.bubbleWidth){
    								bubbleX =(short)(Engine.screenWidth-this.bubbleWidth);
    							}
    						}
    					}
    				}
    			}	

    			if (this.sprite != null) {
    				if (now - this.lastFrameTime >= this.frameDelay) {
    					this.lastFrameTime = now;
    					// The sprite row's cell count in tileIds sets where the frame wraps.
    					if (this.frame + 1 == sprite.tileIds[this.spriteIndex]) {
    						this.frame = 0;
    					} else {
    						this.frame++;
    					}

    					// The overlay frame only moves while an overlay is shown.
    					if(overlayIndex>=0){
    						if (this.overlayFrame + 1 == sprite.tileIds[this.overlayIndex]) {
    							this.overlayFrame = 0;
    						} else {
    							this.overlayFrame++;
    						}
    					}
    					game.redraw();
    				}
    			}

    			// Sleeps only when nothing is queued, so a burst of events drains without waiting.
    			if (this.queueHead == null) {
    				Engine.sleep(50);
    			}

    		}catch(Exception e){
    			// Any exception ends just this pass; the loop goes on.
    			if(Engine.debugMode){
    				final StackTraceElement[] ex2 = e.getStackTrace();
    				String ex=("MainUserRun:" + e.toString() + ":==>");
    				for (int i = 0; i < ex2.length; i++) {
    					ex=(ex + ex2[i].getClassName() + "." + ex2[i].getMethodName() + "()[" + ex2[i].getLineNumber() + "].");
    				}
    				GameScene.mapRenderer.player.sendChatMessage(ex, 0);
    				System.err.println(ex);
    			}
    		}catch(OutOfMemoryError e2){
                // Out of memory is reported in debug mode, then System.gc() is asked for and the
                // loop goes on.
                if (Engine.debugMode) {
                    final StackTraceElement[] ex2 = e2.getStackTrace();
                    String ex2s=("MainUserRun-OutOfMemoryError:" + e2.toString() + ":==>");
                    for (int i = 0; i < ex2.length; i++) {
                        ex2s=(ex2s + ex2[i].getClassName() + "." + ex2[i].getMethodName() + "()[" + ex2[i].getLineNumber() + "].");
                    }
                    GameScene.mapRenderer.player.sendChatMessage(ex2s, 0);
                }
                System.gc();
            }
    	}
    }

}
