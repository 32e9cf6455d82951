/*
 * Provides an abstract Android view that lays out a grid of GridSquareBase cells scaled to fit the
 * view, caches their bitmaps, draws them in layers, and drives time-based animation and touch
 * dragging of their floating pieces. A subclass supplies the grid through defineGrid, the game
 * rules through the abstract hooks and the images through the load methods. onSizeChanged then
 * recomputes positions through refreshGridPositions, which also rebuilds importantSquares, the
 * cells with an ID other than -1 that animation and drawing iterate. Animations share one set of
 * m_animate fields: a setup method fills them, and RefreshHandler calls animationUpdate each frame
 * until the pass ends, when the move is applied and either a follow-on animation starts or the
 * activity handler is told. viewAccessMode ties the two sides together: touches are handled only
 * in MODE_GAMEPLAY, and blocking animations run in MODE_ANIMATING.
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
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public abstract class GridBaseView3 extends View  {
	    /**
	     * Completion codes sent to the activity handler. Each equals the ANIMATION_ constant with
	     * the same suffix, because animationUpdate sends MESSAGE_ANIMATION_COMPLETE_MOVE plus
	     * m_animationType; for example ANIMATION_SCALE 7 gives MESSAGE_ANIMATION_COMPLETE_SCALE 7.
	     */
	    public static final int MESSAGE_ANIMATION_COMPLETE_MOVE = 0;
	    public static final int MESSAGE_ANIMATION_COMPLETE_FRAME = 1;
	    public static final int MESSAGE_ANIMATION_COMPLETE_ALPHA = 2;
	    public static final int MESSAGE_ANIMATION_COMPLETE_CUSTOM = 3;
	    public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_DROP = 4;
	    public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI = 5;
	    public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI_SHIFT = 6;
	    public static final int MESSAGE_ANIMATION_COMPLETE_SCALE = 7;
	    public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI_OFFSET = 8;

	    /**
	     * What code RefreshHandler posts to itself for the next animation frame; it is only sent
	     * and handled on mRedrawHandler, apart from the completion codes that go to the activity
	     * handler.
	     */
	    public static final int MESSAGE_REFRESH = 5;

	    /**
	     * Offset from the pointer to the centre of the square last returned by
	     * getSquareFromPointer_Clostest, measured as centre minus pointer; both are 0 when no
	     * nearer centre was found.
	     */
	    protected int m_relativeX_Closest;
		protected int m_relativeY_Closest;
		/**
		 * Where the last pointer hit lies inside its square, as a percentage of the square's size
		 * from 0 to 99; getSquareFromPointer resets both to 0 before searching, so a miss leaves
		 * them at 0.
		 */
		protected short m_selectionPctX;
		protected short m_selectionPctY;
	    
     /**
      * Values for m_animationType, which select the branch animationUpdate runs each frame; they
      * must stay aligned with the MESSAGE_ANIMATION_COMPLETE_ codes above.
      */
     public static final int ANIMATION_MOVE = 0;
     public static final int ANIMATION_FRAME = 1;
     public static final int ANIMATION_ALPHA = 2;
     public static final int ANIMATION_CUSTOM = 3;
     public static final int ANIMATION_MOVE_DROP = 4;
     public static final int ANIMATION_MOVE_MULTI = 5;
     public static final int ANIMATION_MOVE_MULTI_SHIFT = 6;
     public static final int ANIMATION_SCALE = 7;
     public static final int ANIMATION_MOVE_MULTI_OFFSET = 8;
     
    /**
     * Values for m_animateFrameType, naming which image layer of a square a frame or alpha
     * animation changes; the alpha animation treats HIGHLIGHT like FLOATER, because it only has
     * base, extra and floater branches.
     */
    public static final int ANIMATION_FRAME_FLOATER = 0;
    public static final int ANIMATION_FRAME_BASE = 1;
    public static final int ANIMATION_FRAME_HIGHLIGHT = 2;
    public static final int ANIMATION_FRAME_EXTRA = 3;
    
    /**
     * Milliseconds between animation frames. Every setup method overwrites it, and the drop and
     * frame animations also divide elapsed time by it to get a frame count.
     */
    protected long m_animationFrameTime = 20;
    protected int m_animationType;
    /**
     * Only the alpha animation reads this; animationUpdate flips its sign at each repeat, so
     * repeated alpha passes alternate direction.
     */
    protected int m_animationDirection; // 1 for forwards, -1 for reverse
    
    // animation struct members
    protected boolean m_animationPassive;  // These won't set graphics into a mode that blocks interaction
    /**
     * Uptime in milliseconds when the current pass started, and the pass length. A pass ends once
     * SystemClock.uptimeMillis() reaches their sum; the drop and offset animations end early by
     * setting the duration to 0.
     */
    protected long m_animateTimeStart;
    protected long m_animateTimeDuration;
    /**
     * Move offsets in pixels, added to the moving squares' layout positions. In the eased move the
     * end value is added to the start offset as a distance, so the final offset is start plus end.
     * In the drop animation the end Y value is the absolute offset where squares land.
     */
    protected int m_animateMoveStartShiftX;
    protected int m_animateMoveStartShiftY;
    protected int m_animateMoveEndShiftX;
    protected int m_animateMoveEndShiftY;
    /**
     * Rotation in degrees at the start and end of a move animation; a nonzero difference makes
     * setDragShift widen its redraw box.
     */
    protected float m_animateRotateStart;
    protected float m_animateRotateEnd;
    protected int m_animateFrameType; // ANIMATION_FRAME_FLOATER, ANIMATION_FRAME_BASE, ANIMATION_FRAME_HIGHLIGHT or ANIMATION_FRAME_EXTRA
    /**
     * Drawable resource IDs played in order by the frame animation; the index is the elapsed frame
     * count plus each square's frameAnimOffset.
     */
    protected int[] m_animateFrameDrawableIDs;
    /**
     * Only types other than ANIMATION_MOVE and ANIMATION_MOVE_MULTI check this. Each repeat
     * restarts the clock, so a value of 2 gives three passes in total.
     */
    protected int m_animateFrameRepeats; // -1 for infinite, 0 for zero, anything else for no.
    /**
     * Set by animationUpdate once the current time passes the end of the pass; the completion work
     * runs on the next frame, not on the one that set it.
     */
    protected boolean m_animateDone;
    /**
     * Square root of the pixels fallen per frame in a drop: the fall after n frames is (n times
     * this value) squared.
     */
    protected float m_animateMoveDropSpeedScaler;
    protected float m_animateScaleStartX;
    protected float m_animateScaleStartY;
    protected float m_animateScaleEndX;
    protected float m_animateScaleEndY;
    /**
     * Alpha values from 0 to 255 at the two ends of an alpha animation pass.
     */
    protected int m_animateAlphaStart;
    protected int m_animateAlphaEnd;
    // End anim struct members
    
    // These are just states, and can change at any time.
    public static final int MODE_GAMEPLAY = 0;
    public static final int MODE_ANIMATING = 1;
	public static final int MODE_LOCKED = 2;

    /**
     * Receives the animation completion messages from animationUpdate.
     */
    protected Handler mActivityHandler;
    /**
     * Drives the animation frame loop. handlerCleanUp cancels it and sets it to null, after which
     * every scheduling call here is skipped.
     */
    protected RefreshHandler mRedrawHandler = new RefreshHandler();
    
    /**
     * ID of the highlighted piece, or -1 for none. It holds a floater type ID when
     * mFloaterTypeBasedMovement is true and a square ID otherwise.
     */
    public short mHighlightedID = -1;
    protected boolean mPieceSelected = false;
    /**
     * When true, touching a piece selects and animates every square that shares its floater type,
     * instead of only the touched square.
     */
    protected boolean mFloaterTypeBasedMovement = false;
    
    /**
     * Pointer position where the current selection was made, so drag code can measure movement
     * from it.
     */
    protected short mDragStartX;
    protected short mDragStartY;
    /**
     * Pointer ID followed while dragging on the multi-pointer path. It is INVALID_POINTER_ID
     * between a release and the next press, which blocks move handling.
     */
    protected int mActivePointerId = INVALID_POINTER_ID;
    
    protected boolean mHasFocus;

    /**
     * Reset to 0 when a piece is selected or all dragging is cleared; nothing else here changes
     * it.
     */
    protected int m_movesMadeThisDrag=0;
    
    /**
     * All squares, indexed [row][column] as built by defineGrid. Rows are separate arrays, but
     * layout sizes the grid from the first row and the first column only.
     */
    protected GridSquareBase[][] gridDefinition;
    /**
     * The squares with an ID other than -1, in row order. refreshGridPositions rebuilds it, and
     * animation, invalidation and drawing iterate it, so it is null until the first layout.
     */
    protected GridSquareBase[] importantSquares;
    
    public static final int INVALID_POINTER_ID = -1;
    public static final int FRAMES_OF_PIECE_ANIM = 15;
    
    
    /**
     * Current interaction state. It is public so an activity can switch it directly; the setup
     * methods set it to MODE_ANIMATING for blocking animations.
     */
    public int viewAccessMode = MODE_GAMEPLAY;
    
    /**
     * Gates onSizeChanged and onDraw; this class only reads it.
     */
    protected boolean mViewInitialised = false;    
	protected int mControlWidth=0;
	protected int mControlHeight=0;

	protected short mCurrentPointerX=0;
	protected short mCurrentPointerY=0;
	protected long mCurrentPointerTime=0;
	protected float mCurrentPointerPressure=0;
	protected long mPointerDownTime=0;
	protected long mPointerUpTime=0;
	
	/**
	 * Flags a subclass sets to tune input and completion: dragging on or off, keeping a selection
	 * whose drag target is not legal, the value onTouchEvent returns when it refuses input or
	 * touches no piece, refreshing after a passive animation, and leaving the mode change after a
	 * blocking animation to the top level.
	 */
	protected boolean mDraggingAllowed=true;
	protected boolean mKeepSelectionAfterPointerPress=false;
	protected boolean mTouchBooleanOnConsume=true;
	protected boolean mAutoRefreshAfterPassiveAnim=false;
	protected boolean mTopLevelDealsWithEndAnimation=false;
	
	/**
	 * Called after mControlWidth and mControlHeight are stored and mRotate90Degrees is reset to
	 * false, but before layout, so an override can set mRotate90Degrees or grid estates for
	 * refreshGridPositions to use.
	 */
	public abstract void onSizeChangedSpecific(int width, int height); // callback function from onSizeChanged.
	/**
	 * Checked before any touch handling and before selecting a piece. True blocks selection, and
	 * it blocks touches entirely when inputNotAllowInEndGame also returns true.
	 */
	public abstract boolean isGameOver();
	/**
	 * Called on each pointer move while a piece is selected and dragging is allowed; the returned
	 * value is ignored here.
	 */
	public abstract int gameSpecificDragFunction(short x, short y);
	/**
	 * Called on pointer up or cancel under the same conditions; its result is also ignored.
	 */
	public abstract int gameSpecificFinishDrag(short x, short y);
	/**
	 * Called with false after each layout, and also when a passive animation ends if
	 * mAutoRefreshAfterPassiveAnim is set.
	 */
	public abstract void refreshBoardState(boolean aRedrawBitmaps);
	/**
	 * Called after a blocking animation's move has been applied. Returning true means another
	 * animation follows, which suppresses the completion message and keeps MODE_ANIMATING.
	 */
	public abstract boolean gameSpecificGetNextAnimation();
	/**
	 * Called with false when a blocking animation finishes, before asking for the next animation;
	 * the result is ignored.
	 */
	public abstract boolean gameSpecificMakeMove(boolean aRefresh);
	/**
	 * Called with false after the completion message, when no animation follows and
	 * mTopLevelDealsWithEndAnimation is false.
	 */
	public abstract void postAnimationRefreshBoardState(boolean aRefresh);
	/**
	 * Called with mHighlightedID on a press that selected a piece. False drops the selection
	 * unless mKeepSelectionAfterPointerPress is set.
	 */
	public abstract boolean gameSpecificIsLegalDragTarget(int gameItemID);
	/**
	 * Capacity of the bitmap cache. The constructors read it before subclass fields are
	 * initialised, so an override must not depend on them; clearAllBitmaps loops up to it again,
	 * so it must not change.
	 */
	public abstract int getMaxBitmaps();
	/**
	 * It runs after positions are set but before importantSquares is rebuilt, so the list it sees
	 * is the one from the previous layout, or null on the first.
	 */
	public void postRefreshGridPositionsSpecific(int gridWidth, int gridHeight) {} // callback function to do 	stuff just after refreshGridPositions
	
	/**
	 * With true, a touch during game over only returns mTouchBooleanOnConsume.
	 */
	public boolean inputNotAllowInEndGame() {return true;} // final class should override, and return true/false here dependent on logic
    
    
    /**
     * Pixel size of the laid-out grid, summed from the scaled sizes of the first column and the
     * first row; background and foreground bitmaps are created at this size.
     */
    protected int mGridWidth=0;
    protected int mGridHeight=0;
    protected short mBitmapCount=0;
    /**
     * Parallel cache arrays: a bitmap slot and the drawable ID it was made from. The first
     * mBitmapCount slots are in use, filled from index 0, and squares store slot indexes as their
     * image IDs.
     */
    protected Bitmap[] mBitmapArray;
    protected int[] mDrawableRefArray;
    protected short[] mSquareTypeRefArray;
    
    /**
     * Full-grid layers drawn under and over the squares. Each loader fills its layer only while it
     * is null, and clearAllBitmaps recycles and clears all three.
     */
    protected Bitmap mBitmapBackground=null;
    protected Bitmap mBitmapBackground2=null;
    protected Bitmap mBitmapForeground=null;
	/**
	 * When true, layout swaps width and height and places the squares in a turned coordinate
	 * system; onSizeChanged clears it before each layout.
	 */
	protected boolean mRotate90Degrees;

    
    /**
     * Shared paint whose alpha onDraw changes before each bitmap to give each layer its
     * transparency.
     */
    protected final Paint mPaint;
    
    
	/**
	 * Sizes the three cache arrays from getMaxBitmaps before the subclass constructor body runs.
	 */
	public GridBaseView3(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBitmapArray = new Bitmap[getMaxBitmaps()];
		mDrawableRefArray = new int[getMaxBitmaps()];
		mSquareTypeRefArray = new short[getMaxBitmaps()];
    	mPaint = new Paint();
	}

	/**
	 * Same setup as the two-argument constructor, with a default style passed on to View.
	 */
	public GridBaseView3(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mBitmapArray = new Bitmap[getMaxBitmaps()];
		mDrawableRefArray = new int[getMaxBitmaps()];
		mSquareTypeRefArray = new short[getMaxBitmaps()];
    	mPaint = new Paint();
	}
    
   /**
    * Stores the handler for animation completion messages. It must be set before a blocking
    * animation ends, because the completion path sends to it directly.
    */
   public void InitGridBaseView(Handler aActivityHandler) {
		
	   mActivityHandler = aActivityHandler;
		
	}
   
   /**
    * Releases the view's resources in an order that matters. Pending frames are cancelled and drag
    * state cleared while mRedrawHandler still exists; then the handler is dropped, so later setup
    * calls schedule nothing; then the bitmaps are recycled.
    */
   public void cleanUpGridBaseView() {
	   clearAllDraggingAndAnimation();
	   handlerCleanUp();
	   clearAllBitmaps();
	   mActivityHandler = null;
   }

   /**
    * Removes every pending message and callback from the frame handler, then nulls it; a second
    * call does nothing.
    */
   public void handlerCleanUp() {
	    if (mRedrawHandler!=null) {
			mRedrawHandler.removeCallbacksAndMessages(null);
			mRedrawHandler = null;
	    }
   }
   
   public void setViewAccessMode(int mode) {viewAccessMode = mode;}
	
    
    /**
     * Lays the grid out again for the new size, but only once the view is initialised. Layout
     * empties the bitmap cache, so refreshBoardState(false) runs after it on an empty cache.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	if (mViewInitialised) {
	    	mControlWidth = w;
			mControlHeight = h;
			mRotate90Degrees = false;
	        // Focusable lets the view receive onFocusChanged, which feeds highlight drawing
	        // outside touch mode.
	        setFocusable(true);
	        onSizeChangedSpecific(w,h);
	        refreshGridPositions(w,h);
	        refreshBoardState(false);
    	}
        
    }

    
    /**
     * Scans every row and returns the first square in row order with this ID, or null. The scan is
     * linear in the grid size, and most load and animation helpers use it.
     */
    public GridSquareBase getSquare(int tileID) {
        
        for (int i=0; i<(gridDefinition.length);i++) {
            for (int j=0; j<(gridDefinition[i].length);j++) {
                if (gridDefinition[i][j].id == tileID) return gridDefinition[i][j];                
            }
        }
        
        return null;
        
    }
    
    /**
     * Bounds-checked lookup where Y selects the row and X the column. Any index outside the grid,
     * including a negative one, gives null rather than an exception.
     */
    public GridSquareBase getSquareFromGridPos(int aGridPosX, int aGridPosY) {
        if (aGridPosY>=gridDefinition.length) return null;
        if (aGridPosY<0) return null;
    	if (aGridPosX>=gridDefinition[aGridPosY].length) return null;
    	if (aGridPosX<0) return null;
    	return gridDefinition[aGridPosY][aGridPosX];
    }
    
    /**
     * Moves every animated square's floater to the same offset and rotation, and redraws only the
     * area it left and the area it entered. For each animated square the box grows to cover its
     * rectangle at the old offset and at the new one, so the old image is erased and the new one
     * drawn.
     */
    public void setDragShift(int dragShiftX, int dragShiftY, float aRotation, boolean aRotatingItem) { // used for bounding box
        
    	// Starting values that any real rectangle shrinks or grows past; with no animated square
    	// the box stays inverted.
    	int invalMinX=9999;
    	int invalMinY=9999;
    	int invalMaxX=0;
    	int invalMaxY=0;
    	
    	 for (int i=0;i<(importantSquares.length);i++) {
             GridSquareBase square = importantSquares[i];
             if (square.beingAnimated) {
            	 int pX=square.posX;
            	 int pY=square.posY;
            	 int sX=square.sizeX;
            	 int sY=square.sizeY;
            	 
            	 // A rotating piece can reach past its square. The size is made square and
            	 // multiplied by 10/7, just over the diagonal factor of about 1.41, and the box
            	 // stays centred on the piece: a 70 by 70 square becomes 100 by 100, shifted 15
            	 // pixels left and up.
            	 if (aRotatingItem) {
            		 if (sX > sY) {sY=sX;}
            		 else {sX=sY;}
            		 
            		 // enlarge the bounds to allow for rotation
            		 sX = (sX*10) / 7;
            		 sY = (sY*10) / 7;
            		 int diffX = sX-square.sizeX;
            		 int diffY = sY-square.sizeY;
            		 
            		 pX -= (diffX/2);
            		 pY -= (diffY/2);
            		 
            	 }
            	 
            	 // Old rectangle, taken before the new offset is stored.
            	 if ((pX+square.floaterShiftX) < invalMinX) {invalMinX = pX+square.floaterShiftX;}
            	 if ((pY+square.floaterShiftY) < invalMinY) {invalMinY = pY+square.floaterShiftY;}
            	 if ((pX+square.floaterShiftX+sX) > invalMaxX) {invalMaxX = pX+square.floaterShiftX+sX;}
            	 if ((pY+square.floaterShiftY+sY) > invalMaxY) {invalMaxY = pY+square.floaterShiftY+sY;}
            	 
            	 // The offset is relative to the square's layout position and is stored as a
            	 // short.
            	 square.floaterShiftX=(short)dragShiftX;
                 square.floaterShiftY=(short)dragShiftY;
                 square.floaterRotation = aRotation;
                 
                 // New rectangle, taken after the offset is stored.
                 if ((pX+square.floaterShiftX) < invalMinX) {invalMinX = pX+square.floaterShiftX;}
            	 if ((pY+square.floaterShiftY) < invalMinY) {invalMinY = pY+square.floaterShiftY;}
            	 if ((pX+square.floaterShiftX+sX) > invalMaxX) {invalMaxX = pX+square.floaterShiftX+sX;}
            	 if ((pY+square.floaterShiftY+sY) > invalMaxY) {invalMaxY = pY+square.floaterShiftY+sY;}
            	 
             }
        }
    	
    	// View.invalidate takes left, top, right and bottom, the order in which the box was built.
    	invalidate(invalMinX,invalMinY,invalMaxX,invalMaxY);
    	
    }
    
    /**
     * Moves one square's floater and redraws its old and new rectangles. Unlike setDragShift it
     * resets the rotation and does not widen the box. A zero offset is ignored unless aForce is
     * set, so a non-forced call cannot return a piece to its home position.
     */
    public void setDragShift_Single(GridSquareBase aGridSquare, int dragShiftX, int dragShiftY, boolean aForce) { // used for bounding box
        
    	int invalMinX=9999;
    	int invalMinY=9999;
    	int invalMaxX=0;
    	int invalMaxY=0;
    	
    	if (aGridSquare.beingAnimated && ((dragShiftX != 0) || (dragShiftY != 0) || aForce)){
        	 if ((aGridSquare.posX+aGridSquare.floaterShiftX) < invalMinX) {invalMinX = aGridSquare.posX+aGridSquare.floaterShiftX;}
        	 if ((aGridSquare.posY+aGridSquare.floaterShiftY) < invalMinY) {invalMinY = aGridSquare.posY+aGridSquare.floaterShiftY;}
        	 if ((aGridSquare.posX+aGridSquare.floaterShiftX+aGridSquare.sizeX) > invalMaxX) {invalMaxX = aGridSquare.posX+aGridSquare.floaterShiftX+aGridSquare.sizeX;}
        	 if ((aGridSquare.posY+aGridSquare.floaterShiftY+aGridSquare.sizeY) > invalMaxY) {invalMaxY = aGridSquare.posY+aGridSquare.floaterShiftY+aGridSquare.sizeY;}
        	 
        	 aGridSquare.floaterShiftX=(short)dragShiftX;
        	 aGridSquare.floaterShiftY=(short)dragShiftY;
             aGridSquare.floaterRotation = 0;
             
             if ((aGridSquare.posX+aGridSquare.floaterShiftX) < invalMinX) {invalMinX = aGridSquare.posX+aGridSquare.floaterShiftX;}
        	 if ((aGridSquare.posY+aGridSquare.floaterShiftY) < invalMinY) {invalMinY = aGridSquare.posY+aGridSquare.floaterShiftY;}
        	 if ((aGridSquare.posX+aGridSquare.floaterShiftX+aGridSquare.sizeX) > invalMaxX) {invalMaxX = aGridSquare.posX+aGridSquare.floaterShiftX+aGridSquare.sizeX;}
        	 if ((aGridSquare.posY+aGridSquare.floaterShiftY+aGridSquare.sizeY) > invalMaxY) {invalMaxY = aGridSquare.posY+aGridSquare.floaterShiftY+aGridSquare.sizeY;}
    		
        	invalidate(invalMinX,invalMinY,invalMaxX,invalMaxY);
    		
    	}
    	
    	
    	
    }

    
    /**
     * Advances the current animation by one frame based on elapsed uptime, and runs the completion
     * work once the pass has ended. RefreshHandler calls it, and it schedules itself again after
     * each frame. It does nothing outside MODE_ANIMATING unless the animation is passive and the
     * mode is MODE_GAMEPLAY, so MODE_LOCKED halts the loop.
     */
    public void animationUpdate() {
    	
    	if  ((viewAccessMode == MODE_ANIMATING) || ((viewAccessMode == MODE_GAMEPLAY) && m_animationPassive)) {
                long currentTime = SystemClock.uptimeMillis();
                // Fraction of the pass elapsed: 150 ms into a 300 ms pass gives 0.5. The capped
                // copy drives easing, while the uncapped copy lets the offset animation finish
                // delayed squares after the nominal end.
                float pctIntoAnim = (float)(currentTime-m_animateTimeStart) / (float)m_animateTimeDuration;
                float pctIntoAnimUncapped = pctIntoAnim;
                if (pctIntoAnim > 1) {pctIntoAnim = 1;}
                int shiftX;
                int shiftY;
                double scale;
                
                // Move and multi-move animations never repeat. Every other type ends its pass
                // here, and repeats if the count allows by restarting the clock and reversing
                // direction.
                if ((currentTime >= (m_animateTimeStart+m_animateTimeDuration)) && (m_animationType != ANIMATION_MOVE) && (m_animationType != ANIMATION_MOVE_MULTI)) {
                    boolean repeatAnim = false;
                    if (m_animateFrameRepeats == -1) {
                    	repeatAnim = true;
                    }

                    if (m_animateFrameRepeats > 0) {
                    	m_animateFrameRepeats --;
                    	repeatAnim = true;
                    }
                    
                    if (repeatAnim) {
                    	m_animateDone = false;
                    	m_animateTimeStart = currentTime;
                    	// Flipping the direction makes repeated alpha passes alternate between
                    	// fading in and fading out.
                    	m_animationDirection=0-m_animationDirection;
                        // reset current time
                        currentTime = SystemClock.uptimeMillis();
                        pctIntoAnim = (float)(currentTime-m_animateTimeStart) / (float)m_animateTimeDuration;
                        if (pctIntoAnim > 1) {pctIntoAnim = 1;}
                    }
                    
                }
                
                // Completion runs one frame after the end was reached, because the end check at
                // the bottom sets m_animateDone after that frame's drawing and scheduling.
                if (m_animateDone) {
                    // animation over..
                    if (m_animationPassive == false) {                        
                    	// The game applies the move first and is then asked for a follow-on
                    	// animation; a follow-on started through a setup method schedules its own
                    	// frames.
                    	gameSpecificMakeMove(false);
                        if (gameSpecificGetNextAnimation()) {
                        	// another move' anim to follow, don't do anything
                        }
                        else {
                            // Tells the activity which kind of animation finished by adding the
                            // type to the first completion code.
                            mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_ANIMATION_COMPLETE_MOVE+m_animationType));
                            // If the top level takes over, the view stays in MODE_ANIMATING and
                            // refuses touches until the mode is set back.
                            if (mTopLevelDealsWithEndAnimation == false) {
                            	viewAccessMode = MODE_GAMEPLAY;
                            	postAnimationRefreshBoardState(false);
                            }
                        }
                    }
                    else {
                    	// A passive animation only hands back the mode; no move is made and no
                    	// message is sent.
                    	viewAccessMode = MODE_GAMEPLAY;
                        if (mAutoRefreshAfterPassiveAnim) {
                            refreshBoardState(false);
                        }
                    }
                }
                else {                                
                      if (m_animationType == ANIMATION_MOVE) {

                          // Eases in and out: (1 + sin(pi*p - pi/2)) / 2 runs from 0 at p=0
                          // through 0.5 at p=0.5 to 1 at p=1. At p=0.25 it is about 0.146, so a
                          // 100-pixel end shift gives 14 pixels.
                          scale = Math.sin(Math.PI*pctIntoAnim-(0.5f*Math.PI));
                          scale = (1+scale)/2;                      
                          
                          shiftX = (int)((float)m_animateMoveEndShiftX*scale);
                          shiftY = (int)((float)m_animateMoveEndShiftY*scale);
                          
                          // Rotation uses the same easing, truncated to whole degrees.
                          int rotate = (int)((m_animateRotateEnd-m_animateRotateStart)*scale);
                          
                          boolean rotatingItem=false;
                          if ((m_animateRotateEnd-m_animateRotateStart)!=0) {rotatingItem=true;}
                          
                          // Clamps the shift so it can never pass its end value.
                          if (Math.abs(shiftX) > Math.abs(m_animateMoveEndShiftX)) {shiftX = m_animateMoveEndShiftX;}
                          if (Math.abs(shiftY) > Math.abs(m_animateMoveEndShiftY)) {shiftY = m_animateMoveEndShiftY;}
                          // All animated squares get the same offset, so a multi-square selection
                          // moves as one.
                          setDragShift(m_animateMoveStartShiftX+shiftX,m_animateMoveStartShiftY+shiftY, m_animateRotateStart+rotate, rotatingItem);                                              
                          
                    }
                    else if (m_animationType == ANIMATION_MOVE_MULTI) {

                        // Each animated square eases from its home position toward its own
                        // animShift, which the setBeingAnimated_ helpers set up.
                        scale = Math.sin(Math.PI*pctIntoAnim-(0.5f*Math.PI));
                        scale = (1+scale)/2;                      
                        for (int i=0;i<(importantSquares.length);i++) {
                          if (importantSquares[i].beingAnimated) {                                                      
                              shiftX = (int)((float)importantSquares[i].animShiftX*scale);
                              shiftY = (int)((float)importantSquares[i].animShiftY*scale);
                              if (Math.abs(shiftX) > Math.abs(importantSquares[i].animShiftX)) {shiftX = importantSquares[i].animShiftX;}
                              if (Math.abs(shiftY) > Math.abs(importantSquares[i].animShiftY)) {shiftY = importantSquares[i].animShiftY;}
                              setDragShift_Single(importantSquares[i],shiftX,shiftY,true);
                          }                                              
                      }
                        
                    }
                    else if (m_animationType == ANIMATION_MOVE_MULTI_OFFSET) {

                    	// Each square starts later by its frameAnimOffset, taken as a percentage
                    	// of the pass. With offset 20 a square stays at 0 until p=0.2 and arrives
                    	// at p=1.2, so the pass runs until the last square arrives.
                    	boolean allDone=true;
                        for (int i=0;i<(importantSquares.length);i++) {
                        	                        	
                          if (importantSquares[i].beingAnimated) {
                        	  float pctAnimTemp = pctIntoAnimUncapped-((importantSquares[i].frameAnimOffset)/100f);                        	  
                        	  if (pctAnimTemp<0) {pctAnimTemp=0;}
                        	  else if (pctAnimTemp>1) {pctAnimTemp=1;}
                        	  
                        	  if (pctAnimTemp<1) {
                        		  allDone=false;
                        	  }
                        	  
                        	  scale = Math.sin(Math.PI*pctAnimTemp-(0.5f*Math.PI));
                              scale = (1+scale)/2;                            	  
                              
                              
                              shiftX = (int)((float)importantSquares[i].animShiftX*scale);
                              shiftY = (int)((float)importantSquares[i].animShiftY*scale);
                              if (Math.abs(shiftX) > Math.abs(importantSquares[i].animShiftX)) {shiftX = importantSquares[i].animShiftX;}
                              if (Math.abs(shiftY) > Math.abs(importantSquares[i].animShiftY)) {shiftY = importantSquares[i].animShiftY;}
                              setDragShift_Single(importantSquares[i],shiftX,shiftY,true);
                              
                          }                                              
                      }
                        
                        // When every square has arrived, a zero duration lets the end check below
                        // finish the animation. Otherwise currentTime is set to 0 so that check
                        // cannot fire, which carries the animation past its nominal duration.
                        if (allDone) {
                        	// force next anim to execute
                        	m_animateTimeDuration=0;
                        }
                        else {
                        	// a complete pass hasn't been made yet, so we can just repeat the last anim done.
                        	currentTime=0;
                        }
                    }
                    else if (m_animationType == ANIMATION_MOVE_MULTI_SHIFT) {
                        // Like the multi move, but each square's offset is its animStart plus the
                        // eased share of animShift, so a piece can start away from its own square,
                        // as setBeingAnimated_FromTo_Reverse arranges.
                        scale = Math.sin(Math.PI*pctIntoAnim-(0.5f*Math.PI));
                        scale = (1+scale)/2;                      
                        for (int i=0;i<(importantSquares.length);i++) {
                          if (importantSquares[i].beingAnimated) {                                                      
                              shiftX = (int)((float)importantSquares[i].animShiftX*scale);
                              shiftY = (int)((float)importantSquares[i].animShiftY*scale);
                              if (Math.abs(shiftX) > Math.abs(importantSquares[i].animShiftX)) {shiftX = importantSquares[i].animShiftX;}
                              if (Math.abs(shiftY) > Math.abs(importantSquares[i].animShiftY)) {shiftY = importantSquares[i].animShiftY;}
                              setDragShift_Single(importantSquares[i],importantSquares[i].animStartX+shiftX,importantSquares[i].animStartY+shiftY,true);
                          }                                              
                      }
                        
                    }
                    else if (m_animationType == ANIMATION_MOVE_DROP) {
                    	
                        // Drops each square with rising speed from the start offset until it
                        // reaches the end Y offset. The pass has no fixed length and ends when all
                        // squares have landed.
                        boolean allFinished = true;
                        for (int i=0;i<(importantSquares.length);i++) {
                          if (importantSquares[i].beingAnimated) {
                        
                        // Whole frames since the start, delayed per square by frameAnimOffset
                        // frames. Example: 200 ms at 20 ms per frame is 10 frames; an offset of 2
                        // leaves 8; with a scaler of 3 the fall is (8*3)^2 = 576 pixels.
                        int timeIntoAnim = (int)((currentTime-m_animateTimeStart) / m_animationFrameTime);
                        
                        timeIntoAnim-=importantSquares[i].frameAnimOffset;
                        if (timeIntoAnim < 0) {timeIntoAnim = 0;}
                        
                        float pixelsDropped = (float)timeIntoAnim*m_animateMoveDropSpeedScaler;
                        pixelsDropped*=pixelsDropped;
                        // A square that would fall past the end offset is pinned there with a
                        // forced move.
                        if (m_animateMoveStartShiftY+(int)pixelsDropped >= m_animateMoveEndShiftY) {
                      	  setDragShift_Single(importantSquares[i],m_animateMoveStartShiftX,m_animateMoveEndShiftY,true);
                        }
                        else {
                      	  allFinished=false;
                            // This move is not forced, so a square whose drop is still 0 and whose
                            // start offsets are both 0 is left untouched.
                            setDragShift_Single(importantSquares[i],m_animateMoveStartShiftX,m_animateMoveStartShiftY+(int)pixelsDropped,false);
                        }                                              
                          }
                        }
                          // The duration set at setup is only a ceiling; setting it to 0 lets the
                          // end check finish the animation on this frame.
                          if (allFinished) {
                        	  // make next anim happen
                        	  m_animateTimeDuration = 0;
                          }
                        
                    }
                    else if (m_animationType == ANIMATION_FRAME) {

                        // Shows image number elapsed frames plus the square's frameAnimOffset. A
                        // square whose index falls outside the array keeps its current image, so a
                        // negative offset delays that square and a positive one skips its early
                        // frames.
                        for (int i=0;i<(importantSquares.length);i++) {
                          if (importantSquares[i].beingAnimated) {
                        
                        int timeIntoAnim = (int)((currentTime-m_animateTimeStart) / m_animationFrameTime);
                        int newImage;
                        newImage = timeIntoAnim + importantSquares[i].frameAnimOffset;
                        if ((newImage >= 0) && (newImage<m_animateFrameDrawableIDs.length)) {
                            // The frame type picks the layer: base, highlight, extra, or by
                            // default the floater, which keeps its floater type. After the first
                            // pass each load is a cache hit, and it only changes and redraws the
                            // square when the slot index differs.
                            if (m_animateFrameType == ANIMATION_FRAME_BASE) {
                                loadBaseImage(importantSquares[i].id,m_animateFrameDrawableIDs[newImage], Bitmap.Config.ARGB_8888);
                            }
                            else if (m_animateFrameType == ANIMATION_FRAME_HIGHLIGHT) {
                                loadHighlightImage(importantSquares[i].id,m_animateFrameDrawableIDs[newImage]);
                            }
                            else if (m_animateFrameType == ANIMATION_FRAME_EXTRA) {
                                loadExtraImage(importantSquares[i].id,m_animateFrameDrawableIDs[newImage], Bitmap.Config.ARGB_8888);
                            }
                            else {
                                loadFloaterImage(importantSquares[i].id,m_animateFrameDrawableIDs[newImage],importantSquares[i].floaterTypeID, Bitmap.Config.ARGB_8888);
                            }
                        }        																		
                          }
                        }
                        
                    }
                    else if (m_animationType == ANIMATION_ALPHA) {

                    	// Interpolates alpha linearly, and on a reverse pass measures the change
                    	// back from the end. Example: 0 to 255 at p=0.4 gives 102 going forward
                    	// and 153 in reverse.
                    	float diff = m_animateAlphaEnd-m_animateAlphaStart;
                    	int diffAddon = (int)(diff*pctIntoAnim);
                    	if (m_animationDirection == -1) {
                    		diffAddon = (int)(diff)-diffAddon;
                    	}
                    	short newAlpha = (short)(m_animateAlphaStart+(diffAddon));

                        for (int i=0;i<(importantSquares.length);i++) {
                          if (importantSquares[i].beingAnimated) {
                        
                            // Base and extra layers have their own alpha; any other frame type
                            // changes the floater alpha.
                            if (m_animateFrameType == ANIMATION_FRAME_BASE) {
                            	importantSquares[i].baseAlpha=newAlpha;
                            }
                            else if (m_animateFrameType == ANIMATION_FRAME_EXTRA) {
                            	importantSquares[i].extraAlpha=newAlpha;
                            }
                            else {
                            	importantSquares[i].floaterAlpha=newAlpha;
                            }
                            // Redraws only the square's layout rectangle, which does not include
                            // any floater offset.
                            invalidate(importantSquares[i].posX,importantSquares[i].posY,importantSquares[i].posX+importantSquares[i].sizeX,importantSquares[i].posY+importantSquares[i].sizeY);
                          }                                              
                      }
                        
                    }

                    else if (m_animationType == ANIMATION_SCALE) {

                    	// Scale is linear in time, and every animated square gets the same factor;
                    	// onDraw scales each floater about its centre.
                    	float diffX = m_animateScaleEndX-m_animateScaleStartX;
                    	float diffY = m_animateScaleEndY-m_animateScaleStartY;
                    	float newScaleX = m_animateScaleStartX+(diffX*pctIntoAnim);
                    	float newScaleY = m_animateScaleStartY+(diffY*pctIntoAnim);

                        for (int i=0;i<(importantSquares.length);i++) {
                          if (importantSquares[i].beingAnimated) {
                        
                        	importantSquares[i].scaleX = newScaleX;
                        	importantSquares[i].scaleY = newScaleY;
                        	
                            invalidate(importantSquares[i].posX,importantSquares[i].posY,importantSquares[i].posX+importantSquares[i].sizeX,importantSquares[i].posY+importantSquares[i].sizeY);
                          }                                              
                      }
                        
                    }
                    
                    // Schedules the next frame on every frame before completion, replacing any
                    // frame already pending.
                    if (mRedrawHandler!=null) {
                    	mRedrawHandler.sleep(m_animationFrameTime);
                    }

                }
                
                // Marks the pass finished; completion itself waits for the next frame. A repeat
                // above has already moved the start time, so this does not fire right after a
                // restart.
                if (currentTime >= (m_animateTimeStart+m_animateTimeDuration)) {
                	m_animateDone=true;
                }
            
            
    	}
        
    }
    
    /**
     * Picks the piece under the pointer and prepares it for dragging. It returns false when the
     * game is over, nothing is hit, or the square has no floater (floaterTypeID -1). Any previous
     * highlight is dropped first, even when nothing new is selected.
     */
    public boolean selectPieceFromPointer(short aX, short aY) {
    	
    	boolean reply=false;
    	
    	if (isGameOver() == false) {
    
            mHighlightedID = -1;
            mPieceSelected = false;
            GridSquareBase selectedSquare = getSquareFromPointer(aX,aY);
            
            if (selectedSquare!=null && (selectedSquare.floaterTypeID != -1)) {
                // Floater-type mode animates all squares of the touched type and clears every
                // other square's flag. Square mode only adds the touched square, so callers clear
                // older flags first, as onTouchEvent does.
                if (mFloaterTypeBasedMovement) {
                    mHighlightedID = selectedSquare.floaterTypeID;
                    setBeingAnimated_FloatType(mHighlightedID);                
                }
                else {
                    mHighlightedID = selectedSquare.id;
                    setBeingAnimated_SquareID(mHighlightedID);
                }       
                m_movesMadeThisDrag=0;
                mPieceSelected = true;
                mDragStartX = aX;
                mDragStartY = aY;
                // Zeroes the offset and rotation of the marked squares and invalidates their area.
                setDragShift(0,0,0, false);
                
                reply=true;
            }
            
    	}
    	
    	return reply;
    	
    }
    /**
     * Records focus for getRenderHighlights and redraws the whole view so highlights appear or
     * disappear.
     */
    @Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
	    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	    mHasFocus = gainFocus;
	    invalidate();
	}
    
    /**
     * Flips the selection only while a piece is highlighted, and returns the resulting state.
     */
    public boolean toggleSelectPiece() {
        if (mHighlightedID>=0) {mPieceSelected = !mPieceSelected;}
        return mPieceSelected;
    }
    
    /**
     * Marks one square for animated drawing without clearing any other square's flag; an unknown
     * ID does nothing.
     */
    public void setBeingAnimated_SquareID(int tileID) {
        GridSquareBase square = getSquare(tileID);
        if (square!=null) {square.beingAnimated = true;}
    }

    /**
     * Prepares a square to slide onto another square: the start is its own position and the shift
     * is the distance to the target. From x 100 to x 300 gives animShiftX 200, which the multi
     * move animation applies as an offset running from 0 to 200.
     */
    public void setBeingAnimated_FromTo(int tileIDFrom, int tileIDTo) {
    	GridSquareBase from = getSquare(tileIDFrom);
    	GridSquareBase to = getSquare(tileIDTo);
        if (from!=null && to!=null) {
        	from.beingAnimated = true;
        	from.animStartX = from.posX;
        	from.animStartY = from.posY;
        	from.animShiftX = (short)((to.posX)-from.animStartX);
        	from.animShiftY = (short)((to.posY)-from.animStartY);      	
        }
    }
    
    /**
     * Animates the destination square instead, starting its floater at the source position and
     * ending on itself. From x 100 to x 300 gives animStartX -200 and animShiftX 200, so the multi
     * shift animation moves its offset from -200 to 0.
     */
    public void setBeingAnimated_FromTo_Reverse(int tileIDFrom, int tileIDTo) {
    	GridSquareBase from = getSquare(tileIDFrom);
    	GridSquareBase to = getSquare(tileIDTo);
        if (from!=null && to!=null) {
        	to.beingAnimated = true;
        	to.animStartX = (short)((from.posX)-(to.posX));
        	to.animStartY = (short)((from.posY)-(to.posY));
        	to.animShiftX = (short)(0-to.animStartX);
        	to.animShiftY = (short)(0-to.animStartY);  
        	
        }
    }

    /**
     * Like setBeingAnimated_FromTo, but toward a pixel position instead of another square.
     */
    public void setBeingAnimated_FromToXY(int tileIDFrom, int toX, int toY) {
    	GridSquareBase from = getSquare(tileIDFrom);
        if (from!=null) { 	
        	from.beingAnimated = true;
        	from.animStartX = from.posX;
        	from.animStartY = from.posY;
        	from.animShiftX = (short)((toX)-from.animStartX);
        	from.animShiftY = (short)((toY)-from.animStartY);      	
        }
    }

    /**
     * Stores the given start point as animStart and the shift from it to the target, both in the
     * pixel units passed in; among the animations only the multi shift reads animStart.
     */
    public void setBeingAnimated_FromXYToXY(int tileIDFrom, int fromX, int fromY, int toX, int toY) {
    	GridSquareBase from = getSquare(tileIDFrom);
        if (from!=null) { 	
        	from.beingAnimated = true;
        	from.animStartX = (short)(fromX);
        	from.animStartY = (short)(fromY);
        	from.animShiftX = (short)((toX)-from.animStartX);
        	from.animShiftY = (short)((toY)-from.animStartY);      	
        }
    }

    /**
     * Moves the square's layout position to the target, then sets animShift to lead back to the
     * old position, so under the multi move animation the floater travels from the target back to
     * where it was. Example: posX 100 and toX 300 give posX 300 and animShiftX -200.
     */
    public void setBeingAnimated_FromToXY_Reverse(int tileIDFrom, int toX, int toY) {
    	GridSquareBase from = getSquare(tileIDFrom);
        if (from!=null) { 	
        	from.beingAnimated = true;
        	from.animStartX = (short)(toX);
        	from.animStartY = (short)(toY);
        	from.animShiftX = (short)((from.posX)-(toX));
        	from.animShiftY = (short)((from.posY)-(toY));
        	from.posX = (short)toX;
        	from.posY = (short)toY;
        }
    }
    
    /**
     * Sets the per-square delay used by the frame and drop animations, counted in frames, and by
     * the offset animation, counted in percent of the pass; unknown IDs are ignored.
     */
    public void setFrameAnimOffset_SquareID(int tileID, int offset) {
        GridSquareBase square = getSquare(tileID);
        if (square!=null) {square.frameAnimOffset = (short)offset;}
    }
    
    /**
     * Sets the animated flag on exactly the squares whose floater type matches and clears it on
     * all others, including squares with ID -1.
     */
    public void setBeingAnimated_FloatType(short floatableTypeID) {
        for (int i=0; i<(gridDefinition.length);i++) {
            for (int j=0; j<(gridDefinition[i].length);j++) {
                gridDefinition[i][j].beingAnimated=false;
                if (gridDefinition[i][j].floaterTypeID == floatableTypeID) {
                    gridDefinition[i][j].beingAnimated = true;
                }                
            }
        }
    }
    
    
    /**
     * Clears the animated flag everywhere without touching offsets or requesting a redraw.
     */
    public void clearBeingAnimated() {
        for (int i=0; i<(gridDefinition.length);i++) {
            for (int j=0; j<(gridDefinition[i].length);j++) {
                gridDefinition[i][j].beingAnimated=false;
            }
        }
    }
    
    /**
     * Cancels the frame loop and puts every floater back at its home position with no rotation.
     * Squares that were animated or offset are marked for rendering before the reset, and the full
     * invalidate makes onDraw repaint them. The mode is left as it is.
     */
    public void clearAllDraggingAndAnimation() {
    	if (mRedrawHandler!=null) {mRedrawHandler.removeCallbacksAndMessages(null);}
        m_movesMadeThisDrag=0; 
        mPieceSelected = false;
        for (int i=0; i<(gridDefinition.length);i++) {
            for (int j=0; j<(gridDefinition[i].length);j++) {
                if (gridDefinition[i][j].beingAnimated || gridDefinition[i][j].floaterShiftX != 0 || gridDefinition[i][j].floaterShiftY != 0) {
                	gridDefinition[i][j].needsRendering=true;
                }
                gridDefinition[i][j].beingAnimated=false;
                gridDefinition[i][j].floaterShiftX=0;
                gridDefinition[i][j].floaterShiftY=0;
                gridDefinition[i][j].floaterRotation=0;
            }
        }
        invalidate();
    }
    
    /**
     * Hit-tests the pointer against each square's layout rectangle, excluding the right and bottom
     * edges, and returns the first match in row order, or null. On a hit it records where in the
     * square the pointer lies: a square at x 100 with width 50, touched at x 120, gives
     * m_selectionPctX 40.
     */
    public GridSquareBase getSquareFromPointer(short aX, short aY) {  
    	m_selectionPctX=0;
        m_selectionPctY=0;
        
        int pointerX = (int)aX;
        int pointerY = (int)aY;
        
        for (int i=0;i<(gridDefinition.length);i++) {
            for (int j=0;j<(gridDefinition[i].length);j++) {
                if ((pointerX >= gridDefinition[i][j].posX) && (pointerX < (gridDefinition[i][j].posX+gridDefinition[i][j].sizeX)) && (pointerY >= gridDefinition[i][j].posY) && (pointerY < (gridDefinition[i][j].posY+gridDefinition[i][j].sizeY))) {
                    int intoX = pointerX-gridDefinition[i][j].posX;
                    int intoY = pointerY-gridDefinition[i][j].posY;
                    m_selectionPctX = (short)(intoX*100 / gridDefinition[i][j].sizeX);
                    m_selectionPctY = (short)(intoY*100 / gridDefinition[i][j].sizeY);
                    return gridDefinition[i][j];
                }                
            }
        }
        
        return null;
        
    }
    
