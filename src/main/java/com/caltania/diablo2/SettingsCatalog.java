/*
 * Defines a static catalogue of settings entries. The static blocks give each setting key a group
 * and section for search, a tier, extra search words, a parent setting and a section title for the
 * grouped layout. buildItems and buildHostItems create SettingsItem objects that hold resource
 * keys. localizeItems and buildAllItems copy those items through a StringResolver so that their
 * text fields hold translated strings. search matches normalized query words against the copied
 * texts plus the registered words, walking groups and sections in registration order. rowCount and
 * bestSplit turn items into row counts and pick a balanced cut point in a list of heights.
 */
package com.caltania.diablo2;

import app.archive.KeyCodeTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Has only static members and nested types, and being abstract it cannot be instantiated, so
 * everything is reached through the static methods.
 */
public abstract class SettingsCatalog {
    /**
     * Group keys in the order search walks them. Every entry needs at least one registerPlacement
     * call, because search calls sectionsByKey.get on each key and iterates the result without a
     * null check.
     */
    public static final List<String> groupKeys = Collections.unmodifiableList(Arrays.asList(
            "steuerung",
            "anzeige",
            "beute",
            "traenke",
            "spiel",
            "spielweise",
            "mods",
            "spielstaende",
            "hilfe"
    ));
    /**
     * Maps each group key to its section keys in the order registerPlacement added them. The
     * LinkedHashMap keeps the groups in insertion order as well, and search takes its result order
     * from these lists.
     */
    public static final Map<String, List<String>> sectionsByKey;
    /**
     * Maps an item key to a two-element array {groupKey, sectionKey}. registerPlacement rejects a
     * second entry for the same key, so each item sits in exactly one section.
     */
    private static final Map<String, String[]> placementByItem;
    /**
     * Maps an item key to a tier number. Only 1 and 2 are stored, and tierOf reports every key
     * missing from the map as 0.
     */
    private static final Map<String, Integer> tierByItem;

    /**
     * Maps an item key to extra space-separated words that search appends to the text it scans. A
     * later registerKeywords call for the same key replaces the earlier words.
     */
    private static final Map<String, String> keywordsByItem;

