package uk.co.zalnovik.backgammonfree;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.Display;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.mopub.mobileads.MoPubView;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import uk.co.zalnovik.fireballUI.ActionBarAPIWrapper;
import uk.co.zalnovik.fireballUI.AdsMonitor;
import uk.co.zalnovik.fireballUI.HelperAPIs;
import uk.co.zalnovik.onlinepromo.HelperService;

public class BackgammonFreeActivity extends Activity
{

	/**
	 * Single handler shared by the grid view, the animated AIF_LinearLayout, the AdsMonitor ad
	 * container and this class's own delayed messages. onDestroy clears its queue and sets it to
	 * null, so nothing queued can run against a destroyed activity.
	 */
	private ActivityHandler mActivityHandler = new ActivityHandler();

    /**
     * Activity-level message codes handled in ActivityHandler.handleMessage. That switch also has
     * case labels for BackgammonGridView, AIF_LinearLayout and AdsMonitor codes, so all of these
     * values must stay distinct or the switch will not compile.
     */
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

    /**
     * MoPub ad unit ids passed to setAdUnitId. The large id is used only when the layout carries
     * the xlarge tag and mScreenSize[1] is at least 728.
     */
    private static final String MOPUB_ID = " ";
    private static final String MOPUB_ID_LARGE = " ";
    // 1 once an ad has loaded; counts down below zero on each failure before that
    private int mMopubWorking = 0;
	/**
	 * MoPub banner found in the play layout. It is destroyed and set to null when ads fall back to
	 * AdMob or the play screen is left, so every use checks for null first.
	 */
	private MoPubView mAdView = null;
	/**
	 * Counts AdsMonitor kill messages. Reaching MOPUB_HEAVY_ATTEMPT_LIMITS (2) makes the kick-off
	 * message choose AdMob, and reaching OVERALL_HEAVY_ATTEMPT_LIMITS (4) stops further kick-off
	 * retries. The MoPub failure listener also jumps it straight to 2.
	 */
	private int mHeavyAdAttempts = 0;
	/**
	 * Ad network chosen by the helper service. It is loaded from preferences in onCreate,
	 * refreshed by GetAdNetwork while the service is bound, and written back in saveCurrentGame.
	 */
	private int mAdNetwork;

	/**
	 * Example: four MoPub failures before any success trip the regular limit. Two heavy kills
	 * force AdMob, and four kills end all retries.
	 */
	private static final int MOPUB_REGULAR_ATTEMPT_LIMITS = 4;
	private static final int MOPUB_HEAVY_ATTEMPT_LIMITS = 2;
	private static final int OVERALL_HEAVY_ATTEMPT_LIMITS = 4;

