/*
 * Turns an array of dialog fields into a paginated panel form and lets the user edit each field in
 * place or in child windows. getContainerByField maps each field's type code to a row container.
 * DialogContainer draws the name, a red star for fields that may not be empty, and a right-hand
 * icon; ValueField adds a value line that updateValue rewrites after each edit. Text and numeric
 * rows commit through a soft keyboard, check rows flip their flag, list rows cycle two items or
 * open ListItemWindow, and dataset rows open search windows that share the enclosing
 * DatasetField's modifiedItems set. Each window rebuilds its page in the same order: dispose the
 * builder, remove its containers, build, then show.
 */
package cz.obranix.embedded.ricoh.gui.window;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.gui.dialog.CheckField;
import cz.obranix.embedded.core.gui.dialog.DialogDatasetField;
import cz.obranix.embedded.core.gui.dialog.DialogDatasetFieldItem;
import cz.obranix.embedded.core.gui.dialog.DialogField;
import cz.obranix.embedded.core.gui.dialog.DialogTextField;
import cz.obranix.embedded.core.gui.dialog.Field;
import cz.obranix.embedded.core.gui.dialog.ListField;
import cz.obranix.embedded.core.gui.dialog.ListFieldItem;
import cz.obranix.embedded.res.QuickColor;
import cz.obranix.embedded.res.R;
import cz.obranix.embedded.ricoh.gui.components.CenteredJPEGButton;
import cz.obranix.embedded.ricoh.gui.utils.ExtraComponent;
import cz.obranix.embedded.ricoh.gui.utils.LockingListener;
import cz.obranix.embedded.ricoh.gui.utils.TimeOutListener;

import java.util.Iterator;
import java.util.LinkedHashSet;

import jp.co.ricoh.dsdk.panel.AttributeType;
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

/**
 * Default window for showing dialogs
 */

public abstract class DialogWindow extends NewPaginatorWindow {
    /**
     * The owner goes straight to the paginator base; pageBuilder is not set here but by
     * createPanel or switchPanel.
     */
    public DialogWindow(Window owner) {
        super(owner);
    }

    /**
     * Rebuilds the current page from the fields' present values and always reports true; the
     * nested selection and list windows override this to return false.
     */
    public boolean updateUI() {
        refreshPanel();
        return true;
    }

    /**
     * The back button is added only after the inherited header succeeds, so a failed base header
     * is reported as false with nothing added to it.
     */
    protected boolean createHeader() {
        if (!super.createHeader()) {
            return false;
        }
        addBackButton(this);
        return true;
    }

    /**
     * Swaps in a new field list. The old builder is disposed and emptied first so its containers
     * leave the window before the new rows are placed. On the first call pageBuilder may be null,
     * and cleanup is then skipped.
     */
    public void switchPanel(FieldsBuilder fieldsBuilder) {
        if (null != pageBuilder) {
            pageBuilder.dispose();
            pageBuilder.removeAll();
        }
        pageBuilder = fieldsBuilder;
        // The page count is recomputed after the new builder is assigned and before it builds, so
        // pagination matches the new number of fields.
        updatePageCount();
        pageBuilder.build();
        pageBuilder.show();
    }

    /**
     * Keeps the same builder but rebuilds every container, so value labels re-read their fields
     * after a child window has changed them. pageBuilder must already be set by createPanel or
     * switchPanel, or the dispose call throws NullPointerException.
     */
    public void refreshPanel() {
        super.refreshPanel();
        pageBuilder.dispose();
        pageBuilder.removeAll();
        pageBuilder.build();
        pageBuilder.show();
    }

    /**
     * Unlike switchPanel and refreshPanel, this builds the page but does not call show on it.
     */
    protected boolean createPanel() {
        pageBuilder = createPageBuilder();
        pageBuilder.build();
        return true;
    }

    /**
     * Abstract method for creating PageBuilder instance
     *
     * @return page builder
     */
    abstract NewPaginatorWindow.PageBuilder createPageBuilder();

    /**
     * Chooses the container by type code: 500 gives a text row, or a password row when the field
     * is a DialogTextField with input type 1; 501 gives a list row, 502 a check row and 503 a
     * dataset row. Any other code returns null, so the builder gets null for that position.
     */
    protected NewPaginatorWindow.Container getContainerByField(DialogField field) {
        switch (field.getType()) {
            case 500:
                // The instanceof test guards the cast, so a type-500 field that is not a
                // DialogTextField falls through to the plain text container.
                if(field instanceof DialogTextField && ((DialogTextField) field).getInputType() == 1)
                    return new PasswordFieldContainer(field);

                return new TextFieldContainer(field);
            case 501:
                return new ListFieldContainer(field);
            case 502:
                return new CheckFieldContainer(field);
            case 503:
                return new DatasetField(field);
        }
        return null;
    }

    /**
     * Default page builder, takes fields list and builds containers for it
     */
    class FieldsBuilder extends PageBuilder {
        /**
         * May be null; getCount and isEmpty both treat a null array as zero fields.
         */
        protected DialogField[] fields;

        public FieldsBuilder(DialogField[] fields) {
            this.fields = fields;
        }

        /**
         * Creates a fresh container on every call rather than caching one, so each rebuild
         * re-reads the field. The position must be below getCount, or the array index throws.
         */
        NewPaginatorWindow.Container getContainer(int position) {
            DialogField field = fields[position];
            return getContainerByField(field);
        }

        /**
         * A null array counts as 0 rows, so an empty dialog builds no containers instead of
         * throwing.
         */
        int getCount() {
            if (fields == null) return 0;
            return fields.length;
        }

        /**
         * True for both a null and a zero-length array, matching getCount returning 0.
         */
        public boolean isEmpty() {
            return fields == null || fields.length == 0;
        }
    }

    /**
     * Abstract container with name and icon for specific type of field
     * Name is displayed on first line
     */
    abstract class DialogContainer extends NewPaginatorWindow.Container {
        /**
         * The model behind this row. Name, read-only state, the required flag and the value are
         * all read from it on each call rather than copied.
         */
        protected final Field field;
        protected ImageIcon icon;
        protected final Label label;
        /**
         * Added to the window only when the field does not allow an empty value; addToWindow and
         * removeFromWindow test the same flag so they stay paired.
         */
        protected final Label star = new Label("*");

        /**
         * getName, getIcon and getDisabledIcon are called from this constructor, so their
         * overrides must rely only on field, which is assigned first, and not on fields of the
         * subclass, which are not yet initialised.
         */
        public DialogContainer(Field field) {
            this.field = field;
            star.setAttributeColor(new QuickColor(Color.RED, Color.WHITE));
            star.setFont(Font.F16);
            label = new Label(getName());
            label.setFont(Font.F16);
            label.setAttributeColor(new QuickColor(Color.BLACK, Color.WHITE, Color.GRAY, Color.WHITE));
            // A read-only field gets a grey label, the disabled icon and a disabled row button, so
            // buttonAction cannot be reached by a tap.
            if (isReadOnly()) {
                label.setAttributeType(AttributeType.GRAY);
                icon = getDisabledIcon();
                button.setEnabled(false);
            } else {
                icon = getIcon();
            }
        }

        /**
         * Get icon for given field type
         *
         * @return returns icon
         */
        abstract ImageIcon getIcon();

        /**
         * Overridable hook used for the row label and, in subclasses, for soft-keyboard and window
         * titles.
         */
        protected String getName() {
            return field.getName();
        }

        /**
         * Read live from the field; repaintIcon checks it again each time instead of trusting the
         * constructor's choice.
         */
        protected boolean isReadOnly() {
            return field.isReadOnly();
        }

        /**
         * Get icon for given field type shown when the field is read only
         *
         * @return disabled icon
         */
        abstract ImageIcon getDisabledIcon();

        abstract void buttonAction();

        /**
         * The star and label are placed relative to the row origin; setLabelBounds is the hook
         * that value rows override to move the name up or keep it centred.
         */
        @Override
        public void setBounds(int x, int y, int w, int h) {
            super.setBounds(x, y, w, h);
            star.setBounds(x + R.d.dw_star_x, y + R.d.dw_star_y, R.d.dw_star_w, R.d.F16_HEIGHT);
            setLabelBounds(x, y);
        }

        /**
         * Picks a new icon from the current read-only state, which CheckFieldContainer needs
         * because its icon name depends on the checked flag. The new icon is painted at the same
         * right-aligned spot before the old one is dropped, then stored so a later removeIcon
         * removes the icon actually shown.
         */
        public void repaintIcon() {
            icon.removeIcon(window);
            ImageIcon tempIcon;
            if (isReadOnly()) {
                tempIcon = getDisabledIcon();
            } else {
                tempIcon = getIcon();
            }
            // The icon hugs the right edge and is centred in one line: if w is 400, the icon width
            // 32 and the line height 60, it is painted at x + 368 and y + 14.
            tempIcon.paintIcon(window, x + (w - R.d.dw_SMALL_ICON_W), y + ((R.d.pw_LINE_HEIGHT - R.d.dw_SMALL_ICON_W) / 2));
            icon.removeIcon(window);
            icon = tempIcon;
            window.repaint();
        }