/**
 * Returns the square whose centre is nearest the pointer by squared distance, counting squares
 * with ID -1 too, and records centre minus pointer in m_relativeX_Closest and m_relativeY_Closest.
 * Ties keep the earlier square in row order. If no centre is nearer than the starting distance,
 * gridDefinition[0][0] is returned with zero offsets.
 */
public GridSquareBase getSquareFromPointer_Clostest(short aX, short aY) {  
        
        int pointerX = (int)aX;
        int pointerY = (int)aY;
        
        GridSquareBase currentClosest = gridDefinition[0][0];
        GridSquareBase square;
        int diffX;
        int diffY;
        long distance=99999999;
        long newDistance;
        
        m_relativeX_Closest = 0;
        m_relativeY_Closest = 0;
        
        for (int i=0;i<(gridDefinition.length);i++) {
            for (int j=0;j<(gridDefinition[i].length);j++) {
                square=gridDefinition[i][j];
                diffX = (square.posX+(square.sizeX/2))-pointerX;
                diffY = (square.posY+(square.sizeY/2))-pointerY;
                newDistance = (diffX*diffX)+(diffY*diffY);
                if (newDistance < distance) {
                	m_relativeX_Closest = diffX;
                	m_relativeY_Closest = diffY;
                    distance=newDistance;
                    currentClosest = gridDefinition[i][j];
                }                
            }
        }

        
        return currentClosest;
        
    }

