// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.panel;

/** A pop-up window; show() does not block, and while a modal one is shown it takes every tap. */
public class Dialog extends Window {
    boolean modal;

    public Dialog(Window owner) {
        super(owner);
    }

    public Dialog(Window owner, boolean modal) {
        super(owner);
        this.modal = modal;
    }

    public void setModal(boolean modal) {
        this.modal = modal;
    }
}
