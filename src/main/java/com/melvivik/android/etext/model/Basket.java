/*
 * Models a basket read from a b element: optional attributes for id, name, order, type and several
 * single-letter flags, plus a list of root BasketEntry elements that nest further. Flag attributes
 * are stored as strings for XML and exposed both raw and as booleans through the inherited
 * conversion helpers, so the string and boolean setters write the same field. The nested
 * BasketCollection maps a bc element holding many baskets and finds them by their integer type
 * code.
 */
package com.melvivik.android.etext.model;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A basket of entries, stored in a nested hierarchy.
 * 
 */
@Root( name = "b" )
public class Basket extends XmlDerivedObject implements Serializable
{
  /**
   * Explicit id for Java serialization, so the stream check does not depend on a compiler-computed
   * value.
   */
  private static final long serialVersionUID = 1L;

  /*
   * Basket Type constants
   */
  public static final int BASKET_TYPE_TOC = 1;
  public static final int BASKET_TYPE_GLOSSARY = 2;
  public static final int BASKET_TYPE_INDEX = 3;
  public static final int BASKET_TYPE_CUSTOM = 4;
  public static final int BASKET_TYPE_STANDARD = 5;
  public static final int BASKET_TYPE_ASSESSMENT = 6;

  /**
   * Basket id
   */
  @Attribute( name = "i", required = false )
  private long id;

  /**
   * Language code
   */
  @Attribute( name = "l", required = false )
  private String language;

  /**
   * Basket name
   */
  @Attribute( name = "n", required = false )
  private String name;

  /**
   * Sorting order
   */
  @Attribute( name = "o", required = false )
  private int order;

  /**
   * Role id
   */
  @Attribute( name = "r", required = false )
  private int roleTypeId;

  /**
   * Basket type
   */
  @Attribute( name = "t", required = false )
  private int type;

  /**
   * Unlike the neighbouring flags this is read as an int; like every attribute here it is
   * optional, so an absent value leaves 0.
   */
  @Attribute( name = "s", required = false )
  private int blahs;

  /**
   * Y/N flag
   */
  @Attribute( name = "w", required = false )
  private String blahw;

  /**
   * Y/N flag
   */
  @Attribute( name = "a", required = false )
  private String blaha;

  /**
   * Flag for custom baskets
   */
  @Attribute( name = "c", required = false )
  private String isCustom;

  /**
   * Flag for baskets enable for tablets
   */
  @Attribute( name = "ipad", required = false )
  private String enabledForTablet;
  
  /**
   * LMDT
   */
  @Attribute( name = "lmdt", required = false )
  private long lmdt;

  /**
   * Root entries for this basket
   */
  @ElementList( inline = true, name = "baskets", required = false )
  private List< BasketEntry > entries;

  /**
   * setCustom and getCustom work on the raw attribute string, while isCustom and setIsCustom
   * convert through the inherited helpers; both pairs share the isCustom field.
   */
  public void setCustom( String isCustom ) {
    this.isCustom = isCustom;
  }

  public String getCustom() {
    return isCustom;
  }

  public boolean isCustom() {
    return yesNoBooleanStringToBoolean( isCustom );
  }

  public void setIsCustom( boolean custom ) {
    isCustom = booleanToYesNoBooleanString( custom );
  }

  public long getId() {
    return id;
  }

  public void setId( long id ) {
    this.id = id;
  }

  /**
   * Same pattern as the custom flag: setIpad and getIpad keep the ipad attribute text, while the
   * boolean pair converts it.
   */
  public void setIpad( String ipad ) {
    enabledForTablet = ipad;
  }

  public String getIpad() {
    return enabledForTablet;
  }

  public boolean isEnabledForTablet() {
    return yesNoBooleanStringToBoolean( enabledForTablet );
  }

  public void setEnabledForTablet( boolean enabledForTablet ) {
    this.enabledForTablet = booleanToYesNoBooleanString( enabledForTablet );
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage( String language ) {
    this.language = language;
  }

  public String getName() {
    return name;
  }

  public void setName( String name ) {
    this.name = name;
  }

  public int getOrder() {
    return order;
  }

  public void setOrder( int order ) {
    this.order = order;
  }

  public int getRoleTypeId() {
    return roleTypeId;
  }

  public void setRoleTypeId( int roleTypeId ) {
    this.roleTypeId = roleTypeId;
  }

  public int getType() {
    return type;
  }

  public void setType( int type ) {
    this.type = type;
  }

  public int getBlahs() {
    return blahs;
  }

  public void setBlahs( int blahs ) {
    this.blahs = blahs;
  }

  /**
   * @return the blahw
   */
  public String getBlahw() {
    return blahw;
  }

  public boolean isBlahw() {
    return yesNoBooleanStringToBoolean( blahw );
  }

  /**
   * @param blahw
   *          the blahw to set
   */
  public void setBlahw( boolean blahw ) {
    this.blahw = booleanToYesNoBooleanString( blahw );
  }

  /**
   * @return the blaha
   */
  public String getBlaha() {
    return blaha;
  }

  public boolean isBlaha() {
    return yesNoBooleanStringToBoolean( blaha );
  }

  /**
   * @param blaha
   *          the blaha to set
   */
  public void setBlaha( boolean blaha ) {
    this.blaha = booleanToYesNoBooleanString( blaha );
  }

  /**
   * @return the entries
   */
  public List< BasketEntry > getEntries() {
    return entries;
  }

  /**
   * @param entries
   *          the entries to set
   */
  public void setEntries( List< BasketEntry > entries ) {
    this.entries = entries;
  }
  
  public long getLmdt()
  {
    return this.lmdt;
  }
  
  public void setLmdt(long lmdt)
  {
    this.lmdt = lmdt;
  }

  @Root( name = "bc" )
  public static class BasketCollection extends XmlDerivedObject
  {
    /**
     * Linear scan in list order that returns the first basket whose type equals the argument, or
     * null when none does.
     */
    public Basket getBasketOfType( int type )
    {
      for ( Basket basket : getBaskets() )
      {
        if ( basket.getType() == type )
        {
          return basket;
        }
      }
      return null;
    }

    /**
     * Public field bound to the optional i attribute; it has no accessors.
     */
    @Attribute( name = "i", required = false )
    public String id;

    /**
     * Inline list with required left at its default, so the baskets appear as direct children of
     * bc.
     */
    @ElementList( inline = true )
    private List< Basket > baskets;

    public List< Basket > getBaskets() {
      return baskets;
    }

    public void setBaskets( List< Basket > baskets ) {
      this.baskets = baskets;
    }

    /**
     * Returns the lmdt of the first TOC basket, or -1 when there is none. Example: baskets of
     * types 2 and 1, with lmdt 500 on the type-1 basket, yield 500; with only the type-2 basket
     * the loop finds nothing and -1 is returned.
     */
    public long getTocLmdt() {
      long lmdt = -1;
      for ( Basket basket : getBaskets() ) {
        if ( basket.getType() == Basket.BASKET_TYPE_TOC ) {
          lmdt = basket.getLmdt();
          break;
        }
      }
      return lmdt;
    }
  }
}
