/*
 * Immutable Voicemail that keeps every value in a nullable wrapper, so null means not set and each
 * has method is just a null check. Instances come only from the nested Builder, which the static
 * factories provide: an empty builder, a full copy of any Voicemail, a copy that omits identity
 * fields, and presets for insertion or update. Getters with primitive return types fall back to
 * defaults when a value is unset: 0 for duration and timestamp, -1 for id, false for flags.
 */
package com.dallenia.common.voicemail.data;

import android.net.Uri;

import com.google.gson.annotations.Expose;

public final class VoicemailImpl implements Voicemail {

    public static VoicemailImpl.Builder createCopyBuilder(Voicemail voicemail) {
        // Copies each value the source reports as set. hasContent is copied without a check, so an
        // unset source flag becomes an explicit false, and hasContentIsSet returns true on the
        // copy.
        VoicemailImpl.Builder builder =
                (new VoicemailImpl.Builder()).setHasContent(voicemail.hasContent());
        if (voicemail.hasDuration()) {
            builder.setDuration(voicemail.getDuration());
        }
        if (voicemail.hasId()) {
            builder.setId(voicemail.getId());
        }
        if (voicemail.hasNumber()) {
            builder.setNumber(voicemail.getNumber());
        }
        if (voicemail.hasRead()) {
            builder.setIsRead(voicemail.isRead());
        }
        if (voicemail.hasSourceId()) {
            builder.setSourceId(voicemail.getSourceId());
        }
        if (voicemail.hasSourcePackage()) {
            builder.setSourcePackage(voicemail.getSourcePackage());
        }
        if (voicemail.hasTimestampMillis()) {
            builder.setTimestamp(voicemail.getTimestampMillis());
        }
        if (voicemail.hasUri()) {
            builder.setUri(voicemail.getUri());
        }
        if (voicemail.hasSkipped()) {
            builder.setTUISkipped(voicemail.isSkipped());
        }
        if (voicemail.hasFolderId()) {
            builder.setFolderId(voicemail.getFolderId());
        }
        if (voicemail.hasContactName()) {
            builder.setContactName(voicemail.getContactName());
        }
        if (voicemail.hasVttTranscription()) {
            builder.setVttTranscription(voicemail.getVttTranscription());
        }
        return builder;
    }
    
    public static VoicemailImpl.Builder createEmptyBuilder() {
        return new VoicemailImpl.Builder();
    }
    
    /**
     * Sets only the number and timestamp; id, uri and every flag stay unset unless the caller adds
     * them.
     */
    public static VoicemailImpl.Builder createForInsertion(long timestamp, String number) {
        return new VoicemailImpl.Builder().setNumber(number).setTimestamp(timestamp);
    }
    
    /**
     * Sets only the id, so no other value is written unless the caller adds it to the builder.
     */
    public static VoicemailImpl.Builder createForUpdate(long id) {
        return new VoicemailImpl.Builder().setId(id);
    }
    
    public static VoicemailImpl.Builder createMovableBuilder(Voicemail voicemail) {
        // Works like createCopyBuilder but leaves out the id, uri, hasContent and skipped flag, so
        // the result carries the message details without the identity of its source record.
        VoicemailImpl.Builder builder =  new VoicemailImpl.Builder();
        if (voicemail.hasDuration()) {
            builder.setDuration(voicemail.getDuration());
        }
        if (voicemail.hasNumber()) {
            builder.setNumber(voicemail.getNumber());
        }
        if (voicemail.hasRead()) {
            builder.setIsRead(voicemail.isRead());
        }
        if (voicemail.hasSourceId()) {
            builder.setSourceId(voicemail.getSourceId());
        }
        if (voicemail.hasSourcePackage()) {
            builder.setSourcePackage(voicemail.getSourcePackage());
        }
        if (voicemail.hasTimestampMillis()) {
            builder.setTimestamp(voicemail.getTimestampMillis());
        }
        if (voicemail.hasFolderId()) {
            builder.setFolderId(voicemail.getFolderId());
        }
        if (voicemail.hasContactName()) {
            builder.setContactName(voicemail.getContactName());
        }
        if (voicemail.hasVttTranscription()) {
            builder.setVttTranscription(voicemail.getVttTranscription());
        }
        return builder;
    }
    
