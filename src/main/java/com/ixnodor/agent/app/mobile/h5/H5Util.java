package com.ixnodor.agent.app.mobile.h5;

// SKELETON: the H5 work adds the rest.
public class H5Util {
    public static String web_url = "";
    public static boolean isExitH5Page = false;
}
