/*
 * Lays out a paged list window: a black header row with a title, a content window below the header
 * and to the left, and a right-hand column with page-up, page-down, a page counter and an optional
 * OK button. Subclasses supply createPanel, which installs a PageBuilder. The builder asks the
 * subclass for a count and for one Container per visible index, and stacks those rows in its own
 * window. createGUI fixes the order: header, paginator widgets, panel, counter, then adding the
 * paginator. A SearchQuery collects typed text and calls its update after a short delay, and a
 * SearchBar opens a soft keyboard that writes into the window's query.
 */
package cz.obranix.embedded.ricoh.gui.window;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.res.QuickColor;
import cz.obranix.embedded.res.R;
import static cz.obranix.embedded.res.R.d;
import static cz.obranix.embedded.res.R.f;
import cz.obranix.embedded.ricoh.gui.components.CenteredJPEGButton;
import cz.obranix.embedded.ricoh.gui.utils.LockingListener;
import cz.obranix.embedded.ricoh.gui.utils.RicohComponent;
import cz.obranix.embedded.ricoh.gui.utils.TimeOutListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.ricoh.dsdk.panel.Button;
import jp.co.ricoh.dsdk.panel.Color;
import jp.co.ricoh.dsdk.panel.Font;
import jp.co.ricoh.dsdk.panel.HorizontalAlignment;
import jp.co.ricoh.dsdk.panel.ImageIcon;
import jp.co.ricoh.dsdk.panel.Label;
import jp.co.ricoh.dsdk.panel.Pattern;
import jp.co.ricoh.dsdk.panel.SoftKeyboard;
import jp.co.ricoh.dsdk.panel.SoftKeyboardOpenException;
import jp.co.ricoh.dsdk.panel.Text;
import jp.co.ricoh.dsdk.panel.Window;
import jp.co.ricoh.dsdk.panel.event.ActionEvent;
import jp.co.ricoh.dsdk.panel.event.KeyAdapter;
import jp.co.ricoh.dsdk.panel.event.KeyEvent;

abstract class NewPaginatorWindow extends NewMyQWindow {

    public static final Color GREEN_BG = new Color(51, 153, 153);



    /**
     * Zero-based index of the page shown. The paging buttons change it, and it stays between 0 and
     * getPageCount() only because updatePageCount disables the buttons at both ends.
     */
    protected int page = 0;
    protected Label pageLabel;
    protected CenteredJPEGButton pgUp;
    protected CenteredJPEGButton pgDown;
    protected PageBuilder pageBuilder;
    private CenteredJPEGButton ok;
    /**
     * Used by SearchBar and dispose. It stays null unless a subclass assigns it, yet SearchBar's
     * keyboard listener and updateText dereference it, so it must be set before a SearchBar is
     * used.
     */
    protected SearchQuery query;

    public NewPaginatorWindow(Window owner) {
        super(owner);
        setWindowBGColor(Color.WHITE);
        setWindowFGColor(Color.WHITE);
    }

    /**
     * The page rows live in a separate child window, so that window has to be shown along with
     * this one.
     */
    public void show() {
        super.show();
        if (null != pageBuilder) {
            pageBuilder.show();
        }

    }

    /**
     * Cancelling the query's Timer stops its background thread and drops any pending search task,
     * in addition to releasing the page window.
     */
    public void dispose() {
        super.dispose();
        if (null != pageBuilder) {
            pageBuilder.dispose();
        }
        if (null != query) {
            query.timer.cancel();
        }
    }

    public void removeAll() {
        super.removeAll();
        if (null != pageBuilder) {
            pageBuilder.removeAll();
        }
    }

    /**
     * Builds the paging controls but does not add them; addPaginator does that later in createGUI.
     * Page-up starts disabled because page starts at 0. Both buttons only move page and call
     * refreshPanel, which here refreshes the counter and button states but does not rebuild the
     * rows.
     */
    protected void createPaginator() {
        pgUp = new CenteredJPEGButton("new_pgup");
        pageLabel = new Label();
        pgDown = new CenteredJPEGButton("new_pgdown");
        pgUp.setEnabled(false);
        pgUp.addActionListener(new TimeOutListener() {
            public void action(ActionEvent actionEvent) {
                page--;
                refreshPanel();
            }
        });

        pgDown.setEnabled(true);
        pgDown.addActionListener(new TimeOutListener() {
            public void action(ActionEvent actionEvent) {
                page++;
                refreshPanel();
            }
        });

        pageLabel.setHorizontalAlignment(HorizontalAlignment.CENTER);
        pageLabel.setFont(Font.F16);
        pageLabel.setAttributeColor(R.c.blackOnWhite);
        setPaginatorBounds();
    }

