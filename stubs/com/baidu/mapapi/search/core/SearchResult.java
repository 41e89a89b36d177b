/*
 * Stand-in for the Baidu map SDK's SearchResult (com.baidu.mapapi.search, not served): the outcome of a map search.
 */
package com.baidu.mapapi.search.core;

public class SearchResult {

	public enum ERRORNO {
		NO_ERROR, RESULT_NOT_FOUND
	}

	public ERRORNO error = ERRORNO.NO_ERROR;
}
