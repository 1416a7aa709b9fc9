/*
 * Reads a joincourse element's text as a user course id and returns it as an int.
 */
package com.melvivik.android.etext.model;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name="joincourse")
public class JoinCourseResponse extends XmlDerivedObject {
    @Text
    private String userCourseId;

    public JoinCourseResponse() {}

    /**
     * Integer.valueOf throws NumberFormatException for null or non-numeric text.
     */
    public int getUserCourseId() {
        return Integer.valueOf(userCourseId);
    }

    public void setUserCourseId(String userCourseId) {
        this.userCourseId = userCourseId;
    }
}
