/*
 * Plain mutable row passed to and from DatabaseHandler. The key is fixed at construction, while
 * both counts may be changed before the row goes back through updateSteplog, which matches on that
 * key.
 */
package com.lorvimex.androidsensor.pedometer;

/**
 * One row of the step log: a local day's key, or one of the service's fixed keys, with a total
 * count and a count for today.
 */
public class StepLog {

    private String date;
    private int stepCount;
    private int stepCountToday;

    public StepLog(String date, int stepCount, int stepCountToday) {
        this.date = date;
        this.stepCount = stepCount;
        this.stepCountToday = stepCountToday;
    }

    public String getDate() {
        return date;
    }

    public int getStepCount() {
        return stepCount;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public int getStepCountToday() {
        return stepCountToday;
    }

    public void setStepCountToday(int stepCountToday) {
        this.stepCountToday = stepCountToday;
    }
}
