/*
 * Binds one generic file row, from either a DocumentFile or a java.io.File, and sends row, long
 * and checkbox clicks to a FileActionListener with the adapter position at click time. Besides the
 * name, parent location and formatted size, it shows a short extension label. When
 * StorageScanner's name map holds an entry for the item, it also shows that entry in the hash
 * view. Documents are looked up by URI string and files by absolute path, so the two bind methods
 * read different keys of the same map.
 */
package app.ui.files;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import listeners.FileActionListener;

import com.obneren.R;
import com.obneren.obneRenApp;

import app.device.StorageScanner;

import java.io.File;
import java.util.Locale;

public final class FileViewHolder extends RecyclerView.ViewHolder {
    private FileActionListener listener;
    private final TextView extensionView;
    private final TextView nameView;
    private final TextView pathView;
    private final TextView sizeView;
    /**
     * Shows the value stored for this item in StorageScanner's name map and is hidden when there
     * is none.
     */
    private final TextView md5View;
    private final CheckBox deleteCheckBox;

    public FileViewHolder(View view, FileActionListener listener) {
        super(view);

        this.listener = listener;

        View tvExtension = view.findViewById(R.id.tv_extension_file);
        this.extensionView = (TextView) tvExtension;

        View tvName = view.findViewById(R.id.tv_name_file);
        this.nameView = (TextView) tvName;

        View tvPath = view.findViewById(R.id.tv_path_file);
        this.pathView = (TextView) tvPath;

        View tvSize = view.findViewById(R.id.tv_size_file);
        this.sizeView = (TextView) tvSize;

        View tvMd5 = view.findViewById(R.id.tv_md5_file);
        this.md5View = (TextView) tvMd5;

        View cbDelete = view.findViewById(R.id.cb_delete_file_item);
        this.deleteCheckBox = (CheckBox) cbDelete;

        this.extensionView.setTypeface(obneRenApp.labelTypeface);
        this.nameView.setTypeface(obneRenApp.textTypeface);
        this.pathView.setTypeface(obneRenApp.textTypeface);
        this.sizeView.setTypeface(obneRenApp.Companion.getSizeTypeface());
        this.md5View.setTypeface(obneRenApp.hashTypeface);
    }

    /**
     * Fills the row from a storage-access document; the path text is the parent's URI, or the text
     * "null" when there is no parent.
     */
    public final void bindDocument(DocumentFile documentFile, boolean showDeleteCheckbox, boolean isSelected) {
        nameView.setText(documentFile.getName());

        TextView textView = pathView;
        DocumentFile parent = documentFile.getParentFile();
        textView.setText(String.valueOf(parent != null ? parent.getUri() : null));

        sizeView.setText(StorageScanner.formatSize(documentFile.length()));

        itemView.setOnClickListener(v -> listener.onDocumentClick(documentFile, getAdapterPosition()));
        itemView.setOnLongClickListener(v -> listener.onDocumentLongClick(documentFile, getAdapterPosition()));

        String name = documentFile.getName();
        if (name != null) {
            int dotIndex = name.lastIndexOf(".");
            if (dotIndex >= 0) {
                // For example, "photo.jpeg" shows "JPEG", "notes.markdown" has 8 characters and
                // shows "?", and a name ending in a dot gives an empty extension and also "?".
                String substring = name.substring(dotIndex + 1);

                // Only extensions of one to four characters are shown.
                if (1 <= substring.length() && substring.length() < 5) {
                    TextView textView2 = extensionView;
                    Locale locale = Locale.ROOT;
                    String upperCase = substring.toUpperCase(locale);
                    textView2.setText(upperCase);
                } else {
                    extensionView.setText("?");
                }
            } else {
                extensionView.setText("?");
            }
        } else {
            extensionView.setText("?");
        }

        StorageScanner companion = StorageScanner.INSTANCE;
        String uri = documentFile.getUri().toString();

        // The map is keyed here by the document's URI string; the text is cleared as well as
        // hidden, so a recycled row can't keep an earlier value.
        if (companion.getFileNames().containsKey(uri)) {
            md5View.setVisibility(View.VISIBLE);
            md5View.setText(companion.getFileNames().get(uri));
        } else {
            md5View.setVisibility(View.GONE);
            md5View.setText("");
        }

        if (showDeleteCheckbox) {
            deleteCheckBox.setVisibility(View.VISIBLE);
        } else {
            deleteCheckBox.setVisibility(View.GONE);
        }

        // setChecked fires no OnClickListener, so restoring the selection reports nothing;
        // checkbox taps reach onDocumentClick just as row taps do.
        deleteCheckBox.setChecked(isSelected);
        deleteCheckBox.setOnClickListener(v -> listener.onDocumentClick(documentFile, getAdapterPosition()));
    }

    public final void bindFile(File file, boolean showDeleteCheckbox, boolean isSelected) {
        nameView.setText(file.getName());
        pathView.setText(file.getParent());
        sizeView.setText(StorageScanner.formatSize(file.length()));

        itemView.setOnClickListener(v -> listener.onFileClick(file, getAdapterPosition()));
        itemView.setOnLongClickListener(v -> listener.onFileLongClick(file, getAdapterPosition()));

        String name = file.getName();

        int dotIndex = name.lastIndexOf(".");
        if (dotIndex >= 0) {
            String substring = name.substring(dotIndex + 1);

            // Only extensions of one to four characters are shown.
            if (1 <= substring.length() && substring.length() < 5) {
                TextView textView = extensionView;
                Locale locale = Locale.ROOT;
                String upperCase = substring.toUpperCase(locale);
                textView.setText(upperCase);
            } else {
                extensionView.setText("?");
            }
        } else {
            extensionView.setText("?");
        }

        StorageScanner companion = StorageScanner.INSTANCE;
        // Files use their absolute path as the key, so an entry stored under a URI string will not
        // match here.
        String absolutePath = file.getAbsolutePath();

        if (companion.getFileNames().containsKey(absolutePath)) {
            md5View.setVisibility(View.VISIBLE);
            md5View.setText(companion.getFileNames().get(absolutePath));
        } else {
            md5View.setVisibility(View.GONE);
            md5View.setText("");
        }

        if (showDeleteCheckbox) {
            deleteCheckBox.setVisibility(View.VISIBLE);
        } else {
            deleteCheckBox.setVisibility(View.GONE);
        }

        deleteCheckBox.setChecked(isSelected);
        deleteCheckBox.setOnClickListener(v -> listener.onFileClick(file, getAdapterPosition()));
    }
}
