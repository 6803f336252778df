/*
 * Builds a list of the country codes that Locale reports, ordered by localized display name with a
 * Collator, and hands the tapped entry to the listener. newInstance puts the title into the
 * arguments bundle, and onCreateDialog reads it from there.
 */
package app.location;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.text.Collator;
import java.util.Arrays;
import java.util.Locale;

/**
 * Lists the countries of java.util.Locale's ISO codes by display name. A tap hands the name and
 * the code to the listener and closes the dialog.
 */
public class CountryPickerDialog extends DialogFragment {

	/**
	 * Kept only in this field, not in the arguments bundle, so it must be set through setListener.
	 */
	private CountryPickListener listener;

	public static CountryPickerDialog newInstance(String title) {
		CountryPickerDialog dialog = new CountryPickerDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		dialog.setArguments(args);
		return dialog;
	}

	public void setListener(CountryPickListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String[] codes = Locale.getISOCountries();
		final Collator collator = Collator.getInstance();
		// Sorting the codes first and then building names from them keeps both arrays parallel, so
		// index which picks matching entries.
		Arrays.sort(codes, (a, b) -> collator.compare(name(a), name(b)));
		final String[] names = new String[codes.length];
		for (int i = 0; i < codes.length; i++) names[i] = name(codes[i]);
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title"))
				.setItems(names, (d, which) -> {
					// Without a listener a tap only closes the dialog.
					if (listener != null) listener.onCountryPicked(names[which], codes[which]);
				})
				.create();
	}

	private static String name(String code) {
		return new Locale("", code).getDisplayCountry();
	}
}
