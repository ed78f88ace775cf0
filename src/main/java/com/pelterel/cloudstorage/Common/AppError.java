/*
 * Defines the app's error categories and a value object that carries one of them. Each Type
 * constant binds a display string, the id of a string-array resource for the user-facing message
 * and a numeric code. An AppError pairs a Type with an origin, a code and a description, either
 * copied from the Type or supplied by the caller. getInfoString turns any instance, or null, into
 * multi-line text for logging.
 */
package com.pelterel.cloudstorage.Common;

import com.pelterel.cloudstorage.R;

public class AppError {

    /**
     * Codes run from 0 to 34 in declaration order, one per constant. Several constants share
     * R.array.err_general, so the resource id alone does not identify the type.
     */
    public enum Type {

        //Global
        UNDEFINED                   ("TYPE_UNDEFINED", R.array.err_general, 0),
        NETWORK_CONNECTION          ("TYPE_NETWORK_CONNECTION", R.array.err_general, 1),
        SERVER_REQUEST              ("TYPE_SERVER_REQUEST", R.array.err_general, 2),
        RESPONSE_BODY               ("TYPE_RESPONSE_BODY", R.array.err_general, 3),
        API_RETURN                  ("TYPE_API_RETURN", R.array.err_general, 4),
        REFRESH_TOKEN               ("TYPE_REFRESH_TOKEN", R.array.err_general, 5),
        UI_ERROR                    ("TYPE_UI", R.array.err_general, 6),
        JSON_INVALID                ("TYPE_JSON_INVALID", R.array.err_general, 7),
        INVALID_PROXY_ERROR         ("INVALID_PROXY_ERROR", R.array.err_general, 8),
        INVALID_DB_KEY              ("INVALID_DB_KEY", R.array.err_general, 9),
        NON_BSS_SSS                 ("NON_BSS_SSS", R.array.err_non_bss, 10),
        NON_PREPAID                 ("NON_PREPAID", R.array.err_non_prepaid, 11),
        INVALID_PIN                 ("INVALID_PIN", R.array.err_invalid_pin, 12),
        NO_NETWORK                  ("NO_NETWORK", R.array.no_network, 13),
        NON_SMC_SIM                 ("NON_SMC_SIM", R.array.err_non_smc_sim, 14),
        MINOR_UPGRADE               ("MINOR_UPDATE", R.array.minor_upgrade, 15),
        MAJOR_UPGRADE               ("MAJOR_UPGRADE", R.array.major_upgrade, 16),
        INVALID_MSISDN_FORMAT       ("INVALID_MSISDN_FORMAT", R.array.invalid_msisdn_format, 17),
        NO_CHOSEN_PLAN              ("NO_CHOSEN_PLAN", R.array.no_chosen_plan, 18),
        UN_SUBSCRIBE                ("UN_SUBSCRIBE", R.array.un_subscribe, 19),
        INVALID_FILENAME            ("INVALID_FILENAME", R.array.invalid_filename, 20),
        CANNOT_VIEW_ONLINE          ("CANNOT_VIEW_ONLINE", R.array.cannot_view_online, 21),
        UNEXPECTED_ERROR_FILENAME   ("UNEXPECTED_ERROR_FILENAME", R.array.unexpected_error_in_getting_filename, 22),
        DUPLICATE_LOCAL_FILENAME    ("DUPLICATE_LOCAL_FILENAME", R.array.duplicate_local_filename, 23),
        INVALID_MSISDN              ("INVALID_MSISDN", R.array.invalid_msisdn, 24),
        INVALID_SERVICE_SUBSCRIBED    ("INVALID_SERVICE_SUBSCRIBED", R.array.invalid_service_subscribed, 25),
        INVALID_INSUFFICIENT_BALANCE  ("INVALID_INSUFFICIENT_BALANCE", R.array.insufficient_balance, 26),
        INVALID_FILE_NAME_LENGTH      ("INVALID_FILE_NAME_LENGTH", R.array.invalid_filename_length, 27),
        DATA_USAGE_EXCEED_DOWNGRADE_LIMIT    ("DATA_USAGE_EXCEED_DOWNGRADE_LIMIT", R.array.data_usage_exceed_downgrade_limit, 28),
        DOWNLOAD_PERMISSION           ("DOWNLOAD_PERMISSION", R.array.download_permission, 29),
        FILE_SIZE_TOO_LARGE           ("FILE_SIZE_TOO_LARGE", R.array.file_size_too_large, 30),
        DUPLICATE_UPLOAD_FILENAME     ("DUPLICATE_UPLOAD_FILENAME", R.array.duplicate_upload_filename, 31),
        NON_BSS_SSS_REQUEST_PIN       ("NON_BSS_SSS_REQUEST_PIN", R.array.err_request_pin_non_bss, 32),
        NO_ENOUGH_SPACE               ("NO_ENOUGH_SPACE", R.array.err_no_enough_space, 33),
        HAS_PENDING_DEACTIVATE_PLAN_IN_SMC ("HAS_PENDING_DEACTIVATE_PLAN_IN_SMC", R.array.err_general, 34);