        /**
         * Method for position label properly on screen
         */
        void setLabelBounds(int x, int y) {
            // Centres a single-line label in the row; for a line height of 60 and a font height of
            // 16 the label starts at y + 22.
            label.setBounds(x + R.d.dw_label_x, y + ((R.d.pw_LINE_HEIGHT - R.d.F16_HEIGHT) / 2), R.d.dw_label_w, R.d.F16_HEIGHT);
        }

        /**
         * Uses the same right-edge position as repaintIcon; NumericField overrides this and
         * removeIcon with empty bodies because its enabled icon is null.
         */
        protected void paintIcon() {
            icon.paintIcon(window, x + (w - R.d.dw_SMALL_ICON_W), y + ((R.d.pw_LINE_HEIGHT - R.d.dw_SMALL_ICON_W) / 2));
        }

        protected void removeIcon() {
            icon.removeIcon(window);
        }

        /**
         * The icon is painted after the base has added its parts, and the star is added under the
         * same required-field test that removeFromWindow uses.
         */
        @Override
        public void addToWindow(Window window) {
            super.addToWindow(window);
            paintIcon();
            if (!field.isEmptyAllowed()) {
                window.add(star);
            }
            window.add(label);
        }

        @Override
        public void removeFromWindow(Window window) {
            super.removeFromWindow(window);
            removeIcon();
            if (!field.isEmptyAllowed()) {
                window.remove(star);
            }
            window.remove(label);
        }
    }

    /**
     * Row with two lines, the field name on top and its value beneath it, for fields that show a
     * current value.
     */
    abstract class ValueField extends DialogContainer {
        /**
         * This initialiser runs after the DialogContainer constructor returns, so createLabel
         * already sees field; TextFieldContainer overrides createLabel to mask and shorten the
         * text.
         */
        Label value = createLabel();

        public ValueField(Field field) {
            super(field);
            value.setFont(Font.F16);
            // The value line uses GREEN_BG as its first colour, while the name line uses black;
            // read-only rows switch the value to grey as well.
            value.setAttributeColor(new QuickColor(GREEN_BG, Color.WHITE, Color.GRAY, Color.WHITE));
            if (isReadOnly()) {
                value.setAttributeType(AttributeType.GRAY);
            }
        }

        /**
         * Overridable so a subclass can change what the value label first shows; getValue is
         * called before the subclass constructor body runs.
         */
        protected Label createLabel() {
            return new Label(getValue());
        }

        /**
         * Used by the keyboard rows to decide whether to seed the keyboard echo with the current
         * value.
         */
        protected boolean isValueSet() {
            return field.isValueSet();
        }

        /**
         * Set value to given field
         */
        protected void setValue(Object value) {
            field.setValue(value);
        }

        /**
         * Get value of the field as text
         *
         * @return value of the field
         */
        abstract String getValue();

        /**
         * Every value row shares the same lock icon when read-only; only the enabled icon differs
         * by subclass.
         */
        @Override
        ImageIcon getDisabledIcon() {
            return NewMyQWindow.imageIconFromResource("new_dialog_icon_lock_enabled", "jpg");
        }

        @Override
        public void setBounds(int x, int y, int w, int h) {
            super.setBounds(x, y, w, h);
            setValueBounds(x, y, w, h);
        }

        /**
         * Set bounds for value label
         *
         * @param x x position
         * @param y y position
         * @param w width of area
         * @param h height of area
         */
        void setValueBounds(int x, int y, int w, int h) {
            // The value sits below the name, at y + dw_value_y + F16_HEIGHT + dw_value_label_y,
            // using the same left edge and width as the label.
            value.setBounds(x + R.d.dw_label_x, y + R.d.dw_value_y + R.d.F16_HEIGHT + R.d.dw_value_label_y, R.d.dw_label_w, R.d.F16_HEIGHT);
        }

        @Override
        void setLabelBounds(int x, int y) {
            // In a value row the name starts dw_value_label_y from the top rather than centred,
            // leaving room for the value line; the text and numeric rows put back the centred
            // layout.
            label.setBounds(x + R.d.dw_label_x, y + R.d.dw_value_label_y, R.d.dw_label_w, R.d.F16_HEIGHT);
        }

        @Override
        public void addToWindow(Window window) {
            super.addToWindow(window);
            window.add(value);
        }

        @Override
        public void removeFromWindow(Window window) {
            super.removeFromWindow(window);
            window.remove(value);
        }

        /**
         * Method for updating label value, used when some changes are made
         */
        protected void updateValue() {
            value.setText(getValue());
            value.repaint();
            updateOKButton();
        }
    }

    /**
     * Dataset field container
     */
    class DatasetField extends ValueField {
        /**
         * Every dataset item touched in this field's windows, in first-touched order and without
         * duplicates. It is passed to setView when items are loaded and written back with
         * setValueItems on OK. SelectionWindow, its nested windows and SingleSelectItemWindow all
         * share it.
         */
        LinkedHashSet modifiedItems = new LinkedHashSet<>();

        public DatasetField(Field field) {
            super(field);
        }

        @Override
        ImageIcon getIcon() {
            return NewMyQWindow.imageIconFromResource("new_dialog_icon_list_enabled", "jpg");
        }

        @Override
        String getValue() {
            // Joins the names of the selected items with ", ": for items A (selected), B (not) and
            // C (selected) the result is "A, C". With nothing selected it is the empty string. A
            // verbose line listing every item is logged on each call.
            DialogDatasetFieldItem[] valueItems = getField().getValueItems();
            StringBuffer log = new StringBuffer("Dataset value items: [");
            StringBuffer s = new StringBuffer();
            for (int i = 0; i < valueItems.length; i++) {
                DialogDatasetFieldItem o = valueItems[i];
                log.append("[name ").append(o.getName()).append(" value ").append(o.getValue()).append(" desc ").append(o.getDescription()).append(" selected: ").append(o.isSelected()).append("]");
                if (!o.isSelected()) continue;
                if (s.length() > 0) s.append(", ");
                s.append(o.getName());
            }
            log.append("]");
            Logger.verbose("DatasetField parsed value: " + s.toString() + " items: " + log.toString());
            return s.toString();
        }

        protected DialogDatasetField getField() {
            return (DialogDatasetField) field;
        }

        /**
         * A multiselect field opens SelectionWindow; any other field opens the single-choice
         * search window. Both constructors load items, so an exception from either is logged and a
         * logout is requested through GuiState.setIfValid.
         */
        @Override
        void buttonAction() {
            try {
                DialogDatasetField field = (DialogDatasetField) this.field;
                if (field.isMultiselect()) {
                    SelectionWindow selectionWindow = new SelectionWindow(DialogWindow.this);
                    selectionWindow.createGUI();
                    selectionWindow.show();

                } else {
                    SelectItemWindow selectItemWindow = new SingleSelectItemWindow(field);
                    selectItemWindow.createGUI();
                    selectItemWindow.show();
                }
            } catch (Exception e) {
                Logger.error("Error loading Dataset", e);
                GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
            }
        }

        /**
         * Default selection window for loading multiselect for dataset field
         * Defines all data needed for performing action with selected items
         */
        class SelectionWindow extends NewPaginatorWindow {
            /**
             * Row 0 of the selection list, created once and reused on every rebuild.
             */
            private final AddNewContainer addNewContainer;
            /**
             * Snapshot of the items selected when this window opened; onExit restores exactly this
             * set.
             */
            LinkedHashSet wasSelected = new LinkedHashSet();
            /**
             * Working selection shown as rows 1 to n; the delete action and
             * MultiSelectItemWindow.onOK change it.
             */
            LinkedHashSet selectedItems = new LinkedHashSet();
            /**
             * Rows the user has marked while the action header is up; the header shows only while
             * this set is non-empty.
             */
            LinkedHashSet selectedForRemove = new LinkedHashSet();
            private ActionView actionView;

            /**
             * Every current value item is recorded in modifiedItems, and the selected ones go into
             * both selectedItems and wasSelected. Because the sets are LinkedHashSets, opening the
             * window again does not duplicate entries in modifiedItems.
             */
            public SelectionWindow(Window owner) {
                super(owner);
                final DialogDatasetField field = getField();
                final DialogDatasetFieldItem[] valueItems = field.getValueItems();
                for (int i = 0; i < valueItems.length; i++) {
                    DialogDatasetFieldItem item = valueItems[i];
                    modifiedItems.add(item);
                    if (item.isSelected()) selectedItems.add(item);
                    if (item.isSelected()) wasSelected.add(item);
                }
                addNewContainer = new AddNewContainer();
            }

            /**
             * Replaces the page builder with one whose first row is the add row and whose other
             * rows are the selected items.
             */
            protected boolean createPanel() {
                pageBuilder = new SelectionPageBuilder();
                pageBuilder.build();
                return true;
            }

