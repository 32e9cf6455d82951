/*
 * Plays a staggered per-child entrance animation the first time this LinearLayout is laid out, and
 * a matching exit animation when dismissLayout is called; the animation kinds and the stagger come
 * from XML attributes. The state moves from STARTING to ACTIVE to ENDING to DEAD. The child that
 * finishes last posts a start or end message to the handler given to setActivityHandler, and
 * animationEndMessageReceived then advances the state. When animations are off or the mode is
 * none, the message is posted at once and the state advances directly, so the handler must be set
 * before the first layout.
 */
package uk.co.zalnovik.backgammonfree;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import java.util.Random;

public class AIF_LinearLayout extends LinearLayout {
	
	/**
	 * Target for the MESSAGE_AIFLINEARLAYOUT_ANIMOVER_* messages; the listener skips sending while
	 * it is null.
	 */
	private Handler mActivityHandler;

	public static final int STATE_STARTING=0;
	public static final int STATE_ACTIVE=1;
	public static final int STATE_ENDING=2;
	public static final int STATE_DEAD=3;
	
	private int mCurrentLayoutState = STATE_STARTING;
	/**
	 * Set once the entrance is started so that later layout passes, while the state is still
	 * STARTING, do not restart it.
	 */
	private boolean mStartAnimationBegun = false;
	
	/**
	 * When false, both start and dismissal skip animating and post their message straight away.
	 */
	private boolean mAnimationsActive = true;
	
	public static final int MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START = 10998;
	public static final int MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END = 10999;
	
	
	private int mAnimationStart = AIF_LinearLayout.ANIMATION_NONE;
	private int mAnimationEnd = AIF_LinearLayout.ANIMATION_NONE;
	
	/**
	 * Milliseconds between successive children's start offsets; with the default 100, the child at
	 * index 3 waits 300 ms.
	 */
	private int mAnimationElementLag = 100;
	
	public static final int ANIMATION_NONE = 0;
	public static final int ANIMATION_FADE = 1;
	public static final int ANIMATION_CASCADE = 2;
	public static final int ANIMATION_SLIDE = 3;
	public static final int ANIMATION_EXPAND = 4;
	/**
	 * Resolved to one of FADE, CASCADE, SLIDE or EXPAND (1 to 4) afresh each time an animation
	 * starts.
	 */
	public static final int ANIMATION_RANDOM = 20;
	
