package app.util.callback;

public class Result {
    public static final class ResultBuilder {

        public boolean enabled;
    }

    public final boolean enabled;

    /**
     * Copies enabled once, so later builder changes do not reach this Result.
     */
    public Result(ResultBuilder builder) {
        this.enabled = builder.enabled;
    }
}
