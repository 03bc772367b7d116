/*
 * Declares one no-argument callback, onClickHide, for implementers to supply.
 */
package com.syrino.wss.ui.main;

public interface HideNUnhide {
    void onClickHide();
}
