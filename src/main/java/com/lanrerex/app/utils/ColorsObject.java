package com.lanrerex.app.utils;

import android.os.Parcel;
import android.os.Parcelable;

import yc.a_2;
import yc.c_2;

import app.logging.DebugLog;

/**
 * Branding color strings carried inside BrandObject and passed through a Parcel.
 */
public class ColorsObject implements Parcelable {
    @c_2("primary")
    @a_2
    public String primary;
    @c_2("primary_dark")
    @a_2
    public String primaryDark;
    @c_2("primary_light")
    @a_2
    public String primaryLight;
    @c_2("accent")
    @a_2
    public String accent;
    @c_2("accent_dark")
    @a_2
    public String accentDark;
    @c_2("upgrade_to_premium_button")
    @a_2
    public String upgradeToPremiumButton;
    @c_2("transparent_primary_percent_20")
    @a_2
    public String transparentPrimaryPercent20;
    @c_2("profile_box")
    @a_2
    public String profileBox;
    @c_2("text_color_1")
    @a_2
    public String textColor1;
    @c_2("text_color_2")
    @a_2
    public String textColor2;
    @c_2("text_color_3")
    @a_2
    public String textColor3;
    @c_2("preference_title")
    @a_2
    public String preferenceTitle;
    @c_2("preference_summary")
    @a_2
    public String preferenceSummary;
    @c_2("light_theme_toolbar_text_color")
    @a_2
    public String lightThemeToolbarText;    //text color for light theme toolbar
    @c_2("dark_theme_toolbar_text_color")
    @a_2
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
