/*
 * Reads and builds comma-separated feeding entry lists whose elements are the codes "0" to "3",
 * and turns them into type numbers or display labels. buildEntryList writes a list from two
 * durations, and getFeedType and getFirstEntryType read one back. describeFirstEntry chains
 * appendEntryLabel, which uses appendArrow to join the labels. All methods are static and share no
 * state.
 */
package com.obnefen.milktime.module;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.obnefen.milktime.R;

public class FeedingHelper {

    /**
     * @return 0 for left, 1 for right, 3 for both
     */
    public static int getFeedType(String input) {
        // Null or empty input gives -1. Any element other than "0" or "1" counts as both sides. A
        // list with no elements, such as ",", falls through to the last return of 3. For example,
        // "0," gives 0 and "0,2" gives 3.
        if (TextUtils.isEmpty(input))
            return -1;

        boolean isLeft = false;
        boolean isRight = false;
        String[] inputArray = input.split(",");

        for (int i = 0; i < inputArray.length; i++) {
            if (String.valueOf(0).equals(inputArray[i]))
                isLeft = true;
            else if (String.valueOf(1).equals(inputArray[i]))
                isRight = true;
            else {
                isLeft = true;
                isRight = true;
            }
        }

        if (isLeft && isRight)
            return 3;
        if (isLeft && !isRight)
            return 0;
        if (!isLeft && isRight)
            return 1;

        return 3;
    }

    public static String describeFirstEntry(Resources r, String text, int feedHabit) {
        if (TextUtils.isEmpty(text))
            return "";
        String ret = "";
        String[] inputArray = text.split(",");
        for (int i = 0; i < inputArray.length; i++) {
            String element = inputArray[i];
            ret = appendEntryLabel(r, element, ret, feedHabit);
            // Breaks after index 1, so at most two elements are labelled: "0,1,0" gives the left
            // label, an arrow, then the right label.
            if (i > 0)
                break;
        }
        return ret;
    }

    /**
     * Reads only the first element. "2" gives 2 only when feedHabit is 2 and 1 otherwise, and an
     * unknown code gives -1.
     */
    public static int getFirstEntryType(String text, int feedHabit) {
        if (TextUtils.isEmpty(text))
            return -1;
        int ret = -1;
        String[] inputArray = text.split(",");
        if (inputArray.length > 0) {
            String first = inputArray[0];
            if (first.equals(String.valueOf(0)))
                ret = 0;
            else if (first.equals(String.valueOf(1)))
                ret = 1;
            else if (first.equals(String.valueOf(2))) {
                if (feedHabit == 2)
                    ret = 2;
                else
                    ret = 1;
            } else if (first.equals(String.valueOf(3)))
                ret = 3;
        }
        return ret;
    }

    /**
     * The starting side comes first, and a side whose duration is zero or negative is left out.
     * isStartFromLeft false with both durations positive gives "1,0". isStartFromLeft true with
     * rightDuration 0 gives "0".
     */
    public static String buildEntryList(boolean isStartFromLeft, int leftDuration, int rightDuration) {
        String intervals = "";

        if (isStartFromLeft) {
            if (leftDuration > 0)
                intervals += "0";

            if (rightDuration > 0)
                if (intervals.equals(""))
                    intervals += "1";
                else
                    intervals += ",1";

        } else {
            if (rightDuration > 0)
                intervals += "1";

            if (leftDuration > 0)
                if (intervals.equals(""))
                    intervals += "0";
                else
                    intervals += ",0";
        }

        return intervals;
    }

    public static String appendArrow(String ret) {
        return TextUtils.isEmpty(ret) ? "" : ret + "\u2192";
    }

    /**
     * An unknown element returns ret unchanged. Code "2" uses type name 2 only when feedHabit is
     * 2.
     */
    public static String appendEntryLabel(Resources r, String element, String ret, int feedHabit) {
        if (element.equals(String.valueOf(0)))
            ret = appendArrow(ret) + RecordLabels.getBreastSideName(r, 0);
        else if (element.equals(String.valueOf(1)))
            ret = appendArrow(ret) + RecordLabels.getBreastSideName(r, 1);
        else if (element.equals(String.valueOf(2))) {
            if (feedHabit == 2)
                ret = appendArrow(ret) + RecordLabels.getTypeName(r, 2);
            else
                ret = appendArrow(ret) + RecordLabels.getTypeName(r, 1);
        } else if (element.equals(String.valueOf(3)))
            ret = appendArrow(ret) + RecordLabels.getBreastSideName(r, 3);
        return ret;
    }

    public static String getAmountLabel(Context context, String amount) {
        if (amount == null || amount.isEmpty())
            return context.getResources().getString(R.string.AmountLabelMl);
        else
            return amount;
    }
}
