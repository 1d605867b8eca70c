/** Stand-in for Forge's Event (eventbus 6, Forge 47), only the members the mod and the host use. */
package net.minecraftforge.eventbus.api;

public class Event {

    private boolean canceled;

    /** Events that may be cancelled override this (Forge marks them with @Cancelable). */
    public boolean isCancelable() {
        return false;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException(
                    "Attempted to call Event#setCanceled() on a non-cancelable event of type: "
                            + getClass().getName());
        }
        canceled = cancel;
    }
}
