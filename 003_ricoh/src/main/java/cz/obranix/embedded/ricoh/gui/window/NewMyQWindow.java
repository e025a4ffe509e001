/*
 * Base class for full-size panel windows with a black background. Its add and remove overloads
 * route RicohComponent through the component's own window hooks, and handle plain components
 * through the panel Window while also adding or removing the extras of an ExtraComponent. It holds
 * at most one projects window: showProjects removes the previous one, builds the new GUI and shows
 * it, and a build failure is logged and drops the window. It also has helpers for resource icons,
 * a back button that calls onExit, and a transparent button.
 */
package cz.obranix.embedded.ricoh.gui.window;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.res.R;
import cz.obranix.embedded.ricoh.gui.components.CenteredJPEGButton;
import cz.obranix.embedded.ricoh.gui.utils.ExtraComponent;
import cz.obranix.embedded.ricoh.gui.utils.RicohComponent;
import cz.obranix.embedded.ricoh.gui.utils.TimeOutListener;
import cz.obranix.embedded.ricoh.system.WindowManager;

import jp.co.ricoh.dsdk.panel.AttributeColor;
import jp.co.ricoh.dsdk.panel.Button;
import jp.co.ricoh.dsdk.panel.Color;
import jp.co.ricoh.dsdk.panel.Component;
import jp.co.ricoh.dsdk.panel.Frame;
import jp.co.ricoh.dsdk.panel.ImageIcon;
import jp.co.ricoh.dsdk.panel.ImageIconAppendException;
import jp.co.ricoh.dsdk.panel.Window;
import jp.co.ricoh.dsdk.panel.event.ActionEvent;

public abstract class NewMyQWindow extends Window implements cz.obranix.embedded.ricoh.gui.Window {

    /**
     * Kept so that subclasses can hand the same parent to windows they open, as NewLoginCardWindow
     * does with the admin window.
     */
    protected final Window owner;
    protected NewProjectsWindow newProjectsWindow;
    
    protected NewMyQWindow(final Window owner) {
        super(owner, R.d.WINDOW_WIDTH, R.d.WINDOW_HEIGHT);
        this.owner = owner;
        // construct is final, so nothing a subclass overrides runs from this constructor.
        construct();
    }
    
    final void construct() {
        setWindowBGColor(Color.BLACK);
    }
    
    public void add(RicohComponent c) {
        c.addToWindow(this);
    }
    
    public void remove(RicohComponent c) {
        c.removeFromWindow(this);
    }

	public Component add(Component c) {
		// The component is added first, then its extras, and the result of the base add is
		// returned unchanged.
		Component r = super.add(c);
		if (c instanceof ExtraComponent) {
			((ExtraComponent) c).addExtrasToWindow(this);
		}
		return r;
	}

	public void remove(Component c) {
		super.remove(c);
		if (c instanceof ExtraComponent) {
			((ExtraComponent) c).removeExtrasFromWindow(this);
		}
	}
	
	public void show() {
		Logger.info("Showing " + getClass().getName());
		super.show();
	}
	
    public void removeProjects() {
        if (newProjectsWindow != null) {
            remove(newProjectsWindow);
            // Clearing the reference keeps a later call from removing the same window twice.
            newProjectsWindow = null;
        }        
    }
    
    public void showProjects(NewProjectsWindow extendedProjectsWindow) {
        removeProjects();
        newProjectsWindow = extendedProjectsWindow;
        try {
			// A failure in createGUI is logged and the window is neither kept nor shown.
			newProjectsWindow.createGUI();
		} catch (Exception e) {
			Logger.error("Error creating projects window GUI", e);
			newProjectsWindow = null;
			return;
		}
        newProjectsWindow.show(); 
    }

    /**
     * Returns null when the resource can't be appended as an icon, so callers must check for null.
     */
    public static ImageIcon imageIconFromResource(String name, String extension) {
        try {
            return R.i.imageIconFromResource(name, extension);
        } catch (ImageIconAppendException e) {
            Logger.error("Error creating icon from resource '" + name + "'", e);
        }
        return null;
    }
    
    protected void addBackButton(Window frame) {
        CenteredJPEGButton backBtn = new CenteredJPEGButton("new_back");
        // Extra width and height arguments size the icon inside the button, separate from the
        // button bounds.
        backBtn.setBounds(0, 0, R.d.pw_BUTTON_WIDTH, R.d.pw_LINE_HEIGHT, R.d.pw_ICON_SIZE, R.d.pw_ICON_SIZE);  
        backBtn.addActionListener(new TimeOutListener() {
            public void action(ActionEvent actionEvent) {
                // Qualified call, so an onExit overridden by a subclass is the one that runs.
                NewMyQWindow.this.onExit();                
            }            
        });
        frame.add(backBtn);
    }  
    
    protected void onExit() {
        // By default the back button resets the window manager's current window.
        WindowManager.getInstance().resetCurrentWindow();        
    }

    public void callback() {
    }
    
    public void handleEvents(int f) {
        
    }
    
    public Window getWindow() {
        return this;
    }
    
    public void removeFrom(Frame rootFrame) {
        rootFrame.remove(this);
    }
    
    public static Button createTransparentButton() {
        Button button = new Button();
        button.setShape(Button.Shape.NONE);
        AttributeColor color = new AttributeColor();
        color.setColor(AttributeColor.Attribute.BG, Color.MAGENTA);
        button.setAttributeColor(color);//Set Transparet.
        return button;
    }
}
