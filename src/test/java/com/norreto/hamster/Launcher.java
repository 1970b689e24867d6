package com.norreto.hamster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: launches MainActivity in Robolectric (the host), optionally taps
 * the views named in -Dtaps=a,b,c, and writes a PNG of the screen after each step to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		File dir = new File(System.getProperty("screens", "target/screens"));
		MainActivity a = Host.start();
		Host.runSurfaces(a, 30, 500);
		System.out.println("screen: " + Host.screenshot(a, new File(dir, "00-start.png")));
		String taps = System.getProperty("taps", "");
		int n = 1;
		for (String name : taps.split(",")) {
			if (name.trim().isEmpty()) continue;
			Host.tap(a, name.trim());
			Host.runSurfaces(a, 30, 500);
			System.out.println("screen: " + Host.screenshot(a, new File(dir, String.format("%02d-%s.png", n++, name.trim()))));
		}
	}
}