	/**
	 * Any successful MoPub load sets mMopubWorking to 1. After that the failure listener neither
	 * counts failures nor schedules retries, even if later loads fail.
	 */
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
			// Counts only while no ad has loaded yet. mMopubWorking goes 0, -1, -2 and so on. At
			// -4 it meets -MOPUB_REGULAR_ATTEMPT_LIMITS, and the MoPub view is destroyed and the
			// container emptied.
			if (mMopubWorking <= 0)
			{
				mMopubWorking--;
				
				if (mMopubWorking <= -MOPUB_REGULAR_ATTEMPT_LIMITS)
				{
					// Setting the counter to the heavy limit makes the next
					// MESSAGE_BACKGAMMON_KICK_OFF_ADS take the AdMob branch. mAdView was just set
					// to null, so the MoPub branch would have nothing to load anyway.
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

	/**
	 * Number of difficulty levels. It sizes mStatsPerLevel, the stats save and load loops, and the
	 * reset loop.
	 */
	private static final int levelsInGame = 5;
		
	/**
	 * AI strength for each difficulty index in mDifficulty. UpdateStatsAfterRound and
	 * getPlayerNameID map a strength back to an index by matching entries. Example: 28 gives index
	 * 3, and any strength not in entries 1 to 4 falls back to index 0.
	 */
	private static final int[] difficultyArray = {15, 20, 25, 28, 30};

    /**
     * Capacity of the screen back stack. pushViewStack drops entries once 20 are held, and
     * popViewStack returns -1 when it is empty.
     */
    private static final int MAX_STACK_ENTRIES = 20;

    /**
     * External-storage folder and file name for the backup copy of the records file.
     * saveCurrentGame and restoreGame both use the free file name.
     */
    private static final String AIF_FOLDER = "AI Factory Stats";
    private static final String GAME_FILE_PAID = "Backgammon.stats";
    private static final String GAME_FILE_FREE = "BackgammonFree.stats";   
    
    /**
     * Preferences file read in onCreate and written in full on every saveCurrentGame.
     */
    private static final String BACKGAMMON_PREFS_NAME = "backgammon-prefs";
	
    /**
     * Internal files. The save game is written by the grid view. The records file holds the
     * per-level statistics. Whether SAVED_GAME_NAME opens decides between resuming and starting a
     * new game.
     */
    private static final String SAVED_GAME_NAME = "backgammon-savegame.save";     
    private static final String SAVED_RECORDS_NAME = "backgammon-saverecords.save";
    
    /**
     * Buckets set in onCreate from the physical diagonal and the height-to-width ratio of the
     * screen.
     */
    private static final int SCREEN_SIZE_SMALL = 0;
    private static final int SCREEN_SIZE_MEDIUM = 1;
    private static final int SCREEN_SIZE_LARGE = 2;
    private static final int SCREEN_ASPECT_SHORT = 0;
    private static final int SCREEN_ASPECT_MEDIUM = 1;
    private static final int SCREEN_ASPECT_LONG = 2;

	/**
	 * Doubling-cube setting. Together with mPlayTo it decides whether the Crawford row is shown on
	 * the settings screen and whether the Crawford rule is passed to setUpNewMatch.
	 */
	private boolean mDoublingDice;

    /**
     * Dialog IDs.
     */
    private static final int BACKGAMMON_DIALOG_DOUBLE_RESPONSE = 0;
    /**
     * Dialog ids for showDialog. onCreateDialog builds each one, onPrepareDialog refreshes the
     * dice and score dialogs, and onResume removes all of them while on the splash screen.
     */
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
    /**
     * Same numbers as the APP_STATE_ constants further down, which are the ones the stage switches
     * use.
     */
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
    /**
     * Version byte written first to the records file. restoreGame reads anything older as the
     * three-level layout and skips reading anything newer.
     */
    public static final byte SAVE_VERSION_NUMBER_RECORDS = 2;
     
    /**
     * Indices into sfxResourceIDs. Because addSound loads the sounds in array order, the same
     * index picks the sound in SoundManager.playSound.
     */
    private static final int SFX_SELECT = 0;
    private static final int SFX_MOVE = 1;
    private static final int SFX_ROLL = 2;


	/**
	 * Created in onCreate before anything can play a sound. Click handlers, dialogs and the
	 * handler all call it without a null check.
	 */
	private SoundManager mSoundManager;
	
	/**
	 * Loaded in this order by onCreate, so SFX_SELECT, SFX_MOVE and SFX_ROLL line up with these
	 * resources.
	 */
	private static final int[] sfxResourceIDs = {R.raw.select, R.raw.move, R.raw.roll};

	
	// 1, 3, 5, 7, 11, 15
	private static final int[] playToArray = {1, 3, 5, 7, 11, 15};

	/**
	 * Resource tables indexed by mBoardSelection or mPieceSelection. Both selections wrap within
	 * 0..length-1 in the click handler, so with two entries each they are always 0 or 1.
	 */
	private static final int[] boardButtonResIDs = {R.drawable.src_wood, R.drawable.src_marble};
	private static final int[] boardButtons = {R.drawable.src_board1, R.drawable.src_board2};
	private static final int[] pieceButtons = {R.drawable.src_piece1, R.drawable.src_piece2};
	private static final int[] firstPlayerW = {R.drawable.src_white, R.drawable.src_white_02};
	private static final int[] firstPlayerB = {R.drawable.src_black, R.drawable.src_black_02};
	private static final int[] playerImageW = {R.drawable.piece_w, R.drawable.piece_w_02};
	private static final int[] playerImageB = {R.drawable.piece_b, R.drawable.piece_b_02};

	/**
	 * The activity itself, kept for ActionBarAPIWrapper calls and ad view construction from inside
	 * listeners.
	 */
	private Activity mActivityContext;

	/**
	 * The board view of the current layout. It is null on screens that have none, and cleanUpStage
	 * releases it and sets it to null on every stage change.
	 */
	private BackgammonGridView mBackgammonView;

	/**
	 * Target stage stored while AIF_LinearLayout plays its dismiss animation. The ANIMOVER_END
	 * message hands it to changeCurrentStage_Final.
	 */
	private int mMoveToAfterDismissLayout;
	
	private int mDialogTextChooser = 0;
	
	/**
	 * Display options read from preferences and passed to BackgammonGridView.initView when a board
	 * is built.
	 */
	private boolean mFastAnimations = false;

	private boolean mShowLegalMoves = false;

    private boolean mScreenTransitions;
    
    /**
     * Whether the window uses FLAG_FULLSCREEN. Without an action bar it also sets
     * FLAG_LAYOUT_NO_LIMITS.
     */
    private boolean mHideStatusBar = false;
    
    /**
     * Board and piece style indices chosen on the options screen and wrapped by the arrow buttons.
     */
    private int mBoardSelection = 0;
    private int mPieceSelection = 0;
    
	/**
	 * Difficulty index 0-4 into difficultyArray. onCreate remaps values saved before versioning.
	 */
	private int mDifficulty;
	/**
	 * Level shown on the statistics screen. It is reset to mDifficulty each time that screen
	 * opens.
	 */
	private int mStatsDifficulty;
	// play to X points
	private int mPlayTo;
	/**
	 * 0 plays white and 1 plays black. When pieces are inverted the value is flipped before the
	 * match is set up, and a two-player game passes 2 instead.
	 */
	private int mPlayAs = 0;
	
	private boolean mInvertPieces = false;
	
	/**
	 * AI answer to the user's double, set by the handler: 1 when the AI takes and 0 when it drops.
	 * The AI double-response dialog reads it for its text and to decide whether the round ended.
	 */
	private int mDoubleResponse;

	/**
	 * Manual dice mode. When set, the Roll button opens the dice chooser instead of rolling, and
	 * the flag is passed to initView.
	 */
	private boolean mCheatTestOn;

	/**
	 * Persisted, so the Crawford explanation pops up only the first time the rule is switched on.
	 */
	private boolean mCrawfordMessageDone;

	private boolean mCrawfordRule;

	/**
	 * Sound choice from the splash checkbox or the options screen. It is persisted and restored
	 * into the splash checkbox.
	 */
	private boolean mLastIntroSoundChoice;
	
	/**
	 * Cleared on each entry to play. The leave-game confirmation sets it so the following
	 * testLeaveGame no longer asks again.
	 */
	private boolean mBackIsAllowed;

	/**
	 * Persisted, so the undo hint appears on the first human piece move only.
	 */
	private boolean mUndoHintShown;
        
    /**
     * -1 marks preferences saved before versioning. onCreate uses that to remap difficulty and
     * then sets it to 1.
     */
    private int mSavedVersion;
    
    /**
     * Set to 1 on the splash screen and by the version dialog, and persisted.
     */
    private int mVersionDialogDoneUpTo = 0;

    /**
     * mIsBound is set as soon as bindService is called. mBoundService is set only while the
     * connection is live, so callers check it for null.
     */
    private boolean mIsBound = false;
    
    private HelperService mBoundService = null;
    
    /**
     * Counts match wins above the lowest level. Reaching exactly 2, 6, 15 or 30 queues the rating
     * request.
     */
    private int mRatingMessageCounter = 0;
    private static final int[] ratingMessageThresholds = {2, 6, 15, 30};
    
	/**
	 * Launch counter. It defaults to -2 and onCreate adds 1, so the first launch has -1 and the
	 * second has 0. The Play button goes to cross-promotion when mRunCount % 5 == 0, which happens
	 * on the second launch and every fifth launch after it.
	 */
	private int mRunCount = 0;
    
    /**
     * Connection for the local HelperService binding. It only swaps the mBoundService reference in
     * and out.
     */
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


	/**
	 * Set together by setActionBarCompatable. They decide between the action bar menu path with
	 * its blocker view and the legacy options menu.
	 */
	public boolean mActionBarCompatible = false;
	public boolean mActionBarActive = false;

	/**
	 * Stage shown before the current one. The cross-promo exit button and the play setup use it to
	 * tell where the user came from.
	 */
	private int mAppState_Previous = -1;
	/**
	 * Chosen by the buttons on the new-game screen. Two players disables the colour and difficulty
	 * choices and passes 2 as the play-as value.
	 */
	private int mHumanPlayers = 1;
		
	//track analytics for this app
	public EasyTracker tracker = null;

	/**
	 * One listener for every button on every screen, dispatched on view id. After the switch it
	 * plays the select sound for everything except Roll, which gets its own sound through
	 * MESSAGE_DICE_ROLLED.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			switch (v.getId()) 
			{
				// On the new-game screen this button opens cross-promotion, not a game.
				case R.id.HardButton:
					changeCurrentStage_Request(APP_STATE_CROSS_PROMO, false);
					break;
				case R.id.EasyButton:
					mHumanPlayers = 1;
					changeCurrentStage_Request(APP_STATE_NEW_GAME_EXTRA, false);
					break;
				case R.id.MediumButton:
					mHumanPlayers = 2;
					changeCurrentStage_Request(APP_STATE_NEW_GAME_EXTRA, false);
					break;
				case R.id.StatsButton:
					changeCurrentStage_Request(APP_STATE_STATISTICS, false);
					break;
				case R.id.HelpButton:
					changeCurrentStage_Request(APP_STATE_HELP, false);
					break;
				case R.id.OptionsButton:
					changeCurrentStage_Request(APP_STATE_OPTIONS, false);
					break;
				// Re-evaluates the turn. When a double still awaits the user's answer this shows
				// the double-response dialog again after it was closed with View.
				case R.id.MakeDoubleDecision:
					processNextGameStage();
					break;
				case R.id.ButtonUndo:
					// Undo is ignored while the board is locked for animation. Otherwise one move
					// is rewound and the next stage is recomputed.
					if (mBackgammonView.isBoardLocked() == false ) 
					{
						mBackgammonView.rewindSingleMove( false );
						processNextGameStage();
					}
					break;
				case R.id.ButtonRoll:
					if (mBackgammonView.isBoardLocked() == false ) 
					{
						// With manual dice the dialog supplies both values and calls
						// makeDiceRollMove itself. Otherwise both values are passed as 0.
						if (mCheatTestOn == true)
						{							
							showDialog(BACKGAMMON_DIALOG_DICE);//manual dice dialog
						}
						else
						{
							mBackgammonView.makeDiceRollMove(0, 0);
							
							//send event to Analytics
					        if (tracker != null)
					        {
								// Reads the move info just filled by the roll and logs the pair
								// only when it was the opening roll.
								if (mBackgammonView.m_animateMoveInfo[0] == BackgammonGridView.MOVE_FIRST_DICE)
								{
									int diceRoll_1 = mBackgammonView.m_animateMoveInfo[1];
									int diceRoll_2 = mBackgammonView.m_animateMoveInfo[2];
									tracker.trackEvent(""+mVersionName + " Event", "First DiceRoll", ""+diceRoll_1+"_"+diceRoll_2 , 0);
								}
					        }
						}
						
						// Roll, Double and Undo are hidden right away so they cannot be pressed
						// again while the roll or double plays out.
						findViewById(R.id.ButtonRoll).setVisibility(View.INVISIBLE);
						findViewById(R.id.ButtonDouble).setVisibility(View.INVISIBLE);
						findViewById(R.id.ButtonUndo).setVisibility(View.INVISIBLE);
					}
					break;
				case R.id.ButtonDouble:
					if (mBackgammonView.isBoardLocked() == false ) 
					{
						//request a move for the double 
						mBackgammonView.makeDoubleRequestMove( );
						findViewById(R.id.ButtonRoll).setVisibility(View.INVISIBLE);
						findViewById(R.id.ButtonDouble).setVisibility(View.INVISIBLE);
						findViewById(R.id.ButtonUndo).setVisibility(View.INVISIBLE);
						processNextGameStage();
					}
					break;
				// Older platforms open the legacy options menu. With an action bar the button
				// toggles it and shows or hides the blocker view that goes with it.
				case R.id.ButtonMenu:
					if (mActionBarCompatible == false)
					{
						openOptionsMenu();
					}
					else
					{
						if (mActionBarActive == true)
						{
							if (ActionBarAPIWrapper.isShowing( mActivityContext )) 
							{
								ActionBarAPIWrapper.hideActionBar( mActivityContext );
								if (findViewById(R.id.blocker) != null)
								{
									findViewById(R.id.blocker).setVisibility(View.GONE);
								}								
							} 
							else 
							{
								ActionBarAPIWrapper.invalidateOptionsMenu( mActivityContext );
								ActionBarAPIWrapper.showActionBar( mActivityContext, false );
								if (findViewById(R.id.blocker) != null)
								{
									findViewById(R.id.blocker).setVisibility(View.VISIBLE);
								}
							}
						}
					}
					break;
				// Stores the sound choice, then either shows cross-promotion on run-count
				// multiples of 5 or goes straight to a resumed or new game.
				case R.id.ButtonPlay:
				{
					mSoundManager.mSfxOn = ((CheckBox)findViewById(R.id.Intro_CheckBox)).isChecked();
					mLastIntroSoundChoice = mSoundManager.mSfxOn;
					
					//start new game or load game?
					if (mRunCount%CROSSPROM_FREQUENCY == 0 )
					{
						changeCurrentStage_Request(APP_STATE_CROSS_PROMO, false);
					}
					else
					{
						try {
							// Opening and closing the file only tests that it exists.
							// FileNotFoundException is an IOException, so a missing save leads to
							// the new-game screen.
							openFileInput(SAVED_GAME_NAME).close();
							changeCurrentStage_Request( APP_STATE_PLAY,  false ); //saved game exists			
						} catch (IOException e) {
							changeCurrentStage_Request( APP_STATE_NEW_GAME,  false ); //no saved game
						}
						
						//show banner
						if (HelperAPIs.getAndroidVersion() >= 8)
						{
							// Startup banner from the helper service on API 8 and later. With
							// screen transitions on it waits 2000 ms, otherwise 50 ms.
							mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_POPUP_STARTUP), mScreenTransitions ? 2000 : 50);
						}
					}
					break;
				}
				// Tapping the preview or the right arrow steps forward, wrapping from the last
				// style to 0. The left arrow wraps from 0 to the last style.
				case R.id.Piece:
				case R.id.PieceArrowRight:
					mPieceSelection +=1;
					if (mPieceSelection > pieceButtons.length-1)
					{
						mPieceSelection = 0;
					}					
					((ImageButton)findViewById(R.id.Piece)).setImageResource(pieceButtons[mPieceSelection]);
					break;
				case R.id.PieceArrowLeft: 
					mPieceSelection -=1;
					if (mPieceSelection <0)
					{
						mPieceSelection = pieceButtons.length-1;
					}					
					((ImageButton)findViewById(R.id.Piece)).setImageResource(pieceButtons[mPieceSelection]);
					break;
				case R.id.Board:
				case R.id.BoardArrowRight:
					mBoardSelection +=1;
					if (mBoardSelection > boardButtons.length-1)
					{
						mBoardSelection = 0;
					}					
					((ImageButton)findViewById(R.id.Board)).setImageResource(boardButtons[mBoardSelection]);
					break;
				case R.id.BoardArrowLeft:
					mBoardSelection -=1;
					if (mBoardSelection <0)
					{
						mBoardSelection = boardButtons.length-1;
					}					
					((ImageButton)findViewById(R.id.Board)).setImageResource(boardButtons[mBoardSelection]);
					break;
				case R.id.NewGameSettings_ExitButton:
					changeCurrentStage_Request( -1,  false );
					break;
				case R.id.NewGameSettings_ContinueButton:
					changeCurrentStage_Request( APP_STATE_PLAY,  false );
					break;					
				// Every choice button is dimmed to alpha 128 and the tapped one is set to 255. The
				// alpha is the only on-screen mark of which choice is selected.
				case R.id.PlayTo1:
				case R.id.PlayTo2:
				case R.id.PlayTo3:
				case R.id.PlayTo4:
				case R.id.PlayTo5:
				case R.id.PlayTo6:
					{
				    	((ImageButton)findViewById(R.id.PlayTo1)).setAlpha(128);
				    	((ImageButton)findViewById(R.id.PlayTo2)).setAlpha(128);
				    	((ImageButton)findViewById(R.id.PlayTo3)).setAlpha(128);
				    	((ImageButton)findViewById(R.id.PlayTo4)).setAlpha(128);
				    	((ImageButton)findViewById(R.id.PlayTo5)).setAlpha(128);
				    	((ImageButton)findViewById(R.id.PlayTo6)).setAlpha(128);
				    	((ImageButton)v).setAlpha(255);
				    	// mPlayTo is an index into playToArray {1, 3, 5, 7, 11, 15}. Example:
				    	// PlayTo3 gives index 2, a 5-point match. Index 0 is a single game, so the
				    	// Crawford controls appear only when doubling is on and the index is above
				    	// 0.
				    	if (v.getId() == R.id.PlayTo1) mPlayTo = 0;
				    	else if (v.getId() == R.id.PlayTo2) mPlayTo = 1;
				    	else if (v.getId() == R.id.PlayTo3) mPlayTo = 2;
				    	else if (v.getId() == R.id.PlayTo4) mPlayTo = 3;
				    	else if (v.getId() == R.id.PlayTo5) mPlayTo = 4;
				    	else  mPlayTo = 5;
				    	//update Crawford settings visibility
				    	((TextView)findViewById(R.id.TextView06)).setVisibility((mDoublingDice && (mPlayTo > 0)) ? View.VISIBLE : View.INVISIBLE);
				    	((View)findViewById(R.id.CrawfordOn).getParent()).setVisibility((mDoublingDice && (mPlayTo > 0)) ? View.VISIBLE : View.INVISIBLE);
				    	((View)findViewById(R.id.CrawfordOff).getParent()).setVisibility((mDoublingDice && (mPlayTo > 0)) ? View.VISIBLE : View.INVISIBLE);
					}
					break;
				case R.id.Difficulty1:
				case R.id.Difficulty2:
				case R.id.Difficulty3:
				case R.id.Difficulty4:				
				case R.id.Difficulty5:
					{
				    	((ImageButton)findViewById(R.id.Difficulty1)).setAlpha(128);
				    	((ImageButton)findViewById(R.id.Difficulty2)).setAlpha(128);
				    	((ImageButton)findViewById(R.id.Difficulty3)).setAlpha(128);
				    	((ImageButton)findViewById(R.id.Difficulty4)).setAlpha(128);
				    	((ImageButton)findViewById(R.id.Difficulty5)).setAlpha(128);
				    	((ImageButton)v).setAlpha(255);
				    	// Stores an index, not a strength. The strength comes from difficultyArray
				    	// when the match is set up.
				    	if (v.getId() == R.id.Difficulty1) mDifficulty = 0;
				    	else if (v.getId() == R.id.Difficulty2) mDifficulty = 1;
				    	else if (v.getId() == R.id.Difficulty3) mDifficulty = 2;
				    	else if (v.getId() == R.id.Difficulty4) mDifficulty = 3;
				    	else  mDifficulty = 4;
					}
					break;
				case R.id.PlayAsWhite:
				case R.id.PlayAsBlack:
					{
				    	((ImageButton)findViewById(R.id.PlayAsWhite)).setAlpha(128);
				    	((ImageButton)findViewById(R.id.PlayAsBlack)).setAlpha(128);
				    	((ImageButton)v).setAlpha(255);
				    	if (v.getId() == R.id.PlayAsWhite) mPlayAs = 0;
				    	else mPlayAs = 1;
					}
					break;
				case R.id.DoublingDiceOn:
				case R.id.DoublingDiceOff:
					{
				    	((ImageButton)findViewById(R.id.DoublingDiceOn)).setAlpha(128);
				    	((ImageButton)findViewById(R.id.DoublingDiceOff)).setAlpha(128);
				    	((ImageButton)v).setAlpha(255);
				    	// Changing the doubling option redraws the Crawford row, because it is
				    	// shown only when doubling is on and the match is longer than one point.
				    	if (v.getId() == R.id.DoublingDiceOn) mDoublingDice = true;
				    	else mDoublingDice = false;
				    	//update Crawford settings visibility
				    	((TextView)findViewById(R.id.TextView06)).setVisibility((mDoublingDice && (mPlayTo > 0)) ? View.VISIBLE : View.INVISIBLE);
				    	((View)findViewById(R.id.CrawfordOn).getParent()).setVisibility((mDoublingDice && (mPlayTo > 0)) ? View.VISIBLE : View.INVISIBLE);
				    	((View)findViewById(R.id.CrawfordOff).getParent()).setVisibility((mDoublingDice && (mPlayTo > 0)) ? View.VISIBLE : View.INVISIBLE);
					}
					break;
				case R.id.CrawfordOn:
				case R.id.CrawfordOff:
					{
				    	((ImageButton)findViewById(R.id.CrawfordOn)).setAlpha(128);
				    	((ImageButton)findViewById(R.id.CrawfordOff)).setAlpha(128);
				    	((ImageButton)v).setAlpha(255);
				    	// Turning Crawford on shows its explanation the first time only. The done
				    	// flag is persisted in preferences.
				    	if (v.getId() == R.id.CrawfordOn) 
				    	{
				    		mCrawfordRule = true;
					    	if (mCrawfordMessageDone == false)
					    	{
					    		showDialog(BACKGAMMON_DIALOG_CRAWFORD_POPUP);//CrawfordMessageDlg
					    		mCrawfordMessageDone = true;
					    	}
				    	}
				    	else mCrawfordRule = false;
					}
					break;
					
				//Help screen
				case R.id.Help_RulesButton:
					changeCurrentStage_Request(APP_STATE_HELP2, false);
					break;
				case R.id.Help_ExitButton:
					changeCurrentStage_Request(-1, false);
					break;		
				// Reset is confirmed by a dialog. Its Yes button replaces every level's stats and
				// saves the records.
				case R.id.Stats_ResetButton:
				    	showDialog(BACKGAMMON_DIALOG_RESET_STATS);
					break;
				case R.id.Stats_ExitButton:
					changeCurrentStage_Request(-1, false);
					break;
				case R.id.Stats1:
				case R.id.Stats2:
				case R.id.Stats3:
				case R.id.Stats4:
				case R.id.Stats5:
					{
				    	((ImageButton)findViewById(R.id.Stats1)).setAlpha(128);
				    	((ImageButton)findViewById(R.id.Stats2)).setAlpha(128);
				    	((ImageButton)findViewById(R.id.Stats3)).setAlpha(128);
				    	((ImageButton)findViewById(R.id.Stats4)).setAlpha(128);
				    	((ImageButton)findViewById(R.id.Stats5)).setAlpha(128);
				    	((ImageButton)v).setAlpha(255);
						// Switches the statistics table to another level and redraws it
						// immediately.
						if (v.getId() == R.id.Stats1) mStatsDifficulty = 0;
						else if (v.getId() == R.id.Stats2) mStatsDifficulty = 1;
						else if (v.getId() == R.id.Stats3) mStatsDifficulty = 2;
						else if (v.getId() == R.id.Stats4) mStatsDifficulty = 3;
						else mStatsDifficulty = 4;
						
						UpdateStatsScreen();
					}
					break;
					
				//Cross promotion
				case R.id.CrossProm_ExitButton:
					// Coming from the splash screen, Exit continues to a resumed or new game the
					// way Play would. Otherwise it goes back through the view stack.
					if (mAppState_Previous == APP_STATE_SPLASH) //was in main menu
					{
						try {
							openFileInput(SAVED_GAME_NAME).close();
							changeCurrentStage_Request( APP_STATE_PLAY,  false ); //saved game exists			
						} catch (IOException e) {
							changeCurrentStage_Request( APP_STATE_NEW_GAME,  false ); //no saved game
						}
					}
					else
					{
						changeCurrentStage_Request(-1, false);
					}
					break;
				case R.id.CrossProm_ViewAll:
				    {
				        Intent intent = new Intent(Intent.ACTION_VIEW);
				        String device = "market://search?q=pub:%22Sample Publisher%22";
				        if (tracker != null)
				        {
				        	tracker.trackEvent("Cross Prom", "View all", device, 0);
				        }
				        intent.setData(Uri.parse( device ));
				        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        try {
				                // The launch is wrapped because starting the activity can throw
				                // when nothing handles the intent. Failure is ignored.
				                startActivity(intent);
				        }
				        catch (Exception e) {
				        }
				    }
	            	break;
				case R.id.CrossPromImage01:
				case R.id.CrossPromImage02:
				case R.id.CrossPromImage03:
				case R.id.CrossPromImage04:
				case R.id.CrossPromImage05:
				case R.id.CrossPromImage06:
				case R.id.CrossPromImage07:
				case R.id.CrossPromImage08:
				case R.id.CrossPromImage09:
				case R.id.CrossPromImage10:
				case R.id.CrossPromImage11:
				case R.id.CrossPromImage12:
	            {
	            	//find which promoted app the clicked icon stands for
	            	int icon_index = 0;
					// The four _Random id arrays are shuffled together, and when the screen is
					// built the button at crossPromButtons_Random[i] gets crossProm_Images[i].
					// Finding the tapped id in that array therefore gives the app index. When no
					// entry from 1 to 11 matches, it is index 0.
					if (v.getId() == crossPromButtons_Random[1]) icon_index = 1;
					else 
						if (v.getId() == crossPromButtons_Random[2]) icon_index = 2;
						else 
							if (v.getId() == crossPromButtons_Random[3]) icon_index = 3;
							else 
								if (v.getId() == crossPromButtons_Random[4]) icon_index = 4;
								else 
									if (v.getId() == crossPromButtons_Random[5]) icon_index = 5;
									else 
										if (v.getId() == crossPromButtons_Random[6]) icon_index = 6;
										else 
											if (v.getId() == crossPromButtons_Random[7]) icon_index = 7;
											else 
												if (v.getId() == crossPromButtons_Random[8]) icon_index = 8;
												else 
													if (v.getId() == crossPromButtons_Random[9]) icon_index = 9;
													else 
														if (v.getId() == crossPromButtons_Random[10]) icon_index = 10;
														else 
															if (v.getId() == crossPromButtons_Random[11]) icon_index = 11;
															else icon_index = 0;
	            	

			        Intent intent = new Intent(Intent.ACTION_VIEW);
			        // Links to the free package unless the paid one was found installed when the
			        // screen was built. The paid flags are indexed by app, not by slot.
			        String device = "market://details?id=uk.co.zalnovik."+crossProm_Package[icon_index]+"free";
			        if (crossPromPaidInstalled[icon_index] == true) device = "market://details?id=uk.co.zalnovik."+crossProm_Package[icon_index];        		       

			        if (tracker != null)
			        {            	
			        	tracker.trackEvent("Cross Prom", "Icon click", device, 0);
			        }
			        
			        intent.setData(Uri.parse( device ));
			        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        try {
			                startActivity(intent);
			        }
			        catch (Exception e) {
			        }
	            }
	            	break;
					
				//Cheat screen
				case R.id.Cheating_ExitButton:
					changeCurrentStage_Request(-1, false);
					break;
				case R.id.ManualDice:
					// Only the flag changes here. The board receives it the next time the play
					// screen calls initView.
					if (((CheckBox)v).isChecked() == true)
					{
						mCheatTestOn = true;
					}
					else
					{
						mCheatTestOn = false;
					}
					break;
					
				//Settings stuff
				case R.id.Settings_CheatButton:
		            changeCurrentStage_Request(APP_STATE_CHEATING, false);
					break;
				case R.id.Settings_RecommendButton:
					{
				    	showDialog(BACKGAMMON_DIALOG_RECOMMEND_WARNING);//RecommendDialog
					}
					break;
				case R.id.Settings_ExitButton:
					changeCurrentStage_Request(-1, false);
					break;		
				case R.id.Settings_CheckBox05:
					// Settings toggles update fields immediately. They reach preferences on the
					// next saveCurrentGame.
					if (((CheckBox)v).isChecked() == true)
					{
						mShowLegalMoves = true;
					}
					else
					{
						mShowLegalMoves = false;
					}
					break;
				case R.id.Settings_CheckBox04:
					if (((CheckBox)v).isChecked() == true)
					{
						mFastAnimations = true;
					}
					else
					{
						mFastAnimations = false;
					}
					break;
				case R.id.Settings_CheckBox06:
					if (((CheckBox)v).isChecked() == true)
					{
						mInvertPieces = true;
					}
					else
					{
						mInvertPieces = false;
					}
					break;
				case R.id.Settings_CheckBox01:
					if (((CheckBox)v).isChecked() == true)
					{
						mSoundManager.mSfxOn = true;
					}
					else
					{
						mSoundManager.mSfxOn = false;
					}
					mLastIntroSoundChoice = mSoundManager.mSfxOn;
					break;

				case R.id.Settings_CheckBox02:
					if (((CheckBox)v).isChecked() == true)
					{
						mHideStatusBar = true;

						// Fullscreen is applied live. LAYOUT_NO_LIMITS is used only without an
						// action bar, matching the startup code in onCreate.
						getWindow().setFlags(
					            WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				                WindowManager.LayoutParams.FLAG_FULLSCREEN);
						if (mActionBarActive == false)
						{
							getWindow().setFlags(
						            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
					                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
						}
					}
					else
					{
						mHideStatusBar = false;
						getWindow().clearFlags(
					            WindowManager.LayoutParams.FLAG_FULLSCREEN);
						if (mActionBarActive == false)
						{
							getWindow().clearFlags(
					            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
						}
					}
					break;

				case R.id.Settings_CheckBox03:
					// Besides the flag, the animated layout of the current screen is told at once
					// whether to animate.
					if (((CheckBox)v).isChecked() == true)
					{
						mScreenTransitions = true;
					}
					else
					{
						mScreenTransitions = false;
					}
					//turn the screen transition animations on or off
					if (findViewById(R.id.AIF_LinearLayout) != null)
					{
						((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).setAnimationsActive( mScreenTransitions );
					}
					break;
			}
			
			//play small sound on buttons
			if (v.getId() != R.id.ButtonRoll)
			{
				// Roll is left out because its own sound plays when the dice animation reports
				// MESSAGE_DICE_ROLLED.
				mSoundManager.playSound(SFX_SELECT);
			}
		}
	};

    /**
     * Twelve promoted apps. This matches the length of every crossProm array and the loops in the
     * build and cleanup code.
     */
    private int mTotalCrossPromAds = 12;
    
    /**
     * Parallel per-app tables indexed by app number. They are never reordered.
     */
    private int[] crossProm_Images = {R.drawable.chess_256, R.drawable.checkers_256, R.drawable.backgammon_256, R.drawable.fourinaline_256, R.drawable.reversi_256, R.drawable.solitaire_256, R.drawable.moveit_256, R.drawable.stickyblocks_256, R.drawable.sudoku_256, R.drawable.spades_256, R.drawable.hearts_256, R.drawable.ginrummy_256};
    private String[] crossProm_Name   = {"Chess",            "Checkers",           "Backgammon",           "Four in a Line",           "Reversi",            "Solitaire",            "Move it!",            "Sticky Blocks",             "Sudoku",            "Spades",               "Hearts",                "Gin Rummy"};
    private String[] crossProm_Name_Small   = {"Chess",            "Checkers",           "Back\ngammon",           "Four in a Line",           "Reversi",            "Solitaire",            "Move it!",            "Sticky Blocks",             "Sudoku",            "Spades",               "Hearts",                "Gin Rummy"};
    private String[] crossProm_Package= {"chess",            "checkers",           "backgammon",           "fial",           	 "rr",            "solitaire",            "moveit",            "stickyblocks",             "sudoku",            "spades",               "hearts",                "ginrummy"};
    /**
     * Slot, button, caption and tick ids. Each time cross-promotion opens they are shuffled in
     * place, all four in step, and they keep that order between visits.
     */
    private int[] crossPromButtons_Random = {R.id.CrossPromImage01, R.id.CrossPromImage02, R.id.CrossPromImage03, R.id.CrossPromImage04, R.id.CrossPromImage05, R.id.CrossPromImage06, R.id.CrossPromImage07, R.id.CrossPromImage08, R.id.CrossPromImage09, R.id.CrossPromImage10, R.id.CrossPromImage11, R.id.CrossPromImage12}; 
    private int[] crossPromText_Random = {R.id.CrossPromText01,  R.id.CrossPromText02, R.id.CrossPromText03,  R.id.CrossPromText04,  R.id.CrossPromText05,  R.id.CrossPromText06,  R.id.CrossPromText07,  R.id.CrossPromText08,  R.id.CrossPromText09,  R.id.CrossPromText10,  R.id.CrossPromText11,  R.id.CrossPromText12 };
    private int[]   crossPromTick_Random = {R.id.CrossPromTick01,  R.id.CrossPromTick02, R.id.CrossPromTick03,  R.id.CrossPromTick04,  R.id.CrossPromTick05,  R.id.CrossPromTick06,  R.id.CrossPromTick07,  R.id.CrossPromTick08,  R.id.CrossPromTick09,  R.id.CrossPromTick10,  R.id.CrossPromTick11,  R.id.CrossPromTick12 };

    private int[] crossPromSlots_Random = {R.id.CrossPromImage01_holder, R.id.CrossPromImage02_holder, R.id.CrossPromImage03_holder, R.id.CrossPromImage04_holder, R.id.CrossPromImage05_holder, R.id.CrossPromImage06_holder, R.id.CrossPromImage07_holder, R.id.CrossPromImage08_holder, R.id.CrossPromImage09_holder, R.id.CrossPromImage10_holder, R.id.CrossPromImage11_holder, R.id.CrossPromImage12_holder};
    /**
     * Per-app flag refilled each time the cross-promotion screen is built. The icon click handler
     * uses it to pick the paid or free store link.
     */
    private boolean[] crossPromPaidInstalled = new boolean[mTotalCrossPromAds];
    
    //hide action bar when initial screens clicked on (if ActionBar exists)
    private View.OnTouchListener mActionBarClearOnTouchListener = new View.OnTouchListener() {
		// Returning false lets the touch continue to the view's own handling after the action bar
		// is hidden.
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
    /**
     * Set when a rating threshold is hit. It is consumed on the next match-over continue in the
     * score dialog, which then queues the rating dialog.
     */
    private boolean mRatingMessageTODO = false;
    private int mAdAttemptNumber = 0;

    /**
     * -1 until the first stage is shown. After that it holds one of the APP_STATE_ values.
     */
    private int mAppState = -1;
    /**
     * True from onPause to onResume. processNextGameStage uses it to hold AI moves in demo games.
     */
    private boolean mIsPaused   = false;
    
	
	
    /**
     * Decision point run after each animation, dialog answer or undo. It shows the score dialog at
     * game over, asks the AI to move on its turn, and otherwise offers the undo hint or the
     * double-response dialog for the human. During play it also refreshes the action bar menu,
     * because the menu's items depend on whose turn it is.
     */
    protected void processNextGameStage() 
	{
    	//sanity check
    	if (mBackgammonView != null)
    	{
    		// Menu content depends on turn state, so the action bar menu is rebuilt on every step
    		// of play.
    		if (mAppState == APP_STATE_PLAY && mActionBarActive)
    		{
    			ActionBarAPIWrapper.invalidateOptionsMenu(mActivityContext);
    		}
    		
    		if (mBackgammonView.isGameOver() == false)
    		{
	    		if (mBackgammonView.isAIMove() == true)
	    		{
	    			// In a demo game the AI does not move while the activity is paused. In a real
	    			// game the AI moves regardless of pause.
	    			if (!mBackgammonView.isDemo() || mIsPaused == false)
	    				mBackgammonView.makeAIMove(false);
	    		}
	    		else
	    		{
	    			// Clears any keyboard or D-pad selection left from the previous turn before
	    			// the human acts.
	    			mBackgammonView.resetDpadSelection();
	    			if (mBackgammonView.isHumanPieceMove() == true)
	    			{
	    				if (mUndoHintShown == false)
	    				{
	    					showDialog(BACKGAMMON_DIALOG_UNDO_MESSAGE); //undo hint
	    					mUndoHintShown = true;
	    				}
	    			}
	    			else if (mBackgammonView.isHumanDoubleResponse() == true)
	    			{
	    				// Refreshes the board before asking, so the offered double is on screen
	    				// behind the dialog.
	    				mBackgammonView.refreshBoardState(false);	    				
	    				showDialog(BACKGAMMON_DIALOG_DOUBLE_RESPONSE); //respond to the offered double
	    			}
	    		}
    		}
    		else
    		{
    			showDialog(BACKGAMMON_DIALOG_GAME_OVER); //game over
    		}
    	}
	}
    

	//update player achievements per difficulty
	protected void UpdateStatsAfterRound()
	{
		// Called when a round ends, either from MESSAGE_GAME_OVER or from a declined double. It
		// adds the round's wins, points, doubles and hits to the stats of the level matching the
		// AI strength. Two-player and demo games are skipped, and nothing is written to disk here.
		if (mBackgammonView != null)
		{
			if (mBackgammonView.isTwoPlayerGame() == true || mBackgammonView.isDemo() == true)
			{
				//no stats if 2-player or demo game
				return;
			}
			
			StatsForLevel statsToUpdate = null;
			int achievementIndex = 0;
			// Example: AI strength 25 matches difficultyArray[2], so index 2. Strength 15, or any
			// value not in entries 1 to 4, counts as level 0.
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
				// Only match wins above the lowest level count toward the rating request. Example:
				// with the counter at 5, a win makes it 6, which equals a threshold and sets
				// mRatingMessageTODO.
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
			// The grid view's per-player arrays are indexed by seat. If seat 1 is the AI the user
			// is seat 0. Otherwise the defaults put the AI in seat 0 and the user in seat 1.
			if (mBackgammonView.m_playerType[1] == BackgammonGridView.PLAYER_AI)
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

			// Analytics events are sent only when a match finishes, with one event per setting.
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
		// Fills the table for mStatsDifficulty, with the user in column 1 and the level's CPU name
		// in column 2.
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
	
	

	/**
	 * The platform calls this once per id and caches the dialog. The dice and score dialogs are
	 * kept with dismissDialog and refreshed in onPrepareDialog. Every other dialog is dropped with
	 * removeDialog when a button is pressed, so the next showDialog rebuilds it with current text.
	 */
	@Override
	protected Dialog onCreateDialog(int aID) {
	    Dialog dialog = null;
	    // Final copy of the id so the inner listeners can dismiss or remove this same dialog.
	    final int dialogID = aID;
	    if (aID == BACKGAMMON_DIALOG_DICE) // dice selection
	    {
	    	// Manual dice chooser. It cannot be cancelled, so a roll must be chosen before play
	    	// continues.
	    	dialog = new Dialog( this, R.style.WaxTheme );  
	    	dialog.setContentView(R.layout.dicedialog);
	    	dialog.setCancelable(false);
	    	final Dialog finalDialog = dialog;
	    	
	    	// check the starting dice value boxes
	    	CheckBox temp = (CheckBox)dialog.findViewById(R.id.Die1_3);
	    	// Starts with 3 and 4 checked, so Continue always has two different values even if
	    	// nothing is touched.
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
	    	
	    	// Reads the single checked box of each column. With none checked a die stays 0, but
	    	// dieListener always keeps one box checked.
	    	Button button = (Button)dialog.findViewById(R.id.ContinueButton);
	    	button.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) 
	        {
	        	mSoundManager.playSound(SFX_SELECT);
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
	        		
		        	// An opening double returns without dismissing, so the user must pick again.
		        	// Any other pair is played and the dialog closes.
		        	mBackgammonView.makeDiceRollMove(die1, die2);
	        	}
	        	
	        	// Dismissed, not removed, so onPrepareDialog can retitle the same instance for the
	        	// next roll.
	        	dismissDialog(dialogID);
	        }
	    	});
	    	
	    	// each die column acts as a radio group
	    	final View.OnClickListener dieListener = new View.OnClickListener() { 
	    	        // Unchecks all six boxes of the tapped column, then checks the tapped one, so
	    	        // each column acts as a radio group.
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
	    else if (aID == BACKGAMMON_DIALOG_GAME_OVER) // end of game / match
	    {
	    	// Score dialog, used both for game or match over and for the View score menu item. Its
	    	// contents are filled in onPrepareDialog.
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
	        	mSoundManager.playSound(SFX_SELECT);
	        	// Dismissed before acting, because the actions below can change screen or show
	        	// another dialog.
	        	dismissDialog(dialogID);
	        	
	        	if( null != mBackgammonView )
	        	{
	        		if( mBackgammonView.isMatchOver() )
	        		{
	        			// The extra pop discards the top of the stack so the -1 pop lands one
	        			// level deeper. Example: stack [-1, 0, 2, 3] loses 3, then the pop gives
	        			// 2, the new-game screen. Leaving play with -1 also saves records and
	        			// deletes the save game.
	        			popViewStack();
	        			changeCurrentStage_Request( -1, false );
	        			// review and rating
	        			if( mRatingMessageTODO )
	        			{
	        				mRatingMessageTODO = false;
	        				// The rating request waits one second, until the screen change has
	        				// run.
	        				mActivityHandler.sendMessageDelayed( mActivityHandler.obtainMessage(MESSAGE_RATING_MESSAGE), 1000 );
	        			}
	        			else
	        			{
		        			if( ( HelperAPIs.getAndroidVersion() >= 8 ) && ( null != mBoundService ) )
		        			{
		        				// When no rating is due, asks the helper service for an
		        				// end-of-game banner on API 8 and later.
		        				mBoundService.GetBanner(HelperService.STORE_GOOGLEPLAY, HelperService.MOMENT_ENDOFGAME);
		        			}
	        			}
	        		}
	        		else
	        		{
	        			// shift to next in the series
	        			if( mBackgammonView.isGameOver() )
	        			{
		        			// Match not over but this game is: set up the next game in the series
		        			// and continue play.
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
		    // First switch picks the layout and cancel behaviour by group. The second switch below
		    // sets each dialog's text and button listeners.
		    switch(aID) { 
		    case BACKGAMMON_DIALOG_DOUBLE_RESPONSE: // double offered to the user
		    	dialog = new Dialog( this, R.style.WaxTheme );  
		    	dialog.setContentView(R.layout.yesnodialog_double);
		    	dialog.setCancelable(false);
		    	// use the custom font on the dialog
		    	((TextView)dialog.findViewById(R.id.Text)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	((Button)dialog.findViewById(R.id.YesButton)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	((Button)dialog.findViewById(R.id.NoButton)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	((Button)dialog.findViewById(R.id.ViewButton)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	break;
		    case BACKGAMMON_DIALOG_RECOMMEND_WARNING:
		    case BACKGAMMON_DIALOG_AI_DOUBLE_RESPONSE:
		    case BACKGAMMON_DIALOG_WHO_MOVES_FIRST:
		    case BACKGAMMON_DIALOG_VERSION_POPUP:
		    case BACKGAMMON_DIALOG_CORRUPT_FILE:
		    	dialog = new Dialog( this, R.style.WaxTheme );  
		    	dialog.setContentView(R.layout.promptdialog);
		    	dialog.setCancelable(false);
		    	// use the custom font on the dialog
		    	((TextView)dialog.findViewById(R.id.Text)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	((Button)dialog.findViewById(R.id.ContinueButton)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	break;
		    case BACKGAMMON_DIALOG_SPLAT_CONFIRM:
		    	dialog = new Dialog( this, R.style.WaxTheme );  
		    	dialog.setContentView(R.layout.yesnodialog);
		    	dialog.setCancelable(false);
		    	// use the custom font on the dialog
		    	((TextView)dialog.findViewById(R.id.Text)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	((Button)dialog.findViewById(R.id.YesButton)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	((Button)dialog.findViewById(R.id.NoButton)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	break;
		    case BACKGAMMON_DIALOG_UNDO_MESSAGE:
		    case BACKGAMMON_DIALOG_FREE_WARNING:
		    case BACKGAMMON_DIALOG_CRAWFORD_POPUP:
		    	dialog = new Dialog( this, R.style.WaxTheme );  
		    	dialog.setContentView(R.layout.promptdialog);
		    	// Purely informational prompts can be dismissed with Back. Those that drive play
		    	// cannot.
		    	dialog.setCancelable(true);
		    	((TextView)dialog.findViewById(R.id.Text)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	((Button)dialog.findViewById(R.id.ContinueButton)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	break;
		    case BACKGAMMON_DIALOG_RESIGN:
		    case BACKGAMMON_DIALOG_RESET_STATS:
		    	dialog = new Dialog( this, R.style.WaxTheme );  
		    	dialog.setContentView(R.layout.yesnodialog);
		    	dialog.setCancelable(true);
		    	((TextView)dialog.findViewById(R.id.Text)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	((Button)dialog.findViewById(R.id.YesButton)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	((Button)dialog.findViewById(R.id.NoButton)).setTypeface(mBackgammonFont, Typeface.BOLD);
		    	break;
		    case BACKGAMMON_DIALOG_RATING: // rating request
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
		    	// Returns true for the first search key press, so it is consumed and does nothing.
		    	dialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
		    	{ 
		    		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
		    		{
		    			// swallow the search key so it does not dismiss the dialog
		    			return (keyCode == KeyEvent.KEYCODE_SEARCH)&&(event.getRepeatCount() == 0);
		    		} 
		    	}); 
		    }

	        // Sets the text and listeners. Each button path ends with removeDialog so the next
	        // show rebuilds the dialog.
	        switch(aID) { 
	        case BACKGAMMON_DIALOG_DOUBLE_RESPONSE:
	        	((TextView)dialog.findViewById(R.id.Text)).setText(R.string.double_reply_needed);
	        	((Button)dialog.findViewById(R.id.YesButton)).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) 
	            {
		        	mSoundManager.playSound(SFX_SELECT);
	            	if( null != mBackgammonView )
	            	{
	                	// Hides the in-board double answer panel before sending the answer to the
	                	// grid view.
	                	findViewById(R.id.DoubleAnswer).setVisibility(View.INVISIBLE);
	                	mBackgammonView.makeDoubleResponseMove(true);
	            	}
        			removeDialog(dialogID);
	            } 
		    	});
	        	((Button)dialog.findViewById(R.id.NoButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(SFX_SELECT);
		        	if( null != mBackgammonView )
		        	{
		            	findViewById(R.id.DoubleAnswer).setVisibility(View.INVISIBLE);
		            	// Declining a double ends the round, so stats are updated and
		            	// processNextGameStage reaches game over.
		            	mBackgammonView.makeDoubleResponseMove(false);
		        	
	            		mBackgammonView.refreshBoardState(false);
	            		UpdateStatsAfterRound();
	            		processNextGameStage();
		        	}
        			removeDialog(dialogID);

		        } 
			    });
	        	((Button)dialog.findViewById(R.id.ViewButton)).setOnClickListener(new View.OnClickListener() {
		        // View closes the dialog so the user can look at the board. MakeDoubleDecision
		        // gets focus, and pressing it calls processNextGameStage, which shows this dialog
		        // again.
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(SFX_SELECT);
        			removeDialog(dialogID);
        			findViewById(R.id.MakeDoubleDecision).requestFocus(); 
		        } 
			    });
	            break;
	        case BACKGAMMON_DIALOG_RECOMMEND_WARNING:
	        	((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.recommend_warning));
	        	((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(SFX_SELECT);
		        	// Hands a subject and body from resources to whichever app the system chooser
		        	// offers for plain text.
		        	Intent i = new Intent(Intent.ACTION_SEND);
		        	i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject));
		        	i.putExtra(Intent.EXTRA_TEXT   , getString(R.string.mail_body));
		        	i.setType("text/plain");
		        	startActivity(Intent.createChooser(i,getString(R.string.mail_prompt)));
		        	
        			removeDialog(dialogID);
		        } 
			    });
	        	break;
	        case BACKGAMMON_DIALOG_SPLAT_CONFIRM:
	        	((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.splat_confirm));
	        	((Button)dialog.findViewById(R.id.YesButton)).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) 
	            {
		        	mSoundManager.playSound(SFX_SELECT);
	            	// Confirms leaving. The flag lets testLeaveGame pass, the extra pop skips one
	            	// stack level as in the match-over path, and the -1 request from play saves
	            	// records and deletes the saved game, so the game is abandoned.
	            	mBackIsAllowed = true;
		        	popViewStack();
		        	changeCurrentStage_Request( -1, false );
        			removeDialog(dialogID);
	            } 
		    	});
            	((Button)dialog.findViewById(R.id.NoButton)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) 
                {
		        	mSoundManager.playSound(SFX_SELECT);
                	if( null != mBackgammonView )
                	{
	            		// Staying in the game refreshes the board and resumes the current step.
	            		mBackgammonView.refreshBoardState(false);
	            		processNextGameStage();
                	}
        			removeDialog(dialogID);
                } 
    		    });
	            break;
	        case BACKGAMMON_DIALOG_AI_DOUBLE_RESPONSE:
	        	// mDoubleResponse comes from MESSAGE_AI_TAKES (1) or MESSAGE_AI_DROPS (0).
	        	if( mDoubleResponse > 0 )
	        		((TextView)dialog.findViewById(R.id.Text)).setText(R.string.double_reply_yes);
	        	else
	        		((TextView)dialog.findViewById(R.id.Text)).setText(R.string.double_reply_no);
	        	((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(SFX_SELECT);
		        	if( null != mBackgammonView )
		        	{
	            		mBackgammonView.refreshBoardState(false);
		            	// The AI drop ends the round, so its stats are counted before play
		            	// continues to game over.
		            	if( mDoubleResponse <= 0 )
		            		UpdateStatsAfterRound(); // a declined double ends the round
	            		processNextGameStage();
		        	}
        			removeDialog(dialogID);
		        } 
			    });
	            break;
	        case BACKGAMMON_DIALOG_WHO_MOVES_FIRST:
	        {
	        	// Names whoever won the opening roll, using generic names because aCourse is true.
	        	int currentPlayer = 0;
	        	if( null != mBackgammonView )
	        		currentPlayer = mBackgammonView.eng_getCurrentPlayer();
	        	((TextView)dialog.findViewById(R.id.Text)).setText( getString(getPlayerNameID(currentPlayer, true)) + " " + getString(R.string.roll_win) );
	        	((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(SFX_SELECT);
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
	        case BACKGAMMON_DIALOG_UNDO_MESSAGE:
	        	((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.undo_hint));
	        	((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(SFX_SELECT);
        			removeDialog(dialogID);
		        } 
			    });
	        	break;
	        case BACKGAMMON_DIALOG_RESIGN:
	        {
	        	// A resign cost of 2 or 3 is labelled gammon or backgammon. Any other value is
	        	// labelled single.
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
		        	mSoundManager.playSound(SFX_SELECT);
		        	if( null != mBackgammonView )
		        		mBackgammonView.makeResignMove();
        			removeDialog(dialogID);
		        } 
			    });
	        	((Button)dialog.findViewById(R.id.NoButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(SFX_SELECT);
        			removeDialog(dialogID);
		        } 
			    });
	            break;
	        }
	        case BACKGAMMON_DIALOG_VERSION_POPUP:
	        	((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.version_prompt));
	        	((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(SFX_SELECT);
		        	// Marks the version prompt as seen, and the value is persisted with the other
		        	// settings.
		        	mVersionDialogDoneUpTo = 1;
        			removeDialog(dialogID);
		        } 
			    });
	        	break;
	        case BACKGAMMON_DIALOG_FREE_WARNING:
	        	((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.free_warning));
	        	((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(SFX_SELECT);
        			removeDialog(dialogID);
		        } 
			    });
	        	break;
	        case BACKGAMMON_DIALOG_CRAWFORD_POPUP:
	        	((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.crawford_message));
	        	((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(SFX_SELECT);
        			removeDialog(dialogID);
		        } 
			    });
	        	break;
	        case BACKGAMMON_DIALOG_RATING:
	        	((Button)dialog.findViewById(R.id.YesButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(SFX_SELECT);
		        	Intent i = new Intent(Intent.ACTION_VIEW);
		        	String url = "market://details?id=com.example.backgammon";
		        	i.setData(Uri.parse(url));
        			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	// Opening the store may throw when nothing handles the link, which is ignored.
		        	// In every case the counter is then set to 100000, above every threshold, so
		        	// the rating dialog is not offered again.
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
		        	mSoundManager.playSound(SFX_SELECT);
	        		removeDialog(dialogID);
		        } 
			    });
	        	break;
	        case BACKGAMMON_DIALOG_RESET_STATS:
	        	((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.reset_question));
	        	((Button)dialog.findViewById(R.id.YesButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(SFX_SELECT);
		        	// reset them all...
		        	for( int i = 0; i < levelsInGame; i++ )
		        		mStatsPerLevel[i] = new StatsForLevel();

		        	// With true only preferences and records are written. Leaving the statistics
		        	// screen through the stack follows.
		        	saveCurrentGame(true); // save the records only
		        	changeCurrentStage_Request( -1, false );
        			removeDialog(dialogID);
		        } 
			    });
	        	((Button)dialog.findViewById(R.id.NoButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v)
		        {
		        	mSoundManager.playSound(SFX_SELECT);
        			removeDialog(dialogID);
		        } 
			    });
	        	break;
	        case BACKGAMMON_DIALOG_CORRUPT_FILE:
	        	((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.corrupt_file));
	        	((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) 
		        {
		        	mSoundManager.playSound(SFX_SELECT);
        			removeDialog(dialogID);
		        } 
			    });
	            break;
	        default:
	        	break;
	        }
	    } 
	    // Unknown ids return null.
	    return dialog; 
	}


