/*
 * Wraps a Swing frame with native window controls and an optional side panel called the dock.
 * Opacity, shadow, resize control, size limits, alpha and icon are kept in fields. Their setters
 * call the native method only while a peer exists. addNotify replays every stored value once the
 * peer is created, and removeNotify clears the handle so later setters just store. setDockWindow
 * builds a second undecorated OsFrame that hosts another frame's content pane, paints border
 * images and a five-state close button, and is placed against this frame's right edge by
 * synchronizeWindowPosition. openDock and closeDock toggle the flag that gates that placement and
 * the dock's content layout.
 */
package os.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;

import os.OSManager;

@SuppressWarnings("serial")
public class OsFrame extends JFrame {
    public static final int NSWindowAbove = 1;			// above
    public static final int NSWindowBelow = -1;			// below
    public static final int NSWindowOut = 0;

    public static final byte COMPPONENT_BACKGROUND = 0;

    //true once addNotify has finished
    public boolean mNotified = false;

    private static Dimension mDefaultSize = new Dimension(200, 200);

    private long mWndHandle = 0;
    private long mDockWndHandle = 0;

    protected boolean mResizeShowed = true;

    /**
     * Side window made by setDockWindow; null before that and after destroyWindow.
     */
    private OsFrame mDockWindow = null;

    private Dimension mMin = new Dimension(200, 200);
    private Dimension mMax = null;

    //opacity
    protected float mAlpha = 1f;

    /**
     * Height trimmed from the bottom of the dock and the requested dock width, both read by
     * synchronizeWindowPosition.
     */
    private int mBottomOffset = 0;
    private int mDockWidth = 0;

    public boolean mClearBackground = false;

    public Panel mDockContent = null;

    private Image mDockBorderTopImage = null;
    private Image mDockCornerTopImage = null;
    private Image mDockRightImage = null;
    private Image mDockCornerBottomImage = null;
    private Image mDockBorderBottomImage = null;

    /**
     * Static, so shared by every OsFrame: it is sliced once from the first non-null close image
     * given to setDockWindow, and later images are ignored.
     */
    private static Image[] mDockCloseButton = null;
    private boolean mPressed = false;
    private boolean mOver = false;
    private boolean mDisable = false;
    private boolean mVisble = true;

    /**
     * Set on a dock window to the frame that owns it; the close button calls back through it.
     */
    private OsFrame mDockParent = null;

    private OSManager mOsManager = null;

    private int mTop = 0;
    private int mBottom = 0;
    private int mRight = 0;

    private String mTitleString = "";

    private String mIconPath = null;

    private boolean mOpaque = true;

    private JFrame mDockPresenterFrame = null;
    private BufferedImage mButtonClose = null;

    private boolean mIsFirst = true;
    /**
     * When false, no resize listener is added and openDock and closeDock do nothing.
     */
    private boolean mDockWindowNeeded = true;

    public OsFrame() {
        super();
        jinit();
    }

    public OsFrame(String title) {
        super(title);
        jinit();
    }

    public OsFrame(boolean dockWindowNeeded) {
        super();
        mDockWindowNeeded = dockWindowNeeded;
        jinit();
    }

    public OsFrame(boolean dockWindowNeeded, String title) {
        super(title);
        mDockWindowNeeded = dockWindowNeeded;
        jinit();
    }

    public void setOsManager(OSManager manager) {
        mOsManager = manager;
    }

    /**
     * The native handle is made only if none is held, then every stored setting is pushed to the
     * native side. Exceptions are swallowed, so mNotified still becomes true and a waiting OsPopup
     * fade goes on even if a native call failed.
     */
    @Override
    public void addNotify() {
        super.addNotify();

        try {
            if (mDockWndHandle == 0) {
                mDockWndHandle = initNative();
            }
            opaque(mOpaque);
            showShadow(mShadow);
            showResizeControl(mResizeShowed);
            if (mMax != null) {
                setMaxSize(mMax.width, mMax.height);
            }
            setMinSize(mMin.width, mMin.height);
            setAlpha(mAlpha);
            if (mIconPath != null) {
                setWindowIcon(mIconPath);
                setWindowTitle(getTitle());
            }
            // Clear background forces the window non-opaque, overriding the opaque(mOpaque) call
            // made above.
            if (mClearBackground) {
                opaque(false);
                setClearBackground();
            }
        } catch (Exception ex) {
        }

        mNotified = true;
    }

