/*
 * Robolectric tests of the Facebook69351 web screen. setUp launches it through LaunchTest and
 * takes its WebView and the WebViewClient from the shadow. Tests then call the client's callbacks
 * directly to stand for navigation, load progress and errors, and read the results from the
 * shadows. Checks cover the start page and asset pages, restoring on recreation, the refresh
 * item's progress view, and links that start other apps or show toasts. Further checks cover the
 * offline dialog, geolocation, downloads, back and up navigation, and a lost renderer.
 */
package com.dorlelia.izabz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    /**
     * The URL the screen loads on launch, as the first test asserts.
     */
    private static final String HOME = "https://example.com/";
    private static final String PAGE = "https://example.com/b";

    private Host host;
    private Facebook69351 activity;
    private WebView web;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        activity = (Facebook69351) LaunchTest.launch(host, "Facebook69351");
        web = (WebView) activity.findViewById(R.id.webView1);
        client = shadowOf(web).getWebViewClient();
    }

    private static WebResourceRequest request(String url) {
        // Every method of the proxy returns the parsed Uri, which is what getUrl answers; the
        // client needs only that.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
    }

    private boolean open(String url) {
        // True means the client handled the URL itself and the WebView does not load it.
        return client.shouldOverrideUrlLoading(web, request(url));
    }

    private MenuItem refreshItem() {
        // Looked up each time, since the menu can be rebuilt and the item replaced.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private void back() {
        // Sends both halves of the key press, since back handling may act on either.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void assertStarted(String action, String uri) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call checks a
        // newer start.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals(uri, started.getDataString());
    }

    private void error(String url) {
        // A host-lookup failure for the given URL, followed by idling the main looper so posted
        // work such as the dialog runs.
        client.onReceivedError(web, request(url), new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensItsPageWithTitleOrTheAssetPageOfTheExtra() {
        assertEquals("Web page", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());

        Intent intent = new Intent(activity.getIntent()).putExtra("com.dorlelia.izabz.NAVIGATION_PAGE", "/about.html");
        Facebook69351 about = Robolectric.buildActivity(Facebook69351.class, intent).setup().get();
        assertEquals("file:///android_asset/Facebook69351/about.html",
                shadowOf((WebView) about.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void recreationRestoresThePage() {
        // A separate controller is built because recreate() needs one; the two history entries
        // give a current PAGE and something to go back to.
        ActivityController<Facebook69351> controller =
                Robolectric.buildActivity(Facebook69351.class, activity.getIntent()).setup();
        ShadowWebView shadow = shadowOf((WebView) controller.get().findViewById(R.id.webView1));
        shadow.pushEntryToHistory(HOME);
        shadow.pushEntryToHistory(PAGE);
        controller.recreate();
        WebView restored = (WebView) controller.get().findViewById(R.id.webView1);
        assertEquals(PAGE, restored.getUrl());
        assertTrue(restored.canGoBack());
        assertEquals("Web page", controller.get().getTitle().toString());
    }

    @Test
    public void refreshLoadsTheCurrentUrlWithProgressWhileLoading() {
        // A started load swaps the refresh item for a ProgressBar, and a menu rebuilt mid-load
        // must keep it.
        client.onPageStarted(web, PAGE, null);
        assertTrue(refreshItem().getActionView() instanceof ProgressBar);
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("a menu made while loading shows progress", refreshItem().getActionView() instanceof ProgressBar);
        client.onPageFinished(web, PAGE);
        assertNull(refreshItem().getActionView());

        // After a full load, refresh loads the current URL again, so the last loaded URL becomes
        // PAGE.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        assertTrue(activity.onOptionsItemSelected(refreshItem()));
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(refreshItem().getActionView());
    }

    @Test
    public void refreshBeforeAnyPageStartedReloads() {
        // With no page started yet there is no URL to load, so refresh falls back to reload().
        activity.onOptionsItemSelected(refreshItem());
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void linksStartTheirAppsAndHttpStaysInTheView() {
        // Each scheme with the intent action it should start; the intent's data is the link
        // itself.
        String[][] links = {
            {"tel:555", Intent.ACTION_DIAL}, {"sms:555?body=hi", Intent.ACTION_SENDTO},
            {"smsto:555", Intent.ACTION_SENDTO}, {"mailto:a@example.com", Intent.ACTION_VIEW},
            {"geo:1.5,2.5", Intent.ACTION_VIEW}, {"market://details?id=x.y", Intent.ACTION_VIEW},
            {"vnd.youtube:abc", Intent.ACTION_VIEW}};
        for (String[] link : links) {
            assertTrue(link[0], open(link[0]));
            assertStarted(link[1], link[0]);
        }
        // about:blank is blocked and replays the last external link, so the YouTube intent is
        // started again even though the loop consumed the first.
        assertTrue(open("about:blank"));
        assertStarted(Intent.ACTION_VIEW, "vnd.youtube:abc");

        // The andromo scheme opens the named screen of this app by class.
        assertTrue(open("andromo://Audio573292"));
        assertEquals(Audio573292.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Web links stay in the view: false means the WebView loads them and nothing is started.
        assertFalse(open(PAGE));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // After an in-view page, about:blank loads that page again rather than replaying a link.
        assertTrue(open("about:blank"));
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertTrue("an empty URL is blocked", client.shouldOverrideUrlLoading(web, ""));
    }

    @Test
    public void linksWithoutAnAppShowTheirToasts() {
        // With activity checks on, starting an intent that nothing resolves throws, so each link
        // falls back to its toast.
        shadowOf(host.app).checkActivities(true);
        String[][] links = {
            {"tel:555", "No dialer available"}, {"sms:555", "No app found to open this link"},
            {"smsto:555", "No app found to open this link"}, {"mailto:a@example.com", "No email clients are set up"},
            {"geo:1.5,2.5", "No app found to open this map location"},
            {"market://details?id=x.y", "No app found to open this store link"},
            {"vnd.youtube:abc", "No app found to open this link"},
            {"andromo://Nowhere", "Failed to open andromo://Nowhere"}};
        for (String[] link : links) {
            assertTrue(open(link[0]));
            assertEquals(link[0], link[1], ShadowToast.getTextOfLatestToast());
        }
        // The failed dialer link is opened again so about:blank has it to replay; toasts are reset
        // to prove the replay shows the toast anew.
        open("tel:555");
        ShadowToast.reset();
        assertTrue(open("about:blank"));
        assertEquals("the failed link is replayed", "No dialer available", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pageErrorShowsBlankAndRetryDialog() {
        client.onPageStarted(web, PAGE, null);
        // A failing sub-resource with a URL other than the started page is ignored: no dialog and
        // no new load.
        error(PAGE + "logo.png");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());

        // A failure of the started page loads about:blank, and the dialog appears once that blank
        // page starts.
        error(PAGE);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        client.onPageStarted(web, "about:blank", null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = new ArrayList<>();
        Host.collectTexts(dialog.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("No Internet connection"));
        // The positive button retries the failed page and dismisses the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertFalse(dialog.isShowing());

        error(PAGE);
        Dialog second = ShadowDialog.getLatestDialog();
        ((AlertDialog) second).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void geolocationIsDeniedWhileOff() {
        final List<Boolean> answers = new ArrayList<>();
        // Records allow && !retain, so "[false]" means the origin was refused or the choice was
        // kept.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(allow && !retain);
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(HOME, callback);
        assertEquals("[false]", answers.toString());
    }

    @Test
    public void downloadGoesToAViewerElseTheBrowser() {
        String url = "https://example.com/file.pdf";
        // A viewer intent carries the URL with the MIME type.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 10);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(url, viewer.getDataString());
        assertEquals("application/pdf", viewer.getType());

        // Now only a browser resolves https VIEW intents without a type, so the viewer intent
        // fails and a plain URL intent is started instead.
        shadowOf(host.app).checkActivities(true);
        ComponentName browser = new ComponentName("browser", "browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf(web).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 10);
        Intent fallback = shadowOf(activity).getNextStartedActivity();
        assertEquals(url, fallback.getDataString());
        assertNull(fallback.getType());
    }

    @Test
    public void backWalksTheHistoryThenLeaves() {
        shadowOf(web).pushEntryToHistory(HOME);
        shadowOf(web).pushEntryToHistory(PAGE);
        // The first back goes to HOME in the history; the second has nothing left and finishes the
        // screen.
        back();
        assertEquals(HOME, web.getUrl());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upLeadsToTheParentScreenOfTheClassesArray() throws Exception {
        // Up starts the parent named in the screen order with CLEAR_TOP and finishes this screen;
        // the audio screen has no reachable parent.
        assertTrue(activity.onSupportNavigateUp());
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(Audio573292.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
        Activity audio = LaunchTest.launch(host, "Audio573292");
        assertFalse(((AndromoActivity) audio).isParentReachable());
    }

    @Test
    public void lostRendererDestroysTheViewAndTheScreenStays() {
        // A separate controller lets the test drive pause and resume after the renderer is lost.
        ActivityController<Facebook69351> controller =
                Robolectric.buildActivity(Facebook69351.class, activity.getIntent()).setup();
        activity = controller.get();
        web = (WebView) activity.findViewById(R.id.webView1);
        // Returning true reports the lost renderer as handled, so the process continues, and the
        // view is destroyed.
        assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, null));
        assertTrue(shadowOf(web).wasDestroyCalled());
        controller.pause().resume();
        // Refresh and resume after the loss must not finish the screen; back then finishes it, as
        // the history is empty.
        activity.onOptionsItemSelected(refreshItem());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }
}
