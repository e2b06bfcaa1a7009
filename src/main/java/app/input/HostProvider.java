package app.input;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * What the X server and its view need from the screen that shows them.
 */
public interface HostProvider {
    RenderView getRenderView();

    ContainerEngine getEngine();

    Activity getActivity();

    SharedPreferences getPreferences();
}
