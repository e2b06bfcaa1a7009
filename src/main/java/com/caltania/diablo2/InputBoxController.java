package com.caltania.diablo2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import app.archive.DebugLog;

final class InputBoxController
{
	interface Host
	{
		void invalidate();
		void resetHold();
		void setImeVisible(boolean visible);
		void postDelayed(Runnable r, long delayMs);
		void removeCallbacks(Runnable r);
	}

	private final Host host;
	private final LayerStateTracker layerStack = new LayerStateTracker(9);
	private String lastLayerNote;

	/**
	 * The open input box: a text or number prompt, or a read-only progress
	 * report. Null while no box is open.
	 */
	private InputBox box;
	private float cellSize, originX, originY;
	private int cols, rows;
	/**
	 * Hit kinds: 0 nothing, 1 minus, 2 plus, 3 text field, 4 OK, 5 Cancel. Only 1 and 2 drive the
	 * repeat.
	 */
	private int pressKind = 0;
	private boolean dirty;
	/**
	 * Steps the value every 70 ms while - / + is held and stops once the press ends or the box is
	 * done. dirty records that at least one step ran.
	 */
	private final Runnable repeatTask = new Runnable() {
		@Override
		public void run()
		{
			InputBox b = box;
			if (b == null || b.isDone() || pressKind != 1 && pressKind != 2)
				return;
			b.adjust(pressKind == 2 ? +1 : -1);
			dirty = true;
			host.invalidate();
			host.postDelayed(this, 70);
		}
	};
	private boolean imeShown;
	private final Paint fillPaint = new Paint();
	private final Paint strokePaint = new Paint();
	{
		strokePaint.setStyle(Paint.Style.STROKE);
	}

	InputBoxController(Host host)
	{
		this.host = host;
	}

	/**
	 * Has a side effect: a box that finished by itself is closed here, so every caller sees a
	 * finished box as closed.
	 */
	boolean isOpen()
	{
		if (box != null && box.isDone())
			close();
		return box != null;
	}

	void open(InputBox box)
	{
		InputBox old = this.box;
		// A replaced box that is still open is dismissed before it is dropped, as if it were
		// cancelled.
		if (old != null && !old.isDone())
			old.dismiss(); // still open
		close();
		this.box = box;
		DebugLog.log("input box: open, "
				+ (box.isReadOnly() ? "progress 0 / " + box.getTotal()
				: box.numeric ? "number " + box.min + "-" + box.max + " = " + box.getValue()
				: "text"));
		host.invalidate();
	}

	void updateLayout(float[] layout, int cols, int rows, float base)
	{
		cellSize = layout[0];
		originX = layout[1];
		originY = layout[2];
		this.cols = cols;
		this.rows = rows;
		if (box != null)
			box.setOffset(InputBox.measureHeight(base > 0 && cellSize > 0 ? (base - originY)
					/ cellSize : Float.NaN, rows));
	}

	private void close()
	{
		if (box != null)
			DebugLog.log("input box: closed");
		box = null;
		pressKind = 0;
		// A pending repeat is removed so it can never step a later box.
		host.removeCallbacks(repeatTask);
		// The keyboard is hidden only if a field tap showed it.
		if (imeShown)
		{
			imeShown = false;
			host.setImeVisible(false);
		}
	}

	private RectF cellRect(int cx, int cy, int cw, int ch)
	{
		// Converts cells to pixels; e.g. originX 10, cellSize 2, cx 3, cw 4 gives left 16 and
		// right 24.
		return new RectF(originX + cx * cellSize, originY + cy * cellSize, originX + (cx + cw)
				* cellSize, originY + (cy + ch) * cellSize);
	}

	private int hitTest(float x, float y)
	{
		InputBox b = box;
		if (b == null || cellSize <= 0 || cols <= 0)
			return 0;
		// Touch pixels become cell units before the box's own hit test. With no layout yet nothing
		// is hit.
		return b.hitTest((x - originX) / cellSize, (y - originY) / cellSize, cols, rows, 6f);
	}

