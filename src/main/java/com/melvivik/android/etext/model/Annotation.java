/*
 * Holds one annotation record mapped by Simple XML. Every annotated field is a required attribute,
 * so parsing fails when any of the twelve is missing, while courseId is left out of the mapping.
 * The class only stores values through plain getters and setters and does no parsing or checking
 * of its own.
 */
package com.melvivik.android.etext.model;

import org.simpleframework.xml.Attribute;

/**
 * Contains stored and referenced member fields for
 * readbook annotations
 *
 */
public class Annotation extends XmlDerivedObject
{
  @Attribute(name="courseuserid")
  private long courseUserId;

  @Attribute(name="bookid")
  private long bookId;

  @Attribute(name="userbookid")
  private long userBookId;

  @Attribute(name="bookeditionid")
  private int bookEditionId;

  @Attribute( name = "roletypeid" )
  private int roleTypeId;

  @Attribute( name = "pageid" )
  private long pageId;
  
  /**
   * Kept as the raw attribute string, separate from the numeric pageId and pageOrder, so it is
   * never parsed into a number here.
   */
  @Attribute( name = "bookpagenumber" )
  private String pageNumber;
  
  @Attribute( name = "pageorder" )
  private int pageOrder;
  
  
  /**
   * Stored as the raw attribute string; unlike the flag fields in Basket, no boolean accessor is
   * offered here, so callers work with the text itself.
   */
  @Attribute( name = "shareacrosscourses" )
  private String shareAcrossCourses;

  @Attribute( name = "xcoord" )
  private int x;
  
  @Attribute( name = "ycoord" )
  private int y;
  
  @Attribute( name = "lastmodifieddate" )
  private long lastModifiedDate;
  
  /**
   * Carries no annotation, so deserialization leaves it at 0; it holds a value only after
   * setCourseId is called.
   */
  private int courseId;

  public static final String NO = "N";
  public static final String YES = "Y";
  
  
  public int getX()
  {
    return x;
  }

  public void setX( int x )
  {
    this.x = x;
  }

  public int getY()
  {
    return y;
  }

  public void setY( int y )
  {
    this.y = y;
  }
  
  public int getPageOrder()
  {
    return pageOrder;
  }

  public void setPageOrder( int pageOrder )
  {
    this.pageOrder = pageOrder;
  }

  public long getLastModifiedDate()
  {
    return lastModifiedDate;
  }
  
  public void setLastModifiedDate( long lastModifiedDate )
  {
    this.lastModifiedDate = lastModifiedDate;
  }
  
  public long getPageId()
  {
    return pageId;
  }
  
  public void setPageId( long pageId )
  {
    this.pageId = pageId;
  }
  
  public long getBookId()
  {
    return bookId;
  }

  public void setBookId( long bookId )
  {
    this.bookId = bookId;
  }

  public long getUserBookId()
  {
    return userBookId;
  }
  
  public void setUserBookId( long userBookId )
  {
    this.userBookId = userBookId;
  }
  
  public long getCourseUserId()
  {
    return courseUserId;
  }
  /**
   * The parameter name differs from the field, but the value goes into courseUserId, the
   * courseuserid attribute.
   */
  public void setCourseUserId( long userCourseId )
  {
    this.courseUserId = userCourseId;
  }

  public int getBookEditionId()
  {
    return bookEditionId;
  }

  public void setBookEditionId( int bookEditionId )
  {
    this.bookEditionId = bookEditionId;
  }

  public int getRoleTypeId()
  {
    return roleTypeId;
  }

  public void setRoleTypeId( int roleTypeId )
  {
    this.roleTypeId = roleTypeId;
  }

  public String getPageNumber() 
  {
    return pageNumber;
  }

  public void setPageNumber( String pageNumber )
  {
    this.pageNumber = pageNumber;
  }

  public String getShareAcrossCourses()
  {
    return shareAcrossCourses;
  }

  public void setShareAcrossCourses( String shareAcrossCourses )
  {
    this.shareAcrossCourses = shareAcrossCourses;
  }

  public int getCourseId()
  {
    return courseId;
  }

  public void setCourseId( int courseId )
  {
    this.courseId = courseId;
  }

}
