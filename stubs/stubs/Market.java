// Stand-in for the game server's market, consignment and auction: the part of GameServer that keeps the buy orders of every role and sells to them, the consignment listings and their buys, and the auctioneer's lots, moving gold and items between the roles involved.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import com.SybeNex.ui.ConsignmentWindow;
import com.SybeNex.ui.MarketWindow;
import com.SybeNex.ui.PacketDispatcher;

import static com.SybeNex.ui.GameConnection.readInt;
import static com.SybeNex.ui.GameConnection.readShort;
import static com.SybeNex.ui.GameConnection.readUnicodeString;
import static com.SybeNex.ui.GameConnection.writeInt;
import static com.SybeNex.ui.GameConnection.writeUnicode;
import static stubs.GameServer.send;
import static stubs.GameServer.writeShort;

/**
 * The rules of this stand-in: a buy order (MarketWindow's page 2) names a category and subcategory
 * of MarketWindow's tables and takes its price times its count and a 5% fee from the buyer's gold;
 * an item of that kind sold to it (the market's sell or SellScreen) goes to the buyer's bag and its
 * price to the seller's gold; a cancel gives back what is left and half its fee. A consignment
 * listing takes the items out of the seller's bag and 5 gold a piece; a buy pays the price and a
 * 5% fee to the seller's gold and puts the items in the buyer's bag; a delist puts them back. The
 * auctioneer (an NPC's option, openAuction) shows LOTS, three a page, and searches them by name,
 * quality and level.
 */
public class Market
{
	// ---------------------------------------------------------------- requests the client sends
	/** MarketWindow and SellScreen: [int offset][byte list: 0 own orders, 1 search, 2 quote, 3 SellScreen's quote][cat][sub][quality][price or level]. */
	static final int LIST = 0x80FF;
	/** MarketWindow's button 32, a buy order: [cat][sub][grade][quality][int price][int count]. */
	static final int ORDER = 0x00FE;
	/** GameConnection.sendSellItem: [short item id][byte slot][int count][int order id, or a listing's price][byte mode: 0 market, 1 SellScreen, 2 consign]. */
	static final int SELL = 0x0216;
	/** MarketWindow's cancel (case 1): [int order id]. */
	static final int CANCEL = 0x0232;
	/** ConsignmentWindow: [int offset][byte list: 0 own, 1 search][cat][sub][three filters]. */
	static final int CONSIGNED = 0x0233;
	/** ConsignmentWindow's delist: [int listing id]. */
	static final int DELIST = 0x0231;
	/** A listing's item asked for (ConsignmentWindow's column 1, PurchaseDialog's 5): [int listing id]; answered by ITEM_DETAIL. */
	static final int LISTING_ITEM = 0x0109;
	/** The windows closed (MarketWindow 0x0100, ConsignmentWindow 0x0106): no body, no answer. */
	static final int MARKET_CLOSED = 0x0100;
	static final int CONSIGN_CLOSED = 0x0106;
	/** The auction panel's page buttons (layout 146, script opcode 512): [int page]; only layout 146 sends it. */
	static final int AUCTION_ASK = 0x0360;
	/** The auction panel's search (script opcode 582): [type][quality][cat][min level][max level][UTF-16 keyword]; only layout 146 sends it. */
	static final int AUCTION_SEARCH = 0x0361;

	static final int PAGE = 3;
	/** Hours a buy order or a listing stays, in minutes. */
	static final int MINUTES = 24 * 60;
	/** The auctioneer's lots: goods id, price, seconds left, icon, count, level, quality; LOT_NAMES. */
	static final int[][] LOTS = {{1, 800, 3600, 30131, 1, 20, 2}, {2, 300, 7200, 30143, 5, 1, 1}, {3, 1500, 5400, 30131, 1, 40, 4}, {4, 60, 1800, 30130, 10, 1, 0}};
	static final String[] LOT_NAMES = {"精钢剑", "强化石", "玄铁重剑", "金创药"};

	public static class Order
	{
		public final int id;
		public final GameServer.Role buyer;
		public final byte cat, sub, quality, level;
		public final int price;
		public int count;
		/** The count ordered, and the fee paid for it. */
		final int ordered;
		final int fee;

