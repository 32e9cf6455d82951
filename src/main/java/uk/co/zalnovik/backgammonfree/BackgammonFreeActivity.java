package uk.co.zalnovik.backgammonfree;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import com.mopub.mobileads.MoPubView;
import uk.co.zalnovik.fireballUI.AdsMonitor;
import uk.co.zalnovik.onlinepromo.HelperService;

public class BackgammonFreeActivity extends Activity
{

	private ActivityHandler mActivityHandler = new ActivityHandler();

    public static final int MESSAGE_POPUP_STARTUP = 900;
    public static final int MESSAGE_RATING_MESSAGE = 996;
    public static final int MESSAGE_SHOW_FREE_WARNING = 997;
    public static final int MESSAGE_SHOW_NEW_FEATURE = 998;
    public static final int MESSAGE_BACKGAMMON_KICK_OFF_ADS = 999;
    public static final int MESSAGE_SHOW_CORRUPT_MESSAGE = 995;
   

    private static final boolean VERSION_FOR_AMAZON = false;
    private static final boolean VERSION_PAID = false;
    private static final boolean VERSION_VANILLA = false;

    private static final String CONFIG_URL = "http://config.example/nethost/NETCONFIG.txt";
    private static final int CURRENT_VERSION_DIALOG_ID = 1;

    private static final String MOPUB_ID = " ";
    private static final String MOPUB_ID_LARGE = " ";
    // 1 once an ad has loaded; counts down below zero on each failure before that
    private int mMopubWorking = 0;
	private MoPubView mAdView = null;
	private int mHeavyAdAttempts = 0;
	private int mAdNetwork;

	private static final int MOPUB_REGULAR_ATTEMPT_LIMITS = 4;
	private static final int MOPUB_HEAVY_ATTEMPT_LIMITS = 2;
	private static final int OVERALL_HEAVY_ATTEMPT_LIMITS = 4;

	MoPubView.OnAdLoadedListener mMoPubLoadedListener = new MoPubView.OnAdLoadedListener()
	{

		@Override
		public void OnAdLoaded(MoPubView view)
		{
			mMopubWorking = 1;
		}
		
	};
	
