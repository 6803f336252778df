/*
 * Builds one detail card for whichever item the host activity has selected: a quake, a volcano, a
 * felt report, a report or an alert. Callers first record what to show through selectItem or one
 * of the three show methods. These set kind and selectedId, and the show methods also store the
 * object itself. onCreateView then inflates the layout that matches kind and hands it to the
 * matching bind method. One click listener is created lazily in onCreateView and dropped in
 * onDestroyView. It routes taps from the card's views back to MainActivity by view id, looking
 * items up again through selectedId. Preferences read through MyApplication decide units,
 * magnitude styling and which rows appear.
 */
package app.location;

import app.data.Alert;
import app.data.DatabaseHelper;
import app.data.Fault;
import app.data.QuakeReport;
import app.data.Quake;
import app.data.VolcanoCache;
import app.data.VolcanoNews;
import app.data.Volcano;

import android.app.Fragment;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.render.MagnitudeRenderer;

import com.loopj.android.image.SmartImageView;
import com.garmetec.garmetec.MainActivity;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.ParseUtils;
import com.garmetec.garmetec.R;

import app.webcam.WebcamRowBinder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Shows one card for the selected item. kind picks the layout: 1 volcano, 2 felt report, 7 report, 8
 * alert, anything else quake. A selectedId of 0 means nothing is selected.
 */
public class FeedFragment extends Fragment {

	/**
	 * Layout selector read by onCreateView; 0 and any value other than 1, 2, 7 or 8 build the
	 * quake card.
	 */
	private int kind = 0;
	/**
	 * onCreateView returns the default view while this is 0, and the click listener reads it at
	 * click time to look items up.
	 */
	private int selectedId = 0;
	/**
	 * When set, bindQuakeView uses this object instead of looking the quake up by selectedId.
	 */
	private Quake quake;
	private Alert alert;
	private Fault report;
	private QuakeReport feltReport;
	/**
	 * Shared by every view the bind methods wire up; built in onCreateView when null and cleared
	 * in onDestroyView.
	 */
	private View.OnClickListener clickListener;

