package com.dorderia;

import sdk.core.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * DorderiaActionMetaData is a set of information that can be collected as a part of
 * analyzing user actions.
 * <p/>
 * This class extends JSONObject.
 * <p/>
 * A named field is a pair of name and string value that can be set using helper methods.
 */

public class DorderiaActionMetaData extends JSONObject {
  public static final String KEY_ACTION_TYPE = "Action Type";
  public static final String KEY_ACTION_DETAILS = "Action Details";
  public static final String KEY_ACTION_METRIC = "Action Metric";
  public static final String KEY_ACTION_LENGTH = "Action Length";

  /**
   * Keys are the literal strings above, spaces included. A null value leaves any earlier value for
   * the field unchanged, since putOpt only stores non-null values.
   */
  private void set(String Field, String value) {
    try {
        putOpt(Field, value);
    } catch(JSONException e) {
      SdkUtils.logError("Value for Field " + Field + " is a non-finite number.");
    }
  }

  /**
   * Sets string value for "Action Type" field
   *
   * @param   value the value to be set
   */
  public void setActionType(String value) {
    set(KEY_ACTION_TYPE, value);
  }

  /**
   * Sets string value for "Action Details" field
   *
   * @param  value the value to be set
   */
  public void setActionDetails(String value) {
      set(KEY_ACTION_DETAILS, value);
  }

  /**
   * Sets string value for "Action Metric" field
   * @param value  the value to be set
   */
  public void setActionMetric(String value) {
        set(KEY_ACTION_METRIC, value);
  }

  /**
   * Sets string value for "Action Length" field
   *
   * @param value the value to be set
   */
  public void setActionLength(String value) {
        set(KEY_ACTION_LENGTH, value);
  }

}
