package com.mivorio.dev540217.app647124;

/**
 * Download callbacks for a single item of the activity.
 */
final class Audio173916$16 implements com.mivorio.dev540217.app647124.Downloader.DownloadListener
{
    final com.mivorio.dev540217.app647124.Audio173916 activity;
    final com.mivorio.dev540217.app647124.AudioItem item;

    Audio173916$16(Audio173916 audio173916, com.mivorio.dev540217.app647124.AudioItem audioitem)
    {
        activity = audio173916;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(com.mivorio.dev540217.app647124.DownloadResult downloadresult)
    {
        Audio173916.access$3100(activity, item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the message in downloadError. All other codes are ignored.
        switch(i)
        {
        case -3:
        case -1:
            activity.downloadError = s;
            return;

        default:
            return;
        }
    }
}
