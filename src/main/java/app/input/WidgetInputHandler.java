package app.input;

import app.util.BitFlags;

/**
 * WidgetInputHandler — bridges hardware input events (mouse, keyboard) to widget events.
 * <p>
 * Tracks which widget is the current event target based on pointer position,
 * then delivers press/release events with proper coordinate mapping to local
 * widget space.
 */
public class WidgetInputHandler implements MouseInput.MouseListener, MouseInput.PointerListener, Dispatcher.DispatchListener, ResourceTracker.ReleaseListener {
    private final ContainerEngine context;
    private WindowResource target;

    public WidgetInputHandler(ContainerEngine owner) {
        this.context = owner;
        // target starts at root and updateTarget only ever assigns a found widget or rootWidget.
        // That keeps target non-null for the handlers that dereference it.
        this.target = owner.dispatcher.rootWidget;                  // start with root as target
        owner.dispatcher.addDispatchListener(this);
        owner.dispatcher.addMouseListener(this);
        owner.pointer.addPointerListener(this);
        owner.keys.addReleaseListener(this);
    }

    /**
     * Build the motion event mask for the current pointer state:
     * PointerMotion always, plus ButtonMotion and a per-button motion bit for each held button.
     */
    private BitFlags buttonState() {
        // Example: with left and right held, the set holds 64, 8192, 256 and 1024. With nothing
        // held it holds only 64.
        BitFlags flags = new BitFlags();
        flags.add(64);                                              // PointerMotion
        BitFlags pressed = this.context.pointer.pressedButtons();  // get currently pressed buttons
        if (!pressed.isEmpty()) {
            flags.add(8192);                                        // ButtonMotion
            if (pressed.contains(MouseInput.MouseButton.BUTTON_LEFT.getBitMask())) {
                flags.add(256);                                     // Button1Motion
            }
            if (pressed.contains(MouseInput.MouseButton.BUTTON_MIDDLE.getBitMask())) {
                flags.add(512);                                     // Button2Motion
            }
            if (pressed.contains(MouseInput.MouseButton.BUTTON_RIGHT.getBitMask())) {
                flags.add(1024);                                    // Button3Motion
            }
            if (pressed.contains(MouseInput.MouseButton.BUTTON_SCROLL_UP.getBitMask())) {
                flags.add(2048);                                    // Button4Motion
            }
            if (pressed.contains(MouseInput.MouseButton.BUTTON_SCROLL_DOWN.getBitMask())) {
                flags.add(4096);                                    // Button5Motion
            }
        }
        return flags;
    }

    /**
     * Deliver an event to the widget, respecting grab/subscription.
     * If no active grab: deliver directly to widget.
     * If the pointer is grabbed: send through the target with the grab mask.
     * Otherwise: deliver to the grab's subscription if it accepts the event.
     */
    private void dispatchButtonEvent(WindowResource target, int eventType, app.events.InputEvent event) {
        // A grab counts only while its focus widget is active. An inactive grab widget falls
        // through to normal delivery, the same as having no grab.
        WindowResource focusWidget = this.context.grab.getFocusWidget();  // active grab widget
        if (focusWidget != null && focusWidget.state.isActive()) {
            EventSubscription sub = this.context.grab.getSubscription(); // get grab event subscription
            if (this.context.grab.isPointerGrabbed() && target != null) {
                // A pointer grab routes through the given target, even one outside the grab
                // widget, with the grab's mask attached. Other grabs skip the hierarchy and reach
                // only the subscription.
                target.sendGrabEvent(eventType, event, this.context.grab.getGrabMask());
            } else if (sub.accepts(eventType)) {
                sub.deliver(event);            // no hierarchy propagation — deliver directly
            }
        } else if (target != null && target.state.isActive()) {
            target.sendEvent(eventType, event);          // no grab — normal delivery
        }
    }

