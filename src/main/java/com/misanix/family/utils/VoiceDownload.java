package com.misanix.family.utils;

import com.misanix.family.bean.ShowData;
import com.misanix.family.bean.SocketAccept;
import com.misanix.family.bean.VideoData;
import com.misanix.family.fastdfs.ProtoCommon;

import java.util.ArrayList;

public class VoiceDownload {
	/**
	 * Reads the voice JSON of message number in stream power and downloads the signed file. The
	 * result is also stored in data. Returns null on any exception, including a bad index or a
	 * non-numeric duration.
	 */
	public static String download(ShowData data, ArrayList<SocketAccept.Result.Streams> streams,int power,int number){
		try {
			VideoData analysis = (VideoData) GsonUtils.getInstance().analysis(streams.get(power).getData().get(number).getMessageChat().getVoice(), VideoData.class);
			 // Seconds since the epoch. The ts sent in the URL must be the same value used to sign
			 // the token.
			 int ts=( int) (System.currentTimeMillis()/1000);
			 String token2 = ProtoCommon.getToken(analysis.getFileName(),ts); 
			String video_url=DDWXUrl.download_voice+analysis.getGroupName()+"/"+analysis.getFileName()+"?token="+token2+"&ts="+ts;
			String respones = HttpUtils.DownloadVoice(video_url,streams.get(power).getData().get(number).getId() + "voice");
			data.setVoice(respones);
			data.setVoiceDurationn(Integer.parseInt(streams.get(power).getData().get(number).getMessageChat().getVoiceDuration()));
			return respones;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
