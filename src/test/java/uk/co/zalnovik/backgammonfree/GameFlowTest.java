/*
 * Drives the app through Robolectric as a user would, from the title screen to the end of a match.
 * Each test starts the activity, clicks views by resource id and reads the board view's public
 * fields and the visible widgets. openMatchSettings() reaches the new-game settings screen, whose
 * choices are checked against the board's player types, strength and target. The two-player test
 * clears any dialog before and after each roll so that it can check who holds the turn.
 */
package uk.co.zalnovik.backgammonfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * From the title screen to the end of a match, as a user plays it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameFlowTest extends ActivityTestBase
{
	/**
	 * Stops on the settings screen of the button given; callers pick options and then press
	 * Continue themselves.
	 */
	private void openMatchSettings(int aPlayersButton)
	{
		start();
		click(R.id.ButtonPlay);
		click(aPlayersButton);
	}

	@Test
	public void theTitleScreenPlaysADemoGameBehindPlay()
	{
		start();
		assertNotNull(view(R.id.ButtonPlay));
		assertNotNull(view(R.id.Intro_CheckBox));
		BackgammonGridView demo = board();
		assertTrue(demo.isDemo());
		// The demo plays by itself, so after five seconds of idling its move history must have
		// grown by more than three moves.
		int moves = demo.eng_getCurrentMoveInHistory();
		idle(5000);
		assertTrue(demo.eng_getCurrentMoveInHistory() > moves + 3);
	}

	@Test
	public void playShowsTheMainMenuAndItsButtonsLeadOn()
	{
		start();
		click(R.id.ButtonPlay);
		assertNotNull(view(R.id.EasyButton));
		assertNotNull(view(R.id.MediumButton));
		// The board view is not in the layout while the main menu shows.
		assertNull(view(R.id.backgammon));
		click(R.id.EasyButton);
		assertNotNull(view(R.id.NewGameSettings_ContinueButton));
		click(R.id.NewGameSettings_ExitButton);
		assertNotNull(view(R.id.EasyButton));
	}

	@Test
	public void theMatchSettingsChosenAreTheMatchPlayed()
	{
		openMatchSettings(R.id.EasyButton);
		click(R.id.PlayAsBlack);
		click(R.id.Difficulty4);
		click(R.id.PlayTo3);
		click(R.id.DoublingDiceOff);
		// With the cube off, the Crawford option is hidden.
		assertFalse(view(R.id.CrawfordOn).isShown());
		click(R.id.NewGameSettings_ContinueButton);

		BackgammonGridView game = board();
		// Playing as black makes player 0 the AI and player 1 the human.
		assertEquals(BackgammonGridView.PLAYER_AI, game.m_playerType[0]);
		assertEquals(BackgammonGridView.PLAYER_HUMAN, game.m_playerType[1]);
		assertEquals(28, game.m_AIStrength);
		assertEquals(5, game.m_targetScore);
		// 167 is the pip count of the standard starting position, so no move has been made yet.
		assertEquals("167", text(R.id.Pip1));
		assertEquals(View.VISIBLE, view(R.id.ButtonRoll).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.ButtonDouble).getVisibility());
	}

	@Test
	public void aMatchAgainstTheAiIsPlayedToItsEnd()
	{
		openMatchSettings(R.id.EasyButton);
		click(R.id.PlayTo1);
		click(R.id.DoublingDiceOff);
		click(R.id.NewGameSettings_ContinueButton);
		BackgammonGridView game = board();

		playToGameOver();
		assertTrue(game.isGameOver());
		assertTrue(game.isMatchOver());
		// Both flags are checked against the totals, so the test holds whichever side reaches the
		// one-point target.
		assertEquals(game.m_matchWinForUser, game.m_scoreTotal[0] >= 1);
		assertEquals(game.m_matchWinForAI, game.m_scoreTotal[1] >= 1);
		assertEquals(String.valueOf(game.m_scoreTotal[0]), dialogText(R.id.TotalScore1));
		assertEquals(String.valueOf(game.m_scoreTotal[1]), dialogText(R.id.TotalScore2));
		assertEquals(mActivity.getString(R.string.stat_title_1), dialogText(R.id.Title));

		// Continuing past the end-of-match dialog leads back to the main menu.
		clickDialog(R.id.ContinueButton);
		assertNotNull(view(R.id.EasyButton));
	}

	@Test
	public void twoPlayersTakeTurnsOnOneDevice()
	{
		openMatchSettings(R.id.MediumButton);
		click(R.id.NewGameSettings_ContinueButton);
		BackgammonGridView game = board();
		assertTrue(game.isTwoPlayerGame());
		assertEquals(mActivity.getString(R.string.player1), text(R.id.Name1));
		assertEquals(mActivity.getString(R.string.player2), text(R.id.Name2));

		for (int turn = 0; turn < 6; turn++)
		{
			int player = game.eng_getCurrentPlayer();
			// A dialog, such as the opening-roll notice, stands in front of the board, so it is
			// dismissed before the Roll button is looked for.
			while (dialog() != null)
			{
				clickDialog(R.id.ContinueButton);
			}
			if (view(R.id.ButtonRoll).getVisibility() == View.VISIBLE)
			{
				click(R.id.ButtonRoll);
				while (dialog() != null)
				{
					clickDialog(R.id.ContinueButton);
				}
				// The opening roll can settle who moves first, so the player is read again after
				// rolling.
				player = game.eng_getCurrentPlayer();
			}
			while (game.isHumanPieceMove() && game.eng_getCurrentPlayer() == player)
			{
				playAnyMove();
			}
			// Between two humans the turn always goes to the other player, never to an AI.
			assertNotEquals(player, game.eng_getCurrentPlayer());
			assertFalse(game.isAIMove());
		}
	}
}
