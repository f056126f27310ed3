// Stand-in for the game server's world view: the part of GameServer that shows each role the other roles on its map and the monsters of Skills' table, moves them (a role's walk, the monsters' wandering), takes them away when they leave or die, and answers the target frame's and TargetLock's requests.
package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import com.SybeNex.ui.PacketDispatcher;

import static com.SybeNex.ui.GameConnection.readLong;
import static com.SybeNex.ui.GameConnection.readShort;
import static com.SybeNex.ui.GameConnection.writeInt;
import static com.SybeNex.ui.GameConnection.writeLong;
import static com.SybeNex.ui.GameConnection.writeUnicode;
import static stubs.GameServer.send;
import static stubs.GameServer.writeShort;

/**
 * The rules of this stand-in: a role in the world sees every other role on its map
 * (ACTOR_PLAYER) and the monsters of Skills.monsters, all on the first map (ACTOR_UNIT); a role's
 * walk (WALK, which the second player's client sends) and each monster's wandering, a step every
 * WANDER ms within two tiles of where it started, go to the roles on the map as ACTOR_MOVE; a
 * role that leaves the world and a monster killed go as ACTOR_GONE. The target frame asks for a
 * role's or a monster's state (TARGET_STATE), TargetLock for a monster's status (TARGET_STATUS);
 * the orders of TargetLock's buttons and the mode picked in MenuPanel are kept.
 */
public class World
{
	// ---------------------------------------------------------------- requests the client sends
	/** GameConnection.requestEntity: [long id], the target frame's role or unit; answered by TARGET_STATE. */
	static final int ENTITY = 0x0218;
	/** TargetLock.setTarget: [long id]; answered by TARGET_STATUS. */
	static final int STATUS = 0x0126;
	/** TargetLock's follow / guard: [long id][byte 1 guard, 0 follow]. */
	static final int FOLLOW = 0x0127;
	/** TargetLock's command button, for the summon (0x0112) or the pet (0x0117). */
	static final int SUMMON_COMMAND = 0x0112;
	static final int PET_COMMAND = 0x0117;
	/** TargetLock's fight / truce: [byte 0 summon, 1 pet][byte 1 fight, 0 truce]. */
	static final int FIGHT = 0x0118;
	/** MenuPanel's buttons: [byte mode]. */
	static final int MODE = 62;
	/** Defined by this stand-in only: a role's client walks one step, [short x][short y]. */
	public static final int WALK = 0x0300;

	static final long WANDER = 1500;
	/** The monsters' names and models (tools/looks.py), by uid; all stand on the first map. */
	static final long[] MONSTERS = {900001L, 900002L};
	static final String[] NAMES = {"小野猪", "稻草人"};
	static final short[] MODELS = {30600, 30601};

	final GameServer server;
	/** Where each monster started: it wanders within two tiles of it. */
	final HashMap<Long, int[]> homes = new HashMap<Long, int[]>();
	/** The monsters whose death the roles were told. */
	final ArrayList<Long> dead = new ArrayList<Long>();
	/** Each role's mode (MenuPanel), by role id. */
	public final HashMap<Long, Integer> modes = new HashMap<Long, Integer>();
	/** The orders taken, one a line: "command, role id, values". */
	public final ArrayList<String> orders = new ArrayList<String>();
	final java.util.Random random = new java.util.Random(18);

	World(GameServer server)
	{
		this.server = server;
		for(int i = 0; i < MONSTERS.length; i++)
		{
			int[] monster = server.skills.monsters.get(MONSTERS[i]);
			homes.put(MONSTERS[i], new int[] {monster[0], monster[1]});
		}
		Thread wander = new Thread("World-wander")
		{
			@Override
			public void run()
			{
				while(World.this.server.running)
				{
					try
					{
						Thread.sleep(WANDER);
						synchronized(World.this.server)
						{
							wander();
						}
					}
					catch(InterruptedException e)
					{
						return;
					}
					catch(IOException e)
					{
					}
				}
			}
		};
		wander.setDaemon(true);
		wander.start();
	}