    static {
        // The maps are created at the top of this block because static initialisers run in textual
        // order and the register calls below write into them.
        sectionsByKey = new LinkedHashMap<>();
        placementByItem = new HashMap<>();
        tierByItem = new HashMap<>();
        keywordsByItem = new HashMap<>();
        // Each call appends the section to its group's list and places every listed item there, so
        // the order of these calls fixes the order of sections and of search hits within a group.
        // A repeated item key throws during class initialisation, which shows up as
        // ExceptionInInitializerError on first use of the class.
        registerPlacement("steuerung", "gehen",
                "alwaysRun", "directWalk", "tapMoves", "staminaMode");
        registerPlacement("steuerung", "joystick",
                "joystickVisible", "hidePointer");
        registerPlacement("steuerung", "zielhilfe",
                "aimAssist", "aimRangeMelee", "aimRange", "aimCone",
                "aimBlind", "highlight");
        registerPlacement("steuerung", "schultertasten",
                "triggers");
        registerPlacement("steuerung", "gamepad",
                "padEnabled", "padMap", "padDeadzone", "padCursorSpeed");
        registerPlacement("steuerung", "menue",
                "menuPinned", "editButtons");
        registerPlacement("anzeige", "untere_leiste",
                "hud", "orbNumbers", "skillNames");
        registerPlacement("anzeige", "infoleiste",
                "infoGrid", "gridSlot1", "gridSlot2", "gridSlot3", "gridSlot4",
                "clockTop", "boxSlot1", "boxSlot2", "boxSlot3",
                "xpBar", "xpLevel");
        registerPlacement("anzeige", "hervorgehoben",
                "hiClock", "hiFps", "hiBattery", "hiPlayers",
                "hiLevel", "hiDps", "hiGold");
        registerPlacement("anzeige", "karte",
                "mapHack", "mapFightHide", "mapFightDelay");
        registerPlacement("anzeige", "schaden",
                "damageStyle");
        registerPlacement("anzeige", "app",
                "appLanguage", "shortcut");
        registerPlacement("beute", "namen",
                "itemLabels", "dropLabels", "labelsNearOnly");
        registerPlacement("beute", "lootfilter",
                "lootFilter", "lootHide");
        registerPlacement("beute", "aufheben",
                "autoGold", "pickPotions", "pickScrolls", "pickRunes",
                "pickGems", "pickJewelry");
        registerPlacement("beute", "nehmen",
                "itemsNeedLabels", "ringSort");
        registerPlacement("beute", "ansehen",
                "compareEquipped", "valueLine", "diffLines", "windowInfo");
        registerPlacement("beute", "materialien",
                "materials");
        registerPlacement("traenke", "traenke",
                "potions", "autoLife", "autoRejuv", "autoMana",
                "mercPotions", "beltRefill");
        registerPlacement("traenke", "vorrat",
                "shopReserveHeal", "shopReserveMana");
        registerPlacement("traenke", "haendler",
                "autoTrade", "potionShop", "minGold");
        registerPlacement("spiel", "ton", "sound");
        registerPlacement("spiel", "im_spiel",
                "players", "autoPause", "largeStacks", "resume");
        registerPlacement("spiel", "start",
                "gameLines", "frameRate", "skipIntro", "mod");
        registerPlacement("spiel", "plugy",
                "plugy", "autosave", "statsPages",
                "plugyActiveSharedGold", "plugyActiveDisplayItemLevel",
                "plugyActiveDisplayBaseStatsValue");
        registerPlacement("spiel", "plugy_extras",
                "plugyActiveDoNotCloseNihlathakPortal",
                "plugyMoveCainNearHarrogathWaypoint",
                "plugyAlwaysRegenMapInSP");
        registerPlacement("spielweise", "spielweise",
                "swPreset");
        registerPlacement("spielweise", "spielweise_beute",
                "swQuality", "swNoDrop", "swRunes", "swBoss", "swUniques", "swGamble");
        registerPlacement("spielweise", "spielweise_fortschritt",
                "swExp", "swDensity");
        registerPlacement("spielweise", "spielweise_inhalte",
                "swLadder", "swCow", "swUber", "swWorld");
        registerPlacement("spielweise", "spielweise_truhe",
                "bigStash", "bigInventory", "swShared", "swSort", "respec");
        registerPlacement("mods", "mods_play",
                "modsList");
        registerPlacement("mods", "mods_add",
                "modsImport");
        registerPlacement("mods", "mods_start",
                "argDirect", "argTxt", "argNs", "argsFree");
        registerPlacement("spielstaende", "ordner",
                "gameFolder", "install");
        registerPlacement("spielstaende", "spielstaende",
                "savesShare", "savesLoad");
        registerPlacement("hilfe", "hilfe",
                "intro", "background");
        registerPlacement("hilfe", "fehlersuche",
                "diagnose", "report");
        registerPlacement("hilfe", "ueber",
                "news", "updateCheck", "telemetry", "licenses", "about");
        // Tier 1 entries. Each put is independent, so a key that is put again with another number
        // keeps only the last value.
        for (String key : new String[]{"gameFolder", "install", "savesShare", "savesLoad"}) {
            tierByItem.put(key, 1);
        }
        // Tier 2 is given in several separate loops. Splitting or merging them changes nothing,
        // since each loop only performs puts.
        for (String key : new String[]{"gameLines", "frameRate", "skipIntro", "mod", "appLanguage",
                "plugy", "bigStash", "bigInventory", "autosave", "respec", "statsPages"}) {
            tierByItem.put(key, 2);
        }
        for (String key : new String[]{"plugyActiveSharedGold", "plugyActiveDisplayItemLevel",
                "plugyActiveDisplayBaseStatsValue", "plugyActiveDoNotCloseNihlathakPortal",
                "plugyMoveCainNearHarrogathWaypoint", "plugyAlwaysRegenMapInSP"}) {
            tierByItem.put(key, 2);
        }
        for (String key : new String[]{"swPreset", "swQuality", "swNoDrop", "swRunes", "swBoss",
                "swUniques", "swGamble", "swExp", "swDensity", "swLadder", "swCow", "swUber",
                "swWorld", "swShared", "swSort"}) {
            tierByItem.put(key, 2);
        }
        for (String key : new String[]{"argDirect", "argTxt", "argNs", "argsFree"}) {
            tierByItem.put(key, 2);
        }
        // modsList and modsImport get tier 1, like the folder and save entries, while the mod
        // start arguments above get tier 2.
        for (String key : new String[]{"modsList", "modsImport"}) {
            tierByItem.put(key, 1);
        }
        // Begriffe, unter denen ein Eintrag gesucht werden kann
        // (zusaetzlich zum Text der Zeile selbst) - inkl.
        // Schreibweisen ohne Umlaut und Englisch
        registerKeywords("aimBlind", "toter winkel blind spot hinter ruecken behind auto aim");
        registerKeywords("damageStyle", "schaden zahlen schadenszahlen damage numbers dmg");
        registerKeywords("mapHack", "map karte aufdecken minimap reveal automap");
        registerKeywords("lootFilter", "loot filter lootfilter beute ausblenden hide");
        registerKeywords("lootHide", "loot filter lootfilter eigene own");
        registerKeywords("infoGrid", "info raster grid infoleiste akku batterie battery fps bilder frames spieler players stufe level dps gold");
        // Registers one shared word list under the keys gridSlot1 to gridSlot4, the same keys
        // buildItems creates in its own loop, so both loop bounds have to agree.
        for (int slot = 1; slot <= 4; slot++) {
            registerKeywords("gridSlot" + slot, "raster grid platz slot akku batterie battery fps bilder frames dps gold");
        }
        registerKeywords("clockTop", "uhr zeit clock time box mini leiste panel");
        // Box slots use the keys boxSlot1 to boxSlot3, matching the three CHOICE items that
        // buildItems builds.
        for (int b = 1; b <= 3; b++) {
            registerKeywords("boxSlot" + b, "box uhr clock platz slot dps gold fps akku battery");
        }
        // The same seven highlight keys appear in registerPlacement, registerGroupItem and
        // buildItems; a new highlight needs an entry in each list to be found and laid out.
        for (String key : new String[]{"hiClock", "hiFps", "hiBattery", "hiPlayers",
                "hiLevel", "hiDps", "hiGold"}) {
            registerKeywords(key, "hervorgehoben hervorheben weiss gold farbe colour color highlight raster box");
        }
        registerKeywords("xpLevel", "stufe level lvl erfahrung experience leiste bar");
        registerKeywords("xpBar", "erfahrung experience xp exp stufe level leiste bar");
        registerKeywords("padEnabled", "gamepad controller pad xbox");
        registerKeywords("padMap", "gamepad controller pad tasten buttons belegung zuweisung");
        registerKeywords("padCursorSpeed", "gamepad controller pad zeiger cursor maus mouse pointer tempo speed geschwindigkeit");
        registerKeywords("bigStash", "truhe stash gross big kiste");
        registerKeywords("bigInventory", "inventar inventory gross big platz rucksack taschen");
        registerKeywords("swShared", "truhe stash geteilt shared plugy seiten gold");
        registerKeywords("swSort", "ordnen sortieren sort inventar inventory");
        registerKeywords("plugy", "plugy truhe stash shared geteilt runenwoerter ladder");
        registerKeywords("players", "spieler players schwierigkeit drops");
        registerKeywords("triggers", "schultertasten trigger tasten l r redmagic");
        registerKeywords("menuPinned", "menue knoepfe oben rechts buttons");
        registerKeywords("editButtons", "knoepfe verschieben bearbeiten edit buttons move groesse");
        registerKeywords("aimAssist", "zielhilfe aim ziel automatisch auto target");
        registerKeywords("autoLife", "trank heiltrank leben potion life heal automatisch");
        registerKeywords("autoMana", "trank manatrank mana potion automatisch");
        registerKeywords("autoRejuv", "verjuengung rejuv trank potion");
        registerKeywords("autoGold", "gold aufheben pick up");
        registerKeywords("itemLabels", "namen labels alt boden items gegenstaende");
        registerKeywords("appLanguage", "sprache language deutsch englisch langue idioma lingua francais espanol italiano");
        registerKeywords("gameLines", "groesse size zeilen aufloesung resolution schrift");
        registerKeywords("frameRate", "fps bildrate frame rate akku battery");
        registerKeywords("skipIntro", "intro videos filme movies");
        registerKeywords("sound", "ton sound musik music titelmusik klick click lautsprecher stumm mute leise");
        registerKeywords("background", "hintergrund background akku benachrichtigung notification");
        registerKeywords("savesShare", "spielstaende saves teilen share backup sichern");
        registerKeywords("savesLoad", "spielstaende saves laden load backup");
        registerKeywords("gameFolder", "ordner folder spielordner pfad");
        registerKeywords("install", "installieren install download");
        registerKeywords("shortcut", "verknuepfung shortcut symbol icon startbildschirm home screen launcher desktop");
        registerKeywords("intro", "einfuehrung tour hilfe help hinweise hints tipps tips");
        registerKeywords("diagnose", "diagnose fehler log logs");
        registerKeywords("report", "fehler melden bug report");
        registerKeywords("licenses", "lizenzen licenses open source");
        registerKeywords("news", "neuigkeiten news aenderungen changelog version");
        registerKeywords("updateCheck", "update neue version");
        registerKeywords("telemetry", "statistik statistics nutzung usage anonym anonymous datenschutz privacy aptabase daten data");
        registerKeywords("respec", "respec zuruecksetzen punkte reset");
        registerKeywords("statsPages", "werte seiten stats pages widerstaende");
        registerKeywords("plugyActiveSharedGold", "plugy gold geteilt shared");
        registerKeywords("plugyActiveDisplayItemLevel", "plugy gegenstandsstufe ilvl item level stufe");
        registerKeywords("plugyActiveDisplayBaseStatsValue", "plugy grundwerte base stats werte");
        registerKeywords("swPreset", "spielregeln spielweise classic enhanced original voreinstellung preset modus mode drops beute loot");
        registerKeywords("swQuality", "beute qualitaet quality unique set rare selten magic find mf drops");
        registerKeywords("swDensity", "monster dichte density mehr more gegner enemies menge");
        registerKeywords("swNoDrop", "leere drops nodrop nichts fallen spieler players beute loot");
        registerKeywords("swRunes", "runen runes hohe high ber jah zod ist vex");
        registerKeywords("swBoss", "boss bosse beute loot andariel duriel mephisto diablo baal");
        registerKeywords("swUniques", "unique mehrfach doppelt twice once einmal spiel game");
        registerKeywords("swGamble", "gluecksspiel gamble gambling gheed anya jamella unique set rare");
        registerKeywords("swExp", "erfahrung experience xp exp stufe level grind 70 80 90");
        registerKeywords("swLadder", "ladder runenwoerter runewords spirit insight uniques offline plugy");
        registerKeywords("swCow", "kuh kuhlevel cow level portal plugy");
        registerKeywords("swUber", "uber quest tristram pandemonium schluessel keys fackel torch plugy");
        registerKeywords("swWorld", "weltereignis world event diablo klon clone plugy");
        registerKeywords("argDirect", "mod mods startparameter parameter befehlszeile command line direct data ordner folder");
        registerKeywords("argTxt", "mod mods startparameter parameter befehlszeile command line txt tabellen tables excel");
        registerKeywords("argNs", "mod mods startparameter parameter ns ton sound stumm mute");
        registerKeywords("argsFree", "mod mods startparameter parameter befehlszeile command line frei free eigene custom");
        registerKeywords("modsList", "mod mods original spielen play aktiv active wechseln switch enjoy median");
        registerKeywords("modsImport", "mod mods installieren install hinzufuegen add zip 7z datei file import");
        registerKeywords("plugyActiveDoNotCloseNihlathakPortal", "plugy nihlathak portal");
        registerKeywords("plugyMoveCainNearHarrogathWaypoint", "plugy cain harrogath wegpunkt waypoint");
        registerKeywords("plugyAlwaysRegenMapInSP", "plugy karte map neu new regen laden load fortsetzen weiterspielen");
        registerKeywords("autosave", "speichern save automatisch");
        registerKeywords("hud", "leiste hud kugeln orbs kompakt");
        registerKeywords("valueLine", "wert bewertung value");
        registerKeywords("compareEquipped", "vergleich vergleichen compare angelegt");
        registerKeywords("windowInfo", "bedienung hilfe info fenster window controls gesten gestures fragezeichen");
        registerKeywords("materials", "materialien runen edelsteine edelsteinen lager stash");
        registerKeywords("autoTrade", "handel haendler trade shop verkaufen");
        registerKeywords("potionShop", "traenke auffuellen laden shop kaufen");
        registerKeywords("resume", "fortsetzen weiterspielen resume");
        registerKeywords("autoPause", "pause hintergrund");
    }

