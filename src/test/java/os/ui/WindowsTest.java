/*
 * Drives os.ui window classes on a real, non-headless display after loading the native library
 * once. Tests show windows and then poll with waitFor, because the window system applies bounds
 * and visibility asynchronously. mouse sends synthetic events straight to a component on the event
 * thread and returns after its listeners ran, so the next assertion sees their effect. buttonState
 * reads which of the dock's close-button frames was drawn, using marker pixels the dock test puts
 * in its button image. Two tests override methods in anonymous subclasses to record calls instead
 * of checking the screen.
 */
package os.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import os.OSManager;

class WindowsTest {

    @BeforeAll
    static void load() {
        assertTrue(OSManager.loadLibrary(null));
    }

    /**
     * Polls every 20 ms up to 300 times, about 6 s, then asserts once more so that a condition
     * still false fails the test.
     */
    static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void mouse(Component target, int id, int x, int y) throws Exception {
        // dispatchEvent delivers to the component's listeners without the system pointer, and
        // invokeAndWait returns only after that has run on the event thread; modifiers are 0 and
        // the click count is 1.
        SwingUtilities.invokeAndWait(() -> target.dispatchEvent(
                new MouseEvent(target, id, System.currentTimeMillis(), 0, x, y, 1, false)));
    }

    /** The state frame that the dock draws for its close button, at (4, 3). */
    static int buttonState(OsFrame dock) {
        // Each 14-pixel frame of the test's button image has a marker in its top-left pixel whose
        // blue value is state + 1; drawn at (4, 3), that marker is read back and 1 is taken off.
        // Example: the disabled frame, state 3, has blue 4 and gives 3, while an undrawn,
        // transparent pixel gives -1.
        BufferedImage drawn = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
        dock.drawDockBorder(drawn.getGraphics(), 100, 100);
        return (drawn.getRGB(4, 3) & 0xff) - 1;
    }

    @Test
    void dockSitsAtTheFramesRightEdgeAndItsButtonClosesIt() throws Exception {
        OsFrame frame = new OsFrame();
        frame.setBounds(50, 40, 400, 300);
        frame.setVisible(true);
        waitFor(frame::isShowing);
        frame.setHandCursor();
        assertEquals(Cursor.HAND_CURSOR, frame.getCursor().getType());

        BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
        // Five 14 x 14 frames side by side; frame state is marked at (state * 14, 0) with blue
        // state + 1, the value buttonState reads.
        BufferedImage button = new BufferedImage(70, 14, BufferedImage.TYPE_INT_ARGB);
        for (int state = 0; state < 5; state++) {
            button.setRGB(state * 14, 0, 0xff000000 | (state + 1));
        }
        frame.setDockWindow(new JFrame(), image, image, image, image, image, button);
        frame.setBottomOffset(10);
        frame.openDock();
        assertTrue(frame.isOpenDock());
        // The dock is the window holding mDockContent; it is itself an OsFrame, which buttonState
        // needs.
        Window dock = SwingUtilities.getWindowAncestor(frame.mDockContent);
        Point p = frame.getLocationOnScreen();
        int th = frame.getContentPane().getHeight();
        // the window system may report the dock's earlier bounds before these
        Rectangle beside = new Rectangle(p.x + 400, p.y + (300 - th), 100, th - 10);
        waitFor(() -> beside.equals(dock.getBounds()));
        frame.setDockButtonEnabled(false);
        // Disabled, the dock draws frame 3, and a click on the button leaves the dock open.
        assertEquals(3, buttonState((OsFrame) dock));
        mouse(dock, MouseEvent.MOUSE_CLICKED, 10, 8);
        assertTrue(frame.isOpenDock());
        frame.setDockButtonEnabled(true);
        assertEquals(0, buttonState((OsFrame) dock));

        // (30, 8) lies right of the 14-pixel button drawn from (4, 3), so it must not close the
        // dock; (10, 8) lies on the button.
        mouse(dock, MouseEvent.MOUSE_CLICKED, 30, 8);
        assertTrue(frame.isOpenDock());
        mouse(dock, MouseEvent.MOUSE_CLICKED, 10, 8);
        assertFalse(frame.isOpenDock());
        // Closing leaves the dock window with zero width.
        assertEquals(0, dock.getWidth());
        frame.destroyWindow();
        frame.dispose();
        assertFalse(frame.mNotified);
    }

