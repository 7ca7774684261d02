/*
 * Parcelable creator for Angle: createFromParcel rebuilds one through Angle's Parcel constructor,
 * and newArray allocates an empty array of the requested size.
 */
package com.qualenix.photomeasures;

import android.os.Parcel;
import android.os.Parcelable;

final class AngleCreator implements Parcelable.Creator<Angle> {
	@Override
	public Angle createFromParcel(Parcel in) {
		return new Angle(in);
	}

	@Override
	public Angle[] newArray(int size) {
		return new Angle[size];
	}
}
