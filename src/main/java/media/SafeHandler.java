package media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Main-thread Handler that holds its messages back while paused, so a screen does no work between
 * onPause and onResume: a message that isMessageAllowed keeps arrives on resume, the others are
 * dropped.
 */
public abstract class SafeHandler extends Handler {

    private final List<Message> held = new ArrayList<>();
    private boolean paused;

    protected SafeHandler() {
        super(Looper.getMainLooper());
    }

    protected abstract void handleSafeMessage(Message msg);

    /** Whether a message arriving while paused is kept for resume. */
    protected abstract boolean isMessageAllowed(Message msg);

    @Override
    public final void handleMessage(Message msg) {
        if (!paused) {
            handleSafeMessage(msg);
        } else if (isMessageAllowed(msg)) {
            held.add(Message.obtain(msg));
        }
    }

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
        for (Message msg : held) {
            sendMessage(msg);
        }
        held.clear();
    }
}
