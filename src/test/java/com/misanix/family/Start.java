/*
 * Drives one run of the app against the local servers and logs each observation through say
 * instead of asserting. It seeds a saved token and starts the application, then polls the splash
 * screen until it launches another activity. It hands that intent to the login screen, replays a
 * page login and later a logout, and prints what the prefs, the page and the upload endpoint hold.
 * Observation happens in polling loops that drain the main looper between real sleeps, because the
 * app's work also runs on background threads.
 */
package com.misanix.family;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.misanix.family.activity.LoginActivity;
import com.misanix.family.activity.LoginActivityTest;
import com.misanix.family.activity.WelcomeActivity;
import com.misanix.family.application.MyApplication;
import com.misanix.family.utils.DDWXUrl;
import com.misanix.family.utils.SPUtils;
import com.uzmap.pkg.openapi.WebViewProvider;

import localserver.LocalServers;
import localserver.StartServers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * The start command (README): starts the local servers (they point DDWXUrl at themselves), starts
 * MyApplication as a returning user's phone would (the token of start.json's first user saved), runs
 * WelcomeActivity until it opens LoginActivity, plays the H5 page's login there, and prints what the
 * screens show and the page receives. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Every printed line carries the [start] prefix.
     */
    private static void say(Object line) {
        System.out.println("[start] " + line);
    }

    @Test
    public void start() throws Exception {
        LocalServers.start();
        say("local servers at " + LocalServers.base + "; app_url " + DDWXUrl.app_url + ", chat " + DDWXUrl.IP + ":" + DDWXUrl.Port);
        // The first entry of the local servers' users array supplies both the token saved now and
        // the profile the page sends later.
        JsonObject user = StartServers.data.getAsJsonArray("users").get(0).getAsJsonObject();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The token has to be in the prefs before onCreate runs, which is what makes the start
        // look like a returning user's.
        SPUtils.put(app, "Token", user.get("token").getAsString());
        app.onCreate(); // the process starts with the token an earlier login saved
        say("MyApplication: push service " + MyApplication.pushType + " (0 JPush), splash ad " + MyApplication.welcomeData);

        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).create().start().resume().visible().get();
        TextView time = splash.findViewById(R.id.welcome_time);
        ImageView icon = splash.findViewById(R.id.welcome_icon);
        String shown = "";
        boolean image = false;
        Intent next = null;
        // Polls every 50 ms for at most 15 s and stops as soon as the splash starts another
        // activity. Each change of the countdown text is logged, and the first bitmap in the icon
        // is logged once.
        for (long end = System.currentTimeMillis() + 15000; next == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            if (!shown.equals(time.getText().toString())) {
                shown = time.getText().toString();
                say("WelcomeActivity shows \"" + shown + "\"");
            }
            if (!image && icon.getDrawable() instanceof BitmapDrawable) {
                image = true;
                say("WelcomeActivity shows the ad image, " + ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() + " px wide");
            }
            // getNextStartedActivity consumes the started intent, so next stays null until the
            // splash launches something.
            next = shadowOf(splash).getNextStartedActivity();
        }
        say("WelcomeActivity opens " + (next == null ? "nothing" : next.getComponent().getShortClassName()));

        LoginActivityTest.hostMyService(app);
        // The intent the splash started builds the login screen, so its extras reach LoginActivity
        // unchanged.
        WebViewProvider page = Robolectric.buildActivity(LoginActivity.class, next).setup().get().getPage();
        say("LoginActivity shows the H5 page (the H5 app itself is not in the project)");
        JSONObject profile = new JSONObject();
        // These eight keys are copied as they are. Phone and picture are renamed below, and the
        // picture path is prefixed with the local servers' base to form a full URL.
        for (String key : new String[]{"chatUserId", "parentId", "nick", "realName", "sex", "sign", "studentId", "token"}) {
            profile.put(key, user.get(key).getAsString());
        }
        profile.put("phoneNum", user.get("phone").getAsString());
        profile.put("picturePath", LocalServers.base + user.get("picture").getAsString());
        say("the page sends LoginUserModelData " + profile);
        page.send("LoginUserModelData", profile.toString());
        say("stored: ChatUserId " + SPUtils.get(app, "ChatUserId", "") + ", StudentId " + SPUtils.get(app, "StudentId", "")
                + ", avatar " + SPUtils.get(app, "UserPicture", ""));
        int said = 0;
        // Always watches for the full 8 s. said counts the received messages already printed, so
        // each one is logged exactly once however many arrive per pass.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper();
            List<WebViewProvider.Received> received = page.received();
            for (; said < received.size(); said++) {
                say("the page receives " + received.get(said));
            }
        }
        say("app/uploadInfo received " + StartServers.uploads);
        // Logout carries no payload; the ChatUserId read afterwards shows what the logout left in
        // the prefs.
        page.send("Logout", null);
        say("the page sends Logout: ChatUserId now \"" + SPUtils.get(app, "ChatUserId", "") + "\"");
    }
}
