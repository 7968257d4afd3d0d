/*
 * Runs a small browser whose controls are web pages. A URL-bar page and a navigation-bar page are
 * loaded from the app's assets, and they call back through WebAppInterface.Command, which runs
 * each command on the UI thread. Each tab is a WebView added at runtime whose view id equals its
 * tab id, so activeTabId doubles as the findViewById key and tabs keeps creation order. In the
 * other direction, every tab's chrome client pushes load progress, the shown URL and back/forward
 * state into the bar pages with evaluateJavascript. Full-screen overlay WebViews with fixed ids
 * show the tab switcher, and file picks, camera shots and QR scans come back through
 * onActivityResult.
 */
package com.talvazo.billiebodega;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    /**
     * Hosts the URL-bar page; updateUrl, clearUrl and every onProgressChanged call its setUrl and
     * updateProgress functions, so it must exist before any tab loads.
     */
    private WebView topUrlBarWebView;
    /**
     * Hosts the navigation-bar page; setTabCount and the active tab's progress handler call its
     * setTabCount, toggleBackButton and toggleForwardButton functions.
     */
    private WebView bottomNavigationWebView;
    /**
     * Stays hidden and loads nothing; createNewTab reuses its layout params, so every tab takes
     * exactly the slot this view holds in the layout.
     */
    private WebView contentWebView;

    private static final String TAB_CREATE_URL =
            "https://app.example/app?uid=a6e72034-d8de-4a22-b908-806e82473e48";

    private static final String URL_BAR_URL =
            "file:///android_asset/nav/url.html";

    private static final String NAVIGATION_BAR_URL =
            "file:///android_asset/nav/nav.html";

    private static final String SETTINGS_URL =
            "https://app.example/app?uid=7dc1e0f9-eb6e-4f6d-be27-7902bc7915ad";

    private static final String BOOKMARKS_URL =
            "https://app.example/app?uid=494e0a60-dff2-4d5d-a4b1-c2d4d4c9ddee";

    /**
     * Fixed view ids for overlay WebViews, kept far above tab ids, which count up from 1; Command
     * looks these ids up to hide or reuse an overlay.
     */
    private static final int SOCIAL_WEB_VIEW_ID =
            9999;

    private static final int SETTINGS_WEB_VIEW_ID =
            9998;

    private static final int ACTIVE_WINDOWS_WEB_VIEW_ID =
            9997;

    private static final String JAVASCRIPT_INTERFACE_NAME =
            "android";

    /**
     * Filled by showTabs: the first %s receives the Base64 snapshot directory and the second the
     * dash-joined tab ids.
     */
    private static final String ACTIVE_WINDOWS_URL_TEMPLATE =
            "file:///android_asset/windows.html?root=%s&ids=%s";

    /**
     * Subfolder under the cache directory where showTabs writes one snapshot per tab, named by tab
     * id.
     */
    private static final String MEDIA_STORAGE_DIRECTORY =
            "WaveBrowser";

    private static final String CAMERA_STORAGE_DIRECTORY =
            "BrowserCamera";

    /**
     * Source of tab ids; only ever incremented, so a closed tab's id is never handed out again.
     */
    private int tabIdCounter = 0;

    /**
     * Tabs in creation order; closeTab relies on this order to pick the neighbour that becomes
     * active.
     */
    private List<BrowserTab> tabs = new ArrayList<>();

    /**
     * Text shown in the URL bar for each tab id; createNewTab seeds it with "" and closeTab drops
     * the entry.
     */
    private Map<Integer, String> tabIdToDisplayUrlMap = new HashMap<>();

    /**
     * Id of the shown tab and also the view id of its WebView; getActiveWebView, loadUrl and
     * updateUrl all resolve through it.
     */
    private int activeTabId;

    /**
     * Single-Uri upload callback, answered only in the pre-Lollipop branch of onActivityResult.
     */
    private ValueCallback<Uri> mUploadMessage;

    /**
     * Pending file-chooser callback from a page; it holds at most one entry and is cleared after
     * every answer so it is never answered twice.
     */
    private ValueCallback<Uri[]> uploadMessage;

    public static final int REQUEST_SELECT_FILE = 100;

    /**
     * Used for both the image chooser and the QR scanner, so both results enter onActivityResult
     * under this one code.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;

    /**
     * Where the camera was told to write its picture; onActivityResult falls back to it when the
     * result carries no data.
     */
    private Uri capturedImageUri = null;

    /**
     * When true, onCreateWindow in tab WebViews refuses new windows; set by the popupBlocker
     * command.
     */
    private boolean popupBlocker = false;

    /**
     * Search term typed in the URL bar; updateUrl shows it instead of the address for search and
     * built-in pages, and navigation commands reset it.
     */
    private String searchWhat = "";

