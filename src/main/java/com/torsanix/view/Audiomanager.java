/*
 * Lazily created single instance that owns one MediaRecorder and records the microphone as AMR-NB
 * into a new timestamp-named file. prepareAudio makes the folder and file, starts recording and
 * then calls the registered listener. getVoiceLevel scales the recorder's peak amplitude, release
 * stops it, and cancel deletes the current file before releasing. getCurPath returns null until
 * the first prepareAudio reaches its path step.
 */
package com.torsanix.view;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class Audiomanager {

	private MediaRecorder mRecorder;
	private String mDir;
	private onAudioStateListener mListener;
	private String mCurPath;
	private boolean isPrepared=false;
	private static Audiomanager mInstance;
	private Audiomanager(){
		mDir=Environment.getExternalStorageDirectory().getAbsolutePath()+"/DDWX/.nomedia";
	}
	
	public interface onAudioStateListener{
		public void wellPrepare();
	}
	public void setOnAudioStateListener(onAudioStateListener listener){
		mListener=listener;
	}
	/**
	 * The second null check inside the lock covers a thread that waited while another created the
	 * instance.
	 */
	public static Audiomanager getInstance(){
		if(mInstance==null){
			synchronized(Audiomanager.class){
				if(mInstance==null){
					mInstance=new Audiomanager();
				}
			}
		}
		return mInstance;
	}
	public void prepareAudio(){
		try {
			File dir=new File(mDir);
			if(!dir.exists()){
				dir.mkdirs();
			}
			// Named by milliseconds, e.g. 1000 gives "1000.amr".
			String fileName=System.currentTimeMillis()+".amr";
			File file=new File(mDir, fileName);
			if(!file.exists()){
				file.createNewFile();
			}
			mCurPath=file.getAbsolutePath();
			// Stays false until start succeeds, so getVoiceLevel returns 1 meanwhile.
			isPrepared=false;
			// Stops and releases any recorder left from an earlier prepareAudio before creating a
			// new one.
			if(mRecorder!=null){
				mRecorder.stop();
				mRecorder.release();
				mRecorder=null;
				
			}
			mRecorder=new MediaRecorder();
			mRecorder.setOutputFile(file.getAbsolutePath());
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			
			mRecorder.prepare();
			mRecorder.start();
			isPrepared=true;
			// Runs synchronously on the thread that called prepareAudio. On an IOException it is
			// never reached.
			if(mListener!=null){
				mListener.wellPrepare();
			}
			
		} catch (IOException e) {
		}
	}
	
	public int getVoiceLevel(int maxLevel){
		try{
			if(isPrepared){
				// Integer math: an amplitude of 16384 with maxLevel 7 gives 7*16384/32768+1 = 4.
				return maxLevel*mRecorder.getMaxAmplitude()/32768+1;
			}
		}catch(Exception e){
			
		}
		return 1;
	}
	
	public String getCurPath(){
		return mCurPath;
	}
	
	/**
	 * MediaRecorder.stop can throw when nothing was recorded, so callers must catch; the recorder
	 * is released all the same.
	 */
	public void release() throws Exception{
		if(mRecorder!=null){
			try{
				mRecorder.stop();
			}finally{
				mRecorder.release();
				mRecorder=null;
			}
		}
	}
	
	public void cancel(){
		try{
			// mCurPath is kept after cancel, so it still names the deleted file until the next
			// prepareAudio.
			if(mCurPath!=null){
				File file=new File(mCurPath);
				file.delete();
				release();
			}
		}catch(Exception e){
			
		}
	}
}
