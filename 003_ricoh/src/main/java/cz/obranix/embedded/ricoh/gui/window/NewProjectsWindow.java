/*
 * Shows the loaded project list as paged rows, where tapping a row makes that project the only
 * selected one and tapping a row's star toggles its favorite flag. Digit keys add to a search
 * query and the clear key empties it; the query's update hook reloads the list with that query and
 * rebuilds the page. The key listener is attached in show and detached in dispose, so it only acts
 * while the window is shown. Leaving the window disposes it and then sends project tasks to the
 * server. Any failure to load or send is logged and requests a logout.
 */
package cz.obranix.embedded.ricoh.gui.window;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.session.Project;
import cz.obranix.embedded.core.session.ProjectList;
import cz.obranix.embedded.res.QuickColor;
import cz.obranix.embedded.res.R;
import cz.obranix.embedded.ricoh.gui.components.CenteredJPEGButton;
import cz.obranix.embedded.ricoh.gui.utils.TimeOutListener;

import jp.co.ricoh.dsdk.panel.AttributeType;
import jp.co.ricoh.dsdk.panel.Color;
import jp.co.ricoh.dsdk.panel.Font;
import jp.co.ricoh.dsdk.panel.ImageIcon;
import jp.co.ricoh.dsdk.panel.Label;
import jp.co.ricoh.dsdk.panel.Pattern;
import jp.co.ricoh.dsdk.panel.Window;
import jp.co.ricoh.dsdk.panel.event.ActionEvent;
import jp.co.ricoh.dsdk.panel.event.KeyAdapter;
import jp.co.ricoh.dsdk.panel.event.KeyEvent;

/**
 * The window is ready only once some project is selected, and selectedProject is the single
 * project whose selected flag is kept true.
 */
public class NewProjectsWindow extends NewPaginatorWindow {

    private Project[] projects;
    private SearchBar searchBar = new SearchBar();
    private KeyAdapter keyListener;
    private Project selectedProject;
    private ProjectsBuilder projectsBuilder;

    public NewProjectsWindow(Window parent) {
        super(parent);
        // The anonymous query's update hook reloads projects with the current query text and
        // rebuilds the visible page.
        query = new SearchQuery() {
            void update() {
                updateProjects();
            }
        };
        keyListener = new KeyAdapter() {
            public void keyPressed(KeyEvent keyEvent) {
                super.keyPressed(keyEvent);
                int keyCode = keyEvent.getKeyCode();
                // Key codes 0 to 9 are taken as digits and appended as text, so pressing 4 then 2
                // builds the query "42"; other codes apart from 33 are ignored.
                if (keyCode >= 0 && keyCode < 10) {
                    query.add(String.valueOf(keyCode));
                    searchBar.updateText();
                } else if (keyCode == 33) {
                    // clear key resets the search query
                    query.clear();
                    searchBar.updateText();
                }
            }
        };
    }

    public boolean createGUI() throws Exception {
        // The OK button is added only after the base GUI was built successfully; otherwise false
        // is passed on unchanged.
        boolean gui = super.createGUI();
        if (!gui) return false;
        addOKButton();
        return true;
    }

    protected boolean createPanel() {
        try {
            // The first load passes a null query, while later reloads in updateProjects pass the
            // current query text.
            ProjectList.load(null);
            projects = ProjectList.getProjects();

            // If several loaded projects are flagged selected, the last one in the array wins,
            // because each match overwrites selectedProject.
            for (int i = 0; i < projects.length; i++) {
                Project project = projects[i];
                if (project.selected)
                    selectedProject = project;
            }
            // The builder is kept in its own typed field as well as in pageBuilder, so row clicks
            // can call its repaint without a cast.
            projectsBuilder = new ProjectsBuilder();
            pageBuilder = projectsBuilder;
            pageBuilder.build();
            return true;
        } catch (Exception e) {
            Logger.error("Error loading projects", e);
            // A load failure returns false so that createGUI stops before adding the OK button.
            GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
            return false;
        }
    }

