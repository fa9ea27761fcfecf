package net.jalrotro.enums;

/**
 * The keys of a request's text form (see DataRequest). REST query parameters are these names in
 * lower case.
 */
public enum ReqArg {
    MSG_CODE, ID, SEC, REQ, ROOT, EXP, STRIKE, RIGHT, START_DATE, END_DATE, MS_OF_DAY, VERSION
}
