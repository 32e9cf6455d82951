/*
 * Plays backgammon matches on a 14 by 11 grid of squares. The position lives in m_board as piece
 * counts for each player and point, and the rule checks, the AI search and the drawing all read
 * that one array. A game moves through stages: the opening roll, then roll or double, the answer
 * to a double, the move, and game over. makeDiceRollMove sets the dice and the most dice the turn
 * can use. Piece moves from a drag, the D-pad or the AI are queued in m_pendingMoves and applied
 * by completePieceMove only when their animation ends. Hints run the AI on the real board and then
 * restore a saved copy.
 */
package uk.co.zalnovik.backgammonfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;

/**************************************************************
 * The backgammon board: the position, the rules, the AI, the
 * doubling cube and the match, drawn on a GridBaseView3 grid.
 *
 * Each player counts the points from his own side: 1..24 on
 * the board (24 the farthest from home), 25 the bar and 0 the
 * pieces borne off. Player 0 plays white, player 1 black.
 **************************************************************/
public class BackgammonGridView extends GridBaseView3
{
	/**
	 * Values of m_playerType, which is indexed by player number, 0 for white and 1 for black.
	 */
	public static final int PLAYER_HUMAN = 0;
	public static final int PLAYER_AI = 1;

	// stages of a game
	private static final int STAGE_FIRST_ROLL = 0;
	private static final int STAGE_ROLL = 1;
	/**
	 * While a double is being answered, m_currentPlayer stays the doubler and the opponent
	 * decides, as decidingPlayer shows.
	 */
	private static final int STAGE_DOUBLE_RESPONSE = 2;
	private static final int STAGE_MOVE = 3;
	private static final int STAGE_GAME_OVER = 4;

	// kinds of move kept in the history (also m_animateMoveInfo[0])
	private static final int MOVE_PIECE = 1;
	private static final int MOVE_DICE = 2;
	/**
	 * In a MOVE_FIRST_DICE history entry, the player is the winner of the opening roll and a, b
	 * are the dice of player 0 and player 1, as assessTotalDice reads them.
	 */
	public static final int MOVE_FIRST_DICE = 3;
	private static final int MOVE_DOUBLE = 4;
	private static final int MOVE_TAKE = 5;
	private static final int MOVE_DROP = 6;
	private static final int MOVE_RESIGN = 7;

	// messages for the activity
	public static final int MESSAGE_GAME_OVER = 102;
	public static final int MESSAGE_AI_TAKES = 104;
	public static final int MESSAGE_AI_DROPS = 105;
	public static final int MESSAGE_PIECE_LANDS = 106;
	public static final int MESSAGE_DICE_ROLLED = 107;
	public static final int MESSAGE_REFRESH_AND_GO_ON = 108;
	public static final int MESSAGE_ASK_FOR_DICE = 109;

	/**
	 * Indexes into a player's row of m_board; points 1..24 lie between them.
	 */
	private static final int POINT_OFF = 0;
	private static final int POINT_BAR = 25;
	/**
	 * A player with all PIECES in m_board[p][POINT_OFF] has won, as completePieceMove checks.
	 */
	private static final int PIECES = 15;

	// the grid: 12 point columns, the bar and the tray; 5 slots top and bottom, the middle row for dice and cube
	private static final int GRID_COLUMNS = 14;
	/**
	 * Rows 0..4 hold the top slots, rows 6..10 the bottom slots and row 5 the dice and cube.
	 * Columns 0..5 and 7..12 are point columns, 6 is the bar and 13 the tray.
	 */
	private static final int GRID_ROWS = 11;
	private static final int COLUMN_BAR = 6;
	private static final int COLUMN_OFF = 13;
	private static final int ROW_MIDDLE = 5;
	private static final int SLOTS = 5;
	/**
	 * Both dice sit in ROW_MIDDLE in these columns, and the roll button rectangle covers the same
	 * two squares.
	 */
	private static final int[] DICE_COLUMNS = {9, 10};
	/**
	 * Indexed by m_cubeOwner, with index 2 used while nobody owns the cube (owner -1).
	 */
	private static final int[] CUBE_COLUMNS = {12, 1, 6}; // owner 0, owner 1, centred

	/**
	 * The first two ints of a saved stream; RestoreSavedGame rejects a stream whose first two ints
	 * differ from these.
	 */
	private static final int SAVE_MAGIC = 0x42474D53;
	private static final int SAVE_VERSION = 1;

	/**
	 * Indexed by face value minus one.
	 */
	private static final int[] diceImages = {R.drawable.dice_01, R.drawable.dice_02, R.drawable.dice_03, R.drawable.dice_04, R.drawable.dice_05, R.drawable.dice_06};
	/**
	 * drawBoard indexes this by the power of two of the cube value, so a cube of 1 uses entry 0
	 * and 64 uses entry 6.
	 */
	private static final int[] cubeImages = {R.drawable.doubling_07, R.drawable.doubling_02, R.drawable.doubling_03, R.drawable.doubling_04, R.drawable.doubling_05, R.drawable.doubling_06, R.drawable.doubling_07};
	private static final int[] boardImages = {R.drawable.board, R.drawable.board_02};
	/**
	 * First index is mPieceSelection. pieceImage uses entry 0 for a lone piece and entry count - 4
	 * for the top of a stack of six or more, so seven pieces give entry 3.
	 */
	private static final int[][] pieceImagesW = {{R.drawable.piece_w, R.drawable.piece_w_5, R.drawable.piece_w_6, R.drawable.piece_w_7, R.drawable.piece_w_8, R.drawable.piece_w_9, R.drawable.piece_w_10, R.drawable.piece_w_11, R.drawable.piece_w_12, R.drawable.piece_w_13, R.drawable.piece_w_14, R.drawable.piece_w_15},
		{R.drawable.piece_w_02, R.drawable.piece_w_5_02, R.drawable.piece_w_6_02, R.drawable.piece_w_7_02, R.drawable.piece_w_8_02, R.drawable.piece_w_9_02, R.drawable.piece_w_10_02, R.drawable.piece_w_11_02, R.drawable.piece_w_12_02, R.drawable.piece_w_13_02, R.drawable.piece_w_14_02, R.drawable.piece_w_15_02}};
	private static final int[][] pieceImagesB = {{R.drawable.piece_b, R.drawable.piece_b_5, R.drawable.piece_b_6, R.drawable.piece_b_7, R.drawable.piece_b_8, R.drawable.piece_b_9, R.drawable.piece_b_10, R.drawable.piece_b_11, R.drawable.piece_b_12, R.drawable.piece_b_13, R.drawable.piece_b_14, R.drawable.piece_b_15},
		{R.drawable.piece_b_02, R.drawable.piece_b_5_02, R.drawable.piece_b_6_02, R.drawable.piece_b_7_02, R.drawable.piece_b_8_02, R.drawable.piece_b_9_02, R.drawable.piece_b_10_02, R.drawable.piece_b_11_02, R.drawable.piece_b_12_02, R.drawable.piece_b_13_02, R.drawable.piece_b_14_02, R.drawable.piece_b_15_02}};
	/**
	 * One image per tray slot holding 1, 2 or 3 borne-off pieces, indexed by that number minus
	 * one.
	 */
	private static final int[][] offImagesW = {{R.drawable.piece_w_off_1, R.drawable.piece_w_off_2, R.drawable.piece_w_off_3}, {R.drawable.piece_w_off_1_02, R.drawable.piece_w_off_2_02, R.drawable.piece_w_off_3_02}};
	private static final int[][] offImagesB = {{R.drawable.piece_b_off_1, R.drawable.piece_b_off_2, R.drawable.piece_b_off_3}, {R.drawable.piece_b_off_1_02, R.drawable.piece_b_off_2_02, R.drawable.piece_b_off_3_02}};

	// what the activity reads
	public int[] m_playerType = {PLAYER_HUMAN, PLAYER_AI};
	/**
	 * Below 30, bestPlay adds random noise to each play's score; the lower the value, the wider
	 * the noise.
	 */
	public int m_AIStrength = 30;
	public int m_targetScore = 1;
	/**
	 * m_scoreTotal is the match score; m_scoreGame holds only the points of the game just ended,
	 * which endGame sets.
	 */
	public int[] m_scoreTotal = new int[2];
	public int[] m_scoreGame = new int[2];
	/**
	 * m_totalDiceGame is filled only by assessTotalDice. The other per-game tallies are updated as
	 * the moves happen.
	 */
	public int[] m_totalDiceGame = new int[2];
	public int[] m_totalDoublesGame = new int[2];
	public int[] m_pieceHits = new int[2];
	public boolean m_gameWinForUser = false;
	public boolean m_gameWinForAI = false;
	public boolean m_matchWinForUser = false;
	public boolean m_matchWinForAI = false;
	/**
	 * [0] is a MOVE_ type. For a roll, [1] and [2] are the two dice; for a piece move, they are
	 * the from and to points.
	 */
	public int[] m_animateMoveInfo = new int[3];

	// the match
	private boolean m_doublingCube = false;
	/**
	 * m_crawfordGame marks the current game as one without doubling. m_crawfordDone makes sure
	 * that happens at most once per match.
	 */
	private boolean m_crawfordRule = false;
	private boolean m_crawfordGame = false;
	private boolean m_crawfordDone = false;

	// the game
	private int[][] m_board = new int[2][26];
	/**
	 * Who owns the dice. setUpNewGame and the opening roll set it, and endTurn flips it.
	 */
	private int m_currentPlayer = 0;
	private int m_stage = STAGE_FIRST_ROLL;
	/**
	 * The cube's value runs 1, 2, 4, ... 64. The owner is -1 while centred, else the player who
	 * may redouble.
	 */
	private int m_cubeValue = 1;
	private int m_cubeOwner = -1;
	private int[] m_dice = new int[2];
	/**
	 * The first m_movesLeftCount entries are the dice not yet played this turn; the other entries
	 * are leftovers.
	 */
	private int[] m_movesLeft = new int[4];
	private int m_movesLeftCount = 0;
	/**
	 * The most dice the roll allows to be used. A turn ends once m_turnMoveCount reaches it.
	 */
	private int m_turnMaxMoves = 0;
	/**
	 * One entry per piece moved this turn, in order, so rewindSingleMove can take back the last
	 * one and restore a hit blot.
	 */
	private int[][] m_turnMoves = new int[4][3]; // from, die, hit
	private int m_turnMoveCount = 0;
	/**
	 * The player whose turn ended with dice unused, or -1. addHistory clears it when the next move
	 * is recorded.
	 */
	private int m_blockedPlayer = -1;
	/**
	 * The game's record, one four-int entry per roll, piece move or cube action. Piece entries
	 * keep the from and to points.
	 */
	private ArrayList<int[]> m_history = new ArrayList<int[]>(); // type, player, a, b