    public void show() {
        super.show();
        addKeyListener(keyListener);
    }

    public void dispose() {
        super.dispose();
        // The search bar is removed separately because it was added to the window in createHeader.
        remove(searchBar);
        removeKeyListener(keyListener);
    }

    protected void onExit() {
        // The window is disposed before sending, so a failed send still leaves it closed while the
        // logout is requested.
        dispose();
        try {
            ProjectList.sendTasksToServer();
        } catch (Exception e) {
            Logger.error("Error sending projects task to server", e);
            GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
        }
    }

    protected boolean createHeader() {
        Pattern headerBG = new Pattern(0, 0, R.d.WINDOW_WIDTH, R.d.pw_LINE_HEIGHT, Pattern.Type.ALL0);
        headerBG.setAttributeColor(new QuickColor(Color.BLACK, Color.BLACK));
        add(headerBG);

        Label label = new Label(Language.LBL_PROJECT);
        label.setFont(Font.F24);
        label.setAttributeColor(R.c.whiteOnBlack);
        // The 24-pixel label is centered vertically in the header line; e.g. with a line height of
        // 60 its top is at (60 - 24) / 2 = 18, and it starts 5 pixels right of the back button's
        // width.
        label.setBounds(R.d.pw_BUTTON_WIDTH + 5, (R.d.pw_LINE_HEIGHT - 24) / 2, 150, 24);
        add(label);

        // The 250-pixel search bar ends 100 pixels before the right edge and is centered
        // vertically like the label.
        searchBar.setBounds(R.d.WINDOW_WIDTH - 250 - 100, (R.d.pw_LINE_HEIGHT - 40) / 2, 250, 40);
        add(searchBar);

        addBackButton(this);
        return true;
    }

    String getLabel() {
        return Language.LBL_PROJECT;
    }

    public void refreshPanel() {
        // The page is rebuilt from scratch: its components are disposed and removed, then build
        // reads the current projects array, and show displays the new rows.
        super.refreshPanel();
        pageBuilder.dispose();
        pageBuilder.removeAll();
        pageBuilder.build();
        pageBuilder.show();
    }

    public boolean isReady() {
        return selectedProject != null;
    }

    public boolean updateUI() {
        return false;
    }

    private void updateProjects() {
        try {
            ProjectList.load(query.query);
            projects = ProjectList.getProjects();
            refreshPanel();
        } catch (Exception e) {
            Logger.error("Error loading projects", e);
            GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
        }
    }

    /**
     * Base for one project row; the label's inverse look mirrors the project's selected flag, and
     * the row changes the window-wide selection when its button is pressed.
     */
    abstract class ProjectContainer extends Container {

        Label label;
        private final Project project;

        public ProjectContainer(Project project, String name) {
            label = new Label(name);
            this.project = project;
            label.setFont(Font.F16);
            label.setAttributeType(project.selected ? AttributeType.INVERSE : AttributeType.NONE);
            label.setAttributeColor(new QuickColor(Color.BLACK, Color.WHITE, Color.GRAY, Color.WHITE, GREEN_BG, Color.WHITE));


        }

        public void setBounds(int x, int y, int w, int h) {
            super.setBounds(x, y, w, h);
            // The label starts 5 pixels past a square of the line height reserved at the row's
            // left, with the 16-pixel font centered vertically in the line.
            label.setBounds(x + R.d.pw_LINE_HEIGHT + 5, y + (R.d.pw_LINE_HEIGHT - 16) / 2, 200, 16);
        }

        public void addToWindow(Window window) {
            super.addToWindow(window);
            window.add(label);
        }

        public void removeFromWindow(Window window) {
            super.removeFromWindow(window);
            window.remove(label);
        }

