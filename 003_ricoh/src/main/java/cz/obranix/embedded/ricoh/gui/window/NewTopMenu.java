/*
 * Builds and drives the device's top menu for the logged-in session: a header row with the user's
 * name and caption lines, a face icon, a back button and a logout button, plus a panel of menu
 * buttons below it. createGUI first renders the Header, then the ButtonPanel, which walks the
 * session's menu tree and builds one button per child through createButton, keyed by the child's
 * action code. Menu trees with more than nine children are split across two panel windows, joined
 * by paginator buttons. Entering a submenu re-renders the panel and switches the header into back
 * mode. Button presses run under LockingListener, so each action path is expected to release the
 * shared lock, either itself or through the listener's return-value check.
 */
package cz.obranix.embedded.ricoh.gui.window;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.ProblemList;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Tree;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.MfpState;
import cz.obranix.embedded.core.device.ScanParams;
import cz.obranix.embedded.core.gui.GuiManager;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.gui.GuiTarget;
import cz.obranix.embedded.core.gui.dialog.Dialog;
import cz.obranix.embedded.core.gui.dialog.DialogField;
import cz.obranix.embedded.core.gui.dialog.Field;
import cz.obranix.embedded.core.gui.dialog.ListField;
import cz.obranix.embedded.core.gui.dialog.ListFieldItem;
import cz.obranix.embedded.core.net.serverlink.ServerApi;
import cz.obranix.embedded.core.session.PaymentProvider;
import cz.obranix.embedded.core.session.Price;
import cz.obranix.embedded.core.session.ScanProfile;
import cz.obranix.embedded.core.session.ScanProfileManager;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.core.session.SessionManager;
import cz.obranix.embedded.core.session.SessionMenu;
import cz.obranix.embedded.core.session.job.PageFormat;
import cz.obranix.embedded.res.QuickColor;
import cz.obranix.embedded.res.R;
import cz.obranix.embedded.ricoh.ScanDetector;
import cz.obranix.embedded.ricoh.core.RicohPropManager;
import cz.obranix.embedded.ricoh.core.RicohProperties;
import cz.obranix.embedded.ricoh.gui.components.CenteredJPEGButton;
import cz.obranix.embedded.ricoh.gui.components.JPEGButton;
import cz.obranix.embedded.ricoh.gui.utils.ExtraComponent;
import cz.obranix.embedded.ricoh.gui.utils.LockingListener;
import cz.obranix.embedded.ricoh.gui.utils.TimeOutListener;
import cz.obranix.embedded.ricoh.system.Functions;
import cz.obranix.embedded.ricoh.system.ScanManager;
import cz.obranix.embedded.ricoh.system.SystemManager;
import cz.obranix.embedded.ricoh.system.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.ricoh.dsdk.panel.AttributeColor;
import jp.co.ricoh.dsdk.panel.AttributeType;
import jp.co.ricoh.dsdk.panel.Button;
import jp.co.ricoh.dsdk.panel.Color;
import jp.co.ricoh.dsdk.panel.Component;
import jp.co.ricoh.dsdk.panel.ExtraButton;
import jp.co.ricoh.dsdk.panel.Font;
import jp.co.ricoh.dsdk.panel.HorizontalAlignment;
import jp.co.ricoh.dsdk.panel.ImageIcon;
import jp.co.ricoh.dsdk.panel.ImageIconAppendException;
import jp.co.ricoh.dsdk.panel.Label;
import jp.co.ricoh.dsdk.panel.LabelArea;
import jp.co.ricoh.dsdk.panel.SoftKeyboard;
import jp.co.ricoh.dsdk.panel.SoftKeyboardOpenException;
import jp.co.ricoh.dsdk.panel.Text;
import jp.co.ricoh.dsdk.panel.VerticalAlignment;
import jp.co.ricoh.dsdk.panel.Window;
import jp.co.ricoh.dsdk.panel.event.ActionEvent;
import jp.co.ricoh.dsdk.panel.event.KeyAdapter;
import jp.co.ricoh.dsdk.panel.event.KeyEvent;

import org.json.JSONObject;

public class NewTopMenu extends NewMyQWindow {
  
  /**
   * Icons shared by every instance, loaded once in the static block below; each button subclass
   * returns one of them from getNewIcon.
   */
  protected static ImageIcon newPrintIcon;
  protected static ImageIcon newEditIcon;
  protected static ImageIcon newFolderIcon;
  protected static ImageIcon newPanelCopyIcon;
  protected static ImageIcon newPanelFaxIcon;
  protected static ImageIcon newPanelScanIcon;
  protected static ImageIcon newPanelBoxIcon;
  protected static ImageIcon newPrintAllIcon;
  protected static ImageIcon newRechargeIcon;
  protected static ImageIcon newReportIcon;
  protected static ImageIcon newScanIcon;
  protected static ImageIcon newFaxIcon;
  protected static ImageIcon newUnlockIcon;
  protected static ImageIcon newIDCardRegIcon;
  protected static ImageIcon newAppsIcon;
  
  /**
   * Caption colours per attribute type: black background throughout, with white, orange and red
   * text for NONE, INVERSE and GRAY.
   */
  protected static AttributeColor captionColor;
  /**
   * Colour of the paginator arrows: mid-gray background with white text.
   */
  protected static AttributeColor paginatorColor; 
  
  static {
    // The loads share one try block, so an ImageIconAppendException stops the loading at the
    // failing icon: that icon and every later one stay null, while earlier ones are kept.
    try {
      newPrintIcon = R.i.imageIconFromResource("new_topmenu_icon_print", "bmp");
      newEditIcon = R.i.imageIconFromResource("new_topmenu_icon_edit", "bmp");
      newFolderIcon = R.i.imageIconFromResource("new_topmenu_icon_folder", "bmp");
      newPanelCopyIcon = R.i.imageIconFromResource("new_topmenu_icon_panel_copy", "bmp");
      newPanelFaxIcon = R.i.imageIconFromResource("new_topmenu_icon_panel_fax", "bmp");
      newPanelScanIcon = R.i.imageIconFromResource("new_topmenu_icon_panel_scan", "bmp");
      newPanelBoxIcon = R.i.imageIconFromResource("new_topmenu_icon_print2", "bmp");
      newPrintAllIcon = R.i.imageIconFromResource("new_topmenu_icon_printall", "bmp");
      newRechargeIcon = R.i.imageIconFromResource("new_topmenu_icon_recharge", "bmp");
      newReportIcon = R.i.imageIconFromResource("new_topmenu_icon_report", "bmp");
      newScanIcon = R.i.imageIconFromResource("new_topmenu_icon_scan", "bmp");
      newFaxIcon = R.i.imageIconFromResource("new_topmenu_icon_fax", "bmp");
      newUnlockIcon = R.i.imageIconFromResource("new_topmenu_icon_unlock", "bmp");
      newIDCardRegIcon = R.i.imageIconFromResource("new_topmenu_icon_mobile", "bmp");
      newAppsIcon = R.i.imageIconFromResource("new_topmenu_icon_apps", "bmp");
    } catch (ImageIconAppendException e) {
      System.err.println("Error getting icons");
    }
    
    // setCaption picks the attribute type from a message level, so level 1 shows white, level 2
    // orange and any other level red, all on black.
    captionColor = new AttributeColor();
    captionColor.setColor(AttributeType.NONE, AttributeColor.Attribute.BG, Color.BLACK);
    captionColor.setColor(AttributeType.INVERSE, AttributeColor.Attribute.BG, Color.BLACK);
    captionColor.setColor(AttributeType.GRAY, AttributeColor.Attribute.BG, Color.BLACK);
    captionColor.setColor(AttributeType.NONE, AttributeColor.Attribute.FG, Color.WHITE);
    captionColor.setColor(AttributeType.INVERSE, AttributeColor.Attribute.FG, Color.ORANGE);
    captionColor.setColor(AttributeType.GRAY, AttributeColor.Attribute.FG, Color.RED);
    
    paginatorColor = new AttributeColor();
    paginatorColor.setColor(AttributeColor.Attribute.BG, new Color(153, 153, 153));
    paginatorColor.setColor(AttributeColor.Attribute.FG, Color.WHITE); 
  }

  /**
   * The GUI session is read in createGUI and re-read in updateUI; header captions, button
   * conditions and print-all all query this reference.
   */
  protected Session session;
  /**
   * The current page windows and every button built so far live here; it is null until createGUI
   * succeeds, which the press and lifecycle methods check for.
   */
  protected ButtonPanel panel;
  protected Header header;
  
  public NewTopMenu( final Window owner ) {
    super( owner );
  }
  
  /**
   * Returns false without building anything when SessionManager has no GUI session. Otherwise it
   * builds the header and then the panel.
   */
  public synchronized boolean createGUI() throws Exception {
    session = SessionManager.getInstance().getGui();
    if( session == null ) {
      return false;
    } 
     
    // The header must exist before the panel renders, because ButtonPanel.renderTree calls
    // header.setBack, which moves the header's name, captions and face icon.
    header = new Header();
    header.render();
    
    panel = new ButtonPanel();
    panel.render();
    
    return true;
  }
  
  /**
   * This calls action() directly. It skips the enabled check and the pressed look, and it works
   * only after createGUI has built the panel.
   */
  // true when the button was there and pressed; what action() returns only tells whether it released the lock
  public boolean pressButtonById( String id ) {
    if( panel == null ) return false;
    ButtonPanel.TopMenuButton button = (ButtonPanel.TopMenuButton)panel.buttonsById.get( id );
    return button != null && ( button.action() || true );
  }
  
  /**
   * Looks a button up by its menu label. When two menu nodes share a label, the map holds
   * whichever button was rendered last, because HashMap.put replaces the earlier entry.
   */
  public boolean pressButtonByName( String name ) {
    if( panel == null ) return false;
    ButtonPanel.TopMenuButton button = (ButtonPanel.TopMenuButton)panel.buttonsByName.get( name );
    return button != null && ( button.action() || true );
  }
  
  /**
   * Callback the back button runs; ButtonPanel.renderTree installs one per submenu, which
   * re-renders the parent node.
   */
  public static abstract class BackAction {
    
    abstract void execute();
  }
  
  /**
   * Owns the header widgets. The name and caption labels keep their own coordinates so that
   * setBack can shift them sideways and re-apply the bounds.
   */
  protected class Header {

    protected MovableLabel name;
    /**
     * Two slots for caption lines; an unused slot stays null, and setBounds, setBack, repaint and
     * update all skip null entries.
     */
    protected MovableLabel[] captions = new MovableLabel[ 2 ]; 

    protected BackIcon back;
    protected ImageIcon faceIcon;
    
    /**
     * Label that stores its target bounds in x, y, w and h. Code changes those fields first and
     * then calls Header.setBounds to apply them.
     */
    class MovableLabel extends Label {
      
      int x, y,w,h;
      
      public MovableLabel(int x, int y ,int w , int h) {
        
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
      } 
    }
    
    /**
     * Back arrow button in the header. With no BackAction set it only releases the lock, so a
     * press at the top level does nothing else.
     */
    class BackIcon extends JPEGButton {
      
      private BackAction action;
      
      public BackIcon() {
        super( "new_back" );
        addActionListener( new LockingListener() {
          @Override
          public void action( ActionEvent actionEvent ) {
            // The BackAction installed by renderTree renders the parent and calls
            // ButtonPanel.show, which releases the lock, so this branch does not release it
            // itself.
            if ( action != null ) {
              action.execute();
            } else {
              LockingListener.releaseLock();
            }
          }  
        });
      }
      
      public void setAction( BackAction action ) {
        this.action = action;
      }
      
      /**
       * Paints both the enabled and the disabled icon images onto the given window at the button's
       * position and remembers the window as owner; removeExtrasFromWindow takes both images off
       * again.
       */
      public void addExtrasToWindow( Window window ) {
        owner = window;
        enabledIcon.paintIcon( window, x, y );
        disabledIcon.paintIcon( window, x, y );
      }
      
