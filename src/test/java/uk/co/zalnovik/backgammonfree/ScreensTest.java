/*
 * Checks the screens around the game by driving the activity as a user would, through the base
 * class's helpers: start, click and view, plus idle to run time forward. Each test starts the
 * activity itself and then walks from the title screen through Play to the screen under test.
 * Several tests share the "backgammon-prefs" preferences, whose runCount decides whether More
 * games opens after Play. restart brings the app back down and up with a count that avoids it.
 * Started intents are read one at a time from the shadow activity, so each click that starts one
 * is followed by its read.
 */
package uk.co.zalnovik.backgammonfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The screens around the game: options, help and rules, the test screen, more games, transitions and keys.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends ActivityTestBase
{
	/**
	 * The three arrays run in parallel: index i holds the name, the banner and the installed tick
	 * of the same More games slot, so they must keep the same order and length (12, which the slot
	 * loop expects).
	 */
	private static final int[] SLOT_TEXTS = {R.id.CrossPromText01, R.id.CrossPromText02, R.id.CrossPromText03, R.id.CrossPromText04, R.id.CrossPromText05, R.id.CrossPromText06,
		R.id.CrossPromText07, R.id.CrossPromText08, R.id.CrossPromText09, R.id.CrossPromText10, R.id.CrossPromText11, R.id.CrossPromText12};
	private static final int[] SLOT_IMAGES = {R.id.CrossPromImage01, R.id.CrossPromImage02, R.id.CrossPromImage03, R.id.CrossPromImage04, R.id.CrossPromImage05, R.id.CrossPromImage06,
		R.id.CrossPromImage07, R.id.CrossPromImage08, R.id.CrossPromImage09, R.id.CrossPromImage10, R.id.CrossPromImage11, R.id.CrossPromImage12};
	private static final int[] SLOT_TICKS = {R.id.CrossPromTick01, R.id.CrossPromTick02, R.id.CrossPromTick03, R.id.CrossPromTick04, R.id.CrossPromTick05, R.id.CrossPromTick06,
		R.id.CrossPromTick07, R.id.CrossPromTick08, R.id.CrossPromTick09, R.id.CrossPromTick10, R.id.CrossPromTick11, R.id.CrossPromTick12};

	// closes the app and starts it again, on a run that does not show More games first
	private void restart()
	{
		// The activity goes through pause, stop and destroy in turn, as Android would, before it
		// starts again, so whatever it saves on the way down is there for the next start.
		mController.pause().stop().destroy();
		// A count of 1 keeps the next run off the path that everyFifthRunShowsMoreGamesAfterPlay
		// reaches with 4, so Play leads straight to the level buttons. commit() writes before it
		// returns, so start() reads the new count.
		RuntimeEnvironment.getApplication().getSharedPreferences("backgammon-prefs", 0).edit().putInt("runCount", 1).commit();
		start();
	}

	private boolean checked(int aId)
	{
		// The id must name a CheckBox, or the cast throws.
		return ((CheckBox)view(aId)).isChecked();
	}

	@Test
	public void theOptionsChosenAreKeptAndUsedByTheNextGame()
	{
		start();
		click(R.id.ButtonPlay);
		click(R.id.OptionsButton);
		assertTrue(checked(R.id.Settings_CheckBox05)); // legal moves shown by default
		click(R.id.BoardArrowRight);
		click(R.id.PieceArrowLeft);
		click(R.id.Settings_CheckBox02); // the status bar shows
		click(R.id.Settings_CheckBox04); // fast animations
		click(R.id.Settings_CheckBox06); // inverted pieces
		// The bit test reads 0 once the status bar is shown, right after box 02 is clicked.
		assertEquals(0, mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		restart();

		click(R.id.ButtonPlay);
		click(R.id.OptionsButton);
		// One click flips each of boxes 02, 04 and 06, and the states read here come from the
		// restarted activity, not from the old views.
		assertFalse(checked(R.id.Settings_CheckBox02));
		assertTrue(checked(R.id.Settings_CheckBox04));
		assertTrue(checked(R.id.Settings_CheckBox06));
		click(R.id.Settings_ExitButton);
		click(R.id.EasyButton);
		click(R.id.NewGameSettings_ContinueButton);

		// marble buttons for the second board; white chosen but the pieces inverted: the human plays player 1
		assertEquals(R.drawable.src_marble, shadowOf(view(R.id.ButtonRoll).getBackground()).getCreatedFromResId());
		assertEquals(BackgammonGridView.PLAYER_HUMAN, board().m_playerType[1]);
		// With fast animations on, 150 ms of idle time is enough for the dice to settle; a slower
		// setting would leave the game not yet interruptible.
		board().makeDiceRollMove(1, 6);
		idle(150);
		assertTrue(board().IsGameInterruptibleNow()); // the fast dice have landed
	}

	@Test
	public void withLegalMovesShownAPickedPieceLightsItsTargets()
	{
		start();
		click(R.id.ButtonPlay);
		click(R.id.MediumButton);
		click(R.id.NewGameSettings_ContinueButton);
		roll(6, 1);
		int[] from = cell(0, 8, 2);
		// The touch lands 2 pixels inside the picked square's corner, so it falls in that square
		// and not on its border.
		android.view.MotionEvent down = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN,
				board().getSquareFromGridPos(from[0], from[1]).posX + 2, board().getSquareFromGridPos(from[0], from[1]).posY + 2, 0);
		board().dispatchTouchEvent(down);
		int[] seven = cell(0, 7, 0);
		int[] two = cell(0, 2, 0);
		int[] three = cell(0, 3, 0);
		// After a roll of 6 and 1, a lit square (overlay id 0 or more) marks a target. From point
		// 8 that is 8 - 1 = 7 and 8 - 6 = 2. Point 3 would need a 5, so it stays dark.
		assertTrue(board().getSquareFromGridPos(seven[0], seven[1]).overlayImageID >= 0);
		assertTrue(board().getSquareFromGridPos(two[0], two[1]).overlayImageID >= 0);
		assertTrue(board().getSquareFromGridPos(three[0], three[1]).overlayImageID < 0);
	}

	@Test
	public void recommendAsksThenSendsAShareIntent()
	{
		start();
		click(R.id.ButtonPlay);
		click(R.id.OptionsButton);
		click(R.id.Settings_RecommendButton);
		assertEquals(mActivity.getString(R.string.recommend_warning), dialogText(R.id.Text));
		clickDialog(R.id.ContinueButton);
		// The chooser carries the real share intent in EXTRA_INTENT, and the test checks that
		// intent's action, type and text.
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(mActivity.getString(R.string.mail_body), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theTestScreenTurnsManualDiceOnForTheNextRolls()
	{
		start();
		click(R.id.ButtonPlay);
		click(R.id.OptionsButton);
		click(R.id.Settings_CheatButton);
		assertFalse(checked(R.id.ManualDice));
		click(R.id.ManualDice);
		click(R.id.Cheating_ExitButton);
		assertTrue(checked(R.id.ManualDice));
		restart();
		click(R.id.ButtonPlay);
		click(R.id.EasyButton);
		click(R.id.NewGameSettings_ContinueButton);
		click(R.id.ButtonRoll);
		// The roll opens a dialog with die buttons instead of rolling, and no roll has been made
		// yet.
		assertNotNull(dialog().findViewById(R.id.Die1_1));
		assertTrue(board().isFirstDiceRoll());
	}

	@Test
	public void helpLeadsToTheRulesAndBack()
	{
		start();
		click(R.id.ButtonPlay);
		click(R.id.HelpButton);
		assertEquals(mActivity.getString(R.string.helpmain1), text(R.id.TextView01));
		click(R.id.Help_RulesButton);
		assertEquals(mActivity.getString(R.string.help2), text(R.id.TextView02));
		// The rules page replaces the main help page, so its button is gone. The first exit goes
		// back to help and the second goes back to the level screen.
		assertNull(view(R.id.Help_RulesButton));
		click(R.id.Help_ExitButton);
		assertNotNull(view(R.id.Help_RulesButton));
		click(R.id.Help_ExitButton);
		assertNotNull(view(R.id.EasyButton));
	}

	/**
	 * Reads the names in slot order 1 to 12, so that two reads can be compared for a change of
	 * order.
	 */
	private List<String> slotNames()
	{
		List<String> names = new ArrayList<String>();
		for (int id : SLOT_TEXTS)
		{
			names.add(text(id));
		}
		return names;
	}

	@Test
	public void moreGamesShowsTwelveShuffledGamesTicksInstalledOnesAndOpensTheirLinks()
	{
		// the paid chess is installed too
		ComponentName chess = new ComponentName("uk.co.zalnovik.chess", "uk.co.zalnovik.chess.Main");
		// A launcher filter on the registered activity makes the package manager report this game
		// as installed.
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(chess);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(chess, launcher);
		start();
		click(R.id.ButtonPlay);
		click(R.id.HardButton);
		List<String> first = slotNames();
		// The names are compared as sets because the slot order is shuffled.
		assertEquals(new HashSet<String>(Arrays.asList("Chess", "Checkers", "Backgammon", "Four in a Line", "Reversi", "Solitaire", "Move it!", "Sticky Blocks", "Sudoku", "Spades", "Hearts", "Gin Rummy")), new HashSet<String>(first));

		for (int i = 0; i < 12; i++)
		{
			String name = text(SLOT_TEXTS[i]);
			// Only this app and the registered game count as installed, so only their ticks should
			// be visible.
			boolean installed = name.equals("Backgammon") || name.equals("Chess");
			assertEquals(name, installed ? View.VISIBLE : View.INVISIBLE, view(SLOT_TICKS[i]).getVisibility());
			// Only two slots are opened. Each click's intent is taken off the queue at once, so
			// the next read gets the next one.
			if (name.equals("Sudoku") || name.equals("Chess"))
			{
				click(SLOT_IMAGES[i]);
				String link = shadowOf(mActivity).getNextStartedActivity().getData().toString();
				assertEquals(name.equals("Chess") ? "market://details?id=uk.co.zalnovik.chess" : "market://details?id=uk.co.zalnovik.sudokufree", link);
			}
		}
		click(R.id.CrossProm_ViewAll);
		assertEquals("market", shadowOf(mActivity).getNextStartedActivity().getData().getScheme());

		// Reopening the screen up to five times keeps a shuffle that happens to give the same
		// order from failing the test.
		boolean reordered = false;
		for (int i = 0; i < 5 && !reordered; i++)
		{
			click(R.id.CrossProm_ExitButton);
			click(R.id.HardButton);
			reordered = !first.equals(slotNames());
		}
		assertTrue(reordered);
		click(R.id.CrossProm_ExitButton);
		assertNotNull(view(R.id.EasyButton));
	}

	@Test
	public void everyFifthRunShowsMoreGamesAfterPlay()
	{
		// With the count set to 4, this start is the one that shows More games after Play. The
		// later start in the same test, with no reset, goes straight to the levels.
		RuntimeEnvironment.getApplication().getSharedPreferences("backgammon-prefs", 0).edit().putInt("runCount", 4).commit();
		start();
		click(R.id.ButtonPlay);
		assertNotNull(view(R.id.CrossProm_ExitButton));
		click(R.id.CrossProm_ExitButton);
		assertNotNull(view(R.id.EasyButton));
		mController.pause().stop().destroy();
		start();
		click(R.id.ButtonPlay);
		assertNotNull(view(R.id.EasyButton));
	}

	@Test
	public void screensChangeAtOnceWithoutTransitionsAndAfterTheLayoutsAnimationWithThem()
	{
		start();
		// performClick with no idle afterwards shows what is on screen while the transition still
		// runs.
		view(R.id.ButtonPlay).performClick();
		assertNotNull(view(R.id.ButtonPlay)); // the title screen animates out first
		idle(1500);
		assertNotNull(view(R.id.EasyButton));
		click(R.id.OptionsButton);
		// Box 03 turns the transitions off, and the exit below then changes screens with no idle.
		click(R.id.Settings_CheckBox03);
		view(R.id.Settings_ExitButton).performClick();
		assertNotNull(view(R.id.EasyButton));
	}

	@Test
	public void backWalksBackThroughTheScreensAndAsksBeforeLeavingAGame()
	{
		start();
		click(R.id.ButtonPlay);
		click(R.id.EasyButton);
		click(R.id.NewGameSettings_ContinueButton);
		// The same key-down event is sent four times. Each press goes back one step: to the
		// leave-game question (No keeps the board, Yes leaves it), then from the levels to the
		// title, and from the title out of the activity.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		mActivity.dispatchKeyEvent(back);
		idle(1500);
		assertEquals(mActivity.getString(R.string.splat_confirm), dialogText(R.id.Text));
		clickDialog(R.id.NoButton);
		assertNotNull(board());
		mActivity.dispatchKeyEvent(back);
		idle(1500);
		clickDialog(R.id.YesButton);
		assertNotNull(view(R.id.EasyButton));
		mActivity.dispatchKeyEvent(back);
		idle(1500);
		assertNotNull(view(R.id.ButtonPlay));
		mActivity.dispatchKeyEvent(back);
		idle(1500);
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void theVolumeKeysSetTheVolume()
	{
		start();
		AudioManager audio = (AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE);
		// Setting 5 first leaves room for two steps up. The asserts compare against the volume
		// read back, not against 5.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(volume + 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void theKeysPickAPieceAndATargetAndMoveIt()
	{
		start();
		click(R.id.ButtonPlay);
		click(R.id.MediumButton);
		click(R.id.NewGameSettings_ContinueButton);
		roll(6, 1);
		// The 1 key gives the board the focus, and the arrow and centre keys then act on it.
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
		assertTrue(board().hasFocus());
		key(KeyEvent.KEYCODE_DPAD_RIGHT); // the first point that can move: 24
		key(KeyEvent.KEYCODE_DPAD_RIGHT); // then 13
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		key(KeyEvent.KEYCODE_DPAD_CENTER); // to the first target: 13 - 6
		idle(1000);
		// Moving one piece 6 points takes the starting 167 pips down to 161, and point 7 then
		// shows one piece.
		assertEquals("161", text(R.id.Pip1));
		assertEquals(1, shown(0, 7));
	}

	private void key(int aCode)
	{
		// A down and then an up is sent, as a real key press sends both.
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, aCode));
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, aCode));
	}
}
