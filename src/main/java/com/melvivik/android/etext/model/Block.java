/*
 * Holds a text block's bounds and time range as strings from required XML attributes, plus its
 * inline list of words. getRectF, getStartTime and getEndTime parse these lazily and cache the
 * result, invalidate fills all three caches at once, and getWordAtTime finds the word whose span
 * contains a given time.
 */
package com.melvivik.android.etext.model;

import android.graphics.RectF;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * Represents text block on page
 * 
 * 
 */
public class Block extends XmlDerivedObject
{
  @Attribute( name = "start" )
  private String start;
  @Attribute( name = "end" )
  private String end;
  @Attribute( name = "blocktype" )
  private String blocktype;
  @Attribute( name = "xMin" )
  private String xMin;
  @Attribute( name = "xMax" )
  private String xMax;
  @Attribute( name = "yMin" )
  private String yMin;
  @Attribute( name = "yMax" )
  private String yMax;

  @ElementList( inline = true )
  private List< Word > words;

  /**
   * Caches filled on first use; -1 marks an unparsed time, so a negative parsed time is parsed
   * again on each call. The setters never reset these caches, so later changes to the strings are
   * not seen once a value is cached.
   */
  private RectF rect;
  private int startTime = -1;
  private int endTime = -1;

  public String getBlocktype()
  {
    return blocktype;
  }

  public String getEnd()
  {
    return end;
  }

  public String getStart()
  {
    return start;
  }

  public String getxMax()
  {
    return xMax;
  }

  public String getxMin()
  {
    return xMin;
  }

  public String getyMax()
  {
    return yMax;
  }

  public String getyMin()
  {
    return yMin;
  }

  public void setBlocktype( String blocktype )
  {
    this.blocktype = blocktype;
  }

  public void setEnd( String end )
  {
    this.end = end;
  }

  public void setStart( String start )
  {
    this.start = start;
  }

  public void setxMax( String xMax )
  {
    this.xMax = xMax;
  }

  public void setxMin( String xMin )
  {
    this.xMin = xMin;
  }

  public void setyMax( String yMax )
  {
    this.yMax = yMax;
  }

  public void setyMin( String yMin )
  {
    this.yMin = yMin;
  }

  public List< Word > getWords()
  {
    return words;
  }

  public void setWords( List< Word > words )
  {
    this.words = words;
  }
  
  public RectF getRectF()
  {
    if ( rect == null )
    {
      // Float.parseFloat throws on null or non-numeric strings, so all four bound attributes must
      // hold numbers.
      rect = new RectF( Float.parseFloat( xMin ), Float.parseFloat( yMin ), Float.parseFloat( xMax ), Float.parseFloat( yMax ) );
    }

    return rect;
  }

  public int getStartTime()
  {
    if ( startTime < 0 )
    {
      startTime = Integer.parseInt( this.start );
    }
    
    return startTime;
  }

  public int getEndTime()
  {
    if ( endTime < 0 )
    {
      endTime = Integer.parseInt( end );
    }

    return endTime;
  }
  
  /**
   * Both ends are inclusive and the first match wins. Example: words spanning 0 to 400 and 400 to
   * 900 with time 400 return the first word; time 1000 returns null.
   */
  public Word getWordAtTime( int time )
  {
    Word word = null;
    for ( Word w : getWords() )
    {
      int start = w.getStartTime();
      int end = w.getEndTime();
      if ( time >= start && time <= end )
      {
        word = w;
        break;
      }
    }
    return word;
  }

  /**
   * Despite its name, nothing is cleared: only caches that are still empty are computed, and
   * existing values stay.
   */
  public void invalidate()
  {
    if ( rect == null )
    {
      rect = new RectF( Float.parseFloat( xMin ), Float.parseFloat( yMin ), Float.parseFloat( xMax ), Float.parseFloat( yMax ) );
    }
    if ( startTime < 0 )
    {
      startTime = Integer.parseInt( this.start );
    }
    if ( endTime < 0 )
    {
      endTime = Integer.parseInt( this.end );
    }
  }
}