	// moves waiting to be animated (from, die), hint and input state
	private ArrayList<int[]> m_pendingMoves = new ArrayList<int[]>();
	/**
	 * Set while the dice roll in, so the next gameSpecificMakeMove ends the roll rather than
	 * applying a piece move.
	 */
	private boolean m_animatingDice = false;
	/**
	 * m_hintShowing covers the whole hint. m_hintFading is its last phase, where the moved pieces
	 * blink before resetAfterHint.
	 */
	private boolean m_hintShowing = false;
	private boolean m_hintFading = false;
	/**
	 * Copies of the board and unused dice taken before a hint moves pieces, restored by
	 * resetAfterHint.
	 */
	private int[][] m_hintBoard = new int[2][26];
	private int[] m_hintMovesLeft = new int[4];
	private int m_hintMovesLeftCount = 0;
	/**
	 * The point of the piece being dragged, or -1 when no drag was accepted.
	 */
	private int m_dragFrom = -1;
	/**
	 * m_dpadFrom is a point picked with the keys. m_dpadTo is an index into
	 * legalTargets(m_dpadFrom), not a point.
	 */
	private int m_dpadFrom = -1;
	private int m_dpadTo = -1;
	private boolean m_boardLocked = false;
	private Random m_random = new Random();

	// options and widgets from initView
	private TextView mPip1;
	private TextView mPip2;
	private LinearLayout mPipLayout1;
	private LinearLayout mPipLayout2;
	private LinearLayout mDoubleAnswer;
	private Button mButtonRoll;
	private Button mButtonDouble;
	private Button mButtonUndo;
	private TextView mNoLegalMoves;
	private boolean mFastAnimations = false;
	private int mBoardSelection = 0;
	private int mPieceSelection = 0;
	private boolean mShowLegalMoves = false;
	private boolean mInvertPieces = false;
	/**
	 * When set, the AI asks the activity for its dice (MESSAGE_ASK_FOR_DICE) instead of rolling
	 * them.
	 */
	private boolean mCheatTestOn = false;

	public BackgammonGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Must be called before play. It keeps the activity's widgets and options and builds a grid
	 * with one square for every row and column.
	 */
	public void initView(Handler aActivityHandler, TextView aPip1, TextView aPip2, LinearLayout aPipLayout1, LinearLayout aPipLayout2, LinearLayout aDoubleAnswer, Button aButtonRoll, Button aButtonDouble, Button aButtonUndo, TextView aNoLegalMoves, boolean aFastAnimations, int aBoardSelection, int aPieceSelection, boolean aShowLegalMoves, boolean aInvertPieces, boolean aCheatTestOn)
	{
		InitGridBaseView(aActivityHandler);
		mPip1 = aPip1;
		mPip2 = aPip2;
		mPipLayout1 = aPipLayout1;
		mPipLayout2 = aPipLayout2;
		mDoubleAnswer = aDoubleAnswer;
		mButtonRoll = aButtonRoll;
		mButtonDouble = aButtonDouble;
		mButtonUndo = aButtonUndo;
		mNoLegalMoves = aNoLegalMoves;
		mFastAnimations = aFastAnimations;
		mBoardSelection = aBoardSelection;
		mPieceSelection = aPieceSelection;
		mShowLegalMoves = aShowLegalMoves;
		mInvertPieces = aInvertPieces;
		mCheatTestOn = aCheatTestOn;

		// Square ids run row by row, so row 2, column 3 gets id 2 * 14 + 3 = 31. The ids are read
		// back through getSquare and square.id.
		short[][] ids = new short[GRID_ROWS][GRID_COLUMNS];
		short[][] estates = new short[GRID_ROWS][GRID_COLUMNS];
		for (int row = 0; row < GRID_ROWS; row++)
		{
			for (int col = 0; col < GRID_COLUMNS; col++)
			{
				ids[row][col] = (short)(row * GRID_COLUMNS + col);
				estates[row][col] = 10;
			}
		}
		defineGrid(ids, estates, estates);
		mViewInitialised = true;
		// If the view already has a size, apply it now rather than waiting for the next size
		// change.
		if (getWidth() > 0 && getHeight() > 0)
		{
			onSizeChanged(getWidth(), getHeight(), 0, 0);
		}
	}

	/**
	 * @brief Starts a match
	 * @param aPlayAs 0: the human plays white, 1: black, 2: two humans, -1: the demo (both AI)
	 */
	public void setUpNewMatch(int aTargetScore, int aPlayAs, int aAIStrength, boolean aDoublingCube, boolean aCrawford)
	{
		m_targetScore = aTargetScore;
		m_AIStrength = aAIStrength;
		m_doublingCube = aDoublingCube;
		m_crawfordRule = aCrawford;
		m_crawfordDone = false;
		// aPlayAs 0 makes white human and black AI, 1 the reverse, 2 two humans, and any other
		// value such as -1 two AI players.
		m_playerType[0] = (aPlayAs == 0 || aPlayAs == 2) ? PLAYER_HUMAN : PLAYER_AI;
		m_playerType[1] = (aPlayAs == 1 || aPlayAs == 2) ? PLAYER_HUMAN : PLAYER_AI;
		m_scoreTotal[0] = m_scoreTotal[1] = 0;
		m_matchWinForUser = m_matchWinForAI = false;
		setUpNewGame(-1);
		sendActivityMessage(MESSAGE_REFRESH_AND_GO_ON);
	}

	/**
	 * @brief Starts the next game of the match
	 * @param aGame -1 for the next game
	 */
	public void setUpNewGame(int aGame)
	{
		// A fresh array each game, with the standard start mirrored for both sides: 2 + 5 + 3 + 5
		// = 15 pieces on points 24, 13, 8 and 6.
		m_board = new int[2][26];
		for (int p = 0; p < 2; p++)
		{
			m_board[p][24] = 2;
			m_board[p][13] = 5;
			m_board[p][8] = 3;
			m_board[p][6] = 5;
			m_scoreGame[p] = 0;
			m_totalDiceGame[p] = 0;
			m_totalDoublesGame[p] = 0;
			m_pieceHits[p] = 0;
		}
		m_gameWinForUser = m_gameWinForAI = false;
		m_crawfordGame = false;
		// The Crawford game is the first game after either side reaches one point short of the
		// target. m_crawfordDone keeps later games of the match from repeating it.
		if (m_crawfordRule && !m_crawfordDone && (m_scoreTotal[0] == m_targetScore - 1 || m_scoreTotal[1] == m_targetScore - 1))
		{
			m_crawfordGame = true;
			m_crawfordDone = true;
		}
		m_cubeValue = 1;
		m_cubeOwner = -1;
		m_dice[0] = m_dice[1] = 0;
		m_movesLeftCount = 0;
		m_turnMoveCount = 0;
		m_turnMaxMoves = 0;
		m_blockedPlayer = -1;
		m_history.clear();
		m_pendingMoves.clear();
		m_hintShowing = false;
		m_stage = STAGE_FIRST_ROLL;
		// the human rolls the opening roll where there is one
		m_currentPlayer = (m_playerType[0] == PLAYER_AI && m_playerType[1] == PLAYER_HUMAN) ? 1 : 0;
		// Clears any key selection left over from the last game before the board is drawn.
		resetDpadSelection();
		refreshBoardState(false);
	}

	/*
	 * ---------------- queries ----------------
	 */

	public boolean isGameOver()
	{
		return m_stage == STAGE_GAME_OVER;
	}

	public boolean isMatchOver()
	{
		return m_scoreTotal[0] >= m_targetScore || m_scoreTotal[1] >= m_targetScore;
	}

	public boolean isDemo()
	{
		return m_playerType[0] == PLAYER_AI && m_playerType[1] == PLAYER_AI;
	}

	public boolean isTwoPlayerGame()
	{
		return m_playerType[0] == PLAYER_HUMAN && m_playerType[1] == PLAYER_HUMAN;
	}

	// the player who decides now: the one asked to answer a double, else the player on turn
	private int decidingPlayer()
	{
		return (m_stage == STAGE_DOUBLE_RESPONSE) ? 1 - m_currentPlayer : m_currentPlayer;
	}

	public boolean isAIMove()
	{
		// Uses decidingPlayer, so during a double it asks whether the answering side is the AI,
		// not the doubler.
		return !isGameOver() && m_playerType[decidingPlayer()] == PLAYER_AI;
	}

	public boolean isHumanPieceMove()
	{
		return m_stage == STAGE_MOVE && m_playerType[m_currentPlayer] == PLAYER_HUMAN;
	}

	public boolean isHumanDoubleResponse()
	{
		return m_stage == STAGE_DOUBLE_RESPONSE && m_playerType[1 - m_currentPlayer] == PLAYER_HUMAN;
	}

	public boolean isFirstDiceRoll()
	{
		return m_stage == STAGE_FIRST_ROLL;
	}

	private int lastMoveType()
	{
		// Returns 0 while a hint shows, so lastMoveWasDiceRoll and lastMoveWasFirstDiceRoll stay
		// false during a hint.
		if (m_hintShowing || m_history.isEmpty())
		{
			return 0;
		}
		return m_history.get(m_history.size() - 1)[0];
	}

	public boolean lastMoveWasDiceRoll()
	{
		return lastMoveType() == MOVE_DICE || lastMoveType() == MOVE_FIRST_DICE;
	}

	public boolean lastMoveWasFirstDiceRoll()
	{
		return lastMoveType() == MOVE_FIRST_DICE;
	}

	public boolean lastMoveWasAHint()
	{
		return m_hintShowing;
	}

