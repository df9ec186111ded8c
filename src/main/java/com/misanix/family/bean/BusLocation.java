/*
 * Reply of the school-bus tracking calls. One class describes both the child's status and each
 * bus, because buses holds BusLocation items of which only the position, bus name and device id
 * are filled. teachers lists the escorts with their nickname and phone.
 */
package com.misanix.family.bean;

import java.util.List;

/**
 * 校车接口（track/…）的返回：state 1 成功；onBus 0 未上车（buses 为所有校车的位置），1 在车上，2 已下车
 * （x、y 为下车地点，signTime 为下车时间；buses 的每一项只有 x、y、bus、machineId）；x 纬度、y 经度；bus 车名，machineId 车载设备号；随车老师 teachers；
 * picturePath 孩子头像。
 */
public class BusLocation {
	private int state;
	private int onBus;
	/**
	 * Recursive: each entry is itself a BusLocation, but fields such as onBus, teachers and
	 * signTime are not expected in it.
	 */
	private List<BusLocation> buses;
	private List<Teacher> teachers;
	private long signTime;
	private String picturePath;
	private double x;
	private double y;
	private String bus;
	private long machineId;

	public int getState() {
		return state;
	}

	public int getOnBus() {
		return onBus;
	}

	public List<BusLocation> getBuses() {
		return buses;
	}

	public List<Teacher> getTeachers() {
		return teachers;
	}

	public long getSignTime() {
		return signTime;
	}

	public String getPicturePath() {
		return picturePath;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public String getBus() {
		return bus;
	}

	public long getMachineId() {
		return machineId;
	}

	/**
	 * 随车老师
	 */
	public static class Teacher {
		private String nick;
		private String mobile;

		public String getNick() {
			return nick;
		}

		public String getMobile() {
			return mobile;
		}
	}
}
