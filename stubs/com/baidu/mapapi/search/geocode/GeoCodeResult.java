/*
 * Stand-in for the Baidu map SDK's GeoCodeResult (com.baidu.mapapi.search, not served): an address looked up.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
