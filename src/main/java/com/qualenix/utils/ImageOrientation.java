/*
 * Eight image orientations, each carrying an integer code from 0 to 7 that matches its declaration
 * order and is read through getValue.
 */
package com.qualenix.utils;

public enum ImageOrientation
{
	UIImageOrientationUp(0),
	UIImageOrientationDown(1),
	UIImageOrientationLeft(2),
	UIImageOrientationRight(3),
	UIImageOrientationUpMirrored(4),	
	UIImageOrientationDownMirrored(5),	
	UIImageOrientationLeftMirrored(6),
	UIImageOrientationRightMirrored(7);

	private int value;
	
    private ImageOrientation(int value) 
    {
        this.value = value;    
    }
    
    public int getValue()
    {
    	return this.value;
    }
}
