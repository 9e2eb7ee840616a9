/*
 * Receives the outcome of an HtmlTrackInfoTask for one AudioItem: a result goes to the activity's
 * showTrackInfo, error codes -3 and -1 keep the returned HTML in lastBadHtml, and other codes are
 * ignored.
 */
package com.E.L.I.lab.dev3939.andapps072;

final class Audio309816$16 implements HtmlTrackInfoTask.DownloadListener
{
	final Audio309816 audio;
	final AudioItem item;

	Audio309816$16(final Audio309816 audio,
			final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo result)
	{
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(final String html, final int code)
	{
		switch (code)
		{
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
