/*
 * Base dialog for a scan profile, where the profile's custom, setting and destination fields each
 * get their own builder and tab. The header shows a tab button only for each non-empty builder.
 * Pressing a tab restyles all three tab buttons and switches the panel to that tab's builder. Fax
 * destinations become editable rows, and the fax server number and recipient share one holder that
 * writes both into the destination together with the session login. The OK button is added after
 * the base GUI, and the dialog is ready only when every required field has a value.
 */
package cz.obranix.embedded.ricoh.gui.window;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.gui.dialog.DialogField;
import cz.obranix.embedded.core.session.ScanProfile;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.res.QuickColor;
import cz.obranix.embedded.res.R;
import cz.obranix.embedded.ricoh.gui.components.CenteredJPEGButton;
import cz.obranix.embedded.ricoh.gui.utils.TimeOutListener;

import java.util.ArrayList;
import java.util.List;

import jp.co.ricoh.dsdk.panel.AttributeType;
import jp.co.ricoh.dsdk.panel.Color;
import jp.co.ricoh.dsdk.panel.Font;
import jp.co.ricoh.dsdk.panel.Label;
import jp.co.ricoh.dsdk.panel.Window;
import jp.co.ricoh.dsdk.panel.event.ActionEvent;
import jp.co.ricoh.dsdk.panel.event.KeyAdapter;
import jp.co.ricoh.dsdk.panel.event.KeyEvent;

public abstract class ProfileWindow extends DialogWindow {
    protected final FieldsBuilder metadataFieldsBuilder;
    protected final SettingsFieldsBuilder settingsFieldsBuilder;
    protected final Session session;
    protected final FieldsBuilder destinationFieldsBuilder;
    protected final ScanProfile scanProfile;

    public ProfileWindow(Window parent, ScanProfile profile, Session session) {
        super(parent);
        // The destination builder makes its rows at once in its constructor, so the destination
        // list is read only here.
        this.destinationFieldsBuilder = new DestinationFieldsBuilder(profile.getDestinationFields());
        this.metadataFieldsBuilder = new FieldsBuilder(profile.getCustomFields());
        this.scanProfile = profile;
        this.settingsFieldsBuilder = new SettingsFieldsBuilder(profile.getSettingFields());
        this.session = session;
    }

    protected boolean createHeader() {
        super.createHeader();
        TabView tabView = new TabView();
        // Each flag says whether that builder has rows, and a tab whose builder is empty gets no
        // button.
        tabView.renderTabs(!metadataFieldsBuilder.isEmpty(), !settingsFieldsBuilder.isEmpty(), !destinationFieldsBuilder.isEmpty());
        Label label = new Label(getLabel());
        label.setBounds(R.d.pw_BUTTON_WIDTH + 10, (R.d.pw_LINE_HEIGHT - R.d.F24_HEIGHT) / 2, 200, R.d.F24_HEIGHT);
        label.setAttributeColor(R.c.whiteOnBlack);
        label.setFont(Font.F24);
        add(label);
        return true;
    }

    /**
     * Left empty because the title label is added in createHeader, so the base dialog does not add
     * a second title.
     */
    protected void createLabel() {
        //do nothing, label is created in createHeader
    }

    String getLabel() {
        return scanProfile.getName();
    }

    public boolean createGUI() throws Exception {
        boolean gui = super.createGUI();
        if (!gui) return false;
        addOKButton();
        return true;
    }

    public boolean isReady() {
        // A field blocks readiness only if it may not be empty and has no value; a profile with no
        // fields is always ready.
        DialogField[] fields = scanProfile.getAllFields();
        for (int i = 0; i < fields.length; i++) {
            DialogField field = fields[i];
            if (!field.isEmptyAllowed() && !field.isValueSet())
                return false;
        }
        return true;
    }

    class TabView {
        public static final int TAB_META = 0;
        public static final int TAB_SETTINGS = 1;
        public static final int TAB_DEST = 2;

        private final Tab metadataTab = new Tab("new_scan_tab_meta");
        private final Tab settingsTab;
        private final Tab destinationsTab;

        /**
         * Tab button; a selected tab shows its non-enabled icon set with no attribute, and an
         * unselected one shows its enabled icons grayed.
         */
        class Tab extends CenteredJPEGButton {
            public Tab(String name) {
                super(name, new QuickColor(Color.BLACK, Color.WHITE, Color.BLACK, Color.BLACK));
            }

            public void setSelected(boolean selected) {
                setEnabledIcons(!selected);
                setAttributeType(selected ? AttributeType.NONE : AttributeType.GRAY);
                repaint();
            }
        }

        class TabListener extends TimeOutListener {
            private final int tab;

            public TabListener(int tab) {
                this.tab = tab;
            }

            public void action(ActionEvent e) {
                switchTab(tab);
            }
        }