      public void removeExtrasFromWindow( Window window ) {
        enabledIcon.removeIcon( window );
        disabledIcon.removeIcon( window );
      }
      
    }
    
    /**
     * Lays out the header. If neither credit nor quota is enabled, only a large single-line name
     * is shown. Otherwise a smaller name is stacked above one caption label per message, and the
     * whole block is centred vertically.
     */
    protected void render() {
      
      back = new BackIcon();
      faceIcon = NewMyQWindow.imageIconFromResource( "new_topmenu_icon_face", "jpg" );
      // This first placement at x = 2 does not last, because renderTree always calls setBack
      // afterwards, and setBack repaints the face at its final offset.
      faceIcon.paintIcon( NewTopMenu.this, 2, ( R.d.tm_HEADER_HEIGHT - R.d.tm_ICON_SIZE ) / 2 );
     
      if( !session.getCredit().isEnabled() && !session.getQuota().isEnabled() ) {
        name = new MovableLabel( 
            R.d.tm_ICON_SIZE + R.d.tm_header_offset_x + R.d.tm_header_name_padding_x,
            ( R.d.tm_HEADER_HEIGHT - R.d.tm_header_name_single_h ) / 2, 
            R.d.tm_header_name_w, 
            R.d.tm_header_name_single_h );
        name.setFont( Font.F24 );
      } else {
        Language.Msg[] captionMsg = Language.getInstance().getCaptionMsg( session );
        // Vertical centring of the name plus captions: the block is one F16_HEIGHT row for the
        // name plus one F16_HEIGHT + 1 row per caption. With two captions the block height is 3 ×
        // F16_HEIGHT + 2, and y is half of what remains of the header height.
        int y = ( R.d.tm_HEADER_HEIGHT - ( R.d.F16_HEIGHT + ( R.d.F16_HEIGHT + 1 ) * captionMsg.length ) ) / 2;
        name = new MovableLabel( 
            R.d.tm_ICON_SIZE + R.d.tm_header_name_padding_x + R.d.tm_header_offset_x, 
            y, 
            R.d.tm_header_name_w, 
            R.d.F16_HEIGHT );
        name.setFont( Font.F16 );
        
        for( int i = 0; i < captionMsg.length; i++ ) {
          final Language.Msg msg = captionMsg[ i ];
          // Each caption sits 17 pixels below the previous line, starting under the name.
          y += 17;
          MovableLabel quotaLabel = new MovableLabel( 
              R.d.tm_ICON_SIZE + R.d.tm_header_name_padding_x + R.d.tm_header_offset_x, 
              y, 
              R.d.tm_header_name_w, 
              R.d.tm_header_name_double_h );
          captions[ i ] = quotaLabel;
          quotaLabel.setFont( Font.F16 );
          quotaLabel.setAttributeColor( captionColor );
          // Sets text and attribute type before the label is added, so it appears with the colour
          // for its message level from the start.
          setCaption( quotaLabel, msg );
          add( quotaLabel );
        }
      }
      // Applies the stored MovableLabel coordinates to the real components; later moves in setBack
      // go through the same method.
      setBounds();
      
      name.setText( session.getName() );
      name.setAttributeColor( R.c.whiteOnBlack );
      NewTopMenu.this.add( name );
      
      final JPEGButton logout = new JPEGButton( "new_topmenu_logout" );
      
      logout.setBounds( 
          R.d.WINDOW_WIDTH - R.d.tm_ICON_SIZE,
          ( R.d.tm_HEADER_HEIGHT - R.d.tm_ICON_SIZE ) / 2,
          R.d.tm_ICON_SIZE,
          R.d.tm_ICON_SIZE );
      // Logout disposes the menu and only then requests LOGOUT_REQUESTED. GuiState.setIfValid
      // changes the state only if that transition is allowed.
      logout.addActionListener( new TimeOutListener() {
        @Override
        public void action( ActionEvent actionEvent ) {
          Logger.info("Logout button pressed, logout");
          NewTopMenu.this.dispose();
          GuiState.setIfValid( GuiState.LOGOUT_REQUESTED );
        }
      });
      
      // The back button gets its bounds here but is added to the window only in submenus;
      // setBack(null) removes it again at the top level.
      back.setBounds( 0, ( R.d.tm_HEADER_HEIGHT - R.d.tm_ICON_SIZE ) / 2, R.d.tm_ICON_SIZE, R.d.tm_ICON_SIZE );
      
      NewTopMenu.this.add( logout );
      NewTopMenu.this.add( back );
    }
    
    /**
     * Copies each MovableLabel's stored x, y, w and h into its real bounds. It must run after any
     * change to those fields, or the change is not shown.
     */
    protected void setBounds() {
      name.setBounds( name.x, name.y,  name.w, name.h );
      for( int i = 0; i < captions.length; i++ ) {
        MovableLabel caption = captions[i];
        if( caption != null ) {
          caption.setBounds( caption.x, caption.y, caption.w, caption.h );
        }
      }
    }
    
    /**
     * Switches the header between top-level and submenu layout. All movable parts are removed
     * first so they can be added back at new x positions; the back button comes back only when an
     * action is given.
     */
    public void setBack( BackAction action ) {
      // The face icon is painted into the window rather than added as a component, so it has to be
      // removed and repainted at its new position.
      faceIcon.removeIcon( NewTopMenu.this );
      
      NewTopMenu.this.remove( name );
      NewTopMenu.this.remove( back );
      back.setAction( action );
      
      if ( captions[0] != null) NewTopMenu.this.remove( captions[0] );
      if ( captions[1] != null) NewTopMenu.this.remove( captions[1] );
      
      // At the top level the face starts at tm_header_offset_x, and the text starts one icon width
      // plus padding to its right.
      if( action == null ) {
        //setting for topmenu
        faceIcon.paintIcon( NewTopMenu.this, R.d.tm_header_offset_x, ( R.d.tm_HEADER_HEIGHT - R.d.tm_ICON_SIZE ) / 2 );
        name.x = R.d.tm_ICON_SIZE + R.d.tm_header_name_padding_x + R.d.tm_header_offset_x;
        if ( captions[0] != null) captions[0].x = R.d.tm_ICON_SIZE + R.d.tm_header_name_padding_x + R.d.tm_header_offset_x;
        if ( captions[1] != null) captions[1].x = R.d.tm_ICON_SIZE + R.d.tm_header_name_padding_x + R.d.tm_header_offset_x;
      } else {
        //setting for submenus
        NewTopMenu.this.add( back );
        // In a submenu the back button takes the left slot at x = 0, so the face moves right by
        // one icon width plus the offset, and the text by one more icon width plus padding.
        faceIcon.paintIcon( NewTopMenu.this, R.d.tm_header_offset_x + R.d.tm_ICON_SIZE + R.d.tm_header_offset_x, ( R.d.tm_HEADER_HEIGHT - R.d.tm_ICON_SIZE ) / 2 );
        name.x = R.d.tm_ICON_SIZE + R.d.tm_header_name_padding_x + R.d.tm_ICON_SIZE + R.d.tm_header_name_padding_x + R.d.tm_header_offset_x;
        if ( captions[0] != null) captions[0].x = R.d.tm_ICON_SIZE + R.d.tm_header_name_padding_x + R.d.tm_ICON_SIZE + R.d.tm_header_name_padding_x + R.d.tm_header_offset_x;
        if ( captions[1] != null) captions[1].x = R.d.tm_ICON_SIZE + R.d.tm_header_name_padding_x + R.d.tm_ICON_SIZE + R.d.tm_header_name_padding_x + R.d.tm_header_offset_x;
      }
      
      if ( captions[0] != null) NewTopMenu.this.add( captions[0] );
      if ( captions[1] != null) NewTopMenu.this.add( captions[1] );
      NewTopMenu.this.add( name );
      
      // Bounds are applied and then repainted explicitly, so the moved labels and the face icon
      // are redrawn.
      setBounds();
      
      repaint();
    }
    
    /**
     * Repaints the name, any captions and the face icon; the face icon is not a component, so it
     * needs repaintIcon on the window.
     */
    protected void repaint() {
      name.repaint();
      for( int i = 0; i < captions.length; i++ ) {
        MovableLabel caption = captions[i];
        if( caption != null ) {
          caption.repaint();
        }
      }
      faceIcon.repaintIcon( NewTopMenu.this );
    }
    
    /**
     * Maps the message level to an attribute type: 1 gives NONE, 2 gives INVERSE, and anything
     * else gives GRAY, which selects the matching colour in captionColor.
     */
    protected void setCaption( final Label label, final Language.Msg msg ) {
      label.setText( msg.text );
      AttributeType type;
      switch ( msg.level ) {
        case 1 :
          type = AttributeType.NONE;
          break;
        case 2 :
          type = AttributeType.INVERSE;
          break;
        default :
          type = AttributeType.GRAY;
      }
      label.setAttributeType( type );
    }
    
    /**
     * Refreshes caption texts and levels from the current session. It can only update labels
     * created in render; if the header started without captions, the first slot is null and the
     * loop stops at once.
     */
    public void update() {
      Language.Msg[] captionMsg = Language.getInstance().getCaptionMsg( session );
      for( int i = 0; i < captionMsg.length; i++ ) { 
        final Language.Msg msg = captionMsg[ i ];
        Label caption = captions[ i ];
        // Stops at the first slot with no label, so extra messages beyond the rendered captions
        // are ignored.
        if( caption == null ) break;
        setCaption( caption, msg );
        caption.repaint();
      }
    }
  }
  
  /**
   * Shows the menu window and then the current panel page; ButtonPanel.show also releases the
   * lock.
   */
  public void show() {
    super.show();
    if( panel != null ) {
      panel.show();
    }
    RicohPropManager propManager = (RicohPropManager)PropManager.getInstance();
    // Runs print-all once after login when the property is enabled and its toggle is set, then
    // clears the toggle so that later shows do not print again.
    if( propManager.isPrintAllAfterLoginEnabled()
        && propManager.isPrintAllAfterLoginToggle() ) {
      onPrintAll();
      propManager.togglePrintAllAfterLogin( false, false, false ); 
    }
  }
  
  /**
   * The panel pages are separate windows owned by the menu, so they are disposed along with it.
   */
  public void dispose() {
    super.dispose();
    if( panel != null ) {
      panel.dispose();
    }
  }
  
  /**
   * Clears the panel windows as well, since their components are not children of this window.
   */
  public void removeAll() {
    super.removeAll();
    if( panel != null ) {
      panel.removeAll();
    }
  }
  
  /**
   * Re-reads the GUI session and refreshes every button and the header caption. Returns false if
   * no session remains. Any exception is logged and requests logout, and false is returned.
   */
  public synchronized boolean updateUI() {
    try {
      Logger.info("Updating Topmenu.");
      // updateGuiSession runs before getGui so that the next line picks up the refreshed session
      // object.
      SessionManager.getInstance().updateGuiSession();
      session = SessionManager.getInstance().getGui();
      if( session == null ) return false;
      panel.update();
      header.update();
      return true;
    } catch ( Exception e ) {
      Logger.error( "Error updating session", e );
      GuiState.setIfValid( GuiState.LOGOUT_REQUESTED );
    }
    return false;
  }
  
  /**
   * Renders menu tree nodes into one or two panel windows below the header and keeps every created
   * button. Buttons are kept in a list for update() and in maps for the press-by-id and
   * press-by-name lookups.
   */
  protected class ButtonPanel {
    
    protected Window currentWindow;
    protected Window firstPage;
    protected Window secondPage;
    /**
     * Every button created by renderButtons is appended here. update() walks this list to
     * re-evaluate enabled state and labels.
     */
    protected List buttons = new ArrayList();
    protected HashMap buttonsById = new HashMap();
    protected HashMap buttonsByName = new HashMap();
    
    /**
     * Starts at the session's menu root; submenu buttons and back actions later call renderTree on
     * other nodes.
     */
    public void render() {
      final SessionMenu.SubMenuNode root = session.getMenuRoot();
      renderTree( root );
    }
    
