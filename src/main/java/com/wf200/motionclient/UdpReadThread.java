/*
 * Loops reading UDP data through native code into the preview's video bitmap and hands each
 * positive result to the main activity. SetMainActivity must come before start, because run uses
 * the activity unchecked.
 */
package com.wf200.motionclient;

public class UdpReadThread extends Thread
{
    /**
     * Static, so every instance shares the app passed to the latest constructor.
     */
    static TheApp theApp = null;
    public MainActivity m_pMainActivity = null;
    private volatile boolean m_bExit = false;
    
    public UdpReadThread(TheApp app)
    {
        theApp = app;
    }
    
    public void StopThread()
    {
        //删除线程
        m_bExit = true;
    }
    
    public void SetMainActivity(MainActivity clsMain)
    {
        m_pMainActivity = clsMain;
    }
    
    @Override
    public void run()
    {
        Udp_Data_Info ri = new Udp_Data_Info();
        
        try
        {
            while(!m_bExit)
            {
                // The bitmap field is reread on every pass, so a bitmap replaced by
                // CreateVideoBitmap is used on the next call.
                int ret = theApp.m_ndk.OnUdpRead(ri,m_pMainActivity.m_Preview.m_BmpVideo);
                if(ret > 0)
                {
                    ri.com = ret; //指令
    
                    //通知主线程作处理；
                    m_pMainActivity.Processing(ri);
                }
    
            }//end while
        }
        catch(Exception e)
        {
            ;
        }
        
    }
}