	public boolean isHumanUnableToMakeAnyMoreMoves()
	{
		// True only between a turn ending with dice unused and the next history entry, which
		// resets m_blockedPlayer.
		return m_blockedPlayer >= 0 && m_playerType[m_blockedPlayer] == PLAYER_HUMAN;
	}

	public boolean isAiUnableToMakeAnyMoreMoves()
	{
		return m_blockedPlayer >= 0 && m_playerType[m_blockedPlayer] == PLAYER_AI;
	}

	public int eng_getCurrentPlayer()
	{
		return m_currentPlayer;
	}

	public int eng_getCurrentMoveInHistory()
	{
		return m_history.size();
	}

	public boolean IsGameInterruptibleNow()
	{
		return viewAccessMode != MODE_ANIMATING;
	}

	public boolean IsGameSavableNow()
	{
		// A save is refused once the match is over, during an animation, or while a hint has moved
		// pieces on the real board.
		return !isMatchOver() && IsGameInterruptibleNow() && !m_hintShowing;
	}

	public boolean isBoardLocked()
	{
		return m_boardLocked;
	}

	public void lockBoard()
	{
		m_boardLocked = true;
	}

	public void unlockBoard()
	{
		m_boardLocked = false;
	}

	/**
	 * @brief 1 single, 2 gammon, 3 backgammon: what the player deciding now loses by resigning
	 */
	public int getResignCost()
	{
		// The loss type comes from the deciding player's pieces, so after a double it is the cost
		// for the side answering.
		return lossType(m_board, decidingPlayer());
	}

	/**
	 * A loser who has borne off any piece loses 1. Otherwise a piece on the bar or on points
	 * 19..24, the winner's home board seen from the loser, makes it 3, and anything else 2.
	 * Example: no piece off and one piece on point 20 gives 3.
	 */
	private static int lossType(int[][] aBoard, int aLoser)
	{
		if (aBoard[aLoser][POINT_OFF] > 0)
		{
			return 1;
		}
		for (int i = 19; i <= POINT_BAR; i++)
		{
			if (aBoard[aLoser][i] > 0)
			{
				return 3; // still on the bar or in the winner's home board
			}
		}
		return 2;
	}

	// brings m_totalDiceGame up to date from the dice rolled in this game
	public void assessTotalDice()
	{
		// Recomputes from the history each time, so calling it twice does not double the totals.
		m_totalDiceGame[0] = m_totalDiceGame[1] = 0;
		for (int[] move : m_history)
		{
			if (move[0] == MOVE_FIRST_DICE)
			{
				// The opening roll gives one die to each player, so a 5-3 opening adds 5 to player
				// 0 and 3 to player 1.
				m_totalDiceGame[0] += move[2];
				m_totalDiceGame[1] += move[3];
			}
			else if (move[0] == MOVE_DICE)
			{
				// Doubles are played four times, so 4-4 adds 16 and 6-2 adds 8.
				m_totalDiceGame[move[1]] += (move[2] == move[3]) ? 4 * move[2] : move[2] + move[3];
			}
		}
	}

	/*
	 * ---------------- the rules ----------------
	 */

	private static int pipCount(int[][] aBoard, int aPlayer)
	{
		// The bar counts as 25 and borne-off pieces as 0. The starting position gives 2*24 + 5*13
		// + 3*8 + 5*6 = 167.
		int pips = 0;
		for (int i = 1; i <= POINT_BAR; i++)
		{
			pips += i * aBoard[aPlayer][i];
		}
		return pips;
	}

	/**
	 * Checks one piece moving aDie pips from aFrom for aPlayer against the board alone. It ignores
	 * what the rest of the turn needs; isLegalMove adds that.
	 */
	private static boolean canMove(int[][] aBoard, int aPlayer, int aFrom, int aDie)
	{
		if (aBoard[aPlayer][aFrom] == 0 || aFrom == POINT_OFF)
		{
			return false;
		}
		if (aBoard[aPlayer][POINT_BAR] > 0 && aFrom != POINT_BAR)
		{
			return false; // the bar comes first
		}
		// The opponent counts the same point from the other side. Player 0 moving 13 to 8 lands on
		// the opponent's point 17, which may hold at most one opposing piece.
		int to = aFrom - aDie;
		if (to > 0)
		{
			return aBoard[1 - aPlayer][25 - to] <= 1;
		}
		// Reached when the move ends at or past 0, which is a bear-off. Every piece must be on
		// points 1..6 first.
		for (int i = 7; i <= POINT_BAR; i++)
		{
			if (aBoard[aPlayer][i] > 0)
			{
				return false; // bearing off only with all pieces home
			}
		}
		// An overshoot, such as a 5 from point 3, is allowed only when points 4..6 are empty.
		if (to < 0)
		{
			// a larger die bears off only from the highest point
			for (int i = aFrom + 1; i <= 6; i++)
			{
				if (aBoard[aPlayer][i] > 0)
				{
					return false;
				}
			}
		}
		return true;
	}

	// moves the piece; true when it hits
	private static boolean applyMove(int[][] aBoard, int aPlayer, int aFrom, int aDie)
	{
		// Expects a move canMove accepts. An overshoot is clamped to POINT_OFF, and a lone
		// opposing piece at the landing point goes to the opponent's bar.
		int to = Math.max(aFrom - aDie, POINT_OFF);
		boolean hit = false;
		aBoard[aPlayer][aFrom]--;
		if (to > 0 && aBoard[1 - aPlayer][25 - to] == 1)
		{
			aBoard[1 - aPlayer][25 - to] = 0;
			aBoard[1 - aPlayer][POINT_BAR]++;
			hit = true;
		}
		aBoard[aPlayer][to]++;
		return hit;
	}

	private static int[][] copyBoard(int[][] aBoard)
	{
		return new int[][] {aBoard[0].clone(), aBoard[1].clone()};
	}

	/**
	 * Keeps the remaining dice in order in a new four-slot array. Only the first aCount - 1
	 * entries are meaningful.
	 */
	private static int[] withoutDie(int[] aDice, int aCount, int aIndex)
	{
		int[] left = new int[4];
		for (int i = 0, j = 0; i < aCount; i++)
		{
			if (i != aIndex)
			{
				left[j++] = aDice[i];
			}
		}
		return left;
	}

	// the most dice the player can still use
	private static int maxMoves(int[][] aBoard, int aPlayer, int[] aDice, int aCount)
	{
		// A depth-first search over every die and source point that returns the longest run of
		// usable dice. It stops early once all aCount dice are shown usable.
		int best = 0;
		for (int d = 0; d < aCount && best < aCount; d++)
		{
			// Skips a die equal to the one before it, since it would explore the same moves again;
			// for doubles only the first die is tried at each level.
			if (d > 0 && aDice[d] == aDice[d - 1])
			{
				continue;
			}
			for (int from = POINT_BAR; from > POINT_OFF && best < aCount; from--)
			{
				if (canMove(aBoard, aPlayer, from, aDice[d]))
				{
					int[][] next = copyBoard(aBoard);
					applyMove(next, aPlayer, from, aDice[d]);
					best = Math.max(best, 1 + maxMoves(next, aPlayer, withoutDie(aDice, aCount, d), aCount - 1));
				}
			}
		}
		return best;
	}

	// a single move of the player on turn that keeps to the rules for the rest of his turn
	private boolean isLegalMove(int aFrom, int aDie)
	{
		// Finds a remaining die with the asked value. Which equal die is chosen does not matter,
		// since withoutDie leaves the same multiset.
		int index = -1;
		for (int i = 0; i < m_movesLeftCount; i++)
		{
			if (m_movesLeft[i] == aDie)
			{
				index = i;
			}
		}
		if (index < 0 || !canMove(m_board, m_currentPlayer, aFrom, aDie))
		{
			return false;
		}
		// When only one die of a non-double roll can be played, the larger one must be played if
		// any piece can play it. Example: with 6-2 and one usable die, a 2 is refused whenever
		// some 6 is legal.
		if (m_turnMaxMoves == 1 && m_dice[0] != m_dice[1] && aDie != Math.max(m_dice[0], m_dice[1]))
		{
			// only one die can be used: the larger one where it can be
			for (int from = POINT_BAR; from > POINT_OFF; from--)
			{
				if (canMove(m_board, m_currentPlayer, from, Math.max(m_dice[0], m_dice[1])))
				{
					return false;
				}
			}
		}
		// The move must leave a way to use every die the turn still owes. With 6-2 and
		// m_turnMaxMoves 2, a 6 that leaves no legal 2 is rejected.
		int[][] next = copyBoard(m_board);
		applyMove(next, m_currentPlayer, aFrom, aDie);
		return 1 + maxMoves(next, m_currentPlayer, withoutDie(m_movesLeft, m_movesLeftCount, index), m_movesLeftCount - 1) == m_turnMaxMoves - m_turnMoveCount;
	}

	// the die that takes a piece from one point to the other, or 0
	private int dieForMove(int aFrom, int aTo)
	{
		// Several dice can take a piece to the same place when bearing off. From point 2 with 3
		// and 5 left, both go off and the smaller die, 3, is returned.
		int best = 0;
		for (int i = 0; i < m_movesLeftCount; i++)
		{
			int die = m_movesLeft[i];
			if (Math.max(aFrom - die, POINT_OFF) == aTo && isLegalMove(aFrom, die) && (best == 0 || die < best))
			{
				best = die;
			}
		}
		return best;
	}

	/**
	 * One entry per distinct landing point, so the two dice of a double map to the same target
	 * only once.
	 */
	private ArrayList<Integer> legalTargets(int aFrom)
	{
		ArrayList<Integer> targets = new ArrayList<Integer>();
		for (int i = 0; i < m_movesLeftCount; i++)
		{
			int to = Math.max(aFrom - m_movesLeft[i], POINT_OFF);
			if (!targets.contains(to) && dieForMove(aFrom, to) > 0)
			{
				targets.add(to);
			}
		}
		return targets;
	}

	private ArrayList<Integer> legalSources()
	{
		// Ordered from the bar down to point 1, which sets the order the D-pad cycles through.
		ArrayList<Integer> sources = new ArrayList<Integer>();
		for (int from = POINT_BAR; from > POINT_OFF; from--)
		{
			if (!legalTargets(from).isEmpty())
			{
				sources.add(from);
			}
		}
		return sources;
	}

