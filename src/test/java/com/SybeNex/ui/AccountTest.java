package com.SybeNex.ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The account by taps (src/test/resources/account.txt): registered with a phone and the code the
 * stand-in sent to it (a wrong code refused first), then in the world the system menu (main-menu
 * button, script opcode 526, layout 160) opens the account settings (layout 73), where a wrong
 * current password is refused and the password and phone change; after logging out the new
 * password logs in and the old one is refused.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AccountTest {
	ClientRun run;

	@Test
	public void registersWithAPhoneCodeChangesThePasswordAndLogsInWithIt() throws Exception {
		run = ClientRun.started();
		run.run(ClientRun.steps("account.txt"));
		assertArrayEquals("the stand-in holds the new password and phone", new String[] {"newpass2", "13900139000"},
				run.game.account("phone001"));
		assertEquals("the old password is refused", "密码错误", SimpleDialog.slots[1].body);
		Panel servers = Engine.sceneLoader.find((short) 2);
		assertFalse(servers != null && servers.visible);
	}

	@After
	public void stop() {
		if (run != null) {
			run.close();
		}
	}
}