    @Test
    void frameGivesItsWindowTheIconSetBeforeAndTheClearBackgroundSetAfter() throws Exception {
        List<Object> calls = new ArrayList<>();
        // Neither override calls super, so the native icon and opacity calls are replaced by
        // recording them in calls.
        OsFrame frame = new OsFrame() {
            @Override
            protected void setWindowIcon(String icon) {
                calls.add(icon);
            }

            @Override
            public void opaque(boolean opaque) {
                calls.add(opaque);
            }
        };
        // The icon is set before the frame is shown; it must have reached setWindowIcon by the
        // time the frame is showing.
        frame.setIconWindow("icon.png");
        frame.setVisible(true);
        waitFor(frame::isShowing);
        assertTrue(calls.contains("icon.png"), calls.toString());
        frame.setNativeClearBackground(true);
        // The last recorded call must be opaque(false), so opacity is turned off after anything
        // that showing the frame did.
        assertEquals(false, calls.get(calls.size() - 1));
        frame.dispose();
    }

    @Test
    void closeAllDialogsHidesDialogsShownEitherWay() throws Exception {
        OsDialog plain = new OsDialog();
        OsDialog raised = new OsDialog();
        plain.setSize(100, 100);
        raised.setSize(100, 100);
        plain.setVisibleWithOutRaising(true);
        raised.setVisibleWithRaising(true);
        assertTrue(plain.isVisible() && raised.isVisible());
        // Static: hides every OsDialog, whether shown with or without raising.
        OsDialog.closeAllDialogs();
        assertFalse(plain.isVisible());
        assertFalse(raised.isVisible());
        plain.dispose();
        raised.dispose();
    }

    @Test
    void favoritesBarLeavesAStripThatBringsItBack() throws Exception {
        // Snapshot of existing windows, since Window.getWindows also lists windows from earlier
        // tests that are hidden or disposed but still reachable.
        List<Window> before = List.of(Window.getWindows());
        OsFavorites bar = new OsFavorites();
        bar.setFavoriteBarModeEnable(true);
        bar.setBounds(100, 100, 200, 100);
        bar.setVisible(true);
        waitFor(bar::isShowing);
        Point p = bar.getLocationOnScreen();
        bar.setVisible(false);
        assertFalse(bar.isVisible());
        List<Window> strips = new ArrayList<>(List.of(Window.getWindows()));
        strips.removeAll(before);
        // What remains must be the one new visible window that hiding the bar leaves behind.
        strips.removeIf(w -> w == bar || !w.isVisible());
        assertEquals(1, strips.size());
        JFrame strip = (JFrame) strips.get(0);
        // A 3-pixel strip on the bar's right edge, as tall as the bar. Example: a bar at (100,
        // 100) on screen gives (297, 100, 3, 100).
        assertEquals(new Rectangle(p.x + 200 - 3, p.y, 3, 100), strip.getBounds());

        // Entering the strip brings the bar back and hides the strip.
        mouse(strip.getContentPane(), MouseEvent.MOUSE_ENTERED, 1, 10);
        assertTrue(bar.isVisible());
        assertFalse(strip.isVisible());
        bar.dispose();
        strip.dispose();
    }

    @Test
    void popupFadesOutAndIsDisposed() throws Exception {
        OsPopup popup = new OsPopup();
        popup.setVisible(true);
        waitFor(popup::isShowing);
        popup.setVisible(false);
        // Hiding starts a fade: the popup is still displayable right after, and is then disposed
        // within waitFor's 6 s.
        assertTrue(popup.isDisplayable());
        waitFor(() -> !popup.isDisplayable());

        // shown again while it fades out, it stays shown
        popup.setVisible(true);
        // The hide comes 300 ms before the next show, so that show lands during the fade; 1600 ms
        // later the popup must still be showing, not disposed.
        Thread.sleep(1500);
        popup.setVisible(false);
        Thread.sleep(300);
        popup.setVisible(true);
        Thread.sleep(1600);
        waitFor(popup::isShowing);
        popup.dispose();
    }

    @Test
    void webViewMessagesReachItsView() throws Exception {
        List<String> reached = new ArrayList<>();
        JWebView view = new JWebView() {
            @Override
            public void sendMessage(int messageID, Object message) throws Exception {
                // Recorded only after super returns, so a message whose send throws is not listed.
                super.sendMessage(messageID, message);
                reached.add(messageID + " " + message);
            }
        };
        view.navigate("http://127.0.0.1/");
        view.setScrollAllow(false);
        // Before the view is in a displayable frame, neither call reaches sendMessage.
        assertTrue(reached.isEmpty());

        Frame frame = new Frame();
        frame.add(view);
        frame.setSize(200, 200);
        frame.setVisible(true);
        waitFor(view::isDisplayable);
        view.navigate("http://127.0.0.1/");
        // Set twice to the same value, yet the expected list holds one scroll message, with null
        // data, and the navigate made before display is not repeated.
        view.setScrollAllow(false);
        view.setScrollAllow(false);
        assertEquals(List.of(JWebView.JCMD_NAVIGATE + " http://127.0.0.1/", JWebView.JCMD_SET_SCROOL_DENIED + " null"),
                reached);
        frame.dispose();
    }
}
