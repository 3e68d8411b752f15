package com.example.bill_hu.xpower.cloud;

import com.amazonaws.regions.Regions;

//global variables that shared by all class

/**
 * A class for containing all of the global static variables and shared in the remote project
 */

public class AwsRegionConfig {
    /**
     * Region constant shared by any class that reads this field.
     */
    public static final Regions REGION = Regions.US_EAST_1;
}
