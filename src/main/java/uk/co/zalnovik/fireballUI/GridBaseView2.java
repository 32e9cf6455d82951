/*
 * An abstract Android view that draws a board of rectangular squares, caches their images, turns
 * touches into piece selection and dragging, and runs timed animations. defineGrid builds the
 * squares from id and relative-size ("estate") arrays. Each size change then scales them to pixels
 * in refreshGridPositions and collects every square whose id is not -1 into importantSquares, the
 * set that drawing and animation walk. The load*Image methods render drawables into a shared
 * bitmap cache and store slot indices on squares, which onDraw paints in layers. A setupAnimation
 * call fills the shared m_ fields and starts RefreshHandler, which calls animationUpdate once per
 * frame until the game-specific hooks report no further animation.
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

public abstract class GridBaseView2 extends View {
	/**
	 * Completion codes go to the activity handler as MESSAGE_ANIMATION_COMPLETE_MOVE +
	 * m_animationType, so each value must equal its ANIMATION_* twin (MOVE 0, FRAME 1, ALPHA 2,
	 * CUSTOM 3, DROP 4, MULTI 5).
	 */
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE = 0;
	public static final int MESSAGE_ANIMATION_COMPLETE_FRAME = 1;
	public static final int MESSAGE_ANIMATION_COMPLETE_ALPHA = 2;
	public static final int MESSAGE_ANIMATION_COMPLETE_CUSTOM = 3;
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_DROP = 4;
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI = 5;
	
	/**
	 * Values for m_animateFrameType, the image layer a frame or alpha animation changes. In frame
	 * animations any other value falls through to the floater layer. In alpha animations only BASE
	 * and EXTRA are singled out, so HIGHLIGHT also fades the floater.
	 */
	public static final int ANIMATION_FRAME_BASE = 1;
	public static final int ANIMATION_FRAME_HIGHLIGHT = 2;
	public static final int ANIMATION_FRAME_FLOATER = 0;
	public static final int ANIMATION_FRAME_EXTRA = 3;
	public static final int FRAMES_OF_PIECE_ANIM = 15;
	
	/**
	 * Values of viewAccessMode: touches are handled only in MODE_GAMEPLAY, and animationUpdate
	 * advances in MODE_ANIMATING, or in MODE_GAMEPLAY when the animation is passive.
	 */
	public static final int MODE_GAMEPLAY = 0;
	public static final int MODE_ANIMATING = 1;
	public static final int MODE_LOCKED = 2;
	public static final int ANIMATION_MOVE = 0;
	public static final int ANIMATION_FRAME = 1;
	public static final int ANIMATION_ALPHA = 2;
	public static final int ANIMATION_MOVE_DROP = 4;
	public static final int ANIMATION_MOVE_MULTI = 5;
	public static final int ANIMATION_CUSTOM = 3; //reserved
	/**
	 * The only message RefreshHandler handles; it shares the value 5 with
	 * MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI, but the two go to different handlers.
	 */
	public static final int MESSAGE_REFRESH = 5;
	public static final int ANIMATION_MAX_FRAMES = 20;
	
	protected int m_animationType; //moving, frame anim, alpha anim
	
	/**
	 * For ANIMATION_MOVE the end shift is the total travel added to the start shift, scaled by the
	 * easing curve. For drops, the end Y is the absolute shift at which a falling square stops.
	 */
	protected int m_animateMoveStartShiftX;
	protected int m_animateMoveStartShiftY;
	protected int m_animateMoveEndShiftX;
	protected int m_animateMoveEndShiftY;
	protected float m_animateRotateStart;
	protected float m_animateRotateEnd;
	/**
	 * Step counter, incremented before each step is applied. Frame and alpha setups start it at -1
	 * so their first step uses index 0; move setups start at 0, so their first step is 1.
	 */
	protected int m_animateMoveIntervalsPassed;
	protected int m_animateMoveIntervalsMax;
	/**
	 * -1 repeats forever, a positive count is decremented on each repeat, and 0 ends the animation
	 * when the counter reaches its maximum.
	 */
	protected int m_animateFrameRepeats;
	protected int m_animateAlphaStart;
	protected int m_animateAlphaEnd;
	protected int[] m_animateFrameDrawableIDs;
	protected int m_animateFrameType;
	/**
	 * Either 1 or -1, flipped on every repeat; only the alpha step reads it, so repeated fades run
	 * forward and backward in turn.
	 */
	protected int m_animationDirection;
	/**
	 * A passive animation leaves viewAccessMode in MODE_GAMEPLAY, so input keeps working, and it
	 * ends without calling gameSpecificMakeMove.
	 */
	protected boolean m_animationPassive;
	/**
	 * A drop falls (steps * scaler) squared pixels, so it accelerates; with a scaler of 2, step 5
	 * is 100 px down.
	 */
	protected float m_animateMoveDropSpeedScaler;
	
	/**
	 * Id of the finger captured on ACTION_DOWN in the multi-touch path; moves look that finger up
	 * by id, and up/cancel resets it to INVALID_POINTER_ID.
	 */
	protected int mActivePointerId = INVALID_POINTER_ID;
	public static final int INVALID_POINTER_ID = -1;
	
	
	/**
	 * Holds a square id, or a floater type id when mFloaterTypeBasedMovement is set; -1 means
	 * nothing highlighted. onDraw compares it against floaterTypeID.
	 */
	public short mHighlightedID = -1;
	protected boolean mPieceSelected = false;
	protected boolean mHasFocus;
	
	/**
	 * When true, selecting a piece animates every square whose floater has the same type, rather
	 * than just the touched square.
	 */
	protected boolean mFloaterTypeBasedMovement = false;
	
	/**
	 * Reset to false at each size change before onSizeChangedSpecific runs, so a subclass sets it
	 * there. When true, layout and full-grid bitmaps swap width and height.
	 */
	protected boolean mRotate90Degrees;
	
	protected short mDragStartX;
	protected short mDragStartY;
	protected int m_movesMadeThisDrag = 0;
	/**
	 * Where, in percent, the last hit test landed inside its square: a pointer 30 px into a 60 px
	 * square gives 50. Both are 0 after a miss.
	 */
	protected short m_selectionPctX;
	protected short m_selectionPctY;
	/**
	 * Delay in milliseconds between animation steps, replaced by each setup call.
	 */
	protected long m_animationFrameTime = 20;
	protected int viewAccessMode = 0; //0 = input, 1 redraw handler, 2 locked
	
	/**
	 * onSizeChanged and onDraw do nothing while this is false.
	 */
	protected boolean mViewInitialised = false;
	protected int mControlWidth = 0, mControlHeight = 0;
	/**
	 * Receives animation-complete messages. It must be set through InitGridBaseView before any
	 * non-passive animation finishes, since animationUpdate sends to it without a null check.
	 */
	protected Handler mActivityHandler; //use for code changes in activity
	
	/**
	 * Pointer position, time and pressure are recorded at the start of each touch event, except
	 * events dropped because the game is over.
	 */
	protected short mCurrentPointerX = 0;
	protected short mCurrentPointerY = 0;
	protected long mCurrentPointerTime = 0;
	protected float mCurrentPointerPressure = 0;
	
	/**
	 * Gates drag callbacks and the legal-target check made on a press.
	 */
	protected boolean mDraggingAllowed = true;
	/**
	 * Keeps the selection after a press on a piece that is not a legal drag target, rather than
	 * clearing it.
	 */
	protected boolean mKeepSelectionAfterPointerPress = false;
	/**
	 * Value onTouchEvent returns when it ignores an event: game over, not in gameplay mode, or a
	 * press that hits no piece.
	 */
	protected boolean mTouchBooleanOnConsume = true;
	protected boolean mAutoRefreshAfterPassiveAnim = false;
	
	/**
	 * Pixel size of the laid-out grid, summed from the first column and first row; the full-grid
	 * bitmaps are created at this size.
	 */
	protected int mGridWidth = 0;
	protected int mGridHeight = 0;
	
	/**
	 * Slots 0 to mBitmapCount-1 of the cache are filled and new bitmaps are appended.
	 * mDrawableRefArray holds the drawable id of each slot, which is the lookup key. The arrays
	 * are sized by getMaxBitmaps() from a field initializer, which runs before any subclass
	 * constructor body.
	 */
	protected short mBitmapCount = 0;	
	protected Bitmap[] mBitmapArray = new Bitmap[getMaxBitmaps()];
	protected int[] mDrawableRefArray = new int[getMaxBitmaps()];
	protected short[] mSquareTypeRefArray = new short[getMaxBitmaps()];
	/**
	 * Full-grid layers, each created once and drawn at the grid origin: the two backgrounds under
	 * the squares and the foreground over them.
	 */
	protected Bitmap mBitmapBackground = null;
	protected Bitmap mBitmapBackground2 = null;
	protected Bitmap mBitmapForeground = null;
	
	/**
	 * One Paint is shared by all drawing; its alpha is set before each draw, so every draw must
	 * set the alpha it needs.
	 */
	protected final Paint mPaint = new Paint();
		
	/**
	 * Indexed [row][column]. importantSquares is the row-major subset with id != -1, rebuilt on
	 * each layout; drawing and animation only visit that subset.
	 */
	protected GridSquareBase gridDefinition[][];
	protected GridSquareBase[] importantSquares;
	
	/**
	 * Drives the animation loop. handlerCleanUp sets it to null, which is why every scheduling
	 * site checks for null.
	 */
	protected RefreshHandler mRedrawHandler = new RefreshHandler();
	
	public GridBaseView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridBaseView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void InitGridBaseView(Handler aActivityHandler) {
		mActivityHandler = aActivityHandler;
	}
	
	/**
	 * Order matters: pending animation steps are removed and squares reset first, then the handler
	 * is dropped, then the bitmaps are recycled. After this no animation step is ever scheduled
	 * again.
	 */
	public void cleanUpGridBaseView() {
		clearAllDraggingAndAnimation();
		handlerCleanUp();
		clearAllBitmaps();
		mActivityHandler = null;
	}
	
	/**
	 * removeCallbacksAndMessages(null) discards every pending message of this handler, not just
	 * refresh ticks.
	 */
	public void handlerCleanUp() {
		if (mRedrawHandler != null) {
			mRedrawHandler.removeCallbacksAndMessages(null);
			mRedrawHandler = null;
		}
	}
	
	/**
	 * Default blocks all touches once isGameOver() is true; subclasses may override to allow input
	 * after the end of a game.
	 */
	public boolean inputNotAllowInEndGame() {
		return true;
	}

	/**
	 * Game hooks. The drag hooks receive pointer pixels and their return values are ignored here.
	 * gameSpecificMakeMove(false) runs when a non-passive animation ends, then
	 * gameSpecificGetNextAnimation returning true stops the completion message and the return to
	 * gameplay. getMaxBitmaps is called during field initialization, before subclass fields are
	 * set.
	 */
	public abstract boolean gameSpecificIsLegalDragTarget(int tileID);	
	public abstract void onSizeChangedSpecific(int aWidth, int aHeight);
	public void postRefreshGridPositionsSpecific(int aWidth, int aHeight) { }
	public abstract boolean isGameOver();
	public abstract void refreshBoardState(boolean aFullRefresh);
	public abstract void postAnimationRefreshBoardState(boolean aFullRefresh);
	public abstract int gameSpecificDragFunction(short aX, short aY); //return tile ID of drag target
	public abstract int gameSpecificFinishDrag(short aX, short aY); //return tile ID of drag target
	public abstract boolean gameSpecificMakeMove(boolean aFromAnimation); //actually make the move
	public abstract boolean gameSpecificGetNextAnimation();
	public abstract int getMaxBitmaps();
	
	/**
	 * Sets the mode read by onTouchEvent and animationUpdate; setup calls assign viewAccessMode
	 * directly as well.
	 */
	protected void setViewAccessMode(int mode) {
		viewAccessMode = mode;
	}
		
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The subclass hook runs first so it can prepare the grid or set rotation, then the layout
		// is rebuilt (which also empties the bitmap cache), then board state is refreshed.
		if (mViewInitialised) {
			mControlWidth = w;
			mControlHeight = h;
			mRotate90Degrees = false;
			setFocusable(true); 
			onSizeChangedSpecific(w, h);
			refreshGridPositions(w, h);
			refreshBoardState(false);
		}
	}

	/**
	 * Linear search of the whole grid in row-major order, returning the first square with this id,
	 * or null. Squares with id -1 are searched too, so looking up -1 returns the first such
	 * square.
	 */
	public GridSquareBase getSquare(int tileID) {
		for (int i=0; i<gridDefinition.length; i++) {
			for (int j=0; j<gridDefinition[i].length; j++) {
				if (gridDefinition[i][j].id == tileID)
					return gridDefinition[i][j];
			}
		}
		return null;
	}
	
	/**
	 * Takes x before y but indexes the array as [y][x]; any position outside its row or column
	 * range returns null.
	 */
	public GridSquareBase getSquareFromGridPos(int aGridPosX, int aGridPosY) {
		if (aGridPosY < gridDefinition.length && aGridPosY >= 0)
			if (aGridPosX < gridDefinition[aGridPosY].length && aGridPosX >= 0)
				return gridDefinition[aGridPosY][aGridPosX];
		return null;
	}
		
	/**
	 * Applies one shift and rotation to every animated important square, then invalidates the
	 * union of their old and new rectangles so both the vacated and the newly covered pixels
	 * repaint. For a rotating item the rectangle is first made square on its larger side and
	 * scaled by 10/7, enough to hold the rotated corners: 70x50 becomes 100x100, moved 15 left and
	 * 25 up to stay centred.
	 */
	public void setDragShift(int dragShiftX, int dragShiftY, float aRotation, boolean aRotatingItem) {
		int invalMinX = 9999; int invalMinY = 9999; int invalMaxX = 0; int invalMaxY = 0;
		for (int i = 0; i < importantSquares.length; i++) { 
			GridSquareBase square = importantSquares[i];
			if (square.beingAnimated) {
				int pX = square.posX;
				int pY = square.posY;
				int sX = square.sizeX;
				int sY = square.sizeY;
				if (aRotatingItem) {
					if (sX>sY)
						sY = sX;
					else
						sX = sY;
					sX = sX * 10/7;
					sY = sY * 10/7;
					int diffX = sX - square.sizeX;
					int diffY = sY - square.sizeY;
					pX -= diffX / 2;
					pY -= diffY / 2;
				}
				// Bounds are taken from the old shift first so the area the square leaves is
				// redrawn.
				if (square.floaterShiftX + pX < invalMinX) 
					invalMinX = pX + square.floaterShiftX;
				if (square.floaterShiftY + pY < invalMinY) 
					invalMinY = pY + square.floaterShiftY;
				if (square.floaterShiftX + pX + sX > invalMaxX)
					invalMaxX = square.floaterShiftX + pX + sX;
				if (square.floaterShiftY + pY + sY > invalMaxY)
					invalMaxY = square.floaterShiftY + pY + sY;
				// Shifts are stored as shorts, so they must stay within the short range.
				square.floaterShiftX = (short)dragShiftX; square.floaterShiftY = (short)dragShiftY; 
				square.floaterRotation = aRotation;
				// Bounds are widened again with the new shift so the area the square moves into is
				// redrawn.
				if (square.floaterShiftX + pX < invalMinX) 
					invalMinX = pX + square.floaterShiftX;
				if (square.floaterShiftY + pY < invalMinY) 
					invalMinY = pY + square.floaterShiftY;
				if (square.floaterShiftX + pX + sX > invalMaxX)
					invalMaxX = square.floaterShiftX + pX + sX;
				if (square.floaterShiftY + pY + sY > invalMaxY)
					invalMaxY = square.floaterShiftY + pY + sY;			
			}
		}
		invalidate(invalMinX, invalMinY, invalMaxX, invalMaxY);
	}
	
	/**
	 * Moves a single animated square and invalidates its old and new rectangles, with rotation
	 * reset to 0. Without aForce, a zero shift is skipped and the square keeps its current shift;
	 * drops pass false while falling and true on landing.
	 */
	public void setDragShift_Single(GridSquareBase aGridSquare, int dragShiftX, int dragShiftY, boolean aForce) {
		int invalMinX = 9999; int invalMinY = 9999; int invalMaxX = 0; int invalMaxY = 0;
		if (aGridSquare.beingAnimated && (aForce || dragShiftX != 0 || dragShiftY != 0)) { 
			if (aGridSquare.floaterShiftX + aGridSquare.posX < invalMinX) 
				invalMinX = aGridSquare.posX + aGridSquare.floaterShiftX;
			if (aGridSquare.floaterShiftY + aGridSquare.posY < invalMinY) 
				invalMinY = aGridSquare.posY + aGridSquare.floaterShiftY;
			if (aGridSquare.floaterShiftX + aGridSquare.posX + aGridSquare.sizeX > invalMaxX)
				invalMaxX = aGridSquare.floaterShiftX + aGridSquare.posX + aGridSquare.sizeX;
			if (aGridSquare.floaterShiftY + aGridSquare.posY + aGridSquare.sizeY > invalMaxY)
				invalMaxY = aGridSquare.floaterShiftY + aGridSquare.posY + aGridSquare.sizeY;
			aGridSquare.floaterShiftX = (short)dragShiftX; aGridSquare.floaterShiftY = (short)dragShiftY; 
			aGridSquare.floaterRotation = 0;
			if (aGridSquare.floaterShiftX + aGridSquare.posX < invalMinX) 
				invalMinX = aGridSquare.posX + aGridSquare.floaterShiftX;
			if (aGridSquare.floaterShiftY + aGridSquare.posY < invalMinY) 
				invalMinY = aGridSquare.posY + aGridSquare.floaterShiftY;
			if (aGridSquare.floaterShiftX + aGridSquare.posX + aGridSquare.sizeX > invalMaxX)
				invalMaxX = aGridSquare.floaterShiftX + aGridSquare.posX + aGridSquare.sizeX;
			if (aGridSquare.floaterShiftY + aGridSquare.posY + aGridSquare.sizeY > invalMaxY)
				invalMaxY = aGridSquare.floaterShiftY + aGridSquare.posY + aGridSquare.sizeY;			
			invalidate(invalMinX, invalMinY, invalMaxX, invalMaxY);
		}
	}
	
	/**
	 * Advances the current animation by one step; RefreshHandler calls it, and so do the frame and
	 * alpha setups directly. It does nothing unless the view is animating or a passive animation
	 * runs during gameplay. A finished non-passive animation makes the game move and asks for
	 * another; if none is started it notifies the activity, returns to gameplay and refreshes the
	 * board. A finished passive animation just returns to gameplay. Unfinished animations apply
	 * one step and schedule the next.
	 */
	public void animationUpdate() {
		if (viewAccessMode == MODE_ANIMATING || (viewAccessMode == MODE_GAMEPLAY && m_animationPassive)) {
			// Move and multi-move animations never repeat; other types restart here while repeats
			// remain.
			if (m_animateMoveIntervalsPassed >= m_animateMoveIntervalsMax && m_animationType != ANIMATION_MOVE && m_animationType != ANIMATION_MOVE_MULTI) { 
				boolean repeatAnim = false;
				if (m_animateFrameRepeats == -1)
					repeatAnim = true;
				if (m_animateFrameRepeats > 0) {
					m_animateFrameRepeats--;
					repeatAnim = true;
				}
				if (repeatAnim) { 
					// -1 because the increment below runs before the step is applied, so the
					// repeat restarts at index 0 on the next call.
					m_animateMoveIntervalsPassed = -1;
					m_animationDirection = -m_animationDirection;
				}
			}					
			if (m_animateMoveIntervalsPassed >= m_animateMoveIntervalsMax) { 
				if (!m_animationPassive) {
					gameSpecificMakeMove(false);
					if (!gameSpecificGetNextAnimation()) {
						// Example: a finished alpha animation (type 2) sends
						// MESSAGE_ANIMATION_COMPLETE_ALPHA.
						mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_ANIMATION_COMPLETE_MOVE+m_animationType));
						viewAccessMode = MODE_GAMEPLAY;
						postAnimationRefreshBoardState(false);
					}
				} else {
					viewAccessMode = MODE_GAMEPLAY;
					// No further step is scheduled once an animation finishes, so the loop stops
					// until a setup call starts it again.
					if (mAutoRefreshAfterPassiveAnim)
						refreshBoardState(false);
				}
			} else {
				m_animateMoveIntervalsPassed++;
				if (m_animationType == ANIMATION_MOVE) {
					// scale = (1 - cos(pi * t)) / 2 eases in and out from 0 to 1. With a maximum
					// of 4, steps 1, 2 and 4 give about 0.146, 0.5 and 1.
					double scale = Math.sin(Math.PI * (float)m_animateMoveIntervalsPassed / (float) m_animateMoveIntervalsMax - Math.PI/2);
					scale = (1 + scale) / 2;
					int shiftX = (int)((float)m_animateMoveEndShiftX * scale);
					int shiftY = (int)((float)m_animateMoveEndShiftY * scale);
					// Rotation progress is truncated to whole units, then added to the start
					// rotation.
					int rotate = (int)((m_animateRotateEnd - m_animateRotateStart) * scale);
					boolean rotatingItem = (m_animateRotateEnd - m_animateRotateStart != 0);
					// Clamps the shift so it never passes the end shift.
					if (Math.abs(shiftX) > Math.abs(m_animateMoveEndShiftX))
						shiftX = m_animateMoveEndShiftX;
					if (Math.abs(shiftY) > Math.abs(m_animateMoveEndShiftY))
						shiftY = m_animateMoveEndShiftY;
					setDragShift(m_animateMoveStartShiftX + shiftX, m_animateMoveStartShiftY + shiftY, m_animateRotateStart + rotate, rotatingItem);
				} else if (m_animationType == ANIMATION_MOVE_MULTI) {
					double scale = Math.sin(Math.PI * (float)m_animateMoveIntervalsPassed / (float) m_animateMoveIntervalsMax - Math.PI/2);
					scale = (1 + scale) / 2;
					// Each animated square moves from its own animStart by scale times its own
					// animShift. The shift is passed relative to posX/posY because squares are
					// drawn at position plus shift. Example: posX 100, animShiftX 60, scale 0.5
					// draws at 130.
					for (int i=0; i<importantSquares.length; i++) {
						if (importantSquares[i].beingAnimated) {
							int shiftX = (int)((float)importantSquares[i].animShiftX * scale);
							int shiftY = (int)((float)importantSquares[i].animShiftY * scale);
							if (Math.abs(shiftX) > Math.abs(importantSquares[i].animShiftX))
								shiftX = importantSquares[i].animShiftX;
							if (Math.abs(shiftY) > Math.abs(importantSquares[i].animShiftY))
								shiftY = importantSquares[i].animShiftY;
							setDragShift_Single(importantSquares[i], importantSquares[i].animStartX - importantSquares[i].posX + shiftX, importantSquares[i].animStartY - importantSquares[i].posY + shiftY, true);
						}
					}
				} else if (m_animationType == ANIMATION_MOVE_DROP) {
					int tempIntervals;
					boolean allDone = true;
					// Each square's fall is delayed by its frameAnimOffset steps and runs from the
					// shared start shift. A square snaps to the end shift once its fall would
					// reach it; X stays at the start shift throughout.
					for (int i=0; i<importantSquares.length; i++) {
						if (importantSquares[i].beingAnimated) {
							tempIntervals = m_animateMoveIntervalsPassed - importantSquares[i].frameAnimOffset;
							if (tempIntervals < 0)
								tempIntervals = 0;
							float shiftY = ((float)tempIntervals) * m_animateMoveDropSpeedScaler; 
							shiftY *= shiftY;
							if (m_animateMoveStartShiftY+(int)shiftY >= m_animateMoveEndShiftY) {
								setDragShift_Single(importantSquares[i], m_animateMoveStartShiftX, m_animateMoveEndShiftY, true);
							} else {
								allDone = false;
								setDragShift_Single(importantSquares[i], m_animateMoveStartShiftX, m_animateMoveStartShiftY+(int)shiftY, false);
							}
						}
					}
					// When every animated square has landed, the counter jumps to its maximum so
					// the next call ends the animation.
					if (allDone)
						m_animateMoveIntervalsPassed = m_animateMoveIntervalsMax;
				} else if (m_animationType == ANIMATION_FRAME) {
					for (int i=0; i<importantSquares.length; i++) {
						if (importantSquares[i].beingAnimated) {
							// The square's offset shifts which frame it shows. Indices outside the
							// array skip the square for that step, so an offset of -2 shows frame
							// 1 at step 3 and nothing before step 2. Extra intervals from setup
							// give offset squares time to reach the last frame.
							int index = m_animateMoveIntervalsPassed + importantSquares[i].frameAnimOffset;
							if (index >= 0 && index < m_animateFrameDrawableIDs.length) {
								if (m_animateFrameType == ANIMATION_FRAME_BASE)
									loadBaseImage(importantSquares[i].id, m_animateFrameDrawableIDs[index]);
								else if (m_animateFrameType == ANIMATION_FRAME_HIGHLIGHT)
									loadHighlightImage(importantSquares[i].id, m_animateFrameDrawableIDs[index]);
								else if (m_animateFrameType == ANIMATION_FRAME_EXTRA)
									loadExtraImage(importantSquares[i].id, m_animateFrameDrawableIDs[index], Bitmap.Config.ARGB_8888);
								else
									loadFloaterImage(importantSquares[i].id, m_animateFrameDrawableIDs[index], importantSquares[i].floaterTypeID, Bitmap.Config.ARGB_8888);
							}
						}
					}
				} else if (m_animationType == ANIMATION_ALPHA) {
					// Linear fade: start 0, end 255 and 5 intervals give alpha 102 at step 2, or
					// 153 when the direction is -1 and the fade runs backward.
					float diff = (m_animateAlphaEnd - m_animateAlphaStart);
					int diffAddon = (int)((m_animateMoveIntervalsPassed * diff) / m_animateMoveIntervalsMax);
					if (m_animationDirection == -1)
						diffAddon = (int)(diff) - diffAddon;
					short newAlpha = (short)(m_animateAlphaStart + diffAddon);
					for (int i=0; i<importantSquares.length; i++) {
						if (importantSquares[i].beingAnimated) {
							if (m_animateFrameType == ANIMATION_FRAME_BASE)
								importantSquares[i].baseAlpha = newAlpha;
							else if (m_animateFrameType == ANIMATION_FRAME_EXTRA)
								importantSquares[i].extraAlpha = newAlpha;
							else
								importantSquares[i].floaterAlpha = newAlpha;
							// Only the square's unshifted cell is invalidated.
							invalidate(importantSquares[i].posX, importantSquares[i].posY, importantSquares[i].posX + importantSquares[i].sizeX, importantSquares[i].posY + importantSquares[i].sizeY);
						}
					}
				}
				// Schedules the next step only while the animation is unfinished.
				if (mRedrawHandler != null)
					mRedrawHandler.sleep(m_animationFrameTime);
			}
		}
	}
	
	/**
	 * Built in a field initializer, so it runs its messages on the looper of the thread that
	 * constructed the view.
	 */
	class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_REFRESH:
					animationUpdate();
					break;
			}
		}

		/**
		 * Removing any pending refresh first keeps at most one tick queued, so a new setup
		 * replaces the tick of a running animation rather than doubling its speed.
		 */
		public void sleep(long delayMillis) { 
			removeMessages(MESSAGE_REFRESH);
			sendMessageDelayed(obtainMessage(MESSAGE_REFRESH), delayMillis);
		}		
	};

	/**
	 * Resets the highlight, then hit-tests the pointer. Only a square holding a floater
	 * (floaterTypeID not -1) can be selected. The selected square, or all squares of its floater
	 * type, is marked animated so later drag shifts move it, and the start point and move count
	 * are reset. Returns false when the game is over or no piece is under the pointer.
	 */
	public boolean selectPieceFromPointer(short aX, short aY) {
		boolean retval = false;
		if (!isGameOver()) {
			mHighlightedID = -1;
			mPieceSelected = false;
			GridSquareBase selectedSquare;
			selectedSquare = getSquareFromPointer(aX, aY);
			if (selectedSquare != null && selectedSquare.floaterTypeID != -1) {
				if (mFloaterTypeBasedMovement) { 
					mHighlightedID = selectedSquare.floaterTypeID;
					// This marks squares of the type exclusively, unlike the id branch, which only
					// adds a flag.
					setBeingAnimated_FloatType(mHighlightedID);
				} else {
					mHighlightedID = selectedSquare.id;
					setBeingAnimated_SquareID(mHighlightedID);
				}
				m_movesMadeThisDrag = 0;
				mPieceSelected = true;
				mDragStartX = aX;
				mDragStartY = aY;
				// A zero shift on the newly marked squares clears any leftover shift and
				// invalidates their cells.
				setDragShift(0, 0, 0, false);
				retval = true;
			} 
		}
		return retval;
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// mHasFocus feeds getRenderHighlights, so the whole view is redrawn to show or hide
		// highlights.
		mHasFocus = gainFocus;
		invalidate();
	}
	
	/**
	 * Flips the selected state only when something is highlighted, and returns the resulting
	 * state.
	 */
	public boolean toggleSelectPiece() {
		if (mHighlightedID >= 0)
			mPieceSelected = !mPieceSelected;
		return mPieceSelected;
	}
	
	/**
	 * Adds the flag without clearing other squares; does nothing for an unknown id.
	 */
	public void setBeingAnimated_SquareID(int tileID) {
		GridSquareBase square = getSquare(tileID);
		if (square != null)
			square.beingAnimated = true;
	}
	
	/**
	 * Prepares a multi-move from one square's current pixel position to another's. Both squares
	 * must exist and be laid out, since pixel positions are read now.
	 */
	public void setBeingAnimated_FromTo(int tileIDFrom, int tileIDTo) {
		GridSquareBase from = getSquare(tileIDFrom);
		GridSquareBase to = getSquare(tileIDTo);
		if (from != null && to != null) {
			from.beingAnimated = true;
			from.animStartX = from.posX;
			from.animStartY = from.posY;
			from.animShiftX = (short)(to.posX - from.animStartX);
			from.animShiftY = (short)(to.posY - from.animStartY);
		}
	}
	
	/**
	 * Like setBeingAnimated_FromTo, but the target is given in pixels.
	 */
	public void setBeingAnimated_FromToXY(int tileIDFrom, int toX, int toY) {
		GridSquareBase from = getSquare(tileIDFrom);
		if (from != null) {
			from.beingAnimated = true;
			from.animStartX = from.posX;
			from.animStartY = from.posY;
			from.animShiftX = (short)(toX - from.animStartX);
			from.animShiftY = (short)(toY - from.animStartY);
		}
	}
	
	/**
	 * Both ends are given in pixels, and the square's own position is ignored.
	 */
	public void setBeingAnimated_FromXYToXY(int tileIDFrom, int fromX, int fromY, int toX, int toY) {
		GridSquareBase from = getSquare(tileIDFrom);
		if (from != null) {
			from.beingAnimated = true;
			from.animStartX = (short)fromX;
			from.animStartY = (short)fromY;
			from.animShiftX = (short)(toX - from.animStartX);
			from.animShiftY = (short)(toY - from.animStartY);
		}
	}
	
	/**
	 * Moves the square's position to the given point and animates it back to where it was.
	 * Example: posX 100 and toX 40 give animStartX 40, animShiftX 60 and posX 40. posX stays at 40
	 * until the next layout.
	 */
	public void setBeingAnimated_FromToXY_Reverse(int tileIDFrom, int toX, int toY) {
		GridSquareBase from = getSquare(tileIDFrom);
		if (from != null) {
			from.beingAnimated = true;
			from.animStartX = (short)toX;
			from.animStartY = (short)toY;
			from.animShiftX = (short)(from.posX - toX);
			from.animShiftY = (short)(from.posY - toY);
			from.posX = (short)toX;
			from.posY = (short)toY;
		}
	}
	
	/**
	 * Read as an index offset by frame animations and as a delay in steps by drops.
	 */
	public void setFrameAnimOffset_SquareID(int tileID, int offset) {
		GridSquareBase square = getSquare(tileID);
		if (square != null)
			square.frameAnimOffset = (short)offset;
	}

	/**
	 * Exclusive: every square is cleared, then those with this floater type are marked. Passing -1
	 * marks every square without a floater.
	 */
	public void setBeingAnimated_FloatType(short floatableTypeID) {
		for (int i=0; i<gridDefinition.length; i++) {
			for (int j=0; j<gridDefinition[i].length; j++) {
				gridDefinition[i][j].beingAnimated = false;
				if (gridDefinition[i][j].floaterTypeID == floatableTypeID)
					gridDefinition[i][j].beingAnimated = true;
			}
		}
	}
	
	/**
	 * Clears the flags only; nothing is invalidated.
	 */
	public void clearBeingAnimated() {
		for (int i=0; i<gridDefinition.length; i++) {
			for (int j=0; j<gridDefinition[i].length; j++) {
				gridDefinition[i][j].beingAnimated = false;
			}
		}
	}
	
	/**
	 * Cancels pending animation steps, so a running animation stops where it is, and ends any
	 * selection. Squares that were animated or shifted are flagged for rendering before their
	 * shift and rotation reset, then the whole view repaints. viewAccessMode and mHighlightedID
	 * are left unchanged.
	 */
	public void clearAllDraggingAndAnimation() {
		if (mRedrawHandler != null)
			mRedrawHandler.removeCallbacksAndMessages(null);
		m_movesMadeThisDrag = 0;
		mPieceSelected = false;
		for (int i=0; i<gridDefinition.length; i++) {
			for (int j=0; j<gridDefinition[i].length; j++) {
				if (gridDefinition[i][j].beingAnimated || gridDefinition[i][j].floaterShiftX != 0 || gridDefinition[i][j].floaterShiftY != 0)
					gridDefinition[i][j].needsRendering = true;
				gridDefinition[i][j].beingAnimated = false;
				gridDefinition[i][j].floaterShiftX = 0;
				gridDefinition[i][j].floaterShiftY = 0;
				gridDefinition[i][j].floaterRotation = 0;
			}
		}
		invalidate();
	}
	
	/**
	 * Hit-tests every grid square, including those with id -1, using half-open ranges so a shared
	 * edge belongs to the right or lower square. It records the percentage position as a side
	 * effect. A zero-size square can never match, so the division never sees a zero size.
	 */
	public GridSquareBase getSquareFromPointer(short aX, short aY) {
		m_selectionPctX = 0;
		m_selectionPctY = 0;
		int pointerX = aX;
		int pointerY = aY;
		for (int i=0; i<gridDefinition.length; i++) {
			for (int j=0; j<gridDefinition[i].length; j++) {
				if (pointerX >= gridDefinition[i][j].posX && pointerX < gridDefinition[i][j].posX + gridDefinition[i][j].sizeX) {
					if (pointerY >= gridDefinition[i][j].posY && pointerY < gridDefinition[i][j].posY + gridDefinition[i][j].sizeY) {
						int intoX = pointerX - gridDefinition[i][j].posX;
						int intoY = pointerY - gridDefinition[i][j].posY;
						m_selectionPctX = (short)(100 * intoX / gridDefinition[i][j].sizeX);
						m_selectionPctY = (short)(100 * intoY / gridDefinition[i][j].sizeY);
						return gridDefinition[i][j];
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Searches only importantSquares and returns the first square with this id, or null.
	 */
	public GridSquareBase getSquareOfSquareID(short squareID) { 
		for (int i=0; i<importantSquares.length; i++) {
			if (importantSquares[i].id == squareID)
				return importantSquares[i];
		}
		return null;
	}
	
	/**
	 * Returns the first important square with this floater type, or null.
	 */
	public GridSquareBase getSquareOfFloaterID(short floatableTypeID) { 
		for (int i=0; i<importantSquares.length; i++) {
			if (importantSquares[i].floaterTypeID == floatableTypeID)
				return importantSquares[i];
		}
		return null;
	}
		
	/**
	 * Alpha fade over aIntervals steps, with repeats alternating direction. It calls
	 * animationUpdate at once, so the start alpha is applied immediately rather than after a frame
	 * delay. Animated squares must already be marked.
	 */
	public void setupAnimation_Alpha(int aFrom, int aTo, int aPartAnimating, int aIntervals, int aRepeats, int aFrameTime, boolean aPassive) {
		m_animationPassive = aPassive;
		if (aPassive)
			viewAccessMode = MODE_GAMEPLAY;
		else
			viewAccessMode = MODE_ANIMATING;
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
	
	public void setupAnimation_Frame(int[] drawableIDs, int aExtraIntervals, int aPartAnimating, int aRepeats, int aFrameTime, boolean aPassive) {
		m_animationPassive = aPassive;
		if (aPassive)
			viewAccessMode = MODE_GAMEPLAY;
		else
			viewAccessMode = MODE_ANIMATING;
		m_animationType = ANIMATION_FRAME;
		m_animateFrameType = aPartAnimating;
		m_animationFrameTime = aFrameTime;
		m_animateFrameRepeats = aRepeats;
		m_animateMoveIntervalsPassed = -1;
		// Steps run from 0 to length-1+extra, so with no extra intervals and no offsets each frame
		// is shown once.
		m_animateMoveIntervalsMax = drawableIDs.length - 1 + aExtraIntervals;
		m_animateFrameDrawableIDs = drawableIDs;
		animationUpdate();
	}
	
	/**
	 * Moves all marked squares together from the start shift by up to the end shift, optionally
	 * rotating. The first step comes after one frame delay, and fewer than 2 intervals are raised
	 * to 2.
	 */
	public void setupAnimation(int aStartShiftX, int aStartShiftY, int aEndShiftX, int aEndShiftY, float aRotationStart, float aRotationEnd, int aIntervals, int aFrameTime) {
		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;
		m_animationType = ANIMATION_MOVE;
		m_animationFrameTime = aFrameTime;
		m_animateMoveIntervalsPassed = 0;
		m_animateFrameRepeats = 0;
		m_animateMoveStartShiftX = aStartShiftX;
		m_animateMoveStartShiftY = aStartShiftY;
		m_animateMoveEndShiftX = aEndShiftX;
		m_animateMoveEndShiftY = aEndShiftY;
		m_animateRotateStart = aRotationStart;
		m_animateRotateEnd = aRotationEnd;
		m_animateMoveIntervalsMax = aIntervals;
		if (m_animateMoveIntervalsMax <= 1)
			m_animateMoveIntervalsMax = 2;
		if (mRedrawHandler != null)
			mRedrawHandler.sleep(m_animationFrameTime);
	}
	
	/**
	 * Uses the per-square animStart and animShift set by the setBeingAnimated_From* calls, so
	 * those must run first.
	 */
	public void setupAnimation_Multi(int aIntervals, int aFrameTime) {
		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;
		m_animationType = ANIMATION_MOVE_MULTI;
		m_animationFrameTime = aFrameTime;
		m_animateMoveIntervalsPassed = 0;
		m_animateFrameRepeats = 0;
		m_animateMoveIntervalsMax = aIntervals;
		if (m_animateMoveIntervalsMax <= 1)
			m_animateMoveIntervalsMax = 2;
		if (mRedrawHandler != null)
			mRedrawHandler.sleep(m_animationFrameTime);
	}	

	/**
	 * Marks the source square and moves it to the destination square's pixel position. The start
	 * rotation is set on the square now so the first frame shows it. Nothing is scheduled when
	 * either id is unknown.
	 */
	public void setupAnimation_Auto(int aFromId, int aToId, float aRotationStart, float aRotationEnd, int aIntervals, int aFrameTime) {
		setBeingAnimated_SquareID(aFromId);
		GridSquareBase squareFrom = getSquare(aFromId);
		GridSquareBase squareTo = getSquare(aToId);
		if (squareFrom != null && squareTo != null) {
			viewAccessMode = MODE_ANIMATING;
			m_animationPassive = false;
			m_animationType = ANIMATION_MOVE;
			m_animationFrameTime = aFrameTime;
			m_animateMoveIntervalsPassed = 0;
			m_animateFrameRepeats = 0;
			m_animateMoveStartShiftX = 0;
			m_animateMoveStartShiftY = 0;
			m_animateMoveEndShiftX = squareTo.posX - squareFrom.posX;
			m_animateMoveEndShiftY = squareTo.posY - squareFrom.posY;
			m_animateRotateStart = aRotationStart;
			m_animateRotateEnd = aRotationEnd;
			squareFrom.floaterRotation = aRotationStart;
			m_animateMoveIntervalsMax = aIntervals;
			if (m_animateMoveIntervalsMax <= 1)
				m_animateMoveIntervalsMax = 2;
			if (mRedrawHandler != null)
				mRedrawHandler.sleep(m_animationFrameTime);
		}
	}	

	/**
	 * A drop has no fixed length: 10000 steps is only a cap, and it normally ends when every
	 * square lands.
	 */
	public void setupAnimation_Drop(int aStartShiftX, int aStartShiftY, int aEndShiftX, int aEndShiftY, float aDropScaler, int aFrameTime) {
		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;
		m_animationType = ANIMATION_MOVE_DROP;
		m_animationFrameTime = aFrameTime;
		m_animateMoveIntervalsPassed = 0;
		m_animateFrameRepeats = 0;
		m_animateMoveStartShiftX = aStartShiftX;
		m_animateMoveStartShiftY = aStartShiftY;
		m_animateMoveEndShiftX = aEndShiftX;
		m_animateMoveEndShiftY = aEndShiftY;
		m_animateRotateStart = 0;
		m_animateRotateEnd = 0;
		m_animateMoveIntervalsMax = 10000;
		m_animateMoveDropSpeedScaler = aDropScaler;
		if (m_animateMoveIntervalsMax <= 1)
			m_animateMoveIntervalsMax = 2;
		if (mRedrawHandler != null)
			mRedrawHandler.sleep(m_animationFrameTime);
	}
	
	/**
	 * Marks the source square and drops it by the vertical distance to the destination square;
	 * nothing is scheduled when either id is unknown.
	 */
	public void setupAnimation_Drop_Auto(int aFromId, int aToId, float aDropScaler, int aFrameTime) {
		setBeingAnimated_SquareID(aFromId);
		GridSquareBase squareFrom = getSquare(aFromId);
		GridSquareBase squareTo = getSquare(aToId);
		if (squareFrom != null && squareTo != null) {
			viewAccessMode = MODE_ANIMATING;
			m_animationPassive = false;
			m_animationType = ANIMATION_MOVE_DROP;
			m_animationFrameTime = aFrameTime;
			m_animateMoveIntervalsPassed = 0;
			m_animateFrameRepeats = 0;
			m_animateMoveStartShiftX = 0;
			m_animateMoveStartShiftY = 0;
			m_animateMoveEndShiftX = squareTo.posX - squareFrom.posX;
			m_animateMoveEndShiftY = squareTo.posY - squareFrom.posY;
			m_animateRotateStart = 0;
			m_animateRotateEnd = 0;
			m_animateMoveIntervalsMax = 10000;
			m_animateMoveDropSpeedScaler = aDropScaler;
			if (m_animateMoveIntervalsMax <= 1)
				m_animateMoveIntervalsMax = 2;
			if (mRedrawHandler != null)
				mRedrawHandler.sleep(m_animationFrameTime);
		}
	}
	
	/**
	 * Ignored events return mTouchBooleanOnConsume: game over with input blocked, any mode other
	 * than gameplay, or a press off a piece. Android stops sending the rest of a gesture when
	 * ACTION_DOWN returns false. A press clears dragging and selects; moves and releases pass to
	 * the drag hooks only while a piece is selected and dragging is allowed. API level 5 and above
	 * take the multi-pointer path.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean retval = true;
		if (isGameOver() && inputNotAllowInEndGame()) {
			retval = mTouchBooleanOnConsume;
		} else {
			mCurrentPointerTime = event.getEventTime();
			mCurrentPointerPressure = event.getPressure();
			if (viewAccessMode != MODE_GAMEPLAY)
				retval = mTouchBooleanOnConsume;
			else {
				// Build.VERSION.SDK is the API level as a string.
				boolean hasMultiTouch = (Integer.parseInt(Build.VERSION.SDK) >= 5 ? true : false);
				if (!hasMultiTouch) {
					mCurrentPointerX = (short)event.getX();
					mCurrentPointerY = (short)event.getY();
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						clearAllDraggingAndAnimation();
						if (selectPieceFromPointer((short)event.getX(), (short)event.getY())) {
							// A piece that is not a legal drag target is deselected, unless the
							// selection is meant to survive the press.
							if (mDraggingAllowed && !gameSpecificIsLegalDragTarget(mHighlightedID)) {
								if (!mKeepSelectionAfterPointerPress) {
									clearAllDraggingAndAnimation();
									mHighlightedID = -1; 
									mPieceSelected = false; 
								}
							}
						} else
							retval = mTouchBooleanOnConsume;
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						if (mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed) {
							gameSpecificDragFunction((short)event.getX(), (short)event.getY());
						}
					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						if (mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed) {
							gameSpecificFinishDrag((short)event.getX(), (short)event.getY());
		            	}
					}
				} else {
					mCurrentPointerX = (short)event.getX();
					mCurrentPointerY = (short)event.getY();
					int eventType = PointerAPIWrapper.getActionType(event);
					// Events the wrapper reports as a pointer going up are handled as ACTION_UP,
					// which ends the drag.
					if (PointerAPIWrapper.isACTION_POINTER_UP_event(event))
						eventType = MotionEvent.ACTION_UP;
					int wasActionCode = eventType;
					switch (wasActionCode) {
					case MotionEvent.ACTION_DOWN:
						// Tracks the pointer at index 0 so later moves follow the same finger.
						mActivePointerId = PointerAPIWrapper.getPointerId(event, 0);
						clearAllDraggingAndAnimation();
						if (selectPieceFromPointer((short)event.getX(), (short)event.getY())) {
							if (mDraggingAllowed && !gameSpecificIsLegalDragTarget(mHighlightedID)) {
								if (!mKeepSelectionAfterPointerPress) {
									clearAllDraggingAndAnimation();
									mHighlightedID = -1; 
									mPieceSelected = false; 
								}
							}
						} else
							retval = mTouchBooleanOnConsume;
						break;
					case MotionEvent.ACTION_MOVE:
						// Moves are ignored once the tracked pointer has been released.
						// Coordinates come from the tracked finger's current index rather than
						// index 0.
						if (mActivePointerId != INVALID_POINTER_ID) {
							if (mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed) {
								int pointerIndex = PointerAPIWrapper.findPointerIndex(event, mActivePointerId);
								float x = PointerAPIWrapper.getXFromIndex(event, pointerIndex);
								float y = PointerAPIWrapper.getYFromIndex(event, pointerIndex);
								mCurrentPointerX = (short)x;
								mCurrentPointerY = (short)y;
								gameSpecificDragFunction((short)x, (short)y);
							}
							// The whole view repaints on every tracked move, even when no piece is
							// dragged.
							invalidate();
						}
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						mActivePointerId = INVALID_POINTER_ID;
						if (mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed) {
							gameSpecificFinishDrag((short)event.getX(), (short)event.getY()); 
						}
						break;
					}
				}
			}
		}
		return retval;
	}
	
	/**
	 * Recycles and drops every bitmap and empties the cache. Squares keep their image indices,
	 * which point into the emptied cache until images are loaded again.
	 */
	public void clearAllBitmaps() {
		if (mBitmapBackground != null) {
			mBitmapBackground.recycle();
			mBitmapBackground = null;
		}
		if (mBitmapBackground2 != null) {
			mBitmapBackground2.recycle();
			mBitmapBackground2 = null;
		}
		if (mBitmapForeground != null) {
			mBitmapForeground.recycle();
			mBitmapForeground = null;
		}
		mBitmapCount = 0;
		for (int i=0; i<getMaxBitmaps(); i++) {
			if (mBitmapArray[i] != null) {
				mBitmapArray[i].recycle();
				mBitmapArray[i] = null;
				mDrawableRefArray[i] = -1;
				mSquareTypeRefArray[i] = -1;
			}
		}			
	}

	/**
	 * Cache lookup is by drawable id only, so the same drawable requested for squares of different
	 * sizes reuses the bitmap rendered for the first one. A miss renders the drawable at the
	 * square's size, or its extra size, into the next free slot. Returns -1 when the square is
	 * unknown or the cache is full.
	 */
	public int getBitmapIndex(int tileID, int drawableID, Bitmap.Config aConfig, boolean aForExtra) {
		for (int i=0; i<mBitmapCount; i++)
			if (mDrawableRefArray[i] == drawableID) {
				return i;
			}
		if (mBitmapCount < getMaxBitmaps()) {
			GridSquareBase square = getSquare(tileID);
			if (square == null)
				return -1;
			Resources r = this.getContext().getResources();
			Drawable tilePNG = r.getDrawable(drawableID);
			int sizeX = square.sizeX;
			int sizeY = square.sizeY;
			if (aForExtra) { 
				sizeX = square.extraSizeX;
				sizeY = square.extraSizeY;
			}
			Bitmap bitmap = Bitmap.createBitmap(sizeX, sizeY, aConfig);
			Canvas canvas = new Canvas(bitmap);
			tilePNG.setBounds(0,0,sizeX,sizeY);
			tilePNG.draw(canvas);
			mBitmapArray[mBitmapCount] = bitmap;
			mDrawableRefArray[mBitmapCount] = drawableID;
			mBitmapCount++;
			return (mBitmapCount-1);
		} else
			assert(false);
		return -1;
	}
	
	/**
	 * Same cache and lookup, but the size is given directly and the bitmap is always ARGB_8888.
	 */
	public int getBitmapIndex(int sizeX, int sizeY, int drawableID) {
		for (int i=0; i<mBitmapCount; i++)
			if (mDrawableRefArray[i] == drawableID) {
				return i;
			}
		if (mBitmapCount < getMaxBitmaps()) {
			Resources r = this.getContext().getResources();
			Drawable tilePNG = r.getDrawable(drawableID);
			Bitmap bitmap = Bitmap.createBitmap(sizeX, sizeY, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			tilePNG.setBounds(0,0,sizeX,sizeY);
			tilePNG.draw(canvas);
			mBitmapArray[mBitmapCount] = bitmap;
			mDrawableRefArray[mBitmapCount] = drawableID;
			mBitmapCount++;
			return (mBitmapCount-1);
		} else
			assert(false);
		return -1;
	}
	
	/**
	 * -1 removes the base image. Otherwise the cell is flagged and invalidated only when the slot
	 * index actually changes.
	 */
	public void loadBaseImage(int tileID, int drawableID) {
		if (drawableID == -1) {
			GridSquareBase square = getSquare(tileID);
			if (square!= null) {
				square.baseImageID = -1;
				square.needsRendering = true;
				invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);
			}
		} 
		else {
			int bitmapIndex = getBitmapIndex(tileID, drawableID, Bitmap.Config.ARGB_8888, false);
			if (bitmapIndex != -1) {
				GridSquareBase square = getSquare(tileID);
				if (square!= null && square.baseImageID != (short)bitmapIndex) {
					square.baseImageID = (short)bitmapIndex;
					square.needsRendering = true;
					invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);
				}
			}
		}
	}
	
	/**
	 * Returns the square, or null when the id is unknown or the image cannot be cached. Removing
	 * the floater also clears its type, so the square can no longer be selected. A changed floater
	 * starts fully opaque.
	 */
	public GridSquareBase loadFloaterImage(int tileID, int drawableID, short floaterTypeID, Bitmap.Config aConfig) {
		GridSquareBase square = null;
		if (drawableID == -1) {
			square = getSquare(tileID);
			if (square != null) {
				square.floaterImageID = -1;
				square.floaterTypeID = -1;
				square.needsRendering = true;
				invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);
			}
		} 
		else {
			int bitmapIndex = getBitmapIndex(tileID, drawableID, aConfig, false);
			if (bitmapIndex != -1) {
				square = getSquare(tileID);
				if (square!= null && (square.floaterImageID != (short)bitmapIndex || square.floaterTypeID != floaterTypeID)) {
					square.floaterImageID = (short)bitmapIndex;
					square.floaterTypeID = floaterTypeID;
					square.needsRendering = true;
					square.floaterAlpha = 255;
					invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);
				}
			}
		}
		return square;
	}	
	
	/**
	 * Same pattern as loadBaseImage, for the highlight layer drawn when the square's floater type
	 * is highlighted.
	 */
	public void loadHighlightImage(int tileID, int drawableID) {
		if (drawableID == -1) {
			GridSquareBase square = getSquare(tileID);
			if (square!= null) {
				square.highlightImageID = -1;
				square.needsRendering = true;
				invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);
			}
		} 
		else {
			int bitmapIndex = getBitmapIndex(tileID, drawableID, Bitmap.Config.ARGB_8888, false);
			if (bitmapIndex != -1) {
				GridSquareBase square = getSquare(tileID);
				if (square!= null && square.highlightImageID != (short)bitmapIndex) {
					square.highlightImageID = (short)bitmapIndex;
					square.needsRendering = true;
					invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);
				}
			}
		}
	}
	
	/**
	 * The extra image is cached at the square's extra size; it is drawn offset by extraShift from
	 * the floater.
	 */
	public void loadExtraImage(int tileID, int drawableID, Bitmap.Config aConfig) {
		if (drawableID == -1) {
			GridSquareBase square = getSquare(tileID);
			if (square!= null) {
				square.extraImageID = -1;
				square.needsRendering = true;
				invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);
			}
		} 
		else {
			int bitmapIndex = getBitmapIndex(tileID, drawableID, aConfig, true);
			if (bitmapIndex != -1) {
				GridSquareBase square = getSquare(tileID);
				if (square!= null && square.extraImageID != (short)bitmapIndex) {
					square.extraImageID = (short)bitmapIndex;
					square.needsRendering = true;
					invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);
				}
			}
		}
	}
	
	/**
	 * Created only once: later calls are ignored until clearAllBitmaps, which layout runs. It is
	 * sized from mGridWidth and mGridHeight, so it must be loaded after layout, since
	 * Bitmap.createBitmap rejects zero sizes.
	 */
	public void loadBackgroundImage(int drawableID) {
		if (mBitmapBackground == null) {
			Resources r = this.getContext().getResources();
			Drawable tilePNG = r.getDrawable(drawableID);
			if (mRotate90Degrees) {
				mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(mBitmapBackground);
				tilePNG.setBounds(0,0,mGridHeight,mGridWidth);
				tilePNG.draw(canvas);
			} 
			else {
				mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(mBitmapBackground);
				tilePNG.setBounds(0,0,mGridWidth,mGridHeight);
				tilePNG.draw(canvas);
			}
		}
	}
	
	/**
	 * Same as loadBackgroundImage but in ARGB_4444, which takes half the memory of ARGB_8888.
	 */
	public void loadBackgroundImage_LowQual(int drawableID) {
		if (mBitmapBackground == null) {
			Resources r = this.getContext().getResources();
			Drawable tilePNG = r.getDrawable(drawableID);
			if (mRotate90Degrees) {
				mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_4444);
				Canvas canvas = new Canvas(mBitmapBackground);
				tilePNG.setBounds(0,0,mGridHeight,mGridWidth);
				tilePNG.draw(canvas);
			} 
			else {
				mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_4444);
				Canvas canvas = new Canvas(mBitmapBackground);
				tilePNG.setBounds(0,0,mGridWidth,mGridHeight);
				tilePNG.draw(canvas);
			}
		}
	}
	
	/**
	 * RGB_565 has no alpha channel, so transparent parts of the drawable do not show through.
	 */
	public void loadBackgroundImage_NoAlpha(int drawableID) {
		if (mBitmapBackground == null) {
			Resources r = this.getContext().getResources();
			Drawable tilePNG = r.getDrawable(drawableID);
			if (mRotate90Degrees) {
				mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(mBitmapBackground);
				tilePNG.setBounds(0,0,mGridHeight,mGridWidth);
				tilePNG.draw(canvas);
			} 
			else {
				mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(mBitmapBackground);
				tilePNG.setBounds(0,0,mGridWidth,mGridHeight);
				tilePNG.draw(canvas);
			}
		}
	}
	
	/**
	 * A second background drawn over the first and under the squares.
	 */
	public void loadBackground2Image(int drawableID) {
		if (mBitmapBackground2 == null) {
			Resources r = this.getContext().getResources();
			Drawable tilePNG = r.getDrawable(drawableID);
			if (mRotate90Degrees) {
				mBitmapBackground2 = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(mBitmapBackground2);
				tilePNG.setBounds(0,0,mGridHeight,mGridWidth);
				tilePNG.draw(canvas);
			} 
			else {
				mBitmapBackground2 = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(mBitmapBackground2);
				tilePNG.setBounds(0,0,mGridWidth,mGridHeight);
				tilePNG.draw(canvas);
			}
		}
	}
	
	/**
	 * Drawn last in onDraw, over every square.
	 */
	public void loadForegroundImage(int drawableID) {
		if (mBitmapForeground == null) {
			Resources r = this.getContext().getResources();
			Drawable tilePNG = r.getDrawable(drawableID);
			if (mRotate90Degrees) {
				mBitmapForeground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(mBitmapForeground);
				tilePNG.setBounds(0,0,mGridHeight,mGridWidth);
				tilePNG.draw(canvas);
			} 
			else {
				mBitmapForeground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(mBitmapForeground);
				tilePNG.setBounds(0,0,mGridWidth,mGridHeight);
				tilePNG.draw(canvas);
			}
		}
	}
	
	/**
	 * Highlights show only when the view has focus and is not in touch mode.
	 */
	public boolean getRenderHighlights() {
		return !isInTouchMode() && mHasFocus;
	}
	
	/**
	 * Override points, all false by default: highlights on animated pieces, highlights drawn after
	 * the piece instead of before, and highlights on every piece rather than only the highlighted
	 * type.
	 */
	public boolean getRenderHighlightsOnAnim() {
		return false;
	}
	
	public boolean getRenderHighlightsLast() {
		return false;
	}
	
	public boolean getRenderHighlightsAlways() {
		return false;
	}

	@Override
    public void onDraw(Canvas canvas) {
		// Layers are painted in order: backgrounds, base images, static floaters, then animated
		// and forced-last floaters on top, then the foreground. Base images and static floaters
		// are drawn only for squares flagged as needing rendering.
		super.onDraw(canvas);
		if (mViewInitialised && gridDefinition != null) {
			boolean renderHighlights = getRenderHighlights();
			boolean renderHighlightsOnAnim = getRenderHighlightsOnAnim() && renderHighlights;
			boolean renderHighlightsLast = getRenderHighlightsLast();
			boolean renderHighlightsAlways = getRenderHighlightsAlways();
			// Squares meeting the clip are flagged, so a partial invalidate redraws only the
			// squares it touches.
			Rect rectMaster = canvas.getClipBounds();
			Rect rectTemp = new Rect();
			mPaint.setAlpha(255);
			for (int i=0; i<importantSquares.length; i++) {
				GridSquareBase square = importantSquares[i];
				rectTemp.set(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);
				if (Rect.intersects(rectMaster, rectTemp))
					square.needsRendering = true;
			}
			//draw the background if there is one
			if (mBitmapBackground != null) {
				if (mRotate90Degrees) {
					int arrayLength = gridDefinition.length - 1;
					// With rotation the layer is anchored at the first square of the last row;
					// otherwise at the grid's first square.
					canvas.drawBitmap(mBitmapBackground, gridDefinition[arrayLength][0].posX, gridDefinition[arrayLength][0].posY, mPaint);
				} else
					canvas.drawBitmap(mBitmapBackground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
			}
			if (mBitmapBackground2 != null) {
				if (mRotate90Degrees) {
					int arrayLength = gridDefinition.length - 1;
					canvas.drawBitmap(mBitmapBackground2, gridDefinition[arrayLength][0].posX, gridDefinition[arrayLength][0].posY, mPaint);
				} else
					canvas.drawBitmap(mBitmapBackground2, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
			}
			//now draw the base images
			for (int i=0; i<importantSquares.length; i++) {
				if (importantSquares[i].baseImageID >= 0 && importantSquares[i].needsRendering) {
					mPaint.setAlpha(importantSquares[i].baseAlpha);
					canvas.drawBitmap(mBitmapArray[importantSquares[i].baseImageID], importantSquares[i].posX, importantSquares[i].posY, mPaint);
				}
			}
			//now draw fixedRotation items
			for (int i=0; i<importantSquares.length; i++) {
				if (importantSquares[i].floaterImageID >= 0 && !importantSquares[i].beingAnimated && !importantSquares[i].forceRenderLast) {
					if (importantSquares[i].needsRendering) {
						// A fixed rotation turns the canvas about the shifted square's centre; the
						// save here is paired with the restore after the square is drawn.
						if (importantSquares[i].floaterRotation_Fixed != 0) { 
							canvas.save();
							canvas.rotate(importantSquares[i].floaterRotation_Fixed, importantSquares[i].posX + importantSquares[i].floaterShiftX + importantSquares[i].sizeX/2, importantSquares[i].posY + importantSquares[i].floaterShiftY + importantSquares[i].sizeY/2);
						} 				
						// The highlight is fully opaque while the piece is selected and at half
						// alpha (128) when only highlighted.
						if (renderHighlights && !renderHighlightsLast && importantSquares[i].highlightImageID >= 0 && (importantSquares[i].floaterTypeID == mHighlightedID || renderHighlightsAlways)) {
							if (mPieceSelected)
								mPaint.setAlpha(255); 
							else
								mPaint.setAlpha(128);
							canvas.drawBitmap(mBitmapArray[importantSquares[i].highlightImageID], importantSquares[i].posX + importantSquares[i].floaterShiftX, importantSquares[i].posY + importantSquares[i].floaterShiftY, mPaint);
						}
						mPaint.setAlpha(importantSquares[i].floaterAlpha);
						canvas.drawBitmap(mBitmapArray[importantSquares[i].floaterImageID], 
								importantSquares[i].posX + importantSquares[i].floaterShiftX, 
								importantSquares[i].posY + importantSquares[i].floaterShiftY, 
								mPaint);
						if (importantSquares[i].extraImageID >= 0) { 
							// A failed draw of the extra image is caught so the rest of the frame
							// still draws.
							try {
								mPaint.setAlpha(importantSquares[i].extraAlpha);
								canvas.drawBitmap(mBitmapArray[importantSquares[i].extraImageID], 
									importantSquares[i].posX + importantSquares[i].floaterShiftX + importantSquares[i].extraShiftX, 
									importantSquares[i].posY + importantSquares[i].floaterShiftY + importantSquares[i].extraShiftY, 
									mPaint);} catch (Throwable e) { importantSquares[i].extraImageID = importantSquares[i].extraImageID; }
						}
						if (renderHighlights && renderHighlightsLast && importantSquares[i].highlightImageID >= 0 && (importantSquares[i].floaterTypeID == mHighlightedID || renderHighlightsAlways)) {
							if (mPieceSelected)
								mPaint.setAlpha(255); 
							else
								mPaint.setAlpha(128);
							canvas.drawBitmap(mBitmapArray[importantSquares[i].highlightImageID], importantSquares[i].posX + importantSquares[i].floaterShiftX, importantSquares[i].posY + importantSquares[i].floaterShiftY, mPaint);
						}
						if (importantSquares[i].floaterRotation_Fixed != 0) { 
							canvas.restore();
						}
					}
				}
			}
			//now draw animating + forcelast items
			for (int i=0; i<importantSquares.length; i++) {
				// Animated and forced-last pieces are drawn in their own later pass, regardless of
				// the render flag, so they appear above static pieces. They rotate by their
				// dynamic floaterRotation.
				if (importantSquares[i].floaterImageID >= 0 && (importantSquares[i].beingAnimated || importantSquares[i].forceRenderLast)) {
					if (importantSquares[i].floaterRotation != 0) { 
						canvas.save();
						canvas.rotate(importantSquares[i].floaterRotation, importantSquares[i].posX + importantSquares[i].floaterShiftX + importantSquares[i].sizeX/2, importantSquares[i].posY + importantSquares[i].floaterShiftY + importantSquares[i].sizeY/2);
					} 				
					if (renderHighlightsOnAnim && !renderHighlightsLast && importantSquares[i].highlightImageID >= 0 && (importantSquares[i].floaterTypeID == mHighlightedID || renderHighlightsAlways)) {
						if (mPieceSelected)
							mPaint.setAlpha(255); 
						else
							mPaint.setAlpha(128);
						canvas.drawBitmap(mBitmapArray[importantSquares[i].highlightImageID], importantSquares[i].posX + importantSquares[i].floaterShiftX, importantSquares[i].posY + importantSquares[i].floaterShiftY, mPaint);
					}
					mPaint.setAlpha(importantSquares[i].floaterAlpha);
					canvas.drawBitmap(mBitmapArray[importantSquares[i].floaterImageID], 
							importantSquares[i].posX + importantSquares[i].floaterShiftX, 
							importantSquares[i].posY + importantSquares[i].floaterShiftY, 
							mPaint);
					if (importantSquares[i].extraImageID >= 0) { 
						try { 
							mPaint.setAlpha(importantSquares[i].extraAlpha);
							canvas.drawBitmap(mBitmapArray[importantSquares[i].extraImageID], 
								importantSquares[i].posX + importantSquares[i].floaterShiftX + importantSquares[i].extraShiftX, 
								importantSquares[i].posY + importantSquares[i].floaterShiftY + importantSquares[i].extraShiftY, 
								mPaint);} catch (Throwable e) { importantSquares[i].extraImageID = importantSquares[i].extraImageID; }
						// Restores full alpha after the extra image.
						mPaint.setAlpha(255);
					}
					if (renderHighlightsOnAnim && renderHighlightsLast && importantSquares[i].highlightImageID >= 0 && (importantSquares[i].floaterTypeID == mHighlightedID || renderHighlightsAlways)) {
						if (mPieceSelected)
							mPaint.setAlpha(255); 
						else
							mPaint.setAlpha(128);
						canvas.drawBitmap(mBitmapArray[importantSquares[i].highlightImageID], importantSquares[i].posX + importantSquares[i].floaterShiftX, importantSquares[i].posY + importantSquares[i].floaterShiftY, mPaint);
					}
					if (importantSquares[i].floaterRotation != 0) { 
						canvas.restore();
					}
				}
				// Each important square's flag is cleared after all passes, so only the next
				// invalidate or image change redraws it.
				importantSquares[i].needsRendering = false;
			}
			if (mBitmapForeground != null) {
				mPaint.setAlpha(255);			
				if (mRotate90Degrees) {
					int arrayLength = gridDefinition.length - 1;
					canvas.drawBitmap(mBitmapForeground, gridDefinition[arrayLength][0].posX, gridDefinition[arrayLength][0].posY, mPaint);
				} else
					canvas.drawBitmap(mBitmapForeground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
			}
			
		}
	}
		
	/**
	 * Clears each square's temporary data and invalidates its cell.
	 */
	public void clearGridSquareTempData() {
		for (int i=0; i<gridDefinition.length; i++) {
			for (int j=0; j<gridDefinition[i].length; j++) {
				GridSquareBase square = gridDefinition[i][j];
				square.clearGridSquare_Temporary();
				invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);
			}
		}
	}

	/**
	 * Rows may differ in length. Each square gets its id, column, row and relative size; this must
	 * run before the first layout.
	 */
	public void defineGrid(short[][] idArray, short[][] estateXArray, short[][] estateYArray) {
		gridDefinition = new GridSquareBase[idArray.length][];
		for (int i=0; i<idArray.length; i++) 
			gridDefinition[i] = new GridSquareBase[idArray[i].length];
		for (int i=0; i<idArray.length; i++) 
			for (int j=0; j<idArray[i].length; j++) 
				gridDefinition[i][j] = new GridSquareBase(idArray[i][j], (short)j, (short)i, estateXArray[i][j], estateYArray[i][j]);
	}
	
	/**
	 * Scales relative sizes into pixels by the smaller of width/totalX and height/totalY, keeping
	 * the proportions, and centres the grid. Totals come from the first column (heights) and the
	 * first row (widths). Example: 480x800 with estate totals 8 and 10 gives scales 60 and 80, so
	 * 60 is used; the grid is 480x600 with offsetY 100. Zero or negative sizes are ignored.
	 */
	public void refreshGridPositions(int aWidth, int aHeight) {
		if (aWidth <= 0 || aHeight <= 0) {
		} else {
			int temp;
			if (mRotate90Degrees) {
				// In rotated layout the grid is laid out in the swapped space.
				temp = aWidth; aWidth = aHeight; aHeight = temp;
			}
			// The cache is emptied because its bitmaps were rendered at the old square sizes.
			clearAllBitmaps();
			int totalXEstate = 0;
			int totalYEstate = 0;
			for (int i=0; i<gridDefinition.length; i++) {
				totalYEstate += gridDefinition[i][0].estateY;
			}
			for (int i=0; i<gridDefinition[0].length; i++) {
				totalXEstate += gridDefinition[0][i].estateX;
			}
			float scalerX = ((float)aWidth) / (totalXEstate);
			float scalerY = ((float)aHeight) / (totalYEstate);
			float scalerToUse = scalerX;
			if (scalerY < scalerX)
				scalerToUse = scalerY;
			for (int i=0; i<gridDefinition.length; i++) {
				for (int j=0; j<gridDefinition[i].length; j++) {
					// Pixel sizes are truncated, so rows can be a few pixels short of the full
					// width.
					gridDefinition[i][j].sizeX = (short)(gridDefinition[i][j].estateX * scalerToUse); 
					gridDefinition[i][j].sizeY = (short)(gridDefinition[i][j].estateY * scalerToUse);
					gridDefinition[i][j].extraSizeX = gridDefinition[i][j].sizeX;
					gridDefinition[i][j].extraSizeY = gridDefinition[i][j].sizeY;
				}
			}
			mGridWidth = 0; mGridHeight = 0;
			for (int i=0; i<gridDefinition.length; i++) {
				mGridHeight += gridDefinition[i][0].sizeY;
			}
			for (int i=0; i<gridDefinition[0].length; i++) {
				mGridWidth += gridDefinition[0][i].sizeX;
			}
			int offsetX = aWidth/2 - mGridWidth/2;
			int offsetY = aHeight/2 - mGridHeight/2;
			short currentX = 0;
			short currentY = 0;
			if (mRotate90Degrees) {
				currentY = (short)offsetY;
				for (int i=0; i<gridDefinition.length; i++) {
					currentX = 0;
					for (int j=0; j<gridDefinition[i].length; j++) {
						// Rotated: row 0 sits at the right edge and later rows move left, while
						// columns run from the bottom edge upward.
						gridDefinition[i][j].posX = (short)(aHeight - currentY - gridDefinition[i][j].sizeY);
						gridDefinition[i][j].posY = (short)(aWidth - currentX - offsetX - gridDefinition[i][j].sizeX);
						currentX += gridDefinition[i][j].sizeX;
					}
					currentY += gridDefinition[i][0].sizeY;
				}
			} else {
				currentY = (short)offsetY;
				for (int i=0; i<gridDefinition.length; i++) {
					currentX = (short)offsetX;
					for (int j=0; j<gridDefinition[i].length; j++) {
						gridDefinition[i][j].posX = currentX;
						gridDefinition[i][j].posY = currentY;
						currentX += gridDefinition[i][j].sizeX;
					}
					currentY += gridDefinition[i][0].sizeY;
				}
			}
			// This runs before importantSquares is rebuilt, so the hook still sees the previous
			// set, or null on the first layout.
			postRefreshGridPositionsSpecific(aWidth, aHeight);
			// Two passes: count squares with an id other than -1, then fill the array in row-major
			// order.
			int counter = 0;
			for (int i=0; i<gridDefinition.length; i++) {
				for (int j=0; j<gridDefinition[i].length; j++) {
					if (gridDefinition[i][j].id != -1)
						counter++;
				}
			}
			importantSquares = new GridSquareBase[counter];
			counter = 0;
			for (int i=0; i<gridDefinition.length; i++) {
				for (int j=0; j<gridDefinition[i].length; j++) {
					if (gridDefinition[i][j].id != -1) {
						importantSquares[counter] = gridDefinition[i][j];
						counter++;
					}
				}
			}
		}
	}
	
	/**
	 * Changed ids only reach importantSquares at the next refreshGridPositions.
	 */
	public void setGridIDs(short[][] array) {
		for (int i=0; i<gridDefinition.length; i++) {
			for (int j=0; j<gridDefinition[i].length; j++) {
				gridDefinition[i][j].id = array[i][j];
			}
		}
	}
	
	/**
	 * Values are stored straight in as cache slot indices, with nothing loaded or invalidated.
	 */
	public void setGridBackImages(short[][] array) {
		for (int i=0; i<gridDefinition.length; i++) {
			for (int j=0; j<gridDefinition[i].length; j++) {
				gridDefinition[i][j].baseImageID = array[i][j];
			}
		}
	}
	
	/**
	 * Same as setGridBackImages, for the floater layer.
	 */
	public void setGridFloatImages(short[][] array) {
		for (int i=0; i<gridDefinition.length; i++) {
			for (int j=0; j<gridDefinition[i].length; j++) {
				gridDefinition[i][j].floaterImageID = array[i][j];
			}
		}
	}
	
	/**
	 * New relative sizes take effect at the next refreshGridPositions.
	 */
	public void setGridEstateX(short[][] array) {
		for (int i=0; i<gridDefinition.length; i++) {
			for (int j=0; j<gridDefinition[i].length; j++) {
				gridDefinition[i][j].estateX = array[i][j];
			}
		}
	}
	
	public void setGridEstateY(short[][] array) {
		for (int i=0; i<gridDefinition.length; i++) {
			for (int j=0; j<gridDefinition[i].length; j++) {
				gridDefinition[i][j].estateY = array[i][j];
			}
		}
	}
}
