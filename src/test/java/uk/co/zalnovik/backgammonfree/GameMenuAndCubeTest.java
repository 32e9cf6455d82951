/*
 * Checks the doubling cube, the in-game menu, manual dice and saving against a running activity.
 * Most tests resume a saved position given as point and count pairs per side, play it and read the
 * resulting dialog texts, widget visibility and board fields. The cube tests compare the AI's
 * take, drop and double decisions with race pip counts and with positions after book opening
 * plays. The save tests write the game to a stream, restore it into a second board view and
 * compare the bytes, and they also exercise a process restart and a damaged save file.
 */
package uk.co.zalnovik.backgammonfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import uk.co.zalnovik.fireballUI.GridSquareBase;

/**
 * The doubling cube, the in-game menu (hint, resign, view score), manual dice and saving a game in progress.
 */
@RunWith(RobolectricTestRunner.class)
public class GameMenuAndCubeTest extends ActivityTestBase
{
	/**
	 * Player types as resume() takes them: player 0 is the human and player 1 is the AI.
	 */
	private static final int[] HUMAN_AND_AI = {0, 1};
	/**
	 * Five pieces each on the 6, 5 and 4 points: all 15 home, and 30 + 25 + 20 = 75 pips.
	 */
	private static final int[] HOME_RACE = {6, 5, 5, 5, 4, 5};

	/**
	 * Pip counts match the names: 30 + 20 + 10 = 60 here and 15 + 10 + 5 = 30 on the next line,
	 * both against the 75 of HOME_RACE.
	 */
	private static final int[] RACE_60 = {6, 5, 4, 5, 2, 5};
	private static final int[] RACE_30 = {3, 5, 2, 5, 1, 5};
	// the book plays of the opening rolls 21 to 65, as from and to points
	private static final int[][] BOOK_OPENINGS = {{13, 11, 6, 5}, {8, 5, 6, 5}, {24, 23, 13, 9}, {24, 23, 13, 8}, {13, 7, 8, 7}, {24, 21, 13, 11},
			{8, 4, 6, 4}, {13, 8, 13, 11}, {24, 18, 13, 11}, {24, 20, 13, 10}, {8, 3, 6, 3}, {24, 18, 13, 10}, {24, 20, 13, 8}, {8, 2, 6, 2},
			{24, 18, 13, 9}, {24, 13}};

	// the starting position after the player's opening play
	private static int[][] afterOpening(int aPlayer, int[] aPlay)
	{
		// Two on 24, five on 13, three on 8 and five on 6: 15 pieces and 48 + 65 + 24 + 30 = 167
		// pips. The same array serves both sides because each side counts points from its own
		// home.
		int[] start = {24, 2, 13, 5, 8, 3, 6, 5};
		int[][] board = position(start, start);
		for (int i = 0; i < aPlay.length; i += 2)
		{
			// Each from and to pair moves one piece. For example {13, 7, 8, 7} leaves 4 on 13, 2
			// on 8 and 2 on 7, and {24, 13} moves one piece the whole 11 pips. Legality is not
			// checked.
			board[aPlayer][aPlay[i]]--;
			board[aPlayer][aPlay[i + 1]]++;
		}
		return board;
	}

	private void menu(int aItem)
	{
		// Calls the activity's menu handler with a fake item carrying only the id, then idles so
		// the dialog or animation it starts can settle.
		mActivity.onOptionsItemSelected(new RoboMenuItem(aItem));
		idle(1500);
	}

	private void startMatch(int aPlayersButton)
	{
		start();
		click(R.id.ButtonPlay);
		click(aPlayersButton);
		click(R.id.NewGameSettings_ContinueButton);
	}

	// the image on the cube's square: in the middle, or on its owner's side
	private int cubeImageAt(int aColumn)
	{
		// Row 5 carries the cube. The tests find it at column 6 while nobody owns it, at column 1
		// once the AI owns it and at column 12 once the human does, and they treat a non-negative
		// image id as the cube being there.
		GridSquareBase square = board().getSquareFromGridPos(aColumn, 5);
		return square.floaterImageID;
	}