            /**
             * Adds back, OK and a select-all button, whose tap marks every selected item and
             * refreshes, which brings up the action header. ActionView is created last so it
             * exists before refreshPanel calls showCorrectHeader.
             */
            @Override
            protected boolean createHeader() {
                if (!super.createHeader()) {
                    return false;
                }
                addBackButton(this);
                addOKButton();
                CenteredJPEGButton selectall = new CenteredJPEGButton("new_joblist_selectall");
                selectall.setBounds(R.d.dw_selectall_x, 0, R.d.dw_selectall_w, R.d.pw_LINE_HEIGHT, R.d.dw_SMALL_ICON_W, R.d.dw_SMALL_ICON_W);
                selectall.addActionListener(new TimeOutListener() {
                    public void action(ActionEvent actionEvent) {
                        selectAllForRemove();
                        refreshPanel();
                    }
                });
                add(selectall);
                actionView = new ActionView(this);
                return true;
            }

            String getLabel() {
                return DatasetField.this.field.getName();
            }

            /**
             * The header is switched before the rows are rebuilt, so the rebuilt rows already sit
             * under the header that matches the current marks.
             */
            @Override
            public void refreshPanel() {
                super.refreshPanel();
                showCorrectHeader();
                pageBuilder.dispose();
                pageBuilder.removeAll();
                pageBuilder.build();
                pageBuilder.show();
            }

            /**
             * The action view covers the header only while at least one row is marked. Row taps
             * call this directly, so marking the first row or clearing the last one switches the
             * header without rebuilding the page.
             */
            private void showCorrectHeader() {
                if (selectedForRemove.isEmpty()) {
                    actionView.dispose();
                } else {
                    actionView.show();
                }
            }

            /**
             * Returns false instead of rebuilding; this window updates its rows through
             * refreshPanel.
             */
            @Override
            public boolean updateUI() {
                return false;
            }

            /**
             * Writes every touched item back to the field; the selection flags were already
             * changed on the items themselves. The window then removes itself, and the owning
             * dialog refreshes so its dataset row shows the new names and its OK button state.
             */
            protected boolean onOK() {
                DialogDatasetField field = getField();
                field.setValueItems((DialogDatasetFieldItem[]) modifiedItems.toArray(new DialogDatasetFieldItem[modifiedItems.size()]));
                dispose();
                getOwner().remove(this);
                DialogWindow.this.refreshPanel();
                DialogWindow.this.updateOKButton();
                return true;
            }

            /**
             * Undoes every change made here: all items in selectedItems are cleared first, then
             * the snapshot is selected again. The order matters, because clearing after restoring
             * would deselect items that are in both sets. modifiedItems keeps its entries.
             */
            protected void onExit() {
                Iterator selectedIterator = selectedItems.iterator();
                while (selectedIterator.hasNext()) {
                    DialogDatasetFieldItem item = (DialogDatasetFieldItem) selectedIterator.next();
                    item.setSelected(false);
                }
                Iterator wasSelectedIterator = wasSelected.iterator();
                while (wasSelectedIterator.hasNext()) {
                    DialogDatasetFieldItem item = (DialogDatasetFieldItem) wasSelectedIterator.next();
                    item.setSelected(true);
                }
                dispose();
                getOwner().remove(this);
                DialogWindow.this.refreshPanel();
            }

            /**
             * Marks every item in the working selection; marks already present are kept, so the
             * result is the whole selection.
             */
            private void selectAllForRemove() {
                Iterator iterator = selectedItems.iterator();
                while (iterator.hasNext()) {
                    DialogDatasetFieldItem item = (DialogDatasetFieldItem) iterator.next();
                    selectedForRemove.add(item);
                }
            }

            /**
             * A header-sized overlay window with delete, back and select-all buttons, shown over
             * the normal header while rows are marked.
             */
            class ActionView extends RicohWindow {
                private final SelectAllButton selectAllButton;

                public ActionView(Window window) {
                    super(window);
                    // It spans the full window width and one line height at the top, so it hides
                    // the normal header while shown.
                    setBounds(0, 0, R.d.WINDOW_WIDTH, R.d.pw_LINE_HEIGHT);
                    setWindowBGColor(GREEN_BG);
                    setWindowFGColor(GREEN_BG);
                    CenteredJPEGButton delete = new CenteredJPEGButton("new_joblist_delete");
                    delete.setBounds(R.d.WINDOW_WIDTH - R.d.pw_BUTTON_WIDTH, 0, R.d.pw_BUTTON_WIDTH, R.d.pw_LINE_HEIGHT, R.d.pw_ICON_SIZE, R.d.pw_ICON_SIZE);
                    // Each marked item is deselected, dropped from selectedItems and recorded in
                    // modifiedItems. The marks are then cleared and the window refreshed, which
                    // disposes this view. A later SelectionWindow.onExit re-selects the snapshot,
                    // so a deletion lasts only if the user presses OK.
                    delete.addActionListener(new LockingListener() {
                        public void action(ActionEvent actionEvent) {
                            Iterator iterator = selectedForRemove.iterator();
                            while (iterator.hasNext()) {
                                DialogDatasetFieldItem item = (DialogDatasetFieldItem) iterator.next();
                                item.setSelected(false);
                                selectedItems.remove(item);
                                modifiedItems.add(item);
                            }
                            selectedForRemove.clear();
                            SelectionWindow.this.refreshPanel();
                            // The lock is released only after the refresh has run.
                            LockingListener.releaseLock();
                        }
                    });
                    CenteredJPEGButton back = new CenteredJPEGButton("new_joblist_back");
                    back.setBounds(0, 0, R.d.pw_BUTTON_WIDTH, R.d.pw_LINE_HEIGHT, R.d.pw_ICON_SIZE, R.d.pw_ICON_SIZE);
                    // Leaves remove mode by clearing the marks only; the selection itself is
                    // untouched.
                    back.addActionListener(new TimeOutListener() {
                        public void action(ActionEvent actionEvent) {
                            selectedForRemove.clear();
                            SelectionWindow.this.refreshPanel();
                        }
                    });
                    // The icon is painted once here from the current mark count; show repaints it
                    // again each time the view appears.
                    selectAllButton = new SelectAllButton(this);
                    selectAllButton.setBounds(R.d.dw_selectall_x, 0, R.d.dw_selectall_w, R.d.pw_LINE_HEIGHT);
                    selectAllButton.switchIcon();
                    add(selectAllButton);
                    add(delete);
                    add(back);
                }

                /**
                 * The select-all icon is painted onto this view rather than drawn by the button,
                 * so it is repainted after each show.
                 */
                public void show() {
                    super.show();
                    selectAllButton.repaint();
                }

                /**
                 * A shapeless button whose visible icon is one of four images painted onto the
                 * action view at the stored bounds; its tap marks all rows or clears all marks.
                 */
                class SelectAllButton extends Button implements ExtraComponent {
                    private final ImageIcon deselectEnabled;
                    private final ImageIcon deselectDisabled;
                    private final ImageIcon selectEnabled;
                    private final ImageIcon selectDisabled;
                    private final ActionView actionView;
                    private int x;
                    private int y;
                    private int w;
                    private int h;

                    public SelectAllButton(ActionView actionView) {
                        this.actionView = actionView;
                        selectEnabled = NewMyQWindow.imageIconFromResource("new_joblist_action_selectall_select_enabled", "jpg");
                        selectDisabled = NewMyQWindow.imageIconFromResource("new_joblist_action_selectall_select_disabled", "jpg");
                        deselectEnabled = NewMyQWindow.imageIconFromResource("new_joblist_action_selectall_deselect_enabled", "jpg");
                        deselectDisabled = NewMyQWindow.imageIconFromResource("new_joblist_action_selectall_deselect_disabled", "jpg");
                        setShape(Shape.NONE);
                        setAttributeColor(new QuickColor(Color.MAGENTA, Color.MAGENTA));
                        addActionListener(new TimeOutListener() {
                            public void action(ActionEvent actionEvent) {
                                // When all rows are marked the tap clears the marks, otherwise it
                                // marks every row; the refresh then updates the header and the row
                                // highlights.
                                if (isSelectedAll()) {
                                    selectedForRemove.clear();
                                } else {
                                    selectAllForRemove();
                                }
                                SelectionWindow.this.refreshPanel();
                            }
                        });
                    }

                    /**
                     * Compares counts only: with three items selected and three marked this is
                     * true and the button offers deselect.
                     */
                    private boolean isSelectedAll() {
                        return selectedForRemove.size() == selectedItems.size();
                    }

                    /**
                     * The four icons share one spot, and one is painted while the other three are
                     * removed. The enabled state picks the enabled or disabled pair, and the
                     * all-marked test picks deselect or select within it.
                     */
                    private void switchIcon() {
                        if (isEnabled()) {
                            if (isSelectedAll()) {
                                switchIcons(deselectEnabled, selectEnabled, selectDisabled, deselectDisabled);
                            } else {
                                switchIcons(selectEnabled, selectDisabled, deselectEnabled, deselectDisabled);
                            }
                        } else {
                            if (isSelectedAll()) {
                                switchIcons(deselectDisabled, selectEnabled, selectDisabled, deselectEnabled);
                            } else {
                                switchIcons(selectDisabled, selectEnabled, deselectEnabled, deselectDisabled);
                            }
                        }
                    }