/**
 * Gives the string id of a seat's name. Two humans are Player 1 and Player 2. With aCourse the
 * computer gets the plain cpu name. Otherwise it gets the level name when the layout has
 * Player1Image, or a short name when it does not.
 */
private int getPlayerNameID(int aPlayer, boolean aCourse)
{
	int result;
	
	if (mBackgammonView != null)
	{
		// Both seats human means a local two-player game, so no computer name is needed.
		if (mBackgammonView.m_playerType[0] == BackgammonGridView.PLAYER_HUMAN && mBackgammonView.m_playerType[1] == BackgammonGridView.PLAYER_HUMAN)
		{
			// 2 local humans
			result = (aPlayer == 0) ? (R.string.player1):(R.string.player2);
		}
		else
		{
			int computer = R.string.cpu;
			
			if (!aCourse)
			{
				if (findViewById(R.id.Player1Image) != null)
				{
					computer = R.string.cpu_1;
					// Same strength-to-index match as the stats code. Example: strength 30 gives
					// cpu_5.
					if (mBackgammonView.m_AIStrength == difficultyArray[1]) computer = R.string.cpu_2;
					else if (mBackgammonView.m_AIStrength == difficultyArray[2]) computer = R.string.cpu_3;
					else if (mBackgammonView.m_AIStrength == difficultyArray[3]) computer = R.string.cpu_4;
					else if (mBackgammonView.m_AIStrength == difficultyArray[4]) computer = R.string.cpu_5;
				}
				else
				{
					computer = R.string.cpu_short;
				}
			}

			int p0 = (mBackgammonView.m_playerType[0] == BackgammonGridView.PLAYER_HUMAN) ? (R.string.player):computer;
			int p1 = (mBackgammonView.m_playerType[1] == BackgammonGridView.PLAYER_HUMAN) ? (R.string.player):computer;
			
			result = (aPlayer == 0) ? (p0):(p1);
		}
	}
	else
	{
		// With no board view, for example off the play screen, the generic player name is used.
		result = R.string.player;
	}
	
	return result;
}