	private void addHistory(int aType, int aPlayer, int aA, int aB)
	{
		// Any new entry ends the blocked state, which the isHuman/isAiUnableToMakeAnyMoreMoves
		// queries read.
		m_history.add(new int[] {aType, aPlayer, aA, aB});
		m_blockedPlayer = -1;
	}

	private boolean canDouble(int aPlayer)
	{
		// Only the player on turn, before rolling, outside a Crawford game, with the cube centred
		// or his own, and below 64.
		return m_doublingCube && !m_crawfordGame && m_stage == STAGE_ROLL && m_currentPlayer == aPlayer
				&& (m_cubeOwner == -1 || m_cubeOwner == aPlayer) && m_cubeValue < 64;
	}

	/*
	 * ---------------- moves ----------------
	 */

	/**
	 * @brief Rolls for the player on turn: 0, 0 for random dice, else the dice given
	 */
	public void makeDiceRollMove(int aDie1, int aDie2)
	{
		// Ignored outside the two roll stages or while an animation runs, so a second tap cannot
		// roll twice.
		if ((m_stage != STAGE_FIRST_ROLL && m_stage != STAGE_ROLL) || viewAccessMode == MODE_ANIMATING)
		{
			return;
		}
		// Random dice are rolled when either die is 0. On the opening roll, ties are rerolled
		// until the dice differ.
		if (aDie1 == 0 || aDie2 == 0)
		{
			do
			{
				aDie1 = m_random.nextInt(6) + 1;
				aDie2 = m_random.nextInt(6) + 1;
			}
			while (m_stage == STAGE_FIRST_ROLL && aDie1 == aDie2);
		}
		if (m_stage == STAGE_FIRST_ROLL)
		{
			// Dice passed in that tie on the opening roll leave everything unchanged, so the
			// caller must roll again.
			if (aDie1 == aDie2)
			{
				return; // a tie is rolled again
			}
			// one die each: the higher moves first, with both
			m_currentPlayer = (aDie1 > aDie2) ? 0 : 1;
			// The history player is the opening winner, found from which die is higher. Die 1 is
			// player 0's and die 2 player 1's.
			addHistory(MOVE_FIRST_DICE, m_currentPlayer, aDie1, aDie2);
		}
		else
		{
			addHistory(MOVE_DICE, m_currentPlayer, aDie1, aDie2);
			if (aDie1 == aDie2)
			{
				m_totalDoublesGame[m_currentPlayer]++;
			}
		}
		m_animateMoveInfo[0] = lastMoveType();
		m_animateMoveInfo[1] = aDie1;
		m_animateMoveInfo[2] = aDie2;
		m_dice[0] = aDie1;
		m_dice[1] = aDie2;
		// Larger die first and alternating, so 3-5 gives {5, 3} and 4-4 gives {4, 4, 4, 4}.
		// maxMoves relies on equal dice being neighbours to skip repeats.
		m_movesLeftCount = (aDie1 == aDie2) ? 4 : 2;
		for (int i = 0; i < m_movesLeftCount; i++)
		{
			m_movesLeft[i] = (i % 2 == 0) ? Math.max(aDie1, aDie2) : Math.min(aDie1, aDie2);
		}
		m_turnMoveCount = 0;
		// Zero means no legal move. gameSpecificMakeMove ends the turn when the dice animation
		// finishes.
		m_turnMaxMoves = maxMoves(m_board, m_currentPlayer, m_movesLeft, m_movesLeftCount);
		m_stage = STAGE_MOVE;
		sendActivityMessage(MESSAGE_DICE_ROLLED);

		m_animatingDice = true;
		// With no grid laid out there is nothing to animate, so the dice step is completed at
		// once.
		if (importantSquares == null)
		{
			finishAnimationsNow();
			return;
		}
		drawBoard();
		// The dice squares start three square widths to the left and slide into their columns.
		int shift = getSquareFromGridPos(0, 0).sizeX * 3;
		for (int i = 0; i < 2; i++)
		{
			getSquareFromGridPos(DICE_COLUMNS[i], ROW_MIDDLE).beingAnimated = true;
		}
		setupAnimation(-shift, 0, shift, 0, 0, 0, mFastAnimations ? 5 : 12, 20);
		updateControls();
	}

	// the turn passes; dice left unused mark the player as blocked
	private void endTurn()
	{
		// Dice still unused when the turn passes mark the player as blocked and set the text shown
		// to the players.
		if (m_movesLeftCount > 0)
		{
			m_blockedPlayer = m_currentPlayer;
			if (mNoLegalMoves != null)
			{
				if (m_turnMoveCount > 0)
				{
					mNoLegalMoves.setText(R.string.no_more_moves);
				}
				else
				{
					// No move at all gets a message for the AI or the human; a turn cut short
					// after some moves gets its own text.
					mNoLegalMoves.setText(m_playerType[m_currentPlayer] == PLAYER_AI ? R.string.no_legal_moves_ai : R.string.no_legal_moves_human);
				}
			}
		}
		m_movesLeftCount = 0;
		m_turnMoveCount = 0;
		// The next player starts in STAGE_ROLL, where he may double before rolling.
		m_currentPlayer = 1 - m_currentPlayer;
		m_stage = STAGE_ROLL;
	}

	/**
	 * aPoints already includes the cube value; the caller multiplies.
	 */
	private void endGame(int aWinner, int aPoints)
	{
		m_stage = STAGE_GAME_OVER;
		m_movesLeftCount = 0;
		m_scoreGame[aWinner] = aPoints;
		m_scoreTotal[aWinner] += aPoints;
		// Only a human beating the AI or the reverse sets these flags; a demo or a two-human game
		// leaves both false.
		boolean userWins = m_playerType[aWinner] == PLAYER_HUMAN && m_playerType[1 - aWinner] == PLAYER_AI;
		boolean aiWins = m_playerType[aWinner] == PLAYER_AI && m_playerType[1 - aWinner] == PLAYER_HUMAN;
		m_gameWinForUser = userWins;
		m_gameWinForAI = aiWins;
		if (isMatchOver())
		{
			m_matchWinForUser = userWins;
			m_matchWinForAI = aiWins;
		}
	}

	// a piece move at the end of its animation
	private void completePieceMove(int aFrom, int aDie)
	{
		// Runs when a piece's animation ends, so the board changes only after the piece has been
		// seen to travel.
		int player = m_currentPlayer;
		boolean hit = applyMove(m_board, player, aFrom, aDie);
		for (int i = 0; i < m_movesLeftCount; i++)
		{
			if (m_movesLeft[i] == aDie)
			{
				// Swaps the last unused die into the used one's place and shrinks the count, which
				// can reorder m_movesLeft.
				m_movesLeft[i] = m_movesLeft[--m_movesLeftCount];
				break;
			}
		}
		sendActivityMessage(MESSAGE_PIECE_LANDS);
		// During a hint the piece moves on the real board, but the turn record, history and hit
		// count are left alone, so resetAfterHint only has to restore the board and dice.
		if (m_hintShowing)
		{
			return;
		}
		if (hit)
		{
			m_pieceHits[player]++;
		}
		m_turnMoves[m_turnMoveCount][0] = aFrom;
		m_turnMoves[m_turnMoveCount][1] = aDie;
		m_turnMoves[m_turnMoveCount][2] = hit ? 1 : 0;
		m_turnMoveCount++;
		addHistory(MOVE_PIECE, player, aFrom, Math.max(aFrom - aDie, POINT_OFF));

		// The win is checked before the end of turn, so the game ends on the last bear-off even
		// with dice unused. The loser's state sets the points, times the cube.
		if (m_board[player][POINT_OFF] == PIECES)
		{
			endGame(player, lossType(m_board, 1 - player) * m_cubeValue);
			m_pendingMoves.clear();
			sendActivityMessage(MESSAGE_GAME_OVER);
		}
		else if (m_turnMoveCount == m_turnMaxMoves)
		{
			// The turn passes only once the maximum usable dice are spent. Until then the same
			// player keeps moving.
			endTurn();
		}
	}

	// the end of each animation: the move it showed is made
	public boolean gameSpecificMakeMove(boolean aRefresh)
	{
		// The dice roll-in has ended; with no legal move at all the turn passes here.
		if (m_animatingDice)
		{
			m_animatingDice = false;
			if (m_turnMaxMoves == 0)
			{
				endTurn(); // no legal moves
			}
		}
		else if (!m_pendingMoves.isEmpty() && !m_hintFading)
		{
			// Piece moves are applied one at a time in queue order. While a hint fades, nothing is
			// applied.
			int[] move = m_pendingMoves.remove(0);
			completePieceMove(move[0], move[1]);
		}
		drawBoard();
		return true;
	}

	public boolean gameSpecificGetNextAnimation()
	{
		// Chains the queued moves: each finished animation starts the next, until the queue is
		// empty or the game is over.
		if (m_pendingMoves.isEmpty() || isGameOver())
		{
			return false;
		}
		int[] move = m_pendingMoves.get(0);
		animatePieceMove(move[0], move[1], 0, 0);
		return true;
	}

	// with no grid to draw on, the moves are made at once
	private void finishAnimationsNow()
	{
		// Applies every queued move at once, then does the same end-of-animation work: the
		// activity message and the post-animation refresh.
		do
		{
			gameSpecificMakeMove(false);
		}
		while (!m_pendingMoves.isEmpty() && !isGameOver());
		sendActivityMessage(MESSAGE_ANIMATION_COMPLETE_MOVE);
		postAnimationRefreshBoardState(false);
	}

	private void startPieceMoves()
	{
		// Only the first queued move is animated here; gameSpecificGetNextAnimation picks up the
		// rest.
		if (importantSquares == null)
		{
			finishAnimationsNow();
		}
		else if (!m_pendingMoves.isEmpty())
		{
			int[] move = m_pendingMoves.get(0);
			animatePieceMove(move[0], move[1], 0, 0);
		}
	}

