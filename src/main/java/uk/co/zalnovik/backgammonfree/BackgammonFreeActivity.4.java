package uk.co.zalnovik.backgammonfree;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import uk.co.zalnovik.fireballUI.HelperAPIs;
import uk.co.zalnovik.onlinepromo.HelperService;

public class BackgammonFreeActivity extends Activity {
	private BackgammonGridView mBackgammonView;
	
	private HelperService mBoundService = null;
	
	private boolean mRatingMessageTODO = false;
	private int mRatingMessageCounter;
	
	public class StatsForLevel
	{
		StatsForLevel()
		{
			mMatchWins_User = 0;
			mMatchWins_CPU = 0;
			mRoundWins_User = 0;
			mRoundWins_CPU = 0;
			mPointsScored_User = 0;
			mPointsScored_CPU = 0;
			mDoublesRolled_User = 0;
			mDoublesRolled_CPU = 0;
			mPiecesHit_User = 0;
			mPiecesHit_CPU = 0;
		}
		
		// stats vs AI
		public int mMatchWins_User;
		public int mMatchWins_CPU;
		public int mRoundWins_User;
		public int mRoundWins_CPU;
		public int mPointsScored_User;
		public int mPointsScored_CPU;
		
		public int mDoublesRolled_User;
		public int mDoublesRolled_CPU;
		public int mPiecesHit_User;
		public int mPiecesHit_CPU;
	};
	private StatsForLevel[] mStatsPerLevel = new StatsForLevel[5]; // one set for each level the AI can play at
	
	private int mVersionDialogDoneUpTo;
	
	private boolean mBackIsAllowed;
	
	private ActivityHandler mActivityHandler = new ActivityHandler();
	
	private Typeface mBackgammonFont = null;
	
	private SoundManager mSoundManager;
	
	private int mDoubleResponse;
	

