/*
 * Groups four FlavorObject ad settings, each filled by Gson from its own JSON key, and picks the
 * one that applies to this build. getActiveFlavor chooses a field from FlavorConfig.flavor and,
 * for flavor 4, from a carrier check. Parceling writes and reads the four fields in one fixed
 * order.
 */
package com.lanrerex.app.ads.firebase.vvmadsconfig;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanrerex.app.vnotes.VnoteSettings;
import com.lanrerex.integration.app.CM_App;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import flavor.FlavorConfig;

/**
 * Model object used by <code>VVMAdsConfig</code>.
 */
public class FlavorSettingsObject implements Parcelable {

	@Expose
	@SerializedName("boost")
	public FlavorObject flavor4;
	@Expose
	@SerializedName("boost_orange")
	public FlavorObject flavor4Alt;
	@Expose
	@SerializedName("sprint")
	public FlavorObject defaultFlavor;
	@Expose
	@SerializedName("virgin")
	public FlavorObject flavor5;

	/**
	 * Fields are read in the order writeToParcel writes them: flavor4, flavor4Alt, defaultFlavor,
	 * flavor5. Reordering either side would swap settings between flavors.
	 */
	protected FlavorSettingsObject(Parcel in) {
		flavor4 = in.readParcelable(FlavorObject.class.getClassLoader());
		flavor4Alt = in.readParcelable(FlavorObject.class.getClassLoader());
		defaultFlavor = in.readParcelable(FlavorObject.class.getClassLoader());
		flavor5 = in.readParcelable(FlavorObject.class.getClassLoader());

	}

	public static final Creator<FlavorSettingsObject> CREATOR = new Creator<FlavorSettingsObject>() {
		@Override
		public FlavorSettingsObject createFromParcel(Parcel in) {
			return new FlavorSettingsObject(in);
		}

		@Override
		public FlavorSettingsObject[] newArray(int size) {
			return new FlavorSettingsObject[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Examples: flavor 4 on a carrier that CM_App.isAltCarrier accepts returns flavor4Alt, and on
	 * any other carrier flavor4. Flavor 5 returns flavor5, and any other value, such as 1, returns
	 * defaultFlavor. The result is null when the chosen key was absent from the parsed JSON.
	 */
	public FlavorObject getActiveFlavor() {
		switch (FlavorConfig.flavor) {
			case 4: {
				if (CM_App.isAltCarrier(VnoteSettings.getCarrierInfo())) {
					return flavor4Alt;
				}
				return flavor4;
			}
			case 5: {
				return flavor5;
			}
			default: {
				return defaultFlavor;
			}
		}
	}

	@Override
	public String toString()
	{
		return "FlavorSettingsObject{" +
				"flavor4=" + flavor4 +
				", flavor4Alt=" + flavor4Alt +
				", defaultFlavor=" + defaultFlavor +
				", flavor5=" + flavor5 +
				'}';
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(flavor4, flags);
		dest.writeParcelable(flavor4Alt, flags);
		dest.writeParcelable(defaultFlavor, flags);
		dest.writeParcelable(flavor5, flags);
	}
}
