/*
 * A TimerTask that only stores an id and does nothing when run.
 */
package com.wf200.motionclient;

import java.util.TimerTask;

public class MyTimerTask extends TimerTask{
    int m_id = 0;
    public MyTimerTask(int id)
    {
        m_id = id;
    }
    
    
    @Override
    public void run() 
    {
    }
}
