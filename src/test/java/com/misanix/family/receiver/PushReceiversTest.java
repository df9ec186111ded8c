/*
 * Checks that a notification from each vendor push library reaches the app and opens it. Each test
 * selects a vendor through the build's model or manufacturer, or keeps the default. It reruns
 * onCreate so MyApplication.pushType follows that choice, logs in through LoginActivity's page
 * where an alias is needed, and pushes one notification. openedNotificationStartsTheApp then fires
 * the single notification's content intent and requires WelcomeActivity to be the next activity
 * started. The Logout event in the teardown ends any login a test made.
 */
package com.misanix.family.receiver;

import static com.misanix.family.activity.WelcomeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.huawei.hms.support.api.push.HuaweiPush;
import com.misanix.family.activity.LoginActivity;
import com.misanix.family.activity.LoginActivityTest;
import com.misanix.family.activity.WelcomeActivity;
import com.misanix.family.application.MyApplication;
import com.misanix.family.service.MyService;
import com.uzmap.pkg.openapi.WebViewProvider;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;

import cn.jpush.android.api.JPushInterface;
import localserver.LocalServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The vendor push services reach the app through its own receivers. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiversTest {

    private MyApplication app;
    private NotificationManager manager;
    private WebViewProvider page;

    @Before
    public void start() {
        LocalServers.start();
        // The static token would otherwise carry over from an earlier test into the Huawei wait.
        MyService.token = null; // a new process
        app = (MyApplication) RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void logout() {
        // Only tests that opened the login page have a session to end.
        if (page != null) {
            page.send("Logout", null);
        }
    }

    private void openLogin() {
        LoginActivityTest.hostMyService(app);
        // setup() brings the activity up to resumed, and its page is kept so the tests can send H5
        // events such as the login data to it.
        page = Robolectric.buildActivity(LoginActivity.class).setup().get().getPage();
    }

    /** The user opens the only notification shown: it must start the app's launcher screen. */
    private void openedNotificationStartsTheApp() throws Exception {
        // Exactly one notification must be showing, so the one opened is the one just pushed.
        assertEquals(1, shadowOf(manager).size());
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        // Idling the main looper lets the activity start that the content intent asked for
        // actually run before it is read.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void jpushOpenedNotificationStartsTheApp() throws Exception {
        // With no vendor build, the default push type is 0.
        assertEquals(0, MyApplication.pushType);
        openLogin();
        page.send("LoginUserModelData", LoginActivityTest.user("1005", "3002", "赵老师"));
        // A push to another user's alias reaches no one on this device and returns 0. A push to
        // 1005, the logged-in user, is delivered.
        assertEquals(0, JPushInterface.push("1002", "给别人的通知"));
        assertTrue(JPushInterface.push("1005", "您有一条新通知") > 0);
        openedNotificationStartsTheApp();
    }

    @Test
    public void xiaomiRetriesAFailedAliasAndItsNotificationStartsTheApp() throws Exception {
        openLogin();
        // The Xiaomi model makes onCreate choose push type 2.
        ShadowBuild.setModel("MI 8");
        app.onCreate(); // the process starts on a Xiaomi phone; registration completes a moment later
        assertEquals(2, MyApplication.pushType);
        page.send("LoginUserModelData", LoginActivityTest.user("1005", "3002", "赵老师"));
        // Right after login the alias is not set because registration has not finished. waitFor
        // then allows up to 20 s for a retry to set it.
        assertEquals("not registered yet: the alias fails", null, MiPushClient.getAlias());
        waitFor(() -> "1005".equals(MiPushClient.getAlias()), 20000);
        assertTrue(MiPushClient.push("1005", "您有一条新通知") > 0);
        openedNotificationStartsTheApp();

        // Android hands each broadcast to a new receiver (Robolectric keeps one): here five get the
        // failed answer. Logged out, the retried alias fails too, yet it is set three times in all.
        page.send("Logout", null);
        // The first set-alias answer is the one that failed during login, and it is replayed.
        Intent failed = setAliasAnswers().get(0);
        for (int i = 0; i < 5; i++) {
            new XiaoMiReceiver().onReceive(app, failed);
            ShadowLooper.idleMainLooper();
        }
        // After five replays only three more retries in total are allowed, so the answer count
        // stops at four instead of growing with each broadcast.
        assertEquals("the login's alias and three retries", 4, setAliasAnswers().size());
    }

    /** The Xiaomi service's answers to the app's set-alias commands, in order. */
    private List<Intent> setAliasAnswers() {
        List<Intent> answers = new ArrayList<>();
        // Every broadcast Robolectric recorded is scanned, and those whose "command" extra is a
        // set-alias command are kept in send order.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            MiPushCommandMessage command = (MiPushCommandMessage) sent.getSerializableExtra("command");
            if (command != null && MiPushClient.COMMAND_SET_ALIAS.equals(command.getCommand())) {
                answers.add(sent);
            }
        }
        return answers;
    }

    @Test
    public void huaweiTokenReachesMyServiceAndAnOpenedNotificationStartsTheAppAndIsCleared() throws Exception {
        // The Huawei manufacturer makes onCreate choose push type 1.
        ShadowBuild.setManufacturer("HUAWEI");
        app.onCreate(); // the process starts on a Huawei phone
        assertEquals(1, MyApplication.pushType);
        // The Huawei token reaches MyService asynchronously, so the test waits up to 20 s for it.
        waitFor(() -> MyService.token != null, 20000);

        assertTrue(HuaweiPush.push(MyService.token, "您有一条新通知") > 0);
        openedNotificationStartsTheApp();
        // After the notification is opened it must also be removed from the notification manager.
        waitFor(() -> shadowOf(manager).size() == 0, 20000);
    }
}
