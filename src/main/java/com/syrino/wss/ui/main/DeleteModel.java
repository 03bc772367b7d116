/*
 * Carries deletion results from DeleteBottomSheet to observers through one static LiveData that
 * every DeleteModel instance exposes.
 */
package com.syrino.wss.ui.main;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class DeleteModel extends ViewModel {
    /**
     * Being static lets commit.committ publish without a ViewModel instance.
     */
    public static MutableLiveData<deleteDataType> delete = new MutableLiveData<>();

    /**
     * Gives observers a read-only view.
     */
    public LiveData<deleteDataType> getDelete(){
        return delete;
    }

    public static class deleteDataType{
        boolean deleted;
        int position;

        public deleteDataType(boolean deleted, int position){
            this.deleted = deleted;
            this.position = position;
        }

        public boolean isDeleted() {
            return deleted;
        }

        public int getPosition() {
            return position;
        }
    }

    public static class commit{
        /**
         * Must be called on the main thread, as setValue requires.
         */
        public static void committ(boolean deleted, int position){
            delete.setValue(new deleteDataType(deleted, position));
        }
    }
}
