package com.fenratix.circleback.util;

import com.fenratix.circleback.core.CBExternalPrincipalsManager;

public class CBSigCapUtils {
    /**
     * Reverse lookup by value: a linear scan that returns the first key in keySet order, or -1
     * when nothing matches.
     */
    public static int getKeyFromValueScan(int value) {
        for (int o : CBExternalPrincipalsManager.SCAN.keySet()) {
            if (CBExternalPrincipalsManager.SCAN.get(o).equals(value)) {
                return o;
            }
        }
        return -1;
    }

    /**
     * Same reverse lookup over SCAN_CONTEXT, with String values compared by equals.
     */
    public static int getKeyFromValueScanContext(String value) {
        for (int o : CBExternalPrincipalsManager.SCAN_CONTEXT.keySet()) {
            if (CBExternalPrincipalsManager.SCAN_CONTEXT.get(o).equals(value)) {
                return o;
            }
        }
        return -1;
    }

    /**
     * Returns an int indicating the type of the given domain name.
     *
     * @param name domain name ("google", "microsoft", "exchange", "yahoo" or "none")
     * @return int representing the domain type; 0 for "none" and unknown names
     */
    public static int domainType(String name) {
        // A String switch throws on a null name, and matching is case-sensitive.
        switch (name) {
            case "yahoo":
                return 4;

            case "google":
                return 1;

            case "microsoft":
                return 2;

            case "exchange":
                return 3;

            case "none":
            default:
                return 0;
        }
    }

    /**
     * Returns an String indicating the account name from the sync of the person
     *
     * @param accountType account type to look up
     * @return String representing the account name from the sync, or an empty string
     */
    public static String accountName(int accountType) {
        // Codes come in blocks of a base code plus 1-4 for further accounts, e.g. 12 gives
        // "Gmail2" and 262 gives "Exchange2". Unlisted codes give "".
        String name = "";
        switch (accountType) {
            case 40:
                name = "Twitter";
                break;
            case 50:
                name = "Yahoo";
                break;
            case 10:
                name = "Gmail";
                break;
            case 11:
                name = "Gmail1";
                break;
            case 12:
                name = "Gmail2";
                break;
            case 13:
                name = "Gmail3";
                break;
            case 14:
                name = "Gmail4";
                break;
            case 260:
                name = "Exchange";
                break;
            case 261:
                name = "Exchange1";
                break;
            case 262:
                name = "Exchange2";
                break;
            case 263:
                name = "Exchange3";
                break;
            case 264:
                name = "Exchange4";
                break;
            case 320:
                name = "MicrosoftGraph";
                break;
            case 321:
                name = "MicrosoftGraph1";
                break;
            case 322:
                name = "MicrosoftGraph2";
                break;
            case 323:
                name = "MicrosoftGraph3";
                break;
            case 324:
                name = "MicrosoftGraph4";
                break;
        }
        return name;
    }

    /**
     * Returns an String indicating the account name from the sync of the person for the server use
     *
     * @param modifiedAccountName account type to look up
     * @return String representing the account name from the sync
     */
    public static String accountNameModified(int modifiedAccountName) {
        // Collapses account codes into server names. The domainType values 1, 2 and 3 are listed,
        // but 4 is not and yields "none". Yahoo matches only 50.
        switch (modifiedAccountName) {
            case 1:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
                return "gmail";
            case 3:
            case 260:
            case 261:
            case 262:
            case 263:
            case 264:
            case 280:
            case 281:
            case 282:
            case 283:
            case 284:
                return "exchange";
            case 2:
            case 320:
            case 321:
            case 322:
            case 323:
            case 324:
            case 330:
            case 331:
            case 332:
            case 333:
            case 334:
                return "msgraph";
            case 50:
                return "yahoo";
            case 40:
                return "twitter";
            default:
                return "none";
        }
    }
}