                    /**
                     * The painted icon is centred in the stored bounds: for w 120, h 60 and an
                     * icon width of 32, it goes at x + 44 and y + 14.
                     */
                    private void switchIcons(ImageIcon paint, ImageIcon remove1, ImageIcon remove2, ImageIcon remove3) {
                        paint.paintIcon(actionView, x + ((w - R.d.dw_SMALL_ICON_W) / 2), y + ((h - R.d.dw_SMALL_ICON_W) / 2));
                        remove1.removeIcon(actionView);
                        remove2.removeIcon(actionView);
                        remove3.removeIcon(actionView);
                    }

                    @Override
                    public void repaint() {
                        super.repaint();
                        switchIcon();
                    }

                    /**
                     * The bounds are kept because switchIcons needs them to place the icon after
                     * later repaints.
                     */
                    @Override
                    public void setBounds(int x, int y, int w, int h) {
                        this.x = x;
                        this.y = y;
                        this.w = w;
                        this.h = h;
                        super.setBounds(x, y, w, h);
                    }

                    /**
                     * Nothing extra is added here; the icons are drawn by switchIcon.
                     */
                    @Override
                    public void addExtrasToWindow(Window window) {
                    }

                    /**
                     * Nothing extra is removed here, to match addExtrasToWindow.
                     */
                    @Override
                    public void removeExtrasFromWindow(Window window) {
                    }
                }
            }

            /**
             * Top row of the selection list, with an add icon and a label; tapping it opens the
             * search window for adding items.
             */
            class AddNewContainer extends NewPaginatorWindow.Container {
                private final ImageIcon icon = NewMyQWindow.imageIconFromResource("new_dialog_dataset_add", "jpg");
                private final Label label = new Label(Language.LBL_ADD_ITEM);

                public AddNewContainer() {
                    label.setFont(Font.F16);
                    label.setAttributeColor(R.c.blackOnWhite);
                }

                @Override
                public void setBounds(int x, int y, int w, int h) {
                    super.setBounds(x, y, w, h);
                    // The label starts after the left margin, the icon and an offset, and its
                    // width loses the same amount so it ends at the row's right edge.
                    label.setBounds(
                            x + R.d.dw_SMALL_ICON_W + R.d.pw_ICON_SIZE + R.d.dw_label_offset_x,
                            y + ((R.d.pw_LINE_HEIGHT - R.d.F16_HEIGHT) / 2),
                            w - R.d.pw_ICON_SIZE - R.d.dw_SMALL_ICON_W - R.d.dw_label_offset_x,
                            R.d.F16_HEIGHT);
                }

                @Override
                public void addToWindow(Window window) {
                    super.addToWindow(window);
                    // The icon is inset by the small-icon width and centred vertically in one
                    // line.
                    icon.paintIcon(window, x + R.d.dw_SMALL_ICON_W, y + (R.d.pw_LINE_HEIGHT - R.d.pw_ICON_SIZE) / 2);
                    window.add(label);
                }

                @Override
                public void removeFromWindow(Window window) {
                    super.removeFromWindow(window);
                    icon.removeIcon(window);
                    window.remove(label);
                }

                /**
                 * The search window is owned by the dialog window, not by this selection window. A
                 * construction or load failure is logged and requests logout.
                 */
                void buttonAction() {
                    try {
                        MultiSelectItemWindow datasetItemWindow = new MultiSelectItemWindow(DialogWindow.this);
                        datasetItemWindow.createGUI();
                        datasetItemWindow.show();
                    } catch (Exception e) {
                        Logger.error("Error loading dataset window.", e);
                        GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
                    }
                }
            }

            /**
             * Search window that toggles items on and off. selected is a working copy seeded from
             * selectedItems, and wasSelected keeps the state at opening for onExit.
             */
            class MultiSelectItemWindow extends SelectItemWindow {
                private final LinkedHashSet wasSelected = new LinkedHashSet();
                private final LinkedHashSet selected = new LinkedHashSet();

                public MultiSelectItemWindow(Window owner) throws Exception {
                    super(owner);
                    Iterator iterator = selectedItems.iterator();
                    while (iterator.hasNext()) {
                        DialogDatasetFieldItem selectedItem = (DialogDatasetFieldItem) iterator.next();
                        wasSelected.add(selectedItem);
                        selected.add(selectedItem);
                    }
                }

                /**
                 * Adds an OK button after the inherited header and panel are built; a false result
                 * from the base is passed on.
                 */
                public boolean createGUI() throws Exception {
                    if (!super.createGUI()) return false;
                    addOKButton();
                    return true;
                }

                /**
                 * Restores the opening flags with the same clear-then-reselect order as
                 * SelectionWindow.onExit, then refreshes the selection list under it.
                 */
                @Override
                protected void onExit() {
                    Iterator selectedIterator = selected.iterator();
                    while (selectedIterator.hasNext()) {
                        DialogDatasetFieldItem item = (DialogDatasetFieldItem) selectedIterator.next();
                        item.setSelected(false);
                    }
                    Iterator wasSelectedIterator = wasSelected.iterator();
                    while (wasSelectedIterator.hasNext()) {
                        DialogDatasetFieldItem item = (DialogDatasetFieldItem) wasSelectedIterator.next();
                        item.setSelected(true);
                    }
                    dispose();
                    getOwner().remove(this);
                    SelectionWindow.this.refreshPanel();
                }

                /**
                 * Replaces the selection list's working set with this window's picks in their set
                 * order, so items that were toggled off and on again move to the end. The
                 * selection window is then refreshed to show the new rows.
                 */
                @Override
                protected boolean onOK() {
                    selectedItems.clear();
                    Iterator iterator = selected.iterator();
                    while (iterator.hasNext()) {
                        DialogDatasetFieldItem item = (DialogDatasetFieldItem) iterator.next();
                        selectedItems.add(item);
                    }
                    dispose();
                    getOwner().remove(this);
                    SelectionWindow.this.refreshPanel();
                    return true;
                }

                /**
                 * Records the item as touched, flips its flag and keeps selected in step. The
                 * returned new state lets the row redraw its check mark.
                 */
                @Override
                protected boolean onSelect(DialogDatasetFieldItem item) {
                    modifiedItems.add(item);
                    boolean s = !item.isSelected();
                    item.setSelected(s);
                    if (s) {
                        selected.add(item);
                    } else {
                        selected.remove(item);
                    }
                    return s;
                }

                /**
                 * Same toggle as onSelect, applied to the item typed into the search bar.
                 */
                @Override
                protected boolean onCustomItemSelect(DialogDatasetFieldItem item) {
                    modifiedItems.add(item);
                    boolean s = !item.isSelected();
                    item.setSelected(s);
                    if (s) {
                        selected.add(item);
                    } else {
                        selected.remove(item);
                    }
                    return s;
                }

                /**
                 * The favourite toggle records the item as touched and returns the new flag so the
                 * star button can update its icon.
                 */
                @Override
                protected NewPaginatorWindow.Container getContainer(DialogDatasetFieldItem item) {
                    // The initial check mark reflects the current selection in this window. Later
                    // toggles update it through setSelected.
                    return new MultiSelectItemContainer(item, selected.contains(item)) {
                        boolean onSelect(DialogDatasetFieldItem item) {
                            return MultiSelectItemWindow.this.onSelect(item);
                        }

                        boolean onFavorite(DialogDatasetFieldItem item) {
                            modifiedItems.add(item);
                            item.setFavorite(!item.isFavorite());
                            return item.isFavorite();
                        }
                    };
                }
            }

            /**
             * Adds a check mark and highlight to a dataset row. Two check icons sit at one spot
             * and only one is visible at a time.
             */
            abstract class MultiSelectItemContainer extends ItemContainer {
                private final ImageIcon checkEnabled = NewMyQWindow.imageIconFromResource("new_joblist_job_check_enabled", "jpg");
                private final ImageIcon checkDisabled = NewMyQWindow.imageIconFromResource("new_joblist_job_check_disabled", "jpg");

                /**
                 * The second argument sets the starting check state, before the row is on screen.
                 */
                public MultiSelectItemContainer(DialogDatasetFieldItem item, boolean selected) {
                    super(item);
                    checkEnabled.setVisible(selected);
                    checkDisabled.setVisible(!selected);
                }

                @Override
                public void addToWindow(Window window) {
                    super.addToWindow(window);
                    // Both icons are painted at the same place; their visibility flags decide
                    // which one shows.
                    checkEnabled.paintIcon(window, x + R.d.dw_check_offset_x, y + (R.d.pw_LINE_HEIGHT - R.d.dw_SMALL_ICON_W) / 2);
                    checkDisabled.paintIcon(window, x + R.d.dw_check_offset_x, y + (R.d.pw_LINE_HEIGHT - R.d.dw_SMALL_ICON_W) / 2);
                }

