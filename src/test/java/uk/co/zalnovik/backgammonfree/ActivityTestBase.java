package uk.co.zalnovik.backgammonfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import uk.co.zalnovik.fireballUI.GridSquareBase;
import uk.co.zalnovik.onlinepromo.HelperService;

/**
 * Starts the game as a user does and works its screens: clicks, dialogs, drags on the board.
 */
public abstract class ActivityTestBase
{
	protected ActivityController<BackgammonFreeActivity> mController;
	protected BackgammonFreeActivity mActivity;

	protected PromoServer mPromoServer;
	protected HelperService mService;

	/**
	 * Starts the game with its promo service, doing Android's part for the services: an SD card is in,
	 * the service is created and bound for the activity, then given the intent the activity started it with.
	 * The promo server replacement answers the service's addresses, with the promo file given or its own; one
	 * already running beside, named by http.proxyHost and http.proxyPort, is used as it is.
	 */
	protected void startWithPromoService(String aPromoFile) throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (System.getProperty("http.proxyPort") == null) // else a promo server runs beside
		{
			mPromoServer = new PromoServer(0);
			mPromoServer.useAsProxy();
			if (aPromoFile != null)
			{
				// The key is the path the service fetches; without a file, the server gives its
				// own reply.
				mPromoServer.mReplies.put("/nethost/list.txt", aPromoFile);
			}
		}
		mService = Robolectric.buildService(HelperService.class).create().get();
		// Binding resolves to this same instance, so the activity's bind and the later start
		// command reach one service.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(), HelperService.class), mService.onBind(null));
		mController = Robolectric.buildActivity(BackgammonFreeActivity.class).setup();
		mActivity = mController.get();
		// This has to come after setup, because the activity queues the start intent while it
		// starts; the start id is 1.
		mService.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
		awaitPromoFile();
	}

	// waits for the service's download of the promo file in the background
	protected static void awaitPromoFile() throws InterruptedException
	{
		File processed = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "B.current");
		// This waits up to 200 polls of 20 ms, about 4 s of real time. idle(0) runs main-looper
		// work the download posts. If the file never appears, the loop ends without failing.
		for (int i = 0; i < 200 && !processed.exists(); i++)
		{
			Thread.sleep(20);
			idle(0);
		}
		Thread.sleep(200); // and the art it asks for
		idle(1000);
	}

	@After
	public void stopPromoServer()
	{
		// Only a server this test started is stopped. Clearing the properties keeps the next test
		// from taking a stopped server as one running beside.
		if (mPromoServer != null)
		{
			mPromoServer.mServer.stop(0);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	protected void start()
	{
		// the promo service is the subject of its own tests
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), HelperService.class));
		mController = Robolectric.buildActivity(BackgammonFreeActivity.class).setup();
		mActivity = mController.get();
		idle(1500);
	}

	protected static void idle(long aMillis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(aMillis));
	}

	protected View view(int aId)
	{
		return mActivity.findViewById(aId);
	}

	protected void click(int aId)
	{
		view(aId).performClick();
		idle(1500);
	}

	protected String text(int aId)
	{
		return ((TextView)view(aId)).getText().toString();
	}

	protected BackgammonGridView board()
	{
		return (BackgammonGridView)view(R.id.backgammon);
	}

	protected static Dialog dialog()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog is still returned after it is dismissed, so it counts only while
		// showing. Callers test null for "no dialog".
		return (dialog != null && dialog.isShowing()) ? dialog : null;
	}

	protected static String dialogText(int aId)
	{
		return ((TextView)dialog().findViewById(aId)).getText().toString();
	}

	protected static void clickDialog(int aId)
	{
		dialog().findViewById(aId).performClick();
		idle(1500);
	}

	// the grid column and row of a slot of a point, as the player counts the points (0 off, 25 bar)
	protected static int[] cell(int aPlayer, int aPoint, int aSlot)
	{
		// The bar is column 6. Player 0 stacks from row 4 upward, player 1 from row 6 down.
		if (aPoint == 25)
		{
			return new int[] {6, (aPlayer == 0) ? 4 - aSlot : 6 + aSlot};
		}
		if (aPoint == 0)
		{
			return new int[] {13, (aPlayer == 0) ? 10 - aSlot : aSlot};
		}
		// Player 1's points are mirrored. For example, cell(0,1,0) is {12,10} and cell(1,1,0)
		// counts as point 24, giving {12,0}.
		int white = (aPlayer == 0) ? aPoint : 25 - aPoint;
		if (white <= 12)
		{
			// On the lower half, slots stack up from row 10; points 1-6 take columns 12-7 and 7-12
			// take 5-0, skipping the bar column. Example: white 6 gives column 7, white 7 gives
			// column 5.
			return new int[] {(white <= 6) ? 13 - white : 12 - white, 10 - aSlot};
		}
		// On the upper half, slots stack down from row 0: points 13-18 take columns 0-5 and 19-24
		// take 7-12.
		return new int[] {(white <= 18) ? white - 13 : white - 12, aSlot};
	}

	// how many pieces the board shows on a point (up to five slots)
	protected int shown(int aPlayer, int aPoint)
	{
		int count = 0;
		for (int slot = 0; slot < 5; slot++)
		{
			int[] c = cell(aPlayer, aPoint, slot);
			// A square with a floater image holds a piece. A point with more than five pieces
			// counts as five.
			if (board().getSquareFromGridPos(c[0], c[1]).floaterImageID >= 0)
			{
				count++;
			}
		}
		return count;
	}

	// drags the top piece of a point of the player on turn to another point, as a finger does
	protected void drag(int aFrom, int aTo)
	{
		BackgammonGridView view = board();
		int player = view.eng_getCurrentPlayer();
		int[] c = cell(player, aFrom, 0);
		int[] d = cell(player, aTo, 0);
		GridSquareBase from = view.getSquareFromGridPos(c[0], c[1]);
		GridSquareBase to = view.getSquareFromGridPos(d[0], d[1]);
		// The finger goes down at the centre of slot 0 of each point, passes the midpoint and
		// lifts 40 ms later.
		float fx = from.posX + from.sizeX / 2;
		float fy = from.posY + from.sizeY / 2;
		float tx = to.posX + to.sizeX / 2;
		float ty = to.posY + to.sizeY / 2;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fx, fy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (fx + tx) / 2, (fy + ty) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, tx, ty, 0));
		idle(700);
	}

	// makes some legal move of the human on turn by trying the drags a user could try
	protected void playAnyMove()
	{
		// A move is detected only by the pip-count texts changing; a refused drag leaves them as
		// they were.
		String before = text(R.id.Pip1) + text(R.id.Pip2);
		for (int from = 25; from >= 1; from--)
		{
			for (int die = 1; die <= 6; die++)
			{
				// This tries the bar first, then every die distance; targets below 1 become 0,
				// bearing off.
				drag(from, Math.max(from - die, 0));
				if (!before.equals(text(R.id.Pip1) + text(R.id.Pip2)))
				{
					return;
				}
			}
		}
		throw new AssertionError("no legal move found");
	}

	// plays on as a user would until the end-of-game dialog shows
	protected void playToGameOver()
	{
		// The 2000 steps cap a game that never ends. A dialog holding TotalScore1 is the
		// end-of-game one.
		for (int step = 0; step < 2000; step++)
		{
			Dialog dialog = dialog();
			if (dialog != null && dialog.findViewById(R.id.TotalScore1) != null)
			{
				return;
			}
			if (dialog != null)
			{
				// Other dialogs are answered with Continue when present, else Yes.
				clickDialog(dialog.findViewById(R.id.ContinueButton) != null ? R.id.ContinueButton : R.id.YesButton);
			}
			else if (view(R.id.ButtonRoll).getVisibility() == View.VISIBLE)
			{
				click(R.id.ButtonRoll);
			}
			else if (board().isHumanPieceMove())
			{
				playAnyMove();
			}
			else
			{
				idle(500);
			}
		}
		throw new AssertionError("the game did not end");
	}

	/**
	 * A saved game as BackgammonGridView writes it, for positions that play would take long to reach:
	 * the player given to roll, the pieces as given ([player][point], 0 off, 25 bar), the cube in the middle.
	 * aTypes: 0 human, 1 AI for each player; aStrength: the AI's; aScore: the match score.
	 */
	protected static void writeSavedGame(int[] aTypes, int aStrength, int aPlayer, int[][] aBoard, int aTarget, int[] aScore, int aCube, boolean aCrawford) throws IOException
	{
		DataOutputStream out = new DataOutputStream(new FileOutputStream(RuntimeEnvironment.getApplication().getFileStreamPath("backgammon-savegame.save")));
		// The ints are read back in this order, so one field added or dropped shifts every later
		// one.
		out.writeInt(0x42474D53);
		out.writeInt(1);
		// player types, strength, target, match score, cube and Crawford flags, player, stage (roll), cube value and owner, ...
		int[] values = {aTypes[0], aTypes[1], aStrength, aTarget, aScore[0], aScore[1], 1, aCrawford ? 1 : 0, 0, 0, aPlayer, 1, aCube, -1, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		for (int value : values)
		{
			out.writeInt(value);
		}
		for (int p = 0; p < 2; p++)
		{
			for (int i = 0; i < 26; i++)
			{
				// Each player gets 26 ints, with index 0 for off and 25 for the bar.
				out.writeInt(aBoard[p][i]);
			}
		}
		for (int i = 0; i < 16; i++)
		{
			out.writeInt(0);
		}
		out.writeInt(1);
		out.writeInt(2); // one dice roll in the history
		out.writeInt(aPlayer);
		out.writeInt(1);
		out.writeInt(2);
		out.close();
	}

	// resumes a saved position by Play, on a run that does not show More games first
	protected void resume(int[] aTypes, int aStrength, int aPlayer, int[][] aBoard, int aTarget, int[] aScore, int aCube, boolean aCrawford) throws IOException
	{
		if (mController != null)
		{
			mController.pause().stop().destroy();
		}
		writeSavedGame(aTypes, aStrength, aPlayer, aBoard, aTarget, aScore, aCube, aCrawford);
		// commit() writes the preference before the new activity starts and reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("backgammon-prefs", 0).edit().putInt("runCount", 1).commit();
		start();
		click(R.id.ButtonPlay);
	}

	protected static int[][] position(int[] aWhite, int[] aBlack)
	{
		int[][] board = new int[2][26];
		// The arguments are point/count pairs. For example, {6,5,25,1} puts five on point 6 and
		// one on the bar, and points not named stay empty. An odd length throws.
		for (int i = 0; i < aWhite.length; i += 2)
		{
			board[0][aWhite[i]] = aWhite[i + 1];
		}
		for (int i = 0; i < aBlack.length; i += 2)
		{
			board[1][aBlack[i]] = aBlack[i + 1];
		}
		return board;
	}

	// rolls the dice given, as the manual dice dialog does, and clears the dialogs that follow
	protected void roll(int aDie1, int aDie2)
	{
		board().makeDiceRollMove(aDie1, aDie2);
		idle(1500);
		// This stops at the end-of-game dialog, leaving it for the caller to check.
		while (dialog() != null && dialog().findViewById(R.id.ContinueButton) != null && dialog().findViewById(R.id.TotalScore1) == null)
		{
			clickDialog(R.id.ContinueButton);
		}
	}
}
