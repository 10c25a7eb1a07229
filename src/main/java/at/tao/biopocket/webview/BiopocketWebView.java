/*
 * Sets up a WebView for the app's pages: JavaScript, DOM storage and file access on, zoom off, a
 * user agent of "Biopocket/" plus the version name, and a JSInterface exposed to page scripts as
 * TaoNative. Its chrome client logs console output, turns alert and confirm into native dialogs
 * and, inside MainActivity, passes file inputs to the FileChooser plugin. Its view client leaves
 * file: URLs in the view and hands every other URL to another activity as a browsable intent.
 * Main-frame load errors show a reload dialog.
 */
package at.tao.biopocket.webview;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import at.tao.biopocket.MainActivity;
import at.tao.biopocket.R;
import at.tao.biopocket.plugin.FileChooser;

public class BiopocketWebView extends WebView {
    /**
     * Created at the end of initWebView and returned by getTaoNative.
     */
    private JSInterface TaoNative;

    public BiopocketWebView(Context context) {
        // Both shorter constructors chain to the three-argument one, so initWebView runs exactly
        // once per instance.
        this(context, null);
    }

    public BiopocketWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BiopocketWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWebView();
    }

    public JSInterface getTaoNative(){ return this.TaoNative; }

    protected void initWebView() {
         getSettings().setSupportZoom(false);
         getSettings().setBuiltInZoomControls(false);
         setInitialScale(1);
         getSettings().setLoadWithOverviewMode(true);
         getSettings().setUseWideViewPort(true);
         getSettings().setJavaScriptEnabled(true);
         getSettings().setDomStorageEnabled(true);
         getSettings().setAllowFileAccess(true);
         getSettings().setAllowFileAccessFromFileURLs(true);
         getSettings().setMediaPlaybackRequiresUserGesture(false);
         setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);

         // Remote debugging is switched on only for debuggable builds; the setting is static and
         // applies to every WebView in the process.
         if ((0 != (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
             setWebContentsDebuggingEnabled(true);
         }

        try {
            // A versionName of X gives the user agent "Biopocket/X", replacing the default one; if
            // the package lookup fails the default stays.
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String version = pInfo.versionName;
            getSettings().setUserAgentString("Biopocket/".concat(version));
        } catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }

        setWebChromeClient(new BiopocketWebChromeClient());
        setWebViewClient(new BiopocketWebViewClient());

        // Made after the clients are set, and registered under the name page scripts use,
        // window.TaoNative.
        TaoNative = new JSInterface(getContext(), this);
        addJavascriptInterface(TaoNative, "TaoNative");
     }

    public class BiopocketWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Every console message is logged at error level as source:line:<tab>message, and
            // returning true marks it as handled.
            Log.e("WebView", String.format("%s:%d:\t%s", consoleMessage.sourceId(), consoleMessage.lineNumber(), consoleMessage.message()));
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Returning true tells WebView the alert is handled here; the dialog cannot be
            // dismissed without OK, so result.confirm is the only way out and the page waits until
            // then.
            new AlertDialog.Builder(BiopocketWebView.this.getContext())
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();

            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // OK makes confirm() return true in the page, Cancel makes it return false.
            new AlertDialog.Builder(BiopocketWebView.this.getContext())
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) { result.confirm(); }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) { result.cancel(); }
                            })
                    .create()
                    .show();

            return true;
        }


        /**
         * Not an override: older WebView versions look this method up by name for file inputs,
         * hence the unused warning suppression; outside MainActivity nothing happens.
         */
        @SuppressWarnings("unused")
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            if (BiopocketWebView.this.getContext() instanceof MainActivity) {
                final MainActivity main = (MainActivity) BiopocketWebView.this.getContext();
                final FileChooser plugin = (FileChooser) main.getPlugin("FileChooser");
                final Intent intent = plugin.setup(uploadMsg, acceptType).getIntent();
                main.startActivityForResult(intent, plugin.getCode());
            }
        }

        /**
         * Drops the capture hint and handles the call like the two-argument form.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg, acceptType);
        }

        /**
         * Returns true only inside MainActivity, where the plugin takes over filePath; otherwise
         * false leaves the file input to WebView's default handling.
         */
        @SuppressWarnings("unused")
        @TargetApi(21)
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath, FileChooserParams fileChooserParams) {
            boolean handled = false;
            if (BiopocketWebView.this.getContext() instanceof MainActivity){
                final MainActivity main = (MainActivity)BiopocketWebView.this.getContext();
                final FileChooser plugin = (FileChooser) main.getPlugin("FileChooser");
                final Intent intent = plugin.setup(view, filePath, fileChooserParams).getIntent();
                main.startActivityForResult(intent, plugin.getCode());
                handled = true;
            }
            return handled;
        }
    }

    public class BiopocketWebViewClient extends WebViewClient {

        /**
         * Returns false for file: URLs so WebView loads them itself; any other scheme, e.g. https
         * or intent:, is parsed into an intent and started, and true is returned even when that
         * fails, so WebView never loads such URLs.
         */
        protected boolean handleOverrideUrlLoading(final WebView view, Uri url){
            boolean handled = false;

            if (!url.getScheme().equals("file")) {
                try {
                    Intent intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
                    // Adding the BROWSABLE category and clearing component and selector limits the
                    // target to activities that accept links from a browser, whatever the URL
                    // names.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    view.getContext().startActivity(intent);

                    handled = true;

                } catch (Exception ex) {
                    // A parse error or a missing activity shows a non-cancelable dialog whose
                    // button goes back one page.
                    Log.e("Intent", "No Intent found for URL: ".concat(url.toString()), ex);

                    new AlertDialog.Builder(BiopocketWebView.this.getContext())
                            .setTitle("Error")
                            .setMessage("Could not open Link.")
                            .setPositiveButton(R.string.goback, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    view.goBack();
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();

                    handled = true;
                }
            }

            return handled;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlstring) {
            // Both overloads funnel into handleOverrideUrlLoading; this string form serves older
            // API levels, the request form API 24 and later.
            return handleOverrideUrlLoading(view, Uri.parse(urlstring));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleOverrideUrlLoading(view, request.getUrl());
        }

        /**
         * Non-cancelable, so the only way out is reloading the same page.
         */
        protected void buildReloadDialog(final WebView view) {

            new AlertDialog.Builder(BiopocketWebView.this.getContext())
                .setTitle("Error")
                .setMessage("Could not load data from server, please check your internet connection.")
                .setPositiveButton(R.string.reload, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        view.reload();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older callback: every reported error shows the reload dialog.
            buildReloadDialog(view);
        }


        @TargetApi(23)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Logs e.g. "GET:<url> false"; only main-frame failures show the dialog, and failed
            // subresources are just logged.
            Log.e("onReceivedError", request.getMethod().concat(":").concat(request.getUrl().toString()).concat(" ").concat(String.valueOf(request.isForMainFrame())));
            if (request.isForMainFrame())
                buildReloadDialog(view);
        }
    }
}
