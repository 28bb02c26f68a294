/*
 * Embeds a native web view in a Swing panel and drives it by passing integer command codes, with
 * an optional string argument, to the inherited sendMessage. Navigation, scroll permission and
 * repaint each map to one command, and every exception from sending is swallowed. Requests to open
 * a link externally go to an overridable hook on a new thread.
 */
package os.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class JWebView extends OSNativePanel {
 
    /**
     * Command codes passed as the first argument of sendMessage; only NAVIGATE carries a payload,
     * the path.
     */
    static final public int JCMD_NAVIGATE = 0;
    static final public int JCMD_SET_SCROOL_DENIED = 1;
    static final public int JCMD_SET_SCROOL_ALLOW = 2;
    static final public int JCMD_REPAINT = 3;

    
    /**
     * Cached scroll state starting at true, so a first setScrollAllow(true) sends no message.
     */
    private boolean mIsScrollAllows = true;

    public JWebView() {
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                System.err.println(e);
            }
        });
    }
    
    /**
     * Construct the native view, in this case a NSView.
     */
    public int createNSView() {
        return (int) createNSViewLong();
    }
    public native long createNSViewLong();



    /**
     * Example: from the initial true, setScrollAllow(false) sends JCMD_SET_SCROOL_DENIED and
     * stores false, and a repeat call with false sends nothing. The cache is updated only after
     * sendMessage returns, so if sending throws the state is unchanged and the next call tries
     * again.
     */
    public void setScrollAllow(boolean isAllow) {
        try {
            if (mIsScrollAllows != isAllow) {
                if (isAllow) {
                    sendMessage(JCMD_SET_SCROOL_ALLOW, null);
                } else {
                    sendMessage(JCMD_SET_SCROOL_DENIED, null);
                }
                mIsScrollAllows = isAllow;
            }
        } catch (Exception ex) {
        }
    }

    public void navigate(String path) {
        try {
            sendMessage(JCMD_NAVIGATE, path);
        } catch (Exception ex) {
        }
    }

    public void updateWebView() {
        try {
            sendMessage(JCMD_REPAINT, null);
        } catch (Exception ex) {
        }
    }

    /**
     * Empty hook that subclasses override to open the given URL; openExternal calls it on a
     * separate thread.
     */
    protected void openExternalBrowserWindow(String url) {}
    
    @SuppressWarnings("unused")
    private void openExternal(String point) {
        try {
            // Copied into a final local so the anonymous thread can capture it; a null point
            // throws here and is swallowed, so no thread starts.
            final String address = String.copyValueOf(point.toCharArray());
            System.err.println("OPEN EXTERNAL BROWSER at : " + point);
            new Thread() {
                @Override
                public void run() {
                    openExternalBrowserWindow(address);
                };
            }.start();
        } catch (Exception e) {
        }
    }
}