	// Attached to the last-finishing child animation; tells the activity the start or end animation is over
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
        	// The state is read when the animation finishes, not when the listener was attached,
        	// so STARTING sends the start message, ENDING the end message, and any other state
        	// sends nothing.
        	if (mCurrentLayoutState == STATE_ENDING){
            	if (mActivityHandler != null){
            		mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END));
            	}
            } else if (mCurrentLayoutState == STATE_STARTING) {
            	if (mActivityHandler != null){
            		mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START));
            	}
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
	};
	
	public AIF_LinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCurrentLayoutState = STATE_STARTING;

		// An unrecognised string leaves the field at its ANIMATION_NONE default, and an absent
		// attribute (null) is treated as none.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AIF_AnimatedLayout);
		String s = a.getString(R.styleable.AIF_AnimatedLayout_animationModeStart);
        if (s == null || s.contentEquals("none")) mAnimationStart = ANIMATION_NONE;
        else if (s.contentEquals("fade")) mAnimationStart = ANIMATION_FADE;
        else if (s.contentEquals("cascade")) mAnimationStart = ANIMATION_CASCADE;
        else if (s.contentEquals("slide")) mAnimationStart = ANIMATION_SLIDE;
        else if (s.contentEquals("expand")) mAnimationStart = ANIMATION_EXPAND;
        else if (s.contentEquals("random")) mAnimationStart = ANIMATION_RANDOM;
        
        
        s = a.getString(R.styleable.AIF_AnimatedLayout_animationModeEnd);
        if (s == null || s.contentEquals("none")) mAnimationEnd = ANIMATION_NONE;
        else if (s.contentEquals("fade")) mAnimationEnd = ANIMATION_FADE;
        else if (s.contentEquals("cascade")) mAnimationEnd = ANIMATION_CASCADE;
        else if (s.contentEquals("slide")) mAnimationEnd = ANIMATION_SLIDE;
        else if (s.contentEquals("expand")) mAnimationEnd = ANIMATION_EXPAND;
        else if (s.contentEquals("random")) mAnimationEnd = ANIMATION_RANDOM;
        
        
        String sNumber = a.getString(R.styleable.AIF_AnimatedLayout_animationElementLag);
        // The lag arrives as a string and is trimmed before parsing; a non-numeric value makes
        // parseInt throw NumberFormatException during inflation.
        if (sNumber != null) mAnimationElementLag = Integer.parseInt(sNumber.trim());
        // Must come after the last attribute read, since it hands the TypedArray back for reuse.
        a.recycle();
        
	}

	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b){
	
		// Runs first so the child positions and sizes read below are the ones just assigned.
		super.onLayout(changed, l, t, r, b);
		
		if (mCurrentLayoutState == STATE_STARTING && !mStartAnimationBegun){
		
			if ((mAnimationStart != ANIMATION_NONE)&&(mAnimationsActive)) {
				mStartAnimationBegun = true;
				int usedAnimation = mAnimationStart;
				
				if (usedAnimation == ANIMATION_RANDOM) {
					Random r1 = new Random();
					// nextInt(4) yields 0 to 3, so adding 1 gives 1 to 4.
					usedAnimation = r1.nextInt(4) + 1;
				}
				
				int childCount = this.getChildCount();
		        for (int i = 0; i < childCount; i ++) {
		                View v = this.getChildAt(i);
		                
		                // The short cast keeps only the low 16 bits, which leaves values within
		                // plus or minus 32767 unchanged.
		                int xPos = (short)v.getLeft();
		                int yPos = (short)v.getTop();
		                int xSize = (short)v.getWidth();
		                int ySize = (short)v.getHeight();
		                
		                Animation anim = null;
		                
		                // The first child enters from above by its top plus its height (top 50,
		                // height 100 gives a start of -150). The last child enters from below.
		                // Odd-indexed middle children come from the left and even-indexed ones
		                // from the right.
		                if (usedAnimation == ANIMATION_SLIDE) {
		                	if (i == 0 ) {
		                		anim = new TranslateAnimation(0,0,  -yPos-ySize,0 );
		                		anim.setDuration(400);
		                	} else if (i == (childCount-1)) {
		                		anim = new TranslateAnimation(0,0,  yPos+ySize,0 );
		                		anim.setDuration(800);
		                	} else if ((i % 2) == 1) {
		                		anim = new TranslateAnimation(-xPos-xSize,0,  0,0 );
		                		anim.setDuration(800);
		                	} else {
		                		anim = new TranslateAnimation(xPos+xSize,0,  0,0 );
		                		anim.setDuration(800);
		                	}
		                	
		                	if (mInterp_in != null) anim.setInterpolator(mInterp_in);
		                	anim.setStartOffset(i*mAnimationElementLag);
		                	
		                } else if (usedAnimation == ANIMATION_CASCADE) {
		                	// Each child drops in from above. Offsets are reversed, so with 4
		                	// children and a lag of 100, child 3 starts at 0 and child 0 at 300.
		                	anim = new TranslateAnimation(0,0,  -yPos-ySize,0 );
	                		anim.setDuration(500);
	                		if (mInterp_in != null) anim.setInterpolator(mInterp_in);
	                		anim.setStartOffset((childCount-i-1)*mAnimationElementLag);
	                		
		                } else if (usedAnimation == ANIMATION_FADE) {
		                	anim = new AlphaAnimation( 0.0f , 1.0f );
		                	anim.setDuration(500);
		                	anim.setStartOffset(i*mAnimationElementLag);
		                	
		                } else if (usedAnimation == ANIMATION_EXPAND) {
		                	// Grows from zero about the child's centre; the pivot is in pixels
		                	// relative to the child itself.
		                	anim = new ScaleAnimation(
		                		    0.0f, 1.0f,
		                		    0.0f, 1.0f,
		                		    xSize/2,ySize/2);
		                	anim.setDuration(500);
		                	if (mInterp_in != null) anim.setInterpolator(mInterp_in);
		                	anim.setStartOffset(i*mAnimationElementLag);
		                }
		                
		                if (anim != null){
		                	
		                	// a cascade's first child has the longest offset, so it finishes last
		                	if (i == (usedAnimation == ANIMATION_CASCADE ? 0 : childCount - 1)){
		                		// In the other modes the last child has the largest offset and no
		                		// shorter duration, so it ends last. With no children, nothing is
		                		// attached and no start message is ever sent.
		                		anim.setAnimationListener(animationListener);
		                	}
		                	
		                	// Children ignore input until animationEndMessageReceived re-enables
		                	// them.
		                	v.setEnabled(false);
		                	v.startAnimation(anim);
		                	
		                }
		        }

			} else {
           		// Posts the start message, then jumps straight to ACTIVE. When that message is
           		// handled, animationEndMessageReceived finds ACTIVE and does nothing; the children
           		// were never disabled.
           		mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START));
           		mCurrentLayoutState = STATE_ACTIVE;
			}
		}
	}
	
