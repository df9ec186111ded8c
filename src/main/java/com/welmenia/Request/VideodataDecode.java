/*
 * Runs one decode thread that takes VideoData from the DataQueue and dispatches it on the data
 * type. Parameter packets update the stored width, height and audio format, and audio samples are
 * passed straight back. Video frames go through jcodec's H264Decoder and are converted to RGB_565
 * only when they are to be delivered. The key-frame flag, decoder state and bitrate counters are
 * touched only by the decode thread. nextVideoDecode only sets the volatile bNext.
 */
package com.welmenia.Request;

import android.util.Log;

import com.welmenia.pojo.VideoData;
import com.welmenia.utility.DataQueue;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;

/**
 * 解码线程：从队列取媒体数据，H.264 视频解码为 RGB_565 像素，音频 PCM 直接交回。
 * 数据类型：0 视频参数，1 音频参数，2 视频帧，3 音频数据。
 * 每帧都解码（后面的P帧要参考它），但显示方调用 nextVideoDecode() 之后才交出下一帧；
 * 显示方一秒内没有要，也交出最新的一帧。
 */
public class VideodataDecode {

	private static final String TAG = "VideodataDecode";
	private static final long MAX_WAIT = 1000;	// 显示方不取帧时，最长隔多久交出一帧

	public interface VideodataDecodeListener {
		public void onVideoDataBack(byte[] pData, int nLen, long timestamp, int iWidth, int iHeight, String sMalv);

		public void onVideoParamsBack(int dataFormat, int frameRate, int width, int height, long timestamp);

		public void onAudioParamsBack(int dataFormat, int channel, int sampleRate, int bitRate, long timestamp);

		public void onAudioDataBack(byte[] audioData, int channel, int sampleRate, int sampleBit, long timestamp);
	}

	private VideodataDecodeListener listener;
	private DataQueue dataQueue;
	private Thread decodeThread;
	private volatile boolean bRun = false;
	private volatile boolean bNext = true;		// 显示方要下一帧
	private long lLastBack = 0;				// 上次交出帧的时间

	private H264Decoder decoder = new H264Decoder();
	private boolean bKeyFound = false;		// 已收到I帧
	private int nWidth, nHeight;			// 视频参数给出的宽高
	private int nChannel, nSampleRate, nSampleBit;
	private long lBytes = 0, lBytesTime = 0;	// 码率统计
	private String sMalv = "0kb/s";

	public VideodataDecode(VideodataDecodeListener listener, DataQueue dataQueue) {
		this.listener = listener;
		this.dataQueue = dataQueue;
	}

