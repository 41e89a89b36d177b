package com.media.tool;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodes the stream's 16-byte GPS record: four little-endian ints, the time (s), latitude and longitude
 * (degrees x 1e6) and a packed word of kind, altitude, angle and speed.
 */
public class TrackPointParser {

	/** A record shorter than 16 bytes gives an empty point. */
	public static GpsPoint parse(byte[] data) {
		GpsPoint gps = new GpsPoint();
		if (data == null || data.length < 16) {
			return gps;
		}
		ByteBuffer bb = ByteBuffer.wrap(data);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		gps.time = bb.getInt();
		// Degrees are scaled by 1e6, so 31234567 becomes 31.234567.
		gps.latitude = (double) bb.getInt() / 1000000;
		gps.longitude = (double) bb.getInt() / 1000000;
		int packed = bb.getInt();

		// When both top bits are set there is no kind, and the altitude is the signed top 16
		// bits. Otherwise the kind is the top two bits, and the altitude is bits 16..29,
		// sign-extended.
		if ((packed & 0xc0000000) == 0xc0000000) {
			gps.kind = GpsPoint.KIND_NONE;
			gps.altitude = packed >> 16;
		} else {
			gps.kind = packed >>> 30;
			gps.altitude = (packed << 2) >> 18;
		}
		// The angle is bits 7..15 and the speed is bits 0..6. For example, a low half of
		// 0x5A3F gives angle 180 and speed 63.
		gps.angle = (packed & 0xffff) >>> 7;
		gps.speed = (packed & 0x7f);
		return gps;
	}
}