		Order(int id, GameServer.Role buyer, byte[] req, int pos)
		{
			this.id = id;
			this.buyer = buyer;
			this.cat = req[pos];
			this.sub = req[pos + 1];
			this.quality = (byte)Math.max(0, Math.min(6, req[pos + 2]));
			this.level = (byte)Math.max(0, Math.min(5, req[pos + 3]));
			this.price = readInt(req, pos + 4);
			this.count = readInt(req, pos + 8);
			this.ordered = count;
			this.fee = price * count / 20;
		}

		/** An item this order takes: equipment for the equipment rows, else by the subcategory's name. */
		boolean takes(GameServer.Item item)
		{
			if(cat == 1 || cat == 2)
			{
				return item.kind == 3;
			}
			String[] names = MarketWindow.subCategoryNames[cat];
			for(int i = 1; i < names.length; i++)
			{
				if((sub == 0 || sub == i) && names[i].equals(item.name))
				{
					return true;
				}
			}
			return false;
		}
	}

	public static class Listing
	{
		public final int id;
		public final GameServer.Role seller;
		public final GameServer.Item item;
		public final int price;
		final byte cat;

		Listing(int id, GameServer.Role seller, GameServer.Item item, int price)
		{
			this.id = id;
			this.seller = seller;
			this.item = item;
			this.price = price;
			this.cat = category(item);
		}
	}

	final GameServer server;
	/** The buy orders of every role, and the consignment listings, oldest first. */
	public final ArrayList<Order> orders = new ArrayList<Order>();
	public final ArrayList<Listing> listings = new ArrayList<Listing>();
	/** The auction panel's last search of each session (its request): its page buttons send only the page, and a page of a search is a page of its result. */
	final HashMap<GameServer.Session, byte[]> searches = new HashMap<GameServer.Session, byte[]>();
	/** Ids from 100: the consignment buy shares 0x0108 with the recharges of kind 1 and 10. */
	int nextId = 100;

	Market(GameServer server)
	{
		this.server = server;
	}

	/** ConsignmentWindow's category of an item: equipment 1, a name of a row's subcategories that row, else 8 (其他). */
	static byte category(GameServer.Item item)
	{
		if(item.kind == 3)
		{
			return 1;
		}
		for(int i = 2; i < ConsignmentWindow.subCategoryNames.length; i++)
		{
			String[] names = ConsignmentWindow.subCategoryNames[i];
			for(int j = 1; j < names.length; j++)
			{
				if(names[j].equals(item.name))
				{
					return (byte)i;
				}
			}
		}
		return 8;
	}

