/*
 * Represents a project the user can select or mark as favorite, built from server JSON or from an
 * id and a name. wasFavorite keeps the last committed favorite state, so getTasks can encode
 * selection and any favorite change as bits, while parseTasks and clear set the flags back.
 */
package cz.obranix.embedded.core.session;

import cz.obranix.embedded.core.gui.GuiManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Project
{

    /**
     * Returned by ProjectList.getSelectedId when no project is selected.
     */
    public static final int NOT_SELECTED = -1;
    public static final int WITHOUT_PROJECT = 0;

    public final int id;
    public final String name;
    public final String code;

    public boolean selected;
    protected boolean wasFavorite;
    public boolean favorite;

    public Project(int new_id, String new_name)
    {
        this.id = new_id;
        this.name = new_name;
        this.code = "";
    }

    /**
     * getInt throws when the id is missing. favorite and wasFavorite start out equal, so no
     * favorite change is pending.
     */
    public Project(JSONObject source) throws JSONException
    {
        this.id = source.getInt("id");
        String s = source.optString("name");
        this.name = null != s ? s : "";
        s = source.optString("code");
        this.code = null != s ? s : "";
        this.favorite = this.wasFavorite = 0 != source.optInt("fav");
    }

    /**
     * Keys are unquoted, so this is a JS object literal; ProjectList.toJSON parses it with
     * JSONObject.
     */
    public StringBuffer appendToJS(StringBuffer sb, boolean guiSanitized)
    {
        return sb.append("{")
            .append("id:").append(id)
            .append(",name:").append(
                JSONObject.quote(guiSanitized ? GuiManager.getInstance().sanitize(name) : name))
            .append(",code:").append(
                JSONObject.quote(guiSanitized ? GuiManager.getInstance().sanitize(code) : code))
            .append(",sel:").append(selected)
            .append(",fav:").append(favorite)
            .append(",wasFav:").append(wasFavorite)
            .append("}");
    }

    // Task bits: 1 = select, 2 = favor, 4 = unfavor.
    public int getTasks(boolean commitChanges)
    {
        // Example: a selected project whose favorite changed from false to true gives 1 | 2 = 3;
        // with no favorite change the result is 0 or 1.
        int result =
            (selected ? 1 : 0) |
            (favorite == wasFavorite ? 0 : favorite ? 2 : 4);
        if (commitChanges)
        {
            // After committing, later calls report no favorite change until favorite is altered
            // again.
            wasFavorite = favorite;
        }
        return result;
    }

    public void parseTasks(int tasks)
    {
        selected = 0 != (tasks & 1);
        // favorite changes only when bit 2 or bit 4 is present; bit 4 alone sets it to false.
        if (0 != (tasks & 6))
        {
            favorite = 0 != (tasks & 2);
        }
    }

    /**
     * Drops the selection and any uncommitted favorite change.
     */
    public void clear()
    {
        selected = false;
        favorite = wasFavorite;
    }

}
