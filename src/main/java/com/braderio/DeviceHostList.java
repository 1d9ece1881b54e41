/*
 * Holds one host entry the user follows. The constructor copies its nine string arguments into the
 * public fields in parameter order, with no parsing or checks. A null argument is stored as null.
 */
package com.braderio;

/**
 * 作用：用户关注的主机设备列表
 */
class DeviceHostList {
    //ID
    public  String ID    ; //用户ID
    public  String DID; //主机ID
    //名称
    public  String DeviceName ; //主机名称
    public  String NID;     //最新网络报警编号
    public  String NetValue  ; //网络状态
    public  String AlarmValue; //主机总报警数，包含子设备的报警
    public  String DeviceType; //主机类型
    public  String Back  ; //备注
    public  String AddTime; //关注时间

    //文本中获取数据
    public DeviceHostList(String mmID, String mDID, String mDeviceName, String mNID, String mNetValue , String mAlarmValue,String mDeviceType,String mBack,String mAddTime){
        ID=mmID;
        DID=mDID;
        DeviceName=mDeviceName;
        NID=mNID;
        NetValue=mNetValue;
        AlarmValue=mAlarmValue;
        DeviceType=mDeviceType;
        Back=mBack;
        AddTime=mAddTime;
    }

}
