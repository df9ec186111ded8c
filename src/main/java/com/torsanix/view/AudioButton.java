/*
 * A push-to-talk button that records voice clips through the shared Audiomanager. A long press
 * starts the recorder, whose ready callback posts MSG_AUDIO_PREPARED to mHandler. That handler, on
 * the UI thread, shows the dialog and starts a ticker thread that adds to mTime and posts level
 * updates. Finger moves switch between the recording and cancel states. Release then discards the
 * clip if it is short or cancelled, or stops the recorder and hands the listener the seconds and
 * file path. reset ends each gesture.
 */
package com.torsanix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.misanix.family.R;

@SuppressLint({ "HandlerLeak", "ClickableViewAccessibility" }) 
public class AudioButton extends Button{

	public interface onRecorderFinished{
		void finished(float second,String path);
	}
	// Message codes for mHandler: PREPARED comes from the recorder's ready callback, VOICECHANGE
	// from every tick, and DISMISS is sent 1300 ms after a too-short release.
	public static final int MSG_AUDIO_PREPARED=17;
	public static final int MSG_AUDIO_VOICECHANGE=18;
	public static final int MSG_AUDIO_DISMISS=20;
	// Button states; changeState maps each one to text and background.
	public static final int STATE_NORMAL = 0x01;
	public static final int STATE_RECORDING = 0x02;
	public static final int STATE_CANCEL = 0x03;
	
	public int mCurState=STATE_NORMAL;
	
	// Read and written by the ticker thread as well as the UI thread.
	private volatile boolean isRecording=false;
	private DialogManager dialogManager;
	private Audiomanager audioManager;
	private volatile float mTime;
	// Starts as 50 dp and becomes pixels in the constructor, e.g. 100 px at density 2.0.
	private int offY=50;
	// Set only by the long click, so a tap released before it just resets and falls through to the
	// normal click handling.
	private boolean isReady=false;
	private Context context;
	private onRecorderFinished onRecorderFinishedListener;
	
	public void setOnRecorderFinished(onRecorderFinished onRecorderFinishedListener){
		this.onRecorderFinishedListener=onRecorderFinishedListener;
	}
	// Created without a Looper argument on the thread that builds the view, so handleMessage runs
	// there even for messages the ticker thread sends.
	private Handler mHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_AUDIO_PREPARED:
				// A dismiss still pending from a too-short recording closes that dialog now, not
				// the one this recording shows.
				mHandler.removeMessages(MSG_AUDIO_DISMISS);
				dialogManager.dismiss();
				isRecording=true;
				dialogManager.showDialog(context);
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// Ticks until isRecording is cleared, which happens in reset on release.
						// mTime therefore counts ticks, so 0.7 s is about 7 ticks.
						while(isRecording){
							try {
								mTime+=0.1f;
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							mHandler.sendEmptyMessage(MSG_AUDIO_VOICECHANGE);
						}
					}
				}).start();
				break;
			case MSG_AUDIO_VOICECHANGE:
				if(isRecording){
					// Gives levels 1 to 7 while recording; ticks still queued after reset are
					// ignored.
					dialogManager.updateLevel(audioManager.getVoiceLevel(7));
				}
				break;
			case MSG_AUDIO_DISMISS:
				dialogManager.dismiss();
				break;
			}
		}
		
	};
	
	public AudioButton(final Context context,AttributeSet attrs ){
		this(context, attrs,0);
	}
	
	public AudioButton(final Context context,AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		this.context=context;
		dialogManager=new DialogManager();
		audioManager=Audiomanager.getInstance();
		// TypedValue multiplies the dp value by the screen density.
		offY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, offY, context.getResources().getDisplayMetrics());
		setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				isReady=true;
				// The recorder is shared by every chat screen's button: the one pressed takes its
				// ready call.
				audioManager.setOnAudioStateListener(new Audiomanager.onAudioStateListener() {
					
					@Override
					public void wellPrepare() {
						mHandler.sendEmptyMessage(MSG_AUDIO_PREPARED);
					}
				});
				audioManager.prepareAudio();
				return false;
			}
		});
	}
	
	
	public AudioButton(Context context) {
		this(context,null);
	}


	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch(action){
		case MotionEvent.ACTION_DOWN:
			// isRecording is still false here, so only the button text and background change, not
			// the dialog.
			changeState(STATE_RECORDING);
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves are ignored until the recorder is ready.
			if(isRecording){
				if(wantToCancel(x,y)){
					changeState(STATE_CANCEL);
				}else{
					changeState(STATE_RECORDING);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if(!isReady){
				reset();
				return super.onTouchEvent(event);
			}
			// Covers a release before the recorder started as well as one under 0.7 s. The file is
			// deleted and the too-short dialog stays for 1.3 s.
			if(!isRecording||mTime<0.7){
				dialogManager.tooShort();
				audioManager.cancel();
				mHandler.sendEmptyMessageDelayed(MSG_AUDIO_DISMISS, 1300);
			}else if(mCurState==STATE_CANCEL){
				audioManager.cancel();
				dialogManager.dismiss();
			}else if(mCurState==STATE_RECORDING){
				// Exceptions are swallowed so reset still runs. The listener gets a call only when
				// a path exists.
				try{
					audioManager.release();
					dialogManager.dismiss();
					if(onRecorderFinishedListener!=null){
						String curPath=audioManager.getCurPath();
						if(curPath!=null)	
							onRecorderFinishedListener.finished(mTime, curPath);
					}
				}catch(Exception e){
					
				}
			}
			reset();
			break;
		case MotionEvent.ACTION_CANCEL:
			// The parent took the gesture: a recording is dropped, as in the cancel zone.
			if(isReady){
				audioManager.cancel();
				dialogManager.dismiss();
			}
			reset();
			break;
		}
		
		return super.onTouchEvent(event);
	}


	// Clearing isRecording ends the ticker loop after its current sleep. mTime restarts from zero
	// for the next press.
	private void reset() {
		isReady=false;
		isRecording=false;
		mTime=0;
		changeState(STATE_NORMAL);
	}


	// Horizontal bounds are exact, while vertical ones stretch by offY. With height 120 and offY
	// 100, y from -100 to 220 keeps recording and y = -101 cancels.
	private boolean wantToCancel(int x, int y) {
		if(x<0||x>getWidth()){
			return true;
		}if(y<-offY||y>getHeight()+offY){
			return true;
		}
		return false;
	}


	// Does nothing when the state is unchanged, so a stream of MOVE events does not reset text or
	// dialog each time.
	private void changeState(int state) {
		if(mCurState!=state){
			mCurState=state;
			switch (mCurState) {
			case STATE_NORMAL: 
				setText(R.string.normal);
				setBackgroundResource(R.drawable.bg_normal);
				break;
			case STATE_RECORDING:
				setText(R.string.recording);
				setBackgroundResource(R.drawable.bg_recording);
				if(isRecording){
					dialogManager.recording();
				}
				break;
			case STATE_CANCEL: 
				setText(R.string.cancel);
				setBackgroundResource(R.drawable.bg_normal);
				if(isRecording){
					dialogManager.cancel();
				}
				break;
			}
		}
	}
	
}
