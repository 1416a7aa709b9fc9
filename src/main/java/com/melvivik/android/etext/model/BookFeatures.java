/*
 * Maps a bookfeatures element to its default glossary language, its list of available glossary
 * languages and its tablet feature block, then derives the book id once parsing ends.
 */
package com.melvivik.android.etext.model;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "bookfeatures")
public class BookFeatures extends XmlDerivedObject {
	
	/**
	 * Not annotated, so Simple XML never fills it; it stays 0 until onDeserialized runs.
	 */
	long bookId;	
	@Element(name = "defaultglossarylanguage")
	private Language.DefaultGlossaryLanguage defaultGlossaryLanguage;
	@ElementList(name = "availableglossarylanguages")
	private List<Language.GlossaryLanguage> availableGlossaryLanguages;
	@Element(name = "ipadfeatures")
	private TabletFeatures tabletFeatures;	
	
	/**
	 * Relies on the required defaultglossarylanguage element having been parsed; if that field
	 * were null, this line would throw a NullPointerException.
	 */
	@Override
	public void onDeserialized() {
		// The book id is taken from the default glossary language element
		bookId = defaultGlossaryLanguage.getBookId();
	}

	public long getBookId() {
		return bookId;
	}	
	
	/**
	 * Returns the stored DefaultGlossaryLanguage typed as its Language supertype, so callers need
	 * a cast to reach subtype members.
	 */
	public Language getDefaultGlossaryLanguage() {
		return defaultGlossaryLanguage;
	}
	
	public void setDefaultGlossaryLanguage(
			Language.DefaultGlossaryLanguage defaultGlossaryLanguage) {
		this.defaultGlossaryLanguage = defaultGlossaryLanguage;
	}	
	
	public List<Language.GlossaryLanguage> getAvailableGlossaryLanguages() {
		return availableGlossaryLanguages;
	}

	public void setAvailableGlossaryLanguages(List<Language.GlossaryLanguage> availableGlossaryLanguages) {
		this.availableGlossaryLanguages = availableGlossaryLanguages;
	}

	public TabletFeatures getTabletFeatures() {
		return tabletFeatures;
	}

	public void setTabletFeatures(TabletFeatures tabletFeatures) {
		this.tabletFeatures = tabletFeatures;
	}
}
