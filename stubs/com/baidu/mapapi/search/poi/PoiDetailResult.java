/*
 * Stand-in for the Baidu map SDK's PoiDetailResult (com.baidu.mapapi.search, not served): one place's details.
 */
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
}