    protected void addPaginator() {
        add(pgDown);
        add(pgUp);
        add(pageLabel);
    }

    /**
     * Places each control in the right-hand column, in a row whose top is its offset times the
     * line height. The label is centred vertically in its row: with a 40-pixel line and a 16-pixel
     * font it would get a 12-pixel top margin.
     */
    protected void setPaginatorBounds() {
        pgUp.setBounds(d.WINDOW_WIDTH - d.pw_BUTTON_WIDTH,
                d.pw_container_offset_pgup * d.pw_LINE_HEIGHT,
                d.pw_BUTTON_WIDTH, d.pw_LINE_HEIGHT,
                d.pw_ICON_SIZE, d.pw_ICON_SIZE);
        pgDown.setBounds(d.WINDOW_WIDTH - d.pw_BUTTON_WIDTH,
                d.pw_container_offset_pgdown * d.pw_LINE_HEIGHT,
                d.pw_BUTTON_WIDTH, d.pw_LINE_HEIGHT,
                d.pw_ICON_SIZE, d.pw_ICON_SIZE);
        pageLabel.setBounds(d.WINDOW_WIDTH - d.pw_BUTTON_WIDTH,
                d.pw_container_offset_pglabel * d.pw_LINE_HEIGHT + (d.pw_LINE_HEIGHT - d.F16_HEIGHT) / 2,
                d.pw_BUTTON_WIDTH - 1, d.F16_HEIGHT);

    }

    /**
     * Subclasses override this to say whether OK may be pressed; both updateOKButton and
     * addOKButton read it.
     */
    public boolean isReady() {
        return true;
    }

    /**
     * Does nothing until addOKButton has created the button, so subclasses may call it at any
     * point during setup.
     */
    protected void updateOKButton(){
        if (ok == null) {
            return;
        }
        ok.setEnabled(isReady());
        ok.repaint();
    }

    protected void addOKButton(){
        ok = new CenteredJPEGButton("new_pg_ok");
        ok.setBounds(d.WINDOW_WIDTH - d.pw_BUTTON_WIDTH , d.pw_container_offset_ok * d.pw_LINE_HEIGHT,
                d.pw_BUTTON_WIDTH, d.pw_LINE_HEIGHT, d.pw_ICON_SIZE, d.pw_ICON_SIZE);
        // releaseLock is called only when onOK returns true; with a false result the listener does
        // not call it here.
        ok.addActionListener(new LockingListener() {
            public void action(ActionEvent actionEvent) {
                if (onOK()) {
                    releaseLock();
                }
            }
        });
        ok.setEnabled(isReady());
        add(ok);
    }

    protected boolean onOK(){
        return true;
    }

    /**
     * createPaginator runs before createPanel so that pageLabel and the buttons exist when
     * updatePageCount reads them, but they are added to the window only after the panel. A false
     * result from the header or the panel stops setup before the counter is updated.
     */
    public boolean createGUI() throws Exception{
        if (!createHeader()) {
            return false;
        }
        if (isPaginatorVisible()) {
            createPaginator();
        }
        if (!createPanel()){
            return false;
        }
        updatePageCount();
        if (isPaginatorVisible()) {
            addPaginator();
        }
        repaint();
        return true;
    }

    protected boolean isPaginatorVisible(){
        return true;
    }

    /**
     * The label shows one-based numbers. With page 0 and a last index of 2 it reads 1/3, with
     * page-up disabled and page-down enabled. On page 2, page-down is disabled.
     */
    protected void updatePageCount(){
        if (!isPaginatorVisible()) {
            return;
        }
        pageLabel.setText((page + 1) + "/" + (getPageCount() + 1));
        pgUp.setEnabled(page != 0);
        pgDown.setEnabled(page != getPageCount());
        pageLabel.repaint();
        pgUp.repaint();
        pgDown.repaint();
    }

    /**
     * Returns the index of the last page, not the number of pages. The int division already yields
     * the floor before conversion. With 5 rows per page, 12 items give (12-1)/5 = 2, meaning three
     * pages, and 10 items give 1, meaning two pages. Zero items, or no builder, give 0, so one
     * empty page is reported.
     */
    private final int getPageCount() {
        if (pageBuilder == null) {
            return 0;
        }

        final int count = pageBuilder.getCount();
        if (count == 0) {
            return 0;
        }

        final double pageCount = (count - 1)/ d.pw_container_count;
        return (int) Math.ceil(pageCount);
    }

    protected abstract boolean createPanel();


