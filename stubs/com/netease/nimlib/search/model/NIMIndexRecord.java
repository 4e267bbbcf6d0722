package com.netease.nimlib.search.model;

/**
 * Stand-in for the host messaging SDK's index record.
 */
public class NIMIndexRecord {

    public long type;
    public long subtype;
    public long dataid;
    public String id;
    public long time;
    public String content;
    public int count;
    public Object doc;
}
