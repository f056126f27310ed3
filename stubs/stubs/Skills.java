// Stand-in for the game server's skills and mounts: the part of GameServer that keeps each role's skills, skill points and skill wheel, learns and upgrades skills, checks each cast against its target and the monsters it holds, and puts roles on and off their mount.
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
 * The rules of this stand-in: every role has the skill list of TABLE (the client's layout 30 shows
 * the same, in its order); learning or upgrading a skill takes a skill point and gold (the learning
 * gold of the table, the level times UPGRADE for an upgrade), up to level MAX_LEVEL. A cast must
 * name a learned skill that is not passive and whose cooldown group is free, and a target that fits
 * the skill: a buff goes on the role itself or another role in the world, a tile skill (kind 4) on a
 * tile of the map, any other skill on a living monster, which loses hp (TARGET_STATE) and, killed,
 * gives exp (EXP). The answer to a cast is a chat line. Every change is told with SKILLS.
 */
public class Skills
{
	// ---------------------------------------------------------------- requests the client sends
	/** SkillDetail's button 4: [byte skill index], learn or upgrade, as LEARN from the list. */
	static final int DETAIL_LEARN = 6;
	/** SkillPanel's button 4 of a skill's row: [byte skill index], learn it or upgrade it. */
	static final int LEARN = 7;
	/** The skill wheel's button 50: [byte 1 get on the mount, 0 get off]. */
	static final int MOUNT = 63;
	/** GameConnection.sendCommandR, the wheel's slot picker: [byte wheel slot][short skill id]. */
	static final int WHEEL_SLOT = 0x020A;
	/** GameConnection.setMode, a wheel built: [byte mode], 0 the skill wheel; answered by SKILLS. */
	static final int WHEEL = 0x021F;
	/** GameConnection.castSkill: [short skill id][long target uid, 0 a tile][short x][short y]. */
	static final int CAST = 0x0290;

	static final int MAX_LEVEL = 10;
	static final int UPGRADE = 100;
	static final int START_POINTS = 2;
	/** The map's tiles a tile skill may be cast on, 0 to MAP_TILES - 1 each way. */
	static final int MAP_TILES = 64;
	/** The look every role's mount puts on its figure (tools/looks.py). */
	static final short MOUNT_LOOK = 30540;

	static class Skill
	{
		final short id;
		final String name;
		/** Its icon model; the page and child of its row in the skill list. */
		final short icon;
		final byte page;
		final short child;
		final int learnGold;
		/** 4 cast on a tile; priority 1 a buff on oneself, 2 on a member; delay 2 passive. */
		final byte kind;
		final byte priority;
		final byte delay;
		final int cooldown;
		final short group;
		final byte range;

		Skill(int id, String name, int page, int child, int learnGold, int kind, int priority, int delay, int cooldown, int group)
		{
			this.id = (short)id;
			this.name = name;
			this.icon = (short)(30529 + child);
			this.page = (byte)page;
			this.child = (short)child;
			this.learnGold = learnGold;
			this.kind = (byte)kind;
			this.priority = (byte)priority;
			this.delay = (byte)delay;
			this.cooldown = cooldown;
			this.group = (short)group;
			this.range = 5;
		}
	}

	/** The skill list, by its index; a row's child is index + 1 (layout 30). */
	static final Skill[] TABLE = {
		new Skill(101, "烈火斩", 0, 1, 40, 0, 0, 0, 1500, 1),
		new Skill(102, "金钟罩", 0, 2, 50, 0, 1, 1, 3000, 2),
		new Skill(103, "地裂术", 0, 3, 60, 4, 0, 1, 4000, 3),
		new Skill(104, "回春术", 0, 4, 70, 0, 2, 1, 4000, 4),
		new Skill(105, "雷霆一击", 1, 5, 90, 0, 0, 0, 2500, 5),
		new Skill(106, "铁骨", 2, 6, 100, 0, 0, 2, 0, 6),
	};

	/** What a role has: the level of each skill (0 not learned), its points, the wheel's 12 slots (skill index + 1, 0 empty), the last cast of each cooldown group, its mount. */
	public static class Learned
	{
		public final byte[] levels = new byte[TABLE.length];
		public short points = START_POINTS;
		public final byte[] wheel = new byte[12];
		final long[] lastCast = new long[64];
		public boolean mounted;

		/** A new role knows 烈火斩 and 地裂术, both on its wheel. */
		Learned()
		{
			levels[0] = 1;
			levels[2] = 1;
			wheel[0] = 1;
			wheel[2] = 3;
		}
	}

