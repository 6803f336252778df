package app.location;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;

/**
 * Date filter for the archive: a start date and whether the year (mode 2), the month (1) or the
 * day (0) from it is loaded. OK reports onDateSet(picker, mode, month, day) with the mode in the
 * year slot (the listener reads the date from the picker); "clear" reports day 0.
 */
public class DateFilterDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private final DatePickerDialog.OnDateSetListener listener;
	private final DatePicker picker;
	private final RadioGroup modes;

	public DateFilterDialog(Context context, DatePickerDialog.OnDateSetListener listener, int mode, int year, int month, int day) {
		super(context, MyApplication.getDialogTheme(context));
		this.listener = listener;
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		modes = new RadioGroup(context);
		modes.setOrientation(LinearLayout.HORIZONTAL);
		int[] labels = {R.string.date_mode_day, R.string.date_mode_month, R.string.date_mode_year};
		for (int m = 0; m < labels.length; m++) {
			RadioButton b = new RadioButton(context);
			b.setId(m + 1);
			b.setText(labels[m]);
			modes.addView(b);
		}
		modes.check((mode == 1 || mode == 2 ? mode : 0) + 1);
		picker = new DatePicker(context);
		picker.setMaxDate(System.currentTimeMillis());
		picker.updateDate(year, month, Math.max(1, day));
		root.addView(modes);
		root.addView(picker);
		setView(root);
		setTitle(R.string.date_filter_title);
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
		setButton(BUTTON_NEUTRAL, context.getString(R.string.date_filter_clear), this);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_NEGATIVE) return;
		picker.clearFocus();
		int mode = modes.getCheckedRadioButtonId() - 1;
		int day = which == BUTTON_NEUTRAL ? 0 : picker.getDayOfMonth();
		listener.onDateSet(picker, mode, picker.getMonth(), day);
	}
}
