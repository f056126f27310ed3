// Stand-in for the game server's NPCs: the part of GameServer that answers a role acting on an NPC of its map with the NPC's dialogs, answers their cues and options, and keeps the bounty board of the village elder (its pages, the bounty a role took, its countdown and its reward).
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import com.SybeNex.ui.PacketDispatcher;

import static com.SybeNex.ui.GameConnection.readInt;
import static com.SybeNex.ui.GameConnection.readShort;
import static com.SybeNex.ui.GameConnection.writeInt;
import static com.SybeNex.ui.GameConnection.writeUnicode;
import static stubs.GameServer.send;

/**
 * The rules of this stand-in: each NPC of the shipped maps (tools/maps.py, by its uid) has its lines
 * and, for some, a menu. Acting on an NPC (0x0208) shows its first line in a bubble (DIALOG, kind 1)
 * whose close sends the cue GREETED; the answer to that cue is the NPC's menu (DIALOG, kind 3, the
 * layout the table names), whose options are the buttons of that layout: their scripts close the
 * menu and send one of the requests below. An NPC shop or warehouse is another such button, whose
 * script opens that screen (script opcode 3 with its id). A talk shows the NPC's next line in a
 * bubble whose close sends the bare cue TALKED and gets the menu again; leaving gets the hero's
 * farewell emote (DIALOG_CACHED). The elder's bounty board (PAGE, then PAGE_UPDATE for each next
 * page) lists BOUNTIES; a row taken shows a popup (POPUP) and the bounty's countdown (COUNTDOWN;
 * another bounty taken ends the one before, COUNTDOWN_END); when it runs out the client sends DUE
 * and gets the result (RESULT, the role's own: [int bounty][int role id][int role id][short 0]
 * [UTF-16 text]), whose accept pays the reward into the purse (MONEY).
 * The elder's trial shows its stage's timer (STAGE_TIMER: the rewards taken so far, the price) and
 * the countdown to its start (TIMED_SCREEN), whose end asks whether to enter (QUESTION); the answer
 * is kept.
 */
public class Npcs
{
	// ---------------------------------------------------------------- requests the client sends
	/** GameConnection.sendCue, a dialog closed (transition 255): [short cue][byte arg]. */
	static final int CUE = 0x0209;
	/** GameConnection.cancelRequest, a paged screen closed: [int page key][byte type]. */
	static final int PAGE_CLOSED = 0x021A;
	/** The cue of a greeting (0x0209's cue id; its arg the NPC's id): answered with the menu. */
	static final short GREETED = 0x0310;
	/** Menu options, sent by their scripts as group 0 / command, no body: the bounty board, a talk, leave. */
	static final int BOARD = 0x0311;
	static final int TALK = 0x0312;
	static final int BYE = 0x0313;
	/** The bare cue of a talk's bubble: group = the NPC's id, command = TALKED. */
	static final short TALKED = 0x0314;
	/** A row of the board tapped (its actionId): group = the NPC's id, [int bounty id]. */
	static final short TAKE = 0x0315;
	/** The board scrolled to its bottom (its subId): [short layout][short 0][byte n][n bytes: the next page]. */
	static final short MORE = 0x0316;
	/** A bounty's countdown ran out (the bare frame COUNTDOWN names): group = the NPC's id. */
	static final short DUE = 0x0317;
	/** The menu's trial; its countdown's end (group = the NPC's id, [int trial]); the answer to its question ([int trial][short option: 1 enter, 2 not]). */
	static final int TRIAL = 0x0318;
	static final short TRIAL_DUE = 0x0319;
	static final short TRIAL_ANSWER = 0x031A;
	/** The smith's forge fire went out (the bare frame of the countdown that its menu's 生火 starts, script opcode 540): group = the smith's id; answered with the hero's surprise. */
	static final short FORGE_OUT = 0x031B;
	/** ResultScreen's accept and refuse: [int bounty id][int role id]. */
	static final int ACCEPT = 82;
	static final int REFUSE = 83;

