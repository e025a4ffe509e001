/*
 * Shows the GUI session's print jobs as a paged, selectable list under a header that switches
 * between view tabs and an action bar. TabView picks a view (0 ready, 1 favorite, 2 printed, 3
 * remote), updateJobs reloads jobs and projects from the session, and the page builder turns each
 * job into a JobContainer row. Tapping a row toggles its uid in the shared Content, which keeps
 * running counters and a cost total. showCorrectHeader shows the tabs while nothing is selected
 * and the ActionView otherwise. Actions work on the selected uids through session.jobs, then
 * replace Content and reload; print and options first go through displayProjects.
 */
package cz.obranix.embedded.ricoh.gui.window;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.gui.GuiManager;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.net.serverlink.ServerJob;
import cz.obranix.embedded.core.session.Project;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.core.session.SessionManager;
import cz.obranix.embedded.core.session.job.JobProperties;
import cz.obranix.embedded.core.session.job.PrintJob;
import cz.obranix.embedded.core.session.job.PrintJobBase;
import cz.obranix.embedded.core.spooler.SiteJob;
import cz.obranix.embedded.res.QuickColor;
import cz.obranix.embedded.res.R;
import cz.obranix.embedded.ricoh.gui.components.CenteredJPEGButton;
import cz.obranix.embedded.ricoh.gui.components.JPEGButton;
import cz.obranix.embedded.ricoh.gui.utils.ExtraComponent;
import cz.obranix.embedded.ricoh.gui.utils.LockingListener;
import cz.obranix.embedded.ricoh.gui.utils.TimeOutListener;
import cz.obranix.embedded.ricoh.system.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.ricoh.dsdk.panel.AttributeType;
import jp.co.ricoh.dsdk.panel.Button;
import jp.co.ricoh.dsdk.panel.Color;
import jp.co.ricoh.dsdk.panel.Font;
import jp.co.ricoh.dsdk.panel.ImageIcon;
import jp.co.ricoh.dsdk.panel.Label;
import jp.co.ricoh.dsdk.panel.Pattern;
import jp.co.ricoh.dsdk.panel.Window;
import jp.co.ricoh.dsdk.panel.event.ActionEvent;

import org.json.JSONArray;

/**
 * Paged job list whose pageBuilder and page come from NewPaginatorWindow; tabView, actionView and
 * pageBuilder exist only after createPanel returned true, so show, refreshPanel and updateUI rely
 * on it having run.
 */
public class NewJobListWindow extends NewPaginatorWindow {

	/**
	 * Current selection; a reset replaces it with a new Content instead of clearing it, so
	 * anything still holding the old instance keeps the old uids and counters.
	 */
	private Content content;
	private TabView tabView;
	/**
	 * Index of the active view, 0 to 3; it decides whether rows show download progress, which
	 * actions are valid and whether displayProjects offers reassignment.
	 */
	private int currentTab = 0;
	private ActionView actionView;
	private Session session;
	/**
	 * Jobs of the current view as filled by session.jobs.getJobs; the page builder's row index is
	 * an index into this list.
	 */
	private ArrayList jobs = new ArrayList();
	/**
	 * Maps a project id, boxed as Integer, to its Project; rebuilt together with jobs and read by
	 * rows for any project id other than 0 and -1.
	 */
	private HashMap projectsById = new HashMap();
	/**
	 * Last opened properties dialog, kept so dispose can tear it down along with this window.
	 */
	private DialogWindow jobPropertiesDialog;

	public NewJobListWindow(Window window) {
		super(window);
		// Created here so rows and headers can read the selection before any tab has been
		// switched.
		content = new Content();
	}

	/**
	 * Builds both headers and the page builder, then loads tab 0; returns false without building
	 * anything when the session manager has no GUI session.
	 */
	protected boolean createPanel() {
		session = SessionManager.getInstance().getGui();
		// hack - pokud session zmizela
		if (session == null) {
			return false;
		}

		// Both headers cover the same strip at the top, full width and one line high, and
		// showCorrectHeader shows only one of them at a time.
		RicohWindow headerNormal = new RicohWindow(NewJobListWindow.this);
		{
			headerNormal.setBounds(0, 0, R.d.WINDOW_WIDTH, R.d.pw_LINE_HEIGHT);
			headerNormal.setWindowBGColor(Color.BLACK);
			tabView = new TabView(headerNormal);
		}
		RicohWindow headerAction = new RicohWindow(NewJobListWindow.this);
		{
			headerAction.setWindowBGColor(GREEN_BG);
			headerAction.setBounds(0, 0, R.d.WINDOW_WIDTH, R.d.pw_LINE_HEIGHT);
			actionView = new ActionView(headerAction);
			// Disposed right after it is built; ActionView.show calls headerAction.show again once
			// showCorrectHeader sees a non-empty selection.
			headerAction.dispose();
		}

		// Rows are built on demand by index and re-read prohibition and membership in
		// content.selected, so a selection survives page rebuilds and page changes.
		pageBuilder = new PageBuilder() {
			Container getContainer(int index) {
				PrintJobBase job = (PrintJobBase)jobs.get(index);
				final JobContainer container = new JobContainer(job, isProhibited(job));
				if (content.selected.contains(job.getUid())) {
					container.setSelected(true);
				}
				return container;
			}

			int getCount() {
				return jobs.size();
			}
		};
		// Loads the ready view, resets the selection and does the first refresh; it has to follow
		// the pageBuilder assignment because switchTab ends with refreshPanel.
		tabView.switchTab(0);
		return true;
	}

	/**
	 * The tab header is shown with the window; the action header appears only through
	 * showCorrectHeader.
	 */
	public void show() {
		super.show();
		tabView.show();
	}

	/**
	 * The null checks cover a dispose that comes before createPanel ran or after it returned
	 * false; the properties dialog is also removed from this window.
	 */
	public void dispose() {
		super.dispose();
		if (tabView != null) {
			tabView.dispose();
		}
		if (actionView != null) {
			actionView.dispose();
		}
		if (jobPropertiesDialog != null) {
			jobPropertiesDialog.dispose();
			remove(jobPropertiesDialog);
		}
	}

	/**
	 * Picks the header first, then disposes, empties, rebuilds and shows the current page, so
	 * every row is recreated from jobs and the selection.
	 */
	public void refreshPanel() {
		super.refreshPanel();
		showCorrectHeader();
		pageBuilder.dispose();
		pageBuilder.removeAll();
		pageBuilder.build();
		pageBuilder.show();
	}

	/**
	 * No title label is created; TabView's tabLabel shows the view name.
	 */
	protected void createLabel() {
	}

	String getLabel() {
		return null;
	}

