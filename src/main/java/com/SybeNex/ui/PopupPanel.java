/*
 * Shows one server-driven popup at a time through a single shared instance. show hides and cancels
 * any current popup, builds a new panel from the packet, activates it and schedules the instance
 * on ticker1 with the packet's timeout. Any onEvent on the instance releases it. The static
 * visible flag tracks whether a popup is up. While mapRenderer is in mode 1, the popup locks the
 * player panel on show and unlocks it on release.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class PopupPanel extends Element implements BattleCallback {
	public static PopupPanel instance;
	public static boolean visible;
	
	Panel panel;
	Effect handle;
	
	static {
		PopupPanel.visible = false;
	}
	
	public PopupPanel() {
		super();
	}
	
	@Override
	public final byte checkHit(final int x, final int y, final byte aaction) {
		return 0;
	}
	
	/**
	 * Packet layout: timeout in milliseconds at 4 and layout size at 8. A non-zero size loads the
	 * layout through Engine.loadBytes and then applies the patch count at 10; a zero size parses
	 * the layout from the packet itself at 17.
	 */
	public static void show(final byte[] out) {
		if(PopupPanel.instance == null) {
			PopupPanel.instance = new PopupPanel();
		}
		final PopupPanel pushInfo = PopupPanel.instance;
		if(pushInfo.panel != null) {
			pushInfo.panel.hide();
			GameScene.ticker1.cancel(pushInfo.handle);
		}
		final int timeoutMs = GameConnection.readInt(out, 4);
		final short size = GameConnection.readShort(out, 8);
		if(size != 0) {
			final byte[] data = Engine.loadBytes(size, (byte)9, new ActorNode());
			pushInfo.panel = Engine.sceneLoader.parseSprite(data, 0, pushInfo);
			ScrollContainer panel = pushInfo.panel;
			final byte count = out[10];
			int offset = 11;
			for(short i = 0; i < count; ++i) {
				// Each patch starts with a fixed 4-byte path of child ids, and a 0 ends the path
				// early, so [2,5,0,0] reaches child 5 of child 2. All four bytes are skipped
				// either way.
				ScrollContainer child = panel;
				for(short j = 0; j < 4; ++j) {
					final byte id = out[offset + j];
					if(id == 0 || child == null) {
						break;
					}
					child = (ScrollContainer)child.getChild(id);
				}
				// A path or control id that does not resolve drops the whole popup through
				// release.
				if(child == null) {
					pushInfo.release();
					return;
				}
				offset += 4;
				final byte controlId = out[offset++];
				BitmapSprite target = null;
				if((target = (BitmapSprite)child.getChild(controlId)) == null) {
					System.err.println("Panel控件ID无效:" + controlId);
					pushInfo.release();
					return;
				}
				// Releases the control but keeps its visibility and releaseFlag. Its item lists
				// are emptied so parseControls rebuilds its content from the packet.
				final boolean visible = target.visible;
				final byte frame = target.releaseFlag;
				target.release();
				target.releaseFlag = frame;
				target.visible = visible;
				target.topItems = null;
				target.sideItems = null;
				target.bodyItems = null;
				target.topTail = null;
				target.sideTail = null;
				target.bodyTail = null;
				// parseControls returns the offset after the control's data, or -1, which returns
				// with the panel built but not activated or scheduled.
				offset = Engine.sceneLoader.parseControls(out, offset, target, null);
				if(offset == -1) {
					return;
				}
				// The content is replaced, so scrolling restarts at the top.
				target.scrollPos = 0;
				if(target.scrollBar != null) {
					target.scrollBar.scrollOffset = 0;
				}
			}
		}
		else {
			pushInfo.panel = Engine.sceneLoader.parseSprite(out, 17, pushInfo);
		}
		pushInfo.panel.onEvent(0, 0, -5, 0, null);
		Engine.sceneLoader.activateSprite(pushInfo.panel, true);
		pushInfo.handle = GameScene.ticker1.schedule(pushInfo, timeoutMs);
		PopupPanel.visible = true;
		if(GameScene.mapRenderer.mode == 1) {
			Player.lockPanel(GameScene.mapRenderer.flagId);
		}
	}
	
	public static void close() {
		if(PopupPanel.instance != null) {
			PopupPanel.instance.release();
		}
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
	protected final void onEvent(final int x, final int y, final int aaction, final int aparam, final Object avalue) {
		this.release();
	}
	
	@Override
	public final int getStatValue(final Element2 asender, final short aparam) {
		return 0;
	}
	
	@Override
	public final int getTeamId(final Element2 asender) {
		return 0;
	}
	
	@Override
	public final int getHitChance(final Element2 asender, final short aparam) {
		return 0;
	}
	
	@Override
	public final int getDamageRange(final Element2 asender, final short aparam, final int adamage, final int ahp) {
		return 0;
	}
	
	@Override
	public final int getDefense(final Element2 asender, final short aparam) {
		return 0;
	}
	
	@Override
	public final int getSpeed(final Element2 asender, final short aparam) {
		return 0;
	}
	
	@Override
	public final int getSlotValue(final Panel aparamPanel, final short asrc) {
		return 0;
	}
	
	@Override
	public final int getCritChance(final Element2 asender, final short aparam) {
		return 0;
	}
	
	@Override
	public final void release() {
		// Clears visible even when no panel is up. Unlocking, hiding and cancelling happen only
		// for a live panel, and clearing panel and handle makes a second release do nothing more.
		PopupPanel.visible = false;
		if(this.panel != null) {
			if(GameScene.mapRenderer.mode == 1) {
				Player.unlockPanel(GameScene.mapRenderer.flagId);
			}
			this.panel.hide();
			this.panel = null;
			GameScene.ticker1.cancel(this.handle);
			this.handle = null;
		}
	}
	
}
