/*
 * Holds unit prices for printing, copying, scanning and sheet formats, read from and written back
 * to a 25-entry "priceList" JSON array whose positions map to fixed array slots. The JSON
 * constructor clamps the first eight entries to non-negative values and fills the later optional
 * entries from fallbacks, some of which depend on Accounting's clicks-per-page for a format. The
 * charge methods multiply page counts by clicks per page and add a per-sheet format price. The
 * is*Free checks test for zero prices, and getRechargeAmounts picks top-up steps from the average
 * nonzero price.
 */
package cz.obranix.embedded.core.session;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.session.job.Job;
import cz.obranix.embedded.core.session.job.PageColor;
import cz.obranix.embedded.core.session.job.PrintJob;
import cz.obranix.embedded.core.spooler.LocalJob;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Price  {

    /**
     * Six slots, one per page colour index as labelled by PageColor.toString in appendToLog; the
     * JSON constructor always sets slot 5 to 0.
     */
    public final double prints[] = new double[6];
    public final double copies[] = new double[6];
    public final double scan;
    /**
     * Indexed by a job's format number; the charge methods map a format of -1 to slot 10.
     */
    public final double formats[] = new double[12];

    /**
     * Every array element defaults to 0 and scan is 0, so every price in this instance is zero.
     */
    public static final Price ZERO = new Price();

    private Price()
    {
        scan = 0;
    }

    /**
     * A null source or a list shorter than 25 entries leaves every price at zero, like ZERO.
     * getDouble throws JSONException when any of entries 0 to 7 is not numeric, while entries 8
     * and later are read with optDouble and are not clamped.
     */
    public Price(JSONObject src) throws JSONException
    {
        if (null == src)
        {
            scan = 0;
            return;
        }
        JSONArray arr =  src.optJSONArray("priceList");
        if (null == arr || arr.length() < 25)
        {
            scan = 0;
            return;
        }
        prints[0] = Math.max(0, arr.getDouble(0));
        prints[1] = Math.max(0, arr.getDouble(1));
        copies[0] = Math.max(0, arr.getDouble(2));
        copies[1] = Math.max(0, arr.getDouble(3));
        scan = Math.max(0, arr.getDouble(4));
        formats[1] = Math.max(0, arr.getDouble(5));
        formats[0] = Math.max(0, arr.getDouble(6));
        formats[10] = Math.max(0, arr.getDouble(7));
        // optDouble falls back to prints[1] when the entry is missing or not numeric.
        prints[2] = arr.optDouble(8, prints[1]);
        prints[3] = arr.optDouble(9, prints[1]);
        prints[4] = arr.optDouble(10, prints[1]);
        // Three explicit zeros count as unset: with prints[1] = 2.5 and entries 8 to 10 all 0,
        // slots 2 to 4 each become 2.5.
        if (0 == prints[2] &&
            0 == prints[3] &&
            0 == prints[4])
        {
            prints[2] = prints[1];
            prints[3] = prints[1];
            prints[4] = prints[1];
        }
        copies[2] = arr.optDouble(11, copies[1]);
        copies[3] = arr.optDouble(12, copies[1]);
        copies[4] = arr.optDouble(13, copies[1]);
        if (0 == copies[2] &&
            0 == copies[3] &&
            0 == copies[4])
        {
            copies[2] = copies[1];
            copies[3] = copies[1];
            copies[4] = copies[1];
        }
        // getDefaultPrice reads formats[0], [1], [6] and [8]. Slots 6 and 8 are only filled from
        // entries 18 and 20, so the defaults for slots 2 to 6 and 8 see them as 0, and reordering
        // these lines changes the results.
        formats[2] = arr.optDouble(14, getDefaultPrice(2));
        formats[3] = arr.optDouble(15, getDefaultPrice(3));
        formats[4] = arr.optDouble(16, getDefaultPrice(4));
        formats[5] = arr.optDouble(17, getDefaultPrice(5));
        formats[6] = arr.optDouble(18, getDefaultPrice(6));
        formats[7] = arr.optDouble(19, getDefaultPrice(7));
        formats[8] = arr.optDouble(20, getDefaultPrice(8));
        formats[9] = arr.optDouble(21, getDefaultPrice(9));
        // Entry 22 is skipped on read and written as 0 by toJson; slot 11 defaults to twice slot
        // 10, e.g. 1.5 gives 3.0.
        formats[11] = arr.optDouble(23, formats[10] * 2.0);
        copies[5] = arr.optDouble(24, copies[1]);
        prints[5] = 0; // Always free.
    }

    /**
     * The arrays are final fields created per instance, so values are copied into this object's
     * own arrays.
     */
    public Price(Price src)
    {
        Utils.copy(src.prints, prints, 0);
        Utils.copy(src.copies, copies, 0);
        Utils.copy(src.formats, formats, 0);
        scan = src.scan;
    }

    /**
     * Writes the same positions the JSON constructor reads, so the output can be fed back into
     * Price(JSONObject); prints[5] is not written.
     */
    void toJson(JSONObject dst) throws JSONException
    {
        JSONArray prices = new JSONArray();
        prices.put(prints[0]);
        prices.put(prints[1]);
        prices.put(copies[0]);
        prices.put(copies[1]);
        prices.put(scan);
        prices.put(formats[1]);
        prices.put(formats[0]);
        prices.put(formats[10]);
        prices.put(prints[2]);
        prices.put(prints[3]);
        prices.put(prints[4]);
        prices.put(copies[2]);
        prices.put(copies[3]);
        prices.put(copies[4]);
        prices.put(formats[2]);
        prices.put(formats[3]);
        prices.put(formats[4]);
        prices.put(formats[5]);
        prices.put(formats[6]);
        prices.put(formats[7]);
        prices.put(formats[8]);
        prices.put(formats[9]);
        prices.put(0);
        prices.put(formats[11]);
        prices.put(copies[5]);
        dst.put("priceList", prices);
    }

    /**
     * Example: with more than one click per page for the format and formats[0] = 0, the result is
     * formats[6].
     */
    private double getDefaultPrice(int format)
    {
        if (1 < Accounting.getInstance().getClicksPerPage(format))
        {
            return 0 < formats[0] ? formats[0] : formats[6];
        }
        else
        {
            return 0 < formats[1] ? formats[1] : formats[8];
        }
    }

    /**
     * Entries are appended back to back with no separator between them, and format prices are not
     * logged.
     */
    public StringBuffer appendToLog(StringBuffer sb)
    {
        for (int i = 0; i < prints.length; i++)
        {
            sb.append('P').append(PageColor.toString(i)).append(' ').append(
                Utils.dblToString(prints[i], 3));
        }
        for (int i = 0; i < copies.length; i++)
        {
            sb.append('C').append(PageColor.toString(i)).append(' ').append(
                Utils.dblToString(copies[i], 3));
        }
        sb.append("SU ").append(Utils.dblToString(scan, 3));
        return sb;
    }

    /**
     * Averages the prices of at least 0.001 among these six slots and multiplies the average by
     * 10. For example, 1, 2, 0, 1, 2, 0 average to 1.5, giving 15, which selects {20..1000}. When
     * every price is below 0.001, the sum stays 0 and the smallest set is returned.
     */
    public int[] getRechargeAmounts()
    {
        double[] prices = new double[] {prints[0], prints[1], prints[2],
            copies[0], copies[1], copies[2]};
        double sum = 0;
        int cnt = 0;
        for (int i = 0; i < prices.length; i++)
        {
            if (!(prices[i] < 0.001)) {
                sum += prices[i];
                cnt++;
            }
        }
        if (0 < cnt) {
            sum = (sum / cnt) * 10;
        }
        return 600.0 < sum ? new int[] {2000,5000,10000,20000,50000,100000} :
            60.0 < sum ? new int[] {200,500,1000,2000,5000,10000} :
            6.0 < sum ? new int[] {20,50,100,200,500,1000} :
            new int[] {2,5,10,20,50,100};
    }

    /**
     * Type values other than the four listed count as free.
     */
    public boolean isFree(Job job)
    {
        switch (job.getType())
        {
            case 10:
                return job.isColor() ? isPrintColorFree() : isPrintMonoFree();
            case 20:
                return job.isColor() ? isCopyColorFree() : isCopyMonoFree();
            case 30:
            case 40:
                return isScanFree();
            default:
                return true;
        }
    }

    public boolean isPrintMonoFree()
    {
        return 0 == prints[0] && isSheetFree();
    }

    /**
     * Color printing is free only when all four color slots and every sheet price are zero.
     */
    public boolean isPrintColorFree()
    {
        return  0 == prints[1] &&
                0 == prints[2] &&
                0 == prints[3] &&
                0 == prints[4] && isSheetFree();
    }

    public boolean isPrintFree()
    {
        return isPrintMonoFree() && isPrintColorFree();
    }

    public boolean isCopyMonoFree()
    {
        return 0 == copies[0] && isSheetFree();
    }

    public boolean isCopyColorFree()
    {
        return  0 == copies[1] &&
                0 == copies[2] &&
                0 == copies[3] &&
                0 == copies[4] && isSheetFree();
    }

    public boolean isCopySingleColorFree()
    {
        return 0 == prints[5] && isSheetFree();
    }

    public boolean isCopyFree()
    {
        return isCopyMonoFree() && isCopyColorFree() && isCopySingleColorFree();
    }

    public boolean isScanFree()
    {
        return 0 == scan;
    }

    /**
     * Every free check except isScanFree also requires the sheet prices to be free.
     */
    public boolean isSheetFree()
    {
        return Utils.isZero(formats);
    }

    /**
     * With colorAsMono false, clicks = 2, 3 mono pages at prints[0] = 1 and 2 color pages at
     * prints[4] = 3, the result is 1*3*2 + 3*2*2 = 18. The sheet charge is then added. Color pages
     * always use prints[4].
     */
    public double get(PrintJob job, boolean colorAsMono)
    {
        int format = job.getFormat();
        if (-1 == format) format = 10;
        int clicks = Accounting.getInstance().getClicksPerPage(format);
        double result;
        if (colorAsMono)
        {
            // todo monochrome price is not devisible by colors.
            result = prints[0] * job.getTotalPages() * clicks;
        }
        else
        {
            result =
                prints[0] * job.getMonoPages() * clicks +
                prints[4] * job.getColorPages() * clicks;
        }
        int sheets = job.getTotalPages();
        // Duplex rounds up, so 5 pages need 3 sheets.
        if (job.isDuplex()) sheets = (sheets + 1) / 2;
        result += formats[format] * sheets;
        return result;
    }

    /**
     * Uses the same formula as the print charge, with copies[0] for mono pages and copies[4] for
     * color pages.
     */
    public double getCopyJobPrice(LocalJob job)
    {
        int format = job.getFormat();
        if (-1 == format) format = 10;
        int clicks = Accounting.getInstance().getClicksPerPage(format);
        double result =
            copies[0] * job.getMonoPages() * clicks +
            copies[4] * job.getColorPages() * clicks;
        int sheets = job.getTotalPages();
        if (job.isDuplex()) sheets = (sheets + 1) / 2;
        result += formats[format] * sheets;
        return result;
    }

    public double get(Counter.Output cnt)
    {
        return cnt.getPrice(this);
    }

    /**
     * Adds the print and copy counters' own prices to the scan unit price times the scan count.
     */
    public double get(Counter cnt)
    {
        double result =
            cnt.print.getPrice(this) +
            cnt.copy.getPrice(this) +
            scan * cnt.scan;
        return result;
    }

    /**
     * The local formats array shadows the field, so the field is reached through this.formats.
     */
    public JSONObject getPriceListTable() throws JSONException
    {
        JSONObject result = new JSONObject();

        JSONArray rows = getRows();
        JSONArray formats = new JSONArray();
        for (int i = 0; i < 12; i++) formats.put(this.formats[i]);
        result.put("formats", formats);
        result.put("rows", rows);
        return result;
    }

    /**
     * Only the base mono and color slots and the scan price go into the rows.
     */
    private JSONArray getRows() throws JSONException
    {
        JSONArray rows = new JSONArray();
        JSONObject print = new JSONObject();
        JSONObject copy = new JSONObject();
        JSONObject scan = new JSONObject();
        print.put("label", Language.LBL_PRINT);
        print.put("mono", prints[0]);
        print.put("color", prints[1]);
        copy.put("label", Language.LBL_COPY);
        copy.put("mono", copies[0]);
        copy.put("color", copies[1]);
        scan.put("label", Language.LBL_SCAN);
        scan.put("price", this.scan);
        rows.put(print);
        rows.put(copy);
        rows.put(scan);
        return rows;
    }

}
