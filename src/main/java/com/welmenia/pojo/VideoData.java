/*
 * Parses binary packets, received as byte arrays, into VideoData objects. There is one static
 * factory per packet layout: live video, typed media packets (stream info for video or audio, or a
 * sequenced payload), recorded video, and playback. Each factory reads fixed-width fields through
 * Utility.bytesToLong at a running offset, unpacks their bit fields, and stores them through the
 * setters. The rest of the class is a plain holder of those values. Factories that check the
 * payload length return null when it does not fit, and getDatetime turns the recorded-video date
 * word into epoch seconds.
 */
package com.welmenia.pojo;

import android.util.Log;

import com.welmenia.utility.Utility;

import java.util.Arrays;
import java.util.Calendar;

public class VideoData {

	private final static String TAG = "VideoData";

	
	/**
	 * Reads a 28-byte header of seven 4-byte words, then copies the payload that follows it. It
	 * returns null when the length is out of range, or when any exception is thrown, after logging
	 * it.
	 */
	public static VideoData initVideoData(byte[] bufData) 
	{
		VideoData videoData = null;
		try
		{
			videoData = new VideoData();
			long lTemp;
			int nPos = 0;
			lTemp = Utility.bytesToLong(bufData, nPos, 4, true);
			videoData.setnDataType((int)lTemp);
			nPos += 4;
			
			lTemp = Utility.bytesToLong(bufData, nPos, 4, true);
			videoData.setlTS(lTemp);
			nPos += 4;
			
			int nVideoDataLen = (int)Utility.bytesToLong(bufData, nPos, 4, true);
			videoData.setnDataLen(nVideoDataLen);
			nPos += 4;
	
			// Word 4 packs width in bits 0-11, height in bits 12-23 and the key-frame flag in bit
			// 24; for example 0x012D0500 gives width 0x500 = 1280, height 0x2D0 = 720 and a key
			// frame.
			lTemp = Utility.bytesToLong(bufData, nPos, 4, true);
			videoData.setnWide((int)(lTemp & 0xFFF));
			videoData.setnHigh(((int)(lTemp >> 12) & 0xFFF));
			videoData.setbKey(((lTemp >> 24) & 0x01) == 1);
			nPos += 4;
		
			lTemp = Utility.bytesToLong(bufData, nPos, 4, true);
			// Frame count is the 18 bits from bit 14 upward; the low 14 bits of this word are not
			// read.
			videoData.setnFrameCount((int)((lTemp >> 14) & 0x3FFFF));
			nPos += 4;
		
			lTemp = Utility.bytesToLong(bufData, nPos, 4, true);
			// Only bit 31 is kept for the UV flag, so the stored value is 0 or 1.
			videoData.setnFlipUV((int)((lTemp >> 31) & 0x01));
			nPos += 4;
			
			lTemp = Utility.bytesToLong(bufData, nPos, 4, true);
			// The seventh word sits at offset 24; no increment follows because the payload is
			// copied from the fixed offset 28.
			videoData.setnUpDown((int)((lTemp >> 5) & 0x01));
		
			// 判断视频数据长度
			if(videoData.getnDataLen() >= 0 && videoData.getnDataLen() < 2097152
					&& videoData.getnDataLen() <= bufData.length - 28)
			{
				// Reaching here means the length is under 2097152 bytes and fits after the header:
				// with a 1028-byte buffer any length from 0 to 1000 is copied, while 1001 returns
				// null.
				videoData.setBufVideo(new byte[videoData.getnDataLen()]);
				System.arraycopy(bufData, 28, videoData.getBufVideo(), 0, videoData.getnDataLen());
			} 
			else
			{
				return null;
			}
		
			// The logged string includes every payload byte.
			Log.i(TAG, videoData.toString());
		}catch(Exception e)
		{
			Log.e(TAG,e.toString());
			return null;
		}
		return videoData;
	}
	