	// ---------------------------------------------------------------- the layouts (tools/layouts.py)
	static final short BUBBLE = 30650;
	static final short ELDER_MENU = 30651;
	static final short BOARD_LAYOUT = 30652;
	static final short POPUP_LAYOUT = 30653;
	static final short TRIAL_LAYOUT = 30654;
	/** Where the layouts are, for a menu sent inline. */
	static final String LAYOUT_DIR = "src/main/assets/res/t9/";
	/** The trial's price (TimerScreen's limit), its countdown's ms, the question box (SimpleDialog's layout with options). */
	static final int TRIAL_PRICE = 500;
	static final int TRIAL_MS = 6000;
	static final short QUESTION_LAYOUT = 9;
	/** The board's grid (PageScreen.keyBytes[4]) and a page's rows; the page key and type. */
	static final byte BOARD_GRID = 2;
	static final int PAGE_ROWS = 8;
	static final int PAGE_KEY = 1;
	static final byte PAGE_TYPE = 1;
	/** A bounty's seconds; the popup's milliseconds; the farewell and surprise emotes (model 64's actions). */
	static final int BOUNTY_SECONDS = 5;
	static final int POPUP_MS = 2500;
	static final short FAREWELL = 3;
	static final short SURPRISE = 1;

	static class Npc
	{
		final long uid;
		final short id;
		final String name;
		/** The greeting, then the talks in turn. */
		final String[] lines;
		/** Its menu (a kind-3 dialog's layout; negative: the layout's panel sent inline), 0 none. */
		final short menu;

		Npc(long uid, int id, String name, short menu, String... lines)
		{
			this.uid = uid;
			this.id = (short)id;
			this.name = name;
			this.menu = menu;
			this.lines = lines;
		}
	}

	static final Npc[] TABLE = {
		new Npc(1001, 101, "村长", ELDER_MENU, "年轻人，村外野兽横行，榜上的悬赏可要看看？", "野猪王最凶，赏金也最多。", "多去榜上看看，赏金不少。"),
		new Npc(1002, 102, "铁匠", (short)-30655, "叮叮当当……要打点什么？", "改日再来打兵器吧。"),
		new Npc(2001, 201, "守卫", (short)0, "东郊不太平，小心行事。"),
	};

	/** The bounties of the elder's board: name and reward in gold, by id (1 up). */
	static final String[] BOUNTIES = {"野猪王", "稻草人", "山贼头目", "赤狐", "灰狼", "黑熊", "毒蛇", "野蜂群",
		"土匪", "恶犬", "蛮牛", "夜枭", "石像", "水怪", "巨鼠", "狼王"};
	static final int[] REWARDS = {300, 20, 200, 40, 60, 120, 50, 30, 80, 25, 70, 45, 150, 180, 15, 260};

	final GameServer server;
	/** Each cue received, in order: "cue/arg" (0x0209) or "group/command" (a bare cue), in hex. */
	public final ArrayList<String> cues = new ArrayList<String>();
	/** The paged screens closed (0x021A), "key/type". */
	public final ArrayList<String> closed = new ArrayList<String>();
	/** By role id: the NPC last talked to, the next line it says, the bounty taken (0 none) and the one due. */
	final HashMap<Short, int[]> talks = new HashMap<Short, int[]>();
	/** The trials' answers, "trial/option". */
	public final ArrayList<String> answers = new ArrayList<String>();
	/** The bounties whose reward each role took, by role id. */
	public final HashMap<Short, ArrayList<Integer>> paid = new HashMap<Short, ArrayList<Integer>>();

	Npcs(GameServer server)
	{
		this.server = server;
	}

	Npc npc(long uid)
	{
		for(int i = 0; i < TABLE.length; i++)
		{
			if(TABLE[i].uid == uid || TABLE[i].id == uid)
			{
				return TABLE[i];
			}
		}
		return null;
	}

