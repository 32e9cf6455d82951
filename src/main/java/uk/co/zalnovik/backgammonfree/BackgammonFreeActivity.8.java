package uk.co.zalnovik.backgammonfree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.FloatMath;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import com.google.android.apps.analytics.easytracking.EasyTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import uk.co.zalnovik.fireballUI.HelperAPIs;
import uk.co.zalnovik.onlinepromo.HelperService;

public class BackgammonFreeActivity extends Activity {
   	private static final int[] sfxResourceIDs = {
		R.raw.select,
		R.raw.move,
		R.raw.roll,
	};

	// Flag to say we have the action bar
	public boolean mActionBarCompatible = false;
	public boolean mActionBarActive = false;
	
	// see if we're going to allow screen transitions
	private boolean mScreenTransitions;
	// see if we want to use faster animations
	private boolean mFastAnimations;

	// see if we're hiding the statusbar and display size
	private boolean mHideStatusBar;

	// see if we are displaying legal moves
	private boolean mShowLegalMoves;

	// see if the pieces are inverted
	private boolean mInvertPieces;

	// see if legal move checker is turned on
	private boolean mCheatTestOn;

	// Variables for game state
	private int mAppState = -1;
	private boolean mIsPaused = false;
	private int mPlayAs;
	private int mPlayTo;
	private int mDifficulty;
	private boolean mDoublingDice;
	private boolean mCrawfordRule;
	private boolean mCrawfordMessageDone;
	private boolean mUndoHintShown;
	private boolean mLastIntroSoundChoice;

	// what version we last saved out (for fixing up difficulty)
	private int mSavedVersion;
	// which version we've done new version dialogs for
	private int mVersionDialogDoneUpTo;
	
	// count of how many times we've run
	private int mRunCount;
	// count how many times it's been suggested to rate the application
	private int mRatingMessageCounter;

	// saved statistics for one difficulty level
	public class StatsForLevel {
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
	private StatsForLevel[] mStatsPerLevel = new StatsForLevel[5];
	
	private int mPieceSelection;
	private int mBoardSelection;
	private int mAdNetwork;
	
	// master variables to identify our screen size and region
	private int mGeneralScreenSize = 1; // 0 = "small", 1 = "normal", 2 = "large";
	private int mGeneralScreenAspect = 1; // 0 = "narrow", 1 = "normal", 2 = "wide";
	
	private ActivityHandler mActivityHandler = new ActivityHandler();
	private SoundManager mSoundManager;
	private BackgammonGridView mBackgammonView;
	private Activity mActivityContext;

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
        mActivityContext = this;
        
