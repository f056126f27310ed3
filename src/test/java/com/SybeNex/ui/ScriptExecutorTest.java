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

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * UI scripts as layouts carry them: a panel (id 200) built from layout bytes with two text
 * children (ids 1, 2) whose first-layout block (kind 6) is the script, run by the panel's -5.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ScriptExecutorTest {
	@Before
	public void start() {
		Robolectric.buildActivity(MainActivity.class).setup();
		Arrays.fill(GameScene.bucketCounts, 0);
		Arrays.fill(GameScene.bucketIds, 0);
	}

	@After
	public void stop() {
		Engine.stopGame();
	}

	/** Arithmetic, assignment, compound assignment, sub-expressions and comparisons. */
	@Test
	public void expressionsComputeAndStoreIntoVariables() {
		int[] c = GameScene.bucketCounts, d = GameScene.bucketIds;
		c[10] = 9;
		run(cat(set(1, 3, lit(17)),                                  // counts[3] = 17
				set(1, 4, sub(expr(cnt(3), 2, lit(5)))),             // counts[4] = 17 - 5
				set(1, 5, sub(expr(cnt(3), 4, lit(5)))),             // counts[5] = 17 / 5
				set(1, 6, sub(expr(cnt(3), 5, lit(5)))),             // counts[6] = 17 % 5
				set(1, 7, sub(expr(lit(1), 10, cnt(6)))),            // counts[7] = 1 << 2
				set(2, 8, lit(10)),                                  // ids[8] = 10
				expr(ids(8), 12, cnt(3)),                            // ids[8] += 17
				expr(cnt(4), 14, lit(3)),                            // counts[4] *= 3
				set(1, 9, sub(expr(sub(expr(cnt(5), 3, lit(9))), 21, ids(8)))), // (3 * 9 == 27)
				set(1, 10, sub(expr(cnt(3), 24, lit(17))))));        // 17 < 17
		assertEquals(17, c[3]);
		assertEquals(36, c[4]);
		assertEquals(3, c[5]);
		assertEquals(2, c[6]);
		assertEquals(4, c[7]);
		assertEquals(27, d[8]);
		assertEquals(1, c[9]);
		assertEquals(0, c[10]);
	}

	/** One condition picks the then or the else block; no condition is false. */
	@Test
	public void ifRunsTheBranchItsConditionsChoose() {
		int[] c = GameScene.bucketCounts;
		c[1] = 5;
		run(cat(iff(new byte[][] { expr(cnt(1), 23, lit(3)) }, null, set(1, 20, lit(1)), set(1, 20, lit(2))),
				iff(new byte[][] { expr(cnt(1), 24, lit(3)) }, null, set(1, 21, lit(1)), set(1, 21, lit(2))),
				iff(new byte[0][], null, set(1, 22, lit(1)), set(1, 22, lit(2)))));
		assertEquals(1, c[20]);
		assertEquals(2, c[21]);
		assertEquals(2, c[22]);
	}

	/** Conditions joined by AND (1) and OR (0); the instruction after the if runs too. */
	@Test
	public void ifJoinsConditionsWithAndOr() {
		int[] c = GameScene.bucketCounts;
		c[1] = 5;
		byte[] yes = expr(cnt(1), 21, lit(5)), no = expr(cnt(1), 21, lit(4));
		int[][] cases = { { 1, 1, 1, 1 }, { 0, 1, 1, 2 }, { 1, 0, 1, 2 }, { 0, 1, 0, 1 }, { 1, 0, 0, 1 }, { 0, 0, 0, 2 } };
		for (int i = 0; i < cases.length; i++) {
			int[] k = cases[i];
			run(cat(iff(new byte[][] { k[0] == 1 ? yes : no, k[1] == 1 ? yes : no }, new int[] { k[2] },
					set(1, 50 + i, lit(1)), set(1, 50 + i, lit(2))), set(1, 60 + i, lit(3))));
			assertEquals("case " + i, k[3], c[50 + i]);
			assertEquals("after case " + i, 3, c[60 + i]);
		}
	}

	/** The branch whose key equals the selector runs; with no match the default does. */
	@Test
	public void switchRunsTheMatchingBranchOrTheDefault() {
		int[] c = GameScene.bucketCounts;
		c[1] = 7;
		byte[][] branches = { set(1, 30, lit(1)), set(1, 30, lit(2)) };
		run(cat(sw(expr(cnt(1), 1, lit(0)), new int[] { 3, 7 }, branches, set(1, 30, lit(9))),
				sw(expr(cnt(1), 1, lit(1)), new int[] { 3, 7 }, branches, set(1, 31, lit(9)))));
		assertEquals(2, c[30]);
		assertEquals(9, c[31]);
	}

	/** Caption to local record and back (7/8); a missing record leaves the caption as it was. */
	@Test
	public void captionsGoToLocalRecordsAndBack() {
		Panel panel = run(cat(op(8, 1, 5), op(7, 2, 5), op(7, 2, 6)), "甲乙abc", "old");
		assertEquals("甲乙abc", GameConnection.decodeUnicode(GameConnection.readRecord("5"), 0, 10));
		assertEquals("甲乙abc", panel.getChild(2).caption);
	}

	/** The checks of 18 (letters/digits, digits, multibyte) and 19 (length) steer an if. */
	@Test
	public void textChecksFailOnWrongCharactersAndLengths() {
		int[] c = GameScene.bucketCounts;
		run(cat(check(40, op(18, 1, 1)), check(41, op(18, 2, 1)), check(42, op(18, 1, 2)),
				check(43, op(18, 1, 3)), check(44, op(18, 2, 3)), check(45, op(19, 1, 2, 6)),
				check(46, op(19, 2, 5, 9)), check(47, op(19, 9, 0, 6))), "abc123", "名字-1");
		assertEquals(1, c[40]);
		assertEquals(2, c[41]);
		assertEquals(2, c[42]);
		assertEquals(2, c[43]);
		assertEquals(1, c[44]);
		assertEquals(1, c[45]);
		assertEquals(2, c[46]);
		assertEquals(2, c[47]);
	}

	/** 1 hides the node's own root panel (id 0) or a panel found by its id. */
	@Test
	public void hidePanelHidesTheRootOrTheNamedPanel() {
		Panel own = run(op(1, 0, 0));
		assertFalse(own.visible);
		Panel other = built(null, "", "");
		Engine.sceneLoader.activateSprite(other, true);
		assertTrue(other.visible);
		run(op(1, 0, 200));
		assertFalse(other.visible);
	}

	// ---------------------------------------------------------------- layout and script bytes

	static Panel run(byte[] script) {
		return run(script, "", "");
	}

	/** Builds the panel with the script as its first-layout block and lays it out, which runs it. */
	static Panel run(byte[] script, String caption1, String caption2) {
		Panel panel = built(script, caption1, caption2);
		panel.onEvent(0, 0, -5, 0, null);
		return panel;
	}

	static Panel built(byte[] script, String caption1, String caption2) {
		Bytes b = new Bytes();
		b.u8(2).blob(script == null ? new byte[0] : new Bytes().u8(6).blob(script).get());
		b.s16(0x280).s16(0).s16(0).u8(3).s16(0).s16(0).s16(0).s16(0).s16(200).s32(0).text("").u8(0).s16(0);
		b.s32(0xFF000000).s16(0).s16(0).s16(0).s16(0).u8(0).u8(0).u8(2);
		for (int id = 1; id <= 2; id++) {
			b.u8(5).s16(0).s16(0).s16(0).s16(0).u8(1).s16(10).s16(30 * id).s16(200).s16(24).s16(id).s32(0);
			b.text(id == 1 ? caption1 : caption2).u8(0).s16(0).s32(0xFFFFFFFF).s16(0);
		}
		return Engine.sceneLoader.parseSprite(b.get(), 0, null);
	}

	static byte[] op(int code, int... operands) {
		Bytes b = new Bytes().s16(code);
		for (int v : operands) {
			b.u8(v);
		}
		return b.get();
	}

	static byte[] lit(int v) {
		return new Bytes().u8(0).s32(v).get();
	}

	static byte[] cnt(int i) {
		return new byte[] { 1, (byte) i };
	}

	static byte[] ids(int i) {
		return new byte[] { 2, (byte) i };
	}

	static byte[] sub(byte[] e) {
		return new Bytes().u8(3).blob(e).get();
	}

	static byte[] expr(byte[] left, int operator, byte[] right) {
		return cat(op(9), left, new byte[] { (byte) operator }, right);
	}

	/** bucketCounts (source 1) or bucketIds (2) [i] = value. */
	static byte[] set(int source, int i, byte[] value) {
		return expr(new byte[] { (byte) source, (byte) i }, 6, value);
	}

	/** if (test) counts[i] = 1 else counts[i] = 2 */
	static byte[] check(int i, byte[] test) {
		return iff(new byte[][] { test }, null, set(1, i, lit(1)), set(1, i, lit(2)));
	}

	static byte[] iff(byte[][] conditions, int[] joiners, byte[] then, byte[] otherwise) {
		Bytes b = new Bytes().s16(15).u8(conditions.length);
		for (int i = 0; i < conditions.length; i++) {
			if (i > 0) {
				b.u8(joiners[i - 1]);
			}
			b.blob(conditions[i]);
		}
		return b.blob(then).blob(otherwise).get();
	}

	static byte[] sw(byte[] selector, int[] keys, byte[][] branches, byte[] otherwise) {
		Bytes b = new Bytes().s16(17).blob(selector).u8(keys.length);
		for (int k : keys) {
			b.s16(k);
		}
		b.u8(branches.length);
		for (byte[] branch : branches) {
			b.blob(branch);
		}
		return b.blob(otherwise).get();
	}

	static byte[] cat(byte[]... parts) {
		Bytes b = new Bytes();
		for (byte[] p : parts) {
			b.raw(p);
		}
		return b.get();
	}

	/** Big-endian writer: blob = [short n][n bytes], text = UTF-16BE ended by 00 00. */
	static final class Bytes {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);

		Bytes u8(int v) {
			return raw(new byte[] { (byte) v });
		}

		Bytes s16(int v) {
			return raw(new byte[] { (byte) (v >> 8), (byte) v });
		}

		Bytes s32(int v) {
			return s16(v >> 16).s16(v);
		}

		Bytes blob(byte[] b) {
			return s16(b.length).raw(b);
		}

		Bytes text(String s) {
			for (char ch : s.toCharArray()) {
				s16(ch);
			}
			return s16(0);
		}

		Bytes raw(byte[] b) {
			try {
				out.write(b);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return this;
		}

		byte[] get() {
			return bytes.toByteArray();
		}
	}
}
