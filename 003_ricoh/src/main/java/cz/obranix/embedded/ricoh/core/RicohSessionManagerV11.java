/*
 * Extends the V10 session only in node support. Action 10 counts as supported only when Functions
 * returns a non-null, non-empty app list, checked afresh each time a node is built; every other
 * action is decided by V10.
 */
package cz.obranix.embedded.ricoh.core;

import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.ricoh.system.Functions;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RicohSessionManagerV11 extends RicohSessionManagerV10 {

    protected Session makeSession(JSONObject src) throws JSONException {

        return new RicohSessionV11(src);
    }

    public static class RicohSessionV11 extends RicohSessionV10 {

        protected RicohSessionV11(JSONObject src) throws JSONException {
            super(src);
        }


        protected boolean isNodeSupported(int action){
            switch(action){
              case 10:
                  List apps = Functions.getInstance().getApps();
                    return apps != null && !apps.isEmpty();

                default:
                return super.isNodeSupported(action);
            }
        }



    }






}