		// Get whether we have an ActionBar
        setActionBarCompatable();
        if (!mActionBarActive) {
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        else {
        	setTheme(R.style.ParchmentTheme_Holo);
        }
        
        // Pre-get the version name
        mVersionName = "Not Set";
        try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			mVersionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
        if (HelperAPIs.getAndroidVersion() >= 7) {
        	mInterp_in = AnimationUtils.loadInterpolator(this, R.anim.interp_in);
        	mInterp_out = AnimationUtils.loadInterpolator(this, R.anim.interp_out);
        }

        mScreenSize = HelperAPIs.getScreenSize(mActivityContext);
        mDensityScale =  getResources().getDisplayMetrics().density;
        mConfigScreenSize = HelperAPIs.getConfigScreenSize(mActivityContext);

        float ysize = mScreenSize[1];
        float xsize = mScreenSize[0];
        float aspectRatio = ysize/xsize;
        // we just want to identify end-ranges - ultra wide and very square.
        mGeneralScreenAspect = 1;
        if (aspectRatio <= 1.4f) {
        	mGeneralScreenAspect = 0;
        }
        else if (aspectRatio >= 1.6f) {
        	mGeneralScreenAspect = 2;
        }

        float xdpi_float = getResources().getDisplayMetrics().xdpi;					// get the xdpi
        float ydpi_float = getResources().getDisplayMetrics().ydpi;					// get the ydpi
        float inchesscreenwidth = xsize/xdpi_float;
        float inchesscreenheight = ysize/ydpi_float;
        float physicalsize = FloatMath.sqrt(inchesscreenwidth*inchesscreenwidth+inchesscreenheight*inchesscreenheight);
        
        mGeneralScreenSize = 1;
        if (physicalsize < 3.4f) {
        	mGeneralScreenSize = 0;
        }
        else if (physicalsize > 4.5) {
        	mGeneralScreenSize = 2;
        }
        
		mSoundManager = new SoundManager();
		if (mSoundManager == null) {
			// can't allocate the sound manager so give up.
			finish();
		}
		else {
			mSoundManager.initSounds(this, sfxResourceIDs.length);
	        for(i = 0; i < sfxResourceIDs.length; i++) {
				mSoundManager.addSound(i, sfxResourceIDs[i]);
	        }

	        for(i = 0; i < 5; i++) {
	        	mStatsPerLevel[i] = new StatsForLevel();
	        }
	        
	        
			// Restore preferences
			SharedPreferences settings = getSharedPreferences("backgammon-prefs", MODE_PRIVATE);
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
				mAdNetwork = settings.getInt("adNetwork", 2);
			else
				mAdNetwork = 2;
	        
	    	if ( mSavedVersion == -1) {
	    		// remap the difficulty levels of older saved settings
	    		if (mDifficulty == 1)
	    			mDifficulty = 2;
	    		else if (mDifficulty == 2)
	    			mDifficulty = 4;
	    	}
	    	mSavedVersion = 1; // so we save it out next time with correct version

	    	mRunCount++;
			
			// typeface for the board (found in assets)
			mBackgammonFont = Typeface.createFromAsset(getAssets(), "Chantelli_Antiqua.ttf");
	
			// statusbar initialization
			if (mHideStatusBar) {
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
					if (!mActionBarActive)
						getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			}
			else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					if (!mActionBarActive)
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			}
			if (HelperAPIs.getAndroidVersion() >= 8) {
				// start the HelperService and bind to it
				Intent intent = new Intent(getApplicationContext(), HelperService.class);
				if (intent != null)
				{
					String name_package = "uk.co.zalnovik.onlinepromo.PackageName";
			        intent.putExtra(name_package, getPackageName());
			        String name_adsupport = "uk.co.zalnovik.onlinepromo.AdSupport";
			        intent.putExtra(name_adsupport, 6);
			        String name_defaulturl = "uk.co.zalnovik.onlinepromo.DefaultURL";
			        intent.putExtra(name_defaulturl, "http://promo.example/nethost/list.txt");
			        startService(intent);
					doBindService();
				}
			}

			changeCurrentStage_Final(0); // intro title stage
		} // Sound Manager 
	} // onCreate

	public EasyTracker tracker = null;

	 @Override
	  protected void onStart() {
	    super.onStart();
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
		mIsPaused = true;
	}
	
