/*
 * Starts MainActivity from an invite deep link and checks, in one pass, what that start set up:
 * the web view page and its JavaScript bridge, the FileChooser plugin, the user registered on
 * StandInServer, the active campaign, a cached game and the stored invite.
 */
package at.tao.biopocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import at.tao.biopocket.data.BiopocketGame;
import at.tao.biopocket.plugin.FileChooser;
import at.tao.biopocket.util.Campaigns;
import at.tao.biopocket.util.Invites;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsThePageAndJoinsTheParts() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://localhost:8765/dispatch/invite/index/?invite=42-ABC"));
        MainActivity main = App.start(link);

        // assertSame, not equals: the bridge must be the very object registered under the
        // JavaScript name TaoNative.
        assertSame(App.bridge(main), shadowOf(App.webView(main)).getJavascriptInterface("TaoNative"));
        assertEquals("file:///android_asset/index.html", shadowOf(App.webView(main)).getLastLoadedUrl());
        assertTrue(main.getPlugin("FileChooser") instanceof FileChooser);
        // No name was given, so the registration kept by the server under the installation ID
        // should carry the default name resource.
        assertEquals(main.getString(R.string.user_name_default),
                StandInServer.user(MainActivity.getInstallationID(main)).getString("username"));
        assertTrue(Campaigns.hasActiveCampaign(main));
        assertEquals(3, BiopocketGame.getLocal(main, 3).toJSON().getInt("id"));
        // The invite ID comes from the link's invite query parameter, here 42-ABC.
        assertTrue(Invites.getInvites(main).contains("42-ABC"));
    }
}
