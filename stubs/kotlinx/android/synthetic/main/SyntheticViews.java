/*
 * Replacement for the view accessors that the Kotlin Android Extensions plugin generates for
 * kotlinx.android.synthetic imports; the plugin cannot load under Maven. Each accessor looks its
 * view up by id, as the generated code does, and has the platform type the generated one had.
 */
package kotlinx.android.synthetic.main;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

public final class SyntheticViews {
    private SyntheticViews() {
    }

    /**
     * Looks the view up on every call; the generated accessors cache found views.
     */
    public static <T extends View> T find(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** Null while the fragment has no view, as the generated accessors give. */
    public static <T extends View> T find(Fragment fragment, int id) {
        View view = fragment.getView();
        return view == null ? null : view.findViewById(id);
    }
}
