/*
 * Stand-in for the QZ board service's power schedule (com.qzheng, served by no registry):
 * type 1 a date ("yyyy-MM-dd HH:mm"), 2 daily, 3 weekly (weekday bits 0-6).
 */
package com.qzheng;

public class Schedule {
    private final byte mType;
    private String mPowerOnTime;
    private int mHour;
    private int mMinute;
    private byte mWeekdays;

    public Schedule(byte type) { mType = type; }

    public byte getType() { return mType; }

    public boolean setPowerOnTime(String time) {
        if (time == null || !time.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")) return false;
        mPowerOnTime = time;
        return true;
    }
    public String getPowerOnTime() { return mPowerOnTime; }

    public boolean setHour(int hour) {
        if (hour < 0 || hour > 23) return false;
        mHour = hour;
        return true;
    }
    public int getHour() { return mHour; }

    public boolean setMinute(int minute) {
        if (minute < 0 || minute > 59) return false;
        mMinute = minute;
        return true;
    }
    public int getMinute() { return mMinute; }

    public boolean setWeekdays(byte weekdays) {
        if (weekdays <= 0) return false;
        mWeekdays = weekdays;
        return true;
    }
    public byte getWeekdays() { return mWeekdays; }
}
