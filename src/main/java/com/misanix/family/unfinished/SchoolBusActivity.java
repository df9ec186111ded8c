/*
 * Shows the student's school bus on a map and keeps it current by polling the server every 6
 * seconds. setData() reads the token and student id from SPUtils, requests the track and, when the
 * state is 1, picks one of three modes from the on-bus value: 0 draws every bus and starts
 * NoUpBus, whose timer posts message 1 to rerun setData(); 1 draws one bus and starts TrackThread,
 * whose timer posts each single-bus response as message 2; 2 draws the final position with the
 * get-off time, the child's photo and the teacher pages. Tapping a bus in mode 0 fetches its
 * teachers on ThreadHelper's queue and returns them as message 0, and message 4 attaches or
 * refreshes the teacher pager. All UI work goes through the handler on the main thread. onPause
 * cancels both timers, drops the threads and resets the flags so the next onStart begins polling
 * again.
 */
package com.misanix.family.unfinished;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.misanix.family.R;
import com.misanix.family.activity.BaseActivity;
import com.misanix.family.bean.BusLocation;
import com.misanix.family.net.ThreadHelper;
import com.misanix.family.utils.BitmapCut;
import com.misanix.family.utils.DDWXUrl;
import com.misanix.family.utils.GsonUtils;
import com.misanix.family.utils.HttpUtils;
import com.misanix.family.utils.SPUtils;
import com.misanix.family.utils.TimeUtil;
import com.misanix.family.utils.ZoomImage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

/**
 * 校车详情界面
 */
