/*
 * Records errors in a SQLite store through LogOperator and sends them as JSON batches through
 * NetworkManager; any batch that cannot be sent goes onto a queue kept in Hawk under
 * "uploadQueueLogList". initApplication must run first because it initialises Hawk, which
 * initLogManager then writes to. initLogManager then turns logging on, creates the LogOperator and
 * resends both the queued records and the unsent rows from the database. Each commitError stores
 * one record and then either uploads it at once or, for crashes, queues it. The domain variant
 * first runs a network diagnosis and commits the error, with the report appended, once that
 * finishes.
 */
package com.rendario.galabasesdk.logmanager.log;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.rendario.galabasesdk.logmanager.data.GalaTags;
import com.rendario.galabasesdk.logmanager.data.LogData;
import com.rendario.galabasesdk.logmanager.data.LogRecord;
import com.rendario.galabasesdk.logmanager.data.LogResultBean;
import com.rendario.galabasesdk.logmanager.net.NetworkManager;
import com.rendario.galabasesdk.logmanager.net.ResponseCallback;
import com.rendario.galabasesdk.logmanager.sqlite.LogOperator;
import com.rendario.galabasesdk.logmanager.utils.GalaFileUtils;
import com.rendario.galabasesdk.logmanager.utils.GalaUtils;
import com.google.gson.Gson;
import com.netease.LDNetDiagnoService.LDNetDiagnoListener;
import com.netease.LDNetDiagnoService.LDNetDiagnoService;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

/**
 * 日志收集统一管理
 */

public class LogManager implements LDNetDiagnoListener {

    public static final String TAG = "LogManager";
    /**
     * 网络诊断是否正在运行
     **/
    private boolean isRunning = false;

    private LDNetDiagnoService _netDiagnoService;
    /**
     * 网络诊断期间缓存的提交参数
     **/
    private Context context;
    /**
     * Cached with context, tags, level and extraInfos by the domain commitError, then read back in
     * OnNetDiagnoFinished.
     */
    private String errorMsg;
    /**
     * Limits the self-report of a failure to parse a response to one per process; it is never
     * reset.
     */
    private boolean hasTriedUpload = false;
    /**
     * 日志标签列表
     */
    private List<Integer> tags;
    /**
     * 异常等级
     */
    private int level;
    /**
     * 额外信息
     */
    private String extraInfos;

    private static LogManager logManager;

    /**
     * 单例
     */
    public static LogManager getInstance() {
        if (logManager == null) {
            logManager = new LogManager();
        }
        return logManager;
    }

    /**
     * log data
     **/
    private LogOperator logOperator;

    /**
     * must init in application
     * 设置App异常崩溃捕获
     */
    public void initApplication(Context context, Application application) {
        /**
         * 配置Hawk
         * */
        Hawk.init(context).build();
        CrashHandler crashCatchHandler = CrashHandler.getInstance();
        // 注册crashHandler
        crashCatchHandler.init(context.getApplicationContext(), application);
    }

    /**
     * 检测并清理旧日志文件
     */
    public void checkDelete() {
        GalaFileUtils.autoClear();
    }

    /**
     * game info save into Hawk
     */
    private void setGameInfo(int gameName, String gameVersion, String gameChannel, String packageTag) {
        // initLogManager sets enAble before calling this, so the values are written during
        // initialisation.
        if (enAble) {
            Hawk.put("gameChannel", gameChannel);
            Hawk.put("gameName", gameName);
            Hawk.put("gameVersion", gameVersion);
            Hawk.put("packageTag", packageTag == null ? "" : packageTag);
        }
    }

    /**
     * 供给用户使用的的日志系统暂停开关
     */
    public static boolean enAble = false;// 总控制开关，关闭之后日志系统无法使用

    /**
     * 初始化日志系统
     */
    public void initLogManager(Context context, int gameName, String gameVersion, String gameChannel, String url, String packageTag) {
        Log.w(TAG, "===========初始化日志系统===========");
        // This must come before setGameInfo, which does nothing while enAble is false.
        enAble = true;// 是否允许进行记录日志，初始化后允许记录
        NetworkManager.getInstance().setURL(url);

        // A non-null logOperator, together with enAble, is what commitError checks before it
        // records anything.
        logOperator = new LogOperator(context);

        setGameInfo(gameName, gameVersion, gameChannel, packageTag);// 用户提交初始化游戏的时候的游戏渠道包的信息

        // 初始化的时候获取clientIP，提交时需要使用
        GalaUtils.refreshClientIP(context);

        // 初始化的时候将未上传的日志进行上传
        queryAllNeedUploadLogs(context);
    }

