/*
 * Holds one per-flavor ads switch that Gson fills from the ads_enabled key, and lets it travel in
 * a Parcel between components.
 */
package com.lanrerex.app.ads.firebase.vvmadsconfig;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FlavorObject implements Parcelable {

	@Expose
	@SerializedName("ads_enabled")
	public boolean adsEnabled;

	/**
	 * Reads the single boolean that writeToParcel writes. Both sides must change together if
	 * fields are added.
	 */
	protected FlavorObject(Parcel in) {
		adsEnabled = in.readBoolean();
	}

	public static final Creator<FlavorObject> CREATOR = new Creator<FlavorObject>() {
		@Override
		public FlavorObject createFromParcel(Parcel in) {
			return new FlavorObject(in);
		}

		@Override
		public FlavorObject[] newArray(int size) {
			return new FlavorObject[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString()
	{
		return "FlavorObject{" +
				"adsEnabled=" + adsEnabled +
				'}';
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBoolean(adsEnabled);
	}
}
