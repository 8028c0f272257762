/*
 * Builds the LogRecord that the upload code sends. setData fills a record for an event happening
 * now from Hawk values, device data and its arguments, while setDataFromSqlitBean rebuilds one
 * from a stored bean. Both replace one shared static record, so a caller must read getLogRecord
 * right after each set call.
 */
package com.rendario.galabasesdk.logmanager.data;

import android.content.Context;
import android.os.Build;

import com.rendario.galabasesdk.logmanager.log.LogSqLiteBean;
import com.rendario.galabasesdk.logmanager.utils.GalaUtils;
import com.rendario.galabasesdk.logmanager.utils.NetWorkUtils;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;

public class LogData {

    private static LogData logData;
    /**
     * Each set call assigns a new record instead of changing this one, so a reference taken
     * earlier keeps its old values.
     */
    private static LogRecord logRecord;

    /**
     * The first call also creates an empty record, so getLogRecord does not return null afterward.
     */
    public static LogData getInstance(){
        if(logData==null) {
            logData=new LogData();
            logRecord=new LogRecord();
        }
        return logData;
    }

    public LogRecord getLogRecord() {
        return logRecord;
    }

    /**
     * Game, channel, server, user and package tag come from Hawk, with defaults when unset. Device
     * fields come from Build and GalaUtils, and level, tags, stack, amount and extras come from
     * the arguments.
     */
    public void setData(Context context, int level, List<Integer> errorTags, List<String> stack,
                        int amount, String extraInfos) {

        logRecord=new LogRecord();
        logRecord.setIp(Hawk.get(Consts.LOG_Client_IP,""));
        logRecord.setChannel(Hawk.get( Consts.GAME_CHANNEL,""));

        // initLogManager stores the game as an int, so the default here is -1.
        logRecord.setGame(Hawk.get(Consts.GAME_NAME,-1));
        logRecord.setServer(Hawk.get(Consts.GAME_SERVERNAME,""));
        logRecord.setServerId(Hawk.get(Consts.GAME_SERVERID,""));

        logRecord.setGameVersion(Hawk.get(Consts.GAME_VERSION,""));
        logRecord.setLevel(level);
        // The network type number is turned into text by concatenation.
        logRecord.setNetState(NetWorkUtils.getAPNType(context)+"");
        logRecord.setTags(errorTags);
        logRecord.setLogStack(stack);
        logRecord.setTimestamp(System.currentTimeMillis());
        logRecord.setUserId(Hawk.get(Consts.GAME_USERID,""));
        logRecord.setSysVersion(Build.VERSION.RELEASE);
        logRecord.setDevBrand(Build.BRAND);
        logRecord.setDevId(GalaUtils.getDeviceId(context));
        logRecord.setDevModel(Build.MODEL);

        // A second clock read, so the end time can exceed the start time by a few milliseconds.
        logRecord.setEndTimeStamp(System.currentTimeMillis());
        logRecord.setAmount(amount);
        logRecord.setExtraInfos(extraInfos);
        logRecord.setPackageTag(Hawk.get(Consts.GAME_PACKAGETAG,""));
    }

    /// sqlite bean to log data convert
    public void setDataFromSqlitBean(Context context,LogSqLiteBean logSqLiteBean){
        // The stored log text becomes a one-entry stack list.
        List<String> stack=new ArrayList<>();
        stack.add(logSqLiteBean.getLogData());
        logRecord=new LogRecord();
        logRecord.setIp(logSqLiteBean.getClientIp());
        // Channel, game, user id, brand, model and device id come from the current Hawk values and
        // device, so they reflect the time of the rebuild. Ip, server, version, level, tags,
        // times, amount, extras and package tag come from the bean.
        logRecord.setChannel(Hawk.get( Consts.GAME_CHANNEL,""));

        logRecord.setGame(Hawk.get(Consts.GAME_NAME,-1));
        logRecord.setServer(logSqLiteBean.getServerName());
        logRecord.setServerId(logSqLiteBean.getServerId());

        logRecord.setGameVersion(logSqLiteBean.getGameVersion());
        logRecord.setLevel(logSqLiteBean.getLevel());
        logRecord.setNetState(logSqLiteBean.getNetworkStatus()+"");
        logRecord.setTags(logSqLiteBean.getTags());
        logRecord.setLogStack(stack);
        // The times are stored as text. Long.parseLong throws if either time is null or not a
        // whole number, and logRecord is then left as the partly filled new record.
        logRecord.setTimestamp(Long.parseLong(logSqLiteBean.getStartTime()));
        // Same key as Consts.GAME_USERID, written as a literal.
        logRecord.setUserId(Hawk.get("gameUserId",""));
        logRecord.setSysVersion(logSqLiteBean.getSystemVersion());
        logRecord.setDevBrand(Build.BRAND);
        logRecord.setDevId(GalaUtils.getDeviceId(context));
        logRecord.setDevModel(Build.MODEL);

        logRecord.setEndTimeStamp(Long.parseLong(logSqLiteBean.getEndTime()));
        logRecord.setAmount(logSqLiteBean.getNum());
        logRecord.setExtraInfos(logSqLiteBean.getExtraInfos());

        logRecord.setPackageTag(logSqLiteBean.getPackageTag());
    }
}
