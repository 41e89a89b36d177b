package com.media.tool;

public class GpsPoint {

	// GPS point time value
	public int time;
	
	public double latitude;
	
	public double longitude;
	
	public int altitude;
	
	public int angle;
	
	public int speed;
	
	public int reserved;
	
	// gps point kind define
	public static int KIND_NONE = 0;
	public static int KIND_ONE = 1;
	public static int KIND_TWO = 2;
	
	@Override
	public String toString() {
		return "["
				+ "time = " + time 
				+ ", latitude = " + latitude 
				+ ", longitude = " + longitude 
				+ ", altitude = " + altitude 
				+ ", angle = " + angle
				+ ", speed = " + speed 
				+ "]";
	}
}
