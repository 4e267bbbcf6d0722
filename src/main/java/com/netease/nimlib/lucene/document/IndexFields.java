/*
 * Names the fields of the message index documents. SESSION_ID, TIMESTAMP and SEARCH_TEXT alias ID,
 * TIME and CONTENT, so each pair is one Lucene field and either constant reads or writes it.
 */
package com.netease.nimlib.lucene.document;

/**
 * 索引文档的域名
 */
public final class IndexFields {

    public static final String TYPE = "type";

    public static final String SUBTYPE = "subtype";

    public static final String DATA_ID = "dataid";

    /**
     * 会话key，带排序用的doc values，按会话分组、过滤和删除
     */
    public static final String ID = "id";

    public static final String SESSION_ID = ID;

    /**
     * 消息时间，带数值doc values，用于排序
     */
    public static final String TIME = "time";

    public static final String TIMESTAMP = TIME;

    /**
     * 存储的原文；同名的分词文本(SEARCH_TEXT)用于检索
     */
    public static final String CONTENT = "content";

    public static final String SEARCH_TEXT = CONTENT;
}