	private void animatePieceMove(int aFrom, int aDie, int aShiftX, int aShiftY)
	{
		// The squares are found from the board before the move is applied: the top piece of the
		// source and the next free slot at the target.
		m_animateMoveInfo[0] = MOVE_PIECE;
		m_animateMoveInfo[1] = aFrom;
		m_animateMoveInfo[2] = Math.max(aFrom - aDie, POINT_OFF);
		GridSquareBase from = topPieceSquare(m_currentPlayer, aFrom);
		GridSquareBase to = landingSquare(m_currentPlayer, Math.max(aFrom - aDie, POINT_OFF));
		clearBeingAnimated();
		from.beingAnimated = true;
		// aShiftX and aShiftY start the piece where a drag left it, and the rest of the way to the
		// target is animated.
		setupAnimation(aShiftX, aShiftY, to.posX - from.posX - aShiftX, to.posY - from.posY - aShiftY, 0, 0, mFastAnimations ? 6 : FRAMES_OF_PIECE_ANIM, 20);
	}

	public void postAnimationRefreshBoardState(boolean aRefresh)
	{
		if (m_hintShowing && !m_hintFading)
		{
			// let the hinted pieces blink, then put them back (message 2, resetAfterHint)
			m_hintFading = true;
			if (importantSquares == null)
			{
				sendActivityMessage(MESSAGE_ANIMATION_COMPLETE_ALPHA);
				return;
			}
			clearBeingAnimated();
			for (int p = POINT_OFF; p <= POINT_BAR; p++)
			{
				// Marks each point holding more of the player's pieces than before the hint, which
				// are the hint's landing points.
				if (m_board[m_currentPlayer][p] > m_hintBoard[m_currentPlayer][p])
				{
					topPieceSquare(m_currentPlayer, p).beingAnimated = true;
				}
			}
			setupAnimation_Alpha(255, 60, ANIMATION_FRAME_FLOATER, 10, 3, 40, false);
			return;
		}
		refreshBoardState(false);
	}

	/**
	 * @brief Takes back the last piece move of the human's turn
	 */
	public void rewindSingleMove(boolean aAnimate)
	{
		// Only a human can take back a move, during his own piece stage, with at least one move
		// made, outside any animation or hint.
		if (!isHumanPieceMove() || m_turnMoveCount == 0 || viewAccessMode == MODE_ANIMATING || m_hintShowing)
		{
			return;
		}
		// Reverses applyMove by hand, using the die kept in m_turnMoves. A bear-off clamps to
		// point 0, as it was applied.
		m_turnMoveCount--;
		int from = m_turnMoves[m_turnMoveCount][0];
		int die = m_turnMoves[m_turnMoveCount][1];
		int to = Math.max(from - die, POINT_OFF);
		int player = m_currentPlayer;
		m_board[player][to]--;
		m_board[player][from]++;
		// A hit blot comes back from the opponent's bar to the same point, in the opponent's own
		// count (25 - to).
		if (m_turnMoves[m_turnMoveCount][2] == 1)
		{
			m_board[1 - player][POINT_BAR]--;
			m_board[1 - player][25 - to]++;
			m_pieceHits[player]--;
		}
		// The die goes back to the end of m_movesLeft, so the order of unused dice can differ from
		// before the move.
		m_movesLeft[m_movesLeftCount++] = die;
		// Within a turn, piece moves are the last history entries, so the last entry is the move
		// being undone.
		m_history.remove(m_history.size() - 1);
		resetDpadSelection();
		refreshBoardState(false);
	}

	/**
	 * @brief The player on turn offers the cube, before rolling
	 */
	public void makeDoubleRequestMove()
	{
		if (!canDouble(m_currentPlayer))
		{
			return;
		}
		// The entry keeps the value the cube would have after a take, e.g. 4 when the cube shows
		// 2.
		addHistory(MOVE_DOUBLE, m_currentPlayer, m_cubeValue * 2, 0);
		m_stage = STAGE_DOUBLE_RESPONSE;
		refreshBoardState(false);
	}

	/**
	 * @brief The answer to a double: a take turns the cube over to the taker, a drop loses the game at the cube's value
	 */
	public void makeDoubleResponseMove(boolean aTake)
	{
		if (m_stage != STAGE_DOUBLE_RESPONSE)
		{
			return;
		}
		// The answering side is always the player not on turn, since doubling happens only before
		// the doubler rolls.
		int taker = 1 - m_currentPlayer;
		if (aTake)
		{
			addHistory(MOVE_TAKE, taker, m_cubeValue * 2, 0);
			// After a take, the cube doubles and belongs to the taker, and the doubler goes on to
			// roll in STAGE_ROLL.
			m_cubeValue *= 2;
			m_cubeOwner = taker;
			m_stage = STAGE_ROLL;
			refreshBoardState(false);
			// The activity is told only when the taker is human.
			if (m_playerType[taker] == PLAYER_HUMAN)
			{
				sendActivityMessage(MESSAGE_REFRESH_AND_GO_ON);
			}
		}
		else
		{
			// The doubler wins at the cube's value before the double, so dropping a 2-to-4 double
			// loses 2.
			addHistory(MOVE_DROP, taker, m_cubeValue, 0);
			endGame(m_currentPlayer, m_cubeValue);
			refreshBoardState(false);
		}
	}

	/**
	 * @brief The human deciding now gives up the game at getResignCost() times the cube
	 */
	public void makeResignMove()
	{
		if (isGameOver())
		{
			return;
		}
		// The loser is the deciding player, so a side answering a double can resign too. The cost
		// is scaled by the current cube.
		int loser = decidingPlayer();
		int cost = getResignCost();
		addHistory(MOVE_RESIGN, loser, cost, 0);
		endGame(1 - loser, cost * m_cubeValue);
		refreshBoardState(false);
		sendActivityMessage(MESSAGE_GAME_OVER);
	}

	/*
	 * ---------------- the AI ----------------
	 */

	/**
	 * @brief The AI's decision for the side deciding now: answer a double, offer one, roll or move.
	 * @param aHint show the human the move the AI would make, then put the pieces back
	 */
	public void makeAIMove(boolean aHint)
	{
		// Does nothing during an animation or once the game is over, so repeated calls from the
		// activity are harmless.
		if (viewAccessMode == MODE_ANIMATING || isGameOver())
		{
			return;
		}
		if (aHint)
		{
			// A hint is given only on a human's piece move and not over another hint. The board
			// and dice are saved first so resetAfterHint can undo the shown play.
			if (isHumanPieceMove() && !m_hintShowing)
			{
				m_hintBoard = copyBoard(m_board);
				m_hintMovesLeft = m_movesLeft.clone();
				m_hintMovesLeftCount = m_movesLeftCount;
				m_hintShowing = true;
				m_hintFading = false;
				// The hint always uses the AI's noise-free choice, whatever m_AIStrength is.
				queuePlay(bestPlay(false));
				startPieceMoves();
			}
			return;
		}
		if (m_stage == STAGE_DOUBLE_RESPONSE)
		{
			// The AI takes when its own chance, seen as the side not on roll, is at least 0.25.
			boolean take = winChance(m_board, 1 - m_currentPlayer, false) >= 0.25;
			makeDoubleResponseMove(take);
			sendActivityMessage(take ? MESSAGE_AI_TAKES : MESSAGE_AI_DROPS);
		}
		else if (m_stage == STAGE_ROLL && canDouble(m_currentPlayer) && winChance(m_board, m_currentPlayer, true) >= 0.70)
		{
			// Reached when the AI's chance on roll is at least 0.70. The activity is told, so the
			// human can be asked to answer.
			makeDoubleRequestMove();
			sendActivityMessage(MESSAGE_REFRESH_AND_GO_ON);
		}
		else if (m_stage == STAGE_FIRST_ROLL || m_stage == STAGE_ROLL)
		{
			// With the cheat test on, the activity must send dice back through makeDiceRollMove.
			if (mCheatTestOn)
			{
				sendActivityMessage(MESSAGE_ASK_FOR_DICE);
			}
			else
			{
				makeDiceRollMove(0, 0);
			}
		}
		else if (m_stage == STAGE_MOVE)
		{
			// Weaker AI levels, below 30, add noise to their choice of play.
			queuePlay(bestPlay(m_AIStrength < 30));
			startPieceMoves();
		}
	}

	/**
	 * A play is a flat array of from/die pairs; each pair becomes one queued move, replacing
	 * anything queued before.
	 */
	private void queuePlay(int[] aPlay)
	{
		m_pendingMoves.clear();
		for (int i = 0; i + 1 < aPlay.length; i += 2)
		{
			m_pendingMoves.add(new int[] {aPlay[i], aPlay[i + 1]});
		}
	}

	// every complete play of the dice left, as from/die pairs, one for each position it leads to
	private void collectPlays(int[][] aBoard, int[] aDice, int aCount, int aLength, int[] aPlay, int aMade, ArrayList<int[]> aPlays, HashSet<String> aSeen)
	{
		// A complete play is kept only if it reaches a position not seen before. Different orders
		// of the same moves thus count once.
		if (aMade == aLength)
		{
			// The two board rows as text make the key for the position reached.
			String key = Arrays.toString(aBoard[0]) + Arrays.toString(aBoard[1]);
			if (aSeen.add(key))
			{
				aPlays.add(Arrays.copyOf(aPlay, aMade * 2));
			}
			return;
		}
		for (int d = 0; d < aCount; d++)
		{
			if (d > 0 && aDice[d] == aDice[d - 1])
			{
				continue;
			}
			for (int from = POINT_BAR; from > POINT_OFF; from--)
			{
				if (canMove(aBoard, m_currentPlayer, from, aDice[d]))
				{
					int[][] next = copyBoard(aBoard);
					applyMove(next, m_currentPlayer, from, aDice[d]);
					int[] left = withoutDie(aDice, aCount, d);
					// A branch is followed only if it still allows the full number of dice, so
					// every collected play uses as many dice as the rules demand.
					if (maxMoves(next, m_currentPlayer, left, aCount - 1) == aLength - aMade - 1)
					{
						aPlay[aMade * 2] = from;
						aPlay[aMade * 2 + 1] = aDice[d];
						collectPlays(next, left, aCount - 1, aLength, aPlay, aMade + 1, aPlays, aSeen);
					}
				}
			}
		}
	}