    /**
     * Maps a group title to its section titles, e.g. "Automatik" to ["Tränke", "Aufheben",
     * "Sonst", "Händler"]. The block below fills it, and it is declared after the first static
     * block, so it only exists once that block has run.
     */
    public static final Map<String, List<String>> sectionsByGroup = new LinkedHashMap<>();
    /**
     * Maps an item key to a section title, e.g. "potions" to "Tränke". The SettingsItem
     * constructor reads it into sectionKey, so the next block must finish before any item is
     * built, which class initialisation ensures for calls from outside.
     */
    private static final Map<String, String> groupByItem = new HashMap<>();
    /**
     * Group titles in display order. "Häufig" has no registerGroupItem call, so
     * sectionsByGroup.get returns null for it.
     */
    public static final List<String> groupTitles = Collections.unmodifiableList(Arrays.asList("Häufig", "Automatik", "Anzeige", "Steuerung", "Spiel & Hilfe"));

    static {
        // The first argument is the group title, the second the section title, then the item keys.
        // A section title may repeat across groups, as "Sonst" and "Gegenstände" do, because each
        // call simply appends it to that group's list.
        registerGroupItem("Automatik", "Tränke", "potions", "autoLife", "autoRejuv", "autoMana", "mercPotions");
        registerGroupItem("Automatik", "Aufheben", "autoGold", "pickPotions", "pickScrolls", "pickRunes", "pickGems", "pickJewelry", "beltRefill");
        registerGroupItem("Automatik", "Sonst", "staminaMode", "autoTrade", "autoPause");
        registerGroupItem("Automatik", "Händler", "potionShop", "shopReserveHeal", "shopReserveMana", "minGold");
        registerGroupItem("Anzeige", "Untere Leiste", "hud", "orbNumbers", "skillNames");
        registerGroupItem("Anzeige", "Infoleiste", "infoGrid", "gridSlot1", "gridSlot2", "gridSlot3", "gridSlot4", "clockTop", "boxSlot1", "boxSlot2", "boxSlot3", "xpBar", "xpLevel");
        registerGroupItem("Anzeige", "Hervorgehoben (weiß)", "hiClock", "hiFps", "hiBattery", "hiPlayers", "hiLevel", "hiDps", "hiGold");
        registerGroupItem("Anzeige", "Namen am Boden", "itemLabels", "dropLabels", "labelsNearOnly", "lootFilter", "lootHide");
        registerGroupItem("Anzeige", "Gegenstände", "compareEquipped", "valueLine", "diffLines", "windowInfo");
        registerGroupItem("Anzeige", "Schaden", "damageStyle");
        registerGroupItem("Anzeige", "Karte", "mapHack", "mapFightHide", "mapFightDelay");
        registerGroupItem("Anzeige", "Sonst", "hidePointer", "joystickVisible");
        registerGroupItem("Steuerung", "Zielhilfe", "aimAssist", "aimRangeMelee", "aimRange", "aimCone", "aimBlind", "highlight");
        registerGroupItem("Steuerung", "Gehen und Laufen", "alwaysRun", "directWalk", "tapMoves");
        registerGroupItem("Steuerung", "Gegenstände", "itemsNeedLabels", "ringSort");
        registerGroupItem("Steuerung", "Menü oben rechts", "menuPinned");
        registerGroupItem("Steuerung", "Schultertasten", "triggers");
        registerGroupItem("Steuerung", "Gamepad", "padEnabled", "padMap", "padDeadzone", "padCursorSpeed");
        registerGroupItem("Spiel & Hilfe", "Spiel", "players", "largeStacks", "materials", "resume");
        registerGroupItem("Spiel & Hilfe", "Hilfe", "intro");
        registerGroupItem("Spiel & Hilfe", "Fehlersuche", "diagnose", "report");
    }

    /**
     * Maps an item key to the key of the setting it depends on; parentOf reads it. No parent
     * listed here has a parent of its own, so the chain is at most one step deep.
     */
    private static final Map<String, String> parentByItem = new HashMap<>();

    static {
        parentByItem.put("aimRangeMelee", "aimAssist");
        parentByItem.put("padMap", "padEnabled");
        parentByItem.put("padDeadzone", "padEnabled");
        parentByItem.put("padCursorSpeed", "padEnabled");
        parentByItem.put("aimRange", "aimAssist");
        parentByItem.put("aimCone", "aimAssist");
        parentByItem.put("aimBlind", "aimAssist");
        parentByItem.put("mapFightDelay", "mapFightHide");
    }

