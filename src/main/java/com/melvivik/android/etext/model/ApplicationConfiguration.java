/*
 * Maps the attributes of an appconfig XML element onto ten string fields through Simple XML. Every
 * attribute is declared without required=false, so a document missing any one of them fails to
 * deserialize rather than leaving a null field. Values are returned exactly as read; nothing here
 * joins, checks or defaults them.
 */
package com.melvivik.android.etext.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root( name = "appconfig" )
public class ApplicationConfiguration extends XmlDerivedObject
{
  /**
   * Folder names such as this one are plain strings, and no path is built from them or from
   * contentUrl in this class.
   */
  @Attribute( name = "pdffoldername" )
  private String pdfFolderName;

  @Attribute( name = "contenturl" )
  private String contentUrl;

  @Attribute( name = "swffoldername" )
  private String swfFolderName;

  @Attribute( name = "thumbnailfoldername" )
  private String thumbnailFolderName;
  
  @Attribute( name = "rumbabasepath" )
  private String rumbaBasePath;

  @Attribute( name = "ipadhelpurl" )
  private String iPadHelpUrl;

  @Attribute( name = "ipadk12helpurl" )
  private String iPadK12HelpUrl;

  @Attribute( name = "ipadkecollegehelpurl" )
  private String iPadKecollegeHelpUrl;
  
  @Attribute( name = "smsssourl" )
  private String smsSsoUrl;

  @Attribute( name = "ecollegeserviceurl" )
  private String ecollegeServiceUrl;

  /**
   * The getters and setters pass values straight through, so a setter can replace a parsed value
   * with null or any text without complaint.
   */
  public String getContentUrl() {
    return contentUrl;
  }

  public void setContentUrl( String contentUrl ) {
    this.contentUrl = contentUrl;
  }

  public String getSwfFolderName()
  {
    return swfFolderName;
  }

  public void setSwfFolderName( String swfFolderName )
  {
    this.swfFolderName = swfFolderName;
  }

  public String getThumbnailFolderName()
  {
    return thumbnailFolderName;
  }

  public void setThumbnailFolderName( String thumbnailFolderName )
  {
    this.thumbnailFolderName = thumbnailFolderName;
  }

  public String getPdfFolderName()
  {
    return pdfFolderName;
  }

  public void setPdfFolderName( String pdfFolderName )
  {
    this.pdfFolderName = pdfFolderName;
  }

  /**
   * The accessor name keeps the field's lowercase prefix verbatim; callers must use getiPadHelpUrl
   * exactly as written, and the same pattern holds for the other two help URL accessors.
   */
  public String getiPadHelpUrl() {
    return iPadHelpUrl;
  }

  public void setiPadHelpUrl( String iPadHelpUrl ) {
    this.iPadHelpUrl = iPadHelpUrl;
  }

  public String getiPadK12HelpUrl() {
    return iPadK12HelpUrl;
  }

  public void setiPadK12HelpUrl( String iPadK12HelpUrl ) {
    this.iPadK12HelpUrl = iPadK12HelpUrl;
  }

  public String getRumbaBasePath() {
    return rumbaBasePath;
  }

  public void setRumbaBasePath( String rumbaBasePath ) {
    this.rumbaBasePath = rumbaBasePath;
  }

  public String getiPadKecollegeHelpUrl() {
    return iPadKecollegeHelpUrl;
  }

  public void setiPadKecollegeHelpUrl( String iPadKecollegeHelpUrl ) {
    this.iPadKecollegeHelpUrl = iPadKecollegeHelpUrl;
  }

  public String getSmsSsoUrl() {
    return smsSsoUrl;
  }

  public void setSmsSsoUrl( String smsSsoUrl ) {
    this.smsSsoUrl = smsSsoUrl;
  }

  public String getEcollegeServiceUrl() {
    return ecollegeServiceUrl;
  }

  public void setEcollegeServiceUrl( String ecollegeServiceUrl ) {
    this.ecollegeServiceUrl = ecollegeServiceUrl;
  }
}
