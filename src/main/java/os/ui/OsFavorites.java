/*
 * Builds an undecorated frame used as a bar that can hide to a thin edge strip. Content nests as
 * frame pane, then a wrapper panel with 4-pixel insets that draws an outline through an
 * overridable hook, then an AWT Panel, then an inner JPanel that getContentPane returns, so
 * callers add components to the innermost panel. With bar mode on, hiding the bar shows a 3-pixel
 * always-on-top strip at its right edge, and hovering that strip shows the bar again. Disposing
 * the bar disposes the strip too.
 */
package os.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

public class OsFavorites extends OsFrame {
	
	private OsFrame mOutlineWindow = null;
	private Panel mNativeContent = null;
	private JPanel mJavaContent = null;
	private JPanel mJavaWrapperContent = null;
	private boolean mIsBarClosed = true;
	private Point mLastVisibleLocation = null;
	private OsFrame mHideFrame = null;
	private boolean mFavoritsBarModeEnable = false;
	
	public OsFavorites() {
		try {			
			mHideFrame = new OsFrame();
			mHideFrame.setAlwaysOnTop(true);
			mHideFrame.setNativeOpaque(false);
			mHideFrame.setUndecorated(true);
			mHideFrame.setNativeClearBackground(true);
			
			
			setUndecorated(true);
			mResizeShowed = false;
			mClearBackground = true;

			((JPanel)super.getContentPane()).setLayout(new BorderLayout());
			mJavaWrapperContent = new JPanel(new BorderLayout()) {
				@Override
				public Insets getInsets() {
					// Fixed 4-pixel insets match the 4-pixel offset and 8-pixel shrink in
					// synchronizeSurfaces.
					return new Insets(4, 4, 4, 4);
				}
				
				@Override
				public void paint(Graphics g) {
					super.paint(g);
					// Drawn after the children, with width and height less one so the outline fits
					// inside the bounds, e.g. 199 by 99 for a 200 by 100 panel.
					onDrawOutlineBorder(g, mJavaWrapperContent.getWidth() - 1, mJavaWrapperContent.getHeight() - 1);
				}
			};
			
			// hovering the hidden bar's edge strip shows the bar again
			mHideFrame.getContentPane().addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					onMouseEnter();
				}
			});
			
			mNativeContent = new Panel(new BorderLayout());
			mJavaContent = new JPanel(new BorderLayout()); 
			mNativeContent.add(mJavaContent, BorderLayout.CENTER);
			
			mJavaWrapperContent.add(mNativeContent, BorderLayout.CENTER);			
			((JPanel)super.getContentPane()).add(mJavaWrapperContent, BorderLayout.CENTER);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public Panel getNativeWrapperContent() {
		return mNativeContent;
	}

	public JPanel getWrapperContent() {
		return mJavaWrapperContent;
	}
    
	/**
	 * Only read when the bar is hidden, to decide whether the edge strip appears.
	 */
	public void setFavoriteBarModeEnable(boolean autoHide) {
		mFavoritsBarModeEnable = autoHide;
	}	

	private void onMouseEnter() {
		try {
			if (!isVisible()) {
				setVisible(true);
			}
		} catch (Exception e) {}
	}
	
	@Override
	public void setVisible(boolean flag) {
		try {
			if (!flag) {
				if (mFavoritsBarModeEnable) {
					// Example: a bar at (100, 50), 200 wide and 300 high, gets a strip at (297,
					// 50) of 3 by 300, over its rightmost three columns. getLocationOnScreen
					// throws if the frame is not showing; that is caught and no strip appears.
					Point p = getLocationOnScreen();
					int w = getWidth();
					mHideFrame.setBounds(p.x + w - 3, p.y, 3, getHeight());	
					mHideFrame.setVisible(true);
				}
			} else {
				mHideFrame.setVisible(false);
			}
		} catch (Exception e) {}
		// Outside the try, so the bar's own visibility changes even if strip handling fails.
		super.setVisible(flag);
	}

	/**
	 * The edge strip goes with the bar.
	 */
	@Override
	public void dispose() {
		mHideFrame.dispose();
		super.dispose();
	}

	@Override
	public Container getContentPane() {
		return mJavaContent;
	}
	
	protected void onDrawOutlineBorder(Graphics g, int w, int h) {}
	
	/**
	 * Places the native panel inset by 4 on each side, e.g. a 200 by 100 frame gives bounds (4, 4,
	 * 192, 92).
	 */
	private void synchronizeSurfaces() {
		try {
			int w = getWidth();
			int h = getHeight();
			int x = 4;
			int y = 4;
			w -= 8;
			h -= 8;
			mNativeContent.setBounds(x, y, w, h);
			System.err.println("Resize os favorites " + x + " " + y + " " + w + " " + h);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