    /**
     * Like dispatchButtonEvent but matches on a BitFlags event mask.
     */
    private void dispatchModifiedEvent(WindowResource widget, BitFlags modifiers, app.events.InputEvent event) {
        WindowResource focusWidget = this.context.grab.getFocusWidget();
        if (focusWidget != null && focusWidget.state.isActive()) {
            EventSubscription sub = this.context.grab.getSubscription();
            if (this.context.grab.isPointerGrabbed() && widget != null) {
                widget.sendGrabMaskEvent(modifiers, event, sub.mask);
            } else if (sub.acceptsMask(modifiers)) {
                sub.deliver(event);            // no hierarchy — deliver to subscription
            }
        } else if (widget != null && widget.state.isActive()) {
            widget.sendMaskEvent(modifiers, event);          // no grab — direct delivery
        }
    }

    /**
     * Update target to the widget under the pointer, or root as fallback.
     */
    private void updateTarget() {
        WindowResource widget = this.context.dispatcher.findWidget(this.context.pointer.rootX(), this.context.pointer.rootY(), true);  // find widget at screen position
        // When no widget is found under the pointer, root becomes the target, so lookups on target
        // still have a starting point.
        this.target = widget == null ? this.context.dispatcher.rootWidget : widget; // fallback to root
    }

    // ---- MouseInput.MouseListener callbacks ----

    @Override // MouseInput.MouseListener — mouse button pressed
    public void onButtonPress(MouseInput.MouseButton button) {
        // While input is grabbed, the widget tree is bypassed entirely and the button goes out
        // through the router.
        if (this.context.isInputGrabbed()) {       // if input is grabbed
            InputRouter router = this.context.getRouter();     // get the input router
            int keyCode = ButtonCodes.fromButton(button, true); // convert button + press/release to key code
            // Only scroll buttons carry a wheel value: up is 120, down is -120 and every other
            // button is 0. Release always emits 0.
            int mask = button == MouseInput.MouseButton.BUTTON_SCROLL_UP ? 120
                    : button == MouseInput.MouseButton.BUTTON_SCROLL_DOWN ? -120 : 0; // scroll takes wheel ticks
            router.emit(keyCode, 0, 0, mask);
            return;                                     // done — don't deliver locally
        }
        WindowResource widget = this.context.grab.getFocusWidget(); // currently grabbing widget
        if (widget == null) {                            // no grab yet?
            widget = this.target.findHandler(4);          // find handler for ButtonPress events
            if (widget != null) {
                // The first press with no grab makes the handler the grab focus. Later motion and
                // release events then resolve against it, even after the pointer leaves it.
                this.context.grab.setFocusWidget(widget); // lock focus to this widget
            }
        }
        if (widget == null || !widget.state.isActive()) {
            return;                                      // ignore — don't dispatch
        }
        BitFlags flags = currentModifiers();              // build composite button state
        // This removes the triggering button's own mask from the reported state.
        flags.remove(button.getBitMask());                 // clear the pressed button's bit
        short px = this.context.pointer.eventX();         // get last known pointer X
        short py = this.context.pointer.eventY();         // get last known pointer Y
        CoordinateMapper mapper = widget.getMapper();      // check if widget has coordinate transform
        if (mapper != null) {
            short[] mapped = mapper.map(px, py);
            px = mapped[0];
            py = mapped[1];
        }
        short[] local = widget.toLocal(px, py);           // convert to widget-local coords
        // The target is reported as the child only when it lies inside the receiving widget.
        // Otherwise the field is null.
        WindowResource childWidget = widget.contains(this.target) ? this.target : null; // target as child if it is a descendant
        widget.sendEvent(4, new app.events.ButtonPressEvent(      // deliver pointer-press event
                button.getButtonNumber(), this.context.dispatcher.rootWidget, widget, childWidget,
                px, py, local[0], local[1], flags));
    }

