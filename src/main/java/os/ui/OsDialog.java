/*
 * A JDialog whose native window alpha and background are set through native methods, and which can
 * be shown or hidden either at once or with a timed fade. addNotify obtains the native handle and,
 * while raising mode is on, starts the window fully transparent and applies the background colour,
 * so a fade-in begins from invisible. Shown dialogs are recorded in one static list shared by all
 * instances, which closeAllDialogs walks and destroyWindow removes from. The fades block the
 * calling thread for about two seconds, and each native alpha or background call is made inside
 * synchronized(this).
 */
package os.ui;

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JDialog;

public class OsDialog extends JDialog {

    /**
     * Default background is black at 0.8 alpha, copied into the per-instance fields below.
     */
    static final private float BACK_ALPHA_VALUE = 0.8f;
    static final private Color BACK_COLOR = Color.black;

    protected Color mBackNativeColor = BACK_COLOR;
    protected float mBackNativeFloat = BACK_ALPHA_VALUE;

    /**
     * Stays 0 until addNotify gets a nonzero handle from initDialog; the setters skip native calls
     * while it is 0 and only store values, which addNotify applies later.
     */
    private long mHandle = 0;
    /**
     * Shared by every OsDialog and created lazily on the first show.
     */
    private static ArrayList mPopupWindows = null;
    private JComponent mFocusOwnerComponent = null;
    /**
     * True by default, so a dialog's first peer is made transparent unless
     * setVisibleWithOutRaising(true) ran first.
     */
    private boolean mIsRaising = true;

    private native long initDialog();

    public native void setHandCursor();

    private native void setDialogAlphaValue(float alpha);

    private native void setDialogClearBackground(int r, int g, int b, float alpha);

    private native void setDialogTransparentBackground();

    // region notify

    public OsDialog() {
        try {
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    // Closing from the window frame uses the non-fading hide, which also takes the
                    // dialog off the shared list.
                    setVisibleWithOutRaising(false);
                }
            });
        } catch (Exception ex) {
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The handle is stored before the native setup because the setters check it to decide
        // whether to call native code.
        mHandle = initDialog();
        try {
            if (mHandle != 0) {
                if (mIsRaising) {
                    synchronized (this) {
                        setDialogAlphaValue(0f);
                        setDialogTransparentBackground();
                    }
                    // A null colour skips the background call and leaves the transparent
                    // background set just above.
                    if (mBackNativeColor != null)
                        setDialogClearBackground(mBackNativeColor.getRed(), mBackNativeColor.getGreen(), mBackNativeColor.getBlue(), mBackNativeFloat);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // endregion

    // region windows visible

    public void setFocusOwner(JComponent focusOwner) {
        mFocusOwnerComponent = focusOwner;
    }

    public void setContentBackground(Color backColor) {
        mBackNativeColor = backColor;
        if (mHandle != 0) {
            synchronized (this) {
                setDialogClearBackground(mBackNativeColor.getRed(), mBackNativeColor.getGreen(), mBackNativeColor.getBlue(), mBackNativeFloat);
            }
            repaint();
        }
    }

    public void setContentBackgroundAlpha(float newAlpha) {
        if (newAlpha != mBackNativeFloat) {
            // Values outside 0 to 1 are ignored, so 1.5 leaves the alpha unchanged; without a
            // handle the new value is only stored.
            if (newAlpha >= 0 && newAlpha <= 1) {
                mBackNativeFloat = newAlpha;
                if (mHandle != 0) {
                    synchronized (this) {
                        setDialogClearBackground(mBackNativeColor.getRed(), mBackNativeColor.getGreen(), mBackNativeColor.getBlue(), mBackNativeFloat);
                    }
                    repaint();
                }
            }
        }
    }

    public void setVisibleWithOutRaising(boolean isVisible) {
        try {
            if (isVisible) {
                // Showing without raising turns off the fade setup in addNotify, so a dialog first
                // shown this way is not made transparent when its peer is created. One faded out
                // by hideRaising is given its full alpha back.
                mIsRaising = false;
                if (mHandle != 0) {
                    synchronized (this) {
                        setDialogAlphaValue(1f);
                    }
                }
                if (mPopupWindows == null) {
                    mPopupWindows = new ArrayList();
                }
                if (!mPopupWindows.contains(this)) {
                    mPopupWindows.add(this);
                }
            }
        } catch (Exception ex) {
        }
        synchronized (this) {
            super.setVisible(isVisible);
        }
        // Hiding this way deregisters the dialog and clears its focus owner.
        if (!isVisible) {
            destroyWindow();
        }
    }

    public void setVisibleWithRaising(boolean isVisible) {
        try {
            mIsRaising = true;
            if (isVisible) {
                showRaising();
            } else {
                hideRaising();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showRaising() {
        try {
            // Shown before fading so the window is on screen at the alpha of 0 set in addNotify.
            super.setVisible(true);
            if (mFocusOwnerComponent != null)
                mFocusOwnerComponent.requestFocus(true);
            if (mPopupWindows == null) {
                mPopupWindows = new ArrayList();
            }
            if (!mPopupWindows.contains(this)) {
                mPopupWindows.add(this);
            }
            float backAlpha = 0;
            int iterateCount = 10;
            int iterateTime = 200;
            // Ten steps of 0.1 every 200 ms raise alpha to about 1 over roughly two seconds,
            // blocking this thread throughout.
            for (int i = 0; i < iterateCount; i++) {
                backAlpha += 0.1f;
                synchronized (this) {
                    setDialogAlphaValue(backAlpha);
                }
                Thread.sleep(iterateTime);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static public void closeAllDialogs() {
        if (mPopupWindows != null) {
            try {
                // Iterates a clone because destroyWindow removes each dialog from mPopupWindows;
                // removing while indexing the live list would skip entries.
                ArrayList allDialogs = (ArrayList) mPopupWindows.clone();
                for (int i = 0; i < allDialogs.size(); i++) {
                    OsDialog osFrameDialogs = (OsDialog) allDialogs.get(i);
                    // Plain JDialog setVisible, so dialogs are hidden at once with no fade.
                    osFrameDialogs.setVisible(false);
                    osFrameDialogs.destroyWindow();
                }
                allDialogs = null;
            } catch (Exception ex) {
            }
        }
    }

    private void hideRaising() {
        try {
            float backAlpha = 1f;
            int iterateCount = 10;
            int iterateDelay = 200;
            // Lowers alpha from 1 to about 0 in ten steps over roughly two seconds before hiding
            // and deregistering.
            for (int i = 0; i < iterateCount; i++) {
                backAlpha -= 0.1f;
                synchronized (this) {
                    setDialogAlphaValue(backAlpha);
                }
                Thread.sleep(iterateDelay);
            }
            super.setVisible(false);
            destroyWindow();
            mFocusOwnerComponent = null;
        } catch (Exception ex) {
        }
    }

    public void destroyWindow() {
        try {
            if (mPopupWindows != null) {
                // Removing a dialog that is not in the list leaves the list unchanged.
                mPopupWindows.remove(this);
            }
            mFocusOwnerComponent = null;
        } catch (Exception e) {
        }
    }
}
