package com.misanix.family.unfinished;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.misanix.family.R;
import com.misanix.family.activity.BaseActivity;
import com.misanix.family.adapter.VideoAdapter;
import com.misanix.family.bean.Videos;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class VedioActivity extends BaseActivity{
	private GridView video_gv;
	private List<Videos> list;	
	byte[] videoBytes; 
	private FileInputStream fis;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vedio);
		initview();
		initialize();		
	}
	private void initialize() {
		list = new ArrayList<Videos>();	
		readVideos();
	}
	@Override
	protected void onStart() {
		setData();
		super.onStart();
	}
	@Override
	protected void onResume() {
		listener();
		super.onResume();
	}
	private void listener() {
		video_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					fis = new FileInputStream(list.get(position).getData());
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];  
					int len;  
					while (( len=fis.read(buf))>0){  
						baos.write(buf,0,len);  
					}  
					videoBytes = baos.toByteArray(); 
					fis.close();
				} catch (Exception e) {				
					e.printStackTrace();
				}
			}
		});
	}
	private void setData() {
		VideoAdapter videoAdapter = new VideoAdapter(this,list);//传递上下文和视频列表
		video_gv.setAdapter(videoAdapter);		
	}
	private void initview() {
		video_gv=(GridView)findViewById(R.id.vedio_gv);//视频列表
	}
	/**
	 * 读取手机视频
	 */

	private List<Videos> readVideos(){
		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;	
		ContentResolver cr = this.getContentResolver();
		Cursor cursor = cr.query(uri, new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE, MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME},
				null,
				null, 
				null);
		if (cursor!=null) {
			while(cursor.moveToNext()){
				Videos videos = new Videos(cursor.getString(2),
						                   cursor.getString(0),
						                   cursor.getString(1),
						                   cursor.getString(3),
						                   false);
				list.add(videos);
			}
			cursor.close();
		}
		return list;
	}
	
}