public void dismissLayout() {
	
	// Acts only while ACTIVE, so a repeat call during ENDING, or any call before the entrance
	// completes, is ignored.
	if (mCurrentLayoutState == STATE_ACTIVE) {
		if ((mAnimationEnd != ANIMATION_NONE)&&(mAnimationsActive)) {
			
			// Set before any animation starts so the listener posts the end message.
			mCurrentLayoutState = STATE_ENDING;
			
			int usedAnimation = mAnimationEnd;
			
			if (usedAnimation == ANIMATION_RANDOM) {
				Random r1 = new Random();
				usedAnimation = r1.nextInt(4) + 1;
			}
			
			int childCount = this.getChildCount();
	        for (int i = 0; i < childCount; i ++) {
	                View v = this.getChildAt(i);
	                
	                int xPos = (short)v.getLeft();
	                int yPos = (short)v.getTop();
	                int xSize = (short)v.getWidth();
	                int ySize = (short)v.getHeight();
	                // Cascade drops every child by the full layout height, which takes each one
	                // out of view whatever its position.
	                int layoutHeight = this.getHeight();
	                
	                Animation anim = null;
	                
	                
	                if (usedAnimation == ANIMATION_SLIDE) {
	                	if (i == 0 ) {
	                		// Mirrors the entrance slide: the same distances, run outward instead
	                		// of inward.
	                		anim = new TranslateAnimation(0,0,  0,-yPos-ySize );
	                		anim.setDuration(400);
	                	} else if (i == (childCount-1)) {
	                		anim = new TranslateAnimation(0,0,  0,yPos+ySize );
	                		anim.setDuration(800);
	                	} else if ((i % 2) == 1) {
	                		anim = new TranslateAnimation(0,-xPos-xSize,  0,0 );
	                		anim.setDuration(800);
	                	} else {
	                		anim = new TranslateAnimation(0,xPos+xSize,  0,0 );
	                		anim.setDuration(800);
	                	}
	                	
	                	anim.setStartOffset(i*mAnimationElementLag);
	                	// Keeps each child at its end position after the animation rather than
	                	// letting it snap back into view.
	                	anim.setFillAfter(true);
	                	
	                	
	                	if (mInterp_out != null) anim.setInterpolator(mInterp_out);
	                	
	                	
	                	if (i == (childCount-1)){
	                		anim.setAnimationListener(animationListener);
	                	}
	                	
	                	
	                } else if (usedAnimation == ANIMATION_CASCADE) {
	                	anim = new TranslateAnimation(0,0,  0,layoutHeight );
                		anim.setDuration(500);
                		
                		// Reversed offsets make child 0 start last, which is why the listener goes
                		// on index 0.
                		anim.setStartOffset((childCount-1-i)*mAnimationElementLag);
                		
                		anim.setFillAfter(true);
                		
                		if (mInterp_out != null) anim.setInterpolator(mInterp_out);
    					
                		
                		// The first child has the longest offset, so it finishes last
                		if (i == 0){
	                		anim.setAnimationListener(animationListener);
	                	}
                		
	                } else if (usedAnimation == ANIMATION_FADE) {
	                	// Fade takes no interpolator, unlike the other exit modes.
	                	anim = new AlphaAnimation(1.0f, 0.0f);
	                	
	                	anim.setDuration(500);
	                	anim.setStartOffset(i*mAnimationElementLag);
	                	anim.setFillAfter(true);
	                	
	                	if (i == (childCount-1)){
	                		anim.setAnimationListener(animationListener);
	                	}
	                	
	                } else if (usedAnimation == ANIMATION_EXPAND) {
	                	anim = new ScaleAnimation(
	                		    1.0f, 0.0f,
	                		    1.0f, 0.0f,
	                		    xSize/2,ySize/2);
	                	anim.setDuration(500);
	                	anim.setStartOffset((i)*mAnimationElementLag);
	                	anim.setFillAfter(true);
	                	
	                	if (mInterp_out != null) anim.setInterpolator(mInterp_out);
	                	
	                	if (i == (childCount-1)){
	                		anim.setAnimationListener(animationListener);
	                	}
	                	
	                }
	                
	                if (anim != null){
	                	
	                	
	                	v.startAnimation(anim);
	                	// Unlike the entrance, nothing re-enables these, because DEAD is final.
	                	v.setEnabled(false);
	                	
	                }
	        }

		} else {
       		// Posts the end message and moves straight to DEAD.
       		mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END));
       		mCurrentLayoutState = STATE_DEAD;
		}
	}
}


/**
 * Moves ENDING to DEAD, or STARTING to ACTIVE and re-enables every child; in ACTIVE or DEAD it has
 * no effect.
 */
public void animationEndMessageReceived() {
	if (mCurrentLayoutState == STATE_ENDING){
		mCurrentLayoutState = STATE_DEAD;
	} else if (mCurrentLayoutState == STATE_STARTING){
		mCurrentLayoutState = STATE_ACTIVE;
		
		int childCount = AIF_LinearLayout.this.getChildCount();
        for (int i = 0; i < childCount; i ++) {
        	View v = AIF_LinearLayout.this.getChildAt(i);
        	
        	
        		v.setEnabled(true);
        	
        }
	}
	
}

/**
 * Returns one of the STATE_* values.
 */
public int getLayoutState(){
	return mCurrentLayoutState;
}


	public void setActivityHandler(Handler aHandler){
		mActivityHandler = aHandler;
	}

	/**
	 * Checked only when an animation is about to start; changing it does not stop one already
	 * running.
	 */
	public void setAnimationsActive(boolean aActive) {
		mAnimationsActive = aActive;
	}
	
	/**
	 * Applied to the slide, cascade and expand animations but never to fade; null keeps the
	 * animation's default.
	 */
	public Interpolator mInterp_in = null;
	public Interpolator mInterp_out = null;
	
/**
 * Takes effect only for animations started after the call.
 */
public void setInterpolators(Interpolator interpIn, Interpolator interpOut) {
	mInterp_in = interpIn;
	mInterp_out = interpOut;
	
}


}
