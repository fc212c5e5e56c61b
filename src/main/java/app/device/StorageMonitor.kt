/*
 * Reports device memory and storage sizes in bytes. Memory figures come straight from
 * ActivityManager.MemoryInfo. Storage totals are sums over a volume list that listAllStorage
 * rebuilds on every call: it keeps the non-emulated volumes found by listStorageVolumes through
 * reflection, then appends the data partition unless one of those volumes looks like the same
 * partition. Failures inside the reflection are printed and yield a shorter or empty list, which
 * leaves the data partition as the only entry.
 */
package app.device

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import models.StorageVolume
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

object StorageMonitor {

    @JvmStatic
    fun getAvailableMemory(context: Context): Long {
        val info = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(info)
        return info.availMem
    }

    @JvmStatic
    fun getTotalMemory(context: Context): Long {
        val info = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(info)
        return info.totalMem
    }

    @JvmStatic
    fun getTotalStorage(context: Context): Long {
        // getTotalStorage and getFreeStorage each rebuild the list, so two separate calls may see
        // different volume sets.
        var volumes = listAllStorage(context)
        var totalStorage: Long = 0
        for (sv in volumes) {
            totalStorage += sv.getTotalSize()
        }
        return totalStorage
    }

    @JvmStatic
    fun getFreeStorage(context: Context): Long {
        var volumes = listAllStorage(context)
        var totalUsable: Long = 0
        for (sv in volumes) {
            totalUsable += sv.getAvailableSize()
        }
        return totalUsable
    }

    // Non-emulated volumes, plus the data partition if no volume matches it
    private fun listAllStorage(context: Context): ArrayList<StorageVolume> {
        var dataDir : File = Environment.getDataDirectory()
        // This entry serves both as the fallback volume and as the reference for spotting the
        // internal partition.
        var sv = StorageVolume(dataDir.path);
        sv.setTotalSize(getTotalBytes(dataDir))
        sv.setAvailableSize(getUsableBytes(dataDir))
        sv.setRemovable(false)
        sv.setState(Environment.MEDIA_MOUNTED)
        var volumes = listStorageVolumes(context)
        var volumesList: ArrayList<StorageVolume> = ArrayList<StorageVolume>()
        var hasInternal = false
        for (i in 0 until volumes.size) {
            // Paths containing "/emulated/" are neither kept nor compared.
            if (!volumes[i].getPath().contains("/emulated/")) {
                // Sameness is judged by equal free bytes. For example, a volume with
                // 12,000,000,000 usable bytes matches a data partition reporting 12,000,000,000,
                // so the data entry is not appended.
                if (volumes[i].getAvailableSize() == sv.getAvailableSize()) {
                    hasInternal = true
                }
                volumesList.add(volumes[i])
            }
        }
        if (!hasInternal) {
            volumesList.add(sv)
        }
        return volumesList
    }

    // Uses hidden StorageManager APIs through reflection
    private fun listStorageVolumes(context: Context): ArrayList<StorageVolume> {
        var volumesList: ArrayList<StorageVolume> = ArrayList<StorageVolume>()
        val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        try {
            val getVolumeList: Method = StorageManager::class.java.getMethod("getVolumeList")
            getVolumeList.setAccessible(true)
            val volumes: Array<Any> = getVolumeList.invoke(storageManager) as Array<Any>
            for (volume in volumes) {
                var getPath: Method = volume.javaClass.getMethod("getPath")
                var items = StorageVolume(getPath.invoke(volume) as String)
                var file = File(items.getPath())
                // Volumes whose path is missing or not a directory are skipped entirely.
                if (!file.exists() || !file.isDirectory) {
                    continue
                }
                items.setTotalSize(file.totalSpace)
                items.setAvailableSize(file.usableSpace)
                val isRemovable: Method = volume.javaClass.getMethod("isRemovable")
                // If the state or removable lookup fails, the volume is still added with its
                // sizes, and state and removable stay unset.
                try {
                    var getVolumeState: Method =
                        StorageManager::class.java.getMethod("getVolumeState", String::class.java)
                    items.setState(getVolumeState.invoke(storageManager, items.getPath()) as String)
                    items.setRemovable(isRemovable.invoke(volume) as Boolean)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                volumesList.add(items)
            }
        } catch (ex: NoSuchMethodException) {
            ex.printStackTrace()
        } catch (ex: IllegalArgumentException) {
            ex.printStackTrace()
        } catch (ex: IllegalAccessException) {
            ex.printStackTrace()
        } catch (ex: InvocationTargetException) {
            ex.printStackTrace()
        }
        volumesList.trimToSize()
        return volumesList
    }

    private fun getTotalBytes(file: File): Long {
        val stat = StatFs(file.path)
        // Bytes equal blocks times block size, so 1000 blocks of 4096 bytes give 4,096,000.
        return stat.blockCountLong * stat.blockSizeLong
    }

    private fun getUsableBytes(file: File): Long {
        val stat = StatFs(file.path)
        // Only blocks available to the app are counted, not every free block.
        return stat.availableBlocksLong * stat.blockSizeLong
    }
}
