/*
 * Defines the screens recorded for navigation tracking and turns each one into a readable label.
 * getName switches on the constant and returns a fixed string for most of them. The add-user,
 * duration-selection and pin-entry variants instead join a base label and a detail through
 * buildCompoundName, and the pin-entry ones take their detail from getName of another constant. A
 * constant without a case falls to the default branch, which logs a warning and returns "???".
 */
package com.branetro.analytics;

import android.util.Log;

/**
 * Lists the various screens we want to track navigation through within the application.
 */
public enum AnalyticsScreen
{
    /**
     * The order of these constants does not affect getName, which matches on the constant itself;
     * each new constant needs its own case there or it is labelled "???".
     */
    ABOUT,
    ACCESS_REQUEST,
    ACTIVATION,
    APP_RESTRICTION,
    BLOCK_ALL_APPS,
    DEVICE_DIAGNOSTICS,
    DEVICE_FEATURES,
    DEVICE_INITIALISATION_WIZARD,
    LICENSE_LIST,
    LICENSE_VIEWER,
    LOG_VIEWER,
    NO_PARENT_PIN_HELP,
    PERMISSIONS,
    PERMISSION_DETAIL,
    PIN_ENTRY,
    REQUEST_CHANGE_COMMENT,
    SAFE_NETWORKS,
    SELECT_BORROWER,
    SELECT_OWNER,
    SIGN_UP_WEBVIEW,
    SPLASH,
    USERS,
    WELCOME,
    WHATS_BLOCKED,
    ADD_DEVICE,
    CHANGE_PASSWORD,
    CREATE_PLDT,
    DEVICE_DETAILS,
    DEVICE_DETAILS_TROUBLESHOOTING,
    DEVICE_DETAILS_EDIT_DEVICE,
    DEVICE_DETAILS_EDIT_OWNER,
    EDIT_USER,
    FAMILY,
    PARENT_LIST,
    INSIGHTS,
    MUTE_SETTINGS,
    PASSWORD_RESET,
    PHILIPPINES_SERVICE_PROVIDER_SELECTOR,
    PHILIPPINES_SIGN_UP_REGION_SELECTOR,
    PROFILE_SELECTION,
    SETTINGS,
    SIGN_IN,
    SIGN_UP,
    TELKOMSEL_PLAN_SELECTOR,
    TO_DO,
    TO_DO_DETAILS,
    USER_DETAILS,
    TUTORIAL,
    /**
     * Labels do not always follow the constant names: DEVICE_LOCATIONS gives "Location" and
     * DEVICE_LOCATIONS_UNTRACKED gives "Untracked location".
     */
    DEVICE_LOCATIONS,
    DEVICE_LOCATIONS_UNTRACKED,
    /**
     * CHILD_CREATION is labelled "On-boarding add child", wording not derived from its name.
     */
    CHILD_CREATION,
    DEVICES,

    APPS,
    CONTROLS,
    HOME_NETWORK,
    RED_FLAGS,
    SERVICES,
    SNAPSHOTS,
    USAGE,
    /**
     * USER_CALENDAR and USER_ROUTINES map to "Calendar" and "Routine", dropping the user prefix,
     * while USER_ACTIVITY keeps it as "User activity".
     */
    USER_CALENDAR,
    USER_ROUTINES,
    USER_ACTIVITY,
    SCHOOL_ACTIVITY,
    USER_SCHOOL_ACTIVITY,
    SUBSCRIPTION,
    SUPPORT_CENTRE,

    /**
     * These five constants get two-part labels such as "Add user: Child" or "Duration selection:
     * Mute", built by buildCompoundName rather than written out in full.
     */
    ADD_USER_CHILD,
    ADD_USER_PARENT,
    DURATION_SELECTION_ACCESS_OVERRIDE,
    DURATION_SELECTION_BORROW,
    DURATION_SELECTION_MUTE,

    // Pin Entry page views
    /** Pin entry for accessing settings page */
    PIN_ENTRY_SETTINGS,
    /** Pin entry for accessing user details page */
    PIN_ENTRY_USER_DETAILS,
    /** Pin entry for child creation page */
    PIN_ENTRY_ADD_USER_CHILD,
    /** Pin entry for parent creation page */
    PIN_ENTRY_ADD_USER_PARENT,

