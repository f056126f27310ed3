// Stand-in for the game server's warehouse: the part of GameServer that keeps each role's three tabs of 42 slots, opens them, stores items from the bag and withdraws them, unlocks tabs for gold and sorts a tab.
package stubs;

import java.io.IOException;
import java.util.HashMap;

import com.SybeNex.ui.PacketDispatcher;

import static com.SybeNex.ui.GameConnection.readInt;
import static com.SybeNex.ui.GameConnection.readShort;
import static stubs.GameServer.send;

public class Warehouse
{
	// ---------------------------------------------------------------- requests the client sends
	/** WarehouseScreen opened: [byte tabs it knows unlocked]; answered by STORE_DATA. */
	static final int OPEN = 0x0229;
	/** A store: [short item id][byte bag slot][byte tab]; answered by STORE_RESULT and BAG_REMOVED. */
	static final int STORE = 0x0228;
	/** A withdrawal: [short item id][byte warehouse slot]; answered by BAG_ITEMS and STORE_WITHDRAWN. */
	static final int WITHDRAW = 0x0226;
	/** A tab sorted (WarehouseScreen's 60): [int tab + 1]; answered by STORE_DATA (the tab cleared, then its items). */
	static final int SORT = 93;
	/** The unlock requests' group (GameScene.trigger 138 sets it as WarehouseScreen.targetId); the commands 11, 21, 31 name the tab. */
	static final int UNLOCK_GROUP = 138;

	static final int TABS = 3;
	static final int TAB_SLOTS = 42;
	/** The gold that unlocking a tab takes. */
	static final int UNLOCK_GOLD = 100;

	/** A role's warehouse: its items by flat slot (tab * 42 + cell) and the tabs unlocked. */
	public static class Store
	{
		public final GameServer.Item[] items = new GameServer.Item[TABS * TAB_SLOTS];
		public int unlocked = 1;
	}

	final GameServer server;
	final HashMap<GameServer.Role, Store> stores = new HashMap<GameServer.Role, Store>();

	Warehouse(GameServer server)
	{
		this.server = server;
	}

	/** The role's warehouse (a new one: the first tab unlocked, empty). */
	public Store store(GameServer.Role role)
	{
		Store store = stores.get(role);
		if(store == null)
		{
			store = new Store();
			stores.put(role, store);
		}
		return store;
	}

	void handle(GameServer.Session session, int command, byte[] req) throws IOException
	{
		GameServer.Role role = session.role;
		if(role == null)
		{
			return;
		}
		Store store = store(role);
		int group = readShort(req, 4);
		int pos = 7;
		if(group == UNLOCK_GROUP)
		{
			unlock(session, store, command / 10 - 1);
			return;
		}
		if(group != 0)
		{
			return;
		}
		switch(command)
		{
			case OPEN:
				send(session, PacketDispatcher.STORE_DATA, data(store.unlocked, store.items, 0, store.items.length));
				return;
			case STORE:
				put(session, store, readShort(req, pos), req[pos + 2], req[pos + 3]);
				return;
			case WITHDRAW:
				take(session, store, readShort(req, pos), req[pos + 2]);
				return;
			case SORT:
				sort(session, store, readInt(req, pos) - 1);
				return;
		}
	}

	/** Into the first empty slot of the tab: STORE_RESULT [bag slot][warehouse slot] ((-1, -1) refused), then BAG_REMOVED. */
	void put(GameServer.Session session, Store store, short id, byte bagSlot, byte tab) throws IOException
	{
		GameServer.Item item = session.role.item(bagSlot);
		int slot = -1;
		for(int i = tab * TAB_SLOTS; tab >= 0 && tab < store.unlocked && slot < 0 && i < (tab + 1) * TAB_SLOTS; i++)
		{
			if(store.items[i] == null)
			{
				slot = i;
			}
		}
		if(item == null || item.id != id || item.kind == 0 || slot < 0)
		{
			send(session, PacketDispatcher.STORE_RESULT, new byte[] {-1, -1});
			return;
		}
		session.role.bag.remove(item);
		store.items[slot] = item.copy(item.count, (byte)slot);
		send(session, PacketDispatcher.STORE_RESULT, new byte[] {bagSlot, (byte)slot});
		send(session, PacketDispatcher.BAG_REMOVED, new byte[] {1, bagSlot});
	}

