/*
 * The app's start command under its host (Robolectric): starts the stub server, launches the
 * launcher screen with the host's part done by Host, and, when -Daccount and -Dpassword are
 * given, types them into the login screen and presses its button as a person would. It then
 * writes target/screen.png and prints the texts that the screen shows.
 */
package cn.torribex.host;

import cn.torribex.R;
import cn.torribex.view.TabMainFrame;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		try {
			TabMainFrame screen = host.launch();
			host.waitFor(() -> screen.findViewById(R.id.button_register) != null, 10000);
			String account = System.getProperty("account");
			if (account != null && screen.findViewById(R.id.button_register) != null) {
				host.login(account, System.getProperty("password", ""));
				host.waitFor(() -> host.tab != null, 20000);
			}
			host.waitFor(() -> false, 1000);
			File png = new File("target/screen.png");
			host.screenshot(png);
			System.out.println("Screen written to " + png.getAbsolutePath());
			for (String text : host.texts()) {
				System.out.println("  | " + text);
			}
		} finally {
			host.close();
		}
	}
}