    /**
     * Each page is its own RicohWindow owned by the top menu. It spans the full width and sits
     * directly below the header, with the panel height.
     */
    protected Window createPanel() {
      RicohWindow window = new RicohWindow( NewTopMenu.this );
      window.setBounds( 0, R.d.tm_HEADER_HEIGHT, R.d.WINDOW_WIDTH, R.d.tm_PANEL_HEIGHT );
      return window;
    }
    
    /**
     * Replaces the shown page or pages with the children of the given node, then sets the header's
     * back action. Nodes with a parent get a back action that re-renders the parent; the root gets
     * none.
     */
    public void renderTree( final Tree menu ) {
      // Disposes any windows from a previous render before new ones are built; the button list and
      // maps are not cleared here.
      dispose();
      
      final int childCount = menu.getChildCount();
      // Nine buttons, as three columns of three, fit on one page; a node with ten or more children
      // uses two pages.
      if ( childCount <= 9 ) {    
        renderOnePage( menu );
      } else {
        renderTwoPages( menu );
      }

      // The BackAction captures this node, so a press renders its parent and shows it; repeated
      // presses climb one level at a time until the root.
      if ( menu.getParent() != null ) {
      NewTopMenu.this.header.setBack( new BackAction() {
          void execute(){
            renderTree( menu.getParent() );
            show();
          }
          
        } );
      } else {
        NewTopMenu.this.header.setBack( null );
      }
    }
    
    /**
     * Shows whichever page is current and releases the lock. The back action and submenu
     * navigation both rely on this release.
     */
    public void show(){
      currentWindow.show();
      LockingListener.releaseLock();
    }
    
    /**
     * Disposes the current page and both paginated pages; a page may be referenced twice, since
     * currentWindow can point at firstPage.
     */
    public void dispose() {
      if( currentWindow != null ) {
        currentWindow.dispose();
      }
      if( firstPage != null ) {
        firstPage.dispose();
      }
      if( secondPage != null ) {
        secondPage.dispose();
      }
    }
    
    /**
     * Recomputes enabled state, disabled text and repaint for every button built so far, in
     * creation order.
     */
    public void update() {
      for( int i = 0; i < buttons.size(); i++ ) {
        TopMenuButton button = (TopMenuButton)buttons.get( i );
        button.update();
      }
    }
    
    /**
     * A single page uses the full button width and renders children 0 through childCount − 1 from
     * the top-left corner.
     */
    protected void renderOnePage( final Tree list ) {
      final Window window = createPanel();
      renderButtons( 
          0,
          0,
          R.d.tm_BUTTON_WIDTH,
          0,
          list.getChildCount(),
          list,
          window );
      currentWindow = window;
    }
    
    /**
     * Splits children over two pages: indices 0 to 8 on the first page, and 9 up to 17 on the
     * second, at most. Both pages reserve room for a paginator column, on the right of page one
     * and on the left of page two.
     */
    protected void renderTwoPages( final Tree list ) {
      // Each of the three columns gives up a third of the paginator width. For example, a button
      // width of 200 and a paginator width of 60 give w = 180, so three columns take 540, the same
      // 600 as before once the paginator is added.
      final int w = R.d.tm_BUTTON_WIDTH - ( R.d.tm_PAGINATOR_WIDTH / 3 );
      firstPage = createPanel();
      secondPage = createPanel();
      renderButtons( 
          0,
          0,
          w,
          0,
          9,
          list,
          firstPage );
      // The second page starts after the left paginator. Its index range begins at 9, which is a
      // multiple of three, so column breaks still fall after every third button.
      renderButtons( 
          R.d.tm_PAGINATOR_WIDTH,
          0,
          w,
          9,
          Math.min( 18, list.getChildCount() ),
          list,
          secondPage );
      
      // ">" on page one shows the second page and hides the first; "<" on page two does the
      // reverse.
      final PaginatorButton nextPageButton = new PaginatorButton( ">" );
      nextPageButton.setBounds( R.d.WINDOW_WIDTH - R.d.tm_PAGINATOR_WIDTH, 0, R.d.tm_PAGINATOR_WIDTH, R.d.tm_PANEL_HEIGHT );
      nextPageButton.addActionListener( new PaginatorAction( secondPage, firstPage ) );
      final PaginatorButton prevPageButton = new PaginatorButton( "<" );
      prevPageButton.setBounds( 0, 0, R.d.tm_PAGINATOR_WIDTH, R.d.tm_PANEL_HEIGHT );
      prevPageButton.addActionListener( new PaginatorAction( firstPage, secondPage ) );
      
      firstPage.add( nextPageButton );
      secondPage.add( prevPageButton );
      // The second page is hidden and disposed right away, so only the first page is current after
      // rendering.
      secondPage.setVisible( false );
      secondPage.dispose();
      currentWindow = firstPage;
    }
    
    public void removeAll() { 
      if( currentWindow != null ) { 
        currentWindow.removeAll(); 
      }
      if( firstPage != null ) {
        firstPage.removeAll();
      }
      if( secondPage != null ) {
        secondPage.removeAll();
      }
    }
    
    /**
     * Flat paginator arrow button that shrinks its requested bounds by the paginator padding on
     * every side.
     */
    protected class PaginatorButton extends ExtraButton {
      
      public PaginatorButton( final String s ) {
        super( s );
        setShape( Button.Shape.NONE );
        setAttributeColor( paginatorColor );
        setHorizontalAlignment( HorizontalAlignment.CENTER );
        setFont( Font.F24 );
      }
      
      /**
       * Insets the rectangle by tm_paginator_padding_x horizontally and tm_paginator_padding_y
       * vertically on each side, so width and height lose twice each padding.
       */
      public void setBounds( final int x, final int y, final int w, final int h ) {
        super.setBounds( 
            x + R.d.tm_paginator_padding_x,
            y + R.d.tm_paginator_padding_y,
            w - ( 2 * R.d.tm_paginator_padding_x ),
            h - ( 2 * R.d.tm_paginator_padding_y ) ); 
      }
    }
    
    /**
     * Switches pages: nextPage is the page to show and prevPage is the page to hide and dispose.
     */
    protected class PaginatorAction extends TimeOutListener {
      
      Window nextPage;
      Window prevPage;
      
      public PaginatorAction( final Window nextPage, final Window prevPage ) {
        this.nextPage = nextPage;
        this.prevPage = prevPage;
      }
      
      /**
       * Shows the new page before disposing the old one, so the panel area always has a page on
       * screen.
       */
      @Override
      public void action( final ActionEvent e ) {
        nextPage.setVisible( true );
        nextPage.show();
        prevPage.setVisible( false );
        prevPage.dispose();
      }
    }
    
    /**
     * Lays out buttons for children offset through max − 1, stopping early if the node has fewer
     * children. It fills columns top to bottom, three per column, with each button w wide and
     * tm_BUTTON_HEIGHT tall.
     */
    protected void renderButtons( 
        final int x, 
        final int y, 
        final int w, 
        final int offset,
        final int max,
        final Tree menuNode, 
        final Window window ) {
      
      int ax = x;
      int ay = y;
      final Tree[] children = menuNode.getChildren();
      // The loop is bounded by both max and the child count, so a node with 12 children on page
      // two renders indices 9, 10 and 11 only.
      for( int i = offset; i < max && i < children.length; i++ ) {
        final SessionMenu.MenuNode child = (SessionMenu.MenuNode)children[ i ];
        final TopMenuButton button = createButton( child, w );
        // An unknown action code produces no button, but i still advances. The column break
        // depends on the child index, so the skipped child leaves an empty slot in its column.
        if( button == null ) continue;
        // Enabled state and any credit or quota override are set before bounds and colour are
        // applied. setDisabledText may also disable the button and replace its label.
        button.setEnabled( button.enabledCondition() );
        button.setDisabledText();
        button.setBounds( ax, ay, w, R.d.tm_BUTTON_HEIGHT );
        button.setAttributeColor( button.getColor() );
        buttons.add( button );
        // Both maps are keyed per child. A later render with the same id or label replaces the
        // earlier entry, which is what the press methods then find.
        buttonsById.put( child.getId(), button );
        buttonsByName.put( child.getLabel(), button );
        ay += R.d.tm_BUTTON_HEIGHT;
        window.add( button );
        // three buttons per column
        if( ( ( i + 1 ) % 3 ) == 0 )  {
          // After every third button, x moves one column to the right and y returns to the top;
          // for example, indices 2, 5 and 8 end the first three columns.
          ax += w;
          ay = y;
        }
      }
    }
    
    /**
     * Chooses the button class from the node's action code; any code not listed returns null and
     * is skipped by renderButtons.
     */
    protected TopMenuButton createButton( final SessionMenu.MenuNode menuNode, final int width ) {
      final int action = menuNode.getAction();
      switch( action ) {
      case 3:
        return new PrintJobsButton( menuNode, width );
      case 2:
        return new PrintAllButton( menuNode, width );
      case 6:
        return new ScanToFaxButton( menuNode, width );
      case 5:
        return new ScanToSendButton( menuNode, width );
      case 20:
        return new EditAccountButton( menuNode, width );
      case 21:
        return new RechargeCreditButton( menuNode, width );
      case 1:
        return new SubmenuButton( menuNode, width );
      case 19:
        return new ReportButton( menuNode, width );
      case 12:
        return new PanelCopyButton( menuNode, width );
      case 13:
        return new PanelScanButton( menuNode, width );
      case 14:
        return new PanelFaxBoxButton( menuNode, width );
      case 11:
        return new PanelUnlockButton( menuNode, width );
      case 9:
        return new ApplicationButton( menuNode, width );
      case 10:
        return new AppListButton( menuNode, width );
      case 16:
        return new PanelBoxButton( menuNode, width );
      case 18:
        return new IdcRegButton( menuNode, width );
        
      default:
        return null;
      }
    }
    
    /**
     * Shared button colour scheme in which only the two background colours passed in differ
     * between button types.
     */
    class TopMenuButtonColor extends QuickColor {
      
      public TopMenuButtonColor( final Color noneBG, final Color inverseBG ) {
        super( Color.WHITE, noneBG, Color.GRAY, new Color( 51, 51, 51 ), Color.GRAY, inverseBG );
      }
    }
    
    /**
     * Base panel button. It draws a label, and optionally an icon, as extras, and it mirrors
     * colour, type and repaint changes onto them. A press shows the inverse look, waits 100 ms,
     * and then runs action(); subclasses override action() and the enabled, credit and quota
     * conditions.
     */
    abstract class TopMenuButton extends ExtraButton implements ExtraComponent {
      
      List extras = new ArrayList();
      Label label;
      protected final SessionMenu.MenuNode menuNode;
      /**
       * Becomes true only at the end of the constructor. setAttributeType uses it to skip the
       * extras until the button is fully built.
       */
      protected boolean initialized = false; 
      
      protected Window window;
      
      public TopMenuButton( final SessionMenu.MenuNode menuNode, final int width ) {
        super( "" );
        // The label is trimmed by sanitizeLabel before display; update() trims again when it
        // restores the label.
        label = new Label( sanitizeLabel( menuNode.getLabel() ) );
        this.menuNode = menuNode;
        label.setFont( R.f.tm_button );
        
        extras.add( label );
        
        final ImageIcon icon = getNewIcon();
        
        positionIcon( icon, width );
        
        // The icon is always positioned, but it is attached to the button only when the stored
        // properties enable icons.
        final RicohProperties props = (RicohProperties)PropManager.getInstance().getStoredProperties();
        if( props.iconsEnabled ) {
          addIcon( icon );
        }
        
        setShape( Button.Shape.NONE );
        
        // The pressed look is shown before action() runs, and the short sleep keeps it visible. If
        // action() returns true, the listener releases the lock; otherwise releasing it is left to
        // the action or to what it opens.
        addActionListener( new LockingListener() {
          
          public void action( final ActionEvent actionEvent ) {
            try {
              setAttributeType( AttributeType.INVERSE );
              repaint();
              Thread.sleep(100);
              // An interrupt during the sleep skips action() entirely and only restores the
              // thread's interrupt flag.
              if( TopMenuButton.this.action() ) LockingListener.releaseLock();
            } catch( InterruptedException e ) {
              Thread.currentThread().interrupt(); //Set interruption flag
            }
          }
        });
        setHorizontalAlignment( HorizontalAlignment.CENTER );
        initialized = true;
      }
      
