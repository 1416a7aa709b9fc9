/*
 * Loads the text-to-speech flows of one page, each holding blocks that hold words, from the local
 * author database and falls back to the web service when nothing is stored and the data store is
 * online. doInBackground first calls readFromDataStore, which builds the tree through readFlows,
 * readBlocks and readWords. A downloaded container is sorted by flow order and written back by
 * saveToDataStore. Rows in all three tables are keyed by book id and printed page number, and each
 * word is tied to its block by the block's start string. onPostExecute hands the result, possibly
 * null, to the listener.
 */
package com.melvivik.android.etext.datastore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Block;
import com.melvivik.android.etext.model.Flow;
import com.melvivik.android.etext.model.FlowContainer;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.Word;
import com.melvivik.android.etext.webservice.PearsonWebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An asynchronous task that retrieves and stores the text-to-speech flow data of a given page
 * on a worker thread.
 * 
 */
public class SpeechFetchTask extends AsyncTask<Void, Void, FlowContainer>
{
    private static final String TAG = SpeechFetchTask.class.getSimpleName();
    
    /**
     * Captured once in the constructor; its book id is the key for every read, delete and insert.
     */
    private ActiveBook activeBook;
    private PearsonWebService webService;
    
    /**
     * Its printed page number is both the database key and the web service request parameter.
     */
    private Page currentPage;
    
    private DataStore dataStore;
    
    /**
     * May be null, in which case the result is dropped.
     */
    private SpeechFetchListener listener;
    
    // Three-way comparison of two ints
    private static int compare(int lhs, int rhs)
    {
        // Returns -1, 0 or 1 without subtracting, so values near the int limits cannot overflow;
        // for example compare(2, 5) gives -1 and compare(5, 5) gives 0.
        return (lhs < rhs) ? -1 : (lhs == rhs ? 0 : 1);
    }
    
    /**
     * Receives null when nothing was stored and the download was skipped or failed.
     */
    public static abstract class SpeechFetchListener
    {
        public abstract void onSpeechFetchCompleted(FlowContainer result);
    }
    
    /**
     * Book, web service and data store are read from the application now, so a later change of the
     * current book does not affect a task already created.
     */
    public SpeechFetchTask(PearsonApplication pearsonApplication, Page page, SpeechFetchListener listener)
    {
        super();
        
        this.activeBook = pearsonApplication.getCurrentBook();
        this.webService = pearsonApplication.getWebService();
        
        this.currentPage = page;
        
        this.listener = listener;
        
        this.dataStore = pearsonApplication.getDataStore();
    }
    
    @Override
    protected FlowContainer doInBackground(Void... params)
    {
        // The database is checked first, so a page already stored never goes to the network.
        FlowContainer flowContainer = readFromDataStore();
        // A download happens only when no flow rows exist for this page; stored rows whose flows
        // all lack a clip source give an empty list, not null, and no download.
        if (flowContainer == null && dataStore.isOffline() == false) // Only request a download if we are online
        {
            flowContainer = webService.getTextToSpeechData(activeBook, currentPage.getPrintedPageNumber());
            if (flowContainer != null && flowContainer.getFlows() != null)
            {
                // Ascending flow order matches the order readFlows later gets from SQL, so the
                // first and later loads of a page list flows alike. The downloaded container is
                // returned unfiltered, so it may still hold flows with an empty clip source.
                Collections.sort(flowContainer.getFlows(), new Comparator<Flow>()
                {
                    @Override
                    public int compare(Flow object1, Flow object2)
                    {
                        return SpeechFetchTask.compare(object1.getFloworder(), object2.getFloworder());
                    }
                });
                
                // Saving only a container with a flow list keeps a failed or empty response from
                // wiping the stored rows.
                saveToDataStore(flowContainer);
            }
        }
        // Null when offline with nothing stored, or when the web service returned nothing.
        return flowContainer;
    }
    
