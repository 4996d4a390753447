// Stand-in for the Flutter embedding's fragment: only whether it has an attached engine.
package unnamed;

import android.app.Fragment;

public class FlutterHostFragment extends Fragment {

    public final State state = new State();

    public static final class State {
        public boolean attached;
    }
}
