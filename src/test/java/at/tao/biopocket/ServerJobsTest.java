/*
 * Robolectric tests of the jobs that talk to StandInServer: token registration, games, plays,
 * campaigns, invites and image upload. Each test starts the server and MainActivity through App,
 * calls the bridge or a provider, and then checks the page's answers, the shared preferences,
 * local files or the user the server stored for this installation's id.
 */
package at.tao.biopocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.view.WindowManager;

import at.tao.biopocket.data.BiopocketGame;
import at.tao.biopocket.firebase.BiopocketFirebaseInstanceIdService;
import at.tao.biopocket.provider.GameProvider;
import at.tao.biopocket.util.Campaigns;
import at.tao.biopocket.util.Invites;
import at.tao.biopocket.webview.JSInterface;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private static SharedPreferences tokenPreferences(Context context) {
        // Mode 0 is Context.MODE_PRIVATE. This is the same file that holds the installation id.
        return context.getSharedPreferences(context.getString(R.string.preference_file_token), 0);
    }

    @Test
    public void tokenServiceRegistersTheTokenAndSubscribesOnce() throws Exception {
        App.server();
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(BiopocketFirebaseInstanceIdService.class).create().startCommand(0, 1);

        // The service works in the background, so the test waits for HAS_SENT before reading the
        // user back from the server.
        App.await(() -> tokenPreferences(app).getBoolean(BiopocketFirebaseInstanceIdService.HAS_SENT, false));
        JSONObject user = StandInServer.user(MainActivity.getInstallationID(app));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), user.getString("firebaseToken"));
        assertEquals(app.getString(R.string.user_name_default), user.getString("username"));
        assertTrue(tokenPreferences(app).getBoolean("hasSubscribedToNews", false));
    }

    @Test
    public void refusedRegistrationIsSentAgainOnTheNextCall() throws Exception {
        MainActivity main = App.start();
        // An empty username makes the registration fail. The test reads HAS_SENT with a default of
        // true, so a false result proves the flag was actually written as false.
        main.profile.setUsername("");
        main.provider.resendToken();
        App.await(() -> ShadowLog.getLogsForTag("DataProvider").stream()
                .anyMatch(log -> log.msg.equals("Error registering Token")));
        assertFalse(tokenPreferences(main).getBoolean(BiopocketFirebaseInstanceIdService.HAS_SENT, true));

        main.profile.setUsername("Anna");
        // With a name set, the next sendToken registers again and finally sets HAS_SENT.
        main.provider.sendToken();
        App.await(() -> tokenPreferences(main).getBoolean(BiopocketFirebaseInstanceIdService.HAS_SENT, false));
        assertEquals("Anna", StandInServer.user(MainActivity.getInstallationID(main)).getString("username"));
    }

    @Test
    public void pageGetsGamesByIdAndByTypeAndNullForAnUnknownId() throws Exception {
        MainActivity main = App.start();
        JSInterface bridge = App.bridge(main);

        // Game 2 answers an object whose game part holds the title, and the type "bugs" gives game
        // 3. An unknown id answers the JavaScript literal null.
        bridge.getGame(2, "byId");
        assertEquals("Draw a bee", new JSONObject(App.answer(main, "byId")).getJSONObject("game").getString("title"));
        bridge.getRandomGame("bugs", "byType");
        assertEquals(3, new JSONObject(App.answer(main, "byType")).getInt("id"));
        bridge.getGame(99, "unknown");
        assertEquals("null", App.answer(main, "unknown"));
    }

    @Test
    public void gamesAreCachedLocallyAndDeleted() throws Exception {
        MainActivity main = App.start();
        // App.start already stored the games locally, so game 1 is read from its file.
        BiopocketGame game = BiopocketGame.getLocal(main, 1);
        assertEquals("Draw a ladybird", game.toJSON().getJSONObject("game").getString("title"));

        assertTrue(game.deleteLocal(main));
        try {
            // Once deleted, reading the game locally throws FileNotFoundException. updateGameLocal
            // then fetches it again into the file game_1, and the copy must match the original.
            BiopocketGame.getLocal(main, 1);
            fail();
        } catch (FileNotFoundException expected) {
        }
        new GameProvider(main).updateGameLocal(1);
        App.await(() -> main.getFileStreamPath("game_1").exists());
        assertEquals(game.toJSON().toString(), BiopocketGame.getLocal(main, 1).toJSON().toString());
    }

    @Test
    public void playsAreReportedAndListed() throws Exception {
        MainActivity main = App.start();
        JSInterface bridge = App.bridge(main);
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        assertTrue(bridge.gameStarted());
        // gameStarted sets keep-screen-on through posted work, so the flag is waited for.
        // finishGame must clear it again.
        App.await(() -> (main.getWindow().getAttributes().flags & keepOn) != 0);
        bridge.finishGame(1, "drawn");
        assertEquals("true", App.answer(main, "drawn"));
        assertEquals(0, main.getWindow().getAttributes().flags & keepOn);
        bridge.finishBugs(3, 7);

        JSONArray plays = new JSONArray();
        // Plays reach the server asynchronously, so getPlays is asked up to 100 times until two
        // entries come back.
        for (int tries = 0; plays.length() < 2 && tries < 100; tries++) {
            bridge.getPlays("plays");
            plays = new JSONArray(App.answer(main, "plays"));
        }
        // The order of the two plays is not fixed, so each one is picked by its type.
        JSONObject draw = plays.getJSONObject(0).getString("type").equals("draw") ? plays.getJSONObject(0) : plays.getJSONObject(1);
        JSONObject bugs = plays.getJSONObject(0) == draw ? plays.getJSONObject(1) : plays.getJSONObject(0);
        // Ids and counts come back as strings.
        assertEquals("1", draw.getString("id"));
        assertEquals("7", bugs.getString("bugs"));
        assertEquals("3", bugs.getString("id"));
    }

    @Test
    public void campaignRewardOpensItsLinkAndRefreshesTheCampaign() throws Exception {
        MainActivity main = App.start();
        JSInterface bridge = App.bridge(main);

        bridge.getActiveCampaign("active");
        assertEquals(1, new JSONObject(App.answer(main, "active")).getInt("id"));
        bridge.getActive("either");
        assertEquals("Bee summer", new JSONObject(App.answer(main, "either")).getString("title"));
        bridge.getCampaigns("all");
        assertEquals(2, new JSONArray(App.answer(main, "all")).length());

        // Claiming the reward answers true, opens its link in a browser and then clears the active
        // campaign in the background.
        bridge.getReward(1, "reward");
        assertEquals("true", App.answer(main, "reward"));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.org/reward/bee-summer"), opened.getData());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        App.await(() -> !Campaigns.hasActiveCampaign(main));

        bridge.getReward(1, "again");
        // JSONTokener turns the quoted JavaScript string back into plain text. A second claim
        // answers this message, and with no active campaign left the answer is false.
        assertEquals("There is no reward for this campaign.", new JSONTokener(App.answer(main, "again")).nextValue());
        bridge.getActiveCampaign("none");
        assertEquals("false", App.answer(main, "none"));
    }

    /** The link a sender shares opens the receiver's app, which shows and then finishes the invite. */
    @Test
    public void sharedMessageReachesTheInvitedApp() throws Exception {
        MainActivity sender = App.start();
        App.bridge(sender).sendLove("message", "Hello bee", "sent");
        // The answer is a quoted link. Its "link" query parameter holds the deep link, which the
        // manifest must route to MainActivity.
        String link = (String) new JSONTokener(App.answer(sender, "sent")).nextValue();
        Intent chooser = shadowOf(sender).getNextStartedActivity();
        assertTrue(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains(link));

        Uri deepLink = Uri.parse(Uri.parse(link).getQueryParameter("link"));
        assertEquals(MainActivity.class.getName(), sender.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, deepLink).addCategory(Intent.CATEGORY_BROWSABLE), 0).activityInfo.name);
        // Launching with the deep link makes onCreate record the invite from its invite parameter.
        MainActivity receiver = App.start(new Intent(Intent.ACTION_VIEW, deepLink));
        JSInterface bridge = App.bridge(receiver);
        bridge.getInvite("invite");
        JSONObject invite = new JSONObject(App.answer(receiver, "invite"));
        assertEquals("Hello bee", invite.getString("message"));
        assertEquals(deepLink.getQueryParameter("invite"), invite.getString("ID"));

        bridge.finishInvite("finished");
        assertEquals("true", App.answer(receiver, "finished"));
        assertTrue(Invites.getInvites(receiver).isEmpty());
        // After the first finish the invite list is empty, so a second finish answers false.
        bridge.finishInvite("none");
        assertEquals("false", App.answer(receiver, "none"));

        // The invite is added again and the server stopped, so getInvite's failed request must
        // answer false.
        Invites.addInvite(invite.getString("ID"), receiver);
        StandInServer.stop();
        bridge.getInvite("offline");
        assertEquals("false", App.answer(receiver, "offline"));
    }

    @Test
    public void sharedImageIsUploadedAndAnEmptyOneRefused() throws Exception {
        MainActivity sender = App.start();
        byte[] png;
        try (InputStream in = sender.getAssets().open("user.png")) {
            png = in.readAllBytes();
        }
        // NO_WRAP keeps the base64 text on one line, so it compares equal to the image the
        // receiver gets back.
        String base64 = Base64.encodeToString(png, Base64.NO_WRAP);
        App.bridge(sender).sendImage("image", "bee.png", "data:image/png;base64," + base64, "sent");
        String link = (String) new JSONTokener(App.answer(sender, "sent")).nextValue();
        assertTrue(shadowOf(sender).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT).contains(link));

        Uri deepLink = Uri.parse(Uri.parse(link).getQueryParameter("link"));
        MainActivity receiver = App.start(new Intent(Intent.ACTION_VIEW, deepLink));
        App.bridge(receiver).getInvite("invite");
        assertEquals("data:image/png;base64," + base64, new JSONObject(App.answer(receiver, "invite")).getString("image"));

        // An empty image is refused, and the callback gets false.
        App.bridge(sender).sendImage("image", "none.png", "", "empty");
        assertEquals("false", App.answer(sender, "empty"));
    }
}
