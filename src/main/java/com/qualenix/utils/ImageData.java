package com.qualenix.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Display information of a stored photo: its orientation, the 180° flag the editor toggles when it
 * rotates the photo, and the values the import measured (width and height of the stored picture).
 * Stored in the entry's data.xfo by ImageProcessor.saveImageInfo.
 */
public class ImageData implements Parcelable
{
	public int[] values = null;
	public ImageOrientation orientation = ImageOrientation.UIImageOrientationUp;
	public boolean flipped = false;

	//--------------------------------------------------------------------------------------------------
	public ImageData()
	{
	}

	//--------------------------------------------------------------------------------------------------
	ImageData(Parcel parcel)
	{
		// The reads must follow the order of writeToParcel: values, orientation, then flipped.
		values = parcel.createIntArray();
		// Reads the value as a position in values(), so getValue() of each orientation must equal
		// that position.
		orientation = ImageOrientation.values()[parcel.readInt()];
		flipped = (parcel.readInt() != 0);
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	public int describeContents()
	{
		// No file descriptors are written.
		return 0;
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		// A null array writes a length of -1, and createIntArray reads it back as null.
		parcel.writeIntArray(values);
		parcel.writeInt(orientation.getValue());
		parcel.writeInt(flipped ? 1 : 0);
	}

	public static final Parcelable.Creator<ImageData> CREATOR = new Parcelable.Creator<ImageData>()
	{
		@Override
		public ImageData createFromParcel(Parcel parcel)
		{
			return new ImageData(parcel);
		}

		@Override
		public ImageData[] newArray(int size)
		{
			return new ImageData[size];
		}
	};
}