    // Registration
    COMPLETE_REGISTRATION,
    ON_BOARDING_WELCOME,
    /**
     * The Maxis entries put the carrier first in their labels, so SIGN_UP_MOBILE_NUMBER_MAXIS
     * gives "Maxis sign up mobile number".
     */
    SIGN_UP_MOBILE_NUMBER_MAXIS,
    PLAN_SIGN_UP_MAXIS,
    TAC_MAXIS,
    TAC_MAXIS_INFO,

    /**
     * UNKNOWN has no case in getName, so it always reaches the default branch, logging a warning
     * and returning "???".
     */
    UNKNOWN;

    /**
     * Every path through the switch, including the default, assigns name before it is returned, so
     * the result is never null.
     */
    public String getName()
    {
        String name;
        // Each case sets name and then breaks; without the break the following case would
        // overwrite the label.
        switch (this) {
            case ABOUT:
                name = "About";
                break;
            case ACCESS_REQUEST:
                name = "Access request";
                break;
            case ACTIVATION:
                name = "Activation";
                break;
            case APP_RESTRICTION:
                name = "App restriction";
                break;
            case BLOCK_ALL_APPS:
                name = "Block all apps";
                break;
            case DEVICE_DIAGNOSTICS:
                name = "Device diagnostics";
                break;
            case DEVICE_FEATURES:
                name = "Device features";
                break;
            case DEVICE_INITIALISATION_WIZARD:
                name = "Device initialisation wizard";
                break;
            case LICENSE_LIST:
                name = "License list";
                break;
            case LICENSE_VIEWER:
                name = "License viewer";
                break;
            case LOG_VIEWER:
                name = "Log viewer";
                break;
            case NO_PARENT_PIN_HELP:
                name = "No Parent Pin help";
                break;
            case PERMISSIONS:
                name = "Permissions";
                break;
            case PERMISSION_DETAIL:
                name = "Permission detail";
                break;
            case PIN_ENTRY:
                name = "Pin entry";
                break;
            case REQUEST_CHANGE_COMMENT:
                name = "Request change comment";
                break;
            case SAFE_NETWORKS:
                name = "Safe networks";
                break;
            case SELECT_BORROWER:
                name = "Select borrower";
                break;
            case SELECT_OWNER:
                name = "Select owner";
                break;
            case SIGN_UP_WEBVIEW:
                name = "Sign up webview";
                break;
            case SPLASH:
                name = "Splash";
                break;
            case USERS:
                name = "Users";
                break;
            case WELCOME:
                name = "Welcome";
                break;
            case WHATS_BLOCKED:
                name = "What's blocked";
                break;
            case ADD_DEVICE:
                name = "Add device";
                break;
            case CHANGE_PASSWORD:
                name = "Change password";
                break;
            case CREATE_PLDT:
                // The label adds "account", which the constant name does not carry.
                name = "Create PLDT account";
                break;
            case DEVICE_DETAILS:
                name = "Device details";
                break;
            case DEVICE_DETAILS_TROUBLESHOOTING:
                name = "Device details troubleshooting";
                break;
            case EDIT_USER:
                name = "Edit user";
                break;
            case FAMILY:
                name = "Family";
                break;
            case INSIGHTS:
                name = "Insights";
                break;
            case MUTE_SETTINGS:
                name = "Mute Settings";
                break;
            case PASSWORD_RESET:
                name = "Password reset";
                break;
            case PHILIPPINES_SERVICE_PROVIDER_SELECTOR:
                name = "Philippines service provider selector";
                break;
            case PHILIPPINES_SIGN_UP_REGION_SELECTOR:
                name = "Philippines sign up region selector";
                break;
            case PROFILE_SELECTION:
                name = "Profile selection";
                break;
            case SETTINGS:
                name = "Settings";
                break;
            case SIGN_IN:
                name = "Sign in";
                break;
            case SIGN_UP:
                name = "Sign up";
                break;
            case TELKOMSEL_PLAN_SELECTOR:
                name = "Telkomsel plan selector";
                break;
            case TO_DO:
                name = "To do";
                break;
            case TO_DO_DETAILS:
                name = "To do details";
                break;
            case USER_DETAILS:
                name = "User details";
                break;
            case APPS:
                name = "Apps";
                break;
            case CONTROLS:
                name = "Controls";
                break;
            case RED_FLAGS:
                name = "Red flags";
                break;
            case SERVICES:
                name = "Services";
                break;
            case SNAPSHOTS:
                name = "Snapshots";
                break;
            case USAGE:
                name = "Usage";
                break;
            case USER_CALENDAR:
                name = "Calendar";
                break;
            case USER_ROUTINES:
                name = "Routine";
                break;
            case USER_ACTIVITY:
                name = "User activity";
                break;
            case DEVICE_LOCATIONS:
                name = "Location";
                break;
            case DEVICE_LOCATIONS_UNTRACKED:
                name = "Untracked location";
                break;
            case USER_SCHOOL_ACTIVITY:
                name = "User school activity";
                break;
            case SUBSCRIPTION:
                name = "Subscription";
                break;
            case DEVICES:
                name = "Devices";
                break;
            case ADD_USER_CHILD:
                // Yields "Add user: Child"; the parent case below gives "Add user: Parent".
                name = buildCompoundName("Add user", "Child");
                break;
            case ADD_USER_PARENT:
                name = buildCompoundName("Add user", "Parent");
                break;
            case DURATION_SELECTION_ACCESS_OVERRIDE:
                name = buildCompoundName("Duration selection", "Access override");
                break;
            case DURATION_SELECTION_BORROW:
                name = buildCompoundName("Duration selection", "Borrow");
                break;
            case DURATION_SELECTION_MUTE:
                name = buildCompoundName("Duration selection", "Mute");
                break;
            case PIN_ENTRY_SETTINGS:
                // The detail comes from calling getName on another constant, so this yields "Pin
                // entry: Settings", and changing the SETTINGS label changes this one too.
                name = buildCompoundName("Pin entry", SETTINGS.getName());
                break;
            case PIN_ENTRY_USER_DETAILS:
                name = buildCompoundName("Pin entry", USER_DETAILS.getName());
                break;
            case PIN_ENTRY_ADD_USER_CHILD:
                // ADD_USER_CHILD's label is itself compound, so this nests two levels and gives
                // "Pin entry: Add user: Child"; the recursion stops because that case does not
                // call getName again.
                name = buildCompoundName("Pin entry", ADD_USER_CHILD.getName());
                break;
            case PIN_ENTRY_ADD_USER_PARENT:
                name = buildCompoundName("Pin entry", ADD_USER_PARENT.getName());
                break;
            case COMPLETE_REGISTRATION:
                name = "Complete registration";
                break;
            case ON_BOARDING_WELCOME:
                name = "On-boarding welcome";
                break;
            case CHILD_CREATION:
                name = "On-boarding add child";
                break;
            case SUPPORT_CENTRE:
                name = "Support centre";
                break;
            case TUTORIAL:
                name = "Tutorial";
                break;
            case PARENT_LIST:
                name = "Parent list";
                break;
            case HOME_NETWORK:
                name = "Home network";
                break;
            case DEVICE_DETAILS_EDIT_DEVICE:
                name = "Device details edit device";
                break;
            case DEVICE_DETAILS_EDIT_OWNER:
                name = "Device details edit owner";
                break;
            case SCHOOL_ACTIVITY:
                name = "School activity";
                break;
            case SIGN_UP_MOBILE_NUMBER_MAXIS:
                name = "Maxis sign up mobile number";
                break;
            case PLAN_SIGN_UP_MAXIS:
                name = "Maxis plan sign up";
                break;
            case TAC_MAXIS:
                name = "Maxis TAC";
                break;
            case TAC_MAXIS_INFO:
                name = "Maxis TAC info";
                break;
            // Of the constants declared here, only UNKNOWN lacks a case and reaches this branch.
            default:
                // The caller still gets a placeholder label instead of an exception, so a missing
                // case shows up only as "???" plus this log warning.
                Log.w(null, "unknown AnalyticsScreen type's name was used");
                name = "???";
        }

        return name;
    }

    /**
     * Joins two label parts with a colon and a space, e.g. ("Duration selection", "Borrow") gives
     * "Duration selection: Borrow"; a null part would be formatted as the text "null".
     */
    private static String buildCompoundName(String baseName, String additionalName)
    {
        return String.format("%s: %s", baseName, additionalName);
    }
}
