/*
 * Holds one list of Video objects together with a page token string, both returned exactly as
 * passed to the constructor.
 */
package com.priteza.unlimited.providers.youtube.api.object;

import java.util.ArrayList;

public class ReturnItem {

    private ArrayList<Video> list;
    private String pagetoken;

    public ReturnItem(ArrayList<Video> list, String pagetoken) {
        this.list = list;
        this.pagetoken = pagetoken;
    }

    public String getPageToken(){
        return pagetoken;
    }

    public ArrayList<Video> getList(){
        return list;
    }
}
