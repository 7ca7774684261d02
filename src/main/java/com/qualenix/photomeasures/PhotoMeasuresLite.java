/*
 * Launch activity that adds nothing to the inherited file browser; onCreate only calls the
 * superclass.
 */
package com.qualenix.photomeasures;

import android.os.Bundle;

import com.qualenix.utils.FileBrowserActivity;

public class PhotoMeasuresLite extends FileBrowserActivity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
}
