package com.SybeNex.ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.GameServer;

import static org.junit.Assert.assertEquals;

/**
 * The shops (src/test/resources/shop.txt; its "#" lines are where this test acts for an NPC's
 * option).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ShopTest {
	ClientRun run;

	@Test
	public void buysAndSells() throws Exception {
		run = new ClientRun();
		run.start();
		run.atLogin();
		String[] parts = ClientRun.steps("shop.txt").split("\n#[^\n]*\n");
		run.run(parts[0]);
		// the shop NPC's option runs its script in the client: opcode 3 with the shop's layout
		GameScene.netHandler.execute(null, new byte[] {0, 3, 0, 106, 2, 0, 0, 0, 3, 0x50, 1, 0, 0, 0, 1}, 0, (short) 0);
		run.run(parts[1]);
		run.run(parts[2]);
		run.game.shop.openGoods("英雄");
		run.run(parts[3]);
	}

	@After
	public void stop() {
		if (run != null) {
			run.close();
		}
	}
}