    @Override // MouseInput.MouseListener — mouse button released
    public void onButtonRelease(MouseInput.MouseButton button) {
        if (this.context.isInputGrabbed()) {
            InputRouter router = this.context.getRouter();
            int keyCode = ButtonCodes.fromButton(button, false);
            router.emit(keyCode, 0, 0, 0);                // emit release event
            return;
        }
        BitFlags flags = buttonState();                    // build composite button state
        WindowResource grabWidget = this.context.grab.getFocusWidget(); // currently grabbing widget
        WindowResource childWidget = null;                // resolved child handler
        // With a non-pointer grab, the child lookup is skipped, so delivery goes to the grab
        // subscription alone.
        if (grabWidget == null || this.context.grab.isPointerGrabbed()) { // no grab, or grab is pointer-grab?
            childWidget = this.target.findByModifiers(flags); // find handler that listens to these flags
        }
        if (grabWidget != null || childWidget != null) {
            if (childWidget != null) {
                // A matching child handler replaces the grab widget for coordinates and event
                // fields. With neither a grab nor a handler, nothing is sent.
                grabWidget = childWidget;                     // prefer child handler over grab
            }
            short px = this.context.pointer.eventX();         // get last known pointer X
            short py = this.context.pointer.eventY();         // get last known pointer Y
            CoordinateMapper mapper = grabWidget.getMapper();  // check if target widget has coordinate transform
            if (mapper != null) {
                short[] mapped = mapper.map(px, py);           // apply mapper
                px = mapped[0];
                py = mapped[1];
            }
            short[] local = grabWidget.toLocal(px, py);        // convert to widget-local coords
            WindowResource targetWidget = grabWidget.contains(this.target) ? this.target : null; // track target if it's a descendant
            dispatchModifiedEvent(childWidget, flags, new app.events.ButtonReleaseEvent( // deliver release event
                    button.getButtonNumber(), this.context.dispatcher.rootWidget, grabWidget, targetWidget,
                    px, py, local[0], local[1], new BitFlags(currentModifiers().getBits() | button.getBitMask())));
        }
        // This runs after any delivery, so the release event goes out before the drag ends. It
        // fires only once no button is left pressed, whether or not a widget took the release.
        if (this.context.pointer.pressedButtons().isEmpty() && this.context.grab.isDragPending()) { // all buttons released and drag in progress?
            this.context.grab.endDrag();                 // complete the drag gesture
        }
    }

    // ---- Other listeners ----

    @Override // key released
    public void onKeyRelease(byte deviceId) {
        WindowResource pointerWidget = this.context.dispatcher.getPointerWidget();
        if (pointerWidget == null) {
            return;
        }
        updateTarget();                                    // refresh current target widget
        WindowResource childWidget = null;                 // resolved child handler
        WindowResource handler = null;                     // target as child, if below the handler
        if (pointerWidget.contains(this.target)) {
            // The handler search is bounded by pointerWidget, so a handler outside it is never
            // chosen.
            childWidget = this.target.findHandlerUnder(2, pointerWidget); // find KeyRelease handler within pointerWidget
            handler = childWidget != null && childWidget.contains(this.target) ? this.target : null;
        }
        if (childWidget == null) {
            // The pointer widget is used as the fallback only when it listens for this event
            // itself.
            if (!pointerWidget.handlesEvent(2)) {              // pointer widget doesn't listen for key-release
                return;                                  // give up
            }
            childWidget = pointerWidget;
        }
        if (!childWidget.state.isActive()) {
            return;
        }
        BitFlags flags = currentModifiers();               // get all currently pressed modifiers
        short px = this.context.pointer.eventX();
        short py = this.context.pointer.eventY();
        CoordinateMapper mapper = childWidget.getMapper();
        if (mapper != null) {
            short[] mapped = mapper.map(px, py);           // apply mapper to widget coords
            px = mapped[0];
            py = mapped[1];
        }
        short[] local = childWidget.toLocal(px, py);       // convert to local coords
        childWidget.sendEvent(2, new app.events.KeyReleaseEvent(
                deviceId, this.context.dispatcher.rootWidget, childWidget, handler,
                px, py, local[0], local[1], flags));
    }

