/*
 * Turns XML responses from a web service into subclass instances by reflection, and writes
 * instances back to XML. It has two decoders: the Simple framework's Persister, reading through
 * the private Wrapper root, and a hand-written pull parser that walks the same Simple annotations.
 * The static initializer reads Wrapper's element union once to build a name-to-class map and its
 * inverse. The pull parser uses these maps to check each entity tag and to name inline list items.
 * Reflected field data is cached lazily in static maps that every call shares. Instance helpers
 * convert the service's "Y"/"N", "E"/"O" and date string conventions.
 */
package com.melvivik.android.etext.model;

import android.text.TextUtils;

import com.melvivik.android.etext.datastore.DataStoreBook;
import com.melvivik.android.etext.util.Log;

import java.io.FileWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Commit;
import org.simpleframework.xml.core.Persister;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Base class for XML view data representations from the web service.
 * 
 * Decoding uses either the Simple framework or a pull parser, as selected with
 * setSimpleLibraryXmlDecoding().
 * 
 * Conventions: All methods, except onDeserialized() which is called automatically if necessary, 
 * should not be overridden here.
 */
public class XmlDerivedObject {
    
    private static final String TAG = "Pearson XmlDerivedObject";
    
    private static Map<Class, List<Annotation>> annotationCache;
    
    // If this value is false, we use the pull parser based XML decoding for all entities.
    // If this value is true, we use the simple-framework XML decoding for all entities. 
    private static boolean useSimpleLibrary = true;

    /**
     * Entity names are from the API.
     * The XML entity name is mapped to a class.  The inverse map is also established.
     */
    private static Map<String, Class> elementNameToClass;
    
    /**
     * Inverse of elementNameToClass. When two names share one class, as bookSettings and
     * booksettings do, the name listed later in the union is kept.
     */
    private static Map<Class, String> classToElementName;
    
    static {
        // Fills both maps from the union annotation on Wrapper.deserialized, so the pull parser
        // recognizes exactly the names the Simple path does. If the field is absent, the maps stay
        // empty and every pull-parser decode fails its entity-name check.
        elementNameToClass = new HashMap<String, Class>();
        classToElementName = new HashMap<Class, String>();
        
        Field f = null;
        try {
            // getDeclaredField reaches the private field, and reading its annotation needs no
            // setAccessible call.
            f = (Wrapper.class).getDeclaredField("deserialized");
            ElementUnion eu = f.getAnnotation(ElementUnion.class);
            org.simpleframework.xml.Element[] elementList = eu.value();
            for (org.simpleframework.xml.Element e : elementList) {
                elementNameToClass.put(e.name(), e.type());
                classToElementName.put(e.type(), e.name());
            }
        } catch (NoSuchFieldException nsfe) {}
    }
    
    // Caches of reflected field information, per field and per class.
    private static HashMap<Field, Class<? extends XmlDerivedObject>> fieldToGenericType;
    /**
     * Keyed by the class passed to the pull parser; each entry covers that class's annotated
     * fields and those of its superclasses.
     */
    private static HashMap<Class, FieldLookup> classToFieldLookup;
    
    static {  
        fieldToGenericType = new HashMap<Field, Class<? extends XmlDerivedObject>>();
        classToFieldLookup = new HashMap<Class, FieldLookup>();
    }
    
    /**
     * A global switch read by every later readFromXml call, not a per-call option.
     * readFromXmlUsingPullParser can still be called directly whatever this holds.
     */
    public static void setSimpleLibraryXmlDecoding(boolean useSimple) {
        useSimpleLibrary = useSimple;
    }
    
    /**
     * Standard utility method to convert from the "Y"/"N" boolean-as-string convention to--what 
     * else?--an actual boolean.
     */
    public boolean yesNoBooleanStringToBoolean(String s) {
        // Null or empty input gives false. Only the exact string "Y" gives true, so "y", "Yes" and
        // "N" all give false.
        if (TextUtils.isEmpty(s)) {
            return false;
        }
        return s.equals("Y");
    }
    
