package com.qualenix.utils;

public class EntryOrder implements XmlSerializable
{
	// File order string
	public String order;
	
	// Constructors
	public EntryOrder(String order)
	{
		this.order = order;		
	}
	
	@Override
	public void writeTo(XmlElement element) {
		// Writes the order string into this element as the text child named "EO", the same name
		// the XmlElement constructor reads back.
		element.setTextChild(order, "EO");
	}
	
	// Construct from an XML element
	public EntryOrder(XmlElement element)
	{
		this.order = element.getChildText("EO");		
	}
}
