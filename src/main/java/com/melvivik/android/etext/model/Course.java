/*
 * Maps a course XML element onto fields through Simple XML annotations, and groups such courses in
 * a nested list type that can look them up by id. Several yes/no flags are held as attribute
 * strings and converted to and from booleans by helpers inherited from XmlDerivedObject. The
 * display getters work the same way for course name, section name and display course id: if
 * courseId is -1 they return a localized self-study label, and otherwise they resolve HTML
 * entities and then percent-decode. CourseList holds the parsed courses and keeps a HashMap from
 * course id to course, built after deserialization or on the first lookup.
 */
package com.melvivik.android.etext.model;

import android.content.Context;
import android.net.Uri;
import android.text.Html;

import com.melvivik.android.etext.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Attributes marked required=false may be absent, and then their fields keep Java defaults: 0 for
 * the ints, null for the strings and false for isDefault.
 */
@Root(name="course")
public class Course extends XmlDerivedObject {
    @Attribute(name="copiedfromcourseid", required=false)
    private int copiedFromCourseId;

    @Attribute(name="courseid")
    private int courseId;

    @Attribute(name="fromcourseiddisplaycourse", required=false)
    private String courseIdDisplayString;

    @Attribute(name="coursename")
    private String courseName;

    @Attribute(name="courseuserid", required=false)
    private int courseUserId;

    @Attribute(name="displaycourseid", required=false)
    private String displayCourseId;

    @Attribute(name="institution", required=false)
    private String institutionName;

    @Attribute(name="firstname", required=false)
    private String instructorFirstName;

    @Attribute(name="lastname", required=false)
    private String instructorLastName;

    /**
     * Held as text and read through yesNoBooleanStringToBoolean in isAvailable(). setAvailable
     * writes it back through booleanToYesNoBooleanString, as the other string-backed flags below
     * do.
     */
    @Attribute(name="isavailable", required=false)
    private String isAvailable;

    /**
     * Unlike the other flags, this one is a primitive boolean that Simple XML binds directly, so
     * no yes/no conversion is applied.
     */
    @Attribute(name="isdefault", required=false)
    private boolean isDefault;

    @Attribute(name="islmscourse", required=false)
    private String isLmsCourse;

    @Attribute(name="ispublic", required=false)
    private String isPublic;

    @Attribute(name="lmscourseid", required=false)
    private String lmsCourseId;

    @Attribute(name="password", required=false)
    private String password;

    @Attribute(name="passwordneeded", required=false)
    private String passwordNeeded;

    @Attribute(name="platform", required=false)
    private int platform;

    @Attribute(name="publicpasswordneeded", required=false)
    private String publicPasswordNeeded;

    @Attribute(name="publicpassword", required=false)
    private String publicpassword;

    @Attribute(name="scenario", required=false)
    private int scenario;

    @Attribute(name="sectionname", required=false)
    private String sectionName;

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public String getCourseName() {
        return courseName;
    }

    /**
     * With decoded set, trims the name and then percent-decodes it, so " Bio%20101 " becomes "Bio
     * 101". A null name is returned as null whatever the flag.
     */
    public String getCourseName(boolean decoded) {
        if ( decoded && (courseName != null) ) {
            return Uri.decode(courseName.trim());
        } else {
            return courseName;
        }
    }

