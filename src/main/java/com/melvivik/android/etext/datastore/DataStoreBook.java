/*
 * Holds one book's metadata as the Simple XML framework binds it from a book element, with each
 * XML attribute mapped to a field. Yes/no flags are kept as strings in their XML form and exposed
 * as booleans through conversion helpers inherited from XmlDerivedObject. The two date fields are
 * likewise stored as strings and handed out as long values. The asset paths filled at launch can
 * be wiped by clearLaunchTimeFields, and a separate in-memory flag records whether they are
 * currently filled.
 */
package com.melvivik.android.etext.datastore;

import com.melvivik.android.etext.model.XmlDerivedObject;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="book")
public class DataStoreBook extends XmlDerivedObject {

    /**
     * Numeric identifier; the string globalBookId below is a separate required attribute.
     */
    @Attribute(name="bookid")
    private long bookId;
    @Attribute(name="title")
    private String title;
    /**
     * The three art URLs are optional and stay null when absent; clearLaunchTimeFields does not
     * touch them.
     */
    @Attribute(name="thumbnailart", required=false)
    private String thumbnailArtRelativeURL;
    @Attribute(name="coverart", required=false)
    private String coverArtRelativeURL;
    @Attribute(name="navigationart", required=false)
    private String navigationArtRelativeURL;
    @Attribute(name="numberofpages")
    private int numberOfPages;
    @Attribute(name="globalbookid")
    private String globalBookId;
    @Attribute(name="bookeditionid")
    private int bookEditionId;
    @Attribute(name="bookeditionnumber", required=false)
    private String bookEditionNumber;
    // Not read from the XML; only set through setAudioTextEnabled
    private String audioTextEnabled;
    /**
     * The flags from here through hasshowlinksbutton are optional, so an absent attribute leaves
     * the field null rather than a yes/no string.
     */
    @Attribute(name="hasaudiosyncbutton", required=false)
    private String hasAudioSyncButton;
    @Attribute(name="hascoursemanagement", required=false)
    private String enableCourseManagement;
    @Attribute(name="hasglossarybutton", required=false)
    private String enableGlossary;
    @Attribute(name="hasnotesmanager", required=false)
    private String enableNotesManager;
    @Attribute(name="hassearchbutton", required=false)
    private String enableSearch;
    @Attribute(name="hasshowlinksbutton", required=false)
    private String enableShowLinks;
    @Attribute(name="editiontypeid")
    private int editionTypeId;
    /**
     * Unlike the feature flags above, defaultbook and twopagelayoutleft are required attributes.
     */
    @Attribute(name="defaultbook")
    private String defaultBook;
    /**
     * Raw layout code, read only through displaysEvenPagesOnLeft.
     */
    @Attribute(name="twopagelayoutleft")
    private String twoPageLayoutLeft;
    /**
     * The optional asset paths from here through urlpath, plus virtuallearningassetpath, are the
     * launch-time fields that clearLaunchTimeFields resets to empty strings.
     */
    @Attribute(name="imagepath", required=false)
    private String imagePath;
    @Attribute(name="flvpath", required=false)
    private String flvPath;
    @Attribute(name="mp3path", required=false)
    private String mp3Path;
    @Attribute(name="swfassetpath", required=false)
    private String swfAssetPath;
    @Attribute(name="chromelessurlpath", required=false)
    private String chromelessUrlPath;
    @Attribute(name="h264path", required=false)
    private String h264Path;
    @Attribute(name="audiotextpath", required=false)
    private String audioTextPath;
    @Attribute(name="urlpath", required=false)
    private String urlPath;
    /**
     * As an int, an absent optional statusid leaves 0, so the getter cannot tell a missing
     * attribute from an explicit zero; viewerHelpId behaves the same.
     */
    @Attribute(name="statusid", required=false)
    private int statusId;
    @Attribute(name="version")
    private String version;
    @Attribute(name="languageid")
    private int languageId;
    @Attribute(name="skinid")
    private int skinId;
    @Attribute(name="viewerhelpid", required=false)
    private int viewerHelpId;
    /**
     * Declared apart from the other paths but still cleared by clearLaunchTimeFields.
     */
    @Attribute(name="virtuallearningassetpath", required=false)
    private String virtualLearningAssetPath;
    @Attribute(name="haspearsonforarialfont")
    private String hasPearsonForArialFont;
    /**
     * Both dates are kept as strings and converted to long on every get and back on every set.
     */
    @Attribute(name="lastmodifieddate")
    private String lastModifiedDate;
    @Attribute(name="currentdate")
    private String currentDate;
    @Attribute(name="ipadhelpurl", required=false)
    private String ipadHelpURL;