    public String booleanToYesNoBooleanString(boolean b) {
        return (b) ? "Y" : "N";
    }

    /**
     * XML does not support the book's boolean distinguishing left page vs. right page for display.
     * Therefore, the web service has a custom convention where "For e-text page num - E- upper left,
     * O - upper right".  We have to interpret what the fields say here.
     * @param s
     * @return left page flow
     */
    public boolean twoPageLayoutLeftBooleanStringToBoolean(String s) {
        // The argument must be non-null. Only "E" gives true, so "O" and any other value mean the
        // right-hand page.
        return s.equals("E");
    }

    public String booleanToTwoPageLayoutLeftBooleanString(boolean b) {
        return (b) ? "E" : "O";
    }
    
    /**
     * Standard conversion rule for web service dates.
     * @param s
     */
    public long dateStringToLong(String s) {
        // A slash means the MM/dd/yyyy form, which is re-rendered as a 14-digit yyyyMMddkkmmss
        // string before being parsed as a long. For example, "03/15/2010" becomes a number that
        // begins 20100315. Input without a slash must already be digits, or Long.parseLong throws
        // NumberFormatException.
        if (s.indexOf("/") != -1) {
            SimpleDateFormat inFormat = new SimpleDateFormat("MM/dd/yyyy");
            SimpleDateFormat outFormat = new SimpleDateFormat("yyyyMMddkkmmss");
            String str;
            try {
                str = outFormat.format(inFormat.parse(s));
            } catch (Exception e) {
                // A date that does not parse falls back to this fixed value, so callers get a
                // number instead of an exception.
                str = "19000101000000";
            }
            s = str;
        }
        
        return Long.parseLong(s);
    }
    
    public String longToDateString(long l) {
        // Produces the plain decimal digits, so a slash-free value survives a round trip through
        // dateStringToLong unchanged.
        return new String(Long.toString(l));
    }
    
    /**
     * Assumes the response is wrapped, which is the common case for service replies.
     */
    public static <T extends XmlDerivedObject> T readFromXml(Class<T> klass, Reader reader) throws Exception, java.io.IOException {
        return readFromXml(klass, reader, true);
    }
    /**
     * The choice of decoder is made here from the static flag. The pull-parser branch closes the
     * reader itself, and the Simple branch closes it after reading.
     */
    public static <T extends XmlDerivedObject> T readFromXml(Class<T> klass, Reader reader, boolean wrapped) throws Exception, java.io.IOException {
        
        T object;
        
        if (!useSimpleLibrary) {
            object = readFromXmlUsingPullParser(klass, reader, wrapped); 
        }
        else {
            Serializer serializer = new Persister();
            
            // wrapped == true means that the object being deserialized is encoded within a wrapper XML object.
            if (wrapped) {
                Log.d(TAG, "Before XML deserialization");
                // Non-strict read, so unknown elements and attributes are ignored. The union picks
                // the concrete class from the child element's name, and klass is not consulted in
                // this branch.
                Wrapper w = serializer.read(Wrapper.class, reader, false);
                // An error child from the union is turned into an exception that carries its code
                // and reason, instead of being returned.
                if (w.deserialized.getClass().equals(WebServiceError.class)) {
                    WebServiceError err = (WebServiceError) w.deserialized;
                    throw new Exception("Pearson web service returned error " + err.code + ": " + err.reason);
                }
                object = (T) w.deserialized;
                Log.d(TAG, "After XML deserialization");
            }
            // wrapped == false just means that we expect that XML contains the object we want without any unwrapping.
            else {
                // Unwrapped input must have klass's own element as its root.
                object = serializer.read(klass, reader, false);
            }
            reader.close();
        }
        return object;
    }
 
