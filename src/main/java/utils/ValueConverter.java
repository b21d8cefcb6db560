package utils;

public class ValueConverter {

    /**
     * The value as the given type, or the fallback when it is missing or can't be converted.
     * Numbers and numeric strings convert to any number type.
     */
    public static <T> T convert(Object value, Class<T> type, T fallback) {
        if (value == null) {
            return fallback;
        }
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        if (type == String.class) {
            return type.cast(String.valueOf(value));
        }
        try {
            Number number = value instanceof Number ? (Number) value : Double.valueOf(value.toString().trim());
            return cast(number, type);
        } catch (NumberFormatException | ClassCastException e) {
            return fallback;
        }
    }

    /**
     * A number as Integer, Long, Float or Double.
     */
    public static <T> T cast(Object value, Class<T> type) {
        Number number = (Number) value;
        if (type == Integer.class) {
            return type.cast(number.intValue());
        } else if (type == Long.class) {
            return type.cast(number.longValue());
        } else if (type == Float.class) {
            return type.cast(number.floatValue());
        } else if (type == Double.class) {
            return type.cast(number.doubleValue());
        }
        return type.cast(value);
    }
}