	synchronized void handle(GameServer.Session session, int command, byte[] req) throws IOException
	{
		GameServer.Role role = session.role;
		int pos = 7;
		if(role == null)
		{
			return;
		}
		switch(command)
		{
			case LIST:
				sendOrders(session, req[pos + 4], req[pos + 5], req[pos + 6]);
				return;
			case ORDER:
			{
				Order order = new Order(nextId++, role, req, pos);
				if(order.price <= 0 || order.count <= 0 || role.gold < order.price * order.count + order.fee)
				{
					server.sendText(session, "求购", "金锭不足，求购失败");
					return;
				}
				role.gold -= order.price * order.count + order.fee;
				orders.add(order);
				server.sendPurse(session);
				send(session, PacketDispatcher.MARKET_LIST, orderList(Integer.MIN_VALUE, (byte)0, new Order[] {order}));
				return;
			}
			case CANCEL:
			{
				Order order = order(readInt(req, pos));
				boolean ok = order != null && order.buyer == role;
				if(ok)
				{
					orders.remove(order);
					role.gold += order.price * order.count + order.fee * order.count / order.ordered / 2;
					server.sendPurse(session);
				}
				byte[] body = new byte[5];
				writeInt(readInt(req, pos), body, 0);
				body[4] = (byte)(ok ? 1 : 0);
				send(session, PacketDispatcher.MARKET_BID_CANCELLED, body);
				return;
			}
			case SELL:
				if(req[pos + 11] == 2)
				{
					consign(session, role.item(req[pos + 2]), readInt(req, pos + 3), readInt(req, pos + 7));
				}
				else
				{
					sell(session, role.item(req[pos + 2]), readInt(req, pos + 3), order(readInt(req, pos + 7)));
				}
				return;
			case CONSIGNED:
				sendListings(session, req[pos + 4], req[pos + 5]);
				return;
			case DELIST:
			{
				Listing listing = listing(readInt(req, pos));
				boolean ok = listing != null && listing.seller == role && role.freeSlot() >= 0;
				if(ok)
				{
					listings.remove(listing);
					give(session, role, listing.item, listing.item.count);
				}
				byte[] body = new byte[5];
				writeInt(readInt(req, pos), body, 0);
				body[4] = (byte)(ok ? 1 : 0);
				send(session, PacketDispatcher.CONSIGN_DELISTED, body);
				return;
			}
			case LISTING_ITEM:
			{
				Listing listing = listing(readInt(req, pos));
				if(listing != null)
				{
					send(session, GameServer.ITEM_DETAIL, GameServer.detail(listing.item));
				}
				return;
			}
			case MARKET_CLOSED:
			case CONSIGN_CLOSED:
				return;
			case AUCTION_ASK:
			{
				byte[] search = searches.get(session);
				if(search != null)
				{
					sendLots(session, readInt(req, pos), readUnicodeString(search, pos + 5), search[pos + 1], search[pos + 3], search[pos + 4]);
					return;
				}
				sendLots(session, readInt(req, pos), "", (byte)-1, (byte)-1, (byte)-1);
				return;
			}
			case AUCTION_SEARCH:
				searches.put(session, req);
				sendLots(session, 1, readUnicodeString(req, pos + 5), req[pos + 1], req[pos + 3], req[pos + 4]);
				return;
		}
	}

	Order order(int id)
	{
		for(int i = 0; i < orders.size(); i++)
		{
			if(orders.get(i).id == id)
			{
				return orders.get(i);
			}
		}
		return null;
	}

	Listing listing(int id)
	{
		for(int i = 0; i < listings.size(); i++)
		{
			if(listings.get(i).id == id)
			{
				return listings.get(i);
			}
		}
		return null;
	}

	/**
	 * MARKET_LIST: list 0 the role's own orders, 1 the orders of the category (0 all) and
	 * subcategory (0 all), 2 and 3 the other roles' orders of them, the dearest first; a fresh
	 * list's offset is minus its row count.
	 */
	void sendOrders(GameServer.Session session, byte list, byte cat, byte sub) throws IOException
	{
		ArrayList<Order> rows = new ArrayList<Order>();
		for(int i = 0; i < orders.size(); i++)
		{
			Order order = orders.get(i);
			boolean own = order.buyer == session.role;
			boolean kind = (cat == 0 || order.cat == cat) && (sub == 0 || order.sub == sub);
			if(list == 0 ? own : list == 1 ? kind : !own && order.cat == cat && order.sub == sub)
			{
				int at = rows.size();
				while(list >= 2 && at > 0 && rows.get(at - 1).price < order.price)
				{
					at--;
				}
				rows.add(at, order);
			}
		}
		send(session, PacketDispatcher.MARKET_LIST, orderList(-rows.size(), list, rows.toArray(new Order[0])));
	}

