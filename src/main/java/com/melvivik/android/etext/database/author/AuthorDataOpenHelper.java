/*
 * Defines the author-data database stored in authordata.db: its ordered migration list, whose
 * length is passed as the schema version, a lazily created shared instance, and the column names
 * for the page, chapter, flow, block and word tables. Page and chapter table names are top-level
 * constants, while each speech column class carries its own TABLE_NAME.
 */
package com.melvivik.android.etext.database.author;

import android.content.Context;
import android.provider.BaseColumns;

import com.melvivik.android.etext.database.MigratingOpenHelper;
import com.melvivik.android.etext.database.Migration;

public class AuthorDataOpenHelper extends MigratingOpenHelper  {
    /**
     * The page and chapter column classes have no TABLE_NAME, so code that names these tables uses
     * these two constants; ChapterTableMigration alters TABLE_CHAPTER.
     */
    public static final String TABLE_PAGE = "page";
    public static final String TABLE_CHAPTER = "chapter";
    /*
     * Revision history notes:
     *
     * Version 1:
     * Create tables "page" and "chapter"
     */
    private static Class[] migrationClasses = {
        CreateInitialTablesMigration.class,
        AddSpeechTablesMigration.class,
        ChapterTableMigration.class
    };
    /**
     * The first call's context creates the instance; later calls get that object back regardless
     * of the context passed.
     */
    private static AuthorDataOpenHelper _authorDataOpenSingletonObject = null;

    public static AuthorDataOpenHelper newInstance(Context context) {

        if (_authorDataOpenSingletonObject == null) {
            _authorDataOpenSingletonObject = new AuthorDataOpenHelper(context, "authordata.db");
        }
        return _authorDataOpenSingletonObject;
    }

    public AuthorDataOpenHelper(Context context, String name) {
        // The version equals the migration count, now three; appending a class raises it, and
        // ChapterTableMigration must stay after the migration that the revision notes say creates
        // the chapter table, or its column additions fail.
        super(context, name, null, migrationClasses.length);
    }

    @Override
    protected Class<? extends Migration>[] getMigrationClasses() {
        return migrationClasses;
    }

    /**
     * Column names for the page table; implementing BaseColumns adds _ID and _COUNT.
     */
    public static final class PageColumns implements BaseColumns {
        public static final String BOOK_ID = "bookid";
        public static final String PAGE_NUMBER = "pagenumber";
        public static final String THUMBNAIL_PATH="thumbnailpath";
        public static final String PAGE_ORDER="pageorder";
        public static final String BOOK_EDITION_ID="bookeditionid";
        public static final String CHAPTER_NAME="chaptername";
        public static final String CHAPTER_ID="chapterid";
        public static final String IS_BOOKMARK="isbookmark";
        public static final String PDF_PATH="pdfpath";
    }

    /**
     * MEDIA_SIZE and PAGE_PDF_SIZE come from ChapterTableMigration, which adds them as integer
     * columns.
     */
    public static final class ChapterColumns implements BaseColumns {
        public static final String NAME="name";
        public static final String BOOK_ID="bookid";
        public static final String BOOK_EDITION_ID="bookeditionid";
        public static final String START_PAGE_ID="startpageid";
        public static final String END_PAGE_ID="endpageid";
        public static final String START_PAGE_ORDER="startpageorder";
        public static final String END_PAGE_ORDER="endpageorder";
        public static final String _NUMBER_OF_PAGES="_numberofpages";
        public static final String MEDIA_SIZE = "mediasize";
        public static final String PAGE_PDF_SIZE = "pagepdfsize";
    }

    public static final class SpeechFlowColumns implements BaseColumns {
        public static final String TABLE_NAME = "flow";
        public static final String BOOK_ID = "bookid";
        public static final String PAGE_NUMBER = "pagenumber";
        public static final String CLIP_SOURCE = "clipsrc";
        /**
         * The flow table names this column id, while the block and word FLOW_ID constants name
         * theirs flowid, so a query linking them must use both names.
         */
        public static final String FLOW_ID = "id";
        public static final String FLOW_ORDER = "floworder";
        public static final String ICON_WIDTH_HEIGHT = "iconwh";
        public static final String ICON_X_Y = "iconxy";
        public static final String USE_ICON = "useicon";
        public static final String LABEL = "label";
        public static final String BASE_TIME_OFFSET = "basetimeoffset";
    }

    public static final class SpeechBlockColumns implements BaseColumns {
        public static final String TABLE_NAME = "block";
        public static final String BOOK_ID = "bookid";
        public static final String PAGE_NUMBER = "pagenumber";
        public static final String FLOW_ID = "flowid";
        public static final String BLOCK_TYPE = "blocktype";
        public static final String START = "start";
        public static final String END = "end";
        public static final String X_MAX = "xmax";
        public static final String X_MIN = "xmin";
        public static final String Y_MAX = "ymax";
        public static final String Y_MIN = "ymin";
    }

    public static final class SpeechWordColumns implements BaseColumns {
        public static final String TABLE_NAME = "word";
        public static final String BOOK_ID = "bookid";
        public static final String PAGE_NUMBER = "pagenumber";
        public static final String FLOW_ID = "flowid";
        /**
         * The constant is BLOCK_START but the column name is block, the same string as the block
         * table's name.
         */
        public static final String BLOCK_START = "block";
        public static final String START = "start";
        public static final String END = "end";
        public static final String X_MAX = "xmax";
        public static final String X_MIN = "xmin";
        public static final String Y_MAX = "ymax";
        public static final String Y_MIN = "ymin";
        public static final String STRING = "string";
    }
}
