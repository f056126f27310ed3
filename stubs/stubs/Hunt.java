// Stand-in for the game server's auto-hunting: the part of GameServer that sends AutoHuntController its potion table (HUNT_MOBS), sells the potions it buys and keeps the toggles that its status frame brings.
package stubs;

import java.io.IOException;
import java.util.HashMap;

import com.SybeNex.ui.PacketDispatcher;

import static com.SybeNex.ui.GameConnection.readShort;
import static com.SybeNex.ui.GameConnection.writeInt;
import static stubs.GameServer.send;

/**
 * The rules of this stand-in: the table has a row for each 20 levels of the monsters on the
 * role's map (AutoHuntController buys by the role's level / 20): the hp potion, the mp potion and
 * the pet's potion, each with its price; a bought potion costs its price times 15 in silver (the
 * client scales the prices so) and goes into the bag (MONEY and BAG_ITEMS). The status frame's
 * toggles are kept by role.
 */
public class Hunt
{
	// ---------------------------------------------------------------- requests the client sends
	/** The settings page saved with no table loaded: no body; answered by HUNT_MOBS. */
	static final int TABLE = 66;
	/** A potion bought: [short item id]. */
	static final int BUY = 65;
	/** AutoHuntController.sendAutoStatus: a raw 24-byte frame, the toggles (settings 10-18) at 4, the time at 16. */
	static final int STATUS = 199;

	/** Per tier: hp potion id, its price, mp potion id, its price, pet potion id, its price; and the names of the ids. */
	static final int[][] POTIONS = {
		{1001, 2, 1011, 2, 1021, 3},
		{1005, 6, 1012, 6, 1022, 8},
		{1006, 12, 1013, 12, 1023, 15},
	};
	static final String[][] NAMES = {
		{"金创药", "清心丹", "兽粮"},
		{"大还丹", "凝神丹", "精兽粮"},
		{"九转丹", "玉露丹", "灵兽粮"},
	};

	final GameServer server;
	/** The toggles of each role's last status frame (settings 10-18), by role id. */
	public final HashMap<Short, byte[]> toggles = new HashMap<Short, byte[]>();

	Hunt(GameServer server)
	{
		this.server = server;
	}

	void handle(GameServer.Session session, int command, byte[] req) throws IOException
	{
		GameServer.Role role = session.role;
		if(role == null)
		{
			return;
		}
		switch(command)
		{
			case TABLE:
			{
				int top = 0;
				for(int[] monster : server.skills.monsters.values())
				{
					top = Math.max(top, monster[4] / 20);
				}
				int rows = Math.min(POTIONS.length, top + 1);
				byte[] body = new byte[rows * 24];
				for(int i = 0; i < rows * 6; i++)
				{
					writeInt(POTIONS[i / 6][i % 6], body, i * 4);
				}
				send(session, PacketDispatcher.HUNT_MOBS, body);
				return;
			}
			case BUY:
				buy(session, role, readShort(req, 7));
				return;
			case STATUS:
				synchronized(toggles)
				{
					toggles.put(role.id, java.util.Arrays.copyOfRange(req, 4, 13));
				}
				return;
		}
	}

	/** The potion into the bag for its price, when the role has the silver and a free slot. */
	void buy(GameServer.Session session, GameServer.Role role, short id) throws IOException
	{
		for(int i = 0; i < POTIONS.length * 3; i++)
		{
			int[] row = POTIONS[i / 3];
			if(row[i % 3 * 2] != id)
			{
				continue;
			}
			int price = row[i % 3 * 2 + 1] * 15;
			GameServer.Item held = GameServer.item(role, id);
			int slot = role.freeSlot();
			if(role.silver < price || held == null && slot < 0)
			{
				server.sendText(session, "提示", role.silver < price ? "银两不足" : "背包已满");
				return;
			}
			role.silver -= price;
			if(held != null)
			{
				held.count++;
			}
			else
			{
				role.bag.add(new GameServer.Item(id, (short)1, (short)30130, (byte)slot, (byte)1, (byte)1, NAMES[i / 3][i % 3]).use(GameServer.HEAL, 50 * (i / 3 + 1), "恢复生命"));
			}
			server.sendPurse(session);
			send(session, PacketDispatcher.BAG_ITEMS, GameServer.bag(role));
			return;
		}
	}
}
