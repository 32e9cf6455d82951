/*
 * Checks the per-level stats screen, the records file behind it, the copy of that file on external
 * storage, and when the rating request appears. winAMatch resumes a set-up game in which one roll
 * of 2 and 1 bears off the human's last piece and ends a one-point match; tests then open the
 * stats screen and read each figure through stat. Files and "backgammon-prefs" values are written
 * before start() or read after the activity has gone down.
 */
package uk.co.zalnovik.backgammonfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The stats per level, their records file and its card copy, and the rating request.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsAndRatingTest extends ActivityTestBase
{
	/**
	 * The player types for the two sides; {0, 0} below is a game between two people.
	 */
	private static final int[] HUMAN_AND_AI = {0, 1};
	/**
	 * Indexed by level - 1, so stat(1, ...) picks the first tab.
	 */
	private static final int[] LEVELS = {R.id.Stats1, R.id.Stats2, R.id.Stats3, R.id.Stats4, R.id.Stats5};

	// the human bears off his last piece and wins a single game and the 1-point match
	private void winAMatch(int aStrength) throws Exception
	{
		// The roll and drag make the only move needed, and Continue closes the end-of-match
		// dialog.
		resume(HUMAN_AND_AI, aStrength, 0, position(new int[] {1, 1, 0, 14}, new int[] {0, 1, 1, 14}), 1, new int[2], 1, false);
		roll(2, 1);
		drag(1, 0);
		clickDialog(R.id.ContinueButton);
	}

	// how many of this process's open files are the one given
	private static int openDescriptors(File aFile) throws Exception
	{
		int count = 0;
		// Works only where /proc exists (Linux), since each entry there is a link to one open file
		// of this process.
		for (File fd : new File("/proc/self/fd").listFiles())
		{
			try
			{
				// The file is made canonical so that it matches the resolved path each link holds.
				count += Files.readSymbolicLink(fd.toPath()).equals(aFile.getCanonicalFile().toPath()) ? 1 : 0;
			}
			catch (IOException e)
			{
				// closed while listed
			}
		}
		return count;
	}

	private String stat(int aLevel, int aStat)
	{
		// Every read clicks its level's tab first, so the value comes from the level asked for.
		click(LEVELS[aLevel - 1]);
		return text(aStat);
	}

	@Test
	public void eachGameAgainstTheAiCountsAtItsLevel() throws Exception
	{
		// By the asserts below, strength 20 counts at the second level and not at the first or
		// third.
		winAMatch(20);
		click(R.id.StatsButton);
		assertEquals("1", stat(2, R.id.Stat1_1)); // matches
		assertEquals("1", stat(2, R.id.Stat2_1)); // games
		assertEquals("1", stat(2, R.id.Stat3_1)); // points
		assertEquals("0", stat(2, R.id.Stat2_2));
		assertEquals("0", stat(1, R.id.Stat1_1));
		assertEquals("0", stat(3, R.id.Stat1_1));
		assertEquals(mActivity.getString(R.string.cpu_3), text(R.id.Player2));

		// two players' games are not counted
		resume(new int[] {0, 0}, 20, 0, position(new int[] {1, 1, 0, 14}, new int[] {0, 1, 1, 14}), 1, new int[2], 1, false);
		roll(2, 1);
		drag(1, 0);
		clickDialog(R.id.ContinueButton);
		click(R.id.StatsButton);
		// The two-person game left the level-2 game count at 1.
		assertEquals("1", stat(2, R.id.Stat2_1));
	}

	@Test
	public void resetAsksThenClearsTheStats() throws Exception
	{
		winAMatch(30);
		click(R.id.StatsButton);
		assertEquals("1", stat(5, R.id.Stat1_1));
		click(R.id.Stats_ResetButton);
		assertEquals(mActivity.getString(R.string.reset_question), dialogText(R.id.Text));
		clickDialog(R.id.NoButton);
		assertEquals("1", stat(5, R.id.Stat1_1));
		click(R.id.Stats_ResetButton);
		clickDialog(R.id.YesButton);
		// The stats screen is opened again to read the cleared values.
		click(R.id.StatsButton);
		assertEquals("0", stat(5, R.id.Stat1_1));
	}

	@Test
	public void theRecordsAreKeptInTheirFileAndReadBackFromTheCardCopyWhenItIsMissing() throws Exception
	{
		// With external storage mounted, the records are also written to the card copy.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		winAMatch(25);
		mController.pause().stop().destroy();
		File internal = RuntimeEnvironment.getApplication().getFileStreamPath("backgammon-saverecords.save");
		File card = new File(Environment.getExternalStorageDirectory(), "AI Factory Stats/BackgammonFree.stats");
		// 201 bytes fits one leading byte and 5 levels of 10 four-byte ints: 1 + 5 × 10 × 4 = 201.
		assertEquals(201, internal.length());
		assertEquals(201, card.length());
		// Both files are closed once the activity has been destroyed.
		assertEquals(0, openDescriptors(internal));
		assertEquals(0, openDescriptors(card));

		// Only the card copy is left, so the win at strength 25, read at level 3, can only come
		// from it.
		assertTrue(internal.delete());
		RuntimeEnvironment.getApplication().getSharedPreferences("backgammon-prefs", 0).edit().putInt("runCount", 1).commit();
		start();
		click(R.id.ButtonPlay);
		click(R.id.StatsButton);
		assertEquals("1", stat(3, R.id.Stat1_1));
	}

	@Test
	public void anOldRecordsFileWithThreeLevelsStillLoads() throws Exception
	{
		// The older layout has one leading byte and then only 3 levels of 10 ints. Each value,
		// (level + 1) * 100 + stat, names where it was written, so 309 is old level 3, stat 9.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(RuntimeEnvironment.getApplication().getFileStreamPath("backgammon-saverecords.save")));
		out.write(1);
		for (int level = 0; level < 3; level++)
		{
			for (int stat = 0; stat < 10; stat++)
			{
				out.writeInt((level + 1) * 100 + stat);
			}
		}
		out.close();
		start();
		click(R.id.ButtonPlay);
		click(R.id.StatsButton);
		// The old levels land on the new levels 1, 3 and 5: 201 (old level 2, stat 1) shows at
		// level 3. Levels 2 and 4 start at 0.
		assertEquals("100", stat(1, R.id.Stat1_1));
		assertEquals("201", stat(3, R.id.Stat1_2));
		assertEquals("309", stat(5, R.id.Stat4_2));
		assertEquals("0", stat(2, R.id.Stat1_1));
		assertEquals("0", stat(4, R.id.Stat1_1));
	}

	@Test
	public void aRatingIsAskedAtTheThresholdsOfMatchesWonAboveTheLowestLevel() throws Exception
	{
		// The counter starts at 1, so the next counted match win reaches the threshold.
		RuntimeEnvironment.getApplication().getSharedPreferences("backgammon-prefs", 0).edit().putInt("ratingCounter", 1).commit();
		winAMatch(15); // the lowest level does not count
		idle(1500);
		assertNull(dialog());

		winAMatch(28);
		idle(1500);
		assertEquals(mActivity.getString(R.string.rate), ((android.widget.Button)dialog().findViewById(R.id.YesButton)).getText().toString());
		clickDialog(R.id.YesButton);
		assertEquals("market", shadowOf(mActivity).getNextStartedActivity().getData().getScheme());

		// After the Yes, pausing stores 100000 in the counter.
		mController.pause();
		assertEquals(100000, RuntimeEnvironment.getApplication().getSharedPreferences("backgammon-prefs", 0).getInt("ratingCounter", 0));
	}
}
