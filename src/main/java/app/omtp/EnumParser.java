package app.omtp;

/**
 * Finds the constant of a keyed enum by its OMTP code.
 */
public final class EnumParser {

    private EnumParser() {
    }

    /** @throws IllegalArgumentException when no constant has the code */
    public static <T extends Enum<T> & KeyedEnum> T parse(String code, Class<T> cls) {
        for (T constant : cls.getEnumConstants()) {
            if (constant.getCode().equals(code)) {
                return constant;
            }
        }
        throw new IllegalArgumentException("No " + cls.getSimpleName() + " with code " + code);
    }
}
