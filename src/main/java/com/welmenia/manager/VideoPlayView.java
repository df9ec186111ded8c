/*
 * Plays a camera stream in a custom View. play checks the address, then builds a DataQueue that
 * VideoRequest fills and VideodataDecode drains. Each decoded frame is copied into one RGB_565
 * bitmap, and the view is redrawn off the UI thread. Every draw asks the decoder for the next
 * frame, so decoding is paced by drawing. Touch input drives dragging and two-finger zoom through
 * a shared Matrix, and currentStatus picks how onDraw paints. A swipe at finger-up is reported to
 * customTouchListener. A once-a-minute timer sends a heartbeat when payType is 0 and calls stop
 * outside the allowed time window.
 */
package com.welmenia.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.misanix.family.bean.Time;
import com.misanix.family.connector.VideoTitleGone;
import com.misanix.family.utils.DDWXUrl;
import com.misanix.family.utils.HttpUtils;
import com.misanix.family.utils.TimeUtil;
import com.misanix.family.utils.ZoomImage;
import com.welmenia.Request.VideoRequest;
import com.welmenia.Request.VideodataDecode;
import com.welmenia.listener.CustomTouchListener;
import com.welmenia.listener.GetParamInterface;
import com.welmenia.listener.ICmdListener;
import com.welmenia.listener.OnTapClickListener;
import com.welmenia.listener.VideoPlayListener;
import com.welmenia.utility.DataQueue;
import com.welmenia.vo.CameraParam;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ClickableViewAccessibility")
public class VideoPlayView extends View implements ICmdListener{

	public static final int STATUS_INIT = 1;// 图片初始化状态
	public static final int STATUS_ZOOM_OUT = 2;// 图片放大状态
	public static final int STATUS_ZOOM_IN = 3;// 图片缩小状态
	public static final int STATUS_MOVE = 4;// 图片移动状态

	public static final int CLICK = 10;
	
	/**
	 * When both play sizes are above zero, the frame is stretched to this exact size, which can
	 * distort it. Otherwise it is fitted to the view keeping its aspect ratio.
	 */
	private int mIntPlayWidth = 0;
	private int mIntPlayHeight = 0;

	private Matrix matrix = new Matrix();// 对图片进行移动和缩放操作的Matrix对象
	private VideoPlayListener vPlayListener;
	private VideoRequest videoBusiness;
	private GetParamInterface getParamInterface;
	
	/**
	 * 音频播放管理类
	 */
	private MyAudioTrack audioTrack;
	private boolean allowAudio;

	private int payType;//录播、回播
	private String cameraId;//摄像头Id
	private Time openTime;//是否在播放时段内
	private boolean heartbeatSent = false;//已发送心跳标识
	private Timer timer;//定时器
	private TimerTask task;//心跳请求流程
	private Context context;
	/**
	 * 当前状态
	 */
	private int currentStatus;

	private DataQueue videoDataQueue;
	private VideodataDecode videoDecode;
	
	private CustomTouchListener customTouchListener;
	
	/**
	 * 解码出来的图片数据
	 */
	private Bitmap bitmapDataVideo;
	/**
	 * 是播放成功标识
	 */
	private boolean isSuccess = true;
	//手指抬起时调用
	private VideoTitleGone onTitleLinstener;
	
	/**
	 * view的宽度
	 */
	private int viewWidth;
	/**
	 * view的高度
	 */
	private int viewHeight;

	/**
	 * 记录上次手指移动时的横坐标
	 */
	private float lastXMove = -1;

	/**
	 * 记录上次手指移动时的纵坐标
	 */
	private float lastYMove = -1;

	/**
	 * 记录上次双指按下之后的中心点横坐标
	 */
	private float centerPointX;

	/**
	 * 记录上次双指按下之后的中心点纵坐标
	 */
	private float centerPointY;

	/**
	 * 记录图片在矩阵上的横向偏移值
	 */
	private float totalTranslateX;

	/**
	 * 记录图片在矩阵上的纵向偏移值
	 */
	private float totalTranslateY;

	/**
	 * 记录图片在矩阵上的总缩放比例
	 */
	private float totalRatio;

