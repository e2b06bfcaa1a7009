/*
 * Reads the bundled changelog asset, parses it into releases with ChangelogParser, and builds a
 * static scrolling page once in onCreate. The page shows a title and intro, then a heading and a
 * bullet list of notes for each release, or a placeholder when there are no releases. Unlike the
 * other screens, the content is never rebuilt after creation.
 */
package com.caltania.diablo2;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.archive.ThemeStyler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Renders the bundled changelog as a list of releases.
 */
public class D2NewsActivity extends BaseActivity {
    private int toDp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Reads the whole asset into memory and decodes it once at the end, so UTF-8 characters split
     * across buffer reads decode correctly.
     */
    private String readChangelog() {
        // Empty when the asset is missing or cannot be read.
        try (InputStream in = getAssets().open("news/CHANGELOG.md")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = toDp(20);
        content.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText(getString(R.string.d2_news_title));
        title.setTextSize(24);
        ThemeStyler.styleTitle(title);
        content.addView(title);

        TextView intro = new TextView(this);
        intro.setText(getString(R.string.d2_news_intro));
        intro.setPadding(0, toDp(4), 0, toDp(8));
        ThemeStyler.styleMuted(intro);
        content.addView(intro);

        List<ChangelogParser.Release> releases = ChangelogParser.parse(readChangelog());
        // When no releases come back, the placeholder appears and the loop below adds nothing.
        if (releases.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(getString(R.string.d2_news_unavailable));
            ThemeStyler.styleSecondary(empty);
            content.addView(empty);
        }

        for (ChangelogParser.Release release : releases) {
            TextView heading = new TextView(this);
            // The date part is left out when it is empty. Example: title "1.2" with no date shows
            // just "1.2".
            heading.setText(release.date.isEmpty() ? release.title : release.title + " · " + release.date);
            heading.setTextSize(18);
            heading.setPadding(0, toDp(14), 0, toDp(4));
            ThemeStyler.styleTitle(heading);
            content.addView(heading);

            StringBuilder body = new StringBuilder();
            for (String note : release.notes) {
                // The newline goes only before the second and later notes, so there is no leading
                // or trailing blank line. A release with no notes gets an empty text view.
                body.append(body.length() > 0 ? "\n" : "").append("•  ").append(note);
            }
            TextView notes = new TextView(this);
            notes.setText(body.toString());
            notes.setLineSpacing(0, 1.15f);
            ThemeStyler.styleSecondary(notes);
            content.addView(notes);
        }

        // The scroll view is created only after the content is filled, and it wraps that finished
        // content.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF0F0C09);
        scroll.addView(content);
        setContentView(scroll);
    }
}