/**
 * Searches only important squares, so a square with ID -1 cannot be found; returns the first match
 * in row order, or null.
 */
public GridSquareBase getSquareOfSquareID(short squareID) {
    for (int i=0; i<(importantSquares.length);i++) {
        if (importantSquares[i].id == squareID) {
            return importantSquares[i];
        }                
    }

    return null;
    
}

/**
 * Returns the first important square with this floater type, or null; other squares of the same
 * type are not reported.
 */
public GridSquareBase getSquareOfFloaterID(short floatableTypeID) {
    for (int i=0; i<(importantSquares.length);i++) {
        if (importantSquares[i].floaterTypeID == floatableTypeID) {
            return importantSquares[i];
        }                
    }
    
    return null;
    
}

/**
 * Starts an alpha animation on the squares already marked as animated. aPartAnimating picks the
 * layer through the ANIMATION_FRAME_ values, and aRepeats follows the rules of
 * m_animateFrameRepeats. A passive animation keeps the view in MODE_GAMEPLAY, so touches still
 * work during it.
 */
public void setupAnimation_Alpha(int aFrom, int aTo, int aPartAnimating, int aIntervals, int aRepeats, int aFrameTime, boolean aPassive) {
	
	m_animationPassive=aPassive;
	
	if (aPassive) {viewAccessMode = MODE_GAMEPLAY;} else {viewAccessMode = MODE_ANIMATING;}
	m_animationType=ANIMATION_ALPHA;
	m_animateFrameType = aPartAnimating;
	m_animationFrameTime=aFrameTime;
	m_animateFrameRepeats = aRepeats;
	m_animationDirection = 1;
	
	m_animateDone = false;
	
	m_animateTimeStart = SystemClock.uptimeMillis();
	// The duration is frame intervals times frame time: 10 intervals of 20 ms last 200 ms.
	m_animateTimeDuration = aIntervals*aFrameTime;
	
	m_animateAlphaStart = aFrom;
	m_animateAlphaEnd = aTo;
	
	// Calling animationUpdate now draws the first frame and schedules the next, so the animation
	// starts without waiting a frame.
	animationUpdate();
	
}

