/*
 * Catches crashes for the whole process once init has made it the default uncaught exception
 * handler. On a crash it builds a text report from the device brand, model, system version, app
 * version and stack trace. It writes the report to a file and commits it through LogManager as a
 * level 4 error. It then passes the crash on to whichever handler was installed before it. init
 * must run before any crash, because the report reads the application and context that init
 * stores.
 */
package com.rendario.galabasesdk.logmanager.log;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.rendario.galabasesdk.logmanager.data.GalaTags;
import com.rendario.galabasesdk.logmanager.utils.GalaFileUtils;

/**
 * 崩溃捕获：保存崩溃报告到文件，提交到上传队列，再交给之前的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance;
    private Context context;
    private Application application;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static CrashHandler getInstance() {
        if (instance == null) instance = new CrashHandler();
        return instance;
    }

    public void init(Context context, Application application) {
        this.context = context;
        this.application = application;
        // Read before the replacement, so that uncaughtException can still hand the crash to the
        // earlier handler at the end.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringBuffer report = new StringBuffer();
        report.append("brand=").append(Build.BRAND).append("\nmodel=").append(Build.MODEL)
                .append("\nsystemVersion=").append(Build.VERSION.RELEASE);
        try {
            PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            report.append("\nversionName=").append(packageInfo.versionName)
                    .append("\nversionCode=").append(packageInfo.versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        report.append("\n").append(Log.getStackTraceString(throwable));
        GalaFileUtils.SaveLogFile(report);
        // 崩溃日志只入库和进入上传队列，下次初始化时上传
        LogManager.getInstance().commitError(context, report.toString(),
                GalaTags.getInstance().addGameTag().commit(), 4, "", true);
        // Runs last, so the report is already on disk and queued before the earlier handler runs,
        // which may end the process.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
