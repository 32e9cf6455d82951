/*
 * Tests the promo service, its banner dialog and the ads on the game screen. Files are served from
 * a local server in place of the promo host, and AsyncTask work is run inline. startService()
 * builds the service with its start extras and idles until its download is done. The service tests
 * then read its shared preferences, the files it writes to external storage and the activities it
 * starts. The ad tests count the views in the ads container as MoPub fails or an ad keeps
 * redrawing.
 */
package uk.co.zalnovik.backgammonfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Environment;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.google.ads.AdView;
import com.mopub.mobileads.MoPubView;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import uk.co.zalnovik.fireballUI.AdsMonitor;
import uk.co.zalnovik.onlinepromo.HelperService;
import uk.co.zalnovik.onlinepromo.OnlinePromoDialog;

/**
 * The promo service with its engine's stand-in and the promo server's replacement, its banner dialog, and the ads.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoAndAdsTest extends ActivityTestBase
{
	/**
	 * Each served file begins with this line, which names the same path that serve() answers.
	 */
	private static final String NEXT_FILE = "NETHOST::http://promo.example/nethost/list.txt\n";

	@Before
	public void downloadInTurn()
	{
		// the service's downloads run in turn with the main looper, so each test sees them finished
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static SharedPreferences servicePrefs()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("HelperService", 0);
	}

	private static Intent nextStarted()
	{
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void theStartupBannerShowsTheFilesTextAndItsButtonOpensItsLink() throws Exception
	{
		servicePrefs().edit().putInt("delay1", 0).commit(); // the startup banner is due
		startWithPromoService(null);
		assertEquals(7, mService.GetAIFNETParameter(HelperService.PARAM_SPID));
		click(R.id.ButtonPlay);
		idle(2500);
		// The banner is an activity start. Building OnlinePromoDialog from that same intent shows
		// what the user would see, and its Yes button opens the link and finishes the dialog.
		Intent banner = nextStarted();
		assertEquals(OnlinePromoDialog.class.getName(), banner.getComponent().getClassName());

		Activity dialog = Robolectric.buildActivity(OnlinePromoDialog.class, banner).setup().get();
		assertEquals("Chess Free, from the makers of Backgammon Free.", ((TextView)dialog.findViewById(R.id.Text)).getText().toString());
		assertNotNull(dialog.findViewById(R.id.icon));
		dialog.findViewById(R.id.YesButton).performClick();
		assertEquals("market://details?id=uk.co.zalnovik.chessfree", nextStarted().getData().toString());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void theGameScreenUsesTheServicesAdNetworkAndFallsBackToAdMobWhenMoPubFails() throws Exception
	{
		startWithPromoService(null);
		assertEquals(HelperService.ADNETWORK_MOPUB, mService.GetAdNetwork());
		click(R.id.ButtonPlay);
		click(R.id.EasyButton);
		click(R.id.NewGameSettings_ContinueButton);
		FrameLayout ads = (FrameLayout)view(R.id.adcontainer);
		idle(4000);
		assertTrue(ads.getChildAt(0) instanceof MoPubView);
		idle(12000); // four MoPub failures, three seconds apart
		// After the MoPub failures only the AdMob view is left in the container.
		assertEquals(1, ads.getChildCount());
		assertTrue(ads.getChildAt(0) instanceof AdView);
	}

	@Test
	public void anAdThatKeepsRedrawingIsDroppedAndTheAdsRetried() throws Exception
	{
		startWithPromoService("ADNETWORK::2\n");
		click(R.id.ButtonPlay);
		click(R.id.EasyButton);
		click(R.id.NewGameSettings_ContinueButton);
		AdsMonitor ads = (AdsMonitor)view(R.id.adcontainer);
		idle(3000);
		assertEquals(2, ads.getChildCount()); // the layout's MoPub view, and the AdMob view the service's network asks for
		assertTrue(ads.getChildAt(1) instanceof AdView);
		int[] children = new int[2];
		for (int kill = 0; kill < 2; kill++)
		{
			// Seventy draws 50 ms apart give 3.5 s of steady redrawing, then 600 ms are left for
			// the monitor to act before the children are counted.
			for (int frame = 0; frame < 70; frame++)
			{
				ads.onDraw(new Canvas());
				idle(50);
			}
			idle(600);
			children[kill] = ads.getChildCount();
		}
		assertEquals(3, children[0]); // the first time the ads are only asked for again
		assertEquals(1, children[1]); // the second time they are dropped first
	}

	private HelperService startService() throws Exception
	{
		// The extras give the package, ad support and default list URL the service reads.
		// startCommand(0, 1) delivers it with flags 0 and start id 1, and the idle lets the inline
		// download finish.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelperService.class);
		intent.putExtra("uk.co.zalnovik.onlinepromo.PackageName", "uk.co.zalnovik.backgammonfree");
		intent.putExtra("uk.co.zalnovik.onlinepromo.AdSupport", 6);
		intent.putExtra("uk.co.zalnovik.onlinepromo.DefaultURL", "http://promo.example/nethost/list.txt");
		HelperService service = Robolectric.buildService(HelperService.class, intent).create().startCommand(0, 1).get();
		idle(1000);
		return service;
	}

	private void serve(String aPromoFile) throws Exception
	{
		// External storage is marked mounted so the service can write its files under
		// getExternalFilesDir(). The server is made once per test and set as the proxy, and later
		// calls only change the reply.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (mPromoServer == null)
		{
			mPromoServer = new PromoServer(0);
			mPromoServer.useAsProxy();
		}
		mPromoServer.mReplies.put("/nethost/list.txt", aPromoFile);
	}

	@Test
	public void aFailedDownloadBacksOffAsTheCodeSays() throws Exception
	{
		// REFRESH::0 makes every start download. The first start writes the processed file
		// B.current.
		serve(NEXT_FILE + "REFRESH::0\nADNETWORK::2\nSPID::7\nBANNER::1|Hello|||||0\n");
		startService();
		assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "B.current").exists());

		mPromoServer.mFailing = true;
		HelperService failed = startService();
		// After the failed download the parameters from the earlier file still hold.
		assertEquals(7, failed.GetAIFNETParameter(HelperService.PARAM_SPID)); // the file in hand still holds
		failed.GetBanner(1, 1); // the failure, kept when the next banner is asked for
		assertEquals(1, servicePrefs().getInt("backoff_count", 0));
		// With one failure counted, the next start makes no request and sets the count back to 0,
		// and the start after that requests again.
		int requests = mPromoServer.mRequests;
		startService();
		assertEquals(requests, mPromoServer.mRequests);
		assertEquals(0, servicePrefs().getInt("backoff_count", -1));
		startService();
		assertEquals(requests + 1, mPromoServer.mRequests);
	}

	@Test
	public void bannerArtIsKeptUntilItsRefreshIsDue() throws Exception
	{
		servicePrefs().edit().putInt("delay1", 0).commit(); // the startup banner is due
		// ARTREFRESH::60 against a refresh time set 61 minutes back makes the art due. Setting the
		// file's time to 1000 shows when it has been fetched again.
		serve(NEXT_FILE + "ARTHOST::http://promo.example/art/\nREFRESH::0\nARTREFRESH::60\nBANNER::1||+S||spades_banner.png|market://details?id=uk.co.zalnovik.spadesfree|0\n");
		startService();
		File art = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "spades_banner.png");
		assertTrue(art.exists());
		assertTrue(art.setLastModified(1000));

		startService();
		assertEquals(1000, art.lastModified());

		servicePrefs().edit().putLong("lastgraphicrefreshtime", System.currentTimeMillis() - 61 * 60 * 1000).commit();
		startService();
		assertTrue(art.exists());
		assertTrue(art.lastModified() > 1000);
	}

	@Test
	public void aKillLineWithdrawsThePromo() throws Exception
	{
		// A KILL line deletes B.current, switches the stored network to AdMob and sets
		// backoff_preset to 16.
		serve(NEXT_FILE + "REFRESH::0\nADNETWORK::1\nBANNER::1|Hello|||||0\n");
		startService();
		File processed = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "B.current");
		assertTrue(processed.exists());
		assertEquals(HelperService.ADNETWORK_MOPUB, servicePrefs().getInt("network", 0));

		serve("KILL::1\n");
		startService();
		assertFalse(processed.exists());
		assertEquals(HelperService.ADNETWORK_ADMOB, servicePrefs().getInt("network", 0));
		assertEquals(16, servicePrefs().getInt("backoff_preset", 0));
	}

	@Test
	public void bannersKeepToTheirMomentTheirDelayTheInstalledGamesAndTheAppsVersion() throws Exception
	{
		// Sudoku Free is installed: its banner is never picked
		ComponentName sudoku = new ComponentName("uk.co.zalnovik.sudokufree", "uk.co.zalnovik.sudokufree.Main");
		// Registering a launcher activity for this package makes the package manager report that
		// game as installed.
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(sudoku);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(sudoku, launcher);
		serve("ARTHOST::http://promo.example/art/\nDELAY::1\n"
				+ "BANNER::2|Old news|+C|||market://details?id=old|1\n"
				+ "BANNER::3|Sudoku|+U|||market://details?id=uk.co.zalnovik.sudokufree|0\n"
				+ "BANNER::3||+S||spades_banner.png|market://details?id=uk.co.zalnovik.spadesfree|0\n");
		HelperService service = startService();

		// The second argument is the moment. Moment 2 has only a banner limited to older versions,
		// and moment 4 has none.
		service.GetBanner(1, 2); // only for versions before 1
		assertNull(nextStarted());
		service.GetBanner(1, 4); // none for this moment
		assertNull(nextStarted());
		// Of the two banners for moment 3, the one for the installed game is skipped, so the
		// spades one is shown. DELAY::1 leaves the call between the two showings empty.
		for (int i = 0; i < 3; i++)
		{
			service.GetBanner(1, 3);
			Intent banner = nextStarted();
			if (i == 1)
			{
				assertNull(banner); // the moment after a banner passes without one
				continue;
			}
			assertEquals("market://details?id=uk.co.zalnovik.spadesfree", banner.getStringExtra("uk.co.zalnovik.onlinepromo.AppLink"));
			// The Graphic extra is the path of the art downloaded from ARTHOST.
			assertTrue(new File(banner.getStringExtra("uk.co.zalnovik.onlinepromo.Graphic")).exists());
		}
	}

	/**
	 * Starts the banner dialog straight from intent extras, without the service. A null graphic
	 * means no image.
	 */
	private Activity banner(String aText, String aCode, String aButton, String aGraphic)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnlinePromoDialog.class);
		intent.putExtra("uk.co.zalnovik.onlinepromo.BannerText", aText);
		intent.putExtra("uk.co.zalnovik.onlinepromo.CodeText", aCode);
		intent.putExtra("uk.co.zalnovik.onlinepromo.ButtonText", aButton);
		intent.putExtra("uk.co.zalnovik.onlinepromo.Graphic", aGraphic);
		intent.putExtra("uk.co.zalnovik.onlinepromo.AppLink", "market://details?id=uk.co.zalnovik.gofree");
		return Robolectric.buildActivity(OnlinePromoDialog.class, intent).setup().get();
	}

	@Test
	public void theBannerDialogShowsTextIconButtonOrImageAndOpensTheLinkOrCloses()
	{
		// With text only there is no icon and no button, and a tap anywhere opens the link.
		Activity text = banner("Go Free", "", "", null);
		assertNull(text.findViewById(R.id.icon));
		assertNull(text.findViewById(R.id.YesButton));
		text.findViewById(R.id.RootView).performClick();
		assertEquals("market://details?id=uk.co.zalnovik.gofree", nextStarted().getData().toString());

		// The code "+G" adds an icon, and button text adds a Yes button. Close finishes the dialog
		// without opening anything.
		Activity icon = banner("Go Free", "+G", "", null);
		assertNotNull(icon.findViewById(R.id.icon));
		assertNull(icon.findViewById(R.id.YesButton));

		Activity button = banner("Go Free", "", "Get it", null);
		assertNull(button.findViewById(R.id.icon));
		assertEquals("Get it", ((TextView)button.findViewById(R.id.YesButton)).getText().toString());

		Activity both = banner("Go Free", "+G", "Get it", null);
		assertNotNull(both.findViewById(R.id.icon));
		assertNotNull(both.findViewById(R.id.YesButton));
		both.findViewById(R.id.close).performClick();
		assertTrue(both.isFinishing());
		assertNull(nextStarted());

		// With a graphic the dialog shows the image, and tapping it opens the link.
		Activity image = banner("", "", "", new File("stubs/promo/art/chess_banner.png").getAbsolutePath());
		assertNotNull(image.findViewById(R.id.image));
		image.findViewById(R.id.image).performClick();
		assertEquals("market://details?id=uk.co.zalnovik.gofree", nextStarted().getData().toString());

		// An unknown code makes the dialog finish as soon as it is set up.
		assertTrue(banner("Go Free", "X", "", null).isFinishing()); // an unknown code
	}
}