	// the play the AI chooses for the player on turn; weaker levels add noise to their judgement
	private int[] bestPlay(boolean aWithNoise)
	{
		ArrayList<int[]> plays = new ArrayList<int[]>();
		// The dice still owed this turn, so a play counts only the moves after any already made.
		int length = m_turnMaxMoves - m_turnMoveCount;
		collectPlays(m_board, m_movesLeft, m_movesLeftCount, length, new int[8], 0, plays, new HashSet<String>());
		int[] best = new int[0];
		int bestScore = Integer.MIN_VALUE;
		for (int[] play : plays)
		{
			// When only one die can be used and some play uses the larger die, plays with the
			// smaller die are dropped.
			if (length == 1 && m_turnMaxMoves == 1 && m_dice[0] != m_dice[1] && play[1] != Math.max(m_dice[0], m_dice[1]) && hasLargerDiePlay(plays))
			{
				continue;
			}
			int[][] board = copyBoard(m_board);
			for (int i = 0; i < play.length; i += 2)
			{
				applyMove(board, m_currentPlayer, play[i], play[i + 1]);
			}
			int score = evaluate(board, m_currentPlayer);
			if (aWithNoise)
			{
				// The noise is up to (30 - strength) * 8 points. Strength 20 adds a random 0..80
				// to each score.
				score += m_random.nextInt((30 - m_AIStrength) * 8 + 1);
			}
			if (score > bestScore)
			{
				bestScore = score;
				best = play;
			}
		}
		// Empty when no play was collected, and queuePlay then queues nothing.
		return best;
	}

	private boolean hasLargerDiePlay(ArrayList<int[]> aPlays)
	{
		for (int[] play : aPlays)
		{
			if (play[1] == Math.max(m_dice[0], m_dice[1]))
			{
				return true;
			}
		}
		return false;
	}

	// how many of the 36 rolls could hit a blot on the given point of the player
	private static int shotsAt(int[][] aBoard, int aPlayer, int aPoint)
	{
		// Counts the 36 ordered rolls that bring an opposing piece exactly to aPoint. A piece at
		// distance d marks distances[d], and a roll hits when a die, their sum or a double's
		// three- or four-fold pip count matches.
		boolean[] distances = new boolean[25];
		boolean any = false;
		for (int k = 0; k < aPoint; k++)
		{
			// Player point k is the opponent's point 25 - k, and k = 0 stands for the opponent's
			// bar. Opposing pieces there are aPoint - k pips short of aPoint.
			int count = (k == 0) ? aBoard[1 - aPlayer][POINT_BAR] : aBoard[1 - aPlayer][25 - k];
			if (count > 0)
			{
				distances[aPoint - k] = true;
				any = true;
			}
		}
		if (!any)
		{
			return 0;
		}
		int shots = 0;
		for (int a = 1; a <= 6; a++)
		{
			for (int b = 1; b <= 6; b++)
			{
				boolean hits = distances[a] || distances[b] || (a + b <= 24 && distances[a + b]);
				// Example: a blot on 6 with one opposing piece on the bar. Any 6 gives 11 rolls,
				// the sums 1+5, 5+1, 2+4, 4+2 and 3+3 give 5 more, and 2-2 reaches 6 in three
				// steps: 17 shots.
				if (a == b && (3 * a <= 24 && distances[3 * a] || 4 * a <= 24 && distances[4 * a]))
				{
					hits = true;
				}
				if (hits)
				{
					shots++;
				}
			}
		}
		return shots;
	}

	private static int farthestPiece(int[][] aBoard, int aPlayer)
	{
		// The highest point holding a piece, counting the bar as 25; 0 when every piece is off.
		for (int i = POINT_BAR; i > POINT_OFF; i--)
		{
			if (aBoard[aPlayer][i] > 0)
			{
				return i;
			}
		}
		return 0;
	}

	// the position as the player sees it: the higher, the better
	private static int evaluate(int[][] aBoard, int aPlayer)
	{
		int opponent = 1 - aPlayer;
		// Each pip of lead is worth 2 and each extra piece borne off 3. Being 10 pips ahead with
		// one more piece off scores 23.
		int score = (pipCount(aBoard, opponent) - pipCount(aBoard, aPlayer)) * 2;
		score += (aBoard[aPlayer][POINT_OFF] - aBoard[opponent][POINT_OFF]) * 3;
		// When the two farthest points sum to 25 or less, every piece has passed the other side's,
		// e.g. 10 + 14. Only the race then counts.
		if (farthestPiece(aBoard, aPlayer) + farthestPiece(aBoard, opponent) <= 25)
		{
			return score; // a pure race
		}
		return score + structure(aBoard, aPlayer) - structure(aBoard, opponent);
	}

	// made points, primes and anchors against blots in reach and pieces on the bar
	private static int structure(int[][] aBoard, int aPlayer)
	{
		// Builds a structure score for one side, which evaluate and winChance subtract between the
		// two sides.
		int score = 0;
		int run = 0;
		int homePoints = 0;
		for (int i = 1; i <= 24; i++)
		{
			int count = aBoard[aPlayer][i];
			if (count >= 2)
			{
				// Consecutive made points earn rising bonuses, so a three-point block scores 2 + 4
				// + 6 = 12 before other terms.
				run++;
				score += run * 2;
				// Points 1..7 get an extra 8; the bar point 7 does not count toward homePoints.
				// Points 19..24 are anchors in the opponent's home and get 4.
				if (i <= 7)
				{
					score += 8;
					homePoints += (i <= 6) ? 1 : 0;
				}
				else if (i >= 19)
				{
					score += 4;
				}
				// Each piece beyond four on one point costs 2.
				score -= Math.max(count - 4, 0) * 2;
			}
			else
			{
				run = 0;
				if (count == 1)
				{
					// A blot costs its shot count times (30 - point) / 8, in integer division. The
					// 17-shot blot on 6 costs 17 * 24 / 8 = 51.
					score -= shotsAt(aBoard, aPlayer, i) * (30 - i) / 8;
				}
			}
		}
		// Each opposing piece on the bar is worth 10 plus 3 for each home point already made.
		return score + aBoard[1 - aPlayer][POINT_BAR] * (10 + homePoints * 3);
	}

	// the AI's estimate of the player's chance to win the game, for the cube: the race rule (the leader on roll doubles
	// from about 8% ahead of its own count, 0.70, and the other side takes up to about 12%, 0.25), the position counted as pips
	private static double winChance(int[][] aBoard, int aPlayer, boolean aOnRoll)
	{
		// The estimate is always worked out for the side on roll and mirrored at the end for the
		// other side.
		int roller = aOnRoll ? aPlayer : 1 - aPlayer;
		int lead = pipCount(aBoard, 1 - roller) - pipCount(aBoard, roller);
		if (farthestPiece(aBoard, roller) + farthestPiece(aBoard, 1 - roller) > 25)
		{
			// While the pieces still meet, the structure difference is turned into pips at four
			// points per pip.
			lead += (structure(aBoard, roller) - structure(aBoard, 1 - roller)) / 4;
		}
		// Starts at 0.6 and adds 1.25 times the lead as a share of the roller's pip count, held
		// between 0 and 1. Example: 100 against 110 pips gives 0.6 + 1.25 * 10 / 100 = 0.725,
		// enough to double.
		double chance = Math.min(Math.max(0.6 + 1.25 * lead / pipCount(aBoard, roller), 0.0), 1.0);
		return aOnRoll ? chance : 1 - chance;
	}

	/**
	 * @brief Puts the pieces back after a hint
	 */
	public void resetAfterHint()
	{
		// Does nothing without a hint, so a late call after the game moved on cannot restore an
		// old board.
		if (!m_hintShowing)
		{
			return;
		}
		m_board = copyBoard(m_hintBoard);
		m_movesLeft = m_hintMovesLeft.clone();
		m_movesLeftCount = m_hintMovesLeftCount;
		m_hintShowing = false;
		m_hintFading = false;
		m_pendingMoves.clear();
		refreshBoardState(false);
	}

	/*
	 * ---------------- input ----------------
	 */

	// the board point of the player that a square stands for, or -1
	private int pointOfSquare(GridSquareBase aSquare, int aPlayer)
	{
		// Maps a square to a point in the given player's count. Squares of the middle row, and the
		// bar half of the other player, give -1.
		int row = aSquare.gridPosY;
		int col = aSquare.gridPosX;
		if (col == COLUMN_OFF)
		{
			return POINT_OFF;
		}
		if (col == COLUMN_BAR)
		{
			return ((row < ROW_MIDDLE) == (aPlayer == 0)) ? POINT_BAR : -1;
		}
		if (row == ROW_MIDDLE)
		{
			return -1;
		}
		int white;
		if (row > ROW_MIDDLE)
		{
			// White's count. On the bottom row, column 12 is point 1, column 7 point 6, column 5
			// point 7 and column 0 point 12. On the top row, column 0 is 13 and column 12 is 24.
			white = (col > COLUMN_BAR) ? 13 - col : 12 - col;
		}
		else
		{
			white = (col > COLUMN_BAR) ? col + 12 : col + 13;
		}
		// Black counts the same squares from the other side, so white's 1 is black's 24.
		return (aPlayer == 0) ? white : 25 - white;
	}

	// the square of a slot of a point as the player counts it (0 off, 25 bar)
	private GridSquareBase slotSquare(int aPlayer, int aPoint, int aSlot)
	{
		// Player 0's tray fills from the bottom row up, player 1's from the top row down; aSlot
		// counts from the board edge.
		if (aPoint == POINT_OFF)
		{
			return getSquareFromGridPos(COLUMN_OFF, (aPlayer == 0) ? GRID_ROWS - 1 - aSlot : aSlot);
		}
		if (aPoint == POINT_BAR)
		{
			// Player 0's bar pieces stack upward from just above the middle row, player 1's
			// downward from just below it.
			return getSquareFromGridPos(COLUMN_BAR, (aPlayer == 0) ? ROW_MIDDLE - 1 - aSlot : ROW_MIDDLE + 1 + aSlot);
		}
		int white = (aPlayer == 0) ? aPoint : 25 - aPoint;
		int col;
		int row;
		// The inverse of pointOfSquare: points 1..12 lie on the bottom, stacking up from row 10,
		// and 13..24 on the top, stacking down from row 0.
		if (white <= 12)
		{
			col = (white <= 6) ? 13 - white : 12 - white;
			row = GRID_ROWS - 1 - aSlot;
		}
		else
		{
			col = (white <= 18) ? white - 13 : white - 12;
			row = aSlot;
		}
		return getSquareFromGridPos(col, row);
	}

