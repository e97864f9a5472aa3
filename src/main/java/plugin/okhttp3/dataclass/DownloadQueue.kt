/*
 * Describes one download: where to fetch it, where to save it, and which broadcast action receives
 * its progress.
 */
package plugin.okhttp3.dataclass

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class DownloadQueue(val broadcastAction: String, val url: String, val filePath: String,
                         val fileName: String) : Parcelable