	/**
	 * The first word carries the type in its low 16 bits and a type-specific value in its high
	 * bits. There is no try/catch here, so anything thrown while reading reaches the caller. Types
	 * other than 0 to 3 return an object with only nDataType set.
	 */
	public static VideoData initNewData(byte[] bufData)
	{
		Log.i(TAG, "initNewData");
		int nPos = 0;
		VideoData videoData = null;
		long lTemp;
		
		videoData = new VideoData();
		
		lTemp = Utility.bytesToLong(bufData, nPos, 4, true);
		int dataType = (int)(lTemp & 0xFFFF);
		videoData.setnDataType(dataType);
		nPos += 4;
		
		switch (dataType)
		{
		case 0: // 格式、帧率、宽高
			// Type 0 (video stream info): format is bits 16-23 of the first word, followed by
			// frame rate in the low byte of word 2, width, height, and an 8-byte timestamp at
			// offset 16, 24 bytes in all.
			videoData.setDataFormat((int)((lTemp >> 16) & 0xFF));
			
			lTemp = Utility.bytesToLong(bufData,nPos, 4, true);
			videoData.setFrameRate((int)(lTemp & 0xFF));
			nPos += 4;
			
			videoData.setnWide((int)Utility.bytesToLong(bufData,nPos, 4, true));
			nPos += 4;
			
			videoData.setnHigh((int)Utility.bytesToLong(bufData,nPos, 4, true));
			nPos += 4;
			
			lTemp = Utility.bytesToLong(bufData,nPos, 8, true);
			videoData.setlTS(lTemp);
			
			break;
		case 1: // 格式、声道、采样率、码率
			// Type 1 (audio stream info) uses the same layout, with channels, sample rate and bit
			// rate in place of frame rate, width and height.
			videoData.setDataFormat((int)((lTemp >> 16) & 0xFF));
			
			lTemp = Utility.bytesToLong(bufData,nPos, 4, true);
			videoData.setChannel((int)(lTemp & 0xFF));
			nPos += 4;
			
			videoData.setSampleRate((int)Utility.bytesToLong(bufData,nPos, 4, true));
			nPos += 4;
			
			videoData.setBitRate((int)Utility.bytesToLong(bufData,nPos, 4, true));
			nPos += 4;
			
			lTemp = Utility.bytesToLong(bufData,nPos, 8, true);
			videoData.setlTS(lTemp);
			break;
		case 2: // 序列号、时间戳及数据
		case 3:
			// For types 2 and 3 the whole high half of the first word is the sequence number, and
			// the payload starts after the 8-byte timestamp, at offset 12.
			videoData.setSequence((int)((lTemp >> 16) & 0xFFFF));
			
			lTemp = Utility.bytesToLong(bufData,nPos, 8, true);
			videoData.setlTS(lTemp);
			nPos += 8;

			// 判断视频数据长度
			if(videoData.getnDataLen() < 2097152)
			{
				// The payload is everything after offset 12: a 112-byte buffer yields 100 bytes,
				// and a 12-byte buffer yields an empty array.
				int payloadLength = bufData.length - nPos;
				videoData.setBufVideo(new byte[payloadLength]);
				System.arraycopy(bufData,nPos, videoData.getBufVideo(), 0, payloadLength);
			}
			
			break;
		default:
			break;
		}
		return videoData;
	}

