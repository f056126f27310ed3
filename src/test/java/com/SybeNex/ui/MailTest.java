package com.SybeNex.ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.GameServer;
import stubs.Mail;
import stubs.PlayerClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Mail (src/test/resources/mail.txt after to-world.txt), with a second player (the stand-in client
 * stubs.PlayerClient, role 路人) who mails the hero once the hero is in the world.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MailTest {
	ClientRun run;
	PlayerClient other;

	@Test
	public void sendsTakesReturnsAndDeletesMail() throws Exception {
		run = ClientRun.started();
		other = PlayerClient.inWorld(run.game.getGamePort(), "tester02", "secret2", "路人", 1, 2);
		// The script is split at each line beginning with #, so parts[0] runs before the other
		// player's mail and parts[1] after it has been sent.
		String[] parts = ClientRun.steps("mail.txt").split("\n#[^\n]*\n");
		run.run(parts[0]);
		other.mail("英雄", "约战", "明日午时村口见");
		// Waiting up to 5000 ms for MAIL_SENT makes sure the letter is in the hero's box before
		// parts[1] starts.
		other.await(PacketDispatcher.MAIL_SENT, 5000);
		run.run(parts[1]);

		final GameServer.Role hero = run.game.role("英雄");
		final GameServer.Role friend = run.game.role("路人");
		assertTrue("the hero's box is empty: the welcome mail taken and deleted, the other one returned",
				run.await(new ClientRun.Condition() {
					public boolean holds() {
						return run.game.mail.box(hero).isEmpty();
					}
				}, 5000));
		// the second mail sent: the friend's box and the hero's purse as its reply leaves them
		run.await(new ClientRun.Condition() {
			public boolean holds() {
				// Silver 5000 - 500 - 500 = 4000 is two postages; waiting for it and for four
				// letters lets the checks below see the finished reply.
				return run.game.mail.box(friend).size() == 4 && hero.silver == 5000 - 500 - 500;
			}
		}, 10000);
		assertEquals("its welcome mail, the returned one and two sent (the one without a recipient refused)", 4,
				run.game.mail.box(friend).size());
		Mail.Letter returned = run.game.mail.box(friend).get(1);
		assertEquals("【退信】约战", returned.title);
		assertEquals((int) hero.id, returned.senderId);
		Mail.Letter sent = run.game.mail.box(friend).get(2);
		assertEquals("送剑", sent.title);
		assertEquals("paid to the recipient", 100, sent.money);
		assertEquals(1, sent.items.size());
		assertEquals(2001, sent.items.get(0).id);
		Mail.Letter again = run.game.mail.box(friend).get(3);
		assertEquals("再会", again.title);
		assertEquals("the second mail's 付款 after the form's reset", 50, again.money);
		assertEquals("the sword left the bag", 0, BagTest.held(hero, 2001));
		assertEquals("the 2 exp pills taken from the welcome mail", 5, BagTest.held(hero, 1002));
		// 1000 + 200 - 110 - 55 = 1035: the 100 and 50 sent each cost a tenth more.
		assertEquals("200 gold taken, 110 and 55 paid (each with its tenth)", 1000 + 200 - 110 - 55, hero.gold);
		assertEquals("the postage of two mails", 5000 - 500 - 500, hero.silver);
		assertTrue("the client's bag is the stand-in's", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return BagTest.sameBag(GameScene.mapRenderer.player.items, hero);
			}
		}, 5000));
		assertEquals("the mail mark is off once the list came", 0, GameScene.mapRenderer.sceneLoader.mapNode.animIndex);
	}

	@After
	public void stop() throws Exception {
		// Both are checked for null because the test may fail before either is assigned; the other
		// client is closed before the run.
		if (other != null) {
			other.close();
		}
		if (run != null) {
			run.close();
		}
	}
}
