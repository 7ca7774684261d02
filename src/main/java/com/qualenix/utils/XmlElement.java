/*
 * Wraps a DOM element and stores values as child elements whose text holds the value, keyed by tag
 * name. Setters first remove direct children with the tag, then append a fresh one; getters read
 * the first element with the tag at any depth, so a deeper match can be returned. Objects become
 * elements with a Class attribute: writing calls the object's writeTo on a new wrapper, reading
 * resolves the name through ClassResolver and calls that class's XmlElement constructor.
 */
package com.qualenix.utils;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlElement {
    private Element element = null;
    private Document document = null;
    /**
     * With a null element the text getters return their defaults through getChildText; the setters
     * and object methods need a non-null one.
     */
    XmlElement(Element element) {
        this.element = element;
        if (element != null)
            this.document = element.getOwnerDocument();
    }
    /**
     * Null text leaves any existing child in place; the new child wraps the text in CDATA so it is
     * kept verbatim.
     */
    public void setCDataChild(String text, String tag) {
        if (text == null)
            return;

        // getElementsByTagName includes deeper descendants, so only direct children are removed.
        // The node list is live and shrinks with each removal, so it is walked from the end.
        NodeList existing = element.getElementsByTagName(tag);
        for (int i=existing.getLength()-1;i>=0;i--) {
            Node child = existing.item(i);
            if (child.getParentNode() == element)
                element.removeChild(child);
        }

        element
                .appendChild(document.createElement(tag))
                .appendChild(document.createCDATASection(text));
    }
    /**
     * Same replace-then-append steps as setCDataChild but with a plain text node; every typed
     * setter stores through here.
     */
    public void setTextChild(String text,String tag) {
        if (text==null)
            return;
        NodeList existing = element.getElementsByTagName(tag);
        for (int i=existing.getLength()-1;i>=0;i--) {
            Node child = existing.item(i);
            if (child.getParentNode() == element)
                element.removeChild(child);
        }
        element
                .appendChild(document.createElement(tag))
                .appendChild(document.createTextNode(text));
    }
    public int getInt(String tag) { return getIntOrDefault(tag,0); }
    /**
     * Takes the first element with the tag at any depth; returns null if none exists or the object
     * cannot be created.
     */
    public XmlSerializable getChildObject(String tag) {

        NodeList list = element.getElementsByTagName(tag);
        if (list.getLength() > 0) {
            Node child = list.item(0);
            if (child instanceof Element)
                return createObject((Element)child);
        }
        return null;
    }
    /**
     * Reads the form setObjectList writes: element children of the first match become objects,
     * other nodes and failed creations are skipped. Returns null when the tag is absent or has no
     * child nodes.
     */
    public ArrayList<? extends XmlSerializable> getChildObjects(String tag) {
        NodeList list = this.element.getElementsByTagName(tag);
        if (list.getLength() > 0) {
            Node child = list.item(0);
            if (child.hasChildNodes()) {
                int count = child.getChildNodes().getLength();
                if (count > 0) {
                    ArrayList<XmlSerializable> objects = new ArrayList<>(count);
                    NodeList items = child.getChildNodes();

                    for (int i = 0; i < count; i++) {
                        XmlSerializable obj = null;
                        Node item = items.item(i);
                        if (item instanceof Element)
                            obj = createObject((Element) item);
                        if (obj != null)
                            objects.add(obj);
                    }
                    return objects;
                }
            }
        }
        return null;
    }
    /**
     * Returns the value of the first child node of the first match, e.g. "12" for a Count element
     * holding 12; an empty element gives null, so typed getters use their default.
     */
    public String getChildText(String tag) {
        if (element != null) {
            NodeList list = element.getElementsByTagName(tag);
            if (list.getLength() > 0) {
                Node child = list.item(0);
                if (child.hasChildNodes()) {
                    Node node = child.getFirstChild();
                    if (node != null)
                        return node.getNodeValue();
                }
            }
        }
        return null;
    }
    public void setInt(int value, String key) { setTextChild(Integer.toString(value),key); }
    public float getFloat(String tag) { return getFloatOrDefault(tag,0f); }
    /**
     * Appends without removing earlier children; replacing callers clear first, as replaceObjectAs
     * does.
     */
    private void appendObject(XmlSerializable object, String tag, String classname) {
        if (object == null)
            return;

        {
            Element child = (Element) element.appendChild(document.createElement(tag));
            Attr classAttribute = document.createAttribute("Class");
            child.setAttributeNode(classAttribute);
            classAttribute.setNodeValue(classname);
            object.writeTo(new XmlElement(child));
        }
    }
    /**
     * Text 12 gives 12, a missing tag gives defaultValue, and text such as abc throws
     * NumberFormatException to the caller.
     */
    public int getIntOrDefault(String tag, int defaultValue) {
        String value = getChildText(tag);
        if (value == null)
            return defaultValue;
        return Integer.parseInt(value);
    }
    public void setFloat(float value, String key) { setTextChild(Float.toString(value),key); }
    public float getFloatOrDefault(String tag, float defaultValue) {
        String value = getChildText(tag);
        if (value == null)
            return defaultValue;
        return Float.parseFloat(value);
    }
    /**
     * Stored as 1 or 0; value must not be null, since the condition unboxes it.
     */
    public void setBoolean(Boolean value, String tag) { setTextChild(value?"1":"0",tag); }
    public Boolean getBoolean(String tag) { return getBooleanOrDefault(tag,false); }
    /**
     * Only the exact text 1 reads as true; true, yes or 2 read as false.
     */
    public Boolean getBooleanOrDefault(String tag, Boolean defaultValue) {
        String value = getChildText(tag);
        if (value == null)
            return defaultValue;
        return value.equals("1");
    }
    public void replaceObject(XmlSerializable object, String tag) { replaceObjectAs(object,tag,null); }
    public void replaceObjectAs(XmlSerializable object, String tag, String classname) {
        if (object == null)
            return;
        {
            NodeList existing = element.getElementsByTagName(tag);
            for (int i=existing.getLength()-1;i>=0;i--) {
                Node child = existing.item(i);
                if (child.getParentNode() == element)
                    element.removeChild(child);
            }
        }
        // A given classname is stored instead of the object's simple class name, so the reader
        // instantiates that class.
        appendObject(object,tag, classname==null ? object.getClass().getSimpleName() : classname);
    }
    /**
     * Instantiates the class named by the element's first attribute through its XmlElement constructor.
     * @param source the xml element to be read
     * @return the created object, or null if it could not be created
     */
    private XmlSerializable createObject(Element source) {
        if (source == null)
            return null;
        NamedNodeMap attrs = source.getAttributes();
        if (attrs != null)
        {
            Node attribute = attrs.item(0);
            String className = attribute.getNodeValue();
            if (className != null)
            {
                try {
                    Class<?> clazz = ClassResolver.resolve(className);
                    // The resolved class must implement XmlSerializable and have a public
                    // constructor taking XmlElement; any failure, including one thrown by that
                    // constructor, is reported and yields null.
                    return (XmlSerializable) clazz.getConstructor(XmlElement.class).newInstance(new XmlElement(source));
                } catch (Exception e) {
                    ErrorReporter.report(e);
                    return null;
                }
            }
        }
        return null;
    }
    public void setObjectList(ArrayList<? extends XmlSerializable> list, String tag) {
        // A null or empty list returns before the removal, so entries stored earlier stay in
        // place.
        if (list == null || list.isEmpty())
            return;

        {
            NodeList existing = element.getElementsByTagName(tag);
            for (int i=existing.getLength()-1;i>=0;i--) {
                Node child = existing.item(i);
                if (child.getParentNode() == element)
                    element.removeChild(child);
            }
        }

        // Stored as a list element named by tag holding one AO element per object, each with a
        // Class attribute; getChildObjects reads this form.
        Node listElement = element.appendChild(document.createElement(tag));

        for (XmlSerializable obj : list) {

            {
                Element objectElement = (Element) listElement.appendChild(document.createElement("AO"));
                Attr attr = document.createAttribute("Class");
                objectElement.setAttributeNode(attr);
                attr.setNodeValue(obj.getClass().getSimpleName());
                obj.writeTo(new XmlElement(objectElement));
            }
        }
    }
}
