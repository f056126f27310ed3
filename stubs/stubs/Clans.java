// Stand-in for the game server's clans, their guild, the kingdom's offices and the family shop: the part of GameServer that answers the guild panel, the office menu and the family shop from its own state.
package stubs;

import java.io.IOException;
import java.util.ArrayList;

import com.SybeNex.ui.GameConnection;
import com.SybeNex.ui.OfficeMenu;
import com.SybeNex.ui.PacketDispatcher;

import static com.SybeNex.ui.GameConnection.readInt;
import static com.SybeNex.ui.GameConnection.readShort;
import static com.SybeNex.ui.GameConnection.readUnicodeString;
import static com.SybeNex.ui.GameConnection.writeUnicode;
import static stubs.GameServer.send;
import static stubs.GameServer.writeShort;

/**
 * The rules of this stand-in: a role creates a clan (its leader, clan rank 2) or joins one when
 * its application meets the invitation of the clan's leader or vice leader (the leader's
 * "收为家人" is that invitation); every clan is in the one guild, whose master (guild rank 3) is
 * the leader of the clan that founded it, and the guild holds the kingdom: its master is the king
 * (office 1). Offices are appointed, dismissed and resigned by the ranks of OfficeMenu's table; a
 * clan member's family merit buys the goods of the clan's warehouse. Every change is told to the
 * roles it concerns that are in the world, each role's own standing with CLAN_STANDING.
 */
public class Clans
{
	// ---------------------------------------------------------------- requests the client sends
	/** GameConnection.requestApplicants: [byte list][short offset]; list 0 the own clan's applicants, 1 the guild's, 2 the own applications. */
	static final int APPLICANTS = 0x020B;
	static final int CLAN_PROFILE = 0x020C;
	static final int CLAN_ROSTER = 0x020D;
	static final int GUILD_PROFILE = 0x020E;
	/** The guild roster: one GUILD_MEMBERS a clan, the role's own in full, the others their leaders. */
	static final int GUILD_ROSTER = 0x020F;
	/** The kingdom (office page 0), the offices (page 1), the royal guards (page 2). */
	static final int KINGDOM = 0x0210;
	static final int OFFICES = 0x0211;
	static final int GUARDS = 0x0212;
	/** GameConnection.requestGroupMembers: [int clan], that clan of the roster in full. */
	static final int CLAN_OF_GUILD = 0x0213;
	/** GameConnection.publishOfficeNotice: [UTF-16 text], the king's. */
	static final int KINGDOM_NOTICE = 0x0214;
	/** Layout 110's create button (script opcode 561): [UTF-16 clan name]. */
	static final int CREATE = 0x0275;
	/** Layout 110's family shop button (script opcode 509): answered by FAMILY. */
	static final int SHOP = 0x0276;
	/** The family shop's exchange, the command that FAMILY names: [short type << 8 | colour]. */
	static final int EXCHANGE = 0x0277;
	/** A role's application to a clan: [UTF-16 clan name]; the second player's client sends it. */
	static final int APPLY = 0x0278;
	/** PlayerActionMenu 10, "收为家人": [int role]. */
	static final int RECRUIT = 20;
	/** GuildPanel's confirmed dialogs: disband the clan, leave it, disband the guild, lead the clan out of it. */
	static final int DISBAND_CLAN = 22;
	static final int LEAVE_CLAN = 24;
	static final int DISBAND_GUILD = 38;
	static final int LEAVE_GUILD = 40;
	/** GuildPanel 112: [int role] expelled from the clan; 111: [int clan] expelled from the guild. */
	static final int EXPEL = 23;
	static final int EXPEL_CLAN = 39;
	/** GuildPanel 104-106: [int role][byte clan rank]; 107-110: [int role][int clan][byte guild title]. */
	static final int SET_RANK = 25;
	static final int SET_TITLE = 41;
	/** GuildPanel 13 and 23: [UTF-16 notice] of the clan and of the guild. */
	static final int CLAN_NOTICE = 72;
	static final int GUILD_NOTICE = 73;
	/** OfficeMenu: [int office] its description; [byte sub][byte office][int role]. */
	static final int OFFICE_TEXT = 126;
	static final int OFFICE = 127;

	static final short GUILD_ID = 1;
	static final String GUILD_NAME = "天下会";
	/** The rows of an applicant page; a clan's members (GuildPanel holds 28). */
	static final int PAGE = 10;
	static final int CLAN_LIMIT = 28;
	/** The merit a new member has to spend. */
	static final int START_MERIT = 50;
	/** The warehouse's goods: type, colour, merit, icon model, stock, item id, item kind, name. */
	static final Object[][] GOODS = {
		{1, 1, 10, 30130, 5, 1001, 1, "金创药"},
		{2, 3, 30, 30131, 2, 2001, 3, "青铜剑"},
		{3, 4, 80, 30413, 1, 3001, 4, "玄铁甲"},
	};

