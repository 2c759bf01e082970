/*
 * Holds a set of brand colour strings as a Gson-mapped, Parcelable value. Gson fills the public
 * fields by their serialized names through the no-argument constructor. isValid checks the first
 * fifteen fields before use. writeToParcel and the Parcel constructor copy all 25 fields in one
 * fixed order, and toString prints all of them.
 */
package com.dallenia.vvm_ui.utils;

import android.os.Parcel;
import android.os.Parcelable;

import app.log2.VvmLog;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

/**
 * Each field is a plain string. isValid only checks the length of the first thirteen and the
 * presence of the two toolbar colours. The last ten fields are never checked.
 */
public class ColorsObject implements Parcelable {
	/**
	 * isValid requires exactly 8 characters here, as for the next twelve fields. For example,
	 * "AABBCCDD" passes and the 7-character "#AABBCC" fails.
	 */
	@Expose
	@SerializedName("primary")
	public String primary;

	@Expose
	@SerializedName("primary_dark")
	public String primaryDark;

	@Expose
	@SerializedName("primary_light")
	public String primaryLight;

	@Expose
	@SerializedName("accent")
	public String accent;

	@Expose
	@SerializedName("accent_dark")
	public String accentDark;

	@Expose
	@SerializedName("upgrade_to_premium_button")
	public String upgradeToPremiumButton;

	@Expose
	@SerializedName("transparent_primary_percent_20")
	public String transparentPrimaryPercent20;

	@Expose
	@SerializedName("profile_box")
	public String profileBox;

	@Expose
	@SerializedName("text_color_1")
	public String textColor1;

	@Expose
	@SerializedName("text_color_2")
	public String textColor2;

	@Expose
	@SerializedName("text_color_3")
	public String textColor3;

	@Expose
	@SerializedName("preference_title")
	public String preferenceTitle;

	@Expose
	@SerializedName("preference_summary")
	public String preferenceSummary;

	/**
	 * Unlike the fields above, this and darkThemeToolbarText are only checked for null, so a value
	 * of any length passes.
	 */
	@Expose
	@SerializedName("light_theme_toolbar_text_color")
	public String lightThemeToolbarText;

	@Expose
	@SerializedName("dark_theme_toolbar_text_color")
	public String darkThemeToolbarText;

	// Colours that BrandColors reads for the OMTP screens, each an ARGB hex string like the
	// ones above.
	@Expose
	@SerializedName("primary_color")
	public String primaryColor;

	@Expose
	@SerializedName("secondary_color")
	public String secondaryColor;

	@Expose
	@SerializedName("header_color")
	public String headerColor;

	@Expose
	@SerializedName("tab_color")
	public String tabColor;

	@Expose
	@SerializedName("background_color")
	public String backgroundColor;

	@Expose
	@SerializedName("status_bar_color")
	public String statusBarColor;

	@Expose
	@SerializedName("nav_bar_color")
	public String navBarColor;

	@Expose
	@SerializedName("button_color")
	public String buttonColor;

	@Expose
	@SerializedName("accent_color")
	public String accentColor;

	@Expose
	@SerializedName("divider_color")
	public String dividerColor;

	/**
	 * Gson uses this empty constructor and then sets the annotated fields, so a field missing from
	 * the JSON stays null.
	 */
	public ColorsObject() {
	}

	/**
	 * Checks the fields in declaration order and returns false at the first failure, so only that
	 * first bad field is logged. Length is the only test, and the characters are not checked to be
	 * hex digits. The ten colours from primaryColor onward play no part, so an object can be valid
	 * while those are null.
	 */
	public boolean isValid() {
		if (primary == null || primary.length() != 8) {
			VvmLog.debug("Incorrect color: primary");
			return false;
		}
		if (primaryDark == null || primaryDark.length() != 8) {
			VvmLog.debug("Incorrect color: primaryDark");
			return false;
		}
		if (primaryLight == null || primaryLight.length() != 8) {
			VvmLog.debug("Incorrect color: primaryLight");
			return false;
		}
		if (accent == null || accent.length() != 8) {
			VvmLog.debug("Incorrect color: accent");
			return false;
		}
		if (accentDark == null || accentDark.length() != 8) {
			VvmLog.debug("Incorrect color: accentDark");
			return false;
		}
		if (upgradeToPremiumButton == null || upgradeToPremiumButton.length() != 8) {
			VvmLog.debug("Incorrect color: upgradeToPremiumButton");
			return false;
		}
		if (transparentPrimaryPercent20 == null || transparentPrimaryPercent20.length() != 8) {
			VvmLog.debug("Incorrect color: transparentPrimaryPercent20");
			return false;
		}
		if (profileBox == null || profileBox.length() != 8) {
			VvmLog.debug("Incorrect color: profileBox");
			return false;
		}
		if (textColor1 == null || textColor1.length() != 8) {
			VvmLog.debug("Incorrect color: textColor1");
			return false;
		}
		if (textColor2 == null || textColor2.length() != 8) {
			VvmLog.debug("Incorrect color: textColor2");
			return false;
		}
		if (textColor3 == null || textColor3.length() != 8) {
			VvmLog.debug("Incorrect color: textColor3");
			return false;
		}
		if (preferenceTitle == null || preferenceTitle.length() != 8) {
			VvmLog.debug("Incorrect color: preferenceTitle");
			return false;
		}
		if (preferenceSummary == null || preferenceSummary.length() != 8) {
			VvmLog.debug("Incorrect color: preferenceSummary");
			return false;
		}
		if (lightThemeToolbarText == null) {
			VvmLog.debug("Incorrect color: lightToolbarText");
			return false;
		}
		if (darkThemeToolbarText == null) {
			VvmLog.debug("Incorrect color: darkToolbarText");
			return false;
		}
		return true;
	}

