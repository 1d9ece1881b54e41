/*
 * Holds one followed device. Each of the three constructors fills a different set of fields, and
 * all of them derive DeviceType from the device ID. Alarm and network values default to "0" unless
 * the six-argument constructor supplies them.
 */
package com.braderio;

/**
 * 作用：用户关注的设备列表
 */
public class UserDeviceList {
    //用户设备号
    public  String ID          ; //用户设备号
    public  String DeviceID;     //设备ID
    //名称
    public  String DeviceName;   //设备名称
    public  String DeviceType ;   //类型
    public  String DeviceHostID;  //主机设备ID
    public  String DeviceAlarmValue;
    public  String DeviceNetValue;
    public  String DeviceConPass;

    //没有主机类型文本时
    public UserDeviceList(String mID, String mDeviceID, String mDeviceName){
        ID=mID;
        DeviceID=mDeviceID;
        DeviceName=mDeviceName;
        DeviceAlarmValue="0";
        DeviceNetValue="0";
        // Only IDs longer than 10 characters give a type, taken from characters 6 and 7. For
        // example, "ABCDEF07XXXX" gives DeviceType "07", while an ID of 10 characters or fewer
        // gets "0".
        if(mDeviceID.length()> 10)
        {
            DeviceType=mDeviceID.substring(6,8).toString();
        }
        else
        {
            DeviceType="0";
        }
        // Every constructor sets DeviceConPass to the same fixed value; none of them takes it as
        // an argument.
        DeviceConPass="8888";
    }

    //文本中获取数据
    public UserDeviceList(String mID, String mDeviceID, String mDeviceName, String mDeviceHostID){
        ID=mID;
        DeviceID=mDeviceID;
        DeviceName=mDeviceName;
        DeviceAlarmValue="0";
        DeviceNetValue="0";
        if(mDeviceID.length()> 10)
        {
            DeviceType=mDeviceID.substring(6,8).toString();
        }
        else
        {
            DeviceType="0";
        }
        DeviceHostID=mDeviceHostID;
        DeviceConPass="8888";
    }

    //显示是传递数据
    public UserDeviceList(String mID, String mDeviceID, String mDeviceName, String mDeviceHostID, String mDeviceNetValue, String mDeviceAlarmValue){
        ID=mID;
        DeviceID=mDeviceID;
        DeviceName=mDeviceName;
        // Same type rule as the other constructors, but the network and alarm values come from the
        // caller unchanged, including null.
        if(mDeviceID.length()> 10)
        {
            DeviceType=mDeviceID.substring(6,8).toString();
        }
        else
        {
            DeviceType="0";
        }
        DeviceHostID=mDeviceHostID;
        DeviceNetValue= mDeviceNetValue;
        DeviceAlarmValue=mDeviceAlarmValue;
        DeviceConPass="8888";

    }
}
