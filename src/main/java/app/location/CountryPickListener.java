package app.location;

/**
 * Receives the country chosen in a CountryPickerDialog: its display name and ISO 3166 code.
 */
public interface CountryPickListener {
	void onCountryPicked(String name, String isoCode);
}
