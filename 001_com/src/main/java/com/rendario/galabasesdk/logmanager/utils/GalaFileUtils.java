/*
 * Writes a text buffer to a timestamped crash log under the external storage "GalaClient"
 * directory, and deletes old logs later. SaveLogFile reads the path-to-date map stored in Hawk
 * under "logNameList", adds the new file's entry, and writes the map back under
 * Consts.LOG_NAME_MAP. autoClear reads the map stored under "logNameList" and passes each path
 * older than the cutoff to deletefile.
 */
package com.rendario.galabasesdk.logmanager.utils;

import android.os.Environment;
import android.util.Log;

import com.rendario.galabasesdk.logmanager.data.Consts;
import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GalaFileUtils {
    /**
     * 保存log到文件
     */
    public static boolean SaveLogFile(StringBuffer crashString) {
        // 获取当前系统时间
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        // This one Date supplies both the file name's timestamp and the value stored in the map.
        // The name only goes down to the second, so two saves in the same second write to the same
        // file, and the second save replaces the first.
        Date date = new Date();
        //将时间调整为yyyy-MM-dd_HH-mm-ss时间样式

        //得到sd卡路径
        String sdcardDir = Environment.getExternalStorageDirectory().getPath();
        //crash文件名 拼接路径和文件名
        String fileName = sdcardDir + "/GalaClient/crash_"
                + format.format(date) + ".log";

        File crashDir = new File(sdcardDir + "/GalaClient");
        // If mkdirs fails, opening the stream throws FileNotFoundException, and the method returns
        // false.
        if (!crashDir.exists()) {
            crashDir.mkdirs();
        }

        try {
            FileOutputStream fos = new FileOutputStream(fileName);
            try {
                // getBytes uses the platform default charset.
                fos.write(crashString.toString().getBytes());
            } finally {
                // The stream is closed even when the write fails; the IOException still reaches
                // the catch below.
                fos.close();
            }

            // If nothing is stored under this key, an empty map is used. Saving the same path
            // again replaces its date.
            Map<String,Date> logNameList = Hawk.get("logNameList",new HashMap<String,Date>());
            logNameList.put(fileName, date);
            Hawk.put(Consts.LOG_NAME_MAP, logNameList);
            // Returns true only after the file is written and the map is stored.
            return true;
        } catch (FileNotFoundException e) {
            Log.e("blue", "an FileNotFoundException occured when write crashfile to sdcard",e );
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("blue", "an IOException occured when write crashfile to sdcard",e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 删除日期相差超过5天的log文件
     */
    public static void autoClear(){
        Date systemTime = new Date();
        Map<String,Date> logNameList = Hawk.get("logNameList",new HashMap<String,Date>());
        if (logNameList.size()>0){
            //map迭代器
            Iterator<Map.Entry<String, Date>> it = logNameList.entrySet().iterator();
            while (it.hasNext()){
                Map.Entry<String, Date> entry = it.next();
                String fileName = entry.getKey();
                Date fileTime = entry.getValue();
                // Whole days between the saved Date and now: 6 or more deletes the file.
                if ((systemTime.getTime()-fileTime.getTime())/(24*60*60*1000L)>5){
                    deletefile(fileName);
                }
            }
        }

    }

    /**
     * 删除log文件
     */
    public static void deletefile(String fileName){
        try {
            File file = new File(fileName);
            // delete reports failure by returning false rather than by throwing.
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