	@Override
	protected Dialog onCreateDialog(int aID) {
	    Dialog dialog = null;
	    final int dialogID = aID;
	    if (aID == 8) // dice selection
	    {
	    	dialog = new Dialog( this, R.style.WaxTheme );  
	    	dialog.setContentView(R.layout.dicedialog);
	    	dialog.setCancelable(false);
	    	final Dialog finalDialog = dialog;
	    	
	    	// check the starting dice value boxes
	    	CheckBox temp = (CheckBox)dialog.findViewById(R.id.Die1_3);
	    	temp.setChecked(true);
	    	temp = (CheckBox)dialog.findViewById(R.id.Die2_4);
	    	temp.setChecked(true);
	    	
	    	// use the custom font on the dialog
	    	((TextView)dialog.findViewById(R.id.Title)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((TextView)dialog.findViewById(R.id.Die1Title)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((TextView)dialog.findViewById(R.id.Die2Title)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((CheckBox)dialog.findViewById(R.id.Die1_1)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((CheckBox)dialog.findViewById(R.id.Die2_1)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((CheckBox)dialog.findViewById(R.id.Die1_2)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((CheckBox)dialog.findViewById(R.id.Die2_2)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((CheckBox)dialog.findViewById(R.id.Die1_3)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((CheckBox)dialog.findViewById(R.id.Die2_3)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((CheckBox)dialog.findViewById(R.id.Die1_4)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((CheckBox)dialog.findViewById(R.id.Die2_4)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((CheckBox)dialog.findViewById(R.id.Die1_5)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((CheckBox)dialog.findViewById(R.id.Die2_5)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((CheckBox)dialog.findViewById(R.id.Die1_6)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((CheckBox)dialog.findViewById(R.id.Die2_6)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	
	    	((Button)dialog.findViewById(R.id.ContinueButton)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	
	    	Button button = (Button)dialog.findViewById(R.id.ContinueButton);
	    	button.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) 
	        {
	        	mSoundManager.playSound(0);
	        	int die1 = 0;
	        	if( ((CheckBox)finalDialog.findViewById(R.id.Die1_1)).isChecked() )
	        		die1 = 1;
	        	else if( ((CheckBox)finalDialog.findViewById(R.id.Die1_2)).isChecked() )
	        		die1 = 2;
	        	else if( ((CheckBox)finalDialog.findViewById(R.id.Die1_3)).isChecked() )
	        		die1 = 3;
	        	else if( ((CheckBox)finalDialog.findViewById(R.id.Die1_4)).isChecked() )
	        		die1 = 4;
	        	else if( ((CheckBox)finalDialog.findViewById(R.id.Die1_5)).isChecked() )
	        		die1 = 5;
	        	else if( ((CheckBox)finalDialog.findViewById(R.id.Die1_6)).isChecked() )
	        		die1 = 6;
	        	int die2 = 0;
	        	if( ((CheckBox)finalDialog.findViewById(R.id.Die2_1)).isChecked() )
	        		die2 = 1;
	        	else if( ((CheckBox)finalDialog.findViewById(R.id.Die2_2)).isChecked() )
	        		die2 = 2;
	        	else if( ((CheckBox)finalDialog.findViewById(R.id.Die2_3)).isChecked() )
	        		die2 = 3;
	        	else if( ((CheckBox)finalDialog.findViewById(R.id.Die2_4)).isChecked() )
	        		die2 = 4;
	        	else if( ((CheckBox)finalDialog.findViewById(R.id.Die2_5)).isChecked() )
	        		die2 = 5;
	        	else if( ((CheckBox)finalDialog.findViewById(R.id.Die2_6)).isChecked() )
	        		die2 = 6;
	        	
	        	// do this move
	        	if( null != mBackgammonView )
	        	{
	        		// the opening roll cannot be a double
	        		if( mBackgammonView.isFirstDiceRoll() && ( die1 == die2 ) )
	        			return;
	        		
		        	mBackgammonView.makeDiceRollMove(die1, die2);
	        	}
	        	
	        	dismissDialog(dialogID);
	        }
	    	});
	    	
	    	// each die column acts as a radio group
	    	final View.OnClickListener dieListener = new View.OnClickListener() { 
	    	        public void onClick(View v) { 
	    	                switch (v.getId() ) { 
	    	                case R.id.Die1_1: 
	    	                case R.id.Die1_2: 
	    	                case R.id.Die1_3:
	    	                case R.id.Die1_4:
	    	                case R.id.Die1_5:
	    	                case R.id.Die1_6:
	    	                	((CheckBox)finalDialog.findViewById(R.id.Die1_1)).setChecked(false);
	    	                	((CheckBox)finalDialog.findViewById(R.id.Die1_2)).setChecked(false);
	    	                	((CheckBox)finalDialog.findViewById(R.id.Die1_3)).setChecked(false);
	    	                	((CheckBox)finalDialog.findViewById(R.id.Die1_4)).setChecked(false);
	    	                	((CheckBox)finalDialog.findViewById(R.id.Die1_5)).setChecked(false);
	    	                	((CheckBox)finalDialog.findViewById(R.id.Die1_6)).setChecked(false);
	    	                	((CheckBox)v).setChecked(true);
	    	                	break; 
	    	                case R.id.Die2_1: 
	    	                case R.id.Die2_2: 
	    	                case R.id.Die2_3:
	    	                case R.id.Die2_4:
	    	                case R.id.Die2_5:
	    	                case R.id.Die2_6:
	    	                	((CheckBox)finalDialog.findViewById(R.id.Die2_1)).setChecked(false);
	    	                	((CheckBox)finalDialog.findViewById(R.id.Die2_2)).setChecked(false);
	    	                	((CheckBox)finalDialog.findViewById(R.id.Die2_3)).setChecked(false);
	    	                	((CheckBox)finalDialog.findViewById(R.id.Die2_4)).setChecked(false);
	    	                	((CheckBox)finalDialog.findViewById(R.id.Die2_5)).setChecked(false);
	    	                	((CheckBox)finalDialog.findViewById(R.id.Die2_6)).setChecked(false);
	    	                	((CheckBox)v).setChecked(true);
	    	                	break; 
	    	                default:
	    	                	break;
	    	                } 
	    	        } 
	    	}; 
	    	
	    	((CheckBox)dialog.findViewById(R.id.Die1_1)).setOnClickListener(dieListener); 
	    	((CheckBox)dialog.findViewById(R.id.Die2_1)).setOnClickListener(dieListener); 
	    	((CheckBox)dialog.findViewById(R.id.Die1_2)).setOnClickListener(dieListener); 
	    	((CheckBox)dialog.findViewById(R.id.Die2_2)).setOnClickListener(dieListener); 
	    	((CheckBox)dialog.findViewById(R.id.Die1_3)).setOnClickListener(dieListener); 
	    	((CheckBox)dialog.findViewById(R.id.Die2_3)).setOnClickListener(dieListener); 
	    	((CheckBox)dialog.findViewById(R.id.Die1_4)).setOnClickListener(dieListener); 
	    	((CheckBox)dialog.findViewById(R.id.Die2_4)).setOnClickListener(dieListener); 
	    	((CheckBox)dialog.findViewById(R.id.Die1_5)).setOnClickListener(dieListener); 
	    	((CheckBox)dialog.findViewById(R.id.Die2_5)).setOnClickListener(dieListener); 
	    	((CheckBox)dialog.findViewById(R.id.Die1_6)).setOnClickListener(dieListener); 
	    	((CheckBox)dialog.findViewById(R.id.Die2_6)).setOnClickListener(dieListener); 
	    }
	    else if (aID == 2) // end of game / match
	    {
	    	dialog = new Dialog( this, R.style.WaxTheme );  
	    	dialog.setContentView(R.layout.endgamedialog);
	    	dialog.setCancelable(false);
	    	
	    	((TextView)dialog.findViewById(R.id.Title)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((TextView)dialog.findViewById(R.id.PlayTo)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((TextView)dialog.findViewById(R.id.Player1)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((TextView)dialog.findViewById(R.id.Player2)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((TextView)dialog.findViewById(R.id.GameScoreLabel)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((TextView)dialog.findViewById(R.id.GameScore1)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((TextView)dialog.findViewById(R.id.GameScore2)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((TextView)dialog.findViewById(R.id.DiceTotalLabel)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((TextView)dialog.findViewById(R.id.DiceTotal1)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((TextView)dialog.findViewById(R.id.DiceTotal2)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((TextView)dialog.findViewById(R.id.DoubleTotalLabel)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((TextView)dialog.findViewById(R.id.DoubleTotal1)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((TextView)dialog.findViewById(R.id.DoubleTotal2)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((TextView)dialog.findViewById(R.id.TotalScoreLabel)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((TextView)dialog.findViewById(R.id.TotalScore1)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((TextView)dialog.findViewById(R.id.TotalScore2)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	((Button)dialog.findViewById(R.id.ContinueButton)).setTypeface(mBackgammonFont, Typeface.BOLD);
	    	
	    	
	    	Button button = (Button)dialog.findViewById(R.id.ContinueButton);
	    	button.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) 
	        {
	        	mSoundManager.playSound(0);
	        	dismissDialog(dialogID);
	        	
	        	if( null != mBackgammonView )
	        	{
	        		if( mBackgammonView.isMatchOver() )
	        		{
	        			popViewStack();
	        			changeCurrentStage_Request( -1, false );
	        			// review and rating
	        			if( mRatingMessageTODO )
	        			{
	        				mRatingMessageTODO = false;
	        				mActivityHandler.sendMessageDelayed( mActivityHandler.obtainMessage(996), 1000 );
	        			}
	        			else
	        			{
		        			if( ( HelperAPIs.getAndroidVersion() >= 8 ) && ( null != mBoundService ) )
		        			{
		        				mBoundService.GetBanner(1, 3);
		        			}
	        			}
	        		}
	        		else
	        		{
	        			// shift to next in the series
	        			if( mBackgammonView.isGameOver() )
	        			{
		        			mBackgammonView.setUpNewGame(-1);
							mBackgammonView.refreshBoardState(false);
				        	processNextGameStage();
	        			}
	        		}
	        	}
	        	
	        }
	    	});
	    }
	    else
	    {
		    switch(aID) { 
		    case 0: // double offered to the user
		    	dialog = new Dialog( this, R.style.WaxTheme );  
		    	dialog.setContentView(R.layout.yesnodialog_double);
		    	dialog.setCancelable(false);
		    	// use the custom font on the dialog
		    	((TextView)dialog.findViewById(R.id.Text)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	((Button)dialog.findViewById(R.id.YesButton)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	((Button)dialog.findViewById(R.id.NoButton)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	((Button)dialog.findViewById(R.id.ViewButton)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	break;
		    case 3:
		    case 5:
		    case 6:
		    case 10:
		    case 15:
		    	dialog = new Dialog( this, R.style.WaxTheme );  
		    	dialog.setContentView(R.layout.promptdialog);
		    	dialog.setCancelable(false);
		    	// use the custom font on the dialog
		    	((TextView)dialog.findViewById(R.id.Text)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	((Button)dialog.findViewById(R.id.ContinueButton)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	break;
		    case 4:
		    	dialog = new Dialog( this, R.style.WaxTheme );  
		    	dialog.setContentView(R.layout.yesnodialog);
		    	dialog.setCancelable(false);
		    	// use the custom font on the dialog
		    	((TextView)dialog.findViewById(R.id.Text)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	((Button)dialog.findViewById(R.id.YesButton)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	((Button)dialog.findViewById(R.id.NoButton)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	break;
		    case 7:
		    case 11:
		    case 12:
		    	dialog = new Dialog( this, R.style.WaxTheme );  
		    	dialog.setContentView(R.layout.promptdialog);
		    	dialog.setCancelable(true);
		    	((TextView)dialog.findViewById(R.id.Text)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	((Button)dialog.findViewById(R.id.ContinueButton)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	break;
		    case 9:
		    case 14:
		    	dialog = new Dialog( this, R.style.WaxTheme );  
		    	dialog.setContentView(R.layout.yesnodialog);
		    	dialog.setCancelable(true);
		    	((TextView)dialog.findViewById(R.id.Text)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	((Button)dialog.findViewById(R.id.YesButton)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	((Button)dialog.findViewById(R.id.NoButton)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	break;
		    case 13: // rating request
		    	dialog = new Dialog( this, R.style.WaxTheme );  
		    	dialog.setContentView(R.layout.ratingdialog);
		    	dialog.setCancelable(true);
		    	((TextView)dialog.findViewById(R.id.Text)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	((Button)dialog.findViewById(R.id.YesButton)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	((Button)dialog.findViewById(R.id.NoButton)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	break;
		    default:
		    	break;
		    }
		    
		    if( null != dialog )
		    {
		    	dialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
		    	{ 
		    		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
		    		{
		    			// swallow the search key so it does not dismiss the dialog
		    			return (keyCode == KeyEvent.KEYCODE_SEARCH)&&(event.getRepeatCount() == 0);
		    		} 
		    	}); 
		    }

	        switch(aID) { 
	        case 0:
	        	((TextView)dialog.findViewById(R.id.Text)).setText(R.string.double_reply_needed);
	        	((Button)dialog.findViewById(R.id.YesButton)).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) 
	            {
		        	mSoundManager.playSound(0);
	            	if( null != mBackgammonView )
	            	{
	                	findViewById(R.id.DoubleAnswer).setVisibility(View.INVISIBLE);
	                	mBackgammonView.makeDoubleResponseMove(true);
	            	}
        			removeDialog(dialogID);
	            } 
		    	});
	        	((Button)dialog.findViewById(R.id.NoButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(0);
		        	if( null != mBackgammonView )
		        	{
		            	findViewById(R.id.DoubleAnswer).setVisibility(View.INVISIBLE);
		            	mBackgammonView.makeDoubleResponseMove(false);
		        	
	            		mBackgammonView.refreshBoardState(false);
	            		UpdateStatsAfterRound();
	            		processNextGameStage();
		        	}
        			removeDialog(dialogID);

		        } 
			    });
	        	((Button)dialog.findViewById(R.id.ViewButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(0);
        			removeDialog(dialogID);
        			findViewById(R.id.MakeDoubleDecision).requestFocus(); 
		        } 
			    });
	            break;
	        case 3:
	        	((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.recommend_warning));
	        	((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(0);
		        	Intent i = new Intent(Intent.ACTION_SEND);
		        	i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject));
		        	i.putExtra(Intent.EXTRA_TEXT   , getString(R.string.mail_body));
		        	i.setType("text/plain");
		        	startActivity(Intent.createChooser(i,getString(R.string.mail_prompt)));
		        	
        			removeDialog(dialogID);
		        } 
			    });
	        	break;
	        case 4:
	        	((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.splat_confirm));
	        	((Button)dialog.findViewById(R.id.YesButton)).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) 
	            {
		        	mSoundManager.playSound(0);
	            	mBackIsAllowed = true;
		        	popViewStack();
		        	changeCurrentStage_Request( -1, false );
        			removeDialog(dialogID);
	            } 
		    	});
            	((Button)dialog.findViewById(R.id.NoButton)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) 
                {
		        	mSoundManager.playSound(0);
                	if( null != mBackgammonView )
                	{
	            		mBackgammonView.refreshBoardState(false);
	            		processNextGameStage();
                	}
        			removeDialog(dialogID);
                } 
    		    });
	            break;
	        case 5:
	        	if( mDoubleResponse > 0 )
	        		((TextView)dialog.findViewById(R.id.Text)).setText(R.string.double_reply_yes);
	        	else
	        		((TextView)dialog.findViewById(R.id.Text)).setText(R.string.double_reply_no);
	        	((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(0);
		        	if( null != mBackgammonView )
		        	{
	            		mBackgammonView.refreshBoardState(false);
		            	if( mDoubleResponse <= 0 )
		            		UpdateStatsAfterRound(); // a declined double ends the round
	            		processNextGameStage();
		        	}
        			removeDialog(dialogID);
		        } 
			    });
	            break;
	        case 6:
	        {
	        	int currentPlayer = 0;
	        	if( null != mBackgammonView )
	        		currentPlayer = mBackgammonView.eng_getCurrentPlayer();
	        	((TextView)dialog.findViewById(R.id.Text)).setText( getString(getPlayerNameID(currentPlayer, true)) + " " + getString(R.string.roll_win) );
	        	((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(0);
		        	if( null != mBackgammonView )
		        	{
	            		mBackgammonView.refreshBoardState(false);
	            		processNextGameStage();
		        	}
        			removeDialog(dialogID);
		        } 
			    });
	            break;
	        }
	        case 7:
	        	((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.undo_hint));
	        	((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(0);
        			removeDialog(dialogID);
		        } 
			    });
	        	break;
	        case 9:
	        {
	        	int resignCost = mBackgammonView.getResignCost();
	        	int resignString = R.string.single;
	        	if( 2 == resignCost )
	        		resignString = R.string.gammon;
	        	else if( 3 == resignCost )
	        		resignString = R.string.backgammon;
	        	((TextView)dialog.findViewById(R.id.Text)).setText( getString(R.string.resign_round_confirm) + " " + getString(resignString) );
	        	((Button)dialog.findViewById(R.id.YesButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(0);
		        	if( null != mBackgammonView )
		        		mBackgammonView.makeResignMove();
        			removeDialog(dialogID);
		        } 
			    });
	        	((Button)dialog.findViewById(R.id.NoButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(0);
        			removeDialog(dialogID);
		        } 
			    });
	            break;
	        }
	        case 10:
	        	((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.version_prompt));
	        	((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(0);
		        	mVersionDialogDoneUpTo = 1;
        			removeDialog(dialogID);
		        } 
			    });
	        	break;
	        case 11:
	        	((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.free_warning));
	        	((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(0);
        			removeDialog(dialogID);
		        } 
			    });
	        	break;
	        case 12:
	        	((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.crawford_message));
	        	((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(0);
        			removeDialog(dialogID);
		        } 
			    });
	        	break;
	        case 13:
	        	((Button)dialog.findViewById(R.id.YesButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(0);
		        	Intent i = new Intent(Intent.ACTION_VIEW);
		        	String url = "market://details?id=com.example.backgammon";
		        	i.setData(Uri.parse(url));
        			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	try
		        	{
	        			startActivity(i);
		        	}  
        			catch (Exception e) {}
        			// no longer asked
        			mRatingMessageCounter = 100000;
        			removeDialog(dialogID);
		        } 
		    	});
	        	((Button)dialog.findViewById(R.id.NoButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(0);
	        		removeDialog(dialogID);
		        } 
			    });
	        	break;
	        case 14:
	        	((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.reset_question));
	        	((Button)dialog.findViewById(R.id.YesButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(0);
		        	// reset them all...
		        	for( int i = 0; i < 5; i++ )
		        		mStatsPerLevel[i] = new StatsForLevel();

		        	saveCurrentGame(true); // save the records only
		        	changeCurrentStage_Request( -1, false );
        			removeDialog(dialogID);
		        } 
			    });
	        	((Button)dialog.findViewById(R.id.NoButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v)
		        {
		        	mSoundManager.playSound(0);
        			removeDialog(dialogID);
		        } 
			    });
	        	break;
	        case 15:
	        	((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.corrupt_file));
	        	((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(0);
        			removeDialog(dialogID);
		        } 
			    });
	            break;
	        default:
	        	break;
	        }
	    } 
	    return dialog; 
	}

}