public class SchoolBusActivity extends BaseActivity implements View.OnClickListener, AMap.OnMapClickListener, AMap.OnMarkerDragListener,
        AMap.InfoWindowAdapter, AMap.OnMarkerClickListener {

    /**
     * Title text inside the shared info window; render() sets it to the tapped marker's title in
     * white.
     */
    private TextView titleUi;

    private static final String TAG = "SchoolBusActivity";
    private TextView no_vehicle;
    /**
     * One view, inflated once, that both info-window callbacks return for every marker;
     * onMapClick() also shows and hides it directly.
     */
    private View infoWindow;
    private MapView mapView;
    private AMap map;
    private TextView debus_time_tv;
    private LinearLayout baby_debus_ll;
    private TextView debus_baby_tv;
    private TextView shcool_bus_name;
    private View school_bus_vp_item;
    private ViewPager teacher_phone_vp;
    /**
     * Pages of the teacher pager, rebuilt by setVpTeacher() and noBusTeacher() and read by
     * vpAdapter; an empty list stops map clicks from toggling the pager.
     */
    private List<View> view_list;
    /**
     * Last parsed setData() response; its machine id, bus title, teachers and picture path are
     * reused by the tracking timer, message 2 and the call button.
     */
    private BusLocation schoolTrack;
    private TextView no_shcool_bus;
    private ImageView school_bus_back;
    /**
     * A non-null trackThread or noUpBus marks that its poll has already started in this visit;
     * onPause() sets both back to null.
     */
    private TrackThread trackThread;
    private NoUpBus noUpBus;
    private String studentId;
    private String token;
    private Timer timer;
    private TimerTask task;
    /**
     * Request parameters built by setData() on the main thread and by the tracking timer on its
     * own thread.
     */
    private Map<String, String> dataMap;
    private ImageView schoolbus_location;
    private TextView shcool_bus_phone;
    /**
     * Whether the teacher pages and round avatar for the current tracking session have been built;
     * onPause() resets it.
     */
    private boolean isInit = false;
    /**
     * Lets setMarker() move the camera only on its first draw after a pause, so the 6-second
     * redraws keep the user's pan and zoom.
     */
    private boolean isFirstDraw = true;
    /**
     * The pager adapter is set once with setAdapter(); every later refresh uses
     * notifyDataSetChanged().
     */
    private boolean isAdapterSet = false;
    /**
     * True in on-bus modes 1 and 2; it turns off the teacher lookup on marker taps and makes the
     * call button read teachers from schoolTrack.
     */
    private boolean isBus = false;
    /**
     * Marker positions in the same order as the buses list, so the index of a tapped position
     * picks its bus in onMarkerClick().
     */
    private List<LatLng> latLng_list;
    /**
     * Parsed response of the teacher request for the bus tapped in overview mode.
     */
    private BusLocation busTeachers;
    private TimerTask no_bus_task;
    private Timer no_bus_timer;
    /**
     * Set in off-bus mode so that map clicks toggle only the info window and leave the teacher
     * pager on screen.
     */
    private boolean isOffBus = false;
    /**
     * avatarBitmap is decoded from the ZoomImage byte callback; roundBitmap is its 120 by 120
     * round cut, used as the tracked bus marker icon.
     */
    private Bitmap avatarBitmap;
    private Bitmap roundBitmap;
    private ImageView shcool_bus_ring_up;
    private ImageView baby_head_portrait;
    /**
     * Machine id of the selected overview bus, or -1 for none; setMarker() reopens the info window
     * of the matching bus after each redraw.
     */
    private long machineId = -1;

    /**
     * initview() has to run first because it assigns mapView; init() then reads the map from it
     * once mapView.onCreate() has received the saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
        setContentView(R.layout.activity_school_bus);
        initview();
        mapView.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Runs on every return to the screen, so polling restarts after onPause(); a failed request is
     * only printed and leaves the views as they were.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            setData();    //刚进界面请求数据
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // Click listeners are registered on each resume; setting the same listener again replaces
        // it.
        initListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops queued timer messages so that no pending tick redraws the map after the screen has
        // left.
        handler.removeCallbacksAndMessages(null);
        // Clearing isInit makes the next tracking session rebuild the teacher pages and avatar,
        // and isFirstDraw recentres the next overview.
        isInit = false;
        isFirstDraw = true;
        // The polling threads return as soon as their timers are scheduled, so cancelling the
        // timers here is what stops the 6-second requests; dropping the threads lets setData()
        // start polling again when the screen comes back.
        close_no_bus_timer();
        close_timer();
        recycleBitmap();
        try {
            if (trackThread != null) {
                trackThread.interrupt();
            }
            if (noUpBus != null) {
                noUpBus.interrupt();
            }
            trackThread = null;
            noUpBus = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        mapView.onPause();
    }

    /**
     * Recycles only roundBitmap; avatarBitmap is recycled in the byte callback just before it is
     * replaced.
     */
    private void recycleBitmap() {
        if (roundBitmap != null) {
            roundBitmap.recycle();
            roundBitmap = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any messages still queued so none reach the handler after the map view is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        isFirstDraw = true;
        mapView.onDestroy();
    }


    /**
     * Every status view starts hidden, and setData() shows the ones that fit the mode. The info
     * window is inflated with no parent because it is handed to the map and not added to this
     * layout.
     */
    @SuppressLint("InflateParams")
    private void initview() {
        infoWindow = getLayoutInflater().inflate(R.layout.custom_info_window, null);
        titleUi = (TextView) infoWindow.findViewById(R.id.marker_title);
        baby_debus_ll = (LinearLayout) findViewById(R.id.baby_debus_ll);
        baby_head_portrait = (ImageView) findViewById(R.id.baby_head_portrait);
        teacher_phone_vp = (ViewPager) findViewById(R.id.teacher_phone_vp);
        debus_time_tv = (TextView) findViewById(R.id.debus_time_tv);
        no_vehicle = (TextView) findViewById(R.id.no_vehicle);
        debus_baby_tv = (TextView) findViewById(R.id.debus_baby_tv);
        schoolbus_location = (ImageView) findViewById(R.id.schoolbus_location);
        no_vehicle.setVisibility(View.GONE);
        baby_debus_ll.setVisibility(View.GONE);
        baby_head_portrait.setVisibility(View.GONE);
        teacher_phone_vp.setVisibility(View.GONE);
        debus_time_tv.setVisibility(View.GONE);
        mapView = (MapView) findViewById(R.id.map);
        school_bus_back = (ImageView) findViewById(R.id.school_bus_back);
    }

    /**
     * dataMap is created on each onCreate, the lists only when absent, and the map is read and
     * configured only once.
     */
    private void init() {
        dataMap = new HashMap<>();
        if (latLng_list == null) {
            latLng_list = new ArrayList<>();
        }
        if (view_list == null) {
            view_list = new ArrayList<>();
        }
        if (map == null) {
            map = mapView.getMap();
            setUpMap();
        }
    }


    /**
     * Registers this activity for map clicks, marker clicks, marker drags and info-window views,
     * and turns on the my-location layer while hiding its button and the zoom controls.
     */
    private void setUpMap() {
        map.setOnMarkerDragListener(this);// 设置marker可拖拽事件监听器
        map.setOnMapClickListener(this);// 设置地图点击事件监听器
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.setMyLocationEnabled(true);
        map.setInfoWindowAdapter(this); // 设置自定义InfoWindow样式
        map.setOnMarkerClickListener(this);
        map.setMyLocationType(AMap.LOCATION_TYPE_LOCATE); /*定位一次，且将视角移动到地图中心点*/
        map.getUiSettings().setZoomControlsEnabled(false);     //设置地图是否显示缩放按钮默认显示。
    }

    /**
     * 刚进界面或按钮的时候首次请求数据
     */
    private synchronized void setData() throws ExecutionException, InterruptedException {
        studentId = (String) SPUtils.get(this, "StudentId", "");
        token = (String) SPUtils.get(this, "Token", "");
        // dataMap is shared with the tracking timer, so it is cleared before
        // each request to drop keys such as machineId.
        dataMap.clear();
        dataMap.put("token", token);
        dataMap.put("studentId", studentId);
        String url = DDWXUrl.app_url + DDWXUrl.school_track;
        String response = HttpUtils.TokenTooLong(url, dataMap);
        if (response != null) {
            schoolTrack = (BusLocation) GsonUtils.getInstance().analysis(response, BusLocation.class);
            if (schoolTrack != null && schoolTrack.getState() == 1) {
                /**
                 * 先判断是否上车
                 * 0代表的是没有上车，将所有车辆的位置标出来然后起一个线程每隔6秒重新请求数据
                 * 1代表上车了，将一辆车的位置标出来然后每隔6秒请求一次数据，同事将相关的信息显示在右下角
                 * 2代表下车，最后一辆车的位置标出来之后，传过来的老师信息是从后台取的，然后将相关信息显示在右下角
                 */
                if (schoolTrack.getOnBus() == 0) {
                    isBus = false;
                    baby_head_portrait.setVisibility(View.GONE);
                    // A non-empty bus list is required here because setMarker() moves the camera
                    // to the first bus.
                    if (schoolTrack.getBuses() != null && schoolTrack.getBuses().size() != 0) {
                        no_vehicle.setVisibility(View.GONE);
                        setMarker();
                    } else {
                        // With no buses the teacher panel is hidden and the no-vehicle notice is
                        // shown.
                        teacher_phone_vp.setVisibility(View.GONE);
                        baby_debus_ll.setVisibility(View.GONE);
                        no_vehicle.setVisibility(View.VISIBLE);
                    }
                    // Starts the 6-second overview poll once per visit; each tick sends message 1,
                    // which calls setData() again on the main thread.
                    if (noUpBus == null) {
                        noUpBus = new NoUpBus();
                        noUpBus.start();
                    }
                } else if (schoolTrack.getOnBus() == 1) {
                    // On boarding, the overview timer is cancelled first so that its ticks stop
                    // rerunning setData() over the tracking view.
                    isBus = true;

                    try {
                        if (noUpBus != null) {
                            close_no_bus_timer();
                            noUpBus.interrupt();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    /**
                     * 孩子登车的头像
                     */
                    baby_head_portrait.setVisibility(View.GONE);
                    // The tracking timer is created once per visit; later on-bus responses arrive
                    // through message 2 instead of this branch.
                    if (trackThread == null) {
                        // Draws the boarded bus at once; the first tracking tick, scheduled with
                        // no delay, then clears the map and redraws it with the avatar icon.
                        singleMarker();
                        trackThread = new TrackThread();
                        trackThread.start();
                    }
                } else if (schoolTrack.getOnBus() == 2) {
                    isBus = true;
                    // isOffBus keeps onMapClick() from hiding the teacher pager after the child
                    // has got off.
                    isOffBus = true;
                    // Falls back to the single no-teacher page when the response carries no
                    // teacher list.
                    if (schoolTrack.getTeachers() != null) {
                        setVpTeacher(schoolTrack.getTeachers());
                    } else {
                        noBusTeacher();
                    }
                    // The map is cleared first so that only the final bus position remains.
                    map.clear();
                    singleMarker();
                    infoWindow.setVisibility(View.VISIBLE);
                    baby_debus_ll.setVisibility(View.VISIBLE);
                    no_vehicle.setVisibility(View.GONE);
                    teacher_phone_vp.setVisibility(View.VISIBLE);
                    debus_time_tv.setVisibility(View.VISIBLE);
                    debus_baby_tv.setVisibility(View.VISIBLE);
                    // The get-off time is the response's sign time, formatted by TimeUtil.
                    debus_time_tv.setText("下车时间 : " + TimeUtil.getInstance().long_Time(schoolTrack.getSignTime()));
                    baby_head_portrait.setVisibility(View.VISIBLE);
                    // ImageLoader fills the child's portrait from the response's picture path.
                    ImageLoader.getInstance().displayImage(schoolTrack.getPicturePath(), baby_head_portrait);
                }
            }
        }
    }

    /**
     * Resets latLng_list to this one position so marker taps compare against it, adds the bus
     * marker and centres the camera on it at zoom 12.
     */
    private void singleMarker() {
        latLng_list.clear();
        LatLng latLng = new LatLng(schoolTrack.getX(), schoolTrack.getY());
        latLng_list.add(latLng);
        MarkerOptions markerOption = new MarkerOptions().position(latLng).title(schoolTrack.getBus()).draggable(true)
                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bus_location_list)));
        map.addMarker(markerOption);
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 12f, 0f, 0f)));            //移动相机，第一个参数是，目标位置。
    }

    /**
     * Builds a single page that shows the no-bus text and hides the call button, then asks the
     * handler, through message 4, to refresh the pager.
     */
    @SuppressLint("InflateParams")
    private void noBusTeacher() {
        view_list.clear();
        school_bus_vp_item = getLayoutInflater().inflate(R.layout.school_bus_vp_item, null);
        no_shcool_bus = (TextView) school_bus_vp_item.findViewById(R.id.no_shcool_bus);
        shcool_bus_ring_up = (ImageView) school_bus_vp_item.findViewById(R.id.shcool_bus_ring_up);
        shcool_bus_ring_up.setVisibility(View.GONE);
        no_shcool_bus.setVisibility(View.VISIBLE);
        view_list.add(school_bus_vp_item);
        infoWindow.setVisibility(View.VISIBLE);
        teacher_phone_vp.setVisibility(View.VISIBLE);
        handler.sendEmptyMessage(4);
    }

    /**
     * 绘制自定义所有图标的方法
     */
    private synchronized void setMarker() {
        latLng_list.clear();
        map.clear();
        for (int i = 0; i < schoolTrack.getBuses().size(); i++) {
            LatLng latlng = new LatLng(schoolTrack.getBuses().get(i).getX(), schoolTrack.getBuses().get(i).getY());
            latLng_list.add(latlng);
            MarkerOptions markerOption = new MarkerOptions().position(latlng).title(schoolTrack.getBuses().get(i).getBus())
                    .draggable(true).icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bus_location_list)));
            Marker marker = map.addMarker(markerOption);
            if (machineId != -1) {
                if (schoolTrack.getBuses().get(i).getMachineId() == machineId) {
                    marker.showInfoWindow();
                }
            }
        }
        if (isFirstDraw) {
            isFirstDraw = false;
            // Zoom 10 on the first bus; the caller has already checked that the list is not empty.
            map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng_list.get(0), 10f, 0f, 0f)));            //移动相机，第一个参数是，目标位置。
        }
    }

    /**
     * Builds bounds from the one given point, or from no points when it is null; onMarkerClick()
     * uses them to centre the camera on a marker.
     */
    private LatLngBounds getBounds(LatLng latLng) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        LatLngBounds bounds;
        if (latLng == null) {
            bounds = builder.build();
        } else {
            builder.include(latLng);
            bounds = builder.build();
        }
        return bounds;
    }

    /**
     * The list must be non-null; an empty one gets the no-teacher page. Each teacher gets one page
     * with nick, mobile and a call button, so page i is teacher i, the index the call button reads
     * through getCurrentItem().
     */
    @SuppressLint("InflateParams")
    private void setVpTeacher(List<BusLocation.Teacher> list) {
        if (list.size() == 0) {
            noBusTeacher();
        } else {
            view_list.clear();
            for (int i = 0; i < list.size(); i++) {
                school_bus_vp_item = getLayoutInflater().inflate(R.layout.school_bus_vp_item, null);
                shcool_bus_phone = (TextView) school_bus_vp_item.findViewById(R.id.shcool_bus_phone);
                shcool_bus_name = (TextView) school_bus_vp_item.findViewById(R.id.shcool_bus_name);
                shcool_bus_ring_up = (ImageView) school_bus_vp_item.findViewById(R.id.shcool_bus_ring_up);
                shcool_bus_ring_up.setOnClickListener(ring_up_listener);
                shcool_bus_ring_up.setVisibility(View.VISIBLE);
                shcool_bus_name.setText(list.get(i).getNick() + ":");
                shcool_bus_phone.setText(list.get(i).getMobile());
                view_list.add(school_bus_vp_item);
            }
            // The pager is refreshed by a later handler message, not directly here.
            infoWindow.setVisibility(View.VISIBLE);
            handler.sendEmptyMessage(4);
        }
    }

    /**
     * Returning POSITION_NONE makes notifyDataSetChanged() drop and recreate every page, so a
     * rebuilt view_list replaces the old pages instead of keeping views that were already
     * attached.
     */
    PagerAdapter vpAdapter = new PagerAdapter() {
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return view_list.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page view itself is the key object, which isViewFromObject() compares by
            // identity.
            container.addView(view_list.get(position));
            return view_list.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    };

    /**
     * Cancels both the overview task and its timer and clears the fields, so a repeated call does
     * nothing and a new NoUpBus creates fresh ones.
     */
    private void close_no_bus_timer() {
        if (no_bus_task != null) {
            no_bus_task.cancel();
            no_bus_task = null;
        }
        if (no_bus_timer != null) {
            no_bus_timer.cancel();
            no_bus_timer = null;
        }
    }

    /**
     * Same for the tracking timer; cancelling the Timer also ends its background thread.
     */
    private void close_timer() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * synchronized like setData(); a failure while attaching or refreshing is printed and the
     * pager keeps its old pages.
     */
    private synchronized void setVpData() {
        try {
            if (isAdapterSet) {
                vpAdapter.notifyDataSetChanged();
            } else {
                isAdapterSet = true;
                teacher_phone_vp.setAdapter(vpAdapter);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 处理请求结果并刷新界面
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 0:
                        String teachersJson = (String) msg.obj;
                        if (teachersJson != null) {
                            busTeachers = (BusLocation) GsonUtils.getInstance().analysis(teachersJson, BusLocation.class);
                            // Any state other than 1, or a null or unparsable body from a failed
                            // request, shows the no-teacher page instead of teachers.
                            if (busTeachers != null && busTeachers.getState() == 1) {
                                if (busTeachers.getTeachers() == null || busTeachers.getTeachers().size() == 0) {
                                    noBusTeacher();
                                } else {
                                    setVpTeacher(busTeachers.getTeachers());
                                    // The answer comes after the tapped bus's info window has opened
                                    // with no pages yet, so the pager is shown here.
                                    teacher_phone_vp.setVisibility(View.VISIBLE);
                                }
                            } else {
                                noBusTeacher();
                            }
                        } else {
                            noBusTeacher();
                        }
                        break;
                    case 1:
                        // Each overview tick reruns the full request, so a change of on-bus state
                        // is picked up from here.
                        setData();
                        break;
                    case 2:
                        try {
                            String data = (String) msg.obj;
                            if (data != null) {
                                // A body that does not parse gives null, which throws on the next
                                // line and is caught below, dropping that tick.
                                BusLocation busLocation = (BusLocation) GsonUtils.getInstance().analysis(data, BusLocation.class);
                                if (busLocation.getState() == 1) {
                                    // Off-bus is checked before on-bus: the tracking timer is
                                    // stopped first, then setData() takes the off-bus branch and
                                    // draws the final view.
                                    if (busLocation.getOnBus() == 2) {       //先判断下车在判断上车
                                        if (trackThread != null) {
                                            trackThread.interrupt();
                                        }
                                        close_timer();
                                        setData();
                                    } else if (busLocation.getOnBus() == 1) {
                                        // Teacher pages and the round avatar are built once per
                                        // tracking session, using the first response held in
                                        // schoolTrack, not the per-tick response.
                                        if (!isInit) {
                                            isInit = true;
                                            view_list.clear();
                                            setVpTeacher(schoolTrack.getTeachers());
                                            String picturePath = schoolTrack.getPicturePath();
                                            // The byte callback fills avatarBitmap; roundBitmap
                                            // below is cut from whatever avatarBitmap holds when
                                            // that line runs.
                                            ZoomImage.getInstance().ZoomImageListener(new ZoomImage.onZoomImageListener() {
                                                @Override
                                                public void byteCallBack(byte[] bytes) {
                                                    if (avatarBitmap != null) {
                                                        avatarBitmap.recycle();
                                                        avatarBitmap = null;
                                                    }
                                                    avatarBitmap = ZoomImage.getInstance().byteTobitmap(bytes);
                                                }
                                            });
                                            ZoomImage.getInstance().GetImage(picturePath);
                                            if (roundBitmap != null) {
                                                roundBitmap.recycle();
                                                roundBitmap = null;
                                            }
                                            // Cuts the avatar to a 120 by 120 round bitmap for the
                                            // marker icon.
                                            roundBitmap = BitmapCut.getRoundBitmap(avatarBitmap, 120, 120);
                                        }
                                        // Only the position comes from this tick's response; the
                                        // marker title still comes from schoolTrack.
                                        LatLng latLng = new LatLng(busLocation.getX(), busLocation.getY());
                                        latLng_list.clear();
                                        latLng_list.add(latLng);
                                        map.clear();
                                        MarkerOptions markerOption;
                                        // Uses the bus icon when no round avatar could be made.
                                        if (roundBitmap != null) {
                                            markerOption = new MarkerOptions().position(latLng).title(schoolTrack.getBus()).draggable(true)
                                                    .icon(BitmapDescriptorFactory.fromBitmap(roundBitmap));
                                        } else {
                                            markerOption = new MarkerOptions().position(latLng).title(schoolTrack.getBus()).draggable(true)
                                                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bus_location_list)));
                                        }
                                        // map.clear() closes any open info window, so it is
                                        // reopened when the teacher pager is showing, keeping the
                                        // panel up across the 6-second redraws.
                                        if (teacher_phone_vp.getVisibility() == View.VISIBLE) {
                                            Marker marker = map.addMarker(markerOption);
                                            marker.showInfoWindow();
                                        } else {
                                            map.addMarker(markerOption);
                                        }
                                        // Follows the bus closely at zoom 18 on every tick.
                                        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 18f, 0f, 0f)));            //移动相机，第一个参数是，目标位置。
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 4:
                        setVpData();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The thread only schedules the timer and ends; the task runs on the timer's own thread, first
     * at once and then every 6000 ms, and posts message 1.
     */
    class NoUpBus extends Thread {
        @Override
        public void run() {
            no_bus_timer = new Timer();
            no_bus_task = new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(1);
                }
            };
            no_bus_timer.schedule(no_bus_task, 0L, 6000L);
        }
    }

    /**
     * 每隔6秒请求一次数据，刷新界面
     */
    class TrackThread extends Thread {
        @Override
        public void run() {
            timer = new Timer();
            task = new TimerTask() {
                @Override
                public void run() {
                    String response = null;
                    try {
                        dataMap.clear();
                        dataMap.put("token", token);
                        dataMap.put("studentId", studentId);
                        // The machine id comes from schoolTrack as it stands when the tick runs.
                        dataMap.put("machineId", String.valueOf(schoolTrack.getMachineId()));
                        response = HttpUtils.TokenTooLong(DDWXUrl.app_url + DDWXUrl.single_bus_location, dataMap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A failed request still posts message 2 with a null body, which the handler
                    // skips.
                    Message msg = Message.obtain();
                    msg.what = 2;
                    msg.obj = response;
                    handler.sendMessage(msg);
                }
            };
            timer.schedule(task, 0L, 6000L);
        }
    }

    /**
     * Back clears queued messages before finishing so that no pending tick touches the closing
     * screen; other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handler.removeCallbacksAndMessages(null);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dials the teacher on the current pager page with ACTION_CALL; any failure, such as a missing
     * list, an index out of range or a denied call permission, shows a short toast.
     */
    View.OnClickListener ring_up_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Intent intent = new Intent(Intent.ACTION_CALL);
                Uri data;
                // On or off the bus the teacher list comes from schoolTrack; otherwise it comes from
                // busTeachers, the list for the tapped overview bus.
                if (isBus) {
                    data = Uri.parse("tel:" + schoolTrack.getTeachers().get(teacher_phone_vp.getCurrentItem()).getMobile());
                } else {
                    data = Uri.parse("tel:" + busTeachers.getTeachers().get(teacher_phone_vp.getCurrentItem()).getMobile());
                }
                intent.setData(data);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(SchoolBusActivity.this, "拨打电话失败", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Both buttons are routed to onClick(View).
     */
    private void initListener() {
        schoolbus_location.setOnClickListener(this);
        school_bus_back.setOnClickListener(this);
    }

    /**
     * Back finishes the activity; the locate button reruns setData() unless the child is already
     * off the bus, so the final view stays as drawn.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.school_bus_back:          //返回
                finish();
                break;
            case R.id.schoolbus_location:      //定位
                if (schoolTrack != null) {
                    if (schoolTrack.getOnBus() != 2) {
                        try {
                            setData();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
        }
    }

    /**
     * In overview mode the tapped position is matched exactly against latLng_list, which holds the
     * same coordinates the markers were built from, to find the bus, store its machine id and
     * fetch its teachers. Returning false leaves the default marker click handling to the map.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        try {
            if (map != null) {
                LatLng position = marker.getPosition();   //已经点过的marker的经纬度
                marker.setPosition(position);
                if (!isBus) {     //如果没有上车
                    for (int i = 0; i < latLng_list.size(); i++) {
                        if (position.equals(latLng_list.get(i))) {
                            machineId = schoolTrack.getBuses().get(i).getMachineId();
                            requestTeacher(machineId);
                            break;
                        }
                    }
                }
                // Bounds of the single marker point with 50 px padding centre the camera on the
                // tapped marker.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(getBounds(position), 50));            //移动相机，第一个参数是，目标位置。
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs the teacher request on ThreadHelper's queue with the token and the bus's machine id,
     * and hands the body, or null, to the handler as message 0.
     */
    private void requestTeacher(final long machineId) throws ExecutionException, InterruptedException {
        // The request waits for the server on the background queue, not on the main thread.
        ThreadHelper.getInstance().addThread(new Runnable() {
            @Override
            public void run() {
                // A map of its own: the main thread's setData() may fill the shared one meanwhile.
                Map<String, String> dataMap = new HashMap<>();
                dataMap.put("token", token);
                dataMap.put("machineId", String.valueOf(machineId));
                String response = HttpUtils.TokenTooLong(DDWXUrl.app_url + DDWXUrl.bus_teachers, dataMap);
                Message msg = Message.obtain();
                msg.what = 0;
                msg.obj = response;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Both callbacks fill and return the same shared infoWindow, so every marker shows that one
     * layout.
     */
    @Override
    public View getInfoContents(Marker marker) {
        render(marker, infoWindow);
        return infoWindow;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        render(marker, infoWindow);
        return infoWindow;
    }

    /**
     * Makes the info window visible, shows the pager when it has pages, and sets the title to the
     * marker's title or to the fixed fallback text when the marker has none.
     */
    public void render(Marker marker, View view) {
        infoWindow.setVisibility(View.VISIBLE);
        if (infoWindow.getVisibility() == View.VISIBLE) {
            if (view_list.size() != 0) {
                teacher_phone_vp.setVisibility(View.VISIBLE);
            }
            String title = "没有随车老师";
            if (marker.getTitle() != null) {
                title = marker.getTitle();
            }
            SpannableString titleText = new SpannableString(title);
            // Colours the whole title white by spanning from 0 to its length.
            titleText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, titleText.length(), 0);
            titleUi.setText(titleText);
        }
    }

    /**
     * Markers are created draggable, but the drag callbacks do nothing.
     */
    @Override
    public void onMarkerDrag(Marker marker) {        //marker拖动过程中

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {         //在marker拖动完成后

    }

    @Override
    public void onMarkerDragStart(Marker marker) {        //当marker开始被拖动

    }

    /**
     * Clears the selected bus so the next redraw reopens no window, then toggles the info window.
     * The pager follows it unless the child is off the bus or there are no pages: with both shown,
     * one tap hides both and the next tap shows both again.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        machineId = -1;
        if (infoWindow.getVisibility() == View.GONE) {
            infoWindow.setVisibility(View.VISIBLE);
            if (!isOffBus) {
                if (view_list.size() == 0) {
                    return;
                }
                teacher_phone_vp.setVisibility(View.VISIBLE);
            }
        } else {
            infoWindow.setVisibility(View.GONE);
            if (!isOffBus) {
                if (view_list.size() == 0) {
                    return;
                }
                teacher_phone_vp.setVisibility(View.GONE);
            }
        }
    }
}
