package com.SybeNex.ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.GameServer;
import stubs.PlayerClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The character sheet (src/test/resources/role-sheet.txt after to-world.txt): main menu button 1
 * opens the own sheet (layout 205) as the stand-in holds the role; from it the suits (layout 148)
 * open in both modes, each with its help page (149, 150); the titles (layout 162) change the
 * role's title twice (a tap beside the pick column does nothing). Then another role's sheet, as
 * the name links open it, shows that role, and its suits answer that it is offline; with the sheet
 * and the menu closed the new title stands over the hero's name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class RoleSheetTest {
	ClientRun run;

	@Test
	public void showsTheSheetItsSuitsAndChangesTheTitle() throws Exception {
		run = ClientRun.started();
		run.run(ClientRun.steps("role-sheet.txt"));
		final Player player = GameScene.mapRenderer;
		final GameServer.Role role = run.game.role("英雄");
		final Panel sheet = Engine.sceneLoader.find(RoleSheet.LAYOUT);
		// ROLE_TITLE, the answer to the second title picked (the sheet's ROLE_SHEET came before it)
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				return role.title == 2 && "江湖新秀".equals(player.ownerTitle) && "称号：江湖新秀".equals(sheet.findChild(4).caption);
			}
		}, 10000);
		assertEquals("the second title picked is the role's", "江湖新秀", GameServer.TITLE_NAMES[role.title]);
		assertEquals("the name over the figure shows it", "江湖新秀", player.ownerTitle);
		assertEquals(role.name, sheet.findChild(1).caption);
		assertEquals(role.level + "级", sheet.findChild(2).caption);
		assertEquals("称号：江湖新秀", sheet.findChild(4).caption);
		assertEquals("盔甲", ((GridWidget) sheet.findChild(7)).cells[0][0].text);
		assertEquals("布衣", ((GridWidget) sheet.findChild(7)).cells[0][1].text);

		final GameServer.Role other = registerRole("tester02", "侠客");
		player.sideMenu.selectedId = other.id;
		player.sideMenu.update();
		assertTrue("the other role's sheet", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return other.name.equals(sheet.findChild(1).caption);
			}
		}, 5000));
		assertFalse("no titles on another role's sheet", sheet.findChild(13).visible);
		run.shot("other-sheet");
		SuitWindow.show(other.id, (byte) 1);
		assertTrue("its suits: offline, the window goes", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return !SuitWindow.instance.requested && SuitWindow.instance.session == null;
			}
		}, 5000));
		run.run("tap 615 360; wait 800; tap 452 42; wait 800; shot title-over-name");
		assertTrue("close releases the sheet", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return Engine.sceneLoader.find(RoleSheet.LAYOUT) == null;
			}
		}, 5000));
	}

	/** A second account and its role, made by the stand-in client's requests over a connection of its own, which then closes. */
	GameServer.Role registerRole(String account, String name) throws Exception {
		PlayerClient client = new PlayerClient(run.game.getGamePort());
		client.register(account, "secret2");
		client.login(account, "secret2");
		client.createRole(name, 1, 2);
		client.close();
		return run.game.role(name);
	}

	@After
	public void stop() {
		if (run != null) {
			run.close();
		}
	}
}
