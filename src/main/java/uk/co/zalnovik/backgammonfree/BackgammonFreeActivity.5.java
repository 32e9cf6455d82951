package uk.co.zalnovik.backgammonfree;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import uk.co.zalnovik.fireballUI.ActionBarAPIWrapper;
import uk.co.zalnovik.onlinepromo.HelperService;

public class BackgammonFreeActivity extends Activity {

/**
 * @brief	AI strength values for the difficulty levels
 */
private final static int difficultyArray[] = {15, 20, 25, 28, 30};

/**
 * @brief Main backgammon gridview  
 */
private BackgammonGridView mBackgammonView;

/**
 * @brief Reference to the music soundmanager 
 */
private SoundManager mSoundManager;

/**
 * @brief The current desired stage by the application logic 
 */
private int mAppState = -1;

public boolean mActionBarActive = false;

/**
 * @brief True if Screen animations/transitions are allowed 
*/
private boolean mScreenTransitions;

private int mMoveToAfterDismissLayout;

/**
 * @brief True if back button allowed 
*/
private boolean mBackIsAllowed;

/**
 * @brief The context for this app's activity 
*/
private Activity mActivityContext;

private boolean mIsBound = false;

private HelperService mBoundService = null;

private int mAdNetwork;

private int getPlayerNameID(int aPlayer, boolean aCourse)
{
	int result;
	
	if (mBackgammonView != null)
	{
		if (mBackgammonView.m_playerType[0] == 0 && mBackgammonView.m_playerType[1] == 0)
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

			int p0 = (mBackgammonView.m_playerType[0] == 0) ? (R.string.player):computer;
			int p1 = (mBackgammonView.m_playerType[1] == 0) ? (R.string.player):computer;
			
			result = (aPlayer == 0) ? (p0):(p1);
		}
	}
	else
	{
		result = R.string.player;
	}
	
	return result;
}

@Override
protected void onPrepareDialog(int id, Dialog dialog) 
{
	switch (id)
	{
		case 2: // stats dialog
			if (mBackgammonView != null)
			{
				if (mBackgammonView.isMatchOver())
				{
					((TextView)dialog.findViewById(R.id.Title)).setText(R.string.stat_title_1);
				}
				else
				{
					if (mBackgammonView.isMatchOver())
					{
						((TextView)dialog.findViewById(R.id.Title)).setText(R.string.stat_title_2);
					}
					else
					{
						((TextView)dialog.findViewById(R.id.Title)).setText(R.string.stat_title_3);
					}
				}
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
		
		case 8: // choose dice dialog
			if (mBackgammonView != null)
			{
				int currentPlayer = mBackgammonView.eng_getCurrentPlayer();
		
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
		
		menu.clear();
		
		int theStage = mAppState;
		
		if (mActionBarActive)
		{
			MenuInflater inflater = getMenuInflater();
				
			switch (mAppState)
			{
			case 7:
				if (mBackgammonView.IsGameInterruptibleNow())
				{
					if (mBackgammonView.isGameOver() || !mBackgammonView.isHumanPieceMove())
					{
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
			if (mAppState == 7 && mBackgammonView != null && !mBackgammonView.IsGameInterruptibleNow()) return false;
			// No menu while the layout is not fully shown
			if (findViewById(R.id.AIF_LinearLayout) != null && ((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).getLayoutState() != 1) return true;
				
		    /* Add the items for the current stage */
		 switch(theStage)
		 {
			case 7:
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
			case 0:
				menu.add(0, R.id.menuitem5, 0, getString(R.string.save_and_quit)).setIcon(R.drawable.ic_menu_close_clear_cancel);
				break;
				
			case 6:
				menu.add(0, R.id.menuitem5, 0, getString(R.string.save_and_quit)).setIcon(R.drawable.ic_menu_close_clear_cancel);
				break;
				
			case 2:
			case 3:
				menu.add(0, R.id.menuitem4, 0, getString(R.string.settings)).setIcon(R.drawable.ic_menu_preferences);
			case 1:
			case 4:
			case 5:
			case 9:
			case 8:
			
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
			ActionBarAPIWrapper.hideActionBar(mActivityContext);
			if (findViewById(R.id.blocker) != null) {
				findViewById(R.id.blocker).setVisibility(View.GONE);
			}

		}
		
		switch (item.getItemId())
	    {
	    case R.id.menuitem3:
	    	mSoundManager.playSound(0);
	       	changeCurrentStage_Request(5, false);
			result = true;
	        break;
	    case R.id.menuitem5:
	    	mSoundManager.playSound(0);
			finish();
			result = true;
	        break;

	    case R.id.menuitem4:
	    	mSoundManager.playSound(0);
			changeCurrentStage_Request(4, false);
			result = true;
	        break;
	        
	    case R.id.menuitem8:
	    	mSoundManager.playSound(0);
	    	showDialog(2);
			result = true;
	        break;
	    case R.id.menuitem9:
	    	mSoundManager.playSound(0);
			changeCurrentStage_Request(8, false);
			result = true;
	        break;
	        
	    case R.id.menuitem2:
	    	mSoundManager.playSound(0);
			changeCurrentStage_Request(1, false);
			result = true;
	        break;

	    case R.id.menuitem10:
	    	mSoundManager.playSound(0);
	    	showDialog(9);
			result = true;
	        break;
	        
	    case R.id.menuitem1:
	    	mSoundManager.playSound(0);
			if (testLeaveGame(-1) == true)
				{
				popViewStack();
				changeCurrentStage_Request(-1, false);
				}
			result = true;
			break;

	    case R.id.menuitem7:
	    	if (mBackgammonView.isHumanPieceMove() && !mBackgammonView.isAIMove() && !mBackgammonView.isGameOver() && mBackgammonView.IsGameInterruptibleNow())
	    	{
	        	mSoundManager.playSound(0);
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
		case 0:
			if (findViewById(R.id.AIF_LinearLayout) == null || ((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).getLayoutState() == 1)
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
		
		if (mAppState == 7)
		{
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
				
				if (findViewById(R.id.AIF_LinearLayout) != null && ((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).getLayoutState() != 1) return true;
	
				if (testLeaveGame(-1) == true)
				{
					changeCurrentStage_Request(-1, true);
				}

			}
		}
		else
		if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)
		{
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
		boolean result = true;
		
		if (mAppState == 7 && !mBackgammonView.isMatchOver())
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
						showDialog(4);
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
		closeOptionsMenu();

		if (mActionBarActive) {
			ActionBarAPIWrapper.hideActionBar(mActivityContext);
			if (findViewById(R.id.blocker) != null) {
				findViewById(R.id.blocker).setVisibility(View.GONE);
			}
		}
		
		
		if (mBackgammonView != null) mBackgammonView.handlerCleanUp();

		// Leaving a game in progress: save it
		if (mAppState == 7)
		{
			if (findViewById(R.id.adcontainer) != null)
			{
				((FrameLayout)findViewById(R.id.adcontainer)).setVisibility(View.INVISIBLE);
			}

			if (aNewStage != -1)
			{
				// Don't allow pieces to be in mid air when leaving the app
				if (mBackgammonView.IsGameInterruptibleNow())
				{
					if (!saveCurrentGame(false))
					{
						// Clean it up!
						deleteFile ("backgammon-savegame.save");
						return;
					}
				}
			}
			else
			{
				saveCurrentGame(true);
				deleteFile ("backgammon-savegame.save");
			}
			
		}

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
	
}
