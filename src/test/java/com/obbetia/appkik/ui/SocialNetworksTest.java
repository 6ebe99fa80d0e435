/*
 * Drives the Twitter and Facebook connections on the Settings tab and the posts they make,
 * checking them against the static POSTED and LOGGED_OUT lists on the Twitter and Facebook
 * classes. An account row is either built by the sign-in screens, which the tests push through
 * WebViewClient callbacks, or saved directly by account(); the options screen then reads and
 * writes its LParam and SParam fields. Helpers open a settings row and run Device.follow so the
 * shown screen is settled before asserting. They also answer the "Connection failed" dialog and
 * tap the animated switch while drawing frames.
 */
package com.obbetia.appkik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.obbetia.appkik.R;
import com.obbetia.appkik.host.Device;
import com.obbetia.appkik.provider.AppCommander;
import com.obbetia.appkik.provider.TSettings;
import com.obbetia.socialnetwork.PublishManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.List;

import winterwell.jtwitter.Twitter;

@RunWith(RobolectricTestRunner.class)
public class SocialNetworksTest {
    private static final int TWITTER_ROW = 3;
    private static final int FACEBOOK_ROW = 4;
    /**
     * Every post ends with this market search link followed by the last part of the package name,
     * e.g. MARKET + "game" for com.example.game.
     */
    private static final String MARKET = " http://market.android.com/search?q=com.example.";
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        install("com.example.mail", "Mail");
        install("com.example.maps", "Street Maps");
        // These lists are static and outlive each test, so each test starts them empty.
        Twitter.POSTED.clear();
        Facebook.POSTED.clear();
        Facebook.LOGGED_OUT.clear();
    }

    @Test
    public void connectingFacebookSavesTheTokenAndOpensTheOptionsADenialOffersRetryAndCancel() {
        MainActivity main = launchLater();
        // A page error: Retry loads the sign-in page again, a denial then, Cancel closes the screen
        WebView web = facebookSignIn(main);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // onPageStarted shows the progress bar, and an error hides it and raises the dialog; Retry
        // must install a new client and reload the sign-in URL.
        client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        assertEquals(View.VISIBLE, top(main).findViewById(R.id.progressBar).getVisibility());
        client.onReceivedError(web, -2, "unreachable", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, top(main).findViewById(R.id.progressBar).getVisibility());
        click(DialogInterface.BUTTON_POSITIVE, main);
        assertNotSame(client, shadowOf(web).getWebViewClient());
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("redirect_uri=fbconnect"));
        // A redirect carrying error_reason is a denial: it raises the dialog again, and Cancel
        // closes the sign-in screen back to SettingsActivity.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "fbconnect://success?error_reason=user_denied");
        click(DialogInterface.BUTTON_NEGATIVE, main);
        assertTrue(top(main) instanceof SettingsActivity);

        web = facebookSignIn(main);
        // A redirect with an access token ends sign-in: the token goes to SParam1, and SParam5
        // holds an expiry later than now, derived from expires_in=3600 seconds.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "fbconnect://success#access_token=fb-1&expires_in=3600");
        TSettings row = AppCommander.loadSettings(mContext, TSettings.TYPE_FACEBOOK);
        assertEquals("fb-1", row.SParam1);
        assertTrue(Long.parseLong(row.SParam5) > System.currentTimeMillis());
        // A new account starts with LParam1 and LParam2 off and the last two flags on; the options
        // screen shows the installed box unticked and the favorite box ticked.
        assertEquals("0 0 1 1", row.LParam1 + " " + row.LParam2 + " " + row.LParam3 + " " + row.LParam4);
        Activity options = top(main);
        assertEquals("Facebook Post my favorite apps", text(options, R.id.title) + " "
                + text(options, R.id.sn_action_favorite_title));
        // The expiry is no choice: only the favorite one is ticked
        assertFalse(((CheckBox) options.findViewById(R.id.sn_action_installed_check)).isChecked());
        assertTrue(((CheckBox) options.findViewById(R.id.sn_action_favorite_check)).isChecked());
    }

    @Test
    public void connectingTwitterSavesTheTokenAndSecretAndOpensTheOptions() {
        MainActivity main = launchLater();
        Activity intro = openRow(main, TWITTER_ROW);
        assertEquals("Twitter", text(intro, R.id.title));
        intro.findViewById(R.id.button_next).performClick();
        WebView web = (WebView) intro.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        assertEquals(View.VISIBLE, intro.findViewById(R.id.progressBar).getVisibility());

        // The callback URL with oauth_verifier v1 completes sign-in. The saved token and secret
        // both end in that verifier, and SnActionActivity then opens with Twitter's wording.
        client.shouldOverrideUrlLoading(web, "appkik://twitter?oauth_token=t&oauth_verifier=v1");
        TSettings row = AppCommander.loadSettings(mContext, TSettings.TYPE_TWITTER);
        assertEquals("token-v1 secret-v1 1 1", row.SParam1 + " " + row.SParam2 + " "
                + row.LParam3 + " " + row.LParam4);
        Activity options = top(main);
        assertTrue(options instanceof SnActionActivity);
        assertEquals("Twitter Tweet my favorite apps", text(options, R.id.title) + " "
                + text(options, R.id.sn_action_favorite_title));
        assertEquals("$APPNAME is a favorite of mine", text(options, R.id.sn_action_favorite_text));
    }

    @Test
    public void theOptionsShowTheAccountTheSwitchHidesTheChoicesAndBackSavesThem() {
        // The saved account has LParam1 and LParam2 off and is signed in as "Ann Example", which
        // the options screen shows.
        account(TSettings.TYPE_FACEBOOK, 0, 0);
        // The user touches the screen
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        MainActivity main = launchLater();
        Activity options = openRow(main, FACEBOOK_ROW);
        assertEquals("Ann Example", text(options, R.id.sn_action_sign));
        assertEquals(View.VISIBLE, options.findViewById(R.id.sn_action_installed_group).getVisibility());

        ((CheckBox) options.findViewById(R.id.sn_action_installed_check)).performClick();
        // Typed into: the field holds the focus as the switch hides it
        TextView typed = (TextView) options.findViewById(R.id.sn_action_installed_text);
        assertTrue(typed.requestFocus());
        typed.setText("Got $APPNAME");
        // tap draws frames before and after so the switch animates. Switching off hides the
        // installed group, the removed title and the favorite text, even while the typed field
        // inside holds focus.
        tap(main, options.findViewById(R.id.sn_action_sign_checkbox));
        for (int id : new int[] {R.id.sn_action_installed_group, R.id.sn_action_removed_title,
                R.id.sn_action_favorite_text}) {
            assertEquals(View.GONE, options.findViewById(id).getVisibility());
        }
        // Back must close only the options screen: focus returns to the settings list and
        // MainActivity keeps running. The choices are saved: LParam1 becomes 1 from the ticked
        // box, LParam4 becomes 0 from the switch, and SParam6 holds the typed text.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(((ListActivity) top(main)).getListView().hasFocus());
        assertFalse(main.isFinishing());
        TSettings row = AppCommander.loadSettings(mContext, TSettings.TYPE_FACEBOOK);
        assertEquals("1 0 1 0 Got $APPNAME", row.LParam1 + " " + row.LParam2 + " " + row.LParam3
                + " " + row.LParam4 + " " + row.SParam6);

        // Reopening loads the saved row: the group starts hidden, and switching on shows the box
        // still ticked and the text kept.
        options = openRow(main, FACEBOOK_ROW);
        assertEquals(View.GONE, options.findViewById(R.id.sn_action_installed_group).getVisibility());
        tap(main, options.findViewById(R.id.sn_action_sign_checkbox));
        assertEquals(View.VISIBLE, options.findViewById(R.id.sn_action_installed_group).getVisibility());
        assertTrue(((CheckBox) options.findViewById(R.id.sn_action_installed_check)).isChecked());
        assertEquals("Got $APPNAME", text(options, R.id.sn_action_installed_text));
    }

    @Test
    public void deletingTheAccountRemovesItsRowLogsOutAndTheRowOpensTheIntroAgain() throws Exception {
        account(TSettings.TYPE_FACEBOOK, 1, 0);
        MainActivity main = launchLater();
        // Delete runs on a SnActionActivity thread, which finishThreads waits out. The test then
        // checks that the row is gone, the saved token was logged out and the row leads to the
        // FacebookActivity intro again.
        openRow(main, FACEBOOK_ROW).findViewById(R.id.button_delete).performClick();
        Device.finishThreads(SnActionActivity.class);

        assertNull(AppCommander.loadSettings(mContext, TSettings.TYPE_FACEBOOK));
        assertEquals(List.of("fb-token"), Facebook.LOGGED_OUT);
        assertTrue(top(main) instanceof SettingsActivity);
        assertTrue(openRow(main, FACEBOOK_ROW) instanceof FacebookActivity);
    }

    @Test
    public void installsRemovalsAndFavoritesArePublishedToTheAccountsThatChoseThem() throws Exception {
        // Twitter chose installs and removals, Facebook only installs; both accounts have the last
        // two flags on.
        account(TSettings.TYPE_TWITTER, 1, 1);
        account(TSettings.TYPE_FACEBOOK, 1, 0);
        // The first use: the scan of what is installed publishes nothing
        MainActivity main = (MainActivity) Device.launch();
        Device.finishThreads(PublishManager.class);
        assertEquals(0, Twitter.POSTED.size() + Facebook.POSTED.size());

        // Each broadcast is followed by the rescans and the publishing threads finishing, so posts
        // land in a fixed order: the Game install goes to both accounts, the Mail removal only to
        // Twitter.
        install("com.example.game", "Game");
        Device.packageBroadcast("com.example.game", true);
        Device.finishRescans();
        Device.finishThreads(PublishManager.class);
        Device.packageBroadcast("com.example.mail", false);
        Device.finishRescans();
        Device.finishThreads(PublishManager.class);
        // The pad's star. Holding the stand-ins' lists holds each post while its notification
        // shows.
        Activity pad = AppPadActivityTest.openPad(main, "Street Maps");
        // Twitter is published first: with both lists held, the notice names Twitter, and
        // releasing the Twitter list lets that post finish and the notice move on to Facebook.
        synchronized (Facebook.POSTED) {
            synchronized (Twitter.POSTED) {
                pad.findViewById(R.id.pad_favorite_icon).performClick();
                assertTrue(Device.stepUntil(() -> "Publishing on Twitter".equals(notice())));
            }
            assertTrue(Device.stepUntil(() -> "Publishing on Facebook".equals(notice())));
        }
        Device.finishThreads(PublishManager.class);

        // Once every publishing thread is done, no notice is left showing.
        assertNull(notice());
        assertEquals(List.of("Just installed Game" + MARKET + "game",
                "Just removed Mail" + MARKET + "mail",
                "Street Maps is a favorite of mine" + MARKET + "maps"), Twitter.POSTED);
        // Facebook received only the install and the favorite, each worded with its own share
        // templates rather than Twitter's.
        assertEquals(2, Facebook.POSTED.size());
        assertEquals("I have just installed Game on my phone." + MARKET + "game",
                Facebook.POSTED.get(0).getString("message"));
        assertEquals("Street Maps is one of my favorite apps." + MARKET + "maps",
                Facebook.POSTED.get(1).getString("message"));
    }

    /** An account as its sign-in step leaves it, with the installed and removed choices given. */
    private void account(long a_Type, long a_Installed, long a_Removed) {
        // Twitter rows carry a token and a secret, Facebook rows a token only. SParam5 is an
        // expiry one hour (3 600 000 ms) ahead, and SParam6 to SParam8 hold the install, removal
        // and favorite message templates for that network.
        boolean twitter = a_Type == TSettings.TYPE_TWITTER;
        TSettings row = new TSettings(a_Type);
        row.SParam1 = twitter ? "token-v" : "fb-token";
        row.SParam2 = twitter ? "secret-v" : null;
        row.SParam4 = "Ann Example";
        row.SParam5 = Long.toString(System.currentTimeMillis() + 3600000);
        row.SParam6 = mContext.getString(twitter ? R.string.twitter_app_installed : R.string.share_install);
        row.SParam7 = mContext.getString(twitter ? R.string.twitter_app_uninstalled : R.string.share_uninstall);
        row.SParam8 = mContext.getString(twitter ? R.string.twitter_app_like : R.string.share_like);
        row.LParam1 = a_Installed;
        row.LParam2 = a_Removed;
        row.LParam3 = row.LParam4 = 1;
        AppCommander.saveSettings(mContext, row);
    }

    private WebView facebookSignIn(MainActivity a_Main) {
        // The intro's Next button leads to the sign-in screen; top follows so the returned WebView
        // belongs to that screen.
        openRow(a_Main, FACEBOOK_ROW).findViewById(R.id.button_next).performClick();
        return (WebView) top(a_Main).findViewById(R.id.webView);
    }

    /** Taps row a_Position of the Settings tab and returns the screen it opens. */
    private static Activity openRow(MainActivity a_Main, int a_Position) {
        // Selects the settings tab (index 2) and follows so SettingsActivity exists; the position
        // is also passed as the item id.
        a_Main.getTabHost().setCurrentTab(2);
        Device.follow(a_Main, null);
        ListView list = ((ListActivity) a_Main.getLocalActivityManager()
                .getActivity("SettingsActivity")).getListView();
        list.performItemClick(list.getAdapter().getView(a_Position, null, list), a_Position, a_Position);
        return top(a_Main);
    }

    /** The screen on top once the app waits for the user. */
    private static Activity top(MainActivity a_Main) {
        // follow runs first so the activity just started is the current one.
        Device.follow(a_Main, null);
        return a_Main.getLocalActivityManager().getCurrentActivity();
    }

    private static void click(int a_Button, MainActivity a_Main) {
        // Every dialog answered here must be the latest one and titled "Connection failed".
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connection failed", String.valueOf(shadowOf(dialog).getTitle()));
        dialog.getButton(a_Button).performClick();
        Device.follow(a_Main, null);
    }

    private static void tap(MainActivity a_Main, View a_View) {
        frames(a_Main);
        // A down and an up at (5, 5) with zero times form a tap; frames are drawn before it so the
        // switch is laid out and after it so its slide completes.
        a_View.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        a_View.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        frames(a_Main);
    }

    /** The slider moves as frames are drawn, which the host does not do by itself. */
    private static void frames(MainActivity a_Main) {
        // Twenty steps, each drawing the whole window into an off-screen 480 × 800 bitmap.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            Device.step();
            a_Main.getWindow().getDecorView().draw(canvas);
        }
    }

    private String notice() {
        NotificationManager manager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Publishing notices are posted under the status_first_use id; the result is the ticker
        // text, or null when no notice shows.
        Notification n = shadowOf(manager).getNotification(R.string.status_first_use);
        return n == null ? null : String.valueOf(n.tickerText);
    }

    private MainActivity launchLater() {
        // Saves a first-use row before launching, as SettingsActivityTest's setUp does.
        AppCommander.saveSettings(mContext, new TSettings(TSettings.TYPE_FIRST_USE));
        return (MainActivity) Device.launch();
    }

    private static void install(String a_Package, String a_Label) throws Exception {
        // Each app is installed as version 1.0, 1000 bytes, with automatic install location.
        Device.install(a_Package, a_Label, "1.0", 0xFF4285F4, 0, PackageInfo.INSTALL_LOCATION_AUTO, 1000);
    }

    private static String text(Activity a_Activity, int a_Id) {
        return String.valueOf(((TextView) a_Activity.findViewById(a_Id)).getText());
    }
}
