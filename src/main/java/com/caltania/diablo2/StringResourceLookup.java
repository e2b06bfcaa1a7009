/*
 * Implements ItemData.StringTable over Android string resources. resourceFor maps an integer key
 * to a resource id, either by position in resourceIds for the item range starting at 200 or
 * through a fixed switch for the other keys. get then passes that id and the caller's arguments to
 * LocaleUtils. The Context given at construction is used for every lookup.
 */
package com.caltania.diablo2;

import android.content.Context;

import com.caltania.R;

/**
 * Looks game strings up by key in the app's string resources; unknown keys
 * give an empty string.
 */
final class StringResourceLookup implements ItemData.StringTable {
    /**
     * Kept for the lifetime of the instance and handed to every LocaleUtils call.
     */
    private final Context context;

    StringResourceLookup(Context context) {
        this.context = context;
    }

    // Resource id for a string key, or 0 when the key is unknown.
    static int resourceFor(int key) {
        // Keys from 200 up to 200 + ItemData.itemStringIds.length - 1 index resourceIds by
        // position; for example, key 203 reads the fourth entry. The bound comes from the other
        // array, so both must keep the same length, or a key past the end of resourceIds throws
        // ArrayIndexOutOfBoundsException.
        if (key >= 200 && key < 200 + ItemData.itemStringIds.length)
            return resourceIds[key - 200];
        // The other keys come in bands, 100-104, 110-117, 120-133, 140-152, 160-167 and 300-338,
        // with gaps between them; any gap or out-of-range key falls to default.
        switch (key) {
            case 100: return R.string.game_w1town;
            case 101: return R.string.game_rogue_encampment;
            case 102: return R.string.game_linkingbyserver;
            case 103: return R.string.game_mainmenu;
            case 104: return R.string.saving_game_please_wait;
            case 110: return R.string.hotkey_viewdescription;
            case 111: return R.string.hotkey_toggletabs;
            case 112: return R.string.hotkey_togglevisible;
            case 113: return R.string.hotkey_menu;
            case 114: return R.string.hotkey_sm_townportal;
            case 115: return R.string.hotkey_sm_identify;
            case 116: return R.string.hotkey_sm_waypoints;
            case 117: return R.string.hotkey_sm_cube;
            case 120: return R.string.menu_help;
            case 121: return R.string.menu_quit;
            case 122: return R.string.menu_done;
            case 123: return R.string.menu_mainmenu;
            case 124: return R.string.menu_yes;
            case 125: return R.string.menu_no;
            case 126: return R.string.game_exit;
            case 127: return R.string.game_idle;
            case 128: return R.string.game_credits;
            case 129: return R.string.game_intro;
            case 130: return R.string.game_gamepaused;
            case 131: return R.string.game_busy;
            case 132: return R.string.game_saving;
            case 133: return R.string.game_attacker;
            case 140: return R.string.LA_statadd_str;
            case 141: return R.string.LA_statadd_dex;
            case 142: return R.string.LA_statadd_vit;
            case 143: return R.string.LA_statadd_eng;
            case 144: return R.string.LA_class_0;
            case 145: return R.string.LA_druid;
            case 146: return R.string.LA_class_2;
            case 147: return R.string.LA_expansioncharacter00;
            case 148: return R.string.LA_class_4;
            case 149: return R.string.LA_statadd_lifemana;
            case 150: return R.string.SKILL_default;
            case 151: return R.string.SKILL_selectleftskill;
            case 152: return R.string.SKILL_Note;
            case 160: return R.string.competelocknotallowed;
            case 161: return R.string.ENTER_EDITNAME;
            case 162: return R.string.ENTER_EDITCREATE;
            case 163: return R.string.EDIT_LENGTH;
            case 164: return R.string.CharJoinFlags_CboStandard;
            case 165: return R.string.sounderr;
            case 166: return R.string.EDIT_CHARSET_BADPREFIX;
            case 167: return R.string.LA_deaderror;
            // 331 is followed directly by 333, so key 332 has no case and yields 0 like any other
            // unknown key.
            case 300: return R.string.displaymode;
            case 301: return R.string.yes;
            case 302: return R.string.no;
            case 303: return R.string.lancajoinflags_msgcreategame;
            case 304: return R.string.menu_normal;
            case 305: return R.string.men_inferno;
            case 306: return R.string.men_nightmare;
            case 307: return R.string.LA_expchar;
            case 308: return R.string.menu_easy;
            case 309: return R.string.menu_medium;
            case 310: return R.string.creategame_resync;
            case 311: return R.string.scale3d;
            case 312: return R.string.EDIT_CHARSET_BADLENGTH;
            case 313: return R.string.joinmap;
            case 314: return R.string.CharJoinFlags_LblNormal;
            case 315: return R.string.hotkey_skillbelt;
            case 316: return R.string.hotkey_leftskill;
            case 317: return R.string.gamepread;
            case 318: return R.string.hotkey_rightskill;
            case 319: return R.string.joinerror;
            case 320: return R.string.hotkey_stashleftbtn;
            case 321: return R.string.EDIT_CHARSET_RESERVED;
            case 322: return R.string.MSG_CREATEFAIL;
            case 323: return R.string.MSG_INVALIDATE;
            case 324: return R.string.MSG_PLAYER_DEAD_HC;
            case 325: return R.string.MSG_SERVER_DISCONNECT;
            case 326: return R.string.SOBGROUP_CRAFTING;
            case 327: return R.string.SOBGROUP_SLAIN;
            case 328: return R.string.SOBGROUP_RESIST;
            case 329: return R.string.joinreset;
            case 330: return R.string.SOBGROUP_VITALS;
            case 331: return R.string.joinerr;
            case 333: return R.string.grmain_joinmap;
            case 334: return R.string.creategame_savebonesemail;
            case 335: return R.string.creategame_diablomenu;
            case 336: return R.string.opening_landc;
            case 337: return R.string.lotmain_channel;
            case 338: return R.string.lotmain_motd;
            // 0 is never a valid Android resource id, which lets get treat it as not found.
            default: return 0;
        }
    }