    /**
     * The parameters are positional and several share a type (sourcePackage then sourceId are both
     * Strings), so build must pass them in exactly this order.
     */
    private VoicemailImpl(Long timestamp, String number, Long id, Long duration,
            String sourcePackage, String sourceId, Uri uri, Boolean isRead, Boolean isSkipped,
            Boolean hasContent, Integer folderId, String contactName, String vttTranscription) {
        mId = id;
        mNumber = number;
        mDuration = duration;
        mTimestamp = timestamp;
        mSourcePackage = sourcePackage;
        mSourceId = sourceId;
        mUri = uri;
        mIsRead = isRead;
        mIsSkipped = isSkipped;
        mHasContent = hasContent;
        mFolderId = folderId;
        mContactName = contactName;
        mVttTranscription = vttTranscription;
    }
    
    @Expose
    private final String mSourceId;
    
    @Expose
    private final Long mTimestamp;
    
    @Expose
    private final String mNumber;
    
    @Expose
    private final Long mId;
    
    @Expose
    private final Long mDuration;
    
    @Expose
    private final String mSourcePackage;
    
    private final Uri mUri;
    
    @Expose
    private final Boolean mIsRead;
    
    @Expose
    private final Boolean mIsSkipped;
    
    @Expose
    private final Boolean mHasContent;
    
    private final Integer mFolderId;
    
    @Expose
    private String mContactName;
    
    @Expose
    private String mVttTranscription;
    
    public String getContactName() {
        return mContactName;
    }
    
    public long getDuration() {
        if (hasDuration()) {
            return mDuration;
        }
        return 0;
    }

    public int getFolderId() {
        // Unboxes without a has check, so it needs hasFolderId to be true; unboxing a null Integer
        // throws NullPointerException.
        return mFolderId;
    }
    
    public long getId() {
        if (hasId()) {
            return mId;
        }
        // -1 only marks a missing id and is never stored, so hasId stays false.
        return -1;
    }
    
    public String getNumber() {
        return mNumber;
    }
    
    public String getSourceId() {
        return mSourceId;
    }
    
    public String getSourcePackage() {
        return mSourcePackage;
    }
    
    public long getTimestampMillis() {
        if (hasTimestampMillis()) {
            return mTimestamp;
        }
        return 0;
    }
    
    public Uri getUri() {
        return mUri;
    }
    
    public String getVttTranscription() {
        return mVttTranscription;
    }
    
    public boolean hasContactName() {
        return mContactName != null;
    }
    
    public boolean hasContent() {
        if (hasContentIsSet()) {
            // Reached only when the flag is non-null, so the unboxing cannot meet a null.
            return mHasContent;
        }
        return false;
    }
    
    public boolean hasContentIsSet() {
        return mHasContent != null;
    }

    public boolean hasDuration() {
        return mDuration != null;
    }
    
    public boolean hasFolderId() {
        return mFolderId != null;
    }
    
    public boolean hasId() {
        return mId != null;
    }
    
    public boolean hasNumber() {
        return mNumber != null;
    }
    
    public boolean hasRead() {
        return mIsRead != null;
    }
    
    public boolean hasSkipped() {
        return mIsSkipped != null;
    }

    public boolean hasSourceId() {
        return mSourceId != null;
    }
    
    public boolean hasSourcePackage() {
        return mSourcePackage != null;
    }
    
    public boolean hasTimestampMillis() {
        return mTimestamp != null;
    }
    
    public boolean hasUri() {
        return mUri != null;
    }
    
    public boolean hasVttTranscription() {
        return mVttTranscription != null;
    }
    