	/** [npc index, next line, bounty taken, bounty due] of the role. */
	int[] talk(GameServer.Role role)
	{
		int[] talk = talks.get(role.id);
		if(talk == null)
		{
			talk = new int[4];
			talks.put(role.id, talk);
		}
		return talk;
	}

	/** A map object acted on (0x0208): an NPC of the role's map greets it; other objects are not NPCs. */
	void interact(GameServer.Session session, long uid) throws IOException
	{
		Npc npc = npc(uid);
		if(session.role == null || npc == null || npc.uid / 1000 != session.role.mapId)
		{
			return;
		}
		int[] talk = talk(session.role);
		talk[0] = java.util.Arrays.asList(TABLE).indexOf(npc);
		talk[1] = 1;
		send(session, PacketDispatcher.DIALOG, bubble(npc, npc.lines[0], GREETED, npc.id, (byte)-1));
	}

	/** Answers the requests of this part; the others are not its. Runs under the server's lock. */
	void handle(GameServer.Session session, int command, byte[] req) throws IOException
	{
		GameServer.Role role = session.role;
		if(role == null)
		{
			return;
		}
		int[] talk = talk(role);
		Npc npc = TABLE[talk[0]];
		short group = readShort(req, 4);
		int pos = 7;
		switch(command)
		{
			case CUE:
				cues.add(String.format("%04x/%d", readShort(req, pos), req[pos + 2]));
				if(readShort(req, pos) == GREETED)
				{
					menu(session, npc(req[pos + 2] & 0xFF));
				}
				return;
			case TALKED:
				cues.add(String.format("%d/%04x", group, command));
				menu(session, npc(group));
				return;
			case TALK:
				String line = npc.lines[Math.min(talk[1]++, npc.lines.length - 1)];
				send(session, PacketDispatcher.DIALOG, bubble(npc, line, npc.id, TALKED, (byte)1));
				return;
			case FORGE_OUT:
			case BYE:
				byte[] emote = new byte[10];
				writeInt(1500, emote, 0);
				GameServer.writeShort(command == BYE ? FAREWELL : SURPRISE, emote, 8);
				send(session, PacketDispatcher.DIALOG_CACHED, emote);
				return;
			case BOARD:
				send(session, PacketDispatcher.PAGE, board(npc, 0));
				return;
			case MORE:
				// the continuation bytes name the next page; none: the board's end, no rows
				int page = req[pos + 4] > 0 ? req[pos + 5] : BOUNTIES.length / PAGE_ROWS;
				send(session, PacketDispatcher.PAGE_UPDATE, rows(BOARD_LAYOUT, 0, page, true));
				return;
			case PAGE_CLOSED:
				closed.add(readInt(req, pos) + "/" + req[pos + 4]);
				return;
			case TAKE:
				take(session, talk, readInt(req, pos));
				return;
			case DUE:
				if(talk[2] > 0)
				{
					talk[3] = talk[2];
					talk[2] = 0;
					String text = "悬赏「" + BOUNTIES[talk[3] - 1] + "」已完成，赏金" + REWARDS[talk[3] - 1] + "两";
					byte[] result = new byte[14 + text.length() * 2 + 2];
					writeInt(talk[3], result, 0);
					writeInt((int)role.id, result, 4);
					writeInt((int)role.id, result, 8);
					writeUnicode(text, result, 14);
					send(session, PacketDispatcher.RESULT, result);
				}
				return;
			case ACCEPT:
				if(talk[3] > 0 && readInt(req, pos) == talk[3])
				{
					role.gold += REWARDS[talk[3] - 1];
					if(!paid.containsKey(role.id))
					{
						paid.put(role.id, new ArrayList<Integer>());
					}
					paid.get(role.id).add(talk[3]);
					talk[3] = 0;
					server.sendPurse(session);
				}
				return;
			case REFUSE:
				talk[3] = 0;
				return;
			case TRIAL:
				// the stage's timer (the trial's number and price), and the countdown to its start
				byte[] stage = new byte[8];
				writeInt(paid.containsKey(role.id) ? paid.get(role.id).size() : 0, stage, 0);
				writeInt(TRIAL_PRICE, stage, 4);
				send(session, PacketDispatcher.STAGE_TIMER, stage);
				byte[] timed = new byte[20];
				GameServer.writeShort(TRIAL_LAYOUT, timed, 0);
				writeInt(1, timed, 2);
				writeInt(TRIAL_MS, timed, 6);
				GameServer.writeShort(npc.id, timed, 10);
				GameServer.writeShort(TRIAL_DUE, timed, 12);
				timed[14] = 1;
				writeInt(1, timed, 15);
				send(session, PacketDispatcher.TIMED_SCREEN, timed);
				return;
			case TRIAL_DUE:
				String title = "试炼";
				String options = "进入;不了";
				String text = "第" + readInt(req, pos) + "场试炼开始了，进去吗？";
				byte[] question = new byte[11 + (title.length() + options.length() + text.length()) * 2 + 6];
				GameServer.writeShort(QUESTION_LAYOUT, question, 0);
				writeInt(readInt(req, pos), question, 2);
				GameServer.writeShort(group, question, 6);
				GameServer.writeShort(TRIAL_ANSWER, question, 8);
				question[10] = 1;
				writeUnicode(title, question, 11);
				writeUnicode(options, question, 13 + title.length() * 2);
				writeUnicode(text, question, 15 + (title.length() + options.length()) * 2);
				send(session, PacketDispatcher.QUESTION, question);
				return;
			case TRIAL_ANSWER:
				answers.add(readInt(req, pos) + "/" + readShort(req, pos + 4));
				return;
		}
	}

