/*
 * Renders a video frame onto a SurfaceView from a dedicated thread. The first surfaceCreated
 * starts run, which polls m_bRefresh every 50 ms. When the flag is set, run clears it and calls
 * DrawBitmap, which paints the view black and scales m_BmpVideo into a centred 4:3 rectangle.
 * CreateVideoBitmap owns the size and lifetime of m_BmpVideo, which UdpReadThread hands to native
 * code to fill. StopThread ends the loop through m_bExit.
 */
package com.wf200.motionclient;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback,Runnable
{
    private SurfaceHolder m_Holder = null;
    public Bitmap m_Bitmap = null;
    public Bitmap m_BmpVideo = null;
    public Bitmap m_BitmapLogo = null;
    private Paint paint = null;
    /**
     * DrawBitmap checks only for 0, so any nonzero value takes the landscape branch.
     */
    public  int m_iOrientation = 0;                 //0 portrait, 1 landscape,竖屏还是横屏

    public volatile boolean m_bExit = false;
    /**
     * Other threads set this flag to request one redraw, and volatile makes the polling loop see
     * that write.
     */
    public volatile boolean m_bRefresh = false;
    private Thread m_Thread = null;
                
    public CameraPreview(Context context)
    {
        super(context); 
        m_Holder = this.getHolder();
        m_Holder.addCallback(this);
        paint = new Paint();
        paint.setColor(Color.BLACK);
    }

    public void StopThread()
    {
        //删除线程
        m_bExit = true;
    }
    
    /**
     * Reuses the current bitmap when both dimensions match and otherwise recycles it and allocates
     * a new one. ARGB_8888 takes 4 bytes per pixel, so 352x288 needs 405,504 bytes.
     */
    public void CreateVideoBitmap(int nWidth,int nHeight)
    {
        // 创建 BitMap       
        if(m_BmpVideo != null)
        {       
            if( (m_BmpVideo.getWidth() != nWidth) || (m_BmpVideo.getHeight() != nHeight) )
            {
                m_BmpVideo.recycle();//回收bitmap空间     
                m_BmpVideo = null;  //使bitmap引用为null，好被垃圾回收机制回收 ； 
            }
        }
        
        if(m_BmpVideo == null)
        {
            m_BmpVideo = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
        }
    }
    
    public void SetBitmap(Bitmap mBitmap)
    {
        m_Bitmap = mBitmap;
    }
    
    public void SetContext(Context context)
    {
    }
    
    public SurfaceHolder GetMySurfaceHolder()
    {
        return m_Holder;
    }
    

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // The render thread is started at the first surface creation and kept until m_bExit; while
        // the surface is gone, lockCanvas returns null and nothing is drawn.
        if(m_Thread == null)
        {
            m_Thread = new Thread(this);
            m_Thread.start();
        }
    }

    @Override
    public void run() 
    {    
        while(!m_bExit)
        {
            // A redraw can start up to about 50 ms after the flag is set.
            if(!m_bRefresh)
            {
                // 等待刷新请求
                try
                {
                    Thread.sleep(50);
                    continue;
                }
                catch (Exception e)
                {
                    continue;
                }
            }

            // Clearing the flag before drawing means a request that arrives during the draw
            // triggers one more draw instead of being lost.
            m_bRefresh = false;
            DrawBitmap();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
      
    }

    public void DrawBitmap()
    {
        if(m_BmpVideo != null)
        {
            // If the surface is not valid, lockCanvas can return null. The next call then throws,
            // the catch swallows it, and the finally block skips the unlock.
            Canvas canvas = m_Holder.lockCanvas();
            try
            {
                // paint is black, so this leaves black bars around the video.
                canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), paint); // 清屏
                if(m_iOrientation == 0)     //竖屏
                {
                    int width = this.getWidth();
                    // Fits the view's width, and integer division truncates. A 1080x1920 view
                    // gives height 810 and y = (1920-810)/2 = 555.
                    int height = this.getWidth()*3/4;
                    int x = 0;
                    int y = (this.getHeight() - height)/2;
                    Rect rect= new Rect(x,y,x+width,y+height);
                    // A null source rectangle scales the whole bitmap into rect.
                    canvas.drawBitmap(m_BmpVideo, null, rect, paint);
                }
                else                        //横屏
                {
                    int height = this.getHeight();
                    // Fits the view's height. A 1920x1080 view gives width 1440 and x = 240. A
                    // view narrower than 4/3 of its height gives a negative x, which crops both
                    // sides.
                    int width = this.getHeight()*4/3;
                    int x = (this.getWidth() - width)/2;
                    int y = 0;
                    Rect rect= new Rect(x,y,x+width,y+height);
                    canvas.drawBitmap(m_BmpVideo, null, rect, paint);
                }
            }
            catch(Exception e)
            {
                ;
            }
            finally
            {
                if(canvas != null) m_Holder.unlockCanvasAndPost(canvas);  //更新屏幕显示内容
            }
        }
    }
    
    /**
     * 以最省内存的方式读取本地资源的图图片
     * @param res
     * @param resId
     * @return
     */
    public static Bitmap readBitmap(Resources res, int resId) 
    {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel and has no alpha channel.
        opt.inPreferredConfig = Bitmap.Config.RGB_565; 
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        //获取得到照片资源的字节流
        InputStream is = res.openRawResource(resId);
        // decodeStream returns null when the data cannot be decoded, and the caller receives that
        // null.
        Bitmap bmp = BitmapFactory.decodeStream(is,null,opt);
        try
        {
            // The stream is closed after decoding, and a failure to close is ignored.
            is.close();
        }
        catch (IOException e)
        {
        }
        return bmp;
    }
}
