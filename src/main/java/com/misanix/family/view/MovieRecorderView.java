/*
 * Compound view that shows a camera preview in a SurfaceView and records short MP4 clips. The
 * camera opens when the surface is created and is released when the surface is destroyed. record
 * creates a temp file under DDWX/video, gives the unlocked camera to a new MediaRecorder, and
 * posts a one-second tick that advances the progress bar up to mRecordMaxTime. A non-null
 * mMediaRecorder marks an active recording, which blocks camera switching.
 */
package com.misanix.family.view;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.misanix.family.R;
import com.misanix.family.activity.ShotSmallVideoVC;

import java.io.File;
import java.io.IOException;

/**
 * 小视频录制控件：SurfaceView 预览摄像头，record() 用 MediaRecorder 录到 DDWX/video 下的文件（getRecordFile），
 * 进度条按秒走，录满 mRecordMaxTime 秒自动停止并回调 OnRecordFinishListener。
 */
public class MovieRecorderView extends LinearLayout implements SurfaceHolder.Callback {

    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private ProgressBar mProgressBar;
    private MediaRecorder mMediaRecorder;
    private Camera mCamera;
    /**
     * Index passed to Camera.open; switchCamera cycles it modulo the number of cameras.
     */
    private int mCameraId = 0;          // 0 后置，1 前置
    private int mWidth = 640;
    private int mHeight = 480;
    /**
     * Also used as the progress bar maximum, which is set once in the constructor, so changing
     * this later also needs setMax.
     */
    private int mRecordMaxTime = 10;    // 最长录制秒数
    private int mTimeCount;
    private File mRecordFile;
    private OnRecordFinishListener mOnRecordFinishListener;
    private Handler handler = new Handler();

    public interface OnRecordFinishListener {
        void onRecordFinish();
    }

    public MovieRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.moive_recorder_view, this);
        mSurfaceView = (SurfaceView) findViewById(R.id.surfaceview);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mProgressBar.setMax(mRecordMaxTime);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        initCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Recording must stop before the camera is released, because the recorder holds the
        // camera.
        stop();
        freeCameraResource();
    }

    /**
     * 打开摄像头并预览
     */
    private void initCamera() {
        // Releases any open camera first, so a switch of camera id does not keep two cameras open.
        freeCameraResource();
        try {
            mCamera = Camera.open(mCameraId);
            Camera.Parameters params = mCamera.getParameters();
            // Continuous video focus is set only when the static flag allows it and the device
            // lists that focus mode.
            if (ShotSmallVideoVC.hasAutoFocus && params.getSupportedFocusModes() != null
                    && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            mCamera.setParameters(params);
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            // After any failure mCamera is null, so record tries to open the camera again later.
            freeCameraResource();
        }
    }

    private void freeCameraResource() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * 前后摄像头切换
     */
    public void switchCamera() {
        // Does nothing while recording or when there is only one camera; with 2 cameras the id
        // goes 0 to 1 to 0.
        if (mMediaRecorder == null && Camera.getNumberOfCameras() > 1) {
            mCameraId = (mCameraId + 1) % Camera.getNumberOfCameras();
            initCamera();
        }
    }

    /**
     * 切回后置摄像头
     */
    public void switchToBackCamera() {
        if (mMediaRecorder == null && mCameraId != 0) {
            mCameraId = 0;
            initCamera();
        }
    }

    /**
     * 开始录制，录满最长时间后停止并回调
     */
    public void record(OnRecordFinishListener onRecordFinishListener) {
        this.mOnRecordFinishListener = onRecordFinishListener;
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), "DDWX/video");
            dir.mkdirs();
            // createTempFile adds a random part to the name, so each recording gets a new file and
            // earlier files are not removed here.
            mRecordFile = File.createTempFile("recording", ".mp4", dir);
            if (mCamera == null) {
                initCamera();
            }
            initRecord();
            // The timer starts only after the recorder has started, so the first tick marks one
            // second of actual recording.
            mTimeCount = 0;
            mProgressBar.setProgress(0);
            handler.postDelayed(tick, 1000);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initRecord() throws IOException {
        mMediaRecorder = new MediaRecorder();
        if (mCamera != null) {
            // The camera must be unlocked before MediaRecorder can use it; stop locks it again.
            mCamera.unlock();
            mMediaRecorder.setCamera(mCamera);
        }
        mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
        // The setter order follows what MediaRecorder requires: sources, then output format, then
        // size, bitrate, orientation and encoders, then output file, then prepare and start.
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setVideoSize(mWidth, mHeight);
        mMediaRecorder.setVideoEncodingBitRate(1024 * 1024);
        // Camera id 0 gets a 90-degree hint and any other id gets 270.
        mMediaRecorder.setOrientationHint(mCameraId == 0 ? 90 : 270);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.setOutputFile(mRecordFile.getAbsolutePath());
        mMediaRecorder.prepare();
        mMediaRecorder.start();
    }

    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            // With a maximum of 10, the ticks at 1 to 9 seconds post the next tick, and the tick
            // at 10 seconds stops recording and calls the listener once.
            mTimeCount++;
            mProgressBar.setProgress(mTimeCount);
            if (mTimeCount >= mRecordMaxTime) {
                stop();
                if (mOnRecordFinishListener != null) {
                    mOnRecordFinishListener.onRecordFinish();
                }
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * 停止录制，摄像头继续预览
     */
    public void stop() {
        handler.removeCallbacks(tick);
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                // 刚开始就停止时没有数据，MediaRecorder 会抛异常
                e.printStackTrace();
            }
            // The recorder is released even when stop threw an exception.
            mMediaRecorder.release();
            mMediaRecorder = null;
            if (mCamera != null) {
                // Locking again returns the camera to this view so the preview keeps running.
                mCamera.lock();
            }
        }
    }

    /**
     * 删除录好的文件，成功后可重新录制
     */
    public boolean delete() {
        stop();
        // If there is no file or the delete fails, the file reference and the progress stay as
        // they are and false is returned.
        if (mRecordFile != null && mRecordFile.delete()) {
            mRecordFile = null;
            mProgressBar.setProgress(0);
            return true;
        }
        return false;
    }

    public File getRecordFile() {
        // Null before the first record and after a successful delete; during a recording it points
        // to the file still being written.
        return mRecordFile;
    }
}