      /**
       * Labels up to 29 characters pass unchanged. Longer ones keep their first 26 characters plus
       * "...", so a 40-character label becomes 29 characters.
       */
      protected String sanitizeLabel( String label ) {
        if ( label.length() <= 29) return label;
        String tmp =  label.substring( 0, 26 );
        tmp =  tmp + "...";
        return tmp;
        
      }
      
      
      /**
       * Default action: restores the normal look, repaints and releases the lock itself. It
       * returns false so the listener does not release the lock again.
       */
      boolean action() {
        setAttributeType( AttributeType.NONE );
        repaint();
        LockingListener.releaseLock();
        return false;
      }
      
      /**
       * Centres the icon horizontally in the button width, at the fixed icon row tm_button_icon_y.
       */
      void positionIcon( final ImageIcon icon, final int width ) {
        final int x =( width - R.d.tm_ICON_SIZE ) / 2;
        icon.setX( x );
        icon.setY( R.d.tm_button_icon_y );
      }
      
      protected abstract ImageIcon getNewIcon(); 
      protected abstract AttributeColor getColor();
      
      /**
       * Applies the colour to the button and to every extra, so the label, icon and counters share
       * its background.
       */
      public void setAttributeColor( final AttributeColor attributeColor ) {
        super.setAttributeColor( attributeColor );
        for( int i = 0; i < extras.size(); i++ ) {
          Component extra = (Component)extras.get( i );
          extra.setAttributeColor( attributeColor );
        }
      }
      
      /**
       * During construction extras may not be ready, since field initialisers run only after the
       * superclass constructor; before initialized is set, only the button itself changes type.
       */
      public void setAttributeType(final AttributeType attributeType ) {
        super.setAttributeType( attributeType );
        if( !initialized ) return;
        for( int i = 0; i < extras.size(); i++ ) {
          final Component extra = (Component)extras.get( i );
          extra .setAttributeType( attributeType );
        }
      }
      
      /**
       * Enabled buttons use the NONE attribute type and disabled ones GRAY, so a disabled button
       * is drawn with the gray variant of its colour.
       */
      public void setEnabled( final boolean enabled ) {
        super.setEnabled( enabled );
        setAttributeType( enabled ? AttributeType.NONE : AttributeType.GRAY );
      }
      public void repaint() {
        super.repaint();
        for( int i = 0; i < extras.size(); i++ ) {
          final Component extra = (Component)extras.get( i );
          extra.repaint();
        }
      }
      /**
       * The button is inset by tm_button_padding on every side. The label is placed separately, at
       * tm_label_x and tm_label_y from the unpadded corner, with width w − 2 × tm_label_x.
       */
      public void setBounds( final int x, final int y, final int w, final int h ) {
        super.setBounds( 
            x + R.d.tm_button_padding, 
            y + R.d.tm_button_padding,
            w - 2 * R.d.tm_button_padding, 
            h - 2 * R.d.tm_button_padding );
        label.setBounds( x + R.d.tm_label_x, y + R.d.tm_label_y, w - 2 * R.d.tm_label_x, R.d.tm_label_h );
      }
      /**
       * Adds the label to the given window and remembers the window. Subclasses with more extras
       * add those as well.
       */
      public void addExtrasToWindow( final Window window ) {
        this.window = window;
        this.window.add( label );
      }
      public void removeExtrasFromWindow( final Window window ) {
        window.remove( label );
      }
      /**
       * Credit is checked before quota, so when both are low the credit message is shown. Returns
       * true when it replaced the label and disabled the button, and false when it left both
       * alone.
       */
      public boolean setDisabledText() {
        if( session.getCredit().isEnabled() && isCreditLow() ) {
          label.setText( Language.BTN_CREDIT_LOW );
          setEnabled( false );
          invalidate();
          return true;
        }
        if( session.getQuota().isEnabled() && isQuotaLow() ) {
          label.setText( Language.BTN_QUOTA_LOW );
          setEnabled( false );
          invalidate();
          return true;
        }
        return false;
      }
      /**
       * Re-evaluates enabled state. If no credit or quota message applies, the trimmed menu label
       * is restored, which undoes a low-resource message from an earlier pass.
       */
      public void update() {
        setEnabled( enabledCondition() );
        if( !setDisabledText() ) {
          label.setText( sanitizeLabel( menuNode.getLabel() ) );
        }
        repaint();
      }
      /**
       * The defaults report neither credit nor quota as low, so only subclasses that override
       * these can show the low-resource texts.
       */
      protected boolean isQuotaLow() { return false; }
      protected boolean isCreditLow() { return false; }
      protected boolean isCreditRequired() { return false; }
      /**
       * By default a button is enabled only while the GUI is in JOB_SELECTION.
       */
      protected boolean enabledCondition() { return GuiState.is( GuiState.JOB_SELECTION ); }
    }
    
    /**
     * Button whose action may first ask for a project. When the session has projects enabled, a
     * projects window runs first and afterProjectsAction runs on OK; otherwise afterProjectsAction
     * runs at once.
     */
    abstract class ProjectsButton extends TopMenuButton {
      public ProjectsButton( final SessionMenu.MenuNode menuNode, final int width ) {
        super( menuNode, width );
      }
      
      /**
       * Returns true after opening the projects window, so the listener releases the lock while
       * the user chooses. Without projects, the subclass result decides the release.
       */
      boolean action() {
        if( session.isProjectEnabled() ) {
          // Leaving the projects window without OK refreshes the top menu through updateUI. OK
          // disposes the window before the follow-up action runs.
          showProjects( new NewProjectsWindow( NewTopMenu.this ) {
            protected void onExit() {
              super.onExit();
              NewTopMenu.this.updateUI();
            }
            protected boolean onOK() {
              dispose();
              return afterProjectsAction();
            }
          });
          return true;
        } else {
          return afterProjectsAction();
        }
      }
      
      abstract boolean afterProjectsAction();
    }
    
    /**
     * Print-all button. It adds a ready-jobs count and, when printing costs something, a price
     * line as extra labels. It is enabled only when the session allows print-all, the GUI is in
     * JOB_SELECTION and at least one job is ready.
     */
    protected class PrintAllButton extends TopMenuButton {
      
      protected Label price;
      final protected Label jobsCount;
      /**
       * Last bounds passed to setBounds, kept so setBoundsWithCount can place the count label
       * relative to the button.
       */
      protected int x, y, w,  h;
      
      public PrintAllButton( final SessionMenu.MenuNode menuNode, final int w ) {
        super( menuNode, w );
        
        // The cost is read once here to decide whether the price label is shown; update() later
        // refreshes its text.
        final double printAllCost = session.getPrintAllCost();

        jobsCount = new Label();
        jobsCount.setFont( R.f.tm_printall_count );
        jobsCount.setHorizontalAlignment( HorizontalAlignment.CENTER );
        extras.add( jobsCount );
        setReadyJobsLabel();

        price = new Label( Language.getInstance().formatCredit( printAllCost ) );
        // With a cost of zero or less, the price label is never added to extras, so it is never
        // put in the window, and later price updates do not appear.
        if( printAllCost > 0 ) {
          extras.add( price );
        }
        // Runs after the extras exist, so the count and price labels also receive the enabled or
        // gray attribute type.
        setEnabled( enabledCondition() );
      }
      
      protected boolean readyJobsCond() {
        return session.getReadyJobsCount() > 0;
      }
      
      protected boolean printAllCond() {
        return session.isPrintAllButtonEnabled() && GuiState.is( GuiState.JOB_SELECTION );
      }
      
      protected boolean enabledCondition() {
        return printAllCond() && readyJobsCond();
      }
      
      
      /**
       * Credit and quota both count as low when the session reports print-all resources as low.
       */
      protected boolean isCreditLow() {
        return session.isPrintAllResourcesLow();
      }
      
      protected boolean isQuotaLow() {
        return session.isPrintAllResourcesLow();
      }
      
      /**
       * Shows the number of ready jobs capped at "999+", and hides the label when nothing is
       * ready. For example, 1000 ready jobs show "999+" and 0 hides it.
       */
      protected void setReadyJobsLabel() {
        final int readyJobsCount = session.getReadyJobsCount();
        if( readyJobsCount > 0 ) {
          final String readyCount;
          if( readyJobsCount <= 999 ) {
            readyCount = String.valueOf( readyJobsCount );
          } else {
            readyCount = "999+";
          }
          jobsCount.setText( readyCount );
          jobsCount.setVisible( true );
        } else {
          jobsCount.setVisible( false );
        }
      }
      
      /**
       * Runs the base refresh and then updates the count and price texts, which the base update
       * does not touch.
       */
      @Override
      public void update() {
        super.update();
        setReadyJobsLabel();
        jobsCount.repaint();

        final double printAllCost = session.getPrintAllCost();
        price.setText( Language.getInstance().formatCredit( printAllCost ) );
        price.repaint();
      }
      
      /**
       * onPrintAll always returns false, so the listener never releases the lock here;
       * invokePrintAll releases it in its finally block, and the projects path releases it right
       * after opening the window.
       */
      boolean action() {
        return onPrintAll();
      }
      
      protected AttributeColor getColor() {
        return new TopMenuButtonColor( new Color( 153, 204, 51 ), new Color( 204, 255, 102 ) );
      }
      
      protected ImageIcon getNewIcon() {
        return newPrintAllIcon;
      }
      
      /**
       * Same centring as the base method: the icon is centred in the width at the standard icon
       * row.
       */
      void positionIcon( final ImageIcon icon, final int width ) {
        final int x =( width - R.d.tm_ICON_SIZE )  / 2;
        icon.setX( x );
        icon.setY( R.d.tm_button_icon_y );
      }
      
      /**
       * After adding the label through the base method, every extra is added to the window,
       * including the label again, the count and any price.
       */
      public void addExtrasToWindow( final Window window ) {
        super.addExtrasToWindow( window );
        for( int i = 0; i < extras.size(); i++ ) {
          final Component extra = (Component)extras.get( i );
          window.add( extra );
        }
      }
      public void removeExtrasFromWindow( final Window window ) {
          super.removeExtrasFromWindow( window );
          for( int i = 0; i < extras.size(); i++ ) {
            final Component extra = (Component)extras.get( i );
            window.remove( extra );
        }
      }
      /**
       * Stores the bounds for setBoundsWithCount, applies the base layout, and puts the price line
       * at tm_prinall_price_y below the top with the label's horizontal insets.
       */
      public void setBounds( final int x, final int y, final int w, final int h ) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        super.setBounds( x, y, w, h );
        price.setBounds( 
            x + R.d.tm_label_x,
            y + R.d.tm_prinall_price_y,
            w - 2 * R.d.tm_label_x,
            R.d.F16_HEIGHT );
        setBoundsWithCount();
      }
      /**
       * Places the count to the right of the centred icon: the icon's left edge is (w −
       * tm_ICON_SIZE) / 2, and the count starts tm_prinall_count_x beyond the icon's right edge
       * plus a further tm_prinall_count_x.
       */
      protected void setBoundsWithCount() {
        final int width = R.d.tm_prinall_count_x
          + ( w - R.d.tm_ICON_SIZE ) / 2
          + R.d.tm_ICON_SIZE
          + R.d.tm_prinall_count_x;
        // The local named x holds the vertical offset: tm_prinall_count_y plus the gap that
        // centres a count of height tm_prinall_count_h against the icon height.
        final int x = R.d.tm_prinall_count_y
          + ( R.d.tm_ICON_SIZE - R.d.tm_prinall_count_h ) / 2;
        jobsCount.setBounds( this.x + width, this.y + x,
            R.d.tm_prinall_count_w, R.d.tm_prinall_count_h );
      }
    }
    