	/**
	 * Fills the quake card with the details of the given quake.
	 */
	private View bindQuakeView(int id, View layout) {

		final String FORMAT = "EEE, d MMM yyyy HH:mm:ss z";

		// Prefers the quake field and falls back to the lookup by id. With neither, the inflated
		// layout is returned unbound, with the visibility the layout file gives it.
		Quake q = quake != null ? quake : Quake.getById(id);
		if (q == null) return layout;

		View quakePanel = layout.findViewById(R.id.quakePanel);
		TextView locationTxt = layout
				.findViewById(R.id.location);
		TextView magTxt = layout
				.findViewById(R.id.magnitude);
		TextView magTypeTxt = layout
				.findViewById(R.id.magType);
		TextView regionTxt = layout
				.findViewById(R.id.region);
		TextView coordsTxt = layout
				.findViewById(R.id.coords);
		TextView distanceTxt = layout
				.findViewById(R.id.distance);
		TextView depthDetailsTxt = layout
				.findViewById(R.id.depthDetails);
		TextView timeTxt = layout
				.findViewById(R.id.time);
		TextView eqTimeUTCTxt = layout
				.findViewById(R.id.eq_time_utc);
		TextView depthTxt = layout
				.findViewById(R.id.depth);
		View intensity = layout
				.findViewById(R.id.intensity);
		TextView intensityTxt = layout
				.findViewById(R.id.intensityDescription);
		ImageView flag = layout.findViewById(R.id.flag);

		// The panel and the trailing action view start visible; taps on titleBar or location
		// toggle both together.
		quakePanel.setVisibility(View.VISIBLE);
		quakePanel.setOnClickListener(clickListener);
		View actionView = layout.findViewById(R.id.actionAtEnd);
		actionView.setVisibility(View.VISIBLE);

		double magnitude = q.magnitude;
		double depth = q.depth;
		double intensityVal = q.intensity;

		// A missing country code becomes an empty string before the flag lookup, and the quake
		// object keeps this change.
		if (q.countryCode == null) q.countryCode = "";
		flag.setImageDrawable(ParseUtils.getCountryFlag(q.countryCode, getActivity()));

		// q.time holds seconds, and appending three zeros to its decimal text gives milliseconds,
		// e.g. 1234 becomes 1234000.
		long timestamp = Long.parseLong(q.time+"000"); // multiply by 1000 to get ms
		Date date = new Date(); // Need UTC date here, for display
		date.setTime(timestamp);

		// Passing 0 as the minimum resolution lets the relative phrase go down to seconds for very
		// recent quakes.
		final String timeAgo = (String) DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), 0);
		StringBuilder sb = new StringBuilder();
		sb.append(timeAgo);

		// Preliminary wins over updated, so a quake flagged as both gets only the preliminary
		// suffix.
		if (q.isPreliminary) {
			sb.append(" - ").append(getString(R.string.preliminary));
		}
		else if (q.isUpdated) {
			sb.append(" - ").append(getString(R.string.type_updated));
		}
		timeTxt.setText(sb.toString());

		locationTxt.setText(Quake.formatTitle(getActivity(), q, true));
		locationTxt.setOnClickListener(clickListener);
		// Background alpha grows with magnitude and reaches 100 at magnitude 6: a 3.0 quake gives
		// round(300/6.0)=50, while a 7.5 quake gives 125, which is capped at 100.
		locationTxt.getBackground().setAlpha(
				Math.min(100, (int)Math.round(q.magnitude * 100 / 6.0)));

		// The UTC time is shown in full, then the hour and minute in parentheses; the second
		// formatter keeps the device's default time zone, so that part is local time.
		SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String utcTimeString = sdf.format(date);
		String localTimeString = new SimpleDateFormat("HH:mm z").format(date);
		eqTimeUTCTxt.setText(utcTimeString+" ("+localTimeString+")");

		coordsTxt.setText(
				getString(R.string.coordinates)+": "+
						ParseUtils.formatCoords(q.latitude, q.longitude)
				);

		// Only preliminary quakes from the unconfirmed source hide their number; other preliminary
		// quakes show their magnitude.
		if (q.isPreliminary && q.sourceId == Quake.SOURCE_UNCONFIRMED) { // show ? instead of the preliminary magnitude
			magTxt.setText("?");
		}
		else {
			magTxt.setText(Double.toString(magnitude));
		}

		// The magnitude type label needs both the preference and premium access; otherwise the
		// view is removed from layout.
		if (MyApplication.getBoolPref("showMagType", false) && MyApplication.hasPremiumAccess()) {
			magTypeTxt.setText(ParseUtils.getMagTypeLabel(q.magType));
			magTypeTxt.setVisibility(View.VISIBLE);
		}
		else magTypeTxt.setVisibility(View.GONE);

		regionTxt.setText(q.location);

		// With scaled magnitudes on, the renderer gets the magnitude rescaled against the smallest
		// magnitude currently shown, and the raw magnitude is passed alongside it.
		double minMag = MyApplication.getMinMagAllShown();
		double scaledMagnitude = MyApplication.isPrefEnabled("useScaledMags") ?
				ParseUtils.scaleMagnitude(q.magnitude, minMag) : q.magnitude;

		// Style the magnitude view depending on magnitude and theme
		boolean darkTheme = MyApplication.isDarkMode(getActivity());

		MagnitudeRenderer.getInstance().render(getActivity(), magTxt, null,
				scaledMagnitude, q.magnitude, darkTheme, MyApplication.isPrefEnabled("showMagCircles"), false);

		View titleBar = layout.findViewById(R.id.titleBar);
		titleBar.setOnClickListener(clickListener);

		// Without a known device location the row shows only the unknown-distance text; with the
		// preference off, the row is hidden.
		if (MyApplication.isPrefEnabled("showDistance")) {
			String prefix = getString(R.string.distance)+": ";
			if (!LocationHelper.hasGoogleLocation) {
				prefix = getString(R.string.distance_unknown);
			}
			else {
				double distance = ParseUtils.distanceKm(
						LocationHelper.getLatitude(), LocationHelper.getLongitude(),
						q.latitude, q.longitude);  // in km
				prefix += ParseUtils.formatDistance(
						distance, MyApplication.isPrefEnabled("unitsMiles"));
			}
			distanceTxt.setText(prefix);
		}
		else {
			distanceTxt.setVisibility(View.GONE);
		}

		coordsTxt.setText(
				getString(R.string.coordinates)+": "+
						ParseUtils.formatCoords(q.latitude, q.longitude)
				);

		String prefix = getString(R.string.depth)+": ";
		depthTxt.setText(prefix + ParseUtils.formatDistance(
				depth, MyApplication.isPrefEnabled("unitsMiles")));

		// Add volcano
		int volcRel = VolcanoCache.getVolcanoRelation(q.volcanoId);
		boolean showIntensity = false;
		boolean showCloseToVent = false;
		String intensityFeltTxt = "";
		if (volcRel != 0) {
			showIntensity = true;
			intensityFeltTxt = volcRel > 0 ? getString(R.string.volc_eruption_prefix) :
				getString(R.string.volc_eruption_after);
		}
		else {
			// Set intensity
			if (magnitude > 2.5 && LocationHelper.hasGoogleLocation) {

				long qAgeInMillis = System.currentTimeMillis()-(q.time*1000l);
				showIntensity = true;

				// > 6 = extreme
				// 5-6 = severe
				// 4-5 = strong
				// 2.5-4 = stronger than minimal
				// 1-2,5 stronger than minimal
				// < 1 not felt

				if (intensityVal > 6) intensityFeltTxt = getString(R.string.intensityExtreme);
				else if (intensityVal > 5) intensityFeltTxt = getString(R.string.intensitySevere);
				else if (intensityVal > 4) intensityFeltTxt = getString(R.string.intensityStrong);
				else if (intensityVal > 2.5) intensityFeltTxt = getString(R.string.intensityStronger);
				else if (intensityVal > 1) intensityFeltTxt = getString(R.string.intensityStrongerLight);
				else {
					intensityFeltTxt = "";
					showIntensity = false;
				}
				// Age gates the result. Under two days, any labeled intensity (above 1) also shows
				// the distance description. From two to seven days, only intensities above 4 stay,
				// together with the description. At a week or older, intensity is hidden. E.g.
				// intensity 3 at three days old is hidden.
				if (showIntensity) {
					if (qAgeInMillis < 7*DateUtils.DAY_IN_MILLIS) {
						if (qAgeInMillis < 2*DateUtils.DAY_IN_MILLIS) {
							if (intensityVal > 1) { // from 1 upwards
								showCloseToVent = true;
							}
						}
						else if (qAgeInMillis < 7*DateUtils.DAY_IN_MILLIS) {
							if (intensityVal > 4) { // from 4 upwards
								showCloseToVent = true;
							}
							else {
								showIntensity = false;
							}
						}
					}
					else {
						// older than a week: no intensity shown
						showIntensity = false;
					}
				}
			}
		}

		// When intensity is hidden, the distance description goes too, and the depth and
		// coordinate rows keep whatever visibility they had.
		if (!showIntensity) {
			intensity.setVisibility(View.GONE);

			View distanceDescription = layout.findViewById(R.id.distanceDescription);
			distanceDescription.setVisibility(View.GONE);
		}
		else {
			intensity.setVisibility(View.VISIBLE);

			if (showCloseToVent) {
				layout.findViewById(R.id.distanceDescription).setVisibility(View.VISIBLE);
			}
			else {
				layout.findViewById(R.id.distanceDescription).setVisibility(View.GONE);
			}

			// hide depth and coordinates while the distance description is shown
			if (showCloseToVent) {
				depthTxt.setVisibility(View.GONE);
				coordsTxt.setVisibility(View.GONE);
				depthDetailsTxt.setVisibility(View.GONE);
			}
			else {
				depthTxt.setVisibility(View.VISIBLE);
				coordsTxt.setVisibility(View.VISIBLE);
				depthDetailsTxt.setVisibility(View.VISIBLE);
			}

		}

		intensityTxt.setText(intensityFeltTxt);

		View depthRow = layout.findViewById(R.id.depthRow);
		depthDetailsTxt.setText(getString(R.string.depth_details)+": "+Quake.formatDepth(q));

		View mapRow = layout.findViewById(R.id.mapRow);
		View newsRow = layout.findViewById(R.id.volcanoNewsRow);
		TextView reportsCount = layout
				.findViewById(R.id.reportsCount);
		// The news row appears only for volcano-related quakes, and the map row and report count
		// only when at least one report exists.
		if (volcRel != 0) {
			newsRow.setOnClickListener(clickListener);
			newsRow.setVisibility(View.VISIBLE);
		}
		else {
			newsRow.setVisibility(View.GONE);
		}

		// Both branches produce the same shape: the count, a space and the reports string. A count
		// of 1 takes the literal branch.
		if (q.reportCount > 0) {
			mapRow.setOnClickListener(clickListener);
			mapRow.setVisibility(View.VISIBLE);
			if (q.reportCount > 1) {
				StringBuilder builder = new StringBuilder(Integer.toString(q.reportCount));
				builder.append(' ');
				builder.append(getString(R.string.reports));
				reportsCount.setText(builder);
				reportsCount.setVisibility(View.VISIBLE);
			}
			else {
				StringBuilder builder = new StringBuilder("1 ");
				builder.append(getString(R.string.reports));
				reportsCount.setText(builder);
				reportsCount.setVisibility(View.VISIBLE);
			}
		}
		else {
			reportsCount.setVisibility(View.GONE);
			mapRow.setVisibility(View.GONE);
		}

		// These actions share the listener, which tells them apart by view id.
		layout.findViewById(R.id.addData)
		.setOnClickListener(clickListener);
		layout.findViewById(R.id.addPicture)
		.setOnClickListener(clickListener);
		depthRow.setOnClickListener(clickListener);
		layout.findViewById(R.id.reportShare).setOnClickListener(clickListener);

		return layout;
	}

	/**
	 * Fills the generic card from a non-null report, as onCreateView checks. Title and details
	 * come from Fault's static helpers, and both the source and magnitude-title views show the id
	 * after "ID ".
	 */
	private View bindReportView(Fault r, View layout) {

		TextView titleTxt = layout
				.findViewById(R.id.title);
		titleTxt.setText(Fault.getTitle(r));

		TextView sourceTxt = layout
				.findViewById(R.id.source);
		sourceTxt.setText("ID "+r.id);

		TextView magnitudeTitle = layout
				.findViewById(R.id.magnitudeTitle);
		magnitudeTitle.setText("ID "+r.id);

		TextView reportText = layout
				.findViewById(R.id.report);
		reportText.setText(Fault.getDetails(r));

		return layout;
	}

	/**
	 * Fills the alert card from a non-null alert, as onCreateView checks.
	 */
	private View bindAlertView(Alert a, View layout) {

		TextView titleTxt = layout
				.findViewById(R.id.title);
		titleTxt.setText(Alert.getTitle(a));

		TextView eqTimeTxt = layout
				.findViewById(R.id.eq_time);
		eqTimeTxt.setText(a.formatTime(getActivity()));

		// description text
		TextView reportTxt = layout
				.findViewById(R.id.report);
		// Without a description, the text view is removed instead of being left empty.
		if (!a.hasDescription()) {
			reportTxt.setVisibility(View.GONE);
		}
		else {
			reportTxt.setText(Alert.getDescription(a));
		}

		TextView depthTxt = layout
				.findViewById(R.id.alert_depth);
		depthTxt.setText(a.depth+" "+getString(R.string.unitKm));

		// Only one of the north and south rows stays. The south row is used when useSouthLabel
		// says so or the latitude is negative, and it shows the latitude negated, e.g. -12.5 shows
		// as 12.5. Otherwise the north row shows the value as is.
		if (Alert.useSouthLabel(a)) {
			// don't show N coords
			layout.findViewById(R.id.latContainer).setVisibility(View.GONE);
			// just display value of S coords (multiplied by -1)
			TextView s = layout.findViewById(R.id.s);
			s.setText(-(a.latitude)+" "+getString(R.string.unitKm));
		}
		else if (a.latitude >= 0.0f) {
			// don't show S coords
			layout.findViewById(R.id.s_container).setVisibility(View.GONE);
			// show latitude value
			TextView n = layout.findViewById(R.id.n);
			n.setText(a.latitude+" "+getString(R.string.unitKm));
		}
		else {
			// don't show N coords
			layout.findViewById(R.id.latContainer).setVisibility(View.GONE);
			// show latitude value
			TextView s = layout.findViewById(R.id.s);
			s.setText(-(a.latitude)+" "+getString(R.string.unitKm));
		}

		// A positive longitude is labeled east; otherwise the negated value is labeled west, e.g.
		// -3.0 shows 3.0 with the west label.
		String lng = (a.longitude > 0) ?
				a.longitude+" "+getString(R.string.unitKm)+" ("+getString(R.string.direction_east)+")" :
					-(a.longitude)+" "+getString(R.string.unitKm)+" ("+getString(R.string.direction_west)+")";
		float absLongitude = Math.abs(a.longitude);
		// The negated comparison is true for both zero and NaN, so the longitude row is hidden in
		// either case.
		if (!(absLongitude > 0f)) {
			layout.findViewById(R.id.lng_container).setVisibility(View.GONE);
		}
		else {
			TextView lngTxt = layout.findViewById(R.id.lng);
			lngTxt.setText(lng);
		}

		return layout;
	}

	/**
	 * Fills the volcano card with the details of the given volcano.
	 */
	private View bindVolcanoView(int volcanoId, View layout) {

		// Volcano details
		TextView nameTxt = layout.findViewById(R.id.volcano_name);
		TextView countryTxt = layout.findViewById(R.id.countries);

		TextView photoCaptionTxt = layout.findViewById(R.id.photo_caption);
		TextView volcanoTextTxt = layout.findViewById(R.id.volcano_text);
		TextView eruptionsTxt = layout.findViewById(R.id.eruptions);
		TextView heightTxt = layout.findViewById(R.id.height);
		TextView eruptionStyleTxt = layout.findViewById(R.id.eruption_style);
		TextView linkTxt = layout.findViewById(R.id.link);
		TextView linkNewsTxt = layout.findViewById(R.id.link_news);
		ImageView imgView = layout.findViewById(R.id.legendImg);
		TextView statusTxt = layout.findViewById(R.id.volcano_status);
		ImageButton favoriteBtn = layout.findViewById(R.id.volcano_favorite);

		TextView newsHeader = layout.findViewById(R.id.facts_header);
		layout.findViewById(R.id.newsTitle_header_background);
		TextView newsDateTxt = layout.findViewById(R.id.news_date);
		TextView newsTitle = layout.findViewById(R.id.news_title);
		TextView newsSummaryTxt = layout.findViewById(R.id.news_summary);
		View newsImgParent = layout.findViewById(R.id.news_img_complete);
		TextView newsImgCaptionTxt = layout.findViewById(R.id.news_img_caption);
		SmartImageView volcanoPhoto = layout.findViewById(R.id.volcanoPhoto);
		SmartImageView newsImg = layout.findViewById(R.id.newsPhoto);
		// The volcano must exist for this uid, since its fields are read directly below.
		Volcano volcano = Volcano.getByUid(volcanoId);
		boolean unitsIsMiles = MyApplication.isPrefEnabled("unitsMiles");
		VolcanoNews news = Volcano.getNewsForVolcano(volcanoId);
		// News fills the news block; without news, the header background view is hidden. A news
		// item with an empty image file name hides the image block.
		if (news != null) {
			newsTitle.setText(news.title);
			newsSummaryTxt.setText(news.summary);
			newsDateTxt.setText(ParseUtils.formatDate(news.date, "EEE, d MMM yyyy HH:mm",
					"", false));
			if (news.imageFile.isEmpty()) {
				newsImgParent.setVisibility(View.GONE);
			}
			else {
				newsImgCaptionTxt.setText(news.imageCaption);
				newsImg.setImageUrl("https://media.example/uploads/pics/" +
						news.imageFile);
			}
		}
		else {
			View headerBckgnd = layout.findViewById(R.id.newsTitle_header_background);
			headerBckgnd.setVisibility(View.GONE);
		}

		nameTxt.setText(volcano.name + " " + getString(R.string.volcano));
		countryTxt.setText(ParseUtils.joinWithSeparator(volcano.country, " / "));
		favoriteBtn.setSelected(volcano.notify);
		favoriteBtn.setOnClickListener(clickListener);

		// put the volcano name into the header text
		String headerTxt = (String)newsHeader.getText();
		headerTxt = headerTxt.replace("###VOLCANONAME###", volcano.name);
		newsHeader.setText(headerTxt);

		// alt is shown as metres, and with the miles preference it is converted to feet, e.g. 1000
		// gives 3280.84, shown as 3281 ft.
		double height = volcano.alt;
		if (unitsIsMiles) {
			height *= 3.28084;
		}
		int heightValue = (int) Math.round(height);
		String heightStr = Integer.toString(heightValue);
		heightStr += (unitsIsMiles ? " ft" : " m");
		heightTxt.setText(volcano.volcanoType + " (" + heightStr + ")");

		// An empty image name leaves the URL null, which hides the photo header.
		String volcanoPhotoUrl = null;
		if (!volcano.img.isEmpty()) {
			volcanoPhotoUrl = "https://media.example/uploads/photos/" +
					volcano.img;
		}

		if (volcanoPhotoUrl != null) {
			volcanoPhoto.setImageUrl(volcanoPhotoUrl);
			photoCaptionTxt.setText(volcano.imgCaption);
		}
		else {
			layout.findViewById(R.id.volcano_photo_header).setVisibility(View.GONE);
		}

		volcanoTextTxt.setText(volcano.description);
		eruptionsTxt.setText(volcano.eruptions);
		eruptionStyleTxt.setText(volcano.eruptionStyle);

		// status icon
		Bitmap bitmap = ParseUtils.getVolcanoIcon(getActivity(),
				volcano.status, 20);
		if (bitmap != null)	imgView.setImageBitmap(bitmap);
		else {
			Log.w("FragmentMap", "Volcano icon bitmap was null. Using default marker.");
			imgView.setImageResource(R.drawable.volcano_unknown_new);
		}
		// set status label text
		String statusStr = getString(R.string.status_default);
		// Statuses 0 and 2 to 5 get their own labels; any other value keeps the default label.
		if (volcano.status == 2) {
			statusStr = getString(R.string.status_alert);
		}
		else if (volcano.status == 3) {
			statusStr = getString(R.string.status_warning);
		}
		else if (volcano.status == 4) {
			statusStr = getString(R.string.status_advisory);
		}
		else if (volcano.status == 0) statusStr = getString(R.string.unknown);
		else if (volcano.status == 5) {
			statusStr = getString(R.string.mag_status_typical);
		}
		statusTxt.setText(statusStr);

		linkTxt.setOnClickListener(clickListener);
		linkNewsTxt.setOnClickListener(clickListener);

		return layout;
	}

	/**
	 * Uid of item (volcano or quake)
	 */
	public int getSelectedId() {
		return selectedId;
	}

	/**
	 * Sets the kind of item (1: volcano) and its id.
	 */
	public void selectItem(int kind, int id) {
		// Only records the choice, and the card is built on the next onCreateView. Objects stored
		// earlier by the show methods are not cleared.
		this.kind = kind;
		this.selectedId = id;
	}

	public void showReport(Fault r) {
		// The report must be non-null, as its id becomes selectedId; kind 7 selects the generic
		// card.
		this.report = r;
		this.selectedId = r.id;
		this.kind = 7;
	}

	public void showAlert(Alert r) {
		// The alert must be non-null, as its id becomes selectedId; kind 8 selects the alert card.
		this.alert = r;
		this.selectedId = r.id;
		this.kind = 8;
	}

	public void showFeltReport(QuakeReport r) {
		// The felt report's uid becomes selectedId; kind 2 selects the webcam card layout.
		this.feltReport = r;
		this.selectedId = r.uid;
		this.kind = 2;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
								   Bundle savedInstanceState) {

		// The platform Fragment returns null from this method, so with nothing selected no view is
		// created.
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		// Closes the navigation drawer first when the activity has one; the activity must be a
		// MainActivity for these casts.
		if (((MainActivity)getActivity()).drawerLayout != null) {
			((MainActivity)getActivity()).drawerLayout.closeDrawer(
					((MainActivity)getActivity()).navList);
		}

		// nothing selected: return the default view
		if (selectedId == 0) {
			return rootView;
		}


		// The listener is built once and reused until onDestroyView clears it. It reads selectedId
		// on each click, so it follows later selection changes.
		if (clickListener == null) {
			clickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					final MainActivity a = (MainActivity) getActivity();
					// A click that arrives while the fragment is detached is ignored.
					if (a == null) return;

					switch(v.getId()) {

						case R.id.mapRow:
							// mapRow, addData, volcanoNewsRow and addPicture all call openReport
							// with the selected id, each with its own pair of flags.
							a.openReport(true, selectedId, false);
							break;

						case R.id.depthDetails:
						case R.id.depthRow:
							// depthDetails and depthRow open a web page with the quake's share
							// text, and a quake that can no longer be found does nothing.
							Quake q = Quake.getById(selectedId);
							if (q != null) a.openWebPage(Quake.buildShareText(q, false));
							break;

						case R.id.volcanoNewsRow:
						case R.id.addData:
							a.openReport(false, selectedId, false);
							break;

						case R.id.addPicture:
							a.openReport(false, selectedId, true);
							break;

						case R.id.link:
							Volcano linkedVolcano = Volcano.getByUid(selectedId);
							String url = linkedVolcano.url;
							// Premium users get a query marker appended to the volcano link; for
							// news, the marker is added only to non-empty links, and a null link
							// opens nothing.
							if (MyApplication.hasPremiumAccess()) {
								url += "?openedFromPro";
							}
							a.openWebPage(url);
							break;

						case R.id.link_news:
							VolcanoNews vn = Volcano.getNewsForVolcano(selectedId);
							String urlNews = vn.link;
							if (MyApplication.hasPremiumAccess() && !TextUtils.isEmpty(urlNews)) {
								urlNews += "?openedFromPro";
							}
							if (urlNews != null) a.openWebPage(urlNews);
							break;

						case R.id.volcano_favorite:
							ImageButton button = ((ImageButton)v);
							Volcano volcano = Volcano.getByUid(selectedId);

							// Toggles the button and saves notify as 1 or 0 for this uid in the
							// volcanoes table. It then shows a toast with the volcano name filled
							// in and writes the changed volcano back into VolcanoCache, so later
							// reads see the same flag.
							boolean notifyOn = !button.isSelected();
							button.setSelected(notifyOn);

							ContentValues cv = new ContentValues();
							if (button.isSelected()) {
								cv.put("notify", 1);
							}
							else {
								cv.put("notify", 0);
							}
							final String TABLE_VOLCANOES = "volcanoes";
							DatabaseHelper.update(TABLE_VOLCANOES,"uid="+volcano.uid, cv);

							String msg = getString(R.string.remove_from_notifications);
							if (notifyOn) {
								msg = getString(R.string.add_to_notifications);
							}
							msg = msg.replace("###VOLCANONAME###", volcano.name);
							MyApplication.showToast(msg, 1000);

							// update the cached volcano
							volcano.notify = notifyOn;
							VolcanoCache.volcanoes.put(volcano.uid, volcano);
							break;

						case R.id.reportShare:
							a.shareQuake(Quake.getById(selectedId));
							break;

						case R.id.location:
						case R.id.titleBar:
							// Title taps flip the quake panel and the trailing actions together,
							// based on the panel's current visibility in the fragment's view.
							View v1 = getView().findViewById(R.id.quakePanel);
							boolean isVisible = v1.getVisibility() == View.VISIBLE;
							int visibility = isVisible ? View.GONE : View.VISIBLE;
							getView().findViewById(R.id.quakePanel).setVisibility(visibility);
							getView().findViewById(R.id.actionAtEnd)
							.setVisibility(visibility);
							break;

						// Other views wired to this listener, such as closePanel and quakePanel,
						// hide the quake panel, or the sheet panel a volcano card sits in.
						default:
							if (!a.hideEqPanel()) a.closeSheetPanel();
							break;
					}
				}
			};
		}

		// INITIALISE UI ELEMENTS

		View layout;

		// Kind picks both the layout and the binder; kinds 2, 7 and 8 need the object that the
		// matching show method stored.
		switch(kind) {

			case 1:
				layout = inflater.inflate(R.layout.card_feed_volcano, container, false);
				layout = bindVolcanoView(selectedId, layout);
				break;

			case 2:
				layout = inflater.inflate(R.layout.card_webcam, container, false);
				// A missing felt report, report or alert leaves the inflated card unbound.
				if (feltReport != null) {
					// Felt reports are drawn with the webcam card layout and WebcamRowBinder.
					layout = WebcamRowBinder.bind(
							feltReport, layout, getActivity(), 0);
				}
				break;

			case 7:
				layout = inflater.inflate(R.layout.card_feed_generic,
						container, false);
				if (report != null) {
					layout = bindReportView(report, layout);
				}
				break;

			case 8:
				layout = inflater.inflate(R.layout.card_feed_alert,
						container, false);
				if (alert != null) {
					layout = bindAlertView(alert, layout);
				}
				break;

			default:
				// Any other kind, including 0 and unknown values, builds the quake card from
				// selectedId.
				layout = inflater.inflate(R.layout.card_feed_quake, container, false);
				layout = bindQuakeView(selectedId, layout);
		}

		// Styling runs after binding, over whichever card was built.
		ParseUtils.applyViewStyle(layout, true);

		View actionBtn = layout.findViewById(R.id.closePanel);
		// Not every card layout has a closePanel view. When present, its taps reach the listener's
		// default branch.
		if (actionBtn != null) actionBtn.setOnClickListener(clickListener);

		return layout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping the listener here makes the next onCreateView build a new one.
		clickListener = null;
	}
}
