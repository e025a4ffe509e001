/*
 * Callback interface that receives session lifecycle events: login failure with a reason code,
 * start, entry, updates with change flags, counter updates, subsystem assignment and idle state,
 * release, finish, and offline and online transitions.
 */
package cz.obranix.embedded.core.session;

public interface SessionObserver {
    void loginFailed(int reason);

    void started(Session session);

    void entered(Session session);
    
    void updated(Session session, boolean jobsChanged, boolean permissionsChanged, boolean creditChanged, boolean menuChanged);

    int countersUpdated(Session session);

    void subsystemAssigned(Session session);
    
    void subsystemIdle(Session session);

    void released(Session session);
    
    void finished(Session session);
    
    void offline(Session session);

    void online(Session session);
}
