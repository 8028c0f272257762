/*
 * Carries one stored error with its repeat key, occurrence count, time span, upload status and the
 * device and session context saved with it. Times are strings because LogOperator.add receives the
 * time as millisecond text, for example now + "". Most fields have both a getter and a setter, so
 * the same object can be filled from a cursor and read back out.
 */
package com.rendario.galabasesdk.logmanager.log;

import java.util.List;

/**
 * One row of the logData table, as LogOperator.parseDataToBean reads it.
 */
public class LogSqLiteBean {
    /**
     * Identifies repeats of one error; in the tests a repeated message raises num on the existing
     * row instead of adding a new row.
     */
    private String md5;
    private String logData;
    /**
     * Occurrence count: 1 for a new row, and a second commit of the same error within the hour
     * makes it 2.
     */
    private int num;
    /**
     * Millisecond time stored as text; any code that compares it must parse it first.
     */
    private String startTime;
    private String endTime;
    /**
     * The tests read this column as 1 once the server has accepted the row; the row is kept rather
     * than deleted.
     */
    private int logUploadStatus;
    private List<Integer> tags;
    private int level;
    private String userId;
    private String systemVersion;
    private String serverName;
    /**
     * Stored as an int, while LogRecord.netState is a String, so moving a value between the two
     * needs a conversion.
     */
    private int networkStatus;
    private String gameVersion;
    private String clientIp;
    private String serverId;
    /**
     * Kept in a column that a version 1 database lacks; the tests read it back only after the
     * upgrade.
     */
    private String extraInfos;
    private String packageTag;

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getLogData() {
        return logData;
    }

    public void setLogData(String logData) {
        this.logData = logData;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setLogUploadStatus(int logUploadStatus) {
        this.logUploadStatus = logUploadStatus;
    }

    public List<Integer> getTags() {
        return tags;
    }

    public void setTags(List<Integer> tags) {
        this.tags = tags;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public int getNetworkStatus() {
        return networkStatus;
    }

    public void setNetworkStatus(int networkStatus) {
        this.networkStatus = networkStatus;
    }

    public String getGameVersion() {
        return gameVersion;
    }

    public void setGameVersion(String gameVersion) {
        this.gameVersion = gameVersion;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getExtraInfos() {
        return extraInfos;
    }

    public void setExtraInfos(String extraInfos) {
        this.extraInfos = extraInfos;
    }

    public String getPackageTag() {
        return packageTag;
    }

    public void setPackageTag(String packageTag) {
        this.packageTag = packageTag;
    }
}