	@Test
	public void theHumanDoublesAndTheAiTakesOrDropsByItsChances() throws Exception
	{
		// an even race: the AI takes and owns the cube
		resume(HUMAN_AND_AI, 30, 0, position(HOME_RACE, HOME_RACE), 5, new int[2], 1, false);
		assertEquals(View.VISIBLE, view(R.id.ButtonDouble).getVisibility());
		assertTrue(cubeImageAt(6) >= 0);
		// The human is on roll at 75 pips against 75, so the AI takes. Afterwards the human still
		// rolls but may not redouble.
		click(R.id.ButtonDouble);
		assertEquals(mActivity.getString(R.string.double_reply_yes), dialogText(R.id.Text));
		clickDialog(R.id.ContinueButton);
		assertFalse(board().isGameOver());
		assertTrue(cubeImageAt(1) >= 0);
		assertEquals(View.VISIBLE, view(R.id.ButtonRoll).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.ButtonDouble).getVisibility());

		// far behind, the AI drops and loses the game at the cube's value
		resume(HUMAN_AND_AI, 30, 0, position(new int[] {1, 15}, HOME_RACE), 5, new int[2], 2, false);
		click(R.id.ButtonDouble);
		assertEquals(mActivity.getString(R.string.double_reply_no), dialogText(R.id.Text));
		clickDialog(R.id.ContinueButton);
		assertTrue(board().isGameOver());
		assertEquals("2", dialogText(R.id.GameScore1));
		assertEquals("2", dialogText(R.id.TotalScore1));

