/*
 * Represents one node of a basket's entry tree, read from a be element whose inline be children
 * form the next level. Besides the optional XML attributes and an optional lv link, it carries
 * fields the parser never fills (parent ids, child index and glossary term), which callers set
 * after loading. isLinkValidType combines the link type with the tablet flag to decide whether an
 * entry's link passes.
 */
package com.melvivik.android.etext.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * Entry of a basket; entries nest as children
 * 
 */
@Root( name = "be" )
public class BasketEntry extends XmlDerivedObject
{
  public static final String BASKET_LINK_TYPE = "BasketEntry:Link:Type";
  public static final String BASKET_LINK_VALUE = "BasketEntry:Link:Value";
  public static final String BASKET_IS_BROWSER_VIEW = "isBrowserView";

  /**
   * The numeric id comes from attribute bi, while attribute i holds the separate string guid.
   */
  @Attribute( name = "bi", required = false )
  private int id;

  @Attribute( name = "i", required = false )
  private String guid;

  @Attribute( name = "le", required = false )
  private int level;

  @Attribute( name = "n", required = false )
  private String name;

  @Attribute( name = "r", required = false )
  private int roleTypeId;

  @Attribute( name = "t", required = false )
  private int type;

  @Attribute( name = "ipad", required = false )
  private String enabledForTablet;

  @Element( name = "lv", required = false )
  private Link link;

  /**
   * Inline and optional: with no nested be elements this stays null, which hasChildren treats the
   * same as an empty list.
   */
  @ElementList( inline = true, required = false )
  private List< BasketEntry > children;

  /**
   * Not annotated, so parsing leaves it at 0; it is set through setParentBasketEntryId.
   */
  private int parentBasketEntryId;

  /**
   * Also unmapped; it stays 0 until setParentBasketId is called.
   */
  private long parentBasketId;

  public int getId()
  {
    return id;
  }

  public void setId( int id )
  {
    this.id = id;
  }
  
  public void setParentBasketId( long parentId ) {
    parentBasketId = parentId;
  }

  public long getParentBasketId() {
    return parentBasketId;
  }
  
  public void setParentBasketEntryId( int parentId ) {
    parentBasketEntryId = parentId;
  }

  public int getParentBasketEntryId() {
    return parentBasketEntryId;
  }
  
  public String getGuid()
  {
    return guid;
  }

  public void setGuid( String guid )
  {
    this.guid = guid;
  }
  
  /**
   * setIpad and getIpad work on the raw ipad text; the boolean pair below converts it through the
   * inherited helpers.
   */
  public void setIpad( String ipad ) {
    this.enabledForTablet = ipad;
  }
  
  public String getIpad() {
    return enabledForTablet;
  }
  
  public boolean isEnabledForTablet()
  {
    return yesNoBooleanStringToBoolean( this.enabledForTablet );
  }
  
  public void setEnabledForTablet( boolean enabledForTablet )
  {
    this.enabledForTablet = booleanToYesNoBooleanString( enabledForTablet );
  }

  public int getLevel()
  {
    return level;
  }

  public void setLevel( int level )
  {
    this.level = level;
  }

  public String getName()
  {
    return name;
  }

  public void setName( String name )
  {
    this.name = name;
  }

  public int getRoleTypeId()
  {
    return roleTypeId;
  }

  public void setRoleTypeId( int roleTypeId )
  {
    this.roleTypeId = roleTypeId;
  }

  public int getType()
  {
    return type;
  }

  public void setType( int type )
  {
    this.type = type;
  }

  public Link getLink()
  {
    return link;
  }

  public void setLink( Link link )
  {
    this.link = link;
  }

  /**
   * Unmapped field, null until setGlossaryTerm is called.
   */
  private GlossaryTerm glossaryTerm;

  public void setGlossaryTerm( GlossaryTerm term )
  {
    this.glossaryTerm = term;
  }

  public GlossaryTerm getGlossaryTerm()
  {
    return this.glossaryTerm;
  }

  public List< BasketEntry > getChildren()
  {
    return children;
  }

  public void setChildren( List< BasketEntry > children )
  {
    this.children = children;
  }

  /**
   * Unmapped position value, 0 until setChildIndex is called.
   */
  private int childIndex;

  public void setChildIndex( int index )
  {
    this.childIndex = index;
  }

  public int getChildIndex()
  {
    return this.childIndex;
  }

  public boolean hasChildren()
  {
    return children != null && !children.isEmpty();
  }

  /**
   * True only when a link exists, its type is neither FLV (2) nor SWF (6), and the tablet flag
   * converts to true. Example: a URL link (7) on an entry flagged for tablets passes; the same
   * entry with an SWF link fails, as does any entry without an lv element.
   */
  public boolean isLinkValidType()
  {
    return link != null && link.getType() != Link.Link_Type_FLV && link.getType() != Link.Link_Type_SWF && isEnabledForTablet();
  }

  @Root( name = "lv" )
  public static class Link extends XmlDerivedObject
  {
    // BASKET LINK TYPES
    public static final int Link_Type_Image = 1;
    public static final int Link_Type_FLV = 2;
    public static final int Link_Type_Glossary = 3;
    public static final int Link_Type_MP3 = 4;
    public static final int Link_Type_Page = 5;
    public static final int Link_Type_SWF = 6;
    public static final int Link_Type_URL = 7;
    public static final int Link_Type_Email = 8;
    public static final int Link_Type_VirtualAsset = 9;
    public static final int Link_Type_Speech = 10;
    public static final int Link_Type_Link = 11;
    public static final int Link_Type_FacelessAudio = 12;
    public static final int Link_Type_H264Video = 13;
    public static final int Link_Type_LaunchApp = 14;
    public static final int Link_Type_ChromelessURL = 15;
    public static final int Link_Type_Unsupported = 16;

    /**
     * Optional attribute kept as raw text; no boolean conversion is offered for it.
     */
    @Attribute( name = "ibv", required = false )
    private String isBrowserView;

    /**
     * Bound to the text content of the lv element rather than to an attribute.
     */
    @Text
    private String value;

    /**
     * Optional; when absent it stays 0, which matches none of the constants above.
     */
    @Attribute( name = "t", required = false )
    private int type;

    public String getIsBrowserView()
    {
      return this.isBrowserView;
    }

    public void setIsBrowserView( String isBrowserView )
    {
      this.isBrowserView = isBrowserView;
    }

    public String getValue()
    {
      return value;
    }

    public void setValue( String value )
    {
      this.value = value;
    }

    public int getType()
    {
      return type;
    }

    public void setType( int type )
    {
      this.type = type;
    }
  }
}