	void onTouchDown(float x, float y)
	{
		if (!isOpen())
			return;
		int kind = hitTest(x, y);
		pressKind = kind;
		dirty = false;
		box.setSelected(kind);

		// - / + held: start repeating after a delay
		if (pressKind == 1 || pressKind == 2)
		{
			host.resetHold();
			// The first repeat comes after 400 ms, so a short tap gives one step, on release.
			host.postDelayed(repeatTask, 400);
		}
		if (pressKind == 3) // tap on the field opens the keyboard
		{
			imeShown = true;
			host.setImeVisible(true);
		}
		host.invalidate();
	}

	void onTouchUp(float x, float y, boolean cancelled)
	{
		if (box == null)
			return;
		host.removeCallbacks(repeatTask);
		// A release after the repeat has already stepped the value counts as no hit (kind 0), so
		// letting go of a held - / + never adds one more step.
		int kind = !cancelled && !dirty ? hitTest(x, y) : 0;
		pressKind = 0;
		dirty = false;
		box.handleKey(kind);
		if (box.isDone())
			close();
		host.invalidate();
	}

	void cancelRepeat()
	{
		host.removeCallbacks(repeatTask);
		if (pressKind == 0)
			return;
		pressKind = 0;
		dirty = false;
		// un-select
		if (box != null)
			box.handleKey(0);
	}

	void draw(Canvas canvas, HudRenderer renderer)
	{
		if (!isOpen() || renderer == null || cellSize <= 0)
			return;
		InputBox b = box;
		float cs = cellSize;
		int x0 = InputBox.centerX(cols);
		int by = b.getRowY(rows);
		int[] r;

		RectF panel = cellRect(x0, by, 300, 156);
		int panelBelt = Color.rgb(10, 10, 10);
		if (renderer.hasBelt())
			renderer.drawRoundedRect(canvas, panel, cs, panelBelt);
		else
		{
			fillPaint.setColor(panelBelt);
			canvas.drawRect(panel, fillPaint);
		}

		r = b.getHitRect(3, cols, rows); // text field
		RectF field = cellRect(r[0], r[1], r[2], r[3]);

		if (b.caption != null && !b.caption.isEmpty())
			renderer.drawTextBold(canvas, b.caption, panel.centerX(), originY + (by + 18) * cs, cs);

		// prompt
		drawText(canvas, renderer, b.prompt, r[0] + 1, by + 38, 13087607);

		// input field: black, light frame
		fillPaint.setColor(0xFF000000);
		canvas.drawRect(field, fillPaint);
		strokePaint.setColor(0xFF7B704D);
		strokePaint.setStrokeWidth(Math.max(1, cs));
		canvas.drawRect(field, strokePaint);
		drawText(canvas, renderer, b.isReadOnly() ? b.getText() : b.getText() + "_",
				r[0] + 8, r[1] + 13, 15790320);

		// a progress bar, or the - / + buttons
		if (b.isReadOnly())
		{
			int[] bar = b.getBoxRect(cols, rows);
			RectF frame = cellRect(bar[0], bar[1], bar[2], bar[3]);
			fillPaint.setColor(0xFF000000);
			canvas.drawRect(frame, fillPaint);
			canvas.drawRect(frame, strokePaint);
			fillPaint.setColor(0xFFC7B377);
			RectF inner = cellRect(bar[0] + 2, bar[1] + 2, b.scaleWidth(bar[2] - 4), bar[3] - 4);
			canvas.drawRect(inner, fillPaint);
			// The progress bar takes the place of the buttons and note, so drawing ends here.
			return; // a progress box has no buttons
		}

		if (b.numeric)
		{
			drawAdjustButton(canvas, renderer, b, 1, "-");
			drawAdjustButton(canvas, renderer, b, 2, "+");
		}

		// note
		if (b.getNote() != null && !b.getNote().isEmpty())
			drawText(canvas, renderer, b.getNote(), r[0] + 1, by + 88, 13087607);

		// BUTTONS
		drawButton(canvas, renderer, b, 4, b.getOkLabel());
		drawButton(canvas, renderer, b, 5, b.getCancelLabel());
	}

