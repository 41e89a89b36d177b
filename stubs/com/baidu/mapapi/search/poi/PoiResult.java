/*
 * Stand-in for the Baidu map SDK's PoiResult (com.baidu.mapapi.search, not served): places found by a search.
 */
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiResult extends SearchResult {
}
