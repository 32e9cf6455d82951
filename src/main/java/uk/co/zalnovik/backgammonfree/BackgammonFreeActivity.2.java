package uk.co.zalnovik.backgammonfree;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import java.io.FileNotFoundException;

import uk.co.zalnovik.fireballUI.ActionBarAPIWrapper;
import uk.co.zalnovik.fireballUI.HelperAPIs;

public class BackgammonFreeActivity extends Activity 
{    
	private String[] crossProm_Package = {	"chess", "checkers", "backgammon", "fial", "rr", 
											"solitaire", "moveit", "stickyblocks", "sudoku", "spades", "hearts", "ginrummy",
										 };
	private boolean[] crossPromPaidInstalled = new boolean[12];

	private static final int[] boardButtons = {	R.drawable.src_board1, R.drawable.src_board2 } ;
	private static final int[] pieceButtons = {	R.drawable.src_piece1, R.drawable.src_piece2 } ;
	
	private int mBoardSelection;
	private int mPieceSelection;
	
	public boolean mActionBarCompatible = false;
	public boolean mActionBarActive = false;

	private boolean mShowLegalMoves;
    private boolean mLastIntroSoundChoice;
    
    //helper classes
    private ActivityHandler mActivityHandler = new ActivityHandler();
    private BackgammonGridView mBackgammonView;
    private Activity mActivityContext;
    private String mVersionName = null;

	private int mAppState_Previous = -1;
	private int mHumanPlayers = 1;
	private int mDifficulty;
	private int mPlayTo;
	private boolean mCrawfordRule;
	private boolean mDoublingDice;
	private int mStatsDifficulty;
	private boolean mHideStatusBar;
	private boolean mScreenTransitions;
	private boolean mFastAnimations;
	private boolean mInvertPieces;
	private boolean mCheatTestOn;
	private int mPlayAs;//White
	private boolean mCrawfordMessageDone;
	private int mRunCount;
		
	//track analytics for this app
	public EasyTracker tracker = null;
	
	//sounds scheme
	private SoundManager mSoundManager;	
	
