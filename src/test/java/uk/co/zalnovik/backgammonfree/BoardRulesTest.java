package uk.co.zalnovik.backgammonfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the games rest on, played on the board as users play them; the dice are set as the
 * manual dice dialog sets them.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardRulesTest extends ActivityTestBase
{
	/**
	 * The Medium button on the main menu starts a game between two humans on one device;
	 * GameFlowTest checks this with isTwoPlayerGame.
	 */
	private void startTwoPlayerGame()
	{
		start();
		click(R.id.ButtonPlay);
		click(R.id.MediumButton);
		click(R.id.NewGameSettings_ContinueButton);
	}

	/**
	 * Both sides get player type 0, the type HUMAN_AND_AI gives its human side.
	 */
	private static final int[] TWO_HUMANS = {0, 0};

	// a saved position, resumed by Play: both humans, the player given to roll
	private void resume(int aPlayer, int[][] aBoard, int aTarget, int aCube) throws Exception
	{
		// The shared resume is called with AI strength 30, a fresh two-slot array and the last
		// flag off; the caller picks who rolls, the board, the target and the cube.
		resume(TWO_HUMANS, 30, aPlayer, aBoard, aTarget, new int[2], aCube, false);
	}

	@Test
	public void theOpeningRollIsOneDieEachAndTheHigherMovesFirst()
	{
		startTwoPlayerGame();
		BackgammonGridView game = board();
		// Equal opening dice decide nothing, so after the animation the game is still at its first
		// roll.
		game.makeDiceRollMove(4, 4);
		idle(1500);
		assertTrue(game.isFirstDiceRoll());

		// The 5 is player 1's die, so black wins the opening; the first slot of m_animateMoveInfo
		// is read before idle lets the animation run.
		game.makeDiceRollMove(3, 5);
		assertEquals(3, game.m_animateMoveInfo[0]);
		idle(1500);
		assertEquals(1, game.eng_getCurrentPlayer());
		assertEquals(mActivity.getString(R.string.player2) + " " + mActivity.getString(R.string.roll_win), dialogText(R.id.Text));
		clickDialog(R.id.ContinueButton);
		assertTrue(game.isHumanPieceMove());
	}

	@Test
	public void aHitPieceGoesToTheBarAndMustEnterFirst()
	{
		startTwoPlayerGame();
		BackgammonGridView game = board();
		roll(6, 2); // white moves first with 6-2
		drag(24, 18);
		drag(13, 11);
		assertEquals(1, game.eng_getCurrentPlayer());

		roll(6, 1);
		drag(8, 7); // black hits the blot on white's 18 (black's 7)
		assertEquals(1, game.m_pieceHits[1]);
		assertEquals(1, shown(0, 25));
		// White's start count of 167, less 6 and 2, is 159; the hit piece goes from 18 back to 25,
		// adding 7, which gives 166.
		assertEquals("166", text(R.id.Pip1));
		drag(13, 7);
		// Black's 13-7 joins the hitter, making the point with 2 pieces.
		assertEquals(2, shown(1, 7));

		roll(6, 1);
		drag(13, 7); // not while a piece is on the bar
		// The 13 point still holds 4: the 5 it started with, less the 13-11 move.
		assertEquals(4, shown(0, 13));
		drag(25, 19); // black's six point is closed
		assertEquals(1, shown(0, 25));
		// Entering with the 1 lands on 24, alongside the piece already there.
		drag(25, 24);
		assertEquals(0, shown(0, 25));
		assertEquals(2, shown(0, 24));
		// Once the bar is empty, the same 13-7 that was refused above is allowed.
		drag(13, 7);
		assertEquals(3, shown(0, 13));
	}

	@Test
	public void withNoLegalMoveTheNoticeShowsAndTheTurnPasses() throws Exception
	{
		// white on the bar against a closed board
		resume(0, position(new int[] {25, 1, 6, 14}, new int[] {1, 2, 2, 2, 3, 2, 4, 2, 5, 2, 6, 2, 13, 3}), 1, 1);
		BackgammonGridView game = board();
		// Black holds its 1 to 6, which are white's 19 to 24, so neither the 5 (to 20) nor the 2
		// (to 23) enters.
		board().makeDiceRollMove(5, 2);
		idle(600);
		assertEquals(View.VISIBLE, view(R.id.NoLegalMoves).getVisibility());
		assertEquals(mActivity.getString(R.string.no_legal_moves_human), text(R.id.NoLegalMoves));
		// The notice shows at 600 ms and is gone by 2100 ms, when the roll passes to black.
		idle(1500);
		assertEquals(View.INVISIBLE, view(R.id.NoLegalMoves).getVisibility());
		assertEquals(1, game.eng_getCurrentPlayer());
		assertEquals(View.VISIBLE, view(R.id.ButtonRoll).getVisibility());
	}

	@Test
	public void bothDiceMustBeUsedWherePossibleElseTheLarger() throws Exception
	{
		// white: 13 and 9 free to move, the rest at home on the ace point; black holds white's 4 and 2
		resume(0, position(new int[] {13, 1, 9, 1, 1, 13}, new int[] {21, 2, 23, 2, 1, 11}), 1, 1);
		// After 13-7 the 5 has no play: 7-2 and 9-4 land on black's points, and nothing bears off
		// while 13 and 9 are out. Playing 9-3 and then 13-8 uses both dice.
		roll(6, 5);
		drag(13, 7); // would leave the 5 unplayable
		assertEquals(1, shown(0, 13));
		drag(9, 3);
		drag(13, 8);
		assertEquals(1, shown(0, 8));
		assertEquals(1, board().eng_getCurrentPlayer());

		// white: only the piece on 13 moves, and 6 and 5 cannot both be played: the 6 must be
		resume(0, position(new int[] {13, 1, 1, 14}, new int[] {22, 2, 23, 2, 1, 11}), 1, 1);
		// 13-8 then 8-2, or 13-7 then 7-2, ends on black's point, so only one die can play and it
		// must be the 6.
		roll(6, 5);
		drag(13, 8);
		assertEquals(1, shown(0, 13));
		drag(13, 7);
		assertEquals(1, shown(0, 7));
		assertEquals(View.VISIBLE, view(R.id.NoLegalMoves).getVisibility());
		assertEquals(mActivity.getString(R.string.no_more_moves), text(R.id.NoLegalMoves));
	}

	@Test
	public void piecesBearOffOnlyWhenAllAreHomeAndALargerDieOnlyFromTheHighestPoint() throws Exception
	{
		resume(0, position(new int[] {7, 1, 3, 1, 0, 13}, new int[] {24, 15}), 1, 1);
		roll(5, 4);
		drag(3, 0); // the piece on 7 is not home yet
		assertEquals(1, shown(0, 3));
		drag(7, 2);
		drag(2, 0); // a piece on 3 is higher
		assertEquals(1, shown(0, 2));
		// With the 4 left, the piece on 3 is now the highest, so it bears off. One piece stays on
		// 2, which leaves a count of 2.
		drag(3, 0);
		assertEquals(0, shown(0, 3));
		assertEquals("2", text(R.id.Pip1));
	}

	/**
	 * A 2-1 roll takes white's last piece off point 1 and ends the game. The target of 7 keeps the
	 * match going past any of the scores below.
	 */
	private String finalScore(int[][] aBoard, int aCube) throws Exception
	{
		resume(0, aBoard, 7, aCube);
		roll(2, 1);
		drag(1, 0);
		assertTrue(board().isGameOver());
		return dialogText(R.id.GameScore1);
	}

	@Test
	public void aGameIsWonSingleGammonOrBackgammonTimesTheCube() throws Exception
	{
		int[] white = {1, 1, 0, 14};
		// Black has borne off one piece: a single game, 1 times cube 2 makes 2.
		assertEquals("2", finalScore(position(white, new int[] {0, 1, 1, 14}), 2));
		// Black has none off: a gammon, 2 times 2 makes 4.
		assertEquals("4", finalScore(position(white, new int[] {1, 15}), 2));
		// Black's piece on its 20 sits in white's home: a backgammon, 3 times 2 makes 6.
		assertEquals("6", finalScore(position(white, new int[] {1, 14, 20, 1}), 2));
		// A black piece on the bar also counts as a backgammon: 3 times cube 1 makes 3.
		assertEquals("3", finalScore(position(white, new int[] {1, 14, 25, 1}), 1));
	}

	@Test
	public void undoTakesBackTheLastMoveOfTheTurn()
	{
		startTwoPlayerGame();
		roll(6, 1);
		drag(13, 7);
		assertEquals(View.VISIBLE, view(R.id.ButtonUndo).getVisibility());
		// 167 less the 6 played is 161.
		assertEquals("161", text(R.id.Pip1));
		click(R.id.ButtonUndo);
		assertEquals("167", text(R.id.Pip1));
		assertEquals(5, shown(0, 13));
		assertEquals(View.INVISIBLE, view(R.id.ButtonUndo).getVisibility());
		drag(13, 7);
		// The 1 played as 8-7 ends the turn, so the roll passes to black.
		drag(8, 7);
		assertEquals(1, board().eng_getCurrentPlayer());
	}

	@Test
	public void theAiAtFullStrengthMakesItsFivePointWithThreeOne()
	{
		start();
		click(R.id.ButtonPlay);
		click(R.id.EasyButton);
		click(R.id.Difficulty5);
		click(R.id.NewGameSettings_ContinueButton);
		// Black plays 8-5 and 6-5: 8 goes from 3 to 2, 6 from 5 to 4, and 5 from 0 to 2.
		roll(1, 3); // black, the AI, wins the opening
		idle(3000);
		assertEquals(2, shown(1, 8));
		assertEquals(4, shown(1, 6));
		assertEquals(2, shown(1, 5));
	}

	/**
	 * These are fields so that the handler's anonymous class can set mOver.
	 */
	private int mWinsOfStronger;
	private boolean mOver;

	@Test
	public void lowerStrengthsPlayWeaker()
	{
		final int[] strengths = new int[2];
		final BackgammonGridView game = new BackgammonGridView(RuntimeEnvironment.getApplication(), null);
		// the activity's part: on each finished move the side on turn plays on
		Handler handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Message 102 ends the wait. Messages 0 and 108 make the side on turn play at its
				// own strength.
				if (msg.what == 102)
				{
					mOver = true;
				}
				else if ((msg.what == 0 || msg.what == 108) && !game.isGameOver())
				{
					game.m_AIStrength = strengths[game.eng_getCurrentPlayer()];
					game.makeAIMove(false);
				}
			}
		};
		game.initView(handler, null, null, null, null, null, null, null, null, null, true, 0, 0, false, false, false);
		for (int g = 0; g < 200; g++)
		{
			// Which side is stronger alternates each game, so an edge of one colour counts for
			// both strengths.
			int strong = g % 2;
			strengths[strong] = 30;
			strengths[1 - strong] = 15;
			mOver = false;
			game.setUpNewMatch(1, -1, 30, false, false);
			while (!mOver)
			{
				// idle(0) runs the queued messages until message 102 arrives.
				idle(0);
			}
			mWinsOfStronger += (game.m_scoreGame[strong] > 0) ? 1 : 0;
		}
		// More than 125 wins of 200 is more than 62.5%.
		assertTrue(mWinsOfStronger > 125);
	}
}
