/*
 * Binds one list row for an APK file, filled from either a DocumentFile or a java.io.File, and
 * sends row, long and checkbox clicks to a FileActionListener with the row's adapter position. The
 * constructor looks up the row's views once and sets their typefaces from the application's static
 * fields. Each bind call rewrites every view it touches, setting visibility both ways, because a
 * recycled row still carries the previous item's state. Only bindFile shows a cached icon and
 * calls updateStatus, which reads the archive through PackageManager and compares it with the
 * installed copy.
 */
package app.ui.files;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import listeners.FileActionListener;

import com.obneren.R;
import com.obneren.obneRenApp;

import app.device.StorageScanner;

import java.io.File;
import java.util.Locale;

import kotlin.text.StringsKt;

public final class ApkFileViewHolder extends RecyclerView.ViewHolder {
    private FileActionListener listener;
    /**
     * Used by updateStatus for PackageManager access, string lookup and colors.
     */
    private final Context context;
    private final TextView extensionView;
    private final TextView statusView;
    private final TextView nameView;
    private final TextView pathView;
    private final TextView sizeView;
    private final ImageView iconView;
    private final CheckBox deleteCheckBox;

    public ApkFileViewHolder(View view, FileActionListener listener, Context context) {
        super(view);

        this.listener = listener;
        this.context = context;

        View ivIcon = view.findViewById(R.id.iv_icon_apk_file);
        this.iconView = (ImageView) ivIcon;

        View tvExtension = view.findViewById(R.id.tv_extension_apk_file);
        this.extensionView = (TextView) tvExtension;

        View tvName = view.findViewById(R.id.tv_name_apk_file);
        this.nameView = (TextView) tvName;

        View tvPath = view.findViewById(R.id.tv_path_apk_file);
        this.pathView = (TextView) tvPath;

        View tvSize = view.findViewById(R.id.tv_size_apk_file);
        this.sizeView = (TextView) tvSize;

        View tvStatus = view.findViewById(R.id.tv_status_apk_file);
        this.statusView = (TextView) tvStatus;

        View cbDelete = view.findViewById(R.id.cb_delete_apk_file_item);
        this.deleteCheckBox = (CheckBox) cbDelete;

        extensionView.setTypeface(obneRenApp.labelTypeface);
        nameView.setTypeface(obneRenApp.textTypeface);
        pathView.setTypeface(obneRenApp.textTypeface);
        sizeView.setTypeface(obneRenApp.Companion.getSizeTypeface());
        statusView.setTypeface(obneRenApp.labelTypeface);
    }

