package com.SybeNex.ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;

/**
 * The program from its start: the update screen comes first, then, once the stand-in update server
 * has answered, the login form. With -Dsteps=FILE (or the steps themselves) the run goes on with
 * those steps; each screen is saved under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ClientRunTest {
	ClientRun run;

	@Test
	public void startsOnTheUpdateScreenThenShowsTheLoginForm() throws Exception {
		run = new ClientRun();
		run.start();
		assertTrue("update screen", run.await(new ClientRun.Condition() {
			public boolean holds() {
				return ResourceUpdateScreen.instance != null;
			}
		}, 10000));
		assertTrue("update screen drawn", colours(run.shot("update")) > 1);
		assertTrue("login form", run.atLogin());
		assertTrue("login form drawn", colours(run.shot("login")) > 2);
		String steps = System.getProperty("steps");
		if (steps != null && steps.length() > 0) {
			run.run(new File(steps).isFile() ? new String(Files.readAllBytes(new File(steps).toPath()), "UTF-8") : steps);
			run.shot("end");
		}
	}

	/** How many colours the screen shows (up to 3). */
	static int colours(android.graphics.Bitmap b) {
		int first = b.getPixel(0, 0), second = first, n = 1;
		for (int y = 0; y < b.getHeight(); y += 4) {
			for (int x = 0; x < b.getWidth(); x += 4) {
				int p = b.getPixel(x, y);
				if (p != first && n == 1) {
					second = p;
					n = 2;
				} else if (p != first && p != second) {
					return 3;
				}
			}
		}
		return n;
	}

	@After
	public void stop() {
		if (run != null) {
			run.close();
		}
	}
}