                @Override
                public void removeFromWindow(Window window) {
                    super.removeFromWindow(window);
                    checkEnabled.removeIcon(window);
                    checkDisabled.removeIcon(window);
                }

                /**
                 * Highlights both text lines in inverse video when set and shows the matching
                 * check icon. The icons are repainted only while window is set, so calling this
                 * before the row is added changes only the flags.
                 */
                @Override
                public void setSelected(boolean s) {
                    ((ItemContainer) this).label.setAttributeType(s ? AttributeType.INVERSE : AttributeType.NONE);
                    ((ItemContainer) this).value.setAttributeType(s ? AttributeType.INVERSE : AttributeType.NONE);
                    checkEnabled.setVisible(s);
                    checkDisabled.setVisible(!s);
                    ((ItemContainer) this).label.repaint();
                    ((ItemContainer) this).value.repaint();
                    if (window != null) {
                        checkDisabled.repaintIcon(window);
                        checkEnabled.repaintIcon(window);
                    }
                }
            }

            /**
             * Page builder with the add item container followed by the selected items
             */
            private class SelectionPageBuilder extends PageBuilder {
                private SelectionPageBuilder() {
                }

                @Override
                NewPaginatorWindow.Container getContainer(int position) {
                    // Position 0 returns the shared add row; any other position maps to selected
                    // item position - 1, so position 3 gives the third item, at index 2.
                    if (position == 0) return addNewContainer;
                    // The set is copied to an array on every call because LinkedHashSet has no
                    // index access.
                    final DialogDatasetFieldItem item = (DialogDatasetFieldItem) selectedItems.toArray()[position - 1];
                    return new MultiSelectItemContainer(item, selectedForRemove.contains(item)) {
                        boolean onFavorite(DialogDatasetFieldItem item) {
                            modifiedItems.add(item);
                            item.setFavorite(!item.isFavorite());
                            return item.isFavorite();
                        }

                        // Toggles the removal mark and calls showCorrectHeader, so the first mark
                        // brings up the action view and the last unmark hides it.
                        boolean onSelect(DialogDatasetFieldItem item) {
                            boolean result;
                            if (selectedForRemove.contains(item)) {
                                selectedForRemove.remove(item);
                                result = false;
                            } else {
                                selectedForRemove.add(item);
                                result = true;
                            }
                            showCorrectHeader();
                            return result;
                        }
                    };
                }

                /**
                 * The add row is always counted, so an empty selection still shows one row.
                 */
                @Override
                int getCount() {
                    return selectedItems.size() + 1;
                }
            }
        }

        /**
         * Abstract Dataset field window, shows search bar and matching items
         */
        abstract class SelectItemWindow extends NewPaginatorWindow {
            private final SearchContainer searchContainer;
            private final CustomItemContainer customItemContainer;
            protected DialogDatasetFieldItem[] items;
            private SearchBar searchBar;

            /**
             * The constructor loads the first items, so exceptions from setView reach the caller,
             * which logs them and requests logout.
             */
            public SelectItemWindow(Window owner) throws Exception {
                super(owner);
                final DialogDatasetField field = (DialogDatasetField) DatasetField.this.field;
                // Each query change reloads the items for the new query. The page count is
                // recomputed before the panel is rebuilt, so pagination matches the new number of
                // rows. Failures are logged and passed to GuiState.setIfValid(GuiState.LOGOUT_REQUESTED).
                query = new SearchQuery() {
                    void update() {
                        try {
                            updateFields();
                            updatePageCount();
                            refreshPanel();
                        } catch (Exception e) {
                            Logger.error("Error updating dataset items", e);
                            GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
                        }
                    }
                };
                // Items are loaded for the current query with the touched items passed along, so
                // changed flags are handed to the field's view.
                items = field.setView(query.query, getModifiedItems());
                searchContainer = new SearchContainer();
                // Tapping the typed-text row toggles it through onCustomItemSelect and shows the
                // result; the single-choice window returns false because it has already closed.
                customItemContainer = new CustomItemContainer() {
                    void buttonAction() {
                        boolean selected = onCustomItemSelect(item);
                        setSelected(selected);
                    }
                };
            }

            String getLabel() {
                return DatasetField.this.getName();
            }

            /**
             * The prompt and typed-text rows are refreshed before the items are reloaded; setView
             * may throw, and update catches it.
             */
            private void updateFields() throws Exception {
                final DialogDatasetField field = (DialogDatasetField) DatasetField.this.field;
                searchContainer.refresh();
                customItemContainer.refresh();
                items = field.setView(query.query, getModifiedItems());
            }

            /**
             * A fresh array of the touched items on each call, so setView gets the current set.
             */
            private DialogDatasetFieldItem[] getModifiedItems() {
                return (DialogDatasetFieldItem[]) modifiedItems.toArray(new DialogDatasetFieldItem[modifiedItems.size()]);
            }

            /**
             * The search bar sits at the right, one button width in from the edge, and is centred
             * vertically in the header line.
             */
            @Override
            protected boolean createHeader() {
                if (!super.createHeader()) {
                    return false;
                }
                addBackButton(this);
                searchBar = new SearchBar();
                searchBar.setBounds(R.d.WINDOW_WIDTH - R.d.dw_search_w - R.d.pw_BUTTON_WIDTH, (R.d.pw_LINE_HEIGHT - R.d.dw_search_h) / 2, R.d.dw_search_w, R.d.dw_search_h);
                searchBar.addToWindow(this);
                return true;
            }

            /**
             * Row layout: the items first, then the typed-text row when the field allows custom
             * input and the query is not empty, then the search row last. With 3 items, custom
             * input and a query of "ab", the count is 5: positions 0 to 2 are items, 3 is typed
             * text and 4 is search.
             */
            protected boolean createPanel() {
                pageBuilder = new PageBuilder() {
                    NewPaginatorWindow.Container getContainer(int position) {
                        if (position < items.length) {
                            DialogDatasetFieldItem item = items[position];
                            return SelectItemWindow.this.getContainer(item);
                        }
                        // getCount must add the typed-text row under the same condition, or the
                        // search row would land on the wrong position.
                        if (getField().isCustomInput() && !query.isEmpty() && (position == items.length)) {
                            return customItemContainer;
                        }
                        return searchContainer;
                    }

                    int getCount() {
                        // Starts at 1 for the search row and adds one per loaded item; without
                        // custom input and with 3 items this gives 4.
                        int s = 1 + items.length;
                        if (getField().isCustomInput() && !Utils.isNullOrEmpty(query.query)) s++;
                        return s;
                    }
                };
                pageBuilder.build();
                return true;
            }

            /**
             * Each subclass supplies its own row type for an item.
             */
            protected abstract NewPaginatorWindow.Container getContainer(DialogDatasetFieldItem item);

            /**
             * Returns the new selection state so the row can redraw itself.
             */
            protected abstract boolean onSelect(DialogDatasetFieldItem item);

            /**
             * On custom item selected
             */
            protected abstract boolean onCustomItemSelect(DialogDatasetFieldItem item);

            /**
             * The full rebuild creates new rows for the current items array, so a changed query
             * shows new rows.
             */
            @Override
            public void refreshPanel() {
                super.refreshPanel();
                pageBuilder.dispose();
                pageBuilder.removeAll();
                pageBuilder.build();
                pageBuilder.show();
            }

            @Override
            public boolean updateUI() {
                return false;
            }

            /**
             * The search bar was added through its own addToWindow, so it is removed here
             * explicitly after the base dispose.
             */
            @Override
            public void dispose() {
                super.dispose();
                searchBar.removeFromWindow(this);
            }

            /**
             * Closes this window without touching selection flags; the subclasses that change
             * flags override this.
             */
            @Override
            protected void onExit() {
                dispose();
                getOwner().remove(this);
            }

            /**
             * Row for the text in the search bar. It owns one new item per container, whose name
             * and value follow the query on refresh.
             */
            abstract class CustomItemContainer extends NewPaginatorWindow.Container {
                private final ImageIcon icon;
                private final Label label;
                protected final DialogDatasetFieldItem item = new DialogDatasetFieldItem();
                private final ImageIcon checkEnabled;
                private final ImageIcon checkDisabled;

                public CustomItemContainer() {
                    icon = NewMyQWindow.imageIconFromResource("new_dataset_key", "jpg");
                    label = new Label();
                    label.setFont(Font.F16);
                    label.setAttributeColor(R.c.blackOnWhite);
                    checkEnabled = NewMyQWindow.imageIconFromResource("new_joblist_job_check_enabled", "jpg");
                    checkDisabled = NewMyQWindow.imageIconFromResource("new_joblist_job_check_disabled", "jpg");
                    // The row starts unchecked.
                    checkEnabled.setVisible(false);
                    checkDisabled.setVisible(true);
                }

