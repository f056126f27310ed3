/*
 * Shows a popup of actions the local player can take on another player and carries out the chosen
 * one. bind stores the target's NamedEntry and sprite, then calls update. update parses the scene
 * on first use, refreshes the label while the panel is visible, or re-activates a hidden panel.
 * Menu commands arrive in getStatValue, which mostly checks that the target is online, sends a
 * request keyed by target.value through GameScene.packetSender, posts a chat notice and hides the
 * menu. Hiding keeps the parsed panel for reuse, while getSlotValue drops it so the next update
 * parses again.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class PlayerActionMenu extends Element implements BattleCallback{
	TextBlock animation;
	Panel sprite;
	NamedEntry target;
	PlayerSprite targetPlace;
	/**
	 * Scene id that update loads when the panel is first built.
	 */
	short code;
	Player gameState;
	GameScene sceneManager;
	boolean online;
	/**
	 * Receives commands this menu does not handle; when none is given it is set to the menu
	 * itself, which getStatValue treats as having no listener.
	 */
	BattleCallback listener;
	
	public PlayerActionMenu(short code,BattleCallback lis)
	{
		this.code = code;
		this.sceneManager = Engine.sceneLoader;
		this.online = true;
		if(lis == null)
		{
			this.listener = this;
		}
		else
		{
			this.listener = lis;
		}
	}
	/**
	 * gameState is re-read from GameScene.mapRenderer on every bind, before update uses it.
	 */
	public final void bind(NamedEntry quote,PlayerSprite p) {
		this.target = quote;
		this.targetPlace = p;
		this.gameState = GameScene.mapRenderer;
		update();
	}
	/**
	 * Builds the panel from scene bytes delivered as a CacheEntry in param3 instead of loading
	 * them directly; the other arguments are not read. The steps match the first branch of update,
	 * including the -5 event before activation.
	 */
	@Override
	protected final void onEvent(int startID, int sprite,
			int event_id, int param2, Object param3) {
		
		ObjLoader.cache.release((CacheEntry)param3);
		byte[] packetData = (byte[])((CacheEntry)param3).value;
		this.sprite = this.sceneManager.parseSprite(packetData,0,this);
		this.animation = (TextBlock)this.sprite.getChild(1);
		this.animation.caption = target.label;
		this.sprite.onEvent(0,0,-5,0,null);
		this.sceneManager.activateSprite(this.sprite,true);
	}

	@Override
	protected final byte update() {
		synchronized (this) {
			if(this.sprite == null)
			{
				// First use loads scene code with type 9 and parses it with this menu as the
				// callback.
				byte[] stageDefinition = Engine.loadScene(code,(byte)9,new ActorNode());
				this.sprite = this.sceneManager.parseSprite(stageDefinition,0,this);
				this.animation = (TextBlock)this.sprite.getChild(1);
				this.animation.caption = target.label;
				this.sprite.onEvent(0,0,-5,0,null);
				this.sceneManager.activateSprite(this.sprite,true);
			}
			else if(this.sprite.visible)
			{
				// Later binds write the label into lines[0]; caption is set only when the panel is
				// first parsed.
				this.animation.lines[0] = target.label;
				this.sprite.refresh();
				this.sceneManager.moveSpriteToList(this.sprite);
			}
			else
			{
				this.animation.lines[0] = target.label;
				Element2.setActiveRecursive(this.sprite,true);
				this.sceneManager.activateSprite(this.sprite,true);
			}
		}
		return 0;
	}

	@Override
	protected final void reset() {
		
	}

	/**
	 * Returns 0 for every command. Most actions require the target to be online and end with
	 * release so the menu closes. A failed trade send keeps the menu open, as do the rank checks
	 * and the team notices.
	 */
	@Override
	public final int getStatValue(Element2 host, short menuCommand) {
		// commands raised by the menu's own panel are ignored
		if(host != this.sprite)
		{
			switch(menuCommand)
			{
			case 2 :
				if(!this.online)
				{
					SimpleDialog.updateSlot("提示","[" + this.target.label + "]没有上线",(byte)0);
					return 0;
				}
				this.gameState.sideMenu.selectedId = target.value;
				this.gameState.sideMenu.update();
				release();
				break;
			case 3 :
				if(!this.online)
				{
					SimpleDialog.updateSlot("提示","[" + this.target.label + "]没有上线",(byte)0);
					return 0;
				}
				// Invites are refused while in a team unless the own record panels[4] has flags 1 (leader).
				if(this.gameState.player.gameTable.depth != 0 && this.gameState.player.panels[4].flags != 1)
				{
					this.gameState.player.sendChatMessage("你不是队长或者已经有队伍了，不能发起组队邀请",0);
				}
				else if(this.gameState.player.gameTable.hasStackWithId(this.target.value))
				{
					this.gameState.player.sendChatMessage("对方已经在你的队伍中了",0);
				}
				else
				{
					GameScene.packetSender.sendPacketWithInt((short)0,(short)9,(byte)1,this.target.value);
					this.gameState.player.sendChatMessage("你的组队请求已经发出",0);
					release();
				}
				break;
			case 4 :
				// The menu closes only if the trade request was sent; on failure an error dialog
				// appears and the menu stays open.
				if(GameScene.packetSender.sendPacketWithInt((short)0,(short)68,(byte)1,this.target.value))
				{
					this.gameState.player.sendChatMessage("你的交易请求已经发出，正在等待\""+this.target.label+"\"答复",0);
					release();
				}
				else
				{
					SimpleDialog.updateSlot("出错啦","发送消息失败",(byte)-1);
				}
				break;
			case 5 :
				if(!this.online)
				{
					SimpleDialog.updateSlot("提示","[" + this.target.label + "]没有上线",(byte)0);
					return 0;
				}
				ChatPanel.openSession(this.target.value,this.target.label);
				release();
				break;
			case 6 :
				if(this.targetPlace != null)
				{
					this.gameState.currentPlace = this.targetPlace;
					release();
				}
				break;
			case 7 :
				if(!this.online)
				{
					SimpleDialog.updateSlot("提示","[" + this.target.label + "]没有上线",(byte)0);
					return 0;
				}
				GameScene.packetSender.sendChatMessage((byte)1,this.target.value,"Hi,你好!很高兴看到你");
				release();
				break;
			case 8 :
				if(!this.online)
				{
					SimpleDialog.updateSlot("提示","[" + this.target.label + "]没有上线",(byte)0);
					return 0;
				}
				// Opcode 17 takes a 7-byte body: target.value written from offset 0 and a sub-code
				// in byte 6 (0 here, 2 for command 9, 1 for 13), with the bytes between left zero.
				byte[] sendData = new byte[7];
				GameConnection.writeShort(this.target.value,sendData,0);					
				sendData[6] = 0;
				GameScene.packetSender.sendPacketWithBody((short)0,(short)17,(byte)1,sendData);
				release();
				break;
			case 9 :
				sendData = new byte[7];
				GameConnection.writeShort(this.target.value,sendData,0);					
				sendData[6] = 2;
				GameScene.packetSender.sendPacketWithBody((short)0,(short)17,(byte)1,sendData);
				release();
				break;
			case 10 :
				if(!this.online)
				{
					SimpleDialog.updateSlot("提示","[" + this.target.label + "]没有上线",(byte)0);
					return 0;
				}
				// clanRank must be positive (a vice leader or the leader) to recruit.
				if(this.gameState.clanRank <= 0)
				{
					this.gameState.player.sendChatMessage("你不是族长或者副族长，不能招收家人",0);
				}
				else
				{
					this.gameState.player.sendChatMessage("你的请求已经发出，正在等待\""+this.target.label+"\"答复",0);
					GameScene.packetSender.sendPacketWithInt((short)0,(short)20,(byte)1,this.target.value);
					release();
				}
				break;
			case 11 :
				if(!this.online)
				{
					SimpleDialog.updateSlot("提示","[" + this.target.label + "]没有上线",(byte)0);
					return 0;
				}
				// guildRank must be at least 2 (a vice master or the master) to recruit.
				if(this.gameState.guildRank < 2)
				{
					this.gameState.player.sendChatMessage("你不是帮主或者副帮主，不能招收帮众",0);
				}
				else
				{
					this.gameState.player.sendChatMessage("你的请求已经发出，正在等待\""+this.target.label+"\"答复",0);
					GameScene.packetSender.sendPacketWithInt((short)0,(short)36,(byte)1,this.target.value);
					release();
				}
				break;
			case 12 :
				MailScreen.openCompose(this.target,"");
				release();
				break;
			case 13 :
				sendData = new byte[7];
				GameConnection.writeShort(this.target.value,sendData,0);					
				sendData[6] = 1;
				GameScene.packetSender.sendPacketWithBody((short)0,(short)17,(byte)1,sendData);
				release();
				break;
			case 14 :
				sendData = new byte[4];
				GameConnection.writeShort(this.target.value,sendData,0);
				GameScene.packetSender.sendPacketWithBody((short)0,(short)133,(byte)1,sendData);
				release();
				break;
			case 20 :
				GameScene.packetSender.sendPacketWithInt((short)0,(short)14,(byte)1,this.target.value);
				release();
				break;
			case 21 :
				GameScene.packetSender.sendPacketWithInt((short)0,(short)13,(byte)1,this.target.value);
				release();
				break;
			case 22 :
				GameScene.packetSender.sendPacketWithInt((short)0,(short)18,(byte)1,this.target.value);
				release();
				break;
			case 23 :
				GameScene.packetSender.sendPacketWithInt((short)0,(short)27,(byte)1,this.target.value);
				release();
				break;
			case 24 :
				this.gameState.player.gameTable.controller.update();
				release();
				break;
			case 25 :
				GameScene.packetSender.sendPacketWithInt((short)0,(short)12,(byte)1,this.target.value);
				release();
				break;
			case 26 :
				// Opcode 19 takes a 5-byte body with its sub-code in byte 4: 0, 1 or 2 for
				// commands 26, 27 and 28.
				sendData = new byte[5];
				GameConnection.writeShort(this.target.value,sendData,0);
				sendData[4] = 0;
				GameScene.packetSender.sendPacketWithBody((short)0,(short)19,(byte)1,sendData);
				release();
				break;
			case 27 :
				sendData = new byte[5];
				GameConnection.writeShort(this.target.value,sendData,0);
				sendData[4] = 1;
				GameScene.packetSender.sendPacketWithBody((short)0,(short)19,(byte)1,sendData);
				release();
				break;
			case 28 :
				sendData = new byte[5];
				GameConnection.writeShort(this.target.value,sendData,0);
				sendData[4] = 2;
				GameScene.packetSender.sendPacketWithBody((short)0,(short)19,(byte)1,sendData);
				release();
				break;
			case 29 :
				GameScene.packetSender.sendPacketWithInt((short)0,(short)71,(byte)1,this.target.value);
				release();
				break;
			case 30 :
				GameScene.packetSender.sendPacketWithInt((short)0,(short)85,(byte)1,this.target.value);
				release();
				this.gameState.player.sendChatMessage("你的请求已经发出，正在等待\""+this.target.label+"\"答复",0);
				break;
			case 31 :
				// Unlike the other online checks, an offline target here also closes the menu.
				if(!this.online)
				{
					SimpleDialog.updateSlot("提示","[" + this.target.label + "]没有上线",(byte)0);
					release();
					break;
				}
				// The dialog reports back to this menu with option ids 51 and 52, handled below:
				// 51 sends opcode 94 for the target and 52 does nothing.
				SimpleDialog.showWithOptions("追杀","确定;取消","追杀仇人需要消耗一个;#FF0000复仇令;(商城有售)", new short[]{51,52},this);
				release();
				// close the panel with id 110 if it is open
				Panel temp_sprite = Engine.sceneLoader.find((short)110);
				if(temp_sprite != null)
				{
					temp_sprite.host.getSlotValue(temp_sprite,(short)50);
				}
				break;
			case 50 :
				release();
				break;
			case 51 :
				GameScene.packetSender.sendPacketWithInt((short)0,(short)94,(byte)1,this.target.value);
				break;
			case 52 :
				break;
			case 53 :
				// Confirmation for command 53: option 54 sends the request below and 52 cancels.
				SimpleDialog.showWithOptions("推迟御林军","确定;取消","确定要解除;#FF0000"+this.target.label+";的御林军职务吗？",new short[]{54,52},this);
				release();
				break;
			case 54 :
				// The fixed bytes 0x05 and 0x0E lead the 6-byte body, followed by target.value
				// from offset 2.
				byte[] userData = new byte[6];
				userData[0] = 0x05;
				userData[1] = 0x0E;
				GameConnection.writeShort(this.target.value,userData,2);
				GameScene.packetSender.sendPacketWithBody((short)0,(short)127,(byte)1,userData);
				break;
			default :
				// Forwarding only to a distinct listener stops this method from calling itself.
				if(this.listener != this)
				{
					this.listener.getStatValue(host,menuCommand);
				}
				break;
			}
		}
		return 0;
	}
	@Override
	public final int getLength(int data3) {
		return 0;
	}

	@Override
	public final byte checkHit(int touchX, int touchY, byte touchEvent) {
		return 0;
	}

	public final void hide() { release(); }
	/**
	 * Removes and deactivates the panel but keeps sprite and animation, so the next update takes
	 * the re-activate branch instead of parsing again.
	 */
	@Override
	public final void release() {
		this.sceneManager.removeSprite(this.sprite);
		Element2.setActiveRecursive(this.sprite,false);
	}
	@Override
	public final int getDefense(Element2 source, short eventCode) {
		return 0;
	}
	@Override
	public final int getDamageRange(Element2 currentTarget, short attackType,
			int attackerUid, int attackerId) {
		return 0;
	}
	@Override
	public final int getHitChance(Element2 source, short eventCode) {
		return 0;
	}
	@Override
	public final int getCritChance(Element2 source, short eventCode) {
		return 0;
	}
	/**
	 * Forgets the parsed panel so the next update reloads scene code and parses a new one; slotId
	 * is ignored.
	 */
	@Override
	public final int getSlotValue(Panel host,short slotId) {
		this.sprite = null;
		this.animation = null;
		return 0;
	}
	@Override
	public final int getSpeed(Element2 source, short eventCode) {
		return 0;
	}
	@Override
	public final int getTeamId(Element2 source) {
		return 0;
	}
	@Override
	public final boolean draw(Canvas canvas, Paint paint, int screenHeight) {
		return false;
	}
}
