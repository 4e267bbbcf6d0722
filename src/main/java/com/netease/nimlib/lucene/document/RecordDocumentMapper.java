package com.netease.nimlib.lucene.document;

import com.netease.nimlib.search.analyze.TermSplitter;
import com.netease.nimlib.search.model.NIMIndexRecord;

import java.util.ArrayList;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.util.BytesRef;

/**
 * 索引record和Document转换器
 */
public final class RecordDocumentMapper
{
    /*不分词域的Field type*/
    private static final FieldType keywordType;

    static
    {
        // Indexes documents only, with no frequencies or positions, and keeps the value as one
        // token so it matches exactly. It is stored so buildRecord can read it back.
        keywordType = new FieldType();
        keywordType.setIndexOptions(IndexOptions.DOCS);
        keywordType.setTokenized(false);
        keywordType.setStored(true);
    }

    /***
     * 将内存中的索引数据 转换成
     * Document对象
     * @param source 索引record
     * @return org.apache.lucene.document.Document 返回Document对象
     */
    public static final Document toDocument(NIMIndexRecord source)
    {
        Document document = new Document();
        Field type = new Field(IndexFields.TYPE,Long.toString(source.type),keywordType);
        // Subtype is stored but not indexed, so it can be read back but not searched.
        StoredField subType = new StoredField(IndexFields.SUBTYPE,source.subtype);
        Field dataId = new Field(IndexFields.DATA_ID,Long.toString(source.dataid),keywordType);
        Field id = new Field(IndexFields.ID,source.id,keywordType);
        // Shares the ID name with the keyword field to add sort values. getBytes uses the platform
        // default charset.
        SortedDocValuesField sortId = new SortedDocValuesField(IndexFields.ID,new BytesRef(source.id.getBytes()));
        StoredField time = new StoredField(IndexFields.TIME,source.time);
        // Time is both stored for reading back and added as numeric doc values for sorting.
        NumericDocValuesField sortTime = new NumericDocValuesField(IndexFields.TIME,source.time);
        // Not stored, so buildRecord cannot recover it; the raw content is kept in the separate
        // CONTENT field.
        TextField tokenized = new TextField(IndexFields.SEARCH_TEXT,buildSearchText(source), Field.Store.NO);
        StoredField content = new StoredField(IndexFields.CONTENT,source.content);
        document.add(type);
        document.add(subType);
        document.add(dataId);
        document.add(id);
        document.add(sortId);
        document.add(time);
        document.add(sortTime);
        document.add(tokenized);
        document.add(content);
        return document;
    }

    /***
     * 将Document对象转换成索引record
     * @param document 待转换Document
     * @param count 相关命中数
     * @return com.netease.nimlib.search.model.NIMIndexRecord 返回索引record
     */
    public static final NIMIndexRecord toRecord(Document document,int count)
    {
        // No ScoreDoc is available here, so the record's doc is left null.
        return RecordDocumentMapper.buildRecord(document,count,null);
    }

    /***
     * 将Document对象转换成索引record 并附带对应的ScoreDoc
     * @param document 待转换document对象
     * @param doc 包含Document的ScoreDoc对象
     * @return com.netease.nimlib.search.model.NIMIndexRecord 返回索引record
     */
    public static final NIMIndexRecord toRecord(Document document,ScoreDoc doc)
    {
        // Hit count is fixed at 1 when a ScoreDoc is attached.
        return RecordDocumentMapper.buildRecord(document,1,doc);
    }

    /***
     * toRecord辅助方法
     * @param document lucene Document
     * @param count 命中数
     * @param doc Document对象对应的ScoreDoc对象
     * @return com.netease.nimlib.search.model.NIMIndexRecord 索引record
     */
    private static final NIMIndexRecord buildRecord(Document document,int count,ScoreDoc doc)
    {
        NIMIndexRecord record = new NIMIndexRecord();
        // Long.parseLong throws NumberFormatException if the field is absent, because document.get
        // then returns null.
        record.type = Long.parseLong(document.get(IndexFields.TYPE));
        record.subtype = Long.parseLong(document.get(IndexFields.SUBTYPE));
        record.dataid = Long.parseLong(document.get(IndexFields.DATA_ID));
        record.id = document.get(IndexFields.ID);
        record.time = Long.parseLong(document.get(IndexFields.TIME));
        record.content = document.get(IndexFields.CONTENT);
        record.count = count;
        record.doc = doc;
        return record;
    }

    /***
     * 创建待索引文本
     * @param source 包含待分词数据的record
     * @return java.lang.String 文本
     */
    private static final String buildSearchText(NIMIndexRecord source)
    {
        ArrayList<String> terms = TermSplitter.Holder.INSTANCE.split(source.content,true);
        StringBuilder sb = new StringBuilder();
        for(String term:terms)
        {
            sb.append(term);
            sb.append(" ");
        }
        // For terms ["a","b"], the loop builds "a b " and trim gives "a b". An empty term list
        // gives an empty string.
        return sb.toString().trim();
    }
}
