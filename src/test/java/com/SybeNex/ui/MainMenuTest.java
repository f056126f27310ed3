package com.SybeNex.ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The main menu in the world (the taps of src/test/resources/main-menu.txt after to-world.txt):
 * the HUD's menu button (layout 90, script opcode 524) opens MainMenuPanel (layout 91) and goes
 * while it is open; its button 8 opens the system settings (layout 123), whose choice is stored in
 * the "SystemSet" record and shown when the page opens again; close hides the page; the menu's
 * close brings the menu button back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MainMenuTest {
	ClientRun run;

	@Test
	public void opensTheMenuAndTheSettingsAndClosesThem() throws Exception {
		run = ClientRun.started();
		run.run(ClientRun.steps("to-world.txt"));
		final MainMenuPanel menu = Engine.sceneLoader.controller;
		assertNotNull("the menu button on the HUD", menu.overlayNode);
		assertTrue(menu.overlayNode.visible);

		run.tap(58, 32);
		assertTrue("the menu opens and the menu button goes", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return menu.rootNode != null && menu.rootNode.visible && !menu.overlayNode.visible;
			}
		}, 5000));
		assertEquals(menu.rootNode, Engine.sceneLoader.find((short) 91));

		run.tap(348, 42);
		assertTrue("the settings open", run.await(new ClientRun.Condition() {
			public boolean holds() {
				Panel page = Engine.sceneLoader.find((short) 123);
				return page != null && page.visible && Engine.cursor.engine == page;
			}
		}, 5000));
		final Panel page = Engine.sceneLoader.find((short) 123);
		run.tap(440, 163);
		assertTrue("a choice hides the page", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return !page.visible;
			}
		}, 3000));
		assertEquals("sound effects off is stored", 1, GameConnection.readRecord("SystemSet")[1]);

		run.tap(348, 42);
		assertTrue("the settings open again", run.await(new ClientRun.Condition() {
			public boolean holds() {
				Panel again = Engine.sceneLoader.find((short) 123);
				return again != null && again != page && again.visible && Engine.cursor.engine == again;
			}
		}, 5000));
		final Panel again = Engine.sceneLoader.find((short) 123);
		BitmapSprite rows = (BitmapSprite) again.findChild(10);
		assertTrue("the stored choice is ticked", ((ListCell) rows.findChild(4)).flipped);
		assertFalse(((ListCell) rows.findChild(3)).flipped);
		run.tap(600, 394);
		assertTrue("close hides the page", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return !again.visible;
			}
		}, 3000));

		run.tap(452, 42);
		assertTrue("the menu closes", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return !menu.rootNode.visible && menu.overlayNode.visible;
			}
		}, 3000));
		run.shot("menu-closed");
	}

	@After
	public void stop() {
		if (run != null) {
			run.close();
		}
	}
}
