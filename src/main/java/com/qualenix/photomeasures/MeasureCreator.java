package com.qualenix.photomeasures;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator that rebuilds a Measure through its Parcel constructor.
 */
final class MeasureCreator implements Parcelable.Creator<Measure> {
	@Override
	public Measure createFromParcel(Parcel in) {
		// The Parcel constructor must read in the order Measure writes.
		return new Measure(in);
	}

	@Override
	public Measure[] newArray(int size) {
		return new Measure[size];
	}
}