	private View.OnClickListener mClickListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			switch (v.getId()) 
			{
				case R.id.HardButton:
					changeCurrentStage_Request(1, false);
					break;
				case R.id.EasyButton:
					mHumanPlayers = 1;
					changeCurrentStage_Request(3, false);
					break;
				case R.id.MediumButton:
					mHumanPlayers = 2;
					changeCurrentStage_Request(3, false);
					break;
				case R.id.StatsButton:
					changeCurrentStage_Request(8, false);
					break;
				case R.id.HelpButton:
					changeCurrentStage_Request(5, false);
					break;
				case R.id.OptionsButton:
					changeCurrentStage_Request(4, false);
					break;
				case R.id.MakeDoubleDecision:
					processNextGameStage();
					break;
				case R.id.ButtonUndo:
					if (mBackgammonView.isBoardLocked() == false ) 
					{
						mBackgammonView.rewindSingleMove( false );
						processNextGameStage();
					}
					break;
				case R.id.ButtonRoll:
					if (mBackgammonView.isBoardLocked() == false ) 
					{
						if (mCheatTestOn == true)
						{							
							showDialog(8);//manual dice dialog
						}
						else
						{
							mBackgammonView.makeDiceRollMove(0, 0);
							
							//send event to Analytics
					        if (tracker != null)
					        {
								if (mBackgammonView.m_animateMoveInfo[0] == 3)
								{
									int diceRoll_1 = mBackgammonView.m_animateMoveInfo[1];
									int diceRoll_2 = mBackgammonView.m_animateMoveInfo[2];
									tracker.trackEvent(""+mVersionName + " Event", "First DiceRoll", ""+diceRoll_1+"_"+diceRoll_2 , 0);
								}
					        }
						}
						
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
				case R.id.ButtonPlay:
				{
					mSoundManager.mSfxOn = ((CheckBox)findViewById(R.id.Intro_CheckBox)).isChecked();
					mLastIntroSoundChoice = mSoundManager.mSfxOn;
					
					//start new game or load game?
					if (mRunCount%5 == 0 )
					{
						changeCurrentStage_Request(1, false);
					}
					else
					{
						try {
							openFileInput("backgammon-savegame.save");
							changeCurrentStage_Request( 7,  false ); //saved game exists			
						} catch (FileNotFoundException e) {
							changeCurrentStage_Request( 2,  false ); //no saved game
						}
						
						//show banner
						if (HelperAPIs.getAndroidVersion() >= 8)
						{
							mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(900), mScreenTransitions ? 2000 : 50);
						}
					}
					break;
				}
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
					changeCurrentStage_Request( 7,  false );
					break;					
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
				    	if (v.getId() == R.id.PlayTo1) mPlayTo = 0;
				    	else if (v.getId() == R.id.PlayTo2) mPlayTo = 1;
				    	else if (v.getId() == R.id.PlayTo3) mPlayTo = 2;
				    	else if (v.getId() == R.id.PlayTo4) mPlayTo = 3;
				    	else if (v.getId() == R.id.PlayTo5) mPlayTo = 4;
				    	else  mPlayTo = 5;
				    	//update Crawford settings visibility
				    	((TextView)findViewById(R.id.TextView06)).setVisibility((mDoublingDice && (mPlayTo > 0)) ? View.VISIBLE : View.INVISIBLE);
				    	((ImageButton)findViewById(R.id.CrawfordOn)).setVisibility((mDoublingDice && (mPlayTo > 0)) ? View.VISIBLE : View.INVISIBLE);
				    	((ImageButton)findViewById(R.id.CrawfordOff)).setVisibility((mDoublingDice && (mPlayTo > 0)) ? View.VISIBLE : View.INVISIBLE);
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
				    	if (v.getId() == R.id.DoublingDiceOn) mDoublingDice = true;
				    	else mDoublingDice = false;
				    	//update Crawford settings visibility
				    	((TextView)findViewById(R.id.TextView06)).setVisibility((mDoublingDice && (mPlayTo > 0)) ? View.VISIBLE : View.INVISIBLE);
				    	((ImageButton)findViewById(R.id.CrawfordOn)).setVisibility((mDoublingDice && (mPlayTo > 0)) ? View.VISIBLE : View.INVISIBLE);
				    	((ImageButton)findViewById(R.id.CrawfordOff)).setVisibility((mDoublingDice && (mPlayTo > 0)) ? View.VISIBLE : View.INVISIBLE);
					}
					break;
				case R.id.CrawfordOn:
				case R.id.CrawfordOff:
					{
				    	((ImageButton)findViewById(R.id.CrawfordOn)).setAlpha(128);
				    	((ImageButton)findViewById(R.id.CrawfordOff)).setAlpha(128);
				    	((ImageButton)v).setAlpha(255);
				    	if (v.getId() == R.id.CrawfordOn) 
				    	{
				    		mCrawfordRule = true;
					    	if (mCrawfordMessageDone == false)
					    	{
					    		showDialog(12);//CrawfordMessageDlg
					    		mCrawfordMessageDone = true;
					    	}
				    	}
				    	else mCrawfordRule = false;
					}
					break;
					
				//Help screen
				case R.id.Help_RulesButton:
					changeCurrentStage_Request(6, false);
					break;
				case R.id.Help_ExitButton:
					changeCurrentStage_Request(-1, false);
					break;		
				case R.id.Stats_ResetButton:
				    	showDialog(14);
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
					if (mAppState_Previous == 0) //was in main menu
					{
						try {
							openFileInput("backgammon-savegame.save");
							changeCurrentStage_Request( 7,  false ); //saved game exists			
						} catch (FileNotFoundException e) {
							changeCurrentStage_Request( 2,  false ); //no saved game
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
		            changeCurrentStage_Request(9, false);
					break;
				case R.id.Settings_RecommendButton:
					{
				    	showDialog(3);//RecommendDialog
					}
					break;
				case R.id.Settings_ExitButton:
					changeCurrentStage_Request(-1, false);
					break;		
				case R.id.Settings_CheckBox05:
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

						getWindow().setFlags(
					            WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				                WindowManager.LayoutParams.FLAG_FULLSCREEN);
						if (mActionBarActive == false)
						{
							getWindow().setFlags(
						            0x00000200, //WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
					                0x00000200);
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
					            0x00000200);//WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						}
					}
					break;

				case R.id.Settings_CheckBox03:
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
				mSoundManager.playSound(0);
			}
		}
	};
}
