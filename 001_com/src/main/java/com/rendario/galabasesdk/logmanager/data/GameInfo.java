/*
 * Fixed integer codes for games, of the kind initLogManager takes as its game argument.
 */
package com.rendario.galabasesdk.logmanager.data;

public class GameInfo {

    public static final int SOCCER =0;//足球
    public static final int BASKETBALL =1;//篮球
    public static final int NEWSOCCER =2;//新足球
    public static final int BIGSTAR=3;//大胃星
    public static final int CHAMPION_OL =4;//大冠军

}
