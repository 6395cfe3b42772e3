/*
 * Runs a native game inside an Android activity that is also the OpenGL ES 2 renderer of the
 * GLSurfaceView it builds in onCreate. Lifecycle callbacks pass pause, stop, user-presence and
 * destroy state to native methods and to an ExtensionManager, which also gets first look at input
 * and at every service request routed through CallExtension. On the GL thread, onDrawFrame does
 * nothing until the display orientation matches the one declared in the manifest. On the first
 * matching frame it initializes native with the stored surface size and OBB paths, and on each
 * frame after that it runs the native loop. Key downs go to native from onKeyDown and are queued,
 * and the GL thread later sends their ups and characters under a lock on that queue.
 */
package com.allatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import apiwrap.ApiWrapper;




/**
 * The same object is the activity and the GLSurfaceView renderer, so UI-thread callbacks and
 * GL-thread callbacks (onSurfaceCreated, onSurfaceChanged, onDrawFrame) share its fields.
 */
public class JNexusInterface extends Activity implements
		GLSurfaceView.Renderer 
{
    static final int REQUEST_CODE_MAIN = 1234;
    static final int PORT_MAIN = 9000;
    static final int PORT_CONFIG = PORT_MAIN+2;
    static final int PORT_ACTIVITY = PORT_MAIN+3;
    static final int PORT_SETTINGS = PORT_MAIN+4;
    static final int PORT_EXTRA = PORT_MAIN+5;
    static final int REQUEST_CODE_GAME = 101010;

    public static final String CHARSET_NAME = "ISO-8859-15";
	/**
	 * An extension returns this marker from CallExtension to pass a service on to the built-in
	 * handlers; any other non-null answer is returned unchanged.
	 */
	public static final String NOT_PROCESSED_VALUE = "NOTPROCESSED";
    /**
     * Static, so onCreate resets it to zero. It counts frames run after native initialization and
     * wraps from Long.MAX_VALUE to Long.MIN_VALUE rather than overflowing.
     */
    public static long frameCount = 0;


	/**
	 * These action codes are passed as the flags argument of androidkeyinput. Downs come from
	 * onKeyDown and onBackPressed, and ups come from the queue flush in onDrawFrame.
	 */
	static final int KEY_ACTION_DOWN = 1;

	static final int KEY_ACTION_UP = 2;

	static final int KEY_ACTION_MULTIPLE = 3;

	static final int MODE_NONE = 0;
	static final int LAUNCH_CODE = 777;
	
	static final int KEYCODE_ALT = 0x0e;

	static final int KEYCODE_CTRL = 0x0f;

	static final int KEYCODE_SHIFT = 0x10;

	/**
	 * Set in onPause and cleared in onResume, next to the matching native setpaused calls, so
	 * static code can read the same state.
	 */
	public static boolean paused = false;
	/**
	 * onCreate sets this to the newest activity, giving static code a way to reach it.
	 */
	public static JNexusInterface instance = null;

	/**
	 * Static and set only by the first matched frame in onDrawFrame. onDestroy clears it once
	 * native is torn down, so a game created again initializes native again.
	 */
	public static boolean initialized = false;

	private static boolean popupShowing = false;
	/**
	 * Turned on in onCreate when the build-configuration extension answers "True" to DebugMode. It
	 * gates logging, popups, the keep-screen-on flag and ExportSaves, and it suppresses vibration.
	 */
	public static boolean debugMode = false;

	/**
	 * Holds key downs already sent to native whose up and character are still unsent. The list is
	 * also the lock that onKeyDown (UI thread) and onDrawFrame (GL thread) share.
	 */
	private List<KeyEvent> pendingKeyEvents;
	/**
	 * Set by onKeyDown and cleared at the end of each flush, so a key that arrives during a frame
	 * is held back until the next one.
	 */
	private boolean keyEventPending;

	/**
	 * Counts frames since lastFpsTime. onDrawFrame resets it to zero whenever at least 1000 ms
	 * have passed.
	 */
	private long fpsCounter;
	private long lastFpsTime;
	private long currentTime;
	/**
	 * Kept from onCreate so getSavedState can hand the restore bundle to other code later.
	 */
	private Bundle savedState;

	/**
	 * The view that isContentView and isContentViewId compare against. It is set only by the two
	 * setContent methods, on the UI thread.
	 */
	public View contentView = null;
	/**
	 * While a content change is posted but not yet run, further requests are dropped.
	 */
	public boolean contentChanging = false;
	GLSurfaceView glSurfaceView;
	ConfigStore config;
	AssetManager assetManager;

    ExtensionManager extensions;

	static {
		// Runs when the class is first loaded, before any of the native methods below can be
		// called.
		System.loadLibrary("native-activity");
	}

	/**
	 * Output appears only in debug mode and carries the thread name, which tells UI-thread lines
	 * apart from GL-thread lines.
	 */
	public static void logDebug(String text) {
		if (debugMode && text != null)
			System.out.println(Thread.currentThread().getName() + ":" + text);
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (intent != null)
			logDebug("onActivityResult(" + requestCode + "," + resultCode + ","
				+ intent.toString());
		
		// Extensions receive the result intent, which may be null, as data and the codes as
		// "request,result", for example "101010,-1" when RESULT_OK comes back for code 101010.
		CallExtension(intent, "onActivityResult", requestCode + "," + resultCode);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		logDebug("JNexus.onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		logDebug(" new Configuration is " + newConfig.toString());
		logDebug(" new orientation is " + newConfig.orientation);
		
		// Requests the orientation declared for this activity in the manifest again after every
		// configuration change, so a rotation can't leave a different orientation requested.
		setRequestedOrientation(getDefinedOrientation());
	}

	@Override
	public void onBackPressed() {
			// Sends BACK to native as KEY_ACTION_DOWN. No matching up event is sent from here. Once
			// initialized, onKeyDown has already sent this press (or an extension took it), so it is
			// sent from here only before then.
			if (!initialized)
				androidkeyinput(KeyEvent.KEYCODE_BACK, KEY_ACTION_DOWN);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		savedState = savedInstanceState;
		// frameCount is static and would otherwise carry over from an earlier activity instance.
		frameCount = 0;
		instance = this;
		extensions = new ExtensionManager(this);


		// loadExtension may return null, and then debug mode stays off. The answer is compared
		// ignoring case, so "true" also turns it on.
		BuildConfig bc = (BuildConfig)extensions.loadExtension("com.allatia.BuildConfiguration");
		if (bc != null) {
		    if (bc.CallExtension(null,"DebugMode","").compareToIgnoreCase("True") == 0) {
                debugMode = true;
            }
        }
		
		// config must exist before onDrawFrame reads the AppRater settings through readConfigInt
		// and readConfigBoolean.
		config = new ConfigStore(this);
		LicenseChecker lc = (LicenseChecker)extensions.loadExtension("com.allatia.Licensing");
		
		if (lc != null) {
			lc.setActivity(this);
			// Runs only when the licensing extension could be loaded; otherwise no check is made.
			lc.checkLicense();
		}

        logDebug("JNexus.onCreate()");

        String path = getFilesDir().getAbsolutePath();
        logDebug("Absolute Path is " + path);
        // Native receives the app's internal files directory before super.onCreate and before any
        // GL callback, so it is set before androidinit runs.
        androidsetpath(path);
        
        pendingKeyEvents = new ArrayList<KeyEvent>();
        keyEventPending = false;

        super.onCreate(savedInstanceState);

        // Extensions are created after super.onCreate, so they see a fully created activity.
        extensions.onCreate();
        
        // Fullscreen plus layout-in-screen and no-limits let the surface cover the whole display,
        // including areas under system bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

	    // Maps the configured size class to the native screen type, for example
	    // SCREENLAYOUT_SIZE_LARGE to 3. A size outside the four listed classes stays 0.
	    int screensize=(getResources().getConfiguration().screenLayout &
            Configuration.SCREENLAYOUT_SIZE_MASK);
	    int size = SCREEN_TYPE_UNKNOWN;
	    
       	if (screensize == Configuration.SCREENLAYOUT_SIZE_SMALL) 
       		size =  SCREEN_TYPE_SMALL;
       	if (screensize == Configuration.SCREENLAYOUT_SIZE_NORMAL) 
       		size =  SCREEN_TYPE_NORMAL;
       	if (screensize == Configuration.SCREENLAYOUT_SIZE_LARGE) 
       		size =  SCREEN_TYPE_LARGE;
       	if (screensize == Configuration.SCREENLAYOUT_SIZE_XLARGE) 
       		size =  SCREEN_TYPE_XLARGE;

		
    	// From API 13 the television UI mode overrides any size with SCREEN_TYPE_TV (5).
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
		    UiModeManager m = (UiModeManager)getSystemService(UI_MODE_SERVICE);
		
			if (m.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) 
       			size = SCREEN_TYPE_TV;        	
		    
        }

     	logDebug("Screen Size is " + size);

     	androidsetscreentype(size);
        
        this.glSurfaceView = new GLSurfaceView(this);
        // Requests an OpenGL ES 2 context, with this activity drawing every frame through
        // onDrawFrame.
        this.glSurfaceView.setEGLContextClientVersion(2);
        this.glSurfaceView.setRenderer(this);
        // From API 11 the EGL context is kept across pause where the device allows it, so GL
        // resources need not be rebuilt after onRestart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        	this.glSurfaceView.setPreserveEGLContextOnPause(true);
        setContentView(this.glSurfaceView);
	}

	/**
	 * Called from the key flush with the event's Unicode character as key and its key code as
	 * flags.
	 */
	private static native int androidcharinput(final int key, final int flags);

	private static native void androidinit(final JNexusInterface parent,
			final int width, final int height);

	/**
	 * onKeyDown treats a return value of 1 as a key native consumed.
	 */
	private static native int androidkeyinput(final int key, final int flags);

	private static native void setassetmanager(final AssetManager asset);


	/**
	 * type is 0 for down, 1 for up and 2 for move; pointerid is the MotionEvent pointer id, which
	 * stays stable while the finger is down.
	 */
	private static native int androidmouseinput(float x, float y, int type, int pointerid);

	/**
	 * Runs one native frame on the GL thread and returns false once the game asks to quit.
	 */
	private static native boolean androidnativeloop(final JNexusInterface parent);

	private static native void androidsetpath(final String path);

	private static native void androidsetscreentype(final int type);

	private static native void androidsurfacechanged(final int width,
			final int height);

	private static native void ondestroy();
	private static native void setpaused(final boolean pause);
	private static native void setstopped(final boolean stop);
	private static native void userpresent(final boolean present);
	
	/**
	 * main is true for the main expansion-file path and false for the patch path.
	 */
	private static native void setobbpath(final boolean main, final String path);

	public Bundle getSavedState() {
		return savedState;
	}

	@Override
	public boolean onGenericMotionEvent(final MotionEvent event) {
		// Generic motion, such as joystick or mouse input, goes only to extensions and never
		// reaches native.
		return extensions.onGenericMotionEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		logDebug("JNexus.onTouchEvent() begins");
		boolean status = super.onTouchEvent(me);

		// When the activity's own handling consumes the touch, neither extensions nor native see
		// it.
		if (status) {
			logDebug("  JNexus.onTouchEvent() ends");
			return status;
		}


		// Extensions get every unconsumed touch, even before native is initialized.
		extensions.onTouchEvent(me);
		
		if (!initialized) {
			logDebug("  JNexus.onTouchEvent() ends");
			return false;
		}


		// Uses the pointer that caused this event, so for a second finger going down only that
		// finger's position is sent.
		final int pointerIndex = me.getActionIndex();
		final int pointerId = me.getPointerId(pointerIndex);
	    int action = me.getActionMasked();
		
	    float x = me.getX(pointerIndex);
	    float y = me.getY(pointerIndex);
	    
		String s = "";

	    switch (action)
	    {
	    	case MotionEvent.ACTION_POINTER_DOWN:
	    	// A down of any pointer becomes 0 and also re-applies the immersive flags.
	    	case MotionEvent.ACTION_DOWN: 
	    		action = 0;
	    		s="Action_DOWN";
	    		hideSystemUi();
	    		break;
	    	case MotionEvent.ACTION_POINTER_UP:
	    	case MotionEvent.ACTION_CANCEL:
	    	// Pointer up, cancel and up all become 1, so native can't tell a cancelled touch from
	    	// a lift.
	    	case MotionEvent.ACTION_UP: 
				s = "Action_UP";
				action = 1;
				break;
	    	case MotionEvent.ACTION_MOVE:
	    		// A move can change several pointers at once, so each pointer is sent with type 2,
	    		// and the single-pointer send below is skipped.
	    		for(int t=0; t<me.getPointerCount(); t++)
	    			androidmouseinput(me.getX(t), me.getY(t), 2, me.getPointerId(t));
				return true;
	    }
	    
		logDebug("androidmouseinput(" + pointerIndex + "," + x + ", " + y + ", " + s + ", " + pointerId + ")");

	    // Any other masked action reaches androidmouseinput with its MotionEvent value unchanged.
	    androidmouseinput(x, y, action, pointerId);
		logDebug("JNexus.onTouchEvent() ends");
		return true;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		super.onKeyDown(keyCode, event);
		
		if (!initialized)
			return false;
		
		
		// An extension that handles BACK keeps it from native. For other keys native still gets
		// the down whatever the extension answered.
		boolean result = extensions.onKeyDown(keyCode, event);

		if (keyCode == KeyEvent.KEYCODE_BACK && result)
			return true;

		// Marks that a key arrived this frame, so the next onDrawFrame holds the queue back once.
		// The GL thread flushes the same queue, so the mark, the down and the queue change under
		// its lock.
		int key;
		synchronized (pendingKeyEvents) {
			keyEventPending = true;
			key = androidkeyinput(keyCode, KEY_ACTION_DOWN);
		
			pendingKeyEvents.add(event);
		}
		
		// The event counts as handled only when native returned 1.
		return (key == 1);
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		super.onKeyUp(keyCode, event);
		
		if (!initialized)
			return false;

		// Native never receives the up from here; it is sent from the key queue on the GL thread
		// instead.
		return extensions.onKeyUp(keyCode, event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
	    
	    // Views in the window get the event first, and extensions see it only when no view
	    // consumed it.
	    boolean retval = super.dispatchGenericMotionEvent(ev);
	    
	    if (retval == true)
	    	return true;

		return extensions.onGenericMotionEvent(ev);
	}

	/**
	 * Screen type codes passed to androidsetscreentype in onCreate.
	 */
	final int SCREEN_TYPE_UNKNOWN = 0;
    
	final int SCREEN_TYPE_SMALL = 1;

	final int SCREEN_TYPE_NORMAL = 2;

	final int SCREEN_TYPE_LARGE = 3;
    final int SCREEN_TYPE_XLARGE = 4;
	final int SCREEN_TYPE_TV = 5;

	@Override
	protected void onPause() {
		logDebug("JNexus.onPause() begins");

		paused = true;
		// Native is paused before super.onPause. The GL surface itself keeps running until onStop
		// pauses it.
		setpaused(true);
		super.onPause();

        extensions.onPause();
		logDebug("JNexus.onPause() end");
	}

	@Override
    protected void onRestart()
	{            
	    logDebug("JNexus.onRestart() begins");
    	// onRestart follows onStop, which paused the GL thread; resuming it here restarts
    	// onDrawFrame. On the first start the surface is already running, so no resume is needed.
    	setpaused (false);
	    setstopped (false);
        super.onRestart();
        glSurfaceView.onResume();
	    logDebug("JNexus.onRestart() end");
	}

	@Override
	protected void onResume() {
		logDebug("JNexus.onResume() begins");
		paused = false;

		setpaused(false);
		setstopped (false);

        super.onResume();

        extensions.onResume();
        // Immersive mode is re-applied on each resume, since the system may show the bars again
        // while the activity is away.
        hideSystemUi();
		logDebug("JNexus.onResume() ends");
	}

    @Override
    public void onStart () {
		logDebug("JNexus.onStart() begins");
        setstopped (false);
        super.onStart ();
		// Makes the hardware volume keys adjust the media stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        extensions.onStart();

		// The extension's answer to this request is ignored.
		CallExtension(null, "GAME_CENTER", "GOOGLE_GAME_CENTER_VIEW_FOR_POPUPS");
		assetManager = getAssets ();
		// Native receives the asset manager on every start, before the surface resumes in
		// onRestart.
		setassetmanager (assetManager);
		logDebug("JNexus.onStart() ends");
        }
    @Override
    public void onStop () {
		logDebug("JNexus.onStop() begins");
		// Pausing the GL view stops onDrawFrame until onRestart, and the screen may sleep again
		// while stopped.
		glSurfaceView.setKeepScreenOn(false);
        glSurfaceView.onPause ();
        
        setstopped (true);
        super.onStop ();
        extensions.onStop();

		logDebug("JNexus.onStop() ends");
    	}

	@Override
	protected void onDestroy() {
		logDebug("JNexus.onDestroy()");
		// Extensions shut down before native teardown, so they can still reach native state.
		extensions.onDestroy();
		ondestroy();
		initialized = false;

		super.onDestroy();
        }
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent ev) {
		boolean retval = true;
		// Follows the platform's default key dispatch: the window's views first, then
		// KeyEvent.dispatch, which calls this activity's onKeyDown or onKeyUp. The decor view's
		// dispatcher state tracks long presses and key tracking.
		onUserInteraction();

		Window win = getWindow();
		if (win.superDispatchKeyEvent(ev))
		       retval = true;
		else {
			View decor = win.getDecorView();
			if (decor != null)
				retval = ev.dispatch(this, decor.getKeyDispatcherState(), this);
			else
				retval = ev.dispatch(this, null, this);
		}
		
		return retval;
	}

    /**
     * Both sizes hold the last surface size that onSurfaceChanged accepted, starting at 800x480.
     */
    public int getSurfaceWidth() {
		return surfaceWidth;
    }
	public int getSurfaceHeight() {
		return surfaceHeight;
    }
    
	private void hideSystemUi() {
		// From API 19, hides the status and navigation bars and lays out as if they were absent.
		// Without the sticky variant, a swipe brings the bars back until these flags are set
		// again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			                | View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE;
			
			decorView.setSystemUiVisibility(uiOptions);
		}
	}

	/**
	 * Shows a popup only in debug mode, and only one at a time. popupShowing is cleared by the OK
	 * button, or when the popup is cancelled with Back or a tap outside it.
	 */
	public void showPopup(final String title, final String message) {
		try {
			// Needs the UI thread; ANDROID_POPUP posts it there. popupShowing is set before show,
			// so a second call made while this popup is up returns at once.
			if (debugMode == true && popupShowing == false) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

				alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int arg1)
					{
						popupShowing = false;
					}
				});
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						popupShowing = false;
					}
				});

				alertDialogBuilder.setTitle(title);
				alertDialogBuilder.setMessage(message);

				AlertDialog alertDialog = alertDialogBuilder.create();

				popupShowing = true;
				alertDialog.show();
			}
		} catch (Exception e) {
			logDebug("ShowPopup: " + e.getMessage());
		}
	}


	/**
	 * Extensions get the first chance. The built-in services below run only when they answer
	 * NOT_PROCESSED_VALUE. An unknown, unfinished or failed built-in returns "0", and a null
	 * extension result also becomes "0".
	 */
	public String CallExtension(Object data, String service, String value) {

		String result = extensions.CallExtension(data, service, value);
		
		// compareTo returning 0 means the extension answered exactly the marker.
		if (result != null && NOT_PROCESSED_VALUE.compareTo(result) == 0)
		{
			
			if (service.compareTo("IPHONE_DisableIdleTimer")==0 ) {
		        idleTimerDisabled = true;
	    	    // CallExtension can run on the GL thread (onDrawFrame calls it), so the view
	    	    // change is posted to the UI thread. The screen stays on while either debug mode
	    	    // or this flag is set.
	    	    runOnUiThread(new Runnable() {
                    public void run() {	
	       		    	glSurfaceView.setKeepScreenOn(debugMode || idleTimerDisabled);
                    }
	    	    });
				return "OK";
			}
			else
			if (service.compareTo("IPHONE_EnableIdleTimer")==0) {
	    		idleTimerDisabled = false;
	    	    runOnUiThread(new Runnable() {
	    	    	public void run() {	
	        		   	glSurfaceView.setKeepScreenOn(debugMode || idleTimerDisabled);
		    	    }
	    	    });
				return "OK";
			}			
			else
			if (service.compareTo("START_ACTIVITY_PACKAGE")==0) {
				try {
					PackageManager manager = getPackageManager();
					// getLaunchIntentForPackage returns null for a package without a launch
					// activity. The null call then throws, the catch logs it, and the service
					// returns "0".
					Intent i = manager.getLaunchIntentForPackage(value);
					i.setAction(Intent.ACTION_VIEW);
					startActivity(i);
					return "OK";
				}
				catch (Exception e)
				{
					logDebug("Error: " + e.getMessage());
				}
			} 
			else
			if (service.compareTo("ANDROID_POPUP") == 0) {
				try {
	
					// value is split on ';' and the second field is shown. For example, "w;Disk
					// low" shows "Disk low". A value without a second field throws inside the try,
					// is logged, and still returns "0", as every path here does.
					final String argArray[] = value.split(";");
					final String message = argArray[1];
					
		    	    runOnUiThread(new Runnable() {
	                    public void run() {	
	       					    	showPopup("Nexus warning", message);
	                    }
		    	    });
		    	    
		    	    
				    logDebug("Popup: " + message);
				}
				catch (Exception e)
				{
					logDebug("ANDROID_POP: " + e.getMessage());
				}
			}
									
			else 
			if (service.compareTo("GetLanguage") == 0) {
				// For example, pt_BR gives "pt-BR", zh_TW gives "zh-TW", zh_HK gives "zh" and
				// en_US gives "en".
				String language = Locale.getDefault().getLanguage();
				String country = Locale.getDefault().getCountry();
				if (language.compareTo("pt") == 0 && country.compareTo("BR") == 0)
					return "pt-BR";

				if (language.compareTo("zh") == 0)
				{
					if (country.compareTo("CN") == 0)
						return "zh-CN";
					else
					if (country.compareTo("TW") == 0)
						return "zh-TW";
				}
								
				return language;
			}
			else if (service.compareTo("BeginKeyboardInput") == 0) {
				setKeyboardVisible(true);
				return "OK";
			} else if (service.compareTo("EndKeyboardInput") == 0) {
				setKeyboardVisible(false);
				return "OK";
			}
			else if (service.compareTo("RateApp") == 0) {
				// Returns "0" after starting the prompt, since this branch has no early return.
				AppRater.rateApp();				
			}
			else if (service.compareTo("IPHONE_Vibration")==0) {
				// Vibrates for 400 ms, only outside debug mode. A missing service or a failure is
				// ignored, and the branch returns "0".
				if (debugMode == false) {
					try {
						Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						if (v != null) {
							v.vibrate(400);
						}
					}
					catch (Exception e)	{
						
					}
				}
			}
			else 
			if (service.compareTo("LogImportantEvent") == 0) 
			{
				// Re-enters CallExtension so an extension can log the event as LogEvent. That
				// nested result is discarded and "OK" is always returned.
				CallExtension(data, "LogEvent", value);
				return "OK";
			} 
			else 
			if (service.compareTo("ExportSaves") == 0) 
			{	
				// Outside debug mode the export does nothing but still reports success.
				if (debugMode == false) 
					return "OK";
				
				// Copies the whole internal files tree to <external
				// storage>/ExportedFiles/<package name> on a background thread, so "OK" returns
				// before the copy ends.
				Runnable r = new Runnable() {
                    public void run() {	
                    	
                		final String rootPath = getFilesDir().getAbsolutePath();
                		List<String> filePaths = listFilesRecursive(new File(rootPath), rootPath);
                        
                		for(String s : filePaths)
                        	logDebug("   " + s);

                        
                        final String targetPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ExportedFiles/" + getPackageName();
                        copyFiles(filePaths, rootPath, targetPath);
                        logDebug("Export done!"); 
                    }
                };
                
                Thread t = new Thread(r);
                t.start();
				
				return "OK";
			} else if (service.compareTo("Share") == 0) {

				try {
					// value is "chooser title;subject;text". For example, "Send;Hi;Body" opens a
					// chooser titled "Send" with subject "Hi" and text "Body". The branch returns
					// "0" whether or not the intent starts.
					final String argArray[] = value.split(";");
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, argArray[1]);
					intent.putExtra(Intent.EXTRA_TEXT, argArray[2]);
					startActivity(Intent.createChooser(intent,
							argArray[0]));			
				}
				catch (Exception e){
					logDebug(e.getMessage());
				}
			}

			else if (service.compareTo("OpenURL") == 0) {
				try {
					// Any string Uri.parse accepts is sent as a VIEW intent. When no app handles
					// it, the exception is logged and "0" is returned.
					Uri inputUri = Uri.parse(value);
					Intent intent = new Intent(Intent.ACTION_VIEW, inputUri);
					startActivity(intent);
					return "OK";
				} catch (Exception e) {
					logDebug("Error:" + e.getMessage() + " value: " + value);
				}
			}
			
			else if (service.compareTo("ComposeMail") == 0) {

				// Expects "mailto:to?subject=S&body=B". For example, "mailto:x?subject=Hi&body=Yo"
				// gives to "x", subject "Hi" and body "Yo". The subject ends at the first '&' after
				// it, and the body is everything after "body=". Input without a ':' returns "0", and
				// a part that is missing is left empty.
				String[] argArray = value.split(":");
				String to = "";
				if (argArray.length < 2)
					return "0";

				if (argArray[0].toLowerCase().compareTo("mailto") == 0)
				{
					int toStart = value.indexOf(":")+1;
					int toEnd = value.indexOf("?");
					to = value.substring(toStart, toEnd < 0 ? value.length() : toEnd);
				}
				int subjectStart = value.indexOf("subject=");
				int subjectEnd = value.indexOf("&", subjectStart);
				String subject = subjectStart < 0 ? "" : value.substring(subjectStart + "subject=".length(), subjectEnd < 0 ? value.length() : subjectEnd);
				int bodyStart = value.indexOf("body=");
				String body = bodyStart < 0 ? "" : value.substring(bodyStart + "body=".length());
				
				
			   // The body goes in as formatted HTML only when it contains "<html>"; otherwise it
			   // is sent as plain text. The branch returns "0" once the chooser starts.
			   Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				   emailIntent.setType("text/html");
				   emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
				   emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject); 
				   if (body.contains("<html>")) 	
				      emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body)); 
				   else
				      emailIntent.putExtra(Intent.EXTRA_TEXT, body); 

				   Intent chooser = Intent.createChooser(emailIntent, "Choose your email program");
				   if (chooser != null)
					   startActivity(chooser);
			}
			else if (service.compareTo("NEXUS_END") == 0) 
			{
				// Ends the process at once, so no further lifecycle callbacks such as onDestroy
				// run.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			
			// Reached by every built-in that has no early return, including unknown services.
			return "0";			
		}
		else if (result == null)
		{
			result = "0";
		}
			
		return result;
	}

	/**
	 * Returns paths depth-first, each directory before its contents, all prefixed with rootPath.
	 * For example, a root "/f" holding directory "a" with file "b" gives "/f/a" then "/f/a/b".
	 */
	private List<String> listFilesRecursive(File root, String rootPath) {
		ArrayList<String> matches = new ArrayList<String>();

		for (String filepath : root.list()) {
			matches.add(rootPath + "/" + filepath);
			File curFile = new File(root.getPath() + "/" + filepath);
			if (curFile.isDirectory()) {
				matches.addAll(listFilesRecursive(curFile, rootPath + "/" + filepath));
			}
		}

		return matches;
	}

	/**
	 * Each target path comes from replacing rootPath inside the source path with targetRootPath. A
	 * failure on one entry is logged and the loop moves on to the next.
	 */
	private void copyFiles(List<String> froms, String rootPath, String targetRootPath) {
		
		logDebug("Processing " + froms.size() + " files");
		logDebug("rootDir " + rootPath);
		logDebug("targetDir " + targetRootPath);
		new File(targetRootPath).mkdirs();
		
		for (String from : froms) {
			
			logDebug(from);
			
			File sourceFile = new File(from);
			String target = from.replace(rootPath, targetRootPath);
			logDebug("  target: " + target);
			
			File targetFile = new File(target);

			long size = ApiWrapper.getFileLength(sourceFile); 
			logDebug("  size: " + size);
			
			if (sourceFile.isDirectory()) {
				targetFile.mkdirs();
			}
			try (FileOutputStream out = new FileOutputStream(targetFile);
					FileInputStream in = new FileInputStream(sourceFile)) {

				int read;
				byte[] buffer = new byte[1024];
				// Copies in 1024-byte chunks until read returns -1 at end of file.
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			}
			catch (Exception e) {
				logDebug (e.getMessage()); 
			}
		}
	}


    /**
     * The config accessors only forward to ConfigStore.
     */
    public String getConfigString(String key)
	{
			return config.getString(key);
	}
			
    public long getConfigLong(String key)
	{
		return config.getLong(key);
	}

    public String getConfigText(String key)
	{
		return config.getText(key);
	}
		
	/**
	 * Logs device info once per install. A flag in the "tentonslogging" preferences stops later
	 * calls, and the caller passes the shorter side first, so a 1920x1080 surface logs
	 * "1080x1920".
	 */
	private void logDeviceInfo (int width, int height) 
	{
		final String preferenceName = "tentonslogging";
		SharedPreferences settings = getSharedPreferences(preferenceName, Activity.MODE_PRIVATE);
		
		boolean logSystemProperties = settings.getBoolean("logsystempropertiesonce", false);
		
		if (logSystemProperties == false) 
		{
			String installer = "";

			try {
				// If the installer lookup fails, it is logged as an empty string.
				installer = ApiWrapper.getInstallerPackageName(getPackageManager(), getPackageName());
			}
			catch (Exception e) { }
			
			CallExtension(this, "LogEvent", "DEVICE_INFO_ONCE,Resolution," + width + "x" + height + ",Model," + Build.MODEL + ",API_LEVEL," + Build.VERSION.SDK_INT+ ",INSTALLER," + installer);
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("logsystempropertiesonce", true);
			// commit writes synchronously, so the once-only flag is stored before the GL thread
			// continues.
			editor.commit();
		}
	}

	/**
	 * A missing or non-numeric value yields 0, because Integer.parseInt throws on null or bad
	 * text.
	 */
	private int readConfigInt(String value) {
		int i;
		try {
			i = Integer.parseInt(getConfigString(value));
		} catch (Exception e) {
			logDebug("ReadConfig('" + value + "') = ''");
			i = 0;
		}

		return i;
	}

	private boolean readConfigBoolean(String value) {
		boolean b;
		try {
			// Boolean.parseBoolean is true only for "true", ignoring case; null or any other text
			// gives false.
			b = Boolean.parseBoolean(getConfigString(value));
		} catch (Exception e) {
			logDebug("ReadConfig('" + value + "') = ''");
			b = false;
		}

		return b;
	}

	public boolean isNetworkConnected() {
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);			
			// With no active network getActiveNetworkInfo returns null, and the catch turns the
			// resulting exception into false.
			return cm.getActiveNetworkInfo().isConnectedOrConnecting();
		} catch (Exception e) {
			return false;
		}
	}


	/**
	 * Tracks the state last requested, not the real input-method state.
	 */
	private boolean keyboardVisible = false;

	private void setKeyboardVisible(boolean enable) {
		try {
			InputMethodManager inputMethodManager = null;
			if (getSystemService(Context.INPUT_METHOD_SERVICE) != null) {
				inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			}

			if (inputMethodManager != null) {
				try {
					// Shows the keyboard by toggling, and only when it is believed hidden. It
					// hides through the surface's window token, and only when it is believed
					// shown.
					if (enable == true && keyboardVisible == false) {
						inputMethodManager.toggleSoftInput(0, 0);
					} else if (enable == false && keyboardVisible == true) {
						inputMethodManager.hideSoftInputFromWindow(glSurfaceView.getWindowToken(), 0);
					}
				} catch (Exception ex) {
					logDebug("JAVA COMMENT! Exception " + ex);
				}
			}

			// Stores the requested state even when the input-method call above threw.
			keyboardVisible = enable;
		} catch (Exception e) {
			logDebug("SetKeyboardVisibilityInput: " + e.getMessage());
		}

	}

	/**
	 * Cleared once native asks to quit, which stops all further frame work while the process is
	 * being killed.
	 */
	private boolean running = true;
	/**
	 * The last lock state reported to native, so userpresent is called only when the state
	 * changes.
	 */
	private boolean deviceLocked = false;
	/**
	 * Set by onSurfaceChanged while the surface shape disagrees with the manifest orientation, and
	 * then frames are cleared instead of drawn.
	 */
	private boolean screenOrienting = false;

	@Override
	public void onDrawFrame(GL10 gl) {

		boolean requestDestruction = false;

		// Frames with a mismatched orientation do nothing at all, so native initialization also
		// waits until the orientation matches.
		if (running == true && isOrientationMatched()) {

			currentTime = SystemClock.elapsedRealtime();

			if (currentTime - this.lastFpsTime >= 1000L) {
				this.fpsCounter = 0L;
				this.lastFpsTime = currentTime;
			}

			if (initialized) {

				KeyguardManager km =(KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
			    if (km != null) {
					// Restricted input mode, or from API 16 a locked keyguard, counts as locked.
					// For example, locking the device sends userpresent(false) once.
					boolean restricted = km.inKeyguardRestrictedInputMode();
					boolean isLocked = false;

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						isLocked = km.isKeyguardLocked();
						
					boolean currentLock = restricted || isLocked;
	
					if (deviceLocked != currentLock) {
						deviceLocked = currentLock;
						logDebug("User presence changed, deviceLocked "+isLocked+ ", restricted_input " + restricted);
						userpresent(!currentLock);
					}
			    }
				else logDebug("Keyguard not available");
			    
			    // Extensions get OnUpdate every frame, before the native frame or the orientation
			    // clear.
			    CallExtension(this, "OnUpdate", "");

				if (screenOrienting) {
					try {
						logDebug("onDrawFrame: isScreenOrienting");

						// Clears to opaque black while orientation settles, so native draws
						// nothing onto a wrongly shaped surface.
						if (gl != null) {
							gl.glColorMask(true, true, true, true);
							gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
							gl.glClearDepthf(1.0f);
							gl.glClear(GL10.GL_COLOR_BUFFER_BIT
									| GL10.GL_DEPTH_BUFFER_BIT);
						}
					} catch (java.lang.Exception ex) {
						logDebug("onDrawFrame: Error - " + ex.getMessage());
					}
				} else {
					// the native loop returns false once the game wants to quit
					if (!androidnativeloop(this))
						requestDestruction = true;
				}
				
				if (requestDestruction)
				{
					running = false;
					// The kill runs on the UI thread. running is cleared first so this frame is
					// the last one to touch native.
					runOnUiThread(new Runnable() {
						public void run() {
							logDebug("Detaching GLThread from Window at onDrawFrame");
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					});
				}


				frameCount += 1L;
				if (frameCount == Long.MAX_VALUE)
					frameCount = Long.MIN_VALUE;
				
				synchronized (pendingKeyEvents) {
					// The flush runs only when no key arrived since the previous frame. For
					// example, a down during frame N sets the flag, frame N clears it without
					// flushing, and frame N+1 sends the up and then the character. While keys keep
					// arriving every frame, the queue keeps growing.
					while (pendingKeyEvents.size() > 0 && keyEventPending == false)
					{
						KeyEvent e = pendingKeyEvents.get(0);
					
						androidkeyinput(e.getKeyCode(),KEY_ACTION_UP);
						androidcharinput(e.getUnicodeChar(), e.getKeyCode());
						pendingKeyEvents.remove(0);
					}
				
					keyEventPending = false;					
				}
			}
			else 
			{
				logDebug("onDrawFrame():androidinit(" + getSurfaceWidth() + "," + getSurfaceHeight() + ")" );
				// OBB paths saved in "shared_settings" are handed to native before androidinit.
				SharedPreferences settings = getSharedPreferences("shared_settings", Activity.MODE_PRIVATE);
				if (settings != null) {
					String path = settings.getString("obb_path_main", "");
					String patch = settings.getString("obb_path_patch", "");

					if (path != null && path != "")
						setobbpath(true, path);

                    if (patch != null && patch != "")
                        setobbpath(false, patch);


                    logDebug("Obb main path is " + path);
					logDebug("Obb patch path is " + patch);
				}

				// AppRater failures are logged and don't stop native initialization.
				try {
					logDebug("Starting AppRater");

					AppRater.start(this);
					
					if (readConfigBoolean("apprater.enabled")) {
						logDebug("AppRater is enabled");
						// The days and launch thresholds come from config and fall back to 0 when
						// missing or invalid.
						AppRater.setPromptThresholds(readConfigInt("apprater.daysuntilprompt"),
								readConfigInt("apprater.launchesuntilprompt"));
					}
				} catch (Exception e) {
					logDebug("AppRater error: " + e.getMessage());
				}
				// Native starts with the last accepted surface size, or 800x480 if
				// onSurfaceChanged has not accepted one. This branch runs only once per
				// initialization.
				androidinit(this, getSurfaceWidth(), getSurfaceHeight());

				initialized = true;
			}
			
			// Counts every matched frame, including the initialization frame.
			this.fpsCounter+=1L;
		}

	}

	public boolean isContentViewId(int id)
	{
		// Compares references, so this is true only for the very view object stored in
		// contentView.
		return (contentView == findViewById(id));
	}
	
	public boolean isContentView(ViewGroup view)
	{
		return (contentView == view);		
	}

	public void setContentViewId(int id)
	{
		if (contentChanging == false) {
			logDebug("SetContent(" + id + ")");
			contentChanging = true;
			runOnUiThread(new Runnable() {
				public void run() {
					// The UI thread may run this later. contentView becomes the platform content
					// frame rather than the inflated layout itself.
					setContentView(id);
					contentView = findViewById(android.R.id.content);
					contentChanging = false;
				}
			});
		}
	}
	
	public void setContentViewGroup (ViewGroup view)
	{
		if (contentChanging == false) {
			logDebug("SetContent(" + view.toString() + ")");
			contentChanging = true;
			runOnUiThread(new Runnable() {
				public void run() {
					setContentView(view);
					// Stores the given group, so isContentView(view) then returns true.
					contentView = view;
					contentChanging = false;
				}
			});
		}
	}

	@Override
	public void onSaveInstanceState (Bundle instanceState)
	{
		super.onSaveInstanceState(instanceState);
		// Extensions receive the bundle as data after the platform has saved its own state, so
		// they can add their state to it.
		CallExtension(instanceState, "onSaveInstanceState", "");
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

		logDebug("JNexus.onSurfaceChanged() " + width + "x" + height);
		
		// Runs on the GL thread. For example, with a landscape manifest a 1080x1920 surface leaves
		// shapeMatchesOrientation false, so screenOrienting is set and the size is not stored. A
		// later 1920x1080 surface matches, is stored and is sent to native.
		int defined_orientation = getDefinedOrientation();

		// Compares against the last accepted size, which only changes when the shape matches.
		boolean changed = (surfaceHeight != height || surfaceWidth != width);

		int old_surfaceWidth = surfaceWidth;
		int old_surfaceHeight = surfaceHeight;

		// A square surface counts as portrait-shaped.
		boolean shapeMatchesOrientation = (width <= height);

		// true when the surface shape agrees with the manifest orientation
		if (shapeMatchesOrientation == (defined_orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || 
				defined_orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT))
			shapeMatchesOrientation = true;
		else shapeMatchesOrientation = false;
				
		// Set on every call, even when the size is unchanged.
		if (shapeMatchesOrientation == false)
			screenOrienting = true;
		else screenOrienting = false;


		if (changed) {
			logDebug("JNexus.onSurfaceChanged(), defined orientation is " + defined_orientation);
			if (shapeMatchesOrientation) {
				
				
				if (width < height)
					logDeviceInfo(width, height);
				else logDeviceInfo (height, width);

				surfaceWidth = width;
				surfaceHeight = height;

				// Before initialization native simply receives the stored size through androidinit
				// instead.
				if (initialized)
					androidsurfacechanged(surfaceWidth, surfaceHeight);

				logDebug("JNexus.onSurfaceChanged(), size changed from " + old_surfaceWidth + "x" + old_surfaceHeight
						+ " to " + width + "x" + height);
			} 
			else 
			{
				logDebug("JNexus.onSurfaceChanged(), current orientation does not equal to defined_orientation.");
			}
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		logDebug("JNexus.onSurfaceCreated()");
		try {
			if (gl != null) {
				gl.glColorMask(true, true, true, true);
				gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
				gl.glClearDepthf(1.0f);
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			}
		} catch (java.lang.Exception ex) {
			logDebug("onSurfaceCreated: Error - " + ex.getMessage());
		}
	}

	private boolean idleTimerDisabled = false;

	private int surfaceWidth = 800;

	private int surfaceHeight = 480;

	/**
	 * Matches only by portrait or landscape family, so reverse and sensor variants match their
	 * base orientation. A manifest value outside those six, such as unspecified, never matches,
	 * and onDrawFrame then does nothing.
	 */
	private boolean isOrientationMatched() {
		boolean orientation_matched = false;

		int current_orientation = getCurrentOrientation();
		int defined_orientation = getDefinedOrientation();

		if (current_orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				|| current_orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT 
				|| current_orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
			
			if (defined_orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					|| defined_orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
					|| defined_orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
				orientation_matched = true;
		} 
		
		else if (current_orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				|| current_orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE 
				|| current_orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
			
			if (defined_orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					|| defined_orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
					|| defined_orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
				orientation_matched = true;
		} 
		else {
			logDebug("current_orientation: " + current_orientation);
			logDebug("defined_orientation: " + defined_orientation);
		}

		return orientation_matched;
	}

	/**
	 * Searches the package's activities for this runtime class name and takes its
	 * screenOrientation; if several entries match, the last one wins. It falls back to landscape
	 * when no entry matches or the package lookup throws NameNotFoundException.
	 */
	private int getDefinedOrientation() {
		int defined_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

		try	{
			PackageInfo info = 
					ApiWrapper.getPackageInfo(getPackageManager(),
						getPackageName(), PackageManager.GET_ACTIVITIES);

			for (int i = 0; i < info.activities.length; i++) 
			{
				if (info.activities[i].name.compareTo(this.getClass().getName()) == 0) 
				{
					defined_orientation = info.activities[i].screenOrientation;
				}
			}
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return defined_orientation;

	}

	// maps the display rotation to an ActivityInfo orientation, taking the device's natural orientation into account
	private int getCurrentOrientation() {
		int current_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

		int rotation = getWindowManager().getDefaultDisplay().getRotation();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // The first branch covers devices whose natural orientation is portrait. For example, a
        // phone at ROTATION_90 with width greater than height gives landscape, while a tablet at
        // ROTATION_0 with width greater than height falls to the second branch and also gives
        // landscape.
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
            (rotation == Surface.ROTATION_90
                || rotation == Surface.ROTATION_270) && width > height) {
        	
            switch(rotation) {
                case Surface.ROTATION_0:
                    current_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    current_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                	current_orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                	current_orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                	logDebug("Unknown screen orientation. Defaulting to landscape.");
                	current_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }
        else {
            switch(rotation) {
                case Surface.ROTATION_0:
                	current_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                	current_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                	current_orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                	current_orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                	logDebug("Unknown screen orientation. Defaulting to landscape.");
                	current_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

		return current_orientation;
	}

}
