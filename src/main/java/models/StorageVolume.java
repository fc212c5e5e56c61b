/*
 * Keeps a volume's path, fixed at construction, beside mutable sizes, a removable flag and a state
 * string. The sizes read 0 until their setters run, so a volume that was never measured reports
 * zero free space.
 */
package models;

/**
 * One storage volume with its sizes in bytes.
 */
public class StorageVolume {
    private final String path;
    private long totalSize;
    private long availableSize;
    private boolean removable;
    private String state;

    public StorageVolume(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getAvailableSize() {
        return availableSize;
    }

    public void setAvailableSize(long availableSize) {
        this.availableSize = availableSize;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    public void setState(String state) {
        this.state = state;
    }
}
