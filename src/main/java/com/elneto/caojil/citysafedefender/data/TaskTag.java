/*
 * Public mutable fields: selected and isNearby start false, flag and id start 0, blackInfo starts
 * null.
 */
package com.elneto.caojil.citysafedefender.data;

/**
 * 任务列表中每个标签的显示数据
 *
 */
public class TaskTag {
    public boolean selected = false;
    public boolean isNearby = false; // 该标签是否在附近
    public int flag; // 该标签的状态值
    public long id; // 该任务的ID
    public BlacklistJoinOwnerInfo blackInfo; // 该标签的黑标信息
}
