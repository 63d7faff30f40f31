/*
 * Contract for recovering tab titles and colors, with onDestroy for cleanup.
 */
package com.evtalor.interfaces;

public interface HomeService {
        void recoverTitleTabs();

    void recoverColorTabs();

    void onDestroy();
}
