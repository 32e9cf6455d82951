package uk.co.zalnovik.backgammonfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game as Android would, with Robolectric as the host: launches BackgammonFreeActivity, starts and binds
 * its promo service (answered by the promo server replacement), lets the title screen's demo game play for a few
 * seconds, writes what the window shows to target/screen.png and prints which screen is up.
 * Run: mvn -q test -Dtest=Start (surefire's default run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class Start extends ActivityTestBase
{
	@Test
	public void startTheGame() throws Exception
	{
		startWithPromoService(null);
		// The title screen's demo game plays for five seconds first.
		idle(5000);

		View window = mActivity.getWindow().getDecorView();
		// The bitmap takes the window's size, set by the 800x480 landscape qualifiers. NATIVE
		// graphics mode makes draw fill it with real pixels.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		// PNG is lossless, so the quality of 100 has no effect.
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		String screenUp = (view(R.id.ButtonPlay) != null) ? "the title screen, Play and the sound checkbox over the demo game" : "another screen";
		System.out.println("Screen up: " + screenUp);
		// There is no board while no game view is up.
		if (board() != null)
		{
			System.out.println("Demo game: " + board().eng_getCurrentMoveInHistory() + " moves made in this game, games won white " + board().m_scoreTotal[0] + " black " + board().m_scoreTotal[1]);
		}
		System.out.println("Promo service: ad network " + mService.GetAdNetwork() + " (1 MoPub, 2 AdMob), promo server at " + System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort"));
		System.out.println("Wrote target/screen.png (" + screen.getWidth() + "x" + screen.getHeight() + ")");
	}
}
