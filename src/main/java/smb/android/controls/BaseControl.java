package smb.android.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A control that is not a View itself: it inflates a content layout and hands out its root, which
 * the owner adds to a container or shows in its own PopupWindow.
 */
public class BaseControl {
    private final Context context;
    private View contentView;

    public BaseControl(Context context) {
        this.context = context;
    }

    /**
     * Each call replaces any earlier content view with a fresh inflation.
     */
    public void setContentLayout(int layoutResId) {
        // Inflated without a parent, so the root's layout_ size attributes take effect only
        // through the params the owner adds it with.
        contentView = LayoutInflater.from(context).inflate(layoutResId, null);
    }

    /**
     * Null until setContentLayout is called.
     */
    public View getContentView() {
        return contentView;
    }

    public Context getContext() {
        return context;
    }
}
