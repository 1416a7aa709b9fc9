/*
 * Maps a glossary XML element onto one flat object using Simple XML annotations. Each of three
 * optional child elements (glossentry, glossterm and glossdef) is read into its own nested class,
 * and the outer getters and setters reach through to that child's attributes or text. Getters
 * return null for strings, or 0 for ints, when the child element was absent. Setters write into
 * the existing child object and never create one, so the child must have been parsed before a
 * setter is called.
 */
package com.melvivik.android.etext.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "glossary")
public class GlossaryTerm extends XmlDerivedObject {
    /**
     * With required set to false, a glossary element that lacks this child still parses and leaves
     * the field null; every getter checks for that case.
     */
    @Element(name = "glossentry", required = false)
    private GlossEntry glossEntry;

    @Element(name = "glossterm", required = false)
    private GlossTerm glossTerm;

    @Element(name = "glossdef", required = false)
    private GlossDef glossDef;

    public String getGlossaryEntryId() {
        return glossEntry == null ? null : glossEntry.glossaryEntryId;
    }

    /**
     * Writes straight into glossEntry, so it only works after a glossentry child was read.
     */
    public void setGlossaryEntryId(String glossaryEntryId) {
        glossEntry.glossaryEntryId = glossaryEntryId;
    }

    public String getMasterTerm() {
        return glossEntry == null ? null : glossEntry.masterTerm;
    }

    public void setMasterTerm(String masterTerm) {
        glossEntry.masterTerm = masterTerm;
    }

    public String getGlossaryTerm() {
        return glossEntry == null ? null : glossEntry.glossaryTerm;
    }

    public void setGlossaryTerm(String glossaryTerm) {
        glossEntry.glossaryTerm = glossaryTerm;
    }

    public String getLanguage() {
        return glossTerm == null ? null : glossTerm.language;
    }

    public void setLanguage(String language) {
        glossTerm.language = language;
    }

    public String getCompleteAudio() {
        return glossTerm == null ? null : glossTerm.completeAudio;
    }

    public void setCompleteAudio(String completeAudio) {
        glossTerm.completeAudio = completeAudio;
    }

    public String getMedia() {
        return glossTerm == null ? null : glossTerm.media;
    }

    public void setMedia(String media) {
        glossTerm.media = media;
    }

    /**
     * A result of 0 comes either from a missing glossterm element or from a missing mediaheight
     * attribute; callers cannot tell the two apart.
     */
    public int getMediaHeight() {
        return glossTerm == null ? 0 : glossTerm.mediaHeight;
    }

    public void setMediaHeight(int mediaHeight) {
        glossTerm.mediaHeight = mediaHeight;
    }

    public int getMediaWidth() {
        return glossTerm == null ? 0 : glossTerm.mediaWidth;
    }

    public void setMediaWidth(int mediaWidth) {
        glossTerm.mediaWidth = mediaWidth;
    }

    public int getLinkTypeId() {
        return glossTerm == null ? 0 : glossTerm.linkTypeId;
    }

    public void setLinkTypeId(int linkTypeId) {
        glossTerm.linkTypeId = linkTypeId;
    }

    public int getVersion() {
        return glossTerm == null ? 0 : glossTerm.version;
    }

    public void setVersion(int version) {
        glossTerm.version = version;
    }

    public String getDefinition() {
        return glossDef == null ? null : glossDef.definition;
    }

    public void setDefinition(String definition) {
        glossDef.definition = definition;
    }

    /**
     * Holds the definition as the element's body text rather than as an attribute.
     */
    @Root(name="glossdef")
    public static class GlossDef extends XmlDerivedObject {
        /**
         * Maps the element's text content into definition.
         */
        @Text
        public String definition;
    }

    /**
     * Supplies the identifier and term attributes read by the three glossEntry-based getters.
     */
    @Root(name = "glossentry")
    public static class GlossEntry extends XmlDerivedObject {
        @Attribute(name = "glossaryentryid", required = false)
        public String glossaryEntryId;

        @Attribute(name = "masterterm", required = false)
        public String masterTerm;

        @Attribute(name = "glossaryterm", required = false)
        public String glossaryTerm;
    }

    @Root(name = "glossterm")
    public static class GlossTerm extends XmlDerivedObject {
        @Attribute(name = "lang", required = false)
        public String language;

        @Attribute(name = "completeaudio", required = false)
        public String completeAudio;

        @Attribute(name = "media", required = false)
        public String media;

        /**
         * When this attribute is missing, the int keeps its Java default of 0, which
         * getMediaHeight then passes on unchanged.
         */
        @Attribute(name = "mediaheight", required = false)
        public int mediaHeight;

        @Attribute(name = "mediawidth", required = false)
        public int mediaWidth;

        @Attribute(name = "linktypeid", required = false)
        public int linkTypeId;

        @Attribute(name = "version", required = false)
        public int version;
    }
}
