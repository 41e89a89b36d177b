/*
 * Keeps the activity it is given and can open a URL through the system's ACTION_VIEW handler.
 */
package com.car.control.iflytek;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ApkInstaller
{
    private Activity mActivity;

    public ApkInstaller(Activity activity)
    {
        this.mActivity = activity;
    }
    
    private boolean processInstall(Context context, String url, String title) {
        // 发起安装程序
        Uri uri = Uri.parse(url);
        // startActivity throws ActivityNotFoundException when nothing can view the URI, so true is
        // returned only after a handler was started.
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        
        return true;
    }
    
    public void install()
    {
    }
}