    public boolean isRead() {
        if (hasRead()) {
            return mIsRead;
        }
        return false;
    }
    
    public boolean isSkipped() {
        if (hasSkipped()) {
            return mIsSkipped;
        }
        return false;
    }
    
    public String toString() {
        // The label mProviderData prints mSourceId, and the transcription appears only as a
        // boolean rather than its text.
        return "VoicemailImpl [mProviderData=" + mSourceId + ", mTimestamp=" + mTimestamp +
                ", mNumber=" + mNumber + ", mId=" + mId + ", mDuration=" + mDuration +
                ", mSourcePackage=" + mSourcePackage + ", mUri=" + mUri + ", mIsRead=" + mIsRead +
                ", mISkipped=" + mIsSkipped + ", mHasContent=" + mHasContent +
                " mFolderId=" + mFolderId + 
                " mContactName=" + mContactName +
                " hasVttTranscription=" + hasVttTranscription() + "]";
    }

    /**
     * Builder object for {@link VoicemailImpl}.
     */
    public static class Builder {

        /**
         * These fields mirror those of VoicemailImpl. Each stays null until its setter runs, and
         * build passes it through unchanged, so an unset builder field becomes an unset value on
         * the voicemail.
         */
        private Long mBuilderDuration;
        private Integer mBuilderFolderId;
        private Boolean mBuilderHasContent;
        private Long mBuilderId;
        private Boolean mBuilderIsRead;
        private Boolean mBuilderIsSkipped;
        private String mBuilderNumber;
        private String mBuilderSourceId;
        private String mBuilderSourcePackage;
        private Long mBuilderTimestamp;
        private Uri mBuilderUri;
        private String mContactName;
        private String mVttTranscription;
        
        public VoicemailImpl build() {
            // A builder can be built more than once. Each call makes a new voicemail from the
            // current fields, and later setter calls do not change voicemails already built.
            return new VoicemailImpl(mBuilderTimestamp, mBuilderNumber, mBuilderId,
                    mBuilderDuration, mBuilderSourcePackage, mBuilderSourceId, mBuilderUri,
                    mBuilderIsRead, mBuilderIsSkipped, mBuilderHasContent, mBuilderFolderId,
                    mContactName, mVttTranscription);
        }
        
        /**
         * Passing null leaves the contact name unset. The primitive setters, such as setDuration,
         * always mark their value as set.
         */
        public Builder setContactName(String contactName) {
            mContactName = contactName;
            return this;
        }
        
        public Builder setDuration(long duration) {
            // Autoboxing marks the duration as set even when it is 0, so hasDuration becomes true.
            mBuilderDuration = duration;
            return this;
        }

        public Builder setFolderId(int folderId) {
            mBuilderFolderId = folderId;
            return this;
        }
        
        public Builder setHasContent(boolean hasContent) {
            mBuilderHasContent = hasContent;
            return this;
        }
        
        public Builder setId(long id) {
            mBuilderId = id;
            return this;
        }

        public Builder setIsRead(boolean isRead) {
            mBuilderIsRead = isRead;
            return this;
        }

        public Builder setNumber(String number) {
            mBuilderNumber = number;
            return this;
        }
        
        public Builder setSourceId(String sourceId) {
            mBuilderSourceId = sourceId;
            return this;
        }
        
        public Builder setSourcePackage(String sourcePackage) {
            mBuilderSourcePackage = sourcePackage;
            return this;
        }
        
        /**
         * Feeds both isSkipped and hasSkipped on the built voicemail.
         */
        public Builder setTUISkipped(boolean isSkipped) {
            mBuilderIsSkipped = isSkipped;
            return this;
        }
        
        public Builder setTimestamp(long timestamp) {
            mBuilderTimestamp = timestamp;
            return this;
        }
        
        public Builder setUri(Uri uri) {
            mBuilderUri = uri;
            return this;
        }

        public Builder setVttTranscription(String vttTranscription) {
            mVttTranscription = vttTranscription;
            return this;
        }

    }

}
