// Stand-in for the game server's shops: the part of GameServer that keeps the NPC shop's stock (its pages, its goods' text, buying and selling to the NPC) and the goods shop (LevelPanel) that an NPC's option opens, each answered from its own state.
package stubs;

import java.io.IOException;

import com.SybeNex.ui.PacketDispatcher;

import static com.SybeNex.ui.GameConnection.readInt;
import static com.SybeNex.ui.GameConnection.readShort;
import static com.SybeNex.ui.GameConnection.writeInt;
import static com.SybeNex.ui.GameConnection.writeUnicode;
import static stubs.GameServer.send;
import static stubs.GameServer.writeShort;

/**
 * The rules of this stand-in: the NPC shop (layout 106) sells the goods of GOODS for gold while
 * its stock lasts, PAGE_ROWS a page; the NPC buys back any bag item but a quest's for its price in
 * gold a piece. The goods shop (LEVEL_LAYOUT) sells LEVEL_GOODS without a stock, paid from the
 * purse by the pay code that the purchase dialog sends (MONEY's codes). Bought goods go on their
 * stack in the bag, or a new slot; every purchase and sale sends the bag's change and the purse.
 */
public class Shop
{
	// ---------------------------------------------------------------- requests the client sends
	/** Layout 106's first-layout script and its page buttons (script opcode 512): [int page]; answered by SHOP_PAGE. */
	static final int PAGE = 0x0350;
	/** The buy form 135 (script opcode 581): [int goods id][short amount]. */
	static final int BUY = 0x0351;
	/** The sell form 101 (script opcode 579): [short item id][byte slot][int amount]. */
	static final int SELL = 0x0352;
	/** The buy form's child 2 (script opcode 512, the goods id written in by opcode 580): [int goods id]; answered by its text. */
	static final int GOODS_TEXT = 0x0353;
	/** PurchaseScene's buy, the command that GOODS_SHOP names: [int level index][short group][short goods id][short amount][byte pay code]. */
	static final int LEVEL_BUY = 0x0354;

	static final int PAGE_ROWS = 4;
	/** The goods shop's layout (LevelPanel's scene) and its level index. */
	static final short LEVEL_LAYOUT = 107;
	static final int LEVEL_INDEX = 1;

	/** A good: its id, its price, level, and the item it puts in the bag. */
	static class Goods
	{
		final int id;
		final int price;
		final byte level;
		final GameServer.Item item;

		Goods(int id, int price, int level, GameServer.Item item)
		{
			this.id = id;
			this.price = price;
			this.level = (byte)level;
			this.item = item;
		}
	}

	static GameServer.Item item(int id, int icon, int quality, int kind, String name, String note)
	{
		return new GameServer.Item((short)id, (short)1, (short)icon, (byte)0, (byte)quality, (byte)kind, name).use((byte)0, 0, note);
	}

	/** The NPC shop's goods, in the order of its pages. */
	static final Goods[] GOODS = {
		new Goods(101, 20, 1, item(1001, 30130, 1, 1, "金创药", "恢复50点生命").use(GameServer.HEAL, 50, "恢复50点生命")),
		new Goods(102, 50, 1, item(1005, 30905, 1, 1, "回城卷", "回到村庄")),
		new Goods(103, 200, 10, item(1004, 30143, 1, 1, "强化石", "使装备的星级提升一级").use(GameServer.ENHANCE_STONE, 1, "使装备的星级提升一级")),
		new Goods(104, 900, 10, item(3004, 30906, 2, 3, "铁甲", "防御+20")),
		new Goods(105, 30, 1, item(3003, 30144, 0, 2, "玄铁", "打造材料")),
		new Goods(106, 80, 5, item(1006, 30907, 2, 1, "灵芝", "恢复200点生命").use(GameServer.HEAL, 200, "恢复200点生命")),
	};
	/** The goods shop's goods. */
	static final Goods[] LEVEL_GOODS = {
		new Goods(201, 40, 1, item(1002, 30140, 1, 1, "经验丹", "获得5点经验").use(GameServer.EXP_PILL, 5, "获得5点经验")),
		new Goods(202, 60, 5, GOODS[5].item),
		new Goods(203, 45, 1, GOODS[1].item),
	};