    /**
     * Lowercases with the root locale before replacing umlauts, so upper-case Ä, Ö and Ü are
     * covered too. Each run of any other character, including letters such as é, then collapses
     * into one space. Example: "Tränke & Gold!" becomes "traenke & gold!" and then "traenke gold "
     * with the trailing space kept, which is why search trims the query. A null argument throws
     * NullPointerException.
     */
    static String normalize(String s) {
        s = s.toLowerCase(Locale.ROOT);
        s = s.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss");
        return s.replaceAll("[^a-z0-9]+", " ");
    }

    /**
     * Only builds a resource name, e.g. "beute" gives "settings_group_beute_desc"; no lookup
     * happens here.
     */
    public static String groupDescKey(String groupTitle) {
        return "settings_group_" + groupTitle + "_desc";
    }

    /**
     * Reads index 0 of the placement. It returns null for any key registerPlacement never saw, and
     * for null, since HashMap.get accepts a null key.
     */
    public static String groupOf(String itemKey) {
        String[] placement = placementByItem.get(itemKey);
        return placement != null ? placement[0] : null;
    }

    /**
     * Reads index 1 of the same placement array that groupOf uses, with the same null result for
     * unplaced keys.
     */
    public static String sectionOf(String itemKey) {
        String[] placement = placementByItem.get(itemKey);
        return placement != null ? placement[1] : null;
    }

    /**
     * search passes group keys here rather than display titles, so "steuerung" becomes
     * "settings_group_steuerung" before translation.
     */
    public static String groupTitleKey(String groupTitle) {
        return "settings_group_" + groupTitle;

    }

    /**
     * Returns 2×N labels for the N buttons in GamepadMapper.BUTTON_ORDER. Index i holds a button's
     * label with the flag false and index N+i the same button with the flag true. rowCount halves
     * this length to recover N, and the copy constructor keeps these labels untranslated.
     */
    private static String[] buildPadButtons() {
        String[] out = new String[GamepadMapper.BUTTON_ORDER.length * 2];
        for (int i = 0; i < GamepadMapper.BUTTON_ORDER.length; i++) {
            out[i] = GamepadMapper.buttonLabel(GamepadMapper.BUTTON_ORDER[i], false);
            out[GamepadMapper.BUTTON_ORDER.length + i] = GamepadMapper.buttonLabel(GamepadMapper.BUTTON_ORDER[i], true);
        }
        return out;
    }

    /**
     * Builds a resource name such as "settings_section_zielhilfe" from a section key, which search
     * then translates.
     */
    public static String sectionTitleKey(String sectionTitle) {
        return "settings_section_" + sectionTitle;
    }

    /**
     * Examples: "gameFolder" gives 1, "plugy" gives 2, and "hud", having no entry, gives 0.
     */
    public static int tierOf(String itemKey) {
        Integer tier = tierByItem.get(itemKey);
        return tier != null ? tier : 0;
    }

    /**
     * Builds a flat pair list for TRIGGERS items: each even index holds a key code as decimal text
     * and the odd index after it holds codeName's result. The copy constructor keeps even entries
     * and passes odd ones, including literal labels like "F1" and "Esc", through translate, so the
     * pair layout must stay intact.
     */
    private static String[] triggerActionNames() {
        String[] out = new String[KeyCodeTable.PRIMARY_CODES.length * 2];
        for (int i = 0; i < KeyCodeTable.PRIMARY_CODES.length; i++) {
            int code = KeyCodeTable.PRIMARY_CODES[i];
            out[i * 2] = Integer.toString(code);
            out[i * 2 + 1] = codeName(code);
        }
        return out;
    }

    /**
     * The action of a key code as the shoulder buttons name it (resource key), F1..F8 for the
     * skill keys 10..17 and Esc for 18; null for a code with no action.
     */
    static String codeName(int code) {
        // Indexed directly by codes 0 to 9, so the order of these ten entries is the code mapping
        // itself.
        String[] names = {
                "trigger_action_skill", "trigger_action_heal", "trigger_action_mana",
                "trigger_action_rejuv", "trigger_action_take", "trigger_action_portal",
                "trigger_action_map", "trigger_action_inventory", "trigger_action_attack",
                "trigger_action_names",
        };
        // Code 22 is tested first, ahead of the range check, so it keeps its own action whatever
        // isRangeCode says.
        if (code == 22) return "trigger_action_attack_take";
        if (code >= 0 && code <= 9) return names[code];
        // A range code yields a computed label rather than a resource key. Code 18 is only tested
        // after this line, so it reaches "Esc" only when isRangeCode rejects it.
        if (KeyCodeTable.isRangeCode(code)) return "F" + (code - 9);
        return code == 18 ? "Esc" : null;
    }

