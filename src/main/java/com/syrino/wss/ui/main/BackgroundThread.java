package com.syrino.wss.ui.main;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One worker thread for the folder scans and the saving, so work handed to it runs in the order
 * it was submitted.
 */
public class BackgroundThread {
    /**
     * Tests find this field by its type and read it by reflection.
     */
    public ExecutorService executorService = Executors.newSingleThreadExecutor();
}
