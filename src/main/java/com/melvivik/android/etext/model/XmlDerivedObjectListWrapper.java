/*
 * Holds an XmlDerivedObjectList inside an XmlDerivedObject, so a cursor-backed list can be passed
 * where that type is expected.
 */
package com.melvivik.android.etext.model;

public class XmlDerivedObjectListWrapper extends XmlDerivedObject {
    XmlDerivedObjectList<? extends XmlDerivedObject> list;

    public XmlDerivedObjectList<? extends XmlDerivedObject> getList() {
        return list;
    }

    public void setList(XmlDerivedObjectList<? extends XmlDerivedObject> list) {
        this.list = list;
    }    
}
