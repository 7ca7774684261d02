/*
 * Serializable record of a removed entry, holding its logical and physical names and directories
 * plus the time the record was created. The no-argument constructor stamps the current date, and
 * only a private setter can change it afterward, while the other fields are filled through public
 * setters. Equality compares physical names alone.
 */
package com.qualenix.utils;

import java.io.Serializable;
import java.util.Date;

public class FSDeletedEntry implements Serializable
{
	static final long serialVersionUID = 1L;
	
	private String logicalName;
	private String logicalDirectoryName;
	private String physicalName;
	private String physicalDirectory;
	private Date date;
	
	public FSDeletedEntry()
	{
		setDate(new Date());
	}
	
	
	public Date getDate()
	{
		return date;
	}
	
	public String getLogicalDirectoryName() 
	{
		return logicalDirectoryName;
	}

	public String getLogicalName() 
	{
		return logicalName;
	}
	
	public void setPhysicalName(String physicalName) {
		this.physicalName = physicalName;
	}

	public String getPhysicalName() 
	{
		return physicalName;
	}

	@Override
	public boolean equals(Object o) 
	{
		if (null == o) 
		{
			return false;
		}
		
		if (o == this) 
		{
			return true;
		}
		
		if (!(o instanceof FSDeletedEntry))
		{
			return false;
		}
		
		FSDeletedEntry e = (FSDeletedEntry)o;
	    // Two records are equal when their physical names match, whatever their directories or
	    // dates; a null physical name in the argument throws NullPointerException.
	    if (e.getPhysicalName().equals(getPhysicalName())) 
	    {
	    	return true;
	    }
    
        return false;
	}


	private void setDate(Date date)
	{
		this.date = date;
	}


	public void setLogicalName(String logicalName)
	{
		this.logicalName = logicalName;
	}


	public void setPhysicalDirectory(String physicalDirectory)
	{
		this.physicalDirectory = physicalDirectory;
	}


	public String getPhysicalDirectory()
	{
		return this.physicalDirectory;
	}


	public void setLogicalDirectoryName(String logicalDirectoryName)
	{
		this.logicalDirectoryName = logicalDirectoryName;
	}
}