        public TabView() {
            metadataTab.addActionListener(new TabListener(TAB_META));
            settingsTab = new Tab("new_scan_tab_settings");
            settingsTab.addActionListener(new TabListener(TAB_SETTINGS));
            destinationsTab = new Tab("new_scan_tab_contacts");
            // The destination tab starts grayed, before renderTabs sets its real state.
            destinationsTab.setAttributeType(AttributeType.GRAY);
            destinationsTab.addActionListener(new TabListener(TAB_DEST));
        }

        public void renderTabs(boolean meta, boolean settings, boolean dest) {
            // Tabs are placed from the right edge leftward, one button width each, in the order
            // meta, settings, destination. E.g. with only meta and destination present, meta sits
            // at WINDOW_WIDTH - width and destination at WINDOW_WIDTH - 2 * width.
            int i = 1;
            // The first tab shown as selected is destination if it has rows, otherwise meta if it
            // has rows, otherwise settings. This sets only the tab looks and does not switch the
            // panel.
            int tab = dest ? TAB_DEST : meta ? TAB_META : TAB_SETTINGS;
            if (meta) {
                metadataTab.setBounds(R.d.WINDOW_WIDTH - R.d.pw_BUTTON_WIDTH * i++, 0, R.d.pw_BUTTON_WIDTH, R.d.pw_LINE_HEIGHT, R.d.pw_ICON_SIZE, R.d.pw_ICON_SIZE);
                metadataTab.setSelected(tab == TAB_META);
                add(metadataTab);
            }
            if (settings) {
                settingsTab.setBounds(R.d.WINDOW_WIDTH - R.d.pw_BUTTON_WIDTH * i++, 0, R.d.pw_BUTTON_WIDTH, R.d.pw_LINE_HEIGHT, R.d.pw_ICON_SIZE, R.d.pw_ICON_SIZE);
                settingsTab.setSelected(tab == TAB_SETTINGS);
                add(settingsTab);
            }
            if (dest) {
                // This uses i without incrementing it because destination is always the last tab
                // placed.
                destinationsTab.setBounds(R.d.WINDOW_WIDTH - R.d.pw_BUTTON_WIDTH * i, 0, R.d.pw_BUTTON_WIDTH, R.d.pw_LINE_HEIGHT, R.d.pw_ICON_SIZE, R.d.pw_ICON_SIZE);
                destinationsTab.setSelected(tab == TAB_DEST);
                add(destinationsTab);
            }
        }

        private void select(int tab) {
            // All three buttons are restyled, including tabs that were never added because their
            // builder was empty.
            metadataTab.setSelected(tab == TAB_META);
            settingsTab.setSelected(tab == TAB_SETTINGS);
            destinationsTab.setSelected(tab == TAB_DEST);
            // Any tab value other than meta or settings falls through to the destination builder.
            FieldsBuilder fieldsBuilder = tab == TAB_META ? metadataFieldsBuilder : tab == TAB_SETTINGS ? settingsFieldsBuilder : destinationFieldsBuilder;
            switchPanel(fieldsBuilder);
        }

        public void switchTab(int tab) {
            select(tab);
        }
    }

    class SettingsFieldsBuilder extends FieldsBuilder {
        public SettingsFieldsBuilder(DialogField[] fields) {
            super(fields);
        }

        /**
         * Each setting field is shown as a list-choice row instead of the default row of
         * FieldsBuilder.
         */
        Container getContainer(int position) {
            return new ListFieldContainer(fields[position]);
        }
    }

    class DestinationFieldsBuilder extends FieldsBuilder {

        /**
         * Rows are kept here instead of being made on demand, so count and emptiness follow these
         * rows and not the raw destination array.
         */
        private List destContainers = new ArrayList();


        public DestinationFieldsBuilder(ScanProfile.Destination[] destinationFields) {
            super(destinationFields);
            for (int i = 0; i < destinationFields.length; i++) {
                ScanProfile.Destination destinationField = destinationFields[i];
                // A fax server destination gets a number row, preceded by a recipient row when the
                // recipient is used. Both rows share one holder so the two values are stored
                // together.
                if (destinationField instanceof ScanProfile.FaxServerDestination) {
                    ScanProfile.FaxServerDestination field = (ScanProfile.FaxServerDestination) destinationField;
                    FaxServerFieldHolder faxServerFieldHolder = new FaxServerFieldHolder(field);
                    if (field.isFaxRecipientUsed()) {
                        destContainers.add(faxServerFieldHolder.new FaxServerRecipientFieldContainer());
                    }
                    destContainers.add(faxServerFieldHolder.new FaxServerNumberFieldContainer());
                }
                // The two instanceof checks are independent, and a destination of neither type
                // adds no row.
                if (destinationField instanceof ScanProfile.FaxRecipientDestination) {
                    ScanProfile.FaxRecipientDestination field = (ScanProfile.FaxRecipientDestination) destinationField;
                    destContainers.add(new FaxRecipientFieldContainer(field));
                }
            }
        }

