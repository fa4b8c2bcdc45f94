/*
 * Consent request parameters taken from a builder; the builder's tagForUnderAgeOfConsent flag is
 * false until set.
 */
package app.util.callback;

public class ConsentRequestParameters {
    public static final class Builder {

        public boolean tagForUnderAgeOfConsent;
    }

    public final boolean tagForUnderAgeOfConsent;

    /**
     * Copies tagForUnderAgeOfConsent once, so later builder changes do not reach these parameters.
     */
    public ConsentRequestParameters(Builder builder) {
        this.tagForUnderAgeOfConsent = builder.tagForUnderAgeOfConsent;
    }
}
