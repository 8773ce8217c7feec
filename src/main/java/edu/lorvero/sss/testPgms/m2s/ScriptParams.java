/*
 * Holds the mutable settings that the m2s panels write and generation reads: time mode and LST
 * start, the loaded scheduling block, initial pointing (180 and 45 by default), station ids,
 * output directory and the validation flag.
 */
package edu.lorvero.sss.testPgms.m2s;

import edu.lorvero.sss.measure.Angle;
import edu.lorvero.sss.measure.LocalSiderealTime;
import edu.lorvero.sss.model.project.SchedulingBlock;

import java.io.File;
import java.util.SortedSet;
import java.util.TreeSet;

class ScriptParams {

    static final int TIME_TYPE_DUR = 0;
    static final int TIME_TYPE_LST = 1;
    static final int TIME_TYPE_UTC = 2;

    /**
     * Duration mode makes generation pass a null iteration start; the LST and UTC modes both use
     * timeLst.
     */
    int timeType = TIME_TYPE_DUR;
    LocalSiderealTime timeLst = new LocalSiderealTime();
    SchedulingBlock schedBlock = null;

    Angle   telescopeAzimuth   = new Angle("180.0");
    Angle   telescopeElevation = new Angle("45.0");
    boolean mimicExecutor      = false;

    SortedSet<Integer> stationIds = new TreeSet<Integer>();
    File outputDirectory = null;

    boolean performValidation = true;
}
