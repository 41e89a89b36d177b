/*
 * Stand-in for the Baidu map SDK's ReverseGeoCodeResult (com.baidu.mapapi.search, not served): the address of a
 * point and the places near it.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {
	public static class PoiInfo {
		public String name;
	}

	String address;
	List<PoiInfo> poiList;

	public String getAddress() {
		return address;
	}

	public List<PoiInfo> getPoiList() {
		return poiList;
	}
}
