package com.qualenix.photomeasures;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator that rebuilds an Arrow through its Parcel constructor.
 */
final class ArrowCreator implements Parcelable.Creator<Arrow> {
	/**
	 * Android needs this creator whenever an Arrow is read back from a Parcel. All reading of the
	 * parcel happens in Arrow's constructor.
	 */
	@Override
	public Arrow createFromParcel(Parcel in) {
		return new Arrow(in);
	}

	@Override
	public Arrow[] newArray(int size) {
		return new Arrow[size];
	}
}