//------------------------------------------------------------------------------------------------------------//

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CookieManager.getInstance().setAcceptCookie(true);
        // The layout must be set before the setup methods call findViewById on its WebViews.
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();
        // Order matters: createNewTab calls clearUrl on the URL bar, copies contentWebView's
        // layout params and calls setTabCount on the navigation bar, so all three must be set up
        // first.
        setupUrlBar();
        setupContentView();
        setupBottomNavigation();
        createNewTab(TAB_CREATE_URL);
        requestPermissions();
    }

//------------------------------------------------------------------------------------------------------------//

    @SuppressLint("SetJavaScriptEnabled")
    private void setupUrlBar() {
        topUrlBarWebView = findViewById(R.id.webview_top_url_bar);
        // Exposes Command to the bar page under the name "android", so its script can call
        // android.Command("...").
        topUrlBarWebView.addJavascriptInterface(new WebAppInterface(this), JAVASCRIPT_INTERFACE_NAME);
        topUrlBarWebView.loadUrl(URL_BAR_URL);
        WebSettings webSettings = topUrlBarWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);

    }

//------------------------------------------------------------------------------------------------------------//

    @SuppressLint("SetJavaScriptEnabled")
    private void setupContentView() {
        contentWebView = findViewById(R.id.webview_content);
        contentWebView.addJavascriptInterface(new WebAppInterface(this), JAVASCRIPT_INTERFACE_NAME);
        WebSettings webSettings = contentWebView.getSettings();
        // Hidden because it only lends its layout slot to the tab WebViews laid over it.
        contentWebView.setVisibility(View.GONE);
        contentWebView.setWebChromeClient(new WebChromeClient());
        contentWebView.setWebViewClient(new WebViewClient());

        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);

    }

//------------------------------------------------------------------------------------------------------------//

    @SuppressLint("SetJavaScriptEnabled")
    private void setupBottomNavigation() {
        bottomNavigationWebView = findViewById(R.id.webview_bottom_navigation);
        bottomNavigationWebView.addJavascriptInterface(new WebAppInterface(this), JAVASCRIPT_INTERFACE_NAME);
        bottomNavigationWebView.loadUrl(NAVIGATION_BAR_URL);

        WebSettings webSettings = bottomNavigationWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
    }

