/*
 * Builds, from the parsed options, the list of service programs this installer works with and
 * settingsMap, which maps a service-program name to the SPSetting holding its target and default.
 * Map keys are the enum constant names, so an entry pairs with the ServiceProgram of the same
 * name. NAT port forwarding and auto logout enter both the list and the map only when NAT is on or
 * an idle value was given. SMTP server and port are always listed but get map entries only when
 * those options were set. servicePrograms stays null until initOptions runs.
 */
package cz.obranix.embedded.ricohinstaller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import ricoh.rxop.rxsp.ByteArray;
import ricoh.rxop.rxsp.SPValue;
import ricoh.rxop.rxsp.ServiceProgram;

abstract class SSDKAbstractInstaller extends AbstractInstaller {

    protected List<ServiceProgram> servicePrograms;

    public SSDKAbstractInstaller(Options options) {
        super(options);
    }

    @Override
    public void initOptions(Options options) {
        // Each call starts a new list, so calling initOptions again does not duplicate entries.
        servicePrograms = new ArrayList<>();
        servicePrograms.addAll(Arrays.asList(
                ServiceProgram.ACCESS_CONTROL__SDK_CERTIFICATION_DEVICE,
                ServiceProgram.ACCESS_CONTROL__DETAIL_OPTION,
                ServiceProgram.MACHINE_ACTION_WHEN_LIMIT_REACHED,
                ServiceProgram.TRACK_PERMISSION,
                ServiceProgram.STOP_PRINT_SETTING,
                ServiceProgram.ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__FILE_ADMINISTRATOR_AUTHENTICATION_SETTING,
                ServiceProgram.ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__MACHINE_ADMINISTRATOR_AUTHENTICATION_SETTING,
                ServiceProgram.ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__NETWORK_ADMINISTRATOR_AUTHENTICATION_SETTING,
                ServiceProgram.ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__USER_ADMINISTRATOR_AUTHENTICATION_SETTING,
                ServiceProgram.USER_AUTHENTICATION__BROWSER,
                ServiceProgram.USER_AUTHENTICATION__COLOR_SECURITY_SETTING,
                ServiceProgram.USER_AUTHENTICATION__COPY,
                ServiceProgram.USER_AUTHENTICATION__DOCUMENT_SERVER,
                ServiceProgram.USER_AUTHENTICATION__FAX,
                ServiceProgram.USER_AUTHENTICATION__PRINTER,
                ServiceProgram.USER_AUTHENTICATION__SCANNER,
                ServiceProgram.USER_AUTHENTICATION__SDK1,
                ServiceProgram.USER_AUTHENTICATION__SDK2,
                ServiceProgram.USER_AUTHENTICATION__SDK3,
                ServiceProgram.PRINTER_JOB_AUTHENTICATION_LEVEL,
                ServiceProgram.DEFAULT_USER_PERMISSION,
                ServiceProgram.MF_KEYCARD_JOB_PERMIT_SETTING,
                ServiceProgram.USER_AUTHENTICATION_MANAGEMENT,
                ServiceProgram.SMTP_SERVER,
                ServiceProgram.SMTP_PORT,
                ServiceProgram.SMTP_AUTHENTICATION,
                ServiceProgram.SMTP_AUTHENTICATION_USERNAME,
                ServiceProgram.SMTP_AUTHENTICATION_PASSWORD,
                ServiceProgram.SMTP_AUTH_EMAIL_ADDRESS,
                ServiceProgram.SMTP_AUTH_DIRECT_SETTING,
                ServiceProgram.SMTP_ADMIN_EMAIL_ADDRESS,
                ServiceProgram.SCAN_SETTINGS__PRINT_DELETE_SCANNER_JOURNAL,
                ServiceProgram.SEND_SETTINGS__DIVIDE_AND_SEND_EMAIL
        ));

        // The ten GW/SOP port pairs are listed only with NAT on, matching the NAT entries put into
        // settingsMap at the end.
        if (options.nat) {
            servicePrograms.addAll(Arrays.asList(
                    ServiceProgram.NAT_PORT_FORWARD_GW_PORT_1,
                    ServiceProgram.NAT_PORT_FORWARD_SOP_PORT_1,
                    ServiceProgram.NAT_PORT_FORWARD_GW_PORT_2,
                    ServiceProgram.NAT_PORT_FORWARD_SOP_PORT_2,
                    ServiceProgram.NAT_PORT_FORWARD_GW_PORT_3,
                    ServiceProgram.NAT_PORT_FORWARD_SOP_PORT_3,
                    ServiceProgram.NAT_PORT_FORWARD_GW_PORT_4,
                    ServiceProgram.NAT_PORT_FORWARD_SOP_PORT_4,
                    ServiceProgram.NAT_PORT_FORWARD_GW_PORT_5,
                    ServiceProgram.NAT_PORT_FORWARD_SOP_PORT_5,
                    ServiceProgram.NAT_PORT_FORWARD_GW_PORT_6,
                    ServiceProgram.NAT_PORT_FORWARD_SOP_PORT_6,
                    ServiceProgram.NAT_PORT_FORWARD_GW_PORT_7,
                    ServiceProgram.NAT_PORT_FORWARD_SOP_PORT_7,
                    ServiceProgram.NAT_PORT_FORWARD_GW_PORT_8,
                    ServiceProgram.NAT_PORT_FORWARD_SOP_PORT_8,
                    ServiceProgram.NAT_PORT_FORWARD_GW_PORT_9,
                    ServiceProgram.NAT_PORT_FORWARD_SOP_PORT_9,
                    ServiceProgram.NAT_PORT_FORWARD_GW_PORT_10,
                    ServiceProgram.NAT_PORT_FORWARD_SOP_PORT_10
            ));
        }

        // Auto logout programs are listed only when -idle was given; their map entries below use
        // the same check.
        if (options.idle != null) {
            servicePrograms.addAll(Arrays.asList(
                    ServiceProgram.AUTO_LOGOUT_TIMER,
                    ServiceProgram.AUTO_LOGOUT_SETTING
            ));
        }

        // Each put pairs a target (first argument) with a default (second); a later put under the
        // same key replaces the earlier one, which the qa and dev NAT branches depend on.
        settingsMap = new HashMap<>();
        // Unlike plain ByteSPSetting, set here changes only byte 0 of the array read from the
        // value and writes the other bytes back as they were; test still compares byte 0 alone.
        // For example, an array {0x00, 0x05} with the target applied becomes {0x09, 0x05}.
        settingsMap.put("ACCESS_CONTROL__SDK_CERTIFICATION_DEVICE", new SPSetting.ByteSPSetting(0x0009, 0x0000) {
            @Override
            public boolean test(SPValue spValue, boolean defeault) {
                ByteArray byteArray = spValue.getByteArray();
                byte b = byteArray.getArray()[0];
                return b == getValue(defeault);
            }

            @Override
            public void set(SPValue spValue, boolean defeault) {
                byte[] array = spValue.getByteArray().getArray();
                array[0] = getValue(defeault);
                spValue.setByteArray(new ByteArray(array));
            }
        });

        // Same byte-0-only handling as the entry above, with its own target.
        settingsMap.put("ACCESS_CONTROL__DETAIL_OPTION", new SPSetting.ByteSPSetting(0x0008, 0x0000) {
            @Override
            public boolean test(SPValue spValue, boolean defeault) {
                ByteArray byteArray = spValue.getByteArray();
                byte b = byteArray.getArray()[0];
                return b == getValue(defeault);

            }

            @Override
            public void set(SPValue spValue, boolean defeault) {
                byte[] array = spValue.getByteArray().getArray();
                array[0] = getValue(defeault);
                spValue.setByteArray(new ByteArray(array));
            }
        });

        settingsMap.put("MACHINE_ACTION_WHEN_LIMIT_REACHED", new SPSetting.ByteSPSetting(0x0002, 0x0000));
        settingsMap.put("TRACK_PERMISSION", new SPSetting.ByteSPSetting(0x0001, 0x0000));
        settingsMap.put("STOP_PRINT_SETTING", new SPSetting.ByteSPSetting(0x0001, 0x0000));

        if (options.idle != null) {
            // Target and default are both 1, so applying either gives the same setting; only the
            // timer differs.
            settingsMap.put("AUTO_LOGOUT_SETTING", new SPSetting.ByteSPSetting(0x0001, 0x0001));
            // The timer takes the -idle string unchanged as its target and returns to "120" when
            // the default is applied.
            settingsMap.put("AUTO_LOGOUT_TIMER", new SPSetting.StringSPSetting(options.idle, "120"));
        }

        settingsMap.put("ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__FILE_ADMINISTRATOR_AUTHENTICATION_SETTING", new SPSetting.ByteSPSetting(0x0001, 0x0000));
        settingsMap.put("ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__MACHINE_ADMINISTRATOR_AUTHENTICATION_SETTING", new SPSetting.ByteSPSetting(0x0001, 0x0000));
        settingsMap.put("ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__NETWORK_ADMINISTRATOR_AUTHENTICATION_SETTING", new SPSetting.ByteSPSetting(0x0001, 0x0000));
        settingsMap.put("ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__USER_ADMINISTRATOR_AUTHENTICATION_SETTING", new SPSetting.ByteSPSetting(0x0001, 0x0000));

        // For these user-authentication programs target and default are both 0, so either choice
        // writes 0.
        settingsMap.put("USER_AUTHENTICATION__FAX", new SPSetting.ByteSPSetting(0x0, 0x0));
        settingsMap.put("USER_AUTHENTICATION__PRINTER", new SPSetting.ByteSPSetting(0x0, 0x0));
        settingsMap.put("USER_AUTHENTICATION__SCANNER", new SPSetting.ByteSPSetting(0x0, 0x0));
        settingsMap.put("USER_AUTHENTICATION__COPY", new SPSetting.ByteSPSetting(0x0, 0x0));
        settingsMap.put("USER_AUTHENTICATION__DOCUMENT_SERVER", new SPSetting.ByteSPSetting(0x0, 0x0));
        settingsMap.put("USER_AUTHENTICATION__COLOR_SECURITY_SETTING", new SPSetting.ByteSPSetting(0x0, 0x0));
        settingsMap.put("USER_AUTHENTICATION__BROWSER", new SPSetting.ByteSPSetting(0x0, 0x0));
        settingsMap.put("USER_AUTHENTICATION__SDK1", new SPSetting.ByteSPSetting(0x0, 0x0));
        settingsMap.put("USER_AUTHENTICATION__SDK2", new SPSetting.ByteSPSetting(0x0, 0x0));
        settingsMap.put("USER_AUTHENTICATION__SDK3", new SPSetting.ByteSPSetting(0x0, 0x0));

        settingsMap.put("USER_AUTHENTICATION_MANAGEMENT", new SPSetting.ByteSPSetting(0x0004, 0x0000));
        settingsMap.put("PRINTER_JOB_AUTHENTICATION_LEVEL", new SPSetting.ByteSPSetting(0x0001, 0x0000));
        // The constructor narrows 0xffff to byte, so the target stored and compared is -1 (0xFF),
        // while the default is 0.
        settingsMap.put("DEFAULT_USER_PERMISSION", new SPSetting.ByteSPSetting(0xffff, 0x0));
        // Target is 1 with -allow_unauthorized_jobs and 0 without; the default is 0 either way.
        settingsMap.put("MF_KEYCARD_JOB_PERMIT_SETTING", new SPSetting.ByteSPSetting(options.allowUnauthorizedJobs ? 1 : 0, 0));


        // The server's default is an empty string and the port's is "25"; without these options
        // neither key is in the map.
        if (options.smtp_server != null) {
            settingsMap.put("SMTP_SERVER", new SPSetting.StringSPSetting(options.smtp_server, ""));
        }
        if (options.smtp_port != null) {
            settingsMap.put("SMTP_PORT", new SPSetting.StringSPSetting(options.smtp_port, "25"));
        }
        settingsMap.put("SMTP_AUTHENTICATION", new SPSetting.ByteSPSetting(0x0, 0x0));
        // Empty strings as both target and default clear the username and sender address either
        // way.
        settingsMap.put("SMTP_AUTHENTICATION_USERNAME", new SPSetting.StringSPSetting("", ""));
        settingsMap.put("SMTP_AUTHENTICATION_PASSWORD", new SPSetting.ByteSPSetting(0x0, 0x0));
        settingsMap.put("SMTP_AUTH_EMAIL_ADDRESS", new SPSetting.StringSPSetting("", ""));
        settingsMap.put("SMTP_AUTH_DIRECT_SETTING", new SPSetting.ByteSPSetting(0x0, 0x0));

        settingsMap.put("SMTP_ADMIN_EMAIL_ADDRESS", new SPSetting.StringSPSetting("noreply@scanner.example", ""));

        // These two have a default of 2, where most entries here default to 0; the journal target
        // is 1 and the divide-and-send target 0.
        settingsMap.put("SCAN_SETTINGS__PRINT_DELETE_SCANNER_JOURNAL", new SPSetting.ByteSPSetting(0x1, 0x2));
        settingsMap.put("SEND_SETTINGS__DIVIDE_AND_SEND_EMAIL", new SPSetting.ByteSPSetting(0x0, 0x2));
        settingsMap.put("AUTO_SPECIFY_SENDER_NAME", new SPSetting.ByteSPSetting(0x0, 0x0));

        // Each NAT slot from 1 to 10 first gets a GW and an SOP entry. Slots 5 and 6 keep their
        // defaults as target, e.g. slot 5 is 49105/55105 both ways, while slots 1 to 4 and 7 to 10
        // set GW and SOP to one shared target port, such as 11108 for slot 1, with defaults 491NN
        // and 551NN for slot NN.
        if (options.nat) {
            settingsMap.put("NAT_PORT_FORWARD_GW_PORT_5", new SPSetting.StringSPSetting("49105", "49105"));
            settingsMap.put("NAT_PORT_FORWARD_SOP_PORT_5", new SPSetting.StringSPSetting("55105", "55105"));

            settingsMap.put("NAT_PORT_FORWARD_GW_PORT_6", new SPSetting.StringSPSetting("49106", "49106"));
            settingsMap.put("NAT_PORT_FORWARD_SOP_PORT_6", new SPSetting.StringSPSetting("55106", "55106"));


            settingsMap.put("NAT_PORT_FORWARD_GW_PORT_1", new SPSetting.StringSPSetting("11108", "49101"));
            settingsMap.put("NAT_PORT_FORWARD_SOP_PORT_1", new SPSetting.StringSPSetting("11108", "55101"));

            settingsMap.put("NAT_PORT_FORWARD_GW_PORT_2", new SPSetting.StringSPSetting("10010", "49102"));
            settingsMap.put("NAT_PORT_FORWARD_SOP_PORT_2", new SPSetting.StringSPSetting("10010", "55102"));

            settingsMap.put("NAT_PORT_FORWARD_GW_PORT_3", new SPSetting.StringSPSetting("10011", "49103"));
            settingsMap.put("NAT_PORT_FORWARD_SOP_PORT_3", new SPSetting.StringSPSetting("10011", "55103"));

            settingsMap.put("NAT_PORT_FORWARD_GW_PORT_4", new SPSetting.StringSPSetting("10012", "49104"));
            settingsMap.put("NAT_PORT_FORWARD_SOP_PORT_4", new SPSetting.StringSPSetting("10012", "55104"));

            settingsMap.put("NAT_PORT_FORWARD_GW_PORT_7", new SPSetting.StringSPSetting("10013", "49107"));
            settingsMap.put("NAT_PORT_FORWARD_SOP_PORT_7", new SPSetting.StringSPSetting("10013", "55107"));

            settingsMap.put("NAT_PORT_FORWARD_GW_PORT_8", new SPSetting.StringSPSetting("10020", "49108"));
            settingsMap.put("NAT_PORT_FORWARD_SOP_PORT_8", new SPSetting.StringSPSetting("10020", "55108"));

            settingsMap.put("NAT_PORT_FORWARD_GW_PORT_9", new SPSetting.StringSPSetting("10030", "49109"));
            settingsMap.put("NAT_PORT_FORWARD_SOP_PORT_9", new SPSetting.StringSPSetting("10030", "55109"));

            settingsMap.put("NAT_PORT_FORWARD_GW_PORT_10", new SPSetting.StringSPSetting("10040", "49110"));
            settingsMap.put("NAT_PORT_FORWARD_SOP_PORT_10", new SPSetting.StringSPSetting("10040", "55110"));

            // qa is checked first, so with both -qa and -dev only the qa ports apply; qa moves
            // slots 5 and 6 to shared ports 10090 and 10095 and leaves slot 10 at 10040.
            if (options.qa) {
                settingsMap.put("NAT_PORT_FORWARD_GW_PORT_5", new SPSetting.StringSPSetting("10090", "49105"));
                settingsMap.put("NAT_PORT_FORWARD_SOP_PORT_5", new SPSetting.StringSPSetting("10090", "55105"));
                settingsMap.put("NAT_PORT_FORWARD_GW_PORT_6", new SPSetting.StringSPSetting("10095", "49106"));
                settingsMap.put("NAT_PORT_FORWARD_SOP_PORT_6", new SPSetting.StringSPSetting("10095", "55106"));
            } else if (options.dev) {
                settingsMap.put("NAT_PORT_FORWARD_GW_PORT_10", new SPSetting.StringSPSetting("10090", "49110"));
                settingsMap.put("NAT_PORT_FORWARD_SOP_PORT_10", new SPSetting.StringSPSetting("10090", "55110"));

                settingsMap.put("NAT_PORT_FORWARD_GW_PORT_5", new SPSetting.StringSPSetting("49109", "49105"));
                settingsMap.put("NAT_PORT_FORWARD_SOP_PORT_5", new SPSetting.StringSPSetting("55109", "55105"));
                settingsMap.put("NAT_PORT_FORWARD_GW_PORT_6", new SPSetting.StringSPSetting("49105", "49106"));
                settingsMap.put("NAT_PORT_FORWARD_SOP_PORT_6", new SPSetting.StringSPSetting("55105", "55106"));
            }
        }

    }
}
