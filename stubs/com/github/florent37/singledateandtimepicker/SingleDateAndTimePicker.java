// Stand-in for florent37 SingleDateAndTimePicker: date and 24 h time spinners in one view.
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SingleDateAndTimePicker extends LinearLayout {
    private final DatePicker datePicker;
    private final TimePicker timePicker;
    private final List<OnDateChangedListener> listeners = new ArrayList<>();
    private boolean settingDate;
    private Date shownDate;

    public interface OnDateChangedListener {
        void onDateChanged(String displayed, Date date);
    }

    public SingleDateAndTimePicker(Context context) {
        this(context, null);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // The Holo theme's date and time pickers are the spinner ones.
        Context spinners = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light);
        // Built from the platform DatePicker and TimePicker in their Holo spinner style, where the
        // library draws its own wheel pickers for day, hour and minute.
        datePicker = new DatePicker(spinners);
        datePicker.setCalendarViewShown(false);
        timePicker = new TimePicker(spinners);
        timePicker.setIs24HourView(true);
        addView(datePicker);
        addView(timePicker);
        datePicker.setOnDateChangedListener((v, y, m, d) -> notifyDateChanged());
        timePicker.setOnTimeChangedListener((v, h, min) -> notifyDateChanged());
    }

    public void setDefaultDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        settingDate = true;
        datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        timePicker.setHour(c.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(c.get(Calendar.MINUTE));
        settingDate = false;
        shownDate = getDate();
    }

    public Date getDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getHour(), timePicker.getMinute());
        return c.getTime();
    }

    public void addOnDateChangedListener(OnDateChangedListener listener) {
        listeners.add(listener);
    }

    // The date picker reports one change twice (its hidden calendar too): only a new date is passed on.
    private void notifyDateChanged() {
        Date date = getDate();
        if (settingDate || date.equals(shownDate)) return;
        shownDate = date;
        String displayed = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
        for (OnDateChangedListener l : listeners) l.onDateChanged(displayed, date);
    }
}
