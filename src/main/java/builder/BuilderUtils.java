package builder;

public final class BuilderUtils {
    /**
     * The class declares no other members.
     */
    private BuilderUtils() {
        // Hide the public constructor to avoid initialization of the class.
    }
}
