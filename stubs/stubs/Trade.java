// Stand-in for the game server's trades between two players: the part of GameServer that relays a trade request to the other role's client, opens the trade on both sides when that client accepts, keeps what each side puts in (items of its bag, a price) and its confirm, and moves the items and the money between the two roles' bags and purses when both sides confirmed.
package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import com.SybeNex.ui.PacketDispatcher;

import static com.SybeNex.ui.GameConnection.readInt;
import static com.SybeNex.ui.GameConnection.readShort;
import static com.SybeNex.ui.GameConnection.writeInt;
import static stubs.GameServer.send;

/**
 * The rules of this stand-in: a role asks a role in the world to trade (ASK), which that role's
 * client is told as a system line; the client accepts (ACCEPT: the program has no screen that
 * answers an ask, the second player's client stubs.PlayerClient sends it), and both get TRADE_OPEN
 * with the trade's id and the partner's name. Each side puts in up to MAX_ITEMS items of its bag
 * and one price (at most its gold less the tenth that the payer pays on top, which is what the
 * client's cap of 100/110 of the gold leaves), each told to both sides; once a side confirmed it
 * puts nothing more in. When both confirmed, each side's items go to the other's bag (BAG_REMOVED,
 * BAG_GAINED) and each price from the payer's gold to the other's (MONEY); a cancel by either side
 * ends the trade with nothing moved. Both get TRADE_END.
 */
public class Trade
{
	// ---------------------------------------------------------------- requests the client sends
	/** PlayerActionMenu's button 4: [int role id], ask that role to trade. */
	static final int ASK = 68;
	/** The asked role's client accepts: [int the asking role's id]; only the second player's client sends it. */
	static final int ACCEPT = 0x0340;
	/** GameConnection.offerItem, TradeScreen's button 42: [short item id][byte slot]. */
	static final int OFFER = 0x0223;
	/** GameConnection.offerPrice, TradeScreen's number pad: [int price]. */
	static final int PRICE = 0x0224;
	/** TradeScreen.sendRequest: [int trade id][short 1 confirm, 2 cancel]. */
	static final int CONFIRM = 70;
	/** TradeScreen's button 44, the partner item's detail: [int trade id][int -1][short item id][byte slot][byte 0][byte 0]; answered by ITEM_DETAIL. */
	static final int DETAIL = 26;

	/** The cells of each side's grid in the trade window. */
	static final int MAX_ITEMS = 6;

	/** One side of an open trade: the trade's id, its session, what it put in, its confirm and the other side. */
	static class Side
	{
		final int id;
		final GameServer.Session session;
		final ArrayList<GameServer.Item> items = new ArrayList<GameServer.Item>();
		int price;
		boolean confirmed;
		Side partner;

		Side(int id, GameServer.Session session)
		{
			this.id = id;
			this.session = session;
		}
	}

	final GameServer server;
	/** The asks not answered yet: the asked session, the asking one. */
	final HashMap<GameServer.Session, GameServer.Session> asks = new HashMap<GameServer.Session, GameServer.Session>();
	/** The sides of the open trades, by their sessions. */
	final HashMap<GameServer.Session, Side> sides = new HashMap<GameServer.Session, Side>();
	int nextId = 1;

	Trade(GameServer server)
	{
		this.server = server;
	}

	/** Answers a trade request of a role in the world; others are not its own. */
	void handle(GameServer.Session session, int command, byte[] req) throws IOException
	{
		GameServer.Role role = session.role;
		if(role == null)
		{
			return;
		}
		int pos = 7;
		Side side = sides.get(session);
		if(command == ASK)
		{
			GameServer.Session to = server.inWorld(readInt(req, pos));
			if(to == null || to == session || side != null || sides.containsKey(to))
			{
				GameServer.sendNotice(session, "对方现在不能交易");
				return;
			}
			asks.put(to, session);
			GameServer.sendNotice(to, role.name + "请求与你交易");
			return;
		}
		if(command == ACCEPT)
		{
			GameServer.Session from = asks.remove(session);
			if(from != null && from.role != null && from.role.id == readInt(req, pos) && side == null && !sides.containsKey(from))
			{
				open(from, session);
			}
			return;
		}
		if(side == null)
		{
			return;
		}
		switch(command)
		{
			case OFFER:
			{
				GameServer.Item item = role.item(req[pos + 2]);
				if(item != null && item.id == readShort(req, pos) && !side.items.contains(item) && side.items.size() < MAX_ITEMS && !side.confirmed)
				{
					side.items.add(item);
					byte[] record = GameServer.records(new GameServer.Item[] {item});
					byte[] body = new byte[4 + record.length - 1];
					writeInt((int)role.id, body, 0);
					System.arraycopy(record, 1, body, 4, record.length - 1);
					tell(side, PacketDispatcher.TRADE_ITEM, body);
				}
				return;
			}
			case PRICE:
			{
				int price = readInt(req, pos);
				if(price <= 0 || side.price > 0 || side.confirmed || price + price / 10 > role.gold)
				{
					server.sendText(session, "交易", "出价无效");
					return;
				}
				side.price = price;
				byte[] body = new byte[8];
				writeInt((int)role.id, body, 0);
				writeInt(price, body, 4);
				tell(side, PacketDispatcher.TRADE_PRICE, body);
				return;
			}
			case CONFIRM:
				if(readInt(req, pos) != side.id)
				{
					return;
				}
				if(readShort(req, pos + 4) == 2)
				{
					end(side, (byte)2);
				}
				else if(!side.confirmed)
				{
					side.confirmed = true;
					byte[] body = new byte[4];
					writeInt((int)role.id, body, 0);
					tell(side, PacketDispatcher.TRADE_CONFIRMED, body);
					if(side.partner.confirmed)
					{
						exchange(side, side.partner);
					}
				}
				return;
			case DETAIL:
				if(readInt(req, pos) != side.id)
				{
					return;
				}
				for(int i = 0; i < side.partner.items.size(); i++)
				{
					GameServer.Item item = side.partner.items.get(i);
					if(item.id == readShort(req, pos + 8) && item.slot == req[pos + 10])
					{
						send(session, PacketDispatcher.ITEM_DETAIL, GameServer.detail(item));
					}
				}
				return;
		}
	}

