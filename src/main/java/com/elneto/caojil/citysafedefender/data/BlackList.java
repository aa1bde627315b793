/*
 * Keeps one shared list of BlacklistJoinOwnerInfo records, matched by blackId through their
 * equals. Each add therefore replaces any entry with the same blackId and moves it to the end.
 */
package com.elneto.caojil.citysafedefender.data;

import java.util.ArrayList;
import java.util.List;

public class BlackList {
    private List<BlacklistJoinOwnerInfo> list;
    private static final BlackList instance = new BlackList();

    private BlackList() {
        list = new ArrayList<>();
    }

    public static BlackList getInstance() {
        return instance;
    }

    public void add(BlacklistJoinOwnerInfo e) {
        if(list.contains(e)) {
            list.remove(e);
        }
        list.add(e);
    }

    public void add(List<BlacklistJoinOwnerInfo> arrayList) {
        if(arrayList != null) {
            for(BlacklistJoinOwnerInfo e : arrayList) {
                add(e);
            }
        }
    }

    /**
     * Takes arrays such as PageInfo.getPageData and skips a null array. Each element goes through
     * the single add, so loading the same page twice does not duplicate records.
     */
    public void add(BlacklistJoinOwnerInfo[] pageData) {
        if(pageData != null) {
            for(BlacklistJoinOwnerInfo blacklistJoinOwnerInfo : pageData) {
                add(blacklistJoinOwnerInfo);
            }
        }
    }

    public void clearList() {
        list.clear();
    }

    public List<BlacklistJoinOwnerInfo> getList() {
        return list;
    }

    public void remove(BlacklistJoinOwnerInfo e) {
        list.remove(e);
    }

    public void remove(List<BlacklistJoinOwnerInfo> arrayList) {
        if(arrayList != null) {
            for(BlacklistJoinOwnerInfo e : arrayList) {
                remove(e);
            }
        }
    }
}
