/*
 * Scans shared storage for large files, downloads, orphan OBB files and WhatsApp sent files, then
 * shows a summary label for each category that has entries; tapping a label opens a list screen
 * for that category. onCreate wires the views, launches getData on an IO coroutine scope and then
 * asks for storage access. getData works in three steps: it shows the progress bar on Main, runs
 * the StorageScanner queries on IO while summing file sizes, and then sets each label's visibility
 * and text back on Main. For each category, the SDK level decides whether DocumentFile or File
 * results are used. The scan is launched before the permission request, so any later scan comes
 * from tapping tvAnalyze.
 */
package com.obneren.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import app.device.StorageScanner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.obneren.R
import com.obneren.obneRenApp
import java.io.File

/**
 * The scan results live in fields rather than locals because getData fills them on the IO
 * dispatcher and reads them again in the later Main block.
 */
class AnalyzeDeviceActivity : Activity() {

    /**
     * Each category keeps a pair of nullable lists. The Scoped list is filled on API 29 (Q) and
     * above, and the Legacy list below that. The other list in the pair stays null, and the
     * display step counts a null list as zero entries.
     */
    private var bigFilesScoped: ArrayList<DocumentFile>? = null
    private var bigFilesLegacy: ArrayList<File>? = null

    private var whatsappFilesScoped: ArrayList<DocumentFile>? = null
    private var whatsappFilesLegacy: ArrayList<File>? = null

    private var downloadsScoped: ArrayList<DocumentFile>? = null
    private var downloadsLegacy: ArrayList<File>? = null

    private var obbFilesScoped: ArrayList<DocumentFile>? = null
    private var obbFilesLegacy: ArrayList<File>? = null

    /**
     * getData's Main blocks write to these views. They are assigned in onCreate before the first
     * launch, so they are always initialised by the time a scan touches them.
     */
    private lateinit var tvBigFiles: TextView
    private lateinit var tvWhatsappFiles: TextView
    private lateinit var tvDownloadsFiles: TextView
    private lateinit var tvObbFiles: TextView
    private lateinit var pbLoading: ProgressBar
    private lateinit var tvAnalyze: TextView
    // Cancelled in onDestroy, so a running scan stops with the screen.
    private val scope = CoroutineScope(Dispatchers.IO)

    companion object {
    }

    override fun onDestroy() {
        // The scope is cancelled before the activity is torn down. A scan still running on this
        // scope is cancelled with the screen instead of outliving it.
        scope.cancel()
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        // The exit animation is set after super.finish so that it applies to this activity's
        // closing transition.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.left_to_right_out)
    }

