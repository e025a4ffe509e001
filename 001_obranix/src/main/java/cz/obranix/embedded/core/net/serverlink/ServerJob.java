/*
 * Represents a print job held on the server. It is built from and written back to JSON, with
 * normalize keeping fields in range after parsing and before output. Most status questions
 * (printable, remote, downloading, deletable) are answered by testing bits of srvState, and
 * downloading also checks downloadProgress, where -1 marks a failed download. updateFrom copies
 * changing fields from a fresher copy of the same job and reports whether a visible status
 * changed.
 */
package cz.obranix.embedded.core.net.serverlink;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.session.job.JobManager;
import cz.obranix.embedded.core.session.job.PageFormat;
import cz.obranix.embedded.core.session.job.PrintJobBase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *This class models server job.
 */
public class ServerJob extends PrintJobBase
{
    private String date;
    private long dataSize;
    protected double cost;
    private String site;
    private int downloadProgress;
    private int srvState;

    /**
     * The id comes from src.get, which throws JSONException when "id" is missing.
     */
    public ServerJob(JSONObject src) throws JSONException
    {
        super(src.get("id"));
        parseJson(src);
    }
    
    /**
     * Returns true only if favorite, srvState or downloadProgress differ. project and format are
     * copied as well but do not affect the result.
     */
    public boolean updateFrom(ServerJob src)
    {
        boolean result = this.favorite != src.favorite ||
                        this.srvState != src.srvState ||
                        this.downloadProgress != src.downloadProgress;
        this.favorite = src.favorite;
        this.srvState = src.srvState;
        this.downloadProgress = src.downloadProgress;
        this.project = src.project;
        this.format = src.format;
        return result;
    }
    
    public JobManager getManager()
    {
        return ServerJobManager.getInstance();
    }
    
    /**
     * Runs normalize first so the output never holds out-of-range values.
     */
    public JSONObject toJson() throws JSONException
    {
        normalize();
        JSONObject result = new JSONObject();
        toJson(result);
        return result;
    }
    
    @Override
    public String getDate()
    {
        // In debug mode " @Server" is appended, so the returned text differs from the stored date.
        return this.date+(Logger.isDebug() ? " @Server" : "");
    }
    
    @Override
    protected void toJson(JSONObject dst) throws JSONException
    {
        super.toJson(dst);
        dst.put("date", this.date);
        dst.put("dataSize", this.dataSize);
        dst.put("cost",this.cost);
        dst.put("site",this.site);
        dst.put("rcvStatus",this.downloadProgress);
        dst.put("state",this.srvState);
    }
    
    @Override
    protected void parseJson(JSONObject src) throws JSONException
    {
        super.parseJson(src);
        
        final int total = src.optInt("pageCount", -1);
        final int color = src.optInt("colorCount", -1);

        // The split is applied only for a positive total with 0 <= color <= total. For example, 10
        // pages with 3 in color gives 3 color and 7 mono. Otherwise the page counts set by the
        // base parser stay.
        if(0 < total && 0 <= color && color <= total)
        {
            this.colorPages = color;
            this.monoPages = total - color;
        }
    	
    	this.format = PageFormat.fromServerIndex(src.optInt("paper", -1));

        this.date = src.optString("date");
        this.dataSize = src.optLong("dataSize");
        this.cost = src.optDouble("cost", 0.0);
        this.site = src.optString("site");
        this.downloadProgress = src.optInt("rcvStatus", 0);
        // A job without "state" gets state 2, which isPrintable and isDeletable treat as true and
        // isRemote as false.
        this.srvState = src.optInt("state", 2);
        
        normalize();
    }
    
    @Override
    public void normalize()
    {
        super.normalize();
        
        this.date = Utils.trim(this.date);
        if(this.dataSize < 0)
            this.dataSize = 0;
        if(Double.isNaN(cost) || cost < 0.0)
            cost = 0.0;
        this.site = Utils.trim(this.site);
        // Any negative progress becomes -1, the marker downloadFailed checks, and values above 100
        // are capped at 100.
        if(this.downloadProgress < 0)
            this.downloadProgress = -1;
        else
        if(100 < this.downloadProgress)
            this.downloadProgress = 100;
    }
    
    @Override
    protected Long getTimeStamp()
    {
    	// The date must match dd/MM/yyyy HH:mm, for example 05/03/2021 14:30.
    	final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    	try
    	{
    		final Date parse = dateFormatter.parse(this.date);
    		return new Long(parse.getTime());
    	}
    	catch (ParseException e) 
    	{
    		Logger.error("Error parsing date"+this.date+" to timestamp.", e);
    		// An unparseable date gets a very large timestamp, so the job ranks after every job
    		// with a parsed date.
    		return new Long(9999999999999999L); //in the future anyway
		}    		
    }
    
    public void setDate(String date)
    {
    	this.date = date;
    }

	public long getDataSize() 
	{
		return dataSize;
	}
	
	public String getSite() 
	{
		return site;
	}

	public double getCost(boolean colorAsMono) 
	{
		return cost;
	}
	
	public void setCost(double cost)
	{
		this.cost = cost;
	}

	public int getDownloadProgress()
    {
        return this.downloadProgress;
    }

    public int getState()
    {
         return 0;
    }
    
    public int getSrvState()
    {
        return this.srvState;
    }

    public void setSrvState(int srvState)
    {
        this.srvState = srvState;
    }

    public int getType()
    {
         return 10;
    }

    /**
     * Bits 0x2, 0x4 and 0x10 mark a printable job.
     */
    public boolean isPrintable()
    {
        return 0 != (0x16 & this.srvState);
    }

    public boolean isRemote()
    {
        // Bits 0x1, 0x80, 0x100 and 0x200 mark a remote job.
        return 0 != (0x381 & this.srvState);
    }

    public boolean isDownloading()
    {
        // Requires bit 0x100 or 0x200, and a progress that is not the -1 failure marker.
        return -1 != this.downloadProgress && 0 != (0x300 & this.srvState);
    }

    public boolean isProcessing()
    {
        return 0 != (1 & this.srvState);
    }

    public boolean isBusy()
    {
        return isDownloading() || isProcessing();
    }

    public boolean isDeletable()
    {
        return 0 != (0x1e & this.srvState);
    }

    public boolean downloadFailed()
    {
        return -1 == this.downloadProgress;
    }

	@Override
	public boolean isOwnedBy(String login) 
	{
		// A job with no owner name counts as owned by every login.
		return Utils.isNullOrEmpty(this.ownerName) || this.ownerName.equals(login);
	}
}
