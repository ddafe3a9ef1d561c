package com.VelteRia.myapplication;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Part of the Android host (Robolectric), which has no print service: it takes each print job the
 * app starts and keeps its name.
 */
@Implements(PrintManager.class)
public class PrintJobs {
    static final List<String> started = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        started.add(printJobName);
        return null;
    }
}
