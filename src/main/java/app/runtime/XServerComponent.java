/*
 * Lifecycle base: subclasses must implement start and stop, while prepare and release do nothing
 * unless overridden.
 */
package app.runtime;

public abstract class XServerComponent {
    protected ComponentManager manager;

    public void prepare() {
    }

    public abstract void start();

    public abstract void stop();

    public void release() {
    }
}
