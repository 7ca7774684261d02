package com.qualenix.photomeasures;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator that rebuilds a Text through its Parcel constructor.
 */
final class TextCreator implements Parcelable.Creator<Text> {
	@Override
	public Text createFromParcel(Parcel in) {
		return new Text(in);
	}

	@Override
	public Text[] newArray(int size) {
		// An array of nulls of the requested size, as the Creator contract expects.
		return new Text[size];
	}
}
