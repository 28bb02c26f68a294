package os.ui;

import java.awt.Canvas;

/**
 * Heavyweight AWT component that hosts a native view. The view is made by the subclass when the
 * peer is created, and messages reach it through sendMessage.
 */
public abstract class OSNativePanel extends Canvas {

    /**
     * Stays 0 until addNotify has run and createNSView has made a view.
     */
    private long mNSView = 0;

    /**
     * Construct the native view; 0 means none was made.
     */
    public abstract int createNSView();

    private native void sendMessage(long view, int messageID, Object message);

    @Override
    public void addNotify() {
        // super.addNotify creates the peer, so the view is made only after the peer exists.
        super.addNotify();
        mNSView = createNSView();
    }

    /**
     * Throws while no native view exists, so callers must catch it.
     */
    public void sendMessage(int messageID, Object message) throws Exception {
        if (mNSView == 0) {
            throw new Exception("Native view is not created");
        }
        sendMessage(mNSView, messageID, message);
    }
}
