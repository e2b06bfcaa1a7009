package com.caltania.diablo2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.archive.GridClickListener;
import app.archive.KeyCodeTable;
import app.archive.PrefsCheckListener;
import app.archive.PrefsConsumer;
import app.archive.ThemeStyler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Draws the settings catalogue ({@link SettingsCatalog}) for the settings screen and the in-game
 * settings dialog: one page per group with a tab row to page through them, a search field, and
 * the rows of the group in one or two columns. CHECK, SLIDER, CHOICE, PINS, TRIGGERS, PAD and
 * BUTTON rows read and write the "d2launch" preferences; HOST rows come from the caller's
 * factory, and without a factory they are left out.
 */
public final class SettingsUi {
    /** Builds the view of a HOST row; null leaves the row out. */
    public interface OptionViewFactory {
        View create(SettingsCatalog.SettingsItem item);
    }

    /** selectRadioButton modes: a CHOICE row stores the index, a TRIGGERS grid the trigger code. */
    static final int MODE_CHOICE = 0;
    static final int MODE_TRIGGER = 1;

    /** From this page width on (in dp) the rows are split into two columns. */
    private static final int TWO_COLUMN_DP = 560;

    private static final int GOLD = 0xFFC8B074;
    private static final int LIGHT = 0xFFD2CEC6;
    private static final int DIM = 0xFF707070;

    private SettingsUi() {
    }

    /** The search field; with a gamepad its hint offers the keyboard. */
    private static final class SearchField extends EditText implements KeyNavigator.TextTarget {
        SearchField(Context context) {
            super(context);
        }

        @Override
        public boolean wantsKeyboard() {
            return true;
        }
    }

    /** What one page keeps between rebuilds; stored as the page view's tag. */
    private static final class Page {
        Activity activity;
        Runnable onBack;
        Consumer<String> onSelect;
        Runnable onDone;
        List<SettingsCatalog.SettingsItem> items;
        List<String> groups;
        boolean[] selected;
        View[] tabs;
        EditText search;
        Runnable rebuild;
        int columns;
    }

    /** The in-game page: of the HOST rows only the game's lines (gameLinesRow). */
    public static LinearLayout createSettingsPage(Activity activity, Runnable onBack, Consumer<String> onSelect,
                                                  boolean touchDevice, String currentTag, Runnable onDone) {
        return create(activity, onBack, onSelect, touchDevice, currentTag, onDone,
                item -> gameLinesRow(activity, item.labelKey), "gameLines");
    }

