/*
 * Shows the third-party licenses bundled in the app's assets. A list built from the tab-separated
 * index leads, on tap, to a detail view with the full license texts. Both views reuse one
 * container, and its tag records the current view: null for the list, the license id for a detail
 * view. onBackPressed reads that tag to return to the list instead of leaving. readAssetTree
 * inlines a single file or every file below a directory, recursively.
 */
package com.caltania.diablo2;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.archive.ThemeStyler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Third-party licenses: list from licenses/index.tsv, details from the license
 * texts in the APK's assets. Nothing here is fetched at runtime.
 */
public class D2LicensesActivity extends BaseActivity {
    /**
     * The tag of this container records which view is showing; see showLicenseList and
     * showLicenseDetail.
     */
    private LinearLayout content;
    /**
     * Kept so each view change can scroll back to the top.
     */
    private ScrollView scroll;

    private int toDp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private void onLicenseClicked(LicenseEntry license, View unused) {
        showLicenseDetail(license);
    }

    /** Inlines a directory's license texts or a single file; null when the asset is missing. */
    static String readAssetTree(AssetManager assets, String path) {
        StringBuilder builder = new StringBuilder();
        try {
            // list returns a directory's entries; for a plain file it is empty, so the code falls
            // through to open the path as a file.
            String[] children = assets.list(path);
            if (children != null && children.length > 0) {
                for (String child : children) {
                    // A child that cannot be read adds an empty body under its heading instead of
                    // making the whole result null.
                    String childText = readAssetTree(assets, path + "/" + child);
                    // Example: a directory holding a.txt and b.txt yields "== a.txt ==\n<text>\n==
                    // b.txt ==\n<text>\n".
                    builder.append("== ").append(child).append(" ==\n")
                            .append(childText == null ? "" : childText).append('\n');
                }
                return builder.toString();
            }
            try (InputStream in = assets.open(path)) {
                byte[] buffer = new byte[16384];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
                // All bytes are decoded at once at the end, so a multibyte UTF-8 character split
                // across two buffer reads still decodes correctly.
                return out.toString("UTF-8");
            }
        } catch (IOException e) {
            // Any IOException, including a missing asset, gives null, and showLicenseDetail shows
            // the missing-file message for it.
            return null;
        }
    }

    static List<LicenseEntry> loadLicenseIndex(AssetManager assets) {
        List<LicenseEntry> result = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                assets.open("licenses/index.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                // The limit -1 keeps trailing empty cells, so a row whose trailing columns are
                // empty still counts its full number of cells. Rows with fewer than six cells are
                // skipped silently.
                String[] cells = line.split("\t", -1);
                if (cells.length >= 6) result.add(new LicenseEntry(cells));
            }
        } catch (IOException e) {
            // A missing index leaves the list empty, so the screen shows only the title and intro.
            Log.w("D2Android", "licenses: no index", e);
        }
        return result;
    }

    private void showLicenseList() {
        content.removeAllViews();
        // A null tag marks list mode for onBackPressed.
        content.setTag(null);

        TextView title = new TextView(this);
        title.setText(getString(R.string.d2_legal_title));
        title.setTextSize(24);
        ThemeStyler.styleTitle(title);
        content.addView(title);

        TextView intro = new TextView(this);
        intro.setText(getString(R.string.d2_legal_intro));
        intro.setPadding(0, toDp(8), 0, toDp(12));
        ThemeStyler.styleSecondary(intro);
        content.addView(intro);

        // The index is read from the assets again each time the list is shown.
        for (LicenseEntry license : loadLicenseIndex(getAssets())) {
            TextView row = new TextView(this);
            row.setText(license.name + "\n" + license.version + " · " + license.author);
            row.setPadding(0, toDp(10), 0, toDp(10));
            row.setTextSize(15);
            ThemeStyler.styleSecondary(row);
            // Rows without files get no click listener and no selector background, so they cannot
            // open a detail view.
            if (!license.files.isEmpty()) {
                row.setOnClickListener(view -> onLicenseClicked(license, view));
                row.setBackgroundResource(android.R.drawable.list_selector_background);
            }
            content.addView(row);
        }
        scroll.scrollTo(0, 0);
    }

    private void showLicenseDetail(LicenseEntry license) {
        content.removeAllViews();
        // The id is never null here because it comes from a split cell, so a non-null tag reliably
        // marks detail mode.
        content.setTag(license.id);

        TextView title = new TextView(this);
        title.setText(license.name);
        title.setTextSize(20);
        ThemeStyler.styleTitle(title);
        content.addView(title);

        TextView meta = new TextView(this);
        meta.setText(license.version + " · " + license.author + "\n" + license.licenseType
                + (license.note.isEmpty() ? "" : "\n" + license.note));
        meta.setPadding(0, toDp(6), 0, toDp(12));
        ThemeStyler.styleMuted(meta);
        content.addView(meta);

        for (String file : license.files) {
            TextView text = new TextView(this);
            text.setTypeface(Typeface.MONOSPACE);
            text.setTextSize(11);
            text.setPadding(0, 0, 0, toDp(16));
            ThemeStyler.styleSecondary(text);
            // Each listed path is read on its own, so one missing file shows the formatted
            // missing-file message while the others still show their texts.
            String inlined = readAssetTree(getAssets(), file);
            text.setText(inlined == null ? getString(R.string.d2_legal_missing, file) : inlined);
            content.addView(text);
        }
        scroll.scrollTo(0, 0);
    }

    @Override
    public void onBackPressed() {
        if (content.getTag() != null) showLicenseList(); // detail view -> list view
        else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = toDp(20);
        content.setPadding(pad, pad, pad, pad);
        scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF0F0C09);
        scroll.addView(content);
        setContentView(scroll);
        // The list is the starting view, which leaves the tag null.
        showLicenseList();
    }

    static final class LicenseEntry {
        final String id;
        final String name;
        final String version;
        final String author;
        final String licenseType;
        final String note;
        final List<String> files = new ArrayList<>();

        /**
         * Expects at least six cells, which loadLicenseIndex ensures. Column 5 holds
         * comma-separated asset paths, and column 6 is an optional note.
         */
        LicenseEntry(String[] cells) {
            id = cells[0];
            name = cells[1];
            version = cells[2];
            author = cells[3];
            licenseType = cells[4];
            note = cells.length > 6 ? cells[6] : "";
            // Entries are trimmed, and blanks and "-" are dropped. Example: "a.txt, ,-" gives
            // [a.txt], and "-" alone gives no files, so the row is not clickable.
            for (String file : cells[5].split(",")) {
                if (!file.trim().isEmpty() && !file.trim().equals("-")) files.add(file.trim());
            }
        }
    }
}