	/** Into the bag's first empty slot: BAG_ITEMS, then STORE_WITHDRAWN [warehouse slot] (-1 refused). */
	void take(GameServer.Session session, Store store, short id, byte slot) throws IOException
	{
		GameServer.Item item = slot >= 0 && slot < store.items.length ? store.items[slot] : null;
		if(item == null || item.id != id || session.role.freeSlot() < 0)
		{
			send(session, PacketDispatcher.STORE_WITHDRAWN, new byte[] {-1});
			return;
		}
		store.items[slot] = null;
		session.role.gain(item, item.count);
		send(session, PacketDispatcher.BAG_ITEMS, GameServer.bag(session.role));
		send(session, PacketDispatcher.STORE_WITHDRAWN, new byte[] {slot});
	}

	/** The next tab (1 or 2, the commands 21 and 31) for UNLOCK_GOLD gold; the screen closes on the request. */
	void unlock(GameServer.Session session, Store store, int tab) throws IOException
	{
		GameServer.Role role = session.role;
		if(tab != store.unlocked || tab >= TABS)
		{
			server.sendText(session, "仓库", "请先开启前面的仓库");
			return;
		}
		if(role.gold < UNLOCK_GOLD)
		{
			server.sendText(session, "仓库", "金币不足，开启仓库需要" + UNLOCK_GOLD + "金币");
			return;
		}
		role.gold -= UNLOCK_GOLD;
		store.unlocked++;
		server.sendPurse(session);
		server.sendText(session, "仓库", "仓库" + (tab + 1) + "已开启");
	}

	/** The tab's items to its first slots by item id: STORE_DATA clearing the tab, then its items. */
	void sort(GameServer.Session session, Store store, int tab) throws IOException
	{
		if(tab < 0 || tab >= store.unlocked)
		{
			return;
		}
		java.util.ArrayList<GameServer.Item> held = new java.util.ArrayList<GameServer.Item>();
		for(int i = tab * TAB_SLOTS; i < (tab + 1) * TAB_SLOTS; i++)
		{
			if(store.items[i] != null)
			{
				held.add(store.items[i]);
			}
			store.items[i] = null;
		}
		java.util.Collections.sort(held, new java.util.Comparator<GameServer.Item>()
		{
			public int compare(GameServer.Item a, GameServer.Item b)
			{
				return a.id - b.id;
			}
		});
		for(int n = 0; n < held.size(); n++)
		{
			store.items[tab * TAB_SLOTS + n] = held.get(n).copy(held.get(n).count, (byte)(tab * TAB_SLOTS + n));
		}
		send(session, PacketDispatcher.STORE_DATA, new byte[] {(byte)(-tab - 1), 0});
		send(session, PacketDispatcher.STORE_DATA, data(store.unlocked, store.items, tab * TAB_SLOTS, TAB_SLOTS));
	}

	/** STORE_DATA: [byte op: the tabs unlocked][byte n], the n item records (GameServer.records) of the slots from..from + count. */
	static byte[] data(int unlocked, GameServer.Item[] items, int from, int count)
	{
		java.util.ArrayList<GameServer.Item> held = new java.util.ArrayList<GameServer.Item>();
		for(int i = from; i < from + count; i++)
		{
			if(items[i] != null)
			{
				held.add(items[i]);
			}
		}
		byte[] records = GameServer.records(held.toArray(new GameServer.Item[0]));
		byte[] body = new byte[1 + records.length];
		body[0] = (byte)unlocked;
		System.arraycopy(records, 0, body, 1, records.length);
		return body;
	}
}
