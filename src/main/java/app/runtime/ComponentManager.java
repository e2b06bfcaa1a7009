/*
 * Holds an ordered list of components and drives their lifecycle. prepareAll, startAll, stopAll
 * and releaseAll each call their step on every component in the order the components were added.
 * addComponent sets each component's manager, through which it can reach the context and the root
 * filesystem. startAll first empties the app-private tmp directory.
 */
package app.runtime;

import android.content.Context;

import app.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class ComponentManager implements Iterable<XServerComponent> {
    private final Context context;
    private final RootFs rootFs;
    private final ArrayList<XServerComponent> components = new ArrayList<>();

    public ComponentManager(Context context, RootFs rootFs) {
        this.context = context;
        this.rootFs = rootFs;
    }

    public void addComponent(XServerComponent component) {
        // The back-reference is set before the component can be started, since start methods use
        // manager.getContext().
        component.manager = this;
        components.add(component);
    }

    public Context getContext() {
        return context;
    }

    public RootFs getRootFs() {
        return rootFs;
    }

    public File ensureTmpDir() {
        // This is files/tmp in app storage, not the tmp directory inside RootFs.
        File dir = new File(context.getFilesDir(), "tmp");
        // Created with mode 0771 only when it is not already a directory; an existing directory
        // keeps its mode.
        if (!dir.isDirectory()) {
            dir.mkdirs();
            FileUtils.chmod(dir, 0771);
        }
        return dir;
    }

    public void prepareAll() {
        for (XServerComponent component : this) {
            component.prepare();
        }
    }

    public void releaseAll() {
        for (XServerComponent component : this) {
            component.release();
        }
    }

    public void startAll() {
        // Start from an empty tmp directory
        File tmpDir = ensureTmpDir();
        FileUtils.deleteChildren(tmpDir);
        for (XServerComponent component : this) {
            component.start();
        }
    }

    public void stopAll() {
        for (XServerComponent component : this) {
            component.stop();
        }
    }

    @Override
    public Iterator<XServerComponent> iterator() {
        return components.iterator();
    }
}
