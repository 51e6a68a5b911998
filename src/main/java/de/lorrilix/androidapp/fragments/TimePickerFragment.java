/*
 * Shows a time picker dialog that opens at the current time and hands the chosen hour and minute
 * to the host, which onAttach requires to implement OnTimePickedListener.
 */
package de.lorrilix.androidapp.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
    {

    /**
     * Interface to send back the time set by the user
     */
    public interface OnTimePickedListener {
        void onTimePicked(int hour, int minute);
    }
    /**
     * Set in onAttach and called by onTimeSet without a null check.
     */
    OnTimePickedListener listener;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (OnTimePickedListener) context;
        }
        catch (ClassCastException e)
        {
            // A host that does not implement the interface fails here, at attach time, rather than
            // later in onTimeSet.
            throw new ClassCastException("Activity must implement OnTimePickedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        // Follows the device's 12- or 24-hour setting; hour is 0 to 23 from HOUR_OF_DAY in either
        // case.
        return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        listener.onTimePicked(hourOfDay, minute);

    }
}
