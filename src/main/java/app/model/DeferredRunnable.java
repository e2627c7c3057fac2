package app.model;

/**
 * One row of the profile menu: its row type for MineAdapter, the action run on a tap and its
 * title.
 */
public final class DeferredRunnable {
    public final int viewType;
    public final Runnable task;
    public final String title;

    public DeferredRunnable(int viewType, Runnable task, String title) {
        this.viewType = viewType;
        this.task = task;
        this.title = title;
    }
}