    /**
     * Draws a full-width black bar one line high and puts the title on it. The title starts one
     * button width plus 5 pixels in, which leaves the left slot free for a header button such as a
     * subclass's back button.
     */
    protected boolean createHeader() {
        Pattern headerBG = new Pattern(0, 0, d.WINDOW_WIDTH, d.pw_LINE_HEIGHT, Pattern.Type.ALL0);
        headerBG.setAttributeColor(new QuickColor(Color.BLACK, Color.BLACK));
        add(headerBG);
        createLabel();
        return true;
    }

    protected void createLabel() {
        Label label = new Label(getLabel());
        label.setBounds(d.pw_BUTTON_WIDTH + 5, (d.pw_LINE_HEIGHT - d.F24_HEIGHT) / 2, d.pw_pagelabel_w, d.F24_HEIGHT);
        label.setAttributeColor(R.c.whiteOnBlack);
        label.setFont(f.pw_label);

        add(label);
    }

    abstract String getLabel();

    public void refreshPanel() {
        updatePageCount();
    }

    /**
     * Owns a separate window for the current page's rows and the list of Containers placed on it,
     * so the previous page's rows can be removed before the next page is built.
     */
    abstract class PageBuilder {
        final protected RicohWindow pageWindow;
        protected List containers = new ArrayList();


        /**
         * setWindowBounds is called from this constructor, so an override runs before the
         * subclass's own field initializers and constructor body.
         */
        public PageBuilder() {
            pageWindow = new RicohWindow(NewPaginatorWindow.this);
            setWindowBounds();
            pageWindow.setWindowBGColor(Color.WHITE);
            pageWindow.setWindowFGColor(Color.WHITE);
        }

        // override this to add custom positions
        protected void setWindowBounds(){
            // Default area: below the header row, left of the button column, down to the bottom of
            // the screen.
            pageWindow.setBounds(0, d.pw_LINE_HEIGHT, d.WINDOW_WIDTH - d.pw_BUTTON_WIDTH, d.WINDOW_HEIGHT - d.pw_LINE_HEIGHT);
        }

        // build the page
        public void build() {
            // Removes the previous page's rows first; without this step, rows from both pages
            // would stay in the window.
            clearContainers();


            for (int i = 0; i < d.pw_container_count; i++) {
                //get right container
                final int j = page * d.pw_container_count + i;
                if (getCount() <= j) {
                    break;
                }
                final Container container = getContainer(j);
                // A null container leaves its slot empty, and later rows still keep their own slot
                // positions.
                if (container != null) {
                    //set bounds and add
                    container.setBounds(0, i * d.pw_LINE_HEIGHT, pageWindow.getWidth(), d.pw_LINE_HEIGHT);
                    pageWindow.add(container);
                    containers.add(container);
                }
            }

        }

        /**
         * Detaches only the containers this builder added, then starts a fresh list.
         */
        private void clearContainers() {
            for (int i = 0; i < containers.size(); i++) {
                Container container = (Container) containers.get(i);
                pageWindow.remove(container);
            }
            containers = new ArrayList();
        }

        abstract Container getContainer(int i);
        abstract int getCount();

        public void show(){
            pageWindow.show();
        }

        public void dispose(){
            pageWindow.dispose();
            clearContainers();
            pageWindow.removeAll();
        }

        public void removeAll(){
            clearContainers();
            pageWindow.removeAll();
        }
    }

    /**
     * Accumulates search text. add delays the update, while set applies it at once. When triggered
     * by add, update runs on the Timer's thread; when triggered by set, it runs on the caller's
     * thread.
     */
    abstract class SearchQuery {
        String query = "";
        Timer timer = new Timer();
        TimerTask searchTask;

        /**
         * Each call cancels the still-pending task and schedules a new one 300 ms out. Typing a, b
         * and c in quick succession therefore triggers a single update with abc.
         */
        public void add(String text) {
            query = query + text;
            if (searchTask != null) {
                searchTask.cancel();
            }
            searchTask = new SearchTask();
            timer.schedule(searchTask, 300L /* 0.3s */);
        }

        /**
         * Replaces the text, drops any pending delayed update and calls update immediately; clear
         * uses this with an empty string.
         */
        public void set(String text){
            query = text;
            if (searchTask != null) {
                searchTask.cancel();
            }
            searchTask = null;
            update();
        }

        public boolean isEmpty(){
            return Utils.isNullOrEmpty(query);
        }

        abstract void update();

        private class SearchTask extends TimerTask {
            public void run() {
                update();
            }
        }

        public void clear() {
            set("");
        }
    }