//------------------------------------------------------------------------------------------------------------//

    public static boolean hasPermissions(Context context, String... permissions) {
        // With a null context or a null array the loop is skipped and the method reports true;
        // otherwise it returns false at the first permission not granted.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

//------------------------------------------------------------------------------------------------------------//

    private void requestPermissions() {
        int RequestPermissionCode = 1;
        String[] permissions = new String[]
                {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                };

        if(!hasPermissions(MainActivity.this, permissions))
        {
            // Only asks when at least one of the three is missing; the answer arrives through the
            // permission callback, not onActivityResult.
            ActivityCompat.requestPermissions(MainActivity.this, permissions, RequestPermissionCode);
        }
    }

//------------------------------------------------------------------------------------------------------------//

    @Override
    public void onBackPressed() {

        // Returns null until showTabs has created the switcher overlay, hence the null check.
        WebView activeWindowsWebView = findViewById(ACTIVE_WINDOWS_WEB_VIEW_ID);

        // An open tab switcher takes the back press first, so back closes the switcher before it
        // navigates the page.
        if (activeWindowsWebView != null && activeWindowsWebView.getVisibility() == View.VISIBLE) {
            activeWindowsWebView.setVisibility(View.GONE);
        } else {
            goBack();
        }
    }

//------------------------------------------------------------------------------------------------------------//

    private WebView getActiveWebView() {
        // Looks the tab up by view id; returns null if no view carries activeTabId, for example
        // after that view was removed.
        return findViewById(activeTabId);
    }

//------------------------------------------------------------------------------------------------------------//

    private void loadUrl(String url) {
        // Navigates whatever tab is active at call time, so createNewTab must add the new view and
        // set activeTabId before calling this.
        getActiveWebView().loadUrl(url);
    }

//------------------------------------------------------------------------------------------------------------//

    private void goBack() {
        WebView webView = getActiveWebView();

        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
    }

//------------------------------------------------------------------------------------------------------------//

    private void goForward() {
        WebView webView = getActiveWebView();

        if (webView != null && webView.canGoForward()) {
            webView.goForward();
        }
    }

//------------------------------------------------------------------------------------------------------------//

    private int generateTabId() {
        // Pre-increment, so the first tab gets id 1 and ids never repeat.
        return ++tabIdCounter;
    }

//------------------------------------------------------------------------------------------------------------//

    private void showBottomSheet() {
        View dialogView = getLayoutInflater().inflate(R.layout.bottom_sheet, null);
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(dialogView);

        // Each option dismisses the sheet before acting so the sheet doesn't stay over the page
        // that loads next.
        dialogView.findViewById(R.id.bottom_sheet_settings).setOnClickListener(v -> {
            dialog.dismiss();
            showSettings();
        });

        dialogView.findViewById(R.id.bottom_sheet_bookmarks).setOnClickListener(v -> {
            dialog.dismiss();
            showBookmarks();
        });

        dialogView.findViewById(R.id.bottom_sheet_reload).setOnClickListener(v -> {
            dialog.dismiss();
            getActiveWebView().reload();
        });

        dialogView.findViewById(R.id.bottom_sheet_new_tab).setOnClickListener(v -> {
            dialog.dismiss();
            createNewTab(TAB_CREATE_URL);
        });

        dialog.show();
    }

//------------------------------------------------------------------------------------------------------------//

    public void showSettings() {
        // Opens in the current tab rather than in an overlay WebView.
        loadUrl(SETTINGS_URL);
    }

//------------------------------------------------------------------------------------------------------------//

    public void showBookmarks() {
        loadUrl(BOOKMARKS_URL);
    }

//------------------------------------------------------------------------------------------------------------//

    private void showTab(int id) {
        WebView activeWebView = getActiveWebView();

        if (activeWebView != null) {
            activeWebView.setVisibility(View.GONE);
        }

        // Called from the switcher overlay, so the overlay is expected to exist here.
        WebView allWindowsWebView = findViewById(ACTIVE_WINDOWS_WEB_VIEW_ID);

        allWindowsWebView.setVisibility(View.GONE);

        WebView newActiveWebView = findViewById(id);

        newActiveWebView.setVisibility(View.VISIBLE);

        // Set before updateUrl, because updateUrl files the display text under activeTabId.
        activeTabId = id;

        updateUrl(newActiveWebView);
    }

//------------------------------------------------------------------------------------------------------------//

    private void updateUrl(WebView activeWebView) {
        String url = activeWebView.getUrl();

        if (!url.startsWith("file:///") && !url.contains("google.com/search") && !url.contains("cse.google.com") && !url.contains("portal.example") && !url.contains("app.example")) {
            tabIdToDisplayUrlMap.put(activeTabId, url);
            // The map entry was just written, so both arguments carry the same escaped address.
            topUrlBarWebView.evaluateJavascript("setUrl('" + escapeJavascript(tabIdToDisplayUrlMap.get(activeTabId)) + "', '" + escapeJavascript(url) + "');", null);
        } else {
            // On custom search result pages the typed term becomes the tab's stored display text,
            // so the bar keeps showing the query.
            if(url.contains("cse.google.com")) {
                tabIdToDisplayUrlMap.put(activeTabId, searchWhat);
            }
            topUrlBarWebView.evaluateJavascript("setUrl('" + escapeJavascript(searchWhat) + "', '" + escapeJavascript(url) + "');", null);
        }
    }

//------------------------------------------------------------------------------------------------------------//

    private static String escapeJavascript(String text) {
        // Makes text safe inside a single-quoted JavaScript literal. Backslashes are doubled first
        // so the escapes added later aren't doubled again; for example a'b\c becomes a\'b\\c.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

//------------------------------------------------------------------------------------------------------------//

    private void clearUrl() {
        // Empties both setUrl arguments, so the bar shows no address while a new tab loads.
        topUrlBarWebView.evaluateJavascript("setUrl('', '');", null);
    }

//------------------------------------------------------------------------------------------------------------//

    public void showTabs() {
        // The snapshot directory path is passed to the switcher page in Base64 so its slashes
        // survive as a query parameter.
        String path = getMediaStorageDirectory(MEDIA_STORAGE_DIRECTORY);
        byte[] data = path.getBytes(StandardCharsets.UTF_8);
        String base64 = Base64.encodeToString(data, Base64.DEFAULT);
        StringBuilder ids = new StringBuilder();

        for (BrowserTab tab : tabs) {
            // Tabs whose view is missing are skipped, so their ids don't reach the switcher.
            WebView webView = findViewById(tab.getId());

            if (webView != null) {
                Bitmap bitmap = getWebViewAsBitmap(webView);
                // Writes <tab id>.jpg into the snapshot folder, replacing the previous snapshot of
                // that tab.
                storeImage(bitmap, Integer.toString(webView.getId()));
                // Every id is followed by a dash, so tabs 1 and 3 produce "1-3-".
                ids.append(webView.getId()).append("-");
            }
        }

        WebView allWindowsWebView = findViewById(ACTIVE_WINDOWS_WEB_VIEW_ID);
        String activeWindowsUrl = String.format(ACTIVE_WINDOWS_URL_TEMPLATE, base64, ids);

        if (allWindowsWebView != null) {
            allWindowsWebView.setVisibility(View.VISIBLE);
            // The overlay is raised above the tab views added after it, then reloaded so it reads
            // the fresh snapshots and id list.
            allWindowsWebView.getParent().bringChildToFront(allWindowsWebView);
            allWindowsWebView.loadUrl(activeWindowsUrl);
        } else {
            // First call: creates the overlay with the fixed id, so later calls take the branch
            // above.
            showFullscreenWebView(activeWindowsUrl, ACTIVE_WINDOWS_WEB_VIEW_ID);
        }
    }

//------------------------------------------------------------------------------------------------------------//

    @SuppressLint("SetJavaScriptEnabled")
    public void createNewTab(String url) {
        int tabId = generateTabId();
        clearUrl();

        // The new tab starts with no search term, so updateUrl shows a blank bar for its start
        // page.
        searchWhat = "";

        // Seeds the entry so the new tab has display text before its first page finishes loading.
        tabIdToDisplayUrlMap.put(tabId, "");

        WebView webView = new WebView(this);

        webView.setId(tabId);

        webView.addJavascriptInterface(new WebAppInterface(this), JAVASCRIPT_INTERFACE_NAME);

        // Downloads are not saved in the app; the file URL goes to whatever external app handles
        // ACTION_VIEW.
        webView.setDownloadListener((fileUrl, userAgent, contentDisposition, mimeType, contentLength) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(fileUrl));
            startActivity(intent);
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Needed so window.open and target links reach onCreateWindow below.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setBuiltInZoomControls(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Returning false declines the window, so the page's popup doesn't open.
                if (popupBlocker) {
                    return false;
                }

                // This WebView is never added to the layout; it only catches the popup's first
                // navigation.
                WebView newWebView = new WebView(MainActivity.this);

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                // The transport must hold the new WebView before the message is sent, since
                // sending it hands that view back to the opener.
                transport.setWebView(newWebView);

                resultMsg.sendToTarget();

                // Popup windows open their target in the active tab instead
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String newWebViewUrl) {
                        loadUrl(newWebViewUrl);
                        return true;
                    }
                });

                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                return showFileChooser(filePathCallback);
            }

            @Override
            public void onProgressChanged(WebView webView, int progress) {
                // Sent for every tab, including background ones, so the bar's progress can reflect
                // a tab that isn't shown.
                topUrlBarWebView.evaluateJavascript("updateProgress(" + progress + ")", null);
                if (progress == 100) {
                    // Only the shown tab's page goes to the URL bar and the back/forward buttons
                    if (webView.getId() == activeTabId) {
                        updateUrl(webView);

                        if (webView.canGoForward()) {
                            bottomNavigationWebView.evaluateJavascript("toggleForwardButton(1);", null);
                        } else {
                            bottomNavigationWebView.evaluateJavascript("toggleForwardButton(0);", null);
                        }
                        if (webView.canGoBack()) {
                            bottomNavigationWebView.evaluateJavascript("toggleBackButton(1);", null);
                        } else {
                            bottomNavigationWebView.evaluateJavascript("toggleBackButton(0);", null);
                        }
                    }

                    String currentUrl = webView.getUrl();
                    // Tidies custom search result pages once loading completes. The script waits
                    // (1000 ms for partner-pub pages, 500 ms otherwise) and then hides the search
                    // form, the more-results link and the branding. On partner-pub pages it also
                    // prepends image, video, news and map links built from the escaped term. The
                    // moreInfo check keeps a second 100% event from stacking the links twice.
                    if (currentUrl.contains("cse.google.com")) {
                        String term = escapeJavascript(searchWhat);
                        String customJS = (currentUrl.contains("partner-pub")) ? "setTimeout(function(){ if(document.getElementById('moreInfo') === null){document.getElementById('cse-search-form').style.display = 'none'; document.getElementById('cse-header').innerHTML = '<div id=\"moreInfo\" style=\"display: absolute; left: 0px; top: 0px; z-index: 999999; width: 100%; height: 54px; padding: 10px; display: flex; flex-direction: row;\"><span style=\"margin: 10px;\"><a href=\"https://www.google.com/search?hl=en&tbm=isch&source=hp&q=" + term + "\">IMAGES</a></span><span style=\"margin: 10px;\"><a href=\"https://www.google.com/search?hl=en&tbm=vid&source=hp&ei=GQuXX8COKL7E0PEP4r-GsA8&q=" + term + "\">VIDEOS</a></span><span style=\"margin: 10px;\"><a href=\"https://www.google.com/search?hl=en&tbm=nws&source=hp&ei=GQuXX8COKL7E0PEP4r-GsA8&q=" + term + "\">NEWS</a></span><span style=\"margin: 10px;\"><a href=\"https://www.google.com/maps?q=" + term + "&bih=812&biw=375&prmd=ivmn&hl=en&um=1&ie=UTF-8&sa=X&ved=0ahUKEwjsg6brhMbsAhWEqZ4KHUoXCNAQ_AUIFigD\">MAPS</a></span></div>' + document.getElementById('cse-header').innerHTML; document.getElementsByClassName('gcsc-find-more-on-google-root')[0].style.display = 'none'; document.getElementsByClassName('gcsc-branding')[0].style.display = 'none';}},1000);" : "setTimeout(function(){ if(document.getElementById('moreInfo') === null){document.getElementById('cse-search-form').style.display = 'none'; document.getElementsByClassName('gcsc-find-more-on-google-root')[0].style.display = 'none'; document.getElementsByClassName('gcsc-branding')[0].style.display = 'none';}},500);";
                        webView.evaluateJavascript(customJS, null);

                    }

                }

            }

        });

        webView.setWebViewClient(new WebViewClient());

        try{
            // getCurrentFocus() returns null when nothing has focus; the resulting exception is
            // swallowed so tab creation continues.
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception e){}

        WebView activeWebView = getActiveWebView();

        if (activeWebView != null) {
            activeWebView.setVisibility(View.GONE);
        }

        // Added on top of the content area with contentWebView's params; the previous tab was
        // hidden just above so only the new one shows.
        addContentView(webView, contentWebView.getLayoutParams());

        BrowserTab tab = new BrowserTab(tabId);
        tabs.add(tab);

        // Set only after the view is added, because loadUrl below finds the tab through this id.
        activeTabId = tab.getId();

        setTabCount();

        loadUrl(url);
    }

