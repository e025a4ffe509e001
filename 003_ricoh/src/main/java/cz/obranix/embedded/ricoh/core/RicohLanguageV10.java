/*
 * Keeps the base text for message 100 by returning true.
 */
package cz.obranix.embedded.ricoh.core;

public class RicohLanguageV10 extends RicohLanguage {
    
    protected boolean isPrintCopyMsgSupported() {
        return true;
    }
    
}
