/*
 * Lets the base no-login operations setting take effect by returning true.
 */
package cz.obranix.embedded.ricoh.core;

public class RicohPropManagerV10 extends RicohPropManager {

    protected boolean noLoginOpsOverride() {
        return true;
    }
    
}
