/*
 * Builds the session's menu tree from the server's JSON "menu" object and indexes every node by a
 * dotted id. The constructor, and updateFrom when its menu flag is set, call buildMenu, which
 * parses a root SubMenuNode. Each SubMenuNode calls makeNode for its "items", and makeNode maps
 * the numeric "action" to a node class. A node is kept only if isValid passes; that check combines
 * the action range with the session user's permissions and device or property checks read at call
 * time. If no entry survives, a default menu is built instead, and saveNodes then numbers the
 * nodes under "M0" for lookup through getMenuRoot and getMenuNode.
 */
package cz.obranix.embedded.core.session;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.MyqException;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Tree;
import cz.obranix.embedded.core.TreeNode;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.device.IdcReader;
import cz.obranix.embedded.core.net.serverlink.ScanForwarder;
import cz.obranix.embedded.core.net.serverlink.ServerLink;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SessionMenu extends SessionScanProfile {
    /**
     * buildMenu runs after super(src) because node validity and the default menu read the
     * inherited user and credit state.
     */
    protected SessionMenu(JSONObject src) throws JSONException {
	super(src);
	buildMenu(src);
    }

    /**
     * Returns the superclass event unchanged. A menu rebuild replaces every id in nodeMap, so node
     * objects fetched earlier are no longer reachable by id.
     */
    protected int updateFrom(JSONObject src, boolean jobs, boolean permissions, boolean credit, boolean roaming, boolean menu) {
	int event = super.updateFrom(src, jobs, permissions, credit, roaming, menu);
	if (menu) {
	    buildMenu(src);
	}
	return event;
    }

    //
    // Menu
    //
    public static final String ROOT_ID = "M0";
    /**
     * True when a PRINT_ALL node sits at any depth of the current tree; saveNodes recomputes it on
     * every rebuild.
     */
    protected boolean printAllButtonPresent;
    //
    public static abstract class MenuAction {
	public static final int INVALID = 0;
	public static final int SUBMENU = 1;
	//
	public static final int PRINT_ALL = 2;
	public static final int PRINT_JOBS = 3;
	//
	public static final int SCAN_TO_PRINT = 4;
	public static final int SCAN_TO_SEND = 5;
	public static final int SCAN_TO_FAX = 6;
	public static final int SCAN_TO_BOX = 7;
	public static final int SCAN_TO_USB = 8;
	public static final int APPLICATION = 9;
	public static final int APP_LIST = 10;
	//
	private static final int PANEL_START = 11;
	/**
	 * Panel actions are offsets from PANEL_START, so they occupy 11..17 and PANEL_END is 18;
	 * inserting one here shifts every later code.
	 */
	public static final int PANEL_UNLOCK = PANEL_START + 0;
	public static final int PANEL_COPY = PANEL_START + 1;
	public static final int PANEL_SCAN = PANEL_START + 2;
	public static final int PANEL_FAX = PANEL_START + 3;
	public static final int PANEL_HOME = PANEL_START + 4;
	public static final int PANEL_BOX = PANEL_START + 5;
	public static final int PANEL_USB = PANEL_START + 6;
	//
	private static final int PANEL_END = PANEL_USB + 1;
	//
	public static final int IDCARD_REG = PANEL_END + 0;
	/**
	 * IDCARD_REG through RECHARGE_CREDIT continue after the panel block as 18..21.
	 */
	public static final int REPORT = PANEL_END + 1;
	public static final int EDIT_ACCOUNT = PANEL_END + 2;
	public static final int RECHARGE_CREDIT = PANEL_END + 3;
	// External Panel Services
	public static final int EXT_PANEL_START = RECHARGE_CREDIT + 1;
	/**
	 * External panel actions occupy 22..24.
	 */
	public static final int PANEL_FAX_BOX = EXT_PANEL_START + 0;
	public static final int PANEL_USB_PRINT = EXT_PANEL_START + 1;
	public static final int PANEL_USB_SCAN = EXT_PANEL_START + 2;
	/**
	 * Evaluates to 22 + 3 = 25, one past PANEL_USB_SCAN, and serves as the exclusive bound in
	 * isPanelAction.
	 */
	public static final int EXT_PANEL_END = PANEL_FAX_BOX + 3;

	/**
	 * Shares the value 25 with EXT_PANEL_END; that bound is exclusive, so this action is not a
	 * panel action.
	 */
	public static final int DISPENSE_CARD = EXT_PANEL_END;

	/**
	 * Evaluates to 26; it is the exclusive upper bound in isValid and the size of the exists array
	 * in SubMenuNode.initialize.
	 */
	public static final int ACTIONS_END = DISPENSE_CARD + 1;

	/**
	 * Names used in log lines. PANEL_FAX and PANEL_FAX_BOX both print "fax", and any value without
	 * a case prints "unknown".
	 */
	public static String toString(int src) {
	    switch (src) {
	    case INVALID:
		return "invalid";
	    case SUBMENU:
		return "submenu";
	    case PRINT_ALL:
		return "printAll";
	    case PRINT_JOBS:
		return "jobs";
	    case SCAN_TO_PRINT:
		return "qScanPrint";
	    case SCAN_TO_SEND:
		return "qScanSend";
	    case APPLICATION:
		return "app";
	    case APP_LIST:
		return "appList";
	    case PANEL_COPY:
		return "copy";
	    case PANEL_SCAN:
		return "scan";
	    case PANEL_FAX:
		return "fax";
	    case PANEL_HOME:
		return "home";
	    case REPORT:
		return "report";
	    case SCAN_TO_FAX:
		return "qScanFax";
	    case IDCARD_REG:
		return "idcReg";
	    case SCAN_TO_BOX:
		return "qScanBox";
	    case SCAN_TO_USB:
		return "qScanUsb";
	    case PANEL_BOX:
		return "box";
	    case PANEL_USB:
		return "usb";
	    case PANEL_UNLOCK:
		return "unlock";
	    case EDIT_ACCOUNT:
		return "editAccount";
	    case RECHARGE_CREDIT:
		return "credit";
	    case PANEL_FAX_BOX:
		return "fax";
	    case PANEL_USB_PRINT:
		return "usbPrint";
	    case PANEL_USB_SCAN:
		return "usbScan";
	    case DISPENSE_CARD:
		return "dispenseCard";
	    default:
		return "unknown";
	    }
	}

	public static boolean isValid(int action) {
	    // Accepts 1..25: INVALID (0), negatives and 26 or more are rejected.
	    return 0 < action && action < ACTIONS_END;
	}

	public static boolean isPanelAction(int action) {
	    // For example, 17 (PANEL_USB) and 24 (PANEL_USB_SCAN) give true, while 18 (IDCARD_REG) and
	    // 25 (DISPENSE_CARD) give false.
	    return PANEL_START <= action && action < PANEL_END || EXT_PANEL_START <= action && action < EXT_PANEL_END;
	}
    }

    /**
     * A null object, an "action" that optInt cannot read (it then yields 0) and any code without a
     * case all return the shared INVALID node, which the callers then drop.
     */
    protected MenuNode makeNode(JSONObject src) {
	if (null == src) {
	    return MenuNode.INVALID;
	}
	int action = src.optInt("action");
	switch (action) {
	case MenuAction.SUBMENU:
	    return new SubMenuNode(src);
	// Both print actions share one class; getAction tells them apart.
	case MenuAction.PRINT_ALL:
	case MenuAction.PRINT_JOBS:
	    return new PrintNode(src);
	case MenuAction.SCAN_TO_PRINT:
	    return new AppCopyNode(src);
	case MenuAction.SCAN_TO_SEND:
	    return new AppScanNode(src);
	case MenuAction.SCAN_TO_BOX:
	    return new AppBoxScanNode(src);
	case MenuAction.SCAN_TO_USB:
	    return new AppUsbScanNode(src);
	case MenuAction.SCAN_TO_FAX:
	    return new AppFaxNode(src);
	case MenuAction.APPLICATION:
	    return new AppRunNode(src);
	case MenuAction.APP_LIST:
	    return new AppListNode(src);
	case MenuAction.PANEL_UNLOCK:
	    return new PanelUnlockNode(src);
	case MenuAction.PANEL_COPY:
	    return new PanelCopyNode(src);
	case MenuAction.PANEL_SCAN:
	    return new PanelScanNode(src);
	case MenuAction.PANEL_FAX:
	    return new PanelFaxNode(src);
	case MenuAction.PANEL_HOME:
	    return new PanelHomeNode(src);
	case MenuAction.PANEL_BOX:
	    return new PanelBoxNode(src);
	case MenuAction.PANEL_USB:
	    return new PanelUsbNode(src);
	case MenuAction.IDCARD_REG:
	    return new IDCRegNode(src);
	case MenuAction.REPORT:
	    return new ReportNode(src);
	case MenuAction.EDIT_ACCOUNT:
	    return new EditAccountNode(src);
	case MenuAction.RECHARGE_CREDIT:
	    return new RechargeCreditNode(src);
	case MenuAction.PANEL_FAX_BOX:
	    return new PanelFaxBoxNode(src);
	case MenuAction.PANEL_USB_PRINT:
	    return new PanelUsbPrintNode(src);
	case MenuAction.PANEL_USB_SCAN:
	    return new PanelUsbScanNode(src);
	case MenuAction.DISPENSE_CARD:
	    return new DispenseCardNode(src);
	default:
	    return MenuNode.INVALID;
	}
    }

    /**
     * Common base of every menu entry. The JSON fields are parsed by initialize, while the id is
     * never read from JSON and is assigned later by saveNodes.
     */
    public static abstract class MenuNode extends TreeNode {
	private String id = "";
	private int action;
	private String name = "";
	private int iconId;
	private boolean hidden;
	private boolean disabled;
	/**
	 * Stored inverted so the default false means valid; setValid is the only writer.
	 */
	private boolean invalid;

	public String getId() {
	    return id;
	}

	protected void setId(String value) {
	    this.id = value;
	}

	public int getAction() {
	    return action;
	}

	protected void setAction(int value) {
	    this.action = value;
	}

	public int getIconId() {
	    return iconId;
	}

	protected void setIconId(int value) {
	    this.iconId = value;
	}

	public String getLabel() {
	    return name;
	}

	protected void setLabel(String value) {
	    this.name = value;
	}

	public boolean isHidden() {
	    return hidden;
	}

	public void setHidden(boolean value) {
	    this.hidden = value;
	}

	public boolean isDisabled() {
	    return disabled;
	}

	public void setDisabled(boolean value) {
	    this.disabled = value;
	}

	protected MenuNode() {
	    super();
	}

	/**
	 * Subclasses with their own field initializers call initialize from their own constructor body
	 * instead, because those initializers run after this constructor and would overwrite what
	 * initialize set; AppCopyScanNode.profileInfo and AppRunNode.appName are examples.
	 */
	protected MenuNode(JSONObject src) {
	    initialize(src);
	}

	/**
	 * A null source keeps the defaults. Missing numbers read as 0, and hidden and disabled become
	 * true only for the exact value 1.
	 */
	protected void initialize(JSONObject src) {
	    if (null == src) {
		return;
	    }
	    this.action = src.optInt("action");
	    this.name = Utils.trim(src.optString("name"));
	    this.iconId = src.optInt("iconId");
	    this.hidden = 1 == src.optInt("hidden");
	    this.disabled = 1 == src.optInt("disabled");
	}

	/**
	 * A disabled node reports Language.BTN_DISABLED instead of its label, and iconId is not
	 * written. A JSONException is logged and the partly filled object is returned.
	 */
	public JSONObject toJson() {
	    JSONObject jsonObject = new JSONObject();
	    try {
		jsonObject.put("id", this.id);
		jsonObject.put("name", this.isDisabled() ? Language.BTN_DISABLED : this.name);
		jsonObject.put("action", this.action);
		jsonObject.put("disabled", this.isDisabled());
		jsonObject.put("hidden", this.hidden);
	    } catch (JSONException e) {
		Logger.error("Error parsing menu.", e);
	    }
	    return jsonObject;
	}

	/**
	 * Strips the last dotted segment: "M0.2.1" gives "M0.2", while "M0" (no dot) and an empty id
	 * give "".
	 */
	public String getParentId() {
	    if (Utils.isNullOrEmpty(this.id)) {
		return "";
	    }
	    int end = this.id.lastIndexOf('.');
	    if (-1 == end) {
		return "";
	    }
	    return this.id.substring(0, end);
	}

	/**
	 * Subclasses narrow this further with permission and device checks, and each calls super
	 * first.
	 */
	public boolean isValid() {
	    return MenuAction.isValid(this.getAction()) && !this.invalid;
	}

	public void setValid(boolean value) {
	    this.invalid = !value;
	}

	/**
	 * Writes "id action label". isValid is virtual, so the INVALID mark reflects the subclass
	 * checks at the time of logging.
	 */
	public StringBuffer appendToLog(StringBuffer sb) {
	    sb.append(this.id).append(" ").append(MenuAction.toString(this.getAction())).append(" ").append(this.getLabel());
	    if (!this.isValid()) {
		sb.append(" (INVALID)");
	    }
	    return sb;
	}

	public String toLog() {
	    return this.appendToLog(new StringBuffer()).toString();
	}

	/**
	 * Callbacks for Utils.traverse: each subtree is opened with ["level", and closed with ], and a
	 * comma is written after a node only when it has a next sibling.
	 */
	private class LogAction implements Utils.TreeAction {
	    private StringBuffer sb;

	    public LogAction(StringBuffer sb) {
		this.sb = sb;
	    }

	    @Override
	    public void enteringNode(Tree node, int level) {
		((MenuNode)node).appendToLog(this.sb);
	    }

	    @Override
	    public void enteringSubtree(Tree node, int level) {
		this.sb.append("[\"").append(level).append("\", ");
	    }

	    @Override
	    public void leavingSubtree(Tree node, int level) {
		this.sb.append("]");
	    }

	    @Override
	    public void leavingNode(Tree node, int level) {
		if (null != node.getNext()) {
		    this.sb.append(", ");
		}
	    }
	}

	/**
	 * Wraps the traversal output in one outer pair of brackets, starting at level 1.
	 */
	public StringBuffer appendTreeToLog(StringBuffer sb) {
	    LogAction action = new LogAction(sb);
	    sb.append("[");
	    Utils.traverse(action, this, 1);
	    sb.append("]");
	    return sb;
	}
	/**
	 * One shared instance with action 0, so isValid is always false. Its public setters change it
	 * for every holder.
	 */
	public static final MenuNode INVALID = new MenuNode(null) {
	};
    }

    /**
     * Declared as an inner class so that initialize can call the enclosing session's makeNode for
     * its children.
     */
    public class SubMenuNode extends MenuNode {

	/**
	 * Ignores null and invalid nodes. Unlike initialize, it neither removes duplicates nor
	 * recomputes hidden and disabled.
	 */
	public void addNode(MenuNode node) {
	    if (null == node || !node.isValid()) {
		return;
	    }
	    this.addChild(node);
	}

	protected SubMenuNode() {
	    super();
	}

	protected SubMenuNode(JSONObject src) {
	    this.initialize(src);
	}

	@Override
	protected void initialize(JSONObject src) {
	    if (null == src) {
		return;
	    }
	    super.initialize(src);
	    // Without "items" the node ends up with no children and so fails isValid. For the root,
	    // buildMenu then supplies the default menu.
	    JSONArray js = src.optJSONArray("items");
	    if (null == js) {
		return;
	    }
	    ArrayList lst = new ArrayList(js.length());
	    for (int i = 0; i < js.length(); i++) {
		// makeNode builds nested submenus completely first, so their child count is already final
		// when it is checked here.
		MenuNode node = SessionMenu.this.makeNode(js.optJSONObject(i));
		if (node.isValid()) {
		    // For example, a submenu whose only surviving child is a copy entry is replaced at
		    // this level by that copy entry itself.
		    if (MenuAction.SUBMENU == node.getAction() && 1 == node.getChildCount()) {
			node = (MenuNode)node.getFstChild(); // unwrap single-item submenu
		    }
		    lst.add(node);
		}
	    }
	    // Within one submenu the first node of each action is kept and later ones are dropped.
	    // SUBMENU, SCAN_TO_PRINT, SCAN_TO_SEND, SCAN_TO_FAX and APPLICATION are exempt; these
	    // carry their own children, scan profile or app name. For example, PRINT_JOBS at list
	    // indexes 1 and 3 keeps only index 1.
	    boolean[] duplicate = new boolean[lst.size()];
	    // Sized ACTIONS_END so that every action that passed isValid (1..25) fits as an index. It
	    // starts fresh for each submenu, so duplicates are only detected among siblings.
	    boolean[] exists = new boolean[MenuAction.ACTIONS_END];
	    for (int i = 0; i < duplicate.length; i++) {
		MenuNode node = (MenuNode)lst.get(i);
		switch (node.getAction()) {
		case MenuAction.SUBMENU:
		case MenuAction.SCAN_TO_PRINT:
		case MenuAction.SCAN_TO_SEND:
		case MenuAction.SCAN_TO_FAX:
		case MenuAction.APPLICATION:
		    break;
		default:
		    if (!exists[node.getAction()]) {
			exists[node.getAction()] = true;
		    } else {
			duplicate[i] = true;
		    }
		}
	    }
	    for (int i = 0; i < lst.size(); i++) {
		if (!duplicate[i]) {
		    MenuNode node = (MenuNode)lst.get(i);
		    this.addChild(node);
		}
	    }
	    // the submenu is hidden/disabled only when all its children are
	    boolean hidden = true;
	    boolean disabled = true;
	    MenuNode child = (MenuNode)this.getFstChild();
	    // The loop stops as soon as both flags are false. With no children both stay true, but
	    // such a submenu fails isValid, and buildMenu resets the root.
	    while (null != child && (hidden || disabled)) {
		hidden = hidden && child.isHidden();
		disabled = disabled && child.isDisabled();
		child = (MenuNode)child.getNext();
	    }
	    this.setDisabled(disabled);
	    this.setHidden(hidden);
	}

	/**
	 * Requiring a child makes parents drop empty submenus, including those whose entries all
	 * failed their checks.
	 */
	public boolean isValid() {
	    return super.isValid() && 0 < this.getChildCount();
	}
    }

    public class PrintNode extends MenuNode {
	protected PrintNode() {
	    super();
	}

	protected PrintNode(JSONObject src) {
	    this.initialize(src);
	}

	public boolean isValid() {
	    // Requires the user's print permission for both PRINT_ALL and PRINT_JOBS.
	    return super.isValid() && SessionMenu.this.user.print;
	}
    }

    /**
     * Base for the profile-driven copy, scan and fax actions. A node is valid only on an MFP
     * device with a valid profile, and the default profile is ProfileInfo.INVALID.
     */
    public class AppCopyScanNode extends MenuNode {
	private ScanProfileManager.ProfileInfo profileInfo = ScanProfileManager.ProfileInfo.INVALID;

	public ScanProfileManager.ProfileInfo getProfileInfo() {
	    return profileInfo;
	}

	protected void setProfileInfo(ScanProfileManager.ProfileInfo value) {
	    this.profileInfo = value;
	}

	protected AppCopyScanNode() {
	    super();
	}

	protected AppCopyScanNode(JSONObject src) {
	    this.initialize(src);
	}

	@Override
	protected void initialize(JSONObject src) {
	    if (null == src) {
		return;
	    }
	    super.initialize(src);
	    JSONObject js = src.optJSONObject("profileInfo");
	    // Passes the "profileInfo" object, which is null when the key is absent, together with the
	    // user's language and this node's action.
	    this.profileInfo = new ScanProfileManager.ProfileInfo(js, SessionMenu.this.user.lang, this.getAction());
	}

	public boolean isValid() {
	    return super.isValid() && Device.getInstance().isMFP() && null != this.profileInfo && this.profileInfo.isValid();
	}

	@Override
	public StringBuffer appendToLog(StringBuffer sb) {
	    super.appendToLog(sb);
	    // Relies on profileInfo being non-null, which the field initializer and initialize provide
	    // unless setProfileInfo is given null.
	    sb.append(" ").append(this.profileInfo.getLogHdr());
	    return sb;
	}
    }

    /**
     * Created for SCAN_TO_PRINT; it also requires the copy permission.
     */
    public class AppCopyNode extends AppCopyScanNode {
	protected AppCopyNode() {
	    super();
	}

	protected AppCopyNode(JSONObject src) {
	    super(src);
	}

	public boolean isValid() {
	    return super.isValid() && SessionMenu.this.user.copy;
	}
    }

    public class AppScanNode extends AppCopyScanNode {
	protected AppScanNode() {
	    super();
	}

	protected AppScanNode(JSONObject src) {
	    super(src);
	}

	public boolean isValid() {
	    return super.isValid() && SessionMenu.this.user.scan;
	}
    }

    /**
     * Inherits the scan permission check and adds boxStore.
     */
    public class AppBoxScanNode extends AppScanNode {
	protected AppBoxScanNode() {
	    super();
	}

	protected AppBoxScanNode(JSONObject src) {
	    super(src);
	}

	public boolean isValid() {
	    return super.isValid() && SessionMenu.this.user.boxStore;
	}
    }
    /**
     * Inherits the scan permission check and adds usbStore.
     */
    public class AppUsbScanNode extends AppScanNode {
	protected AppUsbScanNode() {
	    super();
	}
	 
	protected AppUsbScanNode(JSONObject src) {
	    super(src);
	}
	 
	public boolean isValid() {
	    return super.isValid() && SessionMenu.this.user.usbStore;
	}
    }

    public class AppFaxNode extends AppCopyScanNode {
	protected AppFaxNode() {
	    super();
	}

	protected AppFaxNode(JSONObject src) {
	    // Has the same effect as the sibling classes' super(src), since AppCopyScanNode(src) also
	    // calls initialize in its body.
	    super();
	    this.initialize(src);
	}

	public boolean isValid() {
	    // Needs the fax-transmit permission and an enabled fax module on top of the MFP and
	    // profile checks.
	    return super.isValid() && SessionMenu.this.user.faxTx && PropManager.getInstance().isFaxModuleEnabled();
	}
    }

    public class AppRunNode extends MenuNode {
	private String appName = "";

	public String getAppName() {
	    return appName;
	}

	protected void setAppName(String value) {
	    this.appName = value;
	}

	protected AppRunNode() {
	    super();
	}

	protected AppRunNode(JSONObject src) {
	    this.initialize(src);
	}

	@Override
	protected void initialize(JSONObject src) {
	    if (null == src) {
		return;
	    }
	    super.initialize(src);
	    this.appName = src.optString("appReference");
	    // For example, an entry named "Scan Hub" with no "appReference" gets appName "Scan Hub";
	    // if both are empty, the node is invalid.
	    if (Utils.isNullOrEmpty(this.appName)) {
		this.appName = this.getLabel();
	    }
	}

	public boolean isValid() {
	    return super.isValid() && !Utils.isNullOrEmpty(this.appName);
	}
    }

    public class AppListNode extends MenuNode {
	protected AppListNode() {
	    super();
	}

	protected AppListNode(JSONObject src) {
	    super(src);
	}
    }

    /**
     * Base for the device panel actions; on its own it only checks the action range.
     */
    public class PanelNode extends MenuNode {
	protected PanelNode() {
	    super();
	}

	protected PanelNode(JSONObject src) {
	    super(src);
	}
    }

    public class PanelHomeNode extends PanelNode {
	protected PanelHomeNode() {
	    super();
	}

	protected PanelHomeNode(JSONObject src) {
	    super(src);
	}

	public boolean isValid() {
	    // Any one of print, copy or scan is enough. The subclasses below inherit this requirement
	    // in addition to their own.
	    return super.isValid() && (SessionMenu.this.user.print || SessionMenu.this.user.copy || SessionMenu.this.user.scan);
	}
    }

    public class PanelFaxBoxNode extends PanelHomeNode {
	protected PanelFaxBoxNode() {
	    super();
	}

	protected PanelFaxBoxNode(JSONObject src) {
	    super(src);
	}

	public boolean isValid() {
	    // Combined with the inherited check, this needs print permission and an enabled fax
	    // module.
	    return super.isValid() && SessionMenu.this.user.print && PropManager.getInstance().isFaxModuleEnabled();
	}
    }

    public class PanelBoxNode extends PanelHomeNode {
	protected PanelBoxNode() {
	    super();
	}

	protected PanelBoxNode(JSONObject src) {
	    super(src);
	}

	public boolean isValid() {
	    // Needs boxStore or print, along with the inherited print, copy or scan requirement.
	    return super.isValid() && (SessionMenu.this.user.boxStore || SessionMenu.this.user.print);
	}
    }

    public class PanelUsbNode extends PanelHomeNode {
	protected PanelUsbNode() {
	    super();
	}

	protected PanelUsbNode(JSONObject src) {
	    super(src);
	}

	public boolean isValid() {
	    return super.isValid() && (SessionMenu.this.user.usbStore || SessionMenu.this.user.print);
	}
    }

    public class PanelUsbScanNode extends PanelHomeNode {
	protected PanelUsbScanNode() {
	    super();
	}

	protected PanelUsbScanNode(JSONObject src) {
	    super(src);
	}

	public boolean isValid() {
	    // Needs an MFP device and usbStore, along with one of print, copy or scan from
	    // PanelHomeNode.
	    return super.isValid() && Device.getInstance().isMFP() && SessionMenu.this.user.usbStore;
	}
    }

    public class PanelUsbPrintNode extends PanelHomeNode {
	protected PanelUsbPrintNode() {
	    super();
	}

	protected PanelUsbPrintNode(JSONObject src) {
	    super(src);
	}

	public boolean isValid() {
	    return super.isValid() && SessionMenu.this.user.print;
	}
    }

    public class PanelUnlockNode extends PanelBoxNode {
	protected PanelUnlockNode() {
	    super();
	}

	protected PanelUnlockNode(JSONObject src) {
	    super(src);
	}

	public boolean isValid() {
	    // The OR makes an admin user pass even when the inherited checks, the action range or
	    // setValid(false) would reject the node.
	    return super.isValid() || SessionMenu.this.user.admin;
	}
    }

    public class PanelCopyNode extends PanelNode {
	protected PanelCopyNode() {
	    super();
	}

	protected PanelCopyNode(JSONObject src) {
	    super(src);
	}

	public boolean isValid() {
	    // Needs both an MFP device and the copy permission.
	    return super.isValid() && Device.getInstance().isMFP() && SessionMenu.this.user.copy;
	}
    }

    public class PanelScanNode extends PanelNode {
	protected PanelScanNode() {
	    super();
	}

	protected PanelScanNode(JSONObject src) {
	    super(src);
	}

	public boolean isValid() {
	    return super.isValid() && Device.getInstance().isMFP() && SessionMenu.this.user.scan;
	}
    }

    public class PanelFaxNode extends PanelNode {
	protected PanelFaxNode() {
	    super();
	}

	protected PanelFaxNode(JSONObject src) {
	    super(src);
	}

	public boolean isValid() {
	    return super.isValid() && SessionMenu.this.user.faxTx && PropManager.getInstance().isFaxModuleEnabled();
	}
    }

    public class IDCRegNode extends MenuNode {
	protected IDCRegNode() {
	    super();
	}

	protected IDCRegNode(JSONObject src) {
	    super(src);
	}

	@Override
	public boolean isValid() {
	    // The reader state is read at call time, so a node dropped during a rebuild because the
	    // reader was disconnected stays absent until the next rebuild.
	    return super.isValid() && PropManager.getInstance().isIDCardLoginEnabled() && IdcReader.getInstance().isConnected() && !IdcReader.getInstance().isError();
	}
    }

    public class ReportNode extends MenuNode {
	protected ReportNode() {
	    super();
	}

	protected ReportNode(JSONObject src) {
	    super(src);
	}
	public boolean isValid() {
	    // Shown only to users with the problemReports permission.
	    return super.isValid() && SessionMenu.this.user.problemReports;
	}
    }

    public class EditAccountNode extends MenuNode {
	protected EditAccountNode() {
	    super();
	}

	protected EditAccountNode(JSONObject src) {
	    super(src);
	}
    }

    public class DispenseCardNode extends MenuNode {
	protected DispenseCardNode() {
	    super();
	}

	protected DispenseCardNode(JSONObject src) {
	    super(src);
	}
	public boolean isValid() {
	    // Adds nothing to the base checks.
	    return super.isValid();
	}
    }
    public class RechargeCreditNode extends MenuNode {
	protected RechargeCreditNode() {
	    super();
	}

	protected RechargeCreditNode(JSONObject src) {
	    super(src);
	}

	public boolean isValid() {
	    // Depends on the credit state from the superclass, read at call time.
	    return super.isValid() && SessionMenu.this.getCredit().isRechargeEnabled();
	}
    }

    /**
     * Maps each id to its node for every node of the current tree, root included; cleared on every
     * rebuild.
     */
    private final HashMap nodeMap = new HashMap();

    /**
     * A missing "menu" key gives a null object, so the root gets no children and the defaults are
     * used. The same happens when every JSON entry fails its checks.
     */
    private void buildMenu(JSONObject src) {
	JSONObject js = src.optJSONObject("menu");
	SubMenuNode root = new SubMenuNode(js);
	if (0 == root.getChildCount()) {
	    // The root's own action comes from JSON otherwise; default menus force SUBMENU and use the
	    // user's name as label.
	    root.setAction(MenuAction.SUBMENU);
	    root.setLabel(this.user.name);
	    this.makeDefaultMenu(root);
	    // The default entries are neither hidden nor disabled, so the root is not either.
	    root.setHidden(false);
	    root.setDisabled(false);
	}
	// The root id is set before numbering because saveNodes derives every child id from it.
	root.setId(ROOT_ID);
	nodeMap.clear();
	this.printAllButtonPresent = false;
	nodeMap.put(ROOT_ID, root);
	this.saveNodes((MenuNode)root.getFstChild(), ROOT_ID);
	if (Logger.isDebug()) {
	    StringBuffer sb = new StringBuffer(128);
	    sb.append("TM tree: ");
	    root.appendTreeToLog(sb).append(".");
	    Logger.debug(sb.toString());
	}
    }

    /**
     * Numbers depth-first, restarting the index on each level: the root's third child becomes
     * "M0.2", and that child's first child becomes "M0.2.0". Recursion depth equals menu depth.
     */
    private void saveNodes(MenuNode node, String prefix) {
	for (int i = 0; null != node; i++) {
	    node.setId(new StringBuffer().append(prefix).append(".").append(i).toString());
	    nodeMap.put(node.getId(), node);
	    if (MenuAction.PRINT_ALL == node.getAction()) {
		// Set if a PRINT_ALL node exists at any depth. buildMenu clears it before numbering.
		this.printAllButtonPresent = true;
	    }
	    if (0 < node.getChildCount()) {
		this.saveNodes((MenuNode)node.getFstChild(), node.getId());
	    }
	    node = (MenuNode)node.getNext();
	}
    }

    /**
     * Reuses one JSON object and overwrites action and name each step, so "profileInfo" added for
     * the copy entry stays on later entries, where the base initialize ignores it. Every entry
     * still passes through makeNode and addNode, so one that fails its check, such as PANEL_COPY
     * on a non-MFP device, is skipped.
     */
    protected void makeDefaultMenu(SubMenuNode root) {
	try {
	    JSONObject src = new JSONObject();
	    src.put("action", MenuAction.PRINT_ALL);
	    src.put("name", Language.BTN_PRINT_ALL);
	    root.addNode(this.makeNode(src));

	    src.put("action", MenuAction.PRINT_JOBS);
	    src.put("name", Language.BTN_MY_JOBS);
	    root.addNode(this.makeNode(src));

	    // copy
	    src.put("action", MenuAction.SCAN_TO_PRINT);
	    src.put("name", Language.BTN_QUICK_COPY);
	    src.put("profileInfo", new JSONObject().put("id", 0)); // dummy profile
	    root.addNode(this.makeNode(src));

	    src.put("action", MenuAction.PANEL_COPY);
	    src.put("name", Language.BTN_PANEL_COPY);
	    root.addNode(this.makeNode(src));

	    if (PropManager.getInstance().isFaxModuleEnabled()) {
		src.put("action", MenuAction.PANEL_FAX);
		src.put("name", Language.BTN_PANEL_FAX);
		root.addNode(this.makeNode(src));
	    }
	    src.put("action", MenuAction.PANEL_USB);
	    src.put("name", Language.BTN_PANEL_USB);
	    root.addNode(this.makeNode(src));

	    // The panel scan entry is offered only when the server link is connected or the scan
	    // forwarder is enabled.
	    if (ServerLink.getInstance().isConnected() || ScanForwarder.getInstance().isEnabled()) {
		src.put("action", MenuAction.PANEL_SCAN);
		src.put("name", Language.BTN_PANEL_SCAN);
		root.addNode(this.makeNode(src));
	    }

	} catch (JSONException e) {
	    // The error is reported to the terminal and rethrown, which aborts buildMenu and with it
	    // the construction or update that called it.
	    Terminal.getInstance().fail("Unable to initialize the default top menu.", e);
	    throw new MyqException("Unable to initialize the default top menu.", e);
	}
    }

    //
    // public methods
    //
    public SubMenuNode getMenuRoot() {
	// Present once the constructor's buildMenu has run, since every rebuild stores the root under
	// ROOT_ID.
	return (SubMenuNode)this.nodeMap.get(ROOT_ID);
    }

    public MenuNode getMenuNode(String id) {
	MenuNode result = (MenuNode)this.nodeMap.get(id);
	// Unknown or stale ids yield INVALID instead of null, so callers can test isValid without a
	// null check.
	return null == result ? MenuNode.INVALID : result;
    }
}
