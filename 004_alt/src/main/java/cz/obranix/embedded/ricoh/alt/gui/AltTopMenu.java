/*
 * Builds a top-menu window whose header shows a face icon, the session user's name, optional
 * caption lines, a logout button and a back button, and whose button panel renders a menu tree.
 * createGUI fetches the GUI session first, because the header's render, update and setCaption
 * paths read that session field. When the panel renders a tree node that has a parent, it gives
 * the header a BackAction that re-renders the parent. At the root it passes null instead. The
 * header's setBack then moves the face icon, name and captions to make or remove room for the back
 * button.
 */
package cz.obranix.embedded.ricoh.alt.gui;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Tree;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.session.SessionManager;
import cz.obranix.embedded.res.R;
import cz.obranix.embedded.ricoh.gui.components.JPEGButton;
import cz.obranix.embedded.ricoh.gui.utils.LockingListener;
import cz.obranix.embedded.ricoh.gui.utils.TimeOutListener;
import cz.obranix.embedded.ricoh.gui.window.NewMyQWindow;
import cz.obranix.embedded.ricoh.gui.window.NewTopMenu;

import jp.co.ricoh.dsdk.panel.AttributeType;
import jp.co.ricoh.dsdk.panel.Font;
import jp.co.ricoh.dsdk.panel.ImageIcon;
import jp.co.ricoh.dsdk.panel.Label;
import jp.co.ricoh.dsdk.panel.Window;
import jp.co.ricoh.dsdk.panel.event.ActionEvent;

public class AltTopMenu extends NewTopMenu {

    AltHeader altHeader;

    public AltTopMenu(Window rootFrame) {
        super(rootFrame);
    }

    @Override
    public synchronized boolean createGUI() throws Exception {
        // With no GUI session, nothing is rendered and false is returned. Header rendering
        // dereferences session, so this guard must come before it.
        session = SessionManager.getInstance().getGui();
        if(session == null) return false;
        // The header is stored both in the inherited header field and in the typed altHeader.
        // AltButtonPanel casts header back to AltHeader to call setBack.
        header = altHeader = new AltHeader();
        altHeader.render();

        panel = new AltButtonPanel();
        panel.render();
        return true;
    }

    /**
     * This is the callback the back icon runs when pressed. setBack swaps it into an already shown
     * back icon without rebuilding the header.
     */
    public static abstract class BackAction {

        public abstract void execute();
    }

    protected class AltHeader extends Header {
    
        protected MovableLabel name;
        /**
         * Two fixed slots. render fills them in order and leaves unused slots null, and every
         * layout method checks for that.
         */
        protected MovableLabel[] captions = new MovableLabel[2];
        protected BackIcon back;
        protected ImageIcon faceIcon;
        /**
         * The state starts as UNKNOWN, so the first setBack call, with either a null or a non-null
         * action, always takes the full relayout path rather than an early return.
         */
        protected int backState = BACK_STATE_UNKNOWN;
        public static final int BACK_STATE_UNKNOWN = 0;
        public static final int BACK_STATE_HIDE = 1;
        public static final int BACK_STATE_SHOW = 2;

        protected AltHeader() {
            super();
        }

        /**
         * The label keeps its own x, y, w and h so that setBack can change only x and setBounds
         * can reapply all four.
         */
        protected class MovableLabel extends Label {

            int x, y, w, h;

            public MovableLabel(int x, int y, int w, int h) {
                this.x = x;
                this.y = y;
                this.w = w;
                this.h = h;
            }
        }

        protected class BackIcon extends JPEGButton {

            private BackAction action;

            public BackIcon() {
                super("new_back");

                addActionListener(new LockingListener() {

                    @Override
                    public void action(ActionEvent actionEvent) {

                        // With an action set, execute runs and this listener does not release the
                        // lock. With none, it releases the lock taken by LockingListener so the
                        // panel is not left locked.
                        if(action != null) action.execute();
                        else LockingListener.releaseLock();
                    }
                });
            }

            public void setAction(BackAction action) {
                this.action = action;
            }
        }