/**
 * Starts a non-repeating scale animation on the animated squares, linear from the start factors to
 * the end factors over aIntervals frames; like the alpha setup, it draws its first frame at once.
 */
public void setupAnimation_Scale(float aFromX, float aFromY, float aToX, float aToY, int aIntervals, int aFrameTime, boolean aPassive) {
	
	m_animationPassive=aPassive;
	
	if (aPassive) {viewAccessMode = MODE_GAMEPLAY;} else {viewAccessMode = MODE_ANIMATING;}
	m_animationType=ANIMATION_SCALE;
	m_animationFrameTime=aFrameTime;
	m_animateFrameRepeats = 0;
	m_animationDirection = 1;
	
	m_animateDone = false;
	
	m_animateTimeStart = SystemClock.uptimeMillis();
	m_animateTimeDuration = aIntervals*aFrameTime;
	
	m_animateScaleStartX = aFromX;
	m_animateScaleStartY = aFromY;
	m_animateScaleEndX = aToX;
	m_animateScaleEndY = aToY;
	
	animationUpdate();
	
}

/**
 * Plays drawableIDs on the marked squares, one image per frame, on the layer named by
 * aPartAnimating.
 */
public void setupAnimation_Frame(int[] drawableIDs, int aExtraIntervals, int aPartAnimating, int aRepeats, int aFrameTime, boolean aPassive) {
	
	m_animationPassive=aPassive;
	
	if (aPassive) {viewAccessMode = MODE_GAMEPLAY;} else {viewAccessMode = MODE_ANIMATING;}
	m_animationType=ANIMATION_FRAME;
	m_animateFrameType = aPartAnimating;
	m_animationFrameTime=aFrameTime;
	m_animateFrameRepeats = aRepeats;
	
	m_animateDone = false;
	
	m_animateTimeStart = SystemClock.uptimeMillis();
	// The pass covers the last image plus aExtraIntervals further frames: five images with two
	// extra at 20 ms last (4+2)*20 = 120 ms.
	m_animateTimeDuration = ((drawableIDs.length-1)+aExtraIntervals)*aFrameTime;	
	m_animateFrameDrawableIDs = drawableIDs;
	
	animationUpdate();
	
}

