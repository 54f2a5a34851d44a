/*
 * Exposes methods to JavaScript running in a WebView, each forwarding a page request to the host
 * MainActivity. Requests include starting internal or external browser activities and sending tab
 * broadcasts for badges, reloads, tab text and opening a tab with a URL. Others scan codes, read
 * and write files through t_storage, and report the session, tab, account and location. Most
 * methods return a constant 0 whatever the outcome. tabNo and the optional MyBrowser activity come
 * from the constructor and bind the instance to one tab or one internal browser window.
 */
package com.talnonix.infea;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.util.Patterns;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.talnonix.c.C;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WebAppInterface {
	private MainActivity main;
	/**
	 * Request code sent with the storage permission request; the camera request uses
	 * REQUEST_CAMERA.
	 */
	private static final int INPUT_FILE_REQUEST_CODE = 1;
	private static final int FILECHOOSER_RESULTCODE = 1;
	private static final int REQUEST_CAMERA = 0;
	private static final int PICK_FROM_GALLERY = 1;
	private int tabNo  = -1;
	private int type = 0;
	private t_storage storage;
	private MyBrowserActivity MyBrowser;
	/**
	 * tabNo is used later as an index into C.hosts; MyBrowser may be null, and closeIntBrowser
	 * checks for that.
	 */
	WebAppInterface(MainActivity mainActivity, int tabNo, MyBrowserActivity MyBrowser, int type) {
		main = mainActivity;
		this.type = type;
		this.tabNo = tabNo;
		this.MyBrowser = MyBrowser;
		storage = new t_storage(mainActivity);
	}
    @JavascriptInterface
    public int Blolck_EnterForeground_Reload() {
		main.Blolck_EnterForeground_Reload = true;
		return 0;
	}
	@JavascriptInterface
	public int Unblolck_EnterForeground_Reload() {
		main.Blolck_EnterForeground_Reload = false;
		return 0;
	}
	@JavascriptInterface
	public int followQR() {
		main.scanQR(null);
		return 0;
	}
	@JavascriptInterface
	public int checkForPermitions() {
		if (ActivityCompat.checkSelfPermission(main, Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(main,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					INPUT_FILE_REQUEST_CODE);
		}
		if (ActivityCompat.checkSelfPermission(main, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(main,
					new String[]{Manifest.permission.CAMERA},
					REQUEST_CAMERA);
		}
        return 0;
	}
	@JavascriptInterface
	public int scan_barcode(String extra) {
		main.scanBar(null, extra, 0);
		return 0;
	}
	@JavascriptInterface
	public int scan_barcode(String extra, int from) {
		main.scanBar(null, extra, from);
		return 0;
	}
	@JavascriptInterface
	public int openIntBrowserWithParams(String json) {
		String surl= "";
		String button_surl = "";
		String header = "";
		int withBackButton = 1;
		int backType = 0;
		int fullscreen = 0;
		try {
			JSONObject myJson     = (JSONObject) new JSONTokener(json).nextValue();
			if(myJson.has("back_type")) {backType = myJson.getInt("back_type");}
			if(myJson.has("surl")) {surl = myJson.getString("surl");}
			if(myJson.has("button_surl")) {button_surl = myJson.getString("button_surl");}
			if(myJson.has("with_back_button")) {withBackButton = myJson.getInt("with_back_button");}
			if(myJson.has("fullscreen")) {fullscreen = myJson.getInt("fullscreen");}
			if(myJson.has("header")) {header = myJson.getString("header");}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		type = 0;
		if(type == 0) {
			// Cleared before every outside activity is started, in the same way as the other
			// launching methods here.
			main.app_is_started = false;
			Intent intent = new Intent(main, MyBrowserActivity.class);
			intent.putExtra("url", surl);
			intent.putExtra("button_url", button_surl);
			intent.putExtra("back_type", backType);
			intent.putExtra("with_back_button", withBackButton);
			intent.putExtra("header", header);
			intent.putExtra("fullscreen", fullscreen);
			main.startActivity(intent);
		}
		if(type==1) {
			Intent intent = new Intent("MyBrowserFBLogin");
			intent.putExtra("FBLoginUrl",surl);
			main.sendBroadcast(intent);
		}
		
		return 0;
	}
	@JavascriptInterface
	public int openIntBrowserFullScreen(String extra) {
		main.app_is_started = false;
		Intent intent = new Intent(main, MyBrowserActivity.class);
		intent.putExtra("url", extra);
		intent.putExtra("button_url", ".");
		intent.putExtra("fullscreen", 1);
		main.startActivity(intent);
		return 0;
	}
	@JavascriptInterface
	public int openIntBrowser(String extra, String buttonExtra) {
		type = 0;
		if(type == 0) {
			main.app_is_started = false;
			Intent intent = new Intent(main, MyBrowserActivity.class);
			intent.putExtra("url", extra);
			intent.putExtra("button_url", buttonExtra);
			intent.putExtra("back_type", 0);
			main.startActivity(intent);
		}
		if(type==1) {
			Intent intent = new Intent("MyBrowserFBLogin");
			intent.putExtra("FBLoginUrl",extra);
			main.sendBroadcast(intent);
		}
		return 0;
	}
	@JavascriptInterface
	public int openIntBrowser(String extra, String buttonExtra, String header) {
		type = 0;
		if(type == 0) {
			main.app_is_started = false;
			Intent intent = new Intent(main, MyBrowserActivity.class);
			intent.putExtra("url", extra);
			intent.putExtra("button_url", buttonExtra);
			intent.putExtra("header",header);
			main.startActivity(intent);
		}
		if(type==1) {
			Intent intent = new Intent("MyBrowserFBLogin");
			intent.putExtra("FBLoginUrl",extra);
			main.sendBroadcast(intent);
		}
		return 0;
	}
	@JavascriptInterface
	public int openExtBrowser(String extra) {
		main.app_is_started = false;
		// Opens the URL in whatever app handles ACTION_VIEW for it; a URI that no app handles
		// makes startActivity throw ActivityNotFoundException.
		Uri uri = Uri.parse(extra);
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		main.startActivity(intent);
		return 0;
	}

    @JavascriptInterface
	public int set_badge(int tabNo, int value) {
		Intent intent = new Intent("SetTabBadge");
		intent.putExtra("badgeValue",value);
		intent.putExtra("tabNo",tabNo);
		main.sendBroadcast(intent);
        return 0;
	}
	@JavascriptInterface
	public int closeIntBrowser() {
		if(MyBrowser!=null) {MyBrowser.finish();}
		return 0;
	}
	@JavascriptInterface
	public String get_session_id() {
		return(main.session_id);
	}
	@JavascriptInterface
	public int get_tabNo() {
		return(tabNo);
	}
	@JavascriptInterface
	public int reload_tabNo(int tabNo) {
		// Page tab numbers start at 1: tabNo 1 marks p0fragment and tabNo 5 marks p4fragment,
		// while other values do nothing. Only a flag is set, so the reload happens whenever the
		// fragment reads it.
		switch (tabNo-1) {
			case 0: {main.p0fragment.reload = true; break;}
			case 1: {main.p1fragment.reload = true; break;}
			case 2: {main.p2fragment.reload = true; break;}
			case 3: {main.p3fragment.reload = true; break;}
			case 4: {main.p4fragment.reload = true; break;}
			default: break;
		}
		return(0);
	}
	@JavascriptInterface
	public int reload_login(String name, String param2, String param3) {
		Intent intent = new Intent("SetTabText");
		intent.putExtra("name", Uri.decode(name));
		intent.putExtra("tab_no", 3);
		main.sendBroadcast(intent);
		return(0);
	}
	@JavascriptInterface
	public int open_tab_with_url(int tabNo, String url) {
		Intent intent = new Intent("Open_Tab_With_Url");
		intent.putExtra("url", url);
		intent.putExtra("tab_no", tabNo);
		main.sendBroadcast(intent);
		return(0);
	}
	@JavascriptInterface
	public int open_tab_no(int tabNo) {
		// Sends the same broadcast as open_tab_with_url, with "." in place of a URL.
		Intent intent = new Intent("Open_Tab_With_Url");
		intent.putExtra("url", ".");
		intent.putExtra("tab_no", tabNo);
		main.sendBroadcast(intent);
		return(0);
	}
	@JavascriptInterface
	public int reloadnow_tabNo(int tabNo) {
		Intent intent = new Intent("MainReloadBrowser0");
		// Converts the 1-based tabNo to 0-based and sends it as a byte extra named show_tabs, so
		// tab 2 becomes (byte) 1.
		intent.putExtra("show_tabs",(byte) (tabNo-1));
		main.sendBroadcast(intent);
		return(0);
	}
	@JavascriptInterface
	public String get_tabUrl() {
		// Indexes C.hosts directly with the tabNo from the constructor.
		return(C.hosts[tabNo]);
	}
	@JavascriptInterface
	public String loginFacebook() {
		main.app_is_started = false;
		Intent intent = new Intent(main, FBLoginActivity.class);
		intent.putExtra("idAccount",main.idAccount);
		main.startActivity(intent);
		return("ok");
	}	
	@JavascriptInterface
	public void finish() {
		main.finish();
	}
	
	@JavascriptInterface
	public String get_account_emails() {
		Pattern emailPattern          = Patterns.EMAIL_ADDRESS;
		String  get_account_emailsStr = "";
		Account[] accounts = AccountManager.get(main).getAccounts();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				get_account_emailsStr += ("," + account.name);
			}
		}
		return (get_account_emailsStr);
	}
	@JavascriptInterface
	public int saveInFile(String filename, String myStr) {
		storage.writeToSDFile(filename, myStr);
		return(0);
	}
	@JavascriptInterface
	public String loadFromFile(String filename) {
		// Returns the JSON text {"return":-1} when the filename is "-1" or when the read returns
		// null.
		String str = "{\"return\":-1}";
		if(!filename.equals("-1")) {
			str = storage.readFromSDFile(filename);
			if(str == null) {str = "{\"return\":-1}";}
		}
		return(str);
	}
	@JavascriptInterface
	public void showToast(String toast) {
		Toast.makeText(main, toast, Toast.LENGTH_SHORT).show();
	}
    @JavascriptInterface
	public void startLocation() {
	}
    @JavascriptInterface
    public String getLocation() {
        GPSTracker gpsTracker = new GPSTracker(main);
        if (!gpsTracker.canGetLocation()) {gpsTracker.showSettingsAlert();}
        else if (gpsTracker.canGetLocation()) {
            return(gpsTracker.getLatitude() + "," + gpsTracker.getLongitude());
        }
        return(".");

	}
}
