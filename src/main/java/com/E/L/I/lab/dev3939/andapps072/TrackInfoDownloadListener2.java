/*
 * Receives the outcome of an HtmlTrackInfoTask download for one AudioItem on behalf of
 * Audio313547. A result goes to showTrackInfo; error codes -3 and -1 store the page HTML in
 * lastBadHtml, and all other error codes are ignored.
 */
package com.E.L.I.lab.dev3939.andapps072;

final class TrackInfoDownloadListener2 implements HtmlTrackInfoTask.DownloadListener
{
    final Audio313547 owner;
    final AudioItem item;

    TrackInfoDownloadListener2 (Audio313547 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult (ShoutcastInfo info)
    {
        owner.showTrackInfo (item, info);
    }

    @Override
    public final void onError (String html, int errorCode)
    {
        switch (errorCode)
        {
            case -3:
            case -1:

                // Keep the page HTML for these error codes
                owner.lastBadHtml = html;

                break;
        }
    }
}