	public void startDecode() {
		bRun = true;
		decodeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (bRun) {
					VideoData data = dataQueue.take(200);
					// bRun is checked again after each take, so data taken after stopDecode is not
					// decoded.
					if (data != null && bRun) {
						try {
							decode(data);
						} catch (Exception e) {
							Log.e(TAG, "decode: " + e);
						}
					}
				}
			}
		}, TAG);
		decodeThread.start();
	}

	public void stopDecode() {
		bRun = false;
		if (decodeThread != null) {
			decodeThread.interrupt();
			decodeThread = null;
		}
	}

	/**
	 * 显示方画完一帧，要下一帧
	 */
	public void nextVideoDecode() {
		bNext = true;
	}

	private void decode(VideoData data) {
		switch (data.getnDataType()) {
		case 0:
			nWidth = data.getnWide();
			nHeight = data.getnHigh();
			listener.onVideoParamsBack(data.getDataFormat(), data.getFrameRate(), nWidth, nHeight, data.getlTS());
			break;
		case 1:
			nChannel = data.getChannel();
			nSampleRate = data.getSampleRate();
			nSampleBit = data.getBitRate();
			listener.onAudioParamsBack(data.getDataFormat(), nChannel, nSampleRate, nSampleBit, data.getlTS());
			break;
		case 2:
			decodeVideo(data);
			break;
		case 3:
			listener.onAudioDataBack(data.getBufVideo(), nChannel, nSampleRate, nSampleBit, data.getlTS());
			break;
		default:
			break;
		}
	}

	private void decodeVideo(VideoData data) {
		byte[] buf = data.getBufVideo();
		countMalv(buf.length);
		// A positive width or height in the frame header wins. Otherwise the value from the last
		// video-parameter packet is used, and a frame with neither is skipped.
		int w = data.getnWide() > 0 ? data.getnWide() : nWidth;
		int h = data.getnHigh() > 0 ? data.getnHigh() : nHeight;
		// 从I帧开始解码；帧头带宽高的数据才有I帧标志
		if (!bKeyFound) {
			// A frame without a header width cannot be judged either way, so it ends the wait for
			// a key frame.
			if (data.getnWide() > 0 && !data.isbKey()) {
				return;
			}
			bKeyFound = true;
		}
		if (w <= 0 || h <= 0) {
			return;
		}
		// H.264 pictures are whole 16-pixel macroblocks, so the buffer is rounded up. For example,
		// 1080 rows become (1080 + 15) & ~15 = 1088.
		Picture out = Picture.create((w + 15) & ~15, (h + 15) & ~15, ColorSpace.YUV420J);
		Picture pic = decoder.decodeFrame(ByteBuffer.wrap(buf), out.getData());
		if (pic == null) {
			return;
		}
		long now = System.currentTimeMillis();
		// For example, with bNext false and the last delivery 400 ms ago the decoded frame is
		// dropped, while at 1000 ms it is delivered anyway.
		if (!bNext && now - lLastBack < MAX_WAIT) {
			return;
		}
		// bNext is cleared before delivery, so the display must call nextVideoDecode again to get
		// a frame sooner than MAX_WAIT.
		bNext = false;
		lLastBack = now;
		// The cropped size is the true picture size without the macroblock padding.
		int width = pic.getCroppedWidth();
		int height = pic.getCroppedHeight();
		byte[] rgb = toRGB565(pic, width, height, data.getnFlipUV() == 1, data.getnUpDown() == 1);
		listener.onVideoDataBack(rgb, rgb.length, data.getlTS(), width, height, sMalv);
	}

	/**
	 * YUV420 转 RGB_565（每像素两字节，低字节在前，与 Bitmap.copyPixelsFromBuffer 一致）
	 */
	private static byte[] toRGB565(Picture pic, int width, int height, boolean flipUV, boolean upDown) {
		byte[] yPlane = pic.getPlaneData(0);
		byte[] uPlane = pic.getPlaneData(flipUV ? 2 : 1);
		byte[] vPlane = pic.getPlaneData(flipUV ? 1 : 2);
		int yStride = pic.getPlaneWidth(0);
		int cStride = pic.getPlaneWidth(1);
		byte[] rgb = new byte[width * height * 2];
		int pos = 0;
		for (int row = 0; row < height; row++) {
			// With upDown, output row 0 reads the last source row, which flips the image
			// vertically.
			int src = upDown ? height - 1 - row : row;
			for (int col = 0; col < width; col++) {
				// jcodec 的 8 位样本存为 值-128
				int y = yPlane[src * yStride + col] + 128;
				// Chroma is halved in both directions, so each U and V sample covers a 2x2 block.
				// For example, row 3, column 5 reads chroma row 1, column 2.
				int u = uPlane[(src >> 1) * cStride + (col >> 1)];
				int v = vPlane[(src >> 1) * cStride + (col >> 1)];
				// The fixed-point factors are scaled by 256: 359/256 ≈ 1.402, 88/256 ≈ 0.344,
				// 183/256 ≈ 0.715 and 454/256 ≈ 1.773. u and v are used as stored, already centred
				// on zero.
				int r = clip(y + ((v * 359) >> 8));
				int g = clip(y - ((u * 88 + v * 183) >> 8));
				int b = clip(y + ((u * 454) >> 8));
				// Keeps the top 5 bits of red, 6 of green and 5 of blue. Pure red (255, 0, 0)
				// packs to 0xF800 and is written as 0x00 then 0xF8.
				int pixel = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
				rgb[pos++] = (byte) pixel;
				rgb[pos++] = (byte) (pixel >> 8);
			}
		}
		return rgb;
	}

	private static int clip(int n) {
		return n < 0 ? 0 : (n > 255 ? 255 : n);
	}

	private void countMalv(int len) {
		long now = System.currentTimeMillis();
		lBytes += len;
		if (now - lBytesTime >= 1000) {
			// For example, 64000 bytes in the window gives 64000 * 8 / 1024 = 500 kb/s. On the
			// first frame lBytesTime is 0, so the figure is set from that frame alone.
			sMalv = (lBytes * 8 / 1024) + "kb/s";
			lBytes = 0;
			lBytesTime = now;
		}
	}
}
