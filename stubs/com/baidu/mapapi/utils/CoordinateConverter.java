/*
 * Stand-in for the Baidu map SDK's CoordinateConverter (com.baidu.mapapi.utils, not served): the SDK turns GPS
 * or COMMON coordinates into Baidu's own; this stand-in hands the point back as it was given.
 */
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {
	public enum CoordType {
		GPS, COMMON
	}

	private LatLng point;

	public CoordinateConverter from(CoordType type) {
		return this;
	}

	public CoordinateConverter coord(LatLng point) {
		this.point = point;
		return this;
	}

	public LatLng convert() {
		return point;
	}
}
