/*
 * Three quality levels, each tied to a lower-case string; toString returns that string and
 * fromString maps it back.
 */
package com.ls.iris.apps.recorder.ui;

public enum QualityLevel {

    HIGH("high"),
    MEDIUM("medium"),
    LOW("low");

    private final String value;

    QualityLevel(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    public static QualityLevel fromString(String qualityStr) {
        switch (qualityStr) {
            case "high":
                return QualityLevel.HIGH;
            case "medium":
                return QualityLevel.MEDIUM;
            case "low":
                return QualityLevel.LOW;
            default:
                // Any other string, including a different case such as "High", throws; a null
                // argument fails in the switch with a NullPointerException.
                throw new IllegalArgumentException(qualityStr);
        }
    }

}
