package com.qualenix.utils;

/**
 * Implemented by objects that fill their own state from an XmlElement.
 */
public interface XmlSerializable
{
    public void readFrom(XmlElement element);
}
