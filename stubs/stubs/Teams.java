// Stand-in for the game server's teams, its player list and the relations between players: the part of GameServer that answers the player menu's invitation and the team menus (make leader, expel, leave), asks the invitee and forms the team on every member's client, and pages the players in the world.
package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import com.SybeNex.ui.PacketDispatcher;

import static com.SybeNex.ui.GameConnection.readInt;
import static com.SybeNex.ui.GameConnection.readShort;
import static com.SybeNex.ui.GameConnection.writeInt;
import static com.SybeNex.ui.GameConnection.writeUnicode;
import static stubs.GameServer.send;
import static stubs.GameServer.writeShort;

/**
 * The rules of this stand-in: a role that is in no team, or leads one, invites a role in the world
 * that is in none; the invitee is asked (the system popup, the inviter's name a link) and answers (ANSWER); on yes the inviter's team
 * (a new one, the inviter leading it) takes it, up to SIZE members. The leader makes another member
 * leader or expels one; a member leaves; a team of one is no team. Each change goes to the
 * members in the world: the whole team (TEAM) to a new team and to whoever joins, TEAM_JOINED,
 * TEAM_LEFT and TEAM_MARK (the new leader) to the others. The player list pages the roles in the
 * world of the zone by their id, PAGE a page.
 */
public class Teams
{
	// ---------------------------------------------------------------- requests the client sends
	/** PlayerActionMenu 3, "组队": [int role]. */
	static final int INVITE = 9;
	/** The invitee's answer, sent by the second player's client (PlayerClient.answerTeam): [int inviter][byte 1 yes, 0 no]. Only this stand-in defines it. */
	static final int ANSWER = 0x0320;
	/** PlayerActionMenu 21 (the leader's menu for a member, 113): [int role] expelled. */
	static final int EXPEL = 13;
	/** PlayerActionMenu 20 (113): [int role] made leader. */
	static final int MAKE_LEADER = 14;
	/** PlayerActionMenu 22 (the own row's menu, 115): [int own id], leave the team. */
	static final int LEAVE = 18;
	/** PlayerActionMenu 8, 13 and 9: [int role][00 00][byte 0 friend, 1 enemy, 2 blacklist]. */
	static final int RELATION = 17;
	/** GameTable, a member left that its table does not hold: no body; the team goes again. */
	static final int RESYNC = 0x8060;
	/** PlayerListScreen: [short page], answered by TEAM_LIST. */
	static final int PLAYER_LIST = 0x021B;

	static final int SIZE = 5;
	static final int PAGE = 10;
	/** The bytes of one member in TEAM. */
	static final int ENTRY = 64;
	static final String[] RELATIONS = {"好友", "仇人", "黑名单"};

	final GameServer server;
	/** The teams, each its members, the leader first. */
	final ArrayList<ArrayList<GameServer.Role>> teams = new ArrayList<ArrayList<GameServer.Role>>();
	/** The invitations not answered yet: the invitee's id, the inviter. */
	final HashMap<Short, GameServer.Role> invited = new HashMap<Short, GameServer.Role>();
	/** Each role's relations, one a line: "name relation". */
	public final HashMap<String, ArrayList<String>> relations = new HashMap<String, ArrayList<String>>();

	Teams(GameServer server)
	{
		this.server = server;
	}

	/** The names of the members of the role's team, the leader first; empty when it is in none. */
	public ArrayList<String> members(String name)
	{
		ArrayList<String> names = new ArrayList<String>();
		synchronized(server)
		{
			ArrayList<GameServer.Role> team = team(server.role(name));
			for(int i = 0; team != null && i < team.size(); i++)
			{
				names.add(team.get(i).name);
			}
		}
		return names;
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
		ArrayList<GameServer.Role> team = team(role);
		switch(command)
		{
			case INVITE:
				invite(session, team, readInt(req, pos));
				return;
			case ANSWER:
			{
				GameServer.Role inviter = invited.remove(role.id);
				if(inviter != null && inviter.id == readInt(req, pos))
				{
					answer(role, inviter, req[pos + 4] == 1);
				}
				return;
			}
			case MAKE_LEADER:
			case EXPEL:
			{
				GameServer.Role target = server.roleById(readInt(req, pos));
				if(team == null || team.get(0) != role || target == role || !team.contains(target))
				{
					return;
				}
				if(command == EXPEL)
				{
					leave(team, target);
					return;
				}
				team.remove(target);
				team.add(0, target);
				byte[] body = new byte[4];
				writeInt((int)target.id, body, 0);
				tell(team, PacketDispatcher.TEAM_MARK, body);
				return;
			}
			case LEAVE:
				if(team != null)
				{
					leave(team, role);
				}
				return;
			case RESYNC:
				sendTeam(session, team);
				return;
			case RELATION:
			{
				GameServer.Role target = server.roleById(readInt(req, pos));
				int kind = req[pos + 6];
				if(target != null && target != role && kind >= 0 && kind < RELATIONS.length)
				{
					ArrayList<String> list = relations.get(role.name);
					if(list == null)
					{
						list = new ArrayList<String>();
						relations.put(role.name, list);
					}
					list.add(target.name + " " + RELATIONS[kind]);
					GameServer.sendNotice(session, "已将" + target.name + "加为" + RELATIONS[kind]);
				}
				return;
			}
			case PLAYER_LIST:
				send(session, PacketDispatcher.TEAM_LIST, playerList(session, readShort(req, pos)));
				return;
		}
	}

