package com.car.control.util;

import com.media.tool.GpsPoint;
import com.media.tool.TrackPointParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Decodes a track file: a run of the 16-byte GPS records that TrackPointParser reads.
 */
public class TrackDecoder {
	private static final byte[] TAG = {'I', 'S', 'P', 'G'};

	/**
	 * @param validOnly drop the records that hold no fix
	 * @param tagged each record follows the 4-byte "ISPG" tag, as in the dash cam's stream; bytes
	 *               outside tagged records are skipped
	 * @param sorted put the points in time order
	 * @return the points; a trailing part of a record is dropped
	 */
	public static List<GpsPoint> decode(byte[] data, boolean validOnly, boolean tagged, boolean sorted) {
		List<GpsPoint> points = new ArrayList<GpsPoint>();
		int pos = 0;
		while (pos + (tagged ? 20 : 16) <= data.length) {
			if (tagged && !Arrays.equals(Arrays.copyOfRange(data, pos, pos + 4), TAG)) {
				pos++;
				continue;
			}
			if (tagged) {
				pos += 4;
			}
			GpsPoint p = TrackPointParser.parse(Arrays.copyOfRange(data, pos, pos + 16));
			pos += 16;
			if (!validOnly || p.isValid()) {
				points.add(p);
			}
		}
		if (sorted) {
			Collections.sort(points, new Comparator<GpsPoint>() {
				@Override
				public int compare(GpsPoint a, GpsPoint b) {
					return Integer.compare(a.time, b.time);
				}
			});
		}
		return points;
	}
}