/**
 * Starts a blocking eased move of all animated squares together, from the start offset by the end
 * amounts, rotating from aRotationStart to aRotationEnd. The squares must already be marked, for
 * example by selectPieceFromPointer or setBeingAnimated_SquareID.
 */
public void setupAnimation(int aStartShiftX, int aStartShiftY, int aEndShiftX, int aEndShiftY, float aRotationStart, float aRotationEnd, int aIntervals, int aFrameTime) {
	
	viewAccessMode = MODE_ANIMATING;
	m_animationPassive = false;
	
	m_animationType=ANIMATION_MOVE;
	m_animationFrameTime=aFrameTime;
	
	m_animateFrameRepeats = 0;
	
	m_animateMoveStartShiftX = aStartShiftX;
	m_animateMoveStartShiftY = aStartShiftY;
	
	m_animateMoveEndShiftX = aEndShiftX;
	m_animateMoveEndShiftY = aEndShiftY;
	
	m_animateRotateStart = aRotationStart;
	m_animateRotateEnd = aRotationEnd;
	
	m_animateDone = false;
	
	m_animateTimeStart = SystemClock.uptimeMillis();
	m_animateTimeDuration = aIntervals*aFrameTime;

	// Unlike the alpha, scale and frame setups, the move setups draw nothing now; the first update
	// runs one frame time later.
	if (mRedrawHandler!=null) {
        mRedrawHandler.sleep(m_animationFrameTime);
	}
	
}

/**
 * Starts a blocking eased move in which each animated square uses its own animShift, as set by the
 * setBeingAnimated_FromTo helpers.
 */
public void setupAnimation_Multi(int aIntervals, int aFrameTime) {
	
	viewAccessMode = MODE_ANIMATING;
	m_animationPassive = false;
	
	m_animationType=ANIMATION_MOVE_MULTI;
	m_animationFrameTime=aFrameTime;
	
	m_animateFrameRepeats = 0;
	
	m_animateDone = false;
	
	m_animateTimeStart = SystemClock.uptimeMillis();
	m_animateTimeDuration = aIntervals*aFrameTime;

	if (mRedrawHandler!=null) {
        mRedrawHandler.sleep(m_animationFrameTime);
	}
	
}

/**
 * Same as setupAnimation_Multi, but each square is delayed by its frameAnimOffset percent, and the
 * animation runs until the last square arrives.
 */
public void setupAnimation_Multi_Offset(int aIntervals, int aFrameTime) {
	
	viewAccessMode = MODE_ANIMATING;
	m_animationPassive = false;
	
	m_animationType=ANIMATION_MOVE_MULTI_OFFSET;
	m_animationFrameTime=aFrameTime;
	
	m_animateFrameRepeats = 0;
	
	m_animateDone = false;
	
	m_animateTimeStart = SystemClock.uptimeMillis();
	m_animateTimeDuration = aIntervals*aFrameTime;

	if (mRedrawHandler!=null) {
        mRedrawHandler.sleep(m_animationFrameTime);
	}
	
}

/**
 * Starts the multi move that adds each square's animStart to its eased animShift.
 */
public void setupAnimation_Multi_Shift(int aIntervals, int aFrameTime) {
	
	viewAccessMode = MODE_ANIMATING;
	m_animationPassive = false;
	
	m_animationType=ANIMATION_MOVE_MULTI_SHIFT;
	m_animationFrameTime=aFrameTime;
	
	m_animateFrameRepeats = 0;
	
	m_animateDone = false;
	
	m_animateTimeStart = SystemClock.uptimeMillis();
	m_animateTimeDuration = aIntervals*aFrameTime;

	if (mRedrawHandler!=null) {
        mRedrawHandler.sleep(m_animationFrameTime);
	}
	
}

/**
 * Marks one square and moves it onto another square's position with a blocking, eased and
 * optionally rotating move. The start rotation is applied at once so the first drawn frame
 * matches. If either ID is unknown nothing starts, though a source that was found stays marked as
 * animated.
 */
public void setupAnimation_Auto(int aFromId, int aToId, float aRotationStart, float aRotationEnd, int aIntervals, int aFrameTime) {
	
	setBeingAnimated_SquareID(aFromId);
	GridSquareBase squareFrom = getSquare(aFromId);
	GridSquareBase squareTo = getSquare(aToId);
	
	if (squareFrom != null && squareTo != null) {
	
		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;
		
		m_animationType=ANIMATION_MOVE;
		m_animationFrameTime=aFrameTime;
		
		m_animateFrameRepeats = 0;
		
		m_animateMoveStartShiftX = 0;
		m_animateMoveStartShiftY = 0;
		
		// The end amount is the pixel distance between the two squares, since move offsets are
		// relative to the moving square's home position.
		m_animateMoveEndShiftX = squareTo.posX - squareFrom.posX;
		m_animateMoveEndShiftY = squareTo.posY - squareFrom.posY;
		
		m_animateRotateStart = aRotationStart;
		m_animateRotateEnd = aRotationEnd;
		
		squareFrom.floaterRotation = aRotationStart;
		
		m_animateDone = false;
		
		m_animateTimeStart = SystemClock.uptimeMillis();
		m_animateTimeDuration = aIntervals*aFrameTime;
		
		if (mRedrawHandler!=null) {
			mRedrawHandler.sleep(m_animationFrameTime);
		}
	}
	
}

/**
 * Starts a blocking drop of all animated squares, speeding up as it goes, from the start offset
 * down to the end Y offset.
 */
public void setupAnimation_Drop(int aStartShiftX, int aStartShiftY, int aEndShiftX, int aEndShiftY, float aDropScaler, int aFrameTime) {
	
	viewAccessMode = MODE_ANIMATING;
	m_animationPassive = false;
	
	m_animationType=ANIMATION_MOVE_DROP;
	m_animationFrameTime=aFrameTime;
	
	m_animateFrameRepeats = 0;
	
	m_animateMoveStartShiftX = aStartShiftX;
	m_animateMoveStartShiftY = aStartShiftY;
	
	m_animateMoveEndShiftX = aEndShiftX;
	m_animateMoveEndShiftY = aEndShiftY;
	
	m_animateRotateStart = 0;
	m_animateRotateEnd = 0;
	
	m_animateMoveDropSpeedScaler = aDropScaler;
	
	m_animateDone = false;
	
	m_animateTimeStart = SystemClock.uptimeMillis();
	// A duration of 10000 frames is only a ceiling, 200 seconds at 20 ms per frame; the drop ends
	// as soon as every square has landed.
	m_animateTimeDuration = aFrameTime*10000;

	if (mRedrawHandler!=null) {
        mRedrawHandler.sleep(m_animationFrameTime);
	}
	
}

/**
 * Drops one square onto another's position, with the start offsets at 0 and the end offsets set to
 * the distance between the two; as with setupAnimation_Auto, the source stays marked even when the
 * target is not found.
 */
