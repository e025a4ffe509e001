// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.panel;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The panel as a desktop window (when not headless): paints the root frame, turns mouse clicks
 * into taps and keyboard keys into panel keys (digits, Enter = 11 OK, Backspace/Escape = 10
 * clear, Home = 88), and asks for soft keyboard text in a small dialog. Taps and keys reach the
 * application on one panel event thread, not on the AWT thread.
 */
final class PanelView extends JComponent {
    static final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "dsdk-panel-events");
        t.setDaemon(true);
        return t;
    });
    static volatile PanelView view;
    private static boolean opened;
    final Frame frame;

    private PanelView(Frame frame) {
        this.frame = frame;
        setPreferredSize(new Dimension(frame.width, frame.height));
        setFocusable(true);
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
                events.execute(() -> frame.tap(e.getX(), e.getY()));
            }
        });
        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                char ch = e.getKeyChar();
                int k = e.getKeyCode();
                int code = ch >= '0' && ch <= '9' ? ch - '0' : k == KeyEvent.VK_ENTER ? 11
                        : k == KeyEvent.VK_BACK_SPACE || k == KeyEvent.VK_ESCAPE ? 10 : k == KeyEvent.VK_HOME ? 88 : -1;
                if (code >= 0) {
                    events.execute(() -> frame.sendKey(code));
                }
            }
        });
    }

    static synchronized void open(Frame frame) {
        if (opened || GraphicsEnvironment.isHeadless()) {
            return;
        }
        opened = true;
        SwingUtilities.invokeLater(() -> {
            view = new PanelView(frame);
            JFrame f = new JFrame("Operation panel " + frame.width + "x" + frame.height);
            f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            f.add(view);
            f.pack();
            f.setResizable(false);
            f.setVisible(true);
            view.requestFocusInWindow();
        });
    }

    static void refresh() {
        PanelView v = view;
        if (v != null) {
            v.repaint();
        }
    }

    static void ask(SoftKeyboard k) {
        PanelView v = view;
        if (v == null) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            JTextField field = k.password ? new JPasswordField(k.echo, 24) : new JTextField(k.echo, 24);
            JOptionPane pane = new JOptionPane(new Object[] {String.valueOf(k.prompt), field},
                    JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
            JDialog dialog = pane.createDialog(v, k.title);
            dialog.addWindowFocusListener(new WindowAdapter() {
                public void windowGainedFocus(WindowEvent e) {
                    field.requestFocusInWindow();
                }
            });
            dialog.setVisible(true);
            String text = Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()) ? field.getText() : null;
            events.execute(() -> k.enter(text));
        });
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setColor(java.awt.Color.BLACK);
        g2.fillRect(0, 0, getWidth(), getHeight());
        frame.paint(g2);
        g2.dispose();
    }
}
