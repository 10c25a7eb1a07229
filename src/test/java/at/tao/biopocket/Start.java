package at.tao.biopocket;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import at.tao.biopocket.firebase.BiopocketFirebaseInstanceIdService;
import at.tao.biopocket.util.Campaigns;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README): MainActivity under Robolectric against the server stand-in, with the app's
 * log on stdout. Not part of the test run; `mvn -q test -Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Prints what the start gave instead of asserting it, so a wrong value does not fail this
     * method.
     */
    @Test
    public void start() throws Exception {
        // Set before App.start so the log written during the start also reaches stdout.
        ShadowLog.stream = System.out;
        MainActivity main = App.start();
        // The user refuses the contacts: the app asks for a name instead.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});

        System.out.println("== What the start gave");
        System.out.println("page loaded: " + shadowOf(App.webView(main)).getLastLoadedUrl());
        System.out.println("token registered: " + main.getSharedPreferences(main.getString(R.string.preference_file_token), 0)
                .getBoolean(BiopocketFirebaseInstanceIdService.HAS_SENT, false));
        System.out.println("active campaign: " + Campaigns.getActiveCampaign(main));
        System.out.println("games cached: " + Arrays.toString(main.getFilesDir().list()));
        // getLatestDialog is null when no dialog was shown, so this line then throws instead of
        // printing false.
        System.out.println("name asked for: " + ShadowDialog.getLatestDialog().isShowing());
    }
}