        /**
         * Returned by toString, and it does not always match the constant name: UI_ERROR yields
         * "TYPE_UI" and MINOR_UPGRADE yields "MINOR_UPDATE", so Type.valueOf(type.toString())
         * fails for such constants.
         */
        private String stringValue;
        private int    resId;
        private int    code;

        Type(String stringValue, int resId, int code) {
            this.stringValue = stringValue;
            this.resId = resId;
            this.code = code;
        }

        public int getResourceId()      { return resId; }
        public int getCode()            { return code; }

        @Override
        public String toString() {
            return stringValue;
        }
    }

    private Type     mType = Type.UNDEFINED;
    private String  mOrigin = null;
    private int     mCode = 0;
    private String  mDescription = null;

    /**
     * Fills every field from the type, with origin fixed to "Android", so new
     * AppError(Type.INVALID_PIN) carries code 12 and description "INVALID_PIN".
     */
    public AppError(Type type) {
        mType = type;
        mOrigin = "Android";
        mCode = type.getCode();
        mDescription = type.toString();
    }

    /**
     * Stores the values as given, so the code and description need not agree with the type's own
     * code and string.
     */
    public AppError(Type type, String origin, int code, String description) {
        mType = type;
        mOrigin = origin;
        mCode = code;
        mDescription = description;
    }

    // Getter methods
    public Type getType() { return mType; }
    public String getOrigin() { return new String(mOrigin); }
    /**
     * A null description can only come through the four-argument constructor, and it is reported
     * as an empty string.
     */
    public String getDescription() {
        if (null == mDescription) return "";
        return new String(mDescription);
    }
    /**
     * Returns the type's string-array resource id, not message text, so callers must resolve it
     * through the resources.
     */
    public int getErrorMessage() {
        return mType.getResourceId();
    }
    public int getCode() { return mCode; }

    /**
     * Builds a bracketed block with one indented line each for type, code, origin and description,
     * e.g. "Error:[\n   Type [NO_NETWORK]\n   Code [13]\n   Origin [Android]\n   Desc
     * [NO_NETWORK]\n]" for new AppError(Type.NO_NETWORK), while a null argument gives "<null>".
     */
    public static String getInfoString(AppError error) {
        if (null == error) return "<null>";

        StringBuilder sb = new StringBuilder();
        sb.append("Error:[");
        sb.append("\n   Type [");
        sb.append(error.getType());
        sb.append("]");

        sb.append("\n   Code [");
        sb.append(error.getCode());
        sb.append("]");

        sb.append("\n   Origin [");
        sb.append(error.getOrigin());
        sb.append("]");

        sb.append("\n   Desc [");
        sb.append(error.getDescription());
        sb.append("]");

        sb.append("\n]");
        return sb.toString();
    }



}
