/*
 * Shows an array of problem records as a paged list on top of the paginator base, one row per
 * problem. Each row has the description on top and date, reporter and status beneath. createPanel
 * installs a ProblemBuilder and builds the first page. The header gains a back button, and leaving
 * the window resets the current window in WindowManager.
 */
package cz.obranix.embedded.ricoh.gui.window;

import cz.obranix.embedded.core.ProblemList;
import cz.obranix.embedded.res.QuickColor;
import cz.obranix.embedded.res.R;
import static cz.obranix.embedded.res.R.d;
import cz.obranix.embedded.ricoh.system.WindowManager;

import jp.co.ricoh.dsdk.panel.Color;
import jp.co.ricoh.dsdk.panel.Font;
import jp.co.ricoh.dsdk.panel.Label;
import jp.co.ricoh.dsdk.panel.Window;

public class NewProblemsWindow extends NewPaginatorWindow{
    private ProblemList.Problem[] problems;

    public NewProblemsWindow(Window owner, ProblemList.Problem[] problems) {
        super(owner);
        this.problems = problems;
    }

    public boolean createGUI() throws Exception {
        if (!super.createGUI()) {
            return false;
        }
        return true;
    }

    protected boolean createHeader() {
        if (!super.createHeader()){
            return false;
        }
        addBackButton(this);
        return true;
    }

    String getLabel() {
        return null;
    }

    protected void onExit() {
        WindowManager.getInstance().resetCurrentWindow();
    }

    public boolean updateUI() {
        return true;
    }

    /**
     * Builds page 0 at once; the base createGUI then updates the page counter from getCount.
     */
    protected boolean createPanel() {
        pageBuilder = new ProblemBuilder();
        pageBuilder.build();
        return true;
    }

    class ProblemBuilder extends PageBuilder {

        ProblemBuilder() {
            super();
        }

        /**
         * i is a list index computed by build and already checked to be below getCount, so it
         * indexes problems directly.
         */
        Container getContainer(int i) {
            return new ProblemContainer(problems[i]);
        }

        int getCount() {
            return problems.length;
        }

        class ProblemContainer extends Container{
            private final Label label;
            private final Label info;

            /**
             * The second line joins report date, reporter and status with single spaces.
             */
            public ProblemContainer(ProblemList.Problem problem) {
                label = new Label(problem.description);
                label.setAttributeColor(R.c.blackOnWhite);
                label.setFont(Font.F16);

                info = new Label();
                info.setText(problem.reportDate + " " + problem.reportedBy + " " + problem.status);
                info.setAttributeColor(new QuickColor(Color.GRAY, Color.WHITE));
                info.setFont(Font.F16);
            }

            /**
             * The description sits 5 pixels in from the row's top-left corner, and the info line
             * is aligned to the row's bottom edge at height h.
             */
            public void setBounds(int x, int y, int w, int h){
                super.setBounds(x, y, w, h);
                label.setBounds(x + 5, y + 5, w - 5, d.F16_HEIGHT);
                info.setBounds(x + 5, y + h - d.F16_HEIGHT, w - 5, d.F16_HEIGHT);
            }

            public void addToWindow(Window window){
                super.addToWindow(window);
                window.add(label);
                window.add(info);
            }

            public void removeFromWindow(Window window){
                super.removeFromWindow(window);
                window.remove(label);
                window.remove(info);
            }

            void buttonAction() {

            }
        }
    }
}
