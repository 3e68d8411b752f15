// Stand-in for the AWS SDK's region list (com.amazonaws.regions.Regions): the one region the app
// names, with its name as getName().
package com.amazonaws.regions;

public enum Regions {
    US_EAST_1("us-east-1");

    private final String name;

    Regions(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