	final GameServer server;
	final HashMap<Short, Learned> roles = new HashMap<Short, Learned>();
	/**
	 * The monsters by uid: {tile x, tile y, hp, max hp, level}; a cast on one is checked against this table.
	 */
	public final HashMap<Long, int[]> monsters = new HashMap<Long, int[]>();
	/** The casts this server took, one a line: "skill id, target uid, x, y". */
	public final ArrayList<String> casts = new ArrayList<String>();

	Skills(GameServer server)
	{
		this.server = server;
		monsters.put(900001L, new int[] {14, 10, 120, 120, 3});
		monsters.put(900002L, new int[] {16, 12, 200, 200, 5});
	}

	/** The skills of the role. */
	public Learned learned(GameServer.Role role)
	{
		synchronized(server)
		{
			Learned learned = roles.get(role.id);
			if(learned == null)
			{
				learned = new Learned();
				roles.put(role.id, learned);
			}
			return learned;
		}
	}

	/** Answers the requests of this part; the others are not its. Runs under the server's lock. */
	void handle(GameServer.Session session, int command, byte[] req) throws IOException
	{
		GameServer.Role role = session.role;
		if(role == null)
		{
			return;
		}
		Learned learned = learned(role);
		int pos = 7;
		switch(command)
		{
			case WHEEL:
				if(req[pos] == 0)
				{
					send(session, PacketDispatcher.SKILLS, skills(learned));
				}
				return;
			case LEARN:
			case DETAIL_LEARN:
				learn(session, learned, req[pos]);
				return;
			case WHEEL_SLOT:
			{
				int slot = req[pos];
				int index = index(readShort(req, pos + 1));
				if(slot < 0 || slot >= learned.wheel.length || index < 0 || learned.levels[index] == 0 || TABLE[index].delay == 2)
				{
					server.sendText(session, "技能", "这个技能不能放入轮盘");
					return;
				}
				for(int i = 0; i < learned.wheel.length; i++)
				{
					if(learned.wheel[i] == index + 1)
					{
						learned.wheel[i] = 0;
					}
				}
				learned.wheel[slot] = (byte)(index + 1);
				send(session, PacketDispatcher.SKILLS, skills(learned));
				return;
			}
			case CAST:
				cast(session, learned, readShort(req, pos), readLong(req, pos + 2), readShort(req, pos + 10), readShort(req, pos + 12));
				return;
			case MOUNT:
				learned.mounted = req[pos] == 1;
				sendMount(session);
				return;
		}
	}

	/** A role enters the world: its skills and whether it rides. */
	void entered(GameServer.Session session) throws IOException
	{
		send(session, PacketDispatcher.SKILLS, skills(learned(session.role)));
		sendMount(session);
	}

	/** Learns the skill, or upgrades it, for a point and its gold; the purse and the skills go again. */
	void learn(GameServer.Session session, Learned learned, int index) throws IOException
	{
		if(index < 0 || index >= TABLE.length)
		{
			return;
		}
		int level = learned.levels[index];
		int gold = level == 0 ? TABLE[index].learnGold : level * UPGRADE;
		if(level >= MAX_LEVEL)
		{
			server.sendText(session, "技能", TABLE[index].name + "已满级");
		}
		else if(learned.points <= 0)
		{
			server.sendText(session, "技能", "技能点不足，无法" + (level == 0 ? "学习" : "升级") + TABLE[index].name);
		}
		else if(session.role.gold < gold)
		{
			server.sendText(session, "技能", "金钱不足，需要" + gold + "金");
		}
		else
		{
			session.role.gold -= gold;
			learned.points--;
			learned.levels[index]++;
			server.sendPurse(session);
			send(session, PacketDispatcher.SKILLS, skills(learned));
		}
	}

