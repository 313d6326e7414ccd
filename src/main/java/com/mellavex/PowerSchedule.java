/*
 * Plain holder for one power on or off time: a type, a date text, hour, minute and seven weekday
 * flags, read and written only through getters and setters.
 */
package com.mellavex;

/**
 * 开关机时间：type 1 按日期 (date "yyyy-MM-dd HH:mm")，2 每天，3 每周 (weeks[0..6])
 */
public class PowerSchedule {
	private int type;
	private String date;
	private int hour;
	private int minute;
	/**
	 * Starts as seven false flags; setWeeks keeps the given array itself and getWeeks returns that
	 * same array, so a change made through either reaches this object.
	 */
	private boolean[] weeks = new boolean[7];

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }
	public int getHour() { return hour; }
	public void setHour(int hour) { this.hour = hour; }
	public int getMinute() { return minute; }
	public void setMinute(int minute) { this.minute = minute; }
	public boolean[] getWeeks() { return weeks; }
	public void setWeeks(boolean[] weeks) { this.weeks = weeks; }
}