                @Override
                public void addToWindow(Window window) {
                    super.addToWindow(window);
                    icon.paintIcon(window, x + R.d.dw_label_x, y + (R.d.pw_LINE_HEIGHT - R.d.pw_ICON_SIZE) / 2);
                    window.add(label);
                    checkEnabled.paintIcon(window, x + R.d.dw_check_offset_x, y + (R.d.pw_LINE_HEIGHT - R.d.dw_SMALL_ICON_W) / 2);
                    checkDisabled.paintIcon(window, x + R.d.dw_check_offset_x, y + (R.d.pw_LINE_HEIGHT - R.d.dw_SMALL_ICON_W) / 2);
                }

                @Override
                public void removeFromWindow(Window window) {
                    super.removeFromWindow(window);
                    icon.removeIcon(window);
                    window.remove(label);
                    checkEnabled.removeIcon(window);
                    checkDisabled.removeIcon(window);
                }

                /**
                 * Applies the same inverse highlight and check-icon swap as the multiselect item
                 * rows; the icons are repainted only while window is set.
                 */
                public void setSelected(boolean s) {
                    label.setAttributeType(s ? AttributeType.INVERSE : AttributeType.NONE);
                    checkEnabled.setVisible(s);
                    checkDisabled.setVisible(!s);
                    label.repaint();
                    if (window != null) {
                        checkDisabled.repaintIcon(window);
                        checkEnabled.repaintIcon(window);
                    }
                }

                @Override
                public void setBounds(int x, int y, int w, int h) {
                    super.setBounds(x, y, w, h);
                    label.setBounds(
                            x + R.d.pw_ICON_SIZE + R.d.dw_SMALL_ICON_W + R.d.dw_label_offset_x,
                            y + ((R.d.pw_LINE_HEIGHT - R.d.F16_HEIGHT) / 2),
                            w - R.d.pw_ICON_SIZE - R.d.dw_SMALL_ICON_W - R.d.dw_label_offset_x,
                            R.d.F16_HEIGHT);
                }

                /**
                 * Copies the current query into the item's name and value and into the label, so a
                 * tap submits what was typed.
                 */
                public void refresh() {
                    item.setName(query.query);
                    item.setValue(query.query);
                    label.setText(query.query);
                    label.repaint();
                }
            }

            /**
             * Last row of the search list, showing a prompt; a tap opens the search bar's soft
             * keyboard.
             */
            class SearchContainer extends NewPaginatorWindow.Container {
                private final ImageIcon icon = NewMyQWindow.imageIconFromResource("new_search", "jpg");
                private final Label label = new Label(Language.MSG_ENTER_QUERY);

                public SearchContainer() {
                    label.setFont(Font.F16);
                    label.setAttributeColor(R.c.blackOnWhite);
                }

                /**
                 * A keyboard that fails to open is only logged, and the window stays as it is.
                 */
                void buttonAction() {
                    try {
                        searchBar.sk.show();
                    } catch (SoftKeyboardOpenException e) {
                        Logger.error("Error showing softkeyboard");
                    }
                }

                @Override
                public void setBounds(int x, int y, int w, int h) {
                    super.setBounds(x, y, w, h);
                    label.setBounds(
                            x + R.d.pw_ICON_SIZE + R.d.dw_SMALL_ICON_W + R.d.dw_label_offset_x,
                            y + ((R.d.pw_LINE_HEIGHT - R.d.F16_HEIGHT) / 2),
                            w - R.d.pw_ICON_SIZE - R.d.dw_SMALL_ICON_W - R.d.dw_label_offset_x,
                            R.d.F16_HEIGHT);
                }

                @Override
                public void addToWindow(Window window) {
                    super.addToWindow(window);
                    icon.paintIcon(window, x + R.d.dw_SMALL_ICON_W, y + (R.d.pw_LINE_HEIGHT - R.d.pw_ICON_SIZE) / 2);
                    window.add(label);
                }

                @Override
                public void removeFromWindow(Window window) {
                    super.removeFromWindow(window);
                    icon.removeIcon(window);
                    window.remove(label);
                }

                /**
                 * Shows the enter prompt while the query is null or empty and the refine prompt
                 * otherwise.
                 */
                public void refresh() {
                    label.setText(Utils.isNullOrEmpty(query.query) ? Language.MSG_ENTER_QUERY : Language.MSG_REFINE_QUERY);
                    label.repaint();
                }
            }

        }

        /**
         * Single item in list container
         */
        private abstract class ItemContainer extends NewPaginatorWindow.Container {
            private final Label label;
            private final Label value;
            private final CenteredJPEGButton star;
            protected final DialogDatasetFieldItem item;

            /**
             * The star starts with its enabled icons only when the item is not a favourite; each
             * tap uses onFavorite's result to set the icons again.
             */
            public ItemContainer(final DialogDatasetFieldItem it) {
                this.item = it;
                star = new CenteredJPEGButton("new_dialog_dataset_star");
                star.addActionListener(new TimeOutListener() {
                    public void action(ActionEvent actionEvent) {
                        boolean favorite = onFavorite(item);
                        star.setEnabledIcons(!favorite);
                        star.repaint();
                    }
                });
                star.setEnabledIcons(!it.isFavorite());
                label = new Label(it.getName());
                label.setFont(Font.F16);
                label.setAttributeColor(new QuickColor(Color.BLACK, Color.WHITE, Color.GRAY, Color.WHITE, GREEN_BG, Color.WHITE));
                value = new Label(it.getDescription());
                value.setFont(Font.F16);
                value.setAttributeColor(new QuickColor(Color.BLACK, Color.WHITE, Color.GRAY, Color.WHITE, GREEN_BG, Color.WHITE));
            }

            /**
             * On dataset item favorite
             */
            abstract boolean onFavorite(DialogDatasetFieldItem item);

            /**
             * On dataset item selected
             */
            abstract boolean onSelect(DialogDatasetFieldItem item);

            /**
             * The two text lines form a block of 2 * F16_HEIGHT + 2 centred in the line: with a
             * line of 60 and a font of 16, the name starts at y + 13 and the description at y +
             * 31.
             */
            @Override
            public void setBounds(int x, int y, int w, int h) {
                super.setBounds(x, y, w, h);
                star.setBounds(x + R.d.dw_SMALL_ICON_W, y, R.d.pw_ICON_SIZE, R.d.pw_LINE_HEIGHT, R.d.pw_ICON_SIZE, R.d.pw_ICON_SIZE);
                // The row button covers the whole row, so a tap anywhere but the star reaches
                // buttonAction.
                button.setBounds(x, y, w, h);
                label.setBounds(
                        x + R.d.pw_ICON_SIZE + R.d.dw_SMALL_ICON_W + R.d.dw_label_offset_x,
                        y + ((R.d.pw_LINE_HEIGHT - (R.d.F16_HEIGHT * 2 + 2)) / 2),
                        w - R.d.pw_ICON_SIZE - R.d.dw_SMALL_ICON_W - R.d.dw_label_offset_x,
                        R.d.F16_HEIGHT);
                value.setBounds(
                        x + R.d.pw_ICON_SIZE + R.d.dw_SMALL_ICON_W + R.d.dw_label_offset_x,
                        y + ((R.d.pw_LINE_HEIGHT - (R.d.F16_HEIGHT * 2 + 2)) / 2) + R.d.F16_HEIGHT + 2,
                        w - R.d.pw_ICON_SIZE - R.d.dw_SMALL_ICON_W - R.d.dw_label_offset_x,
                        R.d.F16_HEIGHT);
            }

            @Override
            public void addToWindow(Window window) {
                super.addToWindow(window);
                window.add(star);
                window.add(label);
                window.add(value);
            }

            @Override
            public void removeFromWindow(Window window) {
                super.removeFromWindow(window);
                window.remove(star);
                window.remove(label);
                window.remove(value);
            }

            /**
             * Default does nothing; the multiselect rows override it to show a check mark.
             */
            public void setSelected(boolean selected) {
            }

            /**
             * Final so each row tap follows the same order: the subclass decides the new state,
             * then the row shows it.
             */
            final void buttonAction() {
                boolean selected = onSelect(item);
                setSelected(selected);
            }
        }

        /**
         * Window for dataset selection field
         * Allows to select only one item
         */
        private class SingleSelectItemWindow extends SelectItemWindow {
            private final DialogDatasetField field;

            public SingleSelectItemWindow(DialogDatasetField datasetField) throws Exception {
                super(DialogWindow.this);
                this.field = datasetField;
            }

            protected boolean onSelect(final DialogDatasetFieldItem item) {
                return onItemSelect(item);
            }

            /**
             * Clears every current value item and records each one as touched, then selects the
             * picked item and writes all touched items back to the field. The window then closes
             * and this field's value line updates. Always returns true.
             */
            private boolean onItemSelect(DialogDatasetFieldItem item) {
                DialogDatasetFieldItem[] valueItems = field.getValueItems();
                for (int i = 0; i < valueItems.length; i++) {
                    DialogDatasetFieldItem dialogDatasetFieldItem = valueItems[i];
                    dialogDatasetFieldItem.setSelected(false);
                    modifiedItems.add(dialogDatasetFieldItem);
                }
                modifiedItems.add(item);
                item.setSelected(true);
                field.setValueItems((DialogDatasetFieldItem[]) modifiedItems.toArray(new DialogDatasetFieldItem[modifiedItems.size()]));
                onExit();
                updateValue();
                return true;
            }