//------------------------------------------------------------------------------------------------------------//

    private void setTabCount() {
        // The count comes from tabs, so it must be called after tabs is changed.
        bottomNavigationWebView.evaluateJavascript("setTabCount(" + tabs.size() + ")", null);
    }

//------------------------------------------------------------------------------------------------------------//

    @SuppressLint("WrongConstant")
    private boolean showFileChooser(ValueCallback<Uri[]> filePathCallback) {
        // A still-pending earlier callback is answered with null, which tells the waiting page its
        // pick was cancelled before a new request replaces it.
        if (this.uploadMessage != null) {
            this.uploadMessage.onReceiveValue(null);
            this.uploadMessage = null;
        }

        //BROWSE
        this.uploadMessage = filePathCallback;

        try {
            //CAMERA
            String path = getMediaStorageDirectory(CAMERA_STORAGE_DIRECTORY) + "IMG_" + System.currentTimeMillis() + ".jpg";

            File file = new File(path);

            capturedImageUri = Uri.fromFile(file);

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);

            //GALLERY
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            Intent chooserIntent = Intent.createChooser(contentSelectionIntent, "Image Chooser");
            // The camera intent is offered next to the image picker as an extra choice in the same
            // chooser.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{takePictureIntent});

            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
        }
        catch (Exception e){
            Toast.makeText(getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
        }

        // Returns true in every case, which tells WebView the app has taken charge of the
        // callback.
        return true;
    }

