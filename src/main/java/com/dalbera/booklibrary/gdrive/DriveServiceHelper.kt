/*
 * Wraps a Drive client so the app's local SQLite database can be uploaded to Google Drive and the
 * newest backup downloaded again. Each public method submits its Drive requests to one shared
 * single-thread executor and returns a Play services Task. The blocking calls therefore run off
 * the caller's thread, one at a time and in submission order, and any exception thrown inside
 * becomes a failed Task. createFile expects a folder id, such as the one createFolderIfNotExist or
 * getFolder yields.
 */
package com.dalbera.booklibrary.gdrive

import android.app.Activity
import android.content.Context
import android.os.Environment
import androidx.annotation.Keep
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.api.client.http.FileContent
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import com.google.api.services.drive.model.FileList
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dalbera.booklibrary.MyApp
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Collections
import java.util.concurrent.Executor
import java.util.concurrent.Executors

@Keep
class DriveServiceHelper(private val mDriveService: Drive) {
    /**
     * Because there is only one thread, requests from different methods never overlap: a folder
     * lookup queued before an upload finishes before the upload starts.
     */
    private val mExecutor: Executor = Executors.newSingleThreadExecutor()

    fun createFile(folderId: String): Task<String> {

        // Uploads the database file as it is on disk at this moment, and the Task's result is the
        // new Drive file id.
        return Tasks.call(mExecutor) {
            // local database file to upload
            val filePath = MyApp.instance.getDatabasePath("books.db")
            FirebaseCrashlytics.getInstance()
                .log(filePath.path)
              val mediaContent: FileContent = FileContent(
                "application/x-sqlite3",
                filePath
            )
            // The name uses the last five digits of the current millisecond time, so 1700000012345
            // gives MyLibrary_Backup_12345.db.
            val fileMetadata: File = File()
                .setParents(Collections.singletonList(folderId))
                .setMimeType("application/x-sqlite3")
                .setName("MyLibrary_Backup_" + System.currentTimeMillis() % 100000 + ".db")

             FirebaseCrashlytics.getInstance().log(fileMetadata.parents.toString())
            // Creating with media content sends the metadata and the file bytes in one request,
            // and execute blocks the executor thread until it completes.
            val file: File =
                mDriveService.files().create(fileMetadata, mediaContent).execute()
                    ?: throw IOException("Null result when requesting file creation.")

            file.id
        }
    }


    fun createFolderIfNotExist(parentFolderId: String?): Task<GoogleDriveFileHolder?> {
        return Tasks.call(mExecutor) {
            val gFile = GoogleDriveFileHolder()
            //check if folder exist:
            val result = mDriveService.files().list()
                .setQ("mimeType = 'application/vnd.google-apps.folder' and name = 'Book Library App' and trashed = false")
                .setSpaces("drive")
                .execute()
            // Reuses the first folder with this name found anywhere in Drive outside the trash;
            // parentFolderId only matters when a folder has to be created.
            if (result.files != null && result.files.size > 0) {
                gFile.id = result.files.get(0).id
                gFile.name = result.files.get(0).name

                return@call gFile
            } else {
                // A null parentFolderId places the new folder at the Drive root.
                val parents: List<String>? = if(parentFolderId == null){ Collections.singletonList("root") } else Collections.singletonList(parentFolderId)

                val metadata: File = File()
                    .setParents(parents)
                    .setMimeType("application/vnd.google-apps.folder")
                    .setName("Book Library App")

                  FirebaseCrashlytics.getInstance().log( "2 " +metadata.parents)

                val googleFile =
                    mDriveService.files().create(metadata).execute()
                        ?: throw IOException("Null result when requesting file creation.")
                // Only the id is copied from the created folder, while the found-folder branch
                // also copies the name.
                gFile.id = googleFile.id
                FirebaseCrashlytics.getInstance().log( "2 " +gFile.id + " " + gFile.name + " + " + gFile.size)

                return@call gFile
            }

        }
    }
    /**
     * Only looks the folder up and never creates one: it returns the first folder named Book
     * Library App, or null when the list is empty, and its query does not exclude trashed folders.
     */
    fun getFolder(): Task<GoogleDriveFileHolder?> {
        return Tasks.call(mExecutor) {
            val gFile = GoogleDriveFileHolder()
            //check if folder exist:
            val result = mDriveService.files().list()
                .setQ("mimeType = 'application/vnd.google-apps.folder' and name = 'Book Library App' ")
                .setSpaces("drive")
                .execute()
            if (result.files.size > 0) {
                gFile.id = result.files.get(0).id
                gFile.name = result.files.get(0).name
                return@call gFile
            } else {
               return@call null
            }

        }
    }

    fun getRecentBackup(context: Context, activity: Activity): Task<Pair<ByteArray, Long>?> {

        return Tasks.call(mExecutor) {
            val fileList = ArrayList<File>()

            var pageToken: String? = null
            // Drive returns results in pages, so the loop keeps requesting with nextPageToken
            // until it comes back null, and fileList then holds every matching SQLite file.
            do {
                // The fields mask limits each file to id and createdTime, the only fields used
                // below.
                val result: FileList = mDriveService.files().list()
                    .setFields("nextPageToken, files(id, createdTime)")
                    .setQ("mimeType = 'application/x-sqlite3'")
                    .setSpaces("drive")
                    .setPageToken(pageToken)
                    .execute()
                val files: List<File> = result.getFiles()
                fileList.addAll(files)
                pageToken = result.getNextPageToken()
            } while (pageToken != null)

            if (fileList.size > 0) {
                var recentFile : File?=null
                for (currFile in fileList) {
                    // Keeps the file with the latest creation time, and because the comparison is
                    // strict, the first one listed wins on equal times; for example, creation
                    // times 1000, 3000, 2000 select the 3000 file.
                    if (recentFile == null || currFile.createdTime.value > recentFile.createdTime.value) {
                        recentFile = currFile
                    }
                }

                // The whole file is buffered in memory, so the returned array is the complete
                // downloaded database.
                val outputStream: ByteArrayOutputStream = ByteArrayOutputStream()
                 FirebaseCrashlytics.getInstance().log("file id " + recentFile!!.id)

                mDriveService.files().get(recentFile.id)
                    .executeMediaAndDownloadTo(outputStream)
                FirebaseCrashlytics.getInstance().log(outputStream.toByteArray().toString() + " " + recentFile.createdTime.value)

                // The second value is the file's createdTime in milliseconds since the epoch.
                Pair(outputStream.toByteArray(), recentFile.createdTime.value)
            }else{
                // A null result, rather than a failed Task, means this Drive client sees no SQLite
                // file at all.
                null
            }
        }
    }

}