    /** The "gameLines" row: the game's lines 540, 600 or the screen's (stored as 0), read at the next start. */
    static View gameLinesRow(Activity activity, String label) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(activity, 8), dp(activity, 4), 0, dp(activity, 4));
        box.addView(title(activity, label));
        box.addView(hint(activity, activity.getString(R.string.settings_lines_hint)));
        RadioGroup lines = new RadioGroup(activity);
        int[] ids = {540, 600, 1000};
        int[] texts = {R.string.settings_lines_540, R.string.settings_lines_600, R.string.settings_lines_full};
        for (int i = 0; i < ids.length; i++) {
            RadioButton button = new RadioButton(activity);
            button.setId(ids[i]);
            button.setText(texts[i]);
            ThemeStyler.styleCheckBox(button);
            lines.addView(button);
        }
        int saved = LaunchSettings.getGameLines(activity);
        // A stored 0 checks the 1000 button, which is stored back as 0.
        lines.check(saved != 0 ? saved : 1000);
        lines.setOnCheckedChangeListener((g, id) -> LaunchSettings.setGameLines(activity, id == 1000 ? 0 : id));
        box.addView(lines);
        return box;
    }

    /**
     * Builds the page. currentTag is a group key or an item key (its group opens); anything else
     * opens the first group. onSelect hears every group change, onBack a Back that the page does
     * not use itself, onDone the end of a BUTTON row that leaves the page.
     */
    public static LinearLayout create(Activity activity, Runnable onBack, Consumer<String> onSelect,
                                      boolean touchDevice, String currentTag, Runnable onDone,
                                      OptionViewFactory hostFactory) {
        return create(activity, onBack, onSelect, touchDevice, currentTag, onDone, hostFactory, null);
    }

    /** As above; with onlyHostKey, the page has that one of the HOST rows. */
    private static LinearLayout create(Activity activity, Runnable onBack, Consumer<String> onSelect,
                                       boolean touchDevice, String currentTag, Runnable onDone,
                                       OptionViewFactory hostFactory, String onlyHostKey) {
        Page page = new Page();
        page.activity = activity;
        page.onBack = onBack;
        page.onSelect = onSelect;
        page.onDone = onDone;
        page.items = new ArrayList<>();
        for (SettingsCatalog.SettingsItem item : SettingsCatalog.buildAllItems(key -> text(activity, key))) {
            if (!SettingsCatalog.isAvailableFor(item, touchDevice)) continue;
            if (item.kind == SettingsCatalog.ItemKind.HOST
                    && (hostFactory == null || onlyHostKey != null && !onlyHostKey.equals(item.key))) continue;
            page.items.add(item);
        }
        page.groups = new ArrayList<>();
        for (String group : SettingsCatalog.groupKeys) {
            for (SettingsCatalog.SettingsItem item : page.items) {
                if (group.equals(SettingsCatalog.groupOf(SettingsCatalog.itemKey(item)))) {
                    page.groups.add(group);
                    break;
                }
            }
        }
        int count = page.groups.size();
        page.selected = new boolean[count];
        String start = currentTag != null && page.groups.contains(currentTag) ? currentTag
                : SettingsCatalog.groupOf(currentTag);
        int startIndex = start != null ? Math.max(0, page.groups.indexOf(start)) : 0;
        if (count > 0) page.selected[startIndex] = true;

        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setTag(page);
        ThemeCache theme = ThemeCache.getInstance();

        LinearLayout tabRow = new LinearLayout(activity);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        tabRow.setGravity(Gravity.CENTER_VERTICAL);
        page.tabs = new View[count];
        BitmapTextView[] themedTabs = new BitmapTextView[count];
        for (int i = 0; i < count; i++) {
            String group = page.groups.get(i);
            String title = text(activity, SettingsCatalog.groupTitleKey(group));
            View tab;
            if (theme != null) {
                BitmapTextView bitmapTab = new BitmapTextView(activity, theme, theme.font16, 0xC8B074, title);
                bitmapTab.fixedWidth = true;
                themedTabs[i] = bitmapTab;
                tab = bitmapTab;
            } else {
                TextView plainTab = new TextView(activity);
                plainTab.setText(title);
                plainTab.setTextSize(16);
                tab = plainTab;
            }
            tab.setPadding(dp(activity, 10), dp(activity, 6), dp(activity, 10), dp(activity, 6));
            tab.setClickable(true);
            tab.setFocusable(true);
            tab.setOnClickListener(v -> showGroup(container, group));
            page.tabs[i] = tab;
            tabRow.addView(tab);
        }
        HorizontalScrollView tabScroll = new HorizontalScrollView(activity);
        tabScroll.setHorizontalScrollBarEnabled(false);
        tabScroll.addView(tabRow);
        container.addView(tabScroll);

        TextView label = new TextView(activity);
        ThemeStyler.styleMuted(label);
        label.setPadding(dp(activity, 8), dp(activity, 2), dp(activity, 8), dp(activity, 2));
        container.addView(label);

        EditText search = new SearchField(activity);
        search.setSingleLine(true);
        search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.setHint(text(activity, "settings_search_hint"));
        search.setTextColor(LIGHT);
        search.setHintTextColor(DIM);
        search.setTextSize(14);
        page.search = search;
        container.addView(search, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout frame = new FrameLayout(activity);
        LinearLayout columns = new LinearLayout(activity);
        columns.setOrientation(LinearLayout.HORIZONTAL);
        ScrollView left = new ScrollView(activity);
        ScrollView right = new ScrollView(activity);
        columns.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        columns.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        frame.addView(columns, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(frame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        page.rebuild = new LayoutUpdateTask(container, page.tabs, label, touchDevice, activity, themedTabs,
                search, frame, left, right, tabRow, hostFactory, page.selected);
        page.columns = columnsFor(activity, 0);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int after) {}
            @Override public void afterTextChanged(Editable s) {
                page.rebuild.run();
            }
        });
        // The number of columns follows the page's width once it is laid out.
        frame.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            int columnsNow = columnsFor(activity, r - l);
            if (columnsNow != page.columns) {
                page.columns = columnsNow;
                v.post(page.rebuild);
            }
        });
        page.rebuild.run();
        return container;
    }

    private static Page pageOf(View view) {
        return view != null && view.getTag() instanceof Page ? (Page) view.getTag() : null;
    }

    /** Opens a group (clearing the search) and tells onSelect. Unknown keys do nothing. */
    public static void showGroup(View view, String group) {
        Page page = pageOf(view);
        if (page == null) return;
        int index = page.groups.indexOf(group);
        if (index < 0) return;
        for (int i = 0; i < page.selected.length; i++) page.selected[i] = i == index;
        if (page.search.getText().length() > 0) {
            // Clearing the text runs the rebuild through the text watcher.
            page.search.setText("");
        } else {
            page.rebuild.run();
        }
        if (page.onSelect != null) page.onSelect.accept(group);
    }

    /** The open group's key, or null for no page. */
    public static String currentGroup(View view) {
        Page page = pageOf(view);
        if (page == null) return null;
        for (int i = 0; i < page.selected.length; i++) {
            if (page.selected[i]) return page.groups.get(i);
        }
        return null;
    }

    /** Pages to the previous (-1) or next (+1) group, wrapping around. */
    public static boolean switchGroup(View view, int direction) {
        Page page = pageOf(view);
        if (page == null || page.groups.isEmpty()) return false;
        int current = Math.max(0, page.groups.indexOf(currentGroup(view)));
        int count = page.groups.size();
        showGroup(view, page.groups.get(((current + direction) % count + count) % count));
        return true;
    }

    /** Back: an open search is closed first. Returns whether the page used the key. */
    public static boolean handleBack(View view) {
        Page page = pageOf(view);
        if (page == null || page.search.getText().length() == 0) return false;
        page.search.setText("");
        return true;
    }

    /**
     * Back in the dialog: what handleBack does, else the page's back action runs and the key is
     * left to the dialog.
     */
    public static boolean runTagAction(LinearLayout view) {
        if (handleBack(view)) return true;
        Page page = pageOf(view);
        if (page != null && page.onBack != null) page.onBack.run();
        return false;
    }

    /** Presses the focused row of the page. */
    public static boolean activateFocused(View view) {
        if (view == null) return false;
        View focused = view.findFocus();
        if (focused == null || focused == view || !focused.isEnabled()) return false;
        return focused.performClick();
    }

    /** The view that keeps the page's focus: the focused row, else the open group's tab. */
    public static View focusRoot(View view) {
        Page page = pageOf(view);
        if (page == null) return view;
        View focused = view.findFocus();
        if (focused != null) return focused;
        int index = page.groups.indexOf(currentGroup(view));
        return index >= 0 ? page.tabs[index] : view;
    }

    /** A button in the D2 look with a loaded theme, else a plain one. */
    public static View createActionButton(Activity activity, ThemeCache theme, String text, Runnable action) {
        if (theme != null) return new BitmapTextView.IconButtonView(activity, theme, true, text, action);
        Button button = new Button(activity);
        button.setText(text);
        ThemeStyler.styleButton(button, activity.getResources().getDisplayMetrics().density);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * One button of a radio grid was chosen: it is checked and the others of its column cleared,
     * the choice is stored (MODE_CHOICE: the row index under the key in the button's tag;
     * MODE_TRIGGER: column 0 the left and column 1 the right trigger get the code of row y), then
     * action runs.
     */
    public static void selectRadioButton(RadioButton[][] buttons, int x, int y, Context context, int mode,
                                         Runnable action, View view) {
        for (int i = 0; i < buttons[x].length; i++) buttons[x][i].setChecked(i == y);
        if (mode == MODE_TRIGGER) {
            LaunchSettings.setTrigger(context, x == 0, KeyCodeTable.PRIMARY_CODES[y]);
        } else if (view.getTag() instanceof String) {
            prefs(context).edit().putInt((String) view.getTag(), y).apply();
        }
        if (action != null) action.run();
    }

    /** A themed switch row changed. */
    public static void applyFlagPrefPublic(boolean bitmask, SharedPreferences prefs, String key, int bit,
                                           Context context, String name, Runnable onChange, Boolean on) {
        applyFlagPref(bitmask, prefs, key, bit, context, name, on);
        if (onChange != null) onChange.run();
    }

    /** A check box row changed. */
    public static void applyFlagPrefCheckPublic(boolean bitmask, SharedPreferences prefs, String key, int bit,
                                                Context context, String name, Runnable onChange,
                                                CompoundButton button, boolean checked) {
        applyFlagPref(bitmask, prefs, key, bit, context, name, checked);
        if (onChange != null) onChange.run();
    }

    /**
     * Stores one switch: with bitmask the bit in the int mask under key (the loot filter's hidden
     * kinds; name is the profile suffix or null), else with a name the pin of that name (key
     * "menuPinned"), else the boolean under key.
     */
    private static void applyFlagPref(boolean bitmask, SharedPreferences prefs, String key, int bit,
                                      Context context, String name, boolean on) {
        if (bitmask) {
            int mask = LootFilterSettings.getLootHide(prefs, name);
            LootFilterSettings.setLootHide(prefs, name, on ? mask | bit : mask & ~bit);
        } else if (name != null) {
            LaunchSettings.setMenuPinned(context, name, on);
        } else {
            prefs.edit().putBoolean(key, on).apply();
        }
    }

    /**
     * Fills the columns: the search hits while the search field holds text, else the selected
     * group. Sections are split between the two columns by their row counts
     * (SettingsCatalog.bestSplit).
     */
    public static void rebuildLayoutPublic(LinearLayout container, View[] tabs, TextView label, boolean touchDevice,
                                           Context context, BitmapTextView[] themedTabs, EditText search,
                                           FrameLayout frame, ScrollView left, ScrollView right,
                                           LinearLayout tabRow, OptionViewFactory hostFactory, boolean[] selected) {
        Page page = pageOf(container);
        if (page == null) return;
        for (int i = 0; i < tabs.length; i++) {
            if (themedTabs[i] != null) {
                // The D2 font has one colour per view: the other groups' tabs are dimmed.
                themedTabs[i].setAlpha(selected[i] ? 1f : 0.5f);
            } else if (tabs[i] instanceof TextView) {
                ((TextView) tabs[i]).setTextColor(selected[i] ? GOLD : DIM);
            }
        }
        List<List<View>> sections = new ArrayList<>();
        List<Integer> heights = new ArrayList<>();
        String query = search.getText().toString();
        if (!query.trim().isEmpty()) {
            List<SettingsCatalog.SearchHit> hits = SettingsCatalog.search(query, page.items, key -> text(context, key));
            label.setText(hits.isEmpty() ? text(context, "settings_search_none")
                    : context.getString(R.string.settings_search_hits, hits.size()));
            String lastSection = null;
            for (SettingsCatalog.SearchHit hit : hits) {
                String section = hit.groupKey + "/" + hit.sectionKey;
                if (!section.equals(lastSection)) {
                    lastSection = section;
                    List<View> block = new ArrayList<>();
                    block.add(header(context, text(context, SettingsCatalog.groupTitleKey(hit.groupKey)) + " \u2013 "
                            + text(context, SettingsCatalog.sectionTitleKey(hit.sectionKey))));
                    sections.add(block);
                    heights.add(1);
                }
                View row = buildRow(page, hit.item, hostFactory);
                if (row == null) continue;
                sections.get(sections.size() - 1).add(row);
                heights.set(heights.size() - 1, heights.get(heights.size() - 1) + SettingsCatalog.rowCount(hit.item));
            }
        } else {
            String group = null;
            for (int i = 0; i < selected.length; i++) if (selected[i]) group = page.groups.get(i);
            String desc = group != null ? textOrNull(context, SettingsCatalog.groupDescKey(group)) : null;
            label.setText(desc != null ? desc : "");
            List<String> sectionKeys = group != null ? SettingsCatalog.sectionsByKey.get(group) : null;
            if (sectionKeys != null) {
                for (String sectionKey : sectionKeys) {
                    List<View> block = new ArrayList<>();
                    int height = 1;
                    for (SettingsCatalog.SettingsItem item : page.items) {
                        String key = SettingsCatalog.itemKey(item);
                        if (!group.equals(SettingsCatalog.groupOf(key)) || !sectionKey.equals(SettingsCatalog.sectionOf(key))) {
                            continue;
                        }
                        View row = buildRow(page, item, hostFactory);
                        if (row == null) continue;
                        block.add(row);
                        height += SettingsCatalog.rowCount(item);
                    }
                    if (block.isEmpty()) continue;
                    block.add(0, header(context, text(context, SettingsCatalog.sectionTitleKey(sectionKey))));
                    sections.add(block);
                    heights.add(height);
                }
            }
        }
        label.setVisibility(label.getText().length() > 0 ? View.VISIBLE : View.GONE);
        int[] sizes = new int[heights.size()];
        for (int i = 0; i < sizes.length; i++) sizes[i] = heights.get(i);
        int cut = page.columns >= 2 ? SettingsCatalog.bestSplit(sizes) : sizes.length;
        fillColumn(context, left, sections.subList(0, cut));
        fillColumn(context, right, sections.subList(cut, sections.size()));
        right.setVisibility(cut < sections.size() ? View.VISIBLE : View.GONE);
    }

    private static void fillColumn(Context context, ScrollView column, List<List<View>> sections) {
        column.removeAllViews();
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(0, 0, dp(context, 8), dp(context, 8));
        for (List<View> section : sections) {
            for (View view : section) {
                if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
                box.addView(view, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        column.addView(box);
        column.scrollTo(0, 0);
    }

    /** One row of the catalogue; null when the row has nothing to show. */
    private static View buildRow(Page page, SettingsCatalog.SettingsItem item, OptionViewFactory hostFactory) {
        Activity context = page.activity;
        if (item.kind == SettingsCatalog.ItemKind.HOST) {
            return hostFactory != null ? hostFactory.create(item) : null;
        }
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(context, 8), dp(context, 4), 0, dp(context, 4));
        if (item.leadKey != null) box.addView(hint(context, item.leadKey));
        // Only a row that others depend on redraws the page when it changes.
        Runnable changed = isParent(page, item.key) ? page.rebuild : null;
        SharedPreferences prefs = prefs(context);
        String key = item.key;
        switch (item.kind) {
            case CHECK:
                box.addView(checkRow(context, item.labelKey, readBool(context, key),
                        false, key, 0, null, changed));
                break;
            case SLIDER:
                box.addView(sliderRow(context, item));
                break;
            case CHOICE: {
                box.addView(title(context, item.labelKey));
                RadioButton[][] grid = new RadioButton[1][item.options.length];
                int value = readInt(context, key);
                for (int i = 0; i < item.options.length; i++) {
                    RadioButton button = new RadioButton(context);
                    button.setText(item.options[i]);
                    button.setTag(key);
                    ThemeStyler.styleCheckBox(button);
                    button.setChecked(i == value);
                    grid[0][i] = button;
                    button.setOnClickListener(new GridClickListener(grid, 0, i, context, MODE_CHOICE, null));
                    box.addView(button);
                }
                break;
            }
            case PINS: {
                box.addView(title(context, item.labelKey));
                boolean bitmask = "lootHide".equals(key);
                int mask = bitmask ? LootFilterSettings.getLootHide(prefs, null) : 0;
                Set pinned = bitmask ? null : LaunchSettings.getMenuPinned(context);
                for (int i = 0; i + 1 < item.options.length; i += 2) {
                    String id = item.options[i];
                    int bit = bitmask ? lootBit(id) : 0;
                    boolean on = bitmask ? (mask & bit) != 0 : pinned.contains(id);
                    box.addView(checkRow(context, item.options[i + 1], on, bitmask, key, bit,
                            bitmask ? null : id, null));
                }
                break;
            }
            case TRIGGERS: {
                box.addView(title(context, item.labelKey));
                int count = item.options.length / 2;
                RadioButton[][] grid = new RadioButton[2][count];
                int[] current = {LaunchSettings.getTriggerLeft(context), LaunchSettings.getTriggerRight(context)};
                for (int y = 0; y < count; y++) {
                    LinearLayout line = new LinearLayout(context);
                    line.setOrientation(LinearLayout.HORIZONTAL);
                    line.setGravity(Gravity.CENTER_VERTICAL);
                    int code = Integer.parseInt(item.options[y * 2]);
                    for (int x = 0; x < 2; x++) {
                        RadioButton button = new RadioButton(context);
                        button.setText(x == 0 ? "L" : "R");
                        ThemeStyler.styleCheckBox(button);
                        button.setChecked(current[x] == code);
                        grid[x][y] = button;
                        button.setOnClickListener(new GridClickListener(grid, x, y, context, MODE_TRIGGER, null));
                        line.addView(button);
                    }
                    TextView name = new TextView(context);
                    name.setText(item.options[y * 2 + 1]);
                    ThemeStyler.styleSecondary(name);
                    line.addView(name);
                    box.addView(line);
                }
                break;
            }
            case PAD: {
                box.addView(title(context, item.labelKey));
                // One line per button and layer (plain, then with LT); a tap chooses its action
                // among the key codes that have one.
                int count = item.options.length / 2;
                int[][] table = GamepadMapper.deserialize(LaunchSettings.getPadMap(context));
                List<Integer> codes = new ArrayList<>();
                List<String> names = new ArrayList<>();
                for (int code : KeyCodeTable.KNOWN_CODES) {
                    if (SettingsCatalog.codeName(code) == null) continue;
                    codes.add(code);
                    names.add(text(context, SettingsCatalog.codeName(code)));
                }
                TextView[] lines = new TextView[item.options.length];
                Runnable show = () -> {
                    for (int i = 0; i < lines.length; i++) {
                        String name = SettingsCatalog.codeName(table[i / count][GamepadMapper.BUTTON_ORDER[i % count]]);
                        lines[i].setText(item.options[i] + "   " + (name != null ? text(context, name) : "–"));
                    }
                };
                for (int i = 0; i < lines.length; i++) {
                    int layer = i / count, button = GamepadMapper.BUTTON_ORDER[i % count];
                    lines[i] = (TextView) hint(context, item.options[i]);
                    lines[i].setOnClickListener(v -> new AlertDialog.Builder(context)
                            .setTitle(((TextView) v).getText())
                            .setItems(names.toArray(new String[0]), (d, which) -> {
                                table[layer][button] = codes.get(which);
                                LaunchSettings.setPadMap(context, GamepadMapper.serialize(table));
                                show.run();
                            })
                            .show());
                    box.addView(lines[i]);
                }
                show.run();
                Button reset = new Button(context);
                reset.setText(text(context, "settings_pad_reset"));
                ThemeStyler.styleButton(reset, context.getResources().getDisplayMetrics().density);
                reset.setOnClickListener(v -> {
                    LaunchSettings.setPadMap(context, "");
                    int[][] defaults = GamepadMapper.deserialize("");
                    for (int layer = 0; layer < 2; layer++) table[layer] = defaults[layer];
                    show.run();
                });
                box.addView(reset);
                break;
            }
            case BUTTON: {
                Button button = new Button(context);
                button.setText(item.labelKey);
                ThemeStyler.styleButton(button, context.getResources().getDisplayMetrics().density);
                button.setOnClickListener(v -> runButton(page, item.buttonKey));
                box.addView(button);
                break;
            }
            default:
                return null;
        }
        if (item.infoKey != null) box.addView(hint(context, item.infoKey));
        // A row that depends on a switched-off row stays visible but cannot be changed.
        String parent = SettingsCatalog.parentOf(key);
        if (parent != null && !readBool(context, parent)
                || "resume".equals(key) && LaunchSettings.isResumeBlocked(context)) {
            setEnabledDeep(box, false);
            box.setAlpha(0.45f);
        }
        return box;
    }

    private static void runButton(Page page, String buttonKey) {
        Activity activity = page.activity;
        if ("intro".equals(buttonKey)) {
            // The hints of the first game start show again.
            LaunchSettings.setHintsSeen(activity, "");
            Toast.makeText(activity, text(activity, "settings_intro_reset"), Toast.LENGTH_SHORT).show();
            if (page.onDone != null) page.onDone.run();
        } else if ("diagnose".equals(buttonKey)) {
            Diagnostics.startDiagnoseThread(activity);
        } else if ("report".equals(buttonKey)) {
            Diagnostics.openIssuesPage(activity);
        }
    }

    /** A switch: a D2-look line with its on/off state when the theme is loaded, else a check box. */
    private static View checkRow(Context context, String title, boolean on, boolean bitmask, String key, int bit,
                                 String name, Runnable changed) {
        SharedPreferences prefs = prefs(context);
        ThemeCache theme = ThemeCache.getInstance();
        if (theme != null) {
            BitmapTextView view = new BitmapTextView(context, theme, theme.font16, 0xD2CEC6, title);
            boolean[] state = {on};
            PrefsConsumer store = new PrefsConsumer(bitmask, prefs, key, bit, context, name, changed);
            view.setLabel(text(context, on ? "settings_on" : "settings_off"), on ? 0xC8B074 : 0x707070);
            view.setClickable(true);
            view.setFocusable(true);
            view.setOnClickListener(v -> {
                state[0] = !state[0];
                view.setLabel(text(context, state[0] ? "settings_on" : "settings_off"),
                        state[0] ? 0xC8B074 : 0x707070);
                store.accept(state[0]);
            });
            return view;
        }
        CheckBox box = new CheckBox(context);
        box.setText(title);
        ThemeStyler.styleCheckBox(box);
        box.setChecked(on);
        box.setOnCheckedChangeListener(new PrefsCheckListener(bitmask, prefs, key, bit, context, name, changed));
        return box;
    }

    private static View sliderRow(Context context, SettingsCatalog.SettingsItem item) {
        int[] range = sliderRange(context, item.key);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        ThemeStyler.styleSecondary(title);
        SeekBar bar = new SeekBar(context);
        ThemeStyler.styleSeekBar(bar);
        bar.setMax((range[1] - range[0]) / range[2]);
        int value = readInt(context, item.key);
        bar.setProgress((value - range[0]) / range[2]);
        title.setText(item.labelKey + ": " + formatValue(item.key, value));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int stored = range[0] + progress * range[2];
                if (fromUser) LaunchSettings.setInt(context, item.key, stored);
                title.setText(item.labelKey + ": " + formatValue(item.key, stored));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        box.addView(title);
        box.addView(bar);
        return box;
    }

    /** {min, max, step} of a slider, the bounds its LaunchSettings getter clamps to. */
    static int[] sliderRange(Context context, String key) {
        switch (key) {
            case "padDeadzone": return new int[]{5, 40, 1};
            case "padCursorSpeed": return new int[]{50, 200, 5};
            case "aimRangeMelee": return new int[]{15, 120, 5};
            case "aimRange": return new int[]{25, 120, 5};
            case "aimCone": return new int[]{10, 90, 5};
            case "aimBlind": return new int[]{0, 180, 5};
            case "players": return new int[]{1, 8, 1};
            case "mapFightDelay": return new int[]{1, 10, 1};
            case "shopReserveHeal":
            case "shopReserveMana": return new int[]{0, ShopLimits.maxReserve(LaunchSettings.isModOverride(context)), 1};
            case "minGold": return new int[]{0, ShopLimits.GOLD_STEPS.length - 1, 1};
            default: return new int[]{0, 90, 5};
        }
    }

    private static String formatValue(String key, int value) {
        switch (key) {
            case "autoLife":
            case "autoMana":
            case "autoRejuv":
            case "mercPotions":
            case "padDeadzone":
            case "padCursorSpeed":
                return value + " %";
            case "aimCone":
            case "aimBlind":
                return value + "\u00b0";
            case "mapFightDelay":
                return value + " s";
            case "minGold":
                return Integer.toString(ShopLimits.goldThreshold(value));
            default:
                return Integer.toString(value);
        }
    }

    /** The stored value of a SLIDER or CHOICE row, through its LaunchSettings getter. */
    static int readInt(Context context, String key) {
        switch (key) {
            case "autoLife": return LaunchSettings.getAutoLife(context);
            case "autoMana": return LaunchSettings.getAutoMana(context);
            case "autoRejuv": return LaunchSettings.getAutoRejuv(context);
            case "mercPotions": return LaunchSettings.getMercPotions(context);
            case "padDeadzone": return LaunchSettings.getPadDeadzone(context);
            case "padCursorSpeed": return LaunchSettings.getPadCursorSpeed(context);
            case "aimRangeMelee": return LaunchSettings.getAimRangeMelee(context);
            case "aimRange": return LaunchSettings.getAimRange(context);
            case "aimCone": return LaunchSettings.getAimCone(context);
            case "aimBlind": return LaunchSettings.getAimBlind(context);
            case "players": return LaunchSettings.getPlayers(context);
            case "mapFightDelay": return LaunchSettings.getMapFightDelay(context);
            case "shopReserveHeal": return LaunchSettings.getShopReserve(context, false);
            case "shopReserveMana": return LaunchSettings.getShopReserve(context, true);
            case "minGold": return LaunchSettings.getMinGold(context);
            case "hud": return LaunchSettings.getHud(context);
            case "potions": return LaunchSettings.getPotions(context);
            case "staminaMode": return LaunchSettings.getStaminaMode(context);
            case "ringSort": return LaunchSettings.getRingSort(context);
            case "damageStyle": return LaunchSettings.getDamageStyle(context);
            case "lootFilter": return LootFilterSettings.getLootFilter(prefs(context), null);
            default:
                if (key.startsWith("gridSlot")) return LaunchSettings.getGridSlot(context, key.charAt(8) - '1');
                if (key.startsWith("boxSlot")) return LaunchSettings.getBoxSlot(context, key.charAt(7) - '1');
                return prefs(context).getInt(key, 0);
        }
    }

    /** The stored state of a CHECK row; unset rows are on, as their getters read them. */
    static boolean readBool(Context context, String key) {
        if ("resume".equals(key)) return LaunchSettings.isResumeAllowed(context);
        if ("tapMoves".equals(key)) return LaunchSettings.isTapMoves(context);
        for (int i = 1; i < ToggleKeys.KEYS.length; i++) {
            if (ToggleKeys.KEYS[i].equals(key)) return LaunchSettings.isToggleOn(context, i);
        }
        return prefs(context).getBoolean(key, true);
    }

    private static boolean isParent(Page page, String key) {
        if (key == null) return false;
        for (SettingsCatalog.SettingsItem item : page.items) {
            if (key.equals(SettingsCatalog.parentOf(item.key))) return true;
        }
        return false;
    }

    private static int lootBit(String id) {
        for (int i = 0; i < LootFilterSettings.LOOT_KEYS.length; i++) {
            if (LootFilterSettings.LOOT_KEYS[i].equals(id)) return LootFilterSettings.LOOT_FLAGS[i];
        }
        return 0;
    }

    private static int columnsFor(Context context, int widthPx) {
        float density = context.getResources().getDisplayMetrics().density;
        int width = widthPx > 0 ? widthPx : context.getResources().getDisplayMetrics().widthPixels;
        return width / density >= TWO_COLUMN_DP ? 2 : 1;
    }

    private static void setEnabledDeep(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) setEnabledDeep(group.getChildAt(i), enabled);
        }
    }

    private static View header(Context context, String text) {
        ThemeCache theme = ThemeCache.getInstance();
        View view;
        if (theme != null) {
            view = new BitmapTextView(context, theme, theme.font16, 0xC8B074, text);
        } else {
            TextView plain = new TextView(context);
            plain.setText(text);
            plain.setTextSize(16);
            ThemeStyler.styleTitle(plain);
            view = plain;
        }
        view.setPadding(dp(context, 4), dp(context, 10), 0, dp(context, 2));
        return view;
    }

    private static View title(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        ThemeStyler.styleSecondary(view);
        return view;
    }

    private static View hint(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(12);
        ThemeStyler.styleMuted(view);
        return view;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("d2launch", Context.MODE_PRIVATE);
    }

    /** The string resource of that name, or the key itself when there is none. */
    static String text(Context context, String key) {
        String value = textOrNull(context, key);
        return value != null ? value : key;
    }

    private static String textOrNull(Context context, String key) {
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : null;
    }

    private static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
