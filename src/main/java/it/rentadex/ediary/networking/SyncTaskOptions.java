/*
 * Holds four immutable display flags for a sync task: show success, show errors, use dialogs and
 * show progress. The flags can be carried across components either as a Parcel or as a Bundle, and
 * SyncTask.bundleFromResponse embeds the Bundle form under task_options.
 */
package it.rentadex.ediary.networking;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class SyncTaskOptions implements Parcelable {

    private final boolean showSuccess;
    private final boolean showError;
    private final boolean useDialogs;
    private final boolean showProgress;

    public SyncTaskOptions(boolean showSuccess, boolean showError, boolean useDialogs, boolean showProgress){
        this.showSuccess = showSuccess;
        this.showError = showError;
        this.useDialogs = useDialogs;
        this.showProgress = showProgress;
    }

    /**
     * All four flags off.
     */
    public SyncTaskOptions(){
        this.showSuccess = false;
        this.showError = false;
        this.useDialogs = false;
        this.showProgress = false;
    }

    //--------------------------------------------------------------------------------
    // PARCELABLE METHODS

    protected SyncTaskOptions(Parcel in) {
        // Reads one byte per flag in the same order writeToParcel writes them; changing the order
        // on either side swaps flags.
        showSuccess = in.readByte() != 0;
        showError = in.readByte() != 0;
        useDialogs = in.readByte() != 0;
        showProgress = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so no special content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (showSuccess ? 1 : 0));
        dest.writeByte((byte) (showError ? 1 : 0));
        dest.writeByte((byte) (useDialogs ? 1 : 0));
        dest.writeByte((byte) (showProgress ? 1 : 0));
    }

    public static final Parcelable.Creator<SyncTaskOptions> CREATOR = new Parcelable.Creator<SyncTaskOptions>() {
        @Override
        public SyncTaskOptions createFromParcel(Parcel in) {
            return new SyncTaskOptions(in);
        }

        @Override
        public SyncTaskOptions[] newArray(int size) {
            throw new UnsupportedOperationException();
        }
    };

    // END OF PARCELABLE METHODS
    //--------------------------------------------------------------------------------
    // SELF CLASS METHODS

    public boolean showSuccess(){
        return this.showSuccess;
    }

    public boolean showError(){
        return this.showError;
    }

    public boolean useDialogs(){
        return this.useDialogs;
    }

    public boolean isShowProgress(){
        return this.showProgress;
    }

    /**
     * Key names here must match the ones read by fromBundle.
     */
    public Bundle asBundle(){
        Bundle ret = new Bundle();
        ret.putBoolean("show_success", this.showSuccess);
        ret.putBoolean("show_error", this.showError);
        ret.putBoolean("use_dialogs", this.useDialogs);
        ret.putBoolean("show_progress", this.showProgress);
        return ret;
    }

    /**
     * Missing keys read as false, since Bundle.getBoolean defaults to false, so a partial Bundle
     * still builds. A null Bundle causes a NullPointerException, which is rethrown as
     * IllegalArgumentException.
     */
    public static SyncTaskOptions fromBundle(Bundle b){
        try {
            return new SyncTaskOptions(
                    b.getBoolean("show_success"),
                    b.getBoolean("show_error"),
                    b.getBoolean("use_dialogs"),
                    b.getBoolean("show_progress"));
        } catch(Exception e){
            throw new IllegalArgumentException("Can't build a SyncTaskOptions from given bundle.");
        }
    }

    // END OF SELF CLASS METHODS
    //--------------------------------------------------------------------------------
}