    /**
     * Creates a new list of new items on every call, each holding resource keys rather than text;
     * the order here is the display order inside each section title. The section and group titles
     * passed here are not checked against the registerGroupItem table, which sets sectionKey, or
     * the placement table, which search uses.
     */
    public static List<SettingsItem> buildItems() {
        List<SettingsItem> out = new ArrayList<>();
        out.add(new SettingsItem(ItemKind.CHOICE, "hud", "helper_hud_label", "Untere Leiste", "Anzeige",
                false, null, "helper_hud_info", "helper_hud_opt0", "helper_hud_opt1"));
        out.add(new SettingsItem(ItemKind.CHECK, "orbNumbers", "helper_orbNumbers_label", "Untere Leiste", "Anzeige",
                false, null, null));
        out.add(new SettingsItem(ItemKind.CHECK, "skillNames", "helper_skillNames_label", "Untere Leiste", "Anzeige",
                false, null, null));
        out.add(new SettingsItem(ItemKind.CHECK, "infoGrid", "helper_infoGrid_label", "Infoleiste", "Anzeige",
                false, null, "helper_infoGrid_info"));
        // The four grid slots share eight option keys, so rowCount gives each of them 1 + 8 = 9
        // rows.
        for (int slot = 1; slot <= 4; slot++) {
            out.add(new SettingsItem(ItemKind.CHOICE, "gridSlot" + slot,
                    "helper_gridSlot" + slot + "_label", "Infoleiste", "Anzeige", false, null, null,
                    "helper_gridSlot_opt0", "helper_gridSlot_opt1", "helper_gridSlot_opt2",
                    "helper_gridSlot_opt3", "helper_gridSlot_opt4", "helper_gridSlot_opt5",
                    "helper_gridSlot_opt6", "helper_gridSlot_opt7"));
        }
        out.add(new SettingsItem(ItemKind.CHECK, "clockTop", "helper_clockTop_label", "Infoleiste", "Anzeige",
                false, null, "helper_clockTop_info"));
        // The three box slots reuse the grid slot option keys, so both kinds show the same eight
        // choices.
        for (int box = 1; box <= 3; box++) {
            out.add(new SettingsItem(ItemKind.CHOICE, "boxSlot" + box,
                    "helper_boxSlot" + box + "_label", "Infoleiste", "Anzeige", false, null, null,
                    "helper_gridSlot_opt0", "helper_gridSlot_opt1", "helper_gridSlot_opt2",
                    "helper_gridSlot_opt3", "helper_gridSlot_opt4", "helper_gridSlot_opt5",
                    "helper_gridSlot_opt6", "helper_gridSlot_opt7"));
        }
        out.add(new SettingsItem(ItemKind.CHECK, "xpBar", "helper_xpBar_label", "Infoleiste", "Anzeige",
                false, null, "helper_xpBar_info"));
        out.add(new SettingsItem(ItemKind.CHECK, "xpLevel", "helper_xpLevel_label", "Infoleiste", "Anzeige",
                false, null, null));
        for (String key : new String[]{"hiClock", "hiFps", "hiBattery", "hiPlayers",
                "hiLevel", "hiDps", "hiGold"}) {
            out.add(new SettingsItem(ItemKind.CHECK, key, "helper_" + key + "_label",
                    "Hervorgehoben (weiß)", "Anzeige", false, null, null));
        }
        // PINS options come in pairs of identifier and label key. With 13 pairs here, rowCount
        // gives 1 + (13 + 1) / 2 = 8 rows, and only the odd label entries are translated.
        out.add(new SettingsItem(ItemKind.PINS, "menuPinned", "helper_menuPinned_label", "Menü oben rechts", "Steuerung",
                false, "helper_menuPinned_lead", null,
                "pause", "helper_pin_pause",
                "portal", "helper_pin_portal",
                "inv", "helper_pin_inv",
                "recipes", "helper_pin_recipes",
                "char", "helper_pin_char",
                "skills", "helper_pin_skills",
                "map", "helper_pin_map",
                "quests", "helper_pin_quests",
                "esc", "helper_pin_esc",
                "names", "helper_pin_names",
                "run", "helper_pin_run",
                "keys", "helper_pin_keys",
                "drawer", "helper_pin_drawer"));
        // The options are the code and label pairs from triggerActionNames, yet rowCount counts a
        // TRIGGERS item as a single row.
        out.add(new SettingsItem(ItemKind.TRIGGERS, "triggers", "helper_triggers_label", "Schultertasten", "Steuerung",
                false, "helper_triggers_lead", null, triggerActionNames()));
        out.add(new SettingsItem(ItemKind.CHECK, "hidePointer", "helper_hidePointer_label", "Schultertasten", "Anzeige",
                false, null, "helper_hidePointer_info"));
        out.add(new SettingsItem(ItemKind.CHECK, "padEnabled", "helper_padEnabled_label", "Gamepad", "Steuerung",
                false, null, "helper_padEnabled_info"));
        // PAD options are button labels that the copy constructor leaves as they are, and they
        // give rowCount its per-button row count.
        out.add(new SettingsItem(ItemKind.PAD, "padMap", "helper_padMap_label", "Gamepad", "Steuerung",
                false, null, "helper_padMap_info", buildPadButtons()));
        out.add(new SettingsItem(ItemKind.SLIDER, "padDeadzone", "helper_padDeadzone_label", "Gamepad", "Steuerung",
                false, null, "helper_padDeadzone_info"));
        out.add(new SettingsItem(ItemKind.SLIDER, "padCursorSpeed", "helper_padCursorSpeed_label", "Gamepad", "Steuerung",
                false, null, "helper_padCursorSpeed_info"));
        out.add(new SettingsItem(ItemKind.CHECK, "aimAssist", "helper_aimAssist_label", "Zielhilfe", "Steuerung",
                false, null, null));
        out.add(new SettingsItem(ItemKind.SLIDER, "aimRangeMelee", "helper_aimRangeMelee_label",
                "Zielhilfe", "Steuerung", false, null, "helper_aimRangeMelee_info"));
        out.add(new SettingsItem(ItemKind.SLIDER, "aimRange", "helper_aimRange_label", "Zielhilfe", "Steuerung",
                false, null, "helper_aimRange_info"));
        out.add(new SettingsItem(ItemKind.SLIDER, "aimCone", "helper_aimCone_label", "Zielhilfe", "Steuerung",
                false, null, "helper_aimCone_info"));
        out.add(new SettingsItem(ItemKind.SLIDER, "aimBlind", "helper_aimBlind_label", "Zielhilfe", "Steuerung",
                false, null, "helper_aimBlind_info"));
        out.add(new SettingsItem(ItemKind.CHECK, "highlight", "helper_highlight_label", "Zielhilfe", "Steuerung",
                false, null, "helper_highlight_info"));
        out.add(new SettingsItem(ItemKind.CHOICE, "potions", "helper_potions_label", "Tränke", "Automatik",
                false, null, null, "helper_potions_opt0", "helper_potions_opt1",
                "helper_potions_opt2"));
        // The flag is true here and on a few other items such as autoMana, players, mapHack,
        // itemLabels and alwaysRun; both constructors copy it unchanged.
        out.add(new SettingsItem(ItemKind.SLIDER, "autoLife", "helper_autoLife_label", "Tränke", "Automatik",
                true, "helper_autoLife_lead", null));
        out.add(new SettingsItem(ItemKind.SLIDER, "autoRejuv", "helper_autoRejuv_label",
                "Tränke", "Automatik", false, null, "helper_autoRejuv_info"));
        out.add(new SettingsItem(ItemKind.SLIDER, "autoMana", "helper_autoMana_label", "Tränke", "Automatik",
                true, null, "helper_autoMana_info"));
        out.add(new SettingsItem(ItemKind.SLIDER, "mercPotions", "helper_mercPotions_label",
                "Tränke", "Automatik", false, null, "helper_mercPotions_info"));
        out.add(new SettingsItem(ItemKind.SLIDER, "players", "helper_players_label", "Spiel", "Spiel & Hilfe",
                true, null, "helper_players_info"));
        out.add(new SettingsItem(ItemKind.CHECK, "largeStacks", "helper_largeStacks_label", "Spiel", "Spiel & Hilfe",
                false, null, "helper_largeStacks_info"));
        out.add(new SettingsItem(ItemKind.CHECK, "materials", "helper_materials_label", "Spiel", "Spiel & Hilfe",
                false, null, "helper_materials_info"));
        out.add(new SettingsItem(ItemKind.CHECK, "resume", "helper_resume_label", "Spiel", "Spiel & Hilfe",
                false, null, "helper_resume_info"));
        out.add(new SettingsItem(ItemKind.CHECK, "mapHack", "helper_mapHack_label", "Spiel", "Anzeige",
                true, null, "helper_mapHack_info"));
        out.add(new SettingsItem(ItemKind.CHECK, "mapFightHide", "helper_mapFightHide_label", "Spiel", "Anzeige",
                false, null, null));
        out.add(new SettingsItem(ItemKind.SLIDER, "mapFightDelay", "helper_mapFightDelay_label", "Spiel", "Anzeige",
                false, null, "helper_mapFightDelay_info"));
        out.add(new SettingsItem(ItemKind.CHECK, "itemLabels", "helper_itemLabels_label", "Gegenstände", "Anzeige",
                true, null, "helper_itemLabels_info"));
        out.add(new SettingsItem(ItemKind.CHECK, "dropLabels", "helper_dropLabels_label",
                "Gegenstände", "Anzeige", false, null, null));
        out.add(new SettingsItem(ItemKind.CHECK, "labelsNearOnly", "helper_labelsNearOnly_label",
                "Gegenstände", "Anzeige", false, null, null));
        out.add(new SettingsItem(ItemKind.CHOICE, "lootFilter", "helper_lootFilter_label",
                "Gegenstände", "Anzeige", false, null, "helper_lootFilter_info",
                "helper_lootFilter_opt0", "helper_lootFilter_opt1",
                "helper_lootFilter_opt2", "helper_lootFilter_opt3"));
        // Fourteen identifier and label pairs, so rowCount gives 1 + (14 + 1) / 2 = 8 rows.
        out.add(new SettingsItem(ItemKind.PINS, "lootHide", "helper_lootHide_label", "Gegenstände", "Anzeige",
                false, "helper_lootHide_lead", null,
                "ammo", "helper_loot_ammo",
                "scrolls", "helper_loot_scrolls",
                "keys", "helper_loot_keys",
                "potionsSmall", "helper_loot_potionsSmall",
                "potions", "helper_loot_potions",
                "potionsOther", "helper_loot_potionsOther",
                "rejuv", "helper_loot_rejuv",
                "gemsChipped", "helper_loot_gemsChipped",
                "gemsFlawed", "helper_loot_gemsFlawed",
                "white", "helper_loot_white",
                "inferior", "helper_loot_inferior",
                "superior", "helper_loot_superior",
                "magic", "helper_loot_magic",
                "gold", "helper_loot_gold"));
        out.add(new SettingsItem(ItemKind.CHECK, "compareEquipped", "helper_compareEquipped_label",
                "Gegenstände", "Anzeige", false, null, "helper_compareEquipped_info"));
        out.add(new SettingsItem(ItemKind.CHECK, "valueLine", "helper_valueLine_label",
                "Gegenstände", "Anzeige", false, null, "helper_valueLine_info"));
        out.add(new SettingsItem(ItemKind.CHECK, "diffLines", "helper_diffLines_label",
                "Gegenstände", "Anzeige", false, null, "helper_diffLines_info"));
        out.add(new SettingsItem(ItemKind.CHECK, "windowInfo", "helper_windowInfo_label",
                "Gegenstände", "Anzeige", false, null, "helper_windowInfo_info"));
        out.add(new SettingsItem(ItemKind.CHOICE, "damageStyle", "helper_damageStyle_label",
                "Schaden", "Anzeige", false, null, "helper_damageStyle_info",
                "helper_damageStyle_opt0", "helper_damageStyle_opt1", "helper_damageStyle_opt2"));
        out.add(new SettingsItem(ItemKind.CHECK, "autoGold", "helper_autoGold_label", "Gegenstände", "Automatik",
                false, null, null));
        out.add(new SettingsItem(ItemKind.CHECK, "pickPotions", "helper_pickPotions_label",
                "Gegenstände", "Automatik", false, null, "helper_pickPotions_info"));
        out.add(new SettingsItem(ItemKind.CHECK, "pickScrolls", "helper_pickScrolls_label",
                "Gegenstände", "Automatik", false, null, null));
        out.add(new SettingsItem(ItemKind.CHECK, "pickRunes", "helper_pickRunes_label",
                "Gegenstände", "Automatik", false, null, null));
        out.add(new SettingsItem(ItemKind.CHECK, "pickGems", "helper_pickGems_label",
                "Gegenstände", "Automatik", false, null, null));
        out.add(new SettingsItem(ItemKind.CHECK, "pickJewelry", "helper_pickJewelry_label",
                "Gegenstände", "Automatik", false, null, null));
        out.add(new SettingsItem(ItemKind.CHECK, "beltRefill", "helper_beltRefill_label",
                "Gegenstände", "Automatik", false, null, "helper_beltRefill_info"));
        out.add(new SettingsItem(ItemKind.CHECK, "itemsNeedLabels", "helper_itemsNeedLabels_label",
                "Gegenstände", "Steuerung", false, null, "helper_itemsNeedLabels_info"));
        out.add(new SettingsItem(ItemKind.CHOICE, "ringSort", "helper_ringSort_label",
                "Gegenstände", "Steuerung", false, "helper_ringSort_lead", "helper_ringSort_info",
                "helper_ringSort_opt0", "helper_ringSort_opt1"));
        out.add(new SettingsItem(ItemKind.CHECK, "autoTrade", "helper_autoTrade_label",
                "Händler", "Automatik", false, null, "helper_autoTrade_info"));
        out.add(new SettingsItem(ItemKind.CHECK, "potionShop", "helper_potionShop_label",
                "Händler", "Automatik", false, null, "helper_potionShop_info"));
        out.add(new SettingsItem(ItemKind.SLIDER, "shopReserveHeal", "helper_shopReserveHeal_label",
                "Händler", "Automatik", false, null, null));
        out.add(new SettingsItem(ItemKind.SLIDER, "shopReserveMana", "helper_shopReserveMana_label",
                "Händler", "Automatik", false, null, "helper_shopReserve_info"));
        out.add(new SettingsItem(ItemKind.SLIDER, "minGold", "helper_minGold_label",
                "Händler", "Automatik", false, null, "helper_minGold_info"));
        out.add(new SettingsItem(ItemKind.CHECK, "autoPause", "helper_autoPause_label", "Pause", "Automatik",
                false, null, "helper_autoPause_info"));
        out.add(new SettingsItem(ItemKind.CHECK, "alwaysRun", "helper_alwaysRun_label",
                "Gehen und Laufen", "Steuerung", true, null, null));
        out.add(new SettingsItem(ItemKind.CHOICE, "staminaMode", "helper_staminaMode_label", "Gehen und Laufen",
                "Automatik", false, "helper_staminaMode_lead", "helper_staminaMode_info",
                "helper_staminaMode_opt0", "helper_staminaMode_opt1", "helper_staminaMode_opt2"));
        out.add(new SettingsItem(ItemKind.CHECK, "directWalk", "helper_directWalk_label",
                "Gehen und Laufen", "Steuerung", false, null, "helper_directWalk_info"));
        out.add(new SettingsItem(ItemKind.CHECK, "tapMoves", "helper_tapMoves_label", "Gehen und Laufen",
                "Steuerung", false, null, "helper_tapMoves_info"));
        out.add(new SettingsItem(ItemKind.CHECK, "joystickVisible", "helper_joystickVisible_label", "Gehen und Laufen",
                "Anzeige", false, null, "helper_joystickVisible_info"));
        // BUTTON items pass a null key. The constructor derives buttonKey "intro" from the label
        // key, and itemKey, search and isAvailable then use that value.
        out.add(new SettingsItem(ItemKind.BUTTON, null, "helper_intro_label", "Hilfe", "Spiel & Hilfe",
                false, "helper_intro_lead", null));
        out.add(new SettingsItem(ItemKind.BUTTON, null, "helper_diagnose_label", "Fehlersuche", "Spiel & Hilfe",
                false, "helper_diagnose_lead", null));
        out.add(new SettingsItem(ItemKind.BUTTON, null, "helper_report_label", "Fehlersuche", "Spiel & Hilfe",
                false, "helper_report_lead", null));
        return out;
    }

