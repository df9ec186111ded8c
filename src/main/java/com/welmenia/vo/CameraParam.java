package com.welmenia.vo;

/**
 * 播放请求返回的摄像头视频参数
 */
public class CameraParam {

	private String cameraId;	// 摄像头Id
	private int width;			// 视频宽度
	private int height;			// 视频高度
	private int frameRate;		// 帧率

	public String getCameraId() {
		return cameraId;
	}

	public void setCameraId(String cameraId) {
		this.cameraId = cameraId;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}
}
