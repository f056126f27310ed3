// Stand-in for the game server's forge and pets: the part of GameServer that forges a role's equipment (the forge screen's tabs and recasting) and keeps each role's pets and trains them, taking the materials and the money.
package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import com.SybeNex.ui.ExpTables;
import com.SybeNex.ui.PacketDispatcher;
import com.SybeNex.ui.PetTrainPanel;

import static com.SybeNex.ui.GameConnection.readInt;
import static com.SybeNex.ui.GameConnection.readLong;
import static com.SybeNex.ui.GameConnection.readShort;
import static com.SybeNex.ui.GameConnection.writeInt;
import static com.SybeNex.ui.GameConnection.writeLong;
import static stubs.GameServer.send;
import static stubs.GameServer.writeShort;

/**
 * The rules of this stand-in. The forge: a tab's job (FORGE + tab, sent by the forge screen's
 * scripts with the item's id) takes its material and money (COSTS) and changes the equipment in
 * the bag: 强化 a star, 镶嵌 a gem, 铸魂 a soul level, 打造 a level, 重铸 new bonus options; the
 * item goes back as BAG_GAINED and the purse as MONEY. Each role has one pet (PET_LOOK); a
 * training takes the pet's price (level * 100 * (grade + 1) silver, or a twentieth of it in gold,
 * as PetTrainPanel shows it) and the item it names, and the pet goes back as PET.
 */
public class Forge
{
	// ---------------------------------------------------------------- requests the client sends
	/** The forge screen's job buttons (layout 161, script 546): command FORGE + tab, [long item id]. */
	static final int FORGE = 0x0370;
	/** PetTrainPanel type 2: [int pet id][byte slot][byte 1 silver][byte 1 with a pill][byte pill slot]. */
	static final int PET_EXP = 95;
	/** PetTrainPanel types 1, 3 and 4: [int pet id][byte slot][byte 1 silver][short item id][byte item slot] (type 4: and a byte). */
	static final int PET_LOOK_CARD = 98;
	static final int PET_SPIRIT = 99;
	static final int PET_TAME = 100;
	/** PetTrainPanel's button 40: [byte slot][byte column], the tamed skill of that column forgotten. */
	static final int PET_FORGET = 110;

	/** The look of a new pet (tools/looks.py). */
	static final short PET_LOOK = 31010;
	/** The exp a training without a pill gives, and with one. */
	static final int EXP_PLAIN = 20;
	static final int EXP_PILL = 100;
	/** Per tab: the material's id and count, gold, silver; the job's name and the material's. */
	static final int[][] COSTS = {{1004, 1, 100, 0}, {3005, 1, 0, 200}, {0, 0, 0, 500}, {3003, 2, 0, 300}, null, null, {3010, 1, 0, 0}};
	static final String[] JOBS = {"强化", "镶嵌", "铸魂", "打造", "", "", "重铸"};
	static final String[] MATERIALS = {"强化石", "宝石", "", "玄铁", "", "", "玄炼精魄"};

	/** A pet as PET carries it (the SpriteDef fields that PetTrainPanel reads). */
	public static class Pet
	{
		public final int id;
		/** 0..6 (GameConstants.petNames), the level, the look (a model), the spirit, the exp. */
		public byte grade;
		public short level = 1;
		public short look = PET_LOOK;
		public int spirit;
		public long exp;
		/** The tamed skills' icons, four columns; 0 none. */
		public final short[] skills = new short[4];
		/** Life, physical and magic defence, physical and magic attack; the rate in tenths of a percent. */
		public int life = 100, defence = 10, resistance = 10, attack = 20, magic = 20;
		public short rate = 50;

		Pet(int id)
		{
			this.id = id;
		}
	}

	final GameServer server;
	final HashMap<Short, ArrayList<Pet>> pets = new HashMap<Short, ArrayList<Pet>>();

	Forge(GameServer server)
	{
		this.server = server;
	}

	/** The role's pets by slot: a new role has one. */
	public ArrayList<Pet> pets(GameServer.Role role)
	{
		synchronized(server)
		{
			ArrayList<Pet> list = pets.get(role.id);
			if(list == null)
			{
				list = new ArrayList<Pet>();
				list.add(new Pet(role.id * 10 + 1));
				pets.put(role.id, list);
			}
			return list;
		}
	}

	/** The NPC's option that opens a pet's training of that type (1-4), for the role of that name in the world. */
	public void openTraining(String name, byte type, byte slot) throws IOException
	{
		synchronized(server)
		{
			GameServer.Role role = server.role(name);
			GameServer.Session session = server.sessionOf(role);
			if(session != null && slot < pets(role).size())
			{
				byte[] record = record(pets(role).get(slot));
				byte[] body = new byte[2 + record.length];
				body[0] = type;
				body[1] = slot;
				System.arraycopy(record, 0, body, 2, record.length);
				send(session, PacketDispatcher.PET_TRAINING, body);
			}
		}
	}

	void handle(GameServer.Session session, int command, byte[] req) throws IOException
	{
		GameServer.Role role = session.role;
		int pos = 7;
		if(role == null || readShort(req, 4) != 0)
		{
			return;
		}
		if(command >= FORGE && command < FORGE + COSTS.length && COSTS[command - FORGE] != null)
		{
			forge(session, command - FORGE, GameServer.item(role, (short)readLong(req, pos)));
			return;
		}
		switch(command)
		{
			case PET_EXP:
			case PET_LOOK_CARD:
			case PET_SPIRIT:
			case PET_TAME:
				train(session, command, req, pos);
				return;
			case PET_FORGET:
				if(req[pos] >= 0 && req[pos] < pets(role).size() && req[pos + 1] >= 0 && req[pos + 1] < 4)
				{
					Pet pet = pets(role).get(req[pos]);
					pet.skills[req[pos + 1]] = 0;
					sendPet(session, req[pos], pet);
				}
				return;
		}
	}

