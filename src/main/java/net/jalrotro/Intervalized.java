/*
 * Declares calls to feed ticks by time of day, roll or reset days, and read per-day ticks.
 */
package net.jalrotro;

public interface Intervalized {
    Tick getOut(int dateEpochDay);
    void onTick(Tick tick, int ms_of_day);
    void reset();
    Tick noDataTick(int ms_of_day, int nDaysSinceJan1st1993);
    void newDay();
}
