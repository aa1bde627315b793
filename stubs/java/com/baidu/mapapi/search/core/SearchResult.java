/*
 * Stand-in for the Baidu map SDK, a map renderer and map service that is not rebuilt here: only
 * the members this app calls, keeping what it is given. The README names it.
 */
package com.baidu.mapapi.search.core;

public class SearchResult {

    public enum ERRORNO {
        NO_ERROR, RESULT_NOT_FOUND
    }

    public ERRORNO error = ERRORNO.NO_ERROR;
}
