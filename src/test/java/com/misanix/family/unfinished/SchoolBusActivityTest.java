/*
 * Tests SchoolBusActivity against a local bus server that answers from BusServers.data, a JSON
 * tree each test may edit before or while the screen runs. The @Before method reloads that tree
 * from bus.json and stores the student id and token the screen reads from SPUtils. open() builds
 * the activity, and markers() reads the map's ImageView children. settle() drains the app's
 * background queue, and waitFor() polls in real time so the screen's own refresh can pick up
 * edits. The tests cover the all-buses view and tapping a bus, a slow or missing server, no bus,
 * another parent's token, and following the child's own bus until the child gets off.
 */
package com.misanix.family.unfinished;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.misanix.family.R;
import com.misanix.family.net.ThreadHelper;
import com.misanix.family.utils.DDWXUrl;
import com.misanix.family.utils.SPUtils;

import localserver.BusServers;
import localserver.LocalServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SchoolBusActivityTest {

    /**
     * Set by open(); tests that never open the screen leave it null, so close() skips them.
     */
    private ActivityController<SchoolBusActivity> controller;
    private SchoolBusActivity activity;
    /**
     * The map view; markers and the info window are found among its children.
     */
    private MapView map;

    @Before
    public void loggedIn() {
        // Starts the local servers before the data they serve is loaded.
        LocalServers.start();
        // Reassigned from the file for each test, so one test's edits to buses or rides never
        // reach the next.
        BusServers.data = JsonParser.parseString(LocalServers.data("bus.json")).getAsJsonObject();
        // What LoginDataPackaging stores after the H5 login.
        Context app = RuntimeEnvironment.getApplication();
        SPUtils.put(app, "StudentId", "1001");
        SPUtils.put(app, "Token", "tk-parent-1001");
    }

    @After
    public void close() {
        if (controller != null) {
            // Ends the activity's lifecycle so nothing from this screen is still running when the
            // next test starts.
            controller.pause().stop().destroy();
        }
    }

    /** LoginActivity's "Push" event "SchoolBusAttendanceVC" opens the screen with no extras. */
    private void open() {
        // setup() takes the activity through create, start, resume and visible, so the first
        // request has already been made.
        controller = Robolectric.buildActivity(SchoolBusActivity.class).setup();
        activity = controller.get();
        map = (MapView) activity.findViewById(R.id.map);
        // Runs work posted to the main thread, such as drawing the first markers.
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the requests on the app's background queue and shows what they brought back. */
    private void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // This latch task is queued behind the requests already waiting, and counts down when the
        // queue reaches it.
        ThreadHelper.getInstance().addThread(done::countDown);
        // Fails the test rather than hanging if the queue doesn't reach the latch within 15 s.
        assertTrue(done.await(15, TimeUnit.SECONDS));
        // The answers are handed to the main thread, so it must run before any assertion can see
        // them.
        ShadowLooper.idleMainLooper();
    }

    /** The markers on the map: "title lat,lng" each. */
    private List<String> markers() {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            // Only ImageView children count, so the info window and other children of the map are
            // skipped.
            if (map.getChildAt(i) instanceof ImageView) {
                list.add(map.getChildAt(i).getContentDescription().toString());
            }
        }
        return list;
    }

    private void tap(View view, float x, float y) {
        // Down then up at the same point, which the view reads as a click; eventTime and metaState
        // are 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the 6-second polls (real timers) to bring the condition about. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks every 100 ms for up to 15 s, so one or two refresh rounds fit inside the limit.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            // The timer's results reach the views only once the main looper runs them.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        // The failure message lists the markers on screen, to show where the screen stopped.
        throw new AssertionError("timed out; markers " + markers());
    }

    /**
     * index is the child's position in the teacher ViewPager, and id is a TextView inside that
     * page.
     */
    private String page(int index, int id) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.teacher_phone_vp);
        return ((TextView) pager.getChildAt(index).findViewById(id)).getText().toString();
    }

    private JsonObject bus(int index) {
        // Reads the live server data, so an edit here is what the next request gets back.
        return BusServers.data.getAsJsonArray("buses").get(index).getAsJsonObject();
    }

    private JsonObject ride(String json) {
        JsonObject ride = JsonParser.parseString(json).getAsJsonObject();
        // Sets the ride on the first student; the same object is returned so later fields added to
        // it reach the server's next answer.
        BusServers.data.getAsJsonArray("students").get(0).getAsJsonObject().add("ride", ride);
        return ride;
    }

    @Test
    public void offTheBusesEveryBusIsShownRefreshedAndATappedBusShowsItsTeachersToCall() throws Exception {
        open();
        // Each marker is listed as title then position, in the order the map holds them.
        assertEquals(Arrays.asList("1号车 30.2752,120.157", "2号车 30.29,120.12"), markers());
        assertEquals(View.GONE, activity.findViewById(R.id.no_vehicle).getVisibility());

        // The camera is on the first bus: tap its icon.
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f - 5);
        settle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.teacher_phone_vp);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // Bus 1 has two teachers, so the pager has one page for each.
        assertEquals(2, pager.getChildCount());
        assertEquals("王老师:", page(0, R.id.shcool_bus_name));
        assertEquals("13900000001", page(0, R.id.shcool_bus_phone));
        View infoWindow = map.findViewById(R.id.marker_title);
        assertEquals("1号车", ((TextView) infoWindow).getText().toString());

        // The ring-up button on the first page dials that page's number.
        pager.getChildAt(0).findViewById(R.id.shcool_bus_ring_up).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000001", call.getData().toString());

        // Back from the call the screen keeps refreshing every 6 s: a bus sets out.
        controller.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        BusServers.data.getAsJsonArray("buses").add(JsonParser.parseString(
                "{\"machineId\":10,\"bus\":\"4号车\",\"school\":1,\"teachers\":[],\"positions\":[[30.26,120.17]]}"));
        // The new bus appears only when the timer refreshes the markers, not at once.
        waitFor(() -> markers().size() == 3);

        // A tap on the map hides the info window and the teachers.
        tap(map, 5, 5);
        assertEquals(View.GONE, pager.getVisibility());

        // The location button asks again at once.
        BusServers.data.getAsJsonArray("buses").remove(3);
        activity.findViewById(R.id.schoolbus_location).performClick();
        assertEquals(2, markers().size());

        activity.findViewById(R.id.school_bus_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSlowServerDoesNotHoldUpATapOnABus() throws Exception {
        open();
        // While the test holds the bus server's lock it answers nothing (the requests time out after 60 s).
        long start = System.currentTimeMillis();
        synchronized (BusServers.class) {
            // The tap runs while the lock is held, so if it waited on the network it would take as
            // long as the request timeout.
            tap(map, map.getWidth() / 2f, map.getHeight() / 2f - 5);
        }
        // 30 s is half the 60 s request timeout, so a tap that waited for the server fails here.
        assertTrue(System.currentTimeMillis() - start < 30000);
        // Once the lock is released, the queued request gets its answer.
        settle();
        assertEquals("王老师:", page(0, R.id.shcool_bus_name));

        // With the server gone, a tap on the other bus shows no teacher rather than the first bus's.
        DDWXUrl.app_url = "http://127.0.0.1:1/";
        try {
            View other = null;
            // Looks for the 2号车 marker by its description; children with no description are
            // skipped.
            for (int i = 0; i < map.getChildCount(); i++) {
                if (map.getChildAt(i).getContentDescription() != null
                        && map.getChildAt(i).getContentDescription().toString().startsWith("2号车")) {
                    other = map.getChildAt(i);
                }
            }
            // Taps the centre of that marker's view.
            tap(map, other.getLeft() + other.getWidth() / 2f, other.getTop() + other.getHeight() / 2f);
            settle();
        } finally {
            // Restored in finally, so a failed tap can't leave later tests pointed at the closed
            // port.
            DDWXUrl.app_url = LocalServers.base;
        }
        ViewPager pager = (ViewPager) activity.findViewById(R.id.teacher_phone_vp);
        // One page, showing the no-teacher view instead of the first bus's teachers.
        assertEquals(1, pager.getChildCount());
        assertEquals(View.VISIBLE, pager.getChildAt(0).findViewById(R.id.no_shcool_bus).getVisibility());
    }

    @Test
    public void withNoBusTheScreenSaysSo() {
        for (int i = 0; i < 3; i++) {
            // bus.json holds three buses; with no positions, none of them has a place on the map.
            bus(i).add("positions", new JsonArray());
        }
        open();
        assertEquals(0, markers().size());
        // The empty-state view shows only when the request succeeds and there are no buses.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_vehicle).getVisibility());
    }

    @Test
    public void anotherParentsTokenShowsNothing() {
        // A token that isn't the logged-in student's gets no buses back.
        SPUtils.put(RuntimeEnvironment.getApplication(), "Token", "tk-parent-2002");
        open();
        assertEquals(0, markers().size());
        // Unlike an empty answer, a refused one leaves the no-vehicle view hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.no_vehicle).getVisibility());
    }

    @Test
    public void onABusTheChildsBusIsFollowedWithItsPictureUntilTheChildGetsOff() throws Exception {
        // Putting a ride on the student puts the screen in on-bus mode for the bus with that
        // machineId.
        JsonObject ride = ride("{\"machineId\":7}");
        open();
        // Waits until only the child's bus is shown and its icon has been replaced by a 120 px
        // wide bitmap, the child's picture.
        waitFor(() -> markers().size() == 1 && ((ImageView) map.getChildAt(0)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) map.getChildAt(0)).getDrawable()).getBitmap().getWidth() == 120);
        assertEquals(Arrays.asList("1号车 30.2752,120.157"), markers());
        // The map's description gives where the camera is centred, then 18.0, so the camera is on
        // the bus.
        assertEquals("30.2752,120.157 18.0", map.getContentDescription().toString());
        // The second page of the bus's teachers.
        assertEquals("李老师:", page(1, R.id.shcool_bus_name));

        // A new last position in the array stands for the bus moving, and the marker and camera
        // follow it.
        bus(0).getAsJsonArray("positions").add(JsonParser.parseString("[30.276,120.1585]"));
        waitFor(() -> markers().equals(Arrays.asList("1号车 30.276,120.1585")));
        assertEquals("30.276,120.1585 18.0", map.getContentDescription().toString());

        // Epoch milliseconds; the assertion below formats the same value, so it doesn't depend on
        // the time zone.
        long off = 1797500000000L;
        ride.addProperty("offTime", off);
        // Where the child got off; the marker moves there instead of to the bus's last position.
        ride.add("offAt", JsonParser.parseString("[30.2765,120.159]"));
        // The drop-off panel appears on a later refresh, not at once.
        waitFor(() -> activity.findViewById(R.id.baby_debus_ll).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("1号车 30.2765,120.159"), markers());
        assertEquals("下车时间 : " + new SimpleDateFormat("HH:mm").format(new Date(off)),
                ((TextView) activity.findViewById(R.id.debus_time_tv)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.baby_head_portrait).getVisibility());
        assertEquals("王老师:", page(0, R.id.shcool_bus_name));

        // The back key also finishes the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