	/**
	 * 记录手指移动的距离所造成的缩放比例
	 */
	private float scaledRatio;
	/**
	 * 记录图片初始化时的缩放比例
	 */
	private float initRatio;
	/**
	 * 记录图片当前的宽度，图片被缩放时，这个值会一起变动
	 */
	private float currentBitmapWidth;
	/**
	 * 记录图片当前的高度，图片被缩放时，这个值会一起变动
	 */
	private float currentBitmapHeight;
	/**
	 * 记录上次手指移动的距离
	 */
	private float movedDistanceX;
	/**
	 * 记录上次手指移动的距离
	 */
	private float movedDistanceY;
	/**
	 * 记录左右滑动的距离
	 */
	private float totalMovedDistanceX;

	/**
	 * 记录当前两只手指之间的距离。
	 */
	private double lastFingerDis;
	
	private OnTapClickListener onTapClickListener;
	
	public VideoPlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VideoPlayView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VideoPlayView(Context context) {
		this(context, null, 0);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			// 初始化时，指定canvas为全屏画布，并且状态为STATUS_INIT
			viewWidth = getWidth();
			viewHeight = getHeight();
			currentStatus = STATUS_INIT;
		}
		// Recomputed on every layout. It decides the swipe threshold at finger-up: one eighth of
		// the scaled width in landscape, one quarter in portrait.
		if (getWidth() > getHeight()) {
			bLandscape = true;
		} else {
			bLandscape = false;
		}
	}

	private boolean bLandscape = false;

	public synchronized void setPlayShowSize(int w, int h){
		mIntPlayWidth = w;
		mIntPlayHeight = h;
	}
	
	public void setVideoPlayListener(VideoPlayListener videoPlayListener) {
		this.vPlayListener = videoPlayListener;
		
	}

	/**
	 * 播放视频
	 * 
	 * @param type
	 *            //选类型：录播/回播
	 * @param nodeId
	 *            //摄像头Id
	 */
	public void play(String ip, int port,String nodeId, String time,final int type, Context context) {
		this.context = context;
		payType = type;
		cameraId = nodeId;
		// Fails with code 3 before anything is created when the address, port or camera id is
		// missing.
		if ((TextUtils.isEmpty(ip) || port <= 0 || TextUtils.isEmpty(cameraId))) {
			if (vPlayListener != null)
				vPlayListener.OnPlayFailed(3, "摄像头请检查参数");
			return;
		}
		// The pipeline is built only when none exists, so calling play again while playing only
		// restarts the time check and timer. After stop clears videoBusiness, the next play builds
		// a new one.
		if (videoBusiness == null) {
			videoDataQueue = new DataQueue();
			videoBusiness = new VideoRequest(videoDataQueue,vPlayListener);
			videoBusiness.setHandle(this);
			videoBusiness.startRecvData(ip,port,nodeId);

			// The decoder reads from the same queue the receiver writes into.
			videoDecode = new VideodataDecode(mVideoDecodeListener, videoDataQueue);
			videoDecode.startDecode();
		}
        comparison(time);
	}
	
	/**
	 * 判断是否在播放时间段内
	 */
	public void comparison(final String openTimes) {
		try {
			//判断视频播放时段
			openTime = null;
			if(openTimes != null){
				openTime = TimeUtil.play_time(context, openTimes);
				
				// Playback is judged by comparing the isPlay text returned by TimeUtil with this
				// exact message.
				if ("当前不在视频开放时段".equals(openTime.getIsPlay())) {
		            stop();
	            }
			}
			//每分钟发送心跳并检查播放时段
			cancelTimer();
			timer = new Timer();
			task = new TimerTask() {
				
				@Override
				public void run() {
					
					// The heartbeat is sent only for payType 0.
					if (payType == 0) {
						
						//发送心跳
						try {
	                        // The flag is set before the request, so stop still sends the stop
	                        // notice even if the heartbeat request threw.
	                        heartbeatSent = true;
	                        HttpUtils.VideoOpenTime(DDWXUrl.play_carmera + "video/heartbeat?ts="+System.currentTimeMillis());
                        } catch (Exception e) {
	                        e.printStackTrace();
                        }
					}
					//不在播放时段则停止当前播放
					openTime = TimeUtil.play_time(context, openTimes);
					if("当前不在视频开放时段".equals(openTime.getIsPlay())){
						
						vPlayListener.OnPlayFailed(5, "不在播放时间段");
						stop();
					}
                }
			};
			// Delay 0 runs the first check at once; later checks come every 60000 ms on the
			// Timer's own thread, not the UI thread.
			timer.schedule(task, 0, 1000*60);
		} catch (Exception e) {
	        e.printStackTrace();
        }
	}
	/**
	 * 心跳流程取消
	 */
	private void cancelTimer(){
		if (task != null) {
            task.cancel();
            task = null;
        }
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		
	}
	/**
	 * 停止播放视频
	 */
	public void stop() {
		try {
			// Reset so the first frame of the next play fires onSuccess again.
			isSuccess =  true;
			if (bitmapDataVideo != null) {
					// The last shown frame is saved before the bitmap is recycled below.
					ZoomImage.getInstance().Play_back_save(bitmapDataVideo,
							cameraId);
			 }
			if (videoBusiness != null) {
				videoBusiness.stopRecv();
				videoBusiness = null;
			}
			if (videoDecode != null) {
				videoDecode.stopDecode();
				videoDecode = null;
			}
			if (audioTrack != null) {
				audioTrack.release();
				audioTrack = null;
			}
		    //已发送过心跳时，释放心跳
			if (heartbeatSent) {
				//通知服务器停止播放
				if (payType == 0) {
					HttpUtils.VideoOpenTime(DDWXUrl.play_carmera + "video/unPlayVideo?ts="+System.currentTimeMillis());
				}
				heartbeatSent = false;
			}
			// stop can run inside the timer task itself; cancelling a Timer from its own task lets
			// the current run finish and schedules no more.
			cancelTimer();
			destroyBitmap();
			// With the bitmap gone, each draw path skips drawing and the view is cleared.
			postInvalidate();
		} catch (Exception e) {
	        e.printStackTrace();
        }
	}

	private VideodataDecode.VideodataDecodeListener mVideoDecodeListener = new VideodataDecode.VideodataDecodeListener() {

		@Override
		public void onVideoDataBack(byte[] pData, int nLen, long timestamp, int iWidth, int iHeight, String sMalv) {
		    try {
				// A frame with a non-positive size is not copied, but it still triggers a redraw.
				if (iWidth > 0 && iHeight > 0) {
				    if (isSuccess) {
				    	if (vPlayListener != null) {
				    	    isSuccess = false;
					        vPlayListener.onSuccess("播放成功");
				        }
			        }
					// The bitmap takes the first frame's size and is reused afterwards. RGB_565
					// uses 2 bytes per pixel, so a 640x480 frame needs 614400 bytes;
					// copyPixelsFromBuffer throws on a shorter buffer, and the catch below logs
					// it.
					if (bitmapDataVideo == null) {
						bitmapDataVideo = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
					}
					
					ByteBuffer buffer = ByteBuffer.wrap(pData);
					((Buffer) buffer).rewind();
					// stop() recycles the bitmap under its lock (destroyBitmap) while frames may still
					// come in on the decode thread; such a frame is dropped, not copied into freed pixels.
					Bitmap bitmap = bitmapDataVideo;
					synchronized (bitmap) {
						if (!bitmap.isRecycled()) {
							bitmap.copyPixelsFromBuffer(buffer);
						}
					}
			    }
				// move() adds these deltas to the total offset on every draw. Clearing them here
				// stops a frame-driven redraw from applying the last drag again.
				movedDistanceX = 0;
				movedDistanceY = 0;
				postInvalidate();
		    } catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onVideoParamsBack(int dataFormat, int frameRate, int width, int height, long timestamp) {

		}

		@Override
		public void onAudioParamsBack(int dataFormat, int channel, int sampleRate, int bitRate, long timestamp) {
			// Fresh audio parameters rebuild the track; audio data is played only when allowAudio
			// is set.
			initAudioTrack(dataFormat, channel, sampleRate, bitRate, timestamp);
		}

		@Override
		public void onAudioDataBack(byte[] audioData, int channel, int sampleRate, int sampleBit, long timestamp) {
			if(audioTrack != null && allowAudio){
				audioTrack.playAudioTrack(audioData, 0, audioData.length);
			}
		}
		
	};
	
	/**
	 * 销毁中bitmap
	 */
	private void destroyBitmap(){
		try {
			if (bitmapDataVideo != null && !bitmapDataVideo.isRecycled()) {
				// Locks on the bitmap itself, the same lock onVideoDataBack takes while copying,
				// so a copy and a recycle never overlap.
				synchronized (bitmapDataVideo) {
		        	bitmapDataVideo.recycle();
				    bitmapDataVideo = null;
			    }
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 初始化音频播放
	 * @param dataFormat
	 * @param channel
	 * @param sampleRate
	 * @param bitRate
	 * @param timestamp
	 */
	private void initAudioTrack(int dataFormat, int channel, int sampleRate, int bitRate, long timestamp) {
		// A new track is built each time audio parameters arrive; the previous one is released.
		if (audioTrack != null) {
			audioTrack.release();
		}
		audioTrack = new MyAudioTrack(sampleRate,channel,bitRate);
		audioTrack.init();
	}

	@Override
	public void onRespResult(int nType, int nCmdId, int nRet, Object object) {
		switch (nType) {
		// Type 10 carries a CameraParam for the param callback; every other type is ignored here.
		case 10:
			if (getParamInterface != null) {
				getParamInterface.onParam((CameraParam)object);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 重写onDraw()方法，在这里也是根据不同的状态对图片进行不同的绘制。
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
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
	 * 根据两指在屏幕上的坐标，计算出两指中心点的坐标值。
	 * 
	 * @param event
	 */
	private void centerPointBetweenFingers(MotionEvent event) {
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
		float disX = Math.abs(event.getX(0) - event.getX(1));
		float disY = Math.abs(event.getY(0) - event.getY(1));
		// Plain Euclidean distance; for example, fingers 30 px apart in x and 40 px in y give 50.
		return Math.sqrt(disX * disX + disY * disY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			switch (event.getActionMasked()) {
		
			case MotionEvent.ACTION_DOWN:
				bMorePointerTouch = false;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:// 当屏幕上已经有一个点被按住，此时再按下其他点时触发。
				// The base distance is recorded only when exactly two pointers are down, and zoom
				// steps are measured against it.
				if (event.getPointerCount() == 2) {
					// 当有两个手指按在屏幕上时，计算两指之间的距离
					lastFingerDis = distanceBetweenFingers(event);
				}
				bMorePointerTouch = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() == 1) {
					float xMove = event.getX();
					float yMove = event.getY();
					if (lastXMove == -1 && lastYMove == -1) {
						lastXMove = xMove;
						lastYMove = yMove;
					}
					currentStatus = STATUS_MOVE;
					movedDistanceX = xMove - lastXMove;
					movedDistanceY = yMove - lastYMove;
					// The raw delta is summed before clamping, so a swipe counts at finger-up even
					// when the image cannot move.
					totalMovedDistanceX += movedDistanceX;
					// 进行边界检查，不允许将图片拖出边界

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
					// 进行比较以分辨是放大还是缩小比例
					if (fingerDis > lastFingerDis) {
						currentStatus = STATUS_ZOOM_OUT;
					} else {
						currentStatus = STATUS_ZOOM_IN;
					}
					// 调整缩放比例
					if (bitmapDataVideo != null && fingerDis != lastFingerDis) {
						// A step is taken only while the ratio is inside [initRatio/4,
						// 4*initRatio], and the product is then clamped to that range.
						if ((currentStatus == STATUS_ZOOM_OUT && totalRatio < 4 * initRatio)
						        || (currentStatus == STATUS_ZOOM_IN && totalRatio > initRatio / 4) ) {
							
							
							centerPointBetweenFingers(event);
							// Each step scales relative to the last applied distance; 200 px to
							// 220 px gives 1.1, so a totalRatio of 1 becomes 1.1.
							scaledRatio = (float) (fingerDis / lastFingerDis);
							totalRatio = totalRatio * scaledRatio;
							if (totalRatio > 4 * initRatio) {
								totalRatio = 4 * initRatio;
							} else if (totalRatio < initRatio / 4) {
								totalRatio = initRatio / 4;
							}
							// 调整图片缩放比例
							matrix.reset();
							float ratioW = 1;
							float ratioH = 1;
							if (mIntPlayHeight > 0 && mIntPlayWidth > 0) {
								ratioW = mIntPlayWidth / (bitmapDataVideo.getWidth()*1.0f);
								ratioH = mIntPlayHeight / (bitmapDataVideo.getHeight()*1.0f);
							}
							matrix.postScale(totalRatio * ratioW,totalRatio * ratioH);
							float scaledWidth = bitmapDataVideo.getWidth() * totalRatio* ratioW;
							float scaledHeight = bitmapDataVideo.getHeight()* totalRatio * ratioH;
							float translateX = 0f;
							float translateY = 0f;
							// 如果当前bitmap宽度小于屏幕宽度，则按屏幕中心的横坐标进行水平缩放。否则按两指的中心点的横坐标进行水平缩放
							if (currentBitmapWidth < viewWidth) {
								translateX = (viewWidth - scaledWidth) / 2f;
							} else {
								// Keeps the point under the fingers fixed on screen. With offset
								// -100, midpoint 500 and factor 1.1, the new offset is -110 +
								// 500*(-0.1) = -160; the image point that sat at 500 is 600 px
								// from the old offset, and -160 + 600*1.1 = 500.
								translateX = totalTranslateX * scaledRatio + centerPointX * (1 - scaledRatio);
								// 进行边界检查，保证图片缩放后在水平方向上不会偏移出屏幕
								if (translateX > 0) {
									translateX = 0;
								} else if ((viewWidth - translateX) > scaledWidth) {
									translateX = viewWidth - scaledWidth;
								}
							}
							// 如果当前bitmap高度小于屏幕高度，则按屏幕中心的纵坐标进行垂直缩放。否则按两指的中心点的纵坐标进行垂直缩放
							if (currentBitmapHeight < viewHeight) {
								translateY = (viewHeight - scaledHeight) / 2f;
							} else {
								translateY = totalTranslateY * scaledRatio + centerPointY * (1 - scaledRatio);
								// 进行边界检查，保证图片缩放后在垂直方向上不会偏移出屏幕
								if (translateY > 0) {
									translateY = 0;
								} else if (viewHeight - translateY > scaledHeight) {
									translateY = viewHeight - scaledHeight;
								}
							}
							// 缩放后对图片进行偏移，以保证缩放后中心点位置不变
							matrix.postTranslate(translateX, translateY);
							totalTranslateX = translateX;
							totalTranslateY = translateY;
							currentBitmapWidth = scaledWidth;
							currentBitmapHeight = scaledHeight;
							invalidate();
							// Updated only when a step was applied, so a rejected step leaves the
							// base distance unchanged.
							lastFingerDis = fingerDis;
						}
					}
				} 
				break;
			case MotionEvent.ACTION_UP:
				// 手指抬起时，缩小过度则恢复初始状态，并判断是否左右滑动

				onTitleLinstener.onSueescc();
				lastXMove = -1;
				lastYMove = -1;
				// When the image is smaller than its starting size, the next draw resets it
				// through initSrcScale.
				if (totalRatio < initRatio) {
					currentStatus = STATUS_INIT;
					invalidate();
				}
				// Swipes are checked only at the starting zoom. For example, a 1280-wide bitmap at
				// initRatio 0.5 held in portrait needs more than 1280*0.5/4 = 160 px of total
				// horizontal travel.
				if (customTouchListener != null && totalRatio == initRatio ) {
					if (totalMovedDistanceX > ((bLandscape) ? ((bitmapDataVideo != null) ? ((bitmapDataVideo
							.getWidth() * initRatio) / 8.0f)
							: ((viewWidth * initRatio) / 8.0f))
							: ((bitmapDataVideo != null) ? ((bitmapDataVideo
									.getWidth() * initRatio) / 4.0f)
									: ((viewWidth * initRatio) / 4.0f)))) {
						customTouchListener.onRightSlide();
					} else if (0 - totalMovedDistanceX > ((bLandscape) ? ((bitmapDataVideo != null) ? ((bitmapDataVideo.getWidth() * initRatio) / 8.0f): ((viewWidth * initRatio) / 8.0f)): ((bitmapDataVideo != null) ? ((bitmapDataVideo
											.getWidth() * initRatio) / 4.0f)
									: ((viewWidth * initRatio) / 4.0f)))) {
						customTouchListener.onLeftSlide();
					}
				}
				totalMovedDistanceX = 0;
				bMorePointerTouch = false;
				break;
			case MotionEvent.ACTION_POINTER_UP:// 当屏幕上还有触点（手指），再有一个手指离开屏幕时，触发。
				// The count still includes the finger being lifted, so 2 means one finger stays
				// down. Its last point is cleared so dragging resumes without a jump.
				if (event.getPointerCount() == 2) {
					// 重置上次移动坐标，缩小过度时恢复初始状态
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
		
		return true;
	}
	
	public void setOnTitleLinstener(VideoTitleGone onTitleLinstener) {
		this.onTitleLinstener = onTitleLinstener;
	}

	private boolean bMorePointerTouch = false;

	public void setOnTapClickListener(OnTapClickListener onTapClickListener) {
		this.onTapClickListener = onTapClickListener;
	}

	/**
	 * 对图片进行移动
	 * 
	 * @param canvas
	 */
	private void move(Canvas canvas) {
		if (bitmapDataVideo != null) {
			matrix.reset();
			// The pending delta is applied and folded into the totals; onVideoDataBack then clears
			// the delta so it is not added again.
			float translateX = totalTranslateX + movedDistanceX;
			float translateY = totalTranslateY + movedDistanceY;
			
			if (mIntPlayHeight > 0 && mIntPlayWidth > 0) {
				float ratioW = mIntPlayWidth / (bitmapDataVideo.getWidth()*1.0f);
				float ratioH = mIntPlayHeight / (bitmapDataVideo.getHeight()*1.0f);
				matrix.postScale(totalRatio*ratioW,
						totalRatio*ratioH);
			}else{
				matrix.postScale(totalRatio , totalRatio);
			}
			matrix.postTranslate(translateX, translateY);
			totalTranslateX = translateX;
			totalTranslateY = translateY;
			canvas.drawBitmap(bitmapDataVideo, matrix, null);
			if (videoDecode != null) {
				// Asking for the next frame only after a draw ties decoding speed to drawing.
				videoDecode.nextVideoDecode();
			}
		}
	}

	/**
	 * 对图片进行缩放
	 * 
	 * @param canvas
	 */
	private void zoom(Canvas canvas) {
		if (bitmapDataVideo != null) {
			// Draws with the matrix that onTouchEvent built during the pinch, without rebuilding
			// it.
			canvas.drawBitmap(bitmapDataVideo, matrix, null);
			if (videoDecode != null) {
				videoDecode.nextVideoDecode();
			}
		}
	}

	/**
	 * 在刚刚初始化时，将图片按比例缩放并在屏幕上居中显示
	 * 
	 * @param canvas
	 */
	private void initBitmap(Canvas canvas) {
		if (bitmapDataVideo != null) {
			initSrcScale();
			canvas.drawBitmap(bitmapDataVideo, matrix, null);
			if (videoDecode != null) {
				videoDecode.nextVideoDecode();
			}
		}
	}

	/**
	 * Runs on every draw in STATUS_INIT, so the view stays reset until a gesture changes the
	 * status. In fit mode, a 1080x1920 view with a 1280x720 frame gives ratioW 0.84375 and ratioH
	 * about 2.67. The smaller ratio, 0.84375, is used, giving 1080x607.5 shifted down
	 * (1920-607.5)/2 = 656.25.
	 */
	private void initSrcScale() {
		matrix.reset();
		int bitmapWidth = bitmapDataVideo.getWidth();
		int bitmapHeight = bitmapDataVideo.getHeight();
		
		if (mIntPlayHeight > 0 && mIntPlayWidth > 0) {
			float ratioW = mIntPlayWidth / (bitmapWidth*1.0f);
			float ratioH = mIntPlayHeight / (bitmapHeight*1.0f);
			float translateX = (viewWidth - bitmapWidth * ratioW) / 2f;
			float translateY = (viewHeight - bitmapHeight * ratioH) / 2f;
			matrix.postScale(ratioW,ratioH);
			matrix.postTranslate(translateX, translateY);
			totalTranslateX = translateX;
			totalTranslateY = translateY;
			// In stretch mode the play-size factors do the scaling, so the gesture ratio starts at
			// 1.
			initRatio = 1;
			totalRatio = 1;
			currentBitmapWidth = bitmapWidth * ratioW;
			currentBitmapHeight = bitmapHeight * ratioH;
		}else{
			float ratioW = viewWidth / (bitmapWidth*1.0f);
			float ratioH = viewHeight / (bitmapHeight*1.0f);
			float ratio = ratioW >= ratioH ? ratioH : ratioW;
			float translateX = (viewWidth - bitmapWidth * ratio) / 2f;
			float translateY = (viewHeight - bitmapHeight * ratio) / 2f;
			// 缩放图片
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
