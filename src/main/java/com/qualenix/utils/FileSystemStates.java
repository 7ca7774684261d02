/*
 * Three states a file system can be reported in: ok, invalid or full.
 */
package com.qualenix.utils;

public enum FileSystemStates 
{
  eFileSystemOk,
  eFileSystemInvalid,
  eFileSystemFull
}
