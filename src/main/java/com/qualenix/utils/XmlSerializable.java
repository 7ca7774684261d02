package com.qualenix.utils;

/**
 * Implemented by objects that write their own state into an XmlElement; a constructor taking an
 * XmlElement reads it back.
 */
public interface XmlSerializable
{
    public void writeTo(XmlElement element);
}
