/*
 * Hosts the app's web page and starts its background work. onCreate builds the data and profile
 * providers, records an invite from the launching link, loads the bundled index.html and then
 * fires the token, campaign and game requests. The profile is read from contacts only once
 * READ_CONTACTS is held; otherwise the permission is requested, and onRequestPermissionsResult
 * either reads the profile or falls back to a name dialog. The public fields and methods such as
 * setPlaying, shareText and getVideoView are what other classes use to reach the activity.
 */
package at.tao.biopocket;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

import at.tao.biopocket.plugin.FileChooser;
import at.tao.biopocket.plugin.PluggableActivity;
import at.tao.biopocket.provider.CampaignProvider;
import at.tao.biopocket.provider.DataProvider;
import at.tao.biopocket.provider.GameProvider;
import at.tao.biopocket.provider.ProfileProvider;
import at.tao.biopocket.util.Invites;
import at.tao.biopocket.webview.BiopocketWebView;

import java.util.UUID;

/**
 * Shows the page in a BiopocketWebView, whose bridge TaoNative calls back into this activity.
 */
public class MainActivity extends PluggableActivity {

    private static final String INSTALLATION_ID = "installationID";
    /**
     * This is matched in onRequestPermissionsResult; results under any other code are left to the
     * superclass only.
     */
    private static final int REQUEST_CONTACTS = 1;

    /**
     * Both are assigned in onCreate and stay null until it has run.
     */
    public DataProvider provider;
    public ProfileProvider profile;

    private VideoView videoView;

    /**
     * An id made once per installation; every provider sends it to the server as "token".
     */
    public static synchronized String getInstallationID(Context context) {
        // The method is static synchronized, so two first calls cannot each find no id and store
        // two different UUIDs.
        SharedPreferences prefs = context.getSharedPreferences(
                context.getResources().getString(R.string.preference_file_token), Context.MODE_PRIVATE);
        String id = prefs.getString(INSTALLATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes to disk later, but the in-memory preferences already hold the id, so
            // the next call returns the same value.
            prefs.edit().putString(INSTALLATION_ID, id).apply();
        }
        return id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        provider = new DataProvider(this);
        profile = new ProfileProvider(this);

        videoView = findViewById(R.id.video);
        // Hides the whole parent overlay, not just the VideoView, once playback ends.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                ((View) videoView.getParent()).setVisibility(View.GONE);
            }
        });

        // The link that opened the app, as InviteProvider.dynamicLinkGenerator builds it.
        Uri link = getIntent().getData();
        // Only a link carrying an invite query parameter is recorded. A launch from the launcher
        // has no data and skips this step.
        if (link != null && link.getQueryParameter("invite") != null) {
            Invites.addInvite(link.getQueryParameter("invite"), this);
        }

        BiopocketWebView webView = findViewById(R.id.webview);
        webView.loadUrl("file:///android_asset/index.html");

        // This runs on every onCreate, so these three requests are sent again whenever the
        // activity is recreated.
        provider.sendToken();
        new CampaignProvider(this).updateActiveCampaign();
        new GameProvider(this).updateGamesLocal();

        // Before Android M, permissions are granted at install time. The version test comes first,
        // so checkSelfPermission, which was added in M, is only called on M and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            profile.updateProfileData();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CONTACTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CONTACTS) {
            // An empty grantResults means the request was interrupted. It is treated like a
            // refusal, so the user is asked for a name instead.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                profile.updateProfileData();
            } else {
                profile.showProfileDialog(this);
            }
        }
    }

    @Override
    protected void setPlugins() {
        addPlugin(new FileChooser(this));
    }

    /**
     * Keeps the screen on while a game is played. The bridge calls this from its own thread.
     */
    public void setPlaying(final boolean playing) {
        // Window flags must be changed on the UI thread. runOnUiThread runs the block at once when
        // already there and otherwise posts it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playing) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    public void shareText(String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        // A null title gives the system chooser its default title. The chooser is shown even if
        // the user has set a default app for sending text.
        startActivity(Intent.createChooser(send, null));
    }

    public VideoView getVideoView() {
        return videoView;
    }
}
