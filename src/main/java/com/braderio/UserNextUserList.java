/*
 * One subordinate user entry; the constructor stores the ID, user name and real name unchanged.
 */
package com.braderio;

/**
 * 作用：用户的下级列表用于管理
 */
public class UserNextUserList {
    public  String ID          ; //用户ID
    public  String UserName    ; //用户名
    public  String RealName    ; //真实姓名

    public UserNextUserList(String mID, String mUserName, String mRealName){
        ID=mID;
        UserName=mUserName;
        RealName=mRealName;
    }
}
