/*
 * Holds one error record as it is queued in Hawk and sent to the log server, built up field by
 * field through setters. Only the fields that the md5 rebuild and the stored-row code read have
 * getters. Nothing is checked on set, so nulls and empty lists pass through as given.
 */
package com.rendario.galabasesdk.logmanager.data;

import java.util.List;

/**
 * One uploaded log record; Gson writes its fields by name.
 */
public class LogRecord {
    /**
     * LAN IPv4 address that GalaUtils.refreshClientIP keeps in Hawk; the tests expect uploaded
     * records to carry that same value.
     */
    private String ip;
    private String channel;
    /**
     * Numeric game id; the tests expect 3 for GameInfo.BIGSTAR.
     */
    private int game;
    private String server;
    private String serverId;
    private String gameVersion;
    /**
     * Severity given to commitError; crash reports use 4, and the log system's report of an
     * unparseable reply uses 3.
     */
    private int level;
    private String netState;
    /**
     * Tag ids from GalaTags; Gson writes them as a number array, such as [0,1] for the platform
     * and CPP tags.
     */
    private List<Integer> tags;
    /**
     * The error text is element 0, which getMd5ByLogRecord reads, so the list must hold at least
     * one entry before the md5 is rebuilt.
     */
    private List<String> logStack;
    private long timestamp;
    private String userId;
    private String sysVersion;
    private String devBrand;
    private String devId;
    private String devModel;
    private long endTimeStamp;
    private int amount;
    /**
     * Free text passed by the caller, for example scene=1, sent as it is.
     */
    private String extraInfos;
    private String packageTag;

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setGame(int game) {
        this.game = game;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getGameVersion() {
        return gameVersion;
    }

    public void setGameVersion(String gameVersion) {
        this.gameVersion = gameVersion;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getNetState() {
        return netState;
    }

    public void setNetState(String netState) {
        this.netState = netState;
    }

    public void setTags(List<Integer> tags) {
        this.tags = tags;
    }

    public List<String> getLogStack() {
        return logStack;
    }

    public void setLogStack(List<String> logStack) {
        this.logStack = logStack;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSysVersion() {
        return sysVersion;
    }

    public void setSysVersion(String sysVersion) {
        this.sysVersion = sysVersion;
    }

    public void setDevBrand(String devBrand) {
        this.devBrand = devBrand;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public void setDevModel(String devModel) {
        this.devModel = devModel;
    }

    public void setEndTimeStamp(long endTimeStamp) {
        this.endTimeStamp = endTimeStamp;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setExtraInfos(String extraInfos) {
        this.extraInfos = extraInfos;
    }

    public void setPackageTag(String packageTag) {
        this.packageTag = packageTag;
    }
}