	/**
	 * Reloads the current view without resetting the selection and rebuilds the page; any
	 * exception while loading or refreshing is logged and gives false.
	 */
	public boolean updateUI() {
		try {
			updateJobs(false);
			refreshPanel();
			return true;
		} catch (Exception e) {
			// chyba ziskavani praci
			Logger.error("Error updating JobsWindow", e);
			return false;
		}
	}

	/**
	 * A job is prohibited when it is big format without big-format permission, or color without
	 * color permission.
	 */
	private boolean isProhibited(PrintJobBase job) {
		return (job.isBigFormat() && !session.isPrintBigFormatEnabled())
			|| (job.isColor() && !session.isPrintColorEnabled());
	}

	/**
	 * Adds each job that is not prohibited; Content.add ignores uids already present, so repeating
	 * it does not raise the counters or the cost twice.
	 */
	private void selectAllJobs() {
		for (int i = 0; i < jobs.size(); i++) {
			PrintJobBase job = (PrintJobBase)jobs.get(i);
			if (!isProhibited(job)) {
				content.add(job);
			}
		}
	}

	/**
	 * Counts jobs that are not prohibited; SelectAllButton compares the selection size with this
	 * number to choose between select-all and deselect-all.
	 */
	private int countAllowedJobs() {
		int count = 0;
		for (int i = 0; i < jobs.size(); i++) {
			if (!isProhibited((PrintJobBase)jobs.get(i))) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Runs after every selection change and on each refreshPanel; showing ActionView also
	 * recomputes its buttons, enabled states and labels for currentTab.
	 */
	private void showCorrectHeader() {
		// bez vyberu zalozky, jinak akce
		if (content.isEmpty()) {
			tabView.show();
			actionView.dispose();
		} else {
			actionView.show();
			tabView.dispose();
		}
	}

	/**
	 * One list row for a job: display name, a description line, a download status label, favorite,
	 * duplex and color icons, a check mark, and a red strip on the left when the job is
	 * prohibited.
	 */
	class JobContainer extends Container {

		// zobrazene polozky
		private final Label label;
		private final Label desc;
		private final Pattern prohibitedBanner;
		private final ImageIcon favIcon;
		private final ImageIcon duplexIcon;
		private final ImageIcon colorIcon;
		private final ImageIcon checkEnabled;
		private final ImageIcon checkDisabled;

		// udaje
		private final PrintJobBase job;
		private final boolean prohibited;
		private final Label rcvStatus;

		public JobContainer(PrintJobBase job, boolean prohibited) {
			this.job = job;
			this.prohibited = prohibited;
			// Grey is used for the name of prohibited jobs and always for the description and
			// status lines.
			QuickColor greyColor = new QuickColor(new Color(153, 153, 153),
				Color.WHITE, Color.BLACK, Color.WHITE, GREEN_BG, Color.WHITE);
			label = new Label(GuiManager.getInstance().getJobDisplayName(job, 69, session.getLogin()));
			label.setFont(Font.F16);
			QuickColor blackColor = new QuickColor(
				Color.BLACK,
				Color.WHITE, Color.BLACK, Color.WHITE, GREEN_BG, Color.WHITE);
			label.setAttributeColor(prohibited ? greyColor : blackColor);

			// The description is the date, then the project name when projects are enabled, then
			// either size and site for remote server jobs, page count, format and price for jobs
			// with pages, or a dash; a 3-page job reads date, space, 3, space, format, space,
			// price.
			StringBuffer descBuffer = new StringBuffer();
			// datum
			descBuffer.append(job.getDate());

			if (session.isProjectEnabled()) {
				descBuffer.append(" ");
				int projectId = job.getProject();
				// Project id 0 shows the no-project text and -1 the unknown-project text; any
				// other id is looked up in projectsById, filled by the last updateJobs.
				if (projectId == 0) {
					descBuffer.append(Language.LBL_WITHOUT_PROJECT);
				} else if (projectId == -1) {
					descBuffer.append(Language.LBL_PROJECT_UNKNOWN);
				} else {
					Project project = (Project)projectsById.get(new Integer(projectId));
					descBuffer.append(project.name);
				}
			}
			String rcvStatusSrc = "";
			// Progress shows only on the remote tab: 100 gives the finished text and any other
			// value a percentage, so 42 gives "42%".
			if (job instanceof ServerJob && currentTab == 3) {
				Logger.debug("Showing server remote job format "+job.getFormat()+" string "+job.getFormatAsString());
				ServerJob serverJob = (ServerJob)job;
				int progress = serverJob.getDownloadProgress();
				rcvStatusSrc = progress == 100 ? Language.LBL_FINISHED : progress+"%";
			}
			// Remote server jobs show their formatted data size and source site in place of page
			// count, format and price.
			if (job instanceof ServerJob && job.isRemote()) {
				ServerJob serverJob = (ServerJob)job;
				String site = serverJob.getSite();

				descBuffer.append(" ");
				descBuffer.append(Utils.formatByteCount(job.getDataSize(), true));

				descBuffer.append(" ");
				descBuffer.append(site);
			} else if (job.getTotalPages() > 0) {
				// datum pocet stran format cena ...
				descBuffer.append(" ");
				descBuffer.append(job.getTotalPages());

				descBuffer.append(" ");
				descBuffer.append(job.getFormatAsString());

				descBuffer.append(" ");
				// The trailing space has already been appended, so with free printing the line
				// simply ends after the format.
				if (session.getPrice().isPrintFree()) {
					// pokud je volny tisk tak nezobrazuj cenu
				} else {
					descBuffer.append(Language.getInstance().formatCredit(job.getCost(false)));
				}
			} else {
				// job without pages
				descBuffer.append(" ");
				descBuffer.append("-");
			}

			rcvStatus = new Label(rcvStatusSrc);
			rcvStatus.setFont(Font.F16);
			rcvStatus.setAttributeColor(greyColor);

			desc = new Label(descBuffer.toString());
			desc.setFont(Font.F16);
			desc.setAttributeColor(greyColor);

			// Each row loads its own icon instances, which its addToWindow paints and its
			// removeFromWindow removes.
			favIcon = NewMyQWindow.imageIconFromResource("new_joblist_job_icon_fav", "jpg");
			duplexIcon = NewMyQWindow.imageIconFromResource("new_joblist_job_icon_duplex", "jpg");
			colorIcon = NewMyQWindow.imageIconFromResource("new_joblist_job_icon_color", "jpg");
			checkEnabled = NewMyQWindow.imageIconFromResource("new_joblist_job_check_enabled", "jpg");
			// Starts hidden so an unselected row shows only the empty check box; setSelected swaps
			// the two.
			checkEnabled.setVisible(false);
			checkDisabled = NewMyQWindow.imageIconFromResource("new_joblist_job_check_disabled", "jpg");
			// Created with zero size; setBounds turns it into a 30-pixel-wide strip at the row's
			// left edge.
			prohibitedBanner = new Pattern(0, 0, 0, 0, Pattern.Type.ALL0);
			prohibitedBanner.setAttributeColor(
				new QuickColor(Color.RED, Color.RED));
		}

		/**
		 * Labels are placed relative to the row origin; the name sits on the first line,
		 * description and status share the second, and the banner is drawn at x 0 whatever x is,
		 * one pixel shorter than the row.
		 */
		public void setBounds(int x, int y, int w, int h) {
			super.setBounds(x, y, w, h);
			label.setBounds(x + R.d.dw_label_x,
				y + R.d.dw_value_label_y,
				R.d.dw_label_w, R.d.F16_HEIGHT);
			desc.setBounds(x + R.d.dw_label_x,
				y + R.d.dw_value_y + R.d.F16_HEIGHT + R.d.dw_value_label_y,
				R.d.dw_label_w, R.d.F16_HEIGHT);
			rcvStatus.setBounds(x + R.d.dw_rcvstatus_x,
				y + R.d.dw_value_y + R.d.F16_HEIGHT + R.d.dw_value_label_y,
				R.d.dw_rcv_label_w, R.d.F16_HEIGHT);
			prohibitedBanner.setBounds(0, y, 30, h - 1);
		}

		/**
		 * Icons are painted right-aligned from the row width w, one slot each made of icon offset
		 * plus icon width: favorite in the first slot, duplex in the second, color in the third,
		 * all centered vertically on one line height.
		 */
		public void addToWindow(Window window) {
			super.addToWindow(window);
			window.add(label);
			window.add(desc);
			window.add(rcvStatus);
			if (job.isFavorite()) {
				favIcon.paintIcon(window,
					w - (R.d.jw_job_icons_off + R.d.jw_job_icons_width),
					y + (R.d.pw_LINE_HEIGHT - R.d.jw_job_icons_width) / 2);
			}
			if (job.isDuplex()) {
				duplexIcon.paintIcon(window,
					w - (R.d.jw_job_icons_off + R.d.jw_job_icons_width) * 2,
					y + (R.d.pw_LINE_HEIGHT - R.d.jw_job_icons_width) / 2);
			}
			if (job.isColor()) {
				colorIcon.paintIcon(window,
					w - (R.d.jw_job_icons_off + R.d.jw_job_icons_width) * 3,
					y + (R.d.pw_LINE_HEIGHT - R.d.jw_job_icons_width) / 2);
			}
			// Both check icons are painted at the same spot; their visibility, set by setSelected,
			// decides which one is seen.
			checkEnabled.paintIcon(window, x + 2, y + (R.d.pw_LINE_HEIGHT - R.d.jw_job_icons_width) / 2);
			checkDisabled.paintIcon(window, x + 2, y + (R.d.pw_LINE_HEIGHT - R.d.jw_job_icons_width) / 2);
			if (prohibited) {
				window.add(prohibitedBanner);
			}
		}

		/**
		 * Inverts the text and swaps the check icons; the icons repaint only when window is set,
		 * which lets the page builder call this before the row is added to a window.
		 */
		public void setSelected(boolean selected) {
			label.setAttributeType(selected ? AttributeType.INVERSE : AttributeType.NONE);
			desc.setAttributeType(selected ? AttributeType.INVERSE : AttributeType.NONE);
			rcvStatus.setAttributeType(selected ? AttributeType.INVERSE : AttributeType.NONE);
			checkEnabled.setVisible(selected);
			checkDisabled.setVisible(!selected);
			label.repaint();
			desc.repaint();
			rcvStatus.repaint();
			if (window != null) {
				checkDisabled.repaintIcon(window);
				checkEnabled.repaintIcon(window);
			}
		}

		/**
		 * Mirrors addToWindow with the same conditions, so only the icons and banner that were
		 * added get removed.
		 */
		public void removeFromWindow(Window window) {
			super.removeFromWindow(window);
			window.remove(label);
			window.remove(desc);
			window.remove(rcvStatus);
			if (job.isFavorite()) {
				favIcon.removeIcon(window);
			}
			if (job.isDuplex()) {
				duplexIcon.removeIcon(window);
			}
			if (job.isColor()) {
				colorIcon.removeIcon(window);
			}
			checkEnabled.removeIcon(window);
			checkDisabled.removeIcon(window);
			if (prohibited) {
				window.remove(prohibitedBanner);
			}
		}

		/**
		 * Taps on prohibited rows do nothing; otherwise the job's uid is toggled in content and
		 * the header recomputed, so the first selection swaps tabs for actions and removing the
		 * last one swaps back.
		 */
		void buttonAction() {
			if (prohibited) {
				return;
			}
			// prepne vyber prace
			String id = job.getUid();
			if (content.contains(id)) {
				content.remove(job);
				setSelected(false);
			} else {
				content.add(job);
				setSelected(true);
			}
			showCorrectHeader();
		}
	}

	/**
	 * Dialog listing the editable properties of the selected jobs; OK closes it and prints the
	 * selection with these properties and the reassignment choice made before it opened.
	 */
	private static class JobPropertiesDialog extends DialogWindow {

		/**
		 * The Content instance passed in when the dialog opened; OK prints its uids even if the
		 * window has since replaced its own content.
		 */
		private final Content content;
		private final List editableProperties;
		private final JobProperties jobProperties;
		private final boolean reassigned;

		public JobPropertiesDialog(Window owner, Content content, JobProperties jobProperties, boolean reassigned) {
			super(owner);
			this.content = content;
			// Read once at construction; the page count and every editor row come from this list.
			this.editableProperties = jobProperties.getEditableProperties();
			this.jobProperties = jobProperties;
			this.reassigned = reassigned;
		}

		protected boolean createHeader() {
			if (!super.createHeader()) {
				return false;
			}
			Label label = new Label(Language.LBL_PRINT_OPTIONS);
			label.setBounds(R.d.pw_BUTTON_WIDTH + 10, (R.d.pw_LINE_HEIGHT - R.d.F24_HEIGHT) / 2, 200, R.d.F24_HEIGHT);
			label.setAttributeColor(R.c.whiteOnBlack);
			label.setFont(Font.F24);
			super.add(label);
			return true;
		}

		/**
		 * Adds the OK button only after the base GUI was built; a false from the base is passed
		 * on.
		 */
		public boolean createGUI() throws Exception {
			if (!super.createGUI()) {
				return false;
			}
			addOKButton();
			return true;
		}

		String getLabel() {
			return null;
		}

		PageBuilder createPageBuilder() {
			return new PageBuilder() {
				Container getContainer(int index) {
					final JobProperties.JobProperty property = (JobProperties.JobProperty)editableProperties.get(index);
					// The property type picks the editor: 1 numeric, 2 check box, 3 text; any
					// other type yields null.
					switch (property.getType()) {
						case 1:
							return new NumericField(property);
						case 2:
							return new CheckFieldContainer(property);
						case 3:
							return new TextFieldContainer(property);
						default:
							return null;
					}
				}
				int getCount() {
					return editableProperties.size();
				}
			};
		}

		/**
		 * The dialog is disposed first, then the captured selection is printed with these
		 * properties and the reassigned flag.
		 */
		protected boolean onOK() {
			dispose();
			content.doPrint(reassigned, jobProperties);
			return true;
		}

		/**
		 * Closing without OK discards the properties and prints nothing.
		 */
		protected void onExit() {
			dispose();
		}
	}

	/**
	 * Selection state: uids of the chosen jobs plus counters kept up to date on each add and
	 * remove, so enabling actions needs no rescan of jobs. The counters use the job's flags and
	 * cost at each call, so they stay balanced only while those do not change between add and
	 * remove.
	 */
	private class Content {

		// uid vybranych praci
		private List selected = new ArrayList();
		// statistiky
		private int jobsCount;
		/**
		 * Counts selected jobs whose project id is -1; displayProjects and AssignProjectsWindow
		 * use it to decide on asking for a project.
		 */
		private int jobsWithoutProject;
		private int downloadableJobs;
		private int downloadingJobs;
		private int printableJobs;
		private int serverJobs;
		private int siteJobs;
		/**
		 * Sum of selected job costs, shown in the action header and compared with the free credit.
		 */
		private double cost;

		public int size() {
			return selected.size();
		}

		/**
		 * A uid already present is ignored, so each job adds to the counters and cost only once.
		 */
		public void add(PrintJob job) {
			if (contains(job.getUid())) {
				return;
			}
			jobsCount++;
			if (job.getProject() == -1) {
				jobsWithoutProject++;
			}
			if (job instanceof ServerJob) {
				serverJobs++;
			}
			if (job instanceof SiteJob) {
				siteJobs++;
			}
			if (job.isRemote()) {
				downloadableJobs++;
			}
			if (job.isPrintable()) {
				printableJobs++;
			}
			if (job instanceof ServerJob && ((ServerJob)job).isDownloading()) {
				downloadingJobs++;
			}
			// Cost is asked with true when Device reports a nonzero color value, while the row
			// text asks getCost with false.
			cost += job.getCost(Device.getInstance().isColor() != 0);
			selected.add(job.getUid());
		}

		public boolean contains(Object jobUid) {
			return selected.contains(jobUid);
		}

		/**
		 * A uid not present is ignored; otherwise every counter add raised is lowered again.
		 */
		public void remove(PrintJob job) {
			if (!contains(job.getUid())) {
				return;
			}
			jobsCount--;
			if (job.getProject() == -1) {
				jobsWithoutProject--;
			}
			if (job instanceof ServerJob) {
				serverJobs--;
			}
			if (job instanceof SiteJob) {
				siteJobs--;
			}
			if (job.isRemote()) {
				downloadableJobs--;
			}
			if (job.isPrintable()) {
				printableJobs--;
			}
			if (job instanceof ServerJob && ((ServerJob)job).isDownloading()) {
				downloadingJobs--;
			}
			cost -= job.getCost(Device.getInstance().isColor() != 0);
			selected.remove(job.getUid());
		}

		/**
		 * Properties can be edited only with exactly one server job and no site job selected; one
		 * server job plus a job that is neither server nor site job still passes, since only those
		 * two counters are checked.
		 */
		public boolean isEditable() {
			return serverJobs == 1 && siteJobs == 0;
		}

		/**
		 * Prints the selected uids, refreshes the GUI session, drops the selection and reloads the
		 * list; any failure is logged and requests logout through GuiState, leaving the selection
		 * in place.
		 */
		public void doPrint(boolean changeProject, JobProperties jobProperties) {
			try {
				session.jobs.print(selected, changeProject, jobProperties);
				SessionManager.getInstance().updateGuiSession();
				// Assigns the window's field, so the next rows and header read an empty selection.
				content = new Content();
				updateUI();
			} catch (Exception e) {
				Logger.error("Error printing jobs", e);
				GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
			}
		}

		/**
		 * Same sequence as doPrint for deletion, except that a failure is only logged.
		 */
		public void doDelete() {
			try {
				session.jobs.delete(selected);
				SessionManager.getInstance().updateGuiSession();
				content = new Content();
				updateUI();
			} catch (Exception e) {
				Logger.error("Error deleting jobs", e);
			}
		}

		/**
		 * Clears the favorite flag on every selected uid, then refreshes the session, selection
		 * and list as doPrint does.
		 */
		public void doUnFavorite() {
			try {
				session.jobs.setFavorite(selected, false);
				SessionManager.getInstance().updateGuiSession();
				content = new Content();
				updateUI();
			} catch (Exception e) {
				Logger.error("Error clearing favorite jobs", e);
			}
		}

		/**
		 * Sets the favorite flag on every selected uid, then refreshes like doUnFavorite.
		 */
		public void doFavorite() {
			try {
				session.jobs.setFavorite(selected, true);
				SessionManager.getInstance().updateGuiSession();
				content = new Content();
				updateUI();
			} catch (Exception e) {
				Logger.error("Error setting jobs as favorite", e);
			}
		}

		/**
		 * Unlike selectAllJobs, this adds prohibited jobs as well.
		 */
		public void selectAll() {
			for (int i = 0; i < jobs.size(); i++) {
				final PrintJob printJob = (PrintJob)jobs.get(i);
				if (selected.contains(printJob.getUid())) {
					// už je obsažen
					continue;
				}
				add(printJob);
			}
		}

		/**
		 * Starts downloading the selected uids, then resets the selection and reloads; a failure
		 * is only logged.
		 */
		public void doDownload() {
			try {
				session.jobs.download(selected);
				SessionManager.getInstance().updateGuiSession();
				content = new Content();
				updateUI();
			} catch (Exception e) {
				Logger.error("Error downloading jobs", e);
			}
		}

		/**
		 * Cancels downloads for the selected uids, then resets the selection and reloads like
		 * doDownload.
		 */
		public void doCancelDownload() {
			try {
				session.jobs.cancelDownload(selected);
				SessionManager.getInstance().updateGuiSession();
				content = new Content();
				updateUI();
			} catch (Exception e) {
				Logger.error("Error downloading jobs", e);
			}
		}

		/**
		 * Runs project handling first, then sends the selected uids as a JSON array to build
		 * JobProperties and opens the dialog; failing to create it requests logout.
		 */
		public void doJobProperties() {
			displayProjects(new AfterProjectsAction() {
				void action(boolean reassigned) {
					final JSONArray ids = new JSONArray();
					for (int i = 0; i < selected.size(); i++) {
						String id = (String)selected.get(i);
						ids.put(id);
					}
					JobProperties jobProperties = new JobProperties(session, ids);
					// The base onOK prints and doPrint resets the selection on success; resetting
					// again here clears it also when doPrint failed.
					jobPropertiesDialog = new JobPropertiesDialog(NewJobListWindow.this, content, jobProperties, reassigned) {
						protected boolean onOK() {
							boolean result = super.onOK();
							// reset selection
							content = new Content();
							return result;
						}
					};
					try {
						jobPropertiesDialog.createGUI();
						jobPropertiesDialog.show();
					} catch (Exception e) {
						Logger.error("Error creating jobproperties dialog", e);
						GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
					}
				}
			});
		}

		public boolean isEmpty() {
			return selected.isEmpty();
		}
	}

	/**
	 * Header shown while jobs are selected: selected-count and total-cost labels, a back button
	 * that clears the selection, the select-all toggle and a right-aligned row of MenuActions
	 * chosen for the current tab.
	 */
	class ActionView {

		private final Label selectedCount;
		private final Label totalCost;
		private final RicohWindow headerAction;

		/**
		 * Select-all toggle that paints its own icon, select or deselect and enabled or disabled,
		 * centered inside its bounds.
		 */
		class SelectAllButton extends Button implements ExtraComponent {

			private final ImageIcon selectEnabled;
			private final ImageIcon selectDisabled;
			private final ImageIcon deselectEnabled;
			private final ImageIcon deselectDisabled;
			/**
			 * Bounds kept for switchIcons, which centers the icon inside them.
			 */
			private int x, y, w, h;

			public SelectAllButton() {
				selectEnabled = NewMyQWindow.imageIconFromResource("new_joblist_action_selectall_select_enabled", "jpg");
				selectDisabled = NewMyQWindow.imageIconFromResource("new_joblist_action_selectall_select_disabled", "jpg");
				deselectEnabled = NewMyQWindow.imageIconFromResource("new_joblist_action_selectall_deselect_enabled", "jpg");
				deselectDisabled = NewMyQWindow.imageIconFromResource("new_joblist_action_selectall_deselect_disabled", "jpg");
				setShape(Button.Shape.NONE);
				setAttributeColor(new QuickColor(Color.MAGENTA, Color.MAGENTA));
				addActionListener(new TimeOutListener() {
					public void action(ActionEvent actionEvent) {
						// When every allowed job is selected this clears the selection; otherwise
						// it selects all allowed jobs.
						if (content.selected.size() == countAllowedJobs()) {
							content = new Content();
						} else {
							selectAllJobs();
						}
						// The rebuild shows the new selection; a deselect leaves Content empty, so
						// the tab header returns.
						refreshPanel();
					}
				});
				switchIcon();
			}

			/**
			 * Picks one of four icons from the enabled state and from whether the selection size
			 * equals the allowed-job count, paints it and removes the other three.
			 */
			private void switchIcon() {
				if (isEnabled()) {
					if (content.selected.size() == countAllowedJobs()) {
						switchIcons(deselectEnabled, selectEnabled, selectDisabled, deselectDisabled);
					} else {
						switchIcons(selectEnabled, selectDisabled, deselectEnabled, deselectDisabled);
					}
				} else {
					if (content.selected.size() == countAllowedJobs()) {
						switchIcons(deselectDisabled, selectEnabled, selectDisabled, deselectEnabled);
					} else {
						switchIcons(selectDisabled, selectEnabled, deselectEnabled, deselectDisabled);
					}
				}
			}

			/**
			 * Centers the icon with dw_SMALL_ICON_W as both width and height, then removes the
			 * three others from headerAction.
			 */
			private void switchIcons(ImageIcon paint, ImageIcon remove1, ImageIcon remove2, ImageIcon remove3) {
				paint.paintIcon(headerAction,
					x + (w - R.d.dw_SMALL_ICON_W)/2,
					y + (h - R.d.dw_SMALL_ICON_W)/2);
				remove1.removeIcon(headerAction);
				remove2.removeIcon(headerAction);
				remove3.removeIcon(headerAction);
			}

			public void repaint() {
				super.repaint();
				switchIcon();
			}

			/**
			 * Stores the bounds before the base call so the next switchIcon centers the icon in
			 * them.
			 */
			public void setBounds(int x, int y, int w, int h) {
				this.x = x;
				this.y = y;
				this.w = w;
				this.h = h;
				super.setBounds(x, y, w, h);
			}

			public void addExtrasToWindow(Window window) {
			}

			public void removeExtrasFromWindow(Window window) {
			}
		}

		private final SelectAllButton selectAllButton;

		// actions available
		private final MenuAction print;
		private final MenuAction download;
		private final MenuAction cancelDownload;
		private final MenuAction options;
		private final MenuAction fav;
		private final MenuAction unfav;
		private final MenuAction delete;

		// currently set actions
		private final List currentActions = new ArrayList();

		/**
		 * Action button that decides from the tab index and a multi-selection flag whether it
		 * belongs in the bar.
		 */
		abstract class MenuAction extends CenteredJPEGButton {

			public MenuAction(String icon) {
				super(icon);
			}

			public abstract boolean isValid(int tab, boolean multiselect);

		}

		public ActionView(RicohWindow headerAction) {
			this.headerAction = headerAction;

			// labels
			selectedCount = new Label();
			selectedCount.setAttributeColor(
				new QuickColor(Color.WHITE, GREEN_BG));
			selectedCount.setFont(Font.F16);
			// Count and cost labels stack as a pair centered vertically: two F16 lines with a
			// 2-pixel gap, cost on the lower one.
			selectedCount.setBounds(R.d.pw_BUTTON_WIDTH + 10,
				(R.d.pw_LINE_HEIGHT - (R.d.F16_HEIGHT + 2 + R.d.F16_HEIGHT)) / 2, 200, R.d.F16_HEIGHT);
			headerAction.add(selectedCount);

			totalCost = new Label();
			totalCost.setBounds(R.d.pw_BUTTON_WIDTH + 10,
				(R.d.pw_LINE_HEIGHT - (R.d.F16_HEIGHT + 2 + R.d.F16_HEIGHT)) / 2 + 2 + R.d.F16_HEIGHT, 200, R.d.F16_HEIGHT);
			totalCost.setAttributeColor(
				new QuickColor(Color.WHITE, GREEN_BG, Color.RED, GREEN_BG));
			totalCost.setFont(Font.F16);
			headerAction.add(totalCost);

			// polozky menu

			print = new MenuAction("new_joblist_print") {
				// Print appears on every tab except the remote one, 3.
				public boolean isValid(int tab, boolean multiselect) {
					boolean valid = tab != 3;
					Logger.info("JOB Action print is "+(valid ? "valid." : "not valid."));
					return valid;
				}
			};
			// Print first goes through project assignment, then prints with no job properties.
			print.addActionListener(new JobActionListener(print) {
				void jobAction() {
					displayProjects(new PrintAfterProjects());
				}
			});

				// Download, like cancel download, appears only on the remote tab.
				download = new MenuAction("new_joblist_download") {
					public boolean isValid(int tab, boolean multiselect) {
						boolean valid = tab == 3;
						Logger.info("JOB Action download is "+(valid ? "valid." : "not valid."));
						return valid;
					}
				};
				download.addActionListener(new JobActionListener(download) {
					void jobAction() {
						content.doDownload();
					}
				});

				cancelDownload = new MenuAction("new_joblist_download_cancel") {
					public boolean isValid(int tab, boolean multiselect) {
						boolean valid = tab == 3;
						Logger.info("JOB Action download is "+(valid ? "valid." : "not valid."));
						return valid;
					}
				};
				cancelDownload.addActionListener(new JobActionListener(cancelDownload) {
					void jobAction() {
						content.doCancelDownload();
					}
				});

			// Options appears on every tab except the remote one.
			options = new MenuAction("new_joblist_options") {
				public boolean isValid(int tab, boolean multiselect) {
					boolean valid = tab != 3;
					Logger.info("JOB Action options is "+(valid ? "valid." : "not valid."));
					return valid;
				}
			};
			options.addActionListener(new JobActionListener(options) {
				void jobAction() {
					content.doJobProperties();
				}
			});

			fav = new MenuAction("new_joblist_fav") {
				public boolean isValid(int tab, boolean multiselect) {
					// Favorite appears on the ready and printed tabs, unfavorite only on the
					// favorite tab.
					boolean valid = tab == 0
						|| tab == 2;
					Logger.info("JOB Action fav is "+(valid ? "valid." : "not valid."));
					return valid;
				}
			};
			fav.addActionListener(new JobActionListener(fav) {
				void jobAction() {
					content.doFavorite();
				}
			});

			unfav = new MenuAction("new_joblist_unfav") {
				public boolean isValid(int tab, boolean multiselect) {
					boolean valid = tab == 1;
					Logger.info("JOB Action unfav is "+(valid ? "valid." : "not valid."));
					return valid;
				}
			};
			unfav.addActionListener(new JobActionListener(unfav) {
				void jobAction() {
					content.doUnFavorite();
				}
			});

			delete = new MenuAction("new_joblist_delete") {
				public boolean isValid(int tab, boolean multiselect) {
					// Delete appears on every tab.
					return true;
				}
			};
			delete.addActionListener(new JobActionListener(delete) {
				void jobAction() {
					// Asks for confirmation: yes deletes the selection, no leaves it unchanged.
					new WindowManager.Popup.Builder().
						setWindow(NewJobListWindow.this).
						setMsg(new Language.Msg(Language.MSG_DELETE, 2)).
						setOkButtonImpl(new WindowManager.Popup.ButtonImpl(Language.BTN_YES) {
							public void action() {
								content.doDelete();
							}
						}).
						setNoButtonImpl(new WindowManager.Popup.ButtonImpl(Language.BTN_NO) {
							public void action() {
								// nothing
							}
						}).
						build().
						show();
				}
			});

			// Back drops the selection; the refresh then shows the tab header again.
			CenteredJPEGButton back = new CenteredJPEGButton("new_joblist_back");
			back.setBounds(0, 0,
				R.d.pw_BUTTON_WIDTH, R.d.pw_LINE_HEIGHT, R.d.pw_ICON_SIZE, R.d.pw_ICON_SIZE);
			back.addActionListener(new TimeOutListener() {
				public void action(ActionEvent actionEvent) {
					content = new Content();
					refreshPanel();
				}
			});
			headerAction.add(back);

			selectAllButton = new SelectAllButton();
			selectAllButton.setBounds(R.d.jw_selectall_x, 0,
				R.d.dw_selectall_w, R.d.pw_LINE_HEIGHT);
			headerAction.add(selectAllButton);
		}

		/**
		 * True only when the bar is not empty and each action is present exactly when it is valid;
		 * any mismatch or an empty bar forces a rebuild.
		 */
		private boolean checkCurrentActions(int tab, boolean multiselect) {
			if (currentActions.isEmpty()) {
				return false;
			}
			if (print.isValid(tab, multiselect) != currentActions.contains(print)) {
				return false;
			}
			if (download.isValid(tab, multiselect) != currentActions.contains(download)) {
				return false;
			}
			if (options.isValid(tab, multiselect) != currentActions.contains(options)) {
				return false;
			}
			if (fav.isValid(tab, multiselect) != currentActions.contains(fav)) {
				return false;
			}
			if (unfav.isValid(tab, multiselect) != currentActions.contains(unfav)) {
				return false;
			}
			if (cancelDownload.isValid(tab, multiselect) != currentActions.contains(cancelDownload)) {
				return false;
			}
			if (delete.isValid(tab, multiselect) != currentActions.contains(delete)) {
				return false;
			}
			return true;
		}

		/**
		 * Collects valid actions in the fixed order print, download, cancel download, options,
		 * favorite, unfavorite, delete and places the i-th one i+1 button widths from the right
		 * edge; on tab 0 that gives print at the right edge, then options, favorite and delete.
		 */
		private void showCorrectActions(int tab, boolean multiselect) {
			if (checkCurrentActions(tab, multiselect)) {
				// all the same, no change necessary
				return;
			}
			Logger.info("Refreshing action bar.");
			clear();
			List newActions = new ArrayList();
			if (print.isValid(tab, multiselect)) {
				newActions.add(print);
			}
			if (download.isValid(tab, multiselect)) {
				newActions.add(download);
			}
			if (cancelDownload.isValid(tab, multiselect)) {
				newActions.add(cancelDownload);
			}
			if (options.isValid(tab, multiselect)) {
				newActions.add(options);
			}
			if (fav.isValid(tab, multiselect)) {
				newActions.add(fav);
			}
			if (unfav.isValid(tab, multiselect)) {
				newActions.add(unfav);
			}
			if (delete.isValid(tab, multiselect)) {
				newActions.add(delete);
			}
			if (tab == 3) {
				newActions.add(print);
			}
			for (int i = 0; i < newActions.size(); i++) {
				CenteredJPEGButton newAction = (CenteredJPEGButton)newActions.get(i);
				newAction.setBounds(R.d.WINDOW_WIDTH - R.d.pw_BUTTON_WIDTH*(i+1), 0,
					R.d.pw_BUTTON_WIDTH, R.d.pw_LINE_HEIGHT, R.d.pw_ICON_SIZE, R.d.pw_ICON_SIZE);
				headerAction.add(newAction);
				currentActions.add(newAction);
			}
		}

		/**
		 * Detaches every current action from the header and empties the list, so a rebuild starts
		 * from a bare bar.
		 */
		private void clear() {
			for (int i = 0; i < currentActions.size(); i++) {
				Button menuAction = (Button)currentActions.get(i);
				headerAction.remove(menuAction);
			}
			currentActions.clear();
		}

		/**
		 * Refreshes the count text and enabled states from the Content counters: print and delete
		 * need a printable job, options needs isEditable, download a remote job and cancel
		 * download a downloading one.
		 */
		public void updateActions(boolean multiselect) {
			selectedCount.setText(Language.LBL_SELECTED+": "+content.selected.size());
			selectedCount.repaint();

			fav.setEnabled(true);
			unfav.setEnabled(true);
			options.setEnabled(content.isEditable());
			print.setEnabled(content.printableJobs > 0);
			delete.setEnabled(content.printableJobs > 0);
			download.setEnabled(content.downloadableJobs > 0);
			cancelDownload.setEnabled(content.downloadingJobs > 0);

			// Only when printing is not free is the cost shown; print is disabled and the cost
			// greyed when credit is enabled and the free credit is below the total, so a cost of
			// 12.5 against 10 free disables print.
			if (!session.isPrintFree()) {
				totalCost.setText(Language.LBL_COST+" "+Language.getInstance().formatCredit(content.cost));
				if (session.getCredit().isEnabled()
					&& session.getCredit().getFreeTotal() < content.cost) {
					// disable because of credit
					totalCost.setAttributeType(AttributeType.GRAY);
					print.setEnabled(false);
				} else {
					totalCost.setAttributeType(AttributeType.NONE);
					print.setEnabled(content.printableJobs > 0);
				}
				totalCost.repaint();
			}
		}

		/**
		 * Shows the header, refreshes the select-all icon, then rebuilds actions and enabled
		 * states; the multiselect flag is true from two selected jobs on.
		 */
		public void show() {
			headerAction.show();
			selectAllButton.repaint();
			showCorrectActions(currentTab, content.size() > 1);
			updateActions(content.size() > 1);
		}

		/**
		 * The action buttons are removed before the header is disposed, which also empties
		 * currentActions for the next show.
		 */
		public void dispose() {
			clear();
			headerAction.dispose();
		}
	}

	/**
	 * Normal header: back button, view name label, one tab button per view placed leftwards from
	 * the right edge, and a select-all button; the roaming tab is added only when job roaming is
	 * enabled.
	 */
	class TabView {

		private final Tab readyTab;
		private final Tab favTab;
		private final Tab printedTab;
		private final Tab roamingTab;
		private final Label tabLabel;
		private final RicohWindow headerNormal;

		/**
		 * The selected tab is drawn with its enabled icons turned off and no attribute, the others
		 * with enabled icons and grey.
		 */
		class Tab extends CenteredJPEGButton {

			public Tab(String img) {
				super(img, new QuickColor(Color.BLACK, Color.WHITE, Color.BLACK, Color.BLACK));
			}

			public void setSelected(boolean selected) {
				setEnabledIcons(!selected);
				setAttributeType(selected ? AttributeType.NONE : AttributeType.GRAY);
				repaint();
			}
		}

		/**
		 * Tab button listener bound to one tab index.
		 */
		class TabListener extends TimeOutListener {
			private final int tab;

			public TabListener(int tab) {
				this.tab = tab;
			}

			public void action(ActionEvent e) {
				switchTab(tab);
			}
		}

		/**
		 * Resets to the first page and tells the session which view to show, with true when the
		 * same tab is tapped again; then reloads jobs with a reset selection, updates the tab
		 * buttons and label, and refreshes. Any index other than 0 to 2 gets the remote label, and
		 * any failure requests logout.
		 */
		public void switchTab(int tab) {
			try {
				page = 0;
				session.jobs.selectView(tab, tab == currentTab);
				updateJobs(true);

				readyTab.setSelected(tab == 0);
				favTab.setSelected(tab == 1);
				printedTab.setSelected(tab == 2);
				roamingTab.setSelected(tab == 3);

				tabLabel.setText(tab == 0 ? Language.TAB_JOBS_READY
					: (tab == 1 ? Language.TAB_JOBS_FAVORITE
					: (tab == 2 ? Language.TAB_JOBS_PRINTED
					   : Language.TAB_JOBS_REMOTE)));
				tabLabel.repaint();

				// Set before refreshPanel because rows and the action bar read currentTab while
				// rebuilding.
				currentTab = tab;
				refreshPanel();
			} catch (Exception e) {
				Logger.error("Error switching tab.", e);
				GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
			}
		}

		/**
		 * Ready, favorite, printed and roaming tabs go one button width further left each; the
		 * ready tab starts with enabled icons off, matching the selected look that the first
		 * switchTab(0) sets.
		 */
		public TabView(RicohWindow headerNormal) {
			this.headerNormal = headerNormal;
			addBackButton(headerNormal);
			// tabs
			readyTab = new Tab("new_joblist_tab_ready");
			readyTab.setBounds(R.d.WINDOW_WIDTH - R.d.pw_BUTTON_WIDTH, 0,
				R.d.pw_BUTTON_WIDTH, R.d.pw_LINE_HEIGHT, R.d.pw_ICON_SIZE, R.d.pw_ICON_SIZE);
			readyTab.setEnabledIcons(false);
			readyTab.addActionListener(new TabListener(0));
			headerNormal.add(readyTab);

			favTab = new Tab("new_joblist_tab_fav");
			favTab.setBounds(R.d.WINDOW_WIDTH - R.d.pw_BUTTON_WIDTH*2, 0,
				R.d.pw_BUTTON_WIDTH, R.d.pw_LINE_HEIGHT, R.d.pw_ICON_SIZE, R.d.pw_ICON_SIZE);
			favTab.addActionListener(new TabListener(1));
			headerNormal.add(favTab);

			printedTab = new Tab("new_joblist_tab_printed");
			printedTab.setBounds(R.d.WINDOW_WIDTH - R.d.pw_BUTTON_WIDTH*3, 0,
				R.d.pw_BUTTON_WIDTH, R.d.pw_LINE_HEIGHT, R.d.pw_ICON_SIZE, R.d.pw_ICON_SIZE);
			printedTab.setAttributeType(AttributeType.GRAY);
			printedTab.addActionListener(new TabListener(2));
			headerNormal.add(printedTab);

			roamingTab = new Tab("new_joblist_tab_roaming");
			roamingTab.setBounds(R.d.WINDOW_WIDTH - R.d.pw_BUTTON_WIDTH*4, 0,
				R.d.pw_BUTTON_WIDTH, R.d.pw_LINE_HEIGHT, R.d.pw_ICON_SIZE, R.d.pw_ICON_SIZE);
			roamingTab.addActionListener(new TabListener(3));
			// The roaming tab is always built but only added to the header when the session
			// enables job roaming.
			if (session.isJobRoamingEnabled()) {
				headerNormal.add(roamingTab);
			}

			// labels
			tabLabel = new Label();
			tabLabel.setBounds(R.d.pw_BUTTON_WIDTH + 10,
				(R.d.pw_LINE_HEIGHT - R.d.F16_HEIGHT) / 2, 200, R.d.F16_HEIGHT);
			tabLabel.setAttributeColor(R.c.whiteOnBlack);
			tabLabel.setFont(Font.F16);
			headerNormal.add(tabLabel);

			// Selects every allowed job of the view; if any was added the refresh swaps in the
			// action header.
			CenteredJPEGButton selectall = new CenteredJPEGButton("new_joblist_selectall");
			selectall.setBounds(R.d.jw_selectall_x, 0,
				R.d.dw_selectall_w, R.d.pw_LINE_HEIGHT, R.d.dw_SMALL_ICON_W, R.d.dw_SMALL_ICON_W);
			selectall.addActionListener(new TimeOutListener() {
				public void action(ActionEvent actionEvent) {
					selectAllJobs();
					refreshPanel();
				}
			});
			headerNormal.add(selectall);
		}

		public void show() {
			headerNormal.show();
		}

		public void dispose() {
			headerNormal.dispose();
		}
	}

	/**
	 * Callback run once project handling is settled; the flag is passed on as the reassignment
	 * choice.
	 */
	abstract class AfterProjectsAction {
		abstract void action(boolean reassigned);
	}

	class PrintAfterProjects extends AfterProjectsAction {
		/**
		 * Prints the selection without job properties, then reloads the list again.
		 */
		void action(boolean reassigned) {
			content.doPrint(reassigned, null);
			updateUI();
		}
	}

	/**
	 * On the favorite and printed tabs with projects enabled it asks about reassigning: yes opens
	 * ReassignProjectsWindow, no runs the action with false, cancel does nothing. Otherwise, with
	 * projects enabled and a selected job whose project is -1, AssignProjectsWindow opens; in all
	 * other cases the action runs at once with false.
	 */
	private void displayProjects(final AfterProjectsAction action) {
		// nabidni zmenu projektu v zalozkach oblibene a vytistene
		if (session.isProjectEnabled()
			&& (currentTab == 2
				|| currentTab == 1)) {
			// chce reassignnovet projekty
			final WindowManager.Popup.Builder builder = new WindowManager.Popup.Builder();
			builder.
				setWindow(this).
				setMsg(new Language.Msg(Language.MSG_REASSIGN_PROJECT, 2)).
				setOkButtonImpl(new WindowManager.Popup.ButtonImpl(Language.BTN_YES) {
					public void action() {
						NewProjectsWindow projectsWindow = new ReassignProjectsWindow(action);
						showProjects(projectsWindow);
					}
				}).
				setCancelButtonImpl(new WindowManager.Popup.ButtonImpl(Language.BTN_CANCEL) {
					public void action() {
						// cancel all
					}
				}).
				setNoButtonImpl(new WindowManager.Popup.ButtonImpl(Language.BTN_NO) {
					public void action() {
						action.action(false);
					}
				}).
				build().
				show();
		} else if (session.isProjectEnabled() && content.jobsWithoutProject > 0) {
			NewProjectsWindow projectListDialog = new AssignProjectsWindow(action);
			showProjects(projectListDialog);
		} else {
			action.action(false);
		}
	}

	/**
	 * Project picker for reassignment; OK closes it and runs the action with true.
	 */
	private class ReassignProjectsWindow extends NewProjectsWindow {

		private final AfterProjectsAction action;

		public ReassignProjectsWindow(AfterProjectsAction action) {
			super(NewJobListWindow.this);
			this.action = action;
		}

		/**
		 * Leaving the picker releases the LockingListener lock and repaints, so no action runs.
		 */
		public void onExit() {
			super.onExit();
			LockingListener.releaseLock();
			// repaint
			super.refreshPanel();
		}

		protected boolean onOK() {
			super.dispose();
			action.action(true);
			return true;
		}
	}

	private class AssignProjectsWindow extends NewProjectsWindow {

		private final AfterProjectsAction action;

		public AssignProjectsWindow(AfterProjectsAction action) {
			super(NewJobListWindow.this);
			this.action = action;
		}

		public void onExit() {
			super.onExit();
			LockingListener.releaseLock();
			// repaint
			super.refreshPanel();
		}

		/**
		 * When some selected jobs already have a project it asks whether to reassign them too and
		 * passes the answer on; with 3 selected and 1 lacking a project it asks, with all 3
		 * lacking it runs the action with false.
		 */
		protected boolean onOK() {
			super.dispose();
			// dij ptat se, zda prestavovat vsechny projekty navzdy
			if (content.jobsWithoutProject < content.jobsCount) {
				final WindowManager.Popup.Builder builder = new WindowManager.Popup.Builder();
				builder.
					setWindow(this).
					setMsg(new Language.Msg(Language.MSG_REASSIGN_PROJECT, 2)).
					setOkButtonImpl(new WindowManager.Popup.ButtonImpl(Language.BTN_YES) {
						public void action() {
							// reassign
							AssignProjectsWindow.this.action.action(true);
						}
					}).
					setNoButtonImpl(new WindowManager.Popup.ButtonImpl(Language.BTN_NO) {
						public void action() {
							AssignProjectsWindow.this.action.action(false);
						}
					}).
					build().
					show();
			} else {
				action.action(false);
			}
			return true;
		}
	}

	/**
	 * Listener for action buttons that runs the job action and then releases the LockingListener
	 * lock.
	 */
	private abstract class JobActionListener extends LockingListener {
		public JobActionListener(JPEGButton button) {
		}

		public void action(ActionEvent actionEvent) {
			jobAction();
			releaseLock();
		}

		abstract void jobAction();
	}

	/**
	 * Refills jobs and the project index from session.jobs for the view chosen by selectView;
	 * reset true also drops the selection, and exceptions from getJobs propagate to switchTab or
	 * updateUI.
	 */
	private void updateJobs(boolean reset) throws Exception {
		// jobs are taken according to current view
		jobs.clear();
		projectsById.clear();
		ArrayList projects = new ArrayList();
		session.jobs.getJobs(jobs, projects);
		for (int i = 0; i < projects.size(); i++) {
			final Project project = (Project)projects.get(i);
			projectsById.put(new Integer(project.id), project);
		}
		if (reset) {
			// reset selection
			content = new Content();
		}
	}

}