	/** A new trade between the asking and the accepting session: both get TRADE_OPEN, [int id][UTF-16 partner name]. */
	void open(GameServer.Session a, GameServer.Session b) throws IOException
	{
		Side first = new Side(nextId, a);
		Side second = new Side(nextId++, b);
		first.partner = second;
		second.partner = first;
		sides.put(a, first);
		sides.put(b, second);
		send(a, PacketDispatcher.TRADE_OPEN, opened(first.id, b.role));
		send(b, PacketDispatcher.TRADE_OPEN, opened(first.id, a.role));
	}

	static byte[] opened(int id, GameServer.Role partner)
	{
		byte[] name = GameServer.text(partner.name);
		byte[] body = new byte[4 + name.length];
		writeInt(id, body, 0);
		System.arraycopy(name, 0, body, 4, name.length);
		return body;
	}

	/** Both confirmed: when each bag has room for what comes and each payer still has the money, the items and prices move; else the trade is cancelled. */
	void exchange(Side a, Side b) throws IOException
	{
		GameServer.Role ra = a.session.role;
		GameServer.Role rb = b.session.role;
		if(ra.bag.size() - a.items.size() + b.items.size() > GameServer.BAG_SLOTS || rb.bag.size() - b.items.size() + a.items.size() > GameServer.BAG_SLOTS
				|| a.price + a.price / 10 > ra.gold || b.price + b.price / 10 > rb.gold)
		{
			end(a, (byte)2);
			return;
		}
		give(a);
		give(b);
		take(a.session, b.items);
		take(b.session, a.items);
		ra.gold += b.price - a.price - a.price / 10;
		rb.gold += a.price - b.price - b.price / 10;
		server.sendPurse(a.session);
		server.sendPurse(b.session);
		end(a, (byte)1);
	}

	/** The side's items leave its bag: BAG_REMOVED, [byte count][byte slot]... */
	static void give(Side side) throws IOException
	{
		byte[] body = new byte[1 + side.items.size()];
		body[0] = (byte)side.items.size();
		for(int i = 0; i < side.items.size(); i++)
		{
			side.session.role.bag.remove(side.items.get(i));
			body[1 + i] = side.items.get(i).slot;
		}
		send(side.session, GameServer.BAG_REMOVED, body);
	}

	/** The items come into the session's bag, each in its lowest empty slot: BAG_GAINED. */
	static void take(GameServer.Session session, ArrayList<GameServer.Item> items) throws IOException
	{
		GameServer.Item[] gained = new GameServer.Item[items.size()];
		for(int i = 0; i < gained.length; i++)
		{
			gained[i] = session.role.gain(items.get(i), items.get(i).count);
		}
		send(session, GameServer.BAG_GAINED, GameServer.records(gained));
	}

	/** The trade ends for both sides (result 1 done, 2 cancelled): TRADE_END. */
	void end(Side side, byte result) throws IOException
	{
		sides.remove(side.session);
		sides.remove(side.partner.session);
		send(side.session, PacketDispatcher.TRADE_END, new byte[] {result});
		send(side.partner.session, PacketDispatcher.TRADE_END, new byte[] {result});
	}

	/** A frame to both sides of the trade. */
	static void tell(Side side, short command, byte[] body) throws IOException
	{
		send(side.session, command, body);
		send(side.partner.session, command, body);
	}
}
