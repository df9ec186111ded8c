/*
 * Formats timestamps as display strings, compares date strings, and decides whether the current
 * moment falls inside a weekly play schedule. Most helpers are static; a few are instance methods
 * reached through the lazily created singleton. The schedule path runs play_time, then get_time,
 * which calls compareTime for each slot and isTimeDay once a slot has ended, with closedLastSlot
 * as the fallback. The static date, dateFormat and map fields are shared by every caller.
 */
package com.misanix.family.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.misanix.family.bean.Play_time;
import com.misanix.family.bean.Time;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class TimeUtil {
	/**
	 * Overwritten by each instance formatting method below and by the static ToStr(String), so
	 * concurrent calls share these two fields.
	 */
	private static Date date;
	private static SimpleDateFormat dateFormat;
	private static Time time2;
	private static final String TAG = "TimeUtil"; 
	 /**
	  * Set as the isPlay value on a returned Time whenever playback is outside an open slot.
	  */
	 private static String closedMessage="当前不在视频开放时段";
	 public static final TimeUtil getInstance() {  
	      return LazyHolder.timeUtil;  
	 }   
	 private static class LazyHolder {    
	 private static final TimeUtil timeUtil = new TimeUtil();        
	 }

	/**
	 * Uses the 24-hour HH, so 15:05 on March 5 renders with month 03, day 05, hour 15 and minute
	 * 05.
	 */
	public String getCurrentDate(long date_time) {
		date = new Date(date_time);
		dateFormat = new SimpleDateFormat("MM月dd日 HH时mm分");
		return dateFormat.format(date);
	}

	/**
	 * The lowercase hh gives a 12-hour clock with no AM/PM marker, so 15:05 and 03:05 render the
	 * same.
	 */
	public String ToStr(long date_time) {
		date = new Date(date_time);
		dateFormat = new SimpleDateFormat("yyyy:MM:dd hh:mm:ss");
		return dateFormat.format(date);
	}

	public String long_Time(long date_time) {
		date = new Date(date_time);
		dateFormat = new SimpleDateFormat("HH:mm");
		return dateFormat.format(date);
	}

	public String to_bus_time(long date_time) {
		date = new Date(date_time);
		dateFormat = new SimpleDateFormat("yyyy:MM:dd hh:mm:ss");
		return dateFormat.format(date);
	}

	/**
	 * Relies on the Date(String) constructor to parse the input, which throws
	 * IllegalArgumentException on text it cannot read; output again uses the 12-hour hh.
	 */
	public static String ToStr(String time) {
		date = new Date(time);
		dateFormat = new SimpleDateFormat("hh:mm");
		return dateFormat.format(date);
	}

	/**
	 * Describes how long ago a "yyyy-MM-dd HH:mm:ss" time was.
	 */
	public static String getTimeDesc(String time) {
		// Input must be "yyyy-MM-dd HH:mm:ss"; text with the three separators but with missing or
		// non-numeric parts throws ArrayIndexOutOfBoundsException or NumberFormatException to the
		// caller.
		if (TextUtils.isEmpty(time)) {
			return "";
		} else if (time.contains(" ") && time.contains("-")
				&& time.contains(":")) {
			String[] dateTime = time.split(" ");
			String[] d = dateTime[0].split("-");
			String[] t = dateTime[1].split(":");

			GregorianCalendar g = new GregorianCalendar(Integer.parseInt(d[0]),
					Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]),
					Integer.parseInt(t[0]), Integer.parseInt(t[1]),
					Integer.parseInt(t[2]));
			long dateline = g.getTimeInMillis();// 发信息的时间

			GregorianCalendar nowGreg = new GregorianCalendar();// 现在当前系统的时间
			long nowDateLine = nowGreg.getTimeInMillis();
			// Whole seconds between now and the given time: 150 seconds gives 150 / 60 = 2
			// minutes, and 7200 seconds gives 2 hours.
			long space = (nowDateLine - dateline) / 1000;
			if (space <= 5) {
				return "刚刚";
			} else if (space > 5 && space < 59) {
				return space + "秒前";
			} else if (space >= 60 && space <= 3600) {
				return (space / 60) + "分钟前";
			} else if (space > 3600 && space < 82800) {
				return (space / 3600) + "小时前";
			} else {
				// Steps now back one day so a time more than about 23 hours old can be matched
				// against yesterday's calendar date.
				nowGreg.add(Calendar.DAY_OF_MONTH, -1);// 减一天 把当前的时间改为昨天
				int ny = nowGreg.get(Calendar.YEAR);
				int nm = nowGreg.get(Calendar.MONTH);
				int nd = nowGreg.get(Calendar.DAY_OF_MONTH);
				int ty = g.get(Calendar.YEAR);// 发信息的时间
				int tm = g.get(Calendar.MONTH);
				int td = g.get(Calendar.DAY_OF_MONTH);
				if (ty == ny && tm == nm && td == nd) {
					return "昨天" + "  " + t[0] + ":" + t[1];// 昨天发的信息
				} else {
					// Undoes the earlier one-day step so the year check compares against the
					// current year; a time from a past year shows its full date.
					nowGreg.add(Calendar.DAY_OF_MONTH, 1);// 加一天 恢复到当天时间
					ny = nowGreg.get(Calendar.YEAR);
					if (ny > ty) {
						return dateTime[0] + " " + t[0] + ":" + t[1];// 不是今年返回完整日期
					} else {
						return d[1] + "-" + d[2] + " " + t[0] + ":" + t[1];//今年
					}
				}
			}
		}
		// Reached only when the text lacks a space, dash or colon.
		return "时间错误";
	}
	/**
	 * Request parameters for the server-time call in play_time, cleared before each use.
	 */
	static Map<String, String> map = new HashMap<String, String>();

	public static String timeFormat(long timeMillis, String pattern) {
		// Uses the device's default time zone with Locale.CHINA for any locale-dependent text.
		SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.CHINA);
		return formatter.format(new Date(timeMillis));
	}

	public static String formatPhotoDate(long time) {
		return timeFormat(time, "MM-dd");
	}

	public static String formatPhotoDate(String path) {
		File file = new File(path);
		if (file.exists()) {
			long time = file.lastModified();
			return formatPhotoDate(time);
		}
		// A missing file yields this fixed full-date string, not the MM-dd form.
		return "1970-01-01";
	}

	/**
	 * Returns 1 when date1 is earlier, -1 when later, 0 when equal; also 0 when either string is
	 * empty or fails RegexUtil.regexDate.
	 */
	public static int compareDate(String date1, String date2) {
		int ret = 0;
		if (!TextUtils.isEmpty(date1) && !TextUtils.isEmpty(date2)) {
			// The single & evaluates both checks rather than short-circuiting.
			if (RegexUtil.regexDate(date2) & RegexUtil.regexDate(date1)) {
				String[] d1 = date1.split("-");
				String[] d2 = date2.split("-");
				// Year, then month, then day: "2020-03-05" against "2020-04-01" ties on year, then
				// month gives 3 - 4 = -1, so the result is 1.
				int j = Integer.parseInt(d1[0]) - Integer.parseInt(d2[0]);
				if (j < 0) {
					ret = 1;
				} else if (j > 0) {
					ret = -1;
				} else {
					j = Integer.parseInt(d1[1]) - Integer.parseInt(d2[1]);
					if (j < 0) {
						ret = 1;
					} else if (j > 0) {
						ret = -1;
					} else {
						j = Integer.parseInt(d1[2]) - Integer.parseInt(d2[2]);
						if (j < 0) {
							ret = 1;
						} else if (j > 0) {
							ret = -1;
						} else {
							ret = 0;
						}
					}
				}
			}
		}
		return ret;
	}


	public static Long getLongFromString(String dateTime) {
		Long timeLong = null;
		try {
			// Keeps only digits, so "2020-03-05 08:09:10" becomes "20200305080910" before parsing
			// with yyyyMMddHHmmss.
			StringBuffer sb = new StringBuffer();
			char c[] = dateTime.toCharArray();
			for (int i = 0; i < c.length; i++) {
				if (Character.isDigit(c[i]))
					sb.append(c[i]);
			}
			dateTime = sb.toString();
			Calendar c2 = Calendar.getInstance();
			SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
			Date date = sf.parse(dateTime);
			c2.setTime(date);
			timeLong = c2.getTimeInMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when parsing fails or dateTime is null, since the exception is caught and only
		// printed.
		return timeLong;
	}

	public static boolean isToday(String time) {
		boolean isToday = false;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String today_time = formatter
				.format(new Date(System.currentTimeMillis()));
		// Compares the text before the first space with today's yyyy-MM-dd; input with no space is
		// never today.
		if (!TextUtils.isEmpty(time) && time.contains(" ")) {
			String date_time = time.split(" ")[0];
			isToday = date_time.equals(today_time);
		}
		return isToday;
	}

	/**
	 * Parses the schedule JSON, takes the current time from the server (falling back to the device
	 * clock), and returns the slot for today's weekday.
	 */
	public static Time play_time(Context ctx, String str) {
		Time time = null;
		
		try {
			Play_time schedule = (Play_time) GsonUtils.getInstance().analysis(str,
					Play_time.class);
			map.clear();
			String token = (String) SPUtils.get(ctx, "Token", "");
			map.put("token", token);
			String network_time = HttpUtils.TokenTooLong(
					DDWXUrl.app_url + DDWXUrl.getSystemTime, map);
			long date_time=0;
			// The device clock is used when the response is null, empty, the upload-failure
			// string, or JSON whose state is not 1.
			if(network_time==null||network_time.isEmpty()||"上传失败".equals(network_time)){
				date_time = System.currentTimeMillis();
			}else{
				JSONObject response = new JSONObject(network_time);
				int state = response.getInt("state");
				if (state == 1) {
					date_time = response.getLong("time");
				} else {
					date_time = System.currentTimeMillis();
				}
			}
			Date date = new Date(date_time);
			Calendar ca = Calendar.getInstance();
			ca.setTime(date);
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, while the day argument passed
			// to get_time runs from 1 for Monday to 7 for Sunday.
			switch (ca.get(Calendar.DAY_OF_WEEK)) {
			case 1:// 周日
				ArrayList<Time> sunday = schedule.getSunday();
				if (sunday.size() != 0) {
					time = get_time(time, schedule, ca,
							sunday, 7);
				} else {
					// With an empty list, get(size - 1) asks for index -1 and throws; the catch
					// below then returns a new Time carrying the closed message.
					time = closedLastSlot(sunday);
				}

				break;
			case 2:// 周一
				ArrayList<Time> monday = schedule.getMonday();
				if (monday.size() != 0) {
					time = get_time(time, schedule, ca,
							monday, 1);
				} else {
					time = closedLastSlot(monday);
				}
				break;
			case 3:// 周二
				ArrayList<Time> tuesday = schedule.getTuesday();
				if (tuesday.size() != 0) {
					time = get_time(time, schedule, ca,
							tuesday, 2);
				} else {
					time = closedLastSlot(tuesday);
				}
				break;
			case 4:// 周三
				ArrayList<Time> wednesday = schedule.getWednesday();
				if (wednesday.size() != 0) {
					time = get_time(time, schedule, ca,
							wednesday, 3);
				} else {
					time = closedLastSlot(wednesday);
				}
				break;
			case 5:// 周四
				ArrayList<Time> thursday = schedule.getThursday();
				if (thursday.size() != 0) {
					time = get_time(time, schedule, ca,
							thursday, 4);
				} else {
					time = closedLastSlot(thursday);
				}
				break;
			case 6:// 周五
				ArrayList<Time> friday = schedule.getFriday();
				if (friday.size() != 0) {
					time = get_time(time, schedule, ca,
							friday, 5);
				} else {
					time = closedLastSlot(friday);
				}
				break;
			case 7:// 周六
				ArrayList<Time> saturday = schedule.getSaturday();
				if (saturday.size() != 0) {
					time = get_time(time, schedule, ca,
							saturday, 6);
				} else {
					time = closedLastSlot(saturday);
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// Any failure, including JSON parsing, the network call or an empty weekday, yields a
			// fresh Time marked closed.
			time = new Time();
			time.setIsPlay(closedMessage);
		}
		return time;
	}

	/**
	 * Parses both as HH:mm and returns 1, -1 or 0; when either fails to parse, the result stays 0.
	 * For example, 14:30 against 14:00 gives 1.
	 */
	private static int compareTime(String time1, String time2) {
		int result = 0;
		DateFormat df = new SimpleDateFormat("HH:mm");
		Date dt1 = null;
		Date dt2 = null;
		try {
			dt1 = df.parse(time1);
			dt2 = df.parse(time2);
			if (dt1.getTime() > dt2.getTime()) {
				result = 1;
			} else if (dt1.getTime() < dt2.getTime()) {
				result = -1;
			}
		} catch (Exception exception) {
			exception.printStackTrace();

		}
		return result;
	}

	/**
	 * The time argument is replaced on each pass, so the slot reached when the loop breaks or ends
	 * is the result; the Time objects in the schedule are changed in place.
	 */
	private static Time get_time(Time time, Play_time schedule,
			Calendar ca, ArrayList<Time> times, int day) throws ParseException {
		for (int j = 0; j < times.size(); j++) {
			time = times.get(j);
			String start_time = time.getStart_time();
			String end_time = time.getEnd_time();
			// Current hour and minute go in unpadded, such as "9:5"; the lenient parse reads this
			// as 09:05.
			int start = compareTime(ca.getTime().getHours() + ":"
					+ ca.getTime().getMinutes(), start_time);
			// At the exact start minute the slot is returned unmarked, as it is when now lies
			// between start and end.
			if (start == 0) {
				break;
			} else if (start < 0) {
				time.setIsPlay(closedMessage);
				break;
			} else if (start > 0) {
				int end = compareTime(ca.getTime().getHours() + ":"
						+ ca.getTime().getMinutes(), end_time);
				// At or past the end, isTimeDay may return a slot marked closed, and the loop
				// moves on to later slots, which can replace it.
				if (end == 0) {
					time = isTimeDay(schedule, times, day, j);
				} else if (end < 0) {
					break;
				} else if (end > 0) {
					time = isTimeDay(schedule, times, day, j);
				}
			}
		}
		return time;
	}

	/**
	 * Marks the day's last slot as closed; the list must not be empty.
	 */
	private static Time closedLastSlot(List<Time> times) {
		Time time = times.get(times.size() - 1);
		time.setIsPlay(closedMessage);
		return time;
	}

	/**
	 * A slot ending at 23:59 hands over to the next day's first slot, which stays unmarked only
	 * when it also starts at 23:59; when that day is empty, today's last slot is marked closed.
	 */
	private static Time isTimeDay(Play_time schedule, ArrayList<Time> times,
			int day, int index) {
		Time time;
		if (index <= times.size() - 1) {
			if (times.get(index).getEnd_time().equals("23:59")) {
				if (day == 1) {// 周一
					if (schedule.getTuesday().size() != 0) {
						time = schedule.getTuesday().get(0);
						if (!"23:59".equals(time.getStart_time()))
							time.setIsPlay(closedMessage);
						return time;
					} else {
						time = closedLastSlot(times);
						return time;
					}
				} else {
					if (day == 2) {// 周二
						if (schedule.getWednesday().size() != 0) {
							time = schedule.getWednesday().get(0);
							if (!"23:59".equals(time.getStart_time()))
								time.setIsPlay(closedMessage);
							return time;
						} else {
							time = closedLastSlot(times);
							return time;
						}
					} else {
						if (day == 3) {// 周三
							if (schedule.getThursday().size() != 0) {
								time = schedule.getThursday().get(0);
								if (!"23:59".equals(time.getStart_time()))
									time.setIsPlay(closedMessage);
								return time;
							} else {
								time = closedLastSlot(times);
								return time;
							}
						} else if (day == 4) {// 周四
							if (schedule.getFriday().size() != 0) {
								time = schedule.getFriday().get(0);
								if (!"23:59".equals(time.getStart_time()))
									time.setIsPlay(closedMessage);
								return time;
							} else {
								time = closedLastSlot(times);
								return time;
							}
						} else if (day == 5) {// 周五
							if (schedule.getSaturday().size() != 0) {
								time = schedule.getSaturday().get(0);
								if (!"23:59".equals(time.getStart_time()))
									time.setIsPlay(closedMessage);
								return time;
							} else {
								time = closedLastSlot(times);
								return time;
							}
						} else if (day == 6) {// 周六
							if (schedule.getSunday().size() != 0) {
								time = schedule.getSunday().get(0);
								if (!"23:59".equals(time.getStart_time()))
									time.setIsPlay(closedMessage);
								return time;
							} else {
								time = closedLastSlot(times);
								return time;
							}
						} else if (day == 7) {// 周日
							time = closedLastSlot(times);
							return time;
						}
					}
				}
			}
		}
		// All other paths return slot index with the closed message.
		time = times.get(index);
		time.setIsPlay(closedMessage);
		return time;
	}

	public static String formatDate(long time) {
		return timeFormat(time, "HH:mm");
	}

	/**
	 * Under a minute, including future times where minutes is negative, gives the just-now text;
	 * under 24 hours gives HH:mm; older times give MM-dd.
	 */
	public static String compare(long time) {
		long currentTime = System.currentTimeMillis();
		int minutes = (int) ((currentTime - time) / 60000);
		String result = null;
		if (minutes < 1) {
			result = "刚刚";
		} else if (minutes < 60) {
			result = formatDate(time);
		} else if (minutes < 24 * 60) {
			result = formatDate(time);
		} else if (minutes < 24 * 60 * 2) {
			result = formatPhotoDate(time);
		} else {
			result = formatPhotoDate(time);
		}
		return result;
	}

	/**
	 * 计算两个日期之间相差的天数
	 * 
	 * @param smdate
	 *            较小的时间
	 * @param bdate
	 *            较大的时间
	 * @return 相差天数
	 */
	private int diffDay(Calendar smdate, Calendar bdate) {
		int sY = smdate.get(Calendar.YEAR);
		int bY = bdate.get(Calendar.YEAR);
		int sD = smdate.get(Calendar.DAY_OF_YEAR);
		int bD = bdate.get(Calendar.DAY_OF_YEAR);
		// Each year step counts 365 days and the result includes both end days: Dec 31 (day 365)
		// to Jan 1 of the next year gives 365 + 1 - 365 + 1 = 2, and the same day gives 1.
		return (bY - sY) * 365 + bD - sD + 1;
	}

	/**
	 * 求两个日期相差天数
	 * 
	 * @param sTime
	 *            开始时间的毫秒值
	 * @param eTime
	 *            结束时间的毫秒值
	 * @return 相差天数
	 */
	public int diffDay(long sTime, long eTime) {
		Calendar sC = Calendar.getInstance();
		sC.setTimeInMillis(sTime);
		Calendar eC = Calendar.getInstance();
		eC.setTimeInMillis(eTime);
		return diffDay(sC, eC);
	}
	/**
	 * Both arguments are millisecond values as text; non-numeric text throws
	 * NumberFormatException. A gap of 3,660,000 ms is 61 minutes, so the result is 1; a gap of
	 * exactly 60 minutes gives 0.
	 */
	public int chat_time(String time1,String time2){
		int minutes=(int) ((Long.parseLong(time1)-Long.parseLong(time2))/60000);
		Log.i(TAG, "minutes="+minutes);
		if(minutes>60){
			return 1;
		}else{
			return 0;
		}
	}
}