	/**
	 * Uses the same 28-byte layout as initVideoData, except that word 6 holds the packed recording
	 * date instead of the UV flag. There is no try/catch, and a length that does not fit yields
	 * null.
	 */
	public static VideoData initRecordVideoData(byte[] bufData)
	{
		VideoData videoData = null;
		long lTemp;
		int nPos = 0;
		videoData = new VideoData();
		
		lTemp = Utility.bytesToLong(bufData, nPos, 4, true);
		videoData.setnDataType((int)lTemp);
		nPos += 4;
		
		lTemp = Utility.bytesToLong(bufData, nPos, 4, true);
		videoData.setlTS(lTemp);
		nPos += 4;
		
		videoData.setnDataLen((int)Utility.bytesToLong(bufData, nPos, 4, true));
		nPos += 4;

		lTemp = Utility.bytesToLong(bufData, nPos, 4, true);
		videoData.setnWide((int)(lTemp & 0xFFF));
		videoData.setnHigh(((int)(lTemp >> 12) & 0xFFF));
		videoData.setbKey(((lTemp >> 24) & 0x01) == 1);
		nPos += 4;
		
		lTemp = Utility.bytesToLong(bufData, nPos, 4, true);
		videoData.setnFrameCount((int)((lTemp >> 14) & 0x3FFFF));
		nPos += 4;
		
		// getDatetime turns this word into seconds since the epoch.
		lTemp = Utility.bytesToLong(bufData, nPos, 4, true);
		videoData.setlRecordTime(VideoData.getDatetime(lTemp));

		nPos += 4;
		
		lTemp = Utility.bytesToLong(bufData, nPos, 4, true);
		videoData.setnUpDown((int)((lTemp >> 5) & 0x01));
		
		// 判断视频数据长度
		if(videoData.getnDataLen() >= 0 && videoData.getnDataLen() < 2097152
				&& videoData.getnDataLen() <= bufData.length - 28)
		{
			videoData.setBufVideo(new byte[videoData.getnDataLen()]);
			System.arraycopy(bufData, 28, videoData.getBufVideo(), 0, videoData.getnDataLen());
		} 
		else
		{
			videoData = null;
		}
		return videoData;
	}
	
	/**
	 * Reads only a 1-byte type and a 4-byte timestamp at offset 1; no payload or length is stored.
	 */
	public static VideoData initPlayBackData(byte[] bufData)
	{
		VideoData videoData = null;
		long lTemp;
		int nPos = 0;
		videoData = new VideoData();
		
		lTemp = Utility.bytesToLong(bufData, nPos, 1, true);
		videoData.setnDataType((int)lTemp);
		nPos += 1;
		
		lTemp = Utility.bytesToLong(bufData, nPos, 4, true);
		videoData.setlTS(lTemp);
		nPos += 4;
		
		lTemp = Utility.bytesToLong(bufData, nPos, 4, true);
		return videoData;
	}
	
	// 将压缩的日期时间位域转换为秒级时间戳
	private static long getDatetime(long lDate)
	{
		Calendar calendar = Calendar.getInstance();
		// Field layout, low bit first: year minus 2000 in 6 bits, month 1-12 in 4, day in 5, hour
		// in 5, minute in 6, second in 6. For 2021-03-15 10:30:45 the fields are 21, 3, 15, 10, 30
		// and 45.
		int year = (int)(lDate & 0x3f);
		int mon = (int)((lDate >> 6) & 0xf);
		int day = (int)((lDate >> 10)  & 0x1f);
		int hour = (int)((lDate >> 15)  & 0x1f);
		int min = (int)((lDate >> 20)  & 0x3f);
		int sec = (int)((lDate >> 26)  & 0x3f);
		// Calendar months count from 0, hence mon - 1. The time is taken in the device's default
		// time zone, and dividing by 1000 drops the milliseconds left over from getInstance.
		calendar.set(year + 2000, mon - 1, day, hour, min, sec);
		return calendar.getTimeInMillis()/1000;
	}

	private	int		nDataType;		// 数据类型
	private 	long	lTS;		// 时间戳
	private 	int		nDataLen;		// 当前帧数据总长度
	private	int		nWide;		// 视频宽度
	private	int		nHigh;		// 视频高度
	private	int		nFrameCount;	// 帧计数
	private boolean	bKey;			// 是否为I帧
	private int		nFlipUV;		// 是否交换UV
	private int		nUpDown;		// 是否上下翻转 0 否 1 是 
	private 	byte[]	bufVideo;		// 视频数据
	private	 	long	lRecordTime;	// 视频录制时间
	/**
	 * None of the parsers here fill sMalv; it changes only through setsMalv.
	 */
	private	 	String	sMalv;			// 码率

