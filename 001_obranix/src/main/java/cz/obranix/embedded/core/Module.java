/*
 * Lifecycle contract a pluggable component implements; LiveLogServer implements it, leaving most
 * of its hooks empty.
 */
package cz.obranix.embedded.core;

public interface Module {
    public void setInstance(Module inst);
    public void plug();
    public void unplug();
    public void start();
    public void stop();
    public void suspend();
    public void resume();
    public void reconfigure(Properties last, Properties current);
    public void restart();    
}
