/*
 * Sends a spoken question to the Spanish Wikipedia search API and turns the best hit into an
 * Answer with title, plain-text intro and page URL. search does blocking network I/O on the
 * calling thread. It returns null when no page with a non-empty extract comes back, and throws on
 * a non-200 status, an oversized body, a timeout or malformed JSON.
 */
package pe.brimelix.demo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Wikimedia Spanish search API: keyless, with bounded timeouts and response size. */
final class KnowledgeLookup {
    /**
     * Immutable result; source holds the article's fullurl.
     */
    static final class Answer {
        final String title, text, source;
        Answer(String title, String text, String source) {
            this.title = title; this.text = text; this.source = source;
        }
    }

    static Answer search(String utterance) throws Exception {
        // One normalized phrasing is swapped for a better search term; every other utterance is
        // sent as spoken, not normalized.
        String request = Commands.normalize(utterance).equals("quien descubrio america")
            ? "descubrimiento de américa" : utterance;
        String query = URLEncoder.encode(request, StandardCharsets.UTF_8.name());
        // Asks for the top two main-namespace search hits with plain-text intros of up to 380
        // characters and their page URLs.
        URL url = new URL("https://es.wikipedia.org/w/api.php?action=query&generator=search&gsrnamespace=0&gsrlimit=2" +
            "&prop=extracts%7Cinfo&exintro=1&explaintext=1&exchars=380&exlimit=2&inprop=url&format=json" +
            "&formatversion=2&gsrsearch=" + query);
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        // Connect and read are each capped at 7 seconds, so a stalled network ends in an exception
        // rather than a hang.
        http.setConnectTimeout(7000); http.setReadTimeout(7000);
        http.setRequestProperty("User-Agent", "Argos/1.3 (Android personal app; pe.brimelix.demo)");
        http.setRequestProperty("Accept", "application/json");
        try {
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Knowledge source unavailable");
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                http.getInputStream(), StandardCharsets.UTF_8))) {
                String line; while ((line = reader.readLine()) != null) {
                    body.append(line);
                    // The size check runs after each line, so reading stops soon after 32768
                    // characters; dropping line breaks does not matter for JSON.
                    if (body.length() > 32768) throw new IOException("Unexpected response size");
                }
            }
            JSONObject root = new JSONObject(body.toString());
            JSONObject page = null;
            JSONObject wrapper = root.optJSONObject("query");
            JSONArray pages = wrapper == null ? null : wrapper.optJSONArray("pages");
            if (pages == null) return null;
            for (int i = 0; i < pages.length(); i++) {
                JSONObject candidate = pages.getJSONObject(i);
                if (candidate.optString("extract").trim().isEmpty()) continue;
                // Search rank is carried in each page's index field. Among pages with a non-empty
                // extract, the one with the lowest index wins.
                if (page == null || candidate.optInt("index", i) < page.optInt("index", i)) page = candidate;
            }
            if (page == null) return null;
            // All whitespace, newlines included, is collapsed so the summary is one line.
            String summary = page.getString("extract").replaceAll("\\s+", " ").trim();
            return new Answer(page.optString("title"), summary, page.optString("fullurl"));
        } finally { http.disconnect(); }
    }
}