            /**
             * Uses the same pick path and returns false; the window has already closed, so the
             * typed-text row is not checked.
             */
            @Override
            protected boolean onCustomItemSelect(DialogDatasetFieldItem item) {
                onItemSelect(item);
                return false;
            }

            @Override
            protected NewPaginatorWindow.Container getContainer(final DialogDatasetFieldItem item) {
                return new SingleSelectItemContainer(item);
            }

            /**
             * Row for the single-choice window; it passes taps to the window and toggles
             * favourites on the item.
             */
            class SingleSelectItemContainer extends ItemContainer {
                public SingleSelectItemContainer(DialogDatasetFieldItem item) {
                    super(item);
                }

                boolean onFavorite(DialogDatasetFieldItem item) {
                    modifiedItems.add(item);
                    item.setFavorite(!item.isFavorite());
                    return item.isFavorite();
                }

                boolean onSelect(DialogDatasetFieldItem item) {
                    return SingleSelectItemWindow.this.onSelect(item);
                }
            }
        }
    }

    class CheckFieldContainer extends DialogContainer {

        public CheckFieldContainer(Field field) {
            super(field);
        }

        /**
         * The icon resource name is built from the checked state: a checked field gives
         * "new_dialog_icon_check_check_enabled".
         */
        @Override
        ImageIcon getIcon() {
            CheckField checkField = (CheckField) field;
            StringBuffer icon = new StringBuffer().append("new_dialog_icon_check_").append(checkField.isChecked() ? "check" : "uncheck").append("_enabled");
            return NewMyQWindow.imageIconFromResource(icon.toString(), "jpg");
        }

        /**
         * Same naming with "_disabled", used when the field is read-only.
         */
        @Override
        ImageIcon getDisabledIcon() {
            CheckField checkField = (CheckField) field;
            StringBuffer icon = new StringBuffer().append("new_dialog_icon_check_").append(checkField.isChecked() ? "check" : "uncheck").append("_disabled");
            return NewMyQWindow.imageIconFromResource(icon.toString(), "jpg");
        }

        /**
         * Flips the checked flag, then repaintIcon replaces the drawn icon with the one for the
         * new state.
         */
        void buttonAction() {
            CheckField checkField = (CheckField) field;
            checkField.setChecked(!checkField.isChecked());
            repaintIcon();
        }
    }

    /**
     * Value row for a whole number from 1 to 99, set with plus and minus buttons or typed on a
     * soft keyboard; it has no icon.
     */
    class NumericField extends ValueField {
        private final SoftKeyboard sk;
        private final CenteredJPEGButton plus;
        private final CenteredJPEGButton minus;