	/** A tab's job on the equipment, for its material and money. */
	void forge(GameServer.Session session, int tab, GameServer.Item item) throws IOException
	{
		GameServer.Role role = session.role;
		int[] cost = COSTS[tab];
		GameServer.Item material = cost[1] == 0 ? null : GameServer.item(role, (short)cost[0]);
		if(item == null || item.kind != 3)
		{
			server.sendText(session, JOBS[tab], "只有装备可以" + JOBS[tab]);
			return;
		}
		if(cost[1] > 0 && (material == null || material.count < cost[1]))
		{
			server.sendText(session, JOBS[tab], JOBS[tab] + "需要" + MATERIALS[tab] + "×" + cost[1]);
			return;
		}
		if(role.gold < cost[2] || role.silver < cost[3])
		{
			server.sendText(session, JOBS[tab], "金钱不足，需要" + (cost[2] > 0 ? cost[2] + "金" : cost[3] + "银"));
			return;
		}
		role.gold -= cost[2];
		role.silver -= cost[3];
		switch(tab)
		{
			case 0:
				item.stars++;
				break;
			case 1:
				item.gems++;
				break;
			case 2:
				item.soul++;
				break;
			case 3:
				item.level++;
				break;
			case 6:
				item.options[0] = (byte)(1 + server.random.nextInt(9));
				item.options[1] = (byte)(1 + server.random.nextInt(9));
				break;
		}
		if(material != null)
		{
			server.consume(session, material, cost[1]);
		}
		server.sendPurse(session);
		send(session, GameServer.BAG_GAINED, GameServer.records(new GameServer.Item[] {item}));
	}

	/** A training (PET_EXP, PET_LOOK_CARD, PET_SPIRIT, PET_TAME) of the pet in the request's slot. */
	void train(GameServer.Session session, int command, byte[] req, int pos) throws IOException
	{
		GameServer.Role role = session.role;
		byte slot = req[pos + 4];
		if(slot < 0 || slot >= pets(role).size() || pets(role).get(slot).id != readInt(req, pos))
		{
			server.sendText(session, "宠物", "宠物不存在");
			return;
		}
		Pet pet = pets(role).get(slot);
		int price = pet.level * 100 * (pet.grade + 1);
		boolean silver = req[pos + 5] == 1;
		GameServer.Item item = null;
		if(command != PET_EXP || req[pos + 6] == 1)
		{
			item = role.item(command == PET_EXP ? req[pos + 7] : req[pos + 8]);
			if(item == null || command != PET_EXP && item.id != readShort(req, pos + 6))
			{
				server.sendText(session, "宠物", "物品不存在");
				return;
			}
		}
		if(silver ? role.silver < price : role.gold < price / 20)
		{
			server.sendText(session, "宠物", silver ? "银锭不足" : "金锭不足");
			return;
		}
		if(silver)
		{
			role.silver -= price;
		}
		else
		{
			role.gold -= price / 20;
		}
		switch(command)
		{
			case PET_EXP:
				pet.exp += item == null ? EXP_PLAIN : EXP_PILL;
				while(pet.level < 200 && pet.exp >= ExpTables.expTable[pet.level])
				{
					pet.exp -= ExpTables.expTable[pet.level];
					pet.level++;
				}
				break;
			case PET_LOOK_CARD:
				pet.look = (short)item.amount;
				break;
			case PET_SPIRIT:
				pet.spirit += (int)PetTrainPanel.baseCosts[Math.min(item.quality, 6)];
				if(pet.grade < 6 && pet.spirit >= PetTrainPanel.thresholds[pet.grade])
				{
					pet.spirit = 0;
					pet.grade++;
				}
				break;
			case PET_TAME:
				for(int i = 0; i < 4; i++)
				{
					if(pet.skills[i] == 0)
					{
						pet.skills[i] = item.icon;
						pet.life += 10 * item.quality;
						pet.attack += 2 * item.quality;
						break;
					}
				}
				break;
		}
		if(item != null)
		{
			server.consume(session, item);
		}
		server.sendPurse(session);
		sendPet(session, slot, pet);
	}

	void sendPet(GameServer.Session session, byte slot, Pet pet) throws IOException
	{
		byte[] record = record(pet);
		byte[] body = new byte[1 + record.length];
		body[0] = slot;
		System.arraycopy(record, 0, body, 1, record.length);
		send(session, PacketDispatcher.PET, body);
	}

	/**
	 * [int id][byte grade][short level][short look][int spirit][long exp][4 shorts skills][int life]
	 * [int defence][int resistance][int attack][int magic][short rate] (PacketDispatcher.pet).
	 */
	static byte[] record(Pet pet)
	{
		byte[] body = new byte[51];
		writeInt(pet.id, body, 0);
		body[4] = pet.grade;
		writeShort(pet.level, body, 5);
		writeShort(pet.look, body, 7);
		writeInt(pet.spirit, body, 9);
		writeLong(pet.exp, body, 13);
		for(int i = 0; i < 4; i++)
		{
			writeShort(pet.skills[i], body, 21 + i * 2);
		}
		int[] stats = {pet.life, pet.defence, pet.resistance, pet.attack, pet.magic};
		for(int i = 0; i < stats.length; i++)
		{
			writeInt(stats[i], body, 29 + i * 4);
		}
		writeShort(pet.rate, body, 49);
		return body;
	}
}
