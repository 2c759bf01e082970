package com.dallenia.omtp.provider;

/**
 * One carrier's OMTP settings, chosen by the SIM's MCC/MNC and group id.
 */
public class OmtpProviderInfo {

    private final String mccMnc;
    private final String omtpVersion;
    private final String vvmType;
    private final String phoneNumber;
    private final String host;
    private final short port;
    private final String groupId;
    private final String dateFormat;
    private final boolean enabled;

    private OmtpProviderInfo(Builder builder) {
        this.mccMnc = builder.mccMnc;
        this.omtpVersion = builder.omtpVersion;
        this.vvmType = builder.vvmType;
        this.phoneNumber = builder.phoneNumber;
        this.host = builder.host;
        this.port = builder.port;
        this.groupId = builder.groupId;
        this.dateFormat = builder.dateFormat;
        this.enabled = builder.enabled;
    }

    public String getMccMnc() {
        return mccMnc;
    }

    public String getOmtpVersion() {
        return omtpVersion;
    }

    public String getVvmType() {
        return vvmType;
    }

    /** The number that OMTP SMS requests go to. */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getHost() {
        return host;
    }

    public short getPort() {
        return port;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public static class Builder {
        private String mccMnc;
        private String omtpVersion;
        private String vvmType;
        private String phoneNumber;
        private String host;
        private short port;
        private String groupId;
        private String dateFormat;
        private boolean enabled;

        public Builder setMccMnc(String mccMnc) {
            this.mccMnc = mccMnc;
            return this;
        }

        public Builder setOmtpVersion(String omtpVersion) {
            this.omtpVersion = omtpVersion;
            return this;
        }

        public Builder setVvmType(String vvmType) {
            this.vvmType = vvmType;
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setPort(short port) {
            this.port = port;
            return this;
        }

        public Builder setGroupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder setDateFormat(String dateFormat) {
            this.dateFormat = dateFormat;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public OmtpProviderInfo build() {
            return new OmtpProviderInfo(this);
        }
    }
}