	final GameServer server;
	/** The NPC shop's stock, by the place of the goods in GOODS. */
	public final short[] stock = {20, 10, 5, 2, 30, 8};

	Shop(GameServer server)
	{
		this.server = server;
	}

	/** Answers the requests of this part; the others are not its. Runs under the server's lock. */
	void handle(GameServer.Session session, int command, byte[] req) throws IOException
	{
		GameServer.Role role = session.role;
		if(role == null)
		{
			return;
		}
		int pos = 7;
		switch(command)
		{
			case PAGE:
				send(session, PacketDispatcher.SHOP_PAGE, page(readInt(req, pos)));
				return;
			case GOODS_TEXT:
			{
				int i = goods(GOODS, readInt(req, pos));
				if(i >= 0)
				{
					server.sendText(session, GOODS[i].item.name, GOODS[i].item.note + "，售价" + GOODS[i].price + "金，库存" + stock[i]);
				}
				return;
			}
			case BUY:
			{
				int i = goods(GOODS, readInt(req, pos));
				short amount = readShort(req, pos + 4);
				if(i < 0 || amount <= 0 || amount > stock[i])
				{
					server.sendText(session, "出错啦", "请输入合理的数量");
				}
				else if(buy(session, GOODS[i], amount, (byte)1))
				{
					stock[i] -= amount;
					byte[] body = new byte[6];
					writeInt(GOODS[i].id, body, 0);
					writeShort(stock[i], body, 4);
					send(session, PacketDispatcher.SHOP_COUNT, body);
				}
				return;
			}
			case LEVEL_BUY:
			{
				int i = goods(LEVEL_GOODS, readShort(req, pos + 6));
				short amount = readShort(req, pos + 8);
				if(readInt(req, pos) != LEVEL_INDEX || i < 0 || amount <= 0)
				{
					server.sendText(session, "出错啦", "请输入合理的数量");
					return;
				}
				buy(session, LEVEL_GOODS[i], amount, req[pos + 10]);
				return;
			}
			case SELL:
			{
				GameServer.Item item = role.item(req[pos + 2]);
				int amount = readInt(req, pos + 3);
				if(item == null || item.id != readShort(req, pos) || amount <= 0 || amount > item.count)
				{
					server.sendText(session, "出错啦", "出售数量不正确");
				}
				else if(item.kind == 0)
				{
					server.sendText(session, "提示", "任务物品不能出售");
				}
				else
				{
					role.gold += item.price * amount;
					server.consume(session, item, amount);
					server.sendPurse(session);
				}
				return;
			}
		}
	}

