/*
 * Checks the layout parser reached through Engine.sceneLoader. A hand-written byte layout builds a
 * panel; its child is found by id, and once activated the panel is found by its listener argument.
 * A truncated copy builds nothing, and layouts read from the asset folder build with the children
 * their screens look up. Every test starts with a freshly set-up MainActivity and ends with
 * Engine.stopGame.
 */
package com.SybeNex.ui;

import com.SybeNex.downjoy.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Panels built from layout bytes in the format GameScene's parser documents, found as screens find them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LayoutParserTest {
	/** The example of the format's comment: panel 200 with one AnimSprite button, id 1. */
	static final String EXAMPLE = "02 0000 0280 0000 0000 03 0000 0000 0000 0000 00C8 00000000 0000 00 0000"
			+ " FF000000 0000 0000 0000 0000 00 00 01"
			+ " 03 0007 020004 00010000 0000 0000 0000 03 000A 000A 0040 0020 0001 00000000 0000 00 0002 0032"
			+ " FFFFFFFF 00 00 4E2F 00 00 00 00 0000";

	/**
	 * Turns spaced hex into bytes, two digits per byte, so "0A FF" gives {10, -1}; the digit count
	 * must be even, since halving the length drops a trailing odd digit.
	 */
	static byte[] bytes(String hex) {
		hex = hex.replace(" ", "");
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	@Before
	public void start() {
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void stop() {
		Engine.stopGame();
	}

	@Test
	public void buildsAPanelAndFindsItsChildById() {
		Panel panel = Engine.sceneLoader.parseSprite(bytes(EXAMPLE), 0, null);
		assertEquals(200, panel.listenerArg);
		AnimSprite button = (AnimSprite) panel.findItemById(1);
		assertSame(button, panel.getChild(1));
		assertEquals(10, button.baseX);
		assertEquals(64, button.baseWidth);
		// The button's tag holds a byte array whose first two bytes read as 50 through
		// GameConnection.readShort.
		assertEquals(50, GameConnection.readShort((byte[]) button.tag, 0));
		assertTrue(button.dataB != null && button.dataB.length == 4);
		panel.onEvent(0, 0, -5, 0, null);
		Engine.sceneLoader.activateSprite(panel, true);
		// After the event and the activation, find(200) must return this same panel, which ties
		// its listenerArg to the lookup key that screens use.
		assertSame(panel, Engine.sceneLoader.find((short) 200));
	}

	@Test
	public void aCutFileBuildsNothing() {
		byte[] whole = bytes(EXAMPLE);
		// Dropping the last three bytes must make parseSprite return null rather than a panel
		// built from a partial record.
		assertNull(Engine.sceneLoader.parseSprite(Arrays.copyOf(whole, whole.length - 3), 0, null));
	}

	/** The layouts that ship with the program build, with the children their screens look up. */
	@Test
	public void shippedLayoutsBuild() throws Exception {
		Panel login = layout(1);
		assertTrue(login.findItemById(1) instanceof TextField);
		assertTrue(login.findItemById(2) instanceof TextField);
		assertTrue(login.findItemById(20) instanceof AnimSprite);
		assertTrue(layout(8).findItemById(1) instanceof TextBlock);
		for (int id : new int[] { 2, 4, 5, 46 }) {
			assertEquals(id, layout(id).listenerArg);
		}
	}

	static Panel layout(int id) throws Exception {
		// The relative path resolves against the working directory, so these reads need the test
		// run from the module root.
		byte[] data = Files.readAllBytes(new File("src/main/assets/res/t9/" + id + ".bin").toPath());
		return Engine.sceneLoader.parseSprite(data, 0, null);
	}
}
