package uk.co.zalnovik.backgammonfree;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.TextView;
import com.google.ads.AdView;
import com.google.android.apps.analytics.easytracking.EasyTracker;

import uk.co.zalnovik.fireballUI.ActionBarAPIWrapper;

public class BackgammonFreeActivity extends Activity 
{
	private int     mStatsDifficulty    = 0;
	
	private BackgammonGridView mBackgammonView;
	private int mDifficulty;
	
	private int mBoardSelection = 0;
	private int mPieceSelection = 0;
	private int mPlayAs     = 0;
	private int mPlayTo     = 0;
	private boolean mScreenTransitions = false;
	private boolean mShowLegalMoves    = false;
	private boolean mFastAnimations    = false;
	private boolean mInvertPieces      = false;
	private boolean mCheatTestOn       = false;
	private boolean mDoublingDice      = false;
	private boolean mCrawfordRule      = false;
	
	//AI strength for each difficulty level
	private static final int difficultyArray[] = {15, 20, 25, 28, 30};
	
    public class StatsForLevel //one per difficulty
    {
        public int mMatchWins_User   = 0;
        public int mMatchWins_CPU    = 0;
        public int mRoundWins_User   = 0;
        public int mRoundWins_CPU    = 0;
        public int mPointsScored_User = 0;
        public int mPointsScored_CPU  = 0;
        public int mDoublesRolled_User = 0;
        public int mDoublesRolled_CPU  = 0;
        public int mPiecesHit_User     = 0;
        public int mPiecesHit_CPU      = 0;
        
        StatsForLevel()
        {
        }
    }

    private int mTotalCrossPromAds = 12;
    
    private int[] crossProm_Images = {R.drawable.chess_256, R.drawable.checkers_256, R.drawable.backgammon_256, R.drawable.fourinaline_256, R.drawable.reversi_256, R.drawable.solitaire_256, R.drawable.moveit_256, R.drawable.stickyblocks_256, R.drawable.sudoku_256, R.drawable.spades_256, R.drawable.hearts_256, R.drawable.ginrummy_256};
    private String[] crossProm_Name   = {"Chess",            "Checkers",           "Backgammon",           "Four in a Line",           "Reversi",            "Solitaire",            "Move it!",            "Sticky Blocks",             "Sudoku",            "Spades",               "Hearts",                "Gin Rummy"};
    private String[] crossProm_Name_Small   = {"Chess",            "Checkers",           "Back\ngammon",           "Four in a Line",           "Reversi",            "Solitaire",            "Move it!",            "Sticky Blocks",             "Sudoku",            "Spades",               "Hearts",                "Gin Rummy"};
    private String[] crossProm_Package= {"chess",            "checkers",           "backgammon",           "fial",           	 "rr",            "solitaire",            "moveit",            "stickyblocks",             "sudoku",            "spades",               "hearts",                "ginrummy"};
    private int[] crossPromButtons_Random = {R.id.CrossPromImage01, R.id.CrossPromImage02, R.id.CrossPromImage03, R.id.CrossPromImage04, R.id.CrossPromImage05, R.id.CrossPromImage06, R.id.CrossPromImage07, R.id.CrossPromImage08, R.id.CrossPromImage09, R.id.CrossPromImage10, R.id.CrossPromImage11, R.id.CrossPromImage12}; 
    private int[] crossPromText_Random = {R.id.CrossPromText01,  R.id.CrossPromText02, R.id.CrossPromText03,  R.id.CrossPromText04,  R.id.CrossPromText05,  R.id.CrossPromText06,  R.id.CrossPromText07,  R.id.CrossPromText08,  R.id.CrossPromText09,  R.id.CrossPromText10,  R.id.CrossPromText11,  R.id.CrossPromText12 };
    private int[]   crossPromTick_Random = {R.id.CrossPromTick01,  R.id.CrossPromTick02, R.id.CrossPromTick03,  R.id.CrossPromTick04,  R.id.CrossPromTick05,  R.id.CrossPromTick06,  R.id.CrossPromTick07,  R.id.CrossPromTick08,  R.id.CrossPromTick09,  R.id.CrossPromTick10,  R.id.CrossPromTick11,  R.id.CrossPromTick12 };

    private int[] crossPromSlots_Random = {R.id.CrossPromImage01_holder, R.id.CrossPromImage02_holder, R.id.CrossPromImage03_holder, R.id.CrossPromImage04_holder, R.id.CrossPromImage05_holder, R.id.CrossPromImage06_holder, R.id.CrossPromImage07_holder, R.id.CrossPromImage08_holder, R.id.CrossPromImage09_holder, R.id.CrossPromImage10_holder, R.id.CrossPromImage11_holder, R.id.CrossPromImage12_holder};
    private boolean[] crossPromPaidInstalled = new boolean[mTotalCrossPromAds];
    
