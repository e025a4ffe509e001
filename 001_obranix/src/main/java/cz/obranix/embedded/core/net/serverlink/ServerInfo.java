/*
 * Holds settings received from the server. The store* methods turn packed server values (flag
 * bits, a resolution code, filter bits) into fields. normalize then replaces out-of-range values
 * with the values from local Properties and drops invalid cluster server addresses. The fields are
 * public and filled directly by callers, so normalize should run after they are set.
 */
package cz.obranix.embedded.core.net.serverlink;

import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.net.NetUtils;

public class ServerInfo
{
    private static final int FLG_VALID_CERTIFICATE       = 0x10;
    private static final int FLG_NFR_LICENSE             = 0x20;
    private static final int FLG_LOCAL_SPOOLER           = 0x10000;
    private static final int FLG_LOCAL_JOBS_ENCRYPTED    = 0x20000;
    private static final int FLG_OFFLINE_LOGIN           = 0x40000;
    private static final int FLG_JOBS_ARCHIVING          = 0x80000;
    private static final int FLG_SERVER_CLUSTER          = 0x100000;
    private static final int FLG_LOCAL_FOLLOW_ME         = 0x200000;
    private static final int FLG_PRINT_ALL_AFTER_LOGIN   = 0x400000;

    /**
     * Union of the three local bits that storeConfigFlags can set: 0x10000000, 0x4000000 and
     * 0x2000000.
     */
    public static final int CONFIG_MASK = 0x16000000;

    private static final byte JARCH_RES_72_DPI     = 0;
    private static final byte JARCH_RES_100_DPI    = 1;
    private static final byte JARCH_RES_200_DPI    = 2;
    private static final byte JARCH_RES_300_DPI    = 3;

    private static final short JF_COLOR_ON_BW_DISABLED = 1;
    private static final short JF_BIG_ON_SMALL_DISABLED = 4;

    public int version;
    public String url;
    public String guiLangId;
    public int guiIdleTimeout;
    public int configFlags;
    public int login;
    public int smtpPort;
    public int doubleClickMap = -1;
    public int userStoreTimeout = -1;
    public int readyJobStoreTimeout = -1;
    public int printedJobStoreTimeout = -1;
    public int jobsArchResolution;
    public int jobsArchRange ;
    public int jobsArchFormat;
    public boolean jobFilterColorOnBw;
    public boolean jobFilterBigOnSmall;
    public boolean localFollowMe;
    public boolean serverCluster;
    public boolean validCertificate;
    public boolean nfrLicense;
    public byte[] clusterServer0;
    public byte[] clusterServer1;
    public byte[] clusterServer2;
    public byte[] clusterServer3;
    public byte[] clusterServer4;

    public boolean printAllAfterLogin;

    /**
     * configFlags is cleared first, so repeated calls do not keep old bits. For example, config
     * 0x10000 | 0x80000 yields configFlags 0x6000000. The remaining flags are copied into
     * booleans.
     */
    public void storeConfigFlags(int config)
    {
        this.configFlags = 0;
        if(0 != (config & FLG_LOCAL_SPOOLER))
            this.configFlags |= 0x4000000;
        if(0 != (config & FLG_OFFLINE_LOGIN))
            this.configFlags |= 0x10000000;
        if(0 != (config & FLG_JOBS_ARCHIVING))
            this.configFlags |= 0x2000000;

        this.localFollowMe = (0 != (config & FLG_LOCAL_FOLLOW_ME));
        this.serverCluster = (0 != (config & FLG_SERVER_CLUSTER));
        this.printAllAfterLogin = (0 != (config & FLG_PRINT_ALL_AFTER_LOGIN));

        this.validCertificate = (0 != (config & FLG_VALID_CERTIFICATE));
        this.nfrLicense = (0 != (config & FLG_NFR_LICENSE));
    }

    /**
     * Codes 0 to 3 map to 507, 501, 502 and 503; any other code falls back to 502, the same result
     * as code 2.
     */
    public void storeJobsArchResolution(byte resolution)
    {
        this.jobsArchResolution = (resolution == JARCH_RES_72_DPI ? 507 :
                                  (resolution == JARCH_RES_100_DPI ? 501 :
                                  (resolution == JARCH_RES_200_DPI ? 502 :
                                  (resolution == JARCH_RES_300_DPI ? 503 :
                                   502))));
    }

    /**
     * Bit 1 sets jobFilterColorOnBw and bit 4 sets jobFilterBigOnSmall, so filters 5 sets both.
     */
    public void storeJobFilters(short filters)
    {
        this.jobFilterColorOnBw = (0 != (filters & JF_COLOR_ON_BW_DISABLED));
        this.jobFilterBigOnSmall = (0 != (filters & JF_BIG_ON_SMALL_DISABLED));
    }

    /**
     * A timeout still at its -1 default falls below its threshold, so an unset value is always
     * replaced by the local one. Valid ranges are 0 to 5 for jobsArchRange and 0 to 1 for
     * jobsArchFormat.
     */
    public void normalize(Properties cfg)
    {
        if(this.userStoreTimeout < 60 * 60) // 1 hour
            this.userStoreTimeout = cfg.userStoreTimeout;
        if(this.readyJobStoreTimeout < 20 * 60) // 20 minutes
            this.readyJobStoreTimeout = cfg.readyJobStoreTimeout;
        if(this.printedJobStoreTimeout < 0)
            this.printedJobStoreTimeout = cfg.printedJobStoreTimeout;

        if(this.jobsArchRange < 0 || 6 <= this.jobsArchRange)
            this.jobsArchRange = cfg.jobsArchRange;

        if(this.jobsArchFormat < 0 || 2 <= this.jobsArchFormat)
            this.jobsArchFormat = cfg.jobsArchFormat;

        // Each cluster slot that fails NetUtils.isValidHostAddr with the second argument true
        // becomes null, so later code sees either null or an accepted address.
        if(!NetUtils.isValidHostAddr(this.clusterServer0, true))
             this.clusterServer0 = null;
        if(!NetUtils.isValidHostAddr(this.clusterServer1, true))
             this.clusterServer1 = null;
        if(!NetUtils.isValidHostAddr(this.clusterServer2, true))
             this.clusterServer2 = null;
        if(!NetUtils.isValidHostAddr(this.clusterServer3, true))
             this.clusterServer3 = null;
        if(!NetUtils.isValidHostAddr(this.clusterServer4, true))
             this.clusterServer4 = null;
    }
}