	/** A role enters the world: a team it is in goes to it again, and its title to the others. */
	void entered(GameServer.Session session) throws IOException
	{
		ArrayList<GameServer.Role> team = team(session.role);
		if(team == null)
		{
			return;
		}
		sendTeam(session, team);
		String title = GameServer.TITLE_NAMES[session.role.title];
		byte[] body = new byte[23];
		writeInt((int)session.role.id, body, 0);
		writeUnicode(title.length() > 8 ? title.substring(0, 8) : title, body, 4);
		body[22] = session.role.gender;
		tell(team, PacketDispatcher.TEAM_LABEL, body);
	}

	void invite(GameServer.Session session, ArrayList<GameServer.Role> team, int id) throws IOException
	{
		GameServer.Role role = session.role;
		GameServer.Session to = server.inWorld(id);
		if(to == null || to.role == role)
		{
			GameServer.sendNotice(session, "对方不在线，不能组队");
		}
		else if(team != null && (team.get(0) != role || team.size() >= SIZE))
		{
			GameServer.sendNotice(session, team.get(0) != role ? "只有队长可以邀请" : "队伍已满");
		}
		else if(team(to.role) != null)
		{
			GameServer.sendNotice(session, to.role.name + "已经有队伍了");
		}
		else
		{
			invited.put(to.role.id, role);
			// the system popup: the inviter's name as a link (its id after it), then the question
			java.io.ByteArrayOutputStream notice = new java.io.ByteArrayOutputStream();
			notice.write(new byte[] {0, 0, 1});
			byte[] name = new byte[2 + role.name.length() * 2 + 2 + 4];
			name[0] = 3;
			writeUnicode(role.name, name, 2);
			writeInt((int)role.id, name, name.length - 4);
			notice.write(name);
			GameServer.textPart(notice, "邀请你加入队伍");
			send(to, PacketDispatcher.CHAT, notice.toByteArray());
		}
	}

	/** The invitee's answer: no tells the inviter; yes puts the invitee in the inviter's team. */
	void answer(GameServer.Role role, GameServer.Role inviter, boolean yes) throws IOException
	{
		GameServer.Session from = server.inWorld(inviter.id);
		ArrayList<GameServer.Role> team = team(inviter);
		if(!yes || team(role) != null || team != null && (team.get(0) != inviter || team.size() >= SIZE))
		{
			if(from != null)
			{
				GameServer.sendNotice(from, role.name + (yes ? "不能加入你的队伍" : "拒绝了你的组队邀请"));
			}
			return;
		}
		if(team == null)
		{
			team = new ArrayList<GameServer.Role>();
			team.add(inviter);
			teams.add(team);
			team.add(role);
			tellTeam(team);
			return;
		}
		byte[] joined = new byte[61];
		writeUnicode(role.name, joined, 0);
		writeUnicode(GameServer.TITLE_NAMES[role.title], joined, 18);
		writeInt((int)role.id, joined, 36);
		stats(role, joined, 40);
		tail(role, joined, 56);
		tell(team, PacketDispatcher.TEAM_JOINED, joined);
		team.add(role);
		sendTeam(server.inWorld(role.id), team);
	}

	/** The member leaves (or is expelled): TEAM_LEFT to each member, the one who leaves too; a new leader is told. */
	void leave(ArrayList<GameServer.Role> team, GameServer.Role role) throws IOException
	{
		boolean leader = team.get(0) == role;
		byte[] body = new byte[4];
		writeInt((int)role.id, body, 0);
		tell(team, PacketDispatcher.TEAM_LEFT, body);
		team.remove(role);
		if(team.size() < 2)
		{
			teams.remove(team);
		}
		else if(leader)
		{
			writeInt((int)team.get(0).id, body, 0);
			tell(team, PacketDispatcher.TEAM_MARK, body);
		}
	}