    //hide action bar when initial screens clicked on (if ActionBar exists)
    private View.OnTouchListener mActionBarClearOnTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) 
		{
			if (mActionBarCompatible)
			{
        		ActionBarAPIWrapper.hideActionBar(mActivityContext);
        		if (findViewById(R.id.blocker)!=null) findViewById(R.id.blocker).setVisibility(View.GONE);
			}
    		return false;
		}
    };
    
    public boolean mActionBarCompatible = false;
    public boolean mActionBarActive = false;

    
    private Activity mActivityContext;
    
    private int mViewStackCurrent = 0;
    private int[] mViewStackContents = new int[20];
    private boolean mRatingMessageTODO = false;
    private int mRatingMessageCounter = 0;
    private static final int ratingMessageThresholds[] = {2, 6, 15, 30};
    
    private StatsForLevel[] mStatsPerLevel = new StatsForLevel[5];
    
    private SoundManager mSoundManager;
    
    private int mGeneralScreenSize = 1;
    private int mGeneralScreenAspect = 1;
    
    private ActivityHandler mActivityHandler = new ActivityHandler();

    private Typeface mBackgammonFont = null;
    private int mAdAttemptNumber = 0;
    private boolean mUndoHintShown = false;
    
    private int[] mScreenSize = null;
    private float mDensityScale = 1.0f;
    private int mConfigScreenSize = 0;
    private String mVersionName = null;
    
    private AdView mBackupAdmobAd = null;
    
    private Interpolator mInterp_in = null;
    private Interpolator mInterp_out = null;
    
    
    private int mAppState = -1;
    private int mAppState_Previous = -1;
    private int mHumanPlayers = 1;
    private boolean mIsPaused   = false;
    
    public EasyTracker tracker = null;
	
	
    protected void processNextGameStage() 
	{
    	//sanity check
    	if (mBackgammonView != null)
    	{
    		if (mAppState == 7 && mActionBarActive)
    		{
    			ActionBarAPIWrapper.invalidateOptionsMenu(mActivityContext);
    		}
    		
    		if (mBackgammonView.isGameOver() == false)
    		{
	    		if (mBackgammonView.isAIMove() == true)
	    		{
	    			if (!mBackgammonView.isDemo() || mIsPaused == false)
	    				mBackgammonView.makeAIMove(false);
	    		}
	    		else
	    		{
	    			mBackgammonView.resetDpadSelection();
	    			if (mBackgammonView.isHumanPieceMove() == true)
	    			{
	    				if (mUndoHintShown == false)
	    				{
	    					showDialog(7); //undo hint
	    					mUndoHintShown = true;
	    				}
	    			}
	    			else if (mBackgammonView.isHumanDoubleResponse() == true)
	    			{
	    				mBackgammonView.refreshBoardState(false);	    				
	    				showDialog(0); //respond to the offered double
	    			}
	    		}
    		}
    		else
    		{
    			showDialog(2); //game over
    		}
    	}
	}
    

	//update player achievements per difficulty
	protected void UpdateStatsAfterRound()
	{
		if (mBackgammonView != null)
		{
			if (mBackgammonView.isTwoPlayerGame() == true || mBackgammonView.isDemo() == true)
			{
				//no stats if 2-player or demo game
				return;
			}
			
			StatsForLevel statsToUpdate = null;
			int achievementIndex = 0;
			if (mBackgammonView.m_AIStrength == difficultyArray[1]) achievementIndex = 1;
			else if (mBackgammonView.m_AIStrength == difficultyArray[2]) achievementIndex = 2;
			else if (mBackgammonView.m_AIStrength == difficultyArray[3]) achievementIndex = 3;
			else if (mBackgammonView.m_AIStrength == difficultyArray[4]) achievementIndex = 4;
			
			statsToUpdate = mStatsPerLevel[achievementIndex];
			
			if (mBackgammonView.m_matchWinForAI == true)
			{
				statsToUpdate.mMatchWins_CPU++;
			}

			if (mBackgammonView.m_matchWinForUser == true)
			{
				statsToUpdate.mMatchWins_User++;
				if (achievementIndex > 0)
				{
					//count matches won above the lowest difficulty
					mRatingMessageCounter++;
					
					//if hit a designated threshold, set state variable
					for (int j = 0; j < ratingMessageThresholds.length; j++)
					{
						if (mRatingMessageCounter == ratingMessageThresholds[j])
						{
							mRatingMessageTODO = true;
							break;
						}
					}
				}
			}

			if (mBackgammonView.m_gameWinForAI == true)
			{
				statsToUpdate.mRoundWins_CPU++;
			}

			if (mBackgammonView.m_gameWinForUser == true)
			{
				statsToUpdate.mRoundWins_User++;
			}
			
			int cpuIndex = 0;
			int userIndex = 1;
			if (mBackgammonView.m_playerType[1] == 1)
			{
				cpuIndex = 1;
				userIndex = 0;
			}
			
			statsToUpdate.mPointsScored_User += mBackgammonView.m_scoreGame[userIndex];
			statsToUpdate.mPointsScored_CPU  += mBackgammonView.m_scoreGame[cpuIndex];
			
			statsToUpdate.mDoublesRolled_User += mBackgammonView.m_totalDoublesGame[userIndex];
			statsToUpdate.mDoublesRolled_CPU  += mBackgammonView.m_totalDoublesGame[cpuIndex];
			
			statsToUpdate.mPiecesHit_User += mBackgammonView.m_pieceHits[userIndex];
			statsToUpdate.mPiecesHit_CPU  += mBackgammonView.m_pieceHits[cpuIndex];

			if (tracker != null && (mBackgammonView.m_matchWinForUser || mBackgammonView.m_matchWinForAI))
			{
				if (mBackgammonView.m_matchWinForUser)
				{
					tracker.trackEvent(mVersionName + " GameOver", "Win 1p", String.valueOf(mDifficulty), mDifficulty);
				}
				else if (mBackgammonView.m_matchWinForAI)
				{
					tracker.trackEvent(mVersionName + " GameOver", "Loss 1p", String.valueOf(mDifficulty), mDifficulty);
				}
				
				tracker.trackEvent(mVersionName + " GameOver", "SFX On", String.valueOf(mSoundManager.mSfxOn), mSoundManager.mSfxOn?1:0);				
				tracker.trackEvent(mVersionName + " GameOver", "Board Piece Combo", String.valueOf(mBoardSelection) + "_" + String.valueOf(mPieceSelection), 0);
				tracker.trackEvent(mVersionName + " GameOver", "Play As", String.valueOf(mPlayAs), mPlayAs);
				tracker.trackEvent(mVersionName + " GameOver", "Play To", String.valueOf(mPlayTo), mPlayTo);
				tracker.trackEvent(mVersionName + " GameOver", "Screen Transitions", String.valueOf(mScreenTransitions), mScreenTransitions?1:0);
				tracker.trackEvent(mVersionName + " GameOver", "Show Aids", String.valueOf(mShowLegalMoves), mShowLegalMoves?1:0);
				tracker.trackEvent(mVersionName + " GameOver", "Fast Anims", String.valueOf(mFastAnimations), mFastAnimations?1:0);
				tracker.trackEvent(mVersionName + " GameOver", "Invert Pieces", String.valueOf(mInvertPieces), mInvertPieces?1:0);
				tracker.trackEvent(mVersionName + " GameOver", "Cheat Test", String.valueOf(mCheatTestOn), mCheatTestOn?1:0);
				tracker.trackEvent(mVersionName + " GameOver", "Doubling Dice", String.valueOf(mDoublingDice), mDoublingDice?1:0);
				tracker.trackEvent(mVersionName + " GameOver", "Crawford Rule", String.valueOf(mCrawfordRule), mCrawfordRule?1:0);
			}
		}
	}
	
	
	protected void UpdateStatsScreen()
	{
		StatsForLevel statsToUpdate = mStatsPerLevel[mStatsDifficulty];
		int cpuStringID = R.string.cpu_1;
		if (mStatsDifficulty == 1) cpuStringID = R.string.cpu_2;
		else if (mStatsDifficulty == 2) cpuStringID = R.string.cpu_3;
		else if (mStatsDifficulty == 3) cpuStringID = R.string.cpu_4;
		else if (mStatsDifficulty == 4) cpuStringID = R.string.cpu_5;
		
		((TextView)findViewById(R.id.Player1)).setText(R.string.player);
		((TextView)findViewById(R.id.Player2)).setText(cpuStringID);

		((TextView)findViewById(R.id.Stat1_1)).setText(String.valueOf(statsToUpdate.mMatchWins_User));
		((TextView)findViewById(R.id.Stat1_2)).setText(String.valueOf(statsToUpdate.mMatchWins_CPU));
		((TextView)findViewById(R.id.Stat2_1)).setText(String.valueOf(statsToUpdate.mRoundWins_User));
		((TextView)findViewById(R.id.Stat2_2)).setText(String.valueOf(statsToUpdate.mRoundWins_CPU));
		((TextView)findViewById(R.id.Stat3_1)).setText(String.valueOf(statsToUpdate.mPointsScored_User));
		((TextView)findViewById(R.id.Stat3_2)).setText(String.valueOf(statsToUpdate.mPointsScored_CPU));
		((TextView)findViewById(R.id.Stat4_1)).setText(String.valueOf(statsToUpdate.mPiecesHit_User));
		((TextView)findViewById(R.id.Stat4_2)).setText(String.valueOf(statsToUpdate.mPiecesHit_CPU));
		((TextView)findViewById(R.id.Stat5_1)).setText(String.valueOf(statsToUpdate.mDoublesRolled_User));
		((TextView)findViewById(R.id.Stat5_2)).setText(String.valueOf(statsToUpdate.mDoublesRolled_CPU));
	}
	
}
