package com.allavel.libs.undobar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds {@link UndoBarView.SavedState} from a parcel, reading the fields in the order
 * {@link UndoBarView.SavedState#writeToParcel(Parcel, int)} wrote them.
 */
class SavedStateCreator implements Parcelable.Creator<UndoBarView.SavedState> {

    @Override
    public UndoBarView.SavedState createFromParcel(Parcel in) {
        return new UndoBarView.SavedState(in);
    }

    @Override
    public UndoBarView.SavedState[] newArray(int size) {
        return new UndoBarView.SavedState[size];
    }
}
