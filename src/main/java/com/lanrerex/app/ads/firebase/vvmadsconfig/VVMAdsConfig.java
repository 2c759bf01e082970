/*
 * Top-level model that Gson fills from the ads remote configuration, nesting the per-flavor ad
 * settings, carrier settings and SIM support data. Only flavorSettings is parceled: writeToParcel
 * writes just that field, and CREATOR builds a new object holding only it. After a trip through a
 * Parcel, every other field is back at its Java default.
 */
package com.lanrerex.app.ads.firebase.vvmadsconfig;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import remoteconfig.CarrierFlavorSetting;
import remoteconfig.SupportedSimInfo;

import strings.StringDecoder;

public class VVMAdsConfig implements Parcelable {

	/**
	 * Key constants are computed once, at class load, by StringDecoder from numeric codes. The
	 * first four are private and the last two are public.
	 */
	private static final String FIRST_KEY = StringDecoder.decode(-126890647226L);
	private static final String SECOND_KEY = StringDecoder.decode(-152660451002L);
	private static final String THIRD_KEY = StringDecoder.decode(-178430254778L);
	private static final String FOURTH_KEY = StringDecoder.decode(-285804437178L);
	public static final String FIFTH_KEY = StringDecoder.decode(-354523913914L);
	public static final String SIXTH_KEY = StringDecoder.decode(-444718227130L);

	public static final Creator<VVMAdsConfig> CREATOR = new Creator<VVMAdsConfig>() {
		@Override
		public VVMAdsConfig createFromParcel(Parcel in) {
			VVMAdsConfig config = new VVMAdsConfig();
			config.flavorSettings = in.readParcelable(FlavorSettingsObject.class.getClassLoader());
			return config;
		}

		@Override
		public VVMAdsConfig[] newArray(int size) {
			return new VVMAdsConfig[size];
		}
	};

	@Expose
	@SerializedName("flavor_settings")
	public FlavorSettingsObject flavorSettings;

	@Expose
	@SerializedName("dop_s")
	public String dopS;

	@Expose
	@SerializedName("dop_k")
	public String dopK;

	@Expose
	@SerializedName("is_default_remote_config")
	public boolean isDefaultRemoteConfig;

	@Expose
	@SerializedName("dish_flavor_settings")
	public List<CarrierFlavorSetting> carrierFlavorSettings;

	@SerializedName("dish_supported_sim_info")
	public SupportedSimInfo supportedSimInfo;

	@Override
	public String toString()
	{
		// The prefix text comes from StringDecoder, and only flavorSettings is shown.
		return StringDecoder.decode(-2336595642L) + flavorSettings + "}";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(flavorSettings, flags);
	}
}
