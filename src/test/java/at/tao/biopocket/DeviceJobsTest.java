/*
 * Robolectric tests of the device-side jobs: reading and uploading the profile, handling the
 * contacts permission, reminder alarms and notifications, the video overlay, the file picker, and
 * the web view's links, errors and dialogs. Each test starts the activity through App.start and
 * then drives the JavaScript bridge or the web view clients directly, reading the page's answers
 * through App.answer. The helpers ok, ownersCard and request click a dialog's OK button, replace
 * the contacts provider, and build a failed web request.
 */
package at.tao.biopocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Base64;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.VideoView;

import at.tao.biopocket.webview.JSInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    @Test
    public void profileIsReadUpdatedAndSentToTheServer() throws Exception {
        MainActivity main = App.start();
        JSInterface bridge = App.bridge(main);
        // Before any update, the profile answered to the callback holds the default name and the
        // default photo.
        bridge.getUserData("user");
        JSONObject user = new JSONObject(App.answer(main, "user"));
        assertEquals(main.getString(R.string.user_name_default), user.getString("username"));
        assertEquals(main.getString(R.string.user_photo_default), user.getString("photo"));

        // The three bytes 1, 2 and 3 go into a data URL. The saved file must contain exactly these
        // three bytes, which shows the prefix was removed before decoding.
        byte[] image = {1, 2, 3};
        assertTrue(bridge.updateUserData("Anna", "me.png", "data:image/png;base64," + Base64.encodeToString(image, 0)));
        File photo = new File(main.getFilesDir(), "me.png");
        assertEquals(3, Files.readAllBytes(photo.toPath()).length);
        // After the update, the profile's photo points at the saved file through its file URI.
        assertEquals(Uri.fromFile(photo).toString(), main.profile.getUserdata().getString("photo"));
        // A null image keeps the earlier photo file instead of deleting it.
        assertTrue(bridge.updateUserData("Anna", "me.png", null));
        assertTrue(photo.exists());
        // The update also reaches the server, which stores the name under this installation's id.
        // It arrives asynchronously, so the test waits for it.
        App.await(() -> "Anna".equals(StandInServer.user(MainActivity.getInstallationID(main)).optString("username")));

        // A file name containing a parent-directory segment must make updateUserData return false.
        assertFalse(bridge.updateUserData("Anna", "../me.png", "AQID"));
    }

    @Test
    public void profileComesFromTheOwnersCardOrTheDefaults() throws Exception {
        MainActivity main = App.start();
        // Replacing the contacts provider before the permission result means updateProfileData
        // reads row 7, with its name and photo URI.
        ownersCard(7L, "Bea Owner", "content://contacts/7/photo");
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Bea Owner", main.profile.getUsername());
        assertEquals("content://contacts/7/photo", main.profile.getUserdata().getString("photo"));

        // With invalid image data not allowed, the empty photo stream registered for contact 8
        // gives no bitmap. The test checks that the name is still read.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ownersCard(8L, "Dan Owner", null);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(
                ContentUris.withAppendedId(ContactsContract.Profile.CONTENT_URI, 8), new ByteArrayInputStream(new byte[0]));
        main.profile.updateProfileData();
        assertEquals("Dan Owner", main.profile.getUsername());

        // With no row the cursor is empty, so the profile falls back to the default name.
        ownersCard();
        main.profile.updateProfileData();
        assertEquals(main.getString(R.string.user_name_default), main.profile.getUsername());
    }

    @Test
    public void refusedContactsAskForTheName() throws Exception {
        MainActivity main = App.start();
        // Request code 1 with a denial leads to showProfileDialog. The dialog's view is the
        // EditText where the name is typed.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Carla");
        ok(dialog);
        assertEquals("Carla", main.profile.getUsername());
    }

    @Test
    public void remindersAreScheduledPostedAndCancelled() throws Exception {
        MainActivity main = App.start();
        JSInterface bridge = App.bridge(main);
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ComponentName receiver = new ComponentName(app, BiopocketAlarmReceiver.class);

        // The interval is in hours: 2 hours becomes a repeat of 2 × 3600 × 1000 = 7,200,000 ms,
        // and the receiver is enabled.
        bridge.setAlarmInterval(2);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(2 * 3600 * 1000L, alarm.interval);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(receiver));
        bridge.getAlarmInterval("interval");
        assertEquals("2", App.answer(main, "interval"));

        // Firing the alarm's PendingIntent delivers the broadcast to BiopocketAlarmReceiver. The
        // notification it posts must open MainActivity when tapped.
        alarm.operation.send();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        App.await(() -> notifications.getAllNotifications().size() == 1);
        assertEquals(MainActivity.class.getName(), shadowOf(notifications.getAllNotifications().get(0).contentIntent)
                .getSavedIntent().getComponent().getClassName());

        // An interval of 0 cancels the alarm and disables the receiver again.
        bridge.setAlarmInterval(0);
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(receiver));
    }

    @Test
    public void videoShowsInTheOverlayUntilItEnds() throws Exception {
        MainActivity main = App.start();
        // The overlay becomes visible through posted work, so the test waits for it.
        App.bridge(main).showVideo("file:///android_asset/intro.mp4");
        VideoView video = main.getVideoView();
        View overlay = (View) video.getParent();
        App.await(() -> overlay.getVisibility() == View.VISIBLE);
        assertEquals("file:///android_asset/intro.mp4", shadowOf(video).getVideoURIString());

        // Calling the completion listener directly plays the part of playback ending, and this
        // must hide the overlay.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void pickedFileReachesThePageAndCancelGivesNull() throws Exception {
        MainActivity main = App.start();
        WebView webView = App.webView(main);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // One-element arrays let the lambdas record the value the page would receive.
        Uri[][] picked = new Uri[1][];
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public Intent createIntent() { return picker; }
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
        };

        // Returning true means the chooser takes over the callback. The intent from createIntent
        // must be started unchanged.
        assertTrue(chrome.onShowFileChooser(webView, value -> picked[0] = value, params));
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(picker, started);
        Uri file = Uri.parse("content://media/1");
        // FileChooser ignores any request code other than 1001, so this result under code 1 must
        // leave the callback uncalled.
        main.getPlugin("FileChooser").onActivityResult(1, Activity.RESULT_OK, new Intent().setData(file));
        assertNull(picked[0]);
        // receiveResult delivers the result under the code the activity actually used, so the
        // callback gets a one-element array holding the file.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked[0][0]);

        // Uri.EMPTY as the starting value tells "never called" apart from a null answer.
        Uri[] single = {Uri.EMPTY};
        // The older single-file entry point builds a GET_CONTENT intent with the given accept
        // type. A cancelled picker must hand the callback null.
        chrome.openFileChooser((ValueCallback<Uri>) value -> single[0] = value, "image/*", "");
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        assertEquals("image/*", started.getType());
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertNull(single[0]);
    }

    @Test
    public void webViewOpensLinksAndShowsDialogs() throws Exception {
        MainActivity main = App.start();
        WebView webView = App.webView(main);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The bundled asset URL stays in the web view. Other links are handed to an activity with
        // the BROWSABLE category.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/index.html"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/"));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.org/"), opened.getData());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        // With checkActivities on, starting an activity that nothing resolves fails, so the
        // unknown scheme must show the error dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "nothing-opens-this:here"));
        assertEquals("Could not open Link.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // An error outside the main frame shows the link message, while a main-frame error shows
        // the data-loading message.
        client.onReceivedError(webView, request(false), null);
        assertEquals("Could not open Link.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        client.onReceivedError(webView, request(true), null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Could not load data"));

        boolean[] confirmed = new boolean[2];
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Pressing OK on the confirm dialog must report true through the JsResult. The alert is
        // checked only for being answered at all.
        chrome.onJsConfirm(webView, "", "Sure?", new JsResult(result -> confirmed[0] = result.getResult()));
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(confirmed[0]);
        chrome.onJsAlert(webView, "", "Hello", new JsResult(result -> confirmed[1] = true));
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(confirmed[1]);

        JSInterface bridge = App.bridge(main);
        // With no settings stored, the page gets an empty JSON object.
        bridge.getSettings("settings");
        assertEquals("{}", App.answer(main, "settings"));
        assertTrue(bridge.is_native());
        assertFalse(bridge.is_ios());
    }

    private static void ok(AlertDialog dialog) {
        // Idling the main looper lets the work posted by the click finish before the test checks
        // its effects.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device owner's contact card, or none when no row is given. */
    private static void ownersCard(Object... row) {
        // The cursor has the columns _id, display_name and photo_uri. Every query to the contacts
        // authority returns this same cursor, whatever its URI or selection.
        MatrixCursor card = new MatrixCursor(new String[]{"_id", "display_name", "photo_uri"});
        if (row.length > 0) card.addRow(row);
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return card; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
        });
    }

    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("https://example.org/"); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
