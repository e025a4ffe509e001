/*
 * A paginated window that lists the given applications, one named row per entry, with a back
 * button in the header. Its page builder makes an AppContainer for each list index, and tapping a
 * row switches to that application. Leaving the window logs the user out to the empty state.
 */
package cz.obranix.embedded.ricoh.gui.window;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.res.QuickColor;
import cz.obranix.embedded.ricoh.system.Functions;
import cz.obranix.embedded.ricoh.system.SystemManager;

import java.util.List;

import jp.co.ricoh.dsdk.panel.Color;
import jp.co.ricoh.dsdk.panel.Font;
import jp.co.ricoh.dsdk.panel.HorizontalAlignment;
import jp.co.ricoh.dsdk.panel.LabelArea;
import jp.co.ricoh.dsdk.panel.VerticalAlignment;
import jp.co.ricoh.dsdk.panel.Window;

/**
 * Window showing the list of applications.
 *
 */
public class AppListWindow extends NewPaginatorWindow {
	private final List apps;
	
	public AppListWindow(Window owner, List apps) {
		super(owner);
		this.apps = apps;
	}
	
	protected boolean createHeader() {
		if (!super.createHeader())
			return false;
		addBackButton(this);
		return true;
	}

	protected boolean createPanel() {
		// The builder asks getCount for the size and getContainer for each index, so apps must
		// hold Functions.App items.
		pageBuilder = new NewPaginatorWindow.PageBuilder() {
			NewPaginatorWindow.Container getContainer(int index) {
				Functions.App app = (Functions.App)apps.get(index);
				return new AppContainer(app);
			}

			int getCount() {
				return apps.size();
			}
		};
		
		pageBuilder.build();
		return true;
	}
	
	protected void onExit() {
		super.onExit();
		SystemManager.getInstance().logoutToEmpty();
	}
	
	public void refreshPanel() {
		super.refreshPanel();
		// The old pages are disposed before rebuilding, so the rows reflect the current contents
		// of apps; then they are shown again.
		pageBuilder.dispose();
		pageBuilder.build();
		pageBuilder.show();
	}

	String getLabel() {
		return Language.LBL_APPLICATIONS;
	}

	public boolean updateUI() {
		return false;
	}
	
	/**
	 * A row showing a name; a tap runs buttonAction.
	 */
	abstract static class NameContainer extends NewPaginatorWindow.Container {
		private final LabelArea labelArea;
		
		NameContainer(String name) {
			labelArea = new LabelArea(name);
			labelArea.setFont(Font.F24);
			labelArea.setVerticalAlignment(VerticalAlignment.MIDDLE);
			labelArea.setHorizontalAlignment(HorizontalAlignment.LEFT);
			labelArea.setAttributeColor(new QuickColor(Color.BLACK, Color.WHITE));
		}
		
		public void setBounds(int x, int y, int w, int h) {
			super.setBounds(x, y, w, h);
			// The label starts 10 pixels from the left edge regardless of x and is 1 pixel shorter
			// at top and bottom: a row at y=100, h=60 gives a label at 10, 101, w-10, 58.
			labelArea.setBounds(10, y + 1, w - 10, h - 2);
		}
		
		public void addToWindow(Window window) {
			super.addToWindow(window);
			window.add(labelArea);
		}
		
		public void removeFromWindow(Window window) {
			super.removeFromWindow(window);
			window.remove(labelArea);
		}
	}
	
	class AppContainer extends NameContainer {
		private final Functions.App app;
		
		public AppContainer(Functions.App app) {
			super(app.name);
			this.app = app;
		}
		
		void buttonAction() {
			Functions.getInstance().switchToApp(app);
		}
	}
}
