package com.SybeNex.ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.Clans;
import stubs.GameServer;
import stubs.PlayerClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The guild panel from the main menu (src/test/resources/guild.txt): closed once with the clan's
 * create form open and opened again, a clan created and its notice published, a second
 * player's application accepted, an office given to that player, the four tabs, and two goods of
 * the family shop exchanged (a third refused for want of merit). The second player is a second
 * client (stubs.PlayerClient) that enters the world and applies to the clan over the protocol.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GuildTest {
	ClientRun run;
	PlayerClient client;

	@Test
	public void createsAClanAcceptsAnApplicantAppointsAnOfficeAndExchangesGoods() throws Exception {
		run = ClientRun.started();
		String[] parts = ClientRun.steps("guild.txt").split("\n# the second player applies[^\n]*\n");
		run.run(parts[0]);
		// the notice published (CLAN_NOTICE, which the stand-in keeps)
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				Clans.Clan clan = run.game.clans.clan("青龙");
				return clan != null && "欢迎加入青龙".equals(clan.notice);
			}
		}, 10000);
		assertEquals("typed into the new clan's notice field, not the create form", "欢迎加入青龙", run.game.clans.clan("青龙").notice);
		client = PlayerClient.inWorld(run.game.getGamePort(), "tester02", "secret2", "侠客", 1, 1);
		final GameServer.Role other = run.game.role("侠客");
		client.applyToClan("青龙");
		assertTrue("the application arrived", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return run.game.clans.clan("青龙").applicants.contains(other);
			}
		}, 5000));
		run.run(parts[1]);
		// the family shop reopened last (FAMILY): the replies before it came too
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				FamilyManager shop = FamilyManager.instance;
				return shop != null && shop.merit == run.game.clans.member(run.game.role("英雄")).merit;
			}
		}, 10000);

		Clans.Clan clan = run.game.clans.clan("青龙");
		GuildPanel panel = GuildPanel.instance;
		assertEquals("the members the client shows", clan.members.size(), panel.clanInfo.memberCount);
		for (int i = 0; i < clan.members.size(); i++) {
			Clans.Member held = clan.members.get(i);
			MemberInfo shown = panel.clanInfo.members[i];
			assertEquals(held.role.name, shown.label);
			assertEquals(held.role.id, shown.value);
			assertEquals(held.clanRank, shown.clanRole);
			assertEquals(GuildPanel.clanRoleTitles[held.clanRank], panel.clanMemberList.cells[i][2].text);
		}
		assertEquals("the appointed office", 2, run.game.clans.member(other).office);
		NamedEntry minister = (NamedEntry) panel.badgeSlots[1].tag;
		assertEquals(other.id, minister.value);
		assertEquals("侠客", minister.label);
		assertEquals("the king", "英雄", ((NamedEntry) panel.badgeSlots[0].tag).label);
		assertEquals(1, GameScene.mapRenderer.rank);
		// the guild roster was loaded before the application was accepted
		MemberGroup group = panel.guildInfo.groups[0];
		assertEquals("the joined member counts as loaded", group.memberCount, group.loadedCount);
		boolean listed = false;
		for (int i = 0; i < panel.roster4.rowCount; i++) {
			Object tag = panel.roster4.cells[i][0].tag;
			listed |= tag instanceof MemberInfo && ((MemberInfo) tag).value == other.id;
		}
		assertTrue("the joined member's row in the guild roster", listed);

		Clans.Member self = run.game.clans.member(run.game.role("英雄"));
		assertEquals("50 merit less 10 and 30", 10, self.merit);
		assertEquals(self.merit, FamilyManager.instance.merit);
		Item[] bag = GameScene.mapRenderer.player.items;
		assertEquals("金创药", bag[0].name);
		assertEquals(6, bag[0].count);
		assertEquals("in the first free slot, after a new role's ten", "青铜剑", bag[10].name);
	}

	@After
	public void stop() {
		if (client != null) {
			try {
				client.close();
			} catch (java.io.IOException e) {
			}
		}
		if (run != null) {
			run.close();
		}
	}
}