    /**
     * Button for a submenu node: pressing it re-renders the panel with that node's children and
     * puts the header into back mode.
     */
    protected class SubmenuButton extends TopMenuButton {
      
      public SubmenuButton( final SessionMenu.MenuNode menuNode, final int w ) {
        super( menuNode, w );
      }

      /**
       * renderTree disposes the current pages and builds new buttons, with fresh enabled states,
       * for the submenu, and then show() displays them.
       */
      @Override
      boolean action() {
        final SessionMenu.SubMenuNode node = (SessionMenu.SubMenuNode)menuNode;

        ButtonPanel.this.renderTree( node );
        ButtonPanel.this.show();
        NewTopMenu.this.repaint();
        LockingListener.releaseLock();
        return true; //Button disabling and enabling conditions are processed in renderTree method
      }
      
      /**
       * Submenus are always enabled, regardless of the GUI state, so navigation works even outside
       * JOB_SELECTION.
       */
      protected boolean enabledCondition(){ return true; }
      protected AttributeColor getColor() {
        return new TopMenuButtonColor( new Color( 255, 204, 51 ), new Color( 255, 204, 102 ) );
      }
      
      protected ImageIcon getNewIcon() {
        return newFolderIcon;
      }
    }
    
    /**
     * Opens the print job list; it needs JOB_SELECTION and the session's print-jobs flag.
     */
    protected class PrintJobsButton extends TopMenuButton {

      public PrintJobsButton( final SessionMenu.MenuNode menuNode, final int w) {
        super( menuNode, w );
      }
      
      protected AttributeColor getColor() {
        return new TopMenuButtonColor( new Color( 51, 153, 153 ), new Color( 51, 204, 153 ) );
      }
      
      protected ImageIcon getNewIcon() {
        return newPrintIcon;
      }
      
      protected boolean enabledCondition() {
        return super.enabledCondition() && session.isPrintJobsButtonEnabled();
      }
      
      /**
       * Hands the screen to a new job list window and returns false, so the listener does not
       * release the lock.
       */
      boolean action() {
        WindowManager.getInstance().setToWindow( new NewJobListWindow( NewTopMenu.this.getOwner() ) );
        return false;
      }
    }
    
    /**
     * Fax scan button; it differs from ScanToSendButton in its icon, colours, credit and quota
     * checks, pending message, GUI target and dialog window.
     */
    protected class ScanToFaxButton extends ScanButton {

      public ScanToFaxButton( final SessionMenu.MenuNode menuNode, final int width) {
        super( menuNode, width );
      }
      
      protected ImageIcon getNewIcon() {
        return newFaxIcon;
      }
      
      protected AttributeColor getColor() {
        return new TopMenuButtonColor( new Color( 255, 153, 153 ), new Color( 255, 204, 204 ) );
      }
      
      /**
       * The credit checks below count only when this returns true, that is, when the session does
       * not report fax transmission as allowed.
       */
      protected boolean isCreditRequired() {
        return !session.isFaxTxAllowed();
      }
     
      public boolean isQuotaLow() {
        return !session.getQuota().isFaxTxAllowed();
      }
      
      /**
       * Credit is low only when credit is required and either a recharge is needed or the credit
       * does not allow fax transmission.
       */
      public boolean isCreditLow() {
        return isCreditRequired() && ( session.getCredit().isRechargeNeeded() || !session.getCredit().isFaxTxAllowed() );
      }
      
      /**
       * Starts the fax scan directly, used when no profile field is editable. Returns true on
       * every path, so the listener releases the lock.
       */
      protected boolean invoke() {
        // While the scanner is busy, only a pending-fax message at level 3 is shown; no state
        // changes and no UI refresh happen.
        if( !ScanDetector.isScannerIdle() ) {
          GuiManager.getInstance().showMessage(
              new Language.Msg( Language.SL_PENDING_FAX, 3 ) );
          return true;
        }
        try {
          // A message returned by the server is shown, but the GUI target is set either way.
          final Language.Msg msg = ServerApi.getInstance().setPrintCopyState( false );
          if( null != msg ) {
            GuiManager.getInstance().showMessage( msg );
          }
          GuiTarget.set( 3000 );
        } catch( Exception ex ) {
          ScanManager.getInstance().setScanInProgress( false );
          Logger.error( "Error invoking scan", ex );
        }
        // Refreshes the session and buttons, so scan buttons pick up the new scanner and GUI
        // state.
        NewTopMenu.this.updateUI();
        return true;
      }
      
      /**
       * Opens the fax dialog for the active profile when some field needs user input.
       */
      protected void showDialog( final ScanProfile activeProfile ) {
        WindowManager.getInstance().setToWindow( 
            new FaxDialogWindow( NewTopMenu.this.getOwner(), activeProfile, session ) );
      }
    }
    
    /**
     * Scan-to-send button that follows the same flow as ScanToFaxButton, with scan checks, a scan
     * pending message and its own target and dialog.
     */
    protected class ScanToSendButton extends ScanButton {

      public ScanToSendButton( final SessionMenu.MenuNode menuNode, final int w) {
        super( menuNode, w );
      }
      
      protected AttributeColor getColor() {
        return new TopMenuButtonColor( new Color( 255, 102, 153 ), new Color( 255, 153, 204 ) );
      }
      
      protected ImageIcon getNewIcon() {
        return newScanIcon;
      }
      
      /**
       * Credit is required whenever the session does not report scanning as free.
       */
      protected boolean isCreditRequired() {
        return !session.isScanFree();
      }
      
      public boolean isQuotaLow() {
        return !session.getQuota().isScanAllowed();
      }
      
      public boolean isCreditLow() {
        return isCreditRequired() && ( session.getCredit().isRechargeNeeded()  || !session.getCredit().isScanAllowed() );
      }

      /**
       * Same steps as the fax invoke: a busy scanner shows a pending message; otherwise the copy
       * state is set, the target is chosen and the menu is refreshed. Always returns true.
       */
      @Override
      protected boolean invoke() {
        if( !ScanDetector.isScannerIdle() ) {
          GuiManager.getInstance().showMessage(
              new Language.Msg( Language.SL_PENDING_SCAN, 3 ) );
          return true;
        }
        try {
          final Language.Msg msg = ServerApi.getInstance().setPrintCopyState( false );
          if( null != msg ) {
            GuiManager.getInstance().showMessage( msg );
          }
          GuiTarget.set( 3010 );
        } catch( Exception ex ) {
          ScanManager.getInstance().setScanInProgress( false );
          Logger.error( "Error invoking scan", ex );
        }
        NewTopMenu.this.updateUI();
        return true;
      }
      
      protected void showDialog( final ScanProfile activeProfile ) {
        WindowManager.getInstance().setToWindow( 
            new ScanDialogWindow( NewTopMenu.this.getOwner(), activeProfile, session ) );
      }
    }
    
    /**
     * Shared flow for the scan buttons: project selection, then scan profile selection, then
     * either a dialog for editable fields or a direct invoke.
     */
    protected abstract class ScanButton extends ProjectsButton {
      
      public ScanButton( SessionMenu.MenuNode menuNode, int w) {
        super( menuNode, w );
      }
      
      /**
       * All seven conditions must hold: session allows and enables scanning, easy scan is on in
       * the stored properties, the device is idle, the GUI is in JOB_SELECTION, and both the MFP
       * scan state and ScanDetector report idle.
       */
      public boolean enabledCondition() {
        final RicohProperties props = (RicohProperties)PropManager.getInstance().getStoredProperties();
        final boolean scanAllowed = session.isScanAllowed();
        final boolean deviceIdle = SystemManager.getInstance().isDeviceIdle();
        final boolean guistate = GuiState.is( GuiState.JOB_SELECTION );
        final boolean easyScanEnabled = props.easyScanEnabled;
        final boolean scanEnabled = session.isScanEnabled();
        final boolean scanIdle = MfpState.getInstance().isScanIdle();
        final boolean scannerIdle = ScanDetector.isScannerIdle();

        Logger.debug( new StringBuffer()
          .append( "Easy scan button enabled condition: " )
          .append( "sessionAllowed:" ).append( scanAllowed )
          .append( " deviceIdle:" ).append( deviceIdle )
          .append( " sessionEnabled:" ).append( scanEnabled )
          .append( " GuiStateJobSelection:" ).append( guistate )
          .append( " mfpscanIdle:" ).append( scanIdle )
          .append( " scandetector:" ).append( scannerIdle )
          .toString() );
        
        
        // Every value is gathered before the log line so that all of them are logged even when an
        // early one is false.
        return scanAllowed
            && deviceIdle
            && scanEnabled 
            && easyScanEnabled
            && guistate
            && scanIdle
            && scannerIdle;
      }
      
      /**
       * Selects the node's scan profile, then runs it. A profile that cannot be selected requests
       * logout and returns false; an exception also requests logout but returns true.
       */
      boolean afterProjectsAction() {
        try {
          // Scan buttons expect their node to be an AppCopyScanNode; any other node type throws a
          // ClassCastException here, which the catch below turns into a logout request.
          final SessionMenu.AppCopyScanNode menuNode = (SessionMenu.AppCopyScanNode)this.menuNode;
          final ScanProfileManager.ProfileInfo profileInfo = menuNode.getProfileInfo();
          final boolean selected = session.selectScanProfile( profileInfo );
          if( !selected ) {
            Logger.info( "Scan Profile not selected" );
            GuiState.setIfValid( GuiState.LOGOUT_REQUESTED );
            return false;
          }
          // Returns false when a dialog opens, leaving the lock to the dialog window, or the
          // invoke result when scanning starts directly.
          return executeProfile();
        } catch( Exception e ) {
          Logger.error( "Error selecting scan profile", e );
          GuiState.setIfValid( GuiState.LOGOUT_REQUESTED );
        }
        return true;
      }
      
      /**
       * Logs every setting, custom and destination field of the active profile and the scan
       * parameters. If any field is not read-only, the dialog opens; only when all fields are
       * read-only does the scan start straight away.
       */
      private boolean executeProfile() {
        final ScanProfile activeProfile = session.getActiveScanProfile();
        
        boolean showProfile = false;
        Logger.debug( activeProfile.getLogHdr() );
        final ScanProfile.SettingsProfileField[] settingFields = activeProfile.getSettingFields();
        Logger.debug( "Setting Fields:" );
        for( int i = 0; i < settingFields.length; i++ ) {
          ScanProfile.SettingsProfileField profileField = settingFields[i];
          Logger.debug( String.valueOf( profileField.getId() ) + " " + ScanProfile.ProfileFieldType.toString( profileField.getType() ) + " " + profileField.getName() + " " + profileField.getValue() );
          // One editable field is enough to require the dialog, and the flag is never reset once
          // set.
          if( !profileField.isReadOnly() ) {
            showProfile = true;
          }
        }
        final DialogField[] customFields = activeProfile.getCustomFields();
        Logger.debug( "Custom Profile Fields:" );
        for( int i = 0; i < customFields.length; i++ ) {
          DialogField profileField = customFields[i];
          Logger.debug( String.valueOf( profileField.getId() ) + " " + ScanProfile.ProfileFieldType.toString( profileField.getType() ) + " " + profileField.getName() + " " + profileField.getValue() );
          if( !profileField.isReadOnly() ) {
            showProfile = true;
          }
        }
        final ScanProfile.Destination[] destinationFields = activeProfile.getDestinationFields();
        Logger.debug( "Destination Fields:" );
        for( int i = 0; i < destinationFields.length; i++ ) {
          ScanProfile.Destination destinationField = destinationFields[ i ];
          Logger.debug( String.valueOf( destinationField.getId() ) + " " + destinationField.getName() + " " + destinationField.getValue() + " " + destinationField.getType() );
          if( !destinationField.isReadOnly() ) {
            showProfile = true;
          }
        }
        final ScanParams activeProfileScanParams = activeProfile.getScanParams();
        final StringBuffer stringBuffer = activeProfileScanParams.appendToLog( new StringBuffer() );
        Logger.debug( stringBuffer.toString() );
 
        // The dialog path returns false, so the listener keeps the lock while the dialog window
        // takes over.
        if( showProfile ) {
          showDialog( activeProfile );
          return false;
        } else {
          return invoke();
        }
      }
      