        class FaxServerFieldHolder {


            /**
             * The holder keeps the typed number and recipient, both starting empty, and writes
             * them as one address with the session login each time either changes.
             */
            private final ScanProfile.FaxServerDestination field;
            private String num = ""; //fax num
            private String rec = ""; //fax recipient
            /**
             * Set by the number row's constructor, which always runs right after the optional
             * recipient row is made. So the recipient row's key listener finds it set before any
             * key arrives.
             */
            private FaxServerNumberFieldContainer number; // shows what the number keys type

            public FaxServerFieldHolder(ScanProfile.FaxServerDestination field) {
                this.field = field;
            }

            private void setValue() {
                field.setAddress(num, rec, session.getLogin());
            }

            class FaxServerNumberFieldContainer extends TextFieldContainer {

                public FaxServerNumberFieldContainer() {
                    super(FaxServerFieldHolder.this.field);
                    number = this;
                }

                protected boolean isReadOnly() {
                    return false;
                }

                protected String getName() {
                    return Language.LBL_FAX_NUM;
                }

                protected boolean isValueSet() {
                    return false;
                }

                /**
                 * Storing the number rewrites the whole address, so the recipient text already
                 * held is sent again with it; a non-String value fails the cast.
                 */
                protected void setValue(Object s) {
                    num = (String) s;
                    FaxServerFieldHolder.this.setValue();
                }

                String getValue() {
                    return num;
                }
            }

            class FaxServerRecipientFieldContainer extends TextFieldContainer {

                private final KeyAdapter keyListener;

                public FaxServerRecipientFieldContainer() {
                    super(FaxServerFieldHolder.this.field);
                    keyListener = new KeyAdapter() {
                        public void keyPressed(KeyEvent keyEvent) {
                            super.keyPressed(keyEvent);
                            int keyCode = keyEvent.getKeyCode();
                            // While the recipient row is in the window, digit keys extend the fax
                            // number, not the recipient text. E.g. number "12" plus key 3 becomes
                            // "123", and then the number row shows the new value.
                            if (keyCode >= 0 && keyCode < 10) {
                                number.setValue(num + keyCode);
                                number.updateValue();
                            }
                        }
                    };
                }

                protected boolean isReadOnly() {
                    return false;
                }

                protected String getName() {
                    return Language.LBL_FAX_REC;
                }

                protected boolean isValueSet() {
                    return false;
                }

                protected void setValue(Object s) {
                    // As with the number, changing the recipient rewrites the whole address with
                    // the number kept in the holder.
                    rec = (String) s;
                    FaxServerFieldHolder.this.setValue();
                }

                String getValue() {
                    return rec;
                }

                public void addToWindow(Window window) {
                    super.addToWindow(window);
                    // The listener is tied to the row's presence in the window, so paging away
                    // from the row stops it.
                    window.addKeyListener(keyListener);
                }

                public void removeFromWindow(Window window) {
                    super.removeFromWindow(window);
                    window.removeKeyListener(keyListener);
                }
            }
        }

        class FaxRecipientFieldContainer extends TextFieldContainer {

            private final KeyAdapter keyListener;

            /**
             * Row for a fax recipient number that digit keys extend directly on the destination.
             */
            public FaxRecipientFieldContainer(final ScanProfile.FaxRecipientDestination field) {
                super(field);
                keyListener = new KeyAdapter() {

                    public void keyPressed(KeyEvent keyEvent) {
                        super.keyPressed(keyEvent);
                        int keyCode = keyEvent.getKeyCode();
                        if (keyCode >= 0 && keyCode < 10) {
                            String recNumber = field.getRecNumber();
                            // A missing number is treated as empty, so pressing 5 on an unset
                            // field gives "5".
                            if (recNumber == null)
                                recNumber = "";
                            recNumber += String.valueOf(keyCode);
                            field.setRecNumber(recNumber);
                            updateValue();
                        }
                    }
                };
            }

            ScanProfile.FaxRecipientDestination getFaxField() {
                return (ScanProfile.FaxRecipientDestination) this.field;
            }

            protected void setValue(Object s) {
                // Edits from the row replace the stored number in full; a non-String value fails
                // the cast.
                getFaxField().setRecNumber((String) s);
            }

            public void addToWindow(Window window) {
                super.addToWindow(window);
                window.addKeyListener(keyListener);
            }

            public void removeFromWindow(Window window) {
                super.removeFromWindow(window);
                window.removeKeyListener(keyListener);
            }
        }

        Container getContainer(int position) {
            // Positions index the prebuilt list, and the cast holds because only container rows
            // are added to it.
            return (Container) destContainers.get(position);
        }

        int getCount() {
            return destContainers.size();
        }

        public boolean isEmpty() {
            return destContainers.isEmpty();
        }
    }
}
