/*
 * Shows a live video stream as a bitmap inside a View and lets the user pan, pinch-zoom and swipe
 * over it. play() builds a receiver and a decoder that share one DataQueue; the decoder is given
 * mSdkHandle, whose videoDataCallback copies each frame into videoBitmap and posts a redraw.
 * onDraw picks initBitmap, zoom or move from currentStatus, which onLayout and onTouchEvent set,
 * and each draw path then calls nextVideoDecode. comparison() schedules a Timer that sends
 * heartbeats when payType is 0 and stops playback once the open period ends. stop() cancels the
 * timer, then shuts down the receiver, decoder, queue and bitmap in that order.
 */
package com.peltera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.misanix.family.bean.Time;
import com.misanix.family.connector.VideoTitleGone;
import com.misanix.family.utils.DDWXUrl;
import com.misanix.family.utils.HttpUtils;
import com.misanix.family.utils.TimeUtil;
import com.misanix.family.utils.ZoomImage;
import com.welmenia.Request.VideoRequest;
import com.welmenia.listener.CustomTouchListener;
import com.welmenia.listener.OnTapClickListener;
import com.welmenia.listener.VideoPlayListener;
import com.welmenia.utility.DataQueue;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class VideoLogic extends View {
	
	/**
	 * onDraw switches on these. STATUS_ZOOM_OUT is set when the fingers spread apart, so the
	 * picture grows, and STATUS_ZOOM_IN when they close.
	 */
	public static final int STATUS_INIT = 1;		//初始化状态
	public static final int STATUS_ZOOM_OUT = 2;	//图片缩小
	public static final int STATUS_ZOOM_IN = 3;	//图片放大
	public static final int STATUS_MOVE = 4;		//图片移动
	
	private Context mContext;
	
	/**
	 * Non-null between play() and stop(). play() builds a new receiver and decoder only when this
	 * is null, so a second play() before stop() keeps the running pipeline and only restarts the
	 * timer.
	 */
	private VideoRequest videoBusiness;
	/**
	 * Handed to both the receiver and the decoder. stop() clears it but keeps the object, and the
	 * next play() replaces it.
	 */
	private DataQueue videoDataQueue;
	private VideoDecode videoDecode;
	private VideoPlayListener vPlayListener;
	
	/**
	 * RGB_565 frame buffer. It is created at the frame's size by the first frame after a width
	 * change or stop(), and its object lock orders copying against recycling.
	 */
	private Bitmap videoBitmap;
	private static final String TAG = "VideoLogic";
	
	public boolean playback = false;
	/**
	 * Set by play(). A value of 0 enables the timer's heartbeat and the unPlayVideo request in
	 * stop().
	 */
	private int payType = 0;
	private TextView textTime = null;
	private String cameraId;
	/**
	 * The lTime of the most recent frame passed to videoDataCallback.
	 */
	private long lTime = 0;
	private boolean heartbeatSent = false;
	/**
	 * Stays true until the first frame reaches a listener, so onSuccess fires once per session.
	 * stop() sets it back to true.
	 */
	private boolean isPlay = true;

	/**
	 * 控件宽度
	 */
	private int viewWidth;
	
	/**
	 * 控件高度
	 */
	private int viewHeight;
	
	
	/**
	 * 图片当前宽度
	 */
	private float currentBitmapWidth;
	
	/**
	 * 图片当前高度
	 */
	private float currentBitmapHeight;
	
	/**
	 * 记录移动的距离
	 */
	private float totalMovedDistanceX;
	
	/**
	 * 上次手指移动时的横坐标
	 */
	private float lastXMove = -1;
	
	/**
	 * 上次手指移动时的纵坐标
	 */
	private float lastYMove = -1;
	
	/**
	 * 手指移动的距离所造成的图片偏移量
	 */
	private float movedDistanceX;
	/**
	 * Per-event drag step in view pixels, zeroed on an axis when it would pull an edge of the
	 * picture into the view. videoDataCallback resets both so that a frame redrawn in STATUS_MOVE
	 * does not apply the same step again.
	 */
	private float movedDistanceY;
	
	/**
	 * 图片当前的水平偏移值
	 */
	private float totalTranslateX;
	
	/**
	 * 图片当前的竖直偏移值
	 */
	private float totalTranslateY;
	
	/**
	 * 图片缩放的比例
	 */
	private float scaledRatio;
	
	/**
	 * 图片初始化时的缩放比例
	 */
	private float initRatio;
	
	/**
	 * 图片总共缩放的比例
	 */
	private float totalRatio;
	
	/**
	 * 上次记录的两个手指之间的距离。
	 */
	private double lastFingerDis;
	
	/**
	 * 两个手指中点的横坐标。
	 */
	private float centerPointX;
	
	/**
	 * 两个手指中点的纵坐标。
	 */
	private float centerPointY;
	
	/**
	 * 用于对图片进行移动和缩放变换的矩阵
	 */
	private Matrix matrixScale;
	
	/**
	 * 用于对图片进行移动和缩放变换的矩阵
	 */
	private Matrix matrix;
	
	/**
	 * 当前图片的状态，有{STATUS_INIT, STATUS_ZOOM_OUT, STATUS_ZOOM_IN, STATUS_MOVE}
	 */
	private int currentStatus;
	
	/**
	 * Only comparison() creates a timer, and it calls cancelTimer first, so each view runs at most
	 * one.
	 */
	private Timer timer;
	private TimerTask task;
	private CustomTouchListener customTouchListener;
	/**
	 * Result of TimeUtil.play_time for the open-times string. Its getIsPlay text decides whether
	 * playback must stop.
	 */
	Time openTime;
	
	/**
	 * 记录录像流的宽度
	 */
	private int frameWidth = 0;
	
	
	/**
	 * Frame sink handed to VideoDecode in play(). Frames arrive on the decode thread, which is why
	 * the callback ends with postInvalidate instead of invalidate.
	 */
	private SdkHandle mSdkHandle = new SdkHandle() {
		
		@Override
		public void videoDataCallback(byte[] szData, int nLen, long lTime, int nWidth, int nHeight, String sMalv) {
			// A new width means a new resolution. Recycling the old bitmap here lets the null
			// check below allocate one at the new size.
			if (frameWidth != nWidth) {
				frameWidth = nWidth;
				destroyBitmap();
			}
			if (null != videoDecode) {
				videoDecode.nextVideoDecode();
			}
			
			// If no listener is set yet, the flag stays true and the next frame tries again.
			if (isPlay && vPlayListener != null) {
				isPlay = false;
				vPlayListener.onSuccess("播放成功");
			}
			VideoLogic.this.lTime = lTime;
			// szData must hold nWidth*nHeight*2 bytes for RGB_565, or copyPixelsFromBuffer throws.
			// For example, 640x480 needs 614,400 bytes.
			if (null == videoBitmap) {
				videoBitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.RGB_565);
			}
			// stop() recycles the bitmap under its lock (destroyBitmap) while frames may still come
			// in on the decode thread; such a frame is dropped, not copied into freed pixels.
			Bitmap bitmap = videoBitmap;
			synchronized (bitmap) {
				if (bitmap.isRecycled()) {
					return;
				}
				bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(szData));
			}
			
			// Stretches each axis to the play area on its own. For example, a 1280x720 frame in a
			// 1080x608 area scales by 0.84375 by 0.8444.
			matrixScale.reset();
			float scaleWidth = (float) mIntPlayWidth / videoBitmap.getWidth();
			float scaleHeight = (float) mIntPlayHeight / videoBitmap.getHeight();
			matrixScale.postScale(scaleWidth, scaleHeight);
			movedDistanceX = 0;
			movedDistanceY = 0;
			postInvalidate();
		}

		@Override
		public void audioDataCallback(byte[] szData, int nLen, int sampleRate, int channel, int bitSample) {
		}
	};
	
	
	private boolean bLandscape = false;
	
	private boolean bMorePointerTouch = false;
	
	/**
	 * The frame callback and every draw path use both matrices, so each constructor creates them.
	 */
	public VideoLogic(Context context) {
		super(context);
		this.matrix = new Matrix();
		this.matrixScale = new Matrix();
		mContext = context;
	}
	
	
	public VideoLogic(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.matrix = new Matrix();
		this.matrixScale = new Matrix();
		mContext = context;
	}

	public VideoLogic(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.matrix = new Matrix();
		this.matrixScale = new Matrix();
		mContext = context;
	}
	
	
	/**
	 * 获取view控件的宽和高，进行变化之前的初始化操作。
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only a size change resets to STATUS_INIT, so a layout pass without a change keeps the
		// zoom and pan. The next draw refits the frame to the new view size.
		if (changed) {
			viewWidth = getWidth();
			viewHeight = getHeight();
			currentStatus = STATUS_INIT;
		}
		// ACTION_UP uses this to choose the swipe threshold, which is half as large in landscape.
		bLandscape = getWidth() > getHeight();
	}

	/**
	 * 设置播放区域的宽高
	 */
	private int mIntPlayWidth;
	private int mIntPlayHeight;
	/**
	 * Stores the play area that initSrcScale, move and zoom use. If a frame already exists,
	 * matrixScale gets an aspect-preserving fit: the smaller scale wins and the other axis is
	 * centred. For example, 1280x720 in 1080x1080 gives scaleWidth 0.84375 < 1.5, so the height
	 * becomes 607.5 and dy = 236.25.
	 */
	public void initViewsize(int nWidth, int nHeight){
		mIntPlayWidth = nWidth;
		mIntPlayHeight = nHeight;
		if (null != videoBitmap) {
			matrixScale.reset();
			float scaleWidth = (float) mIntPlayWidth / videoBitmap.getWidth();
			float scaleHeight = (float) mIntPlayHeight / videoBitmap.getHeight();
			if (scaleWidth < scaleHeight) {
				float dy = (mIntPlayHeight - videoBitmap.getHeight() * scaleWidth) / 2;
				matrixScale.postScale(scaleWidth, scaleWidth);
				matrixScale.postTranslate(0, dy);
			} else {
				float dx = (mIntPlayWidth - videoBitmap.getWidth() * scaleHeight) / 2;
				matrixScale.postScale(scaleHeight, scaleHeight);
				matrixScale.postTranslate(dx, 0);
			}
		}
	}
	
	public void setListener(VideoPlayListener listener) {
		this.vPlayListener = listener;
		// play() may have started the receiver before the listener was set
		if (videoBusiness != null) {
			videoBusiness.setListener(listener);
		}
	}
	
	/**
	 * The task runs at once and then every 60 s on the Timer thread, so stop() and OnPlayFailed
	 * can be called from that thread. heartbeatSent records that a heartbeat was sent, so stop()
	 * sends the matching unPlayVideo.
	 */
	public void comparison(final String openTimes){
		try {
			openTime = null;
			// A null openTimes skips this immediate check, but the task still passes it to
			// TimeUtil.play_time on every run.
			if (openTimes != null) {
				openTime = TimeUtil.play_time(mContext, openTimes);
				if ("当前不在视频开放时段".equals(openTime.getIsPlay())) {
					stop();
				}
			}
			// Cancelling first keeps one timer per view, since play() calls comparison on every
			// call.
			cancelTimer();
			timer = new Timer();
			task = new TimerTask() {
				@Override
				public void run() {
					// heartbeatSent is set before the request, so stop() still sends unPlayVideo
					// if the request threw.
					if (payType == 0) {
						try {
							heartbeatSent = true;
							HttpUtils.VideoOpenTime(DDWXUrl.play_carmera+"video/heartbeat?ts="+System.currentTimeMillis());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Runs on the Timer thread, so stop() below runs there too.
					openTime = TimeUtil.play_time(mContext, openTimes);
					if ("当前不在视频开放时段".equals(openTime.getIsPlay())) {
						// vPlayListener is read without a null check, so setListener must have run
						// before a period can end.
						vPlayListener.OnPlayFailed(5, "不在播放时间段");
						stop();
					}
				}
			};
			timer.schedule(task, 0, 60000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Cancels and nulls both the task and the timer, so a second call does nothing.
	 */
	private void cancelTimer(){
		if(task != null){
			task.cancel();
			task = null;
		}
		if(timer != null){
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * 【开始播放】
	 */
	public void play(String ip, int port, String nodeId, String time, int payType) {
		// payType and cameraId are updated on every call, even when the pipeline is already
		// running.
		this.payType = payType;
		cameraId = nodeId;
		if (null == videoBusiness) {
			videoDataQueue = new DataQueue();
			// The receiver gets the current vPlayListener. A later setListener passes a new one
			// through.
			videoBusiness = new VideoRequest(videoDataQueue, vPlayListener);
			videoBusiness.startRecvData(ip, port, nodeId);
			
			videoDecode = new VideoDecode(mSdkHandle, videoDataQueue);
			videoDecode.startDecode();
		}
		// Runs on every call and restarts the timer, so its first task fires at once.
		comparison(time);
	}
	
	/**
	 * 【结束播放】
	 */
	public void stop() {
		// The timer is cancelled first so no heartbeat follows unPlayVideo. The last frame is
		// saved before destroyBitmap recycles it.
		cancelTimer();
		isPlay = true;
		if(videoBitmap != null){
			ZoomImage.getInstance().Play_back_save(videoBitmap,cameraId);
		}
		
		// The flag is cleared even when payType is no longer 0, so the next session starts without
		// a pending unPlayVideo.
		if (heartbeatSent) {
			if(payType == 0){
				HttpUtils.VideoOpenTime(DDWXUrl.play_carmera+"video/unPlayVideo?ts="+System.currentTimeMillis());
			}
			heartbeatSent = false;
		}
		
		// Nulling both makes the next play() rebuild them.
		if (videoBusiness != null) {
			videoBusiness.stopRecv();
			videoBusiness = null;
		}
	    if (videoDecode != null) {
	        videoDecode.stopDecode();
	        videoDecode = null;
		}
	    if(videoDataQueue != null){
	    	videoDataQueue.clear();
	    }
	    destroyBitmap();
	    // stop() may run on the Timer thread, so it uses postInvalidate. With no bitmap, every
	    // draw path draws nothing.
	    postInvalidate();
	}
	
	private void destroyBitmap(){
		try {
			if (null != videoBitmap && !videoBitmap.isRecycled()) {
				// Holding the bitmap's lock makes recycle wait for an in-progress copy in
				// videoDataCallback to finish.
				synchronized(videoBitmap) {
					videoBitmap.recycle();
					videoBitmap = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the live frame, which the decode thread keeps overwriting and stop() recycles.
	 * Returns null when no frame exists.
	 */
	public Bitmap bitmap(){
		if(videoBitmap != null){
			return videoBitmap; 
		}
		return null;
	}
	
	/**
	 * 在这里进行画图操作
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			// Each branch draws only when a frame exists, then calls nextVideoDecode.
			switch (currentStatus) {
			case STATUS_INIT:
				initBitmap(canvas);
				break;
			case STATUS_ZOOM_OUT:
			case STATUS_ZOOM_IN:
				zoom(canvas);
				break;
			case STATUS_MOVE:
				move(canvas);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 计算两个手指之间的中点坐标。
	 */
	private void centerPointBetweenFingers(MotionEvent event) {
		// Needs two pointers, because getX(1) throws otherwise. onTouchEvent calls it only when
		// the pointer count is 2.
		float xPoint0 = event.getX(0);
		float yPoint0 = event.getY(0);
		float xPoint1 = event.getX(1);
		float yPoint1 = event.getY(1);
		centerPointX = (xPoint0 + xPoint1) / 2;
		centerPointY = (yPoint0 + yPoint1) / 2;
	}
	
	/**
	 * 计算两个手指之间的距离。
	 */
	private double distanceBetweenFingers(MotionEvent event) {
		// Euclidean distance. For example, fingers at (100,200) and (400,600) are 500 px apart.
		float disX = Math.abs(event.getX(0) - event.getX(1));
		float disY = Math.abs(event.getY(0) - event.getY(1));
		return Math.sqrt(disX * disX + disY * disY);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// The masked action drops the pointer index, so ACTION_POINTER_DOWN and
			// ACTION_POINTER_UP match for any finger.
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// 手指压下屏幕
				bMorePointerTouch = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// 手指在屏幕上移动
				if (event.getPointerCount() == 1) {
					float xMove = event.getX();
					float yMove = event.getY();
					// 如果手指离开屏幕时，lastXMove和lastYMove都被赋值为-1，
					// 则认为当前是手指第一次按下屏幕，记录起始坐标点。
					if (lastXMove == -1 && lastYMove == -1) {
						lastXMove = xMove;
						lastYMove = yMove;
					}
					currentStatus = STATUS_MOVE;
					movedDistanceX = xMove - lastXMove;
					movedDistanceY = yMove - lastYMove;
					// 进行边界检查，不允许将图片拖出边界
					totalMovedDistanceX += movedDistanceX;
					// totalTranslateX is the picture's left edge: it must stay at or below 0, and
					// the right edge must stay at or beyond viewWidth. For example, with view
					// 1080, picture 1620 and offset -500, a step of -100 gives 1080+600 = 1680 >
					// 1620, so the step becomes 0. A picture narrower than the view can never
					// move.
					if (totalTranslateX + movedDistanceX > 0) {
						movedDistanceX = 0;
					} else if (viewWidth - (totalTranslateX + movedDistanceX) > currentBitmapWidth) {
						movedDistanceX = 0;
					}
					if (totalTranslateY + movedDistanceY > 0) {
						movedDistanceY = 0;
					} else if (viewHeight - (totalTranslateY + movedDistanceY) > currentBitmapHeight) {
						movedDistanceY = 0;
					}
					
					// Redraws only when something moved. The move() draw then adds the step to the
					// stored offset.
					if (movedDistanceX != 0 || movedDistanceY != 0) {
						invalidate();
						System.out.println("ACTION_MOVE:" + event.getPointerCount());
					}
					
					lastXMove = xMove;
					lastYMove = yMove;
				} else if (event.getPointerCount() == 2) {
					bMorePointerTouch = true;
					// 有两个手指按在屏幕上移动时，为缩放状态
					double fingerDis = distanceBetweenFingers(event);
					// An unchanged distance counts as ZOOM_IN, but the fingerDis != lastFingerDis
					// test below skips it.
					if (fingerDis > lastFingerDis) {
						currentStatus = STATUS_ZOOM_OUT;
					} else {
						currentStatus = STATUS_ZOOM_IN;
					}
					// 进行缩放倍数检查，最大只允许放大到初始化比例的4倍，最小只允许缩小到初始化比例的1/4
					if (videoBitmap != null && fingerDis != lastFingerDis && ((currentStatus == STATUS_ZOOM_OUT && totalRatio < 4 * initRatio)
							|| (currentStatus == STATUS_ZOOM_IN && totalRatio > initRatio / 4 ))) {
						centerPointBetweenFingers(event);
						// The step is the ratio of finger distances. For example, 300 px to 360 px
						// gives 1.2, and totalRatio 1.0 becomes 1.2, then is clamped to the range
						// from initRatio/4 to 4*initRatio.
						scaledRatio = (float) (fingerDis / lastFingerDis);
						totalRatio = totalRatio * scaledRatio;
						if (totalRatio > 4 * initRatio) {
							totalRatio = 4 * initRatio;
						} else if (totalRatio < initRatio / 4) {
							totalRatio = initRatio / 4;
						}
						
						matrix.reset();   //重置
						float ratioW = 1;
						float ratioH = 1;
						// With a play area, the frame is first stretched to it and totalRatio
						// applies on top. Without one, totalRatio alone scales it.
						if (mIntPlayHeight > 0 && mIntPlayWidth > 0) {
							ratioW = mIntPlayWidth / (videoBitmap.getWidth()* 1f);
							ratioH = mIntPlayHeight / (videoBitmap.getHeight()* 1f);
						}
						// 对图片进行缩放变换
						matrix.postScale(totalRatio * ratioW, totalRatio * ratioH);
						float scaledWidth = videoBitmap.getWidth() * totalRatio * ratioW;
						float scaledHeight = videoBitmap.getHeight() * totalRatio * ratioH;
						
						// 缩放比例每次变化，都会以双指的中心点为基准进行偏移，以保证双指中心点位置的图片不会发生位移
						float translateX = 0f;
						// Uses the width from before this step. Otherwise the offset keeps the
						// pixel under the finger midpoint still: new = old*s + c*(1-s). For
						// example, old -200, centre 540 and s 1.2 give -240 - 108 = -348.
						if (currentBitmapWidth < viewWidth) {
							// 如果当前图片宽度小于屏幕宽度时，将图片的水平偏移量设置为居中的位置
							translateX = (viewWidth - scaledWidth) / 2f;
						} else {
							// 根据两个手指中心点的坐标位置，以及当前图片的水平偏移，以及本次缩放的比例，计算出图片的偏移量
							translateX = totalTranslateX * scaledRatio + centerPointX * (1 - scaledRatio);
							// 进行边界检查，保证图片缩放后在水平方向上不会偏移出屏幕
							if (translateX > 0) {
								translateX = 0;
							} else if (viewWidth - translateX > scaledWidth) {
								translateX = viewWidth - scaledWidth;
							}
						}
						
						float translateY = 0f;
						if (currentBitmapHeight < viewHeight) {
							// 如果当前图片高度小于屏幕高度时，将图片的竖直偏移量设置为居中的位置
							translateY = (viewHeight - scaledHeight) / 2f;
						} else {
							// 根据两个手指中心点的坐标位置，以及当前图片的竖直偏移，以及本次缩放的比例，计算出图片的偏移量
							translateY = totalTranslateY * scaledRatio + centerPointY * (1 - scaledRatio);
							// 进行边界检查，保证图片缩放后在竖直方向上不会偏移出屏幕
							if (translateY > 0) {
								translateY = 0;
							} else if (viewHeight - translateY > scaledHeight) {
								translateY = viewHeight - scaledHeight;
							}
						}
						// 调用postTranslate()方法进行偏移
						matrix.postTranslate(translateX, translateY);
						
						// These become the base for the next zoom or drag step.
						totalTranslateX = translateX;
						totalTranslateY = translateY;
						currentBitmapWidth = scaledWidth;
						currentBitmapHeight = scaledHeight;
						invalidate();
						// Updated only after an applied step, so when a limit blocks a step the
						// next ratio is still measured from the last applied distance.
						lastFingerDis = fingerDis;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// 手指离开屏幕
				// 根据左右滑动距离通知切换
				onTitleLinstener.onSueescc();
				lastXMove = -1;
				lastYMove = -1;
				// Zooming below the initial fit snaps back: in STATUS_INIT the next draw refits
				// the frame and resets totalRatio.
				if (totalRatio < initRatio) {
					currentStatus = STATUS_INIT;
					invalidate();
				}
				// Swipes count only at exactly the initial scale. The threshold is an eighth of
				// the scaled frame width in landscape and a quarter in portrait; for example,
				// width 1280 with initRatio 1 gives 160 or 320 px.
				if (null != customTouchListener && totalRatio == initRatio) {
					float w = videoBitmap != null ? videoBitmap.getWidth() : viewWidth;
					float landscapeSlide = w * initRatio / 8;
					float portraitSlide = w *initRatio / 4;
					
					if (totalMovedDistanceX > (bLandscape ? landscapeSlide : portraitSlide)) {
						customTouchListener.onRightSlide();
					} else if ((0 - totalMovedDistanceX) > (bLandscape ? landscapeSlide : portraitSlide)) {
						customTouchListener.onLeftSlide();
					} 
				}
				totalMovedDistanceX = 0;
				bMorePointerTouch = false;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// 当有非主要的手指按下时，记录双指之间的距离
				if (event.getPointerCount() == 2) {
					lastFingerDis = distanceBetweenFingers(event);
				}
				bMorePointerTouch = false;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// 当有非主要的手指抬起时，重置移动的起始坐标
				if (event.getPointerCount() == 2) {
					lastXMove = -1;
					lastYMove = -1;
					if (totalRatio < initRatio) {
						currentStatus = STATUS_INIT;
						invalidate();
					}
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Consumes every event, so this view receives the whole gesture.
		return true;
	}
	
	private OnTapClickListener onTapClickListener;
	private VideoTitleGone onTitleLinstener;
	
	public void setOnTitleLinstener(VideoTitleGone onTitleLinstener) {
		this.onTitleLinstener = onTitleLinstener;
	}

	/**
	 * 对图片进行移动。
	 */
	private void move(Canvas canvas) {
		if (videoBitmap != null) {
			matrix.reset();
			
			// The offset is committed here in onDraw, not in onTouchEvent, so it advances only
			// when a draw happens.
			float translateX = totalTranslateX + movedDistanceX;
			float translateY = totalTranslateY + movedDistanceY;
			
			// Same scaling as the zoom step in onTouchEvent, so dragging keeps the current zoom.
			if (mIntPlayHeight > 0 && mIntPlayWidth > 0) {
				float ratioW = mIntPlayWidth / (videoBitmap.getWidth()* 1f);
				float ratioH = mIntPlayHeight / (videoBitmap.getHeight()* 1f);
				matrix.postScale(totalRatio * ratioW, totalRatio * ratioH);
			} else {
				matrix.postScale(totalRatio, totalRatio);
			}
			
			matrix.postTranslate(translateX, translateY);
			totalTranslateX = translateX;
			totalTranslateY = translateY;
			canvas.drawBitmap(videoBitmap, matrix, null);
			if (null != videoDecode) {
				videoDecode.nextVideoDecode();
			}
		}
	}
	
	/**
	 * 对图片进行缩放。
	 */
	private void zoom(Canvas canvas) {
		if (videoBitmap != null) {
			// Draws with the matrix that onTouchEvent built for the last zoom step; nothing is
			// recomputed for each frame.
			canvas.drawBitmap(videoBitmap, matrix, null);
			if (null != videoDecode) {
				videoDecode.nextVideoDecode();
			}
		}
	}
	
	/**
	 * 对图片进行初始化。
	 */
	private void initBitmap(Canvas canvas) {
		if (videoBitmap != null) {
			// Refits on every draw while in STATUS_INIT, so a new frame or view size is picked up
			// without a touch.
			initSrcScale();
			canvas.drawBitmap(videoBitmap, matrix, null);
			
			if (null != videoDecode) {
				videoDecode.nextVideoDecode();
			}
		}
	}
	
	/**
	 * 将图片缩放到适应屏幕的大小，并居中显示。
	 */
	private void initSrcScale() {
		matrix.reset();
		int bitmapWidth = videoBitmap.getWidth();
		int bitmapHeight = videoBitmap.getHeight();
		// With a play area, the frame is stretched to it and centred in the view, and initRatio
		// and totalRatio become 1. For example, view 1080x1920, area 1080x608 and frame 1280x720
		// give offsets 0 and 656.
		if (mIntPlayHeight > 0 && mIntPlayWidth > 0) {
			float ratioW = mIntPlayWidth / (bitmapWidth* 1f);
			float ratioH = mIntPlayHeight / (bitmapHeight* 1f);
			
			float translateX = (viewWidth - bitmapWidth * ratioW) / 2f;
			float translateY = (viewHeight - bitmapHeight * ratioH) / 2f;
			
			matrix.postScale(ratioW, ratioH);
			matrix.postTranslate(translateX, translateY);
			totalTranslateX = translateX;
			totalTranslateY = translateY;
			initRatio = 1f;
			totalRatio = 1f;
			currentBitmapWidth = bitmapWidth * ratioW;
			currentBitmapHeight = bitmapHeight * ratioH;
		} else {
			// 计算宽高缩放率
			float ratioW = viewWidth / (bitmapWidth * 1f);
			float ratioH = viewHeight / (bitmapHeight * 1f);

			// 取较小的缩放率，按原图比例显示
			float ratio = ratioW >= ratioH ? ratioH : ratioW;

			// For example, a 1280x720 frame in a 1080x1920 view gives ratios 0.84375 and 2.667.
			// The ratio is 0.84375, the height 607.5 and translateY 656.25.
			float translateX = (viewWidth - bitmapWidth * ratio) / 2f;
			float translateY = (viewHeight - bitmapHeight * ratio) / 2f;

			matrix.postScale(ratio, ratio);
			matrix.postTranslate(translateX, translateY);
			totalTranslateX = translateX;
			totalTranslateY = translateY;
			initRatio = ratio;
			totalRatio = ratio;
			currentBitmapWidth = bitmapWidth * ratio;
			currentBitmapHeight = bitmapHeight * ratio;
		}
	}
}
