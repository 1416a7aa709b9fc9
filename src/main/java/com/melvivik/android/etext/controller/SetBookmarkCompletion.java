/*
 * Reports the outcome of setting a bookmark: the page on success, or an error message on failure.
 */
package com.melvivik.android.etext.controller;

import com.melvivik.android.etext.model.Page;

public interface SetBookmarkCompletion {
	public void setBookmarkSuccess(Page p);
	public void setBookmarkFailure(String errorMessage);
}
