package com.qualenix.utils;

/**
 * Path helpers for "/"-separated paths, as used by the storage and the Dropbox sync.
 */
public class FileNames
{
	//--------------------------------------------------------------------------------------------------
	/**
	 * The path without its last part and without a trailing slash: "/d/e/data.jpg" gives "/d/e",
	 * "/data.ord" gives "/" (the root keeps its slash).
	 */
	public static String getParentPath(String path)
	{
		int slash = path.lastIndexOf('/');
		if (slash < 0)
		{
			// A path without any slash has the empty parent.
			return "";
		}
		if (slash == 0)
		{
			return "/";
		}
		return path.substring(0, slash);
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * The text after the last dot of the last part, without the dot ("xfo"); "" when there is none.
	 */
	public static String getExtension(String path)
	{
		// With no slash, lastIndexOf gives -1, so the whole path is the name. Only dots in the
		// last part count: "a.b/c" gives "".
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		// "x.tar.gz" gives "gz", and ".xfo" gives "xfo".
		return (dot < 0) ? "" : name.substring(dot + 1);
	}
}
