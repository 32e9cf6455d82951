/*
 * After normal frame layout, moves the roll, double, undo and double-answer buttons so each is
 * centred on a rectangle supplied by the board view, keeping its current size. The double-answer
 * view is centred on the same rectangle as the roll button.
 */
package uk.co.zalnovik.backgammonfree;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class BackgammonLayout extends FrameLayout {

	public BackgammonLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
		public void onLayout(boolean changed, int l, int t, int r, int b){
			
			super.onLayout(changed, l, t, r, b);
		
		BackgammonGridView bv = (BackgammonGridView)findViewById(R.id.backgammon);
		
			
			
			// Without the board view in this layout, every child keeps the position FrameLayout
			// gave it.
			if (bv != null){
			
			
			// Centre each button on the area the board view reserves for it
			Rect r1 = bv.getRectForRollButton();
			
			View v = findViewById(R.id.ButtonRoll);
			int oneheight = v.getHeight();
			int onewidth  = v.getWidth();
			// Rectangle midpoint minus half the button size: with left 100, right 300 and width
			// 80, the left edge becomes 160.
			int left =  (r1.left+r1.right)/2-onewidth/2;
			int top =  (r1.top+r1.bottom)/2-oneheight/2;
			if (v != null) v.layout(left, top, left+onewidth, top + oneheight);
			
			
			r1 = bv.getRectForDoubleButton();
			v = findViewById(R.id.ButtonDouble);
			 oneheight = v.getHeight();
			 onewidth = v.getWidth();
			 left =  (r1.left+r1.right)/2-onewidth/2;
			 top =  (r1.top+r1.bottom)/2-oneheight/2;
			if (v != null) v.layout(left, top, left+onewidth, top + oneheight);
			
			
			
			r1 = bv.getRectForUndoButton();
			v = findViewById(R.id.ButtonUndo);
			 oneheight = v.getHeight();
			 onewidth = v.getWidth();
			 left =  (r1.left+r1.right)/2-onewidth/2;
			 top = (r1.top+r1.bottom)/2-oneheight/2;
			if (v != null) v.layout(left, top, left+onewidth, top + oneheight);
			
			r1 = bv.getRectForRollButton();
			v = findViewById(R.id.DoubleAnswer);
			 oneheight = v.getHeight();
			 onewidth = v.getWidth();
			 left =  (r1.left+r1.right)/2-onewidth/2;
			 top = (r1.top+r1.bottom)/2-oneheight/2;
			if (v != null) v.layout(left, top, left+onewidth, top + oneheight);
			
			}
			
		}
	
}
