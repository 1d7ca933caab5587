/*
 * Stand-in for the Comscore analytics client's publisher settings (see Analytics).
 */
package com.comscore;

/**
 * The builder's values pass unchanged into final fields, and values that were never set stay null
 * and false.
 */
public final class PublisherConfiguration {

    private final String publisherId;
    private final boolean secureTransmission;

    private PublisherConfiguration(Builder builder) {
        publisherId = builder.publisherId;
        secureTransmission = builder.secureTransmission;
    }

    public static final class Builder {
        private String publisherId;
        private boolean secureTransmission;

        public Builder publisherId(String publisherId) {
            this.publisherId = publisherId;
            return this;
        }

        public Builder secureTransmission(boolean secureTransmission) {
            this.secureTransmission = secureTransmission;
            return this;
        }

        public PublisherConfiguration build() {
            return new PublisherConfiguration(this);
        }
    }
}
