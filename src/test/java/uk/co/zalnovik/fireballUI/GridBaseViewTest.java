/*
 * Checks the frame and multi-step move animations of the three grid view bases. Each base gets a
 * subclass whose game hooks do nothing and whose grid is one 40 by 40 square. The tests set up an
 * animation on that square and read its image and position fields back, either at once or after
 * running the main looper for set times.
 */
package uk.co.zalnovik.fireballUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import uk.co.zalnovik.backgammonfree.R;

/**
 * The grid views' animations on a one-square grid: a game's subclass of each view that only holds its squares.
 */
@RunWith(RobolectricTestRunner.class)
public class GridBaseViewTest
{
	/**
	 * Any two different drawables will do; they are used only as distinct images.
	 */
	private static final int PIECE = R.drawable.piece_w;
	private static final int FRAME = R.drawable.piece_b;

	/**
	 * JUnit makes a new test instance for each test, so every test gets a fresh square.
	 */
	private final GridSquareBase mSquare = new GridSquareBase((short)0, (short)0, (short)0, (short)1, (short)1);

	public GridBaseViewTest()
	{
		mSquare.sizeX = mSquare.sizeY = 40;
	}

	/**
	 * The grid is set after super() returns, so the view works on the one shared square.
	 */
	static class Grid extends GridBaseView
	{
		Grid(Context aContext, GridSquareBase aSquare) { super(aContext, null); gridDefinition = new GridSquareBase[][] {{aSquare}}; }
		public void onSizeChangedSpecific(int w, int h) { }
		public void refreshBoardState(boolean background) { }
		public void postAnimationRefreshBoardState(boolean background) { }
		public boolean isGameOver() { return false; }
		public boolean gameSpecificMakeMove(boolean forceMove) { return true; }
		public boolean gameSpecificGetNextAnimation() { return false; }
		public boolean gameSpecificIsLegalDragTarget(int squareID) { return false; }
		public int gameSpecificDragFunction(short pointerX, short pointerY) { return -1; }
		public int gameSpecificFinishDrag(short pointerX, short pointerY) { return -1; }
		public int getMaxBitmaps() { return 4; }
	}

	static class Grid2 extends GridBaseView2
	{
		/**
		 * Grid2 and Grid3 also make that square the only important one.
		 */
		Grid2(Context aContext, GridSquareBase aSquare) { super(aContext, null); gridDefinition = new GridSquareBase[][] {{aSquare}}; importantSquares = gridDefinition[0]; }
		public void onSizeChangedSpecific(int w, int h) { }
		public void refreshBoardState(boolean background) { }
		public void postAnimationRefreshBoardState(boolean background) { }
		public boolean isGameOver() { return false; }
		public boolean gameSpecificMakeMove(boolean forceMove) { return true; }
		public boolean gameSpecificGetNextAnimation() { return false; }
		public boolean gameSpecificIsLegalDragTarget(int squareID) { return false; }
		public int gameSpecificDragFunction(short pointerX, short pointerY) { return -1; }
		public int gameSpecificFinishDrag(short pointerX, short pointerY) { return -1; }
		public int getMaxBitmaps() { return 4; }
	}

	static class Grid3 extends GridBaseView3
	{
		Grid3(Context aContext, GridSquareBase aSquare) { super(aContext, null); gridDefinition = new GridSquareBase[][] {{aSquare}}; importantSquares = gridDefinition[0]; }
		public void onSizeChangedSpecific(int w, int h) { }
		public void refreshBoardState(boolean background) { }
		public void postAnimationRefreshBoardState(boolean background) { }
		public boolean isGameOver() { return false; }
		public boolean gameSpecificMakeMove(boolean forceMove) { return true; }
		public boolean gameSpecificGetNextAnimation() { return false; }
		public boolean gameSpecificIsLegalDragTarget(int squareID) { return false; }
		public int gameSpecificDragFunction(short pointerX, short pointerY) { return -1; }
		public int gameSpecificFinishDrag(short pointerX, short pointerY) { return -1; }
		public int getMaxBitmaps() { return 4; }
	}

	@Test
	public void aFrameAnimationSwapsTheLayerItIsSetUpForAndKeepsTheFloatersType()
	{
		Grid grid = new Grid(RuntimeEnvironment.getApplication(), mSquare);
		grid.loadFloaterImage(0, PIECE, (short)3);
		grid.setBeingAnimated_SquareID(0);

		// The frame goes into the second image slot, after the floater loaded into slot 0, so the
		// extra layer gets id 1 and the floater keeps 0.
		grid.setupAnimation_Frame(new int[] {FRAME}, 0, GridBaseView.ANIMATION_FRAME_EXTRA, 0, 20, true);
		assertEquals(1, mSquare.extraImageID);
		assertEquals(0, mSquare.floaterImageID);

		// A floater animation swaps images but keeps the type given when the floater was loaded
		// (3).
		grid.setupAnimation_Frame(new int[] {PIECE, FRAME}, 0, GridBaseView.ANIMATION_FRAME_FLOATER, 0, 20, true);
		assertEquals(3, mSquare.floaterTypeID);
	}

	@Test
	public void theGameViewsFrameAnimationSwapsTheLayerItIsSetUpForAndKeepsTheFloatersType()
	{
		Grid3 grid = new Grid3(RuntimeEnvironment.getApplication(), mSquare);
		grid.loadFloaterImage(0, PIECE, (short)3, Bitmap.Config.ARGB_8888);
		grid.setBeingAnimated_SquareID(0);

		grid.setupAnimation_Frame(new int[] {FRAME}, 1, GridBaseView3.ANIMATION_FRAME_EXTRA, 0, 20, true);
		assertEquals(1, mSquare.extraImageID);
		assertEquals(0, mSquare.floaterImageID);

		grid.setupAnimation_Frame(new int[] {PIECE, FRAME}, 0, GridBaseView3.ANIMATION_FRAME_FLOATER, 0, 20, true);
		assertEquals(3, mSquare.floaterTypeID);
	}

	@Test
	public void aMultiMoveFromAGivenStartRunsFromThereToItsEnd()
	{
		// posX 100 lies outside the move from 10 to 50, so the asserts show that the given start
		// is used and not the square's own place.
		mSquare.posX = 100;
		Grid2 grid = new Grid2(RuntimeEnvironment.getApplication(), mSquare);
		grid.InitGridBaseView(new Handler(Looper.getMainLooper()));
		grid.setBeingAnimated_FromXYToXY(0, 10, 0, 50, 0);
		grid.setupAnimation_Multi(4, 20);

		// After the first 20 ms the floater is between the two ends. Another 200 ms then runs it
		// to its end at 50.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		int x = mSquare.posX + mSquare.floaterShiftX;
		assertTrue("first frame at " + x, x >= 10 && x < 50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(50, mSquare.posX + mSquare.floaterShiftX);
	}
}