//------------------------------------------------------------------------------------------------------------//

    @SuppressLint("SetJavaScriptEnabled")
    public void showFullscreenWebView(String url, int id) {
        WebView webView = new WebView(this);
        webView.setId(id);

        WebSettings webSettings = webView.getSettings();
        // Unlike tabs, overlays allow mixed content, skip the cache so every load is fresh, and
        // let file URL pages reach other file URLs and any origin.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setBuiltInZoomControls(true);
        webView.addJavascriptInterface(new WebAppInterface(this), JAVASCRIPT_INTERFACE_NAME);

        webView.setDownloadListener((fileUrl, userAgent, contentDisposition, mimeType, contentLength) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(fileUrl));
            startActivity(intent);
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Overlay popups bypass popupBlocker and are never attached; the default client
                // lets the popup load inside that hidden view.
                WebView newWebView = new WebView(MainActivity.this);

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);

                resultMsg.sendToTarget();

                newWebView.setWebViewClient(new WebViewClient());

                return true;
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                return showFileChooser(filePathCallback);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                topUrlBarWebView.evaluateJavascript("updateProgress(" + progress + ")", null);

                if (progress == 100) {
                    // updateUrl files display text under activeTabId, so an overlay's page updates
                    // the current tab's entry.
                    updateUrl(view);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient());

        // An empty url opens the start page; the keyboard is hidden only when a url is given.
        if(url.length() == 0){
            webView.loadUrl(TAB_CREATE_URL);
        }else{
            try{
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
            catch (Exception e){}

            webView.loadUrl(url);
        }

        // Full-screen and added last, so the overlay covers the bars and tabs until hidden or
        // removed.
        addContentView(webView, new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

//------------------------------------------------------------------------------------------------------------//

    private void closeTab(int id) {
        WebView closingWebView = findViewById(id);
        try {
            // ViewGroup implements ViewManager, so the tab is detached from its container; if no
            // view has this id the exception is swallowed and the list update below still runs.
            ViewParent parent = closingWebView.getParent();

            if (parent instanceof ViewManager) {
                ViewManager manager = (ViewManager) parent;
                manager.removeView(closingWebView);
            }
        } catch (Exception ignored) {}

        // Closing the only tab empties the list, hides the switcher and opens a fresh start tab,
        // so the list is never left empty.
        if (tabs.size() == 1) {
            tabs.remove(0);
            tabIdToDisplayUrlMap.remove(id);

            // The last tab closed: a new one takes its place, as the overview's "New tab" does
            WebView allWindowsWebView = findViewById(ACTIVE_WINDOWS_WEB_VIEW_ID);
            if (allWindowsWebView != null) {
                allWindowsWebView.setVisibility(View.GONE);
            }
            createNewTab(TAB_CREATE_URL);
        } else {
            WebView activeWebView = getActiveWebView();

            if (activeWebView != null) {
                activeWebView.setVisibility(View.GONE);
            }

            // indexOf compares with BrowserTab.equals, so this fresh instance must equal the
            // stored tab for its position to be found.
            int closingTabIndex = tabs.indexOf(new BrowserTab(id));

            // The tab next to the closed one becomes active, whichever tab was active before. With
            // tabs [1,2,3]: closing 3 selects 2, closing 1 selects 2, closing 2 selects 1.
            if (closingTabIndex == tabs.size() - 1) {
                activeTabId = tabs.get(tabs.size() - 2).getId();
            } else if (closingTabIndex == 0) {
                activeTabId = tabs.get(1).getId();
            } else {
                activeTabId = tabs.get(closingTabIndex - 1).getId();
            }

            // Removed only after the neighbour is chosen, since the index choice above reads the
            // list before removal.
            tabs.remove(closingTabIndex);

            getActiveWebView().setVisibility(View.VISIBLE);

            tabIdToDisplayUrlMap.remove(id);

            setTabCount();
        }
    }

//------------------------------------------------------------------------------------------------------------//

    private Bitmap getWebViewAsBitmap(WebView webView) {
        // Captures the view at its current width and height in 4-byte ARGB pixels, so a 1080x1920
        // view needs about 8.3 MB before JPEG compression.
        Bitmap returnedBitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        webView.draw(canvas);
        return returnedBitmap;
    }

//------------------------------------------------------------------------------------------------------------//

    private void storeImage(Bitmap image, String name) {
        File pictureFile = new File(getMediaStorageDirectory(MEDIA_STORAGE_DIRECTORY) + name + ".jpg");

        try {
            // append=false overwrites an earlier snapshot of the same tab.
            FileOutputStream fileOutputStream = new FileOutputStream(pictureFile,false);
            // JPEG at quality 80; write errors only show a toast and the switcher carries on.
            image.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

//------------------------------------------------------------------------------------------------------------//

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private String getMediaStorageDirectory(String subDir) {
        // Tab snapshots stay in the app's own storage; camera pictures go to the shared Pictures folder
        File mediaStorageDir = new File(subDir.equals(MEDIA_STORAGE_DIRECTORY) ? getCacheDir() :
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), subDir);

        // mkdirs creates any missing parent folders; its result is ignored, so a folder that can't
        // be made surfaces later as a file error.
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }

        // The trailing separator lets callers append a file name directly.
        return mediaStorageDir.getPath() + File.separator;
    }

    private void ScanQR() {
        Intent intent = new Intent(MainActivity.this, BarcodeCaptureActivity.class);
        // Shares the file chooser's request code, so its result also passes through the chooser
        // branch of onActivityResult, which returns at once when no upload is pending.
        startActivityForResult(intent, FILECHOOSER_RESULTCODE);
    }

//------------------------------------------------------------------------------------------------------------//

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A scan result must carry data; its "Barcode" extra is passed to the page's AuthorizeQR
        // function as an escaped single-quoted string.
        if ((requestCode == FILECHOOSER_RESULTCODE) && (resultCode == CommonStatusCodes.SUCCESS) && (data != null))
        {
            Barcode barcode = data.getParcelableExtra("Barcode");

            WebView webView = getActiveWebView();

            if (webView != null)
            {
                webView.evaluateJavascript("AuthorizeQR('"+escapeJavascript(barcode.displayValue)+"');", null);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (requestCode == FILECHOOSER_RESULTCODE)
            {
                // Nothing to answer when no page is waiting, for example after a QR scan.
                if (null == this.uploadMessage)
                {
                    return;
                }

                try {
                    if (resultCode == RESULT_OK)
                    {
                        // With EXTRA_OUTPUT set the camera returns no data, so null data means the
                        // photo was written to capturedImageUri; otherwise data holds the picked
                        // content URI.
                        Uri result = (data == null) ? capturedImageUri : data.getData();
                        Uri[] results = new Uri[]{result};
                        this.uploadMessage.onReceiveValue(results);
                        this.uploadMessage = null;
                    }
                    else
                    {
                        // Any result other than RESULT_OK is passed back as null, which the page
                        // treats as a cancelled pick.
                        this.uploadMessage.onReceiveValue(null);
                        this.uploadMessage = null;
                    }
                }
                catch (Exception e){
                    Toast.makeText(getApplicationContext(), "activity: "+e, Toast.LENGTH_LONG).show();
                }

            }
            else if (requestCode == REQUEST_SELECT_FILE)
            {
                if (null == this.uploadMessage)
                {
                    return;
                }
                // parseResult turns the result code and intent into the Uri array the page
                // expects, or null.
                this.uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                this.uploadMessage = null;
            }
        }
        else
        {
            if (requestCode == FILECHOOSER_RESULTCODE)
            {
                if (null == mUploadMessage)
                {
                    return;
                }
                Uri result = null;

                try {
                    // Only an OK result with data yields a Uri; every other case answers the page
                    // with null.
                    if (resultCode != RESULT_OK) {
                        result = null;
                    } else {
                        result = data == null ? null : data.getData();
                    }
                }
                catch (Exception e) {}

                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }

    }

//------------------------------------------------------------------------------------------------------------//

    public class WebAppInterface {

        /**
         * The activity whose UI thread runs every command.
         */
        MainActivity myAct;
        WebAppInterface(MainActivity activity) {
            myAct = activity;
        }

        @SuppressLint("SetJavaScriptEnabled")
        @JavascriptInterface
        public void Command(String command) {
            // Splits on runs of whitespace: the first token is the command, the rest are
            // arguments. For example "showTab 3" gives ["showTab","3"], so an argument such as a
            // search term must be a single token.
            final String[] cmds = command.split("\\s+");
            // JavaScript calls arrive off the UI thread, so all view work is posted to it. webView
            // is read once here, before any command changes the active tab.
            myAct.runOnUiThread(() -> {
                WebView webView = getActiveWebView();
                // Commands match case-insensitively; each check is a separate if, but the names
                // differ, so at most one branch runs.
                String commandLowercase = cmds[0].toLowerCase();

                if (commandLowercase.equals("navigateto")) {
                        InputMethodManager imm = (InputMethodManager) myAct.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(webView.getRootView().getWindowToken(), 0);

                        searchWhat = "";
                        // Clearing searchWhat first makes updateUrl show the real address once the
                        // page loads.
                        loadUrl(cmds[1]);
                }

                if (cmds[0].equalsIgnoreCase("navigatetowithsearch")) {
                    InputMethodManager imm = (InputMethodManager) myAct.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(webView.getRootView().getWindowToken(), 0);

                    // Stored before loading so updateUrl can show the term when the results page
                    // finishes.
                    searchWhat = cmds[2];

                    loadUrl(cmds[1]);
                }

                if (commandLowercase.equals("newtabwithurl")) {
                    searchWhat = "";
                    createNewTab(cmds[1]);
                }

                if (commandLowercase.equals("backward")) {
                    goBack();
                }

                if (commandLowercase.equals("forward")) {
                    goForward();
                }

                if (commandLowercase.equals("refresh")) {
                    webView.reload();
                }

                if (commandLowercase.equals("authorizeqr")) {
                    ScanQR();
                }

                if (commandLowercase.equals("newwindow")) {
                    WebView allWindowsWebView = MainActivity.this.findViewById(ACTIVE_WINDOWS_WEB_VIEW_ID);
                    allWindowsWebView.setVisibility(View.GONE);
                    createNewTab(TAB_CREATE_URL);
                }

                if (commandLowercase.equals("closewindows")) {
                    WebView allWindowsWebView = MainActivity.this.findViewById(ACTIVE_WINDOWS_WEB_VIEW_ID);
                    allWindowsWebView.setVisibility(View.GONE);
                    showTab(activeTabId);
                }

                if (commandLowercase.equals("closetab")) {
                    // A non-numeric argument makes parseInt throw NumberFormatException on the UI
                    // thread.
                    int tabIdToClose = Integer.parseInt(cmds[1]);
                    closeTab(tabIdToClose);
                }

                if (commandLowercase.equals("showtab")) {
                    int tabIdToShow = Integer.parseInt(cmds[1]);
                    showTab(tabIdToShow);
                }

                if (commandLowercase.equals("showtabs")) {
                    showTabs();
                }

                if (commandLowercase.equals("showmenu")) {
                    showBottomSheet();
                }

                if (commandLowercase.equals("closesettings")) {
                    WebView settingsWindowsWebView = MainActivity.this.findViewById(SETTINGS_WEB_VIEW_ID);
                    if (settingsWindowsWebView != null) {
                        settingsWindowsWebView.setVisibility(View.GONE);
                    }
                }

                if (commandLowercase.equals("settings")) {
                    showSettings();
                }

                if (commandLowercase.equals("closesocial")) {
                    WebView socialWindowsWebView = MainActivity.this.findViewById(SOCIAL_WEB_VIEW_ID);
                    if (socialWindowsWebView != null) {
                        socialWindowsWebView.setVisibility(View.GONE);
                    }
                }

                if (cmds[0].equalsIgnoreCase("popupBlocker")) {
                    // Any argument other than "1" switches blocking off.
                    popupBlocker = false;

                    if (cmds[1].equalsIgnoreCase("1")) {
                        popupBlocker = true;
                    }
                }
            });
        }
    }
}
