package uk.co.zalnovik.backgammonfree;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.mopub.mobileads.MoPubView;
import uk.co.zalnovik.fireballUI.AdsMonitor;
import uk.co.zalnovik.onlinepromo.HelperService;

public class BackgammonFreeActivity extends Activity {

	private BackgammonGridView mBackgammonView;
	private SoundManager mSoundManager;

	private int mDoubleResponse;
	private int mMoveToAfterDismissLayout;
	private int mAdNetwork;
	private int mHeavyAdAttempts = 0;
	
    private Activity mActivityContext;
    private MoPubView mAdView = null;
	
	MoPubView.OnAdLoadedListener mMoPubLoadedListener = new MoPubView.OnAdLoadedListener(){
		@Override
		public void OnAdLoaded(MoPubView view) {
			mMopubWorking = 1;
		}
	};

	private HelperService mBoundService = null;

	// view stack
    private int mViewStackCurrent = 0;
    private int[] mViewStackContents = new int[20];
    private void pushViewStack(int aNew)
    {
    	if(mViewStackCurrent < 20)
    	{
    		mViewStackContents[mViewStackCurrent] = aNew;
    		mViewStackCurrent++;
    	}
    }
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
        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
            case 0:
            case 1:
            case 108:
            {
	        	if(mBackgammonView != null)
	        	{
	        		if(!mBackgammonView.isDemo())
	        		{
	        			if(msg.what == 0)
	        			{
	        				if(mBackgammonView.lastMoveWasDiceRoll())
	        				{
	        					saveCurrentGame(false);
	        				}
	        			}
	        		}
	    	        	
	    	    	mBackgammonView.unlockBoard();
	
	    	    	// check for no legal moves
	    	    	if(!mBackgammonView.isDemo() && !mBackgammonView.isGameOver())
	    	    	{
	    		    	if(mBackgammonView.lastMoveWasFirstDiceRoll())
	    		    	{
	    		    		showDialog(6);
	    		    		break;
	    		    	}
	    		    	else
	    		    	{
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
	    	        	
	    	    	if(msg.what == 108)
	    	    	{
	    	    		// forced refresh
                        mBackgammonView.refreshBoardState(false);
	    	    	}
	    	    	processNextGameStage();
	        	}
	        	break;
            }
            case 2:
            {
            	// if last move was a hint - reset
            	if(mBackgammonView != null)
            	{
	    	    	if(mBackgammonView.lastMoveWasAHint())
	    	    	{
	    	        	mBackgammonView.resetAfterHint();
	    	    	}
            	}
            	break;
            }
            case 102:
            {
	        	if(mBackgammonView != null)
	        	{
		    		// set up next game
		    		if(!mBackgammonView.isDemo())
		    		{
		    			UpdateStatsAfterRound();
		    			showDialog(2);
		    		}
		    		else
		    		{
		    			mBackgammonView.setUpNewGame(-1);
		    			mBackgammonView.refreshBoardState(false);
		    			processNextGameStage();
		    		}
	        	}
	        	break;
            }
            case 104:
            {
            	if(mBackgammonView != null)
	        	{
	            	mDoubleResponse = 1;
	            	showDialog(5);
	        	}
            	break;
            }
            case 105:
            {
            	if(mBackgammonView != null)
	        	{
	            	mDoubleResponse = 0;
	            	showDialog(5);
	        	}
            	break;
            }
            case 106:
            {
            	if(mBackgammonView != null)
	        	{
	            	if(!mBackgammonView.isDemo())
	            	{
	                	mSoundManager.playSound(1);
	            	}
	        	}
            	break;
            }
            case 107:
            {
            	if(mBackgammonView != null)
	        	{
	            	if(!mBackgammonView.isDemo())
	            	{
	                	mSoundManager.playSound(2);
	            	}
	        	}
            	break;
            }
            case 109:
            {
            	showDialog(8);
            	break;
            }
	        case 110:
	    	{
	        	TextView aTextView = (TextView)findViewById(R.id.NoLegalMoves);
	        	aTextView.setVisibility(View.INVISIBLE);
	        	mBackgammonView.unlockBoard();
	        	mBackgammonView.refreshBoardState(false);
	    		processNextGameStage();
	    		break;
	    	}
            case 900:
            {
            	if(mBoundService != null)
            	{
            		mBoundService.GetBanner(1, 1);
            	}
            	break;
            }
            case 995:
            {
            	showDialog(15);
            	break;
            }
            case 996:
            {
            	showDialog(13);
            	break;
            }
            case 997:
            {
                showDialog(11);
                break;
            }
            case 998:
            {
                showDialog(10);
                break;
            }
            case 999:
            {
                if(findViewById(R.id.adcontainer) != null)
                {
                	GetAdNetwork();
                	AdsMonitor layout = (AdsMonitor)findViewById(R.id.adcontainer);
                	layout.InitAdsMonitor(mActivityHandler);
                	
                	if((!Build.VERSION.SDK.contentEquals("3")) && (!Build.VERSION.SDK.contentEquals("4")))
    	    		{
                		
                		if((mAdNetwork == 1) && (mHeavyAdAttempts < 2))
                		{
                			if(mAdView != null)
                			{
            					mAdView.setOnAdLoadedListener(mMoPubLoadedListener);
            					mAdView.setOnAdFailedListener(mMoPubFailedListener);
            					
                				if(findViewById(R.id.xlarge_layout_tag) == null)
        	                	{
                					mAdView.setAdUnitId(" ");
        	                	}
        	                	else
        	                	{
        	                		if(mScreenSize[1] >= 728)
        	                		{
        	                			mAdView.setAdUnitId(" ");
        	                		}
        	                		else
        	                		{
        	                			mAdView.setAdUnitId(" ");
        	                			
        	                			if(findViewById(R.id.Title) != null)
        	                			{
        	                				findViewById(R.id.Title).setVisibility(View.INVISIBLE);
        	                			}
        	                		}
        	                	}
                				mAdView.loadAd();
                			}
	                	}
                		else if((mAdNetwork == 2) || (mHeavyAdAttempts >= 2))
                		{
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
                			
        					if(mHeavyAdAttempts >= 2)
        					{
        						// heavy ads failed twice - fall back to a plain banner
        						mBackupAdmobAd = new AdView(mActivityContext, AdSize.BANNER, "ADMOB_PUBLISHER_ID");
        					}
        					else
        					{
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
        	                    
        	    				mBackupAdmobAd.loadAd(aAdRequest);
        	    				
        	    				android.widget.FrameLayout.LayoutParams aParams = new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.FILL_PARENT,android.widget.FrameLayout.LayoutParams.FILL_PARENT);
        	    				layout.addView(mBackupAdmobAd, aParams);
        	    			}
        	    			layout.invalidate();
					    }
                	}
                }
            	break;
            }
            case 10998:
            {
            	if(findViewById(R.id.AIF_LinearLayout) != null)
	    		{
	    			AIF_LinearLayout aLinearLayout = (AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout);
	    			aLinearLayout.animationEndMessageReceived();
	    		}
            	break;
            }
            case 10999:
            {
            	changeCurrentStage_Final(mMoveToAfterDismissLayout);
            	break;
            }
            case 15000:
            {
                mHeavyAdAttempts++;
                if(mHeavyAdAttempts >= 2)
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
                
                if(mHeavyAdAttempts < 4)
                {
                	// retry adverts
                	mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(999), 500);
                }
                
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
    
    private ActivityHandler mActivityHandler = new ActivityHandler();
    
    // Screen size
    private int[] mScreenSize = null;
    
    // version name
    private String mVersionName = null;
    
    // backup admob ads
    private AdView mBackupAdmobAd = null;

    public EasyTracker tracker = null;

    // SoundManager class
    public class SoundManager {
        private SoundPool mSoundPool; 
        private AudioManager  mAudioManager;
        private Context mContext;
        
        public boolean mSfxOn;
       
        private int[] mLoadedSFXIDs;
       
        public void initSounds(Context theContext, int aTotalSounds) {
       	mContext = theContext;
       	mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
       	mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
       	mLoadedSFXIDs = new int[aTotalSounds];
        }
       
        public void addSound(int index, int SoundID)
        {
       	mLoadedSFXIDs[index] = mSoundPool.load(mContext, SoundID, 1);
        }
       
        public void playSound(int index) {
            if(mSfxOn)
            {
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
                   mSoundPool.play(mLoadedSFXIDs[index], streamVolume, streamVolume, 1, -1, 1f);
            }
        }
       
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
    	
    	// match game
    	public int mMatchWins_User;
    	public int mMatchWins_CPU;
    	
    	// single game
    	public int mRoundWins_User;
    	public int mRoundWins_CPU;
    	public int mPointsScored_User;
    	public int mPointsScored_CPU;
    	public int mDoublesRolled_User;
    	public int mDoublesRolled_CPU;
    	public int mPiecesHit_User;
    	public int mPiecesHit_CPU;
    }
    
}
