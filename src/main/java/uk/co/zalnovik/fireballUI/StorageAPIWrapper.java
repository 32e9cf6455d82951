/*
 * Returns external storage locations: the shared public Downloads directory, and the app's own
 * external files and cache directories taken from the given Context.
 */
package uk.co.zalnovik.fireballUI;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageAPIWrapper
{
	public static File getDownloadStorage()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}

	public static File getExternalFilesDir(Context aContext)
	{
		File sdCardPath;

		// A null type asks for the root of the app's external files directory rather than a typed
		// subfolder.
		sdCardPath = aContext.getExternalFilesDir( null );

		return sdCardPath;
	}
	
	public static File getExternalCacheDir(Context aContext)
	{
		File sdCardPath;

		sdCardPath = aContext.getExternalCacheDir();
	
		return sdCardPath;
	}
}