	private GridSquareBase topPieceSquare(int aPlayer, int aPoint)
	{
		// Off pieces sit three to a slot, so 7 off puts the top one in slot (7 - 1) / 3 = 2. On
		// points, more than five pieces share the last slot.
		int count = m_board[aPlayer][aPoint];
		if (aPoint == POINT_OFF)
		{
			return slotSquare(aPlayer, aPoint, Math.max(Math.min((count - 1) / 3, SLOTS - 1), 0));
		}
		return slotSquare(aPlayer, aPoint, Math.max(Math.min(count, SLOTS) - 1, 0));
	}

	private GridSquareBase landingSquare(int aPlayer, int aPoint)
	{
		if (aPoint == POINT_OFF)
		{
			// The next free slot. For a point holding 2 this is slot 2; for a tray with 6 off it
			// is slot 6 / 3 = 2. Both are capped at the last slot.
			return slotSquare(aPlayer, aPoint, Math.min(m_board[aPlayer][POINT_OFF] / 3, SLOTS - 1));
		}
		return slotSquare(aPlayer, aPoint, Math.min(m_board[aPlayer][aPoint], SLOTS - 1));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches are used up without effect while the board is locked or a hint shows.
		if (m_boardLocked || m_hintShowing)
		{
			return true;
		}
		return super.onTouchEvent(event);
	}

	public boolean gameSpecificIsLegalDragTarget(int aSquareID)
	{
		// Cleared first, so a refused drag leaves no source for gameSpecificFinishDrag.
		m_dragFrom = -1;
		GridSquareBase square = getSquare(aSquareID);
		if (square == null || !isHumanPieceMove() || m_boardLocked || m_hintShowing)
		{
			return false;
		}
		// A drag is accepted only from the player's own pieces on a point with at least one legal
		// target; tray squares map to 0 and are refused.
		int from = pointOfSquare(square, m_currentPlayer);
		if (from <= POINT_OFF || m_board[m_currentPlayer][from] == 0 || legalTargets(from).isEmpty())
		{
			return false;
		}
		// the top piece of the point is the one that moves
		clearBeingAnimated();
		GridSquareBase top = topPieceSquare(m_currentPlayer, from);
		top.beingAnimated = true;
		// The highlighted square is the top piece, which is the one that will move.
		mHighlightedID = top.id;
		m_dragFrom = from;
		// With the option on, every legal landing square gets an overlay during the drag.
		if (mShowLegalMoves)
		{
			for (int to : legalTargets(from))
			{
				loadOverlayImage(landingSquare(m_currentPlayer, to).id, R.drawable.highlight_points_01, Bitmap.Config.ARGB_8888);
			}
		}
		return true;
	}

	public int gameSpecificDragFunction(short x, short y)
	{
		// The piece follows the pointer by its offset from where the drag started.
		setDragShift(x - mDragStartX, y - mDragStartY, 0, false);
		return 0;
	}

	public int gameSpecificFinishDrag(short x, short y)
	{
		// Returns the die of the move made, or 0 when the drop is not a legal target.
		GridSquareBase square = getSquareFromPointer(x, y);
		int die = 0;
		if (square != null && m_dragFrom > POINT_OFF)
		{
			int to = pointOfSquare(square, m_currentPlayer);
			// The bar and squares with no point (-1) are never targets.
			if (to >= POINT_OFF && to < POINT_BAR)
			{
				die = dieForMove(m_dragFrom, to);
			}
		}
		mPieceSelected = false;
		if (die > 0)
		{
			GridSquareBase top = topPieceSquare(m_currentPlayer, m_dragFrom);
			// The drop replaces any queued move with this one, which completePieceMove applies
			// when the animation ends.
			m_pendingMoves.clear();
			m_pendingMoves.add(new int[] {m_dragFrom, die});
			// The animation starts from the dragged piece's current offset, so it carries on from
			// where the finger let go.
			animatePieceMove(m_dragFrom, die, top.floaterShiftX, top.floaterShiftY);
			updateControls();
		}
		else
		{
			// An illegal drop puts the piece back and redraws.
			clearAllDraggingAndAnimation();
			drawBoard();
		}
		m_dragFrom = -1;
		return die;
	}

