/*
 * Row holders call the File or the DocumentFile pair, whichever matches the row's object, and each
 * long-click method returns a Boolean result.
 */
package listeners

import androidx.documentfile.provider.DocumentFile
import java.io.File

/**
 * Row callbacks of the file lists. The position is the holder's adapter position.
 */
interface FileActionListener {
    fun onFileClick(file: File, position: Int)

    fun onFileLongClick(file: File, position: Int): Boolean

    fun onDocumentClick(documentFile: DocumentFile, position: Int)

    fun onDocumentLongClick(documentFile: DocumentFile, position: Int): Boolean
}
