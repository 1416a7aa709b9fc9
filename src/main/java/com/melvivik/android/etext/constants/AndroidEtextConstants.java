/*
 * Cover-art loading states, given both as string keys and as an enum with matching names.
 */
package com.melvivik.android.etext.constants;

public class AndroidEtextConstants {
    public static final String COVER_ART_LOADING = "COVER_ART_LOADING";
    public static final String COVER_ART_LOADED = "COVER_ART_LOADED";
    public static enum CoverArtStatus{COVER_ART_LOADED,COVER_ART_LOADING};
}
