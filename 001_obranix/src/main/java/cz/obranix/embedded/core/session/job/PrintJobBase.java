package cz.obranix.embedded.core.session.job;

import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.gui.GuiManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for print jobs. Equality and hashing go by getUid, and the natural order puts newer
 * timestamps first.
 */
public abstract class PrintJobBase extends JobBase implements PrintJob, Comparable {
    protected String name = "";
    protected String ownerName = "";
    protected int monoPages;
    protected int colorPages;
    protected int copies = 1;
    protected int project;
    protected int duplex = -1;
    protected boolean favorite;

    private boolean copiesParsed; // non-stored

    public PrintJobBase(final Object id) {
        super(id);
    }

    @Override
    public String getUid() {
        // The UID is the manager's UID head followed by the id, so equal ids under different
        // managers give different UIDs.
        return new StringBuffer().append(getManager().getUidHead()).append(getId()).toString();
    }
    
    @Override
    public boolean equals(Object obj) {
        // Any PrintJob with the same UID is equal, not only PrintJobBase subclasses, which keeps
        // this consistent with hashCode.
        if(null != obj && obj instanceof PrintJob) {
            final PrintJob job = (PrintJob)obj;
            return getUid().equals(job.getUid());
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        return this.getUid().hashCode();
    }
    
    /* (non-Javadoc)
     * @see cz.obranix.embedded.core.session.job.PrintJob#getName()
     */
    public String getName() {
        return name;
    }
    
    /**
     * Sets print job's name.
     * @param name job's name.
     */
    public void setName(final String name) {
        this.name = name;
    }
    
    /* (non-Javadoc)
     * @see cz.obranix.embedded.core.session.job.PrintJob#getOwnerName()
     */
    public String getOwnerName() {
        return ownerName;
    }
    
    /**
     * Sets job owner.
     * @param owner name of the job owner.
     */
    public void setOwnerName(final String owner) {
        ownerName = owner;
    }
    
    public String getDisplayName(int maxChars, String defaultOwner) {
        return GuiManager.getInstance().getJobDisplayName(this, maxChars, defaultOwner);
    }
    
    /* (non-Javadoc)
     * @see cz.obranix.embedded.core.session.job.PrintJob#getDate()
     */
    public abstract String getDate();

    /* (non-Javadoc)
     * @see cz.obranix.embedded.core.session.job.PrintJob#getMonoPages()
     */
    public int getMonoPages() {
        // Counts pages over all copies: 3 copies of 4 mono pages give 12.
        return copies * monoPages;
    }

    /**
     * Sets number of black&white pages.
     * @param monoPages number of black&white pages in one copy.
     */
    public void setMonoPages(final int monoPages) {
        // Negative counts are ignored and the old count stays. Zero is accepted.
        if(monoPages < 0) return;
        this.monoPages = monoPages;
    }

    /* (non-Javadoc)
     * @see cz.obranix.embedded.core.session.job.PrintJob#getColorPages()
     */
    public int getColorPages() {
        return copies * colorPages;
    }

    /**
     * Sets number of color pages.
     * @param colorPages number of color pages in one copy.
     */
    public void setColorPages(final int colorPages) {
        if(colorPages < 0) return;
        this.colorPages = colorPages;
    }

    /* (non-Javadoc)
     * @see cz.obranix.embedded.core.session.job.PrintJob#getTotalPages()
     */
    public int getTotalPages() {
        // Example: 2 copies of 3 mono and 1 color page give 8.
        return copies * (monoPages + colorPages);
    }

    private void setCopiesParsed(final int copies) {
        // Reads the raw value before normalize replaces it. The -1 default of a missing key gives
        // false, and 0 still counts as parsed.
        this.copiesParsed = 0 <= copies;
    }
    
    /**
     * Returns <code>true</code> if the number of copies has been parsed from the job
     * data or <code>false</code> if the job data did not contain number of copies.
     * @return whether job data contained number of copies 
     * @see PrintJob#getCopies()
     * @see #setCopies(int)
     */
    public boolean isCopiesParsed() {
        return this.copiesParsed;
    }
    
    /* (non-Javadoc)
     * @see cz.obranix.embedded.core.session.job.PrintJob#getCopies()
     */
    public int getCopies() {
        return copies;
    }
    
    /**
     * Sets how many copies of this job will be printed.
     * @param copies number of copies.
     */
    public void setCopies(final int copies) {
        // Zero or negative values are ignored, so copies never drops below 1 through this setter.
        if(copies <= 0) return;
        this.copies = copies;
    }

    /* (non-Javadoc)
     * @see cz.obranix.embedded.core.session.job.PrintJob#getProject()
     */
    public int getProject() {
        return project;
    }

    /**
     * Sets print job's project.
     * @param project id of the project.
     */
    public void setProject(final int project) {
        this.project = project;
    }

    /* (non-Javadoc)
     * @see cz.obranix.embedded.core.session.job.PrintJob#isValid()
     */
    public boolean isValid() {
        return null != id && ! Utils.isNullOrEmpty(name);
    }

    /* (non-Javadoc)
     * @see cz.obranix.embedded.core.session.job.PrintJob#isEditable()
     */
    public boolean isEditable() {
        return isColorParsed() || isDuplexParsed() || isCopiesParsed();
    }

    /* (non-Javadoc)
     * @see cz.obranix.embedded.core.session.job.PrintJob#isDuplexParsed()
     */
    public boolean isDuplexParsed() {
        // -1 is the "not parsed" marker, both as the field default and as the parseJson fallback.
        return -1 != duplex;
    }

    /* (non-Javadoc)
     * @see cz.obranix.embedded.core.session.job.PrintJob#getDuplex()
     */
    public int getDuplex() {
        return duplex;
    }
    
    /* (non-Javadoc)
     * @see cz.obranix.embedded.core.session.job.PrintJob#isDuplex()
     */
    public boolean isDuplex() {
        // Only a positive value means duplex is on.
        return 0 < duplex;
    }
    
    /* (non-Javadoc)
     * @see cz.obranix.embedded.core.session.job.PrintJob#setDuplex(int)
     */
    public void setDuplex(final int duplex) {
        this.duplex = Utils.normalizeIntbool(duplex);
    }
    
    /* (non-Javadoc)
     * @see cz.obranix.embedded.core.session.job.PrintJob#setDuplex(boolean)
     */
    public void setDuplex(final boolean duplex) {
        this.duplex = duplex ? 1 : 0;
    }
    
    /* (non-Javadoc)
     * @see cz.obranix.embedded.core.session.job.PrintJob#isFavorite()
     */
    public boolean isFavorite() {
        return favorite;
    }
    
    /**
     * Sets the favorite marker of the print job.
     * @param value favorite marker
     */
    public void setFavorite(boolean value) {
        favorite = value;
    }

    /**
     * Keys must match those read in parseJson. The stored page counts are per copy, not the
     * copy-multiplied getter values.
     */
    protected void toJson(final JSONObject dst) throws JSONException {
        super.toJson(dst);
        dst.put("name", name);
        dst.put("owner", ownerName);
        dst.put("monoPages", monoPages);
        dst.put("colorPages", colorPages);
        dst.put("copies", copies);
        dst.put("project", project);
        dst.put("duplex", duplex);
        dst.put("fav", favorite);
    }
    
    /**
     * A missing key gives -1 for numbers and an empty string for texts. normalize must run
     * afterwards so that copies gets a usable value.
     */
    protected void parseJson(final JSONObject src) throws JSONException {
        super.parseJson(src);
        this.name = src.optString("name");
        this.ownerName = src.optString("owner");
        this.monoPages = src.optInt("monoPages", -1);
        this.colorPages = src.optInt("colorPages", -1);
        this.copies = src.optInt("copies", -1);
        this.project = src.optInt("project", -1);
        this.duplex = src.optInt("duplex", -1);
        this.favorite = Utils.optBool(src, "fav");
    }

    /**
     * Order matters here: setCopiesParsed must see copies before it is forced to 1 below, or the
     * parsed flag would always be true.
     */
    protected void normalize() {
        super.normalize();
        this.name = Utils.trim(this.name);
        this.ownerName = Utils.trim(this.ownerName);
        setCopiesParsed(this.copies);
        // Page counts below -1 are clamped to -1, which keeps -1 as the single "unknown" value.
        if(this.monoPages < -1) this.monoPages = -1;
        if(this.colorPages < -1) this.colorPages = -1;
        if(this.copies <= 0) this.copies = 1;
        this.duplex = Utils.normalizeIntbool(this.duplex);
    }

    /**
     * Compares this print job with the given one.
     * The smaller is the one with newer timestamp.
     * @param o job to be compared.
     * @return result of the comparison.
     */
    public int compareTo(final Object o) {
        // Objects that are not PrintJobBase sort after every job.
        if(!(o instanceof PrintJobBase)) return 1;
        final PrintJobBase j = (PrintJobBase)o;
        // The operands are swapped so that the larger (newer) timestamp sorts first, for example
        // 200 before 100.
        return j.getTimeStamp().compareTo(this.getTimeStamp());
    }
    
    /**
     * Gets timestamp which defines order of print jobs in list.
     * The higher the later, the lower the earlier.
     * @return timestamp of the job.
     */
    protected abstract Long getTimeStamp();
}
