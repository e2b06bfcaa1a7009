package com.caltania.diablo2;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.caltania.R;

import app.archive.DebugLog;
import app.archive.ThemeStyler;

import java.io.File;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * The recipe book next to the Cube. It loads the recipe archives, places
 * and hit-tests the book panel, and moves the ingredients of a chosen
 * recipe into the Cube, fetching missing materials first.
 */
final class RecipeController {

    // Deadlines for a withdrawal, for the insert check, for the Cube
	// to open, and the delay of a long press.
	private static final long FETCH_TIMEOUT_MS = 3000L;
	private static final long INSERT_TIMEOUT_MS = 3500L;
	private static final long CUBE_OPEN_TIMEOUT_MS = 1500L;
	private static final long LONG_PRESS_MS = 450L;

	/**
	 * Callbacks into the hosting screen.
	 */
	interface Host {
		GameSession getGame();
		BlobHeader getState();
		HudRenderer getPlayer();
		Context getContext();
		float[] computeTransform(BlobHeader state, float[] outTransform);
		String format(int resId, Object... args);
		void toast(String message);
		void invalidate();
		void setCursorLocked(boolean locked);
		boolean isCubeReady(BlobHeader state);
		boolean isKeyboardShown();
		/** A press has been held long enough to count as a long press. */
		void onLongPress();
		void postDelayed(Runnable action, long delayMs);
		void removeCallbacks(Runnable action);
	}

	private final Host host;

    /**
	 * Position of the Cube grid, relative to the cell origin.
	 */
	private static final int LARGE_GRID_X = 383;
	private static final int LARGE_GRID_Y = 316;

	/**
	 * Size of one grid cell.
	 */
	private static final int CELL_UNIT = 29;

    private final LayerStateTracker highlighter = new LayerStateTracker(8);

	// Reused for the screen transformation, so that no array is allocated
	// per frame.
	private final float[] transform = new float[3];

	/** The search editor dialog. */
	private AlertDialog dialog;

	private volatile ItemDatabase book;

	private TradeScreen view;

    // The screen transformation from the last frame.
	private float scale;
    private float offsetX;
    private float offsetY;

    /** Whether the book can be shown in this frame. */
	private boolean active;

	private int screenWidth;
    private int cellOriginX;
    private int cellOriginY;
    private int screenHeight;
	private boolean cubeReady;

	// Whether the book has been open together with the Cube.
	private boolean bookShown;

	// The pending insert, checked against the Cube contents until its deadline.
	private int[] pendingInsert;
    private boolean insertLocked;
    private long insertDeadline;

	// The pending fetch: the recipe, the withdrawal in progress as
	// {material index, amount}, the stock before it, and the steps still to go.
    private ItemData.ItemRecord pendingFetch;
	private String lastItemName;
	private int[] fetchItem;
	private int fetchBaseline;
    private long fetchDeadline;
    private final ArrayDeque<int[]> fetchQueue = new ArrayDeque<>();

	// Whether the cursor lock has to be released again when the book closes.
	private boolean restorePending;

	private List<ItemRules.Item> entries;
    private List<ItemRules.Item> sideEntries;
	private byte[] lastRecipeData;

    // The player name of the last frame; a change drops the parsed entries.
	private String lastBookKey;

	// Deadline for the Cube to open before the book is shown; 0 when none is pending.
	private long pendingOpenDeadline;

    // The material counts the current rules were built from.
	private Map<String, Integer> counts;

    private final Runnable longPressTask;

	// The hit-test result under the pressed finger.
	private int hoverTarget = -1;

	private boolean longPressReady;

    RecipeController(Host host) {
        this.host = host;
		// This runs after LONG_PRESS_MS unless a touch event removes it first; onTouchUp reads the
		// flag.
		longPressTask = () -> {
			longPressReady = true;
			host.onLongPress();
		};
    }

