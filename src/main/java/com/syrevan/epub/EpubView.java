package com.syrevan.epub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Both implemented interfaces route callbacks back into this view. The CurlView reports page moves
 * through movedToNext, movedToPrev, moveCancelled and curlAvailable. The MediaOverlayPlayer
 * reports playback and asks for parallels through onParallelStart, makeParallels and
 * getPageIndexForMediaOverlay. Helper runnables, timer tasks and WebView clients all receive this
 * view in their constructors, so the package-visible fields below are state they share with it.
 */
public class EpubView extends RelativeLayout implements ReaderListener,PageEventListener {
    public Book book;
    public String bookName;
    public String baseDirectory;
    /**
     * One entry per div of the host page, aligned by index with the elements div0, div1 and so on.
     * A DivInfo whose leftPageIndex is -100 is free. Otherwise it records the spread loaded into
     * that div and, in curl mode, the page bitmaps cut from the last capture.
     */
    ArrayList<DivInfo> divList = new ArrayList<DivInfo>();

    /**
     * Main WebView that shows the generated multi-div page. createWebViews replaces it on every
     * initViews call, including after a configuration change, so other objects should not keep an
     * old reference to it.
     */
    public FixedWebView webView;
    /**
     * Helper WebView with a 100×200 layout. loadPageIntoCache loads single spine items into it
     * through the cache server's port, and processCapture turns the rendered page into a bitmap
     * for the CacheListener.
     */
    WebView cacheWebView;
    /**
     * No content is loaded into this WebView in this class. calcLayoutMetrics and getPinchScale
     * read its current scale as the device pixel ratio.
     */
    private WebView pagesWebView;
    public State state;
    public CurlView curlView;
    ScriptBridge scriptBridge;
    public FixedControlView fixedControlView;
    private ContentListener contentListener;
    private ContentProvider contentProvider;
    private ContentListener contentListenerForCache;
    private ContentProvider contentProviderForCache;
    public CacheListener cacheListener;
    public CountDownLatch latch;
    private LocalServer contentServer;
    private LocalServer cacheServer;
    private String cacheDirectory;
    /**
     * Left (odd) index of the shown spread, or the single-mode page index. -1 means the opening
     * slot before page 0. isFirstPage, isLastPage, fastScroll, syncCurlView and backupPosition all
     * read it.
     */
    public int currentPageIndex = -1;
    /**
     * Set as a pair by setCurrentPageIndex: 4 gives 3 and 4, 5 gives 5 and 6, and -1 gives -1 and
     * 0. loadPageAt uses the pair to pick spine items, and makeParallels uses it to tag
     * media-overlay parallels.
     */
    private int leftPageIndex;
    private int rightPageIndex;
    Timer bringTimer;
    Timer cacheTimer;
    private int startPageIndex;
    boolean restarting;
    private float initialScale = 0.5f;
    private float minimumScale = 0.5f;
    public int topMargin = 0;
    public int leftMargin = 0;
    boolean rotationLocked;
    int savedOrientation;
    ClickListener clickListener;
    /**
     * Pixel width of the page-stack image strips drawn just inside the outer page edges. The right
     * strip starts at rightLayerX minus this width, e.g. 1240 - 12 = 1228.
     */
    private int stackWidth = 12;
    StateListener stateListener;
    /**
     * Spine indexes that the CacheListener reports as not yet cached. buildCacheList rebuilds it
     * at each caching start, and its size is the total reported to the listener.
     */
    ArrayList cacheIndexList = new ArrayList();
    /**
     * Values substituted for the left.xhtml and right.xhtml tokens of the host page. Both are
     * reset to about:blank before each template build and at the start of loadPageAt.
     */
    private String leftPagePath = "about:blank";
    private String rightPagePath = "about:blank";
    boolean pageLoading;
    private int maxWidthForCache = 256;
    int renderTimeMs;
    int captureDelayMs;
    /**
     * Size in CSS pixels of one div (margins plus one or two pages), set by calcLayoutMetrics. In
     * curl mode div i starts at i times totalContentHeight, and the capture, crop and scroll code
     * all depend on that layout.
     */
    public float totalContentWidth;
    public float totalContentHeight;
    /**
     * Margins as fractions of the div size, handed to CurlView.setMargins. For example, leftMargin
     * 40 in a 1280-wide div gives 0.03125.
     */
    public float curlLeftMargin;
    public float curlRightMargin;
    public float curlTopMargin;
    public float curlBottomMargin;
    /**
     * Requested capture scale. setCurlQuality limits it to (0,1], and calcCaptureScale then keeps
     * it between 0.25 and 0.5. It is lowered in place, so after one slow capture later captures
     * stay small.
     */
    double curlQuality = 1.0;
    int captureIndex;
    int scrollY;
    boolean navigationEnabled = false;
    PageInformation pageInformation;
    PageTransition pageTransition;
    PageMovedListener pageMovedListener;
    BitmapCache bitmapCache = new BitmapCache();
    boolean licenseChecked;
    boolean licenseValid;
    public boolean isPalaoo = false;
    public int orientation = 0;
    // 8 for single page, 0 for double page
    public int spread = 0;
    public boolean useSoftwareLayer = false;
    public int windowColor = Color.DKGRAY;
    public int backColor = Color.WHITE;
    int preloadPageCount = 8;
    String licenseKey;
    private Class contentListenerClass;
    /**
     * Scale used for the last capture. cropPageBitmap multiplies its CSS-pixel rectangles by this
     * value, so it has to stay unchanged between a capture and the crops taken from it.
     */
    double captureScale = 0.25;
    /**
     * Div last passed to bringDivToFront. getDeltaY uses it to remove that div's vertical offset
     * from the WebView scroll position.
     */
    public int currentDivIndex = 0;
    public boolean initialized = false;

    /**
     * PNG data URIs for the stack and centre images, filled by applyStackImage and
     * applyCenterImage and pasted in for the STACKPNG and CENTERPNG tokens. They stay empty while
     * no image is set.
     */
    public String encodedStack = "";
    public String encodedCenter = "";
    /**
     * Handler given to both LocalServer instances. It is created with the view, so it is bound to
     * the looper of the thread that constructs this view.
     */
    final Handler uiHandler = new ServerHandler(this);
    private MediaOverlayListener mediaOverlayListener = null;
    MediaOverlayDocument leftMediaOverlay = null;
    MediaOverlayDocument rightMediaOverlay = null;
    boolean mediaOverlayActive = false;
    MediaOverlayPlayer mediaOverlayPlayer = null;
    boolean sequenceBasedMediaOverlay;
    public float navigationAreaWidthRatio = 0.3f;
    private boolean layoutDone = false;
    boolean immersiveMode = false;
    Handler delayHandler = new Handler();
    /**
     * One reusable runnable, posted by postPageChange on delayHandler after the target index has
     * been stored in pendingPageIndex.
     */
    Runnable pageChangeRunnable = new PageChangeRunnable(this);
    int pendingPageIndex;
    boolean autoCurlEnabled = true;
    boolean fixedDisplayEnabled = true;
    boolean pageReloadNeeded = false;
    boolean directRead = false;
    public String customScript = null;
    public String customStyle = null;
    int captureCount = 0;

    final Handler cacheHandler = new CacheHandler(this);
    Runnable cacheRunnable = new CacheRunnable(this);
    /**
     * Capture of the whole host page at captureScale. While it exists and is not recycled, both
     * capture methods return at once, so it has to be recycled or cleared before a fresh capture
     * can happen.
     */
    Bitmap capturedBitmap = null;
    public double swipeSpeedForPageTransition = 0.1f;

    String pagesCenterImagePath = null;
    String pagesStackImagePath = null;
    boolean autoScroll = true;

    public Handler bringHandler = new BringHandler(this);

    boolean bringTaskStopped;
    /**
     * Set by finishPageTransition and cleared by bringCurlViewToFront. While it is true,
     * startBringTask does nothing.
     */
    boolean bringPending = false;

    int layoutCount = 0;
    boolean layoutReady = true;
    boolean layoutChanged = true;
    Bitmap pagesStackImage = null;
    Bitmap pagesCenterImage = null;

    /**
     * Lets calcLayoutMetrics send margins to the CurlView only once. startInit and startRotation
     * clear it so that new margins are sent after the layout changes.
     */
    boolean curlMarginsSet = false;
    boolean viewportPending = false;

    /**
     * Returned by findSpineIndex when no spine item matches; isNextPage counts it as a match.
     */
    final int noPageIndex = -10;

    String leftPageContent;
    String rightPageContent;

    /**
     * Host page HTML, rebuilt by buildHtmlWithLayout inside loadBlankPage just before blank.html
     * is requested from the content server's port.
     */
    String pageHtml;

    boolean rotationInProgress = false;

    boolean initStarted = false;

    /**
     * Duration of the last webView.draw in captureWebView. A value of 1000 ms or more halves
     * curlQuality in the next calcCaptureScale.
     */
    long lastCaptureDurationMs = 0L;

    int dragStartX;
    boolean dragging;

    /**
     * Position saved by backupPosition in both numbering schemes, so reloadCurrentPages can
     * restore the matching spread or single page once the layout has changed.
     */
    int savedPageIndex;
    int savedRightIndex;
    int savedSinglePageIndex;

    /**
     * While the view is unmeasured, getWidth and getHeight are both 0, so isPortrait is false and
     * isSinglePaged depends on spread alone. spread is therefore assigned before initViews, whose
     * createCurlView picks the CurlView's one-page or two-page mode from it. initDefaults runs
     * first so the timing fields are set before anything else.
     */
    public EpubView(Context context, int spread) {
        super(context);
        initDefaults();
        this.spread = spread;
        initViews();
    }

    public EpubView(Context context, int spread,int orientation) {
        super(context);
        initDefaults();
        this.spread = spread;
        this.orientation = orientation;
        initViews();
    }


    /**
     * layerType matters only when it equals View.LAYER_TYPE_SOFTWARE; startInit then puts the main
     * WebView on a software layer.
     */
    public EpubView(Context context,int spread,int orientation,int layerType) {
        super(context);
        initDefaults();
        this.spread = spread;
        this.orientation = orientation;
        useSoftwareLayer = layerType == View.LAYER_TYPE_SOFTWARE;
        initViews();
    }


    public EpubView(Context context) {
        super(context);
        initDefaults();
        initViews();
    }

    /**
     * Runs once, triggered from onLayout. The servers start first because loadBookMetadata parses
     * the book through port0. In single mode the start index is converted, e.g. start 3 becomes
     * page index 5. From KitKat on, wide viewport and overview mode are switched off and the first
     * load is deferred 500 ms to InitPageRunnable; older versions load at once. Any exception is
     * logged and leaves the view without pages.
     */
    public void startInit() {
        try {
            startServers();
            if (useSoftwareLayer) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            loadBookMetadata();
            onBookLoaded();
            if (isSinglePaged()) {
                currentPageIndex = toSpinePageIndex(startPageIndex);
            } else {
                currentPageIndex = startPageIndex;
            }
            if (getOSVersion() >= Build.VERSION_CODES.KITKAT) {
                curlMarginsSet = false;
                viewportPending = false;
                webView.getSettings().setUseWideViewPort(false);
                webView.getSettings().setLoadWithOverviewMode(false);
                new Handler().postDelayed(new InitPageRunnable(this), 500);
            } else {
                restartPageLoad();
            }
        } catch (Exception e) {
            Log.e("EPub", "The book could not be opened", e);
        }
    }
    /**
     * Default timings, which callers can change through setTimeForRendering and
     * setDelayTimeForCapture.
     */
    private void initDefaults() {
        renderTimeMs = 1000;
        captureDelayMs = 2000;
    }
    /**
     * Empty hook, called after the book metadata is loaded and before the start page is chosen.
     */
    void onBookLoaded() {}

    /**
     * Starts the content server on port0 (with the callback) and the cache server on port1
     * (without one). Each server is built from whichever listener or provider has been set for it.
     */
    private void startServers(){
        ServerCallback serverCallback = new ServerCallback(this);
        try{
            int port0 = Setting.getPort0();
            int port1 = Setting.getPort1();
            // A listener class is instantiated, through its public no-argument constructor, only
            // when no listener instance has been set.
            if (contentListener==null && contentListenerClass!=null) contentListener = (ContentListener) contentListenerClass.getDeclaredConstructor().newInstance();

            if (contentListener!=null) {
                contentServer = new LocalServer(port0,uiHandler,baseDirectory,contentListener, serverCallback,true);
                contentServer.start();
            }

            if (contentProvider!=null) {
                contentServer = new LocalServer(port0, uiHandler,baseDirectory,contentProvider, serverCallback,true);
                contentServer.start();
            }

            // loadPageIntoCache swaps port0 for port1 in page URLs, so cacheWebView reads through
            // this server.
            if (contentListenerForCache!=null) {
                cacheServer = new LocalServer(port1, uiHandler,baseDirectory,contentListenerForCache,null);
                cacheServer.start();
            }

            if (contentProviderForCache!=null) {
                cacheServer = new LocalServer(port1, uiHandler, baseDirectory, contentProviderForCache, null);
                cacheServer.start();
            }

        }catch(Exception e){
            // A failure is logged only when debug logging is on. Servers started before the
            // failure keep running.
            logDebug(e.getMessage());
        }
    }

