/*
 * Maps the two player model kinds to their API strings, with CLASSIC as the fallback.
 */
package work.histolauncher.histoskins.common;

public enum PlayerModel {
    CLASSIC("classic"),
    SLIM("slim");

    private final String apiValue;

    PlayerModel(String apiValue) {
        this.apiValue = apiValue;
    }

    public String apiValue() {
        return apiValue;
    }

    public static PlayerModel fromApiValue(String value) {
        if (value == null || value.isBlank()) return CLASSIC;
        // Case and surrounding whitespace are ignored, so " SLIM " gives SLIM, while any other
        // value, such as "wide", gives CLASSIC.
        return "slim".equalsIgnoreCase(value.trim()) ? SLIM : CLASSIC;
    }
}
