/*
 * Declares the Java entry points of the native MotionClient library. The static block loads the
 * library when the class is first initialized, so a missing library fails there and not at each
 * call.
 */
package com.wf200.motionclient;

import android.graphics.Bitmap;

public class NdkClass
{
    static 
    {
        System.loadLibrary("MotionClient");
    }

    public native void OnNdkThread();
    
    public native int CreateSocket();
    
    public native int CloseSocket();
    
    public native int BeginP2P(String p2pid,int type);
    
    public native int LoginServer(String strIP,int port,String localIP,String username,String password);
    
    public native int SendRequest(String p2pid,int  type);
    
    /**
     * UdpReadThread passes its reused record and the preview's video bitmap here, and treats a
     * positive return as a command code.
     */
    public native int OnUdpRead(Udp_Data_Info code, Bitmap bitmap);
    
    public native int SendRespone();
    
    public native int SendDisconnect();
    
    public native long GetTickCount();
    
    public native void ChangeCurLensID(int lensID);
    
    public native int GetCurLensID();
    
    public native int GetH263ImageWidth();
    
    public native int GetH263ImageHeight();
}
