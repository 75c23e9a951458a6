/*
 * Holds process-wide state. onCreate builds the native binding and the UDP reader thread but does
 * not start the thread, onTerminate drops both, and a flag records whether the app started with
 * the system.
 */
package com.wf200.motionclient;

import android.app.Application;

public class TheApp extends Application
{   
    private boolean m_bIsBootWithSystem = false;    //false：手动启动，true:跟系统一起启动
    public NdkClass m_ndk = null;
    public UdpReadThread m_readThread = null;
    
    public void SetBootWithSystem(boolean b)
    {
        m_bIsBootWithSystem = b;
    }
    
    public boolean GetIsBootWithSystem()
    {
        return m_bIsBootWithSystem;
    }
    
    @Override
    public void onCreate()
    {
        //初始化全局变量
        m_ndk = new NdkClass();
        m_readThread = new UdpReadThread(this);
        
        super.onCreate();
    }
    
    @Override
    public void onTerminate()
    {
        //删除全局变量
        m_ndk = null;
        m_readThread = null;
        
        super.onTerminate();
    }
}