        void buttonAction() {
            // Tapping a row that is already selected changes nothing but still repaints. Otherwise
            // the previous selection is cleared first, so at most one project stays selected.
            if (!project.selected) {
                if (selectedProject != null)
                    selectedProject.selected = false;
                selectedProject = project;
                this.project.selected = true;
            }
            repaint();
            // All rows of the page are repainted, so the row that lost its selection also drops
            // its inverse look.
            updateOKButton();
            projectsBuilder.repaint();
        }

        public void repaint() {
            label.setAttributeType(project.selected ? AttributeType.INVERSE : AttributeType.NONE);
            label.repaint();
        }
    }

    /**
     * Row used for the project with id 0; it draws a cross image in the left square instead of a
     * favorite star.
     */
    class WithoutProjectContainer extends ProjectContainer {

        ImageIcon icon = imageIconFromResource("new_projects_cross", "jpg");

        public WithoutProjectContainer(Project project) {
            super(project, Language.LBL_WITHOUT_PROJECT);
        }

        public void addToWindow(Window window) {
            super.addToWindow(window);
            // The 60-pixel icon is centered in the line-height square at the row's left edge.
            icon.paintIcon(window, x + (R.d.pw_LINE_HEIGHT - 60) / 2, y + (R.d.pw_LINE_HEIGHT - 60) / 2);
        }

        public void removeFromWindow(Window window) {
            super.removeFromWindow(window);
            icon.removeIcon(window);
        }
    }

    /**
     * Row for a real project: a star button in the left square toggles the favorite flag, and the
     * row's own button covers the rest of the line.
     */
    class StandardProjectContainer extends ProjectContainer {
        private final Project project;
        CenteredJPEGButton star;

        public StandardProjectContainer(Project project) {
            super(project, project.name);
            this.project = project;
            star = new CenteredJPEGButton("new_projects_star");
            star.addActionListener(new TimeOutListener() {
                public void action(ActionEvent actionEvent) {
                    // Only the favorite flag and the star's look change here; the selection and
                    // the other rows are left untouched.
                    project.favorite = !project.favorite;
                    repaintStar();
                }
            });
            renderStar();
        }

        private void renderStar() {
            star.setEnabledIcons(project.favorite);
        }

        private void repaintStar() {
            renderStar();
            star.repaintIcon();
        }

        public void setBounds(int x, int y, int w, int h) {
            super.setBounds(x, y, w, h);
            star.setBounds(x, y, R.d.pw_LINE_HEIGHT, R.d.pw_LINE_HEIGHT, R.d.pw_ICON_SIZE, R.d.pw_ICON_SIZE);
            // The row button begins after the star square, so a tap on the star does not also
            // select the project.
            button.setBounds(x + R.d.pw_LINE_HEIGHT, y, w - R.d.pw_LINE_HEIGHT, h);
            // This places the label again, after the base placement, using the measured 16-point
            // font height instead of a fixed 16.
            label.setBounds(x + R.d.pw_LINE_HEIGHT + 5, y + (R.d.pw_LINE_HEIGHT - R.d.F16_HEIGHT) / 2, 200, R.d.F16_HEIGHT);
        }

        public void addToWindow(Window window) {
            super.addToWindow(window);
            window.add(star);
            window.add(label);
        }

        public void removeFromWindow(Window window) {
            super.removeFromWindow(window);
            window.remove(star);
            window.remove(label);
        }
    }

    private class ProjectsBuilder extends PageBuilder {

        /**
         * Rows are made on demand for a position in the current projects array, so a reload that
         * replaces the array changes what later builds produce.
         */
        NewPaginatorWindow.Container getContainer(int position) {
            Project location = projects[position];
            return location.id == 0 ? new WithoutProjectContainer(location) : new StandardProjectContainer(location);
        }

        int getCount() {
            return projects.length;
        }

        public void repaint() {
            for (int i = 0; i < containers.size(); i++) {
                // The cast holds because getContainer only ever returns ProjectContainer
                // subclasses.
                ProjectContainer container = (ProjectContainer) containers.get(i);
                container.repaint();
            }
        }
    }
}
