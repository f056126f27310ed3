package com.SybeNex.ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Quests, the schedule and the command page (src/test/resources/quests.txt after to-world.txt):
 * the quest book (main menu 3) shows the stand-in's quest list on its two pages; a quest's text
 * and its walk mark ask the stand-in, which answers with the text and the walk to the quest's NPC;
 * a row of the schedule (minimap 6) takes part in its rule, whose quest the stand-in pushes, and
 * the client's check of the bag turns it done (QUEST_STATE); a greyed row asks nothing; a boss
 * row's box closes at its 确定 and a touch outside the schedule right after closes it; the command
 * page opens from the book and from the minimap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class QuestTest {
	ClientRun run;

	@Test
	public void listsAsksWalksJoinsAndTurnsAQuestDone() throws Exception {
		run = ClientRun.started();
		String[] parts = ClientRun.steps("quests.txt").split("\n# (the hero stands by the quest's NPC|the touch outside the schedule closed it)\n");
		run.run(parts[0]);
		final Player player = GameScene.mapRenderer;
		// QUEST_WALK, the answer to the walk mark, and the walk that it starts
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				return player.originX == 14 && player.originY == 12 && Player.moveState == 0;
			}
		}, 10000);
		assertEquals("the hero stands by 102's NPC", 14, player.originX);
		assertEquals(12, player.originY);
		run.run(parts[1]);
		Panel box = Engine.sceneLoader.find((short) 10);
		assertFalse("the boss's box went away at its 确定", box != null && box.visible);
		assertNull("the touch right after, outside the schedule under it, closed it", Engine.sceneLoader.find((short) 89));
		run.run(parts[2]);
		GameServer.Role role = run.game.role("英雄");
		assertTrue("the text of 101 was asked", quest(role, 101).read);
		assertFalse(quest(role, 101).guided);
		assertTrue("the walk to 102's NPC", quest(role, 102).guided);
		assertTrue("the text of 103 was asked", quest(role, 103).read);
		assertEquals("rule 0 taken part in once, the greyed rule 1 not", 1, role.ruleUsed[0]);
		assertEquals(0, role.ruleUsed[1]);
		assertEquals("the pushed quest is done: the bag holds its potion", 2, quest(role, 104).status);

		BattleFieldPage book = Engine.sceneLoader.controller.toolbar;
		ScrollContainer taken = (ScrollContainer) book.scene.items[0].findChild(1);
		ScrollContainer open = (ScrollContainer) book.scene.items[1].findChild(1);
		assertEquals("mark, text, walk mark per quest", "101 初入江湖 0*3+2, 102 拜见师父 1*3+1, 104 悬赏药材 2*3+2", rows(taken));
		assertEquals("103 江湖传闻 2*3+0", rows(open));
		assertSame("one command page for the book and the minimap", player.skillCommand, book.dialog);
	}

	static GameServer.Quest quest(GameServer.Role role, int id) {
		for (GameServer.Quest quest : role.quests) {
			if (quest.id == id) {
				return quest;
			}
		}
		throw new AssertionError("no quest " + id);
	}

	/** Each row of a list as its id, its text and its mark's frame (markType * 3 + status). */
	static String rows(ScrollContainer list) {
		StringBuilder out = new StringBuilder();
		for (Element2 mark = list.topItems; mark != null; mark = (Element2) mark.prev.prev.prev) {
			TextNode quest = (TextNode) mark.tag;
			assertEquals(quest.markType * 3 + quest.status, ((AnimSprite) mark).animIndex);
			assertEquals(quest.questId, mark.prev.listenerArg);
			assertEquals(quest.questId, mark.prev.prev.listenerArg);
			out.append(out.length() == 0 ? "" : ", ").append(quest.questId).append(' ').append(((Element2) mark.prev).caption)
				.append(' ').append(quest.markType).append("*3+").append(quest.status);
		}
		return out.toString();
	}

	@After
	public void stop() {
		if (run != null) {
			run.close();
		}
	}
}
