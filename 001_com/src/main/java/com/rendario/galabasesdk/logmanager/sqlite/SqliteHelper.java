/*
 * Defines the logData table and keeps it consistent across database versions. The column-name
 * constants and CREATE_LOGDATA describe the same 18 columns. LogOperator reads and writes them by
 * name, but its insert and one log line depend on their position. onCreate builds the full current
 * table, and onUpgrade adds any later columns an older file lacks, checking each one first.
 */
package com.rendario.galabasesdk.logmanager.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SqliteHelper extends SQLiteOpenHelper {
	public static  final  String  COLUMN_MD5 = "md5";
	public static  final  String  COLUMN_LOGDATA = "logInfo";
	public static  final  String  COLUMN_NUM = "num";
	public static  final  String  COLUMN_STARTTIME = "startTime";
	public static  final  String  COLUMN_ENDTIME = "endTime";
	public static  final  String  COLUMN_LOGUPLOADSTATUS = "uploadStatus";
	public static  final  String  COLUMN_TAGS = "tags";
	public static  final  String  COLUMN_LEVEL = "level";
	public static  final  String  COLUMN_USERID = "userid";
	public static  final  String  COLUMN_SYSTEMVERSION = "systemversion";
	public static  final  String  COLUMN_SERVERNAME = "servername";
	public static  final  String  COLUMN_NETWORKSTATUS = "networkstatus";
	public static  final  String  COLUMN_GAME_VERSION = "gameversion";
	public static  final  String  COLUMN_LOGUPLOADTIME = "loguploadtime";
	public static  final  String  COLUMN_Client_IP = "clientIp";
	public static  final  String  COLUMN_SERVERID = "serverId";
	public static  final  String  COLUMN_EXTRAINFOS = "extraInfos";
	public static  final  String  COLUMN_PACKAGETAG = "packageTag";



    /**
     * Column order matters because LogOperator inserts positionally, so a new column has to be
     * appended here and added by onUpgrade in the same place.
     */
    public static  final String CREATE_LOGDATA = "CREATE TABLE logData(" +
			"md5 CHAR(100) PRIMARY KEY," +//主键
			"logInfo VARCHAR(3999)," +//日志详情
			"num INTEGER," + //出现次数
			"startTime DATETIME," +//开始时间
			"endTime DATETIME," +//结束时间 --最新出现时间
			"uploadStatus INTERGER," +//上传成功状态
			"tags CHAR(100)," +//外带的tag
			"level INTEGER," + //外带的level
			"userid VARCHAR(100)," +//外带userid
			"systemversion VARCHAR(100)," +//系统版本
			"servername VARCHAR(100)," +//服务器名
			"networkstatus INTEGER," +//网络类型
			"gameversion VARCHAR(15)," +//游戏版本号
			"loguploadtime DATETIME" + //日志上传时间
			",clientIp VARCHAR(20)" + //本地ip
			",serverId VARCHAR(50)" + //服务器id
			",extraInfos VARCHAR(200)" + //额外信息
			",packageTag VARCHAR(100)" + //渠道号
			")";

	private Context context;
    //字段类型：INTEGER(整型)  VARCHAR(x)(字符类型)  CHAR(x)(定长字符类型) DATETIME(日期类型)
	public SqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
								int version) {
		// The caller supplies the version; when it exceeds the stored one, SQLiteOpenHelper calls
		// onUpgrade on first open.
		super(context, name, factory, version);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		//数据库首次创建时建表
		Log.w("blue","创建数据库");
		// A new install gets every column here, so onUpgrade runs only for files created at an
		// earlier version.
		sqLiteDatabase.execSQL(CREATE_LOGDATA);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
	    try {
            Log.w("blue","更新数据库"+oldVersion+" --》"+newVersion);
            // From the version after the old one, each case falls through to the newest and adds
            // the columns that are missing.
            Cursor c = sqLiteDatabase.rawQuery("select * from logData", new String[]{});
            // A version-1 file enters at case 2 and falls into case 3, gaining all five columns. A
            // version-2 file enters at case 3 and gains only extraInfos and packageTag. Any
            // oldVersion that maps past 3 matches no case.
            switch (oldVersion + 1){
                case 2:
                    // Each add is skipped when the column already exists, so rerunning the upgrade
                    // on a partly updated table adds only what is missing.
                    if (c.getColumnIndex(COLUMN_LOGUPLOADTIME)==-1){
                        sqLiteDatabase.execSQL("alter table logData add column "+
                                COLUMN_LOGUPLOADTIME + " DATETIME");
                    }
                    if (c.getColumnIndex(COLUMN_Client_IP)==-1){
                        sqLiteDatabase.execSQL("alter table logData add column "+
                                COLUMN_Client_IP + " VARCHAR(20)");
                    }
                    if (c.getColumnIndex(COLUMN_SERVERID)==-1){
                        sqLiteDatabase.execSQL("alter table logData add column "+
                                COLUMN_SERVERID + " VARCHAR(50)");
                    }
                case 3:
                    if (c.getColumnIndex(COLUMN_EXTRAINFOS)==-1){
                        sqLiteDatabase.execSQL("alter table logData add column "+
                                COLUMN_EXTRAINFOS + " VARCHAR(200)");
                    }
                    if (c.getColumnIndex(COLUMN_PACKAGETAG)==-1){
                        sqLiteDatabase.execSQL("alter table logData add column "+
                                COLUMN_PACKAGETAG + " VARCHAR(100)");
                    }
                    break;
            }
            c.close();
        }catch (Exception e){
	        // Errors are logged and swallowed, so the database still opens with whatever columns
	        // were added before the failure.
	        Log.e("LogManager",e.toString());
        }

	}
}
