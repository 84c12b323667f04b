/*
 * Shows one row of seven day cells in the timeline pager and reports chosen days to the listener
 * held by TimelineFragment. newInstance stores the page settings in the arguments. onCreateView
 * finds the cells, and onActivityCreated must follow it: it resolves the highlight drawable, works
 * out the page's first day from the anchor time and direction, fills the seven dates, labels the
 * cells and wires the clicks. A date stored in the application is highlighted on the first page
 * that matches it and then cleared.
 */
package com.obnefen.milktime.k;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obnefen.milktime.InitApplication;
import com.obnefen.milktime.R;

import java.util.ArrayList;
import java.util.List;

import net.danlew.android.joda.DateUtils;

import org.joda.time.LocalDateTime;

/**
 * Week Row Fragment
 */
public class WeekRowFragment extends Fragment {

    /**
     * Slot 0 is Monday through slot 6 Sunday, and slot i shows pageDate plus i days. The slots are
     * null until onCreateView fills them.
     */
    private TextView[] dayViews = new TextView[7];

    private TextView monText;
    private TextView tueText;
    private TextView wenText;
    private TextView thuText;
    private TextView friText;
    private TextView satText;
    private TextView sunText;

    /**
     * Read from the arguments in onActivityCreated and null before that.
     */
    private TimelineFragment.Direction direction;

    //set once the stored selected date has been highlighted on this page
    private boolean selectionDone;

    /**
     * Holds the drawable id looked up by name in onActivityCreated. getIdentifier gives 0 when the
     * name is not found.
     */
    private int selectedBackground = 0;

    /**
     * Holds seven consecutive days from pageDate, added once in onActivityCreated. It is empty
     * before that, which setUserVisibleHint checks.
     */
    private List<LocalDateTime> dates = new ArrayList<>();
    private LocalDateTime selectedDate;
    /**
     * Holds the time passed to newInstance. pageDate is this value shifted by the direction.
     */
    private LocalDateTime anchorDate;
    private LocalDateTime pageDate;