    @Override // key pressed
    public void onKeyPress(byte deviceId, int keycode) {
        WindowResource pointerWidget = this.context.dispatcher.getPointerWidget();
        if (pointerWidget == null) {
            return;
        }
        updateTarget();
        WindowResource childWidget = null;                 // resolved child handler
        WindowResource handler = null;                     // target as child, if below the handler
        if (pointerWidget.contains(this.target)) {
            // Same resolution as onKeyRelease, but for KeyPress handlers.
            childWidget = this.target.findHandlerUnder(1, pointerWidget); // find KeyPress handler within pointerWidget
            handler = childWidget != null && childWidget.contains(this.target) ? this.target : null;
        }
        if (childWidget == null) {
            if (!pointerWidget.handlesEvent(1)) {
                return;
            }
            childWidget = pointerWidget;
        }
        if (!childWidget.state.isActive()) {
            return;
        }
        BitFlags flags = currentModifiers();
        short px = this.context.pointer.eventX();
        short py = this.context.pointer.eventY();
        CoordinateMapper mapper = childWidget.getMapper();
        if (mapper != null) {
            short[] mapped = mapper.map(px, py);
            px = mapped[0];
            py = mapped[1];
        }
        short[] local = childWidget.toLocal(px, py);
        // Keycode 0 is never registered as held. A key already held on this device is not held
        // again, so a repeat press sends only the KeyPressEvent and no second device event.
        if (keycode != 0 && !this.context.keys.isHeld(deviceId, keycode)) { // register hold if key has a valid keycode
            this.context.keys.hold(deviceId, keycode, keycode);
            childWidget.sendDeviceEvent(new app.events.KeyInputEvent( // also send a device-level event
                    app.events.KeyInputEvent.InputDevice.KEYBOARD, deviceId, 1));
        }
        childWidget.sendEvent(1, new app.events.KeyPressEvent( // send KeyPressEvent
                deviceId, this.context.dispatcher.rootWidget, childWidget, handler,
                px, py, local[0], local[1], flags));
    }

    /**
     * Any change to the widget tree can change which widget is under the pointer, so the target is
     * recomputed.
     */
    @Override
    public void onWidgetAttach(WindowResource widget) {
        updateTarget();
    }

    @Override
    public void onWidgetDetach(WindowResource widget) {
        updateTarget();
    }

    @Override
    public void onVisibilityChanged(WindowResource widget, boolean isVisible) {
        updateTarget();
    }

    @Override
    public void onWidgetRemoved(WindowResource widget) {
        updateTarget();
    }

    /**
     * A resize can move a widget's edge under a stationary pointer, so the target is re-resolved.
     */
    @Override
    public void onSizeChanged(XResource resource) {
        updateTarget();
    }

    /**
     * A move can bring a different widget under a stationary pointer.
     */
    @Override
    public void onPositionChanged(XResource resource) {
        updateTarget();
    }

    @Override // pointer moved
    public void onPointerMove(short x, short y) {
        // The target is refreshed before lookup so the handler search starts from the widget now
        // under the pointer.
        updateTarget();                                    // refresh target widget under pointer
        BitFlags buttons = buttonState();                  // capture current button state (which buttons are down)
        WindowResource grabWidget = this.context.grab.getFocusWidget();
        WindowResource childWidget = null;
        if (grabWidget == null || this.context.grab.isPointerGrabbed()) {
            childWidget = this.target.findByModifiers(buttons); // find child handler for current button state
        }
        if (grabWidget == null && childWidget == null) { // no grab and no handler?
            return;                                    // nothing to deliver
        }
        if (childWidget != null) {
            grabWidget = childWidget;                   // prefer child handler if it exists
        }
        // Motion uses the incoming x and y rather than the stored event position that the press
        // and key handlers read.
        CoordinateMapper mapper = grabWidget.getMapper(); // check for coordinate transform on grab widget
        short mx = x;
        short my = y;
        if (mapper != null) {
            short[] mapped = mapper.map(x, y);          // apply mapper to incoming coords
            mx = mapped[0];
            my = mapped[1];
        }
        short[] local = grabWidget.toLocal(mx, my);    // convert screen coords to grab widget's local space
        WindowResource targetWidget = grabWidget.contains(this.target) ? this.target : null; // is target a descendant of grab widget?
        // Matching uses the motion mask from buttonState. The event's state field carries
        // currentModifiers instead, which includes held keys.
        dispatchModifiedEvent(childWidget, buttons, new app.events.PointerMotionEvent( // deliver MotionNotify event
                false, this.context.dispatcher.rootWidget, grabWidget, targetWidget,
                mx, my, local[0], local[1], currentModifiers()));
    }