    /**
     * 设置用户信息并存入硬盘中("Hawk")
     */
    public void setUserData(String userId, String gameServerName, String gameServerId) {
        if (enAble) {
            Hawk.put("gameUserId", userId);
            Hawk.put("gameServerName", gameServerName);
            Hawk.put("gameServerId", gameServerId);
        }
    }

    /**
     * 去Query所有没有上传成功的日志
     */
    private void queryAllNeedUploadLogs(Context context) {
        // Unsent rows from the database are appended after the records already in the Hawk queue,
        // and the whole queue is then sent in one request.
        List<LogSqLiteBean> needUploadLogsList = logOperator.queryNeedUploadLogs();

        List<LogRecord> allRecords = Hawk.get("uploadQueueLogList", new ArrayList<LogRecord>());

        for (LogSqLiteBean logSqLiteBean : needUploadLogsList) {
            // LogData is one shared instance, so each row is loaded into it first and its record
            // is read right after, before the next row replaces it.
            LogData.getInstance().setDataFromSqlitBean(context, logSqLiteBean);
            allRecords.add(LogData.getInstance().getLogRecord());
        }
        // 设置上传队列
        Hawk.put("uploadQueueLogList", allRecords);
        // 更新超过24小时但还没有上传的日志
        logOperator.update24HourLogAfterUpload();
        // 开始上传
        if (allRecords.size() > 0) {
            // An empty queue sends nothing.
            upLoadLogs(context, allRecords);
        }
    }

