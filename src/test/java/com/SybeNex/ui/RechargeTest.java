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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The two recharge screens from the main menu (src/test/resources/recharge.txt): RechargeScreen's
 * cash payment before any pick (label 14's 50 gold: 5 yuan) goes to the channel's payment service,
 * its second page's 10 yuan and RechargePanel's 30 yuan to the game server, and each is answered
 * unpaid; a card with no number is refused by the screen; both histories come back without rows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class RechargeTest {
	ClientRun run;

	@Test
	public void asksForEachPaymentAndIsAnsweredUnpaid() throws Exception {
		run = ClientRun.started();
		run.run(ClientRun.steps("recharge.txt"));
		final RechargePanel panel = RechargePanel.instance;
		assertTrue("the history is answered", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return panel.busy;
			}
		}, 5000));
		assertEquals(0, panel.table.rowCount);
		assertFalse(panel.hintLabel.visible);
		assertNull("the first screen was closed", RechargeScreen.instance);

		assertEquals("the payment service was asked for 5 yuan", Arrays.asList(5), run.billing.asked);
		GameServer.Role role = run.game.role("英雄");
		assertEquals("the game server was asked for 10 and 30 yuan", Arrays.asList(10, 30), role.unpaid);
		assertEquals("its last answer shows", "充值30元未到账：本服务器不收款", SimpleDialog.slots[1].body);
		assertEquals("the balance is unchanged", 0, role.balance);
		assertEquals(0, GameScene.mapRenderer.balance);
		assertEquals("0", panel.balanceLabel.lines[0]);
	}

	@After
	public void stop() {
		if (run != null) {
			run.close();
		}
	}
}
