/*
 * Checks session rules under the top menu's jobs. Counter and Price turn device pages into clicks
 * and a charge, ServerJob derives the job list's flags from a server state, and Project encodes
 * and reads task bits. Anonymous subclasses of JobBase and Accounting give fixed answers, so only
 * the shown inputs feed each result.
 */
package cz.obranix.embedded.core.session;

import static org.junit.jupiter.api.Assertions.*;

import cz.obranix.embedded.core.TestDevice;
import cz.obranix.embedded.core.net.serverlink.ServerJob;
import cz.obranix.embedded.core.session.job.Job;
import cz.obranix.embedded.core.session.job.JobBase;
import cz.obranix.embedded.core.session.job.PageBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The rules under the top menu's jobs: page counting and its price, job states and project task bits. */
class SessionRulesTest {
    /** A job of a type (10 print, 20 copy) as the device's page detection reports it. */
    static JobBase job(int type) {
        // The job reports state 0 and is not remote; only its type varies.
        return new JobBase() {
            public int getType() {
                return type;
            }

            public int getState() {
                return 0;
            }

            public boolean isRemote() {
                return false;
            }
        };
    }

    static PageBase page(int type, int color, boolean duplex, int format) {
        PageBase page = new PageBase(job(type));
        // Destination 2 is the one the counter adds; the page set to 1 below is left out.
        page.setDst(2);
        page.setColor(color);
        page.setDuplex(duplex);
        page.setFormat(format);
        return page;
    }

    @Test
    void devicePagesAreCountedInClicksAndPricedPerColourAndSheet() throws Exception {
        TestDevice.install();
        // The Accounting subclass fixes the default format at 1 and reports no active job.
        Accounting.setInstance(new Accounting() {
            public Counter getGlobalCount() {
                return new Counter();
            }

            public Job getActiveJob() {
                return null;
            }

            public int getDefaultFormat() {
                return 1;
            }
        });
        Counter c = new Counter();
        c.add(page(20, 1, false, 1)); // colour copy A4
        c.add(page(20, 0, true, 1)); // mono copy A4, duplex
        c.add(page(10, 0, false, 0)); // mono print A3: 2 clicks
        PageBase notPrinted = page(10, 0, false, 1);
        notPrinted.setDst(1);
        c.add(notPrinted);
        // Two copy pages are counted, one of them colour. The A3 mono print gives 2 print clicks,
        // and the destination-1 page adds none.
        assertEquals(2, c.copy.getTotal());
        assertEquals(1, c.copy.getColor());
        assertEquals(2, c.print.getTotal());
        // print mono 0.05, colour 0.25, copy mono 0.04, colour 0.20, scan 0.01, A4 sheet 0.02, A3 sheet 0.04
        JSONArray prices = new JSONArray().put(0.05).put(0.25).put(0.04).put(0.20).put(0.01).put(0.02).put(0.04).put(0);
        while (prices.length() < 25)
            prices.put(JSONObject.NULL);
        Price price = new Price(new JSONObject().put("priceList", prices));
        // copies 0.04 + 0.20 and 1.5 A4 sheets (charged as 2), print 2 clicks and 1 A3 sheet
        assertEquals(0.24 + 0.04 + 0.10 + 0.04, price.get(c), 1e-9);
    }

    @Test
    void theServerJobStateDecidesWhatTheJobListOffers() throws Exception {
        TestDevice.install();
        // Each row yields one ServerJob; the assertion message names the state, so a failing row
        // can be identified.
        int[][] states = { // state, printable, remote, downloading, deletable
            {2, 1, 0, 0, 1}, {16, 1, 0, 0, 1}, {128, 0, 1, 0, 0}, {256, 0, 1, 1, 0}, {64, 0, 0, 0, 0}};
        for (int[] s : states) {
            ServerJob job = new ServerJob(new JSONObject().put("id", 1).put("name", "a.pdf").put("state", s[0]));
            assertArrayEquals(new boolean[] {s[1] == 1, s[2] == 1, s[3] == 1, s[4] == 1},
                    new boolean[] {job.isPrintable(), job.isRemote(), job.isDownloading(), job.isDeletable()},
                    "state " + s[0]);
        }
    }

    @Test
    void projectTasksCarryTheSelectionAndFavouriteChangesOnce() throws Exception {
        Project p = new Project(new JSONObject().put("id", 3).put("name", "Marketing events").put("fav", 0));
        // A project with nothing selected and fav 0 reports no tasks.
        assertEquals(0, p.getTasks(false));
        p.selected = true;
        p.favorite = true;
        // Bit 1 is the selection and bit 2 the newly set favourite.
        assertEquals(1 | 2, p.getTasks(true));
        assertEquals(1, p.getTasks(false), "the favourite sent once");
        p.favorite = false;
        // Clearing the favourite reports bit 4 next to the selection bit.
        assertEquals(1 | 4, p.getTasks(false));
        // Reading back 2 sets the favourite and clears the selection, since bit 1 is absent.
        p.parseTasks(2);
        assertFalse(p.selected);
        assertTrue(p.favorite);
    }
}
