/*
 * Records one short video clip in a MovieRecorderView and writes the outcome through SPUtils under
 * the keys "video_path" and "Activity". onCreate clears "video_path", notes whether the device has
 * camera autofocus and binds the views, and onResume attaches the listeners. The record button
 * starts recording on press and stops on release, and further presses are refused until a delete
 * succeeds. OK stores the recorded file, the back key stores an empty path, and pause and destroy
 * stop the recorder.
 */
package com.misanix.family.activity;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.Toast;

import com.misanix.family.R;
import com.misanix.family.utils.SPUtils;
import com.misanix.family.view.MovieRecorderView;

/***************************************************
 * <p/>
 * 文件名：ShotSmallVideoVC
 * 描    述：小视频录制视图控制器
 * <p/>
 ***************************************************/
@SuppressLint({"ClickableViewAccessibility", "InflateParams", "HandlerLeak"})
public class ShotSmallVideoVC extends BaseActivity implements View.OnClickListener {
    /***
     * 标题栏返回
     */
    private ImageView title_back;
    /**
     * 检测是否支持自动对焦
     */
    public static boolean hasAutoFocus;
    private CheckedTextView record_delete; //删除
    private ImageView record_Ok; //确认
    private ImageView record_controller;// 录制按钮
    private MovieRecorderView record_preview;//录制
    private ImageView record_camera_switcher; //切换
    private boolean isChecked = true;
    // Limits the "delete and record again" toast to one per delete; every delete click sets it
    // back to false.
    private boolean deleteHintShown = false;
    // Set on every release of the record button and cleared only when delete() returns true; while
    // it is true a press does not start a recording.
    private boolean clipTaken = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shot_small_video_vc);
        // Clears any earlier value, so "video_path" holds a file only after OK is pressed while
        // the recorder has a file.
        SPUtils.put(this, "video_path", "");
        // Kept in a static field so it can be read without a reference to this activity.
        hasAutoFocus = getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_AUTOFOCUS);
        // Must run before onResume, because initListener dereferences every field bound here.
        initview();
    }

    private void initview() {
        record_delete = (CheckedTextView) findViewById(R.id.record_delete);
        record_Ok = (ImageView) findViewById(R.id.record_Ok);
        record_controller = (ImageView) findViewById(R.id.record_controller);
        record_preview = (MovieRecorderView) findViewById(R.id.record_preview);
        title_back = (ImageView) findViewById(R.id.title_back);
        record_camera_switcher = (ImageView) findViewById(R.id.record_camera_switcher);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) { // 按返回键时
            SPUtils.put(this, "video_path", ""); // 存一个空字符串 代表没有
            SPUtils.put(this, "Activity", "ShotSmallVideoVC");
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // Runs on each resume, so the listeners are attached again after every pause.
        initListener();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any recording when the screen leaves the foreground; a pressed record button does
        // not keep recording in the background.
        if (record_preview != null)
            record_preview.stop();
    }

    @Override
    protected void onDestroy() {
        if (record_preview != null)
            record_preview.stop();
        // Cleared after stopping so the null checks in onPause and onDestroy skip it afterwards.
        record_preview = null;
        super.onDestroy();
    }

    private void initListener() {
        record_delete.setOnClickListener(this);
        record_Ok.setOnClickListener(this);
        // 摄像头前后置切换
        record_camera_switcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked starts true and is not assigned anywhere in this class, so a tap takes
                // the switchCamera branch.
                if (isChecked) {
                    record_preview.switchCamera();
                } else {
                    record_preview.switchToBackCamera();
                }
            }
        });

        // 录制按钮
        record_controller.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN starts a recording only until the first release sets clipTaken; a
                // successful delete clears it. Until then a press only shows the delete hint, once
                // per delete because of deleteHintShown.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:    //按下事件
                        if (!clipTaken) {
                            record_preview
                                    .record(new MovieRecorderView.OnRecordFinishListener() {
                                        @Override
                                        public void onRecordFinish() {

                                        }
                                    });
                        } else {
                            if (!deleteHintShown) {
                                Toast.makeText(ShotSmallVideoVC.this, "请删除重新录制", Toast.LENGTH_SHORT).show();
                                deleteHintShown = true;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:     //抬起事件
                        // Runs for every release, including one whose press was refused, so stop()
                        // is also called when no recording was started.
                        clipTaken = true;
                        record_preview.stop();
                        break;
                    default:
                        break;
                }

                // Consuming the event is needed: if ACTION_DOWN returned false the view would not
                // be sent the matching ACTION_UP, and recording would not stop.
                return true;
            }
        });

        title_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                // The title arrow clears "Activity", while the back key and OK write this class's
                // name there.
                SPUtils.put(this, "Activity", "");
                finish();
                break;
            case R.id.record_delete:   //删除
                deleteHintShown = false;
                // The hint flag was reset above, so the next refused press after a failed delete
                // shows the toast again.
                if (record_preview.delete()) {
                    clipTaken = false;
                    Toast.makeText(this, "删除成功,可重新录制", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "删除失败", Toast.LENGTH_SHORT).show();
                    // A failed delete leaves the screen with "Activity" cleared and "video_path"
                    // left as onCreate set it.
                    SPUtils.put(this, "Activity", "");
                    finish();
                }
                break;
            case R.id.record_Ok:    //保存
                if (record_preview.getRecordFile() != null) {
                    // Passes the File returned by getAbsoluteFile, not a String; with no recorded
                    // file the key keeps the empty value from onCreate.
                    SPUtils.put(this, "video_path", record_preview.getRecordFile().getAbsoluteFile());
                }
                SPUtils.put(this, "Activity", "ShotSmallVideoVC");
                finish();
                break;
        }
    }
}
