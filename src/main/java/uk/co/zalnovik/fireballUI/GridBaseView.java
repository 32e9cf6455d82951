/*
 * Lays out a grid of squares in pixels, draws their cached image layers and turns touch input and
 * timed animation steps into calls on the abstract gameSpecific* methods. defineGrid must run
 * before any other grid method, because every lookup, layout and draw walks gridDefinition.
 * refreshGridPositions scales the squares' estate units to the view size; the load* methods then
 * render drawables into a shared bitmap cache and store cache indices on each square for onDraw.
 * The setupAnimation* methods fill the shared m_animate* fields, and RefreshHandler calls
 * animationUpdate every m_animationFrameTime ms until the animation ends. Non-passive animations
 * then hand control back to the subclass and to the activity Handler given to InitGridBaseView.
 */
package uk.co.zalnovik.fireballUI;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/*
 * Base view for grid based board games. Squares are laid out in rows and columns and each square has
 * base, highlight, floater and extra image layers, drawn over optional background and under an optional
 * foreground bitmap. The view maps pointer positions to squares, drags selected floaters around and runs
 * move, drop, frame and alpha animations, handing game logic to the abstract gameSpecific* methods.
 */

public abstract class GridBaseView extends View{
	
	/**
	 * Marks that no pointer is being tracked; up or cancel resets mActivePointerId to this, and
	 * the multi-touch ACTION_MOVE branch ignores events while it holds.
	 */
	public static final int INVALID_POINTER_ID = -1;
	// limit on the number of animation frames
	public final static int ANIMATION_MAX_FRAMES = 20;
	
	/**
	 * Values for m_animationType. animationUpdate sends MESSAGE_ANIMATION_COMPLETE_MOVE +
	 * m_animationType on completion, so each type maps to the MESSAGE_ANIMATION_COMPLETE_* code
	 * with the same number (ALPHA 2 -> 2, MOVE_DROP 4 -> 4).
	 */
	public final static int ANIMATION_ALPHA = 2;
	public final static int ANIMATION_CUSTOM = 3;
	public final static int ANIMATION_MOVE = 0;
	public final static int ANIMATION_FRAME = 1;
	public final static int ANIMATION_MOVE_DROP = 4;
	/**
	 * Values for m_animateFrameType, choosing the layer to change. Frame animations treat any
	 * value other than BASE, HIGHLIGHT or EXTRA as the floater; alpha animations only tell BASE
	 * and EXTRA apart and change floaterAlpha for anything else, HIGHLIGHT included.
	 */
	public final static int ANIMATION_FRAME_BASE = 1;
	public final static int ANIMATION_FRAME_HIGHLIGHT = 2;   
	public final static int ANIMATION_FRAME_EXTRA = 3;
	public final static int ANIMATION_FRAME_FLOATER = 0;
	
	public final static int FRAMES_OF_PIECE_ANIM = 15;
	
	/**
	 * Receives the animation-complete messages; set by InitGridBaseView and nulled by
	 * cleanUpGridBaseView.
	 */
	protected Handler mActivityHandler;
	/**
	 * The first five codes are what the activity handler gets when a non-passive animation
	 * sequence ends; MESSAGE_REFRESH only travels through RefreshHandler.
	 */
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE = 0;
	public static final int MESSAGE_ANIMATION_COMPLETE_FRAME = 1;
	public static final int MESSAGE_ANIMATION_COMPLETE_ALPHA = 2;
	public static final int MESSAGE_ANIMATION_COMPLETE_CUSTOM = 3;
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_DROP = 4;
	public static final int MESSAGE_REFRESH = 5;
	/**
	 * Values for viewAccessMode. GAMEPLAY takes touch input and runs only passive animations,
	 * ANIMATING ignores touch and runs any animation, LOCKED ignores touch and stops
	 * animationUpdate from doing anything.
	 */
	public static final int MODE_GAMEPLAY = 0;
	public static final int MODE_ANIMATING = 1;
	public static final int MODE_LOCKED = 2;
	
	/**
	 * Holds a square id, or a floater type id when mFloaterTypeBasedMovement is set; -1 means
	 * nothing is highlighted. onDraw compares it with each square's floaterTypeID to choose where
	 * highlights go.
	 */
	public short mHighlightedID = -1;
	protected boolean mPieceSelected = false;
	/**
	 * When true, selecting a piece marks every square carrying the same floater type as animated,
	 * so they all move together.
	 */
	protected boolean mFloaterTypeBasedMovement = false;
	
	protected int mActivePointerId = INVALID_POINTER_ID;
	
	/**
	 * Set to 0 on each new selection and by clearAllDraggingAndAnimation; nothing else in this
	 * class changes it.
	 */
	protected int m_movesMadeThisDrag = 0;

	/**
	 * Delay in ms between animation steps; each setupAnimation* call overwrites it with its
	 * aFrameTime.
	 */
	protected long m_animationFrameTime = 20; // 200 = 5 frames per second etc
	
	/**
	 * One of the MODE_* values; the starting 0 is MODE_GAMEPLAY.
	 */
	protected int viewAccessMode = 0;
	
	
	/**
	 * onSizeChanged and onDraw do nothing while this is false.
	 */
	protected boolean mViewInitialised = false;
	/**
	 * Written only by onSizeChanged, so getSizeSet turns true after the first size change seen
	 * while initialised.
	 */
	protected int mControlWidth = 0;
	protected int mControlHeight = 0;
	/**
	 * onSizeChanged resets this to false. When it is true, refreshGridPositions swaps width and
	 * height and turns the layout, and the full-grid bitmaps are built height by width and
	 * anchored at the first square of the last row.
	 */
	protected boolean mRotate90Degrees;
	/**
	 * Updated by onFocusChanged; together with touch mode being off, it turns on highlight
	 * drawing.
	 */
	protected boolean mHasFocus;
	
	/**
	 * Last pointer position, time and pressure read by onTouchEvent; time and pressure are
	 * recorded for every accepted event, but the position only in gameplay mode.
	 */
	protected short mCurrentPointerX = 0;
	protected short mCurrentPointerY = 0;
	protected long mCurrentPointerTime = 0;
	protected float mCurrentPointerPressure = 0;
	
	// pointer data
	protected short mDragStartX;
	/**
	 * Pointer position where the current selection began, set by selectPieceFromPointer.
	 */
	protected short mDragStartY;
	/**
	 * How far into the hit square the last pointer test fell, as 0..99 percent of its size, set by
	 * getSquareFromPointer and 0 on a miss; 30 px into an 80 px wide square gives 30*100/80 = 37.
	 */
	protected short m_selectionPctX;
	protected short m_selectionPctY;
	
	// Game State boolean settings
	protected boolean mDraggingAllowed = true;
	protected boolean mKeepSelectionAfterPointerPress = false; // If true, a pressed piece stays selected even when it isn't a legal drag target.
	/**
	 * Value onTouchEvent returns when it ignores or rejects an event: game over, a mode other than
	 * gameplay, or a press that hits no piece.
	 */
	protected boolean mTouchBooleanOnConsume = true;
	protected boolean mAutoRefreshAfterPassiveAnim = false; // If true, the board state is refreshed when a passive animation finishes.
	
	
	
	 // Grid size and cached bitmaps used for rendering
	protected int mGridWidth = 0;
	/**
	 * Pixel size of the laid-out grid: the sum of the first column's heights and of the first
	 * row's widths. The full-grid bitmaps are created at this size.
	 */
	protected int mGridHeight = 0;
	/**
	 * Number of filled cache slots. Slots fill in order from 0, and only clearAllBitmaps empties
	 * them, all at once.
	 */
	protected short mBitmapCount = 0;	
	/**
	 * Java runs these initialisers during the base constructor, before subclass fields are set, so
	 * the subclass's getMaxBitmaps must not depend on its own instance fields.
	 */
	protected Bitmap[] mBitmapArray = new Bitmap[getMaxBitmaps()];
	/**
	 * Drawable resource id for each cache slot; getBitmapIndex searches it to reuse bitmaps.
	 */
	protected int[] mDrawableRefArray = new int[getMaxBitmaps()];
	/**
	 * Within this class it is only ever reset to -1, by clearAllBitmaps.
	 */
	protected short[] mSquareTypeRefArray = new short[getMaxBitmaps()];
	/**
	 * Full-grid layers, each created once by its load*Image method and kept until clearAllBitmaps
	 * recycles it.
	 */
	protected Bitmap mBitmapBackground = null;
	protected Bitmap mBitmapBackground2 = null;
	protected Bitmap mBitmapForeground = null;
	/**
	 * Shared by every draw call; onDraw sets its alpha before each layer.
	 */
	protected final Paint mPaint = new Paint();
	