    /**
     * 上传数据库内查询到的所有没有上传完毕的日志
     */
    private void upLoadLogs(Context context, List<LogRecord> logList) {
        // The batch is serialised now, so anything added to the queue later is not part of this
        // request.
        final String jsonList = new Gson().toJson(logList);
        Log.w(TAG, "日志系统-开始上传");
        NetworkManager.getInstance().Log(context, jsonList, new ResponseCallback() {
            @Override
            public void onFailure(Call call, Exception e) {
                // Nothing is removed from the queue here, so the whole batch is sent again on the
                // next initLogManager.
                Log.w(TAG, "日志系统-上传异常失败=");
                e.printStackTrace();
            }

            @Override
            public void onResponse(String response) {
                try {
                    LogResultBean resultRes = new Gson().fromJson(response, LogResultBean.class);
                    // Unless the server takes the batch (state 0), or if the upload fails, the
                    // queue stays in Hawk for the next start.
                    if (resultRes.getState() != 0) {
                        Log.w(TAG, "日志系统-上传异常失败" + resultRes.getState());
                    } else {
                        Log.w(TAG, "日志系统-上传异常成功=" + jsonList);
                        // Only the sent records leave the front of the queue; addLogToCache may
                        // have added more since.
                        List<LogRecord> allLog = Hawk.get("uploadQueueLogList", new ArrayList<LogRecord>());
                        // For example, if 3 records were sent and the queue now holds 5, the first
                        // 3 are cleared and 2 remain; Math.min keeps the range valid if the queue
                        // has shrunk below the batch size.
                        allLog.subList(0, Math.min(logList.size(), allLog.size())).clear();
                        Hawk.put("uploadQueueLogList", allLog);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 提交日志，写入数据库后上传或加入上传队列
     */
    public void commitError(Context context, String errorMsg, List<Integer> errorTags, int errorLevel,
                            String errorExtraInfos, boolean fromCrash) {
        try{
            // If the manager is not initialised or logging is disabled, the error is only written
            // to Logcat and is not stored.
            if (logOperator != null && enAble) {
                //开始提交日志，提交之前先刷新clientIP
                GalaUtils.refreshClientIP(context);
                List<LogRecord> newCreateLog = new ArrayList<>();
                // 将日志添加到数据库
                boolean isAddLogSuccess = logOperator.add(context, errorMsg, System.currentTimeMillis() + "", errorTags,
                        errorLevel, errorExtraInfos);
                // 通过判断数据库添加日志是否成功，成功的话才放入队列并准备上传。
                // 不成功的话会输出提示信息，不进行上传

                if (isAddLogSuccess) {
                    // The record is taken from the shared LogData instance right after the add, in
                    // the same way queryAllNeedUploadLogs reads it after loading a row.
                    newCreateLog.add(LogData.getInstance().getLogRecord());

                    // Crash records skip the network and wait in the Hawk queue until the next
                    // initLogManager sends them.
                    if (fromCrash) {
                        addLogToCache(newCreateLog);
                    } else {
                        // 需要上传
                        uploadError(context, newCreateLog);
                    }

                    Log.w(TAG, "===========提交日志===========");
                    Log.w(TAG, "errMsg=" + errorMsg);
                } else {
                    Log.w(TAG, "===========提交日志失败===========");
                    Log.w(TAG, "errMsg=" + errorMsg);
                    Log.w(TAG, "===========logOperator.add 为false 请检查===========");
                }

            } else {
                Log.e(TAG, "LogManager 未初始化");
            }
        }catch (Exception e){
            // Any exception is only printed, so the caller never finds out that a commit failed.
            e.printStackTrace();
        }

    }
    /**
     * 先对domain进行网络诊断，诊断结束后附带诊断信息提交错误
     */
    public void commitError(Context context, String errorMsg, List<Integer> errorTags, int errorLevel,
                            String errorExtraInfos, String domain) {
        try{

            // With a null or empty domain nothing happens at all, and the error is not committed.
            if (domain != null  && !domain.isEmpty()) {//诊断域名不能为空
                // Only one diagnosis runs at a time; a call made while one is running drops its
                // error after logging "Running!!!".
                if (!isRunning) {
                    this.context = context;
                    this.errorMsg = errorMsg;
                    this.tags = errorTags;
                    this.level = errorLevel;
                    this.extraInfos = errorExtraInfos;
                    // isRunning is always false at this point, so this sets it to true.
                    isRunning = !isRunning;
                    LDNetDiagnoService netDiagnoService = new LDNetDiagnoService(context.getApplicationContext(),
                            domain, this);
                    netDiagnoService.setIfUseJNICTrace(true); // 是否用jni进行traceroute诊断，false的话用java实现
                    netDiagnoService.execute();//开始执行诊断
                } else {
                    Log.e(TAG, "Running!!!");
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * 上传error日志（非首次上传全部，这个上传只针对上传异常的时候的上传）
     */
    private void uploadError(Context context, final List<LogRecord> logList) {
        final String jsonList = new Gson().toJson(logList);
        NetworkManager.getInstance().Log(context, jsonList, new ResponseCallback() {
            @Override
            public void onFailure(Call call, Exception e) {
                Log.w(TAG, "日志系统-上传异常失败=");
                e.printStackTrace();
                // A transport failure moves the records to the Hawk queue so they are resent on
                // the next initLogManager.
                addLogToCache(logList);
            }

            @Override
            public void onResponse(String response) {
                try {
                    LogResultBean resultRes = new Gson().fromJson(response, LogResultBean.class);
                    // Any state other than 0 counts as a rejection, and the records are queued
                    // just as after a transport failure.
                    if (resultRes.getState() != 0) {// 说明服务器返回错误
                        Log.w(TAG, "日志系统-上传异常失败" + resultRes.getState());
                        // 上传失败，放入缓存队列
                        addLogToCache(logList);
                    } else {
                        // 更新表内完成状态
                        for (LogRecord needUpload : logList) {
                            // Each record in the batch is marked through LogOperator once the
                            // server accepts it.
                            logOperator.updateLogAfterUpload(needUpload);
                        }
                        Log.w(TAG, "日志系统-上传异常成功=" + resultRes.getState());
                    }
                } catch (Exception e) {
                    // If the response cannot be parsed, it is reported as its own crash-tagged
                    // error at level 4, with the raw response attached. That report is sent
                    // through uploadError again, so the flag keeps a second bad response from
                    // starting a loop.
                    if (!hasTriedUpload) {
                        hasTriedUpload = true;
                        getInstance().commitError(context, Log.getStackTraceString(e) + "\n日志系统上传回包:" + response,
                                GalaTags.getInstance().addCrashTag().commit(), 4, "",false);
                    }
                }
            }
        });
    }

    /**
     * 清理日志存储
     */
    public void cleanLogStore() {
        if (null == logOperator) {
            Log.e(TAG, "LogManager 未初始化");
        } else {
            logOperator.cleanLogStore();
        }
    }


    /**
     * 加入上传队列并更新日志状态
     */
    private void addLogToCache(List<LogRecord> logList) {
        Log.w(TAG, "添加到上传队列并更新状态");
        // 加入上传队列
        List<LogRecord> allLog = Hawk.get("uploadQueueLogList", new ArrayList<LogRecord>());
        allLog.addAll(logList);
        Hawk.put("uploadQueueLogList", allLog);
        // 更新日志状态表
        for (LogRecord needUpload : logList) {
            // The records are marked with the same LogOperator call that uploadError uses after a
            // successful send.
            logOperator.updateLogAfterUpload(needUpload);
        }
    }

    @Override
    public void OnNetDiagnoFinished(String allLogInfo) {
        //结束,上传
        //拼接信息
        errorMsg += "\n" + allLogInfo;
        // The diagnosis report is appended to the cached message, and fromCrash is false, so the
        // error is uploaded at once. isRunning is cleared only after this, which lets the next
        // domain commit start.
        commitError(context, errorMsg, tags, level, extraInfos,false);
        _netDiagnoService = null;
        isRunning = false;
    }

    @Override
    public void OnNetDiagnoUpdated(String log) {
        //用来显示内容
    }
}