    /**
     * Combine mouse button state with pressed key state into one bitmask.
     */
    public BitFlags currentModifiers() {
        BitFlags combined = new BitFlags();
        // Buttons and held keys go into one set, so a button mask and a key value that are equal
        // cannot be told apart.
        combined.addAll(this.context.pointer.pressedButtons());
        combined.addAll(this.context.keys.getHeldKeys());
        return combined;
    }

    /** Get the last mouse target widget. */
    public WindowResource getTarget() {
        return this.target;
    }

    /**
     * Send leave and enter crossing events when the pointer moves from src to dst.
     *
     * @param src  the widget the pointer is leaving
     * @param dst  the widget the pointer is entering
     * @param mode crossing mode passed on to both events
     */
    public void notifyCrossing(WindowResource src, WindowResource dst, app.events.CrossingNotify.CrossingMode mode) {
        // Identity check: this also returns when both are the same instance, so no leave/enter
        // pair is sent for a non-move.
        if (src == dst) {
            return;                       // same widget — no crossing needed
        }
        // This is computed once, so leave and enter carry the same focus flag.
        boolean focused = dst.contains(this.context.dispatcher.getPointerWidget()); // focus flag for both events
        app.events.CrossingNotify.CrossingDetail leaveDetail = app.events.CrossingNotify.CrossingDetail.NONLINEAR;     // default leave detail
        app.events.CrossingNotify.CrossingDetail enterDetail = app.events.CrossingNotify.CrossingDetail.NONLINEAR;     // default enter detail
        // If src contains dst, leave is tagged INFERIOR and enter ANCESTOR. The tags swap when dst
        // contains src, and unrelated widgets keep NONLINEAR on both.
        if (src.contains(dst)) {
            leaveDetail = app.events.CrossingNotify.CrossingDetail.INFERIOR;
            enterDetail = app.events.CrossingNotify.CrossingDetail.ANCESTOR;
        } else if (dst.contains(src)) {
            leaveDetail = app.events.CrossingNotify.CrossingDetail.ANCESTOR;
            enterDetail = app.events.CrossingNotify.CrossingDetail.INFERIOR;
        }

        BitFlags flags = currentModifiers();           // snapshot current button+key state

        // compute coordinates for crossing events: src pointer then dst pointer
        short px = this.context.pointer.eventX();
        short py = this.context.pointer.eventY();
        // Each side maps and localizes the same pointer position with its own widget's mapper. The
        // two events can therefore carry different root coordinates.
        CoordinateMapper grabMapper2 = src.getMapper();
        if (grabMapper2 != null) {
            short[] mapped = grabMapper2.map(px, py);
            px = mapped[0]; py = mapped[1];
        }
        short[] local = src.toLocal(px, py);
        short px2 = this.context.pointer.eventX();
        short py2 = this.context.pointer.eventY();
        CoordinateMapper grabMapper3 = dst.getMapper();
        if (grabMapper3 != null) {
            short[] mapped = grabMapper3.map(px2, py2);
            px2 = mapped[0]; py2 = mapped[1];
        }
        short[] local2 = dst.toLocal(px2, py2);

        // Leave is sent before enter, so listeners see the old widget released first. Both go
        // through the grab rules in dispatchButtonEvent.
        dispatchButtonEvent(src, 32, new app.events.FocusCrossingEvent( // LeaveWindow to leaving window
                leaveDetail, this.context.dispatcher.rootWidget, src, null,
                px, py, local[0], local[1], flags, mode, focused));
        dispatchButtonEvent(dst, 16, new app.events.CrossingEvent( // EnterWindow to entered window
                enterDetail, this.context.dispatcher.rootWidget, dst, null,
                px2, py2, local2[0], local2[1], flags, mode, focused));
    }

}
