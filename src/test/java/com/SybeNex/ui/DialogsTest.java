package com.SybeNex.ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import stubs.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * NPC dialogs and the server's screens (src/test/resources/dialogs.txt): the village elder, reached
 * from the NPC list, greets in a bubble whose close sends its cue; its menu's talk sends the bare
 * cue; its bounty board is scrolled to the second page, two bounties are taken (a popup and a
 * countdown each, the first ended by the second), the board is closed, the countdown runs out and
 * the result's reward is accepted; the trial's timers lead to its question, answered; the hero
 * waves goodbye and greets the smith, whose menu comes inline.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class DialogsTest {
	ClientRun run;

	@Test
	public void talksPagesTakesABountyAndIsPaid() throws Exception {
		run = ClientRun.started();
		String[] parts = ClientRun.steps("dialogs.txt").split("(?<=shot dialogs-greeting\n)|(?<=shot dialogs-board-2\n)");
		run.run(parts[0]);
		// the greeting is one bubble by the elder: its line's box inside the bubble, which spans
		// the elder and ends above it
		Dialog greeting = Dialog.dialogs.get(0);
		Element2 bubble = greeting.content.getChild(2);
		Element2 line = greeting.content.getChild(3);
		assertTrue("the line in the bubble", bubble.screenX <= line.screenX && line.screenX + line.width <= bubble.screenX + bubble.width);
		assertTrue("the line in the bubble", bubble.screenY <= line.screenY && line.screenY + line.height <= bubble.screenY + bubble.height);
		BaseSprite elder = GameScene.game.findById(greeting.targetId);
		int centre = elder.offsetX + elder.graphicsDef.width / 2;
		assertTrue("the bubble over the elder", bubble.screenX <= centre && centre <= bubble.screenX + bubble.width);
		assertTrue("the bubble over the elder", bubble.screenY + bubble.height <= elder.offsetY);
		run.run(parts[1]);
		// the greeting's cue (0x0209: the cue GREETED, the elder's id), then the talk's bare cue
		assertEquals(Arrays.asList("0310/101", "101/0314"), run.game.npcs.cues);
		// the board holds both pages: the second page's rows follow the first's
		final GridWidget rows = (GridWidget) Engine.sceneLoader.find((short) 30652).findItemById((short) 2);
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				return rows.rowCount == 16;
			}
		}, 5000);
		assertEquals(16, rows.rowCount);
		assertEquals("巨鼠", rows.cells[14][0].text);
		assertEquals("260两", rows.cells[15][1].text);
		assertEquals("16", rows.cells[15][0].tag);
		run.run(parts[2]);
		// the smith's greeting closed, the last cue of this session (after the bounty, its reward and the trial)
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				return !run.game.npcs.cues.isEmpty() && "0310/102".equals(run.game.npcs.cues.get(run.game.npcs.cues.size() - 1));
			}
		}, 10000);

		GameServer.Role role = run.game.role("英雄");
		assertEquals(Arrays.asList("1/1"), run.game.npcs.closed);
		assertEquals(1, run.game.npcs.paid.get(role.id).size());
		assertEquals(role.gold, GameScene.mapRenderer.gold);
		// the trial's question answered: its number, the option 进入
		assertEquals(Arrays.asList("1/1"), run.game.npcs.answers);
		// the smith's greeting closed last (its menu came inline)
		assertEquals("0310/102", run.game.npcs.cues.get(run.game.npcs.cues.size() - 1));
	}

	@After
	public void stop() {
		if (run != null) {
			run.close();
		}
	}
}