	MoPubView.OnAdFailedListener mMoPubFailedListener = new MoPubView.OnAdFailedListener()
	{

		@Override
		public void OnAdFailed(MoPubView view)
		{
			if (mMopubWorking <= 0)
			{
				mMopubWorking--;
				
				if (mMopubWorking <= -MOPUB_REGULAR_ATTEMPT_LIMITS)
				{
					mHeavyAdAttempts = MOPUB_HEAVY_ATTEMPT_LIMITS;
					
					AdsMonitor layout = (AdsMonitor)findViewById(R.id.adcontainer);
					
					if (mAdView != null)
					{
						mAdView.destroy();
						mAdView = null;
					}

					if (layout != null)
					{
						layout.removeAllViews();
					}
					
				}
				
				// keep trying
				mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_BACKGAMMON_KICK_OFF_ADS), 3000);
			}
		}
		
	};

	private static final int levelsInGame = 5;
		
	private static final int[] difficultyArray = {15, 20, 25, 28, 30};

    private static final int MAX_STACK_ENTRIES = 20;

    private static final String AIF_FOLDER = "AI Factory Stats";
    private static final String GAME_FILE_PAID = "Backgammon.stats";
    private static final String GAME_FILE_FREE = "BackgammonFree.stats";   
    
    private static final String BACKGAMMON_PREFS_NAME = "backgammon-prefs";
	
    private static final String SAVED_GAME_NAME = "backgammon-savegame.save";     
    private static final String SAVED_RECORDS_NAME = "backgammon-saverecords.save";
    
    private static final int SCREEN_SIZE_SMALL = 0;
    private static final int SCREEN_SIZE_MEDIUM = 1;
    private static final int SCREEN_SIZE_LARGE = 2;
    private static final int SCREEN_ASPECT_SHORT = 0;
    private static final int SCREEN_ASPECT_MEDIUM = 1;
    private static final int SCREEN_ASPECT_LONG = 2;

	private boolean mDoublingDice;

    /**
     * Dialog IDs.
     */
    private static final int BACKGAMMON_DIALOG_DOUBLE_RESPONSE = 0;
    private static final int BACKGAMMON_DIALOG_GAME_OVER = 2;
    private static final int BACKGAMMON_DIALOG_RECOMMEND_WARNING = 3;     
    private static final int BACKGAMMON_DIALOG_SPLAT_CONFIRM = 4;
    private static final int BACKGAMMON_DIALOG_AI_DOUBLE_RESPONSE = 5;
    private static final int BACKGAMMON_DIALOG_WHO_MOVES_FIRST  = 6;
    private static final int BACKGAMMON_DIALOG_UNDO_MESSAGE  = 7;
    private static final int BACKGAMMON_DIALOG_DICE  = 8;
    private static final int BACKGAMMON_DIALOG_RESIGN  = 9;
    private static final int BACKGAMMON_DIALOG_VERSION_POPUP  = 10;
    private static final int BACKGAMMON_DIALOG_FREE_WARNING  = 11;
    private static final int BACKGAMMON_DIALOG_CRAWFORD_POPUP  = 12;
    private static final int BACKGAMMON_DIALOG_RATING  = 13;
    private static final int BACKGAMMON_DIALOG_RESET_STATS  = 14;
    private static final int BACKGAMMON_DIALOG_CORRUPT_FILE = 15;
   

    /**
     * Game state constants.
     */
    private static final int BACKGAMMON_STATE_SPLASH = 0;
    private static final int BACKGAMMON_STATE_CROSSPROM = 1;
    private static final int BACKGAMMON_STATE_NEWGAME = 2;
    private static final int BACKGAMMON_STATE_NEWGAME_SETTINGS = 3;   
    private static final int BACKGAMMON_STATE_SETTINGS = 4;
    private static final int BACKGAMMON_STATE_HELP = 5;
    private static final int BACKGAMMON_STATE_HELP2 = 6;
    private static final int BACKGAMMON_STATE_GAMEPLAY = 7;
    private static final int BACKGAMMON_STATE_STATS = 8;
    private static final int BACKGAMMON_STATE_CHEATING = 9;
    
    /**
     * Crosspromo/interstitial constants.
     */
    public static final byte CROSSPROM_FREQUENCY = 5;
    
    public static final byte VERSION_NUMBER_FOR_SETTINGS_CHANGES = 1;
    public static final byte SAVE_VERSION_NUMBER_RECORDS = 2;
     
    private static final int SFX_SELECT = 0;
    private static final int SFX_MOVE = 1;
    private static final int SFX_ROLL = 2;


	private SoundManager mSoundManager;
	
	private static final int[] sfxResourceIDs = {R.raw.select, R.raw.move, R.raw.roll};

	
	// 1, 3, 5, 7, 11, 15
	private static final int[] playToArray = {1, 3, 5, 7, 11, 15};

	private static final int[] boardButtonResIDs = {R.drawable.src_wood, R.drawable.src_marble};
	private static final int[] boardButtons = {R.drawable.src_board1, R.drawable.src_board2};
	private static final int[] pieceButtons = {R.drawable.src_piece1, R.drawable.src_piece2};
	private static final int[] firstPlayerW = {R.drawable.src_white, R.drawable.src_white_02};
	private static final int[] firstPlayerB = {R.drawable.src_black, R.drawable.src_black_02};
	private static final int[] playerImageW = {R.drawable.piece_w, R.drawable.piece_w_02};
	private static final int[] playerImageB = {R.drawable.piece_b, R.drawable.piece_b_02};

	private Activity mActivityContext;

	private BackgammonGridView mBackgammonView;

	private int mMoveToAfterDismissLayout;
	
	private int mDialogTextChooser = 0;
	
	private boolean mFastAnimations = false;

	private boolean mShowLegalMoves = false;

    private boolean mScreenTransitions;
    
    private boolean mHideStatusBar = false;
    
    private int mBoardSelection = 0;
    private int mPieceSelection = 0;
    
	private int mDifficulty;
	private int mStatsDifficulty;
	// play to X points
	private int mPlayTo;
	private int mPlayAs = 0;
	
	private boolean mInvertPieces = false;
	
	private int mDoubleResponse;

	private boolean mCheatTestOn;

	private boolean mCrawfordMessageDone;

	private boolean mCrawfordRule;

	private boolean mLastIntroSoundChoice;
	
	private boolean mBackIsAllowed;

	private boolean mUndoHintShown;
        
    private int mSavedVersion;
    
    private int mVersionDialogDoneUpTo = 0;

    private boolean mIsBound = false;
    
    private HelperService mBoundService = null;
    
    private int mRatingMessageCounter = 0;
    private static final int[] ratingMessageThresholds = {2, 6, 15, 30};
    
	private int mRunCount = 0;
    
    private ServiceConnection mConnection = new ServiceConnection()
    {
    	
    	public void onServiceConnected(ComponentName className, IBinder service)
    	{
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            mBoundService = ((HelperService.LocalBinder)service).getService();
    	}
    	
    	public void onServiceDisconnected(ComponentName className)
    	{
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mBoundService = null;
    	}
    };

}
