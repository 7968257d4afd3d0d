/*
 * Every command enters through the "android" interface that MainActivity registered on the URL-bar
 * WebView, and engine() then stands in for the engine's work. Each engine() pass sizes every
 * content-frame WebView from its margins. It adds the current URL to history only when that URL is
 * new. It fires onProgressChanged(100) once for each distinct URL-and-reload-count pair, tracked
 * in shownPages. Use command() for a full step, and send() alone to inspect state before any load
 * has been reported.
 */
package com.talvazo.billiebodega;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Android's part, under Robolectric: starts MainActivity as Android would, sends commands to the
 * object it registered as "android" the way its pages do, and does what the WebView engine does on a
 * device and Robolectric's WebView doesn't: gives each WebView of the content frame the size of its
 * place, keeps its history, and reports progress 100 to its WebChromeClient once a load is done.
 */
class Host {

    /**
     * Built and set up when the Host is constructed, so each new Host starts a fresh activity.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * The last URL-plus-reload-count each WebView was reported at 100% for. A changed value makes
     * engine() report again, so reloading the same URL counts as a new load.
     */
    private final Map<WebView, String> shownPages = new HashMap<>();

    Host() {
        engine();
    }

    /** A command from the app's pages, then the engine's part. */
    void command(String command) {
        send(command);
        engine();
    }

    /** A command from the app's pages, before the engine has loaded anything. */
    void send(String command) {
        MainActivity.WebAppInterface android =
                (MainActivity.WebAppInterface) shadowOf(urlBar()).getJavascriptInterface("android");
        android.Command(command);
        // Idles the main looper so anything the command posted has run before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void engine() {
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup frame = activity.findViewById(android.R.id.content);

        for (WebView webView : webViews()) {
            ViewGroup.MarginLayoutParams place = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
            // Robolectric performs no layout, so top, right and bottom come from the margins and
            // the frame size, and left keeps its default.
            webView.setTop(place.topMargin);
            webView.setRight(frame.getWidth());
            webView.setBottom(frame.getHeight() - place.bottomMargin);

            ShadowWebView engine = shadowOf(webView);
            String url = webView.getUrl();
            WebBackForwardList history = webView.copyBackForwardList();
            // The URL is pushed only when it differs from the current history item, so repeated
            // engine() passes add no duplicate entries.
            if (url != null && (history.getSize() == 0 || !url.equals(history.getCurrentItem().getUrl()))) {
                engine.pushEntryToHistory(url);
            }
            WebChromeClient chrome = engine.getWebChromeClient();
            String page = url + " " + engine.getReloadInvocations();
            if (url != null && chrome != null && !page.equals(shownPages.put(webView, page))) {
                chrome.onProgressChanged(webView, 100);
                // Idles again so anything the progress callback posted runs before the next
                // WebView is handled.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** The tabs and the tabs overview: the WebViews that MainActivity adds to its content frame. */
    List<WebView> webViews() {
        ViewGroup frame = activity.findViewById(android.R.id.content);
        List<WebView> webViews = new ArrayList<>();
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof WebView) {
                webViews.add((WebView) frame.getChildAt(i));
            }
        }
        return webViews;
    }

    WebView urlBar() {
        return activity.findViewById(R.id.webview_top_url_bar);
    }

    WebView bottomBar() {
        return activity.findViewById(R.id.webview_bottom_navigation);
    }
}
