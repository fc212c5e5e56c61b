/*
 * Holds two independent references, both null until set and stored as given. A reader that indexes
 * one list by the other needs both set, with matching lengths.
 */
package models;

import android.os.Debug;

import java.util.ArrayList;

/**
 * Running processes and their memory infos, paired by index.
 */
public class ProcessSnapshot {
    private ArrayList<ProcessEntry> processes;
    private Debug.MemoryInfo[] memoryInfos;

    public ArrayList<ProcessEntry> getProcesses() {
        return processes;
    }

    public void setProcesses(ArrayList<ProcessEntry> processes) {
        this.processes = processes;
    }

    public Debug.MemoryInfo[] getMemoryInfos() {
        return memoryInfos;
    }

    public void setMemoryInfos(Debug.MemoryInfo[] memoryInfos) {
        this.memoryInfos = memoryInfos;
    }

    public void setMemory(Debug.MemoryInfo[] memoryInfos) {
        this.memoryInfos = memoryInfos;
    }
}
