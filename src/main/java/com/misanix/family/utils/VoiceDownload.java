package com.misanix.family.utils;

import com.misanix.family.bean.ShowData;
import com.misanix.family.bean.SocketAccept;
import com.misanix.family.bean.VideoData;
import com.misanix.family.fastdfs.ProtoCommon;

import java.util.ArrayList;

public class VoiceDownload {
	/**
	 * Reads the voice JSON of message dataIndex in stream streamIndex and downloads the signed file.
	 * The result is also stored in data. Returns null on any exception, including a bad index or a
	 * non-numeric duration.
	 */
	public static String download(ShowData data, ArrayList<SocketAccept.Result.Streams> streams,int streamIndex,int dataIndex){
		try {
			VideoData videoData = (VideoData) GsonUtils.getInstance().analysis(streams.get(streamIndex).getData().get(dataIndex).getMessageChat().getVoice(), VideoData.class);
			 // Seconds since the epoch. The ts sent in the URL must be the same value used to sign
			 // the token.
			 int ts=( int) (System.currentTimeMillis()/1000);
			 String token = ProtoCommon.getToken(videoData.getFileName(),ts); 
			String url=DDWXUrl.download_voice+videoData.getGroupName()+"/"+videoData.getFileName()+"?token="+token+"&ts="+ts;
			String path = HttpUtils.DownloadVoice(url,streams.get(streamIndex).getData().get(dataIndex).getId() + "voice");
			data.setVoice(path);
			data.setVoiceDurationn(Integer.parseInt(streams.get(streamIndex).getData().get(dataIndex).getMessageChat().getVoiceDuration()));
			return path;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