      protected abstract boolean invoke();
      
      protected abstract void showDialog( final ScanProfile activeProfile );
    }
    
    
    /**
     * Button that hands the device panel to a native function after optional project selection;
     * subclasses supply only the GUI target and their enable and credit rules.
     */
    protected abstract class PanelButton extends ProjectsButton {

      public PanelButton( final SessionMenu.MenuNode menuNode, final int width ) {
        super( menuNode, width );
      }
      
      protected abstract int getGuiTarget();
      
      /**
       * Sets the print/copy state to true. A returned message is shown and the switch is skipped;
       * otherwise the GUI target is set and the window manager follows the new state. Errors
       * request logout and return false.
       */
      boolean afterProjectsAction() {
        try {
          // The server message decides the branch: non-null means the switch does not happen.
          Language.Msg msg = ServerApi.getInstance().setPrintCopyState( true );
          if( null != msg ) {
            GuiManager.getInstance().showMessage( msg );
          } else {
            GuiTarget.set( getGuiTarget() );
            WindowManager.getInstance().setWindowToCurrentState();
          }
          return true;
        } catch( Exception e ) {
          Logger.error( "Error setting print copyState", e );
          GuiState.setIfValid( GuiState.LOGOUT_REQUESTED );
        }
        return false;
      }

    }
    
    
    /**
     * Panel unlock button with its own GUI target, colours and icon, and the default enabled and
     * credit rules.
     */
    protected class PanelUnlockButton extends PanelButton {

      public PanelUnlockButton( final SessionMenu.MenuNode menuNode, final int w) {
        super( menuNode, w );
      }
      
      protected int getGuiTarget() {
        return 1050;
      }
      
      protected AttributeColor getColor() {
        return new TopMenuButtonColor( new Color( 204, 102, 51 ), new Color( 255, 153, 153 ) );
      }
      
      protected ImageIcon getNewIcon() {
        return newUnlockIcon;
      }
    }
    
    /**
     * Panel copy button: enabled only when copying is allowed and enabled, the printer is not busy
     * and the GUI is in JOB_SELECTION.
     */
    protected class PanelCopyButton extends PanelButton {

      public PanelCopyButton( final SessionMenu.MenuNode menuNode, final int w) {
        super( menuNode, w );
      }
      
      @Override
      protected int getGuiTarget() {
        return 1000;
      }
      
      protected AttributeColor getColor() {
        return new TopMenuButtonColor( new Color( 153, 102, 255 ), new Color( 153, 153, 255 ) );
      }
      
      protected ImageIcon getNewIcon() {
        return newPanelCopyIcon;
      }

      /**
       * Overrides the base condition entirely, so JOB_SELECTION is listed again here.
       */
      protected boolean enabledCondition() {
        return session.isCopyAllowed() && session.isCopyEnabled() && !session.isPrinterBusy() && GuiState.is( GuiState.JOB_SELECTION );
      }
      
      protected boolean isCreditRequired() {
        return !session.isCopyFree();
      }
      
      public boolean isQuotaLow() {
        return !session.getQuota().isCopyAllowed();
      }
      
      /**
       * Credit counts as low for copying only if copying is not free and either a recharge is
       * needed or the credit does not allow copying.
       */
      public boolean isCreditLow() {
        return isCreditRequired() && ( session.getCredit().isRechargeNeeded() || !session.getCredit().isCopyAllowed() );
      }
    }
    
    /**
     * Panel scan button; it uses the same credit and quota checks as the scan buttons but no
     * device idle checks.
     */
    protected class PanelScanButton extends PanelButton {
      
      public PanelScanButton( final SessionMenu.MenuNode menuNode, final int w) {
        super( menuNode, w );
      }
      
      @Override
      protected int getGuiTarget() {
        return 1010;
      }
      
      protected AttributeColor getColor() {
        return new TopMenuButtonColor( new Color( 255, 102, 153 ), new Color( 255, 153, 204 ) );
      }
      
      protected ImageIcon getNewIcon() {
        return newPanelScanIcon;
      }
      
      /**
       * Only session scan flags and JOB_SELECTION decide this; scanner idleness is not checked,
       * unlike ScanButton.
       */
      protected boolean enabledCondition() {
        return session.isScanAllowed() && session.isScanEnabled() && GuiState.is( GuiState.JOB_SELECTION );
      }
      
      protected boolean isCreditRequired() {
        return !session.isScanFree();
      }
      
      public boolean isQuotaLow() {
        return !session.getQuota().isScanAllowed();
      }
      
      public boolean isCreditLow() {
        return isCreditRequired() && ( session.getCredit().isRechargeNeeded() || !session.getCredit().isScanAllowed() );
      }
    }
    
    /**
     * Panel box button; both box print and box store must be enabled in the session, and its
     * credit and quota checks use the scan rules.
     */
    protected class PanelBoxButton extends PanelButton {
    
      public PanelBoxButton( final SessionMenu.MenuNode menuNode, final int w) {
        super( menuNode, w );
      }
      
      @Override
        protected int getGuiTarget() {
          return 1043;
        }
      
      protected AttributeColor getColor() {
        return new TopMenuButtonColor( new Color( 255, 102, 153 ), new Color( 255, 153, 204 ) );
      }
      
      protected ImageIcon getNewIcon() {
        return newPanelBoxIcon;
      }

      protected boolean enabledCondition() {
        return session.isBoxPrintButtonEnabled() && session.isBoxStoreButtonEnabled() && GuiState.is( GuiState.JOB_SELECTION );
      }
      
      protected boolean isCreditRequired() {
        return !session.isScanFree();
      }
      
      public boolean isQuotaLow() {
        return !session.getQuota().isScanAllowed();
      }
      
      public boolean isCreditLow() {
        return isCreditRequired() && ( session.getCredit().isRechargeNeeded() || !session.getCredit().isScanAllowed() );
      }
    }
    
    /**
     * Opens ID card registration after moving the GUI state to IDC_REGISTRATION; returns true so
     * the listener releases the lock.
     */
    protected class IdcRegButton extends TopMenuButton {
      
      public IdcRegButton( final SessionMenu.MenuNode menuNode, final int w) {
        super( menuNode, w );
      }
      
      protected AttributeColor getColor() {
        return new TopMenuButtonColor( new Color( 255, 102, 51 ), new Color( 255, 153, 102 ) );
      }
      
      protected ImageIcon getNewIcon() {
        return newIDCardRegIcon;
      }

      /**
       * The state change is attempted first, and the window opens whether or not setIfValid
       * accepted it.
       */
      boolean action() {
        GuiState.setIfValid( GuiState.IDC_REGISTRATION );
        IDCardRegWindow idCardRegWindow = new IDCardRegWindow( NewTopMenu.this.owner );
        WindowManager.getInstance().setToWindow( idCardRegWindow );
        return true;
      }
    }
    
    /**
     * Opens a soft keyboard for a problem report; confirming the text shows a popup that sends it
     * on OK.
     */
    protected class ReportButton extends TopMenuButton {
      
      public ReportButton( final SessionMenu.MenuNode menuNode, final int w) {
        super( menuNode, w );
      }
      
      protected AttributeColor getColor() {
        return new TopMenuButtonColor( new Color( 102, 102, 153 ), new Color( 153, 153, 153 ) );
      }
      
      protected ImageIcon getNewIcon() {
        return newReportIcon;
      }
      
      /**
       * Returns true even when the keyboard fails to open; the failure is only logged.
       */
      boolean action() {
        final SoftKeyboard sk = new SoftKeyboard( NewTopMenu.this, new Text( Language.LBL_PROBLEM_REPORT ) );
        sk.addKeyListener( new ReportButtonKeyAdapter( sk ) );
        try {
          sk.show();
        } catch( SoftKeyboardOpenException e ) {
          Logger.error( "Error showing keyboard", e );
        }
        return true;
      }
      
      /**
       * Listens on the soft keyboard. Every key resets the idle timer, and the confirm key turns
       * the typed text into a report confirmation popup.
       */
      private class ReportButtonKeyAdapter extends KeyAdapter {
        
        private final SoftKeyboard sk;
        
        public ReportButtonKeyAdapter( final SoftKeyboard sk ) {
          this.sk = sk;
        }
        
        public void keyPressed( final KeyEvent keyEvent ) {
          super.keyPressed( keyEvent );
          // Resetting on every key keeps the idle timeout from ending the session while the user
          // types.
          GuiManager.getInstance().resetIdleTimer();
          // soft keyboard confirm key
          if( keyEvent.getKeyCode() == 250 ) {
            // The typed text is both the popup message, shown at level 1, and the report body sent
            // on OK.
            final String strdata = sk.getStrdata();
            new WindowManager.Popup.Builder().setWindow( NewTopMenu.this )
              .setMsg( new Language.Msg( strdata, 1 ) )
              .setOkButtonImpl(
                  new WindowManager.Popup.ButtonImpl( Language.BTN_REPORT ) {
                    public void action() {
                      try {
                        // A failed send is only logged; the user sees no error.
                        ProblemList.getInstance().sendReport( strdata );
                      } catch ( Exception e ) {
                        Logger.error( "Error sending report", e );
                      }
                    }
                  } )
              .setNoButtonImpl(
                  new WindowManager.Popup.ButtonImpl( Language.BTN_CANCEL ) {
                  // Cancel closes the popup without sending anything.
                  public void action() {
                  } } )
              .build()
              .show();
            
          }
        }
      }
    }
    
    /**
     * Opens the user profile editor built from a dialog description that the server returns as
     * JSON.
     */
    protected class EditAccountButton extends TopMenuButton {
      
      public EditAccountButton( final SessionMenu.MenuNode menuNode, final int w) {
        super( menuNode, w );
      }
      
      protected AttributeColor getColor() {
        return new TopMenuButtonColor( new Color( 153, 51, 102 ), new Color( 204, 153, 204 ) );
      }
      
      protected ImageIcon getNewIcon() {
        return newEditIcon;
      }
      
      /**
       * Any failure while fetching or building the dialog requests logout and returns false;
       * success returns true after handing over the screen.
       */
      boolean action() {
        try {
          final JSONObject userProfileDialog = ServerApi.getInstance().getUserProfileDialog( session.getUserId() );
          final Dialog dialog = new Dialog( userProfileDialog ); 
          EditProfileDialogWindow editProfileDialogWindow = new EditProfileDialogWindow( NewTopMenu.this.getOwner(), menuNode.getLabel(), session.getUserId(), dialog );
          WindowManager.getInstance().setToWindow( editProfileDialogWindow );
          return true;
        } catch( Exception e ) {
          Logger.error( "Error getting user profile dialog", e );
          GuiState.setIfValid( GuiState.LOGOUT_REQUESTED );
          return false;
        }
      }
    }
    
    
    /**
     * Credit recharge button. With several payment providers, a chooser window lists them;
     * otherwise the payment window for the first provider opens directly.
     */
    protected class RechargeCreditButton extends TopMenuButton {
      
      public RechargeCreditButton( final SessionMenu.MenuNode menuNode, final int w) {
        super( menuNode, w );
      }
      
      protected AttributeColor getColor() {
        return new TopMenuButtonColor( new Color( 255, 153, 0 ), new Color( 255, 204, 153 ) );
      }
      
      protected ImageIcon getNewIcon() {
        return newRechargeIcon;
      }
      
      boolean action() {
        final PaymentProvider[] providers = session.getCredit().getPaymentProviders();
        // More than one provider goes through ProvidersWindow; otherwise providers[0] is used
        // directly.
        if( providers.length > 1 ) {
          open( new ProvidersWindow( NewTopMenu.this, providers ) );
        } else {
          open( new PaymentWindow( NewTopMenu.this, providers[ 0 ]  ) );
        }
        return true;
      }
      
