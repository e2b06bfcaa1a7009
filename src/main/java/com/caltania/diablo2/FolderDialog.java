/*
 * Shows a dialog that reports the result of picking a game folder. showFolderDialog reduces the
 * picked folder and the validation result to a PathUtils.SelectionStatus. It picks the message
 * from that status and the title from PathUtils.toDisplayStatus, then builds a styled AlertDialog
 * with its own title and message views. When the pick was refused, no path was given or several
 * game folders were found, the positive button runs pickAgain and the negative button only closes
 * the dialog. Otherwise a single OK button closes it.
 */
package com.caltania.diablo2;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.archive.DebugLog;
import app.archive.ThemeStyler;

import java.io.File;

/**
 * Reports the outcome of picking a game folder, titled via {@link PathUtils#toDisplayStatus};
 * when the folder was refused, missing or ambiguous it offers to pick again.
 */
abstract class FolderDialog {

	/**
	 * Adapts the dialog click callback to pickAgain; the dialog and the button id are not used.
	 */
	private static void invokeRunnable(Runnable r, android.content.DialogInterface ignored, int which) {
		r.run();
	}

	static void showFolderDialog(Activity activity, File picked,
								 GameInstallValidator.ValidationResult result,
								 String detectedBase, Runnable pickAgain) {
		// A MODIFIED install counts as usable, the same as OK.
		boolean ok = result != null
			&& (result.status == GameInstallValidator.ValidationStatus.OK
				|| result.status == GameInstallValidator.ValidationStatus.MODIFIED);
		// A missing folder or result always gives NO_PATH. Subfolders are listed only when the
		// pick is unusable, so that a game folder below it can be considered.
		PathUtils.SelectionStatus verdict = (picked == null || result == null) ?
			PathUtils.SelectionStatus.NO_PATH
			: PathUtils.selectionWithList(picked, ok, result.dir, detectedBase,
				ok ? null : PathUtils.listGameFolders(picked));
		// Paths in the message are shown relative to the external storage root.
		String ext = Environment.getExternalStorageDirectory().getAbsolutePath();
		String pickedNice = picked != null ? PathUtils.relativeTo(picked.getAbsolutePath(), ext) : "";
		String base;
		// When nothing changed and the pick is unusable, the message names the previously detected
		// base instead of the picked folder.
		if (verdict == PathUtils.SelectionStatus.UNCHANGED && !ok)
			base = PathUtils.relativeTo(detectedBase, ext);
		else if (result != null && result.dir != null)
			base = PathUtils.relativeTo(result.dir.getAbsolutePath(), ext);
		else
			base = pickedNice;

		String gameDesc = result != null ? GameDirs.describeStatus(activity, result) : "";
		// The log runs before the finishing check, so the outcome is recorded even when no dialog
		// is shown.
		DebugLog.log("folder picked: "
			+ PathUtils.shortenPath(picked != null ? picked.getPath() : null) + " -> " + verdict
			+ (result != null ? " (" + result.status + ", game "
				+ PathUtils.shortenPath(result.dir != null ? result.dir.getPath() : null) + ")" : ""));
		// A finishing or destroyed activity cannot host a dialog, so nothing is shown.
		if (activity.isFinishing() || activity.isDestroyed())
			return;
		String msg;
		switch (verdict) {
			case NO_PATH:
				msg = activity.getString(R.string.folder_msg_none);
				break;
			case REFUSED:
				msg = activity.getString(R.string.folder_msg_reject, pickedNice, gameDesc);
				break;
			case UNCHANGED:
				msg = activity.getString(R.string.folder_msg_unchanged, base);
				break;
			case CHOSEN_BELOW:
				msg = activity.getString(R.string.folder_msg_found_below, base, gameDesc);
				break;
			case SEVERAL:
				StringBuilder names = new StringBuilder();
				// The folder list is read again here to build the comma-separated names.
				for (File seen : PathUtils.listGameFolders(picked)) {
					names.append(names.length() > 0 ? ", " : "").append(seen.getName());
				}
				msg = activity.getString(R.string.folder_msg_several, pickedNice, names.toString());
				break;
			default:
				msg = activity.getString(R.string.folder_msg_use, base, gameDesc);
				break;
		}

		String title;
		switch (PathUtils.toDisplayStatus(verdict, result != null ? result.status : null)) {
			case NO_PATH:
				title = activity.getString(R.string.folder_title_none);
				break;
			case WRONG_VERSION:
				title = activity.getString(R.string.folder_title_wrong_version);
				break;
			case INCOMPLETE:
				title = activity.getString(R.string.folder_title_incomplete);
				break;
			case NOT_WRITABLE:
				title = activity.getString(R.string.folder_title_not_writable);
				break;
			case UNCHANGED:
				title = activity.getString(R.string.folder_title_unchanged);
				break;
			case SEVERAL:
				title = activity.getString(R.string.folder_title_several);
				break;
			case CHOSEN:
				title = activity.getString(R.string.folder_title_chosen);
				break;
			default:
				title = activity.getString(R.string.folder_title_validating);
				break;
		}
		android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		float density = dm.density;
		int pad = Math.round(16 * density);
		LinearLayout body = new LinearLayout(activity);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(pad, pad, pad, 0);
		TextView headline = new TextView(activity);
		headline.setText(title);
		headline.setTextSize(18);
		ThemeStyler.styleTitle(headline);
		body.addView(headline);
		TextView msgView = new TextView(activity);
		msgView.setText(msg);
		msgView.setTextSize(16);
		msgView.setPadding(0, Math.round(8 * density), 0, 0);
		ThemeStyler.styleSecondary(msgView);
		body.addView(msgView);
		AlertDialog.Builder b = new AlertDialog.Builder(activity)
			.setView(body);
		// Only these outcomes offer a re-pick; every other verdict gets a plain OK.
		if (verdict == PathUtils.SelectionStatus.REFUSED
			|| verdict == PathUtils.SelectionStatus.NO_PATH
			|| verdict == PathUtils.SelectionStatus.SEVERAL) {
			b.setPositiveButton(activity.getString(R.string.folder_choose), (dd, which) -> FolderDialog.invokeRunnable(pickAgain, dd, which));
			// With a null listener, the button only dismisses the dialog.
			b.setNegativeButton(activity.getString(R.string.folder_use_anyway), null);
		} else {
			b.setPositiveButton(android.R.string.ok, null);
		}
		AlertDialog dlg = b.create();
		// Window sizing, button colours and merging come after show(), because AlertDialog creates
		// its window and buttons only then.
		dlg.show();
		SoundFeedback.installTouchHandler(dlg);
		Window dw = dlg.getWindow();
		if (dw != null) {
			dw.setBackgroundDrawable(ThemeStyler.createBackground(density));
			// The dialog takes 60% of the screen width in landscape and 90% in portrait, and its
			// height wraps the content.
			float wf = dm.widthPixels > dm.heightPixels ? 0.6f : 0.9f;
			dw.setLayout(Math.round(dm.widthPixels * wf), ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		for (int id : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			TextView btn = dlg.getButton(id);
			// Either button can be absent, for example the negative one on the OK-only path, hence
			// the null check.
			if (btn != null)
				btn.setTextColor(0xFFC7B377);
		}
		DialogButtons.mergeButtons(dlg, dlg.getButton(DialogInterface.BUTTON_POSITIVE), dlg.getButton(DialogInterface.BUTTON_NEGATIVE));
	}

}