    /**
     * Replaces this page's rows in the word, block and flow tables inside one transaction, so a
     * repeated download overwrites rather than duplicates.
     */
    private void saveToDataStore(final FlowContainer flowContainer)
    {
        if (flowContainer == null || flowContainer.getFlows() == null)
            return;
        
        SQLiteDatabase authorDatabase = dataStore.getAuthorDatabase();
        
        // Deletes and inserts commit together only once setTransactionSuccessful runs before
        // endTransaction.
        authorDatabase.beginTransaction();
        
        final long bookId = activeBook.getUserBook().getBook().getBookId();
        final String pageNumber = currentPage.getPrintedPageNumber();
        final String wordWhereClause = "bookid = ? AND pagenumber = ?";
        final String blockWhereClause = "bookid = ? AND pagenumber = ?";
        final String flowWhereClause = "bookid = ? AND pagenumber = ?";
        // The book id is turned into a string because selection arguments are strings.
        final String[] whereArgs = { "" + bookId, pageNumber };
        authorDatabase.delete("word", wordWhereClause, whereArgs);
        authorDatabase.delete("block", blockWhereClause, whereArgs);
        authorDatabase.delete("flow", flowWhereClause, whereArgs);
        
        for (Flow flow : flowContainer.getFlows())
        {
            if (flow.getBlocks() != null)
            {
                for (Block block : flow.getBlocks())
                {
                    for (Word word : block.getWords())
                    {
                        final ContentValues wordValues = new ContentValues();
                        wordValues.put("bookid", bookId);
                        wordValues.put("pagenumber", pageNumber);
                        wordValues.put("flowid", flow.getFlowId());
                        // The block's start string is the only link from word to block that
                        // readWords uses; two blocks of one flow with the same start would
                        // therefore share each other's words on reload.
                        wordValues.put("block", block.getStart());
                        wordValues.put("start", word.getStart());
                        wordValues.put("end", word.getEnd());
                        wordValues.put("xmax", word.getxMax());
                        wordValues.put("xmin", word.getxMin());
                        wordValues.put("ymax", word.getyMax());
                        wordValues.put("ymin", word.getyMin());
                        wordValues.put("string", word.getString());
                        authorDatabase.insert("word", null, wordValues);
                    }
                    
                    final ContentValues blockValues = new ContentValues();
                    blockValues.put("bookid", bookId);
                    blockValues.put("pagenumber", pageNumber);
                    blockValues.put("flowid", flow.getFlowId());
                    blockValues.put("blocktype", block.getBlocktype());
                    blockValues.put("start", block.getStart());
                    blockValues.put("end", block.getEnd());
                    blockValues.put("xmax", block.getxMax());
                    blockValues.put("xmin", block.getxMin());
                    blockValues.put("ymax", block.getyMax());
                    blockValues.put("ymin", block.getyMin());
                    authorDatabase.insert("block", null, blockValues);
                }
            }
            // A flow row is written even when it has no blocks, so readFlows still finds it later.
            final ContentValues flowValues = new ContentValues();
            flowValues.put("bookid", bookId);
            flowValues.put("pagenumber", pageNumber);
            // Stored as id here but as flowid in the block and word tables, which is how
            // readBlocks and readWords match it.
            flowValues.put("id", flow.getFlowId());
            flowValues.put("clipsrc", flow.getClipsrc());
            flowValues.put("floworder", flow.getFloworder());
            flowValues.put("iconwh", flow.getIconwh());
            flowValues.put("iconxy", flow.getIconxy());
            flowValues.put("useicon", flow.getUseicon());
            flowValues.put("label", flow.getLabel());
            flowValues.put("basetimeoffset", flow.getBaseTimeOffset());
            authorDatabase.insert("flow", null, flowValues);
        }
        
        authorDatabase.setTransactionSuccessful();
        authorDatabase.endTransaction();
    }
    
    /**
     * Rebuilds the flow, block and word tree for this page and keeps only flows whose clip source
     * is neither null nor empty; for example, three stored flows with one null clip source give a
     * container of two. Returns null when no flow rows exist.
     */
    private FlowContainer readFromDataStore()
    {
        final long bookId = activeBook.getUserBook().getBook().getBookId();
        final String pageNumber = currentPage.getPrintedPageNumber();
        FlowContainer flowContainer = null;
        
        SQLiteDatabase authorDatabase = dataStore.getAuthorDatabase();
        List<Flow> flows = readFlows(authorDatabase, bookId, pageNumber);
        if (flows != null && flows.size() > 0)
        {
            // Each container built here is tied to the page this task was created for.
            flowContainer = new FlowContainer(currentPage);
            final List<Flow> validFlows = new ArrayList<Flow>();
            for (Flow flow : flows)
            {
                final List<Block> blocks = readBlocks(authorDatabase, bookId, pageNumber, flow.getFlowId());
                flow.setBlocks(blocks);
                if (blocks != null)
                {
                    for (Block block : flow.getBlocks())
                    {
                        final List<Word> words = readWords(authorDatabase, bookId, pageNumber, flow.getFlowId(), block.getStart());
                        // An empty list instead of null lets later code, such as the word count
                        // logged below, call size() on every block.
                        block.setWords(words != null ? words : new ArrayList<Word>());
                    }
                }
                
                // Only flows with a clip source are kept
                if (TextUtils.isEmpty(flow.getClipsrc()) == false)
                {
                    // Debug logging only; it dumps each kept flow's clip source and block and word
                    // counts.
                    Log.d(TAG, "" + flow.getClipsrc());
                    if (blocks != null)
                    {
                        Log.d(TAG, "--blocks: " + flow.getBlocks().size());
                        for (Block block : flow.getBlocks())
                        {
                            Log.d(TAG, "----blocktype: " + block.getBlocktype());
                            Log.d(TAG, "----words: " + block.getWords().size());
                        }
                    }
                    else
                    {
                        Log.d(TAG, "--blocks: none");
                    }
                    
                    validFlows.add(flow);
                }
                
            }
            
            // Only filtered flows are stored, so the list may be empty but is never null at this
            // point.
            flowContainer.setFlows(validFlows);
        }
        
        // Returning null makes the caller fetch the data again
        if (flowContainer == null || flowContainer.getFlows() == null)
            flowContainer = null;
        
        return flowContainer;
    }
    
