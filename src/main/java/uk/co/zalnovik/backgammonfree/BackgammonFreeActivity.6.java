package uk.co.zalnovik.backgammonfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.google.ads.AdView;
import com.mopub.mobileads.MoPubView;
import java.util.List;

/**************************************************************
 * This is the main activity class of the application.
 *
 **************************************************************/
public class BackgammonFreeActivity extends Activity 
{
    private int mTotalCrossPromAds = 12; //Must not exceed the length of crossPromSlots_Random[] and crossPromButtons_Random[]
    
    private MoPubView mAdView = null;
    private BackgammonGridView mBackgammonView;
    private AdView mBackupAdmobAd = null;
    
	public void cleanUpStage(int aNewStage){
		int i = 0;
		if (aNewStage != -1){
			//Remove older views
			if (mBackgammonView != null){
				mBackgammonView.cleanUpGridBaseView();
				mBackgammonView = null;
			}
			switch (aNewStage){
    			case 0: //Main menu
        			findViewById(R.id.ButtonPlay).setOnClickListener(null);
        			findViewById(R.id.ButtonPlay).clearFocus();
        			break;
    			case 1: //Cross promotion ads
    				//Clear images, listeners and focus of the ad buttons and empty their slots
        			for (i = 0; i < mTotalCrossPromAds; i++){
        				if (findViewById(crossPromButtons_Random[i]) != null){
        					ImageButton btnTemp = ((ImageButton)findViewById(crossPromButtons_Random[i]));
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
    			case 2: //Difficulty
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
    			case 3: //New game settings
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
    			case 4: //Options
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
    			case 5: //Help
				    findViewById(R.id.Help_ExitButton).setOnClickListener(null);
				    findViewById(R.id.Help_RulesButton).setOnClickListener(null);
				
    				//Clear focuses
    				findViewById(R.id.ScrollView).clearFocus();
    				findViewById(R.id.Help_ExitButton).clearFocus();
				    findViewById(R.id.Help_RulesButton).clearFocus();
    				break;
    			case 6: //Rules
				    findViewById(R.id.Help_ExitButton).setOnClickListener(null);
				
    				//Clear focuses
    				findViewById(R.id.ScrollView).clearFocus();
    				findViewById(R.id.Help_ExitButton).clearFocus();
    				break;
    			case 7: //Play
				    findViewById(R.id.ButtonRoll).setOnClickListener(null);
				    findViewById(R.id.ButtonDouble).setOnClickListener(null);
				    findViewById(R.id.ButtonUndo).setOnClickListener(null);
				    findViewById(R.id.MakeDoubleDecision).setOnClickListener(null);
				    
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
    			case 8: //Stats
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
    			case 9: //Cheat options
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

}
