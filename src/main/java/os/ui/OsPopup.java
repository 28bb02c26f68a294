/*
 * An undecorated, fixed 200 by 200 frame that fades in when shown and fades out, then disposes
 * itself, when hidden. setVisible(true) shows the window at once and starts a fade-in thread;
 * setVisible(false) starts a fade-out thread that ends in setVisibleWithOutRaise(false). Alpha
 * goes through OsFrame's native setAlpha. The starting alpha of 0 is stored before the peer
 * exists, so addNotify applies it when the peer is created.
 */
package os.ui;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JPanel;

public class OsPopup extends OsFrame {

    /**
     * True while no fade runs; a fade thread takes it before touching alpha.
     */
    private final AtomicBoolean mRaiseThreadStopped = new AtomicBoolean(true);
    private JPanel mContentOfFrame = null;
    /**
     * Last alpha step set by a fade.
     */
    private float mStartAlpha = 0f;

    public OsPopup() {
        super();
        try {
            setUndecorated(true);
            setResizable(false);
            setSize(200, 200);
            setAlphaOnStart(0f);
        } catch (Exception ex) {
        }
    }

    /**
     * Applies no fade. After a dispose the re-created peer gets the stored mAlpha, which is still
     * 0 from the constructor, because setAlpha does not update it.
     */
    public void setVisibleWithOutRaise(boolean visble) {
        if (!visble) {
            dispose();
            destroyWindow();
        }
        super.setVisible(visble);
    }

    @Override
    public void setVisible(boolean vis) {
        try {
            if (vis) {
                super.setVisible(vis);
                raiseWindow(vis);
            } else {
                // Hiding does not call super.setVisible here; the window stays up until the
                // fade-out thread hides it.
                raiseWindow(vis);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fades are run one at a time: a new thread busy-waits until the previous fade sets
     * mRaiseThreadStopped again, and takes it in one step, so two waiting threads cannot both.
     */
    private void raiseWindow(final boolean visble) {

        // Each call starts its own thread, so setVisible returns at once; the waits below poll
        // every millisecond.
        Thread fadeThread = new Thread("PopuWindow raiseWindow") {
            @Override
            public void run() {
                try {

                    while (!mRaiseThreadStopped.compareAndSet(true, false)) {
                        sleep(1);
                    }

                    if (visble) {
                        // A fade-out that ran before this one hid the window at its end, after the
                        // show that queued this fade-in: the window is shown again.
                        if (!isVisible()) {
                            OsPopup.super.setVisible(true);
                        }
                        // setAlpha needs a peer. addNotify sets mNotified last, after replaying
                        // the stored alpha.
                        while (!mNotified) {
                            sleep(1);
                        }
                        // Ten steps of 0.1 up to full opacity, with 1270 ms of sleeps between
                        // them.
                        mStartAlpha = 0.1f;
                        setAlpha(mStartAlpha);
                        sleep(100);
                        mStartAlpha = 0.2f;
                        setAlpha(mStartAlpha);
                        sleep(120);
                        mStartAlpha = 0.3f;
                        setAlpha(mStartAlpha);
                        sleep(150);
                        mStartAlpha = 0.4f;
                        setAlpha(mStartAlpha);
                        sleep(150);
                        mStartAlpha = 0.5f;
                        setAlpha(mStartAlpha);
                        sleep(150);
                        mStartAlpha = 0.6f;
                        setAlpha(mStartAlpha);
                        sleep(150);
                        mStartAlpha = 0.7f;
                        setAlpha(mStartAlpha);
                        sleep(150);
                        mStartAlpha = 0.8f;
                        setAlpha(mStartAlpha);
                        sleep(150);
                        mStartAlpha = 0.9f;
                        setAlpha(mStartAlpha);
                        sleep(150);
                        mStartAlpha = 1.0f;
                        setAlpha(mStartAlpha);

                    } else {
                        // Nine steps down with 1680 ms of sleeps, then alpha 0 and the window is
                        // disposed.
                        mStartAlpha = 0.9f;
                        setAlpha(mStartAlpha);
                        sleep(250);
                        mStartAlpha = 0.8f;
                        setAlpha(mStartAlpha);
                        sleep(220);
                        mStartAlpha = 0.7f;
                        setAlpha(mStartAlpha);
                        sleep(200);
                        mStartAlpha = 0.6f;
                        setAlpha(mStartAlpha);
                        sleep(180);
                        mStartAlpha = 0.5f;
                        setAlpha(mStartAlpha);
                        sleep(160);
                        mStartAlpha = 0.4f;
                        setAlpha(mStartAlpha);
                        sleep(250);
                        mStartAlpha = 0.3f;
                        setAlpha(mStartAlpha);
                        sleep(150);
                        mStartAlpha = 0.2f;
                        setAlpha(mStartAlpha);
                        sleep(150);
                        mStartAlpha = 0.1f;
                        setAlpha(mStartAlpha);
                        sleep(120);
                        mStartAlpha = 0f;
                        setAlpha(mStartAlpha);
                        // visble is false here, so this disposes the popup and its dock and then
                        // hides it.
                        setVisibleWithOutRaise(visble);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Released only here, once a fade-out has hidden the window, so a fade-in queued
                // meanwhile finds it hidden and shows it again; also reached after an exception,
                // so a failed fade never blocks later ones.
                mRaiseThreadStopped.set(true);
            }
        };
        fadeThread.start();
    }
}