      void open( final DialogWindow window ) {
        // A failure in createGUI is logged and reported, and the window is not shown.
        try {
          window.createGUI();
          window.show();
        } catch( Exception e ) {
          Logger.error( "Error creating gui", e );
          GuiManager.getInstance().showMessage( new Language.Msg( "Error creating gui", 3 ) );
        }
      }
      
      /**
       * Paginated list with one entry per payment provider; choosing an entry replaces this window
       * with that provider's payment window.
       */
      class ProvidersWindow extends DialogWindow {
        
        protected final PaymentProvider[] providers;
        
        public ProvidersWindow( final Window owner, final PaymentProvider[] providers ) {
          super( owner );
          this.providers = providers;
        }
        /**
         * Builds one container per provider in array order, so the page count equals the number of
         * providers.
         */
        NewPaginatorWindow.PageBuilder createPageBuilder() {
          return new NewPaginatorWindow.PageBuilder() {
            NewPaginatorWindow.Container getContainer( int index ) {
              return new ProviderContainer( providers[ index ] );
            }
            
            int getCount() {
              return providers.length;
            }
          };
        }
        String getLabel() {
          return "";
        }
        /**
         * List entry that shows the provider's name and keeps the provider for its button action.
         */
        class ProviderContainer extends AppListWindow.NameContainer {
          
          private final PaymentProvider provider;
          
          public ProviderContainer( final PaymentProvider provider ) {
            super( provider.name );
            this.provider = provider;
          }
          
          /**
           * The chosen provider's payment window replaces the chooser.
           */
          void buttonAction() {
            ProvidersWindow.this.dispose();
            open( new PaymentWindow( NewTopMenu.this, provider ) );
          }
        }
      }
      
      
      /**
       * Payment window with two tabs: a data tab for entering the payment code and a price list
       * tab. OK sends the request to the chosen provider.
       */
      class PaymentWindow extends DialogWindow {
        
        protected final PaymentProvider provider;
        protected final NewPaginatorWindow.PageBuilder priceListBuilder;
        protected final DataBuilder dataBuilder;
        /**
         * One request object, created with the provider's id, is shared with DataBuilder, so the
         * code typed into the field is the code sent on OK.
         */
        private final PaymentProvider.PaymentRequest paymentRequest;
        
        public PaymentWindow( final Window owner, final PaymentProvider provider ) {
          super( owner );
          this.provider = provider;
          paymentRequest = new PaymentProvider.PaymentRequest();
          paymentRequest.provider = provider.id;
          priceListBuilder = new PriceListBuilder();
          dataBuilder = new DataBuilder( paymentRequest );
        }
        
        /**
         * The provider decides whether the request built so far is complete.
         */
        public boolean isReady() {
          return provider.requestIsValid( paymentRequest );
        }
        
        protected boolean isPaginatorVisible() { return false;  }
        
        /**
         * Adds the OK button only after the base window has built successfully.
         */
        public boolean createGUI() throws Exception {
          if( !super.createGUI() ) return false;
          addOKButton();
          return true;
        }

        /**
         * The tab bar is built with the header; its constructor selects the data tab, which also
         * sets pageBuilder.
         */
        protected boolean createHeader() {
          if( !super.createHeader() ) return false;
          final TabView tabView = new TabView();
          tabView.render();
          return true;
        }
        
        String getLabel() {
          return Language.LBL_RECHARGE_CREDIT;
        }
        
        /**
         * Sends the shared request to the provider and turns the response into a message with the
         * response's result as its level. On an exception a generic level-3 message is used. The
         * window closes before the message is shown, and true is always returned.
         */
        protected boolean onOK() {
          Language.Msg msg;
          try {
            PaymentProvider.PaymentResponse paymentResponse = provider.rechargeCredit( dataBuilder.paymentRequest );
            msg = new Language.Msg( paymentResponse.message, paymentResponse.result );
          } catch( Exception e ) {
            Logger.error( "Error recharging credit", e );
            msg = new Language.Msg( "Error recharging credit", 3 );
          }
          dispose();
          GuiManager.getInstance().showMessage( msg );
          return true;
        }
        
        /**
         * Returns whichever builder TabView.select last stored in pageBuilder.
         */
        NewPaginatorWindow.PageBuilder createPageBuilder() {
          return pageBuilder;
        }
        
        /**
         * Draws a price table for one page format: a format list on top, then rows for print, copy
         * and scan with simplex and duplex columns split into mono and colour. It draws straight
         * into pageWindow instead of through paginated containers.
         */
        class PriceListBuilder extends NewPaginatorWindow.PageBuilder {
          
          /**
           * Centred price cell; each subclass's init override runs from this constructor and sets
           * its own background colour.
           */
          abstract class ColorLabel extends LabelArea {

        	public ColorLabel() {
        		super();
        		init();
        	}
        	
            public ColorLabel( final String s ) {
              super( s );
              init();
            }
            
            /**
             * Font and centring shared by header and price cells; the subclasses call it first and
             * then add their colours.
             */
            protected void init() {
              setFont( R.f.tm_pricelist );
              setVerticalAlignment( VerticalAlignment.MIDDLE );
              setHorizontalAlignment( HorizontalAlignment.CENTER );
            }
            
            /**
             * Shows the price through formatCredit and repaints right away, so price changes
             * appear as soon as the format selection changes.
             */
            public void setPrice( final double p ) {
              setText( Language.getInstance().formatCredit( p, false ), 0 );
              repaint();
            }
          }
          
          class HeaderLabel extends ColorLabel {
            
          	public HeaderLabel() {
          		super();
          	}
          	
            public HeaderLabel( final String s ) {
              super( s );
            }
            
            /**
             * Header cells are black on a light gray slightly darker than the price cells.
             */
            protected void init() {
              super.init();
              setAttributeColor( new QuickColor( Color.BLACK, new Color( 221, 221, 221 ) ) );
            }
          }

          class PriceLabel extends ColorLabel {
              
                  public PriceLabel() {
                            super();
                        }
        	
            public PriceLabel( final String s ) {
              super( s );
            }
            
            protected void init() {
              super.init();
              setAttributeColor( new QuickColor( Color.BLACK, new Color( 238, 238, 238 ) ) );
            }
          }
          
          /**
           * Price cells stored for updatePrices. bp and cp are print mono and colour, bc and cc
           * copy mono and colour, suffix 1 is simplex and 2 duplex, and s is scan.
           */
          protected ColorLabel bp1, cp1, bp2, cp2, bc1, cc1, bc2, cc2, s;
          
          public PriceListBuilder() {
            super();
          }
          
          /**
           * Local list field offering page formats 0 through 11. Only the selected index matters;
           * value get and set do nothing.
           */
          class FormatList implements ListField {
            
            FormatListItem[] items = new FormatListItem[12];

            /**
             * Starts at index 1, matching the updatePrices(1) call at the end of build.
             */
            protected int selectedIndex = 1;
            
            public FormatList(){
                items[0] = new FormatListItem( 0 );
                items[1] = new FormatListItem( 1 );
                items[2] = new FormatListItem( 2 );
                items[3] = new FormatListItem( 3 );
                items[4] = new FormatListItem( 4 );
                items[5] = new FormatListItem( 5 );
                items[6] = new FormatListItem( 6 );
                items[7] = new FormatListItem( 7 );
                items[8] = new FormatListItem( 8 );
                items[9] = new FormatListItem( 9 );
                items[10] = new FormatListItem( 10 );
                items[11] = new FormatListItem( 11 );
            }
            
            public String getName() {
              return "Format";
            }

            public boolean isReadOnly() {
              return false;
            }

            /**
             * Reports a value as always set and empty as allowed, so this list never blocks the
             * form.
             */
            public boolean isValueSet() {
              return true; 
            }

            public void setValue( Object value ) {
             
            }

            public boolean isEmptyAllowed() {
              return true;
            }

            /**
             * The selection is read through getSelectedItemIndex instead; there is no stored
             * value.
             */
            public Object getValue() {
              return null;
            }

            public int getSelectedItemIndex() {
              return selectedIndex;
            }

            /**
             * Returns a copy of the array, so a caller cannot replace entries in items, though it
             * shares the item objects.
             */
            public ListFieldItem[] getItemsView() {
              return (ListFieldItem[])items.clone();
            }

            /**
             * Stores the index as given; the price lookup in updatePrices then uses it as the
             * index into price.formats.
             */
            public void selectItem( int i ) {
              selectedIndex = i;
            }
            
            public int getItemsCount() {
              return items.length;
            }
            /**
             * One entry per page format code. The name comes from PageFormat.toString, and the
             * value is the code as a decimal string, so code 3 has value "3".
             */
            class FormatListItem implements ListFieldItem {

                protected final int pageFormat;
                public FormatListItem( int pageFormat ) {
                  this.pageFormat = pageFormat;
                }


                public String getName() {
                  return PageFormat.toString( this.pageFormat );
                }
                
               
                public boolean isValid() {
                  return true;
                }


                public boolean isVisible() {
                 return true;
                }

                public boolean isSupported() {
                  return true;
                  
                }

                public String getValue() {
                  return String.valueOf( pageFormat );
                  
                }

                public String getDescription() {
                  return "";
                  
                }
                
              }
          }
          
          /**
           * Builds the whole price page in one pass: the format selector, header cells, price
           * cells and the initial prices.
           */
          public void build() {
            final FormatList formatList = new FormatList();
            
            // Each change of the selected format also recomputes every price cell for the new
            // format index.
            final DialogWindow.ListFieldContainer listFieldContainer =  new DialogWindow.ListFieldContainer( formatList ) {
                protected void updateValue() {
                  super.updateValue();
                  PriceListBuilder.this.updatePrices( formatList.getSelectedItemIndex() );
                }
              };
            
            listFieldContainer.setBounds(  0, 0, R.d.WINDOW_WIDTH - R.d.pw_BUTTON_WIDTH, R.d.pw_LINE_HEIGHT );
            
            pageWindow.add( listFieldContainer );
            
            final int rh = R.d.tm_pricelist_rh;
            // The table width outside the tab buttons is split into seven equal columns. For
            // example, 700 pixels give cw = 100: one label column, three for simplex and three for
            // duplex.
            final int cw = ( R.d.WINDOW_WIDTH - R.d.pw_BUTTON_WIDTH ) / 7;
            int x = 0;
            int y = R.d.pw_LINE_HEIGHT;
            
            // Blank corner cell spanning the two header rows above the row labels.
            addHeaderLabel( "", x, y, cw, rh * 2 );
            
            // Simplex and duplex each span three columns; underneath, mono takes two of the three
            // and colour one.
            addHeaderLabel( Language.LBL_SIMPLEX, x + cw, y, cw * 3, rh );
            addHeaderLabel( Language.LBL_DUPLEX, x + cw * 4 , y , cw * 3, rh );
            
            addHeaderLabel( Language.LBL_MONO, x + cw, y + rh , cw * 2, rh );
            addHeaderLabel( Language.LBL_COLOR, x + cw * 3, y + rh, cw, rh );
            addHeaderLabel( Language.LBL_MONO, x + cw * 4, y + rh, cw * 2, rh );
            addHeaderLabel( Language.LBL_COLOR, x + cw * 6, y + rh, cw, rh  );
            
            addHeaderLabel( Language.LBL_PRINT, x, y + rh * 2, cw, rh );
            addHeaderLabel( Language.LBL_COPY, x, y + rh * 3, cw, rh );
            addHeaderLabel( Language.LBL_SCAN, x, y + rh * 4, cw, rh );
            
            // Price rows start two header rows below the selector: print at y + 2 rh, then copy
            // and scan. Each row places its cells under the matching mono and colour headers.
            bp1 = addPriceLabel( "1BP", x + cw, y + rh * 2, cw * 2, rh );
            cp1 = addPriceLabel( "1CP", x + cw * 3, y + rh * 2, cw, rh );
            bp2 = addPriceLabel( "2BP", x + cw * 4, y + rh * 2, cw * 2, rh  );
            cp2 = addPriceLabel( "2CP", x + cw * 6, y + rh * 2, cw, rh );
            
            bc1 = addPriceLabel( "1BC", x + cw, y + rh * 3, cw * 2, rh );
            cc1 = addPriceLabel( "1CC", x + cw * 3, y + rh * 3, cw, rh );
            bc2 = addPriceLabel( "2BC", x + cw * 4, y + rh * 3, cw * 2, rh );
            cc2 = addPriceLabel( "2CC", x + cw * 6, y + rh * 3, cw, rh );
            
            // Scan has a single price, so its cell spans all six price columns.
            s = addPriceLabel( "S", x + cw, y + rh * 4, cw * 6, rh );
           
            updatePrices( 1 );
          }
          