    /**
     * A search field built from separate widgets. A transparent button over the whole area opens
     * the soft keyboard, and a grey one-pixel underline sits just below it. Either the placeholder
     * or the entered text is visible, never both.
     */
    class SearchBar implements RicohComponent {
        private final Pattern line = new Pattern(0,0,0,0, Pattern.Type.ALL0);
        private final ImageIcon icon;
        private final Button button;
        private final Label text;
        private final Label placeholder;
        private int x;
        private int y;
        private int w;
        private int h;
        public final SoftKeyboard sk;

        public SearchBar() {
            line.setAttributeColor(new QuickColor(Color.GRAY, Color.GRAY));
            placeholder = new Label(Language.MSG_ENTER_QUERY);
            placeholder.setAttributeColor(new QuickColor(Color.GRAY, Color.BLACK));
            placeholder.setFont(Font.F16);
            text = new Label();
            text.setFont(Font.F16);
            text.setVisible(false);
            text.setAttributeColor(R.c.whiteOnBlack);
            icon = NewMyQWindow.imageIconFromResource("new_icon_search", "jpg");

            sk = new SoftKeyboard(NewPaginatorWindow.this, new Text(Language.MSG_ENTER_QUERY));
            sk.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent keyEvent) {
                    super.keyPressed(keyEvent);
                    // On key code 250, the keyboard's text replaces the outer query through set,
                    // which updates immediately, and then the labels are refreshed.
                    if (keyEvent.getKeyCode() == 250) {
                        query.set(sk.getStrdata());
                        updateText();
                    }
                }
            });
            button = createTransparentButton();
            button.addActionListener(new TimeOutListener(){
                public void action(ActionEvent actionEvent) {
                    try {
                        sk.show();
                    } catch (SoftKeyboardOpenException e) {
                        Logger.error("Error opening soft keyboard");
                    }
                }
            });
        }


        /**
         * Shows the entered text when the query is non-empty and the placeholder otherwise. It
         * also passes the text to the keyboard as its echo.
         */
        public void updateText() {
            text.setText(query.query);
            text.setVisible(!Utils.isNullOrEmpty(query.query));
            text.repaint();
            placeholder.setVisible(Utils.isNullOrEmpty(query.query));
            placeholder.repaint();
            sk.setEcho(query.query);
        }

        /**
         * Stores the area because addToWindow draws the icon at a position computed from it, so
         * setBounds must be called before addToWindow.
         */
        public void setBounds(int x, int y, int w, int h){
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            button.setBounds(x,y,w,h);
            line.setBounds(x , y + h, w, 1);
            placeholder.setBounds(x + d.pw_label_x, y + h - d.pw_label_y, w - d.pw_label_x, d.F16_HEIGHT);
            text.setBounds(x + d.pw_label_x, y + h - d.pw_label_y, w - d.pw_label_x, d.F16_HEIGHT);
        }

        public void addToWindow(Window window){
            window.add(line);
            window.add(placeholder);
            window.add(text);
            window.add(button);
            icon.paintIcon(window, x, y + h - d.pw_label_x);
        }

        public void removeFromWindow(Window window){
            window.remove(line);
            window.remove(placeholder);
            window.remove(text);
            window.remove(button);
            icon.removeIcon(window);
        }
    }

    /**
     * Base for one list row. A transparent button covering the row forwards taps to buttonAction,
     * and a one-pixel grey divider marks the row's bottom. Subclasses add widgets by extending
     * setBounds, addToWindow and removeFromWindow and calling super.
     */
    static abstract class Container implements RicohComponent {
        protected int x;
        protected int y;
        protected int w;
        protected int h;
        private final Pattern divider = new Pattern(0, 0, 0, 0, Pattern.Type.ALL0);
        protected Window window;
        protected Button button;

        public void addToWindow(Window window) {
            this.window = window;
            window.add(divider);
            window.add(button);
        }

        public void removeFromWindow(Window window) {
            window.remove(divider);
            window.remove(button);
        }


        public Container() {
            divider.setAttributeColor(new QuickColor(Color.GRAY, Color.GRAY));
            button = createTransparentButton();
            button.addActionListener(new TimeOutListener(){
                public void action(ActionEvent actionEvent) {
                    buttonAction();
                }
            });
        }

        abstract void buttonAction();

        public void setBounds(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            // The divider's position comes from the fixed line height, not from h. It therefore
            // sits on the row's last pixel line only when h equals the line height, which is what
            // PageBuilder.build passes.
            divider.setBounds(x, y + (d.pw_LINE_HEIGHT - 1), w, 1);
            button.setBounds(x, y, w, h);
        }
    }
}
