package com.SybeNex.ui;

import com.SybeNex.downjoy.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The local checks of account names, passwords and role names. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AccountRulesTest {
	ClientRun run;

	/** Accounts 4 (as the login form asks) to 20, passwords 6 to 16, letters and digits only. */
	@Test
	public void accountsAndPasswordsNeedTheirLengthsAndLettersOrDigits() {
		Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(AppState.checkAccount("abc", 4));
		assertTrue(AppState.checkAccount("abcd", 4));
		assertTrue(AppState.checkAccount("Abcdefghij0123456789", 4));
		assertFalse(AppState.checkAccount("Abcdefghij0123456789x", 4));
		assertFalse(AppState.checkAccount("abc_d", 4));
		assertFalse(AppState.checkAccount("abc账号", 4));
		assertFalse(AppState.checkPassword("12345"));
		assertTrue(AppState.checkPassword("123456"));
		assertTrue(AppState.checkPassword("abcdefgh12345678"));
		assertFalse(AppState.checkPassword("abcdefgh123456789"));
		assertFalse(AppState.validateText(""));
	}

	/**
	 * On the role create screen (reached as to-world.txt reaches it) the create button refuses names
	 * of the wrong length, with blanks or punctuation, or with reserved words, and sends a good one.
	 */
	@Test
	public void theCreateButtonRefusesBadRoleNames() throws Exception {
		run = ClientRun.started();
		String steps = ClientRun.steps("to-world.txt");
		run.run(steps.substring(0, steps.indexOf("tap 260 351")));
		assertTrue(run.await(new ClientRun.Condition() {
			public boolean holds() {
				return CharacterCreateScene.instance != null && CharacterCreateScene.instance.nameField != null;
			}
		}, 5000));
		CharacterCreateScene screen = CharacterCreateScene.instance;
		String[] refused = { "英", "九个字的名字不可以", "英 雄", "英雄!", "英雄，", "英\u007f雄", "管理者", "大管理员", "网管小王", "石勒大帝" };
		for (String name : refused) {
			screen.nameField.caption = name;
			assertEquals(name, 0, screen.getStatValue(screen.portrait, (short) 22));
			assertTrue(screen.portrait.touchable);
		}
		screen.nameField.caption = "八个字的名字正好";
		assertEquals(1, screen.getStatValue(screen.portrait, (short) 22));
		assertFalse(screen.portrait.touchable);
	}

	@After
	public void stop() {
		if (run != null) {
			run.close();
		} else {
			Engine.stopGame();
		}
	}
}
