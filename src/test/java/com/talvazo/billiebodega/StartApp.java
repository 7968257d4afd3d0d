/*
 * Replays a semicolon-separated command list through one Host. After the start and after each
 * command, it prints every WebView's role, visibility and URL, the last script each bar received,
 * any dialog still showing and the next activity started.
 */
package com.talvazo.billiebodega;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app in Robolectric, its Android host, and sends it the commands given as
 * -Dcommands="navigateto https://example.org/;showtabs;…" as its pages would, printing after each
 * what the app did. Not a test: README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() {
        Host host = new Host();
        print(host, "(started)");

        // With the property unset there are no commands to run. Blank items from empty, doubled or
        // trailing semicolons are skipped, and the rest are trimmed.
        for (String command : System.getProperty("commands", "").split(";")) {
            if (!command.isBlank()) {
                host.command(command.trim());
                print(host, command.trim());
            }
        }
    }

    private static void print(Host host, String command) {
        StringBuilder out = new StringBuilder("\n> ").append(command).append('\n');
        for (WebView webView : host.webViews()) {
            boolean shown = webView.getVisibility() == View.VISIBLE;
            // Ids below 9997 are tabs; 9997 and above is the tabs overview.
            String name = webView.getId() < 9997 ? "tab " + webView.getId() : "tabs overview";
            out.append(String.format("  %-14s %-7s %s%n", name, shown ? "shown" : "hidden", webView.getUrl()));
        }
        out.append("  URL bar:    ").append(shadowOf(host.urlBar()).getLastEvaluatedJavascript()).append('\n');
        out.append("  bottom bar: ").append(shadowOf(host.bottomBar()).getLastEvaluatedJavascript()).append('\n');

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("  dialog:     ").append(dialog.getClass().getSimpleName()).append(" shown\n");
        }
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // printed only once.
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        if (started != null) {
            out.append("  started:    ").append(started).append('\n');
        }
        System.out.print(out);
    }
}