	static int goods(Goods[] table, int id)
	{
		for(int i = 0; i < table.length; i++)
		{
			if(table[i].id == id)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * amount of the goods for their price from the purse of the pay code (1 gold, 2 silver, 4
	 * balance, 8 silverCount, 16 tokens), into the bag: on its stack (equipment takes a slot a
	 * piece); BAG_GAINED and the purse. False, and a text, when the purse or the bag is short.
	 * Code 2 comes only from the goods shop's (pay type 1) second option, which the dialog counts
	 * at 20 of code 1 (its multiplier): that purse pays the total that the dialog shows, a 20th.
	 */
	boolean buy(GameServer.Session session, Goods goods, int amount, byte pay) throws IOException
	{
		GameServer.Role role = session.role;
		int cost = goods.price * amount / (pay == 2 ? 20 : 1);
		int[] purse = {role.gold, role.silver, role.balance, role.silverCount, role.tokens};
		int kind = Integer.numberOfTrailingZeros(pay & 0x1F);
		GameServer.Item stack = goods.item.kind == 3 ? null : GameServer.item(role, goods.item.id);
		int slots = stack != null ? 0 : goods.item.kind == 3 ? amount : 1;
		if(kind > 4 || purse[kind] < cost)
		{
			server.sendText(session, "提示", "金钱不足，需要" + cost);
			return false;
		}
		if(GameServer.BAG_SLOTS - role.bag.size() < slots)
		{
			server.sendText(session, "出错啦", "背包已满");
			return false;
		}
		purse[kind] -= cost;
		role.gold = purse[0];
		role.silver = purse[1];
		role.balance = purse[2];
		role.silverCount = purse[3];
		role.tokens = purse[4];
		GameServer.Item[] gained = new GameServer.Item[Math.max(slots, 1)];
		if(stack != null)
		{
			stack.count += amount;
			gained[0] = stack;
		}
		for(int i = 0; i < slots; i++)
		{
			gained[i] = role.gain(goods.item, slots == 1 ? amount : 1);
		}
		send(session, PacketDispatcher.BAG_GAINED, GameServer.records(gained));
		server.sendPurse(session);
		return true;
	}

	/** SHOP_PAGE: [short pages][short page][byte n], per row [int goods id][int price][short icon][short stock][byte level][byte quality][UTF-16 name]. */
	byte[] page(int page)
	{
		int listed = 0;
		for(int i = 0; i < GOODS.length; i++)
		{
			listed += stock[i] > 0 ? 1 : 0;
		}
		int pages = (listed + PAGE_ROWS - 1) / PAGE_ROWS;
		page = Math.max(1, Math.min(page, pages));
		byte[] body = new byte[5 + PAGE_ROWS * 40];
		writeShort(pages, body, 0);
		writeShort(page, body, 2);
		int pos = 5;
		for(int i = 0, row = 0; i < GOODS.length; i++)
		{
			if(stock[i] <= 0 || row++ / PAGE_ROWS != page - 1)
			{
				continue;
			}
			GameServer.Item item = GOODS[i].item;
			writeInt(GOODS[i].id, body, pos);
			writeInt(GOODS[i].price, body, pos + 4);
			writeShort(item.icon, body, pos + 8);
			writeShort(stock[i], body, pos + 10);
			body[pos + 12] = GOODS[i].level;
			body[pos + 13] = item.quality;
			writeUnicode(item.name, body, pos + 14);
			pos += 16 + item.name.length() * 2;
			body[4]++;
		}
		return java.util.Arrays.copyOf(body, pos);
	}

	/**
	 * The NPC's option that opens the goods shop, for the role of that name in the world:
	 * GOODS_SHOP, its head in 32 bytes (PacketDispatcher.GOODS_SHOP), then [short count] and per
	 * good a [byte page 0][byte 0] prefix and [short goods id][byte quality][byte level][short
	 * icon][int price][UTF-16 name].
	 */
	public void openGoods(String name) throws IOException
	{
		synchronized(server)
		{
			GameServer.Session session = server.sessionOf(server.role(name));
			if(session != null)
			{
				send(session, PacketDispatcher.GOODS_SHOP, goodsShop());
			}
		}
	}

	byte[] goodsShop()
	{
		byte[] body = new byte[30 + LEVEL_GOODS.length * 40];
		writeInt(LEVEL_INDEX, body, 0);
		writeShort(LEVEL_LAYOUT, body, 4);
		body[8] = 1;
		writeShort(LEVEL_BUY, body, 11);
		body[13] = 1;
		writeShort(LEVEL_GOODS.length, body, 28);
		int pos = 30;
		for(Goods goods : LEVEL_GOODS)
		{
			writeShort(goods.id, body, pos + 2);
			body[pos + 4] = goods.item.quality;
			body[pos + 5] = goods.level;
			writeShort(goods.item.icon, body, pos + 6);
			writeInt(goods.price, body, pos + 8);
			writeUnicode(goods.item.name, body, pos + 12);
			pos += 14 + goods.item.name.length() * 2;
		}
		return java.util.Arrays.copyOf(body, pos);
	}
}
