/*
 * Runs the log pipeline. initApplication sets up Hawk and the crash handler. initLogManager then
 * sets the upload URL, opens the LogOperator store, saves game info and sends every queued or
 * stored log. commitError records each log through LogOperator, then either sends it at once or
 * appends it to a Hawk-backed upload queue that is sent at the next init. A second commitError
 * overload first runs a network diagnosis, and OnNetDiagnoFinished commits the message with the
 * diagnosis text appended.
 */
package com.rendario.galabasesdk.logmanager.log;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.rendario.galabasesdk.logmanager.data.Consts;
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

public class LogManager implements LDNetDiagnoListener {

    private static LogManager logManager;
    private LogOperator logOperator;
    /**
     * True while a diagnosis runs. The diagnosing commitError refuses new calls until
     * OnNetDiagnoFinished resets it.
     */
    private boolean isRunning = false;
    public static final String TAG="LogManager";
    private LDNetDiagnoService _netDiagnoService;
    private Context context;
    /**
     * The arguments of the pending diagnosing commitError are held here until OnNetDiagnoFinished
     * uses them. Only one set exists, which is why a second diagnosis is refused while one runs.
     */
    private String errorMsg ;
    private List<Integer> tags ;
    private int level ;
    private String extraInfos ;


    /**
     * Set by initLogManager and never reset here. setGameInfo, setUserData and the immediate
     * commitError do nothing before it is set.
     */
    public static boolean enAble=false;

    public static LogManager getInstance(){
        if(logManager==null) logManager=new LogManager();
        return logManager;
    }

    public void checkDelete(){
        GalaFileUtils.autoClear();
    }

    //设置游戏的基础信息
    private void setGameInfo(int game,String gameVersion,String channerlName,String packageTag){
        if (enAble) {
            Hawk.put(Consts.GAME_CHANNEL,channerlName);
            Hawk.put(Consts.GAME_NAME,game);
            Hawk.put(Consts.GAME_VERSION,gameVersion);           //版本号
            // A null package tag is stored as an empty string, so readers get a String.
            Hawk.put(Consts.GAME_PACKAGETAG,packageTag==null?"":packageTag);
        }
    }

    /** init logManager module */
    public void initLogManager(Context context, int game, String gameVersion,
                               String channelName,String url,String packageTag) {
        Log.w(TAG,"===========初始化日志系统===========");
        // Must be set before setGameInfo, which would otherwise skip its writes.
        enAble = true ;
        // The URL is set before queryAllNeedUploadLogs sends anything.
        NetworkManager.getInstance().setURL(url);
        // Created before queryAllNeedUploadLogs, which reads from it. commitError treats a null
        // logOperator as not initialized.
        logOperator =new LogOperator(context);
        setGameInfo(game,gameVersion,channelName,packageTag);
        GalaUtils.refreshClientIP(context);
        queryAllNeedUploadLogs(context);

    }

    //方便用户后期维护设置用户数据

    public void setUserData(String userId,String serverName,String ServerId){
        // LogData reads these values when later records are built, and records already queued keep
        // their old values.
        if (enAble) {
            Hawk.put(Consts.GAME_USERID,userId);
            Hawk.put(Consts.GAME_SERVERNAME, serverName);
            Hawk.put(Consts.GAME_SERVERID,ServerId);
        }
    }

    /** 初始化，主动上传之前未上传的日志 */
    private void queryAllNeedUploadLogs(Context context) {

        //查询所有需要上传的日志，封装成需要上传的格式放在队列里面
        //上传队列里面所有的日志
        //将需要上传的日志进行上传。
        List<LogSqLiteBean> needUploadLogList = logOperator.queryNeedUploadLogs();
        // Earlier queue entries stay first and stored logs are appended after them, so the front
        // of the queue holds the oldest entries for the trim in upLoadLogs.
        List<LogRecord> logRecordList = Hawk.get(Consts.UPLOAD_QUEUE_LOG_LIST,new ArrayList<LogRecord>());
        for (LogSqLiteBean logSqLiteBean : needUploadLogList) {
            // Each call replaces the shared record, so it is read right after. Reading only after
            // the loop would add the last record once per bean.
            LogData.getInstance().setDataFromSqlitBean(context,logSqLiteBean);
            logRecordList.add(LogData.getInstance().getLogRecord());
        }
        // The queue is saved before sending, so the records survive a failed upload or an app
        // exit.
        Hawk.put(Consts.UPLOAD_QUEUE_LOG_LIST,logRecordList);
        // Called before the upload result is known.
        logOperator.update24HourLogAfterUpload();
        // For example, 2 queued records plus 3 stored logs give 5 records sent in one request.
        if (logRecordList.size()>0){// 有日志需要上传
            upLoadLogs(context,logRecordList);
        }

    }

