/*
 * Holds four integer percents that are set one by one and summed for display. Any part left unset
 * stays 0 and adds nothing to the sum.
 */
package models;

/**
 * CPU percents parsed from one summary line of "top".
 */
public class CpuStats {
    private int userPercent;
    private int systemPercent;
    private int iowPercent;
    private int irqPercent;

    public void setUserPercent(int userPercent) {
        this.userPercent = userPercent;
    }

    public void setSystemPercent(int systemPercent) {
        this.systemPercent = systemPercent;
    }

    public void setIowPercent(int iowPercent) {
        this.iowPercent = iowPercent;
    }

    public void setIrqPercent(int irqPercent) {
        this.irqPercent = irqPercent;
    }

    /**
     * The CPU in use: the sum of the four percents.
     */
    public int displayValue() {
        // User 12, system 5, iow 1 and irq 0 give 18, and the sum is not clamped.
        return userPercent + systemPercent + iowPercent + irqPercent;
    }
}
