package uk.co.zalnovik.backgammonfree;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.mopub.mobileads.MoPubView;
import java.io.FileNotFoundException;
import java.util.Random;

import uk.co.zalnovik.fireballUI.ActionBarAPIWrapper;
import uk.co.zalnovik.fireballUI.HelperAPIs;

public class BackgammonFreeActivity extends Activity 
{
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
	
	private MoPubView mAdView = null;
	
	private static final int[] playToArray                      = { 1, 3, 5, 7, 11, 15 };
	private static final int[] difficultyArray                  = { 15, 20, 25, 28, 30 };
	private static final int[] boardButtonResIDs                = { R.drawable.src_wood, R.drawable.src_marble };
	private static final int[] boardButtons                     = { R.drawable.src_board1, R.drawable.src_board2 };
	private static final int[] pieceButtons                     = { R.drawable.src_piece1, R.drawable.src_piece2 };
	private static final int[] firstPlayerW                     = { R.drawable.src_white, R.drawable.src_white_02 };
	private static final int[] firstPlayerB                     = { R.drawable.src_black, R.drawable.src_black_02 };
	private static final int[] playerImageW                     = { R.drawable.piece_w, R.drawable.piece_w_02 };
	private static final int[] playerImageB                     = { R.drawable.piece_b, R.drawable.piece_b_02 };
	
	private int mTotalCrossPromAds = 12;
	private String[] crossProm_Name        = { "Chess", "Checkers", "Backgammon", "Four in a Line",  "Reversi",  "Solitaire", "Move it!",  "Sticky Blocks", "Sudoku",    "Spades",  "Hearts",  "Gin Rummy" };
	
	private String[] crossProm_Name_Small  = { "Chess", "Checkers", "Back\ngammon", "Four in a Line", "Reversi",  "Solitaire", "Move it!",  "Sticky Blocks", "Sudoku",    "Spades",  "Hearts",  "Gin Rummy" };
	
	
	private String[] crossProm_Package = { "chess",       "checkers",  "backgammon",  "fial",             "rr",       "solitaire", "moveit", "stickyblocks", "sudoku",      "spades",  "hearts",  "ginrummy" };
	private boolean[] crossPromPaidInstalled        = new boolean[ 12 ];
	private Activity mActivityContext;
	private ActivityHandler mActivityHandler = new ActivityHandler();
	
	private BackgammonGridView mBackgammonView;
	private int mViewStackCurrent        = 0;
	private int mGeneralScreenSize       = 1;
	private int mConfigScreenSize        = 0;
	
	private Typeface mBackgammonFont = null;
	public boolean mActionBarActive  = false;
	private Interpolator mInterp_in  = null;
	private Interpolator mInterp_out = null;
	
	private SoundManager mSoundManager;
	private boolean mLastIntroSoundChoice;
	
	private int mAppState          = -1;
	private int mAppState_Previous = -1;

	private int mHumanPlayers = 1;
	private int mStatsDifficulty;
	private int mPlayAs;
	private int mDifficulty;
	private boolean mCheatTestOn;
	private int mPlayTo;
	private boolean mDoublingDice;
	private boolean mCrawfordRule;
	private boolean mShowLegalMoves;
	private boolean mScreenTransitions;
	private boolean mFastAnimations;
	private boolean mInvertPieces;
	private boolean mHideStatusBar;
	private boolean mBackIsAllowed;

	private int mVersionDialogDoneUpTo;
	
	private int mBoardSelection;
	private int mPieceSelection;
	
