package ss.gui;

/** Coalesces GUI refresh requests: many refresh() calls before the display thread runs give one guiAction(). */
public abstract class GuiBuffer {
    private volatile boolean pending = false;

    public GuiBuffer() { }

    /** Runs guiAction now on the display thread and waits for it. */
    public void block() {
        pending = false;
        SWTAsync.block(new SWTAsync("GuiBuffer.block") {
            public void task() { guiAction(); }
        });
    }

    /** Schedules one guiAction on the display thread unless one is already pending. */
    public void refresh() {
        if (pending) return;
        pending = true;
        SWTAsync.run(new SWTAsync("GuiBuffer.refresh") {
            public void task() {
                if (!pending) return;
                pending = false;
                guiAction();
            }
        });
    }

    protected abstract void guiAction();
}
