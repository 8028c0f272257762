/*
 * Stores error logs in the local SQLite table logData, one row per distinct error context, and
 * decides when a log should be uploaded. add hashes the user, OS release, server, network type,
 * error text and game version into an md5 key. It then inserts a new row or bumps the count of an
 * existing one, and fills the LogData singleton when it reports that an upload is needed.
 * queryNeedUploadLogs collects unsent rows whose endTime is a day old and records its cutoff,
 * which update24HourLogAfterUpload reuses, so the query must run first.
 */
package com.rendario.galabasesdk.logmanager.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.rendario.galabasesdk.logmanager.data.LogData;
import com.rendario.galabasesdk.logmanager.data.LogRecord;
import com.rendario.galabasesdk.logmanager.log.LogSqLiteBean;
import com.rendario.galabasesdk.logmanager.utils.GalaUtils;
import com.rendario.galabasesdk.logmanager.utils.NetWorkUtils;
import com.google.gson.Gson;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;

public class LogOperator {
	
	private SQLiteDatabase db;
	private SqliteHelper dbHelper;
	/**
	 * Cutoff base set by queryNeedUploadLogs; while it is 0 no query has run, and
	 * update24HourLogAfterUpload does nothing.
	 */
	long currentTime = 0;
	public LogOperator(Context context){
		// Opens the database file "logData" at version 3; SqliteHelper creates the table or adds
		// missing columns before the writable handle is returned.
		dbHelper = new SqliteHelper(context,"logData", null, 3);
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * 添加sqlite数据
	 * @return 是否需要上传
	 */
	public boolean add(Context context,String erroInfos , String time,List<Integer> list,int level,String extraInfos){
	  	boolean isNeedUpload = false;
     	String networkStatus = NetWorkUtils.getAPNType(context)+"";

	 	//根据错误信息生成对应的md5
		String md5 = GalaUtils.MD5Encode(Hawk.get("gameUserId","")+
				Build.VERSION.RELEASE+
				Hawk.get("gameServerName","")+networkStatus+erroInfos+
				Hawk.get("gameVersion","")
		);
		//根据md5在本地数据库中查询是否已经存在类似错误
		Cursor c = db.rawQuery("select * from logData where md5= ?",new String[]{md5});
		if (c.getCount() > 0){
			int num = 1;
			//存在则会更新该错误的numb;
			c.moveToNext();
			num = c.getInt(c.getColumnIndex(SqliteHelper.COLUMN_NUM)) + 1;
			long logUpLoadTime = c.getLong(c.getColumnIndex(SqliteHelper.COLUMN_LOGUPLOADTIME));
			updateLog(md5,time,num,list,level,extraInfos);
			Log.w("LogManager",(num % 20 == 0)+" "+
					((Long.parseLong(time)-logUpLoadTime)>60*60*1000)+" "+
					((Long.parseLong(time)-logUpLoadTime)>24*60*60*1000)
			);
			// An upload is due when the new count is a multiple of 20 and the last upload was over
			// an hour ago, or when over 24 hours have passed regardless of count. For example, num
			// 40 with 2 h elapsed uploads, num 41 with 2 h does not, and num 41 with 25 h does.
			// time must be a decimal millisecond string, or parseLong throws. A fresh row stores
			// loguploadtime 0, so its second occurrence passes the 24-hour test.
			if ((num % 20 == 0 && ((Long.parseLong(time)-logUpLoadTime)>60*60*1000))||((Long.parseLong(time)-logUpLoadTime)>24*60*60*1000)){
				//如果达到上传数量，进行上传替换
				Cursor c2 = db.rawQuery("select * from logData where md5= ?",new String[]{md5});
				c2.moveToNext();
				LogData.getInstance().setDataFromSqlitBean(context,parseDataToBean(c2));
				c2.close();
				isNeedUpload = true;
			} else {
			    Log.w("LogManager","LogOperator:不满足上传条件,不进行上传");
            }
		} else {
			// The insert below is positional: its 18 values follow the table's column order,
			// including the five columns onUpgrade appends in that same order.
			Log.w("LogManager","日志系统--新增sqlite报错信息");
			//不存在则插入新的记录
			db.execSQL(
					"insert into logData values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
					,new Object[]{
							md5,//md5值
							erroInfos,//错误数据
							1,//出现错误次数
							time,//开始时间
							time,
							0,//是否上传成功
							new Gson().toJson(list),
							level,
							Hawk.get("gameUserId",""),
							Build.VERSION.RELEASE,
							Hawk.get("gameServerName",""),
							networkStatus,
							Hawk.get("gameVersion",""),
							0,
                            Hawk.get("logClientIp",""),//本地IP
                            Hawk.get("gameServerId",""),//服务器id
							extraInfos,
							Hawk.get("packageTag","")
					});
			ArrayList<String> errorList = new ArrayList<>();
			errorList.add(erroInfos);
			// A new error is sent with a count of 1 and always flags an upload.
			LogData.getInstance().setData(context,level,list,errorList,1,extraInfos);
			isNeedUpload = true;
		}
        c.close();
        return isNeedUpload;
    }

    private void updateLog(String md5, String time, int num, List<Integer> list, int level, String extraInfos) {
        // uploadStatus goes back to 0 so a changed row counts as unsent again; startTime and the
        // fields hashed into md5 keep their first stored values.
        db.execSQL("update logData set num=?,endTime=?,uploadStatus=?,tags=?,level=?,extraInfos=?,packageTag=? where md5=?",
                new Object[]{
                        num,time,0,
                        new Gson().toJson(list),
                        level,extraInfos,
						Hawk.get("packageTag",""),
						md5
                }
        );
    }

    public List<LogSqLiteBean> queryNeedUploadLogs(){
		ArrayList<LogSqLiteBean> logs = new ArrayList<>();
    	currentTime = System.currentTimeMillis();
		Cursor c = db.rawQuery("select * from logData where uploadStatus=? and endTime<=?", new String[]{"0",(currentTime-24*60*60*1000)+""});
		while (c.moveToNext()){
            logs.add(parseDataToBean(c));
		}
		c.close();
		return logs;
	}

    public LogSqLiteBean parseDataToBean(Cursor c) {
        LogSqLiteBean log = new LogSqLiteBean();
        log.setMd5(c.getString(c.getColumnIndex("md5")));
        log.setLogData(c.getString(c.getColumnIndex("logInfo")));
        log.setNum(c.getInt(c.getColumnIndex("num")));
        log.setStartTime(c.getString(c.getColumnIndex("startTime")));
        log.setEndTime(c.getString(c.getColumnIndex("endTime")));
        log.setLogUploadStatus(c.getInt(c.getColumnIndex("uploadStatus")));

		//日志系统tag以json存储，取出后解析
        ArrayList tags = new Gson().fromJson(c.getString(c.getColumnIndex("tags")), ArrayList.class);
        log.setTags(tags);

        log.setLevel(c.getInt(c.getColumnIndex("level")));
        log.setUserId(c.getString(c.getColumnIndex("userid")));
        log.setSystemVersion(c.getString(c.getColumnIndex("systemversion")));
        log.setServerName(c.getString(c.getColumnIndex("servername")));
        log.setNetworkStatus(c.getInt(c.getColumnIndex("networkstatus")));
        log.setGameVersion(c.getString(c.getColumnIndex("gameversion")));
        log.setClientIp(c.getString(c.getColumnIndex(SqliteHelper.COLUMN_Client_IP)));
        log.setServerId(c.getString(c.getColumnIndex(SqliteHelper.COLUMN_SERVERID)));
        log.setExtraInfos(c.getString(c.getColumnIndex("extraInfos")));
        log.setPackageTag(c.getString(c.getColumnIndex("packageTag")));
		// This log reads columns 0 to 14 by position, so it depends on the table's column order.
		Log.w("LogManager","日志系统--查询到的数据="+
				c.getString(0)+" "+
				c.getString(1)+" "+
				c.getInt(2)+" "+
				c.getString(3)+" "+
				c.getString(4)+" "+
				c.getInt(5)+" "+
				c.getString(6)+" "+
				c.getInt(7)+" "+
				c.getString(8)+" "+
				c.getString(9)+" "+
				c.getString(10)+" "+
				c.getInt(11)+" "+
				c.getString(12)+" "+
				c.getString(13)+" "+
				c.getString(14)
		);
        return log;
    }

    public void updateLogAfterUpload(LogRecord logRecord){
    	Log.w("LogManager","更新日志上传状态和上传时间");
		// A row changes only if GalaUtils.getMd5ByLogRecord yields the same key that add stored;
		// otherwise nothing is updated.
		db.execSQL("update logData set uploadStatus=?, loguploadtime=? where md5=?"
				,new Object[]{"1",System.currentTimeMillis(), GalaUtils.getMd5ByLogRecord(logRecord)});
	}
	public void update24HourLogAfterUpload(){
		Log.w("LogManager","更新超过24小时未上传的日志的状态");
		// Reuses the condition and cutoff of the last queryNeedUploadLogs, so the rows it marks
		// match that query's selection.
		if (currentTime != 0)
		db.execSQL("update logData set uploadStatus=?, loguploadtime=? where uploadStatus=? and endTime<=?"
				,new Object[]{"1",System.currentTimeMillis(),"0",(currentTime-24*60*60*1000)+""});
	}

	public void cleanLogStore() {
		Log.w("LogManager","开始清除日志系统缓存数据");
		int deleteSum = db.delete("logData",null,null);
		Log.w("LogManager","共清除 "+deleteSum+" 条日志系统缓存数据");
	}
}
