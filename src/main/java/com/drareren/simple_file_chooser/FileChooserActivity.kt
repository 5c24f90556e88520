/*
 * Lets the user walk the file system one folder at a time and returns the folder they stop at.
 * onCreate wires the list and the confirm button, then loads the start folder through
 * openDirectory. Every row tap calls openDirectory again. That call sets currentDirectory, shows
 * its path and hands the adapter the parent and the sorted subfolders. Confirm only reads
 * currentDirectory, so the returned path is always the folder being shown.
 */
package com.drareren.simple_file_chooser

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.hardware.screenrecorder.R
import kotlinx.android.synthetic.main.activity_file_chooser.*
import java.io.File

/**
 * Folder picker. It opens at INIT_DIRECTORY_EXTRA, lists the folders of the current directory
 * (".." goes up one level) and, on confirm, returns the current directory as
 * RESULT_DIRECTORY_EXTRA with result code 8.
 */
class FileChooserActivity : AppCompatActivity() {

    /**
     * Written only by openDirectory; it holds the value that confirm returns.
     */
    private lateinit var currentDirectory: File
    private val folderAdapter = FolderAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_chooser)

        recyclerViewDir.apply {
            layoutManager = LinearLayoutManager(this@FileChooserActivity)
            adapter = folderAdapter
        }
        btnConfirm.setOnClickListener {
            // The caller receives the absolute path of the folder on screen, under result code 8
            // rather than RESULT_OK.
            setResult(8, Intent().putExtra("RESULT_DIRECTORY_EXTRA", currentDirectory.absolutePath))
            finish()
        }

        openDirectory(File(intent.getStringExtra("INIT_DIRECTORY_EXTRA")))
    }

    private fun openDirectory(directory: File) {
        currentDirectory = directory
        txtPath.text = directory.absolutePath

        // listFiles gives null for an unreadable folder, which is shown as an empty list. Files
        // are dropped, and names sort case-insensitively, so "apps" comes before "Zoo" even though
        // 'Z' sorts before 'a' by code.
        val folders = (directory.listFiles() ?: emptyArray())
                .filter { it.isDirectory }
                .sortedBy { it.name.toLowerCase() }
        // parentFile is null at the file-system root, which leaves out the ".." row.
        folderAdapter.setFolders(directory.parentFile, folders)
    }

    private inner class FolderAdapter : RecyclerView.Adapter<FolderAdapter.FolderViewHolder>() {

        private var parent: File? = null
        private var folders: List<File> = emptyList()

        /**
         * The parent, when there is one, comes first as "..".
         */
        fun setFolders(parent: File?, folders: List<File>) {
            this.parent = parent
            this.folders = folders
            notifyDataSetChanged()
        }

        /**
         * Counts the rows placed before the folders: 1 when ".." is shown. With a parent and 3
         * folders there are 4 rows, and row 2 is folders[1].
         */
        private fun offset() = if (parent != null) 1 else 0

        override fun getItemCount() = folders.size + offset()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
            return FolderViewHolder(view as TextView)
        }

        override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
            // parent!! holds because position < offset() only happens when parent is non-null.
            val folder = if (position < offset()) parent!! else folders[position - offset()]
            holder.nameText.text = if (position < offset()) ".." else folder.name
            // Tapping any row, ".." included, goes back through openDirectory, which rebinds the
            // whole list via setFolders.
            holder.itemView.setOnClickListener { openDirectory(folder) }
        }

        inner class FolderViewHolder(val nameText: TextView) : RecyclerView.ViewHolder(nameText)
    }
}