          /**
           * Print and copy prices add the format surcharge for format index pf; duplex cells add
           * only half of it. Scan shows price.scan unchanged.
           */
          protected void updatePrices( final int pf ) {
            Price price = session.getPrice();
            bp1.setPrice( price.prints[ 0 ] + price.formats[ pf ] );
            cp1.setPrice( price.prints[ 1 ] + price.formats[ pf ] );
            // For example, a mono print price of 1.0 and a format surcharge of 0.5 give 1.5
            // simplex and 1.25 duplex.
            bp2.setPrice( price.prints[ 0 ] + price.formats[ pf ] / 2.0 );
            cp2.setPrice( price.prints[ 1 ] + price.formats[ pf ] / 2.0 );
            bc1.setPrice( price.copies[ 0 ] + price.formats[ pf ] );
            cc1.setPrice( price.copies[ 1 ] + price.formats[ pf ] );
            bc2.setPrice( price.copies[ 0 ] + price.formats[ pf ] / 2.0 );
            cc2.setPrice( price.copies[ 1 ] + price.formats[ pf ] / 2.0 );
            s.setPrice( price.scan );
          }
          
          protected ColorLabel addHeaderLabel( String label, int x, int y, int w, int h ) {
            return addLabel( new HeaderLabel( label ), x, y, w, h );
          }
          
          protected ColorLabel addPriceLabel( String label, int x, int y, int w, int h ) {
                        return addLabel( new PriceLabel( label ), x, y, w, h );
          }
          
          /**
           * Shrinks each cell by one pixel on every side, so neighbouring cells are separated by a
           * two-pixel gap that frames the grid.
           */
          protected ColorLabel addLabel( ColorLabel label, int x, int y, int w, int h ) {
            label.setBounds( x + 1, y + 1, w - 2, h - 2 );
            pageWindow.add( label );
            return label;
          }

          /**
           * No paginated containers: the price page is drawn entirely in build, so the count is
           * zero.
           */
          NewPaginatorWindow.Container getContainer( int index ) {
            return null;
          }

          int getCount() {
            return 0;
          }
          
          
        }
        
        /**
         * Single-entry page that edits the payment code stored in the shared request.
         */
        class DataBuilder extends NewPaginatorWindow.PageBuilder {

          private final PaymentProvider.PaymentRequest paymentRequest;
          private final RequestField codeField;

          public DataBuilder( final PaymentProvider.PaymentRequest paymentRequest ) {
            this.paymentRequest = paymentRequest;
            // The field reads and writes paymentRequest.code directly. An empty code is not
            // allowed, and a value counts as set only when it is neither null nor empty.
            codeField = new RequestField( Language.LBL_CODE ) {
              public void setValue( Object value ) {
                paymentRequest.code = (String)value;
              }
              public boolean isEmptyAllowed() {
                return false;
              }
              public Object getValue() {
                return paymentRequest.code;
              }
              public boolean isValueSet() {
                return !Utils.isNullOrEmpty( paymentRequest.code );
              }
            };
          }

          /**
           * Every index gets a text field for the same code field, but getCount limits the page to
           * one.
           */
          NewPaginatorWindow.Container getContainer( int index ) {
            return new TextFieldContainer( codeField );
          }

          int getCount() {
            return 1;
          }

          /**
           * Base for the request fields: fixed name and always editable; subclasses add the value
           * access.
           */
          abstract class RequestField implements Field {
            
            private final String label;
            
            public RequestField( String label ) {
              this.label = label;
            }

            public String getName() {
              return label;
            }
            
            public boolean isReadOnly() {
              return false;
            }
          }
          
        }
          
        
        /**
         * Two tab buttons at the right end of the header row. Selecting one updates the tab looks
         * and swaps the window's page builder between the data and price list builders.
         */
        class TabView {
          
          public static final int TAB_DATA = 0;
          public static final int TAB_PRICELIST = 1;
          
          /**
           * Tab image names; the data tab is placed at the far right and the price list tab one
           * button width to its left.
           */
          protected final Tab dataTab = new Tab( "pricelist_tab_recharge" );
          protected final Tab priceListTab;
          
          class Tab extends CenteredJPEGButton {
            
            public Tab( String icon ) {
              super( icon, new QuickColor( Color.BLACK, Color.WHITE, Color.BLACK, Color.BLACK ) );
            }
            
            /**
             * A selected tab uses its non-enabled icon set and the NONE attribute type; an
             * unselected tab uses its enabled icons and GRAY.
             */
            public  void setSelected( boolean s ) {
              setEnabledIcons( !s );
              setAttributeType( s ? AttributeType.NONE : AttributeType.GRAY );
              repaint();
            }
          }
          
          class TabListener extends TimeOutListener {
            
            protected final int tab;

            public TabListener(int tab) {
              this.tab = tab;
            }

            public void action( ActionEvent e ) {
              switchTab( tab );
            }
          }
          
          /**
           * The data tab is selected first, so the window opens on the code entry page.
           */
          public TabView() {
            dataTab.addActionListener( new TabListener( TAB_DATA ) );
            priceListTab = new Tab( "pricelist_tab_credit" );
            priceListTab.addActionListener( new TabListener( TAB_PRICELIST ) );
            select( TAB_DATA );
          }
          
          protected void select( int tab ) {
            dataTab.setSelected( tab == TAB_DATA );
            priceListTab.setSelected( tab == TAB_PRICELIST );
            // Any other tab value shows the price list.
            pageBuilder = ( tab == TAB_DATA ) ? dataBuilder : priceListBuilder;
          }
          
          public void render() {
            dataTab.setBounds( R.d.WINDOW_WIDTH - R.d.pw_BUTTON_WIDTH * 1, 0, R.d.pw_BUTTON_WIDTH, R.d.pw_LINE_HEIGHT, 60, 60 );
            add( dataTab );
            priceListTab.setBounds( R.d.WINDOW_WIDTH - R.d.pw_BUTTON_WIDTH * 2, 0, R.d.pw_BUTTON_WIDTH, R.d.pw_LINE_HEIGHT, 60, 60 );
            add( priceListTab );
          }
          
          /**
           * After the builder is swapped, refreshPanel redraws the page with it.
           */
          public void switchTab( int tab ) {
            select( tab );
            refreshPanel();
          }
          
        }
      }
    }
    
    
    /**
     * Panel fax/box button: enabled only when the session enables the fax button and fax, allows
     * fax transmission and the GUI is in JOB_SELECTION. Its credit and quota checks use the fax
     * rules.
     */
    protected class PanelFaxBoxButton extends PanelButton {
      
      public PanelFaxBoxButton( final SessionMenu.MenuNode menuNode, final int w) {
        super( menuNode, w );
      }
      
      protected int getGuiTarget() {
        return 1020;
      }
      
      protected AttributeColor getColor() {
        return new TopMenuButtonColor( new Color( 255, 153, 153 ), new Color( 255, 204, 204 ) );
      }
      
      protected ImageIcon getNewIcon() {
        return newPanelFaxIcon;
      }

      protected boolean enabledCondition() {
        
        return session.isFaxButtonEnabled() && session.isFaxTxAllowed() && session.isFaxEnabled() && GuiState.is( GuiState.JOB_SELECTION );
        
      }
      
      protected boolean isCreditRequired() {
        return !session.isFaxTxAllowed();
      }
      
      public boolean isQuotaLow() {
        return !session.getQuota().isFaxTxAllowed();
      }
      
      public boolean isCreditLow() {
        return isCreditRequired() && ( session.getCredit().isRechargeNeeded() || !session.getCredit().isFaxTxAllowed() );
      }
    }
    
    /**
     * Opens a list of the available device applications. If the app list is null, only the default
     * release runs.
     */
    protected class AppListButton extends TopMenuButton {
      
      public AppListButton( final SessionMenu.MenuNode menuNode, final int width ) {
        super( menuNode, width );
      }

      protected ImageIcon getNewIcon() {
        return newAppsIcon;
      }
      
      protected AttributeColor getColor() {
        return new TopMenuButtonColor( new Color( 51, 153, 255 ), new Color( 153, 204, 255 ) );
      }

      /**
       * Both paths end with the base action, which resets the pressed look and releases the lock.
       * It returns false, so the listener does not release it twice.
       */
      boolean action() {
        final List apps = Functions.getInstance().getApps();
        if( apps == null ) return super.action();
        // Login on SystemManager is called before the app list window takes over the screen.
        SystemManager.getInstance().login();
        final NewMyQWindow appListWindow = new AppListWindow( NewTopMenu.this.owner, apps );
        WindowManager.getInstance().setToWindow( appListWindow );
        return super.action();
        
      }
    }
    
    /**
     * Starts one named device application, taken from the AppRunNode that the constructor casts
     * menuNode to.
     */
    protected class ApplicationButton extends TopMenuButton {
      
      private final String appName;
      
      public ApplicationButton(  final SessionMenu.MenuNode menuNode, final int width ) {
        super( menuNode, width );
        this.appName = ((SessionMenu.AppRunNode)menuNode).getAppName();
      }

      protected ImageIcon getNewIcon() {
        return newAppsIcon;
      }
      
      protected AttributeColor getColor() {
        return new TopMenuButtonColor( new Color( 51, 153, 255 ), new Color( 153, 204, 255 ) );
      }

      /**
       * Sets the GUI target, sets the print/copy state to false (any message it returns is
       * dropped), then switches to the app. On success the base action releases the lock; on
       * failure logout is requested and false is returned.
       */
      boolean action() {
        try {
          GuiTarget.set( 1030 );
          ServerApi.getInstance().setPrintCopyState( false );
          Functions.getInstance().switchToApp( new Functions.App( appName, appName ) );
          return super.action();
        } catch( Exception e ) {
          GuiState.setIfValid( GuiState.LOGOUT_REQUESTED );
          Logger.error( "Error setting print copy state", e );
        }
        return false;
      }
    }
  }
      
  //Similar to Projects Windows, but do the job directly to Print all
  private boolean onPrintAll() {
    // Prints at once when projects are off or the GUI session already has a print-all project.
    // Otherwise the projects window opens, and printing runs only from its OK handler.
    if( !session.isProjectEnabled() || SessionManager.getInstance().getGui().isPrintAllProjectSet() ) {
      invokePrintAll();
    } else {
      showProjects(  new NewProjectsWindow( NewTopMenu.this ) {
        protected void onExit() {
          super.onExit();
          NewTopMenu.this.updateUI();
        }
        protected boolean onOK() {
          dispose();
          NewTopMenu.this.invokePrintAll();
          return true;
        }
      });
      // The lock is released here because the projects window, not this call, completes the
      // action.
      LockingListener.releaseLock();
    }
    // Always false, so a LockingListener caller never releases the lock again; every path above
    // has already released it or will release it in invokePrintAll.
    return false;
  }
   
  /**
   * Prints every ready job of the session and refreshes the menu. Any failure requests logout.
   * Returns false in all cases.
   */
  private boolean invokePrintAll() {
    Logger.info( "Invoke Print All" );
    try {
      session.jobs.printAllReady();
      updateUI();
    } catch ( Exception e ) {
      Logger.error( "Exception during Print All request.", e );
      GuiState.setIfValid( GuiState.LOGOUT_REQUESTED );
      return false;
    } finally {
      // Released in finally, so a failed print request still frees the lock.
      LockingListener.releaseLock(); 
    }
    return false;
  }
}
