package com.lanrerex.app.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.logging.DebugLog;

/**
 * Branding color strings carried inside BrandObject and passed through a Parcel.
 */
public class ColorsObject implements Parcelable {
    @SerializedName("primary")
    @Expose
    public String primary;
    @SerializedName("primary_dark")
    @Expose
    public String primaryDark;
    @SerializedName("primary_light")
    @Expose
    public String primaryLight;
    @SerializedName("accent")
    @Expose
    public String accent;
    @SerializedName("accent_dark")
    @Expose
    public String accentDark;
    @SerializedName("upgrade_to_premium_button")
    @Expose
    public String upgradeToPremiumButton;
    @SerializedName("transparent_primary_percent_20")
    @Expose
    public String transparentPrimaryPercent20;
    @SerializedName("profile_box")
    @Expose
    public String profileBox;
    @SerializedName("text_color_1")
    @Expose
    public String textColor1;
    @SerializedName("text_color_2")
    @Expose
    public String textColor2;
    @SerializedName("text_color_3")
    @Expose
    public String textColor3;
    @SerializedName("preference_title")
    @Expose
    public String preferenceTitle;
    @SerializedName("preference_summary")
    @Expose
    public String preferenceSummary;
    @SerializedName("light_theme_toolbar_text_color")
    @Expose
    public String lightThemeToolbarText;    //text color for light theme toolbar
    @SerializedName("dark_theme_toolbar_text_color")
    @Expose
    public String darkThemeToolbarText;     //text color for dark theme toolbar

    /**
     * Stops at the first bad field and logs only that one. Every color except the two toolbar text
     * colors must be non-null and exactly 8 characters long. An empty string or a 7- or
     * 9-character value fails. No other check is made on the characters.
     */
    public boolean isValid() {
        if (primary == null || primary.length() != 8) {
            DebugLog.logError(62, "Incorrect color: primary");
            return false;
        }

        if (primaryDark == null || primaryDark.length() != 8) {
            DebugLog.logError(62, "Incorrect color: primaryDark");
            return false;
        }

        if (primaryLight == null || primaryLight.length() != 8) {
            DebugLog.logError(62, "Incorrect color: primaryLight");
            return false;
        }

        if (accent == null || accent.length() != 8) {
            DebugLog.logError(62, "Incorrect color: accent");
            return false;
        }

        if (accentDark == null || accentDark.length() != 8) {
            DebugLog.logError(62, "Incorrect color: accentDark");
            return false;
        }

        if (upgradeToPremiumButton == null || upgradeToPremiumButton.length() != 8) {
            DebugLog.logError(62, "Incorrect color: upgradeToPremiumButton");
            return false;
        }

        if (transparentPrimaryPercent20 == null || transparentPrimaryPercent20.length() != 8) {
            DebugLog.logError(62, "Incorrect color: transparentPrimaryPercent20");
            return false;
        }

        if (profileBox == null || profileBox.length() != 8) {
            DebugLog.logError(62, "Incorrect color: profileBox");
            return false;
        }

        if (textColor1 == null || textColor1.length() != 8) {
            DebugLog.logError(62, "Incorrect color: textColor1");
            return false;
        }

        if (textColor2 == null || textColor2.length() != 8) {
            DebugLog.logError(62, "Incorrect color: textColor2");
            return false;
        }

        if (textColor3 == null || textColor3.length() != 8) {
            DebugLog.logError(62, "Incorrect color: textColor3");
            return false;
        }

        if (preferenceTitle == null || preferenceTitle.length() != 8) {
            DebugLog.logError(62, "Incorrect color: preferenceTitle");
            return false;
        }

        if (preferenceSummary == null || preferenceSummary.length() != 8) {
            DebugLog.logError(62, "Incorrect color: preferenceSummary");
            return false;
        }

        // The toolbar text colors are only checked for null, so a value of any length, including
        // empty, passes.
        if (lightThemeToolbarText == null) {
            DebugLog.logError(62, "Incorrect color: lightToolbarText");
            return false;
        }

        if (darkThemeToolbarText == null) {
            DebugLog.logError(62, "Incorrect color: darkToolbarText");
            return false;
        }

        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in ColorsObject(Parcel) exactly. A new field has
     * to be added at the same position in both, or later fields are read into the wrong members.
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
    }

    /**
     * Leaves every field null, so isValid returns false until the fields are filled.
     */
    public ColorsObject() {
    }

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
    }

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
     * Null fields print as 'null' inside the quotes, the same as the literal text "null".
     */
    @Override
    public String toString() {
        return "ColorsObject{" +
                "primary='" + primary + '\'' +
                ", primaryDark='" + primaryDark + '\'' +
                ", primaryLight='" + primaryLight + '\'' +
                ", accent='" + accent + '\'' +
                ", accentDark='" + accentDark + '\'' +
                ", upgradeToPremiumButton='" + upgradeToPremiumButton + '\'' +
                ", transparentPrimaryPercent20='" + transparentPrimaryPercent20 + '\'' +
                ", profileBox='" + profileBox + '\'' +
                ", textColor1='" + textColor1 + '\'' +
                ", textColor2='" + textColor2 + '\'' +
                ", textColor3='" + textColor3 + '\'' +
                ", preferenceTitle='" + preferenceTitle + '\'' +
                ", preferenceSummary='" + preferenceSummary + '\'' +
                ", lightThemeToolbarText='" + lightThemeToolbarText + '\'' +
                ", darkThemeToolbarText='" + darkThemeToolbarText + '\'' +
                '}';
    }
}