    /**
     * One settings row. The package-private constructor stores resource keys, and the private
     * constructor makes a copy whose labelKey, leadKey, infoKey and option entries hold translated
     * text. The first constructor stores the given options array as passed, while the copy
     * constructor allocates a new array.
     */
    public static final class SettingsItem {
        public final ItemKind kind;
        public final String key;
        /**
         * Set only for BUTTON items, derived from labelKey; null for every other kind.
         */
        public final String buttonKey;
        /**
         * Holds a resource key in items from buildItems or buildHostItems and translated text in
         * copies; leadKey and infoKey behave the same way.
         */
        public final String labelKey;
        /**
         * Display titles exactly as given to buildItems; null for HOST items, and the copy
         * constructor never translates them.
         */
        public final String sectionTitle;
        public final String groupTitle;
        public final boolean flagged;
        public final String leadKey;
        public final String infoKey;
        /**
         * Every item built here receives a non-null array, empty when no options are passed, which
         * the copy constructor relies on when it reads the length.
         */
        public final String[] options;
        /**
         * Section title from groupByItem, e.g. "Tränke" for potions. It is null for keys not
         * registered there, which includes every HOST item.
         */
        public final String sectionKey;

        /**
         * The opener argument is stored as leadKey.
         */
        SettingsItem(ItemKind kind, String key, String labelKey, String sectionTitle,
                     String groupTitle, boolean flagged, String opener, String infoKey, String... options) {
            this.kind = kind;
            this.key = key;
            this.labelKey = labelKey;
            this.sectionTitle = sectionTitle;
            this.groupTitle = groupTitle;
            this.flagged = flagged;
            this.leadKey = opener;
            this.infoKey = infoKey;
            this.options = options;
            // Example: "helper_report_label" becomes "report". A label key without the helper_
            // prefix and _label suffix is kept whole by replaceAll.
            this.buttonKey = kind == ItemKind.BUTTON
                    ? labelKey.replaceAll("^helper_(.*)_label$", "$1") : null;
            // Looks up by buttonKey when key is null, so BUTTON rows find their section title too.
            // This relies on groupByItem already being filled.
            this.sectionKey = groupByItem.get(key != null ? key : buttonKey);
        }