        @Override
        public void render() {
            // The back icon is created here but added only at the end of render. setBack later
            // removes it and re-adds it only when an action is shown.
            back = new BackIcon();

            faceIcon = NewMyQWindow.imageIconFromResource("new_topmenu_icon_face", "jpg");
            // The icon sits 2 px from the left and is centred vertically. For example, a header
            // height of 60 and an icon size of 40 give y = 10.
            faceIcon.paintIcon(
                    AltTopMenu.this,
                    2,
                    (R.d.tm_HEADER_HEIGHT - R.d.tm_ICON_SIZE) / 2
                    );

            // Caption lines appear only when credit or quota is enabled. Otherwise the name is
            // drawn alone in a larger font.
            if(session.getCredit().isEnabled() || session.getQuota().isEnabled()) {
                // draw name with caption lines below it
                int x = R.d.tm_ICON_SIZE + R.d.tm_header_name_padding_x + R.d.tm_header_offset_x;
                Language.Msg[] caption = Language.getInstance().getCaptionMsg(session);
                // The block height is one name line plus one line per caption, each with a 1 px
                // gap. With F16_HEIGHT 16 and two captions that is 16 + 17 * 2 = 50, and y centres
                // this block in the header.
                int height = R.d.F16_HEIGHT + (R.d.F16_HEIGHT + 1) * caption.length;

                int y = (R.d.tm_HEADER_HEIGHT - height) / 2;

                name = new MovableLabel(
                        x,
                        y,
                        R.d.tm_header_name_w,
                        R.d.F16_HEIGHT
                        );
                name.setFont(Font.F16);

                for(int i = 0; i < caption.length; i++) {
                    Language.Msg c = caption[i];
                    // Each caption sits a fixed 17 px below the previous line, so the first
                    // caption starts just under the name.
                    y = y + 17;
                    captions[i] = new MovableLabel(
                            R.d.tm_ICON_SIZE + R.d.tm_header_name_padding_x + R.d.tm_header_offset_x,
                            y,
                            R.d.tm_header_name_w,
                            R.d.tm_header_name_double_h);
                    captions[i].setFont(Font.F16);
                    captions[i].setAttributeColor(captionColor);
                    setCaption(captions[i], c);
                    AltTopMenu.this.add(captions[i]);
                }
            } else {
                // draw only name
                name = new MovableLabel(
                        R.d.tm_ICON_SIZE + R.d.tm_header_offset_x + R.d.tm_header_name_padding_x,
                        (R.d.tm_HEADER_HEIGHT - R.d.tm_header_name_single_h) / 2,
                        R.d.tm_header_name_w,
                        R.d.tm_header_name_single_h
                        );
                name.setFont(Font.F24);
            }

            // This applies the stored coordinates, so it must run after name and the captions have
            // been created.
            setBounds();
            name.setText(session.getName());
            name.setAttributeColor(R.c.whiteOnBlack);
            AltTopMenu.this.add(name);

            JPEGButton logout = new JPEGButton("new_topmenu_logout");
            logout.setBounds(
                    (R.d.WINDOW_WIDTH - R.d.tm_ICON_SIZE),
                    (R.d.tm_HEADER_HEIGHT - R.d.tm_ICON_SIZE) / 2,
                    R.d.tm_ICON_SIZE,
                    R.d.tm_ICON_SIZE
                    );

            // Pressing logout disposes this window and then requests the logout GUI state through
            // setIfValid.
            logout.addActionListener(new TimeOutListener() {
                @Override
                public void action(ActionEvent actionEvent) {
                    Logger.info("Logout button pressed, logout");
                    AltTopMenu.this.dispose();
                    GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
                }
            });

            // Back sits at x = 0 with the same vertical centring as the icons, and logout sits
            // flush with the right window edge.
            back.setBounds(
                    0,
                    (R.d.tm_HEADER_HEIGHT - R.d.tm_ICON_SIZE) / 2,
                    R.d.tm_ICON_SIZE,
                    R.d.tm_ICON_SIZE
                    );
            AltTopMenu.this.add(logout);
            AltTopMenu.this.add(back);
        }

        protected void setBounds() {
            name.setBounds(name.x, name.y, name.w, name.h);
            for(int i = 0; i < captions.length; i++) {

                MovableLabel c = captions[i];
                if(c != null) c.setBounds(c.x, c.y, c.w, c.h);
            }
        }