public void setupAnimation_Drop_Auto(int aFromId, int aToId, float aDropScaler, int aFrameTime) {
	
	setBeingAnimated_SquareID(aFromId);
	GridSquareBase squareFrom = getSquare(aFromId);
	GridSquareBase squareTo = getSquare(aToId);
	
	if (squareFrom != null && squareTo != null) {
	
		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;
		
		m_animationType=ANIMATION_MOVE_DROP;
		m_animationFrameTime=aFrameTime;
		
		m_animateFrameRepeats = 0;
		
		m_animateMoveStartShiftX = 0;
		m_animateMoveStartShiftY = 0;
		
		m_animateMoveEndShiftX = squareTo.posX - squareFrom.posX;
		m_animateMoveEndShiftY = squareTo.posY - squareFrom.posY;
		
		m_animateRotateStart = 0;
		m_animateRotateEnd = 0;
		
		m_animateMoveDropSpeedScaler = aDropScaler;
		
		
		m_animateDone = false;
		
		m_animateTimeStart = SystemClock.uptimeMillis();
		m_animateTimeDuration = aFrameTime*10000;

		if (mRedrawHandler!=null) {
	        mRedrawHandler.sleep(m_animationFrameTime);
		}
	}
	
}

    
    /**
     * Timer for the animation loop: each MESSAGE_REFRESH delivered runs one animationUpdate, which
     * schedules the next through sleep.
     */
    public class RefreshHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_REFRESH:
                	animationUpdate();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        /**
         * Replaces any pending refresh with one due after delayMillis, so only one refresh is
         * pending after each call and a new setup cancels the old animation's next frame.
         */
        public void sleep(long delayMillis) {
        	this.removeMessages(MESSAGE_REFRESH);

            sendMessageDelayed(obtainMessage(MESSAGE_REFRESH), delayMillis);
        }
    }

	/**
	 * Turns touches into piece selection and dragging while in MODE_GAMEPLAY. In other modes, and
	 * during game over when input is not allowed, it returns mTouchBooleanOnConsume without
	 * acting. A press clears any drag and animation and selects the piece under it, moves go to
	 * the game's drag hook, and a release or cancel finishes the drag.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		
		if (isGameOver() && inputNotAllowInEndGame()) {
    		return mTouchBooleanOnConsume;
    	}
		
        boolean consumeEvent = true; // assume event has been consumed unless otherwise specified.
        
        // Time and pressure are recorded for every event that passes the game-over check, before
        // the mode check, so the drag hooks can read them.
        mCurrentPointerTime = event.getEventTime();
        mCurrentPointerPressure = event.getPressure();
        
    	if (viewAccessMode == MODE_GAMEPLAY) {
        
    	  boolean multiAPI;
          // Build.VERSION.SDK holds the API level as a string; level 5 and later take the
          // multi-pointer path through PointerAPIWrapper.
          if (Integer.parseInt(Build.VERSION.SDK) >= 5) {multiAPI=true;} else {multiAPI=false;}
        
          if (multiAPI==false) {

        	  	mCurrentPointerX = (short)event.getX();
        		mCurrentPointerY = (short)event.getY();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                	mPointerDownTime=mCurrentPointerTime;
                    // A new press cancels any running drag and animation frames before selection,
                    // so nothing from the previous gesture stays marked.
                    clearAllDraggingAndAnimation();
                    if (selectPieceFromPointer((short)event.getX(),(short)event.getY())) {
                    	if (mDraggingAllowed) {
	                        // An illegal drag target is dropped at once unless the subclass wants
	                        // the selection kept.
	                        if (gameSpecificIsLegalDragTarget(mHighlightedID) == false) {
	                        	if (mKeepSelectionAfterPointerPress == false) {
		                            clearAllDraggingAndAnimation();
		                            mHighlightedID = -1;
		                            mPieceSelected = false;
	                        	}
	                        }
                    	}
                    }
                    else {
                    	// no piece found
                    	consumeEvent = mTouchBooleanOnConsume;
                    }
                } 
                else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Single-pointer moves pass on the raw position but do not invalidate; any
                    // redraw during the drag here comes from what the hook calls, such as
                    // setDragShift.
                    if (mPieceSelected && mHighlightedID>=0 && mDraggingAllowed) {
                        gameSpecificDragFunction((short)event.getX(),(short)event.getY());                
                    }    
                } 
                else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                	mPointerUpTime=mCurrentPointerTime;
                    if (mPieceSelected && mHighlightedID>=0 && mDraggingAllowed) {
                        gameSpecificFinishDrag((short)event.getX(),(short)event.getY());
                        
                    }
                }
          }
          else {
            
        	int eventType = PointerAPIWrapper.getActionType(event);
        	
        	mCurrentPointerX = (short)event.getX();
            mCurrentPointerY = (short)event.getY();
            
        	// treat a secondary pointer going up as an up event
        	if (PointerAPIWrapper.isACTION_POINTER_UP_event(event)) {
        		eventType = MotionEvent.ACTION_UP;
        	}
        	
            switch (eventType) {
            
                case MotionEvent.ACTION_DOWN: {
                    mPointerDownTime = mCurrentPointerTime;
                    // Remembers which pointer started the gesture so moves follow that finger; it
                    // is cleared on release.
                    mActivePointerId = PointerAPIWrapper.getPointerId(event, 0);
                    
                    clearAllDraggingAndAnimation();
                    if (selectPieceFromPointer((short)event.getX(), (short)event.getY())) {
                    	if (mDraggingAllowed) {
	                        if (gameSpecificIsLegalDragTarget(mHighlightedID) == false) {
	                        	if (mKeepSelectionAfterPointerPress == false) {
		                            clearAllDraggingAndAnimation();
		                            mHighlightedID = -1;
		                            mPieceSelected = false;
	                        	}
	                        }
                    	}
                    }
                    else {
                    	consumeEvent = mTouchBooleanOnConsume;
                    }
                    break;
                } // case
                
                case MotionEvent.ACTION_UP: 
                case MotionEvent.ACTION_CANCEL: {
                	
                	// Release clears the tracked pointer before finishing the drag, so moves after
                	// it are ignored until the next press.
                	mPointerUpTime = mCurrentPointerTime;
                	
                    mActivePointerId = INVALID_POINTER_ID;
                    
                    if (mPieceSelected && mHighlightedID>=0 && mDraggingAllowed) {
                        gameSpecificFinishDrag((short)event.getX(), (short)event.getY());
                    }
                    break;
                } // case
 
                case MotionEvent.ACTION_MOVE: {
                	    // A move with no tracked pointer, such as after a second finger lifted, is
                	    // ignored until the next press.
                	    if (mActivePointerId!=INVALID_POINTER_ID) {
	                		if (mPieceSelected && mHighlightedID>=0 && mDraggingAllowed) {
	                            // Find the index of the active pointer and fetch its position
	                            final int pointerIndex = PointerAPIWrapper.findPointerIndex(event, mActivePointerId);
	                            
	                            // Position is read at the tracked pointer's index rather than
	                            // index 0, and stored as the current pointer before the drag hook
	                            // runs.
	                            final float x = PointerAPIWrapper.getXFromIndex(event, pointerIndex);
	                            final float y = PointerAPIWrapper.getYFromIndex(event, pointerIndex);
	                            
	                            mCurrentPointerX = (short)x;
	                            mCurrentPointerY = (short)y;
	                            
	                            gameSpecificDragFunction((short)x, (short)y);
	                            
	                		}
	                		// Redraws the whole view on each tracked move, even when no piece is
	                		// being dragged.
	                		invalidate();
                        }
                        break;
                } // case
                
            } // switch
            
          } // if multiAPI
          
        } // not animating mode
    	else {
    		// Outside MODE_GAMEPLAY touches are not acted on; the return value lets the subclass
    		// decide whether they still count as consumed.
    		consumeEvent = mTouchBooleanOnConsume;
    	}
        return consumeEvent;
    	
    }
	
	/**
	 * Recycles the background and foreground layers and every cached slot, and empties the cache.
	 * Image indexes stored in squares are not reset here.
	 */
	public void clearAllBitmaps() {
	    if (mBitmapBackground!=null) {
	        mBitmapBackground.recycle();
	        mBitmapBackground=null;
	    }
	    if (mBitmapBackground2!=null) {
	        mBitmapBackground2.recycle();
	        mBitmapBackground2=null;
	    }
	    if (mBitmapForeground!=null) {
	        mBitmapForeground.recycle();
	        mBitmapForeground=null;
	    }
        
        
        // The count is reset first, and slots are emptied one by one; a null slot keeps its old
        // drawable reference, which lookups never read because they stop at mBitmapCount.
        mBitmapCount=0;                
        for (int i=0; i<getMaxBitmaps(); i++) {
        	if (mBitmapArray[i]!=null) {
	            mBitmapArray[i].recycle();
	            mBitmapArray[i]=null;
	            mDrawableRefArray[i]=-1;
	            mSquareTypeRefArray[i]=-1;
        	}
        }             
	    
	}
	
	/**
	 * Finds or creates a cache slot for a bitmap supplied at run time, keyed by drawableID. The
	 * first request scales the bitmap to cover the square's extra or normal size while keeping its
	 * aspect ratio, then crops the centre. Returns -1 for an unknown square or a full cache.
	 */
	public int getBitmapIndex_Custom(int tileID, int drawableID, boolean aForExtra, Bitmap aBitmap) {
        
        // The cache is keyed only by drawable ID, so later requests get the slot made first,
        // whatever size or bitmap they ask for.
        for (int i=0; i<mBitmapCount; i++) {
        	if (mDrawableRefArray[i]==drawableID) {
        		return i;
        	}
        }
        
        if (mBitmapCount < getMaxBitmaps()) { 
            
            GridSquareBase square = getSquare(tileID);
            
            if (square==null) {return -1;}
            
            int sizeX = square.sizeX;
            int sizeY = square.sizeY;
            
            if (aForExtra) {
               sizeX = square.extraSizeX;
               sizeY = square.extraSizeY;
            }
            
            Bitmap bitmapStage1;
            Bitmap bitmapStage2;
            
            int offsetX=0;
            int offsetY=0;
            
            int imageSizeX = aBitmap.getWidth();
            int imageSizeY = aBitmap.getHeight();
            
            float aspectRatio = (float)imageSizeX / (float)imageSizeY;
            float squareAspectRatio = (float)sizeX / (float)sizeY; 
            
            // Scales so one side fits exactly and the other overhangs, then crops the overhang.
            // Example: a 200 by 100 image for a 50 by 50 square is wider, so it becomes 100 by 50
            // and the crop starts at x 25, keeping the middle 50 by 50.
            if (aspectRatio > squareAspectRatio) {
            	// use width to centre
            	imageSizeY = sizeY;
            	imageSizeX = (int)((float)imageSizeY*aspectRatio);
            	bitmapStage1 = Bitmap.createScaledBitmap(aBitmap, imageSizeX, imageSizeY, false);
            	offsetX = (imageSizeX - sizeX)/2;
            	if (offsetX <=0) {offsetX = 0;}
            }
            else {
            	// use height to centre
            	imageSizeX = sizeX;
            	imageSizeY = (int)((float)imageSizeX/aspectRatio);
            	bitmapStage1 = Bitmap.createScaledBitmap(aBitmap, imageSizeX, imageSizeY, false);
            	offsetY = (imageSizeY - sizeY)/2;
            	if (offsetY <=0) {offsetY = 0;}
            }
            
            // Cuts the target size out of the scaled image at the centring offset.
            bitmapStage2 = Bitmap.createBitmap(bitmapStage1, offsetX, offsetY, sizeX, sizeY, null, false);
            
            mBitmapArray[mBitmapCount] = bitmapStage2;
            mDrawableRefArray[mBitmapCount] = drawableID;
            mBitmapCount++;
            return mBitmapCount-1;
            
        }
        else {
            // assert is only checked when assertions are enabled; otherwise a full cache just
            // returns -1, which the load methods treat as no change.
            assert(false);
            return -1;
        }
        
        
        
    }
	
	/**
	 * Finds or creates a cache slot for a drawable resource by drawing it stretched into a bitmap
	 * of the square's size, or its extra size when aForExtra is set, in the given pixel format.
	 * Returns the slot index, or -1 when the square is unknown or the cache is full; a cached
	 * drawable is returned without checking size or format.
	 */
	public int getBitmapIndex(int tileID, int drawableID, Bitmap.Config aConfig, boolean aForExtra) {
        
        for (int i=0; i<mBitmapCount; i++) {
        	if (mDrawableRefArray[i]==drawableID) {
        		return i;
        	}
        }
        
        if (mBitmapCount < getMaxBitmaps()) { 
            GridSquareBase square = getSquare(tileID);
            
            if (square==null) {return -1;}
            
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

            tilePNG.setBounds(0, 0, sizeX, sizeY);
            tilePNG.draw(canvas);
            
            mBitmapArray[mBitmapCount] = bitmap;
            mDrawableRefArray[mBitmapCount] = drawableID;
            mBitmapCount++;
            return mBitmapCount-1;
            
        }
        else {
            assert(false);
            return -1;
        }
        
        
        
    }
    
    /**
     * Same cache, but for an explicit size with no square involved, rendered as ARGB_8888.
     */
    public int getBitmapIndex(int sizeX, int sizeY, int drawableID) {
        
        for (int i=0; i<mBitmapCount; i++) {
            if (mDrawableRefArray[i]==drawableID) {
                return i;
            }
        }
        
        if (mBitmapCount < getMaxBitmaps()) { 
            Resources r = this.getContext().getResources();
            Drawable tilePNG = r.getDrawable(drawableID);                 
            Bitmap bitmap = Bitmap.createBitmap(sizeX, sizeY, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            tilePNG.setBounds(0, 0, sizeX, sizeY);
            tilePNG.draw(canvas);
            
            mBitmapArray[mBitmapCount] = bitmap;
            mDrawableRefArray[mBitmapCount] = drawableID;
            mBitmapCount++;
            return mBitmapCount-1;
            
        }
        else {
            assert(false);
            return -1;
        }
        
        
        
    }
    
    /**
     * Sets the square's base layer to a drawable, or clears it when drawableID is -1. The square
     * is marked and its rectangle invalidated only when the slot index changes, so repeating the
     * same load each frame costs just the two lookups.
     */
    public void loadBaseImage(int tileID, int drawableID, Bitmap.Config aConfig) {
            
        if (drawableID==-1) {
            GridSquareBase square = getSquare(tileID);
            if (square!=null) {
                square.baseImageID=-1;
                square.needsRendering=true;
                invalidate(square.posX,square.posY,square.posX+square.sizeX,square.posY+square.sizeY);
            }
        }
        else {
            int bitmapIndex = getBitmapIndex(tileID,drawableID,aConfig,false);
            if (bitmapIndex!=-1) {
                GridSquareBase square = getSquare(tileID);
                if (square!=null && square.baseImageID != (short)bitmapIndex) {
                    square.baseImageID = (short)bitmapIndex;
                    square.needsRendering=true;
                    invalidate(square.posX,square.posY,square.posX+square.sizeX,square.posY+square.sizeY);
                }
            }
        }
    }    
    
    /**
     * Overlay works like the base layer but is drawn after the floaters in onDraw, and only when
     * the square needs rendering.
     */
    public void loadOverlayImage(int tileID, int drawableID, Bitmap.Config aConfig) {
        
        if (drawableID==-1) {
            GridSquareBase square = getSquare(tileID);
            if (square!=null) {
                square.overlayImageID=-1;
                square.needsRendering=true;
                invalidate(square.posX,square.posY,square.posX+square.sizeX,square.posY+square.sizeY);
            }
        }
        else {
            int bitmapIndex = getBitmapIndex(tileID,drawableID,aConfig,false);
            if (bitmapIndex!=-1) {
                GridSquareBase square = getSquare(tileID);
                if (square!=null && square.overlayImageID != (short)bitmapIndex) {
                    square.overlayImageID = (short)bitmapIndex;
                    square.needsRendering=true;
                    invalidate(square.posX,square.posY,square.posX+square.sizeX,square.posY+square.sizeY);
                }
            }
        }
    }
    
    /**
     * Sets the square's floater image and floater type together. Clearing with -1 also sets the
     * type to -1, which makes the square unselectable by touch, and a change resets floater alpha
     * to fully opaque. Returns the square, or null when the square or image is not found.
     */
    public GridSquareBase loadFloaterImage(int tileID, int drawableID, short floaterTypeID, Bitmap.Config aConfig) {
        
        GridSquareBase square=null;
        if (drawableID==-1) {
            square = getSquare(tileID);
            if (square!=null) {
                square.floaterImageID=-1;
                square.floaterTypeID=-1;
                square.needsRendering=true;
                invalidate(square.posX,square.posY,square.posX+square.sizeX,square.posY+square.sizeY);
            }
        }
        else {
            int bitmapIndex = getBitmapIndex(tileID,drawableID,aConfig,false);
            if (bitmapIndex!=-1) {
                square = getSquare(tileID);
                if (square!=null && (square.floaterImageID != (short)bitmapIndex || square.floaterTypeID != floaterTypeID)) {
                    square.floaterImageID = (short)bitmapIndex;
                    square.floaterTypeID = floaterTypeID;
                    square.needsRendering=true;
                    square.floaterAlpha=255;
                    invalidate(square.posX,square.posY,square.posX+square.sizeX,square.posY+square.sizeY);
                }
            }
        }
        return square;
    }
    
    /**
     * Highlight images are rendered as ARGB_8888 at the square's size; onDraw shows them only for
     * the highlighted floater type unless a subclass asks for all.
     */
    public void loadHighlightImage(int tileID, int drawableID) {
        
        if (drawableID==-1) {
            GridSquareBase square = getSquare(tileID);
            if (square!=null) {
                square.highlightImageID=-1;
                square.needsRendering=true;
                invalidate(square.posX,square.posY,square.posX+square.sizeX,square.posY+square.sizeY);
            }
        }
        else {
            int bitmapIndex = getBitmapIndex(tileID,drawableID,Bitmap.Config.ARGB_8888,false);
            if (bitmapIndex!=-1) {
                GridSquareBase square = getSquare(tileID);       
                if (square!=null && square.highlightImageID != (short)bitmapIndex) {
                    square.highlightImageID = (short)bitmapIndex;
                    square.needsRendering=true;
                    invalidate(square.posX,square.posY,square.posX+square.sizeX,square.posY+square.sizeY);
                }
            }
        }
    }
    
    /**
     * Extra layer from a supplied bitmap, cropped to the square's extra size through
     * getBitmapIndex_Custom.
     */
    public void loadExtraImage_Custom(int tileID, int drawableID, Bitmap aBitmap) {
        
        if (drawableID==-1) {
            GridSquareBase square = getSquare(tileID);
            if (square!=null) {
                square.extraImageID=-1;
                square.needsRendering=true;
                invalidate(square.posX,square.posY,square.posX+square.sizeX,square.posY+square.sizeY);
            }
        }
        else {
            int bitmapIndex = getBitmapIndex_Custom(tileID,drawableID,true,aBitmap);
            if (bitmapIndex!=-1) {
                GridSquareBase square = getSquare(tileID);
                if (square!=null && square.extraImageID != (short)bitmapIndex) {
                    square.extraImageID = (short)bitmapIndex;
                    square.needsRendering=true;
                    invalidate(square.posX,square.posY,square.posX+square.sizeX,square.posY+square.sizeY);
                }
            }
        }
    }
	
    /**
     * Extra layer from a drawable, rendered at the square's extra size, which layout sets equal to
     * its normal size.
     */
    public void loadExtraImage(int tileID, int drawableID, Bitmap.Config aConfig) {
        
        if (drawableID==-1) {
            GridSquareBase square = getSquare(tileID);
            if (square!=null) {
                square.extraImageID=-1;
                square.needsRendering=true;
                invalidate(square.posX,square.posY,square.posX+square.sizeX,square.posY+square.sizeY);
            }
        }
        else {
            int bitmapIndex = getBitmapIndex(tileID,drawableID,aConfig,true);
            if (bitmapIndex!=-1) {
                GridSquareBase square = getSquare(tileID);
                if (square!=null && square.extraImageID != (short)bitmapIndex) {
                    square.extraImageID = (short)bitmapIndex;
                    square.needsRendering=true;
                    invalidate(square.posX,square.posY,square.posX+square.sizeX,square.posY+square.sizeY);
                }
            }
        }
    }
	
	/**
	 * Renders the background drawable once, stretched to the grid's pixel size with width and
	 * height swapped when rotated. It is made again only after clearAllBitmaps, which every layout
	 * calls, has set it to null. It must run after refreshGridPositions, since the size comes from
	 * mGridWidth and mGridHeight.
	 */
	public void loadBackgroundImage(int drawableID) {
		if (mBitmapBackground==null) {
			Resources r = this.getContext().getResources();
		    Drawable tilePNG = r.getDrawable(drawableID);
		    if (mRotate90Degrees) {
			    mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
			    Canvas canvas = new Canvas(mBitmapBackground);
			    tilePNG.setBounds(0, 0, mGridHeight, mGridWidth);
			    tilePNG.draw(canvas);
		    }
		    else {
			    mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
			    Canvas canvas = new Canvas(mBitmapBackground);
			    tilePNG.setBounds(0, 0, mGridWidth, mGridHeight);
			    tilePNG.draw(canvas);
		    }
		}
	}
	
	/**
	 * Same, in ARGB_4444, which uses half the memory of ARGB_8888 at lower colour depth.
	 */
	public void loadBackgroundImage_LowQual(int drawableID) {
		if (mBitmapBackground==null) {
			Resources r = this.getContext().getResources();
		    Drawable tilePNG = r.getDrawable(drawableID);
		    if (mRotate90Degrees) {
			    mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_4444);
			    Canvas canvas = new Canvas(mBitmapBackground);
			    tilePNG.setBounds(0, 0, mGridHeight, mGridWidth);
			    tilePNG.draw(canvas);
		    }
		    else {
			    mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_4444);
			    Canvas canvas = new Canvas(mBitmapBackground);
			    tilePNG.setBounds(0, 0, mGridWidth, mGridHeight);
			    tilePNG.draw(canvas);
		    }
		}
	}

	/**
	 * Same, in RGB_565, which has no alpha channel, for an opaque background.
	 */
	public void loadBackgroundImage_NoAlpha(int drawableID) {
		if (mBitmapBackground==null) {
			Resources r = this.getContext().getResources();
		    Drawable tilePNG = r.getDrawable(drawableID);
		    if (mRotate90Degrees) {
			    mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.RGB_565);
			    Canvas canvas = new Canvas(mBitmapBackground);
			    tilePNG.setBounds(0, 0, mGridHeight, mGridWidth);
			    tilePNG.draw(canvas);
		    }
		    else {
			    mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.RGB_565);
			    Canvas canvas = new Canvas(mBitmapBackground);
			    tilePNG.setBounds(0, 0, mGridWidth, mGridHeight);
			    tilePNG.draw(canvas);
		    }
		}
	}
	
	/**
	 * Second background layer, drawn over the first and under the squares.
	 */
	public void loadBackground2Image(int drawableID) {
        if (mBitmapBackground2==null) {
        	Resources r = this.getContext().getResources();
		    Drawable tilePNG = r.getDrawable(drawableID);
		    if (mRotate90Degrees) {
			    mBitmapBackground2 = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
			    Canvas canvas = new Canvas(mBitmapBackground2);
			    tilePNG.setBounds(0, 0, mGridHeight, mGridWidth);
			    tilePNG.draw(canvas);
		   }
		    else {
			    mBitmapBackground2 = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
			    Canvas canvas = new Canvas(mBitmapBackground2);
			    tilePNG.setBounds(0, 0, mGridWidth, mGridHeight);
			    tilePNG.draw(canvas);
		   }
        }
    }	

	/**
	 * Foreground layer in ARGB_4444, drawn over everything else.
	 */
	public void loadForegroundImage_LowQual(int drawableID) {
        if (mBitmapForeground==null) {
        	Resources r = this.getContext().getResources();
		    Drawable tilePNG = r.getDrawable(drawableID);
		    if (mRotate90Degrees) {
			    mBitmapForeground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_4444);
			    Canvas canvas = new Canvas(mBitmapForeground);
			    tilePNG.setBounds(0, 0, mGridHeight, mGridWidth);
			    tilePNG.draw(canvas);
		   }
		    else {
			    mBitmapForeground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_4444);
			    Canvas canvas = new Canvas(mBitmapForeground);
			    tilePNG.setBounds(0, 0, mGridWidth, mGridHeight);
			    tilePNG.draw(canvas);
		   }
        }
    }	
	
	/**
	 * Foreground layer in ARGB_8888.
	 */
	public void loadForegroundImage(int drawableID) {
        if (mBitmapForeground==null) {
        	Resources r = this.getContext().getResources();
		    Drawable tilePNG = r.getDrawable(drawableID);
		    if (mRotate90Degrees) {
			    mBitmapForeground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
			    Canvas canvas = new Canvas(mBitmapForeground);
			    tilePNG.setBounds(0, 0, mGridHeight, mGridWidth);
			    tilePNG.draw(canvas);
		   }
		    else {
			    mBitmapForeground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
			    Canvas canvas = new Canvas(mBitmapForeground);
			    tilePNG.setBounds(0, 0, mGridWidth, mGridHeight);
			    tilePNG.draw(canvas);
		   }
        }
    }

	/**
	 * Highlights are drawn only when the device is not in touch mode and the view has focus.
	 */
	public boolean getRenderHighlights() {
		
        if (!isInTouchMode()) {
            return mHasFocus;
        }
        else {
        	return false;
        }
	}
	
	/**
	 * Hooks a subclass overrides to change highlight drawing; onDraw reads them once per call.
	 */
	public boolean getRenderHighlightsOnAnim() {return false;}
	
	public boolean getRenderHighlightsLast() {return false;} // highlights drawn after the floater and extra images
	
	public boolean getRenderHighlightsAlways() {return false;}
	
	public boolean getIgnoreSelectedPieceForHighlights() {return false;}
	
	/**
	 * Draws the layers in order: backgrounds, base images, resting floaters with their extras and
	 * highlights, then animated or force-last floaters, overlays, and last the foreground. Resting
	 * layers are drawn only for squares marked for rendering, which includes every square inside
	 * the clip area, while animated floaters are drawn on every call.
	 */
	public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean renderHighlights;
        boolean renderHighlightsOnAnim;
        boolean renderHighlightsLast;
        boolean renderHighlightsAlways;
        boolean ignoreSelectedPieceForHighlights;
        
        if (mViewInitialised && gridDefinition!=null) {
        	
        	renderHighlights = getRenderHighlights();
        	// Highlights on animated floaters also need the general highlight switch to be on.
        	renderHighlightsOnAnim = getRenderHighlightsOnAnim() && renderHighlights;
        	renderHighlightsLast = getRenderHighlightsLast();
        	renderHighlightsAlways = getRenderHighlightsAlways();
        	ignoreSelectedPieceForHighlights = getIgnoreSelectedPieceForHighlights();
        	
            // Any important square touching the clip area is repainted, since the background under
            // it is drawn again too.
            Rect rectMaster = canvas.getClipBounds();
            Rect rectTemp = new Rect();
        	mPaint.setAlpha(255);
            
	        for (int i=0;i<(importantSquares.length);i++) {
	              GridSquareBase square = importantSquares[i];
	              rectTemp.set(square.posX, square.posY, square.posX+square.sizeX, square.posY+square.sizeY);
	              if (Rect.intersects(rectMaster, rectTemp)) {
	            	  square.needsRendering=true; // inside the area being redrawn
	              }	              
	        }
	        
	        if (mBitmapBackground!=null) {
	            if (mRotate90Degrees) {
	                // In rotated layout the full-grid layers are anchored at the first square of
	                // the last row, otherwise at the first square.
	                int arrayLength = gridDefinition.length-1;
	                canvas.drawBitmap(mBitmapBackground, gridDefinition[arrayLength][0].posX, gridDefinition[arrayLength][0].posY, mPaint);
	            }
	            else {
	                canvas.drawBitmap(mBitmapBackground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
	            }
	        }
        
	        if (mBitmapBackground2!=null) {
	            if (mRotate90Degrees) {
	                int arrayLength = gridDefinition.length-1;
	                canvas.drawBitmap(mBitmapBackground2, gridDefinition[arrayLength][0].posX, gridDefinition[arrayLength][0].posY, mPaint);
	            }
	            else {
	                canvas.drawBitmap(mBitmapBackground2, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
	            }
	        }
	       
	        for (int i=0;i<(importantSquares.length);i++) {
                // Base images use their own alpha and the square's layout position, ignoring
                // floater offsets.
                if (importantSquares[i].baseImageID>=0 && importantSquares[i].needsRendering) {
              	mPaint.setAlpha(importantSquares[i].baseAlpha);
                  canvas.drawBitmap(mBitmapArray[importantSquares[i].baseImageID], importantSquares[i].posX, importantSquares[i].posY, mPaint);
                }
	        }
	        
	        for (int i=0;i<importantSquares.length;i++) {
	              // Resting floaters: not animated, not forced last, and marked for rendering.
	              if (importantSquares[i].floaterImageID>=0 && importantSquares[i].beingAnimated==false && !importantSquares[i].forceRenderLast && importantSquares[i].needsRendering) {
                    
	                // A fixed rotation turns the floater with its highlight and extra about the
	                // floater's centre; save and restore keep it from affecting later squares.
	                if (importantSquares[i].floaterRotation_Fixed != 0) {
	                    canvas.save();
	                    canvas.rotate(importantSquares[i].floaterRotation_Fixed, importantSquares[i].posX+importantSquares[i].floaterShiftX+(importantSquares[i].sizeX/2), importantSquares[i].posY+importantSquares[i].floaterShiftY+(importantSquares[i].sizeY/2));
	                }
	                
	                // The highlight goes under or over the floater depending on
	                // getRenderHighlightsLast; it is drawn at full strength when the piece is
	                // selected and at half strength (128) when it is only highlighted.
	                if (renderHighlights && !renderHighlightsLast && importantSquares[i].highlightImageID>=0 && (importantSquares[i].floaterTypeID == mHighlightedID || renderHighlightsAlways)) {
                    if (mPieceSelected || ignoreSelectedPieceForHighlights) {
                        mPaint.setAlpha(255); }
                    else {
                        mPaint.setAlpha(128); // set transparency if not active movement selection
                    }
	                    canvas.drawBitmap(mBitmapArray[importantSquares[i].highlightImageID], importantSquares[i].posX+importantSquares[i].floaterShiftX, importantSquares[i].posY+importantSquares[i].floaterShiftY, mPaint);
	                }
	                mPaint.setAlpha(importantSquares[i].floaterAlpha);
	                canvas.drawBitmap(mBitmapArray[importantSquares[i].floaterImageID], importantSquares[i].posX+importantSquares[i].floaterShiftX, importantSquares[i].posY+importantSquares[i].floaterShiftY, mPaint);
	                // The extra image sits at the floater offset plus its own extra shift, so it
	                // moves with the floater.
	                if (importantSquares[i].extraImageID>=0) {
	                 try {
		             mPaint.setAlpha(importantSquares[i].extraAlpha);
                     canvas.drawBitmap(mBitmapArray[importantSquares[i].extraImageID], importantSquares[i].posX+importantSquares[i].floaterShiftX + importantSquares[i].extraShiftX, importantSquares[i].posY+importantSquares[i].floaterShiftY + importantSquares[i].extraShiftY, mPaint);
	                 }
	                 catch (Throwable e) {
	                	 importantSquares[i].extraImageID=importantSquares[i].extraImageID;
	                 }
	                }
                    if (renderHighlights && renderHighlightsLast && importantSquares[i].highlightImageID>=0 && (importantSquares[i].floaterTypeID == mHighlightedID || renderHighlightsAlways)) {
                    	if (mPieceSelected || ignoreSelectedPieceForHighlights) {
                            mPaint.setAlpha(255); }
                        else {
                            mPaint.setAlpha(128); // set transparency if not active movement selection
                        }
	                    	canvas.drawBitmap(mBitmapArray[importantSquares[i].highlightImageID], importantSquares[i].posX+importantSquares[i].floaterShiftX, importantSquares[i].posY+importantSquares[i].floaterShiftY, mPaint);
	                    }
	                if (importantSquares[i].floaterRotation_Fixed != 0) {
	                    canvas.restore();
	                }                   
	              }
	        }
	        
	        // render animated and force-last floaters on top, then overlays
	        
	        for (int i=0;i<importantSquares.length;i++) {
	              // Animated and force-last floaters are drawn whether or not they are marked,
	              // after every resting floater, so a moving piece is not covered by resting ones.
	              if (importantSquares[i].floaterImageID>=0 && (importantSquares[i].beingAnimated || importantSquares[i].forceRenderLast)) {
	            	  // Rotation and scale both pivot on the floater's centre at its current
	            	  // offset; the canvas is saved only when one of them applies.
	            	  if (importantSquares[i].floaterRotation != 0 || importantSquares[i].scaleX != 1.0f || importantSquares[i].scaleY != 1.0f) {
	            		  canvas.save();
	            		  if (importantSquares[i].floaterRotation != 0) {
	            		      canvas.rotate(importantSquares[i].floaterRotation, importantSquares[i].posX+importantSquares[i].floaterShiftX+(importantSquares[i].sizeX/2), importantSquares[i].posY+importantSquares[i].floaterShiftY+(importantSquares[i].sizeY/2));
	            		  }
	            		  if (importantSquares[i].scaleX != 1.0f || importantSquares[i].scaleY != 1.0f) {
                              canvas.scale(importantSquares[i].scaleX,importantSquares[i].scaleY, importantSquares[i].posX+importantSquares[i].floaterShiftX+(importantSquares[i].sizeX/2), importantSquares[i].posY+importantSquares[i].floaterShiftY+(importantSquares[i].sizeY/2));
	            		  }
	            	  }
                      if (renderHighlightsOnAnim && !renderHighlightsLast && importantSquares[i].highlightImageID>=0 && (importantSquares[i].floaterTypeID == mHighlightedID || renderHighlightsAlways)) {
                      if (mPieceSelected || ignoreSelectedPieceForHighlights) {
                          mPaint.setAlpha(255); }
                      else {
                          mPaint.setAlpha(128); // set transparency if not active movement selection
                      }
                        canvas.drawBitmap(mBitmapArray[importantSquares[i].highlightImageID], importantSquares[i].posX+importantSquares[i].floaterShiftX, importantSquares[i].posY+importantSquares[i].floaterShiftY, mPaint);
                      }
	                mPaint.setAlpha(importantSquares[i].floaterAlpha);
	                  canvas.drawBitmap(mBitmapArray[importantSquares[i].floaterImageID], importantSquares[i].posX+importantSquares[i].floaterShiftX, importantSquares[i].posY+importantSquares[i].floaterShiftY, mPaint);
	                  if (importantSquares[i].extraImageID>=0) {
	                	  try {
	                      mPaint.setAlpha(importantSquares[i].extraAlpha);
	                      canvas.drawBitmap(mBitmapArray[importantSquares[i].extraImageID], importantSquares[i].posX+importantSquares[i].floaterShiftX + importantSquares[i].extraShiftX, importantSquares[i].posY+importantSquares[i].floaterShiftY + importantSquares[i].extraShiftY, mPaint);
	                	  }
	                	  catch (Throwable e) {
	                		  importantSquares[i].extraImageID=importantSquares[i].extraImageID;
	                	  }
	                      // Alpha is put back to full after an extra image.
	                      mPaint.setAlpha(255);
	                  }
                      if (renderHighlightsOnAnim && renderHighlightsLast && importantSquares[i].highlightImageID>=0 && (importantSquares[i].floaterTypeID == mHighlightedID || renderHighlightsAlways)) {
                      if (mPieceSelected || ignoreSelectedPieceForHighlights) {
                          mPaint.setAlpha(255); }
                      else {
                          mPaint.setAlpha(128); // set transparency if not active movement selection
                      }
                    	  canvas.drawBitmap(mBitmapArray[importantSquares[i].highlightImageID], importantSquares[i].posX+importantSquares[i].floaterShiftX, importantSquares[i].posY+importantSquares[i].floaterShiftY, mPaint);
                      }
	            	  if (importantSquares[i].floaterRotation != 0 || importantSquares[i].scaleX != 1.0f || importantSquares[i].scaleY != 1.0f) {
	            		  canvas.restore();
	            	  }
	              }
	              // Overlays use the square's layout position and are drawn per square in the same
	              // pass, after that square's animated floater.
	              if (importantSquares[i].overlayImageID>=0 && importantSquares[i].needsRendering) {
		              mPaint.setAlpha(importantSquares[i].overlayAlpha);
                    canvas.drawBitmap(mBitmapArray[importantSquares[i].overlayImageID], importantSquares[i].posX, importantSquares[i].posY, mPaint);
	              }
	              // Clearing the flag here means the next call repaints only what its clip area or
	              // later loads mark again.
	              importantSquares[i].needsRendering=false; // done re-rendering this item
	        }
	        
	        // The foreground is drawn last, over all squares and animations.
	        if (mBitmapForeground!=null) {
	        	mPaint.setAlpha(255);
	            if (mRotate90Degrees) {
	                int arrayLength = gridDefinition.length-1;
	                canvas.drawBitmap(mBitmapForeground, gridDefinition[arrayLength][0].posX, gridDefinition[arrayLength][0].posY, mPaint);
	            }
	            else {
	                canvas.drawBitmap(mBitmapForeground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
	            }
	        }
	        
        }        
	}
	
	/**
	 * Resets each square's temporary data through GridSquareBase and invalidates its rectangle.
	 */
	public void clearGridSquareTempData() {
		for (int i=0; i<(gridDefinition.length);i++) {
	    	for (int j=0; j<(gridDefinition[i].length);j++) {
	    		GridSquareBase square = gridDefinition[i][j];
	    		square.clearGridSquare_Temporary();
	    		invalidate(square.posX,square.posY,square.posX+square.sizeX,square.posY+square.sizeY);
	    	}
		}
	}
	
	/**
	 * Builds the grid from parallel arrays indexed [row][column]: each square gets its ID, its
	 * column and row, and its relative size in estate units. The estate arrays must be at least as
	 * large as idArray in each row. Positions stay unset until refreshGridPositions runs.
	 */
	public void defineGrid(short[][] idArray, short[][] estateXArray, short[][] estateYArray) {
		int i,j;
		
		gridDefinition = new GridSquareBase[idArray.length][];
		for (i=0; i<(idArray.length);i++) {
			gridDefinition[i]= new GridSquareBase[idArray[i].length];           
	    }
	    	
        for (i=0; i<(idArray.length);i++) {
            for (j=0; j<(idArray[i].length);j++) {
            	gridDefinition[i][j] = new GridSquareBase(idArray[i][j], (short)j, (short)i, estateXArray[i][j], estateYArray[i][j]);
            }
        }
	}
	
	/**
	 * Scales the grid's estate units to the largest uniform size that fits, centres the grid, and
	 * gives each square its pixel position and size. Layout empties the bitmap cache, since cached
	 * bitmaps were rendered at the old sizes, and then rebuilds importantSquares. A width or
	 * height of 0 or less leaves everything unchanged.
	 */
	public void refreshGridPositions(int aWidth, int aHeight) {
		
		int i,j,totalXEstate,totalYEstate;
        float scalerX,scalerY,scalerToUse;
        
        if (aWidth<=0 || aHeight<=0) {return;}
        
        // In rotated layout the grid is fitted to the view turned sideways, and the positions
        // below map it back into view coordinates.
        if (mRotate90Degrees) {
        	// swap width/height
        	i=aWidth;
        	aWidth=aHeight;
        	aHeight=i;
        }
        
        clearAllBitmaps();
		
		totalXEstate = 0;
        totalYEstate = 0;
        
        // Total estate: row heights summed down the first column and column widths along the first
        // row, so every row is taken to match the first.
        for (i=0; i<(gridDefinition.length); i++) {
          totalYEstate+=gridDefinition[i][0].estateY;
        }
        for (i=0; i<(gridDefinition[0].length); i++) {
          totalXEstate+=gridDefinition[0][i].estateX;
          }
     
        // The smaller scale keeps the grid inside both dimensions. Example: 4 columns and 3 rows
        // of 10 units in a 400 by 600 view give 10 and 20, so 10 is used and each square is 100
        // pixels.
        scalerX = aWidth / (float)totalXEstate;
        scalerY = aHeight / (float)totalYEstate;
        
        scalerToUse = scalerX;
        if (scalerY < scalerX) {scalerToUse = scalerY;}
        
        /*
         * Apply scaling and offsets to square positions and sizes
         */
        
        for (i=0; i<(gridDefinition.length); i++) {
            for (j=0; j<(gridDefinition[i].length); j++) {
              // Sizes are truncated to whole pixels, so the grid can come out a few pixels smaller
              // than estate times scale; the extra image size starts equal to the square size.
              gridDefinition[i][j].sizeX = (short)((float)gridDefinition[i][j].estateX * scalerToUse);
              gridDefinition[i][j].sizeY = (short)((float)gridDefinition[i][j].estateY * scalerToUse);
              gridDefinition[i][j].extraSizeX = gridDefinition[i][j].sizeX;
              gridDefinition[i][j].extraSizeY = gridDefinition[i][j].sizeY;
            }
        }
        
        // Actual grid size from the truncated sizes, used for centring and for the full-grid
        // layers; in the example above, 400 by 300 in a 400 by 600 view gives offsets 0 and 150.
        mGridWidth=0;
        mGridHeight=0;
        for (i=0; i<(gridDefinition.length); i++) {
            mGridHeight+=gridDefinition[i][0].sizeY;
          }
          for (i=0; i<(gridDefinition[0].length); i++) {
            mGridWidth+=gridDefinition[0][i].sizeX;
          }

        int offsetX = (aWidth/2)-(mGridWidth/2);
        int offsetY = (aHeight/2)-(mGridHeight/2);
        
        if (mRotate90Degrees) {
            // set up stuff in a flipped cordinate system
            short currentX = 0;
            // Rotated mapping: rows step leftward from the right edge and columns step upward from
            // the bottom, with each square's far edge at the running total.
            short currentY = (short)offsetY;
            for (i=0; i<(gridDefinition.length); i++) {
                currentX = 0;
                for (j=0; j<(gridDefinition[i].length); j++) {
                  gridDefinition[i][j].posX = (short)(aHeight - currentY - gridDefinition[i][j].sizeY);
                  gridDefinition[i][j].posY = (short)(aWidth - currentX - offsetX - gridDefinition[i][j].sizeX);
                  currentX = (short)(currentX+gridDefinition[i][j].sizeX);
                }
                currentY = (short)(currentY+gridDefinition[i][0].sizeY);
              }
        }
        else {
            short currentX = 0;
            short currentY = (short)offsetY;
            for (i=0; i<(gridDefinition.length); i++) {
                // Normal mapping: rows run down from offsetY, and columns run right from offsetX.
                currentX = (short)offsetX;
                for (j=0; j<(gridDefinition[i].length); j++) {
                  gridDefinition[i][j].posX = currentX;
                  gridDefinition[i][j].posY = currentY;
                  currentX = (short)(currentX+gridDefinition[i][j].sizeX);
                }
                currentY = (short)(currentY+gridDefinition[i][0].sizeY);
              }
        }
        
        postRefreshGridPositionsSpecific(aWidth, aHeight);
        
        // Counts squares with an ID other than -1, then fills importantSquares with them in row
        // order.
        i=0;
        for (short y=0; y<(gridDefinition.length); y++) {
            for (short x=0; x<(gridDefinition[y].length); x++) {
                if (gridDefinition[y][x].id != -1) {i++;}
            }
        }
        importantSquares = new GridSquareBase[i];
        i=0;
        for (short y=0; y<(gridDefinition.length); y++) {
            for (short x=0; x<(gridDefinition[y].length); x++) {
                if (gridDefinition[y][x].id != -1) {
                	importantSquares[i] = gridDefinition[y][x];
                	i++;
                }
            }
        }
		
	}
	
	/**
	 * Copies IDs cell by cell into the existing squares, and the array must cover every cell.
	 * importantSquares is rebuilt only at the next layout, so a change to or from -1 takes effect
	 * then.
	 */
	public void setGridIDs(short[][] array) {
		for (int i=0; i<(gridDefinition.length);i++) {
	    	for (int j=0; j<(gridDefinition[i].length);j++) {
	    		gridDefinition[i][j].id = array[i][j];
	    	}
		}
	}
	
	/**
	 * This sets image slot indexes directly, not drawable IDs, so each value must be a slot in the
	 * bitmap cache, or negative for none.
	 */
	public void setGridBackImages(short[][] array) {
		for (int i=0; i<(gridDefinition.length);i++) {
	    	for (int j=0; j<(gridDefinition[i].length);j++) {
	    		gridDefinition[i][j].baseImageID = array[i][j];
	    	}
		}
	}
	
	/**
	 * Floater slot indexes are set without a floater type, so touch selection still depends on
	 * floaterTypeID.
	 */
	public void setGridFloatImages(short[][] array) {
		for (int i=0; i<(gridDefinition.length);i++) {
	    	for (int j=0; j<(gridDefinition[i].length);j++) {
	    		gridDefinition[i][j].floaterImageID = array[i][j];
	    	}
		}
	}
	
	/**
	 * Estates only affect layout, so a change shows after the next refreshGridPositions.
	 */
	public void setGridEstateX(short[][] array) {
		for (int i=0; i<(gridDefinition.length);i++) {
	    	for (int j=0; j<(gridDefinition[i].length);j++) {
	    		gridDefinition[i][j].estateX = array[i][j];
	    	}
		}
	}
	
	public void setGridEstateY(short[][] array) {
		for (int i=0; i<(gridDefinition.length);i++) {
	    	for (int j=0; j<(gridDefinition[i].length);j++) {
	    		gridDefinition[i][j].estateY = array[i][j];
	    	}
		}
	}
	
}