	private void drawButton(Canvas canvas, HudRenderer renderer, InputBox box, int kind,
			String label)
	{
		int[] r = box.getHitRect(kind, cols, rows);
		RectF rect = cellRect(r[0], r[1], r[2], r[3]);
		boolean pressed = box.getSelected() == kind;
		if (renderer.drawOptionalText(canvas, label, pressed, rect))
			return;
		fillPaint.setColor(Color.rgb(40, 34, 26));
		canvas.drawRect(rect, fillPaint);
		renderer.drawTextBold(canvas, label, rect.centerX(), rect.centerY(), cellSize);
	}

	private void drawAdjustButton(Canvas canvas, HudRenderer renderer, InputBox box, int kind,
			String label)
	{
		int[] r = box.getHitRect(kind, cols, rows);
		RectF rect = cellRect(r[0], r[1], r[2], r[3]);
		boolean pressed = box.getSelected() == kind;
		renderer.drawOptionalBelt(canvas, pressed, rect, null);
		float depth = pressed ? cellSize : 0;
		renderer.drawSign(canvas, "+".equals(label), rect.centerX() + depth, rect.centerY() + depth, cellSize);
	}

	private void drawText(Canvas canvas, HudRenderer renderer, String text, int cx, int cy,
			int color)
	{
		if (text == null || text.isEmpty())
			return;
		float x = originX + cx * cellSize;
		float fontSize = renderer.measureLargeText(text);
		float y = originY + cy * cellSize;
		renderer.drawTextBoldTinted(canvas, text, x + fontSize * cellSize / 2f, y, cellSize, color);
	}

	/**
	 * The input connection for the soft keyboard: committed text is typed into
	 * the box, deletes become backspaces and the editor action confirms.
	 */
	InputConnection createInputConnection(View view, EditorInfo info)
	{
		InputBox b = box;
		if (b == null)
			return null; // nobody wanted text entry
		// Number boxes get a digit keyboard. Text uses the visible-password variation without
		// suggestions, so each character is committed as typed.
		info.inputType = b.numeric ? InputType.TYPE_CLASS_NUMBER
				: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
						| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		// No extract UI and no fullscreen, so the keyboard does not cover the game with its own
		// editor.
		info.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI
				| EditorInfo.IME_FLAG_NO_FULLSCREEN;
		return new BaseInputConnection(view, false)
		{
			@Override
			public boolean commitText(CharSequence text, int cursorOffset)
			{
				for (int i = 0; box != null && i < text.length(); i++)
					box.typeChar(text.charAt(i));
				afterEdit();
				return true;
			}

			@Override
			public boolean deleteSurroundingText(int before, int after)
			{
				// At least one backspace runs, even when the keyboard asks to delete 0 characters
				// before the cursor.
				for (int i = 0; box != null && i < Math.max(1, before); i++)
					box.backspace();
				afterEdit();
				return true;
			}

			// the keyboard's Done action confirms the box
			@Override
			public boolean performEditorAction(int actionCode)
			{
				if (box != null)
					box.confirm();
				afterEdit();
				return true;
			}

			@Override
			public boolean sendKeyEvent(KeyEvent event)
			{
				// key events take the same route as hardware keys
				handleKeyEvent(event);
				return true;
			}

			// closes the box as soon as an edit has finished it
			private void afterEdit()
			{
				if (box != null && box.isDone())
					close();
				host.invalidate();
			}
		};
	}

