/*
 * Declares two update callbacks, one given a Session and one without.
 */
package cz.obranix.embedded.ricoh.gui;

import cz.obranix.embedded.core.session.Session;

public interface Updatable {
    void update(Session session);
    void update();

}
