/*
 * Shows a single WebView screen that loads one of three things: a bundled asset page named by an
 * intent extra, the saved WebView state, or a configured start URL. It keeps that page alive
 * across the activity lifecycle. The inner WebViewClient routes each navigation: app links and the
 * tel, mailto, geo, market, sms and vnd.youtube schemes go to external intents, while other pages
 * load in the WebView, and lastUrl records the latest target. The client also keeps currentUrl and
 * the loading flag, which drive the refresh menu spinner and the retry dialog. The inner
 * WebChromeClient links page geolocation prompts to runtime location permissions, parking the
 * callback in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it.
 */
package com.dorlelia.izabz;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook69351 extends AndromoActivity {
    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches before it handles a result.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks it first.
     */
    MenuItem refreshMenuItem;
    private int lastRequestCode = -1;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this holds.
     */
    private boolean resumed;
    /**
     * Never reassigned in this class, so handleUrlOverride always sends sms and smsto links
     * through launchExternalIntent.
     */
    private boolean useIntentHandling = false;
    /**
     * Last URL other than about:blank reported by onPageStarted. Refresh reloads it, and
     * handleLoadError reacts only to failures of this URL.
     */
    private String currentUrl;
    /**
     * Set when a page starts and cleared when it finishes; onCreateOptionsMenu reads it to show
     * the spinner if the menu is built during a load.
     */
    private boolean loading = false;
    /**
     * Never reassigned here, so the WebView geolocation setting stays off and every prompt is
     * denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the four zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's answer callback while a system permission request or rationale dialog is
     * outstanding; cleared only after onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Set to null after the render process dies, which is why the later methods check it before
     * use.
     */
    WebView webView;
    /**
     * -1 marks the ad state as not yet fetched.
     */
    int adState = -1;
    
    
    /**
     * Calls a public no-argument WebView method by name through reflection. If the method is
     * missing or inaccessible, or if it throws, the exception is swallowed and nothing happens.
     * onPause and onResume use it to pause and resume the WebView.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Swaps the refresh icon for the refresh_progress layout as a loading indicator;
     * onPageFinished restores the icon by setting the action view back to null.
     */
    protected final void updateRefreshIcon() {
        if (this.refreshMenuItem != null)
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Facebook69351_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetches the ad state only while it still holds the -1 sentinel.
        if (adState == -1) adState = AdStateHelper.getAdState(this);

        setToolbarTitle(R.string.Facebook69351_activity_title);

        // Creates the CookieSyncManager singleton that onResume, onPause and onPageFinished later
        // reach through getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());

        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Keeps WebView databases under the app's own databases directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie acceptance are APIs that exist only from
        // Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom is on but the on-screen buttons are hidden, and pages
        // use their viewport width and open zoomed out to fit.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hand downloads to an external app, falling back to the browser
        webView.setDownloadListener(new DownloadListener() {
            // Opens the file as an ACTION_VIEW intent with its URL and MIME type. When no app
            // handles that pair, startActivity throws ActivityNotFoundException and the plain URL
            // goes to the browser.
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentHelper.openInBrowser(webView.getContext(), url);
                }

            }
        });

        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.dorlelia.izabz.NAVIGATION_PAGE");
        }

        if (page != null && !page.equals("")) {
            String path = "file:///android_asset/Facebook69351" + page;
            webView.loadUrl(path);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Facebook69351_webview_content));

        }

        // Loads a content ad with no style into its layout slot; onDelayedAdLoad repeats this
        // call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdStyle.NONE);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item must be found before updateRefreshIcon can show the spinner for a load already
        // in progress.
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdStyle.NONE);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and leaves the activity only when there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && (this.webView.canGoBack())) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reloads currentUrl instead of the current history entry, so after
                // handleLoadError swaps in about:blank, refresh returns to the failed page.
                // reload() is used only before any page has started.
                if (this.webView != null) {
                    if (this.currentUrl != null) {
                        this.webView.loadUrl(this.currentUrl);
                    } else {
                        this.webView.reload();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPause() {
        super.onPause();
        // Pausing the WebView and stopping cookie sync mirror onResume; clearing resumed stops
        // error dialogs from showing while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissionName, int[] permissionResult) {
        // Handles only request code 1 while a geolocation prompt is pending; every other result
        // goes to the superclass.
        if ((requestCode != 1) || (this.pendingGeoCallback == null) || (this.pendingGeoOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissionName, permissionResult);
            return;
        }

        boolean result = true;
        // An empty result array, as from an interrupted request, counts as denied. Any entry other
        // than PERMISSION_GRANTED also denies.
        if (permissionResult.length > 0) {
            for (int grantResult : permissionResult) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                    break;
                }
            }
        } else {
            result = false;
        }

        // Answers the WebView with retain set to false, so the choice is not remembered and later
        // prompts ask again. Clearing the pair afterwards sends any repeated result to the
        // superclass.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, result, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
        // Stores the WebView back and forward list; onCreate restores it only when no
        // NAVIGATION_PAGE extra is given.
        if (this.webView != null) this.webView.saveState(outState);
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }


    /**
     * Routes navigations and tracks page state. lastUrl holds the most recent navigation target,
     * including links handed to other apps, so a later about:blank override can replay it.
     */
    final class PageWebViewClient extends WebViewClient {
        String lastUrl = "";

        private PageWebViewClient() {
        }

        /**
         * Acts only when the failing URL is the page in currentUrl, so failed subresources such as
         * images are ignored. It blanks the view and, if the activity is resumed and not
         * finishing, offers Retry. Because onPageStarted skips about:blank, currentUrl still holds
         * the failed URL when Retry runs.
         */
        private void handleLoadError(final WebView view, String url) {
            if ((Facebook69351.this.currentUrl != null) && (Facebook69351.this.currentUrl.equals(url))) {
                view.loadUrl("about:blank");
                if ((Facebook69351.this.resumed) && (!Facebook69351.this.isFinishing())) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Facebook69351.this);
                    alertBuilder.setTitle("No Internet connection");
                    alertBuilder.setMessage("Please check your connection and try again.");

                    alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            if (Facebook69351.this.currentUrl != null) {
                                view.loadUrl(Facebook69351.this.currentUrl);
                            }
                        }
                    });
                    alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertBuilder.create().show();
                }
            }
        }

        /**
         * Records the URL as lastUrl before launching, then starts the messaging intent built by
         * IntentHelper. Any exception becomes a short toast and a false result.
         */
        private boolean launchExternalIntent(Uri url, String scheme) {
            this.lastUrl = url.toString();
            try {
                Intent intent = IntentHelper.createMessageIntent(url, scheme);
                Facebook69351.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Facebook69351.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Checks run in order: app links, then tel, then sms and smsto, then mailto, geo, market
         * and vnd.youtube. After that come the intent-handling branch, the asset webkit URL and
         * about:blank replay; anything left loads in the WebView. A true result means the WebView
         * does not load the URL itself.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App links are always consumed, even when opening fails and only a toast naming the
            // link appears.
            if (UriHelper.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Facebook69351.this, uri)) {
                    Toast.makeText(Facebook69351.this.getApplicationContext(), Facebook69351.this.getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // The link is converted to a tel URI and opened in the dialer with ACTION_DIAL,
                // which shows the number without placing the call.
                launchIntentWithFallback(Intent.ACTION_DIAL, UriCleaner.clean(UriHelper.toTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            if ((!Facebook69351.this.useIntentHandling) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
                launchExternalIntent(UriCleaner.clean(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriCleaner.clean(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriCleaner.clean(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriCleaner.clean(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriCleaner.clean(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // In this branch, links UriHelper.isHttpUrl accepts stay in the WebView, and others
            // are converted and opened in the browser. On any exception, the toast names whichever
            // URI was reached, and the link is consumed either way.
            if (Facebook69351.this.useIntentHandling) {
                Uri newUri = null;
                String newUrl = null;
                try {
                    if (UriHelper.isHttpUrl(uri)) {
                        this.lastUrl = url;
                        return false;
                    }
                    newUri = UriCleaner.toExternalUri(uri);
                    newUrl = newUri.toString();
                    try {
                        IntentHelper.openInBrowser(view.getContext(), newUrl);
                    } catch (ActivityNotFoundException anf) {
                        Toast.makeText(Facebook69351.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = newUrl;
                    return true;
                } catch (Exception ex) {
                    if (UriHelper.isHttpUrl(uri)) {
                        Toast.makeText(Facebook69351.this.getApplicationContext(), Facebook69351.this.getString(R.string.failed_to_open_url, UriHelper.shortenForDisplay(UriHelper.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                        return true;
                    }
                    if (newUri != null) {

                        Toast.makeText(Facebook69351.this.getApplicationContext(), Facebook69351.this.getString(R.string.failed_to_open_url, UriHelper.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = newUrl;
                        return true;
                    }
                    Toast.makeText(Facebook69351.this.getApplicationContext(), Facebook69351.this.getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = url;
                    return true;
                }
            }

            // This asset URL always loads in the WebView without further checks.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // Blank page after an external intent: replay the previous link
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(this.lastUrl);
                boolean isCustomIntent = false;

                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    // If lastUrl used one of the schemes sent to another app, the replay goes back
                    // through handleUrlOverride to relaunch the intent; otherwise lastUrl loads in
                    // the WebView.
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme))
                        isCustomIntent = true;
                }

                if (isCustomIntent) {
                    handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(this.lastUrl);
                }

                return true;
            }

            // Ordinary links are recorded and left for the WebView to load.
            this.lastUrl = url;
            return false;
        }

        /**
         * Works like launchExternalIntent but with a given action; an errorResource of 0 would
         * skip the toast, though every caller here passes a message.
         */
        private boolean launchIntentWithFallback(String action, Uri url, int errorResource) {
            this.lastUrl = url.toString();
            try {
                Intent intent = new Intent(action, url);
                Facebook69351.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorResource != 0) {
                    Toast.makeText(Facebook69351.this.getApplicationContext(), errorResource, Toast.LENGTH_SHORT).show();

                }
            }

            return false;
        }


        public final void onLoadResource(WebView view, String url) {

        }

        public final void onPageFinished(WebView view, String url) {
            // Clearing the flag and the action view ends the spinner started in onPageStarted.
            Facebook69351.this.loading = false;

            if (Facebook69351.this.refreshMenuItem != null) {
                MenuItemCompat.setActionView(Facebook69351.this.refreshMenuItem, null);
            }

            // Writes the page's cookies to storage once each load finishes.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // Clearing the back and forward list once the blank error page shows makes
                // canGoBack false, so Back leaves the activity instead of stepping through old
                // pages.
                view.clearHistory();
            }
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so currentUrl keeps the last real page for Retry and
            // refresh.
            if (!url.equals("about:blank")) {
                Facebook69351.this.currentUrl = url;
            }
            Facebook69351.this.loading = true;
            Facebook69351.this.updateRefreshIcon();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The older callback form gives the URL as a string; the request-based form below
            // hands handleLoadError the request URL instead.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();

            handleLoadError(view, request.getUrl().toString());
        }

        /**
         * Destroys and drops the WebView after its renderer dies. Returning true tells the system
         * the app has handled it, so the app process is not ended with the renderer.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (Facebook69351.this.webView != null) {
                Facebook69351.this.webView.destroy();
                Facebook69351.this.webView = null;
            }
            return true;
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On newer platforms, navigations arrive here as a request rather than a URL string,
            // and both forms go through handleUrlOverride.
            return handleUrlOverride(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading, and lastUrl takes that value.
            if ((url == null) || (url.equals(""))) {
                this.lastUrl = url;
                return true;
            }

            return handleUrlOverride(view, Uri.parse(url));
        }
    }


    /**
     * Answers page requests for more database storage and for geolocation.
     */
    final class PageChromeClient extends WebChromeClient {
        private PageChromeClient() {
        }


        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size each time a database outgrows its quota; an estimate
            // of 3 MB gives a 6 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        /**
         * Grants at once only when both fine and coarse location are already held. Otherwise it
         * parks the callback and origin, then asks for permission. When geolocationEnabled is
         * false, every prompt is denied.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Facebook69351.this.geolocationEnabled) {
                if ((ContextCompat.checkSelfPermission(Facebook69351.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Facebook69351.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    Facebook69351.this.pendingGeoCallback = callback;
                    Facebook69351.this.pendingGeoOrigin = origin;

                    // Asks the system directly when neither permission needs a rationale;
                    // otherwise it first shows the explanation dialog.
                    if ((!ActivityCompat.shouldShowRequestPermissionRationale(Facebook69351.this, Manifest.permission.ACCESS_FINE_LOCATION)) && (!ActivityCompat.shouldShowRequestPermissionRationale(Facebook69351.this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
                        ActivityCompat.requestPermissions(Facebook69351.this, Facebook69351.locationPermissions, 1);
                    } else {
                        String msg = Facebook69351.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Negative denies; positive goes on to the system permission
                                    // request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Facebook69351.this.pendingGeoCallback.invoke(Facebook69351.this.pendingGeoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Facebook69351.this, Facebook69351.locationPermissions, 1);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog with Back or by tapping outside it also denies the
                        // prompt.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                Facebook69351.this.pendingGeoCallback.invoke(Facebook69351.this.pendingGeoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Facebook69351.this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }
}