    public static <T extends XmlDerivedObject> T readFromXmlUsingPullParser(Class<T> klass, Reader reader, boolean wrapped) throws Exception, java.io.IOException {        
        // Creates a pull parser that reads directly from the given reader, then hands off to the
        // recursive parser overload.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(reader);
        
        // The reader is passed along only to satisfy the recursive signature; parsing goes
        // entirely through the parser.
        T result = readFromXmlUsingPullParser(parser, klass, reader, wrapped);
        reader.close();
        return result;
    }
    
    /**
     * Compared with the value of <response>'s first attribute, not with an attribute name.
     */
    private static final String ATTR_SUCCESS = "success";
    
    private static final String ATTR_CODE = "code";
    private static final String ATTR_REASON = "reason";
    
    private static final String ELEM_RESPONSE = "response";
    private static final String ELEM_ERROR = "error";
    
    /**
     * Returns the item class X of a List<X> field, for example Page for a List<Page> field. The
     * result is cached per Field after the first successful lookup.
     */
    private static Class<? extends XmlDerivedObject> getGenericTypeForField(Field f) throws Exception {

        Class<? extends XmlDerivedObject> result = fieldToGenericType.get(f);
        if (result == null) {        
            Log.d(TAG, "determining generic type for field " + f.getName());
            Type fieldType = f.getGenericType();
            // A raw List field has no type argument to read, so it is rejected.
            if (!(fieldType instanceof ParameterizedType)) {
                throw new Exception("Field " + f.getName() + ": Expected a parameterized list but got a raw list type.");
            }
            // A List has one type argument, so index 0 is the item class.
            Type[] listItemTypes = ((ParameterizedType)fieldType).getActualTypeArguments();
            
            // Make sure that the list item type is a subclass of XmlDerivedObject (i.e., that 
            // its superclass is XmlDerivedObject, no matter how far up we have to go.)
            Class genericParam = (Class) listItemTypes[0];
            // The walk starts at the item class's direct superclass and climbs one level per pass
            // until it meets XmlDerivedObject. A class that extends it directly stops after one
            // step.
            boolean superclassFound = false;
            Class superclass = genericParam;
            while (superclassFound == false && superclass != null) {
                superclass = superclass.getSuperclass();
                if (superclass.equals(XmlDerivedObject.class)) {
                    superclassFound = true;
                }
            }
            if (superclassFound == false) {
                throw new Exception("Field " + f.getName() + ": Items in element list do not extend XmlDerivedObject.");
            }
    
            Class<? extends XmlDerivedObject> elementClass = (Class<? extends XmlDerivedObject>) listItemTypes[0];

            Log.d(TAG, "determining generic type for field " + f.getName() + " IS " + elementClass);
            
            // Only fields that pass both checks are cached, so a rejected field is examined again
            // on every call.
            fieldToGenericType.put(f, elementClass);
            
            result = elementClass;
        }
        return result;
    }

    /**
     * Recursive descent over one entity. On entry the parser is at START_DOCUMENT, at <response>
     * when wrapped, or at the entity's start tag. On return it sits on the entity's end tag, or on
     * </response> when wrapped. Each child element or list item recurses with wrapped=false. It
     * returns null for a "No Records" reply.
     */
    public static <T extends XmlDerivedObject> T readFromXmlUsingPullParser(XmlPullParser parser, Class<T> klass, Reader reader, boolean wrapped) 
        throws Exception, java.io.IOException {

        String status;
        int event = parser.getEventType();
        // Only the top-level call sees START_DOCUMENT; nested calls begin on a start tag.
        if (event == XmlPullParser.START_DOCUMENT) {
            event = parser.next();
        }
        
        // We now expect something like: <RESPONSE status="success">
        if (wrapped) {
            if (event != XmlPullParser.START_TAG) {
                throw new Exception("Expected beginning of XML document.");
            }
            if (!ELEM_RESPONSE.equals(parser.getName())) {
                throw new Exception("Expected <response> element; <" + parser.getName() + "> found instead.");
            }
            // The status is read by position, as the first attribute, whatever that attribute is
            // named.
            status = parser.getAttributeValue(0);
            if (!ATTR_SUCCESS.equals(status)) {

                // now things look like <ERROR code="..." reason="...">
                parser.nextTag();
                parser.nextTag();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    Log.e(TAG, "Web query error: " 
                            + parser.getAttributeName(i) 
                            + " - " 
                            + parser.getAttributeValue(i));
                }
                throw new Exception("Unsuccessful web query.");
            }
            // After a successful <response>, the next event is either whitespace text or the
            // service's "No Records" message.
            event = parser.next();
            
            // Special case for "No records found."
            if (event == XmlPullParser.TEXT) {
                String text = parser.getText();
                // The rest of the document is left unread, and the caller receives null instead of
                // an object.
                if (text.startsWith("No Records")) {
                    return null;
                }
                // Only one text event is skipped before the entity's start tag is required.
                event = parser.next();
            }
        }

