/*
 * Runs the client screen: it logs in to a server, asks the remote side for a video session and
 * shows the incoming frames, with native calls on theApp.m_ndk doing the network work. Button
 * clicks go through OnClickButton to OnLogin, OnConnect and OnDisConnect. Received packets handed
 * to Processing update the shared flags m_iConnectResult_S, m_bP2Pconnect and m_bConnecting and
 * arm or kill timers. Timers started by SetTimer tick on their own threads into OnTimer, which
 * reads those flags to finish login, resend requests, send keep-alives and repeat lens changes.
 * Views are changed only by the Handler built in onCreate, so other code posts MSG_ codes through
 * small helper methods.
 */
package com.wf200.motionclient;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MainActivity extends Activity {
	/**
	 * Set from the application context in onCreate; every native call goes through its m_ndk, and
	 * the reader task is its m_readThread.
	 */
	static TheApp theApp = null;

	/**
	 * Command codes matched against Udp_Data_Info.com in Processing; codes whose case body is
	 * empty are accepted and ignored.
	 */
	public final int COMMAND_P2P_CALLSOMEONE = 400;
	public final int COMMAND_P2P_SOMEONEWANTTOCALLYOU = 401;
	public final int COMMAND_P2P_ACCEPT_CONNECT = 402;
	public final int COMMAND_P2P_REFUSE_CONNECTSOMEONE = 403;
	public final int COMMAND_P2P_MOTION_TO_CLIENT = 302;
	
	public final int COMMAND_CLIENT_LOGIN = 500;
	public final int COMMAND_CLIENT_LOGOUT = 501;
	public final int COMMAND_CLIENT_SETLENS = 502;
	public final int COMMAND_CLIENT_RESPONSE = 503;
	public final int COMMAND_CLIENT_GETCOMPRESSOR = 504;
	public final int COMMAND_CLIENT_GETNEWKEYFRAME = 505;
	
	public final int COMMAND_MOTION_ACCEPT = 600;
	public final int COMMAND_MOTION_REFUSE = 601;
	public final int COMMAND_MOTION_VIDEODATA = 602;
	public final int COMMAND_MOTION_AUDIODATA = 603;
	public final int COMMAND_MOTION_DELETECLIENT = 604;
	public final int COMMAND_MOTION_OFFLINE = 605;
	public final int COMMAND_MOTION_CHANGENETPARAM = 606;
	public final int COMMAND_CLIENT_CHECK_IFINANET = 607;
	public final int COMMAND_MOTION_SETCOMPRESSORBMPINFO = 608;
	
	public final int COMMAND_P2PSERVER_ACCEPT_S = 304;
	public final int COMMAND_P2PSERVER_REFUSE_S = 305;
	public final int COMMAND_P2PSERVER_DELETECLIENT_S = 306;
	public final int COMMAND_P2PSERVER_OFFLINE_S = 307;
	public final int COMMAND_P2PSERVER_CHANGENETPARAM_S = 308;
	public final int COMMAND_P2PSERVER_HADLOGIN_S = 309;
	public final int COMMAND_P2PSERVER_EMSRESPOND = 310;
	public final int COMMAND_P2PSERVER_5MINTIMEOUT = 311;
	public final int COMMAND_P2PSERVER_GETWAPIMAGE = 312;
	public final int COMMAND_P2PSERVER_GETWAPIMAGE_X = 313;
	public final int COMMAND_P2PSERVER_SENDNETDISKINFO = 314;
	public final int COMMAND_P2PSERVER_YUNTAI_RUN = 315;
	public final int COMMAND_P2PSERVER_YUNTAI_STOP = 316;
	public final int COMMAND_P2PSERVER_YUNTAI_STEP = 317;
	
	/**
	 * Timer IDs shared by SetTimer, KillTimer and OnTimer; OnExit's KillTimer loop over 0 to 49
	 * covers every value from 1 to 10.
	 */
	public final int TIMER_WAIT_SERVERACCEPT	=	1;  
	public final int TIMER_CLIENT_RESPONSE	=		2;  
	public final int TIMER_CLIENT_BACKGROUND =		3;  
	public final int TIMER_STOP_CAPTURE	=		4;  
	public final int TIMER_WAIT_P2PACCEPT	=		5;  
	public final int TIMER_MOVIE_LENGTH	=		6;  
	public final int TIMER_MOVIE_TEMPOK	=		7;  
	public final int TIMER_CHECK_LOGIN		=		8;
	public final int TIMER_CHANGELENS		=		9;
	public final int TIMER_DISCONNECT		=		10; 
    public final int TIMER_FRS				=       5000; 
	
	public static TextView m_ctlMsg = null; 
    private int m_iPort = 0;
    /**
     * Set only by LoginOK; it gates lens changes from the spinner, the start of a session on a
     * first video packet in Processing, and full-screen switching.
     */
    private boolean m_bLoginServerOK = false;
	//功能按钮
	public Button m_btnStart = null;
	public Button m_btnStop  = null;
	public Button m_btnLogin = null;
	public Button m_btnExit = null;
	public Button m_btnSetting = null;
	
	private String m_strMsg = "";
	
	//视讯显示窗口
	private RelativeLayout m_previewlayout = null;
	
	//登录控制窗口
	private RelativeLayout m_Loginlayout = null;
	//状态显示窗口
	private RelativeLayout m_Titlebarlayout = null;
	//按键显示窗口
	private RelativeLayout m_Msgboxlayout = null;
	//应用程式标题
	private TextView m_ctlTitleBox = null;
	
	//视讯显示
	public Bitmap m_VideoBitmap = null;
	public CameraPreview m_Preview = null;
	
	private EditText m_txtAccount;
	private EditText m_txtPassword;
	private CheckBox m_ctlChkBox1;
	/**
	 * Index of the chosen spinner entry, passed as the lens to BeginP2P and SendRequest and
	 * compared with GetCurLensID by OnChangeLens.
	 */
	private int m_iSelectLens = 0;
	
	int m_ErrorNumber = 0;
	long m_dwLastConnectTick = 0;  //最后一次连接服务器tick        
	int m_iTryConnectNumber = 0;  //连接服务器的次数
	/**
	 * Also bounds request resends in OnTimer, which allow m_iTryConnectNumber below this plus 2,
	 * that is 17 with the default 15.
	 */
	int m_iEnableTryConnectNumber = 15;  //登录时候,连接服务器最大的次数
	
	/**
	 * Compared with differences of theApp.m_ndk.GetTickCount, the same source as
	 * m_dwLastConnectTick.
	 */
	int TIMER_MOTION_CLIENT_TIMEOUT_FREQ = 8000;   //对方接收不到时,下次重试时间
	
	/**
	 * Both flags hold 0 or 1; OnTimer sends keep-alives only while both are 1, and
	 * SendRequestConnect skips BeginP2P once m_bP2Pconnect is 1.
	 */
	int m_bP2Pconnect = 0;            //连接到Motion
	int m_bConnecting = 0;            //正在监视状态
	int m_iLensNumbers = 0;           //摄像头数量
	/**
	 * Processing also sets 4 (refused with reason 0), 5 (deleted), 6 (offline) and 7 (refused with
	 * reason 3); the login check in OnTimer maps each value to a message.
	 */
	int m_iConnectResult_S = 0;       //登录服务器的结果状态 1正在连接 2连接正常 3连接失败
	int m_bInitConnectOK = 0;         //1 压缩参数设置完成
	int m_iConnectP2PTimes = 0;       //P2P连接次数
	int m_bFirst = 1;                //第一次标记
	
	/**
	 * Set first in OnExit; Processing returns at once while it is true.
	 */
	boolean m_bExit = false;
    
	//消息类型
	public final int MSG_SHOWTEXT = 0x9000;
	public final int MSG_ENABLELOGINBUTTON = 0x9001;
	public final int MSG_HIDELOGINLAYOUT = 0x9002;
	public final int MSG_CONNECTSTATE = 0x9003;
	public final int MSG_SETLENSNUMBER = 0x9004;
	/* 消息处理对象 */
	Handler handler = null;
	
	//镜头设置
	private Spinner m_ctlSelectLens;	
	ArrayList<String> m_lensList = new ArrayList<String>();      //选择镜头
	ArrayAdapter<String> m_lensAdapter = null;
	
	/**
	 * Single worker thread that runs theApp.m_readThread; transPending keeps its Future so OnExit
	 * can cancel it.
	 */
	ExecutorService transThread = Executors.newSingleThreadExecutor();  
	Future transPending;  
	String m_strUserName = "";       //UserName
	String m_strPassword = "";       //Password
	String m_strServerIP = "";       //ServerIP
	String m_strLocalIP = "";        //LocalIP

	/**
	 * Each field holds the java.util.Timer for one TIMER_ ID, or null when that timer is not
	 * running; only SetTimer and KillTimer assign them, under the activity's lock.
	 */
	Timer timerWaitServerAccept = null;    //等待Server回应
	Timer timerClientResponse = null;      //定时发送在线回应
	Timer timerClientBackground = null;    //Client在背景接收数据
	Timer timerStopCapture = null;         //停止接收
	Timer timerWaitP2pAccept = null;       //点对点方式连接到对方
	Timer timerMovieLength = null;    	   //"录像超时..."
	Timer timerTempOK = null;
	Timer timerCheckLogin = null;          //定时检查是否成功登录
	Timer timerChangeLens = null;          //切换镜头
	Timer timerDisConnect = null;          //停止连接后延时断开
	
	long m_dwLastReceiveTime = 0;  //取最后接收时间
	int m_bConnected = 0;          //连接状态
	String m_szRemotePassword="111111";   //连接的密码, the default when the settings hold no RemotePassword
	
	/**
	 * Window in milliseconds for the second Back press; touchTime holds the time of the previous
	 * press.
	 */
	long waitTime = 2000;  
    long touchTime = 0;  
	
	@Override
	protected void onStop() {
		// Leaving the foreground runs the full OnExit shutdown, which ends the process.
		OnExit();
		super.onStop();  
	}
	// 在被创建时调用  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		theApp = (TheApp)getApplicationContext();
        m_ctlMsg = this.findViewById(R.id.idc_msgbox);
        m_ctlMsg.setBackgroundColor(Color.YELLOW);
        m_ctlMsg.setTextColor(Color.BLUE);
        
        //初始化按钮，并设置监听器
        m_btnLogin = findViewById(R.id.btnLogin);
        m_btnExit = findViewById(R.id.btnExit);
        m_btnStart= findViewById(R.id.btnCapture);
        m_btnStop = findViewById(R.id.btnStop);
        m_btnSetting = findViewById(R.id.btnSetting);
        //按钮状态
        m_btnStop.setEnabled(false);
        m_btnStart.setEnabled(false);
        m_btnSetting.setEnabled(false);
        //显示区域
        m_Titlebarlayout = this.findViewById(R.id.lyTitle);
        m_Msgboxlayout = this.findViewById(R.id.lyTop);
        m_ctlTitleBox = this.findViewById(R.id.idc_titlebox);
        m_ctlTitleBox.setTextColor(Color.BLACK);
        //视讯显示窗口
        m_previewlayout = this.findViewById(R.id.lyMiddle);
        //登录控制窗口
        m_Loginlayout = this.findViewById(R.id.LyLogin);
        
        //视讯显示
        m_Preview = new CameraPreview(this);
        m_previewlayout.addView(m_Preview);
        
        //账号和密码控制
        m_txtAccount = this.findViewById(R.id.txtAccounts);
        m_txtPassword = this.findViewById(R.id.txtPassword);
        //单行输入
        m_txtAccount.setHorizontallyScrolling(false);  
        m_txtAccount.setSingleLine(true);
        m_txtPassword.setHorizontallyScrolling(false);
		m_txtPassword.setSingleLine(true);
        //密码以星号显示
        m_txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        //保存密码控制
        m_ctlChkBox1 = this.findViewById(R.id.checkBox1);
		//镜头
        m_ctlSelectLens = this.findViewById(R.id.idc_selectlens);
        // Single placeholder entry; SetSelectLensNumber replaces the list once MOTION_ACCEPT
        // reports the real lens count.
        m_lensList.add("镜头1");
        m_lensAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, m_lensList);
        m_lensAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_ctlSelectLens.setAdapter(m_lensAdapter);
        m_ctlSelectLens.setPrompt("请选择镜头:");
        //设置监听器
        m_btnLogin.setOnClickListener(new MyListener());
        m_btnStart.setOnClickListener(new MyListener());
        m_btnStop.setOnClickListener(new MyListener());
        m_btnSetting.setOnClickListener(new MyListener());
        m_btnExit.setOnClickListener(new MyListener());
        //设置监听器
        m_ctlSelectLens.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView <?> parent, View view, int position, long id){
            	// Ignored before login. A new choice during a session asks the native side to
            	// switch and arms TIMER_CHANGELENS at 800 ms, whose ticks repeat the request
            	// through OnChangeLens until the current lens matches. Outside a session the index
            	// is only stored for the next request.
            	if(m_bLoginServerOK){
	            	if(m_iSelectLens != position){
		            	m_iSelectLens = position;
						if(m_bConnecting == 1){
							theApp.m_ndk.ChangeCurLensID(m_iSelectLens);
							SetTimer(TIMER_CHANGELENS,800);
						}
	            	}
            	}
            }
            @Override  
            public void onNothingSelected(AdapterView<?> parent) {  
            }  
        });  
        //更新显示消息框,登录状态
        handler = new Handler(){  
        	public void handleMessage(Message msg) {  
        		switch (msg.what) {  
	    			case MSG_SHOWTEXT:  
	    				//刷新显示
	    				m_ctlMsg.setText(msg.obj.toString());
	    				break;
        		
	    			case MSG_ENABLELOGINBUTTON:
	    				//刷新状态
	                    boolean bEnabled = false;
	                    if(msg.arg1 != 0){
	                    	bEnabled = true;
	                    }
	                    m_btnLogin.setEnabled(bEnabled);
	                    m_txtAccount.setEnabled(bEnabled);
	                    m_txtPassword.setEnabled(bEnabled);
	    				break;
	    				
        			case MSG_HIDELOGINLAYOUT:
        				//隐藏登录层
        				m_Loginlayout.setVisibility(View.INVISIBLE);
        				m_btnStart.setEnabled(true);
        				m_btnStop.setEnabled(false);
        				m_btnSetting.setEnabled(true);
	    				m_ctlSelectLens.setVisibility(View.VISIBLE);
        				break;
        				
	    			case MSG_CONNECTSTATE:
	    				//刷新菜单状态
	    				bEnabled = true;
	    				// arg1 0 means a session is starting or active, so Start goes off and Stop
	    				// on; any other value gives the reverse. DisConnect sends 1 and the
	    				// connect paths send 0.
	    				if(msg.arg1 == 0){
	                    	bEnabled = false;
	                    }
	    				m_btnStart.setEnabled(bEnabled);
	    				m_btnStop.setEnabled(!bEnabled);
	    				break;
	    				
	    			case MSG_SETLENSNUMBER:
	    				//更新设置镜头数
	                    SetSelectLensNumber();
	    				break;
        		}  
        	    super.handleMessage(msg);  
        	}  
        }; 
        
		try{
			// A port above 100 counts as success, and a disconnect is then sent before the first
			// login; any other result leaves the failure text on the status line.
			m_iPort = theApp.m_ndk.CreateSocket();
	        if(m_iPort>100){
	        	theApp.m_ndk.SendDisconnect();
	        	m_ctlMsg.setText("准备就绪,请输入远程服务帐号和密码后点击登录.");
	        }else{
	        	m_ctlMsg.setText("创建网络服务失败.");
	        }
        }catch(Exception e){
        	System.out.print("创" + e.toString());
        	m_ctlMsg.setText("创建网络服务异常.");
        }

        //视频
        m_VideoBitmap = Bitmap.createBitmap(352, 288, Bitmap.Config.ARGB_8888);
        //设置句柄
        theApp.m_readThread.SetMainActivity(this);
        transPending = transThread.submit(theApp.m_readThread);  
        
        //读取配置选项
        SharedPreferences mSharedPreferences = this.getSharedPreferences("wfMotion", MODE_PRIVATE);
        String strAccount = mSharedPreferences.getString("Account", "");
        // Key spelled exactly as SavePassword writes it, so both places must change together.
        String strPassword = mSharedPreferences.getString("Passowrd", "");
        boolean bSave = mSharedPreferences.getBoolean("SavePassword", false);
        // The current field value is the fallback when the key is absent.
        m_szRemotePassword = mSharedPreferences.getString("RemotePassword", m_szRemotePassword);
        // The fields are filled only when the save flag was stored as true; otherwise SavePassword
        // has stored empty strings.
        if(bSave){
        	m_txtAccount.setText(strAccount);
        	m_txtPassword.setText(strPassword);
        	m_ctlChkBox1.setChecked(bSave);
        }

	}
	
	//保存账号和密码
	public void SavePassword(){
		//获取当前输入的值
		String strAccount = m_txtAccount.getText().toString();
    	String strPassword = m_txtPassword.getText().toString();
    	boolean bSave = m_ctlChkBox1.isChecked();
    	// An unchecked box still writes all three keys, with a blank account and password, so a
    	// previously saved pair is wiped.
    	if(!bSave){
    		strAccount = "";
    		strPassword = "";
    	}
    	SharedPreferences mSharedPreferences = this.getSharedPreferences("wfMotion", MODE_PRIVATE);
		// Three separate edits, each committed synchronously; the key names must match those read
		// in onCreate.
		mSharedPreferences.edit().putString("Account", strAccount).commit();
		mSharedPreferences.edit().putString("Passowrd", strPassword).commit();
		mSharedPreferences.edit().putBoolean("SavePassword", bSave).commit();
	}
	
	/*
	 * 	OnClickButton(v)
	 *	Parameters
	 *		v:被点击的控件
	 *	Description
	 *		按钮点击处理
	 */
	public void OnClickButton(View v) {
		// Reached through MyListener for the five buttons; an id with no case does nothing.
		switch(v.getId()){
			case R.id.btnLogin:
				OnLogin();
				break;
			case R.id.btnCapture:
				OnConnect();
				break;
			case R.id.btnStop:
				OnDisConnect();
				break;
			case R.id.btnSetting:
				OnSetting();
				break;
			case R.id.idc_selectlens:
				SetSelectLensNumber();
				break;
			case R.id.btnExit:
				OnExit();
				break;
		}
	}
	
	/*
	 * 	OnLogin()
	 *	Parameters
	 *		无
	 *	Description
	 *		登录服务器
	 */
	public void OnLogin() {
		//锁住登录按钮
		EnableLoginButton(0);
		// The form is locked first and unlocked again by OnTimer on any failure; the account and
		// password read here are reused by every retry in ConnectServer.
		m_strUserName = m_txtAccount.getText().toString();
		m_strPassword = m_txtPassword.getText().toString();
		NetTool nt = new NetTool();
		// The server address comes from a DNS lookup through NetTool; the check below sends the
		// user back to the form when it or the local address is missing.
		m_strServerIP = nt.getDnsIP("dvrip.vendor.example");                    //ServerIP主界面现在没有具体实现,先填写默认值
		m_strLocalIP = nt.getLocalIpAddress(false);        //LocalIP
		// State 1 marks a pending login, which Processing moves to 2 through 7 and OnTimer acts
		// on; the counters and tick stamp are reset so retry timing starts fresh.
		m_iConnectResult_S = 1;
		m_ErrorNumber = 0;
		m_dwLastConnectTick = GetTickCount();
		m_iTryConnectNumber = 0;
		//参数
		if (m_strServerIP=="0.0.0.0" || m_strLocalIP=="0.0.0.0" || m_strLocalIP==null || m_strServerIP==null){
			// No timer is armed on this path, so the login stays idle until the next click.
			ShowMsg(R.string.IDS_STRING1124);
			EnableLoginButton(1);
		}else{
            ConnectServer();
		}	
	}
	
	/*
	 * 	ConnectServer()
	 *	Parameters
	 *		void
	 *	Description
	 *		连接服务器
	 */
	int ConnectServer(){
		// Each call sends one login and re-arms TIMER_CHECK_LOGIN at 3000 ms. Restarting the timer
		// drops the previous check schedule, and the new tick stamp restarts the retry window
		// measured in OnTimer. The return value is always 1.
		int port = 6080;               //ServerPort
		// Shows attempt m_iTryConnectNumber+1; OnTimer increments the counter only after calling
		// here.
		String strRes = getString(R.string.IDS_STRING231) + (m_iTryConnectNumber+1) + getString(R.string.IDS_STRING231_1);
        ShowMsg(strRes);
		theApp.m_ndk.LoginServer(m_strServerIP,port,m_strLocalIP,m_strUserName,m_strPassword);

        //检查是否成功登录
        SetTimer(TIMER_CHECK_LOGIN,3000);
        m_dwLastConnectTick = GetTickCount();
        return 1;
	}
	
	/*
	 * 	onCreateOptionsMenu(menu)
	 *	Parameters
	 *		menu:菜单
	 *	Description
	 *		创建
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so the options menu stays empty.
		return true;
	}
	
	/*
	 * 	ProcessVideo(data,iWidth,iHeight,type)
	 *	Description
	 *		处理视频过程,暂无实现
	 */
	public void ProcessVideo(byte[] data,int iWidth,int iHeight,int type){
	}
	
	/*
	 * 	ShowMsg(msg)
	 *	Parameters
	 *		strMsg:信息
	 *	Description
	 *		显示栏目信息
	 */
	public void ShowMsg(String strMsg){
		// Posts the text instead of setting it, so timer threads may call this; the text appears
		// when the UI thread handles MSG_SHOWTEXT.
		Message message = new Message();  
		message.what = MSG_SHOWTEXT;
		message.obj = strMsg;
		handler.sendMessage(message);
	}
	/*
	 * 	ShowMsg(ids)
	 *	Parameters
	 *		ids:文字资源
	 *	Description
	 *		显示栏目信息
	 */
	public void ShowMsg(int ids){
		Message message = new Message();  
		message.what = MSG_SHOWTEXT;
		// Resolves the string resource on the calling thread, then posts it like the String
		// overload.
		message.obj = getString(ids);
		handler.sendMessage(message);
	}
	
	/*
	 * 	readBitmap(r,bitmapId)
	 *	Parameters
	 *		r:数据
	 *		bitmapId:
	 *	Description
	 *		转换图像
	 */
	public static Bitmap readBitmap(Resources r,int bitmapId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		InputStream is = r.openRawResource(bitmapId);
		// A null result from decodeStream, when the data can't be decoded, is passed straight to
		// the caller; an error while closing the stream is ignored.
		Bitmap bmp = BitmapFactory.decodeStream(is,null,opt);
		try {
			is.close();
		} catch(IOException e) {
		}
		return bmp;
	}
	
	/*
	 * 	MyListener
	 *	Parameters
	 *		
	 *	Description
	 *		监听器
	 */
	class MyListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Every button gets its own instance, and each only forwards to OnClickButton, which
			// dispatches by view id.
			OnClickButton(v);
		}
	}
	
	//刷新界面,暂无实现
	public void Invalidate(){
	}
	
	/*
	 * 	SetTimer
	 *	Parameters
	 *		iTimerID:定时器序号
	 *		times:刷新间隔
	 *	Description
	 *		定时器
	 */
	public synchronized void SetTimer(int iTimerID,int times) 
    {  
        // Each branch cancels the Timer already held for its ID, so a second call restarts it. It
        // then starts a daemon Timer whose task calls OnTimer, first after times ms and then every
        // times ms until KillTimer. Example: SetTimer(TIMER_CHECK_LOGIN, 3000) ticks at 3 s, 6 s,
        // 9 s and so on. An ID with no branch starts nothing.
        if(iTimerID==TIMER_WAIT_SERVERACCEPT)
        {
            //"等待Server回应
        	if(timerWaitServerAccept != null)
        	{
        		timerWaitServerAccept.cancel();
        		timerWaitServerAccept = null;
        	}
        	// Each Timer owns one daemon thread, so OnTimer always runs off the UI thread and a
        	// running timer does not keep the JVM alive.
        	timerWaitServerAccept = new Timer(true); 
			MyTimerTask task = new MyTimerTask(iTimerID){
				@Override
				public void run() {
					OnTimer(m_id);
				}
			};
			timerWaitServerAccept.schedule(task, times,times);
        }else if(iTimerID==TIMER_CLIENT_RESPONSE){
        	//在线回应
        	if(timerClientResponse != null)
        	{
        		timerClientResponse.cancel();
        		timerClientResponse = null;
        	}
        	timerClientResponse = new Timer(true); 
			MyTimerTask task = new MyTimerTask(iTimerID){
				@Override
				public void run() {
					OnTimer(m_id);
				}
			};
			timerClientResponse.schedule(task, times,times);
        }else if(iTimerID==TIMER_CLIENT_BACKGROUND){
        	//Client在背景接收数据
        	if(timerClientBackground != null)
        	{
        		timerClientBackground.cancel();
        		timerClientBackground = null;
        	}
        	timerClientBackground = new Timer(true); 
			MyTimerTask task = new MyTimerTask(iTimerID){
				@Override
				public void run() {
					OnTimer(m_id);
				}
			};
			timerClientBackground.schedule(task, times,times);
        }else if(iTimerID==TIMER_STOP_CAPTURE){
        	//停止接收
        	if(timerStopCapture != null)
        	{
        		timerStopCapture.cancel();
        		timerStopCapture = null;
        	}
        	timerStopCapture = new Timer(true); 
			MyTimerTask task = new MyTimerTask(iTimerID){
				@Override
				public void run() {
					OnTimer(m_id);
				}
			};
			timerStopCapture.schedule(task, times,times);
        }else if(iTimerID==TIMER_WAIT_P2PACCEPT){
        	//点对点方式连接到对方
        	if(timerWaitP2pAccept != null)
        	{
        		timerWaitP2pAccept.cancel();
        		timerWaitP2pAccept = null;
        	}
        	timerWaitP2pAccept = new Timer(true); 
			MyTimerTask task = new MyTimerTask(iTimerID){
				@Override
				public void run() {
					OnTimer(m_id);
				}
			};
			timerWaitP2pAccept.schedule(task, times,times);
        }else if(iTimerID==TIMER_MOVIE_LENGTH){
        	//"录像超时..."
        	if(timerMovieLength != null)
        	{
        		timerMovieLength.cancel();
        		timerMovieLength = null;
        	}
        	timerMovieLength = new Timer(true); 
			MyTimerTask task = new MyTimerTask(iTimerID){
				@Override
				public void run() {
					OnTimer(m_id);
				}
			};
			timerMovieLength.schedule(task, times,times);
        }else if(iTimerID==TIMER_MOVIE_TEMPOK){
        	if(timerTempOK != null)
        	{
        		timerTempOK.cancel();
        		timerTempOK = null;
        	}
        	timerTempOK = new Timer(true); 
			MyTimerTask task = new MyTimerTask(iTimerID){
				@Override
				public void run() {
					OnTimer(m_id);
				}
			};
			timerTempOK.schedule(task, times,times);
        }else if(iTimerID==TIMER_CHECK_LOGIN){
        	//检查是否成功
        	if(timerCheckLogin != null)
        	{
        		timerCheckLogin.cancel();
        		timerCheckLogin = null;
        	}
        	timerCheckLogin = new Timer(true); 
			MyTimerTask task = new MyTimerTask(iTimerID){
				@Override
				public void run() {
					OnTimer(m_id);
				}
			};
			timerCheckLogin.schedule(task, times,times);
        }else if(iTimerID==TIMER_CHANGELENS){
        	//切换镜头
        	if(timerChangeLens != null)
        	{
        		timerChangeLens.cancel();
        		timerChangeLens = null;
        	}
        	timerChangeLens = new Timer(true); 
			MyTimerTask task = new MyTimerTask(iTimerID){
				@Override
				public void run() {
					OnTimer(m_id);
				}
			};
			timerChangeLens.schedule(task, times,times);
        }else if(iTimerID==TIMER_DISCONNECT){
        	if(timerDisConnect != null)
        	{
        		timerDisConnect.cancel();
        		timerDisConnect = null;
        	}

        	timerDisConnect = new Timer(true); 
			MyTimerTask task = new MyTimerTask(iTimerID){
				@Override
				public void run() {
					OnTimer(m_id);
				}
			};
			timerDisConnect.schedule(task, times,times);
        }
    }  
	
	/*
	 * 	KillTimer
	 *	Parameters
	 *		iTimerID:定时器序号
	 *	Description
	 *		释放定时器
	 */
	public synchronized void KillTimer(int iTimerID){
		
		// A null timer or an unknown ID is a no-op, so callers kill timers without checking first;
		// OnTimer calls this from the timer's own thread, which Timer.cancel permits.
		if(iTimerID == TIMER_WAIT_SERVERACCEPT){
			if(timerWaitServerAccept != null){
				timerWaitServerAccept.cancel();
				timerWaitServerAccept = null;
			}
		}else if(iTimerID == TIMER_CLIENT_RESPONSE){
			if(timerClientResponse != null){
				timerClientResponse.cancel();
				timerClientResponse = null;
			}
		}else if(iTimerID == TIMER_CLIENT_BACKGROUND){
			if(timerClientBackground != null){
				timerClientBackground.cancel();
				timerClientBackground = null;
			}

		}else if(iTimerID == TIMER_STOP_CAPTURE){
			if(timerStopCapture != null){
				timerStopCapture.cancel();
				timerStopCapture = null;
			}

		}else if(iTimerID == TIMER_WAIT_P2PACCEPT){
			if(timerWaitP2pAccept != null){
				timerWaitP2pAccept.cancel();
				timerWaitP2pAccept = null;
			}

		}else if(iTimerID == TIMER_MOVIE_LENGTH){
			if(timerMovieLength != null){
				timerMovieLength.cancel();
				timerMovieLength = null;
			}

		}else if(iTimerID == TIMER_MOVIE_TEMPOK){
			if(timerTempOK != null){
				timerTempOK.cancel();
				timerTempOK = null;
			}

		}else if(iTimerID == TIMER_CHECK_LOGIN){
			if(timerCheckLogin != null){
				timerCheckLogin.cancel();
				timerCheckLogin = null;
			}
		}else if(iTimerID == TIMER_CHANGELENS){
			if(timerChangeLens != null){
				timerChangeLens.cancel();
				timerChangeLens = null;
			}
		}else if(iTimerID == TIMER_DISCONNECT){
			if(timerDisConnect != null){
				timerDisConnect.cancel();
				timerDisConnect = null;
			}
		}
	}
	
	/*
	 * 	EnableLoginButton
	 *	Parameters
	 *		bEnabled:0禁用,其它可用
	 *	Description
	 *		禁用登录按钮,线程不能干扰主线程
	 */
	void EnableLoginButton(int bEnabled) {
		//刷新状态
		Message message = new Message();  
		// arg1 0 disables the login button and both text fields; any other value enables them.
		message.what = MSG_ENABLELOGINBUTTON;
		message.arg1 = bEnabled;
		handler.sendMessage(message);
	}
	/*
	 * 	HideLoginLayout
	 *	Parameters
	 *			
	 *	Description
	 *		隐藏登录层,显示监控层,线程不能干扰主线程
	 */
	void HideLoginLayout(){
        // On the UI thread this hides the form, enables Start and Setting, keeps Stop off and
        // shows the lens spinner.
        Message message = new Message();  
		message.what = MSG_HIDELOGINLAYOUT;
	    message.obj = null;
		handler.sendMessage(message);
	}
	
	//登录后继续的动作
	void LoginOK(boolean bOK){
		// Only true does more than store the flag: it stops the login check, swaps the form for
		// the session controls and saves the credentials according to the checkbox.
		m_bLoginServerOK = bOK;
		if(bOK){
			// ====登录OK,停止检查
			KillTimer(TIMER_CHECK_LOGIN);
			//隐藏登录层
			HideLoginLayout();
			ShowMsg(R.string.ids_loginok);
			//保留用户和密码
	    	SavePassword();
		}
	}
	

	//连接到Motion
	void BeginP2P(){  
		// Uses the stored remote password and the chosen lens index; the 5000 ms P2P wait timer
		// armed next is killed by Processing when a P2P or motion accept arrives.
		theApp.m_ndk.BeginP2P(m_szRemotePassword,m_iSelectLens);
		SetTimer(TIMER_WAIT_P2PACCEPT,5000);    //等待点对点连接
	}
	
    //定时事件
	void OnTimer(int nIDEvent) {
		// Runs on timer threads. The login check reads m_iConnectResult_S: 0 and 3 to 7 show a
		// message, unlock the form and stop the check; 2 completes the login; 1 keeps waiting.
		if (nIDEvent == TIMER_CHECK_LOGIN)
		{
			//登录定时器
            int iState = m_iConnectResult_S;
			switch (iState)
			{
			    case 0:
                    ShowMsg(R.string.IDS_STRING220);
				    EnableLoginButton(1);
				    KillTimer(TIMER_CHECK_LOGIN);
				    break;
			    case 2:
                    // ====登录OK,停止检查
                    LoginOK(true);
				    m_iTryConnectNumber = 0;   //连接上服务器,尝试次数置为0
				    KillTimer(TIMER_CHECK_LOGIN);
				    break;
			    case 3:
                    ShowMsg(R.string.IDS_STRING228);
				    EnableLoginButton(1);
				    KillTimer(TIMER_CHECK_LOGIN);
				    break;
			    case 4:
                    ShowMsg(R.string.IDS_STRING227);
                    EnableLoginButton(1);
				    KillTimer(TIMER_CHECK_LOGIN);
				    m_ErrorNumber++;
				    break;
			    case 5:
                    ShowMsg(R.string.IDS_STRING221);
				    EnableLoginButton(1);
				    KillTimer(TIMER_CHECK_LOGIN);
				    break;
			    case 6:
                    ShowMsg(R.string.IDS_STRING222);
				    EnableLoginButton(1);
				    KillTimer(TIMER_CHECK_LOGIN);
				    break;
			    case 7:
                    ShowMsg(R.string.IDS_STRING229);
				    EnableLoginButton(1);
				    KillTimer(TIMER_CHECK_LOGIN);
				    break;
			    case 1:
				    break;
			}
			//超时后,尝试连接服务器 (only while no reply has come)
            if ((iState == 1) && ((GetTickCount() - m_dwLastConnectTick) > TIMER_MOTION_CLIENT_TIMEOUT_FREQ))
            {
            	KillTimer(TIMER_CHECK_LOGIN);
				if (m_iTryConnectNumber < 3) ConnectServer();
				else if (m_iTryConnectNumber < m_iEnableTryConnectNumber){
					ConnectServer();
				}else{
					EnableLoginButton(1);
                    ShowMsg(R.string.IDS_STRING204);
				}
                m_iTryConnectNumber++;
            }
		}else if (nIDEvent == TIMER_WAIT_SERVERACCEPT){
			//服务器未回应,重新发送
			KillTimer(TIMER_WAIT_SERVERACCEPT);
			if (m_iTryConnectNumber < (m_iEnableTryConnectNumber + 2))
			{
			    SendRequestConnect();
			}
			else{
				SetConnectState(0);
                ShowMsg(R.string.IDS_STRING204);
			}
			m_iTryConnectNumber++;
		}else if(nIDEvent == TIMER_CLIENT_RESPONSE){
			//在线回应
			if ((m_bP2Pconnect == 1) && (m_bConnecting == 1)){
	            theApp.m_ndk.SendRespone();
			}
		}else if(nIDEvent == TIMER_DISCONNECT){
			// Delayed check armed by OnDisConnect: if something has set m_bConnecting again, the
			// disconnect is repeated and the timer keeps ticking every 500 ms; otherwise the timer
			// stops.
			if(m_bConnecting == 1){
				DisConnect();
			}else{
				KillTimer(TIMER_DISCONNECT);
			}
		}
		
		// Runs after every tick of every timer, including timers with no branch above such as the
		// P2P wait and background timers.
		OnChangeLens();
	}
	
	private void OnChangeLens(){
		// Repeats the request for the chosen lens until the native current lens equals it, then
		// stops TIMER_CHANGELENS; if that timer isn't running, KillTimer does nothing.
		if(theApp.m_ndk.GetCurLensID()== m_iSelectLens){
			KillTimer(TIMER_CHANGELENS);
		}else{
			theApp.m_ndk.ChangeCurLensID(m_iSelectLens);
		}
	}
	
	private long GetTickCount(){
		// Same tick source as m_dwLastConnectTick and m_dwLastReceiveTime, so differences between
		// them are comparable.
		return theApp.m_ndk.GetTickCount();
	}
	
	private void SetSelectLensNumber(){
		// Rebuilds the spinner with entries numbered from 1; for example 3 lenses give three
		// entries numbered 1 to 3, and a count of 0 leaves it empty.
		String strLens = "";
		if(m_lensAdapter != null){
			m_lensAdapter.clear();
			for(int i=0;i<m_iLensNumbers;i++){
				strLens = "镜头" + (i+1);
				m_lensAdapter.add(strLens);
			}
		}
	}
	/*
	 * 	Processing
	 *	Parameters
	 *		ri:接收包
	 *	Description
	 *		判断接收包内容,并执行
	 */
	public void Processing(Udp_Data_Info ri) {
		//接收数据处理过程
        if (m_bExit) return;
        //状态判断过程
        switch (ri.com)
        {
            // Server replies below only record the outcome in m_iConnectResult_S and stop the
            // resend timer, leaving messages to the login check in OnTimer; session replies change
            // the flags, timers and UI directly.
            case COMMAND_P2P_MOTION_TO_CLIENT:
            	
                break;
            case COMMAND_P2P_ACCEPT_CONNECT:
                //连接到服务器
            	KillTimer(TIMER_WAIT_P2PACCEPT);
            	// With the link up and no session yet, the request is resent; SendRequestConnect
            	// now skips BeginP2P and calls SendRequest directly.
            	m_bP2Pconnect = 1;
            	if(m_bConnecting == 0){
            		SendRequestConnect();
            	}
                break;
            case COMMAND_P2P_CALLSOMEONE:
            	
                break;
            case COMMAND_P2P_REFUSE_CONNECTSOMEONE:
            	//等待连接
                ShowMsg(getString(R.string.IDS_STRING230));
                SetConnectState(0);
                break;
            case COMMAND_P2P_SOMEONEWANTTOCALLYOU:
            	
            	break;
            case COMMAND_MOTION_ACCEPT:
                //对方接受连接
            	m_bP2Pconnect = 1;
                Log.i("CUdpSocket", "MOTION_ACCEPT Av");	
            	// Marking the session active and killing both wait timers stops any further
            	// resends.
            	m_bConnecting = 1;
            	KillTimer(TIMER_WAIT_P2PACCEPT);            //响应成功
            	KillTimer(TIMER_WAIT_SERVERACCEPT);         //停止OnConnect函数内的等待连接码定时器
            	ShowMsg(R.string.IDS_STRING215);
            	//设置视频窗口参数
            	m_Preview.CreateVideoBitmap(ri.iArg1,ri.iArg2);
            	m_iLensNumbers = ri.iArg3;
            	msgSetSelectLensNumber();
                //等待镜头参数
                ShowMsg(R.string.IDS_STRING237);
            	m_bP2Pconnect = 1;
                break;
            case COMMAND_MOTION_REFUSE:
                //对方拒绝连接
            	KillTimer(TIMER_WAIT_P2PACCEPT);
            	KillTimer(TIMER_WAIT_SERVERACCEPT);
                String strRes2 = "服务器拒绝接收";
                String strRes = getString(R.string.IDS_STRING216);
                // The reason text comes from iArg1, and an unlisted code keeps the fixed default
                // text. Example: iArg1 2 shows the IDS_STRING216 text, then the IDS_STRING213
                // text, then (2).
                switch (ri.iArg1)
                {
                    case 0:
                        strRes2 = getString(R.string.IDS_STRING211);
                        break;
                    case 1:
                        strRes2 = getString(R.string.IDS_STRING212);
                        break;
                    case 2:
                        strRes2 = getString(R.string.IDS_STRING213);
                        break;
                    case 3:
                        strRes2 = getString(R.string.IDS_STRING214);
                        break;
                    case 4:
                        strRes2 = getString(R.string.IDS_STRING227);
                        break;
                    case 5:
                        strRes2 = getString(R.string.IDS_STRING215);
                        break;
                    case 0xFF:
                        strRes2 = getString(R.string.IDS_STRING1126);
                        break;
                }
                String strMsg = strRes + strRes2 + "(" + ri.iArg1 + ")";
                SetConnectState(0);
                ShowMsg(strMsg);
                break;
            case COMMAND_MOTION_VIDEODATA:  //视频数据处理
                // A video packet while logged in but outside a session starts one: the flags are
                // set, the waits stopped, and the 2000 ms background, 5000 ms resend and 20000 ms
                // keep-alive timers armed.
                if ((m_bConnecting == 0) && m_bLoginServerOK)
                {
                	m_bConnecting = 1;
                	m_bP2Pconnect = 1;
                    Log.i("CUdpSocket", "COMMAND_MOTION_VIDEODATA m_bConnecting==0");	
                	//2秒后接收服务器数据
                    KillTimer(TIMER_WAIT_P2PACCEPT);
                    KillTimer(TIMER_WAIT_SERVERACCEPT);
                    ShowMsg(R.string.IDS_STRING215);
                    SetConnectState(0);
                    SetTimer(TIMER_CLIENT_BACKGROUND, 2000);
                    SetTimer(TIMER_WAIT_SERVERACCEPT, 5000);
                    SetTimer(TIMER_CLIENT_RESPONSE, 20000);

				}
                // This also covers a session just opened above. The first frame creates the
                // preview bitmap from the native H.263 size; later frames only set m_bRefresh so
                // the preview redraws.
                if (m_bConnecting == 1)
                {
                    ShowMsg(R.string.IDS_STRING218);
                    if (!m_bExit)
                    {
                    	if (m_Preview.m_BmpVideo == null){
                    		m_Preview.CreateVideoBitmap(theApp.m_ndk.GetH263ImageWidth(), theApp.m_ndk.GetH263ImageHeight());
                        }else{
                        	m_Preview.m_bRefresh = true;                       
                        }
                    }
                }
                break;
            case COMMAND_MOTION_AUDIODATA:
                break;
            case COMMAND_MOTION_DELETECLIENT:
                //客户端被删除
            	SetConnectState(0);
                ShowMsg(getString(R.string.IDS_STRING221));
                Invalidate();
			    KillTimer(TIMER_CLIENT_BACKGROUND);         //停止二次接收
            	KillTimer(TIMER_WAIT_P2PACCEPT);
			    KillTimer(TIMER_CLIENT_RESPONSE);
			    KillTimer(TIMER_WAIT_SERVERACCEPT);
                break;
            case COMMAND_MOTION_OFFLINE:
                //对方离线
                OnDisConnect();
            	m_bP2Pconnect = 0;
                ShowMsg(getString(R.string.IDS_STRING222));
                Invalidate();
			    KillTimer(TIMER_CLIENT_BACKGROUND);         //停止二次接收
            	KillTimer(TIMER_WAIT_P2PACCEPT);
			    KillTimer(TIMER_CLIENT_RESPONSE);
			    KillTimer(TIMER_WAIT_SERVERACCEPT);
                break;
            case COMMAND_MOTION_CHANGENETPARAM:
            	//要求重连
        		theApp.m_ndk.SendDisconnect();
            	// Clearing both session flags means the next video packet or OnConnect starts a
            	// new session.
            	m_bConnected = 0;
            	m_bConnecting = 0;
                SetConnectState(0);
                ShowMsg(R.string.IDS_STRING224);
                Invalidate();
                KillTimer(TIMER_CLIENT_BACKGROUND);         //停止二次接收
                KillTimer(TIMER_WAIT_P2PACCEPT);
                KillTimer(TIMER_WAIT_SERVERACCEPT);
                theApp.m_ndk.SendDisconnect();
                break;
            case COMMAND_MOTION_SETCOMPRESSORBMPINFO:
                //设置压缩参数完成
                SetCompressorParam();
                break;
            case COMMAND_P2PSERVER_ACCEPT_S:
                // Only the outcome is recorded; the next login check in OnTimer turns it into a
                // message and form state.
                KillTimer(TIMER_WAIT_SERVERACCEPT);
                m_iConnectResult_S = 2;
                break;
            case COMMAND_P2PSERVER_REFUSE_S:
                m_iConnectResult_S = 3;
                // Reason 0 maps to state 4 and reason 3 to state 7, and any other reason stays at
                // 3; for example iArg1 3 ends as 7.
                switch (ri.iArg1)
                {
                    case 0:
                        m_iConnectResult_S = 4;
                        break;
                    case 3:
                        m_iConnectResult_S = 7;
                        break;
                }
                KillTimer(TIMER_WAIT_SERVERACCEPT);
                break;
            case COMMAND_P2PSERVER_DELETECLIENT_S:
                m_iConnectResult_S = 5;
                KillTimer(TIMER_WAIT_SERVERACCEPT);            
                break;
            case COMMAND_P2PSERVER_OFFLINE_S:
                m_iConnectResult_S = 6;
                KillTimer(TIMER_WAIT_SERVERACCEPT);
                break;
            case COMMAND_P2PSERVER_CHANGENETPARAM_S:
                break;
            case COMMAND_P2PSERVER_HADLOGIN_S:
                break;
            case COMMAND_P2PSERVER_EMSRESPOND:
                break;
                //===5分钟超时，停止服务
            case COMMAND_P2PSERVER_5MINTIMEOUT:
	        	// Same timer teardown as the delete case, with the timeout message; the session
	        	// flags are not touched here.
	        	SetConnectState(0);
                ShowMsg(getString(R.string.IDS_STRING1117));
                Invalidate();
			    KillTimer(TIMER_CLIENT_BACKGROUND);         //停止二次接收
                KillTimer(TIMER_WAIT_P2PACCEPT);
                KillTimer(TIMER_CLIENT_RESPONSE);
                KillTimer(TIMER_WAIT_SERVERACCEPT);
			    break;
            case COMMAND_P2PSERVER_GETWAPIMAGE:
	            break;
		    case COMMAND_P2PSERVER_GETWAPIMAGE_X:
			    break;
			case COMMAND_P2PSERVER_SENDNETDISKINFO:
                //取网盘参数消息
                break;
	        case COMMAND_P2PSERVER_YUNTAI_RUN:
		        break;
	        case COMMAND_P2PSERVER_YUNTAI_STOP:
	            break;
	        case COMMAND_P2PSERVER_YUNTAI_STEP:
	            break;

        }

	}
	
	//压缩参数设置完成
	void SetCompressorParam() {
		// Stops TIMER_MOVIE_TEMPOK and records that the compressor setup finished.
		KillTimer(TIMER_MOVIE_TEMPOK);
		m_bInitConnectOK = 1;
	}
	
	public void SendRequestConnect(){
		// Clears m_bConnecting so a later accept or video packet reopens the session, stamps the
		// receive time, and arms the 5000 ms resend and 20000 ms keep-alive timers before anything
		// is sent.
		m_bConnecting = 0;
		//接收计时起点
        m_dwLastReceiveTime = GetTickCount();
        String strMsg = getString(R.string.IDS_STRING217) + (m_iTryConnectNumber+1) + getString(R.string.IDS_STRING217_1);
        ShowMsg(strMsg);
		SetTimer(TIMER_WAIT_SERVERACCEPT,5000);
		SetTimer(TIMER_CLIENT_RESPONSE, 20000);
		// Without a P2P link this starts one and pauses the calling thread for 300 ms. On tries 0
		// to 2 it returns there and waits for the P2P accept to call back in; from the fourth try
		// on it also sends the request directly.
		if(m_bP2Pconnect == 0){
        	BeginP2P();
        	try
			{
				Thread.sleep(300);
			}catch(Exception e){
				
			}
        	if (m_iTryConnectNumber < 3) return;
        }
		theApp.m_ndk.SendRequest(m_szRemotePassword,m_iSelectLens);
	}
	
	/*
	 * 	OnSetting
	 *	Parameters
	 *			
	 *	Description
	 *		设置
	 */
	public void OnSetting() {
		m_ctlMsg.setText(m_strMsg);
	}
	
	/*
	 * 	DisConnect
	 *	Parameters
	 *		
	 *	Description
	 *		断开连接
	 */
	public void DisConnect() {
		// State 1 enables Start and disables Stop. TIMER_DISCONNECT is not killed here, so the
		// delayed check armed by OnDisConnect can call this again and then stop itself on its next
		// tick.
		SetConnectState(1);
		
		m_bConnecting = 0;
		m_bP2Pconnect = 0;
		theApp.m_ndk.SendDisconnect();
		//接收定时器停止
		KillTimer(TIMER_CLIENT_BACKGROUND);
		KillTimer(TIMER_WAIT_P2PACCEPT);
		KillTimer(TIMER_CLIENT_RESPONSE);
		KillTimer(TIMER_WAIT_SERVERACCEPT);
		//镜头屏蔽
		KillTimer(TIMER_CHANGELENS);
		// Reset so the next OnConnect or retry counts attempts from 1 again.
		m_iTryConnectNumber = 0;       //连接服务器的次数
		ShowMsg(R.string.IDS_STRING219);

	}
	
	public void OnDisConnect() {
		
		// Disconnects at once, then arms a 500 ms check that repeats the disconnect for as long as
		// m_bConnecting keeps being set again, for example by a late video packet.
		DisConnect();

		//延时断开
		SetTimer(TIMER_DISCONNECT,500);
		
	}
	
	void SetConnectState(int state){
        Message message = new Message();  
        message.what = MSG_CONNECTSTATE;
        message.arg1 = state;
        handler.sendMessage(message);
	}
	
	/**
	 * Posted so the adapter is rebuilt on the UI thread whichever thread set m_iLensNumbers.
	 */
	void msgSetSelectLensNumber(){
		Message message = new Message();  
		message.what = MSG_SETLENSNUMBER;
		handler.sendMessage(message);
	}
	
	/*
	 * 	OnConnect
	 *	Parameters
	 *		
	 *	Description
	 *		连接
	 */
	public void OnConnect() {
		// Every session timer is killed first, including a pending delayed disconnect that would
		// otherwise tear down the new session; flags and counters are reset, then the 2000 ms
		// background timer and the first request start.
		KillTimer(TIMER_CHANGELENS);
		KillTimer(TIMER_CLIENT_BACKGROUND);    //停止二次接收  
    	KillTimer(TIMER_WAIT_P2PACCEPT);
    	KillTimer(TIMER_CLIENT_RESPONSE);
    	KillTimer(TIMER_WAIT_SERVERACCEPT);
    	KillTimer(TIMER_DISCONNECT);
        SetConnectState(0);
		m_bConnected = 0;
        m_bP2Pconnect = 0;
        m_iConnectP2PTimes = 0;
        m_iTryConnectNumber = 0;   //连接服务器的尝试次数
		//接收数据
		SetTimer(TIMER_CLIENT_BACKGROUND,2000);
        SendRequestConnect();
	}
	
	/*
	 * 显示全屏
	 */
	@SuppressWarnings("deprecation")
	private void SetFullScreen(boolean isFullScreen) {
		// Full-screen changes apply only after login; before it the bars stay as they are.
		if(m_bLoginServerOK) {
			// Before login nothing changes. Full screen hides the title and message bars and sets
			// FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS; the other branch shows both bars again
			// and clears both flags.
			if (isFullScreen) {
				m_Titlebarlayout.setVisibility(View.GONE);
				m_Msgboxlayout.setVisibility(View.GONE);
			       //这句就是设置窗口里活动窗口为全屏显示
				
		           WindowManager.LayoutParams params = getWindow().getAttributes();  
		           params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;  
		           getWindow().setAttributes(params);  
		           getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS ); 
			} else {
				m_Titlebarlayout.setVisibility(View.VISIBLE);
				m_Msgboxlayout.setVisibility(View.VISIBLE);
				WindowManager.LayoutParams params = getWindow().getAttributes();  
		        params.flags &= (~ WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		        getWindow().setAttributes(params); 
		        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS); 
			} 
		} 
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The title is shown first, so it stays visible when SetFullScreen does nothing before
		// login; orientations other than portrait and landscape change only the title.
		m_Titlebarlayout.setVisibility(View.VISIBLE);
		
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// m_iOrientation is 0 for portrait and 1 for landscape.
			m_Preview.m_iOrientation = 0;
			SetFullScreen(false);
		}
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			m_Preview.m_iOrientation = 1;
			SetFullScreen(true);
		}
		
		super.onConfigurationChanged(newConfig);
    }

	public void OnExit() {

		// Set first so Processing ignores packets that arrive during shutdown.
		m_bExit = true;
		
		// Each resource is nulled after it is stopped, so these guards skip it on any later call.
		if(theApp.m_readThread != null) {
			theApp.m_readThread.StopThread();
			theApp.m_readThread.interrupt();
			theApp.m_readThread = null;
		}
		
		if(transPending != null) {
			transPending.cancel(true);
			transPending = null;
		}
		
		if(transThread != null) {
			transThread.shutdownNow();
			transThread = null;
		}
		
		//退出
		try {
			// Failures are ignored so shutdown continues; this arms a delayed-disconnect timer
			// that the kill loop below stops again.
			OnDisConnect();
		} catch(Exception e) {
			
		}
		
		int i ;
		
		for (i = 0; i < 300; i++ ) {
			if (m_bConnecting == 0)
				break;
		}
		
		// IDs 0 to 49 include all ten TIMER_ values, so every timer thread is stopped, including
		// the one just armed.
		for (i = 0; i < 50; i++ ) {
			KillTimer(i);
		}

		// Native failures are ignored here too; the preview thread is stopped last, just before
		// the process is killed.
		try {
			theApp.m_ndk.SendDisconnect();
		} catch(Exception e) {
			
		}
		try {
			theApp.m_ndk.CloseSocket();
		} catch(Exception e) {
			
		}
		//关闭视频线程结束
		m_Preview.StopThread();

		// Ends the whole process, not only this activity, which also ends any remaining daemon
		// timer threads.
		android.os.Process.killProcess(android.os.Process.myPid());		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back needs two presses within waitTime. Example: a press at 10,000 ms shows the toast; a
		// press at 11,500 ms (1,500 apart) exits; a press at 12,500 ms (2,500 apart) shows the
		// toast again. The first press always shows the toast because touchTime starts at 0, and
		// every Back press is consumed.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& KeyEvent.KEYCODE_BACK == keyCode) {
			long currentTime = System.currentTimeMillis();
			// 如果时间间隔大于2秒，不处理  
			if ((currentTime - touchTime) >= waitTime) {
				// 显示消息  
				Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
				// 更新touchTime  
				touchTime = currentTime;
			} else {	
				OnExit();
			}
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}

}