	/** [int offset][byte list][byte sort 0][short n], rows [int id][int buyer][int price][int count][int minutes][cat][sub][quality][level][UTF-16 buyer's name]. */
	static byte[] orderList(int offset, byte list, Order[] rows) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] head = new byte[8];
		writeInt(offset, head, 0);
		head[4] = list;
		writeShort(rows.length, head, 6);
		out.write(head);
		for(int i = 0; i < rows.length; i++)
		{
			Order order = rows[i];
			byte[] row = new byte[24 + order.buyer.name.length() * 2 + 2];
			writeInt(order.id, row, 0);
			writeInt(order.buyer.id, row, 4);
			writeInt(order.price, row, 8);
			writeInt(order.count, row, 12);
			writeInt(MINUTES, row, 16);
			row[20] = order.cat;
			row[21] = order.sub;
			row[22] = order.quality;
			row[23] = order.level;
			writeUnicode(order.buyer.name, row, 24);
			out.write(row);
		}
		return out.toByteArray();
	}

	/**
	 * count of the item sold to the order: the seller's gold gains the price, the buyer's bag the
	 * items; MARKET_SOLD [short item id][int order id][short left in the slot, -1 refused][byte slot].
	 */
	void sell(GameServer.Session session, GameServer.Item item, int count, Order order) throws IOException
	{
		byte[] body = new byte[9];
		writeShort(-1, body, 6);
		if(item == null || order == null || order.buyer == session.role || count <= 0 || count > item.count
				|| count > order.count || !order.takes(item) || order.buyer.freeSlot() < 0)
		{
			send(session, PacketDispatcher.MARKET_SOLD, body);
			return;
		}
		order.count -= count;
		if(order.count == 0)
		{
			orders.remove(order);
		}
		session.role.gold += order.price * count;
		give(server.inWorld(order.buyer.id), order.buyer, item, count);
		server.consume(session, item, count);
		server.sendPurse(session);
		writeShort(item.id, body, 0);
		writeInt(order.id, body, 2);
		writeShort(item.count, body, 6);
		body[8] = item.slot;
		send(session, PacketDispatcher.MARKET_SOLD, body);
	}

	/** count of the item listed at price: CONSIGN_ITEM [short item id][short left][byte slot], then the new row as CONSIGN_LIST. */
	void consign(GameServer.Session session, GameServer.Item item, int count, int price) throws IOException
	{
		GameServer.Role role = session.role;
		if(item == null || count <= 0 || count > item.count || price <= 0 || role.gold < count * 5)
		{
			server.sendText(session, "寄售", "寄售失败");
			return;
		}
		role.gold -= count * 5;
		Listing listing = new Listing(nextId++, role, item.copy((short)count, (byte)-1), price);
		listings.add(listing);
		server.consume(session, item, count);
		server.sendPurse(session);
		byte[] body = new byte[5];
		writeShort(item.id, body, 0);
		writeShort(item.count, body, 2);
		body[4] = item.slot;
		send(session, PacketDispatcher.CONSIGN_ITEM, body);
		send(session, PacketDispatcher.CONSIGN_LIST, listingList(Integer.MIN_VALUE, (byte)0, new Listing[] {listing}));
	}

	/**
	 * The consignment buy (0x0108 with a listing's id): count of the listing for its price and a
	 * 5% fee; CONSIGN_SOLD [int id][short left][byte ok].
	 */
	synchronized void buy(GameServer.Session session, int id, int count) throws IOException
	{
		GameServer.Role role = session.role;
		Listing listing = listing(id);
		long cost = listing == null ? 0 : (long)listing.price * count * 105 / 100;
		boolean ok = listing != null && listing.seller != role && count > 0 && count <= listing.item.count
				&& role.gold >= cost && role.freeSlot() >= 0;
		if(ok)
		{
			role.gold -= cost;
			listing.seller.gold += listing.price * count;
			give(session, role, listing.item, count);
			listing.item.count -= count;
			if(listing.item.count == 0)
			{
				listings.remove(listing);
			}
			server.sendPurse(session);
			GameServer.Session seller = server.inWorld(listing.seller.id);
			if(seller != null)
			{
				server.sendPurse(seller);
			}
		}
		byte[] body = new byte[7];
		writeInt(id, body, 0);
		writeShort(listing == null ? 0 : listing.item.count, body, 4);
		body[6] = (byte)(ok ? 1 : 0);
		send(session, PacketDispatcher.CONSIGN_SOLD, body);
		if(!ok)
		{
			server.sendText(session, "寄售", "购买失败");
		}
	}

	/** CONSIGN_LIST: list 0 the role's own listings, 1 all of the category (0 all). */
	void sendListings(GameServer.Session session, byte list, byte cat) throws IOException
	{
		ArrayList<Listing> rows = new ArrayList<Listing>();
		for(int i = 0; i < listings.size(); i++)
		{
			Listing listing = listings.get(i);
			if(list == 0 ? listing.seller == session.role : cat == 0 || listing.cat == cat)
			{
				rows.add(listing);
			}
		}
		send(session, PacketDispatcher.CONSIGN_LIST, listingList(-rows.size(), list, rows.toArray(new Listing[0])));
	}

	/**
	 * [int start][byte list][byte more 0][short n], rows [int id][int seller][int price][int minutes]
	 * [short count][short level][byte quality][byte class -1][byte cat][0][UTF-16 item][UTF-16 seller].
	 */
	static byte[] listingList(int start, byte list, Listing[] rows) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] head = new byte[8];
		writeInt(start, head, 0);
		head[4] = list;
		writeShort(rows.length, head, 6);
		out.write(head);
		for(int i = 0; i < rows.length; i++)
		{
			Listing listing = rows[i];
			String name = listing.item.name;
			byte[] row = new byte[24 + name.length() * 2 + 2 + listing.seller.name.length() * 2 + 2];
			writeInt(listing.id, row, 0);
			writeInt(listing.seller.id, row, 4);
			writeInt(listing.price, row, 8);
			writeInt(MINUTES, row, 12);
			writeShort(listing.item.count, row, 16);
			writeShort(listing.item.level, row, 18);
			row[20] = listing.item.quality;
			row[21] = listing.item.job;
			row[22] = listing.cat;
			writeUnicode(name, row, 24);
			writeUnicode(listing.seller.name, row, 24 + name.length() * 2 + 2);
			out.write(row);
		}
		return out.toByteArray();
	}

	/** count of the item into the lowest empty slot of the role's bag (BAG_GAINED to its session, when it is in the world). */
	static void give(GameServer.Session session, GameServer.Role role, GameServer.Item item, int count) throws IOException
	{
		GameServer.Item gained = role.gain(item, count);
		if(session != null)
		{
			send(session, GameServer.BAG_GAINED, GameServer.records(new GameServer.Item[] {gained}));
		}
	}

	/** The auction panel (layout 146, an NPC's option: this stands for it): the panel, then its first page. */
	public void openAuction(String roleName) throws IOException
	{
		GameServer.Session session = server.inWorld(server.role(roleName).id);
		// DIALOG: [int effect 0][short target 0][short group 0][short cue -1][short 0][byte 0][byte 0: a layout][short 146][byte 0 controls]
		byte[] body = new byte[18];
		writeShort(-1, body, 8);
		writeShort(146, body, 14);
		send(session, PacketDispatcher.DIALOG, body);
		searches.remove(session);
		sendLots(session, 1, "", (byte)-1, (byte)-1, (byte)-1);
	}

	/** AUCTION_PAGE of the lots whose name holds the keyword, of the quality (-1 any) and level range (-1 open): [short pages][short page][byte n], rows [int id][int price][int seconds][short icon][short count][byte level][byte quality][UTF-16 name]. */
	void sendLots(GameServer.Session session, int page, String keyword, byte quality, byte min, byte max) throws IOException
	{
		ArrayList<Integer> found = new ArrayList<Integer>();
		for(int i = 0; i < LOTS.length; i++)
		{
			int[] lot = LOTS[i];
			if(LOT_NAMES[i].contains(keyword) && (quality < 0 || lot[6] == quality) && (min < 0 || lot[5] >= min) && (max < 0 || lot[5] <= max))
			{
				found.add(i);
			}
		}
		int pages = (found.size() + PAGE - 1) / PAGE;
		page = Math.max(1, Math.min(page, pages));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] head = new byte[5];
		writeShort(pages, head, 0);
		writeShort(page, head, 2);
		int first = (page - 1) * PAGE;
		int n = Math.max(0, Math.min(PAGE, found.size() - first));
		head[4] = (byte)n;
		out.write(head);
		for(int i = first; i < first + n; i++)
		{
			int[] lot = LOTS[found.get(i)];
			String name = LOT_NAMES[found.get(i)];
			byte[] row = new byte[18 + name.length() * 2 + 2];
			writeInt(lot[0], row, 0);
			writeInt(lot[1], row, 4);
			writeInt(lot[2], row, 8);
			writeShort(lot[3], row, 12);
			writeShort(lot[4], row, 14);
			row[16] = (byte)lot[5];
			row[17] = (byte)lot[6];
			writeUnicode(name, row, 18);
			out.write(row);
		}
		send(session, PacketDispatcher.AUCTION_PAGE, out.toByteArray());
	}
}
