package com.SybeNex.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.SybeNex.downjoy.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;

import stubs.Billing;
import stubs.GameServer;
import stubs.UpdateServer;
import stubs.VoiceServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the program as a person would: the stand-in servers of stubs/ on this machine (the voice
 * server on the port the program names, 8083), MainActivity launched by Robolectric (the host) with
 * their ports as its settings, the steps given to it, and each screen it reaches saved as
 * target/screens/NN-what.png. Steps: "tap X Y" taps there, "drag X1 Y1 X2 Y2" drags from the first point to the second, "type TEXT" enters TEXT into the open
 * input box, "wait MS" waits, "until ID" waits for the panel of layout ID to show, "shot NAME"
 * saves the screen, "steps FILE" runs the steps of a file in src/test/resources, "code PHONE"
 * types the code that the stand-in game server's log shows as sent to PHONE, "key CODE" presses a
 * device key (4 back).
 */
final class ClientRun {
	final UpdateServer update;
	final GameServer game;
	final VoiceServer voice;
	/** The channel's payment service, handed to the program as the channel's library would be. */
	final Billing billing = new Billing();
	MainActivity activity;
	View view;
	int shots;

	ClientRun() throws Exception {
		update = new UpdateServer(new File("src/main/assets/res"), 0, new File("target/update-server-log.txt"));
		game = new GameServer(0, 0);
		voice = new VoiceServer(8083);
	}

	/** Launches MainActivity against the stand-ins. */
	MainActivity start() {
		// the device's storage: 400 MB free where the files go
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 100000, 100000, 100000);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra("serverHosts", "127.0.0.1,127.0.0.1");
		intent.putExtra("updatePort", String.valueOf(update.getPort()));
		intent.putExtra("gameHost", "127.0.0.1,127.0.0.1,127.0.0.1");
		intent.putExtra("gamePort", String.valueOf(game.getGamePort()));
		intent.putExtra("loginPort", String.valueOf(game.getLoginPort()));
		MainActivity.payment = billing;
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		view = activity.getWindow().getDecorView();
		return activity;
	}

	/** New stand-ins and MainActivity launched against them, at the login form; the stand-ins close if the launch fails. */
	static ClientRun started() throws Exception {
		ClientRun run = new ClientRun();
		try {
			run.start();
		} catch (Throwable e) {
			run.close();
			throw e;
		}
		run.atLogin();
		return run;
	}

	/** Runs the main thread's posted work and waits until the condition holds, at most ms. */
	boolean await(Condition until, int ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (until.holds()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// SystemClock.sleep only moves Robolectric's clock: the thread also sleeps, and does
			// not spin beside the program's threads
			SystemClock.sleep(50);
			java.util.concurrent.locks.LockSupport.parkNanos(50000000L);
		}
	}

	interface Condition {
		boolean holds();
	}

	static final Condition NEVER = new Condition() {
		public boolean holds() {
			return false;
		}
	};

	/** Waits until the login form shows, as it does once the update server answered. */
	boolean atLogin() {
		return await(new Condition() {
			public boolean holds() {
				return AppState.mainView != null && Engine.sceneLoader.find((short) AppState.LOGIN_LAYOUT) != null;
			}
		}, 30000);
	}

	/** The steps of a file in src/test/resources. */
	static String steps(String name) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(new File("src/test/resources/" + name).toPath()), "UTF-8");
	}

	/** Draws the screen as it stands. */
	Bitmap screen() {
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	Bitmap shot(String name) throws Exception {
		Bitmap bitmap = screen();
		new File("target/screens").mkdirs();
		FileOutputStream out = new FileOutputStream(String.format("target/screens/%02d-%s.png", ++shots, name));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return bitmap;
	}

	void tap(int x, int y) {
		long t = SystemClock.uptimeMillis();
		View game = GameScene.game;
		game.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// real time (SystemClock.sleep only moves Robolectric's clock): the input thread takes the
		// tap with the focus the press gave, before the next press moves it
		await(NEVER, 120);
		game.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y, 0));
		await(NEVER, 300);
	}

	/**
	 * Taps a wandering sprite where it stands, again (three times at most) if it stepped away as
	 * the tap went, until the condition holds; whether it did.
	 */
	boolean tapOn(BaseSprite s, Condition until) {
		for (int i = 0; i < 3; i++) {
			tap(s.startY + 20 - GameScene.game.cameraX, s.startX + 40 - GameScene.game.cameraY);
			if (await(until, 3000)) {
				return true;
			}
		}
		return false;
	}

	/** Presses at the first point and moves the finger to the second in ten steps; the finger stays down. */
	void press(int x1, int y1, int x2, int y2) {
		long t = SystemClock.uptimeMillis();
		View game = GameScene.game;
		game.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 10; i++) {
			await(NEVER, 60);
			game.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
		}
		await(NEVER, 300);
	}

	/** Lifts the finger at the point. */
	void lift(int x, int y) {
		long t = SystemClock.uptimeMillis();
		GameScene.game.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		await(NEVER, 300);
	}

	/** Types into the input box that a text field opened, and confirms it. */
	void type(final String text) {
		await(new Condition() {
			public boolean holds() {
				return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
			}
		}, 5000);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses and lets go a key of the device (4 back, 82 menu); the window hands it to the view that has the focus. */
	void key(int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		await(NEVER, 300);
	}

	/** Runs steps separated by ';' or new lines. */
	void run(String steps) throws Exception {
		for (String step : steps.split("[;\n]")) {
			String[] w = step.trim().split(" ", 2);
			if (w[0].equals("tap")) {
				String[] xy = w[1].trim().split(" ");
				tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
			} else if (w[0].equals("drag")) {
				String[] p = w[1].trim().split(" ");
				press(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
				lift(Integer.parseInt(p[2]), Integer.parseInt(p[3]));
			} else if (w[0].equals("type")) {
				type(w[1]);
			} else if (w[0].equals("wait")) {
				await(NEVER, Integer.parseInt(w[1].trim()));
			} else if (w[0].equals("shot")) {
				shot(w[1].trim());
			} else if (w[0].equals("until")) {
				final short id = Short.parseShort(w[1].trim());
				// the screen is drawn while it waits, as a device's is: the program places a map
				// sprite when it draws it (a bubble waits for its NPC's place)
				final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				if (!await(new Condition() {
					public boolean holds() {
						view.draw(new Canvas(bitmap));
						Panel panel = Engine.sceneLoader.find(id);
						return panel != null && panel.visible;
					}
				}, 10000)) {
					shot("no-" + id);
					throw new AssertionError("panel " + id + " did not show");
				}
				// the panel is on the list before its screen takes the focus: let it settle (a panel
				// shown without the focus never takes it)
				await(new Condition() {
					public boolean holds() {
						return Engine.cursor.engine == Engine.sceneLoader.find(id);
					}
				}, 1500);
				await(NEVER, 100);
			} else if (w[0].equals("steps")) {
				run(steps(w[1].trim()));
			} else if (w[0].equals("code")) {
				type(sentCode(w[1].trim()));
			} else if (w[0].equals("key")) {
				key(Integer.parseInt(w[1].trim()));
			}
		}
	}

	/** The last code that the stand-in's log shows as sent to the phone ("SMS PHONE CODE"). */
	String sentCode(String phone) {
		String code = null;
		synchronized (game.log) {
			for (String line : game.log) {
				if (line.startsWith("SMS " + phone + " ")) {
					code = line.substring(phone.length() + 5);
				}
			}
		}
		return code;
	}

	void close() {
		Engine.stopGame();
		update.close();
		game.close();
		voice.close();
	}
}