    @Override
    public String get(int key, Object... params) {
        int resId = resourceFor(key);
        // Unknown keys give an empty string without touching resources, and their params are
        // ignored; known keys pass params on to LocaleUtils.getString for formatting.
        return resId != 0
            ? LocaleUtils.getString(context, resId, params)
            : "";
    }

    /**
     * Entry i serves key 200 + i, so the order must not change; the 35 entries cover keys 200 to
     * 234.
     */
    private static final int[] resourceIds = {
        R.string.STR_ITEM_3711454325, R.string.STR_ITEM_2088151841,
        R.string.STR_ITEM_2192786788, R.string.STR_ITEM_504604637,
        R.string.STR_ITEM_1567815143, R.string.STR_ITEM_3797191323,
        R.string.STR_ITEM_6597261, R.string.STR_ITEM_1727489252,
        R.string.STR_ITEM_2593122664, R.string.STR_ITEM_875572220,
        R.string.STR_ITEM_3828347802, R.string.STR_ITEM_3480363109,
        R.string.STR_ITEM_1558472363, R.string.STR_ITEM_1240760100,
        R.string.STR_ITEM_2526101723, R.string.STR_ITEM_1058828994,
        R.string.STR_ITEM_2113930715, R.string.STR_ITEM_2340024856,
        R.string.STR_ITEM_2474038650, R.string.STR_ITEM_1182379300,
        R.string.STR_ITEM_737275491, R.string.STR_ITEM_346719721,
        R.string.STR_ITEM_2329876013, R.string.STR_ITEM_2225566143,
        R.string.STR_ITEM_461760795, R.string.STR_ITEM_3062683363,
        R.string.STR_ITEM_1239538863, R.string.STR_ITEM_3155442050,
        R.string.STR_ITEM_3342608025, R.string.STR_ITEM_3362538175,
        R.string.STR_ITEM_28025463, R.string.STR_ITEM_1253145405,
        R.string.STR_ITEM_271665242, R.string.STR_ITEM_4189935741,
        R.string.STR_ITEM_1493096580
    };
}
