package com.fenratix.circleback.mxlookup;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * This class is an asynchronous task used to perform an MX lookup on the domain of the email address we are trying to
 * connect. This is needed to determine what type of account is actually being connected based on the exchange servers
 * and domains supporting that lookup.
 */
public class CBMXLookupTask extends AsyncTask<String, Integer, Integer>
{
    public static final int TYPE_NONE = 0;
    public static final int TYPE_GOOGLE = 1;
    public static final int TYPE_MICROSOFT = 2;
    public static final int TYPE_EXCHANGE = 3;
    public static final int TYPE_YAHOO = 4;

    /**
     * Collects hostnames from the MX, SRV and CNAME lookups below. An AsyncTask runs only once, so
     * the list never carries over between runs.
     */
    private final List<String> targets = new ArrayList<String>();

    /**
     * Returns the account type of the given domain. Types are defined by {@code TYPE_NONE}, {@code TYPE_GOOGLE},
     * {@code TYPE_MICROSOFT}, {@code TYPE_EXCHANGE}, and {@code TYPE_YAHOO}.
     *
     * @param params a list of string parameters, of which only the first is used.
     * @return the account type
     */
    @Override
    protected Integer doInBackground(String... params)
    {
        // Only TextParseException is caught. If the domain cannot be parsed, targets stays empty
        // and the result is TYPE_NONE.
        try
        {
            Lookup lookup = new Lookup(params[0], Type.MX);
            Record[] records = lookup.run();
            // run() gives null when no records are found, so each lookup checks for null before
            // iterating.
            if (records != null)
            {
                for (Record record : records)
                {
                    MXRecord mxRecord = (MXRecord)record;
                    String target = mxRecord.getTarget().toString();
                    targets.add(target);
                }
            }

            // The SRV autodiscover query runs even when MX records were found, and its targets are
            // appended after the MX targets.
            lookup = new Lookup("_autodiscover._tcp." + params[0], Type.SRV);
            records = lookup.run();
            if (records != null)
            {
                for (Record record : records)
                {
                    SRVRecord srvRecord = (SRVRecord)record;
                    targets.add(srvRecord.getTarget().toString());
                }
            }
            else
            {
                // The CNAME query is tried only when the SRV query returned nothing.
                lookup = new Lookup("autodiscover." + params[0], Type.CNAME);
                records = lookup.run();
                if (records != null)
                {
                    targets.add("autodiscover" + params[0]);
                }
            }
        }
        catch (TextParseException e)
        {
            e.printStackTrace();
        }

        // Targets are checked in insertion order (MX first) and the first match wins. Within one
        // target, Google is tested before Microsoft, Exchange and Yahoo.
        for (String target : targets)
        {
            if (target.toLowerCase().contains("googlemail.com") || target.toLowerCase().contains("aspmx.l.google.com") || target.toLowerCase().contains("smtp-in.l.google.com"))
            {
                return TYPE_GOOGLE;
            }
            else if (target.toLowerCase().contains("protection.outlook.com") || target.toLowerCase().contains("hotmail.com") || target.toLowerCase().contains("microsoftonline.com"))
            {
                return TYPE_MICROSOFT;
            }
            else if (target.toLowerCase().contains("exch1") || target.toLowerCase().contains("exch2") || target.toLowerCase().contains("autodiscover" + params[0]))
            {
                return TYPE_EXCHANGE;
            }
            else if (target.toLowerCase().contains("yahoodns.net"))
            {
                return TYPE_YAHOO;
            }
        }

        return TYPE_NONE;
    }
}