	/**
	 * The fields below are filled only by initNewData: dataFormat for types 0 and 1, frameRate for
	 * 0, channel, sampleRate and bitRate for 1, and sequence for 2 and 3.
	 */
	private int dataFormat;		//数据格式
	private int frameRate;		//帧率
	private int sequence;		//视频 序列号
	private int channel;		//声道数
	private int sampleRate;		//音频 采样率
	private int bitRate;		//码率
	
	
	
	public int getBitRate() {
		return bitRate;
	}
	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}
	public int getSampleRate() {
		return sampleRate;
	}
	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}
	public int getChannel() {
		return channel;
	}
	public void setChannel(int channel) {
		this.channel = channel;
	}
	public int getSequence() {
		return sequence;
	}
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
	public int getFrameRate() {
		return frameRate;
	}
	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}
	public int getDataFormat() {
		return dataFormat;
	}
	public void setDataFormat(int dataFormat) {
		this.dataFormat = dataFormat;
	}
	public int getnDataType() {
		return nDataType;
	}
	public void setnDataType(int nDataType) {
		this.nDataType = nDataType;
	}

	public long getlTS() {
		return lTS;
	}
	public void setlTS(long lTS) {
		this.lTS = lTS;
	}
	public int getnDataLen() {
		return nDataLen;
	}
	public void setnDataLen(int nDataLen) {
		this.nDataLen = nDataLen;
	}
	public int getnWide() {
		return nWide;
	}
	public void setnWide(int nWide) {
		this.nWide = nWide;
	}
	public int getnHigh() {
		return nHigh;
	}
	public void setnHigh(int nHigh) {
		this.nHigh = nHigh;
	}
	public int getnFrameCount() {
		return nFrameCount;
	}
	public void setnFrameCount(int nFrameCount) {
		this.nFrameCount = nFrameCount;
	}
	public boolean isbKey() {
		return bKey;
	}
	public void setbKey(boolean bKey) {
		this.bKey = bKey;
	}
	public int getnFlipUV() {
		return nFlipUV;
	}
	public void setnFlipUV(int nFlipUV) {
		this.nFlipUV = nFlipUV;
	}
	public int getnUpDown() {
		return nUpDown;
	}
	public void setnUpDown(int nUpDown) {
		this.nUpDown = nUpDown;
	}
	public byte[] getBufVideo() {
		return bufVideo;
	}
	public void setBufVideo(byte[] bufVideo) {
		this.bufVideo = bufVideo;
	}
	public long getlRecordTime() {
		return lRecordTime;
	}
	public void setlRecordTime(long lRecordTime) {
		this.lRecordTime = lRecordTime;
	}
	public String getsMalv() {
		return sMalv;
	}
	public void setsMalv(String sMalv) {
		this.sMalv = sMalv;
	}

	/**
	 * Prints every payload byte through Arrays.toString, so the string grows with the frame size;
	 * initVideoData logs it for each parsed frame.
	 */
	@Override
	public String toString() 
	{
		return "VideoData [nDataType=" + nDataType + ", nDataLen=" + nDataLen + ", lTS=" + lTS + ", nWide=" + nWide + ", nHigh="
				+ nHigh + ", nFrameCount=" + nFrameCount + ", bKey=" + bKey + ", nFlipUV=" + nFlipUV + ", nUpDown=" + nUpDown
				+ ", bufVideo=" + Arrays.toString(bufVideo) + ", lRecordTime=" + lRecordTime + ", sMalv=" + sMalv
				+ ", dataFormat=" + dataFormat + ", frameRate=" + frameRate + ", sequence=" + sequence + ", channel="
				+ channel + ", sampleRate=" + sampleRate + ", bitRate=" + bitRate + "]";
	}
	
	
	
}