        // Now we expect a generic object starting tag. The name will let us know what kind 
        // of object we're trying to deserialize; this will be checked against the expected 
        // type.
        if (event != XmlPullParser.START_TAG) {
            throw new Exception("Expected opening tag for entity.");
        }
        String entityName = parser.getName();
        // An error element in place of the expected entity becomes an exception. Its code and
        // reason are looked up by name, with no namespace.
        if (ELEM_ERROR.equals(entityName)) {
            String code = parser.getAttributeValue(null, ATTR_CODE);
            String reason = parser.getAttributeValue(null, ATTR_REASON);
            throw new Exception("Pearson web service returned error " + code + ": " + reason);
        }
        
        // The tag name must appear in the union. An unknown tag fails here before any object is
        // created.
        if (elementNameToClass.get(entityName) == null) {
            throw new Exception("No class is associated with element name \"" + entityName + "\" .");
        }
        // The match is by exact class equality, so requesting a superclass or a different class
        // mapped to another name fails. For example, asking for Page when the tag is "pages"
        // throws.
        if (!elementNameToClass.get(entityName).equals(klass)) {
            throw new Exception("Expected " 
                            + klass.getName()
                            + " but got " 
                            + elementNameToClass.get(parser.getName()).getName());
        }
        
        // Create an instance of the class we're instantiating.
        T result = klass.newInstance();
        
        // Starts at klass and climbs one superclass per pass while the lookup table is built.
        Class toProcess = klass;
        
