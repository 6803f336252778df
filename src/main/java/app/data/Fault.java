package app.data;

/**
 * A report shown in the report card: id, title and details text.
 */
public class Fault {

	public int id;
	public String title = "", details = "";

	public static String getTitle(Fault f) {
		return f.title;
	}

	public static String getDetails(Fault f) {
		return f.details;
	}
}
