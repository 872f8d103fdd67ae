package net.mivorio.dev220232.app214731;

import android.os.AsyncTask;

/** A task that reads what the track info dialog shows; a board keeps it to cancel it. */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