	/**
	 * @brief Clears the piece and target picked with the keys
	 */
	public void resetDpadSelection()
	{
		// Redraws only outside an animation, since drawing mid-animation would reset the animated
		// squares.
		m_dpadFrom = -1;
		m_dpadTo = -1;
		mHighlightedID = -1;
		mPieceSelected = false;
		if (viewAccessMode != MODE_ANIMATING)
		{
			drawBoard();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Keys are handled only during a human's piece move with the board in gameplay mode; any
		// other key, or the same keys otherwise, go to the base view.
		if (!isHumanPieceMove() || m_boardLocked || m_hintShowing || viewAccessMode != MODE_GAMEPLAY)
		{
			return super.onKeyDown(keyCode, event);
		}
		// Both lists are built fresh for each key, so they match the board after any earlier move.
		ArrayList<Integer> sources = legalSources();
		ArrayList<Integer> targets = (m_dpadFrom > 0) ? legalTargets(m_dpadFrom) : new ArrayList<Integer>();
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			{
				int step = (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) ? 1 : -1;
				if (m_dpadTo >= 0)
				{
					// Left and right cycle through targets once a target is being chosen, wrapping
					// at both ends.
					m_dpadTo = (m_dpadTo + step + targets.size()) % targets.size();
				}
				else if (!sources.isEmpty())
				{
					// With no source yet the first one is picked; otherwise the index wraps, so
					// right on the last source returns to the first.
					int index = (m_dpadFrom < 0) ? 0 : (sources.indexOf(m_dpadFrom) + step + sources.size()) % sources.size();
					m_dpadFrom = sources.get(index);
				}
				break;
			}
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				// Centre works in three presses: pick a source, start choosing targets, then play
				// the chosen target with its smallest legal die.
				if (m_dpadFrom < 0 && !sources.isEmpty())
				{
					m_dpadFrom = sources.get(0);
				}
				else if (m_dpadTo < 0 && m_dpadFrom > 0)
				{
					m_dpadTo = 0;
				}
				else if (m_dpadTo >= 0)
				{
					int from = m_dpadFrom;
					int die = dieForMove(from, targets.get(m_dpadTo));
					resetDpadSelection();
					m_pendingMoves.clear();
					m_pendingMoves.add(new int[] {from, die});
					startPieceMoves();
					updateControls();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// Up or down goes back from choosing a target to choosing a source.
				m_dpadTo = -1;
				break;
			default:
				return super.onKeyDown(keyCode, event);
		}
		drawBoard();
		return true;
	}

	/*
	 * ---------------- drawing ----------------
	 */

	public int getMaxBitmaps()
	{
		return 64;
	}

	public void onSizeChangedSpecific(int width, int height)
	{
		// the grid scales itself to the new size in refreshGridPositions
	}

	private Rect middleRect(int aFirstColumn)
	{
		// An empty rectangle before the grid exists; otherwise the bounds of two neighbouring
		// squares in the middle row.
		if (gridDefinition == null)
		{
			return new Rect();
		}
		GridSquareBase first = getSquareFromGridPos(aFirstColumn, ROW_MIDDLE);
		GridSquareBase second = getSquareFromGridPos(aFirstColumn + 1, ROW_MIDDLE);
		return new Rect(first.posX, first.posY, second.posX + second.sizeX, second.posY + second.sizeY);
	}

	public Rect getRectForRollButton()
	{
		return middleRect(DICE_COLUMNS[0]);
	}

	public Rect getRectForDoubleButton()
	{
		// The double and undo buttons share squares: double shows only in STAGE_ROLL and undo only
		// in STAGE_MOVE, so they are never visible together.
		return middleRect(2);
	}

	public Rect getRectForUndoButton()
	{
		return middleRect(2);
	}

	private int pieceImage(int aPlayer, int aCount)
	{
		// mInvertPieces swaps the two colours: white images go to player 0 normally and to player
		// 1 when inverted.
		int[][] images = ((aPlayer == 0) != mInvertPieces) ? pieceImagesW : pieceImagesB;
		// A slot below the last shows a single piece; the last slot shows the stack's count, so 7
		// pieces use entry 7 - 5 + 1 = 3.
		return images[mPieceSelection][(aCount <= SLOTS) ? 0 : aCount - SLOTS + 1];
	}

	private int offImage(int aPlayer, int aCount)
	{
		int[][] images = ((aPlayer == 0) != mInvertPieces) ? offImagesW : offImagesB;
		return images[mPieceSelection][aCount - 1];
	}

	// puts every piece, die, the cube and the highlights on the grid
	private void drawBoard()
	{
		// Returns early while the grid has no squares, as before the first layout; the next
		// refresh draws the board.
		if (importantSquares == null)
		{
			return;
		}
		clearGridSquareTempData();
		loadBackgroundImage(boardImages[mBoardSelection]);
		for (int p = 0; p < 2; p++)
		{
			for (int point = 1; point <= POINT_BAR; point++)
			{
				int count = m_board[p][point];
				for (int slot = 0; slot < Math.min(count, SLOTS); slot++)
				{
					GridSquareBase square = slotSquare(p, point, slot);
					// Only the fifth slot carries the count image, so a stack of six or more shows
					// its size there.
					int image = pieceImage(p, (slot == SLOTS - 1) ? count : 1);
					loadFloaterImage(square.id, image, square.id, Bitmap.Config.ARGB_8888);
				}
			}
			// One tray image per three pieces off, showing 1..3 pieces; 7 off draws slots with 3,
			// 3 and 1.
			for (int slot = 0; slot * 3 < m_board[p][POINT_OFF]; slot++)
			{
				GridSquareBase square = slotSquare(p, POINT_OFF, slot);
				loadFloaterImage(square.id, offImage(p, Math.min(m_board[p][POINT_OFF] - slot * 3, 3)), (short)-1, Bitmap.Config.ARGB_8888);
			}
		}
		if (m_dice[0] > 0)
		{
			for (int i = 0; i < 2; i++)
			{
				GridSquareBase square = getSquareFromGridPos(DICE_COLUMNS[i], ROW_MIDDLE);
				loadFloaterImage(square.id, diceImages[m_dice[i] - 1], (short)-1, Bitmap.Config.ARGB_8888);
				// A die is dimmed once it is used, and both dice are dimmed outside the move
				// stage.
				if (m_stage != STAGE_MOVE || diceUsed(i))
				{
					square.floaterAlpha = 110;
				}
			}
		}
		if (m_doublingCube)
		{
			// The cube value is a power of two, so its trailing-zero count gives the image index:
			// 8 gives 3.
			int exponent = Integer.numberOfTrailingZeros(m_cubeValue);
			GridSquareBase square = getSquareFromGridPos(CUBE_COLUMNS[(m_cubeOwner < 0) ? 2 : m_cubeOwner], ROW_MIDDLE);
			loadFloaterImage(square.id, cubeImages[exponent], (short)-1, Bitmap.Config.ARGB_8888);
		}
		// The key-picked piece gets a highlight, and its chosen target gets the second overlay
		// image, while other targets get the first only when legal moves are shown.
		if (m_dpadFrom > 0 && m_board[m_currentPlayer][m_dpadFrom] > 0)
		{
			GridSquareBase square = topPieceSquare(m_currentPlayer, m_dpadFrom);
			loadHighlightImage(square.id, R.drawable.highlight_piece_01);
			mHighlightedID = square.id;
			mPieceSelected = m_dpadTo >= 0;
			ArrayList<Integer> targets = legalTargets(m_dpadFrom);
			for (int i = 0; i < targets.size(); i++)
			{
				if (i == m_dpadTo || mShowLegalMoves)
				{
					loadOverlayImage(landingSquare(m_currentPlayer, targets.get(i)).id, (i == m_dpadTo) ? R.drawable.highlight_points_02 : R.drawable.highlight_points_01, Bitmap.Config.ARGB_8888);
				}
			}
		}
		invalidate();
	}

	private boolean diceUsed(int aDie)
	{
		// For doubles, die 0 shows as used once all four are played and die 1 once two are. For
		// other rolls, a die is used when its value no longer appears among the unused dice.
		if (m_dice[0] == m_dice[1])
		{
			return m_movesLeftCount <= ((aDie == 0) ? 0 : 2);
		}
		for (int i = 0; i < m_movesLeftCount; i++)
		{
			if (m_movesLeft[i] == m_dice[aDie])
			{
				return false;
			}
		}
		return true;
	}

	private void setVisible(View aView, boolean aVisible)
	{
		if (aView != null)
		{
			aView.setVisibility(aVisible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	// pip counts, the player on turn and the buttons the human on turn may use
	private void updateControls()
	{
		// Buttons show only for a human on turn, outside an animation, hint, demo or finished
		// game. The double answer shows whenever a human must answer.
		boolean idle = !isGameOver() && viewAccessMode != MODE_ANIMATING && !m_hintShowing && !isDemo();
		boolean humanOnTurn = m_playerType[m_currentPlayer] == PLAYER_HUMAN;
		setVisible(mButtonRoll, idle && humanOnTurn && (m_stage == STAGE_ROLL || m_stage == STAGE_FIRST_ROLL));
		setVisible(mButtonDouble, idle && humanOnTurn && canDouble(m_currentPlayer));
		setVisible(mButtonUndo, idle && isHumanPieceMove() && m_turnMoveCount > 0);
		setVisible(mDoubleAnswer, isHumanDoubleResponse());
		if (mPip1 != null)
		{
			mPip1.setText(String.valueOf(pipCount(m_board, 0)));
		}
		if (mPip2 != null)
		{
			mPip2.setText(String.valueOf(pipCount(m_board, 1)));
		}
		if (mPipLayout1 != null && mPipLayout2 != null)
		{
			// The deciding player's pip panel is at full opacity and the other dimmed; during the
			// opening roll both are at full opacity.
			mPipLayout1.setAlpha((decidingPlayer() == 0 || m_stage == STAGE_FIRST_ROLL) ? 1.0f : 0.4f);
			mPipLayout2.setAlpha((decidingPlayer() == 1 || m_stage == STAGE_FIRST_ROLL) ? 1.0f : 0.4f);
		}
	}

	public void refreshBoardState(boolean aRedrawBitmaps)
	{
		// Bitmaps are cleared only on request. The board is redrawn only outside an animation, but
		// the controls are always updated.
		if (aRedrawBitmaps)
		{
			clearAllBitmaps();
		}
		if (viewAccessMode != MODE_ANIMATING)
		{
			drawBoard();
		}
		updateControls();
	}

	private void sendActivityMessage(int aMessage)
	{
		// Skipped when no handler was given to initView.
		if (mActivityHandler != null)
		{
			mActivityHandler.sendMessage(mActivityHandler.obtainMessage(aMessage));
		}
	}

	/*
	 * ---------------- saving ----------------
	 */

	public boolean SaveCurrentGame(OutputStream aStream)
	{
		try
		{
			// Writes the magic, the version, then 30 ints in this order. RestoreSavedGame reads
			// them back by position, so any change here must match there and SAVE_VERSION must
			// change.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(aStream));
			out.writeInt(SAVE_MAGIC);
			out.writeInt(SAVE_VERSION);
			int[] values = {m_playerType[0], m_playerType[1], m_AIStrength, m_targetScore, m_scoreTotal[0], m_scoreTotal[1],
					m_doublingCube ? 1 : 0, m_crawfordRule ? 1 : 0, m_crawfordGame ? 1 : 0, m_crawfordDone ? 1 : 0,
					m_currentPlayer, m_stage, m_cubeValue, m_cubeOwner, m_dice[0], m_dice[1], m_movesLeftCount, m_turnMaxMoves, m_turnMoveCount, m_blockedPlayer,
					m_scoreGame[0], m_scoreGame[1], m_totalDoublesGame[0], m_totalDoublesGame[1], m_pieceHits[0], m_pieceHits[1],
					m_gameWinForUser ? 1 : 0, m_gameWinForAI ? 1 : 0, m_matchWinForUser ? 1 : 0, m_matchWinForAI ? 1 : 0};
			for (int value : values)
			{
				out.writeInt(value);
			}
			for (int p = 0; p < 2; p++)
			{
				for (int i = 0; i < 26; i++)
				{
					out.writeInt(m_board[p][i]);
				}
			}
			for (int i = 0; i < 4; i++)
			{
				out.writeInt(m_movesLeft[i]);
				out.writeInt(m_turnMoves[i][0]);
				out.writeInt(m_turnMoves[i][1]);
				out.writeInt(m_turnMoves[i][2]);
			}
			out.writeInt(m_history.size());
			for (int[] move : m_history)
			{
				for (int value : move)
				{
					out.writeInt(value);
				}
			}
			// Closing the DataOutputStream flushes the buffer and closes aStream as well.
			out.close();
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public boolean RestoreSavedGame(InputStream aStream)
	{
		try
		{
			// Reads in the order SaveCurrentGame writes: header, 30 values, 52 board counts, four
			// dice with their turn moves, then the history length and its entries.
			DataInputStream in = new DataInputStream(new BufferedInputStream(aStream));
			if (in.readInt() != SAVE_MAGIC || in.readInt() != SAVE_VERSION)
			{
				in.close();
				return false;
			}
			int[] values = new int[30];
			for (int i = 0; i < values.length; i++)
			{
				values[i] = in.readInt();
			}
			int[][] board = new int[2][26];
			for (int p = 0; p < 2; p++)
			{
				for (int i = 0; i < 26; i++)
				{
					board[p][i] = in.readInt();
				}
			}
			int[] movesLeft = new int[4];
			int[][] turnMoves = new int[4][3];
			for (int i = 0; i < 4; i++)
			{
				movesLeft[i] = in.readInt();
				turnMoves[i][0] = in.readInt();
				turnMoves[i][1] = in.readInt();
				turnMoves[i][2] = in.readInt();
			}
			ArrayList<int[]> history = new ArrayList<int[]>();
			for (int i = in.readInt(); i > 0; i--)
			{
				history.add(new int[] {in.readInt(), in.readInt(), in.readInt(), in.readInt()});
			}
			// Everything is read before any field is touched, so a stream that ends early throws
			// an IOException and leaves the running game unchanged.
			in.close();

			m_playerType[0] = values[0];
			m_playerType[1] = values[1];
			m_AIStrength = values[2];
			m_targetScore = values[3];
			m_scoreTotal[0] = values[4];
			m_scoreTotal[1] = values[5];
			m_doublingCube = values[6] == 1;
			m_crawfordRule = values[7] == 1;
			m_crawfordGame = values[8] == 1;
			m_crawfordDone = values[9] == 1;
			m_currentPlayer = values[10];
			m_stage = values[11];
			m_cubeValue = values[12];
			m_cubeOwner = values[13];
			m_dice[0] = values[14];
			m_dice[1] = values[15];
			m_movesLeftCount = values[16];
			m_turnMaxMoves = values[17];
			m_turnMoveCount = values[18];
			m_scoreGame[0] = values[20];
			m_scoreGame[1] = values[21];
			m_totalDoublesGame[0] = values[22];
			m_totalDoublesGame[1] = values[23];
			m_pieceHits[0] = values[24];
			m_pieceHits[1] = values[25];
			m_gameWinForUser = values[26] == 1;
			m_gameWinForAI = values[27] == 1;
			m_matchWinForUser = values[28] == 1;
			m_matchWinForAI = values[29] == 1;
			m_board = board;
			m_movesLeft = movesLeft;
			m_turnMoves = turnMoves;
			m_history = history;
			// values[19] is the blocked player, the one slot out of order with the other values.
			m_blockedPlayer = values[19];
			m_pendingMoves.clear();
			m_hintShowing = false;
			// Nothing queued or hinted before the restore survives it, and the activity is told to
			// carry on from the restored state.
			resetDpadSelection();
			refreshBoardState(false);
			sendActivityMessage(MESSAGE_REFRESH_AND_GO_ON);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