    /**
     * All views are looked up and assigned before the first scope.launch, because getData
     * dereferences the lateinit views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.analyze_device_activity)

        // Find the Toolbar view inside the activity layout
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.navigationIcon = ContextCompat.getDrawable(this,R.drawable.vector_arrow_angle_left)
        // The toolbar's navigation icon acts as the back button.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        findViewById<TextView>(R.id.tv_title_analyze).typeface = obneRenApp.typeface

        //region Big files
        tvBigFiles = findViewById<TextView>(R.id.tv_big_files)
        tvBigFiles.typeface = obneRenApp.typeface
        // Each category label starts hidden; only getData makes it visible, and only when its list
        // is non-empty.
        tvBigFiles.visibility = View.GONE
        tvBigFiles.setOnClickListener {
            val intent = Intent(applicationContext, FilesActivity::class.java)
            // content_type picks which list FilesActivity shows. In this class, 0 is sent for big
            // files, 1 for downloads, 2 for WhatsApp, 3 for APKs and 4 for OBBs.
            intent.putExtra("content_type", 0)
            startActivity(intent)
            overridePendingTransition(R.anim.right_to_left_in, R.anim.abc_fade_out)
        }
        //endregion

        //region WhatsApp
        tvWhatsappFiles = findViewById<TextView>(R.id.tv_whatsapp_files)
        tvWhatsappFiles.typeface = obneRenApp.typeface
        tvWhatsappFiles.visibility = View.GONE
        tvWhatsappFiles.setOnClickListener {
            val intent = Intent(applicationContext, FilesActivity::class.java)
            intent.putExtra("content_type", 2)
            startActivity(intent)
            overridePendingTransition(R.anim.right_to_left_in, R.anim.abc_fade_out)
        }
        //endregion

        //region Downloads
        tvDownloadsFiles = findViewById<TextView>(R.id.tv_downloads_files)
        tvDownloadsFiles.typeface = obneRenApp.typeface
        tvDownloadsFiles.visibility = View.GONE
        tvDownloadsFiles.setOnClickListener {
            val intent = Intent(applicationContext, FilesActivity::class.java)
            intent.putExtra("content_type", 1)
            startActivity(intent)
            overridePendingTransition(R.anim.right_to_left_in, R.anim.abc_fade_out)
        }
        //endregion

        //region OBBs
        tvObbFiles = findViewById<TextView>(R.id.tv_obb_files)
        tvObbFiles.typeface = obneRenApp.typeface
        tvObbFiles.visibility = View.GONE
        tvObbFiles.setOnClickListener {
            val intent = Intent(applicationContext, FilesActivity::class.java)
            intent.putExtra("content_type", 4)
            startActivity(intent)
            overridePendingTransition(R.anim.right_to_left_in, R.anim.abc_fade_out)
        }
        //endregion

        //region Duplicate files
        val tvDuplicateFiles = findViewById<TextView>(R.id.tv_duplicated_files)
        tvDuplicateFiles.typeface = obneRenApp.typeface
        tvDuplicateFiles.setOnClickListener {
            val intent = Intent(applicationContext, DuplicatedFilesActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.right_to_left_in, R.anim.abc_fade_out)
        }
        // The duplicate and APK labels are not driven by the scan. They are always visible with
        // fixed text, so they can be tapped while a scan is still running.
        tvDuplicateFiles.visibility = View.VISIBLE
        tvDuplicateFiles.text = getString(R.string.analysis_duplicated)
        //endregion

        //region APK files
        val tvApks = findViewById<TextView>(R.id.tv_apk_files)
        tvApks.typeface = obneRenApp.typeface
        tvApks.setOnClickListener {
            val intent = Intent(applicationContext, FilesActivity::class.java)
            intent.putExtra("content_type", 3)
            startActivity(intent)
            overridePendingTransition(R.anim.right_to_left_in, R.anim.abc_fade_out)
        }
        tvApks.visibility = View.VISIBLE
        tvApks.text = getString(R.string.analysis_apks)
        //endregion

        pbLoading = findViewById<ProgressBar>(R.id.pb_analyze)

        tvAnalyze = findViewById<TextView>(R.id.tv_analyze)
        // The re-scan label stays hidden until the first scan finishes. getData hides it again at
        // the start of every scan, so two scans cannot be started from it at the same time.
        tvAnalyze.visibility = View.GONE
        tvAnalyze.setOnClickListener {
            scope.launch {
                getData()
            }
        }

        // The first scan starts immediately. It runs on the IO dispatcher while onCreate carries
        // on to the permission request.
        scope.launch {
            getData()
        }

        // No scan is queued when access is granted later, so new results only appear after a tap
        // on tvAnalyze.
        requestStoragePermission()
    }

    /**
     * The size totals are locals. The withContext blocks run one after another in this coroutine,
     * so the IO block has finished writing them before the final Main block reads them.
     */
    private suspend fun getData() {
        var whatsAppSize = 0L
        var downloadsSize = 0L
        var obbsSize = 0L

        // On UI thread, show loading progress bar
        withContext(Dispatchers.Main) {
            // The progress bar is shown and the re-scan label hidden for as long as the IO work
            // runs.
            pbLoading.visibility = View.VISIBLE
            tvAnalyze.visibility = View.GONE
        }

        withContext(Dispatchers.IO) {

            // Big files are only counted, not summed; their list length becomes the number shown
            // on the label.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                bigFilesScoped = StorageScanner.findLargeDocFiles(null)
            } else {
                bigFilesLegacy = StorageScanner.findLargeFiles(null)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                downloadsScoped = StorageScanner.getDownloadDocs()
                downloadsScoped!!.forEach {
                    // Only non-directory entries add to the total. For example, files of 1,000 and
                    // 2,500 bytes plus one folder give downloadsSize 3,500.
                    if(!it.isDirectory) downloadsSize += it.length()
                }
            } else {
                downloadsLegacy = StorageScanner.getDownloadFiles()
                downloadsLegacy!!.forEach{
                    if(!it.isDirectory) downloadsSize += it.length()
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The OBB scan is the only query here that receives applicationContext.
                obbFilesScoped = StorageScanner.findOrphanObbDocs(applicationContext)
                obbFilesScoped!!.forEach {
                    if(!it.isDirectory) obbsSize += it.length()
                }
            } else {
                obbFilesLegacy = StorageScanner.findOrphanObbFiles(applicationContext)
                obbFilesLegacy!!.forEach{
                    if(!it.isDirectory) obbsSize += it.length()
                }
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                whatsappFilesScoped = StorageScanner.findWhatsAppSentDocs(null)
                whatsappFilesScoped!!.forEach {
                    if(!it.isDirectory) whatsAppSize += it.length()
                }
            } else {
                whatsappFilesLegacy = StorageScanner.findWhatsAppSentFiles(null)
                whatsappFilesLegacy!!.forEach {
                    if(!it.isDirectory) whatsAppSize += it.length()
                }
            }
        }

        // Back on the UI thread, hide progress bar
        withContext(Dispatchers.Main) {
            // Every branch decides visibility from the entry count, not the byte total. A category
            // whose list holds only a directory is therefore shown, with a formatted size of 0.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                (bigFilesScoped?.size ?: 0).let {
                    if(it > 0) {
                        tvBigFiles.visibility = View.VISIBLE
                        // The big-files label shows its count as a string, for example "12". The
                        // other three labels show a size formatted by StorageScanner.formatSize.
                        tvBigFiles.text = getString(
                            R.string.analysis_big_files,
                            it.toString()
                        )
                    } else {
                        tvBigFiles.visibility = View.GONE
                    }
                }
            } else {
                (bigFilesLegacy?.size ?: 0).let {
                    if(it > 0)
                    {
                        tvBigFiles.visibility = View.VISIBLE
                        tvBigFiles.text = getString(R.string.analysis_big_files, it.toString())
                    } else {
                        tvBigFiles.visibility = View.GONE
                    }
                }
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                (whatsappFilesScoped?.size ?: 0).let {
                    if(it > 0) {
                        tvWhatsappFiles.visibility = View.VISIBLE
                        tvWhatsappFiles.text = getString(
                            R.string.analysis_whatsapp,
                            StorageScanner.formatSize(whatsAppSize)
                        )
                    } else {
                        tvWhatsappFiles.visibility = View.GONE
                    }
                }
            } else {
                (whatsappFilesLegacy?.size ?: 0).let {
                    if(it > 0) {
                        tvWhatsappFiles.visibility = View.VISIBLE
                        tvWhatsappFiles.text = getString(
                            R.string.analysis_whatsapp,
                            StorageScanner.formatSize(whatsAppSize)
                        )
                    } else {
                        tvWhatsappFiles.visibility = View.GONE
                    }
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                (downloadsScoped?.size ?: 0).let {
                    if(it > 0) {
                        tvDownloadsFiles.visibility = View.VISIBLE
                        tvDownloadsFiles.text = getString(
                            R.string.analysis_downloads,
                            StorageScanner.formatSize(downloadsSize)
                        )
                    } else {
                        tvDownloadsFiles.visibility = View.GONE
                    }
                }
            } else{
                (downloadsLegacy?.size ?: 0).let {
                    if(it > 0) {
                        tvDownloadsFiles.visibility = View.VISIBLE
                        tvDownloadsFiles.text = getString(
                            R.string.analysis_downloads,
                            StorageScanner.formatSize(downloadsSize)
                        )
                    } else {
                        tvDownloadsFiles.visibility = View.GONE
                    }
                }
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                (obbFilesScoped?.size ?: 0).let {
                    if(it > 0) {
                        tvObbFiles.visibility = View.VISIBLE
                        tvObbFiles.text = getString(
                            R.string.analysis_obbs,
                            StorageScanner.formatSize(obbsSize)
                        )
                    } else {
                        tvObbFiles.visibility = View.GONE
                    }
                }
            } else{
                (obbFilesLegacy?.size ?: 0).let {
                    if(it > 0) {
                        tvObbFiles.visibility = View.VISIBLE
                        tvObbFiles.text = getString(
                            R.string.analysis_obbs,
                            StorageScanner.formatSize(obbsSize)
                        )
                    } else {
                        tvObbFiles.visibility = View.GONE
                    }
                }
            }

            // These two lines run only after every label has been updated. The bar disappears, and
            // the re-scan option appears, at the same moment as the new results.
            pbLoading.visibility = View.GONE
            tvAnalyze.visibility = View.VISIBLE
        }
    }

    /**
     * Storage access is requested in two ways depending on the Android version; the scan does not
     * wait for either outcome.
     */
    private fun requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ (Scoped Storage) → Check MANAGE_EXTERNAL_STORAGE
            if (!Environment.isExternalStorageManager()) {
                // Open settings for user to grant All Files Access
                val intent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                startActivity(intent)
            }
        } else {
            // Android 10 and below → Request normal WRITE_EXTERNAL_STORAGE
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // On older versions a runtime request is made, and the answer arrives in
                // onRequestPermissionsResult under request code 7543.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    7543 // Request code
                )
            }
        }
    }

    /**
     * Only request code 7543 is handled. Because a single permission was requested, only
     * grantResults[0] is checked. An empty array, as happens when the request is interrupted,
     * counts as a denial. A grant produces no message and starts no scan.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 7543) {
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permission denied", Toast.LENGTH_LONG).show()
            }
        }
    }
}