		// the AI takes after its own book opening, and drops the race rule's clear drops
		for (int[] play : BOOK_OPENINGS)
		{
			// The AI, player 1, has just made the book play and the human is on roll at cube 1.
			resume(HUMAN_AND_AI, 30, 0, afterOpening(1, play), 5, new int[2], 1, false);
			click(R.id.ButtonDouble);
			// The play is the assertion message, so a failure names the opening that caused it.
			assertEquals(Arrays.toString(play), mActivity.getString(R.string.double_reply_yes), dialogText(R.id.Text));
		}
		// The human is on roll at 60 or 30 pips against the AI's 75, and each of these is expected
		// to be a drop.
		for (int[] human : new int[][] {RACE_60, RACE_30})
		{
			resume(HUMAN_AND_AI, 30, 0, position(human, HOME_RACE), 5, new int[2], 1, false);
			click(R.id.ButtonDouble);
			assertEquals(mActivity.getString(R.string.double_reply_no), dialogText(R.id.Text));
		}
	}

	@Test
	public void theAiDoublesARaceLeadOrAClosedBoardButNotAfterABookOpening() throws Exception
	{
		for (int[] play : BOOK_OPENINGS)
		{
			// The AI is on roll after the human's book play, and isHumanDoubleResponse() staying
			// false means no double was offered.
			resume(HUMAN_AND_AI, 30, 1, afterOpening(0, play), 5, new int[2], 1, false);
			assertFalse(Arrays.toString(play), board().isHumanDoubleResponse());
		}
		// At an even 75 against 75 the AI holds, but at 60 against the human's 75 it doubles.
		resume(HUMAN_AND_AI, 30, 1, position(HOME_RACE, HOME_RACE), 5, new int[2], 1, false);
		assertFalse(board().isHumanDoubleResponse());
		resume(HUMAN_AND_AI, 30, 1, position(HOME_RACE, RACE_60), 5, new int[2], 1, false);
		assertTrue(board().isHumanDoubleResponse());
		// two of the human's pieces on the bar against a closed board, behind in the race
		resume(HUMAN_AND_AI, 30, 1, position(new int[] {25, 2, 1, 5, 2, 4, 3, 4}, new int[] {1, 2, 2, 2, 3, 2, 4, 2, 5, 2, 6, 3, 20, 2}), 5, new int[2], 1, false);
		// In the position just resumed the human has 50 + 5 + 8 + 12 = 75 pips with two pieces on
		// the bar. The AI has 88 pips with its six home points closed, so it doubles while behind
		// in the race.
		assertTrue(board().isHumanDoubleResponse());
	}

	@Test
	public void theAiDoublesAndTheHumanTakesAfterViewingTheBoardOrDrops() throws Exception
	{
		// The AI has 18 + 15 + 12 = 45 pips and six pieces off, against the human's 75.
		int[][] aiAhead = position(HOME_RACE, new int[] {6, 3, 5, 3, 4, 3, 0, 6});
		resume(HUMAN_AND_AI, 30, 1, aiAhead, 5, new int[2], 1, false);
		assertEquals(mActivity.getString(R.string.double_reply_needed), dialogText(R.id.Text));
		// View hides the double dialog so the board can be seen, and leaves the DoubleAnswer bar
		// showing. MakeDoubleDecision brings the question back.
		clickDialog(R.id.ViewButton);
		assertNull(dialog());
		assertEquals(View.VISIBLE, view(R.id.DoubleAnswer).getVisibility());
		click(R.id.MakeDoubleDecision);
		clickDialog(R.id.YesButton);
		assertEquals(View.INVISIBLE, view(R.id.DoubleAnswer).getVisibility());
		// After the take, the AI rolls and plays on, and the cube moves to the human's side.
		idle(3000);
		assertFalse(board().isGameOver());
		assertTrue(cubeImageAt(12) >= 0);
		assertTrue(board().eng_getCurrentMoveInHistory() > 3);

		resume(HUMAN_AND_AI, 30, 1, aiAhead, 5, new int[2], 1, false);
		// Dropping at cube 1 gives the AI one point.
		clickDialog(R.id.NoButton);
		assertTrue(board().isGameOver());
		assertEquals("1", dialogText(R.id.GameScore2));
	}

	@Test
	public void theCrawfordGameIsPlayedWithoutTheCube() throws Exception
	{
		// a gammon brings the human within a point of the 3-point match
		resume(HUMAN_AND_AI, 30, 0, position(new int[] {1, 1, 0, 14}, new int[] {1, 15}), 3, new int[2], 1, true);
		// The human bears off the last piece while the AI has none off, a gammon worth 2. That
		// leaves the human at 2 in a 3-point match, so the next game is the Crawford game.
		roll(2, 1);
		drag(1, 0);
		assertEquals("2", dialogText(R.id.TotalScore1));
		clickDialog(R.id.ContinueButton);

		roll(6, 1);
		drag(13, 7);
		drag(8, 7);
		// Even after the AI has moved and the turn has come back to the human, the Double button
		// stays hidden.
		idle(4000);
		assertTrue(board().eng_getCurrentMoveInHistory() > 3);
		assertEquals(View.VISIBLE, view(R.id.ButtonRoll).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.ButtonDouble).getVisibility());
	}

	@Test
	public void aHintShowsThePlayThenPutsThePiecesBack()
	{
		startMatch(R.id.EasyButton);
		roll(6, 1);
		BackgammonGridView game = board();
		assertTrue(game.isHumanPieceMove());
		menu(R.id.menuitem7);
		// The hint plays the AI's choice on the board, then after three seconds the pieces go back
		// to 13 and the pip count returns to 167 with the human still to move.
		assertTrue(game.lastMoveWasAHint());
		assertEquals(2, shown(0, 7)); // the AI makes its bar point
		idle(3000);
		assertFalse(game.lastMoveWasAHint());
		assertEquals(0, shown(0, 7));
		assertEquals(5, shown(0, 13));
		assertEquals("167", text(R.id.Pip1));
		assertTrue(game.isHumanPieceMove());
		drag(13, 7);
		assertEquals("161", text(R.id.Pip1));
	}

	/**
	 * The cube is at 2 and the target is 7, so the score asked about is the kind of loss times 2.
	 */
	private String resignText(int[][] aBoard) throws Exception
	{
		resume(HUMAN_AND_AI, 30, 0, aBoard, 7, new int[2], 2, false);
		menu(R.id.menuitem10);
		return dialogText(R.id.Text);
	}

	@Test
	public void resigningLosesASingleGammonOrBackgammonTimesTheCube() throws Exception
	{
		String confirm = string(R.string.resign_round_confirm) + " ";
		// One piece off gives a single loss, all home with none off gives a gammon, and a piece on
		// 22, inside the AI's home, gives a backgammon. Confirming the backgammon gives the AI 3 ×
		// 2 = 6.
		assertEquals(confirm + string(R.string.single), resignText(position(new int[] {0, 1, 6, 14}, HOME_RACE)));
		assertEquals(confirm + string(R.string.gammon), resignText(position(HOME_RACE, HOME_RACE)));
		assertEquals(confirm + string(R.string.backgammon), resignText(position(new int[] {22, 1, 6, 14}, HOME_RACE)));
		clickDialog(R.id.YesButton);
		assertTrue(board().isGameOver());
		assertEquals("6", dialogText(R.id.GameScore2));
	}

	private static String string(int aId)
	{
		return RuntimeEnvironment.getApplication().getString(aId);
	}

	@Test
	public void viewScoreShowsTheGameAndMatchFiguresAndGoesBack()
	{
		startMatch(R.id.EasyButton);
		click(R.id.ButtonRoll);
		while (dialog() != null)
		{
			clickDialog(R.id.ContinueButton);
		}
		menu(R.id.menuitem8);
		assertEquals(mActivity.getString(R.string.stat_title_3), dialogText(R.id.Title));
		assertEquals("0", dialogText(R.id.TotalScore1));
		assertEquals(mActivity.getString(R.string.player), dialogText(R.id.Player1));
		clickDialog(R.id.ContinueButton);
		assertNull(dialog());
		assertFalse(board().isGameOver());
	}

	@Test
	public void withManualDiceEveryRollAsksForTheDice()
	{
		// This preference makes each roll open the manual dice dialog.
		RuntimeEnvironment.getApplication().getSharedPreferences("backgammon-prefs", 0).edit().putBoolean("cheatTest", true).commit();
		startMatch(R.id.EasyButton);
		click(R.id.ButtonRoll);
		assertEquals(mActivity.getString(R.string.choose_starting_dice), dialogText(R.id.Title));
		clickDialog(R.id.Die1_5);
		clickDialog(R.id.Die2_5);
		// Choosing 5 for the second die unchecks the 4 shown beside it.
		assertFalse(((CheckBox)dialog().findViewById(R.id.Die2_4)).isChecked());
		clickDialog(R.id.ContinueButton);
		// Equal dice at the opening do not start the game, so the opening roll is still pending.
		// The first die keeps its 5 and only the second is changed to 3.
		assertTrue(board().isFirstDiceRoll()); // no double at the opening
		clickDialog(R.id.Die2_3);
		clickDialog(R.id.ContinueButton);
		assertTrue(Arrays.equals(new int[] {3, 5, 3}, board().m_animateMoveInfo));
		while (dialog() != null)
		{
			clickDialog(R.id.ContinueButton);
		}
		// The human then plays the 5 and the 3 with one piece: 13 to 8, then 8 to 5.
		drag(13, 8);
		drag(8, 5);

		// the AI's roll asks too
		assertEquals(mActivity.getString(R.string.choose_dice_for) + mActivity.getString(R.string.cpu), dialogText(R.id.Title));
		clickDialog(R.id.Die1_6);
		clickDialog(R.id.Die2_6);
		dialog().findViewById(R.id.ContinueButton).performClick();
		// The AI's 6-6 is counted in its tally of doubles for this game.
		assertTrue(Arrays.equals(new int[] {2, 6, 6}, board().m_animateMoveInfo));
		assertEquals(1, board().m_totalDoublesGame[1]);
	}

	@Test
	public void aGameLeftForAnotherScreenOrClosedComesBackAsItWas() throws Exception
	{
		startMatch(R.id.MediumButton);
		roll(6, 1);
		drag(13, 7);
		menu(R.id.menuitem4);
		assertNotNull(view(R.id.Settings_ExitButton));
		click(R.id.Settings_ExitButton);
		assertEquals("161", text(R.id.Pip1));
		assertEquals(View.VISIBLE, view(R.id.ButtonUndo).getVisibility());

		// Tearing the activity down and starting it again must bring back the game in progress:
		// pip count, board and the human's unfinished turn.
		mController.pause().stop().destroy();
		start();
		click(R.id.ButtonPlay);
		click(R.id.CrossProm_ExitButton); // this second run is one that shows More games first
		assertEquals("161", text(R.id.Pip1));
		assertEquals(4, shown(0, 13));
		drag(8, 7);
		assertEquals("160", text(R.id.Pip1));
		assertEquals(1, board().eng_getCurrentPlayer());
	}

	@Test
	public void aDamagedSaveIsDeletedWithANoticeAndANewMatchStarts() throws Exception
	{
		// Nine bytes replace the save file. On Play the game shows the corrupt-file notice and
		// then a fresh match waiting for its opening roll.
		FileOutputStream out = new FileOutputStream(RuntimeEnvironment.getApplication().getFileStreamPath("backgammon-savegame.save"));
		out.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9});
		out.close();
		start();
		click(R.id.ButtonPlay);
		idle(1000);
		assertEquals(mActivity.getString(R.string.corrupt_file), dialogText(R.id.Text));
		clickDialog(R.id.ContinueButton);
		assertEquals("167", text(R.id.Pip1));
		assertTrue(board().isFirstDiceRoll());
	}

	@Test
	public void aSavedGameRestoresWholeAndShortOrUnknownSavesAreRefused()
	{
		startMatch(R.id.EasyButton);
		roll(6, 1);
		drag(13, 7);
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		// A save restored into a second board view and saved again must give the same bytes.
		assertTrue(board().SaveCurrentGame(saved));
		byte[] bytes = saved.toByteArray();

		BackgammonGridView copy = new BackgammonGridView(mActivity, null);
		assertTrue(copy.RestoreSavedGame(new ByteArrayInputStream(bytes)));
		ByteArrayOutputStream again = new ByteArrayOutputStream();
		copy.SaveCurrentGame(again);
		assertTrue(Arrays.equals(bytes, again.toByteArray()));
		assertTrue(copy.isHumanPieceMove());
		assertEquals(2, copy.eng_getCurrentMoveInHistory());

		// A save short by four bytes is refused, and so is one whose first byte alone is changed.
		assertFalse(copy.RestoreSavedGame(new ByteArrayInputStream(Arrays.copyOf(bytes, bytes.length - 4))));
		bytes[0]++;
		assertFalse(copy.RestoreSavedGame(new ByteArrayInputStream(bytes)));
	}

	private String[] menuItems()
	{
		// Fills a fake menu through onPrepareOptionsMenu and returns the titles in menu order.
		Menu menu = new RoboMenu(mActivity);
		mActivity.onPrepareOptionsMenu(menu);
		String[] titles = new String[menu.size()];
		for (int i = 0; i < menu.size(); i++)
		{
			titles[i] = menu.getItem(i).getTitle().toString();
		}
		return titles;
	}

	@Test
	public void theGameMenuOffersWhatTheMomentAllows()
	{
		startMatch(R.id.EasyButton);
		// before any move: no resign, no hint
		assertEquals(Arrays.asList(mActivity.getString(R.string.view_score), mActivity.getString(R.string.stats_button), mActivity.getString(R.string.settings),
				mActivity.getString(R.string.how_to_play), mActivity.getString(R.string.new_game), mActivity.getString(R.string.save_and_quit), mActivity.getString(R.string.more_games)),
				Arrays.asList(menuItems()));
		roll(6, 1);
		assertTrue(Arrays.asList(menuItems()).contains(mActivity.getString(R.string.hint)));
		assertTrue(Arrays.asList(menuItems()).contains(mActivity.getString(R.string.resign_round)));

		// ButtonMenu toggles the action bar, showing it on the first click and hiding it on the
		// second.
		click(R.id.ButtonMenu);
		assertTrue(mActivity.getActionBar().isShowing());
		click(R.id.ButtonMenu);
		assertFalse(mActivity.getActionBar().isShowing());
	}
}
