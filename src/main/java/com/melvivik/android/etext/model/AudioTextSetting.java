/*
 * Describes one display setting keyed by book, block type and word type, and groups many of them
 * in a nested list class read from an audiotextlist element. Lookups match a Block by comparing
 * its blocktype string to each setting's blockType, and optionally the word type against one of
 * two fixed codes. Both lookups scan the list in order, so when there are duplicates the first
 * matching setting wins for single results.
 */
package com.melvivik.android.etext.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Highlight color and text style settings per block and word type
 *
 */
@Root( name = "audiotext" )
public class AudioTextSetting extends XmlDerivedObject
{
  /**
   * Word type codes used by the two public lookup helpers; callers choose a code by choosing the
   * method rather than by passing the string.
   */
  private static final String ACTIVE_WORD_TYPE = "S";
  private static final String INACTIVE_WORD_TYPE = "M";

  public static final String UNDERLINE_TEXT_STYLE = "U";
  public static final int UNDERLINE_HALF_THICKNESS = 1;

  @Attribute( name = "bookid" )
  private long bookId;

  @Attribute( name = "blocktype" )
  private String blockType;

  @Attribute( name = "wordtype" )
  private String wordType;

  @Attribute( name = "color" )
  private String color;

  @Attribute( name = "transparency" )
  private int transparency;
  
  @Attribute( name = "textstyle" )
  private String textStyle;
  
  

  /**
   * @return the bookId
   */
  public long getBookId()
  {
    return bookId;
  }
  
  /**
   * @param bookId
   *          the bookId to set
   */
  public void setBookId( long bookId )
  {
    this.bookId = bookId;
  }
  
  /**
   * @return the blockType
   */
  public String getBlockType()
  {
    return blockType;
  }

  /**
   * @param blockType
   *          the blockType to set
   */
  public void setBlockType( String blockType )
  {
    this.blockType = blockType;
  }

  /**
   * @return the wordType
   */
  public String getWordType()
  {
    return wordType;
  }

  /**
   * @param wordType
   *          the wordType to set
   */
  public void setWordType( String wordType )
  {
    this.wordType = wordType;
  }

  /**
   * @return the color
   */
  public String getColor()
  {
    return color;
  }

  /**
   * @param color
   *          the color to set
   */
  public void setColor( String color )
  {
    this.color = color;
  }
  
  public int getTransparency()
  {
    return transparency;
  }
  
  public void setTransparency( int transparency )
  {
    this.transparency = transparency;
  }

  public String getTextStyle()
  {
    return textStyle;
  }
  
  public void setTextStyle( String textStyle )
  {
    this.textStyle = textStyle;
  }

  @Root( name = "audiotextlist" )
  public static class AudioTextSettingsList extends XmlDerivedObject
  {
    /**
     * Inline list: the setting elements sit directly under audiotextlist with no wrapper element.
     */
    @ElementList( inline = true )
    private List< AudioTextSetting > list;

    public List< AudioTextSetting > getAudioTextSettings()
    {
      return list;
    }

    public void setAudioTextSettings( List< AudioTextSetting > list )
    {
      this.list = list;
    }

    /**
     * Returns null when no list was set, but a new, possibly empty list when one was, so callers
     * must handle both cases. A block whose blocktype is null matches nothing, because
     * equals(null) is false.
     */
    public List< AudioTextSetting > getSettingsForBlock( Block block )
    {
      List< AudioTextSetting > result = null;
      if ( list == null )
      {
        return result;
      }

      result = new ArrayList< AudioTextSetting >();
      for ( AudioTextSetting setting : list )
      {
        if ( setting.getBlockType().equals( block.getBlocktype() ) )
        {
          result.add( setting );
        }
      }
      return result;
    }

    public AudioTextSetting getActiveWordSettingForBlock( Block block )
    {
      return getWordSettingForBlock( block, ACTIVE_WORD_TYPE );
    }

    public AudioTextSetting getInactiveWordSettingForBlock( Block block )
    {
      return getWordSettingForBlock( block, INACTIVE_WORD_TYPE );
    }

    /**
     * Example: with settings (P,S), (P,M), (P,S) in that order, a block of type P asked for S
     * returns the first entry; asked for a code that no setting has, it returns null, as it also
     * does when the list is absent.
     */
    private AudioTextSetting getWordSettingForBlock( Block block, String wordType )
    {
      if ( list != null )
      {
        for ( AudioTextSetting setting : list )
        {
          if ( setting.getBlockType().equals( block.getBlocktype() ) && setting.getWordType().equals( wordType ) )
          {
            return setting;
          }
        }
      }
      return null;
    }
  }
}