	/**
	 * A drop offset after n intervals is (n * this)^2 pixels.
	 */
	protected float m_animateMoveDropSpeedScaler;
	/**
	 * Resource ids shown in turn by a frame animation; a square shows the entry at frameAnimOffset
	 * + interval.
	 */
	protected int[] m_animateFrameDrawableIDs;
	protected int	m_animateFrameType;
	protected int m_animateAlphaEnd;
	protected int m_animateAlphaStart;
	/**
	 * -1 repeats forever, a positive count repeats that many more times and 0 ends after one pass;
	 * each repeat reverses m_animationDirection.
	 */
	protected int m_animateFrameRepeats;
	protected int	m_animateMoveStartShiftX;
	protected int	m_animateMoveStartShiftY;
	protected int	m_animateMoveEndShiftX;
	protected int	m_animateMoveEndShiftY;
	/**
	 * The step counter runs from its start value up to the maximum; reaching the maximum ends the
	 * animation or starts a repeat.
	 */
	protected int	m_animateMoveIntervalsMax;
	protected int	m_animateMoveIntervalsPassed;
	/**
	 * +1 or -1, flipped on each repeat; only alpha animations read it, to run their fade
	 * backwards.
	 */
	protected int	m_animationDirection;
	protected int 	m_animationType;
	/**
	 * Passive animations run while gameplay input is allowed; when they end they never call
	 * gameSpecificMakeMove or notify the activity.
	 */
	protected boolean m_animationPassive;
	
	/**
	 * A Handler made with the no-argument constructor is bound to the looper of the thread that
	 * creates the view, so animation steps run on that thread.
	 */
	protected RefreshHandler mRedrawHandler = new RefreshHandler();
	class RefreshHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {	
    		// Only MESSAGE_REFRESH advances the animation; other message codes are ignored.
    		if (msg.what == MESSAGE_REFRESH)
    		{
    			animationUpdate();
    		}
		}