	@Override
	public int describeContents() {
		// 0 means the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public String toString() {
		// Prints the raw values, so a null field appears as 'null' between the quotes.
		final StringBuilder sb = new StringBuilder("ColorsObject{");
		sb.append("primary='").append(primary).append('\'');
		sb.append(", primaryDark='").append(primaryDark).append('\'');
		sb.append(", primaryLight='").append(primaryLight).append('\'');
		sb.append(", accent='").append(accent).append('\'');
		sb.append(", accentDark='").append(accentDark).append('\'');
		sb.append(", upgradeToPremiumButton='").append(upgradeToPremiumButton).append('\'');
		sb.append(", transparentPrimaryPercent20='").append(transparentPrimaryPercent20).append('\'');
		sb.append(", profileBox='").append(profileBox).append('\'');
		sb.append(", textColor1='").append(textColor1).append('\'');
		sb.append(", textColor2='").append(textColor2).append('\'');
		sb.append(", textColor3='").append(textColor3).append('\'');
		sb.append(", preferenceTitle='").append(preferenceTitle).append('\'');
		sb.append(", preferenceSummary='").append(preferenceSummary).append('\'');
		sb.append(", lightThemeToolbarText='").append(lightThemeToolbarText).append('\'');
		sb.append(", darkThemeToolbarText='").append(darkThemeToolbarText).append('\'');
		sb.append(", primaryColor='").append(primaryColor).append('\'');
		sb.append(", secondaryColor='").append(secondaryColor).append('\'');
		sb.append(", headerColor='").append(headerColor).append('\'');
		sb.append(", tabColor='").append(tabColor).append('\'');
		sb.append(", backgroundColor='").append(backgroundColor).append('\'');
		sb.append(", statusBarColor='").append(statusBarColor).append('\'');
		sb.append(", navBarColor='").append(navBarColor).append('\'');
		sb.append(", buttonColor='").append(buttonColor).append('\'');
		sb.append(", accentColor='").append(accentColor).append('\'');
		sb.append(", dividerColor='").append(dividerColor).append('\'');
		sb.append('}');
		return sb.toString();
	}

	/**
	 * The write order is the wire format: the Parcel constructor must read the same 25 strings in
	 * the same order. Adding a field to only one side shifts every value after it. writeString
	 * accepts null, so unset colours survive the round trip as null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.primary);
		dest.writeString(this.primaryDark);
		dest.writeString(this.primaryLight);
		dest.writeString(this.accent);
		dest.writeString(this.accentDark);
		dest.writeString(this.upgradeToPremiumButton);
		dest.writeString(this.transparentPrimaryPercent20);
		dest.writeString(this.profileBox);
		dest.writeString(this.textColor1);
		dest.writeString(this.textColor2);
		dest.writeString(this.textColor3);
		dest.writeString(this.preferenceTitle);
		dest.writeString(this.preferenceSummary);
		dest.writeString(this.lightThemeToolbarText);
		dest.writeString(this.darkThemeToolbarText);
		dest.writeString(this.primaryColor);
		dest.writeString(this.secondaryColor);
		dest.writeString(this.headerColor);
		dest.writeString(this.tabColor);
		dest.writeString(this.backgroundColor);
		dest.writeString(this.statusBarColor);
		dest.writeString(this.navBarColor);
		dest.writeString(this.buttonColor);
		dest.writeString(this.accentColor);
		dest.writeString(this.dividerColor);
	}


	/**
	 * Android looks up this static field by the name CREATOR to rebuild the object from a parcel.
	 */
	public static final Parcelable.Creator<ColorsObject> CREATOR = new Parcelable.Creator<ColorsObject>() {
		@Override
		public ColorsObject createFromParcel(Parcel source) {
			return new ColorsObject(source);
		}

		@Override
		public ColorsObject[] newArray(int size) {
			return new ColorsObject[size];
		}
	};

	/**
	 * Reads in exactly the order writeToParcel writes.
	 */
	protected ColorsObject(Parcel in) {
		this.primary = in.readString();
		this.primaryDark = in.readString();
		this.primaryLight = in.readString();
		this.accent = in.readString();
		this.accentDark = in.readString();
		this.upgradeToPremiumButton = in.readString();
		this.transparentPrimaryPercent20 = in.readString();
		this.profileBox = in.readString();
		this.textColor1 = in.readString();
		this.textColor2 = in.readString();
		this.textColor3 = in.readString();
		this.preferenceTitle = in.readString();
		this.preferenceSummary = in.readString();
		this.lightThemeToolbarText = in.readString();
		this.darkThemeToolbarText = in.readString();
		this.primaryColor = in.readString();
		this.secondaryColor = in.readString();
		this.headerColor = in.readString();
		this.tabColor = in.readString();
		this.backgroundColor = in.readString();
		this.statusBarColor = in.readString();
		this.navBarColor = in.readString();
		this.buttonColor = in.readString();
		this.accentColor = in.readString();
		this.dividerColor = in.readString();
	}
}