    private void finishWithMessage(int resId) {
		// The keyboard state is passed as fromFt, so the cursor is locked only while no keyboard
		// is shown. The message appears only when the book did open.
		endBookSession(host.isKeyboardShown());
		if (resId != 0 && view != null && view.isOpen()) {
			host.toast(host.format(resId));
		}
	}

	private void showNameEditor() {
		final TradeScreen screen = view;
		final Context context = host.getContext();
		if (screen == null || dialog != null && dialog.isShowing()) {
			return;
		}
		if (!host.isKeyboardShown()) {
			// Closing the book later releases the cursor lock through clearRestore.
			restorePending = true;
		}
		EditText edit = new EditText(context);
		edit.setSingleLine(true);
		edit.setText(screen.getSearchText());
		edit.setSelection(edit.getText().length());
		edit.setHint(LocaleUtils.getString(context, R.string.d2_book_search_hint));
		// NO_EXTRACT_UI keeps the IME from covering the screen with its full-screen editor in
		// landscape.
		edit.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		ThemeStyler.styleSecondary(edit);
		edit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				// Every edit filters the book at once, not only on confirm.
				screen.setSearchText(s.toString());
				host.invalidate();
			}
		});
		edit.setOnEditorActionListener((tv, actionId, event) -> onEditorAction(tv, actionId, event));
		dialog = new AlertDialog.Builder(context).setView(edit).create();

		// The dialog sits at the top edge, without dimming the game behind it.
		Window window = dialog.getWindow();
		if (window != null) {
			window.setGravity(Gravity.TOP);
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		dialog.show();
		edit.requestFocus();
	}

    private void beginInsert(GameSession game, PlacementSolver.PlacementResult placement) {
		game.setFetchSlots(placement.slots);
		pendingInsert = placement.slots;
		insertLocked = placement.flag;
		// If the deadline passes, insertLocked picks the failure message.
		insertDeadline = SystemClock.uptimeMillis() + INSERT_TIMEOUT_MS;
	}

    private void prepareFetch(GameSession game, ItemData.ItemRecord recipe, PlacementSolver.PlacementResult placement,
							  String reference) {
		SkillGrid.Snapshot skills = game.getSkills();
		lastItemName = reference;
		if (skills == null || !skills.hasFlag1() || skills.hasFlag8()) {
			host.toast(host.format(R.string.d2_book_missing, reference));
			return;
		}
		fetchQueue.clear();
		for (Map.Entry<String, Integer> entry : placement.usedCounts.entrySet()) {
			int idx = SkillGrid.indexOfName(entry.getKey());
			// An unknown material name ends the request before pendingFetch is set, so no
			// withdrawal starts.
			if (idx < 0) {
				host.toast(host.format(R.string.d2_book_missing, reference));
				return;
			}
			fetchQueue.add(new int[] { idx, entry.getValue() });
		}
		pendingFetch = recipe;
		startNextFetchStep(game, skills);
	}

    // Releases the cursor lock taken for the book, if one is pending.
	private void clearRestore() {
		// The flag makes the unlock happen once per lock, whichever path closes the book.
		if (!restorePending) {
			return;
		}
		restorePending = false;
		host.setCursorLocked(false);
	}

    // Waits for the Cube to open after it was requested; shows the book
	// over it, or alone once the deadline has passed.
	private void checkPendingOpen() {
		if (pendingOpenDeadline == 0L) {
			return;
		}
		final TradeScreen screen = view;
		if (cubeReady && screen != null) {
			pendingOpenDeadline = 0L;
			DebugLog.log("recipes: the cube opened, the book over it");
			screen.show();
			bookShown = true;
			host.invalidate();
		} else if (SystemClock.uptimeMillis() > pendingOpenDeadline) {
			pendingOpenDeadline = 0L;
			DebugLog.log("recipes: the cube did not open, the book alone");
			int depth = BoxLevels.boxDepth(entries);
			finishWithMessage(depth == 4 ? R.string.d2_book_open_rare
					: (depth == 0 ? 0 : R.string.d2_book_open_hint));
		}
	}

    // Follows a pending fetch: each withdrawal has to show up as a drop in
	// the material stock before the next one starts; once all are done,
	// the recipe is placed again and inserted.
    private void checkWithdrawal(SkillGrid.Snapshot skills) {
		if (pendingFetch == null) {
			return;
		}
		GameSession game = host.getGame();
		final TradeScreen screen = view;
		if (game == null || screen == null || !cubeReady) {
			abortFetch("the cube or the book closed");
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (fetchItem != null) {
			// The step counts as done once the stock has dropped by at least the amount; with a
			// baseline of 12 and 3 taken, that is at 9 or less.
			if (skills != null && skills.points[fetchItem[0]] <= fetchBaseline - fetchItem[1]) {
				startNextFetchStep(game, skills);
			} else if (now > fetchDeadline) {
				abortFetch("withdrawal not seen (stash out of reach?)");
			}
			return;
		}
		InventoryState inv = game.getInventory();
		int cols = inv != null ? inv.getGridWidth() : 10;
		// Without an inventory the grid is taken as 10 by 4.
		int rows = inv != null ? inv.getGridHeight() : 4;
		PlacementSolver.PlacementResult placement = PlacementSolver.solvePlacement(pendingFetch, screen.getRules(), cols, rows);
		// With every withdrawal done, the recipe is solved again against the refreshed rules; any
		// outcome other than 0 is retried each frame until the deadline.
		if (placement.status == 0) {
			DebugLog.log("recipes: fetched, insert \"" + pendingFetch.name + "\"");
			pendingFetch = null;
			beginInsert(game, placement);
		} else if (now > fetchDeadline) {
			abortFetch("not in the stock after the withdrawal (outcome " + placement.status + ")");
		}
	}

    // Checks whether the pending insert has arrived in the Cube.
	private void checkInsert(long now) {
		if (pendingInsert == null) {
			return;
		}
		// The insert counts as done once the entries match every pending slot.
		if (PlacementSolver.stashMatchesSlots(entries, pendingInsert)) {
			pendingInsert = null;
			DebugLog.log("recipes: insert done");
			host.toast(host.format(R.string.d2_book_added));
			final TradeScreen screen = view;
			if (screen != null && screen.isOpen()) {
				closeBook("inserted");
			}
		} else if (SystemClock.uptimeMillis() > insertDeadline) {
			pendingInsert = null;
			DebugLog.log("recipes: insert not seen in the cube");
			host.toast(host.format(insertLocked ? R.string.d2_book_add_fail_lock
					: R.string.d2_book_add_fail));
		}
	}

    private void closeBook(String reason) {
		final TradeScreen screen = view;
		if (screen != null) {
			screen.close();
		}
		DebugLog.log("recipes: closed (" + reason + ")");
		clearRestore();
    }

	// Ends the pending fetch and tells the user.
	private void abortFetch(final String reason) {
		DebugLog.log("recipes: fetch ended: " + reason);
		pendingFetch = null;
		fetchItem = null;
		fetchQueue.clear();
		host.toast(host.format(R.string.d2_book_missing, lastItemName));
    }

    /**
     * True if the point lies in the Cube area left of the right screen edge.
     */
    private boolean inCubeRegion(float x, float y) {
		// The point is turned into unscaled units before comparing. The region is 400 wide, ending
		// at screenWidth - cellOriginX, and 600 tall from cellOriginY; with 800 and 100 that is ux
		// 300 to 700.
		float ux = (x - offsetX) / scale;
		float uy = (y - offsetY) / scale;
		float right = screenWidth - cellOriginX;
		return ux >= right - 400 && ux < right && uy >= cellOriginY && uy < cellOriginY + 600;
    }

    /**
     * The item of the Cube grid under the point, or null.
     */
    private ItemRules.Item findTileAt(float x, float y) {
		List<ItemRules.Item> items = entries;
		if (items == null) {
			return null;
		}
		float ux = (x - offsetX) / scale;
		float uy = (y - offsetY) / scale;
		// The grid is 10 by 4 cells of 29, so 290 by 116 units. With screenWidth 800 and
		// cellOriginX 100 it starts at ux 317, and ux 346 falls in column 1.
		float gx = screenWidth - cellOriginX - LARGE_GRID_X;
		float gy = cellOriginY + LARGE_GRID_Y;
		if (ux < gx || ux >= gx + 10 * CELL_UNIT || uy < gy || uy >= gy + 4 * CELL_UNIT) {
			return null;
		}
		int col = (int) ((ux - gx) / CELL_UNIT);
		int row = (int) ((uy - gy) / CELL_UNIT);
		// Only category 0 items count, and the first one covering the cell wins.
		for (ItemRules.Item it : items) {
			if (it.category == 0 && it.contains(col, row)) {
				return it;
			}
		}
		return null;
    }

    private void setBook(ItemDatabase db, StringResourceLookup strings) {
		book = db;
		// view is non-null exactly when book is, which updateFrame relies on.
		view = db != null ? new TradeScreen(db.tables, strings, name -> db.getSpriteFrames(name)) : null;
		if (db != null) {
			DebugLog.log("recipes: " + db.tables.getRecords().size() + " entries");
		}
    }

    private void loadBook(File dir, StringResourceLookup strings, Handler uiHandler) {
		ItemDatabase db = ItemDatabase.loadFrom(dir, strings);
		if (db == null) {
			DebugLog.log("recipes: the archives lack something, no recipe book");
		}
		// This is posted even when loading failed, so view is reset to null on the UI thread.
		uiHandler.post(() -> setBook(db, strings));
    }

	/**
	 * Closes the search editor on its editor action.
	 */
	private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Any editor action closes the dialog, and returning true consumes it.
		if (dialog != null) {
			dialog.dismiss();
		}
		return true;
	}

    /**
	 * Screen coordinates to book coordinates, using the transformation of
	 * the last frame.
	 */
    private float toLocalX(float x) {
		// This is the inverse of screen = offset + scale * (local + origin); callers check scale >
		// 0 first.
		return (x - offsetX) / scale - cellOriginX;
	}

    private float toLocalY(float y) {
		return (y - offsetY) / scale - cellOriginY;
	}

    // Starts the next queued withdrawal and remembers the stock before it.
    private void startNextFetchStep(GameSession game, SkillGrid.Snapshot skills) {
        fetchItem = fetchQueue.poll();
        // The deadline is set even when the queue is empty, which gives the final placement check
        // in checkWithdrawal its own window.
        fetchDeadline = SystemClock.uptimeMillis() + FETCH_TIMEOUT_MS;
        if (fetchItem == null) {
            return;
        }
        // skills is non-null on both call paths: prepareFetch checks it, and checkWithdrawal only
        // advances with a snapshot.
        fetchBaseline = skills.points[fetchItem[0]];
        DebugLog.log("recipes: fetch " + fetchItem[1] + "x " + SkillGrid.skillName(fetchItem[0]) + " from the materials");
        game.queueFetch(2, fetchItem[0], fetchItem[1]);
    }

    /** Opens the book with the given search word. */
	void setFilter(String searchWord) {
		final TradeScreen mv = view;
		if (mv == null || !active) {
			return;
		}
		mv.openWith(searchWord);
		host.invalidate();
    }

	// Opens the book; without the keyboard shown, the cursor gets locked
	// until the book closes again.
	void endBookSession(boolean fromFt) {
		TradeScreen mv = view;
		if (mv == null || !active) {
			host.toast(host.format(R.string.d2_book_cube_needed));
			return;
		}
		mv.show();
		if (!fromFt) {
			if (!host.isKeyboardShown()) {
				host.setCursorLocked(true);
			}
			restorePending = true;
		}
		host.invalidate();
    }

    /**
	 * Opens the book together with the Cube.
	 */
	void openBook() {
		final TradeScreen mv = view;
		BlobHeader state = host.getState();
		GameSession game = host.getGame();
		if (mv == null || !active || state == null || game == null) {
			host.toast(host.format(R.string.d2_book_cube_needed));
			return;
		}
		int level = BoxLevels.levelFor(entries, cubeReady, state.hasBitSet(25), host.isKeyboardShown());
		DebugLog.log("recipes: open with the cube, step " + level);
		if (level == 0) {
			mv.show();
			bookShown = true;
			host.invalidate();
		} else if (level == 1) {
			// Open the Cube first; the book follows in checkPendingOpen().
			game.openCube();
			// checkPendingOpen tests this deadline on every frame.
			pendingOpenDeadline = SystemClock.uptimeMillis() + CUBE_OPEN_TIMEOUT_MS;
		} else {
			int resId = 0;
			if (level == 2) {
				resId = R.string.d2_book_open_rare;
			} else if (BoxLevels.boxDepth(entries) != 0) {
				resId = R.string.d2_book_open_hint;
			}
			finishWithMessage(resId);
		}
    }

	/**
	 * Handles a key while the book is open; returns whether it was used.
	 */
	boolean handleKey(int keyCode) {
		final TradeScreen mv = view;
		if (mv == null || !mv.isOpen() || !active) {
			return false;
		}
		// Unknown keys return false so the game still gets them.
		switch (keyCode) {
		case 0:
			if (mv.getSelected() != null && !mv.getSelected().isLocked()) {
				insertRecipe(mv.getSelected());
			} else {
				mv.selectHovered();
			}
			break;
		case 1:
			// This steps back one level in the book.
			invalidate();
			break;
		case 2:
			showNameEditor();
			break;
		case 4:
			mv.cycleSubFilter(-1);
			break;
		case 5:
			mv.cycleSubFilter(1);
			break;
		case 12:
			mv.scrollBy(-1);
			break;
		case 13:
			mv.scrollBy(1);
			break;
		case 14:
			mv.switchTab(1);
			break;
		case 15:
			mv.switchTab(-1);
			break;
		default:
			return false;
		}
		host.invalidate();
		return true;
    }

	/**
	 * Draws the book for this frame; returns whether anything was drawn.
    */
    boolean drawBook(long nGameFrame, boolean visible) {
		final TradeScreen mv = view;
		GameSession game = host.getGame();
		BlobHeader state = host.getState();
		HudRenderer player = host.getPlayer();
		if (game == null) {
			return false;
		}
		PacketBuilder packet = (mv != null && active && state != null
				&& player != null && player.getCatalog() != null
				&& game.hasFlag(64))
				? mv.render(player.getCatalog(), cellOriginX, cellOriginY, cubeReady, visible) : null;
		// The highlighter is updated every frame, even with a null packet.
		highlighter.update(packet, screenWidth, screenHeight,
				nGameFrame, game.getLayerSource(), game.getLayerTarget(), game::layerAt);
		return packet != null && !packet.isEmpty();
    }

    /**
	 * Whether a touch at this point belongs to the book instead of the game.
	 */
	boolean hitTest(float x, float y, boolean overlayActive) {
		final TradeScreen mv = view;
		if (mv == null || !active || scale <= 0f) {
			return false;
		}
		float lx = toLocalX(x);
		float ly = toLocalY(y);
		// The order matters: book elements come first, then the open panel or detail view, then
		// the sell area for the game, then the keyboard case.
		if (mv.hitTest(lx, ly, cubeReady) != -1) {
			return true;
		}
		if (!mv.isOpen()) {
			return false;
		}
		if (TradeScreen.inPanelArea(lx, ly) || mv.isShowingDetail()) {
			return true;
		}
		// The sell area goes to the game while the Cube is ready and no keyboard is shown.
		if (cubeReady && !host.isKeyboardShown() && TradeScreen.inSellArea(lx, ly)) {
			return false;
		}
		if (host.isKeyboardShown()) {
			return true;
		}
		// Otherwise the touch belongs to the book, unless an overlay is active or the touch falls
		// on the Cube.
		return !overlayActive && !inCubeRegion(x, y);
    }

    /**
     * Handles the end of a touch: scrolling, long-press insert, buttons,
     * filter picks and closing taps.
     */
    void onTouchUp(float x, float y, float ux, float uy, boolean multiTouch) {
		final TradeScreen mv = view;
		// The long press is cancelled and its flag read and reset first, so a late callback cannot
		// count for the next touch.
		host.removeCallbacks(longPressTask);
		boolean longPress = longPressReady;
		longPressReady = false;
		if (mv != null) {
			// The flag is released before the early return, so the insert button never stays drawn
			// pressed.
			mv.setFlag(false);
		}
		if (mv == null || multiTouch || scale <= 0f) {
			return;
		}
		float lx = toLocalX(x);
		float ly = toLocalY(y);
		// Distances are in unscaled units; dy is negative when y is greater than uy, which scrolls
		// forward.
		float dy = (uy - y) / scale;
		float dx = (ux - x) / scale;
		boolean panelOnly = mv.isOpen();
		// A vertical swipe over the panel scrolls a page.
		if (panelOnly && TradeScreen.inPanelArea(lx, ly)
				&& Math.abs(dy) >= 24.0F && Math.abs(dy) > Math.abs(dx)) {
			mv.scrollPage(dy < 0 ? 1 : -1);
			host.invalidate();
			return;
		}
		// A long press on an entry that has not moved inserts it.
		if (longPress && Math.abs(dx) < 24.0F
				&& Math.abs(dy) < 24.0F
				&& mv.itemAt(hoverTarget) != null) {
			insertRecipe(mv.itemAt(hoverTarget));
			host.invalidate();
			return;
		}
		if (mv.hitTest(lx, ly, cubeReady) == 34 && mv.getSelected() != null) {
			insertRecipe(mv.getSelected());
			host.invalidate();
			return;
		}
		// While a detail is shown, taps inside the panel act only on 31. Taps outside pick the
		// Cube tile under the finger as the filter, or null when there is none.
		if (mv.isShowingDetail()) {
			if (TradeScreen.inPanelArea(lx, ly)) {
				if (mv.hitTest(lx, ly, cubeReady) == 31) {
					mv.setFilter(null);
				}
				host.invalidate();
				return;
			}
			ItemRules.Item side = findTileAt(x, y);
			mv.setFilter(side);
			host.invalidate();
			return;
		}
		int key = mv.hitTest(lx, ly, cubeReady);
		if (key == -1) {
			// A tap outside the book and the Cube closes it.
			if (mv.isOpen() && !TradeScreen.inPanelArea(lx, ly) && !inCubeRegion(x, y)) {
				closeBook("closing tap");
			}
			return;
		}
		boolean wasOpen = mv.isOpen();
		// A true result asks for the search editor.
		if (mv.handleKey(key)) {
			showNameEditor();
		}
		// A key that closed the book also releases the cursor lock.
		if (wasOpen && !mv.isOpen()) {
			clearRestore();
		}
		host.invalidate();
	}

    /**
     * Takes the layout and state of the current frame, follows pending
     * inserts and fetches, and rebuilds the book rules when they change.
     */
    void updateFrame(BlobHeader state, SkillGrid.Snapshot skills, long nGameFrame) {
		final TradeScreen mv = view;
		if (mv == null || state == null) {
			return;
		}
		screenWidth = state.gameWidth;
		screenHeight = state.gameHeight;
		host.computeTransform(state, transform);
		scale = transform[0];
		offsetX = transform[1];
		offsetY = transform[2];
		// The book spans from 82 to 399 right of the cell origin and from 61 to 491 below it, and
		// all of it must fit on screen. With screenWidth 800, originX has to lie in -82..401.
		boolean cubeOk = skills != null && skills.isUsable() && scale > 0f
				&& screenWidth > 0
				&& skills.originX + 82 >= 0
				&& skills.originX + 399 <= screenWidth
				&& skills.originY + 61 >= 0
				&& skills.originY + 491 <= screenHeight;
		// The placement check alone decides active here; wasActive keeps that result so that the
		// list visibility can be folded in below.
		active = cubeOk;
		boolean wasActive = active;
		if (cubeOk) {
			cellOriginX = skills.originX;
			cellOriginY = skills.originY;
		}
        HudRenderer player = host.getPlayer();
        GameSession game = host.getGame();
		boolean listVis = game != null && game.hasFlag(64)
				&& player != null && player.getCatalog() != null;
		active = wasActive & listVis;
		cubeReady = active && state.hasBitSet(26);
		if (cubeReady && mv.isOpen()) {
			bookShown = true;
		}
		// A closed Cube closes the book only when the book had been shown with it, so a book
		// opened alone stays open.
		if (bookShown && !cubeReady && mv.isOpen()) {
			closeBook("the cube closed");
		}
		if (!mv.isOpen()) {
			bookShown = false;
		}
		// A new player name drops the parsed entries.
		String pair = game != null ? game.getCharName() : null;
		// A null name keeps the current entries.
		if (pair != null && !pair.equals(lastBookKey)) {
			lastBookKey = pair;
			entries = null;
			sideEntries = null;
		}
		byte[] data = game != null ? game.getRecipeData() : null;
		// The array is compared by reference, so only a new array from getRecipeData is parsed
		// again. When parsing gives null, the previous entries stay.
		if (data != null && data != lastRecipeData) {
			lastRecipeData = data;
			List<ItemRules.Item> parsed = ItemRules.parseEntries(data, data.length);
			if (parsed != null) {
				entries = parsed;
				sideEntries = ItemRules.parseCompactEntries(data, data.length);
			}
		}
		// Both checks run after the entries are refreshed, so they test against this frame's Cube
		// contents.
		checkInsert(nGameFrame);
		checkPendingOpen();

		Map<String, Integer> newCounts = new HashMap<>();
		if (skills != null) {
			for (int i = 0; i < SkillGrid.SKILL_COUNT; i++) {
				if (skills.points[i] > 0) {
					newCounts.put(SkillGrid.skillName(i), skills.points[i]);
				}
			}
		}
		long save = game != null ? game.getLastSaveTime() : 0L;
		// The status is -2 without entries, -1 within 3000 of the last save, and otherwise whole
		// units of 60000 since it; a difference of 150000 gives 2.
		mv.setStatusCode(entries == null ? -2
				: (save > 0 && nGameFrame - save < 3000L ? -1
				: (int) ((nGameFrame - save) / 60000L)));
		boolean hidden = host.isCubeReady(state);
		// The rules are rebuilt when the entries list is another object, the material counts
		// differ, or the hidden setting changed. book is non-null here because setBook sets view
		// only together with it.
		if (mv.getRules().getItems() != entries
				|| !newCounts.equals(counts) || mv.allowsHidden() != hidden) {
			counts = newCounts;
			mv.setRules(new ItemRules(entries, counts, book.baseItems, sideEntries), hidden);
		}
		// This runs after the rules are rebuilt from this frame's counts, so the solver sees the
		// stock as it is after a withdrawal.
		checkWithdrawal(skills);
		if (mv.isOpen() && !active) {
			closeBook("not placed");
		}
    }

    /**
	 * Goes back one step in the open book; returns whether the book was open.
	 */
	boolean invalidate() {
		final TradeScreen mv = view;
		if (mv == null || !mv.isOpen()) {
			return false;
		}
		mv.back();
		if (!mv.isOpen()) {
			clearRestore();
		}
		host.invalidate();
		return true;
    }

    /**
	 * Whether the point lies on the open panel or on the book button.
	 */
	boolean isPressOnBook(float x, float y) {
		final TradeScreen mv = view;
		if (mv == null || !active || scale <= 0f) {
			return false;
		}
		float lx = toLocalX(x);
		float ly = toLocalY(y);
		return (mv.isOpen() && TradeScreen.inPanelArea(lx, ly))
				|| mv.hitTest(lx, ly, cubeReady) == 1;
    }

    // Remembers the target under the finger and arms the long press when it is an entry.
    void onTouchDown(float x, float y) {
		final TradeScreen mv = view;
		host.removeCallbacks(longPressTask);
		longPressReady = false;
		// There is no target while a detail is shown, so no long press is armed there.
		hoverTarget = mv != null && active && scale > 0f && !mv.isShowingDetail()
				? mv.hitTest(toLocalX(x), toLocalY(y), cubeReady) : -1;
		if (mv != null && mv.itemAt(hoverTarget) != null) {
			host.postDelayed(longPressTask, LONG_PRESS_MS);
		}
		// The insert button is drawn pressed while the finger is down.
		if (mv != null && hoverTarget == 34) {
			mv.setFlag(true);
			host.invalidate();
		}
	}

    /**
     * Places the ingredients of a recipe into the Cube, or fetches the
     * missing materials first.
	 */
	void insertRecipe(ItemData.ItemRecord recipe) {
		final TradeScreen mv = view;
		GameSession game = host.getGame();
		// Only one insert or fetch runs at a time; further requests are dropped until it finishes
		// or times out.
		if (mv == null || recipe == null || game == null
				|| pendingInsert != null || pendingFetch != null) {
			return;
		}
		int flags = game.getFlags();
		if (flags < 0 || (flags & 4) == 0) {
			host.toast(host.format(2131690612));
			return;
		}
		if (!cubeReady) {
			host.toast(host.format(R.string.d2_book_cube_closed));
			return;
		}
		if (host.isKeyboardShown()) {
			host.toast(host.format(R.string.d2_book_keyboard_open));
			return;
		}
		if (entries == null) {
			host.toast(host.format(R.string.d2_book_no_index));
			return;
		}
		InventoryState inv = game.getInventory();
		int cols = inv != null ? inv.getGridWidth() : 10;
		int rows = inv != null ? inv.getGridHeight() : 4;
		PlacementSolver.PlacementResult placement = PlacementSolver.solvePlacement(recipe, mv.getRules(), cols, rows);
		// This is empty when the solver names no ingredient, and the messages below take it as is.
		String amount = placement.index >= 0
				? placement.count + "x " + recipe.requirements.get(placement.index).name : "";
		DebugLog.log("recipes: insert \"" + recipe.name + "\": outcome " + placement.status
				+ (placement.index >= 0 ? " (" + amount + ")" : ""));
		switch (placement.status) {
		case 0:
			beginInsert(game, placement);
			return;
		case 1:
			host.toast(host.format(2131690611));
			return;
		case 2:
			host.toast(host.format(R.string.d2_book_split, amount));
			return;
		case 3:
			host.toast(host.format(R.string.d2_book_missing, amount));
			return;
		case 4:
			host.toast(host.format(2131690599, recipe.requirements.get(placement.index).name));
			return;
		case 5:
			host.toast(host.format(2131690601));
			return;
		case 7:
			prepareFetch(game, recipe, placement, amount);
			return;
		case 8:
			host.toast(host.format(placement.mirrored ? R.string.d2_book_rotate_flip
							: R.string.d2_book_rotate, amount, placement.offset));
			return;
		// This covers outcome 6 and any other outcome not listed.
		default:
			host.toast(host.format(R.string.d2_book_overflow));
			return;
		}
	}

    boolean isBookVisible() {
		return view != null && view.isOpen() && active;
    }

    /**
	 * Loads the recipe archives on a background thread and hands the
	 * result to the UI thread.
     */
	void loadRecipes(File fromDir, Handler uiHandler) {
		Context context = host.getContext();
		final StringResourceLookup strings = new StringResourceLookup(context);
		// The string lookup is built on the calling thread before the loader starts; the result
		// reaches setBook only through uiHandler.
		new Thread(() -> loadBook(fromDir, strings, uiHandler), "d2-recipes-load").start();
    }

    String findRecipeName(String clsUser, String filename) {
		TradeScreen mv = view;
		return mv != null && active ? mv.describeTally(clsUser, filename) : null;
	}
}
