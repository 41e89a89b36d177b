package com.media.tool;

public class GpsPoint {

	// GPS point time value
	public int time;
	
	public double latitude;
	
	public double longitude;
	
	public int altitude;
	
	public int angle;
	
	public int speed;
	
	public int kind;
	
	// gps point kind define
	public static int KIND_NONE = 0;
	public static int KIND_ONE = 1;
	public static int KIND_TWO = 2;

	public GpsPoint() {
	}

	public GpsPoint(GpsPoint other) {
		time = other.time;
		latitude = other.latitude;
		longitude = other.longitude;
		altitude = other.altitude;
		angle = other.angle;
		speed = other.speed;
		kind = other.kind;
	}

	/** A fix on the globe: 0 (no fix) and values out of range are not. */
	public boolean isValid() {
		return latitude != 0 && longitude != 0 && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
	}

	/** The track file recorded beside a video: the same path, ".gps" for its extension. */
	public static String trackPathOf(String videoPath) {
		String path = videoPath.startsWith("file://") ? videoPath.substring(7) : videoPath;
		int dot = path.lastIndexOf('.');
		return (dot > path.lastIndexOf('/') ? path.substring(0, dot) : path) + ".gps";
	}
	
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