        /**
         * Produces the translated copy that localizeItems and buildAllItems return. Identifiers
         * (kind, key, buttonKey, both titles, flagged and sectionKey) are copied unchanged, while
         * text fields pass through res.
         */
        private SettingsItem(SettingsItem src, StringResolver res) {
            this.kind = src.kind;
            this.key = src.key;
            this.buttonKey = src.buttonKey;
            this.labelKey = res.translate(src.labelKey);
            this.sectionTitle = src.sectionTitle;
            this.groupTitle = src.groupTitle;
            this.flagged = src.flagged;
            // Null lead and info keys stay null instead of being handed to the resolver.
            this.leadKey = src.leadKey == null ? null : res.translate(src.leadKey);
            this.infoKey = src.infoKey != null ? res.translate(src.infoKey) : null;
            this.options = new String[src.options.length];
            // For CHOICE and the other kinds the selector is false, so every option is translated.
            // For menuPinned, index 0 "pause" is kept and index 1 "helper_pin_pause" is
            // translated.
            for (int i = 0; i < options.length; i++) {
                // PINS/TRIGGERS: gerade Stellen sind Kennungen; PAD-Texte bleiben unveraendert
                this.options[i] = (kind == ItemKind.PINS || kind == ItemKind.TRIGGERS ? i % 2 == 0 : kind == ItemKind.PAD)
                        ? src.options[i] : res.translate(src.options[i]);
            }
            this.sectionKey = src.sectionKey;
        }
    }

    /**
     * rowCount gives SLIDER, CHOICE, PINS and PAD their own row counts and counts CHECK, BUTTON,
     * TRIGGERS and HOST as one row. buildHostItems creates only HOST items.
     */
    public enum ItemKind {CHECK, SLIDER, CHOICE, PINS, BUTTON, TRIGGERS, PAD, HOST}

    /**
     * Turns a resource key into text. The copy constructor calls it for item texts, and search
     * calls it for group and section title keys.
     */
    public interface StringResolver {
        String translate(String str);
    }

    /**
     * One search result, carrying the group and section under which search found the item's
     * placement.
     */
    public static final class SearchHit {
        public final SettingsItem item;
        public final String groupKey;
        public final String sectionKey;

        SearchHit(SettingsItem item, String groupKey, String sectionKey) {
            this.item = item;
            this.groupKey = groupKey;
            this.sectionKey = sectionKey;
        }
    }

    /**
     * Chooses a cut c from 1 to n-1 that minimises the larger of sum(heights[0..c-1]) and
     * sum(heights[c..n-1]). Example [2, 3, 2]: cut 1 costs max(2, 5) = 5 and cut 2 costs max(5, 2)
     * = 5, so the tie goes to cut 2 and the result is 2. With fewer than two heights, n itself (0
     * or 1) is returned.
     */
    public static int bestSplit(int[] heights) {
        int n = heights.length;
        int total = 0;
        for (int h : heights) {
            total += h;
        }
        if (n < 2) {
            return n;
        }
        int bestCut = 1;
        int bestCost = Integer.MAX_VALUE;
        int left = 0;
        // left grows by one height per step and right is total minus left, so one pass over the
        // cuts is enough.
        for (int cut = 1; cut < n; cut++) {
            left += heights[cut - 1];
            int right = total - left;
            int cost = Math.max(left, right);
            // On equal cost, a later cut replaces the earlier one only when its left sum is at
            // least its right sum, so ties lean toward putting more on the left.
            if (cost < bestCost || (cost == bestCost && left >= right)) {
                bestCost = cost;
                bestCut = cut;
            }
        }
        return bestCut;
    }

    /**
     * Creates HOST items that carry only a key and a label resource key, with no options, lead or
     * info. They have no registerGroupItem entry, so their sectionKey is null, but every key here
     * has a placement, so search can still find them.
     */
    public static List<SettingsItem> buildHostItems() {
        List<SettingsItem> out = new ArrayList<>();
        for (String[] entry : new String[][]{
                {"sound", "settings_sound"},
                {"appLanguage", "settings_language"},
                {"gameLines", "settings_size"},
                {"frameRate", "settings_frame_rate"},
                {"skipIntro", "settings_skip_intro"},
                {"mod", "settings_mod"},
                {"plugy", "settings_plugy_use"},
                {"bigStash", "settings_plugy_big_stash"},
                {"bigInventory", "settings_big_inventory"},
                {"autosave", "settings_plugy_autosave"},
                {"respec", "settings_plugy_respec"},
                {"statsPages", "settings_plugy_stats"},
                {"plugyActiveSharedGold", "settings_plugy_ActiveSharedGold"},
                {"plugyActiveDisplayItemLevel", "settings_plugy_ActiveDisplayItemLevel"},
                {"plugyActiveDisplayBaseStatsValue", "settings_plugy_ActiveDisplayBaseStatsValue"},
                {"plugyActiveDoNotCloseNihlathakPortal", "settings_plugy_ActiveDoNotCloseNihlathakPortal"},
                {"plugyMoveCainNearHarrogathWaypoint", "settings_plugy_MoveCainNearHarrogathWaypoint"},
                {"plugyAlwaysRegenMapInSP", "settings_plugy_AlwaysRegenMapInSP"},
                {"background", "settings_background"},
                {"gameFolder", "settings_game_folder"},
                {"install", "settings_install"},
                {"shortcut", "settings_shortcut"},
                {"savesShare", "settings_saves_share"},
                {"savesLoad", "settings_saves_load"},
                {"news", "news_title"},
                {"updateCheck", "settings_update_check"},
                {"telemetry", "settings_telemetry"},
                {"licenses", "licenses_title"},
                {"about", "settings_about"},
                {"editButtons", "settings_edit_buttons"},
                {"swPreset", "settings_sw_preset"},
                {"swQuality", "settings_sw_quality"},
                {"swNoDrop", "settings_sw_nodrop"},
                {"swRunes", "settings_sw_runes"},
                {"swBoss", "settings_sw_boss"},
                {"swUniques", "settings_sw_uniques"},
                {"swGamble", "settings_sw_gamble"},
                {"swExp", "settings_sw_exp"},
                {"swDensity", "settings_sw_density"},
                {"swLadder", "settings_sw_ladder"},
                {"swCow", "settings_sw_cow"},
                {"swUber", "settings_sw_uber"},
                {"swWorld", "settings_sw_world"},
                {"swShared", "settings_sw_shared"},
                {"swSort", "settings_sw_sort"},
                {"argDirect", "settings_arg_direct"},
                {"argTxt", "settings_arg_txt"},
                {"argNs", "settings_arg_ns"},
                {"argsFree", "settings_args_free"},
                {"modsList", "settings_mods_list"},
                {"modsImport", "settings_mods_import"}}) {
            out.add(new SettingsItem(ItemKind.HOST, entry[0], entry[1], null, null, false, null, null));
        }
        return out;
    }