	public static class Clan
	{
		public final short id;
		public final String name;
		public String notice = "";
		boolean inGuild = true;
		public final ArrayList<Member> members = new ArrayList<Member>();
		public final ArrayList<GameServer.Role> applicants = new ArrayList<GameServer.Role>();
		final ArrayList<GameServer.Role> invited = new ArrayList<GameServer.Role>();
		final short[] stock = new short[GOODS.length];

		Clan(short id, String name)
		{
			this.id = id;
			this.name = name;
			for(int i = 0; i < GOODS.length; i++)
			{
				stock[i] = (short)(int)(Integer)GOODS[i][4];
			}
		}
	}

	public static class Member
	{
		public final GameServer.Role role;
		public final Clan clan;
		public byte clanRank;
		public byte guildRank;
		public byte office;
		public int contribution;
		public int merit = START_MERIT;

		Member(GameServer.Role role, Clan clan)
		{
			this.role = role;
			this.clan = clan;
		}
	}

	final GameServer server;
	final ArrayList<Clan> clans = new ArrayList<Clan>();
	String guildNotice = "";
	String kingdomNotice = "";
	short nextClanId = 1;

	Clans(GameServer server)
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
		Member self = member(role);
		int pos = 7;
		switch(command)
		{
			case APPLICANTS:
				send(session, PacketDispatcher.CLAN_APPLICANTS, applicants(role, req[pos], readShort(req, pos + 1)));
				return;
			case CLAN_PROFILE:
				if(self != null)
				{
					send(session, PacketDispatcher.CLAN_DETAIL, clanDetail(self.clan));
				}
				return;
			case CLAN_ROSTER:
				if(self != null)
				{
					send(session, PacketDispatcher.CLAN_MEMBERS, clanMembers(self.clan));
				}
				return;
			case GUILD_PROFILE:
				if(inGuild(self))
				{
					send(session, PacketDispatcher.GUILD_DETAIL, guildDetail());
				}
				return;
			case GUILD_ROSTER:
				if(inGuild(self))
				{
					for(Clan clan : guildClans())
					{
						send(session, PacketDispatcher.GUILD_MEMBERS, guildMembers(clan, clan != self.clan));
					}
				}
				return;
			case CLAN_OF_GUILD:
			{
				Clan clan = clan(readInt(req, pos));
				if(inGuild(self) && clan != null && clan.inGuild)
				{
					send(session, PacketDispatcher.GUILD_MEMBERS, guildMembers(clan, false));
				}
				return;
			}
			case KINGDOM:
				send(session, PacketDispatcher.CLAN_INFO, kingdom());
				return;
			case OFFICES:
				send(session, PacketDispatcher.CLAN_OFFICES, offices(self));
				return;
			case GUARDS:
				send(session, PacketDispatcher.CLAN_RANKING, guards());
				return;
			case CREATE:
				create(session, role, readUnicodeString(req, pos).trim());
				return;
			case APPLY:
				apply(role, clan(readUnicodeString(req, pos)));
				return;
			case RECRUIT:
				if(self != null && self.clanRank >= 1)
				{
					GameServer.Role target = role(readInt(req, pos));
					if(target != null && member(target) == null)
					{
						meet(self.clan, target, self.clan.invited, self.clan.applicants);
					}
				}
				return;
			case LEAVE_CLAN:
				if(self != null && self.clanRank < 2)
				{
					leave(self);
				}
				return;
			case EXPEL:
			{
				Member target = member(role(readInt(req, pos)));
				if(self != null && self.clanRank == 2 && target != null && target != self && target.clan == self.clan)
				{
					leave(target);
				}
				return;
			}
			case DISBAND_CLAN:
				if(self != null && self.clanRank == 2)
				{
					leaveGuild(self.clan);
					for(Member m : new ArrayList<Member>(self.clan.members))
					{
						leave(m);
					}
					clans.remove(self.clan);
				}
				return;
			case SET_RANK:
			{
				Member target = member(role(readInt(req, pos)));
				byte rank = req[pos + 4];
				if(self != null && self.clanRank == 2 && target != null && target != self && target.clan == self.clan && rank >= 0 && rank <= 2)
				{
					if(rank == 2)
					{
						setRank(self, (byte)0);
					}
					setRank(target, rank);
				}
				return;
			}
			case SET_TITLE:
			{
				Member target = member(role(readInt(req, pos)));
				byte title = req[pos + 8];
				if(self != null && self.guildRank == 3 && inGuild(target) && target != self && title >= 0 && title <= 3)
				{
					if(title == 3)
					{
						setTitle(self, (byte)0);
					}
					setTitle(target, title);
				}
				return;
			}
			case EXPEL_CLAN:
			{
				Clan clan = clan(readInt(req, pos));
				if(self != null && self.guildRank == 3 && clan != null && clan != self.clan && clan.inGuild)
				{
					leaveGuild(clan);
				}
				return;
			}
			case LEAVE_GUILD:
				if(self != null && self.clanRank == 2 && self.clan.inGuild)
				{
					leaveGuild(self.clan);
				}
				return;
			case DISBAND_GUILD:
				if(self != null && self.guildRank == 3)
				{
					for(Clan clan : guildClans())
					{
						leaveGuild(clan);
					}
				}
				return;
			case CLAN_NOTICE:
				if(self != null && self.clanRank == 2)
				{
					self.clan.notice = readUnicodeString(req, pos);
					send(session, PacketDispatcher.CLAN_DETAIL, clanDetail(self.clan));
				}
				return;
			case GUILD_NOTICE:
				if(self != null && self.guildRank == 3)
				{
					guildNotice = readUnicodeString(req, pos);
					send(session, PacketDispatcher.GUILD_DETAIL, guildDetail());
				}
				return;
			case KINGDOM_NOTICE:
				if(self != null && self.office == 1)
				{
					kingdomNotice = readUnicodeString(req, pos);
					send(session, PacketDispatcher.CLAN_INFO, kingdom());
				}
				return;
			case OFFICE_TEXT:
			{
				int office = readInt(req, pos);
				if(office >= 1 && office < OfficeMenu.titles.length)
				{
					send(session, PacketDispatcher.OFFICE_TEXT, text(officeText(office)));
				}
				return;
			}
			case OFFICE:
				office(session, self, req[pos], req[pos + 1], role(readInt(req, pos + 2)));
				return;
			case SHOP:
				if(self != null)
				{
					send(session, PacketDispatcher.FAMILY, shop(self));
				}
				return;
			case EXCHANGE:
				if(self != null)
				{
					exchange(session, self, readShort(req, pos));
				}
				return;
		}
	}

	/** A role entered the world: its standing. */
	void entered(GameServer.Session session) throws IOException
	{
		send(session, PacketDispatcher.CLAN_STANDING, standing(member(session.role)));
	}

	/** The clan of that name; null when there is none. */
	public Clan clan(String name)
	{
		synchronized(server)
		{
			for(Clan clan : clans)
			{
				if(clan.name.equals(name))
				{
					return clan;
				}
			}
			return null;
		}
	}

	/** The role's membership; null when it has no clan. */
	public Member member(GameServer.Role role)
	{
		synchronized(server)
		{
			for(Clan clan : clans)
			{
				for(Member m : clan.members)
				{
					if(m.role == role)
					{
						return m;
					}
				}
			}
			return null;
		}
	}

	// ---------------------------------------------------------------- the clan's life

	void create(GameServer.Session session, GameServer.Role role, String name) throws IOException
	{
		if(member(role) != null)
		{
			server.sendText(session, "提示", "你已经有家族了");
			return;
		}
		if(name.length() < 2 || name.length() > 8)
		{
			server.sendText(session, "提示", "家族名称需要2-8个字");
			return;
		}
		if(clan(name) != null)
		{
			server.sendText(session, "提示", "家族名称" + name + "已被使用");
			return;
		}
		Clan clan = new Clan(nextClanId++, name);
		clans.add(clan);
		Member leader = new Member(role, clan);
		leader.clanRank = 2;
		if(master() == null)
		{
			leader.guildRank = 3;
		}
		if(holder((byte)1) == null && leader.guildRank == 3)
		{
			leader.office = 1;
		}
		join(clan, leader);
		send(session, PacketDispatcher.CLAN_DETAIL, clanDetail(clan));
		send(session, PacketDispatcher.CLAN_MEMBERS, clanMembers(clan));
	}

	void apply(GameServer.Role role, Clan clan) throws IOException
	{
		if(role != null && clan != null && member(role) == null)
		{
			meet(clan, role, clan.applicants, clan.invited);
		}
	}

	/** An application or invitation: the role joins when the other side already asked, else it is kept. */
	void meet(Clan clan, GameServer.Role role, ArrayList<GameServer.Role> keep, ArrayList<GameServer.Role> other) throws IOException
	{
		if(other.contains(role))
		{
			join(clan, new Member(role, clan));
		}
		else if(!keep.contains(role) && clan.members.size() < CLAN_LIMIT)
		{
			keep.add(role);
		}
	}

	/** The member joins its clan: its applications go, the guild hears of it, and its standing follows. */
	void join(Clan clan, Member m) throws IOException
	{
		for(Clan c : clans)
		{
			if(c.applicants.remove(m.role))
			{
				byte[] body = new byte[5];
				writeInt(m.role.id, body, 0);
				tell(officers(c, 1), PacketDispatcher.CLAN_APPLICANT_GONE, body);
				body = body.clone();
				body[4] = 1;
				tell(masters(), PacketDispatcher.CLAN_APPLICANT_GONE, body);
			}
			c.invited.remove(m.role);
		}
		clan.members.add(m);
		byte[] body = new byte[34];
		writeInt(m.role.id, body, 0);
		writeInt(m.contribution, body, 4);
		body[8] = m.clanRank;
		body[9] = m.guildRank;
		body[10] = (byte)m.role.level;
		body[11] = (byte)(online(m.role) ? 1 : 0);
		writeUnicode(m.role.name, body, 12);
		writeShort(clan.id, body, 30);
		writeShort(clan.inGuild ? GUILD_ID : 0, body, 32);
		tell(clan.inGuild ? guildMembers() : clan.members, PacketDispatcher.CLAN_JOINED, body);
		tell(m, PacketDispatcher.CLAN_STANDING, standing(m));
	}

	/** The member leaves its clan (and so the guild); offices stay with the role. */
	void leave(Member m) throws IOException
	{
		byte[] body = new byte[6 + m.role.name.length() * 2 + 2];
		writeInt(m.role.id, body, 0);
		writeShort(m.clan.id, body, 4);
		writeUnicode(m.role.name, body, 6);
		ArrayList<Member> told = m.clan.inGuild ? guildMembers() : new ArrayList<Member>(m.clan.members);
		m.clan.members.remove(m);
		tell(told, PacketDispatcher.CLAN_LEFT, body);
		tell(m.role, PacketDispatcher.CLAN_STANDING, standing(null));
	}

	/** The clan leaves the guild: the guild hears of it, its members lose their guild titles. */
	void leaveGuild(Clan clan) throws IOException
	{
		if(!clan.inGuild)
		{
			return;
		}
		byte[] body = new byte[4 + clan.name.length() * 2 + 2];
		writeShort(clan.id, body, 2);
		writeUnicode(clan.name, body, 4);
		ArrayList<Member> told = guildMembers();
		clan.inGuild = false;
		tell(told, PacketDispatcher.GUILD_CLAN_LEFT, body);
		for(Member m : clan.members)
		{
			m.guildRank = 0;
			tell(m, PacketDispatcher.CLAN_STANDING, standing(m));
		}
	}

	void setRank(Member m, byte rank) throws IOException
	{
		m.clanRank = rank;
		byte[] body = new byte[6];
		writeInt(m.role.id, body, 0);
		writeShort(rank, body, 4);
		tell(m.clan.members, PacketDispatcher.CLAN_RANK, body);
		tell(m, PacketDispatcher.CLAN_STANDING, standing(m));
	}

	void setTitle(Member m, byte title) throws IOException
	{
		m.guildRank = title;
		byte[] body = new byte[8];
		writeInt(m.role.id, body, 0);
		writeShort(title, body, 4);
		tell(guildMembers(), PacketDispatcher.GUILD_TITLE, body);
		tell(m, PacketDispatcher.CLAN_STANDING, standing(m));
	}

	// ---------------------------------------------------------------- the offices

	/**
	 * sub 9 the candidates (the guild's members without an office), 2 appoint one, 3 dismiss the
	 * holder, 4 resign, 1 apply (while there is no king), 5 the king dismisses a royal guard
	 * (office 14); each appointer holds the office that OfficeMenu.requiredLevels names.
	 */
	void office(GameServer.Session session, Member self, byte sub, byte office, GameServer.Role target) throws IOException
	{
		if(self == null || office < 1 || office >= OfficeMenu.titles.length)
		{
			return;
		}
		boolean appointer = office < OfficeMenu.requiredLevels.length && self.office == OfficeMenu.requiredLevels[office];
		Member holder = member(target);
		switch(sub)
		{
			case 9:
				send(session, PacketDispatcher.OFFICE_CANDIDATES, candidates(self));
				return;
			case 2:
				if(!appointer || holder == null || !inGuild(holder) || holder.office != 0)
				{
					return;
				}
				if(seatsLeft(office) == 0)
				{
					server.sendText(session, "提示", OfficeMenu.titles[office] + "已有人任职");
					return;
				}
				setOffice(holder, office);
				return;
			case 1:
				if(self.office == 0 && office >= 8 && holder((byte)1) == null && seatsLeft(office) > 0)
				{
					setOffice(self, office);
				}
				return;
			case 3:
			case 5:
				if((sub == 3 ? appointer : self.office == 1 && office == 14) && holder != null && holder.office == office)
				{
					setOffice(holder, (byte)0);
				}
				return;
			case 4:
				if(self.office == office)
				{
					setOffice(self, (byte)0);
				}
				return;
		}
	}

	/** Told to every role in the world: CLAN_OFFICE [int role][byte office][byte held][name]. */
	void setOffice(Member m, byte office) throws IOException
	{
		byte old = m.office;
		m.office = office;
		byte held = (byte)(office == 0 ? 0 : 1);
		byte[] body = new byte[6 + (held == 1 ? m.role.name.length() * 2 + 2 : 0)];
		writeInt(m.role.id, body, 0);
		body[4] = office == 0 ? old : office;
		body[5] = held;
		if(held == 1)
		{
			writeUnicode(m.role.name, body, 6);
		}
		tellWorld(PacketDispatcher.CLAN_OFFICE, body);
		tell(m, PacketDispatcher.CLAN_STANDING, standing(m));
	}

	int seatsLeft(byte office)
	{
		int seats = office == 8 || office == 9 ? 2 : 1;
		for(Member m : allMembers())
		{
			if(m.office == office)
			{
				seats--;
			}
		}
		return seats;
	}

	/** [index char][title：who appoints it; whom it appoints; who holds it]. */
	String officeText(int office)
	{
		String[] titles = OfficeMenu.titles;
		StringBuilder sb = new StringBuilder();
		sb.append((char)(office < 10 ? '0' + office : 'A' + office - 10));
		sb.append(titles[office]).append("：");
		if(office == 1)
		{
			sb.append("由占据王城的帮派之主担任");
		}
		else if(office < OfficeMenu.requiredLevels.length)
		{
			sb.append("由").append(titles[OfficeMenu.requiredLevels[office]]).append("任命");
		}
		else
		{
			sb.append("由国王任命");
		}
		String appoints = "";
		for(int i = 1; i < OfficeMenu.requiredLevels.length; i++)
		{
			if(OfficeMenu.requiredLevels[i] == office && !appoints.contains(titles[i]))
			{
				appoints += (appoints.length() > 0 ? "、" : "") + titles[i];
			}
		}
		if(appoints.length() > 0)
		{
			sb.append("，可任命").append(appoints);
		}
		String holders = "";
		for(Member m : allMembers())
		{
			if(m.office == office)
			{
				holders += (holders.length() > 0 ? "、" : "") + m.role.name;
			}
		}
		sb.append("。现任：").append(holders.length() > 0 ? holders : "--");
		return sb.toString();
	}

	// ---------------------------------------------------------------- the family shop

	/**
	 * FAMILY: [int merit][short clan rank][short count][short group 0][short EXCHANGE], then a
	 * 32-byte slot a good: [short type][byte colour][byte 0][int merit][short icon][short stock]
	 * [short total][UTF-16 name in 18 bytes].
	 */
	byte[] shop(Member m)
	{
		byte[] body = new byte[12 + GOODS.length * 32];
		writeInt(m.merit, body, 0);
		writeShort(m.clanRank, body, 4);
		writeShort(GOODS.length, body, 6);
		writeShort(0, body, 8);
		writeShort(EXCHANGE, body, 10);
		for(int i = 0; i < GOODS.length; i++)
		{
			Object[] g = GOODS[i];
			int at = 12 + i * 32;
			writeShort((Integer)g[0], body, at);
			body[at + 2] = (byte)(int)(Integer)g[1];
			writeInt((Integer)g[2], body, at + 4);
			writeShort((Integer)g[3], body, at + 8);
			writeShort(m.clan.stock[i], body, at + 10);
			writeShort((Integer)g[4], body, at + 12);
			writeUnicode((String)g[7], body, at + 14);
		}
		return body;
	}

	/** The good goes from the clan's warehouse into the bag for its merit: FAMILY_MERIT and the bag. */
	void exchange(GameServer.Session session, Member m, short key) throws IOException
	{
		for(int i = 0; i < GOODS.length; i++)
		{
			Object[] g = GOODS[i];
			if(key != (short)((Integer)g[0] << 8 | (Integer)g[1]))
			{
				continue;
			}
			int cost = (Integer)g[2];
			if(m.merit < cost || m.clan.stock[i] == 0)
			{
				server.sendText(session, "提示", m.merit < cost ? "家族功勋不足" : "家族仓库已经领空了");
				return;
			}
			m.merit -= cost;
			m.clan.stock[i]--;
			give(m.role, g);
			byte[] body = new byte[8];
			writeInt(m.merit, body, 0);
			body[4] = (byte)(key >> 8);
			body[5] = (byte)key;
			writeShort(-1, body, 6);
			send(session, PacketDispatcher.FAMILY_MERIT, body);
			send(session, PacketDispatcher.BAG_ITEMS, GameServer.bag(m.role));
			return;
		}
	}

	/** One more of the good in the bag: on its stack, or in the first free slot. */
	static void give(GameServer.Role role, Object[] g)
	{
		short id = (short)(int)(Integer)g[5];
		boolean[] used = new boolean[256];
		for(GameServer.Item item : role.bag)
		{
			if(item.id == id && id < 2000)
			{
				item.count++;
				return;
			}
			used[item.slot & 0xFF] = true;
		}
		int slot = 0;
		while(used[slot])
		{
			slot++;
		}
		role.bag.add(new GameServer.Item(id, (short)1, (short)(int)(Integer)g[3], (byte)slot, (byte)(int)(Integer)g[1],
			(byte)(int)(Integer)g[6], (String)g[7]));
	}

	// ---------------------------------------------------------------- frames

	/** CLAN_STANDING: [int clan][byte clan rank][int guild][byte guild rank][byte office]. */
	static byte[] standing(Member m)
	{
		byte[] body = new byte[11];
		if(m != null)
		{
			writeInt(m.clan.id, body, 0);
			body[4] = m.clanRank;
			writeInt(m.clan.inGuild ? GUILD_ID : 0, body, 5);
			body[9] = m.guildRank;
			body[10] = m.office;
		}
		return body;
	}

	/**
	 * CLAN_APPLICANTS: [byte count][byte list][byte appended][byte more], then per row [UTF-16
	 * name][UTF-16 detail][int id][short online][byte job][byte level].
	 */
	byte[] applicants(GameServer.Role role, byte list, short offset)
	{
		Member self = member(role);
		ArrayList<String[]> rows = new ArrayList<String[]>();
		ArrayList<GameServer.Role> whose = new ArrayList<GameServer.Role>();
		for(Clan clan : clans)
		{
			boolean shown = list == 0 ? self != null && self.clan == clan && self.clanRank >= 1
				: list == 1 ? self != null && self.guildRank >= 2 && clan.inGuild : clan.applicants.contains(role);
			if(!shown)
			{
				continue;
			}
			if(list == 2)
			{
				rows.add(new String[] {clan.name, "族长" + leader(clan).role.name, String.valueOf(clan.id)});
				whose.add(leader(clan).role);
				continue;
			}
			for(GameServer.Role r : clan.applicants)
			{
				rows.add(new String[] {r.name, "申请加入" + clan.name, String.valueOf(r.id)});
				whose.add(r);
			}
		}
		int count = Math.max(0, Math.min(PAGE, rows.size() - offset));
		int size = 4;
		for(int i = offset; i < offset + count; i++)
		{
			size += rows.get(i)[0].length() * 2 + 2 + rows.get(i)[1].length() * 2 + 2 + 10;
		}
		byte[] body = new byte[size];
		body[0] = (byte)count;
		body[1] = list;
		body[2] = (byte)(offset > 0 ? 1 : 0);
		body[3] = (byte)(offset + count < rows.size() ? 1 : 0);
		int at = 4;
		for(int i = offset; i < offset + count; i++)
		{
			String[] row = rows.get(i);
			GameServer.Role r = whose.get(i);
			writeUnicode(row[0], body, at);
			at += row[0].length() * 2 + 2;
			writeUnicode(row[1], body, at);
			at += row[1].length() * 2 + 2;
			writeInt(Integer.parseInt(row[2]), body, at);
			writeShort(online(r) ? 1 : 0, body, at + 4);
			body[at + 6] = r.job;
			body[at + 7] = (byte)r.level;
			at += 8;
		}
		return body;
	}

	/**
	 * CLAN_DETAIL: [UTF-16 name in 18][leader's name in 18][short id][short level][int score]
	 * [int fund][int fund limit][byte members][byte limit][short rank][UTF-16 notice].
	 */
	byte[] clanDetail(Clan clan)
	{
		byte[] body = new byte[56 + clan.notice.length() * 2 + 2];
		writeUnicode(clan.name, body, 0);
		writeUnicode(leader(clan).role.name, body, 18);
		writeShort(clan.id, body, 36);
		writeShort(1 + clan.members.size() / 5, body, 38);
		writeInt(score(clan), body, 40);
		writeInt(0, body, 44);
		writeInt(10000, body, 48);
		body[52] = (byte)clan.members.size();
		body[53] = (byte)CLAN_LIMIT;
		writeShort(1 + rank(clan), body, 54);
		writeUnicode(clan.notice, body, 56);
		return body;
	}

	/** CLAN_MEMBERS: [short clan][byte online][byte count], then the member rows. */
	byte[] clanMembers(Clan clan)
	{
		byte[] rows = memberRows(clan.members);
		byte[] body = new byte[4 + rows.length];
		writeShort(clan.id, body, 0);
		body[2] = (byte)onlineCount(clan);
		body[3] = (byte)clan.members.size();
		System.arraycopy(rows, 0, body, 4, rows.length);
		return body;
	}

	/**
	 * GUILD_DETAIL: [UTF-16 name in 18][master's name in 18][short id][short level][int score]
	 * [int contribution][int limit][int fund][int fund limit][byte clans][byte limit][short rank]
	 * [UTF-16 notice].
	 */
	byte[] guildDetail()
	{
		ArrayList<Clan> guild = guildClans();
		int score = 0;
		for(Clan clan : guild)
		{
			score += score(clan);
		}
		byte[] body = new byte[64 + guildNotice.length() * 2 + 2];
		writeUnicode(GUILD_NAME, body, 0);
		writeUnicode(master() == null ? "" : master().role.name, body, 18);
		writeShort(GUILD_ID, body, 36);
		writeShort(guild.size(), body, 38);
		writeInt(score, body, 40);
		writeInt(score, body, 44);
		writeInt(100000, body, 48);
		writeInt(0, body, 52);
		writeInt(100000, body, 56);
		body[60] = (byte)guild.size();
		body[61] = 16;
		writeShort(1, body, 62);
		writeUnicode(guildNotice, body, 64);
		return body;
	}

	/**
	 * GUILD_MEMBERS, one clan of the roster: [UTF-16 name in 18][short id][byte members][byte
	 * online][byte rows][byte clans], then the rows: all members, or (leadersOnly) those with a
	 * clan rank.
	 */
	byte[] guildMembers(Clan clan, boolean leadersOnly)
	{
		ArrayList<Member> shown = new ArrayList<Member>();
		for(Member m : clan.members)
		{
			if(!leadersOnly || m.clanRank > 0)
			{
				shown.add(m);
			}
		}
		byte[] rows = memberRows(shown);
		byte[] body = new byte[24 + rows.length];
		writeUnicode(clan.name, body, 0);
		writeShort(clan.id, body, 18);
		body[20] = (byte)clan.members.size();
		body[21] = (byte)onlineCount(clan);
		body[22] = (byte)shown.size();
		body[23] = (byte)guildClans().size();
		System.arraycopy(rows, 0, body, 24, rows.length);
		return body;
	}

	/** Per member [int id][int contribution][byte clan rank][byte guild title][byte level][byte online][UTF-16 name]. */
	byte[] memberRows(ArrayList<Member> members)
	{
		int size = 0;
		for(Member m : members)
		{
			size += 12 + m.role.name.length() * 2 + 2;
		}
		byte[] body = new byte[size];
		int at = 0;
		for(Member m : members)
		{
			writeInt(m.role.id, body, at);
			writeInt(m.contribution, body, at + 4);
			body[at + 8] = m.clanRank;
			body[at + 9] = m.guildRank;
			body[at + 10] = (byte)m.role.level;
			body[at + 11] = (byte)(online(m.role) ? 1 : 0);
			writeUnicode(m.role.name, body, at + 12);
			at += 12 + m.role.name.length() * 2 + 2;
		}
		return body;
	}

	/**
	 * CLAN_INFO, the kingdom: [int id][int level][int score][int rank][int fund][int wealth][int
	 * power][short people][short limit][byte king's gender][byte queen's level][4 × 5 bytes][byte]
	 * [byte title kind: 1 king, 2 queen][UTF-16 king][UTF-16 queen][UTF-16 notice].
	 */
	byte[] kingdom()
	{
		Member king = holder((byte)1);
		String kingName = king == null ? "" : king.role.name;
		ArrayList<Member> people = guildMembers();
		int power = 0;
		for(Member m : people)
		{
			power += m.role.level * 100;
		}
		byte[] body = new byte[56 + kingName.length() * 2 + 2 + 2 + kingdomNotice.length() * 2 + 2];
		writeInt(GUILD_ID, body, 0);
		writeInt(guildClans().size(), body, 4);
		writeInt(power, body, 8);
		writeInt(1, body, 12);
		writeInt(0, body, 16);
		writeInt(0, body, 20);
		writeInt(power, body, 24);
		writeShort(people.size(), body, 28);
		writeShort(CLAN_LIMIT * 16, body, 30);
		body[32] = king == null ? 0 : king.role.gender;
		body[55] = king == null ? 1 : king.role.gender;
		writeUnicode(kingName, body, 56);
		writeUnicode(kingdomNotice, body, 56 + kingName.length() * 2 + 2 + 2);
		return body;
	}

	/**
	 * CLAN_OFFICES: [int kingdom][byte the asker's office][byte king online][UTF-16 king], then
	 * per other office holder (offices 2-13) [int id][byte office][byte online][UTF-16 name].
	 */
	byte[] offices(Member self)
	{
		Member king = holder((byte)1);
		String kingName = king == null ? "" : king.role.name;
		int size = 6 + kingName.length() * 2 + 2;
		ArrayList<Member> holders = new ArrayList<Member>();
		for(Member m : allMembers())
		{
			if(m.office >= 2 && m.office <= 13)
			{
				holders.add(m);
				size += 6 + m.role.name.length() * 2 + 2;
			}
		}
		byte[] body = new byte[size];
		writeInt(GUILD_ID, body, 0);
		body[4] = self == null ? 0 : self.office;
		body[5] = (byte)(king != null && online(king.role) ? 1 : 0);
		writeUnicode(kingName, body, 6);
		int at = 6 + kingName.length() * 2 + 2;
		for(Member m : holders)
		{
			writeInt(m.role.id, body, at);
			body[at + 4] = m.office;
			body[at + 5] = (byte)(online(m.role) ? 1 : 0);
			writeUnicode(m.role.name, body, at + 6);
			at += 6 + m.role.name.length() * 2 + 2;
		}
		return body;
	}

	/** CLAN_RANKING, the royal guards (office 14): [byte count], per guard [int id][int power][byte level][byte gender][UTF-16 name]. */
	byte[] guards()
	{
		ArrayList<Member> guards = new ArrayList<Member>();
		int size = 1;
		for(Member m : allMembers())
		{
			if(m.office == 14)
			{
				guards.add(m);
				size += 10 + m.role.name.length() * 2 + 2;
			}
		}
		byte[] body = new byte[size];
		body[0] = (byte)guards.size();
		int at = 1;
		for(Member m : guards)
		{
			writeInt(m.role.id, body, at);
			writeInt(m.role.level * 100, body, at + 4);
			body[at + 8] = (byte)m.role.level;
			body[at + 9] = m.role.gender;
			writeUnicode(m.role.name, body, at + 10);
			at += 10 + m.role.name.length() * 2 + 2;
		}
		return body;
	}

	/** OFFICE_CANDIDATES: [short count], per candidate [short level][int id][UTF-16 name]. */
	byte[] candidates(Member self)
	{
		ArrayList<Member> free = new ArrayList<Member>();
		int size = 2;
		for(Member m : guildMembers())
		{
			if(m.office == 0 && m != self)
			{
				free.add(m);
				size += 6 + m.role.name.length() * 2 + 2;
			}
		}
		byte[] body = new byte[size];
		writeShort(free.size(), body, 0);
		int at = 2;
		for(Member m : free)
		{
			writeShort(m.role.level, body, at);
			writeInt(m.role.id, body, at + 2);
			writeUnicode(m.role.name, body, at + 6);
			at += 6 + m.role.name.length() * 2 + 2;
		}
		return body;
	}

	/** Four bytes, whatever the value's type (GameConnection's writes take their width from it). */
	static void writeInt(int v, byte[] b, int pos)
	{
		GameConnection.write(v, b, pos);
	}

	static byte[] text(String s)
	{
		byte[] body = new byte[s.length() * 2 + 2];
		writeUnicode(s, body, 0);
		return body;
	}

	// ---------------------------------------------------------------- who is who

	GameServer.Role role(int id)
	{
		for(GameServer.Account account : server.accounts.values())
		{
			for(GameServer.Role role : account.roles)
			{
				if(role.id == id)
				{
					return role;
				}
			}
		}
		return null;
	}

	Clan clan(int id)
	{
		for(Clan clan : clans)
		{
			if(clan.id == id)
			{
				return clan;
			}
		}
		return null;
	}

	static boolean inGuild(Member m)
	{
		return m != null && m.clan.inGuild;
	}

	static Member leader(Clan clan)
	{
		for(Member m : clan.members)
		{
			if(m.clanRank == 2)
			{
				return m;
			}
		}
		return clan.members.get(0);
	}

	ArrayList<Clan> guildClans()
	{
		ArrayList<Clan> list = new ArrayList<Clan>();
		for(Clan clan : clans)
		{
			if(clan.inGuild)
			{
				list.add(clan);
			}
		}
		return list;
	}

	ArrayList<Member> guildMembers()
	{
		ArrayList<Member> list = new ArrayList<Member>();
		for(Clan clan : guildClans())
		{
			list.addAll(clan.members);
		}
		return list;
	}

	ArrayList<Member> allMembers()
	{
		ArrayList<Member> list = new ArrayList<Member>();
		for(Clan clan : clans)
		{
			list.addAll(clan.members);
		}
		return list;
	}

	/** The clan's members of at least that rank. */
	static ArrayList<Member> officers(Clan clan, int rank)
	{
		ArrayList<Member> list = new ArrayList<Member>();
		for(Member m : clan.members)
		{
			if(m.clanRank >= rank)
			{
				list.add(m);
			}
		}
		return list;
	}

	/** The guild's master and vice masters. */
	ArrayList<Member> masters()
	{
		ArrayList<Member> list = new ArrayList<Member>();
		for(Member m : guildMembers())
		{
			if(m.guildRank >= 2)
			{
				list.add(m);
			}
		}
		return list;
	}

	Member master()
	{
		for(Member m : guildMembers())
		{
			if(m.guildRank == 3)
			{
				return m;
			}
		}
		return null;
	}

	Member holder(byte office)
	{
		for(Member m : allMembers())
		{
			if(m.office == office)
			{
				return m;
			}
		}
		return null;
	}

	static int score(Clan clan)
	{
		int score = 0;
		for(Member m : clan.members)
		{
			score += m.contribution + m.role.level * 10;
		}
		return score;
	}

	int rank(Clan clan)
	{
		int better = 0;
		for(Clan c : clans)
		{
			if(score(c) > score(clan))
			{
				better++;
			}
		}
		return better;
	}

	int onlineCount(Clan clan)
	{
		int n = 0;
		for(Member m : clan.members)
		{
			if(online(m.role))
			{
				n++;
			}
		}
		return n;
	}

	/** In the world: through a connection here. */
	boolean online(GameServer.Role role)
	{
		return !sessions(role).isEmpty();
	}

	ArrayList<GameServer.Session> sessions(GameServer.Role role)
	{
		ArrayList<GameServer.Session> list = new ArrayList<GameServer.Session>();
		synchronized(server.sessions)
		{
			for(GameServer.Session s : server.sessions)
			{
				if(s.role == role && role != null)
				{
					list.add(s);
				}
			}
		}
		return list;
	}

	/** To every role in the world. */
	void tellWorld(short command, byte[] body) throws IOException
	{
		synchronized(server.sessions)
		{
			for(GameServer.Session s : server.sessions)
			{
				if(s.role != null)
				{
					send(s, command, body);
				}
			}
		}
	}

	void tell(ArrayList<Member> members, short command, byte[] body) throws IOException
	{
		for(Member m : members)
		{
			tell(m.role, command, body);
		}
	}

	void tell(Member m, short command, byte[] body) throws IOException
	{
		tell(m.role, command, body);
	}

	void tell(GameServer.Role role, short command, byte[] body) throws IOException
	{
		for(GameServer.Session s : sessions(role))
		{
			send(s, command, body);
		}
	}
}
