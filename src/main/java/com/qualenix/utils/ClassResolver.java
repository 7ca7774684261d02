package com.qualenix.utils;

/**
 * Turns the simple class name stored in an XML element's Class attribute back into a class. The
 * stored objects live either here or in the app's own package.
 */
public class ClassResolver
{
	private static final String[] packages = { "com.qualenix.utils.", "com.qualenix.photomeasures." };

	public static Class<?> resolve(String simpleName) throws ClassNotFoundException
	{
		// Order matters: a name present in both packages resolves to the utils class.
		for(String packageName : packages)
		{
			try
			{
				return Class.forName(packageName + simpleName);
			}
			catch(ClassNotFoundException e)
			{
				// try the next package
			}
		}
		// Reports only the simple name, not the package names tried.
		throw new ClassNotFoundException(simpleName);
	}
}