    /**
     * Same rule as getCourseName(boolean): trim then Uri.decode when decoded is true and the name
     * is non-null, otherwise the raw value.
     */
    public String getSectionName(boolean decoded) {
        if ( decoded && (sectionName != null) ) {
            return Uri.decode(sectionName.trim());
        } else {
            return sectionName;
        }
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public String getInstructorFirstName() {
        return instructorFirstName;
    }

    public void setInstructorFirstName(String instructorFirstName) {
        this.instructorFirstName = instructorFirstName;
    }

    public String getInstructorLastName() {
        return instructorLastName;
    }

    public void setInstructorLastName(String instructorLastName) {
        this.instructorLastName = instructorLastName;
    }

    public String getLmsCourseId() {
        return lmsCourseId;
    }

    public void setLmsCourseId(String lmsCourseId) {
        this.lmsCourseId = lmsCourseId;
    }

    public String getInstitutionName() {
        return institutionName;
    }

    public void setInstitutionName(String institutionName) {
        this.institutionName = institutionName;
    }

    public boolean isAvailable() {
        return yesNoBooleanStringToBoolean(isAvailable);
    }

    public void setAvailable(boolean isAvailable) {
        this.isAvailable = booleanToYesNoBooleanString(isAvailable);
    }

    public boolean isPasswordNeeded() {
        return yesNoBooleanStringToBoolean(passwordNeeded);
    }

    public void setPasswordNeeded(boolean passwordNeeded) {
        this.passwordNeeded = booleanToYesNoBooleanString(passwordNeeded);
    }

    public boolean isPublic() {
        return yesNoBooleanStringToBoolean(isPublic);
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = booleanToYesNoBooleanString(isPublic);
    }

    public boolean publicPasswordNeeded() {
        return yesNoBooleanStringToBoolean(publicPasswordNeeded);
    }

    public void setPublicPasswordNeeded(boolean publicPasswordNeeded) {
        this.publicPasswordNeeded = booleanToYesNoBooleanString(publicPasswordNeeded);
    }

    public String getDisplayCourseId() {
        return displayCourseId;
    }

    public void setDisplayCourseId(String displayCourseId) {
        this.displayCourseId = displayCourseId;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public int getCourseUserId() {
        return courseUserId;
    }

    public void setCourseUserId(int courseUserId) {
        this.courseUserId = courseUserId;
    }

    public boolean isLmsCourse() {
        return yesNoBooleanStringToBoolean(isLmsCourse);
    }

    public void setLmsCourse(boolean isLmsCourse) {
        this.isLmsCourse = booleanToYesNoBooleanString(isLmsCourse);
    }

    public void setPlatform( int platform ) {
        this.platform = platform;
    }

    public int getPlatform() {
        return platform;
    }

    public String getPublicpassword() {
        return publicpassword;
    }

    public void setPublicpassword(String publicpassword) {
        this.publicpassword = publicpassword;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCourseIdDisplayString() {
        return courseIdDisplayString;
    }

    public void setCourseIdDisplayString(String courseIdDisplayString) {
        this.courseIdDisplayString = courseIdDisplayString;
    }

    public int getCopiedFromCourseId() {
        return copiedFromCourseId;
    }

    public void setCopiedFromCourseId(int copiedFromCourseId) {
        this.copiedFromCourseId = copiedFromCourseId;
    }

    public int getScenario() {
        return scenario;
    }

    public void setScenario(int scenario) {
        this.scenario = scenario;
    }

    /**
     * A courseId of -1 marks a self-study course, and all three ...ForDisplay getters check for it
     * first.
     */
    public boolean isSelfStudy() {
        return (courseId == -1);
    }

    /**
     * The self-study check comes before any decoding, so a self-study course always shows the
     * label even if it has a name. Otherwise Html.fromHtml resolves entities first and Uri.decode
     * runs second: "Bio&amp;Lab%20I" gives "Bio&Lab%20I", then "Bio&Lab I".
     */
    public String getCourseNameForDisplay( Context context ) {
        String displayString = getCourseName();
        if ( displayString != null ) {
            if ( isSelfStudy() ) {
                displayString = context.getString(R.string.self_study);
            } else {
                displayString = Uri.decode(Html.fromHtml(displayString).toString());
            }
        } else {
            // A null name still yields the label for self-study courses. For any other course a
            // null name is returned as null.
            if ( isSelfStudy() ) {
                displayString = context.getString(R.string.self_study);
            }
        }

        return displayString;
    }

    /**
     * Mirrors getCourseNameForDisplay for the section name: self-study label first, otherwise
     * entity resolution then percent-decoding, and null passes through.
     */
    public String getSectionNameForDisplay( Context context ) {
        String displayString = getSectionName();
        if ( displayString != null ) {
            if ( isSelfStudy() ) {
                displayString = context.getString(R.string.self_study);
            } else {
                displayString = Uri.decode(Html.fromHtml(displayString).toString());
            }
        } else {
            if ( isSelfStudy() ) {
                displayString = context.getString(R.string.self_study);
            }
        }

        return displayString;
    }

    /**
     * Same three-way rule applied to displayCourseId, so callers get the self-study label instead
     * of an id when courseId is -1.
     */
    public String getDisplayCourseIdForDisplay( Context context ) {
        String displayString =  getDisplayCourseId();
        if ( displayString != null ) {
            if ( isSelfStudy() ) {
                displayString = context.getString(R.string.self_study);
            } else {
                displayString = Uri.decode(Html.fromHtml(displayString).toString());
            }
        } else {
            if ( isSelfStudy() ) {
                displayString = context.getString(R.string.self_study);
            }
        }

        return displayString;
    }

    /**
     * Root wrapper whose course children are collected into one list, with an id index built on
     * top of it.
     */
    @Root
    public static class CourseList extends XmlDerivedObject {
        /**
         * inline=true means course elements sit directly under the root, with no wrapping element.
         * The initializer keeps the list non-null before deserialization.
         */
        @ElementList(inline=true)
        private List<Course> courses = new ArrayList<Course>();

        /**
         * Used to speed up course retrieval calls.
         */
        private Map<Integer, Course> courseMap;

        /**
         * Rebuilds the id index from the freshly filled list, so lookups match the parsed data.
         */
        @Override
        public void onDeserialized() {
            regenerateCourseMap();
        }

        /**
         * The map is presized to the list length. If two courses share an id, the later one in
         * list order replaces the earlier, so lookup returns the last.
         */
        private void regenerateCourseMap() {
            courseMap = new HashMap<Integer, Course>(courses.size());
            for ( Course c : courses ) {
                courseMap.put(c.getCourseId(), c);
            }
        }

        /**
         * Builds the index lazily when it is missing and there are courses. Once built, it is not
         * refreshed, so lookups reflect the list as it was when the map was last generated, even
         * if the list was changed through getCourses.
         */
        public Course getCourseForId(int id) {
            if ( (courseMap == null) && hasCourses() ) {
                regenerateCourseMap();
            }

            // Null both when no index exists (empty or null list) and when the id is not in it.
            return (courseMap != null) ? courseMap.get(id) : null;
        }

        /**
         * Returns the live backing list, so changes to it show up here but not in courseMap until
         * it is regenerated.
         */
        public List<Course> getCourses() {
            return courses;
        }

        public boolean hasCourses() {
            // True only for a non-null, non-empty list. getCourseForId uses it to avoid building
            // an index over nothing.
            return ((courses != null) && !courses.isEmpty());
        }
    }
}
