package util;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Language codes of the news articles. */
public final class LanguageUtils {

	/** Index + 1 is the language id stored with an article. */
	private static final List<String> LANGUAGES = Arrays.asList("en", "de", "es", "fr", "it", "pt", "nl", "ja", "tr", "el", "id");

	private LanguageUtils() {}

	public static String currentLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/** The device language if there are articles in it, then English: "de,en". */
	public static String defaultLanguages() {
		String lang = currentLanguage();
		return LANGUAGES.contains(lang) && !lang.equals("en") ? lang + ",en" : "en";
	}

	/** 0 for null or an unknown code. */
	public static int languageIdOf(String code) {
		if (code == null) return 0;
		return LANGUAGES.indexOf(code.trim().toLowerCase(Locale.ROOT)) + 1;
	}

	public static int defaultLanguageId() {
		int id = languageIdOf(currentLanguage());
		return id > 0 ? id : 1;
	}
}