    // Compares the archive's version code with the version code of the installed package.
    private final void updateStatus(File file) {
        String string;

        // Only names ending in lowercase ".apk" are checked, because the match is case-sensitive;
        // for any other name the status view is not touched at all.
        String name = file.getName();

        PackageInfo installedPackageInfo = null;
        if (StringsKt.endsWith(name, ".apk", false)) {
            PackageInfo packageInfo = null;

            try {
                // getPackageArchiveInfo parses the archive and yields null if it can't;
                // getPackageInfo then throws NameNotFoundException when that package isn't
                // installed, and the catch absorbs it, leaving packageInfo set and
                // installedPackageInfo null.
                packageInfo = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_META_DATA);
                if (packageInfo != null) {
                    PackageManager pm = context.getPackageManager();
                    if (pm != null) {
                        installedPackageInfo = pm.getPackageInfo(packageInfo.packageName, 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // -1 marks a version code that could not be read; the checks below treat only values
            // above -1 as known.
            long fileVersionCode = -1L;
            long installedVersionCode = -1L;

            if (packageInfo != null) {
                // From Android P the long form also carries the major part of the version code;
                // older releases only have the int field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    fileVersionCode = packageInfo.getLongVersionCode();
                } else {
                    fileVersionCode = packageInfo.versionCode;
                }
            }
            if (installedPackageInfo != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    installedVersionCode = installedPackageInfo.getLongVersionCode();
                } else {
                    installedVersionCode = installedPackageInfo.versionCode;
                }
            }

            // With both codes known, installed 12 and archive 15 show the update text in black and
            // return early; installed 15 and archive 12 give the old-version text, and equal codes
            // give the installed text, both in white.
            if (installedVersionCode > -1L && fileVersionCode > -1L) {
                if (installedVersionCode > fileVersionCode) {
                    string = this.context.getString(R.string.status_old_version);
                } else if (installedVersionCode < fileVersionCode) {
                    statusView.setText(this.context.getString(R.string.status_update));
                    statusView.setTextColor(ContextCompat.getColor(this.context, R.color.black));
                    return;
                } else {
                    string = this.context.getString(R.string.status_installed);
                }
            } else {
                // If only the installed code is known, the view is made visible and still ends on
                // the incompatible text; if only the archive code is known, the not-installed text
                // is shown in black; if neither is known, the result is also the incompatible
                // text.
                if (installedVersionCode > -1L) {
                    statusView.setVisibility(View.VISIBLE);
                } else if (fileVersionCode > -1L) {
                    statusView.setText(this.context.getString(R.string.status_not_installed));
                    statusView.setTextColor(ContextCompat.getColor(this.context, R.color.black));
                    return;
                }
                string = this.context.getString(R.string.status_incompatible);
            }

            // Shared tail for the white-text outcomes; the black outcomes return before reaching
            // it.
            statusView.setText(string);
            statusView.setTextColor(ContextCompat.getColor(this.context, R.color.white));
        }
    }

    /**
     * Fills the row from a storage-access document, using the text after the last dot as the
     * extension: "game.v2.apk" gives "APK", and a missing name or a name without a dot gives "?".
     * No icon or install status is shown for documents.
     */
    public final void bindDocument(DocumentFile documentFile, boolean showDeleteCheckbox, boolean isSelected) {
        this.nameView.setText(documentFile.getName());

        TextView textView = this.pathView;
        DocumentFile parent = documentFile.getParentFile();
        // String.valueOf turns a missing parent into the text "null".
        textView.setText(String.valueOf(parent != null ? parent.getUri() : null));

        this.sizeView.setText(StorageScanner.formatSize(documentFile.length()));

        // The lambdas capture this row's document, and getAdapterPosition() is evaluated when the click happens,
        // not at bind time.
        this.itemView.setOnClickListener(v -> listener.onDocumentClick(documentFile, getAdapterPosition()));
        this.itemView.setOnLongClickListener(v -> listener.onDocumentLongClick(documentFile, getAdapterPosition()));

        String name = documentFile.getName();

        if (name != null) {
            int dotIndex = name.lastIndexOf(".");

            if (dotIndex >= 0) {
                String substring = name.substring(dotIndex + 1);

                TextView textView2 = this.extensionView;
                // Locale.ROOT keeps the upper-casing independent of the device language.
                Locale locale = Locale.ROOT;
                String upperCase = substring.toUpperCase(locale);
                textView2.setText(upperCase);
            } else {
                this.extensionView.setText("?");
            }
        } else {
            this.extensionView.setText("?");
        }

        // Documents always show the extension label in place of an icon; both visibilities are set
        // because the row may have shown a file with an icon before.
        this.iconView.setVisibility(View.GONE);
        this.extensionView.setVisibility(View.VISIBLE);

        if (showDeleteCheckbox) {
            this.deleteCheckBox.setVisibility(View.VISIBLE);
        } else {
            this.deleteCheckBox.setVisibility(View.GONE);
        }

        // setChecked does not fire the OnClickListener, so restoring the selection reports no
        // click; a tap on the checkbox reaches the same onDocumentClick as a tap on the row.
        this.deleteCheckBox.setChecked(isSelected);
        this.deleteCheckBox.setOnClickListener(v -> listener.onDocumentClick(documentFile, getAdapterPosition()));
    }

    public final void bindFile(File file, boolean showDeleteCheckbox, boolean isSelected) {
        this.nameView.setText(file.getName());
        this.pathView.setText(file.getParent());
        this.sizeView.setText(StorageScanner.formatSize(file.length()));

        this.itemView.setOnClickListener(v -> listener.onFileClick(file, getAdapterPosition()));
        this.itemView.setOnLongClickListener(v -> listener.onFileLongClick(file, getAdapterPosition()));

        String name = file.getName();

        int dotIndex = name.lastIndexOf(".");
        if (dotIndex >= 0) {
            String substring = name.substring(dotIndex + 1);

            TextView textView = this.extensionView;
            Locale locale = Locale.ROOT;
            String upperCase = substring.toUpperCase(locale);
            textView.setText(upperCase);
        } else {
            this.extensionView.setText("?");
        }

        StorageScanner companion = StorageScanner.INSTANCE;
        // Icons are looked up by bare file name, so files with the same name in different folders
        // get the same icon; with no entry, the extension label is shown instead.
        Drawable drawable = companion.getApkIcons().get(file.getName());
        if (drawable != null) {
            this.iconView.setVisibility(View.VISIBLE);
            this.iconView.setImageDrawable(drawable);
            this.extensionView.setVisibility(View.GONE);
        } else {
            this.iconView.setVisibility(View.GONE);
            this.extensionView.setVisibility(View.VISIBLE);
        }

        // The PackageManager lookups run on the calling thread every time the row is bound.
        updateStatus(file);

        if (showDeleteCheckbox) {
            this.deleteCheckBox.setVisibility(View.VISIBLE);
        } else {
            this.deleteCheckBox.setVisibility(View.GONE);
        }

        this.deleteCheckBox.setChecked(isSelected);
        this.deleteCheckBox.setOnClickListener(v -> listener.onFileClick(file, getAdapterPosition()));
    }
}
