/*
 * Runs as a bound, sticky Android service that loads a native promo engine, keeps a promo config
 * file in the app's external files folder, refreshes that file and its banner images in the
 * background, and shows a promo dialog when the engine picks a banner. Each start restores
 * persisted state from the "HelperService" preferences and records which related apps are
 * installed. It then feeds the stored file to the engine and either starts DownloadFile or calls
 * postProcessActions directly. postProcessActions reads the engine's settings, seeds one random
 * value per moment, pre-fetches banner art through GetBannerArt and DownloadArt, and saves state.
 * Clients reach GetBanner through LocalBinder; it only works once mPromoFileProcessed is 1. The UI
 * thread and the AsyncTasks share the file flags, mDelays, the backoff counters and
 * mArtBeingDownloaded.
 */
package uk.co.zalnovik.onlinepromo;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.apps.analytics.easytracking.EasyTracker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Random;

import org.apache.http.util.EncodingUtils;

public class HelperService extends Service {
/**
 * Gates every log call and the debug dialog at the end of onStartCommand; it is only read, never
 * changed.
 */
private boolean loggingOn = false;

//native library
static {
  // Runs on class initialisation, before any eng_ method can be called; if the library cannot be
  // loaded, the class cannot be used at all.
  System.loadLibrary("onlinepromo");
}

/**
 * Both intervals are read in minutes: onStartCommand multiplies them by 60*1000 and logs the
 * result back as minutes.
 */
private native int eng_GetTimeBeforeRefresh();
private native int eng_GetTimeBeforeRefreshGraphics();
/**
 * Only compared against ADNETWORK_MOPUB in postProcessActions; every other return value falls
 * through to ADNETWORK_ADMOB.
 */
private native int eng_GetAdNetwork(int ad_Support, int calling_app);
/**
 * Returned as ASCII bytes; the net host becomes the full URL of the next config download, while
 * the graphic host is a prefix that DownloadArt joins to each image file name.
 */
private native byte[] eng_GetNetHost();
private native byte[] eng_GetGraphicHost();
/**
 * Takes the ASCII bytes of one mParamNames entry and returns that parameter's value.
 */
private native int eng_GetParameter(byte[] parameter_name);

/**
 * Callers branch on 1 for success, 0 for failure and 2 for a kill, which wipes files, art and
 * saved state.
 */
private native int eng_ProcessPromoFile(byte[] filename);
/**
 * Returns 1 when a banner should be shown for the moment; the getters that follow read that chosen
 * banner's fields, so they are only called right after a result of 1.
 */
private native int eng_GetBanner(int r, int app_id, int store_id, int moment_id, int[] momentDelays, byte[] myInstalledApps);
private native byte[] eng_GetBanner_Text();
private native byte[] eng_GetBanner_Code();
private native byte[] eng_GetBanner_Button();
private native byte[] eng_GetBanner_Image();
private native byte[] eng_GetBanner_Link();
/**
 * Returns the delay array that replaces mDelays after every GetBanner call; the code reads five
 * entries from it.
 */
private native int[] eng_GetBanner_Delays();
private native int eng_GetBanner_Version();

/**
 * App IDs passed to the engine as calling_app; onStartCommand maps only some caller packages to
 * them.
 */
public static final int GAME_MOVEIT		            = 0;
public static final int GAME_BACKGAMMON		        = 1;
public static final int GAME_CHESS			          = 2;
public static final int GAME_GO				            = 3;
public static final int GAME_REVERSI		          = 4;
public static final int GAME_CHECKERS		          = 5;
public static final int GAME_SUDOKU		            = 6;
public static final int GAME_FIAL			            = 7;
public static final int GAME_SPADES			          = 8;
public static final int GAME_HEARTS		            = 9;
public static final int GAME_GINRUMMY		          = 10;
public static final int GAME_STICKYBLOCKS		      = 11;
public static final int GAME_MANCALA		          = 12;
public static final int GAME_DOMINOES		          = 13;
public static final int GAME_EUCHRE		            = 14;
public static final int GAME_SHOGI				        = 15;
public static final int GAME_CRIBBAGE		          = 16;
public static final int GAME_CHINESECHESS		      = 17;
public static final int GAME_SOLITAIRE		        = 18;
public static final int GAME_TICTACTOE	          = 19;
public static final int GAME_BATTLESHIPS          = 20;
public static final int GAME_CHINESECHECKERS      = 21;
public static final int GAME_DOUDIZHOU            = 22;
        
/**
 * Moment IDs 1 to 4 index the five-slot banner arrays, so slot 0 is never filled by the loops that
 * cover MOMENT_STARTUP..MOMENT_ENDOFPART.
 */
public static final int MOMENT_STARTUP		= 1;
public static final int MOMENT_ENDOFWIN		= 2;
public static final int MOMENT_ENDOFGAME	= 3;
public static final int MOMENT_ENDOFPART	= 4;
/**
 * Store ID handed to eng_GetBanner; GetBannerArt always passes STORE_GOOGLEPLAY, while GetBanner
 * passes the caller's value.
 */
public static final int STORE_GOOGLEPLAY	= 1;
public static final int STORE_AMAZON		  = 2;

/**
 * Indexes into both mParamNames and mParameters, so the order here must match the order of
 * mParamNames.
 */
public static final int PARAM_SPMASK		= 0;
public static final int PARAM_SPID			= PARAM_SPMASK+1;
public static final int PARAM_SPALL			= PARAM_SPMASK+2;
public static final int PARAM_OPOP			= PARAM_SPMASK+3;
public static final int PARAM_SAPP1			= PARAM_SPMASK+4;
public static final int PARAM_SAPP2			= PARAM_SPMASK+5;

/**
 * Values kept in mAdNetwork and persisted under "network".
 */
public static final int ADNETWORK_OFF	= 0;
public static final int ADNETWORK_MOPUB	= 1;
public static final int ADNETWORK_ADMOB	= 2;

private static final int COMMAND_INIT					    = 0;
private static final int COMMAND_PROMO_QUERY	    = 1;

private static final String CONFIG_URL = "http://promo.example/nethost/NET_config.txt";

/**
 * Parameter names in PARAM_ order; postProcessActions sends each one to the engine and stores the
 * answer at the same index.
 */
private static final String mParamNames[] = { "SPMASK::", "SPID::", "SPALL::", "OPOP::", "SAPP1::", "SAPP2::" };

/**
 * Pairs of package name and code letter; findInstalledApps steps through the array two at a time,
 * so every added package needs its letter right after it.
 */
private static final String appsToCheck[] = {
	// package names of the related apps, each followed by its code letter
	"uk.co.zalnovik.chess", "c", 
	"uk.co.zalnovik.checkers", "k",
	"uk.co.zalnovik.backgammon", "b",
	"uk.co.zalnovik.sudoku", "u",
	"uk.co.zalnovik.go", "g",
	"uk.co.zalnovik.rr", "v",
	"uk.co.zalnovik.fial", "f",
	"uk.co.zalnovik.moveit", "m",
	"uk.co.zalnovik.spades", "s",
	"uk.co.zalnovik.hearts", "h",
	"uk.co.zalnovik.ginrummy", "r",
	"uk.co.zalnovik.stickyblocks", "i",
	"uk.co.zalnovik.mancala", "a",
	"uk.co.zalnovik.dominoes", "d",
	"uk.co.zalnovik.euchre", "e",
	"uk.co.zalnovik.shogi", "j",
	"uk.co.zalnovik.cribbage", "l",
	"uk.co.zalnovik.chinesechess", "n",
	"uk.co.zalnovik.solitaire", "o",
	"uk.co.zalnovik.tictactoe", "t",
	"uk.co.zalnovik.ships", "w",
	"uk.co.zalnovik.chinesecheckers", "x",
	"uk.co.zalnovik.doudizhou", "z"
};
	
/**
 * ASCII form of mAppsInstalled handed to eng_GetBanner; it stays null until findInstalledApps has
 * completed once.
 */
private byte []mAppsInstalledByte;

private final IBinder mBinder = new LocalBinder();
/**
 * Set in onStartCommand only when "B.current" exists; it decides whether the stored file is
 * processed and whether it may later be deleted or used as a fallback.
 */
private boolean mPromoFileAvailable_Old = false;
/**
 * Becomes true only after DownloadFile copies a full file in this process; IsPromoFileAvailable
 * reports it.
 */
private boolean mPromoFileAvailable = false;
private File mRootDataFolder = null;
/**
 * "A.new" is the download target, and "B.current" is the last file the engine accepted; both sit
 * in mRootDataFolder.
 */
private File mPromoFile = null;
private File mPromoFile_Old = null;
/**
 * Points at whichever file was most recently handed to the engine.
 */
private File mLatestPromoFile = null;

private String mAppsInstalled = "";
private String mCallerPackage = null;
/**
 * Config URL supplied by the caller; onStartCommand replaces it with the engine's net host
 * whenever the stored file processes.
 */
private String mDefaultURL = null;
/**
 * Passed to eng_GetAdNetwork; it is replaced on every start that carries an intent.
 */
private int mAdSupport = 1;
private int mCallerAppID = 0; 

private String mBannerText = null;
private String mCodeText = null;
private String mButtonText = null;
private String mGraphic = null;
private String mAppLink = null;
/**
 * Four delay values followed by a last-banner value, saved under "delay1".."delay4" and
 * "lastbanner"; GetBanner replaces the whole array with the engine's output.
 */
private int mDelays[] = new int[5];
/**
 * mBackoffPreset is the current backoff length and mBackoffCount is the number of starts still to
 * skip before downloading again; both survive restarts through preferences.
 */
private int mBackoffPreset = 0;
private int mBackoffCount = 0;
private int mAdNetwork = ADNETWORK_ADMOB;
/**
 * Wall-clock milliseconds from System.currentTimeMillis; the elapsed time from these decides when
 * downloads and art clearing are due.
 */
private long mLastDownloadTime = 0;
private long mLastGraphicRefreshTime = 0;
/**
 * Starts each run as -1 and is filled by postProcessActions; GetAIFNETParameter reads it.
 */
private int []mParameters = new int[mParamNames.length];

private String mArtHost = null;
private Random mSeedGenerator = new Random();
/**
 * One seed per moment is drawn just before GetBannerArt. With the same file and delays, the next
 * GetBanner for that moment passes the same seed that picked the pre-fetched art.
 */
private int mBannerSeeds[] = new int[5]; // support for 5 banner moments
/**
 * Image file name the engine chose for each moment during pre-fetch; DownloadArt appends it to the
 * art host.
 */
private String mBannerArtRequired[] = new String[5]; // support for 5 banner moments
private File mBannerArtFiles[] = new File[5]; // support for 5 banner moments
/**
 * Keeps to one DownloadArt at a time: callers set it before execute, and DownloadArt's
 * onPostExecute clears it.
 */
private boolean mArtBeingDownloaded = false;

/**
 * Version code of this package, compared with each banner's version reference in GetBanner; it
 * stays 0 if the lookup fails.
 */
private int mVersionCode = 0;

/**
 * Null until onStartCommand runs, which is why every use checks it first.
 */
private EasyTracker tracker = null;

/**
 * Class for clients to access.  Because we know this service always
 * runs in the same process as its clients, we don't need to deal with
 * IPC.
 */
public class LocalBinder extends Binder {
    public HelperService getService() {
        return HelperService.this;
    }
}

@Override
public IBinder onBind(Intent intent) {
	// Every bind returns the same binder, which hands out this service instance directly.
	return mBinder;
}

/**
 * Removes image files from mRootDataFolder, matched by extension, and leaves the config files
 * alone. It does nothing when no folder was set, for example when external storage was not
 * writable. It runs when the art refresh interval expires and on a kill.
 */
private void deleteAllArt() {
	if( loggingOn ) Log.i("HelperService", "************* deleteAllArt() called ");
	if( mRootDataFolder != null ) {
		// Creates a FilenameFilter
		FilenameFilter textFilter = new FilenameFilter() {

		    @Override
			public boolean accept(File dir, String name) 
		    {
		    	// The match ignores case, so "BANNER.PNG" and "banner.png" are both removed.
		    	String lowercaseName = name.toLowerCase();
		        if ( lowercaseName.endsWith(".jpg") || lowercaseName.endsWith(".jpeg") || lowercaseName.endsWith(".gif") || lowercaseName.endsWith(".png") ) {
		        	return true;
		        } else {
		            return false;
		        }
		    }
		};
		
		// listFiles returns null when the folder cannot be read, hence the check below.
		File fileList[] = mRootDataFolder.listFiles(textFilter);
		if( fileList != null ) {
			for(int counter = 0; counter < fileList.length; counter++) {
			  // The result of delete is not checked, so a file that cannot be removed stays where
			  // it is.
			  fileList[counter].delete();
			  if( loggingOn ) Log.i("HelperService", "************* Art Deleted: " + fileList[counter].getName());
			}
		}
	}
}

@Override
public void onCreate() {
  super.onCreate();
}

/**
 * Builds one letter per installed variant: the upper-case letter when the base package has a
 * launchable activity and the lower-case letter for the same package with "free" appended. For
 * example, a device with the chess base package and the checkers free package gives "Ck". An
 * exception stops the scan and leaves mAppsInstalledByte as it was.
 */
private void findInstalledApps() {
	mAppsInstalled = "";
	
	try {
		Long timeStart = System.currentTimeMillis();
		Intent LaunchIntent;
		List<ResolveInfo> list;
		PackageManager pm = getPackageManager();
		for(int counter = 0; counter < appsToCheck.length; counter+=2) {
			// get package intent for main package?
			LaunchIntent = pm.getLaunchIntentForPackage(appsToCheck[counter]);
			if( LaunchIntent != null ) {
				// A launch intent alone is not enough; the app only counts when at least one
				// default activity resolves for it.
				list = pm.queryIntentActivities(LaunchIntent, PackageManager.MATCH_DEFAULT_ONLY);
				if (list.size() > 0) {
					mAppsInstalled += appsToCheck[counter+1].toUpperCase();
				}
			}
			// get package intent for same package but with 'free' added on the end
			LaunchIntent = pm.getLaunchIntentForPackage(appsToCheck[counter]+"free");
			if( LaunchIntent != null ) {
				list = pm.queryIntentActivities(LaunchIntent, PackageManager.MATCH_DEFAULT_ONLY);
				if (list.size() > 0) {
					mAppsInstalled += appsToCheck[counter+1];
				}
			}
		}
		Long totalTimeTaken = System.currentTimeMillis() - timeStart;
		if( loggingOn ) Log.i("HelperService", "*************** Counted " + mAppsInstalled.length() + " apps in " + totalTimeTaken + " millisecs");
		if( loggingOn ) Log.i("HelperService", "*************** Apps Installed: " + mAppsInstalled);
		
    if(tracker!= null)
    {
		  tracker.trackEvent("OnlinePromo","Num Apps Installed",String.valueOf(mAppsInstalled.length()), mAppsInstalled.length() );
		  tracker.trackEvent("OnlinePromo","Apps Installed",mAppsInstalled, mAppsInstalled.length() );
    }
		// Converted only after the whole string is built, so the engine receives every letter
		// found.
		mAppsInstalledByte = EncodingUtils.getAsciiBytes(mAppsInstalled);
	} catch (Exception e) {
		// failures are ignored
	}
}


@Override
public int onStartCommand(Intent intent, int flags, int startId) {
	try {
		Long timeStart = System.currentTimeMillis();

    // Reset first so that a failed lookup leaves 0 rather than a value from an earlier start.
    mVersionCode = 0;
    try {
      PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
      mVersionCode = pInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    //
    // google analytics tracker is created here.
    tracker = EasyTracker.getTracker();


		// Restore preferences
		SharedPreferences settings = getSharedPreferences("HelperService", MODE_PRIVATE);
		// These defaults (1, 0, 0, 0, 0) match the values the kill branch of DownloadFile writes
		// back.
		mDelays[0] = settings.getInt("delay1", 1);
		mDelays[1] = settings.getInt("delay2", 0);
		mDelays[2] = settings.getInt("delay3", 0);
		mDelays[3] = settings.getInt("delay4", 0);
		mDelays[4] = settings.getInt("lastbanner", 0);
		// Restoring the backoff means that skipped starts keep counting down across restarts.
		mBackoffPreset = settings.getInt("backoff_preset", 0);
		mBackoffCount = settings.getInt("backoff_count", 0);
		mAdNetwork = settings.getInt("network", ADNETWORK_ADMOB);
    // 30 days in int arithmetic wraps negative: the default lies in the future, so the time check lets a download through
    mLastDownloadTime = settings.getLong("lastdownloadtime", timeStart - 30*24*60*60*1000);
		// Defaulting to the current time makes the art's elapsed time 0 on a first run, so art is
		// not cleared straight away.
		mLastGraphicRefreshTime = settings.getLong("lastgraphicrefreshtime", timeStart);

		// initialise parameters
		for( int i=0; i < mParameters.length; i++ ) {
			// Reset to -1 so that GetAIFNETParameter reports no value until postProcessActions
			// asks the engine again.
			mParameters[i] = -1;
		}
		findInstalledApps();
		
		if( loggingOn ) Log.i("HelperService", "** Received start id " + startId + ": " + intent);

		if( loggingOn ) Log.i("HelperService", "** Delay Values LOADED = " + String.valueOf(mDelays[0]) + "," + String.valueOf(mDelays[1]) + "," + String.valueOf(mDelays[2]) + "," + String.valueOf(mDelays[3]) + "," + String.valueOf(mDelays[4]) );
		if( loggingOn ) Log.i("HelperService", "** Backoff Preset LOADED = " + String.valueOf(mBackoffPreset) );
		if( loggingOn ) Log.i("HelperService", "** Backoff Count LOADED = " + String.valueOf(mBackoffCount) );

		// A sticky restart delivers a null intent; the caller extras and file fields are then left
		// as they are, and when mPromoFile is still null the download section below is skipped.
		if( intent != null ) {
			if( loggingOn ) Log.i("HelperService", "** Intent available...");
			Bundle info = intent.getExtras();
	
			mCallerPackage = (String) info.getCharSequence("uk.co.zalnovik.onlinepromo.PackageName");
			mDefaultURL = (String) info.getCharSequence("uk.co.zalnovik.onlinepromo.DefaultURL");
			mAdSupport = info.getInt("uk.co.zalnovik.onlinepromo.AdSupport");
			
			if( loggingOn ) Log.i("HelperService", "** App        = " + mCallerPackage );
			if( loggingOn ) Log.i("HelperService", "** Ad Support = " + String.valueOf(mAdSupport) );
			
			// Packages not listed below, including every package without the "free" suffix, keep
			// this default.
			mCallerAppID = GAME_MOVEIT;// default
			
			if( mCallerPackage.contentEquals("uk.co.zalnovik.checkersfree") ) {
				mCallerAppID = GAME_CHECKERS;
			} else if( mCallerPackage.contentEquals("uk.co.zalnovik.chessfree") ) {
				mCallerAppID = GAME_CHESS;
			} else if( mCallerPackage.contentEquals("uk.co.zalnovik.rrfree") ) {
				mCallerAppID = GAME_REVERSI;
			} else if( mCallerPackage.contentEquals("uk.co.zalnovik.moveitfree") ) {
				mCallerAppID = GAME_MOVEIT;
			} else if( mCallerPackage.contentEquals("uk.co.zalnovik.stickyblocksfree") ) {
				mCallerAppID = GAME_STICKYBLOCKS;
			} else if( mCallerPackage.contentEquals("uk.co.zalnovik.spadesfree") ) {
				mCallerAppID = GAME_SPADES;
			} else if( mCallerPackage.contentEquals("uk.co.zalnovik.heartsfree") ) {
				mCallerAppID = GAME_HEARTS;
			} else if( mCallerPackage.contentEquals("uk.co.zalnovik.ginrummyfree") ) {
				mCallerAppID = GAME_GINRUMMY;
			} else if( mCallerPackage.contentEquals("uk.co.zalnovik.backgammonfree") ) {
				mCallerAppID = GAME_BACKGAMMON;
			} else if( mCallerPackage.contentEquals("uk.co.zalnovik.gofree") ) {
				mCallerAppID = GAME_GO;
			} else if( mCallerPackage.contentEquals("uk.co.zalnovik.sudokufree") ) {
				mCallerAppID = GAME_SUDOKU;
			} else if( mCallerPackage.contentEquals("uk.co.zalnovik.fialfree") ) {
				mCallerAppID = GAME_FIAL;
			}
			
			// Cleared each start, so the stored file is only used if it is found again below.
			mPromoFileAvailable_Old = false;
			
			String state = Environment.getExternalStorageState();
	    boolean mExternalStorageWriteable = false;
	    
	    // Only MEDIA_MOUNTED counts as writable; a read-only mount is handled like missing
	    // storage, and no files are located.
	    if ( Environment.MEDIA_MOUNTED.equals(state) ) {
	       // We can read and write the media
	    	mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	       // We can only read the media
	    	mExternalStorageWriteable = false;
	    } else {
	       // Something else is wrong. It may be one of many other states, but all we need
	       //  to know is we can neither read nor write
	    	mExternalStorageWriteable = false;
	    }
	
	    if( mExternalStorageWriteable == true ) {
		    if( loggingOn ) Log.i("HelperService", "** External Storage Writeable");
		    try {
			    mRootDataFolder = getExternalFilesDir(null);// app-specific folder on external storage
			    if( loggingOn ) Log.i("HelperService", "** Storage Folder = " + mRootDataFolder.getPath() );
	
			    // New downloads always land in "A.new"; after the engine accepts one, DownloadFile
			    // renames it to "B.current", and the next start processes it as the stored file.
			    mPromoFile = new File(mRootDataFolder, "A.new");
					mPromoFile_Old = new File(mRootDataFolder, "B.current");
			    
			    if( mPromoFile_Old.exists() == true ) {
			    	if( loggingOn ) Log.i("HelperService", "** Old File Detected" );
			    	mPromoFileAvailable_Old = true;
			    }
		    } catch( Exception e ) {
		    	e.printStackTrace();
		    }
	
	    } else {
		    if( loggingOn ) Log.e("HelperService", "** External Storage not writable at the moment"); 
	    }
		}
		
		// The caller's default URL is used unless the stored file processes and supplies its own
		// net host.
		String fileURL = mDefaultURL;
		// Both intervals stay 0 when no stored file processes, so any positive elapsed time makes
		// a download and an art clear due.
		Long timeBetweenDownloads = 0L;
		Long timeBetweenGraphicRefresh = 0L;
		
		// process old file ahead of possibly downloading a new one
		if( mPromoFileAvailable_Old == true ) {
			if( loggingOn ) Log.i("HelperService", "** Processing Old File" );
			
			mLatestPromoFile = mPromoFile_Old;
			// This result is shared state: GetBanner and GetBannerArt do nothing unless it is 1.
			mPromoFileProcessed = eng_ProcessPromoFile( EncodingUtils.getAsciiBytes(mPromoFile_Old.getPath()) );
			if( mPromoFileProcessed == 1 ) {
				if( loggingOn ) Log.i("HelperService", "** Old File Successfully Processed" );

				fileURL = EncodingUtils.getAsciiString(eng_GetNetHost()); // update url
				// Converts minutes to milliseconds; an engine value of 60 becomes 60*60*1000 =
				// 3,600,000 ms.
				timeBetweenDownloads = (long) (eng_GetTimeBeforeRefresh()*60*1000);
				timeBetweenGraphicRefresh = (long) (eng_GetTimeBeforeRefreshGraphics()*60*1000);

				if( loggingOn ) Log.i("HelperService", "** New Net Host = " + fileURL );
				if( loggingOn ) Log.i("HelperService", "** Minutes between downloads = " + String.valueOf(timeBetweenDownloads/(1000*60)) );
			} else if( mPromoFileProcessed == 0 ) {
				if( loggingOn ) Log.e("HelperService", "** eng_ProcessPromoFile failed with old version on startup" );
			} else if( mPromoFileProcessed == 2) {
				if( loggingOn ) Log.w("HelperService", "** kill detected" );
			}
		}

		// mPromoFile is null when storage was not writable or no intent has arrived yet, and then
		// neither a download nor postProcessActions happens on this start.
		if( mPromoFile != null ) { // only process if we have an appropriate file
			if( loggingOn ) Log.i("HelperService", "** Backoff Count = " + String.valueOf(mBackoffCount) );
			long currentTime = timeStart;
			long timeSinceLastUpdate = currentTime - mLastDownloadTime;
			long timeSinceLastGraphicsRefresh = currentTime - mLastGraphicRefreshTime;
			if( loggingOn ) Log.i("HelperService", "** Current Time = " + currentTime);
			if( loggingOn ) Log.i("HelperService", "** Last Download Time = " + String.valueOf(mLastDownloadTime));
			if( loggingOn ) Log.i("HelperService", "** Time Since Last Update = " + String.valueOf(timeSinceLastUpdate));
			if( loggingOn ) Log.i("HelperService", "** Last Art Refresh Time = " + String.valueOf(mLastGraphicRefreshTime));
			if( loggingOn ) Log.i("HelperService", "** Time Since Art Refresh = " + String.valueOf(timeSinceLastGraphicsRefresh));
		
			// A negative elapsed time, after the clock moved backwards, is also treated as due.
			if( timeSinceLastGraphicsRefresh > timeBetweenGraphicRefresh || timeSinceLastGraphicsRefresh < 0 ) { // time to refresh the art
				// delete old art
				deleteAllArt();
				// Updated before saving so that the new interval counts from this start.
				mLastGraphicRefreshTime = currentTime;
				
				// Save settings for next launch
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("lastgraphicrefreshtime", mLastGraphicRefreshTime);
				editor.commit();
			}
			
			// As with the art check, a negative elapsed time counts as due, so a clock change
			// cannot block downloads.
			if( timeSinceLastUpdate > timeBetweenDownloads || timeSinceLastUpdate < 0 ) { // time to look for an update
				// While the count is above zero, each due start skips the download and lowers the
				// count by one. For example, after three failures in a row the preset and count
				// are 4, so the next four due starts are skipped.
				if( mBackoffCount == 0 ) { // are we in a period of backoff?
					// attempt download to replace new file
					if( loggingOn ) Log.i("HelperService", "** Execute file download");
		      if(tracker!=null){
		        tracker.trackEvent("OnlinePromo", "Attempt Download Of Net File",null, 0);
		      }
      		// The download runs on a background thread and onStartCommand returns first;
      		// DownloadFile's onPostExecute later processes the result and calls
      		// postProcessActions.
      		new DownloadFile().execute(fileURL);
				} else {
					if( loggingOn ) Log.i("HelperService", "** Decrease Backoff and post process old file");
					// postProcessActions saves "backoff_count", which is how this decrement
					// reaches the next start.
					mBackoffCount--;
			    if(tracker!=null)
          {
            tracker.trackEvent("OnlinePromo", "No Net Download due to backoff",null, 0);
          }
      		postProcessActions(false);
				}
			} else {
				if( loggingOn ) Log.i("HelperService", "** Not time to update, so process old file");
		    if(tracker!=null)
        {
          tracker.trackEvent("OnlinePromo", "No Net Download due to time gap", null, 0);
        }
    		postProcessActions(false);
			}
	
		}
		
		Long totalTimeTaken = System.currentTimeMillis() - timeStart;
		if( loggingOn ) Log.i("HelperService", "*************** onStartCommand took " + totalTimeTaken + " millisecs");

    
	} catch (Exception e) {
		e.printStackTrace();
    if(tracker!=null)
    {
      tracker.trackEvent("OnlinePromo","OnStartCommand Exception",null, 0);
    }
	}

  // With logging on, every start also shows a dialog as a reminder that debug mode is active.
  if(loggingOn)
  {
    Intent dialog = new Intent(getBaseContext(), OnlinePromoDialog.class);
    dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    String DEBUG_MODESTR = "DEBUG MODE\nNeeds to be switched off before release (also analytics settings)";

    dialog.putExtra( "uk.co.zalnovik.onlinepromo.BannerText", DEBUG_MODESTR );
    dialog.putExtra( "uk.co.zalnovik.onlinepromo.CodeText", "" );
    dialog.putExtra( "uk.co.zalnovik.onlinepromo.ButtonText", "" );
    dialog.putExtra( "uk.co.zalnovik.onlinepromo.AppLink", "" );
    startActivity(dialog);
  }

	// We want this service to continue running until it is explicitly
	// stopped, so return sticky.
	return START_STICKY;
}

/**
 * Reports whether a download finished in this process; a file already on disk from an earlier run
 * does not count.
 */
public boolean IsPromoFileAvailable() {
	return mPromoFileAvailable;
}

/**
 * Pulls the ad network, parameters and art host from the engine, plans the art for each moment,
 * and saves all persistent state. Passing true stamps mLastDownloadTime with now, so the next
 * download waits a full interval; false keeps the earlier time, so a download due time does not
 * move.
 */
public void postProcessActions( boolean aNewVersion ) {
	// init any values from file supplied
	if( eng_GetAdNetwork( mAdSupport, mCallerAppID ) == ADNETWORK_MOPUB ) {
		mAdNetwork = ADNETWORK_MOPUB;
	} else {
		mAdNetwork = ADNETWORK_ADMOB;
	}
  for( int i=0; i < mParameters.length; i++ ) {
    // Each name is sent as ASCII bytes, and the answer goes to the same index as the name.
    mParameters[i] = eng_GetParameter( EncodingUtils.getAsciiBytes(mParamNames[i]) );
  }

  mArtHost = EncodingUtils.getAsciiString(eng_GetGraphicHost());
  if( loggingOn ) Log.i("HelperService", "****** Art Host: " + mArtHost );
	if( mArtHost != null ) {
		// initialise first random seed
		boolean new_artRequired = false;
	    // Covers moments 1 to 4; slot 0 of the seed, name and file arrays is never used.
	    for( int i=MOMENT_STARTUP; i <= MOMENT_ENDOFPART; i++ ) {// run this code with the supported range of moment IDs
			// A new seed is drawn before the pre-fetch so that the art planned here matches what
			// the next GetBanner for this moment will choose.
			mBannerSeeds[i] = mSeedGenerator.nextInt();
			GetBannerArt(i); // this sets up mBannerArtRequired array
			if( mBannerArtRequired[i] != null ) {
				// Names of one character or less are treated as meaning no art, and the moment's
				// file entry is cleared.
				if( mBannerArtRequired[i].length() > 1 ) {
					// DownloadArt writes to exactly this path, and GetBanner later looks for the
					// same name in the same folder.
					mBannerArtFiles[i] = new File( mRootDataFolder, mBannerArtRequired[i] );
					if( mBannerArtFiles[i].exists() == true ) {
						if( loggingOn ) Log.i("HelperService", "****** Banner Art already exists = " + mBannerArtFiles[i].getPath() );
					} else {
						new_artRequired = true; // download of new art required
						if( loggingOn ) Log.i("HelperService", "****** Banner Art needs to be downloaded = " + mBannerArtRequired[i] );
					}
				} else {
		  		mBannerArtFiles[i] = null;
				}
			} else {
	  			mBannerArtFiles[i] = null;
			}
		}
    if( loggingOn ) Log.i("HelperService", "****** Random number 1: " + String.valueOf(mBannerSeeds[1]) );
    if( loggingOn ) Log.i("HelperService", "****** Random number 2: " + String.valueOf(mBannerSeeds[2]) );
    if( loggingOn ) Log.i("HelperService", "****** Random number 3: " + String.valueOf(mBannerSeeds[3]) );
    if( loggingOn ) Log.i("HelperService", "****** Random number 4: " + String.valueOf(mBannerSeeds[4]) );
		// execute AsyncTask to download all banner image files that don't exist
		if( new_artRequired == true ) {
			if( mArtBeingDownloaded == false ) {
				mArtBeingDownloaded = true;
    			new DownloadArt().execute(mArtHost);
    		}
		}
	}
	
	if( loggingOn ) Log.i("HelperService", "****** Ad Network Set = " + String.valueOf(mAdNetwork) );
	// Save settings
	SharedPreferences settings = getSharedPreferences("HelperService", MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
	editor.putInt("network", mAdNetwork);
	// Only a freshly accepted download restarts the download interval.
	if( aNewVersion == true ) {
		mLastDownloadTime = System.currentTimeMillis();
	}
	editor.putLong("lastdownloadtime", mLastDownloadTime);
	editor.putLong("lastgraphicrefreshtime", mLastGraphicRefreshTime);
	editor.putInt("delay1", mDelays[0]);
	editor.putInt("delay2", mDelays[1]);
	editor.putInt("delay3", mDelays[2]);
	editor.putInt("delay4", mDelays[3]);
	editor.putInt("lastbanner", mDelays[4]);
	editor.putInt("backoff_preset", mBackoffPreset);
	editor.putInt("backoff_count", mBackoffCount);
	// commit writes synchronously, so the values are on disk before this method returns.
	editor.commit();
}

public int GetAdNetwork() {
	return mAdNetwork;
}

/**
 * Runs the same engine selection as GetBanner, but only to learn the image name for a moment. It
 * shows nothing and saves no delays, and it always passes STORE_GOOGLEPLAY as the store. It
 * returns the engine's result, or 0 when no file has processed or an exception occurs.
 */
private int GetBannerArt(int aMomentID) {
	int ret = 0;
	
	try {
		if( mPromoFileProcessed != 1 ) {
			if( loggingOn ) Log.i("HelperService", "-- GetBanner_PreFetchArt : mPromoFileProcessed != 1 ");
		} else {
			if( loggingOn ) Log.i("HelperService", "** Delay Values USED (ART) = " + String.valueOf(mDelays[0]) + "," + String.valueOf(mDelays[1]) + "," + String.valueOf(mDelays[2]) + "," + String.valueOf(mDelays[3]) + "," + String.valueOf(mDelays[4]) );
			ret = eng_GetBanner( mBannerSeeds[aMomentID], mCallerAppID, STORE_GOOGLEPLAY, aMomentID, mDelays, mAppsInstalledByte);
			if( ret == 1 ) {
				// successful event to display
				if( loggingOn ) Log.i("HelperService", "-- GetBanner_PreFetchArt: Success! ");
				mBannerArtRequired[aMomentID] = EncodingUtils.getAsciiString(eng_GetBanner_Image());
				if( loggingOn ) Log.i("HelperService", "-- Graphic for prefetch = " + mBannerArtRequired[aMomentID] + " Moment=" + String.valueOf(aMomentID) );
			}
		}
	} catch( Exception e ) {
		e.printStackTrace();
		ret = 0;
	}
	
	return ret;
}

/**
 * Called by clients at a moment to maybe show a promo. It returns 0 when no file has processed,
 * when the moment ID is out of range (the array access throws and the exception is caught) or when
 * a text-less banner's art is missing; otherwise it returns the engine's result. After each engine
 * call it saves the new delays and re-plans this moment's art.
 */
public int GetBanner(int aStoreID, int aMomentID) {
	int ret = 0;
	
	try {
		if( mPromoFileProcessed != 1 ) {
			if( loggingOn ) Log.i("HelperService", "-- GetBanner: mPromoFileProcessed != 1 ");
		} else {
			if( loggingOn ) Log.i("HelperService", "** Delay Values USED = " + String.valueOf(mDelays[0]) + "," + String.valueOf(mDelays[1]) + "," + String.valueOf(mDelays[2]) + "," + String.valueOf(mDelays[3]) + "," + String.valueOf(mDelays[4]) );
			// aMomentID indexes mBannerSeeds, which has five slots, so IDs 0 to 4 reach the engine
			// and anything else ends up in the catch below.
			ret = eng_GetBanner(mBannerSeeds[aMomentID], mCallerAppID, aStoreID, aMomentID, mDelays, mAppsInstalledByte);
			if( ret == 1 ) {
				// successful event to display
				if( loggingOn ) Log.i("HelperService", "-- GetBanner: Success! Moment:" + String.valueOf(aMomentID));
				mBannerText = EncodingUtils.getAsciiString(eng_GetBanner_Text());
				mCodeText = EncodingUtils.getAsciiString(eng_GetBanner_Code());
				mButtonText = EncodingUtils.getAsciiString(eng_GetBanner_Button());
				mGraphic = EncodingUtils.getAsciiString(eng_GetBanner_Image());
				mAppLink = EncodingUtils.getAsciiString(eng_GetBanner_Link());
				boolean skipBanner = false;
				File graphicsFile = null;
				// Art is only required for banners with no text: an empty text with an image name
				// longer than one character whose file is absent skips the dialog and sets the
				// result to 0. A banner with text is shown even without its image, and
				// graphicsFile then stays null.
				if( mBannerText.length() == 0 ) {
					if( mGraphic != null ) {
						if( mGraphic.length() > 1 ) {
							graphicsFile = new File( mRootDataFolder, mGraphic );
				
							if( graphicsFile.exists() == false ) {
								ret = 0;
								skipBanner = true;// no art found
								if( loggingOn ) Log.e("HelperService", "-- Art not found for banner" );
							}
						}
					}
				}
				// skip banners meant only for app versions older than banner_reference
				int banner_reference = eng_GetBanner_Version();
				// A reference of 0 applies the banner to every version. Otherwise the banner is
				// skipped when this app's version is at or above the reference: with reference
				// 120, version 118 sees it and version 120 does not.
				if( banner_reference != 0 ) {
					if( mVersionCode >= banner_reference ) {
						skipBanner = true;
						if( loggingOn ) Log.i("HelperService", "-- Banner not for this version" );
					}
				}
				
				if( loggingOn ) Log.i("HelperService", "-- Banner Text = " + mBannerText);
				if( loggingOn ) Log.i("HelperService", "-- Code Text = " + mCodeText);
				if( loggingOn ) Log.i("HelperService", "-- Button Text = " + mButtonText);
				if( loggingOn ) Log.i("HelperService", "-- Graphic = " + mGraphic);
				if( loggingOn ) Log.i("HelperService", "-- Banner Text = " + mAppLink);
				if( loggingOn ) Log.i("HelperService", "-- Version = " + String.valueOf(banner_reference));

				if( skipBanner == false ) {
					Intent dialog = new Intent(getBaseContext(), OnlinePromoDialog.class);
					dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					dialog.putExtra( "uk.co.zalnovik.onlinepromo.BannerText", mBannerText );
					dialog.putExtra( "uk.co.zalnovik.onlinepromo.CodeText", mCodeText );
					dialog.putExtra( "uk.co.zalnovik.onlinepromo.ButtonText", mButtonText );
					if(graphicsFile != null) {
						// The image path is only added when a graphic file was resolved above, so
						// the dialog has to cope without this extra.
						dialog.putExtra( "uk.co.zalnovik.onlinepromo.Graphic", graphicsFile.getPath() );
					}
					dialog.putExtra( "uk.co.zalnovik.onlinepromo.AppLink", mAppLink );
					startActivity(dialog);
				}
			} else {
				if( loggingOn ) Log.i("HelperService", "-- GetBanner: Not this time! " + String.valueOf(ret) + " Moment:" + String.valueOf(aMomentID) );
			}

			if(tracker!= null)
			{
				if( ret == 1 )
				{
					tracker.trackEvent("OnlinePromo","Popup Shown",String.valueOf(aMomentID), aMomentID );
				} else
				{
					tracker.trackEvent("OnlinePromo","Popup Ignore",String.valueOf(aMomentID), aMomentID );
				}
			}


			// The delays are replaced after every engine call, whether or not a dialog was shown,
			// and are saved at once so that their spacing survives restarts.
			mDelays = eng_GetBanner_Delays();
			if( loggingOn ) Log.i("HelperService", "-- Delay Values = " + String.valueOf(mDelays[0]) + "," + String.valueOf(mDelays[1]) + "," + String.valueOf(mDelays[2]) + "," + String.valueOf(mDelays[3]) + "," + String.valueOf(mDelays[4]) );
		
			// Save settings for next launch event
	    SharedPreferences settings = getSharedPreferences("HelperService", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("delay1", mDelays[0]);
			editor.putInt("delay2", mDelays[1]);
			editor.putInt("delay3", mDelays[2]);
			editor.putInt("delay4", mDelays[3]);
			editor.putInt("lastbanner", mDelays[4]);
			editor.putInt("backoff_preset", mBackoffPreset);
			editor.putInt("backoff_count", mBackoffCount);
			editor.commit();
			
			// time to check for art download
			mBannerSeeds[aMomentID] = mSeedGenerator.nextInt();
			if( loggingOn ) Log.i("HelperService", "****** Random number (end of GetBanner) " + String.valueOf(aMomentID) + ": " + String.valueOf(mBannerSeeds[aMomentID]) );
			GetBannerArt(aMomentID); // this sets mBannerArtRequired array
			if( mBannerArtRequired[aMomentID] != null ) {
				if( mBannerArtRequired[aMomentID].length() > 1 ) {
					mBannerArtFiles[aMomentID] = new File( mRootDataFolder, mBannerArtRequired[aMomentID] );
					if( mBannerArtFiles[aMomentID].exists() == true ) {
						if( loggingOn ) Log.i("HelperService", "****** Banner Art already exists (end of GetBanner) = " + mBannerArtFiles[aMomentID].getPath() );
					} else {
						// Art can only be fetched once a host is known and no other DownloadArt is
						// running; otherwise the fetch waits for a later call.
						if( ( mArtBeingDownloaded == false ) && ( mArtHost != null ) ) {
							mArtBeingDownloaded = true;
	    					new DownloadArt().execute(mArtHost);
							if( loggingOn ) Log.i("HelperService", "****** Banner Art needs to be downloaded (end of GetBanner) = " + mBannerArtRequired[aMomentID] );
						} else {
							if( loggingOn ) Log.w("HelperService", "****** Can't download needed art yet (end of GetBanner) = " + mBannerArtRequired[aMomentID] );
						}
					}
				} else {
		  			mBannerArtFiles[aMomentID] = null;
				}
			} else {
		  			mBannerArtFiles[aMomentID] = null;
			}
		}
	} catch( Exception e ) {
		e.printStackTrace();
    	if(tracker!=null)
    	{
      		tracker.trackEvent("OnlinePromo", "GetBanner Exception",null, 0);
    	}
		ret = 0;
	}

	return ret;
}

/**
 * Returns the stored value for a PARAM_ index, or -1 when the index is outside 0..5. For example,
 * PARAM_SAPP2 (5) is read from the array, while 6 gives -1; in-range values are also -1 until
 * postProcessActions has run.
 */
public int GetAIFNETParameter( int aParameter )
{
	int ret = -1;

	if( aParameter >= 0 && aParameter < mParameters.length )
	{
		ret = mParameters[aParameter];
	}

	return ret;
}


/**
 * Holds the engine's last processing result (0, 1 or 2). Starting at 0 keeps GetBanner and
 * GetBannerArt idle until a file has processed.
 */
private int mPromoFileProcessed = 0;
private boolean mDownloadAborted = false;
/**
 * Set only after the whole stream has been copied; onPostExecute uses it to decide whether to
 * process "A.new".
 */
private boolean mPromoFileDownloaded = false;

/**
 * Downloads the config URL into "A.new" on a background thread and returns the number of bytes
 * read, or 0 on failure. onPostExecute then runs on the UI thread: it adjusts the backoff,
 * processes the file and calls postProcessActions.
 */
private class DownloadFile extends AsyncTask<String, Integer, Long> {

    private long m_startTime;

    protected Long doInBackground(String... sUrl) {
        long size = 0;

        // elapsedRealtime measures the download duration without being affected by wall-clock
        // changes.
        m_startTime = SystemClock.elapsedRealtime();

				mPromoFileDownloaded = false;
				mDownloadAborted = false;
				
        try {
            URL url = new URL(sUrl[0]);
            URLConnection connection = url.openConnection();
            connection.connect();
            // Expect the content to know its length.
            int fileSize = connection.getContentLength();
						
						// A reported length of 0 returns a size of 0, which onPostExecute counts
						// as a failure and uses to grow the backoff.
						if( fileSize == 0 ) {
							mDownloadAborted = true;
							return size;
						}
            
						if( loggingOn ) Log.i("HelperService", "**** Attempting to download " + fileSize + " bytes from [ " + sUrl[0] + " ]");

            // Download the file.
            InputStream input = new BufferedInputStream(url.openStream());
            // Opening the stream overwrites any earlier "A.new", so a failed download can replace
            // a previous partial file.
            OutputStream output = new FileOutputStream(mPromoFile);

            byte data[] = new byte[1024];
            int count;

            while ((count = input.read(data)) != -1)
            {
                size += count;
                // Publish download progress.
                publishProgress((int) (size * 100 / fileSize));
                // Write data to file.
                output.write(data, 0, count);
            }
            
						// Set before flush and close; if either throws, the catch below clears it
						// again.
						mPromoFileDownloaded = true;

            output.flush();
            output.close();
            input.close();
        }
		    catch (Exception e)
		    {
					if( loggingOn ) Log.e("HelperService", "**** Download aborted, or there is a download problem");
					e.printStackTrace();
					mDownloadAborted = true;
            mPromoFileDownloaded = false;
					// A size of 0 marks the attempt as failed for onPostExecute.
					size = 0;
		    }

        return size;
    }

    protected void onProgressUpdate(Integer... aProgress) {
        super.onProgressUpdate(aProgress);
    }

    protected void onPostExecute(Long aResult) {
				try {
					String result;

					if (aResult != 0) // this is the file size
					{
						// On success the preset halves with integer division: 8 becomes 4, and 1
						// becomes 0. The count is left as it is.
						mBackoffPreset = mBackoffPreset / 2; // every success halves the backoff
						float downloadTime = (SystemClock.elapsedRealtime() - m_startTime) / 1000.0f;

						result = new String("Download finished. (" + aResult + " bytes read in " + downloadTime + " seconds)");

						if( mPromoFileDownloaded == true ) {
							mPromoFileAvailable = true;
							mLatestPromoFile = mPromoFile;
	
                            if(tracker!=null){
                                tracker.trackEvent("OnlinePromo","Net Download success",String.valueOf((int)downloadTime), (int)downloadTime );
                            }
						}
					} else {
						// On failure the preset goes from 0 to 1 and then doubles (1, 2, 4, 8...),
						// and the count restarts at the new preset.
						if( mBackoffPreset == 0 ) {
							mBackoffPreset = 1; // first failure starts the backoff
						} else {
							mBackoffPreset = mBackoffPreset * 2; // every further failure doubles it
						}
						mBackoffCount = mBackoffPreset; // reset the backoff count
						result = new String("Download failed!");

            if(tracker!=null){
                tracker.trackEvent("OnlinePromo","Net Download failure",null, 0 );
            }
					}
					
					if( loggingOn ) Log.i("HelperService", "****** " + result);

					if( loggingOn ) Log.i("HelperService", "****** Backoff Preset = " + String.valueOf(mBackoffPreset) );
					if( loggingOn ) Log.i("HelperService", "****** Backoff Count = " + String.valueOf(mBackoffCount) );
					
					// process new file
					if( mPromoFileDownloaded == true ) {
						
						// Only a fully downloaded file reaches the engine. On success, the old
						// file is replaced by renaming "A.new" to "B.current", so later starts
						// process the new file as the stored one.
						mPromoFileProcessed = eng_ProcessPromoFile( EncodingUtils.getAsciiBytes(mLatestPromoFile.getPath()) );
						if( mPromoFileProcessed == 1 ) {
							if( loggingOn ) Log.i("HelperService", "****** eng_ProcessPromoFile success");
							// delete old file
							if( mPromoFileAvailable_Old == true ) {
								mPromoFile_Old.delete();
								if( loggingOn ) Log.i("HelperService", "****** old file deleted" );
							}
							// rename new file
							mPromoFile.renameTo(mPromoFile_Old);
							// do post processing, eg getting net host, time between downloads, art download
				    		postProcessActions( true );
						} else if ( mPromoFileProcessed == 0 ) {
							if( loggingOn ) Log.e("HelperService", "****** eng_ProcessPromoFile failed");
							// The fallback only happens when "B.current" existed at start, since
							// that file was not touched by this download.
							if( mPromoFileAvailable_Old == true ) {
								// try old file as it should still be in it's original filename
								mPromoFileProcessed = eng_ProcessPromoFile( EncodingUtils.getAsciiBytes(mPromoFile_Old.getPath()) );
								if( mPromoFileProcessed == 1 ) {
									if( loggingOn ) Log.i("HelperService", "****** eng_ProcessPromoFile success with old version");
									// do post processing, eg getting net host, time between downloads
						    		postProcessActions( false );
								} else {
									if( loggingOn ) Log.e("HelperService", "****** eng_ProcessPromoFile failed with old version too" );
								}
							}
						} else if( mPromoFileProcessed == 2 ) {
							// kill detected!
							if( loggingOn ) Log.w("HelperService", "****** KILL detected");
							// nuke everything!
							if( mPromoFileAvailable_Old == true ) {
						    	// The kill result removes both config files and all art, then
						    	// restores default delays, network and times. GetBanner stays idle
						    	// because mPromoFileProcessed goes back to 0.
						    	mPromoFile_Old.delete();
						    	mPromoFileAvailable_Old = false;
					    	}
							if( mPromoFileAvailable == true ) {
						    	mPromoFile.delete();
						    	mPromoFileAvailable = false;
					    	}
							deleteAllArt();
							mPromoFileDownloaded = false;
							mPromoFileProcessed = 0;
							mDelays[0] = 1;
							mDelays[1] = 0;
							mDelays[2] = 0;
							mDelays[3] = 0;
							mDelays[4] = 0;
							// Setting both backoff values to 16 makes the next 16 due starts skip
							// downloading, and each of those starts lowers the saved count by one.
							mBackoffPreset = 16;
							mBackoffCount = 16;
							mAdNetwork = ADNETWORK_ADMOB;
							mLastDownloadTime = System.currentTimeMillis() - 30*24*60*60*1000;
							mLastGraphicRefreshTime = System.currentTimeMillis();
							// Save delays
					    	SharedPreferences settings = getSharedPreferences("HelperService", MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putInt("delay1", mDelays[0]);
							editor.putInt("delay2", mDelays[1]);
							editor.putInt("delay3", mDelays[2]);
							editor.putInt("delay4", mDelays[3]);
							editor.putInt("lastbanner", mDelays[4]);
							editor.putInt("backoff_preset", mBackoffPreset);
							editor.putInt("backoff_count", mBackoffCount);
							editor.putInt("network", mAdNetwork);
							editor.putLong("lastdownloadtime", mLastDownloadTime);
							editor.putLong("lastgraphicrefreshtime", mLastGraphicRefreshTime);
							editor.commit();
						}
	    		} else if( mPromoFileProcessed == 1 ) {
	    			// no new file, so post process the old one
	    			postProcessActions( false );
	    		}
				} catch( Exception e ) {
					e.printStackTrace();
				}
    }
}

/**
 * For each moment 1 to 4 whose art file is planned but not yet on disk, fetches the art host plus
 * the image name into that file. The result is the byte total; an exception resets the total to 0,
 * but a later moment's bytes can make it nonzero again.
 */
private class DownloadArt extends AsyncTask<String, Integer, Long> {

    private long m_startTime;

    protected Long doInBackground(String... sUrl) {
        long size = 0;
        // Also set here, although callers already set it before execute.
        mArtBeingDownloaded = true;

        m_startTime = SystemClock.elapsedRealtime();
        
        for( int i=MOMENT_STARTUP; i <= MOMENT_ENDOFPART; i++ ) {
            try {
            	if( mBannerArtFiles[i] != null ) {
            		if( mBannerArtFiles[i].exists() == false ) {
						// The URL is a plain string join of the host and the file name, so the
						// host must carry any trailing separator itself.
						URL url = new URL(sUrl[0] + mBannerArtRequired[i]);
						URLConnection connection = url.openConnection();
						connection.connect();
						// Expect the content to know its length.
						int fileSize = connection.getContentLength();
							
							if( fileSize == 0 ) {
								// A zero reported length skips this moment without writing a file,
								// so its art is still missing afterwards.
								continue;
							}
            
							if( loggingOn ) Log.i("HelperService", "**** Attempting to download ART " + fileSize + " bytes from [ " + url + " ]");

						// Download the file.
						InputStream input = new BufferedInputStream(url.openStream());
						// Writes straight to the final file name; the catch below deletes the file
						// when a download breaks part way.
						OutputStream output = new FileOutputStream(mBannerArtFiles[i]);

						byte data[] = new byte[1024];
						int count;

						while ((count = input.read(data)) != -1) {
				    		size += count;
				    		// Publish download progress.
				    		publishProgress((int) (size * 100 / fileSize));
				    		// Write data to file.
				    		output.write(data, 0, count);
						}

           	 				if( loggingOn ) Log.i("HelperService", "**** Downloaded ART: " + url);

						output.flush();
						output.close();
						input.close();
            		}
            	}
            }
		    catch (Exception e)
		    {
					if( loggingOn ) Log.e("HelperService", "**** ART Download aborted, or there is a download problem");
					e.printStackTrace();
					if( mBannerArtFiles[i] != null ) mBannerArtFiles[i].delete(); // leave no part file to be shown as art
					size = 0;
		    }
        }

        return size;
    }

    protected void onProgressUpdate(Integer... aProgress) {
        super.onProgressUpdate(aProgress);
    }

    protected void onPostExecute(Long aResult) {
				try {
					String result;
					if (aResult != 0) // total bytes downloaded
					{

						float downloadTime = (SystemClock.elapsedRealtime() - m_startTime) / 1000.0f;

						result = new String("ART Download finished. (" + aResult + " bytes read in " + downloadTime + " seconds)");

            if(tracker!=null){
              tracker.trackEvent("OnlinePromo", "Art Download success", String.valueOf((int)downloadTime), (int)downloadTime );
            }
					} else {
						result = new String("ART Download failed!");

            if(tracker!=null){
              tracker.trackEvent("OnlinePromo", "Art Download failure", null, 0 );
            }
					}
					
					if( loggingOn ) Log.i("HelperService", "****** " + result);
				} catch( Exception e ) {
					e.printStackTrace();
				}
				// Cleared outside the try so that a failure while reporting cannot block future
				// art downloads.
				mArtBeingDownloaded = false;
    }
}


}
