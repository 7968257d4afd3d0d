/*
 * Drives MainActivity end to end through Host and checks what each command causes: page loads,
 * scripts sent to the URL and bottom bars, tab visibility, started activities and dialogs. Tabs
 * are WebViews found by view id, numbered from 1 in creation order, and the tabs overview is the
 * WebView with id 9997. lastScript reads only the most recent JavaScript evaluated in a WebView,
 * so a bar assertion sees just its latest update.
 */
package com.talvazo.billiebodega;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The page every new tab loads, as the launch, newwindow and menu new-tab tests assert.
     */
    private static final String TAB_CREATE_URL = "https://app.example/app?uid=a6e72034-d8de-4a22-b908-806e82473e48";
    /**
     * Loaded into the active tab both by the settings command and by the menu's settings item.
     */
    private static final String SETTINGS_URL = "https://app.example/app?uid=7dc1e0f9-eb6e-4f6d-be27-7902bc7915ad";
    /**
     * Loaded into the active tab by the menu's bookmarks item.
     */
    private static final String BOOKMARKS_URL = "https://app.example/app?uid=494e0a60-dff2-4d5d-a4b1-c2d4d4c9ddee";

    private final Host host = new Host();

    /**
     * The view id equals the tab number, and a closed tab gives null.
     */
    private WebView tab(int id) {
        return host.activity.findViewById(id);
    }

    /**
     * Fails if more than one WebView is visible, so every use also checks that only one tab shows;
     * returns null when none does.
     */
    private WebView shownTab() {
        WebView shown = null;
        for (WebView webView : host.webViews()) {
            if (webView.getVisibility() == View.VISIBLE) {
                assertNull("one tab shown", shown);
                shown = webView;
            }
        }
        return shown;
    }

    private static String lastScript(WebView webView) {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void launchLoadsTheBarsAndTheFirstTabAndAsksForPermissions() throws Exception {
        assertFalse(host.activity.getSupportActionBar().isShowing());
        assertEquals("file:///android_asset/nav/url.html", shadowOf(host.urlBar()).getLastLoadedUrl());
        assertEquals("file:///android_asset/nav/nav.html", shadowOf(host.bottomBar()).getLastLoadedUrl());
        // open throws when an asset is absent, so this proves the bar and overview pages are
        // packaged.
        for (String page : new String[]{"nav/url.html", "nav/nav.html", "windows.html"}) {
            host.activity.getAssets().open(page).close();
        }
        assertEquals(1, host.webViews().size());
        assertEquals(tab(1), shownTab());
        assertEquals(TAB_CREATE_URL, shadowOf(tab(1)).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, tab(1).getSettings().getMixedContentMode());
        assertFalse(tab(1).getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(tab(1).getSettings().getAllowUniversalAccessFromFileURLs());

        // Only the last request is checked, so all three permissions must be asked for in one
        // request and in this order.
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
    }

    @Test
    public void navigateToLoadsTheAddressAndShowsItAndTheProgress() {
        host.command("navigateto https://example.org/");

        assertEquals("https://example.org/", shadowOf(tab(1)).getLastLoadedUrl());
        assertEquals("setUrl('https://example.org/', 'https://example.org/');", lastScript(host.urlBar()));

        // Progress reaches the URL bar as updateProgress with the raw percentage.
        shadowOf(tab(1)).getWebChromeClient().onProgressChanged(tab(1), 40);
        assertEquals("updateProgress(40)", lastScript(host.urlBar()));

        // setUrl's arguments are single-quoted JavaScript strings, so an apostrophe must arrive
        // escaped with a backslash.
        host.command("navigateto https://example.org/it's");
        assertEquals("setUrl('https://example.org/it\\'s', 'https://example.org/it\\'s');", lastScript(host.urlBar()));
    }

    @Test
    public void searchShowsTheTermAndCleansUpSearchPages() {
        // The word after the address is the term shown first in the bar, and the address before it
        // is what loads.
        host.command("navigatetowithsearch https://www.google.com/search?q=cats cats");
        assertEquals("https://www.google.com/search?q=cats", shadowOf(tab(1)).getLastLoadedUrl());
        assertEquals("setUrl('cats', 'https://www.google.com/search?q=cats');", lastScript(host.urlBar()));
        // An ordinary search page gets no script injected.
        assertNull(lastScript(tab(1)));

        // A cse address whose cx starts with partner-pub gets a script with image and maps links
        // for the term. Other cse addresses get one mentioning gcsc-branding, without those links.
        host.command("navigatetowithsearch https://cse.google.com/cse?cx=partner-pub-1:2&q=dogs dogs");
        assertTrue(lastScript(tab(1)).contains("tbm=isch&source=hp&q=dogs\">IMAGES</a>"));
        assertTrue(lastScript(tab(1)).contains("maps?q=dogs&"));

        host.command("navigatetowithsearch https://cse.google.com/cse?cx=1:2&q=owls owls");
        assertTrue(lastScript(tab(1)).contains("gcsc-branding"));
        assertFalse(lastScript(tab(1)).contains("IMAGES"));
        assertEquals("setUrl('owls', 'https://cse.google.com/cse?cx=1:2&q=owls');", lastScript(host.urlBar()));
    }

    @Test
    public void backAndForwardMoveThroughTheActiveTabsHistory() {
        host.command("navigateto https://example.org/");
        // toggleBackButton gets 1 when the active tab can go back and 0 when it can't.
        assertEquals("toggleBackButton(1);", lastScript(host.bottomBar()));

        host.command("backward");
        assertEquals(TAB_CREATE_URL, tab(1).getUrl());
        assertEquals("toggleBackButton(0);", lastScript(host.bottomBar()));
        assertTrue(tab(1).canGoForward());

        host.command("forward");
        assertEquals("https://example.org/", tab(1).getUrl());
        assertEquals("toggleBackButton(1);", lastScript(host.bottomBar()));

        // With the overview open, the first back press only hides it and leaves the tab's history
        // alone.
        host.command("showtabs");
        host.activity.onBackPressed();
        assertEquals(View.GONE, tab(9997).getVisibility());
        assertEquals("https://example.org/", tab(1).getUrl());

        // The second press goes back in the tab. engine() runs afterwards because onBackPressed
        // doesn't go through Host.command.
        host.activity.onBackPressed();
        host.engine();
        assertEquals(TAB_CREATE_URL, tab(1).getUrl());
    }

    @Test
    public void backWithNoHistoryDoesNothing() {
        // With only the launch page in history, backward, the back key and forward never call
        // goBack or goForward.
        host.command("backward");
        host.activity.onBackPressed();
        host.command("forward");

        assertEquals(0, shadowOf(tab(1)).getGoBackInvocations());
        assertEquals(0, shadowOf(tab(1)).getGoForwardInvocations());
        assertEquals(TAB_CREATE_URL, tab(1).getUrl());
    }

    @Test
    public void refreshReloadsTheActiveTab() {
        // The new tab becomes the active one, so refresh reloads tab 2 and leaves tab 1 alone.
        host.command("newtabwithurl https://example.com/");
        host.command("refresh");

        assertEquals(1, shadowOf(tab(2)).getReloadInvocations());
        assertEquals(0, shadowOf(tab(1)).getReloadInvocations());
    }

    @Test
    public void newTabIsShownWithTheNextIdAndCounted() {
        // send skips the engine step, showing that the count and the switch happen at once rather
        // than on page load.
        host.send("newtabwithurl https://example.com/");

        assertEquals("setTabCount(2)", lastScript(host.bottomBar()));
        assertEquals(tab(2), shownTab());
        assertEquals(View.GONE, tab(1).getVisibility());
        assertEquals("https://example.com/", shadowOf(tab(2)).getLastLoadedUrl());

        // Progress from a hidden tab still reaches the URL bar, but the tab count stays as it was.
        shadowOf(tab(1)).getWebChromeClient().onProgressChanged(tab(1), 100);
        assertEquals("updateProgress(100)", lastScript(host.urlBar()));
        assertEquals("setTabCount(2)", lastScript(host.bottomBar()));
    }

    @Test
    public void tabsOverviewSavesEachTabAndSwitchesTabs() {
        host.command("newtabwithurl https://example.com/");
        host.command("showtabs");

        // Each tab is saved as <id>.jpg in a folder under the cache directory, not in the public
        // pictures folder.
        String folder = new File(host.activity.getCacheDir(), "WaveBrowser").getPath() + File.separator;
        assertTrue(new File(folder + "1.jpg").length() > 0);
        assertTrue(new File(folder + "2.jpg").length() > 0);
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "WaveBrowser/1.jpg").exists());
        assertEquals(View.VISIBLE, tab(9997).getVisibility());
        // The overview page receives the folder path Base64-encoded as root, and the ids each
        // followed by a dash: tabs 1 and 2 give ids=1-2-.
        String root = Base64.encodeToString(folder.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        assertEquals("file:///android_asset/windows.html?root=" + root + "&ids=1-2-", tab(9997).getUrl());

        host.command("showtab 1");
        assertEquals(tab(1), shownTab());
        // Switching to tab 1 sends setUrl with an empty first argument and the tab's URL as the
        // second.
        assertEquals("setUrl('', '" + TAB_CREATE_URL + "');", lastScript(host.urlBar()));

        host.command("showtabs");
        // newwindow from the overview creates tab 3, the next id, loading the new-tab page.
        host.command("newwindow");
        assertEquals(tab(3), shownTab());
        assertEquals(TAB_CREATE_URL, shadowOf(tab(3)).getLastLoadedUrl());
    }

    @Test
    public void closingATabMovesTheActiveTabToItsNeighbour() {
        host.command("newtabwithurl https://example.com/2");
        host.command("newtabwithurl https://example.com/3");
        host.command("newtabwithurl https://example.com/4");
        host.command("showtabs");

        // Each pair is the tab closed, then the tab shown once closewindows hides the overview:
        // closing 2 shows 1, closing 4 shows 3, and closing 1 shows 3. The count drops to 3, 2 and
        // then 1.
        int[][] closeThenShown = {{2, 1}, {4, 3}, {1, 3}};
        for (int i = 0; i < closeThenShown.length; i++) {
            host.send("closetab " + closeThenShown[i][0]);
            assertNull(tab(closeThenShown[i][0]));
            assertEquals("setTabCount(" + (3 - i) + ")", lastScript(host.bottomBar()));
            host.command("closewindows");
            assertEquals(tab(closeThenShown[i][1]), shownTab());
            host.command("showtabs");
        }

        // Closing the only tab creates tab 5, so one tab always remains and ids keep counting up,
        // and later commands go to that new tab.
        host.send("closetab 3");
        assertEquals(tab(5), shownTab());
        assertEquals("setTabCount(1)", lastScript(host.bottomBar()));
        host.command("navigateto https://example.org/");
        assertEquals("https://example.org/", shadowOf(tab(5)).getLastLoadedUrl());
    }

    @Test
    public void menuItemsDoTheirJobAndCloseTheSheet() {
        host.command("showmenu");
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // Each sheet item does its action and also dismisses the sheet.
        sheet.findViewById(R.id.bottom_sheet_reload).performClick();
        assertFalse(sheet.isShowing());
        assertEquals(1, shadowOf(tab(1)).getReloadInvocations());

        host.command("showmenu");
        sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.bottom_sheet_new_tab).performClick();
        assertFalse(sheet.isShowing());
        assertEquals(tab(2), shownTab());
        assertEquals(TAB_CREATE_URL, shadowOf(tab(2)).getLastLoadedUrl());
    }

    @Test
    public void settingsAndBookmarksLoadInTheActiveTab() {
        host.command("settings");
        assertEquals(SETTINGS_URL, shadowOf(tab(1)).getLastLoadedUrl());

        host.command("showmenu");
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_bookmarks).performClick();
        assertEquals(BOOKMARKS_URL, shadowOf(tab(1)).getLastLoadedUrl());

        host.command("navigateto https://example.org/");
        host.command("showmenu");
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_settings).performClick();
        assertEquals(SETTINGS_URL, shadowOf(tab(1)).getLastLoadedUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // After closesettings and closesocial, tab 1 is still the single shown view.
        host.command("closesettings");
        host.command("closesocial");
        assertEquals(tab(1), shownTab());
    }

    /**
     * Acts out a page opening a window: onCreateWindow gets a message carrying a WebViewTransport.
     * If it accepts, the WebView placed in the transport is asked, through its client, to load a
     * popup address.
     */
    private boolean openPopup(WebView tab) {
        WebView.WebViewTransport transport = tab.new WebViewTransport();
        Message message = new Handler(Looper.getMainLooper()).obtainMessage(0, transport);
        boolean opened = shadowOf(tab).getWebChromeClient().onCreateWindow(tab, false, true, message);
        if (opened) {
            shadowOf(transport.getWebView()).getWebViewClient()
                    .shouldOverrideUrlLoading(transport.getWebView(), "https://example.net/popup");
        }
        return opened;
    }

    @Test
    public void popupsOpenInTheActiveTabUnlessBlocked() {
        host.command("newtabwithurl https://example.com/");
        // With popupBlocker 0, the popup loads in the active tab, tab 2 here. With 1,
        // onCreateWindow returns false.
        host.command("popupBlocker 0");
        assertTrue(openPopup(tab(1)));
        assertEquals("https://example.net/popup", shadowOf(tab(2)).getLastLoadedUrl());

        host.command("popupBlocker 1");
        assertFalse(openPopup(tab(2)));
    }

    @Test
    public void qrSignInSendsTheScannedCodeToThePage() {
        // Clears earlier starts so the next started activity read below is the one this command
        // started.
        shadowOf(host.activity).clearNextStartedActivities();
        host.command("authorizeqr");
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        Intent scan = started.intent;
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(1, started.requestCode);

        // A SUCCESS result without data must send nothing to the page.
        shadowOf(host.activity).receiveResult(scan, CommonStatusCodes.SUCCESS, null);
        assertNull(lastScript(tab(1)));

        Barcode barcode = new Barcode();
        barcode.displayValue = "it's-42";
        // The scanned displayValue reaches the active tab as AuthorizeQR, with its apostrophe
        // escaped.
        shadowOf(host.activity).receiveResult(scan, CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", barcode));
        assertEquals("AuthorizeQR('it\\'s-42');", lastScript(tab(1)));
    }

    /**
     * Asserts the chrome client accepts the chooser by returning true, then returns the intent it
     * started for a result.
     */
    private Intent showFileChooser(ValueCallback<Uri[]> page) {
        assertTrue(shadowOf(tab(1)).getWebChromeClient().onShowFileChooser(tab(1), page, null));
        return shadowOf(host.activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void uploadSendsThePickedFileTheCamerasFileOrNull() {
        shadowOf(host.activity).clearNextStartedActivities();
        // A one-element array lets the lambda record what the page was given.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> page = uris -> received[0] = uris;

        Intent chooser = showFileChooser(page);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri picked = Uri.parse("content://media/external/images/1");
        // A picked file comes back as the result's data and reaches the page as a one-element
        // array.
        shadowOf(host.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);

        chooser = showFileChooser(page);
        // The chooser's first initial intent is the camera. An OK result with no data gives the
        // page the camera's EXTRA_OUTPUT Uri.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(host.activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)}, received[0]);

        chooser = showFileChooser(page);
        // Cancelling hands the page null, replacing the earlier value.
        shadowOf(host.activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void downloadOpensTheFilesUrl() {
        shadowOf(host.activity).clearNextStartedActivities();
        // A download is passed to another app as ACTION_VIEW on the file's URL instead of being
        // fetched here.
        shadowOf(tab(1)).getDownloadListener()
                .onDownloadStart("https://example.org/file.zip", "agent", "attachment", "application/zip", 10);

        Intent view = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/file.zip"), view.getData());
    }
}
