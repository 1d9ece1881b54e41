/*
 * Holds the latest network and alarm status of one device; the constructor stores its three
 * strings unchanged.
 */
package com.braderio;

/**
 * 作用：获取用户关注设备列表的最新接口
 */
class DeviceList {
    //用户设备号
    public String ID   ; //设备ID
    //文本中获取数据
    public String NetValue; //设备网络状态
    public String AlarmValue; //设备报警状态
    public DeviceList(String mID, String mNetValue, String mAlarmValue){
        ID=mID;
        NetValue=mNetValue;
        AlarmValue=mAlarmValue;
    }
}
