package com.evtalor.events;

import java.util.List;

/**
 * Posted on the bus once the tab titles are read from the resources.
 */
public class LoadTitleTabsDisk {

    private List<String> titleTabs;

    public LoadTitleTabsDisk(List<String> titleTabs) {
        this.titleTabs = titleTabs;
    }

    public List<String> getTitleTabs() {
        return titleTabs;
    }
}
