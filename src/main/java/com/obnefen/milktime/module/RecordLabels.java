/*
 * Maps the app's numeric codes for record types, breast-feeding sides and poo/pee kinds to
 * localized display strings from Resources. Each method is a switch over a fixed set of codes and
 * returns an empty string for any code it does not list.
 */
package com.obnefen.milktime.module;

import android.content.res.Resources;

import com.obnefen.milktime.R;

public class RecordLabels {
    /**
     * Lists the codes 0 to 14, which are exactly the cases getTypeName handles.
     */
    public static final int[] typeIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};

    public static String getTypeName(Resources _resources, int type) {
        switch (type) {
            case 0:
                return _resources.getString(R.string.kType_BreastFeeding);
            case 1:
                return _resources.getString(R.string.kType_PowderedMilk);
            case 2:
                return _resources.getString(R.string.kType_Milking);
            case 3:
                return _resources.getString(R.string.kType_Sleep);
            case 4:
                return _resources.getString(R.string.kType_PooPee);
            case 5:
                return _resources.getString(R.string.kType_Pump);
            case 6:
                return _resources.getString(R.string.kType_Memo);
            case 7:
                return _resources.getString(R.string.Height);
            case 8:
                return _resources.getString(R.string.Weight);
            case 9:
                return _resources.getString(R.string.Vaccination);
            case 10:
                return _resources.getString(R.string.BabyFood);
            case 11:
                return _resources.getString(R.string.Temperature);
            case 12:
                return _resources.getString(R.string.Medicine);
            case 13:
                return _resources.getString(R.string.Bath);
            case 14:
                return _resources.getString(R.string.Walk);
        }
        return "";
    }

    public static String getBreastSideName(Resources _resources, int type) {
        switch (type) {
            case 0:
                return _resources.getString(R.string.kBreastFeedingType_Left);
            case 1:
                return _resources.getString(R.string.kBreastFeedingType_Right);
            case 2:
                return _resources.getString(R.string.kBreastFeedingType_Milk);
            case 3:
                return _resources.getString(R.string.both);
        }
        return "";
    }

    /**
     * The codes here start at 2, so 0, 1 and anything above 5 give an empty string.
     */
    public static String getPooPeeTypeName(Resources _resources, int type) {
        switch (type) {
            case 2:
                return _resources.getString(R.string.pooPeeTypePoo);
            case 3:
                return _resources.getString(R.string.pooPeeTypePee);
            case 4:
                return _resources.getString(R.string.pooPeeTypePooAndPee);
            case 5:
                return _resources.getString(R.string.pooPeeTypeNone);
        }
        return "";
    }
}
