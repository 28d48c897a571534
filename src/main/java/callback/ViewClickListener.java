package callback;

import android.view.View;

/**
 * A click listener that hands the click to its binding with the id of the expression it stands for.
 */
public final class ViewClickListener implements View.OnClickListener {
    private final ClickHandler listener;
    private final int sourceId;

    public ViewClickListener(ClickHandler listener, int sourceId) {
        this.listener = listener;
        this.sourceId = sourceId;
    }

    @Override
    public void onClick(View view) {
        listener.onClick(sourceId, view);
    }

    public interface ClickHandler {
        void onClick(int sourceId, View view);
    }
}