	public void changeCurrentStage_Final( int aNewStage )
	{  
		mAppState_Previous = mAppState;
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
		
		
		cleanUpStage( mAppState_Previous );
		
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
					
					mBackgammonView.initView( mActivityHandler, null, null, null, null, null, null, null, null, null, mFastAnimations, mBoardSelection, mPieceSelection, mShowLegalMoves, mInvertPieces, false );				
					mBackgammonView.setUpNewMatch( 1, -1, 30, false, false );
					
					try {
						openFileInput( "backgammon-saverecords.save" );
						restoreGame( true, false );
					}
					catch( FileNotFoundException fnf ) {
						// no records in internal storage, use the SD card
						restoreGame( true, true );
					}
					
					findViewById( R.id.ButtonPlay ).requestFocus();
					((CheckBox)findViewById( R.id.Intro_CheckBox )).setChecked( mLastIntroSoundChoice );
					if ( mConfigScreenSize < 3 ) {
						int textHeight = width / 34;
						int playHeight = height / 16;
						if ( mGeneralScreenSize == 2 )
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
					
					if ( mViewStackCurrent <= 2 )
						((TextView)findViewById( R.id.CrossProm_ExitButton )).setText( R.string.continue_message );
					else
						((TextView)findViewById( R.id.CrossProm_ExitButton )).setText( R.string.back );
					
					// randomly reorder the buttons
					Random rand = new Random();
					int i;
					for ( i = 0; i < crossPromSlots_Random.length * 2; i++ ) {
						int a = rand.nextInt( crossPromSlots_Random.length - 1 );
						int b = rand.nextInt( crossPromSlots_Random.length - 1 );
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
					
					for ( i = 0; i < mTotalCrossPromAds; i++ ) {
						// Initialize all the buttons
						ImageButton button = (ImageButton)findViewById( crossPromButtons_Random[ i ] );
						button.setImageResource( crossProm_Images[ i ] );
						button.setOnClickListener( mClickListener );
						
						if ( mConfigScreenSize == 1 ) {
							((TextView)findViewById( crossPromText_Random[ i ] )).setText( crossProm_Name_Small[ i ] );
						}
						else {
							((TextView)findViewById( crossPromText_Random[ i ] )).setText( crossProm_Name[ i ] );
						}
						((TextView)findViewById( crossPromText_Random[ i ] )).setTypeface( mBackgammonFont, Typeface.BOLD );
						
						// Note which paid apps are already installed
						crossPromPaidInstalled[ i ] = false;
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
					((ImageButton) findViewById( R.id.CrawfordOn  )).setVisibility( ( mDoublingDice ) && ( mPlayTo > 0 ) ? View.VISIBLE : View.INVISIBLE );
					((ImageButton) findViewById( R.id.CrawfordOff )).setVisibility( ( mDoublingDice ) && ( mPlayTo > 0 ) ? View.VISIBLE : View.INVISIBLE );
					
					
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
					if ( mConfigScreenSize >= 4 )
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
					mBackIsAllowed = false;
					
					// Narrow screens get the small layouts.
							if ( width < 400 ) {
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
							if ( ( mBackgammonView != null ) && ( !aHasFocus ) && ( mBackgammonView.isHumanPieceMove() ) )
								mBackgammonView.requestFocus();
						}
						
					});
					if ( mActionBarActive ) {
						findViewById( R.id.ButtonRoll   ).setOnTouchListener( mActionBarClearOnTouchListener );
						findViewById( R.id.ButtonDouble ).setOnTouchListener( mActionBarClearOnTouchListener );
						findViewById( R.id.MakeDoubleDecision ).setOnTouchListener( mActionBarClearOnTouchListener );
						findViewById( R.id.ButtonUndo   ).setOnTouchListener( mActionBarClearOnTouchListener );
						mBackgammonView.setOnTouchListener( mActionBarClearOnTouchListener );
					}
					
					mAdView = (MoPubView) findViewById(R.id.adview);
					mActivityHandler.sendMessageDelayed( mActivityHandler.obtainMessage( 999 ), 3000 );

					int     playAs = mPlayAs;
					if ( mInvertPieces)
						playAs = 1 - playAs;
					boolean doublesActive = mDoublingDice;
					
					if ( mAppState_Previous == APP_STATE_NEW_GAME ) {
						restoreGame( true, false ); // records only
						mBackgammonView.setUpNewMatch( playToArray[ mPlayTo ], ( mHumanPlayers == 1 ? playAs : 2 ), difficultyArray[ mDifficulty ], doublesActive, ( mCrawfordRule && ( mPlayTo > 0 ) ) );
					}
					else {
						if ( ( mAppState_Previous == APP_STATE_SPLASH ) || ( ( mAppState_Previous == APP_STATE_CROSS_PROMO ) && ( aNewStage != -1 ) ) ) {
							// put the new game screens on the stack so Back leads to them
							pushViewStack( APP_STATE_NEW_GAME );
							pushViewStack( APP_STATE_NEW_GAME_EXTRA );
						}
							
						if ( !restoreGame( false, false ) )
							mBackgammonView.setUpNewMatch( playToArray[ mPlayTo ], ( mHumanPlayers == 1 ? playAs : 2 ), difficultyArray[ mDifficulty ], doublesActive, ( mCrawfordRule && ( mPlayTo > 0 ) ) );
					}
					
					((TextView)findViewById( R.id.Name1 )).setText( getPlayerNameID( 0, false ) );
					((TextView)findViewById( R.id.Name2 )).setText( getPlayerNameID( 1, false ) );
					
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
					 Linkify.addLinks( (TextView)findViewById( R.id.TextView02 ), Linkify.ALL );
				}				
				break;
			
		}
		
		if ( findViewById( R.id.AIF_LinearLayout ) != null ) {
			((AIF_LinearLayout)findViewById( R.id.AIF_LinearLayout )).setActivityHandler( mActivityHandler );
			((AIF_LinearLayout)findViewById( R.id.AIF_LinearLayout )).setAnimationsActive( mScreenTransitions );
			((AIF_LinearLayout)findViewById( R.id.AIF_LinearLayout )).setInterpolators( mInterp_in, mInterp_out );
		}
	
		// auto-hide the action bar
		if ( mActionBarActive ) {
			ActionBarAPIWrapper.hideActionBar( mActivityContext );
			if ( findViewById( R.id.blocker ) != null )
				findViewById( R.id.blocker ).setVisibility( View.GONE );
		}
		
	}



}
