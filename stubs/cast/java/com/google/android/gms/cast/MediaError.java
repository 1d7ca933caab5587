// Stand-in for the Cast framework (Play Services): the error a receiver reports for a failed request.
package com.google.android.gms.cast;

public class MediaError {
    private final Integer detailedErrorCode;
    private final String reason;

    MediaError(Integer detailedErrorCode, String reason) {
        this.detailedErrorCode = detailedErrorCode;
        this.reason = reason;
    }

    public Integer getDetailedErrorCode() {
        return detailedErrorCode;
    }

    public String getReason() {
        return reason;
    }
}
