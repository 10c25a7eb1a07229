/*
 * Test helper shared by both test classes. It boots StandInServer on the port taken from the debug
 * server URL, builds MainActivity, and waits by idling the main looper until the providers have
 * logged their responses or the page's callback URL has been loaded.
 */
package at.tao.biopocket;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import at.tao.biopocket.webview.BiopocketWebView;
import at.tao.biopocket.webview.JSInterface;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/** Starts MainActivity against the server stand-in and reads what the bridge hands the page. */
final class App {

    static void server() throws Exception {
        String url = RuntimeEnvironment.getApplication().getString(R.string.SERVER_URL_DEBUG);
        // Using the port of the debug server URL means the app's own requests reach this server
        // without any change.
        StandInServer.start(Uri.parse(url).getPort());
    }

    /** MainActivity, once its start-up requests have been answered. */
    static MainActivity start(Intent intent) throws Exception {
        server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Start-up counts as finished once each of the three providers has logged a line beginning
        // with "Got Response".
        await(() -> answered("DataProvider") && answered("CampaignProvider") && answered("GameProvider"));
        return main;
    }

    static MainActivity start() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    private static boolean answered(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.startsWith("Got Response"));
    }

    static BiopocketWebView webView(MainActivity main) {
        return (BiopocketWebView) main.findViewById(R.id.webview);
    }

    static JSInterface bridge(MainActivity main) {
        return webView(main).getTaoNative();
    }

    /** The argument that the page's callback gets, as JavaScript text. */
    static String answer(MainActivity main, String callback) throws Exception {
        // The bridge answers by loading a URL of the form
        // javascript:(callback).call(window,ARGUMENT followed by two closing characters. Cutting
        // off this prefix and the last two characters leaves ARGUMENT as JavaScript text.
        String call = "javascript:(" + callback + ").call(window,";
        BiopocketWebView webView = webView(main);
        await(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).startsWith(call));
        String url = shadowOf(webView).getLastLoadedUrl();
        // Loading about:blank replaces the last loaded URL, so a later answer for the same
        // callback name is not read from this old one.
        webView.loadUrl("about:blank");
        return url.substring(call.length(), url.length() - 2);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 10,000 ms. Before each check the main looper is idled so that posted
        // work runs. The do-while makes the condition get checked at least once.
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        fail("timed out");
    }
}