    /**
     * Clearing the handle and mNotified first makes the setters store values only, and not call
     * native code, while no peer exists. The next addNotify then re-creates the handle.
     */
    @Override
    public void removeNotify() {
        mDockWndHandle = 0;
        mNotified = false;
        super.removeNotify();
    }

    /**
     * The dock's parent link is cut first, so its close-button handler can no longer call back
     * into this frame; then the dock and the presenter frame are disposed. This frame itself is
     * not disposed here.
     */
    public void destroyWindow() {
        try {
            if (mDockWindow != null) {
                mDockWindow.mDockParent = null;
                mDockWindow.removeAll();
                mDockWindow.dispose();
                mDockWindow = null;
            }
            if (mDockParent != null) {
                mDockParent = null;
            }
            if (mDockPresenterFrame != null) {
                mDockPresenterFrame.setVisible(false);
                mDockPresenterFrame.removeAll();
                mDockPresenterFrame.dispose();
                mDockPresenterFrame = null;
            }
        } catch (Exception ex) {
        }
    }

    private void jinit() {
        try {
            if (mDockWindowNeeded) {
                // With a dock, each resize of this frame re-places the dock; a move alone does not
                // trigger this listener.
                addComponentListener(new ComponentAdapter() {

                    @Override
                    public void componentResized(ComponentEvent ev) {
                        synchronizeWindowPosition();
                    }
                });
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void setTitle(String title) {
        mTitleString = title;
        super.setTitle(title);
    }

    /**
     * The setters in this class guard calls to these natives with mDockWndHandle or mNotified, so
     * those calls run once a peer exists.
     */
    public native void nativeDraw();

    protected native void setChildWindow(Object o, int aMode);

    protected native void removeChildWindow(Object o);

    protected native void setWindowIcon(String iconId);

    protected native void setWindowTitle(String title);

    protected native long initNative();

    protected native void uninitNative();

    protected native long initDock(Object panel);

    protected native void removeDock(Object panel);

    protected native void setMaxSize(int maxWidth, int maxHeight);

    protected native void setMinSize(int minWidth, int minHeight);

    //shows the dock's shadow, which is on by default
    protected native void showShadow(boolean show);

    protected native void setAlpha(float alpha);

    public native void setHandCursor();

    public void setNativeOpaque(boolean state) {
        mOpaque = state;
        if (mDockWndHandle != 0) {
            opaque(mOpaque);
        }
    }

    public void setIconWindow(final String iconPath) {
        mIconPath = iconPath;
        if (mDockWndHandle != 0) {
            setWindowIcon(iconPath);
            setWindowTitle(getTitle());
        }
    }

    public native void opaque(boolean opaque);

    /**
     * Turning clear background off also resets mOpaque to true, overriding an earlier
     * setNativeOpaque(false). Without a peer the values are only stored for addNotify.
     */
    public void setNativeClearBackground(boolean state) {
        mClearBackground = state;
        if (mDockWndHandle != 0) {
            if (mClearBackground) {
                opaque(false);
                setClearBackground();
            } else {
                mOpaque = true;
                opaque(mOpaque);
            }
        } else if (!mClearBackground) {
            mOpaque = true;
        }
    }

    public native void setClearBackground();

    protected native void setViewClearBackgroundObject(Object view);

    protected native void setViewOpaque(Object view, boolean opaque);

    protected native void setViewAlpha(Object view, float alpha);

    protected native void showResizeControl(boolean show);

    private native void dockOpen(long handle);

    private native void dockClose(long handle);

    protected native void invalidateShadow();

    protected void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception ex) {
        }
    }

    public final void openDock() {
        try {
            // The flag is raised before synchronizeWindowPosition because that method returns
            // early while the dock is closed; it then gives the dock real bounds beside this
            // frame.
            if (mDockWindowNeeded && mDockWindow != null && !mDockOpenFlag) {
                mDockOpenFlag = true;
                synchronizeWindowPosition();
                mDockWindow.invalidateShadow();
            }
        } catch (Exception ex) {
        }
    }

    public final void closeDock() {
        if (mDockWindowNeeded && mDockWindow != null && mDockOpenFlag) {
            try {
                mDockOpenFlag = false;
                // The dock is not hidden: it stays visible with zero size at x = -getWidth(). Once
                // the flag is cleared, resizeDockContent and synchronizeWindowPosition stop
                // acting.
                mDockWindow.setBounds(-getWidth(), 0, 0, 0);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * True between openDock and closeDock; gates both the dock placement and the dock content
     * layout.
     */
    private boolean mDockOpenFlag = false;

    public final boolean isOpenDock() {
        return mDockWindow != null && mDockOpenFlag;
    }
    private boolean mShadow = true;

    public final void shadow(boolean state) {
        mShadow = state;
        if (mDockWndHandle != 0) {
            showShadow(mShadow);
        }
    }

    /**
     * Besides queuing a repaint, this draws the border at once through getGraphics. That call can
     * return null when the dock has no peer, and drawDockBorder checks for null.
     */
    public final void repaintDockWindow() {
        try {
            if (mDockWindow != null) {
                mDockWindow.repaint();
                Graphics g = mDockWindow.getGraphics();
                mDockWindow.drawDockBorder(g, mDockWindow.getWidth(), mDockWindow.getHeight());
                if (g != null) {
                    g.dispose();
                }
            }
        } catch (Exception ex) {
        }
    }

    public void setAlphaOnStart(float alpha) {
        mAlpha = alpha;
        if (mNotified) {
            setAlpha(mAlpha);
        }
    }

    /**
     * Stores the size and applies it through native setMinSize once notified; super.setMinimumSize
     * is not called.
     */
    @Override
    public void setMinimumSize(Dimension size) {
        mMin = size;
        if (mNotified) {
            setMinSize(mMin.width, mMin.height);
        }
    }

    @Override
    public void setMaximumSize(Dimension size) {
        mMax = size;
        if (mNotified) {
            setMaxSize(mMax.width, mMax.height);
        }
    }

    public final void setResizableComponentShow(boolean show) {
        mResizeShowed = show;
        if (mNotified) {
            showResizeControl(mResizeShowed);
        }
    }

    private void setNativeDock(OsFrame dockWindow) {
        try {
            initDock(dockWindow);
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the dock around guiFrame's content pane. The dock's settings are stored before it has
     * a peer so its own addNotify applies them, and its overridden addNotify also registers it
     * through initDock. The dock ends visible at zero size with the open flag false until
     * openDock.
     */
    public void setDockWindow(JFrame guiFrame, Image dockBorderTopImage,
            Image dockCornerTopImage, Image dockRightImage, Image dockCornerBottomImage,
            Image dockBorderBottomImage, BufferedImage buttonClose) {
        try {
            mDockPresenterFrame = guiFrame;
            mDockWindow = new OsFrame() {
                @Override
                public void addNotify() {
                    super.addNotify();
                    try {
                        setNativeDock(this);
                        mDockWindow.opaque(false);
                        mDockWindow.setClearBackground();
                        mDockWindow.showShadow(false);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void paint(Graphics g) {
                    // Children are painted first, then the border and close button over them.
                    super.paint(g);
                    drawDockBorder(g, getWidth(), getHeight());
                }
            };
            // The dock has no peer yet, so these three calls only store values for its addNotify.
            mDockWindow.shadow(false);
            mDockWindow.setNativeOpaque(false);
            mDockWindow.setNativeClearBackground(true);
            mDockWindow.mDockParent = this;
            if (buttonClose != null) {
                if (mDockCloseButton == null) {
                    // the close button image holds its 5 states side by side
                    int siw = buttonClose.getWidth(null) / 5;
                    int sih = buttonClose.getHeight(null);
                    // For a strip 100 pixels wide, siw is 20 and the slices start at x = 0, 20,
                    // 40, 60 and 80. Integer division drops any remainder pixels on the right.
                    mDockCloseButton = new Image[5];
                    for (int i = 0; i < 5; i++) {
                        mDockCloseButton[i] = buttonClose.getSubimage(siw * i, 0, siw, sih);
                    }
                }
            }
            // The images go on the dock instance because its own paint calls drawDockBorder on
            // itself.
            mDockWindow.mDockBorderTopImage = dockBorderTopImage;
            mDockWindow.mDockCornerTopImage = dockCornerTopImage;
            mDockWindow.mDockRightImage = dockRightImage;
            mDockWindow.mDockCornerBottomImage = dockCornerBottomImage;
            mDockWindow.mDockBorderBottomImage = dockBorderBottomImage;
            JPanel contentWrapper = (JPanel) mDockWindow.getContentPane();
            mDockWindow.addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseMoved(MouseEvent e) {
                    Point p = e.getPoint();
                    // Close-button hit box in dock coordinates, x 4 to 18 and y 3 to 15, shared by
                    // the move, click, press and release handlers. Inside it every move repaints;
                    // outside, a repaint happens only when leaving the box.
                    if (p.x >= 4 && p.y >= 3 && p.x <= 18 && p.y <= 15) {
                        mDockWindow.mOver = true;
                        mDockWindow.repaint(3, 3, 14, 14);
                    } else {
                        if (mDockWindow.mOver) {
                            mDockWindow.mOver = false;
                            mDockWindow.repaint(3, 3, 14, 14);
                        }
                    }
                }
            });
            mDockWindow.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    Point p = e.getPoint();
                    // A hidden or disabled button does not close the dock.
                    if (p.x >= 4 && p.y >= 3 && p.x <= 18 && p.y <= 15 && mDockWindow.mDockParent != null
                            && mDockWindow.mVisble && !mDockWindow.mDisable) {
                        mDockWindow.mDockParent.closeDock();
                        mDockWindow.mDockParent.closeAddContactWindow();
                    }
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    try {
                        Point p = e.getPoint();
                        if (p.x >= 4 && p.y >= 3 && p.x <= 18 && p.y <= 15) {
                            mDockWindow.mPressed = true;
                            mDockWindow.repaint(3, 3, 14, 14);
                        }
                    } catch (Exception ex) {
                    }
                }

                // Leaving the dock clears both states, so the button returns to its normal slice.
                @Override
                public void mouseExited(MouseEvent e) {
                    mDockWindow.mPressed = false;
                    mDockWindow.mOver = false;
                    mDockWindow.repaint(3, 3, 14, 14);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    try {
                        Point p = e.getPoint();
                        // A release anywhere clears the press. Outside the box the repaint happens
                        // only if a press was set.
                        if (p.x >= 4 && p.y >= 3 && p.x <= 18 && p.y <= 15) {
                            mDockWindow.mPressed = false;
                            mDockWindow.repaint(3, 3, 14, 14);
                        } else {
                            if (mDockWindow.mPressed) {
                                mDockWindow.mPressed = false;
                                mDockWindow.repaint(3, 3, 14, 14);
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            });
            // With a null layout, mDockContent is positioned by hand in resizeDockContent.
            contentWrapper.setLayout(null);
            mDockContent = new Panel(new BorderLayout());
            mDockContent.setBackground(SystemColor.control);
            // Adding guiFrame's content pane here removes it from guiFrame, since an AWT component
            // has one parent.
            mDockContent.add(guiFrame.getContentPane(), BorderLayout.CENTER);
            contentWrapper.add(mDockContent, BorderLayout.CENTER);
            mDockWindow.setUndecorated(true);
            mDockWindow.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    // The dock's own resize re-lays its content; resizeDockContent does nothing
                    // while the dock is closed.
                    resizeDockContent();
                }
            });
            mDockWindow.mDockParent = this;

            mDockOpenFlag = false;
            // Starts closed: visible, but with zero bounds until openDock sizes it.
            mDockWindow.setBounds(0, 0, 0, 0);
            mDockWindow.setVisible(true);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setDockButtonEnabled(boolean enabled) {
        try {
            if (mDockWindow != null) {
                // A disabled button draws slice 3 and ignores clicks.
                mDockWindow.mDisable = !enabled;
                mDockWindow.repaint(3, 1, 14, 14);
            }
        } catch (Exception ex) {
        }
    }

    public void setDockButtonVisble(boolean visble) {
        try {
            if (mDockWindow != null) {
                // A hidden button draws slice 4 and ignores clicks; it is still painted.
                mDockWindow.mVisble = visble;
                mDockWindow.repaint(3, 3, 14, 14);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Fully transparent color used to clear the dock before drawing.
     */
    Color clear = new Color(0, 0, 0, 0);

    /**
     * Runs on a dock instance using its own images and button states. Nothing beyond the clear is
     * drawn unless the four required images are set. With width 300, height 400, a 20 by 18 top
     * corner and an 18-high bottom corner, the top border spans x 0 to 280, the corners sit at x
     * 280, and the right strip starts at y 18 with height 364.
     */
    public void drawDockBorder(Graphics g, int width, int height) {
        try {
            if (g == null) {
                return;
            }
            g.setColor(clear);
            g.fillRect(0, 0, width, height);

            if (mDockBorderTopImage != null && mDockCornerTopImage != null
                    && mDockRightImage != null && mDockCornerBottomImage != null) {
                g.drawImage(mDockBorderTopImage, 0, 0, width - mDockCornerTopImage.getWidth(null), mDockCornerTopImage.getHeight(null), null);
                g.drawImage(mDockCornerTopImage, width - mDockCornerTopImage.getWidth(null), 0, mDockCornerTopImage.getWidth(null), mDockCornerTopImage.getHeight(null), null);
                g.drawImage(mDockRightImage, width - mDockCornerTopImage.getWidth(null), mDockCornerTopImage.getHeight(null),
                        mDockRightImage.getWidth(null), (height - (mDockCornerTopImage.getHeight(null) + mDockCornerBottomImage.getHeight(null))),
                        null);
                g.drawImage(mDockCornerBottomImage, width - mDockCornerTopImage.getWidth(null), height - mDockCornerBottomImage.getHeight(null),
                        mDockCornerBottomImage.getWidth(null), mDockCornerBottomImage.getHeight(null), null);
                if (mDockBorderBottomImage != null) {
                    g.drawImage(mDockBorderBottomImage, 0, height - mDockBorderBottomImage.getHeight(null),
                            width - mDockCornerTopImage.getWidth(null), mDockBorderBottomImage.getHeight(null), null);
                }

                if (mDockCloseButton != null && mDockCloseButton.length > 0) {
                    // Slice choice: hidden (4) wins over disabled (3), and hover (1) wins over
                    // pressed (2); 0 is the normal state.
                    int index = 0;
                    if (mVisble) {
                        if (!mDisable) {
                            if (mOver || mPressed) {
                                if (mOver) {
                                    index = 1;
                                } else if (mPressed) {
                                    index = 2;
                                } else {
                                    index = 0;
                                }
                            } else {
                                index = 0;
                            }
                        } else {
                            index = 3;
                        }
                    } else {
                        index = 4;
                    }
                    g.drawImage(mDockCloseButton[index], 4, 3, null);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Empty here; the dock's close button calls it right after closeDock, so a subclass can
     * override it to react.
     */
    public void closeAddContactWindow() {

    }
    private long mLastResizeDockContentTime = 0;

    /**
     * Leaves an 18-pixel band at the top and bottom and 18 pixels on the right. A 300 by 400
     * content pane gives bounds (0, 18, 282, 364).
     */
    private void resizeDockContent() {
        try {
            if (mDockWindow != null && mDockOpenFlag) {
                JPanel source = (JPanel) mDockWindow.getContentPane();
                int w = source.getWidth() - 18;
                int h = source.getHeight() - 36;
                int x = 0;
                int y = 18;
                if (mDockContent != null) {
                    mDockContent.setBounds(x, y, w, h);
                    mDockContent.validate();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setBottomOffset(int offset) {
        mBottomOffset = offset;
    }

    public void setDockWidth(int width) {
        mDockWidth = width;
    }

    /**
     * Places the dock flush with this frame's right edge, shifted down by the frame height minus
     * the content height. With the frame at (100, 50), size 400 by 300, content height 278,
     * mDockWidth 0 and mBottomOffset 10, the bounds are (500, 72, 100, 268). getLocationOnScreen
     * throws when the frame is not showing, and that exception is swallowed.
     */
    private void synchronizeWindowPosition() {
        try {
            if (mDockWindow == null || !mDockOpenFlag) {
                return;
            }
            Point p = getLocationOnScreen();
            int x = p.x;
            int y = p.y;
            int w = getWidth();
            int h = getHeight();

            int th = getContentPane().getHeight();

            // Width is never below 100, whatever setDockWidth was given.
            mDockWindow.setBounds(x + w, y + (h - th), Math.max(mDockWidth, 100),
                    th - mBottomOffset);
        } catch (Exception ex) {
        }
    }

}