    /**
     * When the server takes them (state 0), the sent records leave the queue. Otherwise they stay
     * in Hawk and are sent again at the next init.
     */
    private void upLoadLogs(Context context, List<LogRecord> needUploadLogList) {
        // The whole list goes out as one JSON array. The callback also captures it for logging.
        String jsonStr = new Gson().toJson(needUploadLogList);

        Log.w(TAG,"日志系统-开始上传");
        NetworkManager.getInstance().Log(context, jsonStr, new ResponseCallback() {
            @Override
            public void onFailure(Call call, Exception e) {
                // On failure the queue stays as saved, so the records are sent again at the next
                // init.
                Log.w(TAG,"日志系统-上传异常失败=");
                e.printStackTrace();
            }
            @Override
            public void onResponse(String response) {
                try {
                    // A response that Gson cannot read, or that parses to null, makes this block
                    // throw. The catch only prints it and leaves the queue unchanged.
                    LogResultBean logResultBean=new Gson().fromJson(response,LogResultBean.class);
                    if(logResultBean.getState()!=0) {
                        Log.w(TAG,"日志系统-上传异常失败"+logResultBean.getState());
                    }else{
                        Log.w(TAG,"日志系统-上传异常成功="+jsonStr);
                        // Only the sent records leave the front of the queue; addLogToCache may
                        // have added more since.
                        List<LogRecord> localCacheLogs = Hawk.get(Consts.UPLOAD_QUEUE_LOG_LIST,new ArrayList<LogRecord>());
                        // For example, if 5 were sent and 2 were queued meanwhile, the queue holds
                        // 7, the first 5 are cleared and 2 remain. Math.min keeps subList in range
                        // if the queue became shorter than the sent count.
                        localCacheLogs.subList(0, Math.min(needUploadLogList.size(), localCacheLogs.size())).clear();
                        Hawk.put(Consts.UPLOAD_QUEUE_LOG_LIST,localCacheLogs);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /** 提交异常日志，不带网络诊断 */
    public void commitError(final Context context, String errorMsg, List<Integer> errorTags,
                            int level,String extraInfos,boolean isExceptionLog) {
        try {
            // Runs only after initLogManager has set both. Otherwise it logs an error and drops
            // the message.
            if (logOperator!=null&&enAble) {
                GalaUtils.refreshClientIP(context);
                List<LogRecord> needUploadLogs = new ArrayList<>();
                // After add returns true, the record taken is whatever LogData holds at that
                // moment.
                if(logOperator.add(context,errorMsg,System.currentTimeMillis()+"",
                        errorTags,level,extraInfos)) {
                    needUploadLogs.add(LogData.getInstance().getLogRecord());
                    // Exception logs are only queued for the next init's batch. Other logs are
                    // sent at once and fall back to the queue on failure.
                    if(isExceptionLog){//异常数据
                        addLogToCache(needUploadLogs);
                    }else{//正常事件数据
                        uploadError(context,needUploadLogs);
                    }
                    Log.w(TAG,"===========提交日志===========");
                    Log.w(TAG,"errMsg="+errorMsg);

                }else{
                    Log.w(TAG,"===========提交日志失败===========");
                    Log.w(TAG,"errMsg="+errorMsg);
                    Log.w(TAG,"===========logOperator.add 为false 请检查===========");

                }
            }else{
                Log.e(TAG,"LogManager 未初始化");
            }
        }catch (Exception e) {
            // Exceptions are printed and not rethrown to the caller.
            e.printStackTrace();
        }
    }

    /** 提交异常日志，带网络诊断 */
    public void commitError(final Context context, String errorMsg, List<Integer> errorTags, int level,
                            String extraInfos,String _domainString) {
        try {
            // With a null or empty domain the call does nothing, and no log is stored or sent.
            if (_domainString!=null&&!_domainString.isEmpty()) {
                // While a diagnosis runs, a second call is dropped with an error log instead of
                // overwriting the saved arguments.
                if (!isRunning) {
                    this.context=context;
                    this.errorMsg=errorMsg;
                    this.tags=errorTags;
                    this.level=level;
                    this.extraInfos=extraInfos;

                    // Only OnNetDiagnoFinished resets this.
                    isRunning = !isRunning;
                    // The service gets the application context, while the given context is kept
                    // for the later commit.
                    LDNetDiagnoService netDiagnoService = new LDNetDiagnoService(context.getApplicationContext(),
                            _domainString, this);
                    netDiagnoService.setIfUseJNICTrace(true);
                    netDiagnoService.execute();
                } else{
                    Log.e(TAG, "Running!!!");
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the records at once. On network failure or a nonzero state they go to the queue
     * through addLogToCache, and on success each one is marked through updateLogAfterUpload.
     */
    private void uploadError(final Context context, final List<LogRecord> logRecords){
        String jsonStr = new Gson().toJson(logRecords);
        NetworkManager.getInstance().Log(context, jsonStr, new ResponseCallback() {
            @Override
            public void onFailure(Call call, Exception e) {
                Log.w(TAG,"日志系统-上传异常失败=");
                e.printStackTrace();
                addLogToCache(logRecords);
            }
            @Override
            public void onResponse(String response) {
                try {
                    LogResultBean logResultBean=new Gson().fromJson(response,LogResultBean.class);
                    if(logResultBean.getState()!=0) {
                        Log.w(TAG,"日志系统-上传异常失败"+logResultBean.getState());
                        addLogToCache(logRecords);
                    }else{
                        for(LogRecord logRecord:logRecords){
                            logOperator.updateLogAfterUpload(logRecord);
                        }
                        Log.w(TAG,"日志系统-上传异常成功="+logResultBean.getState());
                    }

                }catch (Exception e){
                    // An unreadable response is reported once as a platform-tagged, level 3 log
                    // that is sent at once. The flag is never reset, so only the first such
                    // failure in the process is reported, and a bad response to that report cannot
                    // start a loop.
                    if(!hasTriedUpload){
                        hasTriedUpload=true;
                        LogManager.getInstance().commitError(context, Log.getStackTraceString(e)
                                +"\n日志系统上传回包:"+response, GalaTags.getInstance().addPlatformTag().commit(),
                                3,"日志系统",
                                false);
                    }

                }
            }
        });


    }

    /** 清除日志 */
    public void cleanLogStore() {
        // Without init there is no store to clean, so only an error is logged.
        if (logOperator==null){
            Log.e(TAG,"LogManager 未初始化");
        }else {
            logOperator.cleanLogStore();
        }
    }

    /**
     * 应用程序入口
     */

    private boolean hasTriedUpload = false;

    /**
     * Must run before the other calls here, because their Hawk reads and writes need Hawk.init
     * first.
     */
    public void initApplication(Context context,Application application) {
        Hawk.init(context).build();
        CrashHandler crashCatchHandler = CrashHandler.getInstance();
        crashCatchHandler.init(context.getApplicationContext(),application);
    }

    /**
     * 将日志加入到上传队列，在登录的时候批量上传
     * @param needUploadLogs
     */
    private void addLogToCache(List<LogRecord> needUploadLogs) {
        Log.w(TAG,"添加到上传队列并更新状态");
        List<LogRecord> localCacheLogs = Hawk.get(Consts.
                UPLOAD_QUEUE_LOG_LIST,new ArrayList<LogRecord>());
        // Appends after anything already queued, so the front trim in upLoadLogs removes older
        // entries first.
        localCacheLogs.addAll(needUploadLogs);
        Hawk.put(Consts.UPLOAD_QUEUE_LOG_LIST,localCacheLogs);
        // Each record is marked in the store as well as queued, with the same call that
        // uploadError's success path makes.
        for (LogRecord logRecord : needUploadLogs) {
            logOperator.updateLogAfterUpload(logRecord);
        }
    }


    /**
     * 网络诊断结果返回-start
     *
     */
    @Override
    public void OnNetDiagnoFinished(String log) {
        // The diagnosis text follows the saved message after a newline. The commit uses
        // isExceptionLog false, so it is sent at once.
        errorMsg = errorMsg + "\n" + log;
        this.commitError(context,errorMsg,tags,
                level,extraInfos,false);
        _netDiagnoService = null;
        // Cleared only after the commit, which lets a new diagnosis start.
        isRunning = false;
    }

    /**
     * Progress updates are ignored, and only the final diagnosis text is used.
     */
    @Override
    public void OnNetDiagnoUpdated(String log) {

    }
    /**
     * 网络诊断结果返回-end
     *
     */
}
