package com.qualenix.photomeasures;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator that rebuilds a Primitive through its Parcel constructor.
 */
final class PrimitiveCreator implements Parcelable.Creator<Primitive> {
	@Override
	public Primitive createFromParcel(Parcel in) {
		// Builds a plain Primitive; Line has its own CREATOR to come back as a Line.
		return new Primitive(in);
	}

	@Override
	public Primitive[] newArray(int size) {
		return new Primitive[size];
	}
}
