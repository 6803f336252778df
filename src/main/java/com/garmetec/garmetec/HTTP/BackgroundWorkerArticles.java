/*
 * Downloads news articles per language and category and stores them through Article.saveArticle.
 * doWork applies the same "gate_key" one-at-a-time check as the quake worker, and runArticleTask
 * wraps the download between receiver codes 8 and 9. Only taskId 23 loads anything. loadArticles
 * decides which languages and categories to fetch and how far back to ask. fetchArticles parses
 * the JSON reply, saves each article that has an image, and stores a per-language, per-category
 * sync time that the next run uses to shorten its request window.
 */
package com.garmetec.garmetec.HTTP;

import app.data.Article;

import util.LanguageUtils;

import net.HttpClient;
import net.ReceiverHolder;

import android.content.Context;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.garmetec.garmetec.MyApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundWorkerArticles extends Worker {

    public BackgroundWorkerArticles(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        final String gateKey = getInputData().getString("gate_key");
        if (gateKey != null && !gateKey.isEmpty()) {
            // Another run holds the gate, so this one ends with success and is not retried.
            if (!MyApplication.claimOneShot(gateKey)) return Result.success();
            try {
                return runArticleTask();
            } finally {
                MyApplication.clearOneShot(gateKey);
            }
        } else {
            return runArticleTask();
        }
    }

    private Result runArticleTask() {
        final ResultReceiver receiver = ReceiverHolder.getReceiver();
        final Bundle bundle = new Bundle();

        if (receiver != null) {
            // Code 8 is sent before any work. Code 9 is sent in finally, so a listener always gets
            // the pair, even when loading throws.
            receiver.send(8, bundle);
        }

        final int taskId = getInputData().getInt("taskId", 0);

        Result result = Result.success();
        try {
            // Any other taskId does no work and still reports success.
            if (taskId == 23) {
                loadArticles();
            }
        } catch (Throwable ignored) {
            result = Result.failure();
        } finally {
            if (receiver != null) {
                receiver.send(9, bundle);
            }
        }

        return result;
    }

    // ---- News list download ----

    private void loadArticles() {
        // Does nothing unless the "showNewsWeb" preference is on.
        if (!MyApplication.isPrefEnabled("showNewsWeb")) return;

        // Throttle (5 minutes)
        final long lastUpdate = MyApplication.getLongPref("lastArticlesLoad");
        if (System.currentTimeMillis() - lastUpdate < 300_000L) return;
        // Stamped before fetching, so a failed run also waits 5 minutes before the next try.
        MyApplication.putLongPref("lastArticlesLoad", System.currentTimeMillis());

        // News languages
        String langPref = MyApplication.getStringPref("newsLanguages");
        if (langPref == null || langPref.trim().isEmpty()) {
            langPref = LanguageUtils.defaultLanguages();
        }
        // Splits on commas and trims spaces around them, so "en , de" gives "en" and "de".
        String[] langsToLoad = langPref.split("\\s*,\\s*");

        // Categories
        int catPreference = MyApplication.getIntPrefOrZero("showNewsWebCategories");
        // Preference 0 loads categories 2, 3 and 1; preference 2 loads 2 and 3; any other value
        // loads only 1.
        int[] catsToLoad = (catPreference == 0) ? new int[]{2, 3, 1}
                : (catPreference == 2) ? new int[]{2, 3} : new int[]{1};

        for (String langCode : langsToLoad) {
            for (int cat : catsToLoad) {
                // lastTime on this device for this language and category (0 if never)
                final int lastTime = MyApplication.getIntPrefOrZero(getUpdatedAtKey(cat, langCode));

                // Use a small buffer to catch edge cases.
                final int age;
                // Asks for everything since the last stored sync plus 30 s. For example, a sync
                // 600 s ago gives 630. With no stored time the window is 14 days (1,209,600 s).
                if (lastTime > 0) {
                    final int nowSec = (int) (System.currentTimeMillis() / 1000L);
                    final int buffer = 30; // seconds
                    age = (nowSec - lastTime) + buffer;
                } else {
                    age = 14 * 24 * 3600; // 14 days
                }
                // A stored time more than 30 s in the future would make age negative, so it is
                // clamped to 0.
                final int ageMaxSeconds = Math.max(0, age);

                // The second argument is true only when the input "uid" equals 1.
                final String params = HttpClient.buildParams(ageMaxSeconds, getInputData().getInt("uid", 0) == 1);
                // An empty language code, as from a trailing comma, is skipped.
                if (langCode.isEmpty()) continue;

                // Append lang; add &category=2 for earthquakes.
                String url = HttpClient.applyParams("https://www.volcanoesandearthquakes.com/api/news/getLastArticles.php", params) + "&lang=" + langCode;
                // Only categories 1 and 2 are requested; only category 2 adds the category filter.
                if (cat != 3) {
                    if (cat == 2) url += "&category=2"; // earthquakes only
                    try {
                        fetchArticles(url, cat, langCode);
                    } catch (Throwable ignore) {
                        // ignore single category/lang failure
                    }
                }
            }
        }

        try {
            // Keeps the 3000 most recent articles after all downloads; a failure here is ignored.
            Article.trimToMostRecent(3000, null);
        } catch (Throwable ignore) {}
    }

    private void fetchArticles(String url, int kind, String langCode) throws JSONException {
        final BaseBundle resp = HttpClient.get(url, 600);
        // A non-200 status, missing body or missing "articles" object ends quietly, with nothing
        // saved and the sync time unchanged.
        if (resp.getInt("code") != 200) return;

        final String json = resp.getString("response");
        if (json == null) return;

        final JSONObject root = new JSONObject(json);
        final JSONObject articles = root.optJSONObject("articles");
        if (articles == null) return;

        final int tstamp = articles.optInt("tstamp", 0); // CURRENT unix ts
        final int range  = articles.optInt("range", 0);  // seconds
        final JSONArray results = articles.optJSONArray("results");
        if (results == null) return;

        for (int i = 0; i < results.length(); i++) {
            JSONObject o = results.optJSONObject(i);
            if (o == null) continue;

            final String title = o.optString("title", "");
            final String link  = o.optString("url", "");
            final String img   = o.optString("image", null);
            final String caption = o.optString("imageCaption", "");
            // The stored category comes from each item, defaulting to 2, and not from the kind
            // being fetched.
            final int category = o.optInt("category", 2); // from backend

            final int sourceId = o.optInt("sourceId", 5);
            // Items without an image are dropped before any other parsing.
            if (TextUtils.isEmpty(img)) continue; // image is mandatory

            String iso = o.optString("publishedAt", null);
            // Without "publishedAt", separate "date" and "time" fields are joined into the same
            // UTC form. With neither, parseTimestamp falls back to the current time.
            if (TextUtils.isEmpty(iso)) {
                final String d = o.optString("date", null);
                final String t = o.optString("time", null);
                if (!TextUtils.isEmpty(d) && !TextUtils.isEmpty(t)) iso = d + "T" + t + "Z";
            }
            final int cts = (int) parseTimestamp(iso);
            final String updIso = o.optString("updatedAt", null);
            // The update time defaults to the publish time when "updatedAt" is missing.
            final int uts = !TextUtils.isEmpty(updIso) ? (int) parseTimestamp(updIso) : cts;
            final String body = o.optString("body", "");

            final int bodyLimit = 700;
            // The body is cut to its first 700 characters.
            final String bodyShort = (body.length() > bodyLimit) ? body.substring(0, bodyLimit) : body;

            // Source name, falling back to the link's host
            String sourceName = null;
            final JSONObject src = o.optJSONObject("source");
            if (src != null) {
                sourceName = src.optString("name", null);
                if (TextUtils.isEmpty(sourceName)) {
                    final String domain = src.optString("domain", null);
                    if (!TextUtils.isEmpty(domain)) sourceName = domain;
                }
            }
            if (TextUtils.isEmpty(sourceName)) {
                try {
                    final Uri u = Uri.parse(link);
                    String host = (u != null) ? u.getHost() : null;
                    if (host != null && host.startsWith("www.")) host = host.substring(4);
                    sourceName = host;
                } catch (Throwable ignore) {}
            }
            if (TextUtils.isEmpty(sourceName)) sourceName = "NewsAPI.ai";


            final String extId = o.optString("extId", null);

            final String lang = o.optString("language", null);
            int langId = LanguageUtils.languageIdOf(lang);
            // The default language is used only when no language was sent. An unrecognised
            // language keeps the id that languageIdOf returned.
            if (langId <= 0 && (lang == null || lang.isEmpty())) {
                // If no language was sent, use the default one
                langId = LanguageUtils.defaultLanguageId();
            }
            Article.saveArticle(
                    category, 0, cts, uts,
                    langId,
                    nullToEmpty(title), nullToEmpty(bodyShort), img, caption, nullToEmpty(link),
                    sourceId, sourceName, extId,
                    null, null, null
            );
        }

        // Update last sync timestamp for this language and category using the CURRENT time from
        // the response.
        if (tstamp > 0 && range > 0) {
            final int oldStored = MyApplication.getIntPrefOrZero(getUpdatedAtKey(kind, langCode));
            int chosen = tstamp;
            // Keeps the old time when the gap since it is longer than the server's range, so the
            // next request still covers that gap. For example, old 1000, tstamp 5000, range 3600:
            // 5000 − 3600 = 1400 > 1000, so 1000 stays. With old 2000, 5000 is stored.
            if (oldStored > 0 && (tstamp - range) > oldStored) chosen = oldStored;
            MyApplication.putIntPref(getUpdatedAtKey(kind, langCode), chosen);
        }
    }

    /**
     * 1 → V, 2 → EQ, 3 → TS. Any other kind shares the generic key. Each language keeps its own
     * time under "_" and its code.
     */
    private static String getUpdatedAtKey(int kind, String lang) {
        if (kind == 1) return "articlesUpdatedAtV_" + lang;
        if (kind == 2) return "articlesUpdatedAtEQ_" + lang;
        if (kind == 3) return "articlesUpdatedAtTS_" + lang;
        return "articlesUpdatedAt_" + lang;
    }

    private static String nullToEmpty(String s) { return s == null ? "" : s; }

    /**
     * Returns Unix seconds. Null or empty input, or text that matches none of the four patterns
     * tried in order, gives the current time.
     */
    private static long parseTimestamp(String isoDate) {
        if (isoDate == null || isoDate.isEmpty()) {
            return System.currentTimeMillis() / 1000L;
        }
        // Primary fixed formats
        try {
            // The two literal-'Z' patterns are parsed in UTC. The two XXX patterns read the offset
            // from the text itself.
            DateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = f.parse(isoDate);
            if (d != null) return d.getTime() / 1000L;
        } catch (Exception ignore) {}

        try {
            DateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = f.parse(isoDate);
            if (d != null) return d.getTime() / 1000L;
        } catch (Exception ignore) {}

        // Optional offset
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(isoDate);
            if (d != null) return d.getTime() / 1000L;
        } catch (Exception ignore) {}

        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).parse(isoDate);
            if (d != null) return d.getTime() / 1000L;
        } catch (Exception ignore) {}

        return System.currentTimeMillis() / 1000L;
    }
}