        public NumericField(Field field) {
            super(field);
            // The keyboard is titled with the field name and belongs to the dialog window.
            sk = new SoftKeyboard(DialogWindow.this, new Text(getName()));
            sk.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent keyEvent) {
                    super.keyPressed(keyEvent);
                    // On key code 250 the keyboard text is committed; setValue silently ignores
                    // text that is not a number from 1 to 99, and the label is then updated either
                    // way.
                    if (keyEvent.getKeyCode() == 250) {
                        try {
                            setValue(sk.getStrdata());
                        } catch (NumberFormatException e) {
                            Logger.error("Error in number format", e);
                        }
                        updateValue();
                    }
                }
            });
            // The keyboard starts out showing the current value when one is set.
            if (isValueSet()) {
                sk.setEcho(String.valueOf(getValue()));
            }
            plus = new CenteredJPEGButton("new_dialog_number_plus");
            plus.addActionListener(new TimeOutListener() {
                public void action(ActionEvent actionEvent) {
                    // Steps up by one and stops at 99: a value of 99 gives 100, which returns
                    // without change.
                    int x = getIntValue() + 1;
                    if (x > 99) return;
                    setValue(String.valueOf(x));
                    updateValue();
                }
            });
            minus = new CenteredJPEGButton("new_dialog_number_minus");
            minus.addActionListener(new TimeOutListener() {
                public void action(ActionEvent actionEvent) {
                    // Steps down by one and stops at 1: a value of 1 gives 0, which returns
                    // without change.
                    int x = getIntValue() - 1;
                    if (x <= 0) return;
                    setValue(String.valueOf(x));
                    updateValue();
                }
            });
        }

        @Override
        void setLabelBounds(int x, int y) {
            label.setBounds(x + R.d.dw_label_x, y + ((R.d.pw_LINE_HEIGHT - R.d.F16_HEIGHT) / 2), R.d.dw_label_w, R.d.F16_HEIGHT);
        }

        /**
         * Accepts a String that parses to 1 to 99 or an Integer in that range; anything else,
         * including text that does not parse, is dropped without an error. An accepted value is
         * passed on in its original form, String or Integer.
         */
        @Override
        protected void setValue(Object value) {
            if (value instanceof String) {
                try {
                    int i = Integer.parseInt((String) value);
                    if (i <= 0 || i > 99) return;
                } catch (NumberFormatException e) {
                    return;
                }
            } else if (value instanceof Integer) {
                int i = ((Integer) value).intValue();
                if (i <= 0 || i > 99) return;
            } else {
                return;
            }
            super.setValue(value);
        }

        @Override
        protected void updateValue() {
            super.updateValue();
            if (isValueSet()) {
                sk.setEcho(String.valueOf(getValue()));
            }
        }

        /**
         * Reads the field value as an Integer. If the cast fails it logs the error and returns 99,
         * so plus then stays put and minus sets 98.
         */
        private int getIntValue() {
            try {
                Integer value = (Integer) field.getValue();
                return value;
            } catch (Exception e) {
                Logger.error("Error getting value", e);
            }
            return 99;
        }

        /**
         * Does nothing, numeric field has no icon
         *
         * @return null
         */
        @Override
        ImageIcon getIcon() {
            return null;
        }

        protected void paintIcon() {
        }

        public void repaintIcon() {
        }

        protected void removeIcon() {
        }

        @Override
        void buttonAction() {
            // A keyboard that fails to open is only logged.
            try {
                sk.show();
            } catch (SoftKeyboardOpenException e) {
                Logger.error("Error opening softkeyboard", e);
            }
        }

        @Override
        public void addToWindow(Window window) {
            super.addToWindow(window);
            window.add(plus);
            window.add(minus);
        }

        @Override
        public void removeFromWindow(Window window) {
            super.removeFromWindow(window);
            window.remove(plus);
            window.remove(minus);
        }

        /**
         * From the right edge the row holds plus, the value and minus, each one icon wide: with w
         * 400 and an icon size of 40, plus starts at x + 280 and minus at x + 360.
         */
        @Override
        public void setBounds(int x, int y, int w, int h) {
            super.setBounds(x, y, w, h);
            plus.setBounds(x + w - (R.d.pw_ICON_SIZE + R.d.pw_ICON_SIZE + R.d.pw_ICON_SIZE), y, R.d.pw_ICON_SIZE, h, R.d.pw_ICON_SIZE, R.d.pw_ICON_SIZE);
            minus.setBounds(x + w - (R.d.pw_ICON_SIZE), y, R.d.pw_ICON_SIZE, h, R.d.pw_ICON_SIZE, R.d.pw_ICON_SIZE);
        }

        @Override
        void setValueBounds(int x, int y, int w, int h) {
            // The value takes the one-icon-wide slot between plus and minus and is centred
            // vertically in the line.
            value.setBounds(
                    x + w - (R.d.pw_ICON_SIZE + R.d.pw_ICON_SIZE),
                    y + ((R.d.pw_LINE_HEIGHT - R.d.F16_HEIGHT) / 2),
                    R.d.pw_ICON_SIZE,
                    R.d.F16_HEIGHT);
            // Centring keeps one- and two-digit numbers in the middle of their slot.
            value.setHorizontalAlignment(HorizontalAlignment.CENTER);
        }

        /**
         * A null field value gives the text "null", because String.valueOf receives an Object.
         */
        @Override
        String getValue() {
            Integer value = (Integer) field.getValue();
            return String.valueOf(value);
        }
    }

    /**
     * Password field container
     */
    class PasswordFieldContainer extends TextFieldContainer {
        public PasswordFieldContainer(Field field) {
            super(field);
        }

        /**
         * One asterisk per character: "abc" becomes "***". The masked text has the same length, so
         * the shortening in sanitizeValue still applies.
         */
        @Override
        protected String maskValue(String value) {
            StringBuffer mask = new StringBuffer();
            for (int i = 0; i < value.length(); i++)
                mask.append("*");
            return mask.toString();
        }
    }

    /**
     * Text field container
     */
    class TextFieldContainer extends ValueField {
        /**
         * A 1-pixel grey underline that starts with zero size until setBounds places it.
         */
        private final Pattern textLine = new Pattern(0, 0, 0, 0, Pattern.Type.ALL0);
        private final SoftKeyboard sk;

        public TextFieldContainer(Field field) {
            super(field);
            textLine.setAttributeColor(new QuickColor(Color.GRAY, Color.GRAY));
            sk = new SoftKeyboard(DialogWindow.this, new Text(getName()));
            // On key code 250 the keyboard text is stored as typed, including an empty string, and
            // the row is redrawn.
            sk.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent keyEvent) {
                    super.keyPressed(keyEvent);
                    if (keyEvent.getKeyCode() == 250) {
                        String strdata = sk.getStrdata();
                        setValue(strdata);
                        updateValue();
                    }
                }
            });
            if (isValueSet()) {
                sk.setEcho(String.valueOf(getValue()));
            }
        }

        /**
         * Builds the first value label from masked, shortened text, so a password is never shown
         * in plain form.
         */
        protected Label createLabel() {
            return new Label(sanitizeValue(getValue()));
        }

        DialogTextField getField() {
            return (DialogTextField) field;
        }

        /**
         * Masks first, then shortens: text longer than dw_text_maxchar keeps its first
         * dw_text_maxchar - 4 characters plus "...". With a maximum of 20, a 25-character value
         * shows 16 characters and "...", 19 in all.
         */
        private String sanitizeValue(String value) {
            value = maskValue(value);
            if (value.length() <= R.d.dw_text_maxchar) return value;
            String substring = value.substring(0, R.d.dw_text_maxchar - 4);
            substring = new StringBuffer().append(substring).append("...").toString();
            return substring;
        }

        /**
         * Masks the displayed value; overridden by the password field
         */
        protected String maskValue(String value) {
            return value;
        }

        /**
         * Does ValueField's steps with the sanitized text, then updates the keyboard echo; the
         * echo gets the raw value, not the masked one.
         */
        @Override
        protected void updateValue() {
            value.setText(sanitizeValue(getValue()));
            value.repaint();
            updateOKButton();
            if (isValueSet()) {
                sk.setEcho(String.valueOf(getValue()));
            }
        }

        @Override
        String getValue() {
            // A null value becomes "", so sanitizeValue never sees null.
            return field.getValue() == null ? "" : (String) field.getValue();
        }

        @Override
        void buttonAction() {
            try {
                sk.show();
            } catch (SoftKeyboardOpenException e) {
                Logger.error("Error opening softkeyboard", e);
            }
        }

        @Override
        ImageIcon getIcon() {
            return NewMyQWindow.imageIconFromResource("new_dialog_icon_text_enabled", "jpg");
        }

        @Override
        public void setBounds(int x, int y, int w, int h) {
            super.setBounds(x, y, w, h);
            // The underline runs 5 pixels below the centred text, from dw_textline_x to dw_label_x
            // short of the row's right edge.
            textLine.setBounds(x + R.d.dw_textline_x, y + ((R.d.pw_LINE_HEIGHT - R.d.F16_HEIGHT) / 2) + R.d.F16_HEIGHT + 5, w - R.d.dw_textline_x - R.d.dw_label_x, 1);
        }

        @Override
        void setLabelBounds(int x, int y) {
            // Keeps the name centred in the line, because the value here sits beside it rather
            // than below.
            label.setBounds(x + R.d.dw_label_x, y + ((R.d.pw_LINE_HEIGHT - R.d.F16_HEIGHT) / 2), R.d.dw_label_w, R.d.F16_HEIGHT);
        }

        @Override
        void setValueBounds(int x, int y, int w, int h) {
            // The value is on the same line as the name, starting at dw_text_value_x.
            value.setBounds(x + R.d.dw_text_value_x, y + ((R.d.pw_LINE_HEIGHT - R.d.F16_HEIGHT) / 2), R.d.dw_label_w, R.d.F16_HEIGHT);
        }

        @Override
        public void addToWindow(Window window) {
            super.addToWindow(window);
            window.add(textLine);
        }

        @Override
        public void removeFromWindow(Window window) {
            super.removeFromWindow(window);
            window.remove(textLine);
        }
    }

    /**
     * List field container; toggles between two items or opens a window for selecting from more items
     */
    class ListFieldContainer extends ValueField {
        public ListFieldContainer(Field field) {
            super(field);
        }

        @Override
        ImageIcon getIcon() {
            // Uses the same list icon as the dataset rows.
            return NewMyQWindow.imageIconFromResource("new_dialog_icon_list_enabled", "jpg");
        }

        @Override
        String getValue() {
            ListField field = (ListField) this.field;
            int index = field.getSelectedItemIndex();
            // A negative index means nothing is selected, and the row shows an empty value.
            if (index < 0) return "";
            ListFieldItem item = field.getItemsView()[index];
            return item.getName();
        }

        /**
         * With exactly two items a tap cycles the index with (index + 1) % 2, so 0 gives 1, 1
         * gives 0 and -1 gives 0. With more than two, a list window opens; with zero or one item
         * nothing happens.
         */
        @Override
        void buttonAction() {
            ListField field = (ListField) this.field;
            int itemsCount = field.getItemsCount();
            if (itemsCount == 2) {
                int selectedItemIndex = field.getSelectedItemIndex();
                selectedItemIndex = (selectedItemIndex + 1) % 2;
                field.selectItem(selectedItemIndex);
                updateValue();
            } else if (itemsCount > 2) {
                ListItemWindow listItemWindow = new ListItemWindow(DialogWindow.this, field);
                try {
                    listItemWindow.createGUI();
                    listItemWindow.show();
                } catch (Exception e) {
                    Logger.error("Error creating gui", e);
                }
            }
        }

        /**
         * Full-screen list of a field's items; tapping a row selects it and closes the window.
         */
        class ListItemWindow extends NewPaginatorWindow {
            private final ListField field;

            public ListItemWindow(Window owner, ListField field) {
                super(owner);
                this.field = field;
            }

            String getLabel() {
                return field.getName();
            }

            /**
             * Draws its own black header bar plus a back button instead of calling the base
             * header.
             */
            @Override
            protected boolean createHeader() {
                Pattern headerBG = new Pattern(0, 0, R.d.WINDOW_WIDTH, R.d.pw_LINE_HEIGHT, Pattern.Type.ALL0);
                headerBG.setAttributeColor(new QuickColor(Color.BLACK, Color.BLACK));
                add(headerBG);
                addBackButton(this);
                return true;
            }

            @Override
            protected boolean createPanel() {
                // One row per item, with the position used as the item index in getItemsView.
                pageBuilder = new PageBuilder() {
                    NewPaginatorWindow.Container getContainer(int position) {
                        ListFieldItem[] itemsView = field.getItemsView();
                        final ListFieldItem item = itemsView[position];
                        return new ItemContainer(item, position);
                    }

                    int getCount() {
                        return field.getItemsCount();
                    }
                };
                pageBuilder.build();
                return true;
            }

            /**
             * Leaves the selection as it is and only closes the window.
             */
            protected void onExit() {
                dispose();
                getOwner().remove(this);
            }

            /**
             * Rebuilds the rows from the field's current items view.
             */
            @Override
            public void refreshPanel() {
                super.refreshPanel();
                pageBuilder.dispose();
                pageBuilder.removeAll();
                pageBuilder.build();
                pageBuilder.show();
            }

            /**
             * Returns false; the rows are rebuilt through refreshPanel instead.
             */
            @Override
            public boolean updateUI() {
                return false;
            }

            /**
             * One list row with a single centred name; it remembers its index to pass to
             * selectItem.
             */
            class ItemContainer extends NewPaginatorWindow.Container {
                Label label;
                private final int index;

                public ItemContainer(ListFieldItem item, int index) {
                    label = new Label(item.getName());
                    this.index = index;
                    label.setFont(Font.F16);
                    label.setAttributeColor(new QuickColor(Color.BLACK, Color.WHITE, Color.GRAY, Color.WHITE));
                }

                @Override
                public void setBounds(int x, int y, int w, int h) {
                    super.setBounds(x, y, w, h);
                    label.setBounds(x + R.d.dw_label_x, y + ((R.d.pw_LINE_HEIGHT - R.d.F16_HEIGHT) / 2), R.d.dw_label_w, R.d.F16_HEIGHT);
                    // The row button covers the whole row, so a tap anywhere selects the item.
                    button.setBounds(x, y, w, h);
                }

                @Override
                public void addToWindow(Window window) {
                    super.addToWindow(window);
                    window.add(label);
                }

                @Override
                public void removeFromWindow(Window window) {
                    super.removeFromWindow(window);
                    window.remove(label);
                }


                /**
                 * Selects this index, refreshes the owning row's value text and OK button, then
                 * closes the list window.
                 */
                void buttonAction() {
                    field.selectItem(index);
                    ListFieldContainer.this.updateValue();
                    onExit();
                }
            }
        }
    }

}