/**
 * Runs before every showDialog. The dice and score dialogs are reused after dismissDialog, so
 * their text is refreshed here from the current game.
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog) 
{
	switch (id)
	{
		case BACKGAMMON_DIALOG_GAME_OVER: // stats dialog
			if (mBackgammonView != null)
			{
				// The title says match over, game over or in progress, depending on the board
				// state.
				if (mBackgammonView.isMatchOver())
				{
					((TextView)dialog.findViewById(R.id.Title)).setText(R.string.stat_title_1);
				}
				else
				{
					if (mBackgammonView.isGameOver())
					{
						((TextView)dialog.findViewById(R.id.Title)).setText(R.string.stat_title_2);
					}
					else
					{
						((TextView)dialog.findViewById(R.id.Title)).setText(R.string.stat_title_3);
					}
				}
				// The play-to line is shown only in multi-point matches that are still running.
				// Otherwise it is set to a single space.
				if (mBackgammonView.m_targetScore > 1 && !mBackgammonView.isMatchOver())
				{
					((TextView)dialog.findViewById(R.id.PlayTo)).setText(getString(R.string.stat_play_to_1) + " " + String.valueOf(mBackgammonView.m_targetScore) + " " + getString(R.string.stat_play_to_2));
				}
				else
				{
					((TextView)dialog.findViewById(R.id.PlayTo)).setText(" ");
				}
				((TextView)dialog.findViewById(R.id.Player1)).setText(getPlayerNameID(0, false));
				((TextView)dialog.findViewById(R.id.Player2)).setText(getPlayerNameID(1, false));
				// The dice totals are recomputed before the labels read them.
				mBackgammonView.assessTotalDice();
				((TextView)dialog.findViewById(R.id.TotalScore1)).setText(String.valueOf(mBackgammonView.m_scoreTotal[0]));
				((TextView)dialog.findViewById(R.id.TotalScore2)).setText(String.valueOf(mBackgammonView.m_scoreTotal[1]));
				((TextView)dialog.findViewById(R.id.GameScore1)).setText(String.valueOf(mBackgammonView.m_scoreGame[0]));
				((TextView)dialog.findViewById(R.id.GameScore2)).setText(String.valueOf(mBackgammonView.m_scoreGame[1]));
				((TextView)dialog.findViewById(R.id.DiceTotal1)).setText(String.valueOf(mBackgammonView.m_totalDiceGame[0]));
				((TextView)dialog.findViewById(R.id.DiceTotal2)).setText(String.valueOf(mBackgammonView.m_totalDiceGame[1]));
				((TextView)dialog.findViewById(R.id.DoubleTotal1)).setText(String.valueOf(mBackgammonView.m_totalDoublesGame[0]));
				((TextView)dialog.findViewById(R.id.DoubleTotal2)).setText(String.valueOf(mBackgammonView.m_totalDoublesGame[1]));
			}
			break;
		
		case BACKGAMMON_DIALOG_DICE: // choose dice dialog
			if (mBackgammonView != null)
			{
				int currentPlayer = mBackgammonView.eng_getCurrentPlayer();
		
				// The opening roll gets its own title. Later rolls name the player whose dice are
				// being chosen.
				if (mBackgammonView.isFirstDiceRoll())
				{
					((TextView)dialog.findViewById(R.id.Title)).setText(getString(R.string.choose_starting_dice));
				}
				else
				{
					((TextView)dialog.findViewById(R.id.Title)).setText(getString(R.string.choose_dice_for) + getString(getPlayerNameID(currentPlayer, true)));
				}
			}
			break;
	}
}

@Override
public boolean onCreateOptionsMenu(Menu menu) 
{
		// Only the legacy menu is restyled. A factory on the activity's inflater intercepts the
		// platform's icon menu item views by class name.
		if (!mActionBarActive)
		{
			// Recolour the text of the legacy icon menu items
			getLayoutInflater().setFactory(new LayoutInflater.Factory() 
			{
				public View onCreateView(String name, Context context,	AttributeSet attrs) {
		
					if ( name.equalsIgnoreCase( "com.android.internal.view.menu.IconMenuItemView" ) ) {
						try {
					      LayoutInflater li = getLayoutInflater();
		                  final View view = li.createView(name, null, attrs);
		
		                  // The colour change is posted to the looper so it runs after this
		                  // inflation call has returned.
		                  new Handler().post(new Runnable() {
		                     public void run() {
								if (view instanceof TextView) 
								{
		                         ((TextView)view).setTextColor(Color.BLACK);
		                         ((TextView)view).setShadowLayer(1.5f, 1, 1, Color.WHITE);
		                       }
		
		                     }
		                  });
		                  return view;
						} 
						catch (InflateException e) {
		
						} catch (ClassNotFoundException e) {
		
						}
					}
					// Null leaves every other tag to the normal inflation path.
					return null;
				}
			});
		
		}
		
		return super.onCreateOptionsMenu(menu);
		
}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		boolean result = false;
		
		// The menu is cleared and rebuilt on each opening from mAppState, so items always match
		// the current screen and turn.
		menu.clear();
		
		int theStage = mAppState;
		
		if (mActionBarActive)
		{
			MenuInflater inflater = getMenuInflater();
				
			switch (mAppState)
			{
			case APP_STATE_PLAY:
				// With the action bar, menus exist only during play and only while the game can be
				// interrupted. Other stages return an empty menu.
				if (mBackgammonView.IsGameInterruptibleNow())
				{
					if (mBackgammonView.isGameOver() || !mBackgammonView.isHumanPieceMove())
					{
						// The noresign variants are used on the AI's turn or before any move is in
						// history. The subset variants are used when it is not a human piece move.
						if (mBackgammonView.isAIMove() || mBackgammonView.eng_getCurrentMoveInHistory() <= 0)
						{
							inflater.inflate(R.menu.menu_free_subset_noresign, menu);
						}
						else
						{
							inflater.inflate(R.menu.menu_free_subset, menu);
						}
					}
					else
					{
						if (mBackgammonView.isAIMove() || mBackgammonView.eng_getCurrentMoveInHistory() <= 0)
						{
							inflater.inflate(R.menu.menu_free_noresign, menu);
						}
						else
						{
							inflater.inflate(R.menu.menu_free, menu);
						}
					}
				}
				break;
			default: break;
			}
			result = true;
		}
		else
		{
			// Legacy menu: returning false here shows no menu during play while the game cannot be
			// interrupted.
			if (mAppState == APP_STATE_PLAY && mBackgammonView != null && !mBackgammonView.IsGameInterruptibleNow()) return false;
			// No menu while the layout is not fully shown
			if (findViewById(R.id.AIF_LinearLayout) != null && ((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).getLayoutState() != AIF_LinearLayout.STATE_ACTIVE) return true;
				
		    /* Add the items for the current stage */
		 switch(theStage)
		 {
			// Same turn rules as the action bar path. Resign needs a human turn with history, and
			// Hint is added only on a human piece move.
			case APP_STATE_PLAY:
				if (mBackgammonView.IsGameInterruptibleNow())
				{
					if (mBackgammonView.isGameOver() || !mBackgammonView.isHumanPieceMove())
					{

						menu.add(0, R.id.menuitem8, 0, getString(R.string.view_score)).setIcon(R.drawable.ic_menu_star);

						if (!mBackgammonView.isAIMove() && mBackgammonView.eng_getCurrentMoveInHistory() > 0)
						{
							menu.add(0, R.id.menuitem10, 0, getString(R.string.resign_round)).setIcon(R.drawable.ic_menu_stop);
						}
						menu.add(0, R.id.menuitem9, 0, getString(R.string.stats_button)).setIcon(R.drawable.ic_menu_sort_by_size);


						menu.add(0, R.id.menuitem4, 0, getString(R.string.settings)).setIcon(R.drawable.ic_menu_preferences);
						menu.add(0, R.id.menuitem3, 0, getString(R.string.how_to_play)).setIcon(R.drawable.ic_menu_info_details);
						menu.add(0, R.id.menuitem1, 0, getString(R.string.new_game)).setIcon(R.drawable.ic_menu_add);
						menu.add(0, R.id.menuitem5, 0, getString(R.string.save_and_quit)).setIcon(R.drawable.ic_menu_close_clear_cancel);



					}
					else
					{

						menu.add(0, R.id.menuitem8, 0, getString(R.string.view_score)).setIcon(R.drawable.ic_menu_star);

						if (!mBackgammonView.isAIMove() && mBackgammonView.eng_getCurrentMoveInHistory() > 0)
						{
							menu.add(0, R.id.menuitem10, 0, getString(R.string.resign_round)).setIcon(R.drawable.ic_menu_stop);
						}
						menu.add(0, R.id.menuitem9, 0, getString(R.string.stats_button)).setIcon(R.drawable.ic_menu_sort_by_size);

						menu.add(0, R.id.menuitem7, 0, getString(R.string.hint)).setIcon(R.drawable.ic_menu_help);
						menu.add(0, R.id.menuitem4, 0, getString(R.string.settings)).setIcon(R.drawable.ic_menu_preferences);
						menu.add(0, R.id.menuitem5, 0, getString(R.string.save_and_quit)).setIcon(R.drawable.ic_menu_close_clear_cancel);
						menu.add(0, R.id.menuitem3, 0, getString(R.string.how_to_play)).setIcon(R.drawable.ic_menu_info_details);
						menu.add(0, R.id.menuitem1, 0, getString(R.string.new_game)).setIcon(R.drawable.ic_menu_add);


					}

					menu.add(0, R.id.menuitem2, 0, getString(R.string.more_games)).setIcon(R.drawable.ic_menu_emoticons);

				}

				break;
			case APP_STATE_SPLASH:
				menu.add(0, R.id.menuitem5, 0, getString(R.string.save_and_quit)).setIcon(R.drawable.ic_menu_close_clear_cancel);
				break;
				
			case APP_STATE_HELP2:
				menu.add(0, R.id.menuitem5, 0, getString(R.string.save_and_quit)).setIcon(R.drawable.ic_menu_close_clear_cancel);
				break;
				
			case APP_STATE_NEW_GAME:
			// No break, on purpose: the new-game screens add Settings and then also get the Save
			// and quit item of the cases below.
			case APP_STATE_NEW_GAME_EXTRA:
				menu.add(0, R.id.menuitem4, 0, getString(R.string.settings)).setIcon(R.drawable.ic_menu_preferences);
			case APP_STATE_CROSS_PROMO:
			case APP_STATE_OPTIONS:
			case APP_STATE_HELP:
			case APP_STATE_CHEATING:
			case APP_STATE_STATISTICS:
			
				menu.add(0, R.id.menuitem5, 0, getString(R.string.save_and_quit)).setIcon(R.drawable.ic_menu_close_clear_cancel);
				break;

		 	
		 }
			result = true;
		}
		
		

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    /* Handle item selection */
		boolean result = false;

		// Handle the ActionBar dismissal here
		if (mActionBarActive && item.getItemId() != R.id.menuitem999) {
			// Any item other than menuitem999 hides the action bar and its blocker before the item
			// acts.
			ActionBarAPIWrapper.hideActionBar(mActivityContext);
			if (findViewById(R.id.blocker) != null) {
				findViewById(R.id.blocker).setVisibility(View.GONE);
			}

		}
		
		switch (item.getItemId())
	    {
	    case R.id.menuitem3:
	    	mSoundManager.playSound(SFX_SELECT);
	       	changeCurrentStage_Request(APP_STATE_HELP, false);
			result = true;
	        break;
	    case R.id.menuitem5:
	    	mSoundManager.playSound(SFX_SELECT);
			// Finishing the activity triggers onPause, which saves preferences, records and the
			// current game.
			finish();
			result = true;
	        break;

	    case R.id.menuitem4:
	    	mSoundManager.playSound(SFX_SELECT);
			changeCurrentStage_Request(APP_STATE_OPTIONS, false);
			result = true;
	        break;
	        
	    case R.id.menuitem8:
	    	mSoundManager.playSound(SFX_SELECT);
	    	showDialog(BACKGAMMON_DIALOG_GAME_OVER);
			result = true;
	        break;
	    case R.id.menuitem9:
	    	mSoundManager.playSound(SFX_SELECT);
			changeCurrentStage_Request(APP_STATE_STATISTICS, false);
			result = true;
	        break;
	        
	    case R.id.menuitem2:
	    	mSoundManager.playSound(SFX_SELECT);
			changeCurrentStage_Request(APP_STATE_CROSS_PROMO, false);
			result = true;
	        break;

	    case R.id.menuitem10:
	    	mSoundManager.playSound(SFX_SELECT);
	    	showDialog(BACKGAMMON_DIALOG_RESIGN);
			result = true;
	        break;
	        
	    case R.id.menuitem1:
	    	mSoundManager.playSound(SFX_SELECT);
			// testLeaveGame may show the leave confirmation and return false. On true the extra
			// pop plus the -1 request lands one stack level deeper, as in the match-over path.
			if (testLeaveGame(-1) == true)
				{
				popViewStack();
				changeCurrentStage_Request(-1, false);
				}
			result = true;
			break;

	    case R.id.menuitem7:
	    	// A hint needs a human piece move that can be interrupted. makeAIMove(true) plays it,
	    	// and the handler resets afterwards when lastMoveWasAHint reports one.
	    	if (mBackgammonView.isHumanPieceMove() && !mBackgammonView.isAIMove() && !mBackgammonView.isGameOver() && mBackgammonView.IsGameInterruptibleNow())
	    	{
	        	mSoundManager.playSound(SFX_SELECT);
				mBackgammonView.makeAIMove(true);
			}
			result = true;
	        break;
	    default:
	    	break;
	    }
		        
		return result;
	}

	void doBindService() {
		// Establish a connection with the service.
		bindService(new Intent(this, 
				HelperService.class), mConnection, Context.BIND_AUTO_CREATE);
		// Marked bound as soon as the request is made, so doUnbindService will unbind even if
		// onServiceConnected has not run yet.
		mIsBound = true;
	}
	
	void doUnbindService()
	{
		if (mIsBound)
		{
			unbindService(mConnection);
			mIsBound = false;
			mBoundService = null;
		}
	}
	
	/**
	 * Asks the bound service for the network. Without the service it keeps the last value, which
	 * onCreate loads from preferences.
	 */
	int GetAdNetwork() 
	{
		if (mBoundService != null)
		{
			mAdNetwork = mBoundService.GetAdNetwork();
		}
		
		return mAdNetwork;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
		boolean result = false;
		
		// Stop any touch events falling through to the background when we're on the Menu screen
		switch (mAppState)
		{
		// On the splash screen, once its layout is fully shown, down and up events that no view
		// consumed are sent to the Play button, so tapping anywhere starts. The event is always
		// reported as consumed.
		case APP_STATE_SPLASH:
			if (findViewById(R.id.AIF_LinearLayout) == null || ((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).getLayoutState() == AIF_LinearLayout.STATE_ACTIVE)
			{
				result = super.dispatchTouchEvent(ev);
				if (!result && findViewById(R.id.ButtonPlay) != null && (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_UP))
				{
					findViewById(R.id.ButtonPlay).dispatchTouchEvent(ev);
				}
				result = true;
			}
			else
			{
				result = super.dispatchTouchEvent(ev);
			}
			break;
		default:
			result = super.dispatchTouchEvent(ev);
			break;
		}
		
		return result;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		boolean result = false;
		
		if (mAppState == APP_STATE_PLAY)
		{
			// Digit keys during play first move focus to the board so the board receives them.
			// Both the key code and the unicode character are checked.
			if (event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9)
			{
				mBackgammonView.requestFocus();
			}

			if (event.getUnicodeChar() >= '0' && event.getUnicodeChar() <= '9')
			{
				mBackgammonView.requestFocus();
			}
			
		}
		
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			result = true;
			// Back acts on every non-up event and is always consumed. It first closes an open
			// action bar and is ignored while the layout animates.
			if (event.getAction() != KeyEvent.ACTION_UP)
			{
				if (mActionBarActive && ActionBarAPIWrapper.isShowing(mActivityContext))
				{
					ActionBarAPIWrapper.hideActionBar(mActivityContext);
					if (findViewById(R.id.blocker) != null) {
						findViewById(R.id.blocker).setVisibility(View.GONE);
					}
					return true;
				}
				
				if (findViewById(R.id.AIF_LinearLayout) != null && ((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).getLayoutState() != AIF_LinearLayout.STATE_ACTIVE) return true;
	
				// Goes back only when testLeaveGame allows it. A game in progress normally shows
				// the leave confirmation instead, and this path skips the transition animation.
				if (testLeaveGame(-1) == true)
				{
					changeCurrentStage_Request(-1, true);
				}

			}
		}
		else
		if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)
		{
			// Volume keys are always consumed. Only non-up events change the music stream volume,
			// which the sound effects also use.
			result = true;
			if (event.getAction() != KeyEvent.ACTION_UP)
			{
				if (mSoundManager != null)
				{
					mSoundManager.increaseVolume();
				}
			}
		}
		else
		if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			result = true;
			if (event.getAction() != KeyEvent.ACTION_UP)
			{
				if (mSoundManager != null)
				{
					mSoundManager.decreaseVolume();
				}
			}
		}
		else
		{
			result = super.dispatchKeyEvent(event);
		}
		
		return result;
	}

	/**
	 * @brief Tests to see if it's ok to leave the current game 
	 * @param aMovingTo What stage we're moving to, or -1
	 * @return True if leaving now is ok 
	*/
	public boolean testLeaveGame(int aMovingTo)
	{
		// Returns true for every stage except an unfinished match in play. There it refuses while
		// the game cannot be interrupted, stops dragging and animation, and for a back move (-1)
		// shows the confirmation and returns false unless it was already confirmed.
		boolean result = true;
		
		if (mAppState == APP_STATE_PLAY && !mBackgammonView.isMatchOver())
		{

			if (!mBackgammonView.IsGameInterruptibleNow()) result = false;
			else
			{
				mBackgammonView.clearAllDraggingAndAnimation();
				
				if (aMovingTo == -1)
				{
					// Ask the user first
					if (!mBackIsAllowed && !mBackgammonView.isMatchOver())
					{
						showDialog(BACKGAMMON_DIALOG_SPLAT_CONFIRM);
						result = false;
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * @brief Handler for when a new stage is called to start with UI animation (if allowed) 
	 * @param aNewStage The stage to start 
	 * @param aSkipAnim Skips the UI animation, forcing instant change anyway
	*/
	public void changeCurrentStage_Request(int aNewStage, boolean aSkipAnim)
	{
		// Closes menus and the action bar and releases the grid view's handler work before any
		// saving or screen change.
		closeOptionsMenu();

		if (mActionBarActive) {
			ActionBarAPIWrapper.hideActionBar(mActivityContext);
			if (findViewById(R.id.blocker) != null) {
				findViewById(R.id.blocker).setVisibility(View.GONE);
			}
		}
		
		
		if (mBackgammonView != null) mBackgammonView.handlerCleanUp();

		// Leaving a game in progress: save it
		if (mAppState == APP_STATE_PLAY)
		{
			// Hides the ad container while play is left, so it does not show during the exit
			// animation.
			if (findViewById(R.id.adcontainer) != null)
			{
				((FrameLayout)findViewById(R.id.adcontainer)).setVisibility(View.INVISIBLE);
			}

			// Moving forward, for example to settings or help, saves the game when it can be
			// interrupted. If that save fails the save file is deleted and the change is
			// abandoned, so the screen does not change.
			if (aNewStage != -1)
			{
				// Don't allow pieces to be in mid air when leaving the app
				if (mBackgammonView.IsGameInterruptibleNow())
				{
					if (!saveCurrentGame(false))
					{
						// Clean it up!
						deleteFile (SAVED_GAME_NAME);
						return;
					}
				}
			}
			else
			{
				// Going back from play writes only preferences and records and deletes the saved
				// game, so the next Play starts a new game.
				saveCurrentGame(true);
				deleteFile (SAVED_GAME_NAME);
			}
			
		}

		// With transitions on, the target stage is stored and the layout is dismissed. The
		// handler's ANIMOVER_END case then completes the change. Without a layout or animations
		// the change happens now.
		if (aSkipAnim == false && mScreenTransitions)
		{
			if (findViewById(R.id.AIF_LinearLayout) != null) 
			{
				mMoveToAfterDismissLayout = aNewStage;
				((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).dismissLayout();
			}
			else changeCurrentStage_Final(aNewStage);
		}
		else changeCurrentStage_Final(aNewStage);
		
	}
	
    
	/**
	 * Unhooks the stage being left. The argument is the old stage, and -1 means nothing was shown
	 * yet. The grid view is always released, then that screen's listeners, focus and button
	 * bitmaps are cleared, and the animated layout loses the handler and stops animating.
	 */
	public void cleanUpStage(int aNewStage){
		int i = 0;
		if (aNewStage != -1){
			//Remove older views
			if (mBackgammonView != null){
				mBackgammonView.cleanUpGridBaseView();
				mBackgammonView = null;
			}
			switch (aNewStage){
    			case APP_STATE_SPLASH: //Main menu
        			findViewById(R.id.ButtonPlay).setOnClickListener(null);
        			findViewById(R.id.ButtonPlay).clearFocus();
        			break;
    			case APP_STATE_CROSS_PROMO: //Cross promotion ads
    				//Clear images, listeners and focus of the ad buttons and empty their slots
        			for (i = 0; i < mTotalCrossPromAds; i++){
        				if (findViewById(crossPromButtons_Random[i]) != null){
        					ImageButton btnTemp = ((ImageButton)findViewById(crossPromButtons_Random[i]));
        					// Dropping the drawable releases the promo bitmap, and the slot
        					// container is emptied as well.
        					btnTemp.setImageDrawable(null); //Release the bitmap
        					btnTemp.setOnClickListener(null);
        					btnTemp.clearFocus();
        				}
        				LinearLayout llTemp = ((LinearLayout)findViewById(crossPromSlots_Random[i]));
        				llTemp.removeAllViews();
        			}
        			findViewById(R.id.CrossProm_ExitButton).setOnClickListener(null);
        			findViewById(R.id.CrossProm_ExitButton).clearFocus();
        			if (findViewById(R.id.CrossProm_ViewAll) != null){
        				findViewById(R.id.CrossProm_ViewAll).setOnClickListener(null);
        				findViewById(R.id.CrossProm_ViewAll).clearFocus();
        			}
    				break;
    			case APP_STATE_NEW_GAME: //Difficulty
    				findViewById(R.id.EasyButton).setOnClickListener(null);
    				findViewById(R.id.MediumButton).setOnClickListener(null);
    				findViewById(R.id.StatsButton).setOnClickListener(null);
    				findViewById(R.id.HardButton).setOnClickListener(null);
    				findViewById(R.id.HelpButton).setOnClickListener(null);
    				findViewById(R.id.OptionsButton).setOnClickListener(null);
    				findViewById(R.id.EasyButton).clearFocus();
    				findViewById(R.id.MediumButton).clearFocus();
    				findViewById(R.id.StatsButton).clearFocus();
    				findViewById(R.id.HardButton).clearFocus();
    				findViewById(R.id.HelpButton).clearFocus();
    				findViewById(R.id.OptionsButton).clearFocus();
    				break;
    			case APP_STATE_NEW_GAME_EXTRA: //New game settings
    				findViewById(R.id.PlayAsWhite).setOnClickListener(null);
    				findViewById(R.id.PlayAsBlack).setOnClickListener(null);
    				findViewById(R.id.Difficulty1).setOnClickListener(null);
    				findViewById(R.id.Difficulty2).setOnClickListener(null);
    				findViewById(R.id.Difficulty3).setOnClickListener(null);
    				findViewById(R.id.Difficulty4).setOnClickListener(null);
    				findViewById(R.id.Difficulty5).setOnClickListener(null);
    				findViewById(R.id.PlayTo1).setOnClickListener(null);
    				findViewById(R.id.PlayTo2).setOnClickListener(null);
    				findViewById(R.id.PlayTo3).setOnClickListener(null);
    				findViewById(R.id.PlayTo4).setOnClickListener(null);
    				findViewById(R.id.PlayTo5).setOnClickListener(null);
    				findViewById(R.id.PlayTo6).setOnClickListener(null);
    				findViewById(R.id.CrawfordOn).setOnClickListener(null);
    				findViewById(R.id.CrawfordOff).setOnClickListener(null);
    				findViewById(R.id.DoublingDiceOn).setOnClickListener(null);
    				findViewById(R.id.DoublingDiceOff).setOnClickListener(null);
    				findViewById(R.id.NewGameSettings_ContinueButton).setOnClickListener(null);
    				findViewById(R.id.NewGameSettings_ExitButton).setOnClickListener(null);
    				//Release the button images
    				((ImageButton)findViewById(R.id.PlayAsWhite)).setImageDrawable(null);
    				((ImageButton)findViewById(R.id.PlayAsBlack)).setImageDrawable(null);
    				//Clear focuses
    				findViewById(R.id.PlayAsWhite).clearFocus();
    				findViewById(R.id.PlayAsBlack).clearFocus();
    				findViewById(R.id.Difficulty1).clearFocus();
    				findViewById(R.id.Difficulty2).clearFocus();
    				findViewById(R.id.Difficulty3).clearFocus();
    				findViewById(R.id.Difficulty4).clearFocus();
    				findViewById(R.id.Difficulty5).clearFocus();
    				findViewById(R.id.PlayTo1).clearFocus();
    				findViewById(R.id.PlayTo2).clearFocus();
    				findViewById(R.id.PlayTo3).clearFocus();
    				findViewById(R.id.PlayTo4).clearFocus();
    				findViewById(R.id.PlayTo5).clearFocus();
    				findViewById(R.id.PlayTo6).clearFocus();
    				findViewById(R.id.CrawfordOn).clearFocus();
    				findViewById(R.id.CrawfordOff).clearFocus();
    				findViewById(R.id.DoublingDiceOn).clearFocus();
    				findViewById(R.id.DoublingDiceOff).clearFocus();
    				findViewById(R.id.NewGameSettings_ContinueButton).clearFocus();
    				findViewById(R.id.NewGameSettings_ExitButton).clearFocus();
    				break;
    			case APP_STATE_OPTIONS: //Options
    				findViewById(R.id.Board).setOnClickListener(null);
    				findViewById(R.id.BoardArrowLeft).setOnClickListener(null);
    				findViewById(R.id.BoardArrowRight).setOnClickListener(null);
    				findViewById(R.id.Piece).setOnClickListener(null);
    				findViewById(R.id.PieceArrowLeft).setOnClickListener(null);
    				findViewById(R.id.PieceArrowRight).setOnClickListener(null);
    				//Release the button images
    				((ImageButton)findViewById(R.id.Piece)).setImageDrawable(null);
    				((ImageButton)findViewById(R.id.Board)).setImageDrawable(null);
    				
    				findViewById(R.id.Settings_CheckBox01).setOnClickListener(null);
    				findViewById(R.id.Settings_CheckBox02).setOnClickListener(null);
    				findViewById(R.id.Settings_CheckBox03).setOnClickListener(null);
    				findViewById(R.id.Settings_CheckBox04).setOnClickListener(null);
    				findViewById(R.id.Settings_CheckBox05).setOnClickListener(null);
    				findViewById(R.id.Settings_CheckBox06).setOnClickListener(null);
    				findViewById(R.id.Settings_CheatButton).setOnClickListener(null);
    				findViewById(R.id.Settings_ExitButton).setOnClickListener(null);
    				findViewById(R.id.Settings_RecommendButton).setOnClickListener(null);
    				//Clear focuses
    				findViewById(R.id.ManualDice).setOnClickListener(null);
    				findViewById(R.id.ManualDice).clearFocus();
    				findViewById(R.id.Settings_CheckBox01).clearFocus();
    				findViewById(R.id.Settings_CheckBox02).clearFocus();
    				findViewById(R.id.Settings_CheckBox03).clearFocus();
    				findViewById(R.id.Settings_CheckBox04).clearFocus();
    				findViewById(R.id.Settings_CheckBox05).clearFocus();
    				findViewById(R.id.Settings_CheckBox06).clearFocus();
    				findViewById(R.id.Settings_CheatButton).clearFocus();
    				findViewById(R.id.Settings_ExitButton).clearFocus();
    				findViewById(R.id.Settings_RecommendButton).clearFocus();
    				break;
    			case APP_STATE_HELP: //Help
				    findViewById(R.id.Help_ExitButton).setOnClickListener(null);
				    findViewById(R.id.Help_RulesButton).setOnClickListener(null);
				
    				//Clear focuses
    				findViewById(R.id.ScrollView).clearFocus();
    				findViewById(R.id.Help_ExitButton).clearFocus();
				    findViewById(R.id.Help_RulesButton).clearFocus();
    				break;
    			case APP_STATE_HELP2: //Rules
				    findViewById(R.id.Help_ExitButton).setOnClickListener(null);
				
    				//Clear focuses
    				findViewById(R.id.ScrollView).clearFocus();
    				findViewById(R.id.Help_ExitButton).clearFocus();
    				break;
    			case APP_STATE_PLAY: //Play
				    findViewById(R.id.ButtonRoll).setOnClickListener(null);
				    findViewById(R.id.ButtonDouble).setOnClickListener(null);
				    findViewById(R.id.ButtonUndo).setOnClickListener(null);
				    findViewById(R.id.MakeDoubleDecision).setOnClickListener(null);
				    
			    	// Both ad views are destroyed when play is left. The next play entry finds a
			    	// fresh MoPub view and queues a new kick-off.
			    	if (mAdView != null){
			    		mAdView.destroy();
			    		mAdView = null;
			    	}
			    	if (mBackupAdmobAd != null){
			    		mBackupAdmobAd.destroy();
			    		mBackupAdmobAd = null;
			    	}
			    	
			    	if ((findViewById(R.id.Player1Image) != null) && (findViewById(R.id.Player2Image) != null)){
				    	((ImageView)findViewById(R.id.Player1Image)).setImageDrawable(null);
				    	((ImageView)findViewById(R.id.Player2Image)).setImageDrawable(null);
			    	}
 				    findViewById(R.id.backgammon).clearFocus();
 				    findViewById(R.id.ButtonRoll).clearFocus();
 				    findViewById(R.id.ButtonDouble).clearFocus();
 				    findViewById(R.id.ButtonUndo).clearFocus();
 				    findViewById(R.id.MakeDoubleDecision).clearFocus();
 				    break;
    			case APP_STATE_STATISTICS: //Stats
				    findViewById(R.id.Stats_ExitButton).setOnClickListener(null);
				    findViewById(R.id.Stats_ResetButton).setOnClickListener(null);
				    findViewById(R.id.Stats1).setOnClickListener(null);
				    findViewById(R.id.Stats2).setOnClickListener(null);
				    findViewById(R.id.Stats3).setOnClickListener(null);
				    findViewById(R.id.Stats4).setOnClickListener(null);
				    findViewById(R.id.Stats5).setOnClickListener(null);
				    
    				//Clear focuses
    				findViewById(R.id.Stats_ExitButton).clearFocus();
    				findViewById(R.id.Stats_ResetButton).clearFocus();
    				findViewById(R.id.Stats1).clearFocus();
    				findViewById(R.id.Stats2).clearFocus();
    				findViewById(R.id.Stats3).clearFocus();
    				findViewById(R.id.Stats4).clearFocus();
    				findViewById(R.id.Stats5).clearFocus();
    				break;
    			case APP_STATE_CHEATING: //Cheat options
				    findViewById(R.id.Cheating_ExitButton).setOnClickListener(null);
				    findViewById(R.id.ManualDice).setOnClickListener(null);
				    
    				//Clear focuses
    				findViewById(R.id.ScrollView).clearFocus();
    				findViewById(R.id.ManualDice).clearFocus();
    				findViewById(R.id.Cheating_ExitButton).clearFocus();
    				break;
    			default:
    				break;
			}
			//Detach the layout from this activity and stop its animations
			if (findViewById(R.id.AIF_LinearLayout) != null){
				((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).setActivityHandler(null);
				((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).setAnimationsActive(false);
			}
		}
	}
	
	private static boolean packageIsInstalled(String packagename, Context context) {
	    boolean isInstalled = false;
	    try {
		    PackageManager pm = context.getPackageManager();
		    // An app counts as installed when it has a launch intent that resolves to at least one
		    // activity. Any exception counts as not installed.
		    Intent appStartIntent = pm.getLaunchIntentForPackage(packagename);
		    if (null != appStartIntent)
		    {
            	List<ResolveInfo> list = pm.queryIntentActivities(appStartIntent, PackageManager.MATCH_DEFAULT_ONLY);
            	if (list.size() > 0) {
            		isInstalled = true;
            	}
		    }
	    } catch (Exception e) {
	        isInstalled = false;
	    }
	    return isInstalled;
    }

	/**
	 * Stage ids. They are also the values kept on the view stack, where -1 means there is no
	 * earlier screen.
	 */
	private static final int APP_STATE_SPLASH          = 0;
	private static final int APP_STATE_CROSS_PROMO     = 1;
	private static final int APP_STATE_NEW_GAME        = 2;
	private static final int APP_STATE_NEW_GAME_EXTRA  = 3;
	private static final int APP_STATE_OPTIONS         = 4;
	private static final int APP_STATE_HELP            = 5;
	private static final int APP_STATE_HELP2           = 6;
	private static final int APP_STATE_PLAY            = 7;
	private static final int APP_STATE_STATISTICS      = 8;
	private static final int APP_STATE_CHEATING        = 9;
	
	
	/**
	 * Performs the change. -1 pops the stack, and an empty stack finishes the activity. Any other
	 * stage pushes the previous one, except cross-promotion, so Back skips the promo screen. The
	 * old stage is then cleaned up and the new layout is inflated and wired.
	 */
	public void changeCurrentStage_Final( int aNewStage )
	{  
		mAppState_Previous = mAppState;
		// At startup the previous stage is -1, so the first push stores -1. Popping that entry
		// later also returns -1 and ends the activity.
		if ( aNewStage == -1 ) {
			mAppState = popViewStack();
			if ( mAppState == -1 )
			{
				finish();
				return;
			}
		}
		else {
			mAppState = aNewStage;
			if ( mAppState_Previous != APP_STATE_CROSS_PROMO )
				pushViewStack( mAppState_Previous );
		}
		
		
		// Runs after mAppState is updated but before setContentView, while the old layout's views
		// can still be found.
		cleanUpStage( mAppState_Previous );
		
		// Raw display pixels, used below for splash text sizes and the narrow play layout.
		WindowManager w = getWindowManager();
		Display       d = w.getDefaultDisplay();
		
		int width  = d.getWidth();
		int height = d.getHeight();
		
		 
		switch( mAppState )
		{ 
			case APP_STATE_SPLASH:
				{
					setContentView( R.layout.splash );
					
					mBackgammonView = (BackgammonGridView) findViewById( R.id.backgammon );
					
					// The splash layout also hosts a board, set up with no controls and a
					// one-point match at strength 30.
					mBackgammonView.initView( mActivityHandler, null, null, null, null, null, null, null, null, null, mFastAnimations, mBoardSelection, mPieceSelection, mShowLegalMoves, mInvertPieces, false );				
					mBackgammonView.setUpNewMatch( 1, -1, 30, false, false );
					
					// Records come from internal storage when that file exists. Otherwise the
					// external backup is tried.
					try {
						openFileInput( SAVED_RECORDS_NAME ).close();
						restoreGame( true, false );
					}
					catch( IOException fnf ) {
						// no records in internal storage, use the SD card
						restoreGame( true, true );
					}
					
					findViewById( R.id.ButtonPlay ).requestFocus();
					((CheckBox)findViewById( R.id.Intro_CheckBox )).setChecked( mLastIntroSoundChoice );
					// Below the large configuration the text is scaled from pixels. Example:
					// 480x800 gives 480/34 = 14 px for the caption and 800/16 = 50 px for Play, or
					// 800/24 = 33 px on a large physical screen.
					if ( mConfigScreenSize < HelperAPIs.SCREEN_CONFIG_SIZE_LARGE ) {
						int textHeight = width / 34;
						int playHeight = height / 16;
						if ( mGeneralScreenSize == SCREEN_SIZE_LARGE )
							playHeight = height / 24;
						((TextView) findViewById( R.id.TextView01 )).setTextSize( TypedValue.COMPLEX_UNIT_PX, textHeight );
						((Button)   findViewById( R.id.ButtonPlay )).setTextSize( TypedValue.COMPLEX_UNIT_PX, playHeight );
					}
					((CheckBox)findViewById( R.id.Intro_CheckBox )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((Button)  findViewById( R.id.ButtonPlay )).setTypeface( mBackgammonFont, Typeface.BOLD );
					findViewById( R.id.ButtonPlay ).setOnClickListener( mClickListener );
					
					mVersionDialogDoneUpTo = 1;
				}
				break;
			
			case APP_STATE_CROSS_PROMO:
				{
					setContentView( R.layout.crossprom_dynamic_land );
					
					// A stack depth of two or less means the screen was reached from the start,
					// for example [-1, 0] after splash, so the exit button reads continue rather
					// than back.
					if ( mViewStackCurrent <= 2 )
						((TextView)findViewById( R.id.CrossProm_ExitButton )).setText( R.string.continue_message );
					else
						((TextView)findViewById( R.id.CrossProm_ExitButton )).setText( R.string.back );
					
					// randomly reorder the buttons
					Random rand = new Random();
					int i;
					// Twenty-four random swaps of the same two positions in all four id arrays, so
					// each slot keeps its own button, caption and tick while the app order across
					// slots is mixed.
					for ( i = 0; i < crossPromSlots_Random.length * 2; i++ ) {
						int a = rand.nextInt( crossPromSlots_Random.length );
						int b = rand.nextInt( crossPromSlots_Random.length );
						int temp              = crossPromSlots_Random[ a ];
						crossPromSlots_Random[ a ]   = crossPromSlots_Random[ b ];
						crossPromSlots_Random[ b ]   = temp;
						temp                  = crossPromButtons_Random[ a ];
						crossPromButtons_Random[ a ] = crossPromButtons_Random[ b ];
						crossPromButtons_Random[ b ] = temp;
						temp                  = crossPromText_Random[ a ];
						crossPromText_Random[ a ]    = crossPromText_Random[ b ];
						crossPromText_Random[ b ]    = temp;
						temp                  = crossPromTick_Random[ a ];
						crossPromTick_Random[ a ]    = crossPromTick_Random[ b ];
						crossPromTick_Random[ b ]    = temp;
					}
					
					// App i goes into the shuffled slot at position i: image and caption from the
					// app tables, and ids from the shuffled arrays.
					for ( i = 0; i < mTotalCrossPromAds; i++ ) {
						// Initialize all the buttons
						ImageButton button = (ImageButton)findViewById( crossPromButtons_Random[ i ] );
						button.setImageResource( crossProm_Images[ i ] );
						button.setOnClickListener( mClickListener );
						
						if ( mConfigScreenSize == HelperAPIs.SCREEN_CONFIG_SIZE_SMALL ) {
							((TextView)findViewById( crossPromText_Random[ i ] )).setText( crossProm_Name_Small[ i ] );
						}
						else {
							((TextView)findViewById( crossPromText_Random[ i ] )).setText( crossProm_Name[ i ] );
						}
						((TextView)findViewById( crossPromText_Random[ i ] )).setTypeface( mBackgammonFont, Typeface.BOLD );
						
						// Note which paid apps are already installed
						crossPromPaidInstalled[ i ] = false;
						// Checks the paid package first, then the free one. If either is installed
						// a tick is shown and the icon is dimmed to alpha 70.
						if ( packageIsInstalled( "uk.co.zalnovik." + crossProm_Package[ i ], this ) )
							crossPromPaidInstalled[ i ] = true;
						
						if (  crossPromPaidInstalled[ i ]
			               || packageIsInstalled( "uk.co.zalnovik." + crossProm_Package[ i ] + "free", this ) ) {
							// Show the tick (i.e. already installed, paid or free)
							findViewById( crossPromTick_Random[ i ] ).setVisibility( View.VISIBLE );
							button.setAlpha( 70 );						
						}
						else {
							findViewById( crossPromTick_Random[ i ] ).setVisibility( View.INVISIBLE );
							button.setAlpha( 255 );
						}
					}
					if ( findViewById( R.id.TextView02 ) != null )
						((TextView)findViewById( R.id.TextView02 )).setTypeface( mBackgammonFont, Typeface.BOLD );

					if ( findViewById( R.id.CrossProm_ViewAll ) != null ) {
						((TextView)findViewById( R.id.CrossProm_ViewAll )).setTypeface( mBackgammonFont, Typeface.BOLD );
						findViewById( R.id.CrossProm_ViewAll ).setOnClickListener( mClickListener );
					}
					((TextView)findViewById( R.id.CrossProm_ExitButton )).setTypeface( mBackgammonFont, Typeface.BOLD );
					findViewById( R.id.CrossProm_ExitButton ).setOnClickListener( mClickListener );	
					findViewById( R.id.CrossProm_ExitButton ).requestFocus();
				}
				break;

			case APP_STATE_NEW_GAME:
				{
					setContentView( R.layout.newgame );
					
					findViewById( R.id.EasyButton ).requestFocus();
					((Button)findViewById( R.id.EasyButton   )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((Button)findViewById( R.id.MediumButton )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((Button)findViewById( R.id.StatsButton  )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((Button)findViewById( R.id.HardButton   )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((Button)findViewById( R.id.HelpButton   )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((Button)findViewById( R.id.OptionsButton )).setTypeface( mBackgammonFont, Typeface.BOLD );
					
					findViewById( R.id.EasyButton   ).setOnClickListener( mClickListener );
					findViewById( R.id.MediumButton ).setOnClickListener( mClickListener );
					findViewById( R.id.StatsButton  ).setOnClickListener( mClickListener );
					findViewById( R.id.HardButton   ).setOnClickListener( mClickListener );
					findViewById( R.id.HelpButton   ).setOnClickListener( mClickListener );
					findViewById( R.id.OptionsButton ).setOnClickListener( mClickListener );
				}
				break;

			case APP_STATE_NEW_GAME_EXTRA:
				{
					setContentView( R.layout.newgamesettings );
					
					// In a two-player game the colour and difficulty choices are dimmed and
					// disabled, because they apply only against the AI.
					if ( mHumanPlayers == 1 ) {
						((ImageButton) findViewById( R.id.PlayAsWhite   )).setAlpha( ( mPlayAs == 0 )     ? 255 : 128 );
						((ImageButton) findViewById( R.id.PlayAsBlack   )).setAlpha( ( mPlayAs == 1 )     ? 255 : 128 );
						((ImageButton) findViewById( R.id.Difficulty1   )).setAlpha( ( mDifficulty == 0 ) ? 255 : 128 );
						((ImageButton) findViewById( R.id.Difficulty2   )).setAlpha( ( mDifficulty == 1 ) ? 255 : 128 );
						((ImageButton) findViewById( R.id.Difficulty3   )).setAlpha( ( mDifficulty == 2 ) ? 255 : 128 );
						((ImageButton) findViewById( R.id.Difficulty4   )).setAlpha( ( mDifficulty == 3 ) ? 255 : 128 );
						((ImageButton) findViewById( R.id.Difficulty5   )).setAlpha( ( mDifficulty == 4 ) ? 255 : 128 );
					}
					else {
						((ImageButton) findViewById( R.id.PlayAsWhite   )).setAlpha( 128 );
						((ImageButton) findViewById( R.id.PlayAsBlack   )).setAlpha( 128 );
						((ImageButton) findViewById( R.id.Difficulty1   )).setAlpha( 128 );
						((ImageButton) findViewById( R.id.Difficulty2   )).setAlpha( 128 );
						((ImageButton) findViewById( R.id.Difficulty3   )).setAlpha( 128 );
						((ImageButton) findViewById( R.id.Difficulty4   )).setAlpha( 128 );
						((ImageButton) findViewById( R.id.Difficulty5   )).setAlpha( 128 );
						((ImageButton) findViewById( R.id.PlayAsWhite   )).setEnabled( false );
						((ImageButton) findViewById( R.id.PlayAsBlack   )).setEnabled( false );
						((ImageButton) findViewById( R.id.Difficulty1   )).setEnabled( false );
						((ImageButton) findViewById( R.id.Difficulty2   )).setEnabled( false );
						((ImageButton) findViewById( R.id.Difficulty3   )).setEnabled( false );
						((ImageButton) findViewById( R.id.Difficulty4   )).setEnabled( false );
						((ImageButton) findViewById( R.id.Difficulty5   )).setEnabled( false );
					}
					
					((ImageButton) findViewById( R.id.PlayTo1   )).setAlpha( ( mPlayTo == 0 ) ? 255 : 128 );
					((ImageButton) findViewById( R.id.PlayTo2   )).setAlpha( ( mPlayTo == 1 ) ? 255 : 128 );
					((ImageButton) findViewById( R.id.PlayTo3   )).setAlpha( ( mPlayTo == 2 ) ? 255 : 128 );
					((ImageButton) findViewById( R.id.PlayTo4   )).setAlpha( ( mPlayTo == 3 ) ? 255 : 128 );
					((ImageButton) findViewById( R.id.PlayTo5   )).setAlpha( ( mPlayTo == 4 ) ? 255 : 128 );
					((ImageButton) findViewById( R.id.PlayTo6   )).setAlpha( ( mPlayTo == 5 ) ? 255 : 128 );
					((ImageButton) findViewById( R.id.DoublingDiceOn   )).setAlpha( ( mDoublingDice == true )  ? 255 : 128 );
					((ImageButton) findViewById( R.id.DoublingDiceOff  )).setAlpha( ( mDoublingDice == false ) ? 255 : 128 );
					((ImageButton) findViewById( R.id.CrawfordOn   )).setAlpha( ( mCrawfordRule == true )  ? 255 : 128 );
					((ImageButton) findViewById( R.id.CrawfordOff  )).setAlpha( ( mCrawfordRule == false ) ? 255 : 128 );
					
					
					((TextView)( findViewById( R.id.TextView06 ) )).setVisibility(  ( mDoublingDice ) && ( mPlayTo > 0 ) ? View.VISIBLE : View.INVISIBLE );
					((View) findViewById( R.id.CrawfordOn  ).getParent()).setVisibility( ( mDoublingDice ) && ( mPlayTo > 0 ) ? View.VISIBLE : View.INVISIBLE );
					((View) findViewById( R.id.CrawfordOff ).getParent()).setVisibility( ( mDoublingDice ) && ( mPlayTo > 0 ) ? View.VISIBLE : View.INVISIBLE );
					
					
				    ((ImageButton)findViewById( R.id.PlayAsBlack   )).setImageResource( firstPlayerB[ mPieceSelection ] );
				    ((ImageButton)findViewById( R.id.PlayAsWhite   )).setImageResource( firstPlayerW[ mPieceSelection ] );
					
					((TextView)findViewById( R.id.TextView01 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((TextView)findViewById( R.id.TextView02 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((TextView)findViewById( R.id.TextView03 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((TextView)findViewById( R.id.TextView04 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((TextView)findViewById( R.id.TextView05 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((TextView)findViewById( R.id.TextView06 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((Button)  findViewById( R.id.NewGameSettings_ContinueButton )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((Button)  findViewById( R.id.NewGameSettings_ExitButton     )).setTypeface( mBackgammonFont, Typeface.BOLD );
					// Continue gets focus, so a D-pad user can start right away with the current
					// choices.
					findViewById( R.id.NewGameSettings_ContinueButton ).requestFocus();
					
					findViewById( R.id.PlayAsWhite   ).setOnClickListener( mClickListener );
					findViewById( R.id.PlayAsBlack   ).setOnClickListener( mClickListener );
					findViewById( R.id.Difficulty1   ).setOnClickListener( mClickListener );
					findViewById( R.id.Difficulty2   ).setOnClickListener( mClickListener );
					findViewById( R.id.Difficulty3   ).setOnClickListener( mClickListener );
					findViewById( R.id.Difficulty4   ).setOnClickListener( mClickListener );
					findViewById( R.id.Difficulty5   ).setOnClickListener( mClickListener );
					
					findViewById( R.id.PlayTo1   ).setOnClickListener( mClickListener );
					findViewById( R.id.PlayTo2   ).setOnClickListener( mClickListener );
					findViewById( R.id.PlayTo3   ).setOnClickListener( mClickListener );
					findViewById( R.id.PlayTo4   ).setOnClickListener( mClickListener );
					findViewById( R.id.PlayTo5   ).setOnClickListener( mClickListener );
					findViewById( R.id.PlayTo6   ).setOnClickListener( mClickListener );
					
					findViewById( R.id.DoublingDiceOn   ).setOnClickListener( mClickListener );
					findViewById( R.id.DoublingDiceOff  ).setOnClickListener( mClickListener );
					
					findViewById( R.id.CrawfordOn   ).setOnClickListener( mClickListener );
					findViewById( R.id.CrawfordOff  ).setOnClickListener( mClickListener );
					
					findViewById( R.id.NewGameSettings_ContinueButton ).setOnClickListener( mClickListener );
					findViewById( R.id.NewGameSettings_ExitButton     ).setOnClickListener( mClickListener );
				}
				break;

			case APP_STATE_OPTIONS:
				{
					setContentView( R.layout.settings );
					
					findViewById( R.id.Settings_CheckBox01 ).requestFocus();
					
					findViewById( R.id.Board          ).setOnClickListener( mClickListener );
					findViewById( R.id.BoardArrowLeft ).setOnClickListener( mClickListener );
					findViewById( R.id.BoardArrowRight).setOnClickListener( mClickListener );
					findViewById( R.id.Piece          ).setOnClickListener( mClickListener );
					findViewById( R.id.PieceArrowLeft ).setOnClickListener( mClickListener );
					findViewById( R.id.PieceArrowRight).setOnClickListener( mClickListener );
					
					((ImageButton)findViewById( R.id.Board          )).setImageResource( boardButtons[ mBoardSelection ] );
					((ImageButton)findViewById( R.id.Piece          )).setImageResource( pieceButtons[ mPieceSelection ] );
					
					findViewById( R.id.Settings_CheckBox01 ).setOnClickListener( mClickListener );
					findViewById( R.id.Settings_CheckBox02 ).setOnClickListener( mClickListener );
					findViewById( R.id.Settings_CheckBox03 ).setOnClickListener( mClickListener );
					findViewById( R.id.Settings_CheckBox04 ).setOnClickListener( mClickListener );
					findViewById( R.id.Settings_CheckBox05 ).setOnClickListener( mClickListener );
					findViewById( R.id.Settings_CheckBox06 ).setOnClickListener( mClickListener );
					findViewById( R.id.Settings_CheatButton ).setOnClickListener( mClickListener );
					findViewById( R.id.Settings_ExitButton  ).setOnClickListener( mClickListener );
					findViewById( R.id.Settings_RecommendButton  ).setOnClickListener( mClickListener );
					findViewById( R.id.ManualDice  ).setOnClickListener( mClickListener );
					
					((CheckBox)findViewById( R.id.ManualDice  )).setChecked( mCheatTestOn );
	
					((CheckBox)findViewById( R.id.Settings_CheckBox01 )).setChecked( mSoundManager.mSfxOn );
					((CheckBox)findViewById( R.id.Settings_CheckBox02 )).setChecked( mHideStatusBar );
					((CheckBox)findViewById( R.id.Settings_CheckBox03 )).setChecked( mScreenTransitions );
					((CheckBox)findViewById( R.id.Settings_CheckBox04 )).setChecked( mFastAnimations );
					((CheckBox)findViewById( R.id.Settings_CheckBox05 )).setChecked( mShowLegalMoves );
					((CheckBox)findViewById( R.id.Settings_CheckBox06 )).setChecked( mInvertPieces );
					
					// hide the status bar option on large screens
					if ( mConfigScreenSize >= HelperAPIs.SCREEN_CONFIG_SIZE_XLARGE )
						((CheckBox)findViewById( R.id.Settings_CheckBox02 )).setVisibility( View.INVISIBLE );
					
					((CheckBox)findViewById( R.id.ManualDice  )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((Button)findViewById( R.id.Settings_RecommendButton  )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((Button)findViewById( R.id.Settings_ExitButton     )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((Button)findViewById( R.id.Settings_CheatButton     )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((CheckBox)findViewById( R.id.Settings_CheckBox01 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((CheckBox)findViewById( R.id.Settings_CheckBox02 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((CheckBox)findViewById( R.id.Settings_CheckBox03 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((CheckBox)findViewById( R.id.Settings_CheckBox04 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((CheckBox)findViewById( R.id.Settings_CheckBox05 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((CheckBox)findViewById( R.id.Settings_CheckBox06 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((TextView)findViewById( R.id.TextView02 )).setTypeface( mBackgammonFont, Typeface.BOLD );
				}
				break;

			case APP_STATE_HELP:
				{
					setContentView( R.layout.help );
					
					findViewById( R.id.ScrollView ).requestFocus();
					
					findViewById( R.id.Help_ExitButton  ).setOnClickListener( mClickListener );
					findViewById( R.id.Help_RulesButton ).setOnClickListener( mClickListener );
					
					((Button)findViewById( R.id.Help_ExitButton  )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((Button)findViewById( R.id.Help_RulesButton )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((TextView)findViewById( R.id.TextView01 )).setTypeface( mBackgammonFont );
					((TextView)findViewById( R.id.TextView02 )).setTypeface( mBackgammonFont );
				}				
				break;
				
			case APP_STATE_HELP2:
				{
					setContentView( R.layout.help2 );
					
					findViewById( R.id.ScrollView ).requestFocus();
					
					findViewById( R.id.Help_ExitButton  ).setOnClickListener( mClickListener );
					
					((Button)findViewById( R.id.Help_ExitButton  )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((TextView)findViewById( R.id.TextView01 )).setTypeface( mBackgammonFont );
					((TextView)findViewById( R.id.TextView02 )).setTypeface( mBackgammonFont );
				}				
				break;
				
			case APP_STATE_PLAY:
				{
					// Cleared on every entry, so leaving a new game asks for confirmation again.
					mBackIsAllowed = false;
					
					// Narrow screens get the small layouts.
							if ( width < 400 ) {
								// Screens under 400 px wide get the small layouts. API 4 and below
								// use the _paid variants. Example: width 320 on API 8 uses
								// main_small.
								if ( HelperAPIs.getAndroidVersion() <= 4 )
									setContentView( R.layout.main_small_paid );
								else
									setContentView( R.layout.main_small );
							}
							else {
								if ( HelperAPIs.getAndroidVersion() <= 4 )
									setContentView( R.layout.main_paid );
								else
									setContentView( R.layout.main );
							}
					
					findViewById( R.id.backgammon ).requestFocus();
					
					mBackgammonView = (BackgammonGridView) findViewById( R.id.backgammon );
					// Hands the board the pip counters, double answer panel, buttons and no-moves
					// label of this layout, plus the current display settings.
					mBackgammonView.initView( mActivityHandler, (TextView)findViewById( R.id.Pip1 ), (TextView)findViewById( R.id.Pip2 ), (LinearLayout)findViewById( R.id.PipLayout1 ), (LinearLayout)findViewById( R.id.PipLayout2 ), (LinearLayout)findViewById( R.id.DoubleAnswer ), (Button)findViewById( R.id.ButtonRoll ), (Button)findViewById( R.id.ButtonDouble ), (Button)findViewById( R.id.ButtonUndo ), (TextView)findViewById( R.id.NoLegalMoves ), mFastAnimations, mBoardSelection, mPieceSelection, mShowLegalMoves, mInvertPieces, mCheatTestOn );

					((TextView)findViewById( R.id.Name1 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((TextView)findViewById( R.id.Name2 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((TextView)findViewById( R.id.Pip1 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((TextView)findViewById( R.id.Pip2 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((Button)  findViewById( R.id.ButtonRoll   )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((Button)  findViewById( R.id.ButtonDouble )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((Button)  findViewById( R.id.ButtonUndo   )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((TextView) findViewById( R.id.NoLegalMoves )).setTypeface( mBackgammonFont, Typeface.BOLD );
					if ( findViewById( R.id.ButtonMenu ) != null )
						((Button)findViewById( R.id.ButtonMenu )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((Button)findViewById( R.id.MakeDoubleDecision  )).setTypeface( mBackgammonFont, Typeface.BOLD );
					
					((Button)findViewById( R.id.ButtonRoll )).setBackgroundResource( boardButtonResIDs[ mBoardSelection ] );
					((Button)findViewById( R.id.ButtonDouble )).setBackgroundResource( boardButtonResIDs[ mBoardSelection ] );
					((Button)findViewById( R.id.ButtonUndo )).setBackgroundResource( boardButtonResIDs[ mBoardSelection ] );
					
					if ( findViewById( R.id.ButtonMenu ) != null )
						findViewById( R.id.ButtonMenu ).setOnClickListener( mClickListener );
					findViewById( R.id.ButtonRoll   ).setOnClickListener( mClickListener );
					findViewById( R.id.ButtonDouble ).setOnClickListener( mClickListener );
					findViewById( R.id.ButtonUndo   ).setOnClickListener( mClickListener );
					findViewById( R.id.MakeDoubleDecision   ).setOnClickListener( mClickListener );
					// when the undo button loses focus during a human move, give it back to the board
					findViewById( R.id.ButtonUndo   ).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
						@Override
						public void onFocusChange(View aView, boolean aHasFocus) {
							// When Undo loses focus during a human piece move, focus goes back to
							// the board so keyboard play continues there.
							if ( ( mBackgammonView != null ) && ( !aHasFocus ) && ( mBackgammonView.isHumanPieceMove() ) )
								mBackgammonView.requestFocus();
						}
						
					});
					// With an action bar, touching the play controls or the board hides it and its
					// blocker, and the touch still goes through.
					if ( mActionBarActive ) {
						findViewById( R.id.ButtonRoll   ).setOnTouchListener( mActionBarClearOnTouchListener );
						findViewById( R.id.ButtonDouble ).setOnTouchListener( mActionBarClearOnTouchListener );
						findViewById( R.id.MakeDoubleDecision ).setOnTouchListener( mActionBarClearOnTouchListener );
						findViewById( R.id.ButtonUndo   ).setOnTouchListener( mActionBarClearOnTouchListener );
						mBackgammonView.setOnTouchListener( mActionBarClearOnTouchListener );
					}
					
					mAdView = (MoPubView) findViewById(R.id.adview);
					// The first ad attempt starts three seconds after the play screen is built.
					mActivityHandler.sendMessageDelayed( mActivityHandler.obtainMessage( MESSAGE_BACKGAMMON_KICK_OFF_ADS ), 3000 );

					int     playAs = mPlayAs;
					// Inverted pieces swap which colour the chosen side plays. Example: play as
					// white (0) becomes 1.
					if ( mInvertPieces)
						playAs = 1 - playAs;
					boolean doublesActive = mDoublingDice;
					
					// Coming straight from the new-game screen loads only records and starts a
					// fresh match. Every other route first tries restoreGame and starts a fresh
					// match only when it returns false.
					if ( mAppState_Previous == APP_STATE_NEW_GAME ) {
						restoreGame( true, false ); // records only
						mBackgammonView.setUpNewMatch( playToArray[ mPlayTo ], ( mHumanPlayers == 1 ? playAs : 2 ), difficultyArray[ mDifficulty ], doublesActive, ( mCrawfordRule && ( mPlayTo > 0 ) ) );
					}
					else {
						// Entering play from splash, or moving forward from cross-promotion (a non
						// -1 target), also pushes both new-game screens, so Back from play leads
						// to the settings screen.
						if ( ( mAppState_Previous == APP_STATE_SPLASH ) || ( ( mAppState_Previous == APP_STATE_CROSS_PROMO ) && ( aNewStage != -1 ) ) ) {
							// put the new game screens on the stack so Back leads to them
							pushViewStack( APP_STATE_NEW_GAME );
							pushViewStack( APP_STATE_NEW_GAME_EXTRA );
						}
							
						// restoreGame returns false when there is no save file or it could not be
						// restored. In the second case it also queues the corrupt-file message.
						if ( !restoreGame( false, false ) )
							mBackgammonView.setUpNewMatch( playToArray[ mPlayTo ], ( mHumanPlayers == 1 ? playAs : 2 ), difficultyArray[ mDifficulty ], doublesActive, ( mCrawfordRule && ( mPlayTo > 0 ) ) );
					}
					
					((TextView)findViewById( R.id.Name1 )).setText( getPlayerNameID( 0, false ) );
					((TextView)findViewById( R.id.Name2 )).setText( getPlayerNameID( 1, false ) );
					
					// Player images follow the inverted flag: the black image goes on seat 1 when
					// inverted, the white image when not.
					if ( ( findViewById( R.id.Player1Image ) != null ) && ( findViewById( R.id.Player2Image ) != null ) ) {								
						if ( mInvertPieces ) {
							((ImageView)findViewById( R.id.Player1Image )).setImageResource( playerImageB[ mPieceSelection ] );
							((ImageView)findViewById( R.id.Player2Image )).setImageResource( playerImageW[ mPieceSelection ] );
						}
						else {
							((ImageView)findViewById( R.id.Player1Image )).setImageResource( playerImageW[ mPieceSelection ] );
							((ImageView)findViewById( R.id.Player2Image )).setImageResource( playerImageB[ mPieceSelection ] );
						}
					}
				}
				break;
				
			case APP_STATE_STATISTICS:
				{
					setContentView( R.layout.stats );
					
					// The statistics screen opens on the level last chosen for play.
					mStatsDifficulty = mDifficulty;
					
					((ImageButton) findViewById( R.id.Stats1   )).setAlpha( ( mStatsDifficulty == 0 ) ? 255 : 128 );
					((ImageButton) findViewById( R.id.Stats2   )).setAlpha( ( mStatsDifficulty == 1 ) ? 255 : 128 );
					((ImageButton) findViewById( R.id.Stats3   )).setAlpha( ( mStatsDifficulty == 2 ) ? 255 : 128 );
					((ImageButton) findViewById( R.id.Stats4   )).setAlpha( ( mStatsDifficulty == 3 ) ? 255 : 128 );
					((ImageButton) findViewById( R.id.Stats5   )).setAlpha( ( mStatsDifficulty == 4 ) ? 255 : 128 );
					
					UpdateStatsScreen();
					
					((TextView)findViewById( R.id.PickLevel )).setTypeface( mBackgammonFont, Typeface.BOLD );
					
					((TextView)findViewById( R.id.TextView01 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((TextView)findViewById( R.id.TextView02 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((TextView)findViewById( R.id.Player1 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((TextView)findViewById( R.id.Player2 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					
					((TextView)findViewById( R.id.Label1 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((TextView)findViewById( R.id.Stat1_1 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((TextView)findViewById( R.id.Stat1_2 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					
					((TextView)findViewById( R.id.Label2 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((TextView)findViewById( R.id.Stat2_1 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((TextView)findViewById( R.id.Stat2_2 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					
					((TextView)findViewById( R.id.Label3 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((TextView)findViewById( R.id.Stat3_1 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((TextView)findViewById( R.id.Stat3_2 )).setTypeface( mBackgammonFont, Typeface.BOLD );
				
					((TextView)findViewById( R.id.Label4 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((TextView)findViewById( R.id.Stat4_1 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((TextView)findViewById( R.id.Stat4_2 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					
					((TextView)findViewById( R.id.Label5 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((TextView)findViewById( R.id.Stat5_1 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((TextView)findViewById( R.id.Stat5_2 )).setTypeface( mBackgammonFont, Typeface.BOLD );
					
					((Button)findViewById( R.id.Stats_ExitButton )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((Button)findViewById( R.id.Stats_ResetButton )).setTypeface( mBackgammonFont, Typeface.BOLD );
					
					findViewById( R.id.Stats_ExitButton ).requestFocus();
					findViewById( R.id.Stats1 ).setOnClickListener( mClickListener );
					findViewById( R.id.Stats2 ).setOnClickListener( mClickListener );
					findViewById( R.id.Stats3 ).setOnClickListener( mClickListener );
					findViewById( R.id.Stats4 ).setOnClickListener( mClickListener );
					findViewById( R.id.Stats5 ).setOnClickListener( mClickListener );
					findViewById( R.id.Stats_ExitButton ).setOnClickListener( mClickListener );
					findViewById( R.id.Stats_ResetButton ).setOnClickListener( mClickListener );
				}
				break;
				
			case APP_STATE_CHEATING:
				{
					setContentView( R.layout.cheating );
					
					findViewById( R.id.ScrollView ).requestFocus();
					
					findViewById( R.id.Cheating_ExitButton  ).setOnClickListener( mClickListener );
					findViewById( R.id.ManualDice  ).setOnClickListener( mClickListener );
					((CheckBox)findViewById( R.id.ManualDice  )).setChecked( mCheatTestOn );
					
					((Button)findViewById( R.id.Cheating_ExitButton  )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((CheckBox)findViewById( R.id.ManualDice  )).setTypeface( mBackgammonFont, Typeface.BOLD );
					((TextView)findViewById( R.id.TextView01 )).setTypeface( mBackgammonFont );
					((TextView)findViewById( R.id.TextView02 )).setTypeface( mBackgammonFont );
					 // Turns addresses and links in the second text into tappable links.
					 Linkify.addLinks( (TextView)findViewById( R.id.TextView02 ), Linkify.ALL );
				}				
				break;
			
		}
		
		// Every new layout that has the animated container gets the handler, the animation switch
		// and the interpolators, which are null below API 7.
		if ( findViewById( R.id.AIF_LinearLayout ) != null ) {
			((AIF_LinearLayout)findViewById( R.id.AIF_LinearLayout )).setActivityHandler( mActivityHandler );
			((AIF_LinearLayout)findViewById( R.id.AIF_LinearLayout )).setAnimationsActive( mScreenTransitions );
			((AIF_LinearLayout)findViewById( R.id.AIF_LinearLayout )).setInterpolators( mInterp_in, mInterp_out );
		}
	
		// auto-hide the action bar
		if ( mActionBarActive ) {
			// Each stage change hides the action bar, so it never stays open over a new screen.
			ActionBarAPIWrapper.hideActionBar( mActivityContext );
			if ( findViewById( R.id.blocker ) != null )
				findViewById( R.id.blocker ).setVisibility( View.GONE );
		}
		
	}



	// saved statistics for one difficulty level
	public class StatsForLevel {
		/**
		 * All counters start at zero. The reset-stats dialog replaces each level with a fresh
		 * instance.
		 */
		StatsForLevel() {
			mMatchWins_User = 0;
			mMatchWins_CPU = 0;
			mRoundWins_User = 0;
			mRoundWins_CPU = 0;
			mPointsScored_User = 0;
			mPointsScored_CPU = 0;
			mDoublesRolled_User = 0;
			mDoublesRolled_CPU = 0;
			mPiecesHit_User = 0;
			mPiecesHit_CPU = 0;	}
		public int mMatchWins_User;					// number of match wins for the player
		public int mMatchWins_CPU;					// number of match wins for the CPU
		public int mRoundWins_User;					// number of round wins for the player
		public int mRoundWins_CPU;					// number of round wins for the CPU
		public int mPointsScored_User;				// number of points scored for the player
		public int mPointsScored_CPU;				// number of points scored for the CPU
		public int mDoublesRolled_User;				// number of doubles rolled for the player
		public int mDoublesRolled_CPU;				// number of doubles rolled for the CPU
		public int mPiecesHit_User;					// number of pieces hit by the player
		public int mPiecesHit_CPU;					// number of pieces hit by the CPU
	}
	/**
	 * One entry per difficulty index. onCreate fills it before any restore, so loads only
	 * overwrite fields.
	 */
	private StatsForLevel[] mStatsPerLevel = new StatsForLevel[levelsInGame];

	
	// master variables to identify our screen size and region
	private int mGeneralScreenSize = SCREEN_SIZE_MEDIUM; // 0 = "small", 1 = "normal", 2 = "large";
	/**
	 * Set once in onCreate. SHORT is a ratio of 1.4 or less, LONG is 1.6 or more.
	 */
	private int mGeneralScreenAspect = SCREEN_ASPECT_MEDIUM; // 0 = "narrow", 1 = "normal", 2 = "wide";


	/**
	 * SDK strings "3" to "10" mean no action bar. Any other value, including ones not listed,
	 * enables it. Active always follows compatible.
	 */
	public void setActionBarCompatable() {
		if (Build.VERSION.SDK.contentEquals("3") || // Android versions before a certain number don't have ActionBar
			Build.VERSION.SDK.contentEquals("4") ||
			Build.VERSION.SDK.contentEquals("5") ||
			Build.VERSION.SDK.contentEquals("6") ||
			Build.VERSION.SDK.contentEquals("7") ||
			Build.VERSION.SDK.contentEquals("8") ||
			Build.VERSION.SDK.contentEquals("9") ||
			Build.VERSION.SDK.contentEquals("10")) { 
			mActionBarCompatible = false;
		} else {
			mActionBarCompatible = true;
		}
		if (mActionBarCompatible)
			mActionBarActive = true;
		else
			mActionBarActive = false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        int i;

        super.onCreate(savedInstanceState);
        // Saved first because listeners and helper calls during setup use it.
        mActivityContext = this;
        
		// Get whether we have an ActionBar
        setActionBarCompatable();
        // A window feature must be requested before any content is set. Action bar devices get the
        // Holo-based theme instead.
        if (!mActionBarActive) {
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        else {
        	setTheme(R.style.ParchmentTheme_Holo);
        }
        
        // Pre-get the version name
        mVersionName = "Not Set";
        // The version name is used in analytics labels. If the lookup fails it stays "Not Set".
        try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			mVersionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
        // Interpolators are loaded only on API 7 and later. Otherwise null is passed to the
        // animated layouts.
        if (HelperAPIs.getAndroidVersion() >= 7) {
        	mInterp_in = AnimationUtils.loadInterpolator(this, R.anim.interp_in);
        	mInterp_out = AnimationUtils.loadInterpolator(this, R.anim.interp_out);
        }

        mScreenSize = HelperAPIs.getScreenSize(mActivityContext);
        mDensityScale =  getResources().getDisplayMetrics().density;
        mConfigScreenSize = HelperAPIs.getConfigScreenSize(mActivityContext);

        // Height over width of mScreenSize. Example: entries 480 and 800 give 1.67, which is LONG.
        // Entries 768 and 1024 give 1.33, which is SHORT.
        float ysize = mScreenSize[1];
        float xsize = mScreenSize[0];
        float aspectRatio = ysize/xsize;
        // we just want to identify end-ranges - ultra wide and very square.
        mGeneralScreenAspect = SCREEN_ASPECT_MEDIUM;
        if (aspectRatio <= 1.4f) {
        	mGeneralScreenAspect = SCREEN_ASPECT_SHORT;
        }
        else if (aspectRatio >= 1.6f) {
        	mGeneralScreenAspect = SCREEN_ASPECT_LONG;
        }

        float xdpi_float = getResources().getDisplayMetrics().xdpi;					// get the xdpi
        float ydpi_float = getResources().getDisplayMetrics().ydpi;					// get the ydpi
        float inchesscreenwidth = xsize/xdpi_float;
        float inchesscreenheight = ysize/ydpi_float;
        // Diagonal in inches from pixels and dpi. Example: 480x800 at 240 dpi gives sqrt(2² +
        // 3.33²) ≈ 3.89, which is MEDIUM (3.4 to 4.5 inclusive).
        float physicalsize = FloatMath.sqrt(inchesscreenwidth*inchesscreenwidth+inchesscreenheight*inchesscreenheight);
        
        mGeneralScreenSize = SCREEN_SIZE_MEDIUM;
        if (physicalsize < 3.4f) {
        	mGeneralScreenSize = SCREEN_SIZE_SMALL;
        }
        else if (physicalsize > 4.5) {
        	mGeneralScreenSize = SCREEN_SIZE_LARGE;
        }
        
		mSoundManager = new SoundManager();
		if (mSoundManager == null) {
			// can't allocate the sound manager so give up.
			finish();
		}
		else {
			// The pool is sized for three sounds, loaded in array order so each SFX_ index
			// matches.
			mSoundManager.initSounds(this, sfxResourceIDs.length);
	        for(i = 0; i < sfxResourceIDs.length; i++) {
				mSoundManager.addSound(i, sfxResourceIDs[i]);
	        }

	        // Stats objects exist before any records are loaded or a game can end.
	        for(i = 0; i < levelsInGame; i++) {
	        	mStatsPerLevel[i] = new StatsForLevel();
	        }
	        
	        
			// Restore preferences
			SharedPreferences settings = getSharedPreferences(BACKGAMMON_PREFS_NAME, MODE_PRIVATE);
			// Each preference is read only if present, otherwise it gets a fixed default. The
			// status bar is hidden by default unless the configuration size is XLARGE or more.
			if (settings.contains("statusBar"))
				mHideStatusBar = settings.getBoolean("statusBar", true);
			else
				mHideStatusBar = (mConfigScreenSize < Configuration.SCREENLAYOUT_SIZE_XLARGE) ? true : false;
			if (settings.contains("screenTransitions"))
				mScreenTransitions = settings.getBoolean("screenTransitions", true);
			else
				mScreenTransitions = true;
			if (settings.contains("fastAnimations"))
				mFastAnimations = settings.getBoolean("fastAnimations", false);
			else
				mFastAnimations = false;
			if (settings.contains("showLegalMoves"))
				mShowLegalMoves = settings.getBoolean("showLegalMoves", true);
			else
				mShowLegalMoves = true;
			if (settings.contains("invertPieces"))
				mInvertPieces = settings.getBoolean("invertPieces", false);
			else
				mInvertPieces = false;
			if (settings.contains("cheatTest"))
				mCheatTestOn = settings.getBoolean("cheatTest", false);
			else
				mCheatTestOn = false;
			if (settings.contains("sfx"))
				mSoundManager.mSfxOn = settings.getBoolean("sfx", true);
			else
				mSoundManager.mSfxOn = true;
			if (settings.contains("playAs"))
				mPlayAs = settings.getInt("playAs", 0);
			else
				mPlayAs = 0;
			if (settings.contains("difficulty"))
				mDifficulty = settings.getInt("difficulty", 0);
			else
				mDifficulty = 0;
			if (settings.contains("playTo"))
				mPlayTo = settings.getInt("playTo", 0);
			else
				mPlayTo = 0;
			if (settings.contains("doublingdice"))
				mDoublingDice = settings.getBoolean("doublingdice", true);
			else
				mDoublingDice = true;
			if (settings.contains("crawfordRule"))
				mCrawfordRule = settings.getBoolean("crawfordRule", false);
			else
				mCrawfordRule = false;
			if (settings.contains("undoHint"))
				mUndoHintShown = settings.getBoolean("undoHint", false);
			else
				mUndoHintShown = false;
			// Defaults to -2 so the increment below makes the first launch -1. See mRunCount for
			// the cross-promotion schedule.
			if (settings.contains("runCount"))
				mRunCount = settings.getInt("runCount", -2);
			else
				mRunCount = -2;
			if (settings.contains("savedVersion"))
				mSavedVersion = settings.getInt("savedVersion", -1); // '-1' marks settings saved before versioning
			else
				mSavedVersion = -1; // '-1' marks settings saved before versioning
			if (settings.contains("versionDialog"))
				mVersionDialogDoneUpTo = settings.getInt("versionDialog",0);
			else
				mVersionDialogDoneUpTo = 0;
			if (settings.contains("lastSoundChoice"))
				mLastIntroSoundChoice = settings.getBoolean("lastSoundChoice", true);
			else
				mLastIntroSoundChoice = true;
			if (settings.contains("crawfordMessage"))
				mCrawfordMessageDone = settings.getBoolean("crawfordMessage", false);
			else
				mCrawfordMessageDone = false;
			if (settings.contains("ratingCounter"))
				mRatingMessageCounter = settings.getInt("ratingCounter", 0);
			else
				mRatingMessageCounter = 0;
			if (settings.contains("boardSelection"))
				mBoardSelection = settings.getInt("boardSelection", 0);
			else
				mBoardSelection = 0;
			if (settings.contains("pieceSelection"))
				mPieceSelection = settings.getInt("pieceSelection", 0);
			else
				mPieceSelection = 0;
			if (settings.contains("adNetwork"))
				mAdNetwork = settings.getInt("adNetwork", HelperService.ADNETWORK_ADMOB);
			else
				mAdNetwork = HelperService.ADNETWORK_ADMOB;
	        
	    	// Settings saved before versioning had three levels. Old level 1 becomes 2 and old
	    	// level 2 becomes 4, the same spacing restoreGame uses for old records.
	    	if ( mSavedVersion == -1) {
	    		// remap the difficulty levels of older saved settings
	    		if (mDifficulty == 1)
	    			mDifficulty = 2;
	    		else if (mDifficulty == 2)
	    			mDifficulty = 4;
	    	}
	    	// Marks the settings as current so the remap runs only once, because the value is
	    	// saved back.
	    	mSavedVersion = 1; // so we save it out next time with correct version

	    	// Counted once per activity creation and persisted with the other settings.
	    	mRunCount++;
			
			// typeface for the board (found in assets)
			mBackgammonFont = Typeface.createFromAsset(getAssets(), "Chantelli_Antiqua.ttf");
	
			// statusbar initialization
			if (mHideStatusBar) {
					// Applies the saved fullscreen choice before the first layout.
					// LAYOUT_NO_LIMITS is used only without an action bar.
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
					if (!mActionBarActive)
						getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			}
			else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					if (!mActionBarActive)
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			}
			// On API 8 and later the helper service is started with this package's details and
			// then bound. It provides banners and the ad network choice.
			if (HelperAPIs.getAndroidVersion() >= 8) {
				// start the HelperService and bind to it
				Intent intent = new Intent(getApplicationContext(), HelperService.class);
				if (intent != null)
				{
			        intent.putExtra("uk.co.zalnovik.onlinepromo.PackageName", getPackageName());
			        intent.putExtra("uk.co.zalnovik.onlinepromo.AdSupport", 6);
			        intent.putExtra("uk.co.zalnovik.onlinepromo.DefaultURL", "http://promo.example/nethost/list.txt");
			        startService(intent);
					doBindService();
				}
			}

			// Shows the splash screen directly, without the request path, because there is no
			// previous screen to animate out.
			changeCurrentStage_Final(APP_STATE_SPLASH); // intro title stage
		} // Sound Manager 
	} // onCreate


	 @Override
	  protected void onStart() {
	    super.onStart();
	    // An analytics session runs from onStart to onStop. tracker is null outside that window,
	    // and every call site checks it.
	    if (tracker == null) {
	       tracker = EasyTracker.getTracker();
	       tracker.setContext(this);
	       tracker.startNewSession();
	    }
	  }

	  @Override
	  protected void onStop() {
	    super.onStop();
	    if (tracker != null) {
	    	tracker.stopSession(); // Stop the session.
	    	tracker = null;
	    }
	  }

	@Override
	protected void onPause() {
		super.onPause();
		// Save preferences and state
		saveCurrentGame(false);
		// Saves preferences, records and, during play, the current game on every pause. The flag
		// then holds AI moves in demo games.
		mIsPaused = true;
	}
	
	@Override
	protected void onResume() {
		// On the splash screen every dialog id is removed, so no dialog cached by an earlier game
		// state can reappear.
		if (mAppState == APP_STATE_SPLASH) { // intro title stage
			/* Try to make sure no more dialogs exist than the ones we know about */
			removeDialog(BACKGAMMON_DIALOG_DOUBLE_RESPONSE);
			removeDialog(BACKGAMMON_DIALOG_GAME_OVER);
			removeDialog(BACKGAMMON_DIALOG_RECOMMEND_WARNING);
			removeDialog(BACKGAMMON_DIALOG_SPLAT_CONFIRM);
			removeDialog(BACKGAMMON_DIALOG_AI_DOUBLE_RESPONSE);
			removeDialog(BACKGAMMON_DIALOG_WHO_MOVES_FIRST);
			removeDialog(BACKGAMMON_DIALOG_UNDO_MESSAGE);
			removeDialog(BACKGAMMON_DIALOG_DICE);
			removeDialog(BACKGAMMON_DIALOG_RESIGN);
			removeDialog(BACKGAMMON_DIALOG_VERSION_POPUP);
			removeDialog(BACKGAMMON_DIALOG_FREE_WARNING);
			removeDialog(BACKGAMMON_DIALOG_CRAWFORD_POPUP);
			removeDialog(BACKGAMMON_DIALOG_RATING);
			removeDialog(BACKGAMMON_DIALOG_RESET_STATS);
			removeDialog(BACKGAMMON_DIALOG_CORRUPT_FILE);
		}
		mIsPaused = false;
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Unhooks the current screen's views and ad views before the handler is dropped.
		cleanUpStage(mAppState);

		// Click out and remove the pending messages
		if (mActivityHandler != null) {
			// Removes all pending messages, including ad retries and delayed dialogs, so none run
			// after destruction.
			mActivityHandler.removeCallbacksAndMessages(null);
			mActivityHandler = null;
		}

		// Unbinds and stops the helper service that onCreate started on API 8 and later.
		if (HelperAPIs.getAndroidVersion() >= 8) {
	        // if we are connected to the HelperService then unbind ourselves without
			// killing the service
	    	doUnbindService();
	        
	        // stop the service as we are shutting down
			Intent intent = new Intent(getApplicationContext(), HelperService.class);
			stopService(intent);
		}
	}
	
	/**
	 * Interpolator for the animations.
	 */
	private Interpolator mInterp_in = null;				// Interpolator for in-animations	
	/**
	 * Passed to each animated layout when it is set up. Null below API 7.
	 */
	private Interpolator mInterp_out = null;				// Interpolator for out-animations	
	
	/**
	 * Loaded from assets in onCreate before the first stage, because every screen and dialog sets
	 * it on its text.
	 */
	private Typeface mBackgammonFont = null;							// the typeface we are going to use for the backgammon pieces

	/**
	 * Screen size array from HelperAPIs. Entry 1 is compared with 728 to choose the large ad
	 * sizes.
	 */
	private int[] mScreenSize = null;
	private float mDensityScale = 1.0f;
	/**
	 * Configuration size bucket from HelperAPIs. It chooses splash text scaling, short promo
	 * captions and whether the status bar option is shown.
	 */
	private int mConfigScreenSize = 0;
	
	// the version number for display on help
    private String mVersionName = null;
    
    /**
	 * A helper function that simply translates an integer into a byte array for saving
	 */
	public static final byte[] intToByteArray(int value) {
		// Big-endian split into four bytes. Example: 258 becomes {0, 0, 1, 2}.
		return new byte[] {
				(byte)(value >>> 24),
				(byte)(value >>> 16),
				(byte)(value >>> 8),
				(byte)value
		};
	}
	
	/**
	 * A helper function that simply translates a big-endian byte array into an integer for restoring
	 */
	public static final int byteArrayToInt(byte[] b) {
		// Reverses intToByteArray. b[0] is not masked, so its sign carries into the top bits.
		// Example: {0xFF, 0xFF, 0xFF, 0xFE} gives -2.
		int converted = (b[0] << 24)
             + ((b[1] & 0xFF) << 16)
             + ((b[2] & 0xFF) << 8)
             + ((b[3] & 0xFF) << 0);
		return converted;
	}
	
	/**
	 * Writes all preferences, then the records file internally and, when external storage is
	 * mounted, a backup copy. During play it also saves the game if the board allows it now. It
	 * returns false only when opening or writing the save game fails, and true otherwise,
	 * including when there was no game to save.
	 */
	public boolean saveCurrentGame(boolean aRecordsOnly) {
		int filesToDo = 1;
		int i;
		FileOutputStream outStream = null;
		FileNotFoundException fnfE = null;

		// Save preferences
		SharedPreferences settings = getSharedPreferences(BACKGAMMON_PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("statusBar", mHideStatusBar);
		editor.putBoolean("screenTransitions", mScreenTransitions);
		editor.putBoolean("fastAnimations", mFastAnimations);
		editor.putBoolean("showLegalMoves", mShowLegalMoves);
		editor.putBoolean("invertPieces", mInvertPieces);
		editor.putBoolean("cheatTest", mCheatTestOn);
		editor.putBoolean("sfx",mSoundManager.mSfxOn);
		editor.putBoolean("lastSoundChoice", mLastIntroSoundChoice);
		editor.putBoolean("crawfordMessage", mCrawfordMessageDone);
		editor.putInt("playAs",mPlayAs);
		editor.putInt("difficulty", mDifficulty);
		editor.putInt("playTo", mPlayTo);
		editor.putBoolean("doublingdice", mDoublingDice);
		editor.putBoolean("crawfordRule", mCrawfordRule);
		editor.putBoolean("undoHint", mUndoHintShown);
		editor.putInt("runCount", mRunCount);
		editor.putInt("savedVersion", mSavedVersion);
		editor.putInt("versionDialog", mVersionDialogDoneUpTo);
		editor.putInt("ratingCounter", mRatingMessageCounter);
		editor.putInt("boardSelection", mBoardSelection);
		editor.putInt("pieceSelection", mPieceSelection);
		editor.putInt("adNetwork", mAdNetwork);
		
		// commit writes the preferences before the records files are touched.
		editor.commit();
		
		String sdstate = Environment.getExternalStorageState();
		boolean mExternalStorageWriteable = false;
		if (Environment.MEDIA_MOUNTED.equals(sdstate)) {
			// We can read and write the media
			mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdstate)) {
			// We can only read the media
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			mExternalStorageWriteable = false;
		}
		
		// Two passes when external storage is mounted read-write: pass 0 is internal and pass 1 is
		// the external backup.
		if (mExternalStorageWriteable)
			filesToDo = 2;
		// now save out the other game info (overall stats)
		for (i=0;i<filesToDo;i++) {
			outStream = null;
			fnfE = null;
			try { 
				if (i == 0) {
					outStream = openFileOutput(SAVED_RECORDS_NAME,MODE_PRIVATE);
				}
				else {
					// Save out a backup version to SD card
					File root = Environment.getExternalStorageDirectory();
					// Creates the folder and file if they are missing. An IOException skips the
					// external copy but does not stop the method.
					File file = null;
					try { 
						file = new File(root, AIF_FOLDER);
						file.mkdir();
						file = new File(file, GAME_FILE_FREE);
						file.createNewFile();
						outStream = new FileOutputStream(file);
					} catch (IOException e) { 
						outStream = null;
						e.printStackTrace();
					}
				}
				if (outStream != null) {
					try {
						// Layout: one version byte, then ten big-endian ints for each of the five
						// levels, 1 + 5 × 10 × 4 = 201 bytes. restoreGame reads the fields in this
						// same order.
						outStream.write(SAVE_VERSION_NUMBER_RECORDS); // write the version number
						for(int j=0;j<levelsInGame;j++) {
							outStream.write(intToByteArray(mStatsPerLevel[j].mMatchWins_User));  
							outStream.write(intToByteArray(mStatsPerLevel[j].mMatchWins_CPU));  
							outStream.write(intToByteArray(mStatsPerLevel[j].mRoundWins_User));  
							outStream.write(intToByteArray(mStatsPerLevel[j].mRoundWins_CPU));  
							outStream.write(intToByteArray(mStatsPerLevel[j].mPointsScored_User));  
							outStream.write(intToByteArray(mStatsPerLevel[j].mPointsScored_CPU));  
							outStream.write(intToByteArray(mStatsPerLevel[j].mDoublesRolled_User));  
							outStream.write(intToByteArray(mStatsPerLevel[j].mDoublesRolled_CPU));  
							outStream.write(intToByteArray(mStatsPerLevel[j].mPiecesHit_User));  
							outStream.write(intToByteArray(mStatsPerLevel[j].mPiecesHit_CPU));  
						}
						outStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}						
			}
			catch (FileNotFoundException e) {
				fnfE = e;
			}

			// Only a FileNotFoundException stops the loop. A write error on one file just prints
			// its trace.
			if (fnfE != null) { // if we couldn't write our stats, stop writing further stats files
				break;
			}
		}

		// if we should save the current game then do so.
		boolean result = false; // default to not ok
		if (mAppState == APP_STATE_PLAY && mBackgammonView != null) {		
			// check if it's the right time to save the game and possibly delete the saved game
			if (mBackgammonView.IsGameSavableNow()) {
				// The save is written only when the board says saving is possible now. Otherwise a
				// finished match deletes its save file, so a finished game is not resumed.
				if (!aRecordsOnly) {
					try {
						outStream = openFileOutput(SAVED_GAME_NAME,MODE_PRIVATE);
						// The open stream is handed to the grid view, which writes the game. A
						// false return makes the whole method return false.
						if (mBackgammonView.SaveCurrentGame(outStream) == false)
							return result;
					} catch (FileNotFoundException e) {
							return result;
					}
				}
			}
			else {
				// if we are over, then we need to delete the save game
				if (mBackgammonView.isMatchOver()) {
					deleteFile(SAVED_GAME_NAME);
				}
			}
		}
		result = true;
		return result;
	}

	/**
	 * Loads records from the internal file or, with aFromSD, from the external backup, which may
	 * be read-only. During play and unless aRecordsOnly, it then restores the saved game. It
	 * returns false only when the save file is missing or the grid view cannot restore it.
	 */
	public boolean restoreGame(boolean aRecordsOnly, boolean aFromSD) {
		int i,j;
	    FileInputStream inStream = null;
	    
		String sdstate;
		boolean mExternalStorageAvailable = false;
		
	    try {
	    	// First try and restore just overall game stats.
	    	if (aFromSD) {
	    		sdstate = Environment.getExternalStorageState();
	    		mExternalStorageAvailable = false;
	    		if (Environment.MEDIA_MOUNTED.equals(sdstate)) {
	    			// We can read and write the media
	    			mExternalStorageAvailable = true;
	    		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdstate)) {
	    			// We can only read the media
	    			mExternalStorageAvailable = true;
	    		} else {
	    			// Something else is wrong. It may be one of many other states, but all we need
	    			//  to know is we can neither read nor write
	    			mExternalStorageAvailable = false;
	    		}
	    		
	    		if (mExternalStorageAvailable) {
	    			// Read the backup version from the SD card
	    			File root = Environment.getExternalStorageDirectory(); 
	    			File file = null;
	    			try { 
	    				// Same folder and file that saveCurrentGame writes, joined into one
	    				// relative path under the storage root.
	    				file = new File(root, AIF_FOLDER + "//" + GAME_FILE_FREE);
	    				inStream = new FileInputStream(file);
	    			} catch (IOException e) { 
	    				inStream = null;
	    				e.printStackTrace();
	    			}
	    		}
	    	}
	    	else {
	    		inStream = openFileInput(SAVED_RECORDS_NAME);
	    	}
			// A missing file means no records are read and the defaults stay.
			if (inStream != null) {
				try {
					byte[] buffer = new byte[4];
					byte[] version = new byte[1];
					inStream.read(version);
					// A version newer than SAVE_VERSION_NUMBER_RECORDS is not read, so the current
					// stats stay unchanged.
					if (version[0] > SAVE_VERSION_NUMBER_RECORDS) {
						assert false; //  too new !!!
					} else if (version[0] < SAVE_VERSION_NUMBER_RECORDS) {
						// older files hold three levels, stored to every other slot
						j = 0;
						// Version-1 files hold three levels, read into slots 0, 2 and 4. This
						// matches the difficulty remap for old settings.
						for(i = 0; i < 3; i++) {
							inStream.read(buffer);
							mStatsPerLevel[j].mMatchWins_User = byteArrayToInt(buffer);
							inStream.read(buffer);
							mStatsPerLevel[j].mMatchWins_CPU = byteArrayToInt(buffer);
							inStream.read(buffer);
							mStatsPerLevel[j].mRoundWins_User = byteArrayToInt(buffer);
							inStream.read(buffer);
							mStatsPerLevel[j].mRoundWins_CPU = byteArrayToInt(buffer);
							inStream.read(buffer);	
							mStatsPerLevel[j].mPointsScored_User = byteArrayToInt(buffer);
							inStream.read(buffer);
							mStatsPerLevel[j].mPointsScored_CPU = byteArrayToInt(buffer);
							inStream.read(buffer);
							mStatsPerLevel[j].mDoublesRolled_User = byteArrayToInt(buffer);
							inStream.read(buffer);
							mStatsPerLevel[j].mDoublesRolled_CPU = byteArrayToInt(buffer);
							inStream.read(buffer);
							mStatsPerLevel[j].mPiecesHit_User = byteArrayToInt(buffer);
							inStream.read(buffer);
							mStatsPerLevel[j].mPiecesHit_CPU = byteArrayToInt(buffer);		
							j += 2;
						}
					} else {
						// Current format: all five levels in order, ten fields each, as written by
						// saveCurrentGame.
						for(i = 0; i < levelsInGame; i++) {
							inStream.read(buffer);
							mStatsPerLevel[i].mMatchWins_User = byteArrayToInt(buffer);
							inStream.read(buffer);
							mStatsPerLevel[i].mMatchWins_CPU = byteArrayToInt(buffer);
							inStream.read(buffer);
							mStatsPerLevel[i].mRoundWins_User = byteArrayToInt(buffer);
							inStream.read(buffer);
							mStatsPerLevel[i].mRoundWins_CPU = byteArrayToInt(buffer);
							inStream.read(buffer);	
							mStatsPerLevel[i].mPointsScored_User = byteArrayToInt(buffer);
							inStream.read(buffer);
							mStatsPerLevel[i].mPointsScored_CPU = byteArrayToInt(buffer);
							inStream.read(buffer);
							mStatsPerLevel[i].mDoublesRolled_User = byteArrayToInt(buffer);
							inStream.read(buffer);
							mStatsPerLevel[i].mDoublesRolled_CPU = byteArrayToInt(buffer);
							inStream.read(buffer);
							mStatsPerLevel[i].mPiecesHit_User = byteArrayToInt(buffer);
							inStream.read(buffer);
							mStatsPerLevel[i].mPiecesHit_CPU = byteArrayToInt(buffer);		
						}
					}
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
				
		} catch (FileNotFoundException e) {
		}
		
		// restore a last game
		if (mAppState == APP_STATE_PLAY && mBackgammonView != null && !aRecordsOnly) {
			// Only reached on the play screen with a board and when a full restore was asked for.
			boolean result = false; // default to not ok
			try {
				inStream = openFileInput(SAVED_GAME_NAME);
				// A save the board rejects is deleted, and the corrupt-file dialog is queued one
				// second later, after the new match is set up.
				if (mBackgammonView.RestoreSavedGame(inStream) == false) {
					deleteFile(SAVED_GAME_NAME);
					mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_SHOW_CORRUPT_MESSAGE), 1000); // restore failed message
					return result;
				}
			} catch (FileNotFoundException e) {
				return result;
			}
		}
		
		// Records-only calls, calls off the play screen and successful restores all return true.
		boolean result = true; // default to ok if it isn't interrupted
		return result;
	}

	// view stack
    private int mViewStackCurrent = 0;
    /**
     * Fixed array holding earlier stages. mViewStackCurrent is the count of entries held.
     */
    private int[] mViewStackContents = new int[MAX_STACK_ENTRIES];
    /**
     * Pushes are silently dropped once MAX_STACK_ENTRIES entries are held.
     */
    private void pushViewStack(int aNew)
    {
    	if(mViewStackCurrent < MAX_STACK_ENTRIES)
    	{
    		mViewStackContents[mViewStackCurrent] = aNew;
    		mViewStackCurrent++;
    	}
    }
    /**
     * Returns -1 on an empty stack. changeCurrentStage_Final treats that as leaving the app.
     */
    private int popViewStack()
    {
    	int aReturn = -1;
    	
    	if(mViewStackCurrent > 0)
    	{
    		mViewStackCurrent--;
    		aReturn = mViewStackContents[mViewStackCurrent];
    	}
    	
    	return aReturn;
    }
	
	// Prep message handler
    class ActivityHandler extends Handler{
        /**
         * Handles the grid view's game events, layout animation ends, AdsMonitor kills and the
         * activity's own delayed messages. All of them run on the UI thread, so it can change
         * views and show dialogs.
         */
        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
            // Animation or refresh finished. It saves after a completed dice roll in a real game,
            // unlocks the board, checks the opening roll and no-move cases, and then moves play
            // on.
            case BackgammonGridView.MESSAGE_ANIMATION_COMPLETE_MOVE:
            case BackgammonGridView.MESSAGE_ANIMATION_COMPLETE_FRAME:
            case BackgammonGridView.MESSAGE_REFRESH_AND_GO_ON:
            {
	        	if(mBackgammonView != null)
	        	{
	        		if(!mBackgammonView.isDemo())
	        		{
	        			if(msg.what == BackgammonGridView.MESSAGE_ANIMATION_COMPLETE_MOVE)
	        			{
	        				if(mBackgammonView.lastMoveWasDiceRoll())
	        				{
	        					// Saving after each completed dice roll in a real game means a
	        					// later restore starts after that roll.
	        					saveCurrentGame(false);
	        				}
	        			}
	        		}
	    	        	
	    	    	mBackgammonView.unlockBoard();
	
	    	    	// check for no legal moves
	    	    	if(!mBackgammonView.isDemo() && !mBackgammonView.isGameOver())
	    	    	{
	    		    	// The opening roll shows who won it. break skips processNextGameStage, and
	    		    	// the dialog's Continue resumes play.
	    		    	if(mBackgammonView.lastMoveWasFirstDiceRoll())
	    		    	{
	    		    		showDialog(BACKGAMMON_DIALOG_WHO_MOVES_FIRST);
	    		    		break;
	    		    	}
	    		    	else
	    		    	{
		    		    	// When a side cannot move, the no-moves label shows and the board
		    		    	// locks. Code 110, queued one second later, hides the label and
		    		    	// continues.
		    		    	if(mBackgammonView.isHumanUnableToMakeAnyMoreMoves())
		    		    	{
		    		    		TextView aTextView = (TextView)findViewById(R.id.NoLegalMoves);
		    		    		aTextView.setVisibility(View.VISIBLE);
		    		    		mActivityHandler.sendMessageDelayed(
		    		    				mActivityHandler.obtainMessage(110), 1000);
		    		    		
		    		    		mBackgammonView.lockBoard();
		    		    		break;
		    		    	}
		    		    	else if(mBackgammonView.isAiUnableToMakeAnyMoreMoves())
		    		    	{
		    		    		TextView aTextView = (TextView)findViewById(R.id.NoLegalMoves);
		    		    		aTextView.setVisibility(View.VISIBLE);
		    		    		mActivityHandler.sendMessageDelayed(
		    		    				mActivityHandler.obtainMessage(110), 1000);
		    		    		
		    		    		mBackgammonView.lockBoard();
		    		    		break;
		    		    	}
	    		    	}
	    	    	}
	    	        	
	    	    	// A forced refresh redraws the board before the next stage is chosen.
	    	    	if(msg.what == BackgammonGridView.MESSAGE_REFRESH_AND_GO_ON)
	    	    	{
	    	    		// forced refresh
                        mBackgammonView.refreshBoardState(false);
	    	    	}
	    	    	processNextGameStage();
	        	}
	        	break;
            }
            case BackgammonGridView.MESSAGE_ANIMATION_COMPLETE_ALPHA:
            {
            	// if last move was a hint - reset
            	if(mBackgammonView != null)
            	{
	    	    	// After a hint's fade finishes, the board is reset to undo the hint.
	    	    	if(mBackgammonView.lastMoveWasAHint())
	    	    	{
	    	        	mBackgammonView.resetAfterHint();
	    	    	}
            	}
            	break;
            }
            case BackgammonGridView.MESSAGE_GAME_OVER:
            {
	        	if(mBackgammonView != null)
	        	{
		    		// set up next game
		    		if(!mBackgammonView.isDemo())
		    		{
		    			// A real game counts the round's stats and shows the score dialog, whose
		    			// Continue starts the next game or ends the match.
		    			UpdateStatsAfterRound();
		    			showDialog(BACKGAMMON_DIALOG_GAME_OVER);
		    		}
		    		else
		    		{
		    			// Demo games start the next game at once and keep playing.
		    			mBackgammonView.setUpNewGame(-1);
		    			mBackgammonView.refreshBoardState(false);
		    			processNextGameStage();
		    		}
	        	}
	        	break;
            }
            case BackgammonGridView.MESSAGE_AI_TAKES:
            {
            	if(mBackgammonView != null)
	        	{
	            	// The AI's answer to the user's double is stored for the response dialog,
	            	// which uses it for its text and to decide whether the round ended.
	            	mDoubleResponse = 1;
	            	showDialog(BACKGAMMON_DIALOG_AI_DOUBLE_RESPONSE);
	        	}
            	break;
            }
            case BackgammonGridView.MESSAGE_AI_DROPS:
            {
            	if(mBackgammonView != null)
	        	{
	            	mDoubleResponse = 0;
	            	showDialog(BACKGAMMON_DIALOG_AI_DOUBLE_RESPONSE);
	        	}
            	break;
            }
            case BackgammonGridView.MESSAGE_PIECE_LANDS:
            {
            	if(mBackgammonView != null)
	        	{
	            	if(!mBackgammonView.isDemo())
	            	{
	                	// Move and roll sounds play only in real games, not demos.
	                	mSoundManager.playSound(SFX_MOVE);
	            	}
	        	}
            	break;
            }
            case BackgammonGridView.MESSAGE_DICE_ROLLED:
            {
            	if(mBackgammonView != null)
	        	{
	            	if(!mBackgammonView.isDemo())
	            	{
	                	mSoundManager.playSound(SFX_ROLL);
	            	}
	        	}
            	break;
            }
            case BackgammonGridView.MESSAGE_ASK_FOR_DICE:
            {
            	// Sent by the grid view when dice are needed from the manual chooser.
            	showDialog(BACKGAMMON_DIALOG_DICE);
            	break;
            }
	        // Code 110 is queued by the no-moves case above. It hides the label, unlocks and
	        // refreshes the board, and moves play on.
	        case 110:
	    	{
	        	TextView aTextView = (TextView)findViewById(R.id.NoLegalMoves);
	        	aTextView.setVisibility(View.INVISIBLE);
	        	mBackgammonView.unlockBoard();
	        	mBackgammonView.refreshBoardState(false);
	    		processNextGameStage();
	    		break;
	    	}
            case MESSAGE_POPUP_STARTUP:
            {
            	// Startup banner from the helper service, queued by the Play button. Skipped when
            	// the service is not bound.
            	if(mBoundService != null)
            	{
            		mBoundService.GetBanner(HelperService.STORE_GOOGLEPLAY, HelperService.MOMENT_STARTUP);
            	}
            	break;
            }
            case MESSAGE_SHOW_CORRUPT_MESSAGE:
            {
            	showDialog(BACKGAMMON_DIALOG_CORRUPT_FILE);
            	break;
            }
            case MESSAGE_RATING_MESSAGE:
            {
            	showDialog(BACKGAMMON_DIALOG_RATING);
            	break;
            }
            case MESSAGE_SHOW_FREE_WARNING:
            {
                showDialog(BACKGAMMON_DIALOG_FREE_WARNING);
                break;
            }
            case MESSAGE_SHOW_NEW_FEATURE:
            {
                showDialog(BACKGAMMON_DIALOG_VERSION_POPUP);
                break;
            }
            case MESSAGE_BACKGAMMON_KICK_OFF_ADS:
            {
                // Runs only when the current layout has an ad container. It refreshes the network
                // from the service and gives the container the handler, which carries its kill
                // messages.
                if(findViewById(R.id.adcontainer) != null)
                {
                	GetAdNetwork();
                	AdsMonitor layout = (AdsMonitor)findViewById(R.id.adcontainer);
                	layout.InitAdsMonitor(mActivityHandler);
                	
                	// No ads are requested on SDK 3 or 4.
                	if((!Build.VERSION.SDK.contentEquals("3")) && (!Build.VERSION.SDK.contentEquals("4")))
    	    		{
                		
                		// MoPub is used while it is the chosen network and fewer than two heavy
                		// kills have happened. Otherwise the AdMob branch runs.
                		if((mAdNetwork == HelperService.ADNETWORK_MOPUB) && (mHeavyAdAttempts < MOPUB_HEAVY_ATTEMPT_LIMITS))
                		{
                			if(mAdView != null)
                			{
            					mAdView.setOnAdLoadedListener(mMoPubLoadedListener);
            					mAdView.setOnAdFailedListener(mMoPubFailedListener);
            					
                				// The large unit is used only on the xlarge layout with
                				// mScreenSize[1] of at least 728. On a smaller xlarge screen the
                				// regular unit is used and the title is hidden.
                				if(findViewById(R.id.xlarge_layout_tag) == null)
        	                	{
                					mAdView.setAdUnitId(MOPUB_ID);
        	                	}
        	                	else
        	                	{
        	                		if(mScreenSize[1] >= 728)
        	                		{
        	                			mAdView.setAdUnitId(MOPUB_ID_LARGE);
        	                		}
        	                		else
        	                		{
        	                			mAdView.setAdUnitId(MOPUB_ID);
        	                			
        	                			if(findViewById(R.id.Title) != null)
        	                			{
        	                				findViewById(R.id.Title).setVisibility(View.INVISIBLE);
        	                			}
        	                		}
        	                	}
                				mAdView.loadAd();
                			}
	                	}
                		else if((mAdNetwork == HelperService.ADNETWORK_ADMOB) || (mHeavyAdAttempts >= MOPUB_HEAVY_ATTEMPT_LIMITS))
                		{
                			// Any earlier MoPub or AdMob view is destroyed before a new AdMob view
                			// is made, so only one banner is ever attached.
                			if(mAdView != null)
        					{
                				mAdView.destroy();
                				mAdView = null;
        					}
                			if(mBackupAdmobAd != null)
        					{
                				mBackupAdmobAd.destroy();
                				mBackupAdmobAd = null;
        					}
                			
        					// After two heavy kills a standard banner size is always used.
        					if(mHeavyAdAttempts >= MOPUB_HEAVY_ATTEMPT_LIMITS)
        					{
        						// heavy ads failed twice - fall back to a plain banner
        						mBackupAdmobAd = new AdView(mActivityContext, AdSize.BANNER, "ADMOB_PUBLISHER_ID");
        					}
        					else
        					{
        						// The leaderboard size is used on the xlarge layout when
        						// mScreenSize[1] is at least 728. Otherwise the standard banner
        						// size is used, and the two sizes are created with different id
        						// strings.
        						AdSize aAdSize = AdSize.BANNER;
        				        if(findViewById(R.id.xlarge_layout_tag) != null)
        	                	{
        	                		if(mScreenSize[1] >= 728)
        	                		{
        	                			aAdSize = AdSize.IAB_LEADERBOARD;
        	                		}
        	                	}
        				        
        				        if(aAdSize == AdSize.BANNER)
	            				{
        				        	mBackupAdmobAd = new AdView(mActivityContext, aAdSize, " ");
	            				}
        				        else
        				        {
        				        	mBackupAdmobAd = new AdView(mActivityContext, aAdSize, "ADMOB_PUBLISHER_ID");
        				        }
        					}

        	    			AdRequest aAdRequest = new AdRequest();
        	    			if((aAdRequest != null) && (mBackupAdmobAd != null))
        	    			{
        	                    aAdRequest.addExtra("dcssa", "1"); 
        	                    
        	    				// Loads the request and adds the banner to fill the container. The
        	    				// container is invalidated even when no view was added.
        	    				mBackupAdmobAd.loadAd(aAdRequest);
        	    				
        	    				FrameLayout.LayoutParams aParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT);
        	    				layout.addView(mBackupAdmobAd, aParams);
        	    			}
        	    			layout.invalidate();
					    }
                	}
                }
            	break;
            }
            case AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START:
            {
            	if(findViewById(R.id.AIF_LinearLayout) != null)
	    		{
	    			AIF_LinearLayout aLinearLayout = (AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout);
	    			// Passes the animation-start notice back to the layout that sent it.
	    			aLinearLayout.animationEndMessageReceived();
	    		}
            	break;
            }
            case AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END:
            {
            	// The dismiss animation has ended, so the stage stored by
            	// changeCurrentStage_Request is now shown.
            	changeCurrentStage_Final(mMoveToAfterDismissLayout);
            	break;
            }
            case AdsMonitor.MESSAGE_ADSMONITOR_KILL_AD:
            {
                // Example: the first kill makes 1 and MoPub is retried in 0.5 s. The second makes
                // 2, MoPub is destroyed and the retry uses AdMob. Kills three and four make 3 and
                // 4, and at 4 no retry is queued.
                mHeavyAdAttempts++;
                if(mHeavyAdAttempts >= MOPUB_HEAVY_ATTEMPT_LIMITS)
                {
                	AdsMonitor layout = (AdsMonitor)findViewById(R.id.adcontainer);
                	if(mAdView != null)
    				{
    					mAdView.destroy();
    					mAdView = null;
    				}
                	if(layout != null)
                	{
                		layout.removeAllViews();
                	}
                }
                
                if(mHeavyAdAttempts < OVERALL_HEAVY_ATTEMPT_LIMITS)
                {
                	// retry adverts
                	mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_BACKGAMMON_KICK_OFF_ADS), 500);
                }
                
	        	// Every kill is logged with value 1 when an analytics session is open.
	        	if(tracker != null)
	        	{
	        		tracker.trackEvent(mVersionName + " Event", "Kill Ads - Heavy", null, 1);
	        	}

                break;
            }
            default:
                break;
            }
        }
    };
    
    
    // backup admob ads
    private AdView mBackupAdmobAd = null;


    // SoundManager class
    public class SoundManager {
        /**
         * Sound effect player. The pool plays up to four streams on the music stream at once.
         */
        private SoundPool mSoundPool; 
        private AudioManager  mAudioManager;
        private Context mContext;
        
        public boolean mSfxOn;
       
        private int[] mLoadedSFXIDs;
       
        /**
         * Must run before addSound or playSound, because it creates the pool, the audio manager
         * reference and the id table.
         */
        public void initSounds(Context theContext, int aTotalSounds) {
       	mContext = theContext;
       	mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
       	mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
       	mLoadedSFXIDs = new int[aTotalSounds];
        }
       
        public void addSound(int index, int SoundID)
        {
       	// Stores the pool's sample id at the caller's index, so playSound uses the same SFX_
       	// index.
       	mLoadedSFXIDs[index] = mSoundPool.load(mContext, SoundID, 1);
        }
       
        public void playSound(int index) {
            if(mSfxOn)
            {
                   // Volume is the current music stream level over its maximum. Example: level 7
                   // of 15 plays at about 0.47 on both channels. Nothing plays when sound is off.
                   float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                   streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                   mSoundPool.play(mLoadedSFXIDs[index], streamVolume, streamVolume, 1, 0, 1f);
            }
        }
       
        public void playLoopedSound(int index) {
            if(mSfxOn)
            {
                   float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                   streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                   // Same as playSound but with loop count -1, which makes the pool repeat the
                   // sample until it is stopped.
                   mSoundPool.play(mLoadedSFXIDs[index], streamVolume, streamVolume, 1, -1, 1f);
            }
        }
       
        /**
         * Raises or lowers the music stream one step and shows the system volume bar. Used by the
         * volume keys in dispatchKeyEvent.
         */
        public void increaseVolume()
        {
        	if(mAudioManager != null)
        	{
        		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,  
                        AudioManager.ADJUST_RAISE,  
                        AudioManager.FLAG_SHOW_UI);
        	}
        }
       
        public void decreaseVolume()
        {
        	if(mAudioManager != null)
        	{
        		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,  
                        AudioManager.ADJUST_LOWER,  
                        AudioManager.FLAG_SHOW_UI);
        	}
        }
    }
    
}
