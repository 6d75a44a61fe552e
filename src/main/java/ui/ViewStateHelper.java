package ui;

import android.view.View;

/** Puts a view back in its resting state after a tap: not pressed, not selected. */
public class ViewStateHelper {

    public void apply(View view) {
        view.setPressed(false);
        view.setSelected(false);
        view.jumpDrawablesToCurrentState();
    }
}
