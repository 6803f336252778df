package app.data;

import java.io.Serializable;

/**
 * What a volcano-news notification carries to ActivityVolcanoNews (extra "extra_volcano_news_snapshot").
 */
public class VolcanoNewsSnapshot implements Serializable {

	private static final long serialVersionUID = 1L;

	public int date;
	public String volcanoName = "";
	public String title = "", summary = "";

	/** Either argument may be null. */
	public static VolcanoNewsSnapshot create(Volcano volcano, VolcanoNews news) {
		VolcanoNewsSnapshot s = new VolcanoNewsSnapshot();
		if (volcano != null) s.volcanoName = volcano.name;
		if (news != null) {
			s.date = news.date;
			s.title = news.title;
			s.summary = news.summary;
		}
		return s;
	}
}
