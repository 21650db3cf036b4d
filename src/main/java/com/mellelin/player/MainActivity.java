/*
 * Runs a fullscreen player screen whose drawing, input and timing are driven by the native "ulook"
 * library, with this class doing only the Android-side work the native code asks for. Once the
 * TextureView's surface exists, both it and the SurfaceView's surface go to nativeSetView, and a
 * 50 ms nativeOnFresh poll loop starts on uiHandler. Native code calls back through
 * postEventFromNative, which handles edit-box requests at once and queues every other request on
 * uiHandler. Touches, pinch gestures, keys and accelerometer-based orientation changes are
 * forwarded to native methods. onCreate also starts and binds the ulookHttpServer service.
 */
package com.mellelin.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class MainActivity extends Activity implements 
									SurfaceHolder.Callback, 
									TextureView.SurfaceTextureListener,
									SensorEventListener {

	/**
	 * Holds a WeakReference to this activity. It is the token handed to native code and passed
	 * back to postEventFromNative, so native code never holds the activity strongly.
	 */
	private Object m_pActive = null;
	private RelativeLayout m_layVideo = null;
	private SurfaceView m_svVideo = null;
	private SurfaceHolder m_shVideo = null;
	private TextureView	 m_texView = null;
	private Surface	m_sfcView = null;
	private EditText m_edtView = null;
	
	private String m_strSdcard;
	private String m_strDlnaLink;
	/**
	 * Set to 1 when the device reports a touchscreen and 0 otherwise, then passed to native code
	 * with each full nativeSetView.
	 */
	private int m_nDeviceType = 0;
	
	private ScaleGestureDetector mScaleDetector;	// 触摸捏屏识别
	private int m_nViewWidth = 0;					// videoView 宽度
	private int m_nViewHeight = 0;					// videoView 高度
	private uiHandler m_handlerEvent=null;			
	private float mScaleFactor = 1.0f;				// 缩放因子
	/**
	 * Taken from the SurfaceView frame in onSurfaceTextureAvailable and reused by surfaceCreated
	 * when the SurfaceView's surface is recreated.
	 */
	private int m_nViewW = 0;						// 屏幕尺寸
	private int m_nViewH = 0;				
	private int m_nTopH = 48;						// 状态栏高度，默认48
	private int m_nLeft = 48;						// 可见区域左边距，默认48
	private boolean m_bLand = false; 				// 横竖切换标志
	
	// 以下用于处理屏幕旋转
	private SensorManager sensorManager;			// 传感器管理器
	private Sensor accelerometer;					// 传感器对象
	/**
	 * Holds 0, 90 or 270 as decided by onSensorChanged; any nonzero value makes each poll tick
	 * force fullscreen.
	 */
	private int m_nAngle = 0;						// 当前横竖屏角度
	private static final float ORIENTATION_THRESHOLD = 1.5f;
	/**
	 * Ring buffers of the last accelerometer readings. m_nNum is the next slot to write, and it is
	 * reset to 0 after a rotation is accepted, so the next decision needs a new run of readings.
	 */
	private float m_fX[] = new float[64];			// X轴obk
	private float m_fY[] = new float[64];			// Y轴obk
	private float m_fZ[] = new float[64];			// Z轴obk
	private int m_nNum = 0;							// obk最后一个有效数值
	/**
	 * True when the system auto-rotate setting is 0. Only then does the sensor logic send
	 * PARAM_ROTATION to native code.
	 */
	private boolean m_bLocked = true;				// 是否锁定旋转


	/**
	 * The MSG_MS_* codes are sent only to nativeSendMsg. They never reach uiHandler, so they can
	 * share values with the handler codes below.
	 */
	private static final int MSG_MS_DOWN = 1;
	private static final int MSG_MS_MOVE = 2;
	private static final int MSG_MS_UP = 3;
	private static final int MSG_SDCARD_FUC = 4;
	private static final int MSG_SCREEN_EVT = 5;
	private static final int MSG_LASTFILE_EVT = 6;
	private static final int MSG_EDITTEXT_EVT = 7;		// 按键以输入法通知
	/**
	 * MSG_UPDATE_UI is posted by this class itself. The other handler codes arrive from native
	 * code through postEventFromNative.
	 */
	private static final int MSG_UPDATE_UI = 0x1001; 	// 定时更新ui
	private static final int MSG_PASTE_TEXT = 3;		// 获取剪切板文字
	private static final int MSG_VIDEO_SIZE = 2;		// videoview 尺寸
	

	/**
	 * Values for the first argument of nativeSetParam, telling native code which setting or data
	 * the other arguments carry.
	 */
	private static final int PARAM_LAST_FILE = 1;		// 更新latest文件
	private static final int PARAM_SDCARD_FUNC = 2;		// sd卡路径
	private static final int PARAM_EDITTEXT = 3;		// 以输入内容
	private static final int PARAM_ROTATION = 4;		// 设置旋转
	private static final int PARAM_DISPSCALE = 5;		// 设置分辨率
	private static final int PARAM_BACKKEY = 6;			// 返回
	private static final int PARAM_SDCARD_WRITE = 7;	// 获取到sd卡写入权限
	
	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private boolean havePermission = false;
	private AlertDialog dialog;

	// Storage Permissions variables
	private static String[] PERMISSIONS_STORAGE = {
			"android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE"};

	private ulookHttpServer httpServerService;
	private boolean isServiceBound = false;
	/**
	 * Stores the bound service while it is connected; isServiceBound is true only between
	 * onServiceConnected and onServiceDisconnected.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast requires ulookHttpServer's binder to be its LocalBinder.
			ulookHttpServer.LocalBinder binder = (ulookHttpServer.LocalBinder) service;
			httpServerService = binder.getService();
			isServiceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			isServiceBound = false;
			httpServerService = null;
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature to be called before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);
		// The token is created before the views, so any native callback triggered by the surfaces
		// can already resolve the activity.
		m_pActive = new WeakReference<MainActivity>(this);
		if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
			m_nDeviceType = 1;
		else
			m_nDeviceType = 0;

		// The auto-rotate setting is read only once, at creation.
		m_bLocked = isRotationLocked(this);
		// initViews registers both surface callbacks and creates m_handlerEvent, so it must run
		// before any surface callback posts MSG_UPDATE_UI.
		initViews();

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		// onPause unregisters and onResume registers again, so readings stop while the activity is
		// not in the foreground.
		sensorManager.registerListener(this, accelerometer,SensorManager.SENSOR_DELAY_UI);

		Intent intent = new Intent(this, ulookHttpServer.class);
		// Starting the service as well as binding it keeps it running after the binding ends.
		startService(intent);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (accelerometer != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
	}
	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		// Runs again each time the SurfaceView's surface is recreated. Nothing is sent until the
		// texture surface exists, because onSurfaceTextureAvailable makes the first nativeSetView
		// call.
		String strLink = "";
		if (m_sfcView != null) {
			nativeSetView(m_pActive, m_sfcView, m_shVideo.getSurface(), m_strSdcard, m_nViewW, m_nViewH, m_nDeviceType);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				if (Environment.isExternalStorageManager()) {
					nativeSetParam(PARAM_SDCARD_WRITE, 1, 0, null);
				}
			}
			// A non-empty link from native code is copied to the clipboard only when it differs
			// from the last one copied. m_strDlnaLink stops the same link being written on every
			// call.
			strLink = nativeGetString(0);
			if (!strLink.isEmpty()) {
				if(!strLink.equals(m_strDlnaLink)) {
					m_strDlnaLink = strLink;
					ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData cd = ClipData.newPlainText("label", strLink);
					cm.setPrimaryClip(cd);
				}
			}
		}
	}	
	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		// All-null arguments tell native code the view surfaces are gone.
		nativeSetView(null, null, null, null, 0, 0, 0);
	}
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Density is sent as an integer scaled by 100; for example, 2.75 is sent as 275.
		nativeSetParam(PARAM_DISPSCALE, (int)(dm.density *100), 0, null); 
		// This Surface wrapper is released in onSurfaceTextureDestroyed.
		m_sfcView = new Surface(surface);//texture关联surface
		// 状态栏高度
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		m_nTopH = frame.top;
		m_nLeft = frame.left;

		// The trailing '/' lets native code append file names to the path directly.
		m_strSdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
		m_strSdcard += "/";
		// The view size comes from the SurfaceView frame, not from the texture's width and height
		// arguments.
		Rect rect = m_shVideo.getSurfaceFrame();
		m_nViewW = rect.width();
		m_nViewH = rect.height();
		nativeSetView(m_pActive, m_sfcView, m_shVideo.getSurface(), m_strSdcard, m_nViewW, m_nViewH, m_nDeviceType);
		// This starts the 50 ms poll loop, and each MSG_UPDATE_UI schedules the next one. A pending
		// tick from an earlier texture is dropped first, so only one loop runs.
		m_handlerEvent.removeMessages(MSG_UPDATE_UI);
		m_handlerEvent.sendEmptyMessageDelayed(MSG_UPDATE_UI, 50);

		// A frame wider than it is tall is treated as landscape and switched to fullscreen.
		if(m_nViewW > m_nViewH){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_FULLSCREEN
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (Environment.isExternalStorageManager()) {
				nativeSetParam(PARAM_SDCARD_WRITE, 1, 0, null);
			}
		}
	}
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		// Only the new size is sent; null surfaces and a null path leave the other native state as
		// it was.
		nativeSetView(m_pActive, null, null, null, width, height, 0);
	}
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// The wrapper is released here, before the TextureView frees the texture it wraps.
		m_sfcView.release();
		m_sfcView = null;
		// Returning true lets the TextureView release the SurfaceTexture.
		return true;
	}
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
/*************************************************************/
	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
		// A turn is accepted only when the current reading and the 10 before it all pass the axis
		// threshold. Example: with the phone upright, fY is about 9.8; once m_nNum reaches 12,
		// slots 11 down to 1 are checked, and if none is below 9, m_nAngle becomes 0.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Wrapping to 0 forces the m_nNum >= 12 check to wait for 12 new readings, which keeps
			// the look-back index m_nNum - i at 1 or above.
			if(m_nNum >= 64) {
				m_nNum = 0;
			}
			m_fX[m_nNum] = event.values[SensorManager.DATA_X]; //左右
			m_fY[m_nNum] = event.values[SensorManager.DATA_Y]; //上下
			m_fZ[m_nNum] = event.values[SensorManager.DATA_Z]; //正反
			m_nNum++;
			
			float fX = event.values[SensorManager.DATA_X]; //左右
			float fY = event.values[SensorManager.DATA_Y]; //上下
			float fZ = event.values[SensorManager.DATA_Z]; //正反

			// A reading with |Z| above 5 means the phone is lying flat. It is still stored, but it
			// cannot trigger a turn.
			if(fZ > 5 || fZ < -5) { //水平放置
				return;
			}
			if(fY > 9 && m_nAngle != 0) { 
				//竖屏
				if(m_nNum >= 12){ 		//填满有效数值后添加旋转事件
					for(int i=1;i<12;i++) {
						if(m_fY[m_nNum-i] < 9) return;
					}
					// The reset makes the next turn wait for a new run of readings.
					m_nNum=0;
					Log.i("kvAngle  ", "x: " + fX + "    Y: " + fY + "    Z: " + fZ);					
					m_nAngle = 0;
					if(m_bLocked) {
						nativeSetParam(PARAM_ROTATION, 0, 0, null);
					}
				}
			}
			else if(fX > 9 && m_nAngle != 90) { 
				//横屏手机左边朝上
				if(m_nNum >= 12){
					for(int i=1;i<12;i++) {
						if(m_fX[m_nNum-i] < 9) return;
					}
					m_nNum=0;		
					Log.i("kvAngle  ", "x: " + fX + "    Y: " + fY + "    Z: " + fZ);					
					m_nAngle = 90;
					if(m_bLocked) {
						// The values are swapped on the way out: m_nAngle 90 (left edge up, X > 9)
						// is sent as 270, and m_nAngle 270 is sent as 90.
						nativeSetParam(PARAM_ROTATION, 270, 0, null);
					}
				}
			}
			else if(fX < -9 && m_nAngle != 270) { 
				//横屏手机右边朝上
				if(m_nNum >= 12) {
					for(int i=1;i<12;i++) {
						if(m_fX[m_nNum-i] > -9) return;
					}
					m_nNum=0;
					Log.i("kvAngle  ", "x: " + fX + "    Y: " + fY + "    Z: " + fZ);					
					m_nAngle = 270;
					if(m_bLocked) {
						nativeSetParam(PARAM_ROTATION, 90, 0, null);
					}
				}
			}
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape sets fullscreen and portrait clears it, and m_bLand records which one applies.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                Log.d("Rotation", "切换到横屏");
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
						WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                m_bLand = true;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                Log.d("Rotation", "切换到竖屏");
				m_bLand = false;
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
        }
    }

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return false;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Native code sees each key first; a return of 1 means it consumed the key and Android's
		// default handling is skipped.
		if (nativeSendKey(keyCode, event.getAction(), event.getDownTime(), event.getRepeatCount(), 0) == 1)
			return true;
		return super.onKeyDown(keyCode, event);
	}
	private long m_lExitTime = 0;
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		if (nativeSendKey(keyCode, event.getAction(), event.getDownTime(), event.getRepeatCount(), 0) == 1)
			return true;
		// Each unconsumed back press is reported to native code. A second press within 2000 ms of
		// the last recorded press destroys native state and ends the process; a later press only
		// restarts the 2000 ms window.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			nativeSetParam(PARAM_BACKKEY, 0, 0, null);
			if ((System.currentTimeMillis() - m_lExitTime) > 2000) {
				m_lExitTime = System.currentTimeMillis();

				return true;
			} else {
				nativeDestory(0);
				System.exit(0);
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// The scale detector sees every event first, so a pinch is reported through nativeOnScale
		// while its single-pointer events still reach nativeSendMsg.
		mScaleDetector.onTouchEvent(event);

		int nAction, nRawX, nRawY;
		float fx = event.getRawX();
		float fy = event.getRawY();
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

		nAction = event.getAction();
		// Raw screen coordinates are shifted into the visible window frame. Example: raw (300,
		// 500) with a frame top of 48 becomes (300, 452).
		nRawX = (int)fx - frame.left;
		nRawY = (int)fy - frame.top;
		
		switch(nAction) {
		case MotionEvent.ACTION_MOVE:
			nativeSendMsg(MSG_MS_MOVE, nRawX, nRawY, 0, 0);
			return true;
		case MotionEvent.ACTION_DOWN:
			nativeSendMsg(MSG_MS_DOWN, nRawX, nRawY, 0, 0);
			return true;
		// Unlike DOWN and MOVE, UP also goes on to the default handler. Any other action is not
		// forwarded to native code.
		case MotionEvent.ACTION_UP:
			nativeSendMsg(MSG_MS_UP, nRawX, nRawY, 0, 0);
			break;
		}
		
		return super.onTouchEvent(event);
	}

	private void initViews() {
		// The font is copied into the files directory once; saveResFile returns early if the copy
		// already exists.
		saveResFile(R.raw.hanzi, "hanzi.ttf");

		m_layVideo = findViewById(R.id.videoView);
		m_svVideo = findViewById(R.id.svVideo);
		m_shVideo = m_svVideo.getHolder();
		m_shVideo.addCallback(this);
        m_texView = findViewById(R.id.textureView);
		// The transparent TextureView lets the SurfaceView beneath it show through.
		m_texView.setOpaque(false);	// 背景透明
		m_texView.setSurfaceTextureListener(this);

		m_edtView = findViewById(R.id.textEdit);
		m_edtView.setVisibility(View.INVISIBLE);
		m_edtView.setOnEditorActionListener(new TextView.OnEditorActionListener() { //设置监听
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { //当actionId为GO、SEARCH、SEND或DONE时触发
				//或者event.getKeyCode == ENTER 时也触发
				if (actionId == EditorInfo.IME_ACTION_GO  
								|| actionId == EditorInfo.IME_ACTION_SEARCH  
								|| actionId == EditorInfo.IME_ACTION_SEND  
								|| actionId == EditorInfo.IME_ACTION_DONE  
								|| (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode())) {
					// Calling with arg1 and arg2 both 0 takes the commit path: the text goes to
					// native code and the box is hidden.
					handleEditText(0, 0, 0, 0, null);
					return true; //消耗掉事件 
				}
				return false; //继续传递事件
			}
		});

		mScaleDetector = new ScaleGestureDetector(MainActivity.this, new ScaleGestureDetector.OnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// getScaleFactor is the ratio since the previous onScale event, not a running
				// total since the gesture began.
				mScaleFactor = detector.getScaleFactor(); //获取缩放因子
				float fX = detector.getFocusX();
				float fY = detector.getFocusY();
				nativeOnScale(fX, fY, mScaleFactor, 0);
				return true;
			}
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// The status argument marks the phase: -1 at begin, 0 while scaling, 1 at end.
				// Begin and end carry zero focus and factor.
				nativeOnScale(0, 0, 0, -1);
				return true;
			}
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				nativeOnScale(0, 0, 0, 1);
			}
		});
		m_handlerEvent = new uiHandler();
	}
	
	private void UpdateSurfaceViewPos(int x, int y) {
		// Each argument packs two 16-bit values: y is width<<16 | height and x is left<<16 | top.
		// Example: y = 0x07800438 gives width 1920 and height 1080. Zero for both means there is
		// nothing to apply.
		if(x==0 && y==0)
			return;
		RelativeLayout.LayoutParams rlSurLay = (RelativeLayout.LayoutParams)m_svVideo.getLayoutParams();
		RelativeLayout.LayoutParams rlFatLay = (RelativeLayout.LayoutParams)m_layVideo.getLayoutParams();
		DisplayMetrics dm = getResources().getDisplayMetrics();  
		m_nViewWidth = rlFatLay.width;
		m_nViewHeight = rlFatLay.height;
		
		// Layout sizes such as MATCH_PARENT (-1), WRAP_CONTENT (-2) or 0 fall back to the display
		// size.
		if(m_nViewWidth <= 0) m_nViewWidth = dm.widthPixels;
		if(m_nViewHeight <= 0) m_nViewHeight = dm.heightPixels;
		rlSurLay.width = (y >> 16) & 0xFFFF;		
		rlSurLay.height = y & 0xFFFF;
		rlSurLay.leftMargin  = (x >> 16) & 0xFFFF;
		rlSurLay.topMargin   = x & 0xFFFF;			
        m_svVideo.setLayoutParams(rlSurLay);
	}
	
	public static void postEventFromNative(
            Object weakThis, int msg, int arg1, int arg2, int arg3, Object objVal) {
		// A cleared reference means the activity is gone, so the event is dropped.
		MainActivity activity = (MainActivity) ((WeakReference) weakThis).get();
		if (activity == null) {
			return;
		}
		// Edit-box requests are handled at once on the calling thread. Every other request is
		// queued on uiHandler with msg, arg1, arg2 and objVal, and arg3 is dropped.
		if(msg == MSG_EDITTEXT_EVT) //以下在editview修改
		{
			activity.handleEditText(msg, arg1, arg2, arg3, objVal);
		}
		else activity.m_handlerEvent.obtainMessage(msg, arg1, arg2, objVal).sendToTarget();
	}

	private void getPasteText() {
		ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		// Only the text of the first clip item is passed to native code.
		if ( cm.hasPrimaryClip()) {
			ClipData  cd = cm.getPrimaryClip();
			if(cd != null) {
				if ( cd.getItemCount() > 0 ) {
					CharSequence text = cd.getItemAt(0).getText();
					if(text != null) {
						nativeOnPaste(text.toString());
					}
				}
			}
		}
	}

	/**
	 * Returns 1 only when native code accepts the path (nativeSetParam > 0). It returns -1 without
	 * calling native code when there is no '/', the file name starts with '.', or the path
	 * contains a double or single quote. Example: "/sdcard/a.mp4" at index 0 reaches native code,
	 * while "/sdcard/.x" does not.
	 */
	private int sendLatestFile(String pathName, int index) {
        // find the beginning of the filename
        int tempdex = pathName.lastIndexOf('/');
        if (tempdex < 0)
            return -1;
        // don't allow filenames beginning with '.'
        if (pathName.charAt(tempdex + 1) == '.')
            return -1;
        if (pathName.indexOf('\"') != -1)	// 不允许含'"'字符
            return -1;
        if (pathName.indexOf('\'') != -1)	// 不允许含'''字符
            return -1;
		if (nativeSetParam(PARAM_LAST_FILE, index, 0, pathName) > 0) 
			return 1;
		return -1;
	}
	private void getLatestFile() {
		// Queries every external file's path and modified time, newest first.
		Uri extFilesUri = MediaStore.Files.getContentUri("external");
		ContentResolver cr = getContentResolver();
		Cursor c = cr.query(extFilesUri, new String[]{
					MediaStore.Files.FileColumns.DATA,
					MediaStore.Files.FileColumns.DATE_MODIFIED},
				null, null, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");

		if (c != null){
            try{
				int nCount = c.getCount();
				// At most 4096 files can be accepted.
				if(nCount > 4096) nCount = 4096;
                int index = 0;
                if(c.moveToFirst()){
                    do{
                        String strFile = c.getString(c.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                        // The index advances only when native code accepts a file, so rejected
                        // paths use no slot. Example: with nCount 3, the loop stops after the file
                        // at index 2 is accepted, or earlier when the cursor runs out.
                        int nRet = sendLatestFile(strFile, index);
                        if (!c.moveToNext())
                            break;
                        if ( nRet > 0) {
                        	if(index + 1 >= nCount) break;
                            index++;
                        }
                    }while(true);
                }
            }finally{
                c.close();
            }
        }
	}

	private void handleEditText(int msg,int arg1, int arg2, int arg3, Object objVal) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if(imm == null)
			return;
		// Both arguments 0 means close: the typed text is sent as PARAM_EDITTEXT and the keyboard
		// is hidden. Otherwise arg1 is x<<16 | y and arg2 is width<<16 | height; for example, arg1
		// 0x00640032 places the box at x 100, y 50.
		if(arg1 == 0 && arg2 == 0) {
			nativeSetParam(PARAM_EDITTEXT, 0, 0, m_edtView.getText().toString());
			m_edtView.setVisibility(View.INVISIBLE);
			imm.hideSoftInputFromWindow(m_edtView.getWindowToken(), 0); //隐藏软键盘
		} else {
			int x = arg1 >> 16;
			int y = arg1 & 0xFFFF;
			int width = arg2 >> 16;
			int height = arg2 & 0xFFFF;
			m_edtView.setLeft(x);
			m_edtView.setRight(x + width);
			m_edtView.setTop(y);
			m_edtView.setBottom(y + height);
			// A null objVal leaves the box's current text in place.
			if(objVal != null) {
				m_edtView.setText((String) objVal);
			}
			m_edtView.setVisibility(View.VISIBLE);
			m_edtView.requestFocus(); //获取焦点
			imm.showSoftInput(m_edtView, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	private void checkPermission(){
		// On Android 11 and later, all-files access is needed. From 6.0 up to 11, a runtime write
		// permission is needed. Below 6.0, the permission is granted at install.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { //判读版本是否在R以上
			if (!Environment.isExternalStorageManager()) {
				// Any earlier dialog is dismissed first, so only one prompt is shown.
				if(dialog!=null){
					dialog.dismiss();
					dialog = null;
				}
				dialog = new AlertDialog.Builder(this)
						.setTitle("提示")
						.setMessage("请开启文件访问权限，否则无法播放本地文件！")
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						})
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// Opens the system all-files-access page for this package. No
								// result comes back here, so access is checked again later through
								// isExternalStorageManager.
								Intent intent =new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivity(intent);
							}
						})
						.create();
				dialog.show();
			} else {
				havePermission = true;
				Log.i("swyLog","Android 11以上，当前已有权限");
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				//这个说明系统版本在6.0之上，不在6.0之上则不需要申请运行时权限了
				if (ActivityCompat.checkSelfPermission(MainActivity.this, PERMISSIONS_STORAGE[1]) != PackageManager.PERMISSION_GRANTED) {
					//弹出对话框申请动态权限
					if(dialog!=null){
						dialog.dismiss();
						dialog = null;
					}
					dialog = new AlertDialog.Builder(this)
							.setTitle("提示")
							.setMessage("请开启文件访问权限，否则无法播放本地文件！")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog , int which) {
									dialog.dismiss();
									//请求权限
									ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
								}
							})
							.create();
					dialog.show();
				} else {
					havePermission = true;
					Log.i("swyLog", "Android 6.0以上，11以下，当前已有权限");
				}
			} else {
				havePermission = true;
				Log.i("swyLog", "Android 6.0以下，已获取权限");
			}
		}
	}

	public static boolean isRotationLocked(Context context) {
		boolean locked = false;
		try {
			// An auto-rotate value of 0 means rotation is locked. If the setting is missing,
			// locked stays false.
			locked = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 0;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return locked;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_EXTERNAL_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					havePermission = true;
					nativeSetParam(PARAM_SDCARD_WRITE, 1, 0, null);
					Toast.makeText(this, "授权成功！", Toast.LENGTH_SHORT).show();
				} else {
					havePermission = false;
					Toast.makeText(this, "授权被拒绝！", Toast.LENGTH_SHORT).show();
				}
				return;
			}
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates it, which is the UI
	 * thread because initViews runs from onCreate.
	 */
	class uiHandler extends Handler {
		public uiHandler() {
			super();
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_VIDEO_SIZE:
					UpdateSurfaceViewPos(msg.arg1, msg.arg2);
					return;
				case MSG_PASTE_TEXT:
					getPasteText();
					return;
				case MSG_UPDATE_UI:
					// 自动横屏
					if (m_nAngle != 0)
						getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
										| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
								WindowManager.LayoutParams.FLAG_FULLSCREEN
										| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					// A negative result from nativeOnFresh ends the process, and the poll loop
					// stops with it.
					if(nativeOnFresh(0) < 0) {
						nativeDestory(0);
						System.exit(0);
						return;
					}
					String strLink = nativeGetString(0);
					if (!strLink.isEmpty()) {
						if(!strLink.equals(m_strDlnaLink)) {
							m_strDlnaLink = strLink;
							ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData cd = ClipData.newPlainText("label", strLink);
							cm.setPrimaryClip(cd);
						}
					}
					// The next tick is scheduled only after a tick that completes normally, so a
					// single loop keeps running.
					m_handlerEvent.sendEmptyMessageDelayed(MSG_UPDATE_UI, 50);
					return;
				case MSG_LASTFILE_EVT:
					getLatestFile();
					return;
				case MSG_SCREEN_EVT:
					// arg1 equal to 1 sets fullscreen; any other value clears it.
					if (msg.arg1 == 1) {
						getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
										| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
								WindowManager.LayoutParams.FLAG_FULLSCREEN
										| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					} else {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}
					return;
				case MSG_SDCARD_FUC:
					// The permission prompt runs first. When arg1 > 0, PARAM_SDCARD_FUNC is sent
					// whatever the prompt's outcome.
					checkPermission();
					if(msg.arg1 > 0) {
						nativeSetParam(PARAM_SDCARD_FUNC, 1, 0, null);
					}
					break;
			}
		}
	}

	public void saveResFile(int resId, String strName) {
		// Copies a raw resource into files/res under the given name; a file that already exists is
		// kept as it is.
		String strPath = getFilesDir().getPath() + "/res";
		File file = new File(strPath); //创建文件夹
		if (!file.exists()) {
			file.mkdir();
		}
		File fName = new File(strPath, strName);
		if (fName.exists()) return;
        try {
            InputStream is = getResources().openRawResource(resId);
            FileOutputStream fos = new FileOutputStream(fName);

            // The whole resource is read into memory in 10-byte chunks and written in a single
            // call. Any exception is caught and ignored.
            byte[] buffer = new byte[10];
            int count = 0;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((count = is.read(buffer)) != -1) {
                baos.write(buffer, 0, count);
            }
			fos.write(baos.toByteArray());
			
            baos.close();
            is.close();
            fos.flush();
            fos.close();
        } catch (Exception e) {
        }
	}

/*************************************************************/	
	static {
		// The static block runs when the class loads, so libulook is in place before any native
		// method is called.
		System.loadLibrary("ulook");  
	}  
	/**
	 * The first argument is the m_pActive token, followed by the texture surface, the SurfaceView
	 * surface, the storage path with its trailing '/', the view size and the device type.
	 */
	public native int nativeSetView(Object weakActivity, Object Surface, Object viewSurface, String sdcardPath, int width, int height, int device);
	public native int nativeDestory(int flag);	
	public native int nativeSendKey(int nCode, int nAction, long lTime, int lFlag, int rep);
	public native int nativeSendMsg(int nCode, int nPar1, int nPar2, int nFlag, int rep);
	public native int nativeOnFresh(int nFlag);
	public native int nativeOnScale(float mFocusX, float mFocusY, float mScaleFactor, int status);
	public native int nativeOnPaste(String sPaste);
	/**
	 * flag is one of the PARAM_* values; the meaning of the other arguments depends on it.
	 */
	public native int nativeSetParam(int flag, int nParam1, long lParam2, Object sParam3);
	/**
	 * Flag 0 returns the link that is copied to the clipboard.
	 */
	public native String nativeGetString(int flag);

}
