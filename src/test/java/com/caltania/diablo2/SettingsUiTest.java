package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** SettingsUi drawing the settings catalogue into a real view hierarchy. */
@RunWith(RobolectricTestRunner.class)
public class SettingsUiTest {
    @Rule public final GameTestSetup.PlainLook plainLook = new GameTestSetup.PlainLook();

    private Activity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = activity.getSharedPreferences("d2launch", 0);
    }

    private ViewGroup show(ViewGroup page) {
        activity.setContentView(page);
        ShadowLooper.idleMainLooper();
        return page;
    }

    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(find(group.getChildAt(i), type));
        }
        return out;
    }

    private static <T extends TextView> T byText(View root, Class<T> type, String text) {
        for (T view : find(root, type)) if (text.contentEquals(view.getText())) return view;
        return null;
    }

    @Test
    public void groupIsShownAndCheckRowWritesItsPref() {
        ViewGroup page = show(SettingsUi.create(activity, null, null, true, "beute", null, null));
        assertEquals("beute", SettingsUi.currentGroup(page));
        // The group's section titles and rows are on the page, other groups' rows are not.
        assertNotNull(byText(page, TextView.class, "Lootfilter"));
        assertNull(byText(page, CheckBox.class, "Zielhilfe"));
        CheckBox gold = byText(page, CheckBox.class, "Gold aufheben");
        assertTrue(gold.isChecked());
        gold.performClick();
        assertFalse(prefs.getBoolean("autoGold", true));
        assertFalse(LaunchSettings.isAutoGold(activity));
        // Drawn again, the row reads the stored value.
        SettingsUi.showGroup(page, "beute");
        assertFalse(byText(page, CheckBox.class, "Gold aufheben").isChecked());
    }

    @Test
    public void hostRowsComeFromTheFactory() {
        ViewGroup page = show(SettingsUi.create(activity, null, null, true, "spiel", null, item -> {
            if (!"sound".equals(item.key)) return null;
            TextView row = new TextView(activity);
            row.setText("host:" + item.labelKey);
            return row;
        }));
        assertNotNull(byText(page, TextView.class, "host:Ton"));
        assertNotNull(byText(page, CheckBox.class, "Pause im Hintergrund"));
        // A group whose rows are all HOST rows is offered to the screen that has a factory.
        SettingsUi.showGroup(page, "mods");
        assertEquals("mods", SettingsUi.currentGroup(page));
    }

    @Test
    public void choicePinsAndTriggersStoreWhatIsTapped() {
        ViewGroup page = show(SettingsUi.create(activity, null, null, true, "anzeige", null, null));
        byText(page, RadioButton.class, "Kompakt").performClick();
        assertEquals(0, LaunchSettings.getHud(activity));
        assertFalse(byText(page, RadioButton.class, "Groß").isChecked());

        SettingsUi.showGroup(page, "beute");
        byText(page, CheckBox.class, "Gold").performClick();
        byText(page, CheckBox.class, "Munition").performClick();
        assertEquals(0x1001, LootFilterSettings.getLootHide(prefs, null));

        SettingsUi.showGroup(page, "steuerung");
        CheckBox map = byText(page, CheckBox.class, "Karte");
        assertFalse(map.isChecked());
        map.performClick();
        assertTrue(LaunchSettings.getMenuPinned(activity).contains("map"));
        // The trigger rows follow KeyCodeTable.PRIMARY_CODES: "Heiltrank" is code 1; column 1 is R.
        List<RadioButton> right = new ArrayList<>();
        for (RadioButton button : find(page, RadioButton.class)) if ("R".contentEquals(button.getText())) right.add(button);
        right.get(3).performClick();
        assertEquals(1, LaunchSettings.getTriggerRight(activity));
        // A pad button's line offers the named codes; LT+X chosen as the healing potion is stored as the
        // pad map's override, which the game's controls read.
        byText(page, TextView.class, "LT+X   F6").performClick();
        android.widget.ListView choices = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        int heal = 0;
        while (!"Heiltrank".contentEquals((CharSequence) choices.getItemAtPosition(heal))) heal++;
        choices.performItemClick(null, heal, heal);
        assertEquals("LT+X=1", LaunchSettings.getPadMap(activity));
        assertNotNull(byText(page, TextView.class, "LT+X   Heiltrank"));
    }

    @Test
    public void rowsOfASwitchedOffParentCannotChange() {
        ViewGroup page = show(SettingsUi.create(activity, null, null, true, "steuerung", null, null));
        assertEquals(6, enabledSliders(page));
        byText(page, CheckBox.class, "Zielhilfe").performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("aimAssist", true));
        // The four aim sliders depend on "aimAssist"; the two gamepad sliders stay.
        assertEquals(2, enabledSliders(page));
    }

    @Test
    public void sliderStoresTheValueItShows() {
        ViewGroup page = show(SettingsUi.create(activity, null, null, true, "traenke", null, null));
        // The first slider of the potion group is "Heiltrank unter" (0..90 % in steps of 5).
        SeekBar life = find(page, SeekBar.class).get(0);
        assertEquals(40 / 5, life.getProgress());
        org.robolectric.Shadows.shadowOf(life).getOnSeekBarChangeListener().onProgressChanged(life, 12, true);
        assertEquals(60, LaunchSettings.getAutoLife(activity));
        assertNotNull(byText(page, TextView.class, "Heiltrank unter: 60 %"));
    }

    private static int enabledSliders(View page) {
        int count = 0;
        for (SeekBar bar : find(page, SeekBar.class)) if (bar.isEnabled()) count++;
        return count;
    }
}
