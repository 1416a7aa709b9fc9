/*
 * Intent extra keys describing a book; BookActivity reads BOOK_TITLE from its launching intent.
 */
package com.melvivik.android.etext.controller;

public final class BookArgs {
    
    public static final String BOOK_TITLE = "BOOK_TITLE";
    public static final String AUTHORS = "AUTHORS";
    public static final String EDITION = "EDITION";
    public static final String USER_BOOK_ID = "USER_BOOK_ID";

}