		/**
		 * Dropping any pending refresh first keeps at most one step queued, so calling a setup
		 * method twice does not double the animation speed.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(MESSAGE_REFRESH);
			sendMessageDelayed(obtainMessage(MESSAGE_REFRESH), delayMillis);
		}
	};

	/**
	 * Both constructors only pass their arguments to View; the grid and handler are set up later
	 * by defineGrid and InitGridBaseView.
	 */
	public GridBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}


	public GridBaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public boolean hasViewBeenInitialised()
	{
		return mViewInitialised;
	}
	
	public boolean getSizeSet()
	{
		return mControlWidth != 0;
	}
	
	/**
	 * Must run before any non-passive animation ends, since animationUpdate then sends its
	 * completion message through this handler.
	 */
	public void InitGridBaseView(Handler aActivityHandler)
	{
		mActivityHandler = aActivityHandler;
	}
	
	/**
	 * Stopping the animation and its handler comes before recycling so no later step draws with
	 * recycled bitmaps; a nulled handler also stops the setup methods from scheduling more steps.
	 */
	public void cleanUpGridBaseView()
	{
		this.clearAllDraggingAndAnimation();
		this.handlerCleanUp();
		this.clearAllBitmaps();
		this.mActivityHandler = null;
	}
	
	/**
	 * Once mRedrawHandler is null, every scheduling call in this class checks for it and skips, so
	 * animations cannot restart.
	 */
	public void handlerCleanUp()
	{
		if (mRedrawHandler != null)
		{
			mRedrawHandler.removeCallbacksAndMessages(null);
			mRedrawHandler = null;
		}		
	}
	
	/**
	 * Called at the end of refreshGridPositions with the width and height after any rotation swap,
	 * once every square's size and position are set.
	 */
	public void postRefreshGridPositionsSpecific(int aWidth, int aHeight)
	{
		// Do any game specific squish/stretch functions here.
	}

	/**
	 * Runs after mRotate90Degrees is reset and before refreshGridPositions, so anything it sets
	 * that the layout reads takes effect in the same pass.
	 */
	public abstract void onSizeChangedSpecific(int w, int h);
	
	/**
	 * Called after each layout with false, and after passive animations when
	 * mAutoRefreshAfterPassiveAnim is set.
	 */
	public abstract void refreshBoardState(boolean background);
	/**
	 * Called once the last animation of a non-passive sequence ends, after the mode has returned
	 * to gameplay.
	 */
	public abstract void postAnimationRefreshBoardState(boolean background);
	public abstract boolean isGameOver();
	
	/**
	 * At the end of each non-passive animation, gameSpecificMakeMove(false) runs first.
	 * gameSpecificGetNextAnimation then returns true if it started another animation, or false to
	 * end the sequence.
	 */
	public abstract boolean gameSpecificMakeMove(boolean forceMove);
	public abstract boolean gameSpecificGetNextAnimation();
	
	/**
	 * Gets the highlighted id on pointer down; returning false drops the selection unless
	 * mKeepSelectionAfterPointerPress is set or dragging is off. This class ignores the drag
	 * callbacks' return values.
	 */
	public abstract boolean gameSpecificIsLegalDragTarget(int squareID);
	public abstract int gameSpecificDragFunction(short pointerX, short pointerY);
	public abstract int gameSpecificFinishDrag(short pointerX, short pointerY);
	
	/* Override to return false to keep accepting touch input once the game is over.
	 */
	public boolean inputNotAllowInEndGame()
	{
		return true;
	}
	
	public void setViewAccessMode(int mode)
	{
		this.viewAccessMode = mode;
	}
	
	public int getViewAccessMode()
	{
		return this.viewAccessMode;
	}
		
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		// A size change that arrives before initialisation is ignored, and this class never
		// replays it later.
		if (mViewInitialised)
		{
			mControlWidth = w;
			mControlHeight = h;
			mRotate90Degrees = false;
			this.setFocusable(true);
			this.onSizeChangedSpecific(w, h);
			this.refreshGridPositions(w, h);
			this.refreshBoardState(false);
		}
	}
	
	/**
	 * Scans row by row and returns the first square with that id, so with duplicate ids the
	 * earliest in row-major order wins; returns null if no square matches.
	 */
	public GridSquareBase getSquare(int tileID)
	{
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				if (gridDefinition[i][j].id == tileID)
				{
					return gridDefinition[i][j];
				}
			}
		}
		return null;
	}
	
	/**
	 * The grid is indexed [row][column], so Y picks the row and X the column; out-of-range
	 * positions, including those past the end of a shorter row, give null.
	 */
	public GridSquareBase getSquareFromGridPos(int aGridPosX, int aGridPosY)
	{
		if (aGridPosY < gridDefinition.length && aGridPosY >= 0 && aGridPosX < gridDefinition[aGridPosY].length && aGridPosX >= 0)	
		{
			return gridDefinition[aGridPosY][aGridPosX];
		}
		return null;
	}
	
	/**
	 * Sets the same absolute offset on every animated square and invalidates the union of their
	 * old and new rectangles so the previous image is erased. With posX 100, sizeX 50, old shift 0
	 * and new shift 20, the X bounds become 100..170.
	 */
	public void setDragShift(int dragShiftX, int dragShiftY)
	{
		// Minimums start high and maximums at 0, so the first animated square's edges replace
		// them.
		int invalMinX = 9999;
		int invalMinY = 9999;
		int invalMaxX = 0;
		int invalMaxY = 0;
		
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				GridSquareBase square = gridDefinition[i][j];
				if (square.beingAnimated)
				{
					//adjust previous position
					if (square.posX + square.floaterShiftX < invalMinX)
					{
						invalMinX = square.posX + square.floaterShiftX;
					}
					if (square.posY + square.floaterShiftY < invalMinY)
					{
						invalMinY = square.posY + square.floaterShiftY;
					}
					if (square.posX + square.floaterShiftX + square.sizeX > invalMaxX)
					{
						invalMaxX = square.posX + square.floaterShiftX + square.sizeX;
					}
					if (square.posY + square.floaterShiftY + square.sizeY > invalMaxY)
					{
						invalMaxY = square.posY + square.floaterShiftY + square.sizeY;
					}
					
					// The shift is an absolute offset from the square's position, not an
					// increment, and is stored as a short.
					square.floaterShiftX = (short) dragShiftX;
					square.floaterShiftY = (short) dragShiftY;
										
					if (square.posX + square.floaterShiftX < invalMinX)
					{
						invalMinX = square.posX + square.floaterShiftX;
					}
					if (square.posY + square.floaterShiftY < invalMinY)
					{
						invalMinY = square.posY + square.floaterShiftY;
					}
					if (square.posX + square.floaterShiftX + square.sizeX > invalMaxX)
					{
						invalMaxX = square.posX + square.floaterShiftX + square.sizeX;
					}
					if (square.posY + square.floaterShiftY + square.sizeY > invalMaxY)
					{
						invalMaxY = square.posY + square.floaterShiftY + square.sizeY;
					}
				}
			}
		}
		invalidate(invalMinX, invalMinY, invalMaxX, invalMaxY);
	}
	
	/**
	 * Single-square form used by drop animations, where squares move by different amounts. A zero
	 * shift is skipped unless aForce is set, and squares that are not animated are left alone
	 * without any invalidation.
	 */
	public void setDragShift_Single(GridSquareBase aGridSquare, int dragShiftX, int dragShiftY, boolean aForce)
	{
		int invalMinX = 9999;
		int invalMinY = 9999;
		int invalMaxX = 0;
		int invalMaxY = 0;

		if (aGridSquare.beingAnimated)
		{
			if (dragShiftX == 0 && dragShiftY == 0 && !aForce)
			{
				return;
			}
			//adjust previous position
			if (aGridSquare.posX + aGridSquare.floaterShiftX < invalMinX)
			{
				invalMinX = aGridSquare.posX + aGridSquare.floaterShiftX;
			}
			if (aGridSquare.posY + aGridSquare.floaterShiftY < invalMinY)
			{
				invalMinY = aGridSquare.posY + aGridSquare.floaterShiftY;
			}
			if (aGridSquare.posX + aGridSquare.floaterShiftX + aGridSquare.sizeX > invalMaxX)
			{
				invalMaxX = aGridSquare.posX + aGridSquare.floaterShiftX + aGridSquare.sizeX;
			}
			if (aGridSquare.posY + aGridSquare.floaterShiftY + aGridSquare.sizeY > invalMaxY)
			{
				invalMaxY = aGridSquare.posY + aGridSquare.floaterShiftY + aGridSquare.sizeY;
			}
			
			aGridSquare.floaterShiftX = (short) dragShiftX;
			aGridSquare.floaterShiftY = (short) dragShiftY;
								
			if (aGridSquare.posX + aGridSquare.floaterShiftX < invalMinX)
			{
				invalMinX = aGridSquare.posX + aGridSquare.floaterShiftX;
			}
			if (aGridSquare.posY + aGridSquare.floaterShiftY < invalMinY)
			{
				invalMinY = aGridSquare.posY + aGridSquare.floaterShiftY;
			}
			if (aGridSquare.posX + aGridSquare.floaterShiftX + aGridSquare.sizeX > invalMaxX)
			{
				invalMaxX = aGridSquare.posX + aGridSquare.floaterShiftX + aGridSquare.sizeX;
			}
			if (aGridSquare.posY + aGridSquare.floaterShiftY + aGridSquare.sizeY > invalMaxY)
			{
				invalMaxY = aGridSquare.posY + aGridSquare.floaterShiftY + aGridSquare.sizeY;
			}

			invalidate(invalMinX, invalMinY, invalMaxX, invalMaxY);
		}
	}
	
	/**
	 * Advances the current animation by one step and reschedules itself. It only runs when not
	 * locked, and then only in animating mode or in gameplay with a passive animation, so
	 * switching a non-passive animation to gameplay stops it.
	 */
	public void animationUpdate()
	{		
		if ((!(viewAccessMode == MODE_LOCKED)) && (viewAccessMode == MODE_ANIMATING || (viewAccessMode == MODE_GAMEPLAY && m_animationPassive) ))
		{
			// Repeat handling at the end of a cycle, for every type except MOVE. Setting the
			// counter to -1 makes the next increment start the new cycle at 0.
			if (m_animateMoveIntervalsPassed >= m_animateMoveIntervalsMax
					&& m_animationType != ANIMATION_MOVE)
			{
				boolean repeatAnim = false;
				if (m_animateFrameRepeats == -1)
				{
					repeatAnim = true;
				}
				if (m_animateFrameRepeats > 0)
				{
					m_animateFrameRepeats--;
					repeatAnim = true;
				}
				if (repeatAnim)
				{
					m_animateMoveIntervalsPassed = -1;
					m_animationDirection = -m_animationDirection;
				}
			}
			// Nothing is rescheduled in this branch, so the chain ends here unless
			// gameSpecificGetNextAnimation starts a new animation, which schedules its own steps.
			if (m_animateMoveIntervalsPassed >= m_animateMoveIntervalsMax)
			{								
				if (m_animationPassive == false)
				{			
					// The move is applied before asking for the next animation, so the subclass
					// plans it from the updated board.
					this.gameSpecificMakeMove(false);	
					//check if there are any more animations. If not, set the access mode and exit.
					if (gameSpecificGetNextAnimation() == false)
					{
						mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_ANIMATION_COMPLETE_MOVE+m_animationType));
						// The mode returns to gameplay before the refresh callback, so touch input
						// works again when the subclass redraws.
						viewAccessMode = MODE_GAMEPLAY;
						postAnimationRefreshBoardState(false);
					}
				} else if (mAutoRefreshAfterPassiveAnim) {
					refreshBoardState(false);
				}
			}
			else
			{		
				m_animateMoveIntervalsPassed++;
				if (m_animationType == ANIMATION_MOVE)
				{
					// Eases the move: sin(pi*t - pi/2) runs from -1 to 1 and is mapped to 0..1.
					// With a maximum of 10 intervals, step 5 gives sin(0) = 0, or 0.5 of the end
					// shift, and step 10 gives the full shift.
					double sineWaveAdjusted = Math.sin( Math.PI*m_animateMoveIntervalsPassed / (float)m_animateMoveIntervalsMax - Math.PI/2.0);
					sineWaveAdjusted = (1+sineWaveAdjusted)/2.0;
					int shiftX = (int) (m_animateMoveEndShiftX*sineWaveAdjusted);
					int shiftY = (int) (m_animateMoveEndShiftY*sineWaveAdjusted);
					// never shift past the end position
					if (Math.abs(shiftX) > Math.abs(m_animateMoveEndShiftX))
					{
						shiftX = m_animateMoveEndShiftX;
					}
					if (Math.abs(shiftY) > Math.abs(m_animateMoveEndShiftY))
					{
						shiftY = m_animateMoveEndShiftY;
					}
					// The end shift is a distance added to the start shift, not an absolute
					// target; setupAnimation_Auto passes 0 as start and the pixel distance between
					// squares as end.
					setDragShift(m_animateMoveStartShiftX+shiftX, m_animateMoveStartShiftY+shiftY);
				} else
				if (m_animationType == ANIMATION_MOVE_DROP)
				{		
					// Each animated square falls by (intervals * scaler)^2, delayed by its
					// frameAnimOffset. With scaler 2 and offset 0, step 5 gives (5*2)^2 = 100 px.
					// When every square has landed, the counter jumps to the maximum so the next
					// step finishes.
					boolean allDone = true;
					for (int i = 0; i < gridDefinition.length; i++)
					{
						for (int j = 0; j < gridDefinition[i].length; j++)
						{
							if (gridDefinition[i][j].beingAnimated == true)
							{
								int intervalsPassed = m_animateMoveIntervalsPassed;
								intervalsPassed -= gridDefinition[i][j].frameAnimOffset;
								if (intervalsPassed < 0)
								{
									intervalsPassed = 0;
								}
								float shiftY = intervalsPassed*m_animateMoveDropSpeedScaler;
								shiftY *= shiftY;
								// The offset only grows, so this branch expects an end Y at or
								// beyond the start Y; until that point the square keeps falling,
								// up to the 10000-interval cap.
								if (m_animateMoveStartShiftY + (int)shiftY >= m_animateMoveEndShiftY)
								{
									// Forced so the landing snap still redraws when the end shift
									// is 0.
									setDragShift_Single(gridDefinition[i][j], m_animateMoveStartShiftX, m_animateMoveEndShiftY, true);
								} else
								{
									allDone = false;
									setDragShift_Single(gridDefinition[i][j], m_animateMoveStartShiftX, m_animateMoveStartShiftY + (int)shiftY, false);
								}
							}
						}
					}
					if (allDone)
					{
						m_animateMoveIntervalsPassed = m_animateMoveIntervalsMax;
					}
				} else
				if (m_animationType == ANIMATION_FRAME)
				{
					// Frame index = frameAnimOffset + step. With 5 drawables and 3 extra intervals
					// the maximum is 7, and a square with offset -3 shows frames 0..4 during steps
					// 3..7.
					for (int i = 0; i < gridDefinition.length; i++)
					{
						for (int j = 0; j < gridDefinition[i].length; j++)
						{
							if (gridDefinition[i][j].beingAnimated == true)
							{
								int index = gridDefinition[i][j].frameAnimOffset+m_animateMoveIntervalsPassed;
								// Indices outside the array are skipped, so offsets can delay a
								// square's frames or cut them short without error.
								if (index >= 0 && index < m_animateFrameDrawableIDs.length)
								{
									if (m_animateFrameType == ANIMATION_FRAME_BASE)
									{
										loadBaseImage(gridDefinition[i][j].id, 
												m_animateFrameDrawableIDs[index]);
									} else
									if (m_animateFrameType == ANIMATION_FRAME_HIGHLIGHT)
									{
										loadHighlightImage(gridDefinition[i][j].id, 
												m_animateFrameDrawableIDs[index]);
									} else
									if (m_animateFrameType == ANIMATION_FRAME_EXTRA)
									{
										loadExtraImage(gridDefinition[i][j].id, 
												m_animateFrameDrawableIDs[index]);
									} else
									{
										// The square's current floater type is passed back in, so
										// only the image changes.
										loadFloaterImage(gridDefinition[i][j].id, 
														m_animateFrameDrawableIDs[index], gridDefinition[i][j].floaterTypeID);	
									}
								}
							}
						}
					}
				} else
				if (m_animationType == ANIMATION_ALPHA)
				{
					// Linear fade. From 0 to 255 over 5 intervals, step 2 gives 2*255/5 = 102;
					// with direction -1 it gives 255 - 102 = 153.
					float diff = m_animateAlphaEnd - m_animateAlphaStart;					
					int diffAddon = (int) (m_animateMoveIntervalsPassed * diff / m_animateMoveIntervalsMax);
					if (m_animationDirection == -1)
					{
						diffAddon = ((int) diff) - diffAddon;
					}
					short newAlpha = (short)(m_animateAlphaStart + diffAddon);
					for (int i = 0; i < gridDefinition.length; i++)
					{
						for (int j = 0; j < gridDefinition[i].length; j++)
						{
							if (gridDefinition[i][j].beingAnimated == true)
							{
								if (m_animateFrameType == ANIMATION_FRAME_BASE)
								{
									gridDefinition[i][j].baseAlpha = newAlpha;
								} else
								if (m_animateFrameType == ANIMATION_FRAME_EXTRA)
								{
									gridDefinition[i][j].extraAlpha = newAlpha;
								} else
								{
									gridDefinition[i][j].floaterAlpha = newAlpha;
								}
								// Only the square's own rectangle is invalidated; the floater
								// shift is not added.
								invalidate(gridDefinition[i][j].posX, gridDefinition[i][j].posY,
											gridDefinition[i][j].posX + gridDefinition[i][j].sizeX,
											gridDefinition[i][j].posY + gridDefinition[i][j].sizeY);
							}
						}
					}
				}
				
				// After cleanUpGridBaseView the handler is null, so no further step is scheduled.
				if (mRedrawHandler != null) {
					mRedrawHandler.sleep(m_animationFrameTime);
				}		
			}			
		}
	}
	
	
	/**
	 * Clears the current selection, then selects the piece under the pointer. It returns false
	 * when the game is over, the pointer is on no square, or the square has no floater
	 * (floaterTypeID -1); the selection stays cleared in each case.
	 */
	public boolean selectPieceFromPointer(short aX, short aY)
	{
		if (!isGameOver())
		{
			mHighlightedID = -1;
			mPieceSelected = false;
			GridSquareBase selectedSquare = getSquareFromPointer(aX, aY);
			if (selectedSquare != null)
			{
				if (selectedSquare.floaterTypeID != -1)
				{
					if (mFloaterTypeBasedMovement)
					{
						mHighlightedID = selectedSquare.floaterTypeID;
						// The type-based call clears every other square's flag; the square-id call
						// does not, so onTouchEvent clears all flags first.
						setBeingAnimated_FloatType(mHighlightedID);
					} else {
						mHighlightedID = selectedSquare.id;
						setBeingAnimated_SquareID(mHighlightedID);
					}
					m_movesMadeThisDrag = 0;	
					mPieceSelected = true;
					mDragStartX = aX;	
					mDragStartY = aY;
					// A zero shift invalidates the piece's area, so it redraws in onDraw's last
					// pass, which puts animated floaters on top.
					setDragShift(0, 0);
					return true;
				}
			}	
		}
		return false;
	}
	
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
    	super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    	mHasFocus = gainFocus;
    	this.invalidate();
    }

	/**
	 * Sets the capacity of the bitmap cache; getBitmapIndex stops adding bitmaps once mBitmapCount
	 * reaches it.
	 */
	public abstract int getMaxBitmaps();

	
	/**
	 * Flips the selection only while something is highlighted; otherwise it returns the current
	 * flag unchanged.
	 */
	public boolean toggleSelectPiece()
	{
		if (mHighlightedID >= 0)
		{
			mPieceSelected = !mPieceSelected;
		}
		return mPieceSelected;
	}
	
	/**
	 * Other squares keep their flags, and an unknown id does nothing.
	 */
	public void setBeingAnimated_SquareID(int tileID)
	{
		GridSquareBase square = getSquare(tileID);
		if (square != null)
		{
			square.beingAnimated = true;
		}
	}
	
	/**
	 * frameAnimOffset is added to the step by frame animations and subtracted from it by drop
	 * animations.
	 */
	public void setFrameAnimOffset_SquareID(int tileID, int offset)
	{
		GridSquareBase square = getSquare(tileID);
		if (square != null)
		{
			square.frameAnimOffset = (short) offset;
		}
	}
	
	/**
	 * Every square's flag is reset, then set again where the type matches; passing -1 marks every
	 * square that has no floater.
	 */
	public void setBeingAnimated_FloatType(short floatableTypeID)
	{
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				gridDefinition[i][j].beingAnimated = false;
				if (gridDefinition[i][j].floaterTypeID == floatableTypeID)
				{
					gridDefinition[i][j].beingAnimated = true;
				}
			}
		}
	}
	
	public void clearBeingAnimated()
	{
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				gridDefinition[i][j].beingAnimated = false;
			}
		}
	}
	
	/**
	 * Cancels any pending animation step, drops the selection flag (mHighlightedID is kept) and
	 * returns every floater to rest. Squares that were moving or shifted are marked for rendering
	 * so onDraw repaints their old places.
	 */
	public void clearAllDraggingAndAnimation()
	{			
		if (mRedrawHandler != null)
		{
			mRedrawHandler.removeCallbacksAndMessages(null);
		}
		//clear the current selection so the drag functions are no longer used.
		m_movesMadeThisDrag = 0;
		mPieceSelected = false;
		
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				if (gridDefinition[i][j].beingAnimated == true 
						|| (gridDefinition[i][j].floaterShiftX != 0 || gridDefinition[i][j].floaterShiftY != 0))
				{
					gridDefinition[i][j].needsRendering = true;
				}
				gridDefinition[i][j].beingAnimated = false;
				gridDefinition[i][j].floaterShiftX = 0;
				gridDefinition[i][j].floaterShiftY = 0;
			}
		}	
		invalidate();
	}
	
	/**
	 * Returns the first square in row-major order whose half-open rectangle [pos, pos+size) holds
	 * the point, or null on a miss; as a side effect it sets the selection percentages.
	 */
	public GridSquareBase getSquareFromPointer(short aX, short aY)
	{
		m_selectionPctX = 0;
		m_selectionPctY = 0;
		int pointerX = aX;
		int pointerY = aY;
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				if (pointerX >= gridDefinition[i][j].posX && 
						pointerX < ( gridDefinition[i][j].posX + gridDefinition[i][j].sizeX)
						&& pointerY >= gridDefinition[i][j].posY && pointerY < (gridDefinition[i][j].posY + gridDefinition[i][j].sizeY) )
				{
					int intoX = pointerX - gridDefinition[i][j].posX;
					int intoY = pointerY - gridDefinition[i][j].posY;
					m_selectionPctX = (short) (intoX * 100 / gridDefinition[i][j].sizeX);
					m_selectionPctY = (short) (intoY * 100 / gridDefinition[i][j].sizeY);
					return gridDefinition[i][j];
				}
			}
		}
		return null;
	}
	
	/**
	 * Same search as getSquare, taking a short id.
	 */
	public GridSquareBase getSquareOfSquareID(short squareID)
	{
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				if (gridDefinition[i][j].id == squareID)
				{
					return gridDefinition[i][j];
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the first square in row-major order with that floater type; -1 finds the first empty
	 * square.
	 */
	public GridSquareBase getSquareOfFloaterID(short floatableTypeID)
	{
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				if (gridDefinition[i][j].floaterTypeID == floatableTypeID)
				{
					return gridDefinition[i][j];
				}
			}
		}
		return null;
	}
	
	/**
	 * Unlike the move setups, this calls animationUpdate at once: the counter goes from -1 to 0
	 * and the start alpha is applied before the first delay.
	 */
	public void setupAnimation_Alpha(int aFrom, int aTo, int aPartAnimating, int aIntervals, int aRepeats, int aFrameTime, boolean aPassive)
	{
		m_animationPassive = aPassive;
		if (aPassive)
		{
			viewAccessMode = MODE_GAMEPLAY;
		} else
		{
			viewAccessMode = MODE_ANIMATING;
		}
		m_animationType = ANIMATION_ALPHA;
		m_animateFrameType = aPartAnimating;
		m_animationFrameTime = aFrameTime;
		m_animateFrameRepeats = aRepeats;
		m_animationDirection = 1;
		
		m_animateMoveIntervalsPassed = -1;
		m_animateMoveIntervalsMax = aIntervals;
		m_animateAlphaStart = aFrom;
		m_animateAlphaEnd = aTo;
		animationUpdate();
	}
	
	/**
	 * The maximum step is length - 1 + aExtraIntervals, and the immediate first step shows the
	 * entry at each square's offset + 0.
	 */
	public void setupAnimation_Frame(int[] drawableIDs, int aExtraIntervals, int aPartAnimating, int aRepeats, int aFrameTime, boolean aPassive)
	{
		m_animationPassive = aPassive;
		if (aPassive)
		{
			viewAccessMode = MODE_GAMEPLAY;
		} else
		{
			viewAccessMode = MODE_ANIMATING;
		}		
		m_animationType = ANIMATION_FRAME;
		m_animateFrameType = aPartAnimating;
		m_animationFrameTime = aFrameTime;
		m_animateFrameRepeats = aRepeats;
		
		m_animateMoveIntervalsPassed = -1;
		m_animateMoveIntervalsMax = (drawableIDs.length-1) + aExtraIntervals;
		m_animateFrameDrawableIDs = drawableIDs;
		animationUpdate();
	}
	
	/**
	 * The squares to move must already be marked as animated. The first step comes only after
	 * aFrameTime, and interval counts of 1 or less are raised to 2.
	 */
	public void setupAnimation(int aStartShiftX, int aStartShiftY, int aEndShiftX, int aEndShiftY, int aIntervals, int aFrameTime)
	{
		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;
		m_animationType = ANIMATION_MOVE;
		m_animationFrameTime = aFrameTime;
		m_animateMoveIntervalsPassed = 0;
		m_animateFrameRepeats = 0;
		
		// start from scratch
		m_animateMoveStartShiftX = aStartShiftX;
		m_animateMoveStartShiftY = aStartShiftY;
		m_animateMoveEndShiftX = aEndShiftX;
		m_animateMoveEndShiftY = aEndShiftY;
		m_animateMoveIntervalsMax = aIntervals;
		if (m_animateMoveIntervalsMax <= 1)
		{
			m_animateMoveIntervalsMax = 2;
		}
		if (mRedrawHandler != null)
		{
			mRedrawHandler.sleep(m_animationFrameTime);
		}
	}
	
	/* Moves the floater of square aFromId over to square aToId in aIntervals steps,
	 * aFrameTime ms apart. It returns immediately.
	 */
	public void setupAnimation_Auto(int aFromId, int aToId, int aIntervals, int aFrameTime)
	{
		// The source is marked before either lookup; if either id is unknown, nothing is
		// scheduled, but a source that was found stays marked as animated.
		setBeingAnimated_SquareID(aFromId);
		GridSquareBase squareFrom = getSquare(aFromId);
		GridSquareBase squareTo = getSquare(aToId);
		if (squareFrom != null && squareTo != null)
		{
			viewAccessMode = MODE_ANIMATING;
			m_animationPassive = false;
			m_animationType = ANIMATION_MOVE;
			m_animationFrameTime = aFrameTime;
			m_animateMoveIntervalsPassed = 0;
			m_animateFrameRepeats = 0;
			
			// start from scratch
			m_animateMoveStartShiftX = 0;			
			m_animateMoveStartShiftY = 0;			
			// The end shift is the pixel distance between the two squares; moving from posX 40 to
			// posX 120 gives 80.
			m_animateMoveEndShiftX = squareTo.posX - squareFrom.posX;
			m_animateMoveEndShiftY = squareTo.posY - squareFrom.posY;
			m_animateMoveIntervalsMax = aIntervals;
			if (m_animateMoveIntervalsMax <= 1)
			{
				m_animateMoveIntervalsMax = 2;
			}
			if (mRedrawHandler != null)
			{
				mRedrawHandler.sleep(m_animationFrameTime);
			}
		}
	}
	
	/**
	 * The maximum of 10000 intervals is only a cap; the drop normally finishes sooner, when every
	 * square lands and animationUpdate jumps the counter to the maximum.
	 */
	public void setupAnimation_Drop(int aStartShiftX, int aStartShiftY, int aEndShiftX, int aEndShiftY, float aDropScaler, int aFrameTime)
	{
		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;
		m_animationType = ANIMATION_MOVE_DROP;
		m_animationFrameTime = aFrameTime;
		m_animateMoveIntervalsPassed = 0;
		m_animateFrameRepeats = 0;
		
		// start from scratch
		m_animateMoveStartShiftX = aStartShiftX;
		m_animateMoveStartShiftY = aStartShiftY;
		m_animateMoveEndShiftX = aEndShiftX;
		m_animateMoveEndShiftY = aEndShiftY;
		m_animateMoveIntervalsMax = 10000;
		m_animateMoveDropSpeedScaler = aDropScaler;
		if (m_animateMoveIntervalsMax <= 1)
		{
			m_animateMoveIntervalsMax = 2;
		}
		if (mRedrawHandler != null)
		{
			mRedrawHandler.sleep(m_animationFrameTime);
		}
	}
	
	/**
	 * Like setupAnimation_Auto but falling; the drop step keeps X at the start shift, so only the
	 * vertical distance between the squares is used.
	 */
	public void setupAnimation_Drop_Auto(int aFromId, int aToId, float aDropScaler, int aFrameTime)
	{
		setBeingAnimated_SquareID(aFromId);
		GridSquareBase squareFrom = getSquare(aFromId);
		GridSquareBase squareTo = getSquare(aToId);
		if (squareFrom != null && squareTo != null)
		{
			viewAccessMode = MODE_ANIMATING;
			m_animationPassive = false;
			m_animationType = ANIMATION_MOVE_DROP;
			m_animationFrameTime = aFrameTime;
			m_animateMoveIntervalsPassed = 0;
			m_animateFrameRepeats = 0;
			
			// start from scratch
			m_animateMoveStartShiftX = 0;			
			m_animateMoveStartShiftY = 0;			
			m_animateMoveEndShiftX = squareTo.posX - squareFrom.posX;
			m_animateMoveEndShiftY = squareTo.posY - squareFrom.posY;
			m_animateMoveIntervalsMax = 10000;
			m_animateMoveDropSpeedScaler = aDropScaler;
			if (m_animateMoveIntervalsMax <= 1)
			{
				m_animateMoveIntervalsMax = 2;
			}
			if (mRedrawHandler != null)
			{
				mRedrawHandler.sleep(m_animationFrameTime);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns before recording pointer data, so nothing about the event is stored once the
		// game is over and input is blocked.
		if (isGameOver() && inputNotAllowInEndGame())
		{
			return mTouchBooleanOnConsume;
		}
		mCurrentPointerTime = event.getEventTime();
		mCurrentPointerPressure = event.getPressure();
				
		if (viewAccessMode == MODE_GAMEPLAY)
		{ 
			boolean hasMultiTouch;
			// Build.VERSION.SDK is the API level as a string; level 5 and above take the
			// pointer-id path through PointerAPIWrapper.
			if (Integer.parseInt(Build.VERSION.SDK)  >= 5)
			{
				hasMultiTouch = true;
			} else {
				hasMultiTouch = false;
			}

			if (hasMultiTouch == false)
			{		
				mCurrentPointerX = (short) event.getX();
				mCurrentPointerY = (short) event.getY();			
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// Clearing first resets any earlier drag's shifts and flags before the new
					// selection marks squares.
					this.clearAllDraggingAndAnimation();
					if (this.selectPieceFromPointer( (short) event.getX(), (short) event.getY()) == false)
					{
						return mTouchBooleanOnConsume;
					}
					// A press on a piece that may not be dragged is dropped at once, but only
					// while dragging is allowed and keep-selection is off.
					if (mDraggingAllowed && gameSpecificIsLegalDragTarget(mHighlightedID) == false
							&& mKeepSelectionAfterPointerPress == false)
					{
						this.clearAllDraggingAndAnimation();
						mHighlightedID = -1;	
						mPieceSelected = false;
					}
				} else 
				if (event.getAction() == MotionEvent.ACTION_MOVE)
				{
					if (viewAccessMode == MODE_GAMEPLAY)
					{
						// Moves are only passed on while a piece is selected and dragging is
						// allowed.
						if (mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed)
						{
							gameSpecificDragFunction((short) event.getX(), (short) event.getY());
						}	
					}
				} else			
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					if (mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed)
					{
						gameSpecificFinishDrag((short) event.getX(), (short) event.getY());
					}			
				}
			} else
			{
				mCurrentPointerX = (short) event.getX();
				mCurrentPointerY = (short) event.getY();
				// A secondary pointer lifting is treated as a full ACTION_UP, which ends the drag.
				int eventType = PointerAPIWrapper.getActionType(event);
				if (PointerAPIWrapper.isACTION_POINTER_UP_event(event))
				{
					eventType = MotionEvent.ACTION_UP;
				}
				switch (eventType) {
                case MotionEvent.ACTION_DOWN: {					
                	// Remember where we started
	                mActivePointerId = PointerAPIWrapper.getPointerId(event, 0);
	                this.clearAllDraggingAndAnimation();
	                if (this.selectPieceFromPointer( (short) event.getX(), (short) event.getY()) == false)
					{
						return mTouchBooleanOnConsume;
					}
                    if (mDraggingAllowed && gameSpecificIsLegalDragTarget(mHighlightedID) == false
                    		&& mKeepSelectionAfterPointerPress == false)
                    {
                    	this.clearAllDraggingAndAnimation();
                    	mHighlightedID = -1;	
                    	mPieceSelected = false;
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                	// After up or cancel the id is invalid, so stray moves are ignored until the
                	// next down.
                	if (mActivePointerId != INVALID_POINTER_ID)
                	{
	                    if (viewAccessMode == MODE_GAMEPLAY)
	                    {
	                    	if (mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed)
	                    	{
	                    		// Find the index of the active pointer and fetch its position
	                    		final int pointerIndex = 
	                    				PointerAPIWrapper.findPointerIndex(event, mActivePointerId);

	                    		final float x = PointerAPIWrapper.getXFromIndex(event, pointerIndex);
	                    		final float y = PointerAPIWrapper.getYFromIndex(event, pointerIndex);
	                    		mCurrentPointerX = (short) x;
	                    		mCurrentPointerY = (short) y;

	                    		gameSpecificDragFunction((short) x, (short) y);
	                    	}	
	                    }
	                    // The whole view is invalidated on each tracked move, whether or not a
	                    // piece is being dragged.
	                    invalidate();
                	}
                	break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    mActivePointerId = INVALID_POINTER_ID;
                    if (mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed)
                    {
                    	gameSpecificFinishDrag((short) event.getX(), (short) event.getY());
                    }
                    break;
                }   
            }
			}
		} else
		{
			return mTouchBooleanOnConsume;
		}
		// Events handled in gameplay mode are always reported as consumed.
		return true;
	}
	

	/* Recycles all the bitmaps and releases all the memory to garbage collect. 
	 */
	public void clearAllBitmaps()
	{
		// Each full-grid bitmap is recycled and nulled, so the matching load*Image call builds it
		// again next time.
		if (mBitmapBackground != null)
		{
			mBitmapBackground.recycle();
			mBitmapBackground = null;
		}
		if (mBitmapBackground2 != null)
		{
			mBitmapBackground2.recycle();
			mBitmapBackground2 = null;
		}
		if (mBitmapForeground != null)
		{
			mBitmapForeground.recycle();
			mBitmapForeground = null;
		}	
		// The count resets to 0 and every non-null slot is recycled and emptied, with its
		// reference entries set to -1.
		mBitmapCount = 0;
		for (int i = 0; i < getMaxBitmaps(); i++)
		{
			if (mBitmapArray[i] != null)
			{
				mBitmapArray[i].recycle();
				mBitmapArray[i] = null;
				mDrawableRefArray[i] = -1;
				mSquareTypeRefArray[i] = -1;
			}
		}
	}
	
	/**
	 * Looks up the cache by drawable id only, so the first size rendered for a drawable is reused
	 * for every square that later asks for it. On a miss it draws the resource at the square's
	 * size into the next slot and returns that slot. It returns -1 for an unknown square or a full
	 * cache; the assert only fires when assertions are on.
	 */
	public int getBitmapIndex(int tileID, int drawableID)
	{		
		for (int i = 0; i < mBitmapCount; i++)
		{
			if (mDrawableRefArray[i] == drawableID)
			{				
				return i;
			}
		}

		if (mBitmapCount < getMaxBitmaps())
		{
			GridSquareBase square = getSquare(tileID);
			if (square == null)
			{
				return -1;
			}
			Resources r = this.getContext().getResources();
			Drawable tilePNG = r.getDrawable(drawableID);
			Bitmap bitmap = Bitmap.createBitmap(square.sizeX, square.sizeY, 
			                                    Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			tilePNG.setBounds(0, 0, square.sizeX, square.sizeY);
			tilePNG.draw(canvas);			
			mBitmapArray[mBitmapCount] = bitmap;
			mDrawableRefArray[mBitmapCount] = drawableID;
			mBitmapCount++;
			return mBitmapCount-1;
		} else
		{
			assert false;
		}
		return -1;
	}
	
	/**
	 * Same cache, but the bitmap is drawn at the given size rather than at a square's size.
	 */
	public int getBitmapIndex(int sizeX, int sizeY, int drawableID)
	{		
		for (int i = 0; i < mBitmapCount; i++)
		{
			if (mDrawableRefArray[i] == drawableID)
			{				
				return i;
			}
		}

		if (mBitmapCount < getMaxBitmaps())
		{
			Resources r = this.getContext().getResources();
			Drawable tilePNG = r.getDrawable(drawableID);
			Bitmap bitmap = Bitmap.createBitmap(sizeX, sizeY, 
			                                    Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			tilePNG.setBounds(0, 0, sizeX, sizeY);
			tilePNG.draw(canvas);			
			mBitmapArray[mBitmapCount] = bitmap;
			mDrawableRefArray[mBitmapCount] = drawableID;
			mBitmapCount++;
			return mBitmapCount-1;
		} else
		{
			assert false;
		}
		return -1;
	}
		
	
	/**
	 * The load*Image methods follow one pattern: a drawable id of -1 clears the layer; otherwise
	 * the layer is set to the cache index and redrawn only when that index changes.
	 */
	public void loadBaseImage(int tileID, int drawableID)
	{
		if (drawableID == -1)
		{
			GridSquareBase square = getSquare(tileID);
			if (square != null)
			{
				square.baseImageID = -1;
				square.needsRendering = true;
				invalidate(square.posX, square.posY,
						square.posX + square.sizeX,
						square.posY + square.sizeY);
			}
		} else
		{
			int bitmapIndex = getBitmapIndex(tileID, drawableID);
			if (bitmapIndex != -1)
			{
				GridSquareBase square = getSquare(tileID);
				if (square != null)
				{
					if (square.baseImageID != (short) bitmapIndex)
					{
						square.baseImageID = (short) bitmapIndex;
						square.needsRendering = true;
						invalidate(square.posX, square.posY,
								square.posX + square.sizeX,
								square.posY + square.sizeY);
					}
				}
			}
		}
	}
	
	/**
	 * A change of floater type alone also triggers the update; clearing the image also clears the
	 * type, so the square stops counting as a piece.
	 */
	public void loadFloaterImage(int tileID, int drawableID, short floaterTypeID)
	{
		if (drawableID == -1)
		{
			GridSquareBase square = getSquare(tileID);
			if (square != null)
			{
				square.floaterImageID = -1;
				square.floaterTypeID = -1;	
				square.needsRendering = true;
				invalidate(square.posX, square.posY,
						square.posX + square.sizeX,
						square.posY + square.sizeY);
			}
		} else
		{
			int bitmapIndex = getBitmapIndex(tileID, drawableID);
			if (bitmapIndex != -1)
			{
				GridSquareBase square = getSquare(tileID);
				if (square != null)
				{
					if (square.floaterImageID != (short) bitmapIndex || square.floaterTypeID != floaterTypeID)
					{
						square.floaterImageID = (short) bitmapIndex;
						square.floaterTypeID = floaterTypeID;	
						square.needsRendering = true;
						square.floaterAlpha = 255; // a newly loaded floater is fully opaque
						invalidate(square.posX, square.posY,
								square.posX + square.sizeX,
								square.posY + square.sizeY);
					}
				}
			}
		}
	}
	
	public void loadHighlightImage(int tileID, int drawableID)
	{
		if (drawableID == -1)
		{
			GridSquareBase square = getSquare(tileID);
			if (square != null)
			{
				square.highlightImageID = -1;	
				square.needsRendering = true;
				invalidate(square.posX, square.posY,
						square.posX + square.sizeX,
						square.posY + square.sizeY);
			}
		} else
		{
			int bitmapIndex = getBitmapIndex(tileID, drawableID);
			if (bitmapIndex != -1)
			{
				GridSquareBase square = getSquare(tileID);
				if (square != null)
				{
					if (square.highlightImageID != (short) bitmapIndex)
					{
						square.highlightImageID = (short) bitmapIndex;	
						square.needsRendering = true;
						invalidate(square.posX, square.posY,
								square.posX + square.sizeX,
								square.posY + square.sizeY);
					}
				}
			}
		}	
	}
	
	public void loadExtraImage(int tileID, int drawableID)
	{
		if (drawableID == -1)
		{
			GridSquareBase square = getSquare(tileID);
			if (square != null)
			{
				square.extraImageID = -1;
				square.needsRendering = true;
				invalidate(square.posX, square.posY,
						square.posX + square.sizeX,
						square.posY + square.sizeY);
			}
		} else
		{
			int bitmapIndex = getBitmapIndex(tileID, drawableID);
			if (bitmapIndex != -1)
			{
				GridSquareBase square = getSquare(tileID);
				if (square != null)
				{
					if (square.extraImageID != (short) bitmapIndex)
					{
						square.extraImageID = (short) bitmapIndex;
						square.needsRendering = true;
						invalidate(square.posX, square.posY,
								square.posX + square.sizeX,
								square.posY + square.sizeY);
					}
				}
			}
		}
	}
	
	/**
	 * Builds the background once at grid size, swapped when rotated; later calls do nothing until
	 * clearAllBitmaps. It needs layout first, because mGridWidth and mGridHeight stay 0 until
	 * refreshGridPositions.
	 */
	public void loadBackgroundImage(int drawableID)
	{
		if (mBitmapBackground == null)
		{
			Resources r = this.getContext().getResources();
			Drawable tilePNG = r.getDrawable(drawableID);
			if (mRotate90Degrees)
			{
				mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, 
			                                    Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(mBitmapBackground);
				tilePNG.setBounds(0, 0, mGridHeight, mGridWidth);
				tilePNG.draw(canvas);	
			} else
			{
				mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, 
	                    Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(mBitmapBackground);
				tilePNG.setBounds(0, 0, mGridWidth, mGridHeight);
				tilePNG.draw(canvas);	
			}
		}
	}
	
	/**
	 * As loadBackgroundImage, but ARGB_4444 uses half the memory per pixel at lower colour depth.
	 */
	public void loadBackgroundImage_LowQual(int drawableID)
	{
		if (mBitmapBackground == null)
		{			
			Resources r = this.getContext().getResources();
			Drawable tilePNG = r.getDrawable(drawableID);
			if (mRotate90Degrees)
			{
				mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, 
			                                    Bitmap.Config.ARGB_4444);
				Canvas canvas = new Canvas(mBitmapBackground);
				tilePNG.setBounds(0, 0, mGridHeight, mGridWidth);
				tilePNG.draw(canvas);	
			} else
			{
				mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, 
	                    Bitmap.Config.ARGB_4444);
				Canvas canvas = new Canvas(mBitmapBackground);
				tilePNG.setBounds(0, 0, mGridWidth, mGridHeight);
				tilePNG.draw(canvas);	
			}
		}
	}
	
	/**
	 * As loadBackgroundImage, but RGB_565 has no alpha channel, so transparent parts of the
	 * drawable are not kept.
	 */
	public void loadBackgroundImage_NoAlpha(int drawableID)
	{
		if (mBitmapBackground == null)
		{			
			Resources r = this.getContext().getResources();
			Drawable tilePNG = r.getDrawable(drawableID);
			if (mRotate90Degrees)
			{
				mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, 
                            Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(mBitmapBackground);
				tilePNG.setBounds(0, 0, mGridHeight, mGridWidth);
				tilePNG.draw(canvas);	
			} else
			{
				mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, 
                        Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(mBitmapBackground);
				tilePNG.setBounds(0, 0, mGridWidth, mGridHeight);
				tilePNG.draw(canvas);	
			}
		}
	}
	
	/**
	 * Second background layer, drawn directly over the first with the same anchor.
	 */
	public void loadBackground2Image(int drawableID)
	{
		if (mBitmapBackground2 == null)
		{
			Resources r = this.getContext().getResources();
			Drawable tilePNG = r.getDrawable(drawableID);
			if (mRotate90Degrees)
			{
				mBitmapBackground2 = Bitmap.createBitmap(mGridHeight, mGridWidth, 
			                                    Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(mBitmapBackground2);
				tilePNG.setBounds(0, 0, mGridHeight, mGridWidth);
				tilePNG.draw(canvas);	
			} else
			{
				mBitmapBackground2 = Bitmap.createBitmap(mGridWidth, mGridHeight, 
	                    Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(mBitmapBackground2);
				tilePNG.setBounds(0, 0, mGridWidth, mGridHeight);
				tilePNG.draw(canvas);	
			}
		}
	}
	
	/**
	 * Foreground in ARGB_4444, drawn over every square at the end of onDraw.
	 */
	public void loadForegroundImage_LowQual(int drawableID)
	{
		if (mBitmapForeground == null)
		{
			Resources r = this.getContext().getResources();
			Drawable tilePNG = r.getDrawable(drawableID);
			if (mRotate90Degrees)
			{
				mBitmapForeground = Bitmap.createBitmap(mGridHeight, mGridWidth, 
				                                    Bitmap.Config.ARGB_4444);
				Canvas canvas = new Canvas(mBitmapForeground);
				tilePNG.setBounds(0, 0, mGridHeight, mGridWidth);
				tilePNG.draw(canvas);	
			} else
			{
				mBitmapForeground = Bitmap.createBitmap(mGridWidth, mGridHeight, 
		                    Bitmap.Config.ARGB_4444);
				Canvas canvas = new Canvas(mBitmapForeground);
				tilePNG.setBounds(0, 0, mGridWidth, mGridHeight);
				tilePNG.draw(canvas);	
			}
		}
	}
	
	/**
	 * Full-quality foreground; it shares its field with loadForegroundImage_LowQual, so whichever
	 * runs first wins.
	 */
	public void loadForegroundImage(int drawableID)
	{
		if (mBitmapForeground == null)
		{
			Resources r = this.getContext().getResources();
			Drawable tilePNG = r.getDrawable(drawableID);
			if (mRotate90Degrees)
			{
				mBitmapForeground = Bitmap.createBitmap(mGridHeight, mGridWidth, 
				                                    Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(mBitmapForeground);
				tilePNG.setBounds(0, 0, mGridHeight, mGridWidth);
				tilePNG.draw(canvas);	
			} else
			{
				mBitmapForeground = Bitmap.createBitmap(mGridWidth, mGridHeight, 
	                    Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(mBitmapForeground);
				tilePNG.setBounds(0, 0, mGridWidth, mGridHeight);
				tilePNG.draw(canvas);	
			}
		}
	}
	
	// Highlights are only drawn when not in touch mode and the view has focus
	public boolean getRenderHighlights()
	{
		return !isInTouchMode() && mHasFocus;
	}
	// Override to also draw highlights on animating pieces
	public boolean getRenderHighlightsOnAnim()
	{
		return false;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// Drawing order: mark squares inside the clip, then backgrounds, bases, resting floaters,
		// animated or forceRenderLast floaters, and the foreground.
		super.onDraw(canvas);
		if (mViewInitialised == false || gridDefinition == null)
		{
			return;
		}
		
		boolean renderHighlights = getRenderHighlights();
		boolean renderHighlightsOnAnim = false;
		if (getRenderHighlightsOnAnim() && renderHighlights)
		{
			renderHighlightsOnAnim = true;
		}

		// Squares touching the dirty area are marked, so a partial invalidate redraws only what
		// overlaps it.
		Rect rectMaster = canvas.getClipBounds();
		Rect rectTemp = new Rect();
		
		mPaint.setAlpha(255);
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				GridSquareBase square = gridDefinition[i][j];
				rectTemp.set(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);
				if (Rect.intersects(rectMaster, rectTemp))
				{
					square.needsRendering = true;
				}
			}
		}
		
		if (mBitmapBackground != null)
		{
			if (mRotate90Degrees)
			{
				int arrayLength = gridDefinition.length-1;
				// When rotated, the full-grid bitmaps are anchored at the first square of the last
				// row instead of at [0][0].
				canvas.drawBitmap(mBitmapBackground, gridDefinition[arrayLength][0].posX, gridDefinition[arrayLength][0].posY, mPaint);
			} else
			{
				canvas.drawBitmap(mBitmapBackground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
			}
		} 
		if (mBitmapBackground2 != null)
		{
			if (mRotate90Degrees)
			{
				int arrayLength = gridDefinition.length-1;
				canvas.drawBitmap(mBitmapBackground2, gridDefinition[arrayLength][0].posX, gridDefinition[arrayLength][0].posY, mPaint);
			} else
			{
				canvas.drawBitmap(mBitmapBackground2, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
			}
		}
		
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				if (gridDefinition[i][j].baseImageID >= 0 
						&& gridDefinition[i][j].needsRendering)
				{
					// Bases are drawn at their own alpha and never shifted.
					mPaint.setAlpha(gridDefinition[i][j].baseAlpha);
					canvas.drawBitmap(mBitmapArray[gridDefinition[i][j].baseImageID], 
										gridDefinition[i][j].posX,
										gridDefinition[i][j].posY,
										mPaint);
				}
			}
		}
		
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				// Resting floaters only. A matching highlight is drawn under the piece, at full
				// alpha when selected and half alpha otherwise.
				if (gridDefinition[i][j].floaterImageID >= 0
						&& gridDefinition[i][j].beingAnimated == false
						&& gridDefinition[i][j].forceRenderLast == false
						&& gridDefinition[i][j].needsRendering)
				{
					if (renderHighlights)
					{
						if (gridDefinition[i][j].highlightImageID >= 0
								&& gridDefinition[i][j].floaterTypeID == mHighlightedID)
						{
							if (mPieceSelected)
							{
								mPaint.setAlpha(255);
							} else
							{
								mPaint.setAlpha(128);
							}
							canvas.drawBitmap(mBitmapArray[gridDefinition[i][j].highlightImageID], 
									gridDefinition[i][j].posX + gridDefinition[i][j].floaterShiftX,
									gridDefinition[i][j].posY + gridDefinition[i][j].floaterShiftY,
									mPaint);
						}
					}
					mPaint.setAlpha(gridDefinition[i][j].floaterAlpha);
					canvas.drawBitmap(mBitmapArray[gridDefinition[i][j].floaterImageID], 
										gridDefinition[i][j].posX + gridDefinition[i][j].floaterShiftX,
										gridDefinition[i][j].posY + gridDefinition[i][j].floaterShiftY,
										mPaint);
					try
					{
						if (gridDefinition[i][j].extraImageID >= 0)
						{					
							mPaint.setAlpha(gridDefinition[i][j].extraAlpha);
							canvas.drawBitmap(mBitmapArray[gridDefinition[i][j].extraImageID], 
												gridDefinition[i][j].posX + gridDefinition[i][j].floaterShiftX,
												gridDefinition[i][j].posY + gridDefinition[i][j].floaterShiftY,
												mPaint);
						}
					} catch (Throwable e)
					{
						// drawing errors on the extra layer are ignored
						gridDefinition[i][j].extraImageID = gridDefinition[i][j].extraImageID;
					}
				}
			}
		}
		
		// Animated and forceRenderLast floaters are drawn last, whatever their needsRendering
		// flag, so moving pieces are not covered by their neighbours.
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				if (gridDefinition[i][j].floaterImageID >= 0
						&& (gridDefinition[i][j].beingAnimated
						|| gridDefinition[i][j].forceRenderLast))
				{
					if (renderHighlightsOnAnim)
					{
						if (gridDefinition[i][j].highlightImageID >= 0
								&& gridDefinition[i][j].floaterTypeID == mHighlightedID)
						{
							if (mPieceSelected)
							{
								mPaint.setAlpha(255);
							} else
							{
								mPaint.setAlpha(128);
							}
							canvas.drawBitmap(mBitmapArray[gridDefinition[i][j].highlightImageID], 
									gridDefinition[i][j].posX + gridDefinition[i][j].floaterShiftX,
									gridDefinition[i][j].posY + gridDefinition[i][j].floaterShiftY,
									mPaint);
						}
					}
					mPaint.setAlpha(gridDefinition[i][j].floaterAlpha);
					canvas.drawBitmap(mBitmapArray[gridDefinition[i][j].floaterImageID], 
										gridDefinition[i][j].posX + gridDefinition[i][j].floaterShiftX,
										gridDefinition[i][j].posY + gridDefinition[i][j].floaterShiftY,
										mPaint);
					if (gridDefinition[i][j].extraImageID >= 0)
					{
						try
						{
							mPaint.setAlpha(gridDefinition[i][j].extraAlpha);
							canvas.drawBitmap(mBitmapArray[gridDefinition[i][j].extraImageID], 
										gridDefinition[i][j].posX + gridDefinition[i][j].floaterShiftX,
										gridDefinition[i][j].posY + gridDefinition[i][j].floaterShiftY,
										mPaint);	
						} catch (Throwable e)
						{
							// drawing errors on the extra layer are ignored
							gridDefinition[i][j].extraImageID = gridDefinition[i][j].extraImageID;
						}
						// The paint alpha is reset only after an extra layer; the next draw sets
						// its own alpha anyway.
						mPaint.setAlpha(255);
					}
				}
				// Cleared here, once both floater passes have read it.
				gridDefinition[i][j].needsRendering = false;
			}
		}
		
		if (mBitmapForeground != null)
		{
			// The foreground is drawn fully opaque, whatever alpha the last square left on the
			// paint.
			mPaint.setAlpha(255);
			if (mRotate90Degrees)
			{
				int arrayLength = gridDefinition.length-1;
				canvas.drawBitmap(mBitmapForeground, gridDefinition[arrayLength][0].posX, gridDefinition[arrayLength][0].posY, mPaint);
			} else
			{
				canvas.drawBitmap(mBitmapForeground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
			}
		}		
	}

	/**
	 * Lets each square clear its own temporary data, then invalidates its rectangle so the change
	 * is shown.
	 */
	public void clearGridSquareTempData() {
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				GridSquareBase square = gridDefinition[i][j];
				square.clearGridSquare_Temporary();
				invalidate(square.posX, square.posY, square.posX+square.sizeX, square.posY+square.sizeY);
			}			
		}		
	}
	
	/**
	 * Builds one GridSquareBase per id from the id, column, row and estate values; the three
	 * arrays must have the same shape. Rows may differ in length, but layout takes widths from row
	 * 0 and heights from column 0.
	 */
	public void defineGrid(short[][] idArray, short[][] estateXArray, short[][] estateYArray)
	{
		gridDefinition = new GridSquareBase[idArray.length][];
		for (int i = 0; i < idArray.length; i++)
		{
			gridDefinition[i] = new GridSquareBase[idArray[i].length];
		}
		for (int i = 0; i < idArray.length; i++)
		{
			for (int j = 0; j < idArray[i].length; j++)
			{
				gridDefinition[i][j] = new GridSquareBase(idArray[i][j], (short) j, (short) i, estateXArray[i][j], estateYArray[i][j]);
			}
		}
	}

	/**
	 * Scales estate units by one factor so the grid fits and is centred. With 8 columns and 8 rows
	 * of 10 estate each and a 400x600 view, scalerX is 5 and scalerY 7.5. The factor 5 gives 50x50
	 * squares, a 400x400 grid and offsetY 100.
	 */
	public void refreshGridPositions(int aWidth, int aHeight) {
		if (aWidth > 0 && aHeight > 0)
		{
			if (mRotate90Degrees)
			{
				int temp = aWidth;
				aWidth = aHeight;
				aHeight = temp;
			}
			// The cached bitmaps are cleared because square sizes may change and the cache is
			// sized per square.
			this.clearAllBitmaps();
			
			int totalXEstate = 0;
			int totalYEstate = 0;
			
			for (int i = 0; i < gridDefinition.length; i++)
			{
				totalYEstate += gridDefinition[i][0].estateY;
			}
			
			for (int i = 0; i < gridDefinition[0].length; i++)
			{
				totalXEstate += gridDefinition[0][i].estateX;
			}
			
			float scalerX = aWidth / (float) totalXEstate;
			float scalerY = aHeight / (float) totalYEstate;
			float scalerToUse = scalerX;
			if (scalerY < scalerX)
			{
				scalerToUse = scalerY;
			}
			
			for (int i = 0; i < gridDefinition.length; i++)
			{
				for (int j = 0; j < gridDefinition[i].length; j++)
				{
					// Sizes are truncated to short, so leftover fractions of a pixel make the grid
					// slightly smaller than the view.
					gridDefinition[i][j].sizeX = (short) (gridDefinition[i][j].estateX*scalerToUse);
					gridDefinition[i][j].sizeY = (short) (gridDefinition[i][j].estateY*scalerToUse);
				}
			}
			mGridWidth = 0;
			mGridHeight = 0;
			for (int i = 0; i < gridDefinition.length; i++)
			{
				mGridHeight += gridDefinition[i][0].sizeY;
			}
			
			for (int i = 0; i < gridDefinition[0].length; i++)
			{
				mGridWidth += gridDefinition[0][i].sizeX;
			}
			
			int offsetX = aWidth/2 - mGridWidth/2;
			int offsetY = aHeight/2 - mGridHeight/2;
			if (mRotate90Degrees)
			{
				short currentY = (short) offsetY;
				for (int i = 0; i < gridDefinition.length; i++)
				{
					short currentX = 0;
					for (int j = 0; j < gridDefinition[i].length; j++)
					{
						// Rotated layout: the first row lands at the right edge, with later rows
						// to its left, and each row's columns run upward from the bottom.
						gridDefinition[i][j].posX = (short) (aHeight - currentY - gridDefinition[i][j].sizeY);
						gridDefinition[i][j].posY = (short) (aWidth - currentX - offsetX - gridDefinition[i][j].sizeX);	
						currentX += gridDefinition[i][j].sizeX;						
					}
					currentY += gridDefinition[i][0].sizeY;
				}
			} else
			{
				short currentY = (short) offsetY;
				for (int i = 0; i < gridDefinition.length; i++)
				{
					short currentX = (short) offsetX;
					for (int j = 0; j < gridDefinition[i].length; j++)
					{
						// Unrotated layout: rows go down from offsetY and columns go right from
						// offsetX, each step using the size just placed.
						gridDefinition[i][j].posX = currentX;
						gridDefinition[i][j].posY = currentY;	
						currentX += gridDefinition[i][j].sizeX;						
					}
					currentY += gridDefinition[i][0].sizeY;
				}
			}
			
			this.postRefreshGridPositionsSpecific(aWidth, aHeight);
		}
	}
	
	/**
	 * The bulk setters copy [row][column] arrays that must be at least the grid's shape; they do
	 * not invalidate or relayout.
	 */
	public void setGridIDs(short[][] array)
	{
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				gridDefinition[i][j].id = array[i][j];
			}
		}		
	}
	
	/**
	 * These are cache slot indices, not drawable ids; onDraw draws with them directly.
	 */
	public void setGridBackImages(short[][] array)
	{
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				gridDefinition[i][j].baseImageID = array[i][j];
			}
		}		
	}
	
	public void setGridFloatImages(short[][] array)
	{
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				gridDefinition[i][j].floaterImageID = array[i][j];
			}
		}		
	}
	
	/**
	 * New estate values only take effect at the next refreshGridPositions.
	 */
	public void setGridEstateX(short[][] array)
	{
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				gridDefinition[i][j].estateX = array[i][j];
			}
		}		
	}
	public void setGridEstateY(short[][] array)
	{
		for (int i = 0; i < gridDefinition.length; i++)
		{
			for (int j = 0; j < gridDefinition[i].length; j++)
			{
				gridDefinition[i][j].estateY = array[i][j];
			}
		}		
	}
	

	/* The squares of the grid, indexed [row][column].
	 */
	protected GridSquareBase[][] gridDefinition;
}
