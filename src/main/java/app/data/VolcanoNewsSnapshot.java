package app.data;

import java.io.Serializable;

/**
 * What a volcano-news notification carries to ActivityVolcanoNews (extra "extra_volcano_news_snapshot").
 */
public class VolcanoNewsSnapshot implements Serializable {

	private static final long serialVersionUID = 1L;

	public int volcanoId, status, newsId, date;
	public String volcanoName = "", country = "", statusDescriptive = "";
	public String title = "", summary = "", link = "", imageFile = "", imageCaption = "";

	/** Either argument may be null. */
	public static VolcanoNewsSnapshot create(Volcano volcano, VolcanoNews news) {
		VolcanoNewsSnapshot s = new VolcanoNewsSnapshot();
		if (volcano != null) {
			s.volcanoId = volcano.uid;
			s.status = volcano.status;
			s.volcanoName = volcano.name;
			s.country = volcano.country;
			s.statusDescriptive = volcano.statusDescriptive;
		}
		if (news != null) {
			if (s.volcanoId == 0) s.volcanoId = news.volcanoId;
			s.newsId = news.id;
			s.date = news.date;
			s.title = news.title;
			s.summary = news.summary;
			s.link = news.link;
			s.imageFile = news.imageFile;
			s.imageCaption = news.imageCaption;
		}
		return s;
	}
}