    /**
     * Returns null rather than an empty list when no rows match, and the SQL sort by floworder
     * fixes the flow order. Columns are looked up by name, so their position in the table does not
     * matter.
     */
    private List<Flow> readFlows(SQLiteDatabase authorDatabase, long bookId, String pageNumber)
    {
        final String whereClause = "bookid = ? AND pagenumber = ?";
        final String[] whereArgs = { "" + bookId, pageNumber };
        final String sortOrder = "floworder";
        Cursor cursor = authorDatabase.query("flow", null, whereClause, whereArgs, null, null, sortOrder);
        List<Flow> flows = null;
        if (cursor.moveToFirst())
        {
            flows = new ArrayList<Flow>();
            while (!cursor.isAfterLast())
            {
                Flow flow = new Flow();
                flow.setFlowId(cursor.getInt(cursor.getColumnIndex("id")));
                flow.setClipsrc(cursor.getString(cursor.getColumnIndex("clipsrc")));
                flow.setFloworder(cursor.getInt(cursor.getColumnIndex("floworder")));
                flow.setIconwh(cursor.getString(cursor.getColumnIndex("iconwh")));
                flow.setIconxy(cursor.getString(cursor.getColumnIndex("iconxy")));
                flow.setUseicon(cursor.getString(cursor.getColumnIndex("useicon")));
                flow.setLabel(cursor.getString(cursor.getColumnIndex("label")));
                flow.setBaseTimeOffset(cursor.getFloat(cursor.getColumnIndex("basetimeoffset")));
                
                flows.add(flow);
                
                cursor.moveToNext();
            }
        }
        // Closed after the loop, whether or not any row was found.
        cursor.close();
        
        return flows;
    }
    
    /**
     * Reads the blocks of one flow, sorted by their start column, and returns null when there are
     * none, which readFromDataStore keeps as a null block list.
     */
    private List<Block> readBlocks(SQLiteDatabase authorDatabase, long bookId, String pageNumber, int flowId)
    {
        final String whereClause = "bookid = ? AND pagenumber = ? AND flowid = ?";
        final String[] whereArgs = { "" + bookId, pageNumber, "" + flowId };
        final String sortOrder = "start";
        Cursor cursor = authorDatabase.query("block", null, whereClause, whereArgs, null, null, sortOrder);
        List<Block> blocks = null;
        if (cursor.moveToFirst())
        {
            blocks = new ArrayList<Block>();
            while (!cursor.isAfterLast())
            {
                Block block = new Block();
                block.setBlocktype(cursor.getString(cursor.getColumnIndex("blocktype")));
                block.setStart(cursor.getString(cursor.getColumnIndex("start")));
                block.setEnd(cursor.getString(cursor.getColumnIndex("end")));
                block.setxMax(cursor.getString(cursor.getColumnIndex("xmax")));
                block.setxMin(cursor.getString(cursor.getColumnIndex("xmin")));
                block.setyMax(cursor.getString(cursor.getColumnIndex("ymax")));
                block.setyMin(cursor.getString(cursor.getColumnIndex("ymin")));
                // Called only after every stored field has been set on the block.
                block.invalidate();
                
                blocks.add(block);
                
                cursor.moveToNext();
            }
        }
        cursor.close();
        
        return blocks;
    }
    
    /**
     * Matches the word table's block column against the block's start string, the same value
     * saveToDataStore wrote, and returns null when no words match.
     */
    private List<Word> readWords(SQLiteDatabase authorDatabase, long bookId, String pageNumber, int flowId, String blockStart)
    {
        final String whereClause = "bookid = ? AND pagenumber = ? AND flowid = ? AND block = ?";
        final String[] whereArgs = { "" + bookId, pageNumber, "" + flowId, blockStart };
        final String sortOrder = "start";
        Cursor cursor = authorDatabase.query("word", null, whereClause, whereArgs, null, null, sortOrder);
        List<Word> words = null;
        if (cursor.moveToFirst())
        {
            words = new ArrayList<Word>();
            while (!cursor.isAfterLast())
            {
                Word word = new Word();
                word.setStart(cursor.getString(cursor.getColumnIndex("start")));
                word.setEnd(cursor.getString(cursor.getColumnIndex("end")));
                word.setxMax(cursor.getString(cursor.getColumnIndex("xmax")));
                word.setxMin(cursor.getString(cursor.getColumnIndex("xmin")));
                word.setyMax(cursor.getString(cursor.getColumnIndex("ymax")));
                word.setyMin(cursor.getString(cursor.getColumnIndex("ymin")));
                word.setString(cursor.getString(cursor.getColumnIndex("string")));
                // As with blocks, invalidate runs only after all fields are set.
                word.invalidate();
                
                words.add(word);
                
                cursor.moveToNext();
            }
        }
        cursor.close();
        
        return words;
    }
    
    /**
     * Runs on the main thread after doInBackground, so the listener may update views directly.
     */
    @Override
    protected void onPostExecute(FlowContainer result)
    {
        if (listener != null)
            listener.onSpeechFetchCompleted(result);
    }

}
