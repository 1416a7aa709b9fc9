package com.solvalio.android.pdfViewer.fonts;

import android.content.res.AssetManager;

/*
 * Stand-in for com.solvalio.android.pdfViewer.fonts.StandardFontTF of the
 * Solvalio PDF SDK, which no registry serves. Caller: BookFragment.2, which
 * hands the SDK the assets that it loads its standard fonts from.
 */
public class StandardFontTF {

	public static AssetManager mAssetMgr;
}
