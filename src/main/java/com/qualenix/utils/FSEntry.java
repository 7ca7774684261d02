/*
 * Serializable description of a folder or photo entry: logical directory name, physical name and
 * physical directory, plus an index and a level that both start at zero. getPath joins the
 * physical directory and name, and equality uses the physical name alone. The copy constructor
 * copies each of the five fields from the given entry.
 */
package com.qualenix.utils;

import java.io.Serializable;

public class FSEntry implements Serializable       
{
	static final long serialVersionUID = -6417693525350572526L;
	private String logicalDirectoryName;
	private String physicalName;
	private String physicalDirectory;
	private int index;
	private int level;
	/**
	 * EMPTY is a null constant, so comparing an entry against it is the same as a null check.
	 */
	public static final transient FSEntry EMPTY = null; 
	
	private FSEntry()
	{
		
	}
	public void setLogicalDirectoryName(String logicalDirectoryName) 
	{
		this.logicalDirectoryName = logicalDirectoryName;
	}

	public void setPhysicalDirectory(String physicalDirectory)
	{
		this.physicalDirectory = physicalDirectory;
	}

	public String getLogicalDirectoryName() 
	{
		return logicalDirectoryName;
	}

	public String getPhysicalDirectory() 
	{
		return physicalDirectory;
	}
	
	public String getPhysicalName() 
	{
		return physicalName;
	}

	/**
	 * Path under the storage root: the physical name for a folder, "folder/entry" for a photo.
	 */
	public String getPath()
	{
		// Example: directory "a" and name "b" give "a/b"; a null directory gives just "b".
		return (physicalDirectory == null) ? physicalName : (physicalDirectory + "/" + physicalName);
	}

	@Override
	public boolean equals(Object o) {
		if (null == o) 
		{
			return false;
		}
		
		if (o == this) 
		{
			return true;
		}
		
		if (!(o instanceof FSEntry))
		{
			return false;
		}
		
		FSEntry e = (FSEntry)o;
	    // Entries in different directories with the same physical name count as equal; the
	    // argument's physical name must not be null or the call throws.
	    if (e.getPhysicalName().equals(getPhysicalName())) 
	    {
	    	return true;
	    }
    
        return false;
	}

	public FSEntry(String logicalDirectoryName, String physicalName, 
		String physicalDir)
	{
		setLogicalDirectoryName(logicalDirectoryName);
		setPhysicalName(physicalName);
		setPhysicalDirectory(physicalDir);
		setIndex(0);
		setLevel(0);
	}

	public int getLevel()
	{
		return level;
	}

	public int getIndex()
	{
		return index;
	}

	public void setPhysicalName(String physicalName)
	{
		this.physicalName = physicalName;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}
	
	
	public FSEntry(FSEntry e)
	{
		setLogicalDirectoryName(e.getLogicalDirectoryName());
		setPhysicalName(e.getPhysicalName());
		setPhysicalDirectory(e.getPhysicalDirectory());
		setIndex(e.getIndex());
		setLevel(e.getLevel());
	}
}