	/** Shows the role entering the world the others on its map and the monsters there, and it to the others. */
	void entered(GameServer.Session session) throws IOException
	{
		GameServer.Role role = session.role;
		for(GameServer.Session other : others(session))
		{
			send(session, PacketDispatcher.ACTOR_PLAYER, player(other.role));
			send(other, PacketDispatcher.ACTOR_PLAYER, player(role));
		}
		for(int i = 0; role.mapId == GameServer.START_MAP && i < MONSTERS.length; i++)
		{
			int[] monster = server.skills.monsters.get(MONSTERS[i]);
			if(monster[2] > 0)
			{
				send(session, PacketDispatcher.ACTOR_UNIT, unit(i, monster));
			}
		}
	}

	/** The role went through a portal from map from: the others there see it go, and it enters the new map. */
	void changedMap(GameServer.Session session, int from) throws IOException
	{
		gone(session, from);
		entered(session);
	}

	/** The role's connection ended: the others on its map see it go. */
	void left(GameServer.Session session)
	{
		if(session.role != null && session.gamePort)
		{
			gone(session, session.role.mapId);
		}
	}

	/** The others on map mapId see the session's role go (ACTOR_GONE). */
	void gone(GameServer.Session session, int mapId)
	{
		byte[] body = new byte[9];
		writeLong(session.role.id, body, 0);
		for(GameServer.Session other : onMap(mapId, session))
		{
			try
			{
				send(other, PacketDispatcher.ACTOR_GONE, body);
			}
			catch(IOException e)
			{
			}
		}
	}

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
			case WALK:
				role.x = readShort(req, pos);
				role.y = readShort(req, pos + 2);
				for(GameServer.Session other : others(session))
				{
					send(other, PacketDispatcher.ACTOR_MOVE, move(role.id, role.x, role.y));
				}
				return;
			case ENTITY:
			{
				long id = readLong(req, pos);
				int[] monster = server.skills.monsters.get(id);
				GameServer.Role other = server.roleById(id);
				if(monster != null)
				{
					send(session, PacketDispatcher.TARGET_STATE, Skills.targetState(id, monster));
				}
				else if(other != null && server.online(id))
				{
					// a role: [short x][short y][long id][int max hp][int hp][int max mp][int mp][byte kind 0][byte mode][short level]
					byte[] body = new byte[32];
					writeShort(other.x, body, 0);
					writeShort(other.y, body, 2);
					writeLong(id, body, 4);
					writeInt(other.maxHp, body, 12);
					writeInt(other.hp, body, 16);
					writeInt(other.maxMp, body, 20);
					writeInt(other.mp, body, 24);
					body[29] = (byte)(modes.containsKey(id) ? modes.get(id) : 0);
					writeShort(other.level, body, 30);
					send(session, PacketDispatcher.TARGET_STATE, body);
				}
				return;
			}
			case STATUS:
			{
				long id = readLong(req, pos);
				int[] monster = server.skills.monsters.get(id);
				int index = MONSTERS[0] == id ? 0 : 1;
				if(monster != null)
				{
					// [short level][byte role 7][byte type 0][long id][int hp, max, attack, defense, speed][short model][byte fight][byte follow][byte colour][UTF-16 name]
					byte[] body = new byte[38 + NAMES[index].length() * 2 + 2];
					writeShort(monster[4], body, 0);
					body[2] = 7;
					writeLong(id, body, 4);
					writeInt(monster[2], body, 12);
					writeInt(monster[3], body, 16);
					writeInt(monster[4] * 6, body, 20);
					writeInt(monster[4] * 4, body, 24);
					writeInt(10, body, 28);
					writeShort(MODELS[index], body, 32);
					body[36] = 1;
					writeUnicode(NAMES[index], body, 38);
					send(session, PacketDispatcher.TARGET_STATUS, body);
				}
				return;
			}
			case FOLLOW:
				order(command, role, readLong(req, pos) + " " + req[pos + 8]);
				return;
			case SUMMON_COMMAND:
			case PET_COMMAND:
				order(command, role, "");
				return;
			case FIGHT:
				order(command, role, req[pos] + " " + req[pos + 1]);
				return;
			case MODE:
				modes.put((long)role.id, (int)req[pos]);
				order(command, role, String.valueOf(req[pos]));
				return;
		}
	}

	void order(int command, GameServer.Role role, String values)
	{
		synchronized(orders)
		{
			orders.add(Integer.toHexString(command) + ", " + role.id + ", " + values);
		}
	}

	/** Each living monster takes a step within two tiles of its start; one killed is told dead once. */
	void wander() throws IOException
	{
		for(int i = 0; i < MONSTERS.length; i++)
		{
			long uid = MONSTERS[i];
			int[] monster = server.skills.monsters.get(uid);
			byte[] body;
			if(monster[2] <= 0)
			{
				if(dead.contains(uid))
				{
					continue;
				}
				dead.add(uid);
				body = new byte[9];
				writeLong(uid, body, 0);
				body[8] = 1;
			}
			else
			{
				int[] home = homes.get(uid);
				int x = Math.max(home[0] - 2, Math.min(home[0] + 2, monster[0] + random.nextInt(3) - 1));
				int y = Math.max(home[1] - 2, Math.min(home[1] + 2, monster[1] + random.nextInt(3) - 1));
				if(x == monster[0] && y == monster[1])
				{
					continue;
				}
				monster[0] = x;
				monster[1] = y;
				body = move(uid, x, y);
			}
			for(GameServer.Session session : onMap(GameServer.START_MAP, null))
			{
				send(session, body.length == 9 ? PacketDispatcher.ACTOR_GONE : PacketDispatcher.ACTOR_MOVE, body);
			}
		}
	}

	/** The sessions in the world on the session's map, but for it. */
	ArrayList<GameServer.Session> others(GameServer.Session session)
	{
		return onMap(session.role.mapId, session);
	}

	ArrayList<GameServer.Session> onMap(int mapId, GameServer.Session but)
	{
		ArrayList<GameServer.Session> list = new ArrayList<GameServer.Session>();
		synchronized(server.sessions)
		{
			for(GameServer.Session s : server.sessions)
			{
				if(s != but && s.gamePort && s.role != null && s.out != null && s.role.mapId == mapId && (but == null || s.role != but.role))
				{
					list.add(s);
				}
			}
		}
		return list;
	}

	/** ACTOR_PLAYER: [long id][short x][short y][byte gender][byte kind 0][byte facing 0][byte class, the job - 1][UTF-16 name]. */
	static byte[] player(GameServer.Role role)
	{
		byte[] body = new byte[16 + role.name.length() * 2 + 2];
		writeLong(role.id, body, 0);
		writeShort(role.x, body, 8);
		writeShort(role.y, body, 10);
		body[12] = role.gender;
		body[15] = (byte)Math.max(0, role.job - 1);
		writeUnicode(role.name, body, 16);
		return body;
	}

	/** ACTOR_UNIT: [long id][short x][short y][short level][short model][byte 7 monster][byte colour][byte facing][UTF-16 name]. */
	static byte[] unit(int index, int[] monster)
	{
		byte[] body = new byte[19 + NAMES[index].length() * 2 + 2];
		writeLong(MONSTERS[index], body, 0);
		writeShort(monster[0], body, 8);
		writeShort(monster[1], body, 10);
		writeShort(monster[4], body, 12);
		writeShort(MODELS[index], body, 14);
		body[16] = 7;
		body[17] = 1;
		writeUnicode(NAMES[index], body, 19);
		return body;
	}

	/** ACTOR_MOVE: [long id][short x][short y][byte 0 a step]. */
	static byte[] move(long id, int x, int y)
	{
		byte[] body = new byte[13];
		writeLong(id, body, 0);
		writeShort(x, body, 8);
		writeShort(y, body, 10);
		return body;
	}
}