        /**
         * A null action hides the back icon and a non-null one shows it. When the requested state
         * matches backState, the method returns early, only swapping the action in the show case.
         * Hidden, the name x is ICON + padding + offset. Shown, it is 2 * (ICON + padding) +
         * offset, so text shifts right by one icon plus padding. The face icon likewise moves from
         * offset to offset + ICON + offset.
         */
        public void setBack(BackAction action) {

            if(action == null && backState == BACK_STATE_HIDE) return;

            if(action != null && backState == BACK_STATE_SHOW) {

                back.setAction(action);
                return;
            }

            // The face icon, name, back icon and captions are all taken off the window here. Each
            // is re-added below only after its new x is set.
            faceIcon.removeIcon(AltTopMenu.this);

            AltTopMenu.this.remove(name);
            AltTopMenu.this.remove(back);
            // The action is set even when hiding. A null action makes the back listener release
            // the lock itself.
            back.setAction(action);

            if(captions[0] != null) AltTopMenu.this.remove(captions[0]);
            if(captions[1] != null) AltTopMenu.this.remove(captions[1]);

            if(action == null) {

                faceIcon.paintIcon(
                        AltTopMenu.this,
                        R.d.tm_header_offset_x,
                        (R.d.tm_HEADER_HEIGHT - R.d.tm_ICON_SIZE) / 2
                        );

                name.x = R.d.tm_ICON_SIZE
                        + R.d.tm_header_name_padding_x
                        + R.d.tm_header_offset_x;
                if(captions[0] != null)
                    captions[0].x = R.d.tm_ICON_SIZE
                    + R.d.tm_header_name_padding_x
                    + R.d.tm_header_offset_x;
                if(captions[1] != null)
                    captions[1].x = R.d.tm_ICON_SIZE
                    + R.d.tm_header_name_padding_x
                    + R.d.tm_header_offset_x;

                backState = BACK_STATE_HIDE;
            } else {

                AltTopMenu.this.add(back);

                faceIcon.paintIcon(
                        AltTopMenu.this,
                        R.d.tm_header_offset_x
                        + R.d.tm_ICON_SIZE
                        + R.d.tm_header_offset_x,
                        (R.d.tm_HEADER_HEIGHT - R.d.tm_ICON_SIZE) / 2
                        );

                name.x = R.d.tm_ICON_SIZE
                        + R.d.tm_header_name_padding_x
                        + R.d.tm_ICON_SIZE
                        + R.d.tm_header_name_padding_x
                        + R.d.tm_header_offset_x;
                if(captions[0] != null)
                    captions[0].x = R.d.tm_ICON_SIZE
                    + R.d.tm_header_name_padding_x
                    + R.d.tm_ICON_SIZE
                    + R.d.tm_header_name_padding_x
                    + R.d.tm_header_offset_x;
                if(captions[1] != null)
                    captions[1].x = R.d.tm_ICON_SIZE
                    + R.d.tm_header_name_padding_x
                    + R.d.tm_ICON_SIZE
                    + R.d.tm_header_name_padding_x
                    + R.d.tm_header_offset_x;

                backState = BACK_STATE_SHOW;
            }
            if(captions[0] != null)
                AltTopMenu.this.add(captions[0]);
            if(captions[1] != null)
                AltTopMenu.this.add(captions[1]);

            AltTopMenu.this.add(name);
            // The changed x values only take effect once setBounds reapplies them, and repaint
            // then draws everything at the new positions.
            setBounds();
            repaint();
        }

        @Override
        protected void repaint() {
            name.repaint();
            for(int i = 0; i < captions.length; i++) {
                MovableLabel c = captions[i];
                if(c != null) c.repaint();
            }
            faceIcon.repaintIcon(AltTopMenu.this);
        }

        @Override
        protected void setCaption(Label caption, Language.Msg msg) {

            // A level 1 message is drawn plain and a level 2 message inverse. Any other level is
            // drawn gray.
            caption.setText(msg.text);
            caption.setAttributeType(
                    (msg.level == 1
                    ? AttributeType.NONE
                    : (msg.level == 2
                    ? AttributeType.INVERSE
                    : AttributeType.GRAY) ));
        }

        @Override
        public void update() {

            // Existing captions are refreshed with fresh messages. The loop stops at the first
            // null slot, so no labels are created here when render made none.
            Language.Msg[] m = Language.getInstance().getCaptionMsg(session);
            for(int i = 0; i < m.length; i++) {

                Language.Msg msg = m[i];
                Label caption = captions[i];
                if(caption == null) break;
                setCaption(caption, msg);
                caption.repaint();
            }
        }
    }

    protected class AltButtonPanel extends ButtonPanel {

        protected AltButtonPanel() {
            super();
        }

        @Override
        public void renderTree(final Tree menu) {

            Logger.debug("Rendering Tree, count: " + menu.getChildCount() + " parent: " + menu.getParent());

            dispose();

            int leaves = menu.getChildCount();

            if(leaves <= 9) renderOnePage(menu);
            else renderTwoPages(menu);

            // The back action re-renders the parent, which calls setBack again. Repeated presses
            // therefore climb level by level until the root, where the back icon is hidden.
            if(menu.getParent() != null) {

                ((AltHeader) header).setBack(new BackAction() {

                    @Override
                    public void execute() {
                        AltButtonPanel.this.renderTree(menu.getParent());
                        AltButtonPanel.this.show();
                    }
                });
            } else {

                ((AltHeader) header).setBack((BackAction) null);
            }
        }
    }
}
