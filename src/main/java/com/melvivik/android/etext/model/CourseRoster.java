/*
 * Maps the optional attributes of each courseroster element to one student's id, names and e-mail.
 * CourseRosterList collects these under courserosters and can also travel in a Parcel, writing and
 * reading the fields by hand.
 */
package com.melvivik.android.etext.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import android.os.Parcel;
import android.os.Parcelable;

/** A student in an instructor's course. */
@Root(name = "courseroster")
public class CourseRoster extends XmlDerivedObject {
	/**
	 * Left at 0 when the attribute is missing; the string fields stay null.
	 */
	@Attribute(name = "userid", required = false)
	private int userId;

	@Attribute(name = "firstname", required = false)
	private String firstName;

	@Attribute(name = "lastname", required = false)
	private String lastName;

	@Attribute(name = "emailaddress", required = false)
	private String emailAddress;

	public int getUserId() {
		return userId;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	@Root(name = "courserosters")
	public static class CourseRosterList extends XmlDerivedObject implements Parcelable {
		/**
		 * Inline: each courseroster element sits directly under courserosters, with no wrapper
		 * element.
		 */
		@ElementList(inline = true)
		private List<CourseRoster> courseRosters = new ArrayList<CourseRoster>();

		public List<CourseRoster> getCourseRosters() {
			return courseRosters;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Writes the count first, then the id and three strings for each student;
			// createFromParcel reads in exactly this order, so the two must change together.
			dest.writeInt(courseRosters.size());
			for (CourseRoster r : courseRosters) {
				dest.writeInt(r.userId);
				dest.writeString(r.firstName);
				dest.writeString(r.lastName);
				dest.writeString(r.emailAddress);
			}
		}

		public static final Parcelable.Creator<CourseRosterList> CREATOR = new Parcelable.Creator<CourseRosterList>() {
			@Override
			public CourseRosterList createFromParcel(Parcel in) {
				CourseRosterList list = new CourseRosterList();
				// Counts down from the written size; for example, 2 reads two students, and 0 or a
				// negative count reads none.
				for (int i = in.readInt(); i > 0; i--) {
					CourseRoster r = new CourseRoster();
					r.userId = in.readInt();
					r.firstName = in.readString();
					r.lastName = in.readString();
					r.emailAddress = in.readString();
					list.courseRosters.add(r);
				}
				return list;
			}

			@Override
			public CourseRosterList[] newArray(int size) {
				return new CourseRosterList[size];
			}
		};
	}
}
