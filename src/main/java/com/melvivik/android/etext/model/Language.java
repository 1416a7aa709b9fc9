/*
 * Maps a language element for a book: code, description, a default flag held as a yes/no string
 * converted by inherited helpers, and a directly bound keyboard flag. Two empty subclasses reuse
 * this mapping under separate types, and LanguageList collects language elements inline.
 */
package com.melvivik.android.etext.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "language")
public class Language extends XmlDerivedObject {
    @Attribute(name = "bookid")
    private long bookId;

    @Attribute(name = "lang")
    private String language;

    @Attribute(name = "langdescription")
    private String description;

    /**
     * Held as a string and converted by the inherited yes/no helpers, while showKeyboard is a
     * primitive boolean bound directly.
     */
    @Attribute(name = "isdefault")
    private String isDefault;

    @Attribute(name = "showkeyboard")
    private boolean showKeyboard;

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDefault() {
        return yesNoBooleanStringToBoolean(isDefault);
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = booleanToYesNoBooleanString(isDefault);
    }

    public boolean canShowKeyboard() {
        return showKeyboard;
    }

    public void setCanShowKeyboard(boolean canShowKeyboard) {
        this.showKeyboard = canShowKeyboard;
    }

    /**
     * Adds nothing to Language. It differs only in type, so it parses exactly like its parent.
     */
    public static class DefaultGlossaryLanguage extends Language {
    }

    public static class GlossaryLanguage extends Language {
    }

    @Root(name = "languages")
    public static class LanguageList extends XmlDerivedObject {
        /**
         * Unlike CourseList, this field has no initializer, so getLanguages returns null until
         * deserialization fills it.
         */
        @ElementList(inline = true)
        private List<Language> languages;

        public List<Language> getLanguages() { return languages; }
    }
}