        // The lookup is built once per requested class; later calls reuse it and skip reflection
        // entirely.
        FieldLookup lookup = classToFieldLookup.get(klass);
        if (lookup == null) {
            lookup = new FieldLookup();
            // Visits klass and each superclass up to, but not including, Object. Inherited
            // annotated fields are mapped as well.
            do {
                for (Field f : toProcess.getDeclaredFields()) {
                    Annotation[] annotations = f.getDeclaredAnnotations();
                    for (Annotation annotation : annotations) {
                        String fieldName = f.getName();
                        // An empty name means the annotation gave none, and the field name is used
                        // below, matching Simple's default naming.
                        String xmlName = "";
                        // Only one text field is kept. Because superclasses are visited after
                        // subclasses, the one highest in the hierarchy wins.
                        if (annotation.annotationType().equals(org.simpleframework.xml.Text.class)) {
                            lookup.textField = f;
                        }
                        else {
                            if (annotation.annotationType().equals(org.simpleframework.xml.Attribute.class)) {
                                xmlName = ((org.simpleframework.xml.Attribute)annotation).name();
                            }
                            else if (annotation.annotationType().equals(org.simpleframework.xml.Element.class)) {
                                xmlName = ((org.simpleframework.xml.Element)annotation).name();
                            }
                            else if (annotation.annotationType().equals(org.simpleframework.xml.ElementList.class)) {
                                // An inline list has no wrapper element, so its items are matched
                                // by the item class's element name. For example, an inline
                                // List<Page> matches "page".
                                if (((org.simpleframework.xml.ElementList)annotation).inline()) {
                                    Class<? extends XmlDerivedObject> listItemType = getGenericTypeForField(f);
                                    xmlName = classToElementName.get(listItemType);
                                    if (xmlName == null) {
                                        throw new Exception("Class " 
                                                        + listItemType.getName()
                                                        + " found for inline list item but is not mapped to an XML entity name.");
                                    }
                                }
                                else {
                                    // A non-inline list is matched by its wrapper element's name,
                                    // and its items are found inside that wrapper.
                                    xmlName = ((org.simpleframework.xml.ElementList)annotation).name();
                                }
                            }
                            if (xmlName.length() == 0) {
                                xmlName = fieldName;
                            }
        
                            // Files the field into the map for its annotation kind. Fields with
                            // other annotations get a name but are stored nowhere.
                            if (annotation.annotationType().equals(org.simpleframework.xml.Attribute.class)) {
                                // If a subclass and a superclass use the same XML name, the
                                // superclass field, visited later, replaces the subclass one.
                                lookup.attributeFields.put(xmlName, f);
                            }
                            else if (annotation.annotationType().equals(org.simpleframework.xml.Element.class)) {
                                lookup.elementFields.put(xmlName, f);
                            }
                            else if (annotation.annotationType().equals(org.simpleframework.xml.ElementList.class)) {
                                if (((org.simpleframework.xml.ElementList) annotation).inline()) {
                                    lookup.inlineElementListFields.put(xmlName, f);
                                }
                                else {
                                    lookup.elementListFields.put(xmlName, f);
                                }
                            }
                        }
                    }
                }
                
                toProcess = toProcess.getSuperclass();
            } while (!toProcess.equals(Object.class));
            // Stored under the requested class, so a subclass and its superclass each get their
            // own entry.
            classToFieldLookup.put(klass, lookup);
        }
        
        // Process attributes
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            // Find a field to correspond to this attribute.
            Field f = lookup.attributeFields.get(parser.getAttributeName(i));

