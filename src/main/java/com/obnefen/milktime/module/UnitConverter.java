/*
 * Converts and formats body measurements between unit codes given as ints. Lengths use cmPerFoot,
 * with codes 0 and 2 on one side and code 1 on the other. Weights use lbPerKg and a factor of
 * 1000, with codes 0 and 2, code 1 and code 3. Every converted value is rounded to one decimal
 * place through Math.round of ten times the value. When the source unit code string is empty, the
 * source unit is guessed from the size of the number. The format methods then print the result
 * with one decimal, or two for code 1, using the default locale's decimal separator.
 */
package com.obnefen.milktime.module;

import java.math.BigDecimal;

public class UnitConverter {
    private static float lbPerKg = 2.205f;
    private static float cmPerFoot = 30.48f;

    public static String formatDecimal(BigDecimal theNumber){
        // A value equal to its whole part prints with no decimals, so 3.0 gives "3". Other values
        // print in BigDecimal's own text, which keeps the stored scale, so 2.50 stays "2.50".
        if (theNumber.floatValue() == (long) theNumber.floatValue())
            return String.format("%d", theNumber.longValue());
        else
            return String.format("%s", theNumber);
    }

    public static float convertValue(float originValue, int originType, int targetType) {
        switch (targetType) {
            case 0:
            case 2:
                if (originType != 1) return originValue;

                // For example, 2 becomes 60.96, round(609.6) is 610, and the result is 61.0.
                originValue *= cmPerFoot;
                int temp = Math.round(originValue * 10);
                return temp / 10f;

            case 1:
                if (originType != 0 && originType != 2) return originValue;

                originValue /= cmPerFoot;
                temp = Math.round(originValue * 10);
                return temp / 10f;

            default:
                return originValue;
        }
    }

    public static float convertStringValue(float originValue, String originInputType, int targetType) {
        float targetValue;
        if (originInputType == null || originInputType.isEmpty()) {
            targetValue = toMetricValue(originValue, targetType);
        } else {
            targetValue = convertValue(originValue, Integer.parseInt(originInputType), targetType);
        }
        return targetValue;
    }

    public static String formatWithUnit(float number, String orgInputType, boolean showUnit, int toInputType, String unit) {
        if (toInputType == 1) {
            return String.format("%.2f", convertStringValue(number, orgInputType, toInputType)) + (!showUnit ? "" : unit);
        }
        return String.format("%.1f", convertStringValue(number, orgInputType, toInputType)) + (!showUnit ? "" : unit);
    }

    public static float toMetricValue(float value, int type) {
        switch (type) {
            case 0:
            case 2:
                // With no stated source unit, a value of 10 or less is taken as the other unit and
                // multiplied by cmPerFoot. Larger values are returned unchanged. Code 1 works the
                // other way round, dividing values of 10 or more.
                if (value <= 10) {
                    float f = value * cmPerFoot;
                    int temp = Math.round(f * 10);
                    return temp / 10f;
                }
                return value;

            case 1:
                if (value >= 10) {
                    float f = value / cmPerFoot;
                    int temp = Math.round(f * 10);
                    return temp / 10f;
                }
                return value;

            default:
                return value;
        }
    }

    public static float normalizeWeight(float v, int type) {
        switch (type) {
            case 0:
            case 1:
            case 2:
                // With no stated source unit, codes 0 to 2 take 1000 or more as the smaller unit
                // and divide by 1000, so 3500 gives 3.5. Code 3 takes values under 200 as the
                // larger unit and multiplies them by 1000.
                if (v >= 1000) {
                    float f = v / 1000;
                    int temp = Math.round(f * 10);
                    return temp / 10f;
                }
                return v;

            case 3:
                if (v < 200) {
                    float f = v * 1000;
                    int temp = Math.round(f * 10);
                    return temp / 10f;
                }
                return v;

            default:
                return v;
        }
    }

    public static float convertUnitValue(float v, int from, int to) {
        switch (to) {
            case 0:
            case 2:
                if (from == 1) {
                    // For example, from code 1 to code 0, 10 / 2.205 is about 4.535, round(45.35)
                    // is 45, and the result is 4.5.
                    float f = v / lbPerKg;
                    int temp = Math.round(f * 10);
                    return temp / 10f;
                }
                if (from == 3) {
                    float f = v / 1000;
                    int temp = Math.round(f * 10);
                    return temp / 10f;
                }
                return v;

            case 1:
                if (from == 0 || from == 2) {
                    float f = v * lbPerKg;
                    int temp = Math.round(f * 10);
                    return temp / 10f;
                }
                if (from == 3) {
                    float f = v / 1000 * lbPerKg;
                    int temp = Math.round(f * 10);
                    return temp / 10f;
                }
                return v;

            case 3:
                if (from == 1) {
                    float f = v / lbPerKg * 1000;
                    int temp = Math.round(f * 10);
                    return temp / 10f;
                }
                if (from == 0 || from == 2) {
                    float f = v * 1000;
                    int temp = Math.round(f * 10);
                    return temp / 10f;
                }
                return v;

            default:
                return v;
        }
    }

    /**
     * An empty or null source code goes to normalizeWeight. Otherwise the code must be an integer
     * string, since Integer.parseInt throws on anything else.
     */
    public static float convertUnitString(float v, String from, int to) {
        float f;
        if (from == null || from.isEmpty()) {
            f = normalizeWeight(v, to);
        } else {
            f = convertUnitValue(v, Integer.parseInt(from), to);
        }
        return f;
    }

    public static String formatWeightWithUnit(float v, String from, Boolean showUnit, int to, String unit) {
        if (to == 1) {
            return String.format("%.2f", convertUnitString(v, from, to)) + (!showUnit ? "" : unit);
        } else {
            return String.format("%.1f", convertUnitString(v, from, to)) + (!showUnit ? "" : unit);
        }
    }

    /**
     * Whole values print without a decimal part, so 2.0 gives "2". Other values use Float's own
     * text, so 2.5 gives "2.5".
     */
    public static String formatFloat(float value) {
        if (value == 0) {
            return "0";
        } else if (value == (long) value) {
            return String.format("%d", (long) value);
        } else {
            return String.format("%s", value);
        }
    }

    /**
     * The number typed in an input field. A comma, the decimal separator that some locales type,
     * reads as a point. Empty text, or text that is no number such as a lone ".", gives 0.
     */
    public static float parseNumber(CharSequence text) {
        try {
            return Float.parseFloat(text.toString().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
