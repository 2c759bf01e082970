/*
 * Wraps a Voicemail so it can cross Android component boundaries. writeToParcel flattens nine
 * values in a fixed order, and the private Parcel constructor rebuilds a VoicemailImpl by reading
 * them back in that same order. Values that are not written, such as folder id, contact name,
 * transcription and the skipped flag, do not survive the trip.
 */
package com.dallenia.common.voicemail.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableVoicemail implements Parcelable {

  public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
    @Override
    public ParcelableVoicemail createFromParcel(Parcel parcel) {
      return new ParcelableVoicemail(parcel);
    }

    @Override
    public ParcelableVoicemail[] newArray(int size) {
      return new ParcelableVoicemail[size];
    }
  };

  private Voicemail voicemail;

  public ParcelableVoicemail(Voicemail voicemail) {
    this.voicemail = voicemail;
  }

  public Voicemail getVoicemail() {
    return voicemail;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    // The values are written through getters, so with a VoicemailImpl an unset id is written as
    // -1, an unset timestamp or duration as 0, and an unset flag as false. The rebuilt voicemail
    // then reports these values as set.
    parcel.writeLong(voicemail.getTimestampMillis());
    parcel.writeString(voicemail.getNumber());
    parcel.writeLong(voicemail.getId());
    parcel.writeLong(voicemail.getDuration());
    parcel.writeString(voicemail.getSourceId());
    parcel.writeString(voicemail.getSourcePackage());
    parcel.writeParcelable(voicemail.getUri(), flags);

    parcel.writeByte((byte) (voicemail.isRead() ? 1 : 0));
    parcel.writeByte((byte) (voicemail.hasContent() ? 1 : 0));
  }

  private ParcelableVoicemail(Parcel parcel) {
    // Each read must stay in the order writeToParcel used; adding a field means adding it at the
    // same position in both methods.
    voicemail =
        VoicemailImpl.createEmptyBuilder()
            .setTimestamp(parcel.readLong())
            .setNumber(parcel.readString())
            .setId(parcel.readLong())
            .setDuration(parcel.readLong())
            .setSourceId(parcel.readString())
            .setSourcePackage(parcel.readString())
            .setUri((Uri) parcel.readParcelable(null))
            .setIsRead(parcel.readByte() != 0)
            .setHasContent(parcel.readByte() != 0)
            .build();
  }
}
