/*
 * Hosts a full-screen browser that opens a fixed site, turns barcode scanner input into product
 * detail pages, and offers back, forward, reload and home controls in a bottom bar or in a
 * draggable floating button's popup. dispatchKeyEvent hands scanner keys to a BarCodeImpl, whose
 * onScanSuccess callback keeps only digits and loads a details page for that id. Every navigation
 * icon shares one onClick handler keyed by view id. Screen size recorded in InitViews later places
 * the popup. The VR render callbacks are empty, and start-up requests storage, camera, Bluetooth,
 * phone and location permissions.
 */
package com.example.liangzhu.myapplication;

import android.Manifest.permission;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.clj.fastble.BleManager;
import com.example.liangzhu.permission.MPermission;
import com.example.liangzhu.permission.annotation.OnMPermissionDenied;
import com.example.liangzhu.permission.annotation.OnMPermissionGranted;
import com.example.liangzhu.permission.annotation.OnMPermissionNeverAskAgain;
import com.example.liangzhu.scanner.BarCodeImpl;
import com.example.liangzhu.scanner.DevicePairedNotFoundException;
import com.example.liangzhu.widget.DragFloatActionButton;
import com.quasavex.vractivity.Eye;
import com.quasavex.vractivity.HmdState;
import com.quasavex.vractivity.RenderInterface;
import com.quasavex.vractivity.VRActivity;
import com.tencent.bugly.beta.Beta;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class WebActivity extends VRActivity implements BarCodeImpl.OnScanSuccessListener, View.OnClickListener, SurfaceHolder.Callback, RenderInterface {
    private WebView mWebView;

    private RelativeLayout relaBottom;
    private DragFloatActionButton ic_control;
    /**
     * Loaded by the home buttons; its path is also where Back stops walking the history.
     */
    private static final String INDEX = "https://www.vendor.example/web/product/index";
    private PopupWindow mPopWindow;
    private static final int BASIC_PERMISSION_REQUEST_CODE = 100;
    /**
     * Screen width and height in pixels, set in InitViews and compared with the floating button's
     * position in showPopWindow.
     */
    private int x;
    private int y;
    /**
     * Start URL, loaded once in initWebView; the home buttons load INDEX instead.
     */
    private String WEBURL = "https://www.vendor.example";
    /**
     * Time of the last Back press that showed the exit hint; starting at 0 means the first press
     * always shows it.
     */
    private long exitTime = 0;
    //1.创建扫码模块实例
    private BarCodeImpl barCodeImpl = new BarCodeImpl();

    BLEReceiver receiver;        //蓝牙状态改变广播接收器

    private static final int REQUEST_ENABLE_BT = 102;     //请求开启蓝牙
    IntentFilter intentFilter;
    private String TAG = "webactivity";

    /**
     * This and every RenderInterface callback down to onTouchEvent has an empty body, so nothing
     * is drawn through them.
     */
    @Override
    public void surfaceChangedCallBack(int width, int height) {

    }

    @Override
    public void renderEventCallBack(int event) {

    }

    @Override
    public void onRenderPause() {

    }

    @Override
    public void onRenderResume() {

    }

    @Override
    public void initGL(int width, int height) {

    }

    @Override
    public void onFrameBegin(HmdState hmdState) {

    }

    @Override
    public void onDrawEye(Eye eye) {

    }

    @Override
    public void onFrameEnd() {

    }

    @Override
    public void onRendererShutdown() {

    }

    @Override
    public void onTouchEvent() {

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.web);
        requestBasicPermission();
        // 应用升级
        Beta.init(this, false);
        //蓝牙库初始化
        BleManager.getInstance().init(getApplication());
        // InitViews assigns ic_control and the screen size, so it must run before the floating
        // button's listener below is attached.
        InitViews();
        initWebView();
        final RelativeLayout web = (RelativeLayout) findViewById(R.id.web);
        ic_control.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The floating button hides while its popup is open; the popup's close icon makes
                // it visible again.
                ic_control.setVisibility(View.GONE);
                int[] location = new int[2];
                ic_control.getLocationOnScreen(location);
                int x = location[0]; //获取控件坐标
                int y = location[1];
                showPopWindow(view, x, y);
            }
        });

        //设置扫描回调
        barCodeImpl.setOnGunKeyPressListener(WebActivity.this);
        //实例化过滤器
        intentFilter = new IntentFilter();
        // Only Bluetooth adapter state changes reach BLEReceiver; it is registered here and
        // unregistered in onDestroy.
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        //实例化广播类
        receiver = new BLEReceiver();
        //开启广播接收器
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Builds a 200x400 popup of navigation icons beside the floating button, using the left-side
     * layout when the button sits in the left half of the screen and the right-side layout
     * otherwise.
     */
    private void showPopWindow(View view, int x, int y) {
        View view1 = LayoutInflater.from(WebActivity.this).inflate(R.layout.rela_right_web, null);
        View view2 = LayoutInflater.from(WebActivity.this).inflate(R.layout.rela_buttom_web, null);
        View view3 = LayoutInflater.from(WebActivity.this).inflate(R.layout.rela_left_web, null);

        ImageView down_ib_left_back = (ImageView) view3.findViewById(R.id.ib_left_back);
        ImageView down_ib_right_back = (ImageView) view1.findViewById(R.id.ib_right_back);
        down_ib_left_back.setOnClickListener(WebActivity.this);
        // Each left/right icon pair goes to the activity's onClick, which treats these ids the
        // same as the bottom bar's.
        down_ib_right_back.setOnClickListener(WebActivity.this);

        ImageView down_ib_left_go = (ImageView) view3.findViewById(R.id.ib_left_go);
        ImageView down_ib_right_go = (ImageView) view1.findViewById(R.id.ib_right_go);
        down_ib_left_go.setOnClickListener(WebActivity.this);
        down_ib_right_go.setOnClickListener(WebActivity.this);

        ImageView down_ib_left_reload = (ImageView) view3.findViewById(R.id.ib_left_reload);
        ImageView down_ib_right_reload = (ImageView) view1.findViewById(R.id.ib_right_reload);
        down_ib_left_reload.setOnClickListener(WebActivity.this);
        down_ib_right_reload.setOnClickListener(WebActivity.this);

        ImageView down_ib_left_main = (ImageView) view3.findViewById(R.id.ib_left_main);
        ImageView down_ib_right_main = (ImageView) view1.findViewById(R.id.ib_right_main);
        down_ib_left_main.setOnClickListener(WebActivity.this);
        down_ib_right_main.setOnClickListener(WebActivity.this);
        // Example: on a 1080-pixel-wide screen a button at x=400 is within 540, so the left layout
        // view3 is shown.
        if (x <= this.x / 2) {
            mPopWindow = new PopupWindow(view3, 200, 400);
            mPopWindow.setBackgroundDrawable(new BitmapDrawable());
            ImageView imageView = (ImageView) view3.findViewById(R.id.img_left_gone);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ic_control.setVisibility(View.VISIBLE);
                    // Closing the popup restores the floating button hidden when it opened.
                    mPopWindow.dismiss();
                }
            });
            // Within 280 px of the screen height the popup drops 100 px below the anchor,
            // otherwise it is raised 275 px; with height 1920, a button at y=1700 is at least
            // 1640, so offset 100 is used.
            if (y >= this.y - 280) {
                mPopWindow.showAsDropDown(view, 0, 100);
            } else {
                mPopWindow.showAsDropDown(view, 0, -275);
            }
        } else {
            mPopWindow = new PopupWindow(view1, 200, 400);
            mPopWindow.setBackgroundDrawable(new BitmapDrawable());
            ImageView imageView = (ImageView) view1.findViewById(R.id.img_right_gone);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ic_control.setVisibility(View.VISIBLE);
                    mPopWindow.dismiss();
                }
            });
            // Same vertical placement rule as the left layout.
            if (y >= this.y - 280) {
                mPopWindow.showAsDropDown(view, 0, 100);
            } else {
                mPopWindow.showAsDropDown(view, 0, -275);
            }
        }
    }

    /**
     * Wires the bottom bar icons to onClick, records the display size, and looks up the floating
     * button and bottom bar used by later handlers.
     */
    private void InitViews() {
        ImageView ib_back = (ImageView) this.findViewById(R.id.ib_back);
        ib_back.setOnClickListener(WebActivity.this);
        ImageView ib_go = (ImageView) this.findViewById(R.id.ib_go);
        ib_go.setOnClickListener(WebActivity.this);
        ImageView ib_reload = (ImageView) this.findViewById(R.id.ib_reload);
        ib_reload.setOnClickListener(WebActivity.this);
        ImageView ib_main = (ImageView) this.findViewById(R.id.ib_main);
        ib_main.setOnClickListener(WebActivity.this);

        ImageView img_gone = (ImageView) this.findViewById(R.id.img_gone);
        img_gone.setOnClickListener(WebActivity.this);

        // The size is in pixels; showPopWindow halves the width and subtracts 280 from the height.
        WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        this.y = point.y;
        this.x = point.x;
        ic_control = (DragFloatActionButton) this.findViewById(R.id.img_control);
        relaBottom = (RelativeLayout) this.findViewById(R.id.rela_bottom);
    }

    private void initWebView() {
        mWebView = (WebView) this.findViewById(R.id.ll_web);
        //设置
        mWebView.setWebViewClient(mWebViewClient);
        // Swaps the page layout for a full-screen view when the page asks for one, keeping both
        // views and the callback in these fields so onHideCustomView can restore them.
        mWebView.setWebChromeClient(new WebChromeClient() {
            View myNormalView;
            View myVideoView;
            IX5WebChromeClient.CustomViewCallback callback;

            @Override
            public boolean onJsConfirm(WebView webView, String s, String s1, JsResult jsResult) {
                return super.onJsConfirm(webView, s, s1, jsResult);
            }


            /**
             * 用全屏视图替换当前界面
             * 与onHideCustomView()方法对应
             */
            @Override
            public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
                // The web_filechooser container is detached and the supplied view is added to the
                // same parent at the end of its child list.
                FrameLayout normalView = (FrameLayout) findViewById(R.id.web_filechooser);
                ViewGroup viewGroup = (ViewGroup) normalView.getParent();
                viewGroup.removeView(normalView);
                viewGroup.addView(view);
                myVideoView = view;
                myNormalView = normalView;
                this.callback = callback;
            }

            /**
             * 退出全屏并恢复原界面
             * 与onShowCustomView()方法对应
             */
            @Override
            public void onHideCustomView() {
                // The callback is notified once and cleared, so a repeated hide does not notify it
                // again.
                if (callback != null) {
                    callback.onCustomViewHidden();
                    callback = null;
                }
                // Reverses onShowCustomView: removes the full-screen view and puts the saved
                // normal container back into that parent.
                if (myVideoView != null) {
                    ViewGroup viewGroup = (ViewGroup) myVideoView.getParent();
                    viewGroup.removeView(myVideoView);
                    viewGroup.addView(myNormalView);
                }
            }

            @Override
            public boolean onJsAlert(WebView webView, String s, String s1, JsResult jsResult) {
                return super.onJsAlert(null, s, s1, jsResult);
            }
        });
        //清除会话Cookie
        CookieManager.getInstance().removeSessionCookie();
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setMixedContentMode(0);//设置https和http混用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Reads the mode back and sets it again, so the value chosen just above stays in
            // force.
            webSettings.setMixedContentMode(webSettings.getMixedContentMode());
        }
        webSettings.setAllowFileAccess(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        // Cache size is unbounded, and cache, database and geolocation data go to private app
        // directories that getDir creates when missing.
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        webSettings.setAppCachePath(this.getDir("appcache", Context.MODE_PRIVATE).getPath());
        webSettings.setDatabasePath(this.getDir("databases", Context.MODE_PRIVATE).getPath());
        webSettings.setGeolocationDatabasePath(this.getDir("geolocation", Context.MODE_PRIVATE).getPath());
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Loading comes after every setting so the first page already uses them, including
        // no-cache loading, which fetches resources from the network even though the app cache is
        // enabled.
        mWebView.loadUrl(WEBURL);
        // createInstance must come before getInstance for the cookie sync that follows.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Keeps every link inside this WebView; URLs carrying port 8014 are rewritten to https on the
     * default port.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String s) {
            if (s.contains(":8014")) {
                s = s.replace(":8014", "");
                s = s.replace("http:", "https:");
                webView.loadUrl(s);
            } else {
                webView.loadUrl(s);
            }
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {

            // Same rewrite as the string overload, applied to the request's URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String url = String.valueOf(webResourceRequest.getUrl());
                if (url.contains(":8014")) {
                    url = url.replace(":8014", "");
                    url = url.replace("http:", "https:");
                    webView.loadUrl(url);
                } else {
                    webView.loadUrl(url);
                }
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
            super.onPageStarted(webView, s, bitmap);
        }

        @Override
        public void onPageFinished(WebView webView, String s) {
            super.onPageFinished(webView, s);
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        // An intent carrying a data URI replaces the current page; intents without data leave it
        // alone.
        if (intent != null && mWebView != null && intent.getData() != null)
            mWebView.loadUrl(intent.getData().toString());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the web history until the URL contains the product index path, then falls to
        // the two-press exit; super is skipped for Back, so the default back behaviour does not
        // start from here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack() && !mWebView.getUrl().toLowerCase().contains("web/product/index")) {
                mWebView.goBack();
            } else {
                exit();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The web view pauses with the activity, and onResume resumes it.
        mWebView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
        //刷新扫描设备
        try {
            // Re-checks for a connected scanner each time the activity returns to the foreground;
            // when no paired device is found, the exception is only printed.
            barCodeImpl.hasConnectBarcode();
        } catch (DevicePairedNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //解除广播接收器
        unregisterReceiver(receiver);
        if (mWebView != null) {
            mWebView.destroy();
        }
        //移除扫描器回调
        barCodeImpl.onComplete();
    }

    /**
     * 请求App基本权限
     */
    private void requestBasicPermission() {
        // Logs the permission state, then requests all of BASIC_PERMISSIONS under code 100.
        // BASIC_PERMISSIONS is an instance field filled at construction, so it is ready when
        // onCreate calls this.
        MPermission.printMPermissionResult(true, this, BASIC_PERMISSIONS);
        MPermission.with(this)
                .setRequestCode(BASIC_PERMISSION_REQUEST_CODE)
                .permissions(BASIC_PERMISSIONS)
                .request();
    }

    /**
     * @param requestCode  An int to identify the request
     * @param permissions  An array of permissions result.
     * @param grantResults An array of permission grant result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        // Passing the result to MPermission is what invokes the methods annotated with request
        // code 100.
        MPermission.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * 基本权限管理
     */
    private final String[] BASIC_PERMISSIONS = new String[]{
            permission.WRITE_EXTERNAL_STORAGE,
            permission.READ_EXTERNAL_STORAGE,
            permission.CAMERA,
            permission.BLUETOOTH_ADMIN,
            permission.BLUETOOTH,
            permission.READ_PHONE_STATE,
            permission.ACCESS_COARSE_LOCATION,
            permission.ACCESS_FINE_LOCATION
    };

    /**
     * Called for a granted result of request 100; it only logs.
     */
    @OnMPermissionGranted(BASIC_PERMISSION_REQUEST_CODE)
    public void onBasicPermissionSuccess() {
        MPermission.printMPermissionResult(false, this, BASIC_PERMISSIONS);
    }

    /**
     * One handler serves both the denied and the never-ask-again outcomes of request 100.
     */
    @OnMPermissionDenied(BASIC_PERMISSION_REQUEST_CODE)
    @OnMPermissionNeverAskAgain(BASIC_PERMISSION_REQUEST_CODE)
    public void onBasicPermissionFailed() {
        MPermission.getDeniedPermissionsWithoutNeverAskAgain(this, BASIC_PERMISSIONS);
        MPermission.getNeverAskAgainPermissions(this, BASIC_PERMISSIONS);
        MPermission.printMPermissionResult(false, this, BASIC_PERMISSIONS);
    }

    // 2.设置扫描控制
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Scanner keys are consumed, so the page never sees them; BarCodeImpl assembles them and
        // later calls onScanSuccess. Other keys are logged and dispatched normally, which is how
        // Back reaches onKeyDown.
        if (barCodeImpl.isEventFromBarCode(event)) {
            barCodeImpl.analysisKeyEvent(event);
            return true;
        } else {
            Log.e("keycode", "" + event.getKeyCode());
        }

        return super.dispatchKeyEvent(event);
    }

    // 3.解码值回调
    @Override
    public void onScanSuccess(String barcode) {
        // Only the digits of the scan form the product id; for example "AB-1234" loads
        // details?id=1234, and a scan with no digits loads an empty id.
        String murl = stripNonDigits(barcode);
        mWebView.loadUrl("https://www.vendor.example/web/product/details?id=" + murl);
        Log.e("1111111111111111", "扫描到的内容为：" + murl);

    }

    @Override
    public void onClick(View v) {
        // One handler serves the bottom bar and both popup layouts; each group of case labels maps
        // one action onto all three.
        switch (v.getId()) {
            case R.id.ib_back:
            case R.id.ib_left_back:
            case R.id.ib_right_back:
                // Stops at the product index page like the hardware Back key, but never exits the
                // app.
                if (mWebView.canGoBack() && !mWebView.getUrl().toLowerCase().contains("web/product/index")) {
                    mWebView.goBack();
                }
                break;
            case R.id.ib_go:
            case R.id.ib_left_go:
            case R.id.ib_right_go:
                if (mWebView != null && mWebView.canGoForward()) {
                    mWebView.goForward();
                }
                break;

            case R.id.ib_main:
            case R.id.ib_left_main:
            case R.id.ib_right_main:
                // Home loads INDEX only when the current URL differs from it exactly; the same
                // page with an extra query string still counts as different.
                if (mWebView != null && !mWebView.getUrl().equals(INDEX))
                    mWebView.loadUrl(INDEX);
                break;
            case R.id.ib_reload:
            case R.id.ib_left_reload:
            case R.id.ib_right_reload:
                if (mWebView != null)
                    mWebView.reload();
                break;
            case R.id.img_gone:
                // Hiding the bottom bar brings up the floating button, whose popup offers the same
                // controls.
                relaBottom.setVisibility(View.GONE);
                ic_control.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void exit() {
        // Two Back presses within 2000 ms exit; for example a press at 10000 shows the hint and
        // stores 10000, a second at 11500 exits, while one at 12500 shows the hint again.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            ToastUtils.showShort("再按一次退出程序");
            exitTime = System.currentTimeMillis();
        } else {
            AppUtils.exitApp();
        }
    }

    /**
     * Opens a fixed demo page in an external browser by naming its launcher activity explicitly;
     * startActivity throws ActivityNotFoundException if that package is not installed.
     */
    public void launch() {
        Log.e(TAG, "launch: ");
        String s = "http://www.vrdemo.example/VR/earth_moon/index.html";
        Log.e(TAG, s);
        Uri uri = Uri.parse(s);
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(uri);
        intent.setClassName("org.chromium.chrome", "org.chromium.chrome.browser.document.ChromeLauncherActivity");
        startActivity(intent);
   }

    /**
     * Receives Bluetooth adapter state changes; every state is matched, but no case does anything.
     */
    private class BLEReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            //BluetoothState打开蓝牙状态
                        /*
                        STATE_OFF = 10
                        STATE_ON = 12
                        STATE_TURNING_OFF = 13
                        STATE_TURNING_ON = 11
                         */
            int blueConn = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            // The -1 default sends an intent without EXTRA_STATE to the default branch.
            switch (blueConn) {
                case BluetoothAdapter.STATE_TURNING_ON:

                    break;
                case BluetoothAdapter.STATE_ON:     //蓝牙打开完成

                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:

                    break;
                case BluetoothAdapter.STATE_OFF:

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads the whole file as UTF-8 text into one buffer sized from File.length(); returns null
     * when opening or reading throws.
     */
    private String readFile(String FileName) {
        File file = new File(FileName);
        byte[] buffer = new byte[(int) file.length()];
        FileInputStream is;
        try {
            is = new FileInputStream(file);
            is.read(buffer);
            is.close();
            String s = new String(buffer, "utf-8");
            return s;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 取出字符串中所有的数字
     */
    public static String stripNonDigits(final CharSequence input) {
        // Keeps only ASCII '0' to '9' (codes 48 to 57), so other Unicode digits are dropped; for
        // example "id:0x42" gives "042".
        final StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            final char c = input.charAt(i);
            if (c > 47 && c < 58) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