	/**
	 * The NPC's menu, a kind-3 dialog, no cue: [int effect 0][short npc][short group 0][short cue -1]
	 * [short 0][byte 0][byte 0][short layout][byte 0 entries], or inline (a layout id <= 0) the panel
	 * after seven bytes. An NPC without one says nothing more.
	 */
	void menu(GameServer.Session session, Npc npc) throws IOException
	{
		if(npc == null || npc.menu == 0)
		{
			return;
		}
		byte[] panel = npc.menu > 0 ? new byte[0] : java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(LAYOUT_DIR + -npc.menu + ".bin"));
		byte[] body = new byte[npc.menu > 0 ? 17 : 23 + panel.length];
		GameServer.writeShort(npc.id, body, 4);
		GameServer.writeShort(-1, body, 8);
		GameServer.writeShort(npc.menu, body, 14);
		// inline: seven bytes that the client skips, then the panel as a layout file holds it
		System.arraycopy(panel, 0, body, body.length - panel.length, panel.length);
		send(session, PacketDispatcher.DIALOG, body);
	}

	/**
	 * A kind-1 bubble of the NPC saying line (Dialog.open): [int effect 0][short npc][short group 0]
	 * [short cue][short cueArg][byte transition][byte 1][short layout][byte 1], then the entry that
	 * fills the bubble's box 3 with a TextBlock 1 of the line, the NPC's name first.
	 */
	static byte[] bubble(Npc npc, String line, short cue, short cueArg, byte transition) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0);
		out.writeShort(npc.id);
		out.writeShort(0);
		out.writeShort(cue);
		out.writeShort(cueArg);
		out.writeByte(transition);
		out.writeByte(1);
		out.writeShort(BUBBLE);
		out.writeByte(1);
		out.write(new byte[4]);
		out.writeByte(3);
		out.write(text(1, npc.name + "：" + line, 360, 70, 0xFF202020));
		return bytes.toByteArray();
	}

	/**
	 * A children block of one TextBlock (the LAYOUT FORMAT comment in GameScene): no scripts, at
	 * (0, 0) of its box, visible, the caption; colour, no params.
	 */
	static byte[] text(int id, String caption, int width, int height, int colour) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(1);
		out.writeByte(5);
		out.writeShort(0);
		out.writeShort(0);
		out.writeInt(0);
		out.writeByte(1);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(width);
		out.writeShort(height);
		out.writeShort(id);
		out.writeInt(0);
		out.writeChars(caption);
		out.writeShort(0);
		out.writeByte(0);
		out.writeShort(0);
		out.writeInt(colour);
		out.writeShort(0);
		return bytes.toByteArray();
	}

	/**
	 * The board's first page (PageScreen.open): [short group = the NPC][short action TAKE][short sub
	 * MORE][short 0][int key][int session -1: its close is told][byte type][key bytes 0 0 0 0 grid]
	 * [short layout][byte 0 entries][byte 3 fields][byte toggle 1][types: int, text, text][formats:
	 * the row's tag, a cell, a cell], then the rows.
	 */
	static byte[] board(Npc npc, int page) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(npc.id);
		out.writeShort(TAKE);
		out.writeShort(MORE);
		out.writeShort(0);
		out.writeInt(PAGE_KEY);
		out.writeInt(-1);
		out.writeByte(PAGE_TYPE);
		out.write(new byte[] {0, 0, 0, 0, BOARD_GRID});
		out.writeShort(BOARD_LAYOUT);
		out.writeByte(0);
		out.writeByte(3);
		out.write(rows(page, false));
		return bytes.toByteArray();
	}

	/** PAGE_UPDATE: [short layout][short 0][int key][byte type], then the rows of the page. */
	static byte[] rows(short layout, int zero, int page, boolean update) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(layout);
		out.writeShort(zero);
		out.writeInt(PAGE_KEY);
		out.writeByte(PAGE_TYPE);
		out.write(rows(page, update));
		return bytes.toByteArray();
	}

	/**
	 * [byte toggle 1][the field types and formats, on the first page][short n][n rows: int id, text
	 * name, text reward][byte next page, when there is one].
	 */
	static byte[] rows(int page, boolean update) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(1);
		if(!update)
		{
			out.write(new byte[] {52, 48, 48, 52, 48, 48});
		}
		int first = page * PAGE_ROWS;
		int n = Math.max(0, Math.min(PAGE_ROWS, BOUNTIES.length - first));
		out.writeShort(n);
		for(int i = first; i < first + n; i++)
		{
			out.writeInt(i + 1);
			out.writeChars(BOUNTIES[i]);
			out.writeShort(0);
			out.writeChars(REWARDS[i] + "两");
			out.writeShort(0);
		}
		if(first + n < BOUNTIES.length)
		{
			out.writeByte(page + 1);
		}
		return bytes.toByteArray();
	}

	/**
	 * A bounty taken: the one before ends (COUNTDOWN_END), the popup tells it (its box 1 filled),
	 * and its countdown starts: [int seconds][int id][UTF-16 title in 18 bytes][short group = the
	 * NPC][short DUE][byte 1].
	 */
	void take(GameServer.Session session, int[] talk, int id) throws IOException
	{
		if(id < 1 || id > BOUNTIES.length || id == talk[2])
		{
			return;
		}
		if(talk[2] > 0)
		{
			byte[] end = new byte[4];
			writeInt(talk[2], end, 0);
			send(session, PacketDispatcher.COUNTDOWN_END, end);
		}
		talk[2] = id;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(POPUP_MS);
		out.writeShort(POPUP_LAYOUT);
		out.writeByte(1);
		out.write(new byte[4]);
		out.writeByte(1);
		out.write(text(1, "接下悬赏：" + BOUNTIES[id - 1], 280, 30, 0xFFFFFFFF));
		send(session, PacketDispatcher.POPUP, bytes.toByteArray());
		byte[] countdown = new byte[31];
		writeInt(BOUNTY_SECONDS, countdown, 0);
		writeInt(id, countdown, 4);
		writeUnicode(BOUNTIES[id - 1], countdown, 8);
		GameServer.writeShort(TABLE[talk[0]].id, countdown, 26);
		GameServer.writeShort(DUE, countdown, 28);
		countdown[30] = 1;
		send(session, PacketDispatcher.COUNTDOWN, countdown);
	}
}
