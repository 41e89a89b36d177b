/*
 * Copies the bundled sound assets once into a directory under ControlConfig.BASE_PATH and exposes
 * that directory's path. init builds the single shared instance, and its constructor starts the
 * background copy unless the default preferences hold key_asset_copy as true. getSoundPath reads
 * that static instance, so init must run first, and a caller can get the path before the copy
 * thread has finished writing files.
 */
package com.car.control;

import android.content.Context;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetCopier {
    /**
     * Set by init; getSoundPath dereferences it, so calling getSoundPath before init throws
     * NullPointerException.
     */
    private static AssetCopier instance;
    private Context context;

    private AssetCopier(Context c) {
        this.context = c;
        // A missing key reads as false, so the copy is started on every init until something
        // stores true under this key.
        if (!PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("key_asset_copy", false)) {
            copyAssets();
        }
    }

    private File getCacheFile(Context ctx, String subPath) {
        // With subPath "sound" this yields BASE_PATH, a separator, then "sound"; the path does not
        // depend on the ctx argument.
        return new File(ControlConfig.BASE_PATH + File.separator + subPath);
    }

    public static String getSoundPath() {
        return instance.getCacheFile(instance.context, "sound").getAbsolutePath();
    }

    /**
     * Each call replaces the instance and can start another copy thread.
     */
    public static void init(Context c) {
        instance = new AssetCopier(c);
    }

    /**
     * Returns true only when the read loop reaches end of stream; any exception gives false. Both
     * streams are closed when both are non-null, while a null stream returns false without closing
     * the other.
     */
    private boolean copyStream(InputStream is, OutputStream os) {
        boolean isSuc = false;
        if (!(is == null || os == null)) {
            // Data moves in 1024-byte chunks, and only len bytes are written because the last read
            // may fill part of the buffer.
            byte[] buf = new byte[1024];
            try {
                while (true) {
                    int len = is.read(buf);
                    if (len == -1) {
                        break;
                    }
                    os.write(buf, 0, len);
                }
                isSuc = true;
            } catch (Exception e) {
                Log.i("CarSvc_AssetCopyer", "Exception:" + e);
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isSuc;
    }

    // Copies every file under the "sound" asset folder into the cache directory on a background thread,
    // writing to a ".tmp" file first and renaming it once the copy succeeded.
    private void copyAssets() {
        new Thread() {
            @Override
            public void run() {
                File cacheDirFile = AssetCopier.this.getCacheFile(AssetCopier.this.context, "sound");
                if (!cacheDirFile.exists()) {
                    cacheDirFile.mkdirs();
                }
                AssetManager am = AssetCopier.this.context.getAssets();
                boolean isSuc;
                try {
                    isSuc = true;
                    // The names are relative to the "sound" folder, so they are joined with it
                    // again when opening each asset.
                    for (String fileName : am.list("sound")) {
                        File cacheFile = new File(cacheDirFile, fileName);
                        // Existing files are skipped, and since only a successful copy is renamed
                        // to the final name, a partial file never takes that name.
                        if (!cacheFile.exists()) {
                            File tmp = new File(cacheDirFile, fileName + ".tmp");
                            // The asset is closed here too, in case the temp file can't be opened.
                            try (InputStream in = am.open("sound" + File.separator + fileName)) {
                                if (AssetCopier.this.copyStream(in, new FileOutputStream(tmp))) {
                                    tmp.renameTo(cacheFile);
                                } else {
                                    isSuc = false;
                                }
                            }
                            // Removes a temp file left after a failed copy or a failed rename.
                            if (tmp.exists()) {
                                tmp.delete();
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.e("CarSvc_AssetCopyer", "IOException" + e);
                    isSuc = false;
                }
            }
        }.start();
    }
}