	/**
	 * Handles a key while the box is open: Delete, Enter, Escape and typed
	 * characters. Back and volume keys are passed on.
	 * Returns true if it used the key.
	 */
	boolean handleKeyEvent(KeyEvent event)
	{
		if (!isOpen())
			return false;
		int key = event.getKeyCode();
		// These keys are left to the system even while the box is open.
		if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_VOLUME_UP
				|| key == KeyEvent.KEYCODE_VOLUME_DOWN || key == KeyEvent.KEYCODE_VOLUME_MUTE)
			return false;
		// ESC cancels the input box when released
		if (key == KeyEvent.KEYCODE_ESCAPE)
		{
			if (event.getAction() == KeyEvent.ACTION_UP)
				finish();
			return true;
		}
		// Edits happen on key-down only, so a key press never edits twice.
		if (event.getAction() != KeyEvent.ACTION_DOWN)
			return true; // only key-down edits; other actions are swallowed
		if (key == KeyEvent.KEYCODE_DEL)
			box.backspace();
		else if (key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER)
			box.confirm();
		else
		{
			int c = event.getUnicodeChar();
			// getUnicodeChar gives 0 for keys with no character; they are ignored.
			if (c > 0)
				box.typeChar((char) c);
		}
		if (box.isDone())
			close();
		host.invalidate();
		return true;
	}

	/**
	 * Cancels the input box, same as the [Cancel] pick. A progress box stays open.
	 * Returns: was the box open.
	 */
	boolean finish()
	{
		if (!isOpen())
			return false;
		if (box.isReadOnly())
			return true; // progress box: left open
		box.dismiss();
		close();
		host.invalidate();
		return true;
	}

	/**
	 * Closes the box from outside, finishing it first if it is still open.
	 */
	void cancel()
	{
		if (box == null)
			return;
		// Unlike finish(), a progress box is closed too.
		if (!box.isDone())
			box.finish();
		close();
		host.invalidate();
	}

	/**
	 * A mapped controller button: turns it into a box command on press.
	 * Returns: was the box open.
	 */
	boolean handleGamepadButton(int button, boolean down)
	{
		if (!isOpen())
			return false;
		// Releases are used up while the box is open but do nothing.
		if (!down)
			return true;
		int kind = 0;
		switch (button)
		{
		case 0:
			kind = 4;
			break;
		case 1:
			kind = 5;
			break;
		// Button 12 sends command 0.
		case 12:
			break;
		case 13:
			kind = 1;
			break;
		case 14:
			kind = 3;
			break;
		case 15:
			kind = 2;
			break;
		// Unmapped buttons are used up, so they do not reach the game while the box is open.
		default:
			return true;
		}
		box.handleCommand(kind);
		if (box.isDone())
			close();
		host.invalidate();
		return true;
	}

	/**
	 * The open read-only progress box, or null if no progress box is open now.
	 */
	InputBox getPendingBox()
	{
		// The box is read before isOpen(), which may close it. When isOpen() is true, b is the
		// open box.
		InputBox b = box;
		if (!isOpen() || !b.isReadOnly())
			return null;
		return b;
	}

	/**
	 * Builds the box's layer content and hands it to the layer stack.
	 * Returns true if the box is open and the layer stack drew it.
	 */
	boolean drawLayer(GameSession session, PanelRenderer2.PanelData ctx, long nowMs)
	{
		boolean ready = session != null && ctx != null && cols > 0 && rows > 0
				&& session.hasFlag(64);
		PacketBuilder found = null;
		if (isOpen() && ready)
		{
			found = new PacketBuilder();
			box.draw(found, ctx, cols, rows);
		}
		if (session == null)
			return false;
		// The stack is updated even with nothing to draw (found null), so an earlier layer can be
		// taken down.
		boolean byUs = layerStack.update(found, cols, rows, nowMs, session.getLayerSource(),
				session.getLayerTarget(), index -> session.layerAt(index));
		String note = found == null || found.isEmpty() ? null : byUs ? "drawn by the mod" : layerStack.getFailReason();
		// Logged only when the note changes, not on every frame.
		if (note != null && !note.equals(lastLayerNote))
			DebugLog.log("input box layer: " + note);
		lastLayerNote = note;
		return byUs && isOpen();
	}

}
