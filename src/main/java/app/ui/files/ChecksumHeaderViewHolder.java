/*
 * Binds the header row of one group of duplicate files, showing how many files the group holds and
 * their size, and passes taps on the checksum area to a DuplicateListener.
 */
package app.ui.files;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import listeners.DuplicateListener;

import models.DuplicateGroup;

import com.obneren.R;
import com.obneren.obneRenApp;

import app.device.StorageScanner;

public final class ChecksumHeaderViewHolder extends RecyclerView.ViewHolder {
    private final TextView headerText;
    private DuplicateListener listener;
    private final LinearLayout checksumLayout;

    public ChecksumHeaderViewHolder(View view, DuplicateListener listener) {
        super(view);

        this.listener = listener;

        View llChecksum = view.findViewById(R.id.ll_checksum);
        this.checksumLayout = (LinearLayout) llChecksum;

        View tvHeader = view.findViewById(R.id.tv_duplicated_file_header);
        this.headerText = (TextView) tvHeader;

        this.headerText.setTypeface(obneRenApp.labelTypeface);
    }

    public final void bind(DuplicateGroup duplicateGroup) {
        // The header reads as the count, then " x ", then the formatted size; for example, a group
        // of 3 gives "3 x " followed by the size text.
        StringBuilder header = new StringBuilder();
        header.append(duplicateGroup.getCount());
        header.append(" x ");
        header.append(StorageScanner.formatSize(duplicateGroup.getSize()));
        this.headerText.setText(header.toString());

        // Only the checksum layout gets the listener, not the whole row, and it hands over the
        // bound group.
        this.checksumLayout.setOnClickListener(view -> listener.onGroupClick(duplicateGroup));
    }
}