    /**
     * Returns key for regular and HOST items and buttonKey for BUTTON items; search skips any item
     * for which both are null.
     */
    public static String itemKey(SettingsItem item) {
        return item.key != null ? item.key : item.buttonKey;
    }

    /**
     * Only the report button is withheld, and only when touchDevice is true; with touchDevice
     * false every item passes.
     */
    public static boolean isAvailable(SettingsItem item, boolean touchDevice) {
        return !touchDevice || !"report".equals(item.buttonKey);
    }

    /**
     * Applies the isAvailable rule first, then also withholds updateCheck and telemetry on a touch
     * device.
     */
    public static boolean isAvailableFor(SettingsItem item, boolean touchDevice) {
        if (!isAvailable(item, touchDevice)) {
            return false;
        }
        return !touchDevice || (!"updateCheck".equals(item.key) && !"telemetry".equals(item.key));
    }

    /**
     * Every query word must occur at the start of some word in an item's text, and all words must
     * match. Results follow groupKeys, then section order, then the order of all. Example: "Gold
     * auf" gives the words "gold" and "auf", which autoGold matches through its words "gold" and
     * "aufheben".
     */
    public static List<SearchHit> search(String query, List<SettingsItem> all, StringResolver t) {
        List<SearchHit> out = new ArrayList<>();
        // A null query counts as empty. An empty or blank query splits into one empty word, which
        // the check below turns into an empty result.
        String[] words = normalize(query == null ? "" : query).trim().split("\\s+");
        if (words.length == 0 || words[0].isEmpty()) {
            return out;
        }
        for (String groupKey : groupKeys) {
            // Walks every placed section and scans the whole item list for each one, so the work
            // grows with sections times items.
            for (String sectionKey : sectionsByKey.get(groupKey)) {
                next:
                for (SettingsItem item : all) {
                    String key = itemKey(item);
                    // Skips items whose key is null, unplaced, or placed in a different group or
                    // section.
                    if (key == null || !groupKey.equals(groupOf(key)) || !sectionKey.equals(sectionOf(key))) {
                        continue;
                    }
                    // The text starts with a space so that the first word can match too. For items
                    // from localizeItems or buildAllItems the label, lead, info and option fields
                    // hold translated text; with raw items from buildItems the resource keys
                    // themselves are searched. Options include PINS identifiers and TRIGGERS code
                    // numbers.
                    String hay = " " + normalize(item.labelKey + " "
                            + (item.leadKey != null ? item.leadKey : "") + " "
                            + (item.infoKey != null ? item.infoKey : "") + " "
                            + String.join(" ", item.options) + " "
                            + t.translate(groupTitleKey(groupKey)) + " "
                            + t.translate(sectionTitleKey(sectionKey)) + " "
                            + keywordsByItem.getOrDefault(key, ""));
                    for (String word : words) {
                        // Matches by prefix: "old" fails against " gold" while "gol" succeeds. A
                        // single failing word skips the item through the labelled continue.
                        if (!hay.contains(" " + word)) {
                            continue next;
                        }
                    }
                    out.add(new SearchHit(item, groupKey, sectionKey));
                }
            }
        }
        return out;
    }

    /**
     * The first argument is the group title that keys sectionsByGroup, and the second is the
     * section title stored for each key. Each call appends the title to that group's list, and a
     * key registered again keeps only its last section title.
     */
    private static void registerGroupItem(String section, String group, String... itemKeys) {
        sectionsByGroup.computeIfAbsent(section, k -> new ArrayList<>()).add(group);
        for (String key : itemKeys) {
            groupByItem.put(key, group);
        }
    }

    /**
     * Appends the section even when the group already lists it, so a second call with the same
     * pair would list it twice and repeat its search hits. HashMap.put returns the previous value,
     * which is how a repeated item key is detected.
     */
    private static void registerPlacement(String groupKey, String sectionKey, String... itemKeys) {
        sectionsByKey.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(sectionKey);
        for (String key : itemKeys) {
            if (placementByItem.put(key, new String[]{groupKey, sectionKey}) != null) {
                throw new IllegalStateException("settings place twice: " + key);
            }
        }
    }

    /**
     * Stores the words as given. search normalizes them together with the rest of the text, so
     * case and umlauts need no care here.
     */
    private static void registerKeywords(String itemKey, String words) {
        keywordsByItem.put(itemKey, words);
    }

    /**
     * Examples: a SLIDER takes 2 rows, CHOICE damageStyle with 3 options takes 4, and a PAD item
     * takes 3 rows plus one per gamepad button.
     */
    public static int rowCount(SettingsItem item) {
        switch (item.kind) {
            case SLIDER:
                return 2;
            case CHOICE:
                return 1 + item.options.length;
            case PINS:
                // Pairs are laid out two per row, rounding up, plus one heading row; lootHide's 28
                // entries give 1 + 7 = 8.
                return 1 + (item.options.length / 2 + 1) / 2;
            case PAD:
                return 3 + item.options.length / 2;
            default:
                return 1;
        }
    }

    /**
     * Builds fresh raw items on each call and returns translated copies, discarding the raw list.
     */
    public static List<SettingsItem> localizeItems(StringResolver t) {
        List<SettingsItem> out = new ArrayList<>();
        for (SettingsItem item : buildItems()) {
            out.add(new SettingsItem(item, t));
        }
        return out;
    }

    /**
     * Regular items come first, then HOST items, both translated with the same resolver. Only this
     * list holds both kinds, so only with it can search reach HOST-only placements such as sound.
     */
    public static List<SettingsItem> buildAllItems(StringResolver t) {
        List<SettingsItem> out = localizeItems(t);
        for (SettingsItem item : buildHostItems()) {
            out.add(new SettingsItem(item, t));
        }
        return out;
    }

    /**
     * Examples: "aimCone" gives "aimAssist" and "mapFightDelay" gives "mapFightHide"; keys without
     * a dependency, and null, give null.
     */
    public static String parentOf(String itemKey) {
        return itemKey == null ? null : parentByItem.get(itemKey);
    }
}
