package com.obnefen.milktime.k;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnefen.milktime.R;
import com.obnefen.milktime.utils.WeekCalendar;

import org.joda.time.LocalDateTime;

/**
 * The week strip: one WeekRowFragment page a week, Monday to Sunday, swiped left for earlier
 * weeks. A page swiped to from the right (LEFT) selects its Sunday, one from the left (RIGHT) its
 * Monday. The host activity is the date listener.
 */
public class TimelineFragment extends Fragment {
    public enum Direction { LEFT, RIGHT, NONE }

    public static final String ARG_POSITION = "position";
    public static final String ARG_DRAWABLE_NAME = "drawable_name";
    public static final String ARG_HIGHLIGHT_COLOR = "highlight_color";
    public static final String ARG_TEXT_COLOR = "text_color";
    public static final String ARG_DIRECTION = "direction";
    public static final String ARG_TIME = "time";
    public static final String PACKAGE_NAME = "com.obnefen.milktime";

    /** The page of the current week; earlier weeks lie to its left. */
    private static final int CURRENT_WEEK = 520;
    private static DateSelectionListener dateListener;

    public static DateSelectionListener getDateListener() {
        return dateListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        dateListener = (DateSelectionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewPager pager = (ViewPager) inflater.inflate(R.layout.fragment_timeline, container, false);
        WeekCalendar calendar = new WeekCalendar(getActivity());
        LocalDateTime weekStart = WeekCalendar.getWeekStart(calendar.getToday());
        final LocalDateTime monday = weekStart != null ? weekStart : calendar.getToday();
        final int textColor = ContextCompat.getColor(getContext(), R.color.textDark);
        final int highlightColor = ContextCompat.getColor(getContext(), R.color.colorBf);
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            private int shown = CURRENT_WEEK;

            /** Tells the page being entered which way it was swiped to before it becomes visible. */
            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object page) {
                if (position != shown) {
                    ((WeekRowFragment) page).setDirection(position > shown ? Direction.RIGHT : Direction.LEFT);
                    shown = position;
                }
                super.setPrimaryItem(container, position, page);
            }

            @Override
            public Fragment getItem(int position) {
                int weeks = position - CURRENT_WEEK;
                Direction direction = weeks < 0 ? Direction.LEFT : weeks > 0 ? Direction.RIGHT : Direction.NONE;
                // the page shifts its anchor by -7 (LEFT) or 7 (RIGHT) days
                LocalDateTime anchor = monday.plusWeeks(weeks).plusDays(direction == Direction.LEFT ? 7 : direction == Direction.RIGHT ? -7 : 0);
                return WeekRowFragment.newInstance(position, "day_selected", highlightColor, textColor, direction, anchor);
            }

            @Override
            public int getCount() {
                return CURRENT_WEEK + 1;
            }
        });
        pager.setCurrentItem(CURRENT_WEEK);
        return pager;
    }
}
