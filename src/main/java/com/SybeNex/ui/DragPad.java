/*
 * Runs a virtual direction pad. The first moveTo while the pad is hidden places it so its centre
 * lies under the touch and starts a drag. Later calls move the knob toward the touch and turn the
 * offset into one of eight directions. getDamageRange does this for the current cursor and passes
 * the direction to game.stepToward, while getDefense, getStatValue and getSlotValue end the drag.
 * game.dragState ties the phases together: 1 while dragging and 2 once ended, and only state 1 is
 * torn down.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class DragPad extends Element implements BattleCallback {
	Player game;
	/**
	 * Throughout this class, target.startY holds the pad's horizontal position and target.startX
	 * its vertical one.
	 */
	Panel target;
	AnimSprite thumb;
	AnimSprite knob;
	byte direction;
	/**
	 * Pad-relative centre where the knob rests.
	 */
	int startX2;
	int startY2;
	/**
	 * Squared distance from the centre beyond which the knob is pinned to a circle instead of
	 * following the touch.
	 */
	int radiusSq;
	
	int pullX;
	int pullY;
	
	public DragPad() {
		super();
	}
	
	@Override
	protected final void onEvent(final int x, final int y, final int aaction, final int aparam, final Object avalue) {
	}
	
	public final void moveTo(final int x, final int y) {
		if(!this.target.visible) {
			// -1 means no direction yet, so the first touch of a drag does not step.
			this.direction = -1;
			this.target.startY = (short)(x - this.startX2);
			this.target.startX = (short)(y - this.startY2);
			Panel.setActive(this.target, true);
			this.target.originX = this.target.startY;
			this.target.contentX = this.target.originX;
			this.target.originY = this.target.startX;
			this.target.itemY = this.target.originY;
			this.target.left = this.target.startY;
			this.target.top = this.target.startX;
			this.target.right = this.target.startY + this.target.width2;
			this.target.bottom = this.target.startX + this.target.height2;
			// Centres the knob on the pad centre and offsets the thumb from the pad corner by the
			// knob's size.
			this.knob.frameX = (this.knob.originX = (short)(this.target.startY + this.startX2 - this.knob.width2 / 2));
			this.knob.contentY = (short)(this.target.startX + this.startY2 - this.knob.height2 / 2);
			this.thumb.frameX = (this.thumb.originX = (short)(this.target.startY + this.knob.width2));
			this.thumb.contentY = (short)(this.target.startX + this.knob.height2);
			Engine.sceneLoader.activateSprite(this.target, true);
			this.game.refresh();
			if(this.game.stage == 1) {
				this.game.tracker.reset();
			}
			this.game.dragState = 1;
			Engine.cursor.setOverlay((byte)(-1), (short)0, (short)0);
		}
		else {
			// Converts the touch to pad-relative coordinates and then to an offset from the
			// centre; y grows downward.
			final int targetX = x - this.target.startY;
			final int targetY = y - this.target.startX;
			final int deltaX = targetX - this.startX2;
			final int deltaY = targetY - this.startY2;
			// Direction codes: 0 down, 1 down-right, 2 right, 3 up-right, 4 up, 5 up-left, 6 left,
			// 7 down-left.
			if(deltaX == 0) {
				if(deltaY > 0) {
					this.direction = 0;
				}
				else {
					this.direction = 4;
				}
			}
			else if(deltaY == 0) {
				if(deltaX > 0) {
					this.direction = 2;
				}
				else {
					this.direction = 6;
				}
			}
			else {
				// The size of the slope picks the band. Offset (10,3) has slope 0.3 and gives 2,
				// (10,10) has slope 1 and gives 1, and (-2,-10) has slope 5 and gives 4.
				final double tan = deltaY / (double)deltaX;
				if(Math.abs(tan) < 0.4142) {
					if(deltaX > 0) {
						this.direction = 2;
					}
					else {
						this.direction = 6;
					}
				}
				else if(Math.abs(tan) >= 0.4142 && Math.abs(tan) <= 2.4142) {
					if(deltaX > 0) {
						if(deltaY > 0) {
							this.direction = 1;
						}
						else {
							this.direction = 3;
						}
					}
					else if(deltaY > 0) {
						this.direction = 7;
					}
					else {
						this.direction = 5;
					}
				}
				else if(deltaY > 0) {
					this.direction = 0;
				}
				else {
					this.direction = 4;
				}
			}
			// Inside the radius, the knob is centred on the touch.
			int finalX = (short)(targetX - this.knob.width2 / 2);
			int finalY = (short)(targetY - this.knob.height2 / 2);
			if(deltaY * deltaY + deltaX * deltaX > this.radiusSq) {
				// A purely vertical pull has no slope, so the knob is set just beyond the thumb's
				// half height above or below the centre.
				if(deltaX == 0) {
					finalX = this.startX2 - this.knob.width2 / 2;
					if(deltaY > 0) {
						finalY = this.startY2 + this.thumb.height2 / 2;
					}
					else {
						finalY = this.startY2 - this.thumb.height2 / 2 - this.knob.height2;
					}
				}
				else {
					final double tan = deltaY / (double)deltaX;
					// Pins the knob to the circle along the touch's ray. With radiusSq 100 and
					// offset (30,40), slope 4/3 gives radiusX = sqrt(100/(1+16/9)) = 6 and radiusY
					// = 8.
					final int radiusX = (int)Math.sqrt(this.radiusSq / (1.0 + tan * tan));
					final int radiusY = (int)(Math.abs(tan) * radiusX);
					if(deltaX > 0) {
						finalX = this.startX2 + radiusX - this.knob.width2 / 2;
					}
					else {
						finalX = this.startX2 - radiusX - this.knob.width2 / 2;
					}
					if(deltaY > 0) {
						finalY = radiusY + this.startY2 - this.knob.height2 / 2;
					}
					else {
						finalY = this.startY2 - radiusY - this.knob.height2 / 2;
					}
				}
			}
			// The pad-relative knob position is turned back into screen coordinates.
			this.knob.frameX = (short)(finalX + this.target.startY);
			this.knob.originX = this.knob.frameX;
			this.knob.contentY = (short)(finalY + this.target.startX);
			this.target.redraw();
			Engine.cursor.setOverlay((byte)(-1), (short)0, (short)0);
		}
	}
	
	@Override
	public final int getStatValue(final Element2 asender, final short aparam) {
		if(this.target.visible) {
			this.getSlotValue(null, (short)0);
		}
		Engine.sceneLoader.handleTouchAt(126);
		return 0;
	}
	
	@Override
	public final int getTeamId(final Element2 asender) {
		return 0;
	}
	
	@Override
	public final int getHitChance(final Element2 asender, final short aparam) {
		return 1;
	}
	
	@Override
	public final int getDamageRange(final Element2 asender, final short aparam, final int adamage, final int ahp) {
		this.moveTo(Engine.cursor.cursorX, Engine.cursor.cursorY);
		this.game.stepToward(this.direction);
		return 1;
	}
	
	@Override
	public final int getDefense(final Element2 asender, final short aparam) {
		this.getSlotValue(null, (short)0);
		return 1;
	}
	
	@Override
	public final int getSpeed(final Element2 asender, final short aparam) {
		return 0;
	}
	
	@Override
	public final int getSlotValue(final Panel aparamPanel, final short asrc) {
		// The dragState check makes repeated calls harmless. Only an active drag resets lastX and
		// lastY to -1, marks the drag ended and removes the pad.
		synchronized(this) {
			if(this.game.dragState == 1) {
				this.game.lastX = (this.game.lastY = -1);
				this.game.dragState = 2;
				Panel.setActive(this.target, false);
				Engine.sceneLoader.removeSprite(this.target);
			}
		}
		return 0;
	}
	
	@Override
	public final byte checkHit(final int x, final int y, final byte aaction) {
		return 0;
	}
	
	@Override
	public final int getLength(final int aitem) {
		return 0;
	}
	
	@Override
	protected final byte update() {
		return 0;
	}
	
	@Override
	protected final void reset() {
	}
	
	@Override
	public final boolean draw(final Canvas g, final Paint aClip, final int aframe) {
		return false;
	}
	
	@Override
	public final void release() {
	}
	
	@Override
	public final int getCritChance(final Element2 asender, final short aparam) {
		return 0;
	}
	
}