	/** The whole team to each member in the world. */
	void tellTeam(ArrayList<GameServer.Role> team) throws IOException
	{
		for(int i = 0; i < team.size(); i++)
		{
			sendTeam(server.inWorld(team.get(i).id), team);
		}
	}

	/** The frame to each member in the world. */
	void tell(ArrayList<GameServer.Role> team, short command, byte[] body) throws IOException
	{
		for(int i = 0; i < team.size(); i++)
		{
			GameServer.Session to = server.inWorld(team.get(i).id);
			if(to != null)
			{
				send(to, command, body);
			}
		}
	}

	/**
	 * TEAM: [byte count], a member ENTRY bytes, the leader first: [int id][int max hp][int hp]
	 * [int max mp][int mp][UTF-16 name in 18][UTF-16 title in 18], its tail and 3 bytes; with no team
	 * the own TEAM_LEFT, which clears the table.
	 */
	void sendTeam(GameServer.Session session, ArrayList<GameServer.Role> team) throws IOException
	{
		if(session == null)
		{
			return;
		}
		if(team == null)
		{
			byte[] body = new byte[4];
			writeInt((int)session.role.id, body, 0);
			send(session, PacketDispatcher.TEAM_LEFT, body);
			return;
		}
		byte[] body = new byte[1 + team.size() * ENTRY];
		body[0] = (byte)team.size();
		for(int i = 0; i < team.size(); i++)
		{
			GameServer.Role role = team.get(i);
			int pos = 1 + i * ENTRY;
			writeInt((int)role.id, body, pos);
			stats(role, body, pos + 4);
			writeUnicode(role.name, body, pos + 20);
			writeUnicode(GameServer.TITLE_NAMES[role.title], body, pos + 38);
			tail(role, body, pos + 56);
		}
		send(session, PacketDispatcher.TEAM, body);
	}

	/** [int max hp][int hp][int max mp][int mp] (GameTable.computeAngles: top * 180 / left). */
	static void stats(GameServer.Role role, byte[] body, int pos)
	{
		writeInt(role.maxHp, body, pos);
		writeInt(role.hp, body, pos + 4);
		writeInt(role.maxMp, body, pos + 8);
		writeInt(role.mp, body, pos + 12);
	}

	/** [byte level][byte mode 0][byte kind][byte rank, the gender: the portrait's row][byte state 0]. */
	static void tail(GameServer.Role role, byte[] body, int pos)
	{
		body[pos] = (byte)role.level;
		body[pos + 2] = kind(role);
		body[pos + 3] = role.gender;
	}

	/** The portrait's kind: the job, 0-4 (the team table shows five a gender). */
	static byte kind(GameServer.Role role)
	{
		return (byte)Math.min(4, Math.max(0, role.job - 1));
	}

	/** TEAM_LIST: [short count], a row [int id][UTF-16 name][byte race, the job - 1], the roles in the world of the zone by id, from page * PAGE. */
	byte[] playerList(GameServer.Session session, int page) throws IOException
	{
		ArrayList<GameServer.Role> world = new ArrayList<GameServer.Role>();
		synchronized(server.sessions)
		{
			for(int i = 0; i < server.sessions.size(); i++)
			{
				GameServer.Session s = server.sessions.get(i);
				if(s.role != null && s.zone == session.zone && !world.contains(s.role))
				{
					int at = 0;
					while(at < world.size() && world.get(at).id < s.role.id)
					{
						at++;
					}
					world.add(at, s.role);
				}
			}
		}
		java.io.ByteArrayOutputStream rows = new java.io.ByteArrayOutputStream();
		rows.write(new byte[2]);
		int count = 0;
		for(int i = Math.max(0, page) * PAGE; i < world.size() && count < PAGE; i++, count++)
		{
			GameServer.Role role = world.get(i);
			byte[] row = new byte[4 + role.name.length() * 2 + 2 + 1];
			writeInt((int)role.id, row, 0);
			writeUnicode(role.name, row, 4);
			row[row.length - 1] = (byte)Math.max(0, role.job - 1);
			rows.write(row);
		}
		byte[] body = rows.toByteArray();
		writeShort((short)count, body, 0);
		return body;
	}

	/** The role's team; null when it is in none. */
	ArrayList<GameServer.Role> team(GameServer.Role role)
	{
		for(int i = 0; i < teams.size(); i++)
		{
			if(teams.get(i).contains(role))
			{
				return teams.get(i);
			}
		}
		return null;
	}
}