            // We skip attributes for which there is no matching field.
            if (f != null) {
                // Attribute values are converted by the field's declared type. Fields of any type
                // other than boolean, int, long, float or String keep their default.
                String s = parser.getAttributeValue(i);
                f.setAccessible(true);
                Annotation[] annotations = f.getDeclaredAnnotations();
                for (Annotation annotation : annotations) {
                    if (annotation.annotationType().equals(org.simpleframework.xml.Attribute.class)) {
                        if (f.getType().equals(boolean.class)) {
                            // A leading "Y" or "N" decides the value. Otherwise
                            // Boolean.parseBoolean applies, so "true" in any case gives true and
                            // everything else gives false.
                            if ("Y".equals(s.substring(0, 1))) {
                                f.setBoolean(result, true);
                            }
                            else if ("N".equals(s.substring(0, 1))) {
                                f.setBoolean(result, false);
                            }
                            else {
                                f.setBoolean(result, Boolean.parseBoolean(s));
                            }
                        }
                        else if (f.getType().equals(int.class)) {
                            // A non-numeric value throws NumberFormatException, which aborts the
                            // whole decode.
                            f.setInt(result, Integer.parseInt(s));
                        }
                        else if (f.getType().equals(long.class)) {
                            f.setLong(result, Long.parseLong(s));
                        }
                        else if (f.getType().equals(float.class)) {
                            f.setFloat(result, Float.parseFloat(s));
                        }
                        else if (f.getType().equals(String.class)) {
                                f.set(result, s);
                        }
                    }
                }
            }
        }
        
        // Process tags or text inside element
        if (lookup.textField != null) {
            // A class with a text field is treated as text-only. It must hold one text event and
            // then its end tag, and child elements are not accepted.
            lookup.textField.setAccessible(true);
            
            event = parser.next();
            if (event == XmlPullParser.TEXT) {
                
                String str = parser.getText();
                lookup.textField.set(result, str);        
            }
            // This case represents an empty element
            else if (event == XmlPullParser.END_TAG) {
                // An empty element returns at once, leaving the text field unset.
                return result;
            }
     
            // After the text, only the closing tag may follow.
            event = parser.next();
            if (event != XmlPullParser.END_TAG) {
                throw new Exception("Expected closing tag for entity " 
                                + entityName 
                                + " but found " 
                                + event
                                + "("
                                + parser.getName()
                                + ") instead.");
            }
        }
        else {
            // Records the entity's depth so the loop below can stop on returning to this level.
            int outerLevel = parser.getDepth();
            event = parser.next();
            // Skips one whitespace text event between tags; the same pattern recurs after each
            // child below.
            if (event == XmlPullParser.TEXT) {
                event = parser.next();
            }
            int currentLevel = parser.getDepth();
            // Any end tag stops the loop, so an element with no children exits immediately.
            while (event != XmlPullParser.END_TAG && currentLevel != outerLevel) {
                
                // We expect to read a starting element tag at this point, as long as we're not at the end. 
                // This element might map to an element field, or an element list field, or an inline element list field.
                
                boolean isInlineList = false;
                // The tag is looked up in element fields first, then in non-inline lists, then in
                // inline lists.
                String lookupName = parser.getName();
                Field f = lookup.elementFields.get(lookupName);
                if (f == null) {
                    f = lookup.elementListFields.get(lookupName);
                }
                if (f == null) {
                    f = lookup.inlineElementListFields.get(lookupName);
                    isInlineList = true;
                }
                // Unlike the non-strict Simple read, an unknown child tag aborts the decode.
                if (f == null) {
                    throw new Exception("Did not find any matching elements or element lists for tag: " 
                                                  + lookupName);
                }
                f.setAccessible(true);

                Annotation[] annotations = f.getDeclaredAnnotations();
                for (Annotation annotation : annotations) {
                    if (annotation.annotationType().equals(org.simpleframework.xml.Element.class)) {
                        Class elementClass = f.getType();
                        // The declared field type must be exactly the class mapped to the child's
                        // tag, because the recursive call checks for equality. The call returns on
                        // the child's end tag, and the next call steps past it.
                        f.set(result, readFromXmlUsingPullParser(parser, elementClass, reader, false));
                        event = parser.next();
                        
                        if (event == XmlPullParser.TEXT) {
                            event = parser.next();
                        }
                    }
                    else if (annotation.annotationType().equals(org.simpleframework.xml.ElementList.class)) {
                        // For an inline list this is the first item's tag, and for a non-inline
                        // list it is the wrapper's tag.
                        String listTagName = parser.getName();
                        if (!isInlineList) {
                            // For a wrapped list, the parser steps inside the wrapper to its first
                            // item, which must be a start tag.
                            event = parser.next();
                            
                            if (event == XmlPullParser.TEXT) {
                                event = parser.next();
                            }
                            
                            if (event != XmlPullParser.START_TAG) {
                                throw new Exception("Expected start tag for non-inline element list item.");
                            }                            
                        }
                        // Every item is decoded as the list's declared item class.
                        Class<? extends XmlDerivedObject> elementClass = getGenericTypeForField(f);
                        List<XmlDerivedObject> elements = new ArrayList<XmlDerivedObject>();
                        
                        // For a non-inline list, check for the closing tag of this list. For an 
                        // inline list, check for the opening tag of an item of this list.
                        while (event != XmlPullParser.END_TAG 
                                && ((isInlineList && parser.getName().equals(listTagName)) 
                                        || (!isInlineList && !parser.getName().equals(listTagName)))) {
                            // An inline list keeps reading while sibling tags carry the item name.
                            // For example, <page/><page/><chapter> yields two pages and leaves
                            // <chapter> for the outer loop. A non-inline list keeps reading until
                            // an end tag is reached.
                            elements.add(readFromXmlUsingPullParser(parser, elementClass, reader, false));
                            event = parser.next();
                            
                            if (event == XmlPullParser.TEXT) {
                                event = parser.next();
                            }
                        }
                        // A new list replaces the field's value, so a later run of the same inline
                        // items would overwrite an earlier one.
                        f.set(result, elements);
                        if (!isInlineList) {
                            // If the parser is on </wrapper>, it steps past it. Otherwise it takes
                            // one more step and requires an end tag there.
                            if (event == XmlPullParser.END_TAG && listTagName.equals(parser.getName())) {
                                event = parser.next();
                                if (event == XmlPullParser.TEXT) {
                                    event = parser.next();
                                }
                            }
                            else {
                                event = parser.next();
                                if (event == XmlPullParser.TEXT) {
                                    event = parser.next();
                                }
                                if (event != XmlPullParser.END_TAG) {
                                    throw new Exception("Expected end tag for non-inline element list " + listTagName);
                                }
                            }
                        }
                    }
                }
                
                // The depth is read again so the outer loop can tell a nested end tag from the
                // entity's own.
                currentLevel = parser.getDepth();
            }
            
            // We have reached a closing tag. Peek ahead to make sure that it is the expected closing tag.
            if (event != XmlPullParser.END_TAG) {
                throw new Exception("Expected closing tag for entity " 
                        + entityName 
                        + " but found " 
                        + event
                        + "("
                        + parser.getName()
                        + ") instead.");
            }
            
            // For a wrapped reply, the closing tag of <response> must come next, after at most one
            // text event.
            if (wrapped) {
                if (parser.next() == XmlPullParser.TEXT) {
                    parser.next();
                }
                if (parser.getName().compareTo(ELEM_RESPONSE) != 0) {
                    throw new Exception("Expected </" + ELEM_RESPONSE + ">; </" + parser.getName() + "> found instead.");
                } 
            }
            
            // The hook runs only for entities decoded through the child-element path. Text-only
            // entities and "No Records" replies skip it.
            result.onDeserialized();
        }
        
        return result;
    }
 
    /**
     * onDeserialized is annotated so that the Simple framework will automatically call it
     * when it deserializes an object.
     *
     * We can override it as necessary in XmlDerivedObject subclasses.
     */
    @Commit
    public void onDeserialized() {
        
    }
 
    /**
     * Writes the result of toString() to the named file, replacing any existing content.
     */
    public void writeToFile(String filename) throws Exception, java.io.IOException {
        FileWriter f = new FileWriter(filename);
        f.write(toString());
        f.close();
    }    
   
    /**
     * Do not override this. (Could make it final.)
     */
    public String toXmlString() {
        // Persister writes this object's annotated fields. Any exception is swallowed, so a
        // failure shows up only as the fixed placeholder text.
        Serializer s = new Persister();
        StringWriter sw = new StringWriter();
        String result = "<Simple library failed to serialize this object to XML>";
        try {
            s.write(this, sw);
            result = sw.toString();
        }
        catch (Exception e) {
            // Falls back to the placeholder text above.
        }
        return result;
    }
    
    /**
     * Per-class table that maps XML names to reflected fields, with one map per annotation kind
     * and a single optional text field.
     */
    private static class FieldLookup {
        public HashMap<String, Field> attributeFields;
        public HashMap<String, Field> elementFields;
        public HashMap<String, Field> elementListFields;
        public HashMap<String, Field> inlineElementListFields;
        public Field textField;
        
        public FieldLookup() {
            attributeFields = new HashMap<String, Field>();
            elementFields = new HashMap<String, Field>();
            elementListFields = new HashMap<String, Field>();
            inlineElementListFields = new HashMap<String, Field>();
            textField = null;
        }
    }
    
    /**
     * Root type for wrapped Simple reads. The union below decides the class of the single child,
     * and the static initializer reads the same list for the pull parser.
     */
    @Root
    private static class Wrapper {
        /**
         * Order matters: when two names map to one class, the later entry becomes that class's
         * name in classToElementName.
         */
        @ElementUnion({
            @Element(name="userinfo", type=UserInfo.class),
            @Element(name="bookicons", type=BookIconList.class),
            @Element(name="icon", type=BookIcon.class),
            @Element(name="userbooklist", type=UserBook.UserBookList.class),
            @Element(name="appconfig", type=ApplicationConfiguration.class),
            @Element(name="usersession", type=UserSessionInfo.class),
            @Element(name="usercontext", type=UserSessionInfo.Info.class),
            @Element(name="userbook", type=UserBook.class),
            @Element(name="author", type=Author.class),
            @Element(name="isbn", type=UserBook.Isbn.class),
            @Element(name="courses", type=Course.CourseList.class),
            @Element(name="course", type=Course.class),
            @Element(name="bookSettings", type=BookSettings.class),
            @Element(name="booksettings", type=BookSettings.class),
            @Element(name="bookfeatures", type=BookFeatures.class),
            @Element(name="ipadfeatures", type=TabletFeatures.class),
            @Element(name="booklist", type=BookList.class),
            @Element(name="pages", type=Page.PageList.class),
            @Element(name="page", type=Page.class),
            @Element(name="error", type=WebServiceError.class),
            @Element(name="booklist", type=BookList.class),
            @Element(name="chapters", type=Chapter.ChapterList.class),
            @Element(name="chapter", type=Chapter.class),
            @Element(name="book", type=DataStoreBook.class),
            @Element(name="bc", type=Basket.BasketCollection.class),
            @Element(name="b", type=Basket.class),
            @Element(name="be", type=BasketEntry.class),
            @Element(name="lv", type=BasketEntry.Link.class),
            @Element(name="bookmarkreports", type=Bookmark.BookmarkList.class),
            @Element(name="bookmarkreport", type=Bookmark.class),
            @Element(name="highlights", type=Highlight.HighlightList.class),
            @Element(name="highlight", type=Highlight.class),
            @Element(name="notes", type=Note.NoteList.class),
            @Element(name="note", type=Note.class),
            @Element(name="region", type=Region.class),
            @Element(name="regions", type=Region.RegionList.class),
            @Element(name="note", type=Note.class),
            @Element(name="flow", type=Flow.class),
            @Element(name="block", type=Block.class),
            @Element(name="word", type=Word.class),
            @Element(name="audiotextlist", type=AudioTextSetting.AudioTextSettingsList.class),
            @Element(name="audiotext", type=AudioTextSetting.class),
            @Element(name="glossary", type=GlossaryTerm.class),
            @Element(name="glossentry", type=GlossaryTerm.GlossEntry.class),
            @Element(name="glossterm", type=GlossaryTerm.GlossTerm.class),
            @Element(name="glossdef", type=GlossaryTerm.GlossDef.class),
            @Element(name="language", type=Language.class),
            @Element(name="languages", type=Language.LanguageList.class),
            @Element(name="defaultglossarylanguage", type=Language.DefaultGlossaryLanguage.class),
            @Element(name="glossarylanguage", type=Language.GlossaryLanguage.class),
            @Element(name="searchtextresult", type=SearchTextResult.class),
            @Element(name="searchtextresults", type=SearchTextResult.SearchTextResultList.class),
            @Element(name="besttextsnippet", type=SearchTextResult.BestTextSnippet.class),
            @Element(name="textsnippet", type=SearchTextResult.TextSnippet.class),
            @Element(name="courserosters", type=CourseRoster.CourseRosterList.class),
            @Element(name="joincourse", type=JoinCourseResponse.class),
            @Element(name="courseroster", type=CourseRoster.class),
            @Element(name="notessearchcriteria", type=NotesSearchCriteria.class),
            @Element(name="userdetails", type=UserDetails.class)
        })
        private XmlDerivedObject deserialized;
        
        /**
         * Optional, so a missing status does not fail the read. The Simple path detects failure
         * through an error child instead of this value.
         */
        @Attribute(required = false)
        private String status;

    }
}
