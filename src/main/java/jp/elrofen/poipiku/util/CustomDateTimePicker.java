/*
 * showDialog copies the given moment into mSelected, loads it into the pickers and wires the
 * buttons. Set builds a new Calendar from the pickers, stores it in mSelected and reports it
 * through onSet. Cancel goes through dialog.cancel(), so it reaches the same cancel listener as
 * the back key. set24HourFormat takes effect only if it is called before showDialog, since the
 * time picker's mode is read while the dialog is built.
 */
package jp.elrofen.poipiku.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.elrofen.poipiku.R;

/**
 * A dialog with a date picker and a time picker. Set reports the chosen moment (seconds 0) to the
 * listener; Cancel, the back key or a touch outside reports onCancel.
 */
public class CustomDateTimePicker {
	private final Context mContext;
	private final ICustomDateTimeListener mListener;
	private boolean mIs24HourView = true;
	private Calendar mSelected = Calendar.getInstance();

	/**
	 * Every field of the chosen moment. monthNumber is Calendar.MONTH (0 = January), hour12 runs
	 * 1-12 and AM_PM is "AM" or "PM".
	 */
	public interface ICustomDateTimeListener {
		void onSet(Dialog dialog, Calendar calendarSelected, Date dateSelected, int year,
				String monthFullName, String monthShortName, int monthNumber, int date,
				String weekDayFullName, String weekDayShortName, int hour24, int hour12,
				int min, int sec, String AM_PM);

		void onCancel();
	}

	public CustomDateTimePicker(Context context, ICustomDateTimeListener listener) {
		mContext = context;
		mListener = listener;
	}

	public void set24HourFormat(boolean is24HourView) {
		mIs24HourView = is24HourView;
	}

	/**
	 * The moment the pickers show when the dialog opens.
	 */
	public void setDate(Calendar calendar) {
		// A clone, so later changes the caller makes to its own Calendar do not move the pickers.
		mSelected = (Calendar) calendar.clone();
	}

	public void showDialog(Calendar calendar) {
		setDate(calendar);

		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_date_time_picker);

		final DatePicker datePicker = dialog.findViewById(R.id.date_picker);
		final TimePicker timePicker = dialog.findViewById(R.id.time_picker);
		// DatePicker takes the same 0-based month as Calendar.MONTH, so no conversion is needed.
		datePicker.updateDate(mSelected.get(Calendar.YEAR), mSelected.get(Calendar.MONTH), mSelected.get(Calendar.DAY_OF_MONTH));
		timePicker.setIs24HourView(mIs24HourView);
		// HOUR_OF_DAY (0-23) is set whatever the display mode; the picker shows it in 12-hour form
		// itself.
		timePicker.setCurrentHour(mSelected.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(mSelected.get(Calendar.MINUTE));

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				mListener.onCancel();
			}
		});

		Button cancel = dialog.findViewById(R.id.date_time_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// cancel() rather than dismiss(), so the cancel listener above runs and onCancel
				// fires just as it does for the back key.
				dialog.cancel();
			}
		});

		Button set = dialog.findViewById(R.id.date_time_set);
		set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing focus commits a value still being typed into a picker field before it
				// is read.
				datePicker.clearFocus();
				timePicker.clearFocus();
				Calendar cal = Calendar.getInstance();
				cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
						timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
				// Milliseconds are cleared too, so two picks of the same minute give equal times.
				cal.set(Calendar.MILLISECOND, 0);
				mSelected = cal;

				int hour24 = cal.get(Calendar.HOUR_OF_DAY);
				// HOUR is 0 at both midnight and noon: 00:30 gives hour12 12 and AM, and 13:05
				// gives 1 and PM.
				int hour12 = cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR);
				// dismiss() does not run the cancel listener, so a Set reports only onSet.
				dialog.dismiss();
				mListener.onSet(dialog, cal, cal.getTime(), cal.get(Calendar.YEAR),
						cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()),
						cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()),
						cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
						cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()),
						cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()),
						hour24, hour12, cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND),
						hour24 < 12 ? "AM" : "PM");
			}
		});

		dialog.show();
	}
}