	@Override
	protected void onResume() {
		if (mAppState == 0) { // intro title stage
			/* Try to make sure no more dialogs exist than the ones we know about */
			removeDialog(0);
			removeDialog(2);
			removeDialog(3);
			removeDialog(4);
			removeDialog(5);
			removeDialog(6);
			removeDialog(7);
			removeDialog(8);
			removeDialog(9);
			removeDialog(10);
			removeDialog(11);
			removeDialog(12);
			removeDialog(13);
			removeDialog(14);
			removeDialog(15);
		}
		mIsPaused = false;
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		cleanUpStage(mAppState);

		// Click out and remove the pending messages
		if (mActivityHandler != null) {
			mActivityHandler.removeCallbacksAndMessages(null);
			mActivityHandler = null;
		}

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
	private Interpolator mInterp_out = null;				// Interpolator for out-animations	
	
	private Typeface mBackgammonFont = null;							// the typeface we are going to use for the backgammon pieces

	private int[] mScreenSize = null;
	private float mDensityScale = 1.0f;
	private int mConfigScreenSize = 0;
	
	// the version number for display on help
    private String mVersionName = null;
    
    /**
	 * A helper function that simply translates an integer into a byte array for saving
	 */
	public static final byte[] intToByteArray(int value) {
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
		int converted = (b[0] << 24)
             + ((b[1] & 0xFF) << 16)
             + ((b[2] & 0xFF) << 8)
             + ((b[3] & 0xFF) << 0);
		return converted;
	}
	
	public boolean saveCurrentGame(boolean aRecordsOnly) {
		int filesToDo = 1;
		int i;
		FileOutputStream outStream = null;
		FileNotFoundException fnfE = null;

		// Save preferences
		SharedPreferences settings = getSharedPreferences("backgammon-prefs", MODE_PRIVATE);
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
		
		if (mExternalStorageWriteable)
			filesToDo = 2;
		// now save out the other game info (overall stats)
		for (i=0;i<filesToDo;i++) {
			outStream = null;
			fnfE = null;
			try { 
				if (i == 0) {
					outStream = openFileOutput("backgammon-saverecords.save",MODE_PRIVATE);
				}
				else {
					// Save out a backup version to SD card
					String rootFolder = "AI Factory Stats";
					String fileName = "BackgammonFree.stats"; 
					File root = Environment.getExternalStorageDirectory();
					File file = null;
					try { 
						file = new File(root, rootFolder);
						file.mkdir();
						file = new File(file, fileName);
						file.createNewFile();
						outStream = new FileOutputStream(file);
					} catch (IOException e) { 
						outStream = null;
						e.printStackTrace();
					}
				}
				if (outStream != null) {
					try {
						byte newversion = 1;
						newversion++;
						outStream.write(newversion); // write the version number
						for(int j=0;j<5;j++) {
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
					} catch (IOException e) {
						e.printStackTrace();
					}
				}						
			}
			catch (FileNotFoundException e) {
				fnfE = e;
			}

			if (fnfE != null) { // if we couldn't write our stats, stop writing further stats files
				break;
			}
		}

		// if we should save the current game then do so.
		boolean result = false; // default to not ok
		if (mAppState == 7 && mBackgammonView != null) {		
			// check if it's the right time to save the game and possibly delete the saved game
			if (mBackgammonView.IsGameSavableNow()) {
				if (!aRecordsOnly) {
					try {
						outStream = openFileOutput("backgammon-savegame.save",MODE_PRIVATE);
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
					deleteFile("backgammon-savegame.save");
				}
			}
		}
		result = true;
		return result;
	}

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
	    			String rootFolder = "AI Factory Stats";
	    			String fileName = "BackgammonFree.stats"; 
	    			
	    			File root = Environment.getExternalStorageDirectory(); 
	    			File file = null;
	    			try { 
	    				file = new File(root, rootFolder + "//" + fileName);
	    				inStream = new FileInputStream(file);
	    			} catch (IOException e) { 
	    				inStream = null;
	    				e.printStackTrace();
	    			}
	    		}
	    	}
	    	else {
	    		inStream = openFileInput("backgammon-saverecords.save");
	    	}
			if (inStream != null) {
				try {
					byte[] buffer = new byte[4];
					byte[] version = new byte[1];
					inStream.read(version);
					if (version[0] > 2) {
						assert false; //  too new !!!
					} else if (version[0] < 2) {
						// older files hold three levels, stored to every other slot
						j = 0;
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
						for(i = 0; i < 5; i++) {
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
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
				
		} catch (FileNotFoundException e) {
		}
		
		// restore a last game
		if (mAppState == 7 && mBackgammonView != null && !aRecordsOnly) {
			boolean result = false; // default to not ok
			try {
				inStream = openFileInput("backgammon-savegame.save");
				if (mBackgammonView.RestoreSavedGame(inStream) == false) {
					deleteFile("backgammon-savegame.save");
					mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(995), 1000); // restore failed message
					return result;
				}
			} catch (FileNotFoundException e) {
				return result;
			}
		}
		
		boolean result = true; // default to ok if it isn't interrupted
		return result;
	}
}
