/*
 * Wraps one step count, set in the constructor and read through a getter.
 */
package app.search.model;

public class StepInfo {

    public int stepCount;

    public StepInfo(int stepCount){
        this.stepCount = stepCount;
    }

    public int getStepCount()
    {
        return this.stepCount;
    }
}