    /**
     * Stops at the first null slot, so before onCreateView it clears nothing.
     */
    private void clearBackgrounds() {
        for (int i = 0; i < dayViews.length && dayViews[i] != null; i++) {
            dayViews[i].setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * The time is packed as epoch milliseconds under ARG_TIME, and q0 reads the same keys back
     * through getArguments(). t must not be null.
     */
    public static WeekRowFragment newInstance(int position, String drawableName,
                                              int highlightColor, int textColor,
                                              TimelineFragment.Direction direction, LocalDateTime t) {

        WeekRowFragment w = new WeekRowFragment();

        Bundle args = new Bundle();
        args.putInt(TimelineFragment.ARG_POSITION, position);
        args.putString(TimelineFragment.ARG_DRAWABLE_NAME, drawableName);
        args.putInt(TimelineFragment.ARG_HIGHLIGHT_COLOR, highlightColor);
        args.putInt(TimelineFragment.ARG_TEXT_COLOR, textColor);
        args.putSerializable(TimelineFragment.ARG_DIRECTION, direction);
        // Converted with the default time zone, and onActivityCreated rebuilds the time from these
        // milliseconds.
        args.putLong(TimelineFragment.ARG_TIME, t.toDate().getTime());

        w.setArguments(args);

        return w;

    }

    /**
     * Walks the seven days from pageDate and stops at today, and where must be 0 to 6. Example
     * with where 2 and today in slot 4: slots 0, 1 and 3 each set slot 2 to the argument text
     * colour, and slot 2 itself is not today so nothing changes there. Slot 4 turns red and the
     * loop ends, leaving slots 5 and 6 as they were. If today is the where slot itself, that slot
     * turns white instead.
     */
    private void updateTextColors(int where) {
        LocalDateTime tmpDate = pageDate;
        for (int i = 0; i < dayViews.length; i++) {
            if (where != i) {
                if (DateUtils.isToday(tmpDate)) {
                    dayViews[i].setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                    break;
                } else {
                    dayViews[where].setTextColor(getArguments().getInt(TimelineFragment.ARG_TEXT_COLOR));
                }
            } else {
                if (DateUtils.isToday(tmpDate)) {
                    dayViews[where].setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    break;
                }
            }
            tmpDate = tmpDate.plusDays(1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.weekcell, container, false);

        sunText = view.findViewById(R.id.sun_txt);
        monText = view.findViewById(R.id.mon_txt);
        tueText = view.findViewById(R.id.tue_txt);
        wenText = view.findViewById(R.id.wen_txt);
        thuText = view.findViewById(R.id.thu_txt);
        friText = view.findViewById(R.id.fri_txt);
        satText = view.findViewById(R.id.sat_txt);

        // Asks the layout holding Saturday and Sunday, and its ancestors, not to intercept touch
        // events.
        satText.getParent().requestDisallowInterceptTouchEvent(true);
        sunText.getParent().requestDisallowInterceptTouchEvent(true);

        // The index order runs from Monday, matching the dates list built in onActivityCreated.
        dayViews[0] = monText;
        dayViews[1] = tueText;
        dayViews[2] = wenText;
        dayViews[3] = thuText;
        dayViews[4] = friText;
        dayViews[5] = satText;
        dayViews[6] = sunText;

        return view;

    }

    /**
     * Clears every highlight first. Once dates exists, a LEFT page selects its slot 6 and a RIGHT
     * page its slot 0, with both listener flags true, and any other direction leaves the row
     * unhighlighted. The listener is fetched from TimelineFragment's static getter on each call.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        clearBackgrounds();

        if (isVisibleToUser && dates.size() > 0) {
            if (direction.equals(TimelineFragment.Direction.LEFT)) {
                dayViews[6].setBackgroundResource(selectedBackground);
                TimelineFragment.getDateListener().onDateSelected(dates.get(6), true, true);
                updateTextColors(6);
            } else if (direction.equals(TimelineFragment.Direction.RIGHT)) {
                dayViews[0].setBackgroundResource(selectedBackground);
                TimelineFragment.getDateListener().onDateSelected(dates.get(0), true, true);
                updateTextColors(0);
            }
        }

    }

    /**
     * Records and reports the day with changePager false, recolours the row, then draws the
     * highlight on slot i. An i outside 0 to 6 fails already in setSelectedDate.
     */
    public void selectDay(int i) {

        setSelectedDate(i, false);
        updateSelection(i);

        switch (i) {
            case 0:
                monText.setBackgroundResource(selectedBackground);
                break;
            case 1:
                tueText.setBackgroundResource(selectedBackground);
                break;
            case 2:
                wenText.setBackgroundResource(selectedBackground);
                break;
            case 3:
                thuText.setBackgroundResource(selectedBackground);
                break;
            case 4:
                friText.setBackgroundResource(selectedBackground);
                break;
            case 5:
                satText.setBackgroundResource(selectedBackground);
                break;
            case 6:
                sunText.setBackgroundResource(selectedBackground);
                break;
        }

    }

    /**
     * Sets slot i's text colour on each pass and clears the background of every other slot, then
     * lets updateTextColors mark today. The background of slot i is left for the caller to set.
     */
    public void updateSelection(int i) {

        for (int idx = 0; idx < dayViews.length; idx++) {
            //noinspection ConstantConditions
            dayViews[i].setTextColor(getArguments().getInt(TimelineFragment.ARG_TEXT_COLOR));
            if (i != idx) {
                dayViews[idx].setBackgroundColor(Color.TRANSPARENT);
            }
        }
        updateTextColors(i);
    }

    /**
     * The call is ignored while direction is still null, that is before onActivityCreated has read
     * it. After that it replaces the stored value.
     */
    public void setDirection(TimelineFragment.Direction d) {
        if (direction == null) {
            return;
        }
        direction = d;
    }

    /**
     * Notifies with changePager true, and highlighting is left to the caller.
     */
    public void selectAndNotify(int i) {
        setSelectedDate(i, true);
    }

    /**
     * The third argument is always false here, while setUserVisibleHint passes true.
     */
    public void setSelectedDate(int i, boolean notify) {
        // dates must already hold seven days, so this only works after onActivityCreated.
        selectedDate = dates.get(i);
        TimelineFragment.getDateListener().onDateSelected(selectedDate, notify, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The drawable name comes from the arguments and is looked up in
        // TimelineFragment.PACKAGE_NAME.
        selectedBackground = getActivity().getResources()
                .getIdentifier(getArguments().getString(
                        TimelineFragment.ARG_DRAWABLE_NAME), "drawable",
                        TimelineFragment.PACKAGE_NAME);

        direction = (TimelineFragment.Direction) getArguments().getSerializable(TimelineFragment.ARG_DIRECTION);
        anchorDate = new LocalDateTime(getArguments().getLong(TimelineFragment.ARG_TIME));

        int startDirection = 0;

        try {
            anchorDate.getDayOfMonth();
        } catch (Exception e) {
            //fall back to now if the stored date is invalid
            anchorDate = LocalDateTime.now();
        }

        // Example: with the anchor on day 10, LEFT starts the page on day 3, RIGHT on day 17, and
        // any other direction on day 10 itself.
        if (direction.equals(TimelineFragment.Direction.LEFT)) {
            startDirection = -7;
        } else if (direction.equals(TimelineFragment.Direction.RIGHT)) {
            startDirection = 7;
        }

        pageDate = anchorDate.plusDays(startDirection);

        LocalDateTime t = pageDate;

        // Holds the application-wide selected time. It is highlighted only when its calendar date
        // falls within this page's seven days.
        selectedDate = ((InitApplication) getActivity().getApplication()).getLastSyncTime();

        // Every cell starts in the argument text colour before today and the selection are marked.
        sunText.setTextColor(getArguments().getInt(TimelineFragment.ARG_TEXT_COLOR));
        monText.setTextColor(getArguments().getInt(TimelineFragment.ARG_TEXT_COLOR));
        tueText.setTextColor(getArguments().getInt(TimelineFragment.ARG_TEXT_COLOR));
        wenText.setTextColor(getArguments().getInt(TimelineFragment.ARG_TEXT_COLOR));
        thuText.setTextColor(getArguments().getInt(TimelineFragment.ARG_TEXT_COLOR));
        friText.setTextColor(getArguments().getInt(TimelineFragment.ARG_TEXT_COLOR));
        satText.setTextColor(getArguments().getInt(TimelineFragment.ARG_TEXT_COLOR));

        for (int i = 0; i < 7; i++) {

            //highlight the stored selected date once if it falls on this page
            if (selectedDate != null && !selectionDone && selectedDate.toLocalDate().equals(t.toLocalDate())) {
                // The match compares the calendar dates. selectionDone limits the highlight to the
                // first matching slot.
                dayViews[i].setBackgroundResource(selectedBackground);
                // updateSelection works here although dates is still partial, since
                // updateTextColors walks from pageDate instead. Afterwards the application value
                // is set to null, so pages built later no longer match it.
                updateSelection(i);
                selectionDone = true;
                ((InitApplication) getActivity().getApplication()).setLastSyncTime(null);
            }

            dates.add(t);
            t = t.plusDays(1);
        }

        // Each cell shows only the day of the month of its date.
        monText.setText(Integer.toString(dates.get(0).getDayOfMonth()));
        tueText.setText(Integer.toString(dates.get(1).getDayOfMonth()));
        wenText.setText(Integer.toString(dates.get(2).getDayOfMonth()));
        thuText.setText(Integer.toString(dates.get(3).getDayOfMonth()));
        friText.setText(Integer.toString(dates.get(4).getDayOfMonth()));
        satText.setText(Integer.toString(dates.get(5).getDayOfMonth()));
        sunText.setText(Integer.toString(dates.get(6).getDayOfMonth()));

        // Each cell click reports its day with changePager true and refreshList false, then
        // highlights itself and recolours the row. Sunday is slot 6.
        sunText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAndNotify(6);
                sunText.setBackgroundResource(selectedBackground);
                updateSelection(6);
            }
        });

        monText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAndNotify(0);
                monText.setBackgroundResource(selectedBackground);
                updateSelection(0);
            }
        });

        tueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAndNotify(1);
                tueText.setBackgroundResource(selectedBackground);
                updateSelection(1);
            }
        });

        wenText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAndNotify(2);
                wenText.setBackgroundResource(selectedBackground);
                updateSelection(2);
            }
        });

        thuText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAndNotify(3);
                thuText.setBackgroundResource(selectedBackground);
                updateSelection(3);
            }
        });

        friText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAndNotify(4);
                friText.setBackgroundResource(selectedBackground);
                updateSelection(4);
            }
        });

        satText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAndNotify(5);
                satText.setBackgroundResource(selectedBackground);
                updateSelection(5);
            }
        });

    }
}
