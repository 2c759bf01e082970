/*
 * Carries one note record, with its scalar fields and an array of attachment entries, across an
 * Android Parcel. writeToParcel and the private Parcel constructor mirror each other: every field
 * is written and read in the same order, so both must change together or every later read lands on
 * the wrong value. The CREATOR fields let Parcel rebuild the outer object and, through
 * createTypedArray, each MultipartEntry.
 */
package com.dallenia.vnotes.data;

import android.os.Parcel;
import android.os.Parcelable;

public class BackupVnoteData implements Parcelable {

    public String guid;
    public int type;
    public int priority;
    public int status;
    public String title;
    public long sentTime;
    public int clientTime;
    public boolean read;
    public String sender;
    public boolean archived;

    public MultipartEntry[] entries;

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(guid);
        dest.writeInt(type);
        dest.writeInt(priority);
        dest.writeInt(status);
        dest.writeString(title);
        dest.writeLong(sentTime);
        dest.writeInt(clientTime);
        // Booleans travel as a byte of 1 or 0, and the reader treats any nonzero byte as true.
        dest.writeByte((byte) (read ? 1 : 0));
        dest.writeString(sender);
        dest.writeByte((byte) (archived ? 1 : 0));
        // A null entries array is written as length -1 and comes back as null, not as an empty
        // array.
        dest.writeTypedArray(entries, 0);
    }

    /**
     * Parcel finds this public static field by the name CREATOR when unparceling the class;
     * newArray only allocates an array of nulls.
     */
    public static final Parcelable.Creator<BackupVnoteData> CREATOR = new Parcelable.Creator<BackupVnoteData>() {
        @Override
        public BackupVnoteData createFromParcel(Parcel in) {
            return new BackupVnoteData(in);
        }

        @Override
        public BackupVnoteData[] newArray(int size) {
            return new BackupVnoteData[size];
        }
    };

    /**
     * Empty constructor for callers that build a record and then set the public fields directly.
     */
    public BackupVnoteData() {
    }

    private BackupVnoteData(Parcel in) {
        guid = in.readString();
        type = in.readInt();
        priority = in.readInt();
        status = in.readInt();
        title = in.readString();
        sentTime = in.readLong();
        clientTime = in.readInt();
        read = in.readByte() != 0;
        sender = in.readString();
        archived = in.readByte() != 0;
        // Reads the length written by writeTypedArray, then builds each element through
        // MultipartEntry.CREATOR.
        entries = in.createTypedArray(MultipartEntry.CREATOR);
    }

    /**
     * Only filePath, size, mimeType and mimeCode are parceled. index is not written, so it is 0 after
     * unparceling.
     */
    public static class MultipartEntry implements Parcelable {
        public String filePath;
        public int size;
        public String mimeType;
        public int mimeCode;

        public int index;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(filePath);
            dest.writeInt(size);
            dest.writeString(mimeType);
            dest.writeInt(mimeCode);
        }

        public static final Parcelable.Creator<MultipartEntry> CREATOR = new Parcelable.Creator<MultipartEntry>() {
            @Override
            public MultipartEntry createFromParcel(Parcel in) {
                return new MultipartEntry(in);
            }

            @Override
            public MultipartEntry[] newArray(int size) {
                return new MultipartEntry[size];
            }
        };

        public MultipartEntry() {
        }

        /**
         * Reads the four fields in exactly the order writeToParcel writes them.
         */
        private MultipartEntry(Parcel in) {
            filePath = in.readString();
            size = in.readInt();
            mimeType = in.readString();
            mimeCode = in.readInt();
        }
    }
}