    /**
     * Replaces the main WebView and configures it: JavaScript on, the script bridge attached, no
     * HTTP cache, and pinch zoom without on-screen buttons. It is then added above the views
     * created before it.
     */
    private void createWebViews(){
        if (webView!=null){
            removeView(webView);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        webView = new FixedWebView(getContext());
        webView.setLayoutParams(params);
        params.addRule (RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule (RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.width = LayoutParams.FILL_PARENT;
        params.height =LayoutParams.FILL_PARENT;
        // Fixed ids tell the children apart: 101 for the main WebView, 108 for the cache WebView
        // and 109 for the pages WebView.
        webView.setId(101);

        FixedWebViewClient client = new FixedWebViewClient(this);
        client.setEpubView(this);

        FixedChromeClient chromeClient = new FixedChromeClient(this);
        webView.setWebViewClient(client);
        webView.setWebChromeClient(chromeClient);
        webView.getSettings().setJavaScriptEnabled(true);
        scriptBridge =  new ScriptBridge(this);
        // The bridge is exposed to page JavaScript under the name that ScriptBridge itself
        // reports.
        webView.addJavascriptInterface(scriptBridge, scriptBridge.getInterfaceName());

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // With LOAD_NO_CACHE every frame load goes back to the local server rather than reusing a
        // stored copy.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAppCacheEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        webView.setBackgroundColor(0xFF555555);
        webView.getSettings().setBuiltInZoomControls(true);

        // A long-click listener is installed, but long clicks are then turned off on the view.
        webView.setOnLongClickListener(new WebViewLongClickListener(this));
        webView.setLongClickable(false);

        // From API 17 on, media in the pages may start playing without a user gesture.
        if (getOSVersion() >Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        // Built-in zoom stays on for pinch gestures while the on-screen zoom buttons are hidden.
        disableZoomControls(webView);
        webView.pageController = this;

        bringChildToFront(webView);
        addView(webView);
    }

    /**
     * Builds the 100×200 capture WebView with its own FixedWebViewClient, so its page loads are
     * reported to this view just as the main WebView's are.
     */
    private void createCacheWebView(){
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        cacheWebView = new WebView(getContext());
        cacheWebView.setLayoutParams(params);
        params.addRule (RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule (RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.width = 100;
        params.height =200;


        FixedWebViewClient client = new FixedWebViewClient(this);
        client.setEpubView(this);
        cacheWebView.setWebViewClient(client);
        cacheWebView.setId(108);

        cacheWebView.getSettings().setJavaScriptEnabled(true);
        cacheWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        cacheWebView.getSettings().setUseWideViewPort(true);
        cacheWebView.getSettings().setLoadWithOverviewMode(true);
        cacheWebView.setScrollbarFadingEnabled(true);
        addView(cacheWebView);
    }

    private void stopContentServer(){
        if (contentServer!=null) {
            contentServer.stop();
            contentServer = null;
        }

        contentServer = null;
    }

    private void stopCacheServer(){
        if (cacheServer!=null) {
            cacheServer.stop();
            cacheServer = null;
        }
        cacheServer = null;
    }

    /**
     * Shuts down in this order: the caching timer (which reports to the CacheListener), both
     * servers, the WebView's scroll timer and content, then the bring timer. Called from
     * onDetachedFromWindow.
     */
    private void releaseResources(){
        if (cacheTimer!=null) stopCachingTask();
        stopCacheServer();
        stopContentServer();
        webView.stopScrollTimer();
        webView.loadUrl("about:blank");
        stopBringTask();
    }

    /**
     * Pages WebView scale, capped at 2.0; e.g. 2.75 becomes 2.0.
     */
    private double getPinchScale(){
        double pinchScale = pagesWebView.getScale();
        if (pinchScale >= 2.0){
            pinchScale = 2.0;
        }
        return pinchScale;
    }

    /**
     * Frees the whole-page capture and every per-div page bitmap, and nulls the references so the
     * capture methods and getPageBitmap produce new ones. When divList is empty, only the
     * whole-page capture is freed.
     */
    final void recycleBitmaps(){

        if (capturedBitmap!=null){
            if (capturedBitmap.isRecycled()==false) capturedBitmap.recycle();
            capturedBitmap=null;
        }
        if(divList !=null){
            if (divList.size()==0) return;
            for (int i=0;i< getDivCount();i++){
                DivInfo div = this.divList.get(i);

                if (div.leftBitmap !=null){
                    if (!div.leftBitmap.isRecycled()) div.leftBitmap.recycle();
                    div.leftBitmap = null;
                }
                if (div.rightBitmap !=null){
                    if (!div.rightBitmap.isRecycled()) div.rightBitmap.recycle();
                    div.rightBitmap = null;
                }
            }
        }
    }

    /**
     * Notifies the StateListener, if one is set, on a later pass of the current thread's looper
     * rather than inside the caller.
     */
    private void postPageStarted(){
        if (stateListener!=null) {
            new Handler().post(new PageStartedRunnable(this));
        }
    }

    final void postPageEnded(){
        if (stateListener!=null) {
            new Handler().post(new PageEndedRunnable(this));
        }
    }

    /**
     * Restarts caching from zero. Any running timer is cancelled, uncached spine indexes are
     * collected, and nothing more happens if none remain. Otherwise the listener is told the
     * total, and a CacheTask runs every 100 ms after a 200 ms delay.
     */
    private void startCachingTask(){
        if (cacheTimer!=null){
            cacheTimer.cancel();
        }

        cacheTimer = null;
        captureCount = 0;

        buildCacheList();

        if (cacheIndexList.size()==0) return;

        if (cacheListener!=null) {
            cacheListener.onCachingStarted(cacheIndexList.size());
        }

        cacheTimer = new Timer();
        CacheTask timerTask = new CacheTask(this);
        cacheTimer.schedule(timerTask, 200, 100);
    }

    /**
     * Cancels the timer and passes the listener the list size minus (captureCount + 1); e.g. 10
     * indexes with 4 captures gives 5.
     */
    final void stopCachingTask(){
        if (cacheTimer!=null){
            cacheTimer.cancel();
        }

        cacheTimer=null;
        if (cacheListener!=null) {
            cacheListener.onCachingFinished(cacheIndexList.size()-(captureCount+1));
        }
    }

    /**
     * Asks isCached about every spine index. Without a CacheListener every index counts as cached,
     * so the list stays empty and startCachingTask returns early.
     */
    private void buildCacheList(){
        cacheIndexList.clear();
        cacheIndexList = new ArrayList();
        for (int i = 0; i < book.spine.size(); i++) {
            if (isCached(i) == false) {
                cacheIndexList.add(i);
            }
        }
    }


    /**
     * Forward preload span for loadPageAt, in page-index steps. With the 7 divs from getDivCount
     * it returns 6, i.e. three spreads ahead; together with three spreads behind and the current
     * one, that fills all 7 divs. With more than 7 divs it is (divCount - 4) * 2, e.g. 12 for 10
     * divs.
     */
    private int calcCacheRangeAfter(){
        int divCount = getDivCount();
        if (divCount > 7){
            int range = divCount - 4;
            return range*2;
        }else{
            return 6;
        }
    }

    /**
     * Backward preload span: six indexes, i.e. three spreads behind the current one.
     */
    private int calcCacheRangeBefore(){
        return 6;
    }

    /**
     * Counts the entries of the CPU sysfs directory that CpuFileFilter accepts. If listing fails,
     * including a null array, it returns 1.
     */
    private int countCpuCores() {
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFileFilter(this));
            return files.length;
        } catch(Exception e) {
            // Default to return 1 core
            return 1;
        }
    }

    final void inspectDivs(){
        for (int i=0;i< getDivCount();i++){
            int index = divList.get(i).index;
        }
    }

    /**
     * Capture path used before KitKat. It records the WebView content as a Picture and draws it
     * into one bitmap covering all divs stacked vertically, at captureScale. The canvas scale maps
     * the picture width onto totalContentWidth * captureScale; e.g. width 1280 at scale 0.5 with a
     * 1280-wide picture gives a ratio of 0.5. Returns early while a live capture exists.
     */
    private void captureWebPicture(){
        if (capturedBitmap!=null && (!capturedBitmap.isRecycled())) {
            return;
        }
        try {
            captureScale = calcCaptureScale();
            Picture picture = this.webView.capturePicture();
            int w_original = picture.getWidth();
            Bitmap bitmap = Bitmap.createBitmap((int)(totalContentWidth*captureScale), (int)(totalContentHeight * getDivCount() * captureScale),Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            float s_ratio = (float)(totalContentWidth * captureScale / (float)w_original);
            c.scale(s_ratio,s_ratio);
            picture.draw(c);
            capturedBitmap=bitmap;
            assignCapturedBitmaps();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Capture path from KitKat on: draws the WebView into a bitmap sized for all divs, scaled by
     * target width over scroll width. For example, content 1280×800 with 7 divs at scale 0.5 gives
     * a 640×2800 bitmap, and a scroll width of 1600 gives a ratio of 0.4. The draw time is stored
     * to steer the next calcCaptureScale, then assignCapturedBitmaps cuts out the pages.
     */
    private void captureWebView(){
        if (capturedBitmap!=null && (!capturedBitmap.isRecycled())) {
            return;
        }
        try {
            captureScale = calcCaptureScale();

            int w = this.webView.getScrollWidth();

            Bitmap bitmap = Bitmap.createBitmap((int)(totalContentWidth*captureScale), (int)(totalContentHeight * getDivCount() * captureScale),Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            float s_ratio = (float)(totalContentWidth * captureScale / (float)w);
            c.scale(s_ratio,s_ratio);

            // Only the draw itself is timed, not the bitmap allocation.
            long t1 = System.currentTimeMillis();
            webView.draw(c);

            long t2 = System.currentTimeMillis();

            lastCaptureDurationMs = t2-t1;

            capturedBitmap=bitmap;

            assignCapturedBitmaps();


        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Example: quality 1.0 is first cut to 0.5. If the last draw took 1200 ms it halves to 0.25. A
     * further halving to 0.125 is raised back to the 0.25 floor, and that value persists in
     * curlQuality.
     */
    private double calcCaptureScale(){
        if (curlQuality > 0.5){
            curlQuality = 0.5;
        }
        // halve the quality when drawing took too long
        if (lastCaptureDurationMs >=1000){
            curlQuality = curlQuality * 0.5;
        }
        if (curlQuality < 0.25) curlQuality = 0.25;

        return curlQuality;

    }

    /**
     * Cuts page bitmaps only for divs whose left index is within two of the current left page,
     * i.e. the current spread and its direct neighbours; e.g. at left page 5, the divs holding 3,
     * 5 and 7. Free divs (-100) are skipped. In double mode each crop is split into left and right
     * halves; in single mode the whole crop becomes the left bitmap.
     */
    private void assignCapturedBitmaps(){
        if (divList==null) return;
        if (divList.size()==0) return;

        for (int i=0;i< getDivCount();i++){
            DivInfo div = this.divList.get(i);
            if (div.leftPageIndex<-1) continue;
            if (div.leftPageIndex <(leftPageIndex-2)) continue;
            if (div.leftPageIndex > (leftPageIndex+2)) continue;

            Bitmap croppedBitmap = cropPageBitmap(capturedBitmap, i);

            if (isDoublePaged()){
                Bitmap oddBitmap = leftHalfBitmap(croppedBitmap);
                Bitmap evenBitmap = rightHalfBitmap(croppedBitmap);
                div.leftBitmap =oddBitmap;
                div.rightBitmap = evenBitmap;
            }else{
                div.leftBitmap = croppedBitmap;
            }
        }
    }

    /**
     * Picks the capture path by API level: a recorded Picture before KitKat, a direct draw from
     * KitKat on.
     */
    final void captureCurrentPage() {
        if (getOSVersion() < Build.VERSION_CODES.KITKAT) {
            captureWebPicture();
        }
        else {
            captureWebView();
        }
    }

    /**
     * Rewrites the host page's vp meta tag with the current initialScale and minimumScale, so new
     * zoom limits apply without a reload. The maximum stays at 2.0.
     */
    final void applyViewportScale(){
        String js = "document.getElementById('vp').setAttribute('content','initial-scale=INITIALSCALE; maximum-scale=2.0; minimum-scale=MINIMUMSCALE; target-densitydpi=device-dpi; user-scalable=yes');";
        js = js.replace("INITIALSCALE", Double.toString(initialScale));
        js = js.replace("MINIMUMSCALE", Double.toString(minimumScale));

        evaluateScript(js);
    }

    /**
     * pageHtml is rebuilt with fresh layout values before the request for blank.html on port0 goes
     * out.
     */
    private void loadBlankPage(){
        pageHtml = buildHtmlWithLayout();
        String url = String.format("http://localhost:%d/blank.html",Setting.getPort0());
        webView.loadUrl(url);
    }

    /**
     * Produces the host-page template full of placeholder tokens (INITIALSCALE, TOPMARGIN, DIVPOSi
     * and others) that buildHtmlWithLayout replaces. The embedded script tracks the current div,
     * loads spine pages into per-div iframes, injects fixedScript.js into each frame on load, and
     * starts or stops frame scripts as divs change. What gets emitted depends on isSinglePaged,
     * pageTransition and whether stack or centre images are set, so the template has to be rebuilt
     * after any of these change.
     */
    private String buildPageHtml(){
        String html = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
        html += "<!DOCTYPE HTML>\n";
        html += "<html xmlns=\"http://www.w3.org/1999/xhtml\" style='padding:0;margin:0;'>\n";
        html += "<head>\n";
        html += "\t<meta name = 'viewport' id='vp' content = \"width=device-width; initial-scale=INITIALSCALE; maximum-scale=2.0; minimum-scale=MINIMUMSCALE; target-densitydpi=device-dpi; user-scalable=yes\"/>\n";
        html += "\t<script language='javascript'>";
        html += "\t\tvar oldColor,oldElement;";
        html += " \t\tvar maxDivs = " + getDivCount() + ";\n";
        html += "\t\tvar currentDivIndex = 0;\n";
        html += "\t\t";
        html += "\t\t";
        // Highlights an element by id in the current div's left or right frame and remembers its
        // previous background. Only one element is remembered at a time, which restoreElementColor
        // then puts back.
        html += "\t\tfunction changeElementColor(hash,color,isLeft) {";
        html += "\t\t\t\tvar element,iframe,innerDoc;";
        html += "\t\t\t\tif (isLeft) {";
        html += "\t\t\t\t\tiframe = document.getElementById('leftFrame'+currentDivIndex);";
        html += "\t\t\t\t}else {";
        html += "\t\t\t\t\tiframe = document.getElementById('rightFrame'+currentDivIndex);";
        html += "\t\t\t\t}";
        html += "\t\t\t\tinnerDoc = (iframe.contentDocument) ? iframe.contentDocument : iframe.contentWindow.document;";
        html += "\t\t\t\telement=innerDoc.getElementById(hash);";
        html += "\t\t\t\toldColor=element.style.backgroundColor;";
        html += "\t\t\t\toldElement=element;";
        html += "\t\t\t\telement.style.backgroundColor = color;";
        html += "\t\t}";
        // start ignores any div other than the current one, so only the visible spread's frame
        // scripts are started. Errors, such as a frame without startPage, are swallowed.
        html += "\t\tfunction start(divIndex,isLeft) {";
        html += "\t\t\tif (divIndex!=currentDivIndex) return;";
        html += "\t\t\ttry {";
        html += "\t\t\t\tvar element,iframe,iWindow;";
        html += "\t\t\t\tif (isLeft) {";
        html += "\t\t\t\t\tiframe = document.getElementById('leftFrame'+divIndex);";
        html += "\t\t\t\t}else {";
        html += "\t\t\t\t\tiframe = document.getElementById('rightFrame'+divIndex);";
        html += "\t\t\t\t}";
        html += "\t\t\t\tif (iframe!=null) iWindow = iframe.contentWindow;";
        html += "\t\t\t\tif (iWindow!=null) iWindow.startPage();";
        html += "\t\t\t}catch(err){}";
        html += "\t\t}";
        html += "\t\t";
        html += "\t\t";
        html += "\t\tfunction stop(divIndex,isLeft) {";
        html += "\t\t\ttry {";
        html += "\t\t\t\tvar element,iframe,iWindow;";
        html += "\t\t\t\tif (isLeft) {";
        html += "\t\t\t\t\tiframe = document.getElementById('leftFrame'+divIndex);";
        html += "\t\t\t\t}else {";
        html += "\t\t\t\t\tiframe = document.getElementById('rightFrame'+divIndex);";
        html += "\t\t\t\t}";
        html += "\t\t\t\tif (iframe!=null) iWindow = iframe.contentWindow;";
        html += "\t\t\t\tif (iWindow!=null) iWindow.stopPage();\n";
        html += "\t\t\t}catch(err){}";
        html += "\t\t}";
        html += "\t\t";
        html += "\t\t";
        // Runs source through the frame window's eval in the current div. The Java side must first
        // escape the source into a single-quoted JS string.
        html += "\t\tfunction execute(src,isLeft) {";
        html += "\t\t\ttry {";
        html += "\t\t\t\tvar element,iframe,iWindow;";
        html += "\t\t\t\tif (isLeft) {";
        html += "\t\t\t\t\tiframe = document.getElementById('leftFrame'+currentDivIndex);";
        html += "\t\t\t\t}else {";
        html += "\t\t\t\t\tiframe = document.getElementById('rightFrame'+currentDivIndex);";
        html += "\t\t\t\t}";
        html += "\t\t\t\tif (iframe!=null) iWindow = iframe.contentWindow;";
        html += "\t\t\t\tif (iWindow!=null) iWindow.eval(src);";
        html += "\t\t\t}catch(err){}";
        html += "\t\t}";
        html += "\t\t";
        html += "\t\t";
        html += "\t\tfunction restoreElementColor() {";
        html += "\t\t\t\toldElement.style.backgroundColor=oldColor;";
        html += "\t\t}";
        html += "\t\tfunction loadContentToLeftFrame(divIndex,leftSrc) {";
        // Replaces the page slot's content with a fresh iframe of the fixed page size; its onload
        // hook injects fixedScript.js into that frame.
        html += "\t\t\tdocument.getElementById('LeftPage'+divIndex).innerHTML = '<iframe onload=\"loadScriptForLeftFrame('+divIndex+');\" id=\"leftFrame'+divIndex+'\" src=\"'    +leftSrc+    '\" frameborder=\"no\" width=\"ABSOLUTELEFTWIDTH\" height=\"ABSOLUTEHEIGHT\" align=\"left\" scrolling=\"no\"></iframe>';";
        html += "\t\t}";
        html += "\t\tfunction loadContentToRightFrame(divIndex,rightSrc) {";
        html += "\t\t\tdocument.getElementById('RightPage'+divIndex).innerHTML = '<iframe onload=\"loadScriptForRightFrame('+divIndex+');\" id=\"rightFrame'+divIndex+'\" src=\"'    +rightSrc+    '\" frameborder=\"no\" width=\"ABSOLUTERIGHTWIDTH\" height=\"ABSOLUTEHEIGHT\" align=\"left\" scrolling=\"no\"></iframe>';";
        html += "\t\t}";
        // These variants defer the frame swap with setTimeout 0, so the calling script returns
        // first.
        html += "\t\tfunction loadContentToLeft(divIndex,src) {";
        html += "\t\t\tsetTimeout(function() {";
        html += "\t\t\t\tloadContentToLeftFrame(divIndex,src);";
        html += "\t\t\t},0);";
        html += "\t\t}";
        html += "\t\tfunction loadContentToRight(divIndex,src) {";
        html += "\t\t\tsetTimeout(function() {";
        html += "\t\t\t\tloadContentToRightFrame(divIndex,src);";
        html += "\t\t\t},0);";
        html += "\t\t}";
        html += "\t\tfunction loadScriptForLeftFrame(divIndex) {";
        html += "\t\t\tloadScriptForFrame(divIndex,true);";
        html += "\t\t}";
        html += "\t\tfunction loadScriptForRightFrame(divIndex) {";
        html += "\t\t\tloadScriptForFrame(divIndex,false);";
        html += "\t\t}";
        html += "\t\tfunction testEngine() {";
        html += "\t\t\treturn document.getElementById('body').scrollWidth;";
        html += "\t\t}";
        html += "\t\tfunction loadScriptForFrame(divIndex,isLeft) {";
        html += "\t\t\tvar frameName;";
        html += "\t\t\tif (isLeft) frameName = 'leftFrame'+divIndex;";
        html += "\t\t\telse \t\tframeName = 'rightFrame'+divIndex;";
        html += "\t\t\tvar rawframe = document.getElementById(frameName);";
        // The frame document is taken from contentDocument, falling back to
        // contentWindow.document; fixedScript.js is then appended to its head, resolved relative
        // to that document.
        html += "\t\t\tvar doc = rawframe.contentDocument;";
        html += "\t\t\tif (!doc && rawframe.contentWindow) {";
        html += "\t\t\t\tdoc = rawframe.contentWindow.document;";
        html += "\t\t\t}";
        html += "\t\t\tvar script = document.createElement('script');";
        html += "\t\t\tscript.type = \"text/javascript\";";
        html += "\t\t\tscript.src = \"fixedScript.js\";";
        html += "\t\t\tdoc.head.appendChild(script);";
        html += "\t\t\t";
        html += "\t\t}";
        html += "\t\tfunction fitHeight(height) {";
        html += "\t\t\talert('window.innerHeight:'+window.innerHeight);";
        html += "\t\t\twindow.resizeTo(window.innerWidth,hegith);";
        html += "\t\t}";
        // Makes divIndex current. Every other div has its frame scripts stopped and, outside curl
        // mode, is moved to z-index -10000 and hidden. The chosen div is started, made visible
        // and, outside curl mode, put on top. In curl mode the divs stay stacked vertically and
        // the Java side scrolls to the chosen one instead. Right-frame calls are emitted only in
        // double mode.
        html += "\t\tfunction bringDivToFront(divIndex) {\t\t\t\t\t\t\t\t\t\t\t\n";
        html += "\t\t\t\tcurrentDivIndex = divIndex;\t\t\t\t\t\t\t\t\t\t\t\t\n";
        html += "\t\t\t\tfor (var i=0; i<maxDivs; i++) {\t\t\t\t\t\t\t\t\t\t\t\n";
        html += "\t\t\t\t\tvar targetDiv = 'div'+i;\t\t\t\t\t\t\t\t\t\t\t\n";
        html += "\t\t\t\t\tif (divIndex!=i) {\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
        html += "\t\t\t\t\t\t\tstop(i,true);\t\t\t\t\t\t\t\t\t\t\t\t\n";
        if (!isSinglePaged()) {
            html += "stop(i,false);\t\t\t\t\t\t\t\t\t\t\t\t\n";
        }
        if (pageTransition != PageTransition.Curl) {
            html += "\t\t\t\t\t\t\tdocument.getElementById(targetDiv).style.zIndex = -10000; \t\n";
            html += "\t\t\t\t\t\t\tdocument.getElementById(targetDiv).style.visibility='hidden';\n";
        }
        html += "\t\t\t\t\t}else {\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
        html += "\t\t\t\t\t\t\tstart(i,true); \t\t\t\t\t\t\t\t\t\t\t\t\n";
        if (!isSinglePaged()) {
            html += "start(i,false);\t\t\t\t\t\t\t\t\t\t\t\t\n";
        }
        if (pageTransition != PageTransition.Curl) {
            html += "\t\t\t\t\t\t\tdocument.getElementById(targetDiv).style.zIndex = 10000;\t\n";
        }
        html += "\t\t\t\t\t\t\tdocument.getElementById(targetDiv).style.visibility='visible';\n";
        html += "\t\t\t\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
        html += "\t\t\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
        html += "\t\t\t\treturn 'Finished';\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
        html += "\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
        html += "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
        html += "\t</script>";
        html += "</head>\n";
        html += "<body>\n";
        // one absolutely positioned div per cached page pair
        for (int i = 0; i < getDivCount(); i++) {
            // Each div's top comes from its DIVPOSi token. Around the page slots sit
            // window-coloured top, left, right and bottom margin layers.
            html += "\t<div id='div" + i + "' style='background:WINDOWCOLOR;position:absolute;top:" + "DIVPOS" + i + "px;left:0px;width:TOTALWIDTHpx;'>\n";
            html += "\t\t<div id='TopLayer" + i + "' style='position:absolute;top:0px;left:0px;width:TOTALWIDTHpx;height:TOPMARGINpx;overflow:auto;background:WINDOWCOLOR'>\n";
            html += "\t\t</div>\n";
            html += "\t\t<div id='LeftLayer" + i + "' style='position:absolute;top:TOPMARGINpx;left:0px;width:LEFTMARGINpx;height:ABSOLUTEHEIGHTpx;overflow:auto;background:WINDOWCOLOR'>\n";
            html += "\t\t</div>\n";
            html += "\t\t<div id='LeftPage" + i + "' style='position:absolute;top:TOPMARGINpx;left:LEFTMARGINpx;width:ABSOLUTELEFTWIDTHpx;height:ABSOLUTEHEIGHTpx;overflow:hidden;background:BACKCOLOR'>\n";
            html += "\t\t</div>\n";
            if (!isSinglePaged()) {
                html += "\t\t<div id='RightPage" + i + "' style='position:absolute;top:TOPMARGINpx;left:RIGHTPAGEXpx;width:ABSOLUTERIGHTWIDTHpx;height:ABSOLUTEHEIGHTpx;overflow:hidden;background:BACKCOLOR'>\n";
                html += "\t\t</div>\n";
            }
            html += "\t\t<div id='RightLayer" + i + "' style='position:absolute;top:TOPMARGINpx;left:RIGHTLAYERXpx;width:RIGHTMARGINpx;height:ABSOLUTEHEIGHTpx;overflow:auto;background:WINDOWCOLOR'>\n";
            html += "\t\t</div>\n";
            html += "\t\t<div id='BottomLayer" + i + "' style='position:absolute;top:BOTTOMYpx;left:0px;width:TOTALWIDTHpx;height:BOTTOMMARGINpx;overflow:auto;background:WINDOWCOLOR'>\n";
            html += "\t\t</div>\n";
            // The stack strips on both outer page edges and the centre image over the gutter are
            // emitted only in double mode, and only if the bitmap exists when the template is
            // built.
            if (pagesStackImage != null && !isSinglePaged()) {
                html += "\t<div id='LeftStackLayer" + i + "' style='position:absolute;top:TOPMARGINpx;left:LEFTMARGINpx;width:STACKWIDTHpx;height:ABSOLUTEHEIGHTpx;overflow:hidden;background:BACKCOLOR'>\n";
                html += "\t\t<img src='STACKPNG'  height='ABSOLUTEHEIGHTpx' width='STACKWIDTHpx' />\n";
                html += "\t</div>\n";
                html += "\t<div id='RightStackLayer" + i + "' style='position:absolute;top:TOPMARGINpx;left:RIGHTSTACKXpx;width:STACKWIDTHpx;height:ABSOLUTEHEIGHTpx;overflow:hidden;background:BACKCOLOR'>\n";
                html += "\t\t<img src='STACKPNG'  height='ABSOLUTEHEIGHTpx' width='STACKWIDTHpx' />\n";
                html += "\t</div>\n";
            }
            if (pagesCenterImage != null && !isSinglePaged()) {
                html += "\t<div id='PagesCenterLayer" + i + "' style='position:absolute;top:TOPMARGINpx;left:PAGESCENTERXpx;width:60px;height:ABSOLUTEHEIGHTpx;overflow:hidden'>\n";
                html += "\t<img src=\"CENTERPNG\"  height='ABSOLUTEHEIGHTpx' width='60px' />\n";
                html += "\t</div>\n";
            }
            html += "\t</div>";
        }
        html += "</body>\n";
        html += "</html>\n";
        return html;
    }

    /**
     * Fills the template with the current geometry. Example in double mode: leftMargin 40,
     * topMargin 0 and 600×800 pages give TOTALWIDTH 1280, RIGHTPAGEX 640, RIGHTLAYERX 1240,
     * RIGHTSTACKX 1228, PAGESCENTERX 610 (a 60-px strip centred on 640) and BOTTOMY 800. The right
     * and bottom margins mirror the left and top ones.
     */
    private String buildHtmlWithLayout(){
        leftPagePath = "about:blank";
        rightPagePath = "about:blank";
        String source = buildPageHtml();
        int totalWidth = 0;
        int rightPageX = 0;
        int rightLayerX = 0;
        int bottomY = 0;
        int bottomMargin = 0;
        int rightStackX = 0;

        // Layout metrics are recomputed unless viewportPending is set; afterwards the flag is left
        // false.
        if (viewportPending==false){
            calcLayoutMetrics();
            viewportPending = false;
        }

        if (!isSinglePaged()) {
            totalWidth= leftMargin+book.fixedWidth+book.fixedWidth+leftMargin;
            rightPageX=leftMargin+book.fixedWidth;
            rightLayerX = leftMargin+book.fixedWidth+book.fixedWidth;
        }else{
            totalWidth = leftMargin+book.fixedWidth+leftMargin;
            rightLayerX = leftMargin+book.fixedWidth;
            rightPageX = 0;
        }

        bottomY=topMargin +book.fixedHeight;
        bottomMargin = topMargin;
        rightStackX = rightLayerX - stackWidth;

        // Tokens are replaced by plain text search, so no token may appear inside another token or
        // inside an inserted value.
        source = source.replace("INITIALSCALE", Double.toString(initialScale));
        source = source.replace("MINIMUMSCALE", Double.toString(minimumScale));
        source = source.replace("ABSOLUTELEFTWIDTH",Integer.toString(book.fixedWidth));
        source = source.replace("ABSOLUTERIGHTWIDTH",isSinglePaged()?"0":Integer.toString(book.fixedWidth));
        source = source.replace("ABSOLUTEHEIGHT",Integer.toString(book.fixedHeight));
        source = source.replace("TOPMARGIN",Integer.toString(topMargin));
        source = source.replace("TOTALWIDTH",Integer.toString(totalWidth));
        source = source.replace("LEFTMARGIN",Integer.toString(leftMargin));
        source = source.replace("RIGHTPAGEX",Integer.toString(rightPageX));
        source = source.replace("RIGHTLAYERX",Integer.toString(rightLayerX));
        source = source.replace("RIGHTMARGIN",Integer.toString(leftMargin));
        source = source.replace("BOTTOMY",Integer.toString(bottomY));
        source = source.replace("BOTTOMMARGIN",Integer.toString(bottomMargin));
        source = source.replace("RIGHTSTACKX",Integer.toString(rightStackX));
        source = source.replace("PAGESCENTERX",Integer.toString(rightPageX-30));
        source = source.replace("STACKWIDTH",Integer.toString(stackWidth));
        source = source.replace("left.xhtml",leftPagePath);
        source = source.replace("right.xhtml",rightPagePath);
        source = source.replace("CENTERPNG",encodedCenter);
        source = source.replace("STACKPNG", encodedStack);

        // Colours drop the alpha byte and become six-digit CSS hex; e.g. Color.DKGRAY gives
        // #444444.
        source = source.replace("WINDOWCOLOR",String.format("#%06X", (0xFFFFFF & windowColor)));
        source = source.replace("BACKCOLOR", String.format("#%06X", (0xFFFFFF & backColor)));
        // DIVPOS0 to DIVPOS6 are replaced one at a time; with single-digit suffixes, none is a
        // prefix of another. Curl mode stacks div i at i * totalContentHeight, e.g. 2400 for div 3
        // at height 800. Other modes put every div at 0 and rely on z-index.
        for (int i=0;i< getDivCount();i++){
            String DIVPOS ="DIVPOS"+i;
            String divPosition = null;
            if (pageTransition==PageTransition.Curl){
                divPosition = Integer.toString((int)(totalContentHeight*i));
            }else{
                divPosition = "0";
            }
            source = source.replace(DIVPOS, divPosition);
        }

        return source;
    }


    /**
     * Fits the page or spread to the screen by adding margins until the content has the screen's
     * aspect ratio. Screen pixels are first divided by the pages WebView scale. Landscape double
     * example: a 1280×800 screen with 600×800 pages compares ratio 1.6 with 1.5, giving topMargin
     * 0, leftMargin (800*1.6 - 1200)/2 = 40 and initialScale 1280/1280 = 1.0. Portrait single
     * example: an 800×1280 screen has ratio 0.625, below 0.75, giving topMargin (960 - 800)/2 = 80
     * and initialScale 800/600 ≈ 1.33.
     */
    private void calcLayoutMetrics(){

        int rawWidth = getRealWidth();
        int rawHeight= getRealHeight();

        getPinchScale();
        double dpr = pagesWebView.getScale();

        int screen_w = (int)((float)rawWidth / dpr);

        int screen_h = (int)((float)rawHeight / dpr);

        int srcWidth = book.fixedWidth;
        int srcHeight = book.fixedHeight;

        double screen_ratio = (float) screen_w/(float)screen_h;
        double physic_ratio = srcWidth*2/(float)srcHeight;
        double xml_ratio =  (float) srcWidth/(float)srcHeight;
        int totalPageWidth = 0;

        if (!isSinglePaged()) {
            totalPageWidth = book.fixedWidth * 2;
        } else {
            totalPageWidth = book.fixedWidth;
        }


        // In single mode the comparison uses one page's ratio instead of the spread's.
        if (isSinglePaged()){
            physic_ratio = xml_ratio;
        }

        if (!isPortrait()) {

            if(screen_ratio >= physic_ratio) {
                topMargin = 0;
                leftMargin =  (int)(((float)srcHeight*screen_ratio-(float)totalPageWidth)/2.0);
                initialScale = (float) screen_w/(float)(totalPageWidth+2*leftMargin);
            }
            else {
                leftMargin = 0;
                topMargin = ((int)(totalPageWidth/screen_ratio)-srcHeight)/2;
                initialScale = (float) screen_h/(float)(srcHeight+2*topMargin);
            }

            // Before KitKat, landscape may zoom out to 0.1, and a later step then sets
            // initialScale to that same minimum.
            if (getOSVersion() < Build.VERSION_CODES.KITKAT) {
                minimumScale = 0.1F;
            }

        }

        if (isPortrait()){
            if(screen_ratio >= xml_ratio) {
                topMargin = 0;
                leftMargin = (int) ((screen_ratio * (float)srcHeight - (float)totalPageWidth) / 2.0);
                initialScale = (float) screen_h / (float)srcHeight;
            }
            else {
                leftMargin = 0;
                topMargin = ((int)(totalPageWidth/screen_ratio)-srcHeight)/2;
                initialScale = (float) screen_w/(float)srcWidth;

            }

            // Single-page portrait cannot zoom out past the fit scale.
            if (isSinglePaged()){
                minimumScale = initialScale;
            }else{
                if (getOSVersion() < Build.VERSION_CODES.KITKAT) {
                    minimumScale = 0.1F;
                }
            }
        }


        float totalWidth = leftMargin +totalPageWidth+ leftMargin;
        float totalHeight = topMargin +srcHeight+ topMargin;

        curlLeftMargin = leftMargin / totalWidth;
        curlRightMargin = curlLeftMargin;
        curlTopMargin = topMargin / totalHeight;
        curlBottomMargin = curlTopMargin;

        if (curlMarginsSet==false) {
            curlView.setMargins(curlLeftMargin, curlTopMargin, curlRightMargin, curlBottomMargin);
            curlMarginsSet = true;
        }

        if (isPortrait()==false){
            if (getOSVersion()<Build.VERSION_CODES.KITKAT){
                initialScale = minimumScale;
            }

        }

        // From KitKat on, the fit scale is also the minimum scale, whichever branch ran.
        if (getOSVersion()>=Build.VERSION_CODES.KITKAT){
            minimumScale = initialScale;
        }
        // One div's size including margins, used by the template and by the captures; 1280×800 in
        // the landscape example.
        totalContentWidth = leftMargin +totalPageWidth+ leftMargin;
        totalContentHeight = topMargin +srcHeight+ topMargin;

        logDebug("dpr "+dpr+" screenWidth "+screen_w+" screenHeight "+screen_h);
    }

    /**
     * Full reload: forgets every div assignment and bitmap, and marks that the next loadPageAt
     * must recapture for curl. It then scrolls to the page centre and rebuilds and reloads the
     * host page, with FirstPageRunnable following 400 ms later.
     */
    final void restartPageLoad(){
        divList.clear();
        recycleBitmaps();
        pageReloadNeeded = true ;
        restarting = true;
        webView.scrollToPageCenter();
        loadBlankPage();
        Handler handler = new Handler();
        handler.postDelayed(new FirstPageRunnable(this), 400);
    }

    /**
     * Returns a horizontally mirrored copy, made by drawing through an x-scale of -1; the source
     * bitmap is not modified.
     */
    private Bitmap flipBitmap(Bitmap bitmap){
        Matrix matrix = new Matrix();
        matrix.setScale(-1.0F, 1.0F);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    /**
     * Cuts one div's page area out of the tall capture. Example: div 2 with totalContentHeight 800
     * starts at 1600; with margins 40/0 and a 1280-wide div, the rectangle is x 40, y 1600,
     * 1200×800. At captureScale 0.5 that becomes 20, 800, 600×400.
     */
    private Bitmap cropPageBitmap(Bitmap bitmap, int divIndex){
        int divTop = (int)(divIndex * totalContentHeight);
        int x = leftMargin;
        int y = topMargin + divTop;
        int width = (int)(totalContentWidth - leftMargin * 2);
        int height = (int)(totalContentHeight - topMargin * 2);
        return cropBitmap(bitmap, (int)(x * captureScale), (int)(y * captureScale), (int)(width * captureScale), (int)(height * captureScale));
    }

    /**
     * Renders the Picture at its own recorded size into a new ARGB bitmap.
     */
    private Bitmap pictureToBitmap(Picture picture){
        PictureDrawable drawable = new PictureDrawable(picture);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawPicture(drawable.getPicture());
        return bitmap;
    }

    /**
     * MD5 of src's default-charset bytes as 32 lowercase hex digits. Adding 0x100 before
     * formatting and dropping the first character zero-pads each byte: 0x0a gives "10a", then
     * "0a". Returns null if MD5 is unavailable.
     */
    private String md5Hex (String src) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance ("MD5");
            md5.update (src.getBytes());
            byte[] bytes = md5.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                sb.append (Integer.toString ( (bytes[i] & 0xff) + 0x100, 16).substring (1) );
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * From Honeycomb on, a setting hides the zoom buttons. On older versions, reflection swaps the
     * WebView's private zoom controller for one whose controls are hidden. Reflection failures are
     * only printed.
     */
    private void disableZoomControls(WebView webview){
        if (getOSVersion() >= Build.VERSION_CODES.HONEYCOMB){
            webview.getSettings().setDisplayZoomControls(false);
            return;
        }
        try {
            java.lang.reflect.Field field = WebView.class.getDeclaredField("mZoomButtonsController");
            field.setAccessible(true);
            ZoomButtonsController zoomButtonsController = new ZoomButtonsController(webview);
            zoomButtonsController.getZoomControls().setVisibility(View.GONE);
            try {
                field.set(webview, zoomButtonsController);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
        catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like restartPageLoad, but it restores the position saved by backupPosition in the numbering
     * of the new layout, with a single-page index below -1 raised to -1. ReloadPageRunnable
     * continues after 400 ms.
     */
    final void reloadCurrentPages(){
        divList.clear();
        recycleBitmaps();
        pageReloadNeeded = true ;
        restarting = true;
        webView.scrollToPageCenter();
        loadBlankPage();
        if (isSinglePaged()) {
            currentPageIndex = savedSinglePageIndex;
            if (currentPageIndex < -1) {
                currentPageIndex = -1;
            }
        }else{
            currentPageIndex = savedPageIndex;
        }
        Handler handler = new Handler();
        handler.postDelayed(new ReloadPageRunnable(this), 400);
    }

    /**
     * Decodes each image from its path only when no bitmap was set directly, then encodes
     * whichever bitmaps exist as data URIs. A path that fails to decode leaves the bitmap null and
     * its data URI empty.
     */
    private void loadCenterAndStackImages(){
        if (pagesCenterImage==null && pagesCenterImagePath!=null) pagesCenterImage = BitmapFactory.decodeFile(pagesCenterImagePath);
        if (pagesStackImage==null && pagesStackImagePath!=null) pagesStackImage = BitmapFactory.decodeFile(pagesStackImagePath);
        applyCenterImage();
        applyStackImage();

    }

    private void loadBookMetadata(){
        // If bookName or baseDirectory is empty, it returns without creating a Book, so book stays
        // null for later calls.
        if (bookName.isEmpty()) return;
        if (baseDirectory.isEmpty()) return;

        // A trailing slash is removed so later paths join with a single "/".
        if (baseDirectory.endsWith("/")){
            baseDirectory = baseDirectory.substring(0,baseDirectory.length()-1);
        }

        book = new Book(directRead);
        book.fileName = bookName;
        book.baseDirectory = baseDirectory;

        try{
            int portNumber = Setting.getPort0();
            // The book is parsed against port0, so the servers must already be running; a parse
            // failure propagates to startInit.
            book.parseXML(portNumber);
        }catch(Exception e){
            throw e;
        }

        for (int i=0;i<book.manifest.size();i++){
            Item item = (Item) book.manifest.get(i);
            // isPalaoo turns true when any manifest identifier contains palaoo_options, in any
            // letter case; refreshPage then does nothing.
            if(item.identifier.toLowerCase().contains("palaoo_options")) isPalaoo = true;
        }

        // Order matters: the viewport size, cache directory, decoration images and media overlay
        // player are all ready before BookLoadTask starts in the background.
        readViewportMeta();
        makeCacheDirectory();
        loadCenterAndStackImages();
        makeMediaOverlay();
        BookLoadTask bookLoader = new BookLoadTask(this);
        bookLoader.execute(new Void[2]);
    }

    // reads width and height from the viewport meta tag of the first spine item
    private void readViewportMeta(){
        try{
            String htmlPath = getSpineItemAt(0).fullPath;
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(htmlPath);
            NodeList list = document.getElementsByTagName("meta");

            // Only meta elements named viewport count. A missing name or content attribute throws
            // inside the inner try, and that element is skipped.
            for (int i=0;i<list.getLength();i++){
                Node node = list.item(i);
                String name = "";
                try{
                    name = node.getAttributes().getNamedItem("name").getNodeValue();
                }catch (Exception ee){
                    continue;
                }
                if (!name.isEmpty() && name.equals("viewport")){
                    String content ="";
                    try{
                        content = node.getAttributes().getNamedItem("content").getNodeValue();
                    }catch (Exception ee){
                        continue;
                    }
                    // content is split on commas, then each item on "=", so "width=600,
                    // height=800" sets 600 and 800 and other keys are ignored. An item without "="
                    // or with a non-numeric value throws, ending the whole scan and keeping the
                    // sizes already set.
                    String[] items = content.split(",");
                    for (int j=0;j<items.length;j++){
                        String item = items[j];
                        String[] values = item.split("=");
                        values[0] = values[0].trim();
                        values[1] = values[1].trim();
                        if (values[0].equalsIgnoreCase("width")){
                            book.fixedWidth = Integer.parseInt(values[1]);
                        }else if (values[0].equalsIgnoreCase("height")){
                            book.fixedHeight = Integer.parseInt(values[1]);
                        }

                    }

                }
            }

        }catch(Exception e){

        }

        book.fixedRatio = book.fixedWidth / book.fixedHeight;

    }
    /**
     * Left page of the spread that holds a page: odd stays, even drops by one, e.g. 5→5, 4→3,
     * 0→-1, -1→-1. Java's % returns -1 for negative odd values, so -3 maps to -4.
     */
    private int toOddPage(int spinePageIndex){
        int oddPage = spinePageIndex;
        if (spinePageIndex % 2 == 1) oddPage = spinePageIndex;
        else oddPage = spinePageIndex-1;
        if (spinePageIndex == -1) oddPage = -1;
        return oddPage;
    }
    /**
     * Right page of the spread: odd rises by one (3→4), even stays, and -1 gives 0.
     */
    private int toEvenPage(int spinePageIndex){
        int evenPage = spinePageIndex;
        if (spinePageIndex % 2 == 1) evenPage = spinePageIndex+1;
        if (spinePageIndex == -1) evenPage = 0;
        return evenPage;
    }
    /**
     * Halves use integer division, so for an odd width the last column belongs to neither half;
     * e.g. width 601 gives two 300-px halves.
     */
    private Bitmap leftHalfBitmap(Bitmap bitmap){
        return cropBitmap(bitmap, 0, 0, bitmap.getWidth()/2, bitmap.getHeight());
    }

    /**
     * Returns null for a null view or on any capture failure.
     */
    private Bitmap captureViewAsBitmap(WebView webView0){
        if (webView0==null) return null;
        try{
            Picture picture = webView0.capturePicture();
            return pictureToBitmap(picture);
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }

    }
    final void sendCurlTouchUp(int curlX,int curlY){
        MotionEvent mt = makeMotionEvent(curlX, curlY,MotionEvent.ACTION_UP);
        curlView.handleTouch(mt);
    }

    private void  showToast(String msg){
        Toast.makeText(getContext(),msg,Toast.LENGTH_SHORT).show();
    }

    /**
     * Strips ".." from the URL and picks the first spine item whose full path contains the result;
     * e.g. "../Text/p1.xhtml" is searched as "/Text/p1.xhtml". An empty or null URL gives -1, and
     * no match gives noPageIndex. In single mode spine item i becomes page index 2i - 1, e.g. item
     * 2 becomes 3.
     */
    int findSpineIndex(String url){

        String trimmedUrl = sanitizePath(url);
        if (trimmedUrl==null) return -1;
        if (trimmedUrl.isEmpty()) return -1;

        int spineIndex = noPageIndex;
        for (int i = 0; i < book.spine.size(); i++) {
            String itemURL = ((ItemRef) book.spine.get(i)).fullPath;
            if (itemURL.contains(trimmedUrl)) {
                spineIndex = i;
                break;
            }
        }
        if (isSinglePaged() && spineIndex != noPageIndex) {
            spineIndex = spineIndex * 2 - 1;
        }

        return spineIndex;
    }

    private Bitmap rightHalfBitmap(Bitmap bitmap){
        return cropBitmap(bitmap, bitmap.getWidth()/2, 0, bitmap.getWidth()/2, bitmap.getHeight());
    }
    /**
     * Draws the view into a page-sized bitmap at 1/scale, so a view zoomed to 2.0 fills a 600×800
     * bitmap at scale 0.5. Returns null on failure.
     */
    private Bitmap captureScaledBitmap(WebView view) {
        if (view==null) return null;
        try {
            float scale = view.getScale();
            Bitmap image = Bitmap.createBitmap(book.fixedWidth, book.fixedHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(image);
            float s_ratio = 1/scale;
            c.scale(s_ratio,s_ratio);
            view.draw(c);
            return image;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Picks the cache capture by API level: a recorded Picture at its own size before KitKat, a
     * page-sized scaled draw from KitKat on.
     */
    private Bitmap captureForCache(WebView wv){
        if (getOSVersion() < Build.VERSION_CODES.KITKAT) {
            return  captureViewAsBitmap(wv);
        } else{
            return  captureScaledBitmap(wv);
        }
    }

    /**
     * Presents the book as one chapter whose pages are the spine items. The page index is the
     * current position in spine terms, floored at 0, while both positions divide the raw
     * spinePageIndex by the spine count, e.g. 5 of 10 gives 0.5.
     */
    private PageInformation buildPageInformation(int spinePageIndex){
        PageInformation pi = new PageInformation();
        pi.chapterIndex = 0;
        pi.numberOfChaptersInBook = 1;
        pi.pageIndex = getRealPageIndex();
        if (pi.pageIndex < 0){
            pi.pageIndex = 0;
        }
        pi.numberOfPagesInChapter = book.spine.size();
        pi.pagePositionInBook = (float)spinePageIndex/pi.numberOfPagesInChapter;
        pi.pagePositionInChapter = pi.pagePositionInBook;
        return pi;
    }

    /**
     * Example in double mode with current page 3: URLs of spine items 3 or 4 give true, item 5
     * gives false, and an unknown URL gives true.
     */
    boolean isNextPage(String url){
        int spineIndex = findSpineIndex(url);
        if (spineIndex == noPageIndex) {
            return true;
        }
        if (spineIndex == currentPageIndex) return true;
        if (spineIndex == currentPageIndex+1) return true;
        return false;
    }

/**
 * Posting with 1 ms delay moves the page change out of the caller's stack; a second call before it
 * runs overwrites pendingPageIndex.
 */
void postPageChange(int spinePageIndex){
    this.pendingPageIndex = spinePageIndex;
    delayHandler.postDelayed(pageChangeRunnable,1);
}

/**
 * Hands the URL to any activity handling ACTION_VIEW; startActivity throws if none does.
 */
void openExternalUrl(String url) {
    Uri uri = Uri.parse(url);
    Intent intentUrl = new Intent(Intent.ACTION_VIEW, uri);
    getContext().startActivity(intentUrl);
}
/**
 * Normalizes any index to its spread: 3 and 4 both give left 3 and right 4, while -1 and 0 give
 * the opening pair -1/0. currentPageIndex always ends as the left index.
 */
private void setCurrentPageIndex(int spinePageIndex){
    if (spinePageIndex % 2 == 1) {
        leftPageIndex = spinePageIndex;
        rightPageIndex = spinePageIndex+1;
    }else {
        leftPageIndex = spinePageIndex-1;
        rightPageIndex = spinePageIndex;
    }
    if (spinePageIndex==-1){
        leftPageIndex = -1;
        rightPageIndex = 0;
    }
    currentPageIndex = leftPageIndex;
}
private void loadWebUrl(final String url) {
    webView.loadUrl(url);
}

/**
 * Both modes use 7 divs. The preload ranges and the script's maxDivs all follow this count.
 */
private int getDivCount() {
    if (isSinglePaged()) {
        return 7;
    } else {
        return 7;
    }
}

/**
 * Before KitKat the script runs through a javascript: URL load; from KitKat on through
 * evaluateJavascript, with a ScriptCallback receiving the result. The target is always the main
 * WebView.
 */
private void evaluateScript(final String js) {
    if (getOSVersion() < Build.VERSION_CODES.KITKAT) {
        loadWebUrl("javascript:"+js);
    }else{
        webView.evaluateJavascript(js,new ScriptCallback(this));
    }

}

/**
 * Single mode counts two indexes per spine item (10 items give 20), double mode one. It also tells
 * the CurlView whether the count is even, so each call has that side effect.
 */
final int getPageCount(){
    int spineCount = book.spine.size();
    int pageCount = isSinglePaged()?spineCount*2:spineCount;
    curlView.evenPageCount = pageCount % 2 == 0;
    return pageCount;
}
/**
 * Waiting time before a curl capture, scaled by the number of preloaded spreads: 6 spreads give
 * 3900 ms, or 4800 ms on a slow device, and single mode takes 80 % of that, e.g. 3120 ms.
 */
private int calcCurlDelay(int pageCount){
    int unitDelay = isLowSpeed()?800:650;
    int delay = unitDelay*pageCount;

    if (isSinglePaged()) {
        delay = (int)(delay * 0.8);
    }
    return delay;
}

/**
 * The CurlView background changes at once; the host page's margin colour changes only when the
 * template is next built.
 */
public void changeWindowColor(int wc){
    windowColor = wc;
    if (curlView!=null) curlView.setBackgroundColor(windowColor);
}

/**
 * The CurlView renders only when invalidated and uses this view as page provider and curl
 * listener. It takes view mode 2 in double mode and 1 in single mode, so it has to be recreated,
 * as initViews does, when the paging mode changes.
 */
private void createCurlView(){
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

    params.addRule (RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
    params.addRule (RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
    params.width = LayoutParams.FILL_PARENT;
    params.height =LayoutParams.FILL_PARENT;
    curlView = new CurlView(getContext(),true);
    curlView.setPageProvider(new CurlPageProvider(this));
    curlView.setSizeChangedObserver(new CurlSizeObserver(this));
    curlView.setBackgroundColor(windowColor);
    curlView.setCurlListener(this);
    curlView.setLayoutParams(params);
    curlView.setRenderMode(CurlView.RENDERMODE_WHEN_DIRTY);

    if (!isSinglePaged()) {
        curlView.setViewMode(2);
    }else curlView.setViewMode(1);

    addView(curlView);
}

/**
 * Adds the 100×200 pages WebView whose scale calcLayoutMetrics reads as the pixel ratio.
 */
private void createPagesWebView(){
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    pagesWebView = new WebView(getContext());
    pagesWebView.setLayoutParams(params);
    params.addRule (RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
    params.addRule (RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
    params.width = 100;
    params.height =200;
    pagesWebView.setId(109);

    pagesWebView.getSettings().setLoadWithOverviewMode(true);
    pagesWebView.getSettings().setUseWideViewPort(true);
    pagesWebView.getSettings().setBuiltInZoomControls(true);
    pagesWebView.setScrollbarFadingEnabled(true);

    addView(pagesWebView);
}


/**
 * Full-size overlay given a reference to this view; setUserInteractionEnabled and
 * bringCurlViewToFront work through it.
 */
private void createFixedControlView(){
    fixedControlView = new FixedControlView(getContext());
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

    params.addRule (RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
    params.addRule (RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
    params.width = LayoutParams.FILL_PARENT;
    params.height =LayoutParams.FILL_PARENT;
    fixedControlView.setLayoutParams(params);
    fixedControlView.setEpubView(this);
    addView(fixedControlView);
}

/**
 * Blanks the main WebView, frees the whole-page capture and removes every child, so initViews can
 * rebuild from scratch.
 */
private void clearWebViews(){
    if (webView != null) {
        webView.loadUrl("about:blank");
    }
    if (capturedBitmap!=null){
        if (capturedBitmap.isRecycled()==false) capturedBitmap.recycle();
        capturedBitmap = null;
    }
    removeAllViews();
}


/**
 * Rebuilds every child in z order: pages WebView at the bottom, then cache WebView, CurlView and
 * main WebView, with the control overlay on top. The thread policy built with permitNetwork lets
 * network calls on this thread pass StrictMode.
 */
private void initViews() {

    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
    StrictMode.setThreadPolicy(policy);

    clearWebViews();


    setBackgroundColor(0xFF555555);

    createPagesWebView();
    createCacheWebView();
    createCurlView();
    createWebViews();
    createFixedControlView();

    state = State.NORMAL;
    leftPageIndex= 0;
    rightPageIndex = 0;
}

/**
 * Screen rectangle of the spread inside the main WebView. Example: scale 1.5, leftMargin 40,
 * topMargin 0, 600×800 pages and no scroll give left 60, top 0, right 1860 and bottom 1200. The
 * width always counts two pages.
 */
private Rect computeCurlRect() {
    float scale = webView.getScale();
    int marginTop = this.topMargin;
    int marginLeft = this.leftMargin;
    int pagesWidth = book.fixedWidth * 2;
    int pagesHeight = book.fixedHeight;
    int offsetX = webView.horizontalScrollOffset;
    int offsetY = webView.verticalScrollOffset;
    int left = (int) (marginLeft * scale) - offsetX;
    int top = (int) (marginTop * scale) - offsetY;

    Rect rect = new Rect();
    rect.left = left;
    rect.top = top;
    rect.right = left + (int) (pagesWidth * scale);
    rect.bottom = top + (int) (pagesHeight * scale);

    return rect;
}

/**
 * Only in curl mode: raises the CurlView and then the overlay, and hands the overlay the current
 * curl rectangle and scale.
 */
public void bringCurlViewToFront() {
    if (pageTransition!=PageTransition.Curl) return;
    bringChildToFront(curlView);
    bringChildToFront(fixedControlView);
    fixedControlView.setCurlRect(computeCurlRect(), webView.getScale(), false);
    postInvalidate();
    bringPending = false;
}

/**
 * Turns WebView scroll and zoom into the CurlView's normalized render rectangle. Example: a
 * 1280×800 view at scale 1 with 1280×800 content, no scroll and scroll range 1280 gives centres 0,
 * width 3.2 and left -1.6, so the rectangle is left -1.6, right 1.6, bottom -1, top 1. getDeltaY
 * removes the current div's vertical offset first.
 */
private void updateCurlGeometry(){
    float rdRatio = (float) getWidth() / getHeight();
    float scale = webView.getScale();
    int offsetX = webView.getHorizontalScrollOffset();
    int offsetY = (int) (webView.getVerticalScrollOffset() - getDeltaY() * webView.getScale());
    int scrollRange = webView.getHorizontalScrollRange();
    float scaledHeight = totalContentHeight * scale;
    int windowWidth = getWidth();
    int windowHeight = getHeight();
    float heightRatio = rdRatio / (totalContentWidth / totalContentHeight);
    float centerX = (float) (scrollRange / 2) - windowWidth / 2;
    float centerY = scaledHeight / 2.0F - windowHeight / 2;
    float rangeWidth = scrollRange;
    float doubleRatio = rdRatio * 2.0F;
    float top = -(heightRatio * 2.0F) * ((offsetY - centerY) / scaledHeight);
    float widthRatio = windowWidth / rangeWidth;
    float width = doubleRatio * widthRatio;
    float left = (offsetX - centerX) / rangeWidth * doubleRatio - width / 2.0F;
    float halfHeight = widthRatio * 2.0F / 2.0F;
    curlView.setRenderRect(left, width + left, top - halfHeight, top + halfHeight);
}

/**
 * Stores the centre image as a PNG data URI for the next template build.
 */
private void applyCenterImage(){
    if (pagesCenterImage!=null){
        encodedCenter = getStringFromBitmap(pagesCenterImage);
    }
}

private void applyStackImage(){
    if (pagesStackImage!=null){
        encodedStack = getStringFromBitmap(pagesStackImage);
    }
}

/**
 * Simulates a drag: marks the view busy, stops the bring timer, raises the curl view and sends a
 * touch-down at 20 % of the width from the left and one third of the height (x 200 on a 1000-px
 * view). PrevCurlRunnable continues 200 ms later. It ignores the call while a drag is active or on
 * the first page.
 */
private void startPrevCurl(){
    if (dragging) return;
    if (isFirstPage()) return;
    if (pageTransition==PageTransition.Slide) {
        animateWebView(false);
    }

    stopBringTask();
    state = State.BUSY;
    dragStartX = (int)(curlView.getWidth()*0.2F);
    dragging = true;
    curlView.curling =true;
    if (curlView!=null) bringCurlViewToFront();
    sendCurlTouchDown(dragStartX,curlView.getHeight()/3);
    curlView.invalidate();
    new Handler().postDelayed(new PrevCurlRunnable(this), 200);
}

/**
 * Mirror of startPrevCurl for the next page: the touch-down is at 20 % of the width from the right
 * (x 800 on a 1000-px view), and NextCurlRunnable continues after 200 ms.
 */
private void startNextCurl(){
    if (dragging) return;
    if (isLastPage()) return;
    if (pageTransition==PageTransition.Slide) {
        animateWebView(true);
    }

    stopBringTask();
    state = State.BUSY;
    dragStartX = (int)(curlView.getWidth()*0.2F);
    dragging = true;
    curlView.curling =true;
    if (curlView!=null) bringCurlViewToFront();
    sendCurlTouchDown(curlView.getWidth()-dragStartX,curlView.getHeight()/3);
    curlView.invalidate();
    new Handler().postDelayed(new NextCurlRunnable(this), 200);
}

private void sendCurlTouchDown(int curlX,int curlY){
    MotionEvent mt= makeMotionEvent(curlX, curlY,MotionEvent.ACTION_DOWN);
    curlView.handleTouch(mt);
}

/**
 * In single mode two page indexes share a spine item: (index + 1) / 2, so 3 and 4 give item 2, and
 * -1 and 0 give item 0. Returns null past the end of the spine.
 */
ItemRef getSpineItem(int index){
    if (isSinglePaged()) {
        index++;
        index = (index/2);
    }

    if (index >=book.spine.size()) return null;
    return (ItemRef) book.spine.get(index);
}

/**
 * Returns the main WebView and overlay to the top, frees the state, and blocks startBringTask
 * until the curl view is brought forward again.
 */
final void finishPageTransition(){
    bringChildToFront(webView);
    bringChildToFront(fixedControlView);
    state = State.NORMAL;
    bringPending = true;
}


/**
 * The outgoing animation's listener receives the incoming one.
 */
public void animateWebView(boolean moveToRight){
    Animation at1 = getTranslateAnimation(moveToRight,false);
    Animation at2 = getTranslateAnimation(moveToRight,true);
    at1.setAnimationListener(new SlideAnimationListener(this, at2));
    webView.startAnimation(at1);
}

/**
 * Outgoing: 350 ms from 0 to one full parent width away, leftwards when moveToRight is true.
 * Incoming: 150 ms from the opposite side back to 0. Next-page moves therefore leave to the left
 * and enter from the right.
 */
public Animation getTranslateAnimation(boolean moveToRight, boolean comingIn){
    int duration;
    float fromX;
    float toX;
    if (!comingIn) {
        duration = 350;
        fromX = 0.0F;
        toX = !moveToRight ? 1.0F : -1.0F;
    } else {
        duration = 150;
        toX = 0.0F;
        fromX = moveToRight ? 1.0F : -1.0F;
    }
    TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 0.0F);
    animation.setDuration(duration);
    return animation;
}

/**
 * Creates a new player each time, registers this view as its listener and passes on the
 * sequence-based flag, which therefore has to be set before this call.
 */
public void makeMediaOverlay(){
    mediaOverlayPlayer = null;
    mediaOverlayPlayer = new MediaOverlayPlayer(getContext());
    mediaOverlayPlayer.setListener(this);
    mediaOverlayPlayer.setSequenceBased(sequenceBasedMediaOverlay);
}

void setSequenceBasedForMediaOverlay(boolean flag){
    sequenceBasedMediaOverlay = flag;
}

boolean isMediaOverlayActive(){
    return mediaOverlayPlayer!=null && mediaOverlayActive;
}

boolean isMediaOverlayAvailable(){
    if (!isMediaOverlayActive()) return false;
    return mediaOverlayActive;
}

/**
 * This media-overlay call and the ones below return a neutral value or do nothing while no overlay
 * is active for the current spread.
 */
Parallel getParallelByIndex(int index){
    if (!isMediaOverlayActive()) return null;
    return mediaOverlayPlayer.getParallel(index);
}

void playParallelByIndex(int index){
    if (!isMediaOverlayActive()) return;
    mediaOverlayPlayer.playByIndex(index);
}

void playParallel(Parallel parallel){
    if (!isMediaOverlayActive()) return;
    mediaOverlayPlayer.play(parallel);
}

@Override
public void onParallelStart(Parallel mediaData){
    if (mediaOverlayListener!=null) mediaOverlayListener.onParallelStarted(mediaData);
}

@Override
public void onParallelCompleted(Parallel mediaData){
    if (mediaOverlayListener!=null) mediaOverlayListener.onParallelEnded(mediaData);
}

@Override
public void onParallelsCompleted() {
    if (mediaOverlayListener!=null) mediaOverlayListener.onParallelsEnded();
}

/**
 * Media overlays are keyed to the left page of the current spread.
 */
@Override
public int getPageIndexForMediaOverlay() {
    return leftPageIndex;
}

int getSpineCount(){
    return book.spine.size();
}

ItemRef getSpineItemAt(int index){
    return getSpineItem(index);
}

/**
 * Loads a spread and the spreads around it. Paths and media overlays are set per side, the
 * spread's div is found or taken over, and neighbours go into other divs. In curl mode a capture,
 * or a page-loaded step, and a finishing step are scheduled. Old bitmaps are freed first because
 * the div contents may change.
 */
private void loadPageAt(int spinePageIndex){
    recycleBitmaps();
    leftPagePath = "about:blank";
    rightPagePath = "about:blank";
    leftMediaOverlay = null;
    rightMediaOverlay = null;
    int cacheCount = 0;
    mediaOverlayActive = false;
    setCurrentPageIndex(spinePageIndex);
    ItemRef item;
    // In double mode the opening index -1 has no left page, so only page 0 on the right is loaded;
    // in single mode -1 maps to spine item 0.
    if ((leftPageIndex>=0 && leftPageIndex < getPageCount()) || (leftPageIndex==-1 && isSinglePaged())) {
        item = getSpineItemAt(leftPageIndex);
        if (item==null) return;
        leftPagePath = item.fullPath;
        if (item.hasMediaOverlay) {
            try {
                // A media overlay that fails to parse is ignored and leaves that side without one.
                leftMediaOverlay = book.parseMediaOverlay(item);
                mediaOverlayActive = true;

            } catch (Exception e) {


            }
        }else{
            leftMediaOverlay = null;
        }
    }

    if (rightPageIndex < getPageCount() && !isSinglePaged()) {
        item = getSpineItemAt(rightPageIndex);
        rightPagePath = item.fullPath;
        if (item.hasMediaOverlay) {
            try {
                rightMediaOverlay = book.parseMediaOverlay(item);
                mediaOverlayActive = true;
            } catch (Exception e) {

            }
        }else{
            rightMediaOverlay = null;
        }
    }
    mediaOverlayPlayer.reset();
    int divIndex = getDivIndexByPageIndex(spinePageIndex);

    // A spread not yet in a div takes a free div or the farthest one, and DivLoadCheckRunnable
    // checks it after 2.5 s; a spread already loaded is only brought forward.
    if (divIndex==-1){
        divIndex = getEmptyDivIndexByPageIndex(spinePageIndex);
        this.loadContentToFrames(divIndex,leftPageIndex,rightPageIndex);
        bringDivToFront(divIndex);
        new Handler().postDelayed(new DivLoadCheckRunnable(this,divIndex), 2500);
    }else{
        bringDivToFront(divIndex);
    }


    int cacheRangeBefore = calcCacheRangeBefore();
    int cacheRangeAfter = calcCacheRangeAfter();
    int startIndex = spinePageIndex;
    // Index 0 shares the spread -1/0, so the preload window is centred on -1.
    if (startIndex==0) startIndex = -1;

    // preload the neighbouring pages into free divs
    for (int i=startIndex-cacheRangeBefore;i<=startIndex+cacheRangeAfter;i+=2){
        // A start below -1 skips every neighbour, leaving cacheCount at 0.
        if (startIndex <-1) continue;
        if (i==startIndex) continue;
        cacheCount++;
        // Each step is one spread: from 5 the loop visits -1, 1, 3, 7, 9 and 11, counting all six
        // in cacheCount even when they are already loaded. Indexes below -1 are dropped inside
        // loadContentToFrames.
        divIndex = getDivIndexByPageIndex(i);
        if (divIndex==-1) {
            int emptyDivIndex = getEmptyDivIndexByPageIndex(i);
            int leftIndex = toOddPage(i);
            int rightIndex = toEvenPage(i);
            loadContentToFrames(emptyDivIndex, leftIndex, rightIndex);
        }

    }

    if (pageTransition != PageTransition.Curl){
        return;
    }

    // After a reload the page bitmaps must be recaptured, so the capture waits calcCurlDelay for
    // the preloads (3900 ms for six). Otherwise PageLoadedRunnable runs after 500 ms.
    // PageFinishRunnable follows after 1 s in both cases.
    if(pageReloadNeeded){
        postPageStarted();
        int delay = calcCurlDelay(cacheCount);
        new Handler().postDelayed(new CurlCaptureRunnable(this), delay);
    }else{
        new Handler().postDelayed(new PageLoadedRunnable(this), 500);
    }

    new Handler().postDelayed(new PageFinishRunnable(this), 1000);
}

/**
 * Captures on demand, then returns the div's bitmap: in double mode an even index takes the right
 * half, e.g. 4 reads the div holding 3. Returns null outside curl mode or when no div holds the
 * page.
 */
final Bitmap getPageBitmap(int spinePageIndex){
    if (pageTransition != PageTransition.Curl) return null;
    if (capturedBitmap==null || capturedBitmap.isRecycled()) {
        captureCurrentPage();
    }
    int divIndex = getDivIndexByPageIndex(spinePageIndex);
    if (divIndex >= 0) {
        if (divIndex > getDivCount()-1) return null;
        DivInfo div = divList.get(divIndex);
        if (isDoublePaged() && spinePageIndex % 2 == 0) {
            return div.rightBitmap;
        }
        return div.leftBitmap;
    }
    return null;
}

/**
 * Throws away all divs, bitmaps and the WebView cache, then shows the spread again so everything
 * is recaptured.
 */
final void refreshPage(int spinePageIndex){
    if (isPalaoo()) return;
    divList.clear();
    recycleBitmaps();
    pageReloadNeeded = true;
    webView.clearCache(true);
    webView.destroyDrawingCache();
    setCurrentPageIndex(spinePageIndex);
    showPage(currentPageIndex);
}

/**
 * Converts the current position into both schemes. Single 5 (spine 3) saves spread 3/4, and single
 * 7 (spine 4) also saves 3/4. Double 3 saves single index 6, and double -1 saves -2, which
 * reloadCurrentPages raises to -1.
 */
public void backupPosition(){
    if (isSinglePaged()){
        savedSinglePageIndex = currentPageIndex;
        int temp = (savedSinglePageIndex+1)/2;
        if (temp%2==0){
            savedPageIndex = temp-1;
        }else{
            savedPageIndex = temp;
            temp++;
        }
        savedRightIndex = temp;
        return;
    }else{
        savedPageIndex = currentPageIndex;
        savedRightIndex = savedPageIndex + 1;
        savedSinglePageIndex = savedRightIndex*2-2;
    }


}

/**
 * A timer running every 100 ms after a 100 ms delay, replacing any earlier one; it is not started
 * while bringPending is set.
 */
public void startBringTask(){
    if (bringPending==true) return;
    this.stopBringTask();
    bringTaskStopped = false;
    bringTimer = new Timer();
    BringTask timerTask = new BringTask(this);
    bringTimer.schedule(timerTask, 100, 100);
}

/**
 * Cancels the timer and marks it stopped, so a task still in flight can see the flag.
 */
public void stopBringTask(){
    if (bringTimer!=null){
        bringTimer.cancel();
    }
    bringTaskStopped = true;
    bringTimer = null;
}

public void displayIndex(){}

public void debug0(String msg){}

public void debug1(String msg){}

public void debug2(String msg){}

void restoreElementColor(){
    String js = "restoreElementColor();";
    evaluateScript(js);
}

/**
 * Odd page indexes are left frames and even ones right frames, e.g. page 4 highlights in the right
 * frame.
 */
void changeElementColor(String hash,String color,int pageIndex){

    boolean isLeft = pageIndex%2 ==1;
    String js =   String.format("changeElementColor('%s','%s',%s);",hash,color,Boolean.toString(isLeft));
    evaluateScript(js);
}

public void executeJavascript(String script){
    // Backslashes are escaped before quotes so that the backslashes added for quotes are not
    // doubled: a'b\c becomes a\'b\\c. The script runs in the left frame and, in double mode, in
    // the right frame too.
    script = script.replace("\\", "\\\\").replace("'", "\\'");
    String js = "execute('"+script+"',true); ";
    if (!isSinglePaged()) {
        js+= "execute('"+script+"',false); ";
    }
    evaluateScript(js);
}

/**
 * In single mode a right-frame request is dropped, since there is no right frame.
 */
public void executeJavascript(String script, boolean isLeft){
    script = script.replace("\\", "\\\\").replace("'", "\\'");
    String js;
    if (isLeft) {
        js = "execute('"+script+"',true); ";
    } else if (isSinglePaged()) {
        js = null;
    } else {
        js = "execute('"+script+"',false); ";
    }
    if (js != null) evaluateScript(js);
}

public void startCaching(){
    startCachingTask();
}

public void stopCaching(){
    stopCachingTask();
}

/**
 * Hands the captured bitmap, if any, to the listener together with a progress fraction,
 * captureCount over the list size minus one (at least 1); with 5 indexes the third capture reports
 * 2/4 = 0.5. pageLoading is cleared and the count advances even without a listener.
 */
public void processCapture(WebView webViewForCache){
    if (cacheListener!=null){
        Bitmap bitmap = captureForCache(webViewForCache);
        if (bitmap!=null){
            cacheListener.onCached(captureIndex,bitmap,(captureCount/Math.max(1.0,cacheIndexList.size()-1)));
        }

    }

    pageLoading = false;
    captureCount++;
}

/**
 * Starts the frame scripts of a div; the page's start function ignores divs that are not current.
 */
public void startPage(final int divIndex){
    String js = "start("+divIndex+",true); ";
    if (!isSinglePaged()) {
        js+= "start("+divIndex+",false); ";
    }
    evaluateScript(js);

}

public void stopPage(final int divIndex){
    String js = "stop("+divIndex+",true); ";
    if (!isSinglePaged()) {
        js+= "stop("+divIndex+",false); ";
    }

    evaluateScript(js);
}

/**
 * Maps a spine item to its single-page index 2 * index - 1. When that index has no item, it steps
 * back one. With 5 items, 2 gives 3, and 5 gives 9, then 8, which still resolves to item 4.
 */
private int toSpinePageIndex(int realPageIndex){
    int spinePageIndex = realPageIndex*2-1;
    ItemRef ir = getSpineItem(spinePageIndex);
    if (ir==null){
        spinePageIndex = spinePageIndex-1;
    }
    return spinePageIndex;

}

/**
 * Removes every ".." sequence; null or empty input gives null.
 */
private String sanitizePath(String path){
    if (path==null || path.isEmpty()) return null;
    String retVal = new String(path);
    if (retVal.contains("..")){
        retVal = retVal.replace("..","");
    }
    return retVal;
}

private void logDebug(String msg){
    if (Setting.isDebug()) {
        Log.w("EPub", msg);
    }
}

/**
 * Current left page expressed as a spine index.
 */
int getRealPageIndexInternal(){
    return getRealPageIndex(leftPageIndex);
}

/**
 * Takes a spine index, rejecting values above the last item or below -1, and converts it to
 * single-page numbering when needed before posting the change.
 */
void goToPage(int spinePageIndex){
    int maxSpineIndex = this.book.spine.size()-1;
    if(spinePageIndex > maxSpineIndex) return;
    if (spinePageIndex < -1) return;


    if (this.isSinglePaged()) {
        spinePageIndex = toSpinePageIndex(spinePageIndex);
    }
    postPageChange(spinePageIndex);
}

public void setImmersiveMode(boolean useImmersiveMode){
    immersiveMode = useImmersiveMode;
}

boolean isPlayingPaused(){
    if (!isMediaOverlayActive()) return false;
    return mediaOverlayPlayer.isPaused();
}

boolean isPlayingStarted(){
    if (!isMediaOverlayActive()) return false;
    return mediaOverlayPlayer.isStarted();
}

void resumePlayingParallel(){
    if (!isMediaOverlayActive()) return;
    mediaOverlayPlayer.resume();
}

void stopPlayingParallel(){
    if (!isMediaOverlayActive()) return;
    mediaOverlayPlayer.stop();
}

void pausePlayingParallel(){
    if (!isMediaOverlayActive()) return;
    mediaOverlayPlayer.pause();
}

void playFirstParallel(){
    if (!isMediaOverlayActive()) return;
    mediaOverlayPlayer.playFirst();
}

void playPrevParallel(){
    if (!isMediaOverlayActive()) return;
    mediaOverlayPlayer.playPrev();
}


void playNextParallel(){
    if (!isMediaOverlayActive()) return;
    mediaOverlayPlayer.playNext();
}

int parallelCount(){
    if (!isMediaOverlayActive()) return 0;
    return mediaOverlayPlayer.getParallelCount();
}

/**
 * Horizontal scroll that keeps the vertical offset saved by showPage.
 */
public void scrollTo(int horizontal){
    webView.scrollTo(horizontal, scrollY);
}

/**
 * Creates the divs only when the list is empty, each marked free with -100, so repeated calls are
 * harmless.
 */
public void setupDivs(){
    if (divList.size() !=0) return;

    for (int i=0;i< getDivCount();i++){
        DivInfo div = new DivInfo(this);
        div.index =i;
        div.leftPageIndex =-100;
        div.rightPageIndex =-100;

        divList.add(div);
    }
}
/**
 * Matches by the spread's left page, so both pages of a spread find the same div: 3 and 4 find the
 * div holding 3, and 0 finds the div holding -1.
 */
public int getDivIndexByPageIndex(int spinePageIndex){
    setupDivs();
    int oddPage = toOddPage(spinePageIndex);
    for (int i=0;i< divList.size();i++){
        DivInfo div = divList.get(i);
        if (div.leftPageIndex==oddPage) {
            return i;
        }
    }
    return -1;
}
public int getEmptyDivIndexByPageIndex(int spinePageIndex){
    setupDivs();

    int oddPage = toOddPage(spinePageIndex);
    for (int i=0;i< divList.size();i++){
        DivInfo div = divList.get(i);
        if (div.leftPageIndex==-100) {
            return i;
        }
    }

    // no free div: reuse the one holding the page farthest away
    int maxDistance = -1000000000;
    int farthestDiv = -10000;

    // The first div with the largest distance wins; e.g. with divs holding -1, 1, 3, 5, 7, 9 and
    // 11, a request for 13 reuses the div holding -1 (distance 14).
    for (int i=0;i< divList.size();i++){
        DivInfo div = divList.get(i);
        int distance = Math.abs(div.leftPageIndex - oddPage);
        if (maxDistance < distance) {
            maxDistance = distance;
            farthestDiv = i;
        }
    }

    return farthestDiv;
}

public void setDelayTimeForCapture(int ms){
    captureDelayMs = ms;
}

public void setTimeForRendering(int ms){
    renderTimeMs = ms;
}

/**
 * The page background changes only when the template is next built.
 */
public void changeBackgroundColor(int color){
    backColor = color;
}

public boolean isDebugging(){
    if (Debug.isDebuggerConnected()) {
        return true;
    }else  {
        return false;
    }
}

public boolean isHeavyBook(){
    if (book.isPubCoder){
        return true;
    }
    return false;
}

public String getApplicationName() {
    int stringId = getContext().getApplicationInfo().labelRes;
    return getContext().getString(stringId);
}

public void setMediaOverlayListener(MediaOverlayListener mediaOverlayListener) {
    this.mediaOverlayListener = mediaOverlayListener;
}

/**
 * Tags each parallel of the left and then the right overlay with its page, a running index, its
 * fragment id and an audio path made from opfDir plus the source with "../" removed. Only
 * parallels whose text source names the page's file are kept, and only kept ones advance the
 * index, so the indexes stay continuous across both pages: three kept on the left give 0 to 2, and
 * the right starts at 3.
 */
@Override
public void makeParallels(ArrayList list){
    if (!mediaOverlayActive) return;
    String opfDir = this.book.opfDir;

    int parallelIndex = 0;
    if (leftMediaOverlay!=null){
        ArrayList midList = leftMediaOverlay.getParallels();

        for (int i=0;i<midList.size();i++){
            Parallel parallel = (Parallel)midList.get(i);
            parallel.pageIndex = leftPageIndex;
            parallel.parallelIndex = parallelIndex;
            parallel.hash = getHashLocation(parallel.data.source);
            if (parallel.timing.source.indexOf("../")!=-1){
                parallel.timing.source = parallel.timing.source.replace("../", "");
            }

            parallel.timing.fullPath = opfDir+"/"+parallel.timing.source;
            if (checkTextSource(parallel.pageIndex, parallel.data.source)){
                list.add(parallel);
                parallelIndex++;
            }
        }
    }

    if (rightMediaOverlay!=null && !isSinglePaged()){
        ArrayList rightList = rightMediaOverlay.getParallels();

        for (int i=0;i<rightList.size();i++) {
            Parallel parallel = (Parallel) rightList.get(i);
            parallel.pageIndex = rightPageIndex;
            parallel.parallelIndex = parallelIndex;
            parallel.hash = getHashLocation(parallel.data.source);
            if (parallel.timing.source.indexOf("../") != -1) {
                parallel.timing.source = parallel.timing.source.replace("../", "");
            }
            parallel.timing.fullPath = opfDir + "/" + parallel.timing.source;
            if (checkTextSource(parallel.pageIndex, parallel.data.source)) {
                list.add(parallel);
                parallelIndex++;
            }
        }
    }


}

/**
 * Checks the text source against the file name after the page path's last "/", e.g. page5.xhtml,
 * as a plain substring.
 */
public boolean checkTextSource(int pageIndex, String body){
    ItemRef itemRef = this.getSpineItem(pageIndex);
    String path = itemRef.fullPath;
    int index = path.lastIndexOf('/');
    int length = path.length();

    String substring = path.substring(index+1,length);
    int found = body.indexOf(substring);
    if (found >=0) return true;

    return false;
}

/**
 * Parses hexadecimal and returns -1 on bad input, so "ffff" gives 65535 and "zz" gives -1.
 */
public int convertToInt(String hex){
    try {
        return Integer.parseInt(hex, 16);
    } catch (NumberFormatException e) {
        return -1;
    }
}

/**
 * Returns null for a null, zero-width or recycled bitmap, for a negative x or y, or when
 * createBitmap throws, e.g. for a rectangle outside the bitmap.
 */
public Bitmap cropBitmap(Bitmap bitmap, int x, int y, int width, int height){
    if (bitmap==null) return null;
    try {
        if (bitmap.getWidth()==0) return null;
        if (bitmap.isRecycled()) return null;
        if (x >= 0) {
            if (y < 0) return null;
            return Bitmap.createBitmap(bitmap, x, y, width, height);
        }
        return null;
    } catch (Exception e) {
        e.printStackTrace();
        return null;
    }
}

/**
 * Fragment after "#": "ch1.xhtml#p3" gives "p3", and no "#" gives an empty string.
 */
public String getHashLocation(String loc){
    int index = loc.indexOf('#');
    if (index!=-1){
        return loc.substring(index+1,loc.length());
    }
    return "";
}

/**
 * Lossless PNG, Base64-encoded behind a data:image/png prefix so it can be used directly as an img
 * src.
 */
public String getStringFromBitmap(Bitmap bitmapPicture) {
    final int COMPRESSION_QUALITY = 100;
    String encodedImage;
    BitmapStream byteArrayBitmapStream = new BitmapStream();
    bitmapPicture.compress(Bitmap.CompressFormat.PNG, COMPRESSION_QUALITY,
            byteArrayBitmapStream);
    byte[] b = byteArrayBitmapStream.getBytes();
    encodedImage = "data:image/png;base64,"+Base64.encodeToString(b, Base64.DEFAULT);
    return encodedImage;
}

public void setCustomStyle(String styleString){
    customStyle = styleString;
}

public void setCustomScript(String scriptString){
    customScript = scriptString;
}

public void setNavigationAreaWidthRatio(float ratio){
    navigationAreaWidthRatio = ratio;
}

/**
 * From Jelly Bean on, the real display metrics are used; before that, the hidden getRawWidth and
 * getRawHeight methods through reflection. It returns 0 if both fail, and needs an Activity
 * context.
 */
public int getRawWidth() {
    Activity ac = (Activity)getContext();


    DisplayMetrics dm = new DisplayMetrics();
    Display display = ac.getWindowManager().getDefaultDisplay();
    int wid = 0;
    int hgt = 0;

    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            display.getRealMetrics(dm);
            wid = dm.widthPixels;
            hgt = dm.heightPixels;
        }else{
            Method mGetRawH = Display.class.getMethod("getRawHeight");
            Method mGetRawW = Display.class.getMethod("getRawWidth");

            try {
                wid = (Integer) mGetRawW.invoke(display);
                hgt = (Integer) mGetRawH.invoke(display);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    } catch (NoSuchMethodException e) {
        e.printStackTrace();
    }
    return wid;
}

/**
 * Same lookup as getRawWidth, returning the height.
 */
public int getRawHeight() {
    Activity ac = (Activity)getContext();

    DisplayMetrics dm = new DisplayMetrics();
    Display display = ac.getWindowManager().getDefaultDisplay();
    int wid = 0;
    int hgt = 0;

    try {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            display.getRealMetrics(dm);
            wid = dm.widthPixels;
            hgt = dm.heightPixels;
        }else{

            Method mGetRawH = Display.class.getMethod("getRawHeight");
            Method mGetRawW = Display.class.getMethod("getRawWidth");
            try {
                wid = (Integer) mGetRawW.invoke(display);
                hgt = (Integer) mGetRawH.invoke(display);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    } catch (NoSuchMethodException e) {
        e.printStackTrace();
    }
    return hgt;
}

/**
 * The full display width only in immersive mode; otherwise the width from display metrics.
 */
public int getRealWidth(){
    if (immersiveMode) return getRawWidth();
    return this.getResources().getDisplayMetrics().widthPixels;
}

/**
 * The raw display height only in immersive mode on KitKat or later; otherwise this view's own
 * height.
 */
public int getRealHeight(){
    if (immersiveMode && getOSVersion()>=Build.VERSION_CODES.KITKAT) return getRawHeight();
    return this.getHeight();

}

public int getDensityDPI(){
    return getResources().getDisplayMetrics().densityDpi;
}

/**
 * Vertical offset of the current div when divs are stacked (a long page), e.g. div 3 at height 800
 * gives 2400; otherwise 0.
 */
public int getDeltaY(){
    if (!isLongWebView()) return 0;
    return (int)(currentDivIndex * totalContentHeight);
}

public int getMaxWidthForCache() {
    return maxWidthForCache;
}

public void setMaxWidthForCache(int maxWidthForCache) {
    this.maxWidthForCache = maxWidthForCache;
}

public String getCoverURL(){
    return book.getCoverURL();
}

public NavPoints getNavPoints(){
    return book.navMap;
}

public int getNumberOfChaptersInBook(){
    return book.spine.size();
}

/**
 * A value at or below 0 becomes 0.5 and one above 1 becomes 1.0. calcCaptureScale still keeps the
 * effective value at 0.5 or less.
 */
public void setCurlQuality(double curlQuality) {
    if (curlQuality <=0){
        curlQuality =0.5;
    }
    if (curlQuality >1){
        curlQuality =1.0;
    }
    this.curlQuality = curlQuality;
}

/**
 * Indexes below -1 are raised to -1, the opening slot.
 */
public void setStartPageIndex(int startPageIndex) {
    if (startPageIndex < -1){
        startPageIndex = -1;
    }
    this.startPageIndex = startPageIndex;
}

/**
 * At the opening slot it scrolls to the right end (range minus view width); otherwise to 0.
 */
public void fastScroll(){
    scrollTo(currentPageIndex==-1?webView.getHorizontalScrollRange()-this.getWidth():0);
}

/**
 * Resets the ports in Setting, stops servers and timers, halts media playback and clears the
 * bitmap cache before removing the children.
 */
@Override
protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    webView.getSettings().setBuiltInZoomControls(true);
    Setting.resetPorts();
    releaseResources();
    if (mediaOverlayActive) mediaOverlayPlayer.stop();
    if (bitmapCache !=null) bitmapCache.clear();
    removeAllViews();
}

@Override
protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // layoutChanged is set on every pass; startInit is triggered at most once because initStarted
    // stays set.
    layoutChanged = true;
    // the first layout pass is skipped; initialization starts on the next one
    if (layoutCount > 0) {
        if (!initialized) {
            if (!initStarted) {
                initStarted = true;
                startInit();
            }
        }
    }
    layoutCount++;
}

/**
 * The position is saved before bitmaps are freed and the children rebuilt;
 * ConfigurationChangeRunnable continues 500 ms later.
 */
@Override
public void onConfigurationChanged (Configuration newConfig){
    backupPosition();
    recycleBitmaps();
    super.onConfigurationChanged(newConfig);
    layoutReady = false;
    rotationInProgress = true;
    initViews();
    Handler handler = new Handler();
    handler.postDelayed(new ConfigurationChangeRunnable(this), 500);

}

/**
 * Fixes the activity to the orientation it is in now. A portrait device at rotation 90 or 180 gets
 * reverse portrait; a landscape device at a rotation other than 0 or 90 gets reverse landscape.
 * The previous request is saved first.
 */
public void lockRotation(){
    Activity ac = (Activity) getContext();
    savedOrientation = ac.getRequestedOrientation();
    int orient = getResources().getConfiguration().orientation;
    switch (orient) {
        case Configuration.ORIENTATION_PORTRAIT:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
                int rot = ac.getWindowManager().getDefaultDisplay().getRotation();
                if (rot == Surface.ROTATION_90 || rot == Surface.ROTATION_180){
                    ac.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    return;
                }
            }
            ac.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
                int rot = ac.getWindowManager().getDefaultDisplay().getRotation();
                if (rot != Surface.ROTATION_0 && rot != Surface.ROTATION_90){
                    ac.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    return;
                }
            }
            ac.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
        default:
            break;
    }
}

/**
 * Restores the saved request while rotationLocked is set; otherwise it requests an unspecified
 * orientation.
 */
public void unlockRotation(){
    Activity ac = (Activity) getContext();
    ac.setRequestedOrientation(rotationLocked?savedOrientation:ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
}

/**
 * The flag is stored before the call, so unlocking through this method always leads to an
 * unspecified orientation.
 */
public void setRotationLocked(boolean flag){
    rotationLocked = flag;
    if (flag){
        lockRotation();
    }else{
        unlockRotation();
    }
}

public Book getBook() {
    return book;
}

/**
 * Builds the path from the book name without ".epub", e.g. novel.epub gives
 * baseDirectory/novel/caches. Returns true only when the directory was created by this call.
 */
public boolean makeCacheDirectory(){
    String name = bookName.replace(".epub", "");
    cacheDirectory = baseDirectory + "/" + name + "/caches";
    File dir = new File(cacheDirectory);
    if (!dir.exists()) {
        return dir.mkdirs();
    }
    return false;
}

public void setPageMovedListener(PageMovedListener val){
    pageMovedListener = val;
}

public void setStateListener(StateListener val){
    stateListener = val;
}

public String getVersion(){
    return ScriptProvider.getVersion();
}

public String getDeviceName(){
    return Build.DEVICE;
}

public String getModelName(){
    return Build.MODEL;
}

public int getOSVersion(){
    return Build.VERSION.SDK_INT;
}

/**
 * Curl falls back to slide on a slow device.
 */
public void setPageTransition(PageTransition pt){
    pageTransition = pt;
    if (isLowSpeed() && pageTransition == PageTransition.Curl) pageTransition = PageTransition.Slide;
}

/**
 * Here curl falls back to slide only on a slow device that also reports no curl support.
 */
public void setPageTransition(PageTransition pt,boolean curlAvailable){
    pageTransition = pt;
    if (isLowSpeed() && curlAvailable==false && pageTransition == PageTransition.Curl) pageTransition = PageTransition.Slide;
}

public void setContentProvider(ContentProvider provider){
    contentProvider = provider;
}

public void setContentListener(ContentListener listener){
    contentListener = listener;
}

public void setContentListenerClass(Class cls){
    contentListenerClass = cls;
}

public void setContentProviderForCache(ContentProvider provider){
    contentProviderForCache = provider;
}

public void setContentListenerForCache(ContentListener listener){
    contentListenerForCache = listener;
}

public void setCacheListener(CacheListener listener){
    cacheListener = listener;
}

public void setClickListener(ClickListener listener){
    clickListener = listener;
}

public void setLicenseKey(String key){
    licenseKey = key;
}

/**
 * Speeds at or below 0 become 0.1, and speeds of 5.0 or more become 2.0.
 */
public void setSwipeSpeedForPageTransition(double speed){
    this.swipeSpeedForPageTransition = speed;
    if (speed <= 0.0) {
        this.swipeSpeedForPageTransition = 0.1f;
    } else if (speed >= 5.0) {
        this.swipeSpeedForPageTransition = 2.0;
    }
}

// key format: XXXX-XXXX-XXXX-XXXX, each group hexadecimal
private boolean checkLicense(){
    // The result is cached through licenseChecked, so isLicensed runs this check only once. Every
    // early return leaves licenseValid false. Each group must parse as hexadecimal and then pass
    // its own remainder test against a fixed modulus.
    licenseChecked = true;
    licenseValid = false;
    if(licenseKey ==null) return false;
    if (licenseKey.length() != 19) return false;
    char hyphen1 = licenseKey.charAt(4);
    char hyphen2 = licenseKey.charAt(9);
    char hyphen3 = licenseKey.charAt(14);
    if (hyphen1 != '-') return false;
    if (hyphen2 != '-') return false;
    if (hyphen3 != '-') return false;
    String h01 = licenseKey.substring(0,4);
    String h02 = licenseKey.substring(5,9);
    String h03 = licenseKey.substring(10,14);
    String h04 = licenseKey.substring(15,19);
    int i1 = convertToInt(h01);
    int i2 = convertToInt(h02);
    int i3 = convertToInt(h03);
    int i4 = convertToInt(h04);
    if (i1==-1) return false;
    if (i2==-1) return false;
    if (i3==-1) return false;
    if (i4==-1) return false;
    if (i1%1277!=1) return false;
    if (i2%2087!=3) return false;
    if (i3%2837!=1) return false;
    if (i4%3323>5) return false;
    licenseValid = true;
    return licenseValid;

}

/**
 * Colon-separated key=value fields covering platform, device, model, API level, library version,
 * application and book title. The licence key appears only as its MD5 hex.
 */
private String buildDeviceInfo(){
    String d1 = "platform=Android";
    String d2 = "device="+getDeviceName();
    String d3 = "model="+getModelName();
    String d4 = String.format("os=%d",getOSVersion());
    String d7 = "application="+getApplicationName();
    String d6 = "key="+md5Hex(licenseKey);
    String d5 = "skyepub fix="+ScriptProvider.getVersion();
    String d9 = "title=" + book.title;
    String data = d1+":"+ d2+":"+ d3+":"+ d4+":"+ d5+":"+ d6+":"+ d7+":" + d9;
    return data;
}

/**
 * Without a CacheListener every page counts as cached.
 */
private boolean isCached(int pageIndex) {
    if (cacheListener!=null){
        return cacheListener.cacheExist(pageIndex);
    }
    return true;
}

/**
 * Sends the encoded device information in one blocking HTTP GET with a 300 ms connect timeout and
 * a 500 ms read timeout. The response is not read, and any failure is ignored.
 */
final void sendAnalytics(){
    try{
        String data = buildDeviceInfo();

        String usercode =StringEncoder.getInstance().encode(data);
        String betaUrl = "http://stats.example/cgi-bin/action.php?et=01&information="+usercode;

        HttpGet request = new HttpGet(betaUrl);

        BasicHttpParams param = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(param, 300);
        HttpConnectionParams.setSoTimeout(param, 500);
        DefaultHttpClient httpClient = new DefaultHttpClient(param);
        httpClient.execute(request);
    }catch(Exception e){
    }

}

/**
 * Loads a spine item, indexed directly, into cacheWebView after replacing the text of port0 in its
 * path with port1, so the cache server answers. pageLoading stays set until processCapture clears
 * it.
 */
final void loadPageIntoCache(final int pageIndex){
    pageLoading = true;
    ItemRef item = (ItemRef) book.spine.get(pageIndex);
    String path = item.fullPath;
    int port0 = Setting.getPort0();
    int port1 = Setting.getPort1();
    String newUrl = path.replace(String.format("%d",port0), String.format("%d",port1));
    cacheWebView.loadUrl(newUrl);
}

/**
 * Returns null for an index outside the spine.
 */
public String getChapterURL(int index){
    if (index < 0 || index >= book.spine.size()) return null;
    return ((ItemRef) book.spine.get(index)).fullPath;
}

public boolean isLicensed(){
    if (licenseChecked) return licenseValid;
    return this.checkLicense();
}

/**
 * True for the opening slot -1 and for index 0.
 */
public boolean isFirstPage(){
    return currentPageIndex<=0;
}

/**
 * With 10 spine items, double mode counts 9 or more as last, and single mode (20 indexes) counts
 * 17 or more, the index of the last item.
 */
public boolean isLastPage(){
    return currentPageIndex>=(getPageCount()-(isSinglePaged()?3:2));
}

public void curlToLeft(){
    startPrevCurl();
}

void curlPrev(){
    curlToLeft();
}

public void curlToRight(){
    startNextCurl();
}

@Override
public boolean curlAvailable(boolean forNext){
    return true;
}

void curlNext(){
    curlToRight();
}

public void setDirectRead(boolean flag){
    directRead = flag;
}

public boolean isSinglePaged(){
    return isDoublePaged()==false;
}


/**
 * Portrait only when strictly taller than wide, so a square or unmeasured view counts as
 * landscape.
 */
public boolean isPortrait(){
    return getHeight() > getWidth();
}

public boolean isDoublePaged(){
    if (isPortrait()) return false;
    return isDoublePagedForLandscape();
}



/**
 * Only SpreadNone and SpreadPortrait give single pages; every other value, including unlisted
 * ones, gives a spread.
 */
public boolean isDoublePagedForLandscape(){
    if (spread == Book.SpreadNone) return false;
    if (spread == Book.SpreadAuto) return true;
    if (spread == Book.SpreadBoth) return true;
    if (spread == Book.SpreadLandscape) return true;
    return spread != Book.SpreadPortrait;
}

public void setPagesCenterImage(Bitmap bitmap){
    pagesCenterImage = bitmap;
}

public void setPagesStackImage(Bitmap bitmap){
    pagesStackImage = bitmap;
}

public void setPagesCenterImagePath(String path){
    pagesCenterImagePath= path;
}

public void setPagesStackImagePath(String path){
    pagesStackImagePath= path;
}

/**
 * Builds an event at the current uptime with no meta state; the curl methods pass it straight to
 * CurlView.handleTouch.
 */
public MotionEvent makeMotionEvent(int curlX,int curlY,int action){

    return MotionEvent.obtain(SystemClock.uptimeMillis(),
            SystemClock.uptimeMillis(),
            action,   curlX, curlY, 0);
}

public void setUserInteractionEnabled(boolean b){
    fixedControlView.setTouchEnabled(b);
    webView.setTouchEnabled(b);
}

/**
 * In curl mode it also scrolls the WebView down to the div, e.g. div 3 at height 800 and scale
 * 1.25 gives 3000, before the page script switches divs.
 */
public void bringDivToFront(int divIndex){
    this.currentDivIndex = divIndex;
    if (pageTransition==PageTransition.Curl) {
        int divTop = (int) (divIndex * this.totalContentHeight);
        int position = (int) (divTop * webView.getScale());
        webView.scrollTo(0, position);

    }
    String javaScript = "bringDivToFront("+divIndex+");";
    evaluateScript(javaScript);

}

/**
 * Assigns a spread to a div: it records the indexes, frees the div's old bitmaps and has the page
 * script load each frame. A left index below -1 returns before anything changes. A missing page
 * gets an empty src; in double mode the opening -1 has no left page. Sources carry a "-normal"
 * suffix, and the right frame is skipped in single mode.
 */
public void loadContentToFrames(int divIndex,int frameIndexLeft,int frameIndexRight){
    if (frameIndexLeft<-1) return;
    String srcLeft = "";
    String srcRight = "";

    if (frameIndexLeft>=0 && frameIndexLeft<getPageCount() || (frameIndexLeft==-1 && isSinglePaged())){
        ItemRef itemRef = getSpineItemAt(frameIndexLeft);
        if (itemRef==null) return;
        String fullPath = itemRef.fullPath;
        srcLeft = fullPath+"-normal";
    }
    if (!isSinglePaged() && frameIndexRight >= 0 && frameIndexRight < getPageCount()) {
        String fullPath = getSpineItemAt(frameIndexRight).fullPath;
        srcRight = fullPath+"-normal";
    }

    DivInfo div = this.divList.get(divIndex);
    div.leftPageIndex =frameIndexLeft;
    div.rightPageIndex =frameIndexRight;

    if (div.leftBitmap!=null){
        if (div.leftBitmap.isRecycled()==false){
            div.leftBitmap.recycle();
        }
        div.leftBitmap = null;
    }

    if (div.rightBitmap!=null){
        if (div.rightBitmap.isRecycled()==false) {
            div.rightBitmap.recycle();
        }
        div.rightBitmap = null;
    }

    String javaLeftScript = "loadContentToLeftFrame("+divIndex+",'"+srcLeft+"');";
    evaluateScript(javaLeftScript);
    String javaRightScript = "loadContentToRightFrame("+divIndex+",'"+srcRight+"');";
    if (isSinglePaged()==false) {
        evaluateScript(javaRightScript);
    }
}

/**
 * The CurlView's index i leads to page index 2i - 1, e.g. 4 gives 7.
 */
@Override
public void movedToNext(){
    state = State.BUSY;
    int cp = curlView.getCurrentIndex();
    showPage(cp*2-1);
}

/**
 * Going back uses 2i - 5, e.g. 4 gives 3.
 */
@Override
public void movedToPrev(){
    state = State.BUSY;
    int cp = curlView.getCurrentIndex();
    showPage(cp*2-5);
}

@Override
public void moveDone(){

}

@Override
public void moveCancelled(){
    state = State.BUSY;

}

/**
 * Single mode raises indexes below -1 to -1. The vertical scroll is saved for later horizontal
 * scrolls, and any highlight is cleared before loading. A PageMovedListener gets the new
 * information 50 ms later.
 */
final void showPage(int spinePageIndex){
    if (!isDoublePaged() && spinePageIndex<-1) spinePageIndex = -1;
    scrollY = webView.getVerticalScrollOffset();
    setCurrentPageIndex(spinePageIndex);
    restoreElementColor();
    this.loadPageAt(spinePageIndex);

    if (pageMovedListener!=null){
        pageInformation = buildPageInformation(spinePageIndex);
        new Handler().postDelayed(new PageMovedRunnable(this), 50);
    }

}

/**
 * From KitKat on, wide viewport is switched off and RotationRunnable continues after 500 ms. Older
 * versions reload at once, with the curl margins sent again.
 */
public void startRotation() {
    if (getOSVersion() >= Build.VERSION_CODES.KITKAT) {
        curlMarginsSet = false;
        viewportPending = false;
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);
        Handler handler = new Handler();
        handler.postDelayed(new RotationRunnable(this), 500);
    }else {
        curlMarginsSet = false;
        viewportPending = false;
        rotationInProgress = false;
        reloadCurrentPages();
    }

}
/**
 * True when the content, in CSS pixels, is more than twice one div's height, i.e. the divs are
 * stacked vertically as in curl mode.
 */
public boolean isLongWebView(){
    int longHeight =(int)this.totalContentHeight*2;
    int currentContentHeight =(int) ((double)webView.getContentHeight()/webView.getScale());
    return currentContentHeight>longHeight;
}

public void calcGlFactors(){
    updateCurlGeometry();
}

public void useSoftwareLayer(){
    useSoftwareLayer = true;
}

public boolean isPalaoo() {
    return this.isPalaoo;
}
/**
 * In single mode (index + 1) / 2 gives the spine item, e.g. 5 gives 3; double mode returns the
 * index unchanged.
 */
public int getRealPageIndex(){
    if (isSinglePaged()){
        return (currentPageIndex+1)/2;
    }else{
        return currentPageIndex;
    }

}

public int getRealPageIndex(int pageIndex){
    if (isSinglePaged()){
        return (pageIndex+1)/2;
    }else{
        return pageIndex;
    }

}

/**
 * Maps the current page to a CurlView index: even pages give page / 2 + 1, and odd pages give
 * (page - 1) / 2 + 2. So 5 gives 4, 3 gives 3, and -1 gives 1.
 */
public void syncCurlView(){
    if (curlView!=null){
        int page = currentPageIndex;
        int prevPageNumber = 0;
        if ((page % 2) ==0){

            prevPageNumber = (page)/2+1;
        }else{
            page--;
            prevPageNumber = (page)/2+2;
        }
        curlView.setCurrentIndex(prevPageNumber);
    }
}

public void setAutoScroll(boolean b){
    this.autoScroll = b;
}

/**
 * Slow if any of these holds: API below Jelly Bean, fewer than 4 cores, or a top frequency below
 * 1200 MHz. A missing frequency file (-1) therefore counts as slow.
 */
public boolean isLowSpeed(){
    int cpuSpeed = getMaxCPUSpeed();
    int cpuCores = countCpuCores();
    boolean lowSpeed = false;
    if (getOSVersion() < Build.VERSION_CODES.JELLY_BEAN) lowSpeed = true;
    if (cpuCores <4) lowSpeed = true;
    if (cpuSpeed <1200) lowSpeed = true;
    logDebug(String.format("OS Version %d CPU Speed %d CPU Cores %d",getOSVersion(),cpuSpeed,cpuCores));
    return lowSpeed;
}

/**
 * Reads the cpu0 time_in_state lines, each a frequency in kHz and a time, and keeps the largest
 * frequency with nonzero time in MHz, e.g. "1500000 230" gives 1500. Returns -1 if nothing
 * qualifies or the file cannot be read.
 */
public static int getMaxCPUSpeed() {
    int lastSpeed = -1;
    try (RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state", "r")) {
        for(String line; (line = reader.readLine()) != null;) {
            String[] speed = line.split("\\s+");
            assert(speed.length == 2);
            if(Integer.parseInt(speed[1]) > 0) {
                int lastSpeed0 = Integer.parseInt(speed[0]) / 1000;
                if(lastSpeed0 > lastSpeed) lastSpeed = lastSpeed0;
            }
        }
    } catch (IOException ex) {
        ex.printStackTrace();
    }
    return lastSpeed;
}

}