    /**
     * Simple creates the object through this no-argument constructor before filling fields from
     * attributes.
     */
    public DataStoreBook() {
    }

    public long getBookId() {
        return bookId;
    }
    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getThumbnailArtRelativeURL() {
        return thumbnailArtRelativeURL;
    }
    public void setThumbnailArtRelativeURL(String thumbnailArtRelativeURL) {
        this.thumbnailArtRelativeURL = thumbnailArtRelativeURL;
    }
    public String getCoverArtRelativeURL() {
        return coverArtRelativeURL;
    }
    public void setCoverArtRelativeURL(String coverArtRelativeURL) {
        this.coverArtRelativeURL = coverArtRelativeURL;
    }
    public String getNavigationArtRelativeURL() {
        return navigationArtRelativeURL;
    }
    public void setNavigationArtRelativeURL(String navigationArtRelativeURL) {
        this.navigationArtRelativeURL = navigationArtRelativeURL;
    }
    public int getNumberOfPages() {
        return numberOfPages;
    }
    public void setNumberOfPages(int numberOfPages) {
        this.numberOfPages = numberOfPages;
    }
    public String getGlobalBookId() {
        return globalBookId;
    }
    public void setGlobalBookId(String globalBookId) {
        this.globalBookId = globalBookId;
    }
    public int getBookEditionId() {
        return bookEditionId;
    }
    public void setBookEditionId(int bookEditionId) {
        this.bookEditionId = bookEditionId;
    }
    public String getBookEditionNumber() {
        return bookEditionNumber;
    }
    public void setBookEditionNumber(String bookEditionNumber) {
        this.bookEditionNumber = bookEditionNumber;
    }
    public boolean isAudioTextEnabled() {
        // Converts on every call rather than caching, so it always reflects the latest setter.
        return yesNoBooleanStringToBoolean(audioTextEnabled);
    }
    public void setAudioTextEnabled(boolean enableAudioText) {
        this.audioTextEnabled = booleanToYesNoBooleanString(enableAudioText);
    }
    public boolean hasAudioSyncButton() {
        return yesNoBooleanStringToBoolean(hasAudioSyncButton);
    }
    public void setHasAudioSyncButton(boolean hasAudioSync) {
        this.hasAudioSyncButton = booleanToYesNoBooleanString(hasAudioSync);
    }
    public boolean isCourseManagementEnabled() {
        return yesNoBooleanStringToBoolean(enableCourseManagement);
    }
    public void setCourseManagementEnabled(boolean enableCourseManagement) {
        this.enableCourseManagement = booleanToYesNoBooleanString(enableCourseManagement);
    }
    public boolean isGlossaryEnabled() {
        return yesNoBooleanStringToBoolean(enableGlossary);
    }
    public void setGlossaryEnabled(boolean enableGlossary) {
        this.enableGlossary = booleanToYesNoBooleanString(enableGlossary);
    }
    public boolean isNotesManagerEnabled() {
        return yesNoBooleanStringToBoolean(enableNotesManager);
    }
    public void setNotesManagerEnabled(boolean enableNotesManager) {
        this.enableNotesManager = booleanToYesNoBooleanString(enableNotesManager);
    }
    public boolean isSearchEnabled() {
        return yesNoBooleanStringToBoolean(enableSearch);
    }
    public void setSearchEnabled(boolean enableSearch) {
        this.enableSearch = booleanToYesNoBooleanString(enableSearch);
    }
    public boolean isShowLinksEnabled() {
        return yesNoBooleanStringToBoolean(enableShowLinks);
    }
    public void setShowLinksEnable(boolean enableShowLinks) {
        this.enableShowLinks = booleanToYesNoBooleanString(enableShowLinks);
    }
    public int getEditionTypeId() {
        return editionTypeId;
    }
    public void setEditionTypeId(int editionTypeId) {
        this.editionTypeId = editionTypeId;
    }
    public boolean isDefaultBook() {
        return yesNoBooleanStringToBoolean(defaultBook);
    }
    public void setDefaultBook(boolean defaultBook) {
        this.defaultBook = booleanToYesNoBooleanString(defaultBook);
    }
    // "E" = even pages on the left, "O" = odd pages on the left
    public boolean displaysEvenPagesOnLeft() {
        // Null also counts as even-on-left, so only a non-null value other than exactly "E", such
        // as "O" or lowercase "e", yields false.
        return (twoPageLayoutLeft == null || twoPageLayoutLeft.equals("E"));
    }
    public void setDisplaysEvenPagesOnLeft(boolean twoPageLayoutLeft) {
        // Only the two codes are ever written, so true gives "E" and reads back true, and false
        // gives "O" and reads back false.
        if (twoPageLayoutLeft) {
            this.twoPageLayoutLeft = "E";
        } else {
            this.twoPageLayoutLeft = "O";
        }
    }
    public String getImagePath() {
        return imagePath;
    }
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
    public String getFlvPath() {
        return flvPath;
    }
    public void setFlvPath(String flvPath) {
        this.flvPath = flvPath;
    }
    public String getMp3Path() {
        return mp3Path;
    }
    public void setMp3Path(String mp3Path) {
        this.mp3Path = mp3Path;
    }
    public String getSwfAssetPath() {
        return swfAssetPath;
    }
    public void setSwfAssetPath(String swfAssetPath) {
        this.swfAssetPath = swfAssetPath;
    }
    public String getChromelessUrlPath() {
        return chromelessUrlPath;
    }
    public void setChromelessUrlPath(String chromelessUrlPath) {
        this.chromelessUrlPath = chromelessUrlPath;
    }
    public String getH264Path() {
        return h264Path;
    }
    public void setH264Path(String h264Path) {
        this.h264Path = h264Path;
    }
    public String getAudioTextPath() {
        return audioTextPath;
    }
    public void setAudioTextPath(String audioTextPath) {
        this.audioTextPath = audioTextPath;
    }
    public String getUrlPath() {
        return urlPath;
    }
    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }
    public int getStatusId() {
        return statusId;
    }
    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }
    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    public int getLanguageId() {
        return languageId;
    }
    public void setLanguageId(int languageId) {
        this.languageId = languageId;
    }
    public int getSkinId() {
        return skinId;
    }
    public void setSkinId(int skinId) {
        this.skinId = skinId;
    }
    public int getViewerHelpId() {
        return viewerHelpId;
    }
    public void setViewerHelpId(int viewerHelpId) {
        this.viewerHelpId = viewerHelpId;
    }
    public String getVirtualLearningAssetPath() {
        return virtualLearningAssetPath;
    }
    public void setVirtualLearningAssetPath(String virtualLearningAssetPath) {
        this.virtualLearningAssetPath = virtualLearningAssetPath;
    }
    public boolean hasPearsonForArialFont() {
        return yesNoBooleanStringToBoolean(hasPearsonForArialFont);
    }
    public void setHasPearsonForArialFont(boolean hasPearsonForArialFont) {
        this.hasPearsonForArialFont = booleanToYesNoBooleanString(hasPearsonForArialFont);
    }
    public long getLastModifiedDate() {
        // The inherited helper parses the stored string each time; the setter stores the reverse
        // conversion through longToDateString.
        return dateStringToLong(lastModifiedDate);
    }
    public void setLastModifiedDate(long lastModifiedDate) {
        this.lastModifiedDate = longToDateString(lastModifiedDate);
    }
    public long getCurrentDate() {
        // Same string-to-long conversion as getLastModifiedDate, applied to the currentdate
        // attribute.
        return dateStringToLong(currentDate);
    }
    public void setCurrentDate(long currentDate) {
        this.currentDate = longToDateString(currentDate);
    }
    public String getIpadHelpURL() {
        // This optional help URL is not among the fields clearLaunchTimeFields resets, so it
        // survives a clear.
        return ipadHelpURL;
    }
    public void setIpadHelpURL(String ipadHelpURL) {
        this.ipadHelpURL = ipadHelpURL;
    }

    @Override
    public String toString() {
        // Returns null for a book built by the constructor before setTitle or deserialization sets
        // the title.
        return title;
    }

    /*
     * Tells whether the 'launch time fields' (the asset paths cleared in
     * clearLaunchTimeFields) have been populated. If they haven't, those
     * fields should be considered stale.
     */
    private boolean launchTimeFieldsAvailable = false;

    /**
     * The backing field carries no Simple annotation, so it is neither read from nor written to
     * XML; a freshly deserialized book reports false until a caller sets it.
     */
    public boolean launchTimeFieldsAvailable() {
        return launchTimeFieldsAvailable;
    }

    public void setLaunchTimeFieldsAvailable(boolean launchTimeFieldsAvailable) {
        this.launchTimeFieldsAvailable = launchTimeFieldsAvailable;
    }

    /**
     * Sets all nine launch-time paths to empty strings rather than null, so their getters return
     * "" afterwards; title, ids, flags, dates and art URLs are left as they were.
     */
    public void clearLaunchTimeFields() {
        setLaunchTimeFieldsAvailable(false);
        setImagePath("");
        setFlvPath("");
        setMp3Path("");
        setSwfAssetPath("");
        setChromelessUrlPath("");
        setH264Path("");
        setAudioTextPath("");
        setUrlPath("");
        setVirtualLearningAssetPath("");
        setLaunchTimeFieldsAvailable(false);
    }
}