	/** Checks the cast; a refused one is told why, a taken one is kept in casts and starts its cooldown. */
	void cast(GameServer.Session session, Learned learned, short id, long target, short x, short y) throws IOException
	{
		GameServer.Role role = session.role;
		int index = index(id);
		Skill skill = index < 0 ? null : TABLE[index];
		long now = System.currentTimeMillis();
		int[] monster = monsters.get(target);
		GameServer.Role other = target == role.id ? role : server.roleById(target);
		String refusal = null;
		if(skill == null || learned.levels[index] == 0 || skill.delay == 2)
		{
			refusal = "没有可以施放的技能";
		}
		else if(now - learned.lastCast[skill.group] < skill.cooldown)
		{
			refusal = skill.name + "冷却中";
		}
		else if(skill.kind == 4)
		{
			if(target != 0 || x < 0 || y < 0 || x >= MAP_TILES || y >= MAP_TILES)
			{
				refusal = skill.name + "须对地面施放";
			}
		}
		else if(skill.priority == 1 || skill.priority == 2)
		{
			if(other == null || other != role && (skill.priority == 1 || !server.online(target)))
			{
				refusal = skill.name + "只能对" + (skill.priority == 1 ? "自己" : "自己或队友") + "施放";
			}
		}
		else if(monster == null || monster[2] <= 0)
		{
			refusal = other == role ? "不能对自己施放" + skill.name : "没有可以攻击的目标";
		}
		if(refusal != null)
		{
			chat(session, refusal);
			return;
		}
		learned.lastCast[skill.group] = now;
		synchronized(casts)
		{
			casts.add(id + ", " + target + ", " + x + ", " + y);
		}
		if(monster == null)
		{
			chat(session, "你对" + (target == 0 ? "地面(" + x + "," + y + ")" : other.name) + "施放了" + skill.name);
			return;
		}
		int damage = 10 * learned.levels[index] + 5;
		monster[2] = Math.max(0, monster[2] - damage);
		send(session, PacketDispatcher.TARGET_STATE, targetState(target, monster));
		chat(session, skill.name + "造成" + damage + "点伤害");
		if(monster[2] == 0)
		{
			server.gainExp(role.name, monster[4] * 10);
		}
	}

	/**
	 * [byte list page 0][short points][byte slots], per slot [byte learned] and for a learned one
	 * [short id][short icon][byte level][int upgrade gold][int cooldown][short group][byte kind]
	 * [byte priority][byte delay][byte range][byte page][short child][UTF-16 name]; then the
	 * wheel's 12 slots.
	 */
	static byte[] skills(Learned learned)
	{
		int size = 4 + learned.wheel.length;
		for(int i = 0; i < TABLE.length; i++)
		{
			size += learned.levels[i] == 0 ? 1 : 23 + TABLE[i].name.length() * 2 + 2;
		}
		byte[] body = new byte[size];
		writeShort(learned.points, body, 1);
		body[3] = (byte)TABLE.length;
		int pos = 4;
		for(int i = 0; i < TABLE.length; i++)
		{
			Skill skill = TABLE[i];
			body[pos++] = (byte)(learned.levels[i] == 0 ? 0 : 1);
			if(learned.levels[i] == 0)
			{
				continue;
			}
			writeShort(skill.id, body, pos);
			writeShort(skill.icon, body, pos + 2);
			body[pos + 4] = learned.levels[i];
			writeInt(learned.levels[i] * UPGRADE, body, pos + 5);
			writeInt(skill.cooldown, body, pos + 9);
			writeShort(skill.group, body, pos + 13);
			body[pos + 15] = skill.kind;
			body[pos + 16] = skill.priority;
			body[pos + 17] = skill.delay;
			body[pos + 18] = skill.range;
			body[pos + 19] = skill.page;
			writeShort(skill.child, body, pos + 20);
			writeUnicode(skill.name, body, pos + 22);
			pos += 22 + skill.name.length() * 2 + 2;
		}
		System.arraycopy(learned.wheel, 0, body, pos, learned.wheel.length);
		return body;
	}

	/** The monster as the target frame reads it: [short x][short y][long uid][int max hp][int hp][int max mp][int mp][byte kind 2][byte mode, 1 once dead][short level]. */
	static byte[] targetState(long uid, int[] monster)
	{
		byte[] body = new byte[32];
		writeShort(monster[0], body, 0);
		writeShort(monster[1], body, 2);
		writeLong(uid, body, 4);
		writeInt(monster[3], body, 12);
		writeInt(monster[2], body, 16);
		writeInt(1, body, 20);
		body[28] = 2;
		body[29] = (byte)(monster[2] > 0 ? 0 : 1);
		writeShort(monster[4], body, 30);
		return body;
	}

	/** MOUNT: [long role id][short look, 0 on foot]. */
	void sendMount(GameServer.Session session) throws IOException
	{
		byte[] body = new byte[10];
		writeLong(session.role.id, body, 0);
		writeShort(learned(session.role).mounted ? MOUNT_LOOK : 0, body, 8);
		send(session, PacketDispatcher.MOUNT, body);
	}

	/** A line in the role's chat window (PacketHandler.dispatchPacket: kind 0, channel 0, one text part). */
	static void chat(GameServer.Session session, String text) throws IOException
	{
		byte[] body = new byte[5 + text.length() * 2 + 2];
		body[3] = 1;
		writeUnicode(text, body, 5);
		send(session, PacketDispatcher.CHAT, body);
	}

	/** The index in TABLE of the skill with that id; -1 when there is none. */
	static int index(short id)
	{
		for(int i = 0; i < TABLE.length; i++)
		{
			if(TABLE[i].id == id)
			{
				return i;
			}
		}
		return -1;
	}
}
