package com.dallenia.vvm_ui.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Encapsulate data about detected branding
 */
public class BrandObject implements Parcelable {
    @SerializedName("name")
    @Expose
    public String brandName;
    @SerializedName("mcc_mnc")
    @Expose
    public String mccMnc;
    @SerializedName("gid1")
    @Expose
    public String gid1;

    @SerializedName("colors")
    @Expose
    public ColorsObject colors;

    @Override
    public String toString() {
        // A null colors is printed as "null".
        return "BrandObject{" +
                "name='" + brandName + '\'' +
                ", mccmnc='" + mccMnc + '\'' +
                ", gid1='" + gid1 + '\'' +
                ", colors=" + colors +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in BrandObject(Parcel). A null colors is written
     * as null and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(brandName);
        dest.writeString(mccMnc);
        dest.writeString(gid1);
        dest.writeParcelable(colors, flags);
    }

    public static final Parcelable.Creator<BrandObject> CREATOR = new Parcelable.Creator<BrandObject>() {
        @Override
        public BrandObject createFromParcel(Parcel source) {
            return new BrandObject(source);
        }

        @Override
        public BrandObject[] newArray(int size) {
            return new BrandObject[size];
        }
    };

    protected BrandObject(Parcel in) {
        this.brandName = in.readString();
        this.mccMnc = in.readString();
        this.gid1 = in.readString();
        // Passes ColorsObject's class loader so the nested Parcelable can be recreated.
        this.colors = in.readParcelable(ColorsObject.class.getClassLoader());
    }
}
